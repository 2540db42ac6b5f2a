package org.brarilio.tools.commons.pdf2pptx;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Repairs a TrueType/OpenType font container for PowerPoint embedding:
 * pads a short hmtx table, supplies missing OS/2 and post tables, replaces
 * the name table, optionally replaces the cmap and recomputes all checksums.
 * Fonts that are not sfnt-based are rejected.
 */
final class SfntSanitizer {
    private SfntSanitizer() {
    }

    /**
     * @param newCmap "toUnicode" style map (unicode codepoint -> new gid); null/empty = keep
     *                the original cmap table. Maps &lt;= 0xFFFE only.
     * @return the rebuilt font, or null if the input cannot be parsed
     */
    static byte[] sanitize(byte[] font, Map<Integer, Integer> newCmap, String name) {
        try {
            // Twelve bytes is the fixed sfnt header: version tag, table count and the three
            // binary-search fields.
            if (font == null || font.length < 12) {
                return null;
            }
            int tag = i32(font, 0);
            // Version 0x00010000 and the 'true' tag both mean TrueType outlines; 'OTTO' means CFF
            // outlines. Anything else, such as a collection header, is rejected.
            boolean ttf = tag == 0x00010000 || tag == 0x74727565; // 1.0 or 'true'
            boolean cff = tag == 0x4F54544F;                      // 'OTTO'
            if (!ttf && !cff) {
                return null;
            }
            int n = u16(font, 4);
            Map<String, byte[]> tables = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                // Table records start right after the 12-byte header, 16 bytes each: tag,
                // checksum, offset and length.
                int rec = 12 + i * 16;
                if (rec + 16 > font.length) {
                    return null;
                }
                String tg = new String(font, rec, 4, StandardCharsets.ISO_8859_1);
                int off = i32(font, rec + 8);
                int len = i32(font, rec + 12);
                // A huge offset plus length can overflow int into a negative sum, which this test
                // would pass. Arrays.copyOfRange would then throw, and the catch below turns that
                // into null.
                if (off < 0 || len < 0 || off + len > font.length) {
                    return null;
                }
                // Each table is copied out on its own, so the original offsets and padding are
                // dropped and assemble lays the file out again. A duplicate tag keeps the last
                // record's data but its first insertion position.
                tables.put(tg, Arrays.copyOfRange(font, off, off + len));
            }

            // Padding runs before the tables are assembled, so the new length is used when the
            // records and checksums are written.
            fixHmtx(tables);
            // make sure usable OS/2 and post tables exist
            byte[] os2 = tables.get("OS/2");
            // Seventy-eight bytes covers the OS/2 fields up to usWinDescent; anything shorter is
            // replaced with a full v4 table.
            if (os2 == null || os2.length < 78) {
                // derive OS2 metrics from head/hhea so glyph height stays correct
                tables.put("OS/2", buildOS2FromTables(tables));
            }
            if (!tables.containsKey("post")) {
                tables.put("post", buildPost());
            }
            // replace the name table with the given family name
            tables.put("name", buildName(name));
            if (newCmap != null && !newCmap.isEmpty()) {
                tables.put("cmap", buildCmapTable(newCmap));
            }
            // Every TrueType input, including one tagged 'true', is written back with version
            // 0x00010000.
            return assemble(tables, cff ? 0x4F54544F : 0x00010000);
        } catch (Exception e) {
            return null;
        }
    }

    /** hmtx holds 4-byte long metrics for numberOfHMetrics glyphs; the rest are 2-byte
     *  side bearings. If the table is shorter than maxp/hhea require, it is zero-padded
     *  to the expected length. */
    private static void fixHmtx(Map<String, byte[]> tables) {
        byte[] hmtx = tables.get("hmtx");
        byte[] maxp = tables.get("maxp");
        byte[] hhea = tables.get("hhea");
        if (hmtx == null || maxp == null || hhea == null || maxp.length < 6 || hhea.length < 36) {
            return;
        }
        int numGlyphs = u16(maxp, 4);
        int numHMetrics = u16(hhea, 34);
        // numHMetrics greater than numGlyphs would make the expected length smaller than the long
        // metrics alone, so the table is left untouched.
        if (numHMetrics <= 0 || numHMetrics > numGlyphs) {
            return;
        }
        // For example, 10 glyphs with 3 long metrics expect 3*4 + 7*2 = 26 bytes.
        int expected = numHMetrics * 4 + (numGlyphs - numHMetrics) * 2;
        if (hmtx.length < expected) {
            // Missing advances and side bearings become zero; a table that is already long enough
            // keeps any extra bytes.
            byte[] fixed = new byte[expected];
            System.arraycopy(hmtx, 0, fixed, 0, hmtx.length);
            tables.put("hmtx", fixed);
        }
    }

    /** Build an OS/2 table from head/hhea when the font has none or a truncated one. */
    private static byte[] buildOS2FromTables(Map<String, byte[]> tables) {
        // These defaults assume a 1000-unit em and are used when head or hhea is missing or too
        // short.
        int unitsPerEm = 1000;
        int yMin = -200;
        int yMax = 800;
        int macStyle = 0;
        byte[] head = tables.get("head");
        // Forty-six bytes reaches macStyle at offset 44; yMin is read from offset 38 and yMax from
        // offset 42.
        if (head != null && head.length >= 46) {
            int em = u16(head, 18);
            if (em > 0) {
                unitsPerEm = em;
            }
            yMin = s16(head, 38);
            yMax = s16(head, 42);
            macStyle = u16(head, 44);
        }
        int ascender = 800;
        int descender = -200;
        int lineGap = 0;
        byte[] hhea = tables.get("hhea");
        if (hhea != null && hhea.length >= 10) {
            ascender = s16(hhea, 4);
            descender = s16(hhea, 6);
            lineGap = s16(hhea, 8);
        }
        boolean bold = (macStyle & 0x1) != 0;
        boolean italic = (macStyle & 0x2) != 0;
        return buildOS2(unitsPerEm, ascender, descender, lineGap, yMax, yMin, bold, italic);
    }

    private static int u16(byte[] d, int o) {
        return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
    }

    private static short s16(byte[] d, int o) {
        return (short) u16(d, o);
    }

    private static int i32(byte[] d, int o) {
        return ((d[o] & 0xFF) << 24) | ((d[o + 1] & 0xFF) << 16) | ((d[o + 2] & 0xFF) << 8) | (d[o + 3] & 0xFF);
    }

    /** Minimal cmap: one format-4 subtable on (3,1). BMP only. */
    static byte[] buildCmapTable(Map<Integer, Integer> map) {
        TreeMap<Integer, Integer> m = new TreeMap<>();
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            int cp = e.getKey();
            int gid = e.getValue();
            // Code point 0xFFFF is excluded because the terminator segment owns it. Glyph 0 is
            // skipped because it is the missing-glyph glyph.
            if (cp >= 0 && cp <= 0xFFFE && gid > 0 && gid <= 0xFFFF) {
                m.put(cp, gid);
            }
        }
        // The 16-bit length field holds at most (0xFFFF - 16) / 8 segments, so mappings beyond that
        // are dropped, highest codepoints first.
        while (m.size() + 1 > (0xFFFF - 16) / 8) {
            m.pollLastEntry();
        }
        // one single-codepoint segment per mapping + mandatory 0xFFFF terminator
        int nSeg = m.size() + 1;
        // The subtable is 16 bytes of header and pad plus four 2-byte arrays per segment. With 3
        // mappings, nSeg is 4 and subLen is 48.
        int subLen = 16 + 8 * nSeg;
        byte[] out = new byte[12 + subLen];
        ByteBuffer b = ByteBuffer.wrap(out);
        b.putShort(0, (short) 0);
        b.putShort(2, (short) 1);
        b.putShort(4, (short) 3);  // platform 3 = Windows
        b.putShort(6, (short) 1);  // encoding 1 = Unicode BMP
        b.putInt(8, 12);           // subtable offset
        int o = 12;
        b.putShort(o, (short) 4);  // format
        // subLen is a 16-bit field; the segment count is capped above so it fits.
        b.putShort(o + 2, (short) subLen);
        b.putShort(o + 4, (short) 0); // language
        b.putShort(o + 6, (short) (nSeg * 2));
        int pow = 1;
        int sel = 0;
        // pow becomes the largest power of two that is <= nSeg. For nSeg = 5, pow is 4, sel is 2,
        // searchRange is 8 and rangeShift is 2.
        while (pow * 2 <= nSeg) {
            pow *= 2;
            sel++;
        }
        b.putShort(o + 8, (short) (pow * 2));      // searchRange
        b.putShort(o + 10, (short) sel);            // entrySelector
        b.putShort(o + 12, (short) (nSeg * 2 - pow * 2)); // rangeShift
        int endBase = o + 14;
        int startBase = endBase + nSeg * 2 + 2; // +2 reservedPad
        int deltaBase = startBase + nSeg * 2;
        int rangeBase = deltaBase + nSeg * 2;
        int i = 0;
        for (Map.Entry<Integer, Integer> e : m.entrySet()) {
            int cp = e.getKey();
            int gid = e.getValue();
            b.putShort(endBase + i * 2, (short) cp);
            b.putShort(startBase + i * 2, (short) cp);
            // idDelta is added modulo 65536, so gid 3 at code point 0x41 stores (3 - 65) & 0xFFFF
            // = 0xFFC2.
            b.putShort(deltaBase + i * 2, (short) ((gid - cp) & 0xFFFF));
            b.putShort(rangeBase + i * 2, (short) 0);
            i++;
        }
        b.putShort(endBase + i * 2, (short) 0xFFFF); // terminator
        b.putShort(startBase + i * 2, (short) 0xFFFF);
        // A delta of 1 maps 0xFFFF to glyph 0, the required value for the terminator segment.
        b.putShort(deltaBase + i * 2, (short) 1);
        b.putShort(rangeBase + i * 2, (short) 0);
        return out;
    }

    static byte[] buildName() {
        return buildName("PDF2Font");
    }

    /** Minimal 'name' table: family/subfamily plus identifiers, Windows Unicode records. */
    static byte[] buildName(String family) {
        String fam = (family == null || family.isBlank()) ? "PDF2Font" : family;
        // Spaces are not allowed in a PostScript name, so they are turned into hyphens.
        String ps = fam.replace(' ', '-');
        int[] ids = {1, 2, 3, 4, 5, 6};
        String[] vals = {fam, "Regular", ps + "-Regular-pdf24-embed", fam + " Regular",
                "Version 1.0", ps};
        byte[][] enc = new byte[ids.length][];
        int storageLen = 0;
        for (int i = 0; i < ids.length; i++) {
            enc[i] = vals[i].getBytes(StandardCharsets.UTF_16BE);
            storageLen += enc[i].length;
        }
        // The header is 6 bytes, followed by one 12-byte record per string; with 6 records the
        // string storage starts at 78.
        int stringOffset = 6 + ids.length * 12;
        byte[] t = new byte[stringOffset + storageLen];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putShort(0, (short) 0);
        b.putShort(2, (short) ids.length);
        b.putShort(4, (short) stringOffset);
        int off = 0;
        for (int i = 0; i < ids.length; i++) {
            int rec = 6 + i * 12;
            b.putShort(rec, (short) 3);      // Windows
            b.putShort(rec + 2, (short) 1);  // Unicode BMP
            b.putShort(rec + 4, (short) 0x0409); // en-US
            b.putShort(rec + 6, (short) ids[i]);
            b.putShort(rec + 8, (short) enc[i].length);
            b.putShort(rec + 10, (short) off);
            System.arraycopy(enc[i], 0, t, stringOffset + off, enc[i].length);
            off += enc[i].length;
        }
        return t;
    }

    /** 32-byte post v3.0 table (no glyph names). */
    static byte[] buildPost() {
        byte[] t = new byte[32];
        ByteBuffer b = ByteBuffer.wrap(t);
        b.putInt(0, 0x00030000); // version 3.0, angle/underline fields stay 0
        return t;
    }

    /** 96-byte OS/2 v4 table with proportional latin metrics derived from head/hhea values. */
    static byte[] buildOS2(int unitsPerEm, int ascender, int descender, int lineGap,
                           int yMax, int yMin, boolean bold, boolean italic) {
        byte[] t = new byte[96];
        ByteBuffer b = ByteBuffer.wrap(t);
        int em = unitsPerEm;
        b.putShort(0, (short) 4);                       // version
        // Most metrics scale with the em. At 2048 units, xAvgCharWidth is 1024 and
        // yStrikeoutPosition is 532.
        b.putShort(2, (short) (em / 2));                // xAvgCharWidth
        b.putShort(4, (short) (bold ? 700 : 400));      // usWeightClass
        b.putShort(6, (short) 5);                       // usWidthClass (medium)
        b.putShort(8, (short) 0);                       // fsType: installable embedding
        b.putShort(10, (short) (em * 65 / 100));        // ySubscriptXSize
        b.putShort(12, (short) (em * 70 / 100));        // ySubscriptYSize
        b.putShort(14, (short) 0);                      // xSubscriptXOffset
        b.putShort(16, (short) (em * 14 / 100));        // ySubscriptYOffset
        b.putShort(18, (short) (em * 65 / 100));        // ySuperscriptXSize
        b.putShort(20, (short) (em * 70 / 100));        // ySuperscriptYSize
        b.putShort(22, (short) 0);                      // xSuperscriptXOffset
        b.putShort(24, (short) (em * 48 / 100));        // ySuperscriptYOffset
        b.putShort(26, (short) (em * 5 / 100));         // yStrikeoutSize
        b.putShort(28, (short) (em * 26 / 100));        // yStrikeoutPosition
        b.putShort(30, (short) 0);                      // sFamilyClass
        b.putInt(42, 1);                                // ulUnicodeRange1: Basic Latin
        b.putInt(46, 0);
        b.putInt(50, 0);
        b.putInt(54, 0);
        t[58] = 'P'; t[59] = 'D'; t[60] = 'F'; t[61] = '2'; // achVendID
        int fsSelection = 0;
        if (italic) {
            fsSelection |= 0x1;
        }
        if (bold) {
            fsSelection |= 0x20;
        }
        // fsSelection REGULAR must be set only when neither italic nor bold is set.
        if (fsSelection == 0) {
            fsSelection = 0x40; // REGULAR
        }
        b.putShort(62, (short) fsSelection);
        b.putShort(64, (short) 0x0020);                 // usFirstCharIndex (space)
        b.putShort(66, (short) 0xFFFF);                 // usLastCharIndex
        b.putShort(68, (short) ascender);               // sTypoAscender
        b.putShort(70, (short) descender);              // sTypoDescender
        b.putShort(72, (short) lineGap);                // sTypoLineGap
        b.putShort(74, (short) Math.max(ascender, yMax));    // usWinAscent
        // usWinDescent is stored as a positive distance below the baseline, so descender -200
        // becomes 200.
        b.putShort(76, (short) Math.abs(Math.min(descender, yMin))); // usWinDescent
        b.putInt(78, 1);                                // ulCodePageRange1: Latin 1
        b.putInt(82, 0);
        b.putShort(86, (short) (em / 2));               // sxHeight (approx)
        b.putShort(88, (short) (ascender * 7 / 10));    // sCapHeight (approx)
        b.putShort(90, (short) 0);                      // usDefaultChar
        b.putShort(92, (short) 0x0020);                 // usBreakChar
        b.putShort(94, (short) 0);                      // usMaxContext
        return t;
    }

    /** Assemble records + tables into a valid sfnt, sort by tag, rewrite head.checkSumAdjustment. */
    static byte[] assemble(Map<String, byte[]> tables, int sfntVersion) {
        List<String> tags = new ArrayList<>(tables.keySet());
        // Table records must be sorted by tag as unsigned big-endian values. Tags shorter than
        // four characters are padded with spaces, the same way they are written below.
        tags.sort((a, b) -> Integer.compareUnsigned(tagValue(a), tagValue(b)));
        int n = tags.size();
        int dirEnd = 12 + 16 * n;
        int[] offsets = new int[n];
        int[] lengths = new int[n];
        int pos = dirEnd;
        for (int i = 0; i < n; i++) {
            byte[] d = tables.get(tags.get(i));
            offsets[i] = pos;
            lengths[i] = d.length;
            // Lengths keep the true size while each following offset is rounded up to 4. For
            // example, a 10-byte table at 28 puts the next table at 40.
            pos = (pos + d.length + 3) & ~3; // 4-byte align each table
        }
        int total = pos;
        byte[] out = new byte[total];
        ByteBuffer b = ByteBuffer.wrap(out);
        b.putInt(0, sfntVersion);
        int maxPow = 1;
        int sel = 0;
        while (maxPow * 2 <= n) {
            maxPow *= 2;
            sel++;
        }
        b.putShort(4, (short) n);
        // searchRange = 16 * the largest power of two <= n. For n = 10 this gives 128,
        // entrySelector 3 and rangeShift 32.
        b.putShort(6, (short) (maxPow * 16));
        b.putShort(8, (short) sel);
        b.putShort(10, (short) (n * 16 - maxPow * 16));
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
        // zero head.checkSumAdjustment before whole-file checksum, then write real adjustment
        int headIdx = tags.indexOf("head");
        if (headIdx >= 0) {
            int ho = offsets[headIdx];
            // checkSumAdjustment must be zero while both the head table checksum and the
            // whole-file checksum are computed.
            out[ho + 8] = out[ho + 9] = out[ho + 10] = out[ho + 11] = 0;
        }
        for (int i = 0; i < n; i++) {
            int rec = 12 + 16 * i;
            // The pad bytes are zero because the array is new, so the checksum over the rounded
            // length equals the padded-table checksum.
            b.putInt(rec + 4, (int) checksum(out, offsets[i], (lengths[i] + 3) & ~3));
        }
        if (headIdx >= 0) {
            long fontChecksum = checksum(out, 0, total);
            // The adjustment makes the whole file sum to 0xB1B0AFBA modulo 2^32.
            b.putInt(offsets[headIdx] + 8, (int) (0xB1B0AFBAL - fontChecksum));
        }
        return out;
    }

    private static long checksum(byte[] d, int off, int len) {
        long sum = 0;
        // Any trailing bytes short of a full word are ignored. assemble rounds each length up, so
        // its input has none.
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
            v = (v << 8) | (i < t.length ? t[i] & 0xFF : ' ');
        }
        return v;
    }
}
