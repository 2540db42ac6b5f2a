package org.brarilio.tools.commons.pdf2docx;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Rebuilds a TrueType / OpenType-CFF font (sfnt) for embedding into Word.
 *
 * <p>The font's glyph outlines are kept; this class can replace the character
 * map, rename the family (name table), fix up short {@code hmtx} tables,
 * override advance widths, add a {@code kern} table and synthesise missing
 * {@code OS/2} / {@code post} / {@code name} tables. When a family is given,
 * only the core tables are kept.
 */
final class SfntSanitizer {

    private SfntSanitizer() {}

    /** Sanitise without installing a new cmap or renaming the font. */
    static byte[] sanitize(byte[] font) {
        return sanitize(font, null, null);
    }

    /** Sanitise and install a fresh cmap ({@code unicode codepoint -> glyph id}). */
    static byte[] sanitize(byte[] font, Map<Integer, Integer> newCmap) {
        return sanitize(font, newCmap, null);
    }

    /** As {@link #sanitize(byte[], Map)} but also renamed to {@code family} and with
     *  {@code fsType=0} so it can be embedded. */
    static byte[] sanitize(byte[] font, Map<Integer, Integer> newCmap, String family) {
        return sanitize(font, newCmap, family, false, false);
    }

    static byte[] sanitize(byte[] font, Map<Integer, Integer> newCmap, String family, boolean bold, boolean italic) {
        return sanitize(font, newCmap, family, bold, italic, false);
    }

    static byte[] sanitize(byte[] font, Map<Integer, Integer> newCmap, String family, boolean bold, boolean italic, boolean symbolFont) {
        return sanitize(font, newCmap, family, bold, italic, symbolFont, null);
    }

