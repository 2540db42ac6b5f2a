package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Turns the tables found on each page into one {@link SheetModel} each, and the text left outside them into the
 * rows of one {@link SheetModel#freeform} sheet, one row per line.
 */
final class SheetBuilder {

    /** Name of the sheet with the text outside the tables. */
    static final String TEXT_SHEET_NAME = "Text";
    /** Longest sheet name Excel accepts. */
    private static final int MAX_NAME = 31;
    /** Characters Excel does not accept in sheet names. */
    private static final String BAD_NAME_CHARS = "[]:*?/\\";

    private final Pdf2XlsxOptions opts;
    private final List<SheetModel> tables = new ArrayList<>();
    private final Set<String> usedNames = new HashSet<>();
    private SheetModel text;

    SheetBuilder(Pdf2XlsxOptions opts) {
        this.opts = opts;
        // Made up front so that its name is reserved before any table sheet is named.
        if (opts.leftoverTextSheet) {
            textSheet();
        }
    }

    /** The freeform text sheet, made on first use. */
    SheetModel textSheet() {
        if (text == null) {
            text = new SheetModel();
            text.freeform = true;
            text.name = uniqueName(TEXT_SHEET_NAME);
        }
        return text;
    }

    /** The table sheets in page order, then the text sheet when one is kept. */
    List<SheetModel> sheets() {
        List<SheetModel> all = new ArrayList<>(tables);
        if (opts.leftoverTextSheet) {
            all.add(textSheet());
        }
        return all;
    }

    /** Adds the tables and the leftover runs of one page (zero-based index {@code page}). */
    void addPage(int page, PageTextExtractor.PageExtract ex, List<TableGrid> grids, List<PosRun> free) {
        // If more than half of the page's text is right-to-left, the whole page is treated as
        // right-to-left.
        boolean rtl = ex.rtlFraction > 0.5;
        List<TableGrid> sorted = new ArrayList<>(grids);
        // Reading order: top to bottom, then left to right.
        sorted.sort(Comparator.comparingDouble((TableGrid t) -> t.y).thenComparingDouble(t -> t.x));
        for (TableGrid t : sorted) {
            // A grid with no rows or columns makes no sheet and uses up no table number.
            if (t.rows() > 0 && t.cols() > 0) {
                tables.add(tableSheet(t, page, rtl));
            }
        }
        if (opts.leftoverTextSheet) {
            addLines(textSheet(), page, free, rtl);
        }
    }

    private SheetModel tableSheet(TableGrid t, int page, boolean rtl) {
        SheetModel s = new SheetModel();
        // Numbers come from the count of table sheets so far, so they run on across pages: Table1,
        // Table2, ...
        s.name = uniqueName(tableBaseName() + (tables.size() + 1));
        s.rtlBase = t.rtlBase;
        s.rightToLeft = rtl;
        s.borders = !opts.cellBorders ? SheetModel.BORDERS_NONE
                : t.rowRuledOnly ? SheetModel.BORDERS_ROWS : SheetModel.BORDERS_BOX;
        int rows = t.rows();
        int cols = t.cols();
        for (int r = 0; r < rows; r++) {
            List<CellModel> row = new ArrayList<>(cols);
            for (int c = 0; c < cols; c++) {
                CellModel cell = new CellModel();
                cell.text = t.cellText(r, c);
                style(cell, t.cellRuns[r][c]);
                cell.bordered = opts.cellBorders;
                row.add(cell);
            }
            s.rows.add(row);
        }
        if (t.merges != null && !t.merges.isEmpty()) {
            s.merges = new ArrayList<>(t.merges);
            // m is {firstRow, firstCol, lastRow, lastCol}, all inclusive. For example, {0,0,1,2}
            // merges 2x3 cells into row 0, column 0.
            for (int[] m : t.merges) {
                // A merged range shows only its first cell, so the text of the whole range goes there.
                List<PosRun> runs = new ArrayList<>();
                for (int r = m[0]; r <= m[2]; r++) {
                    for (int c = m[1]; c <= m[3]; c++) {
                        if (t.cellRuns[r][c] != null) {
                            runs.addAll(t.cellRuns[r][c]);
                        }
                        // The other cells lose their text but keep their style.
                        if (r != m[0] || c != m[1]) {
                            s.rows.get(r).get(c).text = "";
                        }
                    }
                }
                s.rows.get(m[0]).get(m[1]).text = TableGrid.textOf(runs, t.rtlBase);
            }
        }
        // Row 0 exists because grids with no rows were skipped in addPage.
        markHeaderRow(s.rows.get(0));
        s.colWidthsPt = diffs(t.colEdges);
        s.rowHeightsPt = diffs(t.rowEdges);
        PicturePlacer.noteGeometry(s, t.colEdges, 0, t.rowEdges[0]);
        PicturePlacer.notePage(s, page);
        return s;
    }

    /** The first row is the header when none of its cells reads as a number or a date. */
    private static void markHeaderRow(List<CellModel> row) {
        boolean any = false;
        for (CellModel c : row) {
            if (!ValueClassifier.classify(c.text, ValueClassifier.Locale.NEUTRAL, false,
                    ValueClassifier.DateOrder.UNKNOWN).isText()) {
                // A single number or date cell means there is no header row; header stays false on
                // every cell.
                return;
            }
            any |= !c.text.isEmpty();
        }
        for (CellModel c : row) {
            // A row whose cells are all empty is not marked as a header.
            c.header = any;
        }
    }

    /** Leftover runs, sorted by y then x, one row per line with the line's text in its first cell. */
    private static void addLines(SheetModel sheet, int page, List<PosRun> free, boolean rtl) {
        List<PosRun> runs = new ArrayList<>();
        for (PosRun r : free) {
            if (r.text != null && !r.text.isBlank()) {
                runs.add(r);
            }
        }
        runs.sort(Comparator.comparingDouble((PosRun r) -> r.y).thenComparingDouble(r -> r.x));
        List<PosRun> line = new ArrayList<>();
        double lineY = 0;
        double maxFont = 0;
        for (PosRun r : runs) {
            // A run stays on the line while its baseline is within half the larger font size of the line's first run.
            if (!line.isEmpty() && Math.abs(r.y - lineY) > 0.5 * Math.max(maxFont, r.fontSizePt)) {
                addLine(sheet, page, line, lineY, rtl);
                line = new ArrayList<>();
            }
            if (line.isEmpty()) {
                // A new line resets both its baseline and its font size to those of its first run.
                lineY = r.y;
                maxFont = r.fontSizePt;
            }
            maxFont = Math.max(maxFont, r.fontSizePt);
            line.add(r);
        }
        if (!line.isEmpty()) {
            addLine(sheet, page, line, lineY, rtl);
        }
        // Set once any page is right-to-left and never cleared, so it applies to the whole sheet.
        if (rtl && !runs.isEmpty()) {
            sheet.rightToLeft = true;
            sheet.rtlBase = true;
        }
    }

    private static void addLine(SheetModel sheet, int page, List<PosRun> line, double y, boolean rtl) {
        CellModel cell = new CellModel();
        cell.text = TableGrid.textOf(line, rtl);
        // A line whose text comes out empty adds no row.
        if (cell.text.isEmpty()) {
            return;
        }
        // Sorted by x only after the text is built, so style takes the leftmost run.
        line.sort(Comparator.comparingDouble(r -> r.x));
        style(cell, line);
        List<CellModel> row = new ArrayList<>(1);
        row.add(cell);
        sheet.rows.add(row);
        PicturePlacer.noteLine(row, page, y);
    }

    /** Font, size, weight and colour from the cell's first run. */
    private static void style(CellModel cell, List<PosRun> runs) {
        if (runs == null || runs.isEmpty()) {
            return;
        }
        // The cell keeps this same list, not a copy.
        cell.sourceRuns = runs;
        PosRun first = runs.get(0);
        cell.fontFamily = first.fontFamily;
        cell.fontSizePt = first.fontSizePt;
        cell.bold = first.bold;
        cell.italic = first.italic;
        cell.colorRgb = first.colorRgb;
    }

    /** Writes the note as the first row of the text sheet, which becomes a sheet of the workbook if it is not one. */
    void addNote(List<SheetModel> sheets, String note) {
        SheetModel s = textSheet();
        CellModel cell = new CellModel();
        cell.text = note;
        List<CellModel> row = new ArrayList<>(1);
        row.add(cell);
        // Inserted at row 0, ahead of any lines already there.
        s.rows.add(0, row);
        // The text sheet may have been dropped as empty, or never added when leftoverTextSheet is
        // off.
        if (!sheets.contains(s)) {
            sheets.add(s);
        }
    }

    /** Removes the text sheet when nothing went into it. */
    void dropEmptyTextSheet(List<SheetModel> sheets) {
        if (text != null && text.rows.isEmpty()) {
            sheets.remove(text);
        }
    }

    private String tableBaseName() {
        // A null or fully stripped prefix gives bare numbers: "1", "2", ...
        String p = opts.sheetNamePrefix == null ? "" : opts.sheetNamePrefix;
        StringBuilder sb = new StringBuilder();
        for (char ch : p.toCharArray()) {
            if (BAD_NAME_CHARS.indexOf(ch) < 0 && !Character.isISOControl(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString().strip();
    }

    /** The name cut to 31 characters, with a number added when it is taken (Excel compares names ignoring case). */
    private String uniqueName(String base) {
        String b = base.isEmpty() ? "Sheet" : base;
        String name = cut(b, "");
        // For example, if "Text" is taken, the next try is "Text (2)"; names compare in lower
        // case, so "TEXT" also clashes.
        for (int n = 2; !usedNames.add(name.toLowerCase(Locale.ROOT)); n++) {
            name = cut(b, " (" + n + ")");
        }
        return name;
    }

    private static String cut(String base, String suffix) {
        // The suffix shortens the part that is kept: a 40-character base with " (2)" keeps 27
        // characters plus 4, which is 31.
        int keep = Math.min(base.length(), MAX_NAME - suffix.length());
        // An apostrophe may neither start nor end a sheet name.
        String s = (base.substring(0, keep) + suffix).replaceAll("^'+|'+$", "");
        // A base made only of apostrophes becomes "Sheet" plus the suffix; a clash with that name
        // is left to the loop in uniqueName.
        return s.isEmpty() ? "Sheet" + suffix : s;
    }

    private static double[] diffs(double[] edges) {
        // n+1 edges give n sizes: for example, edges {0, 50, 120} give {50, 70}.
        double[] d = new double[edges.length - 1];
        for (int i = 0; i < d.length; i++) {
            d[i] = edges[i + 1] - edges[i];
        }
        return d;
    }
}
