/*
 * Holds a license's property values as strings and checks them when the object is built. Null or
 * blank values are dropped first. Then each property the subclass lists is checked: it must be
 * present if the subclass marks it required, and it must parse according to its type. Last, the
 * product must be one of the known product names. The typed getters parse the stored strings again
 * on every call. The output methods write the present properties, in the subclass's order, as
 * "name: value" lines.
 */
package com.torrotro.license;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static com.torrotro.license.LicenseProperty.EXPIRES_AFTER;
import static com.torrotro.license.LicenseProperty.PRODUCT;
import static com.torrotro.license.LicenseProperty.getLongerNameLength;

public abstract class License {
    public static final String PRODUCT_DEPLOYIT="XL Deploy";
    public static final String PRODUCT_OLD_DEPLOYIT="Deployit";
    
    public static final String PRODUCT_XL_RELEASE="XL Release";
    /**
     * The older product name is included so that licenses still carrying it pass validateProduct.
     */
    public static final Set<String>  PRODUCTS = Sets.newHashSet(PRODUCT_DEPLOYIT,PRODUCT_XL_RELEASE, PRODUCT_OLD_DEPLOYIT);

    /**
     * Dates must be a four-digit year, a two-digit month and a two-digit day, separated by
     * hyphens.
     */
    static final DateTimeFormatter LICENSE_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    private Map<LicenseProperty,String> values;

    protected License(Map<LicenseProperty,String> values) {
        // Maps.filterEntries returns a live view of the caller's map, so copying it here keeps
        // later changes to that map out of this license.
        this.values = Maps.newHashMap(filterLicenseProperties(values));
        // Validation runs before the subclass constructor body. Subclass implementations of the
        // abstract methods must not depend on the subclass's own instance fields. Any failure
        // throws InvalidLicenseException, so a license that is built has passed all checks.
        validateLicenseFormat();
    }

    public abstract List<LicenseProperty> getLicenseProperties();

    public abstract List<LicenseProperty> getRequiredProperties();

    public abstract int getLicenseVersion();

    private Map<LicenseProperty,String> filterLicenseProperties(Map<LicenseProperty,String> values) {
        return Maps.filterEntries(values, new Predicate<Map.Entry<LicenseProperty,String>>() {
    
            @Override
            public boolean apply(java.util.Map.Entry<LicenseProperty,String> input) {
                // Whitespace-only values such as "  " are dropped here. The property then counts
                // as absent, so a required one fails with the "cannot be empty" message.
                return !(input.getValue() == null || input.getValue().trim().isEmpty());
            }
        });
    }

    protected void validateProperties() {
        // Only properties the subclass lists are checked. Other entries stay in the map
        // unvalidated. Whether a property is required comes from getRequiredProperties, not from
        // LicenseProperty.isRequired.
        for (LicenseProperty property : getLicenseProperties()) {
            validateRequired(property);
            validateValueFormat(property);
        }
    }

    private void validateRequired(LicenseProperty property) {
        if (getRequiredProperties().contains(property) && !hasLicenseProperty(property)) {
            throw new InvalidLicenseException(emptyErrorMessage(property));
        }
    }

    private void validateProduct() {
        // An absent product gives null, which the set does not contain, so the message reports
        // 'null'.
        String product = getStringValue(PRODUCT);
        if (!PRODUCTS.contains(product)) {
            throw new InvalidLicenseException(String.format("product should be one of: %s got '%s'", PRODUCTS,product));
        }
    }

    private void validateValueFormat(LicenseProperty property) {
        switch (property.getType()) {
            // The parsed results are discarded; these calls exist only to throw on malformed
            // values. STRING properties fall to the default branch and get no format check.
            case DATE: parseDateAndValidate(property); break;
            case MAP_STRING_INTEGER: parseMapOfStringIntegerAndValidate(property); break;
            case LIST_OF_STRINGS: parseListOfStrings(property); break;
            default: break;
        }
    }

    public void validateLicenseFormat() {
        validateProperties();
        validateProduct();
    }
    
    /**
     * Expiry is inclusive: the license is still valid on its expiry date and expired from the next
     * day. A license without an expiry date never expires.
     */
    public boolean isDateExpired(LocalDate today) {
        LocalDate expiresAfter = getLocalDateValue(EXPIRES_AFTER);
        // isAfter is strict, so on the expiry date itself this returns false.
        return expiresAfter != null && today.isAfter(expiresAfter);
    }

