/*
 * Holds one immutable set of conversion settings for Pdf2Docx. Callers set fields on the mutable
 * Builder and call build(), which passes the builder to the private constructor to copy its values
 * into final fields; the Builder's field initialisers supply the defaults for anything left unset.
 */
package org.brarilio.tools.commons.pdf2docx;

/** Tuning knobs for {@link Pdf2Docx}. Immutable; built through {@link Builder}. */
public final class Pdf2DocxOptions {

    final int firstPage;
    final int lastPage;
    final boolean extractImages;
    final boolean includeInvisibleText;
    final boolean detectHeadings;
    final double paragraphGapFactor;
    final Pdf2Docx.LayoutMode layoutMode;
    final double vectorCoverageThreshold;
    final float fallbackDpi;
    final float jpegQuality;
    final boolean importOutline;
    final boolean detectHeaderFooter;
    final Pdf2Docx.Type3Mode type3Mode;
    final boolean embedFonts;

    final boolean embedTextFonts;

    /** Maximum image resolution (0 = off). */
    final int imageMaxDpi;

    final boolean useSegmenter;

    /**
     * Copies every builder field one to one; a new setting must be added to the Builder, to the
     * final fields and here, or it silently keeps Java's default.
     */
    private Pdf2DocxOptions(Builder b) {
        this.firstPage = b.firstPage;
        this.lastPage = b.lastPage;
        this.extractImages = b.extractImages;
        this.includeInvisibleText = b.includeInvisibleText;
        this.detectHeadings = b.detectHeadings;
        this.paragraphGapFactor = b.paragraphGapFactor;
        this.layoutMode = b.layoutMode;
        this.vectorCoverageThreshold = b.vectorCoverageThreshold;
        this.fallbackDpi = b.fallbackDpi;
        this.jpegQuality = b.jpegQuality;
        this.importOutline = b.importOutline;
        this.detectHeaderFooter = b.detectHeaderFooter;
        this.type3Mode = b.type3Mode;
        this.embedFonts = b.embedFonts;
        this.embedTextFonts = b.embedTextFonts;
        this.imageMaxDpi = b.imageMaxDpi;
        this.useSegmenter = b.useSegmenter;
    }

    static final class Builder {
        /**
         * firstPage and lastPage have no initialiser, so they are 0 unless the caller sets them.
         */
        int firstPage;
        int lastPage;
        boolean extractImages = true;
        boolean includeInvisibleText = true;
        boolean detectHeadings = true;
        double paragraphGapFactor = 1.4;
        Pdf2Docx.LayoutMode layoutMode = Pdf2Docx.LayoutMode.AUTO;
        double vectorCoverageThreshold = 0.18;
        float fallbackDpi = 150f;
        float jpegQuality = 0.85f;
        boolean importOutline = true;
        boolean detectHeaderFooter = true;
        Pdf2Docx.Type3Mode type3Mode = Pdf2Docx.Type3Mode.RASTER;
        boolean embedFonts = true;
        boolean embedTextFonts = true;
        int imageMaxDpi = 0; // off by default
        boolean useSegmenter = true;

        /**
         * Each call makes a fresh instance from the builder's current values, so one builder can
         * produce several differing option sets.
         */
        Pdf2DocxOptions build() {
            return new Pdf2DocxOptions(this);
        }
    }
}
