/*
 * Decides whether a page's positioned text runs form a table aligned only by whitespace and, if
 * so, rebuilds the page as flowing paragraphs: prose before the table, one table paragraph, then
 * prose after it. reconstruct filters the runs, clusters them into PDF lines and measures the
 * dominant font size, then calls build first with wrapped-line blocks and, failing that, with one
 * block per line. build marks blocks that have a wide gutter, takes the longest consecutive
 * stretch of them, finds column x positions, narrows the stretch, looks for a header line and
 * fills a cell grid. The Page is changed only when a table is found.
 */
package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table reconstruction for PDFs WITHOUT ruled cell borders (whitespace tables).
 *
 * <p>Structured regions are detected top-down:
 * <ol>
 *   <li>group PosRuns into PDF lines (baseline cluster);</li>
 *   <li>group lines into <em>logical rows</em> (wrapped line groups) so long cell text that spans
 *       several lines becomes one cell row, not prose;</li>
 *   <li>find contiguous logical rows that sit in 2+ column bands as a <em>body</em> run; a single
 *       line with several runs just above it is the <em>header</em>;</li>
 *   <li>rows outside the body run are prose and stay as text.</li>
 * </ol>
 * Lines carrying a page-spanning run are excluded from the body run.</p>
 */
final class TableReflow {

    /**
     * Baseline gap limit, as a multiple of the larger font size of two adjacent lines, for merging
     * them into one logical row; with 10pt text, lines up to 16pt apart merge.
     */
    private static final double LINE_PITCH_FACTOR = 1.6;

    private TableReflow() {
    }

    static boolean reconstruct(PageTextExtractor.PageExtract ex, Pdf2EpubOptions opts, Page page) {
        List<PosRun> runs = new ArrayList<>();
        for (PosRun r : ex.runs) {
            // Header/footer, rotated and blank runs play no part in detection, so they are dropped
            // here and never reach the output paragraphs.
            if (!r.isHeaderFooter && !r.rotated && r.text != null && !r.text.isBlank()) {
                runs.add(r);
            }
        }
        // Fewer than six usable runs are rejected before any clustering work.
        if (runs.size() < 6) {
            return false;
        }
        List<Row> lines = clusterRows(runs);
        double body = bodySize(runs);

        // Prefer logical rows (wrapped cells); fall back to one line per row if that finds no table.
        List<Para> out = new ArrayList<>();
        // A failed build can already have appended prose paragraphs before it gave up, so out must
        // be cleared before the one-line-per-row attempt.
        if (!build(ex, groupLogicalRows(lines, ex.widthPt), lines, body, out)) {
            out.clear();
            if (!build(ex, oneLinePerRow(lines), lines, body, out)) {
                return false;
            }
        }

        // On success the page switches to flow mode with fixed 36pt margins, and the paragraphs
        // are appended in top-to-bottom source order.
        page.widthPt = ex.widthPt;
        page.heightPt = ex.heightPt;
        page.marBottomPt = 36;
        page.marTopPt = 36;
        page.marRightPt = 36;
        page.marLeftPt = 36;
        page.paras.addAll(out);
        page.mode = Page.Mode.FLOW;
        return true;
    }

