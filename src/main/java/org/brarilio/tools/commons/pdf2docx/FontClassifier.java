package org.brarilio.tools.commons.pdf2docx;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/** Infers family + weight/style flags for a PDF font, reading the embedded font's name records when
 *  the PDF name is a tag, and falling back to a generic substitute family. Bold/italic come first
 *  from the PDF descriptor (flags, weight, italic angle); the names and the embedded program are
 *  the fallback. */
final class FontClassifier {

  private FontClassifier() {}

  /** A family name for the font. TeX fonts map to Times New Roman; otherwise the cleaned PDF name
   *  (or the embedded font's own family when the PDF name is a tag), then a generic substitute. */
  static String familyName(PDFont font) {
    // TeX fonts are checked before any name work, so a tagged or empty TeX font name never reaches
    // the generic fallback.
    if (TexBitmapFontText.isTexFont(font)) {
      return "Times New Roman";
    }
    String base = baseName(font);
    // A tag-like PDF name says nothing about the family; try the embedded font's naming records.
    if (isTagLike(base)) {
      String emb = embeddedFamily(font);
      if (emb != null && !isTagLike(emb))
        base = emb;
    }
    String clean = cleanFamily(base);
    // The cleaned name is checked again because trimming suffixes can leave a blank or a tag; both
    // fall back to the generic substitute, so the result is never null.
    if (clean == null || clean.isBlank() || isTagLike(clean)) {
      clean = substituteFamily(genericFamily(font));
    }
    return clean;
  }

  /** Bold from the font descriptor flags/weight, falling back to the PDF name, an abbreviated
   *  weight suffix, and finally the embedded font program. */
  static boolean isBold(PDFont font) {
    try {
      PDFontDescriptor d = font.getFontDescriptor();
      // A weight of 600 or more counts as bold, so semibold (600) is bold and medium (500) is not.
      if (d != null && (d.isForceBold() || d.getFontWeight() >= 600)) {
        return true;
      }
    } catch (Exception ignore) {
    }
    // The full name is used for the abbreviated check so the dash before a weight suffix survives;
    // the subset tag never contains a dash.
    if (isBoldName(baseName(font)) || isAbbrevBoldWeight(rawName(font)))
      return true;
    return embeddedBold(font);
  }

  /** A name token that signals a heavy weight; "medium" is not counted as bold. */
  private static boolean isBoldName(String n) {
    if (n == null)
      return false;
    n = n.toLowerCase(java.util.Locale.ROOT);
    // Substring matching also catches "semibold" and "extrabold" through "bold"; the longer tokens
    // match nothing extra.
    return n.contains("bold") || n.contains("black") || n.contains("heavy")
        || n.contains("semibold") || n.contains("demibold") || n.contains("extrabold")
        || n.contains("ultrabold");
  }

  /** The full PDF font name (subset tag included), or {@code null} on failure. */
  private static String rawName(PDFont font) {
    try {
      return font.getName();
    } catch (Exception e) {
      return null;
    }
  }

  /** True when the part after the last dash ends in an abbreviated bold weight ("dm", "bd", "blk",
   *  "hv"). */
  private static boolean isAbbrevBoldWeight(String n) {
    if (n == null)
      return false;
    n = n.toLowerCase(java.util.Locale.ROOT);
    int dash = n.lastIndexOf('-');
    if (dash < 0)
      return false;
    // Example: "Foo-ProBd" gives suffix "probd", which ends in "bd" and counts as bold; "FooBd"
    // has no dash and does not.
    String suf = n.substring(dash + 1);
    return suf.endsWith("dm") || suf.endsWith("bd") || suf.endsWith("blk") || suf.endsWith("hv");
  }

  /** Parses the embedded TrueType/OpenType program of {@code font}, looking up the
   *  {@code /FontDescriptor} on the font dict or, failing that, on {@code /DescendantFonts [0]}.
   *  {@code null} if not embedded. */
  private static org.apache.fontbox.ttf.TrueTypeFont openEmbedded(PDFont font) throws Exception {
    org.apache.pdfbox.cos.COSDictionary dict = font.getCOSObject();
    // A Type0 font keeps its descriptor on the first descendant, so the top-level dict is tried
    // first and the descendant only when it has none.
    org.apache.pdfbox.cos.COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
    if (fd == null) {
      org.apache.pdfbox.cos.COSBase desc = dict.getDictionaryObject(COSName.DESCENDANT_FONTS);
      if (desc instanceof org.apache.pdfbox.cos.COSArray arr && arr.size() > 0
          && arr.getObject(0) instanceof org.apache.pdfbox.cos.COSDictionary cid) {
        fd = cid.getCOSDictionary(COSName.FONT_DESC);
      }
    }
    if (fd == null)
      return null;
    // /FontFile2 is parsed as TrueType; without it, /FontFile3 is parsed as OpenType.
    boolean otf = false;
    org.apache.pdfbox.cos.COSBase ff =
        fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
    if (ff == null) {
      ff = fd.getDictionaryObject(COSName.getPDFName("FontFile3"));
      otf = ff != null;
    }
    // A missing or non-stream /FontFile entry means no parsable program, which is reported as null
    // rather than an error.
    if (!(ff instanceof org.apache.pdfbox.cos.COSStream s)) {
      return null;
    }
    byte[] bytes;
    try (java.io.InputStream in = s.createInputStream()) {
      bytes = in.readAllBytes();
    }
    if (bytes.length == 0)
      return null;
    return otf ? new org.apache.fontbox.ttf.OTFParser()
            .parse(new org.apache.pdfbox.io.RandomAccessReadBuffer(bytes))
        : new org.apache.fontbox.ttf.TTFParser()
            .parse(new org.apache.pdfbox.io.RandomAccessReadBuffer(bytes));
  }

