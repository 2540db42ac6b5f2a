/*
 * Rewrites a PDF so its scanned page images are smaller and, optionally, straightened and cleaned
 * of background, then saves the result to a separate file. The document is loaded lazily into the
 * shared doc field. Pages drawing exactly one image have that image re-encoded in place, and the
 * image object is shared, so every page using it changes. Scan pages drawing several images are
 * instead rendered and straightened as whole pages. Each page left unoptimized is recorded in
 * pagesNotOptimized with a reason, using 1-based page numbers. imagePages and wholePages must be
 * filled by collectOptimizeableImageXObjects before optimize's image loop and straightenWholePages
 * read them.
 */
package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.PageRenderLimits;

public class OcrPdfOptimize {
    /**
     * Compared against the absolute detected angle in degrees; left at its default of 0, any
     * nonzero skew is reported as too large instead of being corrected.
     */
    protected double maxSkewAngle;
    protected boolean removeBackground;
    protected boolean deskew;
    protected Logger logger = new StreamLogger();
    protected File inputFile;
    protected File outputFile;
    /**
     * Set only by getDoc; the collect methods and straightenWholePages read this field directly,
     * so getDoc must have run first.
     */
    protected PDDocument doc;

    public OcrPdfOptimize(File inputFile, File outputFile) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setMaxSkewAngle(double maxSkewAngle) {
        this.maxSkewAngle = maxSkewAngle;
    }

    public void setRemoveBackground(boolean removeBackground) {
        this.removeBackground = removeBackground;
    }

    public void setDeskew(boolean deskew) {
        this.deskew = deskew;
    }

    /**
     * Loads the input once and caches it. Security removal makes the saved output unencrypted.
     */
    protected PDDocument getDoc() throws IOException {
        if (doc == null) {
            doc = Loader.loadPDF(inputFile);
            doc.setAllSecurityToBeRemoved(true);
        }
        return doc;
    }

    // best first
    protected final static float[] jpgQualitySteps = new float[]{.95f, .85f, .75f, .65f, .55f, .45f};

    protected void log(String text) {
        logger.log(text);
    }

    protected void log(Exception e) {
        logger.logErr(e);
    }

    /**
     * Builds the array [/Indexed base hival lookup]. For example, three gray levels give hival 2
     * and a 3-byte lookup, while three RGB colors give a 9-byte lookup, where entry i occupies
     * bytes 3i..3i+2.
     */
    protected PDColorSpace createIndexedColorSpace(ImageUtils.ImageColorsAnalysisResult analysis) throws IOException {
        PDColorSpace cs;
        if (analysis.allGray) {
            COSArray cosColorSpace = new COSArray();
            cosColorSpace.add(COSName.INDEXED);
            cosColorSpace.add(COSName.DEVICEGRAY);
            // hival is the highest valid index, so n palette entries give n - 1.
            cosColorSpace.add(COSInteger.get(analysis.colors.length - 1));
            byte[] data = new byte[analysis.colors.length];
            int idx = 0;
            for (int i = 0; i < analysis.colors.length; ++i) {
                int color = analysis.colors[i];
                // Only the low 8 bits of each entry are kept, and they are used as the gray level.
                data[idx++] = (byte) color;
            }
            cosColorSpace.add(new COSString(data));
            cs = PDColorSpace.create(cosColorSpace);
        } else {
            COSArray cosColorSpace = new COSArray();
            cosColorSpace.add(COSName.INDEXED);
            cosColorSpace.add(COSName.DEVICERGB);
            cosColorSpace.add(COSInteger.get(analysis.colors.length - 1));
            byte[] data = new byte[analysis.colors.length * 3];
            int idx = 0;
            for (int i = 0; i < analysis.colors.length; ++i) {
                int color = analysis.colors[i];
                // Unpacks a 0xRRGGBB value, e.g. 0x336699 becomes 0x33, 0x66, 0x99; the byte casts
                // drop the higher bits.
                data[idx++] = (byte) (color >> 16);
                data[idx++] = (byte) (color >> 8);
                data[idx++] = (byte) (color >> 0);
            }
            cosColorSpace.add(new COSString(data));
            cs = PDColorSpace.create(cosColorSpace);
        }
        return cs;
    }

