/*
 * Repairs a font program extracted as raw SFNT bytes so that the result is a well-formed TrueType
 * or CFF-flavoured OpenType file. The public entry point sanitize parses the table directory into
 * a tag-to-bytes map, patches or replaces individual tables through fixHmtx, buildOS2FromTables,
 * buildPost, buildName and buildCmapTable, and then hands the map to assemble, which lays out a
 * new directory, pads tables and recomputes every checksum. The map is the only state shared
 * between these steps and is local to one call. Any parse problem or exception makes sanitize
 * return the input array untouched rather than a partial result.
 */
package org.brarilio.tools.commons.pdf2svg;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Normalizes an extracted SFNT (TTF/OTF) font.
 *
 * We:
 *   - rebuild the table directory (tags sorted, valid searchRange/entrySelector/
 *     rangeShift, 4-byte-aligned tables, recomputed head.checkSumAdjustment),
 *   - zero-pad hmtx to the length implied by numberOfHMetrics and numGlyphs
 *     when shorter,
 *   - replace a missing or too short OS/2 or name table and add a missing post table,
 *   - emit a fresh Unicode (3,1) format-4 cmap when a codepoint-to-glyph map
 *     is supplied.
 */
final class SfntSanitizer {

    private SfntSanitizer() {
    }

    /**
     * Same as the two-argument form with no replacement cmap, so an existing cmap table is kept as
     * it is.
     */
    static byte[] sanitize(byte[] font) {
        return sanitize(font, null);
    }

    static byte[] sanitize(byte[] font, Map<Integer, Integer> newCmap) {
        try {
            // Twelve bytes is the fixed SFNT header (version, numTables, searchRange,
            // entrySelector, rangeShift), so anything shorter cannot hold a directory.
            if (font == null || font.length < 12) {
                return font;
            }
            int sfnt = i32(font, 0);
            // Both TrueType signatures are accepted, but the rebuilt font is always written with
            // 0x00010000 in that case (see the assemble call below).
            boolean ttOutlines = (sfnt == 0x00010000) || (sfnt == 0x74727565); // 'true'
            boolean cff = (sfnt == 0x4F54544F); // 'OTTO'
            if (!ttOutlines && !cff) {
                // Not a TrueType/OpenType wrapper (e.g. bare CFF/Type1): leave unchanged.
                return font;
            }
            // Only numTables is read from the header; the stored searchRange fields are ignored
            // because assemble recomputes them.
            int numTables = u16(font, 4);
            Map<String, byte[]> tables = new LinkedHashMap<String, byte[]>();
            for (int i = 0; i < numTables; i++) {
                // Each directory record is 16 bytes: tag, checksum, offset, length; the stored
                // checksum is not read.
                int rec = 12 + i * 16;
                if (rec + 16 > font.length) {
                    return font;
                }
                String tag = new String(font, rec, 4, StandardCharsets.ISO_8859_1);
                int off = i32(font, rec + 8);
                int len = i32(font, rec + 12);
                if (off < 0 || len < 0 || off + len > font.length) {
                    return font;
                }
                // Tables are copied out, so later padding or replacement never touches the
                // caller's array; a repeated tag overwrites the earlier copy, keeping only the
                // last one.
                tables.put(tag, Arrays.copyOfRange(font, off, off + len));
            }

            // Runs before the OS/2 rebuild but neither step depends on the other; both only read
            // head, hhea or maxp.
            fixHmtx(tables);
            byte[] os2 = tables.get("OS/2");
            // A present OS/2 of at least 78 bytes is kept as is; only missing or shorter ones are
            // replaced by a 96-byte version-4 table derived from head and hhea.
            if (os2 == null || os2.length < 78) {
                tables.put("OS/2", buildOS2FromTables(tables));
            }
            if (!tables.containsKey("post")) {
                tables.put("post", buildPost());
            }
            byte[] name = tables.get("name");
            // Six bytes is the name table header (format, count, stringOffset); a table too short
            // even for that is replaced with the default family.
            if (name == null || name.length < 6) {
                tables.put("name", buildName());
            }
            if (newCmap != null && !newCmap.isEmpty()) {
                // Install a freshly built Unicode cmap (codepoint -> glyph id),
                // replacing any existing one.
                tables.put("cmap", buildCmapTable(newCmap));
            }
            // The map's insertion order does not matter here because assemble sorts the tags
            // itself.
            return assemble(tables, ttOutlines ? 0x00010000 : 0x4F54544F);
        } catch (Exception e) {
            // Any failure, including an out-of-range read in a helper, falls back to the original
            // bytes.
            return font;
        }
    }

