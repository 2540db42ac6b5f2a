/*
 * Sorts a page's visible text runs into baseline lines, then scans them top to bottom for a line
 * that opens with a list marker. From each such line it grows a candidate list: marked lines at
 * the same indent start new items, unmarked lines indented past the marker continue the current
 * item, and a large vertical gap or any other line ends it. A candidate that has enough items, has
 * letters in every item and is not mostly code is accepted, and every run in it gets a shared
 * semantic path of a list node and an li node, written into TextRun.sem in place. A rejected start
 * advances one line, so a later line can still open a list.
 */
package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Detects bulleted / numbered lists and assigns per-line list semantics
 * (ul/ol/li): grouping consecutive list-like lines of a page into lists, with
 * single-level support and guards against code lines.
 */
final class ListDetector {

    /**
     * Numbered-list detection is disabled; only bulleted lists (an explicit
     * bullet glyph) are detected. Set to {@code true} to enable {@code <ol>}
     * detection.
     */
    private static final boolean DETECT_ORDERED = false;

    private static final String BULLETS = "•●○◦▪▫■□‣⁃∙♦◆▸►➔➢";
    private static final Pattern ORDERED = Pattern.compile("^\\(?(\\d{1,3}|[A-Za-z]|[ivxlcdmIVXLCDM]{1,6})[.)]\\s");
    /** Dotted multi-level section/numbering like "1.2" or "2.1.3" — not an ordered-list marker. */
    private static final Pattern SECTION = Pattern.compile("^\\(?\\d{1,3}\\.\\d");

    private ListDetector() {
    }

    /**
     * One visual line: y is the baseline of the run that opened it, minX its leftmost run start,
     * fontEm that first run's size, and text the runs joined left to right.
     */
    private static final class Line {
        double y;
        double minX;
        double fontEm;
        final List<TextRun> runs = new ArrayList<>();
        String text = "";
    }

    /**
     * Bullets are unordered with ordinal 0; ordered markers carry their parsed position.
     */
    private static final class Marker {
        final boolean ordered;
        final int ordinal;

        Marker(boolean ordered, int ordinal) {
            this.ordered = ordered;
            this.ordinal = ordinal;
        }
    }

    static void detect(PageModel pm) {
        // Pages with fewer than four runs are left untouched.
        if (pm.runs.size() < 4) return;
        // The median visible font size is the reference for heading, indent and continuation tests
        // below.
        double body = medianFont(pm.runs);
        var lines = buildLines(pm.runs);
        // One counter per page hands out both list and item ids, so they never collide: list 1
        // gets items 2, 3, 4 and the next list starts at 5.
        int nextId = 1;
        int i = 0;
        while (i < lines.size()) {
            var m0 = marker(lines.get(i), body);
            if (m0 == null) {
                i++;
                continue;
            }
            double markerX = lines.get(i).minX;
            boolean ordered = m0.ordered;
            int expect = m0.ordinal;
            var items = new ArrayList<List<Line>>();
            var cur = new ArrayList<Line>();
            cur.add(lines.get(i));
            int j = i + 1;
            while (j < lines.size()) {
                var lj = lines.get(j);
                var prev = lines.get(j - 1);
                // A gap of more than three ems ends the list; with a 10 px previous line, lines
                // over 30 px lower break it, and the floor of 1 keeps tiny fonts from zeroing the
                // limit.
                if (lj.y - prev.y > 3.0 * Math.max(prev.fontEm, 1)) break;
                var mj = marker(lj, body);
                // Indent tolerance is the larger of 6 px and 0.6 body; at a 12 px body a marker
                // within 7.2 px of the first marker counts as the same level.
                boolean sameIndent = Math.abs(lj.minX - markerX) < Math.max(6, 0.6 * body);
                // Bullets at the same indent always start a new item; ordered markers must repeat
                // or follow the last ordinal, so 2 after 1 continues but 4 after 2 ends the list.
                if (mj != null && mj.ordered == ordered && sameIndent
                    && (!ordered || mj.ordinal == expect + 1 || mj.ordinal == expect)) {
                    items.add(cur);
                    cur = new ArrayList<>();
                    cur.add(lj);
                    if (ordered) expect = mj.ordinal;
                    j++;
                    continue;
                }
                // Unmarked lines must sit more than 0.3 body right of the marker (3.6 px at 12 px
                // body) to join the current item.
                if (mj == null && lj.minX > markerX + 0.3 * body) {
                    // Continuation line of the current item.
                    cur.add(lj);
                    j++;
                    continue;
                }
                // A marker at another indent or an unindented plain line closes the list.
                break;
            }
            items.add(cur);
            // Ordered lists need three items, bulleted ones two.
            int minItems = ordered ? 3 : 2;
            // Require real item content: each item must carry at least two letters,
            // and runs that mostly look like code are not treated as lists.
            if (items.size() < minItems || !allHaveText(items) || mostlyCode(items)) {
                i++;
                continue;
            }
            int listId = nextId++;
            String listTag = ordered ? "ol" : "ul";
            for (var item : items) {
                var path = new ReadingOrder.Node[]{
                    new ReadingOrder.Node(listTag, listId, ordered),
                    new ReadingOrder.Node("li", nextId++, false)};
                var sem = new ReadingOrder.SemTag(path, null, null);
                for (var ln : item) {
                    for (var r : ln.runs) {
                        r.sem = sem;
                    }
                }
            }
            // Resume after the last consumed line so accepted lines are not rescanned.
            i = j;
        }
    }

