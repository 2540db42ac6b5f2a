/*
 * Collects the converter's settings into one immutable object, built once per conversion by
 * Pdf2Html.convert and passed to every pipeline stage. The constructor resolves zoom, DPI,
 * background format and Type 3 mode, so readers never check for fallbacks themselves.
 */
package org.brarilio.tools.commons.pdf2html;

/** Resolved conversion options shared across the pipeline components. */
final class Pdf2HtmlOptions {

    final double pxPerPt;
    final float backgroundDpi;
    final String backgroundFormat;
    final float backgroundJpegQuality;
    final boolean embedFonts;
    final boolean embedSubstituteFonts;
    final boolean invisibleText;
    final boolean extractImages;
    final boolean extractVectors;
    final boolean interactiveForms;
    final boolean interactiveLinks;
    final boolean selfContained;
    final int firstPage;
    final int lastPage;
    final Pdf2Html.Type3Mode type3Mode;
    final boolean showOutline;
    final boolean showThumbnails;
    final boolean detectTables;
    final boolean detectLists;

    /**
     * Parameter order differs from field order (embedSubstituteFonts and detectLists come last),
     * and convert calls this positionally, so both must change together.
     */
    Pdf2HtmlOptions(double zoom, float backgroundDpi, String backgroundFormat,
                    float backgroundJpegQuality, boolean embedFonts, boolean invisibleText,
                    boolean extractImages, boolean extractVectors, boolean interactiveForms,
                    boolean interactiveLinks, boolean selfContained, int firstPage, int lastPage,
                    Pdf2Html.Type3Mode type3Mode, boolean showOutline, boolean showThumbnails,
                    boolean detectTables, boolean embedSubstituteFonts, boolean detectLists) {
        // 96 CSS pixels per inch over 72 points per inch, times zoom: zoom 2 gives about 2.667 px
        // per pt; a zoom of 0 or less gives 1.333.
        this.pxPerPt = 96.0 / 72.0 * (zoom <= 0 ? 1.0 : zoom);
        // A DPI of 0 or less becomes 150, the converter's default.
        this.backgroundDpi = backgroundDpi <= 0 ? 150f : backgroundDpi;
        this.backgroundFormat = backgroundFormat == null ? "auto" : backgroundFormat.toLowerCase();
        this.backgroundJpegQuality = backgroundJpegQuality;
        this.embedFonts = embedFonts;
        this.invisibleText = invisibleText;
        this.extractImages = extractImages;
        this.extractVectors = extractVectors;
        this.interactiveForms = interactiveForms;
        this.interactiveLinks = interactiveLinks;
        this.selfContained = selfContained;
        // Page bounds are kept as given (0 means unbounded); convert works out its loop range from
        // its own fields.
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.type3Mode = type3Mode == null ? Pdf2Html.Type3Mode.RASTER : type3Mode;
        this.showOutline = showOutline;
        this.showThumbnails = showThumbnails;
        this.detectTables = detectTables;
        this.embedSubstituteFonts = embedSubstituteFonts;
        this.detectLists = detectLists;
    }
}
