package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes {@code OcrGlyphWidths.ttf}, the font the OCR text layer is drawn with: unitsPerEm 1000,
 * only empty glyphs, GID 0 and 1 advance 500, GID {@code 2 + w} advance {@code w} for w 0 to 2000
 * (see {@link OcrGlyphWidths#glyph(int)}). The cmap is empty: the PDF reaches the glyphs through
 * its CIDToGIDMap.
 *
 * <p>A one-off tool, not a test. Run it from the project root and commit its output:
 * {@code java src/test/java/org/brarilio/tools/commons/OcrGlyphWidthsFontGenerator.java
 * src/main/resources/org/brarilio/tools/commons/OcrGlyphWidths.ttf}
 */
public final class OcrGlyphWidthsFontGenerator {

    private static final int MAX_WIDTH = 2000;
    /**
     * GID 0 and 1 plus one glyph per width 0 to 2000: 2 + 2001 = 2003 glyphs.
     */
    private static final int NUM_GLYPHS = 2 + MAX_WIDTH + 1;
    private static final String NAME = "GlyphLessFont";

    private OcrGlyphWidthsFontGenerator() {
    }

    public static void main(final String[] args) throws IOException {
        Files.write(Path.of(args[0]), font());
    }

    static byte[] font() throws IOException {
        // Tags in ascending byte order, as the table directory wants them.
        final Map<String, byte[]> tables = new LinkedHashMap<>();
        tables.put("OS/2", os2());
        tables.put("cmap", cmap());
        // An empty glyf with an all-zero loca gives every glyph zero length, so no glyph has an
        // outline.
        tables.put("glyf", new byte[0]);
        tables.put("head", head());
        tables.put("hhea", hhea());
        tables.put("hmtx", hmtx());
        // Short offsets (indexToLocFormat 0) take 2 bytes per glyph plus one closing entry.
        tables.put("loca", new byte[2 * (NUM_GLYPHS + 1)]);
        tables.put("maxp", maxp());
        tables.put("name", name());
        tables.put("post", post());

        final int n = tables.size();
        // entrySelector is floor(log2 n); with 10 tables it is 3, searchRange 16 * 8 = 128 and
        // rangeShift 160 - 128 = 32.
        int entrySelector = 0;
        while (1 << (entrySelector + 1) <= n) {
            entrySelector++;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00010000);
        out.writeShort(n);
        out.writeShort(16 << entrySelector);
        out.writeShort(entrySelector);
        out.writeShort(16 * n - (16 << entrySelector));
        // 12-byte header plus a 16-byte record per table; with 10 tables the first table starts at
        // 172.
        int offset = 12 + 16 * n;
        for (final Map.Entry<String, byte[]> e : tables.entrySet()) {
            out.write(e.getKey().getBytes(StandardCharsets.US_ASCII));
            // Checksums over the unpadded data are the same as over the padded data, because
            // padding is zeros.
            out.writeInt((int) checksum(e.getValue()));
            out.writeInt(offset);
            out.writeInt(e.getValue().length);
            // Each table starts on a 4-byte boundary.
            offset += padded(e.getValue().length);
        }
        int headOffset = 0;
        for (final Map.Entry<String, byte[]> e : tables.entrySet()) {
            if (e.getKey().equals("head")) {
                // The start of head is kept so checkSumAdjustment can be patched once the whole
                // file exists; the head checksum in the directory was taken with that field at 0.
                headOffset = out.size();
            }
            out.write(e.getValue());
            out.write(new byte[padded(e.getValue().length) - e.getValue().length]);
        }
        final byte[] font = bytes.toByteArray();
        // head.checkSumAdjustment makes the whole file sum to 0xB1B0AFBA.
        final long adjustment = (0xB1B0AFBAL - checksum(font)) & 0xFFFFFFFFL;
        for (int i = 0; i < 4; i++) {
            // checkSumAdjustment is at byte 8 of head, after version and fontRevision, stored
            // big-endian.
            font[headOffset + 8 + i] = (byte) (adjustment >> (24 - 8 * i));
        }
        return font;
    }

    private static int padded(final int length) {
        // Rounds up to a multiple of 4: 5 gives 8, 8 stays 8, 0 stays 0.
        return (length + 3) & ~3;
    }

    /**
     * Sum of big-endian 32-bit words modulo 2^32; a final partial word is padded with zeros.
     */
    private static long checksum(final byte[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; i += 4) {
            long word = 0;
            for (int j = 0; j < 4; j++) {
                word = (word << 8) | (i + j < data.length ? data[i + j] & 0xFF : 0);
            }
            sum = (sum + word) & 0xFFFFFFFFL;
        }
        return sum;
    }

    private static int advance(final int gid) {
        // GID 102 advances 100; GID 0 and 1 advance 500.
        return gid < 2 ? 500 : gid - 2;
    }

    private static byte[] head() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00010000); // version
        out.writeInt(0x00010000); // fontRevision
        out.writeInt(0); // checkSumAdjustment, set once the file is complete
        out.writeInt(0x5F0F3CF5); // magicNumber
        out.writeShort(0x000B); // flags: baseline and left sidebearing at 0, integer scaling
        out.writeShort(1000); // unitsPerEm
        out.writeLong(0); // created: fixed, so the output is the same on every run
        out.writeLong(0); // modified
        out.writeShort(0); // xMin
        out.writeShort(0); // yMin
        out.writeShort(0); // xMax
        out.writeShort(0); // yMax
        out.writeShort(0); // macStyle
        out.writeShort(8); // lowestRecPPEM
        out.writeShort(2); // fontDirectionHint
        out.writeShort(0); // indexToLocFormat: short offsets
        out.writeShort(0); // glyphDataFormat
        return bytes.toByteArray();
    }

    private static byte[] hhea() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00010000);
        out.writeShort(1000); // ascender
        out.writeShort(0); // descender
        out.writeShort(0); // lineGap
        // Must equal the largest advance in hmtx.
        out.writeShort(MAX_WIDTH); // advanceWidthMax
        out.writeShort(0); // minLeftSideBearing
        out.writeShort(0); // minRightSideBearing
        out.writeShort(0); // xMaxExtent
        out.writeShort(1); // caretSlopeRise
        out.writeShort(0); // caretSlopeRun
        out.writeShort(0); // caretOffset
        out.writeLong(0); // reserved
        out.writeShort(0); // metricDataFormat
        // Every glyph has a full metric, so hmtx is 4 * 2003 bytes with no trailing side-bearing
        // array.
        out.writeShort(NUM_GLYPHS); // numberOfHMetrics
        return bytes.toByteArray();
    }

    private static byte[] hmtx() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        for (int gid = 0; gid < NUM_GLYPHS; gid++) {
            out.writeShort(advance(gid));
            out.writeShort(0); // left side bearing
        }
        return bytes.toByteArray();
    }

    private static byte[] maxp() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00010000);
        out.writeShort(NUM_GLYPHS);
        for (int i = 0; i < 13; i++) {
            // maxPoints ... maxComponentDepth, all 0 for empty glyphs except maxZones
            out.writeShort(i == 5 ? 1 : 0);
        }
        return bytes.toByteArray();
    }

    private static byte[] cmap() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0); // version
        out.writeShort(1); // numTables
        out.writeShort(3); // Windows
        out.writeShort(1); // Unicode BMP
        // The subtable starts right after the 4-byte header and one 8-byte encoding record.
        out.writeInt(12);
        // Format 4 with the closing 0xFFFF segment only.
        out.writeShort(4);
        // 14 header bytes plus five 2-byte fields for the single segment: 24.
        out.writeShort(24); // length
        out.writeShort(0); // language
        out.writeShort(2); // segCountX2
        out.writeShort(2); // searchRange
        out.writeShort(0); // entrySelector
        out.writeShort(0); // rangeShift
        out.writeShort(0xFFFF); // endCode
        out.writeShort(0); // reservedPad
        out.writeShort(0xFFFF); // startCode
        // idDelta 1 sends 0xFFFF to (0xFFFF + 1) mod 65536 = 0, so no character reaches a real
        // glyph.
        out.writeShort(1); // idDelta
        out.writeShort(0); // idRangeOffset
        return bytes.toByteArray();
    }

    private static byte[] post() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00030000); // no glyph names
        out.writeInt(0); // italicAngle
        out.writeShort(-100); // underlinePosition
        out.writeShort(50); // underlineThickness
        out.writeInt(0); // isFixedPitch
        out.writeInt(0); // minMemType42
        out.writeInt(0); // maxMemType42
        out.writeInt(0); // minMemType1
        out.writeInt(0); // maxMemType1
        return bytes.toByteArray();
    }

    private static byte[] name() throws IOException {
        // Slot 0 is unused, so each index equals its name ID, 1 to 6.
        final String[] names = {null, NAME, "Regular", NAME, NAME, "Version 1.0", NAME};
        final ByteArrayOutputStream strings = new ByteArrayOutputStream();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0); // format
        out.writeShort(names.length - 1); // count
        // A 6-byte header plus 12 bytes for each of 6 records: 78.
        out.writeShort(6 + 12 * (names.length - 1)); // stringOffset
        for (int id = 1; id < names.length; id++) {
            // Windows Unicode names are stored as UTF-16BE.
            final byte[] s = names[id].getBytes(StandardCharsets.UTF_16BE);
            out.writeShort(3); // Windows
            out.writeShort(1); // Unicode BMP
            out.writeShort(0x409); // English
            out.writeShort(id);
            out.writeShort(s.length);
            // The offset counts from the start of string storage, not from the start of the table.
            out.writeShort(strings.size());
            strings.write(s);
        }
        out.write(strings.toByteArray());
        return bytes.toByteArray();
    }

    private static byte[] os2() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4); // version
        out.writeShort(500); // xAvgCharWidth
        out.writeShort(400); // usWeightClass
        out.writeShort(5); // usWidthClass
        out.writeShort(0); // fsType: installable embedding
        for (final int v : new int[]{650, 600, 0, 75, 650, 600, 0, 350, 50, 250}) {
            out.writeShort(v); // sub- and superscript sizes and offsets, strikeout size and position
        }
        out.writeShort(0); // sFamilyClass
        out.write(new byte[10]); // panose
        out.write(new byte[16]); // ulUnicodeRange1..4
        out.write("UKWN".getBytes(StandardCharsets.US_ASCII)); // achVendID
        out.writeShort(0x40); // fsSelection: regular
        // The cmap holds only the 0xFFFF segment, so first and last character are both 0xFFFF.
        out.writeShort(0xFFFF); // usFirstCharIndex
        out.writeShort(0xFFFF); // usLastCharIndex
        out.writeShort(1000); // sTypoAscender
        out.writeShort(0); // sTypoDescender
        out.writeShort(0); // sTypoLineGap
        out.writeShort(1000); // usWinAscent
        out.writeShort(0); // usWinDescent
        out.writeInt(1); // ulCodePageRange1: Latin 1
        out.writeInt(0); // ulCodePageRange2
        out.writeShort(500); // sxHeight
        out.writeShort(1000); // sCapHeight
        out.writeShort(0); // usDefaultChar
        out.writeShort(32); // usBreakChar
        out.writeShort(0); // usMaxContext
        return bytes.toByteArray();
    }
}
