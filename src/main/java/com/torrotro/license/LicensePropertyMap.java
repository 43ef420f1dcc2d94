package com.torrotro.license;

import java.util.HashMap;

/**
 * The property values of a license as read from its "key: value" lines.
 */
public class LicensePropertyMap extends HashMap<LicenseProperty, String> {

    public void set(LicenseProperty property, String value) {
        put(property, value);
    }
}
