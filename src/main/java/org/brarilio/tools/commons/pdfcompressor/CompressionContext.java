package org.brarilio.tools.commons.pdfcompressor;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.brarilio.tools.commons.misc.XmpBloatRepair;

final class CompressionContext {
    final PDDocument doc;

    /** Image sizes per COS identity. */
    final Map<COSBase, Size> imageSizes = new IdentityHashMap<>();

    /** Per-container analysis, keyed by container COS. */
    final Map<COSBase, ContainerAnalysis> containerAnalyses = new IdentityHashMap<>();

    /** Per-font glyph data, keyed by the font dictionary. */
    final Map<COSDictionary, FontGlyphData> fontGlyphData = new LinkedHashMap<>();

    /** @return the glyph data of a font, or {@code null} */
    FontGlyphData glyphData(PDFont font) {
        // The lookup is keyed by the font's own COS dictionary, so a font wrapper that is not
        // registered yields null.
        return font == null ? null : fontGlyphData.get(font.getCOSObject());
    }

    /** Idempotence guards: shared image dicts / form XObjects are processed once. */
    final Set<COSBase> processedImages = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<COSBase> processedForms = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Analysed appearances, streams considered optimal, merged font base names. */
    final Set<COSBase> analysedAppearances = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<COSStream> optimalStreams = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<String> mergedFontBaseNames = new HashSet<>();

    /** 0-based index of the page being processed (-1 outside). */
    int pageIndex = -1;

    /** Progress callback (null = no callbacks). */
    Consumer<String> progress;

    /** PDF/A part 1-3 detected from the document's XMP metadata when conformance
     *  is to be preserved, else 0. */
    final int pdfAPart;

    CompressionContext(PDDocument doc, boolean preservePdfAConformance) {
        this.doc = doc;
        // When conformance is not preserved, the metadata is never read and the part is 0.
        this.pdfAPart = preservePdfAConformance ? detectPdfAPart(doc) : 0;
    }

    /** PDF/A part (1/2/3) from the document's XMP {@code pdfaid:part}, or 0.
     *  Any failure while reading the metadata yields 0. */
    private static int detectPdfAPart(PDDocument doc) {
        try {
            int part = XmpBloatRepair.scanPdfAId(doc.getDocumentCatalog().getMetadata()).part;
            // Only parts 1 to 3 are accepted. Any other value counts as no PDF/A.
            return part >= 1 && part <= 3 ? part : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
