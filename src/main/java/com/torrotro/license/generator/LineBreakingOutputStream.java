package com.torrotro.license.generator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wrapping output stream that breaks long lines by inserting a line separator at a maximum width.
 */
public class LineBreakingOutputStream extends OutputStream {

    private OutputStream wrappee;
    private int written;
    private final int maxWidth;
    private byte[] lineSeparator;

    public LineBreakingOutputStream(OutputStream toWrap) {
        this(toWrap, 80, System.getProperty("line.separator"));
    }

    public LineBreakingOutputStream(OutputStream toWrap, int maxWidth, String separator) {
        this.wrappee = toWrap;
        this.maxWidth = maxWidth;
        this.lineSeparator = separator.getBytes();
        this.written = 0;
    }

    @Override
    public void write(int c) throws IOException {
        // Reset written counter if either newline or carriage return encountered
        if (c == '\n' || c == '\r') this.written = 0;

        // Breaking before the next byte means output ending exactly at maxWidth gets no trailing
        // separator, and newlines never get one inserted.
        if (this.written >= this.maxWidth) {
            this.wrappee.write(this.lineSeparator);
            this.written = 0;
        }

        this.wrappee.write(c);
        // A newline or carriage return is not counted, so the line after it gets the full width.
        if (c != '\n' && c != '\r') this.written++;
    }

    @Override
    public void flush() throws IOException {
        this.wrappee.flush();
    }
}
