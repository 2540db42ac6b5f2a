/*
 * Runs OCR over a PDF. Pages are loaded with PDFBox, optionally have their images optimized, are
 * rendered to grayscale PNG and passed to the tesseract command, which writes a text-only PDF and
 * a text file for each page; the text-only PDFs are then laid over the original pages as a
 * foreground layer. processPdf chains file-to-file steps (recognition, old text removal,
 * rasterizing unreadable pages, overlay, optional PDF/A, optional auto-rotation), and each step
 * returns either a new temporary file or its input unchanged. The steps share pagesState,
 * pagesWithOldText, stats and tempFiles, and close() deletes the temporary files except the
 * results handed out by the getters.
 */
package org.brarilio.tools.commons;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.ShowText;
import org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLine;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.CommandRunner;
import org.brarilio.tools.commons.misc.DoNotCacheXObjsResourceCache;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.misc.StreamCaches;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;

/**
 * Configure with the setters, call run() once, then read the results with getResultPdfFile and
 * getResultTextFile and finally call close(); the engine keeps per-run state in fields, so an
 * instance serves a single run.
 */
public class OcrEngine implements Runnable, Closeable {

	/**
	 * Counters filled during a run; numPagesProcessed includes pages that were skipped or failed,
	 * while numPagesRecognized counts only pages whose OCR result was accepted.
	 */
	public static class Stats {
		public int numImages;
		public int numPages;

		public int numPagesProcessed;
		public int numPagesSkipped;
		public int numPagesRecognized;
		public int numPagesWithError;

		public int numWords;
		/**
		 * Words of pages whose own text layer was kept, counted with countWords(String).
		 */
		public int numWordsExisting;

		/**
		 * Epoch milliseconds; startTime is set when processPdf begins and finishTime when it ends
		 * without an exception, and 0 means not yet set.
		 */
		public long startTime;
		public long finishTime;

		/**
		 * In seconds; after the first accepted page it becomes elapsed run time divided by
		 * recognized pages, and it feeds estimateTimeToFinish and noTimeForAnotherPage.
		 */
		public double timePerPage = 30; // default time per page
		
		/* A page is not reached, when the time budget ends. Set in recognizeText(PDDocument): */
		
		/** Count of the pages it has not been tried to recognize on. */
		public int numPagesNotReached;

		/** 1-based page number of the first page that is not handled, 0, if all pages are recognized. */
		public int firstPageNotReached;
	}

	/**
	 * Default for maxSkewAngle; a detected skew whose absolute value is larger is reported as
	 * SKEW_TOO_LARGE instead of being corrected.
	 */
	public static final int MAX_SKEW_ANGLE = 15;

	protected Stats stats = new Stats();

	protected File inputPdfFile;
	/**
	 * The file produced by the latest step in processPdf; it starts as the input, and
	 * resultPdfFile receives its final value.
	 */
	protected File currentPdfFile;
	protected File resultPdfFile;
	/**
	 * Created lazily by appendToResultTextFile(String) as a temporary file; the page sections are
	 * appended in page order.
	 */
	protected File resultTextFile;

	/**
	 * Passed to tesseract as the -l value; setLang strips it to lowercase letters, digits, '+' and
	 * '_'.
	 */
	protected String lang = "eng";
	/**
	 * Upper bound of the render resolution, which calcDpi may lower; the tesseract --dpi argument
	 * gets this configured value.
	 */
	protected int dpi = 300;

	/**
	 * A page is skipped only when it draws visible text that is also usable; visible but unusable
	 * text makes the page get recognized anyway.
	 */
	protected boolean skipPagesWithText = true;
	/**
	 * When any page has visible and usable text, the whole file is copied unchanged and no page is
	 * recognized.
	 */
	protected boolean skipFileWithText = false;

	/** Was the file skipped, because it was fully text based? */
	protected boolean fileSkipped = false;

	/**
	 * Every file in this set is deleted by close(); getResultPdfFile and getResultTextFile take
	 * their file out of the set so it survives.
	 */
	protected HashSet<File> tempFiles = new HashSet<>();
	/**
	 * 0-based page index mapped to its accepted recognition result; written only by
	 * acceptRecognizedPage and read by the later overlay steps.
	 */
	protected HashMap<Integer, PageState> pagesState = new HashMap<>();

	/**
	 * Pages with an older text layer that got recognized: their outdated, invisible text gets
	 * removed from the PDF once the {@link PageState} holds the recognized text of them.
	 */
	protected Set<Integer> pagesWithOldText = new HashSet<>();

	/** When finishing OCR, at latest, in epoch milliseconds, 0 for no time limit. */
	protected long recognitionDeadline = 0L;

	/** Time to reserve for the final processing steps of a run (overlay, PDF/A, cleaning up). */
	protected static final long FINISH_RESERVE = 90L * 1000L;

	/**
	 * When true, the deadline check is bypassed until one page has been recognized, so a run with
	 * a tight deadline still yields some OCR.
	 */
	protected boolean atLeastOnePage = true;

	/** 0-based page to start the recognition on, earlier pages only get their existing text read. */
	protected int startPage = 0;

	/** Skip a requested PDF/A conversion when not every page could be recognized. */
	protected boolean pdfaOnlyWhenComplete = false;

	/**
	 * Set by run when processPdf throws an IOException; the exception is also kept in error for
	 * getError.
	 */
	protected boolean fileError;
	protected IOException error;

	protected boolean generatePdfA;

	/**
	 * May be null; readers substitute an empty DocInfo, which keeps every original metadata field.
	 */
	protected DocInfo docInfo;

	/**
	 * When set, external commands are prefixed with wsl.exe and file paths are mapped by
	 * translatePath.
	 */
	protected boolean useWsl;

	protected boolean deskew;
	protected double maxSkewAngle = MAX_SKEW_ANGLE;

	protected Logger logger = new StreamLogger();

	/**
	 * The last phase event other than PROGRESS seen by handleEvent.
	 */
	protected Event lastStateEvent;

	protected boolean autoRotatePages;

	/**
	 * Background removal and cleaning act only on pages that draw exactly one image; on
	 * straightened multi-image pages they are reported as skipped.
	 */
	protected boolean removeBackground;

	protected boolean clean;
	
	/** Current page (1-based), 0 when no page is being recognized. */
	protected int currentPage;

	/** Current image. */
	protected int currentImage;

	/** Document name for page header in extended text output file, null for page name only. */
	protected String documentName;
	
	
	/* Tmp stuff: */
	protected int tempFileCnt;
	/**
	 * Handed to the PDFBox stream cache and the overlayer; createTempFile does not use it and
	 * writes to the default temporary directory.
	 */
	protected File tempDir;
	

	/**
	 * Metadata overrides; givenOr treats null and blank values as "not given", so the document's
	 * own value stays.
	 */
	public static class DocInfo {
		/** Document title, null or empty to keep the original title. */
		public String title;

		/** Subject, null or empty to keep the original subject. */
		public String subject;

		/** Author, null or empty to keep the original author. */
		public String author;

		/** Keywords, null or empty to keep the original keywords. */
		public String keywords;
	}


	/**
	 * Phase markers sent to handleEvent in START/END pairs; the END events for optimizing and
	 * PDF/A are sent from finally blocks, so they also follow a failure.
	 */
	public static enum Event {

		START_DOCUMENT,
		END_DOCUMENT,

		START_PAGE_OCR,
		END_PAGE_OCR,

		START_PDFA_GENERATION,
		END_PDFA_GENERATION,

		START_OPTIMIZE,
		END_OPTIMIZE,

		PROGRESS
	}


	/**
	 * Fails fast with a RuntimeException when the input file does not exist, so later steps can
	 * assume it does.
	 */
	public OcrEngine(File pdfFile) {
		this.inputPdfFile = pdfFile;
		if (!pdfFile.exists())
			throw new RuntimeException("Input PDF file does not exists");
	}


	public OcrEngine(String pdfFile) {
		this(new File(pdfFile));
	}


	protected void log(String text) {
		logger.log(text);
	}


	/**
	 * PROGRESS is filtered out so that lastStateEvent always names the current phase and not a
	 * progress tick.
	 */
	protected void handleEvent(Event event) {
		if (event != Event.PROGRESS) {
			this.lastStateEvent = event;
		}
	}


	/**
	 * Built by recognizePage and published by acceptRecognizedPage; overlayPdfFile is tesseract's
	 * text-only PDF for the page, and recognozedTextFile is its plain text output.
	 */
	protected static class PageState {
		public File recognozedTextFile;
		public File overlayPdfFile;
		public int wordCnt;
		/** Recognized text of the page, trimmed. */
		public String text;
	}


	/**
	 * The .pdf and .txt outputs tesseract writes next to one base path.
	 */
	protected static class TessResult {
		public File pdfFile;
		public File txtFile;
	}


	/**
	 * Walks a page's content, including forms reached through Do, and sets hasPageText when a
	 * text-showing operator draws a string that isVisibleString accepts. The font subtype is
	 * tracked through Tf, q and Q because whether string bytes can be judged one by one depends on
	 * the kind of font.
	 */
	protected static class PageTextDetector extends PDFStreamEngine {
		public boolean hasPageText = false;

		/** Subtype of the font used by the enclosing text, null when unknown or not a font. */
		protected COSName fontSubtype;

		/** {@link #fontSubtype} values saved at gsave, restored at grestore. */
		protected ArrayDeque<Optional<COSName>> fontSubtypeStack = new ArrayDeque<>();

