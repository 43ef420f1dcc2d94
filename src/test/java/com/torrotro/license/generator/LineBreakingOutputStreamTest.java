/*
 * Checks how LineBreakingOutputStream wraps text at a given width.
 */
package com.torrotro.license.generator;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class LineBreakingOutputStreamTest {

    @Test
    void breaksLongLinesAtTheWidthAndStartsAgainAfterANewline() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With width 4 and separator "|", "abcdefghij" becomes "abcd|efgh|ij". The "\n" and the
        // "\r\n" each restart the count, and "qrst" exactly fills the width with no trailing
        // separator.
        new LineBreakingOutputStream(out, 4, "|").write("abcdefghij\nklmnop\r\nqrst".getBytes(US_ASCII));
        assertEquals("abcd|efgh|ij\nklmn|op\r\nqrst", out.toString(US_ASCII));
    }
}
