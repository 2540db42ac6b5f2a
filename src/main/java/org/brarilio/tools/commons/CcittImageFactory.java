package org.brarilio.tools.commons;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.filter.Filter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Creates bi-level PDF images with lossless filters:
 * - JBIG2 or CCITT G4 encoded images.
 * - Flate encoded images.
 */
public final class CcittImageFactory {

    /**
     * Used only to report JBIG2 failures that are swallowed so that the G4 or Flate result can
     * still be used.
     */
    private static final Logger LOG = Logger.getLogger(CcittImageFactory.class.getName());

    private CcittImageFactory() {
    }

    /**
     * Whether or not the given image is bilevel (and supported) and thus encodable via JBIG2 or CCITT (G4).
     *
     * @param bim The image to check.
     * @return {@code true} if the image is bilevel.
     */
    public static boolean isBilevel(BufferedImage bim) {
        return colors(bim) != null;
    }

    /**
     * Returns the RGB colors of sample values [0, 1] if the image is 1 bit-per-pixel, 1-band and opaque with an
     * indexed color model of at most 2 colors or a 1-bit gray color model, else null.
     */
    private static int[] colors(BufferedImage bim) {
        ColorModel cm = bim.getColorModel();
        Raster raster = bim.getRaster();
        // Only 1-band, 1-bit, opaque images qualify. A transparency value of 1 is
        // Transparency.OPAQUE, so images with a bitmask or an alpha channel are rejected.
        if (raster.getNumBands() != 1 || raster.getSampleModel().getSampleSize(0) != 1
                || cm.getTransparency() != 1) {
            return null;
        }
        if (cm instanceof IndexColorModel icm) {
            // A one-entry palette is accepted. Both sample values then map to the same color, and
            // dark1 treats sample 0 as dark because the luminances tie.
            int n = icm.getMapSize();
            if (n < 1 || n > 2) {
                return null; // IndexColorModel must be bitonal
            }
            // Masking with 0xFFFFFF drops the alpha byte so that colors compare as plain RGB, for
            // example against 0x000000 and 0xFFFFFF in colorSpace.
            int c0 = icm.getRGB(0) & 0xFFFFFF;
            return new int[]{c0, n > 1 ? icm.getRGB(1) & 0xFFFFFF : c0};
        }
        if (cm instanceof ComponentColorModel && cm.getNumComponents() == 1
                && cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY && cm.getComponentSize(0) == 1) {
            // A 1-bit gray component model maps sample 0 to black and sample 1 to white.
            return new int[]{0x000000, 0xFFFFFF};
        }
        return null;
    }

