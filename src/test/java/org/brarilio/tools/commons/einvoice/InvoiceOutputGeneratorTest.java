/*
 * Checks InvoiceOutputGenerator, which turns an invoice JSON file into a plain PDF, a PDF/A-3 with
 * embedded Factur-X XML, or XML in XRechnung, EN 16931 or Peppol form, chosen by a format string.
 * The Generator subclass supplies the hooks the generator calls: temp files and output files are
 * created in the test folder, and HTML-to-PDF goes through a stub renderer that also keeps the
 * HTML for inspection. Outputs are checked by reading PDF text, embedded XML and XMP metadata, or
 * by importing the XML again with InvoiceImporter.
 */
package org.brarilio.tools.commons.einvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.DomXmpParser;
import org.brarilio.tools.commons.stubs.HtmlToPdfRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

class InvoiceOutputGeneratorTest {

    @TempDir
    Path dir;

    /** The caller's part: temp and output files in the test folder, HTML printed by the stand-in renderer. */
    class Generator extends InvoiceOutputGenerator {
        /**
         * Holds the HTML from the latest htmlToPdf call, so a test can inspect what reached the
         * renderer.
         */
        String html;

        @Override
        protected File createTempFile(String extension) throws IOException {
            return Files.createTempFile(dir, "tmp", extension).toFile();
        }

        @Override
        protected File createOutFile(String extension) throws IOException {
            // Output files start with "out" and temp files with "tmp"; the failure test relies on
            // this prefix to spot outputs left behind.
            return Files.createTempFile(dir, "out", extension).toFile();
        }

        @Override
        protected void htmlToPdf(File input, File output) throws Exception {
            html = Files.readString(input.toPath());
            HtmlToPdfRenderer.render(input, output);
        }
    }

    /** The invoice of InvoiceRoundTripTest (due 1356.00), with extra top-level JSON members. */
    File json(String extra) throws Exception {
        File f = dir.resolve("invoice.json").toFile();
        // The vatId member and the extra text are passed into the shared invoice JSON built by
        // InvoiceRoundTripTest.
        Files.writeString(f.toPath(), InvoiceRoundTripTest.json("\"vatId\": \"DE123456789\",", extra),
                StandardCharsets.UTF_8);
        return f;
    }

    static String text(PDDocument doc) throws IOException {
        return new PDFTextStripper().getText(doc);
    }

    @Test
    void pdfHoldsNumberDueAmountAndPageNumbers() throws Exception {
        // an unknown format name falls through to the plain PDF as well
        for (String format : new String[] {"pdf", "unknown"}) {
            File out = new Generator().generateOutput(json(""), format, false);
            try (PDDocument doc = Loader.loadPDF(out)) {
                String text = text(doc);
                assertTrue(text.contains("Rechnungs-Nr.: R-2024-17"), text);
                // The amount is printed in German form, with a comma as decimal separator.
                assertTrue(text.contains("Fälliger Betrag: 1356,00 EUR"), text);
                assertTrue(text.contains("1 / 1"), text);
                // Null means the plain PDF carries no embedded invoice XML.
                assertNull(EInvoiceDetector.findInvoiceXml(doc));
            }
        }
    }

