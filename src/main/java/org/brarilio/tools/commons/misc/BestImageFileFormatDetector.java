/*
 * Encodes one image twice, as JPEG at the configured quality and as PNG, and wraps each encoding
 * as a PDF image object in a scratch document. It then compares the stream lengths those objects
 * report. detect() returns the format with the smaller PDF stream and keeps that format's encoded
 * bytes for getImageData(), which returns null until detect() has run. The dpi and quality must be
 * set before detect() to affect the result.
 */
package org.brarilio.tools.commons.misc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.NullLogger;

public class BestImageFileFormatDetector {
    private BufferedImage bim;
    private Logger logger = new NullLogger();
    /**
     * Only the JPEG encoding uses this; the PNG write call takes no quality argument.
     */
    private float imgQuality = 0.95f;
    private byte[] imageData;
    /**
     * Stays -1 when the one-argument constructor is used, and is passed unchanged to
     * ImageIOUtil.writeImage for both encodings.
     */
    private int dpi = -1;

    public BestImageFileFormatDetector(BufferedImage bim) {
        this.bim = bim;
    }

    public BestImageFileFormatDetector(BufferedImage bim, int dpi) {
        this.bim = bim;
        this.dpi = dpi;
    }

    public float getImgQuality() {
        return imgQuality;
    }

    public void setImgQuality(float imgQuality) {
        this.imgQuality = imgQuality;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public String detect() throws IOException {
        PDDocument tmpDoc = new PDDocument();
        ByteArrayOutputStream outJpg = new ByteArrayOutputStream();
        ImageIOUtil.writeImage(bim, "jpg", outJpg, this.dpi, imgQuality);
        byte[] outJpgBytes = outJpg.toByteArray();
        PDImageXObject xobjJpg = PDImageXObject.createFromByteArray(tmpDoc, outJpgBytes, null);
        long fileSizeJpg = outJpgBytes.length;
        // The choice below rests on this PDF stream length rather than on the encoded byte count
        // logged beside it.
        long pdfSizeJpg = xobjJpg.getCOSObject().getLength();
        xobjJpg = null;
        outJpg = null;
        logger.log(String.format("JPG file size=%d; JPG PDF size=%d", fileSizeJpg, pdfSizeJpg));

        ByteArrayOutputStream outPng = new ByteArrayOutputStream();
        ImageIOUtil.writeImage(bim, "png", outPng, this.dpi);
        byte[] outPngBytes = outPng.toByteArray();
        PDImageXObject xobjPng = PDImageXObject.createFromByteArray(tmpDoc, outPngBytes, null);
        long fileSizePng = outPngBytes.length;
        long pdfSizePng = xobjPng.getCOSObject().getLength();
        xobjPng = null;
        outPng = null;
        logger.log(String.format("PNG file size=%d; PNG PDF size=%d", fileSizePng, pdfSizePng));
        tmpDoc.close();
        tmpDoc = null;

        // The comparison is strict, so equal sizes such as 5000 and 5000 select JPEG.
        if (pdfSizePng < pdfSizeJpg) {
            imageData = outPngBytes;
            return "png";
        } else {
            imageData = outJpgBytes;
            return "jpg";
        }
    }
}
