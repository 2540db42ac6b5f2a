/*
 * Tests PdfSizeAnalyzer by running its main method on generated files and searching the captured
 * standard output. The first test looks for the page count, a per-page entry and the
 * content-stream total. The second builds a page with an embedded Type0 font. It then checks that
 * both the font's own line and the fonts total show the stored length of its FontFile2 stream in
 * kilobytes with one decimal.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSizeAnalyzerTest {

    @TempDir
    File dir;

    @Test
    void mainPrintsEachPageAndTheTotals() throws Exception {
        File pdf = TestPdfs.make(new File(dir, "in.pdf"), "Page", 2);
        String text = analyze(pdf);
        assertTrue(text.contains("Pages: 2"), text);
        assertTrue(text.contains("Page 2"), text);
        assertTrue(text.contains("Content Streams total"), text);
    }

    @Test
    void embeddedType0FontIsSizedAndTotalled() throws Exception {
        File pdf = new File(dir, "type0.pdf");
        try (PDDocument doc = new PDDocument();
                InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf")) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDType0Font font = PDType0Font.load(doc, ttf);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(font, 24);
                cs.showText("Hello Type0");
                cs.endText();
            }
            doc.save(pdf);
        }
        long len;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // F1 is the name PDFBox gives the first font added to a fresh page resource
            // dictionary, which is how the font was registered when the file was written.
            PDType0Font font = (PDType0Font) doc.getPage(0).getResources().getFont(COSName.getPDFName("F1"));
            // This is the Length entry of the embedded font program, its stored size in the file,
            // which the analyzer's figures are compared against.
            len = font.getFontDescriptor().getFontFile2().getCOSObject().getLong(COSName.LENGTH);
        }
        // A length of at least 1024 bytes keeps the formatted value from being a bare fraction;
        // for example, 20480 bytes gives "20.0 KB".
        assertTrue(len >= 1024, "subset font file of " + len + " B");
        String size = String.format("%.1f KB", len / 1024.0);
        String text = analyze(pdf);
        // The same formatted size must appear both beside the Type0 subtype and in the fonts
        // total, including the exact padding before the colon.
        assertTrue(text.contains(size + "  (subtype=Type0"), text);
        assertTrue(text.contains("Fonts total           : " + size + "  ("), text);
    }

    /** What PdfSizeAnalyzer's main prints for the file. */
    private static String analyze(File pdf) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The real System.out is kept so the finally block can restore it even if main throws,
        // leaving later output unaffected.
        PrintStream out = System.out;
        // The captured stream is written in UTF-8 and decoded in UTF-8 when read back, so
        // non-ASCII output comes back unchanged.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            PdfSizeAnalyzer.main(new String[] {pdf.getPath()});
        } finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
