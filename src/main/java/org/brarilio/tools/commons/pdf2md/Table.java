package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.List;

/** A detected table; {@link #rows}[0] is the header when {@link #headerRowCount} &gt; 0. */
final class Table {
    /** Column alignment. */
    enum Align { LEFT, CENTER, RIGHT }
    /** A table cell: rich-text runs plus how many grid columns / rows it spans. */
    static final class Cell {
        final List<Run> runs = new ArrayList<>();
        int colSpan = 1;
        int rowSpan = 1;
        /**
         * Set on a cell that lies under a span from an earlier cell rather than holding its own
         * content.
         */
        boolean mergeContinuation;
        /** Concatenated text of the cell's runs; image runs are skipped. */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (Run r : runs) if (!r.isImage() && r.text != null) sb.append(r.text);
            return sb.toString();
        }
    }

    final List<List<Cell>> rows = new ArrayList<>();
    int headerRowCount;
    List<Align> colAlign;
    /** Y-coordinate (PDF points) of the top edge of the source region of this table. */
    double sourceTopYPt;
    double x0;
    double y0;
    double x1;
    double y1;
    /** True for a table built from a table-of-contents listing; its rows after the first are
        linked to the headings whose text matches their first cell. */
    boolean tocSynthesized;

    /** Number of columns, taken from the first row. */
    int cols() {
        // Rows may differ in length; only the first row decides the column count, and an empty
        // table has 0.
        return rows.isEmpty() ? 0 : rows.get(0).size();
    }
}
