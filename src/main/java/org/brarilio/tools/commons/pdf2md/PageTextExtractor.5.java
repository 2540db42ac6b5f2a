package org.brarilio.tools.commons.pdf2md;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.PlacedImageTurn;

/**
 * Captures images during PDFBox content-stream processing.
 * Extends PDFGraphicsStreamEngine to receive drawImage() callbacks.
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());

    /**
     * Extra alpha multiplied into each captured image's own alpha; 1.0 by default.
     */
    private double groupAlpha = 1.0;

    private final Pdf2MdOptions opts;
    private final List<CapturedImage> capturedImages = new ArrayList<>();
    private int seq = 0;
    /** A stencil image was seen that is not extracted. */
    private boolean sawStencilImage = false;
    /**
     * Thin horizontal bars painted as tiny stretched images, as {x0, x1, y, rgb}.
     */
    private final java.util.List<double[]> hlines = new java.util.ArrayList<>();

    /**
     * Filled background areas painted as tiny stretched images, as {x0, y0, x1, y1, rgb, seq}
     * in page point space.
     */
    private final java.util.List<double[]> bgBoxes = new java.util.ArrayList<>();

    /** One cached encoded placement of an image XObject, keyed by its COS stream in {@link #ENC_CACHE}. */
    private static final class EncCache {
        final byte[] data; final String ext; final boolean cropped;
        EncCache(byte[] data, String ext, boolean cropped) {
            this.data = data; this.ext = ext; this.cropped = cropped;
        }
    }

    /** Encoded images per image stream, each keyed by its transform/clip variant. */
    private static final Map<Object, Map<Long, EncCache>> ENC_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class CapturedImage {
        // CTM components [a b c d e f] in page points
        double ca, cb, cc, cd, ce, cf;
        byte[] data;
        String ext;
    }

    /**
     * Records bars and background boxes, or captures an encoded copy of the image with its
     * placement. Any failure is logged and that image is skipped.
     */
    @Override
    public void drawImage(PDImage pdImage) {
        if (!opts.extractImages) return;
        if (!isExtractable(pdImage)) {
            if (pdImage != null && pdImage.isStencil()) sawStencilImage = true;
            return;
        }
        try {
            PDImageXObject xo = (PDImageXObject) pdImage;
            boolean masked = xo.getCOSObject().containsKey(COSName.MASK)
                          || xo.getCOSObject().containsKey(COSName.SMASK);
            CapturedImage im = new CapturedImage();
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            im.ca = ctm.getScaleX();
            im.cb = ctm.getShearY();
            im.cc = ctm.getShearX();
            im.cd = ctm.getScaleY();
            im.ce = ctm.getTranslateX();
            im.cf = ctm.getTranslateY();
            double dispWpt = Math.hypot(im.ca, im.cb); // displayed width  (pt)
            double dispHpt = Math.hypot(im.cc, im.cd); // displayed height (pt)

            // A masked tiny image is not treated as a bar; it goes through the generic path.
            int srcWidth = dictSize(pdImage, true), srcHeight = dictSize(pdImage, false);
            // Masked images of at most 4x4 pixels are excluded from bar detection below, so their
            // mask still applies.
            boolean tinyStencil = masked && srcWidth > 0 && srcWidth <= 4 && srcHeight > 0 && srcHeight <= 4;

            // A tiny (at most 4x4 px) axis-aligned image stretched into a thin bar is recorded as a
            // rule or background box, never captured as an image.
            double barW = Math.max(dispWpt, dispHpt), barH = Math.min(dispWpt, dispHpt);
            // Bar test: the image is at most 4x4 source pixels and axis-aligned. Its long side is
            // at least 5 times the larger of 1 and its short side, it is at most 24 pt thick, and
            // it is at least 20 pt long.
            if (!tinyStencil && srcWidth > 0 && srcWidth <= 4 && srcHeight > 0 && srcHeight <= 4
                    && Math.abs(im.cb) < 0.001 && Math.abs(im.cc) < 0.001
                    && barW >= 5.0 * Math.max(1.0, barH)
                    && barH <= 24.0 && barW >= 20.0) {
                // A whitish bar is dropped; any other color is kept.
                int barRgb = tinyImageRgb(pdImage);
                if (barRgb >= 0 && !isWhitish(barRgb)) {
                    double bx0 = Math.min(im.ce, im.ce + im.ca);
                    double bx1 = Math.max(im.ce, im.ce + im.ca);
                    double by0 = Math.min(im.cf, im.cf + im.cd);
                    double by1 = Math.max(im.cf, im.cf + im.cd);
                    // Thin, wide bars become hlines; all others become sequenced background boxes.
                    int barSeq = seq++;
                    // At most 3.5 pt tall and wider than tall counts as a horizontal rule,
                    // recorded at its vertical midpoint.
                    if (by1 - by0 <= 3.5 && (bx1 - bx0) > (by1 - by0)) {
                        hlines.add(new double[]{bx0, bx1, (by0 + by1) / 2.0, barRgb});
                        return;
                    }
                    bgBoxes.add(new double[]{bx0, by0, bx1, by1, (double) barRgb, (double) barSeq});
                }
                return;
            }

            // Fold the extra alpha into the image's fill alpha.
            double imgAlpha = groupAlpha;
            // If the alpha constant cannot be read, the group alpha alone is used.
            try { imgAlpha *= getGraphicsState().getNonStrokeAlphaConstant(); } catch (Exception ignored) {}

            boolean axisAligned = Math.abs(ctm.getShearX()) < 0.001 && Math.abs(ctm.getShearY()) < 0.001;
            boolean flipV = axisAligned && ctm.getScaleY() < 0;
            boolean flipH = axisAligned && ctm.getScaleX() < 0;
            // Sideways: opposite-sign shears are a quarter turn, rotated back here; same-sign shears
            // are a mirrored turn, turned upright by PlacedImageTurn.
            boolean axisSwapped = Math.abs(ctm.getScaleX()) < 0.001 && Math.abs(ctm.getScaleY()) < 0.001
                    && Math.abs(ctm.getShearX()) > 0.001 && Math.abs(ctm.getShearY()) > 0.001
                    && Math.signum(ctm.getShearX()) != Math.signum(ctm.getShearY());
            boolean rotCw = axisSwapped && ctm.getShearX() > 0;
            boolean mirroredTurn = Math.abs(ctm.getScaleX()) < 0.001 && Math.abs(ctm.getScaleY()) < 0.001
                    && Math.abs(ctm.getShearX()) > 0.001 && Math.abs(ctm.getShearY()) > 0.001
                    && Math.signum(ctm.getShearX()) == Math.signum(ctm.getShearY());
            double[] clipRect = clipCropRect(im);
            Shape rawClipShape = nonRectClipShape(im);

            // The source JPEG bytes are passed through only when no mask, flip, turn or fade has
            // to be applied; otherwise the image is re-encoded from the decoded raster below.
            boolean passthroughEligible = !masked && !flipV && !flipH && !axisSwapped && !mirroredTurn
                    && imgAlpha >= 0.99;
            // A raw JPEG is reused only if no clip applies at all. A clip may still allow
            // passthrough further down, once cropping proves unnecessary.
            if (passthroughEligible && clipRect == null && rawClipShape == null && passthrough(xo, im)) {
                capturedImages.add(im);
                return;
            }

            // Cache the whole transform+encode per image stream. The variant key packs the flips,
            // the turn, the alpha, the rounded display size and the clip, so the same image at two
            // sizes or crops never collides.
            long variant =  (flipV ? 1L : 0L)
                         | (flipH ? 2L : 0L)
                         | (axisSwapped ? 4L : 0L)
                         | (rotCw ? 8L : 0L)
                         | (mirroredTurn ? ((ctm.getShearX() > 0) ? 5L : 6L) : 0L)
                         | (Math.round(imgAlpha * 100) << 4)
                         | ((long) Math.max(0, Math.min(65535, Math.round(dispWpt))) << 12)
                         | ((long) Math.max(0, Math.min(65535, Math.round(dispHpt))) << 28);
            if (clipRect != null) {
                // Arbitrary multipliers mixed by xor fold the rounded clip rect into 18 bits. Two
                // different crops can still share a signature.
                long h = (Math.round(clipRect[0]) * 73856093L) ^ (Math.round(clipRect[1]) * 19349663L)
                       ^ (Math.round(clipRect[2]) * 83492791L) ^ (Math.round(clipRect[3]) * 2654435761L);
                // Bit 18 of this field lands at bit 62. It keeps a cropped variant distinct even
                // when the signature is zero.
                variant |= (0x40000L | (h & 0x3FFFFL)) << 44; // crop flag + 18-bit signature
            }
            if (rawClipShape != null) variant |= Long.MIN_VALUE; // non-rect clip shape baked
            Object cacheKey = xo.getCOSObject();
            java.util.Map<Long, EncCache> variants = ENC_CACHE.get(cacheKey);
            EncCache cached = (variants == null) ? null : variants.get(variant);
            if (cached != null) {
                encTouch(variants, variant);
                im.data = cached.data;
                im.ext = cached.ext;
                // A cropped cache entry must be placed on this draw's clip rect, just as the
                // original encode re-expressed its CTM. An uncropped entry keeps the CTM read
                // above.
                if (cached.cropped && clipRect != null) {
                    im.ce = clipRect[0];
                    im.cf = clipRect[1];
                    im.ca = clipRect[2] - clipRect[0];
                    im.cd = clipRect[3] - clipRect[1];
                }
                if (im.data != null && im.data.length > 0) capturedImages.add(im);
                return;
            }

            // Decode, transform, encode — once per distinct variant. A large image is decoded
            // subsampled so it stays within 16 million pixels.
            long srcPx = (srcWidth > 0 && srcHeight > 0) ? (long) srcWidth * srcHeight : -1;
            int budgetSub = 1;
            while (srcPx > 0 && srcPx / ((long) budgetSub * budgetSub) > 16000000L) budgetSub++;
            BufferedImage bi;
            if (budgetSub > 1 && pdImage instanceof PDImageXObject bxo) {
                BufferedImage sub = null;
                try { sub = bxo.getImage(null, budgetSub); }
                catch (Exception e) { LOG.log(Level.FINE, "subsampled decode failed, falling back to full", e); }
                // If the subsampled decode fails or yields null, the full-resolution decode is
                // used instead.
                bi = (sub != null) ? sub : pdImage.getImage();
            } else {
                bi = pdImage.getImage();
            }
            // A null decode captures nothing and caches nothing.
            if (bi == null) return;
            // True when the raster was cropped to the clip rect.
            boolean cropApplied = false;

            if (clipRect != null) {
                int w = bi.getWidth(), h = bi.getHeight();
                // Map the (PDF points, y-up) clip rect into the unit square of the source pixels
                // (the image CTM maps the x∈[0,1],y∈[0,1] square).
                double u0 = (clipRect[0] - im.ce) / im.ca;
                double u1 = (clipRect[2] - im.ce) / im.ca;
                double v0 = (clipRect[1] - im.cf) / im.cd;
                double v1 = (clipRect[3] - im.cf) / im.cd;
                int px0 = (int) Math.max(0, Math.min(w, Math.floor(Math.min(u0, u1) * w)));
                int px1 = (int) Math.max(0, Math.min(w, Math.ceil(Math.max(u0, u1) * w)));
                // PDF y grows upward but raster rows run top-down, so v is flipped with 1 - v. The
                // pixel bounds are clamped to [0, w] and [0, h] because the clip can extend past
                // the frame.
                int py0 = (int) Math.max(0, Math.min(h, Math.floor((1 - Math.max(v0, v1)) * h)));
                int py1 = (int) Math.max(0, Math.min(h, Math.ceil((1 - Math.min(v0, v1)) * h)));
                // The raster is cropped only when the clip removes at least one full pixel row or
                // column and the hidden strips hold visible, non-whitish pixels. Otherwise the
                // whole image is kept, so a clip over a blank margin costs no re-encode.
                if (px1 > px0 && py1 > py0 && ((px1 - px0) < w || (py1 - py0) < h)
                        && croppedAwayHasContent(bi, px0, py0, px1, py1)) {
                    // the clip hides real imagery: crop the raster and re-express the CTM
                    bi = bi.getSubimage(px0, py0, px1 - px0, py1 - py0);
                    // After cropping, the CTM is rewritten to place the sub-raster exactly on the
                    // clip rect. The shears are already known to be near zero, because
                    // clipCropRect returns null otherwise.
                    im.ce = clipRect[0];
                    im.cf = clipRect[1];
                    im.ca = clipRect[2] - clipRect[0];
                    im.cd = clipRect[3] - clipRect[1];
                    dispWpt = im.ca;
                    dispHpt = im.cd;
                    cropApplied = true;
                } else if (passthroughEligible && rawClipShape == null && passthrough(xo, im)) {
                    // nothing worth cropping: the native JPEG can be used as it is
                    capturedImages.add(im);
                    return;
                }
            }

            // Bake a clip shape's coverage into the raster's alpha; bakeShapeAlpha returns null
            // when the shape hides too little to matter.
            if (rawClipShape != null) {
                // The shape is baked in frame coordinates taken from im, which may already be the
                // cropped frame.
                BufferedImage shaped = bakeShapeAlpha(bi, rawClipShape, im.ce, im.cf,
                        im.ca, im.cd);
                if (shaped != null) bi = shaped;
            }

            // Flips and turns run after clipping, because the clip mask is computed in the
            // unflipped frame orientation.
            if (flipV || flipH) bi = flipImage(bi, flipH, flipV);
            if (axisSwapped) bi = rotate90(bi, rotCw);
            if (mirroredTurn) {
                // Turn the mirrored quarter turn upright from the 2×2 part of the CTM.
                BufferedImage turned = PlacedImageTurn.toDisplay(bi, PlacedImageTurn.userUp(),
                        ctm.getScaleX(), ctm.getShearY(), ctm.getShearX(), ctm.getScaleY());
                if (turned != null) bi = turned;
            }
            // Bake an alpha < 1 into the image's own alpha.
            if (imgAlpha < 0.99) {
                BufferedImage faded = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = faded.createGraphics();
                // The SRC composite with an extra alpha scales each source pixel's alpha by
                // imgAlpha into the ARGB copy.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, (float) imgAlpha));
                g2.drawImage(bi, 0, 0, null);
                g2.dispose();
                bi = faded;
            }

            encodeDecoded(xo, bi, im);
            // Only a non-empty encode is captured and cached. A failed encode is retried on the
            // next draw.
            if (im.data != null && im.data.length > 0) {
                capturedImages.add(im);
                java.util.Map<Long, EncCache> owner = ENC_CACHE.computeIfAbsent(
                        cacheKey, k -> Collections.synchronizedMap(new HashMap<>()));
                owner.put(variant, new EncCache(im.data, im.ext, cropApplied));
                encRegister(owner, variant, im.data.length);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "image capture failed", e);
        }
    }

    /**
     * The displayed region (PDF points) this image paints inside the current clip's bounds,
     * returned as a crop rect {x0,y0,x1,y1}. Returns null unless the CTM is axis-aligned and
     * non-degenerate and the clip actually shrinks the image.
     */
    private double[] clipCropRect(CapturedImage im) {
        // Only positive ca and cd are accepted, so flipped or degenerate placements never crop.
        if (Math.abs(im.cb) > 0.001 || Math.abs(im.cc) > 0.001
                || im.ca <= 0 || im.cd <= 0) return null; // axis-aligned, non-degenerate only
        java.awt.Shape clip;
        try { clip = ClipSafePageDrawer.clipShape(getGraphicsState()); } catch (Exception e) { return null; }
        if (clip == null) return null;
        Rectangle2D cb = clip.getBounds2D();
        double fx0 = im.ce, fx1 = im.ce + im.ca;
        double fy0 = im.cf, fy1 = im.cf + im.cd;
        double ix0 = Math.max(fx0, cb.getX()), iy0 = Math.max(fy0, cb.getY());
        double ix1 = Math.min(fx1, cb.getMaxX()), iy1 = Math.min(fy1, cb.getMaxY());
        // A clip overlap thinner than 1 pt on either side is not used as a crop.
        if (ix1 - ix0 < 1 || iy1 - iy0 < 1) return null;
        double fullW = fx1 - fx0, fullH = fy1 - fy0, clipW = ix1 - ix0, clipH = iy1 - iy0;
        if (fullW <= 0 || fullH <= 0) return null;
        // The clip must remove more than 5% of the width or height to count as a crop.
        if (clipW >= fullW * 0.95 && clipH >= fullH * 0.95) return null; // not meaningfully cropped
        return new double[]{ix0, iy0, ix1, iy1};
    }

    /**
     * The current clip shape, when the image CTM is axis-aligned and non-degenerate and the clip's
     * non-empty bounds intersect the image frame; otherwise null. The caller bakes the shape into
     * the raster's alpha (see {@link #bakeShapeAlpha}).
     */
    private Shape nonRectClipShape(CapturedImage im) {
        if (Math.abs(im.cb) > 0.001 || Math.abs(im.cc) > 0.001
                || im.ca <= 0 || im.cd <= 0) return null;
        Shape clip;
        try { clip = ClipSafePageDrawer.clipShape(getGraphicsState()); } catch (Exception e) { return null; }
        if (clip == null) return null;
        java.awt.geom.Rectangle2D cb = clip.getBounds2D();
        java.awt.geom.Rectangle2D frame = new java.awt.geom.Rectangle2D.Double(
                im.ce, im.cf, im.ca, im.cd);
        if (cb.getWidth() <= 0 || cb.getHeight() <= 0 || !cb.intersects(frame)) return null;
        return clip;
    }

    /**
     * Multiplies the clip shape's coverage into the raster's alpha. Returns null when the shape
     * contains the whole frame, when the raster is too large, or when under 2% of the pixels lie
     * outside the shape.
     */
    private static BufferedImage bakeShapeAlpha(BufferedImage bi, Shape clip, double ce, double cf, double ca,
            double cd) {
        int w = bi.getWidth(), h = bi.getHeight();
        if (w <= 0 || h <= 0 || ca <= 0 || cd <= 0) return null;
        // The frame is shrunk by 1% of a pixel on each side, so a clip whose edges coincide with
        // the frame still passes contains().
        double epsX = 0.01 * ca / w;
        double epsY = 0.01 * cd / h;
        try {
            if (clip.contains(ce + epsX, cf + epsY, ca - 2.0 * epsX, cd - 2.0 * epsY)) return null;
        } catch (RuntimeException e) {
            // fall through to the pixel test
        }
        long px = (long) w * h;
        // Rasters above 16 million pixels are never shape-baked.
        if (px > 16000000L) return null;
        if (px > 1000000L) {
            // cheap preview at about one million pixels first
            double s = Math.sqrt(1E06 / px);
            int pw = Math.max(1, (int) Math.round(w * s));
            int ph = Math.max(1, (int) Math.round(h * s));
            Raster preview = shapeMask(clip, ce, cf, ca, cd, pw, ph);
            if (shapeOutside(preview) < 0.01 * pw * ph) return null;
        }
        Raster mask = shapeMask(clip, ce, cf, ca, cd, w, h);
        // Under 2% of the pixels lying outside the shape (px/50) counts as not worth baking.
        if (shapeOutside(mask) < px / 50L) return null;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] cover = new int[w];
        int[] argb = new int[w];
        for (int y = 0; y < h; y++) {
            mask.getPixels(0, y, w, 1, cover);
            bi.getRGB(0, y, w, 1, argb, 0, w);
            for (int x = 0; x < w; x++) {
                int c = cover[x];
                if (c < 255) {
                    int a = argb[x] >>> 24 & 0xff;
                    // The coverage (0..255) scales the existing alpha. For example, a=255 with
                    // c=128 gives 128, and c=0 clears the pixel.
                    argb[x] = a * c / 255 << 24 | argb[x] & 0xffffff;
                }
            }
            out.setRGB(0, y, w, 1, argb, 0, w);
        }
        return out;
    }

    /** Number of mask pixels that are mostly outside the shape. */
    private static long shapeOutside(Raster mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        long n = 0L;
        int[] cover = new int[w];
        for (int y = 0; y < h; y++) {
            mask.getPixels(0, y, w, 1, cover);
            for (int x = 0; x < w; x++) {
                // Coverage below 128 means the pixel is mostly outside the anti-aliased edge.
                if (cover[x] < 128) n++;
            }
        }
        return n;
    }

    /** Anti-aliased gray coverage mask of the shape over the image frame, top row first. */
    private static Raster shapeMask(Shape clip, double ce, double cf, double ca, double cd, int w, int h) {
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = mask.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AffineTransform t = new AffineTransform();
            // Scale by w/ca and flip y, then translate so the frame's top edge (cf+cd) lands on
            // row 0. The mask rows then line up with the raster rows.
            t.scale(w / ca, -h / cd);
            t.translate(-ce, -(cf + cd));
            g.setTransform(t);
            g.setColor(Color.WHITE);
            g.fill(clip);
        } finally {
            g.dispose();
        }
        return mask.getRaster();
    }

    /** Whether the strips outside the crop box hold any visible, non-whitish pixel (sampled). */
    private static boolean croppedAwayHasContent(BufferedImage bi, int px0, int py0, int px1, int py1) {
        int w = bi.getWidth(), h = bi.getHeight();
        // Strides keep the sampling to about 400 steps per axis, so a large image costs a bounded
        // number of reads.
        int strideX = Math.max(1, w / 400);
        int strideY = Math.max(1, h / 400);
        for (int y = 0; y < py0; y += strideY) {
            if (stripRowHasContent(bi, 0, w, y, strideX)) return true;
        }
        for (int y = py1; y < h; y += strideY) {
            if (stripRowHasContent(bi, 0, w, y, strideX)) return true;
        }
        // The column strips cover only rows py0..py1, because the row strips already covered the
        // rows above and below.
        for (int x = 0; x < px0; x += strideX) {
            if (stripColHasContent(bi, x, py0, py1, strideY)) return true;
        }
        for (int x = px1; x < w; x += strideX) {
            if (stripColHasContent(bi, x, py0, py1, strideY)) return true;
        }
        return false;
    }

    private static boolean stripRowHasContent(BufferedImage bi, int x0, int x1, int y, int strideX) {
        for (int x = x0; x < x1; x += strideX) {
            if (pixelIsContent(bi, x, y)) return true;
        }
        return false;
    }

    private static boolean stripColHasContent(BufferedImage bi, int x, int y0, int y1, int strideY) {
        for (int y = y0; y < y1; y += strideY) {
            if (pixelIsContent(bi, x, y)) return true;
        }
        return false;
    }

    private static boolean pixelIsContent(BufferedImage bi, int x, int y) {
        int argb = bi.getRGB(x, y);
        // A fully transparent pixel never counts as content, whatever its color.
        if ((argb >>> 24 & 0xff) == 0) return false;
        return !isWhitish(argb & 0xffffff);
    }

    /**
     * Uses the image's raw baseline JPEG bytes as they are, when the color space and decode array
     * allow it. Returns false when the image has to be re-encoded.
     */
    private boolean passthrough(PDImageXObject xo, CapturedImage im) {
        try {
            if (!"jpg".equals(xo.getSuffix())) return false;
            COSArray decode = xo.getDecode();
            if (decode != null && decode.size() > 0) return false;
            PDColorSpace cs = xo.getColorSpace();
            int n = cs.getNumberOfComponents();
            String name = cs.getName();
            // Only 1- or 3-component, non-indexed, non-Separation, non-DeviceN JPEGs are passed
            // through, and a decode array excludes them too. These are the cases where the stored
            // bytes show what PDFBox would render.
            if (n != 1 && n != 3 || COSName.INDEXED.getName().equals(name) || "Separation".equals(name)
                    || "DeviceN".equals(name)) {
                return false;
            }
            byte[] raw;
            // stop before DCTDecode to keep the encoded JPEG stream
            try (InputStream in = xo.createInputStream(List.of(COSName.DCT_DECODE.getName()))) {
                raw = in.readAllBytes();
            }
            if (raw == null || raw.length == 0) return false;
            // Progressive JPEGs are re-encoded rather than passed through.
            if (isProgressiveJpeg(raw)) return false;
            im.data = raw;
            im.ext = "jpg";
            return true;
        } catch (Exception e) {
            LOG.log(Level.FINE, "jpeg passthrough failed, will re-encode", e);
            return false;
        }
    }

    /** Walks the JPEG markers up to the first SOF (or SOS) and reports a progressive frame. */
    private static boolean isProgressiveJpeg(byte[] raw) {
        // Scanning starts at 2, past the SOI marker. Fill bytes (FF) and stuffed bytes (00) are
        // skipped one at a time.
        int i = 2;
        while (i + 3 < raw.length) {
            if ((raw[i] & 0xff) != 255) {
                i++;
                continue;
            }
            int marker = raw[i + 1] & 0xff;
            if (marker == 255 || marker == 0) {
                i++;
                continue;
            }
            if (marker == 216 || marker == 217 || (marker >= 208 && marker <= 215)) {
                // SOI, EOI and RSTn carry no length
                i += 2;
                continue;
            }
            // Reaching SOS (218) before any frame header is treated as not progressive.
            if (marker == 218) return false;
            // SOF markers lie in 192..207, excluding DHT (196), JPG (200) and DAC (204). The
            // progressive ones are 194, 198, 202 and 206.
            if (marker >= 192 && marker <= 207 && marker != 196 && marker != 200 && marker != 204) {
                return marker == 194 || marker == 198 || marker == 202 || marker == 206;
            }
            if (i + 4 > raw.length) return false;
            int len = (raw[i + 2] & 0xff) << 8 | raw[i + 3] & 0xff;
            // Other segments are skipped by their big-endian length, which counts its own two
            // bytes.
            i += 2 + len;
        }
        return false;
    }

    /**
     * Encodes the decoded raster: JPEG for an opaque image from a lossy source, otherwise PNG
     * (bilevel sources as a 1-bit image).
     */
    private void encodeDecoded(PDImageXObject xo, BufferedImage bi, CapturedImage im) throws IOException {
        // A page-sized lossy scan that has alpha is flattened over white, so it can take the JPEG
        // path below.
        if (bi.getColorModel().hasAlpha() && isLossySource(xo) && isLikelyPageScan(bi) && coversMostOfPage(im.ca, im.cd)) {
            bi = flattenOverWhite(bi);
        }
        if (!bi.getColorModel().hasAlpha() && isLossySource(xo)) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIOUtil.writeImage(bi, "jpg", bos, 96, opts.jpegQuality);
                byte[] b = bos.toByteArray();
                if (b.length > 0) {
                    im.data = b;
                    im.ext = "jpg";
                    return;
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "jpg re-encode failed, falling back to PNG", e);
            }
        }
        // A bilevel source is redrawn into a 1-bit raster before PNG encoding to keep the file
        // small. Alpha prevents this, since TYPE_BYTE_BINARY has no alpha.
        if (!bi.getColorModel().hasAlpha() && isBilevelSource(xo) && bi.getType() != BufferedImage.TYPE_BYTE_BINARY) {
            BufferedImage bin = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = bin.createGraphics();
            try {
                g.drawImage(bi, 0, 0, null);
            } finally {
                g.dispose();
            }
            bi = bin;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        im.data = bos.toByteArray();
        im.ext = "png";
    }

}
