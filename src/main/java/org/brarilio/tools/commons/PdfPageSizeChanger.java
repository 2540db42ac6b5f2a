/*
 * Rescales PDF pages to a target page size while keeping their content proportions. processPdf
 * walks the pages, optionally filtered by page ranges, and sends each one either to
 * processCroppedPage (a visible crop area differs from the media box) or to processPage.
 * transformMediaBox computes the new box, a uniform scale and centring offsets. A matching
 * transform is prepended to the page content, the other page boxes are adjusted, and annotation
 * coordinates are moved by the same mapping. movedAnnotations is shared across all pages of one
 * processPdf run, so an annotation referenced from several pages is moved only once.
 */
package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.PageRange;

public class PdfPageSizeChanger {

    /**
     * Target page size; the constructors may reorder its width and height.
     */
    private PDRectangle pageSize;
    /**
     * When true, the target is swapped per page so it matches that page's portrait or landscape
     * shape, and page rotation is ignored.
     */
    private boolean autoOrientation;
    /**
     * Null means every page is processed; otherwise each page's one-based number is checked with
     * PageRange.contains.
     */
    private List<PageRange> pageRanges;
    private Logger logger = new StreamLogger();
    /**
     * Keyed by object identity rather than equals, so two distinct but equal annotation
     * dictionaries are still both moved; it is recreated at the start of each
     * processPdf(PDDocument).
     */
    private Map<COSBase, Boolean> movedAnnotations = new IdentityHashMap<>();


    /**
     * Uses automatic orientation.
     */
    public PdfPageSizeChanger(PDRectangle pageSize) {
        this(pageSize, true);
    }

    public PdfPageSizeChanger(PDRectangle pageSize, boolean autoOrientation) {
        this.pageSize = pageSize;
        this.autoOrientation = autoOrientation;
    }

    /**
     * "portrait" puts the shorter side as width (842x595 becomes 595x842) and "landscape" the
     * opposite. Any other value only logs a warning through the default StreamLogger, because
     * setLogger can only run after construction, and it leaves autoOrientation false with pageSize
     * as given.
     */
    public PdfPageSizeChanger(PDRectangle pageSize, String pageOrientation) {
        this.pageSize = pageSize;
        if ("auto".equals(pageOrientation)) {
            this.autoOrientation = true;
        } else if ("portrait".equals(pageOrientation)) {
            float w = pageSize.getWidth();
            float h = pageSize.getHeight();
            this.pageSize = new PDRectangle(Math.min(w, h), Math.max(w, h));
            autoOrientation = false;
        } else if ("landscape".equals(pageOrientation)) {
            float w = pageSize.getWidth();
            float h = pageSize.getHeight();
            this.pageSize = new PDRectangle(Math.max(w, h), Math.min(w, h));
            autoOrientation = false;
        } else {
            logger.logWarn("Unknown orientation value: " + pageOrientation);
        }
    }


    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setPageRanges(List<PageRange> pageRanges) {
        this.pageRanges = pageRanges;
    }

