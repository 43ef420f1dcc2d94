package com.torrotro.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.HexEncoder;

/**
 * Decodes the hex keys and signatures and the base64 form of a license.
 */
public class LicenseUtils {

    public static byte[] readKey(String data) throws IOException {
        HexEncoder hexit = new HexEncoder();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        hexit.decode(data, bos);
        return bos.toByteArray();
    }

    /**
     * Line breaks in the data, as LineBreakingOutputStream writes them, are skipped.
     */
    public static String decodeBase64License(String data) {
        try {
            return new String(Base64.decode(data), LicenseReader.LICENSE_FILE_ENCODING);
        } catch (DecoderException e) {
            throw new LicenseParseException("Unable to decode base64 license data", e);
        }
    }

    /**
     * Data holding either license preamble is plain license text; anything else is taken as base64.
     */
    public static String decodeIfNecessary(String data) {
        if (LicenseReader.LICENSE_PREAMBLE_REGEXP.matcher(data).find() || LicenseReader.LICENSE_PREAMBLE_V1_REGEXP.matcher(data).find()) {
            return data;
        }
        return decodeBase64License(data);
    }
}
