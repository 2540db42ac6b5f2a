/*
 * Checks `Pdf2Pptx` by drawing small PDFs with PDFBox into a per-test temporary directory,
 * converting them, and reading the result back. `open` first parses every XML and relationship
 * part of the package, then hands the deck to POI. The tests then check slide size and count, text
 * boxes, rectangle and ellipse shapes, the picture, the scaling of a landscape page, text rotation
 * and font embedding. Further tests cover the raster shape mode, a page whose clipping text forces
 * a whole-page raster, an empty page range, and the visual-to-reading-order fix done by
 * `BidiText.toLogical`.
 */
package org.brarilio.tools.commons.pdf2pptx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pdf2PptxTest {

    /**
     * JUnit injects a fresh directory for each test, so the PDF and PPTX files of one test never
     * meet those of another.
     */
    @TempDir
    File dir;

    /**
     * The whole text matrix is set rather than a line offset, so a translation or a rotation
     * passed in `m` places the string's origin directly.
     */
    private static void text(PDPageContentStream cs, PDFont font, float size, Matrix m, String s)
            throws IOException {
        cs.beginText();
        cs.setFont(font, size);
        cs.setTextMatrix(m);
        cs.showText(s);
        cs.endText();
    }

    /** Page 1 (Letter): text, a filled rectangle, a stroked ellipse, a line and an image; page 2 landscape. */
    private File sample() throws IOException {
        // Both pages are written to one file that each conversion test reads; pages are one-based
        // in PDF order, so the sample has pages 1 and 2.
        File file = new File(dir, "deck.pdf");
        try (PDDocument doc = new PDDocument();
                InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf")) {
            // The TrueType font is loaded into the document so the glyphs travel with the PDF,
            // which gives the converter a font it can embed in the deck.
            PDFont font = PDType0Font.load(doc, ttf);
            PDPage p1 = new PDPage(PDRectangle.LETTER);
            doc.addPage(p1);
            try (PDPageContentStream cs = new PDPageContentStream(doc, p1)) {
                // Baseline at x 72, y 700 in PDF space, where y grows upwards; the slide checks
                // expect the same x after conversion.
                text(cs, font, 24, Matrix.getTranslateInstance(72, 700), "Hello Slides");
                cs.setNonStrokingColor(Color.RED);
                // Rectangle from y 500 to 600, so its top edge maps to 792 - 600 = 192 on the
                // y-down slide.
                cs.addRect(72, 500, 200, 100);
                cs.fill();
                cs.setStrokingColor(Color.BLUE);
                cs.setLineWidth(2);
                // ellipse in 320..480 x 500..600 from four cubics
                float cx = 400, cy = 550, rx = 80, ry = 50, k = 0.5523f;
                cs.moveTo(cx + rx, cy);
                cs.curveTo(cx + rx, cy + k * ry, cx + k * rx, cy + ry, cx, cy + ry);
                cs.curveTo(cx - k * rx, cy + ry, cx - rx, cy + k * ry, cx - rx, cy);
                cs.curveTo(cx - rx, cy - k * ry, cx - k * rx, cy - ry, cx, cy - ry);
                cs.curveTo(cx + k * rx, cy - ry, cx + rx, cy - k * ry, cx + rx, cy);
                cs.closePath();
                cs.stroke();
                // A new subpath after the stroked ellipse, so the horizontal line is stroked on
                // its own and never closes into the ellipse.
                cs.moveTo(72, 450);
                cs.lineTo(540, 450);
                cs.stroke();
                BufferedImage bim = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 60; y++) {
                    for (int x = 0; x < 100; x++) {
                        // Channels stay in range: x * 2 reaches at most 198 and y * 4 at most 236,
                        // below the 255 limit of `Color`.
                        bim.setRGB(x, y, new Color(x * 2, y * 4, 90).getRGB());
                    }
                }
                // The 100 x 60 pixel image is drawn 150 x 90 points at y 300, so its top at 390
                // maps to slide y 402.
                cs.drawImage(LosslessFactory.createFromImage(doc, bim), 72, 300, 150, 90);
            }
            // A Letter page on its side, 792 wide and 612 high, which the portrait slide must
            // shrink to fit.
            PDPage p2 = new PDPage(new PDRectangle(792, 612));
            doc.addPage(p2);
            try (PDPageContentStream cs = new PDPageContentStream(doc, p2)) {
                text(cs, font, 18, Matrix.getTranslateInstance(72, 500), "Landscape");
                // Rotates 30 degrees counter-clockwise in PDF's y-up space about the origin, then
                // moves to (300, 200); on y-down slides that reads as 360 - 30 = 330 degrees.
                Matrix turned = Matrix.getRotateInstance(Math.toRadians(30), 300, 200);
                text(cs, font, 18, turned, "Turned");
            }
            doc.save(file);
        }
        return file;
    }

    /** Every part of the package is well-formed XML (or media/font), and POI opens the deck. */
    private static XMLSlideShow open(File pptx, List<String> names) throws Exception {
        // Namespace-aware parsing keeps prefixed OOXML elements such as `p:` and `r:` valid; any
        // parse error throws and fails the test.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try (ZipFile zf = new ZipFile(pptx)) {
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                ZipEntry e = en.nextElement();
                names.add(e.getName());
                // Only XML and relationship parts are parsed; media and font data are recorded in
                // `names` but not read.
                if (e.getName().endsWith(".xml") || e.getName().endsWith(".rels")) {
                    try (InputStream in = zf.getInputStream(e)) {
                        dbf.newDocumentBuilder().parse(in);
                    }
                }
            }
        }
        return new XMLSlideShow(new FileInputStream(pptx));
    }

    /**
     * Reads one package entry whole as UTF-8 text, so callers can search it for raw XML fragments.
     */
    private static String part(File pptx, String name) throws IOException {
        try (ZipFile zf = new ZipFile(pptx)) {
            return new String(zf.getInputStream(zf.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the first text shape, in slide order, whose text contains the given substring, or
     * null when there is none.
     */
    private static XSLFTextShape textShape(XSLFSlide slide, String text) {
        for (XSLFShape s : slide.getShapes()) {
            if (s instanceof XSLFTextShape t && t.getText().contains(text)) {
                return t;
            }
        }
        return null;
    }

    private static List<ShapeType> autoShapes(XSLFSlide slide) {
        List<ShapeType> types = new ArrayList<>();
        for (XSLFShape s : slide.getShapes()) {
            // Text boxes that carry text are skipped, so the list holds only the geometry shapes
            // made from vector paths, plus any text shape left empty.
            if (s instanceof XSLFAutoShape a && !(s instanceof XSLFTextShape t && !t.getText().isEmpty())) {
                types.add(a.getShapeType());
            }
        }
        return types;
    }

    @Test
    void convertsPagesToSlidesWithTextShapesPictureAndFonts() throws Exception {
        File pptx = new File(dir, "out/deck.pptx");
        new Pdf2Pptx().convert(sample(), pptx);
        List<String> names = new ArrayList<>();
        try (XMLSlideShow ss = open(pptx, names)) {
            // The slide size follows the first page, Letter at 612 x 792 points, and later pages
            // are fitted into it.
            assertEquals(new Dimension(612, 792), ss.getPageSize());
            assertEquals(2, ss.getSlides().size());
            XSLFSlide s1 = ss.getSlides().get(0);

            XSLFTextShape hello = textShape(s1, "Hello Slides");
            assertNotNull(hello, names.toString());
            // A one-point tolerance allows for rounding of the text box position.
            assertEquals(72, hello.getAnchor().getX(), 1);
            assertEquals(24, hello.getTextParagraphs().get(0).getTextRuns().get(0).getFontSize(), 0.1);

            List<ShapeType> types = autoShapes(s1);
            assertTrue(types.contains(ShapeType.RECT) && types.contains(ShapeType.ELLIPSE), types.toString());
            for (XSLFShape s : s1.getShapes()) {
                // Only rectangles with a fill are checked, so an unfilled rectangle on the slide
                // does not trip the colour and position asserts.
                if (s instanceof XSLFAutoShape a && a.getShapeType() == ShapeType.RECT && a.getFillColor() != null) {
                    assertEquals(Color.RED, a.getFillColor());
                    Rectangle2D r = a.getAnchor();
                    assertEquals(new Rectangle2D.Double(72, 192, 200, 100), r);
                }
                if (s instanceof XSLFAutoShape a && a.getShapeType() == ShapeType.ELLIPSE) {
                    assertEquals(Color.BLUE, a.getLineColor());
                    assertEquals(2, a.getLineWidth(), 0.01);
                    // The ellipse was only stroked, so it must come out with no fill.
                    assertEquals(null, a.getFillColor());
                }
            }
            XSLFPictureShape pic = (XSLFPictureShape) s1.getShapes().stream()
                    .filter(s -> s instanceof XSLFPictureShape).findFirst().orElseThrow();
            assertEquals(new Rectangle2D.Double(72, 402, 150, 90), pic.getAnchor());
            // The picture keeps its source pixels: 100 pixels wide even though it is shown 150
            // points wide.
            assertEquals(100, pic.getPictureData().getImageDimensionInPixels().width);

            // The landscape page is scaled into the portrait slide and centred.
            XSLFSlide s2 = ss.getSlides().get(1);
            // Worked numbers: scale = 612 / 792 ≈ 0.773, the scaled page height is 612 × 0.773 ≈
            // 473, so top = (792 - 473) / 2 ≈ 159.5.
            double scale = 612.0 / 792;
            double top = (792 - 612 * scale) / 2;
            XSLFTextShape land = textShape(s2, "Landscape");
            assertEquals(72 * scale, land.getAnchor().getX(), 1);
            // The text box must sit within the band the scaled page occupies, roughly y 159.5 to
            // 632.5.
            assertTrue(land.getAnchor().getY() > top && land.getAnchor().getMaxY() < 792 - top, land.getAnchor().toString());
            assertEquals(330, textShape(s2, "Turned").getRotation(), 0.5);
        }
        String pres = part(pptx, "ppt/presentation.xml");
        // Font embedding is on by default, so the presentation part must list an embedded font
        // with a regular-style relationship.
        assertTrue(pres.contains("<p:embeddedFont><p:font typeface=\"") && pres.contains("<p:regular r:id="), pres);
        assertTrue(names.contains("ppt/fonts/font1.fntdata"), names.toString());
    }

    @Test
    void rasterShapeModeDrawsThePathsAsOnePictureUnderTheText() throws Exception {
        File pptx = new File(dir, "raster.pptx");
        Pdf2Pptx conv = new Pdf2Pptx();
        // RASTER mode draws vector paths as an image, and with embedding off no font list is
        // written.
        conv.setShapeMode(Pdf2Pptx.ShapeMode.RASTER);
        conv.setEmbedFonts(false);
        conv.convert(sample(), pptx);
        try (XMLSlideShow ss = open(pptx, new ArrayList<>())) {
            XSLFSlide s1 = ss.getSlides().get(0);
            // No geometry shapes may remain once paths are rasterised.
            assertTrue(autoShapes(s1).isEmpty(), autoShapes(s1).toString());
            XSLFShape first = s1.getShapes().get(0);
            assertTrue(first instanceof XSLFPictureShape);
            // The first shape is drawn at the back, so the page-sized picture lies under the text
            // box that follows it.
            assertEquals(new Rectangle2D.Double(0, 0, 612, 792), first.getAnchor());
            assertNotNull(textShape(s1, "Hello Slides"));
        }
        assertFalse(part(pptx, "ppt/presentation.xml").contains("embeddedFontLst"));
    }

    @Test
    void pageThatCannotBeModelledBecomesARasterWithItsTextBehind() throws Exception {
        File pdf = new File(dir, "clip.pdf");
        try (PDDocument doc = new PDDocument();
                InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf")) {
            PDFont font = PDType0Font.load(doc, ttf);
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // FILL_CLIP both fills the glyphs and adds them to the clipping path, which the
                // converter cannot express as slide shapes.
                cs.setRenderingMode(RenderingMode.FILL_CLIP);
                text(cs, font, 30, Matrix.getTranslateInstance(72, 700), "Clipped");
            }
            doc.save(pdf);
        }
        File pptx = new File(dir, "clip.pptx");
        new Pdf2Pptx().convert(pdf, pptx);
        try (XMLSlideShow ss = open(pptx, new ArrayList<>())) {
            List<XSLFShape> shapes = ss.getSlides().get(0).getShapes();
            // Exactly two shapes: the text first, at the back, and then the page picture over it.
            assertEquals(2, shapes.size());
            assertEquals("Clipped", ((XSLFTextShape) shapes.get(0)).getText());
            assertTrue(shapes.get(1) instanceof XSLFPictureShape);
            // The picture spans the full A4 width of about 595.28 points, which also sets the
            // slide width here.
            assertEquals(PDRectangle.A4.getWidth(), shapes.get(1).getAnchor().getWidth(), 0.01);
        }
    }

    @Test
    void emptyPageRangeGivesOneBlankLetterSlide() throws Exception {
        File pptx = new File(dir, "blank.pptx");
        Pdf2Pptx conv = new Pdf2Pptx();
        // The sample has only two pages, so starting at page 5 selects none; the deck still gets
        // one empty Letter-sized slide.
        conv.setFirstPage(5);
        conv.convert(sample(), pptx);
        try (XMLSlideShow ss = open(pptx, new ArrayList<>())) {
            assertEquals(1, ss.getSlides().size());
            assertEquals(new Dimension(612, 792), ss.getPageSize());
            assertTrue(ss.getSlides().get(0).getShapes().isEmpty());
        }
    }

    /** A Hebrew phrase with brackets on a Latin line: its brackets come back unswapped. */
    @Test
    void bracketsInsideRightToLeftPhraseOnLatinLineKeepTheirSides() {
        // drawn as "abc \u05d2 (\u05d1) \u05d0 def", read as "abc \u05d0 (\u05d1) \u05d2 def"
        assertEquals("abc \u05d0 (\u05d1) \u05d2 def", BidiText.toLogical("abc \u05d2 (\u05d1) \u05d0 def"));
    }

    /** A Hebrew phrase with a number on a Latin line: the number stays inside the phrase. */
    @Test
    void numberInsideRightToLeftPhraseOnLatinLineKeepsThePhraseInReadingOrder() {
        // drawn as "abc \u05dd\u05dc\u05d5\u05e2 2024 \u05dd\u05d5\u05dc\u05e9 def"
        assertEquals("abc \u05e9\u05dc\u05d5\u05dd 2024 \u05e2\u05d5\u05dc\u05dd def",
                BidiText.toLogical("abc \u05dd\u05dc\u05d5\u05e2 2024 \u05dd\u05d5\u05dc\u05e9 def"));
    }
}
