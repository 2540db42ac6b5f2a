package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

final class RuledTableDetector {

    private static final class Line {
        double a; // y for horizontal, x for vertical
        double b1;
        double b2;
        double aLeft;
        boolean horiz;
    }

    /**
     * True when no row fills more than one column, yet at least two rows
     * hold content.
     */
    private static boolean oneFieldSplitAcrossColumns(TableGrid t) {
        if (t.cols() < 2) return false;
        int rowsWithContent = 0;
        for (int r = 0; r < t.rows(); r++) {
            int filled = 0;
            for (int c = 0; c < t.cols(); c++) {
                if (!t.cellRuns[r][c].isEmpty()) filled++;
            }
            if (filled > 1) return false;
            if (filled == 1) rowsWithContent++;
        }
        return rowsWithContent >= 2;
    }

    private static TableGrid candidateHostFor(TableGrid t, List<TableGrid> out) {
        TableGrid best = null;
        double bestGap = Double.MAX_VALUE;
        for (TableGrid host : out) {
            if (!host.ruled) continue;
            double gapX;
            if (t.x >= host.x + host.w) {
                gapX = t.x - (host.x + host.w);
            } else if (host.x >= t.x + t.w) {
                gapX = host.x - (t.x + t.w);
            } else {
                continue;
            }
            // Only hosts no more than 40 units away horizontally and overlapping vertically
            // qualify; the closest one wins, and null means none qualified.
            if (gapX > 40) continue;
            double top = Math.max(t.y, host.y);
            double bottom = Math.min(t.y + t.h, host.y + host.h);
            if (bottom <= top) continue; // no vertical overlap - not beside
            if (gapX < bestGap) {
                bestGap = gapX;
                best = host;
            }
        }
        return best;
    }

    private static boolean absorbIfRowsAlign(TableGrid host, TableGrid t) {
        int rows = t.rows();
        // With a single row, one centre match would be enough to absorb the grid.
        if (rows < 2) return false; // a single row is no evidence of alignment
        for (int r = 0; r < rows; r++) {
            if (matchingHostRow(host, t, r) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int matchingHostRow(TableGrid host, TableGrid t, int r) {
        double center = (t.rowEdges[r] + t.rowEdges[r + 1]) / 2.0;
        for (int hr = 0; hr < host.rows(); hr++) {
            double hCenter = (host.rowEdges[hr] + host.rowEdges[hr + 1]) / 2.0;
            // Returns the first host row within tolerance, so when two host rows are within 3
            // units, the upper-indexed one is never picked.
            if (Math.abs(center - hCenter) <= 3.0) return hr;
        }
        return -1;
    }

    /**
     * Joins a bordered side column into the host grid: its cells land in the
     * host rows whose centres match, with one gap column between the grids.
     */
    private static void absorbSideColumn(TableGrid host, TableGrid t) {
        boolean left = t.x < host.x;
        int extra = t.cols();
        int oldCols = host.cols();
        int rows = host.rows();
        // The edge count is the sum of both edge arrays, which makes one more column than the two
        // grids hold together; that extra column is the gap between them.
        double[] newColEdges = new double[t.colEdges.length + host.colEdges.length];
        if (left) {
            System.arraycopy(t.colEdges, 0, newColEdges, 0, t.colEdges.length);
            System.arraycopy(host.colEdges, 0, newColEdges, t.colEdges.length, host.colEdges.length);
        } else {
            System.arraycopy(host.colEdges, 0, newColEdges, 0, host.colEdges.length);
            System.arraycopy(t.colEdges, 0, newColEdges, host.colEdges.length, t.colEdges.length);
        }
        int newCols = newColEdges.length - 1;
        List<PosRun>[][] cr = new List[rows][newCols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < newCols; c++) cr[r][c] = new ArrayList<>();
        // With the side grid on the left, host columns start after its columns plus one empty gap
        // column; e.g. 2 side columns put host column 0 at index 3.
        int hostOffset = left ? extra + 1 : 0; // skip the side columns and the gap column
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < oldCols; c++) {
                cr[r][hostOffset + c] = host.cellRuns[r][c];
            }
        }
        int tOffset = left ? 0 : oldCols + 1; // skip the host columns and the gap column
        for (int tr = 0; tr < t.rows(); tr++) {
            // The host's row edges are kept, so side cells only land in host rows;
            // absorbIfRowsAlign should have confirmed beforehand that every side row has a match.
            int hr = matchingHostRow(host, t, tr); // row grids may differ - match centres
            // A side row with no host row whose centre lies within 3 units is dropped.
            if (hr < 0) continue;
            for (int c = 0; c < extra; c++) {
                cr[hr][tOffset + c] = t.cellRuns[tr][c];
            }
        }
        host.cellRuns = cr;
        host.colEdges = newColEdges;
        host.x = newColEdges[0];
        host.w = newColEdges[newColEdges.length - 1] - newColEdges[0];
    }

    /**
     * A grid tiles like a table unless both its row and its column bands are
     * detached from the content.
     */
    private static boolean tiledLikeATable(TableGrid t) {
        return !detachedAxis(t.rowEdges, occupiedBands(t, true))
                || !detachedAxis(t.colEdges, occupiedBands(t, false));
    }

    private static boolean[] occupiedBands(TableGrid t, boolean rows) {
        boolean[] used = new boolean[rows ? t.rows() : t.cols()];
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < t.cols(); c++)
                if (!t.cellRuns[r][c].isEmpty()) used[rows ? r : c] = true;
        return used;
    }

