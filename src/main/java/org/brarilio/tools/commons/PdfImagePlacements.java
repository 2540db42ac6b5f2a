package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.util.Matrix;

/**
 * All image placements of a PDF: for every page every usage of an image XObject (its CTM), and the shared
 * orientation information per image XObject - gathered with a single content stream traversal, without decoding
 * a single pixel.
 * <p>
 * The orientation is shared by all placements of one image XObject. Images that are placed with different
 * orientations get the orientation {@link #MIXED}.
 */
final class PdfImagePlacements {

	/**
	 * Orientation value for images placed with different orientations, or on a page whose content stream could
	 * not be processed.
	 */
	static final int MIXED = -1;

	/**
	 * One usage of an image XObject on a page: the image XObject stream, the CTM the image is drawn with and the
	 * resources the XObject is referenced by (page or the form XObject in which the Do operator occurs).
	 */
	static final class Placement {
		final COSStream image;
		final Matrix ctm;
		final PDResources resources;

		Placement(final COSStream image, final Matrix ctm, final PDResources resources) {
			this.image = image;
			this.ctm = ctm;
			this.resources = resources;
		}
	}

	/**
	 * Keyed by object identity, not by equals, so two distinct streams with equal content keep
	 * separate orientations.
	 */
	private final Map<COSBase, Integer> orientations = new IdentityHashMap<>();
	private final List<List<Placement>> pagePlacements = new ArrayList<>();
	private final List<Integer> pageRotations = new ArrayList<>();

	private PdfImagePlacements() {
	}

	static PdfImagePlacements collect(final PDDocument doc) {
		final PdfImagePlacements p = new PdfImagePlacements();
		// One engine serves all pages; every form usage is traversed, so each page gets all of its
		// placements.
		final var engine = p.new Engine();
		for (final var page : doc.getPages()) {
			// A fresh list per page; the list object itself is stored in pagePlacements, so it
			// must never be cleared and reused.
			engine.placements = new ArrayList<>();
			try {
				engine.rotation = page.getRotation();
				engine.processPage(page);
			} catch (IOException | RuntimeException | StackOverflowError e) {
				// a misbehaving content stream must not break the orientation handling: mark the images of
				// the page as mixed (left unchanged) and drop the placement information of the page
				p.markPageImagesMixed(page);
				// Placements gathered before the failure are discarded, so a failed page always
				// contributes an empty list.
				engine.placements = new ArrayList<>();
			}
			// Added for every page, including failed ones, so list index i always matches page
			// index i.
			p.pagePlacements.add(engine.placements);
			p.pageRotations.add(engine.rotation);
		}
		return p;
	}

	/**
	 * All placements, one (possibly empty) list per page in page order.
	 */
	List<List<Placement>> getPagePlacements() {
		return pagePlacements;
	}

	/**
	 * The page rotation in degrees of the page with the given index.
	 */
	int getPageRotation(final int pageIndex) {
		return pageRotations.get(pageIndex);
	}

	/**
	 * The shared orientation of an image XObject stream: 1-8, {@link #MIXED}, or 0 if unknown.
	 */
	int getOrientation(final COSBase imageStream) {
		final Integer o = orientations.get(imageStream);
		return o == null ? 0 : o;
	}

	/**
	 * Registers the orientation of one placement of an image XObject. Contradicting orientations make the image
	 * MIXED.
	 */
	private void add(final COSBase image, final int orientation) {
		// Once MIXED, an image stays MIXED: a later orientation differs from -1 and only writes
		// MIXED again.
		final Integer old = orientations.get(image);
		if (old == null) {
			orientations.put(image, orientation);
		} else if (old != orientation) {
			orientations.put(image, MIXED);
		}
	}

	/**
	 * Marks the XObjects of a page whose content stream could not be processed as MIXED: such an image must not
	 * be changed, because the orientation of its placements can not be known.
	 */
	private void markPageImagesMixed(final PDPage page) {
		final PDResources res = page.getResources();
		if (res == null) {
			return;
		}
		final COSDictionary xobjects = res.getCOSObject().getCOSDictionary(COSName.XOBJECT);
		if (xobjects == null) {
			return;
		}
		// Only direct page XObjects are marked; images reached solely through form XObjects keep
		// any orientation already recorded.
		for (final COSName n : xobjects.keySet()) {
			if (xobjects.getDictionaryObject(n) instanceof COSStream) {
				orientations.put(xobjects.getDictionaryObject(n), MIXED);
			}
		}
	}

