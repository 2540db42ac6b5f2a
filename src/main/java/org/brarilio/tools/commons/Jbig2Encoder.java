package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;

/**
 * Lossless JBIG2 encoding of bilevel rows as one immediate generic region (arithmetic coding,
 * template 0 with typical prediction), in the embedded organisation that the PDF JBIG2Decode
 * filter reads: a page information segment and the region segment, without file header,
 * end-of-page or end-of-file segments.
 * <p>
 * Rows come with 1 = dark, as JBIG2 has 1 = black; the JBIG2Decode filter gives black as sample 0.
 */
public final class Jbig2Encoder {

    /** The encoded data would be larger than the limit that was given. */
    public static class LimitExceeded extends Exception {
        private static final long serialVersionUID = 1L;

        public LimitExceeded(long maxBytes) {
            super("encoded data exceeds " + maxBytes + " bytes");
        }
    }

    private static final int SEGMENT_HEADER_BYTES = 11;
    private static final int PAGE_INFO_BYTES = 19;
    /** region segment information (17), generic region flags (1) and four AT pixels (8) */
    private static final int REGION_HEADER_BYTES = 26;

    private static final int TYPE_PAGE_INFO = 48;
    private static final int TYPE_IMMEDIATE_LOSSLESS_GENERIC_REGION = 39;

    /** generic region flags: MMR = 0, GBTEMPLATE = 0, TPGDON = 1 */
    private static final int GENERIC_REGION_FLAGS = 0x08;
    /** the nominal AT pixels of template 0: (3,-1), (-3,-1), (2,-2), (-2,-2) */
    private static final byte[] AT_PIXELS = {3, -1, -3, -1, 2, -2, -2, -2};

    /** the context in which the typical prediction bit SLTP of template 0 is coded */
    private static final int SLTP_CONTEXT = 0x9B25;

    private Jbig2Encoder() {
    }

