package org.brarilio.tools.commons.pdfcompressor;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * PDFBox {@link PageDrawer} that intercepts text-show operators to capture them for later re-emission
 * as a vector text layer. Unless {@code paintText} is set, glyph painting of text-show ops is
 * suppressed; only each op's glyph bbox is measured.
 *
 * <p>Text ops are captured by overriding {@link #processOperator(Operator, List)}: the text
 * state exposed via {@link PDGraphicsState} at the time of the operator dispatch is the pre-paint
 * state, which is what is needed to replay the op.
 *
 * <p>Alongside capture, ops are flagged as "suspect" when their bbox is missing, not fully inside
 * the clip, or largely covered by content painted afterwards.
 */
final class TextCapturingPageDrawer extends PageDrawer {

    private static final Logger LOG = Logger.getLogger(TextCapturingPageDrawer.class.getName());

    private static final Set<String> TEXT_OPERATORS = PdfCompressor.TEXT_OPERATORS;

    /** Caller-owned captured-ops list; appended on every captured text-show op. */
    private final List<CapturedTextOp> capturedOps;

    /**
     * Reflective handle on {@code PageDrawer.nestedHiddenOCGCount}, the private counter that tells
     * whether the drawer is inside hidden optional content. {@code null} if it cannot be bound.
     */
    private final Field nestedHiddenOCGCountField;

    /**
     * {@code true} while a text-show op is being processed: {@link #showGlyph} then paints nothing
     * and only measures the glyph box.
     */
    private boolean suppressPainting = false;

    /**
     * Alpha/blend values of the graphics state at the entry of each open transparency group. They
     * are composed onto the op's own values when a text op inside a group is captured.
     */
    private record GroupEntryState(float nonStrokingAlpha, float strokingAlpha, BlendMode blendMode) {}
    private final Deque<GroupEntryState> openGroupStack = new ArrayDeque<>();

    /** Share of an op's bbox area that later painted content must cover to make the op suspect. */
    private static final double COVERED_SHARE = 0.2;

    /**
     * When {@code true}, every operator is processed normally: text is painted and nothing is
     * captured or measured.
     */
    private final boolean paintText;

    /**
     * Per-captured-op bounding box of the glyphs in page space, indexed in step with
     * {@link #capturedOps}. {@code null} for ops without a measured box.
     */
    private final List<Rectangle2D> opBoxes = new ArrayList<>();

    /**
     * Ops whose box is missing, not fully inside the clipping path, or at least
     * {@link #COVERED_SHARE} covered by a later fill, image or shading.
     */
    private final BitSet suspectOps = new BitSet();

    /** Coarse {@code GRID x GRID} index over the crop box mapping each cell to the ops whose box touches it. */
    private static final int GRID = 32;
    @SuppressWarnings("unchecked")
    private final List<Integer>[] grid = new ArrayList[GRID * GRID];
    private Rectangle2D gridArea;

    /** Per-glyph bbox accumulator: union of every {@link #addGlyphBox} call inside one text-show op. */
    private Rectangle2D currentBox;
    /**
     * {@code true} around the {@code super.processOperator} call of a captured text-show op, so
     * that only that op's glyphs contribute to {@link #currentBox}.
     */
    private boolean collectingBox;
    /** Graphics transform at the first processed operator. */
    private AffineTransform pageTransform;
    /** Per-font [minY, maxY] of the glyph box in text space. */
    private final Map<PDFont, double[]> glyphHeights = new HashMap<>();

    TextCapturingPageDrawer(PageDrawerParameters parameters,
                            List<CapturedTextOp> capturedOps) throws IOException {
        this(parameters, capturedOps, false);
    }

    /**
     * @param paintText {@code true} to paint all text normally instead of capturing it
     * @throws IOException if the {@link PageDrawer} constructor itself fails
     */
    TextCapturingPageDrawer(PageDrawerParameters parameters,
                            List<CapturedTextOp> capturedOps,
                            boolean paintText) throws IOException {
        super(parameters);
        this.capturedOps = capturedOps;
        this.paintText = paintText;
        // Best-effort reflective binding; without it hidden-layer text is captured as well.
        Field f = null;
        try {
            f = PageDrawer.class.getDeclaredField("nestedHiddenOCGCount");
            f.setAccessible(true);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Cannot bind PageDrawer.nestedHiddenOCGCount reflectively; hidden-OCG text will be captured", e);
        }
        this.nestedHiddenOCGCountField = f;
    }

    private boolean isInsideHiddenOCG() {
        if (nestedHiddenOCGCountField == null) return false;
        try {
            // Any value above zero means at least one enclosing hidden layer is open; a read
            // failure counts as visible so that text is captured rather than lost.
            return nestedHiddenOCGCountField.getInt(this) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Forwards to {@link PageDrawer#showTransparencyGroup} after pushing a snapshot of the
     * alpha/blend values currently in the graphics state. See {@link GroupEntryState}.
     */
    @Override
    public void showTransparencyGroup(PDTransparencyGroup form) throws IOException
    {
        PDGraphicsState gs = getGraphicsState();
        // Snapshot taken before super runs the group, because the group's content may change the
        // alpha and blend values while it is drawn.
        openGroupStack.push(new GroupEntryState(
            (float) gs.getNonStrokeAlphaConstant(),
            (float) gs.getAlphaConstant(),
            gs.getBlendMode()));
        try
        {
            super.showTransparencyGroup(form);
        }
        finally
        {
            // Popped in finally so that an exception inside the group cannot leave a stale entry
            // that would be multiplied into later ops.
            openGroupStack.pop();
        }
    }

    /**
     * Memory-guarded image subsampling. Returns {@code 1} (full resolution) whenever the image fits
     * within a 64 Mpx cap; larger images get the smallest subsampling, up to super's value, that
     * brings them within the cap.
     */
    @Override
    protected int getSubsampling(PDImage pdImage, AffineTransform at) {
        long w = pdImage.getWidth();
        long h = pdImage.getHeight();
        // Cap of 64 Mpx. For example, a 16000 x 12000 image (192 Mpx) needs subsampling 2, giving
        // 8000 x 6000 = 48 Mpx.
        long cap = 8000L * 8000L;
        if (w * h <= cap) return 1;
        int maxSubsampling = super.getSubsampling(pdImage, at);
        int subsampling = 1;
        // The loop never goes beyond super's value, so an image may still exceed the cap when
        // super allows too little subsampling.
        while (subsampling < maxSubsampling && (w / subsampling) * (h / subsampling) > cap) {
            subsampling++;
        }
        return subsampling;
    }

    // ---- processOperator / showGlyph capture hooks ----

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        String name = operator.getName();
        // Taken once, at the first operator that has a graphics object, before any page content
        // can change the transform.
        if (pageTransform == null && getGraphics() != null) {
            pageTransform = getGraphics().getTransform();
        }
        if (paintText) {
            super.processOperator(operator, operands);
            return;
        }
        if (TEXT_OPERATORS.contains(name)) {
            // ' and " run as T* (after Tw, Tc) and a nested Tj, which is captured with the moved
            // text matrix, so only Tj and TJ are captured.
            if ("Tj".equals(name) || "TJ".equals(name)) {
                // Position the op will occupy if captureTextOp appends it; comparing the size
                // afterwards tells whether it was captured, since a skipped op leaves the list
                // unchanged.
                int index = capturedOps.size();
                captureTextOp(operator, operands);
                // A text-show op dispatched while another is already being processed (for example
                // from a Type 3 glyph stream) is not measured; only the outermost op collects a
                // box.
                boolean captured = capturedOps.size() > index && !suppressPainting;
                // Only the outermost text-show op may clear suppressPainting again, so nested ops
                // cannot re-enable painting halfway through their parent.
                boolean outer = !suppressPainting;
                suppressPainting = true;
                currentBox = null;
                // collectingBox is reset in finally so that an exception from super cannot leave
                // later glyphs adding to a stale box.
                collectingBox = captured;
                try {
                    super.processOperator(operator, operands);
                } finally {
                    if (outer) suppressPainting = false;
                    collectingBox = false;
                }
                // Every captured op must add exactly one opBoxes entry, or the index-based lookups
                // in markCovered and the accessors drift out of step with capturedOps.
                if (captured) {
                    addOpBox(index, currentBox);
                } else if (capturedOps.size() > index) {
                    // Op captured inside another text-show op: keep opBoxes aligned with capturedOps.
                    opBoxes.add(null);
                }
                currentBox = null;
                return;
            }
            super.processOperator(operator, operands);
            return;
        }
        super.processOperator(operator, operands);
    }

    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException {
        if (suppressPainting) {
            if (collectingBox) addGlyphBox(textRenderingMatrix, font, displacement);
            return;
        }
        super.showGlyph(textRenderingMatrix, font, code, displacement);
    }

    /**
     * Adds this glyph's box to {@link #currentBox}. The box spans the horizontal displacement,
     * widened by {@code ±0.1} text-space units with a minimum width of {@code 0.5}, and the font's
     * vertical extent, transformed through the text-rendering matrix.
     */
    private void addGlyphBox(Matrix textRenderingMatrix, PDFont font, Vector displacement) {
        try {
            double[] h = glyphHeights.computeIfAbsent(font, TextCapturingPageDrawer::glyphHeight);
            double w = displacement.getX();
            // The 0.1 padding keeps zero-width glyphs, such as spaces with no advance, from
            // producing an empty box. For example, w = 0 gives x0 = -0.1 and x1 = 0.4 once the 0.5
            // minimum width is applied.
            double x0 = Math.min(0.0, w) - 0.1;
            double x1 = Math.max(0.0, w) + 0.1;
            if (x1 - x0 < 0.5) x1 = x0 + 0.5;
            AffineTransform at = textRenderingMatrix.createAffineTransform();
            // Transforming gives the glyph box in device space of the current graphics;
            // getBounds2D turns a rotated box into an axis-aligned one.
            Rectangle2D box = at.createTransformedShape(new Rectangle2D.Double(x0, h[0], x1 - x0, h[1] - h[0])).getBounds2D();
            if (currentBox == null) currentBox = box;
            else currentBox.add(box);
        } catch (Exception ignored) {
            // best-effort — a failing glyph is left out of the op's box
        }
    }

    /**
     * Vertical glyph extent {@code [minY, maxY]} in text space, taken from the font's bbox through
     * its font matrix when that yields an ascender in (0.3, 3.0) and a descender in (-2.0, 0];
     * otherwise {@code [-0.3, 1.0]}.
     */
    private static double[] glyphHeight(PDFont font) {
        try {
            BoundingBox bb = font.getBoundingBox();
            Matrix fm = font.getFontMatrix();
            if (bb != null && bb.getHeight() > 0.0f) {
                Point2D lo = fm.transformPoint(0, bb.getLowerLeftY());
                Point2D hi = fm.transformPoint(0, bb.getUpperRightY());
                double lowY = Math.min(lo.getY(), hi.getY());
                double highY = Math.max(lo.getY(), hi.getY());
                // Implausible font bboxes, such as zero-height ones or ones scaled by a wrong font
                // matrix, fall back to the default extent instead.
                if (highY > 0.3 && highY < 3.0 && lowY > -2.0 && lowY <= 0.0) return new double[] {lowY, highY};
            }
        } catch (Exception ignored) {}
        return new double[] {-0.3, 1.0};
    }

    /**
     * Records the box of a captured op, marks it suspect when it is missing or not fully inside
     * the clipping path, and registers it in the coverage grid.
     */
    private void addOpBox(int index, Rectangle2D box) {
        opBoxes.add(box);
        if (box == null) {
            suspectOps.set(index);
            return;
        }
        try {
            Area clip = getGraphicsState().getCurrentClippingPath();
            // A box that only partly lies inside the clip may render differently once re-emitted,
            // so it is flagged.
            if (clip != null && !clip.contains(box)) suspectOps.set(index);
        } catch (Exception e) {
            suspectOps.set(index);
        }
        if (gridArea == null) {
            PDRectangle crop = getCurrentPage() != null ? getCurrentPage().getCropBox() : null;
            // When the page has no usable crop box, a 612 x 792 grid area is used.
            gridArea = crop != null && crop.getWidth() > 0f && crop.getHeight() > 0f
                    ? new Rectangle2D.Double(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(), crop.getHeight())
                    : new Rectangle2D.Double(0, 0, 612, 792);
        }
        int[] c = cells(box);
        // The cells are inclusive on both ends; a box outside the grid area is clamped into the
        // edge cells, not dropped.
        for (int y = c[1]; y <= c[3]; y++) {
            for (int x = c[0]; x <= c[2]; x++) {
                List<Integer> ops = grid[y * GRID + x];
                if (ops == null) grid[y * GRID + x] = ops = new ArrayList<>();
                ops.add(index);
            }
        }
    }

    /** Grid cell range {@code [minX, minY, maxX, maxY]} touched by the rectangle, clamped to the grid. */
    private int[] cells(Rectangle2D r) {
        double cw = gridArea.getWidth() / GRID;
        double ch = gridArea.getHeight() / GRID;
        return new int[] {
            cell((r.getMinX() - gridArea.getMinX()) / cw),
            cell((r.getMinY() - gridArea.getMinY()) / ch),
            cell((r.getMaxX() - gridArea.getMinX()) / cw),
            cell((r.getMaxY() - gridArea.getMinY()) / ch)
        };
    }

    private static int cell(double v) {
        // The (int) cast truncates toward zero, so after the negative check it acts as floor; for
        // example 3.7 maps to cell 3.
        return v < 0 ? 0 : v >= GRID ? GRID - 1 : (int) v;
    }

    /** Marks every op whose box is covered by at least {@link #COVERED_SHARE} of its area by the painted rectangle. */
    private void markCovered(Rectangle2D painted) {
        // gridArea stays null until the first op box is recorded, so content painted before any
        // text cannot cover anything.
        if (paintText || gridArea == null || painted == null || painted.isEmpty()) return;
        int[] c = cells(painted);
        for (int y = c[1]; y <= c[3]; y++) {
            for (int x = c[0]; x <= c[2]; x++) {
                List<Integer> ops = grid[y * GRID + x];
                if (ops == null) continue;
                for (int index : ops) {
                    // Already-suspect ops are skipped; this also covers ops with a null box, which
                    // are always suspect and so are never read here.
                    if (suspectOps.get(index)) continue;
                    Rectangle2D box = opBoxes.get(index);
                    // Only ops registered before this paint are in the grid, so only text painted
                    // earlier can be covered by it.
                    Rectangle2D overlap = box.createIntersection(painted);
                    if (!overlap.isEmpty()
                            && overlap.getWidth() * overlap.getHeight() >= COVERED_SHARE * box.getWidth() * box.getHeight()) {
                        suspectOps.set(index);
                    }
                }
            }
        }
    }

    @Override
    public void fillPath(int windingRule) throws IOException {
        if (!paintText && gridArea != null) {
            // The path bounds are used without clipping, so a fill extending outside the clip can
            // overestimate the coverage.
            markCovered(getLinePath().getBounds2D());
        }
        super.fillPath(windingRule);
    }

    @Override
    public void drawImage(PDImage pdImage) throws IOException {
        if (!paintText && gridArea != null) {
            // An image fills the unit square of the current transformation matrix.
            Rectangle2D painted = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform()
                    .createTransformedShape(new Rectangle2D.Double(0, 0, 1, 1)).getBounds2D();
            markCovered(clipped(painted));
        }
        super.drawImage(pdImage);
    }

    @Override
    public void shadingFill(COSName shadingName) throws IOException {
        // A shading fill paints the whole clip region, so the clip bounds are the painted area.
        markCovered(clipped(null));
        super.shadingFill(shadingName);
    }

    /**
     * Intersects {@code r} with the bounds of the current clipping path, or returns those bounds
     * when {@code r} is {@code null}. Returns {@code null} in {@code paintText} mode or before any
     * op box was recorded.
     */
    private Rectangle2D clipped(Rectangle2D r) {
        if (paintText || gridArea == null) return null;
        // The current clipping path is assumed to be non-null here.
        Rectangle2D clip = getGraphicsState().getCurrentClippingPath().getBounds2D();
        return r == null ? clip : r.createIntersection(clip);
    }

    // ---- accessors ----

    /** Per-op glyph bboxes, indexed in step with {@code capturedOps}. */
    List<Rectangle2D> opBoxes() { return opBoxes; }
    /** Per-op suspect flags, indexed in step with {@code capturedOps}. */
    BitSet suspectOps() { return suspectOps; }
    /** Graphics transform at the first processed operator. */
    AffineTransform pageTransform() { return pageTransform; }

    /** Snapshots all relevant text state. */
    private void captureTextOp(Operator operator, List<COSBase> operands) {
        try {
            // Text inside hidden optional content is not captured.
            if (isInsideHiddenOCG()) return;

            PDGraphicsState gs = getGraphicsState();
            PDTextState ts = gs.getTextState();
            PDFont font = ts.getFont();
            if (font == null) return;

            // Skip ops whose estimated bbox lies entirely outside the current clip.
            try {
                // This checks against the Graphics2D clip, whereas addOpBox checks the
                // graphics-state clipping path.
                Shape clip = getGraphics() == null ? null : getGraphics().getClip();
                if (clip != null) {
                    Matrix ctm = gs.getCurrentTransformationMatrix();
                    Matrix tm = gs.getTextMatrix();
                    float fontSize = ts.getFontSize();
                    float horizScale = ts.getHorizontalScaling() / 100f;
                    // Rough text box: 0.6 × fontSize per char wide, 0.9 ascent and 0.3 descent
                    // × fontSize high.
                    int nChars = estimateOperandChars(operands);
                    float txWidth  = Math.max(1f, 0.6f * nChars * fontSize * horizScale);
                    float txAscent  = 0.9f * fontSize;
                    float txDescent = 0.3f * fontSize;
                    // Compose Tm * CTM (PDF-style row-vector): point * Tm * CTM.
                    Matrix full = tm.multiply(ctm);
                    float[] xs = new float[4], ys = new float[4];
                    transformPoint(full,        0f, -txDescent, xs, ys, 0);
                    transformPoint(full,   txWidth, -txDescent, xs, ys, 1);
                    transformPoint(full,   txWidth,  txAscent,  xs, ys, 2);
                    transformPoint(full,        0f,   txAscent, xs, ys, 3);
                    float bxMin = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
                    float bxMax = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
                    float byMin = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
                    float byMax = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
                    // The 1-unit margin on each side keeps ops that only touch the clip edge.
                    if (!clip.intersects(bxMin - 1f, byMin - 1f, bxMax - bxMin + 2f, byMax - byMin + 2f)) {
                        LOG.fine(() -> "Rasterisation: skipping clipped text op '" + operator.getName()
                            + "' with bbox outside clip");
                        return;
                    }
                }
            } catch (Exception ignored) {
                // best-effort — on failure the op is captured anyway
            }

            float[] rgb;
            try {
                PDColor nsColor = gs.getNonStrokingColor();
                // toRGB packs the colour as 0xRRGGBB; each channel is scaled to the range 0..1.
                // Any failure falls back to black.
                int packed = nsColor.toRGB();
                rgb = new float[] {
                    ((packed >> 16) & 0xff) / 255f,
                    ((packed >> 8) & 0xff) / 255f,
                    (packed & 0xff) / 255f
                };
            } catch (Exception ignore) {
                rgb = new float[] {0, 0, 0};
            }

            // Stroke colour, resolved the same way as the fill colour.
            float[] strokeRgb;
            try {
                PDColor skColor = gs.getStrokingColor();
                int packed = skColor.toRGB();
                strokeRgb = new float[] {
                    ((packed >> 16) & 0xff) / 255f,
                    ((packed >> 8)  & 0xff) / 255f,
                    (packed & 0xff) / 255f
                };
            } catch (Exception ignore) {
                strokeRgb = new float[] {0, 0, 0};
            }

            // Multiply in the alpha of every open transparency group; the first non-Normal group
            // blend mode replaces a Normal op blend mode.
            float effectiveNsAlpha = (float) gs.getNonStrokeAlphaConstant();
            float effectiveStAlpha = (float) gs.getAlphaConstant();
            BlendMode effectiveBlend = gs.getBlendMode();
            for (GroupEntryState e : openGroupStack) {
                effectiveNsAlpha *= e.nonStrokingAlpha();
                effectiveStAlpha *= e.strokingAlpha();
                // Only a Normal blend mode is replaced, so the op's own non-Normal mode is kept;
                // the innermost group is visited first, since push adds at the head.
                if (effectiveBlend == BlendMode.NORMAL && e.blendMode() != BlendMode.NORMAL) {
                    effectiveBlend = e.blendMode();
                }
            }

            // The matrices and the operand list are copied, because PDFBox changes its state
            // objects in place as it processes later operators.
            capturedOps.add(new CapturedTextOp(
                gs.getCurrentTransformationMatrix().clone(),
                gs.getTextMatrix().clone(),
                font,
                ts.getFontSize(),
                ts.getRenderingMode(),
                ts.getCharacterSpacing(),
                ts.getWordSpacing(),
                ts.getHorizontalScaling(),
                ts.getRise(),
                ts.getLeading(),
                rgb,
                strokeRgb,
                gs.getLineWidth(),
                effectiveNsAlpha,
                effectiveStAlpha,
                effectiveBlend,
                operator,
                new ArrayList<>(operands)));
        } catch (Exception e) {
            // best-effort — skip this op silently
        }
    }

    /**
     * Rough count of the characters in a text-show op's operands: string bytes, plus one for each
     * number inside a {@code TJ} array. Used only by the clip estimate in {@link #captureTextOp}.
     */
    private static int estimateOperandChars(List<COSBase> operands) {
        int total = 0;
        for (COSBase op : operands) {
            if (op instanceof COSString cs) {
                total += cs.getBytes().length;
            } else if (op instanceof COSArray arr) {
                for (int i = 0; i < arr.size(); i++) {
                    COSBase e = arr.getObject(i);
                    if (e instanceof COSString ces) total += ces.getBytes().length;
                    else if (e instanceof COSNumber) total += 1;
                }
            }
        }
        return total;
    }

    private static void transformPoint(Matrix m, float x, float y,
                                       float[] xs, float[] ys, int i) {
        // Matrix getters are applied as row-vector [x y 1] times M, which matches the PDF
        // convention.
        xs[i] = m.getScaleX() * x + m.getShearX() * y + m.getTranslateX();
        ys[i] = m.getShearY() * x + m.getScaleY() * y + m.getTranslateY();
    }
}
