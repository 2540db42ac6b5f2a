package org.brarilio.tools.commons.pdf2docx;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.brarilio.tools.commons.text.GlyphVariants;

/**
 * Rebuilds a glyf-based sfnt (TrueType-flavored) font from a PDF font by drawing every
 * glyph outline with PDFBox's {@code getNormalizedPath}, flattening the curves and
 * re-emitting the contours as on-curve TrueType points.
 * <p>
 * The glyph list carries its own empty {@code .notdef}; every PDF code with an outline
 * gets its own glyph, bound in the cmap either to its resolved Unicode character or to
 * a private-use code point.
 */
final class CffFontRebuilder {

    /**
     * {@link #build} result: the rebuilt sfnt bytes plus the PDF-code to emitted-unicode
     * map. Accessed via the generated {@code sfnt()} / {@code codeToEmit()} accessors.
     */
    record Result(byte[] sfnt, java.util.Map<Integer, Integer> codeToEmit) { }

    /** Curve flattening tolerance in glyph units. */
    private static final double FLATNESS = 0.3;

    private CffFontRebuilder() {
    }

    /**
     * Rebuilds the font. {@code font} supplies advances/Unicode/FontMatrix, {@code vfont}
     * supplies the (normalized, font-space) glyph paths. Returns the sfnt bytes plus
     * the PDF code to emitted-codepoint map, or {@code null}.
     */
    static Result build(PDFont font, PDVectorFont vfont) {
        return build(font, vfont, 256, null);
    }

    /**
     * Rebuilds the font. {@code codeLimit} bounds the codes iterated; above 256 a Type0
     * font's codes are filtered by {@code codeToGID()}. {@code family} names the font.
     */
    static Result build(PDFont font, PDVectorFont vfont, int codeLimit, String family) {
        return build(font, vfont, codeLimit, family, null, null);
    }

    /** Variant with explicit per-slot bold/italic. */
    static Result build(PDFont font, PDVectorFont vfont, int codeLimit, String family,
            Boolean slotBold, Boolean slotItalic) {
        return build(font, vfont, codeLimit, family, slotBold, slotItalic, null);
    }

