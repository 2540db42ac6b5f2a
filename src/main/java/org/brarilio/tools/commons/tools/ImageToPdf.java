/*
 * Builds a PDF from image files with PDFBox, one page per image and one per frame of a multi-frame
 * TIFF. addImage picks a loader by file extension, falls back to sniffing the content and then to
 * plain ImageIO decoding, and sends the image object down a common path. That path reads the JPEG
 * EXIF orientation, has calcPageValues work out the page size, placement matrix and rotation,
 * draws the image on a new page and can add a bookmark. Settings are read on each add, so changing
 * them between calls affects only later pages. close() releases the helper documents and files
 * collected along the way.
 */
package org.brarilio.tools.commons.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.SizeHelper;

/**
 * Not thread-safe: the document, the page list and the temp lists are mutated by every add. Call
 * close() once when finished, after save(), because it also closes the target document.
 */
public class ImageToPdf implements Closeable
{
    public static final String ORIENTATION_AUTO = "auto";
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_LANDSCAPE = "landscape";

    private PDDocument document;
    private int dpi;
    private PDRectangle pageSize;
    private String pageOrientation;
    private boolean addBookmarks;
    private boolean usePageSize;
    private Logger logger;
    /**
     * SVG source documents held open until close(), because pages imported from them take their
     * resources from these documents.
     */
    private List<PDDocument> tempDocs;
    /**
     * Converted intermediate files, deleted in close().
     */
    private List<File> tempFiles;
    /**
     * One entry per drawn image page, in the order the pages were added. Imported SVG pages get no
     * entry.
     */
    private List<PageValues> pageValues;
    /**
     * In points. It stays 0 unless set, which selects the no-margin layouts in calcPageValues.
     */
    private float margin;

    /**
     * Defaults: 150 dpi, A4 portrait, fit to page size, no margin, no bookmarks.
     */
    public ImageToPdf()
    {
        document = new PDDocument();
        dpi = 150;
        pageSize = PDRectangle.A4;
        pageOrientation = ORIENTATION_PORTRAIT;
        usePageSize = true;
        logger = new StreamLogger();
        tempDocs = new ArrayList<>();
        tempFiles = new ArrayList<>();
        pageValues = new ArrayList<>();
    }

