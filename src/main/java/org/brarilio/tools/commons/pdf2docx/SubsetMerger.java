package org.brarilio.tools.commons.pdf2docx;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * Merges two subsets of the <em>same</em> TrueType master font into one consistent font. The two
 * subsets are <em>merged on the glyph level</em>: the glyphs of the later subset's codepoints are
 * appended to the earlier subset's glyf/loca/hmtx, whose indices are preserved — so the glyph data
 * of the earlier subset is reused unchanged and cmap stays a pure addition. Codepoints present in
 * both subsets must map to identical glyphs (same advance and same glyph data).
 *
 * <p>Both subsets must have the same {@code unitsPerEm}. A {@code null} return means the merge
 * could not be done reliably and the caller must fall back to a different strategy (or none).
 */
final class SubsetMerger {

    private SubsetMerger() {
    }

    /**
     * Merges {@code second} (a subset of the same master font) into {@code first} and returns the
     * merged TrueType font, or {@code null} if either cannot be parsed, their {@code unitsPerEm}
     * differ, or a codepoint is mapped to two different glyphs.
     */
    static byte[] merge(byte[] first, byte[] second) {
        try {
            Face a = Face.parse(first);
            Face b = Face.parse(second);
            if (a == null || b == null || a.unitsPerEm != b.unitsPerEm) {
                return null;
            }
            // Copy the cmap so the input Face stays untouched.
            TreeMap<Integer, Integer> cmap = new TreeMap<>(a.cmap);
            // Insertion order follows the order in which b-glyphs are appended, and the map guards
            // against copying the same b-glyph twice.
            Map<Integer, Integer> added = new LinkedHashMap<>();    // b-glyph id -> merged glyph id
            List<byte[]> glyphs = new ArrayList<>(Arrays.asList(a.glyphs));
            List<int[]> metrics = new ArrayList<>();      // [advance, lsb]
            for (int g = 0; g < a.glyphs.length; g++) {
                metrics.add(new int[] {a.advance[g], a.lsb[g]});
            }

            for (Map.Entry<Integer, Integer> e : b.cmap.entrySet()) {
                Integer own = a.cmap.get(e.getKey());
                if (own != null) {
                    // An already-mapped codepoint is compatible ONLY if both glyphs render
                    // identically; otherwise the codepoint maps to two different glyphs and the
                    // merge is unsound.
                    if (!sameGlyph(a, own, b, e.getValue(), 0)) {
                        return null;
                    }
                    continue;
                }
                // The codepoint exists only in b: bring the required glyph (with its composite
                // components) over, then map the codepoint to it.
                int gid = take(b, e.getValue(), added, glyphs, metrics, 0);
                if (gid < 0) {
                    return null;
                }
                cmap.put(e.getKey(), gid);
            }
            // Nothing was appended, so every codepoint of b already maps to an identical glyph in
            // first and first is returned unchanged.
            if (added.isEmpty()) {
                return first;
            }
            // Glyph indices are 16-bit in loca, maxp and composite component fields, so a merged
            // set above 65535 glyphs cannot be written.
            if (glyphs.size() > 0xFFFF) {
                return null;
            }
            return a.rebuild(glyphs, metrics, cmap, b);
        } catch (Exception | StackOverflowError e) {
            return null;
        }
    }

    /**
     * @return whether glyph {@code ga} of {@code a} and glyph {@code gb} of {@code b} render
     * identically: same advance and glyph data, where composite components are compared
     * recursively (their per-font glyph indices must be zeroed first, since identical glyphs can
     * reference different component indices in each subset).
     */
    private static boolean sameGlyph(Face a, int ga, Face b, int gb, int depth) {
        // Depth above 8 is treated as a mismatch, which bounds recursion on cyclic or very deep
        // composite references.
        if (depth > 8 || ga >= a.glyphs.length || gb >= b.glyphs.length || a.advance[ga] != b.advance[gb]) {
            return false;
        }
        byte[] x = a.glyphs[ga];
        byte[] y = b.glyphs[gb];
        if (x.length != y.length) {
            return false;
        }
        // A glyph shorter than the 10-byte header is empty; a negative numberOfContours marks a
        // composite, anything else is a simple glyph.
        if (x.length < 10 || (short) u16(x, 0) >= 0) {
            return Arrays.equals(x, y);                // simple (or empty) glyph: byte-compare
        }
        List<int[]> cx = components(x);
        List<int[]> cy = components(y);
        if (cx.size() != cy.size()) {
            return false;
        }
        // Clones are zeroed so that only the component index fields are masked; flags, offsets and
        // transforms must still match byte for byte.
        byte[] bx = x.clone();
        byte[] by = y.clone();
        for (int i = 0; i < cx.size(); i++) {           // compare components index by index
            bx[cx.get(i)[0]] = 0;                      // neutralise the component glyph index
            bx[cx.get(i)[0] + 1] = 0;
            by[cy.get(i)[0]] = 0;
            by[cy.get(i)[0] + 1] = 0;
            // Components are matched by position, so two composites listing the same parts in a
            // different order count as different.
            if (!sameGlyph(a, cx.get(i)[1], b, cy.get(i)[1], depth + 1)) {
                return false;
            }
        }
        return Arrays.equals(bx, by);
    }

