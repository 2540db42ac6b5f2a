package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.brarilio.tools.commons.misc.GlyphGeometryGuard;

final class RuledTableDetector {

    /** One axis-parallel ruling segment in page points. {@code a} is the fixed coordinate
     *  (y for horizontals, x for verticals), {@code b1}..{@code b2} the span. */
    private static final class Line {
        double a, b1, b2;
        boolean horiz;
        double aLeft;
    }

    /** True when a cell of an undrawn row holds runs whose centres fall into different bands of {@code edges}. */
    private static boolean separatesBandValues(TableGrid t, boolean[] drawnRow, double[] edges) {
        for (int r = 0; r < t.rows(); r++) {
            if (drawnRow[r]) continue;
            for (java.util.List<PosRun> cell : t.cellRuns[r]) {
                int seen = -1;
                for (PosRun run : cell) {
                    double mid = run.x + run.width / 2.0;
                    int k = 0;
                    while (k < edges.length - 2 && mid >= edges[k + 1]) k++;
                    // A cell whose runs fall into two different bands shows that the edges would
                    // split its values.
                    if (seen >= 0 && k != seen) return true;
                    seen = k;
                }
            }
        }
        return false;
    }

    /** True when a run in row {@code r} straddles an inner column edge. */
    private static boolean crossesEdge(TableGrid t, int r) {
        for (java.util.List<PosRun> cell : t.cellRuns[r]) {
            for (PosRun run : cell)
                for (int e = 1; e < t.colEdges.length - 1; e++)
                    if (run.x < t.colEdges[e] - 1.0 && run.right() > t.colEdges[e] + 1.0) return true;
        }
        return false;
    }

    /** A figure on its own: optional sign and currency, one digit-led run (grouping marks,
     *  % tolerated), nothing else. */
    private static final java.util.regex.Pattern LONE_FIGURE =
            java.util.regex.Pattern.compile("[-+]?\\p{Sc}?[-+]?\\d[\\d.,']*%?");

    private static final double HANGING_ROW_HEIGHT_TOL = 0.35;
    private static final int MIN_RHYTHM_EDGES = 5;
    private static final int MAX_COUNT_DIGITS = 6;
    private static final double GROUP_RULE_END_TOL = 1.5;

    private static final int GROUP_RULE_MIN_COLS = 2;

    private static final double GROUP_RULE_BAND_MARGIN = 1.0;

    private static final double GROUP_RULE_FLANK_TOL = 1.5;

    private static final int JITTER_BAND_MIN = 3;

    /** Counts undrawn rows holding at least three lone figures, optionally only those with a run
     *  crossing a column edge. */
    private static int undrawnFigureRecords(TableGrid t, boolean[] drawnRow, boolean crossingOnly) {
        int n = 0;
        for (int r = 0; r < t.rows(); r++) {
            if (drawnRow[r]) {
                continue;
            }
            int figures = 0;
            for (java.util.List<PosRun> cell : t.cellRuns[r]) {
                for (PosRun run : cell) {
                    // The text is stripped first so that padding does not stop a match.
                    // "-$1,234.5%" and "12" match, while "12 kg" does not.
                    if (run.text != null && LONE_FIGURE.matcher(run.text.strip()).matches()) {
                        figures++;
                    }
                }
            }
            // Fewer than three figures is not treated as a record row.
            if (figures >= 3 && (!crossingOnly || crossesEdge(t, r))) {
                n++;
            }
        }
        return n;
    }

