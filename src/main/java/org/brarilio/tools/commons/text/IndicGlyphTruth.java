/*
 * Works out once per font whether an embedded TrueType font's ToUnicode texts should give way to
 * texts derived from its glyphs, and serves the result to repair, visualOrder and isReph. state
 * caches one State per font. compute builds it by walking the glyph ids and taking each text from
 * a matching reference face entry, or else from the cmap or the glyph name. It also counts the
 * explicit ToUnicode texts that contradict those glyph texts. The reference faces are read from a
 * gzip resource the first time faces is called and are then shared by all fonts.
 */
package org.brarilio.tools.commons.text;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Glyph texts for embedded Indic fonts whose ToUnicode map contradicts their glyphs.
 * <p>
 * The text of a glyph is taken from a shipped table of reference faces when the glyph matches there by advance
 * and bounding box, otherwise from the font's cmap or from a uniXXXX glyph name.
 * <p>
 * A font is treated as visual order only if at least two explicit Indic ToUnicode texts contradict these glyph
 * texts.
 */
public final class IndicGlyphTruth
{
    private static final int MIN_MISMATCHES = 2;
    private static final String TABLE = "known_indic_fonts.txt.gz";

    /**
     * truth maps glyph ids to glyph texts and rephs holds the glyph ids flagged as reph; both are
     * read only when visualOrder is true.
     */
    private record State(boolean visualOrder, Map<Integer, String> truth, Set<Integer> rephs)
    {
    }

    private static final State NONE = new State(false, Map.of(), Set.of());

    /**
     * Weak keys let a font's entry go once the font is no longer referenced elsewhere, and the
     * synchronized wrapper lets threads share the map.
     */
    private static final Map<PDFont, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Volatile so that the double-checked read in faces sees a fully loaded map.
     */
    private static volatile Map<String, Face> faces;

    private record Face(int numGlyphs, int unitsPerEm, Map<Integer, Entry> glyphs)
    {
    }

    private record Entry(int advance, int xMin, int yMin, int xMax, int yMax, String text, boolean reph)
    {
        /**
         * The advance must match exactly, and each box corner must match after rounding to the
         * nearest unit, so a lower-left x of 12.4 matches xMin 12 while 12.5 does not; a null box
         * never matches.
         */
        boolean matches(int adv, BoundingBox box)
        {
            return adv == advance && box != null
                    && Math.round(box.getLowerLeftX()) == xMin
                    && Math.round(box.getLowerLeftY()) == yMin
                    && Math.round(box.getUpperRightX()) == xMax
                    && Math.round(box.getUpperRightY()) == yMax;
        }
    }

    private IndicGlyphTruth()
    {
    }

    /**
     * @return the glyph's text for a code of a visual order font where the extracted text is Indic or missing,
     *         the extracted text otherwise
     */
    static String repair(PDFont font, int code, String tu)
    {
        var s = state(font);
        if (!s.visualOrder)
        {
            return tu;
        }
        var truth = s.truth.get(ToUnicodeRepair.gid(font, code));
        if (truth == null)
        {
            return tu;
        }
        if (tu == null || tu.isEmpty())
        {
            return truth;
        }
        // NFD on both sides makes precomposed and decomposed spellings of the same text equal, and
        // in that case the extracted text is kept.
        if (canonical(tu).equals(canonical(truth)))
        {
            return tu;
        }
        // Only a text made wholly of Indic characters and joiners is replaced, so one with, say, a
        // Latin letter or a space stays as extracted.
        return indic(tu) ? truth : tu;
    }

    /**
     * @return whether the font's ToUnicode map was found to contradict its Indic glyphs
     */
    public static boolean visualOrder(PDFont font)
    {
        return state(font).visualOrder;
    }

    /**
     * @return whether a code of a visual order font shows a glyph marked as reph in the reference table
     */
    public static boolean isReph(PDFont font, int code)
    {
        var s = state(font);
        return s.visualOrder && s.rephs.contains(ToUnicodeRepair.gid(font, code));
    }

    private static State state(PDFont font)
    {
        if (font == null)
        {
            return NONE;
        }
        var s = STATES.get(font);
        if (s == null)
        {
            // Each font is computed once, and any failure, even a stack overflow, is stored as
            // NONE so the font is not retried.
            try
            {
                s = compute(font);
            }
            catch (Exception | StackOverflowError e)
            {
                s = NONE;
            }
            STATES.put(font, s);
        }
        return s;
    }

    private static State compute(PDFont font) throws Exception
    {
        // Fonts whose codes are not glyph ids, or that have no glyf table, get NONE.
        if (!ToUnicodeRepair.glyphIdCodes(font))
        {
            return NONE;
        }
        var ttf = ToUnicodeRepair.trueType(font);
        var glyf = ttf == null ? null : ttf.getGlyph();
        if (glyf == null)
        {
            return NONE;
        }

        int numGlyphs = ttf.getNumberOfGlyphs();
        var cmap = ttf.getUnicodeCmapLookup(false);
        var face = face(font.getName(), numGlyphs, ttf.getUnitsPerEm());
        // Without a reference face, the font must map at least one Indic code point in its cmap to
        // be examined at all.
        if (face == null && !hasIndicCodePoint(cmap))
        {
            return NONE;
        }

        var explicit = ToUnicodeRepair.explicitMapping(font);
        var truth = new HashMap<Integer, String>();
        var rephs = new HashSet<Integer>();
        var mismatches = new HashSet<Integer>();

        // Glyph id 0 and glyphs without contours are skipped, so they never receive a text.
        for (int gid = 1; gid < numGlyphs; gid++)
        {
            var g = glyf.getGlyph(gid);
            if (g == null || g.getNumberOfContours() == 0)
            {
                continue;
            }
            String text = null;
            var e = face == null ? null : face.glyphs.get(gid);
            // A reference text is used only when the glyph's metrics match the table, so a
            // differently drawn glyph under the same id falls back to nominal.
            if (e != null && e.matches(ttf.getAdvanceWidth(gid), g.getBoundingBox()))
            {
                text = e.text;
                if (e.reph)
                {
                    rephs.add(gid);
                }
            }
            if (text == null)
            {
                text = nominal(cmap, ttf.getPostScript(), gid);
            }
            if (text == null)
            {
                continue;
            }
            truth.put(gid, text);

            // an explicit Indic ToUnicode text that neither contains nor is contained in the glyph text is a mismatch
            String tu = explicit.test(gid) ? font.toUnicode(gid) : null;
            // Texts that are not explicitly mapped, or not wholly Indic, never count, so a font
            // whose ToUnicode texts are all Latin always ends as NONE.
            if (tu != null && indic(tu))
            {
                var a = canonical(tu);
                var b = canonical(text);
                if (!a.contains(b) && !b.contains(a))
                {
                    mismatches.add(gid);
                }
            }
        }

        // With one mismatch or none, the collected truth is discarded and NONE returned; two or
        // more keep it.
        if (mismatches.size() < MIN_MISMATCHES)
        {
            return NONE;
        }
        return new State(true, truth, rephs);
    }