    /**
     * @param rows     the image rows, packed 8 pixels a byte, first pixel in the high bit, 1 = dark
     * @param w        width in pixels
     * @param h        height in pixels
     * @param maxBytes the largest size that is still of use
     * @return the JBIG2 data for a PDF image with the JBIG2Decode filter
     * @throws LimitExceeded once the data grows past maxBytes
     */
    public static byte[] encode(CcittG4Encoder.RowSource rows, int w, int h, long maxBytes) throws LimitExceeded {
        // 2 * 11 + 19 + 26 = 67 header bytes. They are checked first, so the coded data gets
        // maxBytes - 67.
        final long headers = 2L * SEGMENT_HEADER_BYTES + PAGE_INFO_BYTES + REGION_HEADER_BYTES;
        if (headers > maxBytes) {
            throw new LimitExceeded(maxBytes);
        }
        final MqEncoder mq = new MqEncoder(maxBytes - headers, maxBytes);
        encodeRegion(rows, w, h, mq);
        final byte[] data = mq.finish();

        // data.length is within maxBytes - 67, so the int cast holds.
        final ByteArrayOutputStream out = new ByteArrayOutputStream((int) headers + data.length);
        // segment 0: page information
        segmentHeader(out, 0, TYPE_PAGE_INFO, PAGE_INFO_BYTES);
        int32(out, w);
        int32(out, h);
        int32(out, 0); // x resolution unknown
        int32(out, 0); // y resolution unknown
        out.write(0); // page flags
        out.write(0); // no striping
        out.write(0);
        // segment 1: immediate lossless generic region over the whole page
        segmentHeader(out, 1, TYPE_IMMEDIATE_LOSSLESS_GENERIC_REGION, REGION_HEADER_BYTES + data.length);
        // Region information is 17 bytes: four 32-bit fields and the combination operator.
        int32(out, w);
        int32(out, h);
        int32(out, 0); // x
        int32(out, 0); // y
        out.write(0); // combination operator OR
        out.write(GENERIC_REGION_FLAGS);
        out.write(AT_PIXELS, 0, AT_PIXELS.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** Segment number, flags, no referred-to segments, page 1 and the data length. */
    private static void segmentHeader(ByteArrayOutputStream out, int number, int type, int dataLength) {
        // 11 bytes: number (4), flags (1), referred-to count (1), page (1) and length (4). The
        // type fits in the flags byte as given.
        int32(out, number);
        out.write(type);
        out.write(0);
        out.write(1);
        int32(out, dataLength);
    }

    /**
     * Big-endian. ByteArrayOutputStream.write(int) keeps only the low 8 bits of each shift.
     */
    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * Codes the pixels with the 16 pixel context of template 0: bits 0-3 the 4 pixels left of the
     * pixel, bits 4-10 the row above from x+3 to x-3, bits 11-15 the row above that from x+2 to x-2.
     * Each row is preceded by SLTP, which tells whether "row equals the row above" changed.
     */
    private static void encodeRegion(CcittG4Encoder.RowSource rows, int w, int h, MqEncoder mq)
            throws LimitExceeded {
        final int rowBytes = (w + 7) / 8;
        // two rows of padding on the right so that the look-ahead of the context needs no checks
        byte[] row = new byte[rowBytes + 2];
        // The padding bytes are never written by arraycopy, so they stay 0 as the buffers rotate.
        byte[] above = new byte[rowBytes + 2];
        byte[] above2 = new byte[rowBytes + 2];
        final byte[] src = new byte[rowBytes];
        // Keeps the pixels within the width: w = 10 gives w & 7 = 2 and (0xFF00 >> 2) & 0xFF =
        // 0xC0.
        final int lastMask = (w & 7) == 0 ? 0xFF : (0xFF00 >> (w & 7)) & 0xFF;
        boolean ltp = false;
        for (int y = 0; y < h; y++) {
            rows.next(src);
            System.arraycopy(src, 0, row, 0, rowBytes);
            if (rowBytes > 0) {
                // pixels beyond the width are 0 to the decoder
                row[rowBytes - 1] &= lastMask;
            }
            // the row above the first row is white
            final boolean same = equalRows(row, above, rowBytes);
            // SLTP is 1 only when the row's sameness differs from the row before. A decoder copies
            // the row above while LTP is set.
            mq.encode(SLTP_CONTEXT, same != ltp ? 1 : 0);
            ltp = same;
            if (!same) {
                encodeRow(row, above, above2, w, mq);
            }
            // The three buffers rotate without allocation. The masked row becomes the row compared
            // against next.
            final byte[] t = above2;
            above2 = above;
            above = row;
            row = t;
        }
    }

    /**
     * Compares only the rowBytes data bytes. The padding is always 0 in both.
     */
    private static boolean equalRows(byte[] a, byte[] b, int n) {
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static int pixel(byte[] row, int x) {
        return (row[x >> 3] >> (7 - (x & 7))) & 1;
    }

    private static void encodeRow(byte[] row, byte[] above, byte[] above2, int w, MqEncoder mq)
            throws LimitExceeded {
        int cur = 0; // x-1 .. x-4 in bits 0..3
        // x+3 .. x-3 of the row above in bits 0..6; start with x-3 .. x+2 for x = 0
        int l1 = (pixel(above, 0) << 2) | (pixel(above, 1) << 1) | pixel(above, 2);
        // x+2 .. x-2 of the row above that in bits 0..4; start with x-2 .. x+1 for x = 0
        int l2 = (pixel(above2, 0) << 1) | pixel(above2, 1);
        for (int x = 0; x < w; x++) {
            // Each shift brings in the pixel to the right. The masks keep 7 and 5 pixels, so the
            // oldest drops out.
            l1 = ((l1 << 1) | pixel(above, x + 3)) & 0x7F;
            l2 = ((l2 << 1) | pixel(above2, x + 2)) & 0x1F;
            final int bit = pixel(row, x);
            mq.encode(cur | (l1 << 4) | (l2 << 11), bit);
            cur = ((cur << 1) | bit) & 0xF;
        }
    }

    /**
     * The MQ arithmetic encoder of JBIG2 (ITU-T T.88, Annex E), with 65536 contexts.
     */
    private static final class MqEncoder {

        /** Qe, the next index after an MPS, after an LPS, and whether an LPS switches the MPS */
        private static final int[][] QE = {
                {0x5601, 1, 1, 1}, {0x3401, 2, 6, 0}, {0x1801, 3, 9, 0}, {0x0AC1, 4, 12, 0},
                {0x0521, 5, 29, 0}, {0x0221, 38, 33, 0}, {0x5601, 7, 6, 1}, {0x5401, 8, 14, 0},
                {0x4801, 9, 14, 0}, {0x3801, 10, 14, 0}, {0x3001, 11, 17, 0}, {0x2401, 12, 18, 0},
                {0x1C01, 13, 20, 0}, {0x1601, 29, 21, 0}, {0x5601, 15, 14, 1}, {0x5401, 16, 14, 0},
                {0x5101, 17, 15, 0}, {0x4801, 18, 16, 0}, {0x3801, 19, 17, 0}, {0x3401, 20, 18, 0},
                {0x3001, 21, 19, 0}, {0x2801, 22, 19, 0}, {0x2401, 23, 20, 0}, {0x2201, 24, 21, 0},
                {0x1C01, 25, 22, 0}, {0x1801, 26, 23, 0}, {0x1601, 27, 24, 0}, {0x1401, 28, 25, 0},
                {0x1201, 29, 26, 0}, {0x1101, 30, 27, 0}, {0x0AC1, 31, 28, 0}, {0x09C1, 32, 29, 0},
                {0x08A1, 33, 30, 0}, {0x0521, 34, 31, 0}, {0x0441, 35, 32, 0}, {0x02A1, 36, 33, 0},
                {0x0221, 37, 34, 0}, {0x0141, 38, 35, 0}, {0x0111, 39, 36, 0}, {0x0085, 40, 37, 0},
                {0x0049, 41, 38, 0}, {0x0025, 42, 39, 0}, {0x0015, 43, 40, 0}, {0x0009, 44, 41, 0},
                {0x0005, 45, 42, 0}, {0x0001, 45, 43, 0}, {0x5601, 46, 46, 0}};

        /**
         * All contexts start in state 0 with MPS 0. Indices up to 46 fit in a byte.
         */
        private final byte[] index = new byte[65536];
        private final byte[] mps = new byte[65536];
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /** room for the coded data, and the limit to report */
        private final long room;
        private final long maxBytes;

        /**
         * A = 0x8000, C = 0 and CT = 12 are the encoder's initial state.
         */
        private int a = 0x8000;
        private int c;
        private int ct = 12;
        /** the byte B at BP, not yet written; none before the first BYTEOUT moves past BPST - 1 */
        private int b;
        private boolean haveB;

        MqEncoder(long room, long maxBytes) {
            this.room = room;
            this.maxBytes = maxBytes;
        }

        void encode(int cx, int d) throws LimitExceeded {
            final int i = index[cx];
            final int qe = QE[i][0];
            if (d == mps[cx]) {
                // CODEMPS
                a -= qe;
                if ((a & 0x8000) == 0) {
                    if (a < qe) {
                        a = qe;
                    } else {
                        c += qe;
                    }
                    index[cx] = (byte) QE[i][1];
                    renorm();
                } else {
                    c += qe;
                }
            } else {
                // CODELPS
                a -= qe;
                if (a < qe) {
                    c += qe;
                } else {
                    a = qe;
                }
                if (QE[i][3] == 1) {
                    mps[cx] = (byte) (1 - mps[cx]);
                }
                index[cx] = (byte) QE[i][2];
                renorm();
            }
        }

        private void renorm() throws LimitExceeded {
            do {
                a <<= 1;
                c <<= 1;
                ct--;
                if (ct == 0) {
                    byteOut();
                }
            } while ((a & 0x8000) == 0);
        }

        private void byteOut() throws LimitExceeded {
            if (b == 0xFF) {
                // After a 0xFF byte only 7 bits are taken, so the next byte's high bit is 0 and
                // the data cannot form a marker.
                next(c >>> 20, 0xFFFFF, 7);
            } else if (c < 0x8000000) {
                next(c >>> 19, 0x7FFFF, 8);
            } else {
                // carry into the byte at BP
                b++;
                if (b == 0xFF) {
                    c &= 0x7FFFFFF;
                    next(c >>> 20, 0xFFFFF, 7);
                } else {
                    next(c >>> 19, 0x7FFFF, 8);
                }
            }
        }

        /** BP = BP + 1, B = value, C = C &amp; mask, CT = shift */
        private void next(int value, int mask, int shift) throws LimitExceeded {
            put(value);
            c &= mask;
            ct = shift;
        }

        private void put(int value) throws LimitExceeded {
            if (haveB) {
                if (out.size() + 2L > room) {
                    // the byte at BP and the one that follows it leave no room
                    throw new LimitExceeded(maxBytes);
                }
                out.write(b);
            }
            b = value & 0xFF;
            haveB = true;
        }

        /** FLUSH: sets the final bits, then ends the data with the marker 0xFF 0xAC. */
        byte[] finish() throws LimitExceeded {
            final int tempC = c + a;
            c |= 0xFFFF;
            if (c >= tempC) {
                c -= 0x8000;
            }
            c <<= ct;
            byteOut();
            c <<= ct;
            byteOut();
            // A last data byte of 0xFF already serves as the marker's first byte.
            if (b != 0xFF) {
                put(0xFF);
            }
            put(0xAC);
            // The last byte, 0xAC, is only held in b until here, so it needs its own room check.
            if (out.size() + 1L > room) {
                throw new LimitExceeded(maxBytes);
            }
            out.write(b);
            return out.toByteArray();
        }
    }
}
