/*
 * Reads a signed license, from a file or from a base64 string, verifies its DSA signature against
 * the embedded public key, and turns the signed body into a versioned License. Data flows from
 * readLicense or readFromBase64 to readLicenseContent, which checks the framing and the signature
 * and returns only the text between the preamble line and the signature header. That text goes to
 * readLicenseProperties, which parses it as key: value lines, and then to createLicense, which
 * picks the License class by version. One Signature object, set up for verification in the
 * constructor, is shared by every call and fed by update and then verify.
 */
package com.torrotro.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseReader {
    private static final Logger log = LoggerFactory.getLogger(LicenseReader.class);

    /**
     * Provider name used for both the Signature and the KeyFactory lookups; if it is not
     * registered, the constructor logs the installed providers and fails.
     */
    private static final String SECURITY_PROVIDER = "BC";
    /**
     * Encoded DSA public key; LicenseUtils.readKey turns it into bytes that the constructor reads
     * as an X.509 key spec.
     */
    public static final String PUB_KEY = "308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281807096070ddc40ba6dc6b65fddf6c76d1cb8527aa075f08550174aa69abe9fda0994a649969ffb77dce5c92405abc7976646733f5f66295b16688c43a716045d2c861ec11df8063c2d0273da0149b95f7964c7e1b2b80576611aefbd4f0ea2e5bd41472d6b0d91be09e770203588c82523855aca42141bd555fba5f44df1d97dc8";
    public static final String LICENSE_PREAMBLE = "--- License ---";
    public static final String LICENSE_PREAMBLE_V1 = "--- License V1 ---";
    public static final String SIGNATURE_ENDING = "--- End of Signature ---";
    /**
     * Filled with sig.getAlgorithm(), so the signature block header must name the same algorithm
     * the reader verifies with.
     */
    public static final String SIGNATURE_PREAMBLE = "--- Signature (%s) ---";
    /**
     * MULTILINE lets ^ and $ match at line breaks, so the preamble must fill a whole line but may
     * be found anywhere; readLicenseContent then rejects it unless it is at offset 0.
     */
    public static final Pattern LICENSE_PREAMBLE_REGEXP = Pattern.compile("^" + LICENSE_PREAMBLE + "$", Pattern.MULTILINE);
    public static final Pattern LICENSE_PREAMBLE_V1_REGEXP = Pattern.compile("^" + LICENSE_PREAMBLE_V1 + "$", Pattern.MULTILINE);
    public static final Charset LICENSE_FILE_ENCODING = StandardCharsets.UTF_8;

    private final Signature sig;

    /**
     * Builds the verifier once per reader; every checked exception from provider, algorithm or key
     * setup is logged and rethrown unchecked, so a constructed reader is ready to verify.
     */
    public LicenseReader() {
        try {
            sig = Signature.getInstance("SHA1withDSA", SECURITY_PROVIDER);

            KeyFactory kf = KeyFactory.getInstance("DSA", SECURITY_PROVIDER);
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(LicenseUtils.readKey(PUB_KEY)));
            sig.initVerify(publicKey);
        } catch (NoSuchProviderException e) {
            log.error("Security Provider not found. Installed providers: {} (Error: {})", Security.getProviders(), e.getMessage());
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            log.error("Algorithm not found. Available algorithms: {}", Security.getAlgorithms("Signature"));
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            log.error("Could not read key while checking license file");
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            log.error("Invalid key");
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.error("An exception was thrown: {}", e);
            throw new RuntimeException(e);
        }
    }

    public License readLicense(File licenseFile) {
        String licenseData = readLicenseData(licenseFile);
        LicensePropertyMap licenseProperties = readLicenseProperties(licenseFile.toString(), licenseData);
        return createLicense(licenseProperties);
    }

    /**
     * Unlike readLicense, the input is always base64-decoded; "input" serves as the source name in
     * error messages, and read failures become LicenseParseException.
     */
    public License readFromBase64(String data) {
        String decoded = LicenseUtils.decodeBase64License(data);
        try {
            String licenseContent = readLicenseContent("input", decoded);
            LicensePropertyMap licenseProperties = readLicenseProperties("input", licenseContent);
            return createLicense(licenseProperties);
        } catch (IOException e) {
            throw new LicenseParseException("Unable to read input", e);
        }
    }

    private String readFileToString(File file) throws IOException {
        // Turns both \r\n and a lone \r into \n, since readLicenseContent looks for the signature
        // header followed by exactly \n and verifies the body bytes as they stand after this step.
        return new String(Files.readAllBytes(file.toPath()), LICENSE_FILE_ENCODING).replaceAll("\\r\\n?", "\n");
    }

    private LicensePropertyMap readLicenseProperties(String source, String licenseData) {
        LicensePropertyMap licenseProperties = new LicensePropertyMap();

        // String.split drops trailing empty strings, so the newline ending the body before the
        // signature header yields no blank line; a blank line inside the body, or an empty body,
        // fails the match below.
        String[] lines = licenseData.split("\r?\n");
        // The key is everything up to the first colon, and the colon must be followed by
        // whitespace and a non-empty value: "Version: 3" gives key "Version" and value "3", while
        // "Version:3" is rejected.
        Pattern p = Pattern.compile("^([^:]+):\\s+(.+)$");
        for (String line : lines) {
            Matcher matches = p.matcher(line);
            if (!matches.matches()) {
                throw new LicenseParseException(String.format("Unrecognized line '%s' in from %s", line, source));
            }
            String key = matches.group(1);
            String value = matches.group(2);
            licenseProperties.set(LicenseProperty.get(key), value);
        }
        return licenseProperties;
    }

    private License createLicense(LicensePropertyMap licenseProperties) {
        // Only the string "3" is accepted; any other value is named in the error, and a missing
        // version is reported as version 1.
        String versionProperty = (String) licenseProperties.get(LicenseProperty.LICENSE_VERSION);
        if (Integer.toString(3).equals(versionProperty)) {
            return new LicenseVersion3(licenseProperties);
        } else {
            throw new LicenseVersionException(String.format("Unsupported license version %s", (versionProperty != null ? versionProperty : "1")));
        }
    }

    /**
     * Read the contents of a string, decoding base64 if encountered.
     *
     * @param licenseFile the file
     */
    private String readLicenseData(File licenseFile) {
        try {
            // read the file, removing \r's
            String data = readFileToString(licenseFile);

            // decode data if necessary
            String decoded = LicenseUtils.decodeIfNecessary(data);

            // read license content
            return readLicenseContent("License file '" + licenseFile.toString() + "'", decoded);
        } catch (IOException e) {
            // I/O failures while reading the file become LicenseParseException naming the file.
            throw new LicenseParseException(String.format("Unable to read license file '%s'", licenseFile), e);
        }
    }

    /**
     * Read and verify a license, returning the license contents between the preamble and the signature, if valid.
     *
     * @param source the license data source (filename or string)
     * @param data   license data
     */
    private String readLicenseContent(String source, String data) throws IOException {
        log.debug("License file {} contents: {}", source, data);

        // file content can be either UNIX or Dos line ending format
        String lineEnding = "\n";

        // validate that the file contains one of the two preambles for license V1, using the newest preamble ("--- License ---") as preference
        Matcher versionMatcher = LICENSE_PREAMBLE_REGEXP.matcher(data);
        // The newer preamble is tried first, so if both appear, the newer one is the one that
        // frames the body.
        if (!versionMatcher.find()) {
            versionMatcher = LICENSE_PREAMBLE_V1_REGEXP.matcher(data);
            if (!versionMatcher.find()) {
                throw new LicenseVersionException(String.format("%s missing preamble", source));
            }
        }

        // validate presence of signature
        String sigPreamble = String.format(SIGNATURE_PREAMBLE, sig.getAlgorithm()) + lineEnding;
        // indexOf finds the first occurrence, so the body ends at the first signature header in
        // the data.
        int sigOffset = data.indexOf(sigPreamble);
        if (sigOffset == -1) {
            throw new LicenseParseException(String.format("%s missing signature start", source));
        }
        // Example: with "--- License ---" at offset 0, end() is 15, so the body starts at 16, just
        // after the newline.
        int preambleLength = versionMatcher.end() + lineEnding.length(); // the length of the license preamble
        int licensePreambleLength = sigPreamble.length(); // the length of the sig preamble

        // The signature header must not start before the body does, which rules out a header
        // placed ahead of or inside the preamble line.
        if (sigOffset < preambleLength) {
            throw new LicenseParseException("Malformed license file");
        } else {
            // validate the Boundary start
            int startOffset = data.indexOf(versionMatcher.group(0));
            if (startOffset > 0) {
                throw new LicenseParseException("Unexpected data found before boundary");
            }
        }

        int terminatorOffset = data.indexOf(LicenseReader.SIGNATURE_ENDING); // the offset of the ending terminator
        // The signature text runs from just after the header's newline up to the terminator and is
        // passed as it stands to LicenseUtils.readKey below.
        String signature = data.substring(sigOffset + licensePreambleLength, terminatorOffset);
        // Only this body is signed; the preamble, the headers and the terminator are not covered
        // by the signature.
        String licenseContent = data.substring(preambleLength, sigOffset);
        log.debug("License content length: {} Signature length: {}", licenseContent.length(), signature.length());

        // validate everything beyond end matches expectancy
        String beyondBorder = data.substring(terminatorOffset + LicenseReader.SIGNATURE_ENDING.length(), data.length()).trim();
        if (beyondBorder.length() > 0) {
            throw new LicenseParseException("Unexpected data found beyond boundary");
        }

        // verify signature
        try {
            // The body bytes are taken in UTF-8, the same encoding the file was read with, so the
            // verified bytes match the decoded text.
            sig.update(licenseContent.getBytes(LICENSE_FILE_ENCODING));
        } catch (SignatureException e) {
            throw new LicenseVerificationException(String.format("Unable to verify signature from license '%s'", source), e);
        }

        byte[] sigdata = LicenseUtils.readKey(signature);
        try {
            // A completed verify resets sig to its verification state, per the Signature contract,
            // so the same reader can check the next license; a false result and a
            // SignatureException both surface as LicenseVerificationException.
            if (sig.verify(sigdata)) {
                return licenseContent;
            } else {
                throw new LicenseVerificationException(String.format("%s is not valid. Signature could not be verified.", source));
            }
        } catch (SignatureException e) {
            throw new LicenseVerificationException(String.format("Unable to verify signature from license '%s'", source), e);
        }
    }
}
