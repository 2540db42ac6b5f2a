/*
 * Renders PDF pages with the text removed. The renderer turns on image subsampling and supplies
 * its own page drawer, whose showGlyph paints only glyphs of Type3 fonts, so glyphs of every other
 * font never reach the raster. The subsampling level for each image comes from PageRenderLimits,
 * which is handed the drawer's default computation as a supplier.
 */
package org.brarilio.tools.commons.pdf2pptx;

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
 * A PDFRenderer variant that renders the page <em>without text</em>.
 *
 * <p>It enables image subsampling and overrides showGlyph so that only
 * glyphs of Type3 fonts are drawn, while every other font's glyphs are
 * dropped.
 */
final class TextSuppressingRenderer extends PDFRenderer {

    TextSuppressingRenderer(PDDocument document) {
        super(document);
        setSubsamplingAllowed(true);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        return new ClipSafePageDrawer(parameters) {
            @Override
            protected int getSubsampling(PDImage pdImage, AffineTransform at) {
                // Inside the lambda, super refers to the anonymous drawer's parent, so the default
                // subsampling is computed only if PageRenderLimits calls the supplier.
                return PageRenderLimits.imageSubsampling(pdImage, () -> super.getSubsampling(pdImage, at));
            }

            @Override
            protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                    throws IOException {
                // Type3 glyphs are defined by PDF content streams rather than font programs, so
                // only they are still painted; every other glyph is silently skipped.
                if (font instanceof PDType3Font) {
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                }
            }
        };
    }
}
