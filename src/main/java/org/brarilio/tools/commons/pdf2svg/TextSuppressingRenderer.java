package org.brarilio.tools.commons.pdf2svg;

import java.awt.geom.AffineTransform;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * A PDFRenderer variant that renders the page background <em>without the text</em> that the SVG draws.
 *
 * <p>It enables image subsampling and overrides showGlyph so that only glyphs of Type3 fonts, glyphs
 * inside annotation appearances (whose text is never extracted) and clip-only glyphs are drawn, while
 * every other glyph is dropped.
 */
final class TextSuppressingRenderer extends PDFRenderer {

    TextSuppressingRenderer(PDDocument document) {
        super(document);
        // Subsampling trades image resolution for memory and time, since the page is rendered only
        // as a background.
        setSubsamplingAllowed(true);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        // Each call makes a new drawer, so inAnnotation never carries over from one page to the
        // next.
        return new ClipSafePageDrawer(parameters) {
            /** True while PDFBox draws an annotation appearance stream */
            private boolean inAnnotation;

            @Override
            protected int getSubsampling(PDImage pdImage, AffineTransform at) {
                // The PDFBox default is passed as a supplier, so it is computed only if
                // imageSubsampling asks for it.
                return PageRenderLimits.imageSubsampling(pdImage, () -> super.getSubsampling(pdImage, at));
            }

            @Override
            public void showAnnotation(PDAnnotation annotation) throws IOException {
                // The flag is cleared in finally, so an exception in one annotation cannot let
                // later page text through.
                inAnnotation = true;
                try {
                    super.showAnnotation(annotation);
                } finally {
                    inAnnotation = false;
                }
            }

            @Override
            protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                    throws IOException {
                // Clip-only text still changes the clip that later painting expects.
                boolean clipOnly = getGraphicsState().getTextState().getRenderingMode() == RenderingMode.NEITHER_CLIP;
                // Any other glyph skips super entirely and leaves no paint; the SVG draws that
                // text instead.
                if (font instanceof PDType3Font || inAnnotation || clipOnly) {
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                }
            }
        };
    }
}
