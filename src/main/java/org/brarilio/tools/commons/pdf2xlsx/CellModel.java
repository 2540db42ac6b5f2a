/*
 * Holds one spreadsheet cell's text, source-page coordinates, font, color, alignment, wrap, border
 * and fill as plain mutable fields that are merged before styling.
 */
package org.brarilio.tools.commons.pdf2xlsx;

import java.util.List;

/** Mutable in-progress cell; all resolved properties merged here before styling. */
final class CellModel {
    String text = "";
    int srcPage = -1;
    double srcX0 = Double.NaN;
    double srcX1 = Double.NaN;
    double srcY0 = Double.NaN;
    double srcY1 = Double.NaN;
    String fontFamily;
    double fontSizePt;
    boolean bold;
    boolean italic;
    int colorRgb;
    boolean header;
    String align;
    boolean wrap;
    boolean bordered;
    int fillRgb = -1;
    double textX = Double.NaN;
    double textY = Double.NaN;
    List<PosRun> sourceRuns;
    boolean fieldRow;

    /**
     * Returns a fresh instance with the defaults above: empty text, page and fill of -1,
     * coordinates NaN.
     */
    static CellModel empty() { return new CellModel(); }
}
