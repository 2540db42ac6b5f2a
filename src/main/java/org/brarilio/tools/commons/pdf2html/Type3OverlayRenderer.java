/*
 * Renders a transparent page layer that contains only Type3 glyph procedures and returns it as PNG
 * bytes. render picks a capped DPI, draws with an ARGB page drawer that ignores everything outside
 * Type3 glyphs, then scans the alpha channel and returns null if nothing was painted. A depth
 * counter in the drawer is the only state, and it gates images and paths.
 */
package org.brarilio.tools.commons.pdf2html;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * <b>Transparent raster layer for Type3 glyphs</b>
 * <pre>
 * Only Type3 glyph procedures are rendered (images/vectors/text otherwise
 * suppressed); everything outside them stays transparent.
 * Fully transparent result -> null.
 * </pre>
 */
final class Type3OverlayRenderer extends PDFRenderer {

    private Type3OverlayRenderer(PDDocument document) {
        super(document);
        setSubsamplingAllowed(true);
    }

    /**
     * Overlay PNG for one page, or null when no Type3 content or rendering
     * fails. Size follows backgroundDpi, capped via PageRenderLimits.
     */
    static byte[] render(PDDocument doc, int pageIndex, Pdf2HtmlOptions opts) {
        try {
            // The DPI is the smaller of backgroundDpi and the page limit; for example a
            // backgroundDpi of 150.5 is requested as 151, and if the limit allows 151 the min
            // keeps 150.5.
            float dpi = Math.min(opts.backgroundDpi, PageRenderLimits.pageDpi(
                    doc.getPage(pageIndex).getCropBox(), (int) Math.ceil(opts.backgroundDpi)));
            // ARGB keeps untouched areas at alpha 0, which is what isFullyTransparent tests.
            BufferedImage img = new Type3OverlayRenderer(doc)
                    .renderImageWithDPI(pageIndex, dpi, ImageType.ARGB);
            if (img == null || isFullyTransparent(img)) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure gives null, the same result as a page with no Type3 content.
            return null;
        }
    }

    private static boolean isFullyTransparent(BufferedImage img) {
        // Without an alpha channel every pixel counts as opaque, so the image is never treated as
        // empty.
        if (!img.getColorModel().hasAlpha()) {
            return false;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // getRGB packs ARGB into an int, and >>> 24 yields alpha 0..255; the scan stops at
                // the first pixel with nonzero alpha.
                if ((img.getRGB(x, y) >>> 24) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected org.apache.pdfbox.rendering.PageDrawer createPageDrawer(
            org.apache.pdfbox.rendering.PageDrawerParameters parameters) throws java.io.IOException {
        return new ClipSafePageDrawer(parameters) {

            @Override
            protected int getSubsampling(org.apache.pdfbox.pdmodel.graphics.image.PDImage pdImage,
                    AffineTransform at) {
                return PageRenderLimits.imageSubsampling(pdImage,
                        () -> super.getSubsampling(pdImage, at));
            }

            /** > 0 while inside a Type3 glyph procedure */
            private int t3Depth = 0;

            @Override
            protected void showGlyph(org.apache.pdfbox.util.Matrix textRenderingMatrix,
                    PDFont font, int code, org.apache.pdfbox.util.Vector displacement) throws java.io.IOException {
                // Non-Type3 glyphs are dropped, so ordinary text never reaches the layer.
                if (!(font instanceof PDType3Font)) {
                    return;
                }
                // A counter rather than a boolean keeps the depth above zero when a glyph
                // procedure shows another Type3 glyph.
                t3Depth++;
                try {
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                } finally {
                    t3Depth--;
                }
            }

            @Override
            public void drawImage(org.apache.pdfbox.pdmodel.graphics.image.PDImage pdImage) throws java.io.IOException {
                // Images, like the paths below, are painted only while inside a glyph procedure.
                if (t3Depth > 0) {
                    super.drawImage(pdImage);
                }
            }

            @Override
            public void fillPath(int windingRule) throws java.io.IOException {
                if (t3Depth > 0) {
                    super.fillPath(windingRule);
                }
            }

            @Override
            public void strokePath() throws java.io.IOException {
                if (t3Depth > 0) {
                    super.strokePath();
                }
            }

            @Override
            public void fillAndStrokePath(int windingRule) throws java.io.IOException {
                if (t3Depth > 0) {
                    super.fillAndStrokePath(windingRule);
                }
            }

            // Shading fills are skipped at every depth, including inside Type3 glyphs.
            @Override
            public void shadingFill(org.apache.pdfbox.cos.COSName shadingName) throws java.io.IOException {
                // Shading fills are never painted
            }
        };
    }
}
