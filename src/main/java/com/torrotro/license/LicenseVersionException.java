package com.torrotro.license;

/**
 * Thrown when an invalid LicenseVersion3 is detected.
 * <p/>
 */
public class LicenseVersionException extends LicenseViolationException {

    /**
     * Raised for a missing preamble or a license version other than 3.
     */
    public LicenseVersionException(String message) {
        super(message);
    }
}
