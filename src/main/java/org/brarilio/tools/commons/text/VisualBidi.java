package org.brarilio.tools.commons.text;

/**
 * Converts glyph-emission-order (visual / display order) text to logical reading order.
 * <p>
 * A PDF text stream emits glyphs in draw order, so a right-to-left run arrives reversed. On a right-to-left line the
 * whole line is reversed, paired brackets are mirrored, and left-to-right runs are turned back; on a left-to-right line
 * only the right-to-left runs are reversed.
 */
public final class VisualBidi {

    /** Character kinds used by {@link #logicalOrder}. */
    public static final byte RTL = 0;
    public static final byte LTR = 1;
    public static final byte JOIN = 2;     // separators, terminators, whitespace and non-spacing marks
    public static final byte NEUTRAL = 3;
    /** Digits inside a right-to-left phrase on a left-to-right line. */
    public static final byte NUMBER = 4;

    private VisualBidi() {}

    /** {@code true} when the string contains any right-to-left character (Hebrew, Arabic, presentation forms, …). */
    public static boolean hasRtl(final String s) {
        for (int i = 0; i < s.length(); ) {
            final int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (isRtl(cp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@code true} when the last strong character of the visually ordered line (the first one in reading order) is
     * right-to-left. A line with no strong character is not RTL.
     */
    public static boolean isRtlLine(final String s) {
        // Scanning from the end finds the first strong character in reading order, because the
        // text arrives in visual order.
        final int[] cps = s.codePoints().toArray();
        for (int i = cps.length - 1; i >= 0; i--) {
            if (isRtl(cps[i])) {
                return true;
            }
            // Numbers are weak, not strong left-to-right, so a line ending in digits keeps
            // scanning past them.
            if (Character.getDirectionality(cps[i]) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
        }
        return false;                 // no strong character: not RTL
    }

    /**
     * Converts visually-ordered text to logical order, or returns the input unchanged when it is {@code null} or
     * contains no right-to-left character.
     */
    public static String toLogical(final String visual) {
        if (visual == null || !hasRtl(visual)) {
            return visual;
        }
        final int[] cp = visual.codePoints().toArray();
        final boolean rtlLine = isRtlLine(visual);
        final byte[] kind = new byte[cp.length];
        for (int i = 0; i < cp.length; i++) {
            kind[i] = kindOf(cp[i]);
            // On an LTR line a number may sit inside a right-to-left phrase and belongs to it.
            final byte d = Character.getDirectionality(cp[i]);
            if (!rtlLine && (d == Character.DIRECTIONALITY_EUROPEAN_NUMBER
                    || d == Character.DIRECTIONALITY_ARABIC_NUMBER)) {
                kind[i] = NUMBER;
            }
        }
        final int[] order = logicalOrder(kind, rtlLine);
        final int[] out = new int[cp.length];
        int reach = -1;
        for (int i = 0; i < order.length; i++) {
            // Brackets are mirrored where text was reversed: the whole of an RTL line, and each
            // right-to-left run on an LTR line (the positions a reversed index range covers).
            reach = Math.max(reach, order[i]);
            out[i] = rtlLine || order[i] != i || reach > i ? mirror(cp[order[i]]) : cp[order[i]];
        }
        return new String(out, 0, out.length);
    }

    /**
     * The logical order as an index permutation. An RTL line is read from its visual end, and its left-to-right runs
     * (joined across {@link #JOIN} characters) are reversed back; on an LTR line each right-to-left run (joined across
     * any non-strong characters) is reversed.
     */
    public static int[] logicalOrder(final byte[] kinds, final boolean rtlLine) {
        final int n = kinds.length;
        final int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            // An RTL line starts as a full reversal; only runs of the opposite direction are then
            // turned back.
            order[i] = rtlLine ? n - 1 - i : i;
        }
        // the strong kind running against the line direction
        final byte inner = rtlLine ? LTR : RTL;
        int i = 0;
        while (i < n) {
            if (kinds[order[i]] != inner) {
                i++;
                continue;
            }
            int j = i;
            while (j + 1 < n) {
                if (kinds[order[j + 1]] == inner) {
                    j++;
                    continue;
                }
                int k = j + 1;
                // On an RTL line only JOIN characters bridge two LTR runs, so "12 34" stays one
                // number; on an LTR line any non-strong gap bridges RTL runs.
                while (k < n && (rtlLine ? kinds[order[k]] == JOIN
                        : kinds[order[k]] != LTR && kinds[order[k]] != RTL)) {
                    k++;
                }
                // the run continues only across a non-empty gap that is followed by the same strong kind
                if (k >= n || k <= j + 1 || kinds[order[k]] != inner) {
                    break;
                }
                j = k;
            }
            // Reversing the index range turns the run back within the line order built above.
            reverse(order, i, j);
            // Numbers inside the run keep their own internal order.
            for (int a = i; a <= j; a++) {
                if (kinds[order[a]] != NUMBER) {
                    continue;
                }
                int b = a;
                while (b + 1 <= j && (kinds[order[b + 1]] == NUMBER
                        || b + 2 <= j && kinds[order[b + 1]] == JOIN && kinds[order[b + 2]] == NUMBER)) {
                    b++;
                }
                reverse(order, a, b);
                a = b;
            }
            i = j + 1;
        }
        return order;
    }

    /** The kind of a code point: R/AL are RTL; L, EN and AN are LTR; ES, ET, CS, WS and NSM join; the rest is neutral. */
    public static byte kindOf(final int cp) {
        if (isRtl(cp)) {
            return RTL;
        }
        final byte d = Character.getDirectionality(cp);
        if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT
                || d == Character.DIRECTIONALITY_EUROPEAN_NUMBER
                || d == Character.DIRECTIONALITY_ARABIC_NUMBER) {
            // Digits count as LTR so that multi-digit numbers keep their internal order on RTL
            // lines.
            return LTR;
        }
        if (d == Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR
                || d == Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR
                || d == Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR
                || d == Character.DIRECTIONALITY_WHITESPACE
                || d == Character.DIRECTIONALITY_NONSPACING_MARK) {
            return JOIN;
        }
        return NEUTRAL;
    }

    /** True for strong right-to-left codepoints (bidi class R or AL). */
    public static boolean isRtl(final int cp) {
        final byte dir = Character.getDirectionality(cp);
        return dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /** Mirrors a paired character; non-mirroring characters pass through. */
    public static int mirror(final int cp) {
        switch (cp) {
            case '(' : return ')';
            case ')' : return '(';
            case '<' : return '>';
            case '>' : return '<';
            case '[' : return ']';
            case ']' : return '[';
            case '{' : return '}';
            case '}' : return '{';
            case '\u00AB' : return '\u00BB';
            case '\u00BB' : return '\u00AB';
            default : return cp;
        }
    }

    private static void reverse(final int[] a, int from, int to) {
        while (from < to) {
            final int t = a[from];
            a[from++] = a[to];
            a[to--] = t;
        }
    }

}
