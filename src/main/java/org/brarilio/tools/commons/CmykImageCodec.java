/*
 * Reads 8-bit CMYK image XObjects into interleaved C,M,Y,K byte arrays, shrinks those arrays with
 * a two-pass area-weighted box filter, and writes them back as new image XObjects, either Flate
 * compressed or as four-component YCCK JPEG. The Samples record ties the steps together: read
 * produces it (or null on any rejection), downscale maps one Samples to another, and create
 * consumes it, calling encodeJpeg when JPEG output is requested. isCmyk and isGrayOrRgb classify
 * images by color space. Every method is static and keeps no state between calls.
 */
package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDCalGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDCalRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Reading, downscaling and re-creation of 8-bit CMYK image XObjects, either Flate encoded or as YCCK JPEG (DCT).
 */
public final class CmykImageCodec {

    /** Safety limit of 64 megapixels for images read by {@link #read(PDImageXObject)}. */
    public static final long MAX_PIXELS = 64_000_000;

    private CmykImageCodec() {
    }

    /** Interleaved 8-bit CMYK sample bytes as stored in the image. */
    public record Samples(int width, int height, byte[] cmyk) {
    }

    /** Whether the image is 4-channel CMYK (DeviceCMYK or 4-component ICC) and not a stencil mask. */
    public static boolean isCmyk(PDImageXObject img) {
        // A stencil mask is excluded first, whatever color space its dictionary names.
        if (img.isStencil()) {
            return false;
        }
        // Any failure resolving the color space counts as not CMYK instead of reaching the caller.
        try {
            PDColorSpace cs = img.getColorSpace();
            return cs instanceof PDDeviceCMYK
                    || (cs instanceof PDICCBased icc && icc.getNumberOfComponents() == 4);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the image (or the base of its indexed color space) is gray (Gray/CalGray/1-component ICC) or RGB
     * (RGB/CalRGB/3-component ICC).
     */
    public static boolean isGrayOrRgb(PDImageXObject img) {
        try {
            PDColorSpace cs = img.getColorSpace();
            // Indexed images are judged by their base, so an Indexed space over DeviceRGB counts
            // as RGB.
            if (cs instanceof PDIndexed indexed) {
                cs = indexed.getBaseColorSpace();
            }
            if (cs instanceof PDDeviceGray || cs instanceof PDDeviceRGB
                    || cs instanceof PDCalGray || cs instanceof PDCalRGB) {
                return true;
            }
            // ICC-based spaces qualify only by component count; a 4-component ICC space returns
            // false here and is matched by isCmyk instead.
            return cs instanceof PDICCBased
                    && (cs.getNumberOfComponents() == 1 || cs.getNumberOfComponents() == 3);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Reads an 8-bit-per-component CMYK image's samples exactly as stored in the PDF. Only /Decode arrays with
     * [0 1] or [1 0] per component are accepted; anything else, or any error, returns null.
     */
    public static Samples read(PDImageXObject img) {
        try {
            // Only 8 bits per component fits the one-byte-per-sample layout of Samples.
            if (img.getBitsPerComponent() != 8) {
                return null;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            // The long product cannot overflow; for example 10000 x 10000 gives 100,000,000
            // pixels, which is over MAX_PIXELS and refused. Zero or negative sizes are also
            // rejected.
            if (w <= 0 || h <= 0 || (long) w * h > MAX_PIXELS) {
                return null;
            }
            // Without /Decode the default mapping applies; when present it needs exactly four
            // pairs, one per channel.
            COSArray decode = img.getCOSObject().getCOSArray(COSName.DECODE);
            if (decode != null) {
                if (decode.size() != 8) {
                    return null;
                }
                for (int i = 0; i < 4; i++) {
                    if (!(decode.getObject(2 * i) instanceof COSNumber d0
                            && decode.getObject(2 * i + 1) instanceof COSNumber d1)) {
                        return null;
                    }
                    // Each pair must be exactly [0 1] or [1 0], so a range like [0 0.5] rejects
                    // the image. In both accepted cases the bytes are copied unchanged.
                    boolean straight = d0.floatValue() == 0f && d1.floatValue() == 1f;
                    boolean inverted = d0.floatValue() == 1f && d1.floatValue() == 0f;
                    if (!straight && !inverted) {
                        return null;
                    }
                }
            }
            // The raw raster must have four bands and the declared size, because the output buffer
            // below is sized from w and h alone.
            WritableRaster raster = img.getRawRaster();
            if (raster == null || raster.getNumBands() != 4
                    || raster.getWidth() != w || raster.getHeight() != h) {
                return null;
            }
            // Since w * h is at most 64,000,000, this is at most 256,000,000 bytes and fits an
            // int.
            byte[] cmyk = new byte[w * h * 4];
            int[] row = new int[w * 4];
            int o = 0;
            for (int y = 0; y < h; y++) {
                // Each call fills w * 4 ints in C,M,Y,K order; the byte cast keeps the low 8 bits
                // of each.
                raster.getPixels(0, y, w, 1, row);
                for (int i = 0; i < row.length; i++, o++) {
                    cmyk[o] = (byte) row[i];
                }
            }
            return new Samples(w, h, cmyk);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Downscales CMYK samples with an area-weighted box filter, horizontally and then vertically.
     */
    public static Samples downscale(Samples src, int nw, int nh) {
        // Each target pixel covers sx by sy source pixels, with fractional overlaps at its edges
        // weighted by the overlapped length.
        int w = src.width;
        int h = src.height;
        byte[] in = src.cmyk;
        // horizontal pass: average source columns into intermediate columns at full height (4 channels)
        float[] tmp = new float[nw * h * 4];
        // Example: w = 10, nw = 4 gives sx = 2.5, so target column 1 spans [2.5, 5.0): source
        // column 2 weighs 0.5 and columns 3 and 4 weigh 1 each, summing to 2.5, so dividing by sx
        // gives a weighted mean.
        float sx = (float) w / nw;
        for (int x = 0; x < nw; x++) {
            float x0 = x * sx;
            float x1 = x0 + sx;
            for (int y = 0; y < h; y++) {
                float[] acc = new float[4];
                // The bound is capped at w so float error at the right edge cannot index past the
                // last column.
                for (int xs = (int) x0; xs < Math.min(w, (int) Math.ceil(x1)); xs++) {
                    float wgt = Math.min(x1, xs + 1) - Math.max(x0, xs);
                    // Skips slices with no overlap, which float rounding at span boundaries can
                    // produce.
                    if (wgt <= 0f) {
                        continue;
                    }
                    int o = (y * w + xs) * 4;
                    for (int c = 0; c < 4; c++) {
                        acc[c] += wgt * (in[o + c] & 0xFF);
                    }
                }
                int t = (y * nw + x) * 4;
                for (int c = 0; c < 4; c++) {
                    // Intermediate values stay as floats so rounding happens only once, after the
                    // vertical pass.
                    tmp[t + c] = acc[c] / sx;
                }
            }
        }
        // vertical pass: average intermediate rows into the target size, rounded and clamped to 8 bits
        byte[] out = new byte[nw * nh * 4];
        float sy = (float) h / nh;
        for (int y = 0; y < nh; y++) {
            float y0 = y * sy;
            float y1 = y0 + sy;
            for (int x = 0; x < nw; x++) {
                float[] acc = new float[4];
                // Same overlap weighting as the horizontal pass, now over rows of the intermediate
                // buffer.
                for (int ys = (int) y0; ys < Math.min(h, (int) Math.ceil(y1)); ys++) {
                    float wgt = Math.min(y1, ys + 1) - Math.max(y0, ys);
                    if (wgt <= 0f) {
                        continue;
                    }
                    int t = (ys * nw + x) * 4;
                    for (int c = 0; c < 4; c++) {
                        acc[c] += wgt * tmp[t + c];
                    }
                }
                int o = (y * nw + x) * 4;
                for (int c = 0; c < 4; c++) {
                    // The clamp keeps float error from pushing a mean outside 0..255 before the
                    // byte cast.
                    out[o + c] = (byte) Math.min(255, Math.max(0, Math.round(acc[c] / sy)));
                }
            }
        }
        return new Samples(nw, nh, out);
    }

    /**
     * Creates an 8-bit CMYK PDF image from the samples, DCT (JPEG) encoded if <b>jpeg</b> is set, else Flate
     * encoded. The given color space is used, or DeviceCMYK if it is null.
     */
    public static PDImageXObject create(PDDocument doc, Samples s, COSBase colorSpace, boolean jpeg, float quality)
            throws IOException {
        COSStream cos = doc.getDocument().createCOSStream();
        // The JPEG bytes are already compressed, so they go through the raw stream with DCTDecode
        // named by hand; the Flate branch has createOutputStream compress the data and record the
        // filter itself.
        if (jpeg) {
            try (OutputStream out = cos.createRawOutputStream()) {
                out.write(encodeJpeg(s.cmyk(), s.width(), s.height(), quality));
            }
            cos.setItem(COSName.FILTER, COSName.DCT_DECODE);
        } else {
            try (OutputStream out = cos.createOutputStream(COSName.FLATE_DECODE)) {
                out.write(s.cmyk());
            }
        }
        cos.setItem(COSName.TYPE, COSName.XOBJECT);
        cos.setItem(COSName.SUBTYPE, COSName.IMAGE);
        cos.setInt(COSName.WIDTH, s.width());
        cos.setInt(COSName.HEIGHT, s.height());
        // A null color space falls back to DeviceCMYK; any other value is written unchecked, so it
        // needs four components to match the samples.
        cos.setItem(COSName.COLORSPACE, colorSpace != null ? colorSpace : COSName.DEVICECMYK);
        cos.setInt(COSName.BITS_PER_COMPONENT, 8);
        return new PDImageXObject(new PDStream(cos), null);
    }

    /**
     * Encodes CMYK samples as a YCCK JPEG (Adobe APP14 transform 2) with optimized Huffman tables; Y and K at full
     * resolution, Cb and Cr subsampled by 2 in both directions.
     */
    public static byte[] encodeJpeg(byte[] cmyk, int w, int h, float quality) throws IOException {
        // inverted CMY -> RGB -> YCbCr (JFIF coefficients); K passes through untouched
        byte[] ycck = new byte[cmyk.length];
        // Example: C = M = Y = 0 gives r = g = b = 255, hence Y = 255 and Cb = Cr = 128; K is
        // copied as is.
        for (int o = 0; o < cmyk.length; o += 4) {
            int r = 255 - (cmyk[o] & 0xFF);
            int g = 255 - (cmyk[o + 1] & 0xFF);
            int b = 255 - (cmyk[o + 2] & 0xFF);
            ycck[o] = (byte) clamp8(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
            ycck[o + 1] = (byte) clamp8(Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128f));
            ycck[o + 2] = (byte) clamp8(Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128f));
            ycck[o + 3] = cmyk[o + 3];
        }
        // Wraps ycck directly with pixel stride 4, scanline stride w * 4 and band offsets 0 to 3,
        // so band i is byte i of each pixel.
        WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(ycck, ycck.length),
                w, h, w * 4, 4, new int[]{0, 1, 2, 3}, null);

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            JPEGImageWriteParam param = new JPEGImageWriteParam(null);
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            param.setOptimizeHuffmanTables(true);

            String format = "javax_imageio_jpeg_image_1.0";
            // Default metadata for a 3-byte image yields a complete marker tree with tables, which
            // is then reshaped for four components.
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                    ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_3BYTE_BGR), param);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            IIOMetadataNode variety = (IIOMetadataNode) root.getElementsByTagName("JPEGvariety").item(0);
            // JFIF allows only 1 or 3 components, so its node is emptied and the Adobe marker
            // defines the color transform instead.
            removeChildren(variety);
            IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
            // the Adobe APP14 marker declares the color transform of the 4 components
            IIOMetadataNode adobe = new IIOMetadataNode("app14Adobe");
            adobe.setAttribute("version", "100");
            adobe.setAttribute("flags0", "0");
            adobe.setAttribute("flags1", "0");
            adobe.setAttribute("transform", "2"); // YCCK
            // Placing APP14 first puts it ahead of the tables and frame header in the written
            // stream.
            markers.insertBefore(adobe, markers.getFirstChild());

            IIOMetadataNode sof = (IIOMetadataNode) markers.getElementsByTagName("sof").item(0);
            IIOMetadataNode sos = (IIOMetadataNode) markers.getElementsByTagName("sos").item(0);
            // The three default component specs are dropped and rebuilt below for four components.
            removeChildren(sof);
            removeChildren(sos);
            sof.setAttribute("numFrameComponents", "4");
            sos.setAttribute("numScanComponents", "4");
            int[][] components = {
                    // id, sampling factor, table selector (Y and K full size with table 0, Cb and Cr half size with table 1)
                    {1, 2, 0}, {2, 1, 1}, {3, 1, 1}, {4, 2, 0}
            };
            // Each component gets a frame spec (sampling and quantization table) and a matching
            // scan spec (Huffman tables), linked by the same id.
            for (int[] c : components) {
                IIOMetadataNode spec = new IIOMetadataNode("componentSpec");
                spec.setAttribute("componentId", String.valueOf(c[0]));
                spec.setAttribute("HsamplingFactor", String.valueOf(c[1]));
                spec.setAttribute("VsamplingFactor", String.valueOf(c[1]));
                spec.setAttribute("QtableSelector", String.valueOf(c[2]));
                sof.appendChild(spec);
                IIOMetadataNode scan = new IIOMetadataNode("scanComponentSpec");
                scan.setAttribute("componentSelector", String.valueOf(c[0]));
                scan.setAttribute("dcHuffTable", String.valueOf(c[2]));
                scan.setAttribute("acHuffTable", String.valueOf(c[2]));
                sos.appendChild(scan);
            }
            // The edited tree only takes effect once set back, so this must precede the write.
            metadata.setFromTree(format, root);

            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                 ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(out);
                // Writing a bare Raster hands the samples to the encoder without color conversion,
                // so the YCCK bytes are stored as computed and the APP14 transform tells readers
                // how to convert back.
                writer.write(null, new IIOImage(raster, null, metadata), param);
                // Flushing pushes the image stream's buffered bytes into the array before it is
                // read.
                out.flush();
                return bytes.toByteArray();
            }
        } finally {
            // The writer is released whether encoding succeeds or throws.
            writer.dispose();
        }
    }

    private static void removeChildren(IIOMetadataNode node) {
        // Removes the first child repeatedly until none remain.
        while (node.hasChildNodes()) {
            node.removeChild(node.getFirstChild());
        }
    }

    /**
     * Clamps rounded color conversions to the 0..255 byte range; for example -3 becomes 0 and 260
     * becomes 255.
     */
    private static int clamp8(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
