/*
 * Strips every annotation from the document by giving each page a new, empty annotation list.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

class AnnotationPass implements Pass {

    @Override
    public void run(final PDDocument doc) {
        for (PDPage page : doc.getPages()) {
            page.setAnnotations(new ArrayList<>());
        }
    }

}
