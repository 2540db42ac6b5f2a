package org.brarilio.tools.commons.pdfdistiller;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Flattens soft masks into the image data.
 *
 * <p>Every image with an SMask that is reachable from the page resources,
 * form XObjects included, is composited over plain white and replaced by a
 * lossless image without a mask. An image whose mask cannot be applied
 * stays as it was and is left for rasterization.</p>
 */
class ImageSoftMaskCompositePass implements Pass {

	private static final Logger LOG = Logger.getLogger(ImageSoftMaskCompositePass.class.getName());

	@Override
	public void run(final PDDocument doc) throws IOException {
		// Identity-based, so a resources dictionary shared by several pages or forms is visited
		// once, and a form that reaches itself again does not recurse forever.
		final Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (final PDPage page : doc.getPages()) {
			compositeInResources(doc, page.getResources(), seen);
		}
	}

	private void compositeInResources(final PDDocument doc, final PDResources res,
									  final Set<COSBase> seen) {
		// A repeated dictionary returns here, which also stops cycles between form XObjects.
		if (res == null || !seen.add(res.getCOSObject())) {
			return;
		}
		for (final COSName name : res.getXObjectNames()) {
			final PDXObject xobj;
			try {
				xobj = res.getXObject(name);
			} catch (final IOException ex) {
				// An XObject that cannot be loaded is skipped; the other names are still
				// processed.
				continue;
			}
			if (xobj instanceof PDImageXObject img) {
				// Only an SMask entry triggers compositing; an image with a Mask or none is left
				// untouched.
				if (img.getCOSObject().getDictionaryObject(COSName.SMASK) != null) {
					compositeImage(doc, img);
				}
			} else if (xobj instanceof PDFormXObject) {
				compositeInResources(doc, ((PDFormXObject) xobj).getResources(), seen);
			}
		}
	}

	private void compositeImage(final PDDocument doc, final PDImageXObject img) {
		try {
			final BufferedImage masked = img.getImage();
			if (masked == null) {
				return;
			}
			final int w = masked.getWidth();
			final int h = masked.getHeight();
			// TYPE_INT_RGB has no alpha, so drawing the masked image onto it over white drops the
			// transparency.
			final BufferedImage opaque = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = opaque.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.drawImage(masked, 0, 0, null);
			g.dispose();
			final PDImageXObject replacement = LosslessFactory.createFromImage(doc, opaque);
			replaceImage(replacement, img);
		} catch (final Exception ex) {
			LOG.log(Level.FINE, "Soft-mask compositing failed for an image; leaving it for rasterization", ex);
		}
	}

	/**
	 * Replaces the raw data and the dictionary keys of dest with those of src,
	 * in place: every reference to dest keeps pointing to the same stream
	 * object, which now holds the composited image.
	 */
	private static void replaceImage(final PDImageXObject src, final PDImageXObject dest) throws IOException {
		try (final InputStream in = src.getCOSObject().createRawInputStream();
				final OutputStream out = dest.getCOSObject().createRawOutputStream()) {
			IOUtils.copy(in, out);
		}
		// Clearing first drops keys of the old image, SMask included, that the replacement does
		// not define.
		dest.getCOSObject().clear();
		dest.getCOSObject().addAll(src.getCOSObject());
	}
}