    /**
     * Copies glyph {@code g} of {@code b} (plus, recursively, its composite components) into the
     * growing glyph set (with its metrics) and returns its index in the merged glyph set;
     * already-copied glyphs are reused via {@code added}. A composite's component glyph indices
     * are renumbered to the new glyph indices. The glyph is only TAKEN, never reused in place of
     * an overlapping a-glyph — glyph reuse is decided by {@link #sameGlyph} before this is called.
     *
     * @return the glyph's new index, or −1 if it cannot be copied soundly
     */
    private static int take(Face b, int g, Map<Integer, Integer> added, List<byte[]> glyphs, List<int[]> metrics,
                            int depth) {
        // Reusing an already-copied b-glyph keeps a component shared by several composites from
        // being appended twice.
        Integer done = added.get(g);
        if (done != null) {
            return done;
        }
        // The same depth limit as sameGlyph; a glyph id outside b's glyph table makes the whole
        // merge fail rather than map to a wrong glyph.
        if (depth > 8 || g >= b.glyphs.length) {   // bound component recursion / guard invalid glyph ids
            return -1;
        }
        byte[] data = b.glyphs[g].clone();
        if (data.length >= 10 && (short) u16(data, 0) < 0) {    // composite: renumber its components
            for (int[] c : components(data)) {
                int id = take(b, c[1], added, glyphs, metrics, depth + 1);
                if (id < 0) {
                    return -1;
                }
                // The renumbered index is written big-endian over the original field, e.g. id 300
                // becomes bytes 0x01 0x2C.
                data[c[0]] = (byte) (id >> 8);
                data[c[0] + 1] = (byte) id;
            }
        }
        // The new index is assigned after the components, so components always land before the
        // composite that refers to them.
        int id = glyphs.size();
        glyphs.add(data);
        metrics.add(new int[] {b.advance[g], b.lsb[g]});
        added.put(g, id);
        return id;
    }

    /** @return per composite component: [offset of its glyph index field, the glyph index]. */
    private static List<int[]> components(byte[] g) {
        List<int[]> out = new ArrayList<>();
        int p = 10;
        int flags;
        do {
            flags = u16(g, p);
            out.add(new int[] {p + 2, u16(g, p + 2)});
            // Header is flags plus glyphIndex (4 bytes); ARG_1_AND_2_ARE_WORDS makes the two
            // arguments 2 bytes each, otherwise 1 byte each.
            p += 4 + ((flags & 0x0001) != 0 ? 4 : 2);
            if ((flags & 0x0008) != 0) {
                p += 2;                            // WE_HAVE_A_SCALE
            } else if ((flags & 0x0040) != 0) {
                p += 4;                            // X_AND_Y_SCALE
            } else if ((flags & 0x0080) != 0) {
                p += 8;                            // TWO_BY_TWO
            }
        } while ((flags & 0x0020) != 0);           // MORE_COMPONENTS
        return out;
    }

    private static int u16(byte[] d, int o) {
        return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
    }

    /** A parsed TrueType font, with its glyph data in glyph-id indexing. */
    private static final class Face {
        Map<String, byte[]> tables;
        int unitsPerEm;
        byte[][] glyphs;            // per glyph id
        int[] advance;
        int[] lsb;
        Map<Integer, Integer> cmap; // codepoint -> glyph id

