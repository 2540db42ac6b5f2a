package org.brarilio.tools.commons.pdf2docx;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.misc.OutlineWalker;

/**
 * Turns the source PDF's bookmark outline into outline entries of the document model and
 * promotes the matching paragraph on each entry's flowing page to a heading style.
 */
final class OutlineImporter {

    /** Max destination-to-paragraph glyph-top distance (PDF pt) for a contains-tier match. */
    private static final double NEAR_PT = 36;
    /** Wider band for the prefix tier. */
    private static final double FAR_PT = 96;
    /** Contains matches ignore paragraphs far longer than the title. */
    private static final double MAX_LEN_RATIO = 4.0;

    private static final int TIER_CONTAINS = 1;
    private static final int TIER_PREFIX = 2;

    private OutlineImporter() {
    }

    /** Reads the source outline, records the resolvable entries in document order, and
     * promotes the matching FLOW-page paragraph to the level-based heading style. */
    static void apply(PDDocument doc, DocModel model) {
        PDDocumentOutline outline;
        // A malformed outline dictionary aborts the whole import quietly rather than failing the
        // conversion.
        try {
            outline = doc.getDocumentCatalog().getDocumentOutline();
        } catch (Exception e) {
            return;
        }
        if (outline == null) {
            return;
        }
        List<OutlineEntry> entries = new ArrayList<>();
        // Collect the outline entries in document order.
        collect(doc, new OutlineWalker(), outline, 1, entries);
        // Bookmark numbering starts at zero and is shared across all levels of the outline.
        int bm = 0;
        for (OutlineEntry e : entries) {
            // The counter advances only for resolved entries, so names stay gap-free (p2w_bm0,
            // p2w_bm1, ...) and follow list order; reordering or filtering entries after this
            // point would shift every later name.
            e.bookmarkName = "p2w_bm" + (bm++); // sequential name (starts with a letter), stable per entry order
            model.outline.add(e);
            applyHeadingOnFlow(model, e);
        }
    }

    /** Walks the source outline depth-first into a flat document-order list. Entries that fail
     * to resolve are skipped. */
    private static void collect(PDDocument doc, OutlineWalker walker, PDOutlineNode node, int level,
            List<OutlineEntry> out) {
        // Children are visited before their own subtree is finished by the recursive call below,
        // giving pre-order: a parent always precedes its descendants.
        for (PDOutlineItem item : walker.children(node, level)) {
            try {
                OutlineEntry e = resolve(doc, item, level);
                if (e != null) {
                    out.add(e);
                }
            } catch (Exception e) {
                // skip this entry, keep going
            }
            // Recursion continues even when this item failed to resolve, so a broken parent does
            // not hide its resolvable children; their level still counts the skipped parent.
            collect(doc, walker, item, level + 1, out);
        }
    }

    /** Resolves one source outline item to an {@link OutlineEntry}. Returns null when the title
     * is blank or the destination page can't be found. */
    private static OutlineEntry resolve(PDDocument doc, PDOutlineItem item, int level) throws Exception {
        String title = item.getTitle();
        if (title == null || title.isBlank()) {
            return null;
        }
        PDPage page = item.findDestinationPage(doc);
        if (page == null) {
            return null;
        }
        // The destination page must belong to this document; a page from another document yields
        // -1 and the entry is dropped.
        int pageIndex = doc.getPages().indexOf(page);
        if (pageIndex < 0) {
            return null;
        }
        OutlineEntry e = new OutlineEntry();
        e.title = title.trim();
        e.pageIndex = pageIndex;
        e.level = level;
        e.yTopPt = destinationTop(item, page);
        return e;
    }