    public Logger getLogger()
    {
        return logger;
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Values of zero or below are ignored, so the 72f / dpi division in calcPageValues never
     * divides by zero.
     */
    public void setDpi(int dpi)
    {
        if(dpi > 0)
        {
            this.dpi = dpi;
        }
    }

    protected void logException(Exception e)
    {
        logger.logErr(e);
    }

    public void setAddBookmarks(boolean addBookmarks)
    {
        this.addBookmarks = addBookmarks;
    }

    public void setPageSize(PDRectangle pageSize)
    {
        this.pageSize = pageSize;
    }

    public void setPageSize(String pageSize)
    {
        setPageSize(SizeHelper.pageSizeToRect(pageSize, this.pageSize));
    }

    public void setPageOrientation(String pageOrientation)
    {
        this.pageOrientation = pageOrientation;
    }

    public void setMargin(float margin)
    {
        this.margin = margin;
    }

    public void setMargin(String margin)
    {
        this.margin = SizeHelper.numToPt(margin);
    }

    /**
     * 72 points per inch, 25.4 mm per inch. For example, 210 mm gives 210 * 72 / 25.4 = 595.28 pt,
     * the A4 width.
     */
    public static float mmToPt(float mm)
    {
        return mm * 72 / 25.4f;
    }

    public void setUsePageSize(boolean usePageSize)
    {
        this.usePageSize = usePageSize;
    }

    /**
     * Java's % keeps the sign of the dividend, so the extra + 360 brings negatives into 0..359.
     * For example, -90 gives -90 % 360 = -90, then +360 = 270, so 270. 450 gives 90.
     */
    public static int normRotate(int rotate)
    {
        return ((rotate  % 360) + 360) % 360;
    }

    /**
     * Inserts the frame index before the last extension. "scan.tif" with index 2 gives "scan -
     * 2.tif". A name whose only dot is at position 0, like ".tif", is treated as having no
     * extension and gives ".tif - 2".
     */
    protected String makeName(String name, int imgIndex)
    {
        int dotPos = name.lastIndexOf('.');
        if(dotPos > 0)
        {
            return name.substring(0, dotPos) + " - " + imgIndex + name.substring(dotPos);
        }

        return name + " - " + imgIndex;
    }

    public PDDocument getDocument()
    {
        return document;
    }

    public PageValues[] getPageValues()
    {
        // A new array on each call, but it holds the same mutable PageValues objects that were
        // used for drawing.
        return pageValues.toArray(new PageValues[pageValues.size()]);
    }

    @Override
    public void close() throws IOException
    {
        // The target document is closed first, then each SVG source document. The temp files are
        // then deleted, and a failed delete is ignored.
        document.close();
        for(PDDocument tempDoc: tempDocs)
        {
            tempDoc.close();
        }
        for(File tempFile: tempFiles)
        {
            tempFile.delete();
        }
    }

    public void save(File output) throws IOException
    {
        document.save(output);
    }

    public void addImage(String path) throws IOException
    {
        addImage(new File(path));
    }

    public void addImage(String path, int rotate) throws IOException
    {
        addImage(new File(path), rotate);
    }

    public void addImage(File file) throws IOException
    {
        addImage(file, 0);
    }

    public void addImage(File file, int rotate) throws IOException
    {
        addImage(file, rotate, file.getName());
    }

    /**
     * The lowercased file name picks the loader. Any exception from that path, except
     * UnsupportedFileFormatException which is rethrown as is, leads to two fallbacks. First PDFBox
     * detects the format from the file content. If that also fails, ImageIO decodes the file and
     * LosslessFactory embeds it. Only a null ImageIO result becomes a RuntimeException naming the
     * image, so exceptions from the first attempts are not reported.
     */
    public void addImage(File file, int rotate, String name) throws IOException
    {
        String fileNameLower = file.getName().toLowerCase();

        try
        {
            if(fileNameLower.endsWith(".tif") || fileNameLower.endsWith(".tiff"))
            {
                // TIFF handles its own errors per frame and adds one page per frame, so it does
                // not normally reach the fallbacks.
                addTiffImage(file, rotate, name);
            }
            else if(fileNameLower.endsWith(".svg"))
            {
                addSvgImage(file, rotate, name);
            }
            else if(fileNameLower.endsWith(".webp"))
            {
                // ImageIO returns null when no installed reader accepts the file. LosslessFactory
                // then fails and the outer fallbacks run.
                BufferedImage bim = ImageIO.read(file);
                PDImageXObject imgObj = LosslessFactory.createFromImage(document, bim);
                addImage(file, imgObj, rotate, name);
            }
            else if(fileNameLower.endsWith(".heic"))
            {
                File jpgFile = convertHeicToJpg(file);
                // Registered before use so that close() deletes the converted file even when
                // embedding it fails.
                tempFiles.add(jpgFile);
                PDImageXObject imgObj = PDImageXObject.createFromFile(jpgFile.getPath(), document);
                // The original file, not the converted JPEG, is passed on, so the EXIF orientation
                // is read from the source.
                addImage(file, imgObj, rotate, name);
            }
            else
            {
                PDImageXObject imgObj = PDImageXObject.createFromFile(file.getPath(), document);
                addImage(file, imgObj, rotate, name);
            }
        }
        catch(UnsupportedFileFormatException e)
        {
            throw e;
        }
        catch (Exception e1)
        {
            try
            {
                PDImageXObject imgObj = PDImageXObject.createFromFileByContent(file, document);
                addImage(file, imgObj, rotate, name);
            }
            catch (Exception e2)
            {
                BufferedImage bim = ImageIO.read(file);
                if (bim == null)
                {
                    throw new RuntimeException("Could not read image: " + name);
                }

                PDImageXObject imgObj = LosslessFactory.createFromImage(document, bim);
                addImage(file, imgObj, rotate, name);
            }
        }
    }

    /**
     * Re-encodes the image in the given format and quality through PDFBox's ImageIOUtil, then
     * embeds the encoded bytes.
     */
    public void addImage(BufferedImage bim, String format, int dpi, float imageQuality, int rotate, String name) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ImageIOUtil.writeImage(bim, format, bout, dpi, imageQuality);

        addImage(bout.toByteArray(), rotate, name);
    }

    public void addImage(byte[] imageData, int rotate, String name) throws IOException
    {
        PDImageXObject xobj = PDImageXObject.createFromByteArray(document, imageData, name);
        // No file here means no EXIF lookup, so orientation 0 is used, which matches no case in
        // matrixForOrientation and leaves the image untransformed.
        addImage(xobj, 0, rotate, name);
    }

    protected void addImage(File file, PDImageXObject imgObj, int rotate, String name) throws IOException
    {
        // Returns 0 for anything without a readable JPEG EXIF orientation.
        int orientation = getExifOrientation(file);
        addImage(imgObj, orientation, rotate, name);
    }

