package org.brarilio.tools.commons.pdfcompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * A {@link TTFSubsetter} that can also write cmap subtables given by the caller: each
 * {@link #addCustomCmap} maps character codes to glyph ids of the original font, and the written
 * subset carries that mapping, renumbered to the subset's glyph ids, under the given platform and
 * encoding. Subtables of the subset's own cmap with another platform/encoding pair are kept.
 */
public final class CustomCmapSubsetter {

    /**
     * The tag "cmap" read as a big-endian 32-bit value.
     */
    private static final int CMAP_TAG = 0x636D6170;

    private final TTFSubsetter subsetter;

    /** (platformId << 16 | encodingId) → code → old glyph id. */
    private final Map<Integer, Map<Integer, Integer>> customCmaps = new TreeMap<>();

    public CustomCmapSubsetter(TrueTypeFont ttf, List<String> tables) throws IOException {
        this.subsetter = new TTFSubsetter(ttf, tables);
    }

    public void addAll(Set<Integer> unicodeSet) {
        subsetter.addAll(unicodeSet);
    }

    public void addGlyphIds(Set<Integer> allGlyphIds) {
        subsetter.addGlyphIds(allGlyphIds);
    }

    public void forceInvisible(int unicode) {
        subsetter.forceInvisible(unicode);
    }

    public void setPrefix(String prefix) {
        subsetter.setPrefix(prefix);
    }

    /** @return new glyph id → old glyph id */
    public Map<Integer, Integer> getGIDMap() throws IOException {
        return subsetter.getGIDMap();
    }

    /**
     * Adds a cmap subtable for (platformId, encodingId) mapping each code to a glyph id of the
     * original font. Glyphs not in the subset are left out of the written subtable.
     */
    public void addCustomCmap(int platformId, int encodingId, Map<Integer, Integer> codeToOldGid) {
        // Calls for the same pair merge into one map, and a later code overwrites an earlier one.
        // The key sorts by platform, then encoding.
        customCmaps.computeIfAbsent((platformId << 16) | encodingId, k -> new TreeMap<>())
                .putAll(codeToOldGid);
    }

    public void writeToStream(OutputStream os) throws IOException {
        // With no custom subtables, the subset is written without any rewriting.
        if (customCmaps.isEmpty()) {
            subsetter.writeToStream(os);
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        subsetter.writeToStream(buf);
        byte[] ttf = buf.toByteArray();

        Map<Integer, Integer> oldToNew = new HashMap<>();
        // getGIDMap gives new to old, so it is inverted to renumber the custom mappings.
        subsetter.getGIDMap().forEach((newGid, oldGid) -> oldToNew.put(oldGid, newGid));

        // The subset's own subtables, then the custom ones replacing those with the same pair.
        TreeMap<Integer, byte[]> subtables = readCmapSubtables(ttf);
        for (Map.Entry<Integer, Map<Integer, Integer>> custom : customCmaps.entrySet()) {
            TreeMap<Integer, Integer> codeToNewGid = new TreeMap<>();
            custom.getValue().forEach((code, oldGid) -> {
                Integer newGid = oldToNew.get(oldGid);
                // Codes must fit below 0xFFFF, which is kept for the closing format 4 segment.
                // Codes whose glyph is not in the subset are skipped.
                if (newGid != null && code >= 0 && code < 0xFFFF) {
                    codeToNewGid.put(code, newGid);
                }
            });
            // A pair whose glyphs all fell out of the subset keeps the subset's own subtable, if
            // it has one.
            if (codeToNewGid.isEmpty()) {
                continue;
            }
            // Platform 1 (Macintosh) gets format 0 or 6; every other platform gets format 4.
            boolean mac = (custom.getKey() >>> 16) == 1;
            subtables.put(custom.getKey(), mac ? buildMacSubtable(codeToNewGid) : buildFormat4(codeToNewGid));
        }

        ttf = TtfManipulationHelpers.injectTtfTable(ttf, "cmap", buildCmap(subtables));
        // Replacing cmap changes the file, so the head checksum adjustment is recomputed last.
        os.write(TtfManipulationHelpers.recalcHeadCheckSumAdjustment(ttf));
    }

    /** Reads the subtables of the font's cmap, keyed by (platformId << 16 | encodingId). */
    private static TreeMap<Integer, byte[]> readCmapSubtables(byte[] ttf) {
        TreeMap<Integer, byte[]> subtables = new TreeMap<>();
        ByteBuffer bb = ByteBuffer.wrap(ttf).order(ByteOrder.BIG_ENDIAN);
        // numTables is at offset 4, and 16-byte table records start at 12: tag, checksum, offset,
        // length.
        int numTables = bb.getShort(4) & 0xFFFF;
        int cmapOffset = -1;
        for (int i = 0; i < numTables; i++) {
            if (bb.getInt(12 + i * 16) == CMAP_TAG) {
                cmapOffset = bb.getInt(12 + i * 16 + 8);
            }
        }
        // Without a cmap, only the custom subtables are written.
        if (cmapOffset < 0 || cmapOffset + 4 > ttf.length) {
            return subtables;
        }
        int count = bb.getShort(cmapOffset + 2) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            // Encoding records are 8 bytes each: platformId, encodingId, 32-bit offset.
            int rec = cmapOffset + 4 + i * 8;
            if (rec + 8 > ttf.length) {
                break;
            }
            int key = ((bb.getShort(rec) & 0xFFFF) << 16) | (bb.getShort(rec + 2) & 0xFFFF);
            // Subtable offsets are relative to the start of the cmap table.
            int start = cmapOffset + bb.getInt(rec + 4);
            if (start < 0 || start + 6 > ttf.length) {
                continue;
            }
            int format = bb.getShort(start) & 0xFFFF;
            long length;
            // Formats below 8 have a 16-bit length at +2, format 14 has a 32-bit length at +2, and
            // formats 8, 10, 12 and 13 have a 32-bit length at +4.
            if (format < 8) {
                length = bb.getShort(start + 2) & 0xFFFF;
            } else if (format == 14) {
                length = bb.getInt(start + 2) & 0xFFFFFFFFL;
            } else {
                length = bb.getInt(start + 4) & 0xFFFFFFFFL;
            }
            // Subtables with a zero length or running past the end of the file are dropped.
            if (length > 0 && start + length <= ttf.length) {
                subtables.put(key, Arrays.copyOfRange(ttf, start, (int) (start + length)));
            }
        }
        return subtables;
    }

    /** A cmap table holding the subtables in (platformId, encodingId) order. */
    private static byte[] buildCmap(TreeMap<Integer, byte[]> subtables) {
        // A 4-byte header, 8 bytes per record, then the subtables back to back.
        int size = 4 + subtables.size() * 8;
        for (byte[] st : subtables.values()) {
            size += st.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN);
        // cmap version 0.
        bb.putShort((short) 0);
        bb.putShort((short) subtables.size());
        int offset = 4 + subtables.size() * 8;
        for (Map.Entry<Integer, byte[]> e : subtables.entrySet()) {
            bb.putShort((short) (e.getKey() >>> 16));
            bb.putShort((short) (e.getKey() & 0xFFFF));
            // The TreeMap gives the records and the subtable bytes the same order, so each offset
            // points at its own subtable.
            bb.putInt(offset);
            offset += e.getValue().length;
        }
        for (byte[] st : subtables.values()) {
            bb.put(st);
        }
        return bb.array();
    }

    /** Format 0 when codes and glyph ids fit in a byte, else format 6 (trimmed table). */
    private static byte[] buildMacSubtable(TreeMap<Integer, Integer> codeToGid) {
        // Format 0 is 6 header bytes plus 256 one-byte glyph ids, 262 in all. Unmapped codes stay
        // 0 (missing glyph).
        if (codeToGid.lastKey() < 256 && codeToGid.values().stream().allMatch(g -> g < 256)) {
            ByteBuffer bb = ByteBuffer.allocate(262).order(ByteOrder.BIG_ENDIAN);
            bb.putShort((short) 0);
            bb.putShort((short) 262);
            bb.putShort((short) 0);
            codeToGid.forEach((code, gid) -> bb.put(6 + code, (byte) (int) gid));
            return bb.array();
        }
        // Format 6 covers firstKey through lastKey. Gaps hold glyph 0; codes 32 to 126 give count
        // 95 and a length of 200.
        int first = codeToGid.firstKey();
        int count = codeToGid.lastKey() - first + 1;
        ByteBuffer bb = ByteBuffer.allocate(10 + 2 * count).order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) 6);
        bb.putShort((short) (10 + 2 * count));
        bb.putShort((short) 0);
        bb.putShort((short) first);
        bb.putShort((short) count);
        codeToGid.forEach((code, gid) -> bb.putShort(10 + 2 * (code - first), (short) (int) gid));
        return bb.array();
    }

    /**
     * Format 4 with one segment per run of consecutive codes whose glyph ids are consecutive too
     * (idDelta only), plus the closing 0xFFFF segment.
     */
    private static byte[] buildFormat4(TreeMap<Integer, Integer> codeToGid) {
        // One slot more than the codes, for the closing 0xFFFF segment.
        int[] starts = new int[codeToGid.size() + 1];
        int[] ends = new int[starts.length];
        int[] deltas = new int[starts.length];
        int segCount = 0;
        for (Map.Entry<Integer, Integer> e : codeToGid.entrySet()) {
            int code = e.getKey();
            int delta = e.getValue() - code;
            // A code extends the last segment only if it follows it directly with the same delta.
            // For example, codes 65 and 66 mapping to glyphs 3 and 4 share delta -62.
            if (segCount > 0 && ends[segCount - 1] == code - 1 && deltas[segCount - 1] == delta) {
                ends[segCount - 1] = code;
            } else {
                starts[segCount] = code;
                ends[segCount] = code;
                deltas[segCount] = delta;
                segCount++;
            }
        }
        // The 16-bit length field holds at most (0xFFFF - 16) / 8 segments, so segments beyond that
        // are dropped, highest codepoints first.
        segCount = Math.min(segCount, (0xFFFF - 16) / 8 - 1);
        // Delta 1 maps 0xFFFF to glyph 0, because format 4 adds the delta modulo 65536.
        starts[segCount] = 0xFFFF;
        ends[segCount] = 0xFFFF;
        deltas[segCount] = 1;
        segCount++;

        int length = 16 + 8 * segCount;
        // searchRange is 2 × the largest power of two not above segCount. For 5 segments that
        // gives searchRange 8, entrySelector 2 and rangeShift 2.
        int searchRange = 2 * Integer.highestOneBit(segCount);
        ByteBuffer bb = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) 4);
        bb.putShort((short) length);
        bb.putShort((short) 0);
        bb.putShort((short) (2 * segCount));
        bb.putShort((short) searchRange);
        bb.putShort((short) Integer.numberOfTrailingZeros(searchRange / 2));
        bb.putShort((short) (2 * segCount - searchRange));
        for (int i = 0; i < segCount; i++) {
            bb.putShort((short) ends[i]);
        }
        // reservedPad between endCode and startCode.
        bb.putShort((short) 0);
        for (int i = 0; i < segCount; i++) {
            bb.putShort((short) starts[i]);
        }
        for (int i = 0; i < segCount; i++) {
            bb.putShort((short) deltas[i]);
        }
        // All idRangeOffset values are 0, so glyphs come from idDelta alone.
        for (int i = 0; i < segCount; i++) {
            bb.putShort((short) 0);
        }
        return bb.array();
    }
}
