package org.brarilio.tools.commons.misc;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Sanity checks on glyph geometry.
 */
public final class GlyphGeometryGuard {

	/** Hard ceiling factor, relative to the page size. */
	public static final double PAGE_SPANS = 10.0;

	/** Cap on the number of histogram bins. */
	public static final int MAX_HISTOGRAM_BINS = 65536;

	private GlyphGeometryGuard() {
	}

	/**
	 * Wide bounds for a page.
	 *
	 * @param cropBox the page crop box
	 * @return llx, lly, urx, ury, and the hard per-glyph span ceiling
	 */
	public static double[] bounds(PDRectangle cropBox) {
		double llx = cropBox.getLowerLeftX();
		double lly = cropBox.getLowerLeftY();
		double urx = cropBox.getUpperRightX();
		double ury = cropBox.getUpperRightY();
		// The margin is ten times the larger page side, with the side taken as at least 1 pt.
		// Example: a 612x792 box gives limit 7920, so x may range from -7920 to 8532.
		double limit = PAGE_SPANS * Math.max(1.0, Math.max(Math.abs(urx - llx), Math.abs(ury - lly)));
		return new double[] {Math.min(llx, urx) - limit, Math.min(lly, ury) - limit,
				Math.max(llx, urx) + limit, Math.max(lly, ury) + limit, limit};
	}

	/**
	 * Check whether a glyph placement is unusable.
	 *
	 * @param trm the text rendering matrix the glyph was drawn with
	 * @param displacement the glyph displacement vector (null means 0)
	 * @param bounds the output of {@link #bounds(PDRectangle)}
	 * @return true when the glyph should be skipped entirely
	 */
	public static boolean isAbsurd(Matrix trm, Vector displacement, double[] bounds) {
		double dispX = displacement == null ? 0 : displacement.getX();
		double dispY = displacement == null ? 0 : displacement.getY();
		return isAbsurd(trm.getScaleX(), trm.getShearY(), trm.getShearX(), trm.getScaleY(),
				trm.getTranslateX(), trm.getTranslateY(), dispX, dispY, bounds);
	}

	/**
	 * Primitive-value form for callers that cannot produce a PDFBox {@link Matrix}.
	 */
	public static boolean isAbsurd(double a, double b, double c, double d, double e, double f,
			double dispX, double dispY, double[] bounds) {
		double limit = bounds[4];
		double advX = a * dispX + c * dispY;
		double advY = b * dispX + d * dispY;
		// NaN fails every comparison, so a NaN matrix counts as absurd. The checks are the origin
		// against the widened box, each axis scale, and the transformed advance, each held to the
		// limit.
		boolean sane = e >= bounds[0] && e <= bounds[2]
				&& f >= bounds[1] && f <= bounds[3]
				&& Math.hypot(a, b) <= limit
				&& Math.hypot(c, d) <= limit
				&& Math.hypot(advX, advY) <= limit;
		return !sane;
	}

	/**
	 * Number of histogram bins that fits within {@value #MAX_HISTOGRAM_BINS}.
	 *
	 * @param left coordinate of the first bin
	 * @param right coordinate beyond the last bin
	 * @param binPt bin size in points
	 * @return bin count in [1, {@value #MAX_HISTOGRAM_BINS}], or -1 when the span
	 *         is unusable (NaN, infinite, or beyond the cap)
	 */
	public static int histogramBins(double left, double right, double binPt) {
		double n = Math.ceil((right - left) / binPt);
		// Inverted comparison so that NaN also fails the test and is rejected
		if (!(n <= MAX_HISTOGRAM_BINS)) {
			return -1;
		}
		// A zero or negative span is clamped to one bin; only a count above the cap, NaN or
		// positive infinity is rejected, while negative infinity is clamped to one bin as well.
		return Math.max(1, (int) n);
	}

}
