/*
 * Renders each PDF page onto a fax-sized canvas and writes all pages into one multi-page TIFF
 * compressed with CCITT T.4. convert derives the canvas from the paper size and resolutions.
 * renderFaxPage scales and centres each page, and turns it when its orientation differs from the
 * paper's, before a clustered-dot bilevel conversion. Setters take effect only for later
 * conversions; the uniform flag switches both the renderer hints and the bilevel conversion.
 */
package org.brarilio.tools.commons;

import com.twelvemonkeys.imageio.metadata.tiff.Rational;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFEntry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.misc.ProgressMonitor;

public class PdfToFaxTiff {

    private int xDpi = 204;
    private int yDpi = 196;
    private float pageWidthMm = 210;
    private float pageHeightMm = 297;
    private boolean uniformBilevel;

    private Logger logger = new StreamLogger();
    private ProgressMonitor progressMonitor = new ProgressMonitor();

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public void setDpi(int xDpi, int yDpi) {
        this.xDpi = xDpi;
        this.yDpi = yDpi;
    }

    public void setPageSizeMm(float pageWidthMm, float pageHeightMm) {
        this.pageWidthMm = pageWidthMm;
        this.pageHeightMm = pageHeightMm;
    }

    public void setUniformBilevel(boolean uniformBilevel) {
        this.uniformBilevel = uniformBilevel;
    }

    public void convert(File input, File output) throws IOException {
        ImageWriter writer = findTiffWriter();
        // With the defaults, pageAreaW is round(210 / 25.4 × 204) = 1687 px, widened to 1728 by
        // standardFaxWidth, and canvasH is round(297 / 25.4 × 196) = 2292 px.
        int pageAreaW = Math.round(pageWidthMm / 25.4f * xDpi);
        int canvasW = standardFaxWidth(pageAreaW);
        int canvasH = Math.round(pageHeightMm / 25.4f * yDpi);

        // The old file is removed first because the image output stream writes into an existing
        // file without truncating it, which would leave stale bytes past the new end.
        output.delete();
        try (PDDocument doc = Loader.loadPDF(input);
             ImageOutputStream ios = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(ios);
            PDFRenderer renderer = PageRenderLimits.createRenderer(doc);
            if (uniformBilevel) {
                renderer.setRenderingHints(BilevelRasterizer.uniformRenderingHints());
            }

            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType("CCITT T.4");

            // No stream metadata; every page carries its own.
            writer.prepareWriteSequence(null);
            int numPages = doc.getNumberOfPages();
            for (int pageIdx = 0; pageIdx < numPages; pageIdx++) {
                logger.log("Rendering fax page: " + (pageIdx + 1) + " of " + numPages);

                progressMonitor.handlePageProgressUpdate(pageIdx + 1);

                BufferedImage bilevel = renderFaxPage(renderer, doc.getPage(pageIdx), pageIdx, pageAreaW, canvasW, canvasH);

                // Embed the fax resolution (in inch) and the T.4 fill-bits option.
                TIFFImageMetadata meta = new TIFFImageMetadata(
                        Arrays.asList(
                                new TIFFEntry(282, new Rational(xDpi)), // x resolution
                                new TIFFEntry(283, new Rational(yDpi)), // y resolution
                                new TIFFEntry(296, (short) 3, Short.valueOf((short) 2)), // resolution unit: inch
                                new TIFFEntry(292, Long.valueOf(4L)))); // T4 options: fill bits

                // Each page carries its own metadata; the value 4 for tag 292 sets only the
                // fill-bits flag and leaves the 2D bit clear, so pages are coded
                // one-dimensionally.
                writer.writeToSequence(new IIOImage(bilevel, null, meta), param);
            }
            writer.endWriteSequence();
        }
    }

