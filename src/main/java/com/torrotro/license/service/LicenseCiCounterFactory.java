package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;

/**
 * Creates the {@link LicenseCiCounter} used to track configuration items against a license.
 */
public interface LicenseCiCounterFactory {

    /**
     * Creates a new LicenseCiCounter instance for the given license.
     *
     * @param license The license to count against.
     * @return A new instance of a LicenseCiCounter.
     */
    LicenseCiCounter create(License license);
}