    private static boolean detachedAxis(double[] edges, boolean[] used) {
        // Empty bands narrower than a quarter of the median populated band
        // are slivers; the axis is detached when they make up at least 30%
        // of all bands.
        List<Double> populated = new ArrayList<>();
        for (int i = 0; i < used.length; i++) {
            if (used[i]) populated.add(edges[i + 1] - edges[i]);
        }
        // An axis with no text in any band cannot be judged detached.
        if (populated.isEmpty()) return false;
        Collections.sort(populated);
        // Upper median: with 4 populated bands, index 2 of the sorted widths is used.
        double median = populated.get(populated.size() / 2);
        int slivers = 0;
        for (int i = 0; i < used.length; i++) {
            if (!used[i] && edges[i + 1] - edges[i] < 0.25 * median) slivers++;
        }
        // For example, 10 bands with 3 empty slivers is detached.
        return slivers >= 0.3 * used.length;
    }

    private static boolean drawnByNothing(TableGrid t, List<Line> hVis, List<Line> vVis) {
        // Any visible rule on or across the grid's bounds counts as drawing it.
        double x0 = t.colEdges[0], x1 = t.colEdges[t.colEdges.length - 1];
        double y0 = t.rowEdges[0], y1 = t.rowEdges[t.rowEdges.length - 1];
        for (Line l : hVis) {
            // The 1-unit tolerance accepts rules lying just outside the outer edges; the rule must
            // also overlap the grid's span on the other axis by more than zero.
            if (l.a >= y0 - 1 && l.a <= y1 + 1
                    && Math.min(l.b2, x1) > Math.max(l.b1, x0)) return false;
        }
        for (Line l : vVis) {
            if (l.a >= x0 - 1 && l.a <= x1 + 1
                    && Math.min(l.b2, y1) > Math.max(l.b1, y0)) return false;
        }
        return true;
    }

    private static boolean tearsRecords(TableGrid t, List<PosRun> free) {
        // Text rows that continue beside the grid suggest the grid cuts
        // records apart.
        double x0 = t.colEdges[0], x1 = t.colEdges[t.colEdges.length - 1];
        boolean[] inside = new boolean[t.rows()];
        boolean[] beside = new boolean[t.rows()];
        for (PosRun r : free) {
            if (r.invisible || r.rotated || r.text == null || r.text.isBlank()) continue;
            // Runs outside the grid's row range are ignored; edgeIndex is taken to return a
            // negative index for them.
            int row = edgeIndex(t.rowEdges, r.y);
            if (row < 0) continue;
            if (r.right() <= x0 || r.x >= x1) { // entirely beside the grid
                beside[row] = true;
            } else {
                inside[row] = true;
            }
        }
        int held = 0, torn = 0;
        for (int i = 0; i < inside.length; i++) {
            if (inside[i]) {
                held++;
                if (beside[i]) torn++;
            }
        }
        // For example, 4 rows holding text inside the grid with 2 of them also holding text beside
        // it count as torn.
        return held >= 2 && torn >= 0.5 * held;
    }

