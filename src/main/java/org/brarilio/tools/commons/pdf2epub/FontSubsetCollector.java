package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

/**
 * Collects the embedded fonts of a document: it registers every font that
 * draws text together with the character codes actually used, groups them by
 * face ({@link #faceIdOf}), and builds one shared font face per group.
 *
 * <p>A face is the base font name plus the displacement reported by
 * {@link GlyphTextResolver#displacementOf}; fonts without a name are each
 * their own face.
 */
final class FontSubsetCollector {

    private static final Logger LOG = Logger.getLogger(FontSubsetCollector.class.getName());

    /** One embeddable font: its dictionary (re-load source) and glyph codes used. */
    private static final class Entry {
        int id;
        COSDictionary dict;
        String fallback;
        /** Base name plus displacement, or {@code null} when the font has no name (then it is its own face). */
        String baseKey;
        final Set<Integer> codes = new HashSet<>();
    }

    /** The built faces and the face each font id emits in. */
    static final class Built {
        /** One entry per face group, in registration order. */
        final List<FontFace> faces;
        /** The face a font id must emit in. A font whose face could not be built is absent. */
        final Map<Integer, FontFace> byId;

        Built(List<FontFace> faces, Map<Integer, FontFace> byId) {
            this.faces = faces;
            this.byId = byId;
        }

        static Built empty() {
            return new Built(new ArrayList<>(), new HashMap<>());
        }
    }

    /** A CSS face group: its family, fallback and the subset program. */
    static final class FontFace {
        final int id;
        final String family;
        final String fallback;
        final byte[] ttf;

        FontFace(int id, String family, String fallback, byte[] ttf) {
            this.id = id;
            this.family = family;
            this.fallback = fallback;
            this.ttf = ttf;
        }

        /** {@code font-family} stack for this face. */
        String cssStack() {
            // Single quotes in the fallback become spaces, so the quoted CSS string stays closed.
            return "'" + family + "', '" + fallback.replace('\'', ' ') + "'";
        }

        /** Relative href of the group's subset program. */
        String href() {
            // The family is always "epubf" plus a number, so the path contains no characters that
            // need escaping.
            return "fonts/" + family + ".ttf";
        }
    }

    /** {@link IdentityHashMap}: equal but distinct font dictionaries keep distinct ids. */
    private final Map<Object, Entry> byKey = new IdentityHashMap<>();
    private final Map<Integer, Entry> byId = new HashMap<>();
    /** First-registered font's id per base key — the face a group is built from. */
    private final Map<String, Integer> faceIdByBaseKey = new HashMap<>();
    private int nextId = 0;

    /**
     * Records that {@code font} is used to draw the glyph code {@code code} and
     * returns the font's stable id, or {@code -1} when the font cannot be
     * embedded (Type 3, unreadable, not a vector program).
     */
    int register(PDFont font, int code) {
        // Unembeddable fonts get -1 and no entry, so faceIdOf returns -1 for them.
        if (!embeddable(font)) {
            return -1;
        }
        Object key = font.getCOSObject();
        Entry e = byKey.get(key);
        if (e == null) {
            e = new Entry();
            e.id = nextId++;
            e.dict = font.getCOSObject();
            e.fallback = FontClassifier.familyName(font);
            e.baseKey = baseKey(font);
            byKey.put(key, e);
            byId.put(e.id, e);
            if (e.baseKey != null) {
                // putIfAbsent keeps the earliest id, so a group's face id is its first-registered
                // member.
                faceIdByBaseKey.putIfAbsent(e.baseKey, e.id);
            }
        }
        // Codes accumulate per font across all calls; the same code added twice is stored once.
        e.codes.add(code);
        return e.id;
    }

    /**
     * The face group id of a font id: all fonts registered under one base key
     * collapse into one face, everything else is its own group. {@code -1}
     * when the font was never registered.
     */
    int faceIdOf(int fontId) {
        Entry e = byId.get(fontId);
        if (e == null) {
            return -1;
        }
        // The fallback to e.id covers an entry whose base key was never put into the map.
        return e.baseKey == null ? e.id : faceIdByBaseKey.getOrDefault(e.baseKey, e.id);
    }

    /** The family name a group's stylesheet face and text markup both use. */
    static String familyOf(int faceId) {
        return "epubf" + faceId;
    }

