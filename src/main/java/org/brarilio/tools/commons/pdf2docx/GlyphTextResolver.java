package org.brarilio.tools.commons.pdf2docx;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/** Shared PDF glyph text resolution. */
final class GlyphTextResolver {

    private GlyphTextResolver() {
    }

    /**
     * True when a Type3 glyph carries a non-empty Unicode text.
     */
    static boolean isType3Text(String unicode) {
        return unicode != null && !unicode.isEmpty();
    }

    /**
     * Precedence: repaired ToUnicode, then the font-specific truth hooks, then the simple-font
     * encoding name, ligature recovery, the TeX bitmap text and the ASCII identity fallback.
     * Returns null when every source misses.
     */
    static String resolve(PDFont font, int code) {
        String u = null;
        try {
            // A parser exception here leaves u null, so the truth hooks and the encoding fallback
            // below still run.
            u = font.toUnicode(code);
            u = ToUnicodeRepair.repair(font, code, u);
            // Empty readings and readings made only of C0 controls count as missing.
            if (u != null && (u.isEmpty() || isAllC0Control(u))) u = null;
        } catch (Exception ignored) {
            // Font parser failure must not abort the entire document.
        }
        // These hooks also receive null readings and may supply or replace a value, so they must
        // run before the encoding comparison.
        u = WebFontBuilder.symbolTruth(font, u);
        u = WebFontBuilder.diacriticGlyphTruth(font, code, u);
        u = WebFontBuilder.diacriticGlyphTruthLowerXHeight(font, code, u);
        u = thaiSaraAmTruth(font, code, u);

        // The simple-font encoding name wins when it differs from ToUnicode only in letter case.
        String enc = encodingUnicode(font, code);
        // Example: ToUnicode "A" with encoding name "a" yields "a". Readings that differ in more
        // than case keep ToUnicode.
        if (enc != null && u != null && enc.equalsIgnoreCase(u) && !enc.equals(u)) {
            return foldRadicals(enc);
        }

        if (u != null) return foldRadicals(u);
        if (enc != null) return foldRadicals(enc);

        // Ligature and TeX texts are returned without radical folding.
        String lig = LigatureGlyphRecovery.fromKnownFont(font, code);
        if (lig != null) return lig;

        String texBullet = TexBitmapFontText.text(font, code);
        if (texBullet != null) return texBullet;

        // Last resort: printable ASCII codes of an identity-encoded font without ToUnicode.
        if (code >= 0x20 && code <= 0x7E && identityNoUnicode(font)) return String.valueOf((char) code);
        return null;
    }

    /**
     * Thai SARA AM repair: when ToUnicode maps to U+0E33 or a space, the embedded TrueType
     * font's own cmap (or glyph name) decides whether this code draws SARA AA (U+0E32) or
     * NIKHAHIT (U+0E4D). Any other decoded identity keeps the ToUnicode value.
     */
    static String thaiSaraAmTruth(PDFont font, int code, String u) {
        // Only one-character readings of U+0E33 or a space are examined. Everything else passes
        // through unchanged.
        if (u == null || u.length() != 1
                || u.charAt(0) != '\u0e33' && u.charAt(0) != ' ') return u;
        if (!(font instanceof PDType0Font type0) || !font.isEmbedded()
                || !(type0.getDescendantFont() instanceof PDCIDFontType2 cid)) return u;
        try {
            TrueTypeFont ttf = cid.getTrueTypeFont();
            int gid = cid.codeToGID(code);
            // Gid 0 is .notdef, and a negative gid means no mapping, so neither says anything
            // about the glyph.
            if (ttf == null || gid <= 0) return u;
            int own = -1;
            CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            List<Integer> codes = cmap == null ? null : cmap.getCharCodes(gid);
            // A gid reached from several cmap codes is ambiguous, so own stays -1 and u is kept.
            if (codes != null && codes.size() == 1) {
                own = codes.get(0);
            } else if (codes == null || codes.isEmpty()) {
                String gname = ttf.getPostScript() == null ? null : ttf.getPostScript().getName(gid);
                // Example: "uni0E32" gives the substring "0E32", which parses to 0x0E32.
                if (gname != null && gname.matches("uni0E[0-9A-F]{2}")) {
                    own = Integer.parseInt(gname.substring(3), 16);
                }
            }
            if (u.charAt(0) == '\u0e33' && own == 0x0E32) return "\u0e32"; // SARA AA part
            if (u.charAt(0) == ' ' && own == 0x0E4D) return "\u0e4d";      // NIKHAHIT part
            return u;
        } catch (Exception ignored) {
            return u;
        }
    }