    /** True when every list item contains actual textual content (not just a marker). */
    private static boolean allHaveText(List<List<Line>> items) {
        for (var item : items) {
            int letters = 0;
            for (var ln : item) {
                for (int k = 0; k < ln.text.length(); k++) {
                    if (Character.isLetter(ln.text.charAt(k))) letters++;
                }
            }
            if (letters < 2) return false;
        }
        return true;
    }

    /** True when most items look like source code / statements — code is not a list. */
    private static boolean mostlyCode(List<List<Line>> items) {
        int code = 0;
        for (var item : items) {
            var t = new StringBuilder();
            for (var ln : item) {
                t.append(ln.text).append(' ');
            }
            if (looksLikeCode(t.toString())) code++;
        }
        // Ties count as code: with two items, one code-like item rejects the list.
        return code * 2 >= items.size();
    }

    /** Heuristic code markers: statement terminators, braces/parens, operators, keywords. */
    private static boolean looksLikeCode(String s) {
        if (s == null) return false;
        boolean semicolon = s.indexOf(';') >= 0;
        boolean brackets = s.indexOf('{') >= 0 || s.indexOf('}') >= 0
            || (s.indexOf('(') >= 0 && s.indexOf(')') >= 0);
        // A semicolon alone or brackets alone are not enough; together they mark a statement.
        if (semicolon && brackets) return true;
        // Without that pair, a comparison or increment operator, or a keyword directly followed by
        // an opening parenthesis, marks code.
        return s.contains("==") || s.contains("!=") || s.contains("++") || s.contains("&&")
            || s.contains("||")
            || s.matches("(?s).*\\b(for|while|if|return|int|void|class|public|private)\\s*[(].*");
    }

