/*
 * One path segment: a segment type together with its coordinate array, kept as passed.
 */
package org.brarilio.tools.commons.ps2pdf;

class PsPathSegment {

    enum Type {

        MOVETO, LINETO, CURVETO, CLOSEPATH

    }

    Type type;

    float[] coords;

    PsPathSegment(Type type, float... coords) {
        this.type = type;
        this.coords = coords;
    }

}
