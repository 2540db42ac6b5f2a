package org.brarilio.tools.commons.pdf2epub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Repairs common sfnt defects — short hmtx (numberOfHMetrics vs numGlyphs), missing or short
 * OS/2, missing post, missing name — by parsing the sfnt table directory and synthesizing the
 * missing tables.
 */
final class SfntSanitizer {

  private SfntSanitizer() {
  }

  static byte[] sanitize(final byte[] font) {
    return sanitize(font, null);
  }

  /**
   * Repairs a sfnt and optionally replaces its cmap with the given codepoint → glyph id map.
   */
  static byte[] sanitize(final byte[] font, final java.util.Map<Integer, Integer> newCmap) {
    try {
      // Shorter than the 12-byte sfnt header: returned unchanged.
      if (font == null || font.length < 12) {
        return font;
      }
      int sfntVersion = i32(font, 0);
      // Only TrueType and CFF ('OTTO') outlines are handled; collections and other formats pass
      // through untouched.
      boolean trueType = sfntVersion == 0x00010000 || sfntVersion == 0x74727565;   // 1.0 or 'true'
      boolean otto = sfntVersion == 0x4F54544F;
      if (!trueType && !otto) {
        return font;
      }
      int numTables = u16(font, 4);

      Map<String, byte[]> tables = new LinkedHashMap<>();
      for (int i = 0; i < numTables; i++) {
        int rec = 12 + i * 16;
        if (rec + 16 > font.length) {
          return font;
        }
        String tag = new String(font, rec, 4, StandardCharsets.ISO_8859_1);
        int off = i32(font, rec + 8);
        int len = i32(font, rec + 12);
        // Any table record pointing outside the buffer aborts the whole repair and returns the
        // original bytes.
        if (off < 0 || len < 0 || off + len > font.length) {
          return font;
        }
        // Tables are copied out, so later repairs never alias the input array; a duplicate tag
        // keeps only its last copy.
        tables.put(tag, Arrays.copyOfRange(font, off, off + len));
      }

      // Hmtx is padded before OS/2 is rebuilt; neither step depends on the other's output.
      fixHmtx(tables);
      byte[] os2 = tables.get("OS/2");
      // 78 bytes is the smallest OS/2 length accepted here; shorter tables are replaced by a
      // synthesized version 4 table.
      if (os2 == null || os2.length < 78) {
        tables.put("OS/2", buildOS2FromTables(tables));
      }
      if (!tables.containsKey("post")) {
        tables.put("post", buildPost());
      }
      // inject a 'name' table if the font lacks a usable one
      byte[] name = tables.get("name");
      if (name == null || name.length < 6) {
        tables.put("name", buildName());
      }
      // replace/add the Windows Unicode BMP cmap with the given map
      if (newCmap != null && !newCmap.isEmpty()) {
        tables.put("cmap", buildCmapTable(newCmap));
      }
      // 'true' fonts are re-emitted with version 0x00010000.
      return assemble(tables, otto ? 0x4F54544F : 0x00010000);
    } catch (Exception e) {
      return font;   // repair is best-effort; keep the original on any doubt
    }
  }

