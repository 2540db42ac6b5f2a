/*
 * Builds a minimal TrueType font from the codes a PDF font uses. For each code in ascending order,
 * build gets the font's normalized vector path and may rescale it by the font matrix. flatten
 * turns curves into polygons of on-curve points, and each glyph's contours, advance and bounding
 * box go into three lists that share an index, with slot 0 kept for an empty .notdef.
 * chooseCodepoint gives each glyph an optional cmap codepoint, which is also reported in
 * codeToEmit. The lists then feed the glyf/loca, head, hhea, maxp and hmtx builders, SfntSanitizer
 * adds cmap, name, OS/2 and post and assembles the font, and any exception yields null.
 */
package org.brarilio.tools.commons.pdf2docx;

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
 * Builds a TrueType program that contains <em>only</em> a font's used glyphs. Each glyph's outline is
 * the font's normalized vector path, flattened into straight on-curve segments; the bounding boxes are
 * computed from those outlines.
 */
final class SvgFontSubsetter {

    /** A subset TrueType program plus, for each used code that got a cmap entry, the codepoint it was emitted as. */
    record Result(byte[] sfnt, Map<Integer, Integer> codeToEmit) { }

    /** Polygon-flattening tolerance in glyph units; curves become short line segments. */
    private static final double FLATNESS = 0.3;

    private SvgFontSubsetter() {
    }

