package org.brarilio.tools.commons.pdf2docx;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

/**
 * Joins flow blocks that a page break split: a table that goes on at the top of the next page
 * is folded into the table it continues, and a row fragment leading a page is folded into the
 * last row of the table before it. The page that gave up its table continuation keeps the rest
 * of its content; the page before it loses its trailing page break.
 */
final class FlowContinuation {

    /** Leading rows of a continuation compared against the table's own first rows. */
    private static final int MAX_HEADER_ROWS = 6;

    /** Share of the page's flow items a table must stand for to dominate it. */
    private static final double DOMINANT_COVERAGE = 0.5;

    private FlowContinuation() {
    }

    /**
     * Folds each page's {@link Page#leadingRowFragment} into the last table of the page before:
     * the fragment's first row continues that table's last row cell by cell, further rows are
     * added below it.
     */
    static void stitchLeadingRowFragments(DocModel model) {
        for (int i = 1; i < model.pages.size(); i++) {
            Page page = model.pages.get(i);
            Table frag = page.leadingRowFragment;
            if (frag == null || frag.cells.isEmpty() || frag.rowEdges == null || frag.colEdges == null) {
                continue;
            }
            Page prev = model.pages.get(i - 1);
            int at = lastNonEmptyIndex(prev.flowContent);
            // The previous page's last non-blank item when it is a table; otherwise its page
            // table, even when text ends that page.
            Table t1 = at >= 0 && prev.flowContent.get(at) instanceof Table t ? t : prev.table;
            if (t1 == null || t1.cells.isEmpty() || t1.rowEdges == null || t1.colEdges == null
                    || t1.cols() != frag.cols()) {
                continue;
            }
            List<List<PosRun>> last = t1.cells.get(t1.cells.size() - 1);
            List<List<PosRun>> first = frag.cells.get(0);
            // The fragment's first-row runs go into the matching cells of the last row. A fragment
            // cell past the last row's length is not carried.
            for (int c = 0; c < last.size() && c < first.size(); c++) {
                last.get(c).addAll(first.get(c));
            }
            // The fragment row's height adds to the last row.
            double grow = frag.rowEdges[1] - frag.rowEdges[0];
            // Only the table's bottom edge moves, and never up. With a last row from 20 to 35 pt
            // and a 10 pt fragment row, the bottom edge goes to 45.
            t1.rowEdges[t1.rowEdges.length - 1] += Math.max(0, grow);
            if (frag.rows() > 1) {
                // From row 1, since row 0 was merged into the last row above.
                appendRows(t1, frag, 1);
            }
            t1.cellBulletList.putAll(frag.cellBulletList);
            page.flowContent.remove(frag);
            page.leadingRowFragment = null;
            // The page before loses its trailing break, so the two halves flow on without one.
            prev.dropTrailingBreak = true;
        }
    }

    /**
     * Joins a table that ends one flow page with the table that opens the next one when both
     * have the same columns and the continuation either repeats the table's header rows (they
     * are dropped and the table repeats its header instead) or keeps its column edges.
     */
    static void stitch(DocModel model, Pdf2DocxOptions opts) {
        if (opts.layoutMode == Pdf2Docx.LayoutMode.FIXED) {
            return;
        }
        // Neighbouring pages are taken in order, so a table running over several pages is joined
        // one boundary at a time.
        for (int i = 0; i + 1 < model.pages.size(); i++) {
            Page a = model.pages.get(i);
            Page b = model.pages.get(i + 1);
            Table[] pair = boundaryTables(a, b);
            if (pair == null) {
                continue;
            }
            int drop = headerRepeatRows(pair[0], pair[1]);
            // Without repeated header rows the continuation must keep the table's column edges;
            // with them the edges may drift.
            if (drop == 0 && !edgesAlign(pair[0], pair[1])) {
                continue;
            }
            join(a, b, pair[0], pair[1], drop);
        }
    }

    /**
     * Joins boundary tables that dominate both of their pages (at least half of each page's
     * content), even when their column edges drift; repeated header rows are dropped.
     */
    static void stitchDominant(DocModel model) {
        // Unlike stitch, this pass also runs in the fixed layout mode and ignores column edges;
        // coverage alone decides.
        for (int i = 0; i + 1 < model.pages.size(); i++) {
            Page a = model.pages.get(i);
            Page b = model.pages.get(i + 1);
            Table[] pair = boundaryTables(a, b);
            if (pair == null || pair[0].coverageFrac < DOMINANT_COVERAGE
                    || pair[1].coverageFrac < DOMINANT_COVERAGE) {
                continue;
            }
            join(a, b, pair[0], pair[1], headerRepeatRows(pair[0], pair[1]));
        }
    }

