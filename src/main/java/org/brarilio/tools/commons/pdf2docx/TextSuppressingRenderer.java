package org.brarilio.tools.commons.pdf2docx;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * Renders a page for the image-backed foreground, but lets only these glyphs draw: text of
 * annotations other than value-only widgets, Type3 glyphs that do not resolve to text, and glyphs
 * rotated away from the page's text direction.
 */
final class TextSuppressingRenderer extends PDFRenderer {
    /** Widget annotation dictionaries whose text is suppressed like page text. */
    private Set<COSDictionary> valueOnlyWidgets = java.util.Collections.emptySet();

    /** Page text rotation in degrees, normalized to 0..359. */
    private int textRotation;

    TextSuppressingRenderer(PDDocument document) {
        super(document);
        // Lets the drawer skip source pixels in large images; the choice itself goes to
        // getSubsampling below.
        setSubsamplingAllowed(true);
    }

    void setValueOnlyWidgets(Set<COSDictionary> widgets) {
        this.valueOnlyWidgets = widgets == null ? java.util.Collections.emptySet() : widgets;
    }

    void setTextRotation(int textRotation) {
        // Double modulo so negative input wraps too: -90 becomes 270.
        this.textRotation = ((textRotation % 360) + 360) % 360;
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        return new ClipSafePageDrawer(parameters) {
            // Set while an annotation is being rendered.
            private boolean inAnnotation;

            private boolean inValueOnlyWidget;

            /**
             * Lets PageRenderLimits decide the image subsampling, with the default as fallback.
             */
            @Override
            protected int getSubsampling(PDImage pdImage, AffineTransform at) {
                // The fallback is a supplier so the default is only computed when PageRenderLimits
                // defers to it.
                return PageRenderLimits.imageSubsampling(pdImage, () -> super.getSubsampling(pdImage, at));
            }

            @Override
            public void showAnnotation(PDAnnotation annotation) throws IOException {
                // Both flags are cleared in finally so an exception in one annotation does not
                // leak suppression state into page content.
                inAnnotation = true;
                // Value-only widgets have their text suppressed like page text.
                inValueOnlyWidget = annotation != null
                        && valueOnlyWidgets.contains(annotation.getCOSObject());
                try {
                    super.showAnnotation(annotation);
                } finally {
                    inAnnotation = false;
                    inValueOnlyWidget = false;
                }
            }

            @Override
            protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                    throws IOException {
                double scaleX = textRenderingMatrix.getScaleX();
                double shearY = textRenderingMatrix.getShearY();
                // Rotates the glyph's x axis into the page text frame; only 0, 90, 180 and 270 are
                // handled, any other angle uses the unrotated axis.
                double rotX = textRotation == 90 ? shearY : textRotation == 270 ? -shearY : textRotation == 180 ? -scaleX : scaleX;
                double rotY = textRotation == 90 ? -scaleX : textRotation == 270 ? scaleX : textRotation == 180 ? -shearY : shearY;
                // A glyph counts as rotated when it leans off the page's text direction by more
                // than roughly 19 degrees.
                boolean rotated = Math.abs(rotY) > 0.35 * Math.max(Math.abs(rotX), 0.01);
                boolean type3Graphics = font instanceof PDType3Font
                        // Type3 glyphs that resolve to text are emitted as text, not drawn.
                        && !GlyphTextResolver.isType3Text(GlyphTextResolver.resolve(font, code));
                // A value-only widget's glyphs fall through to the page rule, so they draw only
                // when Type3 graphics or rotated.
                if (inAnnotation && !inValueOnlyWidget || type3Graphics || rotated) {
                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                }
            }
        };
    }
}
