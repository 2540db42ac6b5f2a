package org.brarilio.tools.commons.pdf2md;

/** One document-outline entry (table of contents) with its on-page target. */
final class OutlineEntry {
    /**
     * Nesting depth, 1 for top-level entries.
     */
    int level;
    String title;
    /**
     * Zero-based index into the document's page list.
     */
    int targetPage;
    /**
     * Top edge of the target view in page points measured from the top of
     * the crop box ({@code NaN} if unknown).
     */
    double targetYPt = Double.NaN;
}
