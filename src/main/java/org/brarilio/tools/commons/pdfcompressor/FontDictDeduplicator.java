/*
 * Merges duplicate indirect font objects in a PDF. Each object of type /Font gets a conservative
 * string key, and the first object seen for each key becomes canonical. Later objects with the
 * same key are recorded in an identity redirect map pointing at that canonical object. run() then
 * hands each reachable resource dictionary to FontSubsetSupport.rewriteFontDictRefs: page
 * resources, the normal, rollover and down appearance streams of annotations, and the AcroForm
 * default resources. That method swaps redirected indirect /Font entries and descends into form
 * XObjects. Grouping must finish before rewriting starts, because the rewrite only reads the
 * finished map.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInputStream;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Groups font dictionaries by a canonical key so that distinct indirect font
 * objects with equivalent content collapse to ONE canonical object. Builds a
 * redirect map from duplicate objects to their canonical, then rewrites all
 * page-resource, annotation appearance, AcroForm, and Form-XObject references.
 */
final class FontDictDeduplicator {

    private static final Logger LOG = Logger.getLogger(FontDictDeduplicator.class.getName());

    /**
     * Supplies the document whose objects are grouped and whose resources are rewritten.
     */
    private final CompressionContext ctx;
    /**
     * Keys of the indirect font objects used by AcroForm widgets; these are never
     * redirected.
     */
    private final Set<COSObjectKey> widgetFontKeys;

    /**
     * A null widget key set is replaced by an empty set, so later lookups need no null check.
     */
    FontDictDeduplicator(CompressionContext ctx, Set<COSObjectKey> widgetFontKeys) {
        this.ctx = ctx;
        this.widgetFontKeys = widgetFontKeys != null ? widgetFontKeys : Collections.emptySet();
    }

    void run() {
        // canonical dict key to the winning COSObject
        Map<String, COSObject> canonicalFontDict = new LinkedHashMap<>();
        // maps duplicate dict object to canonical dict object (identity)
        Map<COSObject, COSObject> redirectMap = new IdentityHashMap<>();
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());

        collectAndGroupFontDicts(ctx.doc, canonicalFontDict, redirectMap, visitedForms);

        // With no duplicates there is nothing to rewrite, so no resource walk and no log line
        // happen.
        if (redirectMap.isEmpty()) return;

        // log only when something was redirected
        LOG.fine(() -> "Font dict dedup: " + redirectMap.size()
                + " dicts redirected to " + canonicalFontDict.size()
                + " canonical objects");

