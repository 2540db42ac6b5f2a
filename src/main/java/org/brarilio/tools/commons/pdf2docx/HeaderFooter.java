package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detected page header and footer (top/bottom page band repeated across pages).
 */
final class HeaderFooter {
    /** One text segment of a header/footer line. */
    static final class Seg {
        String text;
        /** true for an automatic page-number field (PAGE). */
        boolean pageField;
        /**
         * This only has meaning when pageOffsetKnown is set.
         */
        int pageNumOffset;
        /** The page-number offset was determinable. */
        boolean pageOffsetKnown;
        /** automatic STYLEREF field (running chapter title). */
        boolean styleRef;
        /** automatic page count field (NUMPAGES). */
        boolean numPagesField;
        /** Page count carried by a NUMPAGES run. */
        String numPagesValue;
        /** Tab stop position before the segment (pt); NaN = none. */
        double tabToPt = Double.NaN;
    }

    /**
     * One header/footer line with three independent zones (left, center, right),
     * each its own segment list.
     */
    static final class Line {
        final List<Seg> left = new ArrayList<>();
        final List<Seg> center = new ArrayList<>();
        final List<Seg> right = new ArrayList<>();
        boolean rule;                // horizontal rule with the line
        int ruleRgb = -1;            // rule color (0xRRGGBB), -1 = unknown
        double ruleSpacePt = 1.0;    // spacing between rule and text (pt)
        String fontFamily = "Arial";
        double fontSizePt = 9;
        boolean bold;
        boolean italic;
        int colorRgb;
        /** Text start distance from the left (pt); NaN = unknown. */
        double leftStartPt = Double.NaN;
        /** Vertical position of this line (pt); NaN = unknown. */
        double yPt = Double.NaN;
        /** Measured source line extent; NaN = unknown. */
        double srcLeftPt = Double.NaN;
        double srcRightPt = Double.NaN;
        /** Measured zone extents (per zone, left/center/right); NaN = unknown. */
        final double[] zoneLeftPt = {Double.NaN, Double.NaN, Double.NaN};
        final double[] zoneRightPt = {Double.NaN, Double.NaN, Double.NaN};

        /**
         * Only segments count, so a line carrying just a rule has no text.
         */
        boolean hasText() { return !left.isEmpty() || !center.isEmpty() || !right.isEmpty(); }
    }

    /** One image in the header/footer zone: position + size in pt. */
    static final class HfImage {
        PosImage image;
        double xPt;
        double yPt;
        double widthPt;
        double heightPt;
        /**
         * Applies to the image's stacking relative to the body text.
         */
        boolean behindDoc;     // true = behind the text; false = in front of it
    }

    /** Pages where the detected header respectively footer stands. */
    final Set<Integer> headerPages = new HashSet<>();
    final Set<Integer> footerPages = new HashSet<>();

    final Set<Integer> folioPages = new HashSet<>();

    /** Pages whose header band carries an image. */
    final Set<Integer> headerImagePages = new HashSet<>();

    /** Pages whose header band carries real text. */
    final Set<Integer> headerTextPages = new HashSet<>();

    final Map<Integer, Integer> folioByPage = new HashMap<>();
    final Map<Integer, String> openerFolios = new HashMap<>();

    /**
     * Header's alternate variant and the page range it applies to; {@code -1} = unset.
     */
    final List<Line> headerAlt = new ArrayList<>();
    /**
     * Both bounds are -1 until an alternate variant is set. Check them before reading headerAlt.
     */
    int headerAltFrom = -1;
    int headerAltTo = -1;
    final List<Line> footerAlt = new ArrayList<>();
    int footerAltFrom = -1;
    int footerAltTo = -1;

    /**
     * This only has meaning when pageNumOffsetKnown is set.
     */
    int pageNumOffset;
    /** pageNumOffset was determinable. */
    boolean pageNumOffsetKnown;

    /** Offset toward the logical page number for roman page numbering. */
    int romanOffset;
    /** romanOffset was determinable. */
    boolean romanOffsetKnown;
    /** Roman number format ("i"/"I"); null = none. */
    String romanFmt;
    /** Page index at which the roman part ends; -1 = no separate arabic part. */
    int romanEndPageIdx = -1;

    /** Header/footer lines. */
    final List<Line> header = new ArrayList<>();
    final List<Line> footer = new ArrayList<>();
    /**
     * Images outside this list (background, alternate, footer) are kept in their own lists.
     */
    final List<HfImage> headerImages = new ArrayList<>();
    /** {@code true}: the header image sits on the text row. */
    boolean headerImagesBesideText;
    /** {@code true}: the footer image sits on the text row. */
    boolean footerImagesBesideText;

    /** Background images. */
    final List<HfImage> backgroundImages = new ArrayList<>();

    /** Image(s) of the header's alternate variant (→ {@link #headerAlt}). */
    final List<HfImage> headerAltImages = new ArrayList<>();

    /** Footer images. */
    final List<HfImage> footerImages = new ArrayList<>();

    /**
     * Header shape bars as double arrays in pt.
     */
    final List<double[]> headerShapes = new ArrayList<>();

    /** Even-page header shape bars. */
    final List<double[]> headerShapesEven = new ArrayList<>();

    /** Footer shape bars as double arrays in pt. */
    final List<double[]> footerShapes = new ArrayList<>();
    /**
     * Even-page counterpart of footerShapes, like headerShapesEven for the header.
     */
    final List<double[]> footerShapesEven = new ArrayList<>();
    final List<VectorPath> bandVectors = new ArrayList<>();
    /** Shape kind marking a band vector. */
    static final int SHAPE_KIND_VECTOR = 2;
    /**
     * Pages whose band shapes do not belong to the detected header.
     */
    final Set<Integer> bandShapeForeignPages = new HashSet<>();

    /** Even-page headers and footers. */
    final List<Line> headerEven = new ArrayList<>();
    /**
     * Even-page counterparts of header and footer. Empty lists mean no separate even-page variant
     * was stored.
     */
    final List<Line> footerEven = new ArrayList<>();

    /** Distance of the header band from the top page edge (pt); 36 = 0.5" default. */
    double headerDistPt = 36;
    /** {@link #headerDistPt} was measured rather than defaulted. */
    boolean headerDistMeasured;
    /**
     * Same 36 pt default as the header, but there is no measured flag for the footer.
     */
    double footerDistPt = 36;
    /** Distance of the narrow header, or -1. */
    double headerDistNarrowPt = -1;
    /** Distance of the narrow footer, or -1. */
    double footerDistNarrowPt = -1;
    /** Left content edge (pt); 0 = unknown. */
    double contentLeftPt = 0;
    /** Right content edge (pt); 0 = unknown. */
    double contentRightPt = 0;
    /** Page width (pt); 0 = unknown. */
    double pageWidthPt = 0;
    /** Right page margin (pt). */
    double marRightPt = 0;
    /** Modal left page margin (pt), NaN if unknown. */
    double marLeftModalPt = Double.NaN;

    /**
     * Text tracks, each {@code {left, right}} in pt.
     */
    final List<double[]> flowTracks = new ArrayList<>();
    /** Modal narrow right track, or 0 if unknown. */
    double narrowTrackRightPt = 0;
    /** Header/footer text needs an additional narrow section. */
    boolean needsNarrowHfPart;

    /**
     * Only header and footer lines count. An instance holding only images, shapes or
     * even/alternate variants still reports empty.
     */
    boolean isEmpty() {
        return header.isEmpty() && footer.isEmpty();
    }
}
