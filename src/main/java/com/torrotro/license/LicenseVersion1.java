package com.torrotro.license;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.license.LicenseProperty.*;

import java.util.List;

/**
 * The old V1 license, which is identified by license properties with order: [PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, MAX_NUMBER_OF_USERS]
 * Version 1 knows six properties. CI counts, plugins and support policy are neither validated nor
 * written here.
 */
@Deprecated
public class LicenseVersion1 extends License {

    public static final int VERSION = 1;

    public LicenseVersion1(LicensePropertyMap values) {
        super(values);
    }

    @Override
    public int getLicenseVersion() {
        return VERSION;
    }

    public List<LicenseProperty> getLicenseProperties() {
        // The order of this list identifies a V1 license, so it must not be reordered.
        return newArrayList(PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, MAX_NUMBER_OF_USERS);
    }

    public List<LicenseProperty> getRequiredProperties() {
        return newArrayList(PRODUCT, LICENSED_TO, CONTACT);
    }

    @Override
    public void validateLicenseFormat() {
        super.validateLicenseFormat();
        // The product name must match one of these three exactly, including case. A null value
        // also fails the check and throws.
        if (!newHashSet("XL Deploy", "Deployit", "XL Release").contains(getStringValue(PRODUCT))) {
            throw new LicenseProductException("License V1 only supports product 'XL Deploy', 'Deployit' or 'XL Release'");
        }
    }
}
