/*
 * Finds ruled tables from drawn line segments ("rules") and positioned text runs, and turns each
 * into a Table with spans, a header-row count and column alignment. Each rule is an array {x0, y0,
 * x1, y1} with an optional colour at index 4, and a rule counts as horizontal when it is at least
 * as wide as it is tall. detectAll cleans the rules and splits them into connected groups. For
 * each group it derives row and column edges, recursively cutting the group where its layout
 * changes, then bins runs into cells and computes borders and merges into a RawTable. The
 * candidates are then grown, pruned and converted; the merge steps after computeMerges rely on the
 * colSpan, vMerge and origin arrays it fills in.
 */
package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All methods are static; the only state kept between calls is the font cache used to measure word
 * widths.
 */
final class TableDetector {

    /**
     * Tolerance in points shared by rule connectivity, edge clustering, border lookups, run
     * banding and seam tests, so changing it shifts all of them together.
     */
    private static final double TOL = 3.0;
    /** Minimum outward reach for an outer column extension; also the shortest
     *  vertical piece kept when splitting rules at a seam. */
    private static final double OUTER_MIN_GAP = 6.0;
    /** Largest accepted outer column extension. */
    private static final double OUTER_MAX_GAP = 400.0;
    /** Allowed spread of the extension points found at the different row edges. */
    private static final double OUTER_CONSISTENCY_TOL = 12.0;
    /** Horizontal distance beyond the table within which rules are considered
     *  for an outer column extension. */
    private static final double OUTER_SEARCH_MARGIN = 400.0;
    /** A word wider than this many times its cell width does not fit the cell. */
    private static final double UNFIT_WIDTH_FACTOR = 2.0;

    private TableDetector() { }

    /**
     * Returns the accepted tables from top to bottom. The steps run in a fixed order: rule
     * cleanup, per-group detection, sorting, header growth, wrapper removal, then per-candidate
     * filters and conversion.
     */
    static List<Table> detectAll(List<PosRun> runs, List<double[]> rules, List<double[]> fills,
                                 double pageWidthPt, double pageHeightPt, boolean bodyIsMonospace) {
        // Underlines are removed before open bottoms are closed, so the added bottom rules are
        // computed from the filtered set.
        List<double[]> cleanRules = closeOpenBottoms(withoutFormUnderlines(rules, runs));
        List<RawTable> candidates = new ArrayList<>();

        // Each connected group of rules is detected on its own, so tables drawn apart from each
        // other never share one grid.
        for (List<double[]> comp : components(cleanRules)) {
            splitAndDetect(comp, runs, candidates, 0);
        }
        // Sorting by the first row edge puts candidates in ascending y, which is the output order.
        candidates.sort((a, b) -> Double.compare(a.rowEdges[0], b.rowEdges[0]));

        // Growth runs before the wrapper check, so grown grids take part in that check with their
        // grown extents.
        growHeaderOnlyGrids(candidates, cleanRules, runs);
        dropCoarseWrapperGrids(candidates);

        List<Table> out = new ArrayList<>();
        for (RawTable rt : candidates) {
            // A one-column grid holding a cell with more than two baselines is skipped before
            // conversion.
            if (singleColumnMegaCell(rt)) continue;
            Table t = toTable(rt, bodyIsMonospace);
            // The repeated-text test needs converted cells, so it runs after toTable; a null
            // result is skipped.
            if (t != null && !oneCellTextDominates(t)) out.add(t);
        }
        return out;
    }

    /**
     * Groups rules by flood fill: two rules connect when their boxes overlap or lie within TOL of
     * each other on both axes, and connection is transitive. Each rule is popped once and compared
     * with every unassigned rule, so the cost grows with the square of the rule count. Groups are
     * numbered in the order of their first rule. Example: {0,0,100,0} and {101,0,101,50} join,
     * since 100 >= 101 - 3 on x and the y ranges overlap.
     */
    private static List<List<double[]>> components(List<double[]> rules) {
        int n = rules.size();
        int[] comp = new int[n];
        // -1 marks a rule not yet assigned to a group.
        Arrays.fill(comp, -1);
        int nComp = 0;
        for (int i = 0; i < n; i++) {
            if (comp[i] != -1) continue;
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            stack.push(i);
            comp[i] = nComp;
            while (!stack.isEmpty()) {
                int k = stack.pop();
                double[] a = rules.get(k);
                for (int j = 0; j < n; j++) {
                    if (comp[j] != -1) continue;
                    double[] b = rules.get(j);
                    // Box overlap test with TOL slack; rules separated by more than TOL on either
                    // axis stay apart unless a chain of other rules links them.
                    if (a[0] - TOL <= b[2] && b[0] - TOL <= a[2]
                            && a[1] - TOL <= b[3] && b[1] - TOL <= a[3]) {
                        comp[j] = nComp;
                        stack.push(j);
                    }
                }
            }
            nComp++;
        }
        List<List<double[]>> out = new ArrayList<>();
        for (int c = 0; c < nComp; c++) out.add(new ArrayList<>());
        for (int i = 0; i < n; i++) out.get(comp[i]).add(rules.get(i));
        return out;
    }

    /**
     * Detects one grid, then, for up to four levels of recursion, looks for a seam where the
     * layout changes and re-runs detection on the rules above and below it. If at least one half
     * yields a table, the halves' tables replace the whole; otherwise the unsplit grid is kept.
     * Nothing is added when detectCore rejects the rules.
     */
    private static void splitAndDetect(List<double[]> rules, List<PosRun> runs, List<RawTable> out, int depth) {
        RawTable t = detectCore(rules, runs);
        if (t == null) return;
        double seamY = depth < 4 ? findSeamY(t, rules) : Double.NaN;
        if (!Double.isNaN(seamY)) {
            List<double[]> top = new ArrayList<>();
            List<double[]> bottom = new ArrayList<>();
            for (double[] r : rules) {
                boolean horizontal = (r[2] - r[0]) >= (r[3] - r[1]);
                if (horizontal) {
                    double cy = (r[1] + r[3]) / 2.0;
                    // Horizontal rules lying on the seam go to both halves, so each half keeps
                    // that edge as its closing rule.
                    if (Math.abs(cy - seamY) <= TOL) {
                        top.add(r); bottom.add(r);
                    } else if (cy < seamY) {
                        top.add(r);
                    } else {
                        bottom.add(r);
                    }
                } else {
                    // Vertical rules are clipped at the seam and a piece shorter than
                    // OUTER_MIN_GAP is dropped. Example: a vertical from 195 to 300 with the seam
                    // at 200 gives no top piece (5 < 6) and a bottom piece from 200 to 300.
                    if (Math.min(r[3], seamY) - r[1] >= OUTER_MIN_GAP) {
                        top.add(new double[]{r[0], r[1], r[2], Math.min(r[3], seamY)});
                    }
                    if (r[3] - Math.max(r[1], seamY) >= OUTER_MIN_GAP) {
                        bottom.add(new double[]{r[0], Math.max(r[1], seamY), r[2], r[3]});
                    }
                }
            }
            // The output size is remembered to tell whether either half produced a table.
            int before = out.size();
            splitAndDetect(top, runs, out, depth + 1);
            splitAndDetect(bottom, runs, out, depth + 1);
            if (out.size() > before) return;
        }
        out.add(t);
    }

    /**
     * Returns the first interior row edge, scanning top to bottom, where the grid looks like two
     * stacked tables, or NaN. At least four rows are needed. Two tests are tried per edge: which
     * interior column edges carry a vertical rule at mid-row above versus below, and the
     * horizontal extent of all rules wholly above versus wholly below.
     */
    private static double findSeamY(RawTable t, List<double[]> rules) {
        int rows = t.rows(), cols = t.cols();
        if (rows < 4) return Double.NaN;
        List<double[]> hs = new ArrayList<>();                                 // {cy, xL, xR}
        List<double[]> vs = new ArrayList<>();                                 // {cx, yT, yB}
        for (double[] r : rules) {
            if ((r[2] - r[0]) >= (r[3] - r[1]))
                hs.add(new double[]{(r[1] + r[3]) / 2.0, r[0], r[2]});
            else
                vs.add(new double[]{(r[0] + r[2]) / 2.0, r[1], r[3]});
        }
        for (int k = 1; k <= rows - 1; k++) {
            double y = t.rowEdges[k];
            Set<Integer> above = new HashSet<>();
            Set<Integer> below = new HashSet<>();
            // Mid-heights of the rows just above and just below the edge, where vertical rules are
            // probed.
            double midAbove = (t.rowEdges[k - 1] + t.rowEdges[k]) / 2.0;
            double midBelow = (t.rowEdges[k] + t.rowEdges[k + 1]) / 2.0;
            // Only interior column edges are probed; the outer edges stay out of both sets.
            for (int c = 1; c < cols; c++) {
                if (vLineAt(vs, t.colEdges[c], midAbove)) above.add(c);
                if (vLineAt(vs, t.colEdges[c], midBelow)) below.add(c);
            }
            // The vertical layouts differ only when both rows have some interior vertical and none
            // of them shares a column edge.
            if (!above.isEmpty() && !below.isEmpty() && Collections.disjoint(above, below)) {
                // A seam is taken when the counts differ, when the layout below holds for one more
                // row, or when the layout above held one row earlier; equal counts with no
                // repetition on either side are not enough.
                boolean cardinalityDiffers = above.size() != below.size();
                boolean belowStable = false;
                // The second row below exists only while k + 1 is still a row index, which keeps
                // rowEdges[k + 2] in range.
                if (k + 1 <= rows - 1) {
                    double mid2 = (t.rowEdges[k + 1] + t.rowEdges[k + 2]) / 2.0;
                    for (int c : below) {
                        if (vLineAt(vs, t.colEdges[c], mid2)) { belowStable = true; break; }
                    }
                }
                boolean aboveStable = false;
                if (k - 2 >= 0) {
                    double mid2 = (t.rowEdges[k - 2] + t.rowEdges[k - 1]) / 2.0;
                    for (int c : above) {
                        if (vLineAt(vs, t.colEdges[c], mid2)) { aboveStable = true; break; }
                    }
                }
                if (cardinalityDiffers || belowStable || aboveStable) return y;
            }
            // Outer and inner extremes of the left and right ends of horizontal rules above and
            // below the edge; with no rule on a side, the starting values make aMax > aMin or bMax
            // > bMin fail.
            double aMin = Double.MAX_VALUE, aMax = -Double.MAX_VALUE, bMin = Double.MAX_VALUE, bMax = -Double.MAX_VALUE;
            double aMinHi = -Double.MAX_VALUE, aMaxLo = Double.MAX_VALUE, bMinHi = -Double.MAX_VALUE, bMaxLo = Double.MAX_VALUE;
            for (double[] h : hs) {
                if (h[0] < y - TOL) { aMin = Math.min(aMin, h[1]); aMinHi = Math.max(aMinHi, h[1]); aMax = Math.max(aMax, h[2]); aMaxLo = Math.min(aMaxLo, h[2]); }
                else if (h[0] > y + TOL) { bMin = Math.min(bMin, h[1]); bMinHi = Math.max(bMinHi, h[1]); bMax = Math.max(bMax, h[2]); bMaxLo = Math.min(bMaxLo, h[2]); }
            }
            // Each side's rules must share their left ends within 8 pt and their right ends within
            // 8 pt, then the sides must differ by more than 8 pt on the left or the right.
            // Example: rules above spanning 50 to 300 and below spanning 50 to 200 differ by 100
            // on the right, so the edge is a seam.
            boolean consistent = aMinHi - aMin <= 8 && aMax - aMaxLo <= 8
                    && bMinHi - bMin <= 8 && bMax - bMaxLo <= 8;
            if (consistent && aMax > aMin && bMax > bMin
                    && (Math.abs(aMin - bMin) > 8 || Math.abs(aMax - bMax) > 8)) return y;
        }
        return Double.NaN;
    }