    static byte[] sanitize(byte[] font, Map<Integer, Integer> newCmap, String family, boolean bold, boolean italic, boolean symbolFont, Map<Integer, Integer> hmtxAdvanceOverridesByGid) {
        try {
            // Anything shorter than the 12-byte offset table cannot hold a directory, so it is
            // returned as-is, and null passes straight through.
            if (font == null || font.length < 12) return font;
            int sfntVersion = i32(font, 0);
            // 0x00010000 and the four-character tag 'true' both mark TrueType outlines; the output
            // is always written back with 0x00010000.
            boolean truetype = (sfntVersion == 0x00010000 || sfntVersion == 0x74727565);
            boolean otto = (sfntVersion == 0x4F54544F);
            if (!truetype && !otto) return font; // unknown container — leave untouched

            int numTables = u16(font, 4);
            Map<String, byte[]> tables = new LinkedHashMap<>();
            for (int i = 0; i < numTables; i++) {
                int rec = 12 + i * 16;
                // A directory record that runs past the end of the buffer means the header cannot
                // be trusted, so the original bytes are returned rather than a partial font.
                if (rec + 16 > font.length) return font;
                String tag = new String(font, rec, 4, StandardCharsets.ISO_8859_1);
                int off = i32(font, rec + 8), len = i32(font, rec + 12);
                // Offsets are read as signed ints, so a value with the top bit set goes negative
                // and is rejected here. A huge off + len can also wrap negative and pass this
                // check; copyOfRange then throws, and the outer catch returns the input.
                if (off < 0 || len < 0 || off + len > font.length) return font;
                // Each table is copied out by tag, so a duplicate tag keeps only the last record's
                // data, and the directory's insertion order is kept until assemble re-sorts it.
                tables.put(tag, Arrays.copyOfRange(font, off, off + len));
            }
            // When a family is supplied (the embedded variant), keep only the
            // core tables; everything else (hdmx, kern, GPOS, ...) is dropped.
            if (family != null) {
                // TrueType (glyf) vs OpenType-CFF (CFF) differ in which
                // outline tables to keep.
                Set<String> keep = otto
                        ? new HashSet<>(Arrays.asList("cmap", "CFF ", "head", "hhea", "hmtx", "maxp", "name", "OS/2", "post"))
                        : new HashSet<>(Arrays.asList("cmap", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "name", "OS/2", "post"));
                // Any table outside the kept set is lost here, including any kern table from the
                // source; patchKern has to run after this if kerning is wanted.
                tables.keySet().retainAll(keep);
            }

            // Pad a truncated hmtx to the length implied by maxp.numGlyphs and
            // hhea.numberOfHMetrics, then apply explicit advance overrides.
            fixHmtx(tables);
            // Overrides run after padding so that records added by fixHmtx can also be patched.
            patchHmtxAdvanceOverrides(tables, hmtxAdvanceOverridesByGid);

            // Add an OS/2 version 4 built from the font metrics when the font
            // has none (or a truncated one).
            byte[] os2 = tables.get("OS/2");
            // A length below 78 cannot reach usWinDescent, which the line-metric override further
            // down writes, so such a table is replaced entirely.
            if (os2 == null || os2.length < 78) tables.put("OS/2", buildOS2FromTables(tables));

            if (family != null) {
                byte[] os2b = tables.get("OS/2");
                // fsType = 0 -> installable
                if (os2b != null && os2b.length >= 10) { os2b[8]=0; os2b[9]=0; }
                // usWeightClass + fsSelection: declare the real weight/style so
                // Word pairs this font with its bold/italic variants instead of
                // synthesising them.
                if (os2b != null && os2b.length >= 64) {
                    int weight = bold ? 700 : 400;
                    os2b[4] = (byte)(weight >> 8); os2b[5] = (byte)weight;   // usWeightClass
                    int sel = ((os2b[62] & 0xFF) << 8) | (os2b[63] & 0xFF);
                    // 0x61 is ITALIC (bit 0), BOLD (bit 5) and REGULAR (bit 6); the other
                    // fsSelection bits from the source font are kept.
                    sel &= ~0x61;                       // clear ITALIC|BOLD|REGULAR
                    sel |= (bold ? 0x20 : 0) | (italic ? 0x01 : 0);
                    // REGULAR is only valid when neither BOLD nor ITALIC is set, so it is added
                    // only in that case.
                    if (!bold && !italic) sel |= 0x40;  // REGULAR
                    os2b[62] = (byte)(sel >> 8); os2b[63] = (byte)sel;       // fsSelection
                }
                // head.macStyle: keep consistent with the declared weight/style.
                byte[] headb = tables.get("head");
                if (headb != null && headb.length >= 46) {
                    int mac = ((headb[44] & 0xFF) << 8) | (headb[45] & 0xFF);
                    // macStyle bit 0 is bold and bit 1 is italic; the higher bits are preserved.
                    mac &= ~0x03;
                    mac |= (bold ? 1 : 0) | (italic ? 2 : 0);
                    headb[44] = (byte)(mac >> 8); headb[45] = (byte)mac;
                }
                // Line metrics: override the line box to ascent 0.90em,
                // descent 0.25em, lineGap 0, mirrored into the OS/2 typo + win
                // metrics so every consumer agrees.
                int upem = (headb != null && headb.length >= 20)
                        ? (((headb[18] & 0xFF) << 8) | (headb[19] & 0xFF)) : 1000;
                // For example, with upem 2048, ascent is round(1843.2) = 1843 and descent is
                // -round(512.0) = -512. With upem 1000, they are 900 and -250.
                int lineAsc = Math.round(upem * 0.90f);
                int lineDesc = -Math.round(upem * 0.25f); // sTypoDescender (negative)
                byte[] hheab = tables.get("hhea");
                if (hheab != null && hheab.length >= 10) {
                    // Only the low 16 bits are stored, so a negative descender is written in two's
                    // complement, which matches hhea's signed fields.
                    hheab[4] = (byte)(lineAsc >> 8); hheab[5] = (byte)lineAsc;          // ascender
                    hheab[6] = (byte)(lineDesc >> 8); hheab[7] = (byte)lineDesc;        // descender
                    hheab[8] = 0; hheab[9] = 0;                                         // lineGap 0
                }
                if (os2b != null && os2b.length >= 78) {
                    // usWinDescent is unsigned and positive-down, so it takes the negated typo
                    // descender; with upem 1000 that is 250.
                    int typoAsc = lineAsc, typoDesc = lineDesc, winAsc = lineAsc, winDesc = -lineDesc;
                    os2b[68] = (byte)(typoAsc >> 8); os2b[69] = (byte)typoAsc;          // sTypoAscender
                    os2b[70] = (byte)(typoDesc >> 8); os2b[71] = (byte)typoDesc;        // sTypoDescender
                    os2b[72] = 0; os2b[73] = 0;                                         // sTypoLineGap
                    os2b[74] = (byte)(winAsc >> 8); os2b[75] = (byte)winAsc;            // usWinAscent
                    os2b[76] = (byte)(winDesc >> 8); os2b[77] = (byte)winDesc;          // usWinDescent
                }
            }
            // Ensure a `post` table exists.
            if (!tables.containsKey("post")) tables.put("post", buildPost());
            // Alias the font identity to <family>: rewrite nameIDs 1-6 with the
            // family, tagged with the combined Bold/Italic style, so Word keeps
            // distinct faces per style and pairs bold/italic correctly.
            byte[] name = tables.get("name");
            // A blank family still renames nothing and falls through to the check on an existing
            // name table.
            if (family != null && !family.isBlank()) {
                tables.put("name", buildName(family, bold, italic));
            } else if (name == null || name.length < 6) {
                // Six bytes is the name-table header; anything shorter cannot be parsed, so a
                // generic name is substituted.
                tables.put("name", buildName()); // generic fallback
            }

            if (newCmap != null && !newCmap.isEmpty()) {
                // The cmap is replaced last, so neither the table filtering nor the name rebuild
                // affects it.
                tables.put("cmap", buildCmapTable(newCmap, symbolFont));
            }
            // The version is normalised, so a 'true'-tagged font comes out as 0x00010000.
            return assemble(tables, otto ? 0x4F54544F : 0x00010000);
        } catch (Exception e) {
            // Any runtime exception, including an index out of bounds on a malformed table, yields
            // the unmodified input.
            return font; // never break the PDF if the font can't be rebuilt
        }
    }

