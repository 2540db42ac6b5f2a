package org.brarilio.tools.commons.pdf2epub;

import java.awt.geom.AffineTransform;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * A {@link PDFRenderer} that suppresses drawn text glyphs, except:
 * <ul>
 *   <li>glyphs of Type3 fonts;</li>
 *   <li>glyphs rotated away from the page's reading direction.</li>
 * </ul>
 * Text-showing operations funnel through {@code showGlyph}, so overriding it is sufficient.
 */
final class TextSuppressingRenderer extends PDFRenderer {

    TextSuppressingRenderer(PDDocument document) {
        super(document);
        // Images may be drawn subsampled, which lowers memory use when rendering large images.
        setSubsamplingAllowed(true);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        return new ClipSafePageDrawer(parameters) {
            @Override
            protected int getSubsampling(PDImage pdImage, AffineTransform at) {
                // The subsampling factor is decided by the shared limits helper, with PDFBox's own
                // choice passed in as a fallback.
                return PageRenderLimits.imageSubsampling(pdImage, () -> super.getSubsampling(pdImage, at));
            }

            @Override
            protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                    throws IOException {
                // Draw only Type3 glyphs and rotated glyphs; all other text is left out of the raster.
                double scaleX = textRenderingMatrix.getScaleX();
                double shearY = textRenderingMatrix.getShearY();
                // A glyph is treated as rotated when its vertical shear exceeds 35% of its
                // horizontal scale; the 0.01 floor keeps a zero scale from making every sheared
                // glyph pass.
                boolean rotated = Math.abs(shearY) > 0.35 * Math.max(Math.abs(scaleX), 0.01);
                // Type3 glyphs are drawn because they are painted from content streams that may
                // not extract as text.
                if (font instanceof PDType3Font || rotated) {
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                }
            }
        };
    }
}
