package org.brarilio.tools.commons.pdf2pptx;

import java.util.ArrayList;
import java.util.List;

/**
 * Classifies vector paths so they can be emitted as native PowerPoint shapes.
 *
 * <p>A single-subpath outline whose on-curve geometry is an axis-aligned
 * rectangle becomes RECT, one made of four cubics through the bbox edge
 * midpoints becomes ELLIPSE, and every other path becomes a CUSTOM freeform
 * that keeps the original segments. Returns null only for empty paths.
 */
final class ShapeMapper {
    enum Kind { RECT, ELLIPSE, CUSTOM }

    static final class Shape {
        Kind kind;
        double x0, y0, w, h;          // bbox, pt
        /** Original path segments in pt — for CUSTOM freeform shapes. */
        java.util.List<double[]> segsPt;
        int fillRgb = -1;             // 0xRRGGBB
        double fillAlpha = 1.0;
        int strokeRgb = -1;
        double strokeWidthPt;
        double strokeAlpha = 1.0;
        int seq;                      // paint-order key
    }

    private ShapeMapper() {
    }

    /** Map one analysed vector path to a shape, or null if it has no segments. */
    static Shape map(VectorPath vp) {
        java.util.List<double[]> segs = vp.segsPt;
        if (segs == null || segs.isEmpty()) {
            return null;
        }
        double[] bb = bbox(segs);
        if (bb == null) return null;
        Shape sh = new Shape();
        sh.x0 = bb[0];
        sh.y0 = bb[1];
        sh.w = bb[2] - bb[0];
        sh.h = bb[3] - bb[1];
        sh.fillRgb = vp.fillRgb;
        sh.fillAlpha = vp.fillAlpha;
        sh.strokeRgb = vp.strokeRgb;
        sh.strokeWidthPt = vp.strokeWidthPt;
        sh.strokeAlpha = vp.strokeAlpha;
        sh.segsPt = segs;
        sh.seq = vp.seq;

        // segment type in s[0]: 0 = move, 1 = line, 2 = cubic
        int subpaths = 0;
        int nLine = 0;
        int nCubic = 0;
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 0) subpaths++;
            else if (t == 1) nLine++;
            else if (t == 2) nCubic++;
        }
        // The tolerance is at least 0.15 pt, or 1% of the larger bbox side; a 200 pt box gets 2
        // pt.
        double eps = Math.max(0.15, 0.01 * Math.max(sh.w, sh.h));
        if (subpaths != 1) {
            // only single-subpath outlines can be native shapes
            sh.kind = Kind.CUSTOM;
            return sh;
        }
        java.util.List<double[]> anchors = onCurvePoints(segs);
        // Four or more line segments can also pass, because isAxisRect only counts distinct
        // coordinates among the anchors.
        if (nCubic == 0 && nLine >= 3 && sh.w >= 1.0 && sh.h >= 1.0
                && isAxisRect(anchors, eps)) {
            sh.kind = Kind.RECT;
            return sh;
        }
        // The ellipse test only checks that the four edge midpoints lie among the on-curve points;
        // it does not check the control points.
        if (nCubic == 4 && sh.w >= 2 && sh.h >= 2 && isEllipse(anchors, sh, eps)) {
            sh.kind = Kind.ELLIPSE;
            return sh;
        }
        // any other outline keeps its exact geometry as a CUSTOM freeform
        sh.kind = Kind.CUSTOM;
        return sh;
    }

    /** Geometric bbox of an arbitrary segment list (Bézier convex-hull bound). */
    private static double[] bbox(java.util.List<double[]> segs) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean any = false;
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 0 || t == 1) {
                minX = Math.min(minX, s[1]); maxX = Math.max(maxX, s[1]);
                minY = Math.min(minY, s[2]); maxY = Math.max(maxY, s[2]);
                any = true;
            } else if (t == 2) {
                // Cubic arrays hold two control points and an end point after the type, so all
                // three bound the curve. The box can be looser than the true curve extent.
                for (int k = 1; k + 1 < s.length; k += 2) {
                    minX = Math.min(minX, s[k]); maxX = Math.max(maxX, s[k]);
                    minY = Math.min(minY, s[k + 1]); maxY = Math.max(maxY, s[k + 1]);
                }
                any = true;
            }
        }
        return any ? new double[]{minX, minY, maxX, maxY} : null;
    }

    private static List<double[]> onCurvePoints(List<double[]> segs) {
        List<double[]> pts = new ArrayList<>();
        for (double[] s : segs) {
            int t = (int) s[0];
            if (t == 0 || t == 1) {
                pts.add(new double[]{s[1], s[2]});
            } else if (t == 2) {
                pts.add(new double[]{s[5], s[6]}); // on-curve end point
            }
        }
        return pts;
    }

    /** Four or five anchors using exactly two distinct x and two distinct y values. */
    private static boolean isAxisRect(List<double[]> anchors, double eps) {
        // Four anchors form an open rectangle; a fifth allows the explicit closing point back to
        // the start.
        if (anchors.size() < 4 || anchors.size() > 5) {
            return false;
        }
        List<Double> xs = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
        for (double[] p : anchors) {
            addDistinct(xs, p[0], eps);
            addDistinct(ys, p[1], eps);
        }
        return xs.size() == 2 && ys.size() == 2;
    }

    /** The four cardinal on-curve points (bbox edge midpoints) exist. */
    private static boolean isEllipse(List<double[]> anchors, Shape sh, double eps) {
        double cx = sh.x0 + sh.w / 2.0;
        double cy = sh.y0 + sh.h / 2.0;
        double[][] mid = {
            {cx, sh.y0},          // top
            {sh.x0 + sh.w, cy},   // right
            {cx, sh.y0 + sh.h},   // bottom
            {sh.x0, cy}           // left
        };
        for (double[] m : mid) {
            boolean hit = false;
            for (double[] p : anchors) {
                if (Math.abs(p[0] - m[0]) <= eps && Math.abs(p[1] - m[1]) <= eps) {
                    hit = true;
                    break;
                }
            }
            if (!hit) return false;
        }
        return true;
    }

    private static void addDistinct(List<Double> vals, double v, double eps) {
        for (double x : vals) {
            // The first value seen in a cluster is kept, so values within eps of it are not
            // counted as new.
            if (Math.abs(x - v) <= eps) return;
        }
        vals.add(v);
    }
}
