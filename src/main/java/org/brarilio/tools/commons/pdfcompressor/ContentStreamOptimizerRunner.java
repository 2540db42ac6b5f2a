package org.brarilio.tools.commons.pdfcompressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.FilterFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.brarilio.tools.commons.misc.DecodeParms;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Drive {@link PdfContentStreamOptimizer} over a whole document: collects
 * page contents, XObject forms, Type3 glyph procedures, tiling patterns and
 * annotation appearance streams, and replaces each stream with an
 * optimised, Flate-encoded version when the result is smaller.
 *
 * <p>Optimisation failures leave the affected stream untouched.
 */
final class ContentStreamOptimizerRunner {
    private static final Logger LOG = Logger.getLogger(ContentStreamOptimizerRunner.class.getName());

    /**
     * Default limit for the decoded size of a content stream; larger
     * streams are skipped.
     */
    private static final int MAX_STREAM_BYTES = 256 * 1024 * 1024;

    private ContentStreamOptimizerRunner() {
    }

    static void run(PDDocument doc) {
        // Streams whose decoded size exceeds 256 MiB (268,435,456 bytes) are left as they are.
        run(doc, MAX_STREAM_BYTES);
    }

    /**
     * The work runs in two phases: first every page, its resources, its annotations and the
     * AcroForm /DR are walked to collect streams and ExtGState flags, and only then is anything
     * optimised. This way every stream sees the complete flag map, whatever page it came from.
     */
    static void run(PDDocument doc, int maxStreamBytes) {
        // Identity set: a stream referenced from several places is collected,
        // optimised and counted only once.
        Set<COSStream> visited = Collections.newSetFromMap(new IdentityHashMap<>());

        // Page contents are optimised with invariant promotion, reusable
        // streams (forms, patterns, glyph procedures, appearances) without.
        List<COSStream> pageContent = new ArrayList<>();
        List<COSStream> otherContent = new ArrayList<>();
        // Maps each ExtGState name (as "/Name") to whether any dictionary of
        // that name sets a line, dash, rendering-intent, flatness or font
        // parameter; duplicate names are OR-ed.
        Map<String, Boolean> gsSetsLineOrFont = new HashMap<>();

        for (PDPage page : doc.getPages()) {
            // Running out of memory while merging leaves /Contents as it is.
            try {
                // This runs before collection so that the merged single stream, not the old array
                // elements, becomes the page content that is optimised.
                mergePageContentsArray(doc, page, maxStreamBytes);
            } catch (OutOfMemoryError oom) {
                LOG.warning("Out of memory merging the /Contents array of a page; kept as it is");
            }
            // This is re-read after the merge, because a successful merge replaces /Contents with
            // a new stream.
            COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            collectPageContent(contents, visited, pageContent);

            if (page.getResources() != null) {
                // Fresh resources visit-set per walk; the global `visited`
                // keeps each stream collected once.
                Set<COSDictionary> visitedRes =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                collectResourceContentStreams(
                        page.getResources().getCOSObject(), visited, otherContent, visitedRes,
                        gsSetsLineOrFont);
            }

            try {
                for (PDAnnotation ann : page.getAnnotations()) {
                    collectAnnotationAppearances(ann, visited, otherContent, gsSetsLineOrFont);
                }
            } catch (IOException ignored) {
                // Malformed annotations list; skip without aborting.
            }
        }

        // Document-level /AcroForm /DR resources aren't reachable from any page.
        try {
            PDAcroForm af = PdfBoxAppearances.acroForm(doc);
            if (af != null && af.getDefaultResources() != null) {
                Set<COSDictionary> visitedRes =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                collectResourceContentStreams(
                        af.getDefaultResources().getCOSObject(), visited, otherContent, visitedRes,
                        gsSetsLineOrFont);
            }
        } catch (Exception ignored) {
            // Malformed /AcroForm — leave /DR unvisited.
        }

        long totalBefore = 0L;
        long totalAfter = 0L;
        int shrunkCount = 0;
        // Page-level content first, then reusable content.
        for (COSStream stream : pageContent) {
            // A null delta means the stream was skipped or failed, so it adds nothing to the
            // totals.
            long[] delta = optimizeOneContentStream(stream, true, maxStreamBytes, gsSetsLineOrFont);
            if (delta != null) {
                totalBefore += delta[0];
                totalAfter += delta[1];
                if (delta[1] < delta[0]) {
                    shrunkCount++;
                }
            }
        }
        for (COSStream stream : otherContent) {
            long[] delta = optimizeOneContentStream(stream, false, maxStreamBytes, gsSetsLineOrFont);
            if (delta != null) {
                totalBefore += delta[0];
                totalAfter += delta[1];
                if (delta[1] < delta[0]) {
                    shrunkCount++;
                }
            }
        }
        // Because bytesAfter is clamped, unchanged streams add equal amounts to both totals and
        // only shrunk streams move the percentage. For example, 1000 → 700 B logs "-30.0%".
        if (shrunkCount > 0) {
            long tb = totalBefore;
            long ta = totalAfter;
            int sh = shrunkCount;
            // The values are copied into effectively final locals so the lambda can capture them;
            // the message is only formatted when FINE is enabled.
            LOG.fine(() -> String.format(
                    "Optimized %d content streams: %d → %d B (-%.1f%%)",
                    sh, tb, ta, tb == 0 ? 0.0 : 100.0 * (tb - ta) / tb));
        }
    }

