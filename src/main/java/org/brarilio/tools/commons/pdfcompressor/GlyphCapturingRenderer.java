package org.brarilio.tools.commons.pdfcompressor;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * {@link PDFRenderer} subclass used to collect all (unicode, x, y) triples that are
 * drawn while the page is being rendered. The page drawer returned by
 * {@link #createPageDrawer(PageDrawerParameters)} overrides
 * {@link PageDrawer#showGlyph(Matrix, PDFont, int, Vector)}, which fires once per
 * character.
 *
 * <p>Glyphs whose origin lies outside the current clip are not captured, and glyphs
 * without a unicode mapping contribute nothing.</p>
 */
public final class GlyphCapturingRenderer extends PDFRenderer {

    private List<CapturedGlyph> current;

    public GlyphCapturingRenderer(PDDocument document) {
        super(document);
    }

    /** Renders page {@code pageIndex} at 72 DPI in gray and returns the list of drawn
     *  glyphs with their text rendering matrix translate coordinates. */
    public List<CapturedGlyph> captureGlyphs(int pageIndex) throws IOException {
        List<CapturedGlyph> glyphs = new ArrayList<>();
        // The sink is held in a field because the drawer only sees it through this renderer. A
        // second capture running at the same time on this instance would overwrite it.
        current = glyphs;
        // 72 DPI makes device units match PDF points, so the translate values are usable as page
        // coordinates.
        super.renderImageWithDPI(pageIndex, 72f, ImageType.GRAY);
        // Reset so glyphs drawn by later ordinary renders are not collected. It is not reset when
        // rendering throws.
        current = null;
        return glyphs;
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        return new PageDrawer(parameters) {
            @Override
            protected void showGlyph(Matrix textRenderingMatrix, PDFont font,
                                     int code, Vector displacement)
                    throws IOException {
                List<CapturedGlyph> sink = current;
                if (sink != null) {
                    try {
                        // Clip rejection: glyphs whose origin lies outside the current clip
                        // are drawn but not captured.
                        Graphics2D g2d = getGraphics();
                        if (g2d != null) {
                            Shape clip = g2d.getClip();
                            if (clip != null) {
                                float x = textRenderingMatrix.getTranslateX();
                                float y = textRenderingMatrix.getTranslateY();
                                // A 2x2 box around the origin is tested instead of a point, so
                                // glyphs lying exactly on the clip edge still count.
                                if (!clip.intersects(x - 1f, y - 1f, 2.0, 2.0)) {
                                    // Clipped glyphs are still drawn, so the image itself does not
                                    // change.
                                    super.showGlyph(textRenderingMatrix, font, code, displacement);
                                    return;
                                }
                            }
                        }
                        // Codes with no or an empty unicode mapping are drawn but never recorded.
                        String unicode = font.toUnicode(code);
                        if (unicode != null && !unicode.isEmpty()) {
                            sink.add(new CapturedGlyph(unicode,
                                    textRenderingMatrix.getTranslateX(),
                                    textRenderingMatrix.getTranslateY()));
                        }
                    } catch (Exception ex) {
                        // Best-effort collection; never fail the actual render path.
                    }
                }
                // Always reached on the normal path, so capturing never changes what is rendered.
                super.showGlyph(textRenderingMatrix, font, code, displacement);
            }
        };
    }
}