    protected void addImage(PDImageXObject imgObj, int orientation, int rotate, String name) throws IOException
    {
        PageValues pvs = calcPageValues(imgObj, orientation, rotate);
        // calcPageValues leaves imgPosX and imgPosY at 0, so placement, margins and orientation
        // all come from pvs.matrix applied before drawImage.
        PDPage page = new PDPage(new PDRectangle(pvs.pageWidth, pvs.pageHeight));
        // The page rotation only changes how viewers display the page. The drawn content and the
        // page box stay unrotated.
        page.setRotation(pvs.rotate);
        document.addPage(page);

        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        contentStream.transform(pvs.matrix);
        contentStream.drawImage(imgObj, pvs.imgPosX, pvs.imgPosY, pvs.scaledImgWidth, pvs.scaledImgHeight);

        // The stream must be closed before the page is saved, or its drawing operators are not
        // written out.
        contentStream.close();

        // Bookmarks follow page creation order. A bookmark failure is logged and the page is still
        // kept.
        addBookmarkIfRequired(name, page);
        pageValues.add(pvs);
    }

    /**
     * No installed TIFF reader means no pages and no error. A frame that throws is logged and
     * skipped, and the loop goes on with the next frame. The input stream is closed by
     * try-with-resources after all frames have been read.
     */
    private void addTiffImage(File file, int rotate, String name) throws IOException
    {
        try(ImageInputStream imgIn = ImageIO.createImageInputStream(file))
        {
            Iterator<ImageReader> iterator = ImageIO.getImageReaders(imgIn);
            if (iterator.hasNext()) // should be 1 image reader
            {
                ImageReader reader = iterator.next();
                reader.setInput(imgIn);
                int numImages = reader.getNumImages(true);
                for (int imgIndex = 0; imgIndex < numImages; imgIndex++)
                {
                    try
                    {
                        // try to create a CCITT Fax compression image
                        ImageTypeSpecifier imageType = reader.getRawImageType(imgIndex);
                        if (imageType != null)
                        {
                            ColorModel cm = imageType.getColorModel();
                            int pixSize = cm.getPixelSize();

                            // 1 bit per pixel means bilevel. CCITTFactory embeds such a frame as
                            // CCITT fax data instead of re-encoding it losslessly. If that fails,
                            // the frame falls through to the generic decode below.
                            if(pixSize == 1)
                            {
                                try
                                {
                                    PDImageXObject imgObj = CCITTFactory.createFromFile(document, file, imgIndex);
                                    addImage(file, imgObj, rotate, makeName(name, imgIndex));
                                    continue;
                                }
                                catch (Exception e)
                                {
                                    logException(e);
                                }
                            }
                        }

                        BufferedImage bim = reader.read(imgIndex);
                        PDImageXObject imgObj = LosslessFactory.createFromImage(document, bim);
                        addImage(file, imgObj, rotate, makeName(name, imgIndex));
                    }
                    catch (Exception e)
                    {
                        logException(e);
                    }
                }
            }
        }
    }

    /**
     * Builds a transform for an EXIF orientation, where w and h are the drawn image size in
     * points. Values outside 2..8, including 0 and 1, return the identity matrix. Case 2
     * translates by w and mirrors x, so a point x maps to w - x, which keeps the mirrored image
     * within 0..w. Cases 3 and 4 do the same on both axes or only on y. Cases 5 to 8 turn by a
     * quarter turn and rescale x and y by h/w and w/h.
     */
    public static Matrix matrixForOrientation(int orientation, float w, float h)
    {
        Matrix m = new Matrix();

        // 1 = Horizontal (normal)
        // 2 = Mirror horizontal
        // 3 = Rotate 180
        // 4 = Mirror vertical
        // 5 = Mirror horizontal and rotate 270 CW
        // 6 = Rotate 90 CW
        // 7 = Mirror horizontal and rotate 90 CW
        // 8 = Rotate 270 CW

        switch (orientation)
        {
            case 2:
                m.translate(w, 0);
                m.scale(-1, 1);
                break;

            case 3:
                m.translate(w, h);
                m.scale(-1, -1);
                break;

            case 4:
                m.translate(0, h);
                m.scale(1, -1);
                break;

            case 5:
                m.rotate(Math.toRadians(90));
                m.translate(0, -w);
                m.translate(h, 0);
                m.scale(-h / w, w / h);
                break;

            case 6: // Rotate 90 CW
                m.rotate(Math.toRadians(-90));
                m.translate(-h, 0);

                // scale x and y to fit into the page
                m.scale(h / w, w / h);
                break;

            case 7:
                m.rotate(Math.toRadians(-90));
                m.scale(-h / w, w / h);
                break;

            case 8:
                m.rotate(Math.toRadians(90));
                m.translate(0, -w);
                m.scale(h / w, w / h);
                break;
        }

        return m;
    }

