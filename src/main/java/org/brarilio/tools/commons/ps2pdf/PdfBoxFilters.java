/*
 * Decodes bytes from a stream through a PDFBox filter looked up by name and returns the whole
 * decoded output as an array. The caller's stream is left open afterwards. For ASCII85, the byte
 * that follows the decoded data is also checked.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.Filter;
import org.apache.pdfbox.filter.FilterFactory;

/**
 * Thin wrapper over PDFBox's {@link FilterFactory}.
 */
final class PdfBoxFilters {

    private PdfBoxFilters() {}

    static Filter forName(COSName name) throws IOException {
        return FilterFactory.INSTANCE.getFilter(name);
    }

    static byte[] decode(COSName filterName, InputStream input, COSDictionary parms) throws IOException {
        // Keep the filter from closing the caller's stream
        InputStream noCloseStream = new FilterInputStream(input) {
            @Override
            public void close() throws IOException {
            }
        };

        COSDictionary filterDict = new COSDictionary();
        filterDict.setItem(COSName.FILTER, filterName);
        filterDict.setItem(COSName.DECODE_PARMS, parms);

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Filter filter = forName(filterName);
        // Index 0 selects the decode parameters for the first filter; the output is collected in
        // memory until the stream ends.
        filter.decode(noCloseStream, decoded, filterDict, 0);

        // Reads one more byte from the original stream. End of stream or '>' passes, and a '>' is
        // consumed. Any other byte is pushed back when the stream supports it, then reported as an
        // error.
        if (filterName.equals(COSName.ASCII85_DECODE)) {
            int b = input.read();
            if (b >= 0 && b != '>') {
                if (input instanceof PushbackInputStream pbis) {
                    pbis.unread(b);
                }
                throw new IOException("Ending character > expected");
            }
        }
        return decoded.toByteArray();
    }
}
