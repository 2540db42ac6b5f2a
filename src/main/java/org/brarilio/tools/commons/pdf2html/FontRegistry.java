package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

/**
 * The document's output fonts. Each distinct font becomes one {@link FontResource} whose id is
 * its index in {@link #getResources()}; the codes drawn with each resource are recorded so the
 * rebuilt faces can be cut down to them before writing. A Type 3 font served as a web font
 * (SVG mode) may grow a chain of overflow faces for glyphs whose codepoint is taken.
 */
final class FontRegistry {

    /** Most faces one Type 3 font may use, its own included. */
    private static final int TYPE3_FACES = 8;

    private final Pdf2HtmlOptions opts;
    private final List<FontResource> resources = new ArrayList<>();
    /** dedup key (program stream, substitute description, or Type 3 font dictionary) -> id */
    private final Map<Object, Integer> idsByKey = new HashMap<>();
    /** per font object, so the key is built once per font and not once per glyph */
    private final Map<PDFont, Integer> idsByFont = new IdentityHashMap<>();
    private final Map<Integer, Set<Integer>> used = new HashMap<>();
    /** Type 3 overflow chain: id -> next face id */
    private final Map<Integer, Integer> nextFace = new HashMap<>();
    /** position of a face in its Type 3 chain; absent = 0 (the font's own face) */
    private final Map<Integer, Integer> chainPos = new HashMap<>();

    FontRegistry(Pdf2HtmlOptions opts) {
        this.opts = opts;
    }

    /** Stable id of the resource serving {@code font}; the resource is built on first sighting. */
    int idFor(PDFont font) {
        // Identity lookup first. Distinct font objects that share a dedup key still reach one id
        // through idsByKey.
        Integer id = idsByFont.get(font);
        if (id != null) {
            return id;
        }
        // dedupKey would put every unnamed Type 3 font under one key; each has its own glyphs.
        Object key = font instanceof PDType3Font ? font.getCOSObject() : WebFontBuilder.dedupKey(font);
        id = idsByKey.get(key);
        if (id == null) {
            // The id is taken before the add, so it always equals the resource's index in
            // resources.
            id = resources.size();
            // Type 3 fonts get a rebuilt web face only in SVG mode with embedding on; otherwise
            // they go through buildResource like other fonts.
            boolean type3Face = font instanceof PDType3Font
                    && opts.type3Mode == Pdf2Html.Type3Mode.SVG && opts.embedFonts;
            resources.add(type3Face ? WebFontBuilder.buildType3Resource(id, font)
                    : WebFontBuilder.buildResource(id, font, opts));
            idsByKey.put(key, id);
        }
        idsByFont.put(font, id);
        return id;
    }

    FontResource resource(int id) {
        return resources.get(id);
    }

    List<FontResource> getResources() {
        return resources;
    }

    /** Records that {@code code} was drawn with resource {@code id}. */
    void markUsed(int id, int code) {
        used.computeIfAbsent(id, k -> new HashSet<>()).add(code);
    }

    /**
     * The face after {@code id} in its Type 3 overflow chain, created on first use; -1 once the
     * chain holds {@value #TYPE3_FACES} faces.
     */
    int type3Overflow(int id, PDFont font) {
        Integer next = nextFace.get(id);
        if (next != null) {
            return next;
        }
        // The font's own face is position 0, so positions 1 to 7 are overflow faces. A face at
        // position 7 gets -1.
        int pos = chainPos.getOrDefault(id, 0) + 1;
        if (pos >= TYPE3_FACES) {
            return -1;
        }
        int nid = resources.size();
        resources.add(WebFontBuilder.buildType3Resource(nid, font));
        // The link is stored, so later calls for the same face return this one and never build a
        // second.
        nextFace.put(id, nid);
        chainPos.put(nid, pos);
        return nid;
    }

    /** Whether a face of {@code f}'s chain holds the glyph of {@code code}; creates nothing. */
    boolean type3Served(PDFont f, int code) {
        if (!(f instanceof PDType3Font t3)) {
            return false;
        }
        // A font object not yet passed to idFor may still share its dictionary with one that was.
        // With no id at all, the loop is skipped and the result is false.
        Integer id = idsByFont.get(f);
        if (id == null) {
            id = idsByKey.get(f.getCOSObject());
        }
        for (; id != null; id = nextFace.get(id)) {
            // Resources built by buildResource carry no type3Face and are skipped.
            Type3WebFace face = resources.get(id).type3Face;
            if (face != null && face.holds(t3, code)) {
                return true;
            }
        }
        return false;
    }

    /** Builds the Type 3 faces and cuts the rebuilt faces down to the codes drawn with them. */
    void finalizeSubsets() {
        // Overflow faces are in resources too, so each is finalized here.
        for (FontResource fr : resources) {
            if (fr.type3Face != null) {
                WebFontBuilder.finalizeType3(fr);
            }
            else {
                // A resource with no recorded codes gets null here.
                WebFontBuilder.finalizeSubset(fr, used.get(fr.id));
            }
        }
    }
}