  /**
   * Minimal 'cmap' with a single Windows Unicode BMP (3,1) format 4 subtable: one segment per
   * codepoint plus the mandatory end segment.
   */
  static byte[] buildCmapTable(final java.util.Map<Integer, Integer> map) {
    java.util.TreeMap<Integer, Integer> m = new java.util.TreeMap<>();
    for (java.util.Map.Entry<Integer, Integer> e : map.entrySet()) {
      int cp = e.getKey();
      int gid = e.getValue();
      // Codepoints above 0xFFFE and glyph 0 are dropped; 0xFFFF is reserved for the terminating
      // segment.
      if (cp < 0 || cp > 0xFFFE || gid <= 0 || gid > 0xFFFF) {
        continue;
      }
      m.put(cp, gid);
    }
    // The 16-bit length field holds at most (0xFFFF - 16) / 8 segments, so mappings beyond that
    // are dropped, highest codepoints first.
    while (m.size() + 1 > (0xFFFF - 16) / 8) {
      m.pollLastEntry();
    }
    // BMP segments (+ mandatory end-segment) → format 4 body
    int nSeg = m.size() + 1;
    // 16 bytes of fixed fields (including the reserved pad) plus four 2-byte arrays per segment;
    // e.g. 3 mappings give 4 segments and 48 bytes.
    int subLen = 16 + 8 * nSeg;
    // The segment count is capped above so the length fits its 16-bit field.
    byte[] out = new byte[12 + subLen];
    ByteBuffer buf = ByteBuffer.wrap(out);
    buf.putShort(0, (short) 0).putShort(2, (short) 1);   // cmap header: version 0, 1 subtable
    // record: platform 3 (Windows), encoding 1 (Unicode BMP) → subtable @12
    buf.putShort(4, (short) 3).putShort(6, (short) 1).putInt(8, 12);
    int o = 12;
    buf.putShort(o, (short) 4).putShort(o + 2, (short) subLen).putShort(o + 4, (short) 0);
    buf.putShort(o + 6, (short) (nSeg * 2));
    int pow = 1;
    int sel = 0;
    // Largest power of two not above nSeg; e.g. nSeg 5 gives pow 4, searchRange 8, entrySelector
    // 2, rangeShift 2.
    while (pow * 2 <= nSeg) {
      pow *= 2;
      sel++;
    }
    buf.putShort(o + 8, (short) (pow * 2))
            .putShort(o + 10, (short) sel)
            .putShort(o + 12, (short) (nSeg * 2 - pow * 2));
    int endBase = o + 14;
    int startBase = endBase + nSeg * 2 + 2;   // + reservedPad
    int deltaBase = startBase + nSeg * 2;
    int rangeBase = deltaBase + nSeg * 2;   // idRangeOffset = 0 for all (delta map)
    int i = 0;
    for (java.util.Map.Entry<Integer, Integer> e : m.entrySet()) {
      int cp = e.getKey();
      int gid = e.getValue();
      buf.putShort(endBase + i * 2, (short) cp);
      buf.putShort(startBase + i * 2, (short) cp);
      // Delta is taken modulo 65536 so gid = cp + delta wraps correctly, e.g. cp 0x41 to gid 3
      // stores 0xFFC2.
      buf.putShort(deltaBase + i * 2, (short) (gid - cp & 0xFFFF));
      buf.putShort(rangeBase + i * 2, (short) 0);
      i++;
    }
    buf.putShort(endBase + i * 2, (short) 0xFFFF)
            .putShort(startBase + i * 2, (short) 0xFFFF)
            .putShort(deltaBase + i * 2, (short) 1)
            .putShort(rangeBase + i * 2, (short) 0);
    return out;
  }

  /**
   * Replaces the 'name' table with a single consistent PlatformID=3 (Windows) family name while
   * keeping every other table byte-for-byte. Unlike {@link #sanitize}, no other table is
   * synthesized or replaced.
   */
  static byte[] rename(final byte[] font, final String family) {
    try {
      if (font == null || font.length < 12) {
        return font;
      }
      int sfntVersion = i32(font, 0);
      int numTables = u16(font, 4);
      Map<String, byte[]> tables = new LinkedHashMap<>();
      for (int i = 0; i < numTables; i++) {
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
        tables.put(tag, Arrays.copyOfRange(font, off, off + len));
      }
      // The table directory is rebuilt around the replaced name table, so offsets and checksums
      // change even though other tables keep their bytes.
      tables.put("name", buildName(family));
      // The original version word is kept, unlike sanitize, so any readable header passes through.
      return assemble(tables, sfntVersion);
    } catch (Exception e) {
      return font;   // best-effort — keep the original on any doubt
    }
  }

  /** Minimal PlatformID=3 name table with the default PostScript family name. */
  static byte[] buildName() {
    return buildName("PDF2Font");
  }

