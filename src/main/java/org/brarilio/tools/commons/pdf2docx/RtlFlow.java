/*
 * Decides whether a page of bidirectional text can be rebuilt as flowing paragraphs, and rebuilds
 * it when it can. build runs page-level refusals, collects body runs and clusters them into lines,
 * then runs line-level and image-overlap refusals; any refusal returns false and leaves the page
 * untouched. Otherwise consecutive lines are grouped by continues, each group becomes a Para
 * through para, body images are spliced in by vertical position, and the page's paragraphs and
 * mode are replaced. Each line keeps its runs in visual order plus a logical permutation from
 * VisualBidi, and para walks that permutation to emit runs. Apart from the debug flag, all state
 * is local to one call.
 */
package org.brarilio.tools.commons.pdf2docx;

import java.util.Locale;
import java.util.Objects;

import org.brarilio.tools.commons.text.VisualBidi;

/**
 * Maps bidirectional pages to a flowing DOCX body.
 *
 * <p>Each line's runs are kept in visual order together with the logical order in
 * which they are read. Pages with vectors, many images, columns, tables, invisible
 * text, rotated runs, wide gaps or images beside text keep fixed mode.
 *
 * <p>Setting {@code RTLFLOWDBG} reports refusals; together with {@code RTLFLOWRUNS}
 * it also dumps visual runs against their logical order.
 */
final class RtlFlow {

    /**
     * Read once when the class loads; debug output goes to standard error.
     */
    private static final boolean DBG = System.getenv("RTLFLOWDBG") != null;

    /**
     * Measured in ems of the line's size. refuseLines counts a gap between adjacent runs only when
     * it exceeds max(3.5 × size, 12% of page width); for a 10pt line on a 600pt page that is
     * max(35, 72) = 72pt.
     */
    private static final double TAB_GAP_EM = 3.5;

    private RtlFlow() {
    }

    /** One visual line: its runs in visual order, with the logical order to apply. */
    private static final class RLine {
        final java.util.List<PosRun> runs;
        /**
         * Permutation of indexes into runs: order[k] is the index of the run read k-th.
         */
        final int[] order;
        /**
         * True when right-to-left letters are at least as many as other letters, so a line with no
         * letters counts as right-to-left.
         */
        final boolean rtl;
        /**
         * left and right are the extreme x and right() over all runs of the line.
         */
        final double left;
        final double right;
        /**
         * Page y grows downward: the line's top is baseline - size.
         */
        final double baseline;
        final double size;
        /**
         * True when more than 60% of the stripped characters come from bold runs.
         */
        final boolean bold;
        /**
         * Set after construction, once the logical order is known; used for list detection and
         * debug output.
         */
        String text; // logical-order text

        RLine(java.util.List<PosRun> runs, int[] order, boolean rtl, double left,
              double right, double baseline, double size, boolean bold) {
            this.runs = runs;
            this.order = order;
            this.rtl = rtl;
            this.left = left;
            this.right = right;
            this.baseline = baseline;
            this.size = size;
            this.bold = bold;
        }

        /**
         * Returns the run read first, which on a right-to-left line is not the leftmost.
         */
        PosRun first() {
            return runs.get(order[0]);
        }
    }

