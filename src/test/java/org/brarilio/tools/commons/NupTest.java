/*
 * Runs Nup on saved PDFs and loads the output again. In the 2-up test, four pages become two
 * sheets, and both a link on page 1 to page 3 and a bookmark to page 4 must end up pointing at the
 * second sheet; the link's rectangle must also shrink with its page. In the grid test, four copies
 * of each of two pages must fill two portrait A3 sheets.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NupTest {

    @TempDir
    File dir;

    @Test
    void twoUpMovesLinksAndBookmarksToTheirSheets() throws IOException {
        File in = new File(dir, "in.pdf");
        try (PDDocument doc = TestPdfs.doc("P1", "P2", "P3", "P4")) {
            PDPageFitDestination dest = new PDPageFitDestination();
            // Page index 2 is the third page, which 2-up places on sheet index 1.
            dest.setPage(doc.getPage(2));
            PDAnnotationLink link = new PDAnnotationLink();
            // A width of 50 has to come out below 40 once the page is scaled onto half a sheet.
            link.setRectangle(new PDRectangle(72, 690, 50, 30));
            link.setDestination(dest);
            doc.getPage(0).getAnnotations().add(link);
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Fourth");
            PDPageFitDestination dest4 = new PDPageFitDestination();
            dest4.setPage(doc.getPage(3));
            item.setDestination(dest4);
            outline.addLast(item);
            doc.getDocumentCatalog().setDocumentOutline(outline);
            doc.save(in);
        }
        File out = new File(dir, "out.pdf");
        // The third argument is the number of pages per sheet.
        new Nup(in, out, 2).run();
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(2, doc.getNumberOfPages());
            // The helper's text joins one entry per page with a bar, so each entry here is one
            // sheet.
            String[] sheets = TestPdfs.texts(doc).split("\\|");
            assertTrue(sheets[0].contains("P1") && sheets[0].contains("P2") && !sheets[0].contains("P3"), sheets[0]);
            assertTrue(sheets[1].contains("P3") && sheets[1].contains("P4"), sheets[1]);
            // The first annotation on sheet 0 is the moved link, and its destination must now
            // resolve to sheet index 1.
            PDAnnotationLink link = (PDAnnotationLink) doc.getPage(0).getAnnotations().get(0);
            assertEquals(1, doc.getPages().indexOf(((PDPageDestination) link.getDestination()).getPage()));
            // the link shrank with its page (A4 into half an A4)
            assertTrue(link.getRectangle().getWidth() < 40, link.getRectangle().toString());
            PDOutlineItem item = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            assertEquals(1, doc.getPages().indexOf(((PDPageDestination) item.getDestination()).getPage()));
        }
    }

    @Test
    void gridSheetsRepeatEachPage() throws IOException {
        File in = TestPdfs.file(dir, "in.pdf", "P1", "P2");
        File out = new File(dir, "out.pdf");
        Nup nup = new Nup(in, out, 4);
        nup.setSheetLandscape(false);
        // With repeat on, each source page fills its whole sheet of 4 instead of four pages
        // sharing one.
        nup.setRepeatPages(true);
        nup.setPaperSize("A3");
        nup.run();
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(2, doc.getNumberOfPages());
            assertEquals(842, Math.round(doc.getPage(0).getMediaBox().getWidth()));
            String[] sheets = TestPdfs.texts(doc).split("\\|");
            // The -1 limit keeps trailing empty parts, so the number of parts minus one is how
            // often P1 occurs: 4.
            assertEquals(4, sheets[0].split("P1", -1).length - 1, sheets[0]);
            assertEquals(4, sheets[1].split("P2", -1).length - 1, sheets[1]);
        }
    }
}