    /**
     * The table ending flow page {@code a} and the table opening flow page {@code b}, when they
     * have the same column count (at least two) and about the same width; otherwise null.
     */
    private static Table[] boundaryTables(Page a, Page b) {
        // The continuation must be b's very first item, whereas blank paragraphs trailing a are
        // stepped over.
        if (a.mode != Page.Mode.FLOW || b.mode != Page.Mode.FLOW
                || b.flowContent.isEmpty() || !(b.flowContent.get(0) instanceof Table t2)) {
            return null;
        }
        int lastIdx = lastNonEmptyIndex(a.flowContent);
        // The identity test stops a table that join moved onto the next page from being paired
        // with itself when the loop reaches that page.
        if (lastIdx < 0 || !(a.flowContent.get(lastIdx) instanceof Table t1) || t1 == t2) {
            return null;
        }
        // Single-column tables are never joined. Equal column counts let edgesAlign compare the
        // edges index by index.
        if (t1.colEdges == null || t2.colEdges == null || t1.rowEdges == null || t2.rowEdges == null
                || t1.cols() < 2 || t1.cols() != t2.cols()) {
            return null;
        }
        // Widths of 500 and 510 pt give a 15 pt tolerance and join; 100 and 106 pt give 4 pt and
        // do not.
        double w1 = t1.widthPt(), w2 = t2.widthPt();
        // Widths agree within 3% of the wider table, at least 4 pt.
        if (Math.abs(w1 - w2) > Math.max(4.0, 0.03 * Math.max(w1, w2))) {
            return null;
        }
        return new Table[] {t1, t2};
    }

    /** Every column edge of the two tables within 3 pt. */
    private static boolean edgesAlign(Table t1, Table t2) {
        // Both arrays have the same length, since boundaryTables requires equal column counts.
        for (int k = 0; k < t1.colEdges.length; k++) {
            if (Math.abs(t1.colEdges[k] - t2.colEdges[k]) > 3.0) {
                return false;
            }
        }
        return true;
    }

    /** Moves {@code t2}'s rows from {@code drop} on into {@code t1} and takes {@code t2} off page {@code b}. */
    private static void join(Page a, Page b, Table t1, Table t2, int drop) {
        // Trailing blank paragraphs after the table would stand between the two halves.
        int lastIdx = lastNonEmptyIndex(a.flowContent);
        // Everything after lastIdx is a blank paragraph. Each one leaves both the content list and
        // a.paras, keeping the two in step.
        while (a.flowContent.size() > lastIdx + 1) {
            Object o = a.flowContent.remove(a.flowContent.size() - 1);
            if (o instanceof Para p) {
                a.paras.remove(p);
            }
        }
        if (drop > 0) {
            t1.markHeaderRows(drop);
        }
        appendRows(t1, t2, drop);
        t1.cellBulletList.putAll(t2.cellBulletList);
        // boundaryTables found t2 at index 0.
        b.flowContent.remove(0);
        // When the continuation was all that page b held, the joined table itself moves onto b. b
        // keeps content, and the next pair (b, c) finds the table as b's last item and can extend
        // it again. After the trimming above, lastIdx is the list's last index.
        if (b.flowContent.isEmpty()) {
            b.flowContent.add(a.flowContent.remove(lastIdx));
        }
        a.dropTrailingBreak = true;
    }

