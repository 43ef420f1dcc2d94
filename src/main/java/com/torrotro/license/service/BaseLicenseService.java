/*
 * Keeps one LicenseCiCounter built from the current license by a pluggable factory, validates it
 * or a throwaway counter for another license, and hands out transactions whose per-type CI counts
 * can be subtracted again from the shared counter. initialize must run first: it sets the factory
 * and builds the counter, and validate() and rollbackTransaction use ciCounter without the null
 * check that getCounter makes.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the CI counter of the current license and the transactions counted against it.
 */
public abstract class BaseLicenseService {
    private static final Logger log = LoggerFactory.getLogger(BaseLicenseService.class);

    protected LicenseCiCounter ciCounter;
    /**
     * Default factory in use until initialize replaces it.
     */
    protected LicenseCiCounterFactory ciCounterFactory = new DefaultLicenseCiCounterFactory();

    public void initialize(LicenseCiCounterFactory ciCounterFactory, License license) {
        this.ciCounterFactory = ciCounterFactory;
        reLoadCiCounter(license);
    }

    protected void reLoadCiCounter(License license) {
        log.debug("Loading license CI counter using current license.");
        ciCounter = ciCounterFactory.create(license);
        log.debug("License contains CIs: {}", ciCounter.allowedCiAmounts());
        log.debug("License CI counter loaded and contains {} allowed CIs.", ciCounter.allowedCiAmounts().size());
    }

    public LicenseCiCounter getCounter() {
        if (ciCounter == null) {
            throw new IllegalStateException("ciCounter is null. Did you forget to initialize the license server?");
        }
        return ciCounter;
    }

    public void validate() throws LicenseViolationException {
        ciCounter.validate();
    }

    /**
     * Checks a candidate license on a fresh counter, leaving the current ciCounter untouched.
     */
    public void validate(License license) throws LicenseViolationException {
        LicenseCiCounter tmpCiCounter = ciCounterFactory.create(license);
        tmpCiCounter.validate();
    }

    public LicenseTransaction startTransaction() {
        return new LicenseTransaction();
    }

    public void rollbackTransaction(LicenseTransaction transaction) {
        for (Type type : transaction.getCiCountTypes()) {
            // Subtracts, atomically, the count the transaction recorded for each of its types from
            // the live count for that type.
            ciCounter.getAtomicCiCount(type).addAndGet(-transaction.getCiCount(type));
        }
    }
}