    /** Column edges by whitespace alone, for an unruled block: edges where gaps line up. */
    private static double[] columnsFromWhitespace(List<PosRun> runs, double[] rowEdges,
                                                  double left, double right) {
        List<List<PosRun>> lines = recordLines(printedLines(runs));
        int rows = lines.size();
        if (rows == 0) return new double[]{left, right};
        // 1-pt occupancy histogram; the guard rejects spans that are negative or too large.
        int nBins = GlyphGeometryGuard.histogramBins(left, right, 1.0);
        // A negative bin count means the guard refused the span, so the block is kept as one
        // column.
        if (nBins < 0) return new double[]{left, right};   // a single column
        int[] covering = new int[nBins];
        for (List<PosRun> line : lines) {
            boolean[] covered = new boolean[nBins];
            for (PosRun run : line) {
                // Both ends are clamped into the histogram, so runs reaching past left or right
                // still mark the edge bins and never index out of range.
                int b0 = Math.max(0, Math.min(nBins - 1, (int) Math.floor(run.x - left)));
                int b1 = Math.max(0, Math.min(nBins - 1, (int) Math.floor(run.right() - left)));
                for (int b = b0; b <= b1; b++) covered[b] = true;
            }
            for (int b = 0; b < nBins; b++) if (covered[b]) covering[b]++;
        }
        // A bin counts as a gap when at most 10% of the lines cover it, which tolerates a few
        // lines that straddle it. For example, with 25 lines maxCross is 2. With fewer than 10
        // lines it is 0, and every line must leave the bin empty.
        int maxCross = (int) Math.floor(0.10 * rows);
        List<Double> edges = new ArrayList<>();
        edges.add(left);
        int b = 0;
        while (b < nBins) {
            if (covering[b] > maxCross) { b++; continue; }
            int b0 = b;
            while (b < nBins && covering[b] <= maxCross) b++;
            int b1 = b - 1;
            // Interior bands only, clearly wider than a word space.
            if (b0 > 0 && b1 < nBins - 1 && (b1 - b0 + 1) >= 4) edges.add(left + (b0 + b1 + 1) / 2.0);
        }
        edges.add(right);
        double[] outEdges = new double[edges.size()];
        for (int i = 0; i < outEdges.length; i++) outEdges[i] = edges.get(i);
        return outEdges;
    }

    /** Collects rulings without display buckets and without backdrops. */
    private static void collectSegments(List<VectorPath> vps, List<Line> hs, List<Line> vs) {
        collectSegments(vps, hs, vs, null, null, java.util.Set.of());
    }

    /** Paper-coloured rects, filled and stroked, that contain nearly all free text: page
     *  backgrounds, not rulings. */
    private static java.util.Set<VectorPath> pageBackdrops(List<VectorPath> vps, List<PosRun> free) {
        // Fewer than ten free runs are too few to tell a page background from a large box, so
        // nothing is marked.
        if (vps == null || free == null || free.size() < 10) return java.util.Set.of();
        // Mark only a path nearly every printed word lands inside.
        java.util.Set<VectorPath> out = null;
        for (VectorPath vp : vps) {
            double[] r = vp.rect;
            if (r == null || vp.fillRgb < 0 || !paperColour(vp.fillRgb)
                    || vp.strokeRgb < 0 || !paperColour(vp.strokeRgb)) continue;
            int inside = 0;
            for (PosRun run : free) {
                double cx = run.x + run.width / 2;
                if (cx >= r[0] - 1 && cx <= r[2] + 1 && run.y >= r[1] - 1 && run.y <= r[3] + 1) {
                    inside++;
                }
            }
            // At least 90% of the run centres must lie inside the rect, with 1 pt of slack on each
            // side. For example, with 40 runs at least 36 must be inside.
            if (inside >= free.size() * 0.9) {
                // The set compares by identity, matching the identity checks in the segment
                // collection, and it is only created when a backdrop is found.
                if (out == null) out = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
                out.add(vp);
            }
        }
        return out == null ? java.util.Set.of() : out;
    }

    private static boolean paperColour(int rgb) {
        // Every channel must be at least 246 out of 255, so near-white tints count as paper as
        // well.
        return ((rgb >> 16) & 255) >= 246 && ((rgb >> 8) & 255) >= 246 && (rgb & 255) >= 246;
    }

    /** {@code hVis}/{@code vVis}, when not null, also collect the rulings of paths that paint
     *  something, dashes included. */
    private static void collectSegments(List<VectorPath> vps, List<Line> hs, List<Line> vs,
                                       List<Line> hVis, List<Line> vVis) {
        collectSegments(vps, hs, vs, hVis, vVis, java.util.Set.of());
    }

