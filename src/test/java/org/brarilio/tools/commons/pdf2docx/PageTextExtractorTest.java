/*
 * Draws a one-page letter PDF with PDFBox, runs PageTextExtractor.extract on its first page and
 * checks the extracted text runs, link, image, rules, filled band, ruled box and vector paths.
 * Positions are in points, with y measured down from the top of the page. samplePdf writes the
 * fixture into the JUnit temporary directory. extract reloads that file with includeInvisibleText
 * as the only option the test sets, and run finds a run by a fragment of its text. Separate tests
 * cover invisible OCR-style text, the RegionSegmenterDebug printout and a form field whose value
 * is painted only by its widget appearance.
 */
package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PageTextExtractor on a page the test draws: text, link, image, rules, boxes, fills. */
class PageTextExtractorTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so samplePdf can write
     * sample.pdf in every test without clashing.
     */
    @TempDir
    File dir;

    /**
     * Standard 14 Helvetica needs no embedding; the regular and bold faces give the extractor two
     * distinct fonts, which the fontId assertions rely on.
     */
    private static final PDType1Font HELV = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font HELV_BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    /**
     * Shows one string with its baseline at (x, y) in PDF user space, where y grows upward from
     * the bottom of the page; each call opens and closes its own text object, so font and position
     * never carry into the next call.
     */
    private static void text(PDPageContentStream cs, PDType1Font font, float size, float x, float y, String s)
            throws Exception {
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    /**
     * A letter page: a heading, two columns of text, an underlined link, an image, a rule, a
     * ruled box with text, a filled band at the bottom and a line of invisible (OCR) text.
     */
    static File samplePdf(File dir) throws Exception {
        File f = new File(dir, "sample.pdf");
        // The document is saved and closed inside this method; only the file leaves it.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 40; x++) {
                    // Red is x*6 and green is y*8 over a fixed blue of 90; on a 40 x 30 image
                    // these peak at 234 and 232, so no channel spills into its neighbour in the
                    // packed RGB int.
                    bi.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | 90);
                }
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                text(cs, HELV_BOLD, 20, 72, 720, "Annual Report");
                for (int i = 0; i < 10; i++) {
                    // Rows step 14 pt down from 680, so row 3 sits at baseline 638; both columns
                    // share each baseline, which lets the test compare left.y with right.y.
                    text(cs, HELV, 10, 72, 680 - 14 * i, "Left column line " + i + " with words");
                    text(cs, HELV, 10, 320, 680 - 14 * i, "Right column line " + i + " more words");
                }
                text(cs, HELV, 10, 72, 500, "Visit example");
                cs.setLineWidth(0.75f);
                cs.moveTo(72, 498.5f);
                // Standard 14 widths are in thousandths of the font size, so width / 1000 * 10 pt
                // is width / 100; this stroke, 1.5 pt under the baseline, is what the extractor
                // must read as the run's underline.
                cs.lineTo(72 + HELV.getStringWidth("Visit example") / 100, 498.5f);
                cs.stroke();
                // The 40 x 30 bitmap is scaled to 100 x 75 pt with its lower-left corner at (400,
                // 450), so its top edge is at 525.
                cs.drawImage(LosslessFactory.createFromImage(doc, bi), 400, 450, 100, 75);
                cs.setLineWidth(1);
                cs.moveTo(72, 420);
                cs.lineTo(540, 420);
                cs.stroke();
                // A stroked rectangle from (72, 300) to (272, 400), enclosing the text drawn next
                // at baseline 350.
                cs.addRect(72, 300, 200, 100);
                cs.stroke();
                text(cs, HELV, 10, 80, 350, "Boxed text");
                // 0.2, 0.4 and 0.8 scale to 51, 102 and 204, which is the 0x3366cc the fill
                // assertion expects; the colour goes back to black before the next text.
                cs.setNonStrokingColor(0.2f, 0.4f, 0.8f);
                cs.addRect(0, 40, 612, 30);
                cs.fill();
                cs.setNonStrokingColor(0f, 0f, 0f);
                cs.beginText();
                cs.setFont(HELV, 10);
                // Rendering mode NEITHER neither fills nor strokes the glyphs, so the text is in
                // the content stream but not painted, as in an OCR text layer.
                cs.setRenderingMode(RenderingMode.NEITHER);
                cs.newLineAtOffset(72, 200);
                cs.showText("hidden ocr words");
                cs.endText();
            }
            // The link lives in the page's annotation list, not in its content, so it can be added
            // after the content stream is closed.
            PDAnnotationLink link = new PDAnnotationLink();
            // The rectangle spans x 70 to 140 and y 495 to 509, covering the baseline at 500, so
            // the URI can be tied to the Visit example run.
            link.setRectangle(new PDRectangle(70, 495, 70, 14));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.org/");
            link.setAction(uri);
            page.getAnnotations().add(link);
            doc.save(f);
        }
        return f;
    }

    /**
     * Reloads the saved file, so the assertions see what PDFBox wrote, and extracts page 0 with a
     * new DocResources over a FontRegistry built with false. The document closes on return, so
     * callers use only the returned PageExtract.
     */
    static PageTextExtractor.PageExtract extract(File pdf, boolean invisible) throws Exception {
        Pdf2DocxOptions.Builder b = new Pdf2DocxOptions.Builder();
        b.includeInvisibleText = invisible;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return PageTextExtractor.extract(doc.getPage(0), b.build(),
                    new DocResources(new FontRegistry(false)), doc.getDocumentCatalog());
        }
    }

    /**
     * Returns the first run whose text contains the fragment, or null when none does; runs with
     * null text are skipped.
     */
    private static PosRun run(PageTextExtractor.PageExtract ex, String text) {
        for (PosRun r : ex.runs) {
            if (r.text != null && r.text.contains(text)) {
                return r;
            }
        }
        return null;
    }

    @Test
    void extractsRunsLinkImageRulesBoxAndFill() throws Exception {
        PageTextExtractor.PageExtract ex = extract(samplePdf(dir), false);
        // A US letter page is 612 x 792 pt.
        assertEquals(612, ex.widthPt, 0.01);
        assertEquals(792, ex.heightPt, 0.01);

        PosRun head = run(ex, "Annual Report");
        assertNotNull(head);
        // y runs from the top of the page down to the baseline: the heading baseline at 720 gives
        // 792 - 720 = 72.
        assertEquals(72, head.x, 0.5);
        assertEquals(72, head.y, 0.5);
        assertEquals(20, head.fontSizePt, 0.01);
        assertTrue(head.bold);
        PosRun left = run(ex, "Left column line 3");
        PosRun right = run(ex, "Right column line 3");
        assertNotNull(left);
        assertNotNull(right);
        assertEquals(72, left.x, 0.5);
        assertEquals(320, right.x, 0.5);
        // Row 3's baseline, 680 - 42 = 638, becomes 792 - 638 = 154 from the top.
        assertEquals(792 - 680 + 42, left.y, 0.5);
        assertEquals(left.y, right.y, 0.01);
        // The right column starts 248 pt to the right, so a width under 200 shows the run did not
        // run on into it.
        assertTrue(left.width > 100 && left.width < 200, "width " + left.width);
        // Fonts come from the document's registry: one face for the regular text, one for bold.
        assertTrue(left.fontId >= 0 && head.fontId >= 0);
        assertEquals(left.fontId, right.fontId);
        assertTrue(left.fontId != head.fontId);

        PosRun link = run(ex, "Visit example");
        // The underline stroke must be attached to the link run, while plain body text carries
        // none.
        assertEquals("https://example.org/", link.linkUri);
        assertTrue(link.underline);
        assertFalse(left.underline);

        // The image's y is its top edge: 792 - 525 = 267.
        assertEquals(1, ex.images.size());
        PosImage im = ex.images.get(0);
        assertEquals(400, im.x, 0.5);
        assertEquals(792 - 525, im.y, 0.5);
        assertEquals(100, im.width, 0.5);
        assertEquals(75, im.height, 0.5);
        assertTrue(im.hasData() && im.upright);

        // Rules are read as [x0, y, x1]: the line at PDF y 420 from 72 to 540 lands at 792 - 420 =
        // 372.
        assertTrue(ex.rules.stream().anyMatch(r -> r[0] < 73 && r[2] > 539 && Math.abs(r[1] - 372) < 1.5),
                "full-width rule");
        // Fills are read as [x0, top, x1, bottom, rgb]: the band from y 40 to 70 gives top 792 -
        // 70 = 722 and bottom 792 - 40 = 752.
        assertTrue(ex.fills.stream().anyMatch(f -> f[0] <= 0.5 && f[2] >= 611.5 && Math.abs(f[1] - 722) < 0.5
                && Math.abs(f[3] - 752) < 0.5 && (int) f[4] == 0x3366cc), "filled band");
        // The box from (72, 300) to (272, 400) maps to x 72 to 272 and top-down y 392 to 492.
        assertTrue(ex.paraBoxes.stream().anyMatch(p -> Math.abs(p[0] - 72) < 1 && Math.abs(p[1] - 392) < 1
                && Math.abs(p[2] - 272) < 1 && Math.abs(p[3] - 492) < 1 && p[4] == 0 && p[6] < 0), "box around text");
        assertFalse(ex.vectorPaths.isEmpty());
        // Every vector path must come as a path string d, with no segment list.
        assertTrue(ex.vectorPaths.stream().allMatch(v -> v.d != null && v.segs == null));
        assertNotNull(ex.pageTransform);
        // Without includeInvisibleText, the mode-NEITHER text is dropped.
        assertNull(run(ex, "hidden ocr"));
    }

    @Test
    void invisibleTextOnlyWhenAsked() throws Exception {
        File pdf = samplePdf(dir);
        assertNull(run(extract(pdf, false), "hidden ocr"));
        // With includeInvisibleText set, the same file yields the hidden run, flagged invisible.
        PosRun hidden = run(extract(pdf, true), "hidden ocr");
        assertNotNull(hidden);
        assertTrue(hidden.invisible);
    }

    @Test
    void segmenterDebugPrintsTheTwoColumns() throws Exception {
        File pdf = samplePdf(dir);
        // RegionSegmenterDebug writes to System.out, so the test swaps in a UTF-8 buffer and
        // restores the real stream in finally, even when main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            RegionSegmenterDebug.main(new String[]{pdf.getPath()});
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.startsWith("page 1: 612x792 pt"), out);
        // Only leaf lines are checked; each bracket opens with the leaf's left x, and 72 and 320
        // are where samplePdf starts its two columns.
        List<String> leaves = out.lines().filter(l -> l.contains("leaf [")).toList();
        assertTrue(leaves.stream().anyMatch(l -> l.contains("leaf [72,")), out);
        assertTrue(leaves.stream().anyMatch(l -> l.contains("leaf [320,")), out);
        assertTrue(out.contains("Vcol"), out);
    }

    @Test
    void textOnlyWidgetGivesItsValueAsRun() throws Exception {
        File f = new File(dir, "form.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDResources dr = new PDResources();
            // The default appearance names /Helv at 10 pt, so the form's default resources must
            // map that name to a font before an appearance can be built.
            dr.put(COSName.getPDFName("Helv"), HELV);
            form.setDefaultResources(dr);
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            field.setDefaultAppearance("/Helv 10 Tf 0 g");
            PDAnnotationWidget w = field.getWidgets().get(0);
            w.setRectangle(new PDRectangle(100, 500, 200, 20));
            w.setPage(page);
            page.getAnnotations().add(w);
            form.getFields().add(field);
            // The value is set last, after the widget has its rectangle, page and place in the
            // form, so the appearance generated for it is drawn into that rectangle.
            field.setValue("Jane Doe");
            doc.save(f);
        }
        PageTextExtractor.PageExtract ex = extract(f, false);
        PosRun value = run(ex, "Jane Doe");
        assertNotNull(value);
        assertTrue(value.fromAnnotation && value.widgetApPainted);
        // A4 is 842 pt tall; the field spans y 500 to 520, so its middle, 510, is 332 pt from the
        // top, and the run's y must lie within 4 pt of it.
        assertEquals(842 - 510, value.y, 4);
        assertEquals(1, ex.valueOnlyWidgets.size());
    }
}