    /**
     * Drops each horizontal rule that has a non-blank run ending no more than 2 pt past the rule's
     * start, with its y from 14 pt above to 1 pt below the rule. It acts only when no rule is
     * taller than wide; otherwise the given list is returned unchanged. Example: a run ending at
     * x=98 with y=199 drops a rule starting at x=100 at y=200.
     */
    static List<double[]> withoutFormUnderlines(List<double[]> rules, List<PosRun> runs) {
        for (double[] r : rules) if ((r[2] - r[0]) < (r[3] - r[1])) return rules;
        List<double[]> out = new ArrayList<>(rules.size());
        for (double[] r : rules) {
            double y = (r[1] + r[3]) / 2.0;
            boolean leftPrefix = false;
            for (PosRun t : runs) {
                if (t.text == null || t.text.isBlank()) continue;
                if (t.y <= y + 1.0 && t.y >= y - 14.0 && t.x + t.width <= r[0] + 2.0) {
                    leftPrefix = true; break;
                }
            }
            if (!leftPrefix) out.add(r);
        }
        return out;
    }

    /**
     * Adds a horizontal rule under a group of at least three tall verticals (taller than wide, 20
     * pt or more) whose bottoms end together. Verticals are grouped greedily by bottom end within
     * 3 pt of the group's first member. A group gets a rule when no horizontal rule over its x
     * range starts at or below 3 pt above the common bottom, and the lowest horizontal rule above
     * that lies at least 20 pt higher. Example: columns ending at y=500 with the last row rule at
     * 460 get a rule at 500 from their leftmost to rightmost x.
     */
    private static List<double[]> closeOpenBottoms(List<double[]> rules) {
        List<double[]> verts = new ArrayList<>();
        for (double[] r : rules)
            if ((r[3] - r[1]) > (r[2] - r[0]) && (r[3] - r[1]) >= 20.0) verts.add(r);
        // With fewer than three tall verticals no group can form, so the input is returned as is.
        if (verts.size() < 3) return rules;
        // The input list is copied only when the first rule is added.
        List<double[]> out = null;

        boolean[] used = new boolean[verts.size()];
        for (int i = 0; i < verts.size(); i++) {
            if (used[i]) continue;
            List<double[]> group = new ArrayList<>();
            for (int j = i; j < verts.size(); j++) {
                if (!used[j] && Math.abs(verts.get(j)[3] - verts.get(i)[3]) <= 3.0) {
                    used[j] = true;
                    group.add(verts.get(j));
                }
            }
            if (group.size() < 3) continue;
            double endY = 0, minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
            for (double[] v : group) { endY = Math.max(endY, v[3]); minX = Math.min(minX, v[0]); maxX = Math.max(maxX, v[2]); }
            boolean open = true;
            for (double[] r : rules) {
                if ((r[2] - r[0]) >= (r[3] - r[1]) && r[1] >= endY - 3.0 && r[0] <= maxX && r[2] >= minX) {
                    open = false; break;
                }
            }
            // -1 means no horizontal rule above the bottom crosses the group's range, and then no
            // rule is added.
            double lastEdge = -1.0;
            for (double[] r : rules)
                if ((r[2] - r[0]) >= (r[3] - r[1]) && r[1] < endY - 3.0
                        && r[0] <= maxX && r[2] >= minX)
                    lastEdge = Math.max(lastEdge, r[1]);
            
            if (open && lastEdge >= 0.0 && endY - lastEdge >= 20.0) {
                if (out == null) out = new ArrayList<>(rules);
                out.add(new double[]{minX, endY, maxX, endY});
            }
        }
        return out != null ? out : rules;
    }

    /**
     * Builds one RawTable from a group of rules, or returns null. Colour filtering, edge
     * clustering, wide-column splitting and outer extension define the grid; size and reach checks
     * can reject it; runs are then binned into cells and merges, synthetic spans, phantom splits
     * and the word-fit check run in that order. At least four rules and one run are needed.
     */
    private static RawTable detectCore(List<double[]> rules, List<PosRun> runs) {
        if (rules.size() < 4 || runs.isEmpty()) return null;

        // Colour class the grid's rules must share: set only when the topmost and bottommost
        // coloured horizontal rules are both grey or both coloured; null disables colour
        // filtering.
        Boolean anchorAchromatic = null;
        {
            double topY = Double.MAX_VALUE, botY = -Double.MAX_VALUE;
            int topRgb = -1, botRgb = -1;
            for (double[] r : rules) {
                // A rule without a colour slot or with a negative colour has no known colour.
                if (r.length <= 4 || (int) r[4] < 0) continue;
                if ((r[2] - r[0]) < (r[3] - r[1])) continue;                 
                double y = (r[1] + r[3]) / 2.0;
                if (y < topY) { topY = y; topRgb = (int) r[4]; }
                if (y > botY) { botY = y; botRgb = (int) r[4]; }
            }
            if (topRgb >= 0 && botRgb >= 0 && isAchromatic(topRgb) == isAchromatic(botRgb))
                anchorAchromatic = isAchromatic(topRgb);
        }
        List<Double> horizY = new ArrayList<>();      
        List<Double> vertX = new ArrayList<>();       
        // Vertical rules give the column x positions and the vertical extent that horizontal rules
        // must fall within.
        double vMinY = Double.MAX_VALUE, vMaxY = -Double.MAX_VALUE;
        for (double[] r : rules) {
            if ((r[2] - r[0]) >= (r[3] - r[1])) continue;                      
            if (anchorAchromatic != null && r.length > 4 && (int) r[4] >= 0
                    && isAchromatic((int) r[4]) != anchorAchromatic) continue;
            vertX.add((r[0] + r[2]) / 2.0); vMinY = Math.min(vMinY, r[1]); vMaxY = Math.max(vMaxY, r[3]);
        }
        double hMinX = Double.MAX_VALUE, hMaxX = -Double.MAX_VALUE;
        for (double[] r : rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            if (w < h) continue;                                              
            if (anchorAchromatic != null && r.length > 4 && (int) r[4] >= 0
                    && isAchromatic((int) r[4]) != anchorAchromatic) continue;
            double y = (r[1] + r[3]) / 2.0;
            // When verticals exist, horizontal rules more than 12 pt above or below their extent
            // are left out of the row edges.
            if (!vertX.isEmpty() && (y < vMinY - 12 || y > vMaxY + 12)) continue;   

            horizY.add(y); hMinX = Math.min(hMinX, r[0]); hMaxX = Math.max(hMaxX, r[2]);
        }
        
        // Row and column edges are the clustered rule centres in ascending order.
        double[] rowEdges = cluster(horizY);
        double[] colEdges = cluster(vertX);

        List<Double> syntheticEdges = new ArrayList<>();
        List<Double> twoColEdges = new ArrayList<>();
        // syntheticEdges collects column edges taken from text alignment rather than rules;
        // twoColEdges holds the subset found by the two-column vote, which applySyntheticSpans
        // treats more leniently.
        colEdges = subSplitWideColumns(colEdges, rowEdges, runs, syntheticEdges, twoColEdges);

        colEdges = extendOuterColumnsToHorizontalExtent(colEdges, rowEdges, rules, anchorAchromatic);
        // A grid needs at least one row and one column, and a single cell (two edges each way) is
        // rejected.
        if (rowEdges.length < 2 || colEdges.length < 2) return null;
        if (rowEdges.length < 3 && colEdges.length < 3) return null;

        double x0 = colEdges[0], x1 = colEdges[colEdges.length - 1];
        double y0 = rowEdges[0], y1 = rowEdges[rowEdges.length - 1];
        // Grids narrower than 20 pt or shorter than 12 pt are rejected.
        if (x1 - x0 < 20.0) return null;
        if (y1 - y0 < 12.0) return null;
        // Horizontal rules must reach within 6 pt of both outer column edges, and vertical rules
        // within 6 pt of both outer row edges.
        if (hMinX > x0 + 6 || hMaxX < x1 - 6) return null;
        if (vMinY > y0 + 6 || vMaxY < y1 - 6) return null;

        RawTable t = new RawTable();
        t.colEdges = colEdges;
        t.rowEdges = rowEdges;
        int rows = t.rows(), cols = t.cols();
        for (int i = 0; i < rows; i++) {
            List<List<PosRun>> row = new ArrayList<>();
            for (int j = 0; j < cols; j++) row.add(new ArrayList<>());
            t.cells.add(row);
        }
        // total counts every visible run with text passed in, not only those near the grid, so
        // coverageFrac is the share of all input text placed in this grid.
        int inside = 0, total = 0;
        for (PosRun r : runs) {
            if (r.invisible || r.text == null || r.text.isEmpty()) continue;
            total++;
            
            // A run is placed by its horizontal centre and by y raised by 0.3 of its font size; a
            // 10 pt run at y=200 is tested at y=197.
            double cx = r.x + r.width / 2.0, cy = r.y - 0.3 * r.fontSizePt;
            if (cy < y0 - TOL || cy > y1 + TOL) continue;
            if (cx < x0 - TOL || cx > x1 + TOL) {
                if (r.x < x0 - TOL || r.x > x1 + TOL) continue;             // outside the grid → prose
                cx = r.x;                                                   // spillover: band by start
            }
            // band tries exact bands first, then bands widened by TOL; -1 means the point fits
            // none.
            int col = band(colEdges, cx), rowIdx = band(rowEdges, cy);
            if (col < 0 || rowIdx < 0) continue;
            t.cells.get(rowIdx).get(col).add(r);
            inside++;
        }
        // singleColumnMegaCell later reads coverageFrac.
        t.coverageFrac = total == 0 ? 0.0 : (double) inside / total;
        sortCellsReadingOrder(t.cells);
        // computeMerges must come first: the next two steps return early without colSpan, and the
        // word-fit check reads the spans.
        computeMerges(t, rules, syntheticEdges);
        applySyntheticSpans(t, syntheticEdges, twoColEdges);
        mergePhantomRowSplits(t);
        if (hasUnfittableTextColumns(t)) return null;
        return t;
    }

