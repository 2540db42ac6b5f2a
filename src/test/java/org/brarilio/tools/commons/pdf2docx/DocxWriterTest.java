package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocxWriterTest {

    @TempDir
    File dir;

    /** Writes the model and returns every part of the package; each XML part must parse. */
    private Map<String, byte[]> write(DocModel model, File out) throws Exception {
        model.tempDir = dir;
        DocxWriter.write(model, out);
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipFile zip = new ZipFile(out)) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                parts.put(e.getName(), data);
                if (e.getName().endsWith(".xml") || e.getName().endsWith(".rels")) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setNamespaceAware(true);
                    f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data));
                }
            }
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        assertNotNull(parts.get(name), name);
        return new String(parts.get(name), StandardCharsets.UTF_8);
    }

    private static Page page(double w, double h, int source) {
        Page p = new Page();
        p.widthPt = w;
        p.heightPt = h;
        p.marLeftPt = p.marRightPt = p.marTopPt = p.marBottomPt = 72;
        p.sourceIndex = source;
        return p;
    }

    private static Para para(Run... runs) {
        Para p = new Para();
        p.runs.addAll(List.of(runs));
        return p;
    }

    private static PosImage png(int w, int h) throws IOException {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(1, 1, 0xFF0000);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        PosImage im = new PosImage();
        im.data = bos.toByteArray();
        im.ext = "png";
        im.width = w;
        im.height = h;
        return im;
    }

    private static PosRun pos(String text, double x, double y) {
        PosRun r = new PosRun();
        r.text = text;
        r.x = x;
        r.y = y;
        r.width = 6 * text.length();
        r.fontSizePt = 11;
        r.fontFamily = "Helvetica";
        return r;
    }

    /** Step 1: package parts and properties, one section a page, paragraph and run formatting, links. */
    @Test
    void writesSectionsParagraphsRunsAndLinks() throws Exception {
        DocModel model = new DocModel();
        model.sourceTitle = "Annual Report";
        model.sourceAuthor = "J. Smith";
        model.sourceCreated = "2024-03-01T10:00:00Z";
        model.lang = "en-US";
        Page p1 = page(612, 792, 0);
        Para h = para(Run.ofText("Annual Report", "Helvetica-Bold", 18, true, false, 0));
        h.style = Para.Style.HEADING1;
        h.align = Para.Align.CENTER;
        Run link = Run.ofText("our site", "Times-Roman", 11, false, true, 0x0000FF);
        link.linkUri = "https://example.com/a b";
        Run jump = Run.ofText("see page 2", "Arial", 11, false, false, 0);
        jump.linkTargetPage = 1;
        Para body = para(Run.ofText("Visit ", "Arial", 11, false, false, 0x333333), link, Run.ofTab(), jump,
                Run.ofText("\nsecond line", "Arial", 11, false, false, 0));
        body.indentLeftPt = 36;
        body.spaceBeforePt = 6;
        body.ruleBelowRgb = 0xFF0000;
        body.ruleBelowWidthPt = 1;
        p1.paras.addAll(List.of(h, body));
        Page p2 = page(842, 595, 1);
        p2.flowContent.add(para(Run.ofText("Landscape page", "Courier", 10, false, false, 0)));
        model.pages.addAll(List.of(p1, p2));

        File out = new File(dir, "step1.docx");
        Map<String, byte[]> parts = write(model, out);
        String xml = text(parts, "word/document.xml");
        assertTrue(xml.contains("<w:pStyle w:val=\"Heading1\"/>"));
        assertTrue(xml.contains("w:ascii=\"Arial\"") && xml.contains("w:ascii=\"Times New Roman\"")
                && xml.contains("w:ascii=\"Courier New\""), "PDF families are resolved");
        assertTrue(xml.contains("w:anchor=\"_p2w_page1\"") && xml.contains("w:name=\"_p2w_page1\""));
        assertTrue(text(parts, "word/_rels/document.xml.rels").contains("Target=\"https://example.com/a%20b\" TargetMode=\"External\""));
        // page 1's section ends in its last paragraph, page 2's (landscape) closes the body
        assertTrue(xml.matches("(?s).*<w:pgSz w:w=\"12240\" w:h=\"15840\"/>.*</w:p>.*<w:pgSz w:w=\"16840\" w:h=\"11900\""
                + " w:orient=\"landscape\"/>.*</w:sectPr></w:body>.*"));
        assertTrue(text(parts, "word/styles.xml").contains("w:styleId=\"Heading6\""));
        assertTrue(text(parts, "word/fontTable.xml").contains("w:name=\"Times New Roman\""));

        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(out))) {
            List<XWPFParagraph> ps = docx.getParagraphs();
            assertEquals("Annual Report", ps.get(0).getText());
            assertEquals("Heading1", ps.get(0).getStyle());
            assertTrue(ps.get(1).getText().startsWith("Visit our site\tsee page 2\nsecond line"), ps.get(1).getText());
            assertEquals("https://example.com/a%20b", ((XWPFHyperlinkRun) ps.get(1).getRuns().get(1)).getHyperlink(docx).getURL());
            assertEquals("Annual Report", docx.getProperties().getCoreProperties().getTitle());
            assertEquals("J. Smith", docx.getProperties().getCoreProperties().getCreator());
            assertTrue(docx.getParagraphs().stream().anyMatch(p -> p.getText().equals("Landscape page")));
        }
    }

    /** Step 2: tables with spans, merges, fills and a nested table; inline and floating pictures; lists. */
    @Test
    void writesTablesPicturesAndLists() throws Exception {
        DocModel model = new DocModel();
        Page pg = page(612, 792, 0);
        Table t = new Table();
        t.colEdges = new double[] {72, 200, 330, 460};
        t.rowEdges = new double[] {100, 120, 140, 160};
        String[][] text = {{"Name", "", "Total"}, {"a", "b", "c"}, {"d", "e", ""}};
        for (int i = 0; i < 3; i++) {
            List<List<PosRun>> row = new java.util.ArrayList<>();
            for (int c = 0; c < 3; c++) {
                row.add(text[i][c].isEmpty() ? new java.util.ArrayList<>()
                        : new java.util.ArrayList<>(List.of(pos(text[i][c], t.colEdges[c] + 2, t.rowEdges[i + 1] - 4))));
            }
            t.cells.add(row);
        }
        t.colSpan = new int[][] {{2, 0, 1}, {1, 1, 1}, {1, 1, 1}};
        t.vMerge = new int[][] {{0, 0, 0}, {0, 0, 1}, {0, 0, 2}};
        t.cellFill = new int[][] {{0xDDDDDD, -1, 0xDDDDDD}, {-1, -1, -1}, {-1, -1, -1}};
        t.markHeaderRows(1);
        Table inner = new Table();
        inner.colEdges = new double[] {202, 260, 320};
        inner.rowEdges = new double[] {142, 158};
        inner.cells.add(List.of(List.of(pos("x1", 204, 154)), List.of(pos("x2", 262, 154))));
        t.cellTable = new Table[3][3];
        t.cellTable[2][1] = inner;
        pg.flowContent.add(t);

        Run pic = Run.ofImage(png(40, 20));
        pg.flowContent.add(para(Run.ofText("Logo: ", "Arial", 10, false, false, 0), pic));
        Figure f = new Figure();
        f.floating = true;
        f.x = 300;
        f.y = 400;
        f.width = 100;
        f.height = 50;
        f.image = png(100, 50);
        f.svg = new PosImage();
        f.svg.data = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);
        f.svg.ext = "svg";
        pg.flowContent.add(f);
        for (String s : new String[] {"first", "second"}) {
            Para li = para(Run.ofText(s, "Arial", 10, false, false, 0));
            li.isListItem = true;
            li.listOrdered = true;
            li.listMarkerRun = Run.ofText("1)", "Arial", 10, false, false, 0);
            pg.flowContent.add(li);
        }
        pg.flowContent.add(para(Run.ofText("between", "Arial", 10, false, false, 0)));
        Para bullet = para(Run.ofText("dot", "Arial", 10, false, false, 0));
        bullet.isListItem = true;
        bullet.listBulletText = "\u25AA";
        pg.flowContent.add(bullet);
        model.pages.add(pg);

        File out = new File(dir, "step2.docx");
        Map<String, byte[]> parts = write(model, out);
        String xml = text(parts, "word/document.xml");
        assertTrue(xml.contains("<w:gridSpan w:val=\"2\"/>") && xml.contains("<w:vMerge w:val=\"restart\"/>")
                && xml.contains("<w:tblHeader/>") && xml.contains("w:fill=\"DDDDDD\""));
        assertTrue(xml.contains("<asvg:svgBlip"), "SVG figure over its raster");
        String numbering = text(parts, "word/numbering.xml");
        assertTrue(numbering.contains("<w:numFmt w:val=\"decimal\"/><w:lvlText w:val=\"%1)\"/>")
                && numbering.contains("<w:lvlText w:val=\"\u25AA\"/>"));
        assertTrue(text(parts, "[Content_Types].xml").contains("Extension=\"svg\" ContentType=\"image/svg+xml\""));

        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(out))) {
            XWPFTable table = docx.getTables().get(0);
            assertEquals(3, table.getRows().size());
            assertEquals(2, table.getRow(0).getTableCells().size(), "spanned row has two cells");
            assertEquals("Total", table.getRow(0).getCell(1).getText());
            assertEquals("x2", table.getRow(2).getCell(1).getTables().get(0).getRow(0).getCell(1).getText());
            assertEquals(3, docx.getAllPictures().size(), "inline PNG, figure PNG and its SVG");
            List<XWPFParagraph> items = docx.getParagraphs().stream().filter(p -> p.getNumID() != null).toList();
            assertEquals(3, items.size());
            assertEquals(items.get(0).getNumID(), items.get(1).getNumID());
            assertTrue(!items.get(2).getNumID().equals(items.get(0).getNumID()), "a new list after the plain paragraph");
        }
    }

    /**
     * Step 3: fixed and raster pages, a running footer with a PAGE field, footnotes, an embedded
     * TrueType face, outline bookmarks with a TOC page, and an attachment.
     */
    @Test
    void writesFixedPagesFootersFootnotesFontsOutlineAndAttachments() throws Exception {
        byte[] ttf;
        try (InputStream in = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf")) {
            ttf = in.readAllBytes();
        }
        DocModel model = new DocModel();
        FontResource font = new FontResource(3);
        font.embedded = true;
        font.faceData = ttf;
        font.assignedFamily = "Liberation Sans Embedded";
        model.fontResources = List.of(font);

        Page flow = page(612, 792, 0);
        flow.hasRunningHF = true;
        Run ref = Run.ofText("1", "Liberation Sans Embedded", 8, false, false, 0, 3);
        ref.footnoteId = 1;
        ref.vertAlign = "superscript";
        Para body = para(Run.ofText("Body text", "Liberation Sans Embedded", 11, false, false, 0, 3), ref);
        body.sourceTopYPt = 120;
        flow.paras.add(body);
        Footnote fn = new Footnote(1);
        fn.content.add(Run.ofText("The note.", "Arial", 8, false, false, 0));
        flow.footnotes.add(fn);

        Page fixed = page(612, 792, 1);
        fixed.mode = Page.Mode.FIXED;
        fixed.marLeftPt = fixed.marRightPt = fixed.marTopPt = fixed.marBottomPt = 0;
        fixed.pageImage = png(60, 80);
        fixed.fixedRuns = List.of(pos("Fixed text", 72, 100));
        VectorPath vp = new VectorPath();
        vp.d = "M72 200 L300 200 L300 260 C250 280 120 280 72 260 Z";
        vp.fillRgb = 0x3366CC;
        vp.strokeRgb = 0;
        vp.strokeWidthPt = 1;
        fixed.fixedVectors = List.of(vp);
        PosRun up = pos("Sideways", 40, 500);
        up.rotated = true;
        up.rotDeg = -90;
        fixed.fixedRuns = List.of(pos("Fixed text", 72, 100), up);

        Page raster = page(612, 792, 2);
        raster.mode = Page.Mode.RASTER;
        raster.pageImage = png(60, 80);
        model.pages.addAll(List.of(flow, fixed, raster));

        HeaderFooter hf = new HeaderFooter();
        HeaderFooter.Line line = new HeaderFooter.Line();
        HeaderFooter.Seg label = new HeaderFooter.Seg();
        label.text = "Page ";
        HeaderFooter.Seg num = new HeaderFooter.Seg();
        num.text = "1";
        num.pageField = true;
        line.center.addAll(List.of(label, num));
        hf.footer.add(line);
        hf.footerPages.addAll(List.of(0, 1, 2));
        hf.pageNumOffset = 1;
        hf.pageNumOffsetKnown = true;
        model.headerFooter = hf;

        OutlineEntry e = new OutlineEntry();
        e.title = "Body";
        e.level = 1;
        e.pageIndex = 0;
        e.yTopPt = 110;
        e.bookmarkName = "p2w_bm0";
        model.outline.add(e);
        model.generateTocPage = true;
        model.attachments.add(new PdfAttachments.Attachment("data.csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8),
                "text/csv", null, "names", -1));

        File out = new File(dir, "step3.docx");
        Map<String, byte[]> parts = write(model, out);
        String xml = text(parts, "word/document.xml");
        assertTrue(xml.contains("<w:framePr") && xml.contains("Fixed text") && xml.contains("<a:cubicBezTo>")
                && xml.contains(" rot=\"16200000\""), "frame, custom geometry and turned text box");
        assertTrue(xml.contains("behindDoc=\"1\"") && xml.contains("behindDoc=\"0\""), "picture behind on FIXED, in front on RASTER");
        assertTrue(xml.contains("<w:pgNumType w:start=\"1\"/>"));
        assertTrue(xml.contains(" TOC \\o &quot;1-6&quot; \\h \\z \\u </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/>")
                && xml.contains("w:anchor=\"p2w_bm0\"") && xml.contains("w:name=\"p2w_bm0\""), "TOC field and outline bookmark");
        String footer = text(parts, "word/footer1.xml");
        assertTrue(footer.contains("<w:instrText xml:space=\"preserve\"> PAGE </w:instrText>"));
        assertTrue(text(parts, "word/footnotes.xml").contains("The note."));
        assertTrue(parts.containsKey("word/embeddings/oleObject1.bin") && xml.contains("ProgID=\"Package\""));

        // the embedded face comes back by XORing its first 32 bytes with the reversed font key
        String table = text(parts, "word/fontTable.xml");
        Matcher m = Pattern.compile("<w:embedRegular r:id=\"(rId\\d+)\" w:fontKey=\"\\{([0-9A-F-]+)\\}\"/>").matcher(table);
        assertTrue(m.find(), table);
        Matcher target = Pattern.compile("Id=\"" + m.group(1) + "\" Type=\"[^\"]+/font\" Target=\"([^\"]+)\"")
                .matcher(text(parts, "word/_rels/fontTable.xml.rels"));
        assertTrue(target.find());
        byte[] odttf = parts.get("word/" + target.group(1)).clone();
        String key = m.group(2).replace("-", "");
        for (int i = 0; i < 32; i++) {
            odttf[i] ^= (byte) Integer.parseInt(key.substring(30 - 2 * (i % 16), 32 - 2 * (i % 16)), 16);
        }
        assertArrayEquals(ttf, odttf);
        assertTrue(text(parts, "word/settings.xml").contains("<w:embedTrueTypeFonts/>"));

        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(out))) {
            assertTrue(docx.getFooterList().stream().anyMatch(f -> f.getText().contains("Page 1")));
            assertTrue(docx.getFootnotes().stream().anyMatch(n -> !n.getParagraphs().isEmpty()
                    && n.getParagraphs().get(0).getText().equals("1 The note.")));
            assertTrue(docx.getParagraphs().stream().anyMatch(p -> p.getText().equals("Fixed text")));
            assertEquals(4, docx.getBodyElements().stream().filter(b -> b instanceof XWPFParagraph p
                    && p.getCTP().getPPr() != null && p.getCTP().getPPr().getSectPr() != null).count() + 1,
                    "a section for the TOC page and each of the three pages");
        }
    }

    /** An attachment too big for the header's 109 FAT sector slots still makes a readable compound file. */
    @Test
    void largeAttachmentGivesAReadableCompoundFile() throws Exception {
        byte[] payload = new byte[8 * 1024 * 1024];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31 + (i >>> 9));
        }
        OleAttachment.Part part = OleAttachment.build(new PdfAttachments.Attachment("big.bin", payload,
                "application/octet-stream", null, "names", -1));
        try (org.apache.poi.poifs.filesystem.POIFSFileSystem fs = new org.apache.poi.poifs.filesystem.POIFSFileSystem(
                new java.io.ByteArrayInputStream(part.oleBytes));
                InputStream in = fs.createDocumentInputStream("\u0001Ole10Native")) {
            byte[] stream = in.readAllBytes();
            assertArrayEquals(payload, java.util.Arrays.copyOfRange(stream, stream.length - payload.length, stream.length));
        }
    }

    /** A source URI starting with '#' is an outside link: escaped in the relationship, never a missing bookmark. */
    @Test
    void hashUriWithAmpersandBecomesAnEscapedExternalLink() throws Exception {
        DocModel model = new DocModel();
        Page pg = page(612, 792, 0);
        Run link = Run.ofText("jump", "Arial", 11, false, false, 0);
        link.linkUri = "#sec?a=1&b=2";
        pg.paras.add(para(link));
        model.pages.add(pg);

        Map<String, byte[]> parts = write(model, new File(dir, "hash.docx"));
        assertTrue(!text(parts, "word/document.xml").contains("w:anchor=\"sec"), "no anchor to a bookmark that is not there");
        assertTrue(text(parts, "word/_rels/document.xml.rels").contains("Target=\"#sec?a=1&amp;b=2\" TargetMode=\"External\""));
    }
}
