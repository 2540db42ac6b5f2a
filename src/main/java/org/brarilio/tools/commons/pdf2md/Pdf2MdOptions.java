/*
 * Holds one immutable set of conversion settings. Pdf2Md.convert copies its setter values into a
 * Builder, calls build once, and passes the result to page extraction, the detectors, page
 * rendering and the Markdown writer, so every stage reads the same final values.
 */
package org.brarilio.tools.commons.pdf2md;

/**
 * Conversion options controlling text reconstruction and output content.
 */
public final class Pdf2MdOptions {

    /**
     * 1-based first page; 0 means start at the first page.
     */
    final int firstPage;
    /**
     * 1-based last page, inclusive; 0 or a value past the end means through the last page, e.g. 7
     * in a 5-page document stops at page 5.
     */
    final int lastPage;
    final boolean extractImages;
    final boolean includeInvisibleText;
    final boolean detectHeadings;
    final double paragraphGapFactor;
    final boolean importOutline;
    final boolean detectHeaderFooter;
    final boolean detectTables;
    final boolean detectLists;
    final boolean detectColumns;
    final boolean detectFootnotes;
    final boolean detectWatermarks;
    final boolean detectDecorativeRails;
    final float jpegQuality;
    /**
     * Resolution for page renders (0 = default).
     */
    final int imageMaxDpi;
    final int imageMaxKb;

    private Pdf2MdOptions(final Builder b) {
        this.firstPage = b.firstPage;
        this.lastPage = b.lastPage;
        this.extractImages = b.extractImages;
        this.includeInvisibleText = b.includeInvisibleText;
        this.detectHeadings = b.detectHeadings;
        this.paragraphGapFactor = b.paragraphGapFactor;
        this.importOutline = b.importOutline;
        this.detectHeaderFooter = b.detectHeaderFooter;
        this.detectTables = b.detectTables;
        this.detectLists = b.detectLists;
        this.detectColumns = b.detectColumns;
        this.detectFootnotes = b.detectFootnotes;
        this.detectWatermarks = b.detectWatermarks;
        this.detectDecorativeRails = b.detectDecorativeRails;
        this.jpegQuality = b.jpegQuality;
        this.imageMaxDpi = b.imageMaxDpi;
        this.imageMaxKb = b.imageMaxKb;
    }

    /**
     * Defaults mirror Pdf2Md's fields. Values are copied unchecked, so negative dpi or size limits
     * become 0 only through Pdf2Md's setters.
     */
    static final class Builder {
        int firstPage = 0;
        int lastPage = 0;
        boolean extractImages = true;
        boolean includeInvisibleText = true;
        boolean detectHeadings = true;
        double paragraphGapFactor = 1.4;
        boolean importOutline = true;
        boolean detectHeaderFooter = true;
        boolean detectTables = true;
        boolean detectLists = true;
        boolean detectColumns = true;
        boolean detectFootnotes = true;
        boolean detectWatermarks = true;
        boolean detectDecorativeRails = true;
        float jpegQuality = 0.85f;
        /**
         * renderPage lowers this so the longer side stays within 4500 px, e.g. a 1000 pt side
         * allows at most 324 dpi.
         */
        int imageMaxDpi = 150;
        int imageMaxKb = 800;

        Pdf2MdOptions build() {
            return new Pdf2MdOptions(this);
        }
    }
}
