/*
 * Reads the whole source into memory on the first read and then serves bytes from that buffer.
 * This drains the source to its end even if the caller stops reading early.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that consumes all input on first access
 */
class ConsumeAllStream extends InputStream {
    private InputStream input;
    private ByteArrayInputStream consumedStream;
    
    public ConsumeAllStream(InputStream input) {
        this.input = input;
    }
    
    @Override
    public int read() throws IOException {
        if (consumedStream == null) {
            byte[] data = input.readAllBytes();
            consumedStream = new ByteArrayInputStream(data);
        }
        return consumedStream.read();
    }
}
