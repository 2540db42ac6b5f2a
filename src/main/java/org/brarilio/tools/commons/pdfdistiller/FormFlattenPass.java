package org.brarilio.tools.commons.pdfdistiller;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Flattens AcroForm fields into page content and removes the interactive form structures.
 *
 * <p>The form is flattened with {@code NeedAppearances} cleared; whether or not flattening
 * succeeds, the remaining form structures are removed afterwards.
 */
class FormFlattenPass implements Pass {
    private static final Logger LOG = Logger.getLogger(FormFlattenPass.class.getName());

    @Override
    public void run(PDDocument doc) throws IOException {
        PDAcroForm acroForm = PdfBoxAppearances.acroForm(doc);
        // Flattening is attempted only when fields exist; the remnants are removed in every case.
        if (acroForm != null && !acroForm.getFields().isEmpty()) {
            // Flatten the form: the field appearances become page content and the fields are
            // removed. It's lossy (widgets stop being editable) but needed for PDF/A.
            try {
                // NeedAppearances is cleared first so flatten() uses the existing appearance
                // streams instead of regenerating them.
                acroForm.setNeedAppearances(false);
                acroForm.flatten();
                LOG.fine("Interactive form flattened for PDF/A conformance");
            } catch (Exception e) {
                LOG.log(Level.FINE, "Form flattening failed; removing remaining form structure", e);
            }
        }
        removeFormRemnants(doc);
    }

    /**
     * Removes the AcroForm dictionary from the catalog and any widget annotations that lack a
     * normal appearance stream, so no individual AcroForm fields remain.
     */
    private void removeFormRemnants(PDDocument doc) {
        // Removing the AcroForm entry drops the field tree even when flattening failed.
        doc.getDocumentCatalog().getCOSObject().removeItem(COSName.ACRO_FORM);
        for (PDPage page : doc.getPages()) {
            var annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
            if (!(annots instanceof COSArray arr)) {
                continue;
            }
            // Iterating backwards keeps the remaining indices valid while entries are removed.
            for (int i = arr.size() - 1; i >= 0; i--) {
                var ad = arr.getObject(i);
                if (ad instanceof COSObject) {
                    ad = ((COSObject) ad).getObject();
                }
                if (!(ad instanceof COSDictionary an)) {
                    continue;
                }
                if (COSName.getPDFName("Widget").equals(an.getDictionaryObject(COSName.SUBTYPE))) {
                    // Keep widgets that have a normal appearance stream (they render visually)
                    var ap = an.getDictionaryObject(COSName.AP);
                    boolean hasNormalAppearance = ap instanceof COSDictionary
                            && ((COSDictionary) ap).getDictionaryObject(COSName.N) != null;
                    // A widget without a normal appearance would render nothing and would remain a
                    // bare form field, so it is dropped.
                    if (!hasNormalAppearance) {
                        arr.remove(i);
                    }
                }
            }
        }
    }
}
