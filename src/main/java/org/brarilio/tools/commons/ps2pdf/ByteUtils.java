/*
 * Packs and unpacks 32- and 16-bit values in byte arrays, most significant byte first, at an
 * offset that must leave room for the value.
 */
package org.brarilio.tools.commons.ps2pdf;

/**
 * Big-endian reads and writes in byte arrays, the byte order of TrueType tables.
 */
final class ByteUtils {

    private ByteUtils() {
    }

    static int readInt(byte[] b, int at) {
        // The 0xFF masks stop negative bytes from sign-extending, so bytes FF 00 00 01 read as
        // 0xFF000001.
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    static void writeInt(byte[] b, int at, int value) {
        b[at] = (byte) (value >>> 24);
        b[at + 1] = (byte) (value >>> 16);
        b[at + 2] = (byte) (value >>> 8);
        b[at + 3] = (byte) value;
    }

    static void writeShort(byte[] b, int at, short value) {
        b[at] = (byte) (value >>> 8);
        b[at + 1] = (byte) value;
    }
}
