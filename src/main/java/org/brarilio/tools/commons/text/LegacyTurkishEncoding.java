package org.brarilio.tools.commons.text;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.text.TextPosition;

/**
 * Detects embedded simple fonts whose text was encoded for the Turkish Mac
 * encoding but maps to Mac Roman characters, and fixes their extracted characters.
 * <p>
 * In such fonts the codes of the Turkish letters U+011E, U+011F, U+0130, U+0131,
 * U+015E and U+015F come out as U+2044, U+00A4, U+2039, U+203A, U+FB01 and U+FB02.
 * <p>
 * {@link #analyze} walks the text of a document once and decides per font
 * dictionary whether it is affected: the document must read as Turkish (a share of
 * common Turkish words) and the font must show the suspicious characters between
 * letters of a word. {@link #remap(PDFont, String)} and {@link #remap(TextPosition)}
 * then replace the characters of the affected fonts.
 */
public final class LegacyTurkishEncoding {

    /** Minimum number of suspicious characters between letters for a font on its own. */
    static final int MIN_BETWEEN = 5;

    /** Minimum share of common Turkish words among all words of the document. */
    static final double MIN_TURKISH_SHARE = 0.04;

    /** A document needs at least this many words for any verdict. */
    static final int MIN_WORDS = 40;

    /** Safety caps on the scanned pages and characters. */
    static final int MAX_PAGES = 300;
    static final int MAX_CHARS = 1_500_000;

    /** Pages scanned before giving up when no suspicious character between letters was seen. */
    static final int PROBE_PAGES = 12;

    private static final String MAC_ROMAN =
            "\u2044\u00A4\u2039\u203A\uFB01\uFB02"; // Mac Roman characters at the Turkish slots
    private static final String MAC_TURKISH =
            "\u011E\u011F\u0130\u0131\u015E\u015F"; // Turkish letters at the same slots
    private static final String EVIDENCE =
            "\u2044\u00A4\u2039\u203A";             // slots counted as evidence

    private static final Set<String> TURKISH_WORDS = Set.of(
            "ve", "bir", "bu", "ile", "i\u00e7in", "olarak", "daha", "gibi", "kadar",
            "sonra", "\u00e7ok", "veya", "ancak", "olan", "g\u00f6re", "\u00fczere",
            "kendi", "b\u00fct\u00fcn", "\u00f6nce", "ise", "hem", "yeni", "ilk", "olur",
            "bunu", "onun", "eden", "edilen", "gelen", "yine", "yani",
            "hi\u00e7", "bile", "\u00e7\u00fcnk\u00fc", "fakat", "neden", "ki", "olup", "bunun",
            "buna", "ona", "biz", "siz", "onlar", "b\u00fct\u00e7e");

    /** Font dictionaries that use the Turkish encoding. Populated by {@link #analyze}. */
    private static final Map<COSDictionary, Boolean> TURKISH_FONTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final Locale TURKISH = Locale.forLanguageTag("tr");

    /** Guards against re-analysis of the same document. */
    private static final Map<COSDocument, Boolean> ANALYSED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private LegacyTurkishEncoding() {
    }

    /** Analyzes a document once; further calls for it are no-ops, failures are ignored. */
    public static void analyze(final PDDocument doc) {
        // The mark is set before scanning, so a failing or concurrent second call for the same
        // document never scans it again.
        if (doc == null || ANALYSED.putIfAbsent(doc.getDocument(), Boolean.TRUE) != null) {
            return;
        }
        try {
            final Collector c = new Collector();
            c.scan(doc);
            for (COSDictionary f : c.decide()) {
                TURKISH_FONTS.put(f, Boolean.TRUE);
            }
        } catch (Exception | StackOverflowError e) { // analysis failures leave the text un-remapped
        }
    }

    /**
     * Checks whether {@code font} was found to use the Turkish encoding.
     */
    public static boolean isTurkish(final PDFont font) {
        // The check is by font dictionary, so any PDFont wrapping the same dictionary is
        // recognised.
        return font != null && TURKISH_FONTS.containsKey(font.getCOSObject());
    }

    /**
     * Remaps {@code tu} to the Turkish letter if it is a single affected character
     * and {@code font} uses the Turkish encoding; everything else is returned unchanged.
     */
    public static String remap(final PDFont font, final String tu) {
        // Only a text of exactly one character is remapped; multi-character text, such as a
        // decomposed ligature, stays as it is.
        if (tu != null && tu.length() == 1 && MAC_ROMAN.indexOf(tu.charAt(0)) >= 0
                && isTurkish(font)) {
            // The two strings are index-aligned, so the character at slot i of MAC_ROMAN maps to
            // slot i of MAC_TURKISH.
            return String.valueOf(MAC_TURKISH.charAt(MAC_ROMAN.indexOf(tu.charAt(0))));
        }
        return tu;
    }

