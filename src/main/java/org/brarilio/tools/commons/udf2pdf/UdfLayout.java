package org.brarilio.tools.commons.udf2pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a {@link UdfDocument} into pages of positioned items.
 */
class UdfLayout {

    /** Slack between the end of a line and the right edge of the text area. */
    private static final double LINE_SLACK = 2.0;

    /** Default tab interval (2.54 cm), used until a paragraph sets its own stops. */
    private static final double DEFAULT_TAB = 72.0;

    enum Kind { TEXT, RECT, CIRCLE, LINE, IMAGE, QR }

    /** One positioned drawing command. */
    static final class Item {
        Kind t;               // what to draw
        double x, y;          // text: baseline left; rect / image / circle / QR: top left
        double w, h;          // rect / image
        double x1, y1, x2, y2;
        double width;         // line thickness
        double size;
        double tc;            // character spacing
        double module;        // QR module size
        String text;
        String face;
        double[] color;
        double[] dash;        // null = solid
        byte[] data;          // image file bytes (for Kind.IMAGE)

        Item copy() {
            Item c = new Item();
            c.t = t; c.x = x; c.y = y; c.w = w; c.h = h;
            c.x1 = x1; c.y1 = y1; c.x2 = x2; c.y2 = y2; c.width = width;
            c.size = size; c.tc = tc; c.module = module;
            c.text = text; c.face = face; c.color = color; c.dash = dash; c.data = data;
            return c;
        }
    }

    /** One output page with its drawing items and page box size. */
    static final class Page {
        double width, height;
        List<Item> items = new ArrayList<>();
    }

    // ===== blocks =====================================================

    /** A laid-out block: its items (positioned from y = 0 downwards) and its height. */
    private static final class Box {
        double h;   // total height
        double lead; // space above, dropped when the block moves to a new page
        double tail; // bottom margin
        double atTop; // adjustment applied only when the block is the first on a page
        boolean pageBreak;
        List<Item> items = new ArrayList<>();
    }

    private final UdfFonts fonts;

    UdfLayout(UdfFonts fonts) {
        this.fonts = fonts;
    }

