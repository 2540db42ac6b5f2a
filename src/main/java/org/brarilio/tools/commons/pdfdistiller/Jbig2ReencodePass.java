/*
 * Finds every image stream reachable from the trailer whose filter is or includes JBIG2Decode.
 * Each one is decoded to 1-bit rows and the same stream object is rewritten with CCITT G4 or Flate
 * data, so references to it stay valid. Streams are collected first and rewritten only after the
 * walk. The two counters tally the outcome of each image and are never reset, so they add up over
 * repeated runs.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.Filter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.CcittG4Encoder;

/**
 * Re-encodes JBIG2 images as CCITT G4, or as Flate when G4 does not come out
 * smaller. An image that cannot be decoded stays JBIG2.
 */
class Jbig2ReencodePass implements Pass {

	private static final Logger LOG = Logger.getLogger(Jbig2ReencodePass.class.getName());

	/** Largest image, in pixels, that is decoded. */
	static final long MAX_PIXELS = 600_000_000L;

	private int reencoded;

	private int kept;

	@Override
	public void run(final PDDocument doc) {
		final List<COSStream> images = new ArrayList<>();
		CosWalk.walk(doc.getDocument().getTrailer(), base -> {
			if (base instanceof COSStream && isJbig2Image((COSStream) base)) {
				images.add((COSStream) base);
			}
		});
		for (final COSStream image : images) {
			try {
				if (reencode(image)) {
					reencoded++;
				} else {
					kept++;
				}
			} catch (final Exception | OutOfMemoryError ex) {
				// Any failure, OutOfMemoryError included, counts as kept and does not stop the
				// remaining images.
				kept++;
				LOG.log(Level.WARNING, "JBIG2 image could not be decoded, it stays JBIG2", ex);
			}
		}
	}

	int reencoded() {
		return reencoded;
	}

	int kept() {
		return kept;
	}

	static boolean isJbig2Image(final COSStream s) {
		if (!COSName.IMAGE.equals(s.getCOSName(COSName.SUBTYPE))) {
			return false;
		}
		// Filter may be a single name or an array of names; JBIG2Decode anywhere in the array
		// counts.
		final COSBase f = s.getDictionaryObject(COSName.FILTER);
		if (f instanceof COSName) {
			return COSName.JBIG2_DECODE.equals(f);
		}
		if (f instanceof COSArray) {
			for (final COSBase e : (COSArray) f) {
				if (COSName.JBIG2_DECODE.equals(e)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true if the image was re-encoded as CCITT G4 or Flate, false if
	 * it stays JBIG2
	 */
	private static boolean reencode(final COSStream s) throws IOException {
		final int w = s.getInt(COSName.WIDTH, -1);
		final int h = s.getInt(COSName.HEIGHT, -1);
		// Width and height default to -1, so a missing entry is rejected here; a missing
		// BitsPerComponent is taken as 1.
		if (w <= 0 || h <= 0 || s.getInt(COSName.BITS_PER_COMPONENT, 1) != 1) {
			// JBIG2 images have 1 bit per component
			LOG.warning("JBIG2 image with " + w + " x " + h + " pixels, "
					+ s.getInt(COSName.BITS_PER_COMPONENT, 1) + " bits per component stays JBIG2");
			return false;
		}
		// The product is taken in long, so 50000 x 50000 gives 2,500,000,000 and is rejected
		// rather than overflowing int.
		if ((long) w * h > MAX_PIXELS) {
			LOG.warning("JBIG2 image with " + w + " x " + h + " pixels is too large to decode, it stays JBIG2");
			return false;
		}
		// Rows are padded to whole bytes: a width of 10 gives 2 bytes per row, so 10 x 3 pixels
		// need 6 bytes.
		final int rowBytes = (w + 7) / 8;
		final long expected = (long) rowBytes * h;
		final byte[] samples;
		try (InputStream in = s.createInputStream()) {
			// One byte more than expected is requested, so the length check catches output that is
			// too long as well as output that is too short. The int cast holds because the pixel
			// limit keeps the count within the int range.
			samples = in.readNBytes((int) expected + 1);
		}
		if (samples.length != expected) {
			LOG.warning("JBIG2 image of " + w + " x " + h + " pixels decoded to " + samples.length
					+ " instead of " + expected + " bytes, it stays JBIG2");
			return false;
		}
		// G4 is only used when it comes out smaller than Flate
		final byte[] flate = deflate(samples);
		// Stays null when the encoder gives up at the limit of flate.length - 1 bytes, and then
		// the Flate bytes are written.
		byte[] g4 = null;
		try {
			// The row counter lives in an array because the lambda cannot change a local. Each
			// call fills the next row from the top, so the encoder must request the rows in order,
			// once each.
			final int[] y = {0};
			g4 = CcittG4Encoder.encode(row -> {
				final int off = y[0]++ * rowBytes;
				for (int i = 0; i < rowBytes; i++) {
					// The encoder is given the bitwise complement of each decoded byte, padding
					// bits included.
					row[i] = (byte) ~samples[off + i];
				}
			}, w, h, flate.length - 1);
		} catch (final CcittG4Encoder.LimitExceeded ex) {
			// Flate is smaller; it is written below
		}
		try (OutputStream out = s.createRawOutputStream()) {
			out.write(g4 != null ? g4 : flate);
		}
		// Decode parameters and the decoded length described the JBIG2 data, so they are dropped.
		// Filter then becomes a single name, which also replaces any other filters of a chain,
		// since the samples were decoded through all of them.
		s.removeItem(COSName.DECODE_PARMS);
		s.removeItem(COSName.DP);
		s.removeItem(COSName.DL);
		if (g4 != null) {
			s.setItem(COSName.FILTER, COSName.CCITTFAX_DECODE);
			final COSDictionary parms = new COSDictionary();
			// K of -1 selects pure two-dimensional (Group 4) coding.
			parms.setInt(COSName.K, -1);
			parms.setInt(COSName.COLUMNS, w);
			parms.setInt(COSName.ROWS, h);
			s.setItem(COSName.DECODE_PARMS, parms);
			return true;
		}
		s.setItem(COSName.FILTER, COSName.FLATE_DECODE);
		return true;
	}

	private static byte[] deflate(final byte[] data) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(64, data.length / 8));
		final Deflater deflater = new Deflater(Filter.getCompressionLevel());
		try (OutputStream out = new DeflaterOutputStream(bytes, deflater, 65536)) {
			out.write(data);
		} finally {
			// Ending the deflater here frees its native memory, which closing a
			// DeflaterOutputStream does not do for a deflater passed in.
			deflater.end();
		}
		return bytes.toByteArray();
	}
}
