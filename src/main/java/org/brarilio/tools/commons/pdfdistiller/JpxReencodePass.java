/*
 * Finds every image stream reachable from the trailer whose filter is or includes JPXDecode. Each
 * one is decoded with PDFBox, flattened over white, and replaced by JPEG data written into the
 * same stream object, so references to it stay valid. The streams are collected before any is
 * changed. A failure on one image, out-of-memory included, is logged and the remaining images are
 * still processed.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * Re-encodes JPEG 2000 images as JPEG.
 *
 * <p>The decoded image is drawn over white and written as gray or RGB JPEG,
 * replacing the original stream in place. With SMaskInData, the alpha
 * channel becomes a separate soft mask unless the image already has one.
 * Images too large to decode stay as they are.</p>
 */
final class JpxReencodePass implements Pass {

	private static final Logger LOG = Logger.getLogger(JpxReencodePass.class.getName());

	/** JPEG quality of the re-encoded images. */
	private static final float QUALITY = 0.92f;

	private static final COSName SMASK_IN_DATA = COSName.getPDFName("SMaskInData");

	@Override
	public void run(final PDDocument doc) {
		final List<COSStream> images = new ArrayList<>();
		CosWalk.walk(doc.getDocument().getTrailer(), base -> {
			if (base instanceof COSStream s
					&& COSName.IMAGE.equals(s.getCOSName(COSName.SUBTYPE)) && isJpx(s)) {
				images.add(s);
			}
		});
		for (final COSStream image : images) {
			try {
				reencode(doc, image);
			} catch (final Exception | OutOfMemoryError ex) {
				LOG.log(Level.WARNING, "JPEG 2000 image not re-encoded", ex);
			}
		}
	}

	private static boolean isJpx(final COSStream s) {
		final COSBase f = s.getDictionaryObject(COSName.FILTER);
		if (COSName.JPX_DECODE.equals(f)) {
			return true;
		}
		if (f instanceof final COSArray a) {
			for (int i = 0; i < a.size(); i++) {
				if (COSName.JPX_DECODE.equals(a.getObject(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void reencode(final PDDocument doc, final COSStream cos) throws IOException {
		final PDImageXObject img = new PDImageXObject(new PDStream(cos), null);
		// Images that the render limits reject are logged and skipped before any decoding.
		if (PageRenderLimits.tooLargeToDecodeOpaque(img)) {
			LOG.warning("JPEG 2000 image too large to re-encode: "
					+ img.getWidth() + "x" + img.getHeight());
			return;
		}
		// A nonzero SMaskInData asks for the image with its alpha channel; otherwise the opaque
		// form is decoded.
		final boolean alpha = cos.getInt(SMASK_IN_DATA, 0) != 0;
		final BufferedImage full = alpha ? img.getImage() : img.getOpaqueImage();
		if (full == null) {
			return;
		}
		// Only a one-component color space that is not indexed is written as gray. An indexed
		// image expands to its palette colors and goes out as RGB.
		final boolean gray = img.getColorSpace() != null
				&& img.getColorSpace().getNumberOfComponents() == 1
				&& !(img.getColorSpace() instanceof PDIndexed);
		final int w = full.getWidth();
		final int h = full.getHeight();
		final BufferedImage opaque = new BufferedImage(w, h, gray
				? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = opaque.createGraphics();
		// Painting white first and drawing on top composites any transparent pixels over white and
		// converts whatever color model was decoded into the gray or RGB target.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.drawImage(full, 0, 0, null);
		g.dispose();
		final PDImageXObject jpeg = JPEGFactory.createFromImage(doc, opaque, QUALITY);
		final COSStream src = jpeg.getCOSObject();
		// replace the image in place, so every reference to it stays valid
		for (final COSName key : new COSName[] {COSName.FILTER, COSName.DECODE_PARMS,
				COSName.COLORSPACE, COSName.BITS_PER_COMPONENT, COSName.DECODE,
				SMASK_IN_DATA, COSName.WIDTH, COSName.HEIGHT}) {
			// Keys that describe the old encoding are removed first, so none of them survives when
			// the JPEG dictionary lacks it. All JPEG keys except Length are then copied over the
			// remaining ones.
			cos.removeItem(key);
		}
		for (final COSName key : src.keySet()) {
			if (!COSName.LENGTH.equals(key)) {
				cos.setItem(key, src.getItem(key));
			}
		}
		// The JPEG bytes are copied undecoded, matching the Filter just taken from the JPEG
		// dictionary.
		try (InputStream in = src.createRawInputStream();
				OutputStream out = cos.createRawOutputStream()) {
			in.transferTo(out);
		}
		// An SMask the original already had is kept, since the loops above never remove it. A new
		// mask is built only when there is none and the decoded image really carries alpha.
		if (alpha && full.getColorModel().hasAlpha() && !cos.containsKey(COSName.SMASK)) {
			final BufferedImage a = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			final WritableRaster ar = a.getRaster();
			final Raster fa = full.getAlphaRaster();
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Band 0 of the alpha raster becomes the gray value of the mask, pixel by
					// pixel.
					ar.setSample(x, y, 0, fa.getSample(x, y, 0));
				}
			}
			// The mask is stored losslessly as its own image and referenced from the rewritten
			// stream.
			cos.setItem(COSName.SMASK, LosslessFactory.createFromImage(doc, a).getCOSObject());
		}
	}
}