    private static int lastNonEmptyIndex(List<Object> flowContent) {
        for (int i = flowContent.size() - 1; i >= 0; i--) {
            Object o = flowContent.get(i);
            // A non-paragraph item always counts; a paragraph counts when it has visible text or
            // an image. The result is -1 for an empty or all-blank list.
            if (!(o instanceof Para p) || !p.text().isBlank() || p.runs.stream().anyMatch(Run::isImage)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Number of leading rows of {@code t2} that repeat the row at the same position in
     * {@code t1}; a row repeats when at least half of its informative cells are equal.
     */
    private static int headerRepeatRows(Table t1, Table t2) {
        // At most six rows, and never every row of t2: the limit is one row less than t2 holds, so
        // at least one row of the continuation is always appended. A one-row continuation gives 0.
        int n = Math.min(Math.min(t1.cells.size(), t2.cells.size() - 1), MAX_HEADER_ROWS);
        int matched = 0;
        for (int i = 0; i < n; i++) {
            if (!rowRepeats(t1.cells.get(i), t2.cells.get(i))) {
                break;
            }
            matched++;
        }
        return matched;
    }

    private static boolean rowRepeats(List<List<PosRun>> r1, List<List<PosRun>> r2) {
        int cols = Math.min(r1.size(), r2.size());
        int same = 0;
        int nonEmpty = 0;
        for (int j = 0; j < cols; j++) {
            String a = cellText(r1.get(j));
            String b = cellText(r2.get(j));
            // Cells empty on both sides say nothing and are not counted.
            if (a.isEmpty() && b.isEmpty()) {
                continue;
            }
            nonEmpty++;
            if (a.equals(b)) {
                same++;
            }
        }
        // Half, rounded up, of the cells informative on either side must be equal: 5 such cells
        // need 3, 4 need 2, 1 needs 1. A row with no informative cell never repeats.
        return nonEmpty > 0 && same >= Math.max(1, (nonEmpty + 1) / 2);
    }

    private static String cellText(List<PosRun> cell) {
        StringBuilder sb = new StringBuilder();
        for (PosRun r : cell) {
            if (r.text != null) {
                sb.append(r.text).append(' ');
            }
        }
        // Runs without text are skipped, and whitespace is collapsed so differing spacing does not
        // break equality.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Appends {@code src}'s rows from {@code from} on below {@code dst}'s rows, with every
     * per-row attribute; the new rows keep their own heights.
     */
    private static void appendRows(Table dst, Table src, int from) {
        int n1 = dst.cells.size();
        int n2 = src.cells.size() - from;
        // Nothing to add when from reaches src's row count.
        if (n2 <= 0) {
            return;
        }
        int cols = dst.cols();
        // The row edges hold one entry more than the rows. Each appended row keeps its own source
        // height below dst's bottom edge: with dst edges {0, 20, 40}, src edges {100, 115, 135}
        // and from 1, one row of 20 pt is added, giving {0, 20, 40, 60}.
        double[] edges = Arrays.copyOf(dst.rowEdges, dst.rowEdges.length + n2);
        for (int r = 0; r < n2; r++) {
            edges[n1 + 1 + r] = edges[n1 + r] + (src.rowEdges[from + r + 1] - src.rowEdges[from + r]);
        }
        dst.rowEdges = edges;
        // Per-edge widths skip src's edge at from, which dst's bottom edge stands for; per-row
        // pins start at from. When either table lacks an array, the joined table has none.
        dst.rowRuleWidthPt = dst.rowRuleWidthPt == null || src.rowRuleWidthPt == null ? null
                : concat(dst.rowRuleWidthPt, Arrays.copyOfRange(src.rowRuleWidthPt, from + 1, src.rowRuleWidthPt.length));
        dst.pinRowHeightPt = dst.pinRowHeightPt == null || src.pinRowHeightPt == null ? null
                : concat(dst.pinRowHeightPt, Arrays.copyOfRange(src.pinRowHeightPt, from, src.pinRowHeightPt.length));
        for (int r = from; r < src.cells.size(); r++) {
            // The row lists are shared with src, not copied.
            dst.cells.add(src.cells.get(r));
        }
        // Missing rows default to a span of 1, no vertical merge (0) and no fill (-1).
        dst.colSpan = joinInts(dst.colSpan, src.colSpan, n1, from, n2, cols, 1);
        dst.vMerge = joinInts(dst.vMerge, src.vMerge, n1, from, n2, cols, 0);
        dst.cellFill = joinInts(dst.cellFill, src.cellFill, n1, from, n2, cols, -1);
        dst.bTop = joinRows(dst.bTop, src.bTop, n1, from, n2, cols, boolean[].class);
        dst.bBottom = joinRows(dst.bBottom, src.bBottom, n1, from, n2, cols, boolean[].class);
        dst.bLeft = joinRows(dst.bLeft, src.bLeft, n1, from, n2, cols, boolean[].class);
        dst.bRight = joinRows(dst.bRight, src.bRight, n1, from, n2, cols, boolean[].class);
        dst.gapTopPt = joinRows(dst.gapTopPt, src.gapTopPt, n1, from, n2, cols, double[].class);
        dst.gapBottomPt = joinRows(dst.gapBottomPt, src.gapBottomPt, n1, from, n2, cols, double[].class);
        dst.gapLeftPt = joinRows(dst.gapLeftPt, src.gapLeftPt, n1, from, n2, cols, double[].class);
        dst.gapRightPt = joinRows(dst.gapRightPt, src.gapRightPt, n1, from, n2, cols, double[].class);
        dst.cellRightIndentPt = joinRows(dst.cellRightIndentPt, src.cellRightIndentPt, n1, from, n2, cols, double[].class);
        dst.cellLeftIndentPt = joinRows(dst.cellLeftIndentPt, src.cellLeftIndentPt, n1, from, n2, cols, double[].class);
        dst.cellTextTopInsetPt = joinRows(dst.cellTextTopInsetPt, src.cellTextTopInsetPt, n1, from, n2, cols, double[].class);
        dst.cellImageTopInsetPt = joinRows(dst.cellImageTopInsetPt, src.cellImageTopInsetPt, n1, from, n2, cols, double[].class);
        dst.cellAlign = joinRows(dst.cellAlign, src.cellAlign, n1, from, n2, cols, Para.Align[].class);
        dst.cellVAlign = joinRows(dst.cellVAlign, src.cellVAlign, n1, from, n2, cols, String[].class);
        dst.cellTextDirection = joinRows(dst.cellTextDirection, src.cellTextDirection, n1, from, n2, cols, String[].class);
        dst.cellImage = joinRows(dst.cellImage, src.cellImage, n1, from, n2, cols, PosImage[].class);
        dst.cellImageExtra = joinRows(dst.cellImageExtra, src.cellImageExtra, n1, from, n2, cols, PosImage[][].class);
        dst.cellIcon = joinRows(dst.cellIcon, src.cellIcon, n1, from, n2, cols, PosImage[].class);
        dst.cellIconSvg = joinRows(dst.cellIconSvg, src.cellIconSvg, n1, from, n2, cols, PosImage[].class);
        dst.cellIconRect = joinRows(dst.cellIconRect, src.cellIconRect, n1, from, n2, cols, double[][].class);
        dst.cellTable = joinRows(dst.cellTable, src.cellTable, n1, from, n2, cols, Table[].class);
    }

    private static double[] concat(double[] a, double[] b) {
        double[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Row-wise join of two int grids; a missing side's rows are filled with {@code fill}. */
    private static int[][] joinInts(int[][] a, int[][] b, int n1, int from, int n2, int cols, int fill) {
        if (a == null && b == null) {
            return null;
        }
        int[][] out = new int[n1 + n2][];
        for (int r = 0; r < n1 + n2; r++) {
            // Rows below n1 come from a, the rest from b starting at row from. A missing or short
            // grid yields rows filled with fill.
            int[][] g = r < n1 ? a : b;
            int gr = r < n1 ? r : from + r - n1;
            if (g != null && gr < g.length && g[gr] != null) {
                out[r] = g[gr];
            } else {
                out[r] = new int[cols];
                Arrays.fill(out[r], fill);
            }
        }
        return out;
    }

    /**
     * Row-wise join of two grids whose rows are arrays of {@code rowType}; a missing side gets
     * empty rows of {@code cols} default entries.
     */
    @SuppressWarnings("unchecked")
    private static <R> R[] joinRows(R[] a, R[] b, int n1, int from, int n2, int cols, Class<R> rowType) {
        if (a == null && b == null) {
            return null;
        }
        R[] out = (R[]) Array.newInstance(rowType, n1 + n2);
        for (int r = 0; r < n1 + n2; r++) {
            R[] g = r < n1 ? a : b;
            int gr = r < n1 ? r : from + r - n1;
            // A missing row becomes a new array of cols default entries (false, 0.0 or null),
            // built from rowType's component type.
            out[r] = g != null && gr < g.length && g[gr] != null ? g[gr]
                    : (R) Array.newInstance(rowType.getComponentType(), cols);
        }
        return out;
    }
}
