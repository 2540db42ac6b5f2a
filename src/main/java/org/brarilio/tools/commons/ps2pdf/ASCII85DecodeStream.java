/*
 * Decodes ASCII85 data through PdfBoxFilters in a single call on the first read. Later reads serve
 * bytes from the in-memory result and return -1 once it is exhausted.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSName;

/**
 * InputStream that decodes ASCII85 encoded data
 */
class ASCII85DecodeStream extends InputStream {
    private InputStream input;
    private ByteArrayInputStream decodedStream;
    
    public ASCII85DecodeStream(InputStream input) {
        this.input = input;
    }
    
    @Override
    public int read() throws IOException {
        if (decodedStream == null) {
            byte[] decodedBytes = PdfBoxFilters.decode(COSName.ASCII85_DECODE, input, null);
            decodedStream = new ByteArrayInputStream(decodedBytes);
        }
        return decodedStream.read();
    }
}
