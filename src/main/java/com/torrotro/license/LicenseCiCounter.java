/*
 * Callers raise per-type counts through getAtomicCiCount, and validate then compares each allowed
 * amount with its count, throwing on the first type found over its limit.
 */
package com.torrotro.license;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the configuration items per type against the amounts a license allows; a type without an
 * allowed amount is not limited.
 */
public class LicenseCiCounter {

    private final Map<Type, Integer> allowedCiAmounts;
    /**
     * Counters are created on first request, so a type never asked for has no entry.
     */
    private final ConcurrentMap<Type, AtomicInteger> ciCounts = new ConcurrentHashMap<>();

    public LicenseCiCounter() {
        this(Collections.<Type, Integer>emptyMap());
    }

    public LicenseCiCounter(Map<Type, Integer> allowedCiAmounts) {
        this.allowedCiAmounts = allowedCiAmounts;
    }

    public Map<Type, Integer> allowedCiAmounts() {
        return allowedCiAmounts;
    }

    public AtomicInteger getAtomicCiCount(Type type) {
        // computeIfAbsent hands every caller the same AtomicInteger for a type, even on concurrent
        // first calls.
        return ciCounts.computeIfAbsent(type, t -> new AtomicInteger());
    }

    public void validate() throws LicenseViolationException {
        for (Map.Entry<Type, Integer> allowed : allowedCiAmounts.entrySet()) {
            // A type that is allowed but never counted gets a zero counter here and passes.
            int count = getAtomicCiCount(allowed.getKey()).get();
            // Reaching the limit is allowed: with 5 allowed, a count of 5 passes and 6 throws.
            if (count > allowed.getValue()) {
                throw new LicenseViolationException(String.format("Unable to create more instances of %s: %d found, the license allows %d", allowed.getKey(), count, allowed.getValue()));
            }
        }
    }
}
