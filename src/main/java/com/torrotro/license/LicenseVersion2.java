package com.torrotro.license;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.license.LicenseProperty.*;

import java.util.List;

/**
 * The old V2 license, which is identified by license properties with order: [LICENSE_VERSION, PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, MAX_NUMBER_OF_USERS, MAX_NUMBER_OF_CIS, LICENSED_PLUGINS, SUPPORT_POLICY]
 * Version 2 adds CI counts per type, a plugin list and a support policy. This list's order sets
 * the output line order.
 */
@Deprecated
public class LicenseVersion2 extends License {

    public static final int VERSION = 2;

    public LicenseVersion2(LicensePropertyMap values) {
        super(values);
    }

    @Override
    public int getLicenseVersion() {
        return VERSION;
    }

    public List<LicenseProperty> getLicenseProperties() {
        // This order identifies a V2 license. Unlike V1, it starts with LICENSE_VERSION and adds
        // the CI, plugin and support fields at the end.
        return newArrayList(LICENSE_VERSION, PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, MAX_NUMBER_OF_USERS, MAX_NUMBER_OF_CIS, LICENSED_PLUGINS, SUPPORT_POLICY);
    }

    public List<LicenseProperty> getRequiredProperties() {
        // V2 also requires the version property itself, which the V1 property list never includes.
        return newArrayList(LICENSE_VERSION, PRODUCT, LICENSED_TO, CONTACT);
    }
}
