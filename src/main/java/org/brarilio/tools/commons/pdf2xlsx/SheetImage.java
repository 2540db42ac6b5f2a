package org.brarilio.tools.commons.pdf2xlsx;

import java.util.List;

/**
 * A picture anchored into the sheet, with its intrinsic size and
 * transparency.
 */
final class SheetImage {

    byte[] data;

    String ext;

    /** The anchor row itself. */
    List<CellModel> row;

    /** Vertical offset inside the anchor row, 0..1. */
    double rowFrac;

    /** Anchor column index. */
    int col;

    /** Horizontal offset inside the anchor column as a fraction of the column width, 0..1. */
    double colFrac;

    /** Position is relative to the right cell edge instead of the left. */
    boolean fromRight;

    /** Intrinsic drawing width in PDF points. */
    double widthPt;

    /** Intrinsic drawing height in PDF points. */
    double heightPt;

    /** Opacity (1 = opaque). */
    double alpha = 1d;
}
