package org.brarilio.tools.commons.pdf2epub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;

import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/** Encodes a BufferedImage as JPEG and, for images with few colours, also as
 *  PNG, and returns the smaller of the two. */
final class PageImageEncoder {

    private PageImageEncoder() {
    }

    static final class Encoded {
        final String ext; // "jpg" | "png"
        final byte[] data;

        Encoded(String ext, byte[] data) {
            this.ext = ext;
            this.data = data;
        }
    }

    /** Same as {@link #smaller(BufferedImage, float, int, boolean)} for a
     *  non-photographic source. */
    static Encoded smaller(java.awt.image.BufferedImage bi, float quality, int dpi) throws IOException {
        return smaller(bi, quality, dpi, false);
    }

    /** Either pass may fail; a failing pass simply loses that candidate.
     *  Returns null only when both fail. Photographic sources skip the PNG
     *  pass unless the JPEG pass failed. */
    static Encoded smaller(java.awt.image.BufferedImage bi, float quality, int dpi,
            boolean sourceIsPhotographic) throws IOException {
        byte[] jpg = null;
        byte[] png = null;
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            if (ImageIOUtil.writeImage(bi, "jpg", o, dpi, quality)) {
                jpg = o.toByteArray();
            }
        } catch (Exception ignored) {
        }
        // PNG is only tried when JPEG failed or the sampled colour count is low
        // enough for PNG to have a chance of being smaller.
        boolean tryPng = jpg == null
                || (!sourceIsPhotographic && sampledColours(bi) <= COLOURFUL_ENOUGH_FOR_JPEG);
        if (tryPng) {
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                if (ImageIOUtil.writeImage(bi, "png", o, dpi)) {
                    png = o.toByteArray();
                }
            } catch (Exception ignored) {
            }
        }
        if (jpg == null && png == null) return null;
        if (png == null) return new Encoded("jpg", jpg);
        if (jpg == null) return new Encoded("png", png);
        // Ties go to JPEG, because PNG has to be strictly smaller.
        return png.length < jpg.length ? new Encoded("png", png) : new Encoded("jpg", jpg);
    }

    /**
     * Images with more distinct sampled colours than this skip the PNG pass.
     */
    private static final int COLOURFUL_ENOUGH_FOR_JPEG = 600;

    private static final int SAMPLE_GRID = 200;

    /** Distinct RGB colours over a 200x200 sampling grid, stopping as soon
     *  as the count exceeds the JPEG threshold. */
    private static int sampledColours(java.awt.image.BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        // Integer division keeps the grid near 200 steps per axis: a 1000 px wide image samples
        // every 5th column, and anything under 400 px samples every pixel or every other one.
        int stepX = Math.max(1, w / SAMPLE_GRID);
        int stepY = Math.max(1, h / SAMPLE_GRID);
        HashSet<Integer> seen = new HashSet<>();
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                // Alpha is masked off, so colours that differ only in transparency count once.
                seen.add(bi.getRGB(x, y) & 0xFFFFFF);
                // Stops early because only whether the threshold is crossed matters.
                if (seen.size() > COLOURFUL_ENOUGH_FOR_JPEG) return seen.size();
            }
        }
        return seen.size();
    }

}