		protected PageTextDetector() {
			addOperator(new BeginText(this));
			addOperator(new EndText(this));
			addOperator(new ShowText(this));
			addOperator(new ShowTextAdjusted(this));
			addOperator(new ShowTextLine(this));
			addOperator(new ShowTextLineAndSpace(this));
			addOperator(new DrawObject(this));

			// Tf: remember the subtype of the selected font
			addOperator(new OperatorProcessor(this) {
				@Override
				public void process(Operator operator, List<COSBase> arguments) {
					// Reset first, so a font name that cannot be resolved leaves the subtype
					// unknown, and then every non-empty string counts as visible.
					fontSubtype = null;
					if (arguments.isEmpty() || !(arguments.get(0) instanceof COSName)
							|| getResources() == null) {
						return;
					}
					COSDictionary fonts = getResources().getCOSObject().getCOSDictionary(COSName.FONT);
					COSDictionary font = fonts == null ? null : fonts.getCOSDictionary((COSName) arguments.get(0));
					fontSubtype = font == null ? null : font.getCOSName(COSName.SUBTYPE);
				}

				@Override
				public String getName() {
					return "Tf";
				}
			});

			// gsave
			addOperator(new OperatorProcessor(this) {
				@Override
				public void process(Operator operator, List<COSBase> arguments) {
					// Wrapped in Optional because ArrayDeque does not accept null elements, and an
					// unknown subtype is null.
					fontSubtypeStack.push(Optional.ofNullable(fontSubtype));
				}

				@Override
				public String getName() {
					return "q";
				}
			});

			// grestore
			addOperator(new OperatorProcessor(this) {
				@Override
				public void process(Operator operator, List<COSBase> arguments) {
					// A Q without a matching q leaves the current subtype as it is instead of
					// failing on an empty stack.
					if (!fontSubtypeStack.isEmpty()) {
						fontSubtype = fontSubtypeStack.pop().orElse(null);
					}
				}

				@Override
				public String getName() {
					return "Q";
				}
			});
		}


		/**
		 * Can this string produce visible glyphs? With a known font that is not Type0, strings
		 * made only of whitespace, NUL and no-break space bytes count as invisible; otherwise
		 * every non-empty string counts as visible.
		 */
		protected boolean isVisibleString(byte[] bytes) {
			if (bytes.length == 0) {
				return false;
			}
			// Type0 fonts use multi-byte codes in which a byte such as 0x20 need not be a space,
			// so only simple fonts get the byte-wise check; for example, bytes 0x20 0x00 are
			// invisible with a TrueType font but visible with a Type0 font.
			if (fontSubtype != null && !COSName.TYPE0.equals(fontSubtype)) {
				for (byte b : bytes) {
					int c = b & 0xFF;
					if (c != 0x20 && c != 0x00 && c != 0x09 && c != 0x0A && c != 0x0D && c != 0xA0) {
						return true;
					}
				}
				return false;
			}
			return true;
		}


		@Override
		public void showTextString(byte[] string) {
			hasPageText |= isVisibleString(string);
		}


		@Override
		public void showTextStrings(COSArray array) {
			for (COSBase o : array) {
				if (o instanceof COSString) {
					hasPageText |= isVisibleString(((COSString) o).getBytes());
				}
			}
		}


		@Override
		public void showForm(PDFormXObject form) throws IOException {
			COSName saved = fontSubtype;
			// The stack depth is noted so that q operators inside the form without a matching Q
			// are dropped afterwards and cannot shift later Q restores.
			int depth = fontSubtypeStack.size();
			try {
				super.showForm(form);
			}
			finally {
				// PDFStreamEngine restores the graphics state, but not the font subtype
				fontSubtype = saved;
				while (fontSubtypeStack.size() > depth) {
					fontSubtypeStack.pop();
				}
			}
		}
	}


	/**
	 * Any failure while parsing the page counts as "no text", which sends the page to recognition.
	 */
	protected boolean hasPageText(PDDocument pdfDoc, int pageIndex) {
		try {
			PDPage page = pdfDoc.getPage(pageIndex);
			PageTextDetector engine = new PageTextDetector();
			engine.processPage(page);
			return engine.hasPageText;
		}
		catch (Exception e) {
			logger.logErr(e);
			return false;
		}
	}


	/**
	 * Is there text that works for searching and copying? Text made mostly of control characters,
	 * private use codes or replacement characters (a broken ToUnicode CMap) does not.
	 */
	protected boolean hasUsableText(PDDocument pdfDoc, int pageIndex) {
		try {
			return isUsableText(getPageText(pdfDoc, pageIndex));
		}
		catch (Exception e) {
			logger.logErr(e);
			// when in doubt, the document's own text stays untouched
			return true;
		}
	}


