package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Grey level of an sRGB colour, computed as luminance in linear light and encoded back with the
 * sRGB curve.
 * <p>
 * A colour that is already grey is returned exactly as it is, so no rounding error is introduced
 * for it.
 */
public final class SrgbGray {

    // luminance weights of the sRGB primaries
    private static final double WR = 0.2224884;
    private static final double WG = 0.716886;
    private static final double WB = 0.0606256;

    /**
     * Lookup tables for the 8-bit path: 8-bit sRGB to linear, and linear at 16-bit resolution back
     * to 8-bit sRGB.
     */
    private static final double[] LINEAR = new double[256];
    private static final byte[] ENCODE = new byte[65536];
    static {
        for (int i = 0; i < 256; i++) {
            LINEAR[i] = toLinear(i / 255d);
        }
        for (int i = 0; i < ENCODE.length; i++) {
            ENCODE[i] = (byte) Math.round(fromLinear(i / 65535d) * 255d);
        }
    }

    private SrgbGray() {
    }

    /** The grey value (0..1, nonlinear sRGB) of the colour (0..1, nonlinear sRGB). */
    public static float gray(float r, float g, float b) {
        r = clamp01(r);
        g = clamp01(g);
        b = clamp01(b);
        if (r == g && g == b) {
            return r; // already grey, do not introduce any rounding error at all
        }
        final double y = WR * toLinear(r) + WG * toLinear(g) + WB * toLinear(b);
        // Luminance can come out slightly above 1 from rounding in the weights, so it is capped
        // before encoding.
        return clamp01((float) fromLinear(Math.min(1, y)));
    }

    /** The grey value (0..255, nonlinear sRGB) of the colour (0..255, nonlinear sRGB). */
    public static int gray8(final int r, final int g, final int b) {
        // For grey input this returns the exact value and skips the table, which could be off by
        // one after rounding.
        if (r == g && g == b) {
            return r; // already grey, exact
        }
        // luminance in linear light, encoded back through the 16-bit lookup table
        final double y = WR * LINEAR[r] + WG * LINEAR[g] + WB * LINEAR[b];
        // y is at most 1 here, so the index stays between 0 and 65535.
        return ENCODE[(int) Math.round(Math.min(1, y) * 65535d)] & 0xff;
    }

    /** The grey value (0..255, nonlinear sRGB) of the colour packed as in {@code BufferedImage.getRGB}. */
    public static int gray8(final int rgb) {
        return gray8((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    /**
     * Width * height byte grey values (0..255) of the image, one per {@code src} pixel, row by row.
     */
    public static byte[] grayBytes(final BufferedImage src) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        // w * h is computed in int and overflows for images above about 2^31 pixels.
        final byte[] out = new byte[w * h];
        final int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            src.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                out[y * w + x] = (byte) gray8(row[x]);
            }
        }
        return out;
    }

    /**
     * A {@code TYPE_BYTE_GRAY} copy of the image, its grey values computed by {@link #gray8(int)}.
     */
    public static BufferedImage toGrayImage(final BufferedImage src) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        final BufferedImage gray = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        final byte[] samples = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
        // A new TYPE_BYTE_GRAY image has a packed buffer of exactly w * h bytes, in the same row
        // order as grayBytes.
        System.arraycopy(grayBytes(src), 0, samples, 0, samples.length);
        return gray;
    }

    private static double toLinear(final double v) {
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double fromLinear(final double y) {
        return y <= 0.0031308 ? y * 12.92 : 1.055 * Math.pow(y, 1d / 2.4) - 0.055;
    }

    private static float clamp01(final float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

}
