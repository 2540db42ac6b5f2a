/*
 * Shrinks embedded TrueType font programs in a PDF by subsetting each one to the glyphs the
 * document records as used, then updates every font dict that shares the rewritten program. run()
 * gathers font dicts from page resources, Form XObjects, annotation appearances and, when allowed,
 * the AcroForm default resources. It groups them by the font program stream they share, merges
 * their glyph usage and subsets one representative per group through the simple-TrueType or the
 * Type0 path. After a successful subset it pushes the new names, widths and ToUnicode to siblings,
 * rewrites CIDToGIDMaps of other CIDFonts on the same stream from the recorded old-to-new GID map,
 * and finally rebuilds or drops CIDSets. Programs tied to editable form widgets are skipped.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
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
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * State gathered during run() stays in the instance afterward: the per-stream GID maps, the set of
 * remapped CIDFonts and both lazily built indexes are filled during that call and are not reset;
 * only the parsed-TTF cache is emptied at the end of run().
 */
final class FontSubsetter {

    /**
     * Diagnostics go to FINE level, except the out-of-memory cases during subsetting, which log at
     * WARNING.
     */
    private static final Logger LOG = Logger.getLogger(FontSubsetter.class.getName());

    /**
     * Supplies the document, the recorded glyph usage per font dict (fontGlyphData and glyphData),
     * the optimalStreams set that run() consults to skip font programs and to which new
     * CIDToGIDMap streams are added, progress reporting, the PDF/A part and the merged font base
     * names.
     */
    private final CompressionContext ctx;
    /**
     * Object keys of font dicts that run() must not register as aliases of a known font program; a
     * null argument becomes an empty set, so later checks never need a null test.
     */
    private final Set<COSObjectKey> widgetFontKeys;
    /**
     * stripAnnotations and flattenForm make the form count as non-editable and stop appearance
     * fonts from being collected; resubsetFonts lets already tagged fonts be subset again;
     * subsetAcroFormDR forces collection of the form's default-resource fonts.
     */
    private final boolean stripAnnotations;
    private final boolean flattenForm;
    private final boolean resubsetFonts;
    private final boolean subsetAcroFormDR;

    // Parsed font cache: reuse parsed TTF objects across Type0 fonts sharing
    // the same FontFile2 stream, avoiding repeated parsing of the same program.
    private record Type0SiblingFixCache(
            TrueTypeFont ttf,
            Map<Integer, Integer> uToGid,
            Map<Integer, Integer> gidToU) {}
    /**
     * Keyed by stream identity, not by equals. Several Type0 siblings on one FontFile2 share one
     * parse and one full cmap scan; each cached TrueTypeFont stays open until closeType0FixCache
     * runs at the end of run().
     */
    private final Map<COSStream, Type0SiblingFixCache> type0FixCache = new IdentityHashMap<>();

    // Per FontFile2 stream: old GID → new GID of the subset written into it.
    // Populated by the subset methods, consumed when remapping the CIDToGIDMap
    // of other CIDFonts that reference the same (now subset) FontFile2.
    private final Map<COSStream, Map<Integer, Integer>> oldToNewGidByFontFile = new IdentityHashMap<>();

    // CIDFontType2 dicts that already got a new CIDToGIDMap; skipped by later remaps.
    private final Set<COSDictionary> remappedCidFonts =
            Collections.newSetFromMap(new IdentityHashMap<>());

    // Lazily-built reverse index (FontFile2 stream → CIDFontType2 dicts) so the
    // CIDToGIDMap remap after a subset does not rescan every CIDFont in the document.
    private Map<COSStream, List<COSDictionary>> cidFontsByFontFile;

    // Lazily-built reverse index (font-descriptor object key → reachable font
    // dicts) used by the sibling sync to find every font sharing a descriptor.
    private Map<COSObjectKey, List<COSDictionary>> reachableFontsByDescriptor;

    /**
     * Only normalises widgetFontKeys and stores the flags; all discovery and rewriting happens in
     * run() and the methods it calls.
     */
    FontSubsetter(CompressionContext ctx, Set<COSObjectKey> widgetFontKeys,
                  boolean stripAnnotations, boolean flattenForm,
                  boolean resubsetFonts, boolean subsetAcroFormDR) {
        this.ctx = ctx;
        this.widgetFontKeys = widgetFontKeys != null ? widgetFontKeys : Collections.emptySet();
        this.stripAnnotations = stripAnnotations;
        this.flattenForm = flattenForm;
        this.resubsetFonts = resubsetFonts;
        this.subsetAcroFormDR = subsetAcroFormDR;
    }

