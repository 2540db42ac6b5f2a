package org.brarilio.tools.commons;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

/**
 * Brings vector path segments that are marked for recolor into the given color by wrapping them in
 * {@code q ... Q} and prepending {@code rg} / {@code RG} color operators (the existing color
 * operators are overridden).
 * <p>
 * A path segment is recolored when the center of its bounding box lies inside one of the given
 * rectangles or when its bounding box overlays one of them by at least 60%. The path's bbox is
 * computed heuristically: control points are included, so curves may be overestimated. Paths that
 * also define a clipping path are skipped, since the color operators would interfere with it.
 * <p>
 * Form XObjects and transparency groups are processed recursively as long as the generic
 * {@link PDFStreamEngine} can reach them.
 */
public class PdfPathRecolorer
{
    /**
     * A recolor rectangle in PDF user space (origin unchanged, not flipped) with the target colors.
     */
    public static class RecolorRect
    {
        /**
         * Coordinates are compared against path points that PDFGraphicsStreamEngine has already
         * transformed by the current transformation matrix, so x/y/w/h are page-space values, not
         * values local to a form.
         */
        public float x; // pt, lower left
        public float y; // pt, lower left
        public float w; // pt, width
        public float h; // pt, height
        /**
         * When both color arrays are null the segment is still wrapped in q ... Q but keeps its
         * own colors. A non-null array must hold at least three components.
         */
        public float[] fillRgb; // may be null
        public float[] strokeRgb; // may be null

        /**
         * The edges count as inside, so a bbox centered exactly on a rectangle border matches. A
         * zero-width bbox, such as a vertical line, can still match here even though the overlap
         * test rejects it.
         */
        public boolean containsCenterOf(Rectangle2D bbox)
        {
            double cx = bbox.getCenterX();
            double cy = bbox.getCenterY();
            return cx >= x && cx <= x + w && cy >= y && cy <= y + h;
        }
    }

    protected Logger logger = new StreamLogger();