        /** @return the parsed face, or {@code null} if the data is not a usable simple TrueType font */
        static Face parse(byte[] sfnt) throws Exception {
            // Only the 0x00010000 sfnt version is accepted; font collections and CFF-based fonts
            // yield null.
            if (sfnt == null || sfnt.length < 12 || ByteBuffer.wrap(sfnt).getInt(0) != 0x00010000) {
                return null;            // no TrueType ('OTTO' CFF = 0x4F54544F is rejected too)
            }
            Face f = new Face();
            f.tables = new LinkedHashMap<>();
            ByteBuffer in = ByteBuffer.wrap(sfnt);
            int n = in.getShort(4) & 0xFFFF;
            for (int i = 0; i < n; i++) {
                int rec = 12 + 16 * i;
                String tag = new String(sfnt, rec, 4, StandardCharsets.ISO_8859_1);
                int off = in.getInt(rec + 8);
                int len = in.getInt(rec + 12);
                // The sum is computed in int and can wrap for large offsets; the negative checks
                // reject only values that are already negative.
                if (off < 0 || len < 0 || off + len > sfnt.length) {
                    return null;
                }
                f.tables.put(tag, Arrays.copyOfRange(sfnt, off, off + len));
            }
            byte[] head = f.tables.get("head");
            byte[] maxp = f.tables.get("maxp");
            byte[] loca = f.tables.get("loca");
            byte[] glyf = f.tables.get("glyf");
            byte[] hhea = f.tables.get("hhea");
            byte[] hmtx = f.tables.get("hmtx");
            if (head == null || maxp == null || loca == null || glyf == null || hhea == null
                    || hmtx == null || !f.tables.containsKey("cmap")) {
                return null;            // a required table is missing
            }
            f.unitsPerEm = u16(head, 18);
            // indexToLocFormat: 0 stores half offsets as u16, so they are doubled; nonzero stores
            // full 32-bit offsets.
            boolean longLoca = u16(head, 50) != 0;
            int glyphCount = u16(maxp, 4);
            f.glyphs = new byte[glyphCount][];
            ByteBuffer l = ByteBuffer.wrap(loca);
            for (int g = 0; g < glyphCount; g++) {
                int from = longLoca ? l.getInt(4 * g) : 2 * (l.getShort(2 * g) & 0xFFFF);
                int to = longLoca ? l.getInt(4 * g + 4) : 2 * (l.getShort(2 * g + 2) & 0xFFFF);
                // Each glyph spans loca[g] to loca[g+1]; an equal pair gives an empty glyph, a
                // decreasing pair rejects the font.
                if (from < 0 || to < from || to > glyf.length) {
                    return null;
                }
                f.glyphs[g] = Arrays.copyOfRange(glyf, from, to);
            }
            int metricsCount = u16(hhea, 34);
            if (metricsCount < 1 || metricsCount > glyphCount
                    || hmtx.length < 4 * metricsCount + 2 * (glyphCount - metricsCount)) {
                return null;
            }
            f.advance = new int[glyphCount];
            f.lsb = new int[glyphCount];
            ByteBuffer h = ByteBuffer.wrap(hmtx);
            for (int g = 0; g < glyphCount; g++) {
                if (g < metricsCount) {
                    f.advance[g] = h.getShort(4 * g) & 0xFFFF;
                    f.lsb[g] = h.getShort(4 * g + 2);
                } else {
                    // Glyphs past numberOfHMetrics reuse the last advance, as the format
                    // prescribes.
                    f.advance[g] = f.advance[metricsCount - 1];
                    f.lsb[g] = h.getShort(4 * metricsCount + 2 * (g - metricsCount));
                }
            }
            TrueTypeFont ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(sfnt));
            try {
                CmapLookup lookup = ttf.getUnicodeCmapLookup(false);
                if (lookup == null) {
                    return null;
                }
                f.cmap = new HashMap<>();
                // Glyph 0 (.notdef) is skipped, so no codepoint is ever mapped to it.
                for (int g = 1; g < glyphCount; g++) {
                    List<Integer> codes = lookup.getCharCodes(g);
                    if (codes == null) {
                        continue;
                    }
                    for (int cp : codes) {
                        // Only BMP codepoints are accepted, since the rebuilt cmap and the OS/2
                        // char indices are 16-bit.
                        if (cp < 0 || cp > 0xFFFE) {
                            return null;
                        }
                        f.cmap.put(cp, g);
                    }
                }
                return f;
            } finally {
                ttf.close();
            }
        }

