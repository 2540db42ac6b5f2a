package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarilio.tools.commons.text.HyphenJoiner;

/**
 * Decides how a page is represented (flow, fixed or raster) and rebuilds a flowing page from its
 * positioned runs: lines, paragraphs, headings, list items, tables and image paragraphs, in
 * reading order (columns one after the other). The refinement passes the converter runs after
 * the reconstruction add what the page's graphics carry (bands, bars, figures, field boxes,
 * icons, cell shading) and tidy the result; the cross-page passes continue lists and join
 * paragraphs split by a page break.
 */
final class LayoutReconstructor {

    /**
     * An AUTO page with at least this many significant vector paths, plus one per detected table
     * cell, keeps its fixed layout; a 3 by 4 table raises the limit to 20.
     */
    private static final int FIXED_VECTOR_COUNT = 8;
    /**
     * Image thresholds of fixedReason: total image coverage, or one image over half the page.
     */
    private static final double FIXED_IMAGE_COVERAGE = 0.45;
    private static final double FIXED_BIG_IMAGE_FRAC = 0.5;
    /**
     * From this share of right-to-left text, the page goes to RtlFlow first.
     */
    private static final double FIXED_RTL_FRACTION = 0.30;
    /**
     * More than this share of rotated runs keeps the page fixed, before any other test.
     */
    private static final double ROTATED_SHARE = 0.30;
    /** Upper bound for the bottom margin derived from a flowed page. */
    private static final double MAX_FLOW_BOTTOM_MARGIN = 36.0;
    /** Images covering more of the page than this lie behind the text. */
    private static final double BACKDROP_IMAGE_FRAC = 0.70;
    /** Share of the page an image must cover to count as a recurring background. */
    private static final double RECURRING_IMAGE_FRAC = 0.15;
    /**
     * Gutter search: at least 4 pt wide, centred in the middle half of the text block, and crossed
     * by at most a tenth of the lines in the second pass.
     */
    private static final double MIN_GUTTER_PT = 4.0;
    private static final double GUTTER_SEARCH_MARGIN = 0.25;
    private static final double GUTTER_MAX_CROSSING_SHARE = 0.10;
    /**
     * A split is refused when this share of the lines beside the gutter are table-of-contents
     * lines.
     */
    private static final double TOC_SHARE_NOT_COLUMNS = 0.30;
    /**
     * In ems of the body size, with MIN_INDENT_PT as the floor; 10 pt body text gives 2.5 pt.
     */
    private static final double INDENT_TOLERANCE_EM = 0.25;
    private static final double MIN_INDENT_PT = 2.0;
    /**
     * Height range, in ems of the line size, of a small image taken as a list marker between
     * lines.
     */
    private static final double MIN_MARKER_HEIGHT_EM = 0.3;
    private static final double MAX_MARKER_HEIGHT_EM = 3.0;
    private static final String SENTENCE_ENDERS = ".!?:;\"'\u201d\u2019)\u00bb\u203a\u300d\u300f";
    /** Unicode bullet glyphs taken as list markers. */
    private static final String BULLET_CHARS = "\u2022\u2023\u25aa\u25cf\u25cb\u25e6\u2043\u25a0\u00b7*o-";
    /**
     * Text, then two or more dots with optional spaces, then a page number of up to four digits or
     * up to seven roman-numeral letters at the end. "Scope ..... 12" matches.
     */
    private static final Pattern TOC_LEADER =
            Pattern.compile("^(.*?\\S)[ \\t]*((?:\\.[ \\t]*){2,})(\\d{1,4}|[ivxlcdmIVXLCDM]{1,7})[ \\t]*$");
    private static final double TOC_MIN_LEADER_GAP_EM = 3.0;
    private static final Pattern STRUCT_HEADING = Pattern.compile("H([1-6])");
    /**
     * An optional sign or opening parenthesis, an optional currency sign or three-letter code, and
     * digits grouped by threes with an optional separator. Then up to four decimals, an optional
     * currency sign or percent, a closing parenthesis or a trailing minus. "(1,234.50)", "12%" and
     * a plain "1500" all match.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "^[(\\-\u2212+]?\\s*(?:[$\u20ac\u00a3\u00a5]|[A-Z]{3})?\\s*[(\\-\u2212]?\\d{1,3}(?:[ ,.'\u00a0\u202f]?\\d{3})*"
                    + "(?:[.,]\\d{1,4})?\\s*(?:[$\u20ac\u00a3\u00a5%]|[A-Z]{3})?\\)?[-\u2212]?$");
    /**
     * Signed decimals only; an exponent splits into separate numbers.
     */
    private static final Pattern NUM = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    /** Document text statistics, per extract of the conversion that primed them. */
    private static final Map<PageTextExtractor.PageExtract, DocText> DOC_TEXT =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Images recurring at the same place on several pages (page backgrounds). */
    private static final Set<PosImage> RECURRING_BACKGROUNDS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /** Bottom space the running footer needs, for the conversion on this thread. */
    private static final ThreadLocal<FooterReserve> FOOTER_RESERVE = new ThreadLocal<>();
    /** The positioned runs each flowed paragraph was built from, and its list marker length. */
    private static final Map<Para, Source> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
    /** Text runs whose underline came only from a detected grid. */
    private static final Set<Run> GRID_UNDERLINED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private LayoutReconstructor() {
    }

    /** One text line: runs sorted by x, the dominant run's baseline and size, and its extent. */
    static final class Line {
        final List<PosRun> runs = new ArrayList<>();
        /**
         * Set from the dominant run by finishLine; during clustering they track the largest run so
         * far.
         */
        double baseline;
        double maxSize;
        double left;
        double right;
    }

    private static final class DocText {
        double bodySize;
        /** Heading font sizes, largest first (at most six). */
        final List<Double> headingSizes = new ArrayList<>();
    }

    private static final class FooterReserve {
        /**
         * Bottom margin the footer needs, in points. pages holds the source page indexes that show
         * the footer.
         */
        final double pt;
        final Set<Integer> pages;

        FooterReserve(double pt, Set<Integer> pages) {
            this.pt = pt;
            this.pages = pages;
        }
    }

    private static final class Source {
        final List<PosRun> runs;
        /**
         * Characters of the list marker, stripped again whenever the runs are rebuilt from these
         * sources.
         */
        int markerLen;

        Source(List<PosRun> runs) {
            this.runs = runs;
        }
    }

    /** A flow item with its source extent, for ordering and spacing. */
    private static final class Block {
        final Object item;
        /**
         * Source y values, with top less than bottom.
         */
        final double top;
        final double bottom;

        Block(Object item, double top, double bottom) {
            this.item = item;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /** A reading-order part of the page: a band, or one column of a band. */
    private static final class Group {
        double x0, y0, x1, y1;
        /**
         * band is the horizontal band's index in reading order, column the index within it.
         * columns over 1 marks a band split into side-by-side columns.
         */
        int band;
        int column;
        int columns = 1;
        final List<PosRun> runs = new ArrayList<>();
        final List<Table> tables = new ArrayList<>();
        final List<PosImage> images = new ArrayList<>();
        final List<Block> blocks = new ArrayList<>();

        Group(double x0, double y0, double x1, double y1) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }

        boolean contains(double x, double y) {
            // One point of slack on every side, so a point on an edge still falls inside.
            return x >= x0 - 1 && x <= x1 + 1 && y >= y0 - 1 && y <= y1 + 1;
        }

        double distance(double x, double y) {
            // Squared distance to the box, 0 inside. It is only compared, so no root is taken.
            double dx = x < x0 ? x0 - x : x > x1 ? x - x1 : 0;
            double dy = y < y0 ? y0 - y : y > y1 ? y - y1 : 0;
            return dx * dx + dy * dy;
        }
    }

    // ------------------------------------------------------------------
    //  Document-level passes
    // ------------------------------------------------------------------

    /**
     * Gathers the document's text statistics: the body size (the size carrying the most
     * characters) and the heading sizes (larger sizes of short lines, largest first), so that
     * headings get the same level on every page. Also starts a new conversion's state.
     */
    static void primeDocText(List<PageTextExtractor.PageExtract> extracts) {
        // Both prime methods clear the footer reserve, so primeFooterBandReserve must run after
        // this one or its reserve is lost.
        FOOTER_RESERVE.remove();
        Map<Double, Integer> weight = new HashMap<>();
        for (PageTextExtractor.PageExtract ex : extracts) {
            if (ex == null) {
                continue;
            }
            for (PosRun r : bodyRuns(ex)) {
                // Characters are counted per half-point size: 10.24 pt counts as 10.0, 10.26 pt as
                // 10.5.
                weight.merge(halfPoint(r.fontSizePt), nonBlank(r.text), Integer::sum);
            }
        }
        // With no body text no statistics are stored, and each page falls back to its own body
        // size.
        if (weight.isEmpty()) {
            return;
        }
        DocText dt = new DocText();
        // The size carrying the most non-blank characters. A tie goes to the smaller size; 12 pt
        // stands when there is none.
        dt.bodySize = modal(weight, 12.0);
        Set<Double> sizes = new HashSet<>();
        for (PageTextExtractor.PageExtract ex : extracts) {
            if (ex == null) {
                continue;
            }
            for (Line l : clusterLines(bodyRuns(ex))) {
                // Short lines clearly larger than the body are heading candidates.
                if (l.maxSize >= 1.15 * dt.bodySize && lineText(l).strip().length() <= 120) {
                    sizes.add(halfPoint(l.maxSize));
                }
            }
        }
        List<Double> sorted = new ArrayList<>(sizes);
        sorted.sort(Comparator.reverseOrder());
        // Only the six largest candidates get a level from their rank; smaller ones fall to the
        // ratio rule of headingStyle.
        dt.headingSizes.addAll(sorted.subList(0, Math.min(6, sorted.size())));
        for (PageTextExtractor.PageExtract ex : extracts) {
            if (ex != null) {
                // One instance is shared by every extract of the conversion. Keys are weak, so
                // entries go with the extracts.
                DOC_TEXT.put(ex, dt);
            }
        }
    }

    /**
     * Marks large images drawn with the same content at the same place on at least two pages as
     * page backgrounds: the reconstruction lays them behind the text instead of into the flow.
     */
    static void primeRecurringBackgroundImages(List<PageTextExtractor.PageExtract> extracts) {
        Map<String, List<PosImage>> byPlace = new HashMap<>();
        Map<String, Set<Integer>> pagesByPlace = new HashMap<>();
        for (int i = 0; i < extracts.size(); i++) {
            PageTextExtractor.PageExtract ex = extracts.get(i);
            if (ex == null) {
                continue;
            }
            // At least 1, so a zero-sized page still gives a positive threshold.
            double pageArea = Math.max(1, ex.widthPt * ex.heightPt);
            for (PosImage im : ex.images) {
                // Header and footer images, and images under 15% of the page, are never
                // backgrounds.
                if (im.isHeaderFooter || im.width * im.height < RECURRING_IMAGE_FRAC * pageArea) {
                    continue;
                }
                String key = im.mediaKey();
                // Without a media key the content cannot be compared.
                if (key == null) {
                    continue;
                }
                // Positions are compared on a 4 pt grid.
                key += "@" + Math.round(im.x / 4) + "," + Math.round(im.y / 4) + ","
                        + Math.round(im.width / 4) + "," + Math.round(im.height / 4);
                // Keys round positions to 4 pt steps: x 4.1 and 5.9 share step 1, while 5.9 and
                // 6.1 fall into steps 1 and 2.
                byPlace.computeIfAbsent(key, k -> new ArrayList<>()).add(im);
                pagesByPlace.computeIfAbsent(key, k -> new HashSet<>()).add(i);
            }
        }
        for (Map.Entry<String, List<PosImage>> e : byPlace.entrySet()) {
            // Distinct page indexes, so two copies on one page do not count. Nothing here removes
            // an image from the set; it leaves when the image is collected.
            if (pagesByPlace.get(e.getKey()).size() >= 2) {
                RECURRING_BACKGROUNDS.addAll(e.getValue());
            }
        }
    }

    /**
     * Reserves the running footer's space: flowing pages that show the footer keep a bottom
     * margin of at least the footer distance plus the footer's lines (or images).
     */
    static void primeFooterBandReserve(HeaderFooter hf) {
        FOOTER_RESERVE.remove();
        // Reads as: no footer, or a footer with neither lines nor images.
        if (hf == null || hf.footer.isEmpty() && hf.footerImages.isEmpty()) {
            return;
        }
        // Each line takes 1.2 times its size (at least 1 pt), plus its rule space and 1 pt when
        // ruled. Two 9 pt lines give 21.6 pt, and a 30 pt footer distance then reserves 57.6 pt
        // with the air below.
        double band = 0;
        for (HeaderFooter.Line l : hf.footer) {
            band += 1.2 * Math.max(1, l.fontSizePt) + (l.rule ? l.ruleSpacePt + 1 : 0);
        }
        for (HeaderFooter.HfImage im : hf.footerImages) {
            // Images do not add to the lines: the tallest image sets the band when it is taller.
            band = Math.max(band, im.heightPt);
        }
        // Page indexes, later compared with Page.sourceIndex.
        Set<Integer> pages = new HashSet<>(hf.footerPages);
        pages.addAll(hf.folioPages);
        // A little air between the body and the footer.
        FOOTER_RESERVE.set(new FooterReserve(hf.footerDistPt + band + 6, pages));
    }

    // ------------------------------------------------------------------
    //  Page reconstruction
    // ------------------------------------------------------------------

    /**
     * Fills {@code page} from {@code ex}: FLOW (paragraphs, headings, lists, tables, images in
     * reading order), FIXED (the runs where they were) or RASTER (a page without text). Forced
     * FIXED mode keeps every page fixed; right-to-left pages go to {@link RtlFlow}.
     */
    static void reconstruct(PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts, Page page, Page prevPage) {
        page.widthPt = ex.widthPt;
        page.heightPt = ex.heightPt;
        // One-inch margins until content margins replace them.
        page.marLeftPt = 72.0;
        page.marRightPt = 72.0;
        page.marTopPt = 72.0;
        page.marBottomPt = 72.0;
        // Continues the previous page's index; a negative one counts as 0.
        page.modelIndex = prevPage == null ? 0 : Math.max(0, prevPage.modelIndex) + 1;
        if (opts.layoutMode == Pdf2Docx.LayoutMode.FIXED) {
            fixed(ex, page, "forced-fixed");
            return;
        }
        // Checked first, so a page of mostly rotated runs stays fixed even with right-to-left
        // text.
        if (ex.rotatedRunCount > ROTATED_SHARE * Math.max(1, ex.runs.size())) {
            fixed(ex, page, "rotated");
            return;
        }
        List<PosRun> body = bodyRuns(ex);
        if (body.isEmpty()) {
            // A page without body text is a raster page when it has images or significant vectors,
            // otherwise an empty flow page.
            boolean art = !ex.images.isEmpty() || ex.significantVectorCount > 0;
            page.mode = art ? Page.Mode.RASTER : Page.Mode.FLOW;
            page.modeReason = art ? "no-text" : "empty";
            return;
        }
        if (ex.rtlFraction >= FIXED_RTL_FRACTION) {
            // A built right-to-left page holds its paragraphs only, and the first one marks the
            // start of the source page.
            if (RtlFlow.build(ex, opts, page)) {
                page.flowContent.clear();
                page.flowContent.addAll(page.paras);
                if (!page.paras.isEmpty()) {
                    page.paras.get(0).startsSourcePage = true;
                }
                return;
            }
            // Forced FLOW falls through to the normal flow build; AUTO keeps the page fixed.
            if (opts.layoutMode != Pdf2Docx.LayoutMode.FLOW) {
                fixed(ex, page, "rtl-refused");
                return;
            }
        }
        List<Table> tables = new ArrayList<>();
        Table frame = null;
        for (Table t : TableDetector.detectAll(ex)) {
            // Tables without edges, rows or columns are left out.
            if (t.colEdges == null || t.rowEdges == null || t.rows() < 1 || t.cols() < 1) {
                continue;
            }
            if (TableDetector.singleColumnMegaCell(t)) {
                // A frame around most of the text is no table; around the page it is a border.
                frame = frame == null ? t : frame;
                continue;
            }
            tables.add(t);
        }
        if (opts.layoutMode == Pdf2Docx.LayoutMode.AUTO) {
            String why = fixedReason(ex, opts, tables);
            // A text-dominant page flows despite a fixed reason. Only AUTO reaches this test.
            if (why != null && !isTextDominant(ex)) {
                fixed(ex, page, why);
                return;
            }
        }
        try {
            buildFlow(ex, opts, page, body, tables, frame);
            page.mode = Page.Mode.FLOW;
            // mode is set before this test, so fixed() overrides it for a page that produced
            // nothing.
            if (page.paras.isEmpty() && page.flowContent.isEmpty() && page.spanContent.isEmpty()) {
                fixed(ex, page, "flow-empty");
            }
        } catch (RuntimeException e) {
            // A failed build leaves no partial flow content before the page turns fixed.
            clearFlow(page);
            fixed(ex, page, "flow-failed");
        }
    }

    private static void fixed(PageTextExtractor.PageExtract ex, Page page, String why) {
        page.mode = Page.Mode.FIXED;
        page.modeReason = why;
        // All the page's runs, header, footer and rotated ones included.
        page.fixedRuns = ex.runs;
    }

    private static void clearFlow(Page page) {
        page.paras.clear();
        page.flowContent.clear();
        page.spanParas.clear();
        page.spanContent.clear();
        page.tailParas.clear();
        page.tailContent.clear();
        page.figures.clear();
        page.watermarkImages.clear();
        page.tableImages = null;
        // -1 stands for no page border.
        page.pageBorderRgb = -1;
        page.columnCount = 1;
    }

    /** Why an AUTO page keeps its fixed layout, or null to flow it. */
    private static String fixedReason(PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts, List<Table> tables) {
        int tableCells = 0;
        for (Table t : tables) {
            tableCells += t.rows() * t.cols();
        }
        // Tests run in order, and the first reason found is the one reported.
        if (ex.type3Unreadable()) {
            return "type3";
        }
        if (ex.vectorOverflow) {
            return "vector-overflow";
        }
        // Cell boxes of detected tables are explained vectors.
        if (ex.vectorCoverage >= opts.vectorCoverageThreshold
                || ex.significantVectorCount >= FIXED_VECTOR_COUNT + tableCells) {
            // Locale.ROOT keeps the dot as decimal separator, as in "vectors(0.42,37)".
            return String.format(Locale.ROOT, "vectors(%.2f,%d)", ex.vectorCoverage, ex.significantVectorCount);
        }
        if (ex.imageCoverage >= FIXED_IMAGE_COVERAGE || ex.maxImageFrac >= FIXED_BIG_IMAGE_FRAC) {
            return "images";
        }
        return null;
    }

    /** Little graphics and at least eight runs of real text. */
    private static boolean isTextDominant(PageTextExtractor.PageExtract ex) {
        // Any of these graphics shares vetoes text dominance, whatever the text.
        if (ex.vectorCoverage >= 0.15 || ex.imageCoverage >= 0.15 || ex.maxImageFrac >= 0.3 || ex.type3Unreadable()) {
            return false;
        }
        int textRuns = 0;
        for (PosRun r : ex.runs) {
            // Only body runs with at least two non-space characters count.
            if (!r.isHeaderFooter && r.text != null && r.text.trim().length() >= 2) {
                textRuns++;
            }
        }
        return textRuns >= 8;
    }