    @Test
    void zugferdIsPdfA3WithFacturX() throws Exception {
        File out = new Generator().generateOutput(json(""), "zugferd-en16931", false);
        assertTrue(InvoiceOutputGenerator.isPdfA(out));
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals("factur-x.xml", EInvoiceDetector.findInvoiceXml(doc));
            XMPMetadata xmp = new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().toByteArray());
            // Part 3 with conformance B is PDF/A-3b.
            assertEquals(3, xmp.getPDFAIdentificationSchema().getPart());
            assertEquals("B", xmp.getPDFAIdentificationSchema().getConformance());
            assertEquals("Rechnung R-2024-17", doc.getDocumentInformation().getTitle());
            assertTrue(text(doc).contains("1356,00 EUR"));
        }
    }

    @Test
    void xmlFormatsReimportToTheSameDueAmount() throws Exception {
        // Each row holds the format string, a root element name the XML must contain, and the
        // profile id, which must be followed directly by "<" so it fills a whole element.
        String[][] cases = {
            {"xrechnung:ubl", "<Invoice", Profile.XRECHNUNG.getXmlId()},
            {"xrechnung", "CrossIndustryInvoice", Profile.XRECHNUNG.getXmlId()},
            {"en16931:ubl", "<Invoice", Profile.EN16931.getXmlId()},
            {"en16931", "CrossIndustryInvoice", Profile.EN16931.getXmlId()},
            {"peppol", "<Invoice", Profile.PEPPOL.getXmlId()},
        };
        for (String[] c : cases) {
            File out = new Generator().generateOutput(json(""), c[0], false);
            String xml = Files.readString(out.toPath());
            assertTrue(xml.contains(c[1]) && xml.contains(c[2] + "<"), c[0] + ": " + xml);
            Invoice read = InvoiceImporter.readInvoice(out);
            // compareTo returning 0 means the reimported due amount equals 1356.00.
            assertEquals(0, read.getTotals().getDueAmount().compareTo(1356.00), c[0]);
            assertEquals("R-2024-17", read.getNumber(), c[0]);
        }
    }

    @Test
    void clientHtmlIsRenderedWithoutItsScripts() throws Exception {
        // The client page carries an inline script, an onclick handler and an external script
        // source.
        String client = "<html><head><script>document.title='X'</script></head><body><h1>Client R-1</h1>"
                + "<p onclick=\"steal()\">Betrag 1356,00</p><script src=\"http://127.0.0.1/x.js\"></script></body></html>";
        Generator generator = new Generator();
        // Gson quotes and escapes the HTML so it fits into the JSON as the string
        // outputOptions.html.
        File out = generator.generateOutput(json(", \"outputOptions\": {\"html\": " + new Gson().toJson(client) + "}"),
                "pdf", false);
        // The check runs on the HTML handed to the renderer rather than on the PDF, since scripts
        // leave no text in a PDF.
        assertFalse(generator.html.contains("<script") || generator.html.contains("onclick"), generator.html);
        try (PDDocument doc = Loader.loadPDF(out)) {
            String text = text(doc);
            assertTrue(text.contains("Client R-1") && text.contains("Betrag 1356,00"), text);
            // The client's HTML takes the place of the built-in layout, so the standard
            // "Rechnungs-Nr." label must be missing.
            assertFalse(text.contains("Rechnungs-Nr."), text);
        }
    }

    @Test
    void failuresGiveTheCodesErrorsAndLeaveNoOutput() throws Exception {
        File txt = dir.resolve("invoice.txt").toFile();
        Files.writeString(txt.toPath(), "R-2024-17");
        // A file that holds plain text instead of JSON must fail with this exact message.
        RuntimeException unread = assertThrows(RuntimeException.class,
                () -> new Generator().generateOutput(txt, "pdf", false));
        assertEquals("Could not read invoice data file", unread.getMessage());

        // This renderer writes nothing, so no PDF is produced, and generateOutput must report an
        // IOException.
        Generator silent = new Generator() {
            @Override
            protected void htmlToPdf(File input, File output) {
                // a renderer that prints nothing
            }
        };
        File input = json("");
        IOException empty = assertThrows(IOException.class, () -> silent.generateOutput(input, "pdf", false));
        assertEquals("PDF generation error", empty.getMessage());
        // No "out" file may remain in the folder after either failure.
        try (var files = Files.list(dir)) {
            assertTrue(files.noneMatch(p -> p.getFileName().toString().startsWith("out")));
        }
    }

    @Test
    void pageNumbersOffStillReportsAFailedCopy() {
        OutputOptions none = new OutputOptions();
        // With page numbers turned off, the method still has to copy the input to the output, and
        // a missing input must raise an IOException.
        none.setPageNumbersDisplayMode("none");
        File missing = dir.resolve("missing.pdf").toFile();
        assertThrows(IOException.class,
                () -> new Generator().addPageNumbers(missing, dir.resolve("out.pdf").toFile(), none));
    }
}
