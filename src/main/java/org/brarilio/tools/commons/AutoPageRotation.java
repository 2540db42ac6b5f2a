package org.brarilio.tools.commons;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Turns pages so that their text reads upright. {@link #analyze()} counts the characters of each
 * page per text direction (0, 90, 180, 270, in unrotated page space), {@link #updateRotations()}
 * then sets /Rotate of each page to its dominant direction.
 */
public class AutoPageRotation {

	/** A page needs at least this many characters before its rotation is changed. */
	private static final int MIN_CHARS = 20;

	/** The dominant direction must hold at least this share of the page's characters. */
	private static final double MIN_SHARE = 0.6;

	private final PDDocument doc;

	/** Per page the character count of the directions 0, 90, 180 and 270; none until analyzed. */
	private int[][] counts = new int[0][];

	public AutoPageRotation(PDDocument doc) {
		this.doc = doc;
	}

	/**
	 * Counts only; the order of text positions does not matter, so position sorting is turned off
	 * below. Calling it again replaces all counts.
	 */
	public void analyze() throws IOException {
		int[][] pageCounts = new int[doc.getNumberOfPages()][4];
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void processTextPosition(TextPosition text) {
				String unicode = text.getUnicode();
				// Spaces carry no direction worth counting; the positions are not kept, so no text
				// is written out.
				if (unicode == null || unicode.isBlank()) {
					return;
				}
				int dir = Math.round(text.getDir()) % 360;
				// Rounds to the nearest quarter turn: 89 gives (89 + 45) / 90 = 1, and 320 gives
				// 365 / 90 = 4, which % 4 wraps back to 0.
				pageCounts[getCurrentPageNo() - 1][(dir + 45) / 90 % 4]++;
			}
		};
		stripper.setSortByPosition(false);
		stripper.writeText(doc, new StringWriter());
		counts = pageCounts;
	}

	/** The rotation that makes page {@code index} upright, or -1 when the text decides nothing. */
	private int rotation(int index) {
		int[] c = counts[index];
		int total = 0;
		int best = 0;
		for (int i = 0; i < 4; i++) {
			total += c[i];
			// Strict comparison, so a tie keeps the lower direction.
			if (c[i] > c[best]) {
				best = i;
			}
		}
		// With 30 characters, 17 in the best direction is below 0.6 * 30 = 18, so the page is left
		// as it is.
		if (total < MIN_CHARS || c[best] < MIN_SHARE * total) {
			return -1;
		}
		return best * 90;
	}

	/**
	 * Text running upwards (direction 90) reads upright once the page is shown turned clockwise by
	 * 90 degrees, so /Rotate takes the direction itself.
	 */
	public void updateRotations() {
		// Before analyze() counts is empty, so no page is touched.
		for (int i = 0; i < counts.length; i++) {
			int rotation = rotation(i);
			if (rotation < 0) {
				continue;
			}
			PDPage page = doc.getPage(i);
			if (page.getRotation() != rotation) {
				page.setRotation(rotation);
			}
		}
	}
}