  /**
   * Minimal PlatformID=3 (Windows, UTF-16BE) name table: family (1), style=Regular (2), full name
   * (4), PostScript name (6) — all set to the given family so every name record is self-consistent.
   * Used both as the synthesized default and by {@link #rename}.
   */
  static byte[] buildName(final String family) {
    String fam = psName(family);
    int[] ids = {1, 2, 4, 6};
    String[] vals = {fam, "Regular", fam, fam};
    byte[][] enc = new byte[ids.length][];
    int storageLen = 0;
    for (int i = 0; i < ids.length; i++) {
      enc[i] = vals[i].getBytes(StandardCharsets.UTF_16BE);
      storageLen += enc[i].length;
    }
    // Header of 6 bytes plus 12 bytes per name record; strings follow, e.g. 4 records put storage
    // at 54.
    int stringOffset = 6 + ids.length * 12;
    byte[] t = new byte[stringOffset + storageLen];
    ByteBuffer buf = ByteBuffer.wrap(t);
    buf.putShort(0, (short) 0).putShort(2, (short) ids.length).putShort(4, (short) stringOffset);
    int off = 0;
    for (int i = 0; i < ids.length; i++) {
      int rec = 6 + i * 12;
      buf.putShort(rec, (short) 3)
              .putShort(rec + 2, (short) 1)
              .putShort(rec + 4, (short) 0x0409)
              .putShort(rec + 6, (short) ids[i])
              .putShort(rec + 8, (short) enc[i].length)
              .putShort(rec + 10, (short) off);
      System.arraycopy(enc[i], 0, t, stringOffset + off, enc[i].length);
      off += enc[i].length;
    }
    return t;
  }

  /** PostScript-name-safe family: printable ASCII, non-delimiter, max 63 chars. */
  private static String psName(final String s) {
    if (s == null || s.isBlank()) {
      return "PDF2Font";
    }
    StringBuilder sb = new StringBuilder();
    // Stops once 63 characters have been kept.
    for (int i = 0; i < s.length() && sb.length() < 63; i++) {
      char c = s.charAt(i);
      if (c > 0x20 && c < 0x7f && "[](){}<>/%".indexOf(c) < 0) {
        sb.append(c);
      }
    }
    // If every character was filtered out, the default name is used.
    return sb.length() == 0 ? "PDF2Font" : sb.toString();
  }

  static byte[] buildPost() {
    // Version 3.0 post table without glyph names; all fields after the version stay zero.
    byte[] t = new byte[32];   // v3.0, isFixedPitch=0
    ByteBuffer.wrap(t).putInt(0, 0x00030000);
    return t;
  }

  private static void fixHmtx(final Map<String, byte[]> tables) {
    byte[] hmtx = tables.get("hmtx");
    byte[] maxp = tables.get("maxp");
    byte[] hhea = tables.get("hhea");
    if (hmtx == null || maxp == null || hhea == null || maxp.length < 6 || hhea.length < 36) {
      return;
    }
    int numGlyphs = u16(maxp, 4);
    int numHMetrics = u16(hhea, 34);
    // A zero or excess metric count is not repaired.
    if (numHMetrics <= 0 || numHMetrics > numGlyphs) {
      return;
    }
    // Full-metric entries are 4 bytes, trailing left-side bearings 2; e.g. 10 metrics over 50
    // glyphs need 120 bytes.
    int expected = numHMetrics * 4 + (numGlyphs - numHMetrics) * 2;
    if (hmtx.length < expected) {
      // Missing entries are zero-filled; an over-long hmtx is left as is.
      byte[] fixed = new byte[expected];
      System.arraycopy(hmtx, 0, fixed, 0, hmtx.length);
      tables.put("hmtx", fixed);
    }
  }

  private static byte[] buildOS2FromTables(final Map<String, byte[]> tables) {
    byte[] head = tables.get("head");
    byte[] hhea = tables.get("hhea");
    int unitsPerEm = 1000;
    int yMax = 800;
    int yMin = -200;
    int macStyle = 0;
    // Defaults of 1000 units and an 800/-200 box apply when head is missing or shorter than 46
    // bytes.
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
    if (hhea != null && hhea.length >= 10) {
      ascender = s16(hhea, 4);
      descender = s16(hhea, 6);
      lineGap = s16(hhea, 8);
    }
    // MacStyle bit 0 is bold, bit 1 italic.
    boolean bold = (macStyle & 1) != 0;
    boolean italic = (macStyle & 2) != 0;
    return buildOS2(unitsPerEm, ascender, descender, lineGap, yMax, yMin, bold, italic);
  }

