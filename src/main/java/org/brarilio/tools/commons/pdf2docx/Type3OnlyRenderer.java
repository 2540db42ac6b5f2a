/*
 * Renders a page so that only Type3 glyphs are painted. showGlyph passes a glyph on only when its
 * font is Type3, and sets a flag while that glyph's own content runs; the fill, stroke, image and
 * shading overrides paint only while the flag is set. Text in other fonts and page graphics
 * outside Type3 glyphs are therefore dropped.
 */
package org.brarilio.tools.commons.pdf2docx;

import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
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

/**
 * Renders only Type3 glyphs; all other text, paths, images and shadings are skipped.
 */
final class Type3OnlyRenderer extends PDFRenderer {
    Type3OnlyRenderer(PDDocument document) {
        super(document);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws java.io.IOException {
        return new ClipSafePageDrawer(parameters) {
            // True only while a Type3 glyph is being drawn; the painting overrides below check it.
            private boolean inType3;

            @Override
            protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                    throws IOException {
                // Glyphs of any other font are never handed to the drawer, so they draw nothing.
                if (font instanceof PDType3Font) {
                    // The earlier value is saved and put back rather than cleared, so a Type3
                    // glyph drawn inside another keeps the flag set; finally restores it even when
                    // drawing throws.
                    boolean prev = inType3;
                    inType3 = true;
                    try {
                        super.showGlyph(textRenderingMatrix, font, code, displacement);
                    } finally {
                        inType3 = prev;
                    }
                }
            }

            // Each painting operation runs only inside a Type3 glyph and is skipped everywhere
            // else.
            @Override public void fillPath(int windingRule) throws IOException { if (inType3) super.fillPath(windingRule); }
            @Override public void strokePath() throws IOException { if (inType3) super.strokePath(); }
            @Override public void fillAndStrokePath(int windingRule) throws IOException { if (inType3) super.fillAndStrokePath(windingRule); }
            @Override public void drawImage(PDImage pdImage) throws IOException { if (inType3) super.drawImage(pdImage); }
            @Override public void shadingFill(COSName shadingName) throws IOException { if (inType3) super.shadingFill(shadingName); }
        };
    }
}
