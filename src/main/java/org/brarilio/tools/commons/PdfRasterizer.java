/*
 * Renders each page of an input PDF to an image with PDFBox and gathers the images into a new PDF
 * through ImageToPdf, one image per page that renders. generate loads the document with the
 * optional open password, renders in RGB or gray, lowers the resolution for oversized pages
 * through PageRenderLimits, and lets BestImageFileFormatDetector encode each image at the set
 * quality. A page that fails is logged, added to failedPages and left out of the output. Only when
 * every page fails does generate throw. Setters take effect on the next generate call, which also
 * resets numPages and failedPages.
 */
package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.NullLogger;
import org.brarilio.tools.commons.misc.BestImageFileFormatDetector;
import org.brarilio.tools.commons.misc.DoNotCacheXObjsResourceCache;
import org.brarilio.tools.commons.misc.PageRenderLimits;

public class PdfRasterizer
{
    private File input;
    /**
     * Requested resolution; a page whose crop box is too large for it is rendered at a lower dpi
     * instead.
     */
    private int dpi = 150;
    /**
     * Stored as a fraction: the int setter divides by 100 (85 becomes 0.85f), while the float
     * setter stores its argument unchanged.
     */
    private float imageQuality = 0.95f;
    private String imageColorType = "rgb"; // rgb | gray
    private Logger logger = new NullLogger();
    private String openPassword;
    private int numPages;
    /**
     * Holds 1-based page numbers and is cleared at the start of each generate call.
     */
    private final List<Integer> failedPages = new ArrayList<>();

    public PdfRasterizer(File input)
    {
        this.input = input;
    }

    public void setDpi(int dpi)
    {
        this.dpi = dpi;
    }

    public void setImageQuality(int imageQuality)
    {
        this.imageQuality = imageQuality / 100.0f;
    }

    public void setImageQuality(float imageQuality)
    {
        this.imageQuality = imageQuality;
    }

    public void setImageColorType(String colorType)
    {
        this.imageColorType = colorType;
    }

    public Logger getLogger()
    {
        return logger;
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    public void setOpenPassword(String openPassword)
    {
        this.openPassword = openPassword;
    }

    public int getNumPages()
    {
        return numPages;
    }

    /**
     * @return The 1-based numbers of pages which could not be rasterized by the last call of
     * {@link #generate(File)}.
     */
    public List<Integer> getFailedPages()
    {
        return Collections.unmodifiableList(failedPages);
    }

    /**
     * Hook called before each page with its 1-based number; subclasses can override it to report
     * progress another way.
     */
    protected void progress(int page, int numPages)
    {
        logger.log("Processing page: " + page + " of " + numPages);
    }

    /**
     * Called when a single page could not be rasterized; processing continues with the next page.
     */
    protected void handlePageException(int page, Exception ex)
    {
        logger.logErr(ex);
    }

    /**
     * Only "gray", in any letter case, selects gray rendering; null or any other value falls back
     * to RGB.
     */
    private ImageType imageTypeFromImageColorType()
    {
        if (imageColorType == null)
        {
            return ImageType.RGB;
        }
        if (imageColorType.equalsIgnoreCase("gray"))
        {
            return ImageType.GRAY;
        }
        else
        {
            return ImageType.RGB;
        }
    }

    /**
     * Generates a PDF where each page is rasterized (background, text and original images rendered
     * into a single image layer). Pages which cannot be rasterized are skipped (reported via
     * {@link #getFailedPages()}), so one broken page does not kill the whole job. If no page at all
     * could be rasterized, an exception is thrown.
     *
     * @param output the PDF to write the rasterized pages to
     */
    public void generate(File output) throws IOException
    {
        ImageType imgType = imageTypeFromImageColorType();
        PDDocument doc = null;
        ImageToPdf imgToPdf = null;
        try
        {
            imgToPdf = new ImageToPdf();
            imgToPdf.setDpi(dpi);
            imgToPdf.setUsePageSize(false);
            // A null password is passed to the loader as an empty string.
            doc = Loader.loadPDF(input, openPassword == null ? "" : openPassword);
            doc.setResourceCache(new DoNotCacheXObjsResourceCache());
            numPages = doc.getNumberOfPages();
            failedPages.clear();

            Throwable lastError = null;
            PDFRenderer pdfRenderer = PageRenderLimits.createRenderer(doc);
            for (int pageIndex = 0; pageIndex < numPages; pageIndex++)
            {
                // Effectively final copies of the loop values, so the rendering lambda below can
                // capture them.
                final int pi = pageIndex;
                final int page = pageIndex + 1;
                try
                {
                    progress(page, numPages);
                    int pageDpi = PageRenderLimits.pageDpi(doc.getPage(pageIndex).getCropBox(), dpi);
                    if (pageDpi != dpi)
                    {
                        logger.log("Page " + page + " too large for " + dpi + " dpi, rendered with " + pageDpi
                                + " dpi");
                    }
                    // The lambda gets the dpi to render at and returns it together with the
                    // encoded bytes, so the ImageToPdf call below uses the resolution the image
                    // was actually rendered at, not the requested one.
                    Encoded encoded = PageRenderLimits.withDpiFallback(pageDpi, d -> {
                        BufferedImage bim = pdfRenderer.renderImageWithDPI(pi, d, imgType);

                        BestImageFileFormatDetector imgFormatDetector = new BestImageFileFormatDetector(
                                bim, d);
                        imgFormatDetector.setLogger(logger);
                        imgFormatDetector.setImgQuality(imageQuality);
                        imgFormatDetector.detect();
                        return new Encoded(imgFormatDetector.getImageData(), d);
                    }, logger, "Page " + page);
                    imgToPdf.setDpi(encoded.dpi());
                    imgToPdf.addImage(encoded.data(), 0, null);
                }
                catch (Exception e)
                {
                    handlePageException(page, e);
                    failedPages.add(page);
                    lastError = e;
                }
                catch (OutOfMemoryError e)
                {
                    // the page is missing from the output
                    logger.log("Page " + page + " not rasterized: " + e);
                    failedPages.add(page);
                    lastError = e;
                }
            }

            // An empty document saves an empty output instead of throwing. If all pages fail (say
            // 3 of 3), the last error is rethrown as is when it is an OutOfMemoryError,
            // IOException or RuntimeException; any other type is wrapped in an IOException.
            if (numPages > 0 && failedPages.size() == numPages)
            {
                if (lastError instanceof OutOfMemoryError oom)
                {
                    throw oom;
                }
                if (lastError instanceof IOException ioEx)
                {
                    throw ioEx;
                }
                if (lastError instanceof RuntimeException rtEx)
                {
                    throw rtEx;
                }
                throw new IOException("No page could be rasterized: " + lastError, lastError);
            }

            imgToPdf.save(output);
        }
        finally
        {
            // Runs on success and failure alike; closeQuietly accepts the null left when loading
            // failed and suppresses errors from close.
            IOUtils.closeQuietly(imgToPdf);
            IOUtils.closeQuietly(doc);
        }
    }

    /**
     * Pairs the encoded image bytes with the dpi they were rendered at.
     */
    private record Encoded(byte[] data, int dpi)
    {
    }
}
