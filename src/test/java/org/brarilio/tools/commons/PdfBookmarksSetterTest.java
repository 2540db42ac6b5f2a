/*
 * Writes a bookmark JSON file, applies it with PdfBookmarksSetter to a three-page PDF and reads
 * back the outline. The checks cover titles, page targets with their view types, text colour and
 * style, a URI action, and a named destination resolved through the document's name tree. A second
 * test uses BookmarksTableOfContents to insert a table of contents page in front. It then checks
 * that page's entries, the page numbers printed on it and its links.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfBookmarksSetterTest {

    @TempDir
    File dir;

    /**
     * Page numbers in dest count from 1 and are followed by the view type and its numbers; One has
     * a child, Site carries only a URL, and Named gives both a destination name and the page that
     * name stands for.
     */
    private static final String JSON = "[{\"title\":\"One\",\"dest\":[1,\"XYZ\",0,700,0],\"color\":\"#ff0000\",\"bold\":true,\"open\":true,"
            + "\"children\":[{\"title\":\"Two\",\"dest\":[2,\"Fit\"]}]},"
            + "{\"title\":\"Site\",\"url\":\"https://example.invalid/x\"},"
            + "{\"title\":\"Named\",\"destName\":\"chap3\",\"dest\":[3,\"FitH\",500]}]";

    private File withBookmarks() throws IOException {
        File json = new File(dir, "bookmarks.json");
        Files.writeString(json.toPath(), JSON, StandardCharsets.UTF_8);
        File out = new File(dir, "out.pdf");
        // The input has three pages with the texts P1, P2 and P3.
        PdfBookmarksSetter.setBookmarks(TestPdfs.file(dir, "in.pdf", "P1", "P2", "P3"), json, out);
        return out;
    }

    @Test
    void writesTheOutlineFromJson() throws IOException {
        try (PDDocument doc = Loader.loadPDF(withBookmarks())) {
            PDOutlineItem one = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            assertEquals("One", one.getTitle());
            // [1,"XYZ",0,700,0] becomes an XYZ destination on page index 0 with top 700.
            assertEquals(700, ((PDPageXYZDestination) one.getDestination()).getTop());
            assertEquals(0, doc.getPages().indexOf(((PDPageDestination) one.getDestination()).getPage()));
            // toRGB leaves out the alpha byte, so it is added before comparing with the opaque
            // Color.RED.
            assertEquals(Color.RED.getRGB(), one.getTextColor().toRGB() | 0xff000000);
            assertTrue(one.isBold() && one.isNodeOpen());
            PDOutlineItem two = one.getFirstChild();
            assertEquals(1, doc.getPages().indexOf(two.findDestinationPage(doc)));
            PDOutlineItem site = one.getNextSibling();
            assertEquals("https://example.invalid/x", ((PDActionURI) site.getAction()).getURI());
            PDOutlineItem named = site.getNextSibling();
            // The item keeps its target by name, not as a page destination.
            assertEquals("chap3", ((PDNamedDestination) named.getDestination()).getNamedDestination());
            // registered in the name tree
            assertEquals(2, doc.getPages().indexOf(named.findDestinationPage(doc)));
        }
    }

    @Test
    void tableOfContentsListsTheBookmarksInFront() throws IOException {
        try (PDDocument doc = Loader.loadPDF(withBookmarks())) {
            // The returned 3 matches One, Two and Named, the entries with a page target; the
            // inserted page in front makes four pages.
            int entries = BookmarksTableOfContents.add(doc, PdfPageTextStamper::new, "Inhalt", "de");
            assertEquals(3, entries);
            assertEquals(4, doc.getNumberOfPages());
            // The text before the first '|' is taken as the text of the inserted first page.
            String toc = TestPdfs.texts(doc).split("\\|")[0];
            assertTrue(toc.startsWith("Inhalt") && toc.contains("One") && toc.contains("Two") && toc.contains("Named"), toc);
            // numbers of the pages behind the ToC page
            assertTrue(toc.contains("2") && toc.contains("3") && toc.contains("4"), toc);
            // The second annotation must point to index 2, where Two's page, index 1 before, now
            // sits behind the inserted page.
            PDAnnotationLink link = (PDAnnotationLink) doc.getPage(0).getAnnotations().get(1);
            assertEquals(2, doc.getPages().indexOf(((PDPageDestination) link.getDestination()).getPage()));
        }
    }
}
