package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.List;

/** One reconstructed PDF page: geometry plus a typed content list. */
final class Page {
    enum Mode { FLOW, FIXED, RASTER }
    /**
     * Pages are FLOW until set otherwise; pageImage is meant for RASTER and fixedRuns for FIXED.
     */
    Mode mode = Mode.FLOW;
    double widthPt;
    double heightPt;
    /**
     * Page margins in points.
     */
    double marLeftPt, marRightPt, marTopPt, marBottomPt;
    final List<Para> paras = new ArrayList<>();
    PosImage pageImage; // Mode.RASTER
    PosImage svgImage;
    List<PosRun> fixedRuns; // Mode.FIXED
    boolean needsPixels;

}