    // ----------------------------------------------------------------- cmap
    static byte[] buildCmapTable(Map<Integer, Integer> map) { return buildCmapTable(map, false); }

    /**
     * Build a {@code cmap} from {@code unicode codepoint -> glyph id}. Emits one
     * format-4 subtable with one single-code segment per mapping, referenced by a
     * (platform 3, encoding 1) record and — for a {@code symbolFont} only — also
     * by a (3, 0) symbol record.
     */
    static byte[] buildCmapTable(Map<Integer, Integer> map, boolean symbolFont) {
        // keep only BMP codes (except 0xFFFF) and valid non-zero glyph ids, sorted
        TreeMap<Integer, Integer> m = new TreeMap<>();
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            int cp = e.getKey(), gid = e.getValue();
            // 0xFFFF is reserved for the terminator segment, and glyph 0 is .notdef, so both are
            // dropped; codes above the BMP do not fit format 4.
            if (cp < 0 || cp > 0xFFFE || gid <= 0 || gid > 0xFFFF) continue;
            m.put(cp, gid);
        }
        // The 16-bit length field holds at most (0xFFFF - 16) / 8 segments, so mappings beyond that
        // are dropped, highest codepoints first.
        while (m.size() + 1 > (0xFFFF - 16) / 8) m.pollLastEntry();
        // For example, 3 mappings give nSeg 4, which is 3 single-code segments plus the 0xFFFF
        // terminator.
        int nSeg = m.size() + 1; // +1 terminator

