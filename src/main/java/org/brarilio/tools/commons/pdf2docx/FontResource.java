package org.brarilio.tools.commons.pdf2docx;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** One resolved page font. {@link #emit} picks what DOCX should show for each decoded
code, in this order:

<ol>
  <li>The explicit code mapping ({@code codeToEmit}), if printable. A private-use-area
      codepoint yields to the extracted text when that text is a short Latin letter
      sequence the font's cmap can serve.
  <li>The extracted text ({@code toUnicode}) with control characters removed, if
      anything remains.
  <li>The cmap's codepoint for the glyph id, if printable.
  <li>A single space when the extracted text held only controls and whitespace.
</ol>

{@link #emit} returning {@code null} drops codes we have no way to interpret. */

final class FontResource {

    final int id;

    boolean symbolFont;

    /**
     * Default advance of a space, in em units.
     */
    double spaceAdvanceEm = 0.25;

    boolean embedded;
    byte[] faceData;

    String faceMime;

    String faceFormat;

    String familyCss = "sans-serif";

    String weight = "normal";
    String style = "normal";
    double ascentEm = 0.8;

    FontCmap cmap;

    String altName;

    String generic;
    Map<Integer, Integer> codeToEmit;
    Map<Long, double[]> kernObs;

    boolean hasKern;
    String assignedFamily;
    boolean bold;
    boolean italic;

    String baseFamily;
    String relineTag;

    FontResource styleTwin;
    FontResource mergedInto;

    FontResource altFace;

    Set<Integer> altCodes;

    TreeMap<Integer, Integer> altCmapStaged;

    Map<Integer, Integer> altEmitStaged;

    byte[] altBytesStaged;

    FontResource(int id) {
        this.id = id;
    }

    // Family name of the face; falls back to "f" + id when none was assigned.
    String faceFamily() {
        // With no assigned family, id 7 yields "f7".
        return assignedFamily != null ? assignedFamily : "f" + id;
    }

    // What to show for one decoded show-op code; null when nothing printable is known.
    String emit(int code, int gid, String toUnicode) {
        if (codeToEmit != null) {
            Integer cp = codeToEmit.get(code);
            if (cp != null && emittable(cp)) {
                // A private-use codepoint defers to the extracted text only when that text is a
                // short Latin sequence the cmap can draw, so ligatures come out as real letters.
                if (cp >= 0xE000 && cp <= 0xF8FF && servedLatinLigature(toUnicode)) {
                    return toUnicode;
                }
                return new String(Character.toChars(cp));
            }
        }

        // Decoded text wins over the cmap reverse-map when anything printable remains.
        if (toUnicode != null) {
            String cleaned = stripControls(toUnicode);
            if (!cleaned.isEmpty()) {
                return cleaned;
            }
        }

        // Fall back to the cmap reverse-map of the glyph id.
        if (cmap != null && gid > 0) {
            int cp = cmap.codepointForGid(gid);
            if (emittable(cp)) {
                return new String(Character.toChars(cp));
            }
        }
        // Reached only when every earlier source failed; text made of controls and whitespace
        // still yields one space so word breaks survive.
        if (toUnicode != null && !toUnicode.isEmpty() && stripControls(toUnicode).isEmpty()
                && toUnicode.chars().anyMatch(Character::isWhitespace)) {
            return " ";
        }
        return null;
    }

    // True when the extracted text is a two- or three-letter Latin sequence whose letters
    // all have glyphs in the cmap of a non-symbol font, i.e. a ligature glyph that the
    // code mapping placed in the private use area.
    private boolean servedLatinLigature(String toUnicode) {
        if (symbolFont || cmap == null) {
            return false;
        }
        if (toUnicode == null || toUnicode.length() < 2 || toUnicode.length() > 3) {
            return false;
        }
        for (int i = 0; i < toUnicode.length(); i++) {
            char c = toUnicode.charAt(i);
            if (((c < 'a' || c > 'z') && (c < 'A' || c > 'Z'))
                    || cmap.glyphId(c) <= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean emittable(int cp) {
        // Printable codepoints plus tab, line feed and carriage return.
        return cp >= 0x20 || cp == 0x09 || cp == 0x0A || cp == 0x0D;
    }

    // Removes every C0 control character from a text-extracted string, returning the input
    // unchanged when nothing needed stripping.
    private static String stripControls(String s) {
        StringBuilder b = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only C0 controls are dropped; DEL and higher codepoints pass through.
            if (c < 0x20) {
                // The builder is made lazily at the first control, copying the clean prefix, so
                // strings without controls are returned as the same instance.
                if (b == null) {
                    b = new StringBuilder(s.length());
                    b.append(s, 0, i);
                }
            } else if (b != null) {
                b.append(c);
            }
        }
        return b == null ? s : b.toString();
    }
}
