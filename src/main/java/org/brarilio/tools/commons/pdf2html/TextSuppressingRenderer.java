/*
 * Renders a page raster with PDFBox in which only content not emitted some other way is painted.
 * Glyphs are skipped unless they come from an annotation appearance, use the clip-only rendering
 * mode, or use a Type3 font chosen for raster by type3Mode or the type3InRaster predicate. Images
 * are skipped when their COS object is in suppressImageIds, and inline non-stencil images are
 * skipped when images are extracted. Paths are painted only inside annotations or Type3 glyphs,
 * when vectors are not extracted, or when VectorPolicy.rasterOnly says so. The inAnnotation and
 * inType3 flags are set around the super calls, so nested drawing passes these filters.
 */
package org.brarilio.tools.commons.pdf2html;

import java.awt.geom.AffineTransform;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * <b>PDFRenderer that suppresses image XObjects and/or text-show operations</b>
 * <pre>
 * Text is suppressed except inside annotations, clip-only text and Type3
 * glyphs rendered as raster. Suppressed image XObjects are filtered by their
 * COS object identity. Vector paths are dropped when vectors are extracted,
 * unless VectorPolicy keeps them in the raster.
 * </pre>
 */
final class TextSuppressingRenderer extends PDFRenderer {

    /**
     * drawImage checks each image XObject's getCOSObject() against this set, so membership is by
     * the COS object itself.
     */
    private final Set<Object> suppressImageIds;
    private final boolean extractVectors;
    private final boolean extractImages;
    private final Pdf2Html.Type3Mode type3Mode;
    /**
     * May be null, in which case only type3Mode decides which Type3 glyphs are rastered.
     */
    private final BiPredicate<PDFont, Integer> type3InRaster;

    TextSuppressingRenderer(PDDocument document, Set<Object> suppressImageIds,
            boolean extractVectors, boolean extractImages, Pdf2Html.Type3Mode type3Mode) {
        // Passes a null predicate, so Type3 glyphs go to the raster only when type3Mode is RASTER.
        this(document, suppressImageIds, extractVectors, extractImages, type3Mode, null);
    }

    TextSuppressingRenderer(PDDocument document, Set<Object> suppressImageIds,
            boolean extractVectors, boolean extractImages, Pdf2Html.Type3Mode type3Mode,
            BiPredicate<PDFont, Integer> type3InRaster) {
        super(document);
        this.type3InRaster = type3InRaster;
        this.suppressImageIds = suppressImageIds;
        this.extractVectors = extractVectors;
        this.extractImages = extractImages;
        this.type3Mode = type3Mode;
        // getSubsampling below routes the subsampling decision through PageRenderLimits.
        setSubsamplingAllowed(true);
    }

    /**
     * Clip-safe page drawer that only paints what is not emitted separately.
     */
    @Override
    protected org.apache.pdfbox.rendering.PageDrawer createPageDrawer(
            org.apache.pdfbox.rendering.PageDrawerParameters parameters) throws java.io.IOException {
        return new ClipSafePageDrawer(parameters) {

            @Override
            protected int getSubsampling(org.apache.pdfbox.pdmodel.graphics.image.PDImage pdImage, AffineTransform at) {
                // PDFBox's own subsampling is handed over as a supplier, so it is computed only if
                // PageRenderLimits asks for it.
                return PageRenderLimits.imageSubsampling(pdImage,
                        () -> super.getSubsampling(pdImage, at));
            }

            /** True while PDFBox draws an annotation appearance stream */
            private boolean inAnnotation = false;
            /** True while PDFBox draws a Type3 glyph procedure */
            private boolean inType3 = false;

            @Override
            public void showAnnotation(org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation annotation) throws java.io.IOException {
                // The flag is set before super runs, so the glyphs, images and paths of the
                // appearance stream pass the filters below; finally clears it even when drawing
                // throws.
                inAnnotation = true;
                try {
                    super.showAnnotation(annotation);
                } finally {
                    inAnnotation = false;
                }
            }

            @Override
            protected void showGlyph(org.apache.pdfbox.util.Matrix textRenderingMatrix,
                    PDFont font, int code, org.apache.pdfbox.util.Vector displacement) throws java.io.IOException {
                // Clip-only text paints nothing visible but adds to the clip, so drawing it keeps
                // that clip on the content that follows.
                boolean clipOnly = getGraphicsState().getTextState().getRenderingMode()
                        == org.apache.pdfbox.pdmodel.graphics.state.RenderingMode.NEITHER_CLIP;
                // && binds tighter than ||, so this is Type3 && (mode RASTER || (predicate
                // non-null && predicate accepts font and code)); the predicate is never called
                // when null.
                boolean t3Raster = (font instanceof PDType3Font)
                        && (TextSuppressingRenderer.this.type3Mode
                                == Pdf2Html.Type3Mode.RASTER
                            || TextSuppressingRenderer.this.type3InRaster != null
                            && TextSuppressingRenderer.this.type3InRaster.test(font, code));
                if (inAnnotation || clipOnly || t3Raster) {
                    // Only Type3 glyphs set inType3, because their procedures draw images and
                    // paths that must not be filtered out as page content.
                    boolean t3 = font instanceof PDType3Font;
                    if (t3) {
                        inType3 = true;
                    }
                    try {
                        super.showGlyph(textRenderingMatrix, font, code, displacement);
                    } finally {
                        if (t3) {
                            inType3 = false;
                        }
                    }
                }
                // other text is suppressed; it is emitted as text runs
            }

            @Override
            public void drawImage(PDImage pdImage) throws java.io.IOException {
                // Suppressed XObjects are skipped entirely, even when they appear inside an
                // annotation or a Type3 glyph.
                if (pdImage instanceof PDImageXObject xo
                        && TextSuppressingRenderer.this.suppressImageIds.contains(xo.getCOSObject())) {
                    return;
                }
                // When extracting images, drop inline non-stencil images outside Type3 glyphs
                if (TextSuppressingRenderer.this.extractImages
                        && !inType3
                        && !(pdImage instanceof PDImageXObject)
                        && !pdImage.isStencil()) {
                    return;
                }
                super.drawImage(pdImage);
            }

            @Override
            public void fillPath(int windingRule) throws java.io.IOException {
                // The two booleans passed to rasterOnly tell it whether fill and stroke apply:
                // true,false here for a fill, false,true for a stroke and true,true for both;
                // paths not painted are left to vector extraction.
                if (inAnnotation || inType3 || !TextSuppressingRenderer.this.extractVectors
                        || VectorPolicy.rasterOnly(getGraphicsState(), true, false)) {
                    super.fillPath(windingRule);
                }
            }

            @Override
            public void strokePath() throws java.io.IOException {
                if (inAnnotation || inType3 || !TextSuppressingRenderer.this.extractVectors
                        || VectorPolicy.rasterOnly(getGraphicsState(), false, true)) {
                    super.strokePath();
                }
            }

            @Override
            public void fillAndStrokePath(int windingRule) throws java.io.IOException {
                if (inAnnotation || inType3 || !TextSuppressingRenderer.this.extractVectors
                        || VectorPolicy.rasterOnly(getGraphicsState(), true, true)) {
                    super.fillAndStrokePath(windingRule);
                }
            }
        };
    }
}
