package com.torrotro.license;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import static com.torrotro.license.LicenseProperty.*;

/**
 * Version 1 knows six properties. CI counts, plugins and support policy are neither validated nor
 * written here.
 */
public class LicenseVersion1 extends License {
    public static final String VERSION="1";
    public LicenseVersion1(Map<LicenseProperty,String> values) {
        super(values);
    }


    @Override
    public String getLicenseVersion() {
        return VERSION;
    }

    @Override
    public List<LicenseProperty> getLicenseProperties() {
        return Lists.newArrayList(PRODUCT,LICENSED_TO,CONTACT,REPOSITORY_ID,EXPIRES_AFTER,MAX_NUMBER_OF_USERS);
    }


}
