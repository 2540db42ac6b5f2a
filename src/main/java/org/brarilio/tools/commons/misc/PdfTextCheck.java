package org.brarilio.tools.commons.misc;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

/**
 * Checks whether a PDF contains real text.
 */
public final class PdfTextCheck {

	/** How much time the PDF text check may take, in milliseconds. */
	public static final long MILLIS = 5000;
	/** How much time the PDF text check may take for PDFs with text, in milliseconds. */
	public static final long MILLIS_TEXT_FOUND = 1000;

	/** A page image is almost full page if it covers at least this share of the page area. */
	static final double SCAN_IMAGE_SHARE = 0.75;

	/** Maximum number of words for scan detection. */
	private static final int SCAN_MAX_WORDS = 80;
	/** Maximum number of non-whitespace characters for scan detection. */
	private static final int SCAN_MAX_CHARS = 600;

	/** A page has at least that many line-height images to call it a bitmap text scan. */
	static final int BITMAP_TEXT_IMAGES = 20;

	/** Images at most that high are line-like. */
	static final double BITMAP_TEXT_MAX_HEIGHT = 40;

	/** Minimum share of scanned pages to consider a document as scanned. */
	static final double SCANNED_SHARE = 0.9;

	/**
	 * A page is unreadable if at least that share of its text falls into the Unicode private
	 * use area and other meaningless character types.
	 */
	static final double UNREADABLE_SHARE = 0.1;

	/** Runs of whitespace characters. */
	private static final Pattern BLANKS = Pattern.compile("[\\s\\p{Z}]+");

	/** Symbol letters like icons and bullet points. */
	private static final Pattern SYMBOLS =
			Pattern.compile("[\\x{E000}-\\x{F8FF}\\x{2700}-\\x{27BF}\\x{25A0}-\\x{25FF}]");

	private PdfTextCheck() {
	}

	/**
	 * The result of the text-check.
	 */
	public static final class Result {

		/** Total number of pages of the PDF. */
		public final int pages;
		/** Total number of pages checked. */
		public final int checked;
		/** Number of checked pages without text. */
		public final int withoutText;
		/** Number of checked pages which are not real text pages, i.e., scans with little text. */
		public final int scans;
		/** Number of checked text pages with text as bitmap, i.e., text layer ("OCR") scanned pages. */
		public final int ocrLayerScans;
		/**
		 * Number of checked pages with unreadable text, i.e., text broken up into the Unicode
		 * private use area and other kinds of characters not usually seen in text.
		 */
		public final int unreadablePages;

		Result(
				final int pages,
				final int checked,
				final int withoutText,
				final int scans,
				final int ocrLayerScans) {
			this(pages, checked, withoutText, scans, ocrLayerScans, 0);
		}

		Result(
				final int pages,
				final int checked,
				final int withoutText,
				final int scans,
				final int ocrLayerScans,
				final int unreadablePages) {
			this.pages = pages;
			this.checked = checked;
			this.withoutText = withoutText;
			this.scans = scans;
			this.ocrLayerScans = ocrLayerScans;
			this.unreadablePages = unreadablePages;
		}

		/**
		 * Should be called if {@link #complete()} is {@code true} or {@link #scanned()} is {@code true}.
		 *
		 * @return Probably a scan with a text layer ("OCR")?
		 */
		public boolean ocrLayer() {
			// Pages that have text and are not scans with little text; the same count the check
			// method uses to decide early stopping.
			final int realText = this.checked - this.withoutText - this.scans;
			// A document whose checked pages all lack text is never treated as scanned here, so
			// the OCR verdict is not suppressed for it.
			final boolean scannedNow = this.pages > 0 && this.withoutText < this.checked
					&& isScanned(this.pages, realText);
			// Requires at least 90% of the real text pages to be OCR layer scans, e.g. 9 of 10
			// real text pages; zero OCR pages never count, even with no real text.
			return !scannedNow && !unreadableText() && this.ocrLayerScans > 0
					&& this.ocrLayerScans >= SCANNED_SHARE * realText;
		}

		/**
		 * Should be called if {@link #complete()} is {@code true} or {@link #scanned()} is {@code true}.
		 *
		 * @return The document text is unreadable; it is broken up into the Unicode private use area
		 *         and other kinds of characters not usually seen in text pages.
		 */
		public boolean unreadableText() {
			final int realText = this.checked - this.withoutText - this.scans;
			final boolean scannedNow = this.pages > 0 && this.withoutText < this.checked
					&& isScanned(this.pages, realText);
			// Unreadable needs at least 90% of the real text pages, e.g. 18 of 20; a scanned
			// document is never reported as unreadable.
			return !scannedNow && this.unreadablePages > 0
					&& this.unreadablePages >= SCANNED_SHARE * realText;
		}

