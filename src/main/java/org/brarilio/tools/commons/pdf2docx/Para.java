package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Para {
    enum Style { NORMAL, HEADING1, HEADING2, HEADING3, HEADING4, HEADING5, HEADING6 }

    /** Heading paragraph style for a source outline/heading level (1-6, clamped). */
    static Style headingStyle(int level) {
        // Clamps first so any int maps to a heading; 0 or negative become HEADING1, 7 and above
        // HEADING6.
        return switch (Math.max(1, Math.min(6, level))) {
            case 1 -> Style.HEADING1;
            case 2 -> Style.HEADING2;
            case 3 -> Style.HEADING3;
            case 4 -> Style.HEADING4;
            case 5 -> Style.HEADING5;
            default -> Style.HEADING6;
        };
    }

    enum Align { LEFT, CENTER, RIGHT, JUSTIFY }

    final List<Run> runs = new ArrayList<>();
    Style style = Style.NORMAL;
    Align align = Align.LEFT;
    boolean rtl;

    /** Accent bar at the paragraph's left edge: {@code leftBarRgb} is the RGB fill
     * (-1 = none); {@code leftBarWidthPt} the bar width. */
    int leftBarRgb = -1;
    double leftBarWidthPt;

    boolean zeroSpaceBefore;
    boolean zeroSpaceAfter;

    boolean isListItem;
    boolean listOrdered;
    int listLevel;       // 0-based nesting level

    /** List level used for rendering (0-based); -1 means: use {@code listLevel}. */
    int listFormLevel = -1;
    int numId = -1;      // bound DOCX list (w:numId)
    double indentLeftPt;
    double indentRightPt;

    double rightAlignSourceRightPt = Double.NaN;

    double rightAlignTabbedIndentPt = Double.NaN;

    double srcInkCentreXPt = Double.NaN;
    double srcInkWidthPt = Double.NaN;
    boolean centredStack;

    double ruleBelowRightPt = Double.NaN;

    double imageRowReachPt = Double.NaN;
    double firstLineIndentPt;

    /** Extra space before this paragraph. */
    double spaceBeforePt;

    double tailAnchorYPt = Double.NaN;

    boolean footZoneAnchorAfter;

    /** Source line height (pt). */
    double lineHeightPt;
    boolean exactLine;

    /** Paragraph baseline position (pt from page top). */
    double sourceTopYPt;

    /** Number of source lines in the paragraph. */
    int sourceLines;

    int nextPageSourceLines;

    /** Source left edge of the paragraph (pt). */
    double leftXPt;

    double leafOriginXPt = Double.NaN;

    double listFrameXPt = Double.NaN;

    double indentBaseXPt = Double.NaN;

    double listTextXPt;
    boolean listFlushBody;
    /** List marker-to-body separation and marker width (pt). */
    double listMarkerGapPt;
    double listMarkerWidthPt;

    boolean wrappedIndentMeasured;

    double wrappedBodyInkLeftPt;

    // Paragraph border (-1 rgb = none).
    int borderRgb = -1;
    double borderSizePt;
    String borderDashVal;
    /**
     * Defaults to 1 pt of spacing even while no border is set.
     */
    double borderSpacePt = 1;

    // Paragraph shading (-1 = none) and its painted extent.
    int shadeRgb = -1;
    double shadeLeftPt = Double.NaN;
    double shadeHeightPt = Double.NaN;
    double shadeRightPt = Double.NaN;

    // Painted bands above and below the paragraph's line.
    double bandAbovePt, bandBelowPt;
    double bandPaidAbovePt, bandPaidBelowPt;

    boolean columnBreakBefore; // this paragraph opens a new column
    boolean inSecondColumn;    // this paragraph sits in the right column of a 2-column page
    boolean startsSideColumn;
    boolean startsSourcePage;
    boolean inColumnBody;

    /** Left edge (pt) of the column this paragraph sits in; NaN = single-column. */
    double columnOriginXPt = Double.NaN;

    // Right tab stop with a leader line.
    boolean tabLeaderRight;
    double tabStopRightPt; // right tab stop position (pt)

    int listStartAt = 1;
    int listMarkerForm;
    String listBulletText;
    char listBulletChar;
    Run listMarkerRun;
    boolean listCjk;
    boolean listCjkComma;

    boolean dashTabMarker;

    boolean cjkHeadingLock;

    /**
     * Set together with a heading style by the outline importer.
     */
    boolean outlineHeading; // promoted to a heading from the source outline
    int taggedHeadId = -1;

    /** Tab stops (pt) for this paragraph. */
    final List<Double> tabStopsPt = new ArrayList<>();

    double tabTailRightPt = Double.NaN;

    final Set<Long> underscoreStopKeys = new HashSet<>();

    // Rules drawn around the paragraph (-1 rgb = none).
    int ruleBelowRgb = -1;
    double ruleBelowWidthPt;
    String ruleBelowDashVal;
    int ruleAboveRgb = -1;
    double ruleAboveWidthPt;
    String ruleAboveDashVal;
    /**
     * Default gap of 4 pt applies once a rule above is enabled.
     */
    double ruleAboveSpacePt = 4.0;
    // Note separator line.
    double noteSepX0Pt = Double.NaN;
    double noteSepX1Pt = Double.NaN;
    /**
     * 0 here is black, unlike the -1 none convention of the other colour fields.
     */
    int noteSepRgb = 0;
    double noteSepWidthPt = 0.5;
    double noteSepGapPt;
    double ruleAboveEndPt = Double.NaN;
    double ruleBelowEndPt = Double.NaN;
    int ruleLeftRgb = -1;
    double ruleLeftWidthPt;
    int ruleRightRgb = -1;
    double ruleRightWidthPt;

    int boxGroupId = -1;
    // Box geometry (page-local pt).
    double boxX0Pt, boxWidthPt, boxY0Pt, boxY1Pt;
    double boxPadAbovePaidPt;

    /** Drop cap run and the number of lines it spans. */
    Run dropCap;
    int dropCapLines;

    /** Figures floated beside the text. */
    Figure floatFigure;
    Figure floatBesideFigure;
    SidebarBox floatBox;

    /** Vector shapes anchored to this paragraph. */
    List<FreeShape> freeShapes;
    List<double[]> strandedRules;
    double ruleAboveSrcYPt = Double.NaN;
    double ruleBelowSrcYPt = Double.NaN;
    double[] overhangRule;
    boolean clearFloatBefore;

    static final class FreeShape {
        VectorPath vp;
        double[] bbox;
        double anchorBaseYPt;
        /** Painted above the text it sits beside. */
        boolean front;
    }

    /**
     * Concatenates text runs without separators, so line breaks exist only if a run carries them;
     * image runs and null texts are skipped.
     */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs) {
            if (!r.isImage() && r.text != null) sb.append(r.text);
        }
        return sb.toString();
    }
}
