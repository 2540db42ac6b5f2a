package org.brarilio.tools.commons.pdf2html;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * Rasterises a PDF page locally via PDFBox to one JPEG/PNG <em>background</em> image
 * rendered with {@link TextSuppressingRenderer}.
 */
final class BackgroundRasterizer {

    private BackgroundRasterizer() {
    }

    /** A rendered background plus its file extension. */
    record Background(byte[] data, String ext) {
    }

    /** Background using {@code opts.extractVectors}, per {@code opts.backgroundFormat}. */
    static Background render(PDDocument doc, int pageIndex, Pdf2HtmlOptions opts,
                             Set<Object> suppressImageIds) throws IOException {
        return render(doc, pageIndex, opts, suppressImageIds, opts.extractVectors);
    }

    /**
     * @param extractVectors passed through to the renderer.
     * @return the encoded background, or {@code null} if the page renders blank.
     */
    static Background render(PDDocument doc, int pageIndex, Pdf2HtmlOptions opts,
                             Set<Object> suppressImageIds, boolean extractVectors) throws IOException {
        return render(doc, pageIndex, opts, suppressImageIds, extractVectors, null);
    }

    /**
     * As {@link #render(PDDocument, int, Pdf2HtmlOptions, Set, boolean)}, with
     * {@code type3InRaster} handed to the renderer to decide per Type 3 font whether
     * it goes into the raster.
     */
    static Background render(PDDocument doc, int pageIndex, Pdf2HtmlOptions opts,
                             Set<Object> suppressImageIds, boolean extractVectors,
                             BiPredicate<PDFont, Integer> type3InRaster) throws IOException {
        // Renders at the capped DPI and writes that same DPI into the image metadata.
        float renderDpi = effectiveDpi(doc, pageIndex, opts.backgroundDpi);
        BufferedImage img = new TextSuppressingRenderer(doc, suppressImageIds,
                extractVectors, opts.extractImages, opts.type3Mode, type3InRaster).renderImageWithDPI(pageIndex, renderDpi, ImageType.RGB);
        // Returns null for an all-white render so callers can skip an empty background layer.
        if (isBlank(img)) {
            return null;
        }
        int dpi = Math.round(renderDpi);
        // In "auto" mode the encoder chooses JPEG or PNG, and its extension is returned with the
        // data.
        if ("auto".equals(opts.backgroundFormat)) {
            // let the encoder pick the format
            ImageEncoder.Encoded enc = ImageEncoder.encodeRaster(img, opts.backgroundJpegQuality);
            return new Background(enc.data(), enc.ext());
        }
        // Any value other than "jpg" or "auto" produces PNG.
        String ext = ("jpg".equals(opts.backgroundFormat)) ? "jpg" : "png";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("jpg".equals(ext)) {
            ImageIOUtil.writeImage(img, "jpg", out, dpi, opts.backgroundJpegQuality);
        } else {
            ImageIOUtil.writeImage(img, "png", out, dpi);
        }
        return new Background(out.toByteArray(), ext);
    }

    /**
     * Effective render DPI for this page, capped so the pixel buffer stays bounded. A
     * larger page is downscaled (aspect-preserved) to keep it under both a total-pixel
     * budget and a per-side cap.
     */
    private static float effectiveDpi(PDDocument doc, int pageIndex, float backgroundDpi) {
        try {
            PDRectangle cb = doc.getPage(pageIndex).getCropBox();
            // Crop box points are converted to pixels at 72 points per inch; e.g. 612pt wide at
            // 150 DPI gives 1275px.
            double wpx = cb.getWidth() / 72.0 * backgroundDpi;
            double hpx = cb.getHeight() / 72.0 * backgroundDpi;
            // A degenerate crop box skips capping and keeps the requested DPI.
            if (wpx <= 0 || hpx <= 0) {
                return backgroundDpi;
            }
            double scale = 1.0;
            double px = wpx * hpx;
            if (px > MAX_BG_PIXELS) {
                // Scaling by the square root of the ratio keeps the aspect ratio; e.g. 32 million
                // pixels shrink DPI by half to hit 8 million.
                scale = Math.min(scale, Math.sqrt(MAX_BG_PIXELS / px));
            }
            double maxSide = Math.max(wpx, hpx);
            if (maxSide > MAX_BG_SIDE) {
                scale = Math.min(scale, MAX_BG_SIDE / maxSide);
            }
            // The result never drops below 1 DPI and is only ever lowered, never raised.
            return scale < 1.0 ? (float) Math.max(1.0, backgroundDpi * scale) : backgroundDpi;
        } catch (Exception e) {
            return backgroundDpi;
        }
    }

    /** Hard budgets for the rasterised background (downscaled, not cropped, when exceeded). */
    private static final double MAX_BG_PIXELS = 8_000_000;
    private static final double MAX_BG_SIDE = 5000;

    /** True if every pixel is near-white (all channels at least 250). */
    private static boolean isBlank(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, row, 0, w);
            for (int p : row) {
                // Alpha is ignored; a pixel counts as non-blank when any RGB channel is below 250.
                if (((p >> 16) & 0xFF) < 250 || ((p >> 8) & 0xFF) < 250 || (p & 0xFF) < 250) {
                    return false;
                }
            }
        }
        return true;
    }
}