    /** Detect a table body run (and optional header) over the given logical-row blocks and render. */
    private static boolean build(PageTextExtractor.PageExtract ex, List<Block> blocks, List<Row> lines,
                                 double body, List<Para> out) {
        // A candidate table row carries a wide gutter and no page-spanning run.
        boolean[] seed = new boolean[blocks.size()];
        // A seed block has a same-line gap wider than twice the body size and no run wider than
        // 35% of the page.
        for (int i = 0; i < blocks.size(); i++) {
            seed[i] = hasGutter(blocks.get(i), body) && !hasLongRun(blocks.get(i), ex.widthPt);
        }
        // Seed the column grid from the longest row run so a stray block can't poison the widths.
        int[] span = longestRun(seed, 0, blocks.size());
        if (span == null) {
            return false;
        }
        double[] cols = detectColumns(blocks.subList(span[0], span[1] + 1), body);
        if (cols.length < 2) {
            return false;
        }
        // Refine with the now-known columns (a block may have looked multi-column from an artifact).
        boolean[] refined = new boolean[blocks.size()];
        // Only blocks inside span are rechecked; every other flag stays false, so the refined run
        // can only shrink the seed span.
        for (int i = span[0]; i <= span[1]; i++) {
            refined[i] = columnsHit(blocks.get(i), cols, body) >= 2;
        }
        int[] rows = longestRun(refined, span[0], span[1] + 1);
        if (rows == null) {
            return false;
        }
        int rStart = rows[0];
        int rEnd = rows[1];

        // The table region is [rStart..rEnd]; its columns are detected again over just that region.
        List<Block> region = new ArrayList<>(blocks.subList(rStart, rEnd + 1));
        // Columns are detected again because the minimum row count for a column depends on how
        // many blocks are passed in.
        double[] tcols = detectColumns(region, body);
        if (tcols.length < 2) {
            return false;
        }

        // Header row: a single line with >=2 runs just above the run and no page-spanning run.
        boolean hasHeaderAbove = rStart > 0 && blocks.get(rStart - 1).lines.size() == 1
                && blocks.get(rStart - 1).lines.get(0).runs.size() >= 2
                && !hasLongRun(blocks.get(rStart - 1), ex.widthPt);
        // The header candidate is held back from the leading prose; if it is later rejected it is
        // appended as prose just before the table, so source order is kept.
        int proseEnd = hasHeaderAbove ? rStart - 1 : rStart;
        // Indents are measured from the leftmost line start on the whole page, not just the prose
        // blocks.
        double blockLeft = blockLeft(lines);
        for (int i = 0; i < proseEnd; i++) {
            appendProse(out, blocks.get(i), body, blockLeft);
        }

        TableCell[][] dataGrid = buildGrid(region, tcols);
        TableCell[][] grid = dataGrid;
        boolean headerRow = false;
        if (hasHeaderAbove && dataGrid.length >= 1) {
            Row hrow = blocks.get(rStart - 1).lines.get(0);
            // When the header's run count equals the column count each run is a cell; otherwise
            // runs are split at gaps over 1.2 × body, and the result is used only if it yields
            // exactly one cell per column.
            TableCell[] hcells = hrow.runs.size() == tcols.length ? runsAsCells(hrow) : gutterSplit(hrow, body);
            if (hcells.length == tcols.length) {
                grid = new TableCell[dataGrid.length + 1][];
                grid[0] = hcells;
                System.arraycopy(dataGrid, 0, grid, 1, dataGrid.length);
                headerRow = true;
            } else {
                appendProse(out, blocks.get(rStart - 1), body, blockLeft);
            }
        }

        // Both counts are taken after empty columns are removed; a header plus one data row is
        // enough to pass the two-row check.
        grid = dropEmptyColumns(grid);
        if (grid.length < 2 || grid[0].length < 2) {
            return false;
        }
        Para t = new Para();
        t.tableCells = grid;
        // A table with no accepted header line is still marked as having one when its first row is
        // all bold or fills every column.
        t.tableHeaderRow = headerRow || looksLikeHeader(region.get(0), tcols, body);
        t.sourceTopYPt = region.get(0).baseline();
        out.add(t);
        for (int i = rEnd + 1; i < blocks.size(); i++) {
            appendProse(out, blocks.get(i), body, blockLeft);
        }
        // out holds at least the table paragraph at this point.
        return !out.isEmpty();
    }

    /** Longest run of {@code true} flags in {@code [from,to)}; needs >=2 consecutive. null if none. */
    private static int[] longestRun(boolean[] flag, int from, int to) {
        // The loop runs to i == to so a run that reaches the last index is closed by that extra
        // pass; a strict comparison keeps the earliest of equal-length runs. Flags T,T,F,T,T,T
        // give [3,5].
        int start = -1;
        int end = -1;
        int bestStart = -1;
        int bestLen = 0;
        for (int i = from; i <= to; i++) {
            if (i < to && flag[i]) {
                if (start < 0) {
                    start = i;
                }
                end = i;
            } else if (start >= 0) {
                if (end - start + 1 > bestLen) {
                    bestLen = end - start + 1;
                    bestStart = start;
                }
                start = -1;
            }
        }
        return bestLen < 2 ? null : new int[]{bestStart, bestStart + bestLen - 1};
    }

    // ---- model -----------------------------------------------------------------------------

    private static final class Row {
        /**
         * Runs of one PDF line, sorted by x after clustering; baseline is the y of the line's
         * first run, maxSize the largest font size seen.
         */
        final List<PosRun> runs = new ArrayList<>();
        double baseline;
        double maxSize;
    }

    /** A logical table row: one or more PDF lines that belong to the same cell row. */
    private static final class Block {
        final List<Row> lines = new ArrayList<>();

