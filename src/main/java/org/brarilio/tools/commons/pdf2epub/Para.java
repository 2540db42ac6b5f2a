package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.List;

/** A paragraph or heading block: style attributes and text runs. */
final class Para {
    enum Style { NORMAL, HEADING1, HEADING2, HEADING3 }
    enum Align { LEFT, CENTER, RIGHT, JUSTIFY }

    Style style = Style.NORMAL;
    Align align = Align.LEFT;
    boolean rtl;
    /** Points: left indent, first-line indent and space before the paragraph. */
    double indentLeftPt, firstLineIndentPt, spaceBeforePt;
    /** Top y of this block in the source page (top-down pt). */
    double sourceTopYPt;
    /** Row-major cell grid when this block is a table; null = text paragraph. */
    TableCell[][] tableCells;
    /** The top table row is a header row. */
    boolean tableHeaderRow;
    /**
     * Run order is reading order, and text() joins the runs in this order.
     */
    final List<Run> runs = new ArrayList<>();

    /** Plain text of this paragraph. */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs) {
            // Image runs add nothing to the plain text.
            if (!r.isImage() && r.text != null) sb.append(r.text);
        }
        return sb.toString();
    }

}