    /** Runs of the page body: visible text outside the header and footer, upright. */
    private static List<PosRun> bodyRuns(PageTextExtractor.PageExtract ex) {
        List<PosRun> out = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (!r.isHeaderFooter && !r.rotated && r.text != null && !r.text.isBlank()) {
                out.add(r);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    //  Flow
    // ------------------------------------------------------------------

    private static void buildFlow(PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts, Page page,
                                  List<PosRun> body, List<Table> tables, Table frame) {
        clearFlow(page);
        // Identity sets match runs and images as objects, not by value.
        Set<PosRun> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<PosImage> cellImages = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Table t : tables) {
            claimTable(t, claimed, cellImages);
            // The table box is recorded on the extract, where carryRule and the refinement passes
            // skip rules, bands and fills lying on it.
            ex.claimedTableBoxesPt.add(new double[]{t.colEdges[0], t.rowEdges[0],
                    t.colEdges[t.cols()], t.rowEdges[t.rows()]});
        }
        if (frame != null) {
            // pageBorder may still refuse the frame.
            pageBorder(frame, page);
        }
        List<PosRun> free = new ArrayList<>();
        for (PosRun r : body) {
            if (!claimed.contains(r)) {
                free.add(r);
            }
        }
        double pageArea = Math.max(1.0, ex.widthPt * ex.heightPt);
        List<PosImage> images = new ArrayList<>();
        for (PosImage im : ex.images) {
            // Header/footer images, images a table cell holds, and zero-sized images never enter
            // the flow.
            if (im.isHeaderFooter || cellImages.contains(im) || im.width <= 0 || im.height <= 0) {
                continue;
            }
            // An image over 70% of the page, or a recurring background, lies behind the text.
            if (im.width * im.height > BACKDROP_IMAGE_FRAC * pageArea || RECURRING_BACKGROUNDS.contains(im)) {
                page.watermarkImages.add(im);
                continue;
            }
            // An image whose centre lies on a table (2 pt slack) goes with the tables, not the
            // flow.
            Table in = tableAt(tables, im.x + im.width / 2, im.y + im.height / 2);
            if (in != null) {
                if (page.tableImages == null) {
                    page.tableImages = new ArrayList<>();
                }
                page.tableImages.add(im);
                continue;
            }
            images.add(im);
        }

        // Margins come from all body runs, table text included. Tables and images then only ever
        // widen them.
        applyContentMargins(ex, body, page);
        for (Table t : tables) {
            widenMargins(page, t.colEdges[0], t.colEdges[t.cols()]);
        }
        for (PosImage im : images) {
            widenMargins(page, im.x, im.x + im.width);
        }

        List<Group> groups = opts.useSegmenter ? segmenterGroups(ex) : gutterGroups(ex, free);
        for (PosRun r : free) {
            // A run is placed by its horizontal centre and a point 0.3 em above its baseline,
            // inside the glyphs rather than on the baseline.
            pick(groups, r.x + r.width / 2, r.y - 0.3 * r.fontSizePt).runs.add(r);
        }
        for (Table t : tables) {
            pick(groups, (t.colEdges[0] + t.colEdges[t.cols()]) / 2, (t.rowEdges[0] + t.rowEdges[t.rows()]) / 2).tables.add(t);
        }
        for (PosImage im : images) {
            pick(groups, im.x + im.width / 2, im.y + im.height / 2).images.add(im);
        }

        DocText dt = DOC_TEXT.get(ex);
        // Without document statistics, the page's free runs decide the body size.
        double bodySize = dt != null ? dt.bodySize : bodySize(free);
        int colBand = columnBand(groups);
        for (Group g : groups) {
            // Only paragraphs of the single column band are marked as column body; columns of
            // other bands keep just their origin.
            boolean column = g.band == colBand;
            double colLeft = page.marLeftPt;
            double colRight = page.widthPt - page.marRightPt;
            if (g.columns > 1) {
                // A column's paragraphs measure from the column's own edges.
                colLeft = g.x0;
                colRight = g.x1;
            }
            fillGroup(g, opts, page, dt, bodySize, colLeft, colRight);
            for (Block b : g.blocks) {
                if (b.item instanceof Para p && g.columns > 1) {
                    p.inColumnBody = column;
                    p.columnOriginXPt = g.x0;
                    p.inSecondColumn = g.column > 0;
                }
            }
        }
        // Spacing comes before emit, which may add empty paragraphs carrying a column break.
        // Hyphens are resolved last, over span, flow and tail.
        spaceBlocks(groups);
        emit(groups, colBand, page, ex);
        resolveHyphens(page);
    }

    /** Collects the runs and images a table's cells hold, nested tables included. */
    private static void claimTable(Table t, Set<PosRun> claimed, Set<PosImage> images) {
        for (List<List<PosRun>> row : t.cells) {
            for (List<PosRun> cell : row) {
                claimed.addAll(cell);
            }
        }
        // Images and icons held by cells leave the flow; the Object arrays take either grid.
        for (Object[][] grid : new Object[][][]{t.cellImage, t.cellIcon}) {
            if (grid != null) {
                for (Object[] row : grid) {
                    if (row != null) {
                        for (Object o : row) {
                            if (o instanceof PosImage im) {
                                images.add(im);
                            }
                        }
                    }
                }
            }
        }
        if (t.cellTable != null) {
            for (Table[] row : t.cellTable) {
                if (row != null) {
                    for (Table n : row) {
                        if (n != null && n.cells != null) {
                            // Nested tables claim their runs and images too, at any depth.
                            claimTable(n, claimed, images);
                        }
                    }
                }
            }
        }
    }

    /** A frame around most of the page becomes the page border. */
    private static void pageBorder(Table frame, Page page) {
        double x0 = frame.colEdges[0], x1 = frame.colEdges[frame.cols()];
        double y0 = frame.rowEdges[0], y1 = frame.rowEdges[frame.rows()];
        // The frame must cover at least 60% of the page both ways; a smaller one is ignored.
        if (x1 - x0 < 0.6 * page.widthPt || y1 - y0 < 0.6 * page.heightPt) {
            return;
        }
        // A frame without a border colour gives black.
        page.pageBorderRgb = frame.borderRgb >= 0 ? frame.borderRgb : 0;
        page.pageBorderSizePt = frame.outerBorderPt;
        page.pageBorderLeftPt = x0;
        page.pageBorderTopPt = y0;
        page.pageBorderRightPt = x1;
        page.pageBorderBottomPt = y1;
    }

    private static Table tableAt(List<Table> tables, double x, double y) {
        for (Table t : tables) {
            // The first table holding the point wins; edges have 2 pt slack.
            if (x >= t.colEdges[0] - 2 && x <= t.colEdges[t.cols()] + 2
                    && y >= t.rowEdges[0] - 2 && y <= t.rowEdges[t.rows()] + 2) {
                return t;
            }
        }
        return null;
    }

    private static void widenMargins(Page page, double x0, double x1) {
        // Margins only shrink, never below 0, so content reaching past them stays on the page.
        page.marLeftPt = Math.max(0, Math.min(page.marLeftPt, x0));
        page.marRightPt = Math.max(0, Math.min(page.marRightPt, page.widthPt - x1));
    }

    /**
     * Sets the page margins from the body runs: left and right from the text block, top a little
     * above the first baseline, bottom below the last one (at most 36 pt); a page that shows the
     * running footer keeps room for it.
     */
    static void applyContentMargins(PageTextExtractor.PageExtract ex, List<PosRun> body, Page page) {
        // With no runs the extremes keep their start values; the empty check returns before they
        // are used.
        double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
        double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE, firstSize = 12;
        for (PosRun r : body) {
            left = Math.min(left, r.x);
            right = Math.max(right, r.right());
            // The topmost run's size sets the top margin; on a tie the first in list order wins.
            if (r.y < top) {
                top = r.y;
                firstSize = Math.max(1, r.fontSizePt);
            }
            bottom = Math.max(bottom, r.y);
        }
        if (body.isEmpty()) {
            return;
        }
        page.marLeftPt = clampMargin(left, ex.widthPt);
        page.marRightPt = clampMargin(ex.widthPt - right, ex.widthPt);
        // About the first line's ascent above its baseline: baseline 100 at 12 pt gives 90.4 pt.
        page.marTopPt = clampMargin(top - 0.8 * firstSize, ex.heightPt);
        page.marTopFromContent = true;
        // At most 36 pt: a 792 pt page whose last baseline is at 740 gets 36 pt instead of 52.
        page.marBottomPt = clampMargin(Math.min(ex.heightPt - bottom, MAX_FLOW_BOTTOM_MARGIN), ex.heightPt);
        FooterReserve fr = FOOTER_RESERVE.get();
        // The reserve only raises the margin. The content margin is kept for the footer block, and
        // 45% of the page is the cap.
        if (fr != null && fr.pages.contains(page.sourceIndex) && fr.pt > page.marBottomPt) {
            page.marBottomBeforeFootBlockPt = page.marBottomPt;
            page.marBottomPt = Math.min(fr.pt, 0.45 * ex.heightPt);
        }
    }

    private static double clampMargin(double v, double dim) {
        // Between 18 pt and 45% of the page dimension; NaN gives 18 pt.
        if (Double.isNaN(v) || v < 18.0) {
            return 18.0;
        }
        // 500 pt on a 612 pt page gives 275.4 pt.
        return Math.min(v, 0.45 * dim);
    }

    // ------------------------------------------------------------------
    //  Reading-order groups
    // ------------------------------------------------------------------

    /** The group holding a point, else the nearest one. */
    private static Group pick(List<Group> groups, double x, double y) {
        Group best = null;
        double bestD = Double.MAX_VALUE;
        for (Group g : groups) {
            // The first group holding the point wins, else the nearest. The result is null only
            // for an empty list, which neither group builder returns.
            if (g.contains(x, y)) {
                return g;
            }
            double d = g.distance(x, y);
            if (d < bestD) {
                bestD = d;
                best = g;
            }
        }
        return best;
    }

    /**
     * Groups from the region tree: horizontal bands in order, a band of side-by-side columns as
     * one group per column; anything finer (grids, marker gutters) stays one group.
     */
    private static List<Group> segmenterGroups(PageTextExtractor.PageExtract ex) {
        List<Region> bands = new ArrayList<>();
        flattenBands(RegionSegmenter.segment(ex), bands);
        List<Group> out = new ArrayList<>();
        for (int b = 0; b < bands.size(); b++) {
            Region band = bands.get(b);
            // Empty bands are skipped but keep their index, so band numbers follow the flattened
            // list, with gaps.
            if (band.atoms.isEmpty()) {
                continue;
            }
            if (isColumnNode(band)) {
                int c = 0;
                for (Region k : band.children) {
                    // A column takes its own x extent and the whole band's y extent.
                    Group g = new Group(k.x0, band.y0, k.x1, band.y1);
                    g.band = b;
                    g.column = c++;
                    g.columns = band.children.size();
                    out.add(g);
                }
            } else {
                Group g = new Group(band.x0, band.y0, band.x1, band.y1);
                g.band = b;
                out.add(g);
            }
        }
        if (out.isEmpty()) {
            // With no band, the whole page is one group.
            out.add(new Group(0, 0, ex.widthPt, ex.heightPt));
        }
        return out;
    }

    private static void flattenBands(Region r, List<Region> out) {
        // Horizontal splits are opened recursively; every other region is one band.
        if (r.axis == 'H') {
            for (Region k : r.children) {
                flattenBands(k, out);
            }
        } else {
            out.add(r);
        }
    }

    /**
     * A vertical cut into text columns: each part at least two lines and a fifth of the width.
     * Parts whose rows line up (a grid) are columns only when they hold prose (lines of 20
     * characters and more on average), never a data grid.
     */
    private static boolean isColumnNode(Region r) {
        // Two to four parts, and never a data grid or offset stacks.
        if (r.axis != 'V' || r.dataGrid || r.offsetStacks || r.children.size() < 2 || r.children.size() > 4) {
            return false;
        }
        double w = r.x1 - r.x0;
        for (Region k : r.children) {
            Map<Long, Integer> lines = new HashMap<>();
            for (RegionAtom a : k.atoms) {
                if (a.run != null && !a.run.text.isBlank()) {
                    // Lines are keyed by baseline in half-em steps, each adding its stripped
                    // length. At 10 pt, baselines 100.2 and 103 fall into steps 20 and 21.
                    lines.merge(Math.round(a.run.y / Math.max(1, 0.5 * a.fs)), a.run.text.strip().length(), Integer::sum);
                }
            }
            // Each part needs two lines and a fifth of the node's width.
            if (lines.size() < 2 || k.x1 - k.x0 < 0.2 * w) {
                return false;
            }
            int chars = 0;
            for (int n : lines.values()) {
                chars += n;
            }
            // Grid parts need at least three lines averaging 20 characters or more.
            if (r.grid && (lines.size() < 3 || chars < 20 * lines.size())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Groups from a gutter: lines crossing it above the columns form the top band, lines crossing
     * it below them the bottom band, and the lines beside it the two columns.
     */
    private static List<Group> gutterGroups(PageTextExtractor.PageExtract ex, List<PosRun> free) {
        List<Group> out = new ArrayList<>();
        // isMultiColumn tests all body runs; the gutter itself is sought among the free runs.
        double[] gutter = isMultiColumn(ex) ? bestGutter(clusterLines(free)) : null;
        if (gutter == null) {
            out.add(new Group(0, 0, ex.widthPt, ex.heightPt));
            return out;
        }
        double colTop = Double.MAX_VALUE, colBottom = -Double.MAX_VALUE;
        for (PosRun r : free) {
            // Only runs wholly on one side of the gutter set the columns' extent, from 1 em above
            // their baselines to 0.3 em below.
            if (r.right() <= gutter[0] || r.x >= gutter[1]) {
                colTop = Math.min(colTop, r.y - r.fontSizePt);
                colBottom = Math.max(colBottom, r.y + 0.3 * r.fontSizePt);
            }
        }
        double split = (gutter[0] + gutter[1]) / 2;
        Group span = new Group(0, 0, ex.widthPt, colTop);
        Group left = new Group(0, colTop, gutter[0], colBottom);
        Group right = new Group(gutter[1], colTop, ex.widthPt, colBottom);
        Group tail = new Group(0, colBottom, ex.widthPt, ex.heightPt);
        // Splitting at the gutter's middle makes the columns touch, so every point falls into one
        // of them.
        left.x1 = split;
        right.x0 = split;
        // Bands: span 0 (the default), columns 1, tail 2.
        left.band = right.band = 1;
        tail.band = 2;
        left.columns = right.columns = 2;
        right.column = 1;
        out.add(span);
        out.add(left);
        out.add(right);
        out.add(tail);
        return out;
    }

    private static double[] bestGutter(List<Line> lines) {
        // findGutters lists the widest first, so the widest gutter that splits the lines is taken.
        for (double[] g : findGutters(lines)) {
            if (splitsIntoColumns(lines, g)) {
                return g;
            }
        }
        return null;
    }

    /**
     * The band whose columns become the section's text columns: the only band set in columns
     * (the bands before it span the page, those after it follow it); -1 when none or several.
     */
    private static int columnBand(List<Group> groups) {
        int band = -1;
        for (Group g : groups) {
            // Only groups with runs count. Two banded column sets give -1, and everything goes to
            // the flow.
            if (g.columns > 1 && !g.runs.isEmpty()) {
                if (band >= 0 && band != g.band) {
                    return -1;
                }
                band = g.band;
            }
        }
        return band;
    }

    /** Builds the group's blocks: paragraphs, tables and image paragraphs, top to bottom. */
    private static void fillGroup(Group g, Pdf2DocxOptions opts, Page page, DocText dt, double bodySize,
                                  double colLeft, double colRight) {
        List<Line> lines = clusterLines(g.runs);
        if (g.columns > 1 && !lines.isEmpty()) {
            // A column measures from its own lines: the most common left edge and the furthest
            // right end.
            colLeft = modalLeft(lines);
            double right = -Double.MAX_VALUE;
            for (Line l : lines) {
                right = Math.max(right, l.right);
            }
            colRight = right;
        }
        double colWidth = Math.max(1, colRight - colLeft);
        // A 300 pt column with 10 pt body text gives an alignment tolerance of 15 pt and a ragged
        // tolerance of 90 pt.
        double alignTol = Math.max(0.05 * colWidth, 0.6 * bodySize);
        double raggedTol = Math.max(0.30 * colWidth, 6.0 * bodySize);
        double bodyLeft = lines.isEmpty() ? colLeft : modalLeft(lines);
        List<List<Line>> paraGroups = groupIntoParagraphs(lines, opts, colLeft, colRight, bodyLeft, bodySize,
                raggedTol, g.images);
        List<Para> paras = new ArrayList<>();
        for (List<Line> lg : paraGroups) {
            Para p = buildParagraph(lg, opts, dt, bodySize, colLeft, colRight, alignTol);
            if (p != null) {
                paras.add(p);
                Line last = lg.get(lg.size() - 1);
                // The extent runs from the first line's top (baseline less size) to 0.25 em under
                // the last baseline.
                g.blocks.add(new Block(p, lg.get(0).baseline - lg.get(0).maxSize, last.baseline + 0.25 * last.maxSize));
            }
        }
        // Levels are assigned per group, so indents compare only within one column or band.
        assignListLevels(paras);
        for (Table t : g.tables) {
            g.blocks.add(new Block(t, t.rowEdges[0], t.rowEdges[t.rows()]));
        }
        for (PosImage im : g.images) {
            Para p = buildImagePara(im, page, alignTol);
            // In columns, a left image is indented from the column's left edge, not the page
            // margin.
            if (g.columns > 1 && p.align == Para.Align.LEFT) {
                p.indentLeftPt = Math.max(0, im.x - colLeft);
            }
            g.blocks.add(new Block(p, im.y, im.y + im.height));
        }
        // Sorted by top; List.sort keeps equal tops in insertion order.
        g.blocks.sort(Comparator.comparingDouble(b -> b.top));
    }

    /**
     * Encodes vertical gaps beyond the normal line advance as space before each block; the
     * columns of a band each start from the block above the band, and the band ends at its
     * lowest block.
     */
    private static void spaceBlocks(List<Group> groups) {
        Block last = null;
        int gi = 0;
        while (gi < groups.size()) {
            Group g = groups.get(gi);
            // A single group chains on from the previous block.
            if (g.columns <= 1) {
                for (Block b : g.blocks) {
                    space(last, b);
                    last = b;
                }
                gi++;
                continue;
            }
            Block lowest = last;
            // A band's columns are consecutive groups. Each column starts from the block above the
            // band, and the band ends at its lowest block.
            while (gi < groups.size() && groups.get(gi).band == g.band && groups.get(gi).columns > 1) {
                Block prev = last;
                for (Block b : groups.get(gi).blocks) {
                    space(prev, b);
                    prev = b;
                    if (lowest == null || b.bottom > lowest.bottom) {
                        lowest = b;
                    }
                }
                gi++;
            }
            last = lowest;
        }
    }

    private static void space(Block prev, Block cur) {
        if (prev == null) {
            return;
        }
        // Text after text: the gap between the previous last baseline and this first baseline,
        // beyond one line advance. With equal sizes, baselines 100 and 130 and a 12 pt advance
        // give 18 pt.
        if (cur.item instanceof Para p && prev.item instanceof Para q && !isImagePara(p) && !isImagePara(q)) {
            double size = Math.max(1, firstSize(p));
            double advance = p.lineHeightPt > 0 ? p.lineHeightPt : 1.2 * size;
            // Baseline to baseline, less one line advance.
            double extra = (cur.top + size) - (prev.bottom - 0.25 * lastSize(q)) - advance;
            // Extra under 0.3 em is noise; more is capped at four advances.
            if (extra > 0.3 * size) {
                p.spaceBeforePt = Math.min(extra, 4 * advance);
            }
        } else {
            // Other neighbours use the plain gap less 2 pt, counted from over 2 pt and capped at
            // 72 pt.
            double extra = cur.top - prev.bottom - 2;
            if (extra > 2) {
                setSpaceBefore(cur.item, Math.min(extra, 72));
            }
        }
    }

    /**
     * Other item types get no space before.
     */
    private static void setSpaceBefore(Object item, double pt) {
        if (item instanceof Para p) {
            p.spaceBeforePt = pt;
        } else if (item instanceof Table t) {
            t.spaceBeforePt = pt;
        } else if (item instanceof Figure f) {
            f.spaceBeforePt = pt;
        }
    }

    /** Puts the groups' blocks on the page: span, column and tail content, or one flow. */
    private static void emit(List<Group> groups, int colBand, Page page, PageTextExtractor.PageExtract ex) {
        Group first = null, second = null;
        for (Group g : groups) {
            List<Object> items = page.flowContent;
            List<Para> paras = page.paras;
            if (colBand >= 0 && g.band < colBand) {
                items = page.spanContent;
                paras = page.spanParas;
            } else if (colBand >= 0 && g.band > colBand) {
                items = page.tailContent;
                paras = page.tailParas;
            }
            // The first block of every column after the first carries a column break.
            boolean breakBefore = colBand >= 0 && g.band == colBand && g.column > 0 && !g.blocks.isEmpty();
            if (colBand >= 0 && g.band == colBand) {
                if (g.column == 0) {
                    first = g;
                } else if (g.column == 1) {
                    second = g;
                }
            }
            for (Block b : g.blocks) {
                if (breakBefore) {
                    // A table or image paragraph cannot carry the break, so an empty paragraph at
                    // the block's top goes before it.
                    Para p = b.item instanceof Para q && !isImagePara(q) ? q : null;
                    if (p == null) {
                        p = new Para();
                        p.sourceTopYPt = b.top;
                        items.add(p);
                        paras.add(p);
                    }
                    p.columnBreakBefore = true;
                    breakBefore = false;
                }
                items.add(b.item);
                if (b.item instanceof Para p) {
                    paras.add(p);
                }
            }
        }
        // Column properties need columns 0 and 1 of the column band. The count includes groups of
        // the band without blocks.
        if (first != null && second != null) {
            int n = 0;
            for (Group g : groups) {
                n += g.band == colBand ? 1 : 0;
            }
            page.columnCount = n;
            // The gap is at least 12 pt, and the split lies halfway between the two columns.
            page.columnGapPt = Math.max(12, second.x0 - first.x1);
            page.columnSplitXPt = (first.x1 + second.x0) / 2;
            // Such a rule is at most 3 pt wide, centred within half the gap of the split, and at
            // least half as tall as the first column.
            for (double[] r : ex.rules) {
                // A rule standing in the gutter over most of the columns' height separates them.
                if (Math.abs(r[2] - r[0]) <= 3 && Math.abs((r[0] + r[2]) / 2 - page.columnSplitXPt) <= page.columnGapPt / 2
                        && r[3] - r[1] >= 0.5 * (first.y1 - first.y0)) {
                    page.columnSepDrawn = true;
                }
            }
        }
        // The page's horizontal rules go with its first paragraph; the converter draws each one that
        // no table, band or text holds at the paragraph nearest to it. One just over or under a
        // paragraph's lines is that paragraph's rule.
        List<double[]> rules = new ArrayList<>();
        for (double[] r : ex.rules) {
            // Horizontal: at most 3 pt high and wider than high.
            if (r[3] - r[1] <= 3 && r[2] - r[0] > r[3] - r[1]) {
                rules.add(r);
                carryRule(ex, page, r);
            }
        }
        List<Object> all = new ArrayList<>(page.spanContent);
        all.addAll(page.flowContent);
        for (Object o : all) {
            if (o instanceof Para p) {
                p.startsSourcePage = true;
                // The same list goes with the first paragraph of span or flow; tail content is not
                // searched.
                p.strandedRules = rules.isEmpty() ? null : rules;
                break;
            }
        }
    }

    /**
     * Gives horizontal rule {@code r}, when it lies within the rule pass's text clearance over a
     * paragraph's lines or under them (past the underline window, 0.24 of the size under the
     * baseline), to the nearest such paragraph as its top or bottom rule, unless a vertical rule
     * meets it (a box or grid side) or it lies on a table. A rule running well past the paragraph
     * (12 pt beyond its text's left or the right margin) is also its overhang, which the rule
     * pass draws as it lies in place of the paragraph rule.
     */
    private static void carryRule(PageTextExtractor.PageExtract ex, Page page, double[] r) {
        // gap starts at the clearance and shrinks to each match, so the nearest paragraph wins.
        double ry = (r[1] + r[3]) / 2, gap = Pdf2Docx.STRANDED_RULE_TEXT_CLEARANCE_PT, left = 0;
        // A rule without a colour entry is black.
        int rgb = r.length > 4 && r[4] >= 0 ? (int) r[4] : 0;
        Para best = null;
        boolean above = false;
        for (Para p : allParas(page)) {
            // Only paragraphs with source runs take rules; image paragraphs built here have none.
            double[] bb = SOURCES.containsKey(p) ? paraBox(p) : null;
            if (bb == null || r[2] <= bb[0] || r[0] >= bb[2]) {
                continue;
            }
            // Below means past 0.04 em under the box bottom, which lies 0.2 em under the baseline.
            // Above means anywhere within the gap over the box top.
            if ((ry - bb[3] > 0.04 * lastSize(p) && ry - bb[3] <= gap) || (ry < bb[1] && bb[1] - ry <= gap)) {
                above = ry < bb[1];
                gap = above ? bb[1] - ry : ry - bb[3];
                left = bb[0];
                best = p;
            }
        }
        if (best == null || PageTextExtractor.isWhitish(rgb)) {
            return;
        }
        for (double[] v : ex.rules) {
            // A vertical rule at least 4 pt tall meeting this rule (2 pt slack) makes it a box or
            // grid side.
            if (v[3] - v[1] >= 4 && v[3] - v[1] > v[2] - v[0] && v[0] <= r[2] + 2 && v[2] >= r[0] - 2
                    && v[1] <= ry + 2 && v[3] >= ry - 2) {
                return;
            }
        }
        for (double[] t : ex.claimedTableBoxesPt) {
            if (ry >= t[1] - 2 && ry <= t[3] + 2 && r[0] < t[2] && r[2] > t[0]) {
                return;
            }
        }
        double width = r[3] - r[1];
        String dash = null;
        // A stroked path along the rule gives its width and dash. A dash no longer than the stroke
        // is dotted, a longer one dashed, and one whose caps fill the gaps solid.
        for (VectorPath vp : ex.vectorPaths) {
            double[] vb = vp.strokeRgb >= 0 ? svgBbox(vp.d) : null;
            if (vb != null && Math.abs((vb[1] + vb[3]) / 2 - ry) <= 1 && vb[0] <= r[0] + 1 && vb[2] >= r[2] - 1) {
                width = Math.max(width, vp.strokeWidthPt);
                dash = vp.dashPt == null || vp.dashCapFills ? null
                        : vp.dashPt[0] <= vp.strokeWidthPt ? "dotted" : "dashed";
                break;
            }
        }
        if (above) {
            best.ruleAboveRgb = rgb;
            best.ruleAboveWidthPt = width;
            best.ruleAboveDashVal = dash;
            best.ruleAboveSrcYPt = ry;
        } else {
            best.ruleBelowRgb = rgb;
            best.ruleBelowWidthPt = width;
            best.ruleBelowDashVal = dash;
            best.ruleBelowSrcYPt = ry;
        }
        // More than 12 pt past the text's left edge or past the right margin.
        if (r[0] < left - 12 || r[2] > page.widthPt - page.marRightPt + 12) {
            best.overhangRule = new double[]{r[0], r[1], r[2], r[3], above ? 1 : 0};
        }
    }

    /** Resolves the hyphenated line ends left open, over the page's paragraphs. */
    private static void resolveHyphens(Page page) {
        List<Para> all = new ArrayList<>(page.spanParas);
        all.addAll(page.paras);
        all.addAll(page.tailParas);
        resolveHyphens(all);
    }

    /** Resolves the hyphenated line ends left open, the paragraphs' words deciding. */
    private static void resolveHyphens(List<Para> ps) {
        List<List<Run>> paras = new ArrayList<>();
        for (Para p : ps) {
            List<Run> text = new ArrayList<>();
            for (Run r : p.runs) {
                // Image runs and runs without text stay out of hyphen resolution; the setter
                // writes the joined text back.
                if (!r.isImage() && r.text != null) {
                    text.add(r);
                }
            }
            paras.add(text);
        }
        HyphenJoiner.resolve(paras, r -> r.text, (r, t) -> r.text = t, null);
    }

    // ------------------------------------------------------------------
    //  Lines
    // ------------------------------------------------------------------

    /**
     * Clusters runs into lines by baseline: a run joins the current line when its baseline lies
     * within half the larger size, unless it is a much smaller raised run or three times smaller
     * or larger. Each line takes the baseline and size of its dominant run (largest, then widest).
     */
    static List<Line> clusterLines(List<PosRun> runs) {
        List<PosRun> sorted = new ArrayList<>();
        for (PosRun r : runs) {
            // Empty texts are dropped; blank ones stay and take part in line extents.
            if (r.text != null && !r.text.isEmpty()) {
                sorted.add(r);
            }
        }
        // Sorted by baseline, then x, so lines come top to bottom.
        sorted.sort(Comparator.comparingDouble((PosRun r) -> r.y).thenComparingDouble(r -> r.x));
        List<Line> lines = new ArrayList<>();
        Line cur = null;
        for (PosRun r : sorted) {
            boolean startNew = cur == null;
            if (cur != null) {
                // A 10 pt line takes a 10 pt run whose baseline is up to 5 pt off.
                double tol = 0.5 * Math.max(cur.maxSize, r.fontSizePt);
                double big = Math.max(cur.maxSize, r.fontSizePt);
                double small = Math.min(cur.maxSize, r.fontSizePt);
                // A 30 pt initial and 10 pt text never share a line.
                boolean sizeMismatch = small > 0 && big >= 3.0 * small;
                // A run at most 0.6 of the line's size whose baseline lies more than 0.3 em lower
                // starts a new line. A 5 pt run 4 pt under a 10 pt line does, though it is within
                // the 5 pt tolerance.
                boolean lowered = r.fontSizePt <= 0.6 * cur.maxSize && r.y - cur.baseline > 0.3 * cur.maxSize;
                startNew = lowered || sizeMismatch || Math.abs(r.y - cur.baseline) > tol;
            }
            if (startNew) {
                if (cur != null) {
                    finishLine(cur, lines);
                }
                cur = new Line();
            }
            cur.runs.add(r);
            if (r.fontSizePt >= cur.maxSize) {
                cur.baseline = r.y;
                cur.maxSize = r.fontSizePt;
            }
        }
        if (cur != null) {
            finishLine(cur, lines);
        }
        return lines;
    }

    private static void finishLine(Line line, List<Line> out) {
        line.runs.sort(Comparator.comparingDouble(r -> r.x));
        PosRun dominant = null;
        for (PosRun r : line.runs) {
            // Blank runs never dominate; a line of blanks falls back to its first run.
            if (r.text.isBlank()) {
                continue;
            }
            if (dominant == null || r.fontSizePt > dominant.fontSizePt
                    || r.fontSizePt == dominant.fontSizePt && r.width > dominant.width) {
                dominant = r;
            }
        }
        if (dominant == null) {
            dominant = line.runs.get(0);
        }
        line.baseline = dominant.y;
        // At least 0.1 pt, so a size used as divisor or tolerance is never zero.
        line.maxSize = Math.max(dominant.fontSizePt, 0.1);
        line.left = line.runs.get(0).x;
        double right = -Double.MAX_VALUE;
        for (PosRun r : line.runs) {
            right = Math.max(right, r.right());
        }
        line.right = right;
        out.add(line);
    }

    /** Line text with a space at each word gap, the way the paragraph text joins it. */
    private static String lineText(Line l) {
        StringBuilder sb = new StringBuilder();
        PosRun prev = null;
        for (PosRun r : l.runs) {
            // A space is added only at a word gap, and only when neither side already has one.
            if (prev != null && needsSpace(prev, r) && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' '
                    && !r.text.startsWith(" ")) {
                sb.append(' ');
            }
            sb.append(r.text);
            prev = r;
        }
        return sb.toString();
    }

    /** A gap over 0.15 em of the larger size between two runs of a line is a word space. */
    private static boolean needsSpace(PosRun prev, PosRun r) {
        // At 10 pt, a gap over 1.5 pt.
        return r.x - prev.right() > 0.15 * Math.max(prev.fontSizePt, r.fontSizePt);
    }

    // ------------------------------------------------------------------
    //  Columns
    // ------------------------------------------------------------------

    /**
     * True when the page body is set in columns: a gutter splits the lines, or 30% of the lines
     * each lie wholly left and right of the middle with at most 15% crossing it.
     */
    static boolean isMultiColumn(PageTextExtractor.PageExtract ex) {
        double w = ex.widthPt;
        if (w <= 0.0) {
            return false;
        }
        List<PosRun> runs = bodyRuns(ex);
        // At least 12 runs, and 6 lines below, before columns are considered.
        if (runs.size() < 12) {
            return false;
        }
        List<Line> lines = clusterLines(runs);
        // On a 612 pt page the centre is 306, so a line must end before 281.5 or start after 330.5
        // to count as one side.
        double center = 0.5 * w, margin = 0.04 * w;
        int left = 0, right = 0, cross = 0;
        for (Line l : lines) {
            if (l.right < center - margin) {
                left++;
            } else if (l.left > center + margin) {
                right++;
            } else {
                cross++;
            }
        }
        int n = left + right + cross;
        if (n < 6) {
            return false;
        }
        // A splitting gutter decides on its own; otherwise the side counts decide.
        if (bestGutter(lines) != null) {
            return true;
        }
        return left >= 0.3 * n && right >= 0.3 * n && cross <= 0.15 * n;
    }

    /** Vertical bands in the middle half of the text block that no run (or only a few) crosses, widest first. */
    private static List<double[]> findGutters(List<Line> lines) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (Line l : lines) {
            minX = Math.min(minX, l.left);
            maxX = Math.max(maxX, l.right);
        }
        List<double[]> found = new ArrayList<>();
        // The block must be at least 16 pt wide; the upper bound keeps the coverage array small.
        if (!(maxX - minX >= 16.0 && maxX - minX < 65536.0)) {
            return found;
        }
        int lo = (int) Math.floor(minX);
        int span = (int) Math.ceil(maxX) - lo + 1;
        int[] covering = new int[span];
        for (Line l : lines) {
            for (PosRun r : l.runs) {
                // Each run covers whole points from the floor of its left to the ceiling of its
                // right, inclusive. A gutter therefore keeps at least a point clear of each run.
                int a = Math.max(0, (int) Math.floor(r.x) - lo);
                int b = Math.min(span - 1, (int) Math.ceil(r.right()) - lo);
                for (int i = a; i <= b; i++) {
                    covering[i]++;
                }
            }
        }
        double blockLo = minX + GUTTER_SEARCH_MARGIN * (maxX - minX);
        double blockHi = maxX - GUTTER_SEARCH_MARGIN * (maxX - minX);
        // Clean gutters first; then a few crossing runs are allowed.
        int[] limits = {0, (int) Math.floor(GUTTER_MAX_CROSSING_SHARE * lines.size())};
        // The second pass tolerates floor(10%) of the lines crossing, so 25 lines allow 2. It only
        // runs when the clean pass found nothing.
        for (int maxCrossing : limits) {
            int i = 0;
            while (i < span) {
                if (covering[i] > maxCrossing) {
                    i++;
                    continue;
                }
                int j = i;
                while (j + 1 < span && covering[j + 1] <= maxCrossing) {
                    j++;
                }
                double x0 = lo + i, x1 = lo + j + 1, mid = (x0 + x1) / 2.0;
                // A band counts when at least 4 pt wide with its middle inside the block's middle
                // half.
                if (x1 - x0 >= MIN_GUTTER_PT && mid >= blockLo && mid <= blockHi) {
                    found.add(new double[]{x0, x1});
                }
                i = j + 1;
            }
            if (maxCrossing == 0 && !found.isEmpty()) {
                break;
            }
        }
        found.sort((a, b) -> Double.compare(b[1] - b[0], a[1] - a[0]));
        return found;
    }

    /** The gutter leaves 30% of the lines on each side, few lines cross it, and few are TOC lines. */
    private static boolean splitsIntoColumns(List<Line> lines, double[] g) {
        int inLeft = 0, inRight = 0, spanning = 0, tocLines = 0;
        for (Line l : lines) {
            boolean hasLeft = false, hasRight = false, crosses = false;
            for (PosRun r : l.runs) {
                if (r.right() <= g[0]) {
                    hasLeft = true;
                } else if (r.x >= g[1]) {
                    hasRight = true;
                } else {
                    crosses = true;
                }
            }
            if (crosses) {
                spanning++;
                continue;
            }
            inLeft += hasLeft ? 1 : 0;
            inRight += hasRight ? 1 : 0;
            // TOC lines count only among lines that do not cross.
            tocLines += isTocLeaderLine(l) ? 1 : 0;
        }
        int m = lines.size();
        if (tocLines >= TOC_SHARE_NOT_COLUMNS * m) {
            return false;
        }
        // With 20 lines: at most 2 crossing, at least 6 on each side, fewer than 6 TOC lines.
        return spanning <= 0.1 * m && inLeft >= 0.3 * m && inRight >= 0.3 * m;
    }

    // ------------------------------------------------------------------
    //  Paragraphs
    // ------------------------------------------------------------------

    private static List<List<Line>> groupIntoParagraphs(List<Line> lines, Pdf2DocxOptions opts, double blockLeft,
                                                        double blockRight, double bodyLeft, double bodySize,
                                                        double raggedTol, List<PosImage> images) {
        List<List<Line>> out = new ArrayList<>();
        List<Line> cur = null;
        Line prev = null;
        double itemTextX = Double.NaN;
        for (int li = 0; li < lines.size(); li++) {
            Line line = lines.get(li);
            String text = lineText(line).strip();
            int mlen = markerLen(text);
            if (prev != null) {
                // The expected advance is 1.2 times the previous line's size.
                double expected = 1.2 * Math.max(prev.maxSize, 1.0);
                boolean gapBreak = line.baseline - prev.baseline > opts.paragraphGapFactor * expected;
                boolean sizeChange = Math.abs(line.maxSize - prev.maxSize) > 0.25 * prev.maxSize;
                // The previous line stops more than the ragged tolerance short of the right edge.
                boolean prevRagged = prev.right < blockRight - raggedTol;
                Line next = li + 1 < lines.size() ? lines.get(li + 1) : null;
                double tol = Math.max(0.5 * line.maxSize, 3);
                // A line at the open list item's text start continues the item.
                boolean itemBody = !Double.isNaN(itemTextX) && Math.abs(line.left - itemTextX) <= tol;
                boolean indented = !itemBody && startsIndented(prev, line, next, bodyLeft, bodySize);
                boolean tocLine = isTocLeaderLine(line) || isTocLeaderLine(prev);
                boolean listItem = mlen > 0;
                boolean listOutdent = !Double.isNaN(itemTextX) && !listItem && !itemBody
                        && line.left < itemTextX - tol;
                boolean imageBetween = liesBetween(images, prev, line, bodyLeft);
                // A ragged line still runs on when the sentence continues in lower case and
                // nothing else breaks.
                boolean runsOn = prevRagged && !gapBreak && !sizeChange && !indented && !tocLine && !listItem
                        && !listOutdent && !imageBetween && continuesMidSentence(prev, line);
                // Raggedness alone does not end a list item whose next line sits at the item's
                // text start.
                if (!runsOn && (gapBreak || sizeChange || (prevRagged && !itemBody) || indented || tocLine
                        || listItem || listOutdent || imageBetween)) {
                    out.add(cur);
                    cur = null;
                }
            }
            if (cur == null) {
                cur = new ArrayList<>();
                // A paragraph opened by a marker records where its text starts; any other clears
                // it.
                itemTextX = mlen > 0 ? textStartX(line, mlen) : Double.NaN;
            }
            cur.add(line);
            prev = line;
        }
        if (cur != null) {
            out.add(cur);
        }
        return out;
    }

    private static boolean startsIndented(Line prev, Line line, Line next, double bodyLeft, double bodySize) {
        // The indented line must sit between lines at the body edge, or be the last line, which
        // makes it a first-line indent.
        double tol = Math.max(INDENT_TOLERANCE_EM * bodySize, MIN_INDENT_PT);
        boolean lineIndented = line.left - bodyLeft > tol;
        boolean prevAtBody = Math.abs(prev.left - bodyLeft) <= tol;
        return lineIndented && prevAtBody && (next == null || Math.abs(next.left - bodyLeft) <= tol);
    }

    /** The previous line ends without sentence punctuation and the next starts lower case. */
    private static boolean continuesMidSentence(Line prev, Line line) {
        String before = lineText(prev).stripTrailing();
        String after = lineText(line).stripLeading();
        if (before.isEmpty() || after.isEmpty()) {
            return false;
        }
        char last = before.charAt(before.length() - 1);
        // A digit at the end also stops the run-on.
        if (SENTENCE_ENDERS.indexOf(last) >= 0 || Character.isDigit(last)) {
            return false;
        }
        char first = after.charAt(0);
        return Character.isLetter(first) && Character.isLowerCase(first);
    }

    /** A small image (0.3 to 3 em high) left of the body text with its centre between the lines. */
    private static boolean liesBetween(List<PosImage> images, Line above, Line below, double bodyLeft) {
        double fs = Math.max(1.0, Math.max(above.maxSize, below.maxSize));
        for (PosImage im : images) {
            // The image's right edge may pass the body edge by at most max(2 pt, 0.2 em).
            if (im.height < MIN_MARKER_HEIGHT_EM * fs || im.height > MAX_MARKER_HEIGHT_EM * fs
                    || im.x + im.width > bodyLeft + Math.max(2.0, 0.2 * fs)) {
                continue;
            }
            double c = im.y + im.height / 2.0;
            // The centre must lie strictly between the two baselines.
            if (c > above.baseline && c < below.baseline) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTocLeaderLine(Line line) {
        if (line == null || line.runs.size() < 2) {
            return false;
        }
        // Either dot leaders in the text, or a page number set far from the text with its leader
        // drawn another way.
        if (TOC_LEADER.matcher(lineText(line).strip()).matches()) {
            return true;
        }
        PosRun last = line.runs.get(line.runs.size() - 1);
        PosRun before = line.runs.get(line.runs.size() - 2);
        String num = last.text.strip();
        // The last run holds only up to four digits or only roman-numeral letters, at most seven
        // characters.
        if (num.isEmpty() || num.length() > 7 || !(num.chars().allMatch(Character::isDigit) && num.length() <= 4
                || num.chars().allMatch(c -> "ivxlcdmIVXLCDM".indexOf(c) >= 0))) {
            return false;
        }
        String tail = before.text.stripTrailing();
        if (tail.isEmpty() || Character.isDigit(tail.charAt(tail.length() - 1))) {
            return false;
        }
        // At least 3 em of gap before the number.
        return last.x - before.right() >= TOC_MIN_LEADER_GAP_EM * Math.max(last.fontSizePt, 1.0);
    }

    private static double modalLeft(List<Line> lines) {
        Map<Long, Integer> counts = new HashMap<>();
        for (Line l : lines) {
            // Rounded to whole points; a tie goes to the smaller x. Callers pass non-empty lists,
            // and an empty one gives 0.
            counts.merge(Math.round(l.left), 1, Integer::sum);
        }
        long best = 0;
        int bestCount = 0;
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestCount || e.getValue() == bestCount && e.getKey() < best) {
                bestCount = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    private static Para buildParagraph(List<Line> group, Pdf2DocxOptions opts, DocText dt, double bodySize,
                                       double colLeft, double colRight, double alignTol) {
        Para p = new Para();
        Line first = group.get(0);
        double paraSize = 0.0;
        for (Line l : group) {
            paraSize = Math.max(paraSize, l.maxSize);
        }
        String text = lineText(first).strip();
        int mlen = markerLen(text);
        // The source top is the first baseline less the line size.
        p.sourceTopYPt = first.baseline - first.maxSize;
        p.leftXPt = first.left;
        p.sourceLines = group.size();
        if (group.size() >= 2) {
            // The mean baseline step: baselines 100, 114 and 128 give 14 pt.
            p.lineHeightPt = (group.get(group.size() - 1).baseline - first.baseline) / (group.size() - 1);
        }
        // Marker lines never become headings.
        if (opts.detectHeadings && mlen == 0) {
            p.style = headingStyle(group, paraSize, dt, bodySize);
        }
        p.align = alignment(group, colLeft, colRight, alignTol);
        if (p.align == Para.Align.LEFT || p.align == Para.Align.JUSTIFY) {
            double indent = first.left - colLeft;
            // Indents of 3 pt or less count as none.
            p.indentLeftPt = indent > 3.0 ? indent : 0;
            if (group.size() > 1) {
                double contLeft = Double.MAX_VALUE;
                for (int i = 1; i < group.size(); i++) {
                    contLeft = Math.min(contLeft, group.get(i).left);
                }
                // A hanging or first-line indent comes from the leftmost continuation line. First
                // line at 72, others at 90 and column at 72 give left indent 18 and first line
                // -18; the first line never goes left of the column.
                double firstIndent = first.left - contLeft;
                if (Math.abs(firstIndent) > 3.0) {
                    p.indentLeftPt = Math.max(0.0, contLeft - colLeft);
                    p.firstLineIndentPt = Math.max(firstIndent, -p.indentLeftPt);
                }
            }
        }
        List<PosRun> src = new ArrayList<>();
        for (Line l : group) {
            src.addAll(l.runs);
        }
        Source s = new Source(src);
        // The source is registered before the runs are built, so later passes can rebuild the runs
        // from it.
        SOURCES.put(p, s);
        buildRuns(group, p);
        if (mlen > 0) {
            applyListMarker(p, first, text, mlen, colLeft);
            s.markerLen = mlen;
        }
        // A paragraph with no runs is dropped unless its marker made it a list item.
        return p.runs.isEmpty() && !p.isListItem ? null : p;
    }

    /** Heading level from the structure role, else from the size against the body size. */
    private static Para.Style headingStyle(List<Line> group, double paraSize, DocText dt, double bodySize) {
        // Structure roles of the first line win over size: H1 to H6 keep their level, and Title is
        // heading 1.
        for (PosRun r : group.get(0).runs) {
            if (r.structRole != null) {
                Matcher m = STRUCT_HEADING.matcher(r.structRole);
                if (m.matches()) {
                    return Para.headingStyle(Integer.parseInt(m.group(1)));
                }
                if (r.structRole.equals("Title")) {
                    return Para.Style.HEADING1;
                }
            }
        }
        // Only short groups (up to three lines) are headings.
        if (group.size() > 3 || bodySize <= 0 || paraSize < 1.15 * bodySize) {
            return Para.Style.NORMAL;
        }
        if (dt != null) {
            double hp = halfPoint(paraSize);
            for (int i = 0; i < dt.headingSizes.size(); i++) {
                // Heading sizes are half points, so this matches one size exactly; the largest is
                // level 1.
                if (Math.abs(dt.headingSizes.get(i) - hp) < 0.26) {
                    return Para.headingStyle(i + 1);
                }
            }
        }
        double ratio = paraSize / bodySize;
        // With 10 pt body text: 18 pt and up heading 1, from 14 pt heading 2, smaller heading 3.
        return ratio >= 1.8 ? Para.Style.HEADING1 : ratio >= 1.4 ? Para.Style.HEADING2 : Para.Style.HEADING3;
    }

    private static Para.Align alignment(List<Line> group, double colLeft, double colRight, double tol) {
        double colWidth = colRight - colLeft;
        double center = (colLeft + colRight) / 2.0;
        boolean allCentered = true, allRight = true, anyNarrow = false;
        for (Line l : group) {
            double lineCenter = (l.left + l.right) / 2.0;
            // A centred line must be narrower than the column by twice the tolerance.
            boolean narrow = l.right - l.left <= colWidth - 2.0 * tol;
            anyNarrow |= narrow;
            if (Math.abs(lineCenter - center) > tol || !narrow) {
                allCentered = false;
            }
            // A right-aligned line ends within the tolerance of the right edge and starts beyond
            // it from the left.
            if (colRight - l.right > tol || l.left - colLeft <= tol) {
                allRight = false;
            }
        }
        // Centring is tested before right alignment.
        if (allCentered && anyNarrow) {
            return Para.Align.CENTER;
        }
        if (allRight) {
            return Para.Align.RIGHT;
        }
        if (group.size() >= 3) {
            // Every line but the last reaches the right edge, the last stops short.
            boolean full = true;
            for (int i = 0; i < group.size() - 1; i++) {
                full &= colRight - group.get(i).right <= Math.max(2.0 * group.get(i).maxSize, 0.03 * colWidth);
            }
            Line last = group.get(group.size() - 1);
            if (full && colRight - last.right > 2.0 * last.maxSize) {
                return Para.Align.JUSTIFY;
            }
        }
        return Para.Align.LEFT;
    }

    /** Appends the paragraph's runs, restoring the spaces between runs and lines. */
    private static void buildRuns(List<Line> group, Para para) {
        List<String> texts = new ArrayList<>();
        List<PosRun> from = new ArrayList<>();
        for (Line line : group) {
            for (int ri = 0; ri < line.runs.size(); ri++) {
                PosRun pr = line.runs.get(ri);
                if (pr.text.isEmpty()) {
                    continue;
                }
                boolean needSpace;
                if (texts.isEmpty()) {
                    needSpace = false;
                } else if (ri == 0) {
                    // At a line start, a hyphenation join replaces the space.
                    needSpace = !joinHyphenation(texts, pr.text);
                } else {
                    needSpace = needsSpace(line.runs.get(ri - 1), pr);
                }
                if (needSpace) {
                    String last = texts.get(texts.size() - 1);
                    // No space goes between two CJK characters.
                    boolean cjk = endsCjk(last) && startsCjk(pr.text);
                    if (!cjk && !last.endsWith(" ") && !pr.text.startsWith(" ")) {
                        texts.set(texts.size() - 1, last + ' ');
                    }
                }
                texts.add(pr.text);
                from.add(pr);
            }
        }
        if (texts.isEmpty()) {
            return;
        }
        // The paragraph's ends are stripped; inner spaces stay.
        texts.set(0, texts.get(0).stripLeading());
        texts.set(texts.size() - 1, texts.get(texts.size() - 1).stripTrailing());
        Run cur = null;
        String curKey = null;
        for (int i = 0; i < texts.size(); i++) {
            String t = texts.get(i);
            if (t.isEmpty()) {
                continue;
            }
            PosRun pr = from.get(i);
            String key = styleKey(pr);
            // Consecutive parts of one style become one run. The space before a part was appended
            // to the part before it.
            if (cur == null || !key.equals(curKey)) {
                cur = toRun(pr, t);
                para.runs.add(cur);
                curKey = key;
                // Recorded per run for clearGridUnderlines. The key includes the grid flag, so
                // merged parts share it.
                if (pr.underline && pr.gridUnderline) {
                    GRID_UNDERLINED.add(cur);
                }
            } else {
                cur.text += t;
            }
        }
    }

    private static Run toRun(PosRun p, String text) {
        Run r = Run.ofText(text, p.fontFamily, p.fontSizePt, p.bold, p.italic, p.colorRgb, p.fontId);
        r.hScale = p.hScale;
        r.trackingPt = p.trackingPt;
        r.underline = p.underline;
        r.underlineDash = p.underlineDash;
        r.blankFillRule = p.blankFillRule;
        r.strike = p.strike;
        r.outline = p.outline;
        r.rtl = p.rtl;
        r.bgRgb = p.bgRgb;
        r.linkUri = p.linkUri;
        r.linkTargetPage = p.linkTargetPage;
        // Invisible and zero-alpha text become hidden text.
        r.vanish = p.invisible || p.zeroAlpha;
        r.raisePt = p.raisedPt;
        r.inlineIcon = p.inlineIcon;
        // 0 and below mean no footnote: -1.
        r.footnoteId = p.footnoteId > 0 ? p.footnoteId : -1;
        r.fnMark = p.fnMark;
        return r;
    }

    private static String styleKey(PosRun r) {
        // The colour is masked to 24 bits, so an alpha byte does not split runs.
        return r.fontFamily + '|' + halfPoint(r.fontSizePt) + '|' + (r.bold ? 1 : 0) + (r.italic ? 1 : 0)
                + (r.underline ? 1 : 0) + (r.gridUnderline ? 1 : 0) + (r.strike ? 1 : 0) + (r.outline ? 1 : 0)
                + (r.invisible || r.zeroAlpha ? 1 : 0) + (r.rtl ? 1 : 0) + '|' + (r.colorRgb & 0xFFFFFF) + '|'
                + r.bgRgb + '|' + r.fontId + '|' + r.linkUri + '|' + r.linkTargetPage + '|' + r.raisedPt
                + '|' + r.underlineDash + '|' + r.footnoteId;
    }

    /** Joins the last text with the next line when the line end is a hyphenation break. */
    private static boolean joinHyphenation(List<String> texts, String next) {
        String last = texts.get(texts.size() - 1);
        String before = texts.size() > 1 ? texts.get(texts.size() - 2) : null;
        HyphenJoiner.LineEnd e = HyphenJoiner.lineEnd(last, before, next);
        // Returns true when the line end was joined and takes no space.
        if (e == HyphenJoiner.LineEnd.SPACE || e == HyphenJoiner.LineEnd.TRUNCATION) {
            return false;
        }
        texts.set(texts.size() - 1, HyphenJoiner.joinedLineEnd(e, last));
        return true;
    }

    /** Rebuilds a paragraph's runs from its (possibly changed) source runs. */
    private static void rebuildRuns(Para p) {
        Source s = SOURCES.get(p);
        if (s == null) {
            return;
        }
        // Image runs are kept and appended after the rebuilt text.
        List<Run> images = new ArrayList<>();
        for (Run r : p.runs) {
            if (r.isImage()) {
                images.add(r);
            }
        }
        p.runs.clear();
        buildRuns(clusterLines(s.runs), p);
        // The rebuild starts from the source runs, which still hold the marker, so it is stripped
        // again.
        if (s.markerLen > 0) {
            stripLeadingChars(p, s.markerLen);
        }
        p.runs.addAll(images);
        resolveHyphens(List.of(p));
    }

    private static boolean endsCjk(String s) {
        return !s.isEmpty() && isCjk(s.charAt(s.length() - 1));
    }

    private static boolean startsCjk(String s) {
        return !s.isEmpty() && isCjk(s.charAt(0));
    }

    private static boolean isCjk(char c) {
        // CJK symbols and kana, extension A, unified ideographs, compatibility ideographs, Hangul
        // syllables, and half- and full-width forms.
        return c >= 0x3000 && c <= 0x30FF || c >= 0x3400 && c <= 0x4DBF || c >= 0x4E00 && c <= 0x9FFF
                || c >= 0xF900 && c <= 0xFAFF || c >= 0xAC00 && c <= 0xD7AF || c >= 0xFF00 && c <= 0xFFEF;
    }

    /** A paragraph holding one inline image, aligned after the image's position on the page. */
    static Para buildImagePara(PosImage im, Page page, double alignTol) {
        Para para = new Para();
        double imgCenter = im.x + im.width / 2.0;
        // Centred against the whole page width within the tolerance, not the column.
        if (Math.abs(imgCenter - page.widthPt / 2.0) <= alignTol) {
            para.align = Para.Align.CENTER;
        } else {
            para.align = Para.Align.LEFT;
            double indent = im.x - page.marLeftPt;
            if (indent > 3.0) {
                para.indentLeftPt = indent;
            }
        }
        para.sourceTopYPt = im.y;
        para.leftXPt = im.x;
        para.runs.add(Run.ofImage(im));
        return para;
    }

    private static boolean isImagePara(Para p) {
        // An empty paragraph is no image paragraph.
        if (p.runs.isEmpty()) {
            return false;
        }
        for (Run r : p.runs) {
            if (!r.isImage()) {
                return false;
            }
        }
        return true;
    }

    private static double firstSize(Para p) {
        for (Run r : p.runs) {
            if (!r.isImage() && r.fontSizePt > 0) {
                return r.fontSizePt;
            }
        }
        // 12 pt when no text run has a size.
        return 12;
    }

    private static double lastSize(Para p) {
        for (int i = p.runs.size() - 1; i >= 0; i--) {
            Run r = p.runs.get(i);
            if (!r.isImage() && r.fontSizePt > 0) {
                return r.fontSizePt;
            }
        }
        return 12;
    }

    /** Page body size: the half-point size carrying the most characters (12 pt when none). */
    private static double bodySize(List<PosRun> runs) {
        Map<Double, Integer> weight = new HashMap<>();
        for (PosRun r : runs) {
            if (r.text != null) {
                weight.merge(halfPoint(r.fontSizePt), nonBlank(r.text), Integer::sum);
            }
        }
        return modal(weight, 12.0);
    }

    private static double modal(Map<Double, Integer> weight, double dflt) {
        double best = dflt;
        int bestW = 0;
        for (Map.Entry<Double, Integer> e : weight.entrySet()) {
            if (e.getValue() > bestW || e.getValue() == bestW && e.getKey() < best) {
                bestW = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    private static double halfPoint(double size) {
        // Rounded to the nearest half point: 10.3 gives 10.5, 10.2 gives 10.0.
        return Math.round(size * 2.0) / 2.0;
    }

    private static int nonBlank(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------
    //  Lists
    // ------------------------------------------------------------------

    /** Marker length of either kind of list marker, 0 for none. */
    private static int markerLen(String text) {
        int n = listMarkerLen(text);
        return n > 0 ? n : leadMarkerLen(text);
    }

    /**
     * Detects a list marker at the start of {@code text} and returns the number of leading
     * characters that form it (bullet or number, with the space after it); 0 when there is none.
     */
    static int listMarkerLen(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Hyphens are left to leadMarkerLen, which needs a space after them.
        char c0 = text.charAt(0);
        // A leading hyphen is no bullet here.
        if (BULLET_CHARS.indexOf(c0) >= 0 && c0 != '-') {
            int i = 1;
            while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
                i++;
            }
            // A filler space is needed, so arrows and words are not taken for bullets.
            if (i > 1) {
                return i;
            }
            // A lone bullet character is a marker of length 1; a bullet glued to a word is not
            // taken here.
            return text.length() == 1 ? 1 : 0;
        }
        if (c0 == '(') {
            int close = text.indexOf(')');
            // One or two characters inside the parentheses, then at least one space: "(a) ", "(12)
            // ".
            if (close > 1 && close <= 3 && isPlausibleOrdinalToken(text.substring(1, close))) {
                int end = skipTrailingSpace(text, close + 1);
                if (end > close + 1) {
                    return end;
                }
            }
            return 0;
        }
        int i = 0;
        // At most three characters, so years and prose are no markers.
        while (i < text.length() && Character.isLetterOrDigit(text.charAt(i)) && i < 3) {
            i++;
        }
        if (i == 0 || i >= text.length() || !isPlausibleOrdinalToken(text.substring(0, i))) {
            return 0;
        }
        // "2024." is no marker: the token stops at "202" with "4" next.
        char sep = text.charAt(i);
        if (sep != '.' && sep != ')') {
            return 0;
        }
        int end = skipTrailingSpace(text, i + 1);
        if (end > i + 1) {
            return end;
        }
        // Digits without a space count when they are the whole text ("3.") or an upper-case letter
        // follows ("1.Scope"); "1.5" is no marker.
        boolean allDigits = text.substring(0, i).chars().allMatch(Character::isDigit);
        if (allDigits && i + 1 == text.length()) {
            return i + 1;
        }
        if (allDigits && i + 1 < text.length() && Character.isUpperCase(text.charAt(i + 1))) {
            return i + 1;
        }
        return 0;
    }

    /**
     * True when the text leads with a marker {@link #listMarkerLen} does not take: a dash and a
     * space, a symbol bullet (geometric shapes, dingbats, arrows, symbol-font private use), or a
     * bullet glued to its word.
     */
    static boolean leadsListMarker(String text) {
        return leadMarkerLen(text) > 0;
    }

    private static int leadMarkerLen(String text) {
        if (text == null || text.length() < 2) {
            return 0;
        }
        char c0 = text.charAt(0);
        boolean dash = c0 == '-' || c0 == '\u2013' || c0 == '\u2014';
        // 'o' and '*' are bullets only with a space after them, in listMarkerLen.
        boolean symbol = BULLET_CHARS.indexOf(c0) >= 0 && c0 != '-' && c0 != 'o' && c0 != '*'
                || c0 >= '\u2190' && c0 <= '\u21FF' || c0 >= '\u2600' && c0 <= '\u27BF'
                || c0 >= '\u25A0' && c0 <= '\u25FF' || c0 >= '\uE000' && c0 <= '\uF8FF' || c0 == '\u2219'
                || c0 == '\u2713' || c0 == '\u2714';
        if (!dash && !symbol) {
            return 0;
        }
        int i = skipTrailingSpace(text, 1);
        // A dash needs its space; a symbol may touch the word.
        if (i >= text.length() || dash && i == 1) {
            return 0;
        }
        char c = text.charAt(i);
        // After the marker comes a letter, digit, quote or opening parenthesis.
        return Character.isLetterOrDigit(c) || c == '"' || c == '\u201c' || c == '(' ? i : 0;
    }

    private static int skipTrailingSpace(String text, int from) {
        int end = from;
        // Unlike the bullet branch of listMarkerLen, a no-break space counts here.
        while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t' || text.charAt(end) == '\u00a0')) {
            end++;
        }
        return end;
    }

    /** An all-digit token, a single ASCII letter, or a roman numeral from 1 to 50. */
    private static boolean isPlausibleOrdinalToken(String token) {
        if (token.chars().allMatch(Character::isDigit)) {
            return true;
        }
        if (!token.chars().allMatch(Character::isLetter)) {
            return false;
        }
        if (token.length() == 1) {
            // Single letters must be ASCII.
            return token.charAt(0) < 0x80;
        }
        String up = token.toUpperCase(Locale.ROOT);
        // Repeated V, L or D never forms a valid numeral.
        if (up.contains("VV") || up.contains("LL") || up.contains("DD")) {
            return false;
        }
        int v = romanValue(up);
        // "xl" (40) passes; "lx" (60) and "mix" (1009) do not.
        return v >= 1 && v <= 50;
    }

    /**
     * Value of a roman numeral in either case ("xiv" is 14); 0 for an empty string or one with
     * other characters.
     */
    static int romanValue(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        String up = s.toUpperCase(Locale.ROOT);
        int total = 0;
        for (int i = 0; i < up.length(); i++) {
            int v = romanDigit(up.charAt(i));
            if (v == 0) {
                return 0;
            }
            // A smaller numeral before a larger one is subtracted.
            if (i + 1 < up.length() && v < romanDigit(up.charAt(i + 1))) {
                total -= v;
            } else {
                total += v;
            }
        }
        return total;
    }

    private static int romanDigit(char c) {
        return switch (c) {
            case 'I' -> 1;
            case 'V' -> 5;
            case 'X' -> 10;
            case 'L' -> 50;
            case 'C' -> 100;
            case 'D' -> 500;
            case 'M' -> 1000;
            default -> 0;
        };
    }

    /** X where a list item's text starts after its marker of {@code mlen} characters. */
    private static double textStartX(Line line, int mlen) {
        int seen = 0;
        PosRun prev = null;
        for (PosRun r : line.runs) {
            // Characters are counted as lineText joins them: a word gap adds one, and leading
            // spaces of the first counted run do not count.
            if (prev != null && needsSpace(prev, r) && !r.text.startsWith(" ")) {
                seen++;
            }
            int len = r.text.length();
            String stripped = seen == 0 ? r.text.stripLeading() : r.text;
            int lead = len - stripped.length();
            if (seen + stripped.length() > mlen) {
                int k = mlen - seen + lead;
                // The marker ends inside this run, so x is interpolated by character count. "1.
                // Item" at x 72, 35 pt wide, with marker length 3 gives 72 + 35 × 3 / 7 = 87.
                return r.x + r.width * Math.max(0, k) / Math.max(1, len);
            }
            seen += stripped.length();
            prev = r;
        }
        return line.left;
    }

    /** Marks the paragraph as a list item of its marker's kind and strips the marker. */
    private static void applyListMarker(Para p, Line first, String text, int mlen, double colLeft) {
        p.isListItem = true;
        p.style = Para.Style.NORMAL;
        String marker = text.substring(0, mlen).strip();
        char c0 = text.charAt(0);
        // Bullet characters are never ordered, so "o" stays a bullet.
        boolean ordered = c0 == '(' || (Character.isLetterOrDigit(c0) && BULLET_CHARS.indexOf(c0) < 0);
        p.listOrdered = ordered;
        if (ordered) {
            // The token is the text inside the parentheses, or the marker less trailing dots and
            // parentheses.
            String token = c0 == '(' ? text.substring(1, text.indexOf(')')) : marker.replaceAll("[.)]+$", "");
            p.listMarkerForm = markerForm(token);
            p.listStartAt = ordinal(token, p.listMarkerForm);
        } else {
            p.listBulletText = marker.substring(0, 1);
            p.listBulletChar = marker.charAt(0);
            p.dashTabMarker = c0 == '-' || c0 == '\u2013' || c0 == '\u2014';
        }
        PosRun lead = first.runs.get(0);
        p.listMarkerRun = Run.ofText(marker, lead.fontFamily, lead.fontSizePt, lead.bold, lead.italic, lead.colorRgb,
                lead.fontId);
        double textX = textStartX(first, mlen);
        // The marker takes its share of the characters before the text. Line at 72, text at 90,
        // "1." with mlen 3: marker right 84, width 12, gap 6.
        double markerRight = first.left + Math.max(0, textX - first.left)
                * marker.length() / Math.max(1, mlen);
        p.listTextXPt = textX;
        p.listMarkerWidthPt = Math.max(1, markerRight - first.left);
        p.listMarkerGapPt = Math.max(0, textX - markerRight);
        // The text start becomes the left indent; the marker is kept apart in listMarkerRun.
        p.indentLeftPt = Math.max(0, textX - colLeft);
        p.firstLineIndentPt = 0;
        // Last, since the runs hold the marker until here.
        stripLeadingChars(p, mlen);
    }

    /** 0 decimal, 1 lower letter, 2 upper letter, 3 lower roman, 4 upper roman. */
    private static int markerForm(String token) {
        if (token.isEmpty() || Character.isDigit(token.charAt(0))) {
            return 0;
        }
        boolean upper = Character.isUpperCase(token.charAt(0));
        // A single letter is never roman: "i." is letter 9, "ii." roman 2.
        if (token.length() > 1 && romanValue(token) > 0) {
            return upper ? 4 : 3;
        }
        return upper ? 2 : 1;
    }

    private static int ordinal(String token, int form) {
        try {
            return switch (form) {
                case 0 -> Integer.parseInt(token);
                case 1, 2 -> Character.toLowerCase(token.charAt(0)) - 'a' + 1;
                default -> romanValue(token);
            };
        } catch (RuntimeException e) {
            // An unparseable token, such as one with too many digits, starts at 1.
            return 1;
        }
    }

    private static void stripLeadingChars(Para p, int n) {
        int remaining = n;
        Iterator<Run> it = p.runs.iterator();
        while (it.hasNext() && remaining > 0) {
            Run r = it.next();
            // Image runs hold no marker characters and are stepped over.
            if (r.isImage() || r.text == null) {
                continue;
            }
            if (r.text.length() <= remaining) {
                remaining -= r.text.length();
                it.remove();
            } else {
                r.text = r.text.substring(remaining);
                remaining = 0;
            }
        }
        // Only the first remaining run is trimmed, and dropped when nothing is left.
        if (!p.runs.isEmpty() && !p.runs.get(0).isImage() && p.runs.get(0).text != null) {
            p.runs.get(0).text = p.runs.get(0).text.stripLeading();
            if (p.runs.get(0).text.isEmpty()) {
                p.runs.remove(0);
            }
        }
    }

    /** List levels from the marker indents: each indent tier (6 pt apart) one level deeper. */
    private static void assignListLevels(List<Para> paras) {
        List<Double> floors = new ArrayList<>();
        for (Para p : paras) {
            // Tiers in first-seen order; a left edge within 6 pt of a tier joins it.
            if (p.isListItem && floors.stream().noneMatch(f -> Math.abs(f - p.leftXPt) <= 6.0)) {
                floors.add(p.leftXPt);
            }
        }
        Collections.sort(floors);
        for (Para p : paras) {
            if (!p.isListItem) {
                continue;
            }
            for (int i = 0; i < floors.size(); i++) {
                if (Math.abs(floors.get(i) - p.leftXPt) <= 6.0) {
                    // Lefts 72, 90 and 74 give tiers 72 and 90, so levels 0, 1, 0. Levels are
                    // capped at 8.
                    p.listLevel = Math.min(i, 8);
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //  Page helpers for the refinement passes
    // ------------------------------------------------------------------

    /** The page's content lists in order: span, flow and tail. */
    private static List<List<Object>> contentLists(Page page) {
        List<List<Object>> out = new ArrayList<>();
        out.add(page.spanContent);
        // A page with paragraphs but an empty flow list is walked through a copy of its
        // paragraphs; changes to the copy's order do not reach the page.
        out.add(page.flowContent.isEmpty() && !page.paras.isEmpty() ? new ArrayList<>(page.paras) : page.flowContent);
        out.add(page.tailContent);
        return out;
    }

    /** The content list a page ends with (its tail, else its flow). */
    private static List<Object> endItems(Page page) {
        return !page.tailContent.isEmpty() ? page.tailContent : contentLists(page).get(1);
    }

    /** The content list a page starts with (its span, else its flow). */
    private static List<Object> startItems(Page page) {
        return !page.spanContent.isEmpty() ? page.spanContent : contentLists(page).get(1);
    }

    /** Every paragraph of the page once, in content order. */
    private static List<Para> allParas(Page page) {
        Set<Para> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Para> out = new ArrayList<>();
        for (List<Object> items : List.of(page.spanContent, page.flowContent, page.tailContent)) {
            for (Object o : items) {
                // Identity dedupe: content lists first, then paragraphs listed in no content list.
                if (o instanceof Para p && seen.add(p)) {
                    out.add(p);
                }
            }
        }
        for (List<Para> ps : List.of(page.spanParas, page.paras, page.tailParas)) {
            for (Para p : ps) {
                if (seen.add(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    private static void removePara(Page page, Para p) {
        for (List<?> l : List.of(page.spanContent, page.flowContent, page.tailContent, page.spanParas, page.paras,
                page.tailParas)) {
            // Removes the first equal occurrence from each list.
            l.remove(p);
        }
    }

    /** Inserts a flow item before the first item standing lower on the page. */
    private static void insertByTop(Page page, Object item, double y) {
        List<Object> items = page.flowContent;
        int at = items.size();
        for (int i = 0; i < items.size(); i++) {
            // NaN tops compare false, so items without a top never take the insertion point.
            if (topOf(items.get(i)) > y) {
                at = i;
                break;
            }
        }
        items.add(at, item);
        if (item instanceof Para p) {
            int pi = 0;
            for (Object o : items.subList(0, at)) {
                pi += o instanceof Para ? 1 : 0;
            }
            // The paragraph list gets the same position among paragraphs, clamped to its size.
            page.paras.add(Math.min(pi, page.paras.size()), p);
        }
    }

    private static double topOf(Object o) {
        if (o instanceof Para p) {
            return p.sourceTopYPt;
        } else if (o instanceof Table t) {
            return t.rowEdges == null ? Double.NaN : t.yPt();
        } else if (o instanceof Figure f) {
            return f.y;
        } else if (o instanceof SidebarBox b) {
            return b.y;
        }
        return Double.NaN;
    }

    /** Source box {x0, y0, x1, y1} of a paragraph: its runs' boxes, or its image; null if unknown. */
    private static double[] paraBox(Para p) {
        Source s = SOURCES.get(p);
        double[] bb = null;
        if (s != null) {
            for (PosRun r : s.runs) {
                // Glyph boxes of the source runs plus any image boxes; null when there are
                // neither.
                bb = union(bb, runBox(r));
            }
        }
        for (Run r : p.runs) {
            if (r.isImage()) {
                PosImage im = r.image;
                bb = union(bb, new double[]{im.x, im.y, im.x + im.width, im.y + im.height});
            }
        }
        return bb;
    }

    private static double[] runBox(PosRun r) {
        double fs = Math.max(1, r.fontSizePt);
        // 0.8 em above and 0.2 em below the baseline.
        return new double[]{r.x, r.y - 0.8 * fs, r.right(), r.y + 0.2 * fs};
    }

    private static double[] union(double[] a, double[] b) {
        if (a == null) {
            // A copy, so the caller's box is never changed.
            return b.clone();
        }
        return new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private static double overlapArea(double[] a, double[] b) {
        double ox = Math.min(a[2], b[2]) - Math.max(a[0], b[0]);
        double oy = Math.min(a[3], b[3]) - Math.max(a[1], b[1]);
        return ox > 0 && oy > 0 ? ox * oy : 0;
    }

    private static double area(double[] a) {
        return Math.max(0, a[2] - a[0]) * Math.max(0, a[3] - a[1]);
    }

    /** Share of box {@code a} covered by any of the boxes (the largest single overlap). */
    private static double coveredShare(double[] a, List<double[]> boxes) {
        // The largest single overlap, not the union. The floor keeps a zero-area box from dividing
        // by zero.
        double ar = Math.max(area(a), 1e-6), best = 0;
        if (boxes != null) {
            for (double[] b : boxes) {
                best = Math.max(best, overlapArea(a, b) / ar);
            }
        }
        return best;
    }

    private static boolean inside(PosRun r, double[] bb, double pad) {
        // The same point as pick: centre x, 0.3 em above the baseline.
        double cx = r.x + r.width / 2, cy = r.y - 0.3 * r.fontSizePt;
        return cx >= bb[0] - pad && cx <= bb[2] + pad && cy >= bb[1] - pad && cy <= bb[3] + pad;
    }

    private static List<double[]> figureBoxes(Page page) {
        List<double[]> out = new ArrayList<>();
        for (Figure f : page.figures) {
            out.add(new double[]{f.x, f.y, f.x + f.width, f.y + f.height});
        }
        return out;
    }

    /** Boxes the page's tables, one-line frames, decor bands and figures already stand for. */
    private static List<double[]> takenBoxes(PageTextExtractor.PageExtract ex, Page page) {
        // A fresh list, so adding to it does not change the extract's claims.
        List<double[]> out = new ArrayList<>(ex.claimedTableBoxesPt);
        out.addAll(ex.claimedOneLineFramesPt);
        if (page.decorBandClaims != null) {
            out.addAll(page.decorBandClaims);
        }
        out.addAll(figureBoxes(page));
        return out;
    }

    private static double luminance(int rgb) {
        // 0 for black to 1 for white, with the usual red, green and blue weights.
        return (0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF)) / 255.0;
    }

    /** The page's paragraph whose source has a line on baseline band {@code y0..y1} reaching {@code x0..x1}. */
    private static Para paraOnLine(Page page, double x0, double y0, double x1, double y1, double[] baseline) {
        for (Para p : allParas(page)) {
            Source s = SOURCES.get(p);
            if (s == null) {
                continue;
            }
            double[] bb = paraBox(p);
            // With 72 pt of horizontal slack, the first paragraph in content order with a line
            // baseline in the band wins. baseline receives that line's baseline and size.
            if (bb == null || bb[2] < x0 - 72 || bb[0] > x1 + 72) {
                continue;
            }
            for (Line l : clusterLines(s.runs)) {
                if (l.baseline >= y0 && l.baseline <= y1) {
                    baseline[0] = l.baseline;
                    baseline[1] = l.maxSize;
                    return p;
                }
            }
        }
        return null;
    }

    /** A run of no-break spaces painted with {@code rgb}, standing for a bar or field on a text line. */
    private static PosRun barRun(Para p, double x0, double x1, double baseline, double size, int rgb, int textRgb) {
        // p must have source runs; the first one lends its style.
        Source s = SOURCES.get(p);
        PosRun like = s.runs.get(0);
        PosRun r = like.copyStyle();
        // About one no-break space per 0.28 em, at most 200: 56 pt at 10 pt gives 20.
        int n = (int) Math.max(1, Math.round((x1 - x0) / Math.max(1, 0.28 * size)));
        r.text = "\u00a0".repeat(Math.min(n, 200));
        r.x = x0;
        r.width = x1 - x0;
        r.y = baseline;
        r.fontSizePt = size;
        r.bgRgb = rgb;
        r.colorRgb = textRgb;
        r.underline = false;
        r.linkUri = null;
        r.syntheticMarker = true;
        return r;
    }

    // ------------------------------------------------------------------
    //  Refinement passes
    // ------------------------------------------------------------------

    /**
     * Shortens the space before a paragraph that follows a table by what the table grows in Word:
     * rows hold at least their source height, and a row whose cell text needs more lines (at 1.15
     * line spacing plus the cell padding) grows the table by the difference.
     */
    static void tightenPostTableGaps(Page page) {
        for (List<Object> items : contentLists(page)) {
            for (int i = 1; i < items.size(); i++) {
                if (!(items.get(i - 1) instanceof Table t && items.get(i) instanceof Para p) || t.rowEdges == null) {
                    continue;
                }
                // Sums, over all rows, what each needs beyond its source height.
                double grow = 0;
                for (int r = 0; r < t.rows() && r < t.cells.size(); r++) {
                    double need = 0;
                    for (List<PosRun> cell : t.cells.get(r)) {
                        need = Math.max(need, cellTextHeight(cell));
                    }
                    grow += Math.max(0, need - (t.rowEdges[r + 1] - t.rowEdges[r]));
                }
                double gap = p.sourceTopYPt - t.rowEdges[t.rows()];
                // 18 pt before, a 20 pt source gap and 5 pt of growth give 13 pt. Under 1 pt
                // counts as none.
                double want = Math.max(0, Math.min(p.spaceBeforePt, gap) - grow);
                p.spaceBeforePt = want;
                p.zeroSpaceBefore = want < 1;
            }
        }
    }

    /** Height a cell's text takes in Word: its lines at 1.15 times their size, plus padding. */
    private static double cellTextHeight(List<PosRun> cell) {
        double h = 0;
        for (Line l : clusterLines(cell)) {
            h += 1.15 * l.maxSize;
        }
        // Two 10 pt lines take 25 pt; an empty cell takes 0.
        return h > 0 ? h + 2 : 0;
    }

    /**
     * Wide coloured bands (half the page wide or more, 8 pt up to a third of the page high) that
     * are neither table cells nor the header/footer rule become page backdrops behind the text
     * (unless the running header/footer paints them), and are claimed so no later pass paints
     * them again.
     */
    static void attachDecorBands(PageTextExtractor.PageExtract ex, Page page, HeaderFooter hf) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        for (double[] f : ex.fills) {
            int rgb = f.length > 4 ? (int) f[4] : -1;
            double w = f[2] - f[0], h = f[3] - f[1];
            // Coloured, at least half the page wide, and 8 pt up to 35% of the page high.
            if (rgb < 0 || PageTextExtractor.isWhitish(rgb) || w < 0.5 * ex.widthPt || h < 8 || h > 0.35 * ex.heightPt) {
                continue;
            }
            double cy = (f[1] + f[3]) / 2;
            // Skipped when within 3 pt of a header/footer rule, half on a table, or already
            // claimed.
            if (Math.abs(cy - ex.hfClaimedTopRuleY) <= 3 || Math.abs(cy - ex.hfClaimedBotRuleY) <= 3
                    || coveredShare(f, ex.claimedTableBoxesPt) >= 0.5 || claimedByDecorBand(page, f[0], f[1], f[2], f[3])) {
                continue;
            }
            double x0 = Math.max(0, f[0]), x1 = Math.min(ex.widthPt, f[2]);
            if (page.decorBandClaims == null) {
                page.decorBandClaims = new ArrayList<>();
            }
            // The band is claimed even when the header/footer paints it, so no later pass paints
            // it again.
            page.decorBandClaims.add(new double[]{x0, f[1], x1, f[3]});
            if (Pdf2Docx.paintedByHeaderFooter(hf, f)) {
                continue;
            }
            if (page.backdropFills == null) {
                page.backdropFills = new ArrayList<>();
            }
            // Backdrops are {x, y, width, height, rgb}, unlike the claims' {x0, y0, x1, y1}.
            page.backdropFills.add(new double[]{x0, f[1], x1 - x0, h, rgb});
        }
    }

    /**
     * A wide, band-high picture with body text standing on it is a backdrop: it leaves the flow
     * and lies behind the text, its box claimed as a decor band.
     */
    static void attachBackdropImageBands(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        for (Para p : allParas(page)) {
            if (!isImagePara(p) || p.runs.size() != 1) {
                continue;
            }
            PosImage im = p.runs.get(0).image;
            if (im.width < 0.5 * ex.widthPt || im.height > 0.35 * ex.heightPt) {
                continue;
            }
            double[] bb = {im.x, im.y, im.x + im.width, im.y + im.height};
            int onIt = 0;
            for (PosRun r : ex.runs) {
                // Any visible body run standing on the picture makes it a backdrop.
                if (!r.isHeaderFooter && !r.invisible && r.text != null && !r.text.isBlank() && inside(r, bb, 0)) {
                    onIt++;
                }
            }
            if (onIt == 0) {
                continue;
            }
            removePara(page, p);
            page.watermarkImages.add(im);
            if (page.decorBandClaims == null) {
                page.decorBandClaims = new ArrayList<>();
            }
            page.decorBandClaims.add(bb);
        }
    }

    /**
     * Solid near-black bars of line height are redactions: text under a bar is painted over in
     * the bar's colour (text standing out on it keeps its colour, on the bar's shading), and a
     * bar on a text line with nothing under it becomes a painted gap in that line; a bar
     * standing alone becomes a backdrop box.
     */
    static void attachRedactionBars(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        List<double[]> taken = takenBoxes(ex, page);
        for (double[] f : ex.fills) {
            int rgb = f.length > 4 ? (int) f[4] : -1;
            double w = f[2] - f[0], h = f[3] - f[1];
            // Near black (luminance up to 0.15), 4 to 40 pt high, at least twice as wide as high,
            // and not half on a claimed box.
            if (rgb < 0 || luminance(rgb) > 0.15 || h < 4 || h > 40 || w < 2 * h || coveredShare(f, taken) >= 0.5) {
                continue;
            }
            Set<Para> touched = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Para p : allParas(page)) {
                Source s = SOURCES.get(p);
                if (s == null) {
                    continue;
                }
                for (PosRun r : s.runs) {
                    if (inside(r, f, 1)) {
                        // Text that stands out on the bar is a label on it; text that does not is
                        // hidden by it.
                        r.bgRgb = rgb;
                        // Text within 0.4 of the bar's luminance takes the bar's colour and is
                        // hidden, such as black text on a black bar.
                        if (Math.abs(luminance(r.colorRgb) - luminance(rgb)) < 0.4) {
                            r.colorRgb = rgb;
                        }
                        touched.add(p);
                    }
                }
            }
            if (touched.isEmpty()) {
                double[] bl = new double[2];
                // The search reaches 0.3 of the bar's height below it, to catch a baseline at the
                // bar's foot.
                Para p = paraOnLine(page, f[0], f[1], f[2], f[3] + 0.3 * h, bl);
                if (p != null) {
                    SOURCES.get(p).runs.add(barRun(p, f[0], f[2], bl[0], bl[1], rgb, rgb));
                    touched.add(p);
                    ex.claimedOneLineFramesPt.add(new double[]{f[0], f[1], f[2], f[3]});
                } else {
                    if (page.backdropFills == null) {
                        page.backdropFills = new ArrayList<>();
                    }
                    page.backdropFills.add(new double[]{f[0], f[1], w, h, rgb});
                }
            }
            if (!touched.isEmpty()) {
                ex.claimedOneLineFramesPt.add(new double[]{f[0], f[1], f[2], f[3]});
            }
            // The source runs changed, so the paragraphs' runs are rebuilt.
            for (Para p : touched) {
                rebuildRuns(p);
            }
        }
    }

    /**
     * Paragraphs standing on a dark decor band take the band as their shading (so the band moves
     * with them) and turn text that would vanish on it white; a band carried that way leaves the
     * page backdrops.
     */
    static void applyDarkBands(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW || page.backdropFills == null || page.decorBandClaims == null) {
            return;
        }
        for (Iterator<double[]> it = page.backdropFills.iterator(); it.hasNext(); ) {
            double[] f = it.next();
            // Only dark backdrops (luminance under 0.5) that one decor band claim covers by at
            // least 90%.
            if (f.length < 5 || f[4] < 0 || luminance((int) f[4]) >= 0.5) {
                continue;
            }
            int rgb = (int) f[4];
            double[] band = {f[0], f[1], f[0] + f[2], f[1] + f[3]};
            if (coveredShare(band, page.decorBandClaims) < 0.9) {
                continue;
            }
            boolean carried = false;
            for (Para p : allParas(page)) {
                double[] bb = paraBox(p);
                if (bb == null || isImagePara(p)) {
                    continue;
                }
                double cy = (bb[1] + bb[3]) / 2;
                // The paragraph's vertical centre lies in the band, and it overlaps the band
                // horizontally.
                if (cy < band[1] || cy > band[3] || bb[2] < band[0] || bb[0] > band[2]) {
                    continue;
                }
                p.shadeRgb = rgb;
                p.shadeLeftPt = band[0];
                p.shadeRightPt = band[2];
                p.shadeHeightPt = band[3] - band[1];
                for (Run r : p.runs) {
                    if (!r.isImage() && Math.abs(luminance(r.colorRgb) - luminance(rgb)) < 0.4) {
                        r.colorRgb = 0xFFFFFF;
                    }
                }
                // The sources too, so a later rebuild of the runs keeps the colour.
                Source s = SOURCES.get(p);
                if (s != null) {
                    for (PosRun r : s.runs) {
                        // Source runs with their own background, such as those under a redaction
                        // bar, keep their colour.
                        if (r.bgRgb < 0 && Math.abs(luminance(r.colorRgb) - luminance(rgb)) < 0.4) {
                            r.colorRgb = 0xFFFFFF;
                        }
                    }
                }
                carried = true;
            }
            if (carried) {
                // A band carried by paragraphs is no longer painted as a backdrop.
                it.remove();
            }
        }
    }

    /**
     * Drawings made of vector paths (not rules, not table cells, not bands, not boxes around
     * text) become figures cropped from the page render; paragraphs lying inside a drawing are
     * its labels and leave the flow. Boxes standing on the rules they touch (a chart on its axes)
     * are one drawing with those rules and the text lying on it.
     */
    static void attachVectorClusterFigures(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        List<double[]> taken = takenBoxes(ex, page);
        if (page.backdropFills != null) {
            // Backdrops are stored with width and height; they are converted to edges here.
            for (double[] f : page.backdropFills) {
                taken.add(new double[]{f[0], f[1], f[0] + f[2], f[1] + f[3]});
            }
        }
        double pageArea = Math.max(1, ex.widthPt * ex.heightPt);
        List<double[]> boxes = new ArrayList<>(), rules = new ArrayList<>(), drawn = new ArrayList<>();
        for (VectorPath vp : ex.vectorPaths) {
            double[] bb = svgBbox(vp.d);
            boolean paints = vp.fillRgb >= 0 && !PageTextExtractor.isWhitish(vp.fillRgb)
                    || vp.strokeRgb >= 0 && !PageTextExtractor.isWhitish(vp.strokeRgb);
            if (bb == null || vp.clipEmpty || !paints) {
                continue;
            }
            double w = bb[2] - bb[0], h = bb[3] - bb[1];
            // A rule is thin (3 pt or less) and longer than 20 pt. Rules are padded 2 pt below, so
            // their near-zero area can be found covered.
            boolean rule = h <= 3 && w > 20 || w <= 3 && h > 20;
            // Page-sized paths are backgrounds; rules and boxes around text belong to tables and
            // paragraphs unless they make a chart.
            if (w * h > 0.6 * pageArea || coveredShare(rule ? pad(bb, 2) : bb, taken) >= 0.5
                    || fieldBox(ex, vp, bb) != null) {
                continue;
            }
            drawn.add(bb);
            if (rule) {
                rules.add(bb);
            } else if (!matchesParaBox(ex, bb)) {
                boxes.add(bb);
            }
        }
        for (double[] c : clusters(drawn, 6.0, 3)) {
            long axes = rules.stream().filter(r -> r[0] >= c[0] && r[1] >= c[1] && r[2] <= c[2] && r[3] <= c[3]).count();
            // A chart needs at least one rule inside the cluster and at least two other members;
            // c[4] is the member count.
            if (axes > 0 && c[4] - axes >= 2) {
                double[] near = pad(c, 6);
                for (PosRun r : ex.runs) {
                    if (!r.invisible && !r.isHeaderFooter && r.text != null && !r.text.isBlank()
                            && overlapArea(near, runBox(r)) > 0) {
                        // The cluster box grows to take in text within 6 pt, such as axis labels.
                        System.arraycopy(union(c, runBox(r)), 0, c, 0, 4);
                    }
                }
                if (addFigure(ex, page, c, 400) != null) {
                    // Boxes around text lying mostly inside the figure are dropped from the
                    // extract, so later passes no longer see them.
                    ex.paraBoxes.removeIf(pb -> overlapArea(pb, c) >= 0.5 * area(pb));
                }
            }
        }
        for (double[] c : clusters(boxes, 6.0, 1)) {
            // A single shape with text on it is a box behind text, not a drawing.
            if (c[2] - c[0] >= 12 && c[3] - c[1] >= 12 && (c[4] >= 2 || area(c) >= 900)) {
                // A single shape becomes a figure only with no paragraph text in it (limit 0); 900
                // pt² is 30 by 30.
                addFigure(ex, page, c, c[4] >= 2 ? 400 : 0);
            }
        }
    }

    private static double[] pad(double[] b, double d) {
        return new double[]{b[0] - d, b[1] - d, b[2] + d, b[3] + d};
    }

    /** True when the box is one of the page's boxes around text. */
    private static boolean matchesParaBox(PageTextExtractor.PageExtract ex, double[] bb) {
        for (double[] pb : ex.paraBoxes) {
            if (Math.abs(pb[0] - bb[0]) <= 2 && Math.abs(pb[1] - bb[1]) <= 2 && Math.abs(pb[2] - bb[2]) <= 2
                    && Math.abs(pb[3] - bb[3]) <= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clusters boxes whose gaps are at most {@code gap}: each cluster as {x0, y0, x1, y1, count},
     * those of at least {@code min} members.
     */
    private static List<double[]> clusters(List<double[]> boxes, double gap, int min) {
        int n = boxes.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < n; i++) {
            double[] a = boxes.get(i);
            for (int j = i + 1; j < n; j++) {
                double[] b = boxes.get(j);
                // Boxes within gap of each other join, transitively through the union-find.
                if (a[0] - gap <= b[2] && b[0] - gap <= a[2] && a[1] - gap <= b[3] && b[1] - gap <= a[3]) {
                    parent[find(parent, i)] = find(parent, j);
                }
            }
        }
        Map<Integer, double[]> byRoot = new HashMap<>();
        for (int i = 0; i < n; i++) {
            double[] b = boxes.get(i);
            // Cluster entries are {x0, y0, x1, y1, count}.
            double[] c = byRoot.computeIfAbsent(find(parent, i),
                    k -> new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, 0});
            c[0] = Math.min(c[0], b[0]);
            c[1] = Math.min(c[1], b[1]);
            c[2] = Math.max(c[2], b[2]);
            c[3] = Math.max(c[3], b[3]);
            c[4]++;
        }
        List<double[]> out = new ArrayList<>();
        for (double[] c : byRoot.values()) {
            if (c[4] >= min || min <= 1) {
                out.add(c);
            }
        }
        // Top to bottom.
        out.sort(Comparator.comparingDouble(c -> c[1]));
        return out;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving keeps the trees flat.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * Adds a figure over {@code bb} unless one already covers it or it holds more than
     * {@code maxChars} characters of text (then it is a box around text); paragraphs inside it
     * leave the flow.
     */
    private static Figure addFigure(PageTextExtractor.PageExtract ex, Page page, double[] bb, int maxChars) {
        // Padded by 1 pt and clamped to the page.
        double[] box = {Math.max(0, bb[0] - 1), Math.max(0, bb[1] - 1), Math.min(ex.widthPt, bb[2] + 1),
                Math.min(ex.heightPt, bb[3] + 1)};
        // When a figure already covers half of it, nothing is added.
        if (coveredShare(box, figureBoxes(page)) >= 0.5) {
            return null;
        }
        List<Para> labels = new ArrayList<>();
        int chars = 0;
        for (Para p : allParas(page)) {
            double[] pb = paraBox(p);
            // A paragraph lies in the figure when 80% of its box does.
            if (pb != null && overlapArea(pb, box) >= 0.8 * Math.max(area(pb), 1e-6)) {
                labels.add(p);
                chars += p.text().length();
            }
        }
        // Too much text makes it a box around text; no paragraph is removed.
        if (chars > maxChars) {
            return null;
        }
        for (Para p : labels) {
            removePara(page, p);
        }
        Figure f = new Figure();
        f.x = box[0];
        f.y = box[1];
        f.width = box[2] - box[0];
        f.height = box[3] - box[1];
        page.figures.add(f);
        // The figure goes to the figure list and into the flow by its top.
        insertByTop(page, f, f.y);
        return f;
    }

    /**
     * Matrix codes (QR and the like): one dark path with many sub-paths in a square, or many
     * dark module squares packed into a square, become figures.
     */
    static void attachMatrixCodeFigures(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        List<double[]> modules = new ArrayList<>();
        for (VectorPath vp : ex.vectorPaths) {
            double[] bb = svgBbox(vp.d);
            // Dark filled paths only, luminance up to 0.35.
            if (bb == null || vp.fillRgb < 0 || luminance(vp.fillRgb) > 0.35 || vp.clipEmpty) {
                continue;
            }
            double w = bb[2] - bb[0], h = bb[3] - bb[1];
            // One path, 20 to 250 pt, roughly square, with at least 40 subpaths.
            if (w >= 20 && w <= 250 && squareish(w, h) && countMoves(vp.d) >= 40) {
                addFigure(ex, page, bb, 40);
            } else if (w > 0.3 && h > 0.3 && w <= 8 && h <= 8 && w / h <= 4 && h / w <= 4) {
                modules.add(bb);
            }
        }
        // At least 25 modules within 1 pt of each other, forming a roughly square block of 15 pt
        // or more.
        for (double[] c : clusters(modules, 1.0, 25)) {
            double w = c[2] - c[0], h = c[3] - c[1];
            if (w >= 15 && squareish(w, h)) {
                addFigure(ex, page, c, 40);
            }
        }
    }

    private static boolean squareish(double w, double h) {
        // Aspect 0.8 to 1.25.
        return h > 0 && w / h >= 0.8 && w / h <= 1.25;
    }

    private static int countMoves(String d) {
        int n = 0;
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            n += c == 'M' || c == 'm' ? 1 : 0;
        }
        return n;
    }

    /**
     * Clusters of many small filled boxes (pictograms, dot ratings, little bar charts made of
     * fills) become figures.
     */
    static void attachMicroFillClusterFigures(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        List<double[]> taken = takenBoxes(ex, page);
        List<double[]> small = new ArrayList<>();
        for (double[] f : ex.fills) {
            int rgb = f.length > 4 ? (int) f[4] : -1;
            double w = f[2] - f[0], h = f[3] - f[1];
            // Coloured fills up to 14 pt each way, not on a claimed box.
            if (rgb >= 0 && !PageTextExtractor.isWhitish(rgb) && w > 0 && h > 0 && w <= 14 && h <= 14
                    && coveredShare(f, taken) < 0.5) {
                small.add(f);
            }
        }
        for (double[] c : clusters(small, 4.0, 8)) {
            // At least 12 pt both ways, so rows of leader dots stay out.
            if (c[2] - c[0] >= 12 && c[3] - c[1] >= 12 && area(c) >= 24 * 24) {
                addFigure(ex, page, c, 60);
            }
        }
    }

    /**
     * Form-field boxes (stroked one-line boxes, empty or holding a field value) are drawn again:
     * each becomes a free shape anchored to the paragraph nearest its line, and is claimed as a
     * one-line frame.
     */
    static void attachFieldBoxes(PageTextExtractor.PageExtract ex, Page page) {
        // The check for paragraphs guarantees an anchor below.
        if (page.mode != Page.Mode.FLOW || allParas(page).isEmpty()) {
            return;
        }
        List<double[]> taken = takenBoxes(ex, page);
        List<double[]> boxes = new ArrayList<>();
        for (double[] pb : ex.paraBoxes) {
            // Boxes around text carry their stroke at [4], stroke width at [5] and fill at [6].
            double[] box = fieldBox(ex, null, pb);
            if (box != null) {
                boxes.add(box);
            }
        }
        for (VectorPath vp : ex.vectorPaths) {
            double[] bb = svgBbox(vp.d);
            double[] box = bb == null ? null : fieldBox(ex, vp, bb);
            // A path box covered 90% by a box already found is the same box.
            if (box != null && coveredShare(box, boxes) < 0.9) {
                boxes.add(box);
            }
        }
        for (double[] pb : boxes) {
            if (coveredShare(pb, taken) >= 0.5) {
                continue;
            }
            VectorPath vp = null;
            for (VectorPath v : ex.vectorPaths) {
                double[] bb = svgBbox(v.d);
                // A stroked path within 1.5 pt of the box is redrawn as it is; otherwise a
                // rectangle is built from the box.
                if (bb != null && v.strokeRgb >= 0 && Math.abs(bb[0] - pb[0]) <= 1.5 && Math.abs(bb[1] - pb[1]) <= 1.5
                        && Math.abs(bb[2] - pb[2]) <= 1.5 && Math.abs(bb[3] - pb[3]) <= 1.5) {
                    vp = v;
                    break;
                }
            }
            if (vp == null) {
                vp = new VectorPath();
                vp.d = String.format(Locale.ROOT, "M %.2f %.2f L %.2f %.2f L %.2f %.2f L %.2f %.2f Z",
                        pb[0], pb[1], pb[2], pb[1], pb[2], pb[3], pb[0], pb[3]);
                vp.strokeRgb = (int) pb[4];
                vp.strokeWidthPt = Math.max(0.25, pb[5]);
                vp.fillRgb = (int) pb[6];
            }
            Para anchor = nearestPara(page, (pb[1] + pb[3]) / 2);
            Para.FreeShape fs = new Para.FreeShape();
            fs.vp = vp;
            fs.bbox = new double[]{pb[0], pb[1], pb[2], pb[3]};
            fs.anchorBaseYPt = anchor.sourceTopYPt;
            if (anchor.freeShapes == null) {
                anchor.freeShapes = new ArrayList<>();
            }
            anchor.freeShapes.add(fs);
            // Claimed and added to taken, so a later overlapping box is skipped.
            ex.claimedOneLineFramesPt.add(fs.bbox.clone());
            taken.add(fs.bbox);
        }
    }

    /**
     * The box as a form field {x0, y0, x1, y1, strokeRgb, strokeWidthPt, fillRgb}: a stroked
     * one-line box (8 to 48 pt high, 24 pt wide or more) holding no text but field values; a
     * path must be a plain rectangle. Null when it is none.
     */
    private static double[] fieldBox(PageTextExtractor.PageExtract ex, VectorPath vp, double[] b) {
        int stroke = vp != null ? vp.strokeRgb : (int) b[4];
        int fill = vp != null ? vp.fillRgb : b.length > 6 ? (int) b[6] : -1;
        double w = b[2] - b[0], h = b[3] - b[1];
        // Stroked and not whitish, unfilled or with a whitish fill, 8 to 48 pt high and at least
        // 24 pt wide. A path with an empty clip or not a plain rectangle is no field box.
        if (stroke < 0 || PageTextExtractor.isWhitish(stroke) || fill >= 0 && !PageTextExtractor.isWhitish(fill)
                || h < 8 || h > 48 || w < 24 || vp != null && (vp.clipEmpty || !isRectangle(vp.d, b))) {
            return null;
        }
        for (PosRun r : ex.runs) {
            // Annotation text is a field value and allowed; any other text rules the box out.
            if (r.text != null && !r.text.isBlank() && !r.fromAnnotation && inside(r, b, 0)) {
                return null;
            }
        }
        // Without a path, b must hold a stroke width at [5].
        return new double[]{b[0], b[1], b[2], b[3], stroke, vp != null ? vp.strokeWidthPt : b[5], fill};
    }

    /** Path data of at most six points, every one on the edge of the box. */
    private static boolean isRectangle(String d, double[] bb) {
        Matcher m = NUM.matcher(d);
        List<Double> v = new ArrayList<>();
        while (m.find()) {
            v.add(Double.parseDouble(m.group()));
        }
        // Four to six points, that is 8 to 12 numbers.
        if (v.size() < 8 || v.size() > 12 || v.size() % 2 != 0) {
            return false;
        }
        for (int i = 0; i < v.size(); i += 2) {
            double x = v.get(i), y = v.get(i + 1);
            boolean onX = Math.abs(x - bb[0]) <= 0.5 || Math.abs(x - bb[2]) <= 0.5;
            boolean onY = Math.abs(y - bb[1]) <= 0.5 || Math.abs(y - bb[3]) <= 0.5;
            // Each point must be a corner of the box, within 0.5 pt.
            if (!onX || !onY) {
                return false;
            }
        }
        return true;
    }

    /** The text paragraph whose source lies nearest to {@code y} (the one above on a tie). */
    private static Para nearestPara(Page page, double y) {
        Para best = null;
        double bestD = Double.MAX_VALUE;
        for (Para p : allParas(page)) {
            double[] bb = paraBox(p);
            double top = bb != null ? bb[1] : p.sourceTopYPt;
            double bottom = bb != null ? bb[3] : p.sourceTopYPt;
            // 0 inside the box; the strict comparison keeps the earlier paragraph on a tie.
            double d = y < top ? top - y : y > bottom ? y - bottom : 0;
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Annotation appearances: pictures drawn by an annotation, and the appearances of annotations
     * other than links and widgets, become figures at their place over the text; text drawn by an
     * annotation leaves the body paragraphs and stands in a text box at the annotation's place.
     */
    static void attachAnnotationFigures(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        for (PosImage im : ex.images) {
            if (!im.fromAppearance || im.isHeaderFooter) {
                continue;
            }
            for (Para p : allParas(page)) {
                // The paragraph holding only this picture leaves the flow.
                if (p.runs.size() == 1 && p.runs.get(0).image == im) {
                    removePara(page, p);
                }
            }
            Figure f = new Figure();
            f.image = im;
            f.x = im.x;
            f.y = im.y;
            f.width = im.width;
            f.height = im.height;
            f.overlapsText = true;
            page.figures.add(f);
        }
        // Other appearances (square, stamp, ...) are cropped from a render of the annotation alone.
        for (Map.Entry<org.apache.pdfbox.cos.COSDictionary, double[]> e : ex.annotAppearances.entrySet()) {
            // Appearance boxes are {x, y, width, height}.
            double[] b = e.getValue();
            Figure f = new Figure();
            f.fromAnnotation = true;
            f.annotCos = e.getKey();
            f.x = b[0];
            f.y = b[1];
            f.width = b[2];
            f.height = b[3];
            f.overlapsText = true;
            page.figures.add(f);
        }
        List<PosRun> texts = new ArrayList<>();
        for (PosRun r : ex.runs) {
            // Widget appearances already painted are left where they are.
            if (r.fromAppearance && !r.widgetApPainted && !r.isHeaderFooter && r.text != null && !r.text.isBlank()) {
                texts.add(r);
            }
        }
        if (texts.isEmpty()) {
            return;
        }
        Set<PosRun> moved = Collections.newSetFromMap(new IdentityHashMap<>());
        moved.addAll(texts);
        for (Para p : allParas(page)) {
            Source s = SOURCES.get(p);
            // A paragraph losing all its runs goes; the others are rebuilt from what is left.
            if (s != null && s.runs.removeIf(moved::contains)) {
                if (s.runs.isEmpty()) {
                    removePara(page, p);
                } else {
                    rebuildRuns(p);
                }
            }
        }
        List<double[]> boxes = new ArrayList<>();
        for (PosRun r : texts) {
            boxes.add(runBox(r));
        }
        for (double[] c : clusters(boxes, 4.0, 1)) {
            List<PosRun> in = new ArrayList<>();
            for (PosRun r : texts) {
                if (overlapArea(runBox(r), c) > 0) {
                    in.add(r);
                }
            }
            SidebarBox sb = new SidebarBox();
            // Each cluster gets 2 pt of padding in an absolutely placed box, with each line a
            // paragraph.
            sb.x = c[0] - 2;
            sb.y = c[1] - 2;
            sb.width = c[2] - c[0] + 4;
            sb.height = c[3] - c[1] + 4;
            sb.absolute = true;
            for (Line l : clusterLines(in)) {
                Para p = new Para();
                p.sourceTopYPt = l.baseline - l.maxSize;
                buildRuns(List.of(l), p);
                sb.paras.add(p);
            }
            resolveHyphens(sb.paras);
            insertByTop(page, sb, sb.y);
        }
    }

    /**
     * Small stencil icons (glyph-sized mask pictures, which the extract keeps only as boxes) come
     * back as small figures cropped from the page render at their place, over the text.
     */
    static void rescueSmallStencilIcons(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW || ex.smallStencilRects == null || ex.smallStencilRects.isEmpty()) {
            return;
        }
        List<double[]> boxes = new ArrayList<>();
        for (double[] r : ex.smallStencilRects) {
            // Stencil rects are {x, y, width, height}.
            boxes.add(new double[]{r[0], r[1], r[0] + r[2], r[1] + r[3]});
        }
        List<double[]> taken = new ArrayList<>(ex.claimedTableBoxesPt);
        taken.addAll(figureBoxes(page));
        for (double[] c : clusters(boxes, 1.0, 1)) {
            // At least 2 pt each way, and not half on a table or figure.
            if (c[2] - c[0] < 2 || c[3] - c[1] < 2 || coveredShare(c, taken) >= 0.5) {
                continue;
            }
            // Overlay only: the figure is not put into the flow.
            page.figures.add(overlayFigure(c));
        }
    }

    private static Figure overlayFigure(double[] c) {
        Figure f = new Figure();
        f.x = c[0];
        f.y = c[1];
        f.width = c[2] - c[0];
        f.height = c[3] - c[1];
        f.overlapsText = true;
        return f;
    }

    /**
     * Pictograms beside the header or footer text (small drawings or stencil icons on a band
     * line that the running header does not carry) are kept as small figures at their place.
     */
    static void rescueHeaderPictograms(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        List<double[]> bandLines = new ArrayList<>();
        for (PosRun r : ex.runs) {
            if (r.isHeaderFooter && r.text != null && !r.text.isBlank()) {
                double fs = Math.max(1, r.fontSizePt);
                // Each header/footer run reaches 3 em to each side, 1.5 em above its baseline and
                // 0.5 em below.
                bandLines.add(new double[]{r.x - 3 * fs, r.y - 1.5 * fs, r.right() + 3 * fs, r.y + 0.5 * fs, fs});
            }
        }
        if (bandLines.isEmpty()) {
            return;
        }
        List<double[]> marks = new ArrayList<>();
        for (VectorPath vp : ex.vectorPaths) {
            double[] bb = svgBbox(vp.d);
            if (bb != null && !vp.clipEmpty && (vp.fillRgb >= 0 || vp.strokeRgb >= 0)) {
                marks.add(bb);
            }
        }
        if (ex.smallStencilRects != null) {
            for (double[] r : ex.smallStencilRects) {
                marks.add(new double[]{r[0], r[1], r[0] + r[2], r[1] + r[3]});
            }
        }
        List<double[]> taken = figureBoxes(page);
        for (double[] c : clusters(marks, 1.0, 1)) {
            double w = c[2] - c[0], h = c[3] - c[1];
            for (double[] bl : bandLines) {
                // Glyph-sized: at least 3 pt, at most three times the band text size.
                if (w >= 3 && h >= 3 && w <= 3 * bl[4] && h <= 3 * bl[4] && overlapArea(c, bl) > 0
                        && coveredShare(c, taken) < 0.5) {
                    page.figures.add(overlayFigure(c));
                    // Added to taken, so an overlapping mark is not added twice.
                    taken.add(c);
                    break;
                }
            }
        }
    }

    /**
     * A fill running down a table column over several rows (a shaded stub column) that the
     * table did not take as cell fills shades those cells.
     */
    static void rescueStubColumnShading(PageTextExtractor.PageExtract ex, Page page) {
        for (Table t : pageTables(page)) {
            if (t.colEdges == null || t.rowEdges == null || t.rows() < 2) {
                continue;
            }
            for (double[] f : ex.fills) {
                int rgb = f.length > 4 ? (int) f[4] : -1;
                // Only pure white is skipped here.
                if (rgb < 0 || rgb == 0xFFFFFF) {
                    continue;
                }
                for (int c = 0; c < t.cols(); c++) {
                    // The fill's edges lie within 3 pt of the column's edges.
                    if (Math.abs(f[0] - t.colEdges[c]) > 3 || Math.abs(f[2] - t.colEdges[c + 1]) > 3) {
                        continue;
                    }
                    List<Integer> rows = new ArrayList<>();
                    for (int i = 0; i < t.rows(); i++) {
                        double mid = (t.rowEdges[i] + t.rowEdges[i + 1]) / 2;
                        // A row counts when its middle lies within the fill.
                        if (mid >= f[1] && mid <= f[3]) {
                            rows.add(i);
                        }
                    }
                    // One row is an ordinary cell fill; a stub runs down several rows.
                    if (rows.size() < 2) {
                        continue;
                    }
                    if (t.cellFill == null) {
                        // Created as rows by columns of -1, meaning no fill.
                        t.cellFill = new int[t.rows()][t.cols()];
                        for (int[] row : t.cellFill) {
                            java.util.Arrays.fill(row, -1);
                        }
                    }
                    for (int i : rows) {
                        // Cell fills already set are kept.
                        if (i < t.cellFill.length && c < t.cellFill[i].length && t.cellFill[i][c] < 0) {
                            t.cellFill[i][c] = rgb;
                        }
                    }
                }
            }
        }
    }

    /** Tables of the page: its flow tables and their nested cell tables, the page table. */
    private static List<Table> pageTables(Page page) {
        List<Table> out = new ArrayList<>();
        for (List<Object> items : List.of(page.spanContent, page.flowContent, page.tailContent)) {
            for (Object o : items) {
                if (o instanceof Table t) {
                    collectTables(t, out);
                }
            }
        }
        for (Table t : new Table[]{page.table, page.embeddedTable}) {
            // Page and embedded tables, unless already listed.
            if (t != null && !out.contains(t)) {
                collectTables(t, out);
            }
        }
        return out;
    }

    private static void collectTables(Table t, List<Table> out) {
        out.add(t);
        if (t.cellTable != null) {
            for (Table[] row : t.cellTable) {
                if (row != null) {
                    for (Table n : row) {
                        if (n != null) {
                            collectTables(n, out);
                        }
                    }
                }
            }
        }
    }

    /**
     * Card tiles: a table whose cells are filled boxes standing apart (a white gap between the
     * fills of neighbouring cells) keeps the gaps as cell spacing and loses its grid lines.
     */
    static void rescueCardTileGaps(PageTextExtractor.PageExtract ex, Page page) {
        for (Table t : pageTables(page)) {
            // Tables that already have spacing are left alone.
            if (t.colEdges == null || t.rowEdges == null || t.cols() < 2 || t.cellSpacingPt > 0) {
                continue;
            }
            List<Double> gaps = new ArrayList<>();
            int tiles = 0;
            for (int i = 0; i < t.rows(); i++) {
                double[] prev = null;
                for (int c = 0; c < t.cols(); c++) {
                    double[] cell = {t.colEdges[c], t.rowEdges[i], t.colEdges[c + 1], t.rowEdges[i + 1]};
                    double[] tile = null;
                    for (double[] f : ex.fills) {
                        // A tile fills most of its cell but not all of it.
                        if (f.length > 4 && f[4] >= 0 && !PageTextExtractor.isWhitish((int) f[4])
                                && overlapArea(f, cell) >= 0.6 * area(cell) && area(f) <= 1.2 * area(cell)) {
                            tile = f;
                            break;
                        }
                    }
                    if (tile != null) {
                        tiles++;
                        // Horizontal gaps of 1.5 to 24 pt between tiles of neighbouring cells in a
                        // row.
                        if (prev != null && tile[0] - prev[2] >= 1.5 && tile[0] - prev[2] <= 24) {
                            gaps.add(tile[0] - prev[2]);
                        }
                    }
                    prev = tile;
                }
            }
            if (tiles < 2 || gaps.isEmpty()) {
                continue;
            }
            // The upper median: gaps 6, 8 and 10 give 4 pt spacing.
            Collections.sort(gaps);
            // Word puts the spacing between cells and at the table edges; half the gap keeps the
            // tile pitch.
            t.cellSpacingPt = gaps.get(gaps.size() / 2) / 2;
            t.borderless = true;
        }
    }

    /**
     * Fill-in fields set inline in a text line (a shaded blank box between words) are kept as a
     * shaded blank in that line.
     */
    static void rescueInlineFillFieldRow(PageTextExtractor.PageExtract ex, Page page) {
        if (page.mode != Page.Mode.FLOW) {
            return;
        }
        List<double[]> taken = takenBoxes(ex, page);
        Set<Para> touched = Collections.newSetFromMap(new IdentityHashMap<>());
        for (double[] f : ex.fills) {
            int rgb = f.length > 4 ? (int) f[4] : -1;
            double w = f[2] - f[0], h = f[3] - f[1];
            // Light or mid fills (luminance over 0.15, not pure white) at least 4 pt high, not on
            // a claimed box.
            if (rgb < 0 || rgb == 0xFFFFFF || luminance(rgb) <= 0.15 || h < 4 || coveredShare(f, taken) >= 0.5) {
                continue;
            }
            boolean empty = true;
            for (PosRun r : ex.runs) {
                if (r.text != null && !r.text.isBlank() && inside(r, f, 0)) {
                    empty = false;
                    break;
                }
            }
            double[] bl = new double[2];
            // Only an empty box on a text line; on a 10 pt line it must be 8 to 25 pt high and at
            // least 20 pt wide.
            Para p = empty ? paraOnLine(page, f[0], f[1], f[2], f[3] + 0.3 * h, bl) : null;
            // Box as high as the line's text (0.8 to 2.5 em) and at least two em wide.
            if (p == null || h < 0.8 * bl[1] || h > 2.5 * bl[1] || w < 2 * bl[1]) {
                continue;
            }
            SOURCES.get(p).runs.add(barRun(p, f[0], f[2], bl[0], bl[1], rgb, rgb));
            touched.add(p);
            ex.claimedOneLineFramesPt.add(new double[]{f[0], f[1], f[2], f[3]});
        }
        for (Para p : touched) {
            rebuildRuns(p);
        }
    }

    /**
     * Image paragraphs standing side by side (their images share a row and do not overlap)
     * become one paragraph holding the row, unless boxes around text separate them.
     */
    static void mergeImageRowParas(PageTextExtractor.PageExtract ex, Page page) {
        for (List<Object> items : List.of(page.spanContent, page.flowContent, page.tailContent)) {
            for (int i = 0; i + 1 < items.size(); i++) {
                if (!(items.get(i) instanceof Para a) || !isImagePara(a)) {
                    continue;
                }
                // Side-by-side images join the row's first paragraph, with one space run between
                // each pair.
                while (i + 1 < items.size() && items.get(i + 1) instanceof Para b && isImagePara(b)
                        && sameImageRow(a, b, ex)) {
                    PosImage last = a.runs.get(a.runs.size() - 1).image;
                    PosImage next = b.runs.get(0).image;
                    a.runs.add(Run.ofText(" ", null, 12, false, false, 0));
                    a.runs.addAll(b.runs);
                    // The right end of the row's last image.
                    a.imageRowReachPt = next.x + next.width;
                    a.align = Para.Align.LEFT;
                    removePara(page, b);
                }
            }
        }
    }

    private static boolean sameImageRow(Para a, Para b, PageTextExtractor.PageExtract ex) {
        PosImage last = a.runs.get(a.runs.size() - 1).image;
        PosImage next = b.runs.get(0).image;
        double overlapY = Math.min(last.y + last.height, next.y + next.height) - Math.max(last.y, next.y);
        // Vertical overlap of at least half the smaller height, with the next image starting at or
        // right of the last one's right edge (1 pt slack).
        if (overlapY < 0.5 * Math.min(last.height, next.height) || next.x < last.x + last.width - 1) {
            return false;
        }
        if (ex != null) {
            for (double[] pb : ex.paraBoxes) {
                boolean inA = pointIn(pb, last.x + last.width / 2, last.y + last.height / 2);
                boolean inB = pointIn(pb, next.x + next.width / 2, next.y + next.height / 2);
                // A box around text holding one image's centre but not the other's separates them.
                if (inA != inB) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean pointIn(double[] b, double x, double y) {
        return x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3];
    }

    /**
     * A heading wrapped over several lines that came out as consecutive headings of the same
     * level (one line each) is joined into one heading.
     */
    static void mergeWrappedHeadings(Page page) {
        // page.paras is walked too, so headings listed only there are joined as well.
        for (List<?> items : List.<List<?>>of(page.spanContent, page.flowContent, page.tailContent, page.paras)) {
            for (int i = 0; i + 1 < items.size(); i++) {
                if (!(items.get(i) instanceof Para a) || a.style == Para.Style.NORMAL || isImagePara(a)) {
                    continue;
                }
                while (i + 1 < items.size() && items.get(i + 1) instanceof Para b && b.style == a.style
                        && wrapsInto(a, b)) {
                    Run tail = null;
                    for (Run r : a.runs) {
                        tail = r.isImage() ? tail : r;
                    }
                    // A space is added unless the text already ends in a space or hyphen.
                    if (tail != null && !tail.text.endsWith(" ") && !tail.text.endsWith("-")) {
                        tail.text += " ";
                    }
                    a.runs.addAll(b.runs);
                    int lines = Math.max(1, a.sourceLines);
                    double step = (b.sourceTopYPt - a.sourceTopYPt) / lines;
                    // The line height becomes the mean step over the joined lines. With 2 lines at
                    // 20 pt and b 40 pt below a's top, the step is 20, and (20 + 20) / 2 gives 20.
                    a.lineHeightPt = a.lineHeightPt > 0 ? (a.lineHeightPt * (lines - 1) + step) / lines : step;
                    a.sourceLines = lines + Math.max(1, b.sourceLines);
                    Source sa = SOURCES.get(a), sb = SOURCES.get(b);
                    if (sa != null && sb != null) {
                        // The sources are joined, so a rebuild keeps both parts.
                        sa.runs.addAll(sb.runs);
                    }
                    removePara(page, b);
                }
            }
        }
    }

    /** {@code b} sits right below {@code a} (within 1.6 of a's size), aligned with it, and a has no end mark. */
    private static boolean wrapsInto(Para a, Para b) {
        if (a.align != b.align || b.columnBreakBefore || a.text().isBlank() || b.text().isBlank()) {
            return false;
        }
        double size = Math.max(1, lastSize(a));
        int lines = Math.max(1, a.sourceLines);
        // Where the next line would stand after a's lines.
        double next = a.sourceTopYPt + (a.lineHeightPt > 0 ? a.lineHeightPt : 1.2 * size) * lines;
        String t = a.text().strip();
        char end = t.charAt(t.length() - 1);
        // b's top within 0.6 em of that and no more than 1.6 em per line below a; a without end
        // punctuation; left-aligned ones with indents within 3 pt.
        return b.sourceTopYPt >= a.sourceTopYPt && b.sourceTopYPt - a.sourceTopYPt <= 1.6 * size * lines
                && Math.abs(b.sourceTopYPt - next) <= 0.6 * size && ".!?:;".indexOf(end) < 0
                && (a.align != Para.Align.LEFT || Math.abs(a.indentLeftPt - b.indentLeftPt) <= 3);
    }

    /**
     * Removes cell borders the detection invented: a cell edge along which no drawn rule, frame
     * or box side runs (over at least half its length) is not drawn; a table without any drawn
     * edge becomes borderless.
     */
    static void stripInventedBorders(PageTextExtractor.PageExtract ex, List<Table> tables) {
        if (ex == null || tables == null) {
            return;
        }
        List<double[]> segs = new ArrayList<>();
        for (double[] r : ex.rules) {
            segs.add(new double[]{r[0], r[1], r[2], r[3]});
        }
        List<double[]> frames = new ArrayList<>(ex.frameRings);
        for (double[] pb : ex.paraBoxes) {
            // Boxes around text with a stroke colour count as frames.
            if (pb.length > 4 && pb[4] >= 0) {
                frames.add(pb);
            }
        }
        for (double[] f : frames) {
            segs.add(new double[]{f[0], f[1], f[2], f[1]});
            segs.add(new double[]{f[0], f[3], f[2], f[3]});
            segs.add(new double[]{f[0], f[1], f[0], f[3]});
            segs.add(new double[]{f[2], f[1], f[2], f[3]});
        }
        for (Table t : tables) {
            if (t.colEdges == null || t.rowEdges == null || t.rows() < 1 || t.cols() < 1 || t.borderless) {
                continue;
            }
            int rows = t.rows(), cols = t.cols();
            boolean[][] top = new boolean[rows][cols], bottom = new boolean[rows][cols];
            boolean[][] left = new boolean[rows][cols], right = new boolean[rows][cols];
            boolean any = false, all = true;
            for (int i = 0; i < rows; i++) {
                for (int c = 0; c < cols; c++) {
                    // A cell's top and bottom edges span its columns.
                    int span = t.colSpan != null && i < t.colSpan.length && c < t.colSpan[i].length
                            ? Math.max(1, t.colSpan[i][c]) : 1;
                    double x0 = t.colEdges[c], x1 = t.colEdges[Math.min(cols, c + span)];
                    double y0 = t.rowEdges[i], y1 = t.rowEdges[i + 1];
                    top[i][c] = drawnAlong(segs, x0, x1, y0, true);
                    bottom[i][c] = drawnAlong(segs, x0, x1, y1, true);
                    left[i][c] = drawnAlong(segs, y0, y1, x0, false);
                    right[i][c] = drawnAlong(segs, y0, y1, x1, false);
                    any |= top[i][c] || bottom[i][c] || left[i][c] || right[i][c];
                    all &= top[i][c] && bottom[i][c] && left[i][c] && right[i][c];
                }
            }
            // With no drawn edge the table goes borderless; with every edge drawn the borders stay
            // as they were.
            if (!any) {
                t.borderless = true;
            } else if (!all) {
                t.bTop = keepDrawn(t.bTop, top);
                t.bBottom = keepDrawn(t.bBottom, bottom);
                t.bLeft = keepDrawn(t.bLeft, left);
                t.bRight = keepDrawn(t.bRight, right);
            }
        }
    }

    /** Whether drawn segments cover half of the edge from {@code a0} to {@code a1} at {@code at}. */
    private static boolean drawnAlong(List<double[]> segs, double a0, double a1, double at, boolean horizontal) {
        double len = a1 - a0;
        if (len <= 0) {
            return false;
        }
        List<double[]> cover = new ArrayList<>();
        for (double[] s : segs) {
            double across = horizontal ? (s[1] + s[3]) / 2 : (s[0] + s[2]) / 2;
            double thick = horizontal ? Math.abs(s[3] - s[1]) : Math.abs(s[2] - s[0]);
            // Segments up to 4 pt thick, within 2.5 pt of the edge line.
            if (thick > 4 || Math.abs(across - at) > 2.5) {
                continue;
            }
            double lo = Math.max(a0, horizontal ? Math.min(s[0], s[2]) : Math.min(s[1], s[3]));
            double hi = Math.min(a1, horizontal ? Math.max(s[0], s[2]) : Math.max(s[1], s[3]));
            if (hi > lo) {
                cover.add(new double[]{lo, hi});
            }
        }
        cover.sort(Comparator.comparingDouble(c -> c[0]));
        // Overlapping segments are merged before summing. On a 100 pt edge, segments 0-30 and
        // 20-60 cover 60 pt, so it counts as drawn.
        double covered = 0, end = a0;
        for (double[] c : cover) {
            if (c[1] > end) {
                covered += c[1] - Math.max(c[0], end);
                end = c[1];
            }
        }
        return covered >= 0.5 * len;
    }

    /** The drawn flags, never turning on a border the table had off. */
    private static boolean[][] keepDrawn(boolean[][] had, boolean[][] drawn) {
        if (had != null) {
            for (int i = 0; i < drawn.length && i < had.length; i++) {
                for (int c = 0; c < drawn[i].length && c < had[i].length; c++) {
                    // The drawn arrays are reused as the result.
                    drawn[i][c] &= had[i][c];
                }
            }
        }
        return drawn;
    }

    /**
     * Whether the box overlaps a decor band claimed on the page (half of the box's area, or of the
     * band's, lies in it); false when the page claims none.
     */
    static boolean claimedByDecorBand(Page page, double x0, double y0, double x1, double y1) {
        if (page.decorBandClaims == null || page.decorBandClaims.isEmpty()) {
            return false;
        }
        // A hairline box still has an area.
        double[] b = {x0, y0, Math.max(x1, x0 + 1), Math.max(y1, y0 + 1)};
        for (double[] c : page.decorBandClaims) {
            double ov = overlapArea(b, c);
            // Half of the box, or half of the band.
            if (ov > 0 && (ov >= 0.5 * area(b) || ov >= 0.5 * area(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Underlines that stood only for a detected grid are dropped where the grid is drawn: in
     * table cells with a border below and on fixed pages whose graphics carry the rule.
     */
    static void clearGridUnderlines(Page page) {
        for (Table t : pageTables(page)) {
            for (int i = 0; i < t.cells.size(); i++) {
                for (int c = 0; c < t.cells.get(i).size(); c++) {
                    // A cell without border data counts as drawn.
                    boolean drawn = !t.borderless && (t.bBottom == null || i >= t.bBottom.length
                            || c >= t.bBottom[i].length || t.bBottom[i][c]);
                    if (!drawn) {
                        continue;
                    }
                    for (PosRun r : t.cells.get(i).get(c)) {
                        if (r.gridUnderline) {
                            r.underline = false;
                            r.gridUnderline = false;
                        }
                    }
                }
            }
        }
        // Fixed pages whose graphics are kept as vectors or images.
        if (page.mode != Page.Mode.FLOW && page.fixedRuns != null
                && (page.fixedVectors != null || page.pageImage != null || page.svgImage != null)) {
            for (PosRun r : page.fixedRuns) {
                if (r.gridUnderline) {
                    r.underline = false;
                    r.gridUnderline = false;
                }
            }
        }
        // Flowing paragraphs draw no grid, but a paragraph set in a drawn box shows it.
        for (Para p : allParas(page)) {
            if (p.borderRgb >= 0 || p.ruleBelowRgb >= 0) {
                for (Run r : p.runs) {
                    // The run leaves the set once cleared.
                    if (GRID_UNDERLINED.remove(r)) {
                        r.underline = false;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //  Cross-page passes
    // ------------------------------------------------------------------

    /**
     * A list ending one flow page continues on the next: its trailing items and the next page's
     * leading items of the same kind (numbers going on one past the last, or the same bullet at
     * the same indent) share one list; leading paragraphs that start with the expected number
     * become items of it.
     */
    static void continueListsAcrossPages(List<Page> pages) {
        int nextId = 0;
        for (Page pg : pages) {
            for (Para p : allParas(pg)) {
                // New list ids go above every id in use.
                nextId = Math.max(nextId, p.numId + 1);
            }
        }
        for (int i = 0; i + 1 < pages.size(); i++) {
            Page a = pages.get(i);
            Page b = pages.get(i + 1);
            if (a.mode != Page.Mode.FLOW || b.mode != Page.Mode.FLOW) {
                continue;
            }
            List<Object> itemsA = endItems(a);
            List<Para> tail = new ArrayList<>();
            for (int k = itemsA.size() - 1; k >= 0; k--) {
                if (itemsA.get(k) instanceof Para p && p.isListItem) {
                    tail.add(0, p);
                } else if (!(itemsA.get(k) instanceof Para p && p.text().isBlank() && !isImagePara(p))) {
                    break;
                }
            }
            if (tail.isEmpty()) {
                continue;
            }
            Para last = tail.get(tail.size() - 1);
            List<Para> lead = new ArrayList<>();
            // listStartAt holds the item's own number here, so the next item is expected one past
            // it.
            int expected = last.listStartAt + 1;
            int tries = 0;
            for (Object o : startItems(b)) {
                // At most 31 leading items are looked at.
                if (tries++ > 30 || !(o instanceof Para p)) {
                    break;
                }
                // A plain paragraph joins only an ordered list, with the expected number, at the
                // last item's level. Another kind of item, or one at the same level with another
                // number or bullet text, ends the lead; other levels pass as nested items.
                if (!p.isListItem) {
                    if (!last.listOrdered || !adoptMarker(p, expected)) {
                        break;
                    }
                    p.listLevel = last.listLevel;
                } else if (p.listOrdered != last.listOrdered || p.listLevel == last.listLevel
                        && (last.listOrdered ? p.listStartAt != expected
                        : !java.util.Objects.equals(p.listBulletText, last.listBulletText))) {
                    break;
                }
                // The expected number advances only on ordered items at the same level.
                if (p.listOrdered && p.listLevel == last.listLevel) {
                    expected = p.listStartAt + 1;
                }
                lead.add(p);
            }
            if (lead.isEmpty()) {
                continue;
            }
            // The list keeps the last item's id when it has one.
            int id = last.numId >= 0 ? last.numId : nextId++;
            for (Para p : tail) {
                // Tail items of the other kind, or already numbered, keep their ids.
                if (p.listOrdered == last.listOrdered && p.numId < 0) {
                    p.numId = id;
                }
            }
            for (Para p : lead) {
                p.numId = id;
            }
        }
    }

    /** Makes a paragraph that starts with marker number {@code expected} a list item; whether it did. */
    private static boolean adoptMarker(Para p, int expected) {
        String text = p.text();
        int mlen = listMarkerLen(text);
        // Only numeric markers are adopted.
        if (mlen <= 0 || !Character.isDigit(text.charAt(0))) {
            return false;
        }
        String token = text.substring(0, mlen).strip().replaceAll("[.)]+$", "");
        int v;
        try {
            v = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            return false;
        }
        if (v != expected) {
            return false;
        }
        p.isListItem = true;
        p.listOrdered = true;
        p.listMarkerForm = 0;
        p.listStartAt = v;
        p.style = Para.Style.NORMAL;
        Run first = p.runs.isEmpty() ? null : p.runs.get(0);
        if (first != null) {
            p.listMarkerRun = Run.ofText(text.substring(0, mlen).strip(), first.fontFamily, first.fontSizePt,
                    first.bold, first.italic, first.colorRgb, first.fontId);
        }
        stripLeadingChars(p, mlen);
        Source s = SOURCES.get(p);
        if (s != null) {
            // The source records the marker so a rebuild strips it again.
            s.markerLen = mlen;
        }
        return true;
    }

    /**
     * Joins a paragraph that a page break split: the last paragraph of a flow page, ending
     * without a sentence end, and the first of the next flow page, starting lower case at about
     * the same left edge, become one paragraph on the first page.
     */
    static void mergeCrossPageParagraphs(List<Page> pages) {
        for (int i = 0; i + 1 < pages.size(); i++) {
            Page a = pages.get(i);
            Page b = pages.get(i + 1);
            if (a.mode != Page.Mode.FLOW || b.mode != Page.Mode.FLOW) {
                continue;
            }
            List<Object> itemsA = endItems(a);
            List<Object> itemsB = startItems(b);
            if (itemsA.isEmpty() || itemsB.isEmpty()
                    || !(itemsA.get(itemsA.size() - 1) instanceof Para lastA) || !(itemsB.get(0) instanceof Para firstB)
                    || !canMerge(lastA, firstB)) {
                continue;
            }
            Run tail = null;
            for (Run r : lastA.runs) {
                tail = r.isImage() ? tail : r;
            }
            if (tail != null && !tail.text.endsWith(" ")) {
                tail.text += " ";
            }
            lastA.runs.addAll(firstB.runs);
            // Lines joined from the next page are counted apart.
            lastA.nextPageSourceLines = Math.max(1, firstB.sourceLines);
            // A justified continuation makes the joined paragraph justified.
            if (lastA.align == Para.Align.LEFT && firstB.align == Para.Align.JUSTIFY) {
                lastA.align = Para.Align.JUSTIFY;
            }
            removePara(b, firstB);
            // The next page's new first paragraph marks the start of the source page.
            for (Object o : startItems(b)) {
                if (o instanceof Para p) {
                    p.startsSourcePage = true;
                    break;
                }
            }
        }
    }

    /** Body paragraphs, the first without an end mark and with lower case, the second starting lower case. */
    private static boolean canMerge(Para a, Para b) {
        if (a.style != Para.Style.NORMAL || b.style != Para.Style.NORMAL || a.isListItem || b.isListItem
                || isImagePara(a) || isImagePara(b)) {
            return false;
        }
        String at = a.text().strip();
        String bt = b.text().strip();
        // The first must not end in any of ".:;!?-".
        if (at.isEmpty() || bt.isEmpty() || ".:;!?-".indexOf(at.charAt(at.length() - 1)) >= 0) {
            return false;
        }
        // All-capital text never joins; b must start lower case.
        if (at.chars().noneMatch(Character::isLowerCase) || !Character.isLowerCase(bt.charAt(0))) {
            return false;
        }
        // Same column: about the same left edge.
        double la = Double.isNaN(a.columnOriginXPt) ? a.leftXPt : a.leftXPt - a.columnOriginXPt;
        double lb = Double.isNaN(b.columnOriginXPt) ? b.leftXPt : b.leftXPt - b.columnOriginXPt;
        // Left edges, relative to their column origin when in columns and less the first-line
        // indent, within 3 pt; or left indents within 3 pt.
        return Math.abs((la - a.firstLineIndentPt) - (lb - b.firstLineIndentPt)) <= 3.0
                || Math.abs(a.indentLeftPt - b.indentLeftPt) <= 3.0;
    }

    // ------------------------------------------------------------------
    //  Small utilities for the detectors
    // ------------------------------------------------------------------

    /**
     * Bounding box {minX, minY, maxX, maxY} of SVG path data, taking its numbers as alternating
     * x and y; null for fewer than two points.
     */
    static double[] svgBbox(String d) {
        if (d == null || d.isEmpty()) {
            return null;
        }
        Matcher m = NUM.matcher(d);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean x = true;
        int n = 0;
        while (m.find()) {
            // Every number is taken as a coordinate, alternately x and y.
            double v = Double.parseDouble(m.group());
            if (x) {
                minX = Math.min(minX, v);
                maxX = Math.max(maxX, v);
            } else {
                minY = Math.min(minY, v);
                maxY = Math.max(maxY, v);
            }
            x = !x;
            n++;
        }
        // At least two points.
        return n >= 4 ? new double[]{minX, minY, maxX, maxY} : null;
    }

    /**
     * Share (0..1) of the table's emitted cells (not covered by a span or a vertical merge) that
     * hold something: text, an image, an icon or a nested table.
     */
    static double emittedCellOccupancy(Table t) {
        return occupancy(t, List.of());
    }

    /** Like {@link #emittedCellOccupancy}, an image whose centre lies in a cell filling it as well. */
    static double imageAwareCellOccupancy(Table t, List<PosImage> images) {
        return occupancy(t, images == null ? List.of() : images);
    }

    private static double occupancy(Table t, List<PosImage> images) {
        if (t.colEdges == null || t.rowEdges == null) {
            return 0;
        }
        int emitted = 0, filled = 0;
        for (int i = 0; i < t.rows(); i++) {
            for (int c = 0; c < t.cols(); c++) {
                int span = t.colSpan != null && i < t.colSpan.length && c < t.colSpan[i].length ? t.colSpan[i][c] : 1;
                int vm = t.vMerge != null && i < t.vMerge.length && c < t.vMerge[i].length ? t.vMerge[i][c] : 0;
                // Cells covered by a span (0) or continuing a vertical merge (2) are not emitted.
                if (span == 0 || vm == 2) {
                    continue;
                }
                emitted++;
                if (cellHolds(t, i, c)) {
                    filled++;
                    continue;
                }
                // An image counts by its centre, within the cell's spanned width.
                double x0 = t.colEdges[c], x1 = t.colEdges[Math.min(t.cols(), c + Math.max(1, span))];
                double y0 = t.rowEdges[i], y1 = t.rowEdges[i + 1];
                for (PosImage im : images) {
                    double cx = im.x + im.width / 2, cy = im.y + im.height / 2;
                    if (cx >= x0 && cx <= x1 && cy >= y0 && cy <= y1) {
                        filled++;
                        break;
                    }
                }
            }
        }
        // 0 for a table with no emitted cell.
        return emitted == 0 ? 0 : (double) filled / emitted;
    }

    private static boolean cellHolds(Table t, int i, int c) {
        if (i < t.cells.size() && c < t.cells.get(i).size()) {
            for (PosRun r : t.cells.get(i).get(c)) {
                if (r.text != null && !r.text.isBlank()) {
                    return true;
                }
            }
        }
        for (Object[][] grid : new Object[][][]{t.cellImage, t.cellIcon, t.cellTable}) {
            if (grid != null && i < grid.length && grid[i] != null && c < grid[i].length && grid[i][c] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups tables standing side by side (sharing most of their height, not overlapping across)
     * into one borderless one-row table holding them as cell tables; tables that group with
     * nothing come back as they were. The result is ordered top to bottom.
     */
    static List<Table> groupSideBySideTables(List<Table> tables) {
        List<Table> sorted = new ArrayList<>(tables);
        // Left to right, so each table is offered to the rows already started.
        sorted.sort(Comparator.comparingDouble(t -> t.colEdges[0]));
        List<List<Table>> rows = new ArrayList<>();
        for (Table t : sorted) {
            List<Table> home = null;
            for (List<Table> row : rows) {
                Table last = row.get(row.size() - 1);
                double ov = Math.min(last.rowEdges[last.rows()], t.rowEdges[t.rows()])
                        - Math.max(last.rowEdges[0], t.rowEdges[0]);
                double h = Math.min(last.rowEdges[last.rows()] - last.rowEdges[0], t.rowEdges[t.rows()] - t.rowEdges[0]);
                // A table joins a row when it shares at least half the smaller height and starts
                // at or right of the row's last table (1 pt slack).
                if (ov >= 0.5 * h && t.colEdges[0] >= last.colEdges[last.cols()] - 1) {
                    home = row;
                    break;
                }
            }
            if (home == null) {
                home = new ArrayList<>();
                rows.add(home);
            }
            home.add(t);
        }
        List<Table> out = new ArrayList<>();
        for (List<Table> row : rows) {
            if (row.size() == 1) {
                out.add(row.get(0));
                continue;
            }
            Table g = new Table();
            int n = row.size();
            g.colEdges = new double[n + 1];
            double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
            for (int k = 0; k < n; k++) {
                Table t = row.get(k);
                // Inner edges lie halfway between neighbours: tables 0-100 and 110-200 give {0,
                // 105, 200}.
                g.colEdges[k] = k == 0 ? t.colEdges[0]
                        : (row.get(k - 1).colEdges[row.get(k - 1).cols()] + t.colEdges[0]) / 2;
                top = Math.min(top, t.rowEdges[0]);
                bottom = Math.max(bottom, t.rowEdges[t.rows()]);
            }
            g.colEdges[n] = row.get(n - 1).colEdges[row.get(n - 1).cols()];
            g.rowEdges = new double[]{top, bottom};
            List<List<PosRun>> cells = new ArrayList<>();
            for (int k = 0; k < n; k++) {
                cells.add(new ArrayList<>());
            }
            g.cells.add(cells);
            g.cellTable = new Table[1][n];
            for (int k = 0; k < n; k++) {
                g.cellTable[0][k] = row.get(k);
                // The grouped tables' coverage adds up.
                g.coverageFrac += row.get(k).coverageFrac;
            }
            g.borderless = true;
            g.creationTag = "side-by-side";
            out.add(g);
        }
        // Top to bottom by top edge.
        out.sort(Comparator.comparingDouble(t -> t.rowEdges[0]));
        return out;
    }

    /**
     * In a column where most filled cells hold an amount (a number with optional currency,
     * sign, grouping and decimals), the amount cells without an alignment are right-aligned.
     */
    static void inferRightAlignedAmountCells(Table t) {
        if (t.colEdges == null || t.rowEdges == null) {
            return;
        }
        int rows = Math.min(t.rows(), t.cells.size()), cols = t.cols();
        for (int c = 0; c < cols; c++) {
            int filled = 0, amounts = 0;
            for (int i = 0; i < rows; i++) {
                String s = cellText(t, i, c);
                if (!s.isEmpty()) {
                    filled++;
                    amounts += AMOUNT.matcher(s).matches() ? 1 : 0;
                }
            }
            // At least two amounts and more than half of the filled cells: 3 of 5 passes, 2 of 4
            // does not.
            if (amounts < 2 || amounts * 2 <= filled) {
                continue;
            }
            if (t.cellAlign == null) {
                t.cellAlign = new Para.Align[t.rows()][cols];
            }
            for (int i = 0; i < rows; i++) {
                // Only amount cells without an alignment change.
                if (i < t.cellAlign.length && c < t.cellAlign[i].length && t.cellAlign[i][c] == null
                        && AMOUNT.matcher(cellText(t, i, c)).matches()) {
                    t.cellAlign[i][c] = Para.Align.RIGHT;
                }
            }
        }
    }

    private static String cellText(Table t, int i, int c) {
        if (i >= t.cells.size() || c >= t.cells.get(i).size()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (PosRun r : t.cells.get(i).get(c)) {
            if (r.text != null) {
                // Texts are joined without spaces, unlike FlowContinuation's cell text.
                sb.append(r.text);
            }
        }
        return sb.toString().strip();
    }
}
