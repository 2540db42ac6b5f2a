package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;

/**
 * Destructively flattens optional content (PDF layers / OCGs): content and annotations assigned to
 * an OFF layer are deleted, the OCG/OCMD entries are removed from the {@code /Properties}
 * resources, and {@code /OCProperties} is removed from the catalog.
 *
 * <p>Visibility is evaluated against {@code /OCProperties /D} (base state, {@code ON} and
 * {@code OFF} lists, and for {@code /OCMD}: {@code P} policy plus the {@code OCGs} members, or the
 * {@code VE} expression tree when present). Page, form and annotation appearance content streams
 * are rewritten: invisible {@code /OC … BDC … EMC} blocks are removed, the markers of visible ones
 * are stripped, and {@code Do} on invisible layer-gated XObjects is dropped.</p>
 */
public class PdfLayerFlattener {

    private static final COSName OC = COSName.getPDFName("OC");
    private static final COSName OCGS = COSName.getPDFName("OCGs");
    private static final COSName OCG = COSName.getPDFName("OCG");
    private static final COSName OCMD = COSName.getPDFName("OCMD");
    private static final COSName OC_PROPERTIES = COSName.getPDFName("OCProperties");
    private static final COSName PROPERTIES = COSName.getPDFName("Properties");

    private final PDDocument doc;
    /**
     * Identity keys are used because optional content groups are compared as the same object,
     * never by equal content.
     */
    private final Map<COSDictionary, Boolean> groupOn = new IdentityHashMap<>();
    private boolean baseOn = true;
    private final Set<COSStream> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<COSDictionary> cleanedResources = Collections.newSetFromMap(new IdentityHashMap<>());
    private Logger logger = new StreamLogger();

