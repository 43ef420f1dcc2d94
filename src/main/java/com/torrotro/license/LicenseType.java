package com.torrotro.license;

/**
 * The kinds of license the services accept, each by its "License version" value.
 */
public enum LicenseType {
    MARKETPLACE("marketplace"), VERSION_3("3");

    private final String type;

    LicenseType(String type) {
        this.type = type;
    }

    /**
     * An absent or unknown value gives null.
     */
    public static LicenseType fromType(String type) {
        for (LicenseType licenseType : values()) {
            if (licenseType.type.equals(type)) {
                return licenseType;
            }
        }
        return null;
    }
}
