package org.brarilio.tools.commons.pdf2docx;

/** One PDF outline entry with its target page and position. */
final class OutlineEntry {

    String title;
    /** Outline depth. */
    int level;
    /** Target page. */
    int pageIndex;
    /** Target top edge in points. */
    double yTopPt;
    /**
     * Left unset here; holds the bookmark name for this entry's target.
     */
    String bookmarkName;
}
