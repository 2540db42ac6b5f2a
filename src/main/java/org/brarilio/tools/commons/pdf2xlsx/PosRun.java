package org.brarilio.tools.commons.pdf2xlsx;

import java.util.Objects;

/**
 * A text run together with its position and style on the page, in PDF
 * coordinates. The glyph box extends {@link #width} to the right of
 * {@link #x}.
 */
final class PosRun {

    /** The run text. */
    String text;

    /** Left coordinate of the run, in PDF points. */
    double x;

    /** Vertical coordinate of the run, in PDF points. */
    double y;

    /** Width of the run, in PDF points. */
    double width;

    /** Font size, in PDF points. */
    double fontSizePt;

    /** Font family name, or {@code null}. */
    String fontFamily;

    /** Whether the run is bold. */
    boolean bold;

    /** Whether the run is italic. */
    boolean italic;

    /** Text color as 0xRRGGBB. */
    int colorRgb;

    /** Whether the glyphs are invisible. */
    boolean invisible;

    /** Whether the run is header or footer text. */
    boolean isHeaderFooter;

    /** Whether the run is rotated away from horizontal. */
    boolean rotated;

    /** Advance direction of the run (X component). */
    double dirX = 1d;

    /** Advance direction of the run (Y component). */
    double dirY;

    /** Total text advance of the run along {@link #dirX}/{@link #dirY}, in PDF points. */
    double advance;

    /** Draw sequence on the page. */
    int seq;

    /** Draw sequence of the last glyph block merged into this run. */
    int seqLast;

    /**
     * Right clip edge in PDF points, or {@link Double#POSITIVE_INFINITY}
     * when unclipped; see {@link #clippedRight()}.
     */
    double clipMaxX = Double.POSITIVE_INFINITY;

    /** Whether the run is clipped out. */
    boolean clippedOut;

    /** Whether the run blends into its background. */
    boolean blendsIntoBackground;

    /** X seat of the run within its column, or {@link Double#NaN} when unknown. */
    double columnSeatX = Double.NaN;

    /** Whether the column seat may be retracted. */
    boolean columnSeatRetractable;

    /** {@link #columnSeatX} when known, {@link #x} otherwise. */
    double seatX() {
        return Double.isNaN(columnSeatX) ? x : columnSeatX;
    }

    /** Right edge: {@link #x} plus {@link #width}. */
    double right() {
        return x + width;
    }

    /** {@link #right} limited by {@link #clipMaxX} when the clip lies at or right of {@link #x}. */
    double clippedRight() {
        // A clip left of x is ignored, so a clip that lies left of the run never gives it a right
        // edge before its start.
        return clipMaxX >= x ? Math.min(right(), clipMaxX) : right();
    }

    /**
     * Whether two runs are a faux-bold pair: the same text drawn twice with
     * the same style, color and family, nearly the same font size, at nearly
     * the same position.
     */
    static boolean isFauxBoldRepeat(PosRun earlier, PosRun later) {
        if ((earlier.text == null) || (later.text == null) || !earlier.text.equals(later.text)) {
            return false;
        }
        if ((earlier.bold != later.bold) || (earlier.italic != later.italic) 
                || (earlier.invisible != later.invisible) 
                || (earlier.colorRgb != later.colorRgb)) {
            return false;
        }
        if (!Objects.equals(earlier.fontFamily, later.fontFamily)) {
            return false;
        }
        // The size tolerance is 5% of the earlier run's size and never falls below 0.05pt. For
        // example, 10pt allows up to 0.5pt of difference.
        if (Math.abs(earlier.fontSizePt - later.fontSizePt)
                > 0.05 * Math.max(earlier.fontSizePt, 1d)) {
            return false;
        }
        // For example, 12pt text gives a tolerance of 0.08 * 12 + 0.05 = 1.01pt on each axis.
        double tol = FAUX_BOLD_TOL_FRAC * Math.max(earlier.fontSizePt, later.fontSizePt)
                + FAUX_BOLD_TOL_MIN;
        return Math.abs(earlier.x - later.x) <= tol && Math.abs(earlier.y - later.y) <= tol;
    }

    /** Position tolerance as a fraction of the font size. */
    private static final double FAUX_BOLD_TOL_FRAC = 0.08;

    /** Minimum position tolerance in PDF points. */
    private static final double FAUX_BOLD_TOL_MIN = 0.05;

}
