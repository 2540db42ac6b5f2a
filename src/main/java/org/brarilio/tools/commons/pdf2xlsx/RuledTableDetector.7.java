package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Detects tables on a page from its ruling geometry and splits their bands
 * into record rows.
 */
final class RuledTableDetector {
    /** A figure: optional sign or opening parenthesis, digits, optional closing parenthesis and percent sign. */
    private static final Pattern FIGURE = Pattern.compile("[-+(]?[0-9]+([.,0-9]*[0-9])?[)]?%?");

    /**
     * True when the text above a cut reads as wrapping into the text below it:
     * the room left on the above band's last line up to the next column edge is
     * narrower than the first word of the below band.
     */
    private static boolean continuesAcross(List<PosRun> above, List<PosRun> below, double[] colEdges, int col) {
        // When either side has no runs, the cut is taken to continue the text and is not treated
        // as a record boundary.
        if (below.isEmpty()) {
            return true;
        }
        if (above.isEmpty()) {
            return true;
        }
        boolean aboveHasText = false;
        boolean belowHasText = false;
        double lastBaseline = -Double.MAX_VALUE;
        double firstBaseline = Double.MAX_VALUE;
        for (PosRun r : above) {
            aboveHasText |= hasLetter(r.text);
            lastBaseline = Math.max(lastBaseline, r.y);
        }
        for (PosRun r : below) {
            belowHasText |= hasLetter(r.text);
            firstBaseline = Math.min(firstBaseline, r.y);
        }
        if (!aboveHasText || !belowHasText) {
            // no letters on one side: nothing to wrap
            return false;
        }
        // the line a wrapping word would continue is the one at the above
        // band's bottom; the widest run on either side decides the column edge
        double lastEnd = -Double.MAX_VALUE;
        double requiredEdge = -Double.MAX_VALUE;
        for (PosRun r : above) {
            requiredEdge = Math.max(requiredEdge, r.right());
            // Runs within 2 pt of the lowest baseline count as that band's last line.
            if (r.y >= lastBaseline - 2.0) {
                lastEnd = Math.max(lastEnd, r.right());
            }
        }
        for (PosRun r : below) {
            requiredEdge = Math.max(requiredEdge, r.right());
        }
        // When no later edge reaches the widest run, the rightmost edge is used.
        double nextWordIn = colEdges[colEdges.length - 1];
        for (int e = col + 1; e < colEdges.length; e++) {
            if (colEdges[e] >= requiredEdge) {
                nextWordIn = colEdges[e];
                break;
            }
        }
        return nextWordIn - lastEnd < firstWordWidth(below, firstBaseline);
    }

    /** The column a run rests on, or -1 when it lies outside or straddles a rule. */
    private static int overlappingColumn(double[] edges, PosRun r) {
        double left = Math.max(r.x, edges[0]);
        double right = Math.min(r.right(), edges[edges.length - 1]);
        double width = r.right() - r.x;
        // A run must keep at least 60% of its width inside the table; a zero-width run never
        // matches any column.
        if (right - left <= 0 || width <= 0 || right - left < 0.6 * width) {
            return -1;
        }
        // The column is chosen by the midpoint of the clipped part of the run.
        return edgeIndex(edges, 0.5 * (left + right));
    }

    /**
     * True when the row has at most two band lines, there are at least four
     * content rows, and at least 70% of the other content rows have the same
     * band line count.
     */
    private static boolean rulesThisFinely(int[] bandLines, int content, int row) {
        // Rows with more than two band lines, or tables with fewer than four content rows, never
        // qualify.
        if (bandLines[row] > 2 || content < 4) {
            return false;
        }
        int rulesAlike = 0;
        for (int i = 0; i < bandLines.length; i++) {
            if (i != row && bandLines[i] == bandLines[row]) {
                rulesAlike++;
            }
        }
        // e.g. with 6 content rows, at least 3.5 of the other rows, so 4, must have the same line
        // count.
        return rulesAlike >= 0.7 * (content - 1);
    }

