package com.torrotro.license.service;

/**
 * Checked, so that a caller installing a license must handle the failure.
 */
public class LicenseInstallationFailedException extends Exception {
    public LicenseInstallationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
