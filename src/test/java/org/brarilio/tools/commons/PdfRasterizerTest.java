/*
 * Tests that PdfRasterizer turns each page of a two-page A4 test file into a page holding a single
 * image. The output must keep the page count and the A4 media box and have no extractable text.
 * Each page's image must have a pixel width that matches the chosen DPI. The red square drawn on
 * page one must survive as colored pixels found by PdfColorPages.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfRasterizerTest {

    @TempDir
    File dir;

    @Test
    void everyPageBecomesOneImageOfThePageSize() throws Exception {
        File in = TestPdfs.textPages(new File(dir, "in.pdf"), Color.RED, null);
        File out = new File(dir, "out.pdf");
        PdfRasterizer rasterizer = new PdfRasterizer(in);
        // At 100 dpi an A4 width of 595.28 pt becomes 595.28 × 100 / 72 ≈ 826.8, so about 827
        // pixels; the width check allows one pixel either way.
        rasterizer.setDpi(100);
        rasterizer.generate(out);
        assertEquals(2, rasterizer.getNumPages());
        assertTrue(rasterizer.getFailedPages().isEmpty());
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(2, doc.getNumberOfPages());
            // Empty text after trimming shows the pages now carry only images, no text operators.
            assertEquals("", new PDFTextStripper().getText(doc).trim());
            for (PDPage page : doc.getPages()) {
                PDRectangle box = page.getMediaBox();
                // A delta of one point allows for rounding when the page size is derived back from
                // the image.
                assertEquals(PDRectangle.A4.getWidth(), box.getWidth(), 1);
                assertEquals(PDRectangle.A4.getHeight(), box.getHeight(), 1);
                // This counts the XObject names of the page, and there must be exactly one, the
                // page image.
                assertEquals(1, page.getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
                PDImageXObject img = (PDImageXObject) page.getResources()
                        .getXObject(page.getResources().getXObjectNames().iterator().next());
                assertEquals(Math.round(PDRectangle.A4.getWidth() * 100 / 72), img.getWidth(), 1);
            }
            // the red square is still there in the first page's pixels
            assertTrue(new PdfColorPages(doc).colorPages()[0]);
        }
    }
}
