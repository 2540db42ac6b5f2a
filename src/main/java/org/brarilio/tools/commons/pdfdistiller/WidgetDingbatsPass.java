/*
 * Walks the widget annotations on every page and their normal, down and rollover appearance forms,
 * including forms nested through XObject resources, looking for Type1 ZapfDingbats fonts that are
 * not embedded. For each form it parses the content stream, tracks the current font set by Tf, and
 * checks that every byte shown with such a font has one of the glyphs in GLYPHS. Each font that
 * passes is pointed at one Type3 font in a new resource dictionary for that form; the Type3 font
 * is built on first use and cached in type3. A visited set shared across the pass stops a form
 * from being processed twice, and unknown counts forms where some shown byte has no shape.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * Replaces the non-embedded Standard-14 {@code ZapfDingbats} font in form widget
 * <em>appearances</em> (normal, down and rollover) by a local Type3 font that draws six
 * symbols (check, cross, star, bullet, square, diamond) as vector paths under the same codes.
 * <p>
 * A font is only replaced in an appearance stream if every character shown with it has a
 * shape here; otherwise the original font is kept and the appearance is counted in
 * {@link #unknownCount()}.
 */
class WidgetDingbatsPass implements Pass {

    private static final Logger LOG = Logger.getLogger(WidgetDingbatsPass.class.getName());

    private static final COSName ZAPF = COSName.getPDFName("ZapfDingbats");

    /**
     * code is the single byte shown in the content stream; name is the glyph name used in both
     * /Differences and /CharProcs; box holds llx, lly, urx, ury; unicode feeds the ToUnicode CMap.
     */
    private record Glyph(int code, String name, int width, int[] box, int unicode) {}

    /**
     * Glyphs drawn by the Type3 font, keyed by character code; width and box in 1/1000 units.
     */
    private static final Map<Integer, Glyph> GLYPHS = new LinkedHashMap<>();

    static {
        // Insertion order is kept by the LinkedHashMap and is the order of ToUnicode entries; the
        // Type3 encoding sorts by code on its own, so adding a glyph here needs a matching case in
        // glyphProc or building the font throws IllegalStateException.
        add(new Glyph(52, "a20", 846, new int[]{36, -14, 811, 705}, 0x2714));   // ✔ check
        add(new Glyph(56, "a24", 677, new int[]{36, -13, 642, 705}, 0x2718));   // ✘ cross
        add(new Glyph(72, "a35", 816, new int[]{35, -14, 782, 705}, 0x2605));   // ★ star
        add(new Glyph(108, "a71", 791, new int[]{35, -14, 757, 705}, 0x25CF));  // ● bullet
        add(new Glyph(110, "a73", 761, new int[]{35, 0, 726, 692}, 0x25A0));    // ■ square
        add(new Glyph(117, "a78", 788, new int[]{35, -14, 754, 705}, 0x25C6));  // ◆ diamond
    }

    private static void add(Glyph g) {
        GLYPHS.put(g.code(), g);
    }

    /**
     * Built on first use by type3(doc) and then reused, so every replaced font slot in the
     * document refers to the same dictionary.
     */
    private COSDictionary type3;
    /**
     * Incremented once per form in which at least one ZapfDingbats font shows an unknown byte; it
     * is not reset by run and is read through unknownCount.
     */
    private int unknown;

    @Override
    public void run(PDDocument doc) throws IOException {
        // Shared by all pages and annotations, so a form used by several widgets or states is
        // handled once and cyclic XObject references end.
        Set<COSBase> visited = new HashSet<>();
        for (PDPage page : doc.getPages()) {
            for (PDAnnotation annot : page.getAnnotations()) {
                // Only widget annotations are considered; other annotation appearances keep their
                // fonts.
                if (!"Widget".equals(annot.getSubtype())) {
                    continue;
                }
                PDAppearanceDictionary ap = annot.getAppearance();
                if (ap == null) {
                    continue;
                }
                // Each of the three appearance kinds may be null, a single stream or a
                // subdictionary of states; processEntry handles all three.
                processEntry(doc, ap.getNormalAppearance(), visited);
                processEntry(doc, ap.getDownAppearance(), visited);
                processEntry(doc, ap.getRolloverAppearance(), visited);
            }
        }
        if (unknown > 0) {
            LOG.log(Level.FINE, unknown + " widget appearance(s) keep ZapfDingbats: characters without a shape here");
        }
    }

