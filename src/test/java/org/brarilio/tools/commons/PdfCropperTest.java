/*
 * Crops a two-page A4 PDF with fixed margins and a three-page one with margins found from its
 * content, then reads back the page boxes. Fixed margins are given left, top, right, bottom as the
 * page is viewed, so a page turned by 90 degrees gets them on other sides of its unturned box.
 * Millimetre margins can target the trim box and leave the crop box at full size. Auto margins
 * either fit each page to its own drawn content or give every page one shared box.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfCropperTest {

    @TempDir
    File dir;

    /**
     * Rounds each corner to whole points, so A4's 595.28 × 841.89 pt prints as 595 842.
     */
    private static String box(PDRectangle r) {
        return String.format(Locale.ROOT, "%.0f %.0f %.0f %.0f", r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }

    /** The box within 1.5 pt of the expected one (auto margins come from a 100 dpi render). */
    private static void assertNear(String expected, PDRectangle r) {
        // The 1.5 pt tolerance covers about two pixels of the 100 dpi render, where one pixel is
        // 0.72 pt.
        float[] got = { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
        String[] want = expected.split(" ");
        for (int i = 0; i < 4; i++) {
            assertEquals(Float.parseFloat(want[i]), got[i], 1.5f, box(r));
        }
    }

    @Test
    void marginsInPointsAndMillimetersFollowRotation() throws IOException {
        File in = new File(dir, "in.pdf");
        try (PDDocument doc = TestPdfs.doc("P1", "P2")) {
            // For this page the viewed top is the unturned left, so its crop box becomes x from
            // 20, y from 10, and 595 - 40 = 555 and 842 - 30 = 812 at the top right.
            doc.getPage(1).setRotation(90);
            doc.save(in);
        }
        File out = new File(dir, "out.pdf");
        PdfCropper cropper = new PdfCropper();
        // left, top, right, bottom as the page is seen
        cropper.setDefaultMargins(PdfCropper.marginsForString("10,20,30,40", false));
        cropper.cropPages(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            // Page 0 is not turned: left 10 and bottom 40 give the lower-left corner, and 595 - 30
            // and 842 - 20 give the upper-right.
            assertEquals("10 40 565 822", box(doc.getPage(0).getCropBox()));
            // turned by 90: the top margin is at the left of the unturned page
            assertEquals("20 10 555 812", box(doc.getPage(1).getCropBox()));
        }

        cropper = new PdfCropper();
        // 10 mm is about 28.35 pt, so the trim box becomes 28.35, 28.35, 566.93 and 813.54,
        // printed rounded as 28 28 567 814.
        cropper.setDefaultMargins(PdfCropper.marginsForString("10 10 10 10", true));
        cropper.setPageBox("trimBox");
        cropper.cropPages(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            // Only the trim box takes the margins; the crop box keeps the full page.
            assertEquals("28 28 567 814", box(doc.getPage(0).getTrimBox()));
            assertEquals("0 0 595 842", box(doc.getPage(0).getCropBox()));
        }
        // not four numbers: no margins
        assertEquals(0.0, PdfCropper.marginsForString("1,2,x,4", false).left);
    }

    @Test
    void autoMarginsCropToTheContent() throws IOException {
        File in = new File(dir, "in.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int p = 0; p < 3; p++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                if (p == 2) {
                    continue; // blank: stays as it is
                }
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // Page 0 fills x 100–300 and page 1 fills x 200–400, both at y 200–400.
                    cs.addRect(100 + p * 100, 200, 200, 200);
                    cs.fill();
                }
            }
            doc.save(in);
        }
        File out = new File(dir, "out.pdf");
        PdfCropper cropper = new PdfCropper();
        // AUTO_PAGE with 10 pt grows each page's own content box by 10 on every side, e.g. page 0
        // becomes 90 190 310 410.
        cropper.setAutoMargins(PdfCropper.AUTO_PAGE, 10);
        cropper.cropPages(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertNear("90 190 310 410", doc.getPage(0).getCropBox());
            assertNear("190 190 410 410", doc.getPage(1).getCropBox());
            // The blank page has no content to fit, so it keeps the full A4 crop box.
            assertEquals("0 0 595 842", box(doc.getPage(2).getCropBox()));
        }
        cropper = new PdfCropper();
        // AUTO_ALL with no margin gives both drawn pages the union of all content, x 100–400 and y
        // 200–400.
        cropper.setAutoMargins(PdfCropper.AUTO_ALL, 0);
        cropper.cropPages(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertNear("100 200 400 400", doc.getPage(0).getCropBox());
            assertNear("100 200 400 400", doc.getPage(1).getCropBox());
        }
    }
}
