/*
 * Unchecked license violation for an invalid license, carrying only a message.
 */
package com.torrotro.license;

public class InvalidLicenseException extends LicenseViolationException {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