        // rewrite page-level font references, using a fresh visited set for the rewrite pass
        Set<COSBase> visitedForms2 = Collections.newSetFromMap(new IdentityHashMap<>());
        // Uses a fresh visited set, so a form XObject reached from several pages or appearances is
        // rewritten only once in this pass.
        for (PDPage page : ctx.doc.getPages()) {
            PDResources res = page.getResources();
            if (res != null) FontSubsetSupport.rewriteFontDictRefs(res.getCOSObject(), redirectMap, visitedForms2);
            // also rewrite annotation AP streams (separate Resources dictionaries)
            try {
                // The try sits inside the page loop, so an exception skips only the remaining
                // annotations of this page; later pages are still processed.
                for (PDAnnotation annot : page.getAnnotations()) {
                    PDAppearanceDictionary ap = annot.getAppearance();
                    if (ap == null) continue;
                    // Only the normal, rollover and down appearances are covered. An entry is
                    // either one stream or a subdictionary of appearance states, and each stream
                    // has its own Resources.
                    for (PDAppearanceEntry entry : new PDAppearanceEntry[]{
                            ap.getNormalAppearance(), ap.getRolloverAppearance(), ap.getDownAppearance()}) {
                        if (entry == null) continue;
                        if (entry.isStream()) {
                            PDAppearanceStream s = entry.getAppearanceStream();
                            if (s != null && s.getResources() != null)
                                FontSubsetSupport.rewriteFontDictRefs(s.getResources().getCOSObject(), redirectMap,
                                        visitedForms2);
                        } else if (entry.isSubDictionary()) {
                            for (PDAppearanceStream s : entry.getSubDictionary().values()) {
                                if (s != null && s.getResources() != null)
                                    FontSubsetSupport.rewriteFontDictRefs(s.getResources().getCOSObject(),
                                            redirectMap, visitedForms2);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // no annotations or unreadable — skip AP rewriting
            }
        }
        // also rewrite AcroForm DR
        try {
            // The default resources are rewritten after all pages; any exception here leaves them
            // unchanged.
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(ctx.doc);
            if (acroForm != null) {
                PDResources dr = acroForm.getDefaultResources();
                if (dr != null) FontSubsetSupport.rewriteFontDictRefs(dr.getCOSObject(), redirectMap, visitedForms2);
            }
        } catch (Exception ignored) {
            // no AcroForm or no DR
        }
    }

    private void collectAndGroupFontDicts(PDDocument doc,
                                          Map<String, COSObject> canonicalByKey,
                                          Map<COSObject, COSObject> redirectMap,
                                          Set<COSBase> visitedForms) {
        // iterate all objects of type /Font up-front instead of walking page resources
        Set<COSObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Every /Font object in the document is scanned, not only those reachable from pages, so
        // unreferenced duplicates are grouped too.
        for (COSObject cosFont : doc.getDocument().getObjectsByType(COSName.FONT)) {
            // Identity set: the same COSObject instance returned twice is grouped only once.
            if (!seen.add(cosFont)) continue;
            // widget fonts must not be redirected
            if (!widgetFontKeys.isEmpty() && widgetFontKeys.contains(cosFont.getKey())) continue;
            COSBase resolved = cosFont.getObject();
            // Objects that do not resolve to a dictionary cannot be keyed and are left alone.
            if (!(resolved instanceof COSDictionary fd)) continue;
            String canonKey = fontDictCanonKey(fd);
            if (canonKey == null) continue; // unrecognised type — leave untouched
            // The first object with a key wins. A later object with the same key is redirected to
            // it, and the identity check keeps an object from redirecting to itself.
            COSObject existing = canonicalByKey.get(canonKey);
            if (existing == null) {
                canonicalByKey.put(canonKey, cosFont);
            } else if (existing != cosFont) {
                redirectMap.put(cosFont, existing);
            }
        }
    }

    /**
     * Conservative canonical key. Only equivalent dicts produce the same key;
     * any difference (including the embedded font program stream) yields a
     * different key. Returns null for dicts that must not be merged.
     */
    private static String fontDictCanonKey(COSDictionary fd) {
        // A font dictionary without /Subtype is never merged.
        String subtype = fd.getNameAsString(COSName.SUBTYPE);
        if (subtype == null) return null;
        return switch (subtype) {
            case "TrueType", "Type1" -> {
                String baseFont = fd.getNameAsString(COSName.BASE_FONT);
                if (baseFont == null) yield null;
                // Uses getItem, not getDictionaryObject, so an indirect encoding is seen as a
                // COSObject and keyed by its object number. Two fonts whose encoding objects
                // differ but have equal content therefore get different keys.
                COSBase encItem = fd.getItem(COSName.ENCODING);
                String encStr;
                if (encItem instanceof COSName cn)
                    encStr = cn.getName();
                else if (encItem instanceof COSObject encObj)
                    encStr = "dict:" + encObj.getKey().getNumber(); // key on the encoding object number
                else if (encItem instanceof COSDictionary encDict) {
                    // inline encoding dict — hash its /Differences content
                    COSBase diffArr = encDict.getDictionaryObject(COSName.getPDFName("Differences"));
                    // An inline encoding dict is keyed by the hash of its /Differences text plus
                    // the BaseEncoding's toString. Without /Differences the key part is "dict|"
                    // followed by that base encoding.
                    COSBase baseEnc = encDict.getDictionaryObject(COSName.BASE_ENCODING);
                    encStr = ((diffArr != null) ? "dict:" + diffArr.toString().hashCode() : "dict")
                            + "|" + baseEnc;
                }
                else encStr = "none";
                // Fonts that have a descriptor dictionary take the embedded path; all others fall
                // through to the bare key below.
                COSBase fdDesc = fd.getDictionaryObject(COSName.FONT_DESC);
                if (fdDesc instanceof COSDictionary fdDict) {
                    // Only the first font file found is checked, in the order FontFile2,
                    // FontFile3, FontFile. If none is present, or it is not an indirect reference,
                    // the font is not merged.
                    COSBase ff = fdDict.getItem(COSName.getPDFName("FontFile2"));
                    if (ff == null) ff = fdDict.getItem(COSName.getPDFName("FontFile3"));
                    if (ff == null) ff = fdDict.getItem(COSName.getPDFName("FontFile"));
                    if (!(ff instanceof COSObject ffObj)) yield null; // only safe for indirect embedded font streams
                    // key on the embedded font stream object number
                    String ffStr = String.valueOf(ffObj.getKey().getNumber());
                    // When /FirstChar or /LastChar is absent, the defaults 0 and 255 go into the
                    // key.
                    int fc = fd.getInt(COSName.FIRST_CHAR, 0);
                    int lc = fd.getInt(COSName.LAST_CHAR, 255);
                    COSArray widths = fd.getCOSArray(COSName.WIDTHS);
                    String widthsKey = "W";
                    if (widths != null) {
                        // Polynomial hash with base 31 that wraps on int overflow; non-numeric
                        // entries count as 0. Example: widths [500, 600] give 500*31+600 = 16100,
                        // so the key part is "W3ee4".
                        int hash = 0;
                        for (int i = 0; i < widths.size(); i++) {
                            COSBase w = widths.getObject(i);
                            int wv = (w instanceof COSNumber n) ? n.intValue() : 0;
                            hash = hash * 31 + wv;
                        }
                        widthsKey = "W" + Integer.toHexString(hash);
                    }
                    // include ToUnicode hash
                    COSBase tu = fd.getDictionaryObject(COSName.TO_UNICODE);
                    String tuKey = "TU0";
                    // The stream's data is hashed after createInputStream decodes it. A read error
                    // keeps "TU0", the same value used when there is no ToUnicode stream.
                    if (tu instanceof COSStream tuStream) {
                        try {
                            try (InputStream is = tuStream.createInputStream()) {
                                byte[] raw = is.readAllBytes();
                                tuKey = "TU" + Integer.toHexString(Arrays.hashCode(raw));
                            }
                        } catch (Exception ignored) {}
                    }
                    // Example: "simple|Helvetica|WinAnsiEncoding|12|32-126|W3ee4|TU0", where 12 is
                    // the object number of the font file stream.
                    yield "simple|" + baseFont + "|" + encStr + "|" + ffStr
                            + "|" + fc + "-" + lc + "|" + widthsKey + "|" + tuKey;
                }
                // no FontDescriptor — bare standard-14 reference
                int bfc = fd.getInt(COSName.FIRST_CHAR, 0);
                int blc = fd.getInt(COSName.LAST_CHAR, 255);
                COSArray bWidths = fd.getCOSArray(COSName.WIDTHS);
                String bWidthsKey = "W";
                if (bWidths != null) {
                    int hash = 0;
                    for (int i = 0; i < bWidths.size(); i++) {
                        COSBase w = bWidths.getObject(i);
                        hash = hash * 31 + ((w instanceof COSNumber n) ? n.intValue() : 0);
                    }
                    bWidthsKey = "W" + Integer.toHexString(hash);
                }
                yield "bare|" + baseFont + "|" + encStr + "|" + bfc + "-" + blc + "|" + bWidthsKey;
            }
            // A composite font matches only on the same encoding, the same first descendant object
            // and the same ToUnicode content.
            case "Type0" -> {
                // require DescendantFonts whose first entry is an indirect CIDFont
                COSBase enc = fd.getItem(COSName.ENCODING);
                // An embedded CMap stream keys by its object number; any other encoding that is
                // not a name is not merged.
                String encStr = (enc instanceof COSName cn2) ? cn2.getName()
                        : (enc instanceof COSObject encObj) ? "cmap:" + encObj.getKey().getNumber() : null;
                // Only a name or an indirect CMap can be keyed; any other encoding form stops the
                // merge.
                if (encStr == null) yield null;
                COSBase descBase = fd.getDictionaryObject(COSName.getPDFName("DescendantFonts"));
                if (!(descBase instanceof COSArray descArr)) yield null;
                if (descArr.size() == 0) yield null;
                // Only the first descendant's object number enters the key, so it must be an
                // indirect reference.
                if (!(descArr.get(0) instanceof COSObject d0Obj)) yield null; // must be indirect ref to CIDFont
                String descKey = String.valueOf(d0Obj.getKey().getNumber());
                // include ToUnicode hash
                COSBase tu = fd.getDictionaryObject(COSName.TO_UNICODE);
                String tuKey = "TU0";
                if (tu instanceof COSStream tuStream) {
                    try {
                        try (COSInputStream is = tuStream.createInputStream()) {
                            byte[] raw = is.readAllBytes();
                            tuKey = "TU" + Integer.toHexString(Arrays.hashCode(raw));
                        }
                    } catch (Exception ignored) {}
                }
                // Example: "type0|Identity-H|40|TU1a2b" for the first descendant object 40.
                yield "type0|" + encStr + "|" + descKey + "|" + tuKey;
            }
            // CID fonts are merged only when they have an indirect FontFile2 or FontFile3; a
            // FontFile entry is not checked for them.
            case "CIDFontType0", "CIDFontType2" -> {
                COSBase fdDesc = fd.getDictionaryObject(COSName.FONT_DESC);
                if (!(fdDesc instanceof COSDictionary fdDict)) yield null;
                COSBase ff = fdDict.getItem(COSName.getPDFName("FontFile2"));
                if (ff == null) ff = fdDict.getItem(COSName.getPDFName("FontFile3"));
                if (ff == null) yield null;
                if (!(ff instanceof COSObject ffObj)) yield null;
                String ffStr = String.valueOf(ffObj.getKey().getNumber());
                // When /DW is absent the key uses 0.
                int dw = fd.getInt(COSName.getPDFName("DW"), 0);
                COSArray wArr = fd.getCOSArray(COSName.getPDFName("W"));
                int wHash = 0;
                if (wArr != null) {
                    for (int i = 0; i < wArr.size(); i++) {
                        COSBase w = wArr.getObject(i);
                        // Number entries add their int value; any other element, such as a nested
                        // width array, adds its hashCode().
                        wHash = wHash * 31 + ((w instanceof COSNumber n) ? n.intValue() : w.hashCode());
                    }
                }
                // A name such as a named mapping is kept as is, and an indirect stream gives its
                // object number. Anything else, absence included, becomes "none".
                COSBase c2g = fd.getItem(COSName.getPDFName("CIDToGIDMap"));
                String c2gKey = (c2g instanceof COSName n) ? n.getName()
                        : (c2g instanceof COSObject co) ? String.valueOf(co.getKey().getNumber())
                        : "none";
                yield "cid|" + subtype + "|" + ffStr + "|" + dw + "|W" + Integer.toHexString(wHash)
                        + "|" + c2gKey;
            }
            // Type3 and other subtypes return null, so such fonts are never grouped or redirected.
            default -> null; // Type3 and unknown subtypes left untouched
        };
    }

}
