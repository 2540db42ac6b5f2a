package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A positioned text run, for the positioned DOCX output. */
final class PosRun {
    String text;
    /** Placement x (text origin) and y (baseline), and measured advance width, all in top-left points. */
    double x;
    double y;
    /** Vertical centre of the glyphs' box, in top-left page points. */
    double trueY;
    double width;
    /** Per-run character tracking in points. */
    double trackingPt;
    double fontSizePt;
    /** Text rise in points ({@code Ts}); the baseline {@link #y} already includes it. */
    double raisedPt;
    /** Horizontal text scale factor ({@code Tz} over 100): 1 normal, below 1 condensed. */
    double hScale = 1.0;
    String fontFamily;
    /** Font id, or {@code -1}. */
    int fontId = -1;
    boolean bold;
    boolean italic;
    boolean underline;
    boolean strike;
    /** The {@link #underline} was derived from a detected grid rather than authored. */
    boolean gridUnderline;
    /** The underline is a blank-fill rule. */
    boolean blankFillRule;
    /** Stroke pattern of the underline: {@link #UL_SOLID}, {@link #UL_DASHED} or {@link #UL_DOTTED}. */
    int underlineDash;
    static final int UL_SOLID = 0, UL_DASHED = 1, UL_DOTTED = 2;
    /** Right-to-left run. */
    boolean rtl;
    /** A bracket that is to be emitted mirrored. */
    boolean mirrorBracket;
    /** Fill colour behind the glyphs, packed {@code r<<16|g<<8|b}; {@code -1} = none. */
    int bgRgb = -1;
    /** URI of a link covering the run, or {@code null}. */
    String linkUri;
    /** In-document link target: 0-based page, or {@code -1}. */
    int linkTargetPage = -1;
    int colorRgb; // r<<16|g<<8|b
    /** The text is not visible on the rendered page. */
    boolean invisible;
    /** Fill alpha is zero. */
    boolean zeroAlpha;
    boolean hfDegradedClaim;
    /** Lives in the header/footer band. */
    boolean isHeaderFooter;
    /** Parser-minted marker run whose text is synthetic. */
    boolean syntheticMarker;
    /** Sideways (rotated) text. */
    boolean rotated;
    double rotDeg;
    /** Per-character cluster lengths and x positions. */
    int[] clusterLens;
    double[] clusterXs;
    /** Materialized from an annotation rather than the page content. */
    boolean fromAnnotation;
    /** The run came from a widget whose appearance stream already painted its value. */
    boolean widgetApPainted;
    /** Materialized from rendered annotation appearance geometry. */
    boolean fromAppearance;
    /** Outline (stroked) text render mode. */
    boolean outline;
    /** Footnote-definition id this run belongs to, or 0. */
    int footnoteId;
    /** Reference mark preceding a footnote definition's text, or {@code null}. */
    String fnMark;
    /** Paragraph role (e.g. a heading code), or {@code null} for a body paragraph. */
    String structRole;
    /** Marked-content {@code /Artifact /Pagination} subtype, or 0. */
    byte paginationArtifact;
    /** Structure heading id and enclosing list id, or {@code -1}. */
    int structHeadId = -1;
    int structListId = -1;
    /** Grid row the run belongs to, or {@code -1}. */
    int gridRowTag = -1;
    /** Force the line builder to join this run with its neighbours. */
    boolean forceLineJoin;
    /** A list marker was stripped from the run's text. */
    boolean markerStripped;
    /** Fraction-bar image shared by the run's cell, or {@code null}. */
    PosImage fractionImage;
    /** Exact y of the fraction rule; NaN = none. */
    double fractionLineY = Double.NaN;
    /** The run is an inline icon/bullet glyph. */
    boolean inlineIcon;
    /** Content-stream order of the run's tokens. */
    int seq;
    int seqLast;
    /** Content-stream index of the first member, or {@code -1}. */
    int seqFirst = -1;

    double right() { return x + width; }

    /**
     * Copies style, link, visibility and sequence fields, but not the text, x, width, clusters,
     * footnote or structure tags. The copy starts with no text or position.
     */
    PosRun copyStyle() {
        final PosRun p = new PosRun();
        p.y = y;
        p.fontSizePt = fontSizePt;
        p.fontFamily = fontFamily;
        p.fontId = fontId;
        p.bold = bold;
        p.italic = italic;
        p.underline = underline;
        p.gridUnderline = gridUnderline;
        p.blankFillRule = blankFillRule;
        p.underlineDash = underlineDash;
        p.strike = strike;
        p.outline = outline;
        p.rtl = rtl;
        p.bgRgb = bgRgb;
        p.linkUri = linkUri;
        p.linkTargetPage = linkTargetPage;
        p.colorRgb = colorRgb;
        p.invisible = invisible;
        p.zeroAlpha = zeroAlpha;
        p.isHeaderFooter = isHeaderFooter;
        p.rotated = rotated;
        p.rotDeg = rotDeg;
        p.seq = seq;
        p.seqLast = seqLast;
        p.seqFirst = seqFirst;
        return p;
    }

    /**
     * Sort into reading order: group runs into y bands, then order by x within
     * a band. A run opens a new band when it lies more than {@code tol} below
     * the band's first run or below the previous run. Banding keeps the
     * comparator consistent, which a plain y-with-tolerance-then-x comparison
     * would not be.
     */
    static void sortReadingOrder(final List<PosRun> runs, final double tol) {
        // A constant tolerance, the same for every pair of runs.
        sortReadingOrder(runs, (ref, cand) -> tol);
    }

    /** Row tolerance between two runs, the upper one first. */
    @FunctionalInterface
    interface RowTolerance { double between(PosRun first, PosRun second); }

    /** Reading-order sort with a per-pair row tolerance. */
    static void sortReadingOrder(final List<PosRun> runs, final RowTolerance tolerance) {
        // Zero or one run is already in order.
        if (runs.size() < 2) return;
        // The y-sorted copy is used only to assign bands; the list passed in is sorted in place at
        // the end.
        final List<PosRun> byY = new ArrayList<>(runs);
        byY.sort(Comparator.comparingDouble(r -> r.y));
        // Band index per run, measured against the band's first run and the previous run.
        final Map<PosRun, Integer> band = new IdentityHashMap<>();
        int b = 0; PosRun anchor = byY.get(0), prev = byY.get(0);
        for (final PosRun r : byY) {
            // Both checks are needed. With tol 2, runs at y 10, 11.5, 13, 14.5 each stay within 2
            // of the previous run, but 14.5 is 4.5 below the anchor at 10, so it opens band 1.
            if ((r.y - anchor.y) > tolerance.between(anchor, r)
                    || (r.y - prev.y) > tolerance.between(prev, r)) {
                // The run that opens a band becomes the anchor for the runs after it.
                b++; anchor = r;
            }
            band.put(r, b); prev = r;
        }
        // The band comes first and x breaks ties, so a run lower in the band but further left is
        // still placed first.
        runs.sort(Comparator.<PosRun>comparingInt(band::get).thenComparingDouble(r -> r.x));
    }
}
