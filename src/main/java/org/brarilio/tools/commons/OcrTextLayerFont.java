package org.brarilio.tools.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Builds the font the OCR text layer gets written with: a Type0 font with
 * Identity-H encoding over the TrueType file {@code OcrGlyphWidths.ttf}.
 *
 * <p>Each CID's {@code /W} width comes from {@link OcrGlyphWidths} where it
 * knows the code point, otherwise from a fallback by character type and script.
 * The CIDToGIDMap points each code at a glyph chosen by its width. The
 * ToUnicode CMap maps every 2-byte code to the same UTF-16 value, and the font
 * stream carries {@code /Length1}.
 */
final class OcrTextLayerFont extends PDType0Font {

    /** The name for the /FontName and /BaseFont entries. */
    static final String NAME = "GlyphLessFont";

    /** The /DW default width; the width list overrides it per code point. */
    private static final int DW = 500;

    private OcrTextLayerFont(final COSDictionary dict) throws IOException {
        super(dict);
    }

    /**
     * Creates the font dictionary and attaches it to the given document,
     * computing the per-code-point width list as it goes.
     */
    static OcrTextLayerFont create(final PDDocument doc) throws IOException {
        // Every code in the basic plane gets a width, so the index equals the two-byte code the
        // text is encoded with.
        final int[] widths = new int[0x10000];
        for (int c = 0; c < widths.length; c++) {
            widths[c] = width(c);
        }

        final COSDictionary descriptor = new COSDictionary();
        descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
        descriptor.setName(COSName.FONT_NAME, NAME);
        descriptor.setInt(COSName.FLAGS, 4); // Symbolic
        final COSArray bbox = new COSArray();
        for (final int v : new int[]{0, 0, 1200, 1000}) {
            bbox.add(COSInteger.get(v));
        }
        descriptor.setItem(COSName.FONT_BBOX, bbox);
        descriptor.setInt(COSName.ITALIC_ANGLE, 0);
        descriptor.setInt(COSName.ASCENT, 1000);
        descriptor.setInt(COSName.DESCENT, 0);
        descriptor.setInt(COSName.CAP_HEIGHT, 1000);
        descriptor.setInt(COSName.STEM_V, 80);
        descriptor.setItem(COSName.FONT_FILE2, fontFile(doc));

        final COSDictionary systemInfo = new COSDictionary();
        systemInfo.setString(COSName.REGISTRY, "Adobe");
        systemInfo.setString(COSName.ORDERING, "Identity");
        systemInfo.setInt(COSName.SUPPLEMENT, 0);

        final COSDictionary cidFont = new COSDictionary();
        cidFont.setItem(COSName.TYPE, COSName.FONT);
        cidFont.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE2);
        cidFont.setName(COSName.BASE_FONT, NAME);
        cidFont.setItem(COSName.CIDSYSTEMINFO, systemInfo);
        cidFont.setItem(COSName.FONT_DESC, descriptor);
        cidFont.setInt(COSName.DW, DW);
        cidFont.setItem(COSName.W, widthArray(widths));
        cidFont.setItem(COSName.CID_TO_GID_MAP, stream(doc, cidToGid(widths)));

