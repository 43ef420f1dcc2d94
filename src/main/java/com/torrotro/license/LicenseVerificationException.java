package com.torrotro.license;

/**
 * Thrown when a license signature does not match the embedded public key.
 */
public class LicenseVerificationException extends LicenseViolationException {
    public LicenseVerificationException(String message) {
        super(message);
    }

    public LicenseVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
