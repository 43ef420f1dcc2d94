package com.torrotro.license;

/**
 * The value type of a LicenseProperty, which decides how License parses and validates it.
 */
public enum LicensePropertyType {
    STRING, DATE, MAP_STRING_INTEGER, LIST_OF_STRINGS
}
