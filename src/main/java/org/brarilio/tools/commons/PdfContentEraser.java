package org.brarilio.tools.commons;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

/**
 * Removes content from selected PDF segments by deleting the PDF objects that
 * paint them (text show operators, path paint operators, images).
 *
 * Removal is page-scoped: a caller-supplied erase rectangle affects only the
 * objects it overlaps on a single page. Nothing is deleted document-wide.
 *
 * This is a two-step pass:
 * first the page (and nested form XObjects) is analysed to find which operators
 * paint content whose bounding box overlaps an erase rectangle, then the content
 * streams are rewritten without those operators.
 */
public class PdfContentEraser
{
    /** Page rectangle in PDF user-space points, one per erased segment. */
    public static class EraseRect
    {
        /** "text", "image", or "path". */
        public String type;

        public float x;
        public float y;
        public float w;
        public float h;

        /** Not used by the matching, which relies on op type + intersection/center heuristics. */
        public String hint;

        /** COS name of the image resource (e.g. "Im0") for "image" rects; ignored otherwise. */
        public String imageRef;

        /** True if the bbox center point lies within this rectangle, bounds inclusive. */
        public boolean containsCenterOf(Rectangle2D bbox)
        {
            double cx = bbox.getCenterX();
            double cy = bbox.getCenterY();
            return cx >= x && cx <= x + w && cy >= y && cy <= y + h;
        }
    }

    protected Logger logger = new StreamLogger();

    /** Horizontal advance of removed text ops per stream and op index, in TJ adjustment units. */
    private final Map<COSBase, Map<Integer, Float>> textAdvances = new HashMap<>();

