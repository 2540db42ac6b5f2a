package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/**
 * Detects and removes the skew of a scanned page.
 * <p>
 * The skew is found from the dark pixels of a rendering, projected onto the direction of every
 * candidate angle: the angle whose projection profile is sharpest wins. An angle that does not
 * clearly improve on the straight page is left alone.
 */
public class ScanPageStraighten {

    /** Long side of the scan the page is rendered at. */
    static public final int RENDER_SIDE = 1200;

    /** Largest skew searched for, in degrees. */
    static public final double MAX_ANGLE = 15d;

    /** Smallest skew that is corrected, in degrees. */
    static public final double MIN_ANGLE = 0.1d;

    /** Fewest dark pixels needed to measure the skew. */
    static public final int MIN_POINTS = 400;

    /** What share of the page a scan has to cover. */
    static public final double SCAN_IMAGE_SHARE = 0.9d;

    /**
     * Accumulates the area the images on a page cover, together.
     */
    final static class ImageCoverage extends PDFStreamEngine {

        private PDRectangle box;
        private final ArrayList<double[]> rects = new ArrayList<> ();

        ImageCoverage() {
            addOperator(new Save(this));
            addOperator(new Restore(this));
            addOperator(new Concatenate(this));
            // Do either counts an image or walks into a form, so images inside forms are counted
            // with the form's matrix applied.
            addOperator(new OperatorProcessor(this) {
                @Override
                public void process(final Operator operator, final List<COSBase> operands) throws IOException {
                    if (operands.isEmpty() || !(operands.get(0) instanceof COSName)) return;
                    final COSName name = (COSName) operands.get(0);
                    final PDXObject xobject = getContext().getResources ().getXObject(name);
                    if (xobject instanceof PDImageXObject) {
                        addImage();
                    } else if (xobject instanceof PDFormXObject) {
                        getContext().showForm((PDFormXObject) xobject);
                    }
                }
                @Override
                public String getName() {
                    return "Do";
                }
            });
            // An inline image is counted without reading its data; it is placed through the CTM
            // just as an XObject is.
            addOperator(new OperatorProcessor(this) {
                @Override
                public void process(final Operator operator, final List<COSBase> operands) {
                    addImage();
                }
                @Override
                public String getName() {
                    return "BI";
                }
            });
        }

        private void addImage() {
            final Matrix m = getGraphicsState().getCurrentTransformationMatrix();
            // an image occupies the unit square drawn onto
            final float[][] corners = {{0f, 0f}, {1f, 0f}, {0f, 1f}, {1f, 1f}};
            double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
            for (final float[] p : corners) {
                final double x = m.getScaleX() * p[0] + m.getShearX() * p[1] + m.getTranslateX();
                final double y = m.getShearY() * p[0] + m.getScaleY() * p[1] + m.getTranslateY();
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
            }
            // only the part inside the crop box counts
            x0 = Math.max(x0, box.getLowerLeftX());
            y0 = Math.max(y0, box.getLowerLeftY());
            x1 = Math.min(x1, box.getUpperRightX());
            y1 = Math.min(y1, box.getUpperRightY());
            if (x1 > x0 && y1 > y0) rects.add(new double[] {x0, y0, x1, y1});
        }

        double coveredShare(final PDPage page) {
            box = page.getCropBox();
            rects.clear();
            final double boxArea = (double) box.getWidth() * box.getHeight();
            if (boxArea <= 0) return 0;
            try {
                processPage(page);
            } catch (final Exception e) {
                // a page that cannot be read counts as not covered
                return 0;
            }
            // Overlapping images are counted only once, so the share never goes above 1.
            return unionArea(rects) / boxArea;
        }

    }