    /**
     * Copies src's still-encoded bytes into dest and then gives dest src's dictionary. dest keeps
     * its object identity, so every page referencing it shows the new image. Clearing first
     * ensures no old key, such as Filter or DecodeParms, survives to misdescribe the new bytes.
     */
    protected void replaceImage(PDImageXObject src, PDImageXObject dest) throws IOException {
        InputStream in = src.getCOSObject().createRawInputStream();
        OutputStream out = dest.getCOSObject().createRawOutputStream();
        IOUtils.copy(in, out);
        in.close();
        out.close();
        dest.getCOSObject().clear();
        dest.getCOSObject().addAll(src.getCOSObject());
    }

    /**
     * Tries qualities from best to worst and stops at the first result under the original size
     * plus 10%. Example: a 100,000-byte original gives a 110,000 limit; if 0.95 yields 130,000 and
     * 0.85 yields 105,000, the 0.85 image is returned. If no step fits, the 0.45 result is
     * returned even though it is larger.
     */
    protected PDImageXObject createdJpgImage(BufferedImage bim, PDImageXObject original) throws IOException {
        long originalSize = original.getCOSObject().getLength();
        PDImageXObject tempImg = null;

        for (float f : jpgQualitySteps) {
            log("JPG quality: " + f);
            tempImg = JPEGFactory.createFromImage(getDoc(), bim, f, 144);
            long newSize = tempImg.getCOSObject().getLength();

            // small enough
            if (newSize < originalSize + (originalSize / 10)) {
                // use as is
                break;
            }
        }
        return tempImg;
    }

    /**
     * The bit depth and color space come from the same analysis that getImageBits uses to pack the
     * pixels. Writing through a FlateDecode output stream compresses the data and sets the
     * stream's filter.
     */
    protected PDImageXObject createdIndexImage(BufferedImage bim, ImageUtils.ImageColorsAnalysisResult analysis) throws IOException {
        PDImageXObject xobj = new PDImageXObject(getDoc());
        xobj.setWidth(bim.getWidth());
        xobj.setHeight(bim.getHeight());
        xobj.setColorSpace(createIndexedColorSpace(analysis));
        xobj.setBitsPerComponent(analysis.bits);
        // extract bits
        byte[] bits = ImageUtils.getImageBits(bim, analysis);
        try (OutputStream output = xobj.getStream().createOutputStream(COSName.FLATE_DECODE)) {
            output.write(bits);
        }
        return xobj;
    }

    /**
     * Chooses an encoding in this order: indexed when the analysis did not stop at 16 colors, JPEG
     * when the original is a JPEG, otherwise lossless, after a gray conversion when every pixel is
     * gray.
     */
    protected PDImageXObject toXObject(BufferedImage bim, PDImageXObject original) throws IOException {
        // few colors: indexed image
        ImageUtils.ImageColorsAnalysisResult analysis = ImageUtils.analyseImageColors(bim, 16);
        if (!analysis.maxColorsStop) {
            return createdIndexImage(bim, analysis);
        }
        String suffix = original.getSuffix();
        if (suffix.equals("jpg") || suffix.equals("jpeg")) {
            return createdJpgImage(bim, original);
        }
        if (ImageUtils.isAllGray(bim)) {
            // to grey
            bim = ImageUtils.toGrayImage(bim);
        }
        // optimize as lossless
        return GrayImageFactory.createLossless(getDoc(), bim);
    }

    /**
     * Replays a page's content stream and records each image XObject drawn by a Do operator. An
     * image drawn twice is recorded twice, so such a page counts as having several images.
     * super.process keeps the default Do behaviour, so form XObjects are still walked.
     */
    protected static class FindUsedPageImagesEngine extends PDFStreamEngine {
        public ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();

        protected FindUsedPageImagesEngine() {
            this.addOperator(new DrawObject(this) {
                @Override
                public void process(Operator operator, List<COSBase> arguments) throws IOException {
                    super.process(operator, arguments);
                    // Only a name operand can resolve to an XObject in the current resources.
                    COSBase base = arguments.get(0);
                    if (!(base instanceof COSName)) {
                        return;
                    }
                    COSName name = (COSName) base;
                    if (getContext().getResources().isImageXObject(name)) {
                        PDImageXObject imgObj = (PDImageXObject) getContext().getResources().getXObject(name);
                        imageXObjects.add(imgObj);
                    }
                }
            });
        }

