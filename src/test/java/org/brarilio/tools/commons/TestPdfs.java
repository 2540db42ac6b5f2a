/*
 * Helpers that build small PDFs for tests and read their text back. make, textPages and file write
 * A4 pages with one Helvetica line at 24 points; doc returns an open document that the caller must
 * close. pageTexts and both texts methods extract each page's text separately with PDFTextStripper
 * and trim it, so tests can compare page content as plain strings.
 */
package org.brarilio.tools.commons;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;

/** Test inputs: PDFs whose pages say "<prefix> <n>" (or "Hello world <n>" over a coloured square, or given texts), and the text of each page. */
final class TestPdfs {

    private TestPdfs() {
    }

    /**
     * Pages are numbered from 1, so with prefix "Page" and 3 pages the texts are "Page 1", "Page
     * 2" and "Page 3", written at (72, 720).
     */
    static File make(File file, String prefix, int pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 24);
                    cs.newLineAtOffset(72, 720);
                    cs.showText(prefix + " " + i);
                    cs.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** A4 pages, each with a line of text and, where a colour is given, a filled square of it. */
    static File textPages(File file, Color... squares) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (Color square : squares) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    cs.newLineAtOffset(72, 700);
                    // The page count is read after addPage, so the number is the 1-based page
                    // number.
                    cs.showText("Hello world " + doc.getNumberOfPages());
                    cs.endText();
                    if (square != null) {
                        cs.setNonStrokingColor(square);
                        cs.addRect(72, 400, 200, 200);
                        cs.fill();
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }

    static List<String> pageTexts(File file) throws IOException {
        List<String> texts = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // One stripper is reused across pages. Setting the start and end to the same page
            // limits each extraction to that page.
            for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                texts.add(stripper.getText(doc).trim());
            }
        }
        return texts;
    }

    /** A document with one A4 page per text, the text written at (72, 700). */
    static PDDocument doc(String... texts) throws IOException {
        PDDocument doc = new PDDocument();
        for (String text : texts) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            // An empty text still adds a page, but with no content stream, so its extracted text
            // is "".
            if (text.isEmpty()) {
                continue;
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                cs.newLineAtOffset(72, 700);
                cs.showText(text);
                cs.endText();
            }
        }
        return doc;
    }

    static File file(File dir, String name, String... texts) throws IOException {
        File f = new File(dir, name);
        // The document is closed right after saving, so only the file outlives the call.
        try (PDDocument doc = doc(texts)) {
            doc.save(f);
        }
        return f;
    }

    /** The trimmed text of each page, joined with '|'. */
    static String texts(File pdf) throws IOException {
        return String.join("|", pageTexts(pdf));
    }

    /**
     * This gives the same format as texts(File) but for an already open document, and a document
     * without pages yields "".
     */
    static String texts(PDDocument doc) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        StringBuilder sb = new StringBuilder();
        for (int p = 1; p <= doc.getNumberOfPages(); p++) {
            stripper.setStartPage(p);
            stripper.setEndPage(p);
            sb.append(p > 1 ? "|" : "").append(stripper.getText(doc).trim());
        }
        return sb.toString();
    }
}
