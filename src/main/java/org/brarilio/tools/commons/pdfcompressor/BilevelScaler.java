package org.brarilio.tools.commons.pdfcompressor;

import java.util.Arrays;

/**
 * Bilevel image downscaling by area coverage. An output pixel becomes ink once
 * the ink covers at least {@link #INK_COVERAGE} (default 0.40) of its source
 * area, so thin strokes survive the reduction. Alongside, 32x32 blocks of the
 * output are checked for a halftone signature (many partially covered pixels).
 */
final class BilevelScaler {

    /** Ink coverage from which a downscaled pixel counts fully as ink. */
    static final double INK_COVERAGE = 0.40;

    /** Coverage band that counts as mid gray for the halftone signature. */
    private static final double MID_LOW = 0.2;
    private static final double MID_HIGH = 0.8;
    private static final int BLOCK = 32;
    /** Share of mid-gray pixels from which a 32x32 analysis block counts as halftone. */
    private static final double HALFTONE_BLOCK_MID_SHARE = 0.30;
    /** Share of halftone blocks from which the image counts as halftone. */
    private static final double HALFTONE_IMAGE_SHARE = 0.02;

    /** Fixed-point 1.0 for the span weights. */
    private static final int ONE = 1024;

    /**
     * @param samples        downscaled bit grid, rows padded to whole bytes
     * @param blocks         number of 32x32 analysis blocks
     * @param halftoneBlocks blocks with a halftone signature
     */
    record Result(byte[] samples, int blocks, int halftoneBlocks) {
        boolean halftone() {
            // With 2% as the share, one halftone block in 50 marks the image. An image with no
            // blocks is never halftone.
            return blocks > 0 && halftoneBlocks >= HALFTONE_IMAGE_SHARE * blocks;
        }
    }

    private BilevelScaler() {}

    /**
     * @param src       bit grid, one bit per pixel, MSB first, rows padded to whole bytes
     * @param inkValue  bit value that counts as ink (1 or 0)
     */
    static Result downscale(byte[] src, int w, int h, int inkValue, int nw, int nh) {
        return downscale(src, w, h, inkValue, nw, nh, INK_COVERAGE);
    }

    /** As {@link #downscale}, with an explicit ink coverage threshold
     *  (from which a downscaled pixel counts fully as ink). */
    static Result downscale(byte[] src, int w, int h, int inkValue, int nw, int nh,
                            double inkCoverage) {
        // Upscaling is refused because spans spreads each source pixel over at most two output
        // pixels.
        if (nw < 1 || nh < 1 || nw > w || nh > h) {
            throw new IllegalArgumentException(w + "x" + h + " -> " + nw + "x" + nh);
        }
        int[] colOut = new int[w];
        int[] colW = new int[w];
        long[] colArea = new long[nw];
        spans(w, nw, colOut, colW, colArea);
        int[] rowOut = new int[h];
        int[] rowW = new int[h];
        long[] rowArea = new long[nh];
        spans(h, nh, rowOut, rowW, rowArea);

        // The source stride is padded to whole bytes, e.g. a width of 10 gives 2 bytes per row.
        int stride = (w + 7) / 8;
        Output out = new Output(nw, nh, inkValue, inkCoverage, colArea);
        long[] cur = new long[nw];
        long[] next = new long[nw];
        int oy = 0;
        // A byte equal to this holds no ink in any of its 8 pixels, so it is skipped whole.
        byte noInk = (byte) (inkValue == 1 ? 0 : 255);

        for (int y = 0; y < h; y++) {
            // rowOut never decreases with y, so each output row is flushed exactly once, before
            // the first source row that belongs past it.
            for (; rowOut[y] > oy; oy++) {     // flush output rows finished before this
                out.row(oy, cur, rowArea[oy]); // source row; the accumulator for the
                long[] t = cur;                 // next output row moves up and a
                cur = next;                     // cleared one takes its place
                next = t;
                Arrays.fill(next, 0);
            }
            long wy0 = rowW[y];
            long wy1 = ONE - wy0;
            // On the last output row there is no next row, so the lower share of the weight stays
            // in cur and the ink is not lost.
            boolean lastRow = rowOut[y] == nh - 1;
            int off = y * stride;
            for (int bx = 0; bx < stride; bx++) {
                byte b = src[off + bx];
                if (b == noInk) continue;
                int bits = inkValue == 1 ? b & 0xFF : ~b & 0xFF;   // ink as set bits either way
                int x0 = bx << 3;
                for (int i = 0; i < 8 && bits != 0; i++, bits = (bits << 1) & 0xFF) {
                    if ((bits & 0x80) == 0) continue;
                    int x = x0 + i;
                    // Bits beyond the width only pad the row out to whole bytes and carry no
                    // pixels.
                    if (x >= w) break;                // padding bits
                    int ox = colOut[x];
                    long wx0 = colW[x];
                    long wx1 = ONE - wx0;
                    // The clamp keeps the last column inside the array; its weight is ONE there,
                    // so wx1 is 0.
                    int ox1 = Math.min(ox + 1, nw - 1);
                    cur[ox] += wy0 * wx0;
                    cur[ox1] += wy0 * wx1;
                    long[] lower = lastRow ? cur : next;
                    lower[ox] += wy1 * wx0;
                    lower[ox1] += wy1 * wx1;
                }
            }
        }
        // Flushes the rows the loop never reached, including the last one and any that received no
        // ink.
        for (; oy < nh; oy++) {                 // remaining output rows
            out.row(oy, cur, rowArea[oy]);
            long[] t = cur;
            cur = next;
            next = t;
            Arrays.fill(next, 0);
        }
        return new Result(out.samples, out.blocks, out.halftoneBlocks);
    }

