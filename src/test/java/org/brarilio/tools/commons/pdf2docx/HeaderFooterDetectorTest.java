/*
 * Checks HeaderFooterDetector on page extracts built by hand, with no PDF involved. Each page gets
 * a 9-point run near the top, twenty 11-point body lines whose wording changes from page to page,
 * and a 9-point run near the bottom. The tests pass lists of these pages to detect. They then read
 * the header and footer lines it returns, the segments inside those lines, the sets of page
 * indexes each band covers, and the isHeaderFooter flags it sets on the runs.
 * LayoutReconstructorTest reuses the run factory to fill table cells.
 */
package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** HeaderFooterDetector on hand-made page extracts. */
class HeaderFooterDetectorTest {

    static PosRun run(String text, double x, double y, double fs) {
        PosRun r = new PosRun();
        r.text = text;
        r.x = x;
        r.y = y;
        r.fontSizePt = fs;
        // Width is estimated as half the font size per character, so a 9-point run of 18
        // characters is 81 points wide.
        r.width = 0.5 * fs * text.length();
        r.fontFamily = "Arial";
        return r;
    }

    /** A letter page with a running header, body lines that differ per page and a footer. */
    private static PageTextExtractor.PageExtract page(int n, String header, String footer) {
        PageTextExtractor.PageExtract ex = new PageTextExtractor.PageExtract();
        // US Letter in points; y grows downward here, so the header at 40 is near the top and the
        // footer at 760 is near the bottom.
        ex.widthPt = 612;
        ex.heightPt = 792;
        ex.runs.add(run(header, 72, 40, 9));
        for (int i = 0; i < 20; i++) {
            // Body lines run from y 120 to 120 + 28 * 19 = 652, and the i * 7 + n term makes every
            // page's body text differ so that only the header and footer repeat.
            ex.runs.add(run("Body of page " + n + " sentence " + (i * 7 + n) + " goes on here", 72, 120 + 28 * i, 11));
        }
        ex.runs.add(run(footer, 290, 760, 9));
        // Sequence numbers follow list order, so run 0 is the header, runs 1 to 20 are body lines
        // and run 21 is the footer.
        for (int i = 0; i < ex.runs.size(); i++) {
            ex.runs.get(i).seq = i;
        }
        return ex;
    }

    private static String literal(List<HeaderFooter.Seg> segs) {
        StringBuilder sb = new StringBuilder();
        for (HeaderFooter.Seg s : segs) {
            // Keeps only literal text: page-number, page-count and running-title segments are
            // skipped, so "Page 3" yields "Page ".
            if (!s.pageField && !s.numPagesField && !s.styleRef) sb.append(s.text);
        }
        return sb.toString();
    }

    @Test
    void findsRunningHeaderAndPageNumberFooter() {
        List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        for (int n = 1; n <= 3; n++) {
            pages.add(page(n, "Annual Report 2024", "Page " + n));
        }
        // Three pages share the header text, and the footer varies only in its trailing page
        // number.
        HeaderFooter hf = HeaderFooterDetector.detect(pages, true, 0);

        assertEquals(1, hf.header.size());
        assertEquals("Annual Report 2024", literal(hf.header.get(0).left));
        assertEquals(72, hf.header.get(0).leftStartPt, 0.01);
        assertEquals(1, hf.footer.size());
        List<HeaderFooter.Seg> foot = hf.footer.get(0).center;
        assertEquals("Page ", literal(foot));
        HeaderFooter.Seg field = foot.get(foot.size() - 1);
        // The number is not kept as text but becomes a page field, and an offset of 1 matches page
        // index 0 showing "Page 1".
        assertTrue(field.pageField && field.pageOffsetKnown);
        assertEquals(1, field.pageNumOffset);
        assertTrue(hf.headerPages.containsAll(List.of(0, 1, 2)) && hf.footerPages.containsAll(List.of(0, 1, 2)));
        assertTrue(pages.get(1).runs.get(0).isHeaderFooter);
        // Run 0 is the header and is flagged; run 5 is a body line and is not.
        assertFalse(pages.get(1).runs.get(5).isHeaderFooter);
    }

    @Test
    void onePageClaimsNoBand() {
        PageTextExtractor.PageExtract only = page(1, "Annual Report 2024", "Confidential");
        // With a single page nothing can be seen to repeat, so neither band is found and no run is
        // flagged.
        HeaderFooter hf = HeaderFooterDetector.detect(List.of(only), true, 0);
        assertTrue(hf.header.isEmpty() && hf.footer.isEmpty());
        assertTrue(only.runs.stream().noneMatch(r -> r.isHeaderFooter));
    }

    @Test
    void pageOfTotalGivesPageAndPageCountFields() {
        List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        for (int n = 1; n <= 4; n++) {
            pages.add(page(n, "Annual Report 2024", "Page " + n + " of 4"));
        }
        List<HeaderFooter.Seg> foot = HeaderFooterDetector.detect(pages, true, 0).footer.get(0).center;
        assertTrue(foot.stream().anyMatch(s -> s.pageField && s.pageNumOffset == 1));
        // The total "4" becomes a page-count field that remembers the value it replaced.
        assertTrue(foot.stream().anyMatch(s -> s.numPagesField && "4".equals(s.numPagesValue)));
    }

    @Test
    void chapterTitlesOnOddPagesBecomeRunningTitleField() {
        List<PageTextExtractor.PageExtract> pages = new ArrayList<>();
        String[] chapters = {"Chapter One: Beginnings", "Chapter Two: Middles"};
        for (int n = 0; n < 8; n++) {
            // For n = 0..7, odd n (printed pages 2, 4, 6, 8) carry the book title. Even n carry
            // chapters[n / 4], so pages 1 and 3 show chapter one and pages 5 and 7 show chapter
            // two.
            pages.add(page(n + 1, n % 2 == 1 ? "A Book About Things" : chapters[n / 4], "" + (n + 1)));
        }
        HeaderFooter hf = HeaderFooterDetector.detect(pages, true, 0);
        List<HeaderFooter.Seg> odd = new ArrayList<>();
        // Going by this test's assertions, the lines in header belong to odd pages and those in
        // headerEven to even pages.
        for (HeaderFooter.Line l : hf.header) {
            odd.addAll(l.left);
        }
        List<HeaderFooter.Seg> even = new ArrayList<>();
        for (HeaderFooter.Line l : hf.headerEven) {
            even.addAll(l.left);
        }
        assertTrue(odd.stream().anyMatch(s -> s.styleRef), "odd pages: " + odd.size());
        assertTrue(even.stream().anyMatch(s -> "A Book About Things".equals(s.text) && !s.styleRef));
        // Page index 4 holds the second chapter title, and it is still marked as header material.
        assertTrue(pages.get(4).runs.get(0).isHeaderFooter);
    }
}