    /**
     * Builds the subset program of every face group, each renamed to
     * {@code familyOf(id)}.
     */
    Built build() {
        List<Entry> inOrder = new ArrayList<>(byKey.values());
        // The list is sorted by id because IdentityHashMap has no order; this keeps faces and the
        // group representative in registration order.
        inOrder.sort(java.util.Comparator.comparingInt(e -> e.id));
        Map<Integer, List<Entry>> groups = new java.util.LinkedHashMap<>();
        for (Entry e : inOrder) {
            groups.computeIfAbsent(faceIdOf(e.id), k -> new ArrayList<>()).add(e);
        }
        List<FontFace> faces = new ArrayList<>();
        Map<Integer, FontFace> byFaceId = new HashMap<>();
        for (Map.Entry<Integer, List<Entry>> g : groups.entrySet()) {
            FontFace face = buildFace(g.getKey(), g.getValue());
            if (face == null) {
                continue;
            }
            faces.add(face);
            for (Entry e : g.getValue()) {
                // Every member of a group maps to the shared face; members of a failed group are
                // left out of byId.
                byFaceId.put(e.id, face);
            }
        }
        return new Built(faces, byFaceId);
    }

    private FontFace buildFace(int faceId, List<Entry> group) {
        Entry rep = group.get(0); // first in registration order
        String family = familyOf(faceId);
        try {
            byte[] ttf;
            if (group.size() == 1) {
                ttf = buildSingle(rep);
            } else {
                List<TtfSubsetter.Src> srcs = new ArrayList<>(group.size());
                for (Entry e : group) {
                    // Each source reloads its font lazily from the stored dictionary.
                    srcs.add(new TtfSubsetter.Src(() -> load(e), e.codes));
                }
                ttf = TtfSubsetter.buildMerged(srcs);
                // a failed merge falls back to the representative alone
                if (ttf == null || ttf.length == 0) {
                    // In this fallback only the representative's codes are covered; glyphs used
                    // only by other members are missing.
                    ttf = buildSingle(rep);
                }
            }
            if (ttf == null || ttf.length == 0) {
                return null;
            }
            ttf = SfntSanitizer.rename(ttf, family);
            return new FontFace(faceId, family, rep.fallback, ttf);
        } catch (Exception ex) {
            // Any failure drops only this group, and the rest of the build carries on.
            LOG.log(Level.FINE, "font subset failed for group " + family, ex);
            return null;
        }
    }

    /** One font's server subset as a standalone program, or null. */
    private static byte[] buildSingle(Entry e) {
        PDFont font = load(e);
        if (font == null) {
            return null;
        }
        byte[] ttf = EmbeddedFontServer.serve(font, e.codes);
        if (ttf == null) {
            // The cast holds because load returns only PDVectorFont instances.
            TtfSubsetter.Result res = TtfSubsetter.build(font, (PDVectorFont) font, e.codes);
            ttf = res != null && res.sfnt() != null && res.sfnt().length > 0 ? res.sfnt() : null;
        }
        return ttf == null || ttf.length == 0 ? null : ttf;
    }

    private static PDFont load(Entry e) {
        try {
            PDFont font = PDFontFactory.createFont(e.dict);
            return font instanceof PDVectorFont ? font : null;
        } catch (Exception ex) {
            LOG.log(Level.FINE, "font reload failed", ex);
            return null;
        }
    }

    /**
     * Key under which fonts share one face: the base font name without subset
     * prefix plus the font's displacement. {@code null} when the font has no
     * usable name.
     */
    private static String baseKey(PDFont font) {
        try {
            String n = font.getName();
            if (n == null) {
                return null;
            }
            // Unlike baseName, this strips only six capital letters followed by '+'.
            String base = n.replaceFirst("^[A-Z]{6}\\+", "").trim();
            // Equal names with different displacement get different keys, so they never share a
            // face.
            return base.isEmpty() ? null : "n:" + base + "/d:" + GlyphTextResolver.displacementOf(font);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean embeddable(PDFont font) {
        try {
            return font != null && !(font instanceof PDType3Font) && font instanceof PDVectorFont;
        } catch (Exception e) {
            return false;
        }
    }
}
