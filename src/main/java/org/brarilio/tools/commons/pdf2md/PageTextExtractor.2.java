package org.brarilio.tools.commons.pdf2md;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.brarilio.tools.commons.misc.CadShxText;
import org.brarilio.tools.commons.misc.ClipSafePageDrawer;
import org.brarilio.tools.commons.misc.GlyphGeometryGuard;

/**
 * Glyph-level page text extractor.
 * Runs a custom {@link PDFGraphicsStreamEngine} whose {@code showGlyph()} callback
 * captures every glyph with its transform, advance, color and render mode.
 */
final class PageTextExtractor extends PDFGraphicsStreamEngine {

    private static final Logger LOG = Logger.getLogger(PageTextExtractor.class.getName());

    private final Pdf2MdOptions opts;
    private final double pageAreaUser;
    /** Bounds handed to GlyphGeometryGuard for rejecting absurd glyph geometry. */
    private final double[] glyphBounds;

    private final List<Glyph> glyphs = new ArrayList<>();
    private final Set<String> longGlyphTextSeen = new HashSet<>();
    private final Map<PDFont, FontStyle> fontStyleCache = new IdentityHashMap<>();
    private int seq = 0;
    private int drawnGlyphs = 0;
    private int unemittableGlyphs = 0;
    /** True once a Type3 glyph was seen. */
    private boolean hasType3 = false;
    /** Char count of text recovered from Type3 glyphs. */
    private int type3TextChars = 0;
    /** Current marked-content id (-1 = none). */
    private int curMcid = -1;
    /** Current marked-content ActualText, or null. */
    private String curActualText = null;
    /** True once curActualText was emitted for the current span. */
    private boolean actualTextConsumed = false;
    /** Glyph index of the current ActualText span's first captured glyph (-1 none). */
    private int actualTextSpanStartIdx = -1;

    private static final class FontStyle {
        final String family;
        final boolean bold, italic, monospace;
        FontStyle(String family, boolean bold, boolean italic, boolean monospace) {
            this.family = family; this.bold = bold; this.italic = italic; this.monospace = monospace;
        }
    }

    /**
     * Reverse a visually ordered RTL string into logical order. When cluster lengths
     * cover the whole string, clusters are reversed as units; afterwards non-RTL runs
     * containing letters or digits are flipped back to left-to-right.
     */
    private static String toLogicalOrder(String visual, int[] clusterLens) {
        int total = 0;
        if (clusterLens != null) {
            for (int v : clusterLens) {
                total += v;
            }
        }
        String rev;
        // Clusters are reversed as units only when their lengths add up to exactly the string
        // length. With null or mismatched lengths, the string is reversed char by char. For
        // example, lengths {1, 2, 1} on a 4-char string give starts 0, 1, 3 and emit cluster 2,
        // then 1, then 0.
        if (clusterLens != null && total == visual.length()) {
            StringBuilder sb = new StringBuilder(visual.length());
            int[] starts = new int[clusterLens.length];
            int p = 0;
            for (int k = 0; k < clusterLens.length; k++) {
                starts[k] = p;
                p += clusterLens[k];
            }
            for (int k = clusterLens.length - 1; k >= 0; k--) {
                sb.append(visual, starts[k], starts[k] + clusterLens[k]);
            }
            rev = sb.toString();
        } else {
            rev = new StringBuilder(visual).reverse().toString();
        }
        // Reversing also reversed any embedded LTR text. A run of non-RTL chars that holds a
        // letter or digit is swapped back, so a visual "21" becomes "12" again. Runs of only
        // spaces or punctuation keep their reversed order.
        char[] c = rev.toCharArray();
        int i = 0;
        while (i < c.length) {
            if (isRtlChar(c[i])) {
                i++;
                continue;
            }
            int j = i;
            boolean hasAlnum = false;
            for (; j < c.length && !isRtlChar(c[j]); j++) {
                if (Character.isLetterOrDigit(c[j])) {
                    hasAlnum = true;
                }
            }
            if (hasAlnum) {
                int b = j - 1;
                // Swaps the run in place from both ends; a run of length 1 is left unchanged.
                for (int a = i; a < b; a++, b--) {
                    char t = c[a];
                    c[a] = c[b];
                    c[b] = t;
                }
            }
            i = j;
        }
        return new String(c);
    }

