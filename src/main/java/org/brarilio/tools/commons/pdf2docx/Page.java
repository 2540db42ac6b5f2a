package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.List;

final class Page {
    /**
     * FLOW is the default; only FLOW pages take outline heading promotion.
     */
    enum Mode { FLOW, FIXED, RASTER }

    /**
     * Stays -1 until the page is placed in the model.
     */
    int modelIndex = -1; // index of this page in the model
    Mode mode = Mode.FLOW;
    String modeReason; // why the page left FLOW mode (diagnostic)

    /** Index of the source PDF page this page came from. */
    int sourceIndex = -1;

    /** Number of source sheets behind this page (1 for an ordinary page). */
    int sourceSheets = 1;

    /** Further source-page indices whose content was merged into this page. */
    final List<Integer> absorbedSourceIndices = new ArrayList<>();

    /** Source items absorbed onto this page by a sheet merge. */
    final List<Object> sourceSeamItems = new ArrayList<>();

    boolean hasRunningHF;

    boolean bandShapeForeign;

    double widthPt, heightPt; // page size
    double marLeftPt, marRightPt, marTopPt, marBottomPt;

    /** The top margin was measured from the content. */
    boolean marTopFromContent;

    double marBottomBeforeFootBlockPt = Double.NaN;

    /**
     * Negative means the visible top margin was not measured.
     */
    double marTopVisiblePt = -1;

    double singleLineRightSlackPt;

    double fitsEstDeltaPt;

    /** Page border colour (packed 0xRRGGBB, -1 = none). */
    int pageBorderRgb = -1;

    /** Page border box and stroke size. */
    double pageBorderLeftPt, pageBorderTopPt, pageBorderRightPt, pageBorderBottomPt;
    double pageBorderSizePt;

    double contentBottomYPt;

    double sourceBandPt;

    double carriedInHeightPt;

    /** Widest horizontal gap (PDF pt) between runs in a single line. */
    double maxTextGapPt;

    /** Detected column count (1 = single column). */
    int columnCount = 1;

    double columnGapPt; // gap between columns (when columnCount > 1)

    /** Source x-coordinate of the column split. */
    double columnSplitXPt;

    boolean columnSepDrawn;

    boolean columnSubPage;

    double neighbourStartXPt = Double.NaN;
    double neighbourEndXPt = Double.NaN;

    /** Paragraphs and content spanning more than one column. */
    final List<Para> spanParas = new ArrayList<>();
    final List<Object> spanContent = new ArrayList<>();

    /** Paragraphs and content following the column region. */
    final List<Para> tailParas = new ArrayList<>();
    final List<Object> tailContent = new ArrayList<>();

    /** Column geometry of the tail region. */
    int tailBreakColumnCount = 1;
    double tailBreakColumnGapPt;

    double hybridColBottomYPt = Double.NaN;

    /**
     * Main flowing paragraphs; outline matching scans only this list, not the span or tail lists.
     */
    final List<Para> paras = new ArrayList<>();
    final List<Object> flowContent = new ArrayList<>();

    final List<Footnote> footnotes = new ArrayList<>();

    final List<Figure> figures = new ArrayList<>();

    final List<PosImage> watermarkImages = new ArrayList<>();

    PosImage pageImage;
    PosImage svgImage;

    List<Table> extraEmbeddedTables;

    List<double[]> backdropFills;

    List<double[]> decorBandClaims;

    List<PosImage> fixedImages;

    List<VectorPath> fixedVectors;

    List<PosRun> fixedRuns;

    Table table;
    List<PosRun> tableLeftover;

    Table leadingRowFragment;

    boolean dropTrailingBreak;

    List<PosImage> tableImages;
    Table embeddedTable;
    List<EmbeddedList> embeddedLists;
}
