package com.torrotro.license.service;

import com.torrotro.license.License;

/**
 * Allows to install a new license and fetch a message about how to renew a license.
 */
public interface LicenseInstallService {
    /**
     * licenseData is raw license text; failure surfaces as the checked
     * LicenseInstallationFailedException.
     */
    License installNewLicense(String licenseData) throws LicenseInstallationFailedException;

    String getLicenseRenewalMessage();
}