    private static void collectSegments(List<VectorPath> vps, List<Line> hs, List<Line> vs,
                                       List<Line> hVis, List<Line> vVis,
                                       java.util.Set<VectorPath> backdrops) {
        // Short pieces are gathered apart and stitched into rulings after the walk.
        List<Line> hDash = new ArrayList<>();
        List<Line> vDash = new ArrayList<>();
        Covers covers = Covers.of(vps);
        Seams seams = Seams.of(vps);
        for (VectorPath vp : vps) {
            if (vp.segsPt == null) continue;
            if (backdrops.contains(vp)) continue;   // page paper: an area, not a ruling
            boolean[] seam = seams.of(vp);
            if (seam != null) {
                // Only the sides that are not seams become rulings.
                addRectSides(vp.rect, seam, hs, vs, hDash, vDash, vp.seq, covers);
                // The visible lists are passed as both the solid and the dash targets, so short
                // pieces go into them directly and are never stitched.
                if (hVis != null) addRectSides(vp.rect, seam, hVis, vVis, hVis, vVis, vp.seq, covers);
            } else {
                walkPath(vp, hs, vs, hDash, vDash, paintsNothing(vp) ? Covers.NONE : covers);
                if (hVis != null && !paintsNothing(vp)) {
                    walkPath(vp, hVis, vVis, hVis, vVis, covers);
                }
            }
        }
        // Stitching runs only after every path has been walked, because the dense cells depend on
        // the dash pieces of all paths.
        Set<Long> raster = rasterCells(hDash, vDash);
        stitchDashes(hDash, true, raster, hs);
        stitchDashes(vDash, false, raster, vs);
    }

    /** Adds the sides of a rect that are not flagged as seams. */
    private static void addRectSides(double[] r, boolean[] seam, List<Line> hs, List<Line> vs,
                                    List<Line> hDash, List<Line> vDash, int seq, Covers covers) {
        if (!seam[0]) addSeg(hs, vs, hDash, vDash, r[0], r[1], r[0], r[3], seq, covers);  // left
        if (!seam[1]) addSeg(hs, vs, hDash, vDash, r[2], r[1], r[2], r[3], seq, covers);  // right
        if (!seam[2]) addSeg(hs, vs, hDash, vDash, r[0], r[1], r[2], r[1], seq, covers);  // top
        if (!seam[3]) addSeg(hs, vs, hDash, vDash, r[0], r[3], r[2], r[3], seq, covers);  // bottom
    }

    /** Adds the straight segments of a path, closing segments included; curves only move the current point. */
    private static void walkPath(VectorPath vp, List<Line> hs, List<Line> vs, List<Line> hDash,
                                 List<Line> vDash, Covers covers) {
        double curX = 0, curY = 0, startX = 0, startY = 0;
        boolean have = false;
        for (double[] sg : vp.segsPt) {
            int type = (int) sg[0];
            if (type == 0) { curX = startX = sg[1]; curY = startY = sg[2]; have = true; }
            else if (type == 1) {
                if (have) addSeg(hs, vs, hDash, vDash, curX, curY, sg[1], sg[2], vp.seq, covers);
                curX = sg[1]; curY = sg[2];
            } else if (type == 2) {
                curX = sg[5]; curY = sg[6];   // curve: move to its end point
            } else if (type == 3) {
                if (have) addSeg(hs, vs, hDash, vDash, curX, curY, startX, startY, vp.seq, covers);
                curX = startX; curY = startY;
            }
        }
    }

    /** A white fill without a stroke leaves no mark on white paper. */
    private static boolean paintsNothing(VectorPath vp) {
        return vp.strokeRgb < 0 && vp.fillRgb == 0x00FFFFFF;
    }

