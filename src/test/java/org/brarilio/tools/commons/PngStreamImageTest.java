/*
 * Checks that PngStreamImage builds a Flate-filtered PDF image from a PNG file, and that such PDFs
 * render like ImageIO's reading of the same file. images() builds a set of colour types and bit
 * depths, and writePng saves each one with the JDK PNG writer. The test then inspects the XObject
 * that create returns and also runs the file through ImageToPdf, comparing the rendered page with
 * the PNG pixel by pixel over white. An interlaced file and a hand-built PNG whose palette is
 * longer than its bit depth can index must make create return null, yet still convert to the same
 * picture.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngStreamImageTest {

    /**
     * JUnit supplies a fresh temporary directory for each test, so the PNG and PDF files written
     * by one test never collide with those of another.
     */
    @TempDir
    File dir;

    /**
     * 37 is not a multiple of 8, so each row of the 1 and 4 bit images ends in a partly used byte.
     */
    private static final int W = 37;
    private static final int H = 23;

    /** A smooth pattern with some noise in every band, alpha going from 0 to full. */
    private static BufferedImage fill(BufferedImage bim) {
        WritableRaster r = bim.getRaster();
        int bands = r.getNumBands();
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                for (int b = 0; b < bands; b++) {
                    // For an indexed image the sample is a palette index, so its top is the map
                    // size minus one (15 for 16 entries). Otherwise it is 2^bits - 1, which is 255
                    // for 8-bit bands and 65535 for 16-bit bands.
                    int max = bim.getColorModel() instanceof IndexColorModel icm ? icm.getMapSize() - 1
                            : (1 << r.getSampleModel().getSampleSize(b)) - 1;
                    // The sum is computed in long and then scaled to the band's range. For
                    // example, at x=0, y=0, b=0 it is 0. At x=36, y=22, b=3 it is 252+242+150+11 =
                    // 655, and 655*255/400 = 417, which the next line clamps to 255 for an 8-bit
                    // band.
                    long v = (x * 7L + y * 11L + b * 50L + ((x * y * 31 + b) % 13)) * max / 400;
                    r.setSample(x, y, b, (int) Math.min(max, v));
                }
            }
        }
        return bim;
    }

    private static BufferedImage component(int colorSpace, boolean alpha, int dataType) {
        ColorSpace cs = ColorSpace.getInstance(colorSpace);
        // Samples are not premultiplied (the false argument), and transparency is TRANSLUCENT only
        // when an alpha band is requested.
        ComponentColorModel cm = new ComponentColorModel(cs, alpha, false,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
        return fill(new BufferedImage(cm, cm.createCompatibleWritableRaster(W, H), false, null));
    }

    private static Map<String, BufferedImage> images() {
        // Insertion order is kept, so the test walks the cases in the same order on every run.
        Map<String, BufferedImage> m = new LinkedHashMap<>();
        m.put("gray8", fill(new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY)));
        m.put("gray16", fill(new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY)));
        m.put("grayAlpha", component(ColorSpace.CS_GRAY, true, DataBuffer.TYPE_BYTE));
        m.put("rgb", fill(new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR)));
        m.put("rgb16", component(ColorSpace.CS_sRGB, false, DataBuffer.TYPE_USHORT));
        m.put("rgba", fill(new BufferedImage(W, H, BufferedImage.TYPE_4BYTE_ABGR)));
        m.put("rgba16", component(ColorSpace.CS_sRGB, true, DataBuffer.TYPE_USHORT));
        byte[] c = new byte[16];
        byte[] a = new byte[16];
        byte[] g = new byte[16];
        // c is an even ramp from 0 to 255 in steps of 17, and g falls by 13 per entry. In a, the
        // first four entries get alpha 0, 60, 120 and 180, and every later entry gets 255.
        for (int i = 0; i < 16; i++) {
            c[i] = (byte) (i * 17);
            g[i] = (byte) (255 - i * 13);
            a[i] = (byte) (i < 4 ? i * 60 : 255);
        }
        // This is a 4-bit palette without alpha: red and blue come from c and green from g, with
        // two pixels packed per byte.
        m.put("palette4", fill(new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(4, 16, c, g, c))));
        // This is an 8-bit indexed image whose palette has an alpha column, so hasAlpha is true
        // and the streamed image is expected to carry an SMask.
        m.put("paletteTrns", fill(new BufferedImage(W, H, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 16, c, a, c, a))));
        return m;
    }

    private File writePng(String name, BufferedImage bim, boolean interlaced) throws Exception {
        File f = new File(dir, name + ".png");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT makes the JDK PNG writer interlace the file, while MODE_DISABLED writes
        // rows in plain order.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(bim, null, null), param);
        }
        // The writer is disposed only after the try block has closed the output stream.
        writer.dispose();
        return f;
    }

    /** The colour of a pixel; gray samples taken as they are, not as linear gray as getRGB does. */
    private static int argb(BufferedImage bim, int x, int y) {
        ColorModel cm = bim.getColorModel();
        // Colour and indexed images go through getRGB. Only component gray images take the
        // raw-sample path below.
        if (!(cm instanceof ComponentColorModel) || (cm.getColorSpace().getType() != ColorSpace.TYPE_GRAY)) {
            return bim.getRGB(x, y);
        }
        // A gray component model has at most two components, gray and alpha.
        int[] v = new int[2];
        for (int b = 0; b < cm.getNumComponents(); b++) {
            int max = (1 << cm.getComponentSize(b)) - 1;
            // The sample is scaled to 0..255 with rounding. For example, a 16-bit value of 32768
            // gives (32768*255 + 32767) / 65535 = 128.
            v[b] = (bim.getRaster().getSample(x, y, b) * 255 + max / 2) / max;
        }
        int alpha = cm.hasAlpha() ? v[1] : 255;
        // The gray value is copied into red, green and blue by multiplying by 0x010101.
        return (alpha << 24) | (v[0] * 0x010101);
    }

    /** Renders the one-page PDF 1:1 and compares with the file as ImageIO reads it, over white. */
    private static void assertRendersLikeImageIo(File png, File pdf) throws Exception {
        BufferedImage expected = ImageIO.read(png);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            // At 72 dpi one PDF point becomes one pixel, so the render must have the PNG's width
            // and height.
            BufferedImage actual = new PDFRenderer(doc).renderImageWithDPI(0, 72);
            assertEquals(expected.getWidth(), actual.getWidth(), png.getName());
            assertEquals(expected.getHeight(), actual.getHeight(), png.getName());
            for (int y = 0; y < expected.getHeight(); y++) {
                for (int x = 0; x < expected.getWidth(); x++) {
                    int e = argb(expected, x, y);
                    int ea = e >>> 24;
                    int v = actual.getRGB(x, y);
                    // Shifts 0, 8 and 16 select blue, green and red. The alpha byte of the
                    // rendered pixel is not compared.
                    for (int shift = 0; shift <= 16; shift += 8) {
                        // The expected channel is composited over white with rounding. For
                        // example, channel 0 at alpha 128 gives (0 + 255*127 + 127) / 255 = 127.
                        // The rendered value may differ from this by at most 1.
                        int ec = (((e >> shift) & 0xFF) * ea + 255 * (255 - ea) + 127) / 255;
                        int d = Math.abs(ec - ((v >> shift) & 0xFF));
                        assertTrue(d <= 1, png.getName() + " at " + x + "," + y + ": "
                                + Integer.toHexString(e) + " rendered " + Integer.toHexString(v));
                    }
                }
            }
        }
    }

    private File toPdf(File png) throws Exception {
        File pdf = new File(dir, png.getName() + ".pdf");
        try (ImageToPdf imgToPdf = new ImageToPdf()) {
            imgToPdf.streamPngMinBytes = 0;
            // Turning the page size off and using 72 dpi together give the page the pixel size
            // that the 72 dpi render in assertRendersLikeImageIo compares against.
            imgToPdf.setUsePageSize(false);
            imgToPdf.setDpi(72);
            imgToPdf.addImage(png);
            imgToPdf.save(pdf);
        }
        return pdf;
    }

    @Test
    void streamedPngsRenderLikeImageIo() throws Exception {
        for (Map.Entry<String, BufferedImage> e : images().entrySet()) {
            File png = writePng(e.getKey(), e.getValue(), false);
            try (PDDocument doc = new PDDocument()) {
                // A non-null result is required for every generated non-interlaced case. Its
                // dictionary must use FlateDecode and have an SMask exactly when the source colour
                // model has alpha.
                PDImageXObject img = PngStreamImage.create(doc, png, 6);
                assertNotNull(img, e.getKey());
                assertEquals(COSName.FLATE_DECODE, img.getCOSObject().getItem(COSName.FILTER));
                boolean transparent = e.getValue().getColorModel().hasAlpha();
                assertEquals(transparent, img.getCOSObject().containsKey(COSName.SMASK), e.getKey());
            }
            // Besides inspecting the XObject, each PNG is also converted through ImageToPdf and
            // compared with its ImageIO reading.
            assertRendersLikeImageIo(png, toPdf(png));
        }
    }

    @Test
    void interlacedPngFallsBack() throws Exception {
        File png = writePng("interlaced", images().get("rgba"), true);
        try (PDDocument doc = new PDDocument()) {
            // create rejects the interlaced file by returning null, while toPdf below must still
            // produce the same picture.
            assertNull(PngStreamImage.create(doc, png, 6));
        }
        assertRendersLikeImageIo(png, toPdf(png));
    }

    @Test
    void decodedSizeComesFromTheIhdr() throws Exception {
        File png = writePng("rgb16", images().get("rgb16"), false);
        // The first 26 bytes hold the 8-byte signature, the IHDR length and type, width, height,
        // bit depth and colour type.
        byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(png.toPath()), 26);
        // 16-bit RGB uses 6 bytes per pixel, so the expected result is 23 * 37 * 6 = 5106. No
        // per-row filter byte is counted.
        assertEquals((long) H * W * 6, PngStreamImage.decodedSize(head));
        // Byte 12 is the first letter of the chunk type, so the header no longer starts with an
        // IHDR chunk and the size must come back as 0.
        head[12] = 'X';
        assertEquals(0, PngStreamImage.decodedSize(head));
    }

    @Test
    void paletteLongerThanBitDepthFallsBack() throws Exception {
        // 1 bit palette PNG whose PLTE and tRNS hold 4 entries, more than the 2 the depth indexes
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < H; y++) {
            // Each row starts with filter type 0 (None). It is followed by (37+7)/8 = 5 bytes,
            // each holding 8 one-bit pixels.
            rows.write(0);
            for (int x = 0; x < (W + 7) / 8; x++) {
                // 0x55 and 0xAA alternate 0 and 1 pixels, and swapping them on odd rows gives a
                // checkerboard of indexes 0 and 1.
                rows.write(y % 2 == 0 ? 0x55 : 0xAA);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            rows.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Bit depth 1 and colour type 3 (palette). The three remaining bytes are left at 0,
        // meaning compression 0, filter 0 and no interlace.
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(W).putInt(H).put((byte) 1).put((byte) 3);
        chunk(out, "IHDR", ihdr.array());
        // 12 bytes hold four RGB entries, while a 1-bit index can only reach entries 0 and 1.
        chunk(out, "PLTE", new byte[] {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255});
        chunk(out, "tRNS", new byte[] {(byte) 255, (byte) 128, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        File png = new File(dir, "longPalette.png");
        Files.write(png.toPath(), out.toByteArray());
        try (PDDocument doc = new PDDocument()) {
            assertNull(PngStreamImage.create(doc, png, 6));
        }
        assertRendersLikeImageIo(png, toPdf(png));
    }

    /**
     * Writes one PNG chunk: a big-endian length, the four-letter type, the data, and a CRC-32 over
     * the type and data only.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The cast keeps the low 32 bits of the CRC value, which is the four bytes the chunk
        // needs.
        d.writeInt((int) crc.getValue());
    }
}