    public PdfLayerFlattener(PDDocument doc) {
        this.doc = doc;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public static boolean hasLayers(PDDocument doc) {
        return doc.getDocumentCatalog().getCOSObject().getDictionaryObject(OC_PROPERTIES) instanceof COSDictionary;
    }

    /**
     * Rewrites pages, drops invisible annotations, flattens form content, and drops
     * {@code /OCProperties}.
     *
     * @return true if {@code /OCProperties} was present and processed
     */
    public boolean flatten() throws IOException {
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        if (catalog.getDictionaryObject(OC_PROPERTIES) instanceof COSDictionary ocProps) {
            readDefaultConfig(ocProps);

            for (PDPage page : doc.getPages()) {
                try {
                    COSDictionary resources = page.getResources() != null ? page.getResources().getCOSObject() : null;

                    // rewrite page content stream, eliding invisible BDC blocks and Do operands
                    List<Object> tokens = new PDFStreamParser(page).parse();
                    List<Object> kept = rewrite(tokens, resources);
                    if (kept != null) {
                        PDStream newStream = new PDStream(doc);
                        try (OutputStream out = newStream.createOutputStream(COSName.FLATE_DECODE)) {
                            new ContentStreamWriter(out).writeTokens(kept);
                        }
                        page.setContents(newStream);
                    }

                    cleanResources(resources);
                    processAnnotations(page, resources);
                } catch (Exception e) { // NOSONAR one broken page must not abort the whole flatten
                    logger.logErr(e);
                }
            }
            // Only now, since later pages and forms may share (or inherit) the same resources.
            cleanedResources.forEach(this::removeLayerProperties);
            catalog.removeItem(OC_PROPERTIES);
            return true;
        }
        return false;
    }

    private void readDefaultConfig(COSDictionary ocProps) {
        COSDictionary d = toDict(ocProps.getDictionaryObject(COSName.D));
        if (d == null) {
            return;
        }
        // Only an explicit /BaseState /OFF turns groups off by default; a missing entry or
        // /Unchanged leaves them on.
        baseOn = !"OFF".equals(d.getNameAsString(COSName.getPDFName("BaseState")));
        if (d.getDictionaryObject(COSName.getPDFName("ON")) instanceof COSArray on) {
            for (COSBase e : on) {
                COSDictionary g = toDict(e);
                if (g != null) {
                    groupOn.put(g, true);
                }
            }
        }
        // OFF is read after ON, so a group listed in both ends up off.
        if (d.getDictionaryObject(COSName.getPDFName("OFF")) instanceof COSArray off) {
            for (COSBase e : off) {
                COSDictionary g = toDict(e);
                if (g != null) {
                    groupOn.put(g, false);
                }
            }
        }
    }

    private boolean isGroupOn(COSDictionary g) {
        Boolean on = groupOn.get(g);
        return on != null ? on : baseOn;
    }

    boolean isVisible(COSBase oc) {
        COSDictionary d = toDict(oc);
        if (d == null) {
            // An entry that cannot be resolved is left visible, so unreadable data is never
            // deleted.
            return true; // malformed OC entry — leave visible
        }
        COSName type = d.getCOSName(COSName.TYPE);

        if (OCMD.equals(type)) {
            COSBase ve = d.getDictionaryObject(COSName.getPDFName("VE"));
            if (ve instanceof COSArray expr) {
                // When /VE is present it takes precedence, and /OCGs and /P are ignored.
                return evaluate(expr, 0);
            }
            List<Boolean> states = new ArrayList<>();
            COSBase ocgs = d.getDictionaryObject(OCGS);
            if (ocgs instanceof COSArray arr) {
                for (COSBase e : arr) {
                    COSDictionary g = toDict(e);
                    if (g != null) {
                        states.add(isGroupOn(g));
                    }
                }
            } else if (toDict(ocgs) != null) {
                states.add(isGroupOn(toDict(ocgs)));
            }
            // An OCMD with no resolvable groups is treated as visible.
            if (states.isEmpty()) {
                return true;
            }
            String p = d.getNameAsString(COSName.P);
            boolean anyOn = states.contains(true);
            boolean anyOff = states.contains(false);
            if ("AllOn".equals(p)) {
                return !anyOff;
            }
            if ("AnyOff".equals(p)) {
                return anyOff;
            }
            if ("AllOff".equals(p)) {
                return !anyOn;
            }
            // Any /P value other than the three named above is evaluated as AnyOn.
            return anyOn; // AnyOn is the default policy
        }
        // A dictionary with /Name but no /Type is still taken to be a group.
        if (OCG.equals(type) || d.containsKey(COSName.NAME)) {
            return isGroupOn(d);
        }
        return true; // unknown reference — leave visible
    }

    private boolean evaluate(COSArray expr, int depth) {
        // A depth limit of 20 stops cyclic or very deep expressions; beyond it the subexpression
        // counts as visible.
        if (expr.size() == 0 || depth > 20) {
            return true;
        }
        // A non-name operator gives the empty string, which the default branch evaluates as And.
        String op = expr.getObject(0) instanceof COSName n ? n.getName() : "";
        List<Boolean> values = new ArrayList<>();
        for (int i = 1; i < expr.size(); i++) {
            COSBase e = expr.getObject(i);
            if (e instanceof COSArray sub) {
                values.add(evaluate(sub, depth + 1));
            } else if (toDict(e) != null) {
                values.add(isGroupOn(toDict(e)));
            }
        }
        if (values.isEmpty()) {
            return true;
        }
        return switch (op) {
            // Not uses only its first operand; any further operands are ignored.
            case "Not" -> !values.get(0);
            case "Or" -> values.contains(true);
            default -> !values.contains(false); // And
        };
    }

    // ---------- content stream rewriting ----------

    /**
     * Returns the tokens with invisible {@code /OC name BDC … EMC} blocks and {@code Do} on
     * invisible layer-gated XObjects removed, or {@code null} if nothing changed.
     */
    private List<Object> rewrite(List<Object> tokens, COSDictionary resources) throws IOException {
        COSDictionary properties = resources != null ? toDict(resources.getDictionaryObject(PROPERTIES)) : null;
        COSDictionary xobjects = resources != null ? toDict(resources.getDictionaryObject(COSName.XOBJECT)) : null;
        Map<String, Boolean> xobjectVisible = new HashMap<>();
        boolean changed = false;

        List<Object> kept = new ArrayList<>(tokens.size());
        // Each BDC or BMC pushes exactly one marker, so its EMC knows whether it is written out or
        // dropped along with its stripped BDC.
        Deque<Integer> markers = new ArrayDeque<>(); // 0 = kept marked-content block, 1 = visible OC block whose BDC was stripped
        int dropDepth = 0;

        for (Object tok : tokens) {
            if (tok instanceof Operator op) {
                String name = op.getName();

                // Every operator and operand in a cut block is discarded, and nested BDC/BMC and
                // EMC pairs are counted so the cut stops at the matching EMC.
                if (dropDepth > 0) { // inside an invisible block: track nesting only
                    if ("BDC".equals(name) || "BMC".equals(name)) {
                        dropDepth++;
                    } else if ("EMC".equals(name)) {
                        dropDepth--;
                    }
                    continue;
                }

                // /OC name BDC → strip the markers; cut the whole block if invisible
                if ("BDC".equals(name) && kept.size() >= 2
                        && kept.get(kept.size() - 2) instanceof COSName tag && "OC".equals(tag.getName())) {
                    Object ref = kept.get(kept.size() - 1);
                    // The property may be a name looked up in /Properties or an inline dictionary;
                    // anything else becomes null, which isVisible treats as visible.
                    COSBase oc = ref instanceof COSName pn && properties != null ? properties.getDictionaryObject(pn)
                            : ref instanceof COSBase b ? b : null;
                    // The /OC tag and its operand were already kept before BDC was seen, so both
                    // are taken back out here.
                    kept.remove(kept.size() - 1);
                    kept.remove(kept.size() - 1);
                    changed = true;
                    if (!isVisible(oc)) {
                        dropDepth = 1;
                    } else {
                        markers.push(1); // visible OC block: drop only this EMC later
                    }
                    continue;
                }

                if ("BDC".equals(name) || "BMC".equals(name)) {
                    markers.push(0);
                    kept.add(tok);
                } else if ("EMC".equals(name) && !markers.isEmpty()) {
                    if (markers.pop() == 1) {
                        continue;
                    }
                    kept.add(tok);
                } else if ("Do".equals(name) && xobjects != null && !kept.isEmpty()
                        && kept.get(kept.size() - 1) instanceof COSName xn) {
                    // Visibility is cached per resource name within one stream, so a repeated Do
                    // evaluates and rewrites the XObject only once.
                    Boolean visible = xobjectVisible.get(xn.getName());
                    if (visible == null) {
                        visible = processXObject(xobjects.getDictionaryObject(xn), resources);
                        xobjectVisible.put(xn.getName(), visible);
                    }
                    if (!visible) {
                        // The Do operand is removed together with its operator, leaving no stray
                        // name in the stream.
                        kept.remove(kept.size() - 1);
                        changed = true;
                        continue;
                    }
                    kept.add(tok);
                } else {
                    kept.add(tok);
                }
            } else if (dropDepth == 0) {
                kept.add(tok);
            }
        }
        // Null means no change, so callers leave the original stream untouched and avoid
        // re-encoding it.
        return changed ? kept : null;
    }

    /** Returns whether the XObject is visible; processes Form XObject content as a side effect. */
    private boolean processXObject(COSBase xobject, COSDictionary parentResources) {
        if (!(xobject instanceof COSStream stream)) {
            return true; // not an XObject stream — leave it untouched
        }
        COSBase oc = stream.getDictionaryObject(OC);
        if (oc != null) { // layer-gated XObject
            if (!isVisible(oc)) {
                return false; // Do is elided
            }
            // /OC is removed from a visible XObject, because /OCProperties is deleted afterwards.
            stream.removeItem(OC);
        }
        if (COSName.FORM.equals(stream.getCOSName(COSName.SUBTYPE))) {
            processForm(stream, parentResources);
        }
        return true;
    }

    private void processForm(COSStream form, COSDictionary parentResources) {
        // A form is rewritten only once even when it is shared by several pages or refers back to
        // itself.
        if (!visitedForms.add(form)) {
            return; // shared or recursive form — already processed
        }
        try {
            // a form's own /Resources replace (not extend) the page's for lookups inside it
            COSDictionary resources = toDict(form.getDictionaryObject(COSName.RESOURCES));
            if (resources == null) {
                resources = parentResources;
            }
            byte[] data;
            try (InputStream in = form.createInputStream()) {
                data = in.readAllBytes();
            }
            List<Object> kept = rewrite(new PDFStreamParser(data).parse(), resources);
            if (kept != null) {
                // The rewritten tokens are buffered first because the output stream overwrites the
                // data the form was read from.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                new ContentStreamWriter(buf).writeTokens(kept);
                try (OutputStream out = form.createOutputStream(COSName.FLATE_DECODE)) {
                    out.write(buf.toByteArray());
                }
            }
            cleanResources(resources);
        } catch (Exception e) { // NOSONAR one broken form must not abort the whole flatten
            logger.logErr(e);
        }
    }

    // ---------- annotations ----------

    /**
     * Drops annotations whose {@code /OC} is invisible and flattens optional content in the
     * appearance streams of the remaining ones.
     */
    private void processAnnotations(PDPage page, COSDictionary pageResources) {
        try {
            List<PDAnnotation> annots = page.getAnnotations();
            List<PDAnnotation> keep = new ArrayList<>(annots.size());
            for (PDAnnotation a : annots) {
                COSDictionary ad = a.getCOSObject();
                COSBase oc = ad.getDictionaryObject(OC);
                if (oc != null) {
                    if (!isVisible(oc)) {
                        // Annotations whose layer is off are dropped entirely, not just hidden.
                        continue; // drop annotation whose OC is OFF
                    }
                    ad.removeItem(OC);
                }
                if (ad.getDictionaryObject(COSName.AP) instanceof COSDictionary ap) {
                    for (COSName key : ap.keySet()) {
                        COSBase v = ap.getDictionaryObject(key);
                        // /AP entries are either a single stream or a dictionary of per-state
                        // streams such as /On and /Off; both are rewritten.
                        if (v instanceof COSStream s) {
                            processForm(s, pageResources);
                        } else if (v instanceof COSDictionary states) {
                            for (COSName st : states.keySet()) {
                                if (states.getDictionaryObject(st) instanceof COSStream s) {
                                    processForm(s, pageResources);
                                }
                            }
                        }
                    }
                }
                keep.add(a);
            }
            // The annotation list is only replaced when something was dropped.
            if (keep.size() != annots.size()) {
                page.setAnnotations(keep);
            }
        } catch (Exception e) { // NOSONAR one broken page must not abort the whole flatten
            logger.logErr(e);
        }
    }

    // ---------- resources ----------

    private void cleanResources(COSDictionary resources) {
        if (resources != null) {
            cleanedResources.add(resources);
        }
    }

    private void removeLayerProperties(COSDictionary resources) {
        COSDictionary properties = toDict(resources.getDictionaryObject(PROPERTIES));
        if (properties == null) {
            return;
        }
        // The keys are copied first because entries are removed while iterating.
        for (COSName key : new ArrayList<>(properties.keySet())) {
            COSDictionary p = toDict(properties.getDictionaryObject(key));
            if (p != null && (OCG.equals(p.getCOSName(COSName.TYPE)) || OCMD.equals(p.getCOSName(COSName.TYPE)))) {
                properties.removeItem(key);
            }
        }
        // An emptied /Properties is removed, so no empty dictionary is left behind.
        if (properties.size() == 0) {
            resources.removeItem(PROPERTIES);
        }
    }

    private static COSDictionary toDict(COSBase base) {
        // Only one level of indirection is resolved here.
        if (base instanceof COSObject o) {
            base = o.getObject();
        }
        return base instanceof COSDictionary d ? d : null;
    }
}
