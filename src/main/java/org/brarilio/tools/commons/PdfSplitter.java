/*
 * Splits one PDF into several output PDF files, choosing the method from the mode string in
 * split(), and records each file as an OutFileInfo named by its page range. Every mode first calls
 * openSource, which loads one shared PDDocument and keeps a copy of its simple
 * document-information entries. Parts are then written through mergers from newMerger, which reuse
 * that document, its index and a fresh copy of the info. After each part, partMerged adds up the
 * objects copied and closes the shared source past a limit, so the next newMerger loads it again.
 * split closes the source in a finally block, and subclasses can hook in through setProgress,
 * checkDiskSpaceLimit and createTempFile.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.tools.commons.misc.BlankPageDetector;
import org.brarilio.tools.commons.misc.StringHelper;

public class PdfSplitter {

	/**
	 * Mode values compared in split(); a null or unmatched mode falls back to splitting by pages
	 * per PDF.
	 */
	public static String MODE_CUSTOM = "custom";
	public static String MODE_EVEN_ODD = "evenOdd";
	public static String MODE_PAGES_PER_PDF = "pagesPerPdf";
	public static String MODE_HALVE_PAGES = "halvePages";
	public static String MODE_CUT_IN_HALF = "cutInHalf";
	public static String MODE_BY_SIZE = "bySize";
	public static String MODE_BLANK_PAGES = "blankPages";

	/**
	 * One written part: the temp file, its display name (a page range such as "01-05", or "odd",
	 * "even", "halves") and whether a single page alone was larger than maxSize.
	 */
	public static class OutFileInfo
	{
		public File pdfFile;
		public String name;
		/**
		 * Set only by splitUsingMaxSize, for a one-page part that still exceeds the limit.
		 */
		public boolean overMaxSize;

		public OutFileInfo(File pdfFile, String name) {
			this.pdfFile = pdfFile;
			this.name = name;
		}
	}

	protected File pdfFile;
	protected String mode;
	/**
	 * Pages per part in the default mode; the setter raises zero or negative values to 1.
	 */
	protected int pagesPerPdf = 1;
	/**
	 * Parsed by StringHelper.parseIntList into the 1-based last page of each part; any non-null
	 * value selects custom splitting whatever the mode.
	 */
	protected String splitPoints;
	protected boolean rightToLeft;
	/**
	 * Byte limit per part in bySize mode; zero or less makes split fall back to pages per PDF.
	 */
	protected long maxSize;
	protected String blankTolerance = "normal";
	protected boolean removeBlankPages = true;
	/**
	 * 0-based indexes of pages found blank, appended to by splitUsingBlankPages.
	 */
	protected List<Integer> blankPages = new ArrayList<>();
	/**
	 * Filled from blankPages only when blank pages are dropped and at least one page is not blank.
	 */
	protected List<Integer> removedPages = new ArrayList<>();
	protected int blankPagesTested;
	protected List<OutFileInfo> outFilesInfos = new ArrayList<>();
	protected String pdfFilePassword;
	protected File tempDir;
	/**
	 * Detached copy of the source's info dictionary with only string, name, number and boolean
	 * entries; null when empty or unreadable.
	 */
	protected COSDictionary sourceInfo;

	/**
	 * Null until loadSource and again after closeSource.
	 */
	private PDDocument source;
	/**
	 * Made fresh with each load and given to every merger, so it only goes with the document
	 * loaded at that time.
	 */
	private PdfPageMerger.SourceIndex sourceIndex;
	/**
	 * Objects copied since the last load; reset to 0 on each load.
	 */
	private long sourceObjects;
	static final long MAX_SOURCE_OBJECTS = 150000;
	/**
	 * Counts loads, including reloads forced by MAX_SOURCE_OBJECTS.
	 */
	int sourceLoads;

	public PdfSplitter(File pdfFile) {
		this.pdfFile = pdfFile;
	}

	public void setFilePassword(String password) {
		pdfFilePassword = password;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getPagesPerPdf() {
		return pagesPerPdf;
	}

	public void setPagesPerPdf(int pagesPerPdf) {
		if (pagesPerPdf <= 0) {
			pagesPerPdf = 1;
		}
		this.pagesPerPdf = pagesPerPdf;
	}

	public String getSplitPoints() {
		return splitPoints;
	}

	public void setSplitPoints(String splitPoints) {
		this.splitPoints = splitPoints;
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void setBlankTolerance(String blankTolerance) {
		this.blankTolerance = blankTolerance;
	}

	public void setRemoveBlankPages(boolean removeBlankPages) {
		this.removeBlankPages = removeBlankPages;
	}

	public List<Integer> getBlankPages() {
		return blankPages;
	}

	public int getBlankPagesTested() {
		return blankPagesTested;
	}

	public List<Integer> getRemovedPages() {
		return removedPages;
	}

	public List<File> getOutFiles() {
		List<File> files = new ArrayList<File>();
		for (OutFileInfo of : outFilesInfos) {
			files.add(of.pdfFile);
		}
		return files;
	}

	public List<OutFileInfo> getOutFilesInfos() {
		return outFilesInfos;
	}

	protected void addOutFileInfo(OutFileInfo outFile) {
		outFilesInfos.add(outFile);		
	}

	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}

	protected void rememberSourceInfo(PDDocument doc) {
		try {
			COSDictionary info = copySimpleEntries(doc.getDocumentInformation().getCOSObject());
			sourceInfo = (info.size() == 0) ? null : info;
		} catch (Exception e) {
			// Any failure, such as a missing info dictionary, leaves mergers without copied info.
			sourceInfo = null;
		}
	}

	private static COSDictionary copySimpleEntries(COSDictionary src) {
		COSDictionary info = new COSDictionary();
		// getDictionaryObject resolves indirect references, so the copy holds direct values;
		// arrays, dictionaries and streams are dropped, and strings are rebuilt from their bytes
		// with the same hex flag.
		for (COSName key : src.keySet()) {
			COSBase value = src.getDictionaryObject(key);
			if (value instanceof COSString s) {
				info.setItem(key, new COSString(s.getBytes(), s.getForceHexForm()));
			} else if (value instanceof COSName || value instanceof COSNumber || value instanceof COSBoolean) {
				info.setItem(key, value);
			}
		}
		return info;
	}

	/**
	 * Opens the shared source document, remembering it for later mergers.
	 */
	protected PDDocument loadSource() throws IOException
	{
		if (source == null)
		{
			// A null password is passed as an empty string.
			source = Loader.loadPDF(pdfFile, (pdfFilePassword == null) ? "" : pdfFilePassword);
			sourceIndex = new PdfPageMerger.SourceIndex();
			sourceObjects = 0;
			sourceLoads++;
		}
		return source;
	}

	protected void closeSource()
	{
		if (source != null)
		{
			try {
				// Close errors are ignored; the fields are cleared anyway so the next loadSource
				// opens the file again.
				source.close();
			} catch (IOException ignored) {}
			source = null;
			sourceIndex = null;
		}
	}

	/**
	 * Opens the source and returns the page count.
	 */
	protected int openSource() throws IOException
	{
		PDDocument doc = loadSource();
		rememberSourceInfo(doc);
		return doc.getNumberOfPages();
	}

	/**
	 * Counts objects copied from the shared source and closes it once too many have accumulated,
	 * so that the next merger loads it again.
	 */
	protected void partMerged(PdfPageMerger merger)
	{
		// Example: parts of 60000 objects each reach 180000 after the third, which passes 150000,
		// so the source is closed and the fourth newMerger reloads it with the counter at 0.
		sourceObjects += merger.getObjectCount();
		if (sourceObjects > MAX_SOURCE_OBJECTS)
		{
			closeSource();
		}
	}

	protected PdfPageMerger newMerger() throws IOException
	{
		// Loads the source if needed; each merger gets its own info dictionary copy, so setting
		// one merger's info does not touch another's.
		PdfPageMerger merger = new PdfPageMerger();
		merger.setTempDir(tempDir);
		merger.useDocument(pdfFile, loadSource());
		merger.setSourceIndex(sourceIndex);
		if (sourceInfo != null) {
			merger.setDocInfo(new PDDocumentInformation(copySimpleEntries(sourceInfo)));
		}
		return merger;
	}

	/**
	 * Creates an output part file.
	 */
	protected File createTempFile(String suffix) throws IOException
	{
		// Uses the default system temp directory.
		return File.createTempFile("pdf24_", suffix);
	}

	protected void setProgress(String message)
	{
	}

	/**
	 * Called between parts with the number of parts done and the total estimate.
	 */
	protected void checkDiskSpaceLimit()
	{
	}

	protected void checkDiskSpaceLimit(int partsDone, int partsTotal)
	{
		// The counts are dropped here; in size mode partsTotal is only an estimate.
		checkDiskSpaceLimit();
	}

	public List<OutFileInfo> split() throws IOException
	{
		try {
		// A non-null splitPoints wins over every other mode.
		if (MODE_CUSTOM.equals(mode) || (splitPoints != null)) {
			splitUsingSplitPoints();
		} else if (MODE_EVEN_ODD.equals(mode)) {
			splitUsingEvenOdd();
		} else if (MODE_CUT_IN_HALF.equals(mode) || MODE_HALVE_PAGES.equals(mode)) {
			splitUsingHalvePages();
		} else if (MODE_BY_SIZE.equals(mode) && (maxSize > 0)) {
			splitUsingMaxSize();
		} else if (MODE_BLANK_PAGES.equals(mode)) {
			splitUsingBlankPages();
		} else {
			splitUsingPagesPerPdf();
		}
		} finally {
			// Also runs on exceptions, so the shared document is not left open.
			closeSource();
		}
		return outFilesInfos;
	}

	protected void splitUsingPagesPerPdf() throws IOException
	{
		int numPages = openSource();
		// no split needed
		if (pagesPerPdf >= numPages) {
			String name = makeName(1, numPages, numPages);
			setProgress(name);
			File outFile = createTempFile(".pdf");
			PDDocument doc = loadSource();
			// The whole source is saved directly with its encryption removed; no merger is used.
			doc.setAllSecurityToBeRemoved(true);	// remove file password
			doc.save(outFile);
			addOutFileInfo(new OutFileInfo(outFile, name));
		} else {
			// Ceiling division: 10 pages at 3 per PDF give 4 parts.
			int partsTotal = (numPages + pagesPerPdf - 1) / pagesPerPdf;
			int pageIndex = 0;
			while (pageIndex < numPages) {
				try (PdfPageMerger merger = newMerger()) {
					int pageIndexStart = pageIndex;
					String name;
					// The page bound cuts the last part short: 10 pages at 3 per PDF give parts
					// 1-3, 4-6, 7-9 and 10-10, named "01-03" to "10-10".
					for (int i = 0; (i < pagesPerPdf) && (pageIndex < numPages); i++, pageIndex++) {
						PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1);
						pi.password = pdfFilePassword;
						merger.add(pi);
					}
					int pageIndexEnd = pageIndex - 1;
					name = makeName(pageIndexStart + 1, pageIndexEnd + 1, numPages); // pages should start with 1
					// One-page parts carry just the page number, such as "07" of 12 pages.
					if (pagesPerPdf == 1) {
						name = makeName(pageIndexStart + 1, numPages);
					}
					setProgress(name);
					File outFile = createTempFile(".pdf");
					merger.merge(outFile);
					partMerged(merger);
					addOutFileInfo(new OutFileInfo(outFile, name));
					checkDiskSpaceLimit(outFilesInfos.size(), partsTotal);
				}
			}
		}
	}

	/**
	 * Splits the PDF into parts not larger than maxSize. For each part the page count starts at a guess,
	 * is doubled while the part fits and then bisected between the largest fitting and the smallest
	 * too large count. A single page that alone exceeds maxSize becomes its own part marked overMaxSize.
	 * 
	 * @throws IOException 
	 */
	protected void splitUsingMaxSize() throws IOException
	{
		int numPages = openSource();
		boolean encrypted = loadSource().isEncrypted();

		// small enough and not encrypted: the original file is the only part
		if ((pdfFile.length() <= maxSize) && !encrypted) {
			String name = makeName(1, numPages, numPages);
			setProgress(name);
			File outFile = createTempFile(".pdf");
			Files.copy(pdfFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			addOutFileInfo(new OutFileInfo(outFile, name));
			return;
		}

		// first guess of pages per part from the average page size
		long avgPageSize = Math.max(1, pdfFile.length() / Math.max(1, numPages));
		// Example: a 10 MB file of 100 pages averages 100 KB a page, so a 1 MB limit guesses 10
		// pages; the guess is clamped to 1..numPages and both divisions avoid dividing by zero.
		int guess = (int) Math.max(1, Math.min(numPages, maxSize / avgPageSize));
		int startIndex = 0;

		while (startIndex < numPages) {
			int pagesLeft = numPages - startIndex;
			int fitPages = 0;
			File fitFile = null;
			int tooManyPages = -1;
			File singlePageFile = null;
			// Each later part starts from the page count of the part before.
			int pages = Math.max(1, Math.min(pagesLeft, guess));

			while (true) {
				String name = makeName(startIndex + 1, startIndex + pages, numPages);
				setProgress(name);
				File outFile = writePart(startIndex, pages);
				if (outFile.length() <= maxSize) {
					// keep only the largest fitting part
					if (fitFile != null) {
						fitFile.delete();
					}
					fitFile = outFile;
					fitPages = pages;
					// All remaining pages fit, so there is nothing larger to try.
					if (pages == pagesLeft) {
						break;
					}
				} else {
					// A one-page try is only reached before any count has fit, since later counts
					// stay above fitPages; the oversized page is kept as its own part.
					if (pages == 1) {
						singlePageFile = outFile;
						break;
					}
					outFile.delete();
					tooManyPages = pages;
				}

				// double while nothing was too large, otherwise bisect
				int nextPages = (tooManyPages < 0) ? Math.min(pagesLeft, pages * 2)
						: fitPages + (tooManyPages - fitPages) / 2;
				// Trace with 20 pages left and guess 4: 4 and 8 fit, 16 is too large, then 12
				// fits, 14 is too large and 13 is tried; if 13 fits the next value is 13 again and
				// the loop stops with 13 pages.
				if ((nextPages <= fitPages) || (nextPages == tooManyPages)) {
					break;
				}
				pages = nextPages;
			}

			int partPages;
			OutFileInfo part;
			if (fitFile != null) {
				if (singlePageFile != null) {
					singlePageFile.delete();
				}
				partPages = fitPages;
				part = new OutFileInfo(fitFile, makeName(startIndex + 1, startIndex + partPages, numPages));
			} else {
				partPages = 1;
				part = new OutFileInfo(singlePageFile, makeName(startIndex + 1, startIndex + 1, numPages));
				part.overMaxSize = true;
			}
			addOutFileInfo(part);

			startIndex += partPages;
			guess = partPages;

			// Estimate example: 30 pages done in 3 parts is 10 per part, so with 45 pages left the
			// total becomes 3 + ceil(45 / 10) = 8.
			double pagesPerPart = (double) startIndex / outFilesInfos.size();
			int partsTotal = outFilesInfos.size() + (int) Math.ceil((numPages - startIndex) / pagesPerPart);
			checkDiskSpaceLimit(outFilesInfos.size(), partsTotal);
		}
	}

	private File writePart(int startIndex, int pages) throws IOException
	{
		// Writes pages startIndex to startIndex + pages - 1 into one temp file and adds its
		// objects through partMerged; the caller keeps or deletes the file.
		try (PdfPageMerger merger = newMerger()) {
			for (int pageIndex = startIndex; pageIndex < startIndex + pages; pageIndex++) {
				PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1);
				pi.password = pdfFilePassword;
				merger.add(pi);
			}
			File outFile = createTempFile(".pdf");
			merger.merge(outFile);
			partMerged(merger);
			return outFile;
		}
	}

	protected void splitUsingBlankPages() throws IOException
	{
		int numPages = openSource();
		boolean[] blank = new boolean[numPages];
		// Detection reads the shared source, which is closed right after because parts are written
		// later through writePart, which loads it again.
		BlankPageDetector detector = new BlankPageDetector(loadSource(), BlankPageDetector.maxInk(blankTolerance));
		for (int i = 0; i < numPages; i++)
		{
			setProgress("" + (i + 1));
			blank[i] = detector.isBlank(i);
			if (blank[i]) {
				blankPages.add(i);
			}
		}
		closeSource();
		blankPagesTested = numPages;
		List<int[]> parts = blankPageParts(blank, removeBlankPages);
		// When every page is blank none count as removed, since blankPageParts then returns the
		// whole document as one part.
		if (removeBlankPages && (blankPages.size() < numPages)) {
			removedPages.addAll(blankPages);
		}
		for (int[] part : parts)
		{
			String name = makeName(part[0] + 1, part[1] + 1, numPages);
			setProgress(name);
			addOutFileInfo(new OutFileInfo(writePart(part[0], part[1] - part[0] + 1), name));
			checkDiskSpaceLimit(outFilesInfos.size(), parts.size());
		}
	}

	/** Runs of pages from {@code blank}, 0-based inclusive; {@code removeBlank} drops the blank pages. */
	static List<int[]> blankPageParts(boolean[] blank, boolean removeBlank)
	{
		// With removal each run of non-blank pages is a part: pattern C B C C B B C gives [0,0],
		// [2,3], [6,6]. Without removal a part ends at a blank page that follows content and comes
		// before a non-blank page, so the same pattern gives [0,1], [2,5], [6,6] and leading
		// blanks stay with the first part.
		int numPages = blank.length;
		List<int[]> parts = new ArrayList<>();
		int from = -1;
		if (removeBlank)
		{
			for (int i = 0; i < numPages; i++)
			{
				if (blank[i])
				{
					if (from >= 0) {
						parts.add(new int[] { from, i - 1 });
					}
					from = -1;
				} else if (from < 0) {
					from = i;
				}
			}
			if (from >= 0) {
				parts.add(new int[] { from, numPages - 1 });
			}
		} else
		{
			from = 0;
			boolean hasContent = false;
			for (int i = 0; i < numPages; i++)
			{
				hasContent |= !blank[i];
				if (blank[i] && hasContent && ((i + 1) < numPages) && !blank[i + 1])
				{
					parts.add(new int[] { from, i });
					from = i + 1;
					hasContent = false;
				}
			}
			if (from < numPages) {
				parts.add(new int[] { from, numPages - 1 });
			}
		}
		// All-blank input yields one whole-document part; zero pages yields an empty list.
		if (parts.isEmpty() && (numPages > 0)) {
			parts.add(new int[] { 0, numPages - 1 });
		}
		return parts;
	}

	protected void splitUsingSplitPoints() throws IOException
	{
		int[] splitPoints = StringHelper.parseIntList(this.splitPoints);
		// Sorting puts parts in page order; repeated points are skipped later.
		Arrays.sort(splitPoints);
		int numPages = openSource();
		if (splitPoints.length == 0)
		{
			String name = makeName(1, numPages, numPages);
			setProgress(name);
			File outFile = createTempFile(".pdf");
			PDDocument doc = loadSource();
			doc.setAllSecurityToBeRemoved(true);
			doc.save(outFile);
			addOutFileInfo(new OutFileInfo(outFile, name));
		} else
		{
			int[] splitPointsExt = new int[splitPoints.length + 1];
			System.arraycopy(splitPoints, 0, splitPointsExt, 0, splitPoints.length);
			// numPages closes the last part; points past numPages are clamped to it and points
			// that would give a part with no pages are skipped.
			splitPointsExt[splitPoints.length] = numPages;
			int lastEndIndex = -1;
			for (int splitPoint : splitPointsExt)
			{
				// Example with 10 pages and points "3,3,12": the list becomes 3, 3, 12, 10, giving
				// parts 1-3 and 4-10, while the second 3 and the final 10 are skipped; points of 0
				// or less are skipped too.
				int pageIndexEnd = Math.min(splitPoint, numPages) - 1;
				if (pageIndexEnd <= lastEndIndex) {
					continue;
				}
				try (PdfPageMerger merger = newMerger()) {
					int pageIndexStart = lastEndIndex + 1;
					lastEndIndex = pageIndexEnd;
					String name = makeName(pageIndexStart + 1, pageIndexEnd + 1, numPages);
					setProgress(name);
					for (int pageIndex = pageIndexStart; pageIndex <= pageIndexEnd; pageIndex++) {
						PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1);
						pi.password = pdfFilePassword;
						merger.add(pi);
					}
					File outFile = createTempFile(".pdf");
					merger.merge(outFile);
					partMerged(merger);
					addOutFileInfo(new OutFileInfo(outFile, name));
					// The total counts skipped points, so it can be above the number of parts
					// written.
					checkDiskSpaceLimit(outFilesInfos.size(), splitPointsExt.length);
				}
			}
		}
	}

	protected void splitUsingEvenOdd() throws IOException
	{
		int numPages = openSource();
		// Odd receives even 0-based indexes, that is pages 1, 3, 5 and so on.
		PdfPageMerger oddMerger = newMerger();
		PdfPageMerger evenMerger = newMerger();
		for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {
			PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1);
			pi.password = pdfFilePassword;
			if ((pageIndex % 2) == 0) {
				oddMerger.add(pi);
			} else {
				evenMerger.add(pi);
			}
		}
		setProgress("odd");
		File outFile = createTempFile(".pdf");
		oddMerger.merge(outFile);
		addOutFileInfo(new OutFileInfo(outFile, "odd"));
		oddMerger.close();
		// With a single page the even part would be empty, so it is not written.
		if (numPages > 1) {
			setProgress("even");
			outFile = createTempFile(".pdf");
			evenMerger.merge(outFile);
			addOutFileInfo(new OutFileInfo(outFile, "even"));
			evenMerger.close();
		}
	}

	protected void splitUsingHalvePages() throws IOException
	{
		int numPages = openSource();
		PDDocument doc = loadSource();
		// Each page is added twice and each copy gets half of the crop box, all in one output
		// named "halves".
		try (PdfPageMerger merger = newMerger()) {
			for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {
				setProgress("" + (pageIndex + 1));
				PDPage page = doc.getPage(pageIndex);

				PDRectangle visibleBox = page.getCropBox();

				int pageRot = PdfPageMerger.normRot(page.getRotation());
				PdfPageMerger.PageItem pi1 = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1);
				pi1.password = pdfFilePassword;
				merger.add(pi1);
				PdfPageMerger.PageItem pi2 = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1);
				pi2.password = pdfFilePassword;
				merger.add(pi2);

				// portrait
				if (visibleBox.getHeight() > visibleBox.getWidth()) {
					float topX = visibleBox.getLowerLeftX();
					float topY = visibleBox.getLowerLeftY() + (visibleBox.getHeight() / 2f);
					float topW = visibleBox.getWidth();
					float topH = visibleBox.getHeight() / 2f;

					PDRectangle topCropBox = new PDRectangle(topX, topY, topW, topH); // X, Y, width, height

					float bottomX = visibleBox.getLowerLeftX();
					float bottomY = visibleBox.getLowerLeftY();
					float bottomW = visibleBox.getWidth();
					float bottomH = visibleBox.getHeight() / 2f;

					PDRectangle bottomCropBox = new PDRectangle(bottomX, bottomY, bottomW, bottomH);

					// With rotation 0 or 270 the top half comes first, otherwise the bottom half.
					if ((pageRot == 0) || (pageRot == 270)) {
						pi1.cropBox = topCropBox;
						pi2.cropBox = bottomCropBox;
					} else {
						pi1.cropBox = bottomCropBox;
						pi2.cropBox = topCropBox;
					}

					// swap left and right rectangle box for right to left languages (90° or 270°)
					if (rightToLeft && ((pageRot == 90) || (pageRot == 270))) {
						swapCropBoxes(pi1, pi2);
					}
				} else {
					float leftX = visibleBox.getLowerLeftX();
					float leftY = visibleBox.getLowerLeftY();
					float leftW = visibleBox.getWidth() / 2f;
					float leftH = visibleBox.getHeight();

					PDRectangle leftCropBox = new PDRectangle(leftX, leftY, leftW, leftH); // X, Y, width, height

					float rightX = visibleBox.getLowerLeftX() + visibleBox.getWidth() / 2f;
					float rightY = visibleBox.getLowerLeftY();
					float rightW = visibleBox.getWidth() / 2f;
					float rightH = visibleBox.getHeight();

					PDRectangle rightCropBox = new PDRectangle(rightX, rightY, rightW, rightH);

					// With rotation 180 or 270 the right half comes first, otherwise the left
					// half.
					if ((pageRot == 180) || (pageRot == 270)) {
						pi1.cropBox = rightCropBox;
						pi2.cropBox = leftCropBox;
					} else {
						pi1.cropBox = leftCropBox;
						pi2.cropBox = rightCropBox;
					}

					// swap left and right rectangle box for right to left languages (0° or 180°)
					if (rightToLeft && ((pageRot == 0) || (pageRot == 180))) {
						swapCropBoxes(pi1, pi2);
					}
				}
			}
			File outFile = createTempFile(".pdf");
			merger.merge(outFile);
			addOutFileInfo(new OutFileInfo(outFile, "halves"));
		}
	}

	/**
	 * Swaps the left with the right crop box for right to left languages.
	 */
	private static void swapCropBoxes(PdfPageMerger.PageItem pi1, PdfPageMerger.PageItem pi2) {
		PDRectangle cropBox = pi1.cropBox;
		pi1.cropBox = pi2.cropBox;
		pi2.cropBox = cropBox;
	}

	public static String makeName(int startPage, int endPage, int total)
	{
		// Example: pages 5 to 12 of 120 give "005-012".
		return makeName(startPage, total) + "-" + makeName(endPage, total);
	}

	public static String makeName(int pageNum, int total)
	{
		// Padding follows the digit count of total: of 45 pages, page 7 is "07"; totals of 10000
		// or more are not padded.
		if (total < 10) {
			return String.format(Locale.ROOT, "%d", pageNum);
		} else if (total < 100) {
			return String.format(Locale.ROOT, "%02d", pageNum);
		} else if (total < 1000) {
			return String.format(Locale.ROOT, "%03d", pageNum);
		} else if (total < 10000) {
			return String.format(Locale.ROOT, "%04d", pageNum);
		} else {
			return String.format(Locale.ROOT, "%d", pageNum);
		}
	}
}
