/*
 * Builds a minimal TrueType font from the vector outlines of only the character codes a PDF font
 * actually used, plus a map from each source code to the codepoint the new font assigns it.
 * `build` walks the codes in ascending order. For each code it flattens the normalized outline
 * into integer polygons through `flatten` and `closeContour`, records the advance width and
 * bounding box, and picks a codepoint with `chooseCodepoint`. `buildGlyf` then fills the glyph
 * offsets that `buildLoca` serializes. The `head`, `hhea`, `maxp` and `hmtx` builders and the
 * `SfntSanitizer` tables are collected and assembled into one binary. Any exception, or a subset
 * with no non-empty outline, yields `null`.
 */
package org.brarilio.tools.commons.pdf2pptx;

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
 * Builds font binaries covering only the codes that were actually used.
 *
 * <p>Takes the <b>vector outlines</b> of only the used glyphs and synthesizes a
 * <b>minimal TrueType</b> font containing just those glyphs, at 1000 units-per-em.</p>
 *
 * <p>The binary is an SFNT (cmap + glyf/loca + hmtx/metrics + name/OS2 + post).
 * Returns the bytes plus the source code → emit codepoint map.</p>
 */
final class FontSubsetter {

    /** Flatness used when flattening outline curves into line segments. */
    private static final double FLATNESS = 0.3;

    private FontSubsetter() {
    }

    /**
     * A built subset: the TrueType binary and the source-code -> emit-codepoint map.
     */
    record Result(byte[] sfnt, Map<Integer, Integer> codeToEmit) {
    }