    /**
     * Attempt flow reconstruction of a page, replacing {@code page}'s paragraphs.
     *
     * @return true when the page was rebuilt in flow mode, false when it must keep its
     *     fixed fallback.
     */
    static boolean build(PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts, Page page) {
        // why carries the first refusal reason found; each later check runs only while it is still
        // null.
        String why = refuse(ex, opts);
        java.util.List<PosRun> body = new java.util.ArrayList<>();
        if (why == null) {
            for (PosRun r : ex.runs) {
                // Header/footer and blank runs never enter the body; a single rotated or
                // fraction-image body run refuses the whole page.
                if (!r.isHeaderFooter && r.text != null && !r.text.isBlank()) {
                    if (r.rotated || r.fractionImage != null) {
                        why = "rotated-or-fraction";
                        break;
                    }
                    body.add(r);
                }
            }
            if (why == null && body.isEmpty()) why = "no-body";
        }
        // lines is built only when nothing has refused yet, so refuseLines always receives a
        // non-null list.
        java.util.List<RLine> lines = (why == null) ? lines(body) : null;
        if (why == null) why = refuseLines(lines, ex);
        if (why == null) {
            // Images beside body text defy a single-column rebuild.
            for (PosImage im : ex.images) {
                if (im.isHeaderFooter) continue;
                for (RLine l : lines) {
                    // Overlap test between the line's span (baseline - size, baseline) and the
                    // image's span (y, y + height). Image y=100, height=50 and line baseline 120,
                    // size 12: 120 > 100 and 108 < 150, so the page is refused.
                    if (l.baseline > im.y && l.baseline - l.size < im.y + im.height) {
                        why = "image-beside-text";
                        break;
                    }
                }
            }
        }
        if (why != null) {
            // Page numbers are printed 1-based.
            if (DBG) System.err.println("RTLFLOWDBG page=" + (page.sourceIndex + 1) + " refused=" + why);
            return false;
        }

        // Every later gap and centring test measures against the content box read from the page's
        // margins after this call.
        LayoutReconstructor.applyContentMargins(ex, body, page);
        double contentLeft = page.marLeftPt;
        double contentRight = ex.widthPt - page.marRightPt;
        // Median baseline spacing in ems, or NaN when there are too few samples.
        double pitch = medianPitch(lines);
        java.util.List<Para> paras = new java.util.ArrayList<>();
        java.util.List<Double> paraTops = new java.util.ArrayList<>();
        java.util.List<RLine> cur = new java.util.ArrayList<>();
        double prevBottom = Double.NaN;
        // Runs one step past the end with l == null so the last group is flushed.
        for (int i = 0; i <= lines.size(); i++) {
            RLine l = i < lines.size() ? lines.get(i) : null;
            // A new group starts at the end, at the first line, or when continues rejects the
            // line.
            if (l == null || cur.isEmpty()
                    || !continues(cur, l, contentLeft, contentRight, pitch)) {
                if (!cur.isEmpty()) {
                    Para p = para(cur, contentLeft, contentRight, pitch, ex.rtlBracketMode);
                    RLine first = cur.get(0);
                    if (!Double.isNaN(prevBottom)) {
                        // extra is the space beyond one normal line advance. Previous baseline
                        // 100, first baseline 130, line height 14 gives extra 16; with size 12
                        // that beats 0.25 × 12 = 3, so spaceBefore becomes 16, capped at 40% of
                        // page height.
                        double extra = first.baseline - prevBottom - lineAdvance(p, first, pitch);
                        if (extra > 0.25 * first.size) {
                            p.spaceBeforePt = Math.min(extra, 0.4 * ex.heightPt);
                        }
                    }
                    // The previous group's bottom is taken as its last baseline, not its descent.
                    prevBottom = cur.get(cur.size() - 1).baseline;
                    paras.add(p);
                    // Tops (baseline - size) are kept alongside paras only to place images.
                    paraTops.add(first.baseline - first.size);
                    if (DBG) {
                        System.err.printf(Locale.ROOT,
                                "RTLFLOWDBG page=%d para rtl=%b align=%s lines=%d ind=%.1f/%.1f first=%.1f"
                                        + " before=%.1f lh=%.1f |%s%n",
                                page.sourceIndex + 1, p.rtl, p.align, cur.size(), p.indentLeftPt,
                                p.indentRightPt, p.firstLineIndentPt, p.spaceBeforePt,
                                p.lineHeightPt, first.text.length() > 60 ? first.text.substring(0, 60) : first.text);
                    }
                }
                cur = new java.util.ArrayList<>();
                if (l != null) cur.add(l);
            } else {
                cur.add(l);
            }
        }
        // Body-column images are inline objects: splice them at their vertical
        // position among the paragraphs.
        java.util.List<PosImage> imgs = new java.util.ArrayList<>();
        for (PosImage im : ex.images) if (!im.isHeaderFooter) imgs.add(im);
        // Images are sorted by top so that at only moves forward.
        imgs.sort(java.util.Comparator.comparingDouble(im -> im.y));
        int at = 0;
        for (PosImage im : imgs) {
            while (at < paras.size() && paraTops.get(at) < im.y) at++;
            Para ip = LayoutReconstructor.buildImagePara(im, page, 0.05 * ex.widthPt);
            paras.add(at, ip);
            paraTops.add(at, im.y);
            at++;
        }
        // Reached only when nothing refused; every refusal returned before the page was touched.
        page.paras.clear();
        page.paras.addAll(paras);
        page.mode = Page.Mode.FLOW;
        page.modeReason = String.format(Locale.ROOT, "rtl-flow=%.2f", ex.rtlFraction);
        return true;
    }

