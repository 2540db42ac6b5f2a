package org.brarilio.tools.commons.pdf2pptx;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Wraps a font program (SFNT) into an Embedded OpenType {@code .fntdata}.
 *
 * <p>The {@code OpenTypeHeader} fields are filled from the SFNT's own OS/2, head and name tables, {@code TTEMBED} is
 * not set, and the raw SFNT is carried whole as {@code FontData}.
 */
final class EmbeddedOpenType {

    /** EOT Version field: 0x00020002. */
    private static final int VERSION = 0x00020002;

    /** Magic that identifies an EOT header. */
    private static final short MAGIC = 0x504C;

    /** Value written to the RootStringCheckSum field. */
    private static final int ROOT_STRING_CHECKSUM_KEY = 0x50475342;

    /** EUDCCodePage field. */
    private static final int EUDC_CODE_PAGE = 65001;  // Unicode UTF-8

    private EmbeddedOpenType() { }

    /**
     * Wraps {@code sfnt} into Embedded OpenType {@code .fntdata} bytes. When the font's OS/2, head and name tables
     * cannot be read it is returned untouched rather than wrapped wrong.
     */
    static byte[] wrap(final byte[] sfnt) {
        try {
            // Any malformed table offset surfaces as a runtime exception, and the raw SFNT is
            // returned instead.
            return header(sfnt);
        } catch (RuntimeException e) {
            return sfnt;
        }
    }

    /**
     * Builds the EOT header followed by the SFNT.
     */
    private static byte[] header(final byte[] sfnt) {
        final ByteBuffer font = ByteBuffer.wrap(sfnt);

        // SFNT header, then the table directory: 12-byte offset table, 16-byte records each.
        final int numTables = font.getShort(4) & 0xFFFF;
        int os2 = -1;
        int os2Len = 0;
        int head = -1;
        int name = -1;
        for (int i = 0; i < numTables; i++) {
            final int rec = 12 + 16 * i;
            final String tag = new String(sfnt, rec, 4, StandardCharsets.ISO_8859_1);
            final int off = font.getInt(rec + 8);
            final int len = font.getInt(rec + 12);
            // The tag is only looked at after the bounds check, so a bad record in any table
            // aborts the whole wrap.
            if (off < 0 || len < 0 || off + len > sfnt.length) {
                throw new IllegalArgumentException("table outside the font: " + tag);
            }
            switch (tag) {
                case "OS/2" -> {
                    os2 = off;
                    os2Len = len;
                }
                case "head" -> head = off;
                case "name" -> name = off;
                default -> {
                    // other tables are not read by the fntdata header
                }
            }
        }
        // 78 bytes covers every OS/2 field read below up to UnicodeRange4, which ends at offset
        // 58.
        if (os2 < 0 || os2Len < 78 || head < 0 || name < 0) {
            throw new IllegalArgumentException("OS/2, head or name missing");
        }

        final int os2Version = font.getShort(os2) & 0xFFFF;

        final ByteArrayOutputStream out = new ByteArrayOutputStream(sfnt.length + 512);

        // 82 bytes is the fixed part through Padding1; only position() bytes are copied out.
        final ByteBuffer fixed = ByteBuffer.allocate(82).order(ByteOrder.LITTLE_ENDIAN);
        fixed.putInt(0);                                // EOTSize, patched below
        fixed.putInt(sfnt.length);                      // FontDataSize
        fixed.putInt(VERSION);                          // Version
        fixed.putInt(0);                                // Flags: no TTEMBED, no compression
        fixed.put(sfnt, os2 + 32, 10);                  // FontPANOSE
        fixed.put((byte) 1);                            // Charset: DEFAULT_CHARSET
        // fsSelection bit 0 is the italic flag.
        fixed.put((byte) ((font.getShort(os2 + 62) & 1) != 0 ? 1 : 0)); // Italic
        fixed.putInt(font.getShort(os2 + 4) & 0xFFFF);  // Weight = usWeightClass
        fixed.putShort(font.getShort(os2 + 8));         // fsType = OS/2 fsType
        fixed.putShort(MAGIC);                          // MagicNumber
        for (int i = 0; i < 4; i++) {                   // UnicodeRange1..4
            fixed.putInt(font.getInt(os2 + 42 + 4 * i));
        }
        // CodePageRange1/2 exist from OS/2 version 1 on
        final boolean codePages = os2Version >= 1 && os2Len >= 86;
        fixed.putInt(codePages ? font.getInt(os2 + 78) : 0);
        fixed.putInt(codePages ? font.getInt(os2 + 82) : 0);
        fixed.putInt(font.getInt(head + 8));            // CheckSumAdjustment
        fixed.putInt(0).putInt(0).putInt(0).putInt(0);  // Reserved1..4
        fixed.putShort((short) 0);                      // Padding1
        out.write(fixed.array(), 0, fixed.position());

        // FamilyName, StyleName, VersionName, FullName.
        for (final int id : new int[] { 1, 2, 5, 4 }) {
            // A name missing from the font is written as a zero-length string.
            final byte[] s = nameString(sfnt, font, name, id).getBytes(StandardCharsets.UTF_16LE);
            writeShort(out, s.length);
            out.write(s, 0, s.length);
            writeShort(out, 0);                         // padding
        }

        // RootStringSize = 0: no root string.
        writeShort(out, 0);

        final ByteBuffer tail = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        tail.putInt(ROOT_STRING_CHECKSUM_KEY);          // RootStringCheckSum
        tail.putInt(EUDC_CODE_PAGE);                    // EUDCCodePage
        tail.putShort((short) 0);                       // Padding6
        tail.putShort((short) 0);                       // SignatureSize: Signature is empty
        tail.putInt(0);                                 // EUDCFlags
        tail.putInt(0);                                 // EUDCFontSize: EUDCFont is empty
        out.write(tail.array(), 0, tail.position());

        out.write(sfnt, 0, sfnt.length);

        final byte[] eot = out.toByteArray();
        // EOTSize is patched last, once the total length of header plus font is known.
        ByteBuffer.wrap(eot).order(ByteOrder.LITTLE_ENDIAN).putInt(0, eot.length);
        return eot;
    }

    /**
     * The Windows-platform string for {@code nameId}, English when present.
     */
    private static String nameString(final byte[] sfnt, final ByteBuffer font, final int name, final int nameId) {
        final int count = font.getShort(name + 2) & 0xFFFF;
        final int storage = name + (font.getShort(name + 4) & 0xFFFF);
        String any = null;
        for (int i = 0; i < count; i++) {
            final int rec = name + 6 + 12 * i;
            final int platform = font.getShort(rec) & 0xFFFF;
            final int encoding = font.getShort(rec + 2) & 0xFFFF;
            final int language = font.getShort(rec + 4) & 0xFFFF;
            final int id = font.getShort(rec + 6) & 0xFFFF;
            final int len = font.getShort(rec + 8) & 0xFFFF;
            final int off = storage + (font.getShort(rec + 10) & 0xFFFF);
            // Only Windows platform records with encoding 0 or 1 are read, which are UTF-16BE.
            if (id != nameId || platform != 3 || (encoding != 1 && encoding != 0) || off + len > sfnt.length) {
                continue;
            }
            final String s = new String(sfnt, off, len, StandardCharsets.UTF_16BE);
            // US English (0x0409) wins; otherwise the first matching record in table order is
            // used.
            if (language == 0x0409) {
                return s;
            }
            if (any == null) {
                any = s;
            }
        }
        return any != null ? any : "";
    }

    /**
     * Appends a 16-bit little-endian value.
     */
    private static void writeShort(final ByteArrayOutputStream out, final int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }
}
