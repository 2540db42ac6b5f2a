package org.brarilio.tools.commons.pdfcompressor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Analysis result of a container (page or form XObject).
 *
 * @param imageSizes contained image XObjects → sizes
 * @param referencedXObjectNames referenced XObject names, or {@code null} if unknown
 * @param referencedFontNames referenced font names, or {@code null} if unknown
 * @param fontGlyphData per-font glyph data
 */
record ContainerAnalysis(
        Map<COSBase, Size> imageSizes,
        Set<String> referencedXObjectNames,
        Set<String> referencedFontNames,
        Map<PDFont, FontGlyphData> fontGlyphData) {

    /** Analysis with unknown references. */
    static final ContainerAnalysis UNKNOWN = new ContainerAnalysis(
            new IdentityHashMap<>(), null, null, new HashMap<>());

    /** Combines two analyses; if either side has unknown references, the result is {@link #UNKNOWN}. */
    ContainerAnalysis merge(ContainerAnalysis other) {
        Map<COSBase, Size> mergedImages = new IdentityHashMap<>(imageSizes);
        // Images are merged before the unknown check, yet that work is discarded when the result
        // is UNKNOWN.
        other.imageSizes.forEach((k, v) -> mergedImages.merge(k, v, Size::merge));
        if (referencedXObjectNames == null || other.referencedXObjectNames == null) {
            // Unknown references spread upward: an unknown side makes the whole merge unknown,
            // since a known subset could drop needed names.
            return UNKNOWN;
        }
        Set<String> mergedXObj = new HashSet<>(referencedXObjectNames);
        mergedXObj.addAll(other.referencedXObjectNames);
        Set<String> mergedFonts = new HashSet<>(referencedFontNames);
        mergedFonts.addAll(other.referencedFontNames);
        Map<PDFont, FontGlyphData> mergedGlyphs = new HashMap<>(fontGlyphData);
        other.fontGlyphData.forEach((font, data) ->
                mergedGlyphs.computeIfAbsent(font, k -> new FontGlyphData()).merge(data));
        return new ContainerAnalysis(mergedImages, mergedXObj, mergedFonts, mergedGlyphs);
    }
}