    /**
     * Builds a Unicode/BMP format-4 cmap table (cmap header + one (3,1)
     * subtable).
     */
    static byte[] buildCmapTable(Map<Integer, Integer> map) {
        // Each surviving mapping becomes its own one-codepoint segment (start = end = codepoint)
        // with idRangeOffset 0, so the glyph is found purely through idDelta. Codepoints above
        // 0xFFFE and glyph 0 or ids above 0xFFFF are dropped; the TreeMap sorts segments by
        // codepoint, which format 4 requires.
        TreeMap<Integer, Integer> m = new TreeMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            int cp = e.getKey();
            int gid = e.getValue();
            if (cp >= 0 && cp <= 0xFFFE && gid > 0 && gid <= 0xFFFF) {
                m.put(cp, gid);
            }
        }
        // The 16-bit length field holds at most (0xFFFF - 16) / 8 segments, so mappings beyond that
        // are dropped, highest codepoints first.
        while (m.size() + 1 > (0xFFFF - 16) / 8) {
            // With the cap, at most 8188 mappings remain, giving nSeg 8189 and subLen 16 + 8 *
            // 8189 = 65528, which still fits the unsigned 16-bit length.
            m.pollLastEntry();
        }
        int nSeg = m.size() + 1; // +1 for the mandatory 0xFFFF trailer segment
        int subLen = 16 + 8 * nSeg;
        byte[] out = new byte[12 + subLen];
        ByteBuffer b = ByteBuffer.wrap(out);
        // cmap header
        b.putShort(0, (short) 0);
        b.putShort(2, (short) 1);
        b.putShort(4, (short) 3);
        b.putShort(6, (short) 1);
        b.putInt(8, 12); // subtable offset
        // format 4 subtable
        int o = 12;
        b.putShort(o, (short) 4);
        // The length field is 16-bit; the segment count is capped above so the length fits.
        b.putShort(o + 2, (short) subLen);
        b.putShort(o + 4, (short) 0);      // language
        b.putShort(o + 6, (short) (nSeg * 2));
        int pow = 1, sel = 0;
        // Finds the largest power of two not above nSeg; for nSeg 5, pow is 4 and sel is 2, giving
        // searchRange 8 and rangeShift 10 - 8 = 2.
        while (pow * 2 <= nSeg) {
            pow *= 2;
            sel++;
        }
        b.putShort(o + 8, (short) (pow * 2));     // searchRange
        b.putShort(o + 10, (short) sel);          // entrySelector
        b.putShort(o + 12, (short) (nSeg * 2 - pow * 2)); // rangeShift
        int endBase = o + 14;
        // The extra 2 bytes skip the reservedPad word that sits between the endCode and startCode
        // arrays.
        int startBase = endBase + nSeg * 2 + 2;
        int deltaBase = startBase + nSeg * 2;
        int rangeBase = deltaBase + nSeg * 2;
        int i = 0;
        for (Map.Entry<Integer, Integer> e : m.entrySet()) {
            int cp = e.getKey();
            int gid = e.getValue();
            b.putShort(endBase + i * 2, (short) cp);
            b.putShort(startBase + i * 2, (short) cp);
            // idDelta is added modulo 65536 at lookup time; for codepoint 0x41 and glyph 3 it is
            // (3 - 65) & 0xFFFF = 0xFFC2, and 0x41 + 0xFFC2 = 0x10003 wraps to 3.
            b.putShort(deltaBase + i * 2, (short) ((gid - cp) & 0xFFFF));
            b.putShort(rangeBase + i * 2, (short) 0);
            i++;
        }
        // mandatory trailer segment
        b.putShort(endBase + i * 2, (short) 0xFFFF);
        b.putShort(startBase + i * 2, (short) 0xFFFF);
        // A delta of 1 makes 0xFFFF + 1 wrap to glyph 0, so the trailer maps to the missing glyph.
        b.putShort(deltaBase + i * 2, (short) 1);
        b.putShort(rangeBase + i * 2, (short) 0);
        return out;
    }

    static byte[] buildName() {
        return buildName("PDF2Font");
    }

    static byte[] buildName(String family) {
        int[] ids = {1, 2, 4, 6}; // family, subfamily, full name, PostScript name
        // The PostScript name keeps only ASCII letters and digits; if nothing is left it falls
        // back to "Font".
        String ps = family.replaceAll("[^A-Za-z0-9]", "");
        String[] vals = {family, "Regular", family + " Regular", ps.isEmpty() ? "Font" : ps};
        byte[][] enc = new byte[ids.length][];
        int storageLen = 0;
        for (int i = 0; i < ids.length; i++) {
            // UTF-16BE matches the Windows platform, BMP encoding written in each record.
            enc[i] = vals[i].getBytes(StandardCharsets.UTF_16BE);
            storageLen += enc[i].length;
        }
        // Header of 6 bytes plus four 12-byte records puts the string storage at 54; each record's
        // offset at rec + 10 is relative to that start, not to the table.
        int stringOffset = 6 + ids.length * 12;
        byte[] t = new byte[stringOffset + storageLen];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putShort(0, (short) 0);
        b.putShort(2, (short) ids.length);
        b.putShort(4, (short) stringOffset);
        int off = 0;
        for (int i = 0; i < ids.length; i++) {
            int rec = 6 + i * 12;
            b.putShort(rec, (short) 3);            // platform Windows
            b.putShort(rec + 2, (short) 1);        // encoding BMP
            b.putShort(rec + 4, (short) 0x0409);   // language en-US
            b.putShort(rec + 6, (short) ids[i]);
            b.putShort(rec + 8, (short) enc[i].length);
            b.putShort(rec + 10, (short) off);
            System.arraycopy(enc[i], 0, t, stringOffset + off, enc[i].length);
            off += enc[i].length;
        }
        return t;
    }

    static byte[] buildPost() {
        // Version 3.0 carries no glyph-name data, so the 32-byte header is the entire table and
        // every field after the version stays zero.
        byte[] t = new byte[32];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00030000); // version 3.0
        // italic angle 0, underline pos/thickness 0 — fields already zero
        return t;
    }

    private static void fixHmtx(Map<String, byte[]> tables) {
        byte[] hmtx = tables.get("hmtx");
        byte[] maxp = tables.get("maxp");
        byte[] hhea = tables.get("hhea");
        if (hmtx == null || maxp == null || hhea == null
                || maxp.length < 6 || hhea.length < 36) {
            return;
        }
        // numGlyphs is at maxp offset 4 and numberOfHMetrics at hhea offset 34; the length checks
        // above ensure both reads are in range.
        int numGlyphs = u16(maxp, 4);
        int numHMetrics = u16(hhea, 34);
        // Inconsistent counts are left alone because no correct length can be derived from them.
        if (numHMetrics <= 0 || numHMetrics > numGlyphs) {
            return;
        }
        // Full metrics take 4 bytes each and the remaining glyphs 2-byte left side bearings; for 3
        // metrics and 10 glyphs that is 12 + 14 = 26 bytes.
        int expected = numHMetrics * 4 + (numGlyphs - numHMetrics) * 2;
        if (hmtx.length >= expected) {
            return;
        }
        // The missing tail stays zero, so padded glyphs read as zero advance width and zero side
        // bearing; a longer hmtx is never truncated.
        byte[] fixed = new byte[expected];
        System.arraycopy(hmtx, 0, fixed, 0, hmtx.length);
        tables.put("hmtx", fixed);
    }

    private static byte[] buildOS2FromTables(Map<String, byte[]> tables) {
        byte[] head = tables.get("head");
        byte[] hhea = tables.get("hhea");
        // These defaults are used when head or hhea is absent or too short; an unitsPerEm of 0 in
        // head is also ignored in favour of 1000.
        int unitsPerEm = 1000;
        int yMax = 800, yMin = -200;
        int macStyle = 0;
        int ascender = 800, descender = -200, lineGap = 0;
        if (head != null && head.length >= 46) {
            int em = u16(head, 18);
            if (em > 0) {
                unitsPerEm = em;
            }
            yMin = s16(head, 38);
            yMax = s16(head, 42);
            macStyle = u16(head, 44);
        }
        if (hhea != null && hhea.length >= 10) {
            ascender = s16(hhea, 4);
            descender = s16(hhea, 6);
            lineGap = s16(hhea, 8);
        }
        // Bits 0 and 1 of head.macStyle are the bold and italic flags, which drive the weight
        // class and fsSelection.
        boolean bold = (macStyle & 0x0001) != 0;
        boolean italic = (macStyle & 0x0002) != 0;
        return buildOS2(unitsPerEm, ascender, descender, lineGap, yMax, yMin, bold, italic);
    }

    /** Builds a version-4 OS/2 table (96 bytes). */
    static byte[] buildOS2(int unitsPerEm, int ascender, int descender, int lineGap,
            int yMax, int yMin, boolean bold, boolean italic) {
        // Size fields are fixed fractions of the em; with em 1000 the subscript size is 650 by
        // 700, the superscript offset 480 and the strikeout 50 thick at 260.
        byte[] t = new byte[96];
        ByteBuffer b = ByteBuffer.wrap(t);
        int em = unitsPerEm;
        b.putShort(0, (short) 4);                 // version 4
        b.putShort(2, (short) (em / 2));          // xAvgCharWidth
        b.putShort(4, (short) (bold ? 700 : 400)); // usWeightClass
        b.putShort(6, (short) 5);                 // usWidthClass (medium)
        b.putShort(8, (short) 0);                 // fsType
        b.putShort(10, (short) (em * 65 / 100));  // ySubscriptXSize
        b.putShort(12, (short) (em * 70 / 100));  // ySubscriptYSize
        b.putShort(14, (short) 0);                // ySubscriptXOffset
        b.putShort(16, (short) (em * 14 / 100));  // ySubscriptYOffset
        b.putShort(18, (short) (em * 65 / 100));  // ySuperscriptXSize
        b.putShort(20, (short) (em * 70 / 100));  // ySuperscriptYSize
        b.putShort(22, (short) 0);                // ySuperscriptXOffset
        b.putShort(24, (short) (em * 48 / 100));  // ySuperscriptYOffset
        b.putShort(26, (short) (em * 5 / 100));   // yStrikeoutSize
        b.putShort(28, (short) (em * 26 / 100));  // yStrikeoutPosition
        b.putShort(30, (short) 0);                // sFamilyClass
        // panose (10 bytes) @32 — leave as family kind "any"
        b.putInt(42, 1);                          // ulUnicodeRange1 (lowest bit)
        b.putInt(46, 0);                          // ulUnicodeRange2
        b.putInt(50, 0);                          // ulUnicodeRange3
        b.putInt(54, 0);                          // ulUnicodeRange4
        // achVendID (4 bytes) @58
        t[58] = 'P';
        t[59] = 'D';
        t[60] = 'F';
        t[61] = '2';
        // fsSelection @62: REGULAR (bit 6) or italic/bold bits
        int fs = 0;
        if (italic) {
            fs |= 0x0001;
        }
        if (bold) {
            fs |= 0x0020;
        }
        // REGULAR is set only when neither italic (0x01) nor bold (0x20) applies; bold italic
        // gives 0x21.
        if (fs == 0) {
            fs = 0x0040; // REGULAR
        }
        b.putShort(62, (short) fs);
        b.putShort(64, (short) 0x0020);           // usFirstCharIndex (space)
        b.putShort(66, (short) 0xFFFF);           // usLastCharIndex (arbitrary high)
        b.putShort(68, (short) ascender);         // sTypoAscender
        b.putShort(70, (short) descender);        // sTypoDescender
        b.putShort(72, (short) lineGap);          // sTypoLineGap
        // The Windows metrics take the larger extent of hhea and head; with descender -200 and
        // yMin -250 the descent becomes 250.
        b.putShort(74, (short) Math.max(ascender, yMax));   // usWinAscent
        b.putShort(76, (short) Math.abs(Math.min(descender, yMin))); // usWinDescent
        b.putInt(78, 1);                          // ulCodePageRange1 (Latin 1)
        b.putInt(82, 0);                          // ulCodePageRange2
        b.putShort(86, (short) (em / 2));         // sxHeight
        // Cap height is estimated as 70% of the ascender, for example 560 for an ascender of 800.
        b.putShort(88, (short) (ascender * 7 / 10)); // sCapHeight
        b.putShort(90, (short) 0);                // usDefaultChar
        b.putShort(92, (short) 0x0020);           // usBreakChar (space)
        b.putShort(94, (short) 0);                // usMaxContext
        return t;
    }

    /** Serializes a table set into a full SFNT with a corrected directory and checksums. */
    static byte[] assemble(Map<String, byte[]> tables, int sfntVersion) {
        List<String> tags = new ArrayList<String>(tables.keySet());
        // Tags are ordered by their big-endian 32-bit value compared unsigned, the same value
        // written into the directory, so binary search in readers works.
        tags.sort((a, x) -> Integer.compareUnsigned(tagValue(a), tagValue(x)));
        int n = tags.size();
        int dirEnd = 12 + 16 * n;
        int[] offsets = new int[n];
        int[] lengths = new int[n];
        int pos = dirEnd;
        for (int i = 0; i < n; i++) {
            byte[] d = tables.get(tags.get(i));
            offsets[i] = pos;
            lengths[i] = d.length;
            // Rounding each table length up to a multiple of 4 keeps every offset aligned; the
            // fresh array is zeroed, so pad bytes are zero and the directory still records the
            // unpadded length.
            pos += (d.length + 3) & ~3; // 4-byte align
        }
        int total = pos;
        byte[] out = new byte[total];
        ByteBuffer b = ByteBuffer.wrap(out);
        b.putInt(0, sfntVersion);
        int pow = 1;
        int sel = 0;
        // For 10 tables pow is 8 and sel 3, so searchRange is 128 and rangeShift 160 - 128 = 32.
        while (pow * 2 <= n) {
            pow *= 2;
            sel++;
        }
        b.putShort(4, (short) n);
        b.putShort(6, (short) (pow * 16));
        b.putShort(8, (short) sel);
        b.putShort(10, (short) (n * 16 - pow * 16));
        for (int i = 0; i < n; i++) {
            int rec = 12 + 16 * i;
            byte[] tag = tags.get(i).getBytes(StandardCharsets.ISO_8859_1);
            // Tags shorter than four characters are space-padded, matching tagValue so the sort
            // order agrees with the written bytes.
            out[rec] = tag.length > 0 ? tag[0] : (byte) ' ';
            out[rec + 1] = tag.length > 1 ? tag[1] : (byte) ' ';
            out[rec + 2] = tag.length > 2 ? tag[2] : (byte) ' ';
            out[rec + 3] = tag.length > 3 ? tag[3] : (byte) ' ';
            b.putInt(rec + 8, offsets[i]);
            b.putInt(rec + 12, lengths[i]);
            System.arraycopy(tables.get(tags.get(i)), 0, out, offsets[i], lengths[i]);
        }
        // Write correct table checksums.
        int headIdx = tags.indexOf("head");
        if (headIdx >= 0) {
            // checkSumAdjustment (head offset 8) must be 0 while summing head.
            int ho = offsets[headIdx];
            // Zeroing here also covers a head table copied in with a stale adjustment value.
            out[ho + 8] = 0;
            out[ho + 9] = 0;
            out[ho + 10] = 0;
            out[ho + 11] = 0;
        }
        for (int i = 0; i < n; i++) {
            int rec = 12 + 16 * i;
            // Checksums cover the padded length, which includes the zero pad bytes and so equals
            // summing the table alone; they must be written before the whole-font sum below,
            // because that sum includes the directory.
            b.putInt(rec + 4, (int) checksum(out, offsets[i], (lengths[i] + 3) & ~3));
        }
        if (headIdx >= 0) {
            long fontChecksum = checksum(out, 0, total);
            // The adjustment makes the checksum of the finished file equal 0xB1B0AFBA; without a
            // head table no adjustment is stored.
            long adjust = (0xB1B0AFBAL - fontChecksum) & 0xFFFFFFFFL;
            b.putInt(offsets[headIdx] + 8, (int) adjust);
        }
        return out;
    }

    private static long checksum(byte[] d, int off, int len) {
        long sum = 0;
        // Sums big-endian 32-bit words modulo 2^32 and stops at the last complete word inside both
        // the range and the array; callers pass multiples of 4, so no bytes are skipped.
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
        for (int i = 0; i < 4; i++) {
            // Missing characters count as spaces, so a three-letter tag sorts as if it had a
            // trailing space.
            v = (v << 8) | (i < t.length ? (t[i] & 0xff) : ' ');
        }
        return v;
    }

    private static int u16(byte[] d, int o) {
        // Big-endian unsigned read, range 0 to 65535, as all SFNT integers are stored most
        // significant byte first.
        return ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff);
    }

    private static short s16(byte[] d, int o) {
        // Narrowing the unsigned value restores the sign, for example 0xFF38 becomes -200.
        return (short) u16(d, o);
    }

    private static int i32(byte[] d, int o) {
        // Returns a signed int, so signatures and offsets with the top bit set come out negative.
        return ((d[o] & 0xff) << 24) | ((d[o + 1] & 0xff) << 16)
                | ((d[o + 2] & 0xff) << 8) | (d[o + 3] & 0xff);
    }
}