        final COSDictionary type0 = new COSDictionary();
        type0.setItem(COSName.TYPE, COSName.FONT);
        type0.setItem(COSName.SUBTYPE, COSName.TYPE0);
        type0.setName(COSName.BASE_FONT, NAME);
        type0.setItem(COSName.ENCODING, COSName.IDENTITY_H);
        final COSArray descendants = new COSArray();
        descendants.add(cidFont);
        type0.setItem(COSName.DESCENDANT_FONTS, descendants);
        type0.setItem(COSName.TO_UNICODE, stream(doc, toUnicode()));
        return new OcrTextLayerFont(type0);
    }

    @Override
    protected byte[] encode(final int unicode) {
        // Code points above U+FFFF become two UTF-16 units, i.e. four bytes, which as two codes
        // each get their own width and glyph.
        final char[] units = Character.toChars(unicode);
        final byte[] b = new byte[2 * units.length];
        for (int i = 0; i < units.length; i++) {
            b[2 * i] = (byte) (units[i] >> 8);
            b[2 * i + 1] = (byte) units[i];
        }
        return b;
    }

    /** The font file is embedded whole, never subset. */
    @Override
    public boolean willBeSubset() {
        return false;
    }

    /**
     * The glyph width for one code point: from {@link OcrGlyphWidths} when it has
     * one, otherwise 100 for non-spacing and enclosing marks, 1000 for full-width
     * characters and the default width for the rest.
     */
    static int width(final int c) {
        if (c == 0x20) {
            return 260; // space width (0.26 em)
        }
        // Control codes and surrogate halves have no width of their own and get the default width.
        if (c < 0x20 || (c >= 0xD800 && c <= 0xDFFF)) {
            return DW;
        }
        final float w = OcrGlyphWidths.width(c);
        if (!Float.isNaN(w)) {
            // Widths from the table are rounded to whole units, for example 612.4 becomes 612.
            return Math.round(w);
        }
        final int type = Character.getType(c);
        if (type == Character.ENCLOSING_MARK || type == Character.NON_SPACING_MARK) {
            return 100;
        }
        return wide(c) ? 1000 : DW;
    }

    /**
     * Whether a code point is drawn full-width: CJK symbols and punctuation,
     * full-width forms, and the Han, Hiragana, Katakana, Hangul, Bopomofo and Yi
     * scripts.
     */
    private static boolean wide(final int c) {
        if (c >= 0x3000 && c <= 0x303F || c >= 0xFF01 && c <= 0xFF60 || c >= 0xFFE0 && c <= 0xFFE6) {
            return true;
        }
        return switch (Character.UnicodeScript.of(c)) {
            case HAN, HIRAGANA, KATAKANA, HANGUL, BOPOMOFO, YI -> true;
            default -> false;
        };
    }

    /** Run-length /W in the compact {@code c c width} form. */
    private static COSArray widthArray(final int[] widths) {
        final COSArray w = new COSArray();
        int c = 0;
        while (c < widths.length) {
            int end = c;
            // Runs of equal widths are merged, so for example codes 0x41 to 0x43 all at 600 give
            // the single entry 65 67 600.
            while (end + 1 < widths.length && widths[end + 1] == widths[c]) {
                end++;
            }
            // Runs at the default width are left out because /DW already covers them.
            if (widths[c] != DW) {
                w.add(COSInteger.get(c));
                w.add(COSInteger.get(end));
                w.add(COSInteger.get(widths[c]));
            }
            c = end + 1;
        }
        return w;
    }

    /**
     * Maps each code point to the font glyph that matches its width; codes with
     * the default width get glyph 1.
     */
    private static byte[] cidToGid(final int[] widths) {
        final byte[] map = new byte[2 * widths.length];
        for (int c = 0; c < widths.length; c++) {
            // Glyph 1 stands for the default width; any other width is looked up as the glyph
            // whose advance matches it.
            final int gid = widths[c] == DW ? 1 : OcrGlyphWidths.glyph(widths[c]);
            map[2 * c] = (byte) (gid >> 8);
            map[2 * c + 1] = (byte) gid;
        }
        return map;
    }

    private static byte[] toUnicode() {
        final StringBuilder sb = new StringBuilder();
        sb.append("/CIDInit /ProcSet findresource begin\n");
        sb.append("12 dict begin\nbegincmap\n");
        sb.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        sb.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        sb.append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        // One range per high byte (00-FF), mapping each code to itself,
        // at most 100 ranges per beginbfrange block.
        for (int hi = 0; hi < 0x100; hi += 100) {
            // The 256 high bytes fit in three blocks of 100, 100 and 56 ranges.
            final int n = Math.min(100, 0x100 - hi);
            sb.append(n).append(" beginbfrange\n");
            for (int h = hi; h < hi + n; h++) {
                final String p = String.format("%02X", h);
                // Each range covers one high byte, for example <4100> <41FF> <4100>, so every code
                // maps to the same UTF-16 value.
                sb.append('<').append(p).append("00> <").append(p).append("FF> <").append(p).append("00>\n");
            }
            sb.append("endbfrange\n");
        }
        sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static COSStream fontFile(final PDDocument doc) throws IOException {
        final byte[] ttf;
        try (InputStream in = OcrGlyphWidths.class.getResourceAsStream("OcrGlyphWidths.ttf")) {
            if (in == null) {
                throw new IOException("Missing OcrGlyphWidths.ttf");
            }
            ttf = in.readAllBytes();
        }
        final COSStream s = stream(doc, ttf);
        // /Length1 must be the unencoded length of the TrueType file, not the compressed stream
        // length.
        s.setInt(COSName.LENGTH1, ttf.length);
        return s;
    }

    private static COSStream stream(final PDDocument doc, final byte[] data) throws IOException {
        final COSStream s = doc.getDocument().createCOSStream();
        try (OutputStream os = s.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(data);
        }
        return s;
    }
}
