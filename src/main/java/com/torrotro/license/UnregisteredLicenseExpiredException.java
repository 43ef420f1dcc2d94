/*
 * A LicenseViolationException subtype whose constructor only passes its message to the superclass.
 */
package com.torrotro.license;

public class UnregisteredLicenseExpiredException extends LicenseViolationException {
    public UnregisteredLicenseExpiredException(String message) {
        super(message);
    }
}
