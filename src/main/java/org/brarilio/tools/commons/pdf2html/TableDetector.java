package org.brarilio.tools.commons.pdf2html;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>Detector for table grids</b>
 * <pre>
 * Clusters axis-aligned h/v line segments into candidate table
 * grids (connected components of crossing rules) and keeps grids
 * with >= 3 non-empty cells, moving the contained text runs into them.
 * </pre>
 */
final class TableDetector {

    private static final Logger LOG = Logger.getLogger(TableDetector.class.getName());

    /** Max deviation from the axis for a segment to count as horizontal/vertical */
    private static final double AXIS_EPS = 1.0;

    /** Shorter segments are ignored as not being a grid rule */
    private static final double MIN_LEN = 6.0;

    /** Max distance between rule positions that snap onto the same line */
    private static final double SNAP = 2.5;

    /** Max gap between collinear segments merged into one grid rule */
    private static final double JOIN_GAP = 6.0;

    /** Intersection tolerance for a horizontal and vertical rule
     *  to belong to the same grid component */
    private static final double HIT_TOL = 2.5;

    /** Grid must contain at least this many non-empty cells to be real */
    private static final int MIN_CELLS = 3;

    /** Grid needs at least this fraction of its cells occupied by text,
     *  so sparse ruling with a few incidental labels is not treated as a table */
    private static final double MIN_FILL_RATIO = 0.30;

    private TableDetector() {}

    /** A grid rule: horizontal (a = y, span = x) or vertical
     *  (a = x, span = y) */
    private static final class Line {
        double a, b1, b2;
        boolean horiz;
    }

    /**
     * Detect tables and assign text runs to cells.
     */
    static void detect(PageModel out, List<VectorPath> vectorPaths, AffineTransform mp) {
        // Any exception leaves the page as it was, with no tables and all runs kept, because
        // tables are only added after a grid passes and runs are only removed at the end.
        try {
            List<Line> hRaw = new ArrayList<>();
            List<Line> vRaw = new ArrayList<>();
            collectSegments(vectorPaths, mp, hRaw, vRaw);
            List<Line> hLines = mergeLines(hRaw);
            List<Line> vLines = mergeLines(vRaw);
            // Fewer than two rules on either axis cannot bound even one cell, so the clustering
            // work is skipped.
            if (hLines.size() < 2 || vLines.size() < 2) {
                return;
            }
            List<int[]> components = connectedComponents(hLines, vLines);
            List<TableModel> candidates = new ArrayList<>();
            for (int[] members : components) {
                TableModel t = buildGrid(members, hLines, vLines);
                if (t != null) {
                    candidates.add(t);
                }
            }
            // Prefer bigger tables when two grids claim the same text (outer frame vs inner ruling).
            candidates.sort(Comparator.comparingDouble((TableModel t) -> t.w * t.h).reversed());
            // Runs taken by a larger grid are skipped by later, smaller grids, so no run ends up
            // in two tables.
            List<TextRun> consumed = new ArrayList<>();
            for (TableModel t : candidates) {
                if (assignRuns(t, out.runs, consumed)) {
                    out.tables.add(t);
                }
            }
            if (!consumed.isEmpty()) {
                // Removal happens once after all grids are tried, so each grid is checked against
                // the full run list.
                out.runs.removeIf(consumed::contains);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "table detection failed", e);
        }
    }

    /* ---------------------------------------------------------------------
     * Segment collection: axis-aligned legs of vector paths
     * --------------------------------------------------------------------- */

    private static void collectSegments(List<VectorPath> vps, AffineTransform mp,
            List<Line> hs, List<Line> vs) {
        Point2D.Double p = new Point2D.Double();
        for (VectorPath vp : vps) {
            if (vp.segs == null) {
                continue;
            }
            // The current point starts at the origin for each path, and no segment is emitted
            // until a MOVETO sets "have".
            double curX = 0;
            double curY = 0;
            double startX = 0;
            double startY = 0;
            boolean have = false;
            for (double[] sg : vp.segs) {
                int type = (int) sg[0];
                if (type == 0) { //MOVETO
                    p.setLocation(sg[1], sg[2]);
                    mp.transform(p, p);
                    curX = startX = p.x;
                    curY = startY = p.y;
                    have = true;
                } else if (type == 1) { //LINETO
                    p.setLocation(sg[1], sg[2]);
                    mp.transform(p, p);
                    if (have) {
                        addSeg(hs, vs, curX, curY, p.x, p.y);
                    }
                    curX = p.x;
                    curY = p.y;
                } else if (type == 2) { //CURVETO: only the endpoint matters; curves are not grid rules
                    p.setLocation(sg[5], sg[6]);
                    mp.transform(p, p);
                    curX = p.x;
                    curY = p.y;
                } else if (type == 3) { //CLOSE
                    if (have) {
                        // CLOSE adds the closing leg back to the subpath start, which is how
                        // rectangle outlines yield their fourth side.
                        addSeg(hs, vs, curX, curY, startX, startY);
                    }
                    curX = startX;
                    curY = startY;
                }
            }
        }
    }