    /** Hebrew, Arabic and their presentation-form blocks. */
    static boolean isRtlChar(char c) {
        return c >= '\u0590' && c <= '\u05ff' || c >= '\u0600' && c <= '\u06ff' || c >= '\u0750' && c <= '\u077f'
                || c >= '\u08a0' && c <= '\u08ff' || c >= '\ufb1d' && c <= '\ufdff' || c >= '\ufe70' && c <= '\ufeff';
    }

    private static final Map<Character, Character> BRACKET_MIRROR_PAIR = Map.of(
            '(', ')', ')', '(',
            '[', ']', ']', '[',
            '{', '}', '}', '{');

    /** True when the resolved char and the ActualText are a mirrored bracket pair. */
    private static boolean isBracketMirrorSwap(String resolved, String actualText) {
        if (resolved != null && resolved.length() == 1 && actualText != null && actualText.length() == 1) {
            Character expectedMirror = BRACKET_MIRROR_PAIR.get(resolved.charAt(0));
            return expectedMirror != null && expectedMirror.charValue() == actualText.charAt(0);
        }
        return false;
    }

    /** True when both texts differ but are entirely Devanagari/Gujarati. */
    private static boolean isIndicConjunctMismatch(String resolved, String actualText) {
        if (resolved != null && !resolved.isEmpty() && actualText != null && !actualText.isEmpty()
                && !resolved.equals(actualText)) {
            return isAllDevanagariOrGujarati(resolved) && isAllDevanagariOrGujarati(actualText);
        }
        return false;
    }

