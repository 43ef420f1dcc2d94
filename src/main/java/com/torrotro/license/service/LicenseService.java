package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicenseViolationException;

import org.joda.time.Period;

/**
 * Responsible for loading the license and validating it.
 */
public interface LicenseService {

    /**
     * The active license in the product
     * @return XL License
     */
    License getLicense();

    /**
     * @return true if license has expired
     */
    boolean isLicenseExpired();

    /**
     * @return a {@link org.joda.time.Period} the license is valid for.
     */
    Period getValidPeriod();

    String getProduct();

    /**
     * Validates the active license.
     */
    void validate() throws LicenseViolationException;

    /**
     * Validates the given license rather than the active one, throwing LicenseViolationException
     * on a violation, the same way validate() reports problems with the active license.
     */
    void validate(License license) throws LicenseViolationException;

    /**
     * Reloads the license. Besides LicenseViolationException, it can throw LicenseParseException,
     * so callers must handle both failures.
     */
    void reload() throws LicenseViolationException, LicenseParseException;

    /**
     * Returns an instance of the {@link com.torrotro.license.LicenseCiCounter}.
     * @return The current counter.
     */
    LicenseCiCounter getCounter();

    /**
     * Give the license service a {@link LicenseCiCounterFactory}, so it can create {@link com.torrotro.license.LicenseCiCounter} instances.
     * @param counterFactory Implements the {@link LicenseCiCounterFactory} interface.
     */
    void initialize(LicenseCiCounterFactory counterFactory);

    /**
     * Starts a transaction that can be rolled back.
     * @return A new Transaction object.
     */
    LicenseTransaction startTransaction();

    /**
     * Rolls back a transaction.
     * @param txn The transaction to roll back.
     */
    void rollbackTransaction(LicenseTransaction txn);

}
