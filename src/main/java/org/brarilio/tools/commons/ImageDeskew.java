package org.brarilio.tools.commons;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Measures the skew of a scanned image with the projection profiles of {@link ScanPageStraighten}.
 * <p>
 * An image turned clockwise by a positive angle (as {@code ImageUtils.rotateImage(img, 3)} does) gives that
 * angle, so {@code ImageUtils.rotateImage(img, -angle)} straightens it.
 */
public class ImageDeskew {

    private final BufferedImage image;

    public ImageDeskew(BufferedImage image) {
        this.image = image;
    }

    /**
     * @return the skew angle in degrees, or 0 if none is clear
     */
    public double getSkewAngle() {
        final int w = image.getWidth(), h = image.getHeight();
        // Only a side longer than RENDER_SIDE leads to scaling down. Smaller images are measured
        // as they are and never enlarged.
        final double scale = Math.min(1d, (double) ScanPageStraighten.RENDER_SIDE / Math.max(w, h));
        BufferedImage img = image;
        if (scale < 1d) {
            // the angle does not change with the scale, and fewer points are measured faster
            img = new BufferedImage(Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)),
                    BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, img.getWidth(), img.getHeight(), null);
            g.dispose();
        }
        final float[][] pts = ScanPageStraighten.darkPoints(img);
        // No dark points means no angle to measure, reported as 0.
        return pts == null ? 0d : ScanPageStraighten.bestAngle(pts);
    }
}
