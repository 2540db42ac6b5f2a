package org.brarilio.tools.commons.pdf2docx;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Recovers text for ligature glyphs: from compound glyph names whose elements are AGL names,
 * and from known fonts listed in the {@code known_font_ligatures.txt} resource, identified by
 * their letter-to-gid bindings.
 */
final class LigatureGlyphRecovery {

    /** Matching letter bindings required to accept a corpus face. */
    private static final int MIN_LETTER_CHECKS = 8;

    /**
     * Volatile so the double-checked load in faces() publishes a fully built list.
     */
    private static volatile List<Face> faces;

    /** A known font face: letter bindings plus its ligature glyphs' texts and advances. */
    private static final class Face {
        final String name;
        final Map<Character, Integer> letterGid = new HashMap<>(); // letter → gid
        final Map<Integer, String> ligText = new HashMap<>();      // gid → ligature text
        final Map<Integer, Integer> ligAdvance = new HashMap<>();  // gid → advance width
        Face(String name) { this.name = name; }
    }

    private LigatureGlyphRecovery() {}

    /**
     * Compound ligature glyph name → text: every {@code _}-separated element must be an AGL
     * name and the result must consist of letters only. A miss returns {@code null}.
     * Examples: {@code t_h_e} → "the", {@code f_f} → "ff".
     */
    static String fromGlyphName(String rawName) {
        if (rawName == null) return null;
        int dot = rawName.indexOf('.');
        // Drops a suffix such as ".sc". A name starting with '.' keeps it.
        String base = dot > 0 ? rawName.substring(0, dot) : rawName;
        if (base.indexOf('_') <= 0) return null;
        // The -1 limit keeps empty elements, so names like "f__i" or "f_" are rejected below.
        String[] parts = base.split("_", -1);
        if (parts.length < 2) return null;
        StringBuilder sb = new StringBuilder();
        GlyphList agl = GlyphList.getAdobeGlyphList();
        for (String p : parts) {
            if (p.isEmpty()) return null;
            String u = agl.toUnicode(p);                        // element must be an AGL name
            if (u == null || u.isEmpty()) return null;
            sb.append(u);
        }
        String s = sb.toString();
        for (int i = 0; i < s.length(); i++) {
            // Digits, punctuation or marks in the decoded text mean the name is not a letter
            // ligature.
            if (!Character.isLetter(s.charAt(i))) return null;  // only letter compounds are ligatures
        }
        return s;
    }

    /**
     * Known-font recovery: for a TrueType font matching one or more known faces, a ligature
     * glyph's text is returned when the faces whose advance fits the glyph's width agree on it.
     */
    static String fromKnownFont(PDFont font, int code) {
        // Only single-byte codes 0..255 of simple TrueType fonts are looked up.
        if (!(font instanceof PDTrueTypeFont simple) || code < 0 || code > 0xFF) return null; // single-byte codes only
        try {
            // The face list is cached per font, empty results included, so matching runs once per
            // font.
            List<Face> matching = MATCHING_FACES.computeIfAbsent(font, f -> matchingFaces(simple));
            if (matching.isEmpty()) return null;
            int gid = simple.codeToGID(code);
            if (gid <= 0) return null;
            float width = simple.getWidth(code);
            String text = null;
            for (Face face : matching) {
                String t = face.ligText.get(gid);
                if (t == null) continue;
                // The advance must be within 1 unit. ligAdvance always has an entry wherever
                // ligText has one.
                if (Math.abs(width - face.ligAdvance.get(gid)) > 1f) continue;    // advance mismatch
                // A single disagreement between faces makes the result null.
                if (text != null && !text.equals(t)) return null;                 // faces disagree
                text = t;
            }
            return text;
        } catch (Exception e) {
            return null;
        }
    }

    /** Per-font cache of matching known faces. */
    private static final Map<PDFont, List<Face>> MATCHING_FACES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Matching known faces: the font must be embedded, have a ToUnicode map and be named
     * Calibri (subset tag ignored); at least {@link #MIN_LETTER_CHECKS} letter codes must map
     * to the face's gids with no mismatch.
     */
    private static List<Face> matchingFaces(PDTrueTypeFont font) {
        List<Face> none = Collections.emptyList();
        try {
            if (!font.isEmbedded() || !font.getCOSObject().containsKey(COSName.TO_UNICODE)) return none;
            String base = font.getName();
            if (base == null) return none;
            // Strips a subset tag, e.g. "ABCDEF+Calibri" becomes "Calibri".
            if (base.length() > 7 && base.charAt(6) == '+') base = base.substring(7);
            if (!base.toLowerCase(Locale.ROOT).startsWith("calibri")) return none;
            List<Face> all = faces();
            List<Face> out = new ArrayList<>();
            for (Face face : all) {
                int checked = 0;
                boolean ok = true;
                // The loop stops at the first mismatch, because ok turns false.
                for (int code = 0; code <= 255 && ok; code++) {
                    String u;
                    try { u = font.toUnicode(code); } catch (Exception e) { continue; }
                    if (u == null || u.length() != 1) continue;
                    Integer want = face.letterGid.get(u.charAt(0));
                    if (want == null) continue;
                    int gid = font.codeToGID(code);
                    if (gid <= 0) continue;
                    checked++;
                    ok = gid == want;
                }
                // Fewer than MIN_LETTER_CHECKS comparable letters is too little evidence, even
                // with no mismatch.
                if (ok && checked >= MIN_LETTER_CHECKS) out.add(face);
            }
            return out;
        } catch (Exception e) {
            return none;
        }
    }

    private static List<Face> faces() {
        List<Face> loaded = faces;
        if (loaded == null) {
            synchronized (LigatureGlyphRecovery.class) {
                // Loaded at most once. A missing or corrupt resource leaves a non-null empty list,
                // so loading is not retried.
                if ((loaded = faces) == null) faces = loaded = load();
            }
        }
        return loaded;
    }

    private static List<Face> load() {
        List<Face> out = new ArrayList<>();
        try (InputStream in = LigatureGlyphRecovery.class.getResourceAsStream("known_font_ligatures.txt")) {
            if (in == null) return out;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            Face cur = null;
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Tab-separated records: "face", name; "letters", space-separated char+gid items
                // such as "a68" (meaning 'a' maps to gid 68); "lig", gid, text, advance.
                String[] t = line.split("\t");
                switch (t[0]) {
                    case "face" -> { cur = new Face(t[1]); out.add(cur); }
                    // A letters or lig record before any face record fails on the null face and
                    // empties the whole result.
                    case "letters" -> {
                        for (String e : t[1].split(" ")) cur.letterGid.put(e.charAt(0), Integer.parseInt(e.substring(1)));
                    }
                    case "lig" -> {
                        int gid = Integer.parseInt(t[1]);
                        cur.ligText.put(gid, t[2]);
                        cur.ligAdvance.put(gid, Integer.parseInt(t[3]));
                    }
                    // Unknown record kinds are skipped.
                    default -> { }
                }
            }
        } catch (Exception ignored) {
            // corrupt resource → known-font recovery stays dormant
            return new ArrayList<>();
        }
        return out;
    }
}
