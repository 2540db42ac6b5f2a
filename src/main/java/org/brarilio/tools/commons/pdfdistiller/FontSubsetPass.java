package org.brarilio.tools.commons.pdfdistiller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.brarilio.tools.commons.pdfcompressor.CustomCmapSubsetter;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * TTF SUBSET pass: analyses rendering operators to find used glyphs and
 * replaces embedded TrueType fonts (FontFile2) with subset versions.
 *
 * <h3>CAPABILITIES</h3>
 * <ul>
 *   <li>Simple TrueType fonts</li>
 *   <li>CIDFont Identity-H/V, with or without an explicit CIDToGIDMap stream</li>
 *   <li>BaseFont/FontName rename with a six-letter subset prefix</li>
 *   <li>ToUnicode CMap rebuild</li>
 *   <li>Type0 and TrueType wrappers sharing one embedded font file</li>
 *   <li>Glyphs used in annotation appearance streams</li>
 * </ul>
 *
 * <h3>NOT CAPABLE</h3>
 * <ul>
 *   <li>CFF/OpenType (FontFile3) and Type1 (FontFile) fonts</li>
 *   <li>Type0 fonts with a non-Identity encoding</li>
 * </ul>
 *
 * <h3>SAFEGUARDS</h3>
 * <ul>
 *   <li>Fonts whose OS/2 fsType forbids subsetting (bit 8) are skipped.</li>
 *   <li>Font files used by appearance streams of editable form fields are not subset.</li>
 *   <li>AcroForm.DR fonts are only collected when {@code subsetAcroFormDR} is set or
 *       no form field can produce new glyphs.</li>
 * </ul>
 */
class FontSubsetPass implements Pass {

    private static final Logger LOG = Logger.getLogger(FontSubsetPass.class.getName());

    /**
     * When false, fonts already carrying the six-letter subset prefix (in BaseFont
     * or FontDescriptor/FontName) are left untouched.
     */
    private final boolean resubsetFonts;

    /**
     * When true, AcroForm.DR fonts are collected for subsetting even when the
     * form safety check fails.
     */
    private final boolean subsetAcroFormDR;

    private static final boolean flattenForm = false;

    private static final boolean stripAnnotations = false;

    private PDDocument currentDoc;
    /** Per-doc: font → merged glyph data across all pages. */
    private Map<PDFont, FontGlyphData> currentFontGlyphData;
    /** Maps old GID → new GID per rewritten FontFile2 stream. */
    private Map<COSStream, Map<Integer, Integer>> oldToNewGidByFontFile = new java.util.IdentityHashMap<>();
    /** Base names for which the subset name keeps the full original font name. */
    private Set<String> mergedFontBaseNames;
    /** Font dictionaries referenced from Tiling Pattern or SMask Group /Resources.
     *  Populated once per run. */
    private Set<COSBase> fontsOutsideAnalysis;

    FontSubsetPass() { this(true, false); }

    FontSubsetPass(boolean resubsetFonts, boolean subsetAcroFormDR) {
        this.resubsetFonts = resubsetFonts;
        this.subsetAcroFormDR = subsetAcroFormDR;
    }

    @Override
    public void run(PDDocument doc) throws IOException {
        this.currentDoc = doc;
        // The per-document state is reset on every run, so one pass instance can process several
        // documents in sequence.
        this.currentFontGlyphData = new LinkedHashMap<>();
        this.oldToNewGidByFontFile = new java.util.IdentityHashMap<>();
        this.mergedFontBaseNames = null;
        // This must run before subsetEmbeddedFonts. subsetSimpleTrueTypeFont reads it to decide
        // whether the drawn codes are complete.
        fontsOutsideAnalysis = collectFontsOutsideAnalysis(doc);
        // Shared across all pages, so an appearance stream used by several annotations is analysed
        // only once.
        Set<COSBase> analysedAppearances =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

        for (PDPage page : doc.getPages()) {
            try {
                PageAnalyzer analyzer = new PageAnalyzer(page);
                analyzer.processPage(page);
                analyseAnnotationAppearances(analyzer, page, analysedAppearances);

                // Merge this page's analysis into the document-wide accumulator.
                analyzer.getFontGlyphData().forEach((font, data) ->
                        currentFontGlyphData.computeIfAbsent(font, k -> new FontGlyphData())
                                .merge(data));
            } catch (Exception e) {
                // One broken page must not prevent subsetting from working on others.
                LOG.log(java.util.logging.Level.FINE, "Page analysis failed; font subsetting continues", e);
            }
        }
        // Negative CapHeight values in font descriptors are flipped to positive.
        sanitizeFontDescriptorCapHeight(doc);
        // This runs only after every page is analysed, because a font file shared between pages
        // must be subset with the union of their glyphs.
        subsetEmbeddedFonts();
    }

    private static void sanitizeFontDescriptorCapHeight(PDDocument doc) {
        COSName capHeight = COSName.getPDFName("CapHeight");
        for (org.apache.pdfbox.cos.COSObject cosFd
                : doc.getDocument().getObjectsByType(COSName.getPDFName("FontDescriptor"))) {
            if (!(cosFd.getObject() instanceof COSDictionary fd)) continue;
            COSBase capBase = fd.getDictionaryObject(capHeight);
            // Only numeric negative values are flipped. Missing or non-numeric CapHeight values
            // are left alone.
            if (capBase instanceof COSNumber capNum && capNum.floatValue() < 0) {
                fd.setFloat(capHeight, -capNum.floatValue());
            }
        }
    }

