package org.brarilio.tools.commons;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.Filter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Builds a PDF image straight from a {@link Raster}, Flate-compressed with a PNG row predictor.
 * Sample rows are streamed through the {@code Deflater} as they are written, so the image never has
 * to be copied as a whole. Colour samples are scaled to 8 bits; an alpha band becomes a soft mask
 * unless it is fully opaque. Layouts this class cannot handle report
 * {@link #supports(ColorModel, int, int)} false.
 */
final class RasterFlateImage {

    private final PDDocument doc;
    private final ColorModel cm;
    private final int width;
    private final int height;
    private final int numColors;
    private final boolean hasAlpha;
    private final int[] max;
    private final COSStream colorStream;
    private final COSStream alphaStream;
    private final Deflater colorDeflater = new Deflater(Filter.getCompressionLevel());
    private final Deflater alphaDeflater = new Deflater(Filter.getCompressionLevel());
    private final OutputStream colorOut;
    private final OutputStream alphaOut;
    private final RowEncoder colorRows;
    private final RowEncoder alphaRows;
    private final int[] samples;
    private final int[] alphaSamples;
    private int rowsWritten;
    private boolean opaque = true;

    private RasterFlateImage(final PDDocument doc, final ColorModel cm, final int width, final int height) throws IOException {
        this.doc = doc;
        this.cm = cm;
        this.width = width;
        this.height = height;
        this.numColors = cm.getNumColorComponents();
        this.hasAlpha = cm.hasAlpha();
        final int numBands = cm.getNumComponents();
        this.max = new int[numBands];
        for (int b = 0; b < numBands; b++) {
            // Largest sample value of each band, e.g. 255 for 8 bits and 65535 for 16; the long
            // shift keeps a 32-bit component size from overflowing.
            this.max[b] = (int) ((1L << cm.getComponentSize(b)) - 1L);
        }
        this.colorStream = doc.getDocument().createCOSStream();
        this.alphaStream = hasAlpha ? doc.getDocument().createCOSStream() : null;
        // Rows are deflated as they arrive, and the raw stream is used so that the Filter entry
        // set later describes bytes that are already compressed.
        this.colorOut = new DeflaterOutputStream(colorStream.createRawOutputStream(), colorDeflater, 65536);
        this.alphaOut = hasAlpha
                ? new DeflaterOutputStream(alphaStream.createRawOutputStream(), alphaDeflater, 65536)
                : OutputStream.nullOutputStream();
        // each encoded row carries its PNG filter type in front
        this.colorRows = new RowEncoder(width * numColors, numColors);
        this.alphaRows = hasAlpha ? new RowEncoder(width, 1) : null;
        // Holds one raster row with every band, colour and alpha interleaved, so numBands samples
        // per pixel.
        this.samples = new int[width * numBands];
        this.alphaSamples = hasAlpha ? new int[width] : null;
    }

    /**
     * Only straight (not premultiplied) alpha, one sample per band, at most 16 bits per component,
     * and a colour space that colorSpaceOf can map are accepted.
     */
    final static boolean supports(final ColorModel cm, final int transferType, final int numBands) {
        if (!(cm instanceof ComponentColorModel) && !(cm instanceof DirectColorModel)) {
            return false;
        }
        if (cm.isAlphaPremultiplied() || numBands != cm.getNumComponents()) {
            return false;
        }
        if (transferType != DataBuffer.TYPE_BYTE
                && transferType != DataBuffer.TYPE_USHORT
                && transferType != DataBuffer.TYPE_INT
        ) {
            return false;
        }
        for (int b = 0; b < numBands; b++) {
            if (cm.getComponentSize(b) > 16) {
                return false;
            }
        }
        // The alpha band has to be the single extra band after the colours, because write reads it
        // from the last index.
        if (cm.hasAlpha() && cm.getNumComponents() != cm.getNumColorComponents() + 1) {
            return false;
        }
        return colorSpaceOf(cm.getColorSpace(), cm.getNumColorComponents()) != null;
    }

    final static boolean supports(final BufferedImage bim) {
        final Raster r = bim.getRaster();
        return supports(bim.getColorModel(), r.getTransferType(), r.getNumBands());
    }

    /**
     * After start, bands are handed to write from the top down, and finish is called once every
     * row has been written.
     */
    final static RasterFlateImage start(final PDDocument doc, final ColorModel cm, final int width, final int height) throws IOException {
        return new RasterFlateImage(doc, cm, width, height);
    }

    final static PDImageXObject create(final PDDocument doc, final BufferedImage bim) throws IOException {
        final RasterFlateImage img = start(doc, bim.getColorModel(), bim.getWidth(), bim.getHeight());
        img.write(bim.getRaster());
        return img.finish();
    }

    /**
     * Writes the next band of rows. The band must be {@code width} wide so that it lines up with
     * the {@code Predictor}'s column count, and rows must arrive from the top in order.
     */
    final void write(final Raster raster) throws IOException {
        final int x0 = raster.getMinX();
        final int y0 = raster.getMinY();
        final int rows = raster.getHeight();
        // A band that is too wide or that overruns the height would put the predictor's column
        // count out of step, so it is rejected before anything is written.
        if (raster.getWidth() != width || rowsWritten + rows > height) {
            throw new IOException("Band of " + raster.getWidth() + " x " + rows +
                    " does not fit the image of " + width + " x " + height + " at row " + rowsWritten);
        }
        final int numBands = max.length;
        // Alpha is fully opaque only when it equals the largest value of its band, which is not
        // 255 unless the band has 8 bits.
        final int alphaMax = hasAlpha ? max[numBands - 1] : 0;
        for (int y = 0; y < rows; y++) {
            raster.getPixels(x0, y0 + y, width, 1, samples);
            final byte[] colorRow = colorRows.row();
            // si walks the source pixels numBands at a time, while di packs only the colour
            // samples, leaving the alpha band out.
            for (int x = 0, si = 0, di = 0; x < width; x++, si += numBands) {
                for (int b = 0; b < numColors; b++) {
                    colorRow[di++] = to8(samples[si + b], max[b]);
                }
            }
            // The encoder filters this row against the one written before it, so rows have to be
            // written in order.
            colorRows.write(colorOut);
            if (hasAlpha) {
                final byte[] alphaRow = alphaRows.row();
                for (int x = 0, asi = numBands - 1; x < width; x++, asi += numBands) {
                    final int alpha = samples[asi];
                    // A single sample below alphaMax anywhere makes a soft mask necessary.
                    opaque &= alpha == alphaMax;
                    alphaRow[x] = to8(alpha, alphaMax);
                }
                alphaRows.write(alphaOut);
            }
        }
        rowsWritten += rows;
    }

    /** Rescales a sample to the 8 bits PDF wants, rounding to nearest. */
    private static byte to8(final int v, final int max) {
        // An 8-bit sample goes through unchanged; any other size is scaled with rounding, e.g.
        // 16-bit 32768 gives (32768*255 + 32767) / 65535 = 128.
        return (byte) (max == 0xFF ? v : (v * 255L + max / 2) / max);
    }

    /** Finishes the image dictionary and returns the new XObject. */
    final PDImageXObject finish() throws IOException {
        // The deflaters hold native memory, so they are ended even when closing fails.
        try {
            colorOut.close();
            alphaOut.close();
        } finally {
            colorDeflater.end();
            alphaDeflater.end();
        }
        // This check comes after the streams are closed so that the deflaters are released even
        // when the image is short.
        if (rowsWritten != height) {
            throw new IOException("Image of " + height + " rows ended after " + rowsWritten);
        }
        setImageDict(colorStream, numColors, colorSpaceOf(cm.getColorSpace(), numColors));
        final PDImageXObject image = new PDImageXObject(new PDStream(colorStream), null);
        // An image whose alpha is fully opaque gets no mask, and its alpha stream is left unused.
        if (hasAlpha && !opaque) {
            setImageDict(alphaStream, 1, COSName.DEVICEGRAY);
            image.getCOSObject().setItem(COSName.SMASK, alphaStream);
        }
        return image;
    }

    /** The PDF colour space behind the raster, or null when it cannot be represented losslessly. */
    private static Object colorSpaceOf(final ColorSpace cs, final int numColors) {
        // sRGB and Java's grey space are mapped to device spaces before the general ICC case, so
        // no profile is embedded for them.
        if (numColors == 1 && isJavaGray(cs)) {
            return COSName.DEVICEGRAY;
        }
        if (numColors == 3 && (cs.isCS_sRGB()
                || (cs instanceof final ICC_ColorSpace icc
                        && icc.getProfile() == ICC_Profile.getInstance(ColorSpace.CS_sRGB)))
        ) {
            return COSName.DEVICERGB;
        }
        // Any other ICC space with 1, 3 or 4 components is returned as it is and embedded by
        // iccBased.
        if (cs instanceof ICC_ColorSpace && (numColors == 1 || numColors == 3 || numColors == 4)) {
            return cs;
        }
        if (numColors == 4 && cs.getType() == ColorSpace.TYPE_CMYK) {
            return COSName.DEVICECMYK;
        }
        return null;
    }

    /** Whether the colour space is Java's built-in {@code CS_GRAY} space or its profile. */
    private static boolean isJavaGray(final ColorSpace cs) {
        if (cs == ColorSpace.getInstance(ColorSpace.CS_GRAY)) {
            return true;
        }
        return cs instanceof final ICC_ColorSpace icc
                && icc.getProfile() == ICC_Profile.getInstance(ColorSpace.CS_GRAY);
    }

    private void setImageDict(final COSStream stream, final int colors, final Object colorSpace) throws IOException {
        stream.setItem(COSName.TYPE, COSName.XOBJECT);
        stream.setItem(COSName.SUBTYPE, COSName.IMAGE);
        stream.setInt(COSName.WIDTH, width);
        stream.setInt(COSName.HEIGHT, height);
        stream.setInt(COSName.BITS_PER_COMPONENT, 8);
        stream.setItem(COSName.COLORSPACE, colorSpace instanceof ICC_ColorSpace icc
                ? iccBased(icc, colors)
                : (COSBase) colorSpace);
        stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        final COSDictionary parms = new COSDictionary();
        // Predictor 15 means every row starts with its own PNG filter type byte, matching what
        // RowEncoder writes; Colors and Columns have to match the row layout.
        parms.setInt(COSName.PREDICTOR, 15);
        parms.setInt(COSName.COLORS, colors);
        parms.setInt(COSName.BITS_PER_COMPONENT, 8);
        parms.setInt(COSName.COLUMNS, width);
        stream.setItem(COSName.DECODE_PARMS, parms);
    }

    /** Embeds the source profile itself so the pixels keep meaning the colours they were rendered in. */
    private COSBase iccBased(final ICC_ColorSpace cs, final int colors) throws IOException {
        final PDICCBased icc = new PDICCBased(doc);
        try (final OutputStream out = icc.getPDStream().createOutputStream(COSName.FLATE_DECODE)) {
            out.write(cs.getProfile().getData());
        }
        // N has to equal the number of colour components in the image samples.
        icc.getPDStream().getCOSObject().setInt(COSName.N, colors);
        // Alternate covers a reader that does not know the profile
        icc.getPDStream().getCOSObject().setItem(COSName.ALTERNATE,
                colors == 1 ? COSName.DEVICEGRAY : colors == 4 ? COSName.DEVICECMYK : COSName.DEVICERGB);
        return icc.getCOSObject();
    }

    /**
     * PNG-filters each row with all five filter types and writes the one whose filtered bytes have
     * the smallest sum of absolute values, preceded by its type byte.
     */
    private final static class RowEncoder {

        /** Bytes per pixel, the distance of the left neighbour in the row. */
        private final int bpp;
        private byte[] row;
        private byte[] prev;
        private final byte[] best;
        private final byte[] candidate;

        RowEncoder(final int len, final int bpp) {
            this.bpp = bpp;
            this.row = new byte[len];
            this.prev = new byte[len];
            this.best = new byte[len + 1];
            this.candidate = new byte[len + 1];
        }

        byte[] row() {
            return row;
        }

        void write(final OutputStream out) throws IOException {
            long bestSum = Long.MAX_VALUE;
            // Filter types 0 to 4 are tried; on a tie the lowest type wins because only a strictly
            // smaller sum replaces the best.
            for (int type = 0; type <= 4; type++) {
                PngStreamImage.filter(type, row, prev, bpp, candidate);
                long sum = 0;
                // Index 0 is kept for the type byte, so it is left out of the sum; bytes are
                // summed as signed values, so 0xFF counts as 1.
                for (int i = 1; i < candidate.length; i++) {
                    sum += Math.abs(candidate[i]);
                }
                if (sum < bestSum) {
                    bestSum = sum;
                    // The type byte is set before the copy so that best holds the type together
                    // with its filtered bytes.
                    candidate[0] = (byte) type;
                    System.arraycopy(candidate, 0, best, 0, candidate.length);
                }
            }
            out.write(best);
            // the row that was just written becomes the predecessor, no copy
            final byte[] swap = prev;
            prev = row;
            row = swap;
        }

    }

}