    /** The area the union of the rectangles covers. */
    static double unionArea(final List<double[]> rects) {
        if (rects.isEmpty()) return 0;
        // The edges of the rectangles cut the x axis into slabs; inside each slab the y ranges of
        // the rectangles spanning it are merged and their length is multiplied by the slab width.
        final double[] xs = new double[rects.size() * 2];
        for (int i = 0; i < rects.size(); i++) {
            xs[2 * i] = rects.get(i)[0];
            xs[2 * i + 1] = rects.get(i)[2];
        }
        Arrays.sort(xs);
        double covered = 0;
        final ArrayList<double[]> ranges = new ArrayList<> ();
        for (int i = 0; i + 1 < xs.length; i++) {
            final double left = xs[i], right = xs[i + 1];
            // Duplicate x edges give empty slabs, which are skipped.
            if (right <= left) continue;
            ranges.clear();
            for (final double[] r : rects) {
                if (r[0] <= left && r[2] >= right) {
                    ranges.add(new double[] {r[1], r[3]});
                }
            }
            if (ranges.isEmpty()) continue;
            ranges.sort((a, b) -> Double.compare(a[0], b[0]));
            double length = 0, start = ranges.get(0)[0], end = ranges.get(0)[1];
            for (final double[] range : ranges) {
                if (range[0] > end) {
                    length += end - start;
                    start = range[0];
                    end = range[1];
                } else {
                    end = Math.max(end, range[1]);
                }
            }
            length += end - start;
            covered += (right - left) * length;
        }
        return covered;
    }

    /** The share of the crop box that the images on the page cover. */
    static public double imageCoverage(final PDPage page) {
        return new ImageCoverage().coveredShare(page);
    }

    /** True if the images on the page cover at least {@link #SCAN_IMAGE_SHARE} of it, i.e. the page is a scan. */
    static public boolean isScanPage(final PDPage page) {
        return imageCoverage(page) >= SCAN_IMAGE_SHARE;
    }

