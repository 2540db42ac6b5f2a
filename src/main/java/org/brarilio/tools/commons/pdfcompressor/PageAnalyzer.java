package org.brarilio.tools.commons.pdfcompressor;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Collects, per content stream (page, form XObject, transparency group, tiling pattern or
 * annotation appearance stream): placed images with their effective size, drawn glyph codes
 * per font, and the sets of font/XObject resource names the stream references directly.
 */
final class PageAnalyzer extends PDFGraphicsStreamEngine {

    private static final Logger LOG = Logger.getLogger(PageAnalyzer.class.getName());

    /**
     * Path geometry is never tracked here, so the current point is a fixed origin.
     */
    private static final Point2D NO_GEOMETRY_POINT = new Point2D.Float(0, 0);

    /**
     * Image sizes are merged across every container of the page, keyed by the image stream's
     * identity.
     */
    private final Map<COSBase, Size> imageSizes = new IdentityHashMap<>();
    /**
     * A LinkedHashMap keeps fonts in the order they were first drawn.
     */
    private final Map<COSDictionary, FontGlyphData> fontGlyphData = new LinkedHashMap<>();
    /**
     * Per-stream analyses keyed by the COS object of the analysed stream (page, form
     * XObject, transparency group, tiling pattern or annotation appearance stream), compared
     * by identity.
     */
    private final Map<COSBase, ContainerAnalysis> containerAnalyses = new IdentityHashMap<>();
    private final COSBase pageKey;
    private final PDPage ownerPage;
    private final Deque<COSBase> formStack = new ArrayDeque<>();
    /**
     * Patterns are matched by identity, so each tiling pattern object is analysed at most once per
     * page, even when selected many times.
     */
    private final Set<COSBase> analysedPatterns = Collections.newSetFromMap(new IdentityHashMap<>());

    PageAnalyzer(PDPage page) {
        super(page);
        this.pageKey = page.getCOSObject();
        this.ownerPage = page;
        // The page entry is created up front, so the page has a container analysis even when its
        // content is empty.
        this.containerAnalyses.put(pageKey, new ContainerAnalysis(new IdentityHashMap<>(),
                new HashSet<>(), new HashSet<>(), new HashMap<>()));
    }

    private ContainerAnalysis currentContainerAnalysis() {
        // References are credited to the innermost stream being processed, or to the page when no
        // nested stream is active.
        return containerAnalyses.computeIfAbsent(formStack.isEmpty() ? pageKey : formStack.peek(),
                k -> new ContainerAnalysis(new IdentityHashMap<>(), new HashSet<>(),
                        new HashSet<>(), new HashMap<>()));
    }

    Map<COSBase, ContainerAnalysis> getContainerAnalyses() {
        return containerAnalyses;
    }

    Map<COSDictionary, FontGlyphData> getFontGlyphData() {
        return fontGlyphData;
    }

