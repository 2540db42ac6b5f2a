package org.brarilio.tools.commons.pdf2html;

import java.util.List;

/**
 * <b>A detected table grid</b>
 * <pre>
 * Ruled-line aligned coordinates. rowEdges (ascending,
 * size = rows+1) and colEdges (ascending, size = cols+1) bound the cells.
 * Cell contents filled by TableDetector.assignRuns.
 * </pre>
 */
final class TableModel {
    /** Grid rect (= table frame) */
    double x, y, w, h;
    /**
     * Ascending cell boundaries, sized rows+1 and cols+1. There are always at least 3 of each, as
     * enforced by buildGrid.
     */
    double[] colEdges, rowEdges;
    /** cellRuns[row][col] = runs whose origin lies in that cell */
    List<TextRun>[][] cellRuns;
    /** Median font size of contained text */
    double fontPx;
    /** Smallest sequence number of contained text runs */
    int seq;
}