    private static int luminance(int rgb) {
        // Rec. 601 luma weights scaled by 1000. White gives 255000 and pure red gives 76245, so
        // the sum always fits in an int.
        return 299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF);
    }

    /**
     * Whether or not the color of sample value 1 is darker than the color of sample value 0.
     */
    private static boolean dark1(int[] colors) {
        // Equal luminance returns false, so sample 0 counts as the dark one.
        return luminance(colors[1]) < luminance(colors[0]);
    }

    /**
     * Returns the smallest of JBIG2, CCITT G4, Flate-encoded image X-objects (images with lossless codecs).
     *
     * @param doc  Document to attach the final image to.
     * @param bim  Image to use.
     * @return The smallest PDF image or null if the image cannot be created.
     * @throws IOException There was an error writing image data.
     */
    public static PDImageXObject createSmallest(PDDocument doc, BufferedImage bim) throws IOException {
        return createSmallest(doc, bim, true);
    }

    /**
     * Same as {@link #createSmallest(PDDocument, BufferedImage)}; if <b>jbig2</b> is false then JBIG2 encoding is
     * skipped.
     */
    public static PDImageXObject createSmallest(PDDocument doc, BufferedImage bim, boolean jbig2) throws IOException {
        // Flate runs first because its size sets the limit for the other codecs. A null here means
        // colors() rejected the image, and every other encoder would reject it too.
        PDImageXObject best = createFlate(doc, bim);
        if (best == null) {
            return null;
        }
        if(jbig2) {
            // The limit is one byte below the current best, so a candidate is kept only if it is
            // strictly smaller. A 1000-byte Flate stream lets JBIG2 use at most 999 bytes.
            best = smaller(best, createJbig2(doc, bim, best.getCOSObject().getLength() - 1L));
        }
        // G4 is measured against whichever of Flate or JBIG2 is currently smaller.
        return smaller(best, create(doc, bim, best.getCOSObject().getLength() - 1L));
    }

    private static PDImageXObject smaller(PDImageXObject best, PDImageXObject candidate) throws IOException {
        if (candidate == null) {
            return best;
        }
        // The candidate is taken without a size comparison. This relies on the encoder's maxBytes
        // limit. The losing stream is closed to release its buffered data.
        best.getCOSObject().close();
        return candidate;
    }

    /**
     * Image XObject that uses the JBIG2 filter to compress the image, or null if
     * the image type is not supported or <b>maxBytes</b> is reached and so a
     * JBIG2 image would be inefficient (e.g. use more bytes than <b>maxBytes</b>).
     *
     * @param doc      Document to attach the final image to.
     * @param bim      Image to use.
     * @param maxBytes Break and return {@code null} if this JBIG2 image size in
     *                 bytes exceeds maxBytes. This limit is used to return early if the JBIG2
     *                 image would exceed the size of a previously created image.
     * @return A JBIG2 encoded PDF image.
     * @throws IOException There was an error writing JBIG2 data.
     */
    public static PDImageXObject createJbig2(PDDocument doc, BufferedImage bim, long maxBytes) throws IOException {
        int[] colors = colors(bim);
        if (colors == null) {
            return null;
        }
        int w = bim.getWidth();
        int h = bim.getHeight();
        byte[] data;
        try {
            // The row source delivers rows packed with 1 = dark whichever sample value is dark in
            // the source image.
            data = Jbig2Encoder.encode(rowSource(bim.getRaster(), dark1(colors) ? 1 : 0), w, h, maxBytes);
        } catch (Jbig2Encoder.LimitExceeded e) {
            return null;
        } catch (RuntimeException e) {
            // safety net: never let a JBIG2 hiccup fail a whole conversion
            LOG.log(Level.WARNING, "JBIG2 encoding failed, image kept as G4 or Flate", e);
            return null;
        }

        // The color space puts the dark color at index 0 and the bright color at index 1.
        return new PDImageXObject(doc, new ByteArrayInputStream(data), COSName.JBIG2_DECODE, w, h, 1, colorSpace(colors));
    }

    /**
     * Image XObject that uses the CCITT G4 filter to compress the image, or
     * null if the image type is not supported or <b>maxBytes</b> is reached and so a CCITT image
     * would be inefficient (e.g. use more bytes than <b>maxBytes</b>).
     *
     * @param doc      Document to attach the final image to.
     * @param bim      Image to use.
     * @param maxBytes Break and return {@code null} if this CCITT image size in
     *                 bytes exceeds maxBytes. This limit is used to return early if the CCITT
     *                 image would exceed the size of a previously created image.
     * @return A CCITT G4 encoded PDF image.
     * @throws IOException There was an error writing G4 data.
     */
    public static PDImageXObject create(PDDocument doc, BufferedImage bim, long maxBytes) throws IOException {
        int[] colors = colors(bim);
        if (colors == null) {
            return null;
        }
        int w = bim.getWidth();
        int h = bim.getHeight();
        byte[] g4;
        try {
            g4 = CcittG4Encoder.encode(rowSource(bim.getRaster(), dark1(colors) ? 1 : 0), w, h, maxBytes);
        } catch (CcittG4Encoder.LimitExceeded e) {
            return null;
        }
        PDImageXObject img = new PDImageXObject(doc, new ByteArrayInputStream(g4),
                COSName.CCITTFAX_DECODE, w, h, 1, colorSpace(colors));
        COSDictionary decodeParms = new COSDictionary();
        // K = -1 selects pure two-dimensional Group 4 coding. Columns and Rows must equal the
        // encoded width and height.
        decodeParms.setInt(COSName.K, -1);
        decodeParms.setInt(COSName.COLUMNS, w);
        decodeParms.setInt(COSName.ROWS, h);
        img.getCOSObject().setItem(COSName.DECODE_PARMS, decodeParms);
        return img;
    }

    /**
     * Flate-encoded image X-object.
     *
     * @param doc Document to attach the final image to.
     * @param bim Image to use.
     * @return Flate encoded PDF image or null if the image cannot be created.
     * @throws IOException There was error writing to compressed stream.
     */
    public static PDImageXObject createFlate(PDDocument doc, BufferedImage bim)
            throws IOException {
        int[] colors = colors(bim);
        if (colors == null) {
            return null;
        }
        int w = bim.getWidth();
        int h = bim.getHeight();
        // rows come with 1 = dark; they are inverted so that 0 = dark, matching the color space's index 0
        CcittG4Encoder.RowSource rows = rowSource(bim.getRaster(), dark1(colors) ? 1 : 0);
        // Each row is padded to a whole byte, so w = 10 needs 2 bytes per row.
        byte[] row = new byte[(w + 7) / 8];
        COSStream stream = doc.getDocument().createCOSStream();
        // Write data using DeflaterOutputStream class, without DecodeParms
        Deflater deflater = new Deflater(Filter.getCompressionLevel());
        // The raw stream stores bytes unfiltered, which is why /Filter is set by hand below.
        try (OutputStream out = new DeflaterOutputStream(stream.createRawOutputStream(), deflater, 1 << 16)) {
            for (int y = 0; y < h; y++) {
                rows.next(row);
                for (int i = 0; i < row.length; i++) {
                    // The inversion also turns the padding bits at the end of each row to 1.
                    // Decoders skip bits beyond the image width.
                    row[i] ^= 0xFF;
                }
                out.write(row);
            }
        } finally {
            // DeflaterOutputStream does not end a Deflater it was given, so its native memory is
            // freed here even if writing fails.
            deflater.end();
        }
        stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
        stream.setInt(COSName.WIDTH, w);
        stream.setInt(COSName.HEIGHT, h);
        stream.setInt(COSName.BITS_PER_COMPONENT, 1);

        PDColorSpace cs = colorSpace(colors);
        stream.setItem(COSName.COLORSPACE, cs.getCOSObject());
        return new PDImageXObject(new PDStream(stream), null);
    }

    /**
     * Returns the color space to be used in a PDF image, with index 0 = dark and 1 = bright.
     * If colors are exactly B/W (0x000000 and 0xFFFFFF) then DeviceGray is returned, else Indexed ColorSpace.
     */
    private static PDColorSpace colorSpace(int[] colors) throws IOException {
        // if colors are black && white unique path to DeviceGray. Else Indexed.
        boolean dark1 = dark1(colors);
        // Colors are reordered from sample order into dark, bright, the order all three encoders
        // write.
        int dark = dark1 ? colors[1] : colors[0];
        int bright = dark1 ? colors[0] : colors[1];
        // Pure black and white map directly to DeviceGray, where 0 is black, so no lookup table is
        // needed.
        if (dark == 0x000000 && bright == 0xFFFFFF) {
            return PDDeviceGray.INSTANCE;
        }

        // create indexed colorSpace: gray base if both colors are gray, else RGB
        boolean gray = isGray(dark) && isGray(bright);
        // A gray base needs one byte per entry; R, G and B are equal, so the low byte is used. For
        // 0x333333 and 0xCCCCCC the table is {0x33, 0xCC}.
        byte[] lookup = gray
                ? new byte[]{(byte) dark, (byte) bright}
                : new byte[]{(byte) (dark >> 16), (byte) (dark >> 8), (byte) dark,
                (byte) (bright >> 16), (byte) (bright >> 8), (byte) bright};
        COSArray indexed = new COSArray();
        indexed.add(COSName.INDEXED);
        indexed.add(gray ? COSName.DEVICEGRAY : COSName.DEVICERGB);
        // hival 1 means two palette entries, 0 and 1.
        indexed.add(COSInteger.ONE);
        indexed.add(new COSString(lookup));
        return new PDIndexed(indexed);
    }

    private static boolean isGray(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return r == g && g == b;
    }

    /**
     * Wraps an image raster as a CCITT row source, packing each row to 1 bit-per-pixel with 1 = dark,
     * given which sample value is dark. Takes the fast path (bit negation and row copy) when the raster
     * is byte-aligned MultiPixelPacked.
     */
    private static CcittG4Encoder.RowSource rowSource(Raster raster, int darkSample) {
        int w = raster.getWidth();
        // The row index is held in an array so the lambda can advance it. Every call yields the
        // next row, so callers must read exactly h rows in order from one thread.
        final int[] y = {0};
        SampleModel sm = raster.getSampleModel();
        // The fast path requires the byte array to begin at pixel (0, 0) with no bit offset.
        // Subrasters, translated rasters and offset buffers use the per-sample path instead.
        if (sm instanceof MultiPixelPackedSampleModel && raster.getDataBuffer() instanceof DataBufferByte
                && raster.getParent() == null && raster.getSampleModelTranslateX() == 0
                && raster.getSampleModelTranslateY() == 0 && raster.getDataBuffer().getOffset() == 0
                && ((MultiPixelPackedSampleModel) sm).getDataBitOffset() == 0) {
            byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
            int stride = ((MultiPixelPackedSampleModel) sm).getScanlineStride();
            return row -> {
                int off = y[0]++ * stride; // source rows are padded to whole bytes
                if (darkSample == 1) { // dark samples are already 1
                    // MultiPixelPackedSampleModel stores the first pixel in the most significant
                    // bit, the same layout as the output row. Padding bits are copied along with
                    // the pixels.
                    System.arraycopy(data, off, row, 0, row.length);
                } else {
                    for (int i = 0; i < row.length; i++) {
                        // Here sample 0 is dark, so every bit is flipped, padding included.
                        row[i] = (byte) ~data[off + i];
                    }
                }
            };
        }
        // The sample buffer is shared across calls, which is another reason the source must be
        // read from one thread.
        int[] samples = new int[w];
        return row -> {
            raster.getSamples(raster.getMinX(), raster.getMinY() + y[0]++, w, 1, 0, samples);
            // Only dark bits are set below, so the row must start all zero.
            Arrays.fill(row, (byte) 0);
            for (int x = 0; x < w; x++) {
                if (samples[x] == darkSample) {
                    // Bits are filled most significant first. Pixel x = 10 sets mask 0x20 in byte
                    // 1.
                    row[x >> 3] |= (byte) (0x80 >> (x & 7));
                }
            }
        };
    }

}
