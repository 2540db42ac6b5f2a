package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A list embedded in a cell. */
final class EmbeddedList {

    // The list's segments.
    final List<Segment> segments = new ArrayList<>();
    // The list's items.
    final List<Item> items = new ArrayList<>();
    // Runs consumed as list text.
    final List<PosRun> consumed = new ArrayList<>();
    // Numbered rather than bulleted.
    boolean ordered;
    // Bullet text for unordered lists.
    String bulletText;
    // The run carrying the bullet marker, if any.
    PosRun bulletMarkerRun;
    // Start number for ordered lists.
    int startAt = 1;
    /**
     * The list's form value; Item.form of -1 defers to the segment's per-level forms.
     */
    int form;
    // Position and size in points.
    double xPt;
    double yPt;
    double wPt;
    double hPt;
    // Numbering id, -1 when unassigned.
    int numId = -1;

    /** One segment of the list. */
    static final class Segment {
        /** Level -> form. */
        final Map<Integer, Integer> levelForms = new TreeMap<>();
        /** Level -> start number. */
        final Map<Integer, Integer> levelStarts = new TreeMap<>();
        /**
         * MAX_VALUE until the first item lowers it to the segment's smallest level.
         */
        int baseLevel = Integer.MAX_VALUE;
        int numId = -1;
    }

    /** One list item with its runs. */
    static final class Item {
        final List<PosRun> runs;
        /** Nesting level. */
        int level;
        /**
         * The item's number within its list.
         */
        int ordinal;
        /** Explicit form ({@code -1} = none set). */
        int form = -1;
        /** Index of the segment this item belongs to. */
        int segment;
        /** X of the item's marker in points, NaN when unknown. */
        double markerXPt = Double.NaN;

        Item(List<PosRun> runs, int level) {
            this.runs = runs;
            this.level = level;
        }
    }
}