		/**
		 * @return All pages were checked?
		 */
		public boolean complete() {
			return this.checked == this.pages;
		}

		/**
		 * @return Is the document definitely without text?
		 *         If {@code null}, it is undecided, e.g., if not all pages were checked.
		 */
		public Boolean noText() {
			if (complete()) {
				// An empty document (zero pages) is not "without text"; it needs at least one page
				// and all pages textless.
				return this.pages > 0 && this.withoutText == this.pages;
			} else {
				// At least one page with text, then we know there is text
				return this.withoutText < this.checked ? Boolean.FALSE : null;
			}
		}

		/**
		 * Note: Is {@code false} regardless of completeness if {@link #noText()} is {@code true}.
		 *
		 * @return Is the document definitely a scan without a true text layer?
		 *         If {@code null}, it is undecided, e.g., if not all pages were checked.
		 */
		public Boolean scanned() {
			final int realText = this.checked - this.withoutText - this.scans;
			if (complete()) {
				return !noText() && isScanned(this.pages, realText);
			} else {
				// While incomplete, only a "not scanned" answer is certain; a
				// still-scanned-looking count may change with more pages.
				return isScanned(this.pages, realText) ? null : Boolean.FALSE;
			}
		}

	}

	/**
	 * @param pdf A PDF.
	 * @return Text check result.
	 * @throws IOException If an I/O error occurs.
	 */
	public static Result check(final File pdf) throws IOException {
		return check(pdf, MILLIS, MILLIS_TEXT_FOUND);
	}