    /**
     * Only JPEG metadata is consulted. Any other format, a missing tag or any exception returns 0,
     * and errors are logged only by file name.
     */
    public int getExifOrientation(File file)
    {
        try
        {
            ImageMetadata metadata = Imaging.getMetadata(file);
            if(!(metadata instanceof JpegImageMetadata))
            {
                return 0;
            }

            JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
            TiffField field = jpegMetadata.findExifValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
            if(field == null)
            {
                return 0;
            }
            return field.getIntValue();
        }
        catch(Exception e)
        {
            logger.logErr("Could not determine image orientation: " + file);
            return 0;
        }
    }

    private void addBookmark(String name, PDPage page) throws IOException
    {
        if(name == null || name.isEmpty())
        {
            return;
        }

        // The outline is created on first use, so a document without bookmarks gets no outline.
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if(outline == null)
        {
            outline = new PDDocumentOutline();
            document.getDocumentCatalog().setDocumentOutline(outline);
        }

        name = FileHelper.removeExtension(name);
        // For example, "my_photo - 2.tif" becomes the title "my photo - 2" if removeExtension
        // strips ".tif".
        name = name.replace('_', ' ');

        // Fit-width destination: jumping to the bookmark zooms so the page width fills the view.
        PDPageDestination dest = new PDPageFitWidthDestination();
        dest.setPage(page);

        PDOutlineItem bookmark = new PDOutlineItem();
        bookmark.setDestination(dest);
        bookmark.setTitle(name);

        outline.addLast(bookmark);
    }

    private void addBookmarkIfRequired(String name, PDPage page)
    {
        // This guard also keeps bookmarks off unless setAddBookmarks(true) was called.
        if(!addBookmarks || name == null || name.isEmpty())
        {
            return;
        }

        try
        {
            addBookmark(name, page);
        }
        catch(Exception e)
        {
            logException(e);
        }
    }

    /**
     * Layout results for one page, all sizes in points except imgWidth and imgHeight, which are
     * pixels after any orientation swap.
     */
    public static class PageValues
    {
        public PDImageXObject img;
        public Matrix matrix;
        public int rotate;
        public int orientation;
        public int imgWidth;
        public int imgHeight;
        public float scaledImgWidth;
        public float scaledImgHeight;
        public float imgPosX;
        public float imgPosY;
        public float pageWidth;
        public float pageHeight;
    }