    private static Marker marker(Line ln, double body) {
        var s = ln.text == null ? "" : ln.text.stripLeading();
        if (s.isEmpty()) return null;
        // Lines more than 1.25 times the body size (over 15 px at 12 px body) are taken as
        // headings and never yield a marker.
        boolean headingFont = ln.fontEm > 1.25 * body;
        char c0 = s.charAt(0);
        // The bullet glyph must stand alone or be followed by whitespace, so a word glued to a
        // bullet is not a list item.
        if (BULLETS.indexOf(c0) >= 0 && (s.length() == 1 || Character.isWhitespace(s.charAt(1)))) {
            return headingFont ? null : new Marker(false, 0);
        }
        if (DETECT_ORDERED) {
            // Only a single-token ordinal is an ordered-list marker; dotted section
            // numbering like "1.2 ..." is body or heading text.
            if (SECTION.matcher(s).find()) return null;
            var ord = ORDERED.matcher(s);
            if (ord.find()) {
                if (headingFont) return null;
                int ordinal = ordinal(ord.group(1));
                // A parsed ordinal of zero, from "0." or an unparseable token, yields no marker.
                return ordinal > 0 ? new Marker(true, ordinal) : null;
            }
        }
        return null;
    }

    private static int ordinal(String tok) {
        try {
            return Integer.parseInt(tok);
        } catch (NumberFormatException ignored) {
            // Single letters map to alphabet positions, so "c" gives 3.
            if (tok.length() == 1 && Character.isLetter(tok.charAt(0))) {
                char c = Character.toLowerCase(tok.charAt(0));
                return c - 'a' + 1;
            }
            return roman(tok.toLowerCase());
        }
    }

    private static int roman(String s) {
        int[] v = {1000, 500, 100, 50, 10, 5, 1};
        char[] sym = {'m', 'd', 'c', 'l', 'x', 'v', 'i'};
        int total = 0, prev = 0;
        // Reads right to left, subtracting a symbol smaller than the one after it: "xiv" gives 5,
        // then 5 - 1 = 4, then 4 + 10 = 14; any other character returns 0.
        for (int k = s.length() - 1; k >= 0; k--) {
            int cur = 0;
            for (int t = 0; t < sym.length; t++) {
                if (sym[t] == s.charAt(k)) {
                    cur = v[t];
                    break;
                }
            }
            if (cur == 0) return 0;
            total += cur < prev ? -cur : cur;
            prev = cur;
        }
        return total;
    }

    /** Groups runs into baseline lines (top-to-bottom). */
    private static List<Line> buildLines(List<TextRun> runs) {
        var vis = new ArrayList<TextRun>();
        for (var r : runs) {
            if (!r.invisible && r.text != null && !r.text.isBlank()) vis.add(r);
        }
        // Sorting by baseline then x lets a single pass cut lines in reading order.
        vis.sort((a, b) -> a.f != b.f ? Double.compare(a.f, b.f) : Double.compare(a.e, b.e));
        var lines = new ArrayList<Line>();
        Line cur = null;
        for (var r : vis) {
            // A run starts a new line when its baseline is more than 0.6 of the larger em from the
            // line's first baseline; at 10 px that is 6 px, and measuring from the first run keeps
            // the line from drifting.
            if (cur == null || Math.abs(r.f - cur.y) > 0.6 * Math.max(cur.fontEm, r.fontEmPx)) {
                cur = new Line();
                cur.y = r.f;
                cur.minX = r.e;
                cur.fontEm = r.fontEmPx;
                lines.add(cur);
            }
            cur.runs.add(r);
            cur.minX = Math.min(cur.minX, r.e);
        }
        for (var ln : lines) {
            ln.runs.sort((a, b) -> Double.compare(a.e, b.e));
            var sb = new StringBuilder();
            for (var r : ln.runs) {
                // Run texts are concatenated with no separator.
                sb.append(r.text);
            }
            ln.text = sb.toString();
        }
        return lines;
    }

    private static double medianFont(List<TextRun> runs) {
        var sizes = new ArrayList<Double>();
        for (var r : runs) {
            if (!r.invisible && r.text != null && !r.text.isBlank()) sizes.add(r.fontEmPx);
        }
        // With no visible runs the body size falls back to 12.
        if (sizes.isEmpty()) return 12;
        sizes.sort(null);
        // For an even count this takes the upper of the two middle values.
        return sizes.get(sizes.size() / 2);
    }
}
