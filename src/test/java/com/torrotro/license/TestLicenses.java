package com.torrotro.license;

import static com.torrotro.license.LicenseProperty.*;

/**
 * Builds license properties in tests; no license made here passes the reader's signature check.
 */
public final class TestLicenses {

    private TestLicenses() {
    }

    /**
     * The required properties of a version-3 Enterprise license, then the given property and value
     * pairs; a null value leaves the property out.
     */
    public static LicensePropertyMap properties(Object... propertyValuePairs) {
        LicensePropertyMap properties = new LicensePropertyMap();
        properties.set(LICENSE_VERSION, "3");
        properties.set(PRODUCT, License.PRODUCT_DEPLOYIT);
        properties.set(LICENSED_TO, "Example Ltd");
        properties.set(CONTACT, "admin@example.com");
        properties.set(EDITION, LicenseVersion3.Edition.Enterprise.name());
        for (int i = 0; i < propertyValuePairs.length; i += 2) {
            properties.set((LicenseProperty) propertyValuePairs[i], (String) propertyValuePairs[i + 1]);
        }
        return properties;
    }
}
