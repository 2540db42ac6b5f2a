package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.List;

/** One body paragraph made of styled text runs. */
final class Para {
    enum Style {
        NORMAL, HEADING1, HEADING2, HEADING3, HEADING4, HEADING5, HEADING6,
        BLOCKQUOTE, CODE_BLOCK
    }

    Style style = Style.NORMAL;
    boolean isListItem;
    boolean listOrdered;
    /**
     * Nesting depth; writing indents it relative to the shallowest level seen since the list
     * began.
     */
    int listLevel;
    /**
     * For ordered items, the number written for this item; consecutive numbers keep items in one
     * tight list.
     */
    int listStartAt = 1;
    /** Set when this list item opens a new side column, which restarts the list. */
    boolean startsSideColumn;
    /** Top of the paragraph in page points from the top. */
    double sourceTopYPt;
    /** Index of the source page this paragraph came from, or -1 if unknown. */
    int sourcePageIndex = -1;
    /** Left text edge in page points from the left. */
    double leftXPt;
    /** Horizontal start of the list item text in page points. */
    double listTextXPt;
    final List<Run> runs = new ArrayList<>();

    /** Flat text of all non-image runs. */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs) {
            // Null-text runs count as empty, so a paragraph of only images or footnote references
            // has blank text.
            if (!r.isImage() && r.text != null) {
                sb.append(r.text);
            }
        }
        return sb.toString();
    }
}
