package org.brarilio.tools.commons.pdf2html;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * Chooses between PNG and JPEG for an image and returns the encoded bytes.
 */
final class ImageEncoder {

    private static final Logger LOG = Logger.getLogger(ImageEncoder.class.getName());

    /** At most this many sampled colours counts as line art and stays PNG. */
    private static final int LINEART_MAX_COLORS = 16;
    /** Gray images with more sampled levels than this count as photographic. */
    private static final int GRAY_PHOTO_LEVELS = 96;
    /** Colour images with more sampled colours than this count as photographic. */
    private static final int COLOR_PHOTO_COLORS = 1000;

    /** Encoded image bytes and their file extension. */
    record Encoded(byte[] data, String ext) {
    }

    private ImageEncoder() {
    }

    /**
     * Extracted image: JPEG when the source filter is lossy and the image is
     * opaque, PNG otherwise or when JPEG encoding fails.
     */
    static Encoded encodeExtracted(BufferedImage bi, boolean lossySource, float jpegQuality) throws IOException {
        // JPEG only when the source was already lossy and has no alpha channel, since JPEG cannot
        // carry transparency.
        if (lossySource && !bi.getColorModel().hasAlpha()) {
            try {
                var jpg = jpeg(bi, jpegQuality);
                // An empty result means no JPEG writer produced output, so PNG is used instead of
                // an empty file.
                if (jpg.length > 0) return new Encoded(jpg, "jpg");
            } catch (Exception e) {
                LOG.log(Level.FINE, "jpeg encode failed, falling back to PNG", e);
            }
        }
        // Also the path after a failed JPEG attempt; PNG errors propagate to the caller as
        // IOException.
        return new Encoded(png(bi), "png");
    }

    /**
     * Rasterized background: line art stays PNG, photographic content goes JPEG,
     * anything in between gets whichever encoding is smaller.
     */
    static Encoded encodeRaster(BufferedImage bi, float jpegQuality) throws IOException {
        if (!bi.getColorModel().hasAlpha()) {
            try {
                // Sampling happens before either encode so line art never pays for a JPEG attempt.
                var sig = colourSignature(bi);
                boolean grayImg = sig[0] == 1;
                int distinct = sig[1];
                boolean lineArt = distinct <= LINEART_MAX_COLORS;
                // Gray images get a lower threshold because they have at most 256 levels; colour
                // images need over 1000 sampled colours.
                boolean photo = grayImg ? distinct > GRAY_PHOTO_LEVELS : distinct > COLOR_PHOTO_COLORS;
                // Line art skips JPEG entirely, so only PNG is produced for it.
                var jpg = lineArt ? null : jpeg(bi, jpegQuality);
                // Photographic content with a usable JPEG skips the PNG encode; everything else
                // encodes both for a size comparison.
                var png = photo && jpg != null && jpg.length > 0 ? null : png(bi);
                // Between the two, the strictly smaller result wins; on a tie PNG is kept.
                if (jpg != null && jpg.length > 0 && (png == null || jpg.length < png.length)) {
                    return new Encoded(jpg, "jpg");
                }
                if (png != null && png.length > 0) return new Encoded(png, "png");
            } catch (Exception e) {
                LOG.log(Level.FINE, "auto background encode failed, falling back to PNG", e);
            }
        }
        // Reached for images with alpha, after an exception, or when both candidates came out
        // empty.
        return new Encoded(png(bi), "png");
    }

    private static byte[] png(BufferedImage bi) throws IOException {
        var bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        return bos.toByteArray();
    }

    private static byte[] jpeg(BufferedImage bi, float quality) throws IOException {
        var bos = new ByteArrayOutputStream();
        // Written at 96 DPI through PDFBox so the quality setting reaches the JPEG writer.
        ImageIOUtil.writeImage(bi, "jpg", bos, 96, quality);
        return bos.toByteArray();
    }

    /**
     * Returns {@code {grayScaleFlag, distinctColors}} from a strided
     * sample grid so large renders stay cheap to inspect.
     */
    private static int[] colourSignature(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        // The stride keeps the grid near 8192 samples: a 1000x800 image gives sqrt(97.65) ≈ 9, so
        // about 111x89 points are read.
        int stride = (int) Math.max(1, Math.sqrt((double) w * h / 8192.0));
        var colors = new HashSet<Integer>();
        boolean gray = true;
        for (int y = 0; y < h; y += stride) {
            for (int x = 0; x < w; x += stride) {
                int p = bi.getRGB(x, y);
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                if (r != g || g != b) gray = false;
                // The full ARGB value is the key, so colours differing only in alpha count
                // separately.
                colors.add(p);
            }
        }
        // Counts come from samples only, so thin detail between grid points can be missed.
        return new int[]{gray ? 1 : 0, colors.size()};
    }
}
