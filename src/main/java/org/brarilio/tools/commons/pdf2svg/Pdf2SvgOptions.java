/*
 * Holds the converter settings in final fields; Pdf2Svg.snapshot builds one per conversion call,
 * so per-page work reads fixed values even if setters run meanwhile.
 */
package org.brarilio.tools.commons.pdf2svg;

/** Immutable snapshot of the conversion settings. */
final class Pdf2SvgOptions {

    /**
     * 1-based page bounds, 0 meaning unbounded.
     */
    final int firstPage;
    final int lastPage;
    final boolean extractImages;
    final boolean includeInvisibleText;
    /**
     * Arrives already normalized by the setters: backgroundDpi stays positive and imageMaxDpi
     * non-negative, while jpegQuality passes through unchecked.
     */
    final float backgroundDpi;
    final float jpegQuality;
    /**
     * Never null when built by snapshot, because the setters replace null with RASTER and EMBED.
     */
    final Pdf2Svg.Type3Mode type3Mode;
    final boolean rasterFallback;
    final Pdf2Svg.FontMode fontMode;
    final float imageMaxDpi;

    Pdf2SvgOptions(int firstPage, int lastPage, boolean extractImages, boolean includeInvisibleText,
                   float backgroundDpi, float jpegQuality, Pdf2Svg.Type3Mode type3Mode,
                   boolean rasterFallback, Pdf2Svg.FontMode fontMode, float imageMaxDpi) {
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.extractImages = extractImages;
        this.includeInvisibleText = includeInvisibleText;
        this.backgroundDpi = backgroundDpi;
        this.jpegQuality = jpegQuality;
        this.type3Mode = type3Mode;
        this.rasterFallback = rasterFallback;
        this.fontMode = fontMode;
        this.imageMaxDpi = imageMaxDpi;
    }
}