    /**
     * @return the text position with its Unicode remapped if its font is a Turkish
     *         one; other positions are returned unchanged.
     */
    public static TextPosition remap(final TextPosition t) {
        if (t != null && t.getFont() != null && isTurkish(t.getFont())) {
            final String u = t.getUnicode();
            final String r = remap(t.getFont(), u);
            // A new position is built only when the text actually changes; others keep their
            // identity.
            if (r != null && !r.equals(u)) {
                final float[] widths = t.getIndividualWidths();
                return new TextPosition(t.getRotation(), t.getPageWidth(), t.getPageHeight(),
                        t.getTextMatrix(), t.getEndX(), t.getEndY(), t.getHeight(),
                        widths != null && widths.length > 0 ? widths[0] : t.getWidth(),
                        t.getWidthOfSpace(), r, t.getCharacterCodes(), t.getFont(),
                        t.getFontSize(), (int) t.getFontSizeInPt());
            }
        }
        return t;
    }

    /** Per-font statistics across all scanned words. */
    private static final class Stats {
        final String name;
        final String family;
        int evidence;   // evidence characters in words
        int between;    // ... of which between two letters of a word

        Stats(final String name) {
            this.name = name;
            // the family is the lower-cased name up to the first '-' or ','
            int cut = name == null ? 0 : name.length();
            for (char sep : new char[]{'-', ','}) {
                final int i = name == null ? -1 : name.indexOf(sep);
                if (i > 0) {
                    cut = Math.min(cut, i);
                }
            }
            family = name == null ? null : name.substring(0, cut).toLowerCase(Locale.ROOT);
        }
    }

    /** Scans the text of a document and decides per font dictionary its encoding. */
    private static final class Collector {

        // keyed by the font dictionary
        final Map<COSDictionary, Stats> stats = new HashMap<>();
        final Map<COSDictionary, String[]> codeText = new HashMap<>();
        final Map<COSDictionary, float[]> widths = new HashMap<>();
        // memo of resources candidacy, by identity of the resources dictionary
        final Map<COSDictionary, Boolean> candidateResources = new IdentityHashMap<>();
        int words, turkishWords, chars;
        boolean done;

        final StringBuilder word = new StringBuilder();
        final List<COSDictionary> wordFonts = new ArrayList<>();

        void scan(final PDDocument doc) throws IOException {
            int page = 0;
            for (PDPage p : doc.getPages()) {
                // stop at the caps, or after PROBE_PAGES pages without any
                // evidence character between letters
                if (done || ++page > MAX_PAGES || (page > PROBE_PAGES && betweenTotal() == 0)) {
                    return;
                }
                // pages without any candidate font are skipped
                if (hasCandidate(p.getResources(), 0)) {
                    scan(p, p.getResources(), 0);
                    // Closing the word here keeps the last word of one page from joining the first
                    // of the next.
                    endWord(); // words must not span pages
                }
            }
        }

        /** The text state the content stream walker saves on {@code q}. */
        private static final class TextState implements Cloneable {
            COSDictionary font;
            double size, charSpacing, wordSpacing, scale = 1, leading;

