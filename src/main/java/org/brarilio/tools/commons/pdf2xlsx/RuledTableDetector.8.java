package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RuledTableDetector {

    /** When the {@code HAIRROWDBG} environment variable is set, hairline-row decisions are written to stderr. */
    private static final boolean HAIR_ROW_DEBUG =
            System.getenv("HAIRROWDBG") != null;

    private static final class Line {
        double a;         // fixed coordinate (x for vertical, y for horizontal)
        double b1, b2;    // extent range along the other axis
        double aLeft;
        boolean horiz;
    }

    /**
     * True if {@code s} reads as a value: it contains digits that are not outnumbered by
     * letters, or its trimmed text ends in a digit.
     */
    private static boolean looksLikeValue(String s) {
        int digits = 0, letters = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) digits++;
            else if (Character.isLetter(ch)) letters++;
        }
        // For example, "A12" counts as a value because 2 digits are not outnumbered by 1 letter.
        // "Q1" counts through the trailing-digit test.
        if (digits > 0 && digits >= letters) return true;
        // Otherwise accept text whose final character is a digit.
        String trimmed = s.trim();
        return !trimmed.isEmpty()
                && Character.isDigit(trimmed.charAt(trimmed.length() - 1));
    }

    /**
     * Drop narrow empty columns (no wider than min(3, half the font size)) whose left and
     * right edges lie on the same printed vertical line, merging each into its neighbour.
     * The grid is updated in place.
     */
    private static void collapseHairlineEmptyColumns(TableGrid t, List<Line> vPrinted) {
        int cols = t.cols();
        if (cols < 2 || !(t.fontPt > 0) || t.cellRuns == null) return;
        double y0 = t.rowEdges[0];
        double y1 = t.rowEdges[t.rowEdges.length - 1];
        double maxWidth = Math.min(3.0, 0.5 * t.fontPt);
        boolean[] dropEdge = new boolean[t.colEdges.length];
        int kept = cols;
        // kept > 1 ensures at least one column survives however many hairline columns there are.
        for (int c = 0; c < cols && kept > 1; c++) {
            if (t.colEdges[c + 1] - t.colEdges[c] > maxWidth) continue;
            if (!columnEmpty(t, c)) continue;
            int left = printedWall(vPrinted, t.colEdges[c], y0, y1);
            // Both edges must resolve to the same printed line index, so the column lies inside
            // one drawn stroke. Two distinct lines, or a missing one on either side, leave the
            // column alone.
            if (left < 0 || left != printedWall(vPrinted, t.colEdges[c + 1], y0, y1)) continue;
            // Prefer the right wall, falling back to the left at the table's edge.
            int edge = c + 1 < cols ? c + 1 : c;
            // The same edge can be chosen twice, for the last column and for its left neighbour.
            // Skipping it keeps kept equal to the number of false entries, which sizes the new
            // edge array.
            if (dropEdge[edge]) continue;
            dropEdge[edge] = true;
            kept--;
        }
        if (kept == cols) return;
        double[] edges = new double[kept + 1];
        int n = 0;
        // Edges still marked false are copied in order, so edges ends up with exactly kept + 1
        // entries.
        for (int i = 0; i < t.colEdges.length; i++) if (!dropEdge[i]) edges[n++] = t.colEdges[i];
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[t.rows()][kept];
        for (int r = 0; r < t.rows(); r++)
            for (int c = 0; c < kept; c++) cr[r][c] = new ArrayList<>();
        int j = 0;
        // The runs of column c land in new column j. j advances only after a kept right edge, so a
        // dropped column's runs join the column to its right, or its left neighbour at the table's
        // edge.
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < t.rows(); r++) cr[r][j].addAll(t.cellRuns[r][c]);
            if (!dropEdge[c + 1]) j++;
        }
        double[] old = t.colEdges;
        t.colEdges = edges;
        t.cellRuns = cr;
        t.x = edges[0];
        t.w = edges[edges.length - 1] - edges[0];
        // The single drawn run is replaced only when it is the same array as the old edges, so it
        // keeps matching the grid. Other run lists are left as they are.
        if (t.drawnColumnRuns != null && t.drawnColumnRuns.size() == 1
                && t.drawnColumnRuns.get(0) == old) {
            t.drawnColumnRuns = List.of(edges);
        }
    }

    /** Index of the printed line nearest to coordinate a (within 1) that overlaps [s0,s1], or -1. */
    private static int printedWall(List<Line> printed, double a, double s0, double s1) {
        int best = -1;
        double bestD = 1.0;
        for (int i = 0; i < printed.size(); i++) {
            Line l = printed.get(i);
            double d = Math.abs(l.a - a);
            // Strict overlap: a line that only touches [s0,s1] at an end point is not counted. The
            // "<=" lets a later line at the same distance take over, so on equal distance the last
            // such line in the list wins.
            if (d <= bestD && Math.min(l.b2, s1) > Math.max(l.b1, s0)) {
                bestD = d; best = i;
            }
        }
        return best;
    }

    /** True when every cell in column c is empty. */
    private static boolean columnEmpty(TableGrid t, int c) {
        for (int r = 0; r < t.rows(); r++) {
            if (!t.cellRuns[r][c].isEmpty()) return false;
        }
        return true;
    }

    /**
     * Drop narrow empty row bands, merging each into a neighbouring row. A band with a
     * printed rule on only one side loses its unprinted edge; a band with the same printed
     * rule on both sides loses the edge farther from that rule. A band bounded by two
     * different printed rules is kept. Bands with no printed rule are collapsed only when the
     * table has at least three of them, giving up the wall backed by fewer drawn segments.
     * The outer edges of the table are never dropped.
     *
     * @return the synthetic row-edge flags aligned to the new row edges, or the given flags
     *         when nothing changed
     */
    private static boolean[] collapseHairlineEmptyRows(TableGrid t, List<Line> hPrinted,
                                                        List<Line> hDrawn,
                                                        boolean[] syntheticRowEdge) {
        int rows = t.rows();
        if (rows < 2 || !(t.fontPt > 0) || t.cellRuns == null) return syntheticRowEdge;
        // The flags must line up one-to-one with the row edges. On a length mismatch the grid is
        // left unchanged rather than flags being remapped against the wrong edges.
        if (syntheticRowEdge != null && syntheticRowEdge.length != t.rowEdges.length) {
            return syntheticRowEdge;
        }
        double x0 = t.colEdges[0];
        double x1 = t.colEdges[t.colEdges.length - 1];
        // Bands no taller than min(3, half the font size) count as hairlines.
        double maxHeight = Math.min(3.0, 0.5 * t.fontPt);
        // Rule-less bands are collapsed only when the table has at least three of them.
        int jitterBands = jitterBands(t, hPrinted, maxHeight, x0, x1);
        boolean[] dropEdge = new boolean[t.rowEdges.length];
        int kept = rows;
        for (int r = 0; r < rows && kept > 1; r++) {
            if (t.rowEdges[r + 1] - t.rowEdges[r] > maxHeight) continue;
            if (!rowEmpty(t, r)) continue;
            int top = printedWall(hPrinted, t.rowEdges[r], x0, x1);
            int bottom = printedWall(hPrinted, t.rowEdges[r + 1], x0, x1);
            int edge;
            if (top < 0 && bottom < 0) {
                if (jitterBands < 3) {
                    hairRowNear(t, r, "neither-wall-printed");
                    continue;
                }
                // A tie in wallToGiveUp gives 1, so the bottom edge r + 1 is dropped.
                edge = wallToGiveUp(hDrawn, t, r) == 0 ? r : r + 1;
            } else if (top >= 0 && bottom >= 0 && top != bottom) {
                hairRowNear(t, r, "two-printed-rules");
                continue;
            } else if (top < 0) {
                edge = r;
            } else if (bottom < 0) {
                edge = r + 1;
            } else {
                // Same printed rule on both sides: drop the edge farther from it.
                double a = hPrinted.get(top).a;
                // On equal distance the bottom edge r + 1 is dropped. For example, edges 100 and
                // 102 with the rule at 101 drop 102.
                edge = Math.abs(t.rowEdges[r] - a) <= Math.abs(t.rowEdges[r + 1] - a) ? r + 1 : r;
            }
            // Never drop the table's outer edges.
            if (edge == 0) edge = 1;
            else if (edge == t.rowEdges.length - 1) edge = t.rowEdges.length - 2;
            if (dropEdge[edge]) continue;
            if (HAIR_ROW_DEBUG) {
                System.err.printf(Locale.ROOT,
                        "HAIRROW band %.2f..%.2f (%.2fpt) drop %.2f keep %.2f over x %.2f..%.2f%n",
                        t.rowEdges[r], t.rowEdges[r + 1], t.rowEdges[r + 1] - t.rowEdges[r],
                        t.rowEdges[edge], t.rowEdges[edge == r ? r + 1 : r], x0, x1);
            }
            dropEdge[edge] = true;
            kept--;
        }
        if (kept == rows) return syntheticRowEdge;
        int cols = t.cols();
        double[] edges = new double[kept + 1];
        // The flags are compacted in step with the edges, so syn[i] still describes edges[i]. A
        // null input stays null.
        boolean[] syn = syntheticRowEdge == null ? null : new boolean[kept + 1];
        int n = 0;
        for (int i = 0; i < t.rowEdges.length; i++) {
            if (dropEdge[i]) continue;
            if (syn != null) syn[n] = syntheticRowEdge[i];
            edges[n++] = t.rowEdges[i];
        }
        @SuppressWarnings("unchecked")
        List<PosRun>[][] cr = new List[kept][cols];
        for (int r = 0; r < kept; r++)
            for (int c = 0; c < cols; c++) cr[r][c] = new ArrayList<>();
        int j = 0;
        // Runs of a dropped-edge band are pooled with the next row, in the same way as in
        // collapseHairlineEmptyColumns.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) cr[j][c].addAll(t.cellRuns[r][c]);
            if (!dropEdge[r + 1]) j++;
        }
        t.rowEdges = edges;
        t.cellRuns = cr;
        t.y = edges[0];
        t.h = edges[edges.length - 1] - edges[0];
        // The return value must replace the caller's flags, because the old array no longer
        // matches t.rowEdges.
        return syn;
    }

    private static void hairRowNear(TableGrid t, int r, String why) {
        if (HAIR_ROW_DEBUG) {
            System.err.printf(Locale.ROOT,
                    "HAIRROW-NEAR band %.2f..%.2f (%.2fpt) %s%n",
                    t.rowEdges[r], t.rowEdges[r + 1], t.rowEdges[r + 1] - t.rowEdges[r], why);
        }
    }

    /**
     * 0 (top) or 1 (bottom): the wall of band r backed by fewer drawn horizontal segments,
     * counted per column. Ties give up the bottom wall.
     */
    private static int wallToGiveUp(List<Line> hDrawn, TableGrid t, int r) {
        int top = 0, bottom = 0;
        for (int c = 0; c + 1 < t.colEdges.length; c++) {
            if (hasHRule(hDrawn, t.rowEdges[r], t.colEdges[c], t.colEdges[c + 1])) top++;
            if (hasHRule(hDrawn, t.rowEdges[r + 1], t.colEdges[c], t.colEdges[c + 1])) bottom++;
        }
        // Returns 0 (top) only when the bottom has strictly more drawn segments. For example, top
        // 2 and bottom 2 return 1.
        return bottom > top ? 0 : 1;
    }

    /** Number of empty bands no taller than maxHeight with no printed rule on either side. */
    private static int jitterBands(TableGrid t, List<Line> hPrinted,
                                   double maxHeight, double x0, double x1) {
        int n = 0;
        for (int r = 0; r < t.rows(); r++) {
            // The negated "<=" also skips a NaN height. The main loop's ">" test would let a NaN
            // band through, so the two counts can differ on NaN edges.
            if (!(t.rowEdges[r + 1] - t.rowEdges[r] <= maxHeight)) continue;
            if (!rowEmpty(t, r)) continue;
            if (printedWall(hPrinted, t.rowEdges[r], x0, x1) >= 0
                    || printedWall(hPrinted, t.rowEdges[r + 1], x0, x1) >= 0) continue;
            n++;
        }
        return n;
    }

    /** True when every cell in row r is empty. */
    private static boolean rowEmpty(TableGrid t, int r) {
        for (int c = 0; c < t.cols(); c++) {
            if (!t.cellRuns[r][c].isEmpty()) return false;
        }
        return true;
    }

    /**
     * Joins neighbouring cells not separated by a rule and returns the rectangular merge
     * ranges as {minRow, minCol, maxRow, maxCol}.
     */
    private static List<int[]> computeMerges(TableGrid t, List<Line> hLines,
                                             List<Line> vLines,
                                             boolean[] syntheticRowEdge) {
        int rows = t.rows(), cols = t.cols();
        // Union-find over cells, indexed r * cols + c. For example, with 3 columns, cell (2,1) has
        // index 7.
        int[] uf = new int[rows * cols];
        for (int i = 0; i < uf.length; i++) uf[i] = i;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols - 1; c++) {
                if (!hasVRule(vLines, t.colEdges[c + 1], t.rowEdges[r], t.rowEdges[r + 1])) {
                    union(uf, r * cols + c, r * cols + (c + 1));
                }
            }
        }
        for (int r = 0; r < rows - 1; r++) {
            // Synthetic row edges always keep the rows on either side apart, even when no rule is
            // drawn there.
            if (syntheticRowEdge != null && syntheticRowEdge[r + 1]) continue;
            for (int c = 0; c < cols; c++) {
                if (!hasHRule(hLines, t.rowEdges[r + 1], t.colEdges[c], t.colEdges[c + 1])) {
                    union(uf, r * cols + c, (r + 1) * cols + c);
                }
            }
        }
        Map<Integer, List<int[]>> comps = new HashMap<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                comps.computeIfAbsent(find(uf, r * cols + c), k -> new ArrayList<>())
                        .add(new int[]{r, c});
            }
        }
        List<int[]> merges = new ArrayList<>();
        for (List<int[]> cells : comps.values()) {
            // Cells alone in their component need no merged range.
            if (cells.size() < 2) continue;
            // A component with more than one filled cell merges only as a wrapped column block.
            int filled = 0;
            for (int[] rc : cells) if (!t.cellRuns[rc[0]][rc[1]].isEmpty()) filled++;
            // Merging several filled cells would lose text. It is allowed only when the text reads
            // as one paragraph wrapped down a column.
            if (filled > 1 && !isWrappedColumnBlock(t, cells)) continue;
            int minR = rows, maxR = -1, minC = cols, maxC = -1;
            for (int[] rc : cells) {
                minR = Math.min(minR, rc[0]); maxR = Math.max(maxR, rc[0]);
                minC = Math.min(minC, rc[1]); maxC = Math.max(maxC, rc[1]);
            }
            // Only a full rectangle can be expressed as a single merged range.
            if (cells.size() != (maxR - minR + 1) * (maxC - minC + 1)) continue;
            merges.add(new int[]{minR, minC, maxR, maxC});
        }
        return merges;
    }

    /**
     * True when all filled cells of {@code cells} lie in one column, in consecutive rows, and
     * the text of each wraps into the next.
     */
    private static boolean isWrappedColumnBlock(TableGrid t, List<int[]> cells) {
        int col = -1, lastCol = -1, firstCol = Integer.MAX_VALUE;
        List<int[]> occupied = new ArrayList<>();
        for (int[] rc : cells) {
            lastCol = Math.max(lastCol, rc[1]);
            firstCol = Math.min(firstCol, rc[1]);
            if (t.cellRuns[rc[0]][rc[1]].isEmpty()) continue;
            if (col < 0) col = rc[1];
            else if (col != rc[1]) return false;
            occupied.add(rc);
        }
        // lastCol + 1 must be a valid edge index, because it gives the right boundary the wrap
        // room is measured against.
        if (occupied.size() < 2 || lastCol + 1 >= t.colEdges.length) return false;
        // Check the filled rows pairwise, top to bottom.
        double edge = t.colEdges[lastCol + 1];
        double left = t.colEdges[firstCol];
        occupied.sort(Comparator.comparingInt(rc -> rc[0]));
        for (int i = 1; i < occupied.size(); i++) {
            // A gap between filled rows breaks the block, even when the cells are connected.
            if (occupied.get(i)[0] != occupied.get(i - 1)[0] + 1
                    || !wrapsInto(t, occupied.get(i - 1)[0], occupied.get(i)[0], col, left, edge)) {
                return false;
            }
        }
        return true;
    }

    /** True when the text of row {@code lo} in column {@code col} reads as a wrap of the text in row {@code up}. */
    private static boolean wrapsInto(TableGrid t, int up, int lo, int col,
                                     double left, double edge) {
        List<PosRun> above = t.cellRuns[up][col];
        List<PosRun> below = t.cellRuns[lo][col];
        double aLeft = Double.MAX_VALUE, bLeft = Double.MAX_VALUE;
        // aBase is the largest y above and bBase the smallest y below. This assumes y grows
        // downward, so the pitch is the gap from the last line above to the first line below.
        double aBase = -Double.MAX_VALUE, bBase = Double.MAX_VALUE;
        double size = 0;
        boolean aLetter = false, bLetter = false;
        for (PosRun r : above) {
            aLeft = Math.min(aLeft, r.x);
            aBase = Math.max(aBase, r.y);  // baseline of the last line above
            size = Math.max(size, r.fontSizePt);
            aLetter |= hasLetter(r.text);
        }
        for (PosRun r : below) {
            bLeft = Math.min(bLeft, r.x);
            bBase = Math.min(bBase, r.y);
            size = Math.max(size, r.fontSizePt);
            bLetter |= hasLetter(r.text);
        }
        if (size <= 0 || !aLetter || !bLetter) return false;
        // Both parts must start at the same left margin.
        if (Math.abs(aLeft - bLeft) > 0.25 * size) return false;
        // The baselines must be at most 1.4 font sizes apart.
        double pitch = bBase - aBase;
        // For example, a 10pt font allows a baseline gap of up to 14.
        if (pitch <= 0 || pitch > 1.4 * size) return false;
        // Right end of the last line above.
        double lineRight = -Double.MAX_VALUE;
        for (PosRun r : above) {
            // Runs within 2 units of the last baseline count as that line.
            if (r.y >= aBase - 2) lineRight = Math.max(lineRight, r.right());
        }
        // The text above must be left-aligned in the cell, and the first word below must not
        // fit into the room left after the line above.
        double inset = aLeft - left, room = edge - lineRight;
        // The text is left-set when it starts within half a font size of the cell's left edge, or
        // when the room on the right is at least twice the left inset.
        boolean leftSet = inset <= 0.5 * size || 2 * inset <= room;
        // A real wrap means the next word did not fit. If it would have fit in room, the rows are
        // treated as separate entries.
        return leftSet && room < firstWordWidth(below, bBase);
    }

    /**
     * Estimated width of the first word on the line at {@code baseline}: the runs at most 2
     * below it, taken left to right, with a run's width split proportionally at its first
     * whitespace.
     */
    private static double firstWordWidth(List<PosRun> cell, double baseline) {
        List<PosRun> line = new ArrayList<>();
        for (PosRun r : cell) {
            if (r.y <= baseline + 2 && r.text != null && !r.text.isEmpty()) line.add(r);
        }
        line.sort(Comparator.comparingDouble(r -> r.x));
        double w = 0;
        for (PosRun r : line) {
            String s = r.text;
            int space = -1;
            for (int i = 0; i < s.length(); i++) {
                if (Character.isWhitespace(s.charAt(i))) { space = i; break; }
            }
            // The width is estimated by character share. For example, width 30 over "ab cd" with
            // the space at index 2 gives 30 * 2 / 5 = 12.
            if (space >= 0) return w + r.width * space / s.length();
            w += r.width;
        }
        return w;
    }

    /** True when {@code s} contains a letter. */
    private static boolean hasLetter(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) return true;
        return false;
    }

    private static boolean hasVRule(List<Line> vLines, double x, double y0, double y1) {
        // The rule must cover at least half the span, within 1 unit of x, to count as a separator.
        double need = 0.5 * (y1 - y0);
        for (Line l : vLines) {
            if (Math.abs(l.a - x) <= 1.0) {
                double overlap = Math.min(l.b2, y1) - Math.max(l.b1, y0);
                if (overlap >= need) return true;
            }
        }
        return false;
    }

    private static boolean hasHRule(List<Line> hLines, double y, double x0, double x1) {
        double need = 0.5 * (x1 - x0);
        for (Line l : hLines) {
            if (Math.abs(l.a - y) <= 1.0) {
                double overlap = Math.min(l.b2, x1) - Math.max(l.b1, x0);
                if (overlap >= need) return true;
            }
        }
        return false;
    }

    private static int edgeIndex(double[] edges, double p) {
        // Returns -1 outside the grid. A point on the last edge belongs to the last interval.
        if (p < edges[0] || p > edges[edges.length - 1]) return -1;
        for (int i = 0; i < edges.length - 1; i++) if (p >= edges[i] && p < edges[i + 1]) return i;
        return edges.length - 2;
    }

}
