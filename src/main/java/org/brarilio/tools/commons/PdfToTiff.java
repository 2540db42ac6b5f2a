/*
 * Renders PDF pages to TIFF at one resolution in one of several colour and compression modes,
 * either into one multi-page file or into one file per page. Both entry points share one path:
 * createRenderer sets up the renderer, and renderPage settles the dpi for each page. renderPageAt
 * then rasterises the page and converts it to the chosen colour model with matching TIFF tags,
 * while makeWriteParam picks the compression from the same mode. Settings are read during the
 * conversion, so they must be set before it starts; the uniform flags count only in the bilevel
 * modes.
 */
package org.brarilio.tools.commons;

import com.twelvemonkeys.imageio.metadata.tiff.Rational;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFEntry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.misc.ProgressMonitor;

public class PdfToTiff {

    /**
     * Any constant other than RGB, GRAY or CMYK falls into the bilevel branches of
     * isUniformBilevel and renderPageAt, and into LZW in compressionTypeFor unless listed there.
     */
    public enum ColorMode {
        /** 24-bit RGB, LZW-compressed. */
        RGB,
        /** 8-bit gray (sRGB-weighted), LZW-compressed. */
        GRAY,
        /** 32-bit CMYK, LZW-compressed. */
        CMYK,
        /** 1-bit bilevel, CCITT Modified Huffman (G3, no EOLs). */
        BW_G3_NOEOL,
        /** 1-bit bilevel, CCITT T.4 1D (G3 with EOLs). */
        BW_G3_EOL,
        /** 1-bit bilevel, CCITT T.4 2D. */
        BW_G3_2D,
        /** 1-bit bilevel, CCITT T.6 (G4). */
        BW_G4,
        /** 1-bit bilevel, LZW-compressed. */
        BW_LZW,
        /** 1-bit bilevel, PackBits-compressed. */
        BW_PACKBITS
    }

    /** Names the output file of one page for {@link #convertPerPage}. */
    public interface PageFileNamer {

        /**
         * @param pageIdx 0-based page index
         * @param numPages total number of pages of the document
         * @return the file the page should be written to
         */
        File getFileForPage(int pageIdx, int numPages);

    }

    /**
     * Requested resolution for both axes; renderPage can still render a page at a different value
     * returned by PageRenderLimits.pageDpi.
     */
    private int dpi = 150;
    private ColorMode colorMode = ColorMode.RGB;
    private boolean uniformBilevel;
    private boolean uniformThreshold;

    private Logger logger = new StreamLogger();
    private ProgressMonitor progressMonitor = new ProgressMonitor();

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Render bilevel output with uniform rendering hints and a uniform bilevel
     * conversion.
     */
    public void setUniformBilevel(boolean uniformBilevel) {
        this.uniformBilevel = uniformBilevel;
    }

    /**
     * in uniform mode: render with a hard threshold instead of the default
     * dithering
     */
    public void setUniformThreshold(boolean uniformThreshold) {
        this.uniformThreshold = uniformThreshold;
    }

    /** Uniform rendering applies to the bilevel modes only. */
    private boolean isUniformBilevel() {
        // Example: with GRAY and uniformBilevel true this returns false, so neither the uniform
        // hints nor the uniform conversion are used.
        switch (colorMode) {
            case RGB:
            case GRAY:
            case CMYK:
                return false;
            default:
                return uniformBilevel;
        }
    }

    private PDFRenderer createRenderer(PDDocument doc) {
        PDFRenderer renderer = PageRenderLimits.createRenderer(doc);
        if (isUniformBilevel()) {
            renderer.setRenderingHints(BilevelRasterizer.uniformRenderingHints());
        }
        return renderer;
    }

    /**
     * Renders all pages of the PDF into one multi-page TIFF.
     */
    public File convertMultipage(File input, File output) throws IOException {
        // The writer is looked up before the input is opened, so a missing TIFF plugin fails
        // before any file is touched.
        ImageWriter writer = findTiffWriter();

        // Deleting first keeps stale bytes of an older, longer file from surviving, as the image
        // output stream writes over an existing file without truncating it.
        output.delete();
        try (PDDocument doc = Loader.loadPDF(input);
             ImageOutputStream ios = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(ios);
            PDFRenderer renderer = createRenderer(doc);
            ImageWriteParam param = makeWriteParam(writer);
            // No stream metadata; every page carries its own.
            writer.prepareWriteSequence(null);
            // Pages are written between prepareWriteSequence and endWriteSequence; the
            // try-with-resources then closes both stream and document.
            int numPages = doc.getNumberOfPages();
            for (int pageIdx = 0; pageIdx < numPages; pageIdx++) {
                logger.log("Rendering TIFF page: " + (pageIdx + 1) + " of " + numPages);

                progressMonitor.handlePageProgressUpdate(pageIdx + 1);

                IIOImage page = renderPage(doc, renderer, pageIdx);
                writer.writeToSequence(page, param);
            }
            writer.endWriteSequence();
        }
        return output;
    }

