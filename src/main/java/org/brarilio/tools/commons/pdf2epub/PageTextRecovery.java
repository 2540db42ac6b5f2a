package org.brarilio.tools.commons.pdf2epub;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Text-recovery passes for a page: re-extraction of complex-script pages with NUL characters,
 * flagging of pages that dropped inked complex-script glyphs, and visual-order left-matra repair.
 */
final class PageTextRecovery {

    private PageTextRecovery() {
    }

    private static int realChars(List<PosRun> rs) {
        int n = 0;
        for (PosRun r : rs) {
            if (r.text == null) continue;
            for (int i = 0; i < r.text.length(); i++) {
                if (r.text.charAt(i) != '\u0000') n++;
            }
        }
        return n;
    }

    /** NUL characters in an already-decoded page. */
    private static int nulCount(List<PosRun> rs) {
        int n = 0;
        for (PosRun r : rs) {
            if (r.text == null) continue;
            for (int i = 0; i < r.text.length(); i++) {
                if (r.text.charAt(i) == '\u0000') n++;
            }
        }
        return n;
    }

    /** True when the page contains Indic, Tibetan, Myanmar or Khmer text. */
    private static boolean hasComplexScript(List<PosRun> rs) {
        for (PosRun r : rs) {
            if (r.text == null) continue;
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                if ((c >= 0x0900 && c <= 0x0FFF) || (c >= 0x1000 && c <= 0x109F)
                        || (c >= 0x1780 && c <= 0x17FF)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Minimum number of dropped inked glyphs for a complex-script page to count as lossy. */
    private static final int MIN_DROPPED_INKED_GLYPHS = 15;

    /**
     * Flags {@link PageTextExtractor.PageExtract#complexScriptTextLossy} for a complex-script page
     * that dropped at least {@link #MIN_DROPPED_INKED_GLYPHS} inked glyphs.
     */
    static void flagUnrecoverableComplexScript(PageTextExtractor.PageExtract ex,
            org.apache.pdfbox.pdmodel.PDDocument doc, int pageIndex) {
        if (ex == null) return;
        if (!hasComplexScript(ex.runs)) return;
        if (ex.droppedInkedGlyphs < MIN_DROPPED_INKED_GLYPHS) return;
        ex.complexScriptTextLossy = true;
    }

    /**
     * Re-extracts a complex-script page whose runs contain NUL characters and adopts the re-read
     * when it is non-empty and keeps at least half of the original readable characters.
     */
    static void repairIfCorrupt(PageTextExtractor.PageExtract ex,
            org.apache.pdfbox.pdmodel.PDDocument doc, int pageIndex) {
        if (ex == null || ex.runs == null) return;
        if (nulCount(ex.runs) == 0) return;
        if (!hasComplexScript(ex.runs)) return;
        try {
            int original = realChars(ex.runs);
            List<PosRun> per = extract(doc, pageIndex);
            if (per.isEmpty()) return;
            if (realChars(per) < original / 2) return;
            ex.runs.clear();
            ex.runs.addAll(per);
            ex.runCount = per.size();
            // The adopted read carries no rotated runs of its own.
            ex.rotatedRunCount = 0;
        } catch (Exception ignored) {
        }
    }

    private static final int MIN_VISUAL_MATRAS = 20;
    private static final int VISUAL_DOMINANCE = 3;

    /**
     * Moves left matras that were extracted in visual order (before their consonant) to logical
     * order, but only when such pairs are frequent and clearly outnumber logically ordered pairs.
     */
    static void repairVisualOrderMatras(PageTextExtractor.PageExtract ex) {
        int visual = 0;
        int logical = 0;
        for (PosRun r : ex.runs) {
            if (r.text == null) continue;
            String t = r.text;
            for (int i = 0; i + 1 < t.length(); i++) {
                if (isLeftMatra(t.charAt(i)) && isConsonant(t.charAt(i + 1))) {
                    visual++;
                } else if (isConsonant(t.charAt(i)) && isLeftMatra(t.charAt(i + 1))) {
                    logical++;
                }
            }
        }
        if (visual < MIN_VISUAL_MATRAS || visual < VISUAL_DOMINANCE * Math.max(1, logical)) return;
        for (PosRun r : ex.runs) {
            if (r.text != null) {
                // Recompose after reordering so matra + length mark pairs become precomposed vowels.
                r.text = Normalizer.normalize(reorderMatras(r.text), Normalizer.Form.NFC);
            }
        }
    }

    /** Moves each left-matra to after the consonant + (virama consonant)* chain that follows it. */
    private static String reorderMatras(String t) {
        StringBuilder out = new StringBuilder(t.length());
        int i = 0;
        while (i < t.length()) {
            char c = t.charAt(i);
            if (isLeftMatra(c) && i + 1 < t.length() && isConsonant(t.charAt(i + 1))) {
                int j = i + 1; // last char of ( C ( V C )* )
                while (j + 2 < t.length() && isVirama(t.charAt(j + 1)) && isConsonant(t.charAt(j + 2))) {
                    j += 2;
                }
                out.append(t, i + 1, j + 1).append(c);
                i = j + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Pre-base (left) vowel signs. */
    private static boolean isLeftMatra(char c) {
        return c == '\u0BC6' || c == '\u0BC7' || c == '\u0BC8' // Tamil E EE AI
                || c == '\u093F' // Devanagari I
                || c == '\u09BF' || c == '\u09C7' || c == '\u09C8' // Bengali I E AI
                || c == '\u0A3F' // Gurmukhi I
                || c == '\u0D46' || c == '\u0D47' || c == '\u0D48'; // Malayalam E EE AI
    }

    private static boolean isConsonant(char c) {
        return (c >= 0x0B95 && c <= 0x0BB9) || (c >= 0x0915 && c <= 0x0939)
                || (c >= 0x0995 && c <= 0x09B9) || (c >= 0x0A15 && c <= 0x0A39)
                || (c >= 0x0D15 && c <= 0x0D39); // Tamil/Devanagari/Bengali/Gurmukhi/Malayalam
    }

    private static boolean isVirama(char c) {
        return c == '\u0BCD' || c == '\u094D' || c == '\u09CD' || c == '\u0A4D' || c == '\u0D4D'; // Tamil/Devanagari/Bengali/Gurmukhi/Malayalam
    }

    /** Extracts one page with PDFBox's text stripper, one run per written string. */
    private static List<PosRun> extract(org.apache.pdfbox.pdmodel.PDDocument doc, int pageIndex)
            throws Exception {
        List<PosRun> runs = new ArrayList<>();
        int[] seq = {0};
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                if (text == null || text.isBlank() || positions.isEmpty()) return;
                TextPosition first = positions.get(0);
                double width = 0.0;
                for (TextPosition p : positions) {
                    width += p.getWidthDirAdj();
                }
                PosRun r = new PosRun();
                r.text = text;
                r.x = first.getXDirAdj();
                r.y = first.getYDirAdj();
                r.width = width;
                r.fontSizePt = Math.max(1.0f, first.getFontSizeInPt());
                try {
                    r.fontFamily = FontClassifier.familyName(first.getFont());
                    r.bold = FontClassifier.isBold(first.getFont());
                    r.italic = FontClassifier.isItalic(first.getFont());
                } catch (Exception e) {
                    r.fontFamily = "serif";
                }
                r.fontId = -1;
                r.seq = seq[0]++;
                runs.add(r);
            }
        };
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        stripper.setSortByPosition(true);
        stripper.getText(doc);
        return runs;
    }

}
