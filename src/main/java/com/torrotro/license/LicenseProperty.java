/*
 * Lists the known license properties, each with the display name used in license text, a required
 * flag and a value type that decides how License parses it. A static map from display name to
 * constant lets a reader turn the name at the start of a license line into its property.
 */
package com.torrotro.license;

import com.google.common.collect.Maps;

import java.util.Map;

public enum LicenseProperty {
    
    LICENSED_TO("Licensed to", true, LicensePropertyType.STRING), 
    CONTACT("Contact", true, LicensePropertyType.STRING), 
    EXPIRES_AFTER("Expires after", false, LicensePropertyType.DATE), 
    PRODUCT("Product", true,LicensePropertyType.STRING), 
    REPOSITORY_ID("Repository id", false, LicensePropertyType.STRING), 
    /**
     * The user limit is typed STRING, so License does not check whether it is a number.
     */
    MAX_NUMBER_OF_USERS("Maximum number of users", false, LicensePropertyType.STRING), 
    MAX_NUMBER_OF_CIS("Licensed number of configuration items", false, LicensePropertyType.MAP_STRING_INTEGER),
    LICENSED_PLUGINS("Licensed plugins", false, LicensePropertyType.LIST_OF_STRINGS),
    SUPPORT_POLICY("Support policy", false, LicensePropertyType.STRING),
    LICENSE_VERSION("License version", false, LicensePropertyType.STRING),
    EDITION("Edition", false, LicensePropertyType.STRING);

    /**
     * Filled once, after all constants exist. Keys are the exact, case-sensitive display names,
     * and get returns null for any name not listed.
     */
    private static Map<String, LicenseProperty> lookup = Maps.newHashMap();

    static {
        for (LicenseProperty e : values()) {
            lookup.put(e.getName(), e);
        }
    }
    
    private final String name;
    private final boolean required;
    private final LicensePropertyType type;

    LicenseProperty(String name, boolean required, LicensePropertyType type) {
        this.name = name;
        this.required = required;
        this.type = type;
    }

    public static LicenseProperty get(String name) {
        return lookup.get(name);
    }

    /**
     * The result is recomputed on every call. With the current names it is 38, the length of
     * "Licensed number of configuration items".
     */
    public static int getLongerNameLength() {
        int maxLength = 0;
        for (LicenseProperty licenseProperty : LicenseProperty.values()) {
            int length = licenseProperty.getName().length();
            if (length > maxLength) {
                maxLength = length;
            }
        }
        return maxLength;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public LicensePropertyType getType() {
        return type;
    }
    

}
