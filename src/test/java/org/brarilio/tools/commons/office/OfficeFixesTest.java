/*
 * Exercises a set of package repairs for word-processing, presentation and spreadsheet files. Each
 * repair gets a tiny zip built by hand, once with the condition it targets and once without. The
 * fix methods return the rewritten file when they changed something and null when there was
 * nothing to do. Helpers read parts back from the result as bytes or as UTF-8 text. Every input
 * and output goes in its own fresh folder under the JUnit temp directory, so input and output may
 * share a file name. Some tests call the rule methods directly on XML strings.
 */
package org.brarilio.tools.commons.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each fix on a minimal made-up OOXML package with its fault, and on one without it. */
class OfficeFixesTest {

    /**
     * Namespace declarations for the w and r prefixes, pasted into the root elements of the
     * made-up parts.
     */
    private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
        + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
    /**
     * A 12240 x 15840 twip page with 1440 twip margins on every side leaves a text area of 12240 -
     * 2880 = 9360 by 15840 - 2880 = 12960 twips. The table and anchor tests size their content
     * against this area.
     */
    private static final String SECT = "<w:sectPr><w:pgSz w:w=\"12240\" w:h=\"15840\"/>"
        + "<w:pgMar w:top=\"1440\" w:right=\"1440\" w:bottom=\"1440\" w:left=\"1440\" w:gutter=\"0\"/></w:sectPr>";

    @TempDir
    Path dir;