    /**
     * Sorts each cell's runs with PosRun.sortReadingOrder, passing a pairwise tolerance of half
     * the larger font size, at least 0.5. Example: runs of 10 pt and 12 pt get a tolerance of 6.
     */
    private static void sortCellsReadingOrder(List<List<List<PosRun>>> cells) {
        for (List<List<PosRun>> row : cells)
            for (List<PosRun> cell : row)
                PosRun.sortReadingOrder(cell, (a, b) -> 0.5 * Math.max(Math.max(a.fontSizePt, b.fontSizePt), 1.0));
    }

    /**
     * Adds column edges inside a wide column where its text shows columns of its own. A column
     * qualifies when it is at least 100 pt wide and either twice the average width or the grid's
     * only column. Split points come from the first two text rows, then from those two rows
     * joined, then, for one-column grids, from starts recurring in most rows or a two-column vote.
     * Each edge added is also appended to syntheticOut, and to twoColEdgesOut when it came from
     * the vote. The input array is returned when nothing is added.
     */
    private static double[] subSplitWideColumns(double[] colEdges, double[] rowEdges, List<PosRun> runs, List<Double> syntheticOut, List<Double> twoColEdgesOut) {
        if (colEdges.length < 2 || rowEdges.length < 3) return colEdges;
        double y0 = rowEdges[0], y1 = rowEdges[rowEdges.length - 1];
        double total = colEdges[colEdges.length - 1] - colEdges[0];
        double avgW = total / (colEdges.length - 1);
        List<Double> out = new ArrayList<>();
        out.add(colEdges[0]);
        for (int j = 0; j + 1 < colEdges.length; j++) {
            double left = colEdges[j], right = colEdges[j + 1];
            double w = right - left;
            // Example: edges 0, 50 and 300 give an average width of 150, so the 250 pt column
            // qualifies (250 >= 100 and 250 >= 300 fails, but not the 2x test: 250 < 300), hence
            // only a column of 300 pt or more would split here.
            if (w >= 100.0 && (w >= 2.0 * avgW || colEdges.length == 2)) {
                java.util.Map<Long, List<PosRun>> byRow = new java.util.TreeMap<>();
                for (PosRun r : runs) {
                    if (r.invisible || r.text == null || r.text.isBlank()) continue;
                    if (r.y < y0 || r.y > y1) continue;
                    double cx = r.x + r.width / 2.0;
                    if (cx < left || cx > right) continue;
                    // Runs are grouped into 3 pt y bins kept in ascending order by the TreeMap;
                    // one visual line whose runs straddle a bin boundary lands in two neighbouring
                    // groups, which the fallback below rejoins.
                    byRow.computeIfAbsent(Math.round(r.y / 3.0), k -> new ArrayList<>()).add(r);
                }
                List<Double> best = null;
                boolean bestIsTwoCol = false;
                int rowIdx = -1;
                for (List<PosRun> rowRuns : byRow.values()) {
                    rowIdx++;
                    // Only the first two groups, the topmost text in the column, are read for
                    // start positions.
                    if (rowIdx > 1) break;
                    // Starts within 8 pt of one already seen count once; after sorting, a start
                    // less than 25 pt after the last kept one is dropped.
                    List<Double> starts = new ArrayList<>();
                    for (PosRun r : rowRuns) {
                        boolean seen = false;
                        for (double x : starts) if (Math.abs(x - r.x) <= 8.0) { seen = true; break; }
                        if (!seen) starts.add(r.x);
                    }
                    starts.sort(Double::compare);
                    List<Double> spaced = new ArrayList<>();
                    for (double x : starts)
                        if (spaced.isEmpty() || x - spaced.get(spaced.size() - 1) >= 25.0)
                            spaced.add(x);
                    // At least three spaced starts are needed, and the group with more starts
                    // wins.
                    if (spaced.size() >= 3 && (best == null || spaced.size() > best.size()))
                        best = spaced;
                }
                if (best == null || best.size() < 3) {
                    if (byRow.size() >= 2) {
                        java.util.Iterator<List<PosRun>> git = byRow.values().iterator();
                        List<PosRun> g1 = git.next(), g2 = git.next();
                        double ya = g1.get(0).y, yb = g2.get(0).y;
                        // The first two groups are joined only when their first runs lie within 9
                        // pt vertically, as neighbouring bins of one line do.
                        if (Math.abs(ya - yb) <= 9.0) {
                            List<PosRun> both = new ArrayList<>(g1);
                            both.addAll(g2);
                            List<Double> starts = new ArrayList<>();
                            for (PosRun r : both) {
                                boolean seen = false;
                                for (double x : starts) if (Math.abs(x - r.x) <= 8.0) { seen = true; break; }
                                if (!seen) starts.add(r.x);
                            }
                            starts.sort(Double::compare);
                            List<Double> spaced = new ArrayList<>();
                            for (double x : starts)
                                if (spaced.isEmpty() || x - spaced.get(spaced.size() - 1) >= 25.0)
                                    spaced.add(x);
                            if (spaced.size() >= 3) best = spaced;
                        }
                    }
                }
                // A split is dropped when, past the first two groups, there are at least three
                // groups and at least 60% of them start within 8 pt of the column's left edge.
                // Example: 5 remaining with 3 flush left gives 15 >= 15, so the split is dropped.
                if (best != null && best.size() >= 3) {
                    int flushLeft = 0, remaining = 0;
                    int gi = -1;
                    for (List<PosRun> rowRuns : byRow.values()) {
                        gi++;
                        if (gi <= 1) continue;              
                        remaining++;
                        double firstX = Double.MAX_VALUE;
                        for (PosRun r : rowRuns) firstX = Math.min(firstX, r.x);
                        if (firstX - left <= 8.0) flushLeft++;
                    }
                    if (remaining >= 3 && flushLeft * 5 >= remaining * 3) best = null;
                }
                // For a one-column grid with four or more groups, start positions are voted across
                // all groups.
                if (colEdges.length == 2 && byRow.size() >= 4) {
                    List<double[]> acc = new ArrayList<>();
                    List<Set<Integer>> accRows = new ArrayList<>();
                    int rowGroupIdx = -1;
                    for (List<PosRun> rowRuns : byRow.values()) {
                        rowGroupIdx++;
                        // voted lets each group count at most once per position cluster; a cluster
                        // keeps its smallest x.
                        Set<Integer> voted = new HashSet<>();
                        for (PosRun r : rowRuns) {
                            boolean found = false;
                            for (int k = 0; k < acc.size(); k++) {
                                if (Math.abs(acc.get(k)[0] - r.x) <= 6.0) {
                                    if (voted.add(k)) { acc.get(k)[1] += 1.0; accRows.get(k).add(rowGroupIdx); }
                                    acc.get(k)[0] = Math.min(acc.get(k)[0], r.x);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                acc.add(new double[]{r.x, 1.0});
                                Set<Integer> s = new HashSet<>(); s.add(rowGroupIdx);
                                accRows.add(s);
                                voted.add(acc.size() - 1);
                            }
                        }
                    }
                    // Example: 8 groups need max(4, ceil(4.8)) = 5 votes.
                    int need = Math.max(4, (int) Math.ceil(0.60 * byRow.size()));
                    List<Double> rec = new ArrayList<>();
                    for (double[] a : acc) if (a[1] >= need) rec.add(a[0]);
                    rec.sort(Double::compare);
                    List<Double> spacedRec = new ArrayList<>();
                    for (double x : rec)
                        if (spacedRec.isEmpty() || x - spacedRec.get(spacedRec.size() - 1) >= 25.0)
                            spacedRec.add(x);
                    // Recurring starts win when there are at least three and no fewer than the
                    // split already found.
                    if (spacedRec.size() >= 3 && (best == null || spacedRec.size() >= best.size())) {
                        best = spacedRec;
                    } else if (best == null || best.size() < 2) {
                        // Otherwise, with no split found, the two clusters with the most votes are
                        // tried as a two-column split; ties keep the earlier cluster.
                        double[] top1 = null, top2 = null;
                        int idx1 = -1, idx2 = -1;
                        for (int k = 0; k < acc.size(); k++) {
                            double[] a = acc.get(k);
                            if (top1 == null || a[1] > top1[1]) { top2 = top1; idx2 = idx1; top1 = a; idx1 = k; }
                            else if (top2 == null || a[1] > top2[1]) { top2 = a; idx2 = k; }
                        }
                        if (top1 != null && top2 != null) {
                            double xa = Math.min(top1[0], top2[0]), xb = Math.max(top1[0], top2[0]);
                            double gap = xb - xa;
                            Set<Integer> firstRows = accRows.get(idx1);
                            Set<Integer> secondRows = accRows.get(idx2);
                            int overlap = 0;
                            for (int rowGroup : firstRows)
                                if (secondRows.contains(rowGroup)) overlap++;
                            int union = firstRows.size() + secondRows.size() - overlap;
                            double coverage = (double) union / byRow.size();
                            int overlapCap = Math.max(1, (int) Math.round(0.25 * byRow.size()));
                            // Taken when the clusters seldom share a group, lie at least 80 pt and
                            // 30% of the column apart, and together cover 80% of the groups.
                            // Example: 10 groups, clusters at 50 (groups 0-5) and 200 (groups 4-9)
                            // in a 300 pt column: overlap 2 <= 3, gap 150 >= 90, coverage 1.0.
                            if (overlap <= overlapCap
                                    && gap >= 80.0
                                    && gap >= (right - left) * 0.30
                                    && coverage >= 0.80) {
                                List<Double> pair = new ArrayList<>();
                                pair.add(xa); pair.add(xb);
                                best = pair;
                                bestIsTwoCol = true;
                            }
                        }
                    }
                }
                if (best != null && best.size() >= 2) {
                    for (int k = 1; k < best.size(); k++) {
                        // Every start but the first becomes an edge 3 pt to its left, so the
                        // aligned text begins right of the edge; edges within 15 pt of the
                        // column's borders are skipped.
                        double edge = best.get(k) - 3.0;
                        if (edge > left + 15.0 && edge < right - 15.0) {
                            out.add(edge);
                            syntheticOut.add(edge);
                            if (bestIsTwoCol && twoColEdgesOut != null) twoColEdgesOut.add(edge);
                        }
                    }
                }
            }
            out.add(right);
        }
        if (out.size() == colEdges.length) return colEdges;
        double[] res = new double[out.size()];
        for (int i = 0; i < res.length; i++) res[i] = out.get(i);
        // Edges are returned in ascending order.
        Arrays.sort(res);
        return res;
    }

    /**
     * Adds an outer column on the left, the right or both when horizontal rules run consistently
     * past the outermost vertical; otherwise returns the input array. At least two column edges
     * and two rows are needed.
     */
    private static double[] extendOuterColumnsToHorizontalExtent(double[] colEdges, double[] rowEdges,
                                                                 List<double[]> rules, Boolean anchorAchromatic) {
        if (colEdges.length < 2 || rowEdges.length < 3) return colEdges;
        double newLeft  = extendOneSide(colEdges, rowEdges, rules, anchorAchromatic, true);
        double newRight = extendOneSide(colEdges, rowEdges, rules, anchorAchromatic, false);
        if (Double.isNaN(newLeft) && Double.isNaN(newRight)) return colEdges;

        List<Double> out = new ArrayList<>();
        if (!Double.isNaN(newLeft)) out.add(newLeft);
        for (double e : colEdges) out.add(e);
        if (!Double.isNaN(newRight)) out.add(newRight);
        double[] res = new double[out.size()];
        for (int i = 0; i < res.length; i++) res[i] = out.get(i);
        return res;
    }

    /**
     * Returns the new outer edge for one side, or NaN. At each row edge it takes the horizontal
     * rule touching the current outer edge that reaches furthest out, counting matches and those
     * reaching at least OUTER_MIN_GAP beyond. At least two extensions, making up three quarters of
     * the matches, must agree within OUTER_CONSISTENCY_TOL; the edge is the least far-reaching of
     * them and lies at most OUTER_MAX_GAP out. Example: left edge 100 with rules reaching 40, 42
     * and 45 gives 45.
     */
    private static double extendOneSide(double[] colEdges, double[] rowEdges, List<double[]> rules, Boolean anchorAchromatic, boolean left) {
        double oldEdge = left ? colEdges[0] : colEdges[colEdges.length - 1];
        double tableX0 = colEdges[0];
        double tableX1 = colEdges[colEdges.length - 1];
        int matched = 0;
        List<Double> extended = new ArrayList<>();
        for (double re : rowEdges) {
            Double best = null;
            for (double[] r : rules) {
                double w = r[2] - r[0], h = r[3] - r[1];
                if (w < h) continue;
                if (anchorAchromatic != null && r.length > 4 && (int) r[4] >= 0
                        && isAchromatic((int) r[4]) != anchorAchromatic) continue;
                double y = (r[1] + r[3]) / 2.0;
                if (Math.abs(y - re) > TOL) continue;
                if (r[2] < tableX0 - OUTER_SEARCH_MARGIN || r[0] > tableX1 + OUTER_SEARCH_MARGIN) continue;
                // The rule must pass through the current outer edge, within TOL.
                if (r[0] > oldEdge + TOL || r[2] < oldEdge - TOL) continue;
                double far = left ? r[0] : r[2];
                // Among the rules at this row edge, the end reaching furthest outward is kept.
                if (best != null && (left ? !(far < best) : !(far > best))) continue;
                best = far;
            }
            if (best == null) continue;
            matched++;
            double gap = left ? oldEdge - best : best - oldEdge;
            if (gap >= OUTER_MIN_GAP) extended.add(best);
        }
        // Example: 3 extensions out of 4 matched rows pass (3 >= 3); 2 of 4 fail.
        if (matched < 2 || extended.size() < 2 || extended.size() < 0.75 * matched) return Double.NaN;
        double furthest = extended.get(0), leastGenerous = extended.get(0);
        for (double v : extended) {
            if (left) { furthest = Math.min(furthest, v); leastGenerous = Math.max(leastGenerous, v); }
            else      { furthest = Math.max(furthest, v); leastGenerous = Math.min(leastGenerous, v); }
        }
        if (Math.abs(furthest - leastGenerous) > OUTER_CONSISTENCY_TOL) return Double.NaN;
        // The least generous end keeps the new column within every row's rule.
        double newEdge = leastGenerous;
        double gap = left ? oldEdge - newEdge : newEdge - oldEdge;
        if (gap > OUTER_MAX_GAP) return Double.NaN;

        double loX = left ? newEdge : tableX1;
        double hiX = left ? tableX0 : newEdge;
        double loY = rowEdges[0], hiY = rowEdges[rowEdges.length - 1];
        // Any vertical rule inside the new band that overlaps the grid's height cancels the
        // extension.
        for (double[] r : rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            if (w >= h) continue;
            double rx = (r[0] + r[2]) / 2.0;
            if (rx <= loX + TOL || rx >= hiX - TOL) continue;
            if (r[3] < loY - TOL || r[1] > hiY + TOL) continue;
            return Double.NaN;
        }
        return newEdge;
    }

    /**
     * True when at least four origin cells hold a word more than UNFIT_WIDTH_FACTOR times as wide
     * as the cell, which makes detectCore reject the grid. Absorbed slots (span 0) are skipped and
     * a spanning cell is measured across its whole span. Example: a 30 pt cell with a 70 pt word
     * counts.
     */
    private static boolean hasUnfittableTextColumns(RawTable t) {
        int rows = t.rows(), cols = t.cols();
        int flagged = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int span = t.colSpan == null ? 1 : t.colSpan[i][j];
                if (span <= 0) continue;                                     // continuation slot
                List<PosRun> cell = t.cells.get(i).get(j);
                double width = t.colEdges[Math.min(j + span, cols)] - t.colEdges[j];
                if (width <= 0) continue;
                double wordWidth = longestWordWidthPt(cell);
                // The count rises only for a word that is too wide, and the method returns as soon
                // as it reaches four.
                if (wordWidth > UNFIT_WIDTH_FACTOR * width && ++flagged >= 4) return true;
            }
        }
        return false;
    }

    /**
     * Splits text into alternating non-space and space tokens.
     */
    private static final java.util.regex.Pattern WORD_OR_SPACE =
            java.util.regex.Pattern.compile("\\S+|\\s+");
    /**
     * Runs whose y differs by more than this are on different lines.
     */
    private static final double SAME_LINE_TOL = 1.0;

    /**
     * Width of the longest word in a cell, where runs on the same line with no space between them
     * form one word. A new line or a whitespace token closes the current word. Example: runs "ab"
     * and "cd" at the same y measure as one word of their summed widths. Runs without text or with
     * a non-positive size are ignored.
     */
    private static double longestWordWidthPt(List<PosRun> cell) {
        double maxWidth = 0, curWidth = 0;
        boolean curOpen = false;
        Double prevY = null;
        for (PosRun r : cell) {
            if (r.text == null || r.text.isEmpty() || r.fontSizePt <= 0) continue;
            if (prevY != null && Math.abs(r.y - prevY) > SAME_LINE_TOL) {
                maxWidth = Math.max(maxWidth, curWidth);
                curWidth = 0; curOpen = false;
            }
            prevY = r.y;
            // A missing family falls back to the AWT logical font SansSerif.
            String fam = r.fontFamily == null || r.fontFamily.isBlank() ? "SansSerif" : r.fontFamily;
            java.util.regex.Matcher m = WORD_OR_SPACE.matcher(r.text);
            while (m.find()) {
                String tok = m.group();
                if (Character.isWhitespace(tok.charAt(0))) {
                    if (curOpen) maxWidth = Math.max(maxWidth, curWidth);
                    curWidth = 0; curOpen = false;
                } else {
                    // A failed measurement returns a negative width and adds nothing.
                    double segWidth = measureWidthPt(tok, fam, r.bold, r.italic, r.fontSizePt);
                    if (segWidth > 0) curWidth += segWidth;
                    curOpen = true;
                }
            }
        }
        if (curOpen) maxWidth = Math.max(maxWidth, curWidth);
        return maxWidth;
    }

    /**
     * Fonts at 100 pt keyed by family and style, reused across calls.
     */
    private static final java.util.Map<String, java.awt.Font> FONT_CACHE = new java.util.HashMap<>();
    /**
     * Identity transform with antialiasing and fractional metrics.
     */
    private static final java.awt.font.FontRenderContext FRC =
            new java.awt.font.FontRenderContext(null, true, true);

    /**
     * Measures with an AWT font at 100 pt and scales linearly: 500 at 100 pt gives 50 at 10 pt.
     * Any exception yields -1.
     */
    private static double measureWidthPt(String text, String family, boolean bold, boolean italic, double sizePt) {
        try {
            int style = (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
            java.awt.Font f = FONT_CACHE.computeIfAbsent(family + "|" + style, k -> new java.awt.Font(family, style, 100));
            return f.getStringBounds(text, FRC).getWidth() * sizePt / 100.0;
        } catch (Exception e) {
            return -1.0;
        }
    }

    /**
     * Fills t's border flags, vertical merges, column spans and origin pointers. A cell side is
     * drawn when a rule lies within TOL of that edge and covers the side's midpoint. vMerge is 0
     * for none, 1 for the top of a vertical group and 2 for a continuation; colSpan holds the span
     * at a group's first column and 0 on absorbed slots. Absorbed slots hand their runs to the
     * origin and are cleared, so each run stays in one cell.
     */
    private static void computeMerges(RawTable t, List<double[]> rules, List<Double> syntheticEdges) {
        int rows = t.rows(), cols = t.cols();
        List<double[]> hs = new ArrayList<>();                             // {cy, xL, xR}
        List<double[]> vs = new ArrayList<>();                             // {cx, yT, yB}
        for (double[] r : rules) {
            double w = r[2] - r[0], h = r[3] - r[1];
            if (w >= h) hs.add(new double[]{(r[1] + r[3]) / 2.0, r[0], r[2]});
            else        vs.add(new double[]{(r[0] + r[2]) / 2.0, r[1], r[3]});
        }
        t.colSpan = new int[rows][cols];
        t.vMerge = new int[rows][cols];
        t.bTop = new boolean[rows][cols];
        t.bBottom = new boolean[rows][cols];
        t.bLeft = new boolean[rows][cols];
        t.bRight = new boolean[rows][cols];

        // Every slot starts as its own origin; only merged slots are redirected.
        t.originRow = new int[rows][cols];
        t.originCol = new int[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                t.originRow[i][j] = i;
                t.originCol[i][j] = j;
            }
        }
        for (int i = 0; i < rows; i++) {
            double midY = (t.rowEdges[i] + t.rowEdges[i + 1]) / 2.0;
            for (int j = 0; j < cols; j++) {
                double midX = (t.colEdges[j] + t.colEdges[j + 1]) / 2.0;
                t.bLeft[i][j]   = vLineAt(vs, t.colEdges[j], midY);
                t.bRight[i][j]  = vLineAt(vs, t.colEdges[j + 1], midY);
                t.bTop[i][j]    = hLineAt(hs, t.rowEdges[i], midX);
                t.bBottom[i][j] = hLineAt(hs, t.rowEdges[i + 1], midX);
            }
        }
        // Each column is walked top to bottom, so a continuation finds its master already settled.
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                // Row 0 has no top to miss and the last row no bottom, so the outer border never
                // causes a vertical merge.
                boolean topAbsent    = i > 0        && !t.bTop[i][j];
                boolean bottomAbsent = i < rows - 1 && !t.bBottom[i][j];
                if (topAbsent) {
                    t.vMerge[i][j] = 2;
                    // The master is the nearest row above that is not itself a continuation, so a
                    // run of missing borders collects into one cell. Example: rows 1 and 2 both
                    // lacking a top border send their runs to row 0.
                    int master = i - 1;
                    while (master > 0 && t.vMerge[master][j] == 2) master--;
                    t.cells.get(master).get(j).addAll(t.cells.get(i).get(j));

                    t.cells.get(i).get(j).clear();
                    t.originRow[i][j] = master;
                    t.originCol[i][j] = j;
                } else if (bottomAbsent) {
                    // Only a cell whose top is drawn and whose bottom is missing starts a vertical
                    // group.
                    t.vMerge[i][j] = 1;
                }
            }
        }
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; ) {
                // A horizontal group starts at column 0, at a drawn left border or at a synthetic
                // edge.
                if (j > 0 && !t.bLeft[i][j] && !isSyntheticEdge(t.colEdges[j], syntheticEdges)) { j++; continue; }
                int span = 1;
                // The group grows while the right border is missing, stopping at synthetic edges
                // so text-derived columns are not absorbed here. Example: with no rule at the
                // second column edge in a row, colSpan becomes 2 at column 0 and 0 at column 1.
                while (j + span < cols && !t.bRight[i][j + span - 1] && !isSyntheticEdge(t.colEdges[j + span], syntheticEdges)) {
                    int k = j + span;
                    int target = i;
                    // In a continuation row the runs go up to the vertical master, since this
                    // row's cell in column j was emptied.
                    if (t.vMerge[target][j] == 2) {
                        while (target > 0 && t.vMerge[target][j] == 2) target--;
                    }
                    t.cells.get(target).get(j).addAll(t.cells.get(i).get(k));
                    t.cells.get(i).get(k).clear();
                    t.colSpan[i][k] = 0;

                    // A slot that is already a vertical continuation keeps its pointer up;
                    // resolveOrigin follows the chain later.
                    if (t.vMerge[i][k] != 2) {
                        t.originRow[i][k] = target;
                        t.originCol[i][k] = j;
                    }
                    span++;
                }
                t.colSpan[i][j] = span;
                j += span;
            }
        }

        // Appending during merges breaks reading order, so cells are sorted again.
        sortCellsReadingOrder(t.cells);
    }

    /**
     * True when x lies within 0.5 pt of a synthetic edge; null counts as none.
     */
    private static boolean isSyntheticEdge(double x, List<Double> synthetic) {
        if (synthetic != null) {
            for (double e : synthetic) if (Math.abs(x - e) <= 0.5) return true;
        }
        return false;
    }

    /**
     * In each row, merges cells across text-derived column edges that text crosses. Every visible
     * run in the row counts toward each synthetic edge's total, and crosses it when it extends
     * more than 2 pt past the edge on both sides. A lenient edge with more than three runs stays
     * open unless at least a third of them cross. Runs of marked edges join into one span.
     */
    private static void applySyntheticSpans(RawTable t, List<Double> synthetic,
                                            List<Double> lenientEdges) {
        if (synthetic.isEmpty() || t.colSpan == null) return;
        int cols = t.cols();

        for (int i = 0; i < t.rows(); i++) {
            boolean[] mergeEdge = new boolean[cols + 1];
            int[] crossCount = new int[cols + 1];
            int[] totalCount = new int[cols + 1];
            for (List<PosRun> cell : t.cells.get(i)) {
                for (PosRun r : cell) {
                    if (r.text == null || r.text.isBlank() || r.invisible) continue;
                    for (double e : synthetic) {
                        for (int k = 1; k < cols; k++) {
                            if (Math.abs(t.colEdges[k] - e) > 0.5) continue;    // not this edge
                            totalCount[k]++;
                            if (r.x < e - 2.0 && r.x + r.width > e + 2.0) crossCount[k]++;
                        }
                    }
                }
            }
            for (int k = 1; k < cols; k++) {
                if (crossCount[k] == 0) continue;                   // no run straddles: leave separate
                boolean lenient = lenientEdges != null && isSyntheticEdge(t.colEdges[k], lenientEdges);
                // Example: 6 runs with 1 crossing a lenient edge give 3 < 6, so the edge stays.
                if (totalCount[k] > 3 && lenient && crossCount[k] * 3 < totalCount[k]) continue;
                mergeEdge[k] = true;
            }
            for (int j = 0; j < cols; ) {
                // With edges 2 and 3 marked and j = 1, end becomes 3 and cells 1 to 3 merge.
                int end = j;
                while (end + 1 < cols && mergeEdge[end + 1]) end++;
                if (end == j) { j++; continue; }
                // Only slots with span exactly 1 may merge, so absorbed slots and multi-column
                // cells are never rearranged.
                boolean clean = true;
                for (int k = j; k <= end; k++) {
                    if (t.colSpan[i][k] != 1) { clean = false; break; }     // already merged — leave it alone
                }
                if (!clean) { j = end + 1; continue; }

                t.colSpan[i][j] = end - j + 1;
                for (int k = j + 1; k <= end; k++) {
                    t.colSpan[i][k] = 0;
                    t.cells.get(i).get(j).addAll(t.cells.get(i).get(k));
                    t.cells.get(i).get(k).clear();

                    // A vertical continuation keeps its pointer to its master.
                    if (t.vMerge == null || t.vMerge[i][k] != 2) {
                        t.originRow[i][k] = i;
                        t.originCol[i][k] = j;
                    }
                }
                PosRun.sortReadingOrder(t.cells.get(i).get(j), (a, b) -> 0.5 * Math.max(Math.max(a.fontSizePt, b.fontSizePt), 1.0));
                j = end + 1;
            }
        }
    }

    /**
     * Joins a cell with the next origin cell in its row when their text lines look like lines cut
     * by a column edge with no real border. Line matches are first counted on the unmerged cells
     * to mark corroborated columns; columns ruled on every live row are structural and never
     * merged across. A pair merges with two or more matching lines, or with one when the next
     * column is corroborated. After a merge the walk resumes past the absorbed cell, so the merged
     * cell is not compared again in that row.
     */
    private static void mergePhantomRowSplits(RawTable t) {
        if (t.colSpan == null || t.rows() < 1 || t.cols() < 2) return;
        int rows = t.rows(), cols = t.cols();
        int[][] origMatches = new int[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int k = 1; k < cols; k++) {
                List<PosRun> ol = t.cells.get(i).get(k - 1);
                List<PosRun> or = t.cells.get(i).get(k);
                origMatches[i][k] = (!ol.isEmpty() && !or.isEmpty())
                        ? phantomSplitLineMatches(ol, or) : 0;
            }

        // structural: a column edge with a left border on each of at least two live rows.
        boolean[] structural = new boolean[cols];
        if (t.bLeft != null) {
            for (int k = 1; k < cols; k++) {
                int live = 0, ruled = 0;
                for (int i = 0; i < rows; i++) {
                    if (t.colSpan[i][k] == 0) continue;
                    live++;
                    if (t.bLeft[i][k]) ruled++;
                }
                structural[k] = live >= 2 && ruled == live;
            }
        }
        boolean[] corroborated = new boolean[cols];
        // corroborated: some row shows at least two matching lines across this edge in the
        // unmerged layout, and the edge is not structural.
        for (int k = 1; k < cols; k++)
            for (int i = 0; i < rows; i++)
                if (origMatches[i][k] >= 2 && !structural[k]) { corroborated[k] = true; break; }
        for (int i = 0; i < rows; ) {
            int j = 0;
            while (j < cols) {
                if (t.colSpan[i][j] == 0) { j++; continue; }
                int next = j + t.colSpan[i][j];
                // The neighbour must be an origin inside the grid; otherwise the walk moves on.
                if (next >= cols || t.colSpan[i][next] == 0) { j = Math.max(next, j + 1); continue; }
                List<PosRun> left = t.cells.get(i).get(j);
                List<PosRun> right = t.cells.get(i).get(next);
                int matches = (!left.isEmpty() && !right.isEmpty())
                        ? phantomSplitLineMatches(left, right) : 0;
                boolean viaCorrob = matches >= 1 && matches < 2 && corroborated[next];
                if ((matches < 2 && !viaCorrob) || structural[next]) { j = next; continue; }
                left.addAll(right);
                right.clear();
                PosRun.sortReadingOrder(left, (p, c) -> 0.5 * Math.max(p.fontSizePt, 1.0));
                // The index after the absorbed cell is read before the spans are combined.
                int afterNext = next + t.colSpan[i][next];
                t.colSpan[i][j] += t.colSpan[i][next];
                if (t.vMerge == null || t.vMerge[i][next] != 2) { t.originRow[i][next] = i; t.originCol[i][next] = j; }
                t.colSpan[i][next] = 0;
                j = afterNext;
            }
            i++;
        }
    }

    /**
     * A leading marker such as "3.", "2.1)" or "a)" followed, after optional spaces, by a letter;
     * "10 items" does not match.
     */
    private static final java.util.regex.Pattern LIST_MARKER_HEAD =
            java.util.regex.Pattern.compile("^(?:\\d+(?:\\.\\d+)*[.)]|[a-zA-Z][.)])\\s*(?=\\p{L})");

    /**
     * Tells whether the left line can continue into the right line, using the text of runs within
     * half a font size of each line's y. An empty side counts as continuing. Sentence punctuation
     * ending the left text, an uppercase first letter on the right or a list marker on the right
     * mean separate lines. Example: "the quick" and "brown fox" continue; "done." and "next" do
     * not.
     */
    private static boolean readsAsOneSentence(List<PosRun> left, double ly, List<PosRun> right, double ry) {
        StringBuilder lt = new StringBuilder(), rt = new StringBuilder();
        for (PosRun r : left)  if (r.text != null && Math.abs(r.y - ly) <= 0.5 * Math.max(r.fontSizePt, 1.0)) lt.append(r.text);
        for (PosRun r : right) if (r.text != null && Math.abs(r.y - ry) <= 0.5 * Math.max(r.fontSizePt, 1.0)) rt.append(r.text);
        String ls = lt.toString().trim(), rs = rt.toString().trim();
        if (ls.isEmpty() || rs.isEmpty()) return true;
        if (".!?:;".indexOf(ls.charAt(ls.length() - 1)) >= 0) return false;
        if (Character.isUpperCase(rs.charAt(0))) return false;
        return !LIST_MARKER_HEAD.matcher(rs).find();
    }

    /**
     * Counts left lines that have a right line at the same y (within 0.4 font size) whose ink
     * starts 0 to maxGap after the left ink ends, where both lines hold a letter, the right line
     * does not open with a private-use glyph, and the texts read as one sentence. Each left line
     * counts at most once.
     */
    private static int phantomSplitLineMatches(List<PosRun> left, List<PosRun> right) {
        List<double[]> leftLines = cellInkLines(left);
        List<double[]> rightLines = cellInkLines(right);
        if (leftLines.isEmpty() || rightLines.isEmpty()) return 0;
        double fs = medianFontSize(left, right);
        // The allowed gap is 2.5 font sizes clamped to 4 to 20 pt: 6 pt text allows 15, 10 pt text
        // allows 20.
        double maxGap = Math.min(20.0, Math.max(4.0, 2.5 * fs));
        int matches = 0;
        for (double[] ll : leftLines)
            for (double[] rl : rightLines) {
                if (Math.abs(ll[0] - rl[0]) > 0.4 * Math.max(fs, 1.0)) continue;
                double gap = rl[1] - ll[2];
                if (!(gap >= 0 && gap <= maxGap)
                        || !hasLetter(left, ll[0]) || !hasLetter(right, rl[0])
                        || rightLineLeadsWithGlyphMarker(right, rl[0])
                        || !readsAsOneSentence(left, ll[0], right, rl[0])) continue;
                matches++;
                break;
            }
        return matches;
    }

    /**
     * True when the leftmost run on the line starts with a character in the Unicode Private Use
     * Area, U+E000 to U+F8FF.
     */
    private static boolean rightLineLeadsWithGlyphMarker(List<PosRun> right, double y) {
        PosRun leftmost = null;
        for (PosRun r : right) {
            if (r.text == null || r.text.isBlank()) continue;
            if (Math.abs(r.y - y) > 0.5 * Math.max(r.fontSizePt, 1.0)) continue;
            if (leftmost == null || r.x < leftmost.x) leftmost = r;
        }
        if (leftmost == null) return false;
        String txt = leftmost.text.trim();
        return !txt.isEmpty() && txt.charAt(0) >= '\uE000' && txt.charAt(0) <= '\uF8FF';
    }

    /**
     * True when a run within half its font size of y contains a letter.
     */
    private static boolean hasLetter(List<PosRun> cell, double y) {
        for (PosRun r : cell) {
            if (r.text == null) continue;
            if (Math.abs(r.y - y) > 0.5 * Math.max(r.fontSizePt, 1.0)) continue;
            for (int k = 0; k < r.text.length(); k++)
                if (Character.isLetter(r.text.charAt(k))) return true;
        }
        return false;
    }

    /**
     * Upper median of the positive font sizes in both cells; 7.0 when there are none.
     */
    private static double medianFontSize(List<PosRun> left, List<PosRun> right) {
        List<Double> sizes = new ArrayList<>();
        for (PosRun r : left)  if (r.fontSizePt > 0) sizes.add(r.fontSizePt);
        for (PosRun r : right) if (r.fontSizePt > 0) sizes.add(r.fontSizePt);
        if (sizes.isEmpty()) return 7.0;
        Collections.sort(sizes);
        return sizes.get(sizes.size() / 2);
    }

    /**
     * Builds one entry {y, inkLeft, inkRight} per text line of a cell. A run joins the first line
     * whose y is within half the run's font size, and its leading and trailing spaces are cut off
     * its extent in proportion to character count. Example: "  ab " at x=100 with width 50 gives
     * ink from 120 to 140.
     */
    private static List<double[]> cellInkLines(List<PosRun> cell) {
        List<double[]> lines = new ArrayList<>();
        for (PosRun run : cell) {
            if (run.text == null || run.text.isBlank()) continue;
            String txt = run.text;
            int len = txt.length(), lead = 0, trail = 0;
            while (lead < len && txt.charAt(lead) == ' ') lead++;
            while (trail < len - lead && txt.charAt(len - 1 - trail) == ' ') trail++;
            double ix0 = run.x, ix1 = run.x + run.width;
            if (lead + trail > 0 && len > 0) {
                ix0 = run.x + run.width * lead / len;
                ix1 = run.x + run.width * (len - trail) / len;
            }
            double[] ln = null;
            for (double[] cand : lines) {
                if (Math.abs(cand[0] - run.y) <= 0.5 * Math.max(run.fontSizePt, 1.0)) { ln = cand; break; }
            }
            if (ln == null) lines.add(new double[]{run.y, ix0, ix1});
            else { ln[1] = Math.min(ln[1], ix0); ln[2] = Math.max(ln[2], ix1); }
        }
        return lines;
    }

    /**
     * Tries to grow each one-row grid of three or more columns with at least 95% of cell sides
     * drawn into a table over the unruled text below it; a result replaces the candidate in place.
     */
    private static void growHeaderOnlyGrids(List<RawTable> out, List<double[]> rules, List<PosRun> runs) {
        for (int i = 0; i < out.size(); i++) {
            RawTable t = out.get(i);
            if (t.rows() != 1 || t.cols() < 3) continue;
            if (drawnFrac(t) < 0.95) continue;
            RawTable grown = growHeader(t, rules, runs, out);
            if (grown != null) out.set(i, grown);
        }
    }

    /**
     * Upper median font size of the header's non-blank runs; 0.0 when there are none, which turns
     * off the oversized filter.
     */
    private static double headerMedianFontSize(RawTable hdr) {
        List<Double> fs = new ArrayList<>();
        for (List<List<PosRun>> row : hdr.cells)
            for (List<PosRun> cell : row)
                for (PosRun r : cell)
                    if (r.text != null && !r.text.isBlank()) fs.add(r.fontSizePt);
        if (fs.isEmpty()) return 0.0;
        fs.sort(null);
        return fs.get(fs.size() / 2);
    }

    /**
     * A run more than twice the body size is left out of grown grids.
     */
    private static boolean oversized(PosRun r, double bodyFs) {
        return bodyFs > 0.0 && r.fontSizePt > 2.0 * bodyFs;
    }

    /**
     * Share of cell sides with a drawn border; 0.0 before borders are computed. Example: a fully
     * ruled 1x3 grid gives 12 of 12.
     */
    private static double drawnFrac(RawTable t) {
        if (t.bTop == null || t.bBottom == null || t.bLeft == null || t.bRight == null) return 0.0;
        int drawn = 0, sides = 0;
        for (int i = 0; i < t.rows(); i++) {
            for (int j = 0; j < t.cols(); j++) {
                boolean[] edges = {t.bTop[i][j], t.bBottom[i][j], t.bLeft[i][j], t.bRight[i][j]};
                for (boolean b : edges) { sides++; if (b) drawn++; }
            }
        }
        return sides == 0 ? 0.0 : (double) drawn / sides;
    }

    /**
     * Extends a header row downward over text lines aligned with its columns. The lower limit is
     * the topmost thin line below the header covering 90% of its width, or the top of another
     * candidate starting sooner, which leaves the bottom open. Lines are accepted as data rows
     * while all their runs fall in header columns and enough columns are used; single-column lines
     * may sit between them. Returns null with fewer than four runs, fewer than two data rows, or
     * edges that do not increase.
     */
    private static RawTable growHeader(RawTable hdr, List<double[]> rules, List<PosRun> runs, List<RawTable> out) {
        double top = hdr.rowEdges[1];
        double x0 = hdr.colEdges[0], x1 = hdr.colEdges[hdr.cols()];
        double w = x1 - x0;
        double limit = Double.MAX_VALUE;
        boolean closed = false;
        java.util.TreeMap<Double, List<double[]>> byY = new java.util.TreeMap<>();
        for (double[] r : rules) {
            // Rules taller than 2.5 pt are skipped, so only thin horizontal rules are collected.
            if ((r[3] - r[1]) > 2.5) continue;                        // vertical
            if (r[1] <= top + 2.0) continue;                          // the header's rules
            // A rule within 3 pt below an existing group's y joins that group; otherwise it starts
            // one.
            java.util.Map.Entry<Double, List<double[]>> e = byY.floorEntry(r[1]);
            if (e != null && r[1] - e.getKey() <= 3.0) e.getValue().add(r);
            else byY.computeIfAbsent(r[1], k -> new ArrayList<>()).add(r);
        }
        for (java.util.Map.Entry<Double, List<double[]>> e : byY.entrySet()) {
            List<double[]> segs = new ArrayList<>(e.getValue());
            segs.sort((a, b) -> Double.compare(a[0], b[0]));
            double span = 0, cur = Double.NaN, end = Double.NaN;
            for (double[] sg : segs) {
                double a = Math.max(sg[0], x0), b = Math.min(sg[2], x1);
                if (b <= a) continue;
                // Segments inside the header's x range are joined with 1 pt slack and their
                // covered length summed. Example: 0-40 and 40.5-100 over a header from 0 to 100
                // cover 100, so that line closes the table.
                if (Double.isNaN(cur) || a > end + 1.0) {
                    span += Double.isNaN(cur) ? 0.0 : end - cur;
                    cur = a; end = b;
                } else end = Math.max(end, b);
            }
            if (!Double.isNaN(cur)) span += end - cur;
            if (span >= 0.9 * w && e.getKey() < limit) { limit = e.getKey(); closed = true; }
        }
        // Another candidate starting between the header and the limit cuts the limit and leaves
        // the bottom open.
        for (RawTable o : out)
            if (o != hdr && o.rowEdges[0] > top + 2.0 && o.rowEdges[0] < limit)
            { limit = o.rowEdges[0]; closed = false; }
        double bodyFs = headerMedianFontSize(hdr);
        List<PosRun> below = new ArrayList<>();
        for (PosRun r : runs) {
            if (r.invisible || r.text == null || r.text.isBlank()) continue;
            if (oversized(r, bodyFs)) continue;
            double cx = r.x + r.width / 2.0;
            double cy = r.y - 0.3 * r.fontSizePt;
            // Runs are placed by the same centre and raised-y point as in detectCore and must lie
            // strictly between the header bottom and the limit, with 1 pt slack.
            if (cy <= top + 1.0 || cy >= limit - 1.0) continue;
            if (cx <= x0 - TOL || cx >= x1 + TOL) continue;
            below.add(r);
        }
        if (below.size() < 4) return null;
        // Sorted by y then x, runs form a line while their y is within max(2, 0.4 font size) of
        // the line's last run.
        below.sort((a, b) -> a.y != b.y ? Double.compare(a.y, b.y) : Double.compare(a.x, b.x));
        List<List<PosRun>> lines = new ArrayList<>();
        for (PosRun r : below) {
            List<PosRun> last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            double tol = Math.max(2.0, 0.4 * r.fontSizePt);

            if (last != null && Math.abs(r.y - last.get(last.size() - 1).y) <= tol) last.add(r);
            else lines.add(new ArrayList<>(List.of(r)));
        }
        // A data row must touch at least three header columns, or all but two in wider headers.
        int need = Math.max(3, hdr.cols() - 2);
        List<Double> dataY = new ArrayList<>();
        double prevY = top, pitch = 0.0;
        for (List<PosRun> ln : lines) {
            java.util.TreeSet<Integer> cols = new java.util.TreeSet<>();
            boolean allInside = true;
            for (PosRun r : ln) {
                int c = band(hdr.colEdges, r.x + r.width / 2.0);
                if (c < 0) { allInside = false; break; }
                cols.add(c);
            }
            double y = ln.get(0).y;
            // Growth stops at a line with a run outside the header columns or more than three
            // pitches below the previous line.
            if (!allInside || (pitch > 0 && y - prevY > 3.0 * pitch)) break;
            boolean sparse = ln.size() <= 2 * cols.size();   // body line, not an overlap jumble
            if (cols.size() >= need && sparse) {
                if (!dataY.isEmpty()) {
                    double gap = y - dataY.get(dataY.size() - 1);
                    // pitch is the smallest gap between consecutive data rows.
                    pitch = pitch == 0.0 ? gap : Math.min(pitch, gap);
                }
                dataY.add(y);
            } else if (cols.size() != 1) break;   // only cell fragments may bridge the gap
            prevY = y;
        }
        if (dataY.size() < 2) return null;

        int n = dataY.size();
        // Edges: header top, header bottom, midpoints between data baselines, then the closing
        // line or half a pitch below the last baseline. Example: header bottom 110 and data at
        // 120, 135 and 150 with an open bottom give 110, 127.5, 142.5 and 157.5 after the header's
        // top.
        double[] rowEdges = new double[n + 2];
        rowEdges[0] = hdr.rowEdges[0];
        rowEdges[1] = top;
        for (int i = 1; i < n; i++) rowEdges[i + 1] = (dataY.get(i - 1) + dataY.get(i)) / 2.0;
        double lastPitch = dataY.get(n - 1) - dataY.get(n - 2);
        rowEdges[n + 1] = closed ? limit : dataY.get(n - 1) + lastPitch / 2.0;
        // Strictly increasing edges are required.
        for (int i = 1; i < rowEdges.length; i++) if (rowEdges[i] <= rowEdges[i - 1]) return null;
        return buildGrown(hdr, rowEdges, runs, bodyFs);
    }

    /**
     * Builds a RawTable from the header's columns and the new row edges, placing runs as
     * detectCore does but without spillover and skipping oversized runs. No borders or merges are
     * computed, so the span, merge and origin arrays stay null, which toTable, resolveOrigin and
     * computeRowSpan handle.
     */
    private static RawTable buildGrown(RawTable hdr, double[] rowEdges, List<PosRun> runs, double bodyFs) {
        RawTable t = new RawTable();
        t.colEdges = hdr.colEdges.clone();
        t.rowEdges = rowEdges;
        int rows = t.rows(), cols = t.cols();
        for (int i = 0; i < rows; i++) {
            List<List<PosRun>> row = new ArrayList<>();
            for (int j = 0; j < cols; j++) row.add(new ArrayList<>());
            t.cells.add(row);
        }
        int inside = 0, total = 0;
        double x0 = t.colEdges[0], x1 = t.colEdges[cols];
        double y0 = rowEdges[0], y1 = rowEdges[rows];
        for (PosRun r : runs) {
            if (r.invisible || r.text == null || r.text.isEmpty()) continue;
            total++;
            // Oversized runs still count toward the total and so lower coverageFrac.
            if (oversized(r, bodyFs)) continue;
            double cx = r.x + r.width / 2.0, cy = r.y - 0.3 * r.fontSizePt;
            if (cx < x0 - TOL || cx > x1 + TOL || cy < y0 - TOL || cy > y1 + TOL) continue;
            int col = band(t.colEdges, cx), rowIdx = band(rowEdges, cy);
            if (col < 0 || rowIdx < 0) continue;
            t.cells.get(rowIdx).get(col).add(r);
            inside++;
        }
        t.coverageFrac = total == 0 ? 0.0 : (double) inside / total;
        sortCellsReadingOrder(t.cells);
        return t;
    }

    /**
     * Removes candidates that wrap a finer one. A coarse grid is compared with each other grid
     * that has more cells, or, when coarse has four cells or fewer, at most 95% of its area, and
     * that lies at least 85% inside it. With at most 15 characters outside such a grid, coarse is
     * removed at once; otherwise the covered text is cleared from its cells, and it is removed
     * when it has two or more rows and every row after the first ends up empty. A surviving coarse
     * keeps its cleared cells.
     */
    private static void dropCoarseWrapperGrids(List<RawTable> out) {
        out.removeIf(coarse -> {
            double cx0 = coarse.colEdges[0], cx1 = coarse.colEdges[coarse.cols()];
            double cy0 = coarse.rowEdges[0], cy1 = coarse.rowEdges[coarse.rows()];
            double coarseArea = Math.max(0, cx1 - cx0) * Math.max(0, cy1 - cy0);
            boolean coarseUndifferentiated = coarse.rows() * coarse.cols() <= 4;
            boolean anyCleared = false;
            for (RawTable fine : out) {
                if (fine == coarse) continue;
                boolean finerGranularity = fine.rows() * fine.cols() > coarse.rows() * coarse.cols();
                double fx0 = fine.colEdges[0], fx1 = fine.colEdges[fine.cols()];
                double fy0 = fine.rowEdges[0], fy1 = fine.rowEdges[fine.rows()];
                double fineArea = Math.max(0, fx1 - fx0) * Math.max(0, fy1 - fy0);
                if (fineArea <= 0) continue;
                boolean smallerArea = coarseUndifferentiated && fineArea <= coarseArea * 0.95;
                if (!finerGranularity && !smallerArea) continue;
                double ix = Math.min(cx1, fx1) - Math.max(cx0, fx0);
                double iy = Math.min(cy1, fy1) - Math.max(cy0, fy0);
                double inter = Math.max(0, ix) * Math.max(0, iy);
                if (inter / fineArea < 0.85) continue;
                if (!hasSubstantialTextOutside(coarse, fx0, fy0, fx1, fy1)) return true;
                // Clears runs whose placement point lies inside the finer grid's box with 2 pt
                // slack.
                clearOverlappingCells(coarse, fx0, fy0, fx1, fy1);
                anyCleared = true;
            }
            return anyCleared && coarse.rows() >= 2 && bodyRowsAllEmpty(coarse);
        });
    }

    /**
     * True when no row after the first holds non-blank text.
     */
    private static boolean bodyRowsAllEmpty(RawTable t) {
        for (int i = 1; i < t.cells.size(); i++)
            for (List<PosRun> cell : t.cells.get(i))
                for (PosRun r : cell)
                    if (r != null && r.text != null && !r.text.isBlank()) return false;
        return true;
    }

    private static void clearOverlappingCells(RawTable coarse, double fx0, double fy0, double fx1, double fy1) {
        for (List<List<PosRun>> row : coarse.cells)
            for (List<PosRun> cell : row)
                cell.removeIf(r -> {
                    if (r == null || r.text == null) return false;
                    double cx = r.x + r.width / 2.0, cy = r.y - 0.3 * r.fontSizePt;
                    return cx >= fx0 - 2 && cx <= fx1 + 2 && cy >= fy0 - 2 && cy <= fy1 + 2;
                });
    }

    /**
     * Counts trimmed characters of runs placed outside the box (2 pt slack), stopping once more
     * than 15 are found.
     */
    private static boolean hasSubstantialTextOutside(RawTable coarse, double fx0, double fy0, double fx1, double fy1) {
        int chars = 0;
        for (List<List<PosRun>> row : coarse.cells)
            for (List<PosRun> cell : row)
                for (PosRun r : cell) {
                    if (r == null || r.text == null || r.text.isBlank()) continue;
                    double cx = r.x + r.width / 2.0, cy = r.y - 0.3 * r.fontSizePt;
                    if (cx >= fx0 - 2 && cx <= fx1 + 2 && cy >= fy0 - 2 && cy <= fy1 + 2) continue;
                    chars += r.text.trim().length();
                    if (chars > 15) return true;
                }
        return false;
    }

    /**
     * Shorter texts never count as dominating.
     */
    private static final int MIN_DOMINANT_TEXT_LEN = 8;

    /**
     * True when at least four cells hold text and one text of at least MIN_DOMINANT_TEXT_LEN
     * characters fills at least half of them. Continuation cells carry their origin's runs, so a
     * spanning cell counts once per covered slot. Example: 6 filled cells with the same
     * 10-character text in 3 give 6 >= 6.
     */
    private static boolean oneCellTextDominates(Table t) {
        int filled = 0;
        java.util.Map<String, Integer> counts = new java.util.HashMap<>();
        for (List<Table.Cell> row : t.rows) {
            for (Table.Cell c : row) {
                StringBuilder sb = new StringBuilder();
                for (Run r : c.runs) if (r.text != null) sb.append(r.text);
                String txt = sb.toString().trim();
                if (txt.isEmpty()) continue;
                filled++;
                counts.merge(txt, 1, Integer::sum);
            }
        }
        if (filled < 4) return false;             
        int maxRepeat = 0;
        for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getKey().length() >= MIN_DOMINANT_TEXT_LEN)
                maxRepeat = Math.max(maxRepeat, e.getValue());
        }

        return maxRepeat * 2 >= filled;
    }

    /**
     * True for a one-column grid holding at least half of the input runs in which some cell has
     * more than two baselines.
     */
    private static boolean singleColumnMegaCell(RawTable t) {
        if (t.cols() != 1 || t.coverageFrac < 0.5) return false;
        for (List<List<PosRun>> row : t.cells)
            for (List<PosRun> cell : row)
                if (cellBaselineCount(cell) > 2) return true;
        return false;
    }

    /**
     * Counts distinct baselines in a cell; a run shares a baseline already seen when within max(2,
     * half its font size).
     */
    private static int cellBaselineCount(List<PosRun> cell) {
        List<Double> ys = new ArrayList<>();
        for (PosRun r : cell) {
            if (r == null || r.text == null || r.text.trim().isEmpty()) continue;
            boolean seen = false;
            for (double y : ys) {
                if (Math.abs(y - r.y) <= Math.max(2.0, r.fontSizePt * 0.5)) { seen = true; break; }
            }
            if (!seen) ys.add(r.y);
        }
        return ys.size();
    }

    /**
     * True when a vertical rule lies within TOL of x and covers yMid with TOL slack.
     */
    private static boolean vLineAt(List<double[]> vs, double x, double yMid) {
        for (double[] s : vs)
            if (Math.abs(s[0] - x) <= TOL && yMid >= s[1] - TOL && yMid <= s[2] + TOL) return true;
        return false;
    }

    /**
     * Same test as vLineAt with the axes swapped.
     */
    private static boolean hLineAt(List<double[]> hs, double y, double xMid) {
        for (double[] s : hs)
            if (Math.abs(s[0] - y) <= TOL && xMid >= s[1] - TOL && xMid <= s[2] + TOL) return true;
        return false;
    }

    /**
     * Grey test on a packed RGB int: the largest and smallest channels differ by at most 24 of
     * 255. Example: 0x808080 is grey, 0xFF0000 is not.
     */
    private static boolean isAchromatic(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        int lo = Math.min(r, Math.min(g, b)), hi = Math.max(r, Math.max(g, b));
        return hi - lo <= 24;
    }

    /**
     * Index of the band holding v, first as half-open bands [e, next), then widened by TOL on both
     * sides; -1 when none. Example with edges 0, 50, 100: v = 100 lands in band 1 on the second
     * pass and v = -2 in band 0.
     */
    private static int band(double[] edges, double v) {
        for (int i = 0; i < edges.length - 1; i++)
            if (v >= edges[i] && v < edges[i + 1]) return i;
        for (int i = 0; i < edges.length - 1; i++)
            if (v >= edges[i] - TOL && v < edges[i + 1] + TOL) return i;
        return -1;
    }

    /**
     * Sorts vals in place and averages chains of values whose consecutive steps are at most TOL,
     * so one cluster can span more than TOL. Example: 100, 101.5, 103.5 and 110 give edges 101.67
     * and 110. Empty input gives no edges.
     */
    private static double[] cluster(List<Double> vals) {
        if (vals.isEmpty()) return new double[0];
        Collections.sort(vals);
        List<Double> edges = new ArrayList<>();
        double sum = vals.get(0);
        int cnt = 1;
        double last = vals.get(0);
        for (int i = 1; i < vals.size(); i++) {
            double v = vals.get(i);
            if (v - last > TOL) {
                edges.add(sum / cnt);
                sum = 0; cnt = 0;
            }
            sum += v;
            cnt++;
            last = v;
        }
        edges.add(sum / cnt);
        double[] out = new double[edges.size()];
        for (int i = 0; i < out.length; i++) out[i] = edges.get(i);
        return out;
    }

    /**
     * Converts a RawTable into Table cells, one per grid slot. Slots resolving to the same origin
     * share one primary Cell holding the origin's runs, column span and row span; every other slot
     * gets a copy of its runs flagged mergeContinuation. Returns null for an empty grid. Bounds,
     * header-row count and alignment are set from the finished grid.
     */
    private static Table toTable(RawTable rt, boolean bodyIsMonospace) {
        int rows = rt.rows(), cols = rt.cols();
        if (rows < 1 || cols < 1) return null;

        int[][] resolvedRow = new int[rows][cols];
        int[][] resolvedCol = new int[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                int[] o = resolveOrigin(rt, i, j);
                resolvedRow[i][j] = o[0];
                resolvedCol[i][j] = o[1];
            }
        java.util.Map<Long, Table.Cell> primaryByOrigin = new java.util.HashMap<>();
        java.util.List<java.util.List<Table.Cell>> grid = new java.util.ArrayList<>();
        for (int i = 0; i < rows; i++) {
            java.util.List<Table.Cell> rowCells = new java.util.ArrayList<>();
            for (int j = 0; j < cols; j++) {
                int oi = resolvedRow[i][j];
                int oj = resolvedCol[i][j];
                // Unique per origin, since oj is always below cols.
                long key = (long) oi * cols + oj;
                Table.Cell primary = primaryByOrigin.get(key);
                if (primary == null) {
                    primary = new Table.Cell();
                    primary.runs.addAll(LayoutReconstructor.buildRuns(rt.cells.get(oi).get(oj), bodyIsMonospace));
                    primary.colSpan = Math.max(1, rt.colSpan == null ? 1 : rt.colSpan[oi][oj]);

                    // Row span comes from the vertical merge marks; column span from the origin's
                    // colSpan, at least 1.
                    primary.rowSpan = computeRowSpan(rt, oi, oj);
                    primaryByOrigin.put(key, primary);
                }
                boolean isOrigin = (oi == i && oj == j);
                if (isOrigin) {
                    rowCells.add(primary);
                } else {
                    Table.Cell cont = new Table.Cell();
                    cont.runs.addAll(primary.runs);
                    cont.mergeContinuation = true;
                    rowCells.add(cont);
                }
            }
            grid.add(rowCells);
        }
        Table t = new Table();
        t.rows.addAll(grid);
        t.x0 = rt.colEdges[0]; t.x1 = rt.colEdges[cols];
        t.y0 = rt.rowEdges[0]; t.y1 = rt.rowEdges[rows];
        t.sourceTopYPt = t.y0;

        t.headerRowCount = headerRowCountHeuristic(grid);

        t.colAlign = colAlignHeuristic(grid, t.headerRowCount);
        return t;
    }

    /**
     * Follows origin pointers from a slot until one is neither absorbed (span 0) nor a vertical
     * continuation, or points to itself, capped at rows + cols + 4 steps. Example: a slot absorbed
     * into a vertical continuation resolves through it to that column's master row.
     */
    private static int[] resolveOrigin(RawTable rt, int i, int j) {
        int rows = rt.rows(), cols = rt.cols();
        int guard = 0, maxSteps = rows + cols + 4;
        while (guard++ < maxSteps) {
            int csp = rt.colSpan == null ? 1 : rt.colSpan[i][j];
            int vm  = rt.vMerge == null ? 0 : rt.vMerge[i][j];
            if (csp > 0 && vm != 2) return new int[]{i, j};             
            int ni = rt.originRow == null ? i : rt.originRow[i][j];
            int nj = rt.originCol == null ? j : rt.originCol[i][j];
            if (ni == i && nj == j) break;                              
            i = ni; j = nj;
        }
        return new int[]{i, j};
    }

    /**
     * Counts the origin row plus the consecutive continuation rows below it in the same column; 1
     * unless the cell starts a vertical group.
     */
    private static int computeRowSpan(RawTable rt, int i, int j) {
        if (rt.vMerge == null || rt.vMerge[i][j] != 1) return 1;   // 0=no continuation, 1=starts group
        int rows = rt.rows();
        int span = 1;
        for (int ii = i + 1; ii < rows; ii++) {
            if (rt.vMerge[ii][j] == 2) span++;
            else break;
        }
        return span;
    }

    /**
     * One header row when the grid has two or more rows and at least 60% of the first row's
     * non-space characters are bold; otherwise none.
     */
    private static int headerRowCountHeuristic(java.util.List<java.util.List<Table.Cell>> rows) {
        if (rows.size() < 2) return 0;
        int boldChars = 0;
        int totalChars = 0;
        for (Table.Cell c : rows.get(0)) {
            for (Run r : c.runs) {
                if (r.text == null) continue;
                String s = r.text.strip();
                if (s.isEmpty()) continue;
                totalChars += s.length();
                if (r.bold) boldChars += s.length();
            }
        }
        return (totalChars > 0 && boldChars >= 0.6 * totalChars) ? 1 : 0;
    }

    /**
     * Optional sign and currency symbol, a digit, then digits, separators or spaces, and an
     * optional trailing percent or currency symbol. Example: "-$1,234.5" matches, "12 kg" does
     * not.
     */
    private static final java.util.regex.Pattern NUMERIC_CELL =
            java.util.regex.Pattern.compile("^[+-]?[€$£]?\\s?[0-9][0-9.,'\\s]*[%€$£]?$");

    /**
     * Right-aligns each column where at least half the non-empty body cells match NUMERIC_CELL and
     * returns null when no column is right-aligned. The header row is skipped only when rows
     * remain after it.
     */
    private static java.util.List<Table.Align> colAlignHeuristic(java.util.List<java.util.List<Table.Cell>> rows,
                                                                  int headerRowCount) {
        if (rows.isEmpty()) return null;
        int cols = rows.get(0).size();
        int startRow = (headerRowCount > 0 && headerRowCount < rows.size()) ? headerRowCount : 0;
        java.util.List<Table.Align> out = new java.util.ArrayList<>(java.util.Collections.nCopies(cols, Table.Align.LEFT));
        boolean anyRight = false;
        for (int j = 0; j < cols; j++) {
            int numeric = 0, total = 0;
            for (int i = startRow; i < rows.size(); i++) {
                String text = rows.get(i).get(j).text().strip();
                if (text.isEmpty()) continue;
                total++;
                if (NUMERIC_CELL.matcher(text).matches()) numeric++;
            }
            if (total > 0 && numeric * 2 >= total) {
                out.set(j, Table.Align.RIGHT);
                anyRight = true;
            }
        }
        return anyRight ? out : null;
    }

    /**
     * Grid under construction; every per-cell array is indexed [row][column] with rows() by cols()
     * entries.
     */
    private static final class RawTable {
        /**
         * Ascending edges; n rows have n + 1 row edges.
         */
        double[] colEdges, rowEdges;
        final List<List<List<PosRun>>> cells = new ArrayList<>();
        /**
         * Span at a group's first slot and 0 on absorbed slots; null in grown grids.
         */
        int[][] colSpan;
        /**
         * 0 for no merge, 1 for the top of a vertical group, 2 for a continuation.
         */
        int[][] vMerge;
        /**
         * Whether each side of each cell has a drawn border.
         */
        boolean[][] bTop, bBottom, bLeft, bRight;
        /**
         * Where an absorbed slot's content went; each origin points to itself.
         */
        int[][] originRow, originCol;
        /**
         * Share of the visible input runs placed in this grid.
         */
        double coverageFrac;
        int rows() { return rowEdges.length - 1; }
        int cols() { return colEdges.length - 1; }
    }
}