    // -- tables ruled by horizontal lines only, with the column edges read
    // from text alignment.

    private static void detectRowRuledOnly(List<Line> hLines, List<PosRun> free, List<TableGrid> out) {
        // Only rules spanning at least 60% of the longest one delimit rows.
        if (hLines.size() < 6) return;
        double maxSpan = 0;
        for (Line l : hLines) maxSpan = Math.max(maxSpan, l.b2 - l.b1);
        List<Line> family = new ArrayList<>();
        for (Line l : hLines) {
            if (l.b2 - l.b1 >= 0.6 * maxSpan) family.add(l);
        }
        if (family.size() < 6) return;
        List<Double> ys = new ArrayList<>();
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
        for (Line l : family) {
            ys.add(l.a);
            left = Math.min(left, l.b1);
            right = Math.max(right, l.b2);
        }
        double[] rowEdges = longestRegularRun(clusterEdges(ys));
        // The NaN-safe test rejects a degenerate or inverted horizontal span.
        if (rowEdges.length < 6 || !(right > left)) return;
        List<PosRun> inside = new ArrayList<>();
        for (PosRun r : free) {
            if (r.text == null || r.text.isBlank() || r.rotated || r.invisible) continue;
            // Runs must lie strictly between the outer rules; text on or outside them belongs to
            // no row.
            if (!(r.y > rowEdges[0] && r.y < rowEdges[rowEdges.length - 1])) continue;
            if (!(r.right() > left && r.x < right)) continue;
            inside.add(r);
        }
        if (inside.size() < 3) return;
        if (!rulesDelimitRecords(inside, rowEdges)) return;

        // Column edges from text alignment.
        double[] colEdges = columnsFromWhitespace(inside, rowEdges, left, right);
        if (colEdges.length < 3) return;

        TableGrid t = new TableGrid();
        t.ruled = true;
        t.rowRuledOnly = true;
        t.rowEdges = rowEdges;
        t.colEdges = colEdges;
        t.x = colEdges[0];
        t.y = rowEdges[0];
        t.w = colEdges[colEdges.length - 1] - colEdges[0];
        t.h = rowEdges[rowEdges.length - 1] - rowEdges[0];
        int rows = rowEdges.length - 1;
        int cols = colEdges.length - 1;
        List<PosRun>[][] cr = new List[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) cr[i][j] = new ArrayList<>();
        t.cellRuns = cr;
        List<PosRun> consumed = new ArrayList<>();
        if (assignRuns(t, free, consumed)) {
            out.add(t);
            // Free runs are removed only once the grid is accepted, so a failed assignment leaves
            // free untouched.
            free.removeIf(consumed::contains);
        }
    }

    private static double[] longestRegularRun(double[] edges) {
        // Keeps the longest run of edges whose gaps stay within three times
        // the median gap.
        if (edges.length < 3) return edges;
        double[] gaps = new double[edges.length - 1];
        for (int i = 0; i < gaps.length; i++) gaps[i] = edges[i + 1] - edges[i];
        double[] sorted = gaps.clone();
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        // A zero median, from duplicate edges, would make every positive gap a cut, so the input
        // is returned as is.
        if (!(median > 0)) return edges;
        double limit = 3.0 * median;
        int bestFrom = 0, bestTo = 0, from = 0;
        for (int i = 0; i < gaps.length; i++) {
            // Gaps larger than three times the median close a run; for example, gaps
            // 10,10,40,10,10,10 with median 10 split at the 40, keeping the last four edges after
            // it.
            if (gaps[i] > limit) { // gap spanning a cut
                if (i - from > bestTo - bestFrom) {
                    bestFrom = from;
                    bestTo = i;
                }
                from = i + 1;
            }
        }
        // The final run after the last cut is checked too; on ties the earlier run wins.
        if (gaps.length - from > bestTo - bestFrom) {
            bestFrom = from;
            bestTo = gaps.length;
        }
        // Gap indices [bestFrom, bestTo) map to edges [bestFrom, bestTo].
        return Arrays.copyOfRange(edges, bestFrom, bestTo + 1);
    }

