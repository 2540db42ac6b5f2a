/*
 * An executable array: the constructor sets isExecutable, and fromArray copies an array's elements
 * into a new procedure.
 */
package org.brarilio.tools.commons.ps2pdf;

class PsProcedure extends PsArray {

    private static final long serialVersionUID = 1L;


    public PsProcedure() {
        isExecutable = true;
    }

    static PsProcedure fromArray(PsArray arr) {
        PsProcedure proc = new PsProcedure();
        proc.addAll(arr);
        return proc;
    }

}
