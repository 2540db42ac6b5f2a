package org.brarilio.tools.commons.pdf2html;

import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;

/**
 * Decides which painted paths stay in the background raster because the SVG output cannot
 * show them: pattern paint, an active soft mask, or a blend mode other than Normal/Compatible.
 */
final class VectorPolicy {

    /**
     * Static checks only; this class has no instances.
     */
    private VectorPolicy() {
    }

    /** True when the path painted under {@code gs} must be left to the background raster. */
    static boolean rasterOnly(PDGraphicsState gs, boolean fill, boolean stroke) {
        // Without a graphics state the path stays a vector.
        if (gs == null) {
            return false;
        }
        if ((fill && isPattern(gs.getNonStrokingColor())) || (stroke && isPattern(gs.getStrokingColor()))) {
            return true; //no flat colour: the vector would be dropped with fillRgb/strokeRgb -1
        }
        // An error reading the soft mask falls through to the blend-mode check.
        try {
            // A soft mask with no group is not treated as active.
            if (gs.getSoftMask() != null && gs.getSoftMask().getGroup() != null) {
                return true;
            }
        }
        catch (Exception ignored) {
        }
        try {
            BlendMode bm = gs.getBlendMode();
            //the writer emits no mix-blend-mode
            return bm != null && bm != BlendMode.NORMAL && bm != BlendMode.COMPATIBLE;
        }
        catch (Exception e) {
            // An unreadable blend mode is treated as Normal.
            return false;
        }
    }

    private static boolean isPattern(PDColor c) {
        try {
            // Both the colour and its colour space are checked.
            return c != null && (c.isPattern() || c.getColorSpace() instanceof PDPattern);
        }
        catch (Exception e) {
            return false;
        }
    }
}