        public static ArrayList<PDImageXObject> findForPage(PDPage page) throws IOException {
            FindUsedPageImagesEngine processor = new FindUsedPageImagesEngine();
            processor.processPage(page);
            return processor.imageXObjects;
        }
    }

    /**
     * Maps the identity hash of an image's COS stream to the 1-based pages where it is the only
     * drawn image, so one failure can be reported on every page sharing that image.
     */
    protected HashMap<Integer, List<Integer>> imagePages = new HashMap<>();
    protected OcrOptimizeSkips pagesNotOptimized = new OcrOptimizeSkips();
    /**
     * Holds 0-based page indexes, unlike the 1-based numbers recorded as skips.
     */
    protected ArrayList<Integer> wholePages = new ArrayList<>();

    /**
     * Keeps only images that are the sole image drawn on a page, with each COS object listed once.
     * Any page whose count is not one goes to wholePages when deskew is on and the page is a scan
     * page. Otherwise it is skipped, but only counts above one are recorded as skips. A page with
     * no images is logged but not recorded.
     */
    protected ArrayList<PDImageXObject> collectOptimizeableImageXObjects() {
        HashSet<Integer> objIds = new HashSet<>();
        ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();
        for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); ++pageIndex) {
            try {
                PDPage page = doc.getPage(pageIndex);
                ArrayList<PDImageXObject> images = FindUsedPageImagesEngine.findForPage(page);

                if (images.size() == 1) {
                    PDImageXObject imgXObj = images.get(0);
                    int objId = System.identityHashCode(imgXObj.getCOSObject());
                    if (!objIds.contains(objId)) {
                        objIds.add(objId);
                        imageXObjects.add(imgXObj);
                    }
                    // Runs even for an image already seen, so a shared image collects every page
                    // it appears on.
                    imagePages.computeIfAbsent(objId, k -> new ArrayList<>()).add(pageIndex + 1);
                } else {
                    // include full scan pages
                    if (deskew && ScanPageStraighten.isScanPage(page)) {
                        wholePages.add(pageIndex);
                    } else {
                        log("Skipping page " + (pageIndex + 1) + "; images collected: " + images.size());
                        if (images.size() > 1) {
                            pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.MULTIPLE_IMAGES);
                        }
                    }
                }
            } catch (Exception e) {
                // A failing page is recorded as OTHER and the loop continues with the next page.
                log(e);
                pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.OTHER);
            }
        }
        return imageXObjects;
    }

    public OcrOptimizeSkips getPagesNotOptimized() {
        return pagesNotOptimized;
    }

    /**
     * Lists every image XObject named in each page's resources, whether or not the page draws it,
     * with each COS object listed once. A page that throws is logged and skipped without being
     * recorded.
     */
    protected ArrayList<PDImageXObject> collectImageXObjects() {
        HashSet<Integer> objIds = new HashSet<>();
        ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();
        for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); ++pageIndex) {
            try {
                PDResources res = doc.getPage(pageIndex).getResources();
                for (COSName name : res.getXObjectNames()) {
                    PDXObject xObject = res.getXObject(name);
                    if (xObject instanceof PDImageXObject imgXObj) {
                        int objId = System.identityHashCode(imgXObj.getCOSObject());
                        if (!objIds.contains(objId)) {
                            objIds.add(objId);
                            imageXObjects.add((PDImageXObject)xObject);
                        }
                    }
                }
            } catch (Exception e) {
                log(e);
            }
        }
        return imageXObjects;
    }

    // returns the reason the image was not (fully) optimized, or null
    protected OcrOptimizeSkips.Reason optimizePdfImage(PDImageXObject img) throws IOException {
        // Transparency and size checks come before getOpaqueImage, so these images are never
        // decoded.
        if (img.isStencil()) {
            log("Skip, image is a stencil mask");
            return OcrOptimizeSkips.Reason.TRANSPARENCY;
        }
        if (img.getCOSObject().getItem(COSName.MASK) != null) {
            log("Skip, image has a mask");
            return OcrOptimizeSkips.Reason.TRANSPARENCY;
        }
        if (img.getCOSObject().getItem(COSName.SMASK) != null) {
            log("Skip, image has a smask");
            return OcrOptimizeSkips.Reason.TRANSPARENCY;
        }

        if (PageRenderLimits.tooLargeToDecode(img)) {
            log("Skip, image too large: " + img.getWidth() + " x "+ img.getHeight() );
            return OcrOptimizeSkips.Reason.OTHER;
        }

        // get image
        BufferedImage bim = img.getOpaqueImage();
        BufferedImage optimized = bim;

        // default null = not skipped
        OcrOptimizeSkips.Reason reason = null;
        if (deskew) {
            double imageSkewAngle = new ImageDeskew(optimized).getSkewAngle();
            log(String.format("Skew angle: %.2f deg", imageSkewAngle));
            if (imageSkewAngle != 0.0) {
                // A too-large angle sets the reason but does not stop processing; background
                // removal may still run and the image may still be re-encoded.
                if (Math.abs(imageSkewAngle) > maxSkewAngle) {
                    log("Skew angle to large: " + imageSkewAngle);
                    reason = OcrOptimizeSkips.Reason.SKEW_TOO_LARGE;
                } else {
                    optimized = ImageUtils.rotateImage(optimized, -imageSkewAngle);
                }
            }
        }
        if (removeBackground) {
            optimized = ImageUtils.removeBackground(optimized);
        }

        // nothing to do
        if (optimized == bim && img.getSuffix().equals("jpg")) {
            return reason;
        }

        // create new image
        PDImageXObject newXObject = toXObject(optimized, img);

        // replace orig, if smaller
        // if the image was changed, we must apply the new image
        if (optimized!=bim || newXObject.getStream().getLength() < img.getStream().getLength()) {
            replaceImage(newXObject, img);
        }

        return reason;
    }

    /**
     * Renders each recorded page with one shared renderer, then either records SKEW_TOO_LARGE or
     * applies a nonzero angle to the page.
     */
    protected void straightenWholePages() {
        if (wholePages.isEmpty()) {
            return;
        }
        PDFRenderer renderer = PageRenderLimits.createRenderer(doc);
        for (int pageIndex : wholePages) {
            try {
                PDPage page = doc.getPage(pageIndex);
                double angle = ScanPageStraighten.detectAngle(renderer, page, pageIndex);
                log(String.format("Page %d of several images, skew angle: %.2f deg", pageIndex + 1, angle));
                if (Math.abs(angle) > maxSkewAngle) {
                    pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.SKEW_TOO_LARGE);
                } else if (angle != 0.0) {
                    ScanPageStraighten.applyAngle(doc, page, angle);
                }
            } catch (Exception | OutOfMemoryError e) {
                log(e instanceof Exception ? (Exception) e : new RuntimeException(e));
                pagesNotOptimized.add(pageIndex + 1, OcrOptimizeSkips.Reason.OTHER);
            }
            // background removal is not applied to whole pages
            if (removeBackground) {
                // Recorded for every whole page when background removal is requested, whatever the
                // straightening outcome was.
                pagesNotOptimized.addBackground(pageIndex + 1, OcrOptimizeSkips.Reason.MULTIPLE_IMAGES);
            }
        }
    }

    public void optimize() throws IOException {
        log("Start");
        // getDoc must run here, before collection reads the doc field. The try-with-resources
        // closes the document after saving, and the finally block logs even when loading or saving
        // throws.
        try (PDDocument doc = getDoc()) {
            // access image objects
            ArrayList<PDImageXObject> imageXObjects = collectOptimizeableImageXObjects();
            log("Images collected: " + imageXObjects.size());
            if (imageXObjects.size() > 0) {
                int currentImage = 1;
                for (PDImageXObject obj : imageXObjects) {
                    log("Processing image: " + currentImage + "/" + imageXObjects.size());
                    OcrOptimizeSkips.Reason reason;
                    try {
                        // An exception here is turned into OTHER, so one bad image does not stop
                        // the remaining images.
                        reason = optimizePdfImage(obj);
                    } catch (Exception e) {
                        log(e);
                        reason = OcrOptimizeSkips.Reason.OTHER;
                    }
                    if (reason != null) {
                        int objId = System.identityHashCode(obj.getCOSObject());
                        // The reason is applied to every page showing that image. getOrDefault
                        // guards against an identity that has no entry.
                        for (int page : imagePages.getOrDefault(objId, List.of())) {
                            pagesNotOptimized.add(page, reason);
                        }
                    }
                    ++currentImage;
                }
            }
            // Runs after the image loop, so the saved file contains both the re-encoded images and
            // the straightened pages.
            straightenWholePages();
            doc.save(outputFile);
        } finally {
            log("Done");
        }
    }

}