        // 14 header bytes plus the 2-byte reservedPad make 16, and each segment uses 4 uint16
        // arrays. For 4 segments that is 16 + 32 = 48 bytes.
        int subLen = 16 + 8 * nSeg;   // format-4 header + 4 seg-word arrays
        int numTables = symbolFont ? 2 : 1;
        int dirLen = 8 * numTables;
        byte[] out = new byte[4 + dirLen + subLen];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out);

        int subOff = 4 + dirLen;
        // cmap header
        b.putShort(0, (short) 0); b.putShort(2, (short) numTables);
        // (3,1) Unicode record -> format 4
        b.putShort(4, (short) 3); b.putShort(6, (short) 1); b.putInt(8, subOff);
        // (3,0) symbol record -> same BMP format 4 (only when flagged symbol)
        if (symbolFont) {
            b.putShort(12, (short) 3); b.putShort(14, (short) 0); b.putInt(16, subOff);
        }
        int o = subOff;
        // The length field is 16-bit; the segment count is capped above so the length fits.
        b.putShort(o, (short) 4); b.putShort(o + 2, (short) subLen); b.putShort(o + 4, (short) 0); // format,len,lang
        int segX2 = 2 * nSeg, pow = 1, sel = 0;
        // pow is the largest power of two that is at most nSeg. For nSeg 4 this gives searchRange
        // 8, entrySelector 2 and rangeShift 0.
        while (pow * 2 <= nSeg) { pow *= 2; sel++; }
        b.putShort(o + 6, (short) segX2);
        b.putShort(o + 8, (short) (2 * pow));
        b.putShort(o + 10, (short) sel);
        b.putShort(o + 12, (short) (segX2 - 2 * pow));

        int endBase = o + 14;
        int startBase = endBase + segX2 + 2; // + reservedPad
        int deltaBase = startBase + segX2;
        int rangeBase = deltaBase + segX2;
        int i = 0;
        for (Map.Entry<Integer, Integer> e : m.entrySet()) {
            int cp = e.getKey(), gid = e.getValue();
            b.putShort(endBase + i * 2, (short) cp);     // endCode
            b.putShort(startBase + i * 2, (short) cp);   // startCode
            // idDelta is added modulo 65536 at lookup, so (gid - cp) masked to 16 bits maps cp
            // back to gid even when gid < cp.
            b.putShort(deltaBase + i * 2, (short) ((gid - cp) & 0xFFFF)); // idDelta
            b.putShort(rangeBase + i * 2, (short) 0);    // idRangeOffset
            i++;
        }
        // terminating segment 0xFFFF..0xFFFF, idDelta 1 -> glyph 0
        b.putShort(endBase + i * 2, (short) 0xFFFF);
        b.putShort(startBase + i * 2, (short) 0xFFFF);
        // 0xFFFF + 1 wraps to glyph 0, so unmapped lookups at the terminator resolve to .notdef.
        b.putShort(deltaBase + i * 2, (short) 1);
        b.putShort(rangeBase + i * 2, (short) 0);
        return out;
    }

    // ----------------------------------------------------------------- name
    static byte[] buildName() { return buildName("PDF2Font"); }

    static byte[] buildName(String family) { return buildName(family, false, false); }

    /**
     * Build a minimal Windows-platform name table with the font family aliased to
     * {@code <family>} and nameID 2 (subfamily) set to the combined style
     * (Bold / Italic / Bold Italic / Regular).
     */
    static byte[] buildName(String family, boolean bold, boolean italic) {
        String sub = bold && italic ? "Bold Italic" : (bold ? "Bold" : (italic ? "Italic" : "Regular"));
        String fam = (family == null || family.isBlank()) ? "PDF2Font" : family;
        // Stripping everything except A-Z, a-z and 0-9 keeps the PostScript and unique names to
        // plain ASCII; a family made only of other characters falls back to the default.
        String ps = fam.replaceAll("[^A-Za-z0-9]", "");
        if (ps.isEmpty()) ps = "PDF2Font";
        int[] ids = {1, 2, 3, 4, 5, 6};
        String[] vals = {fam, sub, ps + "-" + sub.replace(" ", "") + "-pdf24-embed",
                fam + " " + sub, "Version 1.0", ps + "-" + sub.replace(" ", "")};
        byte[][] enc = new byte[ids.length][];
        int storageLen = 0;
        for (int i = 0; i < ids.length; i++) {
            enc[i] = vals[i].getBytes(StandardCharsets.UTF_16BE);
            storageLen += enc[i].length;
        }
        // The string storage starts after the 6-byte header and the 12-byte name records.
        int stringOffset = 6 + ids.length * 12;
        byte[] t = new byte[stringOffset + storageLen];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putShort(0, (short) 0);                    // format
        b.putShort(2, (short) ids.length);           // count
        b.putShort(4, (short) stringOffset);         // storageOffset
        int off = 0;
        for (int i = 0; i < ids.length; i++) {
            int rec = 6 + i * 12;
            b.putShort(rec, (short) 3);              // platformID (Windows)
            b.putShort(rec + 2, (short) 1);          // encodingID (Unicode BMP)
            b.putShort(rec + 4, (short) 0x0409);     // languageID (en-US)
            b.putShort(rec + 6, (short) ids[i]);
            b.putShort(rec + 8, (short) enc[i].length);
            // Offsets and lengths are 16-bit, so a very long family that pushes storage past 65535
            // bytes truncates these fields.
            b.putShort(rec + 10, (short) off);
            System.arraycopy(enc[i], 0, t, stringOffset + off, enc[i].length);
            off += enc[i].length;
        }
        return t;
    }

    // ----------------------------------------------------------------- post
    /** Minimal format-3.0 {@code post} table (32 bytes). */
    static byte[] buildPost() {
        byte[] t = new byte[32];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00030000); // format 3.0; rest zero
        return t;
    }

    /**
     * Zero-pad {@code hmtx} to {@code numberOfHMetrics * 4 + (numGlyphs -
     * numberOfHMetrics) * 2} bytes when it is shorter than that.
     */
    private static void fixHmtx(Map<String, byte[]> tables) {
        byte[] hmtx = tables.get("hmtx"), maxp = tables.get("maxp"), hhea = tables.get("hhea");
        if (hmtx == null || maxp == null || hhea == null || maxp.length < 6 || hhea.length < 36) return;
        int numGlyphs = u16(maxp, 4);
        int numHMetrics = u16(hhea, 34);
        // A zero count or one above numGlyphs is contradictory, so the table is left untouched
        // rather than sized from it.
        if (numHMetrics <= 0 || numHMetrics > numGlyphs) return;
        // For example, 10 glyphs with 8 long metrics expect 8*4 + 2*2 = 36 bytes.
        int expected = numHMetrics * 4 + (numGlyphs - numHMetrics) * 2;
        if (hmtx.length >= expected) return; // already complete
        byte[] fixed = new byte[expected];
        // Padding is zero, so added glyphs get advance 0 and lsb 0.
        System.arraycopy(hmtx, 0, fixed, 0, hmtx.length); // present records kept
        tables.put("hmtx", fixed);
    }

    /**
     * Apply explicit per-glyph advance-width overrides to {@code hmtx}. For each
     * {@code gid -> advanceUnits} entry within the {@code longHorMetric} region,
     * patch the advance-width uint16, leaving the left-side bearing untouched.
     * No-op when {@code overridesByGid} is {@code null}/empty; an entry is skipped
     * if its gid is out of range vs {@code numberOfHMetrics} or its value is
     * outside [0, 65535].
     */
    private static void patchHmtxAdvanceOverrides(Map<String, byte[]> tables,
                                                  Map<Integer, Integer> overridesByGid) {
        if (overridesByGid == null || overridesByGid.isEmpty()) return;
        byte[] hmtx = tables.get("hmtx"), hhea = tables.get("hhea");
        if (hmtx == null || hhea == null || hhea.length < 36) return;
        int numHMetrics = u16(hhea, 34);
        for (Map.Entry<Integer, Integer> e : overridesByGid.entrySet()) {
            int gid = e.getKey(), advance = e.getValue();
            // Glyphs at or past numberOfHMetrics share the last advance and have no advance field
            // of their own, so they are skipped.
            if (gid < 0 || gid >= numHMetrics || advance < 0 || advance > 0xFFFF) continue;
            int off = gid * 4; // longHorMetric: uint16 advanceWidth, int16 lsb
            if (off + 2 > hmtx.length) continue;
            hmtx[off] = (byte) (advance >> 8);
            hmtx[off + 1] = (byte) advance;
        }
    }

    /**
     * Build an OS/2 version 4 table from the font metrics in head/hhea, falling
     * back to defaults (1000 units/em, ascent 800, descent -200) where those
     * tables are missing or too short.
     */
    private static byte[] buildOS2FromTables(Map<String, byte[]> tables) {
        byte[] head = tables.get("head"), hhea = tables.get("hhea");
        int unitsPerEm = 1000, yMax = 800, yMin = -200, macStyle = 0;
        int ascender = 800, descender = -200, lineGap = 0;
        if (head != null && head.length >= 46) {
            // A zero unitsPerEm would make every derived field zero, so the default of 1000 is
            // kept in that case.
            int em = u16(head, 18); if (em > 0) unitsPerEm = em;
            yMin = s16(head, 38); yMax = s16(head, 42);
            macStyle = u16(head, 44);
        }
        if (hhea != null && hhea.length >= 10) {
            ascender = s16(hhea, 4); descender = s16(hhea, 6); lineGap = s16(hhea, 8);
        }
        boolean bold = (macStyle & 0x1) != 0, italic = (macStyle & 0x2) != 0;
        return buildOS2(unitsPerEm, ascender, descender, lineGap, yMax, yMin, bold, italic);
    }

    /**
     * Build {@code OS/2} (version 4, 96 bytes) from the given metrics, in the
     * font's own design units.
     */
    static byte[] buildOS2(int unitsPerEm, int ascender, int descender, int lineGap,
                           int yMax, int yMin, boolean bold, boolean italic) {
        byte[] t = new byte[96];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        int em = unitsPerEm;
        b.putShort(0, (short) 4);                      // version 4
        // These are rough fixed fractions of the em, not measured values. For example, em 1000
        // gives xAvgCharWidth 500, subscript size 650x700, superscript offset 480 and strikeout 50
        // at 260.
        b.putShort(2, (short) (em / 2));               // xAvgCharWidth
        b.putShort(4, (short) (bold ? 700 : 400));     // usWeightClass
        b.putShort(6, (short) 5);                      // usWidthClass (5 = Medium)
        b.putShort(8, (short) 0);                      // fsType (0 = installable)
        b.putShort(10, (short) (em * 65 / 100));       // subscript X size / Y size
        b.putShort(12, (short) (em * 70 / 100));
        b.putShort(14, (short) 0);                     // subscript X offset
        b.putShort(16, (short) (em * 14 / 100));       // subscript Y offset
        b.putShort(18, (short) (em * 65 / 100));       // superscript X size/Y size
        b.putShort(20, (short) (em * 70 / 100));
        b.putShort(22, (short) 0);                     // superscript X offset
        b.putShort(24, (short) (em * 48 / 100));       // superscript Y offset
        b.putShort(26, (short) (em * 5 / 100));        // strikeout size
        b.putShort(28, (short) (em * 26 / 100));       // strikeout position
        b.putShort(30, (short) 0);                     // sFamilyClass
        // panose [32..41] zeros (unknown)
        // ulUnicodeRange uint32 @42, 2 @46, 3 @50, 4 @54
        b.putInt(42, 0x00000001);                      // bit 0: Basic Latin
        b.putInt(46, 0); b.putInt(50, 0); b.putInt(54, 0);
        // achVendID @58
        t[58] = 'P'; t[59] = 'D'; t[60] = 'F'; t[61] = '2';
        int fsSelection = 0;                           // REGULAR/BOLD/ITALIC — set
        if (italic) fsSelection |= 0x01;               // consistently so Word pairs
        if (bold) fsSelection |= 0x20;                 // the real weight/style faces
        if (fsSelection == 0) fsSelection = 0x40;      // REGULAR for roman
        b.putShort(62, (short) fsSelection);
        b.putShort(64, (short) 32);                    // usFirstCharIndex (space)
        b.putShort(66, (short) -1);                    // usLastCharIndex
        b.putShort(68, (short) ascender);              // sTypoAscender
        b.putShort(70, (short) descender);             // sTypoDescender
        b.putShort(72, (short) lineGap);               // sTypoLineGap
        // usWinAscent and usWinDescent cover both the hhea line and the glyph bounding box. For
        // example, ascender 800 with yMax 950 gives 950, and descender -200 with yMin -300 gives
        // 300.
        b.putShort(74, (short) Math.max(ascender, yMax));          // usWinAscent
        b.putShort(76, (short) Math.abs(Math.min(descender, yMin))); // usWinDescent
        // codePageRange @78..85 — Latin-1 (CP1252)
        b.putInt(78, 0x00000001);
        b.putInt(82, 0);
        b.putShort(86, (short) (em / 2));              // sxHeight
        // Cap height is estimated as 70% of the ascender; for example, 800 gives 560.
        b.putShort(88, (short) (ascender * 7 / 10));   // sCapHeight
        b.putShort(90, (short) 0);                     // usDefaultChar (.notdef)
        b.putShort(92, (short) 32);                    // usBreakChar (space)
        b.putShort(94, (short) 0);                     // usMaxContext
        return t;
    }

    // ----------------------------------------------------------------- kern
    /**
     * Add or replace the {@code kern} table with the given pair adjustments
     * (at most 10000). {@code pairs} is {@code {leftGid,rightGid,valueUnits}}.
     */
    static byte[] patchKern(byte[] sfnt, int[][] pairs) {
        if (sfnt == null || sfnt.length < 12 || pairs == null || pairs.length == 0) return sfnt;
        try {
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(sfnt);
            int version = in.getInt(0);
            int n = in.getShort(4) & 0xFFFF;
            if (12 + 16 * n > sfnt.length) return sfnt;
            Map<String, byte[]> tables = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                int rec = 12 + 16 * i;
                String tag = new String(sfnt, rec, 4, StandardCharsets.ISO_8859_1);
                int off = in.getInt(rec + 8), len = in.getInt(rec + 12);
                if (off < 0 || len < 0 || off + len > sfnt.length) return sfnt;
                tables.put(tag, Arrays.copyOfRange(sfnt, off, off + len));
            }
            // build a kern table format 0, one horizontal subtable
            int nPairs = Math.min(pairs.length, 10000);
            // 4 bytes of table header, 14 bytes of subtable header, and 6 bytes per pair. The
            // 10000 cap keeps the subtable length (60014 at the cap) under the uint16 limit.
            java.nio.ByteBuffer k = java.nio.ByteBuffer.allocate(18 + nPairs * 6);
            k.putShort((short) 0).putShort((short) 1);              // version, nTables
            k.putShort((short) 0);                                   // st version
            k.putShort((short) (14 + nPairs * 6));                   // st length
            k.putShort((short) 1);                                   // coverage: horizontal
            int maxPow = 1, sel = 0;
            // These are the binary-search fields in 6-byte pair units. For example, 5 pairs give
            // searchRange 24, entrySelector 2 and rangeShift 6.
            while (maxPow * 2 <= nPairs) { maxPow *= 2; sel++; }
            k.putShort((short) nPairs);
            k.putShort((short) (maxPow * 6));
            k.putShort((short) sel);
            k.putShort((short) ((nPairs - maxPow) * 6));
            // Pairs are written in the given order; format 0 lookups expect them sorted by left
            // then right gid, and any fourth element of a pair is ignored.
            for (int i = 0; i < nPairs; i++) {
                k.putShort((short) pairs[i][0]);
                k.putShort((short) pairs[i][1]);
                k.putShort((short) pairs[i][2]);
            }
            tables.put("kern", k.array());
            // The incoming sfnt version is kept unchanged here, unlike in sanitize.
            return assemble(tables, version);
        } catch (Exception e) {
            return sfnt;
        }
    }

    // ---------------------------------------------------------------- helpers
    /**
     * Swap ONLY the {@code name} table (renaming the family); all glyph outlines,
     * cmap and metrics stay byte-identical. Returns the input unchanged on any
     * failure.
     */
    static byte[] renameFamily(byte[] sfnt, String family, boolean bold, boolean italic) {
        if (sfnt == null || sfnt.length < 12 || family == null || family.isBlank()) return sfnt;
        try {
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(sfnt);
            int version = in.getInt(0);
            int n = in.getShort(4) & 0xFFFF;
            if (12 + 16 * n > sfnt.length) return sfnt;
            Map<String, byte[]> tables = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                int rec = 12 + 16 * i;
                String tag = new String(sfnt, rec, 4, StandardCharsets.ISO_8859_1);
                int off = in.getInt(rec + 8), len = in.getInt(rec + 12);
                if (off < 0 || len < 0 || off + len > sfnt.length) return sfnt;
                tables.put(tag, Arrays.copyOfRange(sfnt, off, off + len));
            }
            tables.put("name", buildName(family, bold, italic));
            return assemble(tables, version);
        } catch (Exception e) {
            return sfnt;
        }
    }

    /** Serialize a table map back into a valid sfnt byte array. */
    static byte[] assemble(Map<String, byte[]> tables, int sfntVersion) {
        List<String> tags = new ArrayList<>(tables.keySet());
        // The directory must be sorted by tag as unsigned big-endian 32-bit values, so a tag with
        // a byte of 0x80 or above sorts after ASCII ones.
        tags.sort((a, b) -> Integer.compareUnsigned(tagValue(a), tagValue(b))); // required order
        int n = tags.size();
        int dirEnd = 12 + 16 * n;
        int[] offsets = new int[n], lengths = new int[n];
        int pos = dirEnd;
        for (int i = 0; i < n; i++) {
            byte[] d = tables.get(tags.get(i));
            offsets[i] = pos;
            lengths[i] = d.length;
            // Each table starts on a 4-byte boundary; the gap bytes stay zero because the array is
            // freshly allocated. The stored lengths stay unpadded.
            pos += (d.length + 3) & ~3;
        }
        int total = pos;
        byte[] out = new byte[total];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out);
        // offset table header
        b.putInt(0, sfntVersion);
        int maxPow = 1, sel = 0;
        while (maxPow * 2 <= n) { maxPow *= 2; sel++; }
        b.putShort(4, (short) n);
        b.putShort(6, (short) (maxPow * 16));
        b.putShort(8, (short) sel);
        // For example, n = 9 gives searchRange 128, entrySelector 3 and rangeShift 16.
        b.putShort(10, (short) (n * 16 - maxPow * 16));
        // table directory + data (checksum computed after)
        for (int i = 0; i < n; i++) {
            int rec = 12 + 16 * i;
            byte[] tag = tags.get(i).getBytes(StandardCharsets.ISO_8859_1);
            out[rec] = tag.length > 0 ? tag[0] : (byte) ' ';
            out[rec + 1] = tag.length > 1 ? tag[1] : (byte) ' ';
            out[rec + 2] = tag.length > 2 ? tag[2] : (byte) ' ';
            out[rec + 3] = tag.length > 3 ? tag[3] : (byte) ' ';
            b.putInt(rec + 8, offsets[i]);
            b.putInt(rec + 12, lengths[i]);
            System.arraycopy(tables.get(tags.get(i)), 0, out, offsets[i], lengths[i]);
        }
        // zero head.checkSumAdjustment before any checksum is computed
        int headIdx = tags.indexOf("head");
        if (headIdx >= 0) {
            int ho = offsets[headIdx];
            // checkSumAdjustment must be zero while the table and file sums are taken, or the head
            // checksum and the final adjustment would include stale data.
            out[ho + 11] = out[ho + 10] = out[ho + 9] = out[ho + 8] = 0;
        }
        // real 4-byte table checksums
        for (int i = 0; i < n; i++) {
            int rec = 12 + 16 * i;
            // Checksums are taken over the padded length, so the zero padding bytes count as part
            // of the table.
            b.putInt(rec + 4, (int) checksum(out, offsets[i], (lengths[i] + 3) & ~3));
        }
        // checkSumAdjustment in head from the whole-file sum
        if (headIdx >= 0) {
            long fontChecksum = checksum(out, 0, total);
            // The file sum includes the directory and its checksums, so this must run last. The
            // stored value makes the whole-file sum equal 0xB1B0AFBA.
            b.putInt(offsets[headIdx] + 8, (int) (0xB1B0AFBAL - fontChecksum));
        }
        return out;
    }

    private static long checksum(byte[] d, int off, int len) {
        long sum = 0;
        // A trailing partial word is ignored. Callers pass 4-byte-aligned lengths, so this does
        // not occur for assembled output.
        for (int i = off; i + 3 < off + len && i + 3 < d.length; i += 4) {
            long v = ((d[i] & 0xFFL) << 24) | ((d[i + 1] & 0xFFL) << 16)
                   | ((d[i + 2] & 0xFFL) << 8) | (d[i + 3] & 0xFFL);
            sum = (sum + v) & 0xFFFFFFFFL;
        }
        return sum;
    }

    private static int tagValue(String tag) {
        byte[] t = tag.getBytes(StandardCharsets.ISO_8859_1);
        int v = 0;
        // Tags shorter than four bytes are padded with spaces, matching the padding assemble
        // writes into the directory.
        for (int i = 0; i < 4; i++) v = (v << 8) | (i < t.length ? (t[i] & 0xFF) : 0x20);
        return v;
    }

    private static int u16(byte[] d, int o) { return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF); }
    private static short s16(byte[] d, int o) { return (short) u16(d, o); }
    private static int i32(byte[] d, int o) {
        return ((d[o] & 0xFF) << 24) | ((d[o + 1] & 0xFF) << 16) | ((d[o + 2] & 0xFF) << 8) | (d[o + 3] & 0xFF);
    }
}