    /** Variant that also receives the page font set for resolving codes the font itself cannot map. */
    static Result build(PDFont font, PDVectorFont vfont, int codeLimit, String family,
            Boolean slotBold, Boolean slotItalic, List<PDFont> siblings) {
        try {
            List<int[][]> glyphs = new ArrayList<>();
            List<Integer> advances = new ArrayList<>();
            List<int[]> bboxes = new ArrayList<>();
            // Non-1000-unit fonts: compose the FontMatrix with the 1000 factor
            // so the rebuilt glyphs land in the sfnt's 1000-upem space.
            double emScale = 1;
            try {
                double s = font.getFontMatrix().getScaleX() * 1000;
                // Only a per-em scale between 0.05 and 20 that differs from 1 is applied, so a
                // degenerate or absurd matrix leaves glyphs unscaled. For example, a FontMatrix
                // scaleX of 0.002 gives s = 2, which doubles every coordinate.
                if (s > 0.05 && s < 20 && Math.abs(s - 1) > 1e-4) {
                    emScale = s;
                }
            } catch (Exception ignored) {
                // no usable matrix - keep the 1000-unit default
            }
            // glyph 0 = .notdef
            glyphs.add(new int[0][]);
            // The .notdef slot has no outline, a 500 advance and a zero bbox, so real glyphs start
            // at gid 1.
            advances.add(500);
            bboxes.add(new int[] {0, 0, 0, 0});

            java.util.Map<Integer, Integer> codeToEmit = new java.util.HashMap<>();
            java.util.TreeMap<Integer, Integer> cmapMap = new java.util.TreeMap<>();
            // Code points already bound, so two codes resolving to one char do not collide.
            java.util.Set<Integer> usedCp = new java.util.HashSet<>();
            // Composite fonts beyond the 1-byte range: codes without a glyph id are skipped.
            PDType0Font t0 = (codeLimit > 256 && font instanceof PDType0Font t) ? t : null;
            // .notdef shape (outline at code 0). Another code drawing the identical shape
            // is a .notdef stub and is not rebuilt as a glyph of its own.
            int[][] notdefFallbackShape = null;
            // Composite fonts skip the .notdef shape probe, because their code 0 is not guaranteed
            // to be the .notdef outline.
            if (t0 == null) {
                try {
                    GeneralPath gp0 = vfont.getNormalizedPath(0);
                    if (gp0 != null) {
                        if (emScale != 1) {
                            gp0 = new GeneralPath(gp0);
                            // This scale must match the one applied to regular glyphs, or the
                            // deepEquals stub check below never matches.
                            gp0.transform(java.awt.geom.AffineTransform.getScaleInstance(emScale, emScale));
                        }
                        int[][] c0 = flatten(gp0);
                        if (c0.length > 0) {
                            notdefFallbackShape = c0;
                        }
                    }
                } catch (Exception ignored) {
                    // no .notdef outline known
                }
            }
            // Iteration order: simple fonts offer plain forms before their variants;
            // composite fonts keep numeric code order.
            int[] order = new int[codeLimit];
            if (t0 == null) {
                java.util.List<Integer> all = new java.util.ArrayList<>(codeLimit);
                for (int code = 0; code < codeLimit; code++) {
                    all.add(code);
                }
                // The code at each index is read back below, so plainFirst must return a list as
                // long as codeLimit, holding each code once.
                java.util.List<Integer> plainFirst = GlyphVariants.plainFirst(font, all);
                for (int k = 0; k < codeLimit; k++) {
                    order[k] = plainFirst.get(k);
                }
            }
            else {
                for (int k = 0; k < codeLimit; k++) {
                    order[k] = k;
                }
            }
            for (int code : order) {
                if (t0 != null) {
                    // A Type0 code with no glyph id has no outline to rebuild.
                    int gid;
                    try {
                        gid = t0.codeToGID(code);
                    } catch (Exception e) {
                        gid = 0;
                    }
                    // Gid 0 and failed lookups are both treated as having no glyph.
                    if (gid <= 0) {
                        continue;
                    }
                }
                GeneralPath gp;
                try {
                    gp = vfont.getNormalizedPath(code);
                } catch (Exception e) {
                    continue;
                }
                if (gp == null) {
                    continue;
                }
                if (emScale != 1) {
                    gp = new GeneralPath(gp);
                    gp.transform(java.awt.geom.AffineTransform.getScaleInstance(emScale, emScale));
                }
                int[][] contours = flatten(gp);
                if (contours.length == 0) {
                    continue;
                }
                // Code 0 itself is kept even though it matches the stub shape by definition.
                if (notdefFallbackShape != null && code != 0 && Arrays.deepEquals(contours, notdefFallbackShape)) {
                    continue;
                }
                // Stopping at 0xFFFF leaves one slot for the space glyph, and keeps numGlyphs
                // within maxp's unsigned 16-bit field.
                if (glyphs.size() >= 0xFFFF) {
                    break;
                }
                int adv;
                try {
                    // Widths are taken as already being in 1000-unit text space and are not
                    // multiplied by emScale.
                    adv = Math.max(0, Math.round(font.getWidth(code)));
                } catch (Exception e) {
                    adv = 500;
                }
                int gid = glyphs.size();
                glyphs.add(contours);
                int[] bb = bbox(contours);
                // No usable width: fall back to the glyph's own ink width plus a nominal side bearing.
                if (adv <= 0) {
                    // For example, ink ending at x = 620 gives an advance of 670.
                    adv = bb[2] > 0 ? bb[2] + 50 : 500;
                }
                advances.add(adv);
                bboxes.add(bb);
                // Checking usedCp means the first code in iteration order claims a character,
                // which is why plain forms come first.
                int cp = chooseCodepoint(font, code, usedCp, siblings);
                // A drawn glyph is never bound to the space character; the space slot is added below.
                if (cp == ' ') {
                    cp = -1;
                }
                if (cp >= 0) {
                    usedCp.add(cp);
                    codeToEmit.put(code, cp);
                    cmapMap.put(cp, gid);
                }
            }
            // Only .notdef survived, so there is nothing to build.
            if (glyphs.size() <= 1) {
                return null;
            }
            // Add an empty space glyph when nothing is bound to ' ' yet.
            if (!cmapMap.containsKey((int) ' ') && glyphs.size() < 0xFFFF) {
                int adv = 0;
                // The space width comes from the code whose resolved text is a single space
                // (the font itself, then the page font set), else from code 32.
                int spaceCode = -1;
                // This is a linear scan over all codes, and the first code whose text is exactly "
                // " wins.
                for (int code = 0; code < codeLimit; code++) {
                    String u = null;
                    try {
                        u = GlyphTextResolver.resolve(font, code);
                    } catch (Exception ignored) {
                    }
                    if ((u == null || u.isEmpty()) && siblings != null) {
                        for (PDFont s : siblings) {
                            if (s == font) {
                                continue;
                            }
                            try {
                                String t1 = s.toUnicode(code);
                                if (t1 != null && !t1.isEmpty()) {
                                    u = t1;
                                    break;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (u != null && u.length() == 1 && u.charAt(0) == ' ') {
                        spaceCode = code;
                        break;
                    }
                }
                try {
                    adv = Math.round(font.getWidth(spaceCode >= 0 ? spaceCode : ' '));
                } catch (Exception e) {
                    adv = 0;
                }
                // Implausibly narrow space widths get a default.
                if (adv < 100) {
                    adv = 250;
                }
                int gid = glyphs.size();
                glyphs.add(new int[0][]);   // empty outline, only the advance matters
                advances.add(adv);
                bboxes.add(new int[] {0, 0, 0, 0});
                cmapMap.put((int) ' ', gid);
                // putIfAbsent keeps any mapping already stored for PDF code 32.
                codeToEmit.putIfAbsent((int) ' ', (int) ' ');
            }

            int numGlyphs = glyphs.size();
            int[] loca = new int[numGlyphs + 1];
            byte[] glyf = buildGlyf(glyphs, bboxes, loca);

            int xMin = 0;
            int yMin = 0;
            int xMax = 0;
            int yMax = 0;
            int maxPts = 0;
            int maxContours = 0;
            int advMax = 0;
            // Glyph 0 is skipped; the totals start at 0, so the font bbox always includes the
            // origin.
            for (int g = 1; g < numGlyphs; g++) {
                int[] bb = bboxes.get(g);
                xMin = Math.min(xMin, bb[0]);
                yMin = Math.min(yMin, bb[1]);
                xMax = Math.max(xMax, bb[2]);
                yMax = Math.max(yMax, bb[3]);
                advMax = Math.max(advMax, advances.get(g));
                int pts = 0;
                for (int[] c : glyphs.get(g)) {
                    // Each point is stored as two ints, x then y.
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
                if (d.getAscent() != 0) {
                    ascender = Math.round(d.getAscent());
                }
                if (d.getDescent() != 0) {
                    descender = Math.round(d.getDescent());
                }
                // A weight of 600 or more counts as bold; the slot overrides below win over the
                // descriptor.
                bold = d.isForceBold() || d.getFontWeight() >= 600;
                italic = d.getItalicAngle() != 0;
            }
            if (slotBold != null) {
                bold = slotBold;
            }
            if (slotItalic != null) {
                italic = slotItalic;
            }
            // Fixed line metrics for the rebuilt font.
            int lineAsc = 900;
            int lineDesc = -250;
            java.util.Map<String, byte[]> tables = new java.util.LinkedHashMap<>();
            tables.put("glyf", glyf);
            tables.put("loca", buildLoca(loca));
            tables.put("head", buildHead(xMin, yMin, xMax, yMax, bold, italic));
            tables.put("hhea", buildHhea(lineAsc, lineDesc, advMax, numGlyphs));
            tables.put("maxp", buildMaxp(numGlyphs, maxPts, maxContours));
            tables.put("hmtx", buildHmtx(advances, bboxes));
            tables.put("cmap", SfntSanitizer.buildCmapTable(cmapMap));
            tables.put("name", SfntSanitizer.buildName(family, bold, italic));
            tables.put("OS/2", SfntSanitizer.buildOS2(1000, lineAsc, lineDesc, 0, yMax, yMin, bold, italic));
            tables.put("post", SfntSanitizer.buildPost());
            // 0x00010000 is the TrueType sfnt version tag, matching the glyf/loca outlines.
            byte[] sfnt = SfntSanitizer.assemble(tables, 0x00010000);
            return new Result(sfnt, codeToEmit);
        } catch (Exception e) {
            return null;
        }
    }

    /** Flattens {@code gp} (font space) into closed contours of integer x,y pairs. */
    private static int[][] flatten(GeneralPath gp) {
        java.util.List<int[]> contours = new java.util.ArrayList<>();
        java.util.List<Integer> cur = null;
        double[] c = new double[6];
        java.awt.geom.PathIterator it = gp.getPathIterator(null, FLATNESS);
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    cur = closeContour(contours, cur);
                    cur = new java.util.ArrayList<>();
                    cur.add((int) Math.round(c[0]));
                    cur.add((int) Math.round(c[1]));
                    break;
                case PathIterator.SEG_LINETO:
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
        // A final contour that has no SEG_CLOSE is still kept.
        closeContour(contours, cur);
        return contours.toArray(new int[0][]);
    }

    private static java.util.List<Integer> closeContour(java.util.List<int[]> contours, java.util.List<Integer> cur) {
        // The contour needs at least two points to be considered. After the duplicate end point is
        // dropped, it needs three to be kept; anything smaller is discarded.
        if (cur != null && cur.size() >= 4) {
            int n = cur.size();
            // Drop a trailing duplicate vertex that repeats the contour start.
            if (n >= 6 && cur.get(0).equals(cur.get(n - 2)) && cur.get(1).equals(cur.get(n - 1))) {
                // subList is a view, which is enough because the contour is copied into arr right
                // away.
                cur = cur.subList(0, n - 2);
            }
            if (cur.size() >= 6) {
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
        // With no points this returns MAX/MIN sentinels; callers only pass non-empty contours.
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

    /** Encodes every glyph as a glyf record; fills {@code loca} with (numGlyphs+1) long offsets. */
    private static byte[] buildGlyf(List<int[][]> glyphs, List<int[]> bboxes, int[] loca) throws Exception {
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        for (int g = 0; g < glyphs.size(); g++) {
            loca[g] = glyf.size();
            byte[] entry = encodeGlyph(glyphs.get(g), bboxes.get(g));
            glyf.write(entry);
            // Each record is padded to an even length, so glyph offsets stay 2-byte aligned.
            if ((glyf.size() & 1) != 0) {
                glyf.write(0);
            }
        }
        loca[glyphs.size()] = glyf.size();
        return glyf.toByteArray();
    }

    /** Encodes one glyph as a glyf record - all on-curve points, delta-encoded coordinates. */
    private static byte[] encodeGlyph(int[][] contours, int[] bb) throws Exception {
        // A zero-length record means an empty glyph; its loca entry equals the next one.
        if (contours.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeShort(contours.length);
        // Bbox values are written as int16, so coordinates outside ±32767 wrap.
        o.writeShort(bb[0]);
        o.writeShort(bb[1]);
        o.writeShort(bb[2]);
        o.writeShort(bb[3]);
        int endPt = 0;
        for (int[] ct : contours) {
            endPt += ct.length / 2;
            o.writeShort(endPt - 1);
        }
        o.writeShort(0);   // instructionLength
        int totalPts = endPt;
        // Flags: every point on-curve, x and y as signed int16 (no short-byte form).
        for (int p = 0; p < totalPts; p++) {
            // Flag 0x01 (on-curve) leaves the short-vector and same bits clear, so every delta
            // below is a full int16.
            o.writeByte(0x01);
        }
        int prev = 0;
        for (int[] ct : contours) {
            for (int k = 0; k < ct.length; k += 2) {
                // The deltas run continuously across contours, and prev is not reset between them.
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
        byte[] t = new byte[loca.length * 4];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        for (int i = 0; i < loca.length; i++) {
            // These are long offsets, matching indexToLocFormat = 1 in head.
            b.putInt(i * 4, loca[i]);
        }
        return t;
    }

    private static byte[] buildHmtx(List<Integer> advances, List<int[]> bboxes) {
        int n = advances.size();
        byte[] t = new byte[n * 4];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        for (int g = 0; g < n; g++) {
            // Every glyph gets a full metric because numberOfHMetrics equals numGlyphs; lsb is the
            // bbox xMin.
            b.putShort(g * 4, (short) advances.get(g).intValue());
            b.putShort(g * 4 + 2, (short) bboxes.get(g)[0]);
        }
        return t;
    }

    private static byte[] buildHead(int xMin, int yMin, int xMax, int yMax, boolean bold, boolean italic) {
        byte[] t = new byte[54];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000);   // version
        b.putInt(4, 0x00010000);   // fontRevision
        b.putInt(8, 0);            // checkSumAdjustment
        b.putInt(12, 0x5F0F3CF5);  // magicNumber
        b.putShort(16, (short) 0x000B); // flags
        b.putShort(18, (short) 1000);   // unitsPerEm
        // created / modified timestamps stay zero.
        b.putShort(36, (short) xMin);
        b.putShort(38, (short) yMin);
        b.putShort(40, (short) xMax);
        b.putShort(42, (short) yMax);
        // macStyle bit 0 is bold and bit 1 is italic.
        int macStyle = (bold ? 1 : 0) | (italic ? 2 : 0);
        b.putShort(44, (short) macStyle);
        b.putShort(46, (short) 8);  // lowestRecPPEM
        b.putShort(48, (short) 2);  // fontDirectionHint
        // This must agree with the 4-byte offsets buildLoca writes.
        b.putShort(50, (short) 1);  // indexToLocFormat = long
        b.putShort(52, (short) 0);  // glyphDataFormat
        return t;
    }

    private static byte[] buildHhea(int ascender, int descender, int advMax, int numGlyphs) {
        byte[] t = new byte[36];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000); // version
        b.putShort(4, (short) ascender);
        b.putShort(6, (short) descender);
        b.putShort(8, (short) 0);        // lineGap
        b.putShort(10, (short) advMax);  // advanceWidthMax
        b.putShort(12, (short) 0);
        b.putShort(14, (short) 0);
        b.putShort(16, (short) 0);
        b.putShort(18, (short) 1);       // caretSlopeRise
        b.putShort(20, (short) 0);
        b.putShort(32, (short) 0);
        // This must equal the number of entries buildHmtx emits.
        b.putShort(34, (short) numGlyphs); // numberOfHMetrics
        return t;
    }

    private static byte[] buildMaxp(int numGlyphs, int maxPoints, int maxContours) {
        byte[] t = new byte[32];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00010000); // version 1.0 (TrueType form)
        b.putShort(4, (short) numGlyphs);
        b.putShort(6, (short) maxPoints);
        b.putShort(8, (short) maxContours);
        b.putShort(14, (short) 2); // maxZones
        return t;
    }

    /**
     * The glyph's own single-character Unicode mapping when not yet in {@code used},
     * {@code -1} when the code resolves to text that cannot be bound that way, else a
     * private-use code point not yet in {@code used}.
     */
    private static int chooseCodepoint(PDFont font, int code, java.util.Set<Integer> used,
            java.util.List<PDFont> siblings) {
        try {
            String u = GlyphTextResolver.resolve(font, code);
            if ((u == null || u.isEmpty()) && siblings != null) {
                for (PDFont s : siblings) {
                    if (s == font) {
                        continue;
                    }
                    try {
                        String su = s.toUnicode(code);
                        if (su != null && !su.isEmpty()) {
                            u = WebFontBuilder.symbolTruth(font, su);
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            if (u != null && u.length() == 1) {
                int c = u.charAt(0);
                // Control characters, U+FFFF, and characters already taken by an earlier code are
                // excluded.
                if (c >= 0x20 && c < 0xFFFF && !used.contains(c)) {
                    return c;
                }
            }
            // Resolved text that is not a free single character: leave the code unmapped.
            if (u != null && !u.isEmpty()) {
                return -1;
            }
        } catch (Exception ignored) {
        }
        // The private-use fallback starts at 0xE000 + code (wrapped into U+E000..U+F8FF) and walks
        // upward past taken values, wrapping within that range; for example, code 65 tries 0xE041 first.
        int cp = 0xE000 + code % 0x1900;
        int tries = 0;
        while (used.contains(cp) && tries < 0x1900) {
            cp = cp == 0xF8FF ? 0xE000 : cp + 1;
            tries++;
        }
        return used.contains(cp) ? -1 : cp;
    }
}