    /**
     * Analyses an annotation appearance stream and records its findings under the appearance
     * stream's own COS object, so that resources used only from the appearance stream are
     * seen as referenced.
     */
    void processAppearanceStream(PDAppearanceStream appearance) throws IOException {
        COSBase key = appearance.getCOSObject();
        containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(new IdentityHashMap<>(),
                new HashSet<>(), new HashSet<>(), new HashMap<>()));
        // The key is pushed so that operators in the appearance stream record under it; the
        // finally block pops it even if processing throws.
        formStack.push(key);
        try {
            processChildStream(appearance, ownerPage);
        } finally {
            formStack.pop();
        }
    }

    @Override
    public void showForm(PDFormXObject form) throws IOException {
        COSBase key = form.getCOSObject();
        containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(new IdentityHashMap<>(),
                new HashSet<>(), new HashSet<>(), new HashMap<>()));
        formStack.push(key);
        try {
            // The pop in finally keeps the stack balanced even if the form throws, so later
            // operators are not credited to that form.
            super.showForm(form);
        } finally {
            formStack.pop();
        }
    }

    @Override
    public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
        // Like showForm: references made inside the group are recorded in the group's own
        // container analysis rather than in the parent's.
        COSBase key = form.getCOSObject();
        containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(new IdentityHashMap<>(),
                new HashSet<>(), new HashSet<>(), new HashMap<>()));
        formStack.push(key);
        try {
            super.showTransparencyGroup(form);
        } finally {
            formStack.pop();
        }
    }

    @Override
    public void drawImage(PDImage pdImage) throws IOException {
        // Inline images are not PDImageXObject, so they are neither named nor sized.
        if (pdImage instanceof PDImageXObject pdImageXObject) {
            // Find the resource name of the drawn image by comparing COS objects.
            PDResources res = getResources();
            // The search covers only the current resources, so an image drawn under a name not
            // found there adds no name here. The Do operator already recorded its name.
            for (COSName n : res.getXObjectNames()) {
                try {
                    PDXObject xobj = res.getXObject(n);
                    if (xobj instanceof PDImageXObject candidate
                            && candidate.getCOSObject() == pdImageXObject.getCOSObject()) {
                        currentContainerAnalysis().referencedXObjectNames().add(n.getName());
                        // Only the first matching name is recorded, even when several names map to
                        // the same image stream.
                        break;
                    }
                } catch (Exception e) {
                    // unreadable resource: try the next name
                }
            }

            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            // This is the length of the unit square's transformed x edge, so rotation does not
            // change it. For example, a CTM of [0 100 -50 0] gives w=100 and h=50.
            double w = Math.sqrt(ctm.getScaleX() * ctm.getScaleX() + ctm.getShearY() * ctm.getShearY());
            double h = Math.sqrt(ctm.getShearX() * ctm.getShearX() + ctm.getScaleY() * ctm.getScaleY());
            // A degenerate matrix with a zero-length side records no size.
            if (w > 0 && h > 0) {
                imageSizes.merge(pdImageXObject.getCOSObject(), new Size(w, h), Size::merge);
                // The same size is also merged into the innermost container, so each stream keeps
                // its own image sizes.
                currentContainerAnalysis().imageSizes().merge(pdImageXObject.getCOSObject(), new Size(w, h), Size::merge);
            }
        }
    }

    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
            throws IOException {
        // Let PDFBox process the glyph; then record its code.
        super.showGlyph(textRenderingMatrix, font, code, displacement);
        try {
            // A failure only skips this code; the font entry may already exist with its other
            // codes.
            fontGlyphData.computeIfAbsent(font.getCOSObject(), k -> new FontGlyphData()).add(code);
        } catch (Exception e) {
            LOG.fine(() -> "Font '" + font.getName() + "': GID extraction failed for code " + code);
        }
    }

    /**
     * Records the resource names referenced by {@code Do} and {@code Tf} operators, and
     * analyses tiling patterns selected by {@code scn}/{@code SCN}.
     */
    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        String op = operator.getName();
        // Names are recorded before super runs, so they are kept even if the operator then fails.
        if ("Do".equals(op) && !operands.isEmpty() && operands.get(0) instanceof COSName n) {
            currentContainerAnalysis().referencedXObjectNames().add(n.getName());
        } else if ("Tf".equals(op) && !operands.isEmpty() && operands.get(0) instanceof COSName n) {
            currentContainerAnalysis().referencedFontNames().add(n.getName());
        }
        super.processOperator(operator, operands);
        // A trailing name operand of scn/SCN is a pattern name.
        if (("scn".equals(op) || "SCN".equals(op)) && !operands.isEmpty()
                && operands.get(operands.size() - 1) instanceof COSName n) {
            analyseTilingPattern(n);
        }
    }

    /**
     * Analyses the tiling pattern a {@code scn}/{@code SCN} operation just selected and
     * records the findings under the pattern's own COS object. Each pattern is analysed only
     * once, guarded by {@link #analysedPatterns}. If the analysis fails, the pattern's entry
     * is set to {@link ContainerAnalysis#UNKNOWN}.
     *
     * @param name pattern name from the {@code scn}/{@code SCN} operands
     */
    private void analyseTilingPattern(COSName name) {
        PDAbstractPattern pattern;
        try {
            pattern = getResources().getPattern(name);
        } catch (Exception e) {
            return;
        }
        // The add both checks and marks in one step, so shading patterns and repeats return before
        // a push.
        if (!(pattern instanceof PDTilingPattern tiling)
                || !analysedPatterns.add(tiling.getCOSObject())) {
            return;
        }
        COSBase key = tiling.getCOSObject();
        containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(new IdentityHashMap<>(),
                new HashSet<>(), new HashSet<>(), new HashMap<>()));
        formStack.push(key);
        try {
            // The pattern is laid out in the page's initial space combined with the pattern
            // matrix, not the current CTM.
            processTilingPattern(tiling, null, null, Matrix.concatenate(getInitialMatrix(), tiling.getMatrix()));
        } catch (Exception e) {
            // Partial results are not trustworthy; mark the pattern as unknown instead.
            LOG.log(Level.FINE, "Tiling pattern analysis failed for " + name.getName(), e);
            // This replaces any partial entry for the pattern. The pattern stays in
            // analysedPatterns, so it is not retried.
            containerAnalyses.put(key, ContainerAnalysis.UNKNOWN);
        } finally {
            formStack.pop();
        }
    }

    @Override
    public void appendRectangle(Point2D corner1, Point2D corner2, Point2D corner3, Point2D corner4) {
        // path geometry is not needed for this analysis
    }

    @Override
    public void clip(int windingRule) {
        // empty but required
    }

    @Override
    public void moveTo(float x, float y) {
    }

    @Override
    public void lineTo(float x, float y) {
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    }

    @Override
    public Point2D getCurrentPoint() {
        return NO_GEOMETRY_POINT;
    }

    @Override
    public void closePath() {
    }

    @Override
    public void endPath() {
    }

    @Override
    public void strokePath() {
    }

    @Override
    public void fillPath(int windingRule) {
    }

    @Override
    public void fillAndStrokePath(int windingRule) {
    }

    @Override
    public void shadingFill(COSName shadingName) {
    }
}
