package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;

/**
 * CCITT Group 4 (K = -1) encoding of bilevel rows through PDFBox's own CCITTFaxDecode filter.
 * <p>
 * Rows come with 1 = dark; decoded as a PDF image without /BlackIs1 the dark pixels get sample 0.
 */
public final class CcittG4Encoder {

    /** Gives the image rows from top to bottom, packed 8 pixels a byte, first pixel in the high bit, 1 = dark. */
    public interface RowSource {
        void next(byte[] row);
    }

    /** The encoded data would be larger than the limit that was given. */
    public static class LimitExceeded extends Exception {
        private static final long serialVersionUID = 1L;

        public LimitExceeded(long maxBytes) {
            super("encoded data exceeds " + maxBytes + " bytes");
        }
    }

    private CcittG4Encoder() {
    }

    /**
     * @param rows     the image rows
     * @param w        width in pixels
     * @param h        height in pixels
     * @param maxBytes the largest size that is still of use
     * @return the G4 data
     * @throws LimitExceeded once the data grows past maxBytes
     * @throws IOException   the filter failed
     */
    public static byte[] encode(RowSource rows, int w, int h, long maxBytes) throws LimitExceeded, IOException {
        // Rows are padded to whole bytes: w = 10 gives 2 bytes a row.
        final int rowBytes = (w + 7) / 8;
        final InputStream in = new InputStream() {
            private final byte[] row = new byte[rowBytes];
            private int y;
            // Starting at the end of an empty row makes the first read fetch row 0.
            private int pos = rowBytes;

            @Override
            public int read() {
                if (pos == rowBytes) {
                    // After h rows the stream ends, so rows.next is called at most h times.
                    if (y == h) {
                        return -1;
                    }
                    rows.next(row);
                    y++;
                    pos = 0;
                }
                return row[pos++] & 0xFF;
            }
        };
        final Capped out = new Capped(maxBytes);
        final COSDictionary params = new COSDictionary();
        params.setInt(COSName.COLUMNS, w);
        params.setInt(COSName.ROWS, h);
        try {
            FilterFactory.INSTANCE.getFilter(COSName.CCITTFAX_DECODE).encode(in, out, params, 0);
        } catch (CappedException e) {
            throw new LimitExceeded(maxBytes);
        }
        return out.toByteArray();
    }

    private static final class CappedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** Collects the output and stops as soon as it grows past the limit. */
    private static final class Capped extends ByteArrayOutputStream {
        private final long maxBytes;

        Capped(long maxBytes) {
            this.maxBytes = maxBytes;
        }

        /**
         * Both write overloads check before writing, so the buffer never holds more than maxBytes.
         */
        @Override
        public synchronized void write(int b) {
            check(1);
            super.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            check(len);
            super.write(b, off, len);
        }

        private void check(int len) {
            // The sum is taken as a long so that count + len cannot overflow.
            if (count + (long) len > maxBytes) {
                throw new CappedException();
            }
        }
    }
}
