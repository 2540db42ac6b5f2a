package org.brarilio.tools.commons.pdf2docx;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

/**
 * Recovers text from TeX-like Type3 fonts that carry no /ToUnicode by reading
 * their glyph codes through a T1 or OT1 table. A font qualifies only when its
 * encoding's /Differences passes the checks in {@code tableFor}; every other
 * font yields no text. The result per font dictionary is cached.
 */
final class TexBitmapFontText {
    private TexBitmapFontText() {}

    /**
     * Keyed weakly by font dictionary so entries vanish with the document; synchronized because
     * renderers may decode from several threads.
     */
    private static final Map<COSDictionary, String[]> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Sentinel compared by identity: a cached NONE means the font was checked and rejected, so it
     * is never checked again.
     */
    private static final String[] NONE = new String[0];

    /**
     * Decodes one byte code of a TeX-like Type3 font through its table; null
     * when the font is not such a font or the code has no text.
     */
    static String text(PDFont font, int code) {
        if (!(font instanceof PDType3Font)) {
            return null;
        }
        String[] table = CACHE.computeIfAbsent(font.getCOSObject(), TexBitmapFontText::tableFor);
        // NONE has length 0, so the identity test only skips the bounds check; OT1 has 128 slots,
        // so codes 128..255 of an OT1 font yield null.
        if (table == NONE || code < 0 || code >= table.length) {
            return null;
        }
        return table[code];
    }

    /**
     * Whether this font is a decodable TeX-like Type3 font.
     */
    static boolean isTexFont(PDFont font) {
        return font instanceof PDType3Font
                && CACHE.computeIfAbsent(font.getCOSObject(), TexBitmapFontText::tableFor) != NONE;
    }

