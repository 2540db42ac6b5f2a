/*
 * Checks the HTML invoice that HtmlGenerator makes from the JSON invoice built by
 * InvoiceRoundTripTest.json. html() writes that JSON with optional extra top-level members, reads
 * it back with InvoiceImporter, generates the HTML and fails if any template placeholder is left
 * in it. The tests search the result for labels chosen by langCode, the DIN 5008 address window,
 * the escaped note text, the account holder line, and the payment QR code, which they decode again
 * with ZXing.
 */
package org.brarilio.tools.commons.einvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

class HtmlGeneratorTest {

    /**
     * Matches a leftover placeholder such as {notes} or {totals_due}: braces around lowercase
     * letters, digits and underscores.
     */
    static final Pattern PLACEHOLDER = Pattern.compile("\\{[a-z0-9_]+\\}");

    @TempDir
    Path dir;

    /** HTML of the invoice of InvoiceRoundTripTest, with extra top-level JSON members. */
    String html(String extra) throws Exception {
        File f = dir.resolve("invoice.json").toFile();
        // extra is appended after the last top-level member of the JSON, so it must begin with a
        // comma.
        Files.writeString(f.toPath(), InvoiceRoundTripTest.json("\"vatId\": \"DE123456789\",", extra),
                StandardCharsets.UTF_8);
        String html = new HtmlGenerator(InvoiceImporter.readInvoice(f)).makeHtml();
        // Any brace placeholder left in the output fails here, and the HTML is shown as the
        // failure message.
        assertFalse(PLACEHOLDER.matcher(html).find(), html);
        return html;
    }

    static void assertContains(String html, String... parts) {
        for (String part : parts) {
            assertTrue(html.contains(part), part + " missing in\n" + html);
        }
    }

    @Test
    void labelsFollowTheLanguageCode() throws Exception {
        String de = html("");
        // The tax line for 19% is based on the 4 x 150.00 = 600,00 item. The note's &, < and >
        // must come out as entities and its line break as <br>.
        assertContains(de, "<html lang=\"de\">", "<h1>Rechnung</h1>", "Rechnungs-Nr.:</label> <span>R-2024-17",
                "Kunde AG", "80331 München", "Beratung", "Steuer 19% auf 600,00 EUR:",
                "<th>Fälliger Betrag:</th><td>1356,00 EUR</td>", "<div class=\"title\">Hinweise und Anmerkungen</div>",
                "Skonto &amp; Rabatt &lt;nur&gt; bis Freitag<br>Zweite Zeile");

        String en = html(", \"langCode\": \"en\"");
        assertContains(en, "<html lang=\"en\">", "<h1>Invoice</h1>", "Invoice no.:</label> <span>R-2024-17",
                "Tax 19% on 600,00 EUR:", "<th>Amount due:</th><td>1356,00 EUR</td>");
        assertFalse(en.contains("Fälliger Betrag"));

        // a language without label file gets the default (German) labels
        assertContains(html(", \"langCode\": \"xx\""), "<html lang=\"de\">", "<th>Fälliger Betrag:</th>");
    }

    @Test
    void din5008WindowModeUsesTheAddressWindowTemplate() throws Exception {
        String din = html(", \"outputOptions\": {\"addressWindowMode\": \"din5008\"}");
        assertContains(din, "<div class=\"return-address\">Muster GmbH \u00b7 Hauptstr. 1 \u00b7 10115 Berlin</div>",
                "<div class=\"address-zone\"><div>Kunde AG</div><div>Marktplatz 5</div><div>80331 München</div></div>",
                "Bitte bei Überweisung angeben: R-2024-17");
        // Without the window mode option, no return address line is produced.
        assertFalse(html("").contains("return-address"));
    }

    @Test
    void paymentQrCodeCarriesTheEpcText() throws Exception {
        Matcher m = Pattern.compile("<img src=\"data:image/png;base64,([^\"]+)\"").matcher(html(""));
        assertTrue(m.find());
        // The base64 payload of the first PNG data URI is decoded into an image and then read as a
        // QR code.
        BufferedImage bim = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
        int w = bim.getWidth();
        int h = bim.getHeight();
        int[] rgb = bim.getRGB(0, 0, w, h, null, 0, w);
        String text = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, rgb)))).getText();
        // The decoded text has newline-separated fields with an empty BIC line, the seller as
        // payee, the IBAN, and the due amount as EUR1356.
        assertEquals("BCD\n002\n1\nSCT\n\nMuster GmbH\nDE02120300000000202051\nEUR1356\n\n\nR-2024-17\n\n", text);

        // no SEPA credit transfer (type 58): no QR code, its block is hidden
        File f = dir.resolve("invoice.json").toFile();
        // Changing the payment type code from 58 to 30 removes the only SEPA credit transfer, so
        // no QR image may be generated.
        Files.writeString(f.toPath(), InvoiceRoundTripTest.json("\"vatId\": \"DE123456789\",", "")
                .replace("\"typeCode\": \"58\"", "\"typeCode\": \"30\""), StandardCharsets.UTF_8);
        String html = new HtmlGenerator(InvoiceImporter.readInvoice(f)).makeHtml();
        assertContains(html, "<div id=\"payment-qr-code\" class=\"hidden\">");
        assertFalse(html.contains("data:image/png"));
    }

    @Test
    void sharedAccountHolderStaysOnTheFirstAccount() throws Exception {
        File f = dir.resolve("invoice.json").toFile();
        // A second method with type 58 and the same account name is added after the first one.
        Files.writeString(f.toPath(), InvoiceRoundTripTest.json("\"vatId\": \"DE123456789\",", "")
                .replace("\"accountName\": \"Muster GmbH\"}", "\"accountName\": \"Muster GmbH\"}, "
                        + "{\"typeCode\": \"58\", \"iban\": \"DE89370400440532013000\", \"accountName\": \"Muster GmbH\"}"),
                StandardCharsets.UTF_8);
        String html = new HtmlGenerator(InvoiceImporter.readInvoice(f)).makeHtml();
        assertContains(html, "<div class=\"accountName\"><label>Kontoinhaber:</label> <span>Muster GmbH</span></div>",
                "DE89370400440532013000");
    }

    @Test
    void placeholderTextInInvoiceDataStaysAsItIs() throws Exception {
        // The invoice is built here instead of through html(), because the expected output
        // deliberately contains brace text that html()'s placeholder check would reject.
        File f = dir.resolve("invoice.json").toFile();
        Files.writeString(f.toPath(), InvoiceRoundTripTest.json("\"vatId\": \"DE123456789\",", "")
                .replace("30 Tage netto", "30 Tage netto, siehe {notes} und {totals_due}"), StandardCharsets.UTF_8);
        Invoice invoice = InvoiceImporter.readInvoice(f);
        // The run is cut off after 10 seconds, so a substitution that keeps finding the
        // placeholders brought in by the data fails the test instead of hanging it.
        String html = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new HtmlGenerator(invoice).makeHtml());
        // The brace text must appear unchanged in the output, while the real due amount is still
        // filled in.
        assertContains(html, "30 Tage netto, siehe {notes} und {totals_due}", "<th>Fälliger Betrag:</th><td>1356,00 EUR</td>");
    }
}