        /**
         * A block's position is its first line's baseline.
         */
        double baseline() {
            return lines.get(0).baseline;
        }

        List<PosRun> runs() {
            List<PosRun> all = new ArrayList<>();
            for (Row l : lines) {
                all.addAll(l.runs);
            }
            return all;
        }
    }

    // ---- clustering ------------------------------------------------------------------------

    private static List<Row> clusterRows(List<PosRun> runs) {
        List<PosRun> sorted = new ArrayList<>(runs);
        // Runs are taken in ascending y, then x, and each joins the current row when its y is
        // within half the larger font size of that row's fixed baseline; 10pt and 12pt text gives
        // a 6pt tolerance.
        sorted.sort(Comparator.comparingDouble((PosRun run) -> run.y).thenComparingDouble(run -> run.x));
        List<Row> rows = new ArrayList<>();
        for (PosRun r : sorted) {
            Row last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            double tol = last == null ? 0 : 0.5 * Math.max(last.maxSize, r.fontSizePt);
            if (last != null && Math.abs(r.y - last.baseline) <= tol) {
                last.runs.add(r);
                last.maxSize = Math.max(last.maxSize, r.fontSizePt);
            } else {
                Row row = new Row();
                row.baseline = r.y;
                row.maxSize = r.fontSizePt;
                row.runs.add(r);
                rows.add(row);
            }
        }
        for (Row row : rows) {
            row.runs.sort(Comparator.comparingDouble(run -> run.x));
        }
        return rows;
    }

    /** Merge consecutive lines into logical rows, splitting on a vertical gap or a page-wide line. */
    private static List<Block> groupLogicalRows(List<Row> lines, double pageWidth) {
        List<Block> out = new ArrayList<>();
        for (Row line : lines) {
            Block cur = out.isEmpty() ? null : out.get(out.size() - 1);
            if (cur != null) {
                Row prev = cur.lines.get(cur.lines.size() - 1);
                double limit = LINE_PITCH_FACTOR * Math.max(prev.maxSize, line.maxSize);
                // Lines arrive in ascending baseline order, so the gap is non-negative; a line
                // with a page-spanning run never merges with its neighbours and always forms its
                // own block.
                if (line.baseline - prev.baseline <= limit && !hasLongRun(line, pageWidth)
                        && !hasLongRun(prev, pageWidth)) {
                    cur.lines.add(line);
                    continue;
                }
            }
            Block b = new Block();
            b.lines.add(line);
            out.add(b);
        }
        return out;
    }

    /** One block per PDF line. */
    private static List<Block> oneLinePerRow(List<Row> lines) {
        List<Block> out = new ArrayList<>();
        for (Row line : lines) {
            Block b = new Block();
            b.lines.add(line);
            out.add(b);
        }
        return out;
    }

    // ---- columns ---------------------------------------------------------------------------

    private static double[] detectColumns(List<Block> blocks, double body) {
        // Runs are matched greedily to the first cluster whose running mean x lies within tol;
        // body 10 gives 6pt, body 12 gives 7.2pt.
        double tol = Math.max(6, 0.6 * body);
        List<double[]> clusters = new ArrayList<>(); // sum, n, rowCount, lastBlock
        for (int bi = 0; bi < blocks.size(); bi++) {
            for (PosRun r : blocks.get(bi).runs()) {
                double x = r.x;
                double[] hit = null;
                for (double[] c : clusters) {
                    if (Math.abs(c[0] / c[1] - x) <= tol) {
                        hit = c;
                        break;
                    }
                }
                if (hit == null) {
                    clusters.add(new double[]{x, 1, 1, bi});
                } else {
                    hit[0] += x;
                    hit[1] += 1;
                    // Blocks are visited in order, so checking the last block index is enough to
                    // count each block once per cluster, however many of its runs fall there.
                    if (hit[3] != bi) {
                        hit[2] += 1;
                        hit[3] = bi;
                    }
                }
            }
        }
        List<Double> cols = new ArrayList<>();
        // A cluster becomes a column only if it appears in at least a quarter of the blocks and in
        // at least two; 12 blocks need 3, 5 blocks need 2.
        int minRows = Math.max(2, blocks.size() / 4);
        for (double[] c : clusters) {
            if (c[2] >= minRows) {
                cols.add(c[0] / c[1]);
            }
        }
        cols.sort(null);
        List<Double> merged = new ArrayList<>();
        for (double c : cols) {
            // Sorted centres closer than tol to the last kept centre are dropped, keeping the
            // leftmost of each close group.
            if (merged.isEmpty() || c - merged.get(merged.size() - 1) >= tol) {
                merged.add(c);
            }
        }
        double[] out = new double[merged.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = merged.get(i);
        }
        return out;
    }

