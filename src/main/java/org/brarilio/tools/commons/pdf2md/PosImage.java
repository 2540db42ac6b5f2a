package org.brarilio.tools.commons.pdf2md;

/** An embedded image with whatever geometry could be determined for it. */
final class PosImage {
    byte[] data;
    String ext;
    /** Size in points. */
    double widthPt;
    double heightPt;
    /** Pixel size. */
    int pixelWidth;
    int pixelHeight;
    /** Position on the page. */
    double x;
    double y;

}
