/*
 * Merges duplicate Type 1 font dictionaries into one, so each group of equivalent fonts points at
 * a single dictionary. run() groups fonts by base font name, encoding and the FontFile3 object
 * they embed. It then splits each group by how the fonts' ToUnicode maps disagree on the same
 * codes, and passes each sub-group of two or more to mergeType1Group. That method widens the first
 * dictionary's FirstChar/LastChar and Widths to cover the whole group, gives it a combined
 * ToUnicode, and records a redirect for every other member. Once all groups are done, the redirect
 * map rewrites font references in page resources, annotation appearance streams and the AcroForm
 * default resources.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/** Merges Type 1 font dictionaries that share base font, encoding and embedded FontFile3 program. */
final class Type1FontMerger {

    private static final Logger LOG = Logger.getLogger(Type1FontMerger.class.getName());

    private final CompressionContext ctx;
    /**
     * Object keys of font dictionaries that are never merged; they are compared against each
     * font's COSObject key in run().
     */
    private final Set<COSObjectKey> widgetFontKeys;

    /**
     * A null key set is replaced by an empty set, so run() never has to null-check it.
     */
    Type1FontMerger(CompressionContext ctx, Set<COSObjectKey> widgetFontKeys) {
        this.ctx = ctx;
        this.widgetFontKeys = widgetFontKeys != null ? widgetFontKeys : Collections.emptySet();
    }

