/*
 * Tests LicenseVersion3 built from TestLicenses.properties. Its typed getters parse a date, a
 * "type=count" map and a comma list. toLicenseContent writes lines in a fixed property order using
 * the platform line separator. Blank or badly formatted values are refused when the license is
 * built, and expiry is judged against a given day.
 */
package com.torrotro.license;

import static com.torrotro.license.LicenseProperty.*;
import static com.torrotro.license.TestLicenses.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void buildsAVersion3LicenseAndWritesItInPropertyOrder() {
        License license = new LicenseVersion3(properties(EXPIRES_AFTER, "2027-03-31",
                MAX_NUMBER_OF_CIS, "overthere.Host=25, udm.Environment=10", LICENSED_PLUGINS, "tomcat, jboss"));

        assertEquals(new LocalDate(2027, 3, 31), license.getLocalDateValue(EXPIRES_AFTER));
        assertEquals(Map.of("overthere.Host", 25, "udm.Environment", 10), license.getMapValue(MAX_NUMBER_OF_CIS));
        assertEquals(List.of("tomcat", "jboss"), license.getListValue(LICENSED_PLUGINS));
        // %n makes the expected text use the platform line separator. Edition is set before the
        // other extras but written last, so the output follows property order rather than the
        // order of setting.
        assertEquals(String.format("License version: 3%nProduct: %s%nLicensed to: Example Ltd%nContact: admin@example.com%n"
                + "Expires after: 2027-03-31%nLicensed number of configuration items: overthere.Host=25, udm.Environment=10%n"
                + "Licensed plugins: tomcat, jboss%nEdition: Enterprise%n", License.PRODUCT_DEPLOYIT), license.toLicenseContent());
    }

    @Test
    void refusesAMissingRequiredOrBadlyFormattedValue() {
        // A single space counts as empty and is refused with exactly this message.
        assertEquals("'edition' cannot be empty", assertThrowsExactly(InvalidLicenseException.class,
                () -> new LicenseVersion3(properties(EDITION, " "))).getMessage());
        // A day-month-year date and a colon in place of the equals sign are both refused.
        assertThrowsExactly(InvalidLicenseException.class, () -> new LicenseVersion3(properties(EXPIRES_AFTER, "31-03-2027")));
        assertThrowsExactly(InvalidLicenseException.class, () -> new LicenseVersion3(properties(MAX_NUMBER_OF_CIS, "overthere.Host:25")));
    }

    @Test
    void expiresTheDayAfterItsDateAndNeverWithoutOne() {
        License license = new LicenseVersion3(properties(EXPIRES_AFTER, "2027-03-31"));
        // The expiry date itself is still valid; only the day after counts as expired.
        assertFalse(license.isDateExpired(new LocalDate(2027, 3, 31)));
        assertTrue(license.isDateExpired(new LocalDate(2027, 4, 1)));
        // With no expiry property set, even the year 3000 is not expired.
        assertFalse(new LicenseVersion3(properties()).isDateExpired(new LocalDate(3000, 1, 1)));
    }
}