    /**
     * Security is dropped so the saved output is written without the input's encryption;
     * try-with-resources closes the document even if saving fails.
     */
    public void processPdf(File inputPdf, File outputPdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(inputPdf)) {
            doc.setAllSecurityToBeRemoved(true);
            processPdf(doc);
            doc.save(outputPdf);
        }
    }

    /**
     * Each page is processed in its own try block, so a failure is logged and the remaining pages
     * still run, though the failing page may be left partly changed.
     */
    public void processPdf(PDDocument doc) throws IOException {
        movedAnnotations = new IdentityHashMap<>();
        int numPages = doc.getNumberOfPages();
        for (int pi = 0; pi < numPages; ++pi) {
            if (pageRanges == null || PageRange.contains(pageRanges, pi + 1)) {
                try {
                    processPage(doc, doc.getPage(pi));
                } catch (Exception e) {
                    logger.logErr(e);
                }
            }
        }
    }

    /**
     * Multiplies each corner by the scale, for example (10,20)-(110,220) at 0.5 gives
     * (5,10)-(55,110).
     */
    protected PDRectangle scaleRect(PDRectangle rect, double scale) {
        PDRectangle newRect = new PDRectangle();
        newRect.setLowerLeftX((float) (rect.getLowerLeftX() * scale));
        newRect.setLowerLeftY((float) (rect.getLowerLeftY() * scale));
        newRect.setUpperRightX((float) (rect.getUpperRightX() * scale));
        newRect.setUpperRightY((float) (rect.getUpperRightY() * scale));
        return newRect;
    }

    /**
     * Moves each edge of a box by exactly as much as the same media box edge moved, so its margins
     * stay fixed. With the old media box 612x792 and the new one 595x842, both at the origin, a
     * crop box (10,10)-(602,782) becomes (10,10)-(585,832). The result is written onto the page
     * itself even when the box was inherited.
     */
    protected void updateBox(PDPage page, COSName boxName, PDRectangle oldMediaBox, PDRectangle newMediaBox) {
        COSDictionary pageDict = page.getCOSObject();
        COSBase base = PDPageTree.getInheritableAttribute(pageDict, boxName);
        if (base instanceof COSArray) {
            PDRectangle rect = new PDRectangle((COSArray) base);
            float dllx = newMediaBox.getLowerLeftX() - oldMediaBox.getLowerLeftX();
            float dlly = newMediaBox.getLowerLeftY() - oldMediaBox.getLowerLeftY();
            float durx = newMediaBox.getUpperRightX() - oldMediaBox.getUpperRightX();
            float dury = newMediaBox.getUpperRightY() - oldMediaBox.getUpperRightY();
            rect.setLowerLeftX(rect.getLowerLeftX() + dllx);
            rect.setLowerLeftY(rect.getLowerLeftY() + dlly);
            rect.setUpperRightX(rect.getUpperRightX() + durx);
            rect.setUpperRightY(rect.getUpperRightY() + dury);
            pageDict.setItem(boxName, rect);
        }
    }

    /**
     * Treats the page as unrotated.
     */
    protected TransformResult transformMediaBox(PDRectangle mediaBox) {
        return transformMediaBox(mediaBox, 0);
    }

    /**
     * Letter 612x792 onto A4 595x842 (both portrait, auto) gives scaleX 0.972 and scaleY 1.063, so
     * the scale is 0.972. translateX is 0, and translateY is (842 - 792*0.972)/2, about 36, which
     * centres the content vertically.
     */
    protected TransformResult transformMediaBox(PDRectangle mediaBox, int rotation) {
        float w1 = mediaBox.getWidth();
        float w2 = pageSize.getWidth();
        float h1 = mediaBox.getHeight();
        float h2 = pageSize.getHeight();
        int rot = ((rotation % 360) + 360) % 360;	// java can return negative rotations (-180 instead of 180)
        // With a fixed orientation, a page displayed at 90 or 270 degrees gets the swapped target,
        // so after viewer rotation it still shows the requested orientation.
        if (!autoOrientation && (rot == 90 || rot == 270)) {
            w2 = pageSize.getHeight();
            h2 = pageSize.getWidth();
        }
        boolean mediaBoxIsLandscape = mediaBox.getWidth() > mediaBox.getHeight();
        boolean pageSizeIsLandscape = pageSize.getWidth() > pageSize.getHeight();
        // A square source counts as portrait, because only a strictly wider box is landscape.
        if (mediaBoxIsLandscape != pageSizeIsLandscape && autoOrientation) {
            w2 = pageSize.getHeight();
            h2 = pageSize.getWidth();
        }
        float scaleX = w2 / w1;
        float scaleY = h2 / h1;
        // The smaller ratio keeps the aspect ratio and lets the whole content fit; the space left
        // over on the other axis is split evenly on both sides.
        float scale = Math.min(scaleX, scaleY);
        TransformResult result = new TransformResult();
        result.box = new PDRectangle(w2, h2);
        result.scale = scale;
        // The source lower-left corner is first moved to the origin and scaled, then offset for
        // centring; the new box itself always starts at (0,0).
        result.translateX = -mediaBox.getLowerLeftX();
        result.translateX *= scale;
        result.translateX += (w2 - (w1 * scale)) / 2;
        result.translateY = -mediaBox.getLowerLeftY();
        result.translateY *= scale;
        result.translateY += (h2 - (h1 * scale)) / 2;
        return result;
    }

    /**
     * True when all four corners differ by at most the tolerance, inclusive.
     */
    protected boolean equals(PDRectangle r1, PDRectangle r2, float tolerance) {
        float dllx = Math.abs(r1.getLowerLeftX() - r2.getLowerLeftX());
        float dlly = Math.abs(r1.getLowerLeftY() - r2.getLowerLeftY());
        float durx = Math.abs(r1.getUpperRightX() - r2.getUpperRightX());
        float dury = Math.abs(r1.getUpperRightY() - r2.getUpperRightY());
        return (dllx <= tolerance) && (dlly <= tolerance) && (durx <= tolerance) && (dury <= tolerance);
    }

    /**
     * Returns the crop box, normalised and clipped to the media box, or null when there is no crop
     * box, when the clipped area is under one unit wide or high, or when it lies within one unit
     * of the media box on every corner. A crop box of (-10,-10)-(700,900) on a 612x792 page clamps
     * to the media box and so yields null, and the page is treated as uncropped.
     */
    protected PDRectangle getCroppedArea(PDPage page) {
        COSBase base = PDPageTree.getInheritableAttribute(page.getCOSObject(), COSName.CROP_BOX);
        if (!(base instanceof COSArray)) {
            return null;
        }
        PDRectangle mediaBox = page.getMediaBox();
        PDRectangle cropBox = new PDRectangle((COSArray) base);
        float llx = Math.max(Math.min(cropBox.getLowerLeftX(), cropBox.getUpperRightX()), mediaBox.getLowerLeftX());
        float lly = Math.max(Math.min(cropBox.getLowerLeftY(), cropBox.getUpperRightY()), mediaBox.getLowerLeftY());
        float urx = Math.min(Math.max(cropBox.getLowerLeftX(), cropBox.getUpperRightX()), mediaBox.getUpperRightX());
        float ury = Math.min(Math.max(cropBox.getLowerLeftY(), cropBox.getUpperRightY()), mediaBox.getUpperRightY());
        if (urx - llx < 1 || ury - lly < 1) {
            return null;
        }
        PDRectangle visible = new PDRectangle(llx, lly, urx - llx, ury - lly);
        return equals(visible, mediaBox, 1) ? null : visible;
    }

    /**
     * Applies the same x*scale+translate mapping that the prepended matrix applies to content.
     */
    protected PDRectangle transformRect(PDRectangle rect, TransformResult tr) {
        float llx = rect.getLowerLeftX() * tr.scale + tr.translateX;
        float lly = rect.getLowerLeftY() * tr.scale + tr.translateY;
        float urx = rect.getUpperRightX() * tr.scale + tr.translateX;
        float ury = rect.getUpperRightY() * tr.scale + tr.translateY;
        return new PDRectangle(llx, lly, urx - llx, ury - lly);
    }

    /**
     * The mapped box is intersected with the new page box; an empty intersection falls back to the
     * whole new page box.
     */
    protected void transformBox(PDPage page, COSName boxName, TransformResult tr) {
        COSDictionary pageDict = page.getCOSObject();
        COSBase base = PDPageTree.getInheritableAttribute(pageDict, boxName);
        if (base instanceof COSArray) {
            PDRectangle rect = transformRect(new PDRectangle((COSArray) base), tr);
            float llx = Math.max(rect.getLowerLeftX(), tr.box.getLowerLeftX());
            float lly = Math.max(rect.getLowerLeftY(), tr.box.getLowerLeftY());
            float urx = Math.min(rect.getUpperRightX(), tr.box.getUpperRightX());
            float ury = Math.min(rect.getUpperRightY(), tr.box.getUpperRightY());
            if (urx <= llx || ury <= lly) {
                pageDict.setItem(boxName, tr.box);
            } else {
                pageDict.setItem(boxName, new PDRectangle(llx, lly, urx - llx, ury - lly));
            }
        }
    }

    /**
     * Pages within 0.001 of the target box are left untouched, including their annotations.
     */
    protected void processPage(PDDocument doc, PDPage page) throws IOException {
        PDRectangle croppedArea = getCroppedArea(page);
        if (croppedArea != null) {
            processCroppedPage(doc, page, croppedArea);
            return;
        }
        PDRectangle mediaBox = page.getMediaBox();
        TransformResult transformResult = transformMediaBox(mediaBox, page.getRotation());
        if (equals(mediaBox, transformResult.box, 0.001f)) {
            // new page size same as old size - do nothing
            return;
        }
        // The old media box was captured above, because updateBox needs the before and after
        // values.
        page.setMediaBox(transformResult.box);
        Matrix m = new Matrix();
        m.translate(transformResult.translateX, transformResult.translateY);
        m.scale(transformResult.scale, transformResult.scale);
        // PREPEND places the cm operator ahead of the existing content, so all original drawing
        // goes through the translation and scale; the final argument compresses the new stream.
        PDPageContentStream contentStream = new PDPageContentStream(
                doc, page, PDPageContentStream.AppendMode.PREPEND, true);
        contentStream.transform(m);
        contentStream.close();
        // These boxes are only shifted to the new page edges, not scaled with the content.
        updateBox(page, COSName.CROP_BOX, mediaBox, transformResult.box);
        updateBox(page, COSName.TRIM_BOX, mediaBox, transformResult.box);
        updateBox(page, COSName.ART_BOX, mediaBox, transformResult.box);
        updateBox(page, COSName.BLEED_BOX, mediaBox, transformResult.box);
        transformAnnotations(page, transformResult);
    }

    /**
     * Fits only the visible crop area onto the target, so the media box and crop box both become
     * the new box.
     */
    protected void processCroppedPage(PDDocument doc, PDPage page, PDRectangle croppedArea) throws IOException {
        TransformResult transformResult = transformMediaBox(croppedArea, page.getRotation());
        page.setMediaBox(transformResult.box);
        page.setCropBox(transformResult.box);
        Matrix m = new Matrix();
        m.translate(transformResult.translateX, transformResult.translateY);
        m.scale(transformResult.scale, transformResult.scale);
        PDPageContentStream contentStream = new PDPageContentStream(
                doc, page, PDPageContentStream.AppendMode.PREPEND, true);
        contentStream.transform(m);
        // Drawn after the transform, so the clip rectangle is given in original page coordinates
        // and hides content outside the old crop area; the prepended transform and clip stay in
        // effect for the original content that follows.
        contentStream.addRect(
                croppedArea.getLowerLeftX(),
                croppedArea.getLowerLeftY(),
                croppedArea.getWidth(),
                croppedArea.getHeight()
        );
        contentStream.clip();
        contentStream.close();
        // These boxes are mapped through the content transform and clipped, unlike the edge shift
        // used in processPage, because here the content is fitted around the crop area.
        transformBox(page, COSName.TRIM_BOX, transformResult);
        transformBox(page, COSName.ART_BOX, transformResult);
        transformBox(page, COSName.BLEED_BOX, transformResult);
        transformAnnotations(page, transformResult);
    }

    /**
     * Moves annotation coordinates together with the page content, which is shifted
     * and scaled by the prepended transform. Each annotation is moved only once, even
     * if it is referenced from several pages; errors are logged per annotation.
     */
    protected void transformAnnotations(PDPage page, TransformResult tr) {
        // Pages without an /Annots array have nothing to move.
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots == null) {
            return;
        }
        for (int i = 0; i < annots.size(); ++i) {
            COSBase base = annots.getObject(i);
            // put returns the earlier value, so non-null means this run already handled the
            // annotation. It is marked before transforming, so an annotation that fails here is
            // not retried on a later page.
            if (!(base instanceof COSDictionary) || movedAnnotations.put(base, Boolean.TRUE) != null) {
                continue;
            }
            COSDictionary annot = (COSDictionary) base;
            try {
                // These keys hold x/y pairs, so they get the full scale plus translation.
                transformPoints(annot, COSName.RECT, tr);
                transformPoints(annot, COSName.getPDFName("QuadPoints"), tr);
                transformPoints(annot, COSName.getPDFName("Vertices"), tr);
                transformPoints(annot, COSName.L, tr);
                transformPoints(annot, COSName.getPDFName("CL"), tr);
                // InkList is an array of strokes; each stroke is transformed on a copy and
                // replaced only when every pair was numeric, and a new outer array is written back
                // even if no stroke changed.
                COSArray inkList = annot.getCOSArray(COSName.getPDFName("InkList"));
                if (inkList != null) {
                    COSArray moved = new COSArray();
                    for (int k = 0; k < inkList.size(); ++k) {
                        COSBase stroke = inkList.getObject(k);
                        if (stroke instanceof COSArray) {
                            COSArray copy = new COSArray();
                            copy.addAll((COSArray) stroke);
                            moved.add(transformPoints(copy, tr) ? copy : stroke);
                        } else {
                            moved.add(stroke);
                        }
                    }
                    annot.setItem(COSName.getPDFName("InkList"), moved);
                }
                // the remaining keys are lengths, not coordinates,
                // and therefore only need scaling
                scaleNumbers(annot, COSName.getPDFName("RD"), tr.scale);
                scaleNumbers(annot, COSName.getPDFName("LL"), tr.scale);
                scaleNumbers(annot, COSName.getPDFName("LLE"), tr.scale);
                scaleNumbers(annot, COSName.getPDFName("LLO"), tr.scale);
                // The font size in the default appearance is scaled so regenerated text matches
                // the shrunk or enlarged annotation.
                String da = annot.getString(COSName.DA);
                if (da != null) {
                    annot.setString(COSName.DA, scaleFontSize(da, tr.scale));
                }
            } catch (Exception e) {
                logger.logErr(e);
            }
        }
    }

    /**
     * Transforms the flat array of x/y points stored under the given key.
     */
    private static void transformPoints(COSDictionary dict, COSName key, TransformResult tr) {
        // Only an array value is transformed; a missing key or a value of another type is left
        // alone.
        COSBase base = dict.getDictionaryObject(key);
        if (base instanceof COSArray) {
            // transform on a copy and only write back on success, so a partially transformed
            // point array (e.g. from a non-numeric entry) can never reach the PDF
            COSArray copy = new COSArray();
            // addAll copies element references, but transformPoints replaces elements with set
            // instead of mutating them, so the original array stays intact.
            copy.addAll((COSArray) base);
            if (transformPoints(copy, tr)) {
                dict.setItem(key, copy);
            }
        }
    }

    private static boolean transformPoints(COSArray points, TransformResult tr) {
        // Rounds the count down to even, so a trailing unpaired value is kept unchanged; with 5
        // entries only the first 4 are mapped.
        int n = points.size() - points.size() % 2;
        float[] values = new float[n];
        // Every value is read before anything is written, so a non-number returns false with the
        // array untouched.
        for (int i = 0; i < n; ++i) {
            if (!(points.getObject(i) instanceof COSNumber)) {
                return false;
            }
            values[i] = ((COSNumber) points.getObject(i)).floatValue();
        }
        for (int i = 0; i < n; i += 2) {
            points.set(i, new COSFloat(values[i] * tr.scale + tr.translateX));
            points.set(i + 1, new COSFloat(values[i + 1] * tr.scale + tr.translateY));
        }
        return true;
    }

    /**
     * Multiplies the numeric entries of the given key (number or array) with the scale.
     */
    private static void scaleNumbers(COSDictionary dict, COSName key, float scale) {
        // A number, or each number in an array, is scaled, so an RD of [2 2 2 2] at scale 0.5
        // becomes [1 1 1 1]. Non-numeric array elements are copied as they are, and values of
        // other types are ignored.
        COSBase base = dict.getDictionaryObject(key);
        if (base instanceof COSNumber) {
            dict.setItem(key, new COSFloat(((COSNumber) base).floatValue() * scale));
        } else if (base instanceof COSArray) {
            COSArray array = (COSArray) base;
            COSArray scaled = new COSArray();
            for (int i = 0; i < array.size(); ++i) {
                COSBase v = array.getObject(i);
                scaled.add(v instanceof COSNumber ? new COSFloat(((COSNumber) v).floatValue() * scale) : v);
            }
            dict.setItem(key, scaled);
        }
    }

    /**
     * Multiplies the font size argument of the "Tf" operator in a default appearance string.
     */
    static String scaleFontSize(String da, float scale) throws IOException {
        // ISO-8859-1 maps each char to one byte and back, so the string round-trips through the
        // byte-based parser and writer.
        PDFStreamParser parser = new PDFStreamParser(da.getBytes(StandardCharsets.ISO_8859_1));
        List<Object> tokens = new ArrayList<>();
        boolean changed = false;
        for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
            tokens.add(token);
            // The operand directly before each Tf is its size; every Tf found is scaled, so "/Helv
            // 12 Tf 0 g" at scale 0.5 ends up with 6 as the size.
            if (token instanceof Operator && "Tf".equals(((Operator) token).getName())
                    && tokens.size() >= 2 && tokens.get(tokens.size() - 2) instanceof COSNumber) {
                float size = ((COSNumber) tokens.get(tokens.size() - 2)).floatValue();
                if (size != 0) { // 0 means auto-size, must not be scaled
                    tokens.set(tokens.size() - 2, new COSFloat(size * scale));
                    changed = true;
                }
            }
        }
        // The original string is returned unchanged when nothing was scaled, so no formatting
        // drift is introduced.
        if (!changed) {
            return da;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new ContentStreamWriter(bout).writeTokens(tokens);
        // The writer's line breaks and spacing are collapsed into one line of single spaces.
        return bout.toString(StandardCharsets.ISO_8859_1)
                    .trim()
                    .replaceAll("\\s+", " ");
    }


    /**
     * Holds the new page box, which starts at (0,0), and the mapping x' = x*scale + translateX, y'
     * = y*scale + translateY, shared by the content matrix, the box transforms and the annotation
     * transforms.
     */
    protected static class TransformResult {

        PDRectangle box;
        float scale;
        float translateX;
        float translateY;
    }
}
