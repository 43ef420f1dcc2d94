/*
 * Serves as the base for license services. A subclass parses the license file, and this class
 * checks the result against the configured product, the expiry date, the allowed license types and
 * the allowed editions, then records any repository id through the metadata service. reload reads
 * the file, refreshes the CI counter and validates, in that order. The protected license field is
 * the shared state that the getters, validate() and the period methods read, so it must be
 * assigned before they run. All date checks take today from the injected clock.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.Clock;
import com.torrotro.license.License;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProductException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseType;
import com.torrotro.license.LicenseVersion3;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.RealClock;
import com.torrotro.license.UnregisteredLicenseExpiredException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicenseService extends BaseLicenseService implements LicenseService {

    protected static final Logger log = LoggerFactory.getLogger(AbstractLicenseService.class);
    /**
     * License types accepted by isAllowedLicenseType; they are also printed in the version error
     * message and exception.
     */
    protected final Collection<LicenseType> allowedLicenseTypes = EnumSet.of(LicenseType.MARKETPLACE, LicenseType.VERSION_3);

    /**
     * Source of the current time for the expiry checks and getValidPeriod; the four-argument
     * constructor lets a caller supply a different clock.
     */
    protected final Clock clock;
    protected final File licenseFile;
    protected final String product;
    /**
     * Editions are compared by enum constant name against the license's EDITION string, so the
     * match is exact and case-sensitive.
     */
    protected final Set<String> allowedEditions = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            LicenseVersion3.Edition.Trial.name(),
            LicenseVersion3.Edition.Enterprise.name(),
            LicenseVersion3.Edition.Unregistered.name()
    )));
    /**
     * Assigned by reload; getLicense, validate(), isLicenseExpired and getValidPeriod all read
     * this field rather than the file.
     */
    protected License license;
    protected RepositoryMetadataService repositoryMetadataService;

    public AbstractLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService) {
        this(licensePath, product, repositoryMetadataService, new RealClock());
    }

    public AbstractLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService, Clock clock) {
        this.product = product;
        this.licenseFile = new File(licensePath);
        // Only the metadata service is null-checked here; the license file is just a path and is
        // not opened until reload.
        this.repositoryMetadataService = Checks.checkNotNull(repositoryMetadataService, "repositoryMetadataService");
        this.clock = clock;
    }

    @Override
    public void initialize(LicenseCiCounterFactory ciCounterFactory) {
        // Hands the base class whatever the license field holds at the time of the call, so
        // calling this before reload passes a license that has not been read.
        super.initialize(ciCounterFactory, license);
    }

    protected void logLicenseError(File licenseFile) {
        log.warn("*** Please contact your Contoso sales representative to obtain a valid license.");
        log.warn("*** Place a valid license in {} to continue using the product.", licenseFile.getAbsolutePath());
    }

    protected void logLicenseVersionError(License license) {
        log.error("*** Your license is type {}, but one of {} is required", license.getLicenseVersion(), allowedLicenseTypes);
        log.error("*** Please contact your Contoso sales representative to obtain a valid license.");
    }

    protected void logLicenseEditionError(License license) {
        log.error("*** Your license has edition {}, but only {} is allowed", license.getStringValue(LicenseProperty.EDITION), allowedEditions);
        log.error("*** Please contact your Contoso sales representative to obtain a valid license.");
    }

    @Override
    public String getProduct() {
        return product;
    }

    public boolean isLicenseExpired() {
        // Joda turns the clock's millis into a calendar date in the default time zone, so expiry
        // is judged per day, not per instant.
        return license.isDateExpired(new LocalDate(clock.millis()));
    }

    /**
     * With no EXPIRES_AFTER the license counts as valid for 1000 years. An expiry ten days ahead
     * gives 10 days, and an expiry yesterday gives Period.ZERO. An expiry of today gives 0 days,
     * because isAfter is false for equal dates.
     */
    public Period getValidPeriod() {
        LocalDate localDateValue = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
        LocalDate now = new LocalDate(clock.millis());
        if (localDateValue == null) {
            return Period.years(1000);
        } else if (now.isAfter(localDateValue)) {
            return Period.ZERO;
        } else {
            return new Period(now, localDateValue, PeriodType.days());
        }
    }

    @Override
    public void validate() throws LicenseViolationException {
        // Property checks run before the base class checks, so a wrong product or expired date is
        // reported first.
        validateLicenseProperties(license);
        super.validate();
    }

    @Override
    public void validate(License license) throws LicenseViolationException {
        validateLicenseProperties(license);
        super.validate(license);
    }

    @Override
    public void reload() throws LicenseViolationException, LicenseParseException {
        // The field is replaced before validation, so if validate throws, the rejected license
        // stays loaded.
        license = readLicense(licenseFile);
        reLoadCiCounter(license);
        validate();
    }

    @Override
    public License getLicense() {
        return license;
    }

    protected void validateLicenseProperties(License license) throws LicenseViolationException {
        // A dummy license skips every property check, including repository id storage.
        if (license.isDummyLicense()) {
            return;
        } else {
            String licenseProduct = license.getStringValue(LicenseProperty.PRODUCT);

            // A license with no PRODUCT value also fails here, because equals on null returns
            // false.
            if (!product.equals(licenseProduct)) {
                throw new LicenseProductException(String.format("license is issued for %s, but used in %s", licenseProduct, product));
            }

            // Expiry is checked before type and edition, so an expired license reports expiry even
            // if its type or edition is also wrong.
            if (license.isDateExpired(new LocalDate(clock.millis()))) {
                // Only an expired version-3 Unregistered license gets its own exception; every
                // other expired license falls through to the general period exception.
                if (LicenseType.VERSION_3 == LicenseType.fromType(license.getStringValue(LicenseProperty.LICENSE_VERSION))
                        && license.getStringValue(LicenseProperty.EDITION).equals(LicenseVersion3.Edition.Unregistered.name())) {
                    throw new UnregisteredLicenseExpiredException("the unregistered version of the license has expired");
                }

                throw new LicensePeriodExpiredException("the license has expired");
            }

            if (!isAllowedLicenseType(license)) {
                throw new LicenseVersionException(String.format("for this version of %s, only license types %s are allowed", license.getStringValue(LicenseProperty.PRODUCT), allowedLicenseTypes));
            }

            if (!isValidEdition(license)) {
                throw new LicenseEditionException(String.format("for this version of %s, the license must be one of %s", license.getStringValue(LicenseProperty.PRODUCT), allowedEditions));
            }

            String stringValue = license.getStringValue(LicenseProperty.REPOSITORY_ID);
            // Runs last, so a repository id is validated and stored only for a license that passed
            // every earlier check, and only when the id is non-empty.
            if (Strings.isNotEmpty(stringValue)) {
                this.repositoryMetadataService.validateAndStoreRepositoryId(stringValue);
            }
        }
    }

    protected boolean isValidEdition(License license) {
        return allowedEditions.contains(license.getStringValue(LicenseProperty.EDITION));
    }

    protected boolean isAllowedLicenseType(License license) {
        return allowedLicenseTypes.contains(LicenseType.fromType(license.getStringValue(LicenseProperty.LICENSE_VERSION)));
    }

    /**
     * Subclasses parse the given file into a License; reload calls this before any validation.
     */
    protected abstract License readLicense(File licenseFile) throws LicenseParseException, LicenseViolationException;
}
