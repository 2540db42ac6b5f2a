/*
 * Holds the converter settings as final fields, copied once at the start of each conversion so
 * every page of that pass sees the same values even if setters are called meanwhile.
 */
package org.brarilio.tools.commons.pdf2pptx;

/** Immutable snapshot of the converter options consumed by one conversion pass. */
final class Pdf2PptxOptions {
    /**
     * Both are 1-based, with 0 meaning open-ended; the converter clamps lastPage to the page
     * count.
     */
    final int firstPage, lastPage;
    final boolean extractImages, includeInvisibleText;
    final float backgroundDpi, jpegQuality;

    /**
     * Never null, because the setters substitute the RASTER or NATIVE default.
     */
    final Pdf2Pptx.Type3Mode type3Mode;
    final boolean rasterFallback;
    final Pdf2Pptx.ShapeMode shapeMode;

    final boolean embedFonts, mergeParagraphs;

    /**
     * Several parameters share a type, so swapped booleans or floats still compile; keep the
     * argument order aligned with the snapshot call.
     */
    Pdf2PptxOptions(int firstPage, int lastPage, boolean extractImages, boolean includeInvisibleText,
                    float backgroundDpi, float jpegQuality, Pdf2Pptx.Type3Mode type3Mode,
                    boolean rasterFallback, Pdf2Pptx.ShapeMode shapeMode, boolean embedFonts,
                    boolean mergeParagraphs) {
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.extractImages = extractImages;
        this.includeInvisibleText = includeInvisibleText;
        this.backgroundDpi = backgroundDpi;
        this.jpegQuality = jpegQuality;
        this.type3Mode = type3Mode;
        this.rasterFallback = rasterFallback;
        this.shapeMode = shapeMode;
        this.embedFonts = embedFonts;
        this.mergeParagraphs = mergeParagraphs;
    }
}
