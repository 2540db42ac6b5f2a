/*
 * Holds a graphics state, a stack of states, a PDF content stream and two depth counters, with the
 * state and an empty stack created at construction.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.util.Stack;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

class PsSaveObject {

    PsGraphicsState graphicsState;
    
    Stack<PsGraphicsState> graphicsStateStack;
    
    PDPageContentStream pdfStream;
    
    int pdfDepth;
    
    int vmDepth;

    {
        graphicsState = new PsGraphicsState();
        graphicsStateStack = new Stack<>();
    }

}
