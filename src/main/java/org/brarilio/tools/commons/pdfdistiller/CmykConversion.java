package org.brarilio.tools.commons.pdfdistiller;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.brarilio.tools.commons.resources.CommonsToolsResources;

/**
 * RGB to CMYK conversion through an ICC profile, by default the bundled FOGRA39 one. The ICC conversion is slow,
 * hence the per-colour cache. Without a usable profile the naive formula takes over.
 */
final class CmykConversion {

    private static final Logger LOG = Logger.getLogger(CmykConversion.class.getName());

    /** Up to this channel difference a colour counts as neutral (half an 8 bit step). */
    private static final float NEUTRAL_TOLERANCE = 1 / 510f;

    // Bundled FOGRA39 profile, loaded once on first use.
    private static volatile boolean profileLoaded;

    private static ICC_Profile cmykProfile;

    private static ICC_ColorSpace cmykSpace;

    private final boolean kOnly;

    /**
     * Not synchronised: one instance must not be used from several threads at once, and the same
     * holds for op and the one-pixel rasters.
     */
    private final Map<Long, float[]> cache = new HashMap<>();

    // A profile passed in by the caller instead of the bundled one - tested when passed in, left null if unusable.
    private ICC_Profile ownProfile;

    private ICC_ColorSpace ownSpace;

    private ColorConvertOp op;

    private WritableRaster in1;

    private WritableRaster out1;

    CmykConversion(boolean kOnly) {
        this.kOnly = kOnly;
    }

