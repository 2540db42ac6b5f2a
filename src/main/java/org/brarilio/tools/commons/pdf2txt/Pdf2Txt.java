package org.brarilio.tools.commons.pdf2txt;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.CadShxText;
import org.brarilio.tools.commons.text.IndicVisualOrder;
import org.brarilio.tools.commons.text.LegacyTurkishEncoding;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/** Extract a PDF's text to a UTF-8 file, one page after another. */
public class Pdf2Txt {
    /** Stands in for a tab that is really a word space, see {@link Stripper#repaired}. */
    private static final char WORD_SPACE_TAB = '\uFFFF';

    /** The same stand-in, undone at the very end. */
    private static final Pattern WORD_SPACE_TABS =
            Pattern.compile(Pattern.quote(String.valueOf(WORD_SPACE_TAB)));

    /** The line after each page's text, marking where the page ended. */
    private String pageSeparator = "\n";

    /** Whether to write the UTF-8 byte order mark. */
    private boolean byteOrderMark = true;

    /** Whether to lay each page out in its columns instead of one after another. */
    private boolean detectColumns = true;

    /** The password, if the PDF needs one to open. */
    private String password = "";

    /** The first page, 1-based, or 0 for the first. */
    private int startPage;

    /** The last page, 1-based, or 0 for the last. */
    private int endPage;

    /** Get told which page is being read, 1-based. */
    private IntConsumer pageListener;

    public void setPageRange(int startPage, int endPage) {
        this.startPage = startPage;
        this.endPage = endPage;
    }

    public void setPageListener(IntConsumer pageListener) {
        this.pageListener = pageListener;
    }

    public void setPageSeparator(String pageSeparator) {
        this.pageSeparator = pageSeparator == null ? "" : pageSeparator;
    }

    public void setByteOrderMark(boolean byteOrderMark) {
        this.byteOrderMark = byteOrderMark;
    }