    private PageValues calcPageValues(PDImageXObject imgObj, int orientation, int rotate)
    {
        PageValues pvs = new PageValues();

        // set image values
        pvs.img = imgObj;
        pvs.imgWidth = imgObj.getWidth();
        pvs.imgHeight = imgObj.getHeight();
        pvs.orientation = orientation;
        pvs.rotate = rotate;
        pvs.matrix = new Matrix();

        // EXIF orientations 5 to 8 turn the image a quarter turn, so the displayed width is the
        // stored height. The swap makes page fitting use the upright shape.
        if(pvs.orientation >= 5 && pvs.orientation <= 8)
        {
            // swap width and height
            int temp = pvs.imgWidth;
            pvs.imgWidth = pvs.imgHeight;
            pvs.imgHeight = temp;
        }

        if(usePageSize)
        {
            boolean isLandscapeMode = pageOrientation.equals(ORIENTATION_LANDSCAPE);
            boolean isAutoMode = pageOrientation.equals(ORIENTATION_AUTO);
            // A square image counts as portrait.
            boolean imgIsLandscape = pvs.imgWidth > pvs.imgHeight;
            boolean pageIsLandscape = pageSize.getWidth() > pageSize.getHeight();

            // max size
            pvs.pageWidth = pageSize.getWidth();
            pvs.pageHeight = pageSize.getHeight();

            // swap width and height if required
            if(    (isLandscapeMode && !pageIsLandscape)
                || (!isLandscapeMode && !isAutoMode && pageIsLandscape)
                || (isAutoMode && imgIsLandscape && !pageIsLandscape)
                || (isAutoMode && !imgIsLandscape && pageIsLandscape))
            {
                float temp = pvs.pageWidth;
                pvs.pageWidth = pvs.pageHeight;
                pvs.pageHeight = temp;
            }

            // scale to fit page width
            pvs.scaledImgWidth = pvs.pageWidth;
            pvs.scaledImgHeight = pvs.pageWidth * pvs.imgHeight / pvs.imgWidth;

            // With no margin the page height is cut to the image height, so the configured height
            // is ignored. The example above gives a 595.28 x 297.64 page.
            if(margin <= 0)
            {
                // adjust the page height to content height (without margin)
                pvs.pageHeight = pvs.scaledImgHeight;
            }
            else
            {
                // shrink the scaledImgHeight and scaledImgWidth so that
                // it fills the max height, if required
                if(pvs.scaledImgHeight > pvs.pageHeight)
                {
                    pvs.scaledImgWidth *= pvs.pageHeight / pvs.scaledImgHeight;
                    pvs.scaledImgHeight = pvs.pageHeight;
                }

                float marginX = (pvs.pageWidth - pvs.scaledImgWidth) / 2;
                float marginY = (pvs.pageHeight - pvs.scaledImgHeight) / 2;

                // Centres the image. In the example with margin 20, marginX is 0 and marginY is
                // (841.89 - 297.64) / 2 = 272.125.
                pvs.matrix.translate(marginX, marginY);

                // shrink image size so that the given margin is kept
                float marginMin = Math.min(marginX, marginY);
                // Continuing the example, marginDiff = 20 - 0 = 20. scaleX = 1 - 40 / 595.28 ≈
                // 0.933 and scaleY = 1 - 40 / 297.64 ≈ 0.866. The translation adds (20, 20) to the
                // centring offset. The axes are scaled separately, so the aspect ratio can change.
                if(marginMin < margin)
                {
                    float marginDiff = margin - marginMin;
                    float scaleX = 1f - marginDiff / pvs.scaledImgWidth * 2;
                    float scaleY = 1f - marginDiff / pvs.scaledImgHeight * 2;
                    if(scaleX > 0 && scaleY > 0) // safety measure
                    {
                        pvs.matrix.translate(marginDiff, marginDiff);
                        pvs.matrix.scale(Math.max(0, scaleX), Math.max(0, scaleY));
                    }
                }
            }
        }
        else
        {
            // Page size follows pixel size at the given dpi. For example, 300x150 px at 150 dpi
            // gives 0.48 pt/px, so 144 x 72 pt. A margin of 10 makes the page 164 x 92 with the
            // image offset by (10, 10).
            float dpiScale = 72f / dpi;

            pvs.scaledImgWidth = pvs.imgWidth * dpiScale;
            pvs.scaledImgHeight = pvs.imgHeight * dpiScale;
            pvs.pageWidth = pvs.scaledImgWidth;
            pvs.pageHeight = pvs.scaledImgHeight;

            if(margin != 0)
            {
                pvs.pageWidth += margin + margin;
                pvs.pageHeight += margin + margin;
                pvs.matrix.translate(margin, margin);
            }
        }

        // The orientation transform is appended after the margin transforms and uses the final
        // scaled size.
        pvs.matrix.concatenate(matrixForOrientation(pvs.orientation, pvs.scaledImgWidth, pvs.scaledImgHeight));
        pvs.rotate = normRotate(pvs.rotate);

        return pvs;
    }

    protected File convertSvgToPdf(File file) throws Exception
    {
        throw new RuntimeException("Svg to PDF converter not implemented");
    }

    private void addSvgImage(File file, int rotate, String name) throws Exception
    {
        File pdfFile = convertSvgToPdf(file);
        tempFiles.add(pdfFile);

        // The loaded document is registered before its first page is imported, so it is closed in
        // close() even if the import fails.
        PDDocument svgDoc = Loader.loadPDF(pdfFile);
        tempDocs.add(svgDoc);

        PDPage pageToImport = svgDoc.getPage(0);
        PDPage importedPage = document.importPage(pageToImport);
        // Reassigns the source page's resources to the imported page. This is part of why svgDoc
        // must stay open.
        importedPage.setResources(pageToImport.getResources());

        if(rotate != 0)
        {
            // Adds the requested rotation to any rotation the source page already has, normalised
            // to 0..359. Imported pages get no PageValues entry.
            importedPage.setRotation(normRotate(rotate + importedPage.getRotation()));
        }

        addBookmarkIfRequired(name, importedPage);
    }

    protected File convertHeicToJpg(File file) throws Exception
    {
        throw new RuntimeException("HEIC to JPG converter not implemented");
    }
}