    /**
     * @param usedCodes every code to include in the subset
     * @param family    the family name written to the name table
     * @return subset result, or {@code null} when the font cannot be subset
     *         (no usable outlines)
     */
    static Result build(PDFont font, PDVectorFont vfont, Set<Integer> usedCodes, String family) {
        // Any exception while building, even in the table writers, makes the whole subset
        // unavailable, so `build` returns `null` rather than a partial font.
        try {
            // These three lists stay parallel and are indexed by glyph id; each glyph is an array
            // of contours, and each contour is a flat x,y,x,y array in 1000-unit glyph space.
            List<int[][]> glyphs = new ArrayList<>();
            List<Integer> advances = new ArrayList<>();
            List<int[]> bboxes = new ArrayList<>();
            // glyph 0 = .notdef (empty)
            glyphs.add(new int[0][]);
            advances.add(500);
            bboxes.add(new int[]{0, 0, 0, 0});

            Map<Integer, Integer> codeToEmit = new HashMap<>();
            TreeMap<Integer, Integer> cmapMap = new TreeMap<>(); // emit codepoint -> gid
            Set<Integer> usedCp = new HashSet<>();

            // Sorting fixes glyph ids and the order in which codepoint collisions are resolved, so
            // the same code set always yields the same font; for codes {65, 3}, code 3 gets gid 1.
            List<Integer> codes = new ArrayList<>(usedCodes);
            Collections.sort(codes);
            int realOutlines = 0;
            for (int code : codes) {
                GeneralPath gp;
                try {
                    // A code whose outline lookup throws or returns `null` gets no glyph and no
                    // `codeToEmit` entry, so callers must expect codes missing from the result
                    // map.
                    gp = vfont.getNormalizedPath(code);
                } catch (Exception e) {
                    gp = null;
                }
                if (gp == null) {
                    continue; // no outline -> not drawable, leave out
                }
                int[][] contours = flatten(gp);
                // A path that flattens to no contours, such as a space, still gets a glyph and a
                // codepoint, but it does not count toward the drawable-outline test below.
                if (contours.length > 0) {
                    realOutlines++;
                }
                // The glyph count is written as an unsigned 16-bit value in `maxp` and `hhea`, so
                // glyphs stop being added once 65535 exist.
                if (glyphs.size() >= 65535) {
                    break;
                }
                int adv;
                try {
                    // Negative widths clamp to 0, and a failing width lookup falls back to the
                    // same 500 used for `.notdef`.
                    adv = Math.max(0, Math.round(font.getWidth(code)));
                } catch (Exception e) {
                    adv = 500;
                }
                // The gid is read before adding, so it equals the new entry's index in all three
                // parallel lists.
                int gid = glyphs.size();
                glyphs.add(contours);
                advances.add(adv);
                bboxes.add(contours.length == 0 ? new int[]{0, 0, 0, 0} : bbox(contours));

                // Passing the taken set guarantees that no two codes share a codepoint, so each
                // `cmapMap` key points at exactly one gid.
                int cp = chooseCodepoint(font, code, usedCp);
                usedCp.add(cp);
                codeToEmit.put(code, cp);
                cmapMap.put(cp, gid);
            }
            if (realOutlines == 0) {
                return null; // nothing drawable
            }

            int numGlyphs = glyphs.size();
            // There is one more offset than glyphs: the last holds the end of `glyf`, so glyph g
            // spans `loca[g]` to `loca[g+1]`.
            int[] loca = new int[numGlyphs + 1];
            byte[] glyf = buildGlyf(glyphs, bboxes, loca);

            // Starting the extremes at 0 and skipping `.notdef` means the font box always contains
            // the origin; if every glyph sits above the baseline with lowest y 20, `yMin` still
            // stays 0.
            int xMin = 0, yMin = 0, xMax = 0, yMax = 0, maxPts = 0, maxContours = 0, advMax = 0;
            for (int g = 1; g < numGlyphs; g++) {
                int[] bb = bboxes.get(g);
                xMin = Math.min(xMin, bb[0]);
                yMin = Math.min(yMin, bb[1]);
                xMax = Math.max(xMax, bb[2]);
                yMax = Math.max(yMax, bb[3]);
                advMax = Math.max(advMax, advances.get(g));
                int pts = 0;
                for (int[] c : glyphs.get(g)) {
                    pts += c.length / 2;
                }
                maxPts = Math.max(maxPts, pts);
                maxContours = Math.max(maxContours, glyphs.get(g).length);
            }

            PDFontDescriptor d = font.getFontDescriptor();
            int ascender = 800;
            int descender = -200;
            boolean bold = false;
            boolean italic = false;
            if (d != null) {
                // A zero ascent or descent is treated as absent, keeping the 800/-200 defaults
                // rather than writing a zero-height line.
                if (d.getAscent() != 0f) {
                    ascender = Math.round(d.getAscent());
                }
                if (d.getDescent() != 0f) {
                    descender = Math.round(d.getDescent());
                }
                // A weight of 600 or more counts as bold, and any nonzero italic angle counts as
                // italic.
                bold = d.isForceBold() || d.getFontWeight() >= 600f;
                italic = d.getItalicAngle() != 0f;
            }

            Map<String, byte[]> tables = new LinkedHashMap<>();
            tables.put("glyf", glyf);
            tables.put("loca", buildLoca(loca));
            tables.put("head", buildHead(xMin, yMin, xMax, yMax, bold, italic));
            tables.put("hhea", buildHhea(ascender, descender, advMax, numGlyphs));
            tables.put("maxp", buildMaxp(numGlyphs, maxPts, maxContours));
            tables.put("hmtx", buildHmtx(advances, bboxes));
            tables.put("cmap", SfntSanitizer.buildCmapTable(cmapMap));
            tables.put("name", SfntSanitizer.buildName(family));
            tables.put("OS/2", SfntSanitizer.buildOS2(1000, ascender, descender, 0, yMax, yMin, bold, italic));
            tables.put("post", SfntSanitizer.buildPost());

            // 0x00010000 is the sfnt version tag for TrueType outlines, which matches the
            // `glyf`/`loca` tables built here.
            byte[] sfnt = SfntSanitizer.assemble(tables, 0x00010000);
            return new Result(sfnt, codeToEmit);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- outline flattening (normalized path -> integer polygon contours) ---------------

    private static int[][] flatten(GeneralPath gp) {
        List<int[]> contours = new ArrayList<>();
        List<Integer> cur = null;
        double[] c = new double[6];
        // The flattening iterator replaces curves with line segments within 0.3 units, so only
        // move, line and close segments reach the switch.
        PathIterator it = gp.getPathIterator(null, FLATNESS);
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            switch (type) {
                case PathIterator.SEG_MOVETO -> {
                    // A new move implicitly ends the previous subpath, since PDF outlines may omit
                    // an explicit close before the next contour.
                    cur = closeContour(contours, cur);
                    cur = new ArrayList<>();
                    cur.add((int) Math.round(c[0]));
                    cur.add((int) Math.round(c[1]));
                }
                case PathIterator.SEG_LINETO -> {
                    // A line that arrives before any move has no contour to extend and is dropped.
                    if (cur != null) {
                        cur.add((int) Math.round(c[0]));
                        cur.add((int) Math.round(c[1]));
                    }
                }
                case PathIterator.SEG_CLOSE -> cur = closeContour(contours, cur);
                default -> {
                    // flatness path iterator never emits curve segments
                }
            }
            it.next();
        }
        // This flushes a final subpath that ended without an explicit close.
        closeContour(contours, cur);
        return contours.toArray(new int[0][]);
    }

    /**
     * The method always returns `null`, so assigning its result resets the caller's current
     * contour.
     */
    private static List<Integer> closeContour(List<int[]> contours, List<Integer> cur) {
        if (cur != null && cur.size() >= 4) {
            // drop a trailing duplicate of the start point
            int n = cur.size();
            // For [0,0, 10,0, 10,10, 0,0], the repeated start pair is dropped, leaving a triangle
            // of 3 points; TrueType closes contours implicitly.
            if (n >= 6 && cur.get(0).equals(cur.get(n - 2)) && cur.get(1).equals(cur.get(n - 1))) {
                cur = cur.subList(0, n - 2);
            }
            // Contours with fewer than 3 distinct points after trimming enclose no area and are
            // discarded.
            if (cur.size() >= 6) { // need >= 3 points
                int[] arr = new int[cur.size()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = cur.get(i);
                }
                contours.add(arr);
            }
        }
        return null;
    }

    private static int[] bbox(int[][] contours) {
        // This is only called with non-empty contours, so the sentinel extremes are always
        // replaced by real coordinates.
        int xMin = Integer.MAX_VALUE;
        int yMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        int yMax = Integer.MIN_VALUE;
        for (int[] ct : contours) {
            for (int k = 0; k < ct.length; k += 2) {
                xMin = Math.min(xMin, ct[k]);
                xMax = Math.max(xMax, ct[k]);
                yMin = Math.min(yMin, ct[k + 1]);
                yMax = Math.max(yMax, ct[k + 1]);
            }
        }
        return new int[]{xMin, yMin, xMax, yMax};
    }

    // ---- glyf / loca -----------------------------------------------------------------

    private static byte[] buildGlyf(List<int[][]> glyphs, List<int[]> bboxes, int[] loca) throws Exception {
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        for (int g = 0; g < glyphs.size(); g++) {
            // An empty glyph writes no bytes, so its offset equals the next one, which is how
            // TrueType marks a glyph without outline.
            loca[g] = glyf.size();
            byte[] entry = encodeGlyph(glyphs.get(g), bboxes.get(g));
            glyf.write(entry);
            // Each glyph is padded to an even length, keeping every offset 2-byte aligned.
            if ((glyf.size() & 1) != 0) {
                glyf.write(0); // 2-byte align
            }
        }
        loca[glyphs.size()] = glyf.size();
        return glyf.toByteArray();
    }

    /**
     * This writes the simple-glyph layout: contour count and box, the last point index of each
     * contour, zero instruction bytes, one flag per point, then all x deltas and then all y
     * deltas.
     */
    private static byte[] encodeGlyph(int[][] contours, int[] bb) throws Exception {
        if (contours.length == 0) {
            return new byte[0]; // empty glyph (e.g. .notdef / space)
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeShort(contours.length);
        o.writeShort(bb[0]);
        o.writeShort(bb[1]);
        o.writeShort(bb[2]);
        o.writeShort(bb[3]);
        int endPt = 0;
        for (int[] ct : contours) {
            // End points are cumulative last indices; contours of 3 and 4 points give 2 and 6.
            endPt += ct.length / 2;
            o.writeShort(endPt - 1);
        }
        o.writeShort(0); // instructionLength

        int totalPts = endPt;
        for (int p = 0; p < totalPts; p++) {
            // Only the on-curve bit is set, so each x and y is a signed 16-bit delta; flattened
            // polygons need no off-curve points.
            o.writeByte(0x01); // ON_CURVE, full 2-byte x/y
        }
        int prev = 0;
        for (int[] ct : contours) {
            for (int k = 0; k < ct.length; k += 2) {
                // Deltas run across contour boundaries starting from 0; x values 10, 40, 25 are
                // written as 10, 30, -15.
                o.writeShort(ct[k] - prev);
                prev = ct[k];
            }
        }
        prev = 0;
        for (int[] ct : contours) {
            for (int k = 1; k < ct.length; k += 2) {
                o.writeShort(ct[k] - prev);
                prev = ct[k];
            }
        }
        return bos.toByteArray();
    }

    private static byte[] buildLoca(int[] loca) {
        // Offsets are written in the 4-byte long format, matching `indexToLocFormat` 1 in `head`.
        byte[] t = new byte[loca.length * 4];
        ByteBuffer b = ByteBuffer.wrap(t);
        for (int i = 0; i < loca.length; i++) {
            b.putInt(i * 4, loca[i]);
        }
        return t;
    }

    private static byte[] buildHmtx(List<Integer> advances, List<int[]> bboxes) {
        int n = advances.size();
        byte[] t = new byte[n * 4];
        ByteBuffer b = ByteBuffer.wrap(t);
        for (int g = 0; g < n; g++) {
            // Each glyph gets a full advance/left-side-bearing pair, with the bearing taken as the
            // bbox x minimum, which is 0 for empty glyphs.
            b.putShort(g * 4, (short) (int) advances.get(g));
            b.putShort(g * 4 + 2, (short) bboxes.get(g)[0]);
        }
        return t;
    }

    // ---- head / hhea / maxp ----------------------------------------------------------

    private static byte[] buildHead(int xMin, int yMin, int xMax, int yMax, boolean bold, boolean italic) {
        // Fields not written, including the created and modified timestamps at offsets 20–35,
        // remain zero.
        byte[] t = new byte[54];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);   // version
        b.putInt(4, 0x00010000);   // fontRevision
        b.putInt(8, 0);            // checkSumAdjustment
        b.putInt(12, 0x5F0F3CF5);  // magicNumber
        b.putShort(16, (short) 0x000B); // flags
        b.putShort(18, (short) 1000);   // unitsPerEm
        b.putShort(36, (short) xMin);
        b.putShort(38, (short) yMin);
        b.putShort(40, (short) xMax);
        b.putShort(42, (short) yMax);
        // Bit 0 of `macStyle` means bold and bit 1 means italic.
        int macStyle = (bold ? 1 : 0) | (italic ? 2 : 0);
        b.putShort(44, (short) macStyle);
        b.putShort(46, (short) 8);   // lowestRecPPEM
        b.putShort(48, (short) 2);   // fontDirectionHint
        b.putShort(50, (short) 1);   // indexToLocFormat = long
        b.putShort(52, (short) 0);   // glyphDataFormat
        return t;
    }

    private static byte[] buildHhea(int ascender, int descender, int advMax, int numGlyphs) {
        // The reserved words at offsets 22–31 stay zero.
        byte[] t = new byte[36];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putShort(4, (short) ascender);
        b.putShort(6, (short) descender);
        b.putShort(8, (short) 0);             // lineGap
        b.putShort(10, (short) advMax);       // advanceWidthMax
        b.putShort(12, (short) 0);            // minLeftSideBearing
        b.putShort(14, (short) 0);            // minRightSideBearing
        b.putShort(16, (short) 0);            // xMaxExtent
        b.putShort(18, (short) 1);            // caretSlopeRise
        b.putShort(20, (short) 0);            // caretSlopeRun
        b.putShort(32, (short) 0);            // metricDataFormat
        // This count must equal the number of pairs `buildHmtx` writes, which is one per glyph.
        b.putShort(34, (short) numGlyphs);    // numberOfHMetrics == numGlyphs
        return t;
    }

    private static byte[] buildMaxp(int numGlyphs, int maxPoints, int maxContours) {
        // This is the version 1.0 `maxp` layout; limits other than points, contours and zones stay
        // zero.
        byte[] t = new byte[32];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putShort(4, (short) numGlyphs);
        b.putShort(6, (short) maxPoints);
        b.putShort(8, (short) maxContours);
        b.putShort(14, (short) 2); // maxZones
        return t;
    }

    /** The emit codepoint for a source code: its true Unicode when free, else a PUA slot. */
    private static int chooseCodepoint(PDFont font, int code, Set<Integer> used) {
        try {
            String u = font.toUnicode(code);
            // Only mappings that are a single UTF-16 unit are reused; ligature text or surrogate
            // pairs go to the Private Use Area.
            if (u != null && u.length() == 1) {
                int c = u.charAt(0);
                // >= 32 skips the C0 controls
                if (c >= 32 && c < 0xFFFF && !used.contains(c)) {
                    return c;
                }
            }
        } catch (Exception e) {
            // fall through to PUA
        }
        // The low 13 bits map into U+E000 to U+F8FF, so code 0x2041 becomes 0xE041. On a collision
        // it probes upward to the next free slot, wrapping within that area; once it is full it
        // continues in the supplementary Private Use Area from U+F0000.
        int cp = 0xE000 + (code & 0x1FFF) % 0x1900;
        for (int n = 0; used.contains(cp); n++) {
            cp = n < 0x18FF ? (cp == 0xF8FF ? 0xE000 : cp + 1) : 0xF0000 + n - 0x18FF;
        }
        return cp;
    }
}
