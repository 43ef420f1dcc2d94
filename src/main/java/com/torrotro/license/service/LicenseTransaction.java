package com.torrotro.license.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Records the CIs counted during one unit of work, so that a rollback can take them off the counter.
 */
public class LicenseTransaction {

    private final Map<Type, Integer> ciCounts = new HashMap<>();

    public void registerCiCount(Type type, int count) {
        ciCounts.merge(type, count, Integer::sum);
    }

    public Set<Type> getCiCountTypes() {
        return ciCounts.keySet();
    }

    public int getCiCount(Type type) {
        return ciCounts.getOrDefault(type, 0);
    }
}
