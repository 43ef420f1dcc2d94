package com.torrotro.license;

/**
 * Unchecked base of every reason a license may not be used.
 */
public class LicenseViolationException extends RuntimeException {
    public LicenseViolationException(String message) {
        super(message);
    }

    public LicenseViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