    /**
     * Returns null when no used code yields a contour or when any step throws. Otherwise glyph ids
     * 1..n follow the ascending order of the codes that have a path.
     */
    static Result build(PDFont font, PDVectorFont vfont, Set<Integer> usedCodes, String family) {
        try {
            // glyphId -> flattened contours as x,y pairs. glyphId 0 is .notdef.
            List<int[][]> glyphs = new ArrayList<>();
            List<Integer> advances = new ArrayList<>();
            List<int[]> bboxes = new ArrayList<>(); // xMin, yMin, xMax, yMax per glyph
            // The .notdef slot has no contours, a 500 advance and a zero box, so the first real
            // glyph gets id 1.
            glyphs.add(new int[0][]);
            advances.add(500);
            bboxes.add(new int[] {0, 0, 0, 0});

            Map<Integer, Integer> codeToEmit = new HashMap<>(); // document code -> emitted codepoint
            TreeMap<Integer, Integer> cmapMap = new TreeMap<>(); // codepoint -> glyphId
            Set<Integer> usedCp = new HashSet<>();
            // Scale normalized coordinates by the font matrix's x scale (relative to a 1000-unit em).
            double emScale;
            try {
                // A matrix x scale of 0.002 gives 2.0, so outlines are doubled; the usual 0.001
                // gives 1.0.
                emScale = font.getFontMatrix().getScaleX() * 1000.0;
            } catch (Exception e) {
                emScale = 1.0;
            }
            // The transform is used only for a factor strictly between 0.01 and 100 that differs
            // from 1 by more than 0.001. A factor of 1.0005 or 150 leaves the paths unscaled.
            AffineTransform emXform = (emScale > 0.01 && emScale < 100 && Math.abs(emScale - 1.0) > 0.001)
                    ? AffineTransform.getScaleInstance(emScale, emScale) : null;
            // Sorting makes glyph ids and the private-use fallback slots come out in the same
            // order for the same set of codes.
            List<Integer> codes = new ArrayList<>(usedCodes);
            Collections.sort(codes);
            int realOutlines = 0;
            for (int code : codes) {
                GeneralPath gp;
                try {
                    gp = vfont.getNormalizedPath(code);
                } catch (Exception e) {
                    gp = null;
                }
                // A code whose path lookup returns null or throws gets no glyph and no cmap entry.
                if (gp == null) {
                    continue; // no outline for this code
                }
                if (emXform != null) {
                    // The clone is transformed, so the path object returned by getNormalizedPath
                    // stays unchanged.
                    gp = (GeneralPath) gp.clone();
                    gp.transform(emXform);
                }
                int[][] contours = flatten(gp);
                // A path that flattens to nothing still becomes an empty glyph with a cmap entry;
                // only glyphs with contours are counted here.
                if (contours.length > 0) {
                    realOutlines++;
                }
                // This check caps glyphs.size(), and so numGlyphs, at 0xFFFF, which fits the
                // 16-bit glyph-count fields.
                if (glyphs.size() >= 0xFFFF) {
                    break; // TrueType glyph-count ceiling
                }
                int adv;
                try {
                    // A negative width is clamped to 0, and a lookup that throws falls back to
                    // 500.
                    adv = Math.max(0, Math.round(font.getWidth(code)));
                } catch (Exception e) {
                    adv = 500;
                }
                int gid = glyphs.size();
                glyphs.add(contours);
                advances.add(adv);
                bboxes.add(contours.length == 0 ? new int[] {0, 0, 0, 0} : bbox(contours));
                // usedCp holds the codepoints of earlier codes, so each codepoint maps to one
                // glyph. When the result is -1, the glyph has no cmap entry and no codeToEmit
                // entry.
                int cp = chooseCodepoint(font, code, usedCp);
                if (cp >= 0) {
                    usedCp.add(cp);
                    codeToEmit.put(code, cp);
                    cmapMap.put(cp, gid);
                }
            }
            // Codes may have been mapped, but if no glyph has any contour the font is not built.
            if (realOutlines == 0) {
                return null;
            }

            // glyf + loca (long format). glyphIndex: 0 = .notdef, then built glyphs.
            int numGlyphs = glyphs.size();
            // loca gets one entry per glyph plus a final entry; buildGlyf fills it with byte
            // offsets.
            int[] loca = new int[numGlyphs + 1];
            byte[] glyf = buildGlyf(glyphs, bboxes, loca);

            // Aggregate metrics for head/hhea/maxp.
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
                    // Each point takes an x and a y in the contour array.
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
                // A zero ascent or descent counts as unset, and the 800/-200 defaults stay.
                if (d.getAscent() != 0) {
                    ascender = Math.round(d.getAscent());
                }
                if (d.getDescent() != 0) {
                    descender = Math.round(d.getDescent());
                }
                // Bold comes from the ForceBold flag or a weight of 600 or more; italic comes from
                // any nonzero italic angle.
                bold = d.isForceBold() || d.getFontWeight() >= 600;
                italic = d.getItalicAngle() != 0;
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
            // 0x00010000 is the sfnt version tag for TrueType outlines.
            byte[] sfnt = SfntSanitizer.assemble(tables, 0x00010000);
            return new Result(sfnt, codeToEmit);
        } catch (Exception e) {
            return null;
        }
    }

    // ── outline flattening ───────────────────────────────────────────────────

    /** Flatten a PDF glyph path into TrueType contours (consecutive runs of on-curve int points). */
    private static int[][] flatten(GeneralPath gp) {
        List<int[]> contours = new ArrayList<>();
        List<Integer> cur = null;
        double[] c = new double[6];
        // Because a flatness is given, the iterator yields only MOVETO, LINETO and CLOSE segments,
        // with curves already broken into lines within FLATNESS units.
        for (PathIterator it = gp.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            switch (type) {
                case PathIterator.SEG_MOVETO -> {
                    // A MOVETO ends any open contour even without a CLOSE before it.
                    cur = closeContour(contours, cur);
                    cur = new ArrayList<>();
                    cur.add((int) Math.round(c[0]));
                    cur.add((int) Math.round(c[1]));
                }
                case PathIterator.SEG_LINETO -> {
                    // A LINETO that comes before any MOVETO has no contour to join and is dropped.
                    if (cur != null) {
                        cur.add((int) Math.round(c[0]));
                        cur.add((int) Math.round(c[1]));
                    }
                }
                case PathIterator.SEG_CLOSE -> cur = closeContour(contours, cur);
                default -> {
                    // flattened — no QUADTO / CUBICTO
                }
            }
        }
        // This commits a trailing contour that was never closed; the returned null is not needed
        // here.
        closeContour(contours, cur);
        return contours.toArray(new int[0][]);
    }