    /** Top of the outline's XYZ destination in PDF points measured from the page TOP
     * (flow Y convention), or {@code NaN} when it can't be determined. */
    private static double destinationTop(PDOutlineItem item, PDPage page) {
        try {
            PDDestination dest = item.getDestination();
            if (dest == null && item.getAction() instanceof PDActionGoTo goTo) {
                dest = goTo.getDestination();
            }
            if (dest instanceof PDPageXYZDestination xyz) {
                // PDFBox reports an unset top as -1, meaning "keep current position", so no usable
                // Y exists.
                if (xyz.getTop() == -1) {
                    return Double.NaN;
                }
                PDRectangle cb = page.getCropBox();
                // Converts PDF bottom-up Y to top-down flow Y against the crop box, e.g. crop top
                // 792 and destination top 700 gives 92 pt from the top.
                return cb.getUpperRightY() - xyz.getTop();
            }
        } catch (Exception e) {
            return Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * Tags the best-matching paragraph on the entry's already-flowed page. Tiers (higher wins):
     *  4. whole-paragraph normalised match (with or without the title's leading ordinal);
     *  3. whole-paragraph match with all spaces removed;
     *  2. bounded prefix/suffix match;
     *  1. title contained in a short paragraph.
     * Ties break by y-proximity. Non-FLOW pages are left untagged. Diagnostic:
     * env {@code OUTLINEDBG}.
     */
    private static void applyHeadingOnFlow(DocModel model, OutlineEntry e) {
        boolean dbg = System.getenv("OUTLINEDBG") != null;
        if (e.pageIndex < 0 || e.pageIndex >= model.pages.size()) {
            if (dbg) dbg(e, "no-page", -1, 0, 0, null);
            return;
        }
        Page page = model.pages.get(e.pageIndex);
        if (page.mode != Page.Mode.FLOW) {
            if (dbg) dbg(e, "mode-" + page.mode, page.paras.size(), 0, 0, null);
            return;
        }
        String nt = norm(e.title);
        // A title made only of invisible characters normalises to empty and would otherwise match
        // every empty-text paragraph.
        if (nt.isEmpty()) {
            return;
        }
        // The title without its leading ordinal ("12 tables" → "tables"), so a heading exported
        // without the number still matches as a whole paragraph.
        String ntBare = stripOrdinal(nt);
        String sq = squeeze(nt); // space-stripped, for letter-spaced headings
        String sqBare = squeeze(ntBare);

        Para best = null;
        int bestTier = 0;
        double bestDy = Double.MAX_VALUE;
        int cands = 0;
        for (Para p : page.paras) {
            if (p.runs.isEmpty()) {
                continue;
            }
            String pt = norm(p.text());
            if (pt.isEmpty()) {
                continue;
            }
            int tier = tier(pt, nt, ntBare, sq, sqBare);
            if (tier == 0) {
                continue;
            }
            cands++;
            double dy = Double.NaN;
            // A sourceTopYPt of zero or below is treated as unknown, leaving dy NaN.
            if (!Double.isNaN(e.yTopPt) && p.sourceTopYPt > 0) {
                // sourceTopYPt is the baseline; approximate the glyph top the bookmark Y points at.
                dy = Math.abs(p.sourceTopYPt - 0.8 * fontSize(p) - e.yTopPt);
            }
            if (tier <= TIER_CONTAINS) {
                // Contains matches need a known position; without a destination Y they are never
                // accepted.
                if (Double.isNaN(dy) || dy > NEAR_PT) {
                    continue; // contains: must be near the destination
                }
            } else if (tier == TIER_PREFIX) {
                // Prefix matches with unknown distance are still accepted, only a known distance
                // over FAR_PT rejects them.
                if (!Double.isNaN(dy) && dy > FAR_PT) {
                    continue; // prefix-only: generous, but not too far away
                }
            }
            // Unknown distance ranks behind any measured one but stays below MAX_VALUE, so it
            // still beats the initial bestDy.
            double rank = Double.isNaN(dy) ? Double.MAX_VALUE / 2 : dy;
            // Among equal tiers the first paragraph wins on exact ties because the comparison is
            // strict.
            if (tier > bestTier || (tier == bestTier && rank < bestDy)) {
                bestTier = tier;
                bestDy = rank;
                best = p;
            }
        }
        if (dbg) {
            dbg(e, best == null ? "no-match" : "hit", page.paras.size(), cands,
                    page.spanParas.size() + page.tailParas.size(), best);
        }
        if (best != null) {
            best.style = headingStyle(e.level);
            best.outlineHeading = true;
        }
        // Without a match the entry stays only in the model's outline list.
    }

    /**
     * Heading match tier for a normalised paragraph text: 0 no match, 4 whole (ordinal-stripped)
     * match, 3 squeeze whole match, TIER_PREFIX bounded prefix/suffix of the squeezed title,
     * TIER_CONTAINS bounded in-phrase title. Prefix/contains are length-bounded so a long body
     * paragraph can't out-score the heading.
     */
    private static int tier(String pt, String nt, String ntBare, String sq, String sqBare) {
        // Tier 4 before squeezing keeps exact matches ranked above letter-spaced ones.
        if (pt.equals(nt) || (!ntBare.isEmpty() && pt.equals(ntBare))) {
            return 4;
        }
        String psq = squeeze(pt);
        if (psq.isEmpty()) {
            return 0;
        }
        if (psq.equals(sq) || (!sqBare.isEmpty() && psq.equals(sqBare))) {
            return 3;
        }
        for (String t : new String[] {sq, sqBare}) {
            if (t.isEmpty()) {
                continue;
            }
            // Example: title "introduction" (12) against paragraph "introduc" (8) passes, since 8
            // ≥ 7.2; against "intro" (5) it fails.
            int shorter = Math.min(psq.length(), t.length());
            int longer = Math.max(psq.length(), t.length());
            // Prefix/suffix counts only when both sides are about the same length:
            // the smaller must be ≥60% of the larger.
            if ((psq.startsWith(t) || t.startsWith(psq) || psq.endsWith(t) || t.endsWith(psq))
                    && shorter >= 0.6 * longer) {
                return TIER_PREFIX;
            }
        }
        // Containment is only trusted on a short paragraph, never on a long body run that
        // merely mentions the title somewhere inside.
        if (psq.contains(sq) && psq.length() <= MAX_LEN_RATIO * sq.length()) {
            return TIER_CONTAINS;
        }
        return 0;
    }

    private static double fontSize(Para p) {
        // Image runs and blank text are ignored; a paragraph with none of them returns 0, so the
        // glyph-top estimate falls back to the baseline.
        double fs = 0;
        for (Run r : p.runs) {
            if (!r.isImage() && r.text != null && !r.text.isBlank()) {
                fs = Math.max(fs, r.fontSizePt);
            }
        }
        return fs;
    }

    /** Drops a leading ordinal token ("12", "4.6", "b") plus its separator
     * ("12 tables" → "tables", "4.6 summary" → "summary"), or "" when the text doesn't lead
     * with a plausible ordinal. */
    private static String stripOrdinal(String s) {
        int i = 0;
        int n = s.length();
        // The token runs until the first char that is neither letter, digit nor '.', so "4.6)"
        // stops at ')'.
        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.')) {
            i++;
        }
        // Tokens longer than 8 chars or filling the whole string are rejected, so a title that is
        // only an ordinal yields "" and falls back to the full title.
        if (i == 0 || i >= n || !hasDigitOrSingleLetter(s.substring(0, i)) || i > 8) {
            return "";
        }
        while (i < n && (s.charAt(i) == ')' || s.charAt(i) == '.' || s.charAt(i) == '-' || s.charAt(i) == ':'
                || Character.isWhitespace(s.charAt(i)))) {
            i++;
        }
        return i >= n ? "" : s.substring(i);
    }

    /** True when the token, dots removed, is all digits (12, 4.6) or a single letter (B). */
    private static boolean hasDigitOrSingleLetter(String tok) {
        String bare = tok.replace(".", "");
        if (bare.isEmpty()) {
            return false;
        }
        // Only a single letter counts, so a word like "a" strips but "ab" does not; mixed tokens
        // such as "4a" fail the digit loop.
        if (bare.length() == 1 && Character.isLetter(bare.charAt(0))) {
            return true;
        }
        for (int i = 0; i < bare.length(); i++) {
            if (!Character.isDigit(bare.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Removes all spaces from an already normalised string: matches headings whose letters
     * are rendered spaced out, e.g. "p art i" against the title "part i". */
    private static String squeeze(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void dbg(OutlineEntry e, String verdict, int paras, int cands, int band, Para chosen) {
        String got = chosen == null ? "" : chosen.text();
        if (got.length() > 60) {
            got = got.substring(0, 60);
        }
        System.err.println("OUTLINEDBG " + verdict
                + " page=" + e.pageIndex + " lvl=" + e.level
                + " paras=" + paras + " cands=" + cands + " band=" + band
                + " y=" + (Double.isNaN(e.yTopPt) ? "nan" : String.format("%.0f", e.yTopPt))
                + " title=[" + e.title.replace('\n', ' ') + "]"
                + " chosen=[" + got.replace('\n', ' ') + "]");
    }

    /** Heading paragraph style for a source outline level (1-6, clamped). */
    static Para.Style headingStyle(int level) {
        // Levels below 1 map to HEADING1 and above 6 to HEADING6.
        return Para.headingStyle(level);
    }

    /**
     * Lowercased, NFKC-normalised, whitespace-collapsed form for heading matching. Folds
     * ligatures ("ﬁ"→"fi"), drops invisible chars (incl. U+00AD soft hyphen), collapses
     * whitespace and exotic spaces to a single space, maps hyphen variants / curly quotes to
     * ASCII, and lowercases a single char at a time ({@code Character.toLowerCase}); does NOT
     * strip combining diacritics.
     */
    private static String norm(String s) {
        if (s == null) {
            return "";
        }
        // NFKC first: folds ligature and compatibility glyphs (e.g. "ﬁ"→"fi"); then lowercase
        // a char at a time, which keeps diacritics ("é"≠"e").
        String t = Normalizer.normalize(s, Normalizer.Form.NFKC);
        StringBuilder sb = new StringBuilder(t.length());
        boolean gap = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Invisible chars are dropped without marking a gap.
            if (c == 0x00AD || c == 0x200B || c == 0x200C || c == 0x200D || c == 0xFEFF || c == 0x2060) {
                continue; // soft hyphen / ZWSP / ZWNJ / ZWJ / BOM / word-joiner
            }
            if (Character.isWhitespace(c) || c == 0xA0 || c == 0x202F || c == 0x2007) {
                // Leading whitespace sets no gap, and trailing whitespace never emits one, so the
                // result is trimmed with single inner spaces.
                gap = sb.length() > 0;
                continue;
            }
            // Fold hyphen/dash variants to ASCII '-': U+2010 HYPHEN … U+2015 HORIZONTAL BAR and
            // the minus sign U+2212.
            if ((c >= 0x2010 && c <= 0x2015) || c == 0x2212) {
                c = '-';
            } else if (c == 0x2018 || c == 0x2019 || c == 0x02BC) {
                c = '\'';
            } else if (c == 0x201C || c == 0x201D) {
                c = '"';
            }
            if (gap) {
                sb.append(' ');
                gap = false;
            }
            // Per-char lowercasing ignores locale and never changes length, unlike
            // String.toLowerCase.
            sb.append(Character.toLowerCase(c)); // simple lowercase, single char (preserves "é")
        }
        return sb.toString();
    }
}