            @Override
            public TextState clone() {
                try {
                    return (TextState) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private final double[] tm = new double[6];
        private final double[] lm = new double[6];
        private double lastStartX = Double.NaN;
        private double lastStartY, lastEndX, lastEndY;

        /**
         * Walks a content stream, tracks the text state and matrices, and collects
         * the shown characters into words, descending into form XObjects up to a
         * nesting depth of 3.
         */
        private void scan(final PDContentStream cs, final PDResources res, final int depth)
                throws IOException {
                if (res == null || done) {
                    return;
                }
                final PDFStreamParser parser = new PDFStreamParser(cs);
                final List<COSBase> operands = new ArrayList<>();
                final ArrayDeque<TextState> stack = new ArrayDeque<>();
                TextState ts = new TextState();
                for (Object token = parser.parseNextToken(); token != null && !done; token = parser.parseNextToken()) {
                    if (token instanceof Operator) {
                        final String name = ((Operator) token).getName();
                        switch (name) {
                            case "BT": case "ET":
                                endWord();
                                // Text objects start with identity matrices, and the previous run
                                // is forgotten so no word joins across text objects.
                                setIdentity(tm); setIdentity(lm);
                                lastStartX = Double.NaN;
                                break;
                            case "q": stack.push(ts.clone()); break;
                            // An unmatched Q is ignored and keeps the current state.
                            case "Q": if (!stack.isEmpty()) ts = stack.pop(); break;
                            case "Tf":
                                // The font is reset first so that a Tf with bad operands leaves no
                                // stale font behind.
                                ts.font = null;
                                if (operands.size() >= 2 && operands.get(0) instanceof COSName n) {
                                    ts.font = fontDict(res, n);
                                    ts.size = number(operands.get(1));
                                    // Each font's code table and widths are built once; the first
                                    // resources that name it decide its table.
                                    if (ts.font != null && !codeText.containsKey(ts.font)) {
                                        codeText.put(ts.font, codeText(res, n, ts.font));
                                        widths.put(ts.font, widths(ts.font));
                                    }
                                }
                                break;
                            case "Tc": ts.charSpacing = operands.isEmpty() ? 0 : number(operands.get(0)); break;
                            case "Tw": ts.wordSpacing = operands.isEmpty() ? 0 : number(operands.get(0)); break;
                            // Tz gives a percentage, so 100 means a scale of 1.
                            case "Tz": ts.scale = operands.isEmpty() ? 1 : number(operands.get(0)) / 100; break;
                            case "TL": ts.leading = operands.isEmpty() ? 0 : number(operands.get(0)); break;
                            case "Td": case "TD":
                                if (operands.size() >= 2) {
                                    final double ty = number(operands.get(1));
                                    if ("TD".equals(name)) {
                                        // TD also sets the leading to the negated vertical move,
                                        // as T* and the quote operators use it.
                                        ts.leading = -ty;
                                    }
                                    moveLine(number(operands.get(0)), ty);
                                }
                                break;
                            case "Tm":
                                if (operands.size() >= 6) {
                                    for (int i = 0; i < 6; i++) {
                                        tm[i] = number(operands.get(i));
                                        lm[i] = tm[i];
                                    }
                                }
                                break;
                            case "T*": moveLine(0, -ts.leading); break;
                            case "Tj":
                                if (!operands.isEmpty() && operands.get(operands.size() - 1) instanceof COSString s) {
                                    show(ts, List.of(s));
                                }
                                break;
                            case "'":
                                moveLine(0, -ts.leading);
                                if (!operands.isEmpty() && operands.get(operands.size() - 1) instanceof COSString s) {
                                    show(ts, List.of(s));
                                }
                                break;
                            case "\"":
                                // The double quote operator takes word spacing, character spacing
                                // and string in that order and sets both spacings before moving to
                                // the next line.
                                if (operands.size() >= 3 && operands.get(2) instanceof COSString s) {
                                    ts.wordSpacing = number(operands.get(0));
                                    ts.charSpacing = number(operands.get(1));
                                    moveLine(0, -ts.leading);
                                    show(ts, List.of(s));
                                }
                                break;
                            case "TJ":
                                if (!operands.isEmpty() && operands.get(0) instanceof COSArray a) {
                                    final List<COSBase> parts = new ArrayList<>();
                                    a.forEach(parts::add);
                                    show(ts, parts);
                                }
                                break;
                            case "Do":
                                // Forms are entered only up to depth 3, which also bounds
                                // recursion through forms that draw themselves.
                                if (depth < 3 && !operands.isEmpty() && operands.get(0) instanceof COSName xn) {
                                    // words must not continue across a drawn object
                                    endWord();
                                    lastStartX = Double.NaN;
                                    try {
                                        final PDXObject x = res.getXObject(xn);
                                        if (x instanceof PDFormXObject form) {
                                            // the form gets its own text state; the text
                                            // matrices are restored afterwards, and forms
                                            // without resources use the parent's
                                            final double[] savedTm = tm.clone();
                                            final double[] savedLm = lm.clone();
                                            // The form's text state starts fresh, while the text
                                            // matrices are shared fields and therefore saved and
                                            // restored around the call.
                                            scan(form, form.getResources() != null
                                                    ? form.getResources() : res, depth + 1);
                                            System.arraycopy(savedTm, 0, tm, 0, 6);
                                            System.arraycopy(savedLm, 0, lm, 0, 6);
                                            lastStartX = Double.NaN;
                                        }
                                    } catch (IOException | RuntimeException e) {
                                        // unresolvable or invalid form: no text from it
                                    }
                                }
                                break;
                        }
                        operands.clear();
                    } else if (token instanceof COSBase) {
                        operands.add((COSBase) token);
                    }
                }
                endWord(); // flush a word left open at the stream end
            }

        private static void setIdentity(final double[] m) {
            m[0] = 1; m[1] = 0; m[2] = 0; m[3] = 1; m[4] = 0; m[5] = 0;
        }

        private static double number(final COSBase b) {
            return b instanceof COSNumber n ? n.floatValue() : 0;
        }

        private void moveLine(final double tx, final double ty) {
            // The offset is applied in line-matrix space, so it scales and rotates with the
            // current line matrix.
            lm[4] += tx * lm[0] + ty * lm[2];
            lm[5] += tx * lm[1] + ty * lm[3];
            System.arraycopy(lm, 0, tm, 0, 6);
        }

        private void advance(final double dx) {
            // The advance runs along the text matrix's x axis, which is horizontal text only.
            tm[4] += dx * tm[0];
            tm[5] += dx * tm[1];
        }

        /** The font dictionary of a {@code Tf} operand from the resources' font dictionary. */
        private static COSDictionary fontDict(final PDResources res, final COSName name) {
            final COSDictionary fonts = res.getCOSObject().getCOSDictionary(COSName.FONT);
            return fonts == null ? null : fonts.getCOSDictionary(name);
        }

        private static float[] widths(final COSDictionary font) {
            final COSArray w = font.getCOSArray(COSName.WIDTHS);
            if (w == null) {
                return null; // no widths: text of this font is not collected
            }
            final int first = font.getInt(COSName.FIRST_CHAR, 0);
            final float[] out = new float[256];
            // -1 marks codes without a width, since a real width may be 0.
            Arrays.fill(out, -1);
            // Codes below FirstChar or at 256 and above are skipped; a negative FirstChar only
            // drops the leading entries.
            for (int i = 0; i < w.size() && first + i < 256; i++) {
                if (first + i >= 0 && w.getObject(i) instanceof COSNumber n) {
                    out[first + i] = n.floatValue();
                }
            }
            return out;
        }

        private void show(final TextState ts, final List<COSBase> parts) {
            final String[] text = ts.font == null ? null : codeText.get(ts.font);
            final float[] w = ts.font == null ? null : widths.get(ts.font);
            // The effective em is the font size times the text matrix's horizontal scale, so the
            // thresholds below follow the rendered size; a zero size or degenerate matrix makes
            // the text unreadable here.
            final double em = Math.abs(ts.size) * Math.hypot(tm[0], tm[1]);
            // Fonts without a code table or a Widths array give no text, because positions could
            // not be tracked reliably.
            if (text == null || w == null || em <= 0) {
                // text we cannot read still separates words
                endWord();
                lastStartX = Double.NaN;
                return;
            }
            final double sx = tm[4];
            final double sy = tm[5];
            // text shown again at the same start position is not collected twice
            boolean repaint = !Double.isNaN(lastStartX)
                    && Math.abs(sx - lastStartX) < 0.05 * em
                    && Math.abs(sy - lastStartY) < 0.05 * em;
            if (!repaint) {
                // text starting close behind the previous one on the same line continues the word
                final boolean joined = !Double.isNaN(lastStartX)
                        && Math.abs(sy - lastEndY) < 0.3 * em
                        && sx - lastEndX < 0.25 * em
                        && sx - lastEndX > -0.3 * em;
                if (!joined) {
                    endWord();
                }
            }
            for (COSBase part : parts) {
                if (part instanceof COSNumber n) {
                    // TJ numbers are thousandths of an em and subtract from the advance, so -250
                    // at size 10 and scale 1 moves 2.5 units forward.
                    final double adj = -n.floatValue() / 1000 * ts.size * ts.scale;
                    // Only gaps wider than 0.2 em split a word; smaller kerning values keep it
                    // together.
                    if (n.floatValue() < -200) {
                        // a large gap in a TJ array separates words
                        endWord();
                    }
                    advance(adj);
                } else if (part instanceof COSString s) {
                    for (byte rawByte : s.getBytes()) {
                        final int code = rawByte & 0xFF;
                        final String u = text[code];
                        if (!repaint) {
                            // letters, digits and the affected characters form words
                            if (u == null || u.isEmpty()) {
                                endWord(); // glyph without known text breaks the word
                            } else {
                                for (int i = 0; i < u.length(); i++) {
                                    final char ch = u.charAt(i);
                                    if (Character.isLetterOrDigit(ch)
                                            || MAC_ROMAN.indexOf(ch) >= 0) {
                                        word.append(ch);
                                        wordFonts.add(ts.font);
                                    } else {
                                        endWord(); // any other character breaks the word
                                    }
                                }
                            }
                        }
                        // Codes without a width fall back to half an em so the position still
                        // moves forward.
                        final double gw = w[code] >= 0 ? w[code] : 500;
                        advance((gw / 1000 * ts.size + ts.charSpacing
                                + (code == 32 ? ts.wordSpacing : 0)) * ts.scale);
                        // The cap counts every shown byte, repaints included, and stops the whole
                        // scan once reached.
                        if (++chars >= MAX_CHARS) {
                            done = true;
                            return;
                        }
                    }
                }
            }
            lastStartX = sx;
            lastStartY = sy;
            lastEndX = tm[4];
            lastEndY = tm[5];
        }

        /**
         * Whether a resources dictionary reaches, directly or through nested forms
         * up to depth 3, a candidate font. Memoized per resources dictionary.
         */
        private boolean hasCandidate(final PDResources res, final int depth) {
            if (res == null || depth > 3) {
                return false;
            }
            final Boolean memo = candidateResources.get(res.getCOSObject());
            if (memo != null) {
                return memo;
            }
            // The entry is set to false before descending, so a form that refers back to these
            // resources ends the recursion as not a candidate.
            candidateResources.put(res.getCOSObject(), Boolean.FALSE); // cycle guard
            boolean has = false;
            final COSDictionary fonts = res.getCOSObject().getCOSDictionary(COSName.FONT);
            if (fonts != null) {
                for (COSName n : fonts.keySet()) {
                    if (candidate(fonts.getCOSDictionary(n))) {
                        has = true;
                        break;
                    }
                }
            }
            if (!has) {
                for (COSName xn : res.getXObjectNames()) {
                    try {
                        if (res.getXObject(xn) instanceof PDFormXObject f
                                && hasCandidate(f.getResources(), depth + 1)) {
                            has = true;
                            break;
                        }
                    } catch (IOException | RuntimeException e) {
                        // unreadable nested object holds no font we could learn from
                    }
                }
            }
            candidateResources.put(res.getCOSObject(), has);
            return has;
        }

        /** Embedded Type1, MMType1 or TrueType fonts are candidates. */
        private static boolean candidate(final COSDictionary dict) {
            if (dict == null) {
                return false;
            }
            final COSName st = dict.getCOSName(COSName.SUBTYPE);
            // Only simple single-byte fonts qualify; Type3 and composite fonts are never judged.
            if (!(COSName.TYPE1.equals(st) || COSName.TRUE_TYPE.equals(st) || COSName.MM_TYPE1.equals(st))) {
                return false;
            }
            final COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
            // The font must be embedded through one of the three font file keys.
            return fd != null && (fd.containsKey(COSName.FONT_FILE)
                    || fd.containsKey(COSName.FONT_FILE2) || fd.containsKey(COSName.FONT_FILE3));
        }

        /** The text of each single-byte code of a candidate font, or null. */
        private static String[] codeText(final PDResources res, final COSName name,
                final COSDictionary dict) {
            if (!candidate(dict)) {
                return null;
            }
            final String[] out = new String[256];
            try {
                final COSBase tu = dict.getDictionaryObject(COSName.TO_UNICODE);
                CMap cmap = null;
                if (tu instanceof COSStream s) {
                    try (RandomAccessRead in = s.createView()) {
                        cmap = new CMapParser().parse(in);
                    }
                }
                final COSBase enc = dict.getDictionaryObject(COSName.ENCODING);
                Encoding encoding = null;
                if (enc instanceof COSName n) {
                    encoding = Encoding.getInstance(n);
                } else if (enc instanceof COSDictionary d) {
                    // The dictionary encoding is built without a base encoding from the font
                    // program, so unlisted codes follow the standard encoding.
                    encoding = new DictionaryEncoding(d, true, null);
                }
                if (cmap == null && encoding == null) {
                    // neither ToUnicode nor Encoding: let PDFBox map the codes
                    final PDFont font = res.getFont(name);
                    if (font == null) {
                        return null;
                    }
                    for (int c = 0; c < 256; c++) {
                        out[c] = font.toUnicode(c);
                    }
                    return out;
                }
                final GlyphList glyphs = GlyphList.getAdobeGlyphList();
                for (int c = 0; c < 256; c++) {
                    // A ToUnicode entry wins over the glyph name from the encoding for the same
                    // code.
                    String u = cmap != null ? cmap.toUnicode(c) : null;
                    if (u == null && encoding != null && encoding.contains(c)) {
                        u = glyphs.toUnicode(encoding.getName(c));
                    }
                    out[c] = u;
                }
                return out;
            } catch (IOException | RuntimeException e) {
                return null; // unreadable font: no text from it
            }
        }

        private int betweenTotal() {
            int n = 0;
            for (Stats s : stats.values()) {
                n += s.between;
            }
            return n;
        }

        /** Counts the collected word and the evidence per font, then clears it. */
        private void endWord() {
            final int n = word.length();
            if (n == 0) {
                return;
            }
            int letters = 0;
            for (int i = 0; i < n; i++) {
                if (Character.isLetter(word.charAt(i))) {
                    letters++;
                }
            }
            // Runs made only of digits or evidence characters are not counted as words, so numbers
            // do not dilute the Turkish share.
            if (letters > 0) {
                words++;
                if (TURKISH_WORDS.contains(word.toString().toLowerCase(TURKISH))) {
                    turkishWords++;
                }
            }
            for (int i = 0; i < n; i++) {
                // Statistics go to the font that showed each character, so a word mixing fonts
                // credits each font separately.
                final Stats s = stats.computeIfAbsent(wordFonts.get(i), k -> new Stats(fontName(k)));
                final char ch = word.charAt(i);
                // Only the first four slots count as evidence; the two ligature slots are remapped
                // but never count, since real fi and fl ligatures appear in words of any language.
                if (EVIDENCE.indexOf(ch) >= 0) {
                    s.evidence++;
                    // Only an evidence character with a letter-like neighbour on each side, inside
                    // a word of at least two letters, counts as between; a trailing or leading one
                    // counts as evidence only.
                    if (i > 0 && i < n - 1
                            && letterLike(word.charAt(i - 1))
                            && letterLike(word.charAt(i + 1))
                            && letters >= 2) {
                        s.between++;
                    }
                }
            }
            word.setLength(0);
            wordFonts.clear();
        }

        private static boolean letterLike(final char c) {
            return Character.isLetter(c) || EVIDENCE.indexOf(c) >= 0;
        }

        Set<COSDictionary> decide() {
            final Set<COSDictionary> out = new HashSet<>();
            // the document must have enough words and read as Turkish
            if (words < MIN_WORDS || turkishWords < MIN_TURKISH_SHARE * words) {
                return out;
            }
            // first pass: fonts with enough evidence between letters, which make up
            // at least half of their evidence
            final Set<String> names = new HashSet<>();
            final Set<String> families = new HashSet<>();
            for (Map.Entry<COSDictionary, Stats> e : stats.entrySet()) {
                final Stats s = e.getValue();
                // A font is proven when it has at least MIN_BETWEEN evidence characters between
                // letters and these are at least half of its evidence; 5 between out of 9 evidence
                // passes, 5 out of 11 does not.
                if (s.between >= MIN_BETWEEN && 2 * s.between >= s.evidence) {
                    out.add(e.getKey());
                    names.add(s.name);
                    families.add(s.family);
                }
            }
            // The second pass only widens a set that is already proven, so without a proven font
            // no font is remapped at all.
            if (out.isEmpty()) {
                return out;
            }
            // second pass: fonts sharing a name with a proven font, family members
            // with little other evidence, and fonts with less but consistent evidence
            for (Map.Entry<COSDictionary, Stats> e : stats.entrySet()) {
                final Stats s = e.getValue();
                if (!out.contains(e.getKey())
                        && ((s.name != null && names.contains(s.name))
                            || (s.family != null && families.contains(s.family)
                                && s.evidence - s.between <= Math.max(2, s.between))
                            || (s.between >= 1 && 2 * s.between >= s.evidence))) {
                    out.add(e.getKey());
                }
            }
            return out;
        }

        private static String fontName(final COSDictionary f) {
            String name = f.getNameAsString(COSName.BASE_FONT);
            // A subset prefix is six characters and a plus sign, so "ABCDEF+Arial-Bold" becomes
            // "Arial-Bold" and subsets of one font share a name.
            if (name != null && name.length() > 7 && name.charAt(6) == '+') {
                name = name.substring(7); // strip the subset prefix
            }
            return name;
        }
    }
}