    /**
     * Record cuts of one table row, or null when its lines cannot be separated
     * into records.
     */
    private static double[] recordBaselines(TableGrid t, int row, int cols, boolean overgrown, double[][] recordRows) {
        List<double[]> perCol = new ArrayList<>();
        List<List<PosRun>> perColRuns = new ArrayList<>();
        for (int c = 0; c < cols; c++) {
            if (!t.cellRuns[row][c].isEmpty()) {
                perCol.add(baselines(t.cellRuns[row][c]));
                perColRuns.add(t.cellRuns[row][c]);
            }
        }
        // Records need two columns to compare against each other, so a row with at most one
        // non-empty cell is not split.
        if (perCol.size() < 2) {
            return null;
        }
        // the modal line count of the non-empty cells, ties broken toward more lines
        Map<Integer, Integer> votes = new HashMap<>();
        for (double[] cl : perCol) {
            votes.merge(cl.length, 1, Integer::sum);
        }
        int modal = 0;
        int modalVotes = 0;
        for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
            // A count with more votes wins; on equal votes the larger line count wins, so the
            // result does not depend on HashMap order.
            if (e.getValue() > modalVotes
                    || (e.getValue() == modalVotes && e.getKey() > modal)) {
                modalVotes = e.getValue();
                modal = e.getKey();
            }
        }
        // A count has to be shared by at least two cells and have at least two lines before it can
        // define records; otherwise the weaker heuristics are used.
        if (modal >= 2 && modalVotes >= 2) {
            // offer every tied multi-line count, largest first; the first one
            // that is accepted wins
            List<Integer> tied = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
                if (e.getValue() == modalVotes && e.getKey() >= 2) {
                    tied.add(e.getKey());
                }
            }
            tied.sort(Comparator.reverseOrder());
            for (int candidate : tied) {
                double[] cuts = recordBaselinesForCount(t, overgrown, perCol, perColRuns, candidate, recordRows);
                if (cuts != null) {
                    return cuts;
                }
            }
            return null;
        }
        return weakBandCuts(perCol, perColRuns, overgrown);
    }

    /** The record cuts for one candidate line count, or null when rejected. */
    private static double[] recordBaselinesForCount(TableGrid t, boolean overgrown,
            List<double[]> perCol, List<List<PosRun>> perColRuns, int modal, double[][] recordRows) {
        double[] lo = new double[modal];
        double[] hi = new double[modal];
        double[] centers = new double[modal];
        double widest = 0;
        for (int k = 0; k < modal; k++) {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            double sum = 0;
            int n = 0;
            for (double[] cl : perCol) {
                if (cl.length != modal) {
                    continue;
                }
                min = Math.min(min, cl[k]);
                max = Math.max(max, cl[k]);
                sum += cl[k];
                n++;
            }
            lo[k] = min;
            hi[k] = max;
            widest = Math.max(widest, max - min);
            // n is at least 1, because the candidate count always comes from at least one cell's
            // line count.
            centers[k] = sum / n;
        }
        // A spread over 4 pt means the record lines do not match across columns; it is still
        // accepted when offsetRecords shows separate, clearly staggered lines.
        if (widest > 4.0 && !offsetRecords(modal, lo, hi, t.fontPt)) {
            if (!overgrown) {
                return null;
            }
            // the record lines do not align across columns: fall back to cuts
            // read from the band's line structure alone
            double[] unwrapped = unwrappedBandCuts(perCol, perColRuns);
            return unwrapped != null ? unwrapped : soloLineBandCuts(perCol, perColRuns);
        }
        // cells with fewer lines must mostly sit on the record lines
        for (double[] cl : perCol) {
            if (cl.length >= modal) {
                continue;
            }
            int onRow = 0;
            for (double y : cl) {
                for (int k = 0; k < modal; k++) {
                    if (y >= lo[k] - 4.0
                            && y <= hi[k] + 4.0) {
                        onRow++;
                        break;
                    }
                }
            }
            // e.g. a cell with 3 lines needs all 3 on record lines, since 2 is less than 2.4.
            if (onRow < 0.8 * cl.length) {
                return null;
            }
        }
        // at least one line of a full-count cell must look like a value
        boolean anyValue = false;
        for (int ci = 0; ci < perCol.size() && !anyValue; ci++) {
            if (perCol.get(ci).length != modal) {
                continue;
            }
            for (String line : baselineTexts(perColRuns.get(ci))) {
                if (looksLikeValue(line)) {
                    anyValue = true;
                    break;
                }
            }
        }
        if (!anyValue) {
            return null;
        }
        double[] cuts = new double[modal - 1];
        for (int k = 1; k < modal; k++) {
            // Each cut lies halfway between the bottom of one record line's spread and the top of
            // the next; e.g. hi 110 and lo 122 give a cut at 116.
            cuts[k - 1] = (hi[k - 1] + lo[k]) / 2;
        }
        // columns with wrapped cells may move the cuts to their own record boundaries
        snapCutsToWrappedColumns(cuts, perCol, centers, modal);
        recordRows[0] = centers;
        return cuts;
    }

    /**
     * Moves each cut to the average boundary voted by columns with more lines
     * than records, so a wrapped cell is not split between two records.
     */
    private static void snapCutsToWrappedColumns(double[] cuts, List<double[]> perCol,
            double[] centers, int modal) {
        double[] sum = new double[modal - 1];
        int[] votes = new int[modal - 1];
        for (double[] cl : perCol) {
            if (cl.length <= modal) {
                continue;
            }
            // a line close to the next record's center starts that record;
            // every other line continues the current one
            int[] group = new int[cl.length];
            int[] groupCount = new int[modal];
            int current = 0;
            int next = 1;
            for (int i = 0; i < cl.length; i++) {
                // The record index only moves forward, so one line can open at most one new
                // record, and lines before the first match stay in record 0.
                if (next < modal && Math.abs(cl[i] - centers[next]) <= 4.0) {
                    current = next;
                    next++;
                }
                group[i] = current;
                groupCount[current]++;
            }
            // only columns whose median record holds at least two lines vote
            int[] sortedCounts = groupCount.clone();
            Arrays.sort(sortedCounts);
            // The median of the sorted per-record counts; e.g. counts {1,2,3} give 2, so this
            // column votes.
            if (sortedCounts[modal / 2] < 2) {
                continue;
            }
            for (int k = 1; k < modal; k++) {
                // vote only where one record's last line directly precedes the next record's first
                int lastPrev = -1;
                int firstNext = -1;
                for (int i = 0; i < cl.length; i++) {
                    if (group[i] == k - 1) {
                        lastPrev = i;
                    } else if (group[i] == k && firstNext < 0) {
                        firstNext = i;
                    }
                }
                // When the groups are not adjacent, the midpoint would jump over lines, so that
                // boundary gets no vote from this column.
                if (lastPrev < 0 || firstNext != lastPrev + 1) {
                    continue;
                }
                sum[k - 1] += (cl[lastPrev] + cl[firstNext]) / 2;
                votes[k - 1]++;
            }
        }
        for (int k = 1; k < modal; k++) {
            if (votes[k - 1] > 0) {
                // Cuts that got no vote keep the midpoint computed by the caller.
                cuts[k - 1] = sum[k - 1] / votes[k - 1];
            }
        }
    }

    /**
     * Record cuts between the lines that two or more columns share, or null
     * when fewer than two such lines exist or a column's lines mostly miss them.
     */
    private static double[] sharedBaselineCuts(List<double[]> perCol) {
        List<double[]> marks = new ArrayList<>();
        for (int c = 0; c < perCol.size(); c++) {
            for (double y : perCol.get(c)) {
                marks.add(new double[]{y, c});
            }
        }
        if (marks.size() < 4) {
            return null;
        }
        marks.sort(Comparator.comparingDouble(m -> m[0]));
        List<double[]> shared = new ArrayList<>();
        Map<Integer, Integer> onCluster = new HashMap<>();
        int i = 0;
        while (i < marks.size()) {
            int j = i;
            double sum = 0;
            Set<Integer> cols = new HashSet<>();
            // Clusters are greedy from the first mark, so a cluster spans at most 4 pt from its
            // top mark; a chain of marks 3 pt apart is split into separate clusters.
            while (j < marks.size() && marks.get(j)[0] - marks.get(i)[0] <= 4.0) {
                sum += marks.get(j)[0];
                cols.add((int) marks.get(j)[1]);
                j++;
            }
            // A column whose lines lie only on single-column clusters gets no entry in onCluster
            // and is not checked below.
            if (cols.size() >= 2) {
                shared.add(new double[]{sum / (j - i), cols.size()});
                // count each column's lines that fall on shared lines
                for (int k = i; k < j; k++) {
                    onCluster.merge((int) marks.get(k)[1], 1, Integer::sum);
                }
            }
            i = j;
        }
        if (shared.size() < 2) {
            return null;
        }
        for (Map.Entry<Integer, Integer> e : onCluster.entrySet()) {
            int total = perCol.get(e.getKey()).length;
            // e.g. a column with 5 lines needs 4 of them on shared lines.
            if (e.getValue() < 0.8 * total) {
                return null;
            }
        }
        double[] cuts = new double[shared.size() - 1];
        for (int k = 1; k < shared.size(); k++) {
            cuts[k - 1] = (shared.get(k - 1)[0] + shared.get(k)[0]) / 2;
        }
        return cuts;
    }

    /**
     * Record cuts when no line count is shared by enough cells: first from a
     * counted marker column, then, for overgrown bands only, from the band's
     * line structure.
     */
    private static double[] weakBandCuts(List<double[]> perCol, List<List<PosRun>> perColRuns, boolean overgrown) {
        double[] marker = markerColumnCuts(perCol, perColRuns);
        if (marker != null) {
            return marker;
        }
        if (!overgrown) {
            return null;
        }
        double[] unwrapped = unwrappedBandCuts(perCol, perColRuns);
        return unwrapped != null ? unwrapped : sharedBaselineCuts(perCol);
    }

    /**
     * Record cuts between all line clusters of the band, accepted only when a
     * counted column exists and no two clusters lie closer than 90% of the
     * median pitch of the lines shared by several columns.
     */
    private static double[] unwrappedBandCuts(List<double[]> perCol, List<List<PosRun>> perColRuns) {
        boolean anyCounted = false;
        for (int c = 0; c < perColRuns.size(); c++) {
            if (perCol.get(c).length >= 3 && countedColumn(perColRuns.get(c))) {
                anyCounted = true;
            }
        }
        if (!anyCounted) {
            return null;
        }
        List<double[]> marks = new ArrayList<>();
        for (int c = 0; c < perCol.size(); c++) {
            for (double y : perCol.get(c)) {
                marks.add(new double[]{y, c});
            }
        }
        marks.sort(Comparator.comparingDouble(m -> m[0]));
        List<Double> all = new ArrayList<>();
        List<Double> shared = new ArrayList<>();
        int i = 0;
        while (i < marks.size()) {
            int j = i;
            double sum = 0;
            Set<Integer> cols = new HashSet<>();
            while (j < marks.size() && marks.get(j)[0] - marks.get(i)[0] <= 4.0) {
                sum += marks.get(j)[0];
                cols.add((int) marks.get(j)[1]);
                j++;
            }
            double center = sum / (j - i);
            all.add(center);
            if (cols.size() >= 2) {
                shared.add(center);
            }
            i = j;
        }
        if (shared.size() < 3 || all.size() < 2) {
            return null;
        }
        List<Double> gaps = new ArrayList<>();
        for (int k = 1; k < shared.size(); k++) {
            gaps.add(shared.get(k) - shared.get(k - 1));
        }
        Collections.sort(gaps);
        // The upper median for an even count; e.g. gaps {10,12,12,30} give 12.
        double pitch = gaps.get(gaps.size() / 2);
        if (pitch <= 0) {
            return null;
        }
        for (int k = 1; k < all.size(); k++) {
            // Any cluster closer than 90% of the pitch, e.g. under 10.8 pt at a 12 pt pitch,
            // suggests a wrapped line, so the band is rejected.
            if (all.get(k) - all.get(k - 1) < 0.9 * pitch) {
                return null;
            }
        }
        double[] cuts = new double[all.size() - 1];
        for (int k = 1; k < all.size(); k++) {
            cuts[k - 1] = (all.get(k - 1) + all.get(k)) / 2;
        }
        return cuts;
    }

    /** True when the line gaps show one nearly constant pitch. */
    private static boolean evenlySpaced(double[] lines) {
        if (lines.length < 3) {
            return false;
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int k = 1; k < lines.length; k++) {
            double gap = lines[k] - lines[k - 1];
            min = Math.min(min, gap);
            max = Math.max(max, gap);
        }
        // e.g. gaps 12, 13 and 14 pass, since the spread of 2 is within 3 (25% of 12).
        return min > 0 && max - min <= 0.25 * min;
    }

    /**
     * Record cuts from the band's lines: columns with equal, aligned line
     * counts give one line each per record; the remaining columns' lines are
     * clustered by position. Accepted only when some shared line holds a
     * value, at least half of the lines are single-column ones and no column
     * holds more than 70% of the lines.
     */
    private static double[] soloLineBandCuts(List<double[]> perCol, List<List<PosRun>> perColRuns) {
        for (double[] cl : perCol) {
            // An evenly spaced column reads as one wrapped text block, not stacked records, so
            // this route gives no cuts.
            if (evenlySpaced(cl)) {
                return null;
            }
        }
        int totalLines = 0;
        for (double[] cl : perCol) {
            totalLines += cl.length;
        }
        if (totalLines < 4) {
            return null;
        }
        Map<Integer, List<Integer>> byCount = new HashMap<>();
        for (int c = 0; c < perCol.size(); c++) {
            byCount.computeIfAbsent(perCol.get(c).length, k -> new ArrayList<>()).add(c);
        }
        Set<Integer> tied = new HashSet<>();
        List<double[]> all = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> e : byCount.entrySet()) {
            int n = e.getKey();
            List<Integer> cols = e.getValue();
            if (n < 2 || cols.size() < 2) {
                continue;
            }
            boolean aligned = true;
            for (int k = 0; k < n && aligned; k++) {
                double lo = Double.MAX_VALUE;
                double hi = -Double.MAX_VALUE;
                for (int c : cols) {
                    lo = Math.min(lo, perCol.get(c)[k]);
                    hi = Math.max(hi, perCol.get(c)[k]);
                }
                // Same-count columns must line up within 8 pt on every line, or they are clustered
                // with the other columns below.
                aligned = hi - lo <= 8.0;
            }
            if (!aligned) {
                continue;
            }
            tied.addAll(cols);
            for (int k = 0; k < n; k++) {
                double sum = 0;
                boolean value = false;
                for (int c : cols) {
                    sum += perCol.get(c)[k];
                    String[] texts = baselineTexts(perColRuns.get(c));
                    // A cell with more lines than texts cannot happen when both come from the same
                    // grouping; the bound check protects the array index.
                    value |= k < texts.length && looksLikeValue(texts[k]);
                }
                all.add(new double[]{sum / cols.size(), cols.size(), value ? 1 : 0});
            }
        }
        List<double[]> marks = new ArrayList<>();
        for (int c = 0; c < perCol.size(); c++) {
            if (!tied.contains(c)) {
                for (int k = 0; k < perCol.get(c).length; k++) {
                    marks.add(new double[]{perCol.get(c)[k], c, k});
                }
            }
        }
        marks.sort(Comparator.comparingDouble(m -> m[0]));
        int i = 0;
        while (i < marks.size()) {
            int j = i;
            double sum = 0;
            boolean value = false;
            Set<Integer> cols = new HashSet<>();
            while (j < marks.size() && marks.get(j)[0] - marks.get(i)[0] <= 4.0) {
                sum += marks.get(j)[0];
                cols.add((int) marks.get(j)[1]);
                String[] texts = baselineTexts(perColRuns.get((int) marks.get(j)[1]));
                int line = (int) marks.get(j)[2];
                value |= line < texts.length && looksLikeValue(texts[line]);
                j++;
            }
            all.add(new double[]{sum / (j - i), cols.size(), value ? 1 : 0});
            i = j;
        }
        if (all.size() < 2) {
            return null;
        }
        all.sort(Comparator.comparingDouble(m -> m[0]));
        int shared = 0;
        boolean sharedValue = false;
        for (double[] a : all) {
            if (a[1] >= 2) {
                shared++;
                sharedValue |= a[2] != 0;
            }
        }
        int maxCol = 0;
        for (double[] cl : perCol) {
            maxCol = Math.max(maxCol, cl.length);
        }
        // At least half of the lines must belong to one column only, and no single column may hold
        // more than 70% of all lines.
        boolean words = sharedValue
                && !(all.size() - shared < 0.5 * all.size())
                && !(maxCol > 0.7 * all.size());
        if (!words) {
            return null;
        }
        double[] cuts = new double[all.size() - 1];
        for (int k = 1; k < all.size(); k++) {
            cuts[k - 1] = (all.get(k - 1)[0] + all.get(k)[0]) / 2;
        }
        return cuts;
    }

    /**
     * The record cuts read from the anchor column's line midpoints, or null
     * when no column qualifies as anchor: the anchor is the counted column
     * with the most lines, at least three, and at most half as many as the
     * densest column.
     */
    private static double[] markerColumnCuts(List<double[]> perCol, List<List<PosRun>> perColRuns) {
        int densest = 0;
        for (int i = 1; i < perCol.size(); i++) {
            if (perCol.get(i).length > perCol.get(densest).length) {
                densest = i;
            }
        }
        double[] marker = null;
        for (int i = 0; i < perCol.size(); i++) {
            double[] cl = perCol.get(i);
            // The anchor must have at most half the lines of the densest column; e.g. with 8 lines
            // in the densest column, the anchor can have 3 or 4.
            if (i == densest || cl.length < 3
                    || 2 * cl.length > perCol.get(densest).length
                    || !countedColumn(perColRuns.get(i))) {
                continue;
            }
            // Ties keep the earlier column, since only a strictly larger count replaces the
            // anchor.
            if (marker == null || cl.length > marker.length) {
                marker = cl;
            }
        }
        if (marker == null) {
            return null;
        }
        double[] cuts = new double[marker.length - 1];
        for (int k = 1; k < marker.length; k++) {
            cuts[k - 1] = (marker[k - 1] + marker[k]) / 2;
        }
        return cuts;
    }

    /** True when at least 80% of the column's non-blank runs are figures. */
    private static boolean countedColumn(List<PosRun> runs) {
        int figures = 0;
        int total = 0;
        for (PosRun r : runs) {
            String text = r.text == null ? "" : r.text.trim();
            if (text.isEmpty()) {
                continue;
            }
            total++;
            if (FIGURE.matcher(text).matches()) {
                figures++;
            }
        }
        // e.g. 4 figures out of 5 runs qualify; a column with only blank runs never does.
        return total > 0 && figures >= 0.8 * total;
    }

    /**
     * True when the record lines do not overlap one another and the widest
     * spread of one record line reaches 2.5 font sizes.
     */
    private static boolean offsetRecords(int modal, double[] lo, double[] hi, double fontPt) {
        for (int k = 1; k < modal; k++) {
            // Neighbouring record lines that touch or overlap cannot be told apart, so they are
            // never treated as offset records.
            if (hi[k - 1] >= lo[k]) {
                return false;
            }
        }
        double widest = 0;
        for (int k = 0; k < modal; k++) {
            widest = Math.max(widest, hi[k] - lo[k]);
        }
        // A font size under 1 pt is treated as 1, so the 2.5-size threshold never drops below 2.5
        // pt.
        return widest >= 2.5 * Math.max(fontPt, 1);
    }

    /** Line-center baselines of one cell's runs, top to bottom. */
    private static double[] baselines(List<PosRun> cell) {
        // Runs are grouped into lines in y order: a run joins the current line when it is within
        // half the larger font size of that line's first run, so a line does not drift as runs are
        // added; e.g. with 10 pt text, runs at y 100, 104 and 106 form one line whose center is
        // about 103.3.
        List<PosRun> sorted = new ArrayList<>(cell);
        sorted.sort(Comparator.comparingDouble(run -> run.y));
        List<Double> centers = new ArrayList<>();
        double base = 0;
        double sum = 0;
        double maxSize = 0;
        int n = 0;
        for (PosRun r : sorted) {
            if (n > 0 && Math.abs(r.y - base) <= 0.5 * Math.max(maxSize, r.fontSizePt)) {
                sum += r.y;
                n++;
                maxSize = Math.max(maxSize, r.fontSizePt);
            } else {
                if (n > 0) {
                    centers.add(sum / n);
                }
                base = r.y;
                sum = r.y;
                n = 1;
                maxSize = r.fontSizePt;
            }
        }
        if (n > 0) {
            centers.add(sum / n);
        }
        double[] out = new double[centers.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = centers.get(i);
        }
        return out;
    }

    /** Line texts of one cell, top to bottom, split by the same base test. */
    private static String[] baselineTexts(List<PosRun> cell) {
        List<PosRun> sorted = new ArrayList<>(cell);
        sorted.sort(Comparator.comparingDouble(run -> run.y));
        List<StringBuilder> lines = new ArrayList<>();
        double base = 0;
        double maxSize = 0;
        int n = 0;
        for (PosRun r : sorted) {
            // This must use the same grouping test as baselines(), so that texts[k] belongs to the
            // line at perCol[k]; callers index the two arrays with the same k.
            if (n > 0 && Math.abs(r.y - base) <= 0.5 * Math.max(maxSize, r.fontSizePt)) {
                lines.get(lines.size() - 1).append(' ').append(r.text == null ? "" : r.text);
                maxSize = Math.max(maxSize, r.fontSizePt);
                n++;
            } else {
                lines.add(new StringBuilder(r.text == null ? "" : r.text));
                base = r.y;
                maxSize = r.fontSizePt;
                n = 1;
            }
        }
        String[] out = new String[lines.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = lines.get(i).toString();
        }
        return out;
    }

}