    /**
     * Maps each source index of one axis to its output pixel and the weight it
     * contributes there (the rest goes to the next output pixel), and sums up
     * the total weight per output pixel.
     */
    private static void spans(int n, int m, int[] out, int[] weight, long[] area) {
        double scale = (double) n / m;
        for (int i = 0; i < n; i++) {
            // The clamp guards against rounding pushing the last source pixels past m - 1.
            int o = Math.min(m - 1, (int) (i / scale));
            double end = (o + 1) * scale;
            // The last output pixel takes the full weight of its source pixels.
            int w0 = o == m - 1 ? ONE : (int) Math.round(Math.min(1, Math.max(0, end - i)) * ONE);
            out[i] = o;
            weight[i] = w0;
            area[o] += w0;
            // The remainder goes to o + 1. This always exists, because only o = m - 1 gets the
            // full weight.
            if (w0 < ONE) area[o + 1] += ONE - w0;
        }
    }

    /** Thresholded output grid plus per-row 32x32 halftone-signature accounting. */
    private static final class Output {
        final byte[] samples;
        final int stride;
        final int nh;
        final int ink;
        final double coverage;
        final long[] colArea;
        final int[] mid;
        int blocks;
        int halftoneBlocks;

        Output(int nw, int nh, int ink, double coverage, long[] colArea) {
            this.stride = (nw + 7) / 8;
            this.nh = nh;
            this.ink = ink;
            this.coverage = coverage;
            this.colArea = colArea;
            samples = new byte[stride * nh];
            // When ink is 0, paper is 1-bits, so the grid starts all set and ink bits are cleared.
            if (ink == 0) Arrays.fill(samples, (byte) 0xFF);
            mid = new int[(nw + BLOCK - 1) / BLOCK];
        }

        void row(int oy, long[] inkArea, long rowArea) {
            int off = oy * stride;
            for (int ox = 0; ox < inkArea.length; ox++) {
                long v = inkArea[ox];
                if (v == 0) continue;
                // The comparison is against the total weight this pixel gets, not ONE², so edge
                // pixels with a partial area threshold fairly.
                double area = colArea[ox] * (double) rowArea;
                if (v >= coverage * area) {
                    int mask = 0x80 >> (ox & 7);
                    if (ink == 1) samples[off + (ox >> 3)] |= (byte) mask;
                    else samples[off + (ox >> 3)] &= (byte) ~mask;
                }
                if (v >= MID_LOW * area && v < MID_HIGH * area) mid[ox / BLOCK]++;
            }
            // Counts are evaluated every 32 rows, and also on the final partial band.
            if (oy % BLOCK == BLOCK - 1 || oy == nh - 1) {
                int rows = oy % BLOCK + 1;
                int width = inkArea.length;
                for (int b = 0; b < mid.length; b++) {
                    // Edge blocks can be narrower or shorter, so the mid-gray share is taken over
                    // their real pixel count.
                    int pixels = rows * Math.min(BLOCK, width - b * BLOCK);
                    blocks++;
                    if (mid[b] >= HALFTONE_BLOCK_MID_SHARE * pixels) halftoneBlocks++;
                }
                Arrays.fill(mid, 0);
            }
        }
    }
}