	/**
	 * Whitespace and space characters are ignored; of the remaining code points, fewer than one in
	 * ten may be control, U+FFFD or private use characters. For example, 100 counted characters
	 * with 9 bad ones pass (90 < 100), but 10 bad ones fail; empty or whitespace-only text returns
	 * false.
	 */
	public static boolean isUsableText(String text) {
		int all = 0;
		int bad = 0;
		for (int i = 0; i < text.length();) {
			int c = text.codePointAt(i);
			i += Character.charCount(c);
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				continue;
			}
			all++;
			// broken CMap mappings: control characters, the substitution character and the private use area
			if (Character.getType(c) == Character.CONTROL || c == 0xFFFD
					|| (c >= 0xE000 && c <= 0xF8FF)) {
				bad++;
			}
		}
		return all > 0 && bad * 10 < all;
	}


	/**
	 * PDFTextStripper numbers pages from 1, hence the +1 on both bounds to select exactly one
	 * page.
	 */
	protected String getPageText(PDDocument pdfDoc, int pageIndex) throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(pageIndex + 1);
		stripper.setEndPage(pageIndex + 1);
		return stripper.getText(pdfDoc);
	}


	/**
	 * Copies the page's own text into the result text file under its page header; failures are
	 * only logged, so the page section can be missing from the text file.
	 */
	protected void takeExistingText(PDDocument pdfDoc, int pageIndex) {
		try {
			String text = getPageText(pdfDoc, pageIndex).trim();
			appendToResultTextFile(text, pageIndex);
			stats.numWordsExisting += countWords(text);
		}
		catch (Exception e) {
			logger.logErr(e);
		}
	}


	/**
	 * Pages that have visible text but fail isUsableText are recognized, and the log line records
	 * why.
	 */
	protected boolean shouldSkipPage(PDDocument pdfDoc, int pageIndex) {
		if (skipPagesWithText && hasPageText(pdfDoc, pageIndex)) {
			if (hasUsableText(pdfDoc, pageIndex)) {
				return true;
			}
			log("Page " + (pageIndex + 1) + ": text layer without usable text - recognized anyway");
			return false;
		}
		return false;
	}


	/**
	 * Should the page get a recognizing probe pass: its text layer contains glyph codes of
	 * broken fonts instead of readable characters.
	 */
	protected boolean isProbePage(PDDocument pdfDoc, int pageIndex) {
		// Called only for pages that shouldSkipPage would skip; glyph codes in their text turn the
		// skip into a probe recognition.
		try {
			return hasGlyphCodes(getPageText(pdfDoc, pageIndex));
		}
		catch (Exception e) {
			logger.logErr(e);
			return false;
		}
	}


	/**
	 * Recognizes a page that has a text layer with glyph codes of broken fonts. When the
	 * recognized text shares too little with the text layer, the old text is removed and the
	 * recognized text is used; otherwise the text layer is kept as it is.
	 */
	protected void probePage(PDDocument pdfDoc, int pageIndex) throws IOException {
		// The text layer is read before recognizing so that it can be compared with the OCR
		// result.
		String visible = getPageText(pdfDoc, pageIndex);
		PageState pageState = recognizePage(pdfDoc, pageIndex);
		// The layer is replaced when less than 30 % of its letter trigrams appear in the OCR text;
		// for example, 12 of 80 trigrams give 0.15, so the page is recognized. readableShare
		// returns 1 when either text is too short, which keeps the layer.
		if (pageState != null && pageState.text != null
				&& readableShare(visible, pageState.text) < 0.3) {
			log("Page " + (pageIndex + 1) + ": text with glyph numbers is unreadable - recognized");
			// Marking the page lets removeOldInvisibleText and rasterizeUnreadableTextPages handle
			// it later; they act only on pages that have a PageState.
			pagesWithOldText.add(pageIndex);
			acceptRecognizedPage(pageState, pageIndex);
			return;
		}
		log("Page " + (pageIndex + 1) + ": text with glyph numbers is readable - kept as it is");
		// A kept page counts as skipped, and because the recognized result is never put into
		// pagesState, the page gets no overlay.
		stats.numPagesSkipped++;
		takeExistingText(pdfDoc, pageIndex);
	}


	/**
	 * Stops at the first page with visible and usable text; pages are parsed only when
	 * skipFileWithText is set.
	 */
	protected boolean shouldSkipFile(PDDocument pdfDoc) {
		if (skipFileWithText) {
			// We only want to OCR PDF files without text, so we check if there is text on a page.
			for (int pi = 0; pi < pdfDoc.getNumberOfPages(); pi++) {
				if (hasPageText(pdfDoc, pi) && hasUsableText(pdfDoc, pi)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Caps the resolution so that the rendered media box stays within 50 × 1024 × 1024 pixels,
	 * with the page size in points (1/72 inch). For A4 (595 × 842 pt) the cap is about 736 dpi, so
	 * the default 300 stays.
	 */
	private int calcDpi(PDDocument pdfDoc, int pageIndex) {
		double maxPixSizeM = 50.; // max image size in megapixel
		PDPage pdfPage = pdfDoc.getPage(pageIndex);
		double pageWidth = pdfPage.getMediaBox().getWidth();
		double pageHeight = pdfPage.getMediaBox().getHeight();

		// check maximum DPI regarding image size limit:
		int dpiMax = (int) Math.sqrt(maxPixSizeM * 1024. * 1024. * 72. * 72. / pageWidth / pageHeight);

		return Math.min(dpiMax, this.dpi);
	}


	/**
	 * The instance hash in the prefix separates concurrent engines and the counter separates files
	 * of one run; every file is registered for deletion in close().
	 */
	protected File createTempFile(String suffix) throws IOException {
		String instId = Integer.toHexString(hashCode());
		File f = File.createTempFile("ocrPdf_" + instId + "_" + (tempFileCnt++) + "_", suffix);
		tempFiles.add(f);
		return f;
	}


	/**
	 * Security is marked for removal so that documents saved from here come out unencrypted.
	 */
	protected PDDocument loadDocument(File input) throws IOException {
		PDDocument doc = Loader.loadPDF(input, StreamCaches.mixed(tempDir));
		doc.setAllSecurityToBeRemoved(true);
		return doc;
	}


	protected void saveDocument(PDDocument doc, File output) throws IOException {
		try {
			// save with object streams, gives the smallest files
			doc.save(output);
		}
		catch (OutOfMemoryError e) {
			// save without object streams, needs less memory
			log("Out of memory while saving, saving without object streams: " + e);
			doc.save(output, CompressParameters.NO_COMPRESSION);
		}
	}


	/**
	 * Words are separated only by space and LF; other characters at or below 32, such as tab and
	 * CR, neither count nor separate, so "a\tb" is one word and "a b\n" is two.
	 */
	protected int countWords(String text) {
		int wordCnt = 0;
		int charCnt = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\n') {
				if (charCnt > 0) {
					wordCnt++;
					charCnt = 0;
				}
			}
			else if (c > 32) {
				charCnt++;
			}
		}
		if (charCnt > 0) {
			wordCnt++;
		}
		return wordCnt;
	}


	/**
	 * Applies the same rule to raw bytes, so each byte of a multi-byte UTF-8 character counts as a
	 * word character; on a read error the count reached so far is returned.
	 */
	protected int countWords(File txtFile) {
		int wordCnt = 0;
		try {
			int charCnt = 0;
			FileInputStream fin = new FileInputStream(txtFile);
			try {
				while (true) {
					int c = fin.read();
					if (c == -1) {
						break;
					}
					if (c == 32 || c == 10) { // Space or LF
						if (charCnt > 0) {
							wordCnt++;
							charCnt = 0;
						}
					}
					else if (c > 32) {
						charCnt++;
					}
				}
				if (charCnt > 0) {
					wordCnt++;
				}
			}
			finally {
				fin.close();
			}
		}
		catch (Exception e) {
			logger.logErr(e);
		}
		return wordCnt;
	}


	/**
	 * Deskews, removes the background and cleans the image in that order, each step working on the
	 * previous result, then re-encodes it into the same XObject. Returns null when nothing needs
	 * reporting, or the reason the image was skipped or only partly optimized; SKEW_TOO_LARGE is
	 * returned even when the later steps changed the image.
	 */
	protected OcrOptimizeSkips.Reason optimizePdfImage(PDImageXObject img) throws IOException {
		
		// Check suffix of image XObject, as any may be used:
		String suffix = img.getSuffix();
		if (suffix == null) {
			log("Optimize> Skip, image suffix is null");
			return OcrOptimizeSkips.Reason.OTHER;
		}
		if (! OPTIMIZABLE_SUFFIXES.contains(suffix)) {
			log("Optimize> Skip, suffix not supported: " + suffix);
			return OcrOptimizeSkips.Reason.OTHER;
		}
		
		// Check stencil mask, Mask and Smask:
		if (img.isStencil()) {
			log("Optimize> Skip, image is a stencil mask");
			return OcrOptimizeSkips.Reason.TRANSPARENCY;
		}
		if (img.getCOSObject().getItem(COSName.MASK) != null) {
			log("Optimize> Skip, image has a mask");
			return OcrOptimizeSkips.Reason.TRANSPARENCY;
		}
		if (img.getCOSObject().getItem(COSName.SMASK) != null) {
			log("Optimize> Skip, image has a smask");
			return OcrOptimizeSkips.Reason.TRANSPARENCY;
		}

		// Is the image too large to decode?
		if (PageRenderLimits.tooLargeToDecode(img)) {
			log("Optimize> Skip, image too large: " + img.getWidth() + " x " + img.getHeight());
			return OcrOptimizeSkips.Reason.OTHER;
		}

		// get image from XObject:
		BufferedImage bim = img.getOpaqueImage();
		BufferedImage optimized = bim;

		OcrOptimizeSkips.Reason reason = null;

		// deskew image:

		if (deskew) {
			double imageSkewAngle = new ImageDeskew(optimized).getSkewAngle();
			log("Optimize> Skew angle = " + imageSkewAngle);

			// A skew of exactly 0 needs no rotation, so the image object stays the same.
			if (imageSkewAngle != 0.) {
				if (Math.abs(imageSkewAngle) > maxSkewAngle) {
					log("Optimize> Skew angle to large: " + imageSkewAngle);
					reason = OcrOptimizeSkips.Reason.SKEW_TOO_LARGE;
				}
				else {
					optimized = ImageUtils.rotateImage(optimized, -imageSkewAngle);
				}
			}
		}

		if (removeBackground) {
			optimized = ImageUtils.removeBackground(optimized);
		}

		if (clean) {
			optimized = cleanImage(optimized);
		}

		// Reference comparison: when no step returned a different image object, the stored stream
		// is left unchanged.
		if (optimized == bim) {
			return reason;
		}

		// replace image content:

		if (img.getBitsPerComponent() == 1 && !suffix.equals("jpx")) {
			replaceImageContentCcitt(img, optimized);
			return reason;
		}

		// An all-gray image is converted to a single channel before encoding, which gives a
		// smaller stream.
		if (ImageUtils.isAllGray(optimized)) {
			optimized = ImageUtils.toGrayImage(optimized);
		}

		// Lossless sources stay lossless; jpg, jb2 and jpx sources are written as JPEG.
		if (suffix.equals("png") || suffix.equals("tiff")) {
			replaceImageContentPng(img, optimized);
		} else {
			replaceImageContentJpg(img, optimized);
		}
		return reason;
	}


	protected static final Set<String> OPTIMIZABLE_SUFFIXES = Set.of("png", "jpg", "jb2", "tiff", "jpx");

	/**
	 * Images that are not already 1-bit binary are drawn into a TYPE_BYTE_BINARY image, so Java2D
	 * does the thresholding; the encoded stream is built in a throwaway document and copied into
	 * img.
	 */
	protected void replaceImageContentCcitt(PDImageXObject img, BufferedImage bim) throws IOException {

		BufferedImage bin = bim;

		if (bim.getType() != BufferedImage.TYPE_BYTE_BINARY || bim.getColorModel().getPixelSize() != 1) {
			bin = new BufferedImage(bim.getWidth(), bim.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = bin.createGraphics();
			g.drawImage(bim, 0, 0, null);
			g.dispose();
		}

		PDDocument tempDoc = new PDDocument();
		PDImageXObject tempImg = CCITTFactory.createFromImage(tempDoc, bin);
		replaceImage(tempImg, img);
		tempDoc.close();
	}


	/**
	 * Tried from highest to lowest quality in replaceImageContentJpg.
	 */
	private static final float[] jpgQualitySteps = new float[] { 0.95f, 0.85f, 0.75f, 0.65f, 0.55f, 0.45f };

	/**
	 * Copies the still-encoded bytes, then replaces dest's dictionary entries with src's, so that
	 * Filter, DecodeParms, Width, Height and ColorSpace describe the new bytes; mixing old entries
	 * with the new data would break decoding.
	 */
	protected void replaceImage(PDImageXObject src, PDImageXObject dest) throws IOException {
		
		// Replace actual image content with compressed version from temporary image:

		InputStream in = src.getCOSObject().createRawInputStream();
		OutputStream out = dest.getCOSObject().createRawOutputStream();

		IOUtils.copy(in, out);

		in.close();
		out.close();
		
		// Also copy over meta data, e.g. DecodeParms:
		
		dest.getCOSObject().clear();
		dest.getCOSObject().addAll(src.getCOSObject());		
	}


	/**
	 * Stops at the first quality whose encoded length is below the original plus 10 %. For
	 * example, with an original of 100,000 bytes the limit is 110,000; if 0.95 gives 130,000 and
	 * 0.85 gives 105,000, quality 0.85 is used. When no step fits, the 0.45 result is used anyway.
	 */
	protected void replaceImageContentJpg(PDImageXObject img, BufferedImage bim) throws IOException {

		// The length of the encoded stream, which is compared with the JPEG lengths below.
		long originalSize = img.getCOSObject().getLength();

		PDDocument tempDoc = new PDDocument();
		PDImageXObject tempImg = null;

		for (float f : jpgQualitySteps) {
			log("Optimize> JPG quality: " + f);
			// The 144 is the resolution JPEGFactory records with the encoded image; the JPEG is
			// built in the throwaway document.
			tempImg = JPEGFactory.createFromImage(tempDoc, bim, f, 144);
			long newSize = tempImg.getCOSObject().getLength();

			// Stop reducing the quality as soon as the image is not larger than the original (+10%):
			if (newSize < originalSize + (originalSize / 10)) {
				break;
			}
		}

		replaceImage(tempImg, img);
		tempDoc.close();
	}


	/**
	 * The lossless encoding is built in a throwaway document and its stream is moved into img by
	 * replaceImage.
	 */
	protected void replaceImageContentPng(PDImageXObject img, BufferedImage bim) throws IOException {

		PDDocument tempDoc = new PDDocument();
		PDImageXObject tempImg = GrayImageFactory.createLossless(tempDoc, bim);

		replaceImage(tempImg, img);

		tempDoc.close();
	}


	/**
	 * Collects only images actually drawn with Do, including those inside forms, because
	 * super.process descends into forms; an image drawn twice appears twice, so the list size
	 * counts draws.
	 */
	public static class FindUsedPageImagesEngine extends PDFStreamEngine {

		public ArrayList<PDImageXObject> imageXObjects;

		public FindUsedPageImagesEngine() {

			this.imageXObjects = new ArrayList<>();

			addOperator(new DrawObject(this) {

				@Override
				public void process(Operator operator, List<COSBase> arguments) throws IOException {
					// The super call draws the object first, which for a form visits its content
					// with the form's resources.
					super.process(operator, arguments);

					COSBase base0 = arguments.get(0);
					if (!(base0 instanceof COSName)) {
						return;
					}
					COSName name = (COSName) base0;

					if (getContext().getResources().isImageXObject(name)) {
						PDImageXObject imgObj = (PDImageXObject) getContext().getResources().getXObject(name);
						imageXObjects.add(imgObj);
					}
				}
			});
		}


		public static ArrayList<PDImageXObject> findForPage(PDPage page) throws IOException {
			FindUsedPageImagesEngine processor = new FindUsedPageImagesEngine();
			processor.processPage(page);
			return processor.imageXObjects;
		}
	}


	/**
	 * Lists image XObjects from the page's resource dictionary whether or not they are drawn; a
	 * failure returns the images found so far.
	 */
	protected ArrayList<PDImageXObject> collectPageImageXObjects(PDPage page) {

		ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();

		try {
			PDResources res = page.getResources();
			for (COSName name : res.getXObjectNames()) {
				PDXObject xObject = res.getXObject(name);
				if (xObject instanceof PDImageXObject) {
					PDImageXObject imgXObj = (PDImageXObject) xObject;
					imageXObjects.add(imgXObj);
				}
			}
		}
		catch (Exception e) {
			logger.logErr(e);
		}

		return imageXObjects;
	}


	/**
	 * Deduplicates by the identity of the underlying COS stream, so an image shared by several
	 * pages is listed once.
	 */
	protected ArrayList<PDImageXObject> collectImageXObjects(PDDocument doc) {

		HashSet<Integer> objIds = new HashSet<>();
		ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();

		for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
			try {
				PDResources res = doc.getPage(pageIndex).getResources();
				for (COSName name : res.getXObjectNames()) {
					PDXObject xObject = res.getXObject(name);
					if (xObject instanceof PDImageXObject) {
						PDImageXObject imgXObj = (PDImageXObject) xObject;
						int objId = System.identityHashCode(imgXObj.getCOSObject());
						if (!objIds.contains(objId)) {
							objIds.add(objId);
							imageXObjects.add(imgXObj);
						}
					}
				}
			}
			catch (Exception e) {
				logger.logErr(e);
			}
		}

		return imageXObjects;
	}


	/**
	 * Keyed by the identity of the image's COS stream; the value is the skip reason, with null
	 * meaning nothing to report. A shared image is processed once, and later pages reuse its
	 * stored outcome.
	 */
	protected HashMap<Integer, OcrOptimizeSkips.Reason> optimizedImages = new HashMap<>();
	/**
	 * Set when page content changed, which makes recognizePages save the optimized document
	 * instead of returning its input.
	 */
	protected boolean pagesOptimized = false;
	protected OcrOptimizeSkips pagesNotOptimized = new OcrOptimizeSkips();


	/**
	 * Does nothing unless deskew, background removal or cleaning is enabled. A scan page that does
	 * not draw exactly one image is straightened as a whole when deskew is on; a page drawing
	 * exactly one image gets that image optimized once per document. Failures are recorded as
	 * OTHER and do not stop recognition.
	 */
	protected void optimizePageImage(PDDocument pdfDoc, int pageIndex) {

		if (!this.deskew && !this.removeBackground && !this.clean) {
			return;
		}

		handleEvent(Event.START_OPTIMIZE);

		try {
			ArrayList<PDImageXObject> images = FindUsedPageImagesEngine.findForPage(pdfDoc.getPage(pageIndex));
			
			// This branch also takes pages that draw no image, as long as isScanPage accepts them.
			if (images.size() != 1 && deskew && ScanPageStraighten.isScanPage(pdfDoc.getPage(pageIndex))) {
				straightenWholePage(pdfDoc, pageIndex);
				return;
			}

			if (images.size() != 1) {
				// only optimize pages with exactly one image
				log("Optimize> skipping page " + (pageIndex + 1) + "; images collected: " + images.size());
				if (images.size() > 1) {
					pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.MULTIPLE_IMAGES);
				}
				return;
			}
			PDImageXObject img = images.get(0);

			int imgId = System.identityHashCode(img.getCOSObject());
			if (!optimizedImages.containsKey(imgId)) {

				log("Optimize> page " + (pageIndex + 1));

				// The reason is stored in finally, so an image whose optimizing throws is recorded
				// as OTHER and is not tried again on later pages; the exception still reaches the
				// outer catch.
				OcrOptimizeSkips.Reason reason = OcrOptimizeSkips.Reason.OTHER;
				try {
					reason = optimizePdfImage(img);
				} finally {
					optimizedImages.put(imgId, reason);
				}
				pagesOptimized = true;
			}

			// Records the stored outcome for this page, which is the same for every page sharing
			// the image.
			pagesNotOptimized.add(pageIndex + 1, optimizedImages.get(imgId));
		}
		catch (Exception e) {
			logger.logErr(e);
			pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.OTHER);
		}
		finally {
			handleEvent(Event.END_OPTIMIZE);
		}
	}


	/**
	 * Renders the page to detect its skew, then applies the angle to the page as a whole; angles
	 * larger than maxSkewAngle are reported rather than applied.
	 */
	protected void straightenWholePage(PDDocument pdfDoc, int pageIndex) {
		
		try {
			PDPage page = pdfDoc.getPage(pageIndex);
			double angle = ScanPageStraighten.detectAngle(PageRenderLimits.createRenderer(pdfDoc), page, pageIndex);
			
			log("Optimize> page " + (pageIndex + 1) + " of several images, skew angle = " + angle);
			
			if (Math.abs(angle) > maxSkewAngle) {
				pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.SKEW_TOO_LARGE);
			}
			else if (angle != 0.) {
				ScanPageStraighten.applyAngle(pdfDoc, page, angle);
				pagesOptimized = true;
			}
		}
		catch (Exception | OutOfMemoryError e) {
			logger.logErr(e instanceof Exception ? (Exception) e : new RuntimeException(e));
			pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.OTHER);
		}

		if (removeBackground || clean) {
			// Background removal and cleaning are only done on pages with a single image
			pagesNotOptimized.addBackground(pageIndex + 1, OcrOptimizeSkips.Reason.MULTIPLE_IMAGES);
		}
	}


	public OcrOptimizeSkips getPagesNotOptimized() {
		return pagesNotOptimized;
	}


	/**
	 * Renders one page to a grayscale PNG temp file at calcDpi's resolution; the rotation is set
	 * to 0 during rendering so the image matches the unrotated page coordinates that the text-only
	 * overlay is placed in.
	 */
	protected File renderToPng(PDDocument pdfDoc, int pageIndex) throws IOException {

		log("Render PDF page: " + (pageIndex + 1) + " of " + pdfDoc.getNumberOfPages());

		PDFRenderer pdfRenderer = PageRenderLimits.createRenderer(pdfDoc);

		int dpi = calcDpi(pdfDoc, pageIndex);
		File imageFile = createTempFile(".png");

		PDPage page = pdfDoc.getPage(pageIndex);
		int oldRotate = page.getRotation();

		page.setRotation(0); // render the page unrotated

		BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.GRAY);
		ImageIOUtil.writeImage(bim, imageFile.getPath(), dpi, 0.34f); // 0=worst quality/smallest file, 1=lossless/biggest-file

		// An empty or missing image would make tesseract fail later with a less clear error, so
		// rendering counts as failed here.
		if (!imageFile.exists() || imageFile.length() == 0) {
			throw new IOException("Rendering image failed");
		}

		page.setRotation(oldRotate);
		return imageFile;
	}


	/**
	 * Turns backslashes into slashes and, with WSL, maps only the "C:/" prefix, so "C:\tmp\a.png"
	 * becomes "/mnt/c/tmp/a.png"; other drives stay unchanged.
	 */
	protected String translatePath(String path) {
		path = path.replace('\\', '/');

		if (useWsl) {
			path = path.replace("C:/", "/mnt/c/");
		}

		return path;
	}


	protected String translatePath(File path) {
		return translatePath(path.getPath());
	}


	/**
	 * Runs the tesseract command with the given arguments; the command's output goes to a new
	 * StreamLogger and not to the engine's configured logger.
	 */
	protected void runTesseract(String[] args) throws IOException {

		Logger logger = new StreamLogger();

		ArrayList<String> list = new ArrayList<>();

		if (useWsl) {
			list.add("wsl.exe");
		}
		list.add("tesseract");
		list.addAll(Arrays.asList(args));

		CommandRunner runner = new CommandRunner(list);
		runner.setLogger(logger);
		runner.run();
	}


	/**
	 * Runs unpaper the same way as runTesseract, with its own StreamLogger.
	 */
	protected void runUnpaper(String[] args) throws IOException {

		Logger logger = new StreamLogger();

		ArrayList<String> list = new ArrayList<>();

		if (useWsl) {
			list.add("wsl.exe");
		}
		list.add("unpaper");
		list.addAll(Arrays.asList(args));

		CommandRunner runner = new CommandRunner(list);
		runner.setLogger(logger);
		runner.run();
	}


	protected BufferedImage cleanImage(BufferedImage bim) throws IOException {
		// TODO: Port to non-exe solution
		return cleanImageUnpaper(bim);
	}


	/**
	 * Writes the image as PNM, lets unpaper process it and reads the result back. The original
	 * image is returned when no PNM writer is available or unpaper produced no output, so the
	 * caller's reference comparison sees "unchanged".
	 */
	protected BufferedImage cleanImageUnpaper(BufferedImage bim) throws IOException {

		File pnm = createTempFile(".pnm");
		if (!ImageIO.write(bim, "pnm", pnm)) {
			return bim;
		}

		// createTempFile has already created this output file empty, which is why --overwrite is
		// passed; deskewing is left to the ImageDeskew step.
		File out = createTempFile(".pnm");
		runUnpaper(new String[] { "-v",
				"--overwrite",
				"--layout", "none",
				"--mask-scan-size", "100",
				"--no-border-align",
				"--no-mask-center",
				"--no-grayfilter",
				"--no-blackfilter",
				"--no-deskew",
				translatePath(pnm), translatePath(out) });

		if (!out.exists() || out.length() == 0) {
			return bim;
		}

		return ImageIO.read(out);
	}


	protected TessResult recognizeText(File imageFile) throws IOException {
		// Tesseract's default thresholding:
		return recognizeText(imageFile, null);
	}


	/** @param thresholding tesseract thresholding_method value (2 = Sauvola local thresholding), null for the default. */
	protected TessResult recognizeText(File imageFile, String thresholding) throws IOException {

		// The base temp file only reserves a unique name; tesseract appends .pdf and .txt, and
		// both outputs are registered so close() deletes them too.
		File tessBase = createTempFile("");
		File tessPdfOut = new File(tessBase.getPath() + ".pdf");
		File tessTxtOut = new File(tessBase.getPath() + ".txt");
		tempFiles.add(tessPdfOut);
		tempFiles.add(tessTxtOut);

		// textonly_pdf=1 makes the PDF contain only invisible text without the page image, so it
		// can be laid over the original page.
		ArrayList<String> tessArgs = new ArrayList<>(Arrays.asList(
				translatePath(imageFile.getPath()),
				translatePath(tessBase.getPath()),
				"-l", this.lang,
				"-c", "textonly_pdf=1"
				));

		if (thresholding != null) {
			tessArgs.add("-c");
			tessArgs.add("thresholding_method=" + thresholding);
		}

		// CJK languages get extra tesseract arguments here and a separate text layer fix after
		// recognition.
		boolean cjk = OcrCjkTextLayer.isCjkLanguage(this.lang);
		if (cjk) {
			tessArgs.addAll(OcrCjkTextLayer.TESSERACT_ARGS);
		}

		// --oem 3 selects tesseract's default engine and --psm 1 automatic page segmentation with
		// orientation detection; "pdf" and "txt" select both output files.
		tessArgs.addAll(Arrays.asList(
				"--dpi", "" + this.dpi,
				"--oem", "3",
				"--psm", "1",
				// Output
				"pdf", "txt"
				));

		runTesseract(tessArgs.toArray(new String[0]));

		// Without the PDF there is nothing to overlay, so the caller gets null; a missing .txt
		// file is tolerated because countWords only logs the error.
		if (!tessPdfOut.exists()) {
			return null;
		}

		// Repair the PDF text layer in place: characters, CJK text, RTL text and glyph widths.

		try {
			// The fixers run in this order on the same file; each failure is logged and leaves the
			// file as the previous fixer wrote it, so one broken step does not lose the page.
			OcrTextLayerChars.fix(tessPdfOut, tessTxtOut, this.lang);
		}
		catch (Exception e) {
			logger.logErr(e);
		}
		if (cjk) {
			try {
				OcrCjkTextLayer.fix(tessPdfOut, tessTxtOut);
			}
			catch (Exception e) {
				logger.logErr(e);
			}
		}
		try {
			OcrRtlTextLayer.fix(tessPdfOut);
		}
		catch (Exception e) {
			logger.logErr(e);
		}
		try {
			OcrGlyphWidths.fix(tessPdfOut);
		}
		catch (Exception e) {
			logger.logErr(e);
		}

		TessResult result = new TessResult();
		result.pdfFile = tessPdfOut;
		result.txtFile = tessTxtOut;

		return result;
	}


	/**
	 * Recognizes a page and publishes its result; when tesseract produced no PDF even on the
	 * retry, nothing is recorded.
	 */
	protected void recognizeText(PDDocument pdfDoc, int pageIndex) throws IOException {

		PageState pageState = recognizePage(pdfDoc, pageIndex);
		if (pageState != null) {
			acceptRecognizedPage(pageState, pageIndex);
		}
	}


	/**
	 * The retry runs only when the default pass gave no PDF or no words, and its result replaces
	 * the first one only when it has words; otherwise the first result, possibly null, is kept.
	 * The rendered image is deleted in every case.
	 */
	protected PageState recognizePage(PDDocument pdfDoc, int pageIndex) throws IOException {

		// Render PDF page to image and do OCR, returns {@link PageState}, published by
		// {@link #acceptRecognizedPage(PageState, int)}. Must not modify the (shared) page state.

		File imageFile = renderToPng(pdfDoc, pageIndex);
		TessResult tessRes;
		try {
			tessRes = recognizeText(imageFile);
			if (tessRes == null || countWords(tessRes.txtFile) == 0) {
				// No words with the default thresholding: retry with Sauvola
				TessResult retry = recognizeText(imageFile, "2");
				if (retry != null && countWords(retry.txtFile) > 0) {
					log("Page " + (pageIndex + 1) + ": no words with the default threshold, recognized with Sauvola");
					tessRes = retry;
				}
			}
		}
		finally {
			imageFile.delete();
			tempFiles.remove(imageFile);
		}
		if (tessRes == null) {
			return null;
		}

		PageState pageState = new PageState();
		pageState.overlayPdfFile = tessRes.pdfFile;
		pageState.recognozedTextFile = tessRes.txtFile;

		pageState.wordCnt = countWords(tessRes.txtFile);
		// Read as UTF-8 and trimmed; this text goes into the result text file and is compared
		// against old text layers.
		pageState.text = FileUtils.readFileToString(tessRes.txtFile, "UTF-8").trim();

		return pageState;
	}


	/**
	 * The only place pagesState is written; only pages published here get an overlay and can have
	 * old text removed.
	 */
	protected void acceptRecognizedPage(PageState pageState, int pageIndex) throws IOException {

		pagesState.put(pageIndex, pageState);
		appendToResultTextFile(pageState.text, pageIndex);
		stats.numWords += pageState.wordCnt;
		stats.numPagesRecognized++;
	}


	/**
	 * Walks the pages in order, deciding for each whether to keep its text, probe it or recognize
	 * it, and stops before the first page that no longer fits the time budget. Exceptions of a
	 * single page are counted and logged, so the loop continues with the next page.
	 */
	protected void recognizeText(PDDocument pdfDoc) {

		pdfDoc.setResourceCache(new DoNotCacheXObjsResourceCache());

		currentPage = 0;

		for (int pageIndex = 0; pageIndex < pdfDoc.getNumberOfPages(); pageIndex++) {

			currentPage = pageIndex + 1;

			// Pages before startPage count as both skipped and processed, and the deadline is not
			// checked for them.
			if (pageIndex < startPage) {
				stats.numPagesSkipped++;
				stats.numPagesProcessed++;
				takeExistingText(pdfDoc, pageIndex);
				continue;
			}

			boolean skipPage = shouldSkipPage(pdfDoc, pageIndex);
			// Only pages that would be skipped are checked for glyph codes.
			boolean probe = skipPage && isProbePage(pdfDoc, pageIndex);
			if (probe) {
				skipPage = false; // decided after the probe
			}

			// Time budget: stop before the page that can not be finished anymore, the pages
			// done so far are still saved. At least the first page gets recognized, if requested.

			if (!skipPage && (stats.numPagesRecognized > 0 || !atLeastOnePage) && noTimeForAnotherPage()) {
				// Only pages that need recognition are checked against the deadline;
				// numPagesNotReached counts this page through the last one, and those pages get no
				// section in the result text file.
				stats.firstPageNotReached = pageIndex + 1;
				stats.numPagesNotReached = pdfDoc.getNumberOfPages() - pageIndex;
				log("Time budget used up: pages " + (pageIndex + 1) + " to " + pdfDoc.getNumberOfPages() + " not recognized");
				break;
			}

			handleEvent(Event.START_PAGE_OCR);
			if (skipPage) {
				stats.numPagesSkipped++;
				takeExistingText(pdfDoc, pageIndex);
			}
			else {
				try {
					if (probe) {
						probePage(pdfDoc, pageIndex);
					}
					else {
						// The page is marked before recognizing it; if recognition fails, the mark
						// stays, but the removal step ignores pages without a PageState.
						if (hasPageText(pdfDoc, pageIndex)) {
							// the old text gets removed after the recognition:
							pagesWithOldText.add(pageIndex);
						}
						optimizePageImage(pdfDoc, pageIndex);
						recognizeText(pdfDoc, pageIndex);
					}
				}
				catch (Exception e) {
					// A failed page still counts as processed below.
					stats.numPagesWithError++;
					logger.logErr(e);
				}
			}

			stats.numPagesProcessed++;

			// For example, 90 s after startTime with 3 recognized pages gives 30 s per page; the
			// elapsed time includes skipped pages and setup.
			if (stats.numPagesRecognized > 0) { // use only for pages that really take time to recognize
				stats.timePerPage = ((System.currentTimeMillis() - stats.startTime) / 1000.) / stats.numPagesRecognized;
			}

			handleEvent(Event.END_PAGE_OCR);
		}

		currentPage = 0;
	}


	/**
	 * Converts to PDF/A-2b with RGB colour and embedded, subset fonts; metadata fields that are
	 * not given are passed as null. Any failure, including running out of memory, keeps the input
	 * file, so the conversion never aborts the run.
	 */
	protected File convertToPdfa(File input) throws IOException {

		handleEvent(Event.START_PDFA_GENERATION);

		try {
			DocInfo docInfo = this.docInfo == null ? new DocInfo() : this.docInfo;

			File pdfaOut = createTempFile("_pdfa.pdf");

			boolean ok = false;

			try {
				PdfDistiller distiller = new PdfDistiller();
				distiller.setStandard(PdfDistiller.Standard.PDFA);
				distiller.setPdfaPart(2);
				distiller.setPdfaConformance("B");
				distiller.setColorConversion("rgb");
				distiller.setEmbedFonts(true);
				distiller.setSubsetFonts(true);
				distiller.setPreserveAnnotations(true);
				distiller.setAutoRotate(false);

				distiller.setTitle(givenOr(docInfo.title, null));
				distiller.setSubject(givenOr(docInfo.subject, null));
				distiller.setAuthor(givenOr(docInfo.author, null));
				distiller.setKeywords(givenOr(docInfo.keywords, null));
				distiller.setCreator("PDF24 Tools - OCR");
				distiller.setDocumentInfo(true);

				distiller.distill(input, pdfaOut);

				// The distiller may finish without producing output; an empty or missing file
				// counts as a failure.
				ok = pdfaOut.exists() && pdfaOut.length() > 0;
			}
			catch (Exception | OutOfMemoryError e) {
				log("PDF/A conversion failed, the PDF stays as it is: " + e);
			}

			return ok ? pdfaOut : input;
		}
		finally {
			handleEvent(Event.END_PDFA_GENERATION);
		}
	}


	/**
	 * Also passes through a null or missing input unchanged.
	 */
	protected File convertToPdfaIfRequired(File input) throws IOException {
		if (generatePdfA && input != null && input.exists()) {
			return convertToPdfa(input);
		}
		else {
			return input;
		}
	}


	/**
	 * Removes invisible text operators only on marked pages that received an overlay; a new temp
	 * file is written only when something was removed, and any failure keeps the input.
	 */
	protected File removeOldInvisibleText(File input) throws IOException {

		if (pagesWithOldText.isEmpty()) {
			return input;
		}

		try (PDDocument doc = loadDocument(input)) {
			PdfInvisibleTextRemover remover = new PdfInvisibleTextRemover();
			int removed = 0;
			for (int pageIndex : pagesWithOldText) {
				PageState ps = pagesState.get(pageIndex);
				// Page indexes beyond the document are skipped instead of failing the whole step.
				if (ps == null || ps.overlayPdfFile == null || pageIndex >= doc.getNumberOfPages()) {
					continue;
				}
				removed += remover.remove(doc, doc.getPage(pageIndex));
			}

			if (removed == 0) {
				return input;
			}

			log("Removed " + removed + " invisible text operators of an older text layer");

			File output = createTempFile("_oldTextRemoved.pdf");
			saveDocument(doc, output);
			return output;
		}
		catch (Exception e) {
			logger.logErr(e);
			return input;
		}
	}


	/**
	 * Runs on the output of removeOldInvisibleText, so the text read here is what stays visible. A
	 * marked page is rasterized only when it contains glyph codes and less than 30 % of its
	 * trigrams appear in the OCR text; failures keep the input.
	 */
	protected File rasterizeUnreadableTextPages(File input) throws IOException {

		// Pages whose visible text is unreadable (glyph codes of broken fonts): the rendered page
		// image replaces the page content under the new OCR text layer.

		if (pagesWithOldText.isEmpty()) {
			return input;
		}

		try (PDDocument doc = loadDocument(input)) {
			int rasterized = 0;
			for (int pageIndex : pagesWithOldText) {
				PageState ps = pagesState.get(pageIndex);
				if (ps == null || ps.overlayPdfFile == null || ps.text == null
						|| pageIndex >= doc.getNumberOfPages()) {
					continue;
				}
				String visible = getPageText(doc, pageIndex);
				double share = readableShare(visible, ps.text);
				// For example, a share of 0.12 with glyph codes rasterizes the page, while the
				// same share without glyph codes keeps it.
				if (share >= 0.3 || !hasGlyphCodes(visible)) {
					continue;
				}
				log("Page " + (pageIndex + 1) + ": visible text unreadable (share "
						+ Math.round(share * 100) + " %) - drawn as an image under the new text layer");
				rasterizePage(doc, pageIndex);
				rasterized++;
			}

			if (rasterized == 0) {
				return input;
			}

			File output = createTempFile("_unreadableTextRasterized.pdf");
			saveDocument(doc, output);
			return output;
		}
		catch (Exception e) {
			logger.logErr(e);
			return input;
		}
	}


	/**
	 * Share of the letter trigrams of the visible text that also occur in the recognized text.
	 * Returns 1 when there is too little text to judge, 0 when the visible text has enough
	 * characters but hardly any letter trigrams.
	 */
	public static double readableShare(String visible, String recognized) {
		// The order of checks matters: too little OCR text or fewer than 50 visible non-space code
		// points returns 1 (keep), while enough characters with fewer than 10 trigrams returns 0
		// (replace). For example, 40 of 200 visible trigrams found in the OCR text give 0.2.
		Set<String> rec = letterTrigrams(recognized);
		if (rec.size() < 20) {
			return 1.; // not enough text to judge
		}
		Set<String> vis = letterTrigrams(visible);
		int visibleChars = 0; // count characters as code points
		for (int i = 0; i < visible.length();) {
			int c = visible.codePointAt(i);
			i += Character.charCount(c);
			if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
				visibleChars++;
			}
		}
		if (visibleChars < 50) {
			return 1.;
		}
		if (vis.size() < 10) {
			return 0.;
		}
		int shared = 0;
		for (String t : vis) {
			if (rec.contains(t)) {
				shared++;
			}
		}
		return shared / (double) vis.size();
	}


	/**
	 * True when at least 5 non-space code points are control, U+FFFD or private use characters and
	 * they make up at least 1 % of them; for example, 10 in 1000 is true, but 4 in 100 is false
	 * because of the minimum of 5.
	 */
	public static boolean hasGlyphCodes(String text) {
		// Control characters, the substitution character and the private use area mark a
		// broken ToUnicode CMap
		int all = 0;
		int codes = 0;
		for (int i = 0; i < text.length();) {
			int c = text.codePointAt(i);
			i += Character.charCount(c);
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				continue;
			}
			all++;
			if (Character.getType(c) == Character.CONTROL || c == 0xFFFD || (c >= 0xE000 && c <= 0xF8FF)) {
				codes++;
			}
		}
		return codes >= 5 && codes * 100 >= all;
	}


	/**
	 * Overlapping trigrams of lowercased letter runs; any non-letter, including digits, ends a
	 * run, so "Hello 42 ab" gives hel, ell and llo only.
	 */
	static Set<String> letterTrigrams(String text) {
		Set<String> set = new HashSet<>();
		int[] cps = text.toLowerCase().codePoints().toArray();
		for (int i = 0, run = 0; i < cps.length; i++) {
			if (Character.isLetter(cps[i])) {
				if (++run >= 3) {
					set.add(new String(cps, i - 2, 3));
				}
			}
			else {
				run = 0;
			}
		}
		return set;
	}


	/** Resolution of the image that replaces a page with unreadable text. */
	protected static final int UNREADABLE_TEXT_RASTER_DPI = 200;


	/**
	 * Replaces the whole page content of the page with the rendered page as an image. The broken
	 * text layer goes away with it, the word rectangles of the OCR text layer stay valid.
	 */
	public static void rasterizePage(PDDocument doc, int pageIndex) throws IOException {
		PDPage page = doc.getPage(pageIndex);
		int oldRotate = page.getRotation();
		page.setRotation(0);
		BufferedImage bim;
		try {
			bim = PageRenderLimits.createRenderer(doc).renderImageWithDPI(pageIndex, UNREADABLE_TEXT_RASTER_DPI, ImageType.RGB);
		}
		finally {
			page.setRotation(oldRotate);
		}

		PDImageXObject img;
		if (isGrey(bim)) {
			// Grey page: one channel, lossless
			BufferedImage grey = new BufferedImage(bim.getWidth(), bim.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			grey.getGraphics().drawImage(bim, 0, 0, null);
			img = GrayImageFactory.createLossless(doc, grey);
		}
		else {
			// Colour page: the smaller one of lossless and JPEG
			PDImageXObject lossless = LosslessFactory.createFromImage(doc, bim);
			PDImageXObject jpeg = JPEGFactory.createFromImage(doc, bim, 0.85f, UNREADABLE_TEXT_RASTER_DPI);
			// On a tie the lossless image is chosen.
			img = lossless.getCOSObject().getLength() <= jpeg.getCOSObject().getLength() ? lossless : jpeg;
		}

		// Fill the rectangle of the crop box exactly (0,0 is wrong for pages with a non-zero origin)
		PDRectangle box = page.getCropBox();
		// The empty resources are set before the content stream is opened, so drawImage registers
		// the image in the fresh dictionary and the old fonts and images are no longer referenced.
		page.setResources(new PDResources());
		try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, true)) {
			cs.drawImage(img, box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
		}
	}


	/** Does the page look black and white/grey? A few pixels with colour are forgiven. */
	public static boolean isGrey(BufferedImage bim) {
		int coloured = 0;
		int limit = bim.getWidth() * bim.getHeight() / 2000; // 0.05 %
		for (int y = 0; y < bim.getHeight(); y++) {
			for (int x = 0; x < bim.getWidth(); x++) {
				int rgb = bim.getRGB(x, y);
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;
				if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 24) {
					if (++coloured > limit) {
						return false;
					}
				}
			}
		}
		return true;
	}


	/**
	 * Overlays each page that has a PageState with its text-only PDF in the foreground, fitted to
	 * the crop box, using 1-based page numbers; pages without a result stay as they are. Fonts are
	 * shared and metadata set before saving, and the document and overlayer are closed in finally.
	 */
	protected File addOverlays(File input) throws IOException {

		// Setup overlay file finder:
		HashMap<Integer, String> overlayFiles = new HashMap<>();
		for (int pageIndex : pagesState.keySet()) {
			PageState ps = pagesState.get(pageIndex);
			if (ps.overlayPdfFile != null) {
				overlayFiles.put(pageIndex + 1, ps.overlayPdfFile.getPath());
			}
		}

		PdfOverlayer overlayer = new PdfOverlayer();
		try {
			overlayer.setOverlayPosition(PdfOverlayer.Position.FOREGROUND);
			overlayer.setOverlayMode("cropBox");

			overlayer.setInputFile(input.getPath());
			overlayer.setTempDir(tempDir);

			PDDocument doc = overlayer.overlay(overlayFiles);
			try {
				shareOcrFonts(doc);
				setDocInfo(doc);
				File output = createTempFile("_result.pdf");
				saveDocument(doc, output);
				return output;
			}
			finally {
				doc.close();
			}
		}
		finally {
			overlayer.close();
		}
	}


	/**
	 * Logs only when at least one font reference was replaced.
	 */
	protected void shareOcrFonts(PDDocument doc) {
		// Each recognized page brings its own copy of the text layer font
		int replaced = shareGlyphLessFonts(doc);
		if (replaced > 0) {
			log("Shared OCR fonts: " + replaced + " copies replaced");
		}
	}


	/**
	 * Replaces copies of the GlyphLessFont of the recognized text layers by the first copy with the
	 * same content (ToUnicode CMap, CIDToGIDMap, widths and font file). Other fonts are not touched.
	 * Returns the number of replaced font references.
	 */
	public static int shareGlyphLessFonts(PDDocument doc) {

		HashMap<String, COSDictionary> shared = new HashMap<>();
		// Resource dictionaries are tracked by identity, so a dictionary shared by several pages
		// or forms is visited once and cyclic form references do not recurse forever.
		Set<COSDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		int replaced = 0;
		for (PDPage page : doc.getPages()) {
			replaced += shareOcrFonts(page.getCOSObject().getCOSDictionary(COSName.RESOURCES), shared, visited);
		}
		return replaced;
	}


	/**
	 * Replaces each GlyphLessFont entry with the first font seen that has the same content key,
	 * then descends into form XObjects; returns the number of replaced references.
	 */
	private static int shareOcrFonts(COSDictionary resources,
			HashMap<String, COSDictionary> shared, Set<COSDictionary> visited) {

		if (resources == null || !visited.add(resources)) {
			return 0;
		}

		int replaced = 0;
		COSDictionary fonts = resources.getCOSDictionary(COSName.FONT);
		if (fonts != null) {
			// The keys are copied because setItem changes the dictionary while it is iterated.
			for (COSName name : new ArrayList<>(fonts.keySet())) {
				COSDictionary font = fonts.getCOSDictionary(name);
				String key = glyphLessFontKey(font);
				if (key == null) {
					continue;
				}
				COSDictionary first = shared.putIfAbsent(key, font);
				// The same dictionary referenced under a second name is not counted as a
				// replacement.
				if (first != null && first != font) {
					fonts.setItem(name, first);
					replaced++;
				}
			}
		}

		// Forms can nest forms
		COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
		if (xobjects != null) {
			for (COSName name : xobjects.keySet()) {
				COSBase xobj = xobjects.getDictionaryObject(name);
				if (xobj instanceof COSStream && COSName.FORM.equals(((COSStream) xobj).getCOSName(COSName.SUBTYPE))) {
					replaced += shareOcrFonts(((COSStream) xobj).getCOSDictionary(COSName.RESOURCES), shared, visited);
				}
			}
		}
		return replaced;
	}


	/** Content hash of a GlyphLessFont, null for other fonts. */
	private static String glyphLessFontKey(COSDictionary font) {
		// Only fonts named GlyphLessFont with exactly one descendant font get a key; any failure
		// returns null, which leaves the font untouched.
		if (font == null || !"GlyphLessFont".equals(font.getNameAsString(COSName.BASE_FONT))) {
			return null;
		}
		try {
			COSArray descendants = font.getCOSArray(COSName.DESCENDANT_FONTS);
			COSBase cidBase = descendants != null && descendants.size() == 1 ? descendants.getObject(0) : null;
			if (!(cidBase instanceof COSDictionary)) {
				return null;
			}
			COSDictionary cid = (COSDictionary) cidBase;
			COSDictionary descriptor = cid.getCOSDictionary(COSName.FONT_DESC);

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			digest(md, font.getDictionaryObject(COSName.TO_UNICODE));
			digest(md, cid.getDictionaryObject(COSName.CID_TO_GID_MAP));
			digest(md, cid.getDictionaryObject(COSName.W));
			digest(md, cid.getDictionaryObject(COSName.DW));
			digest(md, descriptor == null ? null : descriptor.getDictionaryObject(COSName.FONT_FILE2));

			StringBuilder key = new StringBuilder();
			for (byte b : md.digest()) {
				key.append(String.format("%02x", b));
			}
			return key.toString();
		}
		catch (Exception e) {
			return null;
		}
	}


	/**
	 * Streams are hashed decoded, array items are resolved from indirect references, and other
	 * values, including null, are hashed through their string form. The trailing zero byte
	 * separates values, so ["ab","c"] and ["a","bc"] give different digests.
	 */
	private static void digest(MessageDigest md, COSBase value) throws IOException {
		if (value instanceof COSStream) {
			try (InputStream in = ((COSStream) value).createInputStream()) {
				md.update(in.readAllBytes());
			}
		}
		else if (value instanceof COSArray) {
			for (COSBase item : (COSArray) value) {
				digest(md, item instanceof COSObject ? ((COSObject) item).getObject() : item);
			}
		}
		else {
			md.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
		}
		md.update((byte) 0);
	}


	/**
	 * Builds a fresh information dictionary: the creator, the kept or new creation date, the
	 * current modification date and the four fields from givenOr; other fields of the old
	 * dictionary are not carried over, and the XMP metadata is removed.
	 */
	protected void setDocInfo(PDDocument pdfDoc) {

		DocInfo docInfo = this.docInfo == null ? new DocInfo() : this.docInfo;

		PDDocumentInformation old = pdfDoc.getDocumentInformation();
		PDDocumentInformation pdDocInfo = new PDDocumentInformation();

		pdDocInfo.setCreator("PDF24 Tools - OCR");
		Calendar created = old.getCreationDate();
		pdDocInfo.setCreationDate(created != null ? created : new GregorianCalendar());
		pdDocInfo.setModificationDate(new GregorianCalendar());

		pdDocInfo.setAuthor(givenOr(docInfo.author, old.getAuthor()));
		pdDocInfo.setSubject(givenOr(docInfo.subject, old.getSubject()));
		pdDocInfo.setTitle(givenOr(docInfo.title, old.getTitle()));
		pdDocInfo.setKeywords(givenOr(docInfo.keywords, old.getKeywords()));

		pdfDoc.setDocumentInformation(pdDocInfo);

		pdfDoc.getDocumentCatalog().setMetadata(null); // remove XMP
	}


	/**
	 * A blank given value counts as not given.
	 */
	private static String givenOr(String given, String old) {
		return given != null && !given.isBlank() ? given : old;
	}


	/**
	 * The order matters: old invisible text is removed before rasterizing, so the rasterizing step
	 * judges only the remaining text, and both run before the overlay so the new text layer ends
	 * up above the page image.
	 */
	protected File recognizePdfText(File input) throws IOException {
		File base = recognizePages(input);
		if (fileSkipped) {
			return base; // fully textual files are not touched
		}
		// Pages with an older text layer drop their old invisible text, the new one
		// is added by addOverlays() from the freshly recognized words:
		return addOverlays(rasterizeUnreadableTextPages(removeOldInvisibleText(base)));
	}


	/**
	 * Returns the input file itself when no page content changed, a saved copy when images were
	 * optimized, or a plain copy when the whole file is skipped.
	 */
	protected File recognizePages(File input) throws IOException {

		try (PDDocument pdfDoc = loadDocument(input)) {

			stats.numPages = pdfDoc.getNumberOfPages();

			// The file is copied so that the result is a temporary file owned by the engine and
			// not the input file itself.
			if (shouldSkipFile(pdfDoc)) {
				fileSkipped = true;
				File output = createTempFile("_skipped.pdf");
				FileUtils.copyFile(input, output);
				return output;
			}

			recognizeText(pdfDoc);

			if (! pagesOptimized) {
				return input;
			}

			File optimized = createTempFile("_optimized.pdf");
			saveDocument(pdfDoc, optimized);
			return optimized;
		}
	}


	/**
	 * Always writes a new temporary file, even when no rotation changes, and closes the document
	 * in finally.
	 */
	protected File autoRotatePages(File input) throws IOException {

		PDDocument pdfDoc = loadDocument(input);
		try {
			AutoPageRotation autoRot = new AutoPageRotation(pdfDoc);
			autoRot.analyze();
			autoRot.updateRotations();

			File output = createTempFile("_autoRot.pdf");
			saveDocument(pdfDoc, output);
			return output;
		}
		finally {
			pdfDoc.close();
		}
	}


	protected File autoRotatePagesIfRequired(File input) throws IOException {
		if (autoRotatePages && input != null && input.exists()) {
			return autoRotatePages(input);
		}
		else {
			return input;
		}
	}


	/**
	 * Appends UTF-8 text; the first call creates the file.
	 */
	protected void appendToResultTextFile(String text) throws IOException {
		if (resultTextFile == null) {
			resultTextFile = createTempFile("_result.txt");
		}
		FileUtils.writeStringToFile(resultTextFile, text, "UTF-8", true);
	}


	/**
	 * Each page section looks like "@@@ Report @@@ Page 3 @@@", then a blank line, the text and
	 * another blank line; without a document name the header is "@@@ Page 3 @@@".
	 */
	protected void appendToResultTextFile(String text, int pageIndex) throws IOException {

		StringBuilder data = new StringBuilder();

		// Nicer output format for result text file, also with document name and page number:
		data.append("@@@ ");
		if (documentName != null && !documentName.isEmpty()) {
			data.append(documentName);
			data.append(" @@@ ");
		}
		data.append("Page " + (pageIndex + 1));
		data.append(" @@@");
		data.append("\r\n\r\n");

		data.append(text);
		data.append("\r\n\r\n");

		appendToResultTextFile(data.toString());
	}


	protected void processPdf() throws IOException {

		stats.startTime = System.currentTimeMillis();

		appendToResultTextFile(""); // making the file

		// Each step takes the previous step's file; PDF/A comes before auto-rotation, which works
		// on the converted file.
		this.currentPdfFile = inputPdfFile;

		this.currentPdfFile = recognizePdfText(this.currentPdfFile);

		// With pdfaOnlyWhenComplete, a run stopped by the deadline skips PDF/A so that an
		// incomplete document is not converted.
		if (!pdfaOnlyWhenComplete || stats.numPagesNotReached == 0) {
			this.currentPdfFile = convertToPdfaIfRequired(this.currentPdfFile);
		}

		this.currentPdfFile = autoRotatePagesIfRequired(this.currentPdfFile);
		resultPdfFile = this.currentPdfFile;

		stats.finishTime = System.currentTimeMillis();
	}


	/**
	 * Only IOException is caught; it is stored and logged so that callers can check getError after
	 * run returns.
	 */
	@Override
	public void run() {
		handleEvent(Event.START_DOCUMENT);
		try {
			processPdf();
		}
		catch (IOException e) {
			fileError = true;
			error = e;
			logger.logErr(e);
		}
		handleEvent(Event.END_DOCUMENT);
	}


	public IOException getError() {
		return error;
	}


	/**
	 * Results taken through the getters have left tempFiles and are kept; failed deletions are
	 * ignored.
	 */
	@Override
	public void close() {
		for (File f : this.tempFiles) {
			f.delete();
		}
	}


	/**
	 * Seconds; while the run is in progress it measures up to now.
	 */
	public double getElapsedTime() {
		if (stats.startTime == 0) {
			return 0;
		}
		if (stats.finishTime > 0) {
			return (stats.finishTime - stats.startTime) / 1000.;
		}
		else {
			return (System.currentTimeMillis() - stats.startTime) / 1000.;
		}
	}


	/**
	 * For example, 10 pages at the default 30 s give 300 s before the first page; after 4
	 * processed pages at 25 s per page, 150 s remain.
	 */
	public double estimateTimeToFinish() {

		// Before processing first pages:

		if (stats.startTime == 0 || stats.numPagesProcessed == 0) {
			return stats.numPages * stats.timePerPage;
		}

		// During processing:

		// TODO: Do better (based on processed pages only) - don't use timePerPage
		return stats.timePerPage * (stats.numPages - stats.numPagesProcessed);
	}


	/**
	 * Removing the file from tempFiles hands ownership to the caller, so close() no longer deletes
	 * it; before a run it returns null.
	 */
	public File getResultPdfFile() {
		File file = this.resultPdfFile;
		tempFiles.remove(file);
		return file;
	}


	public File getResultTextFile() {
		File file = this.resultTextFile;
		tempFiles.remove(file);
		return file;
	}


	/**
	 * Formats seconds as days, hours, minutes and whole seconds; the comparisons are strict, so
	 * 3725.8 gives "1h 2m 5s", 60 gives "60s" and values below 1 give "0s".
	 */
	public static String formatTime(double time) {
		StringBuilder out = new StringBuilder();

		if (time > 3600 * 24) {
			int days = (int) (time / (3600 * 24));
			out.append(String.format("%dd ", days));
			time -= days * (3600 * 24);
		}
		if (time > 3600) {
			int hours = (int) (time / 3600);
			out.append(String.format("%dh ", hours));
			time -= hours * 3600;
		}
		if (time > 60) {
			int minutes = (int) (time / 60);
			out.append(String.format("%dm ", minutes));
			time -= minutes * 60;
		}
		if ((int) time > 0) {
			int seconds = (int) time;
			out.append(String.format("%ds ", seconds));
			time -= seconds;
		}

		String res = out.toString().trim();
		if (res.isEmpty()) {
			return "0s";
		}
		return res;
	}


	public void setGeneratePdfA(boolean generatePdfA) {
		this.generatePdfA = generatePdfA;
	}


	public void setDocInfo(DocInfo docInfo) {
		this.docInfo = docInfo;
	}


	/**
	 * Commas become '+', so "deu,eng" becomes "deu+eng"; underscores stay, as in "chi_sim".
	 */
	public void setLang(String lang) {
		lang = lang.replace(',', '+'); // attention: do not replace '+' as this may be desired
		lang = lang.replaceAll("[^a-z0-9+_]", "");
		this.lang = lang;
	}


	/**
	 * Values outside 0 to 600 are ignored and keep the previous setting.
	 */
	public void setDpi(int dpi) {
		if (dpi >= 0 && dpi <= 600) {
			this.dpi = dpi;
		}
	}


	/**
	 * A value of 0 or less disables the time budget.
	 */
	public void setRecognitionDeadline(long epochMillis) {
		this.recognitionDeadline = epochMillis;
	}


	public void setAtLeastOnePage(boolean atLeastOnePage) {
		this.atLeastOnePage = atLeastOnePage;
	}


	/**
	 * Negative values are clamped to 0, which recognizes from the first page.
	 */
	public void setStartPage(int startPage) {
		this.startPage = Math.max(0, startPage);
	}


	public void setPdfaOnlyWhenComplete(boolean pdfaOnlyWhenComplete) {
		this.pdfaOnlyWhenComplete = pdfaOnlyWhenComplete;
	}


	/**
	 * True when one more page at the current timePerPage plus the 90 s reserve would pass the
	 * deadline; for example, with 30 s per page it becomes true once less than 120 s remain.
	 */
	protected boolean noTimeForAnotherPage() {
		if (recognitionDeadline <= 0) {
			return false;
		}
		long perPage = (long) (stats.timePerPage * 1000);
		return System.currentTimeMillis() + perPage + FINISH_RESERVE > recognitionDeadline;
	}


	public void setSkipPagesWithText(boolean skipPagesWithText) {
		this.skipPagesWithText = skipPagesWithText;
	}


	public void setSkipFileWithText(boolean skipFileWithText) {
		this.skipFileWithText = skipFileWithText;
	}


	public void setUseWsl(boolean useWsl) {
		this.useWsl = useWsl;
	}


	public void setDeskew(boolean deskew) {
		this.deskew = deskew;
	}


	public void setLogger(Logger logger) {
		this.logger = logger;
	}


	public void setAutoRotatePages(boolean autoRotatePages) {
		this.autoRotatePages = autoRotatePages;
	}


	public void setRemoveBackground(boolean removeBackground) {
		this.removeBackground = removeBackground;
	}


	public void setClean(boolean clean) {
		this.clean = clean;
	}


	/**
	 * Used for the PDFBox stream cache and the overlayer, not for the files made by
	 * createTempFile.
	 */
	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}


	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

}
