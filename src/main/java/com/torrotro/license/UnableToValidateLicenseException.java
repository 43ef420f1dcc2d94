package com.torrotro.license;

/**
 * Thrown when a license could not be validated.
 * <p/>
 */
public class UnableToValidateLicenseException extends RuntimeException {
    public UnableToValidateLicenseException(String message, Throwable cause) {
        // Unchecked, so callers need not declare it; the underlying cause is kept.
        super(message, cause);
    }
}
