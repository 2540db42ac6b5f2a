package org.brarilio.tools.commons.ps2pdf;

import java.nio.charset.StandardCharsets;

class PsString {

    enum Type {

        AUTO, NORMAL, HEX, ASCII85

    }

    Type type;

    byte[] value;

    PsAccess access = PsAccess.UNLIMITED;

    boolean isExecutable;

    /**
     * When this string is a substring view into another string, the backing array it shares.
     * Null for non-view strings.
     */
    byte[] parentValue;

    /**
     * The offset of this view's bytes within parentValue. Only meaningful when parentValue is non-null.
     */
    int parentOffset;


    PsString(Type type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    PsString(byte[] value) {
        this(Type.AUTO, value);
    }

    PsString(String value) {
        // ISO-8859-1 maps characters 0 to 255 one-to-one onto bytes; characters above 255 turn
        // into '?'.
        this(Type.AUTO, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public String toString() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    PsName toPsName(PsName.Type type) {
        // Decoding is the same as toString, so the name matches this string in PsKey equality.
        String str = new String(value, StandardCharsets.ISO_8859_1);
        return new PsName(type, str);
    }

}
