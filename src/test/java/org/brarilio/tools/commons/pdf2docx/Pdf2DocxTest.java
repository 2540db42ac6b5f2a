/*
 * Builds small PDFs in memory with PDFBox, converts each with Pdf2Docx.convert and checks the
 * parts of the resulting .docx package as raw XML strings. pdf turns one Drawing callback per page
 * into a letter-size document. save writes that document to the JUnit temporary directory and
 * closes it. convert runs the conversion, makes POI open the output and returns every zip entry by
 * name. The tests then search document.xml, headers, footers, numbering, styles, relationships and
 * the font table for headings, lists, tables, rules, images, page ranges, outline bookmarks,
 * encryption, embedded fonts, annotations, charts and right-to-left text.
 */
package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PDF to Word end to end through {@link Pdf2Docx#convert}, on PDFs the tests draw. */
class Pdf2DocxTest {

    @TempDir
    File dir;

    private static final PDType1Font HELV = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font HELV_BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    /**
     * Draws one page's content; pdf calls it with that page's content stream already open and
     * closes the stream afterwards.
     */
    private interface Drawing {
        void draw(PDDocument doc, PDPageContentStream cs) throws Exception;
    }

    private static void text(PDPageContentStream cs, PDFont font, float size, float x, float y, String s)
            throws Exception {
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    /**
     * Each Drawing gets its own LETTER page, in argument order, and its content stream is closed
     * before the next page starts. The caller owns the returned document and must close it, which
     * save does.
     */
    private static PDDocument pdf(Drawing... pages) throws Exception {
        PDDocument doc = new PDDocument();
        for (Drawing d : pages) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                d.draw(doc, cs);
            }
        }
        return doc;
    }

    private File save(PDDocument doc, String name) throws Exception {
        File f = new File(dir, name);
        // try (doc) closes the document once it is saved, so it cannot be used again after being
        // passed to save.
        try (doc) {
            doc.save(f);
        }
        return f;
    }

    /** Converts the PDF; every part of the result, which POI must open. */
    private Map<String, byte[]> convert(Pdf2Docx conv, File pdf) throws Exception {
        // The output goes beside the input with .pdf replaced by .docx, so two inputs with the
        // same name would overwrite each other's output.
        File out = new File(dir, pdf.getName().replace(".pdf", ".docx"));
        // The converter's scratch files go into the same temporary directory, which JUnit deletes
        // after the test.
        conv.setTempDir(dir);
        conv.convert(pdf, out);
        // Opening the output with POI and requiring at least one body element fails the test on a
        // package POI cannot parse or on an empty body.
        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(out))) {
            assertFalse(docx.getBodyElements().isEmpty());
        }
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipFile zip = new ZipFile(out)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Each entry is read in full while the zip is open, so the map stays usable after
                // it closes.
                parts.put(e.getName(), zip.getInputStream(e).readAllBytes());
            }
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        // Fails with the list of part names when the part is missing, then decodes the part as
        // UTF-8.
        assertNotNull(parts.get(name), name + " in " + parts.keySet());
        return new String(parts.get(name), StandardCharsets.UTF_8);
    }

    private static int count(String s, String what) {
        int n = 0;
        // The search restarts one character after each hit, so overlapping matches count:
        // count("aaa", "aa") is 2.
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Three body lines shared by several fixtures; the assertions look for their wording, such as
     * The committee met.
     */
    private static final String[] BODY = {
        "The committee met on Tuesday to review the accounts of the past quarter and",
        "found them in good order, with every receipt filed and every payment approved",
        "by the treasurer before the end of the month.",
    };

    /**
     * Baselines: heading at 720, body at 690, 676 and 662, rule at 650, list at 630, 616 and 602,
     * so the rule separates the body from the list.
     */
    private static void letter(PDDocument doc, PDPageContentStream cs) throws Exception {
        text(cs, HELV_BOLD, 20, 72, 720, "Quarterly Letter");
        for (int i = 0; i < 3; i++) {
            text(cs, HELV, 11, 72, 690 - 14 * i, BODY[i]);
        }
        cs.moveTo(72, 650);
        cs.lineTo(522, 650);
        cs.stroke();
        text(cs, HELV, 11, 72, 630, "1. Approve the minutes");
        text(cs, HELV, 11, 72, 616, "2. Elect the board");
        text(cs, HELV, 11, 72, 602, "3. Close the meeting");
        cs.setLineWidth(0.75f);
        // Four horizontal lines at 560, 540, 520 and 500 and four vertical ones at x 72, 222, 372
        // and 522 form a 3 x 3 grid of 150 x 20 pt cells; all eight segments join one path, and
        // the single stroke after the loops draws them at 0.75 pt.
        for (int r = 0; r < 4; r++) {
            cs.moveTo(72, 560 - 20 * r);
            cs.lineTo(522, 560 - 20 * r);
        }
        for (int c = 0; c < 4; c++) {
            cs.moveTo(72 + 150 * c, 560);
            cs.lineTo(72 + 150 * c, 500);
        }
        cs.stroke();
        String[][] cells = {{"Item", "Budget", "Spent"}, {"Roof", "1200", "900"}, {"Paint", "300", "310"}};
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Each cell's text starts 6 pt inside its left edge and 14 pt below its top: row 0
                // at baseline 546, row 2 at 506.
                text(cs, HELV, 10, 78 + 150 * c, 546 - 20 * r, cells[r][c]);
            }
        }
    }

    @Test
    void letterBecomesHeadingTextRuleNumberedListAndTable() throws Exception {
        Map<String, byte[]> parts = convert(new Pdf2Docx(), save(pdf(Pdf2DocxTest::letter), "letter.pdf"));
        String xml = text(parts, "word/document.xml");
        assertTrue(xml.contains("<w:pStyle w:val=\"Heading1\"/>") && xml.contains("Quarterly Letter"));
        assertTrue(xml.contains("The committee met") && xml.contains("Elect the board"));
        // The 1., 2. and 3. lines must become a numbered list whose format in numbering.xml is
        // decimal.
        assertTrue(xml.contains("<w:numPr>") && text(parts, "word/numbering.xml").contains("w:numFmt w:val=\"decimal\""));
        // The grid must become one table of nine cells with its lines as cell borders, while only
        // the rule at 650 stays a drawing shape.
        assertEquals(1, count(xml, "<w:tbl>"));
        assertEquals(9, count(xml, "<w:tc>"));
        assertEquals(1, count(xml, "<wps:wsp>"), "the rule between the text and the list");
        assertTrue(xml.contains("1200") && xml.contains("<w:tcBorders><w:top w:val=\"single\""));
        assertTrue(text(parts, "word/styles.xml").contains("w:styleId=\"Heading1\""));
    }

    /** A square of two colours, {@code px} pixels wide. */
    private static BufferedImage picture(int px) {
        // An orange square with a blue circle half its width centred in it; for 120 px the circle
        // spans 30 to 90.
        BufferedImage bi = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, px, px);
        g.setColor(Color.BLUE);
        g.fillOval(px / 4, px / 4, px / 2, px / 2);
        g.dispose();
        return bi;
    }

    @Test
    void imagePagesAndFixedAndRasterModes() throws Exception {
        // a page that is one picture, a page of vector art only (rendered), a page of text
        Map<String, byte[]> parts = convert(new Pdf2Docx(), save(pdf((doc, cs) -> {
            // The one image covers the whole 612 x 792 page, so the page must convert to a single
            // picture stored as a single media part.
            cs.drawImage(LosslessFactory.createFromImage(doc, picture(120)), 0, 0, 612, 792);
        }), "picture.pdf"));
        assertEquals(1, count(text(parts, "word/document.xml"), "<pic:pic>"));
        assertEquals(1, parts.keySet().stream().filter(n -> n.startsWith("word/media/")).count());

        Pdf2Docx raster = new Pdf2Docx();
        // At 36 dpi a letter page renders to 306 x 396 pixels (612 / 72 * 36), which keeps the
        // rendered page small.
        raster.setFallbackDpi(36);
        parts = convert(raster, save(pdf((doc, cs) -> {
            for (int i = 0; i < 12; i++) {
                // Twelve filled bars and no text; red 20*i reaches 220 and blue 200 - 15*i falls
                // to 35, both inside 0 to 255, so Color accepts them.
                cs.setNonStrokingColor(new Color(20 * i, 90, 200 - 15 * i));
                cs.addRect(60 + 40 * i, 200 + 25 * i, 30, 200);
                cs.fill();
            }
        }), "art.pdf"));
        String xml = text(parts, "word/document.xml");
        // A page of vector art alone has to come out as one rendered picture.
        assertEquals(1, count(xml, "<pic:pic>"), "the rendered page");

        Pdf2Docx fixed = new Pdf2Docx();
        // FIXED layout places text in positioned frames, so the letter's grid must not come out as
        // a table.
        fixed.setLayoutMode(Pdf2Docx.LayoutMode.FIXED);
        fixed.setFallbackDpi(36);
        xml = text(convert(fixed, save(pdf(Pdf2DocxTest::letter), "fixed.pdf")), "word/document.xml");
        assertTrue(xml.contains("<w:framePr") && xml.contains("Quarterly Letter") && !xml.contains("<w:tbl>"));
    }

    /** Three titled pages with a "Page n" footer; the outline points at pages 2 and 3. */
    private static PDDocument chapters() throws Exception {
        String[] titles = {"Accounts", "Repairs", "Elections"};
        Drawing[] pages = new Drawing[3];
        for (int p = 0; p < 3; p++) {
            // n is a fresh variable for each iteration, so each lambda captures its own page
            // number; p itself changes and cannot be captured.
            int n = p + 1;
            // Title at baseline 720, the body below it, and a 9 pt line at y 40 that differs
            // between pages only in its number.
            pages[p] = (doc, cs) -> {
                text(cs, HELV_BOLD, 16, 72, 720, titles[n - 1]);
                for (int i = 0; i < 3; i++) {
                    text(cs, HELV, 11, 72, 690 - 14 * i, BODY[i]);
                }
                text(cs, HELV, 9, 290, 40, "Page " + n);
            };
        }
        PDDocument doc = pdf(pages);
        PDDocumentOutline outline = new PDDocumentOutline();
        // The loop starts at 1, so only the second and third pages get entries: bookmark 0 points
        // at Repairs and bookmark 1 at Elections.
        for (int p = 1; p < 3; p++) {
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle(titles[p]);
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(doc.getPage(p));
            item.setDestination(dest);
            outline.addLast(item);
        }
        doc.getDocumentCatalog().setDocumentOutline(outline);
        return doc;
    }

    @Test
    void runningFooterAndOutlineBookmarks() throws Exception {
        Map<String, byte[]> parts = convert(new Pdf2Docx(), save(chapters(), "chapters.pdf"));

        // Picks a footer part holding a PAGE field; orElse("") turns a missing one into a failure
        // of the next assertion, which prints the empty footer.
        String footer = parts.keySet().stream().filter(n -> n.matches("word/footer\\d+\\.xml"))
                .map(n -> text(parts, n)).filter(x -> x.contains(" PAGE ")).findFirst().orElse("");
        assertTrue(footer.contains("<w:instrText xml:space=\"preserve\"> PAGE </w:instrText>")
                && footer.contains("Page "), footer);
        String xml = text(parts, "word/document.xml");
        assertFalse(xml.contains(">Page 2<"), "the folio leaves the body");
        // each bookmark opens the page its entry points at, just before that page's title
        assertTrue(xml.indexOf("\"_p2w_page1\"") < xml.indexOf("\"p2w_bm0\"")
                && xml.indexOf("\"p2w_bm0\"") < xml.indexOf(">Repairs<")
                && xml.indexOf("\"_p2w_page2\"") < xml.indexOf("\"p2w_bm1\"")
                && xml.indexOf("\"p2w_bm1\"") < xml.indexOf(">Elections<"));
    }

    @Test
    void pageRangeFromPageTwoKeepsPrintedNumbersAndRunningFooter() throws Exception {
        Pdf2Docx conv = new Pdf2Docx();
        // Pages count from 1, so 2 to 3 drops the first page and converts the other two.
        conv.setFirstPage(2);
        conv.setLastPage(3);
        Map<String, byte[]> parts = convert(conv, save(chapters(), "range.pdf"));
        String xml = text(parts, "word/document.xml");
        String rels = text(parts, "word/_rels/document.xml.rels");
        // one section per page: it starts at the page's printed number and shows the PAGE footer
        Matcher sect = Pattern.compile("<w:sectPr>.*?</w:sectPr>").matcher(xml);
        // The reluctant pattern matches one sectPr at a time in document order; each one's default
        // footer reference is followed through document.xml.rels to its footer part.
        for (int printed = 2; printed <= 3; printed++) {
            assertTrue(sect.find(), xml);
            String sp = sect.group();
            assertTrue(sp.contains("<w:pgNumType w:start=\"" + printed + "\"/>"), sp);
            Matcher ref = Pattern.compile("<w:footerReference w:type=\"default\" r:id=\"(\\w+)\"").matcher(sp);
            assertTrue(ref.find(), sp);
            Matcher target = Pattern.compile("Id=\"" + ref.group(1) + "\"[^>]*Target=\"([^\"]+)\"").matcher(rels);
            assertTrue(target.find(), rels);
            assertTrue(text(parts, "word/" + target.group(1)).contains(" PAGE "), "page " + printed + ": " + sp);
        }
        // No third section: exactly one per converted page.
        assertFalse(sect.find(), xml);
    }

    @Test
    void embeddedTrueTypeFontBecomesObfuscatedFontPart() throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.LETTER);
        doc.addPage(page);
        try (InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf");
                PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            // The face is loaded as a Type 0 font from the bundled Liberation Sans file, so the
            // PDF carries an embedded TrueType program for the converter to copy.
            PDFont font = PDType0Font.load(doc, ttf);
            for (int i = 0; i < 3; i++) {
                text(cs, font, 11, 72, 700 - 14 * i, BODY[i]);
            }
        }
        Map<String, byte[]> parts = convert(new Pdf2Docx(), save(doc, "font.pdf"));
        String table = text(parts, "word/fontTable.xml");
        // The font table entry names a relationship id and a GUID key in braces; that relationship
        // must point at a .odttf part.
        Matcher m = Pattern.compile("<w:embed\\w+ r:id=\"(rId\\d+)\" w:fontKey=\"\\{([0-9A-F-]+)\\}\"/>").matcher(table);
        assertTrue(m.find(), table);
        Matcher target = Pattern.compile("Id=\"" + m.group(1) + "\" Type=\"[^\"]+/font\" Target=\"([^\"]+\\.odttf)\"")
                .matcher(text(parts, "word/_rels/fontTable.xml.rels"));
        assertTrue(target.find());
        // Cloned, so unmasking does not change the byte array held in parts.
        byte[] odttf = parts.get("word/" + target.group(1)).clone();
        // A plain TrueType file begins with the version bytes 00 01 00 00; the stored part must
        // not.
        assertFalse(odttf[0] == 0 && odttf[1] == 1 && odttf[2] == 0 && odttf[3] == 0, "obfuscated");
        // The key is the GUID's 32 hex digits, which is 16 bytes.
        String key = m.group(2).replace("-", "");
        // Only the first 32 bytes are masked. Byte i is XORed with key byte 15 - i % 16, counting
        // from the end of the hex string: i = 0 and i = 16 use digits 30 to 31, and i = 15 uses
        // digits 0 to 1.
        for (int i = 0; i < 32; i++) {
            odttf[i] ^= (byte) Integer.parseInt(key.substring(30 - 2 * (i % 16), 32 - 2 * (i % 16)), 16);
        }
        // Once unmasked, the TrueType version bytes must reappear.
        assertTrue(odttf[0] == 0 && odttf[1] == 1 && odttf[2] == 0 && odttf[3] == 0, "a TrueType face under the key");
        assertTrue(text(parts, "word/document.xml").contains("The committee met"));
    }

    @Test
    void encryptedPdfNeedsItsPassword() throws Exception {
        PDDocument doc = pdf(Pdf2DocxTest::letter);
        // The owner and user passwords differ; setPassword below supplies the user password.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
        policy.setEncryptionKeyLength(128);
        doc.protect(policy);
        File f = save(doc, "locked.pdf");
        // Without the password, the PDF cannot be loaded, and convert lets the
        // InvalidPasswordException reach the caller.
        assertThrows(InvalidPasswordException.class, () -> new Pdf2Docx().convert(f, new File(dir, "x.docx")));
        Pdf2Docx conv = new Pdf2Docx();
        conv.setPassword("secret");
        assertTrue(text(convert(conv, f), "word/document.xml").contains("Quarterly Letter"));
    }

    @Test
    void bandedRunningHeaderIsPaintedInTheHeaderOnly() throws Exception {
        // A band of colour 1F4E79 across the top 62 pt of the page, from y 730 to the 792 edge,
        // with a 40 pt picture at (24, 741) and a white title at baseline 755 inside it.
        Drawing page = (doc, cs) -> {
            cs.setNonStrokingColor(new Color(0x1F, 0x4E, 0x79));
            cs.addRect(0, 730, 612, 62);
            cs.fill();
            cs.drawImage(LosslessFactory.createFromImage(doc, picture(40)), 24, 741, 40, 40);
            cs.setNonStrokingColor(Color.WHITE);
            text(cs, HELV_BOLD, 18, 80, 755, "Harbour Board Review");
            cs.setNonStrokingColor(Color.BLACK);
            for (int i = 0; i < 3; i++) {
                text(cs, HELV, 11, 72, 690 - 14 * i, BODY[i]);
            }
        };
        // The same drawing on three pages makes the band repeat, which is what must move it into
        // header1.xml.
        Map<String, byte[]> parts = convert(new Pdf2Docx(), save(pdf(page, page, page), "banded.pdf"));
        String header = text(parts, "word/header1.xml");
        assertTrue(header.contains("1F4E79") && header.contains("<pic:pic>")
                && header.contains("Harbour Board Review"), header);
        String xml = text(parts, "word/document.xml");
        assertTrue(xml.contains("The committee met") && !xml.contains("1F4E79"), "the band stays out of the body");
    }

    @Test
    void ruleUnderHeadingBecomesItsBottomBorderAndAFarRuleStaysOneShape() throws Exception {
        Map<String, byte[]> parts = convert(new Pdf2Docx(), save(pdf((doc, cs) -> {
            text(cs, HELV_BOLD, 18, 72, 720, "Annual Report");
            cs.setLineWidth(1.5f);
            // The rule sits 5 pt below the heading baseline at 720 and is 1.5 pt wide; Word border
            // sizes are in eighths of a point, so it becomes w:sz 12.
            cs.moveTo(72, 715);
            cs.lineTo(460, 715);
            cs.stroke();
            for (int i = 0; i < 3; i++) {
                text(cs, HELV, 11, 72, 690 - 14 * i, BODY[i]);
            }
            cs.setLineWidth(1);
            // The second rule at 639 lies between the last body line at 662 and the closing line
            // at 600, away from any heading, so it must remain a shape.
            cs.moveTo(72, 639);
            cs.lineTo(460, 639);
            cs.stroke();
            text(cs, HELV, 11, 72, 600, "Signed by the secretary.");
        }), "rules.pdf"));
        String xml = text(parts, "word/document.xml");
        int at = xml.indexOf(">Annual Report<");
        // The XML from the start of the title's paragraph up to the title text, which is where its
        // pStyle and pBdr appear.
        String heading = xml.substring(xml.lastIndexOf("<w:p>", at), at);
        assertTrue(heading.contains("<w:pStyle w:val=\"Heading1\"/>")
                && heading.contains("<w:pBdr><w:bottom w:val=\"single\" w:sz=\"12\""), heading);
        assertEquals(1, count(xml, "<wps:wsp>"), "the rule 20 pt from the text");
    }

    @Test
    void squareAnnotationBecomesPictureAtItsPlace() throws Exception {
        PDDocument doc = pdf((d, cs) -> {
            for (int i = 0; i < 3; i++) {
                text(cs, HELV, 11, 72, 700 - 14 * i, BODY[i]);
            }
        });
        PDAppearanceStream ap = new PDAppearanceStream(doc);
        // The appearance is drawn in its own 150 x 40 box: a red outline inset 1 pt, and the word
        // REVIEWED.
        ap.setBBox(new PDRectangle(150, 40));
        ap.setResources(new PDResources());
        try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
            cs.setStrokingColor(Color.RED);
            cs.addRect(1, 1, 148, 38);
            cs.stroke();
            text(cs, HELV, 14, 8, 15, "REVIEWED");
        }
        PDAnnotationSquare square = new PDAnnotationSquare();
        // The rectangle at (300, 450), 150 x 40, places the appearance on a page whose own content
        // is only the three body lines.
        square.setRectangle(new PDRectangle(300, 450, 150, 40));
        square.setAppearance(new PDAppearanceDictionary());
        square.getAppearance().setNormalAppearance(ap);
        doc.getPage(0).getAnnotations().add(square);
        String xml = text(convert(new Pdf2Docx(), save(doc, "square.pdf")), "word/document.xml");
        // Word offsets and sizes are in EMU, 12700 per point: 300 pt is 3810000, 302 pt is
        // 3835400, and 150 x 40 pt is 1905000 x 508000.
        assertEquals(1, count(xml, "<pic:pic>"), xml);
        // 300 pt from the left, 792 - 490 = 302 pt from the top, 150 x 40 pt
        assertTrue(xml.contains("<wp:posOffset>3810000</wp:posOffset></wp:positionH><wp:positionV relativeFrom=\"page\">"
                + "<wp:posOffset>3835400</wp:posOffset></wp:positionV><wp:extent cx=\"1905000\" cy=\"508000\"/>"), xml);
    }

    @Test
    void barChartWithAxesAndLabelsBecomesOneFigure() throws Exception {
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May"};
        Map<String, byte[]> parts = convert(new Pdf2Docx(), save(pdf((doc, cs) -> {
            for (int i = 0; i < 3; i++) {
                text(cs, HELV, 11, 72, 720 - 14 * i, BODY[i]);
            }
            // Axes: a vertical one at x 100 from y 480 to 640, and a horizontal one at y 480 from
            // x 100 to 400.
            cs.moveTo(100, 640);
            cs.lineTo(100, 480);
            cs.stroke();
            cs.moveTo(100, 480);
            cs.lineTo(400, 480);
            cs.stroke();
            // Five bars 40 pt wide, one every 57 pt from x 115, with heights from 40 to 100 in
            // steps of 15, so the last spans 343 to 383, inside the axis. Each bar has its value
            // in white inside it and its month label below the axis at 468.
            for (int i = 0; i < 5; i++) {
                cs.setNonStrokingColor(Color.BLUE);
                cs.addRect(115 + 57 * i, 480, 40, 40 + 15 * i);
                cs.fill();
                cs.setNonStrokingColor(Color.WHITE);
                text(cs, HELV, 9, 125 + 57 * i, 485, String.valueOf(40 + 15 * i));
                cs.setNonStrokingColor(Color.BLACK);
                text(cs, HELV, 9, 125 + 57 * i, 468, months[i]);
            }
            // The caption sits below the chart and must stay body text.
            text(cs, HELV, 10, 100, 445, "Figure 1. Monthly sales in units.");
        }), "chart.pdf"));
        String xml = text(parts, "word/document.xml");
        assertEquals(1, count(xml, "<pic:pic>"), xml);
        assertEquals(0, count(xml, "<wps:wsp>"), "the bars are in the picture, not also shapes");
        assertTrue(xml.contains("Figure 1. Monthly sales") && xml.contains("The committee met"));
        // The month labels at both ends and two of the bar values must exist only in the picture.
        for (String label : new String[] {"Jan", "May", "55", "100"}) {
            assertFalse(xml.contains(label), label + " is in the figure, not a body paragraph");
        }
    }

    @Test
    void letterSpacedHebrewWordComesOutInReadingOrder() throws Exception {
        // The letters, written as escapes in logical order, which is the order the output must
        // contain.
        String word = "\u05D9\u05E8\u05D5\u05E9\u05DC\u05D9\u05DD";
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDRectangle.LETTER);
        doc.addPage(page);
        try (InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf");
                PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            PDFont font = PDType0Font.load(doc, ttf);
            // drawn left to right, one glyph at a time with even 4 pt gaps: the last letter first
            float x = 72;
            // k runs from the last letter down, so the leftmost glyph is the word's final letter;
            // x advances by the glyph width in thousandths times 14 pt, plus the 4 pt gap.
            for (int k = word.length() - 1; k >= 0; k--) {
                String glyph = String.valueOf(word.charAt(k));
                text(cs, font, 14, x, 700, glyph);
                x += font.getStringWidth(glyph) / 1000 * 14 + 4;
            }
        }
        String xml = text(convert(new Pdf2Docx(), save(doc, "spaced.pdf")), "word/document.xml");
        // The converter must join the separate glyphs and put them back into the escape string's
        // order.
        assertTrue(xml.contains(word), xml);
    }
}