        /**
         * Assembles a valid TrueType font from the merged glyph data — reusing this face's
         * tables (name, cvt, prep, gasp, …) and rebuilding or merging glyf/loca/hmtx/cmap,
         * head/maxp/hhea/OS-2 and post, which all contain fields that are only correct for the
         * merged glyph set.
         */
        byte[] rebuild(List<byte[]> glyphList, List<int[]> metrics, TreeMap<Integer, Integer> cmap, Face other) {
            int count = glyphList.size();
            int size = 0;
            for (byte[] g : glyphList) {
                // Each glyph is padded to a 4-byte boundary, e.g. a 13-byte glyph takes 16 bytes.
                size += (g.length + 3) & ~3;   // each glyph padded to 4-byte alignment
            }
            ByteBuffer glyf = ByteBuffer.allocate(size);
            // loca is always written in the long format, with count + 1 entries; head's
            // indexToLocFormat is set to match.
            ByteBuffer loca = ByteBuffer.allocate(4 * (count + 1));
            for (byte[] g : glyphList) {
                loca.putInt(glyf.position());
                glyf.put(g);
                glyf.position((glyf.position() + 3) & ~3);
            }
            loca.putInt(glyf.position());
            // Every glyph gets a full (advance, lsb) pair, so numberOfHMetrics equals the glyph
            // count.
            ByteBuffer hmtx = ByteBuffer.allocate(4 * count);
            int maxAdvance = 0;
            for (int[] m : metrics) {
                hmtx.putShort((short) m[0]).putShort((short) m[1]);
                maxAdvance = Math.max(maxAdvance, m[0]);
            }

            Map<String, byte[]> out = new LinkedHashMap<>(tables);
            out.put("glyf", glyf.array());
            out.put("loca", loca.array());
            out.put("hmtx", hmtx.array());
            out.put("cmap", SfntSanitizer.buildCmapTable(cmap));

            // head: bbox covering both inputs, long loca format.
            byte[] head = tables.get("head").clone();
            byte[] oh = other.tables.get("head");
            ByteBuffer hb = ByteBuffer.wrap(head);
            ByteBuffer ob = ByteBuffer.wrap(oh);
            hb.putShort(36, (short) Math.min(hb.getShort(36), ob.getShort(36)));   // xMin
            hb.putShort(38, (short) Math.min(hb.getShort(38), ob.getShort(38)));   // yMin
            hb.putShort(40, (short) Math.max(hb.getShort(40), ob.getShort(40)));   // xMax
            hb.putShort(42, (short) Math.max(hb.getShort(42), ob.getShort(42)));   // yMax
            // indexToLocFormat = 1, matching the long loca written above.
            hb.putShort(50, (short) 1);
            out.put("head", head);

            // maxp: glyph count and the maximum-profile values of both inputs.
            byte[] maxp = tables.get("maxp").clone();
            byte[] om = other.tables.get("maxp");
            ByteBuffer mb = ByteBuffer.wrap(maxp);
            mb.putShort(4, (short) count);
            if (maxp.length >= 32 && om.length >= 32) {
                // Taking the maximum of each field of both inputs bounds the merged glyph set,
                // since every glyph comes from one of them.
                for (int off = 6; off < 32; off += 2) {
                    mb.putShort(off, (short) Math.max(u16(maxp, off), u16(om, off)));
                }
            }
            out.put("maxp", maxp);

            // hhea: advanceWidthMax, the side bearings + extent of both inputs, numberOfHMetrics.
            byte[] hhea = tables.get("hhea").clone();
            byte[] oe = other.tables.get("hhea");
            ByteBuffer eb = ByteBuffer.wrap(hhea);
            ByteBuffer xb = ByteBuffer.wrap(oe);
            eb.putShort(10, (short) maxAdvance);                       // advanceWidthMax
            eb.putShort(12, (short) Math.min(eb.getShort(12), xb.getShort(12)));  // minLsb
            eb.putShort(14, (short) Math.min(eb.getShort(14), xb.getShort(14)));  // minRsb
            eb.putShort(16, (short) Math.max(eb.getShort(16), xb.getShort(16)));  // xMaxExtent
            // numberOfHMetrics matches the full-pair hmtx written above.
            eb.putShort(34, (short) count);
            out.put("hhea", hhea);

            // OS/2: usFirstCharIndex / usLastCharIndex must cover the merged cmap.
            byte[] os2 = tables.get("OS/2");
            if (os2 != null && os2.length >= 68 && !cmap.isEmpty()) {
                os2 = os2.clone();
                ByteBuffer sb = ByteBuffer.wrap(os2);
                sb.putShort(64, (short) Math.min(0xFFFF, cmap.firstKey()));
                sb.putShort(66, (short) Math.min(0xFFFF, cmap.lastKey()));
                out.put("OS/2", os2);
            }

            // post: version 3.0 without glyph names, so it stays valid for the merged glyph count.
            byte[] post = tables.get("post");
            if (post != null && post.length >= 32) {
                // Version 3.0 keeps only the 32-byte header; the glyph names that follow it would
                // no longer match the merged glyph indices.
                post = Arrays.copyOf(post, 32);
                ByteBuffer.wrap(post).putInt(0, 0x00030000);
            } else {
                post = SfntSanitizer.buildPost();
            }
            out.put("post", post);

            return SfntSanitizer.assemble(out, 0x00010000);
        }
    }

}
