package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sanitises an embedded TrueType/OpenType font: pads a short {@code hmtx}, adds missing or
 * truncated {@code OS/2}, {@code post} and {@code name} tables, optionally replaces the cmap, and
 * reassembles a clean SFNT with fresh checksums.
 */
final class SfntSanitizer {

    private SfntSanitizer() {
    }

    /** Returns {@code font} unchanged when it is not a TrueType/OpenType SFNT. */
    static byte[] sanitize(final byte[] font) {
        return sanitize(font, null);
    }

    /**
     * Like {@link #sanitize(byte[])}, and when {@code newCmap} (codepoint to glyph index) is given
     * the original cmap is replaced by a synthesised format-4 Unicode cmap (everything else stays
     * untouched).
     */
    static byte[] sanitize(final byte[] font, final java.util.Map<Integer, Integer> newCmap) {
        try {
            // Twelve bytes is the fixed SFNT header (version, numTables, searchRange,
            // entrySelector, rangeShift); anything shorter cannot hold a directory, so the input
            // is returned as is.
            if (font == null || font.length < 12) {
                return font;
            }
            final int sfntVersion = i32(font, 0);
            final boolean trueType = sfntVersion == 0x00010000 || sfntVersion == 0x74727565; // 'true'
            final boolean otto = sfntVersion == 0x4F54544F; // 'OTTO'
            if (!trueType && !otto) {
                return font; // CFF/Type1/unknown -> unchanged
            }

            final int numTables = u16(font, 4);
            final Map<String, byte[]> tables = new LinkedHashMap<>();
            for (int i = 0; i < numTables; i++) {
                // Each directory record is 16 bytes (tag, checksum, offset, length) starting right
                // after the 12-byte header; record 2 starts at 12 + 2*16 = 44.
                final int rec = 12 + i * 16;
                if (rec + 16 > font.length) {
                    return font;
                }
                final String tag = new String(font, rec, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
                final int off = i32(font, rec + 8);
                final int len = i32(font, rec + 12);
                // Offsets and lengths are read as signed ints, so values of 0x80000000 and above
                // come out negative and are rejected here instead of reaching copyOfRange.
                if (off < 0 || len < 0 || off + len > font.length) {
                    return font;
                }
                // Tables are copied out, so later steps can replace entries without touching the
                // input array; a repeated tag keeps only the last record's bytes.
                tables.put(tag, java.util.Arrays.copyOfRange(font, off, off + len));
            }

            // 1) hmtx repair (pad to the size implied by numGlyphs/numberOfHMetrics).
            fixHmtx(tables);

            // 2) OS/2: build one from head+hhea if missing or truncated.
            byte[] os2 = tables.get("OS/2");
            // Seventy-eight bytes is the OS/2 version 0 size; a shorter table is replaced entirely
            // rather than patched.
            if (os2 == null || os2.length < 78) {
                tables.put("OS/2", buildOS2FromTables(tables));
            }
            // 3) post: minimal valid post v3.0 (32 bytes, constant part only).
            if (!tables.containsKey("post")) {
                tables.put("post", buildPost());
            }
            // 4) name minimal, if missing/truncated.
            byte[] name = tables.get("name");
            if (name == null || name.length < 6) {
                tables.put("name", buildName());
            }
            // 5) cmap: when a mapping is available replace the cmap by a clean synthesised one.
            if (newCmap != null && !newCmap.isEmpty()) {
                tables.put("cmap", buildCmapTable(newCmap));
            }

            // Any input accepted as TrueType, including the 'true' signature, is written back with
            // version 0x00010000; only CFF-flavoured fonts keep 'OTTO'.
            return assemble(tables, otto ? 0x4F54544F : 0x00010000);
        } catch (final Exception ignored) {
            return font; // sanitising is best-effort; fall back to raw bytes
        }
    }

    /**
     * Builds a {@code cmap} table with a single Windows/Unicode BMP format-4 subtable. Every
     * codepoint gets its own one-character segment; entries outside the BMP or with glyph 0 are
     * skipped.
     */
    static byte[] buildCmapTable(final Map<Integer, Integer> map) {
        final TreeMap<Integer, Integer> m = new TreeMap<>();
        for (final Map.Entry<Integer, Integer> e : map.entrySet()) {
            final int cp = e.getKey();
            final int gid = e.getValue();
            // Codepoint 0xFFFF is excluded because it is reserved for the terminating segment, and
            // glyph 0 is skipped since it already means "missing".
            if (cp >= 0 && cp <= 0xFFFE && gid > 0 && gid <= 0xFFFF) {
                m.put(cp, gid);
            }
        }
        // One segment per codepoint keeps idRangeOffset at zero everywhere; 3 mapped codepoints
        // give nSeg 4 and a subtable of 16 + 32 = 48 bytes.
        // The 16-bit length field holds at most (0xFFFF - 16) / 8 segments, so mappings beyond that
        // are dropped, highest codepoints first.
        while (m.size() + 1 > (0xFFFF - 16) / 8) {
            m.pollLastEntry();
        }
        final int nSeg = m.size() + 1; // + terminating 0xFFFF segment
        // Sixteen bytes cover the 14-byte header plus the reservedPad; each segment adds endCode,
        // startCode, idDelta and idRangeOffset, two bytes each.
        final int subLen = 16 + 8 * nSeg;
        final byte[] out = new byte[12 + subLen];
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out);
        b.putShort(0, (short) 0); // version
        b.putShort(2, (short) 1); // numTables
        b.putShort(4, (short) 3); // platform: Windows
        b.putShort(6, (short) 1); // encoding: Unicode BMP
        b.putInt(8, 12); // subtable offset
        final int o = 12;
        b.putShort(o, (short) 4); // format
        // The length field is 16 bits; the segment count is capped above so the length fits.
        b.putShort(o + 2, (short) subLen); // length
        b.putShort(o + 4, (short) 0); // language
        b.putShort(o + 6, (short) (nSeg * 2)); // segCountX2
        int pow = 1;
        int sel = 0;
        // pow becomes the largest power of two not above nSeg; for nSeg 5, pow is 4, searchRange
        // 8, entrySelector 2, rangeShift 2.
        while (pow * 2 <= nSeg) {
            pow *= 2;
            sel++;
        }
        b.putShort(o + 8, (short) (pow * 2)); // searchRange
        b.putShort(o + 10, (short) sel); // entrySelector
        b.putShort(o + 12, (short) (nSeg * 2 - pow * 2)); // rangeShift
        final int endBase = o + 14;
        // The extra 2 bytes skip the reservedPad word between the endCode and startCode arrays.
        final int startBase = endBase + nSeg * 2 + 2; // + reservedPad
        final int deltaBase = startBase + nSeg * 2;
        final int rangeBase = deltaBase + nSeg * 2;
        int i = 0;
        for (final Map.Entry<Integer, Integer> e : m.entrySet()) {
            final int cp = e.getKey();
            final int gid = e.getValue();
            b.putShort(endBase + i * 2, (short) cp);
            b.putShort(startBase + i * 2, (short) cp);
            // idDelta is added to the codepoint modulo 65536, so the wrapped difference maps each
            // single-codepoint segment to its glyph; codepoint 0x41 to glyph 3 stores 0xFFC2.
            b.putShort(deltaBase + i * 2, (short) ((gid - cp) & 0xFFFF));
            b.putShort(rangeBase + i * 2, (short) 0);
            i++;
        }
        b.putShort(endBase + i * 2, (short) 0xFFFF);
        b.putShort(startBase + i * 2, (short) 0xFFFF);
        // With delta 1 the final 0xFFFF segment maps to glyph 0, as format 4 requires of its
        // sentinel.
        b.putShort(deltaBase + i * 2, (short) 1);
        b.putShort(rangeBase + i * 2, (short) 0);
        return out;
    }

