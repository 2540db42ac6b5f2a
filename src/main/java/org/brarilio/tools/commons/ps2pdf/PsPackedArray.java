/*
 * Marks packed arrays and adds nothing beyond the PsArray it extends.
 */
package org.brarilio.tools.commons.ps2pdf;

class PsPackedArray extends PsArray {

    private static final long serialVersionUID = 1L;

}