    public void setDetectColumns(boolean detectColumns) {
        this.detectColumns = detectColumns;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    /** Read {@code input} and write its text into {@code output}. */
    public void convert(File input, File output) throws IOException {
        String text;
        try (PDDocument doc = Loader.loadPDF(input, password)) {
            text = extractText(doc);
        }
        try (OutputStream out = Files.newOutputStream(output.toPath())) {
            if (byteOrderMark) {
                out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
            }
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Extract the text of an opened document.
     */
    public String extractText(PDDocument doc) throws IOException {
        LegacyTurkishEncoding.analyze(doc);
        Stripper stripper = new Stripper(detectColumns, pageListener);
        if (startPage > 0) {
            stripper.setStartPage(startPage);
        }
        if (endPage > 0) {
            stripper.setEndPage(endPage);
        }
        stripper.setDropThreshold(3.0f);
        stripper.setLineSeparator("\n");
        stripper.setPageEnd("\n" + pageSeparator + "\n");
        stripper.setParagraphEnd("\n");
        stripper.setSortByPosition(true);
        StringWriter w = new StringWriter();
        stripper.writeText(doc, w);
        String text = w.toString();
        // restore the real word spaces we interpreted as tab stops
        if (text.indexOf(WORD_SPACE_TAB) >= 0) {
            text = WORD_SPACE_TABS.matcher(text).replaceAll(" ");
        }
        text = text.trim();
        // the separator we added after the last page is not really wanted
        if (!pageSeparator.isEmpty() && text.endsWith(pageSeparator)) {
            text = text.substring(0, text.length() - pageSeparator.length()).trim();
        }
        return text;
    }

    /** Strips PDF text, but hides glyphs that are not readable anyway. */
    private static final class Stripper extends PDFTextStripper {
        /** Whether to lay each page out in its columns instead of one after another. */
        private final boolean detectColumns;

        /** Get told which page is being read, 1-based. */
        private final IntConsumer pageListener;

        /** Glyphs whose text mode is "invisible", resolved before the page is written. */
        private final Set<TextPosition> invisible =
                Collections.newSetFromMap(new IdentityHashMap<>());

        /** A glyph whose Indic text still has to be put in reading order. */
        private static final class Indic {
            /** Its position on the page. */
            final TextPosition tp;

            /** Its text as it was drawn. */
            final String original;

            /** Its text in reading order. */
            String text;

            /** Whether it was folded into the letter it marks, and should be dropped. */
            boolean merged;

            Indic(TextPosition tp) {
                this.tp = tp;
                this.original = tp.getUnicode();
                this.text = original;
            }
        }

        /** The Indic glyphs drawn on the page. */
        private final List<Indic> indicGlyphs = new ArrayList<>();

        /** Sorts the glyphs into reading order. */
        private IndicVisualOrder<Indic> indicOrder = new IndicVisualOrder<>(indicGlyphs, INDIC_ACCESS);

        private static final IndicVisualOrder.Access<Indic> INDIC_ACCESS =
                new IndicVisualOrder.Access<Indic>() {
                    public String text(Indic g) { return g.text; }

                    public void text(Indic g, String text) { g.text = text; }

                    public double x(Indic g) { return g.tp.getXDirAdj(); }

                    public double y(Indic g) { return g.tp.getYDirAdj(); }

                    public double size(Indic g) { return Math.max(g.tp.getFontSizeInPt(), 1f); }

                    public void keepWithLetter(Indic mark, Indic letter) {
                        letter.text = letter.text + mark.text;
                        mark.text = "";
                        mark.merged = true; // must not also be drawn on its own
                    }
                };

        /** Whether the last such text operator failed; its text is skipped until it runs again. */
        private boolean fontBroken;

        Stripper(boolean detectColumns, IntConsumer pageListener) {
            this.detectColumns = detectColumns;
            this.pageListener = pageListener;
        }

        @Override
        public void processPage(PDPage page) throws IOException {
            invisible.clear();

            indicGlyphs.clear();
            indicOrder = new IndicVisualOrder<>(indicGlyphs, INDIC_ACCESS);

            if (pageListener != null) {
                pageListener.accept(getCurrentPageNo());
            }
            super.processPage(page);
        }

        @Override
        protected void processTextPosition(TextPosition text) {
            TextPosition t = repaired(text);
            RenderingMode mode = getGraphicsState().getTextState().getRenderingMode();
            if (mode == RenderingMode.NEITHER || mode == RenderingMode.NEITHER_CLIP) {
                invisible.add(t);
            }
            int[] codes = t.getCharacterCodes();
            if (t.getFont() != null && codes != null && codes.length == 1) {
                // collect single-code glyphs to rebuild the Indic reading order
                Indic g = new Indic(t);
                indicOrder.add(g, t.getFont(), codes[0], false);
                indicGlyphs.add(g);
                if (g.merged) {
                    return; // it has been merged with the letter it modifies
                }
            }
            super.processTextPosition(t);
        }

        /** Put the Indic glyphs of the current page where they belong. */
        private void applyIndicOrder() {
            Map<TextPosition, String> moved = new IdentityHashMap<>();
            for (Indic g : indicGlyphs) {
                if (!g.text.equals(g.original)) {
                    // keep what the glyph already spans, like an added mark
                    String now = g.tp.getUnicode();
                    String merged = now != null && now.startsWith(g.original)
                            ? now.substring(g.original.length())
                            : "";
                    moved.put(g.tp, g.text + merged);
                }
            }
            indicGlyphs.clear();
            if (moved.isEmpty()) {
                return;
            }
            for (List<TextPosition> article : charactersByArticle) {
                for (int i = 0; i < article.size(); i++) {
                    TextPosition tp = article.get(i);
                    String text = moved.get(tp);
                    if (text != null) {
                        TextPosition copy = withText(tp, text);
                        if (invisible.remove(tp)) {
                            invisible.add(copy);
                        }
                        article.set(i, copy);
                    }
                }
            }
        }

        /** A TextPosition with the given text, every other property kept. */
        private static TextPosition withText(TextPosition text, String unicode) {
            return new TextPosition(text.getRotation(),
                    text.getPageWidth(), text.getPageHeight(), text.getTextMatrix(),
                    text.getEndX(), text.getEndY(), text.getHeight(), text.getWidth(),
                    text.getWidthOfSpace(), unicode,
                    text.getCharacterCodes(), text.getFont(),
                    text.getFontSize(), (int) text.getFontSizeInPt());
        }

        /** Cell size for the grid used to find the glyphs on top of an invisible one. */
        private static final float CELL = 32f;

        /**
         * Drop invisible glyphs that lie on top of a readable one.
         */
        private void dropCoveredInvisible() {
            if (invisible.isEmpty()) {
                return;
            }
            // index the readable glyphs to not compare every pair on big pages
            Map<Long, List<float[]>> grid = new HashMap<>();
            for (List<TextPosition> article : charactersByArticle) {
                for (TextPosition tp : article) {
                    if (invisible.contains(tp) || !readable(tp.getUnicode())) {
                        continue;
                    }
                    float h = Math.max(tp.getHeightDir(), 1f);
                    float padX = 0.5f * h;
                    float padY = 0.25f * h;
                    float[] box = {
                            tp.getXDirAdj() - padX, tp.getYDirAdj() - h - padY,
                            tp.getXDirAdj() + Math.max(tp.getWidthDirAdj(), 0) + padX,
                            tp.getYDirAdj() + padY
                    };
                    for (int cx = (int) Math.floor(box[0] / CELL);
                            cx <= (int) Math.floor(box[2] / CELL); cx++) {
                        for (int cy = (int) Math.floor(box[1] / CELL);
                                cy <= (int) Math.floor(box[3] / CELL); cy++) {
                            grid.computeIfAbsent(
                                    ((long) cx) << 32 ^ (cy & 0xFFFFFFFFL),
                                    k -> new ArrayList<>()).add(box);
                        }
                    }
                }
            }
            if (grid.isEmpty()) {
                return; // invisible text without any visible copy: keep it readable
            }
            for (List<TextPosition> article : charactersByArticle) {
                article.removeIf(tp -> {
                    if (!invisible.contains(tp)) {
                        return false;
                    }
                    // test the middle of the glyph's own box
                    float h = Math.max(tp.getHeightDir(), 1f);
                    float x = tp.getXDirAdj() + Math.max(tp.getWidthDirAdj(), 0) / 2f;
                    float y = tp.getYDirAdj() - h / 2f;
                    List<float[]> boxes = grid.get(
                            ((long) (int) Math.floor(x / CELL)) << 32
                                    ^ ((int) Math.floor(y / CELL) & 0xFFFFFFFFL));
                    if (boxes != null) {
                        for (float[] b : boxes) {
                            if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) {
                                return true;
                            }
                        }
                    }
                    return false;
                });
            }
        }

        /** Whether the text holds anything besides whitespace, control, replacement and private-use characters. */
        private static boolean readable(String u) {
            if (u == null) {
                return false;
            }
            for (int i = 0; i < u.length(); i++) {
                char c = u.charAt(i);
                if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)
                        && c != '\uFFFD' && c != WORD_SPACE_TAB
                        && !(c >= '\uE000' && c <= '\uF8FF')
                        && !Character.isISOControl(c)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void operatorException(Operator operator, List<COSBase> operands, IOException e)
                throws IOException {
            if ("Tf".equals(operator.getName())) {
                fontBroken = true;
                return; // its text is skipped
            }
            super.operatorException(operator, operands, e);
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands)
                throws IOException {
            if ("Tf".equals(operator.getName())) {
                fontBroken = false;
            }
            super.processOperator(operator, operands);
        }

        @Override
        protected void showText(byte[] string) throws IOException {
            if (fontBroken) {
                return; // the operator failed
            }
            super.showText(string);
        }

        /** A copy with the glyph text a {@code ToUnicode} table should have given. */
        private static TextPosition repaired(TextPosition text) {
            int[] codes = text.getCharacterCodes();
            if (codes == null || codes.length != 1 || text.getFont() == null) {
                return text;
            }
            String u = text.getUnicode();
            String r = ToUnicodeRepair.repair(text.getFont(), codes[0], u);
            // a tab the font uses as a word space
            if ("\t".equals(r) && ToUnicodeRepair.tabIsWordSpace(text.getFont())) {
                r = String.valueOf(WORD_SPACE_TAB);
            }
            if (r == null || r.equals(u)) {
                return text;
            }
            float[] widths = text.getIndividualWidths();
            return new TextPosition(text.getRotation(),
                    text.getPageWidth(), text.getPageHeight(), text.getTextMatrix(),
                    text.getEndX(), text.getEndY(), text.getHeight(),
                    widths != null && widths.length > 0 ? widths[0] : text.getWidth(),
                    text.getWidthOfSpace(), r,
                    codes, text.getFont(), text.getFontSize(), (int) text.getFontSizeInPt());
        }

        /** A built-in font to draw the CAD text at, whatever was on the page. */
        private static final PDType1Font SHX_FONT =
                new PDType1Font(Standard14Fonts.FontName.HELVETICA);

        /** Add text drawn in AutoCAD's SHX fonts, which extraction never sees. */
        private void addCadShxText() {
            PDPage page = getCurrentPage();
            if (page == null || !CadShxText.hasAny(page)) {
                return;
            }
            PDRectangle crop = page.getCropBox();
            float llx = crop.getLowerLeftX();
            float lly = crop.getLowerLeftY();
            // positions of the text already extracted
            List<double[]> pageText = new ArrayList<>();
            for (List<TextPosition> article : charactersByArticle) {
                for (TextPosition tp : article) {
                    Matrix m = tp.getTextMatrix();
                    pageText.add(new double[] {
                            m.getTranslateX() + llx, m.getTranslateY() + lly });
                }
            }
            List<TextPosition> added = new ArrayList<>();
            for (CadShxText.Word w : CadShxText.words(page, pageText, 0.5)) {
                if (w.outsideCropBox) {
                    continue;
                }
                float fs = (float) w.fontSize;
                for (CadShxText.Piece c : w.pieces) {
                    float x = (float) (c.x - llx);
                    float y = (float) (w.baseline - lly);
                    float adv = (float) c.advance;
                    added.add(new TextPosition(page.getRotation(),
                            crop.getWidth(), crop.getHeight(),
                            new Matrix(fs, 0f, 0f, fs, x, y),
                            x + adv, y, fs, adv, fs * 0.28f,
                            c.text, new int[] { 0 }, SHX_FONT, fs, Math.round(fs)));
                }
            }
            if (added.isEmpty()) {
                return;
            }
            if (charactersByArticle.isEmpty()) {
                charactersByArticle.add(new ArrayList<>());
            }
            // attach it to the article that already has text
            List<TextPosition> target = charactersByArticle.get(0);
            for (List<TextPosition> article : charactersByArticle) {
                if (!article.isEmpty()) {
                    target = article;
                    break;
                }
            }
            target.addAll(added);
        }

        @Override
        protected void writePage() throws IOException {
            applyIndicOrder();
            dropCoveredInvisible();
            invisible.clear();
            addCadShxText();
            // lay each column out by itself, if there are columns to tell apart
            List<TextPosition> only = null;
            int nonEmpty = 0;
            for (List<TextPosition> article : charactersByArticle) {
                if (!article.isEmpty()) {
                    only = article;
                    nonEmpty++;
                }
            }
            if (detectColumns && nonEmpty == 1) {
                List<List<TextPosition>> regions = ColumnOrder.regions(only);
                if (regions != null && regions.size() > 1) {
                    charactersByArticle.clear();
                    charactersByArticle.addAll(regions);
                }
            }
            super.writePage();
        }
    }
}