    /** A package of name/content pairs (String or byte[]) in a fresh folder. */
    private File zip(String name, Object... entries) throws IOException {
        // A new folder for each package keeps several inputs named a.docx apart.
        Path folder = Files.createTempDirectory(dir, "in");
        File f = folder.resolve(name).toFile();
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            // Entries alternate name and content; an odd count would index past the array's end.
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) entries[i]));
                // byte arrays are written unchanged; any other content is cast to String and
                // encoded as UTF-8.
                zos.write(entries[i + 1] instanceof byte[] b ? b : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return f;
    }

    private static byte[] bytes(File zip, String name) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            ZipEntry e = zf.getEntry(name);
            if (e == null) {
                // Returning null for a missing entry lets tests assert that a part was deleted.
                return null;
            }
            try (InputStream in = zf.getInputStream(e)) {
                return in.readAllBytes();
            }
        }
    }

    private static String text(File zip, String name) throws IOException {
        byte[] b = bytes(zip, name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Each call creates a new, empty output folder.
     */
    private File out() throws IOException {
        return Files.createTempDirectory(dir, "out").toFile();
    }

    /**
     * Every body gets SECT appended, so every test document shares the same page geometry.
     */
    private static String document(String body) {
        return "<w:document " + W + "><w:body>" + body + SECT + "</w:body></w:document>";
    }

    @Test
    void coreFontEmbedsAreRemoved() throws Exception {
        // Two embedded fonts: the first carries a core-style bold name and should be removed, the
        // second has its own name and should stay.
        String table = "<w:fonts " + W + "><w:font w:name=\"Times New Roman Bold\"><w:embedRegular r:id=\"rId1\"/></w:font>"
            + "<w:font w:name=\"Own Sans\"><w:embedRegular r:id=\"rId2\"/></w:font></w:fonts>";
        String rels = "<Relationships><Relationship Id=\"rId1\" Target=\"fonts/font1.odttf\"/>"
            + "<Relationship Id=\"rId2\" Target=\"fonts/font2.odttf\"/></Relationships>";
        String types = "<Types><Override PartName=\"/word/fonts/font1.odttf\" ContentType=\"x\"/>"
            + "<Override PartName=\"/word/fonts/font2.odttf\" ContentType=\"x\"/></Types>";
        // Content types, relationships and font binaries are included so the repair can remove
        // every trace of the first font while keeping the second.
        File docx = zip("a.docx", "[Content_Types].xml", types, "word/fontTable.xml", table,
            "word/_rels/fontTable.xml.rels", rels, "word/fonts/font1.odttf", new byte[8], "word/fonts/font2.odttf", new byte[8]);
        File fixed = DocxCoreFontEmbedFix.fix(docx, out());
        assertNotNull(fixed);
        String t = text(fixed, "word/fontTable.xml");
        assertFalse(t.contains("rId1"), t);
        assertTrue(t.contains("<w:embedRegular r:id=\"rId2\"/>"), t);
        assertFalse(text(fixed, "word/_rels/fontTable.xml.rels").contains("font1"));
        assertFalse(text(fixed, "[Content_Types].xml").contains("font1"));
        assertNull(bytes(fixed, "word/fonts/font1.odttf"));
        assertNotNull(bytes(fixed, "word/fonts/font2.odttf"));

        // Renaming the first font leaves nothing for the repair to match, so it returns null.
        File own = zip("b.docx", "word/fontTable.xml", table.replace("Times New Roman Bold", "Other Serif"));
        assertNull(DocxCoreFontEmbedFix.fix(own, out()));
    }

    @Test
    void emptyFrameIsRemoved() throws Exception {
        // A frame of width 0 anchored to text in both directions counts as empty.
        String frame = "<w:framePr w:w=\"0\" w:hAnchor=\"text\" w:vAnchor=\"text\"/>";
        File docx = zip("a.docx", "word/document.xml",
            document("<w:p><w:pPr>" + frame + "</w:pPr><w:r><w:t>x</w:t></w:r></w:p>"));
        File fixed = DocxEmptyFrameFix.fix(docx, out());
        assertNotNull(fixed);
        String d = text(fixed, "word/document.xml");
        assertFalse(d.contains("framePr"), d);
        assertTrue(d.contains("<w:t>x</w:t>"));

        // A nonzero width keeps the frame.
        File sized = zip("b.docx", "word/document.xml",
            document("<w:p><w:pPr>" + frame.replace("w:w=\"0\"", "w:w=\"2000\"") + "</w:pPr><w:r><w:t>x</w:t></w:r></w:p>"));
        assertNull(DocxEmptyFrameFix.fix(sized, out()));
    }

    @Test
    void frameRules() {
        // A page vertical anchor, a drop cap or any unrecognised attribute each stop a frame from
        // counting as empty.
        assertFalse(DocxEmptyFrameFix.isEmptyFrame("<w:framePr w:hAnchor=\"text\" w:vAnchor=\"page\"/>"));
        assertFalse(DocxEmptyFrameFix.isEmptyFrame("<w:framePr w:hAnchor=\"text\" w:vAnchor=\"text\" w:dropCap=\"drop\"/>"));
        assertFalse(DocxEmptyFrameFix.isEmptyFrame("<w:framePr w:hAnchor=\"text\" w:vAnchor=\"text\" w14:x=\"1\"/>"));
        // A picture positioned against the page on both axes, with no text wrap.
        String pagePicture = "<w:drawing><wp:anchor><wp:positionH relativeFrom=\"page\"/><wp:positionV relativeFrom=\"page\"/>"
            + "<wp:wrapNone/></wp:anchor></w:drawing>";
        // Adding text, or switching to square wrap, means the paragraph no longer holds only page
        // pictures.
        assertTrue(DocxEmptyFrameFix.holdsOnlyPagePictures("</w:pPr><w:r>" + pagePicture + "</w:r></w:p>"));
        assertFalse(DocxEmptyFrameFix.holdsOnlyPagePictures("</w:pPr><w:r>" + pagePicture + "<w:t>x</w:t></w:r></w:p>"));
        assertFalse(DocxEmptyFrameFix.holdsOnlyPagePictures("</w:pPr><w:r>" + pagePicture.replace("wrapNone", "wrapSquare") + "</w:r></w:p>"));
    }

    /**
     * A floating two-column table of equal columns, with 180 twips of text distance on each side
     * and automatic width.
     */
    private static String table(int colWidth) {
        return "<w:tbl><w:tblPr><w:tblpPr w:leftFromText=\"180\" w:rightFromText=\"180\" w:vertAnchor=\"text\" w:tblpY=\"1\"/>"
            + "<w:tblW w:w=\"0\" w:type=\"auto\"/></w:tblPr><w:tblGrid><w:gridCol w:w=\"" + colWidth + "\"/><w:gridCol w:w=\""
            + colWidth + "\"/></w:tblGrid><w:tr><w:tc><w:p/></w:tc><w:tc><w:p/></w:tc></w:tr></w:tbl>";
    }

    @Test
    void floatingTableWithoutRoomBecomesInline() throws Exception {
        // Two 4500 twip columns plus 180 + 180 of distance total exactly the 9360 twip text width,
        // leaving no room for text beside the table.
        File docx = zip("a.docx", "word/document.xml", document(table(4500)));
        File fixed = DocxFloatingTableFix.fix(docx, out());
        assertNotNull(fixed);
        String d = text(fixed, "word/document.xml");
        assertFalse(d.contains("tblpPr"), d);
        // The float properties are removed; left alignment and a zero indent are inserted right
        // after tblW so the table stays where it was.
        assertTrue(d.contains("<w:tblW w:w=\"0\" w:type=\"auto\"/><w:jc w:val=\"left\"/><w:tblInd w:w=\"0\" w:type=\"dxa\"/>"), d);

        // 3180 twips free on the right: text wraps beside it
        assertNull(DocxFloatingTableFix.fix(zip("b.docx", "word/document.xml", document(table(3000))), out()));
    }

    /**
     * An anchored drawing of the given size in EMU, wrapped square on both sides.
     */
    private static String anchor(long cx, long cy) {
        return "<w:p><w:r><w:drawing><wp:anchor distT=\"0\" behindDoc=\"0\"><wp:extent cx=\"" + cx + "\" cy=\"" + cy + "\"/>"
            + "<wp:wrapSquare wrapText=\"bothSides\"/><wp:docPr id=\"1\" name=\"p\"/></wp:anchor></w:drawing></w:r></w:p>";
    }

    @Test
    void fullPageFloatStopsWrapping() throws Exception {
        // the text area is 9360 x 12960 twips = 5943600 x 8229600 EMU
        File fixed = DocxFullPageAnchorFix.fix(zip("a.docx", "word/document.xml", document(anchor(6000000, 8300000))), out());
        // 6000000 x 8300000 EMU exceeds the text area in both directions.
        assertNotNull(fixed);
        String d = text(fixed, "word/document.xml");
        // The square wrap is replaced in place by top-and-bottom wrap, still just before docPr.
        assertTrue(d.contains("<wp:wrapTopAndBottom/><wp:docPr"), d);
        assertFalse(d.contains("wrapSquare"));

        // A width of 3000000 EMU is about half the text width, so the wrap stays even though the
        // picture is taller than the area.
        assertNull(DocxFullPageAnchorFix.fix(zip("b.docx", "word/document.xml", document(anchor(3000000, 8300000))), out()));
    }

    /**
     * An embedded object whose VML shape shows a preview image (rId5) beside the object binary
     * (rId6), with only the ProgID varying.
     */
    private File oleDocx(String progId) throws IOException {
        String object = "<w:p><w:r><w:object><v:shape id=\"s1\" style=\"width:100pt;height:50pt\"><v:imagedata r:id=\"rId5\" o:title=\"\"/>"
            + "</v:shape><o:OLEObject Type=\"Embed\" ProgID=\"" + progId + "\" ShapeID=\"s1\" r:id=\"rId6\"/></w:object></w:r></w:p>";
        String rels = "<Relationships><Relationship Id=\"rId5\" Type=\"image\" Target=\"media/image1.png\"/>"
            + "<Relationship Id=\"rId6\" Type=\"oleObject\" Target=\"embeddings/oleObject1.bin\"/></Relationships>";
        return zip("a.docx", "word/document.xml", document(object), "word/_rels/document.xml.rels", rels,
            "word/media/image1.png", new byte[8], "word/embeddings/oleObject1.bin", new byte[8]);
    }

    @Test
    void oleObjectKeepsOnlyItsPreview() throws Exception {
        // For the first ProgID, the object element goes while the preview image reference remains.
        File fixed = DocxOlePreviewFix.fix(oleDocx("Excel.Sheet.12"), out());
        assertNotNull(fixed);
        String d = text(fixed, "word/document.xml");
        assertFalse(d.contains("OLEObject"), d);
        assertTrue(d.contains("<v:imagedata r:id=\"rId5\""));

        // The equation ProgID is left untouched, so nothing is rewritten.
        assertNull(DocxOlePreviewFix.fix(oleDocx("Equation.3"), out()));
    }

    /**
     * A paragraph with an underlined label followed by an underlined run of ten spaces; the caller
     * supplies the settings content.
     */
    private File underlined(String settings) throws IOException {
        String u = "<w:rPr><w:u w:val=\"single\"/></w:rPr>";
        String p = "<w:p><w:r>" + u + "<w:t>Name:</w:t></w:r><w:r>" + u + "<w:t xml:space=\"preserve\">          </w:t></w:r></w:p>";
        return zip("a.docx", "word/settings.xml", "<w:settings " + W + ">" + settings + "</w:settings>",
            "word/document.xml", document(p));
    }

    @Test
    void trailingUnderlinedSpacesBecomeATab() throws Exception {
        // With ulTrailSpace set, the spaces become a tab whose stop sits where the spaces ended.
        File fixed = DocxTrailingUnderlineFix.fix(underlined("<w:ulTrailSpace/>"), out());
        assertNotNull(fixed);
        String d = text(fixed, "word/document.xml");
        // 5 letters and 10 spaces at 10 pt: the spaces end 1000 twentieths of a point in
        assertTrue(d.contains("<w:pPr><w:tabs><w:tab w:val=\"left\" w:pos=\"1000\"/></w:tabs></w:pPr>"), d);
        assertTrue(d.contains("<w:t>Name:</w:t></w:r><w:r><w:rPr><w:u w:val=\"single\"/></w:rPr><w:tab/></w:r></w:p>"), d);

        // Without the setting there is nothing to change.
        assertNull(DocxTrailingUnderlineFix.fix(underlined(""), out()));
    }

    /**
     * A 2 x 2 RGB PNG whose top-left pixel is 0x404040 and whose other pixels are zero.
     */
    private File lumPptx(String blip) throws IOException {
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x404040);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String slide = "<p:sld xmlns:a=\"a\" xmlns:p=\"p\" xmlns:r=\"r\"><p:cSld><p:spTree><p:sp><p:spPr><a:blipFill>" + blip
            + "<a:stretch><a:fillRect/></a:stretch></a:blipFill></p:spPr></p:sp></p:spTree></p:cSld></p:sld>";
        return zip("a.pptx", "[Content_Types].xml", "<Types xmlns=\"t\"><Default Extension=\"xml\" ContentType=\"application/xml\"/></Types>",
            "ppt/slides/slide1.xml", slide,
            "ppt/slides/_rels/slide1.xml.rels", "<Relationships><Relationship Id=\"rId2\" Type=\"image\" Target=\"../media/image1.png\"/></Relationships>",
            "ppt/media/image1.png", png.toByteArray());
    }

    @Test
    void pictureFillBrightnessIsBakedIn() throws Exception {
        // bright 20000 stands for 20 percent.
        File fixed = PptxFillLumFix.fix(lumPptx("<a:blip r:embed=\"rId2\"><a:lum bright=\"20000\"/></a:blip>"), out());
        assertNotNull(fixed);
        String slide = text(fixed, "ppt/slides/slide1.xml");
        assertFalse(slide.contains("a:lum"), slide);
        // The blip must point at a new relationship id, so the original image1 is not overwritten.
        java.util.regex.Matcher blip = java.util.regex.Pattern.compile("<a:blip r:embed=\"([^\"]+)\">").matcher(slide);
        assertTrue(blip.find() && !blip.group(1).equals("rId2"), slide);
        String rels = text(fixed, "ppt/slides/_rels/slide1.xml.rels");
        // The new id must target a PNG under media, and that part is then read back.
        java.util.regex.Matcher rel = java.util.regex.Pattern
                .compile("<Relationship [^>]*Id=\"" + blip.group(1) + "\"[^>]*Target=\"\\.\\./(media/[^\"]+\\.png)\"").matcher(rels);
        assertTrue(rel.find(), rels);
        // A png default content type is added for the new image.
        assertTrue(text(fixed, "[Content_Types].xml").contains("Extension=\"png\""));
        BufferedImage copy = ImageIO.read(new ByteArrayInputStream(bytes(fixed, "ppt/" + rel.group(1))));
        // 0x40 + 20 % of 255
        assertEquals(0x40 + 51, copy.getRGB(0, 0) & 0xff);

        // A blip with no lum element leaves the package unchanged.
        assertNull(PptxFillLumFix.fix(lumPptx("<a:blip r:embed=\"rId2\"/>"), out()));
    }

    /**
     * An external link part with the given number of cached sheetData elements.
     */
    private File externalLink(int sheets) throws IOException {
        StringBuilder x = new StringBuilder("<externalLink xmlns=\"s\"><externalBook r:id=\"rId1\"><sheetNames><sheetName val=\"A\"/></sheetNames><sheetDataSet>");
        for (int i = 0; i < sheets; i++) {
            x.append("<sheetData sheetId=\"").append(i).append("\"/>");
        }
        x.append("</sheetDataSet></externalBook></externalLink>");
        return zip("a.xlsx", "xl/externalLinks/externalLink1.xml", x.toString());
    }

    @Test
    void largeExternalLinkCacheIsStripped() throws Exception {
        // One sheet over MAX_CACHED_SHEETS removes the whole sheetDataSet, while sheetNames is
        // kept.
        File fixed = XlsxExternalLinkCacheFix.fix(externalLink(XlsxExternalLinkCacheFix.MAX_CACHED_SHEETS + 1), out());
        assertNotNull(fixed);
        assertEquals("<externalLink xmlns=\"s\"><externalBook r:id=\"rId1\"><sheetNames><sheetName val=\"A\"/></sheetNames>"
            + "</externalBook></externalLink>", text(fixed, "xl/externalLinks/externalLink1.xml"));

        // Three cached sheets stay under the limit.
        assertNull(XlsxExternalLinkCacheFix.fix(externalLink(3), out()));
    }

    /**
     * One row of numbered cells with references A to Z, then AA, AB and onward, which holds for
     * fewer than 52 columns.
     */
    private File sheet(int columns) throws IOException {
        StringBuilder row = new StringBuilder();
        for (int c = 0; c < columns; c++) {
            // The numbered row reference ends in 1 because the column letters are followed by the
            // row number.
            String ref = c < 26 ? "" + (char) ('A' + c) : "A" + (char) ('A' + c - 26);
            row.append("<c r=\"").append(ref).append("1\"><v>").append(c).append("</v></c>");
        }
        String xml = "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData><row r=\"1\">" + row
            + "</row></sheetData><pageMargins left=\"0.7\" right=\"0.7\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/></worksheet>";
        return zip("a.xlsx", "xl/workbook.xml", "<workbook/>", "xl/worksheets/sheet1.xml", xml);
    }

    @Test
    void wideSheetTurnsLandscapeAndFitsTheWidth() throws Exception {
        // Thirty columns in AUTO orientation are too wide for portrait.
        File fixed = XlsxPageSetupFix.fix(sheet(30), out(), XlsxPageSetupFix.AUTO, true);
        assertNotNull(fixed);
        String s = text(fixed, "xl/worksheets/sheet1.xml");
        assertTrue(s.contains("orientation=\"landscape\""), s);
        // Fits the sheet to one page wide and any number of pages tall.
        assertTrue(s.contains("fitToWidth=\"1\" fitToHeight=\"0\""), s);
        assertTrue(s.contains("<sheetPr><pageSetUpPr fitToPage=\"1\"/></sheetPr><sheetData>"), s);
        // pageSetup must come after pageMargins for the worksheet element order.
        assertTrue(s.indexOf("<pageMargins") < s.indexOf("<pageSetup"), s);

        // Three columns fit as they are.
        assertNull(XlsxPageSetupFix.fix(sheet(3), out(), XlsxPageSetupFix.AUTO, false));
    }

    @Test
    void pageSetupRules() throws Exception {
        // Raw sheet XML, handed to fixSheet without a package.
        String wide = text(sheet(60), "xl/worksheets/sheet1.xml");
        String ws = text(sheet(30), "xl/worksheets/sheet1.xml");
        // pointsPerChar with null gives the character width used by the rules below.
        double ppc = XlsxPageSetupFix.pointsPerChar(null);
        // a print area is the author's choice
        assertNull(XlsxPageSetupFix.fixSheet(ws, XlsxPageSetupFix.AUTO, false, true, ppc));
        // an explicit portrait gives way only when landscape prints fewer pages: 3 across either way at 30 columns, 6 against 5 at 60
        String portrait = "<pageSetup orientation=\"portrait\"/></worksheet>";
        // At 30 columns portrait and landscape both need 3 pages across, so the explicit portrait
        // stays.
        assertNull(XlsxPageSetupFix.fixSheet(ws.replace("</worksheet>", portrait), XlsxPageSetupFix.AUTO, false, false, ppc));
        // At 60 columns landscape needs fewer pages, so the existing element is rewritten in
        // place.
        assertTrue(XlsxPageSetupFix.fixSheet(wide.replace("</worksheet>", portrait), XlsxPageSetupFix.AUTO, false, false, ppc)
            .contains("<pageSetup orientation=\"landscape\"/>"));
        // a forced orientation, and A4 for a sheet without page setup when Letter is not the default
        assertTrue(XlsxPageSetupFix.fixSheet(ws, XlsxPageSetupFix.PORTRAIT, false, false, ppc, false, java.util.Set.of(), false)
            .contains("<pageSetup paperSize=\"9\" orientation=\"portrait\"/></worksheet>"));
    }

    /**
     * Row 1 has height 30, row 2 has height 25 marked not custom, row 3 has no height and row 5
     * has height 40. The drawing spans zero-based rows 0 to 2, which are rows 1 to 3.
     */
    private File rowHeights(boolean drawing) throws IOException {
        String xml = "<worksheet xmlns:r=\"r\"><sheetData><row r=\"1\" ht=\"30\"/><row r=\"2\" ht=\"25\" customHeight=\"0\"/>"
            + "<row r=\"3\"/><row r=\"5\" ht=\"40\"/></sheetData>" + (drawing ? "<drawing r:id=\"rId1\"/>" : "") + "</worksheet>";
        String anchor = "<xdr:wsDr xmlns:xdr=\"x\"><xdr:twoCellAnchor><xdr:from><xdr:col>0</xdr:col><xdr:row>0</xdr:row></xdr:from>"
            + "<xdr:to><xdr:col>2</xdr:col><xdr:row>2</xdr:row></xdr:to></xdr:twoCellAnchor></xdr:wsDr>";
        return zip("a.xlsx", "xl/worksheets/sheet1.xml", xml,
            "xl/worksheets/_rels/sheet1.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"../drawings/drawing1.xml\"/></Relationships>",
            "xl/drawings/drawing1.xml", anchor);
    }

    @Test
    void rowHeightsUnderADrawingBecomeCustom() throws Exception {
        File fixed = XlsxRowHeightFix.fix(rowHeights(true), out());
        assertNotNull(fixed);
        String s = text(fixed, "xl/worksheets/sheet1.xml");
        // Only rows under the drawing that carry a height become custom. Row 3 has no height and
        // row 5 lies below the drawing, so both stay as they were.
        assertTrue(s.contains("<row r=\"1\" ht=\"30\" customHeight=\"1\"/><row r=\"2\" ht=\"25\" customHeight=\"1\"/><row r=\"3\"/>"
            + "<row r=\"5\" ht=\"40\"/>"), s);

        // Without a drawing, row heights are left alone.
        assertNull(XlsxRowHeightFix.fix(rowHeights(false), out()));
    }

    @Test
    void previouslyFixedPresentationGetsFreshMediaNamesAndRelationshipIds() throws Exception {
        // The first pass creates a brightened copy under a new media name and relationship id.
        File once = PptxFillLumFix.fix(lumPptx("<a:blip r:embed=\"rId2\"><a:lum bright=\"20000\"/></a:blip>"), out());
        assertNotNull(once);
        // a second brightened fill of the same picture, added after the first fix
        String shape = "<p:sp><p:spPr><a:blipFill><a:blip r:embed=\"rId2\"><a:lum bright=\"-20000\"/></a:blip>"
            + "<a:stretch><a:fillRect/></a:stretch></a:blipFill></p:spPr></p:sp>";
        // Copies every part of the once-repaired package, adding to the slide a second fill that
        // uses rId2 with brightness -20000.
        java.util.List<Object> entries = new java.util.ArrayList<>();
        try (ZipFile zf = new ZipFile(once)) {
            for (ZipEntry e : java.util.Collections.list(zf.entries())) {
                entries.add(e.getName());
                entries.add(e.getName().equals("ppt/slides/slide1.xml")
                    ? text(once, e.getName()).replace("</p:spTree>", shape + "</p:spTree>") : bytes(once, e.getName()));
            }
        }
        // The second pass must choose names and ids that do not clash with those from the first
        // pass.
        File fixed = PptxFillLumFix.fix(zip("b.pptx", entries.toArray()), out());
        assertNotNull(fixed);
        String newRels = text(fixed, "ppt/slides/_rels/slide1.xml.rels");
        java.util.Set<String> ids = new java.util.HashSet<>();
        java.util.Set<String> targets = new java.util.HashSet<>();
        // Every relationship id and media target must be unique and must point at a part that
        // exists.
        java.util.regex.Matcher rel = java.util.regex.Pattern
                .compile("<Relationship Id=\"([^\"]+)\"[^>]*Target=\"\\.\\./(media/[^\"]+)\"").matcher(newRels);
        while (rel.find()) {
            assertTrue(ids.add(rel.group(1)), newRels);
            assertTrue(targets.add(rel.group(2)), newRels);
            assertNotNull(bytes(fixed, "ppt/" + rel.group(2)), rel.group(2));
        }
        // Three relationships to media in all.
        assertEquals(3, ids.size(), newRels);
    }

    @Test
    void frameWithoutVerticalAnchorIsKept() throws Exception {
        // The frame has no vertical anchor, so it does not count as anchored to text on both axes.
        String frame = "<w:framePr w:w=\"0\" w:hAnchor=\"text\"/>";
        File docx = zip("a.docx", "word/document.xml",
            document("<w:p><w:pPr>" + frame + "</w:pPr><w:r><w:t>x</w:t></w:r></w:p>"));
        // The frame is kept and the package is not rewritten.
        assertNull(DocxEmptyFrameFix.fix(docx, out()));
    }
}