    /** Number of distinct columns a block's runs land in (cells must not overlap the next column). */
    private static int columnsHit(Block block, double[] cols, double body) {
        boolean[] hit = new boolean[cols.length];
        for (PosRun r : block.runs()) {
            // Runs starting left of the first column, or running into the next column band, do not
            // count as a hit.
            int c = colOf(r.x, cols);
            if (c >= 0 && fitsColumn(r, c, cols)) {
                hit[c] = true;
            }
        }
        int n = 0;
        for (boolean b : hit) {
            if (b) {
                n++;
            }
        }
        return n;
    }

    /** True if the block has a same-line gap wide enough to be a column gutter (~2x body). */
    private static boolean hasGutter(Block block, double body) {
        for (Row line : block.lines) {
            List<PosRun> rs = line.runs;
            for (int i = 1; i < rs.size(); i++) {
                // Runs are sorted by x, so each gap is measured between neighbours; with body 10,
                // only gaps over 20pt count as a gutter.
                if (rs.get(i).x - rs.get(i - 1).right() > 2.0 * body) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasLongRun(Block block, double pageWidth) {
        for (Row line : block.lines) {
            if (hasLongRun(line, pageWidth)) {
                return true;
            }
        }
        return false;
    }

    /** A sentence-length run spanning a good chunk of the page => prose, not a table row. */
    private static boolean hasLongRun(Row line, double pageWidth) {
        for (PosRun r : line.runs) {
            // On a 612pt page a run wider than 214.2pt counts as page-spanning.
            if (r.width > 0.35 * pageWidth) {
                return true;
            }
        }
        return false;
    }

    /** A run's glyphs end before the next column band starts (right edge in column {@code c}). */
    private static boolean fitsColumn(PosRun r, int c, double[] cols) {
        // The last column has no right bound; other runs must end at least 2pt before the next
        // column starts.
        double nextLeft = c + 1 < cols.length ? cols[c + 1] : Double.MAX_VALUE;
        return r.right() <= nextLeft - 2;
    }

    private static int colOf(double x, double[] cols) {
        int c = -1;
        for (int i = 0; i < cols.length; i++) {
            // Returns the last column whose left edge, less 4pt of slack, is at or left of x; with
            // cols {72, 200}, x = 197 gives 1 and x = 60 gives -1.
            if (x >= cols[i] - 4) {
                c = i;
            }
        }
        return c;
    }

    /** A row split 1:1 -- each run becomes its own cell. */
    private static TableCell[] runsAsCells(Row row) {
        TableCell[] cells = new TableCell[row.runs.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new TableCell();
            cells[i].add(row.runs.get(i).text, row.runs.get(i));
        }
        return cells;
    }

    private static TableCell[] gutterSplit(Row row, double body) {
        List<TableCell> cells = new ArrayList<>();
        TableCell cur = new TableCell();
        PosRun prev = null;
        for (PosRun r : row.runs) {
            // The split threshold is 1.2 × body, below the 2 × body gutter used to seed table
            // rows.
            if (prev != null && r.x - prev.right() > 1.2 * body) {
                cells.add(cur);
                cur = new TableCell();
            }
            cur.add(r.text, r);
            prev = r;
        }
        cells.add(cur);
        return cells.toArray(new TableCell[0]);
    }

    // ---- grid ------------------------------------------------------------------------------

    private static TableCell[][] buildGrid(List<Block> region, double[] cols) {
        TableCell[][] grid = new TableCell[region.size()][cols.length];
        for (int ri = 0; ri < region.size(); ri++) {
            for (int ci = 0; ci < cols.length; ci++) {
                grid[ri][ci] = new TableCell();
            }
            for (Row line : region.get(ri).lines) {
                for (PosRun r : line.runs) {
                    int c = colOf(r.x, cols);
                    // Runs left of the first column are placed in column 0, and every line of a
                    // wrapped block appends to the same row, so a cell gathers text across lines.
                    grid[ri][c < 0 ? 0 : c].add(r.text, r);
                }
            }
        }
        return grid;
    }

    private static TableCell[][] dropEmptyColumns(TableCell[][] grid) {
        if (grid.length == 0) {
            return grid;
        }
        int ncol = grid[0].length;
        boolean[] keep = new boolean[ncol];
        int kept = 0;
        for (int c = 0; c < ncol; c++) {
            for (TableCell[] row : grid) {
                // Header and data rows share the column count, but the length and null checks
                // still guard against ragged rows.
                if (c < row.length && row[c] != null && !row[c].isEmpty()) {
                    keep[c] = true;
                    break;
                }
            }
            if (keep[c]) {
                kept++;
            }
        }
        // The grid is returned as is when no column is empty or when every column is empty.
        if (kept == ncol || kept == 0) {
            return grid;
        }
        TableCell[][] out = new TableCell[grid.length][kept];
        for (int r = 0; r < grid.length; r++) {
            int j = 0;
            for (int c = 0; c < ncol; c++) {
                if (keep[c]) {
                    out[r][j++] = c < grid[r].length ? grid[r][c] : new TableCell();
                }
            }
        }
        return out;
    }

    private static boolean looksLikeHeader(Block first, double[] cols, double body) {
        boolean allBold = true;
        boolean anyText = false;
        for (PosRun r : first.runs()) {
            anyText = true;
            if (!r.bold) {
                allBold = false;
            }
        }
        // A first row with no runs is never a header.
        return anyText && (allBold || columnsHit(first, cols, body) == cols.length);
    }

    // ---- prose -----------------------------------------------------------------------------

    private static void appendProse(List<Para> out, Block block, double body, double blockLeft) {
        for (Row line : block.lines) {
            appendProse(out, line, body, blockLeft);
        }
    }

    private static void appendProse(List<Para> out, Row row, double body, double blockLeft) {
        StringBuilder text = new StringBuilder();
        PosRun prev = null;
        double maxSize = 0;
        // Rows built by clusterRows always hold at least one run, so taking the first is safe
        // here; the style run is replaced only by a strictly larger font.
        PosRun style = row.runs.get(0);
        for (PosRun r : row.runs) {
            // A space is inserted when the gap exceeds a fifth of the smaller font size; at 10pt
            // that means a gap over 2pt.
            if (prev != null && r.x - prev.right() > 0.2 * Math.min(prev.fontSizePt, r.fontSizePt)) {
                text.append(' ');
            }
            text.append(r.text);
            if (r.fontSizePt > maxSize) {
                maxSize = r.fontSizePt;
                style = r;
            }
            prev = r;
        }
        // Whitespace runs collapse to one space, so a line made only of whitespace is dropped.
        String s = text.toString().replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) {
            return;
        }
        Para p = new Para();
        // Heading level comes from the largest font relative to body; with body 10, 18pt gives
        // HEADING1 and 14pt gives HEADING2.
        if (body > 0 && maxSize / body >= 1.8) {
            p.style = Para.Style.HEADING1;
        } else if (body > 0 && maxSize / body >= 1.4) {
            p.style = Para.Style.HEADING2;
        }
        // Indents of 3pt or less are treated as noise and not recorded.
        double indent = row.runs.get(0).x - blockLeft;
        if (indent > 3) {
            p.indentLeftPt = indent;
        }
        Run run = Run.ofText(s, style.fontFamily, style.fontSizePt, style.bold, style.italic, style.colorRgb);
        run.fontId = style.fontId;
        p.runs.add(run);
        p.sourceTopYPt = row.baseline;
        out.add(p);
    }

    private static double blockLeft(List<Row> rows) {
        double left = Double.MAX_VALUE;
        for (Row row : rows) {
            if (!row.runs.isEmpty()) {
                left = Math.min(left, row.runs.get(0).x);
            }
        }
        // With no runs, the left edge falls back to 0.
        return left == Double.MAX_VALUE ? 0 : left;
    }

    private static double bodySize(List<PosRun> runs) {
        Map<Integer, Integer> weight = new HashMap<>();
        for (PosRun r : runs) {
            // Font sizes are bucketed to half points: 10.2 rounds to key 20 (10.0) and 10.3 to key
            // 21 (10.5); each bucket is weighted by trimmed character count.
            int key = (int) Math.round(r.fontSizePt * 2.0);
            int chars = r.text.trim().length();
            if (chars > 0) {
                weight.merge(key, chars, Integer::sum);
            }
        }
        // With no text the body size defaults to 12.0; ties go to whichever bucket the map yields
        // first.
        int bestKey = 24;
        int best = -1;
        for (Map.Entry<Integer, Integer> e : weight.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                bestKey = e.getKey();
            }
        }
        return bestKey / 2.0;
    }
}
