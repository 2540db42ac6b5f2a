package org.brarilio.tools.commons.pdf2xlsx;

import java.util.List;

/**
 * Text-assembly helpers for cell text.
 */
final class TextUtil {
    private static final byte T_LTR = 0;
    private static final byte T_RTL = 1;
    private static final byte T_NUM = 2;
    private static final byte T_NEUTRAL = 3;
    /** Longest digit tail that may be glued onto a value by {@link #completesValue}. */
    private static final int VALUE_TAIL_MAX = 2;

    private TextUtil() {}

    /**
     * Join wrapped lines into one logical value. Blank lines are skipped; a hyphen (or soft
     * hyphen) after a letter followed by a line starting in lowercase is dropped and the word
     * glued; a short digit tail that completes a value is glued; other lines join with a
     * single space.
     */
    static String joinLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String raw : lines) {
            String next = raw == null ? "" : raw.strip();
            if (next.isEmpty())
                continue;
            if (sb.length() == 0) {
                sb.append(next);
                continue;
            }
            // The trailing hyphen or soft hyphen is removed and the lowercase continuation glued,
            // e.g. "infor-" + "mation" gives "information".
            if (isHyphenBreak(sb, next)) {
                sb.setLength(sb.length() - 1);
                sb.append(next);
            } else if (completesValue(sb, next))
                sb.append(next);
            else
                sb.append(' ').append(next);
        }
        return sb.toString().strip();
    }

    /**
     * Convert a line's VISUAL glyph string to logical order. Strings without an RTL character
     * are returned unchanged. Otherwise a separator between two digits joins the number,
     * digits following LTR text become LTR, a run of neutrals takes the side of its neighbours
     * when both agree and the base direction otherwise, and runs are reversed level by level.
     */
    static String visualToLogical(String s, boolean rtlBase) {
        if (s == null || s.length() < 2) return s;
        final byte L = T_LTR, R = T_RTL, EN = T_NUM, NE = T_NEUTRAL;
        int n = s.length();
        byte[] t = new byte[n];
        boolean rtl = false;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            t[i] = Character.isDigit(c) ? EN : isRtlChar(c) ? R : Character.isLetter(c) ? L : NE;
            rtl |= t[i] == R;
        }
        // Without any RTL character visual order equals logical order and nothing is retyped.
        if (!rtl) return s;                      // pure LTR: visual already logical
        // Re-type separators glued between two numbers as EN, so the group binds to the digits.
        for (int i = 1; i + 1 < n; i++)
            if (t[i] == NE && t[i - 1] == EN && t[i + 1] == EN && NUMBER_SEPARATORS.indexOf(s.charAt(i)) >= 0)
                t[i] = EN;
        byte sot = rtlBase ? R : L;
        byte strong = sot;             // digits after LTR text become LTR
        for (int i = 0; i < n; i++) {
            // Digits take LTR only after an LTR letter; digits at the start under an RTL base keep
            // their number type.
            if (t[i] == R || t[i] == L) strong = t[i];
            else if (t[i] == EN && strong == L) t[i] = L;
        }
        for (int i = 0; i < n;) {          // neutral runs take the side shared by both neighbours
            if (t[i] != NE) { i++; continue; }
            int j = i;
            while (j < n && t[j] == NE) j++;
            // Ends of the string count as the base direction, so a trailing neutral run adopts the
            // base unless its one neighbour already matches it.
            byte before = i > 0 ? sideOf(t[i - 1]) : sot, after = j < n ? sideOf(t[j]) : sot;
            byte resolved = before == after ? before : sot;
            for (int k = i; k < j; k++) t[k] = resolved;
            i = j;
        }
        // Levels: RTL 1, numbers 2, LTR 0 (2 under an RTL base).
        int[] lvl = new int[n];
        int hi = 0;
        for (int i = 0; i < n; i++) {
            // Under an RTL base every non-RTL character gets level 2, so LTR text and numbers are
            // reversed twice and read left-to-right inside the RTL order.
            lvl[i] = t[i] == R ? 1 : t[i] == EN || rtlBase ? 2 : 0;
            hi = Math.max(hi, lvl[i]);
        }
        char[] buf = s.toCharArray();
        // Reversing from the highest level down reverses nested runs twice, restoring their
        // left-to-right order while the enclosing RTL run is flipped.
        for (int l = hi; l >= 1; l--)                // reverse each run at or above level l
            for (int i = 0; i < n;)
                if (lvl[i] < l) i++;
                else { int j = i; while (j < n && lvl[j] >= l) j++; reverse(buf, lvl, i, j); i = j; }
        return new String(buf);
    }

    private static final String NUMBER_SEPARATORS = ",.:/\u00A0";
    /** Side a resolved type lends to neighbouring neutrals: LTR stays LTR, RTL and numbers
     *  count as RTL. */
    private static byte sideOf(byte t) { return t == T_LTR ? T_LTR : T_RTL; }

    private static void reverse(char[] a, int[] l, int i, int j) {
        // Levels move with their characters so later, lower-level passes still see each
        // character's own level.
        for (int k = i, m = j - 1; k < m; k++, m--) {
            char c = a[k]; a[k] = a[m]; a[m] = c;
            int d = l[k]; l[k] = l[m]; l[m] = d;
        }
    }

    /** Hebrew and Arabic blocks, including the Arabic supplements and presentation forms. */
    static boolean isRtlChar(char c) {
        return (c >= 0x0590 && c <= 0x05FF) || (c >= 0x0600 && c <= 0x06FF)
                || (c >= 0x0750 && c <= 0x077F) || (c >= 0x08A0 && c <= 0x08FF)
                || (c >= 0xFB1D && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF);
    }

    /** Whether a short all-digit tail completes a value: the accumulated text ends in a digit
     *  and reads as text on its own, but no longer once the tail is glued on. */
    private static boolean completesValue(CharSequence acc, String next) {
        int n = acc.length();
        // Only tails of one or two digits qualify, and the text must already end in a digit for
        // the tail to continue a number.
        if (n == 0 || next.length() > VALUE_TAIL_MAX)
            return false;
        char a = acc.charAt(n - 1), b = next.charAt(0);
        if (!Character.isDigit(a) || !Character.isDigit(b))
            return false;
        for (int i = 0; i < next.length(); i++)
            if (!Character.isDigit(next.charAt(i)))
                return false;
        String left = acc.toString();
        ValueClassifier.Locale neu = ValueClassifier.Locale.NEUTRAL;
        // Gluing happens only when it changes the reading from text to a value, so a tail that
        // leaves the text unchanged as text is joined with a space.
        return ValueClassifier.classify(left, neu, false, ValueClassifier.DateOrder.UNKNOWN).isText()
                && !ValueClassifier.classify(left + next, neu, false, ValueClassifier.DateOrder.UNKNOWN).isText();
    }

    private static boolean isHyphenBreak(CharSequence acc, String next) {
        int n = acc.length();
        if (n < 2)
            return false;
        char last = acc.charAt(n - 1);
        if (last != '-' && last != '\u00AD')
            return false;
        if (!Character.isLetter(acc.charAt(n - 2)))
            return false;
        // A soft break continues the word in lowercase; anything else is a hard jump.
        return Character.isLetter(next.charAt(0)) && Character.isLowerCase(next.charAt(0));
    }

}
