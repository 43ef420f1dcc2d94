package com.torrotro.license;

/**
 * Thrown when license data cannot be read or parsed; unchecked, and not a LicenseViolationException.
 */
public class LicenseParseException extends RuntimeException {
    public LicenseParseException(String message) {
        super(message);
    }

    public LicenseParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
