package org.brarilio.tools.commons.pdf2svg;

/** A link target with its rectangle in PDF user space. */
final class Link {

    /**
     * Target written to the SVG for the link area.
     */
    String href;
    /**
     * The rectangle is still in PDF user space.
     */
    double x;
    double y;
    double width;
    double height;
}
