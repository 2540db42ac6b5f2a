package org.brarilio.tools.commons.pdf2md;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.pdmodel.font.PDFont;

final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private final double[] glyphBounds;

    private final List<Glyph> glyphs = new ArrayList<>();
    private final Map<PDFont, Boolean> monospaceCache = new IdentityHashMap<>();
    private static final int MAX_MICRO_RUN_LEN = 12;
    private static final double RTL_CHAIN_Y_SLACK_FRAC = 0.4;
    private static final double RTL_STACKED_Y_FLOOR_FRAC = 0.15;
    private static final double RTL_ZERO_WIDTH_GAP_TOL_FRAC = 0.2;
    private static final double RTL_ZERO_WIDTH_BOTH_Y_SLACK_FRAC = 1.1;
    private static final double RTL_ZERO_WIDTH_BOTH_GAP_TOL_FRAC = 0.85;
    private static final double RTL_ZERO_WIDTH_N_Y_SLACK_FRAC = 2.0;
    private static final double RTL_ZERO_WIDTH_N_GAP_TOL_FRAC = 0.6;
    private Map<Integer, String> mcidRole = Collections.emptyMap();

    /** Remove invisible text that overlaps drawn text in place (stacked OCR layer). */
    private void dropInvisibleOverVisible() {
        final double CELL = 32;
        // padded boxes of the visible, readable glyphs, bucketed in a coarse grid
        Map<Long, List<double[]>> grid = new HashMap<>();
        for (Glyph g : glyphs) {
            if (g.invisible || !readableText(g.u)) continue;
            double fs = Math.max(g.fsUser, 1);
            double[] box = glyphBounds(g);
            box[0] -= .5 * fs; box[2] += .5 * fs; box[1] -= .25 * fs; box[3] += .25 * fs;
            // Each padded box is added to every 32-unit cell it overlaps, so a later lookup only
            // needs the one cell holding its sample point.
            for (long cx = (long) Math.floor(box[0] / CELL); cx <= (long) Math.floor(box[2] / CELL); cx++)
                for (long cy = (long) Math.floor(box[1] / CELL); cy <= (long) Math.floor(box[3] / CELL); cy++)
                    grid.computeIfAbsent(cx << 32 ^ cy & 0xffffffffL, k -> new ArrayList<>()).add(box);
        }
        // With no visible readable glyph there is nothing to test against, so all invisible text
        // stays.
        if (grid.isEmpty()) return;
        glyphs.removeIf(g -> {
            // Only glyphs drawn in a no-paint mode are dropped; invisible glyphs painted some
            // other way, and every visible glyph, are kept.
            if (!g.noPaintMode) return false;
            // sample point: half the advance along, slightly above the baseline
            double tx = g.dispX / 2.0, ty = 0.3;
            double x = g.a * tx + g.c * ty + g.e, y = g.b * tx + g.d * ty + g.f;
            List<double[]> boxes = grid.get((long) Math.floor(x / CELL) << 32
                    ^ (long) Math.floor(y / CELL) & 0xffffffffL);
            if (boxes != null)
                for (double[] b : boxes)
                    if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
            return false;
        });
    }

    private static double[] glyphBounds(Glyph g) {
        // Glyph space is sampled from the origin to the advance and from 0.2 below to 0.8 above
        // the baseline; mapping all four corners keeps the box correct under rotation or
        // mirroring.
        double[] xs = {0, g.dispX}, ys = {-.2, .8};
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double tx : xs) for (double ty : ys) {
            double x = g.a * tx + g.c * ty + g.e, y = g.b * tx + g.d * ty + g.f;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    /** True if the string contains a character that actually renders (not just spaces,
     *  control codes, U+FFFD or private-use characters). */
    private static boolean readableText(String u) {
        if (u == null) return false;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            // A single character that is not a space, U+FFFD, private use (U+E000..U+F8FF) or a
            // control code is enough; an empty string yields false.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\uFFFD'
                    && (c < '\uE000' || c > '\uF8FF') && !Character.isISOControl(c)) return true;
        }
        return false;
    }

    /** Group consecutive glyphs of one style into runs, split at position gaps and hidden
     *  spaces, emit them as RunDrafts (mapped by mp) and clean up the runs. */
    private void groupGlyphs(AffineTransform mp, Draft out) {
        for (Glyph g : glyphs) {
            g.bgRgb = glyphBgRgb(g);
            Object[] lk = glyphLink(g);
            if (lk != null) { g.linkUri = (String) lk[1]; g.linkTargetPage = (Integer) lk[2]; }
        }
        // advance samples of single-character glyphs, keyed by font, size and character
        Map<String, List<Double>> advByGlyph = new HashMap<>();
        for (Glyph g : glyphs) {
            if (g.u == null || g.u.length() != 1) continue;
            advByGlyph.computeIfAbsent(advKey(g), k -> new ArrayList<>())
                    .add(Math.abs(g.a * g.dispX + g.c * g.dispY));
        }
        // typical (median) and plateau (minimum, if the two smallest agree) advance per key
        // with at least 3 samples
        Map<String, Double> typAdv = new HashMap<>();
        Map<String, Double> minAdv = new HashMap<>();
        for (Map.Entry<String, List<Double>> e : advByGlyph.entrySet()) {
            List<Double> v = e.getValue();
            // Keys with fewer than three samples get neither a typical nor a plateau advance, and
            // the checks that use them are skipped.
            if (v.size() < 3) continue;
            Collections.sort(v);
            // With an even count this takes the upper middle value: for 4 samples it is index 2.
            typAdv.put(e.getKey(), v.get(v.size() / 2));
            // The minimum counts as a plateau only when it is above 0.01 and the next sample is
            // within 10% of it. For samples 5.0, 5.4, 6.0 the plateau is 5.0; for 5.0, 5.6, 6.0
            // none is recorded, so one stray small advance cannot set it.
            if (v.get(0) > 0.01 && v.get(1) <= 1.1 * v.get(0)) minAdv.put(e.getKey(), v.get(0));
        }
        Glyph first = null;
        StringBuilder text = null; List<Integer> lens = null; List<Double> gxs = null;
        double penX = 0, penY = 0, startX = 0, startY = 0, prevAdvX = 0, prevFs = 0; int prevSeq = -2;
        Glyph prevGlyph = null;
        for (Glyph g : glyphs) {
            boolean start;
            double hiddenGapTrim = 0;
            if (first == null) start = true;
            else if (!sameStyle(first, g) || g.seq != prevSeq + 1) start = true;
            else {
                // a forward gap, a large backward jump or a baseline change starts a new run
                double eps = 0.09 * first.fsUser + 0.01, dx = g.e - penX;
                // Backward tolerance is wider than forward tolerance. At 10 pt, eps is 0.91, so a
                // forward gap over 0.91 splits, and a backward jump splits only beyond 2.51.
                start = dx > eps || dx < -(0.25 * first.fsUser + 0.01) || Math.abs(g.f - penY) > eps;
                // a previous advance wider than 1.2 em hides a space
                if (!start && prevAdvX > 1.2 * Math.max(prevFs, 1)) start = true;
                Double typ = prevGlyph == null ? null : typAdv.get(advKey(prevGlyph));
                // after an RTL character the advance heuristics below don't apply
                boolean rtlPair = prevGlyph != null && prevGlyph.u != null && !prevGlyph.u.isEmpty()
                        && isRtlChar(prevGlyph.u.charAt(0));
                // glyphs from annotation appearance streams are exempt as well
                boolean shxWord = g.fromAnnotation && prevGlyph != null && prevGlyph.fromAnnotation;
                // an advance of a plain-Latin glyph beyond its plateau advance hides a space
                if (!start && !rtlPair && !g.invisible && !shxWord && prevGlyph != null
                        && prevGlyph.u != null && !prevGlyph.u.isBlank() && !g.u.isBlank()
                        && !g.u.equals(prevGlyph.u) && Math.abs(dx) <= eps
                        && isPlainLatin(prevGlyph.u) && isPlainLatin(g.u)
                        && (Character.isLetterOrDigit(prevGlyph.u.charAt(0)) || Character.isLetter(g.u.charAt(0)))) {
                    Double plateau = minAdv.get(advKey(prevGlyph));
                    double hidden = plateau == null ? 0 : prevAdvX - plateau;
                    // The excess advance over the plateau is recorded so the finished run ends at
                    // the plateau instead of spanning the hidden space.
                    if (hidden > 0.25 * Math.max(prevFs, 1)) { start = true; hiddenGapTrim = hidden; }
                }
                // advance far above the previous glyph's typical one = hidden space
                if (!start && !rtlPair && !shxWord && typ != null && typ > 0.01 && prevAdvX > 1.6 * typ) {
                    start = true;
                }
            }
            if (start) {
                // The run just ended is flushed before the new glyph is started; penX is pulled
                // back by any hidden space found for this glyph.
                flushRun(first, text, startX, startY, penX - hiddenGapTrim, penY, mp, out, lens, gxs, prevSeq);
                first = g; text = new StringBuilder(); lens = new ArrayList<>(); gxs = new ArrayList<>();
                startX = g.e; startY = g.f;
            }
            // a blank glyph placed well behind the pen is filler: keep it out of the text
            boolean fillerSpace = first != g && g.u.isBlank() && g.e - penX < -0.15 * Math.max(g.fsUser, 1);
            if (!fillerSpace) { text.append(g.u); lens.add(g.u.length()); gxs.add(g.e); }
            double advX = g.a * g.dispX + g.c * g.dispY;
            double advY = g.b * g.dispX + g.d * g.dispY;
            // a multi-character glyph with a tiny advance gets half an em per character
            if (g.u != null && g.u.length() >= 4 && Math.abs(advX) < 0.15 * g.fsUser * g.u.length()) {
                double sign = advX < 0 ? -1 : 1;
                advX = sign * 0.5 * g.fsUser * g.u.length();
            }
            penX = g.e + advX; prevAdvX = Math.abs(advX); prevFs = g.fsUser; penY = g.f + advY; prevSeq = g.seq;
            prevGlyph = g;
        }
        flushRun(first, text, startX, startY, penX, penY, mp, out, lens, gxs, prevSeq);
        // Order matters: right-to-left pieces are joined first, letter-spaced singles next, and
        // duplicates are compared only after that.
        mergeRtlMicroRuns(out);
        mergeLetterSpaced(out);
        dedupGhostRuns(out);
        dropSignTagRuns(out);
    }

    /** Drop e-signature editor tags that are drawn as text: `{{..._es_:...}}`,
     *  `{{..._link_from_text...}}`, `{{$name}}` and `{{#key=value}}`. */
    private static void dropSignTagRuns(Draft out) {
        out.runs.removeIf(r -> {
            String t = r.text == null ? null : r.text.trim();
            // The shortest form accepted is "{{" plus two inner characters plus "}}"; braces
            // nested inside the tag disqualify it.
            if (t == null || t.length() < 6 || !t.startsWith("{{") || !t.endsWith("}}")) return false;
            String inner = t.substring(2, t.length() - 2);
            if (inner.contains("{") || inner.contains("}")) return false;
            boolean esign = inner.contains("_es_:") || inner.contains("_link_from_text")
                    || t.startsWith("{{$") && inner.substring(1).trim().matches("[A-Za-z0-9_.-]+")
                    || t.startsWith("{{#") && inner.contains("=");
            return esign;
        });
    }

    private void flushRun(Glyph first, StringBuilder text, double startX, double startY, double endX, double endY,
                          AffineTransform mp, Draft out, List<Integer> lens, List<Double> gxs, int lastGlyphSeq) {
        // Nothing is emitted for a null start glyph or empty text, which makes the flush before
        // the very first glyph harmless.
        if (first == null || text == null || text.length() == 0) return;
        Point2D s = mp.transform(new Point2D.Double(startX, startY), null);
        Point2D e = mp.transform(new Point2D.Double(endX, endY), null);
        double dx = e.getX() - s.getX(), dy = e.getY() - s.getY();
        RunDraft r = new RunDraft();
        r.text = text.toString();
        if (lens != null) { r.clusterLens = new int[lens.size()]; for (int i = 0; i < lens.size(); i++) r.clusterLens[i] = lens.get(i); }
        if (gxs != null && lens != null && gxs.size() == lens.size()) {
            r.clusterXs = new double[gxs.size()];
            // Every glyph's x is mapped together with the run's start y, so its page x does not
            // depend on that glyph's own baseline.
            for (int i = 0; i < gxs.size(); i++) r.clusterXs[i] = mp.transform(new Point2D.Double(gxs.get(i), startY), null).getX();
        }
        r.x = s.getX(); r.y = s.getY(); r.width = Math.abs(dx);
        r.fontSizePt = first.fsUser; r.fontFamily = first.fontFamily; r.font = first.font; r.bold = first.bold; r.italic = first.italic;
        r.monospace = isMonospaceCached(first.font);
        r.colorRgb = first.colorRgb;
        // a lone private-use character on a known backdrop becomes a square in the backdrop colour
        if (first.bgRgb >= 0 && r.text != null && r.text.length() == 1
                && r.text.charAt(0) >= '\uE000' && r.text.charAt(0) <= '\uF8FF') {
            r.text = "■";
            r.colorRgb = first.bgRgb;
            r.fontFamily = null;
        }
        r.outline = first.outline;
        if (first.symbolPlain) { r.fontFamily = null; r.outline = false; } // symbol fonts render as plain text
        r.linkUri = first.linkUri; r.linkTargetPage = first.linkTargetPage;
        r.invisible = first.invisible;
        r.fromAnnotation = first.fromAnnotation;
        r.seq = first.seq;
        // seqLast is never below seq, even when lastGlyphSeq is the -2 start value.
        r.seqLast = Math.max(first.seq, lastGlyphSeq);
        // structure role of the tagged-PDF marked-content id
        if (first.mcid >= 0) {
            r.structRole = mcidRole.get(first.mcid);
        }
        out.runs.add(r);
        // A run counts as rotated when its end moves vertically by more than 0.35 of the larger of
        // its horizontal extent and its font size; its width then becomes the straight-line
        // length.
        if (Math.abs(dy) > 0.35 * Math.max(Math.abs(dx), first.fsUser)) {
            r.rotated = true; r.width = Math.hypot(dx, dy); out.rotatedRunCount++;
        }
    }

    private boolean isMonospaceCached(PDFont font) {
        // The cache uses identity, so each font object is classified only once per extractor.
        return monospaceCache.computeIfAbsent(font, FontClassifier::isMonospace);
    }

    /** Remove duplicate runs of the same text, font and size: a twin within 1.2 units is
     *  folded into the earlier run (the fill pass wins over an outline pass, an offset twin
     *  makes it bold); a differently coloured twin within 0.3 em (a shadow) drops the
     *  earlier run. */
    private static void dedupGhostRuns(Draft out) {
        List<RunDraft> runs = out.runs;
        for (int i = 0; i < runs.size(); i++) {
            RunDraft a = runs.get(i);
            if (a.text == null || a.text.isBlank()) continue;
            for (int j = i + 1; j < runs.size(); j++) {
                RunDraft b = runs.get(j);
                // Fonts must be the same object, and sizes within 0.1.
                if (b.text == null || !b.text.equals(a.text) || a.font != b.font
                        || Math.abs(a.fontSizePt - b.fontSizePt) > 0.1) continue;
                double dx = Math.abs(a.x - b.x), dy = Math.abs(a.y - b.y);
                if (dx <= 1.2 && dy <= 1.2) {
                    // fill and outline pass of the same text: keep the fill pass's look
                    if (a.outline != b.outline) {
                        RunDraft fillPass = a.outline ? b : a;
                        a.outline = false; a.colorRgb = fillPass.colorRgb; a.invisible = fillPass.invisible;
                    }
                    // a twin slightly offset = synthetic bold
                    if (dx > .05 || dy > .05) a.bold = true;
                    a.seq = Math.max(a.seq, b.seq); a.seqLast = Math.max(a.seqLast, b.seqLast);
                    // b is removed inside the loop, so j is stepped back to stay on the next
                    // candidate.
                    runs.remove(j); j--; continue;
                }
                // shadow duplicate: a differently coloured twin offset by up to 0.3 em
                double shadowTol = 0.3 * a.fontSizePt;
                // When the shadow pair matches, the earlier run a is dropped; i is stepped back
                // and the inner loop ends, because a no longer exists.
                if (a.colorRgb != b.colorRgb && dx <= shadowTol && dy <= shadowTol) { runs.remove(i); i--; break; }
            }
        }
    }

    /** Merge six or more single-glyph runs on one line that sit at a near-constant pitch
     *  (letter-spaced text) into one run. */
    private static void mergeLetterSpaced(Draft out) {
        List<RunDraft> runs = out.runs;
        for (int i = 0; i < runs.size();) {
            RunDraft a = runs.get(i);
            // Periods and middle dots are left out, so dot leaders do not merge as letter-spaced
            // text.
            if (a.rotated || a.text == null || a.text.length() != 1 || ".·".contains(a.text)) { i++; continue; }
            int j = i; List<Double> gaps = new ArrayList<>();
            while (j + 1 < runs.size()) {
                RunDraft p = runs.get(j), n = runs.get(j + 1);
                double gap = n.x - (p.x + p.width);
                if (n.rotated || n.text == null || n.text.length() != 1 || ".·".contains(n.text)
                        || Math.abs(n.y - a.y) > .2 * a.fontSizePt || !sameRunStyle(a, n)
                        || gap < -.05 * a.fontSizePt || gap > .6 * a.fontSizePt) break;
                gaps.add(gap); j++;
            }
            int count = j - i + 1;
            if (count >= 6) {
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (double g : gaps) /* skip the space glyph's contribution: letters must pitch evenly */
                    if (!" ".equals(runs.get(i + gaps.indexOf(g)).text)) { min = Math.min(min, g); max = Math.max(max, g); }
                // The letter gaps may vary by at most 0.35 em. If every gap was skipped, min stays
                // above max and the check still passes.
                if (max - min <= .35 * a.fontSizePt) {
                    StringBuilder sb = new StringBuilder(); for (int k = i; k <= j; k++) sb.append(runs.get(k).text);
                    RunDraft last = runs.get(j);
                    a.text = sb.toString(); a.width = (last.x + last.width) - a.x;
                    // the merged run covers the sequence range of every merged glyph
                    for (int k = i + 1; k <= j; k++) a.seqLast = Math.max(a.seqLast, runs.get(k).seqLast);
                    runs.subList(i + 1, j + 1).clear();
                }
            }
            i++;
        }
    }

    private static String advKey(Glyph g) {
        // The key combines font identity, size rounded to a quarter unit, and the exact text, so
        // advances are compared only between like glyphs.
        return System.identityHashCode(g.font) + "|" + Math.round(g.fsUser * 4) + "|" + g.u;
    }

    /** True if every character lies below U+0300 (before the combining diacritics). */
    private static boolean isPlainLatin(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= '\u0300') return false;
        }
        return true;
    }

    private static boolean sameRunStyle(RunDraft a, RunDraft b) {
        return a.invisible == b.invisible && a.bold == b.bold && a.italic == b.italic && a.font == b.font
                && Math.abs(a.fontSizePt - b.fontSizePt) <= 0.1 && a.colorRgb == b.colorRgb && a.underline == b.underline
                && a.strike == b.strike && Objects.equals(a.linkUri, b.linkUri) && a.linkTargetPage == b.linkTargetPage;
    }

    private static boolean sameStyle(Glyph a, Glyph g) {
        if (a.invisible != g.invisible || a.bold != g.bold || a.italic != g.italic || a.outline != g.outline) return false;
        if (a.font != g.font || a.symbolPlain != g.symbolPlain) return false; // symbol glyphs never merge with regular-face ones
        if (a.bgRgb != g.bgRgb) return false; // a different backdrop is a run boundary
        if (!Objects.equals(a.linkUri, g.linkUri) || a.linkTargetPage != g.linkTargetPage) return false; // a glyph's link is a run boundary
        // fontFamily is dereferenced here, so the first glyph of a run must have a non-null
        // family.
        if (!a.fontFamily.equals(g.fontFamily)) return false;
        if (Math.abs(a.fsUser - g.fsUser) > 0.05 * Math.max(a.fsUser, 1)) return false;
        // Color is ignored for invisible glyphs, since it cannot be seen.
        if (!a.invisible && a.colorRgb != g.colorRgb) return false; // text color change = hard run boundary
        // a change of the glyph's linear map (rotation, mirroring, skew) breaks the run
        double tol = 0.02 * a.fsUser + 1e-3;
        return Math.abs(a.a - g.a) <= tol && Math.abs(a.b - g.b) <= tol && Math.abs(a.c - g.c) <= tol && Math.abs(a.d - g.d) <= tol;
    }
}