    private static void addSeg(List<Line> hs, List<Line> vs,
            double x1, double y1, double x2, double y2) {
        // The check runs in transformed page space, so a segment that is axis-aligned only after
        // rotation is still picked up.
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        // A segment at most AXIS_EPS off the axis and at least MIN_LEN long counts; its position
        // is the mean of the two ends.
        if (dy <= AXIS_EPS && dx >= MIN_LEN) {
            Line l = new Line();
            l.horiz = true;
            l.a = (y1 + y2) / 2;
            l.b1 = Math.min(x1, x2);
            l.b2 = Math.max(x1, x2);
            hs.add(l);
        } else if (dx <= AXIS_EPS && dy >= MIN_LEN) {
            Line l = new Line();
            l.horiz = false;
            l.a = (x1 + x2) / 2;
            l.b1 = Math.min(y1, y2);
            l.b2 = Math.max(y1, y2);
            vs.add(l);
        }
    }

    /**
     * Merge collinear segments (snap on a, join gaps <= JOIN_GAP on span).
     */
    private static List<Line> mergeLines(List<Line> in) {
        List<Line> out = new ArrayList<>();
        if (in.isEmpty()) {
            return out;
        }
        // Sorting by position lets each snap group be a single forward run from the first member.
        in.sort(Comparator.comparingDouble((Line l) -> l.a));
        for (int i = 0; i < in.size(); ) {
            int j = i;
            double aSum = 0;
            int cnt = 0;
            double base = in.get(i).a;
            List<double[]> intervals = new ArrayList<>();
            // The group is measured from the first member, not chained, so a group spans at most
            // SNAP. For example, 10, 12 and 14 split into {10, 12} and {14}.
            while (j < in.size() && in.get(j).a - base <= SNAP) {
                aSum += in.get(j).a;
                cnt++;
                intervals.add(new double[]{in.get(j).b1, in.get(j).b2});
                j++;
            }
            // cnt is at least 1 because the first member always satisfies the loop test.
            double a = aSum / cnt;
            boolean horiz = in.get(i).horiz;
            intervals.sort(Comparator.comparingDouble(v -> v[0]));
            double s = intervals.get(0)[0];
            double e = intervals.get(0)[1];
            for (int k = 1; k < intervals.size(); k++) {
                double[] iv = intervals.get(k);
                // Spans that overlap or have a gap of up to JOIN_GAP merge. For example, [0,10]
                // and [15,30] become [0,30].
                if (iv[0] <= e + JOIN_GAP) {
                    e = Math.max(e, iv[1]);
                } else {
                    addLine(out, horiz, a, s, e);
                    s = iv[0];
                    e = iv[1];
                }
            }
            addLine(out, horiz, a, s, e);
            i = j;
        }
        return out;
    }

    private static void addLine(List<Line> out, boolean horiz, double a, double s, double e) {
        // Merged spans shorter than MIN_LEN are dropped here as well as in addSeg.
        if (e - s >= MIN_LEN) {
            Line l = new Line();
            l.horiz = horiz;
            l.a = a;
            l.b1 = s;
            l.b2 = e;
            out.add(l);
        }
    }

    /* ---------------------------------------------------------------------
     * Grid reconstruction: component -> sorted edge lines -> TableModel
     * --------------------------------------------------------------------- */

    /**
     * Connected components of crossing h/v rules via union-find; each
     * component is represented by the indices of its rules (h < H, v >= H).
     */
    private static List<int[]> connectedComponents(List<Line> h, List<Line> v) {
        int H = h.size();
        int V = v.size();
        int[] uf = new int[H + V];
        for (int i = 0; i < uf.length; i++) {
            uf[i] = i;
        }
        for (int i = 0; i < H; i++) {
            // The pairwise test is O(H*V); rules of the same orientation are only linked through a
            // crossing rule.
            for (int j = 0; j < V; j++) {
                if (intersects(h.get(i), v.get(j))) {
                    union(uf, i, H + j);
                }
            }
        }
        Map<Integer, List<Integer>> groups = new HashMap<>();
        for (int i = 0; i < H + V; i++) {
            groups.computeIfAbsent(find(uf, i), k -> new ArrayList<>()).add(i);
        }
        List<int[]> out = new ArrayList<>();
        for (List<Integer> g : groups.values()) {
            int[] arr = new int[g.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = g.get(i);
            }
            out.add(arr);
        }
        return out;
    }

    private static boolean intersects(Line h, Line v) {
        return v.a >= h.b1 - HIT_TOL && v.a <= h.b2 + HIT_TOL
                && h.a >= v.b1 - HIT_TOL && h.a <= v.b2 + HIT_TOL;
    }

    private static int find(int[] uf, int x) {
        while (uf[x] != x) {
            // Path halving flattens the tree while it searches, which keeps repeated finds short.
            uf[x] = uf[uf[x]];
            x = uf[x];
        }
        return x;
    }

    private static void union(int[] uf, int a, int b) {
        uf[find(uf, a)] = find(uf, b);
    }