  /** Reads the embedded program's own weight (OS/2 usWeightClass) or name records, then a bare CFF
   *  program in /FontFile3. {@code false} when nothing signals bold. */
  private static boolean embeddedBold(PDFont font) {
    // The parsed font is closed on every path; parse failures fall through to the bare CFF check
    // instead of failing the caller.
    try (org.apache.fontbox.ttf.TrueTypeFont ttf = openEmbedded(font)) {
      if (ttf != null) {
        if (ttf.getOS2Windows() != null && ttf.getOS2Windows().getWeightClass() >= 600) {
          return true;
        }
        if (ttf.getNaming() != null
            && isBoldName(ttf.getNaming().getFontFamily() + " "
                + ttf.getNaming().getFontSubFamily() + " " + ttf.getNaming().getPostScriptName())) {
          return true;
        }
      }
    } catch (Exception ignore) {
    }
    // FontFile3 CFF: weight lives in the top dict's Weight entry or the CFF font name.
    byte[] cff = fontFile3Bytes(font);
    if (cff != null) {
      try {
        java.util.List<org.apache.fontbox.cff.CFFFont> fonts =
            new org.apache.fontbox.cff.CFFParser()
                .parse(new org.apache.pdfbox.io.RandomAccessReadBuffer(cff));
        if (fonts.isEmpty())
          return false;
        org.apache.fontbox.cff.CFFFont f = fonts.get(0);
        // The Weight entry is a free-text word such as "Bold" or "Semibold", so it is matched by
        // substring, not as a number.
        Object w = f.getTopDict().get("Weight");
        if (w != null && isBoldWeightWord(w.toString()))
          return true;
        return isBoldName(f.getName()) || isAbbrevBoldWeight(f.getName());
      } catch (Exception ignore) {
      }
    }
    return false;
  }

  private static byte[] fontFile3Bytes(PDFont font) {
    try {
      org.apache.pdfbox.cos.COSDictionary dict = font.getCOSObject();
      org.apache.pdfbox.cos.COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
      if (fd == null) {
        org.apache.pdfbox.cos.COSBase desc = dict.getDictionaryObject(COSName.DESCENDANT_FONTS);
        if (desc instanceof org.apache.pdfbox.cos.COSArray arr && arr.size() > 0
            && arr.getObject(0) instanceof org.apache.pdfbox.cos.COSDictionary cid) {
          fd = cid.getCOSDictionary(COSName.FONT_DESC);
        }
      }
      if (fd == null)
        return null;
      if (!(fd.getDictionaryObject(COSName.getPDFName("FontFile3"))
          instanceof org.apache.pdfbox.cos.COSStream s))
        return null;
      try (java.io.InputStream in = s.createInputStream()) {
        byte[] b = in.readAllBytes();
        return b.length == 0 ? null : b;
      }
    } catch (Exception e) {
      return null;
    }
  }

  private static boolean isBoldWeightWord(String w) {
    if (w == null)
      return false;
    w = w.toLowerCase(java.util.Locale.ROOT);
    // Unlike isBoldName, "demi" matches alone here, so a Weight word like "Demi" also counts as
    // bold.
    return w.contains("bold") || w.contains("black") || w.contains("heavy") || w.contains("demi")
        || w.contains("semibold") || w.contains("extrabold") || w.contains("ultrabold");
  }

  /** The family name from the embedded font's naming table, or its PostScript name. */
  private static String embeddedFamily(PDFont font) {
    try (org.apache.fontbox.ttf.TrueTypeFont ttf = openEmbedded(font)) {
      if (ttf != null && ttf.getNaming() != null) {
        String fam = ttf.getNaming().getFontFamily();
        if (fam == null || fam.isBlank()) {
          fam = ttf.getNaming().getPostScriptName();
        }
        return fam;
      }
    } catch (Exception ignore) {
    }
    return null;
  }

