package org.brarilio.tools.commons.pdf2docx;

import java.util.ArrayList;
import java.util.List;

/**
 * A colored/ruled rectangular region of a page, with its position and size,
 * optional border and fill color, per-edge text insets, rotation, placement
 * flags and the paragraphs it contains.
 */
final class SidebarBox {
    double x, y, width, height;       // position and size
    /**
     * -1 is the "no color" marker, so a real color is expected to be a non-negative RGB value.
     */
    int borderRgb = -1;               // outline color; -1 = none
    double borderWidthPt;             // outline thickness in points
    int shadeRgb = -1;                // interior fill color; -1 = none
    /**
     * The default side is 2; the meaning of each value is fixed by whatever reads this field.
     */
    int side = 2;                     // placement of the box relative to the text column
    double insetLeftPt, insetTopPt, insetRightPt, insetBottomPt; // per-edge text-inset padding
    double topNudgePt;                // extra vertical offset for the box's first line
    double rotDeg;                    // rotation in degrees
    boolean absolute;                 // anchored at an absolute position
    boolean behindDoc;                // drawn behind the document text
    /**
     * The list is final but mutable; the paragraphs are added to it after the box is created.
     */
    final List<Para> paras = new ArrayList<>(); // paragraphs placed inside the box
}