    private static String nominal(CmapLookup cmap, PostScriptTable post, int gid)
    {
        // The cmap is tried first, and the glyph name only when the cmap gives the glyph no code
        // point, so a glyph mapped only to a non-Indic code point gets no text at all.
        var codes = cmap == null ? null : cmap.getCharCodes(gid);
        if (codes != null && !codes.isEmpty())
        {
            // a glyph reached from several code points has no single text
            int cp = codes.get(0);
            for (int c : codes)
            {
                if (c != cp)
                {
                    return null;
                }
            }
            return indic(cp) ? new String(Character.toChars(cp)) : null;
        }
        var name = post == null ? null : post.getName(gid);
        // The name pattern spans exactly the range indic accepts, so the parsed value needs no
        // further check.
        if (name != null && name.matches("uni0[9A-D][0-9A-F]{2}"))
        {
            int cp = Integer.parseInt(name.substring(3), 16);
            return new String(Character.toChars(cp));
        }
        return null;
    }

    private static boolean hasIndicCodePoint(CmapLookup cmap)
    {
        if (cmap == null)
        {
            return false;
        }
        for (int cp = 0x0900; cp <= 0x0DFF; cp++)
        {
            if (cmap.getGlyphId(cp) > 0)
            {
                return true;
            }
        }
        return false;
    }

    private static Face face(String fontName, int numGlyphs, int unitsPerEm)
    {
        if (fontName == null)
        {
            return null;
        }
        // a subset tag (XXXXXX+Name) names the subset within the document, not a face
        var name = fontName.replaceFirst("^[A-Z]{6}\\+", "").replace(" ", "");
        // Spaces are removed and a comma becomes a hyphen, and then the part before the comma is
        // tried, so for a name A,B the keys are A-B and then A.
        var all = faces();
        var f = all.get(name.replace(',', '-'));
        if (f == null && name.indexOf(',') > 0)
        {
            f = all.get(name.substring(0, name.indexOf(',')));
        }
        // A table face is used only with equal units per em and no more glyphs than it lists, so a
        // subset with fewer glyphs still qualifies.
        if (f == null || f.unitsPerEm != unitsPerEm || numGlyphs > f.numGlyphs)
        {
            return null;
        }
        return f;
    }

    private static Map<String, Face> faces()
    {
        var f = faces;
        if (f == null)
        {
            synchronized (IndicGlyphTruth.class)
            {
                f = faces;
                // A failed load yields an empty map rather than null, so the table is read at most
                // once.
                if (f == null)
                {
                    f = load();
                    faces = f;
                }
            }
        }
        return f;
    }

    private static Map<String, Face> load()
    {
        var out = new HashMap<String, Face>();
        try (var in = IndicGlyphTruth.class.getResourceAsStream(TABLE);
             var r = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8)))
        {
            Map<Integer, Entry> glyphs = null;
            for (String line; (line = r.readLine()) != null; )
            {
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String[] p = line.split(" ");
                // Glyph lines belong to the last face line before them and hold a hex glyph id,
                // the advance, the four box values, the text as hex code points joined by plus
                // signs, and an optional R marking a reph.
                if (p[0].equals("face"))
                {
                    glyphs = new HashMap<>();
                    out.put(p[1], new Face(Integer.parseInt(p[2]), Integer.parseInt(p[3]), glyphs));
                    continue;
                }
                var text = new StringBuilder();
                for (String cp : p[6].split("\\+"))
                {
                    text.appendCodePoint(Integer.parseInt(cp, 16));
                }
                glyphs.put(Integer.parseInt(p[0], 16),
                        new Entry(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]),
                                Integer.parseInt(p[4]), Integer.parseInt(p[5]), text.toString(),
                                p.length > 7 && p[7].equals("R")));
            }
        }
        catch (Exception e)
        {
            // a missing or unreadable table yields no reference faces
            return Map.of();
        }
        return out;
    }

    private static String canonical(String s)
    {
        return Normalizer.normalize(s, Normalizer.Form.NFD);
    }

    private static boolean indic(int cp)
    {
        return cp >= 0x0900 && cp <= 0x0DFF;
    }

    /**
     * Each UTF-16 unit is tested alone, so a surrogate pair is never Indic; an empty text is not
     * Indic, while a text made only of the two joiners is.
     */
    static boolean indic(String s)
    {
        if (s.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (!indic(c) && c != 0x200C && c != 0x200D)
            {
                return false;
            }
        }
        return true;
    }
}