    /** Per-font cached "identity-encoded without own Unicode map" check for {@link #resolve}. */
    private static final Map<PDFont, Boolean> IDENTITY_NO_UNI =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static boolean identityNoUnicode(PDFont font) {
        // Weak keys let released fonts drop out. A false result from an exception is cached as
        // well, so the check is not retried for that font.
        return IDENTITY_NO_UNI.computeIfAbsent(font, f -> {
            try {
                if (!(f instanceof PDType0Font)) return false;
                if (f.getCOSObject().containsKey(COSName.TO_UNICODE)) return false;
                COSBase enc = f.getCOSObject()
                        .getDictionaryObject(COSName.ENCODING);
                if (!(enc instanceof COSName encName)
                        || !encName.getName().startsWith("Identity-")) return false;
                // Symbol fonts keep their glyphs unresolved.
                return !WebFontBuilder.isSymbolFont(f);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** True when {@code s} consists solely of C0 controls (< 0x20) other than tab, newline and CR. */
    private static boolean isAllC0Control(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x1F || c == '\t' || c == '\n' || c == '\r') return false;
        }
        // The empty string yields false, though callers already treat it as missing.
        return !s.isEmpty();
    }

    /**
     * CJK Radicals Supplement (U+2E80 block) characters mapped to the unified ideographs they
     * stand for; other radicals are folded via NFKC.
     */
    private static final Map<Character, Character> RADICAL_SUPPLEMENT = new HashMap<>();

    static {
        // Radical → ideograph pairs.
        String pairs = "\u2e81\u5382\u2e85\u4ebb\u2e87\u51e0\u2e89\u5202\u2e8a\u535c\u2e92\u5df3"
                + "\u2e96\u5fc4\u2e98\u624c\u2e99\u6535\u2e9d\u6708\u2ea0\u6c11\u2ea1\u6c35"
                + "\u2ea3\u706c\u2ea4\u722b\u2ea8\u72ad\u2ea9\u738b\u2eab\u7f52\u2eac\u793a"
                + "\u2ead\u793b\u2eb2\u7f52\u2eb9\u8002\u2ebe\u8279\u2ec2\u8864\u2ec4\u897f"
                + "\u2ec5\u89c1\u2ec6\u89d2\u2ec8\u8ba0\u2ec9\u8d1d\u2ecb\u8f66\u2ecc\u8fb6"
                + "\u2ecd\u8fb6\u2ecf\u961d\u2ed0\u9485\u2ed1\u9577\u2ed3\u957f\u2ed4\u95e8"
                + "\u2ed6\u961d\u2ed7\u96e8\u2ed8\u9752\u2ed9\u97e6\u2eda\u9875\u2edb\u98ce"
                + "\u2edc\u98de\u2edd\u98df\u2edf\u9963\u2ee2\u9a6c\u2ee3\u9aa8\u2ee4\u9b3c"
                + "\u2ee5\u9c7c\u2ee6\u9e1f\u2ee7\u5364\u2ee8\u9ea6\u2ee9\u9ec4\u2eea\u9efe"
                + "\u2eec\u9f50\u2eee\u9f7f\u2ef0\u9f99\u2ef2\u9f9f";
        // The string is read two characters at a time as radical, ideograph. An odd trailing
        // character would be ignored, and a repeated radical keeps its last pair.
        for (int i = 0; i + 1 < pairs.length(); i += 2) {
            RADICAL_SUPPLEMENT.put(pairs.charAt(i), pairs.charAt(i + 1));
        }
    }

    private static String foldRadicals(String s) {
        if (s == null) return null;
        boolean hit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The ranges are the CJK Radicals Supplement and Kangxi Radicals blocks. The pre-scan
            // returns s itself when neither occurs, so nothing is allocated.
            if (c >= 0x2E80 && c <= 0x2EFF || c >= 0x2F00 && c <= 0x2FDF) { hit = true; break; }
        }
        if (!hit) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            Character supp = RADICAL_SUPPLEMENT.get(c);
            if (supp != null) {
                out.append(supp);
            } else if (c >= 0x2E80 && c <= 0x2EFF || c >= 0x2F00 && c <= 0x2FDF) {
                // Characters without a compatibility mapping come back unchanged from NFKC.
                out.append(Normalizer.normalize(String.valueOf(c),
                        Normalizer.Form.NFKC));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String encodingUnicode(PDFont font, int code) {
        try {
            if (!(font instanceof PDSimpleFont simple)) return null;
            Encoding enc = simple.getEncoding();
            if (enc == null) return null;
            String name = enc.getName(code);
            // .notdef names no real glyph, so it counts as no reading.
            if (name == null || ".notdef".equals(name)) return null;
            String u = GlyphList.getAdobeGlyphList().toUnicode(name);
            if (u == null || u.isEmpty()) {
                // Names missing from the AGL, such as compounds like f_f, fall back to ligature
                // decoding.
                u = LigatureGlyphRecovery.fromGlyphName(name);
            }
            return u == null || u.isEmpty() ? null : u;
        } catch (Exception ignored) {
            return null;
        }
    }
}
