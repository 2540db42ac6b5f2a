package org.brarilio.tools.commons.pdf2epub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.brarilio.tools.commons.misc.BestImageFileFormatDetector;

/**
 * Caps an embedded raster's effective resolution on the page at a given dpi,
 * so that images stored far finer than they are drawn do not inflate the
 * book. Down-scaling only, never up; anything undecodable passes through
 * untouched.
 */
final class ImageDownsampler {

	private static final Logger LOG = Logger.getLogger(ImageDownsampler.class.getName());

	private ImageDownsampler() {
	}

	/**
	 * Downsamples {@code im} to {@code maxDpi} if it is stored at a higher
	 * effective resolution and the result is actually smaller; otherwise
	 * returns {@code null} and the caller keeps the original.
	 */
	static PosImage downsample(PosImage im, float maxDpi, float jpegQuality) {
		try {
			if ((im == null) || (im.data == null) || (im.data.length == 0) || (maxDpi <= 0)
					|| (im.width <= 0) || (im.height <= 0)) {
				return null;
			}
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(im.data));
			if (src == null) {
				return null;
			}
			int pw = src.getWidth();
			int ph = src.getHeight();
			if ((pw <= 0) || (ph <= 0)) {
				return null;
			}
			// effective dpi of whichever axis is sampled more finely
			double effDpi = Math.max((pw * 72.0) / im.width, (ph * 72.0) / im.height);
			// The 2 % margin leaves images that sit barely over the cap alone, since recompressing
			// them would gain little.
			if (effDpi <= (maxDpi * 1.02)) {
				return null;
			}
			double scale = maxDpi / effDpi;
			int nw = Math.max(1, (int) Math.round(pw * scale));
			int nh = Math.max(1, (int) Math.round(ph * scale));
			// Rounding can leave both sides at full size; then there is nothing to gain.
			if ((nw >= pw) && (nh >= ph)) {
				return null;
			}
			BufferedImage dst = scaleDown(src, nw, nh);
			Encoded enc = encode(dst, jpegQuality);
			// The result is kept only when it is strictly smaller than the stored bytes.
			if ((enc == null) || (enc.data.length == 0) || (enc.data.length >= im.data.length)) {
				return null;
			}
			PosImage out = new PosImage();
			out.x = im.x;
			out.y = im.y;
			// Placement and size on the page are copied unchanged; only the pixels and format
			// differ.
			out.width = im.width;
			out.height = im.height;
			out.seq = im.seq;
			out.data = enc.data;
			out.ext = enc.ext;
			return out;
		} catch (Exception e) {
			// Best-effort: never let a decode/encode hiccup break a conversion.
			LOG.log(Level.FINE, "image downsample failed; keeping original", e);
			return null;
		}
	}

	private record Encoded(byte[] data, String ext) {
	}

	/**
	 * Scales {@code src} down to {@code tw × th}, stepping in halvings so the
	 * averaging stays smooth (large single-pass downscales alias).
	 */
	private static BufferedImage scaleDown(BufferedImage src, int tw, int th) {
		int w = src.getWidth();
		int h = src.getHeight();
		BufferedImage cur = src;
		while ((w > (tw * 2)) || (h > (th * 2))) {
			// Each step at least halves toward the target but never goes below it, so the last
			// pass scales by at most 2.
			w = Math.max(tw, w / 2);
			h = Math.max(th, h / 2);
			cur = drawResized(cur, w, h);
		}
		return drawResized(cur, tw, th);
	}

	private static BufferedImage drawResized(BufferedImage src, int w, int h) {
		// Alpha is kept only when the source has it; everything else becomes opaque RGB.
		int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage out = new BufferedImage(w, h, type);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	private static Encoded encode(BufferedImage bi, float jpegQuality) {
		// JPEG cannot carry transparency; images with alpha go out as PNG.
		if (!bi.getColorModel().hasAlpha()) {
			try {
				// The 96 passed here is the detector's own parameter; its meaning is not set by
				// this class.
				BestImageFileFormatDetector det = new BestImageFileFormatDetector(bi, 96);
				det.setImgQuality(jpegQuality);
				String ext = det.detect();
				byte[] data = det.getImageData();
				if ((data != null) && (data.length > 0)) {
					return new Encoded(data, ext);
				}
			} catch (Exception e) {
				LOG.log(Level.FINE, "downsampled image encode failed, falling back to PNG", e);
			}
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", bos);
			return new Encoded(bos.toByteArray(), "png");
		} catch (Exception e) {
			return null;
		}
	}
}
