/*
 * Tests each PdfSplitter mode: fixed pages per part, custom split points, even/odd, halving pages,
 * a size limit and blank-page splitting. Each test builds a small input in the temporary
 * directory, sets the mode and options, calls split() and compares the text of every output part.
 * The helper parts returns per-page texts and deletes each part at once. The helper named returns
 * "name:texts" strings and keeps the files in outFiles for the @AfterEach cleanup, so a test can
 * still open them afterwards, as the halving test does.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSplitterTest {

    @TempDir
    File dir;

    private List<List<String>> parts(PdfSplitter splitter) throws Exception {
        List<List<String>> parts = new ArrayList<>();
        for (PdfSplitter.OutFileInfo info : splitter.split()) {
            parts.add(TestPdfs.pageTexts(info.pdfFile));
            // The part is deleted as soon as its texts are read; the result of delete is not
            // checked.
            info.pdfFile.delete();
        }
        return parts;
    }

    @Test
    void pagesPerPdf() throws Exception {
        PdfSplitter splitter = new PdfSplitter(TestPdfs.make(new File(dir, "in.pdf"), "Page", 5));
        splitter.setMode(PdfSplitter.MODE_PAGES_PER_PDF);
        splitter.setPagesPerPdf(2);
        // Five pages at two per part give 2 + 2 + 1, with the last part holding the remainder.
        assertEquals(List.of(List.of("Page 1", "Page 2"), List.of("Page 3", "Page 4"), List.of("Page 5")),
                parts(splitter));
    }

    @Test
    void customSplitPointsAreSortedLastPagesOfTheirParts() throws Exception {
        PdfSplitter splitter = new PdfSplitter(TestPdfs.make(new File(dir, "in.pdf"), "Page", 4));
        splitter.setMode(PdfSplitter.MODE_CUSTOM);
        // The points "3,1" are sorted to 1 and 3, and each marks the last page of a part: pages 1,
        // then 2–3, then the rest, 4.
        splitter.setSplitPoints("3,1");
        assertEquals(List.of(List.of("Page 1"), List.of("Page 2", "Page 3"), List.of("Page 4")), parts(splitter));
    }

    /**
     * JUnit creates a new test instance for each test method by default, so this list starts empty
     * in every test.
     */
    private final List<File> outFiles = new ArrayList<>();

    @AfterEach
    void deleteParts() {
        outFiles.forEach(File::delete);
    }

    /** "name:page texts" of each part */
    private List<String> named(PdfSplitter splitter) throws IOException {
        List<String> texts = new ArrayList<>();
        for (PdfSplitter.OutFileInfo info : splitter.split()) {
            outFiles.add(info.pdfFile);
            texts.add(info.name + ":" + TestPdfs.texts(info.pdfFile));
        }
        return texts;
    }

    @Test
    void evenOdd() throws IOException {
        PdfSplitter splitter = new PdfSplitter(TestPdfs.file(dir, "in.pdf", "P1", "P2", "P3"));
        splitter.setMode(PdfSplitter.MODE_EVEN_ODD);
        // Odd pages come first, then even; the expected strings show page texts joined by "|".
        assertEquals(List.of("odd:P1|P3", "even:P2"), named(splitter));
    }

    @Test
    void halvePagesCutsPortraitTopFirstAndLandscapeLeftFirst() throws IOException {
        File in = new File(dir, "in.pdf");
        try (PDDocument doc = TestPdfs.doc("Top", "Left")) {
            // The second page becomes landscape (842 × 595) so that both cutting directions are
            // tested.
            doc.getPage(1).setMediaBox(new PDRectangle(842, 595));
            doc.save(in);
        }
        PdfSplitter splitter = new PdfSplitter(in);
        splitter.setMode(PdfSplitter.MODE_HALVE_PAGES);
        // One part named "halves" holds four pages, two halves from each source page.
        assertEquals(List.of("halves:Top|Top|Left|Left"), named(splitter));
        try (PDDocument out = Loader.loadPDF(outFiles.get(0))) {
            // portrait: top half, then bottom half; landscape: left half, then right half
            assertEquals("[0,421,595,842]", box(out, 0));
            assertEquals("[0,0,595,421]", box(out, 1));
            assertEquals("[0,0,421,595]", box(out, 2));
            assertEquals("[421,0,842,595]", box(out, 3));
        }
    }

    private static String box(PDDocument doc, int page) {
        // The halves are read from the crop box, which is where the splitter limits each copy of
        // the page.
        PDRectangle r = doc.getPage(page).getCropBox();
        // Locale.ROOT keeps the number format independent of the default locale.
        return String.format(Locale.ROOT, "[%.0f,%.0f,%.0f,%.0f]", r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }

    @Test
    void bySizeKeepsPartsUnderTheLimit() throws IOException {
        File in = new File(dir, "in.pdf");
        // A fixed seed makes the noise, and so the file size and number of parts, the same on
        // every run.
        Random random = new Random(1);
        try (PDDocument doc = new PDDocument()) {
            for (int p = 0; p < 6; p++) {
                // Random RGB noise hardly compresses with lossless encoding, so each page adds
                // roughly the same large amount to the file.
                BufferedImage noise = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 60; y++) {
                    for (int x = 0; x < 60; x++) {
                        noise.setRGB(x, y, random.nextInt());
                    }
                }
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawImage(LosslessFactory.createFromImage(doc, noise), 0, 0);
                }
            }
            doc.save(in);
        }
        PdfSplitter splitter = new PdfSplitter(in);
        splitter.setMode(PdfSplitter.MODE_BY_SIZE);
        // A limit of half the input size forces at least two parts; the overhead each part file
        // carries can push it to three, which the later range check allows.
        splitter.setMaxSize(in.length() / 2);
        int pages = 0;
        List<String> names = new ArrayList<>();
        for (PdfSplitter.OutFileInfo info : splitter.split()) {
            outFiles.add(info.pdfFile);
            names.add(info.name);
            // Each part must be at or below the limit, and all six pages must appear across the
            // parts.
            assertTrue(info.pdfFile.length() <= in.length() / 2, info.name);
            try (PDDocument part = Loader.loadPDF(info.pdfFile)) {
                pages += part.getNumberOfPages();
            }
        }
        assertEquals(6, pages);
        assertTrue(names.size() >= 2 && names.size() <= 3, names.toString());
        // Part names start with the first page of their range, and the first part starts at page
        // 1.
        assertEquals("1", names.get(0).split("-")[0]);
    }

    @Test
    void blankPagesSplitWithAndWithoutRemoval() throws IOException {
        File in = TestPdfs.file(dir, "in.pdf", "P1", "", "P3", "", "P5");
        PdfSplitter splitter = new PdfSplitter(in);
        splitter.setMode(PdfSplitter.MODE_BLANK_PAGES);
        // Blank pages 2 and 4 are removed and split at, so each part holds one page and is named
        // by its source page range; getRemovedPages reports them as zero-based indexes 1 and 3.
        assertEquals(List.of("1-1:P1", "3-3:P3", "5-5:P5"), named(splitter));
        assertEquals(List.of(1, 3), splitter.getRemovedPages());

        splitter = new PdfSplitter(in);
        splitter.setMode(PdfSplitter.MODE_BLANK_PAGES);
        splitter.setRemoveBlankPages(false);
        // With removal off, each blank page stays at the end of the part before it and adds an
        // empty text after the "|".
        assertEquals(List.of("1-2:P1|", "3-4:P3|", "5-5:P5"), named(splitter));
        assertEquals(List.of(1, 3), splitter.getBlankPages());
    }

    @Test
    void repeatedOrTooLargeSplitPointsGiveNoEmptyParts() throws Exception {
        PdfSplitter splitter = new PdfSplitter(TestPdfs.make(new File(dir, "in.pdf"), "Page", 4));
        splitter.setMode(PdfSplitter.MODE_CUSTOM);
        splitter.setSplitPoints("2,2,9");
        // The duplicate 2 gives no empty part, and 9 is beyond the four pages, so only two parts
        // remain.
        assertEquals(List.of(List.of("Page 1", "Page 2"), List.of("Page 3", "Page 4")), parts(splitter));
    }
}
