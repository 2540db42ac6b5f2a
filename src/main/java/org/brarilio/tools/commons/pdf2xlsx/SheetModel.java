package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.List;

/**
 * A worksheet in construction: a table grid or a {@link #freeform} text
 * sheet.
 */
final class SheetModel {

    /** Sheet name. */
    String name;

    /** The rows of the sheet (one entry per output row). */
    final List<List<CellModel>> rows = new ArrayList<>();

    /** Column widths in points, or {@code null}. */
    double[] colWidthsPt;

    /** Per-row heights in points (one per output row), or {@code null}. */
    double[] rowHeightsPt;

    /** Whether this is a freeform text sheet rather than a table grid. */
    boolean freeform;

    /** Merged cell ranges. */
    List<int[]> merges;

    /** Border bits ({@link #BORDERS_ROWS}, {@link #BORDERS_BOX}). */
    int borders = BORDERS_NONE;

    /** Row offset of the sheet's cells relative to the source grid. */
    int gridRowOffset;
    /** Column offset of the sheet's cells relative to the source grid. */
    int gridColOffset;

    /** Source grid rows of the sheet's rows, or {@code null} when unknown. */
    int[] gridRowOf;

    /** {@link #rows}-indices of the source page starts. */
    List<Integer> pageStartRows;

    /** {@link #rows}-indices of block starts. */
    List<Integer> blockStartRows;

    /** Whether the base text direction is right to left. */
    boolean rtlBase;

    /** Whether the sheet reads right to left; pictures anchor to the right cell edge. */
    boolean rightToLeft;

    /** Raster pictures anchored onto the rows. */
    List<SheetImage> images;

    static final int BORDERS_NONE = 0;
    static final int BORDERS_ROWS = 1;
    static final int BORDERS_BOX = 2;

}
