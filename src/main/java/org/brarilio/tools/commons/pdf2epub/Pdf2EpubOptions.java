/*
 * Holds the resolved conversion settings as final fields that the constructor fills once, putting
 * defaults in place of some unset inputs and storing every other value as given.
 */
package org.brarilio.tools.commons.pdf2epub;

/** Resolved conversion options. */
final class Pdf2EpubOptions {
    final int firstPage;
    final int lastPage;
    final Pdf2Epub.Layout layout;
    final boolean extractImages;
    final boolean includeInvisibleText;
    final boolean detectHeadings;
    final double paragraphGapFactor;
    final ReconLayout reconLayout;
    final double vectorCoverageThreshold;
    final float fallbackDpi;
    final float jpegQuality;
    final float imageMaxDpi;
    final boolean embedFonts;
    final Pdf2Epub.Type3Mode type3Mode;
    Pdf2EpubOptions(int firstPage, int lastPage, Pdf2Epub.Layout layout, boolean extractImages,
             boolean includeInvisibleText, boolean detectHeadings,
             double paragraphGapFactor, double vectorCoverageThreshold,
             float fallbackDpi, float jpegQuality, float imageMaxDpi,
             boolean embedFonts, Pdf2Epub.Type3Mode type3Mode) {
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        // A null layout becomes AUTO, so readers of this field never see null.
        this.layout = layout == null ? Pdf2Epub.Layout.AUTO : layout;
        this.extractImages = extractImages;
        this.includeInvisibleText = includeInvisibleText;
        this.detectHeadings = detectHeadings;
        this.paragraphGapFactor = paragraphGapFactor;
        // The reconstruction layout is always resolved automatically.
        this.reconLayout = ReconLayout.AUTO;
        this.vectorCoverageThreshold = vectorCoverageThreshold;
        // Any non-positive DPI, such as 0 or -72, falls back to 150; a positive value like 96 is
        // kept.
        this.fallbackDpi = fallbackDpi <= 0 ? 150f : fallbackDpi;
        this.jpegQuality = jpegQuality;
        // Negative values clamp to 0, while 0 itself passes through unchanged.
        this.imageMaxDpi = imageMaxDpi < 0 ? 0f : imageMaxDpi;
        this.embedFonts = embedFonts;
        // A null Type3 mode becomes RASTER; jpegQuality, paragraphGapFactor and the page range are
        // stored without any check.
        this.type3Mode = type3Mode == null ? Pdf2Epub.Type3Mode.RASTER : type3Mode;
    }

}
