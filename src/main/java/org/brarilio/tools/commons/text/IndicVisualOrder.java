package org.brarilio.tools.commons.text;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Restores logical Indic order in extracted glyphs.
 *
 * <p>Some Indic fonts emit glyphs in visual order, with pre-base matras before their syllable.
 * Glyphs that carry ActualText are left untouched.
 */
public final class IndicVisualOrder<G> {
    /** Provides the mutable text and geometry required to reorder glyphs in place. */
    public interface Access<G> {
        /** Returns text currently assigned to {@code glyph}. */
        String text(G glyph);
        /** Replaces text assigned to {@code glyph}. */
        void text(G glyph, String value);
        /** Returns the glyph's horizontal coordinate. */
        double x(G glyph);
        /** Returns the glyph's vertical coordinate. */
        double y(G glyph);
        /** Returns glyph font size. */
        double size(G glyph);
        /** Records that a non-spacing mark belongs to the preceding letter. */
        default void keepWithLetter(G mark, G letter) {}
    }

    private static final char VIRAMA = '\u094D';
    private static final String DEVANAGARI_I = String.valueOf('\u093F');
    private static final String REPH = "\u0930\u094D";
    private static final String ZWNJ = String.valueOf('\u200C');
    private static final String ZWJ = String.valueOf('\u200D');
    private final List<G> glyphs;
    private final Access<G> access;
    /**
     * Keyed by identity. sameLine needs both glyphs recorded with the same font instance, so a
     * glyph that add skipped never joins a cluster.
     */
    private final Map<G, PDFont> fonts = new IdentityHashMap<>();
    private int preBase = -1;
    private String tail;
    /**
     * Index of a held space that followed virama-final text, awaiting the next glyph, or -1.
     */
    private int space = -1;
    /** Creates an Indic visual-order fixer over the given glyph list and accessor. */
    public IndicVisualOrder(List<G> glyphs, Access<G> access) {
        this.glyphs = glyphs;
        this.access = access;
    }

    /**
     * Adds glyph while reversing a Devanagari I visual prefix, moving a reph to its syllable start
     * and tying non-spacing marks to their letter, when the font is known to use visual order.
     */
    public void add(G g, PDFont font, int code, boolean actualText) {
        String t = access.text(g);
        if (actualText || t == null || !IndicGlyphTruth.visualOrder(font)) { preBase = -1; space = -1; return; }
        fonts.put(g, font);
        if (space >= 0) {
            int si = space; space = -1; G sp = glyphs.get(si);
            if (si == glyphs.size() - 1 && " ".equals(access.text(sp)) && sameLine(sp, g)
                    && Math.abs(access.x(g) - access.x(sp)) < 0.02 * access.size(g) && startsWithConsonant(t)) {
                String before = preBase >= 0 ? tail : access.text(glyphs.get(si - 1));
                // ZWNJ is chosen only when the preceding text is exactly a lone virama;
                // virama-final text such as a consonant plus virama gives ZWJ.
                String joiner = String.valueOf(VIRAMA).equals(before) ? ZWNJ : ZWJ;
                if (preBase == si - 1) {
                    access.text(glyphs.get(si - 1), joiner); access.text(sp, t); tail = t; access.text(g, DEVANAGARI_I); preBase = glyphs.size(); return;
                } else access.text(sp, joiner);
            } else preBase = -1;
        }
        if (" ".equals(t) && !glyphs.isEmpty()) { G prev = glyphs.get(glyphs.size()-1); String before = preBase == glyphs.size()-1 ? tail : access.text(prev); if (before != null && endsWithVirama(before) && sameLine(prev, g)) { space = glyphs.size(); return; } }
        boolean reph = IndicGlyphTruth.isReph(font, code);
        if (preBase >= 0) {
            G holder = glyphs.get(preBase);
            if (!reph && DEVANAGARI_I.equals(access.text(holder)) && sameLine(holder, g) && extendsCluster(t)) {
                access.text(holder, t); tail = t; access.text(g, DEVANAGARI_I); preBase = glyphs.size(); return;
            }
            preBase = -1;
        }
        if (DEVANAGARI_I.equals(t)) { preBase = glyphs.size(); tail = null; }
        else if (reph && t.startsWith(REPH)) moveRephToSyllableStart(g);
        else if (nonSpacing(t) && !glyphs.isEmpty()) { G prev = glyphs.get(glyphs.size()-1); String p = access.text(prev); if (sameLine(prev,g) && p != null && !p.isEmpty() && p.charAt(0) >= '\u0900' && p.charAt(0) <= '\u097F') access.keepWithLetter(g, prev); }
    }

