/*
 * Plays a host product's part from the command line. It builds an AbstractLicenseService over the
 * given file and product name, whose readLicense delegates to LicenseReader. It then initialises
 * the service with the default CI counter factory, reloads, and prints the license, the period it
 * is still valid for and whether it has expired. Repository ids are printed rather than stored.
 */
package com.torrotro.license.example;

import com.torrotro.license.License;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.service.AbstractLicenseService;
import com.torrotro.license.service.DefaultLicenseCiCounterFactory;

import java.io.File;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.format.PeriodFormat;

/**
 * Does a host product's part: checks a license file for a product and prints the result.
 */
public class LicenseCheck {

    public static void main(String[] args) {
        // Exit code 2 marks a usage error, kept apart from exit code 1 for a refused license.
        if (args.length < 2) {
            System.out.println("Usage: LicenseCheck <license file> <product name>");
            System.exit(2);
        }
        // Registered before reload, which is when the reader runs.
        Security.addProvider(new BouncyCastleProvider());
        AbstractLicenseService service = new AbstractLicenseService(args[0], args[1],
                repositoryId -> System.out.println("Repository id: " + repositoryId)) {
            @Override
            protected License readLicense(File licenseFile) {
                return new LicenseReader().readLicense(licenseFile);
            }
        };
        try {
            service.initialize(new DefaultLicenseCiCounterFactory());
            service.reload();
        } catch (LicenseViolationException | LicenseParseException e) {
            System.out.println("License refused: " + e.getMessage());
            System.exit(1);
        }
        System.out.print(service.getLicense());
        System.out.println("Valid for: " + PeriodFormat.getDefault().print(service.getValidPeriod()));
        System.out.println("Expired: " + service.isLicenseExpired());
    }
}
