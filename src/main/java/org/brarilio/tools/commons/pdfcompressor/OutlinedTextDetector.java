package org.brarilio.tools.commons.pdfcompressor;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Detects text that was converted to filled vector glyph outlines.
 *
 * <p>Such pages carry many small, filled glyph-like vector contours whose letters form
 * tight, text-like horizontal runs. The classifier gates on three signals:
 * <ul>
 *   <li>the count of glyph-like contours in text-like runs ({@value #MIN_TEXT_CONTOURS} or more),</li>
 *   <li>the share of segments in those contours among all painted segments
 *       ({@value #MIN_TEXT_SEGMENT_SHARE} or more),</li>
 *   <li>the number of distinct outline shapes ({@value #MIN_DISTINCT_SHAPES} or more).</li>
 * </ul>
 */
final class OutlinedTextDetector extends PDFGraphicsStreamEngine {

    /** Minimum number of glyph-like contours before a page can be outlined text. */
    static final int MIN_TEXT_CONTOURS = 60;
    /** Minimum distinct glyph outline shapes before a page can be outlined text. */
    static final int MIN_DISTINCT_SHAPES = 20;
    /** Minimum share of glyph-shaped segments among all vectorially emitted segments. */
    static final double MIN_TEXT_SEGMENT_SHARE = 0.25;

    /**
     * Sizes are in the user-space units of the path points, after the current transformation
     * matrix is applied.
     */
    private static final double MIN_GLYPH_SIZE = 1.0;
    private static final double MAX_GLYPH_SIZE = 40.0;
    /**
     * Contours whose vertical centres fall in the same 3-unit band count as one line. For example,
     * centres at y=4.5 and y=5.9 both fall in band 1.
     */
    private static final double ROW_BAND = 3.0;
    /**
     * A neighbour counts as a letter only if the horizontal gap is at most 1.5 times the taller of
     * the two heights.
     */
    private static final double MAX_GAP_IN_HEIGHTS = 1.5;
    /** Safety cap on collected glyph contours per page. */
    private static final int MAX_CONTOURS = 400_000;

    /**
     * Glyph statistics of one page: the total painted segments, the glyph-like contours,
     * the contours and segments sitting in text-like horizontal runs, and the number of
     * distinct outline shapes among them.
     */
    record Stats(long paintedSegments, int glyphContours, int textContours,
                 long textSegments, int distinctShapes) {

        double textSegmentShare() {
            // A page with nothing painted gets a share of 0 rather than NaN, so it never passes
            // the share gate.
            return paintedSegments == 0 ? 0.0 : (double) textSegments / paintedSegments;
        }

        boolean isOutlinedText() {
            return textContours >= MIN_TEXT_CONTOURS && distinctShapes >= MIN_DISTINCT_SHAPES
                    && textSegmentShare() >= MIN_TEXT_SEGMENT_SHARE;
        }
    }

    private static final class Contour {

        /**
         * The extremes start inverted so the first add sets both bounds; a contour with no points
         * keeps a negative width.
         */
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        int segments;
        /** Number of curve segments. */
        int curves;
        boolean rectangle;

        void add(double x, double y) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        double width() {
            return maxX - minX;
        }

        double height() {
            return maxY - minY;
        }

        boolean isGlyphLike() {
            // The 3-segment minimum keeps out single lines and open two-segment strokes.
            if (rectangle || segments < 3) {
                return false; // rectangles and 1-/2-segment paths are not glyphs
            }
            double size = Math.max(width(), height());
            // The size is the larger side, so a 0.5×2 contour counts as size 2 and passes the 1.0
            // minimum.
            return size >= MIN_GLYPH_SIZE && size <= MAX_GLYPH_SIZE;
        }
    }

    private final List<Contour> path = new ArrayList<>();
    private final List<Contour> glyphs = new ArrayList<>();
    private Contour current;
    private final Point2D.Float currentPoint = new Point2D.Float();
    private long paintedSegments;
    private boolean pendingClip;

    private OutlinedTextDetector(PDPage page) {
        super(page);
    }

    /** Returns the outline statistics of one page. */
    static Stats analyse(PDPage page) throws IOException {
        OutlinedTextDetector detector = new OutlinedTextDetector(page);
        detector.processPage(page);
        return detector.stats();
    }

    /** Returns whether the page carries outlined text (see {@link Stats#isOutlinedText()}). */
    static boolean isOutlinedText(PDPage page) throws IOException {
        return analyse(page).isOutlinedText();
    }

    private Stats stats() {
        int n = glyphs.size();
        if (n == 0) {
            return new Stats(paintedSegments, 0, 0, 0, 0);
        }
        // Sort by line band, then x; glyph contours with a neighbour in the same band at a
        // letter-like horizontal gap are counted as text.
        Integer[] order = new Integer[n];
        long[] band = new long[n];
        for (int i = 0; i < n; i++) {
            Contour c = glyphs.get(i);
            order[i] = i;
            // The midpoint is used rather than minY, so letters with descenders still land on the
            // line of their neighbours.
            band[i] = (long) Math.floor(((c.minY + c.maxY) / 2) / ROW_BAND);
        }
        // After this sort, adjacent entries in one band are horizontal neighbours ordered by left
        // edge.
        Arrays.sort(order, (a, b) -> band[a] != band[b]
                ? Long.compare(band[a], band[b])
                : Double.compare(glyphs.get(a).minX, glyphs.get(b).minX));
        boolean[] inText = new boolean[n];
        for (int k = 0; k + 1 < n; k++) {
            int a = order[k];
            int b = order[k + 1];
            if (band[a] != band[b]) {
                continue;
            }
            Contour ca = glyphs.get(a);
            Contour cb = glyphs.get(b);
            // The height is floored at 1.0, so two flat contours still get a non-zero gap window.
            double h = Math.max(Math.max(ca.height(), cb.height()), 1.0);
            double gap = cb.minX - ca.maxX;
            // A small overlap of up to 0.2 heights is accepted for kerned letters. With h=10, gaps
            // from -2 to 15 count.
            if (gap >= -0.2 * h && gap <= MAX_GAP_IN_HEIGHTS * h) {
                inText[a] = true;
                inText[b] = true;
            }
        }
        int textContours = 0;
        long textSegments = 0;
        Set<Long> shapes = new HashSet<>();
        for (int i = 0; i < n; i++) {
            if (!inText[i]) {
                continue;
            }
            Contour c = glyphs.get(i);
            textContours++;
            textSegments += c.segments;
            // The shape key packs segments (12 bits), curves (12 bits) and half-unit width and
            // height (14 bits each) into one long. Each field is capped so it cannot spill into
            // its neighbour.
            shapes.add(((long) Math.min(c.segments, 0xFFF) << 40)
                    | ((long) Math.min(c.curves, 0xFFF) << 28)
                    | (Math.min(Math.round(c.width() * 2), 0x3FFF) << 14)
                    | Math.min(Math.round(c.height() * 2), 0x3FFF));
        }
        return new Stats(paintedSegments, n, textContours, textSegments, shapes.size());
    }

    private void finishContour() {
        // A contour holding only its start point is dropped, so a moveTo without drawing adds
        // nothing.
        if (current != null && current.segments > 0) {
            path.add(current);
        }
        current = null;
    }

    private Contour contour() {
        if (current == null) {
            current = new Contour();
            // The start point is seeded so that a contour opened by lineTo covers its starting
            // corner.
            current.add(currentPoint.x, currentPoint.y);
        }
        return current;
    }

    private void paint(boolean fill) {
        finishContour();
        // This is the clip as it stood before this path's own W, since the pending clip is applied
        // only after collection.
        Rectangle2D clip = getGraphicsState().getCurrentClippingPath().getBounds2D();
        for (Contour c : path) {
            paintedSegments += c.segments;
            // Stroked paths count toward the painted total but never as glyphs, so stroke-only
            // pages lower the text share.
            if (fill && glyphs.size() < MAX_CONTOURS && c.isGlyphLike()
                    && clip.intersects(c.minX, c.minY,
                    Math.max(c.width(), 0.001), Math.max(c.height(), 0.001))) {
                glyphs.add(c);
            }
        }
        applyPendingClip();
        path.clear();
    }

    /**
     * Applies a pending {@code W}/{@code W*} after its defining path has been painted or
     * ended. The clip path is approximated by the bounding box of the defining path
     * intersected with the current clip.
     */
    private void applyPendingClip() {
        if (!pendingClip) {
            return;
        }
        // The flag is cleared first, so each W or W* narrows the clip once only.
        pendingClip = false;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Contour c : path) {
            minX = Math.min(minX, c.minX);
            minY = Math.min(minY, c.minY);
            maxX = Math.max(maxX, c.maxX);
            maxY = Math.max(maxY, c.maxY);
        }
        // An empty defining path gives an empty box, which clips everything after it away.
        Rectangle2D box = path.isEmpty()
                ? new Rectangle2D.Double()
                : new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        getGraphicsState().intersectClippingPath(new Area(box));
    }

    @Override
    public void appendRectangle(Point2D corner1, Point2D corner2, Point2D corner3, Point2D corner4) {
        finishContour();
        Contour r = new Contour();
        // Rectangles count as 4 segments toward paintedSegments but are excluded as glyphs by
        // isGlyphLike.
        r.rectangle = true;
        r.segments = 4;
        for (Point2D p : new Point2D[]{corner1, corner2, corner3, corner4}) {
            r.add(p.getX(), p.getY());
        }
        path.add(r);
        // The rectangle is kept as a separate contour; the current point returns to its first
        // corner.
        currentPoint.setLocation(corner1);
    }

    @Override
    public void moveTo(float x, float y) {
        // Each moveTo starts a new subpath, so a glyph with holes becomes several contours.
        finishContour();
        currentPoint.setLocation(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        Contour c = contour();
        c.add(x, y);
        c.segments++;
        currentPoint.setLocation(x, y);
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        Contour c = contour();
        c.add(x1, y1);
        c.add(x2, y2);
        c.add(x3, y3);
        // Control points are included, so the box may be larger than the drawn curve.
        c.segments++;
        c.curves++;
        currentPoint.setLocation(x3, y3);
    }

    @Override
    public Point2D getCurrentPoint() {
        return currentPoint;
    }

    @Override
    public void closePath() {
        // The implicit closing segment does not change the bounding box -- nothing to record.
    }

    @Override
    public void endPath() {
        finishContour();
        applyPendingClip(); // W followed by n sets the clip but paints nothing
        path.clear();
    }

    @Override
    public void strokePath() {
        paint(false);
    }

    @Override
    public void fillPath(int windingRule) {
        paint(true);
    }

    @Override
    public void fillAndStrokePath(int windingRule) {
        paint(true);
    }

    @Override
    public void clip(int windingRule) {
        // The next painting or path-ending operator applies the clip.
        pendingClip = true;
    }

    @Override
    public void drawImage(PDImage pdImage) {
        // Outlined glyphs are found via their fill paths, not via placed images.
    }

    @Override
    public void shadingFill(COSName shadingName) {
        // Shading fills are not glyph contours.
    }

    @Override
    protected void showType3Glyph(Matrix textRenderingMatrix, PDType3Font font, int code,
                                  Vector displacement) {
        // Type 3 glyphs are real text; their shapes must not count as outlined text.
    }
}
