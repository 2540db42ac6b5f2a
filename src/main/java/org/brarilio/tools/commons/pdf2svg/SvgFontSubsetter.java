/*
 * Turns the vector outlines of a PDF font's used character codes into a small TrueType font whose
 * glyphs are straight-line polygons. build walks the codes in ascending order, scales each outline
 * to a 1000-unit em, flattens it to integer on-curve points and picks a codepoint for it. It fills
 * lists of contours, advances and bounding boxes that share the glyph id as index, with glyph 0
 * reserved for an empty .notdef. Those lists feed the glyf/loca encoder and the maxima for head,
 * hhea and maxp, while SfntSanitizer adds the remaining tables and joins them. The returned map
 * tells the caller which codepoint to write for each PDF code, and no usable contour or any
 * exception yields null.
 */
package org.brarilio.tools.commons.pdf2svg;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

/**
 * Builds a TrueType (sfnt) subset out of the vector outlines of a
 * {@link PDVectorFont}. Glyph outlines come from
 * {@link PDVectorFont#getNormalizedPath(int)} flattened to integer-coordinate
 * contours; glyf/loca/maxp/head/hhea/hmtx are encoded here, while cmap, name,
 * OS/2, post and the final assembly are done by {@link SfntSanitizer}.
 */
final class SvgFontSubsetter {
    /**
     * Flatness for the path iterator: the largest distance, in the 1000-unit em space after
     * transformation, that a flattened line may stray from the curve it replaces.
     */
    private static final double FLATNESS = 0.3;

    /** Result of a successful subset build. */
    record Result(byte[] sfnt, Map<Integer, Integer> codeToEmit) {
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private SvgFontSubsetter() {
    }

