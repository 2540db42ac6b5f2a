package org.brarilio.tools.commons.pdf2docx;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;

/**
 * Paints exactly ONE annotation of a page — nothing else.
 * <p>
 * The page is drawn without its content stream, every annotation except the target is skipped,
 * and glyphs can optionally be left out as well.
 */
final class AnnotationOnlyRenderer extends PDFRenderer
{

    /** The widget dictionary to paint; {@code null} paints none. */
    private COSDictionary target;

    /** Whether text is swallowed. */
    private boolean suppressText;

    AnnotationOnlyRenderer(final PDDocument document)
    {
        super(document);
    }

    /** Names the only annotation the next {@link #renderImage} call may paint. */
    void setTarget(final COSDictionary annotation)
    {
        target = annotation;
    }

    /** Swallows the annotation's text, so only its non-text parts are painted. */
    void setSuppressText(final boolean suppress)
    {
        suppressText = suppress;
    }

    @Override
    protected PageDrawer createPageDrawer(final PageDrawerParameters parameters) throws IOException
    {
        return new ClipSafePageDrawer(parameters)
        {
            @Override
            public void processPage(final PDPage page) throws IOException
            {
                // draw a copy of the page without its content stream, so only annotations remain
                final COSDictionary withoutContent = new COSDictionary(page.getCOSObject());
                withoutContent.removeItem(COSName.CONTENTS);
                super.processPage(new PDPage(withoutContent));
            }

            @Override
            public void showAnnotation(final PDAnnotation annotation) throws IOException
            {
                // Matched by dictionary identity, not equality, so only the exact object passed to
                // setTarget is painted; with no target nothing is painted at all.
                if (annotation != null && target != null && annotation.getCOSObject() == target)
                {
                    super.showAnnotation(annotation);
                }
            }

            @Override
            protected void showGlyph(final Matrix textRenderingMatrix, final PDFont font, final int code,
                                     final Vector displacement) throws IOException
            {
                // Skipping glyphs here drops the text of the appearance stream while its shapes
                // and fills are still painted.
                if (suppressText)
                {
                    return;
                }
                super.showGlyph(textRenderingMatrix, font, code, displacement);
            }

        };
    }

}
