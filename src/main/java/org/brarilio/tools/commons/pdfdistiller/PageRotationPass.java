package org.brarilio.tools.commons.pdfdistiller;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.AutoPageRotation;

/**
 * Turns each page so that most of its text reads upright.
 */
class PageRotationPass implements Pass {

    @Override
    public void run(PDDocument doc) throws IOException {
        AutoPageRotation rotation = new AutoPageRotation(doc);
        // Called before updateRotations, which sets the rotations from this analysis of the same
        // document.
        rotation.analyze();
        rotation.updateRotations();
    }

}