	/**
	 * Maps a CTM (and the page rotation) of a placement of an image XObject to one of the 8 orientations, based
	 * on the directions of the image's column and row axes. The orientation is independent of the translation
	 * and the size. Sheared or otherwise skewed placements are {@link #MIXED}, placements squashed to an empty
	 * rectangle 0.
	 */
	static int orientationOf(final Matrix m, final int rotation) {
		// q and r are negated so that the image row axis (p, q) and column axis (r, s) are
		// expressed with y pointing down, as in image pixel space.
		double p = m.getScaleX();
		double q = -m.getShearY();
		double r = -m.getShearX();
		double s = m.getScaleY();

		// 0,±90,±180,±270 are converted to 0-3 quarter turns
		var realRotation = Math.round(rotation / 90f);
		// floorMod keeps the count in 0-3 for negative rotations as well, e.g. -90 gives -1, which
		// becomes 3.
		realRotation = Math.floorMod(realRotation, 4);

		// Each pass turns both axis vectors by 90 degrees, e.g. (p, q) = (1, 0) becomes (0, 1).
		for (int i = 0; i < realRotation; i++) {
			// rotate anti clock wise
			double t = p;
			p = -q;
			q = t;
			t = r;
			r = -s;
			s = t;
		}

		// u and v take the values ±1 for the x direction and ±2 for the y direction; 0 means
		// off-axis or zero length.
		final int u = axis(p, q);
		final int v = axis(r, s);
		if (u == 0 || v == 0) {
			// skewed or degenerated: does not fit into the rectangle model, keep it unchanged. Exception: a
			// horizontal or vertical squashing to an empty rectangle, which is still an axis aligned placement
			return (p == 0 && q == 0) || (r == 0 && s == 0) ? 0 : MIXED;
		}
		// u * 10 + v encodes each valid pair uniquely, e.g. u = 1, v = 2 gives 12, which is
		// orientation 1, and u = 2, v = 1 gives 21, which is 5. Pairs where both axes share one
		// direction (such as 11) fall to MIXED.
		return switch (u * 10 + v) {
		case 12 -> 1;
		case -8 -> 2;
		case -12 -> 3;
		case 8 -> 4;
		case 21 -> 5;
		case 19 -> 6;
		case -21 -> 7;
		case -19 -> 8;
		default -> MIXED;
		};
	}

	private static int axis(final double x, final double y) {
		// allow for a little inaccuracies of a real world CTM
		final double ax = Math.abs(x), ay = Math.abs(y);
		// The tolerance is relative: for x = 1000 the off-axis component may be at most 1. The
		// test ax > 0 rejects a zero vector.
		if (ay <= ax * 1e-3 && ax > 0) {
			return x > 0 ? 1 : -1;
		}
		if (ax <= ay * 1e-3 && ay > 0) {
			return y > 0 ? 2 : -2;
		}
		return 0;
	}

	/**
	 * Applies an image orientation to the image data: 2-8 = transposed and/or mirrored, so that the result is
	 * the image in normal orientation; any other value leaves the image unchanged.
	 */
	static BufferedImage transform(final BufferedImage image, final int orientation) {
		if (orientation < 2 || orientation > 8) {
			return image;
		}
		final int w = image.getWidth(), h = image.getHeight();
		// For 5-8 the width and height of the destination swap.
		final boolean swap = orientation >= 5; // 5-8 transpose. which includes 90 / 270 degrees rotation
		final ColorModel cm = image.getColorModel();
		final Raster src = image.getRaster();
		final WritableRaster dst = src.createCompatibleWritableRaster(swap ? h : w, swap ? w : h);
		// The pixel buffer is reused across calls, so only one array is allocated for the whole
		// image.
		Object px = null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px = src.getDataElements(x, y, px);
				// 2 horizontal mirror, 3 rotate 180, 4 vertical mirror, 5 transpose, 6 rotate 90, 7 transverse,
				// 8 rotate 270
				final int dx, dy;
				switch (orientation) {
				case 2 -> {
					dx = w - 1 - x;
					dy = y;
				}
				case 3 -> {
					dx = w - 1 - x;
					dy = h - 1 - y;
				}
				case 4 -> {
					dx = x;
					dy = h - 1 - y;
				}
				case 5 -> {
					dx = y;
					dy = x;
				}
				case 6 -> {
					dx = h - 1 - y;
					dy = x;
				}
				case 7 -> {
					dx = h - 1 - y;
					dy = w - 1 - x;
				}
				default -> {
					dx = y;
					dy = w - 1 - x;
				}
				}
				dst.setDataElements(dx, dy, px);
			}
		}
		// The source colour model is reused because the raster is compatible with it; passing null
		// properties discards any image properties.
		return new BufferedImage(cm, dst, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * Content stream traversal that only records the image XObject placements, without decoding anything.
	 */
	private final class Engine extends PDFStreamEngine {
		int rotation;

		// the placements of the page that is currently processed, see getPagePlacements()
		List<Placement> placements = new ArrayList<>();

		Engine() {
			// track the current transformation matrix
			addOperator(new Concatenate(this));
			addOperator(new Save(this));
			addOperator(new Restore(this));
			// take the image placements at the Do operator, without decoding anything
			addOperator(new DrawObject(this) {
				@Override
				public void process(final Operator operator, final List<COSBase> operands) throws IOException {
					if (operands.isEmpty() || !(operands.get(0) instanceof final COSName objectName)) {
						return;
					}
					final PDResources res = getResources();
					final COSDictionary xobjects = res == null ? null
							: res.getCOSObject().getCOSDictionary(COSName.XOBJECT);
					final COSBase xobj = xobjects == null ? null : xobjects.getDictionaryObject(objectName);
					if (!(xobj instanceof final COSStream stream)) {
						return;
					}
					final Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
					if (COSName.IMAGE.equals(stream.getCOSName(COSName.SUBTYPE))) {
						final int o = orientationOf(ctm, rotation);
						if (o != 0) {
							add(stream, o);
						}
						// Clones the CTM because the graphics state matrix changes as processing
						// continues.
						placements.add(new Placement(stream, ctm.clone(), res));
					} else if (COSName.FORM.equals(stream.getCOSName(COSName.SUBTYPE))) {
						// the content of the form XObject is processed for its image placements on every usage,
						// so that every placement is recorded for its page
						super.process(operator, operands);
					}
				}
			});
		}
	}
}
