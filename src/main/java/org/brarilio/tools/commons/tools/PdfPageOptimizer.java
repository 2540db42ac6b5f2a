/*
 * Removes entries from a page's XObject resources that the page content never draws by name. A
 * stream engine runs over the page with the Do operator replaced by a recorder of operand names. A
 * filtered copy of the resources is then put on the page only when something was dropped. The pass
 * is skipped when a drawn form has no /Resources of its own. optimizeAll runs it with XObject
 * pruning turned on.
 */
package org.brarilio.tools.commons.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;

public class PdfPageOptimizer {

    protected PDPage page;
    /**
     * Defaults to false, in which case optimize does nothing.
     */
    protected boolean optimizeXObjects;

    public PdfPageOptimizer(PDPage page) {
        this.page = page;
    }

    public boolean isOptimizeXObjects() {
        return optimizeXObjects;
    }

    public void setOptimizeXObjects(boolean optimizeXObjects) {
        this.optimizeXObjects = optimizeXObjects;
    }

    public void optimize() throws IOException {
        if (optimizeXObjects) {
            optimizeXObjects();
        }
    }

    /**
     * Removes unreferenced XObjects.
     */
    public void optimizeXObjects() throws IOException {

        ArrayList<COSName> referencedXObjects = new ArrayList<>();

        PDFStreamEngine engine = new PDFStreamEngine() {
            {
                // The override records the name and does not draw or descend into forms. As a
                // result, only names used directly by the page content are collected.
                addOperator(new DrawObject(this) {
                    @Override
                    public void process(Operator operator, List<COSBase> arguments) throws IOException {
                        referencedXObjects.add((COSName) arguments.get(0));
                    }
                });
            }
        };

        engine.processPage(page);

        COSDictionary resources = page.getResources().getCOSObject();

        if (resources != null) {

            // Works on a copy so the page's original resource dictionary, which may be shared, is
            // left unchanged. The entry values are the same objects as in the original.
            resources = new COSDictionary(resources);

            COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
            if (xobjects != null && !usesInheritedResources(xobjects, referencedXObjects)) {
                // For example, with XObjects {Im1, Im2, Fm1} where the content draws Im1 and Fm1,
                // the filtered dictionary is {Im1, Fm1}. Its size of 2 against 3 triggers the
                // replacement below.
                COSDictionary filteredXobjects = new COSDictionary();

                for (COSName name : xobjects.keySet()) {
                    if (referencedXObjects.contains(name)) {
                        filteredXobjects.setItem(name, xobjects.getItem(name));
                    }
                }

                if (filteredXobjects.size() != xobjects.size()) {
                    resources.setItem(COSName.XOBJECT, filteredXobjects);

                    // Set modified resources on the page object, otherwise the
                    // modifications on the page XObjects are lost
                    page.setResources(new PDResources(resources));
                }
            }
        }
    }

    /**
     * True when a form drawn by the page has no /Resources of its own, since it then draws from the
     * page resources by names the page scan never saw.
     */
    private static boolean usesInheritedResources(COSDictionary xobjects, List<COSName> names) {
        for (COSName name : names) {
            // getDictionaryObject resolves indirect references, so a form stored by reference is
            // still seen as a stream. Only names the page actually drew are checked.
            if (xobjects.getDictionaryObject(name) instanceof COSStream form
                    && COSName.FORM.equals(form.getCOSName(COSName.SUBTYPE))
                    && form.getCOSDictionary(COSName.RESOURCES) == null) {
                return true;
            }
        }
        return false;
    }

    public static void optimizeAll(PDPage page) throws IOException {
        // This is the entry point the merger calls for each imported page.
        PdfPageOptimizer optimizer = new PdfPageOptimizer(page);
        optimizer.setOptimizeXObjects(true);
        optimizer.optimize();
    }
}
