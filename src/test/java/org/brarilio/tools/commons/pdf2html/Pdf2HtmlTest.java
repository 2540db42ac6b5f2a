package org.brarilio.tools.commons.pdf2html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class Pdf2HtmlTest {

    @TempDir
    File dir;

    /**
     * Page 1: text in an embedded TrueType font and in Helvetica, a filled rectangle, a dashed
     * line, an image, a URI link, a link to page 2 and a text field; page 2: text. The outline
     * points at page 2, 300pt from the bottom.
     */
    private File sample() throws IOException {
        File file = new File(dir, "sample.pdf");
        try (PDDocument doc = new PDDocument();
                InputStream ttf = PDDocument.class.getResourceAsStream(
                        "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            PDFont sans = PDType0Font.load(doc, ttf);
            PDFont helv = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPage p1 = new PDPage(PDRectangle.A4);
            PDPage p2 = new PDPage(PDRectangle.A4);
            doc.addPage(p1);
            doc.addPage(p2);
            BufferedImage bim = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 40; x++) {
                    bim.setRGB(x, y, new Color(x * 6, y * 8, 120).getRGB());
                }
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, p1)) {
                text(cs, sans, 72, 760, "Embedded Sample");
                text(cs, helv, 72, 720, "Helvetica Line");
                cs.setNonStrokingColor(Color.RED);
                cs.addRect(72, 600, 120, 60);
                cs.fill();
                cs.setStrokingColor(Color.BLUE);
                cs.setLineWidth(2);
                cs.setLineDashPattern(new float[] {6, 3}, 0);
                cs.moveTo(72, 580);
                cs.lineTo(400, 580);
                cs.stroke();
                cs.drawImage(LosslessFactory.createFromImage(doc, bim), 250, 600, 80, 60);
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, p2)) {
                text(cs, sans, 72, 500, "Chapter Two");
            }
            PDPageXYZDestination dest = new PDPageXYZDestination();
            dest.setPage(p2);
            dest.setTop(542);
            PDAnnotationLink uri = new PDAnnotationLink();
            uri.setRectangle(new PDRectangle(72, 750, 200, 30));
            PDActionURI action = new PDActionURI();
            action.setURI("https://example.org/");
            uri.setAction(action);
            PDAnnotationLink internal = new PDAnnotationLink();
            internal.setRectangle(new PDRectangle(72, 710, 200, 30));
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(dest);
            internal.setAction(goTo);
            p1.getAnnotations().add(uri);
            p1.getAnnotations().add(internal);

            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDResources dr = new PDResources();
            dr.put(COSName.getPDFName("Helv"), helv);
            form.setDefaultResources(dr);
            form.setDefaultAppearance("/Helv 10 Tf 0 g");
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            form.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(72, 400, 200, 20));
            widget.setPage(p1);
            p1.getAnnotations().add(widget);
            field.setValue("Jane");

            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Chapter Two");
            item.setDestination(dest);
            outline.addLast(item);
            doc.getDocumentCatalog().setDocumentOutline(outline);
            doc.save(file);
        }
        return file;
    }

    private static void text(PDPageContentStream cs, PDFont font, float x, float y, String s) throws IOException {
        cs.beginText();
        cs.setFont(font, 20);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    @Test
    void convertsTextVectorsImagesLinksFormAndOutline() throws Exception {
        File pdf = sample();
        File out = new File(dir, "out.html");
        Pdf2Html conv = new Pdf2Html();
        conv.setShowOutline(true);
        conv.setDetectTables(true);
        conv.convert(pdf, out);
        String html = Files.readString(out.toPath());
        assertTrue(html.contains(".dst{"), "base.css in the head");
        assertTrue(Pattern.compile("@font-face\\{font-family:\"f\\d+\";src:url\\(data:font/woff;base64,[^)]+\\) format\\(\"woff\"\\)")
                .matcher(html).find(), html);
        assertTrue(Pattern.compile("class=\"c\\d+ t\"[^>]*>Embedded Sample<").matcher(html).find(), html);
        assertTrue(Pattern.compile("class=\"c\\d+ t\"[^>]*>Helvetica Line<").matcher(html).find(), html);
        assertTrue(Pattern.compile("<svg class=\"vec\"[^>]*>.*fill=\"#ff0000\".*stroke-dasharray=\"8,4\"")
                .matcher(html).find(), html);
        assertTrue(html.contains("<img class=\"im\" src=\"data:image/"), html);
        assertTrue(html.contains("<a class=\"lnk\" href=\"https://example.org/\""), html);
        assertTrue(html.contains("<input class=\"fld\" type=\"text\" name=\"name\""), html);
        // outline entry and internal link both point at one anchor on page 2, 300pt = 400px down
        Matcher toc = Pattern.compile("<nav class=\"toc\">.*?<a href=\"#([^\"]+)\">Chapter Two</a>").matcher(html);
        assertTrue(toc.find(), html);
        assertEquals("p1_400", toc.group(1));
        assertTrue(html.contains("<a class=\"lnk\" href=\"#p1_400\""), html);
        assertTrue(html.contains("<a class=\"dst\" id=\"p1_400\" style=\"top:400px\"></a>"), html);

        File out2 = new File(dir, "ext.html");
        conv.setSelfContained(false);
        conv.convert(pdf, out2);
        File assets = new File(dir, "ext_assets");
        assertTrue(Files.readString(new File(assets, "styles.css").toPath()).contains(".dst{"));
        String[] fonts = assets.list((d, n) -> n.matches("f\\d+\\.woff"));
        assertNotNull(fonts);
        assertTrue(fonts.length > 0, Arrays.toString(assets.list()));
        assertTrue(Files.readString(out2.toPath()).contains("href=\"ext_assets/styles.css\""));
    }

    @Test
    void substituteFaceIsCutDownToTheDrawnGlyphs() throws Exception {
        File pdf = new File(dir, "helv.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                text(cs, new PDType1Font(Standard14Fonts.FontName.HELVETICA), 72, 700, "Hello");
            }
            doc.save(pdf);
        }
        File out = new File(dir, "helv.html");
        Pdf2Html conv = new Pdf2Html();
        conv.setEmbedSubstituteFonts(true);
        conv.convert(pdf, out);
        String html = Files.readString(out.toPath());
        assertTrue(Pattern.compile("class=\"c\\d+ t\"[^>]*>Hello<").matcher(html).find(), html);
        TrueTypeFont face = face(html, "f0");
        // .notdef, H, e, l, o and the space glyph
        assertEquals(6, face.getNumberOfGlyphs());
        assertTrue(face.getUnicodeCmapLookup().getGlyphId('H') > 0);
        assertTrue(face.getUnicodeCmapLookup().getGlyphId('o') > 0);
    }

    /**
     * Type 3 font: "A" a triangle, "B" a rectangle, "C" an inline image, and "A.sc" (text "A"
     * too) a small square.
     */
    public static File type3Sample(File dir) throws IOException {
        File file = new File(dir, "t3.pdf");
        try (PDDocument doc = new PDDocument()) {
            COSDictionary procs = new COSDictionary();
            procs.setItem(COSName.A, charProc(doc, "700 0 d0 100 0 m 350 700 l 600 0 l h f"));
            procs.setItem(COSName.B, charProc(doc, "700 0 d0 100 0 500 700 re f"));
            byte[] head = "700 0 d0 q 500 0 0 700 100 0 cm BI /W 2 /H 2 /CS /RGB /BPC 8 ID ".getBytes(StandardCharsets.US_ASCII);
            byte[] img = {(byte) 200, 10, 10, 10, (byte) 200, 10, 10, 10, (byte) 200, 90, 90, 90};
            byte[] tail = " EI Q".getBytes(StandardCharsets.US_ASCII);
            byte[] c = new byte[head.length + img.length + tail.length];
            System.arraycopy(head, 0, c, 0, head.length);
            System.arraycopy(img, 0, c, head.length, img.length);
            System.arraycopy(tail, 0, c, head.length + img.length, tail.length);
            procs.setItem(COSName.C, charProc(doc, c));
            procs.setItem(COSName.getPDFName("A.sc"), charProc(doc, "700 0 d0 100 0 300 300 re f"));
            COSDictionary font = new COSDictionary();
            font.setItem(COSName.TYPE, COSName.FONT);
            font.setItem(COSName.SUBTYPE, COSName.TYPE3);
            font.setItem(COSName.FONT_BBOX, numbers(0, 0, 1000, 1000));
            font.setItem(COSName.FONT_MATRIX, numbers(0.001f, 0, 0, 0.001f, 0, 0));
            font.setItem(COSName.CHAR_PROCS, procs);
            COSDictionary enc = new COSDictionary();
            enc.setItem(COSName.TYPE, COSName.ENCODING);
            COSArray diff = new COSArray();
            diff.add(COSInteger.get(65));
            diff.add(COSName.A);
            diff.add(COSName.B);
            diff.add(COSName.C);
            diff.add(COSName.getPDFName("A.sc"));
            enc.setItem(COSName.DIFFERENCES, diff);
            font.setItem(COSName.ENCODING, enc);
            font.setInt(COSName.FIRST_CHAR, 65);
            font.setInt(COSName.LAST_CHAR, 68);
            font.setItem(COSName.WIDTHS, numbers(700, 700, 700, 700));
            font.setItem(COSName.RESOURCES, new COSDictionary());
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            page.setResources(new PDResources());
            COSName name = page.getResources().add(new PDType3Font(font));
            page.getCOSObject().setItem(COSName.CONTENTS,
                    charProc(doc, "BT /" + name.getName() + " 20 Tf 72 700 Td (ABCD) Tj ET"));
            doc.save(file);
        }
        return file;
    }

    private static COSStream charProc(PDDocument doc, String ops) throws IOException {
        return charProc(doc, ops.getBytes(StandardCharsets.US_ASCII));
    }

    private static COSStream charProc(PDDocument doc, byte[] ops) throws IOException {
        COSStream s = doc.getDocument().createCOSStream();
        try (OutputStream o = s.createOutputStream()) {
            o.write(ops);
        }
        return s;
    }

    private static COSArray numbers(float... v) {
        COSArray a = new COSArray();
        for (float f : v) {
            a.add(new COSFloat(f));
        }
        return a;
    }

    @Test
    void type3GlyphsBecomeAWebFontOnlyInSvgMode() throws Exception {
        File pdf = type3Sample(dir);
        File out = new File(dir, "t3.html");
        Pdf2Html conv = new Pdf2Html();
        conv.convert(pdf, out);
        String html = Files.readString(out.toPath());
        Matcher run = Pattern.compile("class=\"(c\\d+) t\"[^>]*>AB<").matcher(html);
        assertTrue(run.find(), html);
        Matcher family = Pattern.compile("\\." + run.group(1) + "\\{font-family:\"(f\\d+)\"").matcher(html);
        assertTrue(family.find(), html);
        TrueTypeFont face = face(html, family.group(1));
        assertTrue(face.getNumberOfGlyphs() >= 3, "glyphs: " + face.getNumberOfGlyphs());
        assertTrue(face.getUnicodeCmapLookup().getGlyphId('A') > 0);
        assertTrue(face.getUnicodeCmapLookup().getGlyphId('B') > 0);
        int b = face.getUnicodeCmapLookup().getGlyphId('B');
        assertEquals(700, face.getAdvanceWidth(b));
        // glyph space through the FontMatrix, times 1000
        assertEquals("100 0 600 700", bounds(face, b));
        // "A.sc" also reads "A": it moves to an overflow face, where "A" is its own
        Matcher small = Pattern.compile("class=\"(c\\d+) t\"[^>]*>A<").matcher(html);
        assertTrue(small.find(), html);
        Matcher family2 = Pattern.compile("\\." + small.group(1) + "\\{font-family:\"(f\\d+)\"").matcher(html);
        assertTrue(family2.find(), html);
        assertFalse(family2.group(1).equals(family.group(1)), html);
        TrueTypeFont overflow = face(html, family2.group(1));
        assertEquals("100 0 400 300", bounds(overflow, overflow.getUnicodeCmapLookup().getGlyphId('A')));
        assertTrue(html.contains("<img class=\"im\""), "the image glyph is an image");

        for (Pdf2Html.Type3Mode mode : new Pdf2Html.Type3Mode[] {Pdf2Html.Type3Mode.RASTER, Pdf2Html.Type3Mode.IMAGE}) {
            conv.setType3Mode(mode);
            conv.convert(pdf, out);
            html = Files.readString(out.toPath());
            assertFalse(html.contains("@font-face{"), mode + ": " + html);
            assertEquals(mode == Pdf2Html.Type3Mode.IMAGE, html.contains("<img class=\"t3o\""), mode + ": " + html);
        }
    }

    @Test
    void pageRangeOutsideTheDocumentConvertsNoPages() throws Exception {
        File pdf = sample();
        File out = new File(dir, "range.html");
        Pdf2Html conv = new Pdf2Html();
        conv.setFirstPage(5);
        conv.convert(pdf, out);
        assertFalse(Files.readString(out.toPath()).contains("class=\"page\""));
        // only page 1: its link to page 2 has nothing to point at
        conv.setFirstPage(1);
        conv.setLastPage(1);
        conv.convert(pdf, out);
        String html = Files.readString(out.toPath());
        assertTrue(html.contains("<a class=\"lnk\" href=\"https://example.org/\""), html);
        assertFalse(html.contains("href=\"#p1"), html);
        assertFalse(html.contains("id=\"p1"), html);
    }

    private static String bounds(TrueTypeFont face, int gid) throws IOException {
        var bb = face.getGlyph().getGlyph(gid).getBoundingBox();
        return Math.round(bb.getLowerLeftX()) + " " + Math.round(bb.getLowerLeftY()) + " "
                + Math.round(bb.getUpperRightX()) + " " + Math.round(bb.getUpperRightY());
    }

    /** The face of {@code family} from its WOFF data URI, unwrapped to an sfnt. */
    private static TrueTypeFont face(String html, String family) throws IOException {
        Matcher m = Pattern.compile("@font-face\\{font-family:\"" + family
                + "\";src:url\\(data:font/woff;base64,([^)]+)\\)").matcher(html);
        assertTrue(m.find(), html);
        byte[] w = Base64.getDecoder().decode(m.group(1));
        ByteBuffer in = ByteBuffer.wrap(w);
        int n = in.getShort(12) & 0xFFFF;
        ByteBuffer dir = ByteBuffer.allocate(12 + 16 * n);
        dir.putInt(in.getInt(4)).putShort((short) n).putShort((short) 0).putInt(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            int r = 44 + 20 * i;
            int off = in.getInt(r + 4), comp = in.getInt(r + 8), orig = in.getInt(r + 12);
            byte[] t = Arrays.copyOfRange(w, off, off + comp);
            if (comp < orig) {
                t = new InflaterInputStream(new ByteArrayInputStream(t)).readAllBytes();
            }
            dir.putInt(in.getInt(r)).putInt(0).putInt(12 + 16 * n + body.size()).putInt(orig);
            body.write(t);
            while (body.size() % 4 != 0) {
                body.write(0);
            }
        }
        ByteArrayOutputStream sfnt = new ByteArrayOutputStream();
        sfnt.write(dir.array());
        sfnt.write(body.toByteArray());
        return new TTFParser().parse(new RandomAccessReadBuffer(sfnt.toByteArray()));
    }
}