    /**
     * Minimal {@code name} table (Windows/Unicode, en-US, UTF-16BE) with nameID 1 (family),
     * 2 (subfamily), 4 (full) and 6 (PostScript name). The family is reduced to printable 7-bit
     * US-ASCII first.
     *
     * @param family the family to embed.
     * @return the synthesised {@code name} table.
     */
    static byte[] buildName(final String family) {
        final String fam = psName(family);
        final int[] ids = { 1, 2, 4, 6 };
        final String[] vals = { fam, "Regular", fam + " Regular", fam };
        final byte[][] enc = new byte[ids.length][];
        int storageLen = 0;
        for (int i = 0; i < ids.length; i++) {
            enc[i] = vals[i].getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            storageLen += enc[i].length;
        }
        // The string storage starts after the 6-byte header and one 12-byte record per name; with
        // four names that is offset 54.
        final int stringOffset = 6 + ids.length * 12;
        final byte[] t = new byte[stringOffset + storageLen];
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putShort(0, (short) 0); // format
        b.putShort(2, (short) ids.length); // count
        b.putShort(4, (short) stringOffset); // stringOffset
        int off = 0;
        for (int i = 0; i < ids.length; i++) {
            final int rec = 6 + i * 12;
            b.putShort(rec, (short) 3); // platform: Windows
            b.putShort(rec + 2, (short) 1); // encoding: Unicode BMP
            b.putShort(rec + 4, (short) 0x0409); // language: en-US
            b.putShort(rec + 6, (short) ids[i]); // nameID
            // Lengths are in bytes of UTF-16BE, so a 63-character family gives 126 bytes for
            // nameIDs 1 and 6.
            b.putShort(rec + 8, (short) enc[i].length); // length
            b.putShort(rec + 10, (short) off); // offset
            System.arraycopy(enc[i], 0, t, stringOffset + off, enc[i].length);
            off += enc[i].length;
        }
        return t;
    }

