package com.torrotro.license;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import static com.torrotro.license.LicenseProperty.*;

/**
 * Version 2 adds CI counts per type, a plugin list and a support policy. This list's order sets
 * the output line order.
 */
public class LicenseVersion2 extends License {
    public static final String VERSION="2";
    public LicenseVersion2(Map<LicenseProperty,String> values) {
        super(values);
    }


    @Override
    public String getLicenseVersion() {
        return VERSION;
    }


    @Override
    public List<LicenseProperty> getLicenseProperties() {
        return Lists.newArrayList(PRODUCT,LICENSED_TO,CONTACT, REPOSITORY_ID,EXPIRES_AFTER, MAX_NUMBER_OF_USERS, MAX_NUMBER_OF_CIS, LICENSED_PLUGINS, SUPPORT_POLICY);
    }

}
