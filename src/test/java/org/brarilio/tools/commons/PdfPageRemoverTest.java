/*
 * Tests PdfPageRemover on page lists given as comma-separated strings. It checks removal with
 * pages listed out of order and listed twice. It also checks keeping pages of a password-protected
 * file, where bookmarks to dropped pages must disappear and the rest must point at the renumbered
 * pages.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPageRemoverTest {

    @TempDir
    File dir;

    @Test
    void removePagesInAnyOrder() throws Exception {
        File in = TestPdfs.make(new File(dir, "in.pdf"), "Page", 4);
        File out = new File(dir, "out.pdf");
        // The list is not sorted ("3,2"), and both pages must still go.
        new PdfPageRemover(in).removePages("3,2", out);
        assertEquals(List.of("Page 1", "Page 4"), TestPdfs.pageTexts(out));
    }

    @Test
    void keepPagesDropsTheOthersAndTheirBookmarks() throws IOException {
        File in = new File(dir, "in.pdf");
        try (PDDocument doc = TestPdfs.doc("P1", "P2", "P3", "P4")) {
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int p : new int[] { 0, 3 }) {
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("to " + (p + 1));
                PDPageFitDestination dest = new PDPageFitDestination();
                dest.setPage(doc.getPage(p));
                item.setDestination(dest);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // The saved input is encrypted, so it can only be opened with a password.
            doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            doc.save(in);
        }
        File out = new File(dir, "out.pdf");
        PdfPageRemover remover = new PdfPageRemover(in);
        // The user password must be set before keepPages opens the file.
        remover.setFilePassword("user");
        remover.keepPages("4, 2", out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            // Kept pages stay in document order, not in the "4, 2" order of the list, and the
            // space after the comma is accepted.
            assertEquals("P2|P4", TestPdfs.texts(doc));
            PDOutlineItem only = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            // The bookmark to page 1 is dropped with its page; the one to page 4 survives.
            assertEquals("to 4", only.getTitle());
            assertNull(only.getNextSibling());
            // Old page 4 is now the second page, index 1.
            assertEquals(1, doc.getPages().indexOf(only.findDestinationPage(doc)));
        }
    }

    @Test
    void pageListedTwiceIsRemovedOnce() throws Exception {
        File in = TestPdfs.make(new File(dir, "in.pdf"), "Page", 4);
        File out = new File(dir, "out.pdf");
        new PdfPageRemover(in).removePages("2,2", out);
        // Page 2 is removed once, and the duplicate does not remove page 3 as well.
        assertEquals(List.of("Page 1", "Page 3", "Page 4"), TestPdfs.pageTexts(out));
    }
}