    public Logger getLogger()
    {
        return logger;
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Finds all painted path segments on the page (including form XObjects) whose bbox center lies
     * inside, or whose bbox overlays by at least 60%, any of the given rectangles and brings them
     * into the target colors by overriding the existing color operators. Does nothing when the
     * rectangle list is null or empty.
     */
    public void recolor(PDDocument doc, PDPage page, List<RecolorRect> rects) throws IOException
    {
        if (rects == null || rects.isEmpty())
        {
            return;
        }

        // The analysis runs as a complete pass before any rewrite. Operator indices are recorded
        // per stream and replayed by the rewriter, so both engines must count operators
        // identically.
        AnalyzerEngine analyzer = new AnalyzerEngine(page, rects);
        analyzer.processPage(page);

        if (analyzer.starts.isEmpty())
        {
            logger.logWarn("PdfPathRecolorer: no path matched " + rects.size()
                    + " recolor rect(s) on this page");
            return;
        }

        for (Map.Entry<COSBase, Map<Integer, RecolorRect>> e : analyzer.starts.entrySet())
        {
            logger.log("PdfPathRecolorer: recoloring " + e.getValue().size() + " path(s) "
                    + (e.getKey() == page.getCOSObject() ? "in page stream" : "in form XObject"));
        }

        // A null form selects the page stream. The shared rewrittenForms set makes sure each dirty
        // form is rewritten at most once, even when several Do operators reference it.
        RewriterEngine rewriter = new RewriterEngine(doc, page, null, analyzer.starts, analyzer.ends,
                analyzer.dirtyStreams, new HashSet<>());
        rewriter.rewrite();
    }

    /**
     * Walks the page (and all reachable form XObjects) and collects, per content stream, the ranges
     * of painted path segments that match one of the given rectangles.
     */
    private class AnalyzerEngine extends PDFGraphicsStreamEngine
    {
        final List<RecolorRect> rects;

        // per content stream: operator index where a recolored path segment begins -> rect
        final Map<COSBase, Map<Integer, RecolorRect>> starts = new HashMap<>();

        // per content stream: operator index where a recolored path segment paints (to be closed
        // with Q)
        final Map<COSBase, Set<Integer>> ends = new HashMap<>();

        // content streams (keys) that contain at least one operator to be rewritten
        final Set<COSBase> dirtyStreams = new HashSet<>();

        private final Deque<StreamContext> stack = new ArrayDeque<>();
        private final Set<COSBase> visitedForms = new HashSet<>();
        private Point2D.Float currentPoint = new Point2D.Float();
        private int type3Depth = 0;

        AnalyzerEngine(PDPage page, List<RecolorRect> rects)
        {
            super(page);
            this.rects = rects;
            stack.push(new StreamContext(page.getCOSObject()));
        }

        private StreamContext ctx()
        {
            return stack.peek();
        }

        /**
         * Rectangles are checked in list order and the first hit wins. When rectangles overlap,
         * the earlier one decides the colors.
         */
        private RecolorRect matchRect(Rectangle2D bbox)
        {
            if (bbox == null)
            {
                return null;
            }
            for (RecolorRect r : rects)
            {
                if (r.containsCenterOf(bbox))
                {
                    return r;
                }
                // fall back to an area overlap of at least 60%
                Rectangle2D is = bbox.createIntersection(new Rectangle2D.Double(r.x, r.y, r.w, r.h));
                double area = bbox.getWidth() * bbox.getHeight();
                // The 60% is measured against the path bbox, not against the recolor rect. For
                // example, a 10x10 bbox that overlaps a rectangle by 8x8 = 64 meets the threshold
                // of 60 and matches. Degenerate bboxes with zero area never match on overlap.
                if (area > 0 && is.getWidth() > 0 && is.getHeight() > 0
                        && is.getWidth() * is.getHeight() >= area * 0.6)
                {
                    return r;
                }
            }
            return null;
        }

        private static Rectangle2D union(Rectangle2D box, double x, double y)
        {
            if (box == null)
            {
                return new Rectangle2D.Double(x, y, 0, 0);
            }
            box.add(x, y);
            return box;
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException
        {
            StreamContext ctx = ctx();
            // Only top-level operators advance opIndex. The rewriter numbers operators as it reads
            // them from the stream, and counting the operators that ' or " issue internally would
            // shift every later index.
            if (ctx.inOperator)
            {
                // operator issued by another operator (e.g. T* and Tj issued by ') — not counted as
                // an own operator, and never fails the whole analysis
                try
                {
                    super.processOperator(operator, operands);
                }
                catch (Exception e)
                {
                    logger.logWarn("PdfPathRecolorer: nested operator '" + operator.getName()
                            + "' failed during analysis: " + e);
                }
                return;
            }
            ctx.inOperator = true;
            try
            {
                ctx.opIndex++;
                try
                {
                    super.processOperator(operator, operands);
                }
                catch (Exception e)
                {
                    // best-effort analysis: a failing operator must not abort processing of the
                    // whole page
                    logger.logWarn("PdfPathRecolorer: operator '" + operator.getName()
                            + "' failed during analysis: " + e);
                }
            }
            finally
            {
                ctx.inOperator = false;
            }
        }

        private void recordPathOp()
        {
            StreamContext ctx = ctx();
            if (ctx.pathFirstOp < 0)
            {
                // A segment starts at its first construction operator. Color operators placed
                // before the path therefore stay outside q and are overridden by the inserted
                // rg/RG.
                ctx.pathFirstOp = ctx.opIndex;
            }
        }

        private void addPathPoint(double x, double y)
        {
            StreamContext ctx = ctx();
            ctx.pathBBox = union(ctx.pathBBox, x, y);
        }

        // PDFGraphicsStreamEngine callbacks — path construction and painting

        /**
         * {@inheritDoc}
         */
        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) throws IOException
        {
            recordPathOp();
            addPathPoint(p0.getX(), p0.getY());
            addPathPoint(p1.getX(), p1.getY());
            addPathPoint(p2.getX(), p2.getY());
            addPathPoint(p3.getX(), p3.getY());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void moveTo(float x, float y) throws IOException
        {
            recordPathOp();
            addPathPoint(x, y);
            currentPoint = new Point2D.Float(x, y);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void lineTo(float x, float y) throws IOException
        {
            recordPathOp();
            addPathPoint(x, y);
            currentPoint = new Point2D.Float(x, y);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException
        {
            recordPathOp();
            addPathPoint(x1, y1);
            addPathPoint(x2, y2);
            addPathPoint(x3, y3);
            currentPoint = new Point2D.Float(x3, y3);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Point2D getCurrentPoint() throws IOException
        {
            return currentPoint;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void closePath() throws IOException
        {
            recordPathOp();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clip(int windingRule) throws IOException
        {
            // Clip (W/W*) only sets the flag. The segment ends at the following paint or n, where
            // finishPath reads the flag and then resets it.
            ctx().pathHasClip = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void endPath() throws IOException
        {
            finishPath(false); // 'n' paints nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void strokePath() throws IOException
        {
            finishPath(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fillPath(int windingRule) throws IOException
        {
            finishPath(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fillAndStrokePath(int windingRule) throws IOException
        {
            finishPath(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void shadingFill(COSName shadingName) throws IOException
        {
            // shading fills are not recolored (no color operators to override)
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void drawImage(PDImage pdImage) throws IOException
        {
            // images are not recolored
        }

        private void finishPath(boolean painted)
        {
            StreamContext ctx = ctx();
            // A painting operator with no recorded path operator produces no range, so no
            // unmatched Q is ever written.
            if (painted && type3Depth == 0 && ctx.pathBBox != null && ctx.pathFirstOp >= 0)
            {
                RecolorRect r = matchRect(ctx.pathBBox);
                if (r != null)
                {
                    if (ctx.pathHasClip)
                    {
                        logger.logWarn(
                                "PdfPathRecolorer: skipping path — segment also defines a clipping path");
                    }
                    else
                    {
                        starts.computeIfAbsent(ctx.key, k -> new HashMap<>()).put(ctx.pathFirstOp, r);
                        // The end index is the painting operator itself, so Q is written right
                        // after it and the override does not reach anything drawn afterwards.
                        ends.computeIfAbsent(ctx.key, k -> new HashSet<>()).add(ctx.opIndex);
                        // Every stream on the stack is marked dirty, from the page down to the
                        // current form. The rewriter only descends into forms along dirty chains,
                        // and it reaches a nested form only through the Do of its parent.
                        for (StreamContext c : stack)
                        {
                            dirtyStreams.add(c.key);
                        }
                    }
                }
            }
            ctx.pathFirstOp = -1;
            ctx.pathBBox = null;
            ctx.pathHasClip = false;
        }

        // form XObjects and transparency groups — a fresh context per stream

        /**
         * {@inheritDoc}
         */
        @Override
        public void showForm(PDFormXObject form) throws IOException
        {
            COSBase key = form.getCOSObject();
            // Indices are keyed by the form object. A form drawn at several places therefore gets
            // one set of ranges, taken from every placement that matched, and all placements show
            // the result.
            if (!visitedForms.add(key))
            {
                logger.logWarn("PdfPathRecolorer: form XObject used multiple times — recolor applies to all usages");
            }
            // Each form gets a fresh context, so its operator indices start at zero, matching the
            // fresh count of its own RewriterEngine.
            stack.push(new StreamContext(key));
            try
            {
                super.showForm(form);
            }
            finally
            {
                stack.pop();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void showTransparencyGroup(PDTransparencyGroup form) throws IOException
        {
            COSBase key = form.getCOSObject();
            if (!visitedForms.add(key))
            {
                logger.logWarn("PdfPathRecolorer: form XObject used multiple times — recolor applies to all usages");
            }
            stack.push(new StreamContext(key));
            try
            {
                super.showTransparencyGroup(form);
            }
            finally
            {
                stack.pop();
            }
        }

        /**
         * Type3 glyph procedures are not rewritten, so their paths are analyzed in a context of
         * their own and never recorded.
         */
        @Override
        protected void processType3Stream(PDType3CharProc charProc, Matrix textRenderingMatrix) throws IOException
        {
            stack.push(new StreamContext(charProc.getCOSObject()));
            type3Depth++;
            try
            {
                super.processType3Stream(charProc, textRenderingMatrix);
            }
            finally
            {
                type3Depth--;
                stack.pop();
            }
        }
    }

    /**
     * Per-content-stream analysis state.
     */
    private static class StreamContext
    {
        final COSBase key;
        int opIndex = 0;
        boolean inOperator = false;
        int pathFirstOp = -1;
        Rectangle2D pathBBox = null;
        boolean pathHasClip = false;

        StreamContext(COSBase key)
        {
            this.key = key;
        }
    }

    /**
     * Rewrites one content stream: inserts the color operators before (and their restore after) the
     * recorded path segments. Form XObjects containing recolored paths are rewritten through
     * separate engines.
     */
    private class RewriterEngine extends PDFStreamEngine
    {
        private final PDDocument doc;
        private final PDPage page;
        private final PDFormXObject form; // null when rewriting the page's own stream
        private final Map<COSBase, Map<Integer, RecolorRect>> starts;
        private final Map<COSBase, Set<Integer>> ends;
        private final Set<COSBase> dirtyStreams;
        private final Set<COSBase> rewrittenForms;
        private final Map<Integer, RecolorRect> myStarts;
        private final Set<Integer> myEnds;

        private ContentStreamWriter writer;
        private int opIndex = 0;

        RewriterEngine(PDDocument doc, PDPage page, PDFormXObject form,
                Map<COSBase, Map<Integer, RecolorRect>> starts,
                Map<COSBase, Set<Integer>> ends,
                Set<COSBase> dirtyStreams, Set<COSBase> rewrittenForms)
        {
            this.doc = doc;
            this.page = page;
            this.form = form;
            this.starts = starts;
            this.ends = ends;
            this.dirtyStreams = dirtyStreams;
            this.rewrittenForms = rewrittenForms;
            COSBase key = form != null ? form.getCOSObject() : page.getCOSObject();
            Map<Integer, RecolorRect> s = starts.get(key);
            this.myStarts = s != null ? s : new HashMap<>();
            Set<Integer> e = ends.get(key);
            this.myEnds = e != null ? e : new HashSet<>();
        }

        private void writeColor(float[] rgb, String opName) throws IOException
        {
            writer.writeTokens(List.of(new COSFloat(rgb[0]), new COSFloat(rgb[1]), new COSFloat(rgb[2])));
            writer.writeToken(Operator.getOperator(opName));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException
        {
            opIndex++;

            String name = operator.getName();
            // A nested form is rewritten before the Do itself is written. Content is written to
            // separate streams, so this order does not change the page output.
            if ("Do".equals(name) && !operands.isEmpty() && operands.get(0) instanceof COSName)
            {
                // rewrite referenced form XObjects containing recolored paths in a separate engine
                try
                {
                    PDXObject xobj = getResources().getXObject((COSName) operands.get(0));
                    if (xobj instanceof PDFormXObject f)
                    {
                        COSBase key = f.getCOSObject();
                        if (dirtyStreams.contains(key) && rewrittenForms.add(key))
                        {
                            new RewriterEngine(doc, page, f, starts, ends, dirtyStreams, rewrittenForms).rewrite();
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.logWarn("PdfPathRecolorer: could not inspect XObject during rewrite: " + e);
                }
            }

            // Insertion happens before the operands are written, so q and the colors come before
            // the whole first path operator, including its coordinates.
            RecolorRect r = myStarts.get(opIndex);
            if (r != null)
            {
                writer.writeToken(Operator.getOperator("q"));
                if (r.fillRgb != null)
                {
                    writeColor(r.fillRgb, "rg");
                }
                if (r.strokeRgb != null)
                {
                    writeColor(r.strokeRgb, "RG");
                }
            }

            writer.writeTokens(operands);
            writer.writeToken(operator);

            if (myEnds.contains(opIndex))
            {
                writer.writeToken(Operator.getOperator("Q"));
            }
        }

        void rewrite() throws IOException
        {
            if (form != null)
            {
                // rewrite the form content stream in place; its resources stay unchanged
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                writer = new ContentStreamWriter(bout);
                processChildStream(form, page);
                // The form's existing stream is replaced with Flate-compressed content. Every
                // other use of the same form sees the change as well.
                try (OutputStream out = form.getStream().createOutputStream(COSName.FLATE_DECODE))
                {
                    out.write(bout.toByteArray());
                }
            }
            else
            {
                // rewrite the page's content stream (also when only form XObjects changed, since
                // those are rewritten while the page stream is processed)
                PDStream stream = new PDStream(doc);
                try (OutputStream streamOut = stream.createOutputStream(COSName.FLATE_DECODE))
                {
                    writer = new ContentStreamWriter(streamOut);
                    processPage(page);
                }
                // The page stream is always replaced, even if it had no match of its own. The Do
                // operators had to be walked to reach dirty forms, and the stream is rewritten
                // token by token either way.
                page.setContents(stream);
            }
        }
    }
}