    /**
     * Builds the groups, merges each conflict-free sub-group into redirectMap, then walks every
     * place fonts are referenced and rewrites the redirected dictionaries. Nothing is rewritten
     * when no group had at least two compatible members.
     */
    void run() {
        Map<String, List<COSObject>> groups = new LinkedHashMap<>();

        // Only indirect font objects are considered, because the group key and the redirect map
        // both work on COSObject identity.
        for (COSObject cosFont : ctx.doc.getDocument().getObjectsByType(COSName.FONT)) {
            if (!widgetFontKeys.isEmpty() && widgetFontKeys.contains(cosFont.getKey())) {
                continue;
            }
            COSBase resolved = cosFont.getObject();
            if (!(resolved instanceof COSDictionary fd)) {
                continue;
            }
            // Subtype must be exactly Type1; any other subtype is left untouched.
            if (!"Type1".equals(fd.getNameAsString(COSName.SUBTYPE))) {
                continue;
            }

            String baseName = fd.getNameAsString(COSName.BASE_FONT);
            if (baseName == null) {
                continue;
            }

            // getItem returns the raw entry, so an indirect encoding shows up as a COSObject
            // rather than its resolved dictionary; the branches below depend on this.
            COSBase encItem = fd.getItem(COSName.ENCODING);
            String encStr;
            if (encItem instanceof COSName cn) {
                encStr = cn.getName();
            } else if (encItem instanceof COSObject encObj) {
                // An indirect encoding is keyed by its object number, so only fonts that reference
                // the same encoding object group together.
                encStr = "dict:" + encObj.getKey().getNumber();
            } else if (encItem instanceof COSDictionary encDict) {
                COSBase diffArr = encDict.getDictionaryObject(COSName.getPDFName("Differences"));
                String baseEnc = encDict.getNameAsString(COSName.BASE_ENCODING);
                // An inline encoding dictionary is keyed by the hash of its Differences text and
                // its BaseEncoding, so two fonts with textually equal differences and the same
                // base encoding fall into the same group.
                encStr = (diffArr != null ? "dict:" + diffArr.toString().hashCode() : "dict") + ":" + baseEnc;
            } else {
                // A font without an Encoding entry can still group with other fonts that also lack
                // one.
                encStr = "none";
            }

            var fdesc = fd.getCOSDictionary(COSName.FONT_DESC);
            if (fdesc == null) {
                continue;
            }
            COSBase ff3Item = fdesc.getItem(COSName.getPDFName("FontFile3"));
            // Only an indirect FontFile3 qualifies, because its object number is part of the key;
            // fonts with FontFile or FontFile2, or an inline FontFile3, are skipped.
            if (!(ff3Item instanceof COSObject ff3Obj)) {
                continue;
            }

            // For example, a base font F, encoding WinAnsiEncoding and program object 17 give key
            // "F|WinAnsiEncoding|17".
            String key = baseName + "|" + encStr + "|" + ff3Obj.getKey().getNumber();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(cosFont);
        }

        // Identity-keyed, so each duplicate COSObject maps to its master regardless of how
        // COSObject defines equals.
        Map<COSObject, COSObject> redirectMap = new IdentityHashMap<>();

        for (List<COSObject> group : groups.values()) {
            if (group.size() < 2) {
                continue;
            }

            // Conflict detection: which PS codes have multiple distinct char IDs in this group?
            Map<Integer, Set<String>> codeVariants = new LinkedHashMap<>();
            // Pass one collects, for each character code, the set of distinct Unicode targets the
            // group's ToUnicode maps give it.
            for (COSObject cosFont : group) {
                var fd = (COSDictionary) cosFont.getObject();
                COSBase tuItem = fd.getDictionaryObject(COSName.TO_UNICODE);
                if (!(tuItem instanceof COSStream tuStream)) {
                    continue;
                }
                // A failure in one font's CMap drops only that font's remaining entries; entries
                // already added to codeVariants stay.
                try {
                    String cmap;
                    try (InputStream is = tuStream.createInputStream()) {
                        // ISO-8859-1 maps each byte to exactly one char, so the CMap text keeps
                        // every byte for the regexes below.
                        cmap = new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
                    }
                    Map<Integer, Integer> parsed = new LinkedHashMap<>();
                    FontSubsetSupport.parseToUnicodeCMap(cmap, parsed);
                    parsed.forEach((code, cp) ->
                            codeVariants.computeIfAbsent(code, k -> new LinkedHashSet<>())
                                    .add(String.format("%04X", cp)));
                    // Matches bfchar targets of five or more hex digits, which are multi-unit
                    // strings. For example, "<FB> <006600660069>" records code 251 as
                    // "MC:006600660069", distinct from any single-codepoint value.
                    Matcher mcBlock = Pattern.compile("beginbfchar(.*?)endbfchar", Pattern.DOTALL).matcher(cmap);
                    while (mcBlock.find()) {
                        Matcher mcEntry = Pattern.compile("<([0-9A-Fa-f]+)>\\s+<([0-9A-Fa-f]{5,})>")
                                .matcher(mcBlock.group(1));
                        while (mcEntry.find()) {
                            // A code too long for an int throws here and is caught below.
                            int code = Integer.parseInt(mcEntry.group(1), 16);
                            codeVariants.computeIfAbsent(code, k -> new LinkedHashSet<>())
                                    .add("MC:" + mcEntry.group(2).toUpperCase());
                        }
                    }
                } catch (Exception ignored) {}
            }
            // For example, if font A maps code 65 to 0041 and font B maps it to 00C4, code 65 has
            // two variants and becomes a conflict code.
            Set<Integer> conflictCodes = codeVariants.entrySet().stream()
                    .filter(e -> e.getValue().size() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // Sub-group by conflict-code signature (empty signature = neutral)
            Map<String, List<COSObject>> subGroups = new LinkedHashMap<>();
            for (COSObject cosFont : group) {
                var fd = (COSDictionary) cosFont.getObject();
                // The empty key is used only when the group has no conflict codes at all, so every
                // font then lands in one sub-group.
                String sigKey = "";
                if (!conflictCodes.isEmpty()) {
                    COSBase tuItem = fd.getDictionaryObject(COSName.TO_UNICODE);
                    // A TreeMap orders the entries by code, so equal signatures produce identical
                    // strings; A and B above give "{65=0041}" and "{65=00C4}".
                    Map<Integer, String> sig = new TreeMap<>();
                    if (tuItem instanceof COSStream tuStream) {
                        try {
                            String cmap;
                            try (InputStream is = tuStream.createInputStream()) {
                                cmap = new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
                            }
                            Map<Integer, Integer> parsed = new LinkedHashMap<>();
                            FontSubsetSupport.parseToUnicodeCMap(cmap, parsed);
                            parsed.forEach((code, cp) -> {
                                if (conflictCodes.contains(code)) {
                                    sig.put(code, String.format("%04X", cp));
                                }
                            });
                            Matcher mcBlock = Pattern.compile("beginbfchar(.*?)endbfchar", Pattern.DOTALL).matcher(cmap);
                            while (mcBlock.find()) {
                                Matcher mcEntry = Pattern.compile("<([0-9A-Fa-f]+)>\\s+<([0-9A-Fa-f]{5,})>")
                                        .matcher(mcBlock.group(1));
                                while (mcEntry.find()) {
                                    int code = Integer.parseInt(mcEntry.group(1), 16);
                                    if (conflictCodes.contains(code)) {
                                        sig.put(code, "MC:" + mcEntry.group(2).toUpperCase());
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                    // An empty TreeMap prints as "{}". A font whose ToUnicode holds none of the
                    // conflict codes, or that has no ToUnicode, gets that key rather than the
                    // empty one.
                    sigKey = sig.toString();
                }
                subGroups.computeIfAbsent(sigKey, k -> new ArrayList<>()).add(cosFont);
            }

            // Move neutral entries into the largest signed sub-group
            List<COSObject> neutral = subGroups.remove("");
            if (neutral != null && !neutral.isEmpty()) {
                String largest = subGroups.entrySet().stream()
                        .max(Comparator.comparingInt(e -> e.getValue().size()))
                        .map(Map.Entry::getKey)
                        .orElse(null);
                if (largest != null) {
                    subGroups.get(largest).addAll(neutral);
                } else {
                    // With no signed sub-group to join, the neutral fonts are put back and merged
                    // together.
                    subGroups.put("", neutral);
                }
            }

            for (List<COSObject> sg : subGroups.values()) {
                // A sub-group of one has nothing to merge with and keeps its own dictionary.
                if (sg.size() < 2) {
                    continue;
                }
                mergeType1Group(sg, redirectMap);
            }
        }

        if (redirectMap.isEmpty()) {
            return;
        }

        LOG.fine(() -> "Type1 font merge: " + redirectMap.size() + " dicts redirected");

        // One identity-based visited set is shared by every rewrite call below, so a resources
        // dictionary reached from several pages or annotations is handed over with the same
        // record.
        Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PDPage page : ctx.doc.getPages()) {
            PDResources res = page.getResources();
            if (res != null) {
                FontSubsetSupport.rewriteFontDictRefs(res.getCOSObject(), redirectMap, visited);
            }
            // An exception while reading annotations skips the rest of that page's annotations;
            // page resources were already rewritten above.
            try {
                for (var annot : page.getAnnotations()) {
                    PDAppearanceDictionary ap = annot.getAppearance();
                    if (ap == null) {
                        continue;
                    }
                    // Normal, rollover and down appearances are each checked, and each may be a
                    // single stream or a state-to-stream dictionary.
                    for (PDAppearanceEntry entry : new PDAppearanceEntry[]{
                            ap.getNormalAppearance(), ap.getRolloverAppearance(), ap.getDownAppearance()}) {
                        if (entry == null) {
                            continue;
                        }
                        if (entry.isStream()) {
                            PDAppearanceStream s = entry.getAppearanceStream();
                            if (s != null && s.getResources() != null) {
                                FontSubsetSupport.rewriteFontDictRefs(
                                        s.getResources().getCOSObject(), redirectMap, visited);
                            }
                        } else if (entry.isSubDictionary()) {
                            for (PDAppearanceStream s : entry.getSubDictionary().values()) {
                                if (s != null && s.getResources() != null) {
                                    FontSubsetSupport.rewriteFontDictRefs(
                                            s.getResources().getCOSObject(), redirectMap, visited);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // AcroForm default resources are rewritten last, with failures ignored.
        try {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(ctx.doc);
            if (acroForm != null) {
                PDResources dr = acroForm.getDefaultResources();
                if (dr != null) {
                    FontSubsetSupport.rewriteFontDictRefs(dr.getCOSObject(), redirectMap, visited);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Expects at least two indirect dictionaries, already cast-checked as dictionaries by run().
     * It rewrites the first in place as the master and maps every other one to it in redirectMap.
     */
    void mergeType1Group(List<COSObject> group, Map<COSObject, COSObject> redirectMap) {
        // Compute union FirstChar / LastChar and union widths[]
        int masterFc = 255, masterLc = 0;
        for (COSObject cosFont : group) {
            var fd = (COSDictionary) cosFont.getObject();
            // A missing FirstChar defaults to 255 and a missing LastChar to 0, so neither widens
            // the union. For example, fonts with 32..126 and 65..200 give a master range of
            // 32..200.
            int fc = fd.getInt(COSName.FIRST_CHAR, 255);
            int lc = fd.getInt(COSName.LAST_CHAR, 0);
            if (fc < masterFc) {
                masterFc = fc;
            }
            if (lc > masterLc) {
                masterLc = lc;
            }
        }
        // When no font declares a usable range, the group is left unmerged and no redirects are
        // added.
        if (masterFc > masterLc) {
            return;
        }

        // One slot per code in the union range; the 32..200 example gives 169 slots.
        int[] masterWidths = new int[masterLc - masterFc + 1];
        for (COSObject cosFont : group) {
            var cosFd = (COSDictionary) cosFont.getObject();
            // Widths are positioned by FirstChar, so a font without one cannot place its widths
            // and contributes none.
            int fc = cosFd.getInt(COSName.FIRST_CHAR, -1);
            var wa = cosFd.getCOSArray(COSName.WIDTHS);
            if (wa == null || fc < 0) {
                continue;
            }
            for (int i = 0; i < wa.size(); i++) {
                COSBase wb = wa.getObject(i);
                // A non-numeric width counts as 0 and is ignored, like any width of 0 or less.
                int w = wb instanceof COSNumber n ? n.intValue() : 0;
                int idx = fc + i - masterFc;
                // For example, width i=0 of a font with FirstChar 65 goes to slot 65-32=33. The
                // first positive width in group order wins, and widths beyond the union range are
                // dropped.
                if (idx >= 0 && idx < masterWidths.length && w > 0) {
                    if (masterWidths[idx] == 0) {
                        masterWidths[idx] = w;
                    }
                }
            }
        }

        // Collect code → Unicode mappings from all ToUnicode streams; first mapping per code wins.
        int[] codeToUnicode = new int[256];
        // Holds multi-unit targets keyed by code, with the first font in group order taking
        // precedence.
        Map<Integer, String> multiCharEntries = new LinkedHashMap<>();

        for (COSObject cosFont : group) {
            var fd = (COSDictionary) cosFont.getObject();
            COSBase tuItem = fd.getDictionaryObject(COSName.TO_UNICODE);
            if (!(tuItem instanceof COSStream tuStream)) {
                continue;
            }
            try {
                String cmap;
                try (InputStream is = tuStream.createInputStream()) {
                    cmap = new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
                }
                Map<Integer, Integer> parsed = new LinkedHashMap<>();
                FontSubsetSupport.parseToUnicodeCMap(cmap, parsed);
                for (var e : parsed.entrySet()) {
                    int code = e.getKey();
                    int cp = e.getValue();
                    // A slot still at 0 counts as unset, so a mapping to codepoint 0 can be
                    // overwritten by a later font.
                    if (code < 256 && codeToUnicode[code] == 0) {
                        codeToUnicode[code] = cp;
                    }
                }
                // multi-char bfchar entries (ß, ffi, etc.) → first wins
                Matcher mc = Pattern.compile("beginbfchar(.*?)endbfchar", Pattern.DOTALL).matcher(cmap);
                while (mc.find()) {
                    Matcher em = Pattern.compile("<([0-9A-Fa-f]+)>\\s+<([0-9A-Fa-f]{5,})>")
                            .matcher(mc.group(1));
                    while (em.find()) {
                        int code = Integer.parseInt(em.group(1), 16);
                        // The uppercase hex text is kept verbatim and written back as the target
                        // in the master CMap.
                        if (code < 256 && !multiCharEntries.containsKey(code)) {
                            multiCharEntries.put(code, em.group(2).toUpperCase());
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // Build master ToUnicode: single-codepoint entries per code,
        // multi-char entries for ligatures/ß/etc.
        COSObject bestTuFont = group.stream()
                .min(Comparator.comparingInt(cf -> ((COSDictionary) cf.getObject())
                        .getInt(COSName.FIRST_CHAR, 255)))
                .orElse(group.get(0));
        var bestFd = (COSDictionary) bestTuFont.getObject();
        // The chosen font has the smallest FirstChar, with a missing value counting as 255, and
        // min keeps the earlier font on ties. Its own ToUnicode is reused only when no entries
        // were collected, or when building the new stream fails.
        COSBase bestTuItem = bestFd.getDictionaryObject(COSName.TO_UNICODE);
        COSStream masterTu = null;
        try {
            StringBuilder sb = new StringBuilder();
            // The generated CMap is a fixed-header identity-UCS CMap; only the bfchar blocks
            // depend on the group.
            sb.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
            sb.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
            sb.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
            // A one-byte codespace of 00..FF matches the 256-entry code table used above.
            sb.append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");

            List<int[]> bmpEntries = new ArrayList<>();
            for (int code = 0; code < 256; code++) {
                // A code with a multi-unit target is left out of this block, so each code appears
                // in only one bfchar entry.
                if (codeToUnicode[code] > 0 && !multiCharEntries.containsKey(code)) {
                    bmpEntries.add(new int[]{code, codeToUnicode[code]});
                }
            }
            if (!bmpEntries.isEmpty()) {
                sb.append(bmpEntries.size()).append(" beginbfchar\n");
                for (int[] e : bmpEntries) {
                    sb.append(String.format("<%02X> <%04X>\n", e[0], e[1]));
                }
                sb.append("endbfchar\n");
            }
            if (!multiCharEntries.isEmpty()) {
                sb.append(multiCharEntries.size()).append(" beginbfchar\n");
                for (var e : multiCharEntries.entrySet()) {
                    sb.append(String.format("<%02X> <%s>\n", e.getKey(), e.getValue()));
                }
                sb.append("endbfchar\n");
            }
            sb.append("endcmap CMapName currentdict /CMap defineresource pop end end\n");

            // With no entries collected, the best font's existing stream is kept instead of
            // writing an empty CMap. If that font has no stream either, the empty CMap is still
            // written.
            if (bmpEntries.isEmpty() && multiCharEntries.isEmpty() && bestTuItem instanceof COSStream btu) {
                // Nothing to improve — reuse best stream as-is
                masterTu = btu;
            } else {
                // The new stream is Flate-encoded through createOutputStream.
                masterTu = ctx.doc.getDocument().createCOSStream();
                byte[] bytes = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
                try (OutputStream os = masterTu.createOutputStream(COSName.FLATE_DECODE)) {
                    os.write(bytes);
                }
            }
        } catch (Exception e) {
            // If building or writing fails, the best font's stream is used, or null, in which case
            // the master keeps its own ToUnicode.
            masterTu = bestTuItem instanceof COSStream btu2 ? btu2 : null;
        }

        // Master: first dict of the group, receives the union range, widths and ToUnicode
        COSObject masterObj = group.get(0);
        var masterDict = (COSDictionary) masterObj.getObject();
        // Slots that received no width are written as 0.
        COSArray masterWidthArr = new COSArray();
        for (int w : masterWidths) {
            masterWidthArr.add(COSInteger.get(w));
        }
        // These overwrite the master's own range and widths with the union values.
        masterDict.setInt(COSName.FIRST_CHAR, masterFc);
        masterDict.setInt(COSName.LAST_CHAR, masterLc);
        masterDict.setItem(COSName.WIDTHS, masterWidthArr);
        if (masterTu != null) {
            masterDict.setItem(COSName.TO_UNICODE, masterTu);
        }

        // Index 0 is the master, so only the other members are redirected; their dictionaries are
        // not modified here.
        for (int i = 1; i < group.size(); i++) {
            redirectMap.put(group.get(i), masterObj);
        }

        // Copies into locals so the logging lambda captures effectively final values.
        int sz = group.size();
        int fc = masterFc, lc = masterLc;
        String bn = masterDict.getNameAsString(COSName.BASE_FONT);
        LOG.fine(() -> "Type1 merge: " + bn + " " + sz + " dicts → 1 (FC=" + fc + " LC=" + lc + ")");
    }
}
