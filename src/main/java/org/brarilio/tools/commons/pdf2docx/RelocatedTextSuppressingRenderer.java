package org.brarilio.tools.commons.pdf2docx;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * PDFRenderer that drops the glyphs of a set of suppressed text runs from the
 * rendered image.
 *
 * <p>Only TEXT is dropped ({@link #showGlyph}); images and vector paths render
 * normally.
 */
final class RelocatedTextSuppressingRenderer extends PDFRenderer {

    /** Runs to suppress, in page space, with their extracted geometry. */
    private PosRun[] suppressed = new PosRun[0];
    /**
     * PDF user space -> page space, the same frame PosRun geometry is stored in.
     */
    private AffineTransform pageTransform;

    RelocatedTextSuppressingRenderer(PDDocument document) {
        super(document);
        setSubsamplingAllowed(true);   // oversized images may decode subsampled
    }

    /**
     * Null clears suppression, so showGlyph never has to handle a null array.
     */
    void setSuppressedRuns(PosRun[] runs) {
        this.suppressed = (runs != null) ? runs : new PosRun[0];
    }

    /**
     * Until this is set, showGlyph draws every glyph because the null check skips the suppression
     * test.
     */
    void setPageGeometry(AffineTransform pageTransform) {
        this.pageTransform = pageTransform;
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        return new ClipSafePageDrawer(parameters) {
            @Override
            protected int getSubsampling(PDImage pdImage, AffineTransform at) {
                // Subsampling is decided by PageRenderLimits, which can fall back to PDFBox's own
                // choice through the supplier.
                return PageRenderLimits.imageSubsampling(pdImage, () -> super.getSubsampling(pdImage, at));
            }

            @Override
            protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                    throws IOException {
                // Only the glyph origin is tested, not its whole outline, so a glyph that starts
                // inside a run's box is dropped even if it reaches past it.
                if (suppressed.length > 0 && pageTransform != null) {
                    // Glyph origin in page space: x-overlap + a vertical band
                    // of about a third of the font size around the run baseline.
                    Point2D p = pageTransform.transform(
                            new Point2D.Double(
                                    textRenderingMatrix.getTranslateX(),
                                    textRenderingMatrix.getTranslateY()), null);
                    for (PosRun r : suppressed) {
                        // Tolerance scales with each run's font size and is floored at 1 pt: a 12
                        // pt run accepts origins within 4.08 pt of its baseline, and a 0.5 pt run
                        // within 0.34 pt.
                        double tol = 0.34 * Math.max(r.fontSizePt, 1.0);
                        if (Math.abs(p.getY() - r.y) <= tol
                                && p.getX() >= r.x - 0.5 && p.getX() <= r.x + r.width + 0.5) {
                            return;   // glyph belongs to a suppressed run
                        }
                    }
                }
                super.showGlyph(textRenderingMatrix, font, code, displacement);
            }
        };
    }
}