    /**
     * Optimise a single content stream in place, replacing its body with the
     * Flate-encoded optimised form if that is smaller. Skips streams larger
     * than {@code maxStreamBytes}.
     *
     * @return {@code {bytesBefore, bytesAfter}}, or {@code null} when the
     *         stream was skipped or optimisation failed. {@code bytesAfter} is
     *         clamped at {@code bytesBefore} (never reports growth).
     */
    private static long[] optimizeOneContentStream(
            COSStream stream, boolean promoteInvariants, int maxStreamBytes,
            Map<String, Boolean> gsSetsLineOrFont) {
        byte[] encoded = null;
        long beforeLength;
        long afterLength;
        try {
            byte[] before;
            try (InputStream in = stream.createInputStream()) {
                // Reading one byte past the limit tells "exactly at the limit" apart from "over
                // it" without decoding the whole stream. The sum overflows if maxStreamBytes is
                // Integer.MAX_VALUE.
                before = in.readNBytes(maxStreamBytes + 1);
            }
            if (before.length > maxStreamBytes) {
                LOG.fine("Content stream too large to optimise; kept as it is");
                return null;
            }
            // ExtGState names not found in any resources are assumed to set
            // such parameters.
            byte[] after = PdfContentStreamOptimizer.optimize(
                    before, promoteInvariants,
                    name -> gsSetsLineOrFont.getOrDefault(name, Boolean.TRUE).booleanValue());
            beforeLength = before.length;
            afterLength = after.length;
            // An equal or larger result leaves encoded null, so the stream body is not rewritten.
            if (afterLength < beforeLength) {
                // Release the decoded input before encoding the result.
                before = null;
                // Encoding uses the stream's own dictionary as parameters, so this must run before
                // /Filter and DecodeParms are changed below.
                encoded = encodeFlate(after, stream);
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Content-stream optimisation failed", e);
            return null;
        } catch (OutOfMemoryError oom) {
            // OOM is an Error, not an Exception, so it is named explicitly;
            // the stream stays untouched.
            LOG.warning("Out of memory optimising a content stream; kept as it is");
            return null;
        }
        // The stream is only modified here, after all reading and encoding has succeeded, so an
        // IOException or OOM earlier never leaves it half-written.
        if (encoded != null) {
            try {
                // The raw bytes are already Flate-encoded, so /Filter is replaced and any old
                // decode parameters are dropped so they cannot apply to the new data.
                stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
                DecodeParms.drop(stream);
                try (OutputStream os = stream.createRawOutputStream()) {
                    os.write(encoded);
                }
            } catch (IOException e) {
                // A failure at this point may leave the stream partly changed, so it is rethrown
                // rather than skipped like read failures.
                throw new UncheckedIOException("Cannot write the optimised content stream", e);
            }
        }
        // The comparison is on decoded lengths (before vs. optimised), not on the encoded sizes
        // that end up stored.
        return new long[]{beforeLength, Math.min(afterLength, beforeLength)};
    }

    /**
     * {@code /FlateDecode}-encode the bytes through stock PDFBox, using the
     * stream's parameters.
     */
    private static byte[] encodeFlate(byte[] data, COSStream stream) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // The final argument is a filter index; 0 refers to the first (and only) filter in use
        // here.
        FilterFactory.INSTANCE.getFilter(COSName.FLATE_DECODE)
                .encode(new ByteArrayInputStream(data), encoded, stream, 0);
        return encoded.toByteArray();
    }