	/**
	 * @param pdf A PDF.
	 * @param maxMillis How much time the PDF text check may take, in milliseconds.
	 * @param maxMillisTextFound How much time the PDF text check may take for PDFs with text,
	 *        in milliseconds.
	 * @return Text check result.
	 * @throws IOException If an I/O error occurs.
	 */
	public static Result check(
			final File pdf, final long maxMillis, final long maxMillisTextFound) throws IOException {
		final long[] start = new long[1];
		// Index 1 counts pages with any text, so pages without text are derived as checked minus
		// index 1.
		final int[] counts = new int[5]; // Checked, with text, scans, OCR layer scans, unreadable
		final int[] pages = new int[1];

		final PageTextStripper stripper = new PageTextStripper() {

			@Override
			protected void endPage(final PDPage page) throws IOException {
				counts[0]++;

				final String text = this.pageText.toString();
				if (!text.isBlank()) {
					// This page has text
					counts[1]++;

					if (isScanWithLittleText(text, page)) {
						// A scan with little text
						counts[2]++;
					} else {
						if (isOcrLayerScan(page, this.visibleChars, this.invisibleChars)) {
							// An "OCR text layer" scan
							counts[3]++;
						}
						if (isUnreadableText(text)) {
							counts[4]++;
						}
					}
				}

				final long used = System.currentTimeMillis() - start[0];
				// The long limit always applies; the short one applies only once the pages seen so
				// far already rule out a scan, so text documents stop early and likely scans get
				// more time.
				if (used > maxMillis
						|| (!isScanned(pages[0], counts[1] - counts[2])
								&& used > maxMillisTextFound)) {
					// Stop the check
					throw new TimeUp();
				}
			}

		};

		final Writer nullOut = Writer.nullWriter();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			pages[0] = doc.getNumberOfPages();
			// The clock starts after loading, so parsing the file does not count against the
			// limits.
			start[0] = System.currentTimeMillis();
			try {
				stripper.writeText(doc, nullOut);
			} catch (final TimeUp ignored) {
				// Time is up
				return new Result(pages[0], counts[0], counts[0] - counts[1], counts[2], counts[3], counts[4]);
			}
			// On completion every page counts as checked; pages the stripper never reached are
			// counted as without text.
			return new Result(pages[0], pages[0], pages[0] - counts[1], counts[2], counts[3], counts[4]);
		}
	}

	/**
	 * @param text Text
	 * @return Is the text mostly from the unicode private character area and other characters
	 *         not usually seen in text pages?
	 */
	public static boolean isUnreadableText(final String text) {
		int all = 0;
		int bad = 0;
		int readable = 0;
		// Walks by code point so surrogate pairs count as one character; s is set before the
		// increment runs.
		for (int i = 0, s = 0; i < text.length(); i += s) {
			final int c = text.codePointAt(i);
			s = Character.charCount(c);
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				continue;
			}
			all++;
			// Control characters, the replacement character and most of the private use area count
			// as bad; F000 to F0FF is left out of it.
			if (Character.getType(c) == Character.CONTROL
					|| c == 0xFFFD // Replacement character
					|| (0xF100 <= c && c <= 0xF8FF) // Private use
					|| (0xE000 <= c && c < 0xF000)) { // Private use
				bad++;
				continue;
			}
			if (Character.isLetterOrDigit(c)
					&& (c < 0xE000 || c > 0xF8FF)) { // Not private use
				readable++;
			}
		}
		// Few bad characters, a small share of them, or not many more than readable letters
		// and digits => OK
		return bad >= 5
				&& bad >= UNREADABLE_SHARE * all
				&& bad > 2 * readable;
	}

	/**
	 * @param doc PDF document.
	 * @param pageIndex 0-based page index.
	 * @return Is the page probably an "OCR text layer" scan?
	 * @throws IOException If an I/O error occurs.
	 */
	public static boolean isOcrLayerScan(final PDDocument doc, final int pageIndex) throws IOException {
		final PDPage[] page = new PDPage[1];
		final int[] chars = new int[2];
		final StringBuilder text = new StringBuilder();

		final PageTextStripper stripper = new PageTextStripper() {

			@Override
			protected void endPage(final PDPage p) throws IOException {
				page[0] = p;
				chars[0] = this.visibleChars;
				chars[1] = this.invisibleChars;
				text.append(this.pageText);
			}

		};
		// The stripper takes 1-based pages, so the index is shifted by one to process exactly this
		// page.
		stripper.setStartPage(pageIndex + 1);
		stripper.setEndPage(pageIndex + 1);

		stripper.writeText(doc, Writer.nullWriter());
		// The page stays null if the index is out of range and endPage never runs.
		return page[0] != null
				&& !text.toString().isBlank()
				&& !isScanWithLittleText(text.toString(), page[0])
				&& isOcrLayerScan(page[0], chars[0], chars[1]);
	}

	/**
	 * @param page Page.
	 * @param visibleChars Visible glyphs on the page.
	 * @param invisibleChars Invisible glyphs on the page.
	 * @return Is this likely an "OCR text layer" scan?
	 * @throws IOException If an I/O error occurs.
	 */
	static boolean isOcrLayerScan(
			final PDPage page,
			final int visibleChars,
			final int invisibleChars) throws IOException {
		// Needs invisible text and at most one visible glyph per 50 invisible ones, e.g. 2 visible
		// with 100 invisible qualifies.
		if (invisibleChars != 0 && visibleChars * 50 <= invisibleChars) {
			// Mostly invisible text => look for a large image
			final ImageAreaEngine engine = imageArea(page);
			return engine != null && engine.largest >= SCAN_IMAGE_SHARE;
		}

		return false;
	}

	/**
	 * Page text stripper.
	 */
	private abstract static class PageTextStripper extends PDFTextStripper {

		final StringBuilder pageText = new StringBuilder();
		int visibleChars;
		int invisibleChars;

		@Override
		protected void startPage(final PDPage page) throws IOException {
			// Counters are reset per page because one stripper instance processes all pages.
			this.pageText.setLength(0);
			this.visibleChars = 0;
			this.invisibleChars = 0;
		}

		@Override
		protected void processTextPosition(final TextPosition text) {
			final String u = text.getUnicode();
			if (u != null && !u.isBlank()) {
				// Rendering modes that neither fill nor stroke, such as invisible text, count as
				// invisible glyphs.
				final RenderingMode mode = getGraphicsState().getTextState().getRenderingMode();
				if (mode.isFill() || mode.isStroke()) {
					this.visibleChars++;
				} else {
					this.invisibleChars++;
				}
			}
			// The superclass call is kept so the text is still collected and writeString is
			// reached.
			super.processTextPosition(text);
		}

		@Override
		protected void writeString(final String text, final List<TextPosition> textPositions)
				throws IOException {
			// The buffer may overshoot by one string, but stops growing after 2400 characters,
			// enough to exceed the 600-character limit.
			if (this.pageText.length() <= 4 * SCAN_MAX_CHARS) {
				// Only the start of the page text is needed to tell whether it is little text
				this.pageText.append(text).append(' ');
			}
		}

	}

	/**
	 * @param pages Total number of pages.
	 * @param realTextPages Number of pages with true text.
	 * @return Is this probably a scan of a pure image?
	 */
	public static boolean isScanned(final int pages, final int realTextPages) {
		// realTextPages <= pages * (1 - SCANNED_SHARE)
		return pages > 0 && realTextPages <= pages * (1 - SCANNED_SHARE) + 1e-9;
	}

	/**
	 * Page has little text and large background image?
	 *
	 * @param text Full page text.
	 * @param page Page object.
	 * @return Is there little text and a large background image?
	 * @throws IOException If an I/O error occurs.
	 */
	static boolean isScanWithLittleText(final String text, final PDPage page) throws IOException {
		// Icons and bullets from these ranges are replaced first so a page of symbols still counts
		// as little text.
		final String words = SYMBOLS.matcher(text).replaceAll(" ");
		// Symbol-only text passes on to the image test even though isLittleText rejects blank
		// text.
		if (!words.isBlank() && !isLittleText(words)) {
			// Too much text besides symbols
			return false;
		}

		final ImageAreaEngine engine = imageArea(page);
		return engine != null && (engine.largest >= SCAN_IMAGE_SHARE
				|| engine.lineImages >= BITMAP_TEXT_IMAGES);
	}

	/**
	 * @param text Text
	 * @return Are there at most SCAN_MAX_CHARS non-whitespace characters in at most SCAN_MAX_WORDS words?
	 */
	static boolean isLittleText(final String text) {
		final String t = text.strip();
		// Empty text is not "little text"; callers handle blank text before this.
		if (t.isEmpty()) {
			return false;
		}

		final String visible = BLANKS.matcher(t).replaceAll("");
		// Counts code points, not chars, and words as parts between whitespace runs.
		return visible.codePointCount(0, visible.length()) <= SCAN_MAX_CHARS
				&& BLANKS.split(t).length <= SCAN_MAX_WORDS;
	}

	/**
	 * @param page Page.
	 * @return Engine with {@link ImageAreaEngine#largest} set.
	 * @throws IOException If an I/O error occurs.
	 */
	private static ImageAreaEngine imageArea(final PDPage page) throws IOException {
		final PDRectangle crop = page.getCropBox();
		final double pageArea = crop.getWidth() * (double) crop.getHeight();
		// A degenerate crop box gives no area to compare with, so no image result is returned.
		if (pageArea <= 0) {
			return null;
		}

		final Rectangle2D box = new Rectangle2D.Double(
				crop.getLowerLeftX(),
				crop.getLowerLeftY(),
				crop.getWidth(),
				crop.getHeight());
		final ImageAreaEngine engine = new ImageAreaEngine(page, box);
		engine.processPage(page);
		// Limit to the page
		engine.largest = Math.min(1, engine.largest / pageArea);
		return engine;
	}

	/**
	 * Images graphics stream engine.
	 */
	private static final class ImageAreaEngine extends PDFGraphicsStreamEngine {

		final Rectangle2D box;
		double largest;
		/** Number of line-height bitmaps, i.e., typical bitmap text lines. */
		int lineImages;

		ImageAreaEngine(final PDPage page, final Rectangle2D box) {
			super(page);
			this.box = box;
		}

		@Override
		public void drawImage(final PDImage pdImage) throws IOException {
			final Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
			// An image fills the unit square in image space, so mapping it through the CTM gives
			// its page bounds.
			final Rectangle2D bounds = ctm.createAffineTransform()
					.createTransformedShape(new Rectangle2D.Double(0, 0, 1, 1))
					.getBounds2D();
			// Only the part inside the crop box counts, so bleeding or off-page images do not
			// inflate the area.
			final Rectangle2D in = bounds.createIntersection(this.box);
			if (in.getWidth() > 0 && in.getHeight() > 0) {
				this.largest = Math.max(this.largest, in.getWidth() * in.getHeight());
				// Line-like images are 2 to 40 units high and at most half the crop box width.
				if (in.getHeight() >= 2 && in.getHeight() <= BITMAP_TEXT_MAX_HEIGHT
						&& in.getWidth() <= 0.5 * this.box.getWidth()) {
					this.lineImages++;
				}
			}
		}

		@Override
		public void appendRectangle(
				final Point2D point1,
				final Point2D point2,
				final Point2D point3,
				final Point2D point4) {
		}

		@Override
		public void clip(final int windingRule) {
		}

		@Override
		public void moveTo(final float x, final float y) {
		}

		@Override
		public void lineTo(final float x, final float y) {
		}

		@Override
		public void curveTo(
				final float x1,
				final float y1,
				final float x2,
				final float y2,
				final float x3,
				final float y3) {
		}

		@Override
		public Point2D getCurrentPoint() {
			// Paths are ignored, so a fixed current point is enough.
			return new Point2D.Float(0f, 0f);
		}

		@Override
		public void closePath() {
		}

		@Override
		public void endPath() {
		}

		@Override
		public void strokePath() {
		}

		@Override
		public void fillPath(final int windingRule) {
		}

		@Override
		public void fillAndStrokePath(final int windingRule) {
		}

		@Override
		public void shadingFill(final COSName shadingName) {
		}

		@Override
		protected void showText(final byte[] string) {
		}

	}

	private static final class TimeUp extends IOException {

		private static final long serialVersionUID = 1L;

	}

}
