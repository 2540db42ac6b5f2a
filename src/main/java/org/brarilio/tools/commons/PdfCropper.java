package org.brarilio.tools.commons;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.misc.StringHelper;

public class PdfCropper
{
    private String pageBox = "cropBox";

    private Margins defaultMargins = new Margins();

    private HashMap<Integer, Margins> pageMargins = new HashMap<Integer, Margins>();

    private boolean onlyPagesWithMargins = false;

    // Tight margins from content analysis (auto-crop), see setAutoMargins()
    private String autoMode;

    private double autoPadding;

    public static final String AUTO_PAGE = "page";

    public static final String AUTO_ALL = "all";

    // Analysis resolution; relatively low because only the bounding box is needed
    private static final int AUTO_DPI = 100;

    // Gray pixel values below this are treated as inked
    private static final int AUTO_INK = 230;

    // Minimum inked pixels per row/column; filters single stray specks
    private static final int AUTO_MIN_PIXELS = 2;

    public void setAutoMargins(String mode, double paddingPt)
    {
        // Any other mode, including null, turns auto-cropping off. Negative padding counts as
        // zero.
        autoMode = (AUTO_PAGE.equals(mode) || AUTO_ALL.equals(mode)) ? mode : null;
        autoPadding = Math.max(0, paddingPt);
    }

    public void setPageMargins(int pageIndex, Margins margins)
    {
        pageMargins.put(pageIndex, margins);
    }

    public void setOnlyPagesWithMargins(boolean onlyPagesWithMargins)
    {
        this.onlyPagesWithMargins = onlyPagesWithMargins;
    }

    public void setDefaultMargins(Margins margins)
    {
        this.defaultMargins = margins;
        if (defaultMargins == null) {
            defaultMargins = new Margins();
        }
    }

    public void setPageBox(String str)
    {
        this.pageBox = str;
    }

    public static double mm2pt(double v)
    {
        // 72 points per inch divided by 25.4 mm per inch. Example: 10 mm gives about 28.35 pt.
        return v * 2.83464567;
    }

    /**
     * All parameters in typographic points (pt)
     */
    public static class Margins
    {
        public double left;

        public double top;

        public double right;

        public double bottom;

    }

    private Margins getPageMargins(int pageIndex)
    {
        Margins margins = pageMargins.get(pageIndex);
        if (margins == null) {
            margins = defaultMargins;
        }
        if (margins == null) {
            margins = new Margins();
        }
        return margins;
    }

    /**
     * Maps margins given for the displayed (rotated) page onto the page's unrotated coordinate system
     * @param margins The margins as seen on the displayed page
     * @param rotation The rotation in degrees (0, 90, 180, 270). Other value will be mapped to 0.
     * @return The margins in the unrotated page coordinates.
     */
    private Margins applyRotationToMargins(Margins margins, int rotation)
    {
        rotation = rotation % 360;
        // The second modulo maps negative rotations into 0..359, e.g. -90 becomes 270.
        rotation = (rotation + 360) % 360;

        Margins m = new Margins();

        switch (rotation) {
            default:
            case 0:
                m.left = margins.left;
                m.top = margins.top;
                m.right = margins.right;
                m.bottom = margins.bottom;
                break;

            case 90:
                m.left = margins.top;
                m.top = margins.right;
                m.right = margins.bottom;
                m.bottom = margins.left;
                break;

            case 180:
                m.left = margins.right;
                m.bottom = margins.top;
                m.right = margins.left;
                m.top = margins.bottom;
                break;

            case 270:
                m.left = margins.bottom;
                m.top = margins.left;
                m.right = margins.top;
                m.bottom = margins.right;
                break;
        }
        return m;
    }

    private void cropPage(PDPage page, int pageIndex)
    {
        Margins margins = getPageMargins(pageIndex);

        // convert the margins to the page's unrotated coordinates
        int rotation = page.getRotation(); // unrotated page is 0
        Margins physicalMargins = applyRotationToMargins(margins, rotation);

        // New margins always start from the crop box, even when the trim box is the one being set.
        PDRectangle visibleBox = page.getCropBox();

        PDRectangle cropBox = new PDRectangle();
        cropBox.setLowerLeftX(visibleBox.getLowerLeftX() + (float) physicalMargins.left);
        cropBox.setLowerLeftY(visibleBox.getLowerLeftY() + (float) physicalMargins.bottom);
        cropBox.setUpperRightX(visibleBox.getUpperRightX() - (float) physicalMargins.right);
        cropBox.setUpperRightY(visibleBox.getUpperRightY() - (float) physicalMargins.top);

        // When the margins meet or cross, the page is left unchanged rather than given an empty
        // box.
        if (cropBox.getWidth() <= 0 || cropBox.getHeight() <= 0) {
            // do not make page invisible
            return;
        }

        // update box
        if ("trimBox".equals(this.pageBox)) {
            page.setTrimBox(cropBox);
        }
        else {
            page.setCropBox(cropBox);
        }
    }

