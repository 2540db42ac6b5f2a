/*
 * Shrinks each page's media box by margins in PDF points and stores the result as the page's crop
 * box, or as its trim box. Margins are looked up per 0-based page index, falling back to default
 * margins. They are stated as seen on the displayed page and remapped through the page rotation
 * before being subtracted. The static helpers build margins from points, millimetres or a
 * four-number string.
 */
package org.brarilio.tools.commons.tools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.tools.commons.misc.StringHelper;

public class PdfCropper {

	public static class Margins {
		public double left, top, right, bottom;
	}

	/**
	 * Any value other than exactly "trimBox" causes the crop box to be written.
	 */
	private String pageBox = "cropBox";
	private Margins defaultMargins = new Margins();
	/**
	 * Keys are 0-based page indexes, counted the same way as in cropPages; an entry replaces the
	 * default margins for that page.
	 */
	private HashMap<Integer, Margins> pageMargins = new HashMap<Integer, Margins>();


	public void setPageMargins(int pageIndex, Margins margins) {
		this.pageMargins.put(pageIndex, margins);
	}

	/**
	 * Passing null resets the defaults to zero margins.
	 */
	public void setDefaultMargins(Margins margins) {
		this.defaultMargins = margins;
		if (this.defaultMargins == null) {
			this.defaultMargins = new Margins();
		}
	}

	public void setPageBox(String pageBox) {
		this.pageBox = pageBox;
	}


	/**
	 * One millimetre is 72/25.4 points, so 10 mm gives about 28.35 pt.
	 */
	public static double mm2pt(double mm) {
		// 72 / 25.4
		return mm * 2.83464567;
	}


	private Margins getPageMargins(int pageIndex) {
		Margins margins = pageMargins.get(pageIndex);
		if (margins == null) {
			margins = defaultMargins;
		}
		if (margins == null) {
			margins = new Margins();
		}
		return margins;
	}

	/**
	 * The rotation is normalised to 0..359, so -90 becomes 270. At 90 the displayed top margin is
	 * cut from the physical left edge, and the other sides shift the same way round. Values that
	 * are not multiples of 90 keep the margins unchanged.
	 */
	private Margins applyRotationToMargins(Margins margins, int rotation) {
		int rot = ((rotation % 360) + 360) % 360;
		Margins m = new Margins();
		switch (rot) {
			case 90: {
				m.left = margins.top;
				m.top = margins.right;
				m.right = margins.bottom;
				m.bottom = margins.left;
				break;
			}
			case 180: {
				m.left = margins.right;
				m.bottom = margins.top;
				m.right = margins.left;
				m.top = margins.bottom;
				break;
			}
			case 270: {
				m.left = margins.bottom;
				m.top = margins.left;
				m.right = margins.top;
				m.bottom = margins.right;
				break;
			}
			default: {
				m.left = margins.left;
				m.top = margins.top;
				m.right = margins.right;
				m.bottom = margins.bottom;
				break;
			}
		}
		return m;
	}

	private void cropPage(PDPage page, int pageIndex) {
		Margins margins = getPageMargins(pageIndex);

		int rotation = page.getRotation();
		Margins physicalMargins = applyRotationToMargins(margins, rotation);

		// The new box is derived from the media box, not from an existing crop box, so repeated
		// runs do not accumulate. Media box 0,0,595,842 with left 10, top 20, right 30, bottom 40
		// at rotation 0 gives 10,40,565,822.
		PDRectangle mediaBox = page.getMediaBox();
		PDRectangle cropBox = new PDRectangle();
		cropBox.setLowerLeftX(mediaBox.getLowerLeftX() + (float)physicalMargins.left);
		cropBox.setLowerLeftY(mediaBox.getLowerLeftY() + (float)physicalMargins.bottom);
		cropBox.setUpperRightX(mediaBox.getUpperRightX() - (float)physicalMargins.right);
		cropBox.setUpperRightY(mediaBox.getUpperRightY() - (float)physicalMargins.top);

		if ("trimBox".equals(pageBox)) {
			page.setTrimBox(cropBox);
		} else {
			page.setCropBox(cropBox);
		}
	}

	/**
	 * Pages are numbered from 0 in document order, matching the keys of pageMargins.
	 */
	public void cropPages(PDDocument doc) {
		int pageIndex = 0;
		for (PDPage page : doc.getPages()) {
			cropPage(page, pageIndex);
			pageIndex += 1;
		}
	}

	public void cropPages(File input, File output) throws IOException {
		try (PDDocument doc = Loader.loadPDF(input)) {
			cropPages(doc);
			doc.save(output);
		}
	}

	public static Margins makeMargins(double left, double top, double right, double bottom) {
		Margins m = new Margins();
		m.left = left;
		m.top = top;
		m.right = right;
		m.bottom = bottom;
		return m;
	}

	public static Margins makeMarginsForMillimeter(double left, double top, double right, double bottom) {
		return makeMargins(mm2pt(left), mm2pt(top), mm2pt(right), mm2pt(bottom));
	}

	/**
	 * Expects four numbers in the order left, top, right, bottom; any other count yields zero
	 * margins.
	 */
	public static Margins marginsForString(String str, boolean isMillimeter) {
		double[] list = StringHelper.parseDoubleList(str);
		if (list.length == 4) {
			if (isMillimeter) {
				return makeMarginsForMillimeter(list[0], list[1], list[2], list[3]);
			} else {
				return makeMargins(list[0], list[1], list[2], list[3]);
			}
		} else {
			return new Margins();
		}
	}

}