    /**
     * Merge a page with a multi-stream {@code /Contents} array into one
     * Flate-encoded stream.
     *
     * <p>Leaves the page untouched if any element of the array is not a
     * {@code COSStream}, a stream cannot be read, or the merged content
     * exceeds {@code maxStreamBytes}.
     */
    private static void mergePageContentsArray(PDDocument doc, PDPage page, int maxStreamBytes) {
        COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        // A single stream, or an array with fewer than two elements, has nothing to merge.
        if (!(contents instanceof COSArray arr) || arr.size() < 2) {
            return;
        }
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        for (int i = 0; i < arr.size(); i++) {
            COSBase element = arr.getObject(i);
            // Returning before the write below leaves the page exactly as it was; the partial
            // buffer is simply discarded.
            if (!(element instanceof COSStream stream)) {
                return;
            }
            try (InputStream in = stream.createInputStream()) {
                byte[] data = in.readAllBytes();
                merged.write(data);
                // Force a delimiter so operators at stream boundaries cannot
                // run together.
                if (data.length == 0 || data[data.length - 1] != '\n') {
                    merged.write('\n');
                }
                // This check runs after each element, so the buffer can exceed the limit by at
                // most one stream before giving up.
                if (merged.size() > maxStreamBytes) {
                    LOG.fine("Page content too large to merge; kept as it is");
                    return;
                }
            } catch (IOException ex) {
                return;
            }
        }
        // The new stream replaces the array itself; the old element streams are no longer
        // referenced by this page.
        COSStream mergedStream = doc.getDocument().createCOSStream();
        try (OutputStream os = mergedStream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(merged.toByteArray());
        } catch (IOException ex) {
            return;
        }
        page.getCOSObject().setItem(COSName.CONTENTS, mergedStream);
    }

    /**
     * Collect a page's top-level content streams.
     */
    private static void collectPageContent(
                COSBase contents, Set<COSStream> visited, List<COSStream> out) {
        if (contents instanceof COSStream stream) {
            if (visited.add(stream)) {
                out.add(stream);
            }
        } else if (contents instanceof COSArray arr) {
            for (int i = 0; i < arr.size(); i++) {
                COSBase element = arr.getObject(i);
                // Non-stream elements are skipped here, whereas the merge gives up on them
                // entirely.
                if (element instanceof COSStream elementStream && visited.add(elementStream)) {
                    out.add(elementStream);
                }
            }
        }
    }

    /**
     * ExtGState keys that set a line, dash, rendering-intent, flatness or
     * font parameter.
     */
    private static final COSName[] LINE_OR_FONT_KEYS = {
            COSName.LW, COSName.LC, COSName.LJ, COSName.ML, COSName.D,
            COSName.RI, COSName.getPDFName("FL"), COSName.FONT
    };

    private static void collectExtGStates(
            COSBase resources, Map<String, Boolean> gsSetsLineOrFont) {
        // Null or non-dictionary resources, which happen with appearance streams, are ignored.
        if (!(resources instanceof COSDictionary resourceDict)) {
            return;
        }
        COSBase extG = resourceDict.getDictionaryObject(COSName.EXT_G_STATE);
        if (!(extG instanceof COSDictionary extGStates)) {
            return;
        }
        // Iteration is over a copy of the key set, so a lazily resolved dictionary cannot change
        // it while looping.
        for (COSName name : new ArrayList<>(extGStates.keySet())) {
            // Entries that are not dictionaries count as setting such parameters.
            boolean sets = true;
            COSBase value = extGStates.getDictionaryObject(name);
            if (value instanceof COSDictionary gsDict) {
                sets = false;
                for (COSName key : LINE_OR_FONT_KEYS) {
                    // These flags are presence checks only; the values of the keys are never
                    // inspected.
                    sets |= gsDict.containsKey(key);
                }
            }
            // Keyed by `/Name` exactly as the optimiser's gs operands carry
            // it; duplicate names across the document's ExtGState
            // dictionaries are OR-ed.
            gsSetsLineOrFont.merge(
                    "/" + name.getName(), sets, Boolean::logicalOr);
        }
    }

