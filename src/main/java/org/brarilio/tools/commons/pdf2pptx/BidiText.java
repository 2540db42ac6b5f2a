package org.brarilio.tools.commons.pdf2pptx;

/**
 * Converts Arabic and Hebrew text extracted in visual (drawing) order
 * into Unicode logical order.
 *
 * <p>Text taken from a PDF comes out in the order its glyphs were
 * drawn, left to right on the page, so right-to-left runs arrive
 * backwards. The line's base direction decides how the runs are put
 * back: a right-to-left line is reversed whole, with its left-to-right
 * spans restored; a left-to-right line only has its right-to-left
 * spans reversed.
 */
public final class BidiText {

    private BidiText() {
    }

    /** {@code true} when {@code s} contains any RTL character. */
    public static boolean hasRtl(final String s) {
        // Walks by code point, not by char, so a surrogate pair is tested as one character and
        // never split into two halves.
        int i = 0;
        while (i < s.length()) {
            final int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (isRtl(cp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a Unicode run must be read right to left, by the
     * strong directional character it ends on.
     *
     * <p>A line that ends on a left-to-right letter, such as a Latin
     * word or acronym, is laid out left to right. We search from the end
     * past the punctuation and digits a line carries after its last
     * letter with a real direction of its own.
     */
    public static boolean isRtlLine(final String s) {
        final int[] cps = s.codePoints().toArray();
        // Scans from the end and stops at the first strong letter; neutrals, digits and whitespace
        // are skipped. A string with no strong letter at all counts as left to right.
        for (int i = cps.length - 1; i >= 0; i--) {
            if (isRtl(cps[i])) {
                return true;
            }
            final byte dir = Character.getDirectionality(cps[i]);
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
        }
        return false;
    }

    /**
     * Converts a run extracted in drawing order into Unicode logical
     * order.
     *
     * <p>A right-to-left run drawn backwards reads forwards once
     * reversed, and nothing else in it moves: Arabic letters carry
     * their own presentation forms, so each glyph is already correct in
     * place, only its direction changes.
     *
     * <p>A left-to-right line with right-to-left text in it -- Arabic
     * around an English word or a date -- needs more care. Reversing the
     * whole line instead puts every left-to-right word in the wrong
     * place. We reverse only the right-to-left spans, without reordering
     * the numbers and words around them.
     */
    public static String toLogical(final String visual) {
        // Strings without any RTL character come back as the same instance, so pure Latin text
        // costs only the scan.
        if (visual == null || !hasRtl(visual)) {
            return visual;
        }

        final int[] cps = visual.codePoints().toArray();
        if (isRtlLine(visual)) {
            // Right-to-left line: reverse, restore the left-to-right
            // spans, and put the mirrored brackets back.
            reverse(cps, 0, cps.length - 1);
            // After the whole-line reversal the left-to-right words read backwards; e.g. "ABC"
            // drawn inside Arabic becomes "CBA" and this step turns it back.
            restoreRuns(cps, true);
            // Mirroring runs over the whole line after restoring, so brackets inside restored
            // left-to-right spans are swapped too.
            for (int i = 0; i < cps.length; i++) {
                cps[i] = mirror(cps[i]);
            }
        } else {
            // Left-to-right line: only the right-to-left spans were drawn backwards.
            restoreRuns(cps, false);
        }
        return new String(cps, 0, cps.length);
    }

    private static boolean isRtl(final int cp) {
        final byte dir = Character.getDirectionality(cp);
        return dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    private static boolean isLtrish(final int cp) {
        final byte dir = Character.getDirectionality(cp);
        return dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT
                || dir == Character.DIRECTIONALITY_EUROPEAN_NUMBER
                || dir == Character.DIRECTIONALITY_ARABIC_NUMBER;
    }

    private static boolean isJoiner(final int cp) {
        final byte dir = Character.getDirectionality(cp);
        return dir == Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR
                || dir == Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR
                || dir == Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR
                || dir == Character.DIRECTIONALITY_WHITESPACE
                || dir == Character.DIRECTIONALITY_NONSPACING_MARK;
    }

    /**
     * Reverses, back to their original order, the runs of the given
     * direction that lie inside the opposite one.
     *
     * <p>A run spans several words when only joining characters lie
     * between them, so the characters between its words move with it.
     */
    private static void restoreRuns(final int[] cps, final boolean ltrRuns) {
        final int n = cps.length;
        int i = 0;
        while (i < n) {
            // A run must start on a strong character of the wanted direction; leading neutrals
            // stay where they are.
            final boolean match = ltrRuns ? isLtrish(cps[i]) : isRtl(cps[i]);
            if (!match) {
                i++;
                continue;
            }
            int j = i;
            while (j + 1 < n) {
                final boolean next = ltrRuns ? isLtrish(cps[j + 1])
                                             : isRtl(cps[j + 1]);
                if (next) {
                    j++;
                    continue;
                }
                // Looks past a gap of connecting characters to see whether the run carries on
                // after it.
                int k = j + 1;
                // On a left-to-right line a number inside a right-to-left phrase belongs to it.
                while (k < n && (ltrRuns ? isJoiner(cps[k])
                                         : Character.getDirectionality(cps[k])
                                                   != Character.DIRECTIONALITY_LEFT_TO_RIGHT
                                           && !isRtl(cps[k]))) {
                    k++;
                }
                // The gap is taken in only if it is non-empty and ends on a matching character;
                // trailing neutrals after the last word stay outside the run.
                if (k < n && k > j + 1 && (ltrRuns ? isLtrish(cps[k]) : isRtl(cps[k]))) {
                    j = k;
                } else {
                    break;
                }
            }
            // The run's interior neutrals are reversed with it, so "12 34" inside an RTL line
            // keeps its spaces between the numbers.
            reverse(cps, i, j);
            if (!ltrRuns) {
                for (int m = i; m <= j; m++) {
                    cps[m] = mirror(cps[m]);
                    // Numbers inside the run keep their own internal order.
                    if (isLtrish(cps[m])) {
                        int b = m;
                        while (b + 1 <= j && (isLtrish(cps[b + 1])
                                || b + 2 <= j && isJoiner(cps[b + 1]) && isLtrish(cps[b + 2]))) {
                            b++;
                        }
                        reverse(cps, m, b);
                        m = b;
                    }
                }
            }
            i = j + 1;
        }
    }

    /** Mirrors the brackets a glyph-reversed Arabic line leaves behind. */
    private static int mirror(final int cp) {
        return switch (cp) {
            case '(' -> ')';
            case ')' -> '(';
            case '[' -> ']';
            case ']' -> '[';
            case '{' -> '}';
            case '}' -> '{';
            case '<' -> '>';
            case '>' -> '<';
            case '\u00AB' -> '\u00BB';
            case '\u00BB' -> '\u00AB';
            default -> cp;
        };
    }

    /**
     * Inclusive bounds; from >= to leaves the array unchanged, so a one-character or empty range
     * is a no-op.
     */
    private static void reverse(final int[] a, int from, int to) {
        while (from < to) {
            final int t = a[from];
            a[from++] = a[to];
            a[to--] = t;
        }
    }

}
