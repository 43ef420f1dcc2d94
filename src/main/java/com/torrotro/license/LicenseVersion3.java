package com.torrotro.license;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.license.LicenseProperty.*;

import java.util.List;

/**
 * The V3 license, which is identified by license properties with order: [LICENSE_VERSION, PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, MAX_NUMBER_OF_USERS, MAX_NUMBER_OF_CIS, LICENSED_PLUGINS, SUPPORT_POLICY, EDITION]
 */
public class LicenseVersion3 extends License {

    public static final int VERSION = 3;

    public enum Edition {
        Trial, Enterprise, Unregistered
    }

    public LicenseVersion3(LicensePropertyMap values) {
        super(values);
    }

    @Override
    public int getLicenseVersion() {
        return VERSION;
    }

    public List<LicenseProperty> getLicenseProperties() {
        return newArrayList(LICENSE_VERSION, PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, MAX_NUMBER_OF_USERS, MAX_NUMBER_OF_CIS, LICENSED_PLUGINS, SUPPORT_POLICY, EDITION);
    }

    public List<LicenseProperty> getRequiredProperties() {
        // The services read the edition of every V3 license, so it is required here.
        return newArrayList(LICENSE_VERSION, PRODUCT, LICENSED_TO, CONTACT, EDITION);
    }
}
