/*
 * Files are numbered by how many images have been kept so far. A shared seen set makes each
 * resources dictionary, form and image object get visited only once, and forms recurse into their
 * own resources. Gray or RGB JPEG data is copied without re-encoding, and JPEG 2000 data is too
 * when enabled. Other images are decoded and re-encoded. A freshly written file whose bytes equal
 * an earlier kept file is deleted again.
 */
package org.brarilio.tools.commons.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

/**
 * Walks the page resources, form XObjects included, and writes each distinct image to a file named
 * by makeImageFile. Errors for single XObjects are counted and logged by handleException.
 */
public abstract class PdfImageExtract {

	private File pdfFile;
	private ArrayList<File> outFiles = new ArrayList<File>();
	private int errCnt;
	/**
	 * Never cleared, so its contents persist across repeated calls to extractImages on the same
	 * instance.
	 */
	private HashSet<COSObjectable> seenObjects = new HashSet<>();

	/**
	 * passJpg and passJp2 enable raw copying of JPEG and JPEG 2000 data. jp2ToJpg makes decoded
	 * JPEG 2000 images be re-encoded as JPEG.
	 */
	private boolean passJpg = true;
	private boolean passJp2 = false;
	private boolean jp2ToJpg = true;

	private Logger logger = new StreamLogger();


	private static final List<String> JPEG_DECODE_NAMES = Arrays.asList(
		COSName.DCT_DECODE.getName(),
		COSName.DCT_DECODE_ABBREVIATION.getName());

	private static final List<String> JPEG2000_DECODE_NAMES = Arrays.asList(
		COSName.JPX_DECODE.getName());


	public PdfImageExtract(File pdfFile) {
		this.pdfFile = pdfFile;
	}


	public void setPassJpg(boolean passJpg) {
		this.passJpg = passJpg;
	}

	public void setPassJp2(boolean passJp2) {
		this.passJp2 = passJp2;
	}

	public void setJp2ToJpg(boolean jp2ToJpg) {
		this.jp2ToJpg = jp2ToJpg;
	}


	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public ArrayList<File> getImgFiles() {
		return this.outFiles;
	}

	public int getErrCnt() {
		return this.errCnt;
	}

	/**
	 * The index equals the number of files kept so far. After two kept images the next gets index
	 * 2; if that file turns out to be a duplicate and is deleted, the following image is offered
	 * index 2 again.
	 */
	protected abstract File makeImageFile(int index, String suffix);

	private File nextImageFile(String suffix) {
		return makeImageFile(outFiles.size(), suffix);
	}


	/**
	 * Hook called once for each file that survives the duplicate check; it does nothing by
	 * default.
	 */
	protected void outputFileAdded(File imageFile) {

	}

	private void addOutFile(File imageFile) {
		outFiles.add(imageFile);
		outputFileAdded(imageFile);
	}


	// duplicates of already extracted images are deleted instead of being added
	private void addDelImage(File imageFile) throws IOException {
		// Each new file is compared with every kept file, so the work grows with the square of the
		// image count.
		for (File f : outFiles) {
			if (FileHelper.contentEquals(f, imageFile)) {
				imageFile.delete();
				return;
			}
		}
		addOutFile(imageFile);
	}


	private boolean containsAndAddSeenObj(COSObjectable obj) {
		if (seenObjects.contains(obj)) {
			return true;
		} else {
			seenObjects.add(obj);
			return false;
		}
	}


	private void writeImage(BufferedImage bimg, String suffix, String formatName) throws IOException {

		// A null decode result produces no file and consumes no index.
		if (bimg == null) {
			return;
		}

		File outFile = nextImageFile(suffix);
		try (FileOutputStream out = new FileOutputStream(outFile)) {
			ImageIOUtil.writeImage(bimg, formatName, out);
		}

		addDelImage(outFile);
	}

	private void writeImage(PDImageXObject ximg, String suffix, String formatName) throws IOException {
		writeImage(ximg.getImage(), suffix, formatName);
	}

	private void writeImageUnmodified(PDImageXObject ximg, String suffix, List<String> stopFilters) throws IOException {
		File outFile = nextImageFile(suffix);
		try (FileOutputStream out = new FileOutputStream(outFile)) {
			// Filters up to the JPEG or JPEG 2000 filter are decoded and then decoding stops, so
			// the still-compressed image bytes land in the file.
			InputStream data = ximg.createInputStream(stopFilters);
			IOUtils.copy(data, out);
			IOUtils.closeQuietly(data);
		}
		addDelImage(outFile);
	}

