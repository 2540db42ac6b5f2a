/*
 * Holds one conversion's settings as final fields that the constructor copies unchanged, plus a
 * picture encoder that each instance creates for itself.
 */
package org.brarilio.tools.commons.pdf2xlsx;

/**
 * The parsed options of one conversion: the page range, the rendering and image switches, the table detectors and the
 * sheet layout.
 */
final class Pdf2XlsxOptions {

    final int firstPage;
    final int lastPage;
    final boolean includeInvisibleText;
    final boolean extractImages;
    /**
     * Built fresh per options object, so its cached encodings and the byte count that lowers
     * picture resolution are shared only by users of these options.
     */
    final PictureCapture pictures = new PictureCapture();
    final float jpegQuality;
    final Pdf2Xlsx.Type3Mode type3Mode;
    final boolean detectRuledTables;
    final boolean detectUnruledTables;
    final boolean leftoverTextSheet;
    final String sheetNamePrefix;
    final boolean cellBorders;
    /**
     * Every setting except pictures is passed in and stored as given, with no range or null
     * checks.
     */
    Pdf2XlsxOptions(final int firstPage, final int lastPage, final boolean includeInvisibleText,
            final boolean extractImages, final float jpegQuality, final Pdf2Xlsx.Type3Mode type3Mode,
            final boolean detectRuledTables, final boolean detectUnruledTables, final boolean leftoverTextSheet,
            final String sheetNamePrefix, final boolean cellBorders) {
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.includeInvisibleText = includeInvisibleText;
        this.extractImages = extractImages;
        this.jpegQuality = jpegQuality;
        this.type3Mode = type3Mode;
        this.detectRuledTables = detectRuledTables;
        this.detectUnruledTables = detectUnruledTables;
        this.leftoverTextSheet = leftoverTextSheet;
        this.sheetNamePrefix = sheetNamePrefix;
        this.cellBorders = cellBorders;
    }

}
