package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Finds the color pages of a PDF.
 * <p>
 * Detection uses a very crude approach: Render the page at very low res and
 * use the {@code coverage()} function which sums up the chroma of all colored
 * pixels, which makes it rather independent of the distribution of colored marks
 * across the page. Pages with coverage above a threshold will be denoted a color page.
 * </p>
 */
public class PdfColorPages {
    /** Default DPI used for color detection; very low, for speed. */
    public static final float DPI = 50f;
    /** Min. chroma value for a pixel to be counted as colored. */
    public static final int MIN_CHROMA = 24;
    /** If the coverage of the page exceeds this value then call this a color page. */
    public static final double MIN_COVERAGE = 0.001;
    /** Doc to investigate. */
    private final PDDocument doc;
    /** At which dpi investigation is ongoing. Lower means faster (and less accurate). */
    private float dpi = DPI;

    public PdfColorPages(PDDocument doc) {
        this.doc = doc;
    }

    /**
     * At which dpi investigation is ongoing. Lower means faster (and less accurate).
     */
    public PdfColorPages dpi(float dpi) {
        this.dpi = dpi;
        return this;
    }

    /**
     * Returns per page a boolean indicating if it is to be regarded as
     * color page (true) or not (false). The boolean array has one element
     * per page; element i belongs to the page with the (0-based) index i.
     */
    public boolean[] colorPages() throws IOException {
        PDFRenderer renderer = new PDFRenderer(doc);
        // Subsampling speeds up image decoding; this low-resolution check does not need full image
        // detail.
        renderer.setSubsamplingAllowed(true);

        boolean[] color = new boolean[doc.getNumberOfPages()];
        for (int i = 0; i < color.length; i++) {
            // One full render per page, so the cost grows with page count and dpi.
            color[i] = coverage(renderer.renderImageWithDPI(i, dpi, ImageType.RGB)) > MIN_COVERAGE;
        }
        return color;
    }
    
    /** Chroma-weighted fraction of pixels which seem colored (chroma of at least {@code MIN_CHROMA}). */
    public static double coverage(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] row = new int[w];
        double ink = 0;
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, row, 0, w);
            for (int rgb : row) {
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                
                int chroma = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                if (chroma >= MIN_CHROMA) {
                    // Each qualifying pixel adds between 24/255 and 1.0, so pure red counts as 1.0
                    // and a faint tint as little as 0.094.
                    ink += chroma/255.0;
                }
            }
        }
        // Example: 100x100 pixels containing a single pure red pixel gives 1/10000 = 0.0001, which
        // is below MIN_COVERAGE, so about ten such pixels are needed. An empty image gives 0.
        return w==0||h==0 ? 0 : ink / (w*(double)h);
    }
}