	private void writeBitonalImage(PDImageXObject ximg, String suffix, String formatName) throws IOException {
		BufferedImage image = ximg.getImage();

		if (image == null) {
			return;
		}

		int w = image.getWidth();
		int h = image.getHeight();

		// TYPE_BYTE_BINARY holds one bit per pixel, so setRGB maps each colour to black or white.
		BufferedImage bitonalImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				bitonalImage.setRGB(x, y, image.getRGB(x, y));
			}
		}

		writeImage(bitonalImage, suffix, formatName);
	}

	private void extractImage(PDImageXObject ximg) throws IOException {
		if (ximg == null) {
			return;
		}

		if (containsAndAddSeenObj(ximg)) {
			return;
		}

		String suffix = ximg.getSuffix();

		// Both missing and JBIG2 suffixes are written as PNG, and "jpx" is renamed to "jp2".
		if (suffix == null || "jb2".equals(suffix)) {
			suffix = "png";
		} else if ("jpx".equals(suffix)) {
			suffix = "jp2";
		}

		// Any mask or soft mask forces PNG, which also bypasses the raw-copy branches below.
		if (ximg.getMask() != null || ximg.getSoftMask() != null) {
			suffix = "png";
		}

		String formatName = suffix;

		if ("jp2".equals(formatName)) {
			formatName = "jpeg2000";
		}

		String colorSpaceName = ximg.getColorSpace().getName();

		boolean isRgbOrGray = isColorSpace(colorSpaceName, PDDeviceGray.INSTANCE, PDDeviceRGB.INSTANCE);
		boolean isGray = isColorSpace(colorSpaceName, PDDeviceGray.INSTANCE);

		// For example, an RGB DCT image is copied raw, while a CMYK one is decoded and re-encoded
		// as JPEG.
		if ("jpg".equals(suffix) && passJpg && isRgbOrGray) {
			writeImageUnmodified(ximg, suffix, JPEG_DECODE_NAMES);
			return;
		}

		if ("jp2".equals(suffix) && passJp2 && isRgbOrGray) {
			writeImageUnmodified(ximg, suffix, JPEG2000_DECODE_NAMES);
			return;
		}

		// Gray images with a tiff suffix are converted to one bit per pixel before writing.
		if ("tiff".equals(suffix) && isGray) {
			writeBitonalImage(ximg, suffix, formatName);
			return;
		}


		// Only reached when JPEG 2000 was not copied raw; the decoded image is then stored as
		// JPEG.
		if ("jp2".equals(suffix) && this.jp2ToJpg) {
			suffix = "jpg";
			formatName = suffix;
		}

		writeImage(ximg, suffix, formatName);
	}


	/**
	 * Matches by colour space name, so returns false for a null name or an empty list.
	 */
	private static boolean isColorSpace(String colorSpaceName, PDColorSpace... colorSpaces) {
		if (colorSpaceName == null || colorSpaces.length == 0) {
			return false;
		}
		for (PDColorSpace cs : colorSpaces) {
			if (cs.getName().equals(colorSpaceName)) {
				return true;
			}
		}
		return false;
	}


	private void extractImages(PDFormXObject form) throws IOException {
		if (form == null) {
			return;
		}

		if (containsAndAddSeenObj(form)) {
			return;
		}

		extractImages(form.getResources());
	}

	private void extractImages(PDXObject xobj) throws IOException {
		if (xobj == null) {
			return;
		}

		if (xobj instanceof PDImageXObject) {
			extractImage((PDImageXObject) xobj);
		} else if (xobj instanceof PDFormXObject) {
			extractImages((PDFormXObject) xobj);
		}
	}

	/**
	 * Protected so subclasses can change how failures of a single XObject are handled.
	 */
	protected void handleException(PDXObject xobj, Exception e) {
		errCnt++;
		logger.logErr(e);
	}

	private void extractImages(PDResources resources) throws IOException {
		if (resources == null) {
			return;
		}

		if (containsAndAddSeenObj(resources)) {
			return;
		}

		for (COSName name: resources.getXObjectNames()) {
			PDXObject xobj = resources.getXObject(name);
			// The catch covers the extraction of one XObject only, so the loop continues with the
			// next name.
			try {
				extractImages(xobj);
			} catch (Exception e) {
				this.handleException(xobj, e);
			}
		}
	}


	public void extractImages() throws IOException {
		// The document stays open for the whole walk and is closed afterwards, even when an
		// exception escapes.
		try (PDDocument document = Loader.loadPDF(pdfFile)) {
			PDPageTree list = document.getPages();
			for (PDPage page : list) {
				extractImages(page.getResources());
			}
		}
	}
}
