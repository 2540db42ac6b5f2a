package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A detected table: column/row boundaries, per-cell runs and per-cell layout attributes.
 */
final class Table {
    double[] colEdges;
    double[] rowEdges;
    /**
     * Cell text in {@code [row][col]} form; each cell is a list of {@link PosRun}s.
     */
    final List<List<List<PosRun>>> cells = new ArrayList<>();
    double coverageFrac;
    /**
     * Bullet chars per cell run list, keyed by list identity.
     */
    final Map<List<PosRun>, Map<Character, Integer>> cellBulletList = new IdentityHashMap<>();
    int evidenceCols;
    int evidenceRows;
    int foldedLines;
    double[][] bandFills;
    boolean borderless;
    boolean labelStrips;
    boolean textStacks;
    boolean verticalBorderless;
    boolean repeatHeader;
    int headerRows;
    List<List<List<PosRun>>> sourceSeamRows;
    boolean dropEmptyWrapRows;
    boolean baselineBanded;
    boolean drawnRowBands;
    Table[][] cellTable;
    double cellSpacingPt;
    double[][] gapTopPt;
    double[][] gapBottomPt;
    double[][] gapLeftPt;
    double[][] gapRightPt;
    double cellPadPt;
    double[][] cellTextTopInsetPt;
    boolean keepWhole;
    Para.Align[][] cellAlign;
    String[][] cellVAlign;
    String[][] cellTextDirection;
    /** -1 when not set. */
    int unpinnedRow = -1;
    double[] pinRowHeightPt;
    /** -1 when not set. */
    int grownFromRow = -1;
    boolean hadUnionColSplitCandidate;
    int frameRgb = -1;
    double frameWidthPt = 0.5;
    double[] framePadPt;

    double[][] cellRightIndentPt;
    double[][] cellLeftIndentPt;

    int[][] cellFill;
    PosImage[][] cellImage;
    PosImage[][][] cellImageExtra;
    String creationTag;
    boolean headerSplitFragment;
    double[][][] cellIconRect;
    List<Object[]> cellFloatImages;
    double[][] cellImageTopInsetPt;
    PosImage[][] cellIcon;
    PosImage[][] cellIconSvg;

    /**
     * Whether row {@code i} is a repeated header row (at least the first row once {@link #repeatHeader} is set).
     */
    boolean isHeaderRow(int i) {
        // With repeatHeader set but headerRows 0, row 0 still counts as a header.
        return repeatHeader && i >= 0 && i < Math.max(1, headerRows);
    }

    /**
     * Only ever increases the header row count; zero or negative n is ignored.
     */
    void markHeaderRows(int n) {
        if (n > 0) {
            repeatHeader = true;
            headerRows = Math.max(headerRows, n);
        }
    }

    /**
     * Drop rows whose cells are all empty and that carry no vertical merge, image, icon or nested
     * table, keeping at least one row.
     */
    void applyEmptyWrapRowDrop() {
        // At least two rows are required, and the loop keeps at least one.
        if (rowEdges == null || cells.size() < 2) {
            return;
        }
        // Iterating from the bottom keeps the indices of rows not yet visited valid after a
        // removal.
        for (int i = cells.size() - 1; i >= 0 && cells.size() > 1; i--) {
            boolean allEmpty = true;
            for (List<PosRun> cell : cells.get(i)) {
                if (!cell.isEmpty()) {
                    allEmpty = false;
                    break;
                }
            }
            if (!allEmpty || rowCarriesNonText(i)) {
                continue;
            }
            cells.remove(i);
            // Row i spans edges i and i+1; removing edge i merges its space into the row above,
            // while the top row drops its lower edge so the table top stays put.
            int del = (i == 0) ? 1 : i;
            rowEdges = dropAt(rowEdges, del);
            rowRuleWidthPt = dropAt(rowRuleWidthPt, del);
            // Per-row arrays are dropped at i, edge arrays at del; a null or too-short array is
            // left as is.
            pinRowHeightPt = dropAt(pinRowHeightPt, i);
            colSpan = dropRow(colSpan, i);
            vMerge = dropRow(vMerge, i);
            cellAlign = dropRow(cellAlign, i);
            cellVAlign = dropRow(cellVAlign, i);
            cellTextDirection = dropRow(cellTextDirection, i);
            cellTextTopInsetPt = dropRow(cellTextTopInsetPt, i);
            cellImageTopInsetPt = dropRow(cellImageTopInsetPt, i);
            cellRightIndentPt = dropRow(cellRightIndentPt, i);
            cellLeftIndentPt = dropRow(cellLeftIndentPt, i);
            cellFill = dropRow(cellFill, i);
            gapTopPt = dropRow(gapTopPt, i);
            gapBottomPt = dropRow(gapBottomPt, i);
            gapLeftPt = dropRow(gapLeftPt, i);
            gapRightPt = dropRow(gapRightPt, i);
            cellImage = dropRow(cellImage, i);
            cellImageExtra = dropRow(cellImageExtra, i);
            cellIcon = dropRow(cellIcon, i);
            cellIconSvg = dropRow(cellIconSvg, i);
            cellIconRect = dropRow(cellIconRect, i);
            cellTable = dropRow(cellTable, i);
            bTop = dropRow(bTop, i);
            bBottom = dropRow(bBottom, i);
            bLeft = dropRow(bLeft, i);
            bRight = dropRow(bRight, i);
            // Row-index markers are shifted so they keep naming the same row.
            if (unpinnedRow == i) {
                unpinnedRow = -1;
            } else if (unpinnedRow > i) {
                unpinnedRow--;
            }
            if (grownFromRow > i) {
                grownFromRow--;
            }
        }
    }