    private static String refuse(PageTextExtractor.PageExtract ex, Pdf2DocxOptions opts) {
        // A forced fixed layout wins over every other test.
        if (opts.layoutMode == Pdf2Docx.LayoutMode.FIXED) return "forced-fixed";
        if (ex.type3Unreadable()) return "type3";
        // Either vector coverage at or above the threshold, or at least 8 significant vectors,
        // refuses.
        if (ex.vectorCoverage >= opts.vectorCoverageThreshold || ex.significantVectorCount >= 8) {
            return String.format(Locale.ROOT, "vectors(%.2f,%d)", ex.vectorCoverage, ex.significantVectorCount);
        }
        // Image coverage of 10% or more, or more than four images, refuses.
        if (ex.imageCoverage >= 0.10 || ex.images.size() > 4) return "images";
        if (LayoutReconstructor.isMultiColumn(ex)) return "multi-column";
        Table t = TableDetector.detect(ex);
        // Only a detected table with at least two rows and two columns refuses.
        if (t != null && t.rows() >= 2 && t.cols() >= 2) return "table";
        // Refuse when more than a quarter of the non-blank runs are invisible.
        int invisible = 0;
        int all = 0;
        for (PosRun r : ex.runs) {
            if (r.text == null || r.text.isBlank()) continue;
            all++;
            if (r.invisible) invisible++;
        }
        // Integer test for "more than a quarter": 3 of 10 gives 12 > 10 and refuses, 2 of 8 gives
        // 8 > 8 and passes; with no text runs, 0 > 0 passes.
        if (invisible * 4 > all) return "invisible-text";
        return null;
    }

    private static String refuseLines(java.util.List<RLine> lines, PageTextExtractor.PageExtract ex) {
        int gapLines = 0;
        for (RLine l : lines) {
            // Runs are already in visual order, so a.right() to b.x is the visible gap; the break
            // counts each line at most once.
            for (int i = 1; i < l.runs.size(); i++) {
                PosRun a = l.runs.get(i - 1);
                PosRun b = l.runs.get(i);
                if (b.x - a.right() > Math.max(TAB_GAP_EM * l.size, 0.12 * ex.widthPt)) {
                    gapLines++;
                    break;
                }
            }
        }
        // A single gapped line is tolerated; two or more refuse.
        return gapLines >= 2 ? "gap-lines=" + gapLines + "/" + lines.size() : null;
    }