    private static boolean rulesDelimitRecords(List<PosRun> inside, double[] rowEdges) {
        // Rules delimit records when at least five bands hold text and at
        // least 70% of those hold no more than two wide lines.
        int sized = 0, filled = 0;
        for (int r = 0; r < rowEdges.length - 1; r++) {
            List<PosRun> band = new ArrayList<>();
            for (PosRun run : inside) {
                // Bands are half-open at the top: a run exactly on a rule belongs to the band
                // above it.
                if (run.y > rowEdges[r] && run.y <= rowEdges[r + 1]) band.add(run);
            }
            if (band.isEmpty()) continue;
            filled++;
            if (wideLineCount(band) <= 2) sized++;
        }
        return filled >= 5 && sized >= 0.7 * filled;
    }

    private static int wideLineCount(List<PosRun> band) {
        // Groups the band's runs into print lines and counts those spanning
        // at least half of the band's width.
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
        for (PosRun run : band) {
            left = Math.min(left, run.x);
            right = Math.max(right, run.right());
        }
        double bandWidth = right - left;
        List<double[]> lines = new ArrayList<>(); // {y, left, right}
        for (PosRun run : band) {
            double[] line = null;
            for (double[] l : lines) {
                // Joins the first line within 2 units of the run's y; the order of runs affects
                // the grouping.
                if (Math.abs(l[0] - run.y) <= 2) {
                    line = l;
                    break;
                }
            }
            if (line == null) {
                line = new double[]{run.y, Double.MAX_VALUE, -Double.MAX_VALUE};
                lines.add(line);
            }
            line[1] = Math.min(line[1], run.x);
            line[2] = Math.max(line[2], run.right());
        }
        int wide = 0;
        for (double[] l : lines) {
            // A band with no width, such as a single zero-width run, counts every line as wide.
            if (bandWidth <= 0 || l[2] - l[1] >= 0.5 * bandWidth) wide++;
        }
        return wide;
    }

    private static List<List<PosRun>> printedLines(List<PosRun> runs) {
        List<PosRun> sorted = new ArrayList<>(runs);
        sorted.sort(Comparator.<PosRun>comparingDouble(r -> r.y).thenComparingDouble(r -> r.x));
        List<List<PosRun>> lines = new ArrayList<>();
        double lastY = Double.NaN;
        for (PosRun r : sorted) {
            // Compares with the previous run, not the first run of the line, so baselines drifting
            // by 2 units or less per step chain into one line.
            if (lines.isEmpty() || Math.abs(r.y - lastY) > 2) lines.add(new ArrayList<>());
            lines.get(lines.size() - 1).add(r);
            lastY = r.y;
        }
        return lines;
    }

    private static List<List<PosRun>> recordLines(List<List<PosRun>> lines) {
        // Keeps lines with at least 60% of the fullest line's runs, as long
        // as that leaves at least three lines and drops some.
        int max = 0;
        for (List<PosRun> line : lines) max = Math.max(max, line.size());
        // With fewer than 3 runs in any line, density says nothing, so the lines are kept.
        if (max < 3) return lines;
        List<List<PosRun>> dense = new ArrayList<>();
        for (List<PosRun> line : lines) {
            if (line.size() >= 0.6 * max) dense.add(line);
        }
        // For example, with max 5, lines of size 3 or more are kept, but only if that keeps at
        // least 3 lines and drops at least one.
        return dense.size() >= 3 && dense.size() < lines.size() ? dense : lines;
    }

