/*
 * Tests page resizing. PdfPageSizeChanger rescales A5 pages to A4, turning the target landscape
 * for a landscape page, and scales both content and annotation rectangles by the same factor.
 * MergePageSize "first" brings every page to the first page's size and scales destination
 * coordinates with it. MergePageSize.parse is also checked for special or unknown words and for
 * explicit sizes in millimetres.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPageSizeChangerTest {

    @TempDir
    File dir;

    /** x of the first character on page 1 */
    private static float firstX(PDDocument doc) throws IOException {
        // A one-element array lets the anonymous stripper record a value. NaN marks "not yet
        // seen", so only the first character's x is kept.
        float[] x = { Float.NaN };
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void processTextPosition(TextPosition text) {
                if (Float.isNaN(x[0])) {
                    x[0] = text.getXDirAdj();
                }
            }
        };
        // Only page 1 is extracted.
        stripper.setEndPage(1);
        stripper.getText(doc);
        return x[0];
    }

    @Test
    void scalesPagesContentAndAnnotationsToTheNewSize() throws IOException {
        File in = new File(dir, "in.pdf");
        try (PDDocument doc = TestPdfs.doc("Small", "Wide")) {
            doc.getPage(0).setMediaBox(PDRectangle.A5);
            // Width and height are swapped to make the second page landscape A5.
            doc.getPage(1).setMediaBox(new PDRectangle(PDRectangle.A5.getHeight(), PDRectangle.A5.getWidth()));
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(72, 500, 100, 20));
            doc.getPage(0).getAnnotations().add(link);
            doc.save(in);
        }
        File out = new File(dir, "out.pdf");
        new PdfPageSizeChanger(PDRectangle.A4).processPdf(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(PDRectangle.A4.toString(), doc.getPage(0).getMediaBox().toString());
            // auto orientation: the landscape page becomes landscape A4
            assertEquals(842, Math.round(doc.getPage(1).getMediaBox().getWidth()));
            // A5's height equals A4's width, about 595.28 points, and A4's height is about 841.89,
            // giving a factor near 1.414.
            float scale = PDRectangle.A4.getHeight() / PDRectangle.A5.getHeight();
            // Text drawn at x = 72 should move to about 72 x 1.414 = 101.8.
            assertEquals(72 * scale, firstX(doc), 1);
            PDRectangle rect = doc.getPage(0).getAnnotations().get(0).getRectangle();
            assertEquals(100 * scale, rect.getWidth(), 0.5);
            // The link's 100-point width becomes about 141, and its bottom at 500 moves to about
            // 707.
            assertEquals(500 * scale, rect.getLowerLeftY(), 2);
        }
    }

    @Test
    void mergePageSizeBringsAllPagesToTheFirstAndMovesDestinations() throws IOException {
        try (PDDocument doc = TestPdfs.doc("Big", "Small")) {
            doc.getPage(1).setMediaBox(PDRectangle.A5);
            PDPageXYZDestination dest = new PDPageXYZDestination();
            dest.setPage(doc.getPage(1));
            dest.setTop(500);
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Small");
            item.setDestination(dest);
            PDDocumentOutline outline = new PDDocumentOutline();
            outline.addLast(item);
            doc.getDocumentCatalog().setDocumentOutline(outline);

            // "first" takes the first page, which is A4, as the target for all pages.
            MergePageSize size = MergePageSize.parse("first");
            size.apply(doc, new StreamLogger());
            assertEquals(PDRectangle.A4.toString(), doc.getPage(1).getMediaBox().toString());
            float scale = PDRectangle.A4.getHeight() / PDRectangle.A5.getHeight();
            // The XYZ destination's top of 500 on the A5 page is scaled by the same factor as the
            // page, to about 707.
            assertEquals(500 * scale, ((PDPageXYZDestination) item.getDestination()).getTop(), 2);
        }
        // Both "original" and the unknown word "huge" give null.
        assertNull(MergePageSize.parse("original"));
        assertNull(MergePageSize.parse("huge"));
        PDRectangle fixed = MergePageSize.parse("100x200mm").targetSize(null);
        // 200 mm is 200 / 25.4 x 72, about 566.9 points.
        assertTrue(Math.abs(fixed.getHeight() - 566.9f) < 0.1, fixed.toString());
    }
}
