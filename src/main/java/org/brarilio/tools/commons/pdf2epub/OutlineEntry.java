package org.brarilio.tools.commons.pdf2epub;

/** Flattened outline entry with the target page. */
final class OutlineEntry {
    String title;
    int level;
    /**
     * Zero-based page index of the outline target.
     */
    int pageIndex;
    /** Y of the target, top-down PDF points. */
    double yTopPt;
    /** Bookmark name of the target. */
    String bookmarkName;

}