    List<Page> layout(UdfDocument doc, boolean uyapLine) throws IOException {
        UdfDocument.PageFormat page = doc.page;
        double left = Math.round(page.left);
        double top = Math.round(page.top);
        // Usable width is truncated to whole points, with 1e-6 so an exact value is not floored
        // one point low. It never goes below 36 pt, so narrow or negative margins still leave room
        // for text.
        double width = Math.max(36, Math.floor(page.width - page.left - page.right + 1e-6));

        List<Box> boxes = blocks(doc.body, width);

        // ---- pass 1: page filling -------------------------------------
        List<Page> pages = new ArrayList<>();
        double bottom = page.height - page.bottom;
        Page cur = newPage(pages, page);
        double y = top;
        boolean empty = true;
        for (Box b : boxes) {
            if (b.pageBreak) {
                // Consecutive page breaks, or a break at the very start, never produce blank
                // pages, because a break on an empty page is ignored.
                if (!empty) {
                    cur = newPage(pages, page);
                    y = top;
                    empty = true;
                }
                continue;
            }
            double lead = 0;
            // A block that would overrun the bottom starts a new page, unless the page is still
            // empty. An oversized block then overflows rather than looping. The tail (bottom
            // margin and lower half-leading) may hang past the bottom edge, and 0.01 absorbs
            // rounding.
            if (!empty && y + b.h - b.tail > bottom + 0.01) {
                // The space above a block that moves to a new page is dropped
                // if that space still fit on the previous page.
                if (b.lead != 0 && y + b.lead <= bottom + 0.01) {
                    // The lead is subtracted when placing and when advancing, so the block begins
                    // exactly at the top margin of the new page.
                    lead = b.lead;
                }
                cur = newPage(pages, page);
                y = top;
                empty = true;
            }
            // atTop applies only to the first block on a page. For a framed first table row it is
            // -2, which cancels the 2 pt inset its cell content gets.
            if (empty && b.atTop != 0) {
                y += b.atTop;
            }
            place(cur.items, b.items, left, y - lead);
            y += b.h - lead;
            empty = false;
        }

        // ---- pass 2: headers, footers, page numbers -------------------
        int total = pages.size();
        Stack header = doc.header != null && !doc.header.blocks.isEmpty() ? stack(blocks(doc.header.blocks, width)) : null;
        double headerTop = Math.round(page.headerOffset);
        if (doc.header != null && !doc.header.blocks.isEmpty()
                && doc.header.blocks.get(0) instanceof UdfDocument.Paragraph hp) {
            headerTop -= hp.spaceAbove;   // the first header paragraph's space above is not applied
        }
        Stack footer = doc.footer != null && !doc.footer.blocks.isEmpty() ? stack(blocks(doc.footer.blocks, width)) : null;
        // The footer's bottom edge sits footerOffset above the page bottom, rounded down. The
        // footer stack then grows upwards from there by its own height.
        double footerBottom = Math.floor(Math.floor(page.height) - page.footerOffset);
        double footerTop = footerBottom - (footer != null ? footer.h : 0);

        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            int n = i + 1;
            List<Item> band = new ArrayList<>();
            // startPage lets the first pages go without a header. The footer has no such limit and
            // appears on every page.
            if (header != null && n >= doc.header.startPage) {
                place(band, header.items, left, headerTop);
            }
            if (footer != null) {
                place(band, footer.items, left, footerTop);
            }
            for (UdfDocument.Band b : new UdfDocument.Band[]{ doc.header, doc.footer }) {
                UdfDocument.PageNumber pn = b != null ? b.pageNumber : null;
                if (pn == null || (b == doc.header && n < b.startPage)) {
                    continue;
                }
                // With start = 1, page 3 of 10 reads 3; with start = 5 it reads 7, and the total
                // becomes 14. An empty separator leaves the total out.
                int num = n + pn.start - 1;
                String text = pn.before + num + (pn.separator.isEmpty() ? "" : pn.separator + (total + pn.start - 1)) + pn.after;
                String key = UdfFonts.faceKey(pn);
                double w = fonts.width(key, text, pn.size);
                double x = left + (pn.align == UdfDocument.Align.LEFT ? 0
                        : pn.align == UdfDocument.Align.RIGHT ? width - w : (width - w) / 2);
                // The header's page number sits 2 pt above the bottom of the header stack, and the
                // footer's 2 pt above footerBottom.
                double by = b == doc.header ? headerTop + (header != null ? header.h : 0) - 2 : footerBottom - 2;
                Item it = new Item();
                it.t = Kind.TEXT; it.x = x; it.y = by; it.text = text;
                it.face = key; it.size = pn.size; it.color = pn.color;
                band.add(it);
            }
            if (uyapLine) {
                band.addAll(verificationLine(doc, page));
            }
            // Band items are placed before body items, so body content is drawn over headers and
            // footers. The background is then inserted at index 0, behind both.
            band.addAll(p.items);
            p.items = band;

            if (doc.background != null && doc.background.data != null) {
                Item bg = new Item();
                bg.t = Kind.IMAGE;
                bg.x = doc.background.left;
                bg.y = doc.background.top;
                bg.w = page.width - doc.background.left - doc.background.right;
                bg.h = page.height - doc.background.top - doc.background.bottom;
                bg.data = doc.background.data;
                p.items.add(0, bg);   // background goes behind everything
            }
        }
        return pages;
    }

    private static Page newPage(List<Page> pages, UdfDocument.PageFormat f) {
        Page p = new Page();
        p.width = f.width;
        p.height = f.height;
        pages.add(p);
        return p;
    }

    // ===== the verification line =========================================

    static final String VERIFY_URL = "https://evrakdogrula.uyap.gov.tr/";

    /**
     * The block UYAP adds at the bottom of every page: a rule and a line of
     * text naming the document's web id, and a QR code with the verification
     * URL. Positions are given for an A4 page and shifted by the difference
     * in page size.
     */
    private List<Item> verificationLine(UdfDocument doc, UdfDocument.PageFormat page) throws IOException {
        List<Item> items = new ArrayList<>();
        String id = doc.webId;
        String code = doc.verificationCode;
        // Offsets relative to an A4 page of 595.28 × 841.89 pt. On A4 both are 0, and on a page 17
        // pt wider, the right-anchored parts shift 17 pt right.
        double dx = page.width - 595.28;
        double dy = page.height - 841.89;
        String key = "sans-0";

        if (id != null && !id.isEmpty()) {
            Item rule = new Item();
            rule.t = Kind.LINE;
            rule.x1 = 59; rule.y1 = dy + 827;
            rule.x2 = 538 + dx; rule.y2 = dy + 827;
            rule.width = 1;
            rule.color = new double[]{ 0, 0, 0 };
            items.add(rule);

            // text, size, x, target width
            Object[][] parts = {
                    { "UYAP Bili\u015fim Sistemindeki bu dok\u00fcmana http://vatandas.uyap.gov.tr adresinden  ", 7.0, 59.0, 232.0 },
                    { id, 10.0, 291.0, 195.0 },
                    { "  ile eri\u015febilirsiniz.", 7.0, 486.0, 52.1 }
            };
            for (Object[] part : parts) {
                String text = (String) part[0];
                double size = (Double) part[1];
                double x = (Double) part[2];
                double w = (Double) part[3];
                double natural = fonts.width(key, text, size);
                int n = text.codePointCount(0, text.length());
                // Character spacing that stretches the text to its target width.
                double gap = n <= 1 ? 0 : (w - natural) / n;
                Item it = new Item();
                it.t = Kind.TEXT;
                // Only the part placed at x = 59 is left unshifted. The others are anchored to the
                // right edge, so they move by dx.
                it.x = x + (x == 59 ? 0 : dx); // the first part stays at the left margin
                it.y = dy + 836;
                it.text = text;
                it.face = key;
                it.size = size;
                it.color = new double[]{ 0, 0, 0 };
                it.tc = gap;
                items.add(it);
            }
        }

        if (code != null && !code.isEmpty()) {
            Item qr = new Item();
            qr.t = Kind.QR;
            qr.x = 546 + dx;
            qr.y = 800 + dy;
            qr.module = 1;
            qr.text = VERIFY_URL + code;
            items.add(qr);
        }
        return items;
    }

    // ===== vertical stacks (header/footer, table cells) ================

    private static final class Stack {
        double h;
        List<Item> items = new ArrayList<>();
    }

    private static Stack stack(List<Box> boxes) {
        Stack s = new Stack();
        double y = 0;
        for (Box b : boxes) {
            if (b.pageBreak) {
                continue;
            }
            // Page breaks inside headers, footers and cells are skipped, and the blocks are simply
            // stacked.
            place(s.items, b.items, 0, y);
            y += b.h;
        }
        s.h = y;
        return s;
    }

    private static void place(List<Item> out, List<Item> items, double dx, double dy) {
        for (Item it : items) {
            Item c = it.copy();
            // Line items keep their coordinates in x1..y2, not in x/y, so both endpoints must be
            // moved.
            if (it.t == Kind.LINE) {
                c.x1 += dx; c.y1 += dy; c.x2 += dx; c.y2 += dy;
            } else {
                c.x += dx; c.y += dy;
            }
            out.add(c);
        }
    }

    // ===== blocks ======================================================

    private List<Box> blocks(List<UdfDocument.Block> blocks, double width) throws IOException {
        List<Box> out = new ArrayList<>();
        for (UdfDocument.Block b : blocks) {
            if (b instanceof UdfDocument.PageBreak) {
                Box box = new Box();
                box.pageBreak = true;
                out.add(box);
            } else if (b instanceof UdfDocument.Paragraph p) {
                out.addAll(paragraph(p, width));
            } else if (b instanceof UdfDocument.Table t) {
                out.addAll(table(t, width));
            }
        }
        return out;
    }

    // ===== paragraphs ==================================================

    /** Metrics of one run: line height and ascent in points, font key for glyph lookup. */
    private static final class Metrics {
        String key;
        double size;
        double asc;      // floor(ascent · size)
        double desc;     // line height rounded up, minus asc
        double hf;       // ascent+descent+gap in points, unrounded
        UdfFonts.Face face;
    }

    private Metrics metrics(UdfDocument.Style style) throws IOException {
        Metrics m = new Metrics();
        m.key = UdfFonts.faceKey(style);
        UdfFonts.Face f = fonts.face(m.key);
        // Superscript and subscript are set 2 pt smaller, but never below 1 pt.
        m.size = style.sub || style.sup ? Math.max(1, style.size - 2) : style.size;
        // The ascent is floored, and the full line height is ceiled, so lines land on whole
        // points. The 1e-6 keeps exact products from moving a point.
        m.asc = Math.floor(f.ascent * m.size + 1e-6);
        m.hf = (f.ascent + f.descent + f.gap) * m.size;
        double h = Math.ceil(m.hf - 1e-6);
        m.desc = h - m.asc;
        m.face = f;
        return m;
    }

    /** One laid-out run or run-part with measured width. Tabs keep their style to find font metrics. */
    private enum PieceKind { TEXT, TAB, IMAGE }

    private static final class Piece {
        PieceKind kind;
        String text = "";          // word without trailing spaces
        String spaces = "";        // the blanks behind the word (kept on the same line)
        UdfDocument.Style style;
        String key;
        double size, asc, desc, hf;
        UdfFonts.Face face;
        double w;                   // width of the word
        double sw;                  // width of the blanks
        boolean brk;                // a break is allowed in front of this piece
        byte[] data;                // image bytes
        double below;               // image depth below the baseline
        double x;                   // X of the piece on the line (filled in pass 1)
        double extra;               // justification extra width of the blanks

        Piece copy() {
            Piece p = new Piece();
            p.kind = kind; p.text = text; p.spaces = spaces; p.style = style;
            p.key = key; p.size = size; p.asc = asc; p.desc = desc; p.hf = hf;
            p.face = face; p.w = w; p.sw = sw; p.brk = brk; p.data = data; p.below = below;
            p.x = x; p.extra = extra;
            return p;
        }

        void metrics(Metrics m) {
            key = m.key; size = m.size; asc = m.asc; desc = m.desc; hf = m.hf; face = m.face;
        }
    }

    private static final class Line {
        List<Piece> pieces = new ArrayList<>();
        double x0;          // start X of this line
        double x;           // next free X (used during pass 1)
        boolean aligned;
    }

    /** The lines of a paragraph; the first starts at the first-line indent, the rest at the hanging indent. */
    private static final class Lines {
        final List<Line> all = new ArrayList<>();
        final double firstX;
        final double restX;
        Line line;

        Lines(double firstX, double restX) {
            this.firstX = firstX;
            this.restX = restX;
        }

        Line start() {
            line = new Line();
            line.x0 = all.isEmpty() ? firstX : restX;
            line.x = line.x0;
            all.add(line);
            return line;
        }
    }

    private List<Piece> pieces(UdfDocument.Paragraph p) throws IOException {
        List<Piece> out = new ArrayList<>();
        // A break is allowed before the first word of a paragraph and after any tab or image.
        // Within a run, it is allowed only after a word that ended in blanks.
        boolean brk = true;
        for (UdfDocument.Run r : p.runs) {
            if (r.kind == UdfDocument.RunKind.TAB) {
                Piece pc = new Piece();
                pc.kind = PieceKind.TAB;
                pc.style = r.style;
                pc.brk = false;
                pc.metrics(metrics(r.style));
                out.add(pc);
                // Tab pieces themselves get brk = false. Whether a line is started before a tab is
                // decided from the tab-stop position in pass 1 instead.
                brk = true;
                continue;
            }
            if (r.kind == UdfDocument.RunKind.IMAGE) {
                // An inline image sits on the baseline with part of it below.
                double w = r.width > 0 ? r.width : 100;
                double h = r.height > 0 ? r.height : 100;
                // The depth below the baseline grows with the image height. A 100 pt image gets
                // round(6.25 + 1.75) = 8 pt, so its ascent is 92 pt.
                double below = Math.round(h / 16 + 1.75);
                Piece pc = new Piece();
                pc.kind = PieceKind.IMAGE;
                pc.data = r.data;
                pc.w = w;
                pc.asc = h - below;
                pc.desc = below;
                pc.hf = h;
                pc.below = below;
                pc.brk = true;
                pc.style = r.style;
                out.add(pc);
                brk = true;
                continue;
            }
            Metrics m = metrics(r.style);
            String s = r.text;
            int i = 0;
            while (i < s.length()) {
                int a = i;
                // Text is split only at ASCII spaces. Each piece is a word followed by its blanks,
                // and a run with leading blanks yields one piece with empty text.
                while (i < s.length() && s.charAt(i) != ' ') {
                    i++;
                }
                int b = i;
                while (i < s.length() && s.charAt(i) == ' ') {
                    i++;
                }
                Piece pc = new Piece();
                pc.kind = PieceKind.TEXT;
                pc.text = s.substring(a, b);
                pc.spaces = s.substring(b, i);
                pc.style = r.style;
                pc.metrics(m);
                pc.w = fonts.width(m.key, pc.text, m.size);
                pc.sw = pc.spaces.isEmpty() ? 0 : fonts.width(m.key, pc.spaces, m.size);
                pc.brk = brk;
                out.add(pc);
                // Pieces from adjacent runs with no blank between them stay glued. The grouping
                // loop below keeps them on one line.
                brk = !pc.spaces.isEmpty();
            }
        }
        return out;
    }

    /**
     * Lays out one paragraph into line boxes; a line is broken before the
     * word that no longer fits.
     */
    private List<Box> paragraph(UdfDocument.Paragraph p, double width) throws IOException {
        List<Piece> pieces = pieces(p);
        double left = p.leftIndent;
        double right = width - p.rightIndent - LINE_SLACK;
        double firstX = left + p.firstLineIndent;
        double restX = left + p.hanging;

        // ---- pass 1: breaking and tab positions on a baseline --------
        Lines lines = new Lines(firstX, restX);
        lines.start();
        Metrics marker = null;
        UdfDocument.Style markerStyle = null;
        if (p.list != null) {
            markerStyle = p.font != null ? p.font : new UdfDocument.Style();
            for (UdfDocument.Run r : p.runs) {
                if (r.kind == UdfDocument.RunKind.TEXT) {
                    markerStyle = r.style;
                    break;
                }
            }
            marker = metrics(markerStyle);
        }

        for (int i = 0; i < pieces.size(); i++) {
            Piece pc = pieces.get(i);
            Line line = lines.line;

            if (pc.kind == PieceKind.TAB) {
                double[] stop = tabStop(p, pieces, i, line.x - left);
                // A tab whose stop lies past the right edge moves to a new line, but only if the
                // line already holds something. The stop is then recomputed from the new line's
                // start.
                if (stop[0] + left > right + 0.01 && !line.pieces.isEmpty()) {
                    line = lines.start();
                    stop = tabStop(p, pieces, i, line.x - left);
                }
                double to = stop[0] + left;
                if (stop[1] != 0) {
                    line.aligned = true;
                }
                Piece t = pc.copy();
                t.x = line.x;
                // A tab piece's width is the gap up to the stop. Its width is 0 when the stop
                // would fall behind the current position, as can happen past the last set stop.
                t.w = Math.max(0, to - line.x);
                t.sw = 0;
                t.spaces = "";
                line.pieces.add(t);
                line.x = Math.max(line.x, to);
                continue;
            }

            // Text pieces with no blank between them are kept together on one line.
            int j = i;
            double gw = pc.w;
            while (j + 1 < pieces.size() && !pieces.get(j + 1).brk
                    && pieces.get(j + 1).kind == PieceKind.TEXT && pieces.get(j).sw == 0) {
                gw += pieces.get(++j).w;
            }
            // After an aligned tab stop the line may use the slack as well.
            double limit = line.aligned ? right + LINE_SLACK : right;
            // A line holding only zero-width tabs counts as empty, so it is not abandoned for
            // another empty line.
            if (line.x + gw > limit + 0.01 && line.pieces.stream().anyMatch(q -> q.kind != PieceKind.TAB || q.w > 0)) {
                line = lines.start();
            }
            // The same limit is checked again after any new line has been started. A group still
            // too wide is then split by characters, so long words cannot loop.
            if (line.x + gw > (line.aligned ? right + LINE_SLACK : right) + 0.01 && pc.kind == PieceKind.TEXT) {
                // Too wide even for a fresh line: break it between characters.
                for (int k = i; k <= j; k++) {
                    breakLong(pieces.get(k), right, lines);
                }
                i = j;
                continue;
            }
            for (int k = i; k <= j; k++) {
                Piece q = pieces.get(k).copy();
                q.x = line.x;
                line.pieces.add(q);
                line.x += q.w + q.sw;
            }
            i = j;
        }

        // ---- pass 2: line heights, alignment, items, boxes ------------
        List<Box> boxes = new ArrayList<>();
        UdfDocument.Style fb = p.font != null ? p.font : new UdfDocument.Style();
        Metrics fallback = metrics(fb);
        for (int li = 0; li < lines.all.size(); li++) {
            Line ln = lines.all.get(li);
            double asc = 0;
            double desc = 0;
            double hf = 0;
            for (Piece q : ln.pieces) {
                asc = Math.max(asc, q.asc);
                desc = Math.max(desc, q.desc);
                hf = Math.max(hf, q.hf != 0 ? q.hf : q.asc + q.desc);
            }
            boolean last = li == lines.all.size() - 1;
            // Empty lines, lines holding only zero-height pieces, and the last line are all held
            // at least to the paragraph font's height. This keeps blank paragraphs from
            // collapsing.
            if (ln.pieces.isEmpty() || asc == 0 || last) {
                asc = Math.max(asc, fallback.asc);
                desc = Math.max(desc, fallback.desc);
                hf = Math.max(hf, fallback.hf);
            }
            double h = asc + desc;
            // Half of the extra leading goes above the line and half below, rounded to whole
            // points. With hf = 13.8 and spacing 1.5, half = round(10.35) = 10.
            double half = Math.round(hf * p.lineSpacing / 2.0);

            // The alignment width includes LINE_SLACK, so centred, right and justified lines reach
            // the true right edge.
            align(p, ln, right + LINE_SLACK, last);

            Box box = new Box();
            double topSpace = li == 0 ? p.spaceAbove : 0;
            double base = topSpace + half + asc;
            if (li == 0 && marker != null) {
                Item it = new Item();
                // A bullet marker is drawn as a 5 pt circle left of the first line. Any other
                // marker is drawn as text in the style of the first text run.
                if (p.list.marker.equals("\u2022")) {
                    // Bullets are drawn as a small circle.
                    it.t = Kind.CIRCLE;
                    it.x = firstX - 15;
                    it.y = base - 6;
                    it.w = 5;
                    it.h = 5;
                } else {
                    it.t = Kind.TEXT;
                    it.x = firstX - 17;
                    it.y = base - 1;
                    it.text = p.list.marker;
                    it.face = marker.key;
                    it.size = marker.size;
                }
                it.color = markerStyle.color;
                box.items.add(it);
            }
            lineItems(ln, base, box.items, p.align == UdfDocument.Align.JUSTIFY && !last);

            // Only the first line box carries spaceAbove, and only the last carries spaceBelow.
            // The page filler can therefore break between the lines of a paragraph.
            double bottomSpace = last ? p.spaceBelow : 0;
            box.h = topSpace + half + h + half + bottomSpace;
            box.lead = topSpace;
            // The tail is the part that may fall below the page bottom: the lower half-leading
            // plus spaceBelow.
            box.tail = half + bottomSpace;
            boxes.add(box);
        }
        return boxes;
    }

    /** A word too long for a line: split between characters over as many lines as needed. */
    private void breakLong(Piece pc, double right, Lines lines) throws IOException {
        Line line = lines.line;
        String rest = pc.text;
        while (!rest.isEmpty()) {
            int[] cps = rest.codePoints().toArray();
            int n = 0;
            double w = 0;
            for (; n < cps.length; n++) {
                double cw = fonts.width(pc.key, new String(cps, n, 1), pc.size);
                // At least one character is always taken when the line is empty. A character wider
                // than the whole line still makes progress instead of looping.
                if (line.x + w + cw > right + 0.01 && (n > 0 || !line.pieces.isEmpty())) {
                    break;
                }
                w += cw;
            }
            // Nothing fitted on a partly filled line, so the split continues on a fresh line.
            if (n == 0) {
                line = lines.start();
                continue;
            }
            String part = new String(cps, 0, n);
            rest = new String(cps, n, cps.length - n);
            Piece q = pc.copy();
            q.text = part;
            q.w = w;
            // The word's trailing blanks stay only with its final fragment.
            q.spaces = rest.isEmpty() ? pc.spaces : "";
            q.sw = rest.isEmpty() ? pc.sw : 0;
            q.x = line.x;
            line.pieces.add(q);
            line.x += w + q.sw;
            if (!rest.isEmpty()) {
                line = lines.start();
            }
        }
    }

    /**
     * Next tab stop relative to the left indent, and 1 if the stop aligns the
     * following text (right, center, decimal), else 0.
     */
    private double[] tabStop(UdfDocument.Paragraph p, List<Piece> pieces, int i, double x) throws IOException {
        if (!p.tabsSet) {
            return new double[]{ (Math.floor(x / DEFAULT_TAB) + 1.0) * DEFAULT_TAB, 0 };
        }
        UdfDocument.TabStop tab = null;
        for (UdfDocument.TabStop t : p.tabs) {
            // Takes the first stop strictly right of the current position. Stops are assumed to be
            // in ascending order.
            if (t.pos > x + 0.01) {
                tab = t;
                break;
            }
        }
        if (tab == null) {
            // Past the last set stop, the tab advances by a fixed 5 pt.
            return new double[]{ x + 5, 0 }; // past the last stop
        }
        if (tab.align == UdfDocument.TabAlign.LEFT) {
            return new double[]{ tab.pos, 0 };
        }
        // Measure everything up to the next tab (right, center and decimal stops).
        double w = 0;
        for (int k = i + 1; k < pieces.size() && pieces.get(k).kind != PieceKind.TAB; k++) {
            Piece q = pieces.get(k);
            if (tab.align == UdfDocument.TabAlign.DECIMAL && q.kind == PieceKind.TEXT) {
                String t = q.text + q.spaces;
                int dot = t.indexOf('.');
                // For decimal stops, the text is measured only up to the first '.', so the dot
                // lands on the stop.
                if (dot >= 0) {
                    w += fonts.width(q.key, t.substring(0, dot), q.size);
                    break;
                }
            }
            w += q.w + q.sw;
        }
        Piece pc = pieces.get(i);
        double to = tab.pos - (tab.align == UdfDocument.TabAlign.CENTER ? w / 2 : w);
        // An aligned stop never pulls text leftwards: it is at least one blank's width past the
        // current position.
        return new double[]{ Math.max(to, x + fonts.width(pc.key, " ", pc.size)), 1 };
    }

    /** Shifts a finished line within its block for center/right/justified paragraphs. */
    private static void align(UdfDocument.Paragraph p, Line ln, double right, boolean last) {
        if (ln.pieces.isEmpty()) {
            return;
        }
        Piece lastPiece = ln.pieces.get(ln.pieces.size() - 1);
        // The line end is the right edge of the last word, without its blanks, so trailing spaces
        // are ignored when aligning.
        double end = lastPiece.x + lastPiece.w;
        double room = right - end;
        if (room <= 0.01) {
            return;
        }
        if (p.align == UdfDocument.Align.CENTER || p.align == UdfDocument.Align.RIGHT) {
            double shift = p.align == UdfDocument.Align.RIGHT ? room : room / 2;
            for (Piece q : ln.pieces) {
                q.x += shift;
            }
            return;
        }
        if (p.align == UdfDocument.Align.JUSTIFY && !last) {
            // Only the blanks after the last tab on the line are stretched.
            int from = 0;
            for (int k = 0; k < ln.pieces.size(); k++) {
                if (ln.pieces.get(k).kind == PieceKind.TAB) {
                    from = k + 1;
                }
            }
            int lastIdx = ln.pieces.size() - 1;
            int count = 0;
            // The last piece's blanks are excluded, because stretching them would not move any
            // visible text.
            for (int k = from; k < lastIdx; k++) {
                count += ln.pieces.get(k).spaces.length();
            }
            if (count == 0) {
                return;
            }
            // Room is shared evenly per blank character. With 10 pt of room and 4 blanks, each
            // blank grows 2.5 pt, and later pieces shift by the running sum.
            double per = room / count;
            double add = 0;
            for (int k = from; k <= lastIdx; k++) {
                Piece q = ln.pieces.get(k);
                q.x += add;
                if (k < lastIdx && !q.spaces.isEmpty()) {
                    q.extra = per * q.spaces.length();
                    add += q.extra;
                }
            }
        }
    }

    /** Emits the text, underline and strike items of one line (pass 2). */
    private static void lineItems(Line ln, double base, List<Item> items, boolean justified) {
        // Adjacent pieces with the same font, size, color and baseline are
        // joined into one text item, unless the line is justified.
        Item run = null;
        double runEnd = 0;
        Piece lastPiece = ln.pieces.isEmpty() ? null : ln.pieces.get(ln.pieces.size() - 1);
        for (Piece q : ln.pieces) {
            if (q.kind == PieceKind.TAB) {
                if (run != null && !run.text.isEmpty()) {
                    items.add(run);
                }
                run = null;
                // An underlined tab is underlined across its width.
                if (q.w > 0 && q.style.underline) {
                    items.add(underline(q, q.x, q.x + q.w, base));
                }
                continue;
            }
            if (q.kind == PieceKind.IMAGE) {
                // Inline image: a small picture straddling the baseline.
                if (run != null && !run.text.isEmpty()) {
                    items.add(run);
                }
                run = null;
                Item it = new Item();
                it.t = Kind.IMAGE;
                it.x = q.x;
                it.y = base - q.asc;
                it.w = q.w;
                it.h = q.asc + q.below;
                it.data = q.data;
                items.add(it);
                continue;
            }

            UdfDocument.Style s = q.style;
            // Superscript is raised by 0.33 of the style's nominal size, and subscript lowered by
            // 0.15 of it.
            double y = base + (s.sup ? -(s.size * 0.33) : s.sub ? s.size * 0.15 : 0);
            double extra = q.extra;

            if (s.background != null) {
                Item r = new Item();
                r.t = Kind.RECT;
                r.x = q.x;
                r.y = y - q.asc;
                r.w = q.w + q.sw + extra;
                r.h = q.asc + q.desc;
                r.color = s.background;
                items.add(r);
            }

            if (s.underline) {
                // The underline runs through the trailing blanks, including justification extra,
                // except on the line's last piece.
                items.add(underline(q, q.x, q.x + q.w + (q == lastPiece ? 0 : q.sw + extra), y));
            }

            if (s.strike) {
                Item l = new Item();
                l.t = Kind.LINE;
                l.x1 = q.x; l.y1 = y - q.size * 0.3;
                l.x2 = q.x + q.w; l.y2 = y - q.size * 0.3;
                l.width = Math.max(0.5, q.size * 0.05);
                l.color = s.color;
                items.add(l);
            }

            // Pieces are merged only when they touch exactly, since a gap from a tab or alignment
            // would be lost in a single text item. Justified lines are never merged, because each
            // piece carries its own stretched x.
            boolean same = run != null && !justified && run.face.equals(q.key) && run.size == q.size
                    && run.y == y && sameColor(run.color, s.color) && Math.abs(runEnd - q.x) < 0.01;
            if (same) {
                run.text = run.text + q.text + q.spaces;
                runEnd = q.x + q.w + q.sw;
                continue;
            }
            if (run != null && !run.text.isEmpty()) {
                items.add(run);
            }
            run = new Item();
            run.t = Kind.TEXT;
            run.x = q.x;
            run.y = y;
            run.text = q.text + q.spaces;
            run.face = q.key;
            run.size = q.size;
            run.color = s.color;
            runEnd = q.x + q.w + q.sw;
        }
        if (run != null && !run.text.isEmpty()) {
            items.add(run);
        }
    }

    private static boolean sameColor(double[] a, double[] b) {
        return a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
    }

    private static Item underline(Piece q, double x1, double x2, double y) {
        UdfFonts.Face f = q.face;
        // Without face metrics, the underline sits 0.10 em below the baseline, with a thickness of
        // 0.05 em and a minimum of 0.4 pt.
        double pos = y - (f != null ? f.underlinePos : -0.10) * q.size;
        Item l = new Item();
        l.t = Kind.LINE;
        l.x1 = x1; l.y1 = pos;
        l.x2 = x2; l.y2 = pos;
        l.width = Math.max(0.4, (f != null ? f.underlineThick : 0.05) * q.size);
        l.color = q.style.color;
        return l;
    }

    // ===== tables ======================================================

    /** A cell with its x position and laid-out content. */
    private static final class PlacedCell {
        UdfDocument.Cell cell;
        double x;        // left edge
        double w;        // cell width
        Stack inner;
        boolean first;   // starts in the first column
        boolean last;    // reaches the last column
    }

    /**
     * Lays out a table row by row; a row is as high as its tallest cell and
     * at least as high as its set height.
     */
    private List<Box> table(UdfDocument.Table t, double width) throws IOException {
        List<Box> out = new ArrayList<>();
        int nCols = t.columns != null ? t.columns.length : 0;

        for (int ri = 0; ri < t.rows.size(); ri++) {
            UdfDocument.Row row = t.rows.get(ri);
            int n = 0;
            for (UdfDocument.Cell c : row.cells) {
                n += c.colspan;
            }
            // Row-specific widths take precedence. The table's column widths are used only when
            // the row's total colspan matches the column count; otherwise the columns are equal.
            double[] xs = split(row.columns != null ? row.columns : (n == nCols ? t.columns : null), n, width);

            List<PlacedCell> cells = new ArrayList<>();
            int ci = 0;
            for (UdfDocument.Cell cell : row.cells) {
                PlacedCell pc = new PlacedCell();
                pc.cell = cell;
                pc.x = xs[ci];
                // The right edge is clamped to n, so the index stays inside xs.
                pc.w = xs[Math.min(n, ci + cell.colspan)] - pc.x;
                // A cell is at least 1 pt wide for its inner layout, so zero-width columns still
                // lay out.
                pc.inner = stack(blocks(cell.blocks, Math.max(1, pc.w)));
                pc.first = ci == 0;
                pc.last = ci + cell.colspan >= n;
                cells.add(pc);
                ci += cell.colspan;
            }
            // A row is at least 1 pt high, even with no set height and empty cells.
            double h = Math.max(row.height, 1);
            for (PlacedCell c : cells) {
                h = Math.max(h, c.inner.h);
            }

            Box box = new Box();
            boolean framed = false;
            for (PlacedCell c : cells) {
                int sides = cellSides(t, c, ri == 0, ri == t.rows.size() - 1);
                framed |= sides > 0;
                if (c.cell.fill != null) {
                    Item r = new Item();
                    r.t = Kind.RECT;
                    r.x = c.x; r.y = 0; r.w = c.w; r.h = h;
                    r.color = c.cell.fill;
                    box.items.add(r);
                }
                double free = h - c.inner.h;
                // Content in framed cells is inset 2 pt from the top, in addition to the vertical
                // alignment offset.
                double dy = (sides != 0 ? 2 : 0)
                        + (c.cell.valign == UdfDocument.VAlign.MIDDLE ? free / 2
                        : c.cell.valign == UdfDocument.VAlign.BOTTOM ? free : 0);
                place(box.items, c.inner.items, c.x, dy);
                box.items.addAll(cellBorders(c, sides, 0, h));
            }
            box.h = h;
            box.atTop = (ri == 0 && framed) ? -2 : 0; // a framed first row starts 2 pt higher at the top of a page
            out.add(box);
        }
        return out;
    }

    /** Column edges from the weights, scaled to the given width and rounded to whole points. */
    private static double[] split(double[] weights, int n, double width) {
        double[] w = weights;
        if (w == null || w.length != n) {
            w = new double[n];
            Arrays.fill(w, 1);
        }
        double sum = 0;
        for (double v : w) {
            sum += v;
        }
        double[] xs = new double[n + 1];
        for (int i = 0; i < n; i++) {
            // Edges are accumulated unrounded and rounded afterwards, so rounding errors do not
            // add up. Three equal columns over 500 pt give edges 0, 167, 333 and 500.
            xs[i + 1] = xs[i] + w[i] * width / sum;
        }
        for (int i = 0; i <= n; i++) {
            xs[i] = Math.round(xs[i]);
        }
        return xs;
    }

    /** Sides (bit 0 top, 1 right, 2 bottom, 3 left) drawn around a cell. */
    private static int cellSides(UdfDocument.Table t, PlacedCell pc, boolean firstRow, boolean lastRow) {
        UdfDocument.Cell c = pc.cell;
        if ("borderNone".equals(c.border)) {
            return 0;
        }
        if ("borderCell".equals(c.border)) {
            // An explicit borderSpec is masked to the four side bits. Without one, all sides are
            // drawn.
            return (c.borderSpec != null ? c.borderSpec : 0b1111) & 0xf;
        }
        if (c.border == null && "borderCell".equals(t.border)) {
            return (c.borderSpec != null ? c.borderSpec : 0b1111) & 0xf;
        }
        if (c.border == null && "borderTable".equals(t.border)) {
            // With borderTable, only the outer frame of the table is drawn: the top on the first
            // row, the bottom on the last, the left on the first column, and the right on the
            // last.
            return (firstRow ? 1 : 0) | (lastRow ? 4 : 0) | (pc.first ? 8 : 0) | (pc.last ? 2 : 0);
        }
        return 0;
    }

    private static List<Item> cellBorders(PlacedCell pc, int sides, double y, double h) {
        List<Item> out = new ArrayList<>();
        if (sides == 0) {
            return out;
        }
        UdfDocument.Cell c = pc.cell;
        boolean broken = c.borderStyle.equals("dotted") || c.borderStyle.equals("dashed");
        // Solid borders are always 0.5 pt, and borderWidth applies only to dotted or dashed ones.
        // Dots are 2w on and 2w off, and dashes 4w on and 2w off.
        double w = broken ? (c.borderWidth != 0 ? c.borderWidth : 1) : 0.5;
        double[] dash = null;
        if (c.borderStyle.equals("dotted")) {
            dash = new double[]{ w * 2, w * 2 };
        } else if (c.borderStyle.equals("dashed")) {
            dash = new double[]{ w * 4, w * 2 };
        }

        double[][] lines = new double[4][];
        if ((sides & 1) != 0) lines[0] = new double[]{ pc.x, y, pc.x + pc.w, y };
        if ((sides & 2) != 0) lines[1] = new double[]{ pc.x + pc.w, y, pc.x + pc.w, y + h };
        if ((sides & 4) != 0) lines[2] = new double[]{ pc.x, y + h, pc.x + pc.w, y + h };
        if ((sides & 8) != 0) lines[3] = new double[]{ pc.x, y, pc.x, y + h };
        for (double[] l : lines) {
            if (l == null) {
                continue;
            }
            Item it = new Item();
            it.t = Kind.LINE;
            it.x1 = l[0]; it.y1 = l[1]; it.x2 = l[2]; it.y2 = l[3];
            it.width = w;
            it.color = c.borderColor;
            it.dash = dash;
            out.add(it);
        }
        return out;
    }
}