    /**
     * For each vertically merged row pair, move runs of a lower cell up into the cell above when they
     * sit on a line of that cell right next to its text. Nothing moves when no run or every run of the
     * lower cell would move.
     */
    void liftBaselineStrays() {
        if (cells.size() < 2) {
            return;
        }
        for (int i = 0; i + 1 < cells.size(); i++) {
            if (!isVerticalMergePair(i, i + 1)) {
                continue;
            }
            List<List<PosRun>> above = cells.get(i);
            List<List<PosRun>> below = cells.get(i + 1);
            for (int c = 0; c < below.size() && c < above.size(); c++) {
                List<PosRun> src = below.get(c);
                if (src.isEmpty() || !cellIsEmitted(i, c)) {
                    continue;
                }
                // Grow the set of lifted runs until no further run adjoins the cell's lines or a run
                // already lifted.
                List<PosRun> moved = new ArrayList<>();
                List<PosRun> reach = new ArrayList<>(above.get(c));
                // Repeat until no run is added, so a chain of adjacent runs along a line is lifted
                // together.
                for (boolean grew = true; grew; ) {
                    grew = false;
                    for (PosRun r : src) {
                        if (!moved.contains(r) && adjoinsLineAbove(reach, r)) {
                            moved.add(r);
                            reach.add(r);
                            grew = true;
                        }
                    }
                }
                // Lifting every run would empty the lower cell, so the move is skipped.
                if (moved.isEmpty() || moved.size() == src.size()) {
                    continue;
                }
                src.removeAll(moved);
                above.get(c).addAll(moved);
                PosRun.sortReadingOrder(above.get(c), (p, c2) -> 0.5 * Math.max(p.fontSizePt, 1));
            }
        }
    }

    /**
     * Whether {@code r} rides the same line as a run of {@code target} with a gap of at most 1.5 times
     * the larger font size between them.
     */
    private boolean adjoinsLineAbove(List<PosRun> target, PosRun r) {
        for (PosRun t : target) {
            // Same line means baselines within half a point.
            if (Math.abs(t.y - r.y) >= 0.5) {
                continue;
            }
            // Negative when the runs overlap, which still counts as adjoining.
            double gap = (r.x >= t.x) ? (r.x - (t.x + t.width)) : (t.x - (r.x + r.width));
            if (gap <= 1.5 * Math.max(t.fontSizePt, r.fontSizePt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether row {@code a} and {@code b} are joined by a vertical merge (a 1/2 pair).
     */
    private boolean isVerticalMergePair(int a, int b) {
        // Both rows must exist in vMerge; 1 starts a merge and 2 continues it.
        if (vMerge == null || a >= vMerge.length || b >= vMerge.length) {
            return false;
        }
        for (int c = 0; c < vMerge[a].length && c < vMerge[b].length; c++) {
            if (vMerge[a][c] == 1 && vMerge[b][c] == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the (row,col) slot is emitted as its own cell: neither hidden by a column span
     * ({@code colSpan == 0}) nor a vertical-merge continuation ({@code vMerge == 2}).
     */
    private boolean cellIsEmitted(int i, int c) {
        // Missing or short span and merge arrays count as an emitted cell.
        if (colSpan != null && i < colSpan.length && c < colSpan[i].length && colSpan[i][c] == 0) {
            return false;
        }
        return vMerge == null || i >= vMerge.length || c >= vMerge[i].length || vMerge[i][c] != 2;
    }

    /**
     * Whether row {@code i} carries anything besides text: a vertical-merge participant or an image,
     * icon or nested table.
     */
    private boolean rowCarriesNonText(int i) {
        if (vMerge != null && i < vMerge.length) {
            for (int v : vMerge[i]) {
                if (v != 0) {
                    return true;
                }
            }
        }
        // Shared type check over several cell grids; a null grid or row counts as empty.
        for (Object[][] grid : new Object[][][] {cellImage, cellImageExtra, cellIcon, cellIconSvg, cellTable}) {
            if (grid != null && i < grid.length && grid[i] != null) {
                for (Object o : grid[i]) {
                    if (o != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static <T> T[] dropRow(T[] a, int i) {
        if (a == null || i >= a.length) {
            return a;
        }
        T[] out = Arrays.copyOf(a, a.length - 1);
        // Copies the tail from i+1 over position i; the head up to i stays from copyOf.
        System.arraycopy(a, i + 1, out, i, a.length - 1 - i);
        return out;
    }

    private static double[] dropAt(double[] a, int i) {
        if (a == null || i >= a.length) {
            return a;
        }
        double[] out = new double[a.length - 1];
        System.arraycopy(a, 0, out, 0, i);
        System.arraycopy(a, i + 1, out, i, a.length - 1 - i);
        return out;
    }

    int rows() {
        // Edges bound rows, so n edges give n-1 rows; rowEdges must be non-null.
        return rowEdges.length - 1;
    }

    int cols() {
        return colEdges.length - 1;
    }

    double xPt() {
        return colEdges[0];
    }

    double yPt() {
        return rowEdges[0];
    }

    double widthPt() {
        return colEdges[colEdges.length - 1] - colEdges[0];
    }

    double spaceBeforePt;


    int[][] colSpan;

    int[][] vMerge;
    boolean[][] bTop;
    boolean[][] bBottom;
    boolean[][] bLeft;
    boolean[][] bRight;

    int borderRgb = -1;

    double[] rowRuleWidthPt;

    double outerBorderPt = 0.5;

    boolean pinRowHeights;

    Set<Integer> forceAtLeastRows;
}