  /** 96-byte OS/2 table, version 4. */
  static byte[] buildOS2(final int unitsPerEm, final int ascender, final int descender,
                         final int lineGap, final int yMax, final int yMin,
                         final boolean bold, final boolean italic) {
    byte[] t = new byte[96];
    ByteBuffer buf = ByteBuffer.wrap(t);
    int em = unitsPerEm;
    buf.putShort(0, (short) 4);   // version
    // Average width and the size fields below are fixed fractions of the em; e.g. 1000 units gives
    // width 500 and subscript sizes 650×700.
    buf.putShort(2, (short) (em / 2));   // xAvgCharWidth
    buf.putShort(4, (short) (bold ? 700 : 400));
    buf.putShort(6, (short) 5);   // usWidthClass: medium
    buf.putShort(8, (short) 0);   // fsType
    buf.putShort(10, (short) (em * 65 / 100));
    buf.putShort(12, (short) (em * 70 / 100));
    buf.putShort(14, (short) 0);
    buf.putShort(16, (short) (em * 14 / 100));
    buf.putShort(18, (short) (em * 65 / 100));
    buf.putShort(20, (short) (em * 70 / 100));
    buf.putShort(22, (short) 0);
    buf.putShort(24, (short) (em * 48 / 100));   // ySuperscriptYOffset
    buf.putShort(26, (short) (em * 5 / 100));   // yStrikeoutSize
    buf.putShort(28, (short) (em * 26 / 100));   // yStrikeoutPosition
    buf.putShort(30, (short) 0);   // sFamilyClass
    buf.putInt(42, 1);   // ulUnicodeRange1: Basic Latin
    buf.putInt(46, 0);   // ulUnicodeRange2
    buf.putInt(50, 0);   // ulUnicodeRange3
    buf.putInt(54, 0);   // ulUnicodeRange4
    t[58] = 'P';
    t[59] = 'D';
    t[60] = 'F';
    t[61] = '2';   // achVendID
    int fsSelection = 0;
    if (italic) {
      fsSelection |= 1;
    }
    if (bold) {
      fsSelection |= 32;
    }
    // Regular is set only when neither italic nor bold is.
    if (fsSelection == 0) {
      fsSelection = 64;   // REGULAR
    }
    buf.putShort(62, (short) fsSelection);
    buf.putShort(64, (short) 32).putShort(66, (short) -1);   // usFirst/LastCharIndex (32..0xFFFF)
    buf.putShort(68, (short) ascender).putShort(70, (short) descender).putShort(72, (short) lineGap);
    // Win ascent and descent cover both the hhea metrics and the head box so glyphs are not
    // clipped.
    buf.putShort(74, (short) Math.max(ascender, yMax));   // usWinAscent
    buf.putShort(76, (short) Math.abs(Math.min(descender, yMin)));   // usWinDescent
    buf.putInt(78, 1);   // ulCodePageRange1 (Latin 1)
    buf.putInt(82, 0);   // ulCodePageRange2
    // sxHeight, sCapHeight
    buf.putShort(86, (short) (em / 2)).putShort(88, (short) (ascender * 7 / 10));
    buf.putShort(90, (short) 0);   // usDefaultChar
    buf.putShort(92, (short) 32);   // usBreakChar
    buf.putShort(94, (short) 0);   // usMaxContext
    return t;
  }

  // ===== sfnt assembler =====