    /**
     * Clusters runs into lines sorted by baseline; each line keeps its runs in visual
     * order and its text in logical order.
     */
    private static java.util.List<RLine> lines(java.util.List<PosRun> body) {
        java.util.List<RLine> out = new java.util.ArrayList<>();
        // The cluster's runs are copied so that sorting leaves the cluster untouched.
        for (LayoutReconstructor.Line ln : LayoutReconstructor.clusterLines(body)) {
            java.util.List<PosRun> runs = new java.util.ArrayList<>(ln.runs);
            // Sorting by horizontal centre gives left-to-right visual order.
            runs.sort(java.util.Comparator.comparingDouble(r -> r.x + r.width / 2.0));
            int rtlLetters = 0;
            int ltrLetters = 0;
            byte[] kinds = new byte[runs.size()];
            double left = Double.MAX_VALUE;
            double right = -Double.MAX_VALUE;
            double boldChars = 0.0;
            double chars = 0.0;
            for (int i = 0; i < runs.size(); i++) {
                PosRun r = runs.get(i);
                kinds[i] = kind(r);
                for (int k = 0; k < r.text.length(); k++) {
                    char c = r.text.charAt(k);
                    // Right-to-left letters count one way, any other letter the other; digits and
                    // punctuation count for neither.
                    if (VisualBidi.isRtl(c)) rtlLetters++;
                    else if (Character.isLetter(c)) ltrLetters++;
                }
                left = Math.min(left, r.x);
                right = Math.max(right, r.right());
                // Stripped lengths weight the bold share, so surrounding spaces do not count.
                int n = r.text.strip().length();
                chars += n;
                if (r.bold) boldChars += n;
            }
            boolean rtl = rtlLetters >= ltrLetters;
            // On an LTR line a run of digits may sit inside a right-to-left phrase and belongs to it.
            for (int i = 0; i < kinds.length; i++) {
                if (!rtl && kinds[i] == 1 && runs.get(i).text.codePoints().noneMatch(
                        c -> Character.getDirectionality(c) == Character.DIRECTIONALITY_LEFT_TO_RIGHT)) {
                    kinds[i] = VisualBidi.NUMBER;
                }
            }
            // VisualBidi turns the per-run kinds into the logical reading order of the visual
            // runs.
            int[] order = VisualBidi.logicalOrder(kinds, rtl);
            RLine l = new RLine(runs, order, rtl, left, right, ln.baseline, ln.maxSize,
                    boldChars > 0.6 * chars);
            StringBuilder sb = new StringBuilder();
            // Run texts are joined without separators and stripped; para builds the real spacing
            // separately.
            for (int k : order) sb.append(runs.get(k).text);
            l.text = sb.toString().strip();
            // RTLFLOWRUNS has an effect only when RTLFLOWDBG is also set.
            if (DBG && System.getenv("RTLFLOWRUNS") != null) {
                StringBuilder d = new StringBuilder();
                for (int k = 0; k < runs.size(); k++) {
                    PosRun r = runs.get(k);
                    d.append(String.format(Locale.ROOT, " [%d x=%.1f r=%.1f k=%d rtl=%b '%s']",
                            k, r.x, r.right(), kinds[k], r.rtl, r.text));
                }
                System.err.printf(Locale.ROOT, "RTLFLOWRUNS y=%.1f rtl=%b order=%s%s%n",
                        ln.baseline, rtl, java.util.Arrays.toString(order), d);
            }
            out.add(l);
        }
        // Lines are returned top to bottom.
        out.sort(java.util.Comparator.comparingDouble(l -> l.baseline));
        return out;
    }

    /**
     * Uniform bidi category for one run: 0 right-to-left, 1 left-to-right, 2 when every
     * code point is of kind 2, otherwise 3 (neutral).
     */
    private static byte kind(PosRun r) {
        // A run already flagged right-to-left skips the scan.
        if (r.rtl) return 0;
        boolean join = true;
        for (int i = 0; i < r.text.length(); ) {
            int cp = r.text.codePointAt(i);
            i += Character.charCount(cp);
            byte k = VisualBidi.kindOf(cp);
            // The first code point of kind 1 or 0 decides the run, so the first strong character
            // sets the kind.
            if (k == 1) return 1;
            if (k == 0) return 0;
            // join stays true only while every code point seen is of kind 2; empty text therefore
            // yields 2.
            join &= (k == 2);
        }
        return join ? (byte) 2 : (byte) 3;
    }

