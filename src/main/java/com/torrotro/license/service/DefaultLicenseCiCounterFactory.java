/*
 * Ignores the license and returns a new LicenseCiCounter from its no-argument constructor on each
 * call.
 */
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;

public class DefaultLicenseCiCounterFactory implements LicenseCiCounterFactory {

    @Override
    public LicenseCiCounter create(License license) {
        return new LicenseCiCounter();
    }
}