    // Collects the object keys of font dicts referenced by the appearance streams
    // of widgets whose fields can take new text. Such fonts keep their original
    // file — the user may type any glyph later. Returns an empty set when
    // annotations are stripped or the form is flattened.
    Set<COSObjectKey> collectEditableWidgetFontDictKeys() {
        // A HashSet of object keys, so a font dict reached from several widgets or appearance
        // states is reported once.
        Set<COSObjectKey> result = new HashSet<>();
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(ctx.doc);
            // Returns the empty set before any page walk when there is no form, the form has no
            // fields, or annotations are stripped or the form is flattened.
            if (acroForm == null || acroForm.getFields().isEmpty() || stripAnnotations || flattenForm) {
                return result;
            }
            // A first pass over the field tree stops at the first field that can take text; when
            // none exists, no page annotations are read at all.
            boolean hasEditable = false;
            for (PDField f : acroForm.getFieldTree()) {
                if (canFieldProduceNewGlyphs(f)) { hasEditable = true; break; }
            }
            if (!hasEditable) return result;
            for (PDPage page : ctx.doc.getPages()) {
                List<PDAnnotation> annotations;
                try {
                    // A page whose annotation list cannot be read is skipped instead of ending the
                    // whole collection.
                    annotations = page.getAnnotations();
                } catch (IOException e) {
                    continue;
                }
                if (annotations == null) continue;
                for (PDAnnotation ann : annotations) {
                    // Only widget annotations count, and only when the owning field can take new
                    // text; normal, rollover and down appearances are each scanned, including
                    // every state of a sub-dictionary.
                    if (!"Widget".equals(ann.getSubtype())) continue;
                    PDField fld = findFieldForWidget(acroForm, ann);
                    if (fld == null || !canFieldProduceNewGlyphs(fld)) continue;
                    PDAppearanceDictionary app = ann.getAppearance();
                    if (app == null) continue;
                    collectFontDictKeysFromAppearanceEntry(app.getNormalAppearance(), result);
                    collectFontDictKeysFromAppearanceEntry(app.getRolloverAppearance(), result);
                    collectFontDictKeysFromAppearanceEntry(app.getDownAppearance(), result);
                }
            }
        } catch (Exception e) {
            // Any other failure returns whatever keys were collected up to that point.
            LOG.log(Level.FINE, "collectEditableWidgetFontDictKeys failed", e);
        }
        return result;
    }

    /**
     * Dispatches on the entry's shape: a single stream is scanned directly, a state sub-dictionary
     * has each of its streams scanned; an exception stops the scan and leaves the keys already
     * added.
     */
    void collectFontDictKeysFromAppearanceEntry(PDAppearanceEntry entry, Set<COSObjectKey> result) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                collectFontDictKeysFromResources(entry.getAppearanceStream(), result);
            } else if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    collectFontDictKeysFromResources(stream, result);
                }
            }
        } catch (Exception ignore) {
            // Best-effort
        }
    }

    /**
     * Records only font entries stored as indirect references, using their object key; a font
     * written inline in the /Font dict has no key and is not reported, and nested Form XObjects
     * are not followed.
     */
    void collectFontDictKeysFromResources(PDAppearanceStream stream, Set<COSObjectKey> result) {
        if (stream == null) return;
        PDResources res = stream.getResources();
        if (res == null) return;
        COSDictionary fontSubDict = res.getCOSObject().getCOSDictionary(COSName.FONT);
        if (fontSubDict == null) return;
        for (COSName name : fontSubDict.keySet()) {
            COSBase item = fontSubDict.getItem(name);
            if (item instanceof COSObject) {
                COSObjectKey k = ((COSObject) item).getKey();
                if (k != null) result.add(k);
            }
        }
    }

    /**
     * Order matters: all font dicts are gathered and grouped before any subset runs, so grouping
     * sees the original font-file references; CIDSets are reconciled only after every group is
     * done, and the TTF cache is closed last.
     */
    void run() {
        // Fonts keyed by their font dict
        FontDictMap fontsByStream = new FontDictMap(ctx.doc);
        // Identity set of Form XObjects and appearance streams already walked; it is shared across
        // pages and the default-resources walk, so each is resolved once and reference cycles end.
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());

        // Whether the kept form has at least one field that can take new text.
        boolean formHasEditableFields = false;
        // The do/while(false) block only lets break leave early. The flag stays false when
        // annotations are stripped, there is no form or no field, the form is flattened, or
        // reading the form throws.
        do {
            try {
                PDAcroForm acroFormEarly = !stripAnnotations ? PdfBoxAppearances.acroForm(ctx.doc) : null;
                if (acroFormEarly == null || acroFormEarly.getFields().isEmpty() || flattenForm) {
                    break;
                }
                for (PDField f : acroFormEarly.getFieldTree()) {
                    if (canFieldProduceNewGlyphs(f)) { formHasEditableFields = true; break; }
                }
            } catch (Exception e) {
                // Unknown struct — fall through with formHasEditableFields = false
            }
        } while (false);

        Set<COSObjectKey> widgetFontDictKeys = this.widgetFontKeys;

        // Collect the font program objects already reachable from the known font
        // dicts; any other font dict that shares one of those programs is an alias
        // and is registered for subsetting too.
        Set<COSObjectKey> knownFontFileKeys = new HashSet<>();
        // Seed set: object keys of the first embedded program (FontFile2, then FontFile, then
        // FontFile3) of every font dict the map already holds; inline streams with no key add
        // nothing.
        for (COSDictionary f : fontsByStream.dicts()) {
            COSBase ff = resolveFontFileStream(f);
            if (ff == null) continue;
            COSObjectKey k = ff.getKey();
            if (k != null) knownFontFileKeys.add(k);
        }
        // Second pass over every indirect object typed /Font. A dict that is neither a listed
        // widget font nor already mapped is added only when its own descriptor points at one of
        // the seed programs, so it is grouped and updated with the fonts that share that program.
        for (COSObject cosFont : ctx.doc.getDocument().getObjectsByType(COSName.FONT)) {
            if (!widgetFontDictKeys.isEmpty() && widgetFontDictKeys.contains(cosFont.getKey())) continue;
            COSBase obj = cosFont.getObject();
            if (!(obj instanceof COSDictionary fontDict) || fontsByStream.containsKey(fontDict)) continue;
            COSDictionary fdesc = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fdesc == null) continue;
            // Only attempt if at least one of this dict's FontFile2/3/1 keys matches
            // an already-known font program. Dicts whose embedded programs are all
            // unknown stay untouched.
            boolean sharesKnownFontFile = false;
            for (String ffKey : new String[]{"FontFile2", "FontFile3", "FontFile"}) {
                COSBase ff = fdesc.getDictionaryObject(COSName.getPDFName(ffKey));
                if (ff == null) continue;
                COSObjectKey k = ff.getKey();
                if (k != null && knownFontFileKeys.contains(k)) { sharesKnownFontFile = true; break; }
            }
            if (!sharesKnownFontFile) continue;
            // PDFontFactory may reject a malformed dict; such a dict is simply not registered.
            try {
                PDFont f = PDFontFactory.createFont(fontDict);
                if (f != null) fontsByStream.put(fontDict, f);
            } catch (Exception ignore) {
                // Best-effort
            }
        }

        // Font dicts reachable only from annotation appearance streams of an
        // editable form; groups made only of these are not subset.
        Set<COSBase> unsafeAppearanceFonts =
                Collections.newSetFromMap(new IdentityHashMap<>());

        // Register every font that has glyph data, even if no resources walk reaches it.
        for (COSDictionary fontDict : ctx.fontGlyphData.keySet()) {
            // Every dict with recorded glyph usage is registered through FontDictMap, so it can
            // form or join a group even when no resource walk below reaches it.
            fontsByStream.putDictIfAbsent(fontDict);
        }

        // Walks each page's resource tree, then its annotation appearances; putIfAbsent keeps the
        // first wrapper found for each font dict, so earlier sources win.
        for (PDPage page : ctx.doc.getPages()) {
            PDResources res = page.getResources();
            if (res != null) {
                collectFontsFromResources(res, fontsByStream, visitedForms);
            }
            if (!stripAnnotations) {
                if (formHasEditableFields) {
                    // Form is editable: fonts first seen in appearance streams are
                    // remembered as unsafe to subset.
                    Map<COSBase, PDFont> appearanceFonts = new IdentityHashMap<>();
                    // A separate map and a fresh visited set per page let the code tell which
                    // appearance fonts were absent from fontsByStream at this point; those are
                    // marked before being merged in with putIfAbsent.
                    Set<COSBase> apVisited =
                            Collections.newSetFromMap(new IdentityHashMap<>());
                    collectFontsFromAnnotations(page, appearanceFonts, apVisited);
                    for (Map.Entry<COSBase, PDFont> e : appearanceFonts.entrySet()) {
                        // A dict is marked only if it is not yet mapped when this page's
                        // appearances are walked; one already found through page resources or the
                        // glyph-data registration above is never marked.
                        if (!fontsByStream.containsKey(e.getKey())) {
                            unsafeAppearanceFonts.add(e.getKey());
                        }
                        fontsByStream.putIfAbsent(e.getKey(), e.getValue());
                    }
                } else {
                    // No editable widgets; the cross-page visited set is shared.
                    collectFontsFromAnnotations(page, fontsByStream, visitedForms);
                }
            }
        }
        // Fonts of the AcroForm default resources are only collected when requested
        // or when no surviving widget can depend on them.
        if (subsetAcroFormDR || isAcroFormDRSubsettingSafe()) {
            // Default-resource fonts are added when the caller asked for them or when
            // isAcroFormDRSubsettingSafe finds no widget that could need new glyphs from them.
            collectFontsFromAcroFormDR(fontsByStream, visitedForms);
        }

        // Font programs used by stored appearances of editable widgets are left as they are.
        Set<COSObjectKey> unsafeWidgetFontFiles =
                formHasEditableFields && !stripAnnotations && !flattenForm
                        ? collectFontFilesUsedInEditableWidgetAppearances()
                        : Collections.emptySet();

        // Group FontDicts by their shared FontFile stream
        Map<COSBase, List<COSDictionary>> fontsByFontFile = new LinkedHashMap<>();
        // The group key is the resolved font program stream; a dict with no embedded program
        // becomes its own key and so forms a one-member group. LinkedHashMap keeps discovery
        // order, which fixes processing order and progress numbering.
        for (COSDictionary fontDict : fontsByStream.dicts()) {
            COSBase fontFile = resolveFontFileStream(fontDict);
            if (fontFile == null) fontFile = fontDict;
            fontsByFontFile.computeIfAbsent(fontFile, k -> new ArrayList<>()).add(fontDict);
        }

        // Progress counts groups, including ones skipped below.
        StepProgress progress = new StepProgress(ctx.progress, "Subsetting fonts %d of %d...", fontsByFontFile.size());
        int groupNo = 0;

        for (Map.Entry<COSBase, List<COSDictionary>> group : fontsByFontFile.entrySet()) {
            groupNo++;
            progress.at(groupNo);
            List<COSDictionary> wrapperDicts = group.getValue();
            // Name of the first dict in the group, used only in log messages.
            String groupName = wrapperDicts.get(0).getNameAsString(COSName.BASE_FONT);

            // Skip font programs already marked as optimal
            COSBase fontFileKey = group.getKey();
            // A stream already in optimalStreams is left alone; a group keyed by a font dict never
            // matches, because only COSStream keys are checked.
            if (fontFileKey instanceof COSStream && ctx.optimalStreams.contains(fontFileKey)) continue;

            // Skip font programs also used by an editable widget's stored appearance
            if (!unsafeWidgetFontFiles.isEmpty()) {
                // The set is empty unless the form was kept, not flattened and has an editable
                // field; the match is by object key, so an inline program with no key is never
                // excluded here.
                COSObjectKey fontFileObjKey = fontFileKey.getKey();
                if (fontFileObjKey != null && unsafeWidgetFontFiles.contains(fontFileObjKey)) {
                    LOG.fine(() -> "Skipping subset of font used in editable widget appearance: "
                            + groupName);
                    continue;
                }
            }

            // Skip groups that exist only to draw stored appearances of an editable form
            if (!unsafeAppearanceFonts.isEmpty()) {
                // A group is skipped only when every member dict was marked; one regular member
                // makes the whole group eligible, and its shared program is then subset for all
                // members.
                boolean allUnsafe = true;
                for (COSDictionary d : wrapperDicts) {
                    if (!unsafeAppearanceFonts.contains(d)) { allUnsafe = false; break; }
                }
                if (allUnsafe) {
                    LOG.fine(() -> "Skipping subset of appearance-only font (editable form): "
                            + groupName);
                    continue;
                }
            }

            // Groups with no recorded glyph usage are not touched, since nothing would decide
            // which glyphs to keep.
            boolean anyGlyphData = false;
            for (COSDictionary d : wrapperDicts) {
                if (ctx.fontGlyphData.containsKey(d)) { anyGlyphData = true; break; }
            }
            if (!anyGlyphData) continue;

            // Build PDFont wrappers from dicts; order simple TrueType wrappers
            // first so one of them becomes the representative.
            List<PDFont> wrappers = new ArrayList<>(wrapperDicts.size());
            // Dicts that FontDictMap cannot wrap are dropped from the group.
            for (COSDictionary d : wrapperDicts) {
                PDFont f = fontsByStream.font(d);
                if (f != null) wrappers.add(f);
            }
            if (wrappers.size() > 1) {
                // List.sort is stable, so this only moves PDTrueTypeFont wrappers ahead and keeps
                // discovery order within each kind; [Type0 A, TrueType B, Type0 C] becomes [B, A,
                // C], making B the representative if it has glyph data.
                wrappers.sort((a, b) -> {
                    boolean aIsSimple = a instanceof PDTrueTypeFont;
                    boolean bIsSimple = b instanceof PDTrueTypeFont;
                    if (aIsSimple == bIsSimple) return 0;
                    return aIsSimple ? -1 : 1;
                });
            }

            // Merge glyph data across all wrappers in this group
            FontGlyphData merged = new FontGlyphData();
            PDFont representative = null;
            // Glyph usage of every wrapper is merged so the single subset keeps glyphs needed by
            // all of them; the representative is the first wrapper, in sorted order, that has
            // data.
            for (PDFont font : wrappers) {
                FontGlyphData data = ctx.glyphData(font);
                if (data == null) continue;
                merged.merge(data);
                if (representative == null) representative = font;
            }

            // With no wrapper carrying data, or a merge that FontGlyphData reports as not
            // subsettable, the group is left as it is.
            if (representative == null || !merged.isSubsettable()) {
                continue;
            }

            try {
                // Capture each Type0 sibling's original /ToUnicode before the subset
                // and the sibling sync change it.
                Map<PDType0Font, COSBase> originalSiblingToUnicode = new IdentityHashMap<>();
                // The /ToUnicode item is captured as stored, possibly an indirect reference,
                // because the later sync may replace it; fixType0SiblingAfterTrueTypeSubset passes
                // the original to the ToUnicode rebuilder.
                for (PDFont sibling : wrappers) {
                    if (sibling == representative) continue;
                    if (sibling instanceof PDType0Font t0) {
                        COSBase tu = t0.getCOSObject().getItem(COSName.TO_UNICODE);
                        if (tu != null) originalSiblingToUnicode.put(t0, tu);
                    }
                }
                String repBaseFontBefore =
                        representative.getCOSObject().getNameAsString(COSName.BASE_FONT);
                // subsetFont returns without renaming for other font types, tagged names without
                // resubsetFonts, parse or permission failures, and subsets no smaller than the
                // original.
                subsetFont(ctx.doc, representative, merged, wrappers);
                // A subset renames the representative's BaseFont; an unchanged name
                // means the font program was left as it was.
                String repBaseFontAfter =
                        representative.getCOSObject().getNameAsString(COSName.BASE_FONT);
                // Example: /BaseFont Arial before and a tagged name afterward sets wasSubsetted;
                // early returns and the write-back of the original both keep the old name, so
                // siblings are not touched.
                boolean wasSubsetted =
                        repBaseFontAfter != null && !repBaseFontAfter.equals(repBaseFontBefore);
                if (!wasSubsetted) {
                    continue;
                }
                // Group siblings get the new names first, then every reachable font sharing the
                // representative's indirect descriptor, which may include fonts outside this
                // group.
                syncSubsetUpdatesToSiblings(representative, wrappers);
                syncSubsetUpdatesToSiblingsByXRef(representative, ctx.doc);
                // Type0 siblings on the same FontFile2 need their CIDToGIDMap
                // rewritten for the new glyph numbering.
                for (PDFont sibling : wrappers) {
                    if (sibling == representative) continue;
                    if (!(sibling instanceof PDType0Font t0)) continue;
                    // Each Type0 sibling is handled separately, so one failure leaves the others
                    // and the representative's subset in place.
                    try {
                        fixType0SiblingAfterTrueTypeSubset(
                                ctx.doc, t0, ctx.glyphData(sibling),
                                originalSiblingToUnicode.get(t0));
                    } catch (Exception sibEx) {
                        LOG.log(Level.FINE, "CIDToGIDMap fix failed for '"
                                + sibling.getName() + "': " + sibEx.getMessage(), sibEx);
                    }
                }
                // Any CIDFontType2 elsewhere in the document that still points at this stream and
                // was not yet remapped gets its CIDToGIDMap rewritten from the recorded GID map.
                if (fontFileKey instanceof COSStream fontFileStream) {
                    remapRemainingCidFonts(fontFileStream);
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "Font subsetting failed for '"
                        + representative.getName() + "': " + e.getMessage(), e);
            }
        }

        // Runs once over all fonts after every group, so CIDSets reflect the final subset
        // programs.
        fixCidSets(ctx.pdfAPart);
        // Releases every TrueTypeFont parsed for sibling updates; the cache is empty afterward.
        closeType0FixCache();
    }

    // For subset CIDFonts, rebuild /CIDSet when producing PDF/A-1; otherwise
    // (or when the rebuild fails) remove it.
    private void fixCidSets(int pdfAPart) {
        // Reconciles every CIDFont whose BaseFont carries a subset tag, whether or not this run
        // subset it.
        COSName cidSetKey = COSName.getPDFName("CIDSet");
        COSName fontFile2Key = COSName.getPDFName("FontFile2");
        int dropped = 0;
        int rebuilt = 0;
        for (COSObject cosFont : ctx.doc.getDocument().getObjectsByType(COSName.FONT)) {
            if (!(cosFont.getObject() instanceof COSDictionary cidFont)) continue;
            String subtype = cidFont.getNameAsString(COSName.SUBTYPE);
            if (!"CIDFontType2".equals(subtype) && !"CIDFontType0".equals(subtype)) continue;
            String baseFont = cidFont.getNameAsString(COSName.BASE_FONT);
            // Only names with a six-letter uppercase tag and a plus count: for "ABCDEF+Arial" the
            // length is at least 8, index 6 is '+' and the first six characters pass the A–Z test;
            // "Arial" and "abcdef+Arial" are skipped.
            if (baseFont == null || baseFont.length() < 8 || baseFont.charAt(6) != '+') continue;
            String tag = baseFont.substring(0, 6);
            if (!tag.chars().allMatch(c -> c >= 'A' && c <= 'Z')) continue;
            COSBase descBase = cidFont.getDictionaryObject(COSName.FONT_DESC);
            if (!(descBase instanceof COSDictionary desc)) continue;
            boolean hasCidSet = desc.getDictionaryObject(cidSetKey) != null;
            byte[] newBits = null;
            // A rebuild is tried only for PDF/A part 1, from the FontFile2 of a CIDFontType2 or
            // the FontFile3 of a CIDFontType0; a null result from the builder falls through to
            // removal.
            if (pdfAPart == 1 && "CIDFontType2".equals(subtype)
                    && desc.getDictionaryObject(fontFile2Key) instanceof COSStream ff2) {
                newBits = PdfaCidSetBuilder.buildCidSet(cidFont, ff2);
            } else if (pdfAPart == 1 && "CIDFontType0".equals(subtype)
                    && desc.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream ff3) {
                newBits = PdfaCidSetBuilder.buildCffCidSet(ff3);
            }
            if (newBits != null) {
                try {
                    // The new bits go into a fresh Flate-compressed stream that replaces any
                    // existing /CIDSet; continue skips the removal step below.
                    COSStream s = ctx.doc.getDocument().createCOSStream();
                    try (OutputStream os = s.createOutputStream(COSName.FLATE_DECODE)) {
                        os.write(newBits);
                    }
                    desc.setItem(cidSetKey, s);
                    rebuilt++;
                    continue;
                } catch (Exception e) {
                    LOG.log(Level.FINE, "CIDSet rebuild failed for " + baseFont, e);
                }
            }
            // Reached when no rebuild happened or it threw: an existing /CIDSet is removed, and a
            // missing one stays missing.
            if (hasCidSet) {
                desc.removeItem(cidSetKey);
                dropped++;
            }
        }
        // The summary is logged only when something changed.
        if (dropped > 0 || rebuilt > 0) {
            final int r = rebuilt;
            final int d = dropped;
            LOG.fine(() -> "CIDSet reconcile (PDF/A part " + pdfAPart + "): "
                    + r + " rebuilt, " + d + " dropped.");
        }
    }

    /**
     * Rewrites a Type0 sibling's CIDToGIDMap after the shared FontFile2 was subset through another
     * wrapper. Existing CIDs are carried over through the recorded old-to-new GID map, remaining
     * used codes are resolved by old GID or by their ToUnicode text in the subset's Unicode cmap,
     * then ToUnicode and /W are rebuilt. Only Identity-H/V fonts with a FontFile2 are handled.
     */
    void fixType0SiblingAfterTrueTypeSubset(PDDocument doc, PDType0Font font,
                                            FontGlyphData data,
                                            COSBase existingToUnicode) throws IOException {
        String enc = font.getCOSObject().getNameAsString(COSName.ENCODING);
        if (!"Identity-H".equals(enc) && !"Identity-V".equals(enc)) return;
        COSArray desc = font.getCOSObject().getCOSArray(COSName.DESCENDANT_FONTS);
        if (desc == null || desc.size() == 0) return;
        COSBase d0 = desc.getObject(0);
        if (!(d0 instanceof COSDictionary cidDict)) return;
        // A CIDFont that subsetType0Font or an earlier remap already rewrote keeps its new map;
        // remapping again would read its new GIDs as old ones.
        if (remappedCidFonts.contains(cidDict)) return;
        // With no glyph data only carried-over CIDs enter the map, and ToUnicode and /W are not
        // rebuilt.
        Set<Integer> codes = data != null ? data.codes : Collections.emptySet();

        // Pre-existing CIDToGIDMap (null = Identity)
        COSBase existingCidToGidBase = cidDict.getDictionaryObject(COSName.getPDFName("CIDToGIDMap"));
        // An absent or non-stream CIDToGIDMap leaves the bytes null, meaning Identity; a read
        // failure also leaves them null and is treated the same way.
        byte[] existingCidToGidBytes = null;
        if (existingCidToGidBase instanceof COSStream oldMapStream) {
            try (InputStream is = oldMapStream.createInputStream()) {
                existingCidToGidBytes = is.readAllBytes();
            } catch (Exception ignore) {
                // Best-effort — missing bytes → treat as identity
            }
        }

        COSDictionary fd = cidDict.getCOSDictionary(COSName.FONT_DESC);
        if (fd == null) return;
        COSBase ff2Base = fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (!(ff2Base instanceof COSStream ff2)) return;

        // Null when no subset of this stream was recorded in this run; then only the ToUnicode
        // route can map codes.
        Map<Integer, Integer> oldToNewGid = oldToNewGidByFontFile.get(ff2);
        Type0SiblingFixCache cached = type0FixCache.get(ff2);
        Map<Integer, Integer> uToGid;
        Map<Integer, Integer> gidToU;
        // Reuses the maps built for an earlier sibling on the same stream.
        if (cached != null) {
            TrueTypeFont ignored = cached.ttf();
            uToGid = cached.uToGid();
            gidToU = cached.gidToU();
        } else {
            // The stream already holds the subset program, so cmap lookups below yield new GIDs.
            byte[] ttfBytes;
            try (InputStream is = ff2.createInputStream()) {
                ttfBytes = is.readAllBytes();
            }
            TrueTypeFont ttf;
            try {
                ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(ttfBytes));
            } catch (Exception e) {
                LOG.log(Level.FINE, "Cannot parse TTF for sibling '" + font.getName() + "'", e);
                return;
            }
            CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            // Without a Unicode cmap and without a GID map no code can be mapped, so the parsed
            // font is closed and the method returns; with only a GID map the scan is skipped and
            // uToGid stays empty.
            if (cmap == null && oldToNewGid == null) {
                try { ttf.close(); } catch (Exception ignore) {}
                return;
            }
            // Unicode → GID of the (subset) font, skipping the surrogate range
            uToGid = new HashMap<>();
            // Scans every code point from U+0020 to U+10FFFF; reaching U+D800 jumps to U+E000, so
            // the surrogate block is never looked up. Only glyphs above 0 are kept.
            for (int cp = 0x0020; cmap != null && cp <= 0x10FFFF; cp++) {
                if (cp == 0xD800) { cp = 0xE000; }
                int gid = cmap.getGlyphId(cp);
                if (gid > 0) uToGid.putIfAbsent(cp, gid);
            }
            gidToU = new HashMap<>();
            // Inverse map keeps, for each GID, whichever code point the HashMap iteration yields
            // first when several share a glyph.
            uToGid.forEach((codePoint, glyphId) -> gidToU.putIfAbsent(glyphId, codePoint));
            // The parsed font stays open inside the cache; closeType0FixCache closes it.
            type0FixCache.put(ff2, new Type0SiblingFixCache(ttf, uToGid, gidToU));
        }

        try {
            // Carry the pre-existing mapping over to the new GIDs, then fill the
            // remaining codes via the old GID or via ToUnicode → cmap.
            Map<Integer, Integer> cidToGid = remapCids(existingCidToGidBytes, oldToNewGid);

            for (int code : codes) {
                if (cidToGid.containsKey(code)) continue;
                try {
                    if (oldToNewGid != null) {
                        // The old GID is the code itself under Identity, or the big-endian pair at
                        // code*2 in the old map: bytes 0x01 0x2C at offsets 6 and 7 give code 3
                        // the old GID 300. A code past the map's end gets 0 and falls to the
                        // ToUnicode route.
                        int oldGid = code;
                        if (existingCidToGidBytes != null) {
                            oldGid = code * 2 + 1 < existingCidToGidBytes.length
                                    ? ((existingCidToGidBytes[code * 2] & 0xff) << 8)
                                            | (existingCidToGidBytes[code * 2 + 1] & 0xff)
                                    : 0;
                        }
                        // The GID route needs both a nonzero old GID and a surviving glyph;
                        // otherwise the first code point of the sibling's own ToUnicode text is
                        // looked up in the subset cmap.
                        Integer ng = oldToNewGid.get(oldGid);
                        if (oldGid > 0 && ng != null && ng > 0) {
                            cidToGid.put(code, ng);
                            continue;
                        }
                    }
                    String u = font.toUnicode(code);
                    if (u == null || u.isEmpty()) continue;
                    Integer ng = uToGid.get(u.codePointAt(0));
                    if (ng != null && ng > 0) cidToGid.put(code, ng);
                } catch (Exception ignore) {
                    // Skip codes that don't resolve
                }
            }

            // Nothing resolvable leaves the sibling's existing map and names untouched.
            if (cidToGid.isEmpty()) return;
            writeCidToGidMap(doc, cidDict, cidToGid);

            // Align the descriptor's FontName with the CIDFont's BaseFont
            String cidBaseFont = cidDict.getNameAsString(COSName.BASE_FONT);
            // FontName takes the CIDFont's BaseFont, which syncSubsetUpdatesToSiblings has already
            // set to the representative's new name before run() calls this method.
            if (cidBaseFont != null) {
                fd.setName(COSName.FONT_NAME, cidBaseFont);
            }

            // ToUnicode is rebuilt from the captured original and the new cidToGid, and /W is
            // trimmed to the used codes; both are skipped when the subset cmap gave no entries or
            // there are no used codes.
            if (!gidToU.isEmpty() && !codes.isEmpty()) {
                new ToUnicodeRebuilder(ctx).rebuildToUnicode(
                        doc, font, codes, gidToU, cidToGid, existingToUnicode);
                rebuildWidths(cidDict, codes);
            }

            final int entries = cidToGid.size();
            LOG.fine(() -> "Fixed CIDToGIDMap for Type0 sibling '" + font.getName() + "': "
                    + entries + " entries");
        } catch (Exception e) {
            LOG.log(Level.FINE, "Fixed CIDToGIDMap for Type0 sibling '" + font.getName() + "' failed", e);
        }
    }

    // Expresses an old CIDToGIDMap (null = Identity) in terms of the new GIDs;
    // codes whose glyph did not survive are left out.
    static Map<Integer, Integer> remapCids(byte[] oldMap, Map<Integer, Integer> oldToNewGid) {
        // An empty map means nothing to carry over: remapRemainingCidFonts then writes nothing,
        // while fixType0SiblingAfterTrueTypeSubset still fills it from used codes.
        Map<Integer, Integer> cidToGid = new HashMap<>();
        if (oldToNewGid == null) return cidToGid;
        // Identity case: every surviving old GID is its own CID, so {5→2, 0→0} gives {5→2}.
        if (oldMap == null) {
            oldToNewGid.forEach((oldGid, newGid) -> {
                if (oldGid > 0 && newGid > 0) cidToGid.put(oldGid, newGid);
            });
        } else {
            // Explicit map: two big-endian bytes per CID, and a trailing odd byte is ignored.
            // Bytes 00 00 00 05 00 07 with {5→2} give CID 1→2; CID 0 maps to GID 0 and CID 2's
            // glyph 7 did not survive.
            for (int cid = 0; cid * 2 + 1 < oldMap.length; cid++) {
                int oldGid = ((oldMap[cid * 2] & 0xff) << 8) | (oldMap[cid * 2 + 1] & 0xff);
                Integer newGid = oldGid > 0 ? oldToNewGid.get(oldGid) : null;
                if (newGid != null && newGid > 0) {
                    cidToGid.put(cid, newGid);
                }
            }
        }
        return cidToGid;
    }

    /**
     * Serialises the map as a dense big-endian table of maxCid+1 two-byte entries, with unused
     * CIDs reading GID 0: {1→5, 3→2} gives 00 00 00 05 00 00 00 02. The stream joins
     * optimalStreams when that set exists, and the CIDFont is marked remapped.
     */
    private void writeCidToGidMap(PDDocument doc, COSDictionary cidDict, Map<Integer, Integer> cidToGid)
            throws IOException {
        int maxCid = cidToGid.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        byte[] mapBytes = new byte[(maxCid + 1) * 2];
        cidToGid.forEach((cid, ng) -> {
            mapBytes[cid * 2] = (byte) (ng >> 8);
            mapBytes[cid * 2 + 1] = (byte) (ng & 0xFF);
        });
        COSStream ms = doc.getDocument().createCOSStream();
        try (OutputStream os = ms.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(mapBytes);
        }
        if (ctx.optimalStreams != null) ctx.optimalStreams.add(ms);
        cidDict.setItem(COSName.getPDFName("CIDToGIDMap"), ms);
        remappedCidFonts.add(cidDict);
    }

    /**
     * Rewrites the map of each indexed CIDFontType2 on this stream that is not yet remapped, using
     * only the recorded GID map; with no used-code list, CIDs whose glyph did not survive drop out
     * of the new map.
     */
    private void remapRemainingCidFonts(COSStream fontFile) {
        Map<Integer, Integer> oldToNewGid = oldToNewGidByFontFile.get(fontFile);
        if (oldToNewGid == null) return;
        COSName fontFile2Key = COSName.getPDFName("FontFile2");
        COSName cidToGidKey = COSName.getPDFName("CIDToGIDMap");
        // The index is built on first use and reused for later groups; its keys are stream objects
        // compared by identity.
        if (cidFontsByFontFile == null) {
            cidFontsByFontFile = indexCidFontsByFontFile();
        }
        List<COSDictionary> candidates = cidFontsByFontFile.get(fontFile);
        if (candidates == null) return;
        for (COSDictionary cidDict : candidates) {
            if (remappedCidFonts.contains(cidDict)) continue;
            COSBase fdBase = cidDict.getDictionaryObject(COSName.FONT_DESC);
            if (!(fdBase instanceof COSDictionary fd)) continue;
            COSBase ff2 = fd.getDictionaryObject(fontFile2Key);
            // Re-checks the current descriptor, so a dict whose FontFile2 no longer resolves to
            // this same stream object is skipped.
            if (ff2 != fontFile) continue;
            try {
                byte[] oldMap = null;
                COSBase old = cidDict.getDictionaryObject(cidToGidKey);
                if (old instanceof COSStream oldStream) {
                    try (InputStream is = oldStream.createInputStream()) {
                        oldMap = is.readAllBytes();
                    }
                }
                Map<Integer, Integer> cidToGid = remapCids(oldMap, oldToNewGid);
                // An empty result keeps the existing map instead of writing a table that sends
                // every CID to GID 0.
                if (cidToGid.isEmpty()) continue;
                writeCidToGidMap(ctx.doc, cidDict, cidToGid);
            } catch (Exception e) {
                LOG.log(Level.FINE, "CIDToGIDMap remap failed for "
                        + cidDict.getNameAsString(COSName.BASE_FONT), e);
            }
        }
    }

    /**
     * One scan over all indirect /Font objects, keeping CIDFontType2 dicts whose descriptor has a
     * FontFile2 stream; several CIDFonts on one stream share a list.
     */
    private Map<COSStream, List<COSDictionary>> indexCidFontsByFontFile() {
        COSName fontFile2Key = COSName.getPDFName("FontFile2");
        Map<COSStream, List<COSDictionary>> index = new IdentityHashMap<>();
        for (COSObject cosFont : ctx.doc.getDocument().getObjectsByType(COSName.FONT)) {
            COSBase obj = cosFont.getObject();
            if (!(obj instanceof COSDictionary cidDict)) continue;
            if (!"CIDFontType2".equals(cidDict.getNameAsString(COSName.SUBTYPE))) continue;
            COSBase fdBase = cidDict.getDictionaryObject(COSName.FONT_DESC);
            if (!(fdBase instanceof COSDictionary fd)) continue;
            COSBase ff2 = fd.getDictionaryObject(fontFile2Key);
            if (ff2 instanceof COSStream ff2Stream) {
                index.computeIfAbsent(ff2Stream, k -> new ArrayList<>()).add(cidDict);
            }
        }
        return index;
    }

    /**
     * Close failures are ignored, so every cached font gets its close attempt.
     */
    private void closeType0FixCache() {
        for (Type0SiblingFixCache c : type0FixCache.values()) {
            try { c.ttf().close(); } catch (Exception ignore) {}
        }
        type0FixCache.clear();
    }

    /**
     * After a subset rewrote the representative's BaseFont / Widths / FirstChar /
     * LastChar / ToUnicode, the siblings of its group have stale entries. BaseFont
     * (also of a Type0 sibling's descendant CIDFont) is always copied; widths only
     * when the sibling shares the FontFile2 stream and has the same /Encoding; the
     * /ToUnicode only under the same conditions and when the sibling has none.
     */
    static void syncSubsetUpdatesToSiblings(PDFont representative, List<PDFont> siblings) {
        // All values are read once from the representative before any sibling is written.
        COSDictionary repDict = representative.getCOSObject();
        COSBase newBaseFont  = repDict.getItem(COSName.BASE_FONT);
        COSBase newToUnicode = repDict.getItem(COSName.TO_UNICODE);
        COSBase repEncoding  = repDict.getItem(COSName.ENCODING);
        for (PDFont sibling : siblings) {
            if (sibling == representative) continue;
            COSDictionary sibDict = sibling.getCOSObject();
            // identity guard: never write into the rep's own dict
            if (sibDict == repDict) continue;
            if (newBaseFont != null) {
                sibDict.setItem(COSName.BASE_FONT, newBaseFont);
            }
            // Type0 siblings: align the descendant CIDFont's BaseFont too
            COSBase descendants = sibDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
            // Only the first descendant is touched, and only when the new BaseFont is a name.
            if (descendants instanceof COSArray descArr
                    && descArr.size() > 0
                    && newBaseFont instanceof COSName) {
                COSBase desc0 = descArr.getObject(0);
                if (desc0 instanceof COSDictionary cidFontDict) {
                    cidFontDict.setItem(COSName.BASE_FONT, newBaseFont);
                }
            }
            // Example: a representative with /WinAnsiEncoding and a sibling with no /Encoding
            // compare as "WinAnsiEncoding" against "<null>", so widths are not copied.
            boolean sameEnc = encodingsEqual(repEncoding, sibDict.getItem(COSName.ENCODING));
            if (sameEnc && sharesFontFile(representative, sibling)) {
                COSBase newWidths = repDict.getItem(COSName.WIDTHS);
                COSBase newFirstChar = repDict.getItem(COSName.FIRST_CHAR);
                COSBase newLastChar = repDict.getItem(COSName.LAST_CHAR);
                if (newWidths != null) sibDict.setItem(COSName.WIDTHS, newWidths);
                if (newFirstChar != null) sibDict.setItem(COSName.FIRST_CHAR, newFirstChar);
                if (newLastChar != null) sibDict.setItem(COSName.LAST_CHAR, newLastChar);
            }
            // The rep's /ToUnicode is its own code→Unicode map; only a sibling
            // with no /ToUnicode of its own, the same /Encoding and the same
            // font file adopts it.
            if (newToUnicode != null) {
                COSBase sibEncoding = sibDict.getItem(COSName.ENCODING);
                boolean encSame = encodingsEqual(repEncoding, sibEncoding);
                boolean sibHasOwnToUnicode =
                        sibDict.getItem(COSName.TO_UNICODE) != null;
                boolean sameFontFile = sharesFontFile(representative, sibling);
                if (encSame && sameFontFile && !sibHasOwnToUnicode) {
                    sibDict.setItem(COSName.TO_UNICODE, newToUnicode);
                }
            }
        }
    }

    /**
     * Propagates the representative's subset updates to every reachable font dict
     * whose /FontDescriptor is the same indirect object as the representative's,
     * including fonts outside the representative's group (e.g. fonts used only in
     * appearance streams). Does nothing when the representative's descriptor is
     * not an indirect reference.
     */
    void syncSubsetUpdatesToSiblingsByXRef(PDFont representative, PDDocument doc) {
        COSDictionary repDict = representative.getCOSObject();
        COSBase repFDItem = repDict.getItem(COSName.FONT_DESC);
        if (!(repFDItem instanceof COSObject)) {
            // No indirect FontDescriptor reference (e.g. a Type0 wrapper)
            return;
        }
        COSObject repFDRef = (COSObject) repFDItem;
        COSObjectKey repFDKey = repFDRef.getKey();
        if (repFDKey == null) return;

        COSBase newBaseFont  = repDict.getItem(COSName.BASE_FONT);
        COSBase newWidths    = repDict.getItem(COSName.WIDTHS);
        COSBase newFirstChar = repDict.getItem(COSName.FIRST_CHAR);
        COSBase newLastChar  = repDict.getItem(COSName.LAST_CHAR);
        COSBase newToUnicode = repDict.getItem(COSName.TO_UNICODE);
        COSBase repEncoding  = repDict.getItem(COSName.ENCODING);

        // Built on the first call and reused; it is keyed by descriptor object keys, which the
        // subsets do not change.
        if (reachableFontsByDescriptor == null) {
            reachableFontsByDescriptor = indexReachableFontsByDescriptor(doc);
        }
        List<COSDictionary> candidates = reachableFontsByDescriptor.get(repFDKey);
        if (candidates == null) return;
        // Candidates include the representative's own dict; syncSiblingFontDict skips it by
        // identity.
        for (COSDictionary sibDict : candidates) {
            syncSiblingFontDict(sibDict, repFDKey, repEncoding, newBaseFont,
                    newWidths, newFirstChar, newLastChar, newToUnicode, repDict);
        }
    }

    /**
     * One-pass index of reachable font dicts keyed by their FontDescriptor object
     * key. Walks page, annotation appearance and AcroForm-DR resources
     * transitively (Form XObjects, AP sub-dicts).
     */
    private Map<COSObjectKey, List<COSDictionary>> indexReachableFontsByDescriptor(PDDocument doc) {
        Map<COSObjectKey, List<COSDictionary>> index = new HashMap<>();
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
        // Page resources first, then each annotation's normal, rollover and down appearance
        // resources, then the default resources; unlike run(), annotations are walked whatever
        // stripAnnotations says.
        for (PDPage page : doc.getPages()) {
            PDResources res = page.getResources();
            if (res != null) {
                indexFontDictsInResources(res.getCOSObject(), index, seen, visitedForms);
            }
            // An exception while reading annotations abandons only the rest of that page's
            // annotations.
            try {
                for (PDAnnotation ann : page.getAnnotations()) {
                    PDAppearanceDictionary ap = ann.getAppearance();
                    if (ap == null) continue;
                    for (PDAppearanceEntry entry :
                            new PDAppearanceEntry[]{
                                    ap.getNormalAppearance(),
                                    ap.getRolloverAppearance(),
                                    ap.getDownAppearance()}) {
                        if (entry == null) continue;
                        if (entry.isStream()) {
                            PDAppearanceStream s = entry.getAppearanceStream();
                            if (s != null && s.getResources() != null) {
                                indexFontDictsInResources(
                                        s.getResources().getCOSObject(), index, seen, visitedForms);
                            }
                        } else if (entry.isSubDictionary()) {
                            for (PDAppearanceStream s : entry.getSubDictionary().values()) {
                                if (s != null && s.getResources() != null) {
                                    indexFontDictsInResources(
                                            s.getResources().getCOSObject(), index, seen, visitedForms);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignore) {
                // Best-effort: a failing page is just under-indexed.
            }
        }
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(doc);
            if (acroForm != null) {
                PDResources dr = acroForm.getDefaultResources();
                if (dr != null) {
                    indexFontDictsInResources(dr.getCOSObject(), index, seen, visitedForms);
                }
            }
        } catch (Exception ignore) {
            // Best-effort
        }
        return index;
    }

    /**
     * Depth-first over one resource dict: font dicts go into the index under their descriptor's
     * object key, seen keeps a dict from being listed twice when several resources reach it, and
     * visitedForms stops Form XObject cycles. Only XObject streams with their own /Resources are
     * descended into.
     */
    private static void indexFontDictsInResources(COSDictionary resDict,
                                                  Map<COSObjectKey, List<COSDictionary>> index,
                                                  Set<COSDictionary> seen,
                                                  Set<COSBase> visitedForms) {
        COSDictionary fontSubDict = resDict.getCOSDictionary(COSName.FONT);
        if (fontSubDict != null) {
            for (COSName key : fontSubDict.keySet()) {
                COSBase item = fontSubDict.getDictionaryObject(key);
                if (!(item instanceof COSDictionary fontDict)) continue;
                COSBase fd = fontDict.getItem(COSName.FONT_DESC);
                // Only font dicts with an indirect FontDescriptor are indexed
                if (fd instanceof COSObject fdRef && fdRef.getKey() != null && seen.add(fontDict)) {
                    index.computeIfAbsent(fdRef.getKey(), k -> new ArrayList<>()).add(fontDict);
                }
            }
        }
        COSDictionary xobjDict = resDict.getCOSDictionary(COSName.XOBJECT);
        if (xobjDict != null) {
            for (COSName key : xobjDict.keySet()) {
                COSBase val = xobjDict.getDictionaryObject(key);
                if (val instanceof COSStream formStream && visitedForms.add(formStream)) {
                    COSDictionary formRes = formStream.getCOSDictionary(COSName.RESOURCES);
                    if (formRes != null) { indexFontDictsInResources(formRes, index, seen, visitedForms); }
                }
            }
        }
    }

    /**
     * Applies the representative's values to one dict found by descriptor key: it must not be the
     * representative itself, must reference the same indirect descriptor and must match by
     * encodingKey. BaseFont is then copied; widths and ToUnicode follow the range rules below.
     */
    static void syncSiblingFontDict(COSDictionary sibDict,
                                    COSObjectKey repFDKey,
                                    COSBase repEncoding,
                                    COSBase newBaseFont,
                                    COSBase newWidths,
                                    COSBase newFirstChar,
                                    COSBase newLastChar,
                                    COSBase newToUnicode,
                                    COSDictionary repDict) {
        // identity guard: never write into the rep's own dict.
        if (sibDict == repDict) return;
        COSBase sibFDItem = sibDict.getItem(COSName.FONT_DESC);
        if (!(sibFDItem instanceof COSObject)) {
            // Sibling uses a direct inline FontDescriptor dict - identity by
            // indirect reference does not apply.
            return;
        }
        COSObject sibFDRef = (COSObject) sibFDItem;
        if (!repFDKey.equals(sibFDRef.getKey())) {
            // Different descriptor - different font program, don't touch widths.
            return;
        }

        COSBase sibEncoding = sibDict.getItem(COSName.ENCODING);
        if (!encodingsEqual(repEncoding, sibEncoding)) {
            // Under a different encoding the same codes index different glyphs,
            // so the rep's /Widths would not fit.
            return;
        }

        if (newBaseFont != null) {
            sibDict.setItem(COSName.BASE_FONT, newBaseFont);
        }

        if (newFirstChar != null && newLastChar != null && newWidths != null) {
            // Missing sibling bounds default to MAX_VALUE and MIN_VALUE, so a sibling without its
            // own range always accepts. Representative 32..122 and sibling 65..90: the sibling
            // gets the new FirstChar, LastChar and Widths; a sibling starting at 30 keeps its own.
            int sibFc = sibDict.getInt(COSName.FIRST_CHAR, Integer.MAX_VALUE);
            int sibLc = sibDict.getInt(COSName.LAST_CHAR, Integer.MIN_VALUE);
            int newFc = ((COSNumber) newFirstChar).intValue();
            int newLc = ((COSNumber) newLastChar).intValue();
            if (newFc <= sibFc && newLc >= sibLc) {
                sibDict.setItem(COSName.FIRST_CHAR, newFirstChar);
                sibDict.setItem(COSName.LAST_CHAR, newLastChar);
                sibDict.setItem(COSName.WIDTHS, newWidths);
            }
            // Otherwise the sibling's code range is wider than the rep's - don't touch.
        }

        // FirstChar is re-read here, so after a width copy it equals the representative's and the
        // ToUnicode copy follows; unlike the group sync, a sibling's existing ToUnicode is
        // replaced.
        if (newToUnicode != null && newFirstChar != null) {
            int sibFc = sibDict.getInt(COSName.FIRST_CHAR, Integer.MAX_VALUE);
            int newFc = ((COSNumber) newFirstChar).intValue();
            // Only sync /ToUnicode when rep's range starts at or below the sibling's
            if (newFc <= sibFc) {
                sibDict.setItem(COSName.TO_UNICODE, newToUnicode);
            }
        } else if (newToUnicode != null) {
            sibDict.setItem(COSName.TO_UNICODE, newToUnicode);
        }
    }

    /**
     * Compares two {@code /Encoding} values by a normalised key: names by name,
     * dictionaries by identity.
     */
    static boolean encodingsEqual(COSBase a, COSBase b) {
        return encodingKey(a).equals(encodingKey(b));
    }

    /**
     * Indirect references are resolved first, so a name written directly and one behind a
     * reference match; two absent encodings match through "<null>"; distinct dictionaries are
     * keyed by identity hash code, so identical contents do not make them equal.
     */
    static String encodingKey(COSBase enc) {
        if (enc == null) return "<null>";
        if (enc instanceof COSObject ref) enc = ref.getObject();
        if (enc instanceof COSName n) return n.getName();
        if (enc instanceof COSDictionary) return "dict@" + System.identityHashCode(enc);
        return enc.toString();
    }

    /**
     * Returns true if two font wrappers reference the same FontFile2 stream
     * (the descendant's for Type0, the FontDescriptor's for simple fonts).
     */
    static boolean sharesFontFile(PDFont a, PDFont b) {
        COSBase fa = resolveFontFileStreamStatic(a);
        COSBase fb = resolveFontFileStreamStatic(b);
        // Requires a FontFile2 on both and compares by object identity; two fonts without a
        // FontFile2 never share.
        return fa != null && fa == fb;
    }

    /**
     * Checks the font's own descriptor first, then the first descendant's; only FontFile2 counts,
     * so FontFile and FontFile3 programs never make fonts share for the width and ToUnicode sync.
     */
    static COSBase resolveFontFileStreamStatic(PDFont font) {
        COSDictionary dict = font.getCOSObject();
        COSDictionary fd = dict.getCOSDictionary(COSName.FONT_DESC);
        if (fd != null) {
            COSBase ff2 = fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
            if (ff2 instanceof COSStream) return ff2;
        }
        COSBase desc = dict.getDictionaryObject(COSName.DESCENDANT_FONTS);
        if (desc instanceof COSArray arr && arr.size() > 0) {
            COSBase d0 = arr.getObject(0);
            if (d0 instanceof COSDictionary cidDict) {
                COSDictionary cfd = cidDict.getCOSDictionary(COSName.FONT_DESC);
                if (cfd != null) {
                    COSBase ff2 = cfd.getDictionaryObject(COSName.getPDFName("FontFile2"));
                    if (ff2 instanceof COSStream) return ff2;
                }
            }
        }
        return null;
    }

    static COSBase resolveFontFileStream(PDFont font) {
        return resolveFontFileStream(font.getCOSObject());
    }

    /**
     * Returns the first stream among FontFile2, FontFile and FontFile3; the descendant's
     * descriptor is used only when the dict has none of its own. Any exception yields null, which
     * run() turns into a group keyed by the dict itself.
     */
    static COSBase resolveFontFileStream(COSDictionary fontDict) {
        try {
            COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                COSBase descendants = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                if (descendants instanceof COSArray descArray && descArray.size() > 0) {
                    COSBase first = descArray.getObject(0);
                    if (first instanceof COSDictionary cidFontDict) {
                        fd = cidFontDict.getCOSDictionary(COSName.FONT_DESC);
                    }
                }
            }
            if (fd == null) return null;
            for (String key : new String[]{"FontFile2", "FontFile", "FontFile3"}) {
                COSBase ff = fd.getDictionaryObject(COSName.getPDFName(key));
                if (!(ff instanceof COSStream)) continue;
                return (COSStream) ff;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans every annotation kind, not only widgets; visitedForms decides whether an appearance
     * stream is walked, so a stream shared by several annotations is walked once per visited set.
     */
    void collectFontsFromAnnotations(PDPage page,
                                     Map<COSBase, PDFont> result,
                                     Set<COSBase> visitedForms) {
        List<PDAnnotation> annotations;
        try {
            annotations = page.getAnnotations();
        } catch (IOException e) {
            return;
        }
        if (annotations == null) return;

        for (PDAnnotation annotation : annotations) {
            PDAppearanceDictionary appearance = annotation.getAppearance();
            if (appearance == null) continue;

            collectFontsFromAppearanceEntry(appearance.getNormalAppearance(), result, visitedForms);
            collectFontsFromAppearanceEntry(appearance.getRolloverAppearance(), result, visitedForms);
            collectFontsFromAppearanceEntry(appearance.getDownAppearance(), result, visitedForms);
        }
    }

    /**
     * A stream is marked visited only when it has resources, so one without them is not recorded;
     * an exception ends work on this entry only.
     */
    void collectFontsFromAppearanceEntry(PDAppearanceEntry entry,
                                          Map<COSBase, PDFont> result,
                                          Set<COSBase> visitedForms) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                PDAppearanceStream stream = entry.getAppearanceStream();
                if (stream != null && stream.getResources() != null) {
                    COSBase key = stream.getCOSObject();
                    // The stream object itself is the visited key, so the same stream reached
                    // again through another annotation or state is not rewalked.
                    if (visitedForms.add(key)) {
                        collectFontsFromResources(stream.getResources(), result, visitedForms);
                    }
                }
            } else if (entry.isSubDictionary()) {
                Map<COSName, PDAppearanceStream> subDict = entry.getSubDictionary();
                if (subDict != null) {
                    for (PDAppearanceStream stream : subDict.values()) {
                        if (stream == null || stream.getResources() == null) continue;
                        COSBase key = stream.getCOSObject();
                        if (visitedForms.add(key)) {
                            collectFontsFromResources(stream.getResources(), result, visitedForms);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Some appearance streams have malformed resources — skip gracefully
        }
    }

    /**
     * Collects the object keys of the font program streams (FontFile2, FontFile,
     * FontFile3, or the font dict when none is embedded) used by the stored
     * appearance streams of widgets whose fields can take new text.
     */
    Set<COSObjectKey> collectFontFilesUsedInEditableWidgetAppearances() {
        Set<COSObjectKey> result = new HashSet<>();
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(ctx.doc);
            // Unlike collectEditableWidgetFontDictKeys, this does not re-check stripAnnotations or
            // flattenForm; run() calls it only when neither is set and the form has an editable
            // field.
            if (acroForm == null || acroForm.getFields().isEmpty()) return result;
            for (PDPage page : ctx.doc.getPages()) {
                List<PDAnnotation> annotations;
                try {
                    annotations = page.getAnnotations();
                } catch (IOException e) {
                    continue;
                }
                if (annotations == null) continue;
                for (PDAnnotation ann : annotations) {
                    // Same filter as the font-dict collection: widget annotations whose field can
                    // take new text, across normal, rollover and down appearances.
                    if (!"Widget".equals(ann.getSubtype())) continue;
                    PDField fld = findFieldForWidget(acroForm, ann);
                    if (fld == null || !canFieldProduceNewGlyphs(fld)) continue;
                    PDAppearanceDictionary app = ann.getAppearance();
                    if (app == null) continue;
                    collectFontFileKeysFromAppearanceEntry(app.getNormalAppearance(), result);
                    collectFontFileKeysFromAppearanceEntry(app.getRolloverAppearance(), result);
                    collectFontFileKeysFromAppearanceEntry(app.getDownAppearance(), result);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "collectFontFilesUsedInEditableWidgetAppearances failed", e);
        }
        return result;
    }

    /**
     * Same dispatch on stream or state sub-dictionary as the font-dict variant; an exception keeps
     * the keys already added.
     */
    void collectFontFileKeysFromAppearanceEntry(PDAppearanceEntry entry, Set<COSObjectKey> result) {
        if (entry == null) return;
        try {
            if (entry.isStream()) {
                collectFontFileKeysFromAppearanceStream(entry.getAppearanceStream(), result);
            } else if (entry.isSubDictionary()) {
                for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                    collectFontFileKeysFromAppearanceStream(stream, result);
                }
            }
        } catch (Exception ignore) {
            // Malformed appearance streams — best-effort collection only
        }
    }

    /**
     * Loads each named font through PDResources and records the key of its program stream, or of
     * the font dict when nothing is embedded, so keys match run()'s group keys for the same font;
     * nested Form XObjects are not followed.
     */
    void collectFontFileKeysFromAppearanceStream(PDAppearanceStream stream, Set<COSObjectKey> result) {
        if (stream == null) return;
        PDResources res = stream.getResources();
        if (res == null) return;
        for (COSName name : res.getFontNames()) {
            try {
                PDFont font = res.getFont(name);
                if (font == null) continue;
                COSBase fontFile = resolveFontFileStream(font);
                if (fontFile == null) fontFile = font.getCOSObject();
                COSObjectKey key = fontFile.getKey();
                if (key != null) result.add(key);
            } catch (Exception ignore) {
                // best-effort
            }
        }
    }

    /**
     * Scans the whole field tree on each call: matches by object key when the annotation is
     * indirect, by dictionary identity when it is inline. A failure or no match returns null,
     * which callers treat as not editable.
     */
    static PDField findFieldForWidget(PDAcroForm acroForm, PDAnnotation annotation) {
        try {
            COSObjectKey targetKey = annotation.getCOSObject().getKey();
            if (targetKey == null) {
                // Direct widget: match by object identity
                COSBase targetCOS = annotation.getCOSObject();
                for (PDField field : acroForm.getFieldTree()) {
                    for (PDAnnotationWidget widget : field.getWidgets()) {
                        if (widget.getCOSObject() == targetCOS) return field;
                    }
                }
                return null;
            }
            for (PDField field : acroForm.getFieldTree()) {
                for (PDAnnotationWidget widget : field.getWidgets()) {
                    COSObjectKey wKey = widget.getCOSObject().getKey();
                    if (targetKey.equals(wKey)) return field;
                }
            }
        } catch (Exception e) {
            // Treat a failing lookup as no field
        }
        return null;
    }

    /**
     * Collect fonts referenced by the AcroForm {@code /DR} dictionary.
     * visitedForms is shared with the per-page traversal so Form XObjects
     * referenced from both are resolved once.
     */
    void collectFontsFromAcroFormDR(Map<COSBase, PDFont> result, Set<COSBase> visitedForms) {
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(ctx.doc);
            if (acroForm == null) return;
            PDResources dr = acroForm.getDefaultResources();
            if (dr == null) return;
            collectFontsFromResources(dr, result, visitedForms);
        } catch (Exception e) {
            LOG.log(Level.FINE, "AcroForm.DR font collection failed", e);
        }
    }

    /**
     * Fonts of the AcroForm default resources may be subset only when no surviving
     * widget can need new glyphs from them: annotations are stripped, the form is
     * flattened, or the form has no fields; otherwise /NeedAppearances must be off,
     * no field may be able to take new text, and every widget must have a
     * non-empty normal appearance.
     */
    boolean isAcroFormDRSubsettingSafe() {
        // Returns true before reading the form when annotations are stripped or the form is
        // flattened.
        if (stripAnnotations || flattenForm) return true;
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(ctx.doc);
            if (acroForm == null || acroForm.getFields().isEmpty()) {
                return true;
            }

            // Viewers regenerate appearances from DR
            if (acroForm.getNeedAppearances()) {
                return false;
            }

            // Any field that can take new text rules out subsetting these fonts, whatever the
            // stored appearances are.
            for (PDField field : acroForm.getFieldTree()) {
                if (canFieldProduceNewGlyphs(field)) {
                    return false;
                }
            }
            // Every widget must carry its own normal appearance
            for (PDPage page : ctx.doc.getPages()) {
                try {
                    for (PDAnnotation annot : page.getAnnotations()) {
                        if (!"Widget".equals(annot.getSubtype())) continue;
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
                        // A normal appearance given as an empty state dictionary counts as
                        // missing; a stream or a non-empty dictionary passes.
                        if (!normal.isStream() && normal.isSubDictionary()
                                && normal.getSubDictionary().isEmpty()) {
                            LOG.fine("DR subsetting unsafe: widget /AP/N sub-dict is empty");
                            return false;
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.FINE, "DR subsetting safety check failed reading annotations", e);
                    // Unreadable annotations make the answer false, unlike the collection methods,
                    // which just skip such a page.
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOG.log(Level.FINE, "AcroForm safety check failed; assuming editable", e);
            return false;
        }
    }

    /**
     * Whether a field can receive new text and so need glyphs a font subset may
     * lack. Read-only fields, buttons, signatures and non-editable choice fields
     * cannot; a missing or unknown /FT is treated as editable.
     */
    static boolean canFieldProduceNewGlyphs(PDField field) {
        // Read-only wins over type: a read-only text field returns false. A list box, being a
        // choice field that is not an editable combo box, also returns false.
        if (field.isReadOnly()) return false;
        String ft = field.getFieldType();
        if (ft == null) return true;
        switch (ft) {
            case "Btn", "Sig" -> {
                return false;
            }
            case "Ch" -> {
                // Combo box with edit mode can receive typed text.
                return field instanceof PDComboBox combo && combo.isEdit();
            }
            case "Tx" -> {
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    /**
     * Recursively collect fonts from page/form /Resources /Font + /XObject dictionaries,
     * keyed by the font dict; the first wrapper seen for a dict is kept.
     */
    void collectFontsFromResources(PDResources resources,
                                   Map<COSBase, PDFont> result,
                                   Set<COSBase> visitedForms) {
        // A font that fails to load skips only that name; putIfAbsent keeps the first wrapper seen
        // for a dict, so a later path to it does not replace the wrapper.
        for (COSName name : resources.getFontNames()) {
            try {
                PDFont font = resources.getFont(name);
                if (font != null) {
                    result.putIfAbsent(font.getCOSObject(), font);
                }
            } catch (Exception e) {
                // Skip problematic fonts
            }
        }
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xobj = resources.getXObject(name);
                if (xobj instanceof PDFormXObject form) {
                    // Guard against cycles + duplicates across pages (shared Form XObjects).
                    if (form.getResources() != null && visitedForms.add(form.getCOSObject())) {
                        // Forms without resources are neither walked nor marked visited.
                        collectFontsFromResources(form.getResources(), result, visitedForms);
                    }
                }
            } catch (Exception e) {
                // Skip problematic XObjects
            }
        }
    }

    // ── Font Subsetting ──────────────────────────────────────────────────

    void subsetFont(PDDocument doc, PDFont font, FontGlyphData data,
                    List<PDFont> fontGroupSiblings) throws IOException {
        String fontName = font.getName();
        // Without resubsetFonts, fonts already carrying a subset tag (on /BaseFont
        // or on the descriptor's /FontName) are left as they are.
        if (!resubsetFonts) {
            // "ABCDEF+Arial" matches the six-capitals-plus pattern and returns here; "Arial" falls
            // through to the descriptor check.
            if (fontName != null && fontName.matches("[A-Z]{6}\\+.*")) {
                LOG.fine(() -> "Font '" + fontName + "' is already subset (BaseFont prefix), skipping (resubsetFonts=false).");
                return;
            }
            try {
                COSDictionary fontDict = font.getCOSObject();
                COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
                // A Type0 font dict normally keeps its descriptor on the first descendant, so that
                // one is checked when the top dict has none.
                if (fd == null && font instanceof PDType0Font) {
                    COSBase desc = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
                    if (desc instanceof COSArray arr && arr.size() > 0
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
            } catch (Exception e) {
                // Best-effort; fall through to normal subset behaviour
            }
        }
        // Only PDTrueTypeFont and PDType0Font wrappers are subset; any other wrapper returns
        // unchanged, which run() sees as an unchanged BaseFont.
        if (font instanceof PDTrueTypeFont pdttf) {
            subsetSimpleTrueTypeFont(pdttf, data, fontGroupSiblings);
        } else if (font instanceof PDType0Font pdt0) {
            subsetType0Font(doc, pdt0, data);
        }
    }

    // ── Simple TrueType Subsetting ───────────────────────────────────────

    void subsetSimpleTrueTypeFont(PDTrueTypeFont font, FontGlyphData data,
                                   List<PDFont> fontGroupSiblings) throws IOException {
        String fontName = font.getName();
        var fontDescriptor = font.getCOSObject().getCOSDictionary(COSName.FONT_DESC);
        // Only a FontFile2 program in the wrapper's own descriptor is handled; anything else
        // returns with the font unchanged.
        if (fontDescriptor == null) return;

        COSBase val = fontDescriptor.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (!(val instanceof COSStream fontFileStream)) return;

        byte[] ttfBytes;
        try (InputStream is = fontFileStream.createInputStream()) {
            ttfBytes = is.readAllBytes();
        }

        TrueTypeFont ttf;
        try {
            // The raw bytes stay in ttfBytes: they are the size baseline, the write-back source
            // and the input for cmap injection.
            ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(Level.FINE, "Cannot parse TTF for '" + fontName + "'", e);
            return;
        }

        try {
            // Each guard below returns before the stream is written, so the font keeps its
            // original program and name; the finally block still closes ttf.
            if (!TtfManipulationHelpers.isSubsettingPermitted(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': subsetting not permitted by OS/2 fsType");
                return;
            }
            if (!TtfManipulationHelpers.hasValidGlyphLocations(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': loca table points outside the glyf table");
                return;
            }
            if (ttf.getCmap() == null) {
                LOG.fine(() -> "Skipping simple subset of '" + fontName + "': embedded TTF has no cmap table");
                return;
            }

            // Determine predefined encoding name (WinAnsi, MacRoman)
            String encName = font.getCOSObject().getNameAsString(COSName.ENCODING);
            // MacOSRomanEncoding is accepted as a name here and later treated as MacRoman for
            // widths.
            boolean isStdEnc = "WinAnsiEncoding".equals(encName)
                    || "MacRomanEncoding".equals(encName)
                    || "MacOSRomanEncoding".equals(encName);

            // Build GID set from used codes via encoding + full codes 32-255 for std encodings
            Set<Integer> gids = new TreeSet<>();
            // codeToGID resolves through the wrapper's encoding and the font's cmaps; GID 0
            // results are not added.
            for (int code : data.codes) {
                int gid = font.codeToGID(code);
                if (gid > 0) gids.add(gid);
            }
            // For WinAnsi or MacRoman every code 32 through 255 also keeps its glyph, not only the
            // used codes; per-code errors are ignored.
            if (isStdEnc) {
                for (int code = 32; code <= 255; code++) {
                    try {
                        int gid = font.codeToGID(code);
                        if (gid > 0) gids.add(gid);
                    } catch (Exception e) {
                        // Skip codes that fail
                    }
                }
            }

            // Build GID → Unicode from font's cmap subtables
            Map<Integer, Integer> gidToUnicode = TtfManipulationHelpers.buildGidToUnicodeFromTtf(ttf, gids);

            // Detect whether the font has a Unicode cmap subtable
            boolean hasUnicodeCmap = false;
            CmapTable ct = ttf.getCmap();
            if (ct != null) {
                // Pairs checked are Unicode platform encodings 4, 3 and 1 and Windows encodings 10
                // and 1; Mac Roman (1,0) and Windows symbol (3,0) alone do not count.
                hasUnicodeCmap = ct.getSubtable(0, 4) != null
                        || ct.getSubtable(3, 10) != null
                        || ct.getSubtable(0, 3) != null
                        || ct.getSubtable(3, 1) != null
                        || ct.getSubtable(0, 1) != null;
            }

            // PUA-bias fonts: no Unicode cmap, or all used glyphs map to the
            // Private Use Area. Their GIDs are resolved through the Mac Roman (1,0)
            // subtable or the 0xF000-biased symbol cmap instead.
            Map<Integer, Integer> codeToOldGid = new LinkedHashMap<>();
            Map<Integer, Integer> codeToRealUnicode = new LinkedHashMap<>();
            // A font with only a (3,0) symbol cmap is PUA-bias, and so is one whose used glyphs
            // all map into U+E000–U+F8FF; an empty gidToUnicode alone does not trigger it when a
            // Unicode cmap exists.
            boolean isPuaBias = !hasUnicodeCmap
                    || (!gidToUnicode.isEmpty() && gidToUnicode.values().stream()
                            .allMatch(c -> c >= 0xE000 && c <= 0xF8FF));

            if (isPuaBias) {
                CmapSubtable macCmap = (ct != null) ? ct.getSubtable(1, 0) : null;
                CmapLookup winSymbolCmap = ttf.getUnicodeCmapLookup(false);
                // The GID set is rebuilt from used codes only, dropping the 32–255 additions
                // above.
                gids.clear();
                for (int code : data.codes) {
                    try {
                        // Prefer the Mac Roman (1,0) subtable, fall back to code + 0xF000
                        int gid = 0;
                        if (macCmap != null) {
                            gid = macCmap.getGlyphId(code);
                        }
                        if (gid <= 0 && winSymbolCmap != null) {
                            // Symbol fallback: code 0x41 is looked up as U+F041.
                            gid = winSymbolCmap.getGlyphId(0xF000 + code);
                        }
                        if (gid <= 0) continue;
                        gids.add(gid);
                        codeToOldGid.put(code, gid);
                        String uStr = font.toUnicode(code);
                        if (uStr != null && !uStr.isEmpty()) {
                            int cp = uStr.codePointAt(0);
                            // Only non-PUA code points from the wrapper's toUnicode result are
                            // kept as real Unicode for the later ToUnicode rebuild.
                            if (cp > 0 && (cp < 0xE000 || cp > 0xF8FF)) {
                                codeToRealUnicode.put(code, cp);
                            }
                        }
                    } catch (Exception e) {
                        // Per-code resolution is best-effort.
                    }
                }
                if (gids.isEmpty()) {
                    LOG.fine(() -> "Font '" + fontName + "': could not resolve any GIDs via Mac/PUA cmap — skipping subset");
                    return;
                }
                // Replaces the cmap-derived map: each old GID gets the real Unicode of the first
                // code mapping to it, and codes without real Unicode leave their GID out.
                gidToUnicode = codeToRealUnicode.entrySet().stream()
                        .filter(e -> codeToOldGid.containsKey(e.getKey()))
                        .collect(Collectors.toMap(
                                e -> codeToOldGid.get(e.getKey()),
                                Map.Entry::getValue,
                                (a, b) -> a,
                                HashMap::new));
            }

            // Unicode codepoints to keep in the subset
            Set<Integer> unicodes = new TreeSet<>();
            // For ordinary fonts the kept code points are the cmap value recorded for each glyph
            // plus every other code point the Unicode cmap maps to that glyph.
            if (!isPuaBias) {
                CmapLookup unicodeCmap = ttf.getUnicodeCmapLookup(false);
                for (int gid : gids) {
                    Integer u = gidToUnicode.get(gid);
                    if (u != null) {
                        unicodes.add(u);
                    }
                    // Also every codepoint the cmap maps to this glyph
                    List<Integer> all = unicodeCmap != null ? unicodeCmap.getCharCodes(gid) : null;
                    if (all != null) {
                        unicodes.addAll(all);
                    }
                }
            }
            // Empty here means no used code reached a real glyph; nothing is written.
            if (gids.isEmpty()) return;

            // Also keep the glyphs and codepoints used by Type0 siblings of the group
            for (PDFont sib : fontGroupSiblings) {
                // Type0 wrappers in the group share this FontFile2; the first code point of their
                // ToUnicode text and their descendant GIDs are added so the single subset keeps
                // their glyphs too.
                if (sib == font) continue;
                if (!(sib instanceof PDType0Font t0Sib)) continue;
                FontGlyphData sibData = ctx.glyphData(sib);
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
                    } catch (Exception e) {
                        // Best-effort; skip codes that don't resolve
                    }
                }
            }

            // Tables kept in the subset
            List<String> keepTables = Arrays.asList(
                    "head", "hhea", "loca", "maxp",
                    "cvt ", "prep",
                    "glyf", "hmtx", "fpgm", "gasp",
                    "cmap", "name", "post"
            );

            // PUA-bias fonts get a Windows Unicode cmap injected before subsetting
            if (isPuaBias) {
                // The Windows Unicode cmap is injected into the original bytes, the first parse is
                // closed, and ttf now refers to the re-parse, which the finally block closes.
                byte[] injected = TtfManipulationHelpers.injectWindowsUnicodeCmap(ttfBytes);
                try { ttf.close(); } catch (Exception ignore) { /* best-effort */ }
                try {
                    ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(injected));
                } catch (Exception e) {
                    LOG.fine(() -> "Font subsetting: re-parse after cmap injection failed for '"
                            + fontName + "': " + e.getMessage());
                    return;
                }
            }
            CustomCmapSubsetter subsetter;
            try {
                // Built on the possibly re-parsed font, with the same table list the Type0 path
                // uses.
                subsetter = new CustomCmapSubsetter(ttf, keepTables);
            } catch (IOException e) {
                LOG.fine(() -> "Font subsetting failed for '" + fontName + "': " + e.getMessage());
                return;
            }
            // The subsetter receives both the code points and, through addGlyphIds, the collected
            // GID set.
            subsetter.addAll(unicodes);
            // Zero-width characters (ZWSP, ZWNJ, word joiner, BOM)
            subsetter.forceInvisible(0x200B);
            subsetter.forceInvisible(0x200C);
            subsetter.forceInvisible(0x2060);
            subsetter.forceInvisible(0xFEFF);
            subsetter.addGlyphIds(gids);
            // PUA-bias: keep the original codes mapping to their glyphs
            if (isPuaBias && !codeToOldGid.isEmpty()) {
                // PUA-bias fonts get the original codes written as Mac Roman (1,0) and Windows
                // (3,1) cmap entries pointing at their glyphs.
                subsetter.addCustomCmap(1, 0, codeToOldGid);
                subsetter.addCustomCmap(3, 1, codeToOldGid);
            }

            // New GID → old GID
            Map<Integer, Integer> gidToCid;
            try {
                // The map goes from new GID to old GID; corrupt composite glyph references or
                // running out of memory end the subset with the font unchanged.
                gidToCid = subsetter.getGIDMap();
            } catch (ArrayIndexOutOfBoundsException e) {
                LOG.log(Level.FINE, "Font '" + fontName + "': getGIDMap failed (corrupt composite glyph refs), skipping", e);
                return;
            } catch (OutOfMemoryError e) {
                LOG.log(Level.WARNING, "Font '" + fontName + "': out of memory reading its glyphs, left as it is", e);
                return;
            }
            // The tag is derived from the GID map and set as the subset's name prefix before
            // writing.
            String tag = TtfManipulationHelpers.getSubsetTag(gidToCid);
            subsetter.setPrefix(tag);

            ByteArrayOutputStream subsetOut = new ByteArrayOutputStream();
            try {
                subsetter.writeToStream(subsetOut);
            } catch (IllegalStateException e) {
                LOG.fine(() -> "Font '" + fontName + "': subset is empty, skipping.");
                return;
            } catch (OutOfMemoryError e) {
                LOG.log(Level.WARNING, "Font '" + fontName + "': out of memory while subsetting, left as it is", e);
                return;
            }
            byte[] subsetBytes = subsetOut.toByteArray();
            // fixMaxpTable is applied to the subset here and, below, to the original bytes before
            // they are stored.
            subsetBytes = TtfManipulationHelpers.fixMaxpTable(subsetBytes);
            int subsetLen = subsetBytes.length;

            // Only accept if smaller; otherwise write back the repaired original
            if (subsetLen >= ttfBytes.length) {
                // A 40 000-byte original whose subset comes out at 41 000 bytes is written back
                // with maxp rewritten and the head checksum recomputed, and the method returns
                // without renaming, so run() treats the group as not subset.
                byte[] ttfFixed = TtfManipulationHelpers.fixMaxpTable(ttfBytes);
                ttfFixed = TtfManipulationHelpers.recalcHeadCheckSumAdjustment(ttfFixed);
                TtfManipulationHelpers.writeFontStream(fontFileStream, ttfFixed, ctx.optimalStreams);
                return;
            }

            // Write the tagged name into the subset's own 'name' table
            String baseFontName = fontName.replaceFirst("^[A-Z]{6}\\+", "");
            // fontName "QWERTY+Arial" gives baseFontName "Arial"; if "Arial" is in
            // mergedFontBaseNames the new name is the tag followed by the whole "QWERTY+Arial",
            // otherwise the tag followed by "Arial".
            String newName = (ctx.mergedFontBaseNames != null && ctx.mergedFontBaseNames.contains(baseFontName))
                    ? tag + fontName : tag + baseFontName;
            byte[] newNameTable = TtfManipulationHelpers.buildNameTable(newName);
            // When buildNameTable yields null, the name table written by the subsetter stays.
            if (newNameTable != null) {
                subsetBytes = TtfManipulationHelpers.stripTtfTable(subsetBytes, "name");
                subsetBytes = TtfManipulationHelpers.injectTtfTable(subsetBytes, "name", newNameTable);
            }

            // The checksum adjustment is recomputed last, after the name table swap, because it
            // covers the whole file's bytes.
            subsetBytes = TtfManipulationHelpers.recalcHeadCheckSumAdjustment(subsetBytes);
            TtfManipulationHelpers.writeFontStream(fontFileStream, subsetBytes, ctx.optimalStreams);

            // Remember old GID → new GID for CIDFonts sharing this font file
            Map<Integer, Integer> oldToNewGid = new HashMap<>();
            // Inverts gidToCid: new GID 3 for old GID 57 becomes 57→3; the sibling update and
            // remapRemainingCidFonts read this per stream.
            gidToCid.forEach((newGid, oldGid) -> oldToNewGid.put(oldGid, newGid));
            oldToNewGidByFontFile.put(fontFileStream, oldToNewGid);

            // Update BaseFont + FontDescriptor FontName to the subset name
            font.getCOSObject().setName(COSName.BASE_FONT, newName);
            // Names change only after the stream write; run() detects success by this rename.
            fontDescriptor.setName(COSName.FONT_NAME, newName);

            // Rebuild /Widths for standard encodings from the hmtx advance widths
            if (isStdEnc) {
                try {
                    Encoding encObj = Encoding.getInstance(
                            "WinAnsiEncoding".equals(encName)
                                    ? COSName.WIN_ANSI_ENCODING
                                    : COSName.MAC_ROMAN_ENCODING);
                    CmapLookup origCmap = ttf.getUnicodeCmapLookup(false);
                    int upm = ttf.getHeader().getUnitsPerEm();
                    LOG.fine(() -> "Width rebuild for '" + fontName + "': encObj=" + (encObj != null)
                            + " origCmap=" + (origCmap != null) + " upm=" + upm);
                    if (encObj != null && origCmap != null && upm > 0) {
                        // Slot code−0x20 holds the width for codes 0x20..0xFF, 224 slots. Each
                        // width is the hmtx advance scaled to 1000 units: advance 1229 at 2048
                        // units per em gives round(600.1) = 600.
                        int[] widths = new int[224];
                        int newFc = 0xFF;
                        int newLc = 0x00;
                        // Lookup runs code → glyph name in the standard encoding → Unicode via the
                        // Adobe Glyph List → GID in the pre-subset cmap, and reads hmtx of that
                        // same font; codes with no positive width stay 0.
                        for (int code = 0x20; code <= 0xFF; code++) {
                            try {
                                String glyphName = encObj.getName(code);
                                if (glyphName == null || ".notdef".equals(glyphName)) continue;
                                String ucStr = GlyphList.getAdobeGlyphList().toUnicode(glyphName);
                                if (ucStr == null || ucStr.isEmpty()) continue;
                                int uc = ucStr.codePointAt(0);
                                int gid = origCmap.getGlyphId(uc);
                                if (gid <= 0) continue;
                                int advTtf = ttf.getHorizontalMetrics().getAdvanceWidth(gid);
                                int w = (int) Math.round(advTtf * 1000.0 / upm);
                                if (w <= 0) continue;
                                widths[code - 0x20] = w;
                                if (code < newFc) newFc = code;
                                if (code > newLc) newLc = code;
                            } catch (Exception ignored) {
                                // Skip per-code errors — widths fall back to 0.
                            }
                        }
                        // FirstChar and LastChar shrink to the lowest and highest code with a
                        // width, and gaps inside are written as 0; if no code got a width, the old
                        // /Widths stays.
                        if (newFc <= newLc) {
                            COSArray newWidthsArr = new COSArray();
                            for (int code = newFc; code <= newLc; code++) {
                                newWidthsArr.add(COSInteger.get(widths[code - 0x20]));
                            }
                            font.getCOSObject().setInt(COSName.FIRST_CHAR, newFc);
                            font.getCOSObject().setInt(COSName.LAST_CHAR, newLc);
                            font.getCOSObject().setItem(COSName.WIDTHS, newWidthsArr);
                            final int logFc = newFc, logLc = newLc;
                            LOG.fine(() -> "Rebuilt /Widths for '" + fontName + "': FC=" + logFc
                                    + " LC=" + logLc);
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Width rebuild failed for '" + fontName + "': "
                            + e.getMessage(), e);
                }
            }

            // Rebuild /ToUnicode: directly from the code → Unicode map for PUA-bias
            // fonts, otherwise via GID → Unicode.
            if (isPuaBias && !codeToRealUnicode.isEmpty()) {
                // PUA-bias fonts with any real Unicode use the direct code map; otherwise the GID
                // route is used, and for PUA fonts without real Unicode its map is empty.
                new ToUnicodeRebuilder(ctx).rebuildToUnicodeSimpleDirect(
                        ctx.doc, font, codeToRealUnicode);
            } else {
                new ToUnicodeRebuilder(ctx).rebuildToUnicodeSimple(ctx.doc, font, data.codes, gidToUnicode);
            }

            // A 100 000-byte font subset to 20 000 bytes logs 80%.
            LOG.fine(() -> String.format("Subset simple font '%s': %d → %d bytes (%.0f%%)",
                    fontName, ttfBytes.length, subsetLen,
                    100.0 * (ttfBytes.length - subsetLen) / ttfBytes.length));

        } finally {
            // Closes whichever TrueTypeFont ttf refers to at exit.
            ttf.close();
        }
    }

    // ── Type0/CIDFont Subsetting ─────────────────────────────────────────

    void subsetType0Font(PDDocument doc, PDType0Font font, FontGlyphData data) throws IOException {
        String fontName = font.getName();

        String encoding = font.getCOSObject().getNameAsString(COSName.ENCODING);
        // Only Identity encodings are handled, where the character code equals the CID; other
        // CMaps return unchanged.
        if (!"Identity-H".equals(encoding) && !"Identity-V".equals(encoding)) {
            LOG.fine(() -> "Skipping subset of CIDFont '" + fontName
                    + "': unsupported encoding '" + encoding + "' (only Identity-H/V supported)");
            return;
        }

        // Only the first descendant CIDFont is used, and only its FontFile2.
        COSArray descendants = font.getCOSObject().getCOSArray(COSName.DESCENDANT_FONTS);
        if (descendants == null || descendants.size() == 0) return;

        COSBase descObj = descendants.getObject(0);
        if (!(descObj instanceof COSDictionary cidFontDict)) return;

        COSDictionary fontDescriptor = cidFontDict.getCOSDictionary(COSName.FONT_DESC);
        if (fontDescriptor == null) return;

        // Only embedded TrueType programs (FontFile2) are subset here
        COSStream fontFileStream = null;
        COSBase ff2Base = fontDescriptor.getDictionaryObject(COSName.getPDFName("FontFile2"));
        if (ff2Base instanceof COSStream ff2Stream) {
            fontFileStream = ff2Stream;
        }
        if (fontFileStream == null) return;

        byte[] ttfBytes;
        try (InputStream is = fontFileStream.createInputStream()) {
            ttfBytes = is.readAllBytes();
        }

        TrueTypeFont ttf;
        try {
            ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(Level.FINE, "Cannot parse TTF for '" + fontName + "'", e);
            return;
        }

        try {
            if (!TtfManipulationHelpers.isSubsettingPermitted(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': subsetting not permitted by OS/2 fsType");
                return;
            }
            if (!TtfManipulationHelpers.hasValidGlyphLocations(ttf)) {
                LOG.fine(() -> "Skipping subset of '" + fontName + "': loca table points outside the glyf table");
                return;
            }
            // An explicit CIDToGIDMap (non-Identity) sets the minimum size of the new map
            COSBase existingCidToGidBase = cidFontDict.getDictionaryObject(COSName.getPDFName("CIDToGIDMap"));
            // An existing stream map is read only to size the new map; old GIDs come from
            // codeToGID below.
            boolean isIdentity = !(existingCidToGidBase instanceof COSStream);
            byte[] existingCidToGidBytes = null;
            if (!isIdentity) {
                try (InputStream is = ((COSStream) existingCidToGidBase).createInputStream()) {
                    existingCidToGidBytes = is.readAllBytes();
                }
            }

            // Resolve old GIDs from collected CIDs
            Map<Integer, Integer> codeToOldGid = new HashMap<>();
            for (int code : data.codes) {
                // Resolution goes through the descendant CIDFont, so an explicit old map applies
                // there; codes reaching GID 0 are left out, and with none left the font stays as
                // it is.
                int gid = font.getDescendantFont().codeToGID(code);
                if (gid > 0) {
                    codeToOldGid.put(code, gid);
                }
            }
            if (codeToOldGid.isEmpty()) return;

            // Per-old-GID Unicode from the original TTF cmap
            Map<Integer, Integer> oldGidToUnicode = TtfManipulationHelpers.buildGidToUnicodeFromTtf(
                    ttf, codeToOldGid.values());

            // A cmap with only Private Use Area codepoints: keep the font as it is
            if (!oldGidToUnicode.isEmpty()
                    && oldGidToUnicode.values().stream()
                            .allMatch(cp -> cp >= 0xE000 && cp <= 0xF8FF)) {
                LOG.fine(() -> "CIDFont '" + fontName
                        + "': TTF cmap contains only PUA codepoints "
                        + "(Ghostscript 0xF000-bias subset) — skipping re-subset to "
                        + "preserve existing /ToUnicode");
                return;
            }

            Set<Integer> unicodeCodePoints = new TreeSet<>();
            // Code points come only from the cmap value per old GID; glyphs without one are still
            // kept through addGlyphIds below.
            for (int oldGid : new HashSet<>(codeToOldGid.values())) {
                Integer u = oldGidToUnicode.get(oldGid);
                if (u != null) unicodeCodePoints.add(u);
            }

            // The subsetter needs a cmap; inject a minimal one when the font has none
            TrueTypeFont subsetterTtf;
            // Injection uses a separate parse of patched bytes; ttf keeps referring to the
            // original parse, so the finally block closes that one.
            if (ttf.getCmap() == null) {
                try {
                    byte[] injected = TtfManipulationHelpers.injectTtfTable(ttfBytes, "cmap",
                            TtfManipulationHelpers.buildMinimalCmapTable());
                    injected = TtfManipulationHelpers.recalcHeadCheckSumAdjustment(injected);
                    subsetterTtf = new TTFParser(true).parse(new RandomAccessReadBuffer(injected));
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Skipping subset of CIDFont '" + fontName
                            + "': cmap injection failed", e);
                    return;
                }
            } else {
                subsetterTtf = ttf;
            }

            List<String> keepTables = Arrays.asList(
                    "head", "hhea", "loca", "maxp",
                    "cvt ", "prep",
                    "glyf", "hmtx", "fpgm", "gasp",
                    "cmap", "name", "post"
            );
            // The fontbox TTFSubsetter is used here, not the custom-cmap subsetter of the simple
            // path.
            TTFSubsetter subsetter = new TTFSubsetter(subsetterTtf, keepTables);
            subsetter.addAll(unicodeCodePoints);
            subsetter.forceInvisible(0x200B);  // ZERO WIDTH SPACE
            subsetter.forceInvisible(0x200C);  // ZERO WIDTH NON-JOINER
            subsetter.forceInvisible(0x2060);  // WORD JOINER
            subsetter.forceInvisible(0xFEFF);  // BYTE ORDER MARK

            // Old GIDs are added directly, so glyphs with no Unicode survive.
            subsetter.addGlyphIds(new HashSet<>(codeToOldGid.values()));

            // Now get GID map after all GIDs are added
            Map<Integer, Integer> gidToCid;
            try {
                gidToCid = subsetter.getGIDMap();
            } catch (OutOfMemoryError e) {
                LOG.log(Level.WARNING, "CIDFont '" + fontName
                        + "': out of memory reading its glyphs, left as it is", e);
                return;
            }
            // Inverts new→old into old→new for the new CIDToGIDMap and for later sibling remaps.
            Map<Integer, Integer> oldGidToNewGid = new HashMap<>();
            for (Map.Entry<Integer, Integer> e : gidToCid.entrySet()) {
                oldGidToNewGid.put(e.getValue(), e.getKey());
            }
            String tag = TtfManipulationHelpers.getSubsetTag(gidToCid);

            subsetter.setPrefix(tag);
            ByteArrayOutputStream subsetOut = new ByteArrayOutputStream();
            try {
                subsetter.writeToStream(subsetOut);
            } catch (IllegalStateException e) {
                LOG.fine(() -> "Font '" + fontName + "': subset is empty, skipping.");
                return;
            } catch (OutOfMemoryError e) {
                LOG.log(Level.WARNING, "Font '" + fontName + "': out of memory while subsetting, left as it is", e);
                return;
            }
            byte[] subsetBytes = subsetOut.toByteArray();
            subsetBytes = TtfManipulationHelpers.fixMaxpTable(subsetBytes);
            int subsetLenCid = subsetBytes.length;
            // As in the simple path, a subset no smaller than the original writes back the
            // original with maxp rewritten and returns before the CIDToGIDMap or names change.
            if (subsetLenCid >= ttfBytes.length) {
                byte[] ttfFixed = TtfManipulationHelpers.fixMaxpTable(ttfBytes);
                ttfFixed = TtfManipulationHelpers.recalcHeadCheckSumAdjustment(ttfFixed);
                TtfManipulationHelpers.writeFontStream(fontFileStream, ttfFixed, ctx.optimalStreams);
                return;
            }

            // Unlike the simple path, the tag is prefixed to the full current name without
            // removing an existing tag.
            String newCidPsName = tag + fontName;
            byte[] newCidNameTable = TtfManipulationHelpers.buildNameTable(newCidPsName);
            if (newCidNameTable != null) {
                subsetBytes = TtfManipulationHelpers.stripTtfTable(subsetBytes, "name");
                subsetBytes = TtfManipulationHelpers.injectTtfTable(subsetBytes, "name", newCidNameTable);
            }
            subsetBytes = TtfManipulationHelpers.recalcHeadCheckSumAdjustment(subsetBytes);

            // Build new CIDToGIDMap: code → newGid
            int maxCode = data.codes.stream().mapToInt(Integer::intValue).max().orElse(0);
            if (existingCidToGidBytes != null) {
                maxCode = Math.max(maxCode, existingCidToGidBytes.length / 2 - 1);
            }
            // Size covers the highest used code and, when an explicit map existed, its length:
            // used codes {5, 70} and a 400-byte old map give max(70, 199) = 199, so 200 entries
            // and 400 bytes.
            int mapSize = maxCode + 1;
            byte[] newCidToGidBytes = new byte[mapSize * 2];
            // Only used codes are filled; every other CID, including ones the old map covered,
            // reads GID 0, and a used code whose old glyph was not kept also gets 0.
            for (int code : data.codes) {
                if (code >= mapSize) continue;
                Integer oldGid = codeToOldGid.get(code);
                if (oldGid == null) continue;
                int newGid = oldGidToNewGid.getOrDefault(oldGid, 0);
                newCidToGidBytes[code * 2] = (byte) (newGid >> 8);
                newCidToGidBytes[code * 2 + 1] = (byte) (newGid & 0xFF);
            }

            COSStream newCidToGidStream = doc.getDocument().createCOSStream();
            try (OutputStream os = newCidToGidStream.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(newCidToGidBytes);
            }
            if (ctx.optimalStreams != null) ctx.optimalStreams.add(newCidToGidStream);
            cidFontDict.setItem(COSName.getPDFName("CIDToGIDMap"), newCidToGidStream);

            // Rebuild /ToUnicode and /W
            if (!oldGidToUnicode.isEmpty()) {
                // ToUnicode is rebuilt against old GIDs and the Unicode read from the original
                // cmap, with the current ToUnicode passed in; this and the /W trim are skipped
                // when the cmap gave nothing.
                COSBase existingTu = font.getCOSObject().getDictionaryObject(COSName.TO_UNICODE);
                new ToUnicodeRebuilder(ctx).rebuildToUnicode(
                        doc, font, data.codes, oldGidToUnicode, codeToOldGid, existingTu);
            }
            if (!oldGidToUnicode.isEmpty()) {
                rebuildWidths(cidFontDict, data.codes);
            }

            // The program is replaced only after the map and ToUnicode are built; the recorded GID
            // map and the remapped mark let siblings and remapRemainingCidFonts work from it, and
            // the renames are what run() checks.
            TtfManipulationHelpers.writeFontStream(fontFileStream, subsetBytes, ctx.optimalStreams);
            oldToNewGidByFontFile.put(fontFileStream, oldGidToNewGid);
            remappedCidFonts.add(cidFontDict);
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

    // Rewrites the CIDFont's /W array to cover only the used codes.
    void rebuildWidths(COSDictionary cidFontDict, Set<Integer> usedCodes) {
        try {
            // A missing /W, or one that is not an array, leaves the CIDFont unchanged.
            COSBase wBase = cidFontDict.getDictionaryObject(COSName.getPDFName("W"));
            if (!(wBase instanceof COSArray wArray)) return;

            // Parse entries of the form "c [w1 w2 ...]" and "cFirst cLast w"
            Map<Integer, Integer> cidToWidth = new HashMap<>();
            int i = 0;
            // Reads entries in turn: a number followed by an array gives consecutive widths from
            // that CID, a number followed by two numbers is a range; any other shape stops parsing
            // and keeps what was read.
            while (i < wArray.size()) {
                COSBase first = wArray.getObject(i++);
                if (!(first instanceof COSNumber firstNum)) break;
                int startCid = (int) firstNum.longValue();
                if (i >= wArray.size()) break;
                COSBase second = wArray.getObject(i);
                if (second instanceof COSArray widthArr) {
                    // The array form keeps every listed width, used or not; unused ones are
                    // filtered out when writing.
                    i++;
                    for (int j = 0; j < widthArr.size(); j++) {
                        COSBase wVal = widthArr.getObject(j);
                        if (wVal instanceof COSNumber wNum) {
                            cidToWidth.put(startCid + j, (int) wNum.longValue());
                        }
                    }
                    continue;
                }
                if (!(second instanceof COSNumber secondNum)) break;
                i++;
                if (i >= wArray.size()) break;
                COSBase wVal = wArray.getObject(i++);
                if (wVal instanceof COSNumber wNum) {
                    int endCid = (int) secondNum.longValue();
                    int width = (int) wNum.longValue();
                    // Only the used codes inside the range are needed
                    for (int cid : usedCodes) {
                        // The range form copies its width only to used codes inside it, so a range
                        // like 0 65535 500 is not expanded entry by entry.
                        if (cid >= startCid && cid <= endCid) {
                            cidToWidth.put(cid, width);
                        }
                    }
                }
            }
            if (cidToWidth.isEmpty()) return;

            // Consecutive codes with equal widths become a range entry
            COSArray newW = new COSArray();
            // Codes are taken in usedCodes' iteration order; only neighbours differing by one with
            // equal widths are merged.
            List<Integer> sortedCodes = usedCodes.stream().filter(cidToWidth::containsKey).toList();
            int idx = 0;
            while (idx < sortedCodes.size()) {
                int startCid = sortedCodes.get(idx);
                int startWidth = cidToWidth.get(startCid);
                int endIdx = idx;
                while (endIdx + 1 < sortedCodes.size()
                        && sortedCodes.get(endIdx + 1) == sortedCodes.get(endIdx) + 1
                        && cidToWidth.get(sortedCodes.get(endIdx + 1)).equals(startWidth)) {
                    endIdx++;
                }
                // W [10 [500 600] 20 30 250] with used codes 10, 21, 22 in that order gives
                // 10→500, 21→250, 22→250 and writes 10 [500] 21 22 250.
                if (endIdx > idx) {
                    int endCid = sortedCodes.get(endIdx);
                    newW.add(COSInteger.get(startCid));
                    newW.add(COSInteger.get(endCid));
                    newW.add(COSInteger.get(startWidth));
                    idx = endIdx + 1;
                    continue;
                }
                COSArray singleWidth = new COSArray();
                singleWidth.add(COSInteger.get(startWidth));
                newW.add(COSInteger.get(startCid));
                newW.add(singleWidth);
                idx++;
            }
            // An empty result keeps the old /W.
            if (newW.size() > 0) {
                cidFontDict.setItem(COSName.getPDFName("W"), newW);
            }
        } catch (Exception e) {
            // A failure while parsing or writing keeps the old /W, since it is replaced only at
            // the end.
            LOG.log(Level.FINE, "Width rebuild failed", e);
        }
    }
}
