/*
 * Round-trip tests for the invoice model. json() builds one fixed invoice as JSON; readJson writes
 * it to a file and InvoiceImporter.readInvoice parses it and computes its totals. Several tests
 * then export that invoice with the CII or UBL exporter under the XRECHNUNG profile and import the
 * XML again, checking that amounts, items and references come back. Others check that an
 * inconsistent given total is rejected, that a missing seller tax number is detected, and that an
 * external entity in the XML is not expanded.
 */
package org.brarilio.tools.commons.einvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvoiceRoundTripTest {

    /**
     * The note contains &, < and > plus a line break, so every format must escape these characters
     * and keep the break.
     */
    static final String NOTE = "Skonto & Rabatt <nur> bis Freitag\nZweite Zeile";

    @TempDir
    Path dir;

    /** Seller, buyer, 4 x 150.00 at 19 % and 5 x 120.00 at 7 %: net 1200.00, tax 156.00, due 1356.00. */
    static String json(String sellerIds, String totals) {
        return """
            {"number": "R-2024-17", "typeCode": "380", "currencyCode": "EUR",
             "issueDate": "2024-03-01", "dueDate": "2024-03-31", "buyerReference": "04011000-12345-34",
             "seller": {"name": "Muster GmbH", %s
                        "address": {"line1": "Hauptstr. 1", "postCode": "10115", "city": "Berlin", "countryCode": "DE"},
                        "contact": {"name": "Erika Muster", "email": "erika@example.org", "phone": "+49 30 1234"},
                        "electronicAddress": "billing@example.org", "electronicAddressScheme": "EM",
                        "globalIds": [{"id": "4000001000005", "typeCode": "0088"}]},
             "buyer": {"name": "Kunde AG",
                       "address": {"line1": "Marktplatz 5", "postCode": "80331", "city": "München", "countryCode": "DE"},
                       "electronicAddress": "ap@example.org", "electronicAddressScheme": "EM"},
             "payment": {"terms": "30 Tage netto", "reference": "R-2024-17",
                         "methods": [{"typeCode": "58", "iban": "DE02120300000000202051", "accountName": "Muster GmbH"}]},
             "items": [
               {"name": "Beratung", "quantity": 4, "unitPrice": 150.00, "vatRate": 19, "unit": "HUR",
                "attributes": [{"name": "Farbe", "value": "blau"}]},
               {"name": "Buch", "quantity": 5, "unitPrice": 120.00, "vatRate": 7}
             ],
             "notes": [{"content": %s, "subjectCode": "AAI"}],
             "buyerAccountingAccounts": [{"id": "4711", "typeCode": "4"}]%s
            }
            """.formatted(sellerIds, new com.google.gson.Gson().toJson(NOTE), totals);
    }

    Invoice readJson(String text) throws Exception {
        File f = dir.resolve("invoice.json").toFile();
        Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
        return InvoiceImporter.readInvoice(f);
    }

    static void assertSameInvoice(Invoice inv) {
        assertEquals("R-2024-17", inv.getNumber());
        // compareTo is used so the check is on the value alone, and 0 means the values are equal.
        assertEquals(0, inv.getTotals().getNetAmount().compareTo(1200.00));
        assertEquals(0, inv.getTotals().getTaxAmount().compareTo(156.00));
        assertEquals(0, inv.getTotals().getDueAmount().compareTo(1356.00));
        assertEquals(2, inv.getItems().length);
        assertEquals("Farbe", inv.getItems()[0].getAttributes()[0].getName());
        assertEquals("blau", inv.getItems()[0].getAttributes()[0].getValue());
        assertEquals("4000001000005", inv.getSeller().getGlobalIds()[0].getId());
        assertEquals("0088", inv.getSeller().getGlobalIds()[0].getTypeCode());
        assertEquals("München", inv.getBuyer().getAddress().getCity());
        assertEquals("erika@example.org", inv.getSeller().getContact().getEmail());
        assertEquals("4711", inv.getBuyerAccountingAccounts()[0].getId());
        assertEquals(NOTE, inv.getNotes()[0].getContent());
    }

    @Test
    void jsonImportCalculatesTotals() throws Exception {
        assertSameInvoice(readJson(json("\"vatId\": \"DE123456789\",", "")));
    }

    @Test
    void ciiAndUblExportReimportWithSameAmounts() throws Exception {
        Invoice inv = readJson(json("\"vatId\": \"DE123456789\",", ""));
        XmlInvoiceExporter[] exporters = { new CiInvoiceExporter(), new UblInvoiceExporter() };
        // These are the root element names expected for each exporter, in the same order as the
        // exporters array.
        String[] roots = { "CrossIndustryInvoice", "<Invoice" };
        for (int i = 0; i < exporters.length; i++) {
            exporters[i].setProfile(Profile.XRECHNUNG);
            exporters[i].setInvoice(inv);
            String xml = exporters[i].getXml();
            assertTrue(xml.contains(roots[i]), xml);
            assertTrue(xml.contains(Profile.XRECHNUNG.getXmlId()), xml);
            File f = dir.resolve("invoice" + i + ".xml").toFile();
            Files.writeString(f.toPath(), xml, StandardCharsets.UTF_8);
            // Each XML goes to its own file and must be imported with the same amounts and details
            // as the JSON.
            assertSameInvoice(InvoiceImporter.readInvoice(f));
        }
    }

    @Test
    void givenTotalThatDoesNotAddUpIsRejected() throws Exception {
        // A given due amount that matches the computed 1356.00 is accepted. The next call gives
        // 1365.00, which must throw.
        readJson(json("\"vatId\": \"DE123456789\",", ", \"totals\": {\"dueAmount\": 1356.00}"));
        assertThrows(IllegalArgumentException.class,
                () -> readJson(json("\"vatId\": \"DE123456789\",", ", \"totals\": {\"dueAmount\": 1365.00}")));
    }

    @Test
    void germanSellerWithoutTaxNumberIsReported() throws Exception {
        // A seller with a taxId is not reported. Passing "" drops all seller tax identifiers, so
        // the check reports the number as missing.
        assertFalse(SellerTaxNumberCheck.isMissing(readJson(json("\"taxId\": \"12/345/67890\",", ""))));
        assertTrue(SellerTaxNumberCheck.isMissing(readJson(json("", ""))));
    }

    @Test
    void externalEntityIsNotResolved() throws Exception {
        Path secret = dir.resolve("secret.txt");
        Files.writeString(secret, "TOPSECRET");
        Invoice inv = readJson(json("\"vatId\": \"DE123456789\",", ""));
        CiInvoiceExporter exporter = new CiInvoiceExporter();
        exporter.setProfile(Profile.XRECHNUNG);
        exporter.setInvoice(inv);
        // The XML declaration is removed so a new one can be placed before the DOCTYPE. The
        // invoice number is then replaced by a reference to an entity declared as the file's URI.
        String xml = exporter.getXml().replaceFirst("<\\?xml[^>]*\\?>", "")
                .replace("R-2024-17</ram:ID>", "&xxe;</ram:ID>");
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE rsm:CrossIndustryInvoice [<!ENTITY xxe SYSTEM \""
                + secret.toUri() + "\">]>\n" + xml;
        File f = dir.resolve("xxe.xml").toFile();
        Files.writeString(f.toPath(), xml, StandardCharsets.UTF_8);
        Invoice read = InvoiceImporter.readInvoice(f);
        // The import must still succeed with the computed amounts intact.
        assertEquals(0, read.getTotals().getDueAmount().compareTo(1356.00));
        // String.valueOf turns a null number into "null", so a number left empty by the import
        // still passes the check.
        assertFalse(String.valueOf(read.getNumber()).contains("TOPSECRET"));
    }

    String export(XmlInvoiceExporter exporter, Invoice inv) throws Exception {
        exporter.setProfile(Profile.XRECHNUNG);
        exporter.setInvoice(inv);
        return exporter.getXml();
    }

    Invoice readXml(String xml) throws Exception {
        // Every call writes to the same file name and so overwrites the XML of the previous call.
        File f = dir.resolve("invoice.xml").toFile();
        Files.writeString(f.toPath(), xml, StandardCharsets.UTF_8);
        return InvoiceImporter.readInvoice(f);
    }

    @Test
    void lineBrokenCiiAttachmentIsImported() throws Exception {
        String text = "Lieferschein Nr. 4711 vom 1. März 2024, sechs Positionen";
        String base64 = java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        Invoice inv = readJson(json("\"vatId\": \"DE123456789\",", ", \"attachments\": [{\"id\": \"A1\", "
                + "\"filename\": \"a.txt\", \"contentType\": \"text/plain\", \"base64\": \"" + base64 + "\"}]"));
        String xml = export(new CiInvoiceExporter(), inv);
        assertTrue(xml.contains(base64), xml);
        // The base64 text is split after 40 characters by a newline and spaces. The import must
        // ignore this whitespace and return the original bytes.
        Invoice read = readXml(xml.replace(base64, base64.substring(0, 40) + "\n  " + base64.substring(40)));
        assertEquals(text, new String(read.getAttachments()[0].getBinaryObject().getData(), StandardCharsets.UTF_8));
    }

    @Test
    void lineObjectReferencesSurviveUblExport() throws Exception {
        // Two object references are added to the first item only.
        Invoice inv = readJson(json("\"vatId\": \"DE123456789\",", "")
                .replace("\"unit\": \"HUR\",", "\"unit\": \"HUR\", \"objectReferences\": [\"OBJ-1\", \"OBJ-2\"],"));
        LineItem item = readXml(export(new UblInvoiceExporter(), inv)).getItems()[0];
        assertEquals(2, item.getObjectReferences().length);
        assertEquals("OBJ-1", item.getObjectReferences()[0].getId());
        assertEquals("OBJ-2", item.getObjectReferences()[1].getId());
    }

    @Test
    void notSubjectToVatInvoiceReimportsFromCii() throws Exception {
        // With code O on both lines no tax applies, so the reimported due amount must equal the
        // net amount of 1200.00.
        Invoice inv = readJson(json("\"vatId\": \"DE123456789\",", "")
                .replace("\"vatRate\": 19", "\"vatCode\": \"O\"").replace("\"vatRate\": 7", "\"vatCode\": \"O\""));
        Invoice read = readXml(export(new CiInvoiceExporter(), inv));
        assertEquals(0, read.getTotals().getDueAmount().compareTo(1200.00));
        assertEquals("O", read.getTaxBreakdown().getTaxItems()[0].getTaxCodeRate().getCode());
    }
}