    /**
     * No license of this library is a dummy one, so the services check every license.
     */
    public boolean isDummyLicense() {
        return false;
    }

    public String getStringValue(LicenseProperty key) {
        return values.get(key);
    }

    /**
     * The value is re-parsed on every call, and any parse failure throws InvalidLicenseException.
     * An absent value returns null.
     */
    public LocalDate getLocalDateValue(LicenseProperty key) {
        return parseDateAndValidate(key);
    }

    public Map<String, Integer> getMapValue(LicenseProperty key) {
        return parseMapOfStringIntegerAndValidate(key);
    }
    
    public List<String> getListValue(LicenseProperty key) {
        return parseListOfStrings(key);
    }
    
    public boolean hasLicenseProperty(LicenseProperty key) {
        return values.containsKey(key);
    }
    
    
    
    private LocalDate parseDateAndValidate(LicenseProperty property) {
        String propertyValue = getStringValue(property);
        if (propertyValue == null) {
            return null;
        }
        try {
            return LocalDate.parse(propertyValue, LICENSE_DATE_FORMAT);
        } catch (Exception e) {
            throw new InvalidLicenseException(createErrorMessage(property, propertyValue));
        }
    }

    private Map<String, Integer> parseMapOfStringIntegerAndValidate(LicenseProperty property) {
        String propertyValue = getStringValue(property);
        if (propertyValue == null) {
            return null;
        }
        Map<String, Integer> result = new HashMap<>();
        // A value such as "a=1, b = 2" becomes {a=1, b=2}. A trailing comma is harmless because
        // split drops trailing empty strings. A later duplicate key overwrites an earlier one.
        String[] pairs = propertyValue.split(",");
        for (String pair : pairs) {
            try {
                // A pair without '=' has no element at index 1, and a non-numeric count fails
                // parseInt. Both are caught and reported as an unparseable value. In "a=1=2", the
                // text after the second '=' is ignored.
                String[] pairStringInt = pair.trim().split("=");
                Integer intValue = Integer.parseInt(pairStringInt[1].trim());
                String stringValue = pairStringInt[0].trim();
                result.put(stringValue, intValue);
            } catch (Exception e) {
                throw new InvalidLicenseException(createErrorMessage(property, propertyValue));
            }
        }

        return result;
    }
    
    private List<String> parseListOfStrings(LicenseProperty property) {
        
        String propertyValue = getStringValue(property);
        if (propertyValue == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // A value such as "a, b ,c" gives [a, b, c]. Empty entries in the middle are kept as empty
        // strings, and the entries themselves are not checked.
        String[] values = propertyValue.split(",");
        for (String val : values) {
            result.add(val.trim());
        }

        return result;
    }

    private String createErrorMessage(LicenseProperty property, String propertyValue) {
        // The lower-cased property name is used in the message, for example 'licensed to'.
        return String.format("Unable to parse '%s' '%s'",property.getName().toLowerCase(),propertyValue);
    }

    private String emptyErrorMessage(LicenseProperty property) {
        return String.format("'%s' cannot be empty",property.getName().toLowerCase());
    }


    private String formatAll(String format) {
        return formatAllWithProperties(format, getLicenseProperties());
    }

    private String formatAllWithProperties(String template, List<LicenseProperty> properties) {
        StringBuilder result = new StringBuilder();
        for (LicenseProperty property : properties) {
            // Absent properties are skipped, so format never returns null here and "null" is never
            // appended.
            if (hasLicenseProperty(property)) {
                result.append(format(property, template));
            }
        }
        return result.toString(); 
    }

    public String toLicenseContent() {
        // %n writes the platform's line separator after each property.
        return formatAll("%s: %s%n");
    }
    
    /**
     * toString is not used to create the license, only for debugging for instance.
     * use toLicenseContent for outputting to license file
     */
    @Override
    public String toString() {
        // Names are left-aligned to the longest property name, which is 38 characters, so the
        // template becomes "%-38s: %s%n" and the colons line up.
        return formatAll("%-" + getLongerNameLength() + "s: %s%n");
    }

    protected String format(LicenseProperty licenseProperty, String template) {
        String value = getStringValue(licenseProperty);
        if (value != null) {
            return String.format(template, licenseProperty.getName(),value);
        } else {
            return null;
        }
    }
}