    /**
     * Keeps a contour only if it still has at least 3 points after a repeated closing point is
     * removed, and always returns null so callers reset cur. For example, (0,0) (10,0) (10,10)
     * (0,0) is 8 ints, trims to 6 and is kept as a triangle, while a 2-point contour is dropped.
     */
    private static List<Integer> closeContour(List<int[]> contours, List<Integer> cur) {
        if (cur != null && cur.size() >= 4) {
            // Drop a closing point that repeats the first point.
            int n = cur.size();
            if (n >= 6 && cur.get(0).equals(cur.get(n - 2)) && cur.get(1).equals(cur.get(n - 1))) {
                // subList is a view, and its values are copied into a fresh int array below.
                cur = cur.subList(0, n - 2);
            }
            if (cur.size() >= 6) { // at least 3 points remain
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
     * Callers pass only non-empty contour sets, so every sentinel is replaced by a real
     * coordinate.
     */
    private static int[] bbox(int[][] contours) {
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
        return new int[] {xMin, yMin, xMax, yMax};
    }

    // ── table builders ───────────────────────────────────────────────────────

    private static byte[] buildGlyf(List<int[][]> glyphs, List<int[]> bboxes, int[] loca) throws Exception {
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        for (int g = 0; g < glyphs.size(); g++) {
            // An empty glyph gets the same offset as the next one, so loca marks it with zero
            // length.
            loca[g] = glyf.size();
            byte[] entry = encodeGlyph(glyphs.get(g), bboxes.get(g));
            glyf.write(entry);
            // Each glyph is padded to an even length, so every offset written to loca is even.
            if ((glyf.size() & 1) != 0) {
                glyf.write(0);
            }
        }
        // The final loca entry is the total glyf length, which closes the last glyph's range.
        loca[glyphs.size()] = glyf.size();
        return glyf.toByteArray();
    }

    private static byte[] encodeGlyph(int[][] contours, int[] bb) throws Exception {
        if (contours.length == 0) {
            return new byte[0]; // .notdef / empty
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        // Simple-glyph header: the contour count, then the bounding box as signed 16-bit values.
        o.writeShort(contours.length);
        o.writeShort(bb[0]);
        o.writeShort(bb[1]);
        o.writeShort(bb[2]);
        o.writeShort(bb[3]);
        // endPtsOfContours holds cumulative last-point indices. Contours of 4 and 3 points give 3
        // and 6.
        int endPt = 0;
        for (int[] ct : contours) {
            endPt += ct.length / 2;
            o.writeShort(endPt - 1);
        }
        o.writeShort(0); // instruction length
        int totalPts = endPt;
        for (int p = 0; p < totalPts; p++) {
            // The short-vector and same/repeat bits are left clear, so every x and y is read as a
            // signed 16-bit delta.
            o.writeByte(0x01); // on-curve, full int16 deltas
        }
        // x deltas chain across all contours starting from 0. Points with x = 100 then 40 write
        // 100 and -60.
        int prev = 0;
        for (int[] ct : contours) {
            for (int k = 0; k < ct.length; k += 2) {
                o.writeShort(ct[k] - prev);
                prev = ct[k];
            }
        }
        // The y deltas restart from 0 because the y stream is separate from the x stream.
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
        // Long-format loca uses 4-byte offsets, which matches the indexToLocFormat of 1 written in
        // head.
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
            // Every glyph gets a full advance and lsb pair, which matches numberOfHMetrics =
            // numGlyphs in hhea. The lsb is the glyph's xMin, 0 for empty glyphs.
            b.putShort(g * 4, (short) advances.get(g).intValue());
            b.putShort(g * 4 + 2, (short) bboxes.get(g)[0]); // lsb = xMin
        }
        return t;
    }

    private static byte[] buildHead(int xMin, int yMin, int xMax, int yMax, boolean bold, boolean italic) {
        // The checksum adjustment at offset 8 and the date fields (offsets 20 to 35) stay zero.
        // The box written at offsets 36 to 42 is the aggregate from build.
        byte[] t = new byte[54];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putInt(4, 0x00010000);
        b.putInt(8, 0);
        b.putInt(12, 0x5F0F3CF5); // magic
        b.putShort(16, (short) 0x000B);
        b.putShort(18, (short) 1000); // unitsPerEm
        b.putShort(36, (short) xMin);
        b.putShort(38, (short) yMin);
        b.putShort(40, (short) xMax);
        b.putShort(42, (short) yMax);
        int macStyle = (bold ? 0x1 : 0) | (italic ? 0x2 : 0);
        b.putShort(44, (short) macStyle);
        // lowestRecPPEM 8 and fontDirectionHint 2, followed by indexToLocFormat and
        // glyphDataFormat 0.
        b.putShort(46, (short) 8);
        b.putShort(48, (short) 2);
        b.putShort(50, (short) 1); // long loca
        b.putShort(52, (short) 0);
        return t;
    }

    private static byte[] buildHhea(int ascender, int descender, int advMax, int numGlyphs) {
        // lineGap and the minimum-bearing and extent fields stay zero. A caret rise of 1 with a
        // run of 0 gives an upright caret, and the hmtx entry count at offset 34 equals the glyph
        // count.
        byte[] t = new byte[36];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putShort(4, (short) ascender);
        b.putShort(6, (short) descender);
        b.putShort(8, (short) 0);
        b.putShort(10, (short) advMax);
        b.putShort(12, (short) 0);
        b.putShort(14, (short) 0);
        b.putShort(16, (short) 0);
        b.putShort(18, (short) 1);
        b.putShort(20, (short) 0);
        b.putShort(32, (short) 0);
        b.putShort(34, (short) numGlyphs);
        return t;
    }

    private static byte[] buildMaxp(int numGlyphs, int maxPoints, int maxContours) {
        // A 32-byte version 1.0 maxp. Fields not written here stay zero.
        byte[] t = new byte[32];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);
        b.putShort(4, (short) numGlyphs);
        b.putShort(6, (short) maxPoints);
        b.putShort(8, (short) maxContours);
        b.putShort(14, (short) 2); // maxComponentDepth
        return t;
    }

    /**
     * Choose the codepoint a used code is emitted as: its single-char Unicode text when that is usable
     * and not yet taken, -1 (no cmap entry) when it has other text, and otherwise a free private-use
     * slot derived from the code.
     */
    private static int chooseCodepoint(PDFont font, int code, Set<Integer> used) {
        try {
            String u = GlyphTextResolver.resolve(font, code);
            if (u != null && u.length() == 1) {
                int c = u.charAt(0);
                // Only a character from 0x20 up to 0xFFFE that is still free is used directly. A
                // tab, for example, fails this test and then gets -1 from the check below, because
                // its text is not empty.
                if (c >= 0x20 && c < 0xFFFF && !used.contains(c)) {
                    return c;
                }
            }
            // Multi-character text such as "fi", or a taken or control character, means no cmap
            // entry at all, not a private-use slot.
            if (u != null && !u.isEmpty()) {
                return -1; // text that can't serve as the codepoint: leave unmapped
            }
        } catch (Exception e) {
            // fall through to the private-use fallback
        }
        // A code of 0x2005 maps to 0xE005; the probe moves upward past taken slots, wrapping
        // within U+E000..U+F8FF, and -1 is returned when that area is full.
        int cp = 0xE000 + (code & 0x1FFF) % 0x1900;
        // The area U+E000..U+F8FF has 0x1900 slots, so this many probes check every slot once
        // before -1 is returned.
        int probes = 0;
        while (used.contains(cp) && probes++ < 0x1900) {
            cp = cp == 0xF8FF ? 0xE000 : cp + 1;
        }
        return used.contains(cp) ? -1 : cp;
    }
}