    /** {@code name} table with the default family "PDF2Font". */
    static byte[] buildName() {
        return buildName("PDF2Font");
    }

    /**
     * Renames a complete SFNT: replaces the {@code name} table with {@link #buildName(String)} and
     * reassembles the remaining tables verbatim (only the checksums are recomputed).
     *
     * @param font the SFNT to rename.
     * @param family the family to embed (will be reduced to a PostScript-safe name).
     * @return the renamed font, or {@code font} unchanged when it is not a TrueType/OpenType SFNT.
     */
    static byte[] rename(final byte[] font, final String family) {
        try {
            if (font == null || font.length < 12) {
                return font;
            }
            final int sfntVersion = i32(font, 0);
            final boolean trueType = sfntVersion == 0x00010000 || sfntVersion == 0x74727565;
            final boolean otto = sfntVersion == 0x4F54544F;
            if (!trueType && !otto) {
                return font;
            }
            final int numTables = u16(font, 4);
            final Map<String, byte[]> tables = new LinkedHashMap<>();
            for (int i = 0; i < numTables; i++) {
                final int rec = 12 + i * 16;
                if (rec + 16 > font.length) {
                    return font;
                }
                final String tag = new String(font, rec, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
                final int off = i32(font, rec + 8);
                final int len = i32(font, rec + 12);
                if (off < 0 || len < 0 || off + len > font.length) {
                    return font;
                }
                tables.put(tag, java.util.Arrays.copyOfRange(font, off, off + len));
            }
            // Any existing name table is replaced without inspecting it; every other table, the
            // cmap included, goes through unchanged.
            tables.put("name", buildName(family));
            return assemble(tables, otto ? 0x4F54544F : 0x00010000);
        } catch (final Exception ignored) {
            return font;
        }
    }

    /** PostScript-safe name: ASCII, no spaces/specials, max 63 chars. */
    private static String psName(final String s) {
        if (s == null || s.isEmpty()) {
            return "PDF2Font";
        }
        final StringBuilder b = new StringBuilder(s.length());
        // Characters are filtered before the 63-character cap is checked, so the result holds up
        // to 63 kept characters, not the first 63 of the input.
        for (int i = 0; i < s.length() && b.length() < 63; i++) {
            final char c = s.charAt(i);
            // Keeps printable ASCII from '!' to '~' except the PostScript delimiter characters;
            // spaces and controls are dropped.
            if (c > 0x20 && c < 0x7F && "()<>[]{}/%".indexOf(c) < 0) {
                b.append(c);
            }
        }
        // An input made only of rejected characters also falls back to the default name.
        return b.length() == 0 ? "PDF2Font" : b.toString();
    }

    /** Minimal valid {@code post} v3.0 table (32 bytes, all fields except the version zero). */
    static byte[] buildPost() {
        final byte[] t = new byte[32];
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        b.putInt(0, 0x00030000); // version 3.0 -> no glyph-name table required
        return t;
    }

    /**
     * Ensures {@code hmtx} is at least as long as {@code numHMetrics} long + {@code
     * numGlyphs-numHMetrics} short entries by zero-padding it. Already large enough -> touch nothing.
     */
    private static void fixHmtx(final Map<String, byte[]> tables) {
        final byte[] hmtx = tables.get("hmtx");
        final byte[] maxp = tables.get("maxp");
        final byte[] hhea = tables.get("hhea");
        if (hmtx == null || maxp == null || hhea == null || maxp.length < 6 || hhea.length < 36) {
            return;
        }
        final int numGlyphs = u16(maxp, 4);
        final int numHMetrics = u16(hhea, 34); // hhea.numberOfHMetrics
        // numberOfHMetrics must be between 1 and numGlyphs for the size formula to be meaningful;
        // otherwise hmtx is left alone.
        if (numHMetrics <= 0 || numHMetrics > numGlyphs) {
            return;
        }
        // Four bytes per long metric and two per trailing left side bearing; 10 glyphs with 3
        // metrics need 3*4 + 7*2 = 26 bytes.
        final int expected = numHMetrics * 4 + (numGlyphs - numHMetrics) * 2;
        final byte[] fixed;
        if (hmtx.length < expected) {
            fixed = new byte[expected];
            // Padding is zero, so the added glyphs get advance 0 and side bearing 0.
            System.arraycopy(hmtx, 0, fixed, 0, hmtx.length);
        } else {
            // Equal or larger -> keep as is.
            return;
        }
        tables.put("hmtx", fixed);
    }

    /** Build an OS/2 table from head + hhea as a fallback. */
    private static byte[] buildOS2FromTables(final Map<String, byte[]> tables) {
        final byte[] head = tables.get("head");
        final byte[] hhea = tables.get("hhea");
        int unitsPerEm = 1000, yMax = 800, yMin = -200, macStyle = 0, ascender = 800, descender = -200, lineGap = 0;
        if (head != null && head.length >= 46) {
            // Offsets follow the head layout: unitsPerEm at 18, yMin at 38, yMax at 42, macStyle
            // at 44; a zero unitsPerEm keeps the default 1000.
            final int em = u16(head, 18);
            if (em > 0) {
                unitsPerEm = em;
            }
            yMin = s16(head, 38);
            yMax = s16(head, 42);
            macStyle = u16(head, 44);
        }
        // Ten bytes are enough to reach ascender, descender and lineGap at offsets 4, 6 and 8.
        if (hhea != null && hhea.length >= 10) {
            ascender = s16(hhea, 4);
            descender = s16(hhea, 6);
            lineGap = s16(hhea, 8);
        }
        final boolean bold = (macStyle & 0x1) != 0;
        final boolean italic = (macStyle & 0x2) != 0;
        return buildOS2(unitsPerEm, ascender, descender, lineGap, yMax, yMin, bold, italic);
    }

    /**
     * Neutral {@code OS/2} table: {@code fsType=0}, zero PANOSE,
     * {@code fsSelection} derived from bold/italic, metric values plausible relative to em.
     *
     * @return a 96 byte OS/2 version 4 table.
     */
    static byte[] buildOS2(final int unitsPerEm, final int ascender, final int descender, final int lineGap,
            final int yMax, final int yMin, final boolean bold, final boolean italic) {
        final byte[] t = new byte[96]; // Version 4 (full table)
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(t);
        final int em = unitsPerEm;

        b.putShort(0, (short) 4); // version
        // Values are scaled from em with integer division; for em 2048 the subscript X size is
        // 2048*65/100 = 1331.
        b.putShort(2, (short) (em / 2)); // xAvgCharWidth (plausible)
        b.putShort(4, (short) (bold ? 700 : 400)); // usWeightClass
        b.putShort(6, (short) 5); // usWidthClass = normal
        b.putShort(8, (short) 0); // fsType = 0 -> no embedding restrictions
        b.putShort(10, (short) (em * 65 / 100)); // ySubscriptXSize
        b.putShort(12, (short) (em * 70 / 100)); // ySubscriptYSize
        b.putShort(14, (short) 0); // ySubscriptXOffset
        b.putShort(16, (short) (em * 14 / 100)); // ySubscriptYOffset
        b.putShort(18, (short) (em * 65 / 100)); // ySuperscriptXSize
        b.putShort(20, (short) (em * 70 / 100)); // ySuperscriptYSize
        b.putShort(22, (short) 0); // ySuperscriptXOffset
        b.putShort(24, (short) (em * 48 / 100)); // ySuperscriptYOffset
        b.putShort(26, (short) (em * 5 / 100)); // yStrikeoutSize
        b.putShort(28, (short) (em * 26 / 100)); // yStrikeoutPosition
        b.putShort(30, (short) 0); // sFamilyClass: no classification

        // PANOSE (bytes 32..41) stays all zero ("Any").
        b.putInt(42, 1); // ulUnicodeRange1: Basic Latin
        b.putInt(46, 0); // ulUnicodeRange2
        b.putInt(50, 0); // ulUnicodeRange3
        b.putInt(54, 0); // ulUnicodeRange4

        // achVendID = "PDF2".
        t[58] = 0x50;
        t[59] = 0x44;
        t[60] = 0x46;
        t[61] = 0x32;

        // fsSelection: bit6 (Regular) if neither bold nor italic; bit0/bit5 as applicable.
        int fsSelection = 0;
        if (italic) {
            fsSelection |= 0x1; // ITALIC
        }
        if (bold) {
            fsSelection |= 0x20; // BOLD
        }
        if (fsSelection == 0) {
            fsSelection = 0x40; // REGULAR
        }
        b.putShort(62, (short) fsSelection);

        b.putShort(64, (short) 0x0020); // usFirstCharIndex (space)
        b.putShort(66, (short) 0xFFFF); // usLastCharIndex

        // Typo metrics: positive ascent + negative descent.
        b.putShort(68, (short) ascender); // sTypoAscender
        b.putShort(70, (short) descender); // sTypoDescender (negative)
        b.putShort(72, (short) lineGap); // sTypoLineGap
        // The Windows ascent and descent take the larger extent of hhea and the head bounding box
        // so glyphs are not clipped; ascender 800, yMin -250 give descent 250.
        b.putShort(74, (short) Math.max(ascender, yMax)); // usWinAscent
        b.putShort(76, (short) Math.abs(Math.min(descender, yMin))); // usWinDescent (positive)

        b.putInt(78, 1 << 0); // ulCodePageRange1: Latin-1/Western
        b.putInt(82, 0); // ulCodePageRange2

        // Version 4 extension: sxHeight, sCapHeight (approx. values, no glyph outlines) + default chars.
        b.putShort(86, (short) (em / 2)); // sxHeight (approximation)
        b.putShort(88, (short) (ascender * 7 / 10)); // sCapHeight (approximation)
        b.putShort(90, (short) 0); // usDefaultChar
        b.putShort(92, (short) 0x0020); // usBreakChar (space)
        b.putShort(94, (short) 0); // usMaxContext
        return t;
    }

    /**
     * Assembles tables (sorted ascending by tag) into an SFNT binary with correct directory, offsets
     * (4-byte aligned), per-record checksums and {@code head.checkSumAdjustment}, using the given
     * {@code sfntVersion}.
     */
    static byte[] assemble(final Map<String, byte[]> tables, final int sfntVersion) {
        final List<String> tags = new ArrayList<>(tables.keySet());
        // The directory must be ordered by tag as unsigned 32-bit values; sorting signed would
        // misplace tags starting with bytes of 0x80 and above.
        tags.sort((a, b) -> Integer.compareUnsigned(tagValue(a), tagValue(b))); // ascending by uint32
        final int n = tags.size();

        final int dirEnd = 12 + 16 * n;
        final int[] offsets = new int[n];
        final int[] lengths = new int[n];
        int pos = dirEnd;
        for (int i = 0; i < n; i++) {
            final byte[] d = tables.get(tags.get(i));
            offsets[i] = pos;
            lengths[i] = d.length;
            // Each table starts on a 4-byte boundary; a 13-byte table at 60 moves the next one to
            // 76, leaving zero padding.
            pos = (pos + d.length + 3) & ~3;
        }
        final int total = pos;

        final byte[] out = new byte[total];
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out);
        b.putInt(0, sfntVersion);
        // searchRange/entrySelector/rangeShift (consistent with the OpenType spec).
        int maxPow = 1;
        int sel = 0;
        while (maxPow * 2 <= n) {
            maxPow *= 2;
            sel++;
        }
        b.putShort(4, (short) n);
        // Directory searchRange is the largest power of two not above n times 16; for 11 tables it
        // is 128, entrySelector 3 and rangeShift 48.
        b.putShort(6, (short) (maxPow * 16));
        b.putShort(8, (short) sel);
        b.putShort(10, (short) (n * 16 - maxPow * 16));

        for (int i = 0; i < n; i++) {
            final int rec = 12 + 16 * i;
            final byte[] tag = tags.get(i).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            // Tags shorter than four bytes are padded with spaces, matching tagValue so sort order
            // and written tags agree.
            out[rec] = tag.length > 0 ? tag[0] : 0x20;
            out[rec + 1] = tag.length > 1 ? tag[1] : 0x20;
            out[rec + 2] = tag.length > 2 ? tag[2] : 0x20;
            out[rec + 3] = tag.length > 3 ? tag[3] : 0x20;
            // checkSum is set later; here write offset+length.
            b.putInt(rec + 8, offsets[i]);
            b.putInt(rec + 12, lengths[i]);
            System.arraycopy(tables.get(tags.get(i)), 0, out, offsets[i], lengths[i]);
        }

        // Compute checkSumAdjustment: head.checkSumAdjustment=0 temporarily, compute record
        // checksums, then write adjustment = 0xB1B0AFBA − wholeFileChecksum.
        final int headIdx = tags.indexOf("head");
        if (headIdx >= 0) {
            final int ho = offsets[headIdx];
            // checkSumAdjustment must be zero while checksums are computed, otherwise head's own
            // checksum and the file sum would include the old value.
            out[ho + 8] = out[ho + 9] = out[ho + 10] = out[ho + 11] = 0;
        }
        for (int i = 0; i < n; i++) {
            final int rec = 12 + 16 * i;
            // Checksums run over the length rounded up to four, which includes the zero padding
            // written above.
            b.putInt(rec + 4, (int) checksum(out, offsets[i], (lengths[i] + 3) & ~3));
        }
        if (headIdx >= 0) {
            // The whole-file sum is taken after all record checksums are in place, as the
            // adjustment has to balance the final directory too.
            final long fontChecksum = checksum(out, 0, total);
            final long adj = (0xB1B0AFBAL - fontChecksum) & 0xFFFFFFFFL;
            b.putInt(offsets[headIdx] + 8, (int) adj);
        }
        return out;
    }

    private static long checksum(final byte[] d, final int off, final int len) {
        long sum = 0;
        // Sums big-endian 32-bit words modulo 2^32; a trailing partial word is not counted, which
        // is why callers pass lengths rounded up to four.
        for (int i = off; i + 3 < off + len && i + 3 < d.length; i += 4) {
            final long v = ((d[i] & 0xFFL) << 24) | ((d[i + 1] & 0xFFL) << 16)
                    | ((d[i + 2] & 0xFFL) << 8) | (d[i + 3] & 0xFFL);
            sum = (sum + v) & 0xFFFFFFFFL;
        }
        return sum;
    }

    private static int tagValue(final String tag) {
        final byte[] t = tag.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (i < t.length ? (t[i] & 0xFF) : 0x20);
        }
        return v;
    }

    private static int u16(final byte[] d, final int o) {
        return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
    }

    private static short s16(final byte[] d, final int o) {
        return (short) u16(d, o);
    }

    private static int i32(final byte[] d, final int o) {
        return ((d[o] & 0xFF) << 24) | ((d[o + 1] & 0xFF) << 16) | ((d[o + 2] & 0xFF) << 8) | (d[o + 3] & 0xFF);
    }
}