    private void processEntry(PDDocument doc, PDAppearanceEntry entry, Set<COSBase> visited) {
        if (entry == null) {
            return;
        }
        // Any exception is logged and swallowed here, so one broken appearance does not stop the
        // remaining widgets from being processed.
        try {
            if (entry.isStream()) {
                processForm(doc, entry.getAppearanceStream(), visited);
            } else if (entry.isSubDictionary()) {
                // Subdictionary entries are state appearances, such as the on and off states of a
                // check box; each state form is handled separately.
                for (PDAppearanceStream s : entry.getSubDictionary().values()) {
                    processForm(doc, s, visited);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "ZapfDingbats replacement failed for one appearance", e);
        }
    }

    /**
     * If a form shows plain ZapfDingbats text that can be fully drawn here, the form gets its
     * own copy of /Resources in which those fonts point to the Type3 font.
     */
    private void processForm(PDDocument doc, PDFormXObject form, Set<COSBase> visited) throws IOException {
        // visited.add returns false for a form seen before, which makes this the recursion guard.
        if (form == null || !visited.add(form.getCOSObject())) {
            return;
        }
        // also handle nested forms of an appearance.
        PDResources res = form.getResources();
        if (res == null) {
            return;
        }
        // Nested forms are processed before the outer form's own fonts, and an unreadable nested
        // form is skipped without aborting the outer one.
        for (COSName name : res.getXObjectNames()) {
            try {
                PDXObject x = res.getXObject(name);
                if (x instanceof PDFormXObject nested) {
                    processForm(doc, nested, visited);
                }
            } catch (IOException e) {
                LOG.log(Level.FINE, "Nested form unreadable: " + name.getName(), e);
            }
        }
        COSDictionary fonts = res.getCOSObject().getCOSDictionary(COSName.FONT);
        if (fonts == null) {
            return;
        }
        Set<COSName> dingbats = new HashSet<>();
        for (COSName name : fonts.keySet()) {
            // getDictionaryObject resolves indirect references, so fonts stored by reference are
            // checked too.
            if (fonts.getDictionaryObject(name) instanceof COSDictionary f && isPlainZapfDingbats(f)) {
                dingbats.add(name);
            }
        }
        if (dingbats.isEmpty()) {
            return;
        }
        // Only fonts both shown in this form's content and fully covered by GLYPHS are returned; a
        // font present in resources but never used by a text operator stays as it is.
        Set<COSName> replaceable = replaceableFonts(form, dingbats);
        if (replaceable.isEmpty()) {
            return;
        }
        COSDictionary newFonts = new COSDictionary();
        // Starts from all existing font entries so non-Dingbats fonts in the same form keep their
        // resource names.
        newFonts.addAll(fonts);
        for (COSName name : replaceable) {
            newFonts.setItem(name, type3(doc));
        }
        // own /Resources for this form only, so a shared resource dictionary stays unchanged.
        COSDictionary newRes = new COSDictionary();
        newRes.addAll(res.getCOSObject());
        newRes.setItem(COSName.FONT, newFonts);
        // Replacing /Resources on the form itself leaves the original dictionaries untouched for
        // any other form that shares them.
        form.getCOSObject().setItem(COSName.RESOURCES, newRes);
    }

    /** Exactly {@code /Subtype /Type1} with a ZapfDingbats {@code /BaseFont} and no embedded font. */
    private static boolean isPlainZapfDingbats(COSDictionary f) {
        if (!COSName.TYPE1.equals(f.getCOSName(COSName.SUBTYPE))) {
            return false;
        }
        COSName base = f.getCOSName(COSName.BASE_FONT);
        if (base == null) {
            return false;
        }
        String b = base.getName();
        // A subset tag is six characters followed by '+', so for example "ABCDEF+ZapfDingbats" is
        // reduced to "ZapfDingbats"; the length check keeps a name made of the prefix alone.
        if (b.length() > 7 && b.charAt(6) == '+') {
            b = b.substring(7); // subset prefix
        }
        if (!b.equals(ZAPF.getName()) && !b.equals("ZapfDingbatsITC") && !b.equals("ZapfDingbats-Regular")) {
            return false;
        }
        COSDictionary fd = f.getCOSDictionary(COSName.FONT_DESC);
        // Because && binds tighter than ||, this is true when there is no descriptor or when the
        // descriptor holds none of the three font file entries.
        return fd == null
                || fd.getDictionaryObject(COSName.FONT_FILE) == null
                && fd.getDictionaryObject(COSName.FONT_FILE2) == null
                && fd.getDictionaryObject(COSName.FONT_FILE3) == null;
    }

    /**
     * Names of the given fonts that are used by text operators in the form and whose shown
     * characters all have a glyph here.
     */
    private Set<COSName> replaceableFonts(PDFormXObject form, Set<COSName> dingbats) throws IOException {
        Set<COSName> used = new HashSet<>();
        Set<COSName> bad = new HashSet<>();
        COSName current = null;
        List<COSBase> operands = new ArrayList<>();
        // The parser yields operands before their operator, so operands collects values until the
        // next Operator token and is cleared after every operator.
        PDFStreamParser parser = new PDFStreamParser(form);
        for (Object t = parser.parseNextToken(); t != null; t = parser.parseNextToken()) {
            if (t instanceof Operator op) {
                switch (op.getName()) {
                    case "Tf" -> {
                        // The first Tf operand is the font resource name; if it is missing or not
                        // a name, current becomes null and following text is attributed to no
                        // font.
                        current = operands.isEmpty() || !(operands.get(0) instanceof COSName n) ? null : n;
                    }
                    // Covers all four text-showing operators; for ' and " the numeric spacing
                    // operands are ignored because allKnown checks only strings.
                    case "Tj", "'", "\"", "TJ" -> {
                        if (current != null && dingbats.contains(current)) {
                            used.add(current);
                            // A single failing string marks the font bad for the whole form, even
                            // if other strings shown with it are covered.
                            if (!allKnown(operands)) {
                                bad.add(current);
                            }
                        }
                    }
                    default -> {
                    }
                }
                operands.clear();
            } else if (t instanceof COSBase b) {
                operands.add(b);
            }
        }
        if (!bad.isEmpty()) {
            unknown++;
        }
        // Fonts marked bad are removed, so a font is replaced only when every string shown with it
        // in this form is covered.
        used.removeAll(bad);
        return used;
    }

    private static boolean allKnown(List<COSBase> operands) {
        for (COSBase b : operands) {
            if (b instanceof COSString s && !known(s)) {
                return false;
            }
            // TJ passes an array mixing strings and numeric kerning values; only the strings
            // inside are checked.
            if (b instanceof COSArray a) {
                for (COSBase e : a) {
                    if (e instanceof COSString s && !known(s)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean known(COSString s) {
        for (byte c : s.getBytes()) {
            // & 0xFF turns the signed byte into 0 to 255, so byte 0x34 becomes 52, the check
            // glyph, and a byte of 0x80 becomes 128 instead of -128.
            if (!GLYPHS.containsKey(c & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    /** One shared Type3 font for all appearances, built once. */
    private COSDictionary type3(PDDocument doc) throws IOException {
        if (type3 != null) {
            return type3;
        }
        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE3);
        font.setItem(COSName.NAME, COSName.getPDFName("PDF24Dingbats"));
        // Scales the 1/1000 glyph units to text space, so a width of 846 advances 0.846 of the
        // font size.
        font.setItem(COSName.FONT_MATRIX, floats(0.001f, 0, 0, 0.001f, 0, 0));
        // The font box is the union of all glyph boxes; with the current table that is 35, -14,
        // 811, 705.
        int llx = Integer.MAX_VALUE, lly = Integer.MAX_VALUE, urx = Integer.MIN_VALUE, ury = Integer.MIN_VALUE;
        int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;
        for (Glyph g : GLYPHS.values()) {
            llx = Math.min(llx, g.box()[0]);
            lly = Math.min(lly, g.box()[1]);
            urx = Math.max(urx, g.box()[2]);
            ury = Math.max(ury, g.box()[3]);
            first = Math.min(first, g.code());
            last = Math.max(last, g.code());
        }
        font.setItem(COSName.FONT_BBOX, floats(llx, lly, urx, ury));
        font.setInt(COSName.FIRST_CHAR, first);
        font.setInt(COSName.LAST_CHAR, last);
        COSArray widths = new COSArray();
        // Widths cover every code from FirstChar to LastChar, here 52 to 117, giving 66 entries;
        // codes without a glyph get width 0.
        for (int c = first; c <= last; c++) {
            Glyph g = GLYPHS.get(c);
            widths.add(COSInteger.get(g == null ? 0 : g.width()));
        }
        font.setItem(COSName.WIDTHS, widths);

        COSArray differences = new COSArray();
        COSDictionary charProcs = new COSDictionary();
        // Differences pairs each code with its glyph name in ascending code order, and the same
        // name keys the CharProc stream that draws it.
        for (Glyph g : GLYPHS.values().stream().sorted((a, b) -> a.code() - b.code()).toList()) {
            differences.add(COSInteger.get(g.code()));
            differences.add(COSName.getPDFName(g.name()));
            charProcs.setItem(COSName.getPDFName(g.name()), stream(doc, glyphProc(g)));
        }
        COSDictionary encoding = new COSDictionary();
        encoding.setItem(COSName.TYPE, COSName.ENCODING);
        encoding.setItem(COSName.DIFFERENCES, differences);
        font.setItem(COSName.ENCODING, encoding);
        font.setItem(COSName.CHAR_PROCS, charProcs);
        font.setItem(COSName.RESOURCES, new COSDictionary()); // empty
        font.setItem(COSName.TO_UNICODE, stream(doc, toUnicode()));
        type3 = font;
        return font;
    }

    /** CharProc content stream: {@code d1}, then the glyph outline filled with {@code f}. */
    private static String glyphProc(Glyph g) {
        int[] b = g.box();
        StringBuilder sb = new StringBuilder();
        // d1 declares width and bounding box without setting a colour, so the glyph is filled with
        // the fill colour current when the text is shown; for the square this writes "761 0 35 0
        // 726 692 d1".
        sb.append(g.width()).append(" 0 ").append(b[0]).append(' ').append(b[1])
                .append(' ').append(b[2]).append(' ').append(b[3]).append(" d1\n");
        float x0 = b[0], y0 = b[1], x1 = b[2], y1 = b[3];
        float w = x1 - x0, h = y1 - y0;
        switch (g.name()) {
            case "a20" -> {
                // ✔: check mark as one polygon, short arm down-left, long arm up-right.
                poly(sb, x0, y0 + 0.52f * h, x0 + 0.20f * w, y0 + 0.62f * h, x0 + 0.30f * w, y0 + 0.32f * h,
                        x0 + 0.84f * w, y1, x1, y0 + 0.90f * h, x0 + 0.34f * w, y0, x0 + 0.16f * w, y0);
            }
            case "a24" -> {
                float t = 0.22f * w; // ✘: two diagonal bars
                poly(sb, x0 + t, y0, x1, y1 - t, x1 - t, y1, x0, y0 + t);
                poly(sb, x1 - t, y0, x1, y0 + t, x0 + t, y1, x0, y1 - t);
            }
            case "a35" -> {
                // ★: five outer and five inner points, inner radius ri = 0.42 * r.
                float cx = (x0 + x1) / 2f;
                // r is chosen so the top tip at cy + r reaches y1 and the two lower tips at cy - r
                // cos 36° reach y0; for h = 719 that gives r of about 397.
                float r = h / (1f + (float) Math.cos(Math.PI * 2 / 5 / 2));
                float cy = y1 - r;
                float ri = 0.42f * r;
                float[] p = new float[20];
                for (int i = 0; i < 10; i++) {
                    // Points start at the top (90°) and step by 36°, alternating outer radius r on
                    // even i and inner radius ri on odd i.
                    double a = Math.PI / 2 + i * Math.PI / 5;
                    float rr = i % 2 == 0 ? r : ri;
                    // The horizontal factor stretches the star so the outer tips at 18° and 162°,
                    // which lie r sin 72° either side of the centre, span exactly w.
                    p[2 * i] = cx + (float) (rr * Math.cos(a)) * (w / (2f * r * (float) Math.sin(Math.PI * 2 / 5)));
                    p[2 * i + 1] = cy + (float) (rr * Math.sin(a));
                }
                poly(sb, p);
            }
            case "a71" -> ellipse(sb, (x0 + x1) / 2, (y0 + y1) / 2, w / 2, h / 2);
            // For the square this writes "35.0 0.0 691.0 692.0 re", a rectangle with its origin at
            // the box corner.
            case "a73" -> sb.append(num(x0)).append(' ').append(num(y0)).append(' ')
                    .append(num(w)).append(' ').append(num(h)).append(" re\n");
            case "a78" -> poly(sb, (x0 + x1) / 2, y0, x1, (y0 + y1) / 2, (x0 + x1) / 2, y1, x0, (y0 + y1) / 2);
            default -> throw new IllegalStateException(g.name());
        }
        sb.append("f\n");
        return sb.toString();
    }

    private static void poly(StringBuilder sb, float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // The first point starts the subpath with m, every later one adds a line with l, and h
            // closes it back to the start.
            sb.append(num(xy[i])).append(' ').append(num(xy[i + 1])).append(i == 0 ? " m\n" : " l\n");
        }
        sb.append("h\n");
    }

    /** Ellipse as four Bezier curves. */
    private static void ellipse(StringBuilder sb, float cx, float cy, float rx, float ry) {
        // The usual constant for approximating a quarter circle with one cubic Bezier curve; each
        // curve below covers one quadrant, counterclockwise from the rightmost point.
        final float k = 0.5523f;
        float ox = rx * k, oy = ry * k;
        sb.append(num(cx + rx)).append(' ').append(num(cy)).append(" m\n");
        curve(sb, cx + rx, cy + oy, cx + ox, cy + ry, cx, cy + ry);
        curve(sb, cx - ox, cy + ry, cx - rx, cy + oy, cx - rx, cy);
        curve(sb, cx - rx, cy - oy, cx - ox, cy - ry, cx, cy - ry);
        curve(sb, cx + ox, cy - ry, cx + rx, cy - oy, cx + rx, cy);
        sb.append("h\n");
    }

    private static void curve(StringBuilder sb, float... p) {
        for (float v : p) {
            sb.append(num(v)).append(' ');
        }
        sb.append("c\n");
    }

    private static String num(float v) {
        // Locale.ROOT keeps a dot as decimal separator whatever the default locale is, as
        // content-stream syntax requires; values are rounded to one decimal.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String toUnicode() {
        StringBuilder sb = new StringBuilder();
        sb.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
                .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
                .append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n")
                .append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n")
                .append(GLYPHS.size()).append(" beginbfchar\n");
        for (Glyph g : GLYPHS.values()) {
            // Each entry maps one code to one Unicode value, for example code 52 gives "<34>
            // <2714>".
            sb.append(String.format(Locale.ROOT, "<%02X> <%04X>%n", g.code(), g.unicode()));
        }
        sb.append("endbfchar\nendcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        return sb.toString();
    }

    private static COSStream stream(PDDocument doc, String content) throws IOException {
        COSStream s = doc.getDocument().createCOSStream();
        // The stream is written with a FlateDecode filter; closing the output in
        // try-with-resources completes the encoded data before the stream is returned.
        try (OutputStream out = s.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        return s;
    }

    private static COSArray floats(float... v) {
        COSArray a = new COSArray();
        for (float f : v) {
            a.add(new COSFloat(f));
        }
        return a;
    }

    /**
     * Counts affected forms accumulated over every run call on this instance.
     */
    int unknownCount() {
        return unknown;
    }
}
