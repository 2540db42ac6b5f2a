package org.brarilio.tools.commons.pdf2html;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * <b>Page renderer for thumbnails</b>
 * <pre>
 * Renders a page about 200 px wide and returns JPEG bytes.
 * </pre>
 */
final class ThumbnailRasterizer {

    /** Target rendered width in px */
    private static final double THUMB_W_PX = 200;

    private ThumbnailRasterizer() {}

    /** JPEG bytes for the page, or null when rendering fails */
    static byte[] render(PDDocument doc, int pageIndex, PDPage page) {
        try {
            PDRectangle cb = page.getCropBox();
            // Normalises negative or out-of-range rotation into 0..359, so -90 becomes 270.
            int rot = ((page.getRotation() % 360) + 360) % 360;
            boolean sw = rot == 90 || rot == 270;
            // For pages rotated 90 or 270 degrees, the crop box height becomes the displayed
            // width.
            double wpt = sw ? cb.getHeight() : cb.getWidth();
            // The max guards against a zero or near-zero width crop box. For example, a
            // 612-pt-wide page gives a scale of about 0.327.
            float scale = (float) (THUMB_W_PX / Math.max(1.0, wpt));
            BufferedImage img = PageRenderLimits.createRenderer(doc)
                    .renderImage(pageIndex, scale, ImageType.RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIOUtil.writeImage(img, "jpg", out, 96, 0.75f);
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure returns null, and the caller gets no thumbnail.
            return null;
        }
    }
}