    private static void splitUndrawnColumns(TableGrid t, List<Line> hVis, List<Line> vVis) {
        // Splits grid columns along white space where no vertical rule
        // crosses the band's text.
        if (t.cellRuns == null || t.rows() < 5 || t.colEdges.length < 2) return;
        double x0 = t.colEdges[0], x1 = t.colEdges[t.colEdges.length - 1];
        double y0 = t.rowEdges[0], y1 = t.rowEdges[t.rowEdges.length - 1];
        // Horizontal extent of the grid's own text.
        double textX0 = Double.MAX_VALUE, textX1 = -Double.MAX_VALUE;
        for (List<PosRun>[] row : t.cellRuns) {
            for (List<PosRun> cell : row) {
                for (PosRun run : cell) {
                    textX0 = Math.min(textX0, run.x);
                    textX1 = Math.max(textX1, run.right());
                }
            }
        }
        int nRows = t.rows();
        boolean[] drawnRow = new boolean[nRows];
        // drawn: some vertical rule runs inside the text extent.
        boolean drawn = false;
        for (Line l : vVis) {
            if (l.a > textX0 + 1 && l.a < textX1 - 1
                    && Math.min(l.b2, y1) > Math.max(l.b1, y0)) {
                drawn = true;
                break;
            }
        }
        // With no vertical rule inside the text, every row counts as undrawn.
        int undrawn = drawn ? 0 : nRows;
        for (int r = 0; drawn && r < nRows; r++) {
            for (Line l : vVis) {
                if (l.a > textX0 + 1 && l.a < textX1 - 1
                        && Math.min(l.b2, t.rowEdges[r + 1]) - Math.max(l.b1, t.rowEdges[r]) > 1) {
                    drawnRow[r] = true;
                    break;
                }
            }
            if (!drawnRow[r]) undrawn++;
        }
        if (drawn) {
            // a partly drawn band is split only when its undrawn rows hold
            // enough figure records, at least half of them crossing.
            int records = undrawnFigureRecords(t, drawnRow, false);
            // Requires at least 2 undrawn rows and at least one figure record, with crossing
            // records making up at least half of all records.
            if (undrawn < 2 || records < 1
                    || undrawnFigureRecords(t, drawnRow, true) * 2 < records)
                return;
        }
        boolean inkedRows = false;
        for (Line l : hVis) {
            if (l.a >= y0 - 1 && l.a <= y1 + 1 && Math.min(l.b2, x1) > Math.max(l.b1, x0)) { inkedRows = true; break; }
        }
        // A grid with no horizontal rule touching its bounds is not split.
        if (!inkedRows) return;
        if (drawn) {
            splitUndrawnBand(t, drawnRow);
            return;
        }
        int rows = t.rows();
        int cols = t.cols();
        List<Double> edges = new ArrayList<>();
        // firstNew has one slot more than cols so the last column's range is closed by the final
        // edge.
        int[] firstNew = new int[cols + 1]; // column c maps to [firstNew[c], firstNew[c+1])
        for (int c = 0; c < cols; c++) {
            firstNew[c] = edges.size();
            edges.add(t.colEdges[c]);
            List<PosRun> runs = new ArrayList<>();
            for (int r = 0; r < rows; r++) runs.addAll(t.cellRuns[r][c]);
            if (runs.isEmpty()) continue;
            double[] sub = columnsFromWhitespace(runs, t.rowEdges, t.colEdges[c], t.colEdges[c + 1]);
            // Only interior cuts are added; the sub-column's own bounds are already the old column
            // edges.
            for (int i = 1; i < sub.length - 1; i++) edges.add(sub[i]);
        }
        firstNew[cols] = edges.size();
        edges.add(t.colEdges[cols]);
        int newCols = edges.size() - 1;
        // No column gained a cut, so the grid is left unchanged.
        if (newCols == cols) return;
        double[] newEdges = new double[edges.size()];
        for (int i = 0; i < newEdges.length; i++) newEdges[i] = edges.get(i);
        List<PosRun>[][] cr = new List[rows][newCols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < newCols; c++) cr[r][c] = new ArrayList<>();
        boolean[][] ruled = t.cellRuled == null ? null : new boolean[rows][newCols];
        for (int c = 0; c < cols; c++) {
            int from = firstNew[c], to = firstNew[c + 1] - 1;
            for (int r = 0; r < rows; r++) {
                for (PosRun run : t.cellRuns[r][c]) {
                    // runs are seated by their centre
                    double mid = run.x + run.width / 2.0;
                    int k = from;
                    while (k < to && mid >= newEdges[k + 1]) k++;
                    cr[r][k].add(run);
                }
                if (ruled != null && r < t.cellRuled.length && c < t.cellRuled[r].length) {
                    // Each new sub-column takes over the ruled flag of its parent cell.
                    for (int k = from; k <= to; k++) ruled[r][k] = t.cellRuled[r][c];
                }
            }
        }
        t.colEdges = newEdges;
        t.cellRuns = cr;
        if (ruled != null) t.cellRuled = ruled;
    }