    public void cropPages(PDDocument doc)
    {
        if (autoMode != null) {
            try {
                setAutoMargins(doc);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        int pageIndex = 0;
        for (PDPage page : doc.getPages()) {
            // After auto margins, this is true for every page, so only pages where content was
            // found get cropped.
            if (!this.onlyPagesWithMargins || this.pageMargins.containsKey(pageIndex)) {
                cropPage(page, pageIndex);
            }
            ++pageIndex;
        }
    }

    public void cropPages(File input, File output) throws IOException
    {
        PDDocument doc = Loader.loadPDF(input);
        try {
            doc.setAllSecurityToBeRemoved(true);

            cropPages(doc);
            doc.save(output);
        }
        finally {
            doc.close();
        }
    }

    /**
     * Analyzes the document content and replaces pageMargins with tight margins
     * around the actual content. Runs once before cropping; the result is
     * cached in pageMargins, so cropPage() renders nothing itself.
     */
    private void setAutoMargins(PDDocument doc) throws IOException
    {
        PDFRenderer renderer = PageRenderLimits.createRenderer(doc);

        HashMap<Integer, Margins> found = new HashMap<Integer, Margins>();
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            Margins m = contentMargins(renderer, i);
            if (m != null) {
                found.put(i, m);
            }
        }

        // The common area uses the smallest margin per side, so no page loses any of its content.
        if (AUTO_ALL.equals(autoMode) && !found.isEmpty()) {
            // common area: smallest margins over all pages
            Margins common = makeMargins(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            for (Margins m : found.values()) {
                common.left = Math.min(common.left, m.left);
                common.top = Math.min(common.top, m.top);
                common.right = Math.min(common.right, m.right);
                common.bottom = Math.min(common.bottom, m.bottom);
            }
            for (Integer i : found.keySet()) {
                found.put(i, common);
            }
        }

        // Auto margins replace any margins set per page beforehand.
        pageMargins.clear();
        for (Map.Entry<Integer, Margins> e : found.entrySet()) {
            Margins m = e.getValue();
            // Padding shrinks each margin, clamped at zero so the crop never extends past the
            // original box.
            pageMargins.put(e.getKey(), makeMargins(
                Math.max(0, m.left - this.autoPadding),
                Math.max(0, m.top - this.autoPadding),
                Math.max(0, m.right - this.autoPadding),
                Math.max(0, m.bottom - this.autoPadding)
            ));
        }

        // pages without detected content are left unchanged
        this.onlyPagesWithMargins = true;
    }

    /**
     * Renders a page at low resolution and returns the bounding box of all
     * inked pixels as margins relative to the rendered page: left/top/right/bottom,
     * in points. The margins refer to the displayed page orientation;
     * cropPage() applies applyRotationToMargins() to the result later.
     * null if the page contains no visible content.
     */
    static Margins contentMargins(PDFRenderer renderer, int pageIndex) throws IOException
    {
        BufferedImage img = renderer.renderImageWithDPI(pageIndex, AUTO_DPI, ImageType.GRAY);
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rowCount = new int[h];
        int[] colCount = new int[w];

        // Single-band grayscale raster: read each row in one bulk call instead
        // of individual per-pixel calls.
        java.awt.image.Raster raster = img.getRaster();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            raster.getSamples(0, y, w, 1, 0, row);
            for (int x = 0; x < w; x++) {
                // Gray samples run from 0 (black) to 255 (white); anything darker than 230 counts
                // as ink.
                if (row[x] < AUTO_INK) {
                    rowCount[y]++;
                    colCount[x]++;
                }
            }
        }

        int top = 0;
        while (top < h && rowCount[top] < AUTO_MIN_PIXELS) {
            top++;
        }
        // When no row has enough ink the page is treated as blank and gets no margins.
        if (top == h) {
            return null;
        }
        int bottom = h - 1;
        while (bottom > top && rowCount[bottom] < AUTO_MIN_PIXELS) {
            bottom--;
        }
        int left = 0;
        while (left < w && colCount[left] < AUTO_MIN_PIXELS) {
            left++;
        }
        if (left == w) {
            return null;
        }
        int right = w - 1;
        while (right > left && colCount[right] < AUTO_MIN_PIXELS) {
            right--;
        }
        // image pixels -> PDF points
        double pt = 72.0 / AUTO_DPI;
        // Example at 100 DPI: pixel column 50 gives a left margin of 50 * 0.72 = 36 pt; right and
        // bottom count from the last pixel index.
        return makeMargins(left * pt, top * pt, (w - 1 - right) * pt, (h - 1 - bottom) * pt);
    }

    /**
     * Creates a new margins instance.
     *
     * @param left The left margin in points
     * @param top The top margin in points
     * @param right The right margin in points
     * @param bottom The bottom margin in points
     * @return The margins
     */
    public static Margins makeMargins(double left, double top, double right, double bottom)
    {
        Margins m = new Margins();
        m.left = left;
        m.top = top;
        m.right = right;
        m.bottom = bottom;
        return m;
    }

    /**
     * Creates a new margins instance. Millimeter is converted to points
     *
     * @param left The left margin in millimeter
     * @param top The top margin in millimeter
     * @param right The right margin in millimeter
     * @param bottom The bottom margin in millimeter
     * @return The margins
     */
    public static Margins makeMarginsForMillimeter(double left, double top, double right, double bottom)
    {
        return makeMargins(mm2pt(left), mm2pt(top), mm2pt(right), mm2pt(bottom));
    }

    /**
     * Creates margins for the given string value.
     *
     * If the string contains 4 floating point numbers, they are used as left,
     * top, right, bottom.
     *
     * @param str The string
     * @param isMillimeter True if values are millimeter and not points
     * @return The margins
     */
    public static Margins marginsForString(String str, boolean isMillimeter)
    {
        double[] list = StringHelper.parseDoubleList(str);
        // Anything other than exactly four numbers gives zero margins.
        if (list.length == 4) {
            if (isMillimeter) {
                return makeMarginsForMillimeter(list[0], list[1], list[2], list[3]);
            }
            else {
                return makeMargins(list[0], list[1], list[2], list[3]);
            }
        }
        else {
            // invalid values: use no margins
            return new Margins();
        }
    }
}
