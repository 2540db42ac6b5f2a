/*
 * Removes chosen optional content groups from an already loaded PDF by editing its objects in
 * place; nothing is saved here. removeByNames picks the groups listed under /OCProperties /OCGs
 * whose /Name matches, and stores them in removedGroups, which every later check reads. Each
 * page's content stream is then re-tokenised and filtered, and the page's XObject resources and
 * annotations are checked against the same set. Only after all pages have been handled are the
 * groups themselves pruned from /OCGs and from the default configuration's arrays.
 */
package org.brarilio.tools.commons;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

/**
 * Removes Optional Content Groups (layers) from a PDF by name.
 *
 * <p>Operates directly on the content-stream operators and Optional Content
 * dictionaries. For every page, marked-content sections wrapped in a removed
 * group, XObjects and annotations tied to a removed group are stripped; once
 * all pages are processed, the removed groups are dropped from
 * {@code /OCProperties}.</p>
 */
public class PdfLayerRemover {

    private final PDDocument doc;
    /**
     * Resolved group dictionaries selected for removal. The set is never cleared, so a second
     * removeByNames call on the same instance still treats groups from earlier calls as removed.
     */
    private final Set<COSDictionary> removedGroups = new HashSet<>();
    private Logger logger = new StreamLogger();

    public PdfLayerRemover(PDDocument doc) {
        this.doc = doc;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Removes all layers whose name is one of the given names.
     */
    public void removeByNames(List<String> names) throws IOException {
        // A null or empty list leaves the document untouched.
        if (names == null || names.isEmpty()) {
            return;
        }

        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        COSDictionary ocProps = catalog.getCOSDictionary(COSName.getPDFName("OCProperties"));
        // A document without /OCProperties, or without an /OCGs array in it, has no layers to
        // remove and is left unchanged.
        if (ocProps == null) {
            return;
        }
        COSArray ocgs = getArray(ocProps, "OCGs");
        if (ocgs == null) {
            return;
        }

        // Names are matched exactly against each group's /Name. Duplicate names collapse, and
        // several groups sharing one matching name are all selected.
        Set<String> wanted = new HashSet<>(names);
        for (COSBase entry : ocgs) {
            COSDictionary g = toDict(entry);
            if (g == null) {
                continue;
            }
            String name = g.getString(COSName.NAME);
            if (name != null && wanted.contains(name)) {
                removedGroups.add(g);
            }
        }

        if (removedGroups.isEmpty()) {
            return;
        }

        // A failure on one page is logged and the loop moves on, so the remaining pages and the
        // final pruning still run.
        for (PDPage page : doc.getPages()) {
            try {
                processPage(page);
            } catch (Exception e) {
                logger.logErr(e);
            }
        }

        pruneOcProperties(catalog, ocProps, ocgs);
    }

    private void processPage(PDPage page) throws IOException {
        // With no resources, no XObject can be dropped and a named /OC property cannot be
        // resolved.
        COSDictionary resources = page.getResources() != null ? page.getResources().getCOSObject() : null;
        Set<String> dropXObjects = collectRemovedXObjects(resources);
        COSDictionary properties = resources != null
                ? resources.getCOSDictionary(COSName.getPDFName("Properties"))
                : null;

        // Tokens come in content-stream order, with operands before their operator. kept mirrors
        // that order, so the operands of the operator being handled always sit at its tail.
        List<Object> tokens = parseTokens(page);
        List<Object> kept = new ArrayList<>(tokens.size());
        // Counts the marked-content sections still open inside a dropped one; 0 means tokens are
        // copied.
        int dropDepth = 0;

        for (int i = 0; i < tokens.size(); i++) {
            Object tok = tokens.get(i);

            if (tok instanceof Operator op) {
                String opName = op.getName();

                // Trace: BDC (removed group) sets the depth to 1, a nested BMC raises it to 2, and
                // the two EMCs bring it back to 0. Every token up to and including the closing EMC
                // is dropped.
                if (dropDepth > 0) {
                    if ("BDC".equals(opName) || "BMC".equals(opName)) {
                        dropDepth++;
                    } else if ("EMC".equals(opName)) {
                        dropDepth--;
                    }
                    stripOperands(kept);
                    continue;
                }

                // The pending operands, for example /OC /MC0, are already in kept and are stripped
                // together with the BDC.
                if ("BDC".equals(opName) && isRemovedOcBdc(kept, properties)) {
                    stripOperands(kept);
                    dropDepth = 1;
                    continue;
                }

                // Drops "/Name Do" only when the name is an XObject whose /OC refers to a removed
                // group. The name operand is popped so no orphan operand is left behind.
                if ("Do".equals(opName) && !dropXObjects.isEmpty()
                        && !kept.isEmpty()
                        && kept.get(kept.size() - 1) instanceof COSName xn
                        && dropXObjects.contains(xn.getName())) {
                    kept.remove(kept.size() - 1);
                    continue;
                }

                kept.add(tok);
            } else {
                // Operands inside a dropped section never reach kept.
                if (dropDepth > 0) {
                    continue;
                }
                kept.add(tok);
            }
        }

        // Tokens are only ever removed, so equal sizes mean nothing was dropped and the original
        // content stream is left as it is.
        if (kept.size() == tokens.size()) {
            // nothing removed on this page, but still drop OC annotations
            removeOcAnnotations(page);
            return;
        }

        // The kept tokens are written into one new Flate-compressed stream, which replaces the
        // page's contents.
        PDStream newStream = new PDStream(doc);
        try (OutputStream out = newStream.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(out).writeTokens(kept);
        }
        page.setContents(newStream);

        // also drop annotations tied to a removed OC group
        removeOcAnnotations(page);
    }

    private List<Object> parseTokens(PDPage page) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(page);
        List<Object> tokens = new ArrayList<>();
        Object tok;
        while ((tok = parser.parseNextToken()) != null) {
            tokens.add(tok);
        }
        return tokens;
    }

