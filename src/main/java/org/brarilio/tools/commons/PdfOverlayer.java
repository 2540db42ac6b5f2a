package org.brarilio.tools.commons;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.tools.commons.misc.StreamCaches;

/**
 * PDFBox's {@link Overlay} with two additions: in the "cropBox" mode each overlay page is scaled
 * onto the crop box of its page, and the input document is loaded with its stream cache in the
 * given temporary folder.
 */
public class PdfOverlayer extends Overlay {

	/**
	 * With null, or anything but "cropBox", the placing is left to PDFBox.
	 */
	protected String overlayMode;
	protected File tempDir;
	protected String inputFile;


	/** "cropBox" fits each overlay page onto the page's crop box, anything else keeps PDFBox's placing. */
	public void setOverlayMode(String overlayMode) {
		this.overlayMode = overlayMode;
	}


	/** Folder for the stream cache of the input document, null for the default one. */
	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}


	@Override
	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}


	@Override
	public String getInputFile() {
		return inputFile;
	}


	/**
	 * Overlays the given files on the pages with their 1-based numbers and returns the input
	 * document, which the caller closes.
	 */
	@Override
	public PDDocument overlay(Map<Integer, String> specificPageOverlayFile) throws IOException {
		PDDocument input = null;
		// Without a file name, the input document has to have been given through setInputPDF.
		if (inputFile != null) {
			input = Loader.loadPDF(new File(inputFile), StreamCaches.mixed(tempDir));
			setInputPDF(input);
		}
		try {
			return super.overlay(specificPageOverlayFile);
		}
		catch (IOException | RuntimeException e) {
			// On failure the document loaded here is closed before the exception goes on. On
			// success it belongs to the caller.
			if (input != null) {
				input.close();
			}
			throw e;
		}
	}


	/**
	 * In "cropBox" mode: translate(crop box lower left) · scale(crop box size / overlay size) ·
	 * translate(−overlay lower left). The overlay page may have been made from an image rendered
	 * at a lower resolution than the page's own size tells.
	 */
	@Override
	protected AffineTransform calculateAffineTransform(PDPage page, PDRectangle overlayMediaBox) {
		if (!"cropBox".equals(overlayMode)) {
			return super.calculateAffineTransform(page, overlayMediaBox);
		}
		PDRectangle crop = page.getCropBox();
		AffineTransform at = new AffineTransform();
		// Transforms apply to points in reverse order: the overlay's lower left moves to 0,0
		// first, then it is scaled, then it moves to the crop box. Example: a 1190 by 1684 overlay
		// on a 595 by 842 crop box is scaled by 0.5. Width and height scale separately, so the
		// aspect ratio is not kept.
		at.translate(crop.getLowerLeftX(), crop.getLowerLeftY());
		at.scale(crop.getWidth() / overlayMediaBox.getWidth(), crop.getHeight() / overlayMediaBox.getHeight());
		at.translate(-overlayMediaBox.getLowerLeftX(), -overlayMediaBox.getLowerLeftY());
		return at;
	}
}
