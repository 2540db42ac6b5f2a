package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RuledTableDetector {

    /** Line segment: a fixed coordinate; b1..b2 span along the other axis (page space). */
    private static final class Line {
        double a, b1, b2;
        boolean horiz;
        double aLeft; // for vertical lines: the left edge of the drawn face
    }

    /**
     * Slices a table to the rows r0..r1, re-deriving the column edges from the
     * vertical lines that reach the block's bottom, and redistributes the
     * whole table's text into the new cells.
     */
    private static TableGrid sliceRows(TableGrid whole, int r0, int r1, boolean startsAtCaption, List<Line> vLines) {
        double y0 = whole.rowEdges[r0], y1 = whole.rowEdges[r1];
        // A block starting at a caption takes its columns from the second rule down.
        double colY0 = startsAtCaption ? whole.rowEdges[Math.min(r0 + 1, r1)] : y0;
        double minCover = 0.8 * (y1 - y0);
        List<double[]> xs = new ArrayList<>();      // {a, aLeft} of lines spanning the whole block
        List<double[]> withSubCols = new ArrayList<>();
        for (Line v : vLines) {
            // The one-point slack tolerates rules that stop just short of the row edge they meet.
            if (v.b2 < y1 - 1) continue;       // must reach this block's bottom
            if (v.b1 <= colY0 + 1) {
                xs.add(new double[]{v.a, v.aLeft});
                withSubCols.add(new double[]{v.a, v.aLeft});
            } else if (y1 - v.b1 >= minCover) {
                // a line starting below the top still counts as a sub-column
                // separator when it covers most of the block's height
                withSubCols.add(new double[]{v.a, v.aLeft});
            }
        }
        double[] colEdges = clusterColumnEdges(xs);
        // Fewer than three edges means at most one column, so the whole table's columns are kept
        // instead of collapsing the slice.
        if (colEdges.length < 3) colEdges = whole.colEdges;
        else if (withSubCols.size() > xs.size()) {
            colEdges = clusterColumnEdges(withSubCols);
        }

        TableGrid t = new TableGrid();
        t.ruled = whole.ruled;
        t.rowRuledOnly = whole.rowRuledOnly;
        t.stitched = whole.stitched;
        t.seq = whole.seq;
        t.fontPt = whole.fontPt;
        t.capNewTable = startsAtCaption;
        // Row-only grids keep the whole table's drawn column runs.
        t.drawnColumnRuns = whole.rowRuledOnly ? whole.drawnColumnRuns : List.of(colEdges);
        // The slice keeps r1 - r0 + 1 edges, one more than its row count; for example r0 = 2 and
        // r1 = 5 copies edges 2..5, giving three rows.
        t.rowEdges = java.util.Arrays.copyOfRange(whole.rowEdges, r0, r1 + 1);
        t.colEdges = colEdges;
        t.x = colEdges[0];
        t.y = t.rowEdges[0];
        t.w = colEdges[colEdges.length - 1] - colEdges[0];
        t.h = t.rowEdges[t.rowEdges.length - 1] - t.rowEdges[0];

        // Distribute the whole table's text into the re-derived cells.
        int rows = r1 - r0, cols = colEdges.length - 1;
        List<PosRun>[][] cr = new List[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) cr[r][c] = new ArrayList<>();
        for (int r = r0; r < r1; r++)
            for (int c = 0; c < whole.cols(); c++)
                for (PosRun run : whole.cellRuns[r][c]) {
                    // A run whose x falls in no column is placed by overlap instead; runs matching
                    // neither are dropped from the slice.
                    int nc = edgeIndex(colEdges, run.x);
                    if (nc < 0) nc = overlappingColumn(colEdges, run);
                    // Rows are rebased so whole-table row r lands at slice row r - r0.
                    if (nc >= 0) cr[r - r0][nc].add(run);
                }
        t.cellRuns = cr;
        return t;
    }

    /**
     * Row edges from the component's horizontal rules. Short rules are left
     * out when their length repeats as in-row decoration, or when fewer than
     * three rules share their length.
     */
    private static double[] dropDecorativeRowRules(int[] members, List<Line> hLines, List<Double> allYs) {
        int H = hLines.size();
        List<Double> lens = new ArrayList<>(), lineYs = new ArrayList<>();
        for (int idx : members)
            if (idx < H) {
                lens.add(hLines.get(idx).b2 - hLines.get(idx).b1);
                lineYs.add(hLines.get(idx).a);
            }
        double maxSpan = 0;
        for (double l : lens) maxSpan = Math.max(maxSpan, l);
        // Short lengths that repeat inside the bands between long rules.
        final List<Double> inRow = inRowDecorationLengths(lens, lineYs, maxSpan);
        List<Double> ys = new ArrayList<>();
        for (int idx : members) {
            if (idx >= H) continue;
            double len = hLines.get(idx).b2 - hLines.get(idx).b1;
            boolean deco;
            // Rules at least 60% of the longest rule always count as row edges, whatever their
            // length family.
            if (len >= 0.6 * maxSpan) deco = false;
            else {
                deco = false;
                for (double l : inRow)
                    if (Math.abs(l - len) <= 1) {
                        deco = true;
                        break;
                    }
                if (deco) {
                    // in-row decoration
                } else {
                    int repeats = 0;
                    for (double l : lens)
                        if (Math.abs(l - len) <= 1) repeats++;
                    // A short rule with no in-row pattern is kept only when at least three rules
                    // (itself included) share its length within one point; otherwise it is skipped
                    // entirely.
                    if (repeats >= 3) {
                        deco = false;       // a repeated short rule
                    } else continue;        // rare
                }
            }
            if (!deco) ys.add(hLines.get(idx).a);
        }
        double[] filtered = clusterEdges(ys);
        // If filtering leaves fewer than two edges, all horizontal positions are used so a grid
        // can still form.
        if (filtered.length < 2) filtered = clusterEdges(allYs);
        return closeHangingLastRow(filtered, members, hLines, H, maxSpan);
    }

    /**
     * Adds a last row edge at the lowest horizontal rule when that rule lies
     * below the last edge, its pieces together are long enough, and the new
     * row is about as high as the median row.
     */
    private static double[] closeHangingLastRow(double[] edges, int[] members, List<Line> hLines, int H, double maxSpan) {
        // Five edges means four rows; with fewer rows the median height is too unreliable to judge
        // a hanging row.
        if (edges.length < 5) return edges;                 // only a few rows
        double bottomY = -Double.MAX_VALUE;
        for (int idx : members) if (idx < H) bottomY = Math.max(bottomY, hLines.get(idx).a);
        // The lowest rule must lie more than one point below the current last edge to open a new
        // row.
        if (bottomY <= edges[edges.length - 1] + 1) return edges;
        if (combinedRowRuleLength(members, hLines, H, bottomY) < 0.6 * maxSpan) return edges;
        double[] heights = new double[edges.length - 1];
        for (int i = 0; i < heights.length; i++) heights[i] = edges[i + 1] - edges[i];
        double[] sorted = heights.clone();
        java.util.Arrays.sort(sorted);
        // With an even row count this takes the upper middle height, e.g. heights {10, 12, 14, 16}
        // give 14.
        double median = sorted[sorted.length / 2];
        double newRowHeight = bottomY - edges[edges.length - 1];
        // The new row must be within 35% of the median: with median 14 it is accepted for heights
        // 9.1 to 18.9.
        if (median <= 0 || Math.abs(newRowHeight - median) > 0.35 * median) return edges;
        double[] out = java.util.Arrays.copyOf(edges, edges.length + 1);
        out[edges.length] = bottomY;
        return out;
    }

    /**
     * Total x-extent covered by rules within one point of y, counting overlapping or touching
     * pieces once; e.g. spans 0..10, 5..20 and 30..40 give 30.
     */
    private static double combinedRowRuleLength(int[] members, List<Line> hLines, int H, double y) {
        List<double[]> spans = new ArrayList<>();
        for (int idx : members)
            if (idx < H && Math.abs(hLines.get(idx).a - y) <= 1)
                spans.add(new double[]{hLines.get(idx).b1, hLines.get(idx).b2});
        spans.sort(Comparator.comparingDouble(s -> s[0]));
        double total = 0, curS = 0, curE = -Double.MAX_VALUE;
        for (double[] s : spans) {
            // -Double.MAX_VALUE marks that no span has started yet.
            if (curE == -Double.MAX_VALUE) {
                curS = s[0];
                curE = s[1];
            } else if (s[0] <= curE) curE = Math.max(curE, s[1]);
            else {
                total += curE - curS;
                curS = s[0];
                curE = s[1];
            }
        }
        if (curE != -Double.MAX_VALUE) total += curE - curS;
        return total;
    }

    /**
     * Removes row cuts inside one shaded stripe when at least four distinct
     * stripes hold at most four rows each and the row below the cut fills a
     * single column while the row above fills two or more.
     */
    private static double[] dropShadedRecordCuts(double[] rowEdges, double[] colEdges, Stripes stripes,
                                                  List<PosRun> free) {
        if (stripes == null || rowEdges.length < 4 || colEdges.length < 2) return rowEdges;

        double x0 = colEdges[0], x1 = colEdges[colEdges.length - 1];
        double[][] band = new double[rowEdges.length - 1][];
        for (int i = 0; i + 1 < rowEdges.length; i++)
            band[i] = stripes.stripeAround(x0, x1, (rowEdges[i] + rowEdges[i + 1]) / 2.0);
        java.util.Set<Long> recordSized = new java.util.HashSet<>();
        // A stripe is record-sized when it encloses at most four rows of the current grid.
        for (int i = 0; i + 1 < rowEdges.length; i++)
            if (band[i] != null && bandsInside(rowEdges, band[i]) <= 4)
                recordSized.add(stripeKey(band[i]));
        // Stripes are counted by key, so several rows in one stripe count once; four distinct
        // stripes are needed before any cut is dropped.
        if (recordSized.size() < 4) return rowEdges;  // too few record-sized stripes

        List<Double> kept = new ArrayList<>();
        kept.add(rowEdges[0]);
        for (int i = 1; i + 1 < rowEdges.length; i++) {
            // A cut is considered only when the rows on both sides lie in the same record-sized
            // stripe.
            if (band[i - 1] == null || band[i] == null || (stripeKey(band[i - 1]) != stripeKey(band[i]))
                    || !recordSized.contains(stripeKey(band[i]))) {
                kept.add(rowEdges[i]);
                continue;
            }
            int above = filledBands(free, colEdges, rowEdges[i - 1], rowEdges[i]);
            int below = filledBands(free, colEdges, rowEdges[i], rowEdges[i + 1]);
            // The cut is dropped only for the pattern of a multi-column record row followed by a
            // single-column continuation row.
            if (below != 1 || above < 2) kept.add(rowEdges[i]);
        }
        kept.add(rowEdges[rowEdges.length - 1]);
        // Returning the input unchanged when nothing was dropped lets callers detect a change by
        // comparing array lengths.
        if (kept.size() == rowEdges.length || kept.size() < 2) return rowEdges;

        double[] out = new double[kept.size()];
        for (int i = 0; i < out.length; i++) out[i] = kept.get(i);
        return out;
    }

    /**
     * Removes row cuts inside one stripe that holds a single record and its
     * overflow, where the cut is only a seam between stripes. The folded
     * stripes are added to foldedBands; it is cleared when nothing is folded.
     */
    private static double[] dropUninkedBandCuts(double[] rowEdges, double[] colEdges, Stripes stripes,
                                                 List<PosRun> free, int pageBands, List<double[]> foldedBands) {
        // Fewer than four stripes on the page is not treated as a striped layout.
        if (stripes == null || rowEdges.length < 3 || colEdges.length < 2 || pageBands < 4) return rowEdges;
        double x0 = colEdges[0], x1 = colEdges[colEdges.length - 1];
        double[][] band = new double[rowEdges.length - 1][];
        for (int i = 0; i + 1 < rowEdges.length; i++)
            band[i] = stripes.stripeAround(x0, x1, (rowEdges[i] + rowEdges[i + 1]) / 2.0);
        List<Double> kept = new ArrayList<>();
        java.util.Set<Long> folded = new java.util.HashSet<>();
        kept.add(rowEdges[0]);
        for (int i = 1; i + 1 < rowEdges.length; i++) {
            if (band[i - 1] == null || band[i] == null || stripeKey(band[i - 1]) != stripeKey(band[i])
                    || !oneRecordAndItsOverflow(rowEdges, colEdges, band[i], free)
                    || !stripes.seamOnly(x0, x1, rowEdges[i])) {
                kept.add(rowEdges[i]);
                continue;
            }
            // Each folded stripe is recorded once even when several of its cuts are dropped.
            if (folded.add(stripeKey(band[i]))) foldedBands.add(new double[]{band[i][0], band[i][1]});
        }
        kept.add(rowEdges[rowEdges.length - 1]);
        if (kept.size() == rowEdges.length || kept.size() < 2) {
            // foldedBands is cleared so it only ever describes stripes that were actually folded
            // in the returned edges.
            foldedBands.clear();   // nothing folded
            return rowEdges;
        }
        double[] out = new double[kept.size()];
        for (int i = 0; i < out.length; i++) out[i] = kept.get(i);
        return out;
    }

    /**
     * True when the stripe holds 2..8 rows, the first row with text fills at
     * least two columns and every later row with text fills exactly one.
     */
    private static boolean oneRecordAndItsOverflow(double[] rowEdges, double[] colEdges, double[] band,
                                                    List<PosRun> free) {
        int rows = 0, first = -1;
        for (int i = 0; i + 1 < rowEdges.length; i++) {
            // Half a point of slack lets rows whose edges sit on the stripe boundary count as
            // inside it.
            if (rowEdges[i] < band[0] - 0.5 || rowEdges[i + 1] > band[1] + 0.5) continue;
            rows++;
            int filled = filledBands(free, colEdges, rowEdges[i], rowEdges[i + 1]);
            // Empty rows count toward the 2..8 row total but do not affect the fill pattern.
            if (filled == 0) continue;
            if (first < 0) {
                first = filled;
                // the record row must fill at least two columns
                if (filled < 2) return false;
            } else if (filled != 1) return false;
        }
        return first >= 2 && rows >= 2 && rows <= 8;
    }

    private static int bandsInside(double[] rowEdges, double[] band) {
        int n = 0;
        for (int i = 0; i + 1 < rowEdges.length; i++)
            if (rowEdges[i] >= band[0] - 0.5 && rowEdges[i + 1] <= band[1] + 0.5) n++;
        return n;
    }

    /** Key of a stripe from its extents rounded to quarter points. */
    private static long stripeKey(double[] band) {
        // Each extent is rounded to a quarter point, so stripes differing by less than about an
        // eighth of a point share a key; the multiplier separates the top and bottom parts.
        return Math.round(band[0] * 4) * 1000003L + Math.round(band[1] * 4);
    }

    /** Number of distinct columns filled by non-blank runs between y0 and y1. */
    private static int filledBands(List<PosRun> runs, double[] colEdges, double y0, double y1) {
        if (runs == null) return 0;
        java.util.Set<Integer> bands = new java.util.HashSet<>();
        for (PosRun r : runs) {
            // The range is open at y0 and closed at y1, so a run sitting exactly on a shared edge
            // counts only for the row above it.
            if (r.y <= y0 || r.y > y1) continue;
            if (r.text == null || r.text.isBlank()) continue;
            int b = edgeIndex(colEdges, r.seatX());
            if (b >= 0) bands.add(b);
        }
        return bands.size();
    }

    /**
     * Short rule lengths (at most a quarter of the longest rule) that repeat
     * at the same offsets inside the bands between long rules.
     */
    private static List<Double> inRowDecorationLengths(List<Double> lens, List<Double> lineYs, double maxSpan) {
        List<Double> out = new ArrayList<>(), tried = new ArrayList<>();
        for (double len : lens) {
            // Only rules at most a quarter of the longest are candidates, which also guarantees
            // rules four times longer can exist to form bands.
            if (len > 0.25 * maxSpan) continue;
            boolean seen = false;
            // Lengths within one point of one already tried are skipped so each family is tested
            // once.
            for (double t : tried) if (Math.abs(t - len) <= 1) {
                seen = true;
                break;
            }
            if (seen) continue;
            tried.add(len);
            if (repeatsInsideBands(len, lens, lineYs)) out.add(len);
        }
        return out;
    }

    /**
     * True when rules of the given length show the same offsets inside at
     * least three of the bands formed by rules four or more times as long.
     */
    private static boolean repeatsInsideBands(double len, List<Double> lens, List<Double> lineYs) {
        List<Double> longYs = new ArrayList<>(), famYs = new ArrayList<>();
        for (int i = 0; i < lens.size(); i++) {
            double l = lens.get(i);
            if (l >= 4 * len) longYs.add(lineYs.get(i));
            else if (Math.abs(l - len) <= 1) famYs.add(lineYs.get(i));
        }
        // Six family rules are the least that can give three bands with at least two offsets each.
        if (famYs.size() < 6) return false;
        double[] bands = clusterEdges(longYs);
        // Four band edges give the three bands needed for a match.
        if (bands.length < 4) return false;
        Collections.sort(famYs);
        List<double[]> patterns = new ArrayList<>();    // family offsets per band
        int at = 0;
        for (int b = 0; b + 1 < bands.length; b++) {
            while (at < famYs.size() && famYs.get(at) <= bands[b] + 1) at++;
            List<Double> off = new ArrayList<>();
            for (int i = at; i < famYs.size() && famYs.get(i) < bands[b + 1] - 1; i++)
                off.add(famYs.get(i) - bands[b]);
            if (off.size() >= 2) patterns.add(off.stream().mapToDouble(d -> d).toArray());
        }
        for (double[] p : patterns) {
            int same = 0;
            for (double[] q : patterns)
                if (sameOffsets(p, q)) same++;
            // at least three bands with matching offsets
            if (same >= 3) return true;
        }
        return false;
    }

    private static boolean sameOffsets(double[] a, double[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++)
            if (Math.abs(a[i] - b[i]) > 2) return false;
        return true;
    }

    /** Build a grid from a ruled component's own segments. */
    private static TableGrid buildGrid(int[] members, List<Line> hLines, List<Line> vLines, Stripes stripes,
                                       List<PosRun> free, int pageBands) {
        int H = hLines.size();
        List<Double> ys = new ArrayList<>();
        List<double[]> xs = new ArrayList<>();
        for (int idx : members) {
            if (idx < H) ys.add(hLines.get(idx).a);
            else {
                Line v = vLines.get(idx - H);
                xs.add(new double[]{v.a, v.aLeft});
            }
        }

        double[] colEdges = clusterColumnEdges(xs);
        double[] rowEdges = dropShadedRecordCuts(dropDecorativeRowRules(members, hLines, ys),
                colEdges, stripes, free);
        List<double[]> foldedBands = new ArrayList<>();
        double[] folded = dropUninkedBandCuts(rowEdges, colEdges, stripes, free, pageBands, foldedBands);
        boolean shadedRows = folded.length != rowEdges.length;
        rowEdges = folded;

        // At least one row and two columns; a single row needs three columns.
        if (rowEdges.length < 2 || colEdges.length < 3) return null;
        // A single-row grid with only two columns is rejected as too weak to be a table.
        if (rowEdges.length == 2 && colEdges.length < 4) return null;

        TableGrid t = new TableGrid();
        t.ruled = true;
        t.shadedRecordRows = shadedRows;
        t.shadedRecordBands = foldedBands.isEmpty() ? null : foldedBands;
        t.drawnColumnRuns = List.of(colEdges);
        t.rowEdges = rowEdges;
        t.colEdges = colEdges;
        t.x = colEdges[0];
        t.y = rowEdges[0];
        t.w = colEdges[colEdges.length - 1] - colEdges[0];
        t.h = rowEdges[rowEdges.length - 1] - rowEdges[0];
        // Grids narrower than 15 or shorter than 9 page units are treated as noise.
        if (t.w < 15 || t.h < 9) return null;

        int rows = rowEdges.length - 1, cols = colEdges.length - 1;
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) cr[i][j] = new ArrayList<>();
        // Cells start empty; text is assigned to them later.
        t.cellRuns = cr;
        return t;
    }

    /**
     * Clusters vertical lines by x (gaps of at most one point join a cluster)
     * and returns the leftmost face edge of each cluster as a column edge.
     */
    private static double[] clusterColumnEdges(List<double[]> xs) {
        // The list is sorted in place, so callers see their list reordered.
        xs.sort(Comparator.comparingDouble(v -> v[0]));
        List<Double> edges = new ArrayList<>();
        double last = Double.NEGATIVE_INFINITY;
        double left = 0;        // leftmost face edge in the current cluster
        for (double[] v : xs) {
            // Joining compares each line with the previous one, so a chain of lines each within
            // one point of the next forms a single cluster of any width.
            if (last == Double.NEGATIVE_INFINITY || v[0] - last <= 1)
                left = (last == Double.NEGATIVE_INFINITY) ? v[1] : Math.min(left, v[1]);
            else {
                edges.add(left);
                left = v[1];
            }
            last = v[0];
        }
        if (last != Double.NEGATIVE_INFINITY) edges.add(left);
        double[] r = new double[edges.size()];
        for (int i = 0; i < r.length; i++) r[i] = edges.get(i);
        return r;
    }

    private static double[] clusterEdges(List<Double> values) {
        if (values.isEmpty()) return new double[0];
        Collections.sort(values);
        List<Double> edges = new ArrayList<>();
        double sum = values.get(0), cnt = 1, last = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            double v = values.get(i);
            // As with columns, chaining lets a cluster grow beyond one point; its edge is the mean
            // of its members.
            if (v - last <= 1) {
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
        for (int i = 0; i < r.length; i++) r[i] = edges.get(i);
        return r;
    }

}
