package com.torrotro.license.service;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.Clock;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProductException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseVersion3;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.RealClock;
import com.torrotro.license.UnregisteredLicenseExpiredException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current license and its CI counter; both stay null until reload() or initialize(), and
 * license-reading methods fail before reload().
 */
public abstract class AbstractLicenseService implements LicenseService {
    protected static final Logger log = LoggerFactory.getLogger(AbstractLicenseService.class);

    /**
     * validateLicenseProperties applies the same minimum as the literal 3.
     */
    protected static final int MINIMUM_LICENSE_VERSION = 3;
    protected final Clock clock;
    protected final File licenseFile;
    protected final String product;
    /**
     * Edition values are compared as exact, case-sensitive enum names.
     */
    protected final Set<String> allowedEditions = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(LicenseVersion3.Edition.Trial.name(), LicenseVersion3.Edition.Enterprise.name(), LicenseVersion3.Edition.Unregistered.name())));

    protected License license;
    protected LicenseCiCounter ciCounter;
    protected LicenseCiCounterFactory ciCounterFactory = new DefaultLicenseCiCounterFactory();
    protected RepositoryMetadataService repositoryMetadataService;

    public AbstractLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService) {
        this(licensePath, product, repositoryMetadataService, new RealClock());
    }

    public AbstractLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService, Clock clock) {
        this.product = product;
        this.licenseFile = new File(licensePath);
        // Fails fast on a null repository service; the clock is not checked.
        this.repositoryMetadataService = Checks.checkNotNull(repositoryMetadataService, "repositoryMetadataService");
        this.clock = clock;
    }

    /**
     * Replaces the factory and rebuilds the counter from the current license, which is still null
     * if reload() has not run.
     */
    public void initialize(LicenseCiCounterFactory ciCounterFactory) {
        this.ciCounterFactory = ciCounterFactory;
        reLoadCiCounter();
    }

    protected void logLicenseError(File licenseFile) {
        log.warn("*** Please contact your TorroTro sales representative to obtain a valid license.");
        log.warn("*** Place a valid license in {} to continue using the product.", licenseFile.getAbsolutePath());
    }

    protected void logLicenseVersionError(License license, int minimumLicenseVersion) {
        log.error("*** Your license is version {}, but a minimum version of {} is required", license.getLicenseVersion(), minimumLicenseVersion);
        log.error("*** Please contact your TorroTro sales representative to obtain a valid license.");
    }

    protected void reLoadCiCounter() {
        log.debug("Loading license CI counter using current license.");
        // A fresh counter replaces the old one, dropping all counts held so far.
        ciCounter = ciCounterFactory.create(license);
        log.debug("License contains CIs: {}", ciCounter.allowedCiAmounts());
        log.debug("License CI counter loaded and contains {} allowed CIs.", ciCounter.allowedCiAmounts().size());
    }

    protected void logLicenseEditionError(License license) {
        log.error("*** Your license has edition {}, but only {} is allowed", license.getStringValue(LicenseProperty.EDITION), allowedEditions);
        log.error("*** Please contact your TorroTro sales representative to obtain a valid license.");
    }

    @Override
    public String getProduct() {
        return product;
    }

    public LicenseCiCounter getCounter() {
        if (ciCounter == null) {
            throw new IllegalStateException("ciCounter is null. Did you forget to initialize the license server?");
        }
        return ciCounter;
    }

    public boolean isLicenseExpired() {
        // The date comes from the clock in the JVM default time zone.
        return license.isDateExpired(new LocalDate(clock.millis()));
    }

    public Period getValidPeriod() {
        LocalDate localDateValue = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
        LocalDate now = new LocalDate(clock.millis());
        // On the expiry day itself the period is zero days; e.g. expiry ten days ahead gives 10
        // days.
        if (now.isAfter(localDateValue)) {
            return Period.ZERO;
        } else {
            return new Period(now, localDateValue, PeriodType.days());
        }
    }

    @Override
    public void validate() throws LicenseViolationException {
        validateLicenseProperties(license);
        ciCounter.validate();
    }

    @Override
    public void validate(License license) throws LicenseViolationException {
        validateLicenseProperties(license);
        // Checks a candidate license with a throwaway counter, leaving the current license and
        // counter untouched.
        LicenseCiCounter tmpCiCounter = ciCounterFactory.create(license);
        tmpCiCounter.validate();
    }

    @Override
    public void reload() throws LicenseViolationException, LicenseParseException {
        // Order matters: the counter is rebuilt for the new license before validation; if
        // validation throws, the new license and counter remain in place.
        license = readLicense(licenseFile);
        reLoadCiCounter();
        validate();
    }

    @Override
    public License getLicense() {
        return license;
    }

    public LicenseTransaction startTransaction() {
        return new LicenseTransaction();
    }

    public void rollbackTransaction(LicenseTransaction transaction) {
        for (Type type : transaction.getCiCountTypes()) {
            // Subtracts the transaction's recorded counts from the live counter, which a reload
            // replaces.
            ciCounter.getAtomicCiCount(type).addAndGet(-transaction.getCiCount(type));
        }
    }

    protected void validateLicenseProperties(License license) throws LicenseViolationException {
        // Dummy licenses bypass every check, including repository id binding.
        if (license.isDummyLicense()) {
            return;
        }

        String licenseProduct = license.getStringValue(LicenseProperty.PRODUCT);
        if (!product.equals(licenseProduct)) {
            throw new LicenseProductException(String.format("license is issued for %s, but used in %s", licenseProduct, product));
        }

        // Expiry is checked before version and edition, so an expired license reports expiry
        // first; an expired Unregistered edition gets its own exception.
        if (license.isDateExpired(new LocalDate(clock.millis()))) {
            if (license.isAtLeastVersion(3) && license.getStringValue(LicenseProperty.EDITION).equals(LicenseVersion3.Edition.Unregistered.name())) {
                throw new UnregisteredLicenseExpiredException("the unregistered version of the license has expired");
            }
            throw new LicensePeriodExpiredException("the license has expired");
        }

        if (!license.isAtLeastVersion(3)) {
            throw new LicenseVersionException(String.format("for this version of %s, a license version %d or higher is required", license.getStringValue(LicenseProperty.PRODUCT), 3));
        }

        if (!isValidEdition(license)) {
            throw new LicenseEditionException(String.format("for this version of %s, the license must be one of %s", license.getStringValue(LicenseProperty.PRODUCT), allowedEditions));
        }

        String stringValue = license.getStringValue(LicenseProperty.REPOSITORY_ID);
        // The repository id is stored as a side effect, only after all other checks pass, and only
        // when present.
        if (Strings.isNotEmpty(stringValue)) {
            repositoryMetadataService.validateAndStoreRepositoryId(stringValue);
        }
    }

    protected boolean isValidEdition(License license) {
        return allowedEditions.contains(license.getStringValue(LicenseProperty.EDITION));
    }

    protected abstract License readLicense(File licenseFile) throws LicenseParseException, LicenseViolationException;
}
