package org.brarilio.tools.commons.pdfcompressor;

/** Rendered size of an image in PDF points (1/72 inch). */
record Size(double width, double height) {
    /**
     * Each axis takes the larger value on its own, so (100, 50) merged with (80, 70) gives (100,
     * 70).
     */
    Size merge(Size other) {
        return new Size(Math.max(width, other.width), Math.max(height, other.height));
    }
}
