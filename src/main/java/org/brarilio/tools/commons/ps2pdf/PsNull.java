/*
 * Single shared instance that stands for the PostScript null object.
 */
package org.brarilio.tools.commons.ps2pdf;

final class PsNull {

    static final PsNull INSTANCE = new PsNull();


    private PsNull() {
    }

    @Override
    public String toString() {
        return "NULL";
    }

}