    /**
     * @param usedCodes character codes to include in the subset
     * @return the subset, or {@code null} if there are no usable outlines
     */
    static Result build(PDFont font, PDVectorFont vfont, Set<Integer> usedCodes, String familyName) {
        // Every step, including the table builders that declare exceptions, sits inside this try
        // so that a failure anywhere becomes a null result instead of a partial font.
        try {
            // ---- glyphs: gid 0 = .notdef, then one per usable code ----
            List<int[][]> glyphs = new ArrayList<>();
            // advances and bboxes stay parallel to glyphs: entry i of each belongs to glyph id i,
            // so every add below must touch all three lists.
            List<Integer> advances = new ArrayList<>();
            List<int[]> bboxes = new ArrayList<>();
            glyphs.add(new int[0][]); // .notdef empty
            // .notdef gets a fixed 500-unit advance and a zero box; it is never reached from the
            // cmap, since cmapMap only receives glyph ids from 1 up.
            advances.add(500);
            bboxes.add(new int[] { 0, 0, 0, 0 });

            Map<Integer, Integer> codeToEmit = new HashMap<>();     // code -> codepoint
            TreeMap<Integer, Integer> cmapMap = new TreeMap<>();    // codepoint -> gid
            // Codepoints already handed out, checked by chooseCodepoint so no two codes share one.
            Set<Integer> usedCp = new HashSet<>();
            // Counts codes whose outline produced at least one contour; it counts as soon as the
            // contours exist, before the checks below decide whether the glyph is kept.
            int realOutlines = 0;

            // apply the FontMatrix to the normalized path, then scale the
            // result to a 1000-unit em
            AffineTransform norm = AffineTransform.getScaleInstance(1000, 1000);
            // concatenate makes norm apply the FontMatrix first and the 1000 scale second; with a
            // 0.001 FontMatrix a point at x=500 becomes 0.5 and then 500 again.
            norm.concatenate(font.getFontMatrix().createAffineTransform());

            List<Integer> codes = new ArrayList<>(usedCodes);
            // Sorting makes glyph ids and the private-use fallback order repeatable, since a Set
            // need not iterate in a fixed order; lower codes claim contested codepoints first.
            Collections.sort(codes);

            for (int code : codes) {
                GeneralPath gp;
                try {
                    gp = vfont.getNormalizedPath(code);
                } catch (Exception ex) {
                    // A code whose outline lookup throws is treated like one with no outline.
                    gp = null;
                }
                if (gp == null) {
                    continue; // no outline for this code
                }
                // transform changes the path in place, so it works on a copy rather than on the
                // object the font returned.
                gp = new GeneralPath(gp);
                gp.transform(norm);

                int[][] contours = flatten(gp);
                if (contours.length > 0) {
                    realOutlines++;
                }
                // Glyph ids stop below 0xFFFF because the glyph count is written as a 16-bit field
                // in maxp and hhea.
                if (glyphs.size() >= 0xFFFF) {
                    break;
                }
                int adv;
                try {
                    // Widths are rounded and negative values clamped to zero; PDFBox reports them
                    // in thousandths of text space, matching the 1000-unit em used here.
                    adv = Math.max(0, Math.round(font.getWidth(code)));
                } catch (Exception e) {
                    adv = 500;
                }

                int cp = chooseCodepoint(font, code, usedCp);
                if (cp < 0) {
                    continue; // without a codepoint the glyph cannot be addressed
                }
                // The new glyph's id is the current list size, so the three adds that follow keep
                // the lists aligned.
                int gid = glyphs.size();
                glyphs.add(contours);
                advances.add(adv);
                // Glyphs whose contours were all discarded become empty glyphs with a zero box,
                // yet they still get a codepoint and an advance, so a space keeps its width.
                bboxes.add(contours.length == 0 ? new int[] { 0, 0, 0, 0 } : bbox(contours));
                usedCp.add(cp);
                codeToEmit.put(code, cp);
                // cmapMap is a TreeMap, so it iterates in ascending codepoint order.
                cmapMap.put(cp, gid);
            }

            if (realOutlines == 0) {
                return null; // nothing derivable
            }

            int numGlyphs = glyphs.size();
            // loca needs one offset per glyph plus a final end offset, which buildGlyf fills while
            // it writes.
            int[] loca = new int[numGlyphs + 1];
            byte[] glyf = buildGlyf(glyphs, bboxes, loca);

            // maxima the derived tables need
            int xMin = 0, yMin = 0, xMax = 0, yMax = 0;
            int maxPts = 0, maxContours = 0, advMax = 0;
            // The loop starts at 1 so .notdef's zero box and 500 advance do not count; because the
            // box limits start at 0, the font box always contains the origin.
            for (int g = 1; g < numGlyphs; g++) {
                int[] bb = bboxes.get(g);
                xMin = Math.min(xMin, bb[0]);
                yMin = Math.min(yMin, bb[1]);
                xMax = Math.max(xMax, bb[2]);
                yMax = Math.max(yMax, bb[3]);
                advMax = Math.max(advMax, advances.get(g));
                int pts = 0;
                for (int[] c : glyphs.get(g)) {
                    // Each contour stores x,y pairs, so its point count is half its length.
                    pts += c.length / 2;
                }
                maxPts = Math.max(maxPts, pts);
                maxContours = Math.max(maxContours, glyphs.get(g).length);
            }

            PDFontDescriptor d = font.getFontDescriptor();
            // The defaults of 800 and -200 stay when there is no descriptor or a value is exactly
            // zero.
            int ascender = 800, descender = -200;
            boolean bold = false;
            boolean italic = false;
            if (d != null) {
                if (d.getAscent() != 0f) {
                    ascender = Math.round(d.getAscent());
                }
                if (d.getDescent() != 0f) {
                    descender = Math.round(d.getDescent());
                }
                // A weight of 600 or more, or the ForceBold flag, marks the font bold; any nonzero
                // italic angle marks it italic.
                bold = d.isForceBold() || d.getFontWeight() >= 600;
                italic = d.getItalicAngle() != 0f;
            }

            // LinkedHashMap keeps the tables in the order they are put here.
            Map<String, byte[]> tables = new LinkedHashMap<>();
            tables.put("glyf", glyf);
            tables.put("loca", buildLoca(loca));
            // The head box covers every glyph's box, and head's indexToLocFormat of 1 matches the
            // 4-byte offsets buildLoca writes.
            tables.put("head", buildHead(xMin, yMin, xMax, yMax, bold, italic));
            // numGlyphs is also hhea's numberOfHMetrics, so hmtx must carry one full entry per
            // glyph.
            tables.put("hhea", buildHhea(ascender, descender, advMax, numGlyphs));
            tables.put("maxp", buildMaxp(numGlyphs, maxPts, maxContours));
            tables.put("hmtx", buildHmtx(advances, bboxes));
            tables.put("cmap", SfntSanitizer.buildCmapTable(cmapMap));
            tables.put("name", SfntSanitizer.buildName(familyName));
            tables.put("OS/2", SfntSanitizer.buildOS2(1000, ascender, descender, 0, yMax, yMin, bold, italic));
            tables.put("post", SfntSanitizer.buildPost());
            // glyf TTF sfnt version 1.0
            byte[] sfnt = SfntSanitizer.assemble(tables, 0x00010000);
            return new Result(sfnt, codeToEmit);
        } catch (Exception ex) {
            return null; // any failure yields no subset
        }
    }

