/*
 * Resolves the text of one glyph code in three tiers: first the font's ToUnicode mapping, repaired
 * and then passed through the SymbolFontHelper checks; then the glyph name from a simple font's
 * encoding, looked up in the Adobe Glyph List; and last, the code itself for Identity-encoded
 * Type0 fonts that have no ToUnicode. Every non-null result goes through foldRadicals first. The
 * per-font Identity check is cached in a synchronized weak map shared across threads.
 */
package org.brarilio.tools.commons.pdf2md;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.brarilio.tools.commons.text.ToUnicodeRepair;

/**
 * Resolves the rendered unicode of a single glyph, keyed by the font's ToUnicode
 * CMap with encoding/symbol fallbacks.
 */
final class GlyphTextResolver {

  private GlyphTextResolver() {}

  /** Returns the best unicode for character code {@code code} of {@code font}. */
  static String resolve(PDFont font, int code) {
    // Starts as null so that an exception from toUnicode or repair leaves no mapping, and the
    // fallbacks below take over.
    String tu = null;
    try {
      tu = font.toUnicode(code);
      tu = ToUnicodeRepair.repair(font, code, tu);
      if (tu != null && (tu.isEmpty() || isAllControl(tu))) {
        tu = null;
      }
    } catch (Exception ignore) {
      // no mapping for this code
    }
    // The three helpers run in sequence, each taking the previous result, and they run even when
    // tu is null.
    tu = SymbolFontHelper.symbolTruth(font, tu);
    tu = SymbolFontHelper.diacriticGlyphTruth(font, code, tu);
    tu = SymbolFontHelper.diacriticGlyphTruthLowerXHeight(font, code, tu);
    String en = encodingUnicode(font, code);
    // When the two sources differ only in case, the encoding wins: ToUnicode "A" with encoding "a"
    // gives "a". Identical or unrelated strings keep the ToUnicode value.
    if (en != null && tu != null && en.equalsIgnoreCase(tu) && !en.equals(tu)) {
      return foldRadicals(en);
    }
    if (tu != null) {
      return foldRadicals(tu);
    }
    if (en != null) {
      return foldRadicals(en);
    }
    // Last resort: code 0x41 in such a font yields "A"; codes outside 0x20..0x7E give null.
    if (code >= 0x20 && code <= 0x7E && identityNoUnicode(font)) {
      return String.valueOf((char) code);
    }
    return null;
  }

  /** Per-font weak cache of the Identity-H check. */
  private static final Map<PDFont, Boolean> IDENTITY_NO_UNI =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * True iff the font is a Type0 font with an Identity-* encoding, no ToUnicode
   * entry and not a symbol font; then printable ASCII codes are taken as the text.
   */
  private static boolean identityNoUnicode(PDFont font) {
    // Each font is computed once while it stays reachable, and weak keys let fonts be collected.
    return IDENTITY_NO_UNI.computeIfAbsent(font, f -> {
      try {
        if (!(f instanceof PDType0Font)) {
          return false;
        }
        if (f.getCOSObject().containsKey(COSName.TO_UNICODE)) {
          return false;
        }
        COSBase enc = f.getCOSObject().getDictionaryObject(COSName.ENCODING);
        // Only a name-valued Encoding starting with "Identity-" passes; a non-name value such as
        // an embedded CMap stream gives false.
        if (!(enc instanceof COSName encName)
            || !encName.getName().startsWith("Identity-")) {
          return false;
        }
        return !SymbolFontHelper.isSymbolFont(f);
      } catch (Exception e) {
        // Any failure is cached as false for this font.
        return false;
      }
    });
  }

  private static boolean isAllControl(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!Character.isISOControl(c) || c == '\t' || c == '\n' || c == '\r') {
        return false;
      }
    }
    // An empty string is not treated as all-control.
    return !s.isEmpty();
  }

  private static final Map<Character, Character> RADICAL_SUPPLEMENT = new HashMap<>();

  static {
    final String pairs =
        "\u2e81\u5382\u2e85\u4ebb\u2e87\u51e0\u2e89\u5202\u2e8a\u535c\u2e92\u5df3\u2e96\u5fc4\u2e98\u624c\u2e99\u6535\u2e9d\u6708\u2ea0\u6c11\u2ea1\u6c35\u2ea3\u706c\u2ea4\u722b\u2ea8\u72ad\u2ea9\u738b\u2eab\u7f52\u2eac\u793a\u2ead\u793b\u2eb2\u7f52\u2eb9\u8002\u2ebe\u8279\u2ec2\u8864\u2ec4\u897f\u2ec5\u89c1\u2ec6\u89d2\u2ec8\u8ba0\u2ec9\u8d1d\u2ecb\u8f66\u2ecc\u8fb6\u2ecd\u8fb6\u2ecf\u961d\u2ed0\u9485\u2ed1\u9577\u2ed3\u957f"
            + "\u2ed4\u95e8\u2ed6\u961d\u2ed7\u96e8\u2ed8\u9752\u2ed9\u97e6\u2eda\u9875\u2edb\u98ce\u2edc\u98de\u2edd\u98df\u2edf\u9963\u2ee2\u9a6c\u2ee3\u9aa8\u2ee4\u9b3c\u2ee5\u9c7c\u2ee6\u9e1f\u2ee7\u5364\u2ee8\u9ea6\u2ee9\u9ec4\u2eea\u9efe\u2eec\u9f50\u2eee\u9f7f\u2ef0\u9f99\u2ef2\u9f9f";
    // Reads the table two chars at a time, key then replacement; the i + 1 bound ignores an odd
    // trailing char.
    for (int i = 0; i + 1 < pairs.length(); i += 2) {
      RADICAL_SUPPLEMENT.put(pairs.charAt(i), pairs.charAt(i + 1));
    }
  }

  private static String foldRadicals(String s) {
    if (s == null) {
      return null;
    }
    boolean any = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A fast pre-scan: strings with no char in the two radical blocks are returned unchanged,
      // without allocating.
      if ((c >= 0x2E80 && c <= 0x2EFF) || (c >= 0x2F00 && c <= 0x2FDF)) {
        any = true;
        break;
      }
    }
    if (!any) {
      return s;
    }
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A table entry wins; other chars in the radical blocks go through NFKC, and all other chars
      // are copied as they are.
      Character supp = RADICAL_SUPPLEMENT.get(c);
      if (supp != null) {
        out.append(supp.charValue());
      } else if ((c >= 0x2E80 && c <= 0x2EFF) || (c >= 0x2F00 && c <= 0x2FDF)) {
        out.append(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKC));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  private static String encodingUnicode(PDFont font, int code) {
    try {
      // Only simple fonts have a code-to-glyph-name encoding here; Type0 and other fonts yield
      // null.
      if (!(font instanceof PDSimpleFont simple)) {
        return null;
      }
      Encoding enc = simple.getEncoding();
      if (enc == null) {
        return null;
      }
      String name = enc.getName(code);
      if (name == null || ".notdef".equals(name)) {
        return null;
      }
      // Names the glyph list cannot map come back null or empty and are treated as no mapping.
      String u = GlyphList.getAdobeGlyphList().toUnicode(name);
      if (u == null || u.isEmpty()) {
        return null;
      }
      return u;
    } catch (Exception e) {
      return null;
    }
  }
}
