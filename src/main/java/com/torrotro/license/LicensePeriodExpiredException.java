/*
 * Unchecked license violation raised when the license period has expired.
 */
package com.torrotro.license;

public class LicensePeriodExpiredException extends LicenseViolationException {
    public LicensePeriodExpiredException(String message) {
        super(message);
    }
}
