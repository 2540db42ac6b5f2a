package org.brarilio.tools.commons.misc;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Helper to turn a placed image into the orientation it has to appear on screen.
 */
public final class PlacedImageTurn {

    private PlacedImageTurn() {}

    /**
     * Check if the bytes of an image have to be turned to display correctly.
     * @param mp the matrix to map the local images user space to page space 
     * @param ux X component of a unit vector in the image user space
     * @param uy Y component of a unit vector in the image user space
     * @param wx X component of another unit vector in the image user space which is in page space is perpendicular 
     * @param wy Y component of another unit vector in the image user space which is in page space is perpendicular 
     * @return true if the bytes of this image have to be turned to display correctly, false otherwise.
     */
    public static boolean needsTurn(AffineTransform mp, double ux, double uy, double wx, double wy) {
        int[] m = displayAxes(mp, ux, uy, wx, wy);
        // Only an exact identity orientation (m[0] and m[3] both 1) counts as upright; unaligned
        // or degenerate placements yield null and are never turned.
        return m != null && (m[0] != 1 || m[3] != 1);
    }

    /**
     * Turn the given image into the orientation it appears the screen, or null if it does not have to be turned.
     * @param src the image
     * @param mp the matrix to map the local images user space to page space
     * @param ux X component of a unit vector in the image user space
     * @param uy Y component of a unit vector in the image user space
     * @param wx X component of another unit vector in the image user space which is in page space is perpendicular
     * @param wy Y component of another unit vector in the image user space which is in page space is perpendicular
     * @return a new image which contains the source image displayed in the correct orientation, or null if not necessary.
     */
    public static BufferedImage toDisplay(BufferedImage src, AffineTransform mp, double ux, double uy, double wx, double wy) {
        int[] m = displayAxes(mp, ux, uy, wx, wy);
        if (m != null && (m[0] != 1 || m[3] != 1)) {
            int w = src.getWidth();
            int h = src.getHeight();
            // m[0] == 0 means the image x axis maps onto the page y axis (a 90 or 270 degree
            // turn), so the output takes height as width.
            boolean swap = m[0] == 0;
            // Offsets shift the turned image back into the positive quadrant: a negative axis
            // component flips that axis, so its extent is added. Example: a 180 degree turn of a
            // 200x100 image gives m = {-1,0,0,-1}, tx = 200, ty = 100.
            double tx = (m[0] < 0 ? w : 0) + (m[2] < 0 ? h : 0);
            double ty = (m[1] < 0 ? w : 0) + (m[3] < 0 ? h : 0);
            // The output is always an INT RGB or ARGB type whatever the source type, so callers
            // that need another type must convert afterwards.
            int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
            BufferedImage dst = new BufferedImage(swap ? h : w, swap ? w : h, type);
            Graphics2D g = dst.createGraphics();
            try {
                // The int entries are in AffineTransform order m00, m10, m01, m11, so m[0..1] is
                // where the image x axis goes and m[2..3] where the y axis goes.
                g.drawImage(src, new AffineTransform(m[0], m[1], m[2], m[3], tx, ty), null);
            } finally {
                g.dispose();
            }
            return dst;
        }
        return null;
    }

    static int[] displayAxes(AffineTransform mp, double ux, double uy, double wx, double wy) {
        Point2D u = mp.deltaTransform(new Point2D.Double(ux, uy), null);
        // The second vector is negated so that image y pointing up in user space lines up with the
        // down-pointing raster y axis.
        Point2D v = mp.deltaTransform(new Point2D.Double(-wx, -wy), null);
        double lu = Math.hypot(u.getX(), u.getY());
        double lv = Math.hypot(v.getX(), v.getY());
        // A near-zero length means the placement collapses the image; no orientation can be
        // derived from it.
        if (lu < 1e-9 || lv < 1e-9) {
            return null;
        }
        // An axis counts as horizontal or vertical when its off-axis part is at most 0.1 percent
        // of its length, which tolerates rounding in placement matrices.
        boolean uHoriz = Math.abs(u.getY()) <= 1e-3 * lu;
        boolean uVert = Math.abs(u.getX()) <= 1e-3 * lu;
        boolean vHoriz = Math.abs(v.getY()) <= 1e-3 * lv;
        boolean vVert = Math.abs(v.getX()) <= 1e-3 * lv;
        if (!((uHoriz && vVert) || (uVert && vHoriz))) {
            return null; // axes are not aligned with the page axes
        }
        // Each entry is -1, 0 or 1; exactly one entry per axis is nonzero, giving one of the eight
        // axis-aligned turns and mirrors.
        return new int[] {
            uHoriz ? (int) Math.signum(u.getX()) : 0, uHoriz ? 0 : (int) Math.signum(u.getY()),
            vHoriz ? (int) Math.signum(v.getX()) : 0, vHoriz ? 0 : (int) Math.signum(v.getY()),
        };
    }

    /** The placement matrix of a baked image: user space +u=right,+v=down, page space y-up. */
    public static AffineTransform userUp() {
        // Flips y only, mapping raster y-down onto PDF y-up.
        return new AffineTransform(1, 0, 0, -1, 0, 0);
    }

    /** Encoded bytes of a turned placed image. */
    public record Encoded (byte[] data, String ext) {}

    /**
     * The bytes of the given image turned into the orientation the placement shows it in.
     * @param data the image bytes
     * @param ext the image extension
     * @param mp the placement matrix
     * @param jpegQuality the JPEG compression quality (if a JPEG needs to be written)
     * @return the encoded bytes of the turned image, or null if it doesn't need to be turned or turning failed
     */
    public static Encoded turnEncoded(byte[] data, String ext, AffineTransform mp, float jpegQuality) {
        // The unit vectors (1,0) and (0,1) match the one passed again to toDisplay below, so both
        // calls derive the same axes.
        if (data == null || data.length == 0 || !needsTurn(mp, 1, 0, 0, 1)) {
            return null;
        }
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) {
                return null;
            }
            BufferedImage turned = toDisplay(src, mp, 1, 0, 0, 1);
            if (turned == null) {
                return null;
            }
            if (src.getType() == BufferedImage.TYPE_BYTE_GRAY) {
                // toDisplay yields an RGB image; turn gray images back to gray
                BufferedImage grey = new BufferedImage(turned.getWidth(), turned.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                Graphics2D g = grey.createGraphics();
                try {
                    g.drawImage(turned, 0, 0, null);
                } finally {
                    g.dispose();
                }
                turned = grey;
            }
            // JPEG cannot store alpha, so images with alpha are written as PNG even when the
            // source was JPEG; the returned ext tells the caller which format was used.
            boolean jpeg = ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext))
                    && !turned.getColorModel().hasAlpha();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (jpeg) {
                writeJpeg(turned, bos, jpegQuality);
            } else if (!ImageIO.write(turned, "png", bos)) {
                return null;
            }
            // All decode and encode failures, including runtime ones from ImageIO, end as null
            // rather than propagating.
            return bos.size() == 0 ? null : new Encoded(bos.toByteArray(), jpeg ? "jpg" : "png");
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeJpeg(BufferedImage image, ByteArrayOutputStream bos, float quality) throws IOException {
        // next() throws when no JPEG writer is registered; turnEncoded catches that as a
        // RuntimeException.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Explicit mode is required before setCompressionQuality takes effect; quality is in
            // the range 0 to 1.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

}
