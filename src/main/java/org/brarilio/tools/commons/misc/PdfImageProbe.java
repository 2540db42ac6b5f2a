package org.brarilio.tools.commons.misc;

import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;

/**
 * Looks for an image in a document that a resample or a recompression could shrink, in page
 * resources, nested forms, tiling patterns and annotation appearances.
 */
public final class PdfImageProbe {
    /**
     * Smallest pixel count for an image to count.
     */
    public static final long MIN_PIXELS = 16384;

    /**
     * Bounds recursion through nested forms whose chains do not repeat but run very deep.
     */
    private static final int MAX_DEPTH = 30;

    private static final COSName PATTERN_TYPE = COSName.getPDFName("PatternType");

    /**
     * Streams already visited, so shared objects are scanned once and reference cycles end.
     */
    private final Set<COSBase> seen = new HashSet<>();

    private PdfImageProbe() {
    }

    public static boolean hasCompressibleImages(PDDocument doc) {
        return new PdfImageProbe().scanDocument(doc);
    }

    private boolean scanDocument(PDDocument doc) {
        for (PDPage page : doc.getPages()) {
            PDResources res = page.getResources();
            // Page resources start at depth 0; each form, pattern or appearance adds one.
            if (res != null && scanResources(res.getCOSObject(), 0)) {
                return true;
            }
            // Annotations are scanned even when the page has no resources.
            if (scanAnnotations(page.getCOSObject().getCOSArray(COSName.ANNOTS))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the normal, rollover and down appearance streams of each annotation.
     */
    private boolean scanAnnotations(COSArray annots) {
        if (annots == null) {
            return false;
        }
        for (int i = 0; i < annots.size(); i++) {
            if (!(annots.getObject(i) instanceof COSDictionary annot)
                    || !(annot.getDictionaryObject(COSName.AP) instanceof COSDictionary ap)) {
                continue;
            }
            for (COSName kind : new COSName[]{COSName.N, COSName.R, COSName.D}) {
                COSBase entry = ap.getDictionaryObject(kind);
                if (entry instanceof COSStream form) {
                    if (scanForm(form, 0)) {
                        return true;
                    }
                } else if (entry instanceof COSDictionary states) {
                    // one stream per appearance state
                    for (COSName state : states.keySet()) {
                        if (states.getDictionaryObject(state) instanceof COSStream stateForm
                                && scanForm(stateForm, 0)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean scanForm(COSStream form, int depth) {
        // A stream already seen returns false, so the first visit alone decides and cycles end.
        return seen.add(form) && scanResources(form.getCOSDictionary(COSName.RESOURCES), depth + 1);
    }

    /**
     * Scans image and form XObjects and tiling patterns, down to {@link #MAX_DEPTH} nested forms.
     */
    private boolean scanResources(COSDictionary res, int depth) {
        if (res == null || depth > MAX_DEPTH) {
            return false;
        }
        COSDictionary xobjects = res.getCOSDictionary(COSName.XOBJECT);
        if (xobjects != null) {
            for (COSName name : xobjects.keySet()) {
                if (!(xobjects.getDictionaryObject(name) instanceof COSStream x)) {
                    continue;
                }
                COSName subtype = x.getCOSName(COSName.SUBTYPE);
                if (COSName.IMAGE.equals(subtype)) {
                    // A shared image already judged is skipped, which is fine because a true
                    // result ends the whole scan.
                    if (seen.add(x) && counts(x)) {
                        return true;
                    }
                } else if (COSName.FORM.equals(subtype)) {
                    if (scanForm(x, depth)) {
                        return true;
                    }
                }
            }
        }

        COSDictionary patterns = res.getCOSDictionary(COSName.PATTERN);
        if (patterns != null) {
            for (COSName name : patterns.keySet()) {
                if (patterns.getDictionaryObject(name) instanceof COSStream tiling
                        && tiling.getInt(PATTERN_TYPE) == 1 && scanForm(tiling, depth)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether an image has at least {@link #MIN_PIXELS} pixels and is neither an image mask nor
     * CCITT or JBIG2 encoded.
     */
    static boolean counts(COSDictionary image) {
        // Reads the full key or its inline-image abbreviation, so dictionaries in either form are
        // handled.
        if (image.getBoolean(COSName.IMAGE_MASK, COSName.IM, false)) {
            return false;
        }
        // negative sizes count as zero
        long pixels = Math.max(0, image.getInt(COSName.WIDTH, COSName.W, 0))
                * (long) Math.max(0, image.getInt(COSName.HEIGHT, COSName.H, 0));
        if (pixels < MIN_PIXELS) {
            return false;
        }
        COSBase filter = image.getDictionaryObject(COSName.FILTER, COSName.F);
        if (filter instanceof COSArray filters && filters.size() > 0) {
            // With a filter chain only the first filter is checked.
            filter = filters.getObject(0);
        }
        // CCITT and JBIG2 images are left out of the count.
        return !COSName.CCITTFAX_DECODE.equals(filter) && !COSName.JBIG2_DECODE.equals(filter);
    }
}
