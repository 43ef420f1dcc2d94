/*
 * Unchecked license violation for a license edition outside the allowed set.
 */
package com.torrotro.license;

public class LicenseEditionException extends LicenseViolationException {
    public LicenseEditionException(String message) {
        super(message);
    }
}