    /**
     * Collects fonts that live OUTSIDE page content streams: Tiling Pattern
     * {@code /Resources} and Soft Mask Group {@code /Resources}. The PageAnalyzer
     * cannot see their glyph usage, so their recorded codes are treated as
     * incomplete. The check is transitive: a pattern or form that itself
     * contains patterns (or nested forms) chains through the recursive walk.
     */
    private static Set<COSBase> collectFontsOutsideAnalysis(PDDocument doc) {
        Set<COSBase> fonts = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        Set<COSBase> seenInside = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        Set<COSBase> seenOutside = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (PDPage page : doc.getPages()) {
            try {
                PDResources resources = page.getResources();
                if (resources != null) {
                    // Page resources start as "inside". Only a path through a pattern or a soft
                    // mask group turns fonts into outside fonts.
                    walkResourcesForOutsideFonts(resources.getCOSObject(), false, fonts, seenInside, seenOutside);
                }
                // SoftMask /G Group inside /ExtGState within pages' annotation appearance
                // streams is also possible; scan those AP streams.
                COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
                if (annots != null) {
                    for (int i = 0; i < annots.size(); i++) {
                        if (!(annots.getObject(i) instanceof COSDictionary annot)) continue;
                        if (!(annot.getDictionaryObject(COSName.AP) instanceof COSDictionary ap)) continue;
                        for (COSBase entry : ap.getValues()) {
                            // /AP values may be indirect, and may be streams or state
                            // sub-dictionaries. Both kinds are descended.
                            COSBase e = entry instanceof org.apache.pdfbox.cos.COSObject ref ? ref.getObject() : entry;
                            if (e instanceof COSStream stream) {
                                walkResourcesForOutsideFonts(stream.getCOSDictionary(COSName.RESOURCES),
                                        false, fonts, seenInside, seenOutside);
                            } else if (e instanceof COSDictionary states) {
                                for (COSBase state : states.getValues()) {
                                    COSBase st = state instanceof org.apache.pdfbox.cos.COSObject ref ? ref.getObject() : state;
                                    if (st instanceof COSStream stream) {
                                        walkResourcesForOutsideFonts(stream.getCOSDictionary(COSName.RESOURCES),
                                                false, fonts, seenInside, seenOutside);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOG.log(java.util.logging.Level.FINE, "Pattern/soft mask font scan failed for a page", e);
            }
        }
        return fonts;
    }

    /**
     * Walks a resources dictionary, collecting fonts that are seen from an
     * "outside" context (i.e. reached by descending through a Tiling Pattern
     * or Soft Mask Group). Form XObjects are descended with the current
     * context flag; each resources dictionary is walked once per context.
     */
    private static void walkResourcesForOutsideFonts(COSDictionary resources, boolean outside,
                                                     Set<COSBase> fonts, Set<COSBase> seenInside,
                                                     Set<COSBase> seenOutside) {
        if (resources == null) return;
        Set<COSBase> seen = outside ? seenOutside : seenInside;
        // Each resources dictionary is walked at most once per context. The same dictionary can
        // still be walked once as inside and once as outside, so fonts reached both ways are
        // found.
        if (!seen.add(resources)) return;

        // Fonts are recorded only in outside context. Fonts in plain page or form resources are
        // analysed normally.
        if (outside) {
            COSDictionary fontDict = resources.getCOSDictionary(COSName.FONT);
            if (fontDict != null) {
                for (COSBase f : fontDict.getValues()) {
                    COSBase font = f instanceof org.apache.pdfbox.cos.COSObject ref ? ref.getObject() : f;
                    if (font instanceof COSDictionary) {
                        fonts.add(font);
                    }
                }
            }
        }

        // XObject forms: descend if their own Resources aren't yet walked.
        // Only treat forms as "outside" if we arrived via a pattern or softmask.
        COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
        if (xobjects != null) {
            for (COSBase x : xobjects.getValues()) {
                COSBase xobj = x instanceof org.apache.pdfbox.cos.COSObject ref ? ref.getObject() : x;
                if (!(xobj instanceof COSStream form)) continue;
                if (!COSName.FORM.equals(form.getCOSName(COSName.SUBTYPE))) continue;
                walkResourcesForOutsideFonts(form.getCOSDictionary(COSName.RESOURCES),
                        outside, fonts, seenInside, seenOutside);
            }
        }

        // Pattern: descend into each Tiling Pattern's Resources with outside=true.
        COSDictionary patterns = resources.getCOSDictionary(COSName.PATTERN);
        if (patterns != null) {
            for (COSBase pt : patterns.getValues()) {
                COSBase pattern = pt instanceof org.apache.pdfbox.cos.COSObject ref ? ref.getObject() : pt;
                // Only stream patterns, meaning tiling patterns, have resources. Shading patterns
                // are dictionaries and are skipped.
                if (pattern instanceof COSStream tiling) {
                    walkResourcesForOutsideFonts(tiling.getCOSDictionary(COSName.RESOURCES),
                            true, fonts, seenInside, seenOutside);
                }
            }
        }

        // ExtGState SMask /G Group: descend into its Resources with outside=true.
        COSDictionary extGStates = resources.getCOSDictionary(COSName.EXT_G_STATE);
        if (extGStates != null) {
            for (COSBase g : extGStates.getValues()) {
                COSBase gs = g instanceof org.apache.pdfbox.cos.COSObject ref ? ref.getObject() : g;
                if (!(gs instanceof COSDictionary state)) continue;
                if (!(state.getDictionaryObject(COSName.SMASK) instanceof COSDictionary mask)) continue;
                if (mask.getDictionaryObject(COSName.G) instanceof COSStream group) {
                    walkResourcesForOutsideFonts(group.getCOSDictionary(COSName.RESOURCES),
                            true, fonts, seenInside, seenOutside);
                }
            }
        }
    }

    /**
     * Extends font analysis to annotation appearance streams (/AP). Glyphs
     * shown there are recorded into the analyzer's fontGlyphData map, so the
     * same logic that handles page content streams covers annotations as well.
     */
    private void analyseAnnotationAppearances(PageAnalyzer analyzer, PDPage page,
                                              Set<COSBase> visited) {
        java.util.List<PDAnnotation> annotations;
        try {
            annotations = page.getAnnotations();
        } catch (IOException e) {
            LOG.log(java.util.logging.Level.FINE, "Cannot read annotations for appearance analysis", e);
            return;
        }
        if (annotations == null || annotations.isEmpty()) return;
        for (PDAnnotation annotation : annotations) {
            PDAppearanceDictionary appearance = annotation.getAppearance();
            if (appearance == null) continue;
            analyseAppearanceEntry(analyzer, appearance.getNormalAppearance(), visited);
            analyseAppearanceEntry(analyzer, appearance.getRolloverAppearance(), visited);
            analyseAppearanceEntry(analyzer, appearance.getDownAppearance(), visited);
        }
    }

    /** Handles single-state and sub-dictionary appearance entries. */
    private void analyseAppearanceEntry(PageAnalyzer analyzer, PDAppearanceEntry entry,
                                        Set<COSBase> visited) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                PDAppearanceStream stream = entry.getAppearanceStream();
                if (stream != null && visited.add(stream.getCOSObject())) {
                    analyzer.processAppearanceStream(stream);
                }
            } else if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    if (stream != null && visited.add(stream.getCOSObject())) {
                        analyzer.processAppearanceStream(stream);
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "Appearance analysis failed for one entry", e);
        }
    }

    /**
     * Called after all pages are processed. Subsets every embedded font whose
     * glyph usage is known, grouped by the underlying font file. Font files
     * used by editable form field appearances are skipped.
     */
    private void subsetEmbeddedFonts() {
        Map<COSBase, PDFont> fontsByStream = new LinkedHashMap<>();
        java.util.Set<COSBase> visitedForms = java.util.Collections.newSetFromMap(
                new java.util.IdentityHashMap<>());

        // Pre-pass — are there any editable fields in this document?
        boolean formHasEditableFields = false;
        try {
            // If this check throws, the form is treated as having no editable fields.
            PDAcroForm acroFormEarly = PdfBoxAppearances.acroForm(currentDoc);
            if (acroFormEarly != null && !acroFormEarly.getFields().isEmpty()) {
                for (PDField f : acroFormEarly.getFieldTree()) {
                    if (canFieldProduceNewGlyphs(f)) { formHasEditableFields = true; break; }
                }
            }
        } catch (Exception ignored) {}

        // Keys of font dicts used by editable widget appearances; these dicts are
        // excluded from the additive scan below.
        java.util.Set<org.apache.pdfbox.cos.COSObjectKey> widgetFontDictKeys =
                formHasEditableFields ? collectEditableWidgetFontDictKeys() : java.util.Collections.emptySet();

        // Font file keys of the drawn fonts, which are collected first.
        java.util.Set<org.apache.pdfbox.cos.COSObjectKey> knownFontFileKeys =
                new java.util.HashSet<>();
        for (PDFont f : currentFontGlyphData.keySet()) {
            fontsByStream.putIfAbsent(f.getCOSObject(), f);
            COSBase ff = resolveFontFileStream(f);
            if (ff != null) {
                org.apache.pdfbox.cos.COSObjectKey k = ff.getKey();
                if (k != null) knownFontFileKeys.add(k);
            }
        }
        // Additive scan: admit font dicts not reached otherwise whose font file
        // is already among the known font files.
        for (org.apache.pdfbox.cos.COSObject cosFont : currentDoc.getDocument().getObjectsByType(COSName.FONT)) {
            // Font dicts used by editable widget appearances are never added through this scan.
            if (!widgetFontDictKeys.isEmpty() && widgetFontDictKeys.contains(cosFont.getKey())) continue;
            COSBase obj = cosFont.getObject();
            if (!(obj instanceof COSDictionary fontDict) || fontsByStream.containsKey(fontDict)) continue;
            COSDictionary fdesc = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fdesc == null) continue;
            boolean sharesKnownFontFile = false;
            // A font dict is admitted only if one of its font files is the same indirect object as
            // one already collected.
            for (String ffKey : new String[]{"FontFile2", "FontFile3", "FontFile"}) {
                COSBase ff = fdesc.getDictionaryObject(COSName.getPDFName(ffKey));
                if (ff == null) continue;
                org.apache.pdfbox.cos.COSObjectKey k = ff.getKey();
                if (k != null && knownFontFileKeys.contains(k)) {
                    sharesKnownFontFile = true;
                    break;
                }
            }
            if (!sharesKnownFontFile) continue;
            try {
                PDFont f = PDFontFactory.createFont(fontDict);
                if (f != null) fontsByStream.put(fontDict, f);
            } catch (Exception ignored) {}
        }

        // Fonts that were only found in annotation appearances of an editable form.
        java.util.Set<COSBase> unsafeAppearanceFonts =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (PDFont font : currentFontGlyphData.keySet()) {
            COSBase fontFile = resolveFontFileStream(font);
            if (fontFile == null) fontFile = font.getCOSObject();
            fontsByStream.putIfAbsent(font.getCOSObject(), font);
        }

        for (PDPage page : currentDoc.getPages()) {
            PDResources res = page.getResources();
            if (res != null) collectFontsFromResources(res, fontsByStream, visitedForms);
            // Without editable fields, annotation fonts join the normal set. With editable fields,
            // they are tracked so groups made only of such fonts can be skipped.
            if (!formHasEditableFields) {
                collectFontsFromAnnotations(page, fontsByStream, visitedForms);
            } else {
                // Editable form — collect annotation fonts separately and remember
                // those not already known from page resources.
                java.util.Map<COSBase, PDFont> appearanceFonts = new java.util.IdentityHashMap<>();
                java.util.Set<COSBase> apVisited = java.util.Collections.newSetFromMap(
                        new java.util.IdentityHashMap<>());
                collectFontsFromAnnotations(page, appearanceFonts, apVisited);
                for (java.util.Map.Entry<COSBase, PDFont> e : appearanceFonts.entrySet()) {
                    if (!fontsByStream.containsKey(e.getKey())) unsafeAppearanceFonts.add(e.getKey());
                    fontsByStream.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }

        // DR fonts are added last, so fonts found in pages and annotations keep their first-seen
        // wrapper.
        if (subsetAcroFormDR || isAcroFormDRSubsettingSafe()) collectFontsFromAcroFormDR(fontsByStream, visitedForms);

        // Font files referenced by appearance streams of editable widgets.
        java.util.Set<org.apache.pdfbox.cos.COSObjectKey> unsafeWidgetFontFiles = formHasEditableFields
                ? collectFontFilesUsedInEditableWidgetAppearances()
                : java.util.Collections.emptySet();

        // Group fonts by their underlying font file stream (or font object
        // when no stream is resolvable). A font file is the real unit of
        // subsetting — two PDFonts wrapping the same TTF produce one
        // combined subset.
        Map<COSBase, java.util.List<PDFont>> fontsByFontFile = new java.util.LinkedHashMap<>();
        for (PDFont font : fontsByStream.values()) {
            COSBase fontFile = resolveFontFileStream(font);
            // Fonts without an embedded stream group alone by their own dictionary.
            if (fontFile == null) fontFile = font.getCOSObject();
            fontsByFontFile.computeIfAbsent(fontFile, k -> new java.util.ArrayList<>()).add(font);
        }
        // Simple TrueType wrappers first, so they become the group representative.
        for (java.util.List<PDFont> wrapperList : fontsByFontFile.values()) {
            if (wrapperList.size() > 1) {
                // List.sort is stable, so wrappers of equal kind keep their discovery order. The
                // representative chosen below is the first wrapper in this order that has glyph
                // data. A simple TrueType wrapper therefore wins whenever it was actually drawn.
                wrapperList.sort((a, b) -> {
                    boolean aIsSimple = a instanceof PDTrueTypeFont;
                    boolean bIsSimple = b instanceof PDTrueTypeFont;
                    if (aIsSimple == bIsSimple) return 0;
                    return aIsSimple ? -1 : 1;
                });
            }
        }

        for (Map.Entry<COSBase, java.util.List<PDFont>> group : fontsByFontFile.entrySet()) {
            java.util.List<PDFont> wrappers = group.getValue();
            COSBase fontFileKey = group.getKey();

            // Guard: skip font files that are referenced in any editable widget's
            // appearance stream; a form filler may need glyphs not used yet.
            if (!unsafeWidgetFontFiles.isEmpty()) {
                // The file is matched by indirect key. A font file with no key cannot be matched,
                // so it is not protected by this guard.
                org.apache.pdfbox.cos.COSObjectKey fontFileObjKey = fontFileKey.getKey();
                if (fontFileObjKey != null && unsafeWidgetFontFiles.contains(fontFileObjKey)) {
                    LOG.fine(() -> "Skipping subset of font used in editable widget appearance: "
                            + wrappers.get(0).getName());
                    continue;
                }
            }
            // Guard: skip groups made up only of appearance-only fonts of an editable form.
            if (!unsafeAppearanceFonts.isEmpty()) {
                // A group is skipped only if every wrapper is appearance-only. One wrapper used on
                // a page is enough to allow subsetting.
                boolean allUnsafe = wrappers.stream()
                        .allMatch(f -> unsafeAppearanceFonts.contains(f.getCOSObject()));
                if (allUnsafe) {
                    LOG.fine(() -> "Skipping subset of appearance-only font (editable form): "
                            + wrappers.get(0).getName());
                    continue;
                }
            }

            // Merge glyph data across all font wrappers that share this file.
            FontGlyphData merged = new FontGlyphData();
            PDFont representative = null;
            for (PDFont f : wrappers) {
                FontGlyphData data = currentFontGlyphData.get(f);
                if (data != null) {
                    merged.merge(data);
                    if (representative == null) representative = f;
                }
            }
            // Groups with no drawn glyphs are never subset, because an empty usage set cannot be
            // told apart from unknown usage.
            if (representative == null || !merged.isSubsettable()) continue;

            try {
                // Snapshot of the original ToUnicode of every Type0 sibling, taken
                // before the representative's subset may overwrite it.
                java.util.Map<PDType0Font, org.apache.pdfbox.cos.COSBase> originalSiblingToUnicode =
                        new java.util.IdentityHashMap<>();
                for (PDFont sibling : wrappers) {
                    if (sibling == representative) continue;
                    if (sibling instanceof PDType0Font t0) {
                        org.apache.pdfbox.cos.COSBase tu =
                                t0.getCOSObject().getItem(COSName.TO_UNICODE);
                        if (tu != null) originalSiblingToUnicode.put(t0, tu);
                    }
                }
                // If subsetting was refused, the representative's BaseFont is unchanged.
                String repBaseFontBefore = representative.getCOSObject()
                        .getNameAsString(COSName.BASE_FONT);
                subsetFont(currentDoc, representative, merged, wrappers);
                // Only sync siblings if a real subset mutation happened; otherwise a
                // sibling would get a subset BaseFont while the stream is still the full TTF.
                String repBaseFontAfter = representative.getCOSObject()
                        .getNameAsString(COSName.BASE_FONT);
                // A changed BaseFont is the only signal that subsetFont really replaced the font
                // file. Every early return inside it leaves BaseFont alone, and so does the
                // "subset not smaller" branch. In those cases siblings must keep their names and
                // metrics.
                boolean wasSubsetted = repBaseFontAfter != null
                        && !repBaseFontAfter.equals(repBaseFontBefore);
                if (!wasSubsetted) continue;
                syncSubsetUpdatesToSiblings(representative, wrappers);
                // Also resync font dicts anywhere in the document that share the
                // representative's FontDescriptor.
                syncSubsetUpdatesToSiblingsByXRef(representative, currentDoc);
                // Type0 siblings that do not share the representative's CIDFont need
                // their CIDToGIDMap rewritten for the new subset GIDs. Siblings sharing
                // one CIDFont are grouped so each CIDFont is fixed once.
                java.util.List<java.util.List<PDType0Font>> fixups = new java.util.ArrayList<>();
                for (PDFont sibling : wrappers) {
                    if (sibling == representative) continue;
                    if (!(sibling instanceof PDType0Font t0)) continue;
                    // Siblings that share the representative's CIDFont already had their
                    // CIDToGIDMap rewritten by subsetFont.
                    if (sharesDescendant(t0, representative)) continue;
                    FontGlyphData sibData = currentFontGlyphData.get(sibling);
                    if (sibData == null || !sibData.isSubsettable()) continue;
                    java.util.List<PDType0Font> same = null;
                    for (java.util.List<PDType0Font> l : fixups) {
                        // Siblings are grouped by shared descendant, so each CIDFont gets one map
                        // built from all its siblings' codes.
                        if (sharesDescendant(t0, l.get(0))) { same = l; break; }
                    }
                    if (same == null) { same = new java.util.ArrayList<>(); fixups.add(same); }
                    same.add(t0);
                }
                for (java.util.List<PDType0Font> fontList : fixups) {
                    try {
                        java.util.List<FontGlyphData> datas = new java.util.ArrayList<>();
                        java.util.List<org.apache.pdfbox.cos.COSBase> toUnicodes = new java.util.ArrayList<>();
                        for (PDType0Font t : fontList) {
                            datas.add(currentFontGlyphData.get(t));
                            toUnicodes.add(originalSiblingToUnicode.get(t));
                        }
                        fixType0SiblingAfterTrueTypeSubset(
                                currentDoc, fontList, datas, toUnicodes);
                    } catch (Exception sibEx) {
                        LOG.log(java.util.logging.Level.FINE,
                                "CIDToGIDMap fix failed for '" + fontList.get(0).getName() + "': "
                                        + sibEx.getMessage(), sibEx);
                    }
                }
            } catch (Exception e) {
                LOG.log(java.util.logging.Level.FINE, "Font subsetting failed for '" + representative.getName() + "': " + e.getMessage(), e);
            }
        }
    }

    /**
     * True when both fonts are Type0 fonts whose first descendant CIDFont is
     * the same COS object, either literally or by indirect-object key.
     */
    private static boolean sharesDescendant(PDType0Font sibling, PDFont representative) {
        if (!(representative instanceof PDType0Font rep)) return false;
        org.apache.pdfbox.cos.COSArray a = sibling.getCOSObject()
                .getCOSArray(COSName.DESCENDANT_FONTS);
        org.apache.pdfbox.cos.COSArray b = rep.getCOSObject()
                .getCOSArray(COSName.DESCENDANT_FONTS);
        if (a == null || b == null || a.size() == 0 || b.size() == 0) return false;
        org.apache.pdfbox.cos.COSBase da = a.getObject(0);
        org.apache.pdfbox.cos.COSBase db = b.getObject(0);
        if (da == db) return true;
        org.apache.pdfbox.cos.COSObjectKey ka = da == null ? null : da.getKey();
        // Identity is tried first, then indirect keys. Two inline CIDFonts that are different
        // objects never match.
        return ka != null && ka.equals(db.getKey());
    }

    /**
     * Rewrites the CIDToGIDMap of Type0 siblings sharing one CIDFont after the
     * representative's font file was subset, so each CID points to the right
     * glyph in the new subset TTF. Each CID is resolved via the old→new GID map
     * of the font file (using the existing CIDToGIDMap, or the CID itself as
     * old GID), falling back to the sibling's Unicode mapping looked up in the
     * new TTF's cmap. ToUnicode and /W are rebuilt afterwards.
     */
    private void fixType0SiblingAfterTrueTypeSubset(PDDocument doc,
                                                    java.util.List<PDType0Font> fonts,
                                                    java.util.List<FontGlyphData> datas,
                                                    java.util.List<org.apache.pdfbox.cos.COSBase> existingToUnicodes) throws IOException {
        PDType0Font font = fonts.get(0);
        String enc = font.getCOSObject().getNameAsString(COSName.ENCODING);
        // Only Identity-H/V encodings are handled.
        if (!"Identity-H".equals(enc) && !"Identity-V".equals(enc)) return;

        org.apache.pdfbox.cos.COSArray desc =
                font.getCOSObject().getCOSArray(COSName.DESCENDANT_FONTS);
        if (desc == null || desc.size() == 0) return;
        org.apache.pdfbox.cos.COSBase d0 = desc.getObject(0);
        if (!(d0 instanceof COSDictionary cidDict)) return;

        // Read the existing CIDToGIDMap: if present, it maps CIDs to GIDs of
        // the original font file.
        org.apache.pdfbox.cos.COSBase existingCidToGidBase =
                cidDict.getDictionaryObject(COSName.getPDFName("CIDToGIDMap"));
        byte[] existingCidToGidBytes = null;
        if (existingCidToGidBase instanceof COSStream oldMapStream) {
            try (java.io.InputStream is = oldMapStream.createInputStream()) {
                existingCidToGidBytes = is.readAllBytes();
            } catch (Exception ignore) {}
        }

        COSDictionary fd = cidDict.getCOSDictionary(COSName.FONT_DESC);
        if (fd == null) return;
        org.apache.pdfbox.cos.COSBase ff2 =
                fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (!(ff2 instanceof COSStream stream)) return;

        byte[] ttfBytes;
        // This is the font file after subsetting, because the representative has already rewritten
        // it.
        try (java.io.InputStream is = stream.createInputStream()) { ttfBytes = is.readAllBytes(); }
        org.apache.fontbox.ttf.TrueTypeFont ttf;
        try {
            ttf = new org.apache.fontbox.ttf.TTFParser(true)
                    .parse(new RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE,
                    "Cannot parse TTF for sibling '" + font.getName() + "'", e);
            return;
        }
        try {
            // Unicode → GID in the new TTF, used as fallback when the old→new GID
            // map cannot resolve a CID.
            java.util.Map<Integer, Integer> uToGid = new java.util.HashMap<>();
            {
                org.apache.fontbox.ttf.CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
                if (cmap == null) return;
                // This scans every code point from U+0020 up. When the loop reaches U+D800 it
                // jumps to U+E000 within the same pass, so surrogates are never queried.
                // putIfAbsent keeps the lowest code point for each GID.
                for (int cp = 0x0020; cp <= 0x10FFFF; cp++) {
                    if (cp == 0xD800) { cp = 0xE000; }
                    int gid = cmap.getGlyphId(cp);
                    if (gid > 0) uToGid.putIfAbsent(cp, gid);
                }
            }
            java.util.Map<Integer, Integer> gidToU = new java.util.HashMap<>();
            uToGid.forEach((cp, gid) -> gidToU.putIfAbsent(gid, cp));

            java.util.Map<Integer, Integer> oldToNewGid =
                    oldToNewGidByFontFile.get(ff2);

            // Shared CID → new GID map across all siblings of this CIDFont.
            // CIDs that cannot be resolved stay mapped to GID 0.
            java.util.Map<Integer, Integer> cidToGid = new java.util.HashMap<>();
            java.util.Set<Integer> allCodes = new java.util.TreeSet<>();
            for (int f = 0; f < fonts.size(); f++) {
                for (int code : datas.get(f).codes) {
                    if (allCodes.add(code)) {
                        resolveSiblingGid(fonts.get(f), code, oldToNewGid,
                                existingCidToGidBytes, uToGid, cidToGid);
                    }
                }
            }
            // If no CID resolved, the existing CIDToGIDMap, ToUnicode and /W are left untouched.
            if (cidToGid.isEmpty()) return; // nothing to write

            // Emit a CIDToGIDMap stream sized to the maximal CID, zero-filled.
            int maxCid = cidToGid.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
            // There are two bytes per CID, up to the largest resolved CID. For example, maxCid 9
            // gives a 20-byte array. CIDs with no entry stay 0, which is GID 0.
            byte[] mapBytes = new byte[(maxCid + 1) * 2];
            cidToGid.forEach((cid, ng) -> {
                mapBytes[cid * 2]     = (byte) (ng.intValue() >> 8);
                mapBytes[cid * 2 + 1] = (byte) (ng.intValue() & 0xFF);
            });
            COSStream ms = doc.getDocument().createCOSStream();
            try (java.io.OutputStream os = ms.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(mapBytes);
            }
            cidDict.setItem(COSName.getPDFName("CIDToGIDMap"), ms);
            // FontName must match the CIDFont's BaseFont.
            String cidBaseFont = cidDict.getNameAsString(COSName.BASE_FONT);
            if (cidBaseFont != null) {
                // This keeps FontDescriptor/FontName equal to the CIDFont's BaseFont, which was
                // already updated during sibling sync.
                fd.setName(COSName.FONT_NAME, cidBaseFont);
            }

            // Rebuild each sibling's ToUnicode from its own observed codes.
            for (int f = 0; f < fonts.size(); f++) {
                rebuildToUnicode(doc, fonts.get(f), datas.get(f).codes,
                        gidToU, cidToGid, existingToUnicodes.get(f));
            }
            // Use the same code set as for the CIDToGIDMap so /W stays consistent.
            rebuildWidths(cidDict, allCodes);
            LOG.fine(() -> "Fixed CIDToGIDMap for Type0 sibling '" + font.getName()
                    + "' (" + fonts.size() + " font(s)): "
                    + cidToGid.size() + " entries");
        } finally {
            ttf.close();
        }
    }

    private static void resolveSiblingGid(PDType0Font font, int code,
                                          java.util.Map<Integer, Integer> oldToNewGid,
                                          byte[] existingCidToGidBytes,
                                          java.util.Map<Integer, Integer> uToGid,
                                          java.util.Map<Integer, Integer> cidToGid) {
        try {
            if (oldToNewGid != null) {
                int oldGid = code;
                if (existingCidToGidBytes != null) {
                    // The old explicit CIDToGIDMap is read as big-endian pairs. A code past its
                    // end reads as old GID 0, and that forces the Unicode fallback below.
                    oldGid = (code * 2 + 1 < existingCidToGidBytes.length)
                            ? ((existingCidToGidBytes[code * 2] & 0xFF) << 8)
                                | (existingCidToGidBytes[code * 2 + 1] & 0xFF)
                            : 0;
                }
                Integer ng = oldToNewGid.get(oldGid);
                // GID 0 is never accepted as a match, from either side, so .notdef is never chosen
                // deliberately.
                if (oldGid > 0 && ng != null && ng > 0) { cidToGid.put(code, ng); return; }
            }
            // Fallback: find a GID in the new subset that carries the same Unicode.
            String u = font.toUnicode(code);
            if (u != null && !u.isEmpty()) {
                int cp = u.codePointAt(0);
                Integer ng = uToGid.get(cp);
                if (ng != null && ng > 0) { cidToGid.put(code, ng); }
            }
        } catch (Exception ignore) { /* leave CID → 0 (repair best-effort) */ }
    }

    /**
     * Propagates the new BaseFont from a newly subset representative to every
     * other wrapper in its group (including the descendant CIDFont's BaseFont).
     *
     * <p>Widths, FirstChar, LastChar and ToUnicode are only synchronised for
     * siblings that share the representative's FontFile2 stream and encoding.
     */
    private static void syncSubsetUpdatesToSiblings(PDFont representative,
                                                    java.util.List<PDFont> siblings) {
        org.apache.pdfbox.cos.COSDictionary repDict = representative.getCOSObject();
        org.apache.pdfbox.cos.COSBase newBaseFont = repDict.getItem(COSName.BASE_FONT);
        org.apache.pdfbox.cos.COSBase newToUnicode = repDict.getItem(COSName.TO_UNICODE);
        org.apache.pdfbox.cos.COSBase repEncoding = repDict.getItem(COSName.ENCODING);

        for (PDFont sibling : siblings) {
            if (sibling == representative) continue;
            org.apache.pdfbox.cos.COSDictionary sibDict = sibling.getCOSObject();
            // Wrappers sharing one dictionary would only overwrite themselves.
            if (sibDict == repDict) continue; // same dictionary — no-op
            // Always update BaseFont so it reflects the new subset prefix.
            if (newBaseFont != null) {
                sibDict.setItem(COSName.BASE_FONT, newBaseFont);
            }
            // Also update CIDFontType2's BaseFont when present (Type0 fonts).
            org.apache.pdfbox.cos.COSBase descendants = sibDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
            // The descendant's BaseFont is written only when the new BaseFont is a name object.
            if (descendants instanceof org.apache.pdfbox.cos.COSArray descArr && descArr.size() > 0
                    && newBaseFont instanceof COSName) {
                org.apache.pdfbox.cos.COSBase desc0 = descArr.getObject(0);
                if (desc0 instanceof COSDictionary cidFontDict) {
                    cidFontDict.setItem(COSName.BASE_FONT, newBaseFont);
                }
            }
            // Metric arrays describe the subset TTF's advance table under the
            // representative's encoding; only copy them when both match.
            if (sharesFontFile(representative, sibling)
                    && encodingsEqual(repEncoding, sibDict.getItem(COSName.ENCODING))) {
                org.apache.pdfbox.cos.COSBase newWidths = repDict.getItem(COSName.WIDTHS);
                org.apache.pdfbox.cos.COSBase newFirstChar = repDict.getItem(COSName.FIRST_CHAR);
                org.apache.pdfbox.cos.COSBase newLastChar = repDict.getItem(COSName.LAST_CHAR);
                if (newWidths != null) sibDict.setItem(COSName.WIDTHS, newWidths);
                if (newFirstChar != null) sibDict.setItem(COSName.FIRST_CHAR, newFirstChar);
                if (newLastChar != null) sibDict.setItem(COSName.LAST_CHAR, newLastChar);
            }
            if (newToUnicode != null) {
                // Sync ToUnicode only when both the embedded TTF and the encoding
                // match; otherwise codes map to different glyphs.
                org.apache.pdfbox.cos.COSBase sibEncoding =
                        sibDict.getItem(COSName.ENCODING);
                boolean encodingsMatch = encodingsEqual(repEncoding, sibEncoding);
                boolean sameFile = sharesFontFile(representative, sibling);
                if (encodingsMatch && sameFile) {
                    sibDict.setItem(COSName.TO_UNICODE, newToUnicode);
                }
            }
        }
    }

    /**
     * Document-wide fallback for {@link #syncSubsetUpdatesToSiblings}.
     *
     * <p>Walks every /Font entry in page resources (including nested form
     * XObjects), annotation appearance streams and AcroForm.DR, and
     * synchronises font dicts whose FontDescriptor is the same indirect
     * object as the representative's and whose encoding matches.
     */
    private void syncSubsetUpdatesToSiblingsByXRef(
            PDFont representative,
            org.apache.pdfbox.pdmodel.PDDocument doc) {
        org.apache.pdfbox.cos.COSDictionary repDict = representative.getCOSObject();
        // Find the FontDescriptor key of the representative
        org.apache.pdfbox.cos.COSBase repFDItem = repDict.getItem(COSName.FONT_DESC);
        // An inline representative descriptor has no key, so this document-wide sync does nothing.
        if (!(repFDItem instanceof org.apache.pdfbox.cos.COSObject repFDRef)) return;
        org.apache.pdfbox.cos.COSObjectKey repFDKey = repFDRef.getKey();

        org.apache.pdfbox.cos.COSBase newBaseFont  = repDict.getItem(COSName.BASE_FONT);
        org.apache.pdfbox.cos.COSBase newWidths    = repDict.getItem(COSName.WIDTHS);
        org.apache.pdfbox.cos.COSBase newFirstChar = repDict.getItem(COSName.FIRST_CHAR);
        org.apache.pdfbox.cos.COSBase newLastChar  = repDict.getItem(COSName.LAST_CHAR);
        org.apache.pdfbox.cos.COSBase newToUnicode = repDict.getItem(COSName.TO_UNICODE);
        org.apache.pdfbox.cos.COSBase repEncoding  = repDict.getItem(COSName.ENCODING);

        // Shared visited-set so each form XObject is walked only once.
        java.util.Set<org.apache.pdfbox.cos.COSBase> visitedForms =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (org.apache.pdfbox.pdmodel.PDPage page : doc.getPages()) {
            org.apache.pdfbox.pdmodel.PDResources res = page.getResources();
            if (res != null) {
                syncFontDictsInResources(res.getCOSObject(), repFDKey, repEncoding,
                        newBaseFont, newWidths, newFirstChar, newLastChar, newToUnicode, repDict,
                        visitedForms);
            }
            // Annotation appearance streams — widget fields reference fonts
            // through their appearance stream resources.
            try {
                for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation ann
                        : page.getAnnotations()) {
                    org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary ap =
                            ann.getAppearance();
                    if (ap == null) continue;
                    for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry entry
                            : new org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry[]{
                                ap.getNormalAppearance(), ap.getRolloverAppearance(),
                                ap.getDownAppearance()}) {
                        if (entry == null) continue;
                        if (entry.isStream()) {
                            org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream s =
                                    entry.getAppearanceStream();
                            if (s != null && s.getResources() != null) {
                                syncFontDictsInResources(s.getResources().getCOSObject(), repFDKey,
                                        repEncoding, newBaseFont, newWidths, newFirstChar,
                                        newLastChar, newToUnicode, repDict, visitedForms);
                            }
                        } else if (entry.isSubDictionary()) {
                            for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream s
                                    : entry.getSubDictionary().values()) {
                                if (s != null && s.getResources() != null) {
                                    syncFontDictsInResources(s.getResources().getCOSObject(), repFDKey,
                                            repEncoding, newBaseFont, newWidths, newFirstChar,
                                            newLastChar, newToUnicode, repDict, visitedForms);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignore) { /* annotation reads are best-effort */ }
        }
        // AcroForm DR — fonts referenced only from the form-level default resources.
        try {
            org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm acroForm =
                    org.brarilio.tools.commons.text.PdfBoxAppearances.acroForm(doc);
            if (acroForm != null) {
                org.apache.pdfbox.pdmodel.PDResources dr = acroForm.getDefaultResources();
                if (dr != null) {
                    syncFontDictsInResources(dr.getCOSObject(), repFDKey, repEncoding,
                            newBaseFont, newWidths, newFirstChar, newLastChar, newToUnicode, repDict,
                            visitedForms);
                }
            }
        } catch (Exception ignore) { /* AcroForm reads are best-effort */ }
    }

    /**
     * Walks a resources dictionary's /Font sub-dict, recurses into form
     * XObject resources, and synchronises BaseFont / metrics / ToUnicode with
     * the representative. {@code visitedForms} is shared across the whole
     * {@link #syncSubsetUpdatesToSiblingsByXRef} call so a form XObject
     * referenced from multiple places is processed only once.
     */
    private void syncFontDictsInResources(
            org.apache.pdfbox.cos.COSDictionary resDict,
            org.apache.pdfbox.cos.COSObjectKey repFDKey,
            org.apache.pdfbox.cos.COSBase repEncoding,
            org.apache.pdfbox.cos.COSBase newBaseFont,
            org.apache.pdfbox.cos.COSBase newWidths,
            org.apache.pdfbox.cos.COSBase newFirstChar,
            org.apache.pdfbox.cos.COSBase newLastChar,
            org.apache.pdfbox.cos.COSBase newToUnicode,
            org.apache.pdfbox.cos.COSDictionary repDict,
            java.util.Set<org.apache.pdfbox.cos.COSBase> visitedForms) {
        org.apache.pdfbox.cos.COSDictionary fontSubDict = resDict.getCOSDictionary(COSName.FONT);
        if (fontSubDict != null) {
            for (COSName key : fontSubDict.keySet()) {
                org.apache.pdfbox.cos.COSBase item = fontSubDict.getDictionaryObject(key);
                if (!(item instanceof org.apache.pdfbox.cos.COSDictionary sibDict)) continue;
                if (sibDict == repDict) continue;
                org.apache.pdfbox.cos.COSBase sibFDItem = sibDict.getItem(COSName.FONT_DESC);
                if (!(sibFDItem instanceof org.apache.pdfbox.cos.COSObject sibFDRef)) continue;
                // Only font dicts whose /FontDescriptor is an indirect reference to the same
                // object as the representative's count as siblings. Inline descriptors never
                // match.
                if (!repFDKey.equals(sibFDRef.getKey())) continue;
                org.apache.pdfbox.cos.COSBase sibEncoding = sibDict.getItem(COSName.ENCODING);
                if (!encodingsEqual(repEncoding, sibEncoding)) continue; // diff encoding → skip
                if (newBaseFont != null) sibDict.setItem(COSName.BASE_FONT, newBaseFont);
                // Only write widths when the sibling's old code range is contained
                // in the new range.
                if (newFirstChar != null && newLastChar != null && newWidths != null) {
                    // The defaults make a sibling with no FirstChar/LastChar pass the containment
                    // test (MAX_VALUE ≥ newFc, MIN_VALUE ≤ newLc), so it always receives the new
                    // metrics. Example: sibling 32–126 and new 32–255 → written; sibling 32–126
                    // and new 65–122 → kept as is.
                    int sibFc = sibDict.getInt(COSName.FIRST_CHAR, Integer.MAX_VALUE);
                    int sibLc = sibDict.getInt(COSName.LAST_CHAR, Integer.MIN_VALUE);
                    int newFc = ((org.apache.pdfbox.cos.COSNumber) newFirstChar).intValue();
                    int newLc = ((org.apache.pdfbox.cos.COSNumber) newLastChar).intValue();
                    if (newFc <= sibFc && newLc >= sibLc) {
                        sibDict.setItem(COSName.FIRST_CHAR, newFirstChar);
                        sibDict.setItem(COSName.LAST_CHAR, newLastChar);
                        sibDict.setItem(COSName.WIDTHS, newWidths);
                    }
                }
                // Only write ToUnicode if the new FirstChar does not exceed the sibling's.
                if (newToUnicode != null && newFirstChar != null) {
                    // Again, a missing FirstChar in the sibling defaults to MAX_VALUE, so
                    // ToUnicode is copied.
                    int sibFc = sibDict.getInt(COSName.FIRST_CHAR, Integer.MAX_VALUE);
                    int newFc = ((org.apache.pdfbox.cos.COSNumber) newFirstChar).intValue();
                    if (newFc <= sibFc) {
                        sibDict.setItem(COSName.TO_UNICODE, newToUnicode);
                    }
                } else if (newToUnicode != null) {
                    sibDict.setItem(COSName.TO_UNICODE, newToUnicode);
                }
            }
        }
        // Recurse into form XObject Resources — each form only once.
        org.apache.pdfbox.cos.COSDictionary xobjDict = resDict.getCOSDictionary(COSName.XOBJECT);
        if (xobjDict != null) {
            for (COSName key : xobjDict.keySet()) {
                org.apache.pdfbox.cos.COSBase val = xobjDict.getDictionaryObject(key);
                if (!(val instanceof org.apache.pdfbox.cos.COSStream formStream)) continue;
                // The visited set is shared across all pages, annotations and DR for one
                // representative, so each form's resources are synced at most once.
                if (!visitedForms.add(formStream)) continue; // already walked
                org.apache.pdfbox.cos.COSDictionary formRes =
                        formStream.getCOSDictionary(COSName.RESOURCES);
                if (formRes != null) {
                    syncFontDictsInResources(formRes, repFDKey, repEncoding,
                            newBaseFont, newWidths, newFirstChar, newLastChar,
                            newToUnicode, repDict, visitedForms);
                }
            }
        }
    }

    /** Compares two /Encoding values by {@link #encodingKey}. */
    private static boolean encodingsEqual(org.apache.pdfbox.cos.COSBase a,
                                          org.apache.pdfbox.cos.COSBase b) {
        return encodingKey(a).equals(encodingKey(b));
    }

    private static String encodingKey(org.apache.pdfbox.cos.COSBase enc) {
        // A missing /Encoding compares equal only to another missing /Encoding.
        if (enc == null) return "<null>";
        if (enc instanceof org.apache.pdfbox.cos.COSObject ref) enc = ref.getObject();
        if (enc instanceof COSName n) return n.getName();
        if (enc instanceof COSDictionary) {
            // Dictionary encodings compare by object identity. Two /Differences dictionaries with
            // equal content but separate objects are treated as different encodings, so no metrics
            // or ToUnicode are shared between them.
            return "dict@" + System.identityHashCode(enc);
        }
        return enc.toString();
    }

    /**
     * True when both PDFonts resolve to the SAME embedded FontFile2 stream.
     * This guards the metric-array sync — glyph widths only line up if the
     * TTF's advance table is literally the same binary.
     */
    private static boolean sharesFontFile(PDFont a, PDFont b) {
        org.apache.pdfbox.cos.COSBase fa = resolveFontFileStreamStatic(a);
        org.apache.pdfbox.cos.COSBase fb = resolveFontFileStreamStatic(b);
        // Only the identical COSStream instance counts. Two separately embedded copies of one font
        // never share metrics.
        return fa != null && fa == fb; // COSBase identity — the SAME indirect obj
    }

    private static org.apache.pdfbox.cos.COSBase resolveFontFileStreamStatic(PDFont font) {
        org.apache.pdfbox.cos.COSDictionary dict = font.getCOSObject();
        org.apache.pdfbox.cos.COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
        if (fd != null) {
            org.apache.pdfbox.cos.COSBase ff2 = fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
            if (ff2 instanceof org.apache.pdfbox.cos.COSStream) return ff2;
        }
        org.apache.pdfbox.cos.COSBase desc = dict.getDictionaryObject(COSName.DESCENDANT_FONTS);
        if (desc instanceof org.apache.pdfbox.cos.COSArray arr && arr.size() > 0) {
            org.apache.pdfbox.cos.COSBase d0 = arr.getObject(0);
            if (d0 instanceof COSDictionary cidDict) {
                org.apache.pdfbox.cos.COSDictionary cfd = cidDict.getCOSDictionary(COSName.FONT_DESC);
                if (cfd != null) {
                    org.apache.pdfbox.cos.COSBase ff2 = cfd.getDictionaryObject(COSName.getPDFName("FontFile2"));
                    if (ff2 instanceof org.apache.pdfbox.cos.COSStream) return ff2;
                }
            }
        }
        return null;
    }

    /** Resolves a PDF font to its embedded font file stream (FontFile2, FontFile or FontFile3), or null. */
    private static COSBase resolveFontFileStream(PDFont font) {
        try {
            COSDictionary fontDict = font.getCOSObject();
            // TrueType: Font.FontDescriptor
            // Type0: Font.DescendantFont[0].FontDescriptor
            COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                COSBase descendants = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                if (descendants instanceof org.apache.pdfbox.cos.COSArray descArray && descArray.size() > 0) {
                    COSBase first = descArray.getObject(0);
                    if (first instanceof COSDictionary cidFontDict) {
                        fd = cidFontDict.getCOSDictionary(COSName.FONT_DESC);
                    }
                }
            }
            if (fd == null) return null;
            // FontFile2 (TrueType), FontFile (Type1), FontFile3 (CFF/OpenType)
            for (String key : new String[]{"FontFile2", "FontFile", "FontFile3"}) {
                COSBase ff = fd.getDictionaryObject(COSName.getPDFName(key));
                if (ff instanceof COSStream s) return s;
            }
        } catch (Exception ignored) { /* unresolvable */ }
        return null;
    }

    /** Appends fonts referenced from every annotation appearance stream into
     *  the supplied map. The {@code visitedForms} set guards against
     *  appearance streams referenced by multiple annotations. */
    private void collectFontsFromAnnotations(PDPage page,
                                             Map<COSBase, PDFont> result,
                                             Set<COSBase> visitedForms) {
        java.util.List<PDAnnotation> annotations;
        try { annotations = page.getAnnotations(); }
        catch (IOException e) { return; }
        if (annotations == null) return;
        for (PDAnnotation annotation : annotations) {
            PDAppearanceDictionary appearance = annotation.getAppearance();
            if (appearance == null) continue;
            collectFontsFromAppearanceEntry(appearance.getNormalAppearance(), result, visitedForms);
            collectFontsFromAppearanceEntry(appearance.getRolloverAppearance(), result, visitedForms);
            collectFontsFromAppearanceEntry(appearance.getDownAppearance(), result, visitedForms);
        }
    }

    private void collectFontsFromAppearanceEntry(PDAppearanceEntry entry,
                                                 Map<COSBase, PDFont> result,
                                                 Set<COSBase> visitedForms) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                PDAppearanceStream stream = entry.getAppearanceStream();
                if (stream != null && stream.getResources() != null) {
                    COSBase key = stream.getCOSObject();
                    if (visitedForms.add(key)) {
                        collectFontsFromResources(stream.getResources(), result, visitedForms);
                    }
                }
            } else if (entry.isSubDictionary()) {
                // Each appearance state stream is collected once, using the same visited set that
                // guards form XObjects.
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    if (stream == null) continue;
                    if (stream.getResources() == null) continue;
                    COSBase key = stream.getCOSObject();
                    if (!visitedForms.add(key)) continue;
                    collectFontsFromResources(stream.getResources(), result, visitedForms);
                }
            }
        } catch (Exception ignored) {
            // A malformed appearance entry must not abort analysis for the page.
        }
    }

    /**
     * Builds the set of font file COSObjectKeys (or font dict keys when no
     * font file is embedded) used by appearance streams of widgets whose
     * field can produce new glyphs. These font files are not subset.
     */
    private Set<org.apache.pdfbox.cos.COSObjectKey> collectFontFilesUsedInEditableWidgetAppearances() {
        Set<org.apache.pdfbox.cos.COSObjectKey> result = new HashSet<>();
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(currentDoc);
            if (acroForm == null || acroForm.getFields().isEmpty()) return result;
            for (PDPage page : currentDoc.getPages()) {
                java.util.List<PDAnnotation> annotations;
                try { annotations = page.getAnnotations(); } catch (IOException e) { continue; }
                if (annotations == null) continue;
                for (PDAnnotation annotation : annotations) {
                    if (!PDAnnotationWidget.SUB_TYPE.equals(annotation.getSubtype())) continue;
                    PDField field = findFieldForWidget(acroForm, annotation);
                    if (field == null || !canFieldProduceNewGlyphs(field)) continue;
                    PDAppearanceDictionary app = annotation.getAppearance();
                    if (app == null) continue;
                    collectFontFileKeysFromAppearanceEntry(app.getNormalAppearance(), result);
                    collectFontFileKeysFromAppearanceEntry(app.getRolloverAppearance(), result);
                    collectFontFileKeysFromAppearanceEntry(app.getDownAppearance(), result);
                }
            }
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "collectFontFilesUsedInEditableWidgetAppearances failed", e);
        }
        return result;
    }

    private void collectFontFileKeysFromAppearanceEntry(PDAppearanceEntry entry,
                                                        Set<org.apache.pdfbox.cos.COSObjectKey> result) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                collectFontFileKeysFromAppearanceStream(entry.getAppearanceStream(), result);
            } else if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    collectFontFileKeysFromAppearanceStream(stream, result);
                }
            }
        } catch (Exception ignored) { /* tolerant */ }
    }

    private void collectFontFileKeysFromAppearanceStream(PDAppearanceStream stream,
                                                         Set<org.apache.pdfbox.cos.COSObjectKey> result) {
        if (stream == null) return;
        org.apache.pdfbox.pdmodel.PDResources res = stream.getResources();
        if (res == null) return;
        for (org.apache.pdfbox.cos.COSName name : res.getFontNames()) {
            try {
                PDFont font = res.getFont(name);
                if (font == null) continue;
                COSBase fontFile = resolveFontFileStream(font);
                // Fonts without an embedded file are protected by their own dictionary's key
                // instead.
                if (fontFile == null) fontFile = font.getCOSObject();
                org.apache.pdfbox.cos.COSObjectKey key = fontFile.getKey();
                if (key != null) result.add(key);
            } catch (Exception ignored) { /* tolerant of missing /Font entries */ }
        }
    }

    private static PDField findFieldForWidget(PDAcroForm acroForm, PDAnnotation annotation) {
        try {
            org.apache.pdfbox.cos.COSObjectKey targetKey = annotation.getCOSObject().getKey();
            if (targetKey == null) {
                org.apache.pdfbox.cos.COSBase targetCOS = annotation.getCOSObject();
                for (PDField field : acroForm.getFieldTree()) {
                    for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget w : field.getWidgets()) {
                        // Without a key, the widget is matched by object identity in the field
                        // tree.
                        if (w.getCOSObject() == targetCOS) return field;
                    }
                }
                return null;
            }
            for (PDField field : acroForm.getFieldTree()) {
                for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget w : field.getWidgets()) {
                    org.apache.pdfbox.cos.COSObjectKey wKey = w.getCOSObject().getKey();
                    if (targetKey.equals(wKey)) return field;
                }
            }
        } catch (Exception ignored) { /* tolerant */ }
        return null;
    }

    private void collectFontsFromAcroFormDR(Map<COSBase, PDFont> result,
                                            Set<COSBase> visitedForms) {
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(currentDoc);
            if (acroForm == null) return;
            org.apache.pdfbox.pdmodel.PDResources dr = acroForm.getDefaultResources();
            if (dr == null) return;
            collectFontsFromResources(dr, result, visitedForms);
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "AcroForm.DR font collection failed", e);
        }
    }

    /** Fonts referenced from AcroForm.DR are only safe to subset when there is no
     *  form, or when NeedAppearances is off, no field can produce new glyphs and
     *  every widget carries a populated normal appearance. */
    private boolean isAcroFormDRSubsettingSafe() {
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(currentDoc);
            // A document with no form, or a form with no fields, never regenerates appearances, so
            // DR fonts may be subset.
            if (acroForm == null || acroForm.getFields().isEmpty()) return true;
            // If the form demands the viewer regenerate, the DR must be retained fully.
            if (acroForm.getNeedAppearances()) return false;
            // A single editable field opens the door to viewer-driven appearance
            // regeneration using the DR fonts.
            for (PDField field : acroForm.getFieldTree()) {
                if (canFieldProduceNewGlyphs(field)) return false;
            }
            // Additionally every widget must carry a pre-existing /AP entry
            // so the viewer uses AP directly instead of regenerating from DR.
            for (PDPage page : currentDoc.getPages()) {
                try {
                    for (PDAnnotation annot : page.getAnnotations()) {
                        if (!PDAnnotationWidget.SUB_TYPE.equals(annot.getSubtype())) continue;
                        PDAppearanceDictionary ap = annot.getAppearance();
                        if (ap == null) {
                            LOG.fine("DR subsetting unsafe: widget has no /AP entry");
                            return false;
                        }
                        PDAppearanceEntry normal = ap.getNormalAppearance();
                        if (normal == null) {
                            LOG.fine("DR subsetting unsafe: widget has no /AP/N entry");
                            return false;
                        }
                        // The /N entry must actually be populated.
                        if (!normal.isStream() && normal.isSubDictionary()
                                && normal.getSubDictionary().isEmpty()) {
                            LOG.fine("DR subsetting unsafe: widget /AP/N sub-dict is empty");
                            return false;
                        }
                    }
                } catch (Exception e) {
                    LOG.log(java.util.logging.Level.FINE, "DR subsetting safety check failed reading annotations", e);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "AcroForm safety check failed; assuming editable", e);
            return false;
        }
    }

    /** True if the field may produce new glyphs at runtime.
     *
     * <ul>
     *   <li>read-only fields → false</li>
     *   <li>{@code Btn} and {@code Sig} → false</li>
     *   <li>{@code Ch} → only editable combo boxes</li>
     *   <li>{@code Tx}, unknown or missing field type → true</li>
     * </ul>
     */
    private static boolean canFieldProduceNewGlyphs(PDField field) {
        if (field.isReadOnly()) return false;
        String ft = field.getFieldType();
        // A field with no type is treated as able to produce new glyphs.
        if (ft == null) return true;
        switch (ft) {
            case "Btn", "Sig":
                return false;
            case "Ch":
                // Only editable combo boxes accept free text. List boxes and fixed combos only
                // show their existing options.
                return field instanceof PDComboBox combo && combo.isEdit();
            case "Tx":
                return true;
            default:
                // any other ft → treat as editable to be safe
                return true;
        }
    }

    /**
     * Collects all fonts from a {@link PDResources}, including fonts nested
     * inside form XObjects. A {@code visitedForms} set guards against
     * circular XObject references.
     */
    private void collectFontsFromResources(PDResources resources,
                                           Map<COSBase, PDFont> result,
                                           Set<COSBase> visitedForms) {
        for (COSName name : resources.getFontNames()) {
            try {
                PDFont font = resources.getFont(name);
                if (font != null) {
                    result.putIfAbsent(font.getCOSObject(), font);
                }
            } catch (Exception ignored) { /* font resolution failed; skip */ }
        }
        for (COSName name : resources.getXObjectNames()) {
            try {
                org.apache.pdfbox.pdmodel.graphics.PDXObject xobj = resources.getXObject(name);
                if (!(xobj instanceof org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject form)) continue;
                // Forms without their own /Resources are skipped.
                if (form.getResources() == null) continue;
                // Guards against cycles and repeated forms. The set is shared with annotation
                // appearance collection.
                if (!visitedForms.add(form.getCOSObject())) continue;
                collectFontsFromResources(form.getResources(), result, visitedForms);
            } catch (Exception ignored) { /* XObject resolution failed; skip */ }
        }
    }

    private Set<org.apache.pdfbox.cos.COSObjectKey> collectEditableWidgetFontDictKeys() {
        Set<org.apache.pdfbox.cos.COSObjectKey> result = new HashSet<>();
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(currentDoc);
            if (acroForm == null) return result;
            if (acroForm.getFields().isEmpty()) return result;
            // No editable field at all → nothing to collect.
            boolean hasEditable = false;
            for (PDField f : acroForm.getFieldTree()) {
                if (canFieldProduceNewGlyphs(f)) { hasEditable = true; break; }
            }
            if (!hasEditable) return result;
            for (PDPage page : currentDoc.getPages()) {
                java.util.List<PDAnnotation> annotations;
                try { annotations = page.getAnnotations(); } catch (IOException e) { continue; }
                if (annotations == null) continue;
                for (PDAnnotation annotation : annotations) {
                    if (!PDAnnotationWidget.SUB_TYPE.equals(annotation.getSubtype())) continue;
                    PDField field = findFieldForWidget(acroForm, annotation);
                    if (field == null) continue;
                    if (!canFieldProduceNewGlyphs(field)) continue;
                    // Editable widget — collect the font-dict keys of its
                    // normal, rollover and down appearances.
                    PDAppearanceDictionary app = annotation.getAppearance();
                    if (app == null) continue;
                    collectFontDictKeysFromAppearanceEntry(app.getNormalAppearance(), result);
                    collectFontDictKeysFromAppearanceEntry(app.getRolloverAppearance(), result);
                    collectFontDictKeysFromAppearanceEntry(app.getDownAppearance(), result);
                }
            }
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "collectEditableWidgetFontDictKeys failed", e);
        }
        return result;
    }

    private void collectFontDictKeysFromAppearanceEntry(
            PDAppearanceEntry entry, Set<org.apache.pdfbox.cos.COSObjectKey> result) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                collectFontDictKeysFromResources(entry.getAppearanceStream(), result);
            } else if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    collectFontDictKeysFromResources(stream, result);
                }
            }
        } catch (Exception ignored) { /* tolerant */ }
    }

    private void collectFontDictKeysFromResources(
            PDAppearanceStream stream, Set<org.apache.pdfbox.cos.COSObjectKey> result) {
        if (stream == null) return;
        PDResources res = stream.getResources();
        if (res == null) return;
        // Take the indirect key of each raw /Font entry; inline font dicts
        // have no key and are skipped.
        org.apache.pdfbox.cos.COSDictionary fontSubDict =
                res.getCOSObject().getCOSDictionary(COSName.FONT);
        if (fontSubDict == null) return;
        for (org.apache.pdfbox.cos.COSName name : fontSubDict.keySet()) {
            org.apache.pdfbox.cos.COSBase item = fontSubDict.getItem(name);
            // Only indirect /Font entries have keys. Inline font dicts cannot be excluded by key.
            if (item instanceof org.apache.pdfbox.cos.COSObject ref) {
                org.apache.pdfbox.cos.COSObjectKey k = ref.getKey();
                if (k != null) result.add(k);
            }
        }
    }

    private void subsetFont(PDDocument doc, PDFont font, FontGlyphData data,
                            java.util.List<PDFont> fontGroupSiblings) throws IOException {
        String fontName = font.getName();
        // resubsetFonts=false: skip fonts that already carry the six-letter subset prefix.
        if (!resubsetFonts) {
            // Subset names are six uppercase letters plus '+', such as "ABCDEF+Arial". With
            // resubsetFonts=false such fonts keep their file and names entirely.
            if (fontName != null && fontName.matches("[A-Z]{6}\\+.*")) {
                LOG.fine(() -> "Font '" + fontName + "' is already subset (BaseFont prefix), skipping (resubsetFonts=false).");
                return;
            }
            // Also check FontDescriptor/FontName (for Type0 fonts the descendant's descriptor).
            try {
                COSDictionary fontDict = font.getCOSObject();
                COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
                if (fd == null && font instanceof PDType0Font) {
                    COSBase desc = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                    if (desc instanceof org.apache.pdfbox.cos.COSArray arr && arr.size() > 0
                            && arr.getObject(0) instanceof COSDictionary cid) {
                        fd = cid.getCOSDictionary(COSName.FONT_DESC);
                    }
                }
                if (fd != null) {
                    String fdName = fd.getNameAsString(COSName.FONT_NAME);
                    if (fdName != null && fdName.matches("[A-Z]{6}\\+.*")) {
                        LOG.fine(() -> "Font '" + fontName + "' is already subset (FontName prefix), skipping (resubsetFonts=false).");
                        return;
                    }
                }
            } catch (Exception ignored) {}
        }
        if (font instanceof PDTrueTypeFont pdttf) {
            subsetSimpleTrueTypeFont(pdttf, data, fontGroupSiblings);
        } else if (font instanceof PDType0Font pdt0) {
            subsetType0Font(doc, pdt0, data);
        }
    }

    // ── Simple TrueType subsetting ─────────────────────────────────────────────

    private void subsetSimpleTrueTypeFont(PDTrueTypeFont font, FontGlyphData data,
                                          java.util.List<PDFont> fontGroupSiblings) throws IOException {
        String fontName = font.getName();
        COSDictionary fontDescriptor = font.getCOSObject().getCOSDictionary(COSName.FONT_DESC);
        if (fontDescriptor == null) return;

        COSBase val = fontDescriptor.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (!(val instanceof COSStream fontFileStream)) return;

        byte[] ttfBytes;
        try (java.io.InputStream is = fontFileStream.createInputStream()) { ttfBytes = is.readAllBytes(); }

        TrueTypeFont ttf;
        try {
            ttf = new org.apache.fontbox.ttf.TTFParser(true)
                    .parse(new RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "Cannot parse TTF for '" + fontName + "'", e);
            return;
        }
        try {
            // OS/2 fsType embedding-rights: skip subsetting for fonts that forbid it.
            if (!isSubsettingPermitted(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': subsetting not permitted by OS/2 fsType");
                return;
            }

            // A TTF without a cmap table cannot be subset.
            if (ttf.getCmap() == null) {
                LOG.fine(() -> "Skipping simple subset of '" + fontName + "': embedded TTF has no cmap table");
                return;
            }

            // GIDs of the drawn codes; for standard encodings with incomplete
            // analysis all codes 32-255 are kept as well.
            String encName = font.getCOSObject().getNameAsString(COSName.ENCODING);
            boolean isStdEnc = "WinAnsiEncoding".equals(encName)
                    || "MacRomanEncoding".equals(encName)
                    || "MacOSRomanEncoding".equals(encName);
            Set<Integer> gids = new java.util.TreeSet<>();
            for (int code : data.codes) {
                int gid = font.codeToGID(code);
                if (gid > 0) gids.add(gid);
            }
            // Codes are incomplete when this font or a sibling is also used from
            // a Tiling Pattern or Soft Mask Group.
            boolean codesIncomplete = fontsOutsideAnalysis == null
                    || fontsOutsideAnalysis.contains(font.getCOSObject())
                    || fontGroupSiblings.stream()
                    .anyMatch(f -> fontsOutsideAnalysis.contains(f.getCOSObject()));
            // For standard encodings with incomplete analysis, every code 32–255 that maps to a
            // real glyph is kept. Text drawn from patterns or soft masks, which the analysis
            // cannot see, still renders.
            if (isStdEnc && codesIncomplete) {
                for (int code = 32; code <= 255; code++) {
                    try {
                        int gid = font.codeToGID(code);
                        if (gid > 0) gids.add(gid);
                    } catch (Exception ignored) { /* codeToGID may throw for undefined codes */ }
                }
            }

            Map<Integer, Integer> gidToUnicode =
                    buildGidToUnicodeFromTtf(ttf, gids);
            // Does the font have a Unicode cmap subtable?
            boolean hasUnicodeCmap = false;
            org.apache.fontbox.ttf.CmapTable ct = ttf.getCmap();
            if (ct != null) {
                hasUnicodeCmap = ct.getSubtable(0, 4) != null
                              || ct.getSubtable(3, 10) != null
                              || ct.getSubtable(0, 3) != null
                              || ct.getSubtable(3, 1) != null
                              || ct.getSubtable(0, 1) != null;
            }
            // PUA-bias: no Unicode cmap, or all mapped codepoints lie in the
            // Private Use Area (0xE000–0xF8FF), as in symbol fonts using 0xF000+code.
            boolean isPuaBias = !hasUnicodeCmap
                    || (!gidToUnicode.isEmpty()
                        && gidToUnicode.values().stream()
                            .allMatch(cp -> cp >= 0xE000 && cp <= 0xF8FF));
            Map<Integer, Integer> codeToOldGid = new LinkedHashMap<>();
            Map<Integer, Integer> codeToRealUnicode = new LinkedHashMap<>();
            if (isPuaBias) {
                org.apache.fontbox.ttf.CmapTable cmapTable = ttf.getCmap();
                org.apache.fontbox.ttf.CmapSubtable macCmap = cmapTable != null ? cmapTable.getSubtable(1, 0) : null;
                org.apache.fontbox.ttf.CmapLookup winSymbolCmap = ttf.getUnicodeCmapLookup(false);
                // In this branch the GID set is rebuilt from the symbol cmaps, so GIDs found
                // through codeToGID above are discarded.
                gids.clear();
                for (int code : data.codes) {
                    try {
                        // Try Mac Roman first, then the 0xF000+code symbol range.
                        int gid = 0;
                        if (macCmap != null) gid = macCmap.getGlyphId(code);
                        if (gid <= 0 && winSymbolCmap != null) {
                            // This is the symbol convention where code 0x41 is stored at U+F041.
                            gid = winSymbolCmap.getGlyphId(0xF000 + code);
                        }
                        if (gid <= 0) continue; // no mapping at all → drop code
                        gids.add(gid);
                        codeToOldGid.put(code, gid);
                        // Keep the font's own non-PUA Unicode for this code.
                        String uStr = font.toUnicode(code);
                        if (uStr != null && !uStr.isEmpty()) {
                            int cp = uStr.codePointAt(0);
                            // Only a non-PUA, non-zero first code point from the font's own
                            // ToUnicode is kept. Codes without one get no ToUnicode entry in the
                            // direct rebuild.
                            if (cp > 0 && (cp < 0xE000 || cp > 0xF8FF)) {
                                codeToRealUnicode.put(code, cp);
                            }
                        }
                    } catch (Exception ex) {
                        // skip invalid font/encoding entry
                    }
                }
                if (gids.isEmpty()) {
                    LOG.fine(() -> "Font '" + fontName + "': could not resolve any GIDs via Mac/PUA cmap — skipping subset");
                    return;
                }
                // This becomes old GID → real Unicode. When two codes share a GID, the first one
                // encountered wins.
                gidToUnicode = codeToRealUnicode.entrySet().stream()
                        .filter(e -> codeToOldGid.containsKey(e.getKey()))
                        .collect(java.util.stream.Collectors.toMap(e -> codeToOldGid.get(e.getKey()),
                                                                   Map.Entry::getValue,
                                                                   (a, b) -> a,
                                                                   HashMap::new));
            }

            // Unicode codepoints passed to TTFSubsetter.addAll() (not for PUA-bias fonts).
            Set<Integer> unicodes = new java.util.TreeSet<>();
            if (!isPuaBias) {
                org.apache.fontbox.ttf.CmapLookup unicodeCmap = ttf.getUnicodeCmapLookup(false);
                for (int gid : gids) {
                    Integer unicode = gidToUnicode.get(gid);
                    if (unicode != null) unicodes.add(unicode);
                    List<Integer> all = unicodeCmap != null ? unicodeCmap.getCharCodes(gid) : null;
                    if (all != null) unicodes.addAll(all);
                }
            }
            if (gids.isEmpty()) return;

            // Type0 siblings sharing this font file: keep their glyphs and Unicode
            // codepoints in the same subset.
            for (PDFont sib : fontGroupSiblings) {
                if (sib == font || !(sib instanceof PDType0Font t0Sib)) continue;
                FontGlyphData sibData = currentFontGlyphData.get(sib);
                if (sibData == null) continue;
                for (int sibCode : sibData.codes) {
                    try {
                        String uStr = sib.toUnicode(sibCode);
                        if (uStr != null && !uStr.isEmpty()) {
                            int cp = uStr.codePointAt(0);
                            if (cp > 0) unicodes.add(cp);
                        }
                        int origGid = t0Sib.getDescendantFont().codeToGID(sibCode);
                        if (origGid > 0) gids.add(origGid);
                    } catch (Exception ignored) {}
                }
            }

            List<String> keepTables = java.util.Arrays.asList(
                "head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf", "hmtx", "fpgm", "gasp", "cmap", "name", "post"
            );

            // PUA-bias fonts: add a (3,1) cmap subtable and re-parse before subsetting.
            if (isPuaBias) {
                // The re-parse is needed because TTFSubsetter reads the parsed font. The original
                // ttfBytes stay the size baseline and the fallback content below.
                byte[] injected = injectWindowsUnicodeCmap(ttfBytes);
                try {
                    ttf.close();
                } catch (Exception ignored) {}
                try {
                    ttf = new org.apache.fontbox.ttf.TTFParser(true)
                            .parse(new RandomAccessReadBuffer(injected));
                } catch (Exception e) {
                    LOG.fine(() -> "Font subsetting: re-parse after cmap injection failed for '" + fontName + "': "
                            + e.getMessage());
                    return;
                }
            }

            CustomCmapSubsetter subsetter;
            try {
                subsetter = new CustomCmapSubsetter(ttf, keepTables);
            } catch (IOException e) {
                LOG.fine(() -> "Font subsetting failed for '" + fontName + "': " + e.getMessage());
                return;
            }
            subsetter.addAll(unicodes);
            // Force-include invisible characters: U+200B (Zero Width Space),
            // U+200C (Zero Width Non-Joiner), U+2060 (Word Joiner),
            // U+FEFF (Zero Width No-Break Space).
            subsetter.forceInvisible(0x200B);
            subsetter.forceInvisible(0x200C);
            subsetter.forceInvisible(0x2060);
            subsetter.forceInvisible(0xFEFF);
            subsetter.addGlyphIds(gids);
            // PUA-bias fonts get per-code cmap tables mapping code → old GID.
            if (isPuaBias && !codeToOldGid.isEmpty()) {
                // Symbol fonts get cmap (1,0) and (3,1) mapping each drawn code straight to its
                // glyph, so code-based lookup keeps working after renumbering.
                subsetter.addCustomCmap(1, 0, codeToOldGid);
                subsetter.addCustomCmap(3, 1, codeToOldGid);
            }

            Map<Integer, Integer> gidToCid;
            try {
                // The GID map must be taken before writeToStream. The subset tag depends on it,
                // and so does the old→new map recorded later.
                gidToCid = subsetter.getGIDMap();
            } catch (ArrayIndexOutOfBoundsException e) {
                // Corrupt composite glyph refs make getGIDMap fail. Skip subsetting.
                LOG.log(java.util.logging.Level.FINE,
                        "Font '" + fontName + "': getGIDMap failed (corrupt composite glyph refs), skipping", e);
                return;
            }
            String tag = getSubsetTag(gidToCid);
            subsetter.setPrefix(tag);

            ByteArrayOutputStream subsetOut = new ByteArrayOutputStream();
            try {
                subsetter.writeToStream(subsetOut);
            } catch (IllegalStateException e) {
                // No glyphs were selected for the subset font — leave it untouched.
                LOG.fine(() -> "Font '" + fontName + "': subset is empty, skipping.");
                return;
            }
            byte[] subsetBytes = subsetOut.toByteArray();
            subsetBytes = fixMaxpTable(subsetBytes);

            // Only replace if subset is actually smaller
            int subsetLen = subsetBytes.length;
            // If the subset is not smaller, the original glyph data is kept. The file is still
            // rewritten, with its maxp limits recomputed and its checksum refreshed. BaseFont is
            // not renamed, so callers see this case as "not subset".
            if (subsetLen >= ttfBytes.length) {
                // Subset didn't help — still apply the maxp fix to the original TTF.
                byte[] ttfFixed = fixMaxpTable(ttfBytes);
                ttfFixed = recalcHeadCheckSumAdjustment(ttfFixed);
                writeFontStream(fontFileStream, ttfFixed);
                return;
            }

            // Subset FontName must be XXXXXX+PostScriptName.
            // Strip any existing prefix before adding the new one.
            String baseFontName = fontName.replaceFirst("^[A-Z]{6}\\+", "");
            // For base names listed in mergedFontBaseNames, the tag is put in front of the full
            // current name, which may already carry a prefix. All other fonts lose any old prefix
            // first. For example, "ABCDEF+Arial" becomes "XYZQRS+Arial".
            String newName = (mergedFontBaseNames != null && mergedFontBaseNames.contains(baseFontName))
                    ? tag + fontName
                    : tag + baseFontName;
            byte[] newNameTable = buildNameTable(newName);
            if (newNameTable != null) {
                // Stripping zeroes the old "name" entry. injectTtfTable then reuses that zeroed
                // directory slot instead of growing the directory.
                subsetBytes = stripTtfTable(subsetBytes, "name");
                subsetBytes = injectTtfTable(subsetBytes, "name", newNameTable);
            }
            // The checksum adjustment must be recomputed last, after every byte edit including the
            // name table swap.
            subsetBytes = recalcHeadCheckSumAdjustment(subsetBytes);
            writeFontStream(fontFileStream, subsetBytes);

            // gidToCid maps newGid -> oldGid; inverse gives oldGid -> newGid.
            Map<Integer, Integer> oldToNewGid = new HashMap<>();
            // The subsetter's map goes new GID → old GID. Inverting it means old GIDs that were
            // not kept have no entry. For example, {0→0, 1→37, 2→112} becomes {0→0, 37→1, 112→2}.
            gidToCid.forEach((newGid, oldGid) -> oldToNewGid.put(oldGid, newGid));
            // Keyed by the identical COSStream object. fixType0SiblingAfterTrueTypeSubset finds
            // this map only if its sibling's FontFile2 resolves to this same instance. Another
            // object with equal content finds nothing and falls back to Unicode lookup.
            oldToNewGidByFontFile.put(fontFileStream, oldToNewGid);

            // Rename BaseFont and FontName to the name stored in the new name table.
            font.getCOSObject().setName(COSName.BASE_FONT, newName);
            fontDescriptor.setName(COSName.FONT_NAME, newName);

            // Rebuild FirstChar/LastChar/Widths for standard encodings from the TTF
            // advance widths. Glyphs not kept in the subset get the .notdef width
            // unless the code set is incomplete.
            if (isStdEnc) {
                try {
                    Encoding encObj = Encoding.getInstance(
                            "WinAnsiEncoding".equals(encName) ? COSName.WIN_ANSI_ENCODING : COSName.MAC_ROMAN_ENCODING);
                    org.apache.fontbox.ttf.CmapLookup origCmap = ttf.getUnicodeCmapLookup(false);
                    int upm = ttf.getHeader().getUnitsPerEm();
                    LOG.fine(() -> "Width rebuild for '" + fontName + "': encObj=" + (encObj!=null) + " origCmap=" + (origCmap!=null) + " upm=" + upm);
                    if (encObj != null && origCmap != null && upm > 0) {
                        // Index = code - 32, covering codes 32–255.
                        int[] widths = new int[224]; // codes 32-255
                        int newFc = 255, newLc = 0;
                        for (int code = 32; code <= 255; code++) {
                            try {
                                String glyphName = encObj.getName(code);
                                if (glyphName == null || ".notdef".equals(glyphName)) continue;
                                // Resolve to Unicode via AGL, then to TTF GID
                                String ucStr = GlyphList.getAdobeGlyphList()
                                        .toUnicode(glyphName);
                                if (ucStr == null || ucStr.isEmpty()) continue;
                                int uc = ucStr.codePointAt(0);
                                int gid = origCmap.getGlyphId(uc);
                                if (gid > 0) {
                                    // With a complete code set, glyphs dropped from the subset are
                                    // measured as GID 0, the .notdef advance. Codes never drawn
                                    // then report that width.
                                    if (!codesIncomplete && !gids.contains(gid)) gid = 0;
                                    int advTtf = ttf.getHorizontalMetrics().getAdvanceWidth(gid);
                                    // Widths are scaled from font units to 1/1000 em. For example,
                                    // an advance of 1229 at unitsPerEm 2048 becomes round(600.1) =
                                    // 600.
                                    int w = (int) Math.round(advTtf * 1000.0 / upm);
                                    // Codes with width 0 stay outside the FirstChar/LastChar
                                    // bounds unless they lie between other codes. Gaps inside the
                                    // bounds are written as 0.
                                    if (w > 0) {
                                        widths[code - 32] = w;
                                        if (code < newFc) newFc = code;
                                        if (code > newLc) newLc = code;
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                        if (newFc <= newLc) {
                            org.apache.pdfbox.cos.COSArray newWidthsArr =
                                    new org.apache.pdfbox.cos.COSArray();
                            for (int code = newFc; code <= newLc; code++) {
                                newWidthsArr.add(COSInteger.get(widths[code - 32]));
                            }
                            font.getCOSObject().setInt(COSName.FIRST_CHAR, newFc);
                            font.getCOSObject().setInt(COSName.LAST_CHAR, newLc);
                            font.getCOSObject().setItem(COSName.WIDTHS, newWidthsArr);
                            int logFc = newFc, logLc = newLc;
                            LOG.fine(() -> "Rebuilt /Widths for '" + fontName
                                    + "': FC=" + logFc + " LC=" + logLc);
                        }
                    }
                } catch (Exception e) {
                    LOG.log(java.util.logging.Level.FINE,
                            "Width rebuild failed for '" + fontName + "': " + e.getMessage(), e);
                }
            }

            // PUA-bias fonts with known real Unicode get a direct code → Unicode
            // ToUnicode; all others the encoding/GID based rebuild.
            if (isPuaBias && !codeToRealUnicode.isEmpty()) {
                rebuildToUnicodeSimpleDirect(currentDoc, font, codeToRealUnicode);
            } else {
                rebuildToUnicodeSimple(currentDoc, font, data.codes, gidToUnicode);
            }
            LOG.fine(() -> String.format("Subset simple font '%s': %d → %d bytes (%.0f%%)",
                    fontName, ttfBytes.length, subsetLen,
                    100.0 * (ttfBytes.length - subsetLen) / ttfBytes.length));
        } finally {
            ttf.close();
        }
    }

    // ── Type0 / CIDFont subsetting ─────────────────────────────────────────────

    private void subsetType0Font(PDDocument doc, PDType0Font font, FontGlyphData data) throws IOException {
        String fontName = font.getName();
        // Only Identity-H/V encodings are supported.
        String encoding = font.getCOSObject().getNameAsString(COSName.ENCODING);
        if (!"Identity-H".equals(encoding) && !"Identity-V".equals(encoding)) {
            LOG.fine(() -> "Skipping subset of CIDFont '" + fontName + "': unsupported encoding '" + encoding + "' (only Identity-H/V supported)");
            return;
        }

        COSArray descendants = font.getCOSObject().getCOSArray(COSName.DESCENDANT_FONTS);
        if (descendants == null || descendants.size() == 0) return;
        COSBase descObj = descendants.getObject(0);
        if (!(descObj instanceof COSDictionary cidFontDict)) return;
        COSDictionary fontDescriptor = cidFontDict.getCOSDictionary(COSName.FONT_DESC);
        if (fontDescriptor == null) return;

        // Only FontFile2 (TrueType) is subsettable.
        COSStream fontFileStream = null;
        COSBase ff2 = fontDescriptor.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (ff2 instanceof COSStream s) fontFileStream = s;
        if (fontFileStream == null) return;

        byte[] ttfBytes;
        try (java.io.InputStream is = fontFileStream.createInputStream()) { ttfBytes = is.readAllBytes(); }

        TrueTypeFont ttf;
        try {
            ttf = new org.apache.fontbox.ttf.TTFParser(true)
                    .parse(new RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "Cannot parse TTF for '" + fontName + "'", e);
            return;
        }
        try {
            // OS/2 fsType embedding-rights: skip subsetting for fonts that forbid it.
            if (!isSubsettingPermitted(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': subsetting not permitted by OS/2 fsType");
                return;
            }

            // Existing explicit CIDToGIDMap stream, if any.
            COSBase existingCidToGidBase = cidFontDict.getDictionaryObject(
                    COSName.getPDFName("CIDToGIDMap"));
            // A missing or name-valued CIDToGIDMap, such as /Identity, is treated as identity.
            boolean isIdentity = !(existingCidToGidBase instanceof COSStream);
            byte[] existingCidToGidBytes = null;
            if (!isIdentity) {
                try (java.io.InputStream is = ((COSStream) existingCidToGidBase).createInputStream()) {
                    existingCidToGidBytes = is.readAllBytes();
                }
            }

            // Build CID -> old GID map via PDFBox's code->GID resolution
            Map<Integer, Integer> codeToOldGid = new HashMap<>();
            for (int code : data.codes) {
                // Codes resolving to GID 0 get no entry, so they can only be rescued by the
                // whitespace redirect.
                int gid = font.getDescendantFont().codeToGID(code);
                if (gid > 0) {
                    codeToOldGid.put(code, gid);
                }
            }
            // Codes whose ToUnicode is whitespace but that have no glyph are
            // redirected to the space glyph.
            redirectNotdefWhitespace(
                    font, ttf, data.codes, codeToOldGid);
            // Nothing drawn resolves to a real glyph, even after the whitespace redirect. The font
            // is left unchanged.
            if (codeToOldGid.isEmpty()) return;

            // Build old GID -> Unicode map for ToUnicode rebuild
            Map<Integer, Integer> oldGidToUnicode = buildGidToUnicodeFromTtf(ttf, codeToOldGid.values());

            // PUA-bias skip: if the TTF cmap only yields Private Use Area codepoints,
            // re-subsetting would lose the real Unicode mapping; keep the font as is.
            if (!oldGidToUnicode.isEmpty()
                    && oldGidToUnicode.values().stream()
                        .allMatch(cp -> cp >= 0xE000 && cp <= 0xF8FF)) {
                LOG.fine(() -> "CIDFont '" + fontName
                        + "': TTF cmap contains only PUA codepoints (Ghostscript 0xF000-bias subset)"
                        + " — skipping re-subset to preserve existing /ToUnicode");
                return;
            }

            // Collect Unicode codepoints for the new subset TTF (needed by TTFSubsetter)
            Set<Integer> unicodeCodePoints = new java.util.TreeSet<>();
            for (int oldGid : new HashSet<>(codeToOldGid.values())) {
                Integer unicode = oldGidToUnicode.get(oldGid);
                if (unicode != null) unicodeCodePoints.add(unicode);
            }

            // Safety check — if the TrueType font lacks a cmap table the subsetter cannot work
            if (ttf.getCmap() == null) {
                LOG.fine(() -> "Skipping subset of CIDFont '" + fontName + "': embedded TTF has no cmap table");
                return;
            }

            List<String> keepTables = java.util.Arrays.asList(
                    "head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf", "hmtx", "fpgm", "gasp", "cmap", "name", "post");
            TTFSubsetter subsetter = new TTFSubsetter(ttf, keepTables);

            subsetter.addAll(unicodeCodePoints);
            // Force-include invisible/zero-width characters.
            subsetter.forceInvisible(0x200B);
            subsetter.forceInvisible(0x200C);
            subsetter.forceInvisible(0x2060);
            subsetter.forceInvisible(0xFEFF);
            // Also preserve the exact old GIDs
            subsetter.addGlyphIds(new HashSet<>(codeToOldGid.values()));

            // newGid -> oldGid map from the subsetter, inverted
            Map<Integer, Integer> gidToCid = subsetter.getGIDMap();
            Map<Integer, Integer> oldGidToNewGid = new HashMap<>();
            gidToCid.forEach((newGid, oldGid) -> oldGidToNewGid.put(oldGid, newGid));

            // Generate new subset tag
            String tag = getSubsetTag(gidToCid);
            subsetter.setPrefix(tag);

            // Write subset TTF to buffer
            ByteArrayOutputStream subsetOut = new ByteArrayOutputStream();
            try {
                subsetter.writeToStream(subsetOut);
            } catch (IllegalStateException e) {
                LOG.fine(() -> "Font '" + fontName + "': subset is empty, skipping.");
                return;
            }
            byte[] subsetBytes = subsetOut.toByteArray();
            subsetBytes = fixMaxpTable(subsetBytes);

            // Only replace if subset is smaller; still apply minimal maxp fix otherwise.
            int subsetLenCid = subsetBytes.length;
            if (subsetLenCid >= ttfBytes.length) {
                byte[] ttfFixed = fixMaxpTable(ttfBytes);
                ttfFixed = recalcHeadCheckSumAdjustment(ttfFixed);
                writeFontStream(fontFileStream, ttfFixed);
                return;
            }

            // Replace the TTF name table so the PostScript name matches the new BaseFont.
            {
                // Unlike the simple-font path, the tag goes before the current name without
                // stripping an old prefix. The same string is written to the name table, both
                // BaseFonts and FontName below, so they stay identical.
                String newCidPsName = tag + fontName;
                byte[] newCidNameTable = buildNameTable(newCidPsName);
                if (newCidNameTable != null) {
                    subsetBytes = stripTtfTable(subsetBytes, "name");
                    subsetBytes = injectTtfTable(subsetBytes, "name", newCidNameTable);
                }
            }
            subsetBytes = recalcHeadCheckSumAdjustment(subsetBytes);

            // Always write an explicit CIDToGIDMap so the renumbered GIDs are
            // used even when the document previously had Identity (no stream).
            int maxCode = data.codes.stream().mapToInt(Integer::intValue).max().orElse(0);
            // The new map is at least as long as the old explicit map. For example, an old map of
            // 40 bytes (CIDs 0–19) with a highest used code of 7 still gives mapSize 20. Every CID
            // that was not drawn maps to GID 0.
            if (existingCidToGidBytes != null) maxCode = Math.max(maxCode, existingCidToGidBytes.length / 2 - 1);
            int mapSize = maxCode + 1;
            byte[] newCidToGidBytes = new byte[mapSize * 2];
            // Only drawn codes with a resolved old GID get a non-zero entry. An old GID the
            // subsetter dropped also becomes 0 through getOrDefault.
            for (int code : data.codes) {
                if (code >= mapSize) continue;
                Integer oldGid = codeToOldGid.get(code);
                if (oldGid == null) continue;
                int newGid = oldGidToNewGid.getOrDefault(oldGid, 0);
                // Each entry is two bytes, big-endian. Code 3 → new GID 0x0102 writes bytes 6 and
                // 7 as 0x01, 0x02.
                newCidToGidBytes[code * 2]     = (byte) (newGid >> 8);
                newCidToGidBytes[code * 2 + 1] = (byte) (newGid & 0xFF);
            }
            COSStream newCidToGidStream = doc.getDocument().createCOSStream();
            try (java.io.OutputStream os = newCidToGidStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(newCidToGidBytes);
            }
            cidFontDict.setItem(COSName.getPDFName("CIDToGIDMap"), newCidToGidStream);

            // Rebuild ToUnicode for the used codes
            COSBase existingTu = font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE);
            rebuildToUnicode(doc, font, data.codes, oldGidToUnicode, codeToOldGid, existingTu);

            // Rebuild /W widths from CID widths of used codes
            rebuildWidths(cidFontDict, data.codes);

            // Write subset TTF into the embedded stream
            writeFontStream(fontFileStream, subsetBytes);
            oldToNewGidByFontFile.put(fontFileStream, oldGidToNewGid);

            // Update BaseFont in both dicts and FontName in descriptor
            font.getCOSObject().setName(COSName.BASE_FONT, tag + fontName);
            cidFontDict.setName(COSName.BASE_FONT, tag + fontName);
            fontDescriptor.setName(COSName.FONT_NAME, tag + fontName);

            LOG.fine(() -> String.format("Subset CIDFont '%s' (%s): %d → %d bytes (%.0f%%), CIDToGIDMap %d entries",
                    fontName, isIdentity ? "Identity" : "explicit CIDToGIDMap",
                    ttfBytes.length, subsetLenCid,
                    100.0 * (ttfBytes.length - subsetLenCid) / ttfBytes.length,
                    mapSize));
        } finally {
            ttf.close();
        }
    }

    private static String getSubsetTag(Map<Integer, Integer> gidToCid) {
        // Six uppercase letters derived from the GID map's hash, used as the
        // subset prefix; short results are padded with 'A'.
        final String BASE25 = "BCDEFGHIJKLMNOPQRSTUVWXYZ";
        // The tag is derived from the hash of the new→old GID map, so the same glyph selection
        // always gets the same prefix. Digits are appended least significant first, using only
        // B–Z, and short results are left-padded with 'A'. For a hash of 0 the loop emits "B",
        // which is padded to "AAAAAB+". For 26 it emits "CC" (26 % 25 = 1, then 1 % 25 = 1),
        // giving "AAAACC+". The loop stops at six letters even if digits remain.
        long num = gidToCid.hashCode();
        StringBuilder sb = new StringBuilder();
        do {
            sb.append(BASE25.charAt((int)(Math.abs(num) % 25)));
            num /= 25;
        } while (num != 0 && sb.length() < 6);
        while (sb.length() < 6) sb.insert(0, 'A');
        sb.append('+');
        return sb.toString();
    }

    // ── ToUnicode CMap rebuild ─────────────────────────────────────────────────

    /**
     * Emits bfchar and bfrange entries into a StringBuilder, collapsing consecutive
     * code→unicode pairs into bfrange blocks for compactness.
     * Each entry must be a [code, unicode] int array sorted by code.
     */
    private static void writeCmapEntries(StringBuilder sb, List<int[]> mappings, int codeWidth) {
        String codeFmt = codeWidth == 2 ? "%04X" : "%02X";
        List<int[]> rangeEntries = new ArrayList<>();
        List<int[]> charEntries  = new ArrayList<>();
        int i = 0;
        while (i < mappings.size()) {
            int[] cur = mappings.get(i);
            int code = cur[0], cp = cur[1];

            // Non-BMP (surrogate pairs) → bfchar with UTF-16 surrogate pair
            if (cp > 0xFFFF) {
                // Code points above U+FFFF are never put in a bfrange and always go out as single
                // bfchar entries.
                charEntries.add(cur);
                i++;
                continue;
            }

            // Try to extend a bfrange starting at i
            int j = i;
            while (j + 1 < mappings.size()) {
                int[] next = mappings.get(j + 1);
                // A range grows only while both the code and the code point go up by exactly 1
                // and neither crosses a low-byte boundary.
                // For example, 0x41→U+0041, 0x42→U+0042, 0x43→U+0043 becomes "<0041> <0043>
                // <0041>".
                if (next[0] == mappings.get(j)[0] + 1
                        && next[1] == mappings.get(j)[1] + 1
                        && next[1] <= 0xFFFF
                        && (next[0] & 0xFF) != 0
                        && (next[1] & 0xFF) != 0) {
                    j++;
                } else {
                    break;
                }
            }
            if (j > i) {
                // bfrange [i..j]
                rangeEntries.add(new int[]{code, mappings.get(j)[0], cp});
                i = j + 1;
            } else {
                charEntries.add(cur);
                i++;
            }
        }

        // bfrange and bfchar are written in blocks of at most 100 entries each. For example, 250
        // ranges give blocks of 100, 100 and 50.
        for (int j = 0; j < rangeEntries.size(); j += 100) {
            List<int[]> chunk = rangeEntries.subList(j, Math.min(j + 100, rangeEntries.size()));
            sb.append(chunk.size()).append(" beginbfrange\n");
            for (int[] r : chunk) {
                sb.append(String.format("<" + codeFmt + "> <" + codeFmt + "> <%04X>\n", r[0], r[1], r[2]));
            }
            sb.append("endbfrange\n");
        }

        for (int j = 0; j < charEntries.size(); j += 100) {
            List<int[]> chunk = charEntries.subList(j, Math.min(j + 100, charEntries.size()));
            sb.append(chunk.size()).append(" beginbfchar\n");
            for (int[] c : chunk) {
                int cp = c[1];
                if (cp <= 0xFFFF) {
                    sb.append(String.format("<" + codeFmt + "> <%04X>\n", c[0], cp));
                } else {
                    // This is a UTF-16 surrogate pair. For example, U+1F600 gives u = 0xF600, high
                    // = 0xD83D and low = 0xDE00, written as <D83DDE00>.
                    int u = cp - 0x10000;
                    int high = 0xD800 + (u >> 10);
                    int low  = 0xDC00 + (u & 0x3FF);
                    sb.append(String.format("<" + codeFmt + "> <%04X%04X>\n", c[0], high, low));
                }
            }
            sb.append("endbfchar\n");
        }
    }

    /**
     * For Type0 CIDFonts: codes whose ToUnicode mapping is a whitespace
     * codepoint but that have no glyph (not present in {@code codeToOldGid})
     * are redirected to a space glyph. Non-whitespace codes are untouched.
     *
     * <p>Preferred target is the GID of a code whose ToUnicode is U+0020;
     * otherwise the TTF Unicode cmap's glyph for U+0020. Fail-soft: any
     * exception or missing mapping leaves the map untouched.
     */
    private static void redirectNotdefWhitespace(PDType0Font font,
                                                 TrueTypeFont ttf,
                                                 Set<Integer> codes,
                                                 Map<Integer, Integer> codeToOldGid) {
        Map<Integer, Integer> origToU = new HashMap<>();
        if (!(font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE)
                instanceof COSStream tu)) return;
        try (java.io.InputStream is = tu.createInputStream()) {
            String text = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
            parseToUnicodeCMap(text, origToU);
        } catch (Exception e) { return; }

        // Collect whitespace-by-ToUnicode codes that have no glyph.
        List<Integer> whitespace = new ArrayList<>();
        for (int code : codes) {
            Integer cp = origToU.get(code);
            boolean isWhitespace = cp != null
                    && (Character.isSpaceChar(cp)
                        || Character.isWhitespace(cp));
            // Only whitespace codes with no glyph at all are redirected. Whitespace codes that
            // already resolve to a glyph keep it.
            if (isWhitespace && !codeToOldGid.containsKey(code)) {
                whitespace.add(code);
            }
        }
        if (whitespace.isEmpty()) return;

        Integer spaceGid = null;
        for (Map.Entry<Integer, Integer> e : codeToOldGid.entrySet()) {
            // The preferred target is a glyph already drawn for a code that maps to U+0020. That
            // glyph is sure to be in the subset, since its GID is in codeToOldGid.
            if (Integer.valueOf(0x20).equals(origToU.get(e.getKey()))) {
                spaceGid = e.getValue();
                break;
            }
        }
        if (spaceGid == null) {
            try {
                org.apache.fontbox.ttf.CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
                int gid = cmap != null ? cmap.getGlyphId(0x20) : 0;
                if (gid > 0) spaceGid = gid;
            } catch (IOException ignored) { return; }
        }
        if (spaceGid == null) return;
        for (int code : whitespace) codeToOldGid.put(code, spaceGid);
    }

    /**
     * Parses a ToUnicode CMap text into code → Unicode BMP entries (bfchar +
     * bfrange). Destinations above U+FFFF (e.g. surrogate pairs) are skipped.
     */
    private static void parseToUnicodeCMap(String text, Map<Integer, Integer> out) {
        java.util.regex.Pattern hexPat = java.util.regex.Pattern.compile("<([0-9A-Fa-f]+)>");
        // bfchar blocks: `<src> <dst>` pairs
        java.util.regex.Matcher bfcharBlock = java.util.regex.Pattern
                .compile("beginbfchar(.*?)endbfchar", java.util.regex.Pattern.DOTALL).matcher(text);
        while (bfcharBlock.find()) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("<([0-9A-Fa-f]+)>\\s*<([0-9A-Fa-f]+)>").matcher(bfcharBlock.group(1));
            while (m.find()) {
                int code = Integer.parseInt(m.group(1), 16);
                long cp = m.group(2).length() > 8 ? Long.MAX_VALUE : Long.parseLong(m.group(2), 16);
                // Destinations above U+FFFF, including surrogate pairs in a single hex string, are
                // dropped here. Codes with such mappings look unmapped to callers.
                if (cp <= 0xFFFF) out.put(code, (int) cp);
            }
        }
        // bfrange blocks: `<s> <e> <dst>` or `<s> <e> [ ... ]`
        java.util.regex.Matcher bfrangeBlock = java.util.regex.Pattern
                .compile("beginbfrange(.*?)endbfrange", java.util.regex.Pattern.DOTALL).matcher(text);
        while (bfrangeBlock.find()) {
            String block = bfrangeBlock.group(1).trim();
            java.util.regex.Matcher entry = java.util.regex.Pattern
                    .compile("<([0-9A-Fa-f]+)>\\s*<([0-9A-Fa-f]+)>\\s*(\\[.*?\\]|<[0-9A-Fa-f]+>)",
                            java.util.regex.Pattern.DOTALL)
                    .matcher(block);
            while (entry.find()) {
                int start = Integer.parseInt(entry.group(1), 16);
                int end   = Integer.parseInt(entry.group(2), 16);
                String dest = entry.group(3).trim();
                if (dest.startsWith("[")) {
                    java.util.regex.Matcher arrM = hexPat.matcher(dest);
                    int code = start;
                    // Array destinations are applied in order from the start code. Extra elements
                    // past the end code are ignored, and missing ones leave codes unmapped.
                    while (arrM.find() && code <= end) {
                        long cp = arrM.group(1).length() > 8 ? Long.MAX_VALUE : Long.parseLong(arrM.group(1), 16);
                        if (cp <= 0xFFFF) out.put(code, (int) cp);
                        code++;
                    }
                } else {
                    String base = dest.replaceAll("[<>]", "");
                    long baseUnicode = base.length() > 8 ? Long.MAX_VALUE : Long.parseLong(base, 16);
                    for (int code = start; code <= end; code++) {
                        long cp = baseUnicode + (code - start);
                        // An increasing range stops at U+FFFF. Codes after that point stay
                        // unmapped.
                        if (cp > 0xFFFF) break;
                        out.put(code, (int) cp);
                    }
                }
            }
        }
    }

    private void rebuildToUnicode(PDDocument doc, PDType0Font font, Set<Integer> codes,
                                   Map<Integer, Integer> oldGidToUnicode,
                                   Map<Integer, Integer> codeToOldGid,
                                   COSBase existingToUnicodeBase) {
        try {
            // Parse existing ToUnicode to extract code → real Unicode for unchanged mappings
            Map<Integer, Integer> existingMappings = new LinkedHashMap<>();
            if (existingToUnicodeBase instanceof COSStream existingStream) {
                try (java.io.InputStream is = existingStream.createInputStream()) {
                    String text = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
                    parseToUnicodeCMap(text, existingMappings);
                } catch (Exception ignored) {}
            }

            List<int[]> mappings = new ArrayList<>();
            Set<Integer> addedCodes = new HashSet<>();

            // Used codes: existing mapping first, else the old GID's Unicode
            for (int code : codes) {
                // A mapping from the existing ToUnicode beats a lookup through the font's cmap.
                // This keeps text extraction the same as before subsetting.
                Integer cp = existingMappings.get(code);
                if (cp == null) {
                    Integer oldGid = codeToOldGid.get(code);
                    if (oldGid != null) cp = oldGidToUnicode.get(oldGid);
                }
                if (cp != null) {
                    mappings.add(new int[]{code, cp});
                    addedCodes.add(code);
                }
            }

            // Preserve ALL other existing ToUnicode entries unchanged
            for (Map.Entry<Integer, Integer> e : existingMappings.entrySet()) {
                if (!addedCodes.contains(e.getKey())) {
                    mappings.add(new int[]{e.getKey(), e.getValue()});
                }
            }

            mappings.sort((a, b) -> Integer.compare(a[0], b[0]));
            if (mappings.isEmpty()) return;

            StringBuilder sb = new StringBuilder();
            sb.append("/CIDInit /ProcSet findresource begin\n");
            sb.append("12 dict begin\n");
            sb.append("begincmap\n");
            sb.append("/CIDSystemInfo\n");
            sb.append("<< /Registry (Adobe)\n");
            sb.append("/Ordering (UCS)\n");
            sb.append("/Supplement 0\n");
            sb.append(">> def\n");
            sb.append("/CMapName /Adobe-Identity-UCS def\n");
            sb.append("/CMapType 2 def\n");
            // Type0 codes here are always two bytes (Identity-H/V), so the code space is
            // <0000>–<FFFF> and codes are written as four hex digits.
            sb.append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
            writeCmapEntries(sb, mappings, 2);
            sb.append("endcmap\n");
            sb.append("CMapName currentdict /CMap defineresource pop\n");
            sb.append("end\n");
            sb.append("end\n");

            byte[] cmapBytes = sb.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            try (java.io.OutputStream os = toUnicodeStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "ToUnicode rebuild failed for '" + font.getName() + "'", e);
        }
    }

    /**
     * Rebuilds the ToUnicode CMap for a simple TrueType font. Standard encodings
     * map codes 32-255 by glyph name; other used codes are looked up via their GID.
     */
    private void rebuildToUnicodeSimple(PDDocument doc, PDTrueTypeFont font,
                                        Set<Integer> usedCodes, Map<Integer, Integer> gidToUnicode) {
        try {
            org.apache.pdfbox.cos.COSDictionary fontDict = font.getCOSObject();
            String encName = fontDict.getNameAsString(COSName.ENCODING);
            boolean isStdEnc = "WinAnsiEncoding".equals(encName) || "MacRomanEncoding".equals(encName) || "MacOSRomanEncoding".equals(encName);

            // Build code→Unicode mapping
            List<int[]> mappings = new ArrayList<>(); // [code, unicode]

            if (isStdEnc) {
                // Standard encoding table for codes 32-255
                Encoding enc = Encoding.getInstance(
                        encName.equals("WinAnsiEncoding") ? COSName.WIN_ANSI_ENCODING : COSName.MAC_ROMAN_ENCODING);
                for (int code = 32; code <= 255; code++) {
                    String glyphName = enc != null ? enc.getName(code) : null;
                    if (glyphName == null || ".notdef".equals(glyphName)) continue;
                    String unicodeStr = GlyphList.getAdobeGlyphList().toUnicode(glyphName);
                    if (unicodeStr == null || unicodeStr.isEmpty()) continue;
                    int unicode = unicodeStr.codePointAt(0);
                    mappings.add(new int[]{code, unicode});
                }
                // Add GID-observed Unicodes for used codes not covered above
                Set<Integer> covered = new HashSet<>();
                for (int[] m : mappings) covered.add(m[0]);
                // Standard-encoding entries take priority. The font's GIDs fill in only drawn
                // codes that the encoding table leaves without a glyph name.
                for (int code : usedCodes) {
                    if (covered.contains(code)) continue;
                    int gid;
                    try { gid = font.codeToGID(code); } catch (Exception e) { continue; }
                    Integer cp = gidToUnicode.get(gid);
                    if (cp != null) mappings.add(new int[]{code, cp});
                }
            } else {
                // Custom encoding: only use explicitly drawn codes
                for (int code : usedCodes) {
                    int gid;
                    try { gid = font.codeToGID(code); } catch (Exception e) { continue; }
                    Integer cp = gidToUnicode.get(gid);
                    if (cp != null) mappings.add(new int[]{code, cp});
                }
            }

            if (mappings.isEmpty()) return;

            StringBuilder sb = new StringBuilder();
            sb.append("/CIDInit /ProcSet findresource begin\n");
            sb.append("12 dict begin\n");
            sb.append("begincmap\n");
            sb.append("/CIDSystemInfo\n");
            sb.append("<< /Registry (Adobe)\n");
            sb.append("/Ordering (UCS)\n");
            sb.append("/Supplement 0\n");
            sb.append(">> def\n");
            sb.append("/CMapName /Adobe-Identity-UCS def\n");
            sb.append("/CMapType 2 def\n");
            // Simple fonts use one-byte codes, written as two hex digits.
            sb.append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
            writeCmapEntries(sb, mappings, 1);
            sb.append("endcmap\n");
            sb.append("CMapName currentdict /CMap defineresource pop\n");
            sb.append("end\n");
            sb.append("end\n");

            byte[] cmapBytes = sb.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            try (java.io.OutputStream os = toUnicodeStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "ToUnicode rebuild (simple font) failed for '" + font.getName() + "'", e);
        }
    }

    /**
     * Writes a ToUnicode CMap directly from a code → Unicode map, used for
     * PUA-bias simple fonts.
     */
    private void rebuildToUnicodeSimpleDirect(PDDocument doc, PDFont font,
                                              java.util.Map<Integer, Integer> codeToUnicode) {
        try {
            List<int[]> mappings = new ArrayList<>();
            // Sort by code for consistent output.
            new java.util.TreeMap<>(codeToUnicode).forEach((code, cp) ->
                    mappings.add(new int[]{code, cp}));
            if (mappings.isEmpty()) return;

            StringBuilder sb = new StringBuilder();
            sb.append("/CIDInit /ProcSet findresource begin\n");
            sb.append("12 dict begin\n");
            sb.append("begincmap\n");
            sb.append("/CIDSystemInfo\n");
            sb.append("<< /Registry (Adobe)\n/Ordering (UCS)\n/Supplement 0\n>> def\n");
            sb.append("/CMapName /Adobe-Identity-UCS def\n");
            sb.append("/CMapType 2 def\n");
            sb.append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
            writeCmapEntries(sb, mappings, 1);
            sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");

            byte[] cmapBytes = sb.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            try (java.io.OutputStream os = toUnicodeStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "ToUnicode direct rebuild failed for '" + font.getName() + "'", e);
        }
    }

    /**
     * Rebuilds the /W (CID widths) array from the used codes.
     */
    private void rebuildWidths(COSDictionary cidFontDict, Set<Integer> usedCodes) {
        try {
            COSBase wBase = cidFontDict.getDictionaryObject(COSName.getPDFName("W"));
            if (!(wBase instanceof COSArray wArray)) return;

            // Parse existing /W into a map code→width
            Map<Integer, Integer> cidToWidth = new HashMap<>();
            int i = 0;
            while (i < wArray.size()) {
                COSBase first = wArray.getObject(i++);
                // Parsing stops at the first malformed entry. Widths read before that point are
                // still used.
                if (!(first instanceof COSNumber firstNum)) break;
                int startCid = (int) firstNum.longValue();
                if (i >= wArray.size()) break;
                COSBase second = wArray.getObject(i);
                if (second instanceof COSArray widthArr) {
                    i++;
                    for (int j = 0; j < widthArr.size(); j++) {
                        COSBase wVal = widthArr.getObject(j);
                        if (wVal instanceof COSNumber wNum) {
                            cidToWidth.put(startCid + j, (int) wNum.longValue());
                        }
                    }
                } else if (second instanceof COSNumber secondNum) {
                    i++;
                    if (i >= wArray.size()) break;
                    COSBase wVal = wArray.getObject(i++);
                    if (wVal instanceof COSNumber wNum) {
                        int endCid = (int) secondNum.longValue();
                        int width  = (int) wNum.longValue();
                        // A "first last width" range is expanded only for the used CIDs, not for
                        // the whole range. This keeps the map small for ranges such as 0–65535.
                        for (int cid : usedCodes) {
                            if (cid >= startCid && cid <= endCid) cidToWidth.put(cid, width);
                        }
                    }
                } else {
                    break;
                }
            }
            if (cidToWidth.isEmpty()) return;

            // Keep only used codes
            SortedMap<Integer, Integer> used = new TreeMap<>();
            for (int cid : usedCodes) {
                Integer w = cidToWidth.get(cid);
                if (w != null) used.put(cid, w);
            }
            if (used.isEmpty()) return;

            // Missing /DW defaults to 1000, the value PDF assumes for CIDFonts.
            COSArray newW = CidWidths.compact(used, cidFontDict.getInt(COSName.getPDFName("DW"), 1000));
            if (newW.size() > 0) {
                cidFontDict.setItem(COSName.getPDFName("W"), newW);
            }
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "Width rebuild failed", e);
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void writeFontStream(COSStream stream, byte[] bytes) throws IOException {
        // Any old filter must be removed before the new Flate output is written, or readers would
        // decode with both. Length1 must be the uncompressed TTF size.
        stream.removeItem(COSName.FILTER);
        stream.removeItem(COSName.DECODE_PARMS);
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(bytes);
        }
        stream.setLong(COSName.LENGTH1, bytes.length);
    }

    /**
     * Checks the OS/2 fsType of the TTF: subsetting is forbidden when bit 8
     * (0x0100, "no subsetting") is set.
     *
     * Returns true if subsetting is permitted, also when there is no OS/2
     * table or it cannot be read.
     */
    private static boolean isSubsettingPermitted(org.apache.fontbox.ttf.TrueTypeFont ttf) {
        try {
            org.apache.fontbox.ttf.OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
            if (os2 == null) return true; // no OS/2 table → assume no restriction
            int fsType = os2.getFsType();
            // fsType bit 8 (0x0100) forbids subsetting. Other embedding bits are not checked here.
            return (fsType & 0x0100) == 0;
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "Could not read OS/2 table for subsetting check", e);
            return true; // uncertain → allow subset attempt
        }
    }

    /**
     * Builds a GID → Unicode codepoint map for a TTF font's glyph IDs.
     *
     * <p>For each GID, collects all unicode codepoints in the font's cmap that
     * resolve to that GID and prefers the lowest codepoint >= 0x20. If this
     * yields nothing, the full Unicode range is scanned instead.
     */
    private static Map<Integer, Integer> buildGidToUnicodeFromTtf(
            org.apache.fontbox.ttf.TrueTypeFont ttf, java.util.Collection<Integer> gids) {
        Map<Integer, Integer> gidToUnicode = new HashMap<>();
        try {
            org.apache.fontbox.ttf.CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            if (cmap == null) return gidToUnicode;
            // Primary: reverse lookup via getCharCodes
            for (int gid : gids) {
                java.util.List<Integer> cps = cmap.getCharCodes(gid);
                if (cps == null || cps.isEmpty()) continue;
                int best = cps.get(0);
                for (int cp : cps) {
                    // Prefer printable, then lowest codepoint
                    if (cp >= 0x20 && best < 0x20) best = cp;
                    else if (cp >= 0x20 && cp < best) best = cp;
                    else if (cp < 0x20 && cp < best) best = cp;
                }
                gidToUnicode.put(gid, best);
            }
            // Fallback: scan the full Unicode range using getGlyphId and build
            // a reverse map for just the requested GIDs.
            if (gidToUnicode.isEmpty()) {
                LOG.fine("buildGidToUnicodeFromTtf: getCharCodes yielded nothing, falling back to full scan");
                java.util.Set<Integer> gidSet = new java.util.HashSet<>(gids);
                // The full scan stops early once every requested GID has a code point.
                for (int cp = 0x0000; cp <= 0x10FFFF && gidToUnicode.size() < gidSet.size(); cp++) {
                    if (cp == 0xD800) { cp = 0xE000; } // skip surrogates
                    int gid = cmap.getGlyphId(cp);
                    if (gid > 0 && gidSet.contains(gid)) {
                        gidToUnicode.putIfAbsent(gid, cp);
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "buildGidToUnicodeFromTtf failed: " + e.getMessage(), e);
        }
        return gidToUnicode;
    }

    /**
     * Adds a Windows Unicode (3,1) cmap subtable when none exists. The new
     * subtable is a minimal format 4 table holding only the 0xFFFF sentinel
     * segment; the rebuilt cmap table is appended at the end of the font.
     */
    private static byte[] injectWindowsUnicodeCmap(byte[] ttfBytes) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            int numTables = buf.getShort(4) & 0xFFFF;

            // Locate cmap directory entry
            int cmapDirPos = -1;
            for (int i = 0; i < numTables; i++) {
                int pos = 12 + i * 16;
                // 0x636D6170 is the tag "cmap". Directory entries are 16 bytes each, starting at
                // offset 12.
                if (buf.getInt(pos) == 0x636D6170) { cmapDirPos = pos; break; }
            }
            if (cmapDirPos < 0) return ttfBytes;
            int cmapOffset = buf.getInt(cmapDirPos + 8);
            int numSubtables = buf.getShort(cmapOffset + 2) & 0xFFFF;

            // Check if cmap(3,1) already exists
            for (int j = 0; j < numSubtables; j++) {
                int p = cmapOffset + 4 + j * 8;
                int pid = buf.getShort(p) & 0xFFFF;
                int eid = buf.getShort(p + 2) & 0xFFFF;
                // An existing (3,1) subtable leaves the font untouched.
                if (pid == 3 && eid == 1) return ttfBytes;
            }

            // Format 4 subtable with a single sentinel segment
            byte[] fmt4 = new byte[32];
            ByteBuffer f4 = ByteBuffer.wrap(fmt4).order(ByteOrder.BIG_ENDIAN);
            f4.putShort(0, (short) 4);       // format
            f4.putShort(2, (short) 32);      // length
            f4.putShort(4, (short) 0);       // language
            f4.putShort(6, (short) 2);       // segCountX2 (1 segment)
            f4.putShort(8, (short) 2);       // searchRange
            f4.putShort(10, (short) 0);      // entrySelector
            f4.putShort(12, (short) 0);      // rangeShift
            f4.putShort(14, (short) 0xFFFF); // endCode[0] (sentinel)
            f4.putShort(16, (short) 0);      // reservedPad
            f4.putShort(18, (short) 0xFFFF); // startCode[0] (sentinel)
            f4.putShort(20, (short) 1);      // idDelta[0]
            f4.putShort(22, (short) 0);      // idRangeOffset[0]

            // New cmap: header with one extra record, old subtable data, then
            // the new format 4 subtable (4-byte aligned).
            int oldCmapLen = buf.getInt(cmapDirPos + 12);
            int oldSubtableDataOffset = 4 + numSubtables * 8;
            int newNumSubtables = numSubtables + 1;
            int newHeaderSize = 4 + newNumSubtables * 8;
            // Existing subtable offsets are relative to the cmap start, so each one moves by
            // exactly the extra 8-byte record. For example, 2 subtables give a shift from 20 to
            // 28, which is +8.
            int offsetDelta = newHeaderSize - oldSubtableDataOffset;

            int newSubtableOffset = newHeaderSize + (oldCmapLen - oldSubtableDataOffset);
            // Align to 4-byte boundary
            while (newSubtableOffset % 4 != 0) newSubtableOffset++;
            int newCmapLen = newSubtableOffset + fmt4.length;

            byte[] newCmap = new byte[newCmapLen];
            ByteBuffer nc = ByteBuffer.wrap(newCmap).order(ByteOrder.BIG_ENDIAN);
            nc.putShort(0, (short) 0); // version
            nc.putShort(2, (short) newNumSubtables);

            // Copy existing subtable records with adjusted offsets
            for (int j = 0; j < numSubtables; j++) {
                int srcPos = cmapOffset + 4 + j * 8;
                int dstPos = 4 + j * 8;
                nc.putShort(dstPos, buf.getShort(srcPos));
                nc.putShort(dstPos + 2, buf.getShort(srcPos + 2));
                nc.putInt(dstPos + 4, buf.getInt(srcPos + 4) + offsetDelta);
            }
            // New record (3,1)
            int newRecordPos = 4 + numSubtables * 8;
            nc.putShort(newRecordPos, (short) 3);
            nc.putShort(newRecordPos + 2, (short) 1);
            nc.putInt(newRecordPos + 4, newSubtableOffset);

            // Copy old subtable data
            System.arraycopy(ttfBytes, cmapOffset + oldSubtableDataOffset,
                    newCmap, newHeaderSize, oldCmapLen - oldSubtableDataOffset);

            // Copy format 4 subtable
            System.arraycopy(fmt4, 0, newCmap, newSubtableOffset, fmt4.length);

            // Patched font: original bytes followed by the new cmap table
            byte[] result = new byte[ttfBytes.length + newCmapLen];
            System.arraycopy(ttfBytes, 0, result, 0, ttfBytes.length);
            System.arraycopy(newCmap, 0, result, ttfBytes.length, newCmapLen);

            // Update cmap directory entry (offset and length)
            ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            // The whole new cmap is appended, and the directory entry is pointed at it. The old
            // cmap bytes stay in the file without a reference. The table checksum is refreshed
            // later by recalcHeadCheckSumAdjustment.
            rb.putInt(cmapDirPos + 8, ttfBytes.length);
            rb.putInt(cmapDirPos + 12, newCmapLen);
            return result;
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "injectWindowsUnicodeCmap failed: " + e.getMessage(), e);
            return ttfBytes;
        }
    }

    /**
     * Adds or updates a TrueType table in an existing TTF binary.
     * The table data is appended at the end. If the table already exists, its
     * directory entry is repointed; otherwise a free (zeroed) directory slot is
     * used, or the directory is grown by one entry.
     */
    static byte[] injectTtfTable(byte[] ttfBytes, String tableTag, byte[] tableData) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            int numTables = buf.getShort(4) & 0xFFFF;
            int tagInt = ((tableTag.charAt(0) & 0xFF) << 24)
                       | ((tableTag.charAt(1) & 0xFF) << 16)
                       | ((tableTag.charAt(2) & 0xFF) << 8)
                       | (tableTag.charAt(3) & 0xFF);

            // Append new table data at end of TTF (4-byte aligned).
            int padLen = (4 - tableData.length % 4) % 4;
            byte[] result = new byte[ttfBytes.length + tableData.length + padLen];
            System.arraycopy(ttfBytes, 0, result, 0, ttfBytes.length);
            System.arraycopy(tableData, 0, result, ttfBytes.length, tableData.length);
            int newTableOffset = ttfBytes.length;

            // Update directory entry.
            ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            int checksum = ttfChecksum(tableData);
            // Check if table already exists
            for (int i = 0; i < numTables; i++) {
                int pos = 12 + i * 16;
                if (rb.getInt(pos) == tagInt) {
                    rb.putInt(pos + 4, checksum);
                    rb.putInt(pos + 8, newTableOffset);
                    rb.putInt(pos + 12, tableData.length);
                    return result;
                }
            }
            // Table doesn't exist — add to first empty slot
            for (int i = 0; i < numTables; i++) {
                int pos = 12 + i * 16;
                // A zero tag marks a slot freed by stripTtfTable. Reusing it keeps every existing
                // offset valid.
                if (rb.getInt(pos) == 0) {
                    rb.putInt(pos, tagInt);
                    rb.putInt(pos + 4, checksum);
                    rb.putInt(pos + 8, newTableOffset);
                    rb.putInt(pos + 12, tableData.length);
                    return result;
                }
            }
            // No free slot — grow the directory header by one entry.
            int newNumTables = numTables + 1;
            int extraHeaderBytes = 16; // one new directory entry
            byte[] expanded = new byte[ttfBytes.length + tableData.length + padLen + extraHeaderBytes];
            System.arraycopy(ttfBytes, 0, expanded, 0, 12); // copy sfnt header (numTables updated below)
            ByteBuffer eb = ByteBuffer.wrap(expanded).order(ByteOrder.BIG_ENDIAN);
            eb.putShort(4, (short) newNumTables);
            // Recompute searchRange / entrySelector / rangeShift.
            int maxPow2 = 1, log2 = 0;
            // The loop finds the largest power of two ≤ newNumTables. For 5 tables it gives
            // maxPow2 4 and log2 2, so searchRange 64, entrySelector 2 and rangeShift 80 - 64 =
            // 16.
            while ((maxPow2 ^ newNumTables) > maxPow2) { maxPow2 <<= 1; log2++; }
            eb.putShort(6, (short) (maxPow2 * 16));
            eb.putShort(8, (short) log2);
            eb.putShort(10, (short) (16 * newNumTables - maxPow2 * 16));
            // Copy existing directory entries, shifting non-zero offsets by extraHeaderBytes.
            for (int i = 0; i < numTables; i++) {
                int srcPos = 12 + i * 16;
                int dstPos = 12 + i * 16;
                eb.putInt(dstPos, buf.getInt(srcPos));
                eb.putInt(dstPos + 4, buf.getInt(srcPos + 4));
                int oldOff = buf.getInt(srcPos + 8);
                // Every table moves down by the new 16-byte entry. Zeroed (stripped) entries keep
                // offset 0.
                eb.putInt(dstPos + 8, oldOff > 0 ? oldOff + extraHeaderBytes : 0);
                eb.putInt(dstPos + 12, buf.getInt(srcPos + 12));
            }
            // New entry at end of directory
            int newEntryPos = 12 + numTables * 16;
            eb.putInt(newEntryPos, tagInt);
            eb.putInt(newEntryPos + 4, checksum);
            eb.putInt(newEntryPos + 8, ttfBytes.length + extraHeaderBytes); // shifted offset
            eb.putInt(newEntryPos + 12, tableData.length);
            // Copy table data (shifted by extraHeaderBytes)
            System.arraycopy(ttfBytes, 12 + numTables * 16,
                    expanded, 12 + newNumTables * 16,
                    ttfBytes.length - 12 - numTables * 16);
            // Append new table data at end
            System.arraycopy(tableData, 0, expanded, ttfBytes.length + extraHeaderBytes,
                    tableData.length);
            return expanded;
        } catch (Exception e) {
            return ttfBytes; // best-effort: return unmodified
        }
    }

    /**
     * Recalculates the head.checkSumAdjustment value after modifications.
     * Per the TTF spec: zero the field, compute sum of all uint32 words,
     * then set checkSumAdjustment = 0xB1B0AFBA - sum.
     */
    static byte[] recalcHeadCheckSumAdjustment(byte[] ttfBytes) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            int numTables = buf.getShort(4) & 0xFFFF;

            // Find head table and collect table directory info.
            int[] dirPos = new int[numTables];
            int[] off = new int[numTables];
            int[] len = new int[numTables];
            int headIdx = -1;
            for (int i = 0; i < numTables; i++) {
                int pos = 12 + i * 16;
                dirPos[i] = pos;
                off[i] = buf.getInt(pos + 8);
                len[i] = buf.getInt(pos + 12);
                if (buf.getInt(pos) == 0x68656164) headIdx = i;
            }
            // Returns the input unchanged when there is no "head" table (0x68656164), or when the
            // checkSumAdjustment field at head + 8 lies past the end.
            if (headIdx < 0 || off[headIdx] + 12 > ttfBytes.length) return ttfBytes;

            byte[] result = ttfBytes.clone();
            ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);

            // Step 1: zero the checkSumAdjustment field in head
            rb.putInt(off[headIdx] + 8, 0);

            // Step 2: update per-table checksums in the directory
            for (int i = 0; i < numTables; i++) {
                int end = Math.min(off[i] + len[i], result.length);
                if (off[i] < 0 || off[i] > end) continue;
                int cs = ttfChecksum(java.util.Arrays.copyOfRange(result, off[i], end));
                rb.putInt(dirPos[i] + 4, cs);
            }

            // Step 3: compute checkSumAdjustment
            long total = 0;
            for (int i = 0; i + 3 < result.length; i += 4)
                total = (total + (rb.getInt(i) & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
            long adj = (0xB1B0AFBAL - total) & 0xFFFFFFFFL;
            rb.putInt(off[headIdx] + 8, (int) adj);

            // Step 4: update head's directory checksum to reflect the new adjustment value
            int headEnd = Math.min(off[headIdx] + len[headIdx], result.length);
            int headChecksum = ttfChecksum(java.util.Arrays.copyOfRange(result, off[headIdx], headEnd));
            // The head checksum is recomputed after the adjustment is written, so the directory
            // matches the final head bytes.
            rb.putInt(dirPos[headIdx] + 4, headChecksum);

            return result;
        } catch (Exception e) {
            return ttfBytes;
        }
    }

    /**
     * Builds a minimal 'name' table (Windows, Unicode BMP, en-US) with family,
     * style, full name and PostScript name entries derived from {@code psName}.
     */
    private static byte[] buildNameTable(String psName) {
        try {
            // Derive family and style from the PostScript name.
            String family = psName;
            String style = "Regular";
            int dash = psName.lastIndexOf('-');
            // Text after the last '-' becomes the style, as long as both sides are non-empty. For
            // example, "ABCDEF+Arial-Bold" gives family "ABCDEF+Arial" and style "Bold". With no
            // dash the style is "Regular".
            if (dash > 0 && dash < psName.length() - 1) {
                family = psName.substring(0, dash);
                style = psName.substring(dash + 1);
            }
            String fullName = family + " " + style;

            int[] nameIds = {1, 2, 4, 6};
            String[] values = {family, style, fullName, psName};

            byte[][] stringBytes = new byte[nameIds.length][];
            int totalStringLen = 0;
            for (int i = 0; i < nameIds.length; i++) {
                stringBytes[i] = values[i].getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
                totalStringLen += stringBytes[i].length;
            }

            int count = nameIds.length;
            // The header is 6 bytes, plus 12 bytes per name record. With 4 records the strings
            // start at 54.
            int stringOffset = 6 + count * 12;
            int totalLen = stringOffset + totalStringLen;
            ByteBuffer buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN);
            buf.putShort((short) 0);
            buf.putShort((short) count);
            buf.putShort((short) stringOffset);

            int curStringOff = 0;
            for (int i = 0; i < count; i++) {
                buf.putShort((short) 3);
                buf.putShort((short) 1);
                buf.putShort((short) 0x0409);
                buf.putShort((short) nameIds[i]);
                buf.putShort((short) stringBytes[i].length);
                buf.putShort((short) curStringOff);
                curStringOff += stringBytes[i].length;
            }
            for (byte[] sb : stringBytes) buf.put(sb);
            return buf.array();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Computes the TTF checksum for a byte array (sum of all uint32 words, big-endian, zero-padded).
     */
    private static int ttfChecksum(byte[] data) {
        int sum = 0;
        int n = data.length;
        for (int i = 0; i < n; i += 4) {
            int word = 0;
            for (int b = 0; b < 4 && i + b < n; b++)
                word |= (data[i + b] & 0xFF) << (24 - b * 8);
            // This adds modulo 2^32. Trailing bytes are zero-padded into a final word.
            sum = (int)((sum & 0xFFFFFFFFL) + (word & 0xFFFFFFFFL));
        }
        return sum;
    }

    /**
     * Removes a TrueType table from a TTF binary by zeroing its directory entry.
     * The table data remains in place (harmless), but the directory no longer references it.
     */
    private static byte[] stripTtfTable(byte[] ttfBytes, String tableTag) {
        try {
            byte[] result = ttfBytes.clone();
            ByteBuffer buf = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            int numTables = buf.getShort(4) & 0xFFFF;
            int tagInt = ((tableTag.charAt(0) & 0xFF) << 24)
                       | ((tableTag.charAt(1) & 0xFF) << 16)
                       | ((tableTag.charAt(2) & 0xFF) << 8)
                       | (tableTag.charAt(3) & 0xFF);
            for (int i = 0; i < numTables; i++) {
                int pos = 12 + i * 16;
                if (buf.getInt(pos) == tagInt) {
                    // The table bytes stay in the file. Only the directory stops pointing at them.
                    buf.putInt(pos, 0);     // zero the tag so the table is not found
                    buf.putInt(pos + 8, 0); // zero offset
                    buf.putInt(pos + 12, 0); // zero length
                    return result;
                }
            }
            return result; // table not found; return unmodified
        } catch (Exception e) {
            return ttfBytes;
        }
    }

    // ── TTF maxp table fix ────────────────────────────────────────────────────

    /**
     * Recomputes maxPoints, maxContours, maxCompositePoints, maxCompositeContours
     * and maxSizeOfInstructions (with a safety margin) and maxComponentDepth of
     * the maxp table from the actual glyf data.
     *
     * Returns a corrected copy of ttfBytes, or the original bytes on any
     * structural error.
     */
    private static byte[] fixMaxpTable(byte[] ttfBytes) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(ttfBytes).order(ByteOrder.BIG_ENDIAN);
            int numTables = buf.getShort(4) & 0xFFFF;

            int maxpOff = -1, maxpLen = 0;
            int locaOff = -1;
            int glyfOff = -1;
            int headOff = -1;
            for (int i = 0; i < numTables; i++) {
                int pos = 12 + i * 16;
                int tag = buf.getInt(pos);
                int off = buf.getInt(pos + 8);
                int len = buf.getInt(pos + 12);
                if (tag == 0x6D617870) { maxpOff = off; maxpLen = len; }
                else if (tag == 0x6C6F6361) locaOff = off;
                else if (tag == 0x676C7966) glyfOff = off;
                else if (tag == 0x68656164) headOff = off;
            }
            // Without maxp, loca, glyf and head, or with a maxp shorter than the 32-byte version
            // 1.0 layout, the bytes are returned unchanged.
            if (maxpOff < 0 || locaOff < 0 || glyfOff < 0 || headOff < 0 || maxpLen < 32)
                return ttfBytes;

            int numGlyphs = buf.getShort(maxpOff + 4) & 0xFFFF;
            // head.indexToLocFormat at offset 50 sets the loca format. 1 means 32-bit offsets;
            // anything else means 16-bit offsets stored halved, which is why they are multiplied
            // by 2 below.
            boolean isLong = buf.getShort(headOff + 50) == 1; // indexToLocFormat

            int maxPoints = 0, maxContours = 0, maxSizeOfInstructions = 0;
            // Component fields are only derived from composite glyphs.
            int maxComponentPoints = 0, maxComponentContours = 0, maxComponentDepth = 0;

            for (int gid = 0; gid < numGlyphs; gid++) {
                int gStart, gEnd;
                if (isLong) {
                    gStart = buf.getInt(locaOff + gid * 4);
                    gEnd   = buf.getInt(locaOff + gid * 4 + 4);
                } else {
                    gStart = (buf.getShort(locaOff + gid * 2) & 0xFFFF) * 2;
                    gEnd   = (buf.getShort(locaOff + gid * 2 + 2) & 0xFFFF) * 2;
                }
                // Empty glyphs (equal loca entries) and inconsistent entries are skipped.
                if (gEnd <= gStart || gStart < 0) continue;
                int gAbs = glyfOff + gStart;
                if (gAbs + 10 > ttfBytes.length) continue;

                short contours = buf.getShort(gAbs);
                if (contours > 0) {
                    int lastEndptOff = gAbs + 10 + (contours - 1) * 2;
                    if (lastEndptOff + 2 <= ttfBytes.length) {
                        // The last end-point index plus one is the point count of a simple glyph.
                        int pts = (buf.getShort(lastEndptOff) & 0xFFFF) + 1;
                        maxPoints = Math.max(maxPoints, pts);
                        maxContours = Math.max(maxContours, contours);
                    }
                    // The instruction length follows the endPtsOfContours array directly.
                    int instrLenOff = gAbs + 10 + contours * 2;
                    if (instrLenOff + 2 <= ttfBytes.length) {
                        int iLen = buf.getShort(instrLenOff) & 0xFFFF;
                        maxSizeOfInstructions = Math.max(maxSizeOfInstructions, iLen);
                    }
                } else if (contours == -1) {
                    // Composite glyph — walk the component chain to accumulate
                    // point count, contour count and component depth.
                    int[] pc = countCompositePointsContours(buf, gAbs, locaOff, glyfOff,
                            numGlyphs, isLong, ttfBytes.length, new java.util.HashSet<>(), 1);
                    maxComponentPoints   = Math.max(maxComponentPoints, pc[0]);
                    maxComponentContours = Math.max(maxComponentContours, pc[1]);
                    maxComponentDepth    = Math.max(maxComponentDepth, pc[2]);
                }
            }

            byte[] result = ttfBytes.clone();
            ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
            // The offsets are maxp fields: +6 maxPoints, +8 maxContours, +10 maxCompositePoints,
            // +12 maxCompositeContours, +26 maxSizeOfInstructions, +30 maxComponentDepth.
            rb.putShort(maxpOff + 6, (short) withMargin(maxPoints));
            rb.putShort(maxpOff + 8, (short) withMargin(maxContours));
            rb.putShort(maxpOff + 10, (short) withMargin(maxComponentPoints));
            rb.putShort(maxpOff + 12, (short) withMargin(maxComponentContours));
            rb.putShort(maxpOff + 26, (short) withMargin(maxSizeOfInstructions));
            // Component depth never drops below the existing value.
            rb.putShort(maxpOff + 30, (short) Math.max(maxComponentDepth,
                    (rb.getShort(maxpOff + 30) & 0xFFFF)));
            return result;
        } catch (Exception e) {
            return ttfBytes;
        }
    }

    /** Adds max(8, v/4) to positive values, capped at 0xFFFF. */
    private static int withMargin(int v) {
        if (v <= 0) return v;
        // For example, 20 becomes 28 (min margin 8), 100 becomes 125, and 60000 is capped at
        // 65535. Zero stays zero.
        return (int) Math.min((long) v + Math.max(8L, v / 4L), 0xFFFFL);
    }

    /**
     * Recursively walks composite-glyph component records starting at {@code gAbs}
     * and returns {@code [totalPoints, totalContours, maxDepth]}.
     *
     * <p>Each component record: flags (uint16), glyphIndex (uint16), arguments
     * (4 bytes with ARG_1_AND_2_ARE_WORDS (bit 0), else 2), then an optional
     * scale/transform. MORE_COMPONENTS (bit 5) continues the chain. The
     * {@code visited} set stops recursion into already-seen composites.
     */
    private static int[] countCompositePointsContours(ByteBuffer buf, int gAbs,
                                                      int locaOff, int glyfOff,
                                                      int numGlyphs, boolean isLong,
                                                      int dataLen,
                                                      java.util.Set<Integer> visited,
                                                      int depth) {
        int totalPoints = 0, totalContours = 0, maxDepth = depth;
        int p = gAbs + 10;
        while (p + 4 <= dataLen) {
            int flags = buf.getShort(p) & 0xFFFF;
            int compGid = buf.getShort(p + 2) & 0xFFFF;
            p += 4;
            // The component header is 4 bytes (flags, glyphIndex). The arguments take 4 bytes when
            // bit 0 is set and 2 otherwise.
            p += ((flags & 0x0001) != 0) ? 4 : 2;
            if ((flags & 0x0080) != 0)      p += 8;  // WE_HAVE_A_TWO_BY_TWO
            else if ((flags & 0x0040) != 0) p += 4;  // WE_HAVE_AN_X_AND_Y_SCALE
            else if ((flags & 0x0008) != 0) p += 2;  // WE_HAVE_A_SCALE

            if (compGid < numGlyphs) {
                int cStart = isLong ? buf.getInt(locaOff + compGid * 4)
                        : (buf.getShort(locaOff + compGid * 2) & 0xFFFF) * 2;
                int cEnd = isLong ? buf.getInt(locaOff + compGid * 4 + 4)
                        : (buf.getShort(locaOff + compGid * 2 + 2) & 0xFFFF) * 2;
                if (cEnd > cStart) {
                    int cAbs = glyfOff + cStart;
                    if (cAbs + 10 <= dataLen) {
                        short nc = buf.getShort(cAbs);
                        if (nc > 0) {
                            int lastEnd = cAbs + 10 + (nc - 1) * 2;
                            if (lastEnd + 2 <= dataLen) {
                                totalPoints += (buf.getShort(lastEnd) & 0xFFFF) + 1;
                                totalContours += nc;
                            }
                        } else if (nc == -1 && visited.add(compGid)) {
                            // Recurse for nested composites.
                            int[] sub = countCompositePointsContours(buf, cAbs, locaOff, glyfOff,
                                    numGlyphs, isLong, dataLen, visited, depth + 1);
                            totalPoints += sub[0];
                            totalContours += sub[1];
                            maxDepth = Math.max(maxDepth, sub[2]);
                        }
                    }
                }
            }
            // Bit 5 (0x0020) MORE_COMPONENTS continues the chain. The loop also stops when the
            // data ends.
            if ((flags & 0x0020) == 0) break; // !MORE_COMPONENTS
        }
        return new int[]{totalPoints, totalContours, maxDepth};
    }

    // ── Inner classes ──────────────────────────────────────────────────────────

    /** Physical rendered size of an image in PDF user-space points. */
    private record Size(double width, double height) {
        Size merge(Size other) {
            return new Size(Math.max(width, other.width), Math.max(height, other.height));
        }
    }

    /** Per-container analysis: image sizes and referenced XObject / font resource names. */
    private record ContainerAnalysis(Map<COSBase, Size> imageSizes,
                                     Set<String> referencedXObjectNames,
                                     Set<String> referencedFontNames,
                                     Map<PDFont, FontGlyphData> fontGlyphData) {}

    /**
     * Per-page graphics-state walker. Records Tf font selections, glyph usage,
     * and nested form-XObject analysis. All geometric operations
     * (shapes, clips, paths) are no-ops — FontSubset only cares about
     * glyph-carrying operations.
     */
    private static final class PageAnalyzer extends org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine {

        /** Shared point returned by the no-op geometry implementation. */
        private static final java.awt.geom.Point2D NO_GEOMETRY_POINT =
                new java.awt.geom.Point2D.Float(0, 0);

        private final Map<COSBase, Size> imageSizes = new java.util.IdentityHashMap<>();
        private final Map<PDFont, FontGlyphData> fontGlyphData = new LinkedHashMap<>();
        // Per-container analysis keyed by the page's or form's COSBase.
        private final Map<COSBase, ContainerAnalysis> containerAnalyses = new java.util.IdentityHashMap<>();
        private final COSBase pageKey;
        private final org.apache.pdfbox.pdmodel.PDPage ownerPage;
        // Stack of the forms / appearance streams currently being processed.
        private final java.util.Deque<COSBase> formStack =
                new java.util.ArrayDeque<>();

        PageAnalyzer(PDPage page) {
            super(page);
            this.pageKey = page.getCOSObject();
            this.ownerPage = page;
            containerAnalyses.put(pageKey, new ContainerAnalysis(
                    new java.util.IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
        }

        private ContainerAnalysis currentContainerAnalysis() {
            // Before any form is pushed, records go to the page's container.
            COSBase key = formStack.isEmpty() ? pageKey : formStack.peek();
            return containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(
                    new java.util.IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
        }

        Map<PDFont, FontGlyphData> getFontGlyphData() {
            return fontGlyphData;
        }

        /** Runs analysis on an appearance stream in the context of the owner page. */
        void processAppearanceStream(
                org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream appearance)
                throws IOException {
            COSBase key = appearance.getCOSObject();
            containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(
                    new java.util.IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
            // The push/pop pair in finally keeps formStack balanced even if processing throws.
            formStack.push(key);
            try {
                // The appearance is processed with the owner page's context, so glyphs land in the
                // same fontGlyphData as the page content.
                processChildStream(appearance, ownerPage);
            } finally {
                formStack.pop();
            }
        }

        @Override
        public void showForm(org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject form) throws IOException {
            // Isolate analysis per form XObject so resource-name recording
            // stays attached to the correct scope.
            COSBase key = form.getCOSObject();
            containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(
                    new java.util.IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
            formStack.push(key);
            try {
                super.showForm(form);
            } finally {
                formStack.pop();
            }
        }

        @Override
        public void showTransparencyGroup(
                org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup form) throws IOException {
            COSBase key = form.getCOSObject();
            containerAnalyses.computeIfAbsent(key, k -> new ContainerAnalysis(
                    new java.util.IdentityHashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>()));
            formStack.push(key);
            try {
                super.showTransparencyGroup(form);
            } finally {
                formStack.pop();
            }
        }

        @Override
        public void drawImage(org.apache.pdfbox.pdmodel.graphics.image.PDImage pdImage) throws IOException {
            if (!(pdImage instanceof PDImageXObject pdImageXObject)) return;
            // Find the XObject resource name by matching COSBase in the current resources.
            PDResources res = getResources();
            for (COSName n : res.getXObjectNames()) {
                try {
                    org.apache.pdfbox.pdmodel.graphics.PDXObject xobj = res.getXObject(n);
                    if (xobj instanceof PDImageXObject candidate
                            && candidate.getCOSObject() == pdImageXObject.getCOSObject()) {
                        currentContainerAnalysis().referencedXObjectNames().add(n.getName());
                        break;
                    }
                } catch (Exception ignored) {}
            }
            var ctm = getGraphicsState().getCurrentTransformationMatrix();
            // The rendered size is the length of the CTM's transformed unit vectors, so rotation
            // does not change it. For example, a 90° rotation of a 200×100 placement still gives w
            // = 200, h = 100.
            double w = Math.sqrt(ctm.getScaleX() * ctm.getScaleX() + ctm.getShearY() * ctm.getShearY());
            double h = Math.sqrt(ctm.getShearX() * ctm.getShearX() + ctm.getScaleY() * ctm.getScaleY());
            if (w > 0 && h > 0) {
                Size sz = new Size(w, h);
                imageSizes.merge(pdImageXObject.getCOSObject(), sz, Size::merge);
                // Also record at current-container scope.
                currentContainerAnalysis().imageSizes().merge(pdImageXObject.getCOSObject(), sz, Size::merge);
            }
        }

        @Override
        protected void showGlyph(org.apache.pdfbox.util.Matrix textRenderingMatrix,
                                  PDFont font, int code, org.apache.pdfbox.util.Vector displacement) throws IOException {
            // The superclass runs first, so graphics state and text position stay consistent. The
            // recorded value is the raw character code, not a GID.
            super.showGlyph(textRenderingMatrix, font, code, displacement);
            try {
                fontGlyphData.computeIfAbsent(font, k -> new FontGlyphData()).add(code);
            } catch (Exception e) {
                LOG.fine(() -> "Font '" + font.getName() + "': GID extraction failed for code " + code);
            }
        }

        @Override
        protected void processOperator(org.apache.pdfbox.contentstream.operator.Operator operator,
                                       java.util.List<COSBase> operands) throws IOException {
            // Record XObject names used by Do and font names selected by Tf.
            String op = operator.getName();
            // Names are recorded before super runs, so they are kept even if the operator then
            // fails.
            if ("Do".equals(op) && !operands.isEmpty() && operands.get(0) instanceof COSName n) {
                currentContainerAnalysis().referencedXObjectNames().add(n.getName());
            } else if ("Tf".equals(op) && !operands.isEmpty() && operands.get(0) instanceof COSName n) {
                currentContainerAnalysis().referencedFontNames().add(n.getName());
            }
            super.processOperator(operator, operands);
        }

        // ── Required no-op geometry operators ────────────────────────────────
        public void appendRectangle(java.awt.geom.Point2D p0, java.awt.geom.Point2D p1,
                                     java.awt.geom.Point2D p2, java.awt.geom.Point2D p3) {}
        public void clip(int windingRule) {}
        public void moveTo(float x, float y) {}
        public void lineTo(float x, float y) {}
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {}
        public java.awt.geom.Point2D getCurrentPoint() { return NO_GEOMETRY_POINT; }
        public void closePath() {}
        public void endPath() {}
        public void strokePath() {}
        public void fillPath(int windingRule) {}
        public void fillAndStrokePath(int windingRule) {}
        public void shadingFill(COSName shadingName) {}
    }

    /** Accumulated per-font glyph data. */
    private static final class FontGlyphData {
        final Set<Integer> codes = new TreeSet<>();
        void add(int code)   { codes.add(code); }
        void merge(FontGlyphData other) { codes.addAll(other.codes); }
        /**
         * A font is subset only when at least one code was drawn.
         */
        boolean isSubsettable() { return !codes.isEmpty(); }
    }

}
