/*
 * Maps a document family name plus bold/italic flags to one of twelve bundled TrueType faces and
 * measures text with it. familyClass sorts a name into serif, sans or mono, faceKey appends a 0–3
 * style digit, and face parses the matching file on first use. Parsed faces are cached per
 * instance, while raw font bytes are shared by all instances. width sums per-code-point advances
 * and scales them by the point size.
 */
package org.brarilio.tools.commons.udf2pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.brarilio.tools.commons.resources.CommonsToolsResources;

/** Bundled TrueType faces (Liberation Serif/Sans/Mono: regular, bold, italic, bolditalic) loaded
 *  lazily from classpath resources. */
class UdfFonts {

  private static final String RES = "fonts/";
  /**
   * Static and concurrent, so all instances share each loaded file; a failed load stores nothing
   * and is retried on the next request.
   */
  private static final Map<String, byte[]> PROGRAMS = new ConcurrentHashMap<String, byte[]>();

  /** Generic family classes, in the row order of FILES; unknown classes fall back to sans. */
  static final String[] CLASSES = {"serif", "sans", "mono"};

  private static final String[][] FILES = {
    {"LiberationSerif-Regular", "LiberationSerif-Bold", "LiberationSerif-Italic", "LiberationSerif-BoldItalic"},
    {"LiberationSans-Regular", "LiberationSans-Bold", "LiberationSans-Italic", "LiberationSans-BoldItalic"},
    {"LiberationMono-Regular", "LiberationMono-Bold", "LiberationMono-Italic", "LiberationMono-BoldItalic"}
  };

  private static final Pattern MONO =
      Pattern.compile("courier|mono|consolas|lucida console|dialoginput|typewriter");

  private static final Pattern SERIF =
      Pattern.compile("times|serif$|^serif|georgia|garamond|cambria|book antiqua|palatino|century|bookman|minion|liberation serif|tinos|constantia");

  /** Font family name -> serif | sans | mono. */
  static String familyClass(String family) {
    String f = family == null ? "" : family.toLowerCase();
    // Mono is tested first, so a name containing "mono" or "courier" never reaches the serif test;
    // a null family becomes "" and ends as sans.
    if (MONO.matcher(f).find()) {
      return "mono";
    }
    // The "sans" exclusion keeps names such as "foo sans serif", which match "serif$", in the sans
    // class.
    if (SERIF.matcher(f).find() && !f.contains("sans")) {
      return "serif";
    }
    return "sans";
  }

  /** -> "serif-0"… (bit0 = bold, bit1 = italic) — a face-cache key. */
  static String faceKey(String family, boolean bold, boolean italic) {
    // Example: bold italic "Times New Roman" gives "serif-3" and regular "Arial" gives "sans-0";
    // face reads the digit as the column of FILES.
    return familyClass(family) + "-" + ((bold ? 1 : 0) + (italic ? 2 : 0));
  }

  static String faceKey(UdfDocument.Style s) { return faceKey(s.family, s.bold, s.italic); }

  static String faceKey(UdfDocument.PageNumber pn) { return faceKey(pn.family, pn.bold, pn.italic); }

  /** One resolved face: parsed font, metrics, cached advances and glyph coverage. */
  static final class Face {
    final String key;
    final byte[] bytes;
    final TrueTypeFont font;
    final CmapLookup cmap;
    final double upm;
    final double ascent, descent, gap;      // 1-em fractions
    final double underlinePos, underlineThick;
    private final Map<Integer, Double> adv = new HashMap<Integer, Double>();
    private final Map<Integer, Boolean> has = new HashMap<Integer, Boolean>();

    Face(String key, byte[] bytes) throws IOException {
      this.key = key;
      this.bytes = bytes;
      this.font = new TTFParser().parse(new RandomAccessReadBuffer(bytes));
      this.cmap = font.getUnicodeCmapLookup(false);
      this.upm = font.getUnitsPerEm();
      this.ascent = font.getHorizontalHeader().getAscender() / upm;
      this.descent = Math.abs(font.getHorizontalHeader().getDescender()) / upm;
      this.gap = font.getHorizontalHeader().getLineGap() / upm;
      PostScriptTable post = font.getPostScript();
      double thick = post != null ? post.getUnderlineThickness() : 100.0;
      // Without a post table the fallbacks are thickness 100 and position -117 font units. The
      // thickness is subtracted before dividing by upm: position -217 and thickness 150 at 2048
      // upm give about -0.179 em.
      this.underlinePos = ((post != null ? post.getUnderlinePosition() : (short) -117) - thick) / upm;
      this.underlineThick = thick / upm;
    }

    /** Glyph advance as a 1-em fraction; a missing code point measures like .notdef. */
    double advance(int cp) {
      Double a = adv.get(cp);
      if (a == null) {
        try {
          // A null cmap or an unmapped code point uses glyph 0 (.notdef); a read failure is cached
          // as 0.5 em, so it is not retried.
          int gid = cmap == null ? 0 : cmap.getGlyphId(cp);
          a = font.getAdvanceWidth(gid) / upm;
        } catch (IOException e) {
          a = 0.5;
        }
        adv.put(cp, a);
      }
      return a;
    }

    /** Renderable = mapped to a non-.notdef glyph. */
    boolean hasChar(int cp) {
      // Glyph id 0 counts as missing, and a null cmap makes every code point missing.
      return has.computeIfAbsent(cp, c -> cmap != null && cmap.getGlyphId(c) != 0);
    }
  }

  private final Map<String, Face> faces = new HashMap<String, Face>();

  Face face(String key) throws IOException {
    Face f = faces.get(key);
    if (f == null) {
      String[] parts = key.split("-");
      int cls = Arrays.asList(CLASSES).indexOf(parts[0]);
      // An unknown class falls back to row 1 (sans); the digit 0–3 selects regular, bold, italic
      // or bold-italic.
      String file = FILES[cls < 0 ? 1 : cls][Integer.parseInt(parts[1])];
      byte[] bytes = PROGRAMS.computeIfAbsent(file, UdfFonts::load);
      if (bytes == null) {
        throw new IOException("font resource missing: " + file);
      }
      f = new Face(key, bytes);
      faces.put(key, f);
    }
    return f;
  }

  private static byte[] load(String file) {
    try (InputStream in = CommonsToolsResources.class
        .getResourceAsStream(RES + file + ".ttf")) {
      // The path resolves relative to CommonsToolsResources; a missing resource or read error
      // yields null, which face turns into an IOException.
      return in == null ? null : in.readAllBytes();
    } catch (IOException e) {
      return null;
    }
  }

  double width(String key, String text, double size) throws IOException {
    Face f = face(key);
    double w = 0;
    // Steps by code point, so a surrogate pair is measured once; two 0.5 em glyphs at size 12 give
    // 12, and empty text gives 0.
    for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
      w += f.advance(text.codePointAt(i));
    }
    return w * size;
  }
}