    private static boolean isAllDevanagariOrGujarati(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = c >= '\u0900' && c <= '\u097f' || c >= '\u0a80' && c <= '\u0aff';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Transform for a page with the given /Rotate value, mapping a content-coordinate point
     * into the upright, y-down, crop-origin geometry.
     */
    private static AffineTransform buildPageTransform(int rot, double w, double h, double llx, double lly) {
        // Order matters: the rotation is applied to points after the y-flip and crop-origin shift.
        // For rot 0 a point (x, y) maps to (x - llx, h - (y - lly)), so the crop box's top-left
        // corner (llx, lly + h) lands at (0, 0). For rot 90 the same point lands at (y - lly, x -
        // llx), so the upright width becomes h.
        AffineTransform t = new AffineTransform();
        switch (rot) {
            case 90:
                t.translate(h, 0.0);
                t.rotate(Math.toRadians(90.0));
                break;
            case 180:
                t.translate(w, h);
                t.rotate(Math.toRadians(180.0));
                break;
            case 270:
                t.translate(0.0, w);
                t.rotate(Math.toRadians(270.0));
                break;
            default:
                break;
        }
        // Flipping y about h turns PDF's y-up space into the y-down geometry; the last translate
        // moves the crop box origin to (0, 0).
        t.translate(0.0, h);
        t.scale(1.0, -1.0);
        t.translate(-llx, -lly);
        return t;
    }

    /** Add CAD SHX text pieces of the page as synthetic glyphs. */
    void addCadShxText(PDPage page) {
        // This must run after glyph capture: the positions of visible captured glyphs are passed
        // in, so CAD words can be matched against text already on the page.
        if (!CadShxText.hasAny(page)) {
            return;
        }
        List<double[]> pageText = new ArrayList<>();
        for (Glyph g : glyphs) {
            if (!g.invisible) {
                pageText.add(new double[]{g.e, g.f});
            }
        }
        for (CadShxText.Word w : CadShxText.words(page, pageText, 0.5)) {
            if (w.outsideCropBox) {
                continue;
            }
            for (CadShxText.Piece piece : w.pieces) {
                Glyph g = new Glyph();
                g.u = piece.text;
                g.a = w.fontSize;
                g.d = w.fontSize;
                g.e = piece.x;
                g.f = w.baseline;
                g.fsUser = w.fontSize;
                // The advance is divided by the font size because dispX is per unit of font size,
                // like captured glyphs. A piece 6 units wide at size 12 gives 0.5.
                g.dispX = piece.advance / w.fontSize;
                g.fontFamily = "Arial";
                g.invisible = false;
                g.fromAnnotation = true;
                g.seq = seq++;
                glyphs.add(g);
            }
        }
    }

    @Override
    protected void showGlyph(Matrix trm, PDFont font, int code, Vector displacement)
            throws IOException {
        // Ignore glyphs at absurd coordinates (runaway text matrices).
        if (GlyphGeometryGuard.isAbsurd(trm, displacement, glyphBounds)) return;
        // Type3: a glyph only counts when it resolves to text.
        if (font instanceof PDType3Font) {
            String t3u = GlyphTextResolver.resolve(font, code);
            if (t3u == null || t3u.isEmpty()) {
                hasType3 = true;
                unemittableGlyphs++;
                return;
            }
            hasType3 = true;
            type3TextChars += t3u.length();
            // fall through: emit via the shared pipeline
        }
        try {
            PDGraphicsState gs = getGraphicsState();
            PDTextState ts = gs.getTextState();
            RenderingMode mode = ts.getRenderingMode();

            // Only the no-paint modes start as invisible. The clip test below can also mark a
            // glyph invisible, but noPaintMode keeps only the rendering-mode result.
            boolean invisible = (mode == RenderingMode.NEITHER
                    || mode == RenderingMode.NEITHER_CLIP);
            // Keep the original no-paint flag; `invisible` may be upgraded by the clip test below.
            boolean noPaintMode = invisible;

            // Text whose origin lies outside a small, effectively rectangular clip is
            // clipped away: treat it as invisible.
            if (!invisible) {
                try {
                    Shape clipNow = ClipSafePageDrawer.clipShape(gs);
                    if (clipNow != null) {
                        Rectangle2D cbb = clipNow.getBounds2D();
                        // The glyph size is the length of the matrix's vertical column. For a
                        // 10-unit font, minSpan is max(3, 4) = 4 and the ascent slack is max(1.5,
                        // 8) = 8.
                        double fsForGuard = Math.hypot(trm.getShearX(), trm.getScaleY());
                        double minSpan = Math.max(3.0, 0.4 * fsForGuard);
                        final double maxSpan = 300.0;
                        // The test applies only to clips covering under 80% of the page area, with
                        // each side between minSpan and 300 units. Large or sliver clips never
                        // hide text here.
                        if (cbb.getWidth() * cbb.getHeight() < 0.8 * pageAreaUser
                                && cbb.getHeight() >= minSpan && cbb.getWidth() >= minSpan
                                && cbb.getHeight() <= maxSpan
                                && cbb.getWidth() <= maxSpan) {
                            double ox = trm.getTranslateX(), oy = trm.getTranslateY();
                            // Ascent allowance scales with the glyph size.
                            double ascentSlack = Math.max(1.5, 0.8 * fsForGuard);
                            // The origin gets 1.5 units of tolerance on three sides and the
                            // size-scaled slack toward the top. A glyph just above its clip box is
                            // still kept.
                            if (ox + 1.5 < cbb.getX() || ox - 1.5 > cbb.getMaxX()
                                    || oy + ascentSlack < cbb.getY() || oy - 1.5 > cbb.getMaxY()) {
                                // Deficit = clip bbox minus the actual clip shape; a near-empty
                                // deficit means the clip really is its rectangle.
                                Area deficit = new Area(cbb);
                                deficit.subtract(new Area(clipNow));
                                Rectangle2D db = deficit.getBounds2D();
                                // Text is hidden only if the clip is its bounding rectangle to
                                // within 1 unit. Inside an irregular clip, the bounding box alone
                                // cannot show the glyph is cut.
                                if (db.isEmpty() || db.getWidth() <= 1.0 && db.getHeight() <= 1.0) {
                                    invisible = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { /* clip test is best-effort; emit as-is */ }
            }

            // Invisible glyphs are dropped here unless includeInvisibleText is set. They then
            // change neither drawnGlyphs nor the ActualText span state.
            if (invisible && !opts.includeInvisibleText) return;

            double fsUser = Math.hypot(trm.getShearX(), trm.getScaleY());
            // A zero-size matrix gives no usable geometry and is skipped before any counters
            // change.
            if (fsUser <= 0) return;

            String u = GlyphTextResolver.resolve(font, code);

            // Long multi-word glyph texts are emitted once per (font identity, code).
            final int LONG_GLYPH_DEDUP_THRESHOLD = 15;
            // Only texts of at least 15 chars that contain a space are deduplicated. A repeat of
            // the same font and code gets null text and falls to the ActualText and coercion paths
            // below.
            if (u != null && u.length() >= LONG_GLYPH_DEDUP_THRESHOLD && u.indexOf(' ') >= 0) {
                // The key uses the font's identity hash, so equal but distinct font objects count
                // as different fonts.
                String key = System.identityHashCode(font) + "#" + code;
                if (!longGlyphTextSeen.add(key)) {
                    u = null;
                }
            }

            // ActualText handling: later glyphs of a consumed span emit nothing; a glyph
            // without text takes the NFC ActualText, back-emitted onto the span's first
            // glyph when there is one; bracket-mirror swaps and Devanagari/Gujarati
            // conjunct mismatches take the ActualText.
            String emit = u;
            boolean actualTextSuppressed = false;
            if (curActualText != null) {
                // After a span's ActualText is used, its later glyphs emit an empty string and are
                // not captured.
                if (actualTextConsumed) {
                    emit = "";
                    actualTextSuppressed = true;
                } else if (emit == null || emit.isEmpty()) {
                    String nfc = Normalizer.normalize(curActualText, Normalizer.Form.NFC);
                    // If the span already captured a glyph, the NFC ActualText replaces that
                    // glyph's text and every glyph captured after it is blanked. This glyph itself
                    // then emits nothing.
                    if (actualTextSpanStartIdx >= 0 && actualTextSpanStartIdx < glyphs.size()) {
                        glyphs.get(actualTextSpanStartIdx).u = nfc;
                        for (int gi = actualTextSpanStartIdx + 1; gi < glyphs.size(); gi++) {
                            glyphs.get(gi).u = "";
                        }
                        emit = "";
                        actualTextSuppressed = true;
                    } else {
                        emit = nfc;
                    }
                    actualTextConsumed = true;
                } else {
                    // When the glyph already has text, the ActualText replaces it only for a
                    // mirrored bracket pair or a differing Devanagari/Gujarati string; otherwise
                    // the resolved text stays.
                    if (isBracketMirrorSwap(emit, curActualText)) {
                        emit = curActualText;
                        actualTextConsumed = true;
                    } else if (isIndicConjunctMismatch(emit, curActualText)) {
                        emit = curActualText;
                        actualTextConsumed = true;
                    }
                }
            }

            // drawnGlyphs counts every visible glyph that reaches this point, including suppressed
            // span glyphs and glyphs later dropped as unemittable or decorative.
            if (!invisible) drawnGlyphs++;
            // Span state advances even though emission is suppressed.
            if (actualTextSuppressed) return;

            boolean coerced = false;
            if (emit == null || emit.isEmpty()) {
                // Last resort: an embedded TrueType font whose ToUnicode is mostly
                // absent -> decode the raw byte as CP1252.
                if (font instanceof PDTrueTypeFont && font.isEmbedded()
                        && code >= 32 && code <= 255 && toUnicodeMostlyAbsent(font)) {
                    String c = cp1252(code);
                    if (c != null) { emit = c; coerced = true; }
                }
                if (!coerced) {
                    // Only visible glyphs with no text count as unemittable.
                    if (!invisible) unemittableGlyphs++;
                    return;
                }
            }

            // A single PUA code point U+E000+code from a Type0 font without ToUnicode:
            // decode the byte as CP1252 instead.
            if (!coerced && emit != null && emit.length() == 1 && code >= 32 && code <= 255
                    && emit.charAt(0) == (char) (0xE000 + code)
                    && font instanceof PDType0Font
                    && !font.getCOSObject().containsKey(COSName.TO_UNICODE)) {
                String c = cp1252(code);
                if (c != null) { emit = c; coerced = true; }
            }
            emit = symbolPuaToAscii(emit, font);

            boolean outlineMode = (mode == RenderingMode.STROKE
                    || mode == RenderingMode.STROKE_CLIP);

            // The fill/stroke alpha is folded into the color over white; the alpha
            // lookup falls back to 1.0.
            double textAlpha = 1.0;
            try {
                textAlpha = outlineMode ? gs.getAlphaConstant()
                                        : gs.getNonStrokeAlphaConstant();
            } catch (Exception e) { /* quiet — alpha fallback to 1.0 */ }

            int rgb = 0;
            if (!invisible) {
                try {
                    org.apache.pdfbox.pdmodel.graphics.color.PDColor c = outlineMode
                            ? gs.getStrokingColor()
                            : gs.getNonStrokingColor();
                    rgb = c.toRGB();
                    // Alpha at or below 0.02 leaves the color unblended.
                    if (textAlpha > 0.02) rgb = overWhite(rgb, textAlpha);
                } catch (Exception ignored) {
                    // Any color lookup failure, and every invisible glyph, gets rgb 0.
                    rgb = 0;
                }
            }

            // A whitish filled U+25A0 from a symbol font is decorative: drop it.
            if (emit != null && emit.length() == 1 && emit.charAt(0) == '\u25A0'
                    && mode == RenderingMode.FILL
                    && SymbolFontHelper.isSymbolFont(font)
                    && isWhitish(rgb)) {
                return;
            }

            // Symbol-font U+25A0 (U+25A1 when stroked) and U+2190..U+27BF get the plain flag.
            boolean symbolPlain = false;
            if (emit != null && emit.length() == 1 && emit.charAt(0) == '\u25A0'
                    && SymbolFontHelper.isSymbolFont(font)) {
                if (outlineMode) emit = "\u25A1";
                symbolPlain = true;
            } else if (emit != null && emit.length() == 1
                    && emit.charAt(0) >= '\u2190' && emit.charAt(0) <= '\u27BF'
                    && SymbolFontHelper.isSymbolFont(font)) {
                symbolPlain = true;
            }

            // Fill+stroke modes with a line width count as fake bold; a strong horizontal
            // shear without vertical shear counts as fake italic.
            boolean fakeBold = (mode == RenderingMode.FILL_STROKE
                    || mode == RenderingMode.FILL_STROKE_CLIP)
                    && gs.getLineWidth() > 0;
            // Example with scaleX = scaleY = 10: |shearY| must be under 0.5 and |shearX| over 1.2
            // to count as fake italic.
            boolean fakeItalic = (Math.abs(trm.getShearY())
                    < 0.05 * Math.abs(trm.getScaleX()))
                    && (Math.abs(trm.getShearX())
                        > 0.12 * Math.abs(trm.getScaleY()));

            FontStyle fst = fontStyle(font);

            Glyph g = new Glyph();
            g.u = emit;
            g.font = font;
            g.a = trm.getScaleX();
            g.b = trm.getShearY();
            g.c = trm.getShearX();
            g.d = trm.getScaleY();
            g.e = trm.getTranslateX();
            g.f = trm.getTranslateY();
            g.fsUser = fsUser;
            g.dispX = displacement.getX();
            g.dispY = displacement.getY();
            // Fold character spacing (plus word spacing for code 32) into the advance.
            float fsText = ts.getFontSize();
            if (fsText > 0) {
                double extra = ts.getCharacterSpacing();
                if (code == 32) extra += ts.getWordSpacing();
                if (extra != 0) g.dispX += extra / fsText;
            }
            g.fontFamily = fst.family;
            g.bold = fst.bold || fakeBold;
            g.italic = fst.italic || fakeItalic;
            g.colorRgb = rgb;
            g.outline = outlineMode;
            g.invisible = invisible;
            g.noPaintMode = noPaintMode;
            g.coerced = coerced;
            g.symbolPlain = symbolPlain;
            // seq increases only for glyphs actually captured, so it gives capture order without
            // gaps from skipped glyphs.
            g.seq = seq++;
            g.mcid = curMcid;
            // The span's first captured glyph is recorded before the add, so its index equals the
            // glyph's position in the list.
            if (curActualText != null && actualTextSpanStartIdx < 0) {
                actualTextSpanStartIdx = glyphs.size();
            }

            indicOrder.add(g, font, code, curActualText != null);
            glyphs.add(g);
        } catch (Exception e) {
            // Glyph capture is best-effort; failures are logged at FINE.
            LOG.log(Level.FINE, "glyph capture failed", e);
        }
    }

    /**
     * Cached font-family + bold/italic/monospace flags from FontClassifier.
     */
    private FontStyle fontStyle(PDFont font) {
        // The cache is keyed by object identity, so each PDFont instance is classified once per
        // page.
        FontStyle fs = fontStyleCache.get(font);
        if (fs == null) {
            fs = new FontStyle(
                    FontClassifier.familyName(font),
                    FontClassifier.isBold(font),
                    FontClassifier.isItalic(font),
                    FontClassifier.isMonospace(font)
            );
            fontStyleCache.put(font, fs);
        }
        return fs;
    }

    /**
     * Raise whitespace glyphs smaller than 40% of a nearby same-line glyph's size to that
     * size, scaling their matrix accordingly.
     */
    private void normalizeTinySpaceGlyphs() {
        for (int i = 0; i < glyphs.size(); i++) {
            Glyph g = glyphs.get(i);
            // Only non-empty, all-whitespace glyphs with a positive size are adjusted.
            if (g.u != null && !g.u.isEmpty() && g.u.isBlank() && !(g.fsUser <= 0.0)) {
                double ref = 0.0;
                int d = 1;
                // Each side skips at most 8 blank neighbours and checks only the first non-blank
                // one. If that neighbour's baseline differs by more than 2 + half its size, that
                // side gives no reference.
                while (d <= 8 && i - d >= 0) {
                    Glyph p = glyphs.get(i - d);
                    if (p.u == null || p.u.isBlank()) {
                        d++;
                        continue;
                    }
                    if (Math.abs(p.f - g.f) <= 2.0 + 0.5 * p.fsUser) {
                        ref = Math.max(ref, p.fsUser);
                    }
                    break;
                }
                int d1 = 1;
                while (d1 <= 8 && i + d1 < glyphs.size()) {
                    Glyph n = glyphs.get(i + d1);
                    if (n.u == null || n.u.isBlank()) {
                        d1++;
                        continue;
                    }
                    if (Math.abs(n.f - g.f) <= 2.0 + 0.5 * n.fsUser) {
                        ref = Math.max(ref, n.fsUser);
                    }
                    break;
                }
                // Example: a space of size 3 next to size-10 text is below 4 (40% of 10), so k =
                // 10/3 and the size and all four matrix entries are scaled by 3.33.
                if (!(ref <= 0.0) && !(g.fsUser >= 0.4 * ref)) {
                    double k = ref / g.fsUser;
                    g.fsUser = ref;
                    g.a *= k;
                    g.b *= k;
                    g.c *= k;
                    g.d *= k;
                }
            }
        }
    }

    /** Decode a single byte as CP1252; null for undefined bytes and control characters. */
    private static String cp1252(int code) {
        // These five bytes have no CP1252 mapping.
        if (code != 129 && code != 141 && code != 143 && code != 144 && code != 157) {
            String s = new String(new byte[]{(byte) code}, Charset.forName("Cp1252"));
            char c = s.charAt(0);
            return Character.isISOControl(c) ? null : s;
        }
        return null;
    }

    /**
     * Keep CP1252-coerced glyphs only for fonts whose coerced text reads like words;
     * the rest are removed and counted as unemittable when visible.
     */
    private void vetCoercedGlyphs() {
        Map<PDFont, StringBuilder> byFont = new IdentityHashMap<>();
        for (Glyph g : glyphs) {
            if (g.coerced && g.u != null) {
                byFont.computeIfAbsent(g.font, k -> new StringBuilder()).append(g.u);
            }
        }
        if (byFont.isEmpty()) {
            return;
        }
        Set<PDFont> keep = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<PDFont, StringBuilder> e : byFont.entrySet()) {
            String t = e.getValue().toString();
            // Each font's coerced text is judged as a whole. Under 8 chars, the font is never kept
            // and all of its coerced glyphs are removed.
            if (t.length() < 8) {
                continue;
            }
            int good = 0;
            int considered = 0;
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c != ' ') {
                    considered++;
                    if (Character.isLetterOrDigit(c) || ".,;:!?()'\"-/\u20ac%\u00b0*+&@\u00ba\u00b2".indexOf(c) >= 0) {
                        good++;
                    }
                }
            }
            // To be kept, a font must meet every gate. It needs at least 6 non-space chars, with
            // 85% of them letters, digits or listed punctuation. It needs at least 4 letters, 70%
            // of them ASCII. It needs at least 2 words of 3 or more letters, with 60% of those
            // containing a vowel.
            if (considered >= 6 && !(good < 0.85 * considered)) {
                int letters = 0;
                int asciiLetters = 0;
                for (int i = 0; i < t.length(); i++) {
                    char c = t.charAt(i);
                    if (Character.isLetter(c)) {
                        letters++;
                        if (c < '\u0080') {
                            asciiLetters++;
                        }
                    }
                }
                if (letters >= 4 && !(asciiLetters < 0.7 * letters)) {
                    int words = 0;
                    int vowelWords = 0;
                    for (String w : t.split("\\s+")) {
                        if (w.length() >= 3 && w.matches("\\p{L}+")) {
                            words++;
                            if (w.toLowerCase(Locale.ROOT)
                                    .matches(".*[aeiouy\u00e0\u00e2\u00e4\u00e9\u00e8\u00ea\u00eb\u00ef\u00ee\u00f4\u00f6\u00f9\u00fb\u00fc\u00ff\u00e6\u0153].*")) {
                                vowelWords++;
                            }
                        }
                    }
                    if (words >= 2 && vowelWords >= 0.6 * words) {
                        keep.add(e.getKey());
                    }
                }
            }
        }
        Iterator<Glyph> it = glyphs.iterator();
        while (it.hasNext()) {
            Glyph g = it.next();
            if (g.coerced && !keep.contains(g.font)) {
                if (!g.invisible) {
                    unemittableGlyphs++;
                }
                it.remove();
            }
        }
    }

    /**
     * Drop invisible glyphs that repeat a visible glyph (same text, position rounded to
     * half a unit) or an earlier invisible one, then run dropInvisibleOverVisible.
     */
    private void dropGhostInvisibleGlyphs() {
        if (glyphs.isEmpty()) {
            return;
        }
        Set<String> seen = new HashSet<>();
        boolean anyInvisible = false;
        for (Glyph g : glyphs) {
            if (g.invisible) {
                anyInvisible = true;
                continue;
            }
            if (g.u != null) {
                // The position is rounded to a half-unit grid: e = 100.2 gives 200 and e = 100.3
                // gives 201.
                seen.add(g.u + "|" + Math.round(g.e * 2.0) + "|" + Math.round(g.f * 2.0));
            }
        }
        // With no invisible glyphs there is nothing to drop, and dropInvisibleOverVisible is
        // skipped too.
        if (!anyInvisible) {
            return;
        }
        Set<String> seenInvisible = new HashSet<>();
        glyphs.removeIf(g -> {
            if (g.invisible && g.u != null) {
                String key = g.u + "|" + Math.round(g.e * 2.0) + "|" + Math.round(g.f * 2.0);
                // An invisible glyph is dropped if a visible glyph has the same key, or if an
                // earlier invisible glyph already took that key. Only the first invisible copy
                // survives.
                return seen.contains(key) || !seenInvisible.add(key);
            }
            return false;
        });
        dropInvisibleOverVisible();
    }

}