    /**
     * Standard fax scan-line width for the given resolution: the smallest of
     * 1728/2048/2432 px (defined at 204 dpi, scaled to xDpi) that holds the
     * page area. Returns the page area width if it is wider than all of them.
     */
    private int standardFaxWidth(int pageAreaW) {
        // Example at 408 dpi: the bases scale to 3456, 4096 and 4864 px, and a 3373 px page area
        // gets 3456.
        for (int base : new int[] {1728, 2048, 2432}) {
            int width = Math.round(base * xDpi / 204f);
            if (pageAreaW <= width) {
                return width;
            }
        }
        return pageAreaW;
    }

    private BufferedImage renderFaxPage(PDFRenderer renderer, PDPage page, int pageIndex, int pageAreaW, int canvasW, int canvasH) throws IOException {
        PDRectangle box = page.getCropBox();
        // Normalises the rotation into 0 to 359, so −90 becomes 270; 90 and 270 swap the crop
        // box's width and height as seen.
        int pageRotation = ((page.getRotation() % 360) + 360) % 360;
        boolean pageTurned = (pageRotation % 180) != 0;
        float seenW = pageTurned ? box.getHeight() : box.getWidth();
        float seenH = pageTurned ? box.getWidth() : box.getHeight();

        // Fit the page into the printable area, turned if its orientation
        // differs from the paper's.
        boolean turn = seenW != seenH
                && (seenW > seenH) != (pageWidthMm > pageHeightMm);
        // Only a page rotated by 90 is turned counter-clockwise below; every other turned page
        // goes clockwise.
        boolean turnBack = pageRotation == 90;
        float placedW = turn ? seenH : seenW;
        float placedH = turn ? seenW : seenH;
        // fitScale is the largest factor at which the placed page, converted from points to mm,
        // fits the paper both ways; a 595 × 842 pt page on 210 × 297 mm paper gets about 0.9999.
        float fitScale = Math.min(pageWidthMm / (placedW / 72f * 25.4f),
                                  pageHeightMm / (placedH / 72f * 25.4f));

        // Centre the fitted page in the page area and on the paper height.
        int contentWpx = Math.round(placedW * (xDpi / 72f) * fitScale);
        int contentHpx = Math.round(placedH * (yDpi / 72f) * fitScale);
        // Horizontal centring uses the page area, not the canvas, so the 41 px standardFaxWidth
        // adds at the defaults stay white on the right.
        int offsetX = (pageAreaW - contentWpx) / 2;
        int offsetY = (canvasH - contentHpx) / 2;

        // When turned, the page's x axis ends up vertical on the canvas, so it is scaled with yDpi
        // and its y axis with xDpi.
        float scaleX = (turn ? yDpi : xDpi) / 72f * fitScale;
        float scaleY = (turn ? xDpi : yDpi) / 72f * fitScale;

        BufferedImage rendered = new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = rendered.createGraphics();
        try {
            // White background around the placed page.
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, canvasW, canvasH);
            g2d.setBackground(Color.WHITE);

            g2d.translate(offsetX, offsetY);
            // Rotating by −90° sends the page's x axis upwards, so the origin first moves down by
            // contentHpx; the clockwise turn moves it right by contentWpx instead, keeping the
            // page inside its content box.
            if (turn && turnBack) {
                g2d.translate(0, contentHpx);
                g2d.rotate(-Math.PI / 2);
            } else if (turn) {
                g2d.translate(contentWpx, 0);
                g2d.rotate(Math.PI / 2);
            }
            renderer.renderPageToGraphics(pageIndex, g2d, scaleX, scaleY);
        } finally {
            g2d.dispose();
        }

        return uniformBilevel
                ? BilevelRasterizer.toBilevelUniform(rendered, BilevelRasterizer.Method.CLUSTERED_DOT)
                : BilevelRasterizer.toBilevel(rendered, BilevelRasterizer.Method.CLUSTERED_DOT);
    }

    /**
     * Returns the first registered TWELVEMONKEYS TIFF writer, whose compression names and
     * TIFFImageMetadata this class uses, or throws IllegalStateException when none is on the
     * classpath.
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

}
