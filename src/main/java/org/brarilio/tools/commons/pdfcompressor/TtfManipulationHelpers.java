/*
 * Rewrites raw TrueType font bytes at the table-directory level, builds small tables from scratch,
 * and writes finished font bytes into a PDF stream. Most byte[] methods read the 12-byte header
 * and 16-byte directory records through a big-endian ByteBuffer and work on a copy or a new array.
 * On any exception they return the input unchanged; buildNameTable returns null instead.
 * injectTtfTable appends a table at the end of the file, and stripTtfTable blanks a record that
 * injectTtfTable can later reuse. None of these edits touch head's checkSumAdjustment;
 * recalcHeadCheckSumAdjustment recomputes it and every directory checksum from the final bytes,
 * while assembleTtf builds a whole font from a tag-to-bytes map.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphTable;
import org.apache.fontbox.ttf.IndexToLocationTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.ttf.WGL4Names;
import org.apache.pdfbox.cos.COSName;
import org.brarilio.tools.commons.misc.DecodeParms;

final class TtfManipulationHelpers {

    /**
     * Used only for FINE-level messages by injectWindowsUnicodeCmap, isSubsettingPermitted and
     * buildGidToUnicodeFromTtf.
     */
    private static final Logger LOG = Logger.getLogger(TtfManipulationHelpers.class.getName());

    private TtfManipulationHelpers() {
    }

    /**
     * Pads a computed maxp maximum. Positive values grow by a quarter, at least 8, and are capped
     * at 0xFFFF, the largest uint16; zero and negatives pass through. For example 20 becomes 28,
     * 100 becomes 125 and 60000 becomes 65535. The cap matters because callers cast the result to
     * short.
     */
    private static int withMargin(final int v) {
        if (v <= 0) return v;
        final long boosted = (long) v + Math.max(8L, (long) v / 4L);
        return (int) Math.min(boosted, 0xFFFFL);
    }

    /**
     * Sums points and contours over the components of the composite glyph at gAbs and reports the
     * deepest nesting reached, returned as {points, contours, depth}. Each component record is
     * stepped over by its flags. A simple component adds its last end-point index plus one and its
     * contour count. A nested composite is recursed into only if its gid is newly added to
     * visited, which also ends cycles. The visited set is shared by the whole walk, so a nested
     * composite reached twice counts once, while simple components count at every reference.
     */
    static int[] countCompositePointsContours(final ByteBuffer buf, final int gAbs,
                                              final int locaOff, final int glyfOff,
                                              final int numGlyphs, final boolean isLong,
                                              final int dataLen,
                                              final java.util.Set<Integer> visited,
                                              final int depth) {
        int totalPoints = 0;
        int totalContours = 0;
        int maxDepth = depth;

        // Component records start after the 10-byte glyph header (numberOfContours and bounding
        // box); each needs at least 4 bytes of flags and glyph index to be read.
        int p = gAbs + 10;
        while (p + 4 <= dataLen) {
            final int flags = buf.getShort(p) & 0xFFFF;
            final int compGid = buf.getShort(p + 2) & 0xFFFF;
            p += 4;
            // Bit 0x0001 means the two arguments are 16-bit words (4 bytes) rather than bytes (2).
            p += (flags & 0x0001) != 0 ? 4 : 2;
            // Transform size is checked in this priority: a 2x2 matrix (0x0080) takes 8 bytes,
            // separate x and y scales (0x0040) take 4, a single scale (0x0008) takes 2, and
            // otherwise there is none.
            if ((flags & 0x0080) != 0) {
                p += 8;
            } else if ((flags & 0x0040) != 0) {
                p += 4;
            } else if ((flags & 0x0008) != 0) {
                p += 2;
            }

            // An out-of-range component gid adds nothing, but p has already moved past its record,
            // so the next record is still read from the right place.
            if (compGid < numGlyphs) {
                // Short loca stores offsets divided by two, hence the doubling; long loca stores
                // byte offsets. Reading entry compGid + 1 requires loca to hold numGlyphs + 1
                // entries.
                final int cStart = isLong
                        ? buf.getInt(locaOff + compGid * 4)
                        : (buf.getShort(locaOff + compGid * 2) & 0xFFFF) * 2;
                final int cEnd = isLong
                        ? buf.getInt(locaOff + compGid * 4 + 4)
                        : (buf.getShort(locaOff + compGid * 2 + 2) & 0xFFFF) * 2;

                // Equal start and end marks a component with no outline, which adds nothing.
                if (cEnd > cStart) {
                    final int cAbs = glyfOff + cStart;
                    if (cAbs + 10 <= dataLen) {
                        final short nc = buf.getShort(cAbs);
                        if (nc > 0) {
                            // The last endPtsOfContours entry is the highest point index, so an
                            // end point of 41 gives 42 points.
                            final int lastEnd = cAbs + 10 + (nc - 1) * 2;
                            if (lastEnd + 2 <= dataLen) {
                                totalPoints += (buf.getShort(lastEnd) & 0xFFFF) + 1;
                                totalContours += nc;
                            }
                        } else if (nc == -1 && visited.add(compGid)) {
                            final int[] sub = countCompositePointsContours(
                                    buf, cAbs, locaOff, glyfOff, numGlyphs, isLong, dataLen, visited, depth + 1);
                            totalPoints += sub[0];
                            totalContours += sub[1];
                            maxDepth = Math.max(maxDepth, sub[2]);
                        }
                    }
                }
            }

            // Bit 0x0020 says another component record follows; without it the component list ends
            // here.
            if ((flags & 0x0020) == 0) break;
        }
        return new int[]{totalPoints, totalContours, maxDepth};
    }

    /**
     * Recomputes maxp's maximum points, contours, composite points, composite contours and
     * instruction size from the glyph data, each widened by withMargin, and raises the
     * component-depth field when the scan finds deeper nesting. It finds the directory records for
     * maxp, loca, glyf and head, walks every gid through loca into glyf, measures simple glyphs
     * directly and composites via countCompositePointsContours, then writes the results into a
     * clone. A missing table, a maxp shorter than 32 bytes or any exception returns the input
     * array.
     */
    static byte[] fixMaxpTable(final byte[] ttfBytes) {
        try {
            final ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            final int numTables = buf.getShort(4) & 0xFFFF;
            int maxpOff = -1;
            int maxpLen = 0;
            int locaOff = -1;
            int glyfOff = -1;
            int headOff = -1;
            for (int i = 0; i < numTables; i++) {
                // Directory records are 16 bytes each, starting at byte 12: tag, checksum, offset,
                // length.
                final int pos = 12 + i * 16;
                final int tag = buf.getInt(pos);
                final int off = buf.getInt(pos + 8);
                final int len = buf.getInt(pos + 12);
                if (tag == 0x6D617870) {
                    maxpOff = off;
                    maxpLen = len;
                } else if (tag == 0x6C6F6361) {
                    locaOff = off;
                } else if (tag == 0x676C7966) {
                    glyfOff = off;
                } else if (tag == 0x68656164) {
                    headOff = off;
                }
            }
            // The fields written below reach byte 32 of maxp, so a shorter maxp is left alone.
            if (maxpOff < 0 || locaOff < 0 || glyfOff < 0 || headOff < 0 || maxpLen < 32) return ttfBytes;
            // numGlyphs sits at maxp offset 4 and bounds both the loca walk and the valid
            // component gids.
            final int numGlyphs = buf.getShort(maxpOff + 4) & 0xFFFF;

            // head's indexToLocFormat at offset 50: a value of 1 selects 32-bit loca entries, and
            // any other value selects 16-bit halved offsets.
            final boolean isLong = buf.getShort(headOff + 50) == 1;

            int maxPoints = 0;
            int maxContours = 0;
            int maxSizeOfInstructions = 0;
            int maxComponentPoints = 0;
            int maxComponentContours = 0;
            int maxComponentDepth = 0;

            for (int gid = 0; gid < numGlyphs; gid++) {
                final int gStart, gEnd;
                if (isLong) {
                    gStart = buf.getInt(locaOff + gid * 4);
                    gEnd = buf.getInt(locaOff + gid * 4 + 4);
                } else {
                    // Short format example: entries 0x0010 and 0x0018 give glyph bytes 32 to 48 of
                    // glyf.
                    gStart = (buf.getShort(locaOff + gid * 2) & 0xFFFF) * 2;
                    gEnd = (buf.getShort(locaOff + gid * 2 + 2) & 0xFFFF) * 2;
                }
                // Empty glyphs and negative long offsets are skipped, as is a glyph whose 10-byte
                // header would run past the array.
                if (gEnd <= gStart || gStart < 0) continue;
                final int gAbs = glyfOff + gStart;
                if (gAbs + 10 > ttfBytes.length) continue;

                final short contours = buf.getShort(gAbs);
                if (contours > 0) {
                    final int lastEndptOff = gAbs + 10 + (contours - 1) * 2;
                    if (lastEndptOff + 2 <= ttfBytes.length) {
                        final int pts = (buf.getShort(lastEndptOff) & 0xFFFF) + 1;
                        maxPoints = Math.max(maxPoints, pts);
                        maxContours = Math.max(maxContours, (int) contours);
                    }

                    // instructionLength follows the end-point array, at 10 + 2 * contours; only
                    // simple glyphs feed maxSizeOfInstructions.
                    final int instrLenOff = gAbs + 10 + contours * 2;
                    if (instrLenOff + 2 <= ttfBytes.length) {
                        final int iLen = buf.getShort(instrLenOff) & 0xFFFF;
                        maxSizeOfInstructions = Math.max(maxSizeOfInstructions, iLen);
                    }
                } else if (contours == -1) {
                    // A fresh visited set per top-level glyph keeps counts independent between
                    // glyphs; depth starts at 1 for the composite itself.
                    final int[] pc = countCompositePointsContours(
                            buf, gAbs, locaOff, glyfOff, numGlyphs, isLong,
                            ttfBytes.length, new java.util.HashSet<>(), 1);
                    maxComponentPoints = Math.max(maxComponentPoints, pc[0]);
                    maxComponentContours = Math.max(maxComponentContours, pc[1]);
                    maxComponentDepth = Math.max(maxComponentDepth, pc[2]);
                }
            }
            // The original array is never written to. Offsets 6, 8, 10, 12 and 26 of maxp receive
            // the padded maxima; withMargin can return 65535, whose short cast keeps the same 16
            // bits.
            final byte[] result = ttfBytes.clone();
            final ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            rb.putShort(maxpOff + 6, (short) withMargin(maxPoints));
            rb.putShort(maxpOff + 8, (short) withMargin(maxContours));
            rb.putShort(maxpOff + 10, (short) withMargin(maxComponentPoints));
            rb.putShort(maxpOff + 12, (short) withMargin(maxComponentContours));
            rb.putShort(maxpOff + 26, (short) withMargin(maxSizeOfInstructions));
            // Component depth is not padded and never lowered: the larger of the scanned depth and
            // the stored value is kept.
            rb.putShort(maxpOff + 30, (short) Math.max(maxComponentDepth, (rb.getShort(maxpOff + 30) & 0xFFFF)));
            return result;
        } catch (final Exception e) {
            return ttfBytes;
        }
    }

    /**
     * Builds a standalone name table with four Windows Unicode records, IDs 1, 2, 4 and 6 for
     * family, style, full name and PostScript name, all derived from psName. The text after the
     * last dash becomes the style when that dash is neither first nor last. "Foo-Bold" gives
     * family "Foo", style "Bold" and full name "Foo Bold"; "Foo" or "Foo-" keep the whole string
     * as family with style "Regular". Returns null if anything throws, including for a null
     * psName.
     */
    static byte[] buildNameTable(final String psName) {
        try {
            String family = psName, style = "Regular";
            final int dash = psName.lastIndexOf('-');
            if (dash > 0 && dash < psName.length() - 1) {
                family = psName.substring(0, dash);
                style = psName.substring(dash + 1);
            }
            final String fullName = family + " " + style;

            final int[] nameIds = {1, 2, 4, 6};
            final String[] values = {family, style, fullName, psName};

            // Strings are UTF-16BE, as platform 3 encoding 1 records require, so each BMP
            // character takes two bytes and "Foo-Bold" is 16 bytes.
            final byte[][] stringBytes = new byte[nameIds.length][];
            int totalStringLen = 0;
            for (int i = 0; i < nameIds.length; i++) {
                stringBytes[i] = values[i].getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
                totalStringLen += stringBytes[i].length;
            }

            final int count = nameIds.length;
            // Storage starts after the 6-byte header and 12 bytes per record: 6 + 4 * 12 = 54. For
            // "Foo-Bold" the strings take 6 + 8 + 16 + 16 = 46 bytes, so the table is 100 bytes.
            final int stringOffset = 6 + count * 12;
            final int totalLen = stringOffset + totalStringLen;
            final ByteBuffer buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN);
            // NameTable header: format=0, count, stringOffset
            buf.putShort((short) 0);              // format
            buf.putShort((short) count);
            buf.putShort((short) stringOffset);

            // Record offsets are relative to stringOffset and accumulate in record order; for
            // "Foo-Bold" they are 0, 6, 14 and 30, matching the order in which the strings are put
            // after the records.
            int curStringOff = 0;
            for (int i = 0; i < count; i++) {
                buf.putShort((short) 3);       // platformID (Windows)
                buf.putShort((short) 1);       // encodingID (Unicode BMP)
                buf.putShort((short) 0x0409);  // languageID (English US)
                buf.putShort((short) nameIds[i]);
                buf.putShort((short) stringBytes[i].length);
                buf.putShort((short) curStringOff);
                curStringOff += stringBytes[i].length;
            }
            for (final byte[] sb : stringBytes) buf.put(sb);
            return buf.array();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Computes the TrueType table checksum: the sum of big-endian uint32 words modulo 2^32, with a
     * trailing partial word padded by zero bytes. Bytes {0,0,0,1,0x80} give 1 + 0x80000000 =
     * 0x80000001, and an empty array gives 0. Because the padding is zero, the sum over unpadded
     * data equals the sum over its 4-byte-aligned form.
     */
    static int ttfChecksum(final byte[] data) {
        long sum = 0;
        for (int i = 0, n = data.length; i < n; i += 4) {
            int word = 0;
            for (int b = 0; b < 4 && i + b < n; b++) {
                // Byte b of the word lands at bit 24 - 8b, so the first byte is the most
                // significant.
                word |= (data[i + b] & 0xFF) << (24 - b * 8);
            }
            sum = (sum + (word & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
        }
        return (int) sum;
    }

    /**
     * Builds a complete sfnt file from a map of tag to table bytes: a 12-byte header, one 16-byte
     * directory record per tag in sorted order, then each table in the same order, padded with
     * zeros to a multiple of 4. Each key is written as ISO-8859-1 bytes, so records keep their
     * 16-byte size only with four-character tags. Checksums are computed per table; head's
     * checkSumAdjustment is left as supplied, and recalcHeadCheckSumAdjustment can set it.
     */
    static byte[] assembleTtf(final java.util.Map<String, byte[]> tables) {
        // String order gives a directory sorted by tag, which the binary-search fields below
        // assume.
        final String[] tags = tables.keySet().stream().sorted().toArray(String[]::new);
        final int n = tags.length;
        // For n = 10, highestOneBit is 8, so searchRange = 128, entrySelector = log2(8) = 3 and
        // rangeShift = 160 - 128 = 32.
        final int sr = 16 * Integer.highestOneBit(n);
        final int es = 31 - Integer.numberOfLeadingZeros(sr / 16);
        final int rs = 16 * n - sr;

        // ByteBuffer.allocate has a fixed capacity, so the padding must be counted up front; a
        // 13-byte table adds 3 pad bytes.
        int totalSize = 12 + 16 * n;
        for (final String tag : tags) {
            final int len = tables.get(tag).length;
            totalSize += len + (4 - len % 4) % 4;
        }

        final ByteBuffer out = ByteBuffer.allocate(totalSize).order(ByteOrder.BIG_ENDIAN);
        // Version 0x00010000 marks TrueType outlines.
        out.putInt(0x00010000);
        out.putShort((short) n);
        out.putShort((short) sr);
        out.putShort((short) es);
        out.putShort((short) rs);

        // Data offsets begin right after the directory and advance by the padded length, matching
        // the write loop below.
        int dataOffset = 12 + 16 * n;
        for (final String tag : tags) {
            final byte[] d = tables.get(tag);
            final int pad = (4 - d.length % 4) % 4;
            out.put(tag.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            out.putInt(ttfChecksum(d));
            out.putInt(dataOffset);
            out.putInt(d.length);
            dataOffset += d.length + pad;
        }
        for (final String tag : tags) {
            final byte[] d = tables.get(tag);
            out.put(d);
            final int pad = (4 - d.length % 4) % 4;
            for (int i = 0; i < pad; i++) out.put((byte) 0);
        }
        return out.array();
    }

    /**
     * Derives a six-letter subset prefix plus '+' from the map's hashCode. Letters B to Z serve as
     * base-25 digits, least significant first, and shorter results are left-padded with 'A'. Hash
     * 0 gives "AAAAAB+"; hash 30 gives digits 5 then 1, so "GC", padded to "AAAAGC+". Equal maps
     * give equal tags, while different maps can share one.
     */
    static String getSubsetTag(final java.util.Map<Integer, Integer> gidToCid) {
        final String BASE25 = "BCDEFGHIJKLMNOPQRSTUVWXYZ";
        long num = gidToCid.hashCode();
        final StringBuilder sb = new StringBuilder();
        do {
            // Math.abs on the long copy keeps each remainder in 0..24 for negative hashes, and
            // division moves a negative value toward zero, so the loop ends. At most six digits
            // are taken and any higher ones are dropped.
            sb.append(BASE25.charAt((int) (Math.abs(num) % 25)));
            num /= 25;
        } while (num != 0 && sb.length() < 6);
        while (sb.length() < 6) {
            sb.insert(0, 'A');
        }
        sb.append('+');
        return sb.toString();
    }

    /**
     * Replaces the stream's content with the given font bytes. The Filter entry is removed, and
     * the bytes are written through the stream returned by DecodeParms.createFlateOutputStream,
     * which try-with-resources closes. Length1 then records the uncompressed length, which PDF
     * uses for embedded TrueType programs. The stream is added to optimalStreams when that set is
     * non-null. An IOException from writing propagates.
     */
    static void writeFontStream(final org.apache.pdfbox.cos.COSStream stream, final byte[] bytes,
                                final java.util.Set<org.apache.pdfbox.cos.COSStream> optimalStreams)
            throws IOException {
        stream.removeItem(COSName.FILTER);
        try (OutputStream os = DecodeParms.createFlateOutputStream(stream)) {
            os.write(bytes);
        }
        stream.setLong(COSName.LENGTH1, bytes.length);
        if (optimalStreams != null) optimalStreams.add(stream);
    }

    /**
     * Adds a Windows Unicode BMP (3/1) cmap subtable when none exists, and returns the input as it
     * is when there is no cmap record or a 3/1 subtable is already present. A new cmap is built
     * with an 8-byte larger header, the old subtable data copied after it, and the new format 4
     * subtable appended at a 4-byte boundary. The whole table is placed at the end of the file and
     * the directory record is repointed there; the old cmap bytes stay unreferenced and the
     * record's checksum is not changed here.
     */
    static byte[] injectWindowsUnicodeCmap(final byte[] ttfBytes) {
        try {
            final ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            final int numTables = buf.getShort(4) & 0xFFFF;

            int cmapDirPos = -1;
            for (int i = 0; i < numTables; i++) {
                final int pos = 12 + i * 16;
                if (buf.getInt(pos) == 0x636D6170) {
                    cmapDirPos = pos;
                    break;
                }
            }
            if (cmapDirPos < 0) return ttfBytes;
            final int cmapOffset = buf.getInt(cmapDirPos + 8);
            // numSubtables follows the 2-byte cmap version; 8-byte encoding records start at cmap
            // offset 4.
            final int numSubtables = buf.getShort(cmapOffset + 2) & 0xFFFF;

            for (int j = 0; j < numSubtables; j++) {
                final int p = cmapOffset + 4 + j * 8;
                final int pid = buf.getShort(p) & 0xFFFF;
                final int eid = buf.getShort(p + 2) & 0xFFFF;
                if (pid == 3 && eid == 1) return ttfBytes;
            }

            // Minimal format 4 subtable with a single segment mapping U+FFFF → .notdef (gid 0)
            final byte[] fmt4 = new byte[32];
            final ByteBuffer f4 = ByteBuffer.wrap(fmt4).order(ByteOrder.BIG_ENDIAN);
            f4.putShort(0, (short) 4);    // format
            f4.putShort(2, (short) 32);   // length
            f4.putShort(4, (short) 0);    // language
            f4.putShort(6, (short) 2);    // segCountX2
            f4.putShort(8, (short) 2);    // searchRange
            f4.putShort(10, (short) 0);   // entrySelector
            f4.putShort(12, (short) 0);   // rangeShift
            // Single segment: endCode 0xFFFF at 14, reservedPad at 16, startCode 0xFFFF at 18,
            // idDelta 1 at 20 so that 0xFFFF + 1 wraps to gid 0, and idRangeOffset 0 at 22. The
            // last 8 of the declared 32 bytes stay zero.
            f4.putShort(14, (short) 0xFFFF);
            f4.putShort(16, (short) 0);
            f4.putShort(18, (short) 0xFFFF);
            f4.putShort(20, (short) 1);
            f4.putShort(22, (short) 0);

            final int oldCmapLen = buf.getInt(cmapDirPos + 12);
            final int oldSubtableDataOffset = 4 + numSubtables * 8;
            final int newNumSubtables = numSubtables + 1;
            final int newHeaderSize = 4 + newNumSubtables * 8;
            // Example: one existing subtable and a 100-byte cmap give an old header of 12, a new
            // header of 20, offsetDelta 8 and the new subtable at 20 + 88 = 108, already aligned;
            // a 102-byte cmap would give 110, rounded up to 112. The copy assumes the old subtable
            // data runs contiguously from the end of the old header to oldCmapLen.
            final int offsetDelta = newHeaderSize - oldSubtableDataOffset;

            // pad new subtable start offset to 4-byte alignment
            int newSubtableOffset = newHeaderSize + (oldCmapLen - oldSubtableDataOffset);
            while (newSubtableOffset % 4 != 0) newSubtableOffset++;

            final int newCmapLen = newSubtableOffset + fmt4.length;
            final byte[] newCmap = new byte[newCmapLen];
            final ByteBuffer nc = ByteBuffer.wrap(newCmap).order(ByteOrder.BIG_ENDIAN);

            nc.putShort(0, (short) 0); // version
            nc.putShort(2, (short) newNumSubtables);

            for (int j = 0; j < numSubtables; j++) {
                final int srcPos = cmapOffset + 4 + j * 8;
                final int dstPos = 4 + j * 8;
                nc.putShort(dstPos, buf.getShort(srcPos));
                nc.putShort(dstPos + 2, buf.getShort(srcPos + 2));
                // Subtable offsets are relative to the cmap start, so each old one moves by
                // offsetDelta because its data now sits 8 bytes further in.
                nc.putInt(dstPos + 4, buf.getInt(srcPos + 4) + offsetDelta);
            }

            // The new record takes the slot opened by the header growth, right after the copied
            // records.
            final int newRecordPos = 4 + numSubtables * 8;
            nc.putShort(newRecordPos, (short) 3);     // platformID: Windows
            nc.putShort(newRecordPos + 2, (short) 1); // encodingID: Unicode BMP
            nc.putInt(newRecordPos + 4, newSubtableOffset);

            System.arraycopy(ttfBytes, cmapOffset + oldSubtableDataOffset,
                    newCmap, newHeaderSize, oldCmapLen - oldSubtableDataOffset);
            System.arraycopy(fmt4, 0, newCmap, newSubtableOffset, fmt4.length);

            // The new cmap goes after all existing bytes, at offset ttfBytes.length, so no other
            // table's offset changes.
            final byte[] result = new byte[ttfBytes.length + newCmapLen];
            System.arraycopy(ttfBytes, 0, result, 0, ttfBytes.length);
            System.arraycopy(newCmap, 0, result, ttfBytes.length, newCmapLen);

            final ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            rb.putInt(cmapDirPos + 8, ttfBytes.length);   // new cmap offset
            rb.putInt(cmapDirPos + 12, newCmapLen);        // new cmap length

            return result;
        } catch (final Exception e) {
            LOG.log(Level.FINE, "injectWindowsUnicodeCmap failed: " + e.getMessage(), e);
            return ttfBytes;
        }
    }

    /**
     * Builds a version 2.0 post table naming each glyph in gid order. Names that
     * WGL4Names.getGlyphIndex knows use that standard index. Any other name gets 258 plus its
     * position among custom names and is stored as a length-prefixed ASCII string, without
     * deduplication, so a repeated custom name is stored twice. Null names become ".notdef". For
     * custom names "foo" then "bar", the indices are 258 and 259 and the string area holds
     * 3,"foo",3,"bar". Index fields are written as shorts.
     */
    static byte[] buildPost2Table(final String[] glyphNames) {
        final int numGlyphs = glyphNames.length;
        final int[] nameIndex = new int[numGlyphs];
        final List<String> customNames = new ArrayList<>();

        for (int i = 0; i < numGlyphs; i++) {
            final String name = glyphNames[i] != null ? glyphNames[i] : ".notdef";
            final Integer stdIdx = WGL4Names.getGlyphIndex(name);
            if (stdIdx != null) {
                nameIndex[i] = stdIdx;
            } else {
                nameIndex[i] = 258 + customNames.size();
                customNames.add(name);
            }
        }

        final ByteArrayOutputStream customOut = new ByteArrayOutputStream();
        for (final String name : customNames) {
            // US_ASCII encoding replaces unmappable characters with '?'; the length byte keeps
            // only the low 8 bits of the encoded length.
            final byte[] nb = name.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            customOut.write(nb.length & 0xFF);
            customOut.write(nb, 0, nb.length);
        }
        final byte[] customBytes = customOut.toByteArray();

        // Header: 32 bytes + 2 (numGlyphs) + 2*numGlyphs (nameIndex) + customBytes
        final int totalLen = 32 + 2 + numGlyphs * 2 + customBytes.length;
        // Example: three glyphs with 8 bytes of custom strings give 32 + 2 + 6 + 8 = 48 bytes.
        final ByteBuffer buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN);

        buf.putInt(0x00020000); // version 2.0
        buf.putInt(0);          // italicAngle (Fixed)
        buf.putShort((short) -100); // underlinePosition
        buf.putShort((short) 50);   // underlineThickness
        buf.putInt(0);          // isFixedPitch
        buf.putInt(0);          // minMemType42
        buf.putInt(0);          // maxMemType42
        buf.putInt(0);          // minMemType1
        buf.putInt(0);          // maxMemType1
        buf.putShort((short) numGlyphs);
        for (final int idx : nameIndex) {
            buf.putShort((short) idx);
        }
        buf.put(customBytes);

        return buf.array();
    }

    /**
     * Returns a fresh 36-byte cmap holding only the terminating 0xFFFF segment. A format 4 lookup
     * finds that segment for every code, and every code resolves to gid 0. The subtable matches
     * the one injectWindowsUnicodeCmap adds, except that its declared length is 24 rather than 32.
     */
    static byte[] buildMinimalCmapTable() {
        // Platform 3 (Windows), Encoding 1 (Unicode BMP)
        // Format 4 subtable with one segment: U+FFFF → gid 0 (.notdef)
        final byte[] data = new byte[36];
        final ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) 0);           // version
        bb.putShort((short) 1);           // numberSubtables
        bb.putShort((short) 3);           // platformID
        bb.putShort((short) 1);           // encodingID
        bb.putInt(12);                    // subtable offset (after 4 + 8 = 12)
        // Format 4 subtable at offset 12
        bb.putShort((short) 4);           // format
        bb.putShort((short) 24);          // length = 14 header + 4*2 data arrays + 2
        bb.putShort((short) 0);           // language
        bb.putShort((short) 2);           // segCountX2 (1 segment)
        bb.putShort((short) 2);           // searchRange
        bb.putShort((short) 0);           // entrySelector
        bb.putShort((short) 0);           // rangeShift
        bb.putShort((short) 0xFFFF);      // endCode[0]
        bb.putShort((short) 0);           // reservedPad
        bb.putShort((short) 0xFFFF);      // startCode[0]
        bb.putShort((short) 1);           // idDelta[0] (0xFFFF+1 = 0x0000 → gid 0)
        bb.putShort((short) 0);           // idRangeOffset[0] (0 = use idDelta only)
        return data;
    }

    /**
     * Writes tableData into the font under a four-character tag, appending the data, zero-padded
     * to 4 bytes, after all existing bytes. A record that already has the tag is repointed to the
     * new data, leaving the old bytes unreferenced. Failing that, a record blanked by
     * stripTtfTable (tag 0) is reused; failing both, the directory grows by one 16-byte record and
     * everything after it shifts by 16. The new record's checksum is set but head's
     * checkSumAdjustment is not, and a tag shorter than four characters throws inside the try, so
     * the input is returned.
     */
    static byte[] injectTtfTable(final byte[] ttfBytes, final String tableTag, final byte[] tableData) {
        try {
            final ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            final int numTables = buf.getShort(4) & 0xFFFF;
            // The low byte of each character forms one big-endian byte of the packed tag, so the
            // result compares directly with directory tags.
            final int tagInt = ((tableTag.charAt(0) & 0xFF) << 24)
                    | ((tableTag.charAt(1) & 0xFF) << 16)
                    | ((tableTag.charAt(2) & 0xFF) << 8)
                    | (tableTag.charAt(3) & 0xFF);

            final int padLen = (4 - tableData.length % 4) % 4;
            final byte[] result = new byte[ttfBytes.length + tableData.length + padLen];
            System.arraycopy(ttfBytes, 0, result, 0, ttfBytes.length);
            System.arraycopy(tableData, 0, result, ttfBytes.length, tableData.length);
            final int newTableOffset = ttfBytes.length;

            final ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            final int checksum = ttfChecksum(tableData);

            for (int i = 0; i < numTables; i++) {
                final int pos = 12 + i * 16;
                if (rb.getInt(pos) == tagInt) {
                    rb.putInt(pos + 4, checksum);
                    rb.putInt(pos + 8, newTableOffset);
                    rb.putInt(pos + 12, tableData.length);
                    return result;
                }
            }

            for (int i = 0; i < numTables; i++) {
                final int pos = 12 + i * 16;
                if (rb.getInt(pos) == 0) {
                    rb.putInt(pos, tagInt);
                    rb.putInt(pos + 4, checksum);
                    rb.putInt(pos + 8, newTableOffset);
                    rb.putInt(pos + 12, tableData.length);
                    return result;
                }
            }

            // With neither a matching nor a blank record, the earlier result is discarded and a
            // larger array is built with room for one more directory record.
            final int newNumTables = numTables + 1;
            final int extraHeaderBytes = 16; // space for one more table record
            final byte[] expanded = new byte[ttfBytes.length + tableData.length + padLen + extraHeaderBytes];
            System.arraycopy(ttfBytes, 0, expanded, 0, 12);

            final ByteBuffer eb = ByteBuffer.wrap(expanded).order(ByteOrder.BIG_ENDIAN);
            eb.putShort(4, (short) newNumTables);
            // Finds the largest power of two not above newNumTables. For 5 it stops at 4 with log2
            // 2, giving searchRange 64, entrySelector 2 and rangeShift 80 - 64 = 16; for 8 it
            // stops at 8 with log2 3.
            int maxPow2 = 1, log2 = 0;
            while ((maxPow2 ^ newNumTables) > maxPow2) {
                maxPow2 <<= 1;
                log2++;
            }
            eb.putShort(6, (short) (maxPow2 * 16));
            eb.putShort(8, (short) log2);
            eb.putShort(10, (short) (newNumTables * 16 - maxPow2 * 16));

            for (int i = 0; i < numTables; i++) {
                final int srcPos = 12 + i * 16;
                final int dstPos = 12 + i * 16;
                eb.putInt(dstPos, buf.getInt(srcPos));
                eb.putInt(dstPos + 4, buf.getInt(srcPos + 4));
                final int oldOff = buf.getInt(srcPos + 8);
                // Every table moves 16 bytes later; a zero offset, as left by stripTtfTable, stays
                // zero.
                eb.putInt(dstPos + 8, oldOff > 0 ? oldOff + extraHeaderBytes : 0);
                eb.putInt(dstPos + 12, buf.getInt(srcPos + 12));
            }

            final int newEntryPos = 12 + numTables * 16;
            eb.putInt(newEntryPos, tagInt);
            eb.putInt(newEntryPos + 4, checksum);
            eb.putInt(newEntryPos + 8, ttfBytes.length + extraHeaderBytes);
            eb.putInt(newEntryPos + 12, tableData.length);
            // Copies everything after the old directory to just after the new one, then places the
            // table data after it at ttfBytes.length + 16.
            System.arraycopy(ttfBytes, 12 + numTables * 16,
                    expanded, 12 + newNumTables * 16, ttfBytes.length - 12 - numTables * 16);
            System.arraycopy(tableData, 0, expanded, ttfBytes.length + extraHeaderBytes, tableData.length);

            return expanded;
        } catch (final Exception e) {
            return ttfBytes;
        }
    }

    /**
     * Recomputes every directory checksum and head's checkSumAdjustment on a clone. The order of
     * steps matters: the adjustment is zeroed so it does not feed the sums, and the directory
     * checksums are written before the whole-file sum because that sum covers the directory.
     * Returns the input if head is missing, if its offset leaves no room for the field, or if
     * anything throws.
     */
    static byte[] recalcHeadCheckSumAdjustment(final byte[] ttfBytes) {
        try {
            final ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            final int numTables = buf.getShort(4) & 0xFFFF;

            final int[] dirPos = new int[numTables];
            final int[] off = new int[numTables];
            final int[] len = new int[numTables];
            int headIdx = -1;
            for (int i = 0; i < numTables; i++) {
                final int pos = 12 + i * 16;
                dirPos[i] = pos;
                off[i] = buf.getInt(pos + 8);
                len[i] = buf.getInt(pos + 12);
                if (buf.getInt(pos) == 0x68656164) headIdx = i;
            }
            // The adjustment field sits at head offset 8, so head needs 12 bytes inside the array.
            if (headIdx < 0 || off[headIdx] + 12 > ttfBytes.length) return ttfBytes;

            final byte[] result = ttfBytes.clone();
            final ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);

            // Step 1: zero checkSumAdjustment in head table data
            rb.putInt(off[headIdx] + 8, 0);

            // Step 2: compute per-table checksums and update directory
            for (int i = 0; i < numTables; i++) {
                // Ranges are clipped to the array end; a negative offset, or one beyond the array,
                // skips the record. A record blanked by stripTtfTable has offset and length 0 and
                // gets checksum 0.
                final int end = Math.min(off[i] + len[i], result.length);
                if (off[i] < 0 || off[i] > end) {
                    continue;
                }
                final int checksum = ttfChecksum(Arrays.copyOfRange(result, off[i], end));
                rb.putInt(dirPos[i] + 4, checksum);
            }

            // Step 3: sum all uint32 words in the entire font → adjust = 0xB1B0AFBA - total
            long total = 0;
            // Only whole words are summed, so 1 to 3 trailing bytes are not counted.
            for (int i = 0; i + 3 < result.length; i += 4) {
                total = (total + (rb.getInt(i) & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
            }
            final long ADJUST = 0xB1B0AFBAL;
            // Example: a file sum of 0x00000010 gives 0xB1B0AFAA; a sum above the constant wraps
            // modulo 2^32.
            final long adj = (ADJUST - total) & 0xFFFFFFFFL;
            rb.putInt(off[headIdx] + 8, (int) adj);

            // Step 4: update head table directory entry checksum
            final int headEnd = Math.min(off[headIdx] + len[headIdx], result.length);
            // The head record's checksum is recomputed over the head bytes as they now stand,
            // including the adjustment just written.
            final int headChecksum = ttfChecksum(Arrays.copyOfRange(result, off[headIdx], headEnd));
            rb.putInt(dirPos[headIdx] + 4, headChecksum);

            return result;
        } catch (final Exception e) {
            return ttfBytes;
        }
    }

    /**
     * Blanks the directory record with a matching tag by zeroing its tag, offset and length; the
     * checksum, numTables and the table's bytes are kept, so the file size does not change.
     * injectTtfTable reuses a blanked record, and recalcHeadCheckSumAdjustment gives it checksum
     * 0. A tag that is not found returns an unchanged clone; a tag shorter than four characters
     * returns the input itself.
     */
    static byte[] stripTtfTable(final byte[] ttfBytes, final String tableTag) {
        try {
            final byte[] result = ttfBytes.clone();
            final ByteBuffer buf = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            final int numTables = buf.getShort(4) & 0xFFFF;
            final int tagInt = ((tableTag.charAt(0) & 0xFF) << 24)
                    | ((tableTag.charAt(1) & 0xFF) << 16)
                    | ((tableTag.charAt(2) & 0xFF) << 8)
                    | (tableTag.charAt(3) & 0xFF);
            for (int i = 0; i < numTables; i++) {
                final int pos = 12 + i * 16;
                if (buf.getInt(pos) == tagInt) {
                    buf.putInt(pos, 0);
                    buf.putInt(pos + 8, 0);
                    buf.putInt(pos + 12, 0);
                    return result;
                }
            }
            return result;
        } catch (final Exception e) {
            return ttfBytes;
        }
    }

    /**
     * Checks the OS/2 fsType bit 8 ("No subsetting").
     * <p>
     * If set, the font must not be subset; such fonts are left whole.
     *
     * @return true if the font allows subsetting; false if restricted
     */
    static boolean isSubsettingPermitted(final TrueTypeFont ttf) {
        try {
            final OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
            // Without an OS/2 table there is no fsType to test, so subsetting is allowed.
            if (os2 == null) {
                return true;
            }
            final int fsType = os2.getFsType();
            // Bit 8 (0x0100) = No subsetting
            if ((fsType & 0x0100) == 0x0100) {
                return false;
            }
        } catch (final Exception e) {
            // If we cannot read OS/2, do not block subsetting
            LOG.log(Level.FINE, "Could not read OS/2 table for subsetting check", e);
        }
        return true;
    }

    /**
     * Validates that the loca offsets are monotonic and all point within the glyf table.
     */
    static boolean hasValidGlyphLocations(final TrueTypeFont ttf) {
        try {
            final GlyphTable glyf = ttf.getGlyph();
            final IndexToLocationTable loca = ttf.getIndexToLocation();
            // Missing tables or offsets, like any exception, count as valid, so false comes only
            // from an offset proven out of order or past glyf's length.
            if (glyf == null || loca == null || loca.getOffsets() == null) {
                return true;
            }
            final long[] offsets = loca.getOffsets();
            final long glyfLength = glyf.getLength();
            // previous starts at 0, so a negative first offset fails, and equal neighbours pass as
            // empty glyphs. Offsets {0, 20, 20, 50} with a glyf length of 50 pass; {0, 30, 20}
            // fails at 20.
            long previous = 0;
            for (final long offset : offsets) {
                if (offset < previous || offset > glyfLength) {
                    return false;
                }
                previous = offset;
            }
            return true;
        } catch (final Exception e) {
            return true;
        }
    }

    /**
     * Maps each requested gid to one Unicode code point through the font's non-strict Unicode cmap
     * lookup. A first pass uses the reverse lookup getCharCodes; only if that maps no gid at all
     * does a forward scan over every code point run. Failures are logged at FINE and whatever was
     * mapped so far is returned, so the result may be empty or partial, and gids without a code
     * point are absent.
     */
    static java.util.Map<Integer, Integer> buildGidToUnicodeFromTtf(final TrueTypeFont ttf,
                                                                     final java.util.Collection<Integer> gids) {
        final java.util.Map<Integer, Integer> gidToUnicode = new java.util.HashMap<>();
        try {
            final CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            if (cmap == null) {
                return gidToUnicode;
            }
            for (final int gid : gids) {
                final List<Integer> codePoints = cmap.getCharCodes(gid);
                if (codePoints != null && !codePoints.isEmpty()) {
                    // Picks the lowest code point at or above 0x20, and falls back to the lowest
                    // one below 0x20 only when none is 0x20 or above. Codes {0x41, 0x0A, 0x20}
                    // give 0x20, {0x0D, 0x09} give 0x09, and {0x05, 0x61} give 0x61.
                    int best = codePoints.get(0);
                    for (final int cp : codePoints) {
                        if (cp >= 0x20 && best < 0x20) {
                            best = cp;
                        } else if (cp >= 0x20 && cp < best) {
                            best = cp;
                        } else if (cp < 0x20 && best < 0x20 && cp < best) {
                            best = cp;
                        }
                    }
                    gidToUnicode.put(gid, best);
                }
            }
            if (gidToUnicode.isEmpty()) {
                LOG.fine("buildGidToUnicodeFromTtf: getCharCodes yielded nothing, falling back to full scan");
                final java.util.Set<Integer> gidSet = new java.util.HashSet<>(gids);
                // The scan stops once every distinct requested gid has a code point. gid 0 is
                // never recorded, so a set containing 0 makes the scan run to 0x10FFFF.
                // putIfAbsent keeps the lowest code point found for each gid.
                for (int cp = 0; cp <= 0x10FFFF && gidToUnicode.size() < gidSet.size(); cp++) {
                    // Surrogate code points 0xD800 to 0xDFFF are skipped by jumping to 0xE000,
                    // which is still looked up before the loop increments.
                    if (cp == 0xD800) {
                        cp = 0xE000;
                    }
                    final int gid = cmap.getGlyphId(cp);
                    if (gid > 0 && gidSet.contains(gid)) {
                        gidToUnicode.putIfAbsent(gid, cp);
                    }
                }
            }
        } catch (final Exception e) {
            LOG.log(Level.FINE, "buildGidToUnicodeFromTtf failed: " + e.getMessage(), e);
        }
        return gidToUnicode;
    }

}