  /** A name that isn't a usable family: blank, a CID composite ("...CIDFont..."), a subset tag
   *  ("AAAAAA+"), or an F-tag ("F28"). */
  private static boolean isTagLike(String n) {
    if (n == null || n.isBlank())
      return true;
    String l = n.toLowerCase(java.util.Locale.ROOT);
    // "f\\d+" must match the whole lowercased name, so "F28" is a tag and "F28Sans" is not.
    return l.contains("cidfont") || l.contains("+") || l.matches("f\\d+");
  }

  /** Italic from the PDF descriptor's italic angle, falling back to "italic"/"oblique" in the
   *  name. */
  static boolean isItalic(PDFont font) {
    try {
      PDFontDescriptor d = font.getFontDescriptor();
      if (d != null && d.getItalicAngle() != 0)
        return true;
    } catch (Exception ignore) {
    }
    // baseName never returns null, so this needs no null check.
    String n = baseName(font).toLowerCase();
    return n.contains("italic") || n.contains("oblique");
  }

  /** Maps a PDF/embedded name to a family name, or {@code null} if nothing usable remains. Strips
   *  dash/comma style parts and trailing foundry/weight/style suffixes, and maps well-known
   *  families to their common substitutes. */
  private static String cleanFamily(String base) {
    if (base == null || base.isBlank())
      return null;
    String n = base;
    // Drop PostScript style parts: "…-Bold", "…,Italic".
    int dash = n.indexOf('-');
    // The dash test uses > 0 so a name starting with a dash is kept whole instead of becoming
    // empty.
    if (dash > 0)
      n = n.substring(0, dash);
    int comma = n.indexOf(',');
    if (comma > 0)
      n = n.substring(0, comma);
    n = n.trim();
    String low = n.toLowerCase();
    // Well-known families are matched before suffix stripping, so "TimesNewRomanPSMT" maps
    // straight to "Times New Roman".
    if (low.contains("times") || low.contains("roman")) {
      return "Times New Roman";
    }
    if (low.contains("arial") || low.contains("helvetica")) {
      return low.contains("narrow") || low.contains("condensed") ? "Arial Narrow" : "Arial";
    }
    if (low.contains("courier") || FontClassifier.looksMono(low)
        || low.contains("consol")) {
      return "Courier New";
    }
    if (low.contains("calibri")) {
      return "Calibri";
    }
    if (low.contains("cambria")) {
      return "Cambria";
    }
    if (low.contains("georgia")) {
      return "Georgia";
    }
    if (low.contains("verdana")) {
      return "Verdana";
    }
    if (low.contains("tahoma")) {
      return "Tahoma";
    }
    // Trailing "PS"/"MT"/"PSMT".
    n = n.replaceAll("(?i)(PSMT|PS|MT)$", "").trim();
    // Drop trailing weight/style words.
    n = n.replaceAll("(?i)(bold|italic|oblique|regular|light|medium|semibold|black|thin)$", "")
        .trim();
    return n.isBlank() ? null : n;
  }

  /** Guesses a CSS generic family from PDF descriptor flags and the font name. */
  private static String genericFamily(PDFont font) {
    try {
      PDFontDescriptor d = font.getFontDescriptor();
      if (d != null) {
        // Descriptor flags win over the name; fixed pitch is checked before serif, so a monospaced
        // serif face maps to monospace.
        if (d.isFixedPitch()) {
          return "monospace";
        }
        if (d.isSerif()) {
          return "serif";
        }
      }
    } catch (Exception ignore) {
    }
    String n = baseName(font).toLowerCase();
    if (FontClassifier.looksMono(n) || n.contains("courier") || n.contains("consol")) {
      return "monospace";
    }
    if (n.contains("times") || n.contains("serif") || n.contains("georgia") || n.contains("roman")
        || n.contains("garamond") || n.contains("minion")) {
      return "serif";
    }
    return "sans-serif";
  }

  /** Substitute family per generic category. */
  private static String substituteFamily(String generic) {
    return switch (generic) {
      case "serif" -> "Times New Roman";
      case "monospace" -> "Courier New";
      default -> "Arial";
    };
  }

  private static String baseName(PDFont font) {
    try {
      String n = font.getName();
      if (n == null)
        return "";
      // Strip a subset tag prefix like "ABCDEF+".
      if (n.length() > 7 && n.charAt(6) == '+')
        n = n.substring(7);
      return n;
    } catch (Exception e) {
      return "";
    }
  }

  static boolean looksMono(String lowerName) {
    // "monotype" is a foundry, not a monospace face.
    return lowerName.replace("monotype", "").contains("mono");
  }
}
