package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class RuledTableDetector {

    /** A ruling line: horizontal (y = a, x b1..b2) or vertical (x = a, y b1..b2). */
    private static final class Line {

        double a, b1, b2;
        double aLeft;
        boolean horiz;

    }

    /** Distributes the text runs into the cells; false if too few fit */
    private static boolean assignRuns(TableGrid t, List<PosRun> runs, List<PosRun> consumed) {
        List<PosRun> mine = new ArrayList<>();
        List<Double> sizes = new ArrayList<>();
        int seq = Integer.MAX_VALUE;
        for (PosRun r : runs) {
            // Invisible and rotated runs are never cell content
            if (r.invisible || r.rotated) {
                continue;
            }
            // consumed holds runs already taken by other tables; mine stops one run from landing
            // in two cells of this grid.
            if (r.text == null || r.text.isBlank() || consumed.contains(r) || mine.contains(r)) {
                continue; // blank or already taken
            }
            // Column by position, falling back to the column the run overlaps
            int col = edgeIndex(t.colEdges, r.x), row = edgeIndex(t.rowEdges, r.y);
            if (col < 0) {
                col = overlappingColumn(t.colEdges, r);
            }
            if (col < 0 || row < 0) {
                continue; // landed outside the table
            }
            // Very large type over a much smaller band is not cell content
            double rowH = t.rowEdges[row + 1] - t.rowEdges[row];
            // Both conditions must hold: 40 pt text over a 10 pt band is skipped, but 40 pt text
            // over a 20 pt band is kept.
            if (r.fontSizePt >= 40 && r.fontSizePt > 3 * rowH) {
                continue;
            }
            t.cellRuns[row][col].add(r);
            mine.add(r);
            sizes.add(r.fontSizePt);
            seq = Math.min(seq, r.seq);
        }
        int nonEmpty = 0, totalCells = 0;
        boolean[] colUsed = new boolean[t.cols()], rowUsed = new boolean[t.rows()];
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < t.cols(); c++) {
                totalCells++;
                if (!t.cellRuns[r][c].isEmpty()) {
                    nonEmpty++;
                    colUsed[c] = true;
                    rowUsed[r] = true;
                }
            }
        if (nonEmpty < 3) {
            return false; // a near-empty grid is no table
        }
        // Grids with many drawn lines are exempt from the density test
        boolean drawnAsATable = t.rowEdges.length + t.colEdges.length >= 16;
        // Example: 40 cells need at least 6 filled. A sparser grid survives only when its used
        // rows or used columns are gapless and filled cells reach 15% of usedRows * usedCols.
        if (!drawnAsATable && nonEmpty < 0.15 * totalCells) {
            // A sparse grid passes only when its used rows or columns form one gapless block
            // that is dense enough on its own
            int usedRows = count(rowUsed), usedCols = count(colUsed);
            boolean oneDimensionOverflow = contiguous(rowUsed) || contiguous(colUsed);
            if (usedRows == 0
                    || usedCols == 0
                    || !oneDimensionOverflow
                    || nonEmpty < 0.15 * usedRows * usedCols) {
                return false;
            }
        }
        // At least two columns must hold text, and two rows as well unless the grid has only one
        // row.
        if (count(colUsed) < 2 || t.rows() > 1 && count(rowUsed) < 2) {
            return false;
        }
        // Runs are marked consumed only once the grid is accepted, so a rejected grid leaves them
        // free for other tables.
        consumed.addAll(mine);
        Collections.sort(sizes);
        // Upper median of the accepted font sizes; the 12.0 fallback only applies when the list is
        // empty.
        t.fontPt = sizes.isEmpty() ? 12.0 : sizes.get(sizes.size() / 2);
        // The smallest run seq, or 0 when no run was taken.
        t.seq = seq == Integer.MAX_VALUE ? 0 : seq;
        return true;
    }

    private static int count(boolean[] flags) {
        int n = 0;
        for (boolean f : flags) if (f) {
            n++;
        }
        return n;
    }

    /** True for a gapless run of used tracks */
    private static boolean contiguous(boolean[] flags) {
        int first = -1, last = -1;
        for (int i = 0; i < flags.length; i++)
            if (flags[i]) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        if (first < 0) {
            return false;
        }
        for (int i = first; i <= last; i++) if (!flags[i]) {
            return false;
        }
        return true;
    }

    /** Most bands are within 10% of the median band height */
    private static boolean ruledRhythm(double[] heights, double median) {
        if (heights.length < 8 || median <= 0) {
            return false;
        }
        int onBeat = 0;
        for (double h : heights) {
            if (Math.abs(h - median) <= 0.1 * median) {
                onBeat++;
            }
        }
        // Example: with 12 bands, at least 9 must lie within 10% of the median.
        return onBeat >= 0.75 * heights.length;
    }

    /** Whether the on-beat bands typically wrap to between three and ten lines */
    private static boolean wrapsOnTheBeat(double[] heights, double median, int[] bandLines) {
        List<Integer> onBeat = new ArrayList<>();
        for (int r = 0; r < heights.length; r++) {
            if (bandLines[r] > 0 && Math.abs(heights[r] - median) <= 0.1 * median) {
                onBeat.add(bandLines[r]);
            }
        }
        if (onBeat.size() < 8) {
            return false;
        }
        Collections.sort(onBeat);
        // Upper median of the line counts of on-beat bands; a typical 3 to 10 lines means wrapping
        // is normal for this table.
        int typical = onBeat.get(onBeat.size() / 2);
        return typical > 2 && typical <= 10;
    }

    /** A band that wraps like the table and stays around its height holds one record, not two */
    private static boolean keepsTheBeat(double height, int lines, double median) {
        // A band of up to 10 lines, no taller than 1.5 median heights, is treated as one wrapped
        // record.
        return lines <= 10 && height <= 1.5 * median;
    }

    private static double middle(List<Double> v) {
        if (v.isEmpty()) {
            return 0;
        }
        List<Double> sorted = new ArrayList<>(v);
        Collections.sort(sorted);
        int n = sorted.size();
        // True median: even-sized lists average the middle pair. An empty list gives 0, which
        // callers treat as no measure.
        return n % 2 == 1 ? sorted.get(n / 2) : 0.5 * (sorted.get(n / 2 - 1) + sorted.get(n / 2));
    }

    /**
     * True when a wrapping band is one record continued: the single-line bands share a record
     * height, the band reaches at least the typical column count, and its line pitch is well
     * below that record height
     */
    private static boolean wrapsInsideOneRuledRecord(
            double[] heights, int[] bandLines, int[] bandCols, int row, double[] centers) {
        if (centers == null || centers.length < 2) {
            return false; // a single segment has nothing to measure against
        }
        List<Double> ruled = new ArrayList<>(), ruledCols = new ArrayList<>();
        for (int r = 0; r < heights.length; r++) {
            if (bandLines[r] == 1) {
                ruled.add(heights[r]);
                ruledCols.add((double) bandCols[r]);
            }
        }
        if (ruled.size() < 2) {
            return false;
        }
        // Most single-line bands must share the record height
        double record = middle(ruled);
        if (record <= 0) {
            return false;
        }
        int agreeing = 0;
        for (double h : ruled) {
            if (Math.abs(h - record) <= 0.1 * record) {
                agreeing++;
            }
        }
        if (agreeing < 0.75 * ruled.size()) {
            return false;
        }
        // the band must reach at least the typical column count
        if (bandCols[row] < middle(ruledCols)) {
            return false;
        }
        // and its line pitch is much shorter than the record height
        List<Double> pitches = new ArrayList<>();
        for (int k = 1; k < centers.length; k++) {
            pitches.add(centers[k] - centers[k - 1]);
        }
        // Example: with a 20 pt record height, the band is one wrapped record only if its median
        // baseline pitch is under 12 pt.
        return middle(pitches) < 0.6 * record;
    }

    /**
     * True when every value of the band sits in its first part while the continuation parts carry
     * only words -- a record spilled over its cells, not data interleaved with continuation text
     */
    private static boolean onlyFirstPartHoldsValues(
            TableGrid t, int row, int cols, double[] cuts) {
        // Boundaries are the band top, each cut, then the band bottom; only bounds[1], the first
        // cut, decides which runs belong to the first part.
        double[] bounds = new double[cuts.length + 2];
        bounds[0] = t.rowEdges[row];
        System.arraycopy(cuts, 0, bounds, 1, cuts.length);
        bounds[bounds.length - 1] = t.rowEdges[row + 1];
        boolean firstHasValue = false;
        for (int c = 0; c < cols; c++) {
            boolean valueFirst = false, anythingLater = false;
            for (PosRun run : t.cellRuns[row][c]) {
                boolean first = run.y <= bounds[1];
                if (holdsValue(run.text)) {
                    if (!first) {
                        return false; // value deeper in the band: interleaved, not spilled
                    }
                    valueFirst = true;
                }
                anythingLater |= !first && run.text != null && !run.text.isBlank();
            }
            if (valueFirst && anythingLater) {
                return false; // a value with text below it in the same column is not a spill
            }
            firstHasValue |= valueFirst;
        }
        // False when no column has a value in the first part, so a band of words only is never
        // kept whole by this test.
        return firstHasValue;
    }

    /** Whether the text classifies as a value rather than words, independent of notation */
    private static boolean holdsValue(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        CellValue v =
                ValueClassifier.classify(
                        text.trim(), ValueClassifier.Locale.NEUTRAL, false, ValueClassifier.DateOrder.UNKNOWN);
        if (v.isText()) {
            return false;
        }
        String t = text.trim();
        // Numbers count when they carry a decimal or group separator or are at most six
        // characters long
        return v.kind != CellValue.Kind.NUMBER
                || t.indexOf('.') >= 0
                || t.indexOf(',') >= 0
                || t.length() <= 6;
    }

    /**
     * Splits wrapping rows into their records; returns which row edges are synthetic -- drawn
     * nowhere on the page -- or null when nothing was split
     */
    private static boolean[] splitCollapsedRowBands(TableGrid t) {
        int rows = t.rows(), cols = t.cols();
        List<double[]> perBand = new ArrayList<>(); // record boundaries within each band
        boolean any = false;
        double[] heights = new double[rows];
        for (int r = 0; r < rows; r++) {
            heights[r] = t.rowEdges[r + 1] - t.rowEdges[r];
        }
        double[] sorted = heights.clone();
        Arrays.sort(sorted);
        // Upper median: with heights 10, 12, 30, 40 it takes sorted[2] = 30, not the average of
        // the middle pair.
        double median = rows > 0 ? sorted[rows / 2] : 0.0;
        int[] bandLines = new int[rows], bandCols = new int[rows];
        int content = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (!t.cellRuns[r][c].isEmpty()) {
                    bandLines[r] = Math.max(bandLines[r], baselines(t.cellRuns[r][c]).length);
                    bandCols[r]++; // non-empty columns in the band
                }
            }
            if (bandLines[r] > 0) {
                content++;
            }
        }
        boolean rhythm = ruledRhythm(heights, median);
        // With a regular rhythm whose bands normally wrap, bands that keep the beat stay whole
        boolean wrapIsTheNorm = rhythm && wrapsOnTheBeat(heights, median, bandLines);
        // One-element holder through which recordBaselines hands back the segment centers beside
        // its return value.
        double[][] recordRows = new double[1][];
        for (int r = 0; r < rows; r++) {
            // A band at least three median heights tall counts as overgrown; it skips both
            // keep-whole tests below, so it is split wherever record baselines are found.
            boolean overgrown = median > 0 && heights[r] >= 3 * median;
            if (wrapIsTheNorm && keepsTheBeat(heights[r], bandLines[r], median)) {
                perBand.add(null); // a wrapping line of the table, not several records
                continue;
            }
            // The slot is cleared before every call so a band never sees the segment centers left
            // by the previous band.
            recordRows[0] = null;
            double[] centers = recordBaselines(t, r, cols, overgrown, recordRows);
            // Keep the band whole when its lines wrap inside one record
            if (centers != null
                    && !overgrown
                    && wrapsInsideOneRuledRecord(heights, bandLines, bandCols, r, recordRows[0])) {
                centers = null;
            }
            // or when only its first part holds values
            if (centers != null && !overgrown && onlyFirstPartHoldsValues(t, r, cols, centers)) {
                centers = null;
            }
            perBand.add(centers);
            any |= centers != null;
        }
        if (!any) {
            return null;
        }
        List<Double> edges = new ArrayList<>();
        List<Boolean> derived = new ArrayList<>();
        edges.add(t.rowEdges[0]);
        derived.add(false);
        for (int r = 0; r < rows; r++) {
            double[] cuts = perBand.get(r);
            if (cuts != null && !rulesThisFinely(bandLines, content, r)) {
                for (double mid : cuts) {
                    // Cuts within 0.5 pt of the previous edge or of the band's bottom edge are
                    // skipped, so no new row is thinner than half a point.
                    if (mid > edges.get(edges.size() - 1) + 0.5
                            && mid < t.rowEdges[r + 1] - 0.5) {
                        edges.add(mid);
                        derived.add(true);
                    }
                }
            }
            edges.add(t.rowEdges[r + 1]);
            derived.add(false);
        }
        // Every cut was rejected by the 0.5 pt margin or the fine-ruling test, so the row edges
        // are unchanged and nothing counts as split.
        if (edges.size() == t.rowEdges.length) {
            return null;
        }
        double[] newEdges = new double[edges.size()];
        boolean[] synthetic = new boolean[edges.size()];
        for (int i = 0; i < newEdges.length; i++) {
            newEdges[i] = edges.get(i);
            synthetic[i] = derived.get(i);
        }
        int nRows = newEdges.length - 1;
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[nRows][cols];
        for (int i = 0; i < nRows; i++)
            for (int j = 0; j < cols; j++) {
                cr[i][j] = new ArrayList<>();
            }
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                for (PosRun run : t.cellRuns[r][c]) {
                    int nr = edgeIndex(newEdges, run.y);
                    // A run whose y lies before the first or past the last new edge is clamped
                    // into the first or last row rather than dropped, so no run is lost in the
                    // rebuild.
                    cr[Math.max(0, Math.min(nRows - 1, nr))][c].add(run);
                }
        t.rowEdges = newEdges;
        t.cellRuns = cr;
        return synthetic;
    }

    /**
     * Finds group header rules among the horizontals; when there are any, records them on the
     * grid and inserts their row edges
     */
    private static boolean[] takeGroupHeaderRules(
            TableGrid t, int[] members, List<Line> hLines, boolean[] synthetic) {
        List<double[]> rules = groupHeaderRules(t, members, hLines);
        if (rules.isEmpty()) {
            return synthetic;
        }
        t.groupHeaderRules = rules;
        return applyGroupHeaderRules(t, rules, synthetic);
    }

    private static List<double[]> groupHeaderRules(TableGrid t, int[] members, List<Line> hLines) {
        int H = hLines.size();
        List<Double> lens = new ArrayList<>(), lineYs = new ArrayList<>();
        List<double[]> spans = new ArrayList<>(); // y, x1, x2
        for (int idx : members) {
            // members mixes both orientations; indices from H upward are not horizontal lines and
            // are skipped.
            if (idx >= H) {
                continue; // only horizontal members
            }
            Line l = hLines.get(idx);
            lens.add(l.b2 - l.b1);
            lineYs.add(l.a);
            spans.add(new double[] {l.a, l.b1, l.b2});
        }
        if (spans.isEmpty()) {
            return List.of();
        }
        double maxSpan = 0;
        for (double len : lens) {
            maxSpan = Math.max(maxSpan, len);
        }
        List<Double> inRow = inRowDecorationLengths(lens, lineYs, maxSpan);
        // Merge overlapping spans at the same height
        spans.sort(
                (a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        List<double[]> merged = new ArrayList<>();
        for (double[] s : spans) {
            double[] host = null;
            for (double[] m : merged) {
                // Spans join when their heights differ by at most 1.5 pt and their x ranges
                // overlap or come within 1 pt.
                if (Math.abs(m[0] - s[0]) <= 1.5 && s[1] <= m[2] + 1.0 && s[2] >= m[1] - 1.0) {
                    host = m;
                    break;
                }
            }
            if (host != null) {
                host[1] = Math.min(host[1], s[1]);
                host[2] = Math.max(host[2], s[2]);
            } else {
                merged.add(new double[] {s[0], s[1], s[2]});
            }
        }
        List<double[]> out = new ArrayList<>();
        for (double[] s : merged) {
            double len = s[2] - s[1];
            // Example: if the longest line is 500 pt, only merged spans shorter than 300 pt can be
            // group rules.
            if (len >= 0.6 * maxSpan) {
                continue; // rules spanning most of the table are not group rules
            }
            boolean decoration = false;
            for (double d : inRow)
                if (Math.abs(d - len) <= 1.0) {
                    decoration = true;
                    break;
                }
            if (decoration) {
                continue;
            }
            // Only rules lying strictly inside the first row band
            if (bandStrictlyHolding(t.rowEdges, s[0]) != 0) {
                continue;
            }
            int band = 0, c0 = snapToEdge(t.colEdges, s[1]), c1 = snapToEdge(t.colEdges, s[2]);
            // Both ends must snap to column edges, and the rule must span at least two columns.
            if (c0 < 0 || c1 < 0 || c1 - c0 < 2) {
                continue;
            }
            // A rule across all columns is no group rule
            if (c0 == 0 && c1 == t.colEdges.length - 1) {
                continue;
            }
            // Content both above and below, spread across the candidate's columns?
            int above = 0, below = 0;
            for (int c = c0; c < c1; c++) {
                boolean hasAbove = false, hasBelow = false;
                for (PosRun run : t.cellRuns[band][c]) {
                    hasAbove |= run.y < s[0];
                    hasBelow |= run.y >= s[0];
                }
                above += hasAbove ? 1 : 0;
                below += hasBelow ? 1 : 0;
            }
            // Needs text above the rule in at least one spanned column and below it in at least
            // two.
            if (above < 1 || below < 2) {
                continue;
            }
            // Layout: y, left x, right x, band top, band bottom; later code relies on these
            // indices.
            out.add(new double[] {s[0], t.colEdges[c0], t.colEdges[c1], t.rowEdges[band], t.rowEdges[band + 1]});
        }
        // All rules must share one height
        for (double[] r : out) {
            // Candidates at different heights mean no single group-header level, so all are
            // dropped.
            if (Math.abs(r[0] - out.get(0)[0]) > 1.5) {
                return List.of();
            }
        }
        return out;
    }

    /** The band strictly containing the height (1 pt inside its edges), or -1 */
    private static int bandStrictlyHolding(double[] edges, double y) {
        for (int i = 0; i < edges.length - 1; i++) {
            if (y > edges[i] + 1.0 && y < edges[i + 1] - 1.0) {
                return i;
            }
        }
        return -1;
    }

    /** The edge of the axis the coordinate sits on (within 1.5 pt), or -1 */
    private static int snapToEdge(double[] edges, double x) {
        for (int i = 0; i < edges.length; i++) {
            if (Math.abs(edges[i] - x) <= 1.5) {
                return i;
            }
        }
        return -1;
    }

    private static boolean[] applyGroupHeaderRules(
            TableGrid t, List<double[]> rules, boolean[] synthetic) {
        // New row edges at the rule heights
        List<Double> edges = new ArrayList<>();
        List<Boolean> drawn = new ArrayList<>();
        for (int i = 0; i < t.rowEdges.length; i++) {
            edges.add(t.rowEdges[i]);
            // The flags carry over from earlier splitting; a missing or short array counts its
            // edges as drawn.
            drawn.add(synthetic != null && i < synthetic.length && synthetic[i]);
        }
        for (double[] r : rules) {
            boolean already = false;
            for (double e : edges)
                if (Math.abs(e - r[0]) <= 1.5) {
                    already = true;
                    break;
                }
            if (!already) {
                edges.add(r[0]);
                drawn.add(false); // a group rule is drawn, not synthetic
            }
        }
        Integer[] order = new Integer[edges.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorting index order keeps each edge paired with its synthetic flag.
        Arrays.sort(order, Comparator.comparingDouble(edges::get));
        double[] newEdges = new double[order.length];
        boolean[] newSynthetic = new boolean[order.length];
        for (int i = 0; i < order.length; i++) {
            newEdges[i] = edges.get(order[i]);
            newSynthetic[i] = drawn.get(order[i]);
        }
        int cols = t.cols(), nRows = newEdges.length - 1;
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[nRows][cols];
        for (int i = 0; i < nRows; i++)
            for (int j = 0; j < cols; j++) {
                cr[i][j] = new ArrayList<>();
            }
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < cols; c++)
                for (PosRun run : t.cellRuns[r][c]) {
                    int nr = edgeIndex(newEdges, run.y);
                    cr[Math.max(0, Math.min(nRows - 1, nr))][c].add(run);
                }
        t.rowEdges = newEdges;
        t.cellRuns = cr;
        // Runs in columns the rule does not span may be joined back above it; this needs the
        // rebuilt rows, so it runs last.
        joinOutsideGroupHeaderRules(newEdges, t.colEdges, cr, rules);
        return newSynthetic;
    }

    /**
     * For each group rule, columns the rule does not span get the runs below the rule joined
     * back into the row above it, when the text continues across
     */
    static void joinOutsideGroupHeaderRules(
            double[] rowEdges, double[] colEdges, List<PosRun>[][] cr, List<double[]> rules) {
        if (rules == null || rules.isEmpty()) {
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            double[] rule = rules.get(i);
            if (sharesCutWithEarlier(rules, i)) {
                continue; // rules sharing a cut are handled once
            }
            double y = rule[0], bandTop = rule[3], bandBottom = rule[4];
            // target: the last row above the rule; first..last: the rows below it, in the band
            int target = -1, first = -1, last = -1;
            for (int r = 0; r < rowEdges.length - 1; r++) {
                double mid = (rowEdges[r] + rowEdges[r + 1]) / 2;
                // Rows are placed by their midpoints, and only rows inside the rule's own band are
                // considered.
                if (mid <= bandTop || mid >= bandBottom) {
                    continue; // another band's rows
                }
                if (mid < y) {
                    target = r;
                } else {
                    first = first < 0 ? r : first;
                    last = r;
                }
            }
            // Nothing to join without a row above the rule and at least one below it inside the
            // band.
            if (target < 0 || first < 0) {
                continue;
            }
            for (int c = 0; c < colEdges.length - 1; c++) {
                if (spannedByCut(rules, rule, colEdges[c], colEdges[c + 1])) {
                    continue; // columns the rule spans stay split
                }
                List<PosRun> below = new ArrayList<>();
                for (int r = first; r <= last; r++) {
                    below.addAll(cr[r][c]);
                }
                if (continuesAcross(cr[target][c], below, colEdges, c)) {
                    // The rows below are cleared and their runs appended to the target, so each
                    // run stays in exactly one cell.
                    for (int r = first; r <= last; r++) {
                        cr[r][c].clear();
                    }
                    cr[target][c].addAll(below);
                }
            }
        }
    }

    /** Whether an earlier rule has the same cut as this one */
    private static boolean sharesCutWithEarlier(List<double[]> rules, int i) {
        double[] rule = rules.get(i);
        for (int k = 0; k < i; k++) {
            if (sameCut(rules.get(k), rule)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameCut(double[] a, double[] b) {
        // Same cut: height, band top and band bottom each agree within 1.5 pt; x extent is
        // ignored.
        return Math.abs(a[0] - b[0]) <= 1.5
                && Math.abs(a[3] - b[3]) <= 1.5
                && Math.abs(a[4] - b[4]) <= 1.5;
    }

    /** Whether a rule with the same cut spans the column lo..hi */
    private static boolean spannedByCut(
            List<double[]> rules, double[] cut, double lo, double hi) {
        for (double[] other : rules) {
            // Any rule sharing the cut that covers the column within 1.5 pt keeps that column
            // split.
            if (sameCut(other, cut) && lo >= other[1] - 1.5 && hi <= other[2] + 1.5) {
                return true;
            }
        }
        return false;
    }

}