  static byte[] assemble(final Map<String, byte[]> tables, final int sfntVersion) {
    List<String> tags = new ArrayList<>(tables.keySet());
    // Directory records are sorted by tag as unsigned 32-bit values, as sfnt lookup expects.
    tags.sort((x, y) -> Integer.compareUnsigned(tagValue(x), tagValue(y)));
    int n = tags.size();
    int dirEnd = 12 + 16 * n;
    int[] offsets = new int[n];
    int[] lengths = new int[n];
    int pos = dirEnd;
    for (int i = 0; i < n; i++) {
      byte[] d = tables.get(tags.get(i));
      offsets[i] = pos;
      lengths[i] = d.length;
      // Each table starts on a 4-byte boundary; e.g. a 45-byte table advances pos by 48.
      pos += d.length + 3 & ~3;
    }
    int total = pos;
    // The padding bytes stay zero, which the checksum over padded length relies on.
    byte[] out = new byte[total];
    ByteBuffer buf = ByteBuffer.wrap(out);
    buf.putInt(0, sfntVersion);
    int maxPow = 1;
    int sel = 0;
    while (maxPow * 2 <= n) {
      maxPow *= 2;
      sel++;
    }
    buf.putShort(4, (short) n)
            .putShort(6, (short) (maxPow * 16))
            .putShort(8, (short) sel)
            .putShort(10, (short) (n * 16 - maxPow * 16));
    for (int i = 0; i < n; i++) {
      int rec = 12 + 16 * i;
      byte[] tag = tags.get(i).getBytes(StandardCharsets.ISO_8859_1);
      out[rec] = tag.length > 0 ? tag[0] : (byte) ' ';
      out[rec + 1] = tag.length > 1 ? tag[1] : (byte) ' ';
      out[rec + 2] = tag.length > 2 ? tag[2] : (byte) ' ';
      out[rec + 3] = tag.length > 3 ? tag[3] : (byte) ' ';
      // checksum written after body copy
      buf.putInt(rec + 8, offsets[i]).putInt(rec + 12, lengths[i]);
      System.arraycopy(tables.get(tags.get(i)), 0, out, offsets[i], lengths[i]);
    }
    int headIdx = tags.indexOf("head");
    if (headIdx >= 0) {
      int ho = offsets[headIdx];
      // checkSumAdjustment (offset 8) — zero before computing
      out[ho + 8] = out[ho + 9] = out[ho + 10] = out[ho + 11] = 0;
    }
    for (int i = 0; i < n; i++) {
      int rec = 12 + 16 * i;
      buf.putInt(rec + 4, (int) checksum(out, offsets[i], lengths[i] + 3 & ~3));
    }
    if (headIdx >= 0) {
      long fontChecksum = checksum(out, 0, total);
      // Whole-font sum plus this value equals the fixed sfnt magic modulo 2^32.
      buf.putInt(offsets[headIdx] + 8, (int) (0xB1B0AFBAL - fontChecksum));
    }
    return out;
  }

  private static long checksum(final byte[] d, final int off, final int len) {
    long sum = 0;
    // Trailing bytes beyond the last full word are skipped; callers pass padded lengths over
    // zero-filled padding.
    for (int i = off; i + 3 < off + len && i + 3 < d.length; i += 4) {
      long v = ((long) (d[i] & 0xff) << 24) | ((long) (d[i + 1] & 0xff) << 16) | ((d[i + 2] & 0xff)
              << 8) | (d[i + 3] & 0xff);
      sum = sum + v & 0xffffffffL;
    }
    return sum;
  }

  private static int tagValue(final String tag) {
    byte[] t = tag.getBytes(StandardCharsets.ISO_8859_1);
    int v = 0;
    for (int i = 0; i < 4; i++) {
      // Short tags are padded with spaces, matching how assemble writes them.
      v = v << 8 | (i < t.length ? t[i] & 0xff : ' ');
    }
    return v;
  }

  private static int u16(final byte[] d, final int o) {
    return ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff);
  }

  private static short s16(final byte[] d, final int o) {
    return (short) u16(d, o);
  }

  private static int i32(final byte[] d, final int o) {
    return ((d[o] & 0xff) << 24) | ((d[o + 1] & 0xff) << 16) | ((d[o + 2] & 0xff) << 8) | (d[o + 3]
            & 0xff);
  }
}
