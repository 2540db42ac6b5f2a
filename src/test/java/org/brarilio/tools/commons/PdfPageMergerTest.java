/*
 * Drives PdfPageMerger in several ways. It merges page ranges from two files, and it merges whole
 * files by concatenating them, alternating their pages, or reversing the second file's pages
 * between the first file's pages. Source files carry a link and a bookmark from page 1 to page 2
 * plus a text field "name". The concatenation test checks that those still point at the right
 * merged pages and that the second copy of the field is renamed so the two names do not clash.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfPageMergerTest {

    @TempDir
    File dir;

    @Test
    void twoInputsWithAPageRange() throws Exception {
        // Three pages whose texts are "A 1" to "A 3", per the expected output below.
        File a = TestPdfs.make(new File(dir, "a.pdf"), "A", 3);
        File b = TestPdfs.make(new File(dir, "b.pdf"), "B", 4);
        File out = new File(dir, "out.pdf");
        try (PdfPageMerger merger = new PdfPageMerger()) {
            merger.addPageRange(a, "1-2");
            // An open-ended range "3-" runs to the last page, so file b gives pages 3 and 4.
            merger.addPageRange(b, "3-");
            merger.merge(out);
        }
        assertEquals(List.of("A 1", "A 2", "B 3", "B 4"), TestPdfs.pageTexts(out));
    }

    /** Pages with the texts, a link and a bookmark on page 1 to page 2, and a text field "name" on page 1. */
    private File source(String name, String... texts) throws IOException {
        File f = new File(dir, name);
        // An existing file is reused, so a second merge in the same test works on identical
        // sources.
        if (f.exists()) {
            return f;
        }
        try (PDDocument doc = TestPdfs.doc(texts)) {
            PDPageFitDestination dest = new PDPageFitDestination();
            // The destination points at the second page, index 1, and both the link and the
            // bookmark use it.
            dest.setPage(doc.getPage(1));
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(72, 600, 100, 20));
            link.setDestination(dest);
            doc.getPage(0).getAnnotations().add(link);

            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem item = new PDOutlineItem();
            // The bookmark is titled with the text of the page it targets.
            item.setTitle(texts[1]);
            item.setDestination(dest);
            outline.addLast(item);
            doc.getDocumentCatalog().setDocumentOutline(outline);

            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(72, 500, 200, 20));
            widget.setPage(doc.getPage(0));
            doc.getPage(0).getAnnotations().add(widget);
            form.getFields().add(field);
            doc.save(f);
        }
        return f;
    }

    private File merge(int method) throws IOException {
        // Both sources are built before merging: a has two pages and b has three.
        List<PdfPageMerger.FileInfo> files = PdfPageMerger.toFileInfos(List.of(source("a.pdf", "A1", "A2"), source("b.pdf", "B1", "B2", "B3")));
        File out = new File(dir, "out" + method + ".pdf");
        try (PdfPageMerger merger = new PdfPageMerger()) {
            // The method codes are 0 for concatenate, 1 for alternate and anything else for
            // odd-even-reverse.
            if (method == 0) {
                merger.initWithMethodConcatenate(files);
            } else if (method == 1) {
                merger.initWithMethodAlternate(files);
            } else {
                merger.initWithMethodOddEvenReverse(files);
            }
            merger.merge(out);
        }
        return out;
    }

    @Test
    void concatenateCarriesLinksOutlineAndFields() throws IOException {
        File out = merge(0);
        assertEquals("A1|A2|B1|B2|B3", TestPdfs.texts(out));
        try (PDDocument doc = Loader.loadPDF(out)) {
            // the link of B's page 1 goes to B's page 2, now page 4
            PDAnnotationLink link = (PDAnnotationLink) doc.getPage(2).getAnnotations().stream().filter(a -> a instanceof PDAnnotationLink).findFirst().get();
            // B's page 2 follows A's two pages and B's page 1, so it is index 3.
            assertEquals(3, doc.getPages().indexOf(((PDPageDestination) link.getDestination()).getPage()));
            PDOutlineItem first = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            // The two files' single bookmarks are chained in input order, with A's first.
            assertEquals("A2", first.getTitle());
            assertEquals(1, doc.getPages().indexOf(((PDPageDestination) first.getDestination()).getPage()));
            assertEquals("B2", first.getNextSibling().getTitle());
            assertEquals(3, doc.getPages().indexOf(((PDPageDestination) first.getNextSibling().getDestination()).getPage()));
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            assertNotNull(form.getField("name"));
            // The second "name" field gets the suffix "_2" so it does not collide with the first.
            assertNotNull(form.getField("name_2"));
        }
    }

    @Test
    void alternateAndOddEvenReverseOrderPages() throws IOException {
        // Alternate takes A1, B1, A2, B2 and then B3 once A runs out. Odd-even-reverse interleaves
        // A's pages with B's pages in reverse, giving A1, B3, A2, B2, B1.
        assertEquals("A1|B1|A2|B2|B3", TestPdfs.texts(merge(1)));
        assertEquals("A1|B3|A2|B2|B1", TestPdfs.texts(merge(2)));
    }
}
