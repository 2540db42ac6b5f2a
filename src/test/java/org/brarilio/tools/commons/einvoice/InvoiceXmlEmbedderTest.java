/*
 * Checks InvoiceXmlEmbedder, which writes an invoice as CII XML into a PDF together with its XMP
 * metadata. embed() loads a PDF, embeds the invoice with a CiInvoiceExporter under the given
 * profile and saves it to a new file. The tests reload that file and inspect the embedded file
 * names, the AF array and the XMP, which is parsed strictly so that malformed metadata fails. They
 * also cover embedding a second time into an already embedded PDF, attachments that share a file
 * name, and EInvoiceDetector reporting null for a PDF with no invoice.
 */
package org.brarilio.tools.commons.einvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAExtensionSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvoiceXmlEmbedderTest {

    @TempDir
    Path dir;

    private File onePage() throws Exception {
        File pdf = dir.resolve("in.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        return pdf;
    }

    private Invoice invoice() throws Exception {
        File f = dir.resolve("invoice.json").toFile();
        Files.writeString(f.toPath(), InvoiceRoundTripTest.json("\"vatId\": \"DE123456789\",", ""),
                StandardCharsets.UTF_8);
        return InvoiceImporter.readInvoice(f);
    }

    /**
     * The loaded document stays open through embed and save, and is closed only after the output
     * file is written.
     */
    private static File embed(File in, File out, Profile profile, Invoice invoice) throws Exception {
        try (PDDocument doc = Loader.loadPDF(in)) {
            InvoiceXmlEmbedder embedder = new InvoiceXmlEmbedder(doc, profile);
            embedder.embed(invoice, new CiInvoiceExporter());
            embedder.save(out);
        }
        return out;
    }

    private static Map<String, PDComplexFileSpecification> embedded(PDDocument doc) throws Exception {
        // The map keys are the embedded file names from the catalog's name tree.
        return new PDDocumentNameDictionary(doc.getDocumentCatalog()).getEmbeddedFiles().getNames();
    }

    private static XMPMetadata strictXmp(PDDocument doc) throws Exception {
        DomXmpParser parser = new DomXmpParser();
        // Strict parsing makes schemas or properties that do not follow the XMP rules raise an
        // error instead of being accepted.
        parser.setStrictParsing(true);
        return parser.parse(doc.getDocumentCatalog().getMetadata().toByteArray());
    }

    private static List<String> schemaNamespaces(XMPMetadata xmp) {
        List<String> ns = new ArrayList<>();
        for (XMPSchema s : xmp.getAllSchemas()) {
            // Every PDF/A extension schema is counted under the single key "extension", so
            // duplicates can be counted regardless of its namespace.
            ns.add(s instanceof PDFAExtensionSchema ? "extension" : s.getNamespace());
        }
        return ns;
    }

    @Test
    void xrechnungIsEmbeddedWithItsXmpAndFoundAgain() throws Exception {
        File out = embed(onePage(), dir.resolve("x.pdf").toFile(), Profile.XRECHNUNG, invoice());
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals("xrechnung.xml", EInvoiceDetector.findInvoiceXml(doc));
            XMPMetadata xmp = strictXmp(doc);
            // The XMP must claim PDF/A part 3 with conformance B.
            assertEquals(3, xmp.getPDFAIdentificationSchema().getPart());
            assertEquals("B", xmp.getPDFAIdentificationSchema().getConformance());
            XMPSchema fx = xmp.getSchema("urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#");
            assertEquals("XRECHNUNG", fx.getUnqualifiedTextPropertyValue("ConformanceLevel"));
            assertEquals("xrechnung.xml", fx.getUnqualifiedTextPropertyValue("DocumentFileName"));
            COSArray af = doc.getDocumentCatalog().getCOSObject().getCOSArray(COSName.AF);
            // The catalog's AF array must hold exactly one file spec, and that spec must be marked
            // as Alternative.
            assertEquals(1, af.size());
            assertEquals("Alternative", ((COSDictionary) af.getObject(0)).getNameAsString("AFRelationship"));
        }
    }

    @Test
    void embeddingAgainKeepsOneInvoiceAndOneSchemaOfEachKind() throws Exception {
        File first = embed(onePage(), dir.resolve("x.pdf").toFile(), Profile.XRECHNUNG, invoice());
        // The output of the first embedding is the input of the second, this time under the
        // EN16931 profile.
        File second = embed(first, dir.resolve("en.pdf").toFile(), Profile.EN16931, invoice());
        try (PDDocument doc = Loader.loadPDF(second)) {
            // Only the newly named factur-x.xml may remain, so the earlier xrechnung.xml must be
            // gone.
            assertEquals(List.of("factur-x.xml"), new ArrayList<>(embedded(doc).keySet()));
            List<String> ns = schemaNamespaces(strictXmp(doc));
            // Each schema kind must appear once, so re-embedding must replace the earlier schemas
            // and not add more.
            assertEquals(1, ns.stream().filter("extension"::equals).count(), ns.toString());
            assertEquals(1, ns.stream().filter("urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#"::equals).count(),
                    ns.toString());
            assertEquals("EN 16931", strictXmp(doc).getSchema("urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#")
                    .getUnqualifiedTextPropertyValue("ConformanceLevel"));
        }
    }

    @Test
    void attachmentsOfTheSameNameGetUniqueNamesThatTheXmlReferences() throws Exception {
        Invoice invoice = invoice();
        // "PDF" as the embed mode makes the attachments become embedded files next to the XML,
        // which the count of 3 below relies on.
        invoice.getOutputOptions().setAttachmentsEmbedMode("PDF");
        // Both attachments share the file name doc.txt and differ only in content.
        for (String text : new String[] {"first", "second"}) {
            BinaryObject data = new BinaryObject();
            data.setFilename("doc.txt");
            data.setContentType("text/plain");
            data.setData(text.getBytes(StandardCharsets.UTF_8));
            DocumentReference ref = new DocumentReference();
            ref.setBinaryObject(data);
            invoice.addAttachment(ref);
        }
        File out = embed(onePage(), dir.resolve("a.pdf").toFile(), Profile.EN16931, invoice);
        try (PDDocument doc = Loader.loadPDF(out)) {
            Map<String, PDComplexFileSpecification> files = embedded(doc);
            // There must be three files: the invoice XML and one file for each attachment.
            assertEquals(3, files.size(), files.keySet().toString());
            String xml = new String(files.get("factur-x.xml").getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8);
            for (String name : files.keySet()) {
                if (!name.equals("factur-x.xml")) {
                    // Each attachment's unique name must be referenced in the XML as "#ef="
                    // followed by that name.
                    assertTrue(xml.contains("#ef=" + name), name + " in " + xml);
                }
            }
            // One of the two attachments keeps its original name.
            assertNotNull(files.get("doc.txt"));
        }
    }

    @Test
    void pdfWithoutInvoiceIsReportedAsNone() throws Exception {
        try (PDDocument doc = Loader.loadPDF(onePage())) {
            assertNull(EInvoiceDetector.findInvoiceXml(doc));
        }
    }
}
