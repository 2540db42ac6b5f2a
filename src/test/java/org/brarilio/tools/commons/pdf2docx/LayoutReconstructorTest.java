/*
 * Draws small PDFs with PDFBox into a temporary directory, reads them back with PageTextExtractor
 * and checks what LayoutReconstructor builds from them. The reconstruct helper follows the
 * converter's order: it extracts every page first, runs the two document-wide prime passes, then
 * rebuilds each page with the one before it as context. Some tests then call the cross-page passes
 * (paragraph merging, list continuation) or the refinement passes (bands, bars, figures, field
 * boxes) on the result. The last tests call the static detector helpers directly on strings and
 * hand-built tables.
 */
package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LayoutReconstructor on pages the tests draw and PageTextExtractor reads. */
class LayoutReconstructorTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the PDF names
     * only need to be unique within one test.
     */
    @TempDir
    File dir;

    private static final PDType1Font HELV = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font HELV_BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    /** Draws one page: {@code lines} holds {font size, x, y, bold (1/0)} rows with their texts. */
    private interface Drawing {
        void draw(PDPageContentStream cs) throws Exception;
    }

    /**
     * Coordinates here are PDF user space, with the origin at the bottom left, so a larger y is
     * higher on the page.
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
     * Adds one US Letter page per Drawing. Each content stream is closed by try-with-resources
     * before save, because PDFBox needs a page's stream closed before the document is written.
     */
    private File pdf(String name, Drawing... pages) throws Exception {
        File f = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (Drawing d : pages) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    d.draw(cs);
                }
            }
            doc.save(f);
        }
        return f;
    }

    /** Extracts and reconstructs every page, as the converter does (document passes first). */
    private static List<Page> reconstruct(File pdf, Pdf2DocxOptions opts) throws Exception {
        List<PageTextExtractor.PageExtract> extracts = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // One DocResources is shared by all pages of a document, so resources found on one
            // page can be reused on later pages.
            DocResources res = new DocResources(new FontRegistry(false));
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                extracts.add(PageTextExtractor.extract(doc.getPage(i), opts, res, doc.getDocumentCatalog()));
            }
        }
        // Both prime passes read every extract before any page is rebuilt, so they must run after
        // extraction and before the reconstruct loop.
        LayoutReconstructor.primeDocText(extracts);
        LayoutReconstructor.primeRecurringBackgroundImages(extracts);
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < extracts.size(); i++) {
            Page page = new Page();
            page.sourceIndex = i;
            // The first page gets null as its previous page; every later page gets the Page built
            // just before it.
            LayoutReconstructor.reconstruct(extracts.get(i), opts, page, pages.isEmpty() ? null : pages.get(i - 1));
            pages.add(page);
        }
        return pages;
    }

    private static Pdf2DocxOptions options(Pdf2Docx.LayoutMode mode, boolean segmenter) {
        Pdf2DocxOptions.Builder b = new Pdf2DocxOptions.Builder();
        b.layoutMode = mode;
        b.useSegmenter = segmenter;
        return b.build();
    }

    /**
     * Three lines of body text at 11 points that the tests lay out with a 14-point line pitch.
     */
    private static final String[] PARA1 = {
        "The committee met on Tuesday to review the accounts of the past quarter and",
        "found them in good order, with every receipt filed and every payment approved",
        "by the treasurer before the end of the month.",
    };
    private static final String[] PARA2 = {
        "We propose to keep the reserve at its present level for another year so that",
        "the repairs planned for the spring can be paid for without a special levy on",
        "the members.",
    };

    @Test
    void letterPageBecomesHeadingParagraphsListsAndTable() throws Exception {
        File f = pdf("letter.pdf", cs -> {
            text(cs, HELV_BOLD, 20, 72, 720, "Quarterly Letter");
            for (int i = 0; i < 3; i++) {
                // PARA1 sits at y 690, 676, 662 and PARA2 at 630, 616, 602. The 32-point step
                // between them, against 14 inside each, is what splits the two paragraphs.
                text(cs, HELV, 11, 72, 690 - 14 * i, PARA1[i]);
                text(cs, HELV, 11, 72, 630 - 14 * i, PARA2[i]);
            }
            // The bullet and en dash are drawn as part of the text, so the reconstructor has to
            // find and strip them as list markers.
            text(cs, HELV, 11, 72, 570, "\u2022 Accounts checked");
            text(cs, HELV, 11, 72, 556, "\u2022 Reserve kept");
            // Indented 18 points past the bullets, so this item is expected at nesting level 1.
            text(cs, HELV, 11, 90, 542, "\u2013 Spring repairs");
            text(cs, HELV, 11, 72, 510, "1. Approve the minutes");
            text(cs, HELV, 11, 72, 496, "2. Elect the board");
            text(cs, HELV, 11, 72, 482, "3. Close the meeting");
            cs.setLineWidth(0.75f);
            // Four horizontal rules at y 440, 420, 400, 380 and four vertical ones at x 72, 222,
            // 372, 522 form a ruled 3 by 3 grid.
            for (int r = 0; r < 4; r++) {
                cs.moveTo(72, 440 - 20 * r);
                cs.lineTo(522, 440 - 20 * r);
            }
            for (int c = 0; c < 4; c++) {
                cs.moveTo(72 + 150 * c, 440);
                cs.lineTo(72 + 150 * c, 380);
            }
            cs.stroke();
            String[][] cells = {{"Item", "Budget", "Spent"}, {"Roof", "1200", "900"}, {"Paint", "300", "310"}};
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    // Each label sits 6 points right of its column's left rule and 14 points above
                    // its row's bottom rule, which keeps it inside its cell.
                    text(cs, HELV, 10, 78 + 150 * c, 426 - 20 * r, cells[r][c]);
                }
            }
        });
        Page page = reconstruct(f, options(Pdf2Docx.LayoutMode.AUTO, true)).get(0);
        assertEquals(Page.Mode.FLOW, page.mode, page.modeReason);

        List<Para> paras = new ArrayList<>();
        List<Table> tables = new ArrayList<>();
        for (Object o : page.flowContent) {
            if (o instanceof Para p) {
                paras.add(p);
            } else if (o instanceof Table t) {
                tables.add(t);
            }
        }
        // Expected order: the heading, two body paragraphs, three bullet items and three numbered
        // items. The table is counted separately.
        assertEquals(9, paras.size(), texts(paras));
        assertEquals(paras, page.paras);
        assertEquals(Para.Style.HEADING1, paras.get(0).style);
        assertEquals("Quarterly Letter", paras.get(0).text());
        // Two body paragraphs, their lines joined with spaces.
        for (int i = 1; i <= 2; i++) {
            Para p = paras.get(i);
            assertEquals(Para.Style.NORMAL, p.style);
            assertFalse(p.isListItem);
            assertEquals(3, p.sourceLines);
        }
        assertTrue(paras.get(1).text().startsWith("The committee met") && paras.get(1).text().contains("and found them"),
                paras.get(1).text());
        assertTrue(paras.get(2).text().endsWith("on the members."), paras.get(2).text());
        // The extra vertical gap before the second paragraph is kept as paragraph spacing rather
        // than as an empty paragraph.
        assertTrue(paras.get(2).spaceBeforePt > 10, "gap kept as space before");
        // The bulleted list with a nested item, then the numbered list.
        int[] levels = {0, 0, 1};
        String[] bulletTexts = {"Accounts checked", "Reserve kept", "Spring repairs"};
        for (int i = 0; i < 3; i++) {
            Para p = paras.get(3 + i);
            assertTrue(p.isListItem && !p.listOrdered, p.text());
            assertEquals(levels[i], p.listLevel, p.text());
            assertEquals(bulletTexts[i], p.text());
        }
        assertEquals("\u2022", paras.get(3).listBulletText);
        for (int i = 0; i < 3; i++) {
            Para p = paras.get(6 + i);
            assertTrue(p.isListItem && p.listOrdered, p.text());
            assertEquals(i + 1, p.listStartAt);
            assertEquals(0, p.listLevel);
            // The list number is carried by listStartAt, so the visible text no longer starts with
            // it.
            assertFalse(p.text().startsWith(String.valueOf(i + 1)), p.text());
        }
        assertEquals(1, tables.size());
        Table t = tables.get(0);
        assertEquals(3, t.rows());
        assertEquals(3, t.cols());
        assertSame(t, page.flowContent.get(page.flowContent.size() - 1));
        // Cells are indexed by row, then column, then run; cell [1][1] is the "1200" under the
        // Budget column.
        assertEquals("1200", t.cells.get(1).get(1).get(0).text.strip());
        assertEquals(72, page.marLeftPt, 1);
    }

    /**
     * Builds the failure message so that an assertion shows every paragraph's text in order.
     */
    private static String texts(List<Para> paras) {
        StringBuilder sb = new StringBuilder();
        for (Para p : paras) {
            sb.append('[').append(p.text()).append("] ");
        }
        return sb.toString();
    }

    @Test
    void paragraphRunningOverThePageBreakIsJoined() throws Exception {
        File f = pdf("break.pdf", cs -> {
            text(cs, HELV_BOLD, 16, 72, 720, "Minutes");
            for (int i = 0; i < 3; i++) {
                // The first page ends low on the page (y 120, 106, 92) in mid-sentence with "and
                // the", so the sentence runs on onto the next page.
                text(cs, HELV, 11, 72, 120 - 14 * i, PARA1[i].replace("before the end of the month.",
                        "before the end of the month and the"));
            }
        }, cs -> {
            text(cs, HELV, 11, 72, 720, "meeting closed at nine in the evening without any further business.");
            text(cs, HELV, 11, 72, 680, "Signed by the secretary.");
        });
        List<Page> pages = reconstruct(f, options(Pdf2Docx.LayoutMode.AUTO, true));
        // Before merging, the second page still has its continuation line as a paragraph of its
        // own.
        assertEquals(2, pages.get(1).paras.size());
        // Moves the continuation onto the end of the first page's last paragraph. The second page
        // is left with only its own paragraph, in both paras and flowContent.
        LayoutReconstructor.mergeCrossPageParagraphs(pages);
        Para last = pages.get(0).paras.get(pages.get(0).paras.size() - 1);
        assertTrue(last.text().endsWith("the month and the meeting closed at nine in the evening without any further business."),
                last.text());
        assertEquals(1, pages.get(1).paras.size());
        assertEquals(1, pages.get(1).flowContent.size());
        assertEquals("Signed by the secretary.", pages.get(1).paras.get(0).text());
        assertTrue(pages.get(1).paras.get(0).startsSourcePage);
    }

    private File twoColumns() throws Exception {
        return pdf("columns.pdf", cs -> {
            // The title starts at the left margin and is long enough in 18-point type to reach
            // across both columns. It is expected back as the one spanning paragraph.
            text(cs, HELV_BOLD, 18, 72, 720, "A Title Spanning Both Columns Here");
            for (int i = 0; i < 12; i++) {
                text(cs, HELV, 10, 72, 680 - 14 * i, "Left column line " + i + " with words");
                text(cs, HELV, 10, 320, 680 - 14 * i, "Right column line " + i + " more words");
            }
        });
    }

    @Test
    void twoColumnPageKeepsColumnOrder() throws Exception {
        File f = twoColumns();
        // The same two-column result is required both with and without the segmenter.
        for (boolean segmenter : new boolean[] {true, false}) {
            Page page = reconstruct(f, options(Pdf2Docx.LayoutMode.AUTO, segmenter)).get(0);
            assertEquals(Page.Mode.FLOW, page.mode);
            assertEquals(2, page.columnCount, "segmenter " + segmenter);
            assertEquals(1, page.spanParas.size());
            assertEquals("A Title Spanning Both Columns Here", page.spanParas.get(0).text());
            StringBuilder flow = new StringBuilder();
            Para firstRight = null;
            for (Object o : page.flowContent) {
                Para p = (Para) o;
                flow.append(p.text()).append('\n');
                if (firstRight == null && p.text().startsWith("Right")) {
                    firstRight = p;
                }
            }
            String s = flow.toString();
            assertTrue(s.indexOf("Left column line 11") < s.indexOf("Right column line 0"), s);
            for (int i = 1; i < 12; i++) {
                assertTrue(s.indexOf("Left column line " + (i - 1) + " ") < s.indexOf("Left column line " + i + " "), s);
            }
            assertNotNull(firstRight);
            // The first right-hand paragraph starts the second column and asks for a column break
            // before it.
            assertTrue(firstRight.columnBreakBefore && firstRight.inSecondColumn);
        }
    }

    @Test
    void fixedModeKeepsTheRunsWhereTheyWere() throws Exception {
        File f = twoColumns();
        Page page = reconstruct(f, options(Pdf2Docx.LayoutMode.FIXED, true)).get(0);
        assertEquals(Page.Mode.FIXED, page.mode);
        assertTrue(page.paras.isEmpty() && page.flowContent.isEmpty());
        // Twenty-five runs: the title plus twelve left and twelve right column lines, with no
        // paragraphs built.
        assertEquals(25, page.fixedRuns.size());
        PosRun right = page.fixedRuns.stream().filter(r -> r.text.startsWith("Right column line 3")).findFirst()
                .orElseThrow();
        assertEquals(320, right.x, 0.5);
        assertEquals(792 - 680 + 42, right.y, 0.5);
        assertEquals(612, page.widthPt, 0.01);
    }

    @Test
    void numberedListGoesOnOverThePageBreak() throws Exception {
        File f = pdf("list.pdf", cs -> {
            text(cs, HELV, 11, 72, 720, "The agenda was agreed as follows.");
            text(cs, HELV, 11, 72, 690, "1. Approve the minutes");
            text(cs, HELV, 11, 72, 676, "2. Elect the board");
        }, cs -> {
            text(cs, HELV, 11, 72, 720, "3. Close the meeting");
            text(cs, HELV, 11, 72, 706, "4. Go home");
            text(cs, HELV, 11, 72, 670, "Nothing else was said.");
        });
        List<Page> pages = reconstruct(f, options(Pdf2Docx.LayoutMode.AUTO, true));
        // Links the numbered items on both pages into one list, so the numbering goes on from 3 on
        // the second page.
        LayoutReconstructor.continueListsAcrossPages(pages);
        List<Para> items = new ArrayList<>(pages.get(0).paras.subList(1, 3));
        items.addAll(pages.get(1).paras.subList(0, 2));
        for (int i = 0; i < 4; i++) {
            assertTrue(items.get(i).isListItem && items.get(i).listOrdered, items.get(i).text());
            assertEquals(i + 1, items.get(i).listStartAt);
            assertEquals(items.get(0).numId, items.get(i).numId);
        }
        assertTrue(items.get(0).numId >= 0);
        // The plain sentence after the list gets no numbering id, which is -1.
        assertEquals(-1, pages.get(1).paras.get(2).numId);
    }

    @Test
    void refinementPassesAddBandsBarsFiguresAndFieldBoxes() throws Exception {
        File f = pdf("passes.pdf", cs -> {
            text(cs, HELV, 11, 72, 720, "Account holder: Jane Example was seen here.");
            cs.setNonStrokingColor(0.1f, 0.1f, 0.3f);
            // A full-width filled band from PDF y 640 to 680, drawn behind the banner text.
            cs.addRect(0, 640, 612, 40);
            cs.fill();
            cs.setNonStrokingColor(0.15f, 0.15f, 0.2f);
            // Drawn in a dark colour on the dark band, which the dark-band pass is expected to
            // turn white.
            text(cs, HELV, 14, 72, 655, "Banner text on a dark band");
            cs.setNonStrokingColor(0f, 0f, 0f);
            text(cs, HELV, 11, 72, 600, "Her number is");
            text(cs, HELV, 11, 240, 600, "and it stays hidden.");
            // A filled black box over the gap between x 150 and 230, between the two halves of the
            // sentence.
            cs.addRect(150, 596, 80, 13);
            cs.fill();
            // A drawing: a triangle and a circle.
            cs.setNonStrokingColor(0.8f, 0.2f, 0.2f);
            // A triangle from y 400 to 480 and a circle from four Bézier arcs centred at (220,
            // 440) with radius 40. Together they span x 100 to 260 and are expected to become one
            // figure.
            cs.moveTo(100, 400);
            cs.lineTo(200, 400);
            cs.lineTo(150, 480);
            cs.closePath();
            cs.fill();
            cs.setNonStrokingColor(0.2f, 0.2f, 0.8f);
            cs.moveTo(260, 440);
            cs.curveTo(260, 462, 242, 480, 220, 480);
            cs.curveTo(198, 480, 180, 462, 180, 440);
            cs.curveTo(180, 418, 198, 400, 220, 400);
            cs.curveTo(242, 400, 260, 418, 260, 440);
            cs.fill();
            cs.setNonStrokingColor(0f, 0f, 0f);
            text(cs, HELV, 11, 72, 300, "Signature:");
            cs.setStrokingColor(0f, 0f, 0f);
            // A stroked empty box beside the "Signature:" label, expected as a shape attached to
            // that paragraph.
            cs.addRect(140, 295, 200, 18);
            cs.stroke();
        });
        List<PageTextExtractor.PageExtract> extracts = new ArrayList<>();
        Pdf2DocxOptions opts = options(Pdf2Docx.LayoutMode.AUTO, true);
        try (PDDocument doc = Loader.loadPDF(f)) {
            extracts.add(PageTextExtractor.extract(doc.getPage(0), opts, new DocResources(new FontRegistry(false)),
                    doc.getDocumentCatalog()));
        }
        PageTextExtractor.PageExtract ex = extracts.get(0);
        Page page = new Page();
        LayoutReconstructor.reconstruct(ex, opts, page, null);
        assertEquals(Page.Mode.FLOW, page.mode, page.modeReason);
        // The band spans 792 - 680 = 112 to 792 - 640 = 152 measured from the top. A strip from
        // 120 to 140 falls inside it; one from 300 to 320 does not.
        LayoutReconstructor.attachDecorBands(ex, page, null);
        assertEquals(1, page.decorBandClaims.size());
        assertTrue(LayoutReconstructor.claimedByDecorBand(page, 10, 120, 600, 140));
        assertFalse(LayoutReconstructor.claimedByDecorBand(page, 10, 300, 600, 320));
        // The passes are called in this order after reconstruct, and the assertions below check
        // their combined result.
        LayoutReconstructor.attachRedactionBars(ex, page);
        LayoutReconstructor.applyDarkBands(ex, page);
        LayoutReconstructor.attachVectorClusterFigures(ex, page);
        LayoutReconstructor.attachFieldBoxes(ex, page);

        Para banner = find(page, "Banner text");
        // The band fill (0.1, 0.1, 0.3) scales to 25.5, 25.5, 76.5 and rounds to 26, 26, 77, which
        // is 0x1a1a4d.
        assertEquals(0x1a1a4d, banner.shadeRgb);
        assertEquals(0xFFFFFF, banner.runs.get(0).colorRgb, "dark text on the dark band turns white");
        assertTrue(page.backdropFills.isEmpty(), "the band travels with its paragraph");
        Para hidden = find(page, "Her number is");
        // The bar stays in the line as a blank run, possibly of no-break spaces, with a black
        // background.
        assertTrue(hidden.runs.stream().anyMatch(r -> r.bgRgb == 0 && r.text.replace((char) 0xa0, ' ').isBlank()),
                "bar kept in the line");
        assertTrue(hidden.text().indexOf("Her number is") < hidden.text().indexOf("and it stays"));
        assertEquals(1, page.figures.size());
        Figure fig = page.figures.get(0);
        assertEquals(100, fig.x, 2);
        assertEquals(792 - 480, fig.y, 2);
        // The figure's box covers both shapes, from x 100 to x 260: 160 points.
        assertEquals(160, fig.width, 3);
        assertTrue(page.flowContent.contains(fig));
        Para sig = find(page, "Signature:");
        assertNotNull(sig.freeShapes);
        assertEquals(140, sig.freeShapes.get(0).bbox[0], 1);
    }

    /**
     * Throws an AssertionError that lists every paragraph when no text matches, so a failure shows
     * what was built instead.
     */
    private static Para find(Page page, String text) {
        for (Para p : page.paras) {
            if (p.text().contains(text)) {
                return p;
            }
        }
        throw new AssertionError("no paragraph with " + text + " in " + texts(page.paras));
    }

    @Test
    void detectorHelpers() {
        // Letters are read in either case. MCMXCIV is 1000 + 900 + 90 + 4, and a digit makes the
        // whole string invalid, which yields 0.
        assertEquals(14, LayoutReconstructor.romanValue("xiv"));
        assertEquals(1994, LayoutReconstructor.romanValue("MCMXCIV"));
        assertEquals(0, LayoutReconstructor.romanValue("x1"));
        // The length includes the space after the marker. A four-digit number followed by a dot is
        // not taken as a marker, and neither is a hyphen.
        assertEquals(3, LayoutReconstructor.listMarkerLen("1. Item"));
        assertEquals(4, LayoutReconstructor.listMarkerLen("(a) Item"));
        assertEquals(0, LayoutReconstructor.listMarkerLen("2024. A year"));
        assertEquals(0, LayoutReconstructor.listMarkerLen("- dash"));
        // A leading hyphen or arrow counts as a marker before a word, but a hyphen followed by a
        // digit reads as a minus sign.
        assertTrue(LayoutReconstructor.leadsListMarker("- dash item"));
        assertTrue(LayoutReconstructor.leadsListMarker("\u27a2Arrow item"));
        assertFalse(LayoutReconstructor.leadsListMarker("-5 degrees"));
        assertFalse(LayoutReconstructor.leadsListMarker("Plain text"));
        // The box covers every coordinate pair, including the Bézier control points (1, 2) and (3,
        // 4). That is why the minimum is (1, 2) and not a point on the drawn path.
        double[] bb = LayoutReconstructor.svgBbox("M 10 20 L 30 5 C 1 2 3 4 40 50 Z");
        assertEquals(1, bb[0], 0);
        assertEquals(2, bb[1], 0);
        assertEquals(40, bb[2], 0);
        assertEquals(50, bb[3], 0);

        // Table a spans y 100 to 160 and b spans 110 to 150, so they overlap vertically and sit
        // side by side. Table c, at 300 to 340, lies below both.
        Table a = grid(72, 100, 200, 160, "Roof", "1,200.00", "Paint", "(300.50)");
        Table b = grid(260, 110, 400, 150, "x", "", "", "");
        Table c = grid(72, 300, 200, 340, "y", "", "", "");
        // The input is given out of order. The result puts a and b in one wrapping table, left to
        // right, then c on its own.
        List<Table> grouped = LayoutReconstructor.groupSideBySideTables(List.of(c, b, a));
        assertEquals(2, grouped.size());
        Table row = grouped.get(0);
        assertSame(a, row.cellTable[0][0]);
        assertSame(b, row.cellTable[0][1]);
        assertSame(c, grouped.get(1));
        // Only one of b's four cells has text: 1 / 4 = 0.25.
        assertEquals(0.25, LayoutReconstructor.emittedCellOccupancy(b), 1e-9);
        PosImage im = new PosImage();
        im.x = 340;
        im.y = 135;
        im.width = 10;
        im.height = 10;
        // The image at x 340 to 350, y 135 to 145 lies in b's cell at column 330 to 400 and row
        // 130 to 150, so two of four cells count as filled.
        assertEquals(0.5, LayoutReconstructor.imageAwareCellOccupancy(b, List.of(im)), 1e-9);
        a.cells.get(0).get(1).clear();
        // Column 1 of a now holds "$ 99" over "(300.50)", both read as amounts. The label column
        // stays without an alignment.
        a.cells.get(0).get(1).add(HeaderFooterDetectorTest.run("$ 99", 140, 120, 10));
        LayoutReconstructor.inferRightAlignedAmountCells(a);
        assertEquals(Para.Align.RIGHT, a.cellAlign[1][1]);
        assertEquals(null, a.cellAlign[0][0]);
    }

    /** A 2x2 table over the box with the cell texts row by row. */
    private static Table grid(double x0, double y0, double x1, double y1, String... texts) {
        Table t = new Table();
        // Splits the box into two equal columns and two equal rows. Each cell's text is placed 2
        // points inside the left edge and 4 points above the row's lower edge, and an empty string
        // leaves the cell empty.
        t.colEdges = new double[]{x0, (x0 + x1) / 2, x1};
        t.rowEdges = new double[]{y0, (y0 + y1) / 2, y1};
        for (int r = 0; r < 2; r++) {
            List<List<PosRun>> row = new ArrayList<>();
            for (int k = 0; k < 2; k++) {
                List<PosRun> cell = new ArrayList<>();
                String s = texts[2 * r + k];
                if (!s.isEmpty()) {
                    cell.add(HeaderFooterDetectorTest.run(s, t.colEdges[k] + 2, t.rowEdges[r + 1] - 4, 10));
                }
                row.add(cell);
            }
            t.cells.add(row);
        }
        return t;
    }

    @Test
    void letterOBulletMakesAnUnorderedItem() throws Exception {
        File f = pdf("bullets.pdf", cs -> {
            // A lowercase letter o followed by a space is taken as a bullet marker and removed
            // from the item text.
            text(cs, HELV, 11, 72, 720, "o Accounts checked");
            text(cs, HELV, 11, 72, 706, "o Reserve kept");
        });
        Para p = find(reconstruct(f, options(Pdf2Docx.LayoutMode.AUTO, true)).get(0), "Accounts checked");
        assertTrue(p.isListItem && !p.listOrdered, p.text());
        assertEquals("Accounts checked", p.text());
    }
}