    /**
     * Cluster component rules into edge positions and build the grid; null
     * when the component is not a real multi-cell table.
     */
    private static TableModel buildGrid(int[] members, List<Line> hLines, List<Line> vLines) {
        int H = hLines.size();
        List<Double> ys = new ArrayList<>();
        List<Double> xs = new ArrayList<>();
        for (int idx : members) {
            if (idx < H) {
                ys.add(hLines.get(idx).a);
            } else {
                xs.add(vLines.get(idx - H).a);
            }
        }
        // A component with only one orientation gets an empty edge array and is rejected below.
        double[] rowEdges = clusterEdges(ys);
        double[] colEdges = clusterEdges(xs);
        // Require a full lattice: at least 2 rows and 2 columns (2x2 grid)
        if (rowEdges.length < 3 || colEdges.length < 3) {
            return null;
        }
        TableModel t = new TableModel();
        t.rowEdges = rowEdges;
        t.colEdges = colEdges;
        t.x = colEdges[0];
        t.y = rowEdges[0];
        t.w = colEdges[colEdges.length - 1] - colEdges[0];
        t.h = rowEdges[rowEdges.length - 1] - rowEdges[0];
        // Grids narrower than 20 or shorter than 12 in page units are rejected after edge
        // clustering.
        if (t.w < 20 || t.h < 12) { // too small to be a table worth emitting
            return null;
        }
        int rows = rowEdges.length - 1;
        int cols = colEdges.length - 1;
        @SuppressWarnings("unchecked")
        List<TextRun>[][] cr = new List[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                cr[i][j] = new ArrayList<>();
            }
        }
        t.cellRuns = cr;
        return t;
    }

    /**
     * Average chains of positions no more than SNAP apart into single edges,
     * sorted ascending.
     */
    private static double[] clusterEdges(List<Double> values) {
        if (values.isEmpty()) {
            return new double[0];
        }
        Collections.sort(values);
        List<Double> edges = new ArrayList<>();
        double sum = values.get(0);
        double cnt = 1;
        double last = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            double v = values.get(i);
            if (v - last <= SNAP) {
                sum += v;
                cnt++;
            } else {
                edges.add(sum / cnt);
                sum = v;
                cnt = 1;
            }
            last = v;
        }
        edges.add(sum / cnt);
        double[] r = new double[edges.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = edges.get(i);
        }
        return r;
    }

    /* ---------------------------------------------------------------------
     * Text assignment: cell = rowEdges/colEdges span containing origin (e, f)
     * --------------------------------------------------------------------- */

    /**
     * Bind visible text runs whose origin lies inside this grid to its cells.
     * Returns false (leaving runs unconsumed) when the grid holds too few filled cells.
     */
    private static boolean assignRuns(TableModel t, List<TextRun> runs, List<TextRun> consumed) {
        List<TextRun> mine = new ArrayList<>();
        List<Double> sizes = new ArrayList<>();
        int seq = Integer.MAX_VALUE;
        // A run is placed only by its origin (e, f); a run that spills across cell borders stays
        // in its origin cell.
        for (TextRun r : runs) {
            if (r.invisible || r.text == null || r.text.isBlank()
                    || consumed.contains(r) || mine.contains(r)) {
                continue;
            }
            int col = edgeIndex(t.colEdges, r.e);
            int row = edgeIndex(t.rowEdges, r.f);
            if (col < 0 || row < 0) {
                continue;
            }
            t.cellRuns[row][col].add(r);
            mine.add(r);
            sizes.add(Double.valueOf(r.fontEmPx));
            seq = Math.min(seq, r.seq);
        }
        int nonEmpty = 0;
        int totalCells = 0;
        for (List<TextRun>[] rowArr : t.cellRuns) {
            for (List<TextRun> cell : rowArr) {
                totalCells++;
                if (!cell.isEmpty()) {
                    nonEmpty++;
                }
            }
        }
        // Both thresholds must hold. For example, a 4x4 grid needs at least max(3, 4.8) non-empty
        // cells, which means 5.
        if (nonEmpty < MIN_CELLS || nonEmpty < MIN_FILL_RATIO * totalCells) {
            return false;
        }
        consumed.addAll(mine);
        Collections.sort(sizes);
        // Upper median: with 4 sizes the element at index 2 is used. The default of 12 applies
        // only when no sizes were collected.
        t.fontPx = sizes.isEmpty() ? 12 : sizes.get(sizes.size() / 2);
        t.seq = seq == Integer.MAX_VALUE ? 0 : seq;
        return true;
    }

    /**
     * Index of the lattice span [edges[i], edges[i+1]) containing p, or -1
     * outside the table.
     */
    private static int edgeIndex(double[] edges, double p) {
        // Both outer edges are inclusive, so a point lying exactly on the frame still falls in a
        // cell.
        if (p < edges[0] || p > edges[edges.length - 1]) {
            return -1;
        }
        for (int i = 0; i < edges.length - 1; i++) {
            if (p >= edges[i] && p < edges[i + 1]) {
                return i;
            }
        }
        return edges.length - 2; // p == outer right/bottom edge
    }
}