    /**
     * A caller-supplied output profile replacing the bundled FOGRA39. A profile that fails the test conversion
     * leaves the bundled one (and the naive formula without it) in charge.
     */
    CmykConversion(boolean kOnly, byte[] cmykIcc) {
        this.kOnly = kOnly;
        if (cmykIcc != null) {
            try {
                ICC_Profile p = ICC_Profile.getInstance(cmykIcc);
                ICC_ColorSpace cs = new ICC_ColorSpace(p);
                // The colour space must have four components; an RGB or grey profile is rejected
                // here and the bundled one used instead.
                if (cs.getNumComponents() != 4) {
                    throw new IllegalArgumentException("not a CMYK profile");
                }
                testConversion(cs); // fail here rather than on the first conversion
                ownProfile = p;
                ownSpace = cs;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "CMYK profile not usable for the conversion; bundled FOGRA39 instead", e);
            }
        }
    }

    private ICC_Profile profile() {
        return ownProfile != null ? ownProfile : loadProfile() ? cmykProfile : null;
    }

    private ICC_ColorSpace space() {
        return ownSpace != null ? ownSpace : loadProfile() ? cmykSpace : null;
    }

    /** A bad profile blows up on the first pixel, not at load - test once with the exact conversion. */
    private static void testConversion(ICC_ColorSpace cs) {
        ComponentColorModel cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        new ColorConvertOp(null).filter(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB),
                new BufferedImage(cm, cm.createCompatibleWritableRaster(1, 1), false, null));
    }

    boolean isKOnly() {
        return kOnly;
    }

    /** True for a near grey triplet - red, green and blue within half an 8 bit step of one another. */
    static boolean isNeutral(float r, float g, float b) {
        return Math.abs(r - g) <= NEUTRAL_TOLERANCE && Math.abs(g - b) <= NEUTRAL_TOLERANCE
                && Math.abs(r - b) <= NEUTRAL_TOLERANCE;
    }

    /** CMYK quadruple of one RGB triplet. Grey goes K-only straight through when the option is set. */
    float[] toCmyk(float r, float g, float b) {
        r = clamp01(r);
        g = clamp01(g);
        b = clamp01(b);
        if (kOnly && isNeutral(r, g, b)) {
            // K is one minus the mean of the channels; mid grey 0.5 gives {0, 0, 0, 0.5}.
            return new float[] { 0, 0, 0, clamp01(1 - (r + g + b) / 3) };
        }
        // Key packs each channel as 16 bits; red in bits 32 and up, green at 16, blue at 0, so
        // distinct 16 bit triplets never collide.
        long key = ((long) Math.round(r * 65535) << 32) | ((long) Math.round(g * 65535) << 16)
                | Math.round(b * 65535);
        float[] c = cache.get(key);
        if (c == null) {
            c = convert(r, g, b);
            cache.put(key, c);
        }
        // A copy is returned so a caller changing the array cannot corrupt the cached value.
        return c.clone();
    }

    private float[] convert(float r, float g, float b) {
        if (profile() != null) {
            try {
                // The conversion op and one-pixel rasters are built once per instance and reused
                // for every uncached colour.
                if (op == null) {
                    op = new ColorConvertOp(new ICC_Profile[] { ICC_Profile.getInstance(ColorSpace.CS_sRGB),
                            profile() }, null);
                    in1 = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, 1, 1, 3, null);
                    out1 = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, 1, 1, 4, null);
                }
                in1.setPixel(0, 0, new int[] { Math.round(r * 65535), Math.round(g * 65535),
                        Math.round(b * 65535) });
                op.filter(in1, out1);
                int[] px = out1.getPixel(0, 0, new int[4]);
                return new float[] { px[0] / 65535f, px[1] / 65535f, px[2] / 65535f, px[3] / 65535f };
            } catch (Exception e) {
                LOG.log(Level.FINE, "ICC CMYK conversion failed; naive formula", e);
            }
        }
        return naive(r, g, b);
    }

    /** Black as large as possible - the textbook RGB to CMYK formula as the fallback. */
    static float[] naive(float r, float g, float b) {
        float c = 1 - r;
        float m = 1 - g;
        float y = 1 - b;
        float k = Math.min(c, Math.min(m, y));
        // Pure black (k = 1) would divide by zero below, so it is returned directly.
        if (k >= 1) {
            return new float[] { 0, 0, 0, 1 };
        }
        float inv = 1 - k;
        // Example: r=1, g=0.5, b=0 gives c=0, m=0.5, y=1, k=0, result {0, 0.5, 1, 0}.
        return new float[] { (c - k) / inv, (m - k) / inv, (y - k) / inv, k };
    }

    /** Full-picture conversion: tightly packed 8 bit CMYK bytes. */
    byte[] toCmykBytes(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (space() != null) {
            try {
                ComponentColorModel cm = new ComponentColorModel(space(), false,
                        false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                WritableRaster raster = cm.createCompatibleWritableRaster(w, h);
                BufferedImage dst = new BufferedImage(cm, raster, false, null);
                BufferedImage rgb = src;
                // Other image types are redrawn into INT_RGB first; alpha is lost, drawn over the
                // image's default black.
                if (src.getType() != BufferedImage.TYPE_INT_RGB
                        && src.getType() != BufferedImage.TYPE_3BYTE_BGR) {
                    rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    rgb.getGraphics().drawImage(src, 0, 0, null);
                }
                new ColorConvertOp(null).filter(rgb, dst);
                // The raster's own buffer is returned when it is exactly tightly packed; otherwise
                // pixels are copied out in C, M, Y, K order.
                if (raster.getDataBuffer() instanceof DataBufferByte dbb && dbb.getData().length == w * h * 4) {
                    return dbb.getData();
                }
                byte[] out = new byte[w * h * 4];
                int[] px = new int[4];
                for (int y = 0, o = 0; y < h; y++) {
                    for (int x = 0; x < w; x++, o += 4) {
                        raster.getPixel(x, y, px);
                        out[o] = (byte) px[0];
                        out[o + 1] = (byte) px[1];
                        out[o + 2] = (byte) px[2];
                        out[o + 3] = (byte) px[3];
                    }
                }
                return out;
            } catch (Exception e) {
                LOG.log(Level.FINE, "ICC CMYK image conversion failed; naive formula", e);
            }
        }
        int[] argb = src.getRGB(0, 0, w, h, null, 0, w);
        byte[] cmyk = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            float[] c = naive(((p >> 16) & 0xFF) / 255f, ((p >> 8) & 0xFF) / 255f, (p & 0xFF) / 255f);
            for (int k = 0; k < 4; k++) {
                cmyk[i * 4 + k] = (byte) Math.round(clamp01(c[k]) * 255);
            }
        }
        return cmyk;
    }

    private static boolean loadProfile() {
        if (!profileLoaded) {
            synchronized (CmykConversion.class) {
                if (!profileLoaded) {
                    try (InputStream in = CommonsToolsResources.class
                            .getResourceAsStream("FOGRA39L_coated.icc")) {
                        if (in != null) {
                            ICC_Profile p = ICC_Profile.getInstance(in);
                            ICC_ColorSpace cs = new ICC_ColorSpace(p);
                            testConversion(cs);
                            cmykProfile = p;
                            cmykSpace = cs;
                        }
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "FOGRA39 profile not usable; naive RGB to CMYK", e);
                    }
                    // Set even when loading failed, so a missing or broken profile is tried only
                    // once and the naive formula is used from then on.
                    profileLoaded = true;
                }
            }
        }
        return cmykSpace != null;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

}
