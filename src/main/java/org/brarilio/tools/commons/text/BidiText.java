/*
 * Turns logical-order text that contains right-to-left characters into a string whose characters
 * are already in display order. shape replaces Arabic letters with contextual presentation-form
 * code points, based on the nearest non-transparent neighbour on each side. It uses the parallel
 * FORMS_B/JOINING_B tables for the core block and switch statements for a few extra letters.
 * visual splits on newlines and optionally shapes each line, then visualLine reverses odd-level
 * bidi runs and mirrors paired brackets. Every public entry returns its input unchanged when
 * needsShaping finds no right-to-left character.
 */
package org.brarilio.tools.commons.text;

import java.text.Bidi;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Prepares right-to-left text (Arabic, Hebrew, ...) for PDF output in two steps: contextual Arabic
 * shaping into presentation forms (combining marks do not block joining, Lam-Alef ligatures), then
 * reordering into visual order via java.text.Bidi.
 */
public final class BidiText {

    private BidiText() {
    }

    /**
     * Returns true as soon as any char falls in the scanned right-to-left ranges or is one of the
     * four listed direction marks. Null and empty give false, so callers skip all further work.
     */
    public static boolean needsShaping(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (isRtl(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRtl(char c) {
        return (c >= 0x0590 && c <= 0x06FF) || (c >= 0x0750 && c <= 0x077F)
                || (c >= 0x0780 && c <= 0x07BF) || (c >= 0x08A0 && c <= 0x08FF)
                || (c >= 0xFB1D && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF)
                || c == '\u200f' || c == '\u202b' || c == '\u202e' || c == '\u2067';
    }

    /**
     * T marks characters that neighbour skips when deciding joins; C (zero-width joiner) joins on
     * both sides without taking a form itself.
     */
    private enum J {U, R, D, C, T}  // Unicode Joining_Type: Non_Joining, Right, Dual, Causing, Transparent

    public static String shape(String s) {
        if (!needsShaping(s)) {
            return s;
        }
        int n = s.length();
        StringBuilder out = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            J jt = joiningType(c);
            int base = isolatedForm(c);
            // Characters without a presentation form (digits, Latin, marks, unlisted letters) pass
            // through unchanged, but joiningType still lets them affect their neighbours.
            if (base == 0) {
                out.append(c);
                continue;
            }
            int pi = neighbour(s, i, -1);
            // Only right- and dual-joining letters can connect to the preceding letter, and only
            // when that letter joins forward. For example, alef after beh takes its final form,
            // while beh after alef does not.
            boolean prev = jt == J.R || jt == J.D;
            prev = prev && pi >= 0 && joinsForward(joiningType(s.charAt(pi)));
            int form = 0;
            // A lam followed, past any marks, by one of four alefs becomes a single ligature; liga
            // + 1 is the ligature's final form, used when the lam itself connects backward.
            if (c == 'ل') {
                int ni = neighbour(s, i, +1);
                int liga = ni >= 0 ? lamAlef(s.charAt(ni)) : 0;
                if (liga != 0) {
                    out.append((char) (prev ? liga + 1 : liga));
                    // Marks between lam and alef are emitted after the ligature, and i jumps to
                    // the alef so it is not shaped a second time.
                    for (int k = i + 1; k < ni; k++) {
                        out.append(s.charAt(k));
                    }
                    i = ni;
                    continue;
                }
            }
            int ni = neighbour(s, i, +1);
            // Only dual-joining letters connect forward, so a right-joining letter never takes an
            // initial or medial form.
            boolean next = jt == J.D && ni >= 0 && joinsBackward(joiningType(s.charAt(ni)));
            // Offsets follow the table layout: a beh between two dual-joining letters gets base +
            // 3 (medial), at a word start base + 2, at a word end base + 1, and alone base + 0.
            if (prev && next) {
                form = 3;
            } else if (next) {
                form = 2;
            } else if (prev) {
                form = 1;
            }
            out.append((char) (base + form));
        }
        return out.toString();
    }

    private static boolean joinsForward(J j) {
        return j == J.D || j == J.C;
    }

    private static boolean joinsBackward(J j) {
        return j == J.R || j == J.D || j == J.C;
    }

    /** Nearest index in direction dir that is not transparent (e.g. a combining mark), or -1. */
    private static int neighbour(String s, int i, int dir) {
        // Stops at the first non-transparent char, so a letter carrying several combining marks
        // still joins across them. Running off either end gives -1, which shape treats as no
        // neighbour.
        for (int k = i + dir; k >= 0 && k < s.length(); k += dir) {
            if (joiningType(s.charAt(k)) != J.T) {
                return k;
            }
        }
        return -1;
    }

    // Presentation Forms-B isolated form per letter U+0621..U+064A; +1 final, +2 initial, +3 medial.
    private static final int[] FORMS_B = {0xFE80, 0xFE81, 0xFE83, 0xFE85, 0xFE87, 0xFE89, 0xFE8D,
            0xFE8F, 0xFE93, 0xFE95, 0xFE99, 0xFE9D, 0xFEA1, 0xFEA5, 0xFEA9, 0xFEAB, 0xFEAD, 0xFEAF, 0xFEB1,
            0xFEB5, 0xFEB9, 0xFEBD, 0xFEC1, 0xFEC5, 0xFEC9, 0xFECD, 0, 0, 0, 0, 0, 0,
            0xFED1, 0xFED5, 0xFED9, 0xFEDD, 0xFEE1, 0xFEE5, 0xFEE9, 0xFEED, 0xFEEF, 0xFEF1};
    // joining type per letter U+0621..U+064A, aligned with FORMS_B
    private static final J[] JOINING_B = {J.U, J.R, J.R, J.R, J.R, J.D, J.R, J.D, J.R, J.D, J.D, J.D,
            J.D, J.D, J.R, J.R, J.R, J.R, J.D, J.D, J.D, J.D, J.D, J.D, J.D, J.D, J.U, J.U, J.U, J.U, J.U, J.C,
            J.D, J.D, J.D, J.D, J.D, J.D, J.D, J.R, J.R, J.D};
    // mirrored pairs: the character at an even index pairs with the one after it
    private static final String MIRROR_PAIRS =
            "()<>[]{}\u00ab\u00bb\u2039\u203a\u2264\u2265\u226a\u226b\u2282\u2283\u2286\u2287\u2208\u220b\u227a\u227b\u2045\u2046\u207d\u207e\u208d\u208e\u2308\u2309\u230a\u230b\u2329\u232a\u27e8\u27e9\u27e6\u27e7\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\u3014\u3015\u3016\u3017\u3018\u3019\u301a\u301b\ufe59\ufe5a\ufe5b\ufe5c\ufe5d\ufe5e\uff08\uff09\uff3b\uff3d\uff5b\uff5d\uff1c\uff1e\uff62\uff63";

    /**
     * Returns 0 for anything not listed, which shape treats as having no presentation form.
     */
    private static int formsA(char c) {
        // Presentation Forms-A isolated forms (FB50..FDFF) for letters outside U+0621..U+064A
        switch (c) {
            case 'پ':
                return 0xFB56;
            case 'چ':
                return 0xFB7A;
            // tcheh
            case 'ژ':
                return 0xFB8A;
            case 'ک':
                return 0xFB8E;
            case 'گ':
                return 0xFB92;
            case 'ی':
                return 0xFBFC;
            // farsi ye
            default:
                return 0;
        }
    }

    private static J joiningType(char c) {
        // Core-block letters index JOINING_B by their offset from the block start; the range check
        // keeps the index within the table's 42 entries.
        if (c >= 'ء' && c <= 'ي') {
            return JOINING_B[c - 0x0621];
        }
        if (isTransparent(c)) {
            return J.T;
        }
        switch (c) {
            case 'ک':
            case 'گ':
            case 'ی':
            case 'پ':
            case 'چ':
                return J.D;
            case 'ژ':
                return J.R;
            case '\u200d':
                return J.C;
            case '\u200c':
                return J.U;
            default:
                // Other default-ignorable characters count as transparent so they do not break a
                // join. The zero-width non-joiner is matched before this point and stays
                // non-joining, so it does break one.
                return IgnorableChars.isDefaultIgnorable(c) ? J.T : J.U;
        }
    }

    private static boolean isTransparent(char c) {
        return (c >= 0x064B && c <= 0x065F) || c == 0x0670 || (c >= 0x06D6 && c <= 0x06ED)
                || (c >= 0x0610 && c <= 0x061A);
    }

    /**
     * Gives the isolated form that the +1..+3 offsets build on, or 0 for none; the zero entries
     * inside FORMS_B leave those code points unshaped.
     */
    private static int isolatedForm(char c) {
        if (c >= 'ء' && c <= 'ي') {
            return FORMS_B[c - 0x0621];
        }
        return formsA(c);
    }

    /**
     * Returns the isolated ligature for lam plus the given alef, or 0, in which case shape falls
     * back to shaping the lam alone.
     */
    private static int lamAlef(char alef) {
        switch (alef) {
            case 'آ':
                return 0xFEF5;
            case 'أ':
                return 0xFEF7;
            case 'إ':
                return 0xFEF9;
            case 'ا':
                return 0xFEFB;
            default:
                return 0;
        }
    }

    public static String visual(String logical) {
        return visual(logical, true);
    }

    /**
     * Each line is handled separately so it gets its own paragraph direction. Splitting with limit
     * -1 keeps trailing empty lines, so the number of newlines is preserved. A line without
     * right-to-left characters comes back untouched from the recursive call.
     */
    public static String visual(String logical, boolean shaped) {
        if (!needsShaping(logical)) {
            return logical;
        }
        if (logical.indexOf('\n') < 0) {
            return visualLine(shaped ? shape(logical) : logical);
        }
        StringBuilder out = new StringBuilder(logical.length());
        String[] lines = logical.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(visual(lines[i], shaped));
        }
        return out.toString();
    }

    /** Uses shaped text when the font can encode its presentation forms; otherwise reorders the unshaped text. */
    public static String visual(PDFont font, String logical) {
        if (!needsShaping(logical)) {
            return logical;
        }
        // The text is shaped here only to test the font; visual shapes it again when the test
        // passes.
        return visual(logical, hasShapedGlyphs(font, shape(logical)));
    }

    /**
     * Whether the font can encode every presentation-form character in the shaped text.
     */
    public static boolean hasShapedGlyphs(PDFont font, String shaped) {
        // Only presentation-form code points are tested, and any exception from encode counts as
        // unsupported. An empty string, or one with no such characters, yields true.
        for (int i = 0; i < shaped.length(); i++) {
            char c = shaped.charAt(i);
            if ((c >= 0xFB50 && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF)) {
                try {
                    font.encode(String.valueOf(c));
                } catch (Exception e) {
                    return false; // font cannot encode the presentation form
                }
            }
        }
        return true;
    }

    private static String visualLine(String line) {
        // With the default-left-to-right setting, a line whose first strong character is Arabic or
        // Hebrew gets a right-to-left base, while a line with no strong character stays
        // left-to-right.
        Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            return line;
        }
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Integer[] order = new Integer[runs];
        for (int k = 0; k < runs; k++) {
            levels[k] = (byte) bidi.getRunLevel(k);
            order[k] = k;
        }
        // reorderVisually permutes the run indices by their embedding levels, so order then lists
        // the runs left to right as they will be drawn.
        Bidi.reorderVisually(levels, 0, order, 0, runs);
        StringBuilder out = new StringBuilder(line.length());
        for (Integer run : order) {
            int from = bidi.getRunStart(run);
            int to = bidi.getRunLimit(run);
            // Runs with even levels are left-to-right and are copied as is; runs with odd levels
            // are emitted backwards.
            if ((bidi.getRunLevel(run) & 1) == 0) {
                out.append(line, from, to);
            } else {
                for (int i = to - 1; i >= from; i--) {
                    char c = line.charAt(i);
                    // A surrogate pair is written high-then-low even inside a reversed run, so the
                    // code point stays valid.
                    if (Character.isLowSurrogate(c) && i > from
                            && Character.isHighSurrogate(line.charAt(i - 1))) {
                        out.append(line.charAt(i - 1));
                        out.append(c);
                        i--;
                    } else {
                        out.append(mirror(c));
                    }
                }
            }
        }
        return out.toString();
    }

    private static char mirror(char c) {
        if (!Character.isMirrored(c)) {
            return c;
        }
        // Paired characters sit at even/odd neighbours, so i ^ 1 picks the partner: '(' at index 0
        // gives ')' at index 1, and the reverse. Mirrored characters absent from the list are
        // returned unchanged.
        int i = MIRROR_PAIRS.indexOf(c);
        if (i < 0) {
            return c;
        }
        return MIRROR_PAIRS.charAt(i ^ 1);
    }

}