    /**
     * Walk one resources-dictionary scope, collecting XObject form streams,
     * Type3 font {@code /CharProcs} and tiling patterns into {@code out} and
     * recording its ExtGStates. Nested {@code /Resources} recurse with the
     * same {@code visitedRes} set, so resources that reference each other
     * in a cycle do not loop here.
     */
    private static void collectResourceContentStreams(
            COSDictionary resources, Set<COSStream> visited, List<COSStream> out,
            Set<COSDictionary> visitedRes, Map<String, Boolean> gsSetsLineOrFont) {
        // Each resources dictionary is walked once per top-level walk, which also stops cycles
        // such as a form whose /Resources contains itself.
        if (resources == null || !visitedRes.add(resources)) {
            return;
        }
        collectExtGStates(resources, gsSetsLineOrFont);
        COSBase xobj = resources.getDictionaryObject(COSName.XOBJECT);
        if (xobj instanceof COSDictionary xobjDict) {
            for (COSName name : new ArrayList<>(xobjDict.keySet())) {
                COSBase value = xobjDict.getDictionaryObject(name);
                if (!(value instanceof COSStream formStream)) {
                    continue;
                }
                COSName subtype = formStream.getCOSName(COSName.SUBTYPE);
                if (!COSName.FORM.equals(subtype)) {
                    continue; // /Image /PS etc. — not a content stream
                }
                // A form already collected elsewhere is still recursed into, because its resources
                // may be new to this walk's visitedRes.
                if (visited.add(formStream)) {
                    out.add(formStream);
                }
                // Forms can carry their own /Resources sub-scope; recurse.
                COSBase nested = formStream.getDictionaryObject(COSName.RESOURCES);
                if (nested instanceof COSDictionary nestedResources) {
                    collectResourceContentStreams(nestedResources, visited, out, visitedRes,
                            gsSetsLineOrFont);
                }
            }
        }
        // Type3 fonts host their glyph procedures as content streams in
        // /CharProcs; the font's own /Resources sub-scope recurses as well.
        COSBase fontDict = resources.getDictionaryObject(COSName.FONT);
        if (fontDict instanceof COSDictionary fonts) {
            for (COSName name : new ArrayList<>(fonts.keySet())) {
                COSBase value = fonts.getDictionaryObject(name);
                if (!(value instanceof COSDictionary font)
                        || !"Type3".equals(font.getNameAsString(COSName.SUBTYPE))) {
                    continue;
                }
                COSBase charProcs = font.getDictionaryObject(COSName.getPDFName("CharProcs"));
                if (charProcs instanceof COSDictionary charProcDict) {
                    for (COSName charProcName : new ArrayList<>(charProcDict.keySet())) {
                        COSBase charProcValue = charProcDict.getDictionaryObject(charProcName);
                        if (charProcValue instanceof COSStream charProc
                                && visited.add(charProc)) {
                            out.add(charProc);
                        }
                    }
                }
                COSBase type3Res = font.getDictionaryObject(COSName.RESOURCES);
                if (type3Res instanceof COSDictionary type3rd) {
                    collectResourceContentStreams(type3rd, visited, out, visitedRes,
                            gsSetsLineOrFont);
                }
            }
        }
        // Tiling patterns (PatternType 1) carry their own content stream;
        // their /Resources sub-scope recurses like a form's.
        COSBase patterns = resources.getDictionaryObject(COSName.PATTERN);
        if (patterns instanceof COSDictionary patternDict) {
            for (COSName name : new ArrayList<>(patternDict.keySet())) {
                COSBase value = patternDict.getDictionaryObject(name);
                if (!(value instanceof COSStream pattern)
                        || pattern.getInt(COSName.getPDFName("PatternType"), -1) != 1) {
                    continue;
                }
                if (visited.add(pattern)) {
                    out.add(pattern);
                }
                COSBase nested = pattern.getDictionaryObject(COSName.RESOURCES);
                if (nested instanceof COSDictionary nestedResources) {
                    collectResourceContentStreams(nestedResources, visited, out, visitedRes,
                            gsSetsLineOrFont);
                }
            }
        }
    }

    private static void collectAnnotationAppearances(
            PDAnnotation ann, Set<COSStream> visited, List<COSStream> out,
            Map<String, Boolean> gsSetsLineOrFont) {
        PDAppearanceDictionary ap = ann.getAppearance();
        if (ap == null) {
            return;
        }
        for (PDAppearanceEntry entry : new PDAppearanceEntry[]{
                ap.getNormalAppearance(), ap.getRolloverAppearance(), ap.getDownAppearance()}) {
            if (entry == null) {
                continue;
            }
            if (entry.isStream()) {
                PDAppearanceStream apStr = entry.getAppearanceStream();
                if (apStr != null) {
                    COSStream stream = apStr.getCOSObject();
                    if (visited.add(stream)) {
                        out.add(stream);
                    }
                    // AP streams carry their own /Resources with /ExtGState.
                    collectExtGStates(stream.getDictionaryObject(COSName.RESOURCES), gsSetsLineOrFont);
                }
            } else if (entry.isSubDictionary()) {
                // State sub-dictionary (checkbox/radio): each value is an AP stream.
                for (PDAppearanceStream apStr : entry.getSubDictionary().values()) {
                    if (apStr != null) {
                        COSStream stream = apStr.getCOSObject();
                        if (visited.add(stream)) {
                            out.add(stream);
                        }
                        collectExtGStates(stream.getDictionaryObject(COSName.RESOURCES), gsSetsLineOrFont);
                    }
                }
            }
        }
    }
}