    /**
     * True if the BDC that is about to be emitted is an /OC marked-content
     * reference pointing at a group being removed. The pending operands sit at
     * the tail of {@code kept} as: ... /OC &lt;operand&gt;.
     */
    private boolean isRemovedOcBdc(List<Object> kept, COSDictionary properties) {
        // A BDC needs two operands, a tag and a property, to be an /OC reference.
        if (kept.size() < 2) {
            return false;
        }
        Object tag = kept.get(kept.size() - 2);
        if (!(tag instanceof COSName tagName) || !"OC".equals(tagName.getName())) {
            return false;
        }
        Object propRef = kept.get(kept.size() - 1);
        COSBase resolved = null;
        // A name operand is looked up in the page's /Properties, and an inline dictionary is used
        // as is. A name with no /Properties falls to the second branch, and toDict then rejects
        // it, so the result is false.
        if (propRef instanceof COSName pn && properties != null) {
            resolved = properties.getDictionaryObject(pn);
        } else if (propRef instanceof COSBase base) {
            resolved = base;
        }
        return refersToRemovedGroup(resolved);
    }

    /**
     * True for a removed group itself, or for a membership dictionary whose /OCGs, either a single
     * dictionary or an array, lists at least one removed group. No other entry of the dictionary
     * is read.
     */
    private boolean refersToRemovedGroup(COSBase base) {
        COSDictionary d = toDict(base);
        if (d == null) {
            return false;
        }
        if (removedGroups.contains(d)) {
            return true;
        }
        COSBase ocgsEntry = d.getDictionaryObject(COSName.getPDFName("OCGs"));
        if (ocgsEntry instanceof COSDictionary single) {
            return removedGroups.contains(single);
        }
        if (ocgsEntry instanceof COSArray arr) {
            for (COSBase e : arr) {
                COSDictionary g = toDict(e);
                if (g != null && removedGroups.contains(g)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pops trailing non-operator tokens, which are the operands of the operator being dropped, and
     * stops at the previous operator or when the list is empty.
     */
    private void stripOperands(List<Object> kept) {
        while (!kept.isEmpty() && !(kept.get(kept.size() - 1) instanceof Operator)) {
            kept.remove(kept.size() - 1);
        }
    }

    /**
     * Returns the resource names of the page's own /XObject entries whose /OC refers to a removed
     * group. The result is empty when there are no resources or no XObjects.
     */
    private Set<String> collectRemovedXObjects(COSDictionary resources) {
        Set<String> names = new HashSet<>();
        if (resources == null) {
            return names;
        }
        COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
        if (xobjects == null) {
            return names;
        }
        for (COSName key : xobjects.keySet()) {
            COSDictionary xo = toDict(xobjects.getDictionaryObject(key));
            if (xo == null) {
                continue;
            }
            COSBase oc = xo.getDictionaryObject(COSName.getPDFName("OC"));
            if (oc != null && refersToRemovedGroup(oc)) {
                names.add(key.getName());
            }
        }
        return names;
    }

    /** Removes annotations tied to a removed optional content group. */
    private void removeOcAnnotations(PDPage page) {
        // Any failure is logged, and the page then keeps its annotations.
        try {
            List<PDAnnotation> annots =
                    page.getAnnotations();
            List<PDAnnotation> keep =
                    new ArrayList<>(annots.size());
            for (PDAnnotation a : annots) {
                COSBase oc = a.getCOSObject().getDictionaryObject(COSName.getPDFName("OC"));
                if (oc != null && refersToRemovedGroup(oc)) {
                    continue;
                }
                keep.add(a);
            }
            // The annotation list is replaced only when at least one annotation was filtered out.
            if (keep.size() != annots.size()) {
                page.setAnnotations(keep);
            }
        } catch (Exception e) {
            logger.logErr(e);
        }
    }

    private void pruneOcProperties(COSDictionary catalog, COSDictionary ocProps, COSArray ocgs) {
        // drop the removed groups from /OCGs
        removeRefs(ocgs);

        // drop references to them from the default configuration /D
        COSDictionary d = ocProps.getCOSDictionary(COSName.D);
        if (d != null) {
            // Each of these /D entries is pruned only when it is an array; any entry that is
            // missing or is not an array is skipped.
            for (String key : new String[]{"Order", "ON", "OFF", "Locked", "RBGroups", "AS"}) {
                COSBase entry = d.getDictionaryObject(COSName.getPDFName(key));
                if (entry instanceof COSArray arr) {
                    removeRefsDeep(arr);
                }
            }
        }

        // When no groups are left, the whole /OCProperties entry is dropped from the catalog.
        if (ocgs.size() == 0) {
            catalog.removeItem(COSName.getPDFName("OCProperties"));
        }
    }

    private void removeRefs(COSArray arr) {
        // Walking backwards lets arr.remove(i) shift only elements that have already been checked.
        for (int i = arr.size() - 1; i >= 0; i--) {
            COSDictionary g = toDict(arr.get(i));
            if (g != null && removedGroups.contains(g)) {
                arr.remove(i);
            }
        }
    }

    private void removeRefsDeep(COSArray arr) {
        for (int i = arr.size() - 1; i >= 0; i--) {
            COSBase e = arr.get(i);
            if (e instanceof COSObject o) {
                e = o.getObject();
            }
            // Nested arrays, such as those in /Order or /RBGroups, are pruned recursively and
            // removed once empty. For example, with g2 removed, [g1 [g2]] becomes [g1], while a
            // sublist that still holds a label string is kept.
            if (e instanceof COSArray sub) {
                removeRefsDeep(sub);
                if (sub.size() == 0) {
                    arr.remove(i);
                }
            } else {
                // Dictionaries that are not removed groups, such as /AS usage entries, keep their
                // place but have removed groups pruned from their own /OCGs array.
                COSDictionary g = toDict(arr.get(i));
                if (g != null) {
                    if (removedGroups.contains(g)) {
                        arr.remove(i);
                    } else {
                        // remove removed groups from a nested /OCGs array
                        COSBase inner = g.getDictionaryObject(COSName.getPDFName("OCGs"));
                        if (inner instanceof COSArray innerArr) {
                            removeRefs(innerArr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Indirect references are resolved, so membership tests compare the referenced dictionaries
     * rather than the reference wrappers.
     */
    private static COSDictionary toDict(COSBase base) {
        if (base instanceof COSObject o) {
            base = o.getObject();
        }
        return base instanceof COSDictionary d ? d : null;
    }

    private static COSArray getArray(COSDictionary dict, String key) {
        COSBase base = dict.getDictionaryObject(COSName.getPDFName(key));
        if (base instanceof COSObject o) {
            base = o.getObject();
        }
        return base instanceof COSArray a ? a : null;
    }
}