    private static String[] tableFor(COSDictionary f) {
        try {
            // A /ToUnicode is the font's own statement of its string decoding
            // and always wins; this path is only for the unmapped remainder.
            if (f.containsKey(COSName.TO_UNICODE)) {
                return NONE;
            }
            // /Encoding given as a bare name has no /Differences and is rejected, as is a
            // dictionary without the array.
            if (!(f.getDictionaryObject(COSName.ENCODING) instanceof COSDictionary enc)
                    || !(enc.getDictionaryObject(COSName.DIFFERENCES) instanceof COSArray diffs)) {
                return NONE;
            }
            TreeMap<Integer, String> names = new TreeMap<>();
            int code = 0;
            for (int i = 0; i < diffs.size(); i++) {
                // A number resets the running code; each following name takes the next code, so
                // [65 /a65 /a66] maps 65 and 66.
                COSBase b = diffs.getObject(i);
                if (b instanceof COSNumber n) {
                    code = n.intValue();
                } else if (b instanceof COSName name) {
                    // A .notdef still consumes its code so later names keep their positions.
                    if (!".notdef".equals(name.getName())) {
                        names.put(code, name.getName());
                    }
                    // Other object kinds in the array neither name a code nor advance it.
                    code++;
                }
            }
            // Fewer than eight named glyphs is too little evidence to apply a table.
            if (names.size() < 8) {
                return NONE;
            }
            // Naming contract: every name is "a" followed by its own code.
            int letters = 0;
            boolean ot1 = false;
            for (Map.Entry<Integer, String> e : names.entrySet()) {
                int c = e.getKey();
                // For example code 65 must be named "a65"; a single other name rejects the whole
                // font.
                if (!e.getValue().equals("a" + c)) {
                    return NONE;
                }
                if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                    letters++;
                }
                // Codes 0x0B..0x0F are the OT1 ligature slots, so any of them marks the font as
                // OT1.
                ot1 |= c >= 0x0B && c <= 0x0F;
            }
            // A map that starts at code 0 or 1 and has no gaps is rejected.
            int first = names.firstKey();
            int last = names.lastKey();
            // For example codes 0..9 with all ten present are rejected, while 3..12 or 0..9 with a
            // gap pass.
            if (first <= 1 && last - first + 1 == names.size()) {
                return NONE;
            }
            // At least half the codes must fall on ASCII letters; 4 letters out of 10 codes fails.
            if (letters * 2 < names.size()) {
                return NONE; // not a text font at all
            }
            // A font using any code from 128 up falls back to T1 even with OT1 ligature slots,
            // because OT1 has only 128 entries.
            return ot1 && last < 128 ? OT1 : T1;
        } catch (Exception e) {
            return NONE;
        }
    }

    private static String[] ascii(String[] t) {
        // Fills only the printable ASCII range 0x21..0x7E; the static block overrides individual
        // slots afterwards.
        for (int c = 0x21; c < 0x7F; c++) {
            t[c] = String.valueOf((char) c);
        }
        return t;
    }

    /** T1 encoding table. */
    private static final String[] T1 = ascii(new String[256]);

    /** OT1 base encoding for fonts delivering only slots 0..0x7F. */
    private static final String[] OT1 = ascii(new String[128]);

    static {
        // Accents and punctuation in slots 0..22.
        String low = "`\u00b4\u02c6\u02dc\u00a8\u02dd\u02da\u02c7\u02d8\u00af\u02d9\u00b8\u02db\u201a\u2039\u203a\u201c\u201d\u201e\u00ab\u00bb\u2013\u2014";
        // Fills slots 0..22 in order, so the string must hold exactly 23 characters.
        for (int i = 0; i < low.length(); i++) {
            T1[i] = String.valueOf(low.charAt(i));
        }
        // Slot 23 produces no text, unlike the null of an unset slot.
        T1[23] = "";
        T1[24] = "‰";
        T1[25] = "ı";
        T1[26] = "ȷ";
        T1[27] = "ff";
        T1[28] = "fi";
        T1[29] = "fl";
        T1[30] = "ffi";
        T1[31] = "ffl";
        T1[32] = " ";
        T1[39] = "’";
        T1[96] = "‘";
        T1[127] = "-";
        // Accented letters and symbols (0x80..0xBF).
        String hi = "\u0102\u0104\u0106\u010c\u010e\u011a\u0118\u011e\u0139\u013d\u0141\u0143\u0147\u014a\u0150\u0154\u0158\u015a\u0160\u015e\u0164\u0162\u0170\u016e\u0178\u0179\u017d\u017b\u0132\u0130\u0111\u00a7"
                + "\u0103\u0105\u0107\u010d\u010f\u011b\u0119\u011f\u013a\u013e\u0142\u0144\u0148\u014b\u0151\u0155\u0159\u015b\u0161\u015f\u0165\u0163\u0171\u016f\u00ff\u017a\u017e\u017c\u0133"
                + "\u00a1\u00bf\u00a3";
        // Starts at 0x80 and runs in string order, so inserting a character shifts every later
        // slot.
        for (int i = 0; i < hi.length(); i++) {
            T1[0x80 + i] = String.valueOf(hi.charAt(i));
        }
        // 0xC0..0xFF follow Latin-1, except for the slots set below.
        for (int c = 0xC0; c <= 0xFF; c++) {
            T1[c] = String.valueOf((char) c);
        }
        // These four slots differ from Latin-1 and must be set after the loop or they are
        // overwritten.
        T1[0xD7] = "\u0152";
        T1[0xDF] = "SS";
        T1[0xF7] = "\u0153";
        T1[0xFF] = "\u00df";

        String g = "\u0393\u0394\u0398\u039b\u039e\u03a0\u03a3\u03a5\u03a6\u03a8\u03a9";
        // Greek capitals take slots 0..10, right below the ligatures at 11.
        for (int i = 0; i < g.length(); i++) {
            OT1[i] = String.valueOf(g.charAt(i));
        }
        OT1[11] = "ff";
        OT1[12] = "fi";
        OT1[13] = "fl";
        OT1[14] = "ffi";
        OT1[15] = "ffl";
        String o = "ıȷ`´ˇ˘¯˚¸ßæœøÆŒØ";
        // Sixteen characters fill slots 16..31.
        for (int i = 0; i < o.length(); i++) {
            OT1[16 + i] = String.valueOf(o.charAt(i));
        }
        // OT1 glyphs that replace ASCII positions.
        OT1[0x22] = "”";
        OT1[0x27] = "’";
        OT1[0x3C] = "¡";
        OT1[0x3E] = "¿";
        OT1[0x5C] = "“";
        OT1[0x5E] = "ˆ";
        OT1[0x5F] = "˙";
        OT1[0x60] = "‘";
        OT1[0x7B] = "–";
        OT1[0x7C] = "—";
        OT1[0x7D] = "˝";
        OT1[0x7E] = "˜";
        OT1[0x7F] = "¨";
    }
}