    private static double medianPitch(java.util.List<RLine> lines) {
        java.util.List<Double> d = new java.util.ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            RLine a = lines.get(i - 1);
            RLine b = lines.get(i);
            double dy = b.baseline - a.baseline;
            // Only consecutive lines whose sizes are within 10% and whose spacing is 0.9 to 2.2 em
            // are sampled. Size 10 with spacing 13 gives a ratio of 1.3.
            if (Math.abs(a.size - b.size) <= 0.1 * a.size && dy >= 0.9 * a.size && dy <= 2.2 * a.size) {
                d.add(dy / a.size);
            }
        }
        // Callers treat NaN as a default pitch of 1.25.
        if (d.size() < 2) return Double.NaN;
        d.sort(null);
        // For an even count this takes the upper of the two middle values.
        return d.get(d.size() / 2);
    }

    private static double startGap(RLine l, boolean rtl, double cl, double cr) {
        // The start side is the right margin for right-to-left text. With content 50..550 and a
        // line spanning 80..500, the right-to-left start gap is 50 and the end gap is 30.
        return rtl ? cr - l.right : l.left - cl;
    }

    private static double endGap(RLine l, boolean rtl, double cl, double cr) {
        return rtl ? l.left - cl : cr - l.right;
    }

    private static boolean continues(java.util.List<RLine> para, RLine l, double cl, double cr, double pitch) {
        RLine p = para.get(para.size() - 1);
        RLine f = para.get(0);
        // Direction and boldness must match, and sizes must be within 12% of the larger.
        if (p.rtl != l.rtl || p.bold != l.bold
                || Math.abs(p.size - l.size) > 0.12 * Math.max(p.size, l.size)) {
            return false;
        }
        double dy = l.baseline - p.baseline;
        double em = Math.max(p.size, l.size);
        double want = Double.isNaN(pitch) ? 1.25 : pitch;
        // With want 1.25 the limit is max(1.6875, 1.6) = 1.6875 em, so at 10pt a line may follow
        // up to 16.875pt below, and must be more than 5pt below.
        if (dy <= 0.5 * em || dy > Math.max(1.35 * want, want + 0.35) * em) return false;
        if (isListStart(l.text)) return false;
        boolean rtl = l.rtl;
        double width = cr - cl;
        // Centred blocks.
        boolean pCentred = centred(p, cl, cr)
                && !(startGap(p, rtl, cl, cr) < em);
        if (pCentred && centred(l, cl, cr) && startGap(l, rtl, cl, cr) > em) {
            // Centred lines keep joining only while the block has been centred since its first
            // line.
            return para.size() == 1 || centred(f, cl, cr);
        }
        // Line-width wrap: p must fill to within one word of the block's end side.
        if (endGap(p, rtl, cl, cr) > firstWordWidth(l) + 0.5 * em) return false;
        double sp = startGap(p, rtl, cl, cr);
        double sl = startGap(l, rtl, cl, cr);
        // Starts within 0.8 em of each other are treated as aligned.
        if (Math.abs(sp - sl) <= 0.8 * em) return true;
        // A differing start is accepted only for the second line (first-line or
        // hanging indent).
        return para.size() == 1
                && Math.abs(sp - sl) <= Math.max(6.0 * em, 0.25 * width);
    }

    private static boolean centred(RLine l, double cl, double cr) {
        double c = (l.left + l.right) / 2.0;
        // The midpoint must be within max(0.6 × size, 2% of width) of the content centre, and the
        // line must stand more than one size clear of both margins.
        return Math.abs(c - (cl + cr) / 2.0) <= Math.max(0.6 * l.size, 0.02 * (cr - cl))
                && l.left - cl > l.size && cr - l.right > l.size;
    }

    private static boolean isListStart(String t) {
        if (t.isEmpty()) return false;
        char c = t.charAt(0);
        // A leading bullet glyph or '*' marks a list item.
        if (c == '\u2022' || c == '\u25CF' || c == '\u25AA' || c == '\u25A0'
                || c == '\u25C4' || c == '*') return true;
        int i = 0;
        while (i < t.length() && i < 3 && Character.isDigit(t.charAt(i))) i++;
        return i > 0 && i < t.length()
                && (t.charAt(i) == '-' || t.charAt(i) == '.' || t.charAt(i) == ')'
                || t.charAt(i) == '/' || t.charAt(i) == '\u2013');
    }

    private static double firstWordWidth(RLine l) {
        PosRun r = l.first();
        String t = r.text.strip();
        int sp = t.indexOf(' ');
        if (sp < 0 || t.isEmpty()) return r.width;
        // Width is split by character count. A 60pt run reading "abc defgh" has 9 characters with
        // the space at index 3, giving 20pt; a run with no space returns its whole width.
        return r.width * sp / t.length();
    }

    private static double lineAdvance(Para p, RLine first, double pitch) {
        // A positive paragraph line height is used first; otherwise pitch, or 1.25, times the
        // first line's size.
        return p.lineHeightPt > 0 ? p.lineHeightPt
                : (Double.isNaN(pitch) ? 1.25 : pitch) * first.size;
    }

    /** A nonzero bracket mode forces mirroring (positive) or not (negative); otherwise
     *  the variant with fewer unpaired brackets wins, mirrored on ties. */
    private static Para para(java.util.List<RLine> ls, double cl, double cr, double pitch, int bracketMode) {
        if (bracketMode != 0) {
            return para(ls, cl, cr, pitch, bracketMode > 0);
        }
        Para mirrored = para(ls, cl, cr, pitch, true);
        Para kept = para(ls, cl, cr, pitch, false);
        int um = PageTextExtractor.unpairedBrackets(text(mirrored));
        int uk = PageTextExtractor.unpairedBrackets(text(kept));
        // Both variants are built in full and compared; ties keep the mirrored one.
        return uk < um ? kept : mirrored;
    }

    private static String text(Para p) {
        StringBuilder sb = new StringBuilder();
        for (Run r : p.runs) sb.append(r.text);
        return sb.toString();
    }

    private static Para para(java.util.List<RLine> ls, double cl, double cr, double pitch, boolean mirrorNeutral) {
        RLine f = ls.get(0);
        boolean rtl = f.rtl;
        Para p = new Para();
        p.rtl = rtl;
        p.sourceLines = ls.size();
        p.sourceTopYPt = f.baseline - f.size;
        double em = f.size;
        // The tolerance is never below 3pt, so small offsets are not treated as indents.
        double tol = Math.max(0.8 * em, 3.0);
        if (ls.size() >= 2) {
            double sum = 0.0;
            for (int i = 1; i < ls.size(); i++) sum += ls.get(i).baseline - ls.get(i - 1).baseline;
            // For multiple lines the line height is the mean baseline spacing; a single line uses
            // pitch × em only when pitch is known.
            p.lineHeightPt = sum / (ls.size() - 1);
        } else if (!Double.isNaN(pitch)) {
            p.lineHeightPt = pitch * em;
        }
        // Indents are measured against the second line so the first line's offset becomes a
        // first-line indent.
        RLine body = ls.size() >= 2 ? ls.get(1) : f;
        double startBody = Math.max(0.0, startGap(body, rtl, cl, cr));
        double startFirst = Math.max(0.0, startGap(f, rtl, cl, cr));
        // Every line except the last must end within max(2 em, 6% of width) of the end side; a
        // single line is never justified, and endBody is only read when justified.
        boolean allFull = ls.size() >= 2;
        double endBody = Double.MAX_VALUE;
        for (int i = 0; i < ls.size() - 1; i++) {
            double eg = endGap(ls.get(i), rtl, cl, cr);
            allFull &= eg <= Math.max(2.0 * em, 0.06 * (cr - cl));
            endBody = Math.min(endBody, Math.max(0.0, eg));
        }
        boolean centredBlock = true;
        for (RLine l : ls) centredBlock &= centred(l, cl, cr);
        if (centredBlock) {
            p.align = Para.Align.CENTER;
        } else if (allFull) {
            p.align = Para.Align.JUSTIFY;
            // The start-side gap goes to indentLeftPt and the end-side gap to indentRightPt, each
            // ignored below the tolerance.
            p.indentLeftPt = startBody > tol ? startBody : 0.0;
            p.indentRightPt = endBody > tol ? endBody : 0.0;
            // A negative value means a hanging first line. startFirst 30, startBody 0, em 10 gives
            // 30, above the 3pt threshold.
            p.firstLineIndentPt = Math.abs(startFirst - startBody) > 0.3 * em ? startFirst - startBody : 0.0;
        } else if (!rtl && ls.size() == 1 && startFirst > tol && endGap(f, rtl, cl, cr) <= tol) {
            p.align = Para.Align.RIGHT;
        } else {
            p.align = Para.Align.LEFT;
            p.indentLeftPt = startBody > tol ? startBody : 0.0;
            p.firstLineIndentPt = Math.abs(startFirst - startBody) > 0.3 * em ? startFirst - startBody : 0.0;
        }
        // Body indent 20 with first-line indent -30 would start 10pt before the margin, so the
        // first-line indent becomes -20.
        if (p.indentLeftPt + p.firstLineIndentPt < 0.0) {
            p.firstLineIndentPt = -p.indentLeftPt; // first line never starts before the margin
        }
        // Runs in logical order, line by line.
        PosRun prev = null;
        Run run = null;
        for (int li = 0; li < ls.size(); li++) {
            RLine l = ls.get(li);
            // A neutral run between Latin-script neighbours reads left-to-right.
            boolean[] neutralLtr = rtl ? neutralsBetweenLatin(l) : null;
            for (int k = 0; k < l.order.length; k++) {
                PosRun r = l.runs.get(l.order[k]);
                String t = r.text;
                byte kind = kind(r);
                // A run is right-to-left when it is strongly right-to-left, or when it lies in a
                // right-to-left paragraph, is not strongly left-to-right, and is not a neutral
                // between Latin neighbours.
                boolean runRtl = (kind == 0)
                        || (rtl && kind != 1 && !neutralLtr[k]);
                // Neutral runs read right-to-left in an RTL paragraph are reversed,
                // optionally mirroring their characters.
                if (rtl && kind == 3 && !neutralLtr[k]) {
                    // Reversal is done by code point so surrogate pairs stay intact.
                    int[] cps = t.codePoints().toArray();
                    StringBuilder m = new StringBuilder(t.length());
                    for (int i = cps.length - 1; i >= 0; i--) {
                        m.appendCodePoint(mirrorNeutral ? VisualBidi.mirror(cps[i]) : cps[i]);
                    }
                    t = m.toString();
                }
                String sep = "";
                if (prev != null) {
                    // k == 0 means prev belongs to the previous line, so every line change adds a
                    // space.
                    boolean newLine = k == 0;
                    double gap = newLine ? Double.MAX_VALUE
                            : (r.x >= prev.x ? r.x - prev.right() : prev.x - r.right());
                    // Otherwise a space is added when the visual gap, taken in whichever direction
                    // the runs stand, exceeds 10% of the smaller size; sizes 10 and 12 give a 1pt
                    // threshold.
                    if (newLine || gap > 0.1 * Math.min(prev.fontSizePt, r.fontSizePt)) sep = " ";
                }
                if (run != null && sameStyle(run, r, kind, rtl, runRtl)) {
                    // A space is added only when neither side already has one, which avoids
                    // doubled spaces.
                    if (!sep.isEmpty() && !run.text.endsWith(" ") && !t.startsWith(" ")) run.text += sep;
                    run.text += t;
                } else {
                    if (run != null && !sep.isEmpty()
                            && !run.text.endsWith(" ") && !t.startsWith(" ")) run.text += sep;
                    run = toRun(r, t, runRtl);
                    p.runs.add(run);
                }
                prev = r;
            }
        }
        Run last = p.runs.get(p.runs.size() - 1);
        // Trailing space on the last run and leading space on the first run are trimmed.
        last.text = last.text.stripTrailing();
        if (p.runs.get(0).text.startsWith(" ")) p.runs.get(0).text = p.runs.get(0).text.stripLeading();
        return p;
    }

    /** Mark the neutral runs that lie between Latin-script neighbours in logical order. */
    private static boolean[] neutralsBetweenLatin(RLine l) {
        int n = l.order.length;
        byte[] side = new byte[n]; // 1 latin, 2 other strong (rtl or non-latin script), 0 neutral
        for (int k = 0; k < n; k++) {
            PosRun r = l.runs.get(l.order[k]);
            byte kind = kind(r);
            // Strong runs in a script other than Latin count as "other", exactly like
            // right-to-left runs; kinds 2 and 3 are neutral.
            side[k] = kind == 0 ? (byte) 2
                    : kind == 1 ? (latin(r.text) ? (byte) 1 : (byte) 2) : (byte) 0;
        }
        boolean[] out = new boolean[n];
        // Both line ends count as "other", so a neutral at either logical end is never marked.
        // Latin, neutral, Latin marks the middle run; right-to-left, neutral, Latin does not.
        byte before = 2;  // logical line start
        for (int k = 0; k < n; k++) {
            if (side[k] == 0) {
                byte after = 2; // logical line end
                for (int j = k + 1; j < n; j++) {
                    if (side[j] != 0) {
                        after = side[j];
                        break;
                    }
                }
                out[k] = before == 1 && after == 1;
            } else {
                before = side[k];
            }
        }
        return out;
    }

    /** True when the text holds any strong left-to-right character. */
    private static boolean latin(String s) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // Returns on the first code point with directionality L; empty text gives false.
            if (Character.getDirectionality(cp) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return true;
        }
        return false;
    }

    private static Run toRun(PosRun r, String text, boolean rtl) {
        Run t = Run.ofText(text, r.fontFamily, r.fontSizePt, r.bold, r.italic, r.colorRgb, r.fontId);
        t.underline = r.underline;
        t.underlineDash = r.underlineDash;
        t.strike = r.strike;
        t.vanish = r.invisible || r.zeroAlpha;
        // Direction comes from the paragraph-level decision passed in, not from r.rtl.
        t.rtl = rtl;
        t.bgRgb = r.bgRgb;
        t.linkUri = r.linkUri;
        t.linkTargetPage = r.linkTargetPage;
        return t;
    }

    /**
     * Whether {@code r} can be appended to {@code run}: same direction (neutral runs in
     * an LTR paragraph match either) and same formatting.
     */
    private static boolean sameStyle(
            Run run, PosRun r, byte kind, boolean rtlPara, boolean runRtl) {
        boolean neutral = kind == 2 || kind == 3;
        // Neutral runs in a left-to-right paragraph ignore direction. Sizes match within 0.05pt,
        // and vanish is compared with the same derived flag toRun sets. The checks here must track
        // the fields toRun copies, or merged runs would take on the first run's formatting.
        return ((neutral && !rtlPara) || run.rtl == runRtl)
                && run.bold == r.bold && run.italic == r.italic
                && Math.abs(run.fontSizePt - r.fontSizePt) < 0.05
                && run.colorRgb == r.colorRgb && run.fontId == r.fontId
                && Objects.equals(run.fontFamily, r.fontFamily)
                && run.underline == r.underline
                && run.strike == r.strike && run.bgRgb == r.bgRgb
                && run.vanish == (r.invisible || r.zeroAlpha)
                && Objects.equals(run.linkUri, r.linkUri)
                && run.linkTargetPage == r.linkTargetPage;
    }
}