    /**
     * Renders every page into its own single-page TIFF. The file of each page
     * is supplied by the caller via {@link PageFileNamer}.
     *
     * @return the created files in page order
     */
    public List<File> convertPerPage(File input, PageFileNamer namer) throws IOException {
        // One writer serves every page file: each iteration points it at a new stream, builds a
        // fresh write param and closes the stream before the next page.
        ImageWriter writer = findTiffWriter();
        List<File> outFiles = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(input)) {
            PDFRenderer renderer = createRenderer(doc);
            int numPages = doc.getNumberOfPages();
            for (int pageIdx = 0; pageIdx < numPages; pageIdx++) {
                logger.log("Rendering TIFF page: " + (pageIdx + 1) + " of " + numPages);

                progressMonitor.handlePageProgressUpdate(pageIdx + 1);

                // If the namer returns the same file twice, the later page overwrites the earlier
                // one and the file appears twice in the result.
                File outFile = namer.getFileForPage(pageIdx, numPages);
                ImageWriteParam param = makeWriteParam(writer);
                outFile.delete();
                try (ImageOutputStream ios = ImageIO.createImageOutputStream(outFile)) {
                    writer.setOutput(ios);
                    IIOImage page = renderPage(doc, renderer, pageIdx);
                    writer.write(null, page, param);
                }
                outFiles.add(outFile);
            }
        }
        return outFiles;
    }

    /**
     * The local dpi shadows the field. withDpiFallback is given a callback that renders at
     * whatever dpi it receives, so the resolution tags written by renderPageAt always match the
     * pixels produced.
     */
    private IIOImage renderPage(PDDocument doc, PDFRenderer renderer, int pageIndex) throws IOException {
        int dpi = PageRenderLimits.pageDpi(doc.getPage(pageIndex).getCropBox(), this.dpi);
        if (dpi != this.dpi) {
            logger.log("Page " + (pageIndex + 1) + " too large for " + this.dpi + " dpi, rendered with " + dpi + " dpi");
        }
        return PageRenderLimits.withDpiFallback(dpi,
                d -> renderPageAt(renderer, pageIndex, d),
                logger, "Page " + (pageIndex + 1));
    }

    /**
     * Tags and image are built together: tags 282 and 283 carry dpi as both resolutions, each mode
     * adds its own tags, and every mode first renders the page as RGB.
     */
    private IIOImage renderPageAt(PDFRenderer renderer, int pageIndex, int dpi) throws IOException {
        List<TIFFEntry> entries = new ArrayList<>();
        entries.add(new TIFFEntry(282, new Rational(dpi))); // x resolution
        entries.add(new TIFFEntry(283, new Rational(dpi))); // y resolution
        entries.add(new TIFFEntry(296, (short) 3, Short.valueOf((short) 2))); // resolution unit: inch

        BufferedImage image;
        switch (colorMode) {
            case RGB:
                image = renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
                break;
            case GRAY:
                image = SrgbGray.toGrayImage(renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB));
                break;
            case CMYK: {
                image = toCmyk(renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB));
                entries.add(new TIFFEntry(332, Integer.valueOf(1))); // ink set: CMYK
                break;
            }
            default: {
                BufferedImage rendered = renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
                if (!isUniformBilevel()) {
                    // per-page Floyd-Steinberg dithering
                    image = BilevelRasterizer.toBilevel(rendered, BilevelRasterizer.Method.FLOYD_STEINBERG);
                } else if (uniformThreshold) {
                    // uniform hard threshold
                    image = BilevelRasterizer.toBilevelUniform(rendered, BilevelRasterizer.Method.THRESHOLD);
                } else {
                    // uniform Floyd-Steinberg dithering
                    image = BilevelRasterizer.toBilevelUniform(rendered, BilevelRasterizer.Method.FLOYD_STEINBERG);
                }
                // 0 for tag 292 means 1D coding without fill bits, 1 selects 2D coding; G3 without
                // EOLs, G4, LZW and PackBits add no such tag.
                if (colorMode == ColorMode.BW_G3_EOL) {
                    entries.add(new TIFFEntry(292, Long.valueOf(0L))); // T4 options: 1D
                } else if (colorMode == ColorMode.BW_G3_2D) {
                    entries.add(new TIFFEntry(292, Long.valueOf(1L))); // T4 options: 2D encoding
                }
                break;
            }
        }
        return new IIOImage(image, null, new TIFFImageMetadata(entries));
    }

    private ImageWriteParam makeWriteParam(ImageWriter writer) {
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(compressionTypeFor(colorMode));
        return param;
    }

    private static String compressionTypeFor(ColorMode colorMode) {
        // TwelveMonkeys TIFF writer compression type names
        switch (colorMode) {
            // Example: BW_G4 maps to "CCITT T.6"; RGB, GRAY, CMYK and BW_LZW all fall through to
            // "LZW".
            case BW_G3_NOEOL:
                return "CCITT RLE";
            case BW_G3_EOL:
            case BW_G3_2D:
                return "CCITT T.4";
            case BW_G4:
                return "CCITT T.6";
            case BW_PACKBITS:
                return "PackBits";
            default:
                return "LZW";
        }
    }

    /** pragmatic sRGB-CMYK conversion of the rendered page (black generation 100%). */
    private BufferedImage toCmyk(BufferedImage rgbImage) {
        // Packs pixels row by row as C, M, Y, K bytes using k = 1 − max(r, g, b) and c = (1 − r −
        // k) / (1 − k), likewise for m and y. Example: (255, 128, 0) gives k = 0, c = 0, m ≈ 0.498
        // → 127, y = 1 → 255. Pure black gives k = 1, and the k < 1 test then sets the inks to
        // zero instead of dividing by zero.
        int w = rgbImage.getWidth();
        int h = rgbImage.getHeight();
        byte[] cmyk = new byte[w * h * 4];
        int idx = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = rgbImage.getRGB(x, y);
                float r = ((rgb >> 16) & 0xff) / 255f;
                float g = ((rgb >> 8) & 0xff) / 255f;
                float b = (rgb & 0xff) / 255f;
                float k = 1 - Math.max(r, Math.max(g, b));
                float c;
                float m;
                float yellow;
                if (k < 1) {
                    c = (1 - r - k) / (1 - k);
                    m = (1 - g - k) / (1 - k);
                    yellow = (1 - b - k) / (1 - k);
                } else {
                    c = m = yellow = 0;
                }
                // Values above 127 wrap to negative bytes in the cast, but the byte raster reads
                // its samples back as unsigned 0 to 255.
                cmyk[idx++] = (byte) Math.round(c * 255);
                cmyk[idx++] = (byte) Math.round(m * 255);
                cmyk[idx++] = (byte) Math.round(yellow * 255);
                cmyk[idx++] = (byte) Math.round(k * 255);
            }
        }
        // Scanline stride w × 4, pixel stride 4 and band offsets 0 to 3 place each pixel's four
        // samples side by side in C, M, Y, K order.
        WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(cmyk, cmyk.length),
                w, h, w * 4, 4, new int[]{0, 1, 2, 3}, null);
        // No alpha and no premultiplication; the model binds the byte samples to the CMYK space
        // below, so the image is typed as CMYK rather than RGB.
        ComponentColorModel cm = new ComponentColorModel(new CmykColorSpace(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        return new BufferedImage(cm, raster, false, null);
    }

    /**
     * Same lookup as in the fax converter: the first TWELVEMONKEYS TIFF writer, or an
     * IllegalStateException.
     */
    private ImageWriter findTiffWriter() {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("TIFF");
        while (it.hasNext()) {
            ImageWriter w = it.next();
            if (w.getClass().getName().startsWith("com.twelvemonkeys.")) {
                return w;
            }
        }
        throw new IllegalStateException("No TIFF writer with CCITT G3/G4 support found on the classpath");
    }

    /** minimal CMYK color space. */
    private static class CmykColorSpace extends ColorSpace {

        /**
         * Four components of type CMYK, converted by the simple formulas below rather than an ICC
         * profile.
         */
        protected CmykColorSpace() {
            super(ColorSpace.TYPE_CMYK, 4);
        }

        /**
         * Each channel is (1 − ink) × (1 − k), so (0, 0, 0, 1) gives black and (0, 0, 0, 0) white.
         */
        @Override
        public float[] toRGB(float[] colorvalue) {
            float c = colorvalue[0];
            float m = colorvalue[1];
            float y = colorvalue[2];
            float k = colorvalue[3];
            return new float[] {(1 - c) * (1 - k), (1 - m) * (1 - k), (1 - y) * (1 - k)};
        }

        /**
         * Same formula as toCmyk, including the k < 1 guard for pure black.
         */
        @Override
        public float[] fromRGB(float[] rgbvalue) {
            float r = rgbvalue[0];
            float g = rgbvalue[1];
            float b = rgbvalue[2];
            float k = 1 - Math.max(r, Math.max(g, b));
            float c = (k < 1) ? (1 - r - k) / (1 - k) : 0;
            float m = (k < 1) ? (1 - g - k) / (1 - k) : 0;
            float y = (k < 1) ? (1 - b - k) / (1 - k) : 0;
            return new float[] {c, m, y, k};
        }

        /**
         * XYZ conversions go through sRGB, treating the RGB values of toRGB and fromRGB as sRGB.
         */
        @Override
        public float[] toCIEXYZ(float[] colorvalue) {
            return ColorSpace.getInstance(ColorSpace.CS_sRGB).toCIEXYZ(toRGB(colorvalue));
        }

        @Override
        public float[] fromCIEXYZ(float[] colorvalue) {
            return fromRGB(ColorSpace.getInstance(ColorSpace.CS_sRGB).fromCIEXYZ(colorvalue));
        }

    }

}