    /** Otsu's threshold of a 256-bin grey-level histogram. */
    static int otsu(final int[] hist, final int total) {
        long sum = 0;
        // Total intensity of the whole image, used to get the foreground mean without going over
        // the pixels a second time.
        for (int i = 0; i < 256; i++) sum += (long) i * hist[i];
        double sumB = 0, best = 0;
        long wB = 0;
        int threshold = 128;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            final long wF = total - wB;
            if (wF == 0) break;
            sumB += (double) t * hist[t];
            final double mB = sumB / wB, mF = (sum - sumB) / wF;
            // Between-class variance without the division by total squared, which does not change
            // which threshold wins.
            final double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > best) { best = between; threshold = t; }
        }
        return threshold;
    }

    /**
     * The dark pixels of the scan.
     * @return {xs, ys, {width, height}} or null if there are too few or too many dark pixels to tell
     */
    static float[][] darkPoints(final BufferedImage img) {
        final int w = img.getWidth(), h = img.getHeight();
        final int[] gray = new int[w * h];
        final int[] hist = new int[256];
        final int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                final int rgb = row[x];
                // BT.601 luma
                final int g = ((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114;
                final int v = g / 1000;
                gray[y * w + x] = v;
                hist[v]++;
            }
        }
        // keep the black ink, whatever the rest of the scan looks like
        final int threshold = Math.min(otsu(hist, w * h), 200);
        int count = 0;
        for (final int g : gray) if (g <= threshold) count++;
        // too few to tell, or too many to be text on a light page
        if (count < MIN_POINTS || count > gray.length * 0.5) return null;
        final float[] xs = new float[count], ys = new float[count];
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (gray[y * w + x] <= threshold) { xs[n] = x; ys[n] = y; n++; }
            }
        }
        return new float[][] {xs, ys, {w, h}};
    }

    /**
     * Projects the points onto vectors perpendicular to the given angle.
     * @return sum of squares of bin value differences from histogram of projections
     */
    static double profileScore(final float[][] pts, final double deg) {
        final double rad = Math.toRadians(deg), c = Math.cos(rad), s = Math.sin(rad);
        final float[] xs = pts[0], ys = pts[1];
        // The bins cover every projection both ways from the offset: |y*c - x*s| is at most w + h,
        // and the extra bins leave room for the neighbour index.
        final int size = ((int) Math.ceil(pts[2][0] + pts[2][1])) * 2 + 4;
        final int offset = size / 2;
        final double[] bins = new double[size];
        // linear distribution across two bins to smooth out subpixel noise
        for (int i = 0; i < xs.length; i++) {
            final double v = ys[i] * c - xs[i] * s  + offset;
            final double f = v - (int) v;
            // A point at 10.3 adds 0.7 to bin 10 and 0.3 to bin 11.
            bins[(int) v] += (1 - f);
            bins[((int) v) + 1] += f;
        }
        double score = 0;
        // Text lines that line up with the angle give sharp steps between neighbouring bins, and
        // squaring the differences rewards those steps.
        for (int b = 1; b < size; b++) {
            final double d = bins[b] - bins[b - 1];
            score += d * d;
        }
        return score;
    }

    private static double[] search(final float[][] pts, final double from, final double to, final double step) {
        double best = 0, bestScore = -1;
        // The small epsilon lets the last angle count even when adding step builds up rounding
        // error.
        for (double a = from; a <= to + 1e-9; a += step) {
            final double sc = profileScore(pts, a);
            if (sc > bestScore) { bestScore = sc; best = a; }
        }
        return new double[] {best, bestScore};
    }

    /**
     * The skew angle in degrees whose projection profile is sharpest.
     * @return 0 if nothing clear enough stands out
     */
    static double bestAngle(final float[][] pts) {
        final double[] coarse = search(pts, -MAX_ANGLE, MAX_ANGLE, 0.5);
        // A best angle at the very edge of the range most likely lies outside it, so it is not
        // trusted.
        if (Math.abs(coarse[0]) >= MAX_ANGLE) return 0d;
        // The fine search covers one coarse step on each side, at 0.05 degree steps.
        final double[] fine = search(pts, coarse[0] - 0.5, coarse[0] + 0.5, 0.05);
        final double straight = profileScore(pts, 0);
        // too small to correct, or not clearly better than the straight page
        if (Math.abs(fine[0]) < MIN_ANGLE || fine[1] < straight * 1.05) return 0d;
        return Math.round(fine[0] * 100d) / 100d;
    }

    /**
     * Rendered and measured page's skew in degrees.
     * @throws IOException if the scan page cannot be read
     */
    static public double detectAngle(final PDFRenderer renderer, final PDPage page, final int pageIndex) throws IOException {
        final PDRectangle box = page.getCropBox();
        // With a page rotated 90 or 270 degrees, the rendered width and height are swapped.
        final boolean turned = page.getRotation() % 180 != 0;
        final float width = turned ? box.getHeight() : box.getWidth();
        final float height = turned ? box.getWidth() : box.getHeight();
        final float scale = RENDER_SIDE / Math.max(width, height);
        final BufferedImage img = renderer.renderImage(pageIndex, scale, ImageType.RGB);
        final float[][] pts = darkPoints(img);
        return pts == null ? 0d : bestAngle(pts);
    }

    /**
     * Turns the page content by the angle around the centre of the crop box.
     * <p>
     * The content stream is wrapped in a rotating transformation, so every image keeps its own
     * resolution.
     * @throws IOException if the document cannot be edited
     */
    static public void applyAngle(final PDDocument doc, final PDPage page, final double deg) throws IOException {
        final double rad = Math.toRadians(deg), c = Math.cos(rad), s = Math.sin(rad);
        final PDRectangle box = page.getCropBox();
        // the centre of the area shown, which stays in place
        final double cx = box.getLowerLeftX() + box.getWidth() / 2d;
        final double cy = box.getLowerLeftY() + box.getHeight() / 2d;
        // x' = c*x - s*y + tx, y' = s*x + c*y + ty
        final double tx = cx - c * cx + s * cy;
        final double ty = cy - s * cx - c * cy;
        try (
            PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.PREPEND, true)
        ) {
            // The save here is matched by the restore appended at the end, so the rotation applies
            // to all existing content only.
            cs.saveGraphicsState();
            // a positive angle turns the content counter-clockwise
            cs.transform(new Matrix((float) c, (float) s, (float) -s, (float) c, (float) tx, (float) ty));
        }
        try (
            PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true)
        ) {
            cs.restoreGraphicsState();
        }
    }

}
