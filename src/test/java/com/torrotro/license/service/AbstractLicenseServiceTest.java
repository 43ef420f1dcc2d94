/*
 * Tests AbstractLicenseService through a readLicense that returns whatever license the test puts
 * in the issued field. Repository ids are stored into a list, and the clock is fixed at the start
 * of a set day. The tests cover: storing the repository id on reload, the remaining period,
 * counting CIs against the licensed amount, transaction rollback, the order of validation rules,
 * and validating a candidate without replacing the active license.
 */
package com.torrotro.license.service;

import static com.torrotro.license.LicenseProperty.*;
import static com.torrotro.license.TestLicenses.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProductException;
import com.torrotro.license.LicenseVersion2;
import com.torrotro.license.LicenseVersion3;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.UnregisteredLicenseExpiredException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.junit.jupiter.api.Test;

class AbstractLicenseServiceTest {
    private static final Type HOST = Type.valueOf("overthere.Host");
    /**
     * Start of 2027-01-15 in the default time zone, in milliseconds; every test reads this as the
     * current time.
     */
    private static final long TODAY = new LocalDate(2027, 1, 15).toDateTimeAtStartOfDay().getMillis();

    private final List<String> storedRepositoryIds = new ArrayList<>();
    private License issued;
    /**
     * The fourth argument supplies the current time, so expiry and the valid period do not depend
     * on the real date.
     */
    private final AbstractLicenseService service = new AbstractLicenseService("license.lic", License.PRODUCT_DEPLOYIT, storedRepositoryIds::add, () -> TODAY) {
        @Override
        protected License readLicense(File licenseFile) {
            return issued;
        }
    };

    /**
     * Sets the license that the next reload reads, then expects exactly that exception from it.
     */
    private void assertRefused(Class<? extends LicenseViolationException> type, License refused) {
        issued = refused;
        assertThrowsExactly(type, service::reload);
    }

    @Test
    void reloadStoresTheRepositoryIdAndAnswersFromTheClock() {
        issued = new LicenseVersion3(properties(EXPIRES_AFTER, "2027-03-01", REPOSITORY_ID, "repo-1"));
        service.reload();
        assertEquals(List.of("repo-1"), storedRepositoryIds);
        // From 2027-01-15 to 2027-03-01 is 31 plus 14 days, and the period is given in days alone:
        // P45D rather than months and days.
        assertEquals("P45D", service.getValidPeriod().toString());
        assertFalse(service.isLicenseExpired());
    }

    @Test
    void countsCisAgainstTheAllowedAmountAndRollsBackATransaction() {
        issued = new LicenseVersion3(properties());
        // The counter factory receives the license and returns a counter that allows 2 hosts.
        service.initialize(l -> new LicenseCiCounter(Map.of(HOST, 2)));
        service.reload();
        LicenseTransaction transaction = service.startTransaction();
        // Each increment of the counter is recorded in the transaction. This lets the rollback
        // later subtract the same amounts.
        service.getCounter().getAtomicCiCount(HOST).addAndGet(1);
        transaction.registerCiCount(HOST, 1);
        service.getCounter().getAtomicCiCount(HOST).addAndGet(2);
        transaction.registerCiCount(HOST, 2);

        // The count of 3 exceeds the allowed 2, and the message names the host type.
        String message = assertThrowsExactly(LicenseViolationException.class, service::validate).getMessage();
        assertTrue(message.contains(HOST.toString()), message);
        // The two registrations of 1 and 2 were merged into 3, so rolling back brings the count to
        // 0 and validation passes again.
        service.rollbackTransaction(transaction);
        assertEquals(0, service.getCounter().getAtomicCiCount(HOST).get());
        service.validate();
    }

    @Test
    void refusesTheFirstBrokenRuleInOrder() {
        // One day before the fixed day, so any license with this date has expired.
        String expired = "2027-01-14";
        // This license is both for the wrong product and expired, yet the product error wins, so
        // the product is checked first.
        assertRefused(LicenseProductException.class, new LicenseVersion3(properties(PRODUCT, License.PRODUCT_XL_RELEASE, EXPIRES_AFTER, expired)));
        // An expired Unregistered edition has its own exception, raised ahead of the general
        // expiry one.
        assertRefused(UnregisteredLicenseExpiredException.class, new LicenseVersion3(properties(EDITION, "Unregistered", EXPIRES_AFTER, expired)));
        assertRefused(LicensePeriodExpiredException.class, new LicenseVersion3(properties(EDITION, "Community", EXPIRES_AFTER, expired)));
        // After this refusal the service reports the license as expired, with a zero valid period.
        assertTrue(service.isLicenseExpired());
        assertEquals(Period.ZERO, service.getValidPeriod());
        // A version-2 license with no edition is refused on its version.
        assertRefused(LicenseVersionException.class, new LicenseVersion2(properties(LICENSE_VERSION, "2", EDITION, null)));
        // A Community license carrying a repository id is refused on its edition.
        assertRefused(LicenseEditionException.class, new LicenseVersion3(properties(EDITION, "Community", REPOSITORY_ID, "repo-1")));
        // Even the refused license that carried a repository id did not reach the store.
        assertTrue(storedRepositoryIds.isEmpty());
    }

    @Test
    void validatingAnotherLicenseLeavesTheActiveOneInPlace() {
        // No counter is available before the first reload.
        assertThrows(IllegalStateException.class, service::getCounter);
        issued = new LicenseVersion3(properties());
        service.reload();
        // A license without a repository id stores nothing.
        assertTrue(storedRepositoryIds.isEmpty());
        License active = service.getLicense();
        LicenseCiCounter counter = service.getCounter();

        // validate with a candidate license throws on a broken rule just as reload does.
        assertThrowsExactly(LicenseProductException.class, () -> service.validate(new LicenseVersion3(properties(PRODUCT, License.PRODUCT_XL_RELEASE))));
        service.validate(new LicenseVersion3(properties(EDITION, "Trial")));
        // Accepting the candidate left both the active license and its counter as the same
        // instances.
        assertSame(active, service.getLicense());
        assertSame(counter, service.getCounter());
    }
}
