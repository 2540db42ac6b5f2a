/*
 * Tests for the text tools: plain text to PDF with form feeds, wrapped emoji and scripts Courier
 * lacks, an appearance for a right-to-left form field, recovery of glyphs whose ToUnicode map is
 * broken or uses an old Turkish Mac code page, and visual-to-logical Hebrew reordering. Each PDF
 * test either writes a file under the temporary directory and reads it back with PDFBox, or builds
 * a document in memory. The repaired helper stands in for the extraction path of the converters,
 * and LegacyTurkishEncoding.analyze has to run on a document before repaired reads it.
 */
package org.brarilio.tools.commons.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextToolsTest {

    /**
     * Classpath folder of the bundled Liberation fonts that the font helper opens.
     */
    private static final String FONTS = "/org/brarilio/tools/commons/resources/fonts/";

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private static InputStream font(String name) {
        // Returns null when the font is not on the classpath, and then the PDFBox load in the
        // caller fails.
        return TextToolsTest.class.getResourceAsStream(FONTS + name);
    }

    @Test
    void textToPdfBreaksPagesAtFormFeedsAndKeepsTheScripts() throws Exception {
        File pdf = dir.resolve("t.pdf").toFile();
        String turkish = "Merhaba dünya: ığüşöç İĞÜŞÖÇ";
        String greek = "Καλημέρα κόσμε";
        String hebrew = "שלום עולם";
        // The form feed starts a second page and the newlines split the first page into three
        // lines, so the document has exactly two pages.
        new TextToPdf().convertText(turkish + "\n" + greek + "\n" + hebrew + "\fsecond page", pdf);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper second = new PDFTextStripper();
            // With only a start page set, the stripper reads page 2 to the end, which here is just
            // the second page.
            second.setStartPage(2);
            assertEquals("second page", second.getText(doc).strip());
            String text = new PDFTextStripper().getText(doc);
            // Courier alone (no system font covers them) gives '?' for these
            Assumptions.assumeFalse(text.contains("?"), "no system font for Greek and Hebrew");
            assertTrue(text.contains(turkish) && text.contains(greek) && text.contains(hebrew), text);
        }
    }

    @Test
    void bidiFieldGetsAnAppearanceAndKeepsTheLogicalValue() throws Exception {
        String arabic = "مرحبا بالعالم";
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDResources dr = new PDResources();
            dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(dr);
            // A font size of 0 in a default appearance means auto-sized text in PDF forms.
            form.setDefaultAppearance("/Helv 0 Tf 0 g");
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(50, 700, 200, 20));
            widget.setPage(page);
            page.getAnnotations().add(widget);
            form.getFields().add(field);

            // Stores the value in logical order, and apply then builds the widget's normal
            // appearance and returns whether it did.
            BidiFieldAppearance.setValue(field, arabic);
            assertTrue(new BidiFieldAppearance(doc).apply(field));

            // The stored V entry must stay in logical order, whatever order the appearance draws
            // the glyphs in.
            assertEquals(arabic, field.getCOSObject().getString(COSName.V));
            PDAppearanceStream ap = widget.getAppearance().getNormalAppearance().getAppearanceStream();
            assertNotNull(ap);
            String content;
            try (InputStream in = ap.getCOSObject().createInputStream()) {
                content = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            // The appearance must be a marked text-field block (/Tx BMC … EMC) that shows text
            // with at least one Tj.
            assertTrue(content.contains("/Tx BMC") && content.contains("Tj") && content.contains("EMC"), content);
        }
    }

    /** Page text as the converters read it: every glyph through ToUnicodeRepair (and so LegacyTurkishEncoding). */
    private static String repaired(PDDocument doc) throws IOException {
        StringBuilder sb = new StringBuilder();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                // Only the first character code of each position is passed on, so a glyph is
                // repaired from a single code together with its extracted Unicode.
                for (TextPosition t : positions) {
                    sb.append(ToUnicodeRepair.repair(t.getFont(), t.getCharacterCodes()[0], t.getUnicode()));
                }
                // A space follows each string the stripper passes in, which leaves a trailing
                // space; callers strip the result.
                sb.append(' ');
            }
        };
        stripper.getText(doc);
        return sb.toString();
    }

    @Test
    void collapsedToUnicodeIsReadFromTheEmbeddedFont() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // Loaded as a subset-free Type0 font, each character encodes to a two-byte code, which
            // the CMap lines below rely on.
            PDType0Font f = PDType0Font.load(doc, font("LiberationSans-Regular.ttf"), false);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(f, 12);
                cs.newLineAtOffset(50, 700);
                cs.showText("cab bad");
                cs.endText();
            }
            // the fault: a ToUnicode that maps every letter onto the space
            StringBuilder cmap = new StringBuilder("/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /Broken def"
                + " /CMapType 2 def 1 begincodespacerange <0000> <FFFF> endcodespacerange 5 beginbfchar\n");
            // Five characters, matching the "5 beginbfchar" count above; each of them, the space
            // included, is mapped to U+0020.
            for (String c : new String[] {"a", "b", "c", "d", " "}) {
                byte[] code = f.encode(c);
                // Writes the font's two-byte code as a hex source and the space as the target,
                // e.g. a code of 0x00 0x44 gives "<0044> <0020>".
                cmap.append(String.format("<%02X%02X> <0020>%n", code[0], code[1]));
            }
            cmap.append("endbfchar endcmap CMapName currentdict /CMap defineresource pop end end");
            COSStream tu = doc.getDocument().createCOSStream();
            try (OutputStream o = tu.createOutputStream()) {
                o.write(cmap.toString().getBytes(StandardCharsets.US_ASCII));
            }
            f.getCOSObject().setItem(COSName.TO_UNICODE, tu);
            doc.save(out);
        }
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            // Plain extraction follows the broken map and sees only spaces, so the page reads as
            // blank.
            assertTrue(new PDFTextStripper().getText(doc).isBlank());
            // The letters must come back through the repair, which therefore cannot take the text
            // from the ToUnicode map.
            assertEquals("cab bad", repaired(doc).strip());
        }
    }

    private static byte[] macRomanPdf(String[] lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // A TrueType font with Mac Roman encoding: showText turns each character into its Mac
            // Roman byte, so every line has to stay inside that character set.
            PDFont f = PDTrueTypeFont.load(doc, font("LiberationSerif-Regular.ttf"), MacRomanEncoding.INSTANCE);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(f, 11);
                // Sets the 14 pt distance that each newLine moves down.
                cs.setLeading(14);
                cs.newLineAtOffset(40, 750);
                for (String line : lines) {
                    cs.showText(line);
                    cs.newLine();
                }
                cs.endText();
            }
            doc.save(out);
        }
        return out.toByteArray();
    }

    // Turkish letters written with the Mac Roman characters at their Mac Turkish codes
    private static String macTurkish(String s) {
        // Only these six letters are swapped; ü, ö, ç and their capitals are left as written.
        return s.replace('ğ', '\u00A4').replace('ı', '\u203A').replace('İ', '\u2039').replace('Ğ', '\u2044')
            .replace('ş', '\uFB02').replace('Ş', '\uFB01');
    }

    @Test
    void legacyTurkishFontIsRemappedOnlyInTurkishText() throws Exception {
        String[] turkish = {
            "Bu bir deneme metnidir ve içinde çok sayıda Türkçe kelime vardır.",
            "Yazı tipi eski kodlamasıyla yazıldığı için harfler yanlış görünür.",
            "Bu sorun için bir düzeltme gerekir ve bu düzeltme metni okunur kılar.",
            "Daha sonra bütün sayfalar kontrol edilir ve sonuç kaydedilir.",
            "Kağıt, ağaç, dağ, ışık ve sığınak gibi kelimeler de yazılır."};
        String[] faulty = new String[turkish.length];
        for (int i = 0; i < turkish.length; i++) {
            faulty[i] = macTurkish(turkish[i]);
        }
        try (PDDocument doc = Loader.loadPDF(macRomanPdf(faulty))) {
            assertTrue(new PDFTextStripper().getText(doc).contains("yaz\u203Ald\u203A\u00A4\u203A"));
            // Called before repaired, so the remapping of this font shows in the repaired text.
            LegacyTurkishEncoding.analyze(doc);
            String text = repaired(doc);
            assertTrue(text.contains("yazıldığı") && text.contains("Kağıt"), text);
        }
        // the same characters in a text that does not read as Turkish stay as they are
        String[] english = new String[8];
        // Eight lines of English that use the same U+2044, U+203A and U+00A4 characters the
        // Turkish lines contain.
        java.util.Arrays.fill(english, "The fraction\u2044slash and the a\u203Ab c\u00A4d marks stay what the font says they are.");
        try (PDDocument doc = Loader.loadPDF(macRomanPdf(english))) {
            LegacyTurkishEncoding.analyze(doc);
            // With no Turkish reading, U+203A must not be turned into a dotless i.
            assertFalse(repaired(doc).contains("ı"));
        }
    }

    @Test
    void wrappedLineOfEmojiKeepsEveryPairWhole() throws Exception {
        File pdf = dir.resolve("emoji.pdf").toFile();
        // The leading "a" puts every surrogate pair at an odd char offset, so a line break counted
        // in chars instead of code points would fall between the two halves of a pair; 70 emoji
        // make the line wrap.
        String line = "a" + "\uD83D\uDE00".repeat(70);
        new TextToPdf().convertText(line, pdf);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            Assumptions.assumeTrue(text.contains("\uD83D\uDE00"), "no system font for emoji");
            // At least two non-empty lines prove the text was wrapped.
            assertTrue(text.strip().lines().count() > 1, text);
            // Once whitespace is removed the text must equal the input, so no pair was split,
            // dropped or replaced.
            assertEquals(line, text.replaceAll("\\s", ""));
        }
    }

    @Test
    void numberInsideAHebrewPhraseKeepsThePhraseInReadingOrder() {
        // Each Hebrew run is stored in visual order, reversed letter by letter, with a number
        // between the two words.
        String visual = "Ref: \u05DD\u05DC\u05D5\u05E2 2024 \u05DD\u05D5\u05DC\u05E9 end";
        // The Hebrew phrase, number included, is reversed as one unit: each word's letters turn
        // around and the two words swap places, while 2024 and the Latin text stay as they are.
        assertEquals("Ref: \u05E9\u05DC\u05D5\u05DD 2024 \u05E2\u05D5\u05DC\u05DD end", VisualBidi.toLogical(visual));
    }

    @Test
    void bracketsInsideAHebrewPhraseOnALatinLineKeepTheirSides() {
        String visual = "Ref: \u05D2 (\u05D1) \u05D0 end";
        // The letters outside the brackets swap sides, but "(" stays before the bracketed letter
        // and ")" after it.
        assertEquals("Ref: \u05D0 (\u05D1) \u05D2 end", VisualBidi.toLogical(visual));
    }
}