    /** 8-pt cells holding at least 25 dash pieces. */
    private static Set<Long> rasterCells(List<Line> hDash, List<Line> vDash) {
        Map<Long, Integer> counts = new HashMap<>();
        for (List<Line> pool : List.of(hDash, vDash)) {
            for (Line l : pool) {
                double mid = (l.b1 + l.b2) / 2.0;
                counts.merge(cellKey(l.horiz ? mid : l.a, l.horiz ? l.a : mid), 1, Integer::sum);
            }
        }
        Set<Long> dense = new HashSet<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            // Twenty-five pieces in one 8-pt cell marks hatching or a raster, not a dashed ruling.
            // The stitching step receives these cells and treats them separately.
            if (e.getValue() >= 25) dense.add(e.getKey());
        }
        return dense;
    }

    private static long cellKey(double x, double y) {
        // The key packs the 8-pt cell column into the high 32 bits and the row into the low 32
        // bits. The mask keeps a negative row from spilling into the column bits. For example,
        // (17, 9) falls in cell (2, 1) and (-3, 5) in cell (-1, 0).
        return (long) Math.floor(x / 8.0) << 32 | (long) Math.floor(y / 8.0) & 0xffffffffL;
    }

    /** True when the cell of (x, y) or one of its eight neighbours is dense. */
    private static boolean inRaster(Set<Long> raster, double x, double y) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // This checks the 3x3 block of cells, so a dash just across a cell border still
                // counts as lying in a dense patch.
                if (raster.contains(cellKey(x + dx * 8.0, y + dy * 8.0))) return true;
            }
        }
        return false;
    }

    /** Files a near axis-parallel segment as a ruling, or as a dash piece when shorter than
     *  4.5 pt, unless a cover hides it. */
    private static void addSeg(List<Line> hs, List<Line> vs, List<Line> hDash, List<Line> vDash,
                               double x1, double y1, double x2, double y2, int seq, Covers covers) {
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        // A segment is horizontal when it rises at most 1 pt over at least 0.4 pt of run, and
        // vertical when the roles are swapped. Slanted segments match neither test and are
        // dropped. For example, (10, 100) to (13, 100.5) is a 3-pt horizontal at y 100.25, so it
        // becomes a dash piece because it is under 4.5 pt.
        if (dy <= 1.0 && dx >= 0.4) {
            Line l = new Line();
            l.horiz = true;
            l.a = (y1 + y2) / 2.0;
            l.b1 = Math.min(x1, x2);
            l.b2 = Math.max(x1, x2);
            if (covers.hides(true, l.a, l.b1, l.b2, seq)) return;
            (dx >= 4.5 ? hs : hDash).add(l);
        } else if (dx <= 1.0 && dy >= 0.4) {
            Line l = new Line();
            l.horiz = false;
            l.a = (x1 + x2) / 2.0;
            l.b1 = Math.min(y1, y2);
            l.b2 = Math.max(y1, y2);
            if (covers.hides(false, l.a, l.b1, l.b2, seq)) return;
            (dy >= 4.5 ? vs : vDash).add(l);
        }
    }

    /** Flat-filled surfaces and other vector marks, indexed by 32-pt row bands. */
    private static final class Stripes {
        /** Surfaces per row band: [x0,y0,x1,y1,seq,rgb]. */
        private final Map<Integer, List<double[]>> byY = new HashMap<>();
        private final List<double[]> surfaces = new ArrayList<>();
        /** Bounding boxes of other vector marks per row band. */
        private final Map<Integer, List<double[]>> markByY = new HashMap<>();
        private boolean any;

        // Band range that is indexed; clamped to the page when its height is known.
        private int bandLo = Integer.MIN_VALUE;
        private int bandHi = Integer.MAX_VALUE;
        /** Bucket entries filed so far, summing every box's clamped span. */
        private long entries;

        static Stripes of(List<VectorPath> vps) { return of(vps, Double.NaN); }

        static Stripes of(List<VectorPath> vps, double pageHeightPt) {
            Stripes st = new Stripes();
            // Pages with more than 20,000 paths get an empty index, so every query then answers
            // null, false or 0.
            if (vps == null || vps.isEmpty() || vps.size() > 20_000) return st;
            // Surfaces spanning past the page are clamped to it.
            if (pageHeightPt > 0 && pageHeightPt < 1.0e7) {
                st.bandLo = -1;
                // For example, a 792-pt page indexes bands -1 to 25, one band of slack past each
                // end.
                st.bandHi = (int) Math.floor(pageHeightPt / 32.0) + 1;
            }
            for (VectorPath vp : vps) {
                // Translucent, blended, clipped, approximated or soft-masked fills are no surfaces.
                double[] r = (vp.fillRgb < 0 || vp.d == null || vp.fillAlpha < 0.99
                              || vp.groupAlpha < 0.99 || vp.blends || vp.clipCropped || vp.approx
                              || vp.softMasked) ? null : vp.rect();
                if (r == null || r[3] - r[1] < 3.0) {
                    // Shapes that cannot become a surface can still be vector markings.
                    if (!st.mark(vp)) return new Stripes();
                    continue;
                }
                double[] s = {r[0], r[1], r[2], r[3], vp.seq, vp.fillRgb};
                int b0 = (int) Math.floor(r[1] / 32.0);
                int b1 = (int) Math.floor(r[3] / 32.0);
                // Boxes spanning more than 4096 bands are skipped and not clamped. The reversed
                // case catches NaN coordinates too, because casting NaN gives 0 for both ends.
                if (b1 < b0 || b1 - b0 > 4096) continue;
                // Over the entry cap the index is dropped whole.
                if (!st.file(st.byY, b0, b1, s)) return new Stripes();
                st.surfaces.add(s);
                st.any = true;
            }
            // Sorted by top edge.
            st.surfaces.sort((a, b) -> Double.compare(a[1], b[1]));
            return st;
        }

        private boolean file(Map<Integer, List<double[]>> idx, int b0, int b1, double[] box) {
            int lo = Math.max(b0, bandLo), hi = Math.min(b1, bandHi);
            // When a box lies wholly outside the indexed range, nothing is filed, but this is
            // still a success.
            if (hi < lo) return true;
            entries += (long) hi - lo + 1;
            // The count already includes this box when the 2,000,000 cap is exceeded. The caller
            // then discards the whole index rather than keep a partial one.
            if (entries > 2_000_000L) return false;
            for (int b = lo; b <= hi; b++) idx.computeIfAbsent(b, k -> new ArrayList<>()).add(box);
            return true;
        }

        /** Bucket entries a built index references. */
        long entries() { return entries; }

        /** Files the bounding box of a filled or stroked path, widened by half the stroke width. */
        private boolean mark(VectorPath vp) {
            if ((vp.fillRgb < 0 && vp.strokeRgb < 0) || vp.segsPt == null) return true;
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
            double y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
            boolean got = false;
            for (double[] s : vp.segsPt) {
                // Close segments carry no coordinates of their own, so they are skipped.
                if ((int) s[0] == 3) continue;
                for (int i = 1; i + 1 < s.length; i += 2) {
                    x0 = Math.min(x0, s[i]); x1 = Math.max(x1, s[i]);
                    y0 = Math.min(y0, s[i + 1]); y1 = Math.max(y1, s[i + 1]);
                    got = true;
                }
            }
            if (!got) return true;
            // The outer max stops a negative stroke width from shrinking the box.
            double half = Math.max(vp.strokeRgb >= 0 ? vp.strokeWidthPt / 2 : 0, 0);
            double[] m = {x0 - half, y0 - half, x1 + half, y1 + half};
            int b0 = (int) Math.floor(m[1] / 32.0);
            int b1 = (int) Math.floor(m[3] / 32.0);
            if (b1 < b0 || b1 - b0 > 4096) return true;
            return file(markByY, b0, b1, m);
        }

        /**
         * The top and bottom of the flat-filled band around {@code y}, or null. At five points
         * across x0..x1 the same colour must lie just above and below y, and the walk out of it in
         * both directions must end at a differing colour.
         */
        double[] stripeAround(double x0, double x1, double y) {
            if (!any || x1 <= x0) return null;
            double top = -Double.MAX_VALUE, bottom = Double.MAX_VALUE;
            for (int i = 1; i <= 5; i++) {
                // The five samples avoid the ends. For example, x0 = 0 and x1 = 60 samples x = 10,
                // 20, 30, 40 and 50.
                double x = x0 + (x1 - x0) * i / 6.0;
                // The lookup uses strict containment, so y itself on a surface edge hits nothing.
                // That is why the probes sit 0.9 pt off y.
                double[] up = topAt(x, y - 0.9), dn = topAt(x, y + 0.9);
                if (up == null || dn == null || (int) up[5] != (int) dn[5]) return null;
                int rgb = (int) up[5];
                double over = walk(x, y - 0.9, rgb, true);
                double under = walk(x, y + 0.9, rgb, false);
                if (Double.isNaN(over) || Double.isNaN(under)) return null;
                top = Math.max(top, over);
                bottom = Math.min(bottom, under);
            }
            // The band taken is the narrowest one all five samples agree on.
            return (top < y && bottom > y) ? new double[]{top, bottom} : null;
        }

        /**
         * True when, at five points across x0..x1, the same colour lies just above and below
         * {@code y} and no vector mark is drawn there.
         */
        boolean seamOnly(double x0, double x1, double y) {
            if (!any || x1 <= x0) return false;
            for (int i = 1; i <= 5; i++) {
                double x = x0 + (x1 - x0) * i / 6.0;
                // These probes sit 0.1 pt off y so that they straddle a shared edge of two
                // abutting surfaces.
                double[] up = topAt(x, y - 0.1), dn = topAt(x, y + 0.1);
                if (up == null || dn == null || (int) up[5] != (int) dn[5]) return false;
                // Vector marking drawn on the seam makes it more than a seam.
                if (marked(x, y)) return false;
            }
            return true;
        }

        private boolean marked(double x, double y) {
            for (int b = (int) Math.floor((y - 0.1) / 32.0);
                 b <= (int) Math.floor((y + 0.1) / 32.0); b++) {
                List<double[]> bucket = markByY.get(b);
                if (bucket == null) continue;
                for (double[] m : bucket) {
                    if (x >= m[0] && x <= m[2] && y >= m[1] - 0.1 && y <= m[3] + 0.1) return true;
                }
            }
            return false;
        }

        /**
         * Counts the fill bands down the middle of the surfaces that differ from both neighbours
         * (white where none touches) and hold two to eight text lines. Needs at least four surfaces.
         */
        int recordBands(List<PosRun> runs) {
            if (!any || surfaces.size() < 4) return 0;
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
            for (double[] s : surfaces) { x0 = Math.min(x0, s[0]); x1 = Math.max(x1, s[2]); }
            double mid = (x0 + x1) / 2;
            // Touching surfaces of one colour merge into one band: [top, bottom, rgb].
            List<double[]> stack = new ArrayList<>();
            for (double[] s : surfaces) {
                if (s[0] > mid || s[2] < mid) continue;
                double[] last = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                // Merging relies on the surfaces being sorted by top edge, with a gap of up to 1
                // pt between pieces.
                if (last != null && (int) last[2] == (int) s[5] && s[1] <= last[1] + 1.0) {
                    last[1] = Math.max(last[1], s[3]);
                } else stack.add(new double[]{s[1], s[3], s[5]});
            }
            int bands = 0;
            for (int i = 0; i < stack.size(); i++) {
                double[] r = stack.get(i);
                // A flank with no touching band counts as white.
                boolean upOk = i == 0 ? differs((int) r[2], 0x00FFFFFF)
                        : stack.get(i - 1)[1] < r[0] - 1.0
                            ? differs((int) r[2], 0x00FFFFFF)
                            : differs((int) stack.get(i - 1)[2], (int) r[2]);
                boolean downOk = i + 1 == stack.size() ? differs((int) r[2], 0x00FFFFFF)
                        : stack.get(i + 1)[0] > r[1] + 1.0
                            ? differs((int) r[2], 0x00FFFFFF)
                            : differs((int) stack.get(i + 1)[2], (int) r[2]);
                if (!upOk || !downOk) continue;
                Set<Long> lines = new HashSet<>();
                for (PosRun run : runs) {
                    if (run.y > r[0] && run.y <= r[1] + 1.0 && run.text != null
                            && !run.text.isBlank()) lines.add(Math.round(run.y * 2));
                }
                if (lines.size() >= 2 && lines.size() <= 8) bands++;
            }
            return bands;
        }

        private double walk(double x, double y, int rgb, boolean up) {
            double edge = y;
            for (int step = 0; step < 8; step++) {
                // Follow surfaces of the same colour until the colour changes, at most eight steps.
                double[] s = topAt(x, up ? edge - 0.9 : edge + 0.9);
                // Running off all surfaces reads as white paper. The band only ends there if its
                // own colour is not white.
                if (s == null) return differs(rgb, 0x00FFFFFF) ? edge : Double.NaN;
                if ((int) s[5] != rgb) return differs(rgb, (int) s[5]) ? edge : Double.NaN;
                edge = up ? s[1] : s[3];
            }
            // Eight same-coloured steps without a colour change give no usable edge.
            return Double.NaN;
        }

        /** The topmost (highest seq) surface strictly containing the point, or null. */
        private double[] topAt(double x, double y) {
            // Only the bucket holding y is searched. A surface filed in that band covers it,
            // because filing spans every band from top to bottom.
            List<double[]> bucket = byY.get((int) Math.floor(y / 32.0));
            if (bucket == null) return null;
            double[] best = null;
            for (double[] s : bucket) {
                if (!(x > s[0] && x < s[2] && y > s[1] && y < s[3])) continue;
                if (best == null || s[4] > best[4]) best = s;
            }
            return best;
        }

        /** True when any channel differs by four or more. */
        private static boolean differs(int a, int b) {
            // Channel differences below 4 are treated as the same colour, which absorbs rounding
            // between fills.
            return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) >= 4
                || Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)) >= 4
                || Math.abs((a & 0xFF) - (b & 0xFF)) >= 4;
        }

    }
}