    private static void splitUndrawnBand(TableGrid t, boolean[] drawnRow) {
        // Adds white-space cuts found in the undrawn rows to the grid's
        // column edges.
        int rows = t.rows(), cols = t.cols();
        double x0 = t.colEdges[0], x1 = t.colEdges[cols];
        List<PosRun> band = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            if (drawnRow[r]) continue;
            for (List<PosRun> cell : t.cellRuns[r]) band.addAll(cell);
        }
        // A cut is kept only if it lies more than 4 units from every
        // existing edge.
        double[] sub = columnsFromWhitespace(band, t.rowEdges, x0, x1);
        TreeSet<Double> all = new TreeSet<>();
        for (double e : t.colEdges) all.add(e);
        for (int i = 1; i < sub.length - 1; i++) {
            Double lo = all.floor(sub[i]), hi = all.ceiling(sub[i]);
            // A cut within 4 units of an existing edge is dropped as a duplicate; for example,
            // with edges at 100 and 200, a cut at 103 is dropped and one at 150 is kept.
            if ((lo == null || sub[i] - lo > 4) && (hi == null || hi - sub[i] > 4)) all.add(sub[i]);
        }
        // No cut survived, so the column layout is unchanged.
        if (all.size() == t.colEdges.length) return;
        double[] newEdges = new double[all.size()];
        int n = 0;
        for (double e : all) newEdges[n++] = e;
        int newCols = newEdges.length - 1;
        // The grid is left untouched unless the added cuts actually separate the undrawn rows'
        // values; a failed check leaves edges, runs and cellRuled as they were.
        if (!separatesBandValues(t, drawnRow, newEdges)) return;
        // edges are only ever added, so every grid boundary survives
        int[] firstNew = new int[cols + 1];
        int k = 0;
        for (int c = 0; c <= cols; c++) {
            while (newEdges[k] < t.colEdges[c]) k++; // the grid boundary survives
            firstNew[c] = k;
        }
        List<PosRun>[][] cr = new List[rows][newCols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < newCols; c++) cr[r][c] = new ArrayList<>();
        boolean[][] ruled = t.cellRuled == null ? null : new boolean[rows][newCols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int from = firstNew[c], to = firstNew[c + 1] - 1;
                for (PosRun run : t.cellRuns[r][c]) {
                    // drawn rows seat runs by their start within the old
                    // cell; undrawn rows by their centre across all columns,
                    // recording that seat when the start lies elsewhere.
                    int k1 = from;
                    int last = to;
                    double at = run.x;
                    if (!drawnRow[r]) {
                        // Undrawn rows may cross old column boundaries, so the search covers every
                        // new column, not only those derived from the run's old cell.
                        k1 = 0;
                        last = newCols - 1;
                        at = run.x + run.width / 2.0;
                    }
                    while (k1 < last && at >= newEdges[k1 + 1]) k1++;
                    // An undrawn-row run seated by its centre may start left of its new column;
                    // columnSeatX records the centre that placed it so later steps can tell it was
                    // moved.
                    if (!drawnRow[r] && (run.x < newEdges[k1] || run.x >= newEdges[k1 + 1])) run.columnSeatX = at;
                    cr[r][k1].add(run);
                }
                if (ruled != null && r < t.cellRuled.length && c < t.cellRuled[r].length) {
                    for (int j = from; j <= to; j++) ruled[r][j] = t.cellRuled[r][c];
                }
            }
        }
        t.colEdges = newEdges;
        t.cellRuns = cr;
        if (ruled != null) t.cellRuled = ruled;
    }

}
