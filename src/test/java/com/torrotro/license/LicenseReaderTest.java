/*
 * Tests that LicenseReader refuses a license given as a file in a temporary directory or as Base64
 * text, and that the exception type and message name the first rule it breaks. Each license is
 * built from fixed content and a signature that does not match it, so no case can be read
 * successfully. The cases show which structural checks fire before the signature is verified.
 */
package com.torrotro.license;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.license.generator.LineBreakingOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LicenseReaderTest {
    private static final String CONTENT = "License version: 3\nProduct: " + License.PRODUCT_DEPLOYIT
            + "\nLicensed to: Example Ltd\nContact: admin@example.com\nEdition: Enterprise\n";
    // A well-formed DSA signature (r = s = 1) that does not belong to the content.
    private static final String SIGNATURE = "--- Signature (SHA1withDSA) ---\n3006020101020101\n--- End of Signature ---\n";
    private static final String LICENSE = "--- License ---\n" + CONTENT + SIGNATURE;

    @TempDir
    Path dir;

    @BeforeAll
    static void registerProvider() {
        // Registered once for the whole class, before any reader runs, so BouncyCastle is among
        // the security providers when the signature is checked. Adding a provider that is already
        // installed changes nothing.
        Security.addProvider(new BouncyCastleProvider());
    }

    private File write(String data) throws IOException {
        // Each call overwrites the same license.lic in the temporary directory, so one test can
        // write and read several licenses in turn.
        return Files.writeString(dir.resolve("license.lic"), data).toFile();
    }

    private static String base64(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding through LineBreakingOutputStream wraps the Base64 text over several lines.
        Base64.encode(text.getBytes(UTF_8), new LineBreakingOutputStream(out));
        return out.toString(UTF_8);
    }

    private static void assertRefused(Class<? extends RuntimeException> type, String message, Executable read) {
        // assertThrowsExactly fails on a subclass, so each case pins the precise exception type.
        // The message check is a substring match that shows the actual message when it fails.
        String actual = assertThrowsExactly(type, read).getMessage();
        assertTrue(actual.contains(message), actual);
    }

    @Test
    void refusesAWrongSignatureInFilePlainOrBase64AndInBase64Text() throws IOException {
        LicenseReader reader = new LicenseReader();
        String encoded = base64(LICENSE);
        // Confirms the encoded text really is wrapped; without a line break the Base64 cases would
        // not exercise multi-line input.
        assertTrue(encoded.contains("\n"), encoded);
        String refusal = "is not valid. Signature could not be verified.";
        // The same refusal is expected for a plain file, a Base64 file and a Base64 string, so all
        // three routes reach the signature check.
        assertRefused(LicenseVerificationException.class, refusal, () -> reader.readLicense(write(LICENSE)));
        assertRefused(LicenseVerificationException.class, refusal, () -> reader.readLicense(write(encoded)));
        assertRefused(LicenseVerificationException.class, refusal, () -> reader.readFromBase64(encoded));
    }

    @Test
    void checksTheStructureBeforeTheSignature() throws IOException {
        LicenseReader reader = new LicenseReader();
        // Base64 content without the opening boundary line is refused as a version problem, not as
        // a parse problem.
        assertRefused(LicenseVersionException.class, "missing preamble", () -> reader.readFromBase64(base64(CONTENT + SIGNATURE)));
        assertRefused(LicenseParseException.class, "before boundary", () -> reader.readLicense(write("Note\n" + LICENSE)));
        assertRefused(LicenseParseException.class, "missing signature start", () -> reader.readLicense(write("--- License ---\n" + CONTENT)));
        assertRefused(LicenseParseException.class, "beyond boundary", () -> reader.readLicense(write(LICENSE + "Note\n")));
        // A file holding neither a boundary nor valid Base64 is refused with a message that names
        // base64.
        assertRefused(LicenseParseException.class, "base64", () -> reader.readLicense(write("no license here!")));
        // A V1 boundary with CRLF line endings passes every structural check and fails only at the
        // signature. This shows that both the older boundary and Windows line endings are
        // accepted.
        String crlfV1 = ("--- License V1 ---\n" + CONTENT + SIGNATURE).replace("\n", "\r\n");
        assertRefused(LicenseVerificationException.class, "Signature could not be verified", () -> reader.readLicense(write(crlfV1)));
    }
}