    public Logger getLogger()
    {
        return logger;
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Removes the page content overlapping the given rectangles. No-op for an
     * empty rect list. If no object on the page matches, a warning is logged
     * and nothing is changed.
     */
    public void erase(PDDocument doc, PDPage page, List<EraseRect> rects) throws IOException
    {
        if (rects == null || rects.isEmpty()) {
            return;
        }
        // Analysis must finish before any rewriting, because the rewriter only re-emits ops and
        // needs the full set of marked indices per stream up front.
        textAdvances.clear();
        AnalyzerEngine analyzer = new AnalyzerEngine(page, rects);
        analyzer.processPage(page);
        if (analyzer.removals.isEmpty()) {
            logger.logWarn("PdfContentEraser: no content matched " + rects.size() + " erase rect(s) on this page");
            return;
        }
        for (Map.Entry<COSBase, Set<Integer>> e : analyzer.removals.entrySet()) {
            List<Integer> sorted = new ArrayList<>(e.getValue());
            sorted.sort(null);
            logger.log("PdfContentEraser: removing " + sorted.size() + " op(s) "
                    + (e.getKey() == page.getCOSObject() ? "from page stream" : "from form XObject") + ": " + sorted);
        }
        // The page rewriter starts with no form (null) and a fresh map of rewritten forms (original
        // to this page's copy); nested form rewriters share that map, so each dirty form stream is
        // rewritten at most once per erase call.
        RewriterEngine rewriter = new RewriterEngine(doc, page, null,
                analyzer.removals, analyzer.dirtyStreams, new HashMap<>());
        rewriter.rewrite();
    }

    // -----------------------------------------------------------------------
    // Per-stream analysis context
    // -----------------------------------------------------------------------

    /** Per-stream (page or form) tracking state, pushed during the recursive walk. */
    private static class StreamContext
    {
        /** The page node or form xobject whose operators we're tracking. */
        final COSBase key;

        /** Increments for every top-level operator processed in this stream,
         *  in the same order the rewriter counts them. */
        int opIndex = 0;

        /** Guards against recursive processOperator calls within the same stream. */
        boolean inOperator = false;

        /** Indices of operators that built up the current path; cleared on paint. */
        final List<Integer> pathOps = new ArrayList<>();
        /** Visible bbox of all path-construction points since the last path paint, or null. */
        Rectangle2D pathBBox = null;
        /** True if this segment also defines a clipping path; skip path removal if so. */
        boolean pathHasClip = false;

        /** Per-glyph bboxes accumulated since the last text-show op; consumed and cleared in processOperator. */
        final List<Rectangle2D> glyphBoxes = new ArrayList<>();

        StreamContext(COSBase key)
        {
            this.key = key;
        }
    }

    // -----------------------------------------------------------------------
    // Analyzer: walk and mark removals
    // -----------------------------------------------------------------------

    private class AnalyzerEngine extends PDFGraphicsStreamEngine
    {
        final List<EraseRect> rects;
        final Map<COSBase, Set<Integer>> removals = new HashMap<>();
        final Set<COSBase> dirtyStreams = new HashSet<>();

        private final Deque<StreamContext> stack = new ArrayDeque<>();
        private final Set<COSBase> visitedForms = new HashSet<>();
        private Point2D.Float currentPoint = new Point2D.Float();

        AnalyzerEngine(PDPage page, List<EraseRect> rects)
        {
            super(page);
            this.rects = rects;
            stack.push(new StreamContext(page.getCOSObject()));
        }

        private StreamContext ctx()
        {
            return stack.peek();
        }

        private void mark(int opIndex)
        {
            StreamContext ctx = ctx();
            removals.computeIfAbsent(ctx.key, k -> new HashSet<>()).add(opIndex);
            // Every stream on the stack, from the page down to the current form, is marked dirty,
            // so the rewriter descends through each enclosing form to reach the one holding the
            // removed op.
            for (StreamContext c : stack) {
                dirtyStreams.add(c.key);
            }
        }

        /**
         * Returns true if the bbox center sits inside any erase rect of the given
         * type, or if the rect coverage of the bbox reaches 60%.
         * Text glyph matching uses glyphsInRects instead — this center/coverage
         * check is used for image and path ops.
         */
        private boolean centerInRects(Rectangle2D bbox, String type)
        {
            if (bbox == null) {
                return false;
            }
            double covered = 0;
            for (EraseRect r : rects) {
                if (!type.equals(r.type)) {
                    continue;
                }
                if (r.containsCenterOf(bbox)) {
                    return true;
                }
                Rectangle2D is = bbox.createIntersection(new Rectangle2D.Double(r.x, r.y, r.w, r.h));
                if (is.getWidth() > 0 && is.getHeight() > 0) {
                    covered += is.getWidth() * is.getHeight();
                }
            }
            double area = bbox.getWidth() * bbox.getHeight();
            // Coverage is summed per rect, so overlapping rects can count the same area twice; the
            // min caps it at the bbox area. Example: a 10x10 bbox with 70 covered passes (70 >=
            // 60), one with 50 covered does not.
            return area > 0 && Math.min(covered, area) >= area * 0.6;
        }

        private boolean matchesImageRef(String resourceName)
        {
            for (EraseRect r : rects) {
                if ("image".equals(r.type) && resourceName.equals(r.imageRef)) {
                    return true;
                }
            }
            return false;
        }

        private static Rectangle2D union(Rectangle2D box, double x, double y)
        {
            if (box == null) {
                return new Rectangle2D.Double(x, y, 0, 0);
            }
            box.add(x, y);
            return box;
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException
        {
            StreamContext ctx = ctx();

            // Nested call within the same stream: process without counting; `inOperator` is cleared by the outermost.
            if (ctx.inOperator) {
                try {
                    super.processOperator(operator, operands);
                } catch (Exception e) {
                    logger.logWarn("PdfContentEraser: nested operator '" + operator.getName()
                            + "' failed during analysis: " + e);
                }
                return;
            }

            ctx.inOperator = true;
            try {
                // Indices are 1-based and count every top-level op in the stream, including
                // removed ones, so they line up with the rewriter's opIndex, which is counted the
                // same way.
                ctx.opIndex++;
                int opIndex = ctx.opIndex;
                String name = operator.getName();

                // Image: just before `Do` runs, if the resource name matches an erase rect imageRef.
                if ("Do".equals(name) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
                    // Resource lookup failures are ignored here.
                    try {
                        // The resource name match alone decides; the xobject lookup only confirms
                        // it is an image and not a form.
                        PDXObject xobj = getResources().getXObject((COSName) operands.get(0));
                        if (xobj instanceof PDImageXObject
                                && matchesImageRef(((COSName) operands.get(0)).getName())) {
                            mark(opIndex);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // Text matrix before the op, used to measure the advance of a removed text op.
                Matrix tmBefore = getTextMatrix() != null ? getTextMatrix().clone() : null;

                // Run PDFBox's parent class first so our showGlyph/m/etc. overrides register their work
                // before we decide whether to mark. This means showGlyph runs ahead of the text-show check below.
                try {
                    super.processOperator(operator, operands);
                } catch (Exception e) {
                    logger.logWarn("PdfContentEraser: operator '" + name
                            + "' failed during analysis: " + e);
                }

                // Glyph boxes come from showGlyph calls made during super.processOperator above,
                // so this check must stay after that call.
                if ("Tj".equals(name) || "TJ".equals(name) || "'".equals(name) || "\"".equals(name)) {
                    if (glyphsInRects(ctx.glyphBoxes)) {
                        mark(opIndex);
                        recordAdvance(opIndex, "Tj".equals(name) || "TJ".equals(name) ? tmBefore : getTextLineMatrix());
                    }
                    // Cleared for every text-show op, matched or not, so glyphs never carry over
                    // to the next op.
                    ctx.glyphBoxes.clear();
                }
            } finally {
                ctx.inOperator = false;
            }
        }

        /**
         * Conservative bbox for a glyph, from 0.25 below to 0.75 above the text baseline in text
         * space and the glyph advance width horizontally. Over-matching at rect boundaries is
         * mitigated by the per-op coverage threshold in glyphsInRects.
         */
        private void addGlyphBBox(Matrix textRenderingMatrix, Vector displacement)
        {
            float dx = displacement != null ? displacement.getX() : 0;
            // Example: with an identity-scaled 12pt matrix and advance 0.5, the box spans 6 units
            // wide and from 3 below to 9 above the baseline.
            Point2D.Float p0 = textRenderingMatrix.transformPoint(0, -0.25f);
            Point2D.Float p1 = textRenderingMatrix.transformPoint(dx, 0.75f);
            double x = Math.min(p0.x, p1.x);
            double y = Math.min(p0.y, p1.y);
            ctx().glyphBoxes.add(new Rectangle2D.Double(x, y, Math.abs(p1.x - p0.x), Math.abs(p1.y - p0.y)));
        }

        private boolean glyphsInRects(List<Rectangle2D> glyphs)
        {
            if (glyphs.isEmpty()) {
                return false;
            }
            double total = 0;
            double covered = 0;
            for (Rectangle2D g : glyphs) {
                // Floor tiny bboxes (combining marks, hairline strikes) at 0.01 so they still count.
                double area = Math.max(g.getWidth(), 0.01) * Math.max(g.getHeight(), 0.01);
                total += area;
                for (EraseRect r : rects) {
                    if ("text".equals(r.type) && r.containsCenterOf(g)) {
                        covered += area;
                        break;
                    }
                }
            }
            // At least 60% of the op's glyph area must have glyph centers inside text rects; the
            // whole op is then removed, including glyphs outside.
            return covered >= total * 0.6;
        }

        /**
         * Records the horizontal advance of a removed text op, measured from {@code from} to the
         * current text matrix, as a TJ adjustment so the rewriter can keep later text in place.
         */
        private void recordAdvance(int opIndex, Matrix from)
        {
            Matrix to = getTextMatrix();
            float fontSize = getGraphicsState().getTextState().getFontSize();
            float scale = getGraphicsState().getTextState().getHorizontalScaling() / 100f;
            float a = from != null ? from.getScaleX() : 0;
            float b = from != null ? from.getShearY() : 0;
            if (to == null || a * a + b * b == 0 || fontSize * scale == 0) {
                return;
            }
            float tx = ((to.getTranslateX() - from.getTranslateX()) * a
                    + (to.getTranslateY() - from.getTranslateY()) * b) / (a * a + b * b);
            textAdvances.computeIfAbsent(ctx().key, k -> new HashMap<>()).put(opIndex, -tx * 1000 / (fontSize * scale));
        }

        @Override
        protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException
        {
            addGlyphBBox(textRenderingMatrix, displacement);
        }

        @Override
        protected void showType3Glyph(Matrix textRenderingMatrix, PDType3Font font, int code, Vector displacement) throws IOException
        {
            addGlyphBBox(textRenderingMatrix, displacement);
        }

        @Override
        public void drawImage(PDImage pdImage) throws IOException
        {
            // The image occupies the unit square in user space; transform the four corners to get its page-space bbox.
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            Rectangle2D bbox = null;
            float[][] corners = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } };
            for (float[] c : corners) {
                Point2D.Float p = ctm.transformPoint(c[0], c[1]);
                bbox = union(bbox, p.x, p.y);
            }
            if (centerInRects(bbox, "image")) {
                // drawImage runs inside the Do op, so the current opIndex is the Do operator
                // itself.
                mark(ctx().opIndex);
            }
        }

        // Path-op tracking. Construction ops append their idx to pathOps and their coords to pathBBox;
        // paint/end ops decide based on centerInRects(pathBBox,...) and then reset via finishPath.

        /** Records the current op index as part of the path being built. */
        private void recordPathOp()
        {
            // Several construction calls in one op (e.g. re) add the same index; marking is a set,
            // so duplicates are harmless.
            ctx().pathOps.add(ctx().opIndex);
        }

        private void addPathPoint(double x, double y)
        {
            StreamContext ctx = ctx();
            ctx.pathBBox = union(ctx.pathBBox, x, y);
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) throws IOException
        {
            recordPathOp();
            addPathPoint(p0.getX(), p0.getY());
            addPathPoint(p1.getX(), p1.getY());
            addPathPoint(p2.getX(), p2.getY());
            addPathPoint(p3.getX(), p3.getY());
        }

        @Override
        public void moveTo(float x, float y) throws IOException
        {
            recordPathOp();
            addPathPoint(x, y);
            currentPoint = new Point2D.Float(x, y);
        }

        @Override
        public void lineTo(float x, float y) throws IOException
        {
            recordPathOp();
            addPathPoint(x, y);
            currentPoint = new Point2D.Float(x, y);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException
        {
            recordPathOp();
            addPathPoint(x1, y1);
            addPathPoint(x2, y2);
            addPathPoint(x3, y3);
            currentPoint = new Point2D.Float(x3, y3);
        }

        @Override
        public Point2D getCurrentPoint() throws IOException
        {
            return currentPoint;
        }

        @Override
        public void closePath() throws IOException
        {
            recordPathOp();
        }

        @Override
        public void clip(int windingRule) throws IOException
        {
            ctx().pathHasClip = true;
        }

        @Override
        public void endPath() throws IOException
        {
            finishPath(false);
        }

        @Override
        public void strokePath() throws IOException
        {
            finishPath(true);
        }

        @Override
        public void fillPath(int windingRule) throws IOException
        {
            finishPath(true);
        }

        @Override
        public void fillAndStrokePath(int windingRule) throws IOException
        {
            finishPath(true);
        }

        @Override
        public void shadingFill(COSName shadingName) throws IOException
        {
            // No-op: shading paints the clip region rather than a bbox,
            // so it doesn't fit the center-in-rect match model.
        }

        private void finishPath(boolean painted)
        {
            StreamContext ctx = ctx();
            if (painted && ctx.pathBBox != null && centerInRects(ctx.pathBBox, "path")) {
                // Removing ops that also set the clip would change clipping for everything painted
                // after them, so such paths are left in place.
                if (ctx.pathHasClip) {
                    logger.logWarn("PdfContentEraser: skipping path erase — segment also defines a clipping path");
                } else {
                    for (int idx : ctx.pathOps) {
                        mark(idx);
                    }
                    // The paint op itself.
                    mark(ctx.opIndex);
                }
            }
            // Reset happens even for n (endPath) and unmatched paints, so each paint starts a
            // fresh path.
            ctx.pathOps.clear();
            ctx.pathBBox = null;
            ctx.pathHasClip = false;
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException
        {
            COSBase key = form.getCOSObject();
            // Removals are keyed by the form's COS object, so every use of a shared form on this
            // page loses the same ops, including uses outside the erase rects.
            if (!visitedForms.add(key)) {
                logger.logWarn("PdfContentEraser: form XObject used multiple times — removals apply to all usages");
            }
            stack.push(new StreamContext(key));
            try {
                super.showForm(form);
            } finally {
                // Popping in finally keeps the stack aligned with the current stream even when
                // form processing throws.
                stack.pop();
            }
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup form) throws IOException
        {
            COSBase key = form.getCOSObject();
            if (!visitedForms.add(key)) {
                logger.logWarn("PdfContentEraser: form XObject used multiple times — removals apply to all usages");
            }
            stack.push(new StreamContext(key));
            try {
                super.showTransparencyGroup(form);
            } finally {
                stack.pop();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Rewriter: walk and re-emit non-removed ops, recursing into dirty form XObjects
    // -----------------------------------------------------------------------

    private class RewriterEngine extends PDFStreamEngine
    {
        private final PDDocument doc;
        private final PDPage page;
        private final PDFormXObject form;
        private final Map<COSBase, Set<Integer>> removals;
        private final Set<COSBase> dirtyStreams;
        private final Map<COSBase, PDFormXObject> rewrittenForms;
        private final Set<Integer> myRemovals;
        private ContentStreamWriter writer;
        private int opIndex = 0;

        RewriterEngine(PDDocument doc, PDPage page, PDFormXObject form,
            Map<COSBase, Set<Integer>> removals, Set<COSBase> dirtyStreams, Map<COSBase, PDFormXObject> rewrittenForms)
        {
            this.doc = doc;
            this.page = page;
            this.form = form;
            this.removals = removals;
            this.dirtyStreams = dirtyStreams;
            this.rewrittenForms = rewrittenForms;
            COSBase key = form != null ? form.getCOSObject() : page.getCOSObject();
            Set<Integer> set = removals.get(key);
            // Streams with no marked ops get an empty set, so every op is written back unchanged.
            this.myRemovals = set != null ? set : new HashSet<>();
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException
        {
            opIndex++;
            String name = operator.getName();

            // Resolve form-XObject Do refs so nested form streams get rewritten (the analyzer recursed via showForm).
            if ("Do".equals(name) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
                try {
                    PDXObject xobj = getResources().getXObject((COSName) operands.get(0));
                    if (xobj instanceof PDFormXObject f) {
                        COSBase key = f.getCOSObject();
                        // The dirty check skips clean forms; rewrittenForms stops a form used
                        // twice from being rewritten twice. The form may be shared with other
                        // pages, so it is rewritten into a copy that only this page's Do ops use.
                        if (dirtyStreams.contains(key) && !rewrittenForms.containsKey(key)) {
                            COSStream copy = doc.getDocument().createCOSStream();
                            copy.addAll(f.getCOSObject());
                            rewrittenForms.put(key, new PDFormXObject(copy));
                            new RewriterEngine(doc, page, f, removals,
                                dirtyStreams, rewrittenForms).rewrite();
                        }
                        if (rewrittenForms.containsKey(key)) {
                            operands.set(0, getResources().add(rewrittenForms.get(key)));
                        }
                    }
                } catch (Exception e) {
                    logger.logWarn("PdfContentEraser: could not inspect XObject during rewrite: " + e);
                }
            }

            // The Do check above runs before this, so a removed Do still has its nested form
            // rewritten first.
            if (!myRemovals.contains(opIndex)) {
                writer.writeTokens(operands);
                writer.writeToken(operator);
                return;
            }

            // Removed text ops: keep their side effects on the text state (line advance, spacing).
            if ("'".equals(name)) {
                // A removed ' still advances to the next line, so the text that follows keeps its
                // position.
                writer.writeToken(Operator.getOperator("T*"));
            } else if ("\"".equals(name) && operands.size() >= 2) {
                // A removed " still sets word and character spacing and moves to the next line,
                // matching the state it would have left behind.
                writer.writeTokens(List.of(operands.get(0))); // Tw word-space
                writer.writeToken(Operator.getOperator("Tw"));
                writer.writeTokens(List.of(operands.get(1))); // Tc char-space
                writer.writeToken(Operator.getOperator("Tc"));
                writer.writeToken(Operator.getOperator("T*"));
            }
            // A removed text op still advances horizontally, as a number-only TJ, so later text
            // in the same text object keeps its position.
            Map<Integer, Float> adv = textAdvances.get(form != null ? form.getCOSObject() : page.getCOSObject());
            if (adv != null && adv.containsKey(opIndex)) {
                COSArray shift = new COSArray();
                shift.add(new COSFloat(adv.get(opIndex)));
                writer.writeTokens(List.of(shift));
                writer.writeToken(Operator.getOperator("TJ"));
            }
        }

        void rewrite() throws IOException
        {
            if (form != null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                writer = new ContentStreamWriter(bout);
                // Form content is buffered first and written after processing into this page's
                // copy of the form; the original stream is left as it is.
                processChildStream(form, page);
                try (OutputStream out = rewrittenForms.get(form.getCOSObject()).getStream().createOutputStream(COSName.FLATE_DECODE)) {
                    out.write(bout.toByteArray());
                }
            } else {
                PDStream stream = new PDStream(doc);
                try (OutputStream streamOut = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    writer = new ContentStreamWriter(streamOut);
                    processPage(page);
                }
                // The page gets a new content stream; multiple original content streams are merged
                // into this one.
                page.setContents(stream);
            }
        }
    }
}
