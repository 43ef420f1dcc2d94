/*
 * Unchecked license violation for a license issued to another product.
 */
package com.torrotro.license;

public class LicenseProductException extends LicenseViolationException {
    public LicenseProductException(String message) {
        super(message);
    }
}