    private boolean extendsCluster(String t) {
        if (t.isEmpty()) return false; char c = t.charAt(0);
        if (tail == null) return consonant(c);
        return c == VIRAMA || c == '\u093C' || endsWithVirama(tail) && consonant(c);
    }

    private void moveRephToSyllableStart(G g) {
        // Skips trailing same-line glyphs that are empty or made only of marks, virama included,
        // to reach the syllable's base letter.
        int i = glyphs.size() - 1; while (i >= 0 && sameLine(glyphs.get(i), g) && (marks(access.text(glyphs.get(i))) || access.text(glyphs.get(i)).isEmpty())) i--;
        if (i < 0 || !sameLine(glyphs.get(i), g) || access.text(glyphs.get(i)).isEmpty()) return;
        char base = access.text(glyphs.get(i)).charAt(0);
        boolean vowelLetter = base >= '\u0904' && base <= '\u0914' || base == '\u0960' || base == '\u0961';
        if (!consonant(base) && !vowelLetter) return; int start = i;
        // For a consonant base, moves start left over consonants joined by a virama, either at
        // their own end or in the next glyph, passing lone joiner and virama glyphs; an
        // independent vowel stays a one-letter syllable.
        for (int j = i - 1; !vowelLetter && j >= 0 && sameLine(glyphs.get(j), g); j--) {
            String u = access.text(glyphs.get(j)); if (ZWNJ.equals(u) || ZWJ.equals(u) || String.valueOf(VIRAMA).equals(u)) continue;
            boolean viramaGlyphAfter = String.valueOf(VIRAMA).equals(access.text(glyphs.get(j + 1)));
            if (u.isEmpty() || !consonant(u.charAt(0)) || (!endsWithVirama(u) && !viramaGlyphAfter)) break;
            start = j; }
        // E.g. "क","्","ष","ि" followed by reph "र्" turns the first glyph into "र्क" and leaves
        // the reph glyph empty.
        G first = glyphs.get(start); access.text(first, REPH + access.text(first)); access.text(g, access.text(g).substring(REPH.length()));
    }
    /**
     * At size 10 on both glyphs, b must be within 3 units of a vertically and no more than 1 unit
     * to its left.
     */
    private boolean sameLine(G a, G b) { PDFont fa = fonts.get(a); return fa != null && fa == fonts.get(b) && access.text(a) != null && Math.abs(access.y(a) - access.y(b)) <= 0.30 * Math.max(access.size(a), access.size(b)) && access.x(b) >= access.x(a) - 0.10 * access.size(b); }
    private static boolean endsWithVirama(String t) { return !t.isEmpty() && t.charAt(t.length()-1) == VIRAMA; }
    private static boolean startsWithConsonant(String t) { return t != null && !t.isEmpty() && consonant(t.charAt(0)); }
    private static boolean consonant(char c) { return c>='\u0915'&&c<='\u0939'||c>='\u0958'&&c<='\u095F'||c>='\u0978'&&c<='\u097F'; }
    private static boolean marks(String t) {
        if (t == null || t.isEmpty()) return false;
        // Every character must fall in the listed Devanagari mark ranges, which leave out U+093D.
        for (int i=0;i<t.length();i++) { char c=t.charAt(i); boolean mark=c>='\u0900'&&c<='\u0903'||c>='\u093A'&&c<='\u094F'&&c!='\u093D'||c>='\u0951'&&c<='\u0957'||c=='\u0962'||c=='\u0963'; if (!mark) return false; }
        return true;
    }
    /**
     * True only when every character is in the Devanagari block and has Unicode category Mn; empty
     * text gives false.
     */
    private static boolean nonSpacing(String t) { if(t.isEmpty())return false; for(int i=0;i<t.length();i++){char c=t.charAt(i); if(c<'\u0900'||c>'\u097F'||Character.getType(c)!=Character.NON_SPACING_MARK)return false;} return true; }
}
