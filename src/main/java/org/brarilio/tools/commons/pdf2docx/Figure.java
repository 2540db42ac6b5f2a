package org.brarilio.tools.commons.pdf2docx;

import java.util.List;

/** A placed image with its position, size and placement flags. */
final class Figure {
    double x;
    double y;
    double width;
    double height;
    PosImage image;
    /** The image's SVG form, or {@code null}. */
    PosImage svg;
    boolean floating;
    /**
     * The side the float sits on, meaningful only when floating is set.
     */
    int floatSide;
    /** {x, y, w, h} of a stroked rule box bordering the image, or {@code null}. */
    double[] edgeRuleBox;
    boolean staticSideText;
    /** Text runs on both sides of the float. */
    boolean flanksText;
    /** The float's box overlaps text. */
    boolean overlapsText;
    /** The float's box overlaps another image. */
    boolean overlapsImage;
    boolean floatWithRealNeighborText;
    /** Space before the float, in points. */
    double spaceBeforePt;
    /** Placed behind the text. */
    boolean behindDoc;
    /** The image comes from an annotation. */
    boolean fromAnnotation;
    /** The originating annotation dictionary for {@link #fromAnnotation} figures. */
    org.apache.pdfbox.cos.COSDictionary annotCos;
    boolean suppressAppearanceText;
    /**
     * The anchor's top offset in points; see anchorRelativeY for what it is measured from.
     */
    double anchorTopYPt;
    boolean anchorRelativeY;
    boolean floatBaselineAnchor;
    double anchorBaselineDropPt;
    /** Sibling floats in the same band. */
    List<Figure> rowMates;
    /** Floats stacked on the same side. */
    List<Figure> stackMates;
    /**
     * This float is a stack member of another float.
     */
    boolean stackMate;
    boolean emptiedEnclosure;
    /** Page runs associated with this float. */
    List<PosRun> textRuns;
}
