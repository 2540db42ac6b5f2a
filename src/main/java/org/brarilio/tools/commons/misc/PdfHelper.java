package org.brarilio.tools.commons.misc;

import org.apache.pdfbox.cos.COSString;

public class PdfHelper {
    /**
     * A string as a hexadecimal PDF string; {@code null} gives an empty one.
     */
    public static String toHexStream(String str) {
        // COSString has no null form, so null is written as "<>".
        str = str == null ? "" : str;
        return "<" + new COSString(str).toHexString() + ">";
    }
}