    // --- outline → integer contours (implicit on-curve points) ---

    private static int[][] flatten(GeneralPath gp) {
        // Collects each contour as a flat list of alternating rounded x and y values; curves never
        // appear because the flattening iterator returns only move, line and close segments, which
        // is why the default branch ignores anything else.
        List<int[]> contours = new ArrayList<>();
        List<Integer> cur = null;
        double[] c = new double[6];
        PathIterator it = gp.getPathIterator(null, FLATNESS);
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // A move starts a new contour, so an open one is finished first; closeContour
                    // always returns null, which clears cur.
                    cur = closeContour(contours, cur);
                    cur = new ArrayList<>();
                    cur.add((int) Math.round(c[0]));
                    cur.add((int) Math.round(c[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    // A line before any move has no contour to join and is dropped.
                    if (cur != null) {
                        cur.add((int) Math.round(c[0]));
                        cur.add((int) Math.round(c[1]));
                    }
                    break;
                case PathIterator.SEG_CLOSE:
                    cur = closeContour(contours, cur);
                    break;
                default:
                    break;
            }
            it.next();
        }
        // Finishes a contour left open at the end of the path.
        closeContour(contours, cur);
        return contours.toArray(new int[0][]);
    }

    /**
     * Appends cur to contours as an int array when it keeps at least three points, and always
     * returns null so callers can reset their current list in the same statement.
     */
    private static List<Integer> closeContour(List<int[]> contours, List<Integer> cur) {
        // A list with fewer than two points can never become a contour, so it is dropped at once.
        if (cur != null && cur.size() >= 4) {
            int n = cur.size();
            // drop a duplicated closing point
            if (n >= 6 && cur.get(0).equals(cur.get(n - 2)) && cur.get(1).equals(cur.get(n - 1))) {
                cur = cur.subList(0, n - 2);
            }
            if (cur.size() >= 6) { // needs at least 3 points
                int[] arr = new int[cur.size()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = cur.get(i);
                }
                contours.add(arr);
            }
        }
        return null;
    }

    /**
     * Callers pass only non-empty contours, so the MAX and MIN starting values are always
     * replaced.
     */
    private static int[] bbox(int[][] contours) {
        int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;
        for (int[] ct : contours) {
            for (int k = 0; k < ct.length; k += 2) {
                xMin = Math.min(xMin, ct[k]);
                xMax = Math.max(xMax, ct[k]);
                yMin = Math.min(yMin, ct[k + 1]);
                yMax = Math.max(yMax, ct[k + 1]);
            }
        }
        return new int[] { xMin, yMin, xMax, yMax };
    }

    // --- table encoding ---

    private static byte[] buildGlyf(List<int[][]> glyphs, List<int[]> bboxes, int[] loca) throws Exception {
        // Writes glyphs in id order and records each start offset into loca, which the caller
        // allocated with one entry more than the glyph count.
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        for (int g = 0; g < glyphs.size(); g++) {
            loca[g] = glyf.size();
            byte[] entry = encodeGlyph(glyphs.get(g), bboxes.get(g));
            glyf.write(entry);
            if ((glyf.size() & 1) != 0) {
                glyf.write(0); // keep glyph offsets word aligned
            }
        }
        // The last entry marks where the final glyph ends, so glyph g's length is loca[g+1] minus
        // loca[g], and an empty glyph gets length zero.
        loca[glyphs.size()] = glyf.size();
        return glyf.toByteArray();
    }

    /**
     * Builds a simple TrueType glyph: contour count, the box, the last point index of each
     * contour, an empty instruction block, one flag per point, then all x deltas followed by all y
     * deltas.
     */
    private static byte[] encodeGlyph(int[][] contours, int[] bb) throws Exception {
        if (contours.length == 0) {
            return new byte[0]; // empty glyph: loca entry of zero length
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        // writeShort keeps only the low 16 bits of each value.
        o.writeShort(contours.length);
        o.writeShort(bb[0]);
        o.writeShort(bb[1]);
        o.writeShort(bb[2]);
        o.writeShort(bb[3]);
        int endPt = 0;
        for (int[] ct : contours) {
            // endPt is cumulative across contours: contours of 4 and 3 points give end indexes 3
            // and 6.
            endPt += ct.length / 2;
            o.writeShort(endPt - 1);
        }
        o.writeShort(0); // no instructions
        int totalPts = endPt;
        for (int p = 0; p < totalPts; p++) {
            o.writeByte(0x01); // on-curve, 16-bit deltas
        }
        // Deltas run on from one contour into the next, starting from 0; points (100,0) then
        // (300,50) give x deltas 100, 200 and y deltas 0, 50.
        int prev = 0;
        for (int[] ct : contours) {
            for (int k = 0; k < ct.length; k += 2) {
                o.writeShort(ct[k] - prev);
                prev = ct[k];
            }
        }
        // The y pass restarts from 0 because the y deltas form their own run after all the x
        // values.
        prev = 0;
        for (int[] ct : contours) {
            for (int k = 1; k < ct.length; k += 2) {
                o.writeShort(ct[k] - prev);
                prev = ct[k];
            }
        }
        return bos.toByteArray();
    }

    /**
     * ByteBuffer writes big-endian by default, giving the 32-bit offsets the long loca format
     * expects.
     */
    private static byte[] buildLoca(int[] loca) {
        byte[] t = new byte[loca.length * 4];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        for (int i = 0; i < loca.length; i++) {
            b.putInt(i * 4, loca[i]);
        }
        return t;
    }

    /**
     * One advance and left side bearing per glyph, the bearing being the glyph box's xMin, so
     * .notdef and empty glyphs get a bearing of 0.
     */
    private static byte[] buildHmtx(List<Integer> advances, List<int[]> bboxes) {
        int n = advances.size();
        byte[] t = new byte[n * 4];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        for (int g = 0; g < n; g++) {
            b.putShort(g * 4, (short) (int) advances.get(g));
            b.putShort(g * 4 + 2, (short) bboxes.get(g)[0]);
        }
        return t;
    }

    private static byte[] buildHead(int xMin, int yMin, int xMax, int yMax, boolean bold, boolean italic) {
        // A 54-byte head table; offsets not written here, including the timestamp fields, stay
        // zero.
        byte[] t = new byte[54];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putInt(4, 0x00010000);
        b.putInt(8, 0); // checkSumAdjustment
        // 0x5F0F3CF5 is the fixed magic number the TrueType head table requires.
        b.putInt(12, 0x5F0F3CF5);
        b.putShort(16, (short) 0x000B);
        // unitsPerEm of 1000 matches the scale applied in build.
        b.putShort(18, (short) 1000);
        b.putShort(36, (short) xMin);
        b.putShort(38, (short) yMin);
        b.putShort(40, (short) xMax);
        b.putShort(42, (short) yMax);
        // macStyle bit 0 is bold and bit 1 is italic.
        int macStyle = (bold ? 1 : 0) | (italic ? 2 : 0);
        b.putShort(44, (short) macStyle);
        b.putShort(46, (short) 8);  // lowestRecPPEM
        b.putShort(48, (short) 2);  // fontDirectionHint
        b.putShort(50, (short) 1);  // indexToLocFormat = 1 (long)
        b.putShort(52, (short) 0);  // glyphDataFormat
        return t;
    }

    private static byte[] buildHhea(int ascender, int descender, int advMax, int numGlyphs) {
        // A 36-byte hhea; offsets 22 to 31 stay zero, and casting to short keeps only the low 16
        // bits of each value.
        byte[] t = new byte[36];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putShort(4, (short) ascender);
        b.putShort(6, (short) descender);
        b.putShort(8, (short) 0);   // lineGap
        b.putShort(10, (short) advMax);
        b.putShort(12, (short) 0);  // minLeftSideBearing
        b.putShort(14, (short) 0);  // minRightSideBearing
        b.putShort(16, (short) 0);  // xMaxExtent
        b.putShort(18, (short) 1);  // caretSlopeRise
        b.putShort(20, (short) 0);  // caretSlopeRun
        b.putShort(32, (short) 0);  // metricDataFormat
        b.putShort(34, (short) numGlyphs);
        return t;
    }

    private static byte[] buildMaxp(int numGlyphs, int maxPoints, int maxContours) {
        // A version 1.0 maxp of 32 bytes; the composite-glyph, zone-point, storage and instruction
        // limits stay zero, as encodeGlyph writes only simple glyphs with no instructions.
        byte[] t = new byte[32];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putShort(4, (short) numGlyphs);
        b.putShort(6, (short) maxPoints);
        b.putShort(8, (short) maxContours);
        b.putShort(14, (short) 2); // maxZones
        return t;
    }

    // --- codepoint selection ---

    /**
     * A codepoint reachable in the new cmap, in order of preference: the
     * font's own Unicode mapping, then a fresh private-use slot — never
     * colliding with anything already used. Returns -1 if none is left.
     */
    private static int chooseCodepoint(PDFont font, int code, Set<Integer> used) {
        try {
            // Only a single UTF-16 unit is accepted, so multi-character mappings and characters
            // outside the BMP fall through to the private-use range.
            String u = font.toUnicode(code);
            if (u != null && u.length() == 1) {
                int c = u.charAt(0);
                // Control characters below 0x20 and 0xFFFF are refused, and a value already taken
                // by an earlier code also falls back.
                if (c >= 0x20 && c < 0xFFFF && !used.contains(c)) {
                    return c;
                }
            }
        } catch (Exception ignored) {
            // unmapped -> private-use fallback
        }
        // The fallback maps the low 13 bits of the code into the private-use area starting at
        // 0xE000. For example, code 65 gives 0xE041, and later codes wanting 0xE041 move to the
        // next free slot, wrapping within 0xE000..0xF8FF.
        int cp = 0xE000 + (code & 0x1FFF) % 0x1900;
        int probes = 0;
        // At most 0x1900 probes, the size of 0xE000..0xF8FF, so one full pass visits every slot
        // before giving up.
        while (used.contains(cp) && probes++ < 0x1900) {
            cp = cp == 0xF8FF ? 0xE000 : cp + 1;
        }
        // A full BMP private-use area leaves the code without a glyph.
        return used.contains(cp) ? -1 : cp;
    }
}
