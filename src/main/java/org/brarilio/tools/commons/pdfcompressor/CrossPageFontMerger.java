/*
 * Merges simple TrueType fonts that sit in separate font dictionaries with separate embedded
 * FontFile2 programs, but share a base name, an encoding class and a cmap kind, into one shared
 * subset program. mergeGroups scans every Font object and buckets the candidates by a key string.
 * It hands each bucket that has analysis data and at least two distinct programs to
 * mergeSimpleTrueTypeFontGroup. That method checks that metrics agree, unions the used codes,
 * builds one source TTF from all programs with buildMergedSourceTtf and the raw cmap and loca
 * parsers below it, subsets it, and verifies outlines before touching the document. Only then is
 * the first dictionary of the group rewritten in place, and every resource reference to the other
 * dictionaries is redirected to it through rewriteFontResourceRefs; the groupWritten flag, raised
 * just before that first write, decides whether an OutOfMemoryError is logged or rethrown.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.TTFParser;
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
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Cross-page font merging.
 *
 * <p>Groups TrueType fonts that share the same BaseFont name, encoding class and cmap bias,
 * but have separate FontFile2 streams. If analysis data is available,
 * a shared subset is built across all glyphs used on any page.
 */
final class CrossPageFontMerger {
    private static final Logger LOG = Logger.getLogger(CrossPageFontMerger.class.getName());

    /**
     * Shared compression state. This class reads the document, the per-font analysis data,
     * progress reporting, the optimal-stream set and the merged base-name set from it, and adds
     * entries to the last two.
     */
    private final CompressionContext ctx;

    /** Object keys of form field widget fonts; these fonts are left out of merging. */
    private final Set<COSObjectKey> widgetFontKeys;

    /** Set as soon as a merge group is about to modify the COS model.
     * On OutOfMemoryError after that point the error is rethrown instead of
     * returning half-mutated COS objects. */
    private boolean groupWritten;

    /**
     * A null widget key set is replaced by an empty one, so the membership test in mergeGroups
     * needs no null check.
     */
    CrossPageFontMerger(CompressionContext ctx, Set<COSObjectKey> widgetFontKeys) {
        this.ctx = ctx;
        this.widgetFontKeys = (widgetFontKeys != null) ? widgetFontKeys : Collections.emptySet();
    }

    /**
     * Recursively rewrites Font resource dictionary references.
     *
     * <p>For a duplicate wrapper dictionary: replaces its reference with the canonical
     * representative dictionary, so not only does BaseFont/Widths/ToUnicode come from the
     * canonical dictionary, but its FontFile2 stream (now the shared stream) is reached too.
     * Descends into Form XObjects.</p>
     *
     * @param redirect maps old dictionary object to the canonical dictionary object
     * @param visitedForms Form XObject streams already walked; each is rewritten only once
     */
    static void rewriteFontResourceRefs(COSDictionary resDict, Map<COSBase, COSBase> redirect,
                                        Set<COSBase> visitedForms) {
        // Font entries may be direct dictionaries or indirect references. Both are resolved before
        // the lookup in redirect, and a hit replaces the entry with the canonical dictionary
        // object itself rather than a reference to it.
        COSDictionary fontSubDict = resDict.getCOSDictionary(COSName.FONT);
        if (fontSubDict != null) {
            // Iterates a copy of the key set, so replacing values while looping cannot disturb the
            // dictionary's own iteration.
            for (COSName key : new ArrayList<>(fontSubDict.keySet())) {
                COSBase item = fontSubDict.getItem(key);
                COSBase resolved = (item instanceof COSObject co) ? co.getObject() : item;
                // The caller builds redirect as an IdentityHashMap, so only the exact duplicate
                // dictionary objects match; a distinct dictionary with equal content is left as it
                // is.
                COSBase canonical = redirect.get(resolved);
                if (canonical != null) {
                    fontSubDict.setItem(key, canonical);
                }
            }
        }
        // Image XObjects are streams too, but they carry no /Resources and fall out at the null
        // check below, so only streams with their own resources lead to recursion.
        COSDictionary xobjDict = resDict.getCOSDictionary(COSName.XOBJECT);
        if (xobjDict != null) {
            for (COSName key : xobjDict.keySet()) {
                COSBase val = xobjDict.getDictionaryObject(key);
                if (val instanceof COSStream formStream) {
                    // add returns false for a form that was already walked. This avoids repeated
                    // work when many pages share a form, and it stops endless recursion when a
                    // form's resources lead back to itself.
                    if (visitedForms.add(formStream)) {
                        COSDictionary formRes = formStream.getCOSDictionary(COSName.RESOURCES);
                        if (formRes != null) {
                            rewriteFontResourceRefs(formRes, redirect, visitedForms);
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point. An OutOfMemoryError that escapes mergeGroups is logged and swallowed only while
     * groupWritten is false; once a group has started writing, it is rethrown because the COS
     * model would be half changed. The flag is reset only when the next group begins its merge, so
     * an error raised between groups after a completed merge is rethrown as well.
     */
    void run() {
        try {
            mergeGroups();
        } catch (OutOfMemoryError e) {
            if (groupWritten) {
                throw e;   // model is half modified
            }
            LOG.log(Level.WARNING, "Cross-page font merge: out of memory, fonts left as they are", e);
        }
    }

    /**
     * Runs in two phases. First, a scan over every Font object builds the key-to-dictionaries
     * groups; then a loop over the groups filters and merges each one. Exceptions inside one group
     * are logged and the loop moves on, so one broken font does not stop the others.
     */
    private void mergeGroups() {
        // LinkedHashMap keeps the groups in the order in which their first member came from
        // getObjectsByType. That order fixes the progress numbering and which dictionary ends up
        // first, and therefore canonical, in each group.
        Map<String, List<COSDictionary>> groups = new LinkedHashMap<>();
        // Maps each wrapper dictionary to its own FontFile2 stream.
        Map<COSDictionary, COSStream> dictToFontFile = new IdentityHashMap<>();
        // Caches the cmap classification per FontFile2 stream, so a program shared by many
        // wrappers is read and parsed once.
        Map<COSStream, String> cmapBiasByFontFile = new IdentityHashMap<>();

        // Each candidate must pass every filter below; failing any one of them simply leaves that
        // font out of merging, unchanged.
        for (COSObject cosFont : ctx.doc.getDocument().getObjectsByType(COSName.FONT)) {
            // Form field widget fonts are not merged.
            if (!widgetFontKeys.isEmpty() && widgetFontKeys.contains(cosFont.getKey())) {
                continue;
            }
            COSBase obj = cosFont.getObject();
            if (!(obj instanceof COSDictionary fontDict)) {
                continue;
            }

            // Only /Subtype /TrueType qualifies; dictionaries with any other subtype are skipped
            // here.
            if (!COSName.TRUE_TYPE.equals(fontDict.getDictionaryObject(COSName.SUBTYPE))) {
                continue;
            }

            // Without a font descriptor there is no embedded program to share.
            COSDictionary fd = fontDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                continue;
            }

            // The program must be an embedded FontFile2 stream. A missing entry or a non-stream
            // value means there is nothing to merge.
            COSBase ff2Base = fd.getDictionaryObject(COSName.getPDFName("FontFile2"));
            if (!(ff2Base instanceof COSStream ff2Stream)) {
                continue;
            }

            // Example: /BaseFont ABCDEF+ArialMT and /BaseFont GHIJKL+ArialMT both reduce to
            // ArialMT below, so subsets of one face made for different pages meet in one group.
            String baseFont = fontDict.getNameAsString(COSName.BASE_FONT);
            if (baseFont == null) {
                continue;
            }
            // Strip the 6-letter subset prefix (ABCDEF+ ...)
            String baseName = baseFont.replaceFirst("^[A-Z]{6}\\+", "");

            // Encoding must be statically resolvable from the dictionary alone.
            String encClass = resolveEncodingClass(fontDict);
            if (encClass == null) {
                continue;
            }

            // Fonts with and without a Unicode cmap are kept in separate groups,
            // as their ToUnicode is rebuilt differently.
            String cmapBias = cmapBiasByFontFile.computeIfAbsent(ff2Stream, CrossPageFontMerger::cmapBias);

            // Example key: ArialMT|WinAnsi|unicode. Fonts that differ in any of the three parts
            // never share a group.
            String key = baseName + "|" + encClass + "|" + cmapBias;
            // The dictionary joins its group, and its program is remembered in dictToFontFile for
            // the distinct-stream count and for the merge itself.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(fontDict);
            dictToFontFile.put(fontDict, ff2Stream);
        }

        // Only groups in which at least one font dictionary has analysis data are merged.
        Set<COSDictionary> analysed = Collections.newSetFromMap(new IdentityHashMap<>());
        // The keys of fontGlyphData are dictionaries; they are copied into an identity set, so
        // membership below is tested by object identity, not by equal content.
        analysed.addAll(ctx.fontGlyphData.keySet());

        StepProgress progress = new StepProgress(ctx.progress, "Merging fonts %d of %d...", groups.size());
        int groupNo = 0;
        for (var entry : groups.entrySet()) {
            groupNo++;
            progress.at(groupNo);

            List<COSDictionary> dicts = entry.getValue();
            Set<COSBase> distinctDictStreams = Collections.newSetFromMap(new IdentityHashMap<>());
            boolean anyDictAnalysed = false;
            for (COSDictionary d : dicts) {
                distinctDictStreams.add(dictToFontFile.get(d));
                // anyDictAnalysed is the cheap dictionary-level test. The wrapper-level test
                // through ctx.glyphData follows once PDTrueTypeFont objects exist.
                anyDictAnalysed |= analysed.contains(d);
            }
            // A group whose dictionaries all share ONE FontFile2 has no duplicate
            // streams to merge, so no wrappers are created for it.
            if (!anyDictAnalysed || distinctDictStreams.size() < 2) {
                // Only the case without analysis data is logged; a group whose members all share
                // one program is skipped silently.
                if (!anyDictAnalysed) {
                    LOG.fine(() -> "Cross-page font merge: skipping orphaned group '" + entry.getKey()
                            + "' — no wrapper seen by PageAnalyzer");
                }
                continue;
            }

            // Builds one PDTrueTypeFont per dictionary. A dictionary that PDFontFactory cannot
            // turn into one, whether by throwing or by returning another font class (the failed
            // cast throws too), is dropped from the group.
            List<PDTrueTypeFont> wrappers = new ArrayList<>();
            Map<PDTrueTypeFont, COSStream> fontToFontFile = new IdentityHashMap<>();
            for (COSDictionary d : dicts) {
                try {
                    PDTrueTypeFont ttFont = (PDTrueTypeFont) PDFontFactory.createFont(d);
                    wrappers.add(ttFont);
                    fontToFontFile.put(ttFont, dictToFontFile.get(d));
                } catch (Exception ignored) {}
            }

            // At least one wrapper of the group must have been processed by PageAnalyzer.
            boolean anyAnalysed = wrappers.stream().anyMatch(w -> ctx.glyphData(w) != null);
            if (!anyAnalysed) {
                LOG.fine(() -> "Cross-page font merge: skipping orphaned group '" + entry.getKey()
                        + "' — no wrapper seen by PageAnalyzer");
                continue;
            }

            // Recounted over the surviving wrappers, since the dropped dictionaries may have been
            // the only holders of a stream, which can bring the count below two again.
            Set<COSBase> distinctStreams = Collections.newSetFromMap(new IdentityHashMap<>());
            for (PDTrueTypeFont w : wrappers) {
                COSStream ff2 = fontToFontFile.get(w);
                if (ff2 != null) {
                    distinctStreams.add(ff2);
                }
            }
            if (distinctStreams.size() < 2) {
                continue;
            }

            String groupKey = entry.getKey();
            LOG.fine(() -> "Cross-page font merge: " + wrappers.size() + " wrappers, "
                    + distinctStreams.size() + " distinct FontFile2 streams for '"
                    + groupKey + "'");
            // groupWritten is raised only once a merge group modifies the COS model.
            groupWritten = false;
            // groupWritten was cleared just above for this group; mergeSimpleTrueTypeFontGroup
            // raises it right before its first write to the document.
            try {
                mergeSimpleTrueTypeFontGroup(wrappers, fontToFontFile);
            } catch (Exception e) {
                // A failure before the write point leaves the document untouched for this group,
                // and the loop continues with the next group.
                LOG.log(Level.FINE, "Cross-page font merge failed for '" + groupKey + "': " + e.getMessage(), e);
            } catch (OutOfMemoryError e) {
                if (groupWritten) {
                    throw e;
                }
                LOG.log(Level.WARNING, "Cross-page font merge: out of memory for '" + groupKey
                        + "', group left as it is", e);
            }
        }
    }

    /**
     * Classifies the TTF stream's cmap bias into two buckets:
     * "unicode" if the font has a Unicode cmap subtable (platform 0, or Windows (3,1)/(3,10)),
     * otherwise "pua" (also when the stream cannot be read).
     */
    private static String cmapBias(COSStream ff2Stream) {
        // Defaults to pua, which also covers unreadable or unparsable streams, so such fonts are
        // still grouped rather than dropped.
        String cmapBias = "pua";
        try {
            byte[] b;
            try (InputStream is = ff2Stream.createInputStream()) {
                b = is.readAllBytes();
            }
            Map<String, byte[]> tables = parseTtfTables(b);
            if (tables != null) {
                byte[] cmapBytes = tables.get("cmap");
                if (cmapBytes != null && cmapBytes.length >= 4) {
                    // cmap header: a uint16 version, then a uint16 numTables at byte 2. Encoding
                    // records of 8 bytes (platformID, encodingID, uint32 offset) start at byte 4.
                    int numSub = ByteBuffer.wrap(cmapBytes).order(ByteOrder.BIG_ENDIAN).getShort(2) & 0xFFFF;
                    // The bound keeps each record's 8 bytes inside the table: record si ends at 4
                    // + si*8 + 8, so record 0 needs at least 12 bytes. A record count larger than
                    // the data just ends the loop early.
                    for (int si = 0; si < numSub && (si * 8 + 12) <= cmapBytes.length; si++) {
                        int plat = ByteBuffer.wrap(cmapBytes, 4 + si * 8, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
                        int enc = ByteBuffer.wrap(cmapBytes, 6 + si * 8, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
                        if (plat == 0 || (plat == 3 && (enc == 1 || enc == 10))) {
                            cmapBias = "unicode";
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return cmapBias;
    }

    /** Returns the encoding class of a font dictionary ("Symbolic" without /Encoding,
     * "MacRoman" or "WinAnsi"), or null if the encoding cannot be resolved statically
     * (unknown encoding names, encoding dictionaries with Differences or an unknown base). */
    static String resolveEncodingClass(COSDictionary fontDict) {
        // getDictionaryObject resolves an indirect /Encoding before the type tests below. Only
        // encodings whose code-to-glyph mapping is fixed by the dictionary alone produce a class;
        // anything else gives null and keeps the font out of every group.
        COSBase enc = fontDict.getDictionaryObject(COSName.ENCODING);
        if (enc == null) {
            return "Symbolic";
        } else if (enc instanceof COSName encName) {
            String n = encName.getName();
            if ("MacRomanEncoding".equals(n) || "MacOSRomanEncoding".equals(n)) {
                return "MacRoman";
            } else if ("WinAnsiEncoding".equals(n)) {
                return "WinAnsi";
            }
            return null;   // unknown encoding name
        } else if (enc instanceof COSDictionary encDict) {
            // Example: << /BaseEncoding /WinAnsiEncoding >> gives WinAnsi, while the same
            // dictionary with any /Differences array gives null, whatever the array contains.
            if (encDict.containsKey(COSName.getPDFName("Differences"))) {
                return null;   // Differences array: not statically resolvable
            }
            COSName base = encDict.getCOSName(COSName.getPDFName("BaseEncoding"));
            if (base != null) {
                String n = base.getName();
                if ("MacRomanEncoding".equals(n) || "MacOSRomanEncoding".equals(n)) {
                    return "MacRoman";
                } else if ("WinAnsiEncoding".equals(n)) {
                    return "WinAnsi";
                }
            }
            // Encoding dict without a known base: exclude.
            return null;
        }
        // Any other /Encoding type, such as a number, an array or a stream, is likewise treated as
        // unresolvable.
        return null;
    }

    /**
     * Cross-page font merging for simple TrueType fonts: builds one shared subset
     * for all wrappers of a group, verifies the outlines against the original fonts
     * and redirects all duplicate wrapper references to the canonical wrapper.
     */
    void mergeSimpleTrueTypeFontGroup(List<PDTrueTypeFont> wrappers, Map<PDTrueTypeFont, COSStream> fontToFontFile) throws IOException {
        // --- Pre-flight checks ---
        // 1. Check that all members have consistent unitsPerEm
        int upm = -1;
        // 2. Advance widths (cmap code -> gid -> hmtx advance) must agree
        //    within 10 units for every code across all wrappers.
        Map<Integer, Integer> sharedAdvWidths = new LinkedHashMap<>();
        // Pre-flight pass over each wrapper's own program. A wrapper whose program cannot be read,
        // or that lacks head, a usable cmap, hmtx or maxp, is skipped and casts no vote. Only a
        // readable mismatch aborts the whole group, and that happens before anything is built.
        for (PDTrueTypeFont w : wrappers) {
            COSStream ff2 = fontToFontFile.get(w);
            if (ff2 == null) {
                continue;
            }
            try {
                byte[] b;
                try (InputStream is = ff2.createInputStream()) {
                    b = is.readAllBytes();
                }
                Map<String, byte[]> tables = parseTtfTables(b);
                if (tables == null) {
                    continue;
                }
                byte[] head = tables.get("head");
                if (head == null || head.length < 20) {
                    continue;
                }
                // unitsPerEm is the uint16 at byte 18 of head, hence the 20-byte minimum. The
                // first readable wrapper fixes the value that every later wrapper must equal
                // exactly.
                int wUpm = ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN).getShort(18) & 0xFFFF;
                if (upm < 0) {
                    upm = wUpm;
                } else if (wUpm != upm) {
                    LOG.fine(() -> "Cross-page merge: skipping — inconsistent unitsPerEm");
                    return;
                }
                // Build the code → gid → advance width mapping
                Map<Integer, Integer> wMac = parseMacRomanCmap(tables.get("cmap"));
                byte[] hmtx = tables.get("hmtx");
                byte[] maxpB = tables.get("maxp");
                if (wMac == null || hmtx == null || maxpB == null) {
                    continue;
                }
                // numGlyphs is the uint16 at byte 4 of maxp. ByteBuffer defaults to big-endian,
                // which matches TrueType byte order, so no explicit order is set.
                int numG = ByteBuffer.wrap(maxpB).getShort(4) & 0xFFFF;
                for (var e : wMac.entrySet()) {
                    int code = e.getKey();
                    int gid = e.getValue();
                    // GID 0 (.notdef) and GIDs outside the font carry no comparable width.
                    if (gid <= 0 || gid >= numG) {
                        continue;
                    }
                    // Reads the advance as the first half of the 4-byte longHorMetric at gid*4.
                    // GIDs whose record would lie past the end of hmtx are skipped.
                    if (gid * 4 + 2 > hmtx.length) {
                        continue;
                    }
                    int adv = ByteBuffer.wrap(hmtx, gid * 4, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
                    Integer prev = sharedAdvWidths.get(code);
                    if (prev == null) {
                        sharedAdvWidths.put(code, adv);
                    } else if (Math.abs(prev -adv) > 10) {
                        int fc = code; int fp = prev; int fa = adv;
                        LOG.fine(() -> "Cross-page merge: skipping — advance width mismatch for code "
                                + fc + ": " + fp + " vs " + fa);
                        return;
                    }
                }
            } catch (Exception ignored) {}
        }

        // 3. PDF width check: consistent widths in the /Widths array
        //    between all wrappers (only when FirstChar/LastChar/Widths exist).
        Map<Integer, Integer> pdfWidthMaster = new LinkedHashMap<>();
        // Applies the same 10-unit tolerance to the PDF /Widths entries. The entry index is code -
        // FirstChar; for example, with FirstChar 32, code 65 reads entry 33.
        for (PDTrueTypeFont w : wrappers) {
            COSDictionary wd = w.getCOSObject();
            int wfc = wd.getInt(COSName.FIRST_CHAR, -1);
            int wlc = wd.getInt(COSName.LAST_CHAR, -1);
            COSArray wWidths = wd.getCOSArray(COSName.WIDTHS);
            if (wWidths == null || wfc < 0 || wlc < 0) {
                continue;
            }
            for (int code = wfc; code <= wlc; code++) {
                int idx = code - wfc;
                // A /Widths array shorter than LastChar - FirstChar + 1 ends the scan at its last
                // entry.
                if (idx >= wWidths.size()) {
                    break;
                }
                COSBase wb = wWidths.getObject(idx);
                // Non-numeric and non-positive entries are ignored rather than compared, so a zero
                // placeholder never conflicts with a real width.
                if (!(wb instanceof COSNumber wn)) {
                    continue;
                }
                int pw = wn.intValue();
                if (pw <= 0) {
                    continue;
                }
                Integer prev = pdfWidthMaster.get(code);
                if (prev == null) {
                    pdfWidthMaster.put(code, pw);
                } else if (Math.abs(prev -pw) > 10) {
                    int fc = code; int fp = prev; int fa = pw;
                    LOG.fine(() -> "Cross-page merge: skipping — PDF width mismatch for code "
                            + fc + ": " + fp + " vs " + fa);
                    return;
                }
            }
        }

        // --- Merge glyph data ---
        FontGlyphData merged = new FontGlyphData();
        // Forms the union of used codes over the group. Analysed wrappers contribute their
        // recorded data; the others get an estimate, so that their codes still survive in the
        // shared subset.
        for (PDTrueTypeFont w : wrappers) {
            FontGlyphData d = ctx.glyphData(w);
            if (d != null) {
                merged.merge(d);
            } else {
                // No analysis data: codes in FirstChar..LastChar that have a glyph
                // in the Mac Roman cmap count as used.
                COSDictionary wd = w.getCOSObject();
                COSDictionary fdesc = wd.getCOSDictionary(COSName.FONT_DESC);
                COSBase ff2base = fdesc != null ? fdesc.getDictionaryObject(COSName.getPDFName("FontFile2")) : null;
                if (ff2base instanceof COSStream ff2Stream) {
                    try {
                        byte[] wB;
                        try (InputStream is = ff2Stream.createInputStream()) {
                            wB = is.readAllBytes();
                        }
                        // The parsed FontBox font is closed in the finally block below, whether or
                        // not the scan finds anything.
                        TrueTypeFont wTtf = new TTFParser(true).parse(new RandomAccessReadBuffer(wB));
                        try {
                            CmapTable ct = wTtf.getCmap();
                            if (ct != null) {
                                // Only the Macintosh Roman (1,0) subtable is consulted. Codes
                                // whose glyph there is 0 count as unused, and a missing FirstChar
                                // or LastChar adds nothing.
                                CmapSubtable mac = ct.getSubtable(1, 0);
                                if (mac != null) {
                                    int wfc = wd.getInt(COSName.FIRST_CHAR, -1);
                                    int wlc = wd.getInt(COSName.LAST_CHAR, -1);
                                    if (wfc >= 0 && wlc >= 0) {
                                        for (int code = wfc; code <= wlc; code++) {
                                            if (mac.getGlyphId(code) > 0) {
                                                merged.codes.add(code);
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            wTtf.close();
                        }
                    } catch (Exception e) {
                        // Reached only when reading or parsing the program throws. A font that
                        // parses but has no (1,0) subtable adds no codes at all.
                        LOG.log(Level.FINE, "Fallback cmap scan failed for wrapper", e);
                        // Last resort: every code with a positive /Widths entry counts as used.
                        int wfc = wd.getInt(COSName.FIRST_CHAR, -1);
                        COSArray wWidths = wd.getCOSArray(COSName.WIDTHS);
                        if (wWidths != null && wfc >= 0) {
                            // Index j stands for code FirstChar + j. Example: FirstChar 32 with
                            // widths [278, 0, 355] adds codes 32 and 34.
                            for (int j = 0; j < wWidths.size(); j++) {
                                COSBase wb = wWidths.getObject(j);
                                if (wb instanceof COSNumber wn && wn.intValue() > 0) {
                                    merged.codes.add(wfc + j);
                                }
                            }
                        }
                    }
                }
            }
        }
        // If the merged data reports that it cannot be subset, the group is left as it is; nothing
        // has been written yet.
        if (!merged.isSubsettable()) {
            return;
        }

        // --- Build shared TTF for subsetting from all distinct source fonts ---
        byte[] ttfBytes = buildMergedSourceTtf(wrappers, fontToFontFile, merged.codes);
        if (ttfBytes == null) {
            return;
        }

        // --- Parse merged TTF ---
        TrueTypeFont ttf;
        // Parsed with FontBox from bytes. This font object, and any re-parsed copy later assigned
        // to ttf, is closed by the outer finally.
        try {
            ttf = new org.apache.fontbox.ttf.TTFParser(true).parse(
                    new org.apache.pdfbox.io.RandomAccessReadBuffer(ttfBytes));
        } catch (Exception e) {
            LOG.log(Level.FINE, "Cross-page merge: cannot parse TTF source", e);
            return;
        }

        // Everything from here runs inside try/finally, so the FontBox font is closed on every
        // exit. The subsetting permission is read from the merged source, whose OS/2 table is
        // taken from the first readable program.
        try {
            // --- fsType check ---
            if (!TtfManipulationHelpers.isSubsettingPermitted(ttf)) {
                LOG.fine(() -> "Cross-page merge: subsetting not permitted by OS/2 fsType");
                return;
            }

            // The first wrapper is the canonical one: its dictionary is rewritten at the end, and
            // every other wrapper is redirected to it.
            PDTrueTypeFont representative = wrappers.get(0);
            // --- Map each used code → GID (try all wrappers) ---
            Set<Integer> gids = new TreeSet<>();
            // For each used code, the first wrapper whose own encoding yields a positive GID wins.
            // These GIDs index that wrapper's original program.
            for (int code : merged.codes) {
                for (PDTrueTypeFont w : wrappers) {
                    try {
                        int gid = w.codeToGID(code);
                        if (gid > 0) {
                            gids.add(gid);
                            break;
                        }
                    } catch (Exception ignored) {}
                }
            }

            // --- Determine unicode mapping (gid→unicode from the merged source TTF) ---
            Map<Integer, Integer> gidToUnicode = TtfManipulationHelpers.buildGidToUnicodeFromTtf(ttf, gids);

            // --- PUA bias: neither the representative's nor the merged TTF has a Unicode
            // cmap, or all mapped code points lie in the Private Use Area ---
            boolean isPuaBias;
            Map<Integer, Integer> codeToOldGid = new LinkedHashMap<>();
            Map<Integer, Integer> codeToRealUnicode = new LinkedHashMap<>();

            // The representative's original program is checked first, because a source built from
            // several programs only ever carries a (1,0) cmap.
            boolean hasUnicodeCmap = false;
            COSStream repFF2 = fontToFontFile.get(representative);
            if (repFF2 != null) {
                try {
                    byte[] repBytes;
                    try (InputStream is = repFF2.createInputStream()) {
                        repBytes = is.readAllBytes();
                    }
                    TrueTypeFont repTtf = new TTFParser(true).parse(
                            new org.apache.pdfbox.io.RandomAccessReadBuffer(repBytes));
                    try {
                        CmapTable ct = repTtf.getCmap();
                        if (ct != null) {
                            hasUnicodeCmap = ct.getSubtable(0, 4) != null
                                    || ct.getSubtable(3, 10) != null
                                    || ct.getSubtable(0, 3) != null
                                    || ct.getSubtable(3, 1) != null
                                    || ct.getSubtable(0, 1) != null;
                        }
                    } finally {
                        repTtf.close();
                    }
                } catch (Exception ignored) {}
            }
            // The second check on ttf can succeed only when the source is an original program
            // returned unchanged by buildMergedSourceTtf.
            if (!hasUnicodeCmap) {
                CmapTable ct = ttf.getCmap();
                if (ct != null) {
                    hasUnicodeCmap = ct.getSubtable(0, 4) != null
                            || ct.getSubtable(3, 10) != null
                            || ct.getSubtable(0, 3) != null
                            || ct.getSubtable(3, 1) != null
                            || ct.getSubtable(0, 1) != null;
                }
            }
            // Example: a symbol font whose only Unicode subtable places glyphs at U+F020..U+F0FF
            // has all values in U+E000..U+F8FF and takes the PUA path, as does any font without a
            // Unicode subtable. An empty gidToUnicode does not count as all-PUA.
            isPuaBias = !hasUnicodeCmap
                    || (!gidToUnicode.isEmpty() && gidToUnicode.values().stream()
                        .allMatch(cp -> cp >= 0xE000 && cp <= 0xF8FF));

            // PUA path: GIDs are recomputed against the merged source ttf rather than the
            // wrappers' programs. Alongside them it fills a code-to-GID map and a
            // code-to-real-code-point map, which feed the custom cmaps and the ToUnicode rebuild
            // later.
            if (isPuaBias) {
                CmapTable cmapTable = ttf.getCmap();
                CmapSubtable macCmap = (cmapTable != null) ? cmapTable.getSubtable(1, 0) : null;
                // Symbol fonts map their codes at 0xF000 + code.
                CmapLookup winSymbolCmap = ttf.getUnicodeCmapLookup(false);
                gids.clear();
                for (int code : merged.codes) {
                    try {
                        int gid = 0;
                        if (macCmap != null) {
                            gid = macCmap.getGlyphId(code);
                        }
                        // Example: code 0x41 with no Mac Roman entry is looked up at U+F041.
                        if (gid <= 0 && winSymbolCmap != null) {
                            gid = winSymbolCmap.getGlyphId(0xF000 + code);
                        }
                        if (gid <= 0) {
                            continue;
                        }
                        gids.add(gid);
                        codeToOldGid.put(code, gid);

                        String uStr = null;
                        // The text for a code comes from the first wrapper with a non-empty
                        // ToUnicode result, and printable ASCII 0x20..0x7E falls back to itself.
                        // Only the first code point is kept; zero and private-use values are
                        // dropped, so they never reach the Unicode cmap.
                        for (PDTrueTypeFont w : wrappers) {
                            try {
                                uStr = w.toUnicode(code);
                                if (uStr != null && !uStr.isEmpty()) {
                                    break;
                                }
                            } catch (Exception ignored) {}
                        }
                        if ((uStr == null || uStr.isEmpty()) && code >= 0x20 && code <= 0x7E) {
                            uStr = String.valueOf((char) code);
                        }
                        if (uStr != null && !uStr.isEmpty()) {
                            int cp = uStr.codePointAt(0);
                            if (cp > 0 && (cp < 0xE000 || cp > 0xF8FF)) {
                                codeToRealUnicode.put(code, cp);
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // If no used code found a glyph, the merge would drop every glyph, so the group is
                // left.
                if (gids.isEmpty()) {
                    LOG.fine(() -> "Cross-page merge: no GIDs via Mac/PUA cmap — skipping");
                    return;
                }
                // gidToUnicode is rebuilt on the merged source's GIDs. When two codes share a GID,
                // the first in the iteration order of codeToRealUnicode wins through the (a, b) ->
                // a merge function. Example: code 0x41 to GID 36 with ToUnicode A gives {36:
                // 0x41}.
                gidToUnicode = codeToRealUnicode.entrySet().stream()
                        .filter(e -> codeToOldGid.containsKey(e.getKey()))
                        .collect(java.util.stream.Collectors.toMap(
                                e -> codeToOldGid.get(e.getKey()),
                                java.util.Map.Entry::getValue,
                                (a, b) -> a,
                                HashMap::new));
            }

            // Unicode set for TTFSubsetter.addAll() — empty for the PUA path.
            Set<Integer> unicodes = new TreeSet<>();
            // The non-PUA path collects every code point of the first non-empty ToUnicode per
            // code, so multi-character mappings contribute all of their code points.
            if (!isPuaBias) {
                for (int code : merged.codes) {
                    for (PDTrueTypeFont w : wrappers) {
                        try {
                            String uStr = w.toUnicode(code);
                            if (uStr != null && !uStr.isEmpty()) {
                                uStr.codePoints().forEach(unicodes::add);
                                break;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }

            // --- Subset TTF ---
            List<String> keepTables = Arrays.asList(
                    "head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf", "hmtx", "fpgm", "gasp", "cmap", "name", "post");

            // Both paths inject a Windows Unicode (3,1) cmap into the merged TTF,
            // replace the post table by a format 2.0 table with glyph names and re-parse.
            if (isPuaBias) {
                // Works from ttfBytes, the unmodified merged source, not from the parsed ttf. post
                // is stripped first, so that only the freshly built table remains afterwards.
                byte[] injectedBytes = TtfManipulationHelpers.injectWindowsUnicodeCmap(ttfBytes);
                injectedBytes = TtfManipulationHelpers.stripTtfTable(injectedBytes, "post");
                try {
                    int numGlyphs = ttf.getNumberOfGlyphs();
                    // names is indexed by the merged source's GIDs. GID 0 is .notdef, and GIDs
                    // reached from codes 0..255 through (1,0) take the Mac Roman glyph name of the
                    // lowest such code, or glyph plus the code if that code has no name. Every
                    // remaining GID gets glyph plus its GID; for example, GID 5 becomes glyph5.
                    String[] names = new String[numGlyphs];
                    names[0] = ".notdef";
                    // Populate from the parsed ttf's Mac Roman cmap if available
                    CmapTable ct = ttf.getCmap();
                    CmapSubtable mac = (ct != null) ? ct.getSubtable(1, 0) : null;
                    if (mac != null) {
                        for (int code = 0; code < 256; code++) {
                            int gid = mac.getGlyphId(code);
                            if (gid > 0 && gid < numGlyphs && names[gid] == null) {
                                String n = org.apache.fontbox.encoding.MacRomanEncoding.INSTANCE.getName(code);
                                names[gid] = (n != null) ? n : ("glyph" + code);
                            }
                        }
                    }
                    for (int i = 1; i < numGlyphs; i++) {
                        if (names[i] == null) {
                            names[i] = "glyph" + i;
                        }
                    }
                    injectedBytes = TtfManipulationHelpers.injectTtfTable(
                            injectedBytes, "post", TtfManipulationHelpers.buildPost2Table(names));
                } catch (Exception post2Err) {
                    // If building or injecting post fails, the stripped bytes go on without any
                    // post table.
                    LOG.log(Level.FINE, "Cross-page merge: post=2.0 injection failed", post2Err);
                }
                int injectedLen = injectedBytes.length;
                LOG.fine(() -> "Cross-page merge: cmap injection: " + ttfBytes.length + " -> " + injectedLen + "B");
                // The old ttf is closed before ttf is reassigned; the outer finally then closes
                // whichever object ttf holds at the end.
                try {
                    ttf.close();
                } catch (Exception ignored) {
                }
                try {
                    ttf = new TTFParser(true).parse(
                            new org.apache.pdfbox.io.RandomAccessReadBuffer(injectedBytes));
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Cross-page merge: re-parse after cmap injection failed", e);
                    return;
                }
                boolean hasCmap = (ttf.getUnicodeCmapLookup(false) != null);
                LOG.fine(() -> "Cross-page merge: re-parse OK, unicode cmap: " + hasCmap);
            } else {
                // Collect the GIDs via the Mac Roman cmap, if present
                CmapTable ct = ttf.getCmap();
                CmapSubtable macCmap = (ct != null) ? ct.getSubtable(1, 0) : null;
                if (macCmap != null) {
                    gids.clear();
                    for (int code : merged.codes) {
                        int gid = macCmap.getGlyphId(code);
                        if (gid > 0) {
                            gids.add(gid);
                        }
                    }
                }
                // Same injection as in the PUA branch. macCmap was read from ttf before ttf is
                // closed below, and it is used for naming before that close.
                byte[] injectedBytes = TtfManipulationHelpers.injectWindowsUnicodeCmap(ttfBytes);
                injectedBytes = TtfManipulationHelpers.stripTtfTable(injectedBytes, "post");
                try {
                    int numGlyphs = ttf.getNumberOfGlyphs();
                    String[] names = new String[numGlyphs];
                    names[0] = ".notdef";
                    // Populate from the parsed ttf's Mac Roman cmap if available
                    if (macCmap != null) {
                        for (int code = 0; code < 256; code++) {
                            int gid = macCmap.getGlyphId(code);
                            if (gid > 0 && gid < numGlyphs && names[gid] == null) {
                                String n = org.apache.fontbox.encoding.MacRomanEncoding.INSTANCE.getName(code);
                                names[gid] = (n != null) ? n : ("glyph" + code);
                            }
                        }
                    }
                    for (int i = 1; i < numGlyphs; i++) {
                        if (names[i] == null) {
                            names[i] = "glyph" + i;
                        }
                    }
                    injectedBytes = TtfManipulationHelpers.injectTtfTable(
                            injectedBytes, "post", TtfManipulationHelpers.buildPost2Table(names));
                } catch (Exception post2Err) {
                    LOG.log(Level.FINE, "Cross-page merge (non-PUA): post=2.0 injection failed", post2Err);
                }
                try {
                    ttf.close();
                } catch (Exception ignored) {
                }
                try {
                    ttf = new TTFParser(true).parse(
                            new org.apache.pdfbox.io.RandomAccessReadBuffer(injectedBytes));
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Cross-page merge: re-parse after cmap injection failed", e);
                    return;
                }
            }

            CustomCmapSubsetter subsetter;
            try {
                // CustomCmapSubsetter works on the re-parsed ttf, so the GIDs and cmaps passed to
                // it from here on refer to the injected copy. keepTables is passed as the list of
                // tables to keep.
                subsetter = new CustomCmapSubsetter(ttf, keepTables);
            } catch (IOException e) {
                LOG.fine(() -> "Cross-page merge: TTFSubsetter init failed: " + e.getMessage());
                return;
            }
            // Preserve invisible characters for text positioning
            subsetter.forceInvisible(0x200B); // ZERO WIDTH SPACE
            subsetter.forceInvisible(0x200C); // ZERO WIDTH NON-JOINER
            subsetter.forceInvisible(0x2060); // WORD JOINER
            subsetter.forceInvisible(0xFEFF); // BOM / ZERO WIDTH NO-BREAK SPACE
            // PUA path: unicodes is empty here, so the glyph choice rests on the gids found
            // through the (1,0) and 0xF000 + code lookups.
            if (isPuaBias) {
                subsetter.addAll(unicodes);
                subsetter.addGlyphIds(gids);
            } else {
                // Mac Roman path: keep the glyphs reachable via the Mac Roman cmap and
                // write a Windows Unicode (3,1) cmap from the wrappers' ToUnicode.
                CmapTable ctMerged = ttf.getCmap();
                // Keeps the GIDs reached through the re-parsed font's (1,0) subtable and pairs
                // each with the first code point of the first non-empty ToUnicode. A later code
                // with the same code point overwrites the earlier GID in winUnicodeMap.
                CmapSubtable macMerged = (ctMerged != null) ? ctMerged.getSubtable(1, 0) : null;
                Map<Integer, Integer> winUnicodeMap = new LinkedHashMap<>();
                Set<Integer> nonPuaGids = new TreeSet<>();
                if (macMerged != null) {
                    for (int code : merged.codes) {
                        int gid = macMerged.getGlyphId(code);
                        if (gid <= 0) {
                            continue;
                        }
                        nonPuaGids.add(gid);
                        for (PDTrueTypeFont w : wrappers) {
                            try {
                                String uStr = w.toUnicode(code);
                                if (uStr != null && !uStr.isEmpty()) {
                                    int cp = uStr.codePointAt(0);
                                    if (cp > 0) {
                                        winUnicodeMap.put(cp, gid);
                                    }
                                    break;
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
                // Without any (1,0) hit, the subset falls back to selection by the Unicode values
                // in unicodes.
                if (nonPuaGids.isEmpty()) {
                    subsetter.addAll(unicodes);
                } else {
                    subsetter.addGlyphIds(nonPuaGids);
                    if (!winUnicodeMap.isEmpty()) {
                        subsetter.addCustomCmap(3, 1, winUnicodeMap);
                    }
                }
            }
            // The PUA path writes two cmaps: (1,0) keeps lookups by original byte code, and (3,1)
            // carries real code points. Example: code 0x41 to GID 36 with no ToUnicode becomes
            // U+0041 to GID 36 in (3,1).
            if (isPuaBias && !codeToOldGid.isEmpty()) {
                subsetter.addCustomCmap(1, 0, codeToOldGid);   // Mac Roman: original code -> old GID
                Map<Integer, Integer> winUnicodeMap = new LinkedHashMap<>();
                codeToOldGid.forEach((code, gid) -> {
                    Integer ucp = codeToRealUnicode.get(code);
                    if (ucp == null && code >= 0x20 && code <= 0x7E) {
                        ucp = code;   // printable ASCII code as its own code point
                    }
                    if (ucp != null && ucp > 0) {
                        winUnicodeMap.put(ucp, gid);
                    }
                });
                if (!winUnicodeMap.isEmpty()) {
                    subsetter.addCustomCmap(3, 1, winUnicodeMap);   // Windows Unicode: real code point -> old GID
                }
            }

            // Read the GID map only after all glyphs have been added.
            Map<Integer, Integer> gidToCid = subsetter.getGIDMap();
            // The tag becomes the prefix of the subset font's name and is reused for BaseFont and
            // FontName below.
            String tag = TtfManipulationHelpers.getSubsetTag(gidToCid);
            subsetter.setPrefix(tag);

            ByteArrayOutputStream subsetOut = new ByteArrayOutputStream();
            try {
                // Only IllegalStateException and NullPointerException are caught here. An
                // IOException propagates to the per-group handler in mergeGroups, which is still
                // before any write.
                subsetter.writeToStream(subsetOut);
            } catch (IllegalStateException | NullPointerException e) {
                LOG.log(Level.FINE, "Cross-page merge: subset write failed ("
                        + e.getClass().getSimpleName() + ": " + e.getMessage() + ")", e);
                return;
            }

            byte[] subsetBytes = subsetOut.toByteArray();
            // fixMaxpTable runs before the name replacement and the checksum recalculation. The
            // checksum step comes last, so it sees the final set of tables.
            subsetBytes = TtfManipulationHelpers.fixMaxpTable(subsetBytes);
            // PUA path: replace the name table with one carrying the new PostScript name.
            if (isPuaBias) {
                try {
                    // Example: tag ABCDEF+ with the wrapper name GHIJKL+ArialMT gives
                    // ABCDEF+ArialMT.
                    String psName = tag + wrappers.get(0).getName().replaceFirst("^[A-Z]{6}\\+", "");
                    byte[] nameTable = TtfManipulationHelpers.buildNameTable(psName);
                    if (nameTable != null) {
                        subsetBytes = TtfManipulationHelpers.stripTtfTable(subsetBytes, "name");
                        subsetBytes = TtfManipulationHelpers.injectTtfTable(subsetBytes, "name", nameTable);
                    }
                } catch (Exception nameErr) {
                    LOG.log(Level.FINE, "Cross-page merge: name table replacement failed", nameErr);
                }
            }
            subsetBytes = TtfManipulationHelpers.recalcHeadCheckSumAdjustment(subsetBytes);

            // Outline verification: every analysed code of every wrapper must draw
            // the same outline from the merged subset as from its original font.
            if (!mergedGlyphsMatch(wrappers, subsetBytes)) {
                LOG.fine(() -> "Cross-page merge: merged font would change glyphs of '"
                        + wrappers.get(0).getName() + "' - group left to the per-font subsetter");
                return;
            }
            // From here on the document is modified. An OutOfMemoryError after this point is
            // rethrown by mergeGroups and run instead of being logged.
            groupWritten = true;

            // --- Create shared FontFile2 stream ---
            COSStream sharedFontFile = ctx.doc.getDocument().createCOSStream();
            TtfManipulationHelpers.writeFontStream(sharedFontFile, subsetBytes, ctx.optimalStreams);

            String newBaseName = wrappers.get(0).getName().replaceFirst("^[A-Z]{6}\\+", "");
            // Build the shared PDF font name (e.g. "ABCDEF+ArialMT")
            String newName = tag + newBaseName;

            // mergedFontBaseNames may be absent from the context; in that case nothing is
            // recorded.
            if (ctx.mergedFontBaseNames != null) {
                ctx.mergedFontBaseNames.add(newBaseName);
            }

            // --- Aggregate FirstChar/LastChar across all wrappers ---
            // Simple fonts use single-byte codes, so the range stays within 0..255.
            int mergedFc = 255, mergedLc = 0;
            // Starts from the empty range 255..0. A missing FirstChar or LastChar takes a default
            // that cannot widen the range, and values are clamped to 0..255. Example: wrappers
            // spanning 32..126 and 65..200 give 32..200.
            for (PDTrueTypeFont w : wrappers) {
                COSDictionary wd = w.getCOSObject();
                int wfc = Math.max(0, wd.getInt(COSName.FIRST_CHAR, 255));
                int wlc = Math.min(255, wd.getInt(COSName.LAST_CHAR, 0));
                if (wfc < mergedFc) {
                    mergedFc = wfc;
                }
                if (wlc > mergedLc) {
                    mergedLc = wlc;
                }
            }

            // Has length LastChar - FirstChar + 1, for example 169 entries for 32..200. Entries
            // that no wrapper fills stay 0.
            int[] mergedWidthArray = new int[mergedLc - mergedFc + 1];

            // --- Fill Widths array from all wrappers' /Widths ---
            // The first positive width found for a code wins.
            for (PDTrueTypeFont w : wrappers) {
                COSDictionary wd = w.getCOSObject();
                int wfc = wd.getInt(COSName.FIRST_CHAR, -1);
                int wlc = wd.getInt(COSName.LAST_CHAR, -1);
                COSArray wWidths = wd.getCOSArray(COSName.WIDTHS);
                if (wWidths == null || wfc < 0 || wlc < 0) {
                    continue;
                }
                // A wrapper's /Encoding counts as standard only when it is one of the three names.
                // An encoding dictionary, even with a standard base, or no /Encoding at all makes
                // it non-standard here.
                FontGlyphData wData = ctx.glyphData(w);
                String wEncName = wd.getNameAsString(COSName.ENCODING);
                boolean wIsStdEnc = "WinAnsiEncoding".equals(wEncName)
                                    || "MacRomanEncoding".equals(wEncName)
                                    || "MacOSRomanEncoding".equals(wEncName);

                // Non-standard wrappers with analysis data contribute widths only for their used
                // codes, so widths for codes they never show cannot claim a slot first.
                for (int code = wfc; code <= wlc; code++) {
                    // Without a standard encoding name, only codes in the wrapper's
                    // glyph data contribute widths (if it has glyph data).
                    if (!wIsStdEnc && wData != null && !wData.codes.contains(code)) {
                        continue;
                    }
                    int idx = code - wfc;
                    if (idx >= wWidths.size()) {
                        break;
                    }
                    // The width is read at code - FirstChar of this wrapper and stored at code -
                    // mergedFc of the shared array. Wrappers are visited in group order and the
                    // first positive value is kept, so the canonical wrapper's widths take
                    // precedence.
                    int width = ((COSNumber) wWidths.getObject(idx)).intValue();
                    int mergedIdx = code - mergedFc;
                    if (mergedIdx >= 0 && mergedIdx < mergedWidthArray.length) {
                        if (width > 0 && mergedWidthArray[mergedIdx] == 0) {
                            mergedWidthArray[mergedIdx] = width;
                        }
                    }
                }
            }

            // --- Build shared Widths COSArray ---
            COSArray sharedWidths = new COSArray();
            for (int w : mergedWidthArray) {
                sharedWidths.add(COSInteger.get(w));
            }
            int sharedFirstChar = mergedFc;
            int sharedLastChar = mergedLc;

            // --- Build shared ToUnicode stream on the canonical wrapper ---
            COSStream sharedToUnicode = null;
            try {
                // The direct rebuild from codeToRealUnicode runs only on the PUA path with at
                // least one real code point. Otherwise the mapping comes from the merged codes and
                // gidToUnicode.
                if (isPuaBias && !codeToRealUnicode.isEmpty()) {
                    new ToUnicodeRebuilder(ctx).rebuildToUnicodeSimpleDirect(ctx.doc, wrappers.get(0), codeToRealUnicode);
                } else {
                    new ToUnicodeRebuilder(ctx).rebuildToUnicodeSimple(ctx.doc, wrappers.get(0), merged.codes, gidToUnicode);
                }
                // Both rebuilders work on the canonical wrapper, and the resulting stream is read
                // back from its /ToUnicode entry. A failure leaves sharedToUnicode null, so the
                // setItem further down is skipped.
                sharedToUnicode = (COSStream) wrappers.get(0).getCOSObject().getDictionaryObject(COSName.TO_UNICODE);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Cross-page merge: ToUnicode rebuild failed", e);
            }

            // --- Mutate the CANONICAL wrapper's dict (in-place) ---
            // Every reference to the canonical COSDictionary sees the new
            // FontFile2 + Widths + ToUnicode + BaseFont.
            COSDictionary canonicalDict = wrappers.get(0).getCOSObject();
            COSDictionary canonicalFd = canonicalDict.getCOSDictionary(COSName.FONT_DESC);
            if (canonicalFd != null) {
                canonicalFd.setItem(COSName.getPDFName("FontFile2"), sharedFontFile);
                // Length1 is set to the size of the subset bytes before they are written into the
                // stream.
                canonicalFd.setLong(COSName.LENGTH1, subsetBytes.length);
                canonicalFd.setName(COSName.FONT_NAME, newName);
            }
            canonicalDict.setName(COSName.BASE_FONT, newName);
            if (sharedWidths != null) {
                canonicalDict.setInt(COSName.FIRST_CHAR, sharedFirstChar);
                canonicalDict.setInt(COSName.LAST_CHAR, sharedLastChar);
                canonicalDict.setItem(COSName.WIDTHS, sharedWidths);
            }
            if (sharedToUnicode != null) {
                canonicalDict.setItem(COSName.TO_UNICODE, sharedToUnicode);
            }
            // --- COS redirection: point all references to non-canonical
            // wrapper dicts at the canonical wrapper's dict ---
            Map<COSBase, COSBase> fontObjRedirect = new IdentityHashMap<>();
            // Starts at index 1: every wrapper except the canonical one maps, by identity, to the
            // canonical dictionary.
            for (int wi = 1; wi < wrappers.size(); wi++) {
                COSDictionary wDict = wrappers.get(wi).getCOSObject();
                fontObjRedirect.put(wDict, canonicalDict);
            }
            if (!fontObjRedirect.isEmpty()) {
                // Walk all pages: Resources/Font + Annots AP (N, R, D) streams
                // + AcroForm default resources. Form XObjects are keyed on
                // stream identity so each is rewritten only once.
                Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
                // The redirected places are each page's resources (with nested Form XObjects), the
                // normal, rollover and down appearances of each annotation including their state
                // subdictionaries, and the AcroForm default resources. One visitedForms set spans
                // all of them.
                for (PDPage page : ctx.doc.getPages()) {
                    PDResources res = page.getResources();
                    if (res != null) {
                        rewriteFontResourceRefs(res.getCOSObject(), fontObjRedirect, visitedForms);
                    }
                    // An exception while reading annotations stops the remaining annotations of
                    // that page only; later pages are still walked.
                    try {
                        for (PDAnnotation annot : page.getAnnotations()) {
                            PDAppearanceDictionary ap = annot.getAppearance();
                            if (ap == null) {
                                continue;
                            }
                            for (PDAppearanceEntry entry : new PDAppearanceEntry[]{
                                    ap.getNormalAppearance(), ap.getRolloverAppearance(), ap.getDownAppearance()}) {
                                if (entry == null) {
                                    continue;
                                }
                                if (entry.isStream()) {
                                    PDAppearanceStream s = entry.getAppearanceStream();
                                    if (s != null && s.getResources() != null) {
                                        rewriteFontResourceRefs(s.getResources().getCOSObject(), fontObjRedirect, visitedForms);
                                    }
                                } else if (entry.isSubDictionary()) {
                                    for (PDAppearanceStream s : entry.getSubDictionary().values()) {
                                        if (s != null && s.getResources() != null) {
                                            rewriteFontResourceRefs(s.getResources().getCOSObject(), fontObjRedirect, visitedForms);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                try {
                    PDAcroForm acroForm = PdfBoxAppearances.acroForm(ctx.doc);
                    if (acroForm != null) {
                        PDResources dr = acroForm.getDefaultResources();
                        if (dr != null) {
                            rewriteFontResourceRefs(dr.getCOSObject(), fontObjRedirect, visitedForms);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // --- Register optimal streams: the shared subset stream and every
            // original wrapper FontFile2 stream ---
            ctx.optimalStreams.add(sharedFontFile);
            // Every original program of the group is registered as well as the shared one.
            for (PDTrueTypeFont w : wrappers) {
                COSStream ff2 = fontToFontFile.get(w);
                if (ff2 != null) {
                    ctx.optimalStreams.add(ff2);
                }
            }

            for (PDTrueTypeFont w : wrappers) {
                COSStream ff2 = fontToFontFile.get(w);
                if (ff2 != null) {
                    ctx.optimalStreams.add(ff2);
                }
            }

            // Sums the original stream length per wrapper, so a program shared by several wrappers
            // is counted once per wrapper. The total is used only for the log line.
            int totalOriginal = wrappers.stream()
                    .mapToInt(w -> {
                        COSStream s = fontToFontFile.get(w);
                        return (s != null) ? (int) s.getLength() : 0;
                    })
                    .sum();
            int finalSubsetLen = subsetBytes.length;
            LOG.fine(() -> String.format(
                    "Cross-page font merge '%s': %d streams (%d B total) → 1 shared stream (%d B)",
                    newName, wrappers.size(), totalOriginal, finalSubsetLen));

        } finally {
            // Closes whichever FontBox font ttf refers to at this point, on every exit after the
            // first successful parse.
            ttf.close();
        }
    }

    /**
     * Verifies that the merged subset draws, for every analysed code of every wrapper of the
     * group, the same outline (compared by contour count and bounding box) as that wrapper's
     * own original font. The merged font is read through a temporary copy of the canonical
     * wrapper's dictionary without ToUnicode.
     */
    private boolean mergedGlyphsMatch(List<PDTrueTypeFont> wrappers, byte[] subsetBytes) {
        try {
            // The COSDictionary copy constructor copies the entries, so the changes to tmpDict and
            // tmpFd leave the canonical dictionary and its descriptor untouched. The subset is
            // attached only to the copy.
            COSDictionary tmpDict = new COSDictionary(wrappers.get(0).getCOSObject());
            COSDictionary fd = tmpDict.getCOSDictionary(COSName.FONT_DESC);
            if (fd == null) {
                return false;
            }
            COSDictionary tmpFd = new COSDictionary(fd);
            // A fresh stream without filters; createRawOutputStream stores the subset bytes as
            // they are.
            COSStream tmpFF2 = new COSStream();
            try (OutputStream out = tmpFF2.createRawOutputStream()) {
                out.write(subsetBytes);
            }
            tmpFd.setItem(COSName.getPDFName("FontFile2"), tmpFF2);
            tmpDict.setItem(COSName.FONT_DESC, tmpFd);
            tmpDict.removeItem(COSName.TO_UNICODE);

            // The temporary font keeps the canonical dictionary's /Encoding entry, so codeToGID
            // here resolves codes through the same encoding as the canonical font.
            PDTrueTypeFont mergedFont = (PDTrueTypeFont) org.apache.pdfbox.pdmodel.font.PDFontFactory
                    .createFont(tmpDict);
            org.apache.fontbox.ttf.GlyphTable mergedGlyf = mergedFont.getTrueTypeFont().getGlyph();

            // Each analysed wrapper is compared against its own original program. Example: code 65
            // maps to GID 36 in a wrapper's program and to GID 2 in the merged font; the two
            // glyphs must have equal contour counts and bounding boxes.
            for (PDTrueTypeFont w : wrappers) {
                // Only codes with analysis data are verified.
                FontGlyphData data = ctx.glyphData(w);
                if (data == null) {
                    continue;
                }
                org.apache.fontbox.ttf.GlyphTable wGlyf = w.getTrueTypeFont().getGlyph();
                for (int code : data.codes) {
                    int oldGid = w.codeToGID(code);
                    if (oldGid <= 0) {
                        continue; // empty gap - nothing to match
                    }
                    org.apache.fontbox.ttf.GlyphData oldGlyph = wGlyf.getGlyph(oldGid);
                    int newGid = mergedFont.codeToGID(code);
                    org.apache.fontbox.ttf.GlyphData newGlyph =
                            newGid > 0 ? mergedGlyf.getGlyph(newGid) : null;
                    // A code that draws something in the original but is missing from the merged
                    // font (newGid 0, so newGlyph is null) fails here, unless the original glyph
                    // is itself empty.
                    if (!sameOutline(oldGlyph, newGlyph)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOG.log(Level.FINE, "Cross-page merge: glyph check failed", e);
            return false; // cannot prove identity -> don't merge this group
        }
    }

    /** Bounding-box equality (null / no-contour glyphs count as empty). */
    private static boolean sameOutline(org.apache.fontbox.ttf.GlyphData a, org.apache.fontbox.ttf.GlyphData b) {
        // Example: a space glyph with zero contours in both fonts matches, while a space in one
        // font and a letter in the other does not. Only the contour count and the four
        // bounding-box values are compared, not the points.
        boolean aEmpty = a == null || a.getNumberOfContours() == 0;
        boolean bEmpty = b == null || b.getNumberOfContours() == 0;
        if (aEmpty || bEmpty) {
            return aEmpty == bEmpty;
        }
        return a.getNumberOfContours() == b.getNumberOfContours()
                && a.getXMinimum() == b.getXMinimum() && a.getYMinimum() == b.getYMinimum()
                && a.getXMaximum() == b.getXMaximum() && a.getYMaximum() == b.getYMaximum();
    }

    /**
     * Builds a merged TTF source by unioning glyph/cmap data from all wrapper
     * fonts in a merge group. Returns the only TTF as it is when there is just one
     * distinct stream, and the first TTF when merging fails or yields no glyphs.
     *
     * @param neededCodes union of all character codes used across the group
     * @return merged TTF bytes, or {@code null} if no stream is readable or a loca table is invalid
     */
    static byte[] buildMergedSourceTtf(
            List<PDTrueTypeFont> wrappers,
            Map<PDTrueTypeFont, COSStream> fontToFontFile,
            Set<Integer> neededCodes) {
        // Collect distinct, readable TTF streams.
        List<byte[]> allBytes = new ArrayList<>();
        // anyBytes holds the first readable program. It is both the single-stream result and the
        // fallback on failure.
        byte[] anyBytes = null;
        // Programs are made distinct by stream identity, in the order in which wrappers first
        // reference them. Their indices in allBytes become the source index wIdx used below.
        Set<COSStream> seenStreams = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PDTrueTypeFont w : wrappers) {
            COSStream ff2 = fontToFontFile.get(w);
            if (ff2 == null || !seenStreams.add(ff2)) {
                continue;
            }
            try {
                byte[] b;
                try (InputStream is = ff2.createInputStream()) {
                    b = is.readAllBytes();
                }
                allBytes.add(b);
                if (anyBytes == null) {
                    anyBytes = b;
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "buildMergedSourceTtf: read error", e);
            }
        }
        if (anyBytes == null) {
            return null;
        }
        // With one readable program there is nothing to combine, so it is returned unchanged.
        if (allBytes.size() == 1) {
            return anyBytes;
        }

        // Parse each TTF's tables and build per-wrapper glyph maps.
        // Tracks which source TTF (wrapper index) each code came from so that
        // composite glyphs can be remapped to correct GIDs.
        try {
            // codeToEntry maps a byte code to {glyph bytes, advance, lsb, source GID, source
            // index}. As a TreeMap it is ordered by code, which fixes the order of the new GIDs
            // later.
            TreeMap<Integer, Object[]> codeToEntry = new TreeMap<>();
            List<Map<Integer, Object[]>> wrapperGidMaps = new ArrayList<>();

            // One gidMap is added per program even when its tables cannot be parsed. This keeps
            // wrapperGidMaps index-aligned with allBytes.
            for (byte[] wBytes : allBytes) {
                var tables = parseTtfTables(wBytes);
                var gidMap = new HashMap<Integer, Object[]>();
                wrapperGidMaps.add(gidMap);
                if (tables == null) {
                    continue;
                }

                byte[] cmapBytes = tables.get("cmap");
                var mac = parseMacRomanCmap(cmapBytes);
                // When a Windows Unicode cmap exists, its Mac Roman (1,0) subtable
                // supplies additional codes.
                int winOff = findCmapSubtableOffset(cmapBytes, 3, 1);
                Map<Integer, Integer> macFallback = winOff >= 0
                        ? parseCmapSubtableAt(cmapBytes, findCmapSubtableOffset(cmapBytes, 1, 0)) : null;
                // A program that lacks the code mapping, glyf, loca, hmtx or maxp contributes no
                // codes, although its empty gidMap stays in place.
                byte[] glyfBytes = tables.get("glyf");
                byte[] locaBytes = tables.get("loca");
                byte[] hmtxBytes = tables.get("hmtx");
                byte[] maxpBytes = tables.get("maxp");
                byte[] headBytes = tables.get("head");
                if (mac == null || glyfBytes == null || locaBytes == null || hmtxBytes == null || maxpBytes == null) {
                    continue;
                }

                // The head field at byte 50 selects short (0) or long (1) loca offsets, and a head
                // shorter than 52 bytes is treated as short. Short entries store offset/2, so a
                // stored 0x0010 means byte 32.
                int numGlyphs = ByteBuffer.wrap(maxpBytes).getShort(4) & 0xFFFF;
                int locaFmt = (headBytes != null && headBytes.length >= 52)
                        ? (int) ByteBuffer.wrap(headBytes).getShort(50)
                        : 0;
                // Reads numGlyphs + 1 offsets. A loca shorter than that throws
                // BufferUnderflowException, which is caught below and returns the first program.
                int[] loca = new int[numGlyphs + 1];
                ByteBuffer lb = ByteBuffer.wrap(locaBytes).order(ByteOrder.BIG_ENDIAN);
                for (int i = 0; i <= numGlyphs; i++) {
                    loca[i] = (locaFmt == 0) ? (lb.getShort() & 0xFFFF) * 2 : lb.getInt();
                }
                // Plausibility check before slicing.
                for (int i = 0; i < numGlyphs; i++) {
                    // Offsets must be non-decreasing and inside glyf, or the slices would be
                    // wrong. Such a program rejects the whole group with null rather than falling
                    // back.
                    if (loca[i] < 0 || loca[i + 1] < loca[i] || loca[i + 1] > glyfBytes.length) {
                        LOG.fine(() -> "buildMergedSourceTtf: loca table points outside the glyf table, group not merged");
                        return null;
                    }
                }

                // Map gid → Object[]{rawGlyfWithHeader, advW, lsb}
                for (int gid = 0; gid < numGlyphs; gid++) {
                    int gStart = loca[gid];
                    int gEnd = loca[gid + 1];
                    // Equal consecutive offsets mean an empty glyph, stored as a zero-length
                    // array. The slice is a copy, and every code that maps to this GID shares that
                    // same array.
                    byte[] glyf = (gEnd > gStart) ? Arrays.copyOfRange(glyfBytes, gStart, gEnd) : new byte[0];
                    int hmtxOff = gid * 4;
                    int adv = 0;
                    int lsb = 0;
                    // Advance and lsb come only from full 4-byte hmtx records; GIDs past the last
                    // record get 0 and 0.
                    if (hmtxOff + 4 <= hmtxBytes.length) {
                        adv = ByteBuffer.wrap(hmtxBytes, hmtxOff, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
                        lsb = ByteBuffer.wrap(hmtxBytes, hmtxOff + 2, 2).order(ByteOrder.BIG_ENDIAN).getShort();
                    }
                    // gidMap holds every GID of this program, not only the mapped ones, so that
                    // composite components reachable from mapped glyphs can be found in pass 2.
                    gidMap.put(gid, new Object[] {glyf, adv, lsb});
                }

                // The first wrapper providing a code wins.
                int wIdx = wrapperGidMaps.size() - 1;
                // Without a Mac Roman cmap the cmap codes are Unicode: map them
                // back to byte codes via the wrappers' ToUnicode.
                boolean hasMacCmap = parseHasMacRomanCmap(tables.get("cmap"));
                Map<Integer, Integer> unicodeToByteCode = Collections.emptyMap();
                if (!hasMacCmap) {
                    unicodeToByteCode = new HashMap<>();
                    // Byte codes are tried from 0 upwards, and putIfAbsent keeps the lowest code
                    // for each code point. For each byte code, the first wrapper with a non-empty
                    // result decides.
                    for (int byteCode = 0; byteCode <= 255; byteCode++) {
                        for (PDTrueTypeFont w : wrappers) {
                            try {
                                String uStr = w.toUnicode(byteCode);
                                if (uStr != null && !uStr.isEmpty()) {
                                    unicodeToByteCode.putIfAbsent(uStr.codePointAt(0), byteCode);
                                    break;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                for (var e : mac.entrySet()) {
                    int code = e.getKey();
                    int gid = e.getValue();
                    // Unicode → byte code remapping
                    if (!hasMacCmap) {
                        Integer remapped = unicodeToByteCode.get(code);
                        if (remapped != null) {
                            code = remapped;
                        } else {
                            continue;
                        }
                    }
                    // Earlier programs win: a code already supplied by a previous program is not
                    // replaced, so glyphs of the first program take precedence.
                    if (codeToEntry.containsKey(code)) {
                        continue;
                    }
                    // GID 0 and GIDs outside this program's glyph count are not usable as entries.
                    if (gid <= 0 || gid >= numGlyphs) {
                        continue;
                    }
                    Object[] gd = gidMap.get(gid);
                    if (gd == null) {
                        continue;
                    }
                    codeToEntry.put(code, new Object[] {gd[0], gd[1], gd[2], gid, wIdx});
                }

                // Add Mac Roman (1,0) codes not yet present; existing entries are never overwritten.
                if (macFallback != null) {
                    // Fallback codes are raw (1,0) byte codes and need no remapping. They only
                    // fill codes that are still missing after the earlier programs and this
                    // program's main mapping.
                    for (var e : macFallback.entrySet()) {
                        int code = e.getKey();
                        int gid = e.getValue();
                        if (codeToEntry.containsKey(code)) {
                            continue;
                        }
                        if (gid <= 0 || gid >= numGlyphs) {
                            continue;
                        }
                        Object[] gd = gidMap.get(gid);
                        if (gd == null) {
                            continue;
                        }
                        codeToEntry.put(code, new Object[] {gd[0], gd[1], gd[2], gid, wIdx});
                    }
                }
            }

            // If no program gave a usable mapping, the first program is returned as it is.
            if (codeToEntry.isEmpty()) {
                return anyBytes;
            }

            // Build new TTF from collected glyphs, with multi-pass composite fixing.
            // Pass 1: collect glyphs per code
            List<Map<Integer, Integer>> srcToNewGid = new ArrayList<>(); // per wrapper: srcGid → newGid
            // Like wrapperGidMaps, srcToNewGid has one map per program index.
            for (int i = 0; i < allBytes.size(); i++) {
                srcToNewGid.add(new LinkedHashMap<>());
            }

            List<Object[]> newGlyphs = new ArrayList<>(); // [glyphBytes, advW, lsb]

            // .notdef (GID 0) from the first source font with a valid glyph 0
            byte[] notdefGlyf = new byte[0];
            int notdefAdv = 0, notdefLsb = 0;
            // Takes GID 0 from the first program whose loca gives it a non-empty slice inside
            // glyf. If none has one, GID 0 is an empty glyph with zero metrics.
            for (byte[] wBytes : allBytes) {
                var wt = parseTtfTables(wBytes);
                if (wt == null) {
                    continue;
                }
                byte[] wGlyf = wt.get("glyf");
                byte[] wLoca = wt.get("loca");
                byte[] wHead = wt.get("head");
                byte[] wHmtx = wt.get("hmtx");
                byte[] wMaxp = wt.get("maxp");
                if (wGlyf == null || wLoca == null || wMaxp == null) {
                    continue;
                }
                int wFmt = (wHead != null && wHead.length >= 52)
                        ? (int) ByteBuffer.wrap(wHead).getShort(50)
                        : 0;
                // Reads the first two loca entries. In short format they are halves; for example,
                // stored values 0 and 0x0022 place glyph 0 at bytes 0..68.
                int g0Start = (wFmt == 0)
                        ? (ByteBuffer.wrap(wLoca).order(ByteOrder.BIG_ENDIAN).getShort(0) & 0xFFFF) * 2
                        : ByteBuffer.wrap(wLoca).order(ByteOrder.BIG_ENDIAN).getInt(0);
                int g0End = (wFmt == 0)
                        ? (ByteBuffer.wrap(wLoca).order(ByteOrder.BIG_ENDIAN).getShort(2) & 0xFFFF) * 2
                        : ByteBuffer.wrap(wLoca).order(ByteOrder.BIG_ENDIAN).getInt(4);
                if (g0End > g0Start && g0End <= wGlyf.length) {
                    notdefGlyf = Arrays.copyOfRange(wGlyf, g0Start, g0End);
                    if (wHmtx != null && wHmtx.length >= 4) {
                        notdefAdv = ByteBuffer.wrap(wHmtx).order(ByteOrder.BIG_ENDIAN).getShort(0) & 0xFFFF;
                        notdefLsb = ByteBuffer.wrap(wHmtx).order(ByteOrder.BIG_ENDIAN).getShort(2);
                    }
                    break;
                }
            }
            // New GID 0 is .notdef, and the glyphs for codes follow from GID 1.
            newGlyphs.add(new Object[] {notdefGlyf, notdefAdv, notdefLsb});

            Map<Integer, Integer> newMac = new LinkedHashMap<>();
            // Ascending codes receive ascending new GIDs. Example: codes 32 and 65 from program 0
            // with source GIDs 3 and 36 become new GIDs 1 and 2, recorded in that program's map as
            // 3 to 1 and 36 to 2.
            for (var e : codeToEntry.entrySet()) {
                int code = e.getKey();
                Object[] entry = e.getValue();
                byte[] rawGlyf = (byte[]) entry[0];
                int adv = (Integer) entry[1];
                int lsb = (Integer) entry[2];
                int srcGid = (Integer) entry[3];
                int wIdx = (Integer) entry[4];
                int newGid = newGlyphs.size();
                newGlyphs.add(new Object[] {rawGlyf, adv, lsb});
                newMac.put(code, newGid);
                srcToNewGid.get(wIdx).put(srcGid, newGid);
            }

            // Pass 2: add source glyphs needed as composite components,
            // repeated until no more are added (composite-of-composite).
            boolean added = true;
            // Glyphs appended in one round lie beyond size and are scanned in the next round, so
            // components of components are pulled in. The loop ends when a round adds nothing.
            while (added) {
                added = false;
                int size = newGlyphs.size();
                for (int ni = 1; ni < size; ni++) {
                    byte[] rawGlyf = (byte[]) newGlyphs.get(ni)[0];
                    if (rawGlyf.length < 2) {
                        continue;
                    }
                    // A numberOfContours of -1 marks a composite glyph. Its component records
                    // start at byte 10, after the contour count and the four bounding-box values.
                    int nc = ByteBuffer.wrap(rawGlyf, 0, 2).order(ByteOrder.BIG_ENDIAN).getShort();
                    if (nc != -1) {
                        continue;
                    }
                    int pos = 10;
                    while (pos + 4 <= rawGlyf.length) {
                        // Each record is flags and glyphIndex (4 bytes), then arguments of 4 bytes
                        // if flag 0x0001 is set or 2 otherwise, then 2, 4 or 8 bytes of scale for
                        // flags 0x0008, 0x0040 or 0x0080.
                        int flags = ByteBuffer.wrap(rawGlyf, pos, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
                        int compSrcGid = ByteBuffer.wrap(rawGlyf, pos + 2, 2)
                                .order(ByteOrder.BIG_ENDIAN)
                                .getShort()
                                & 0xFFFF;
                        pos += 4;
                        pos += (flags & 1) != 0 ? 4 : 2;
                        if ((flags & 0x08) != 0) pos += 2;
                        else if ((flags & 0x40) != 0) pos += 4;
                        else if ((flags & 0x80) != 0) pos += 8;
                        // The owning program is the one whose map has ni as a value. The component
                        // is looked up among that program's glyphs and is added at most once per
                        // program.
                        for (int wIdx = 0; wIdx < allBytes.size(); wIdx++) {
                            Map<Integer, Integer> s2n = srcToNewGid.get(wIdx);
                            if (!s2n.containsValue(ni)) {
                                continue;
                            }
                            Map<Integer, Object[]> gidMap = wrapperGidMaps.get(wIdx);
                            Object[] compData = gidMap.get(compSrcGid);
                            if (compData == null || s2n.containsKey(compSrcGid)) {
                                continue;
                            }
                            int compNewGid = newGlyphs.size();
                            newGlyphs.add(new Object[] {compData[0], compData[1], compData[2]});
                            s2n.put(compSrcGid, compNewGid);
                            added = true;
                            break;
                        }
                    }
                }
            }

            // Pass 3: fix composite component GIDs in all new glyphs.
            for (int ni = 1; ni < newGlyphs.size(); ni++) {
                byte[] rawGlyf = (byte[]) newGlyphs.get(ni)[0];
                if (rawGlyf.length < 2) {
                    continue;
                }
                int nc = ByteBuffer.wrap(rawGlyf, 0, 2).order(ByteOrder.BIG_ENDIAN).getShort();
                if (nc != -1) {
                    continue;
                }
                Map<Integer, Integer> srcMap = null;
                for (int wIdx = 0; wIdx < allBytes.size(); wIdx++) {
                    if (srcToNewGid.get(wIdx).containsValue(ni)) {
                        srcMap = srcToNewGid.get(wIdx);
                        break;
                    }
                }
                if (srcMap == null) {
                    continue;
                }
                // Patches a copy, since the same byte array may still be shared with gidMap
                // entries and with other new GIDs reached from the same source glyph.
                byte[] patched = rawGlyf.clone();
                int pos = 10;
                while (pos + 4 <= patched.length) {
                    int flags = ByteBuffer.wrap(patched, pos, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
                    int compSrcGid = ByteBuffer.wrap(patched, pos + 2, 2)
                            .order(ByteOrder.BIG_ENDIAN)
                            .getShort()
                            & 0xFFFF;
                    // Component indices are rewritten big-endian to their new GIDs, and an index
                    // without a mapping keeps its source value. Flag 0x0020 marks that more
                    // components follow, so its absence ends the walk.
                    Integer compNewGid = srcMap.get(compSrcGid);
                    if (compNewGid != null) {
                        patched[pos + 2] = (byte) ((compNewGid >> 8) & 0xFF);
                        patched[pos + 3] = (byte) (compNewGid & 0xFF);
                    }
                    pos += 4;
                    pos += (flags & 1) != 0 ? 4 : 2;
                    if ((flags & 0x08) != 0) pos += 2;
                    else if ((flags & 0x40) != 0) pos += 4;
                    else if ((flags & 0x80) != 0) pos += 8;
                    if ((flags & 0x20) == 0) {
                        break;
                    }
                }
                // Metrics are carried over unchanged; only the glyph bytes are replaced by the
                // patched copy.
                newGlyphs.set(ni, new Object[] {patched, newGlyphs.get(ni)[1], newGlyphs.get(ni)[2]});
            }

            // Build glyf, hmtx, loca
            ByteArrayOutputStream newGlyfStream = new ByteArrayOutputStream();
            ByteArrayOutputStream newHmtx = new ByteArrayOutputStream();
            List<Integer> newLoca = new ArrayList<>();
            newLoca.add(0);
            int curOffset = 0;

            // Each glyph is padded with zeros to a 4-byte boundary; for example, a 13-byte glyph
            // gets 3 bytes. loca receives the start of each glyph and finally the end offset,
            // giving totalGlyphs + 1 entries.
            for (int ni = 0; ni < newGlyphs.size(); ni++) {
                byte[] g = (byte[]) newGlyphs.get(ni)[0];
                int adv = (Integer) newGlyphs.get(ni)[1];
                int lsb = (Integer) newGlyphs.get(ni)[2];
                if (ni > 0) {
                    newLoca.add(curOffset);
                }
                newGlyfStream.write(g);
                int pad = (4 - (g.length % 4)) % 4;
                for (int p = 0; p < pad; p++) {
                    newGlyfStream.write(0);
                }
                curOffset += g.length + pad;
                // Writes one full longHorMetric per glyph, which is why hhea's numberOfHMetrics is
                // set to totalGlyphs below.
                newHmtx.write((adv >> 8) & 0xFF);
                newHmtx.write(adv & 0xFF);
                newHmtx.write((lsb >> 8) & 0xFF);
                newHmtx.write(lsb & 0xFF);
            }
            newLoca.add(curOffset);

            int totalGlyphs = newGlyphs.size();
            // Short loca stores offset/2 in 16 bits, so it reaches at most 0xFFFF * 2 = 0x1FFFE,
            // and beyond that the long format is used. Padding keeps every offset even, so halving
            // loses nothing.
            boolean locaLong = curOffset > 0x1FFFE;

            var firstTables = parseTtfTables(allBytes.get(0));
            if (firstTables == null) {
                return anyBytes;
            }

            // Starts from the first program's maxp with numGlyphs at byte 4 replaced. A table of
            // at least 32 bytes also has each listed limit raised to the largest value among the
            // programs.
            byte[] newMaxp = firstTables.get("maxp").clone();
            ByteBuffer.wrap(newMaxp).putShort(4, (short) totalGlyphs);
            // Raise the maxp limits (points, contours, composite, hinting and
            // component maxima) to the maximum across all source fonts.
            if (newMaxp.length >= 32) {
                ByteBuffer mp = ByteBuffer.wrap(newMaxp).order(ByteOrder.BIG_ENDIAN);
                int[] maxpLimitOffsets = {6, 8, 10, 12, 16, 18, 20, 22, 24, 26, 28, 30};
                for (byte[] wBytes : allBytes) {
                    var wt = parseTtfTables(wBytes);
                    if (wt == null) {
                        continue;
                    }
                    byte[] wMaxp = wt.get("maxp");
                    if (wMaxp == null || wMaxp.length < 32) {
                        continue;
                    }
                    ByteBuffer wm = ByteBuffer.wrap(wMaxp).order(ByteOrder.BIG_ENDIAN);
                    // Each limit is compared as an unsigned 16-bit value and is only ever raised,
                    // never lowered.
                    for (int off : maxpLimitOffsets) {
                        int cur = mp.getShort(off) & 0xFFFF;
                        int src = wm.getShort(off) & 0xFFFF;
                        if (src > cur) {
                            mp.putShort(off, (short) src);
                        }
                    }
                }
            }

            ByteBuffer newLocaBuf;
            if (locaLong) {
                newLocaBuf = ByteBuffer.allocate((totalGlyphs + 1) * 4).order(ByteOrder.BIG_ENDIAN);
                for (int v : newLoca) {
                    newLocaBuf.putInt(v);
                }
            } else {
                newLocaBuf = ByteBuffer.allocate((totalGlyphs + 1) * 2).order(ByteOrder.BIG_ENDIAN);
                for (int v : newLoca) {
                    // Example: offset 136 is stored as 68.
                    newLocaBuf.putShort((short) (v / 2 & 0xFFFF));
                }
            }

            // The new cmap holds only a (1,0) format 4 subtable that maps byte codes to the new
            // GIDs.
            byte[] newCmap = buildMacRomanCmap4(newMac);

            var newTables = new LinkedHashMap<String, byte[]>();
            // These tables are taken unchanged from the first program; the glyph-dependent tables
            // were built above.
            for (String tag : new String[] {"cvt ", "fpgm", "OS/2", "post", "prep"}) {
                byte[] t = firstTables.get(tag);
                if (t != null) {
                    newTables.put(tag, t);
                }
            }
            // name: build new merged name table
            String psName = wrappers.get(0).getName();
            if (psName == null) {
                psName = "UnknownFont";
            }
            byte[] newName = TtfManipulationHelpers.buildNameTable(psName);
            if (newName != null) {
                newTables.put("name", newName);
            } else if (firstTables.get("name") != null) {
                newTables.put("name", firstTables.get("name"));
            }
            byte[] newHead = (firstTables.get("head") != null)
                    ? firstTables.get("head").clone()
                    : null;
            if (newHead != null && newHead.length >= 52) {
                // The loca format field is set to match the short or long loca chosen above.
                ByteBuffer.wrap(newHead).putShort(50, (short) (locaLong ? 1 : 0));
            }
            if (newHead != null) {
                newTables.put("head", newHead);
            }
            byte[] newHhea = (firstTables.get("hhea") != null)
                    ? firstTables.get("hhea").clone()
                    : null;
            if (newHhea != null && newHhea.length >= 36) {
                ByteBuffer.wrap(newHhea).putShort(34, (short) totalGlyphs); // numberOfHMetrics
            }
            if (newHhea != null) {
                newTables.put("hhea", newHhea);
            }
            newTables.put("cmap", newCmap);
            newTables.put("glyf", newGlyfStream.toByteArray());
            newTables.put("hmtx", newHmtx.toByteArray());
            newTables.put("loca", newLocaBuf.array());
            newTables.put("maxp", newMaxp);

            byte[] result = TtfManipulationHelpers.assembleTtf(newTables);
            int resLen = result.length;
            int nG = totalGlyphs;
            LOG.fine(() -> "buildMergedSourceTtf: new TTF=" + resLen + "B " + nG + " glyphs from " + allBytes.size()
                    + " wrappers");
            return result;
        } catch (Exception e) {
            // Any other parse or build failure falls back to the first program rather than
            // aborting the group.
            LOG.log(Level.FINE, "buildMergedSourceTtf: failed, using first TTF", e);
            return anyBytes;
        }
    }

    // ------------------------------------------------------------------
    // TTF parsing helpers (used by buildMergedSourceTtf)
    // ------------------------------------------------------------------

    /** Returns a Map of tag → raw bytes for all TTF tables, or {@code null}. */
    static Map<String, byte[]> parseTtfTables(byte[] data) {
        // Needs at least the 12-byte offset table. Each following 16-byte record holds a tag, a
        // checksum, an offset and a length; tables whose range lies outside data are left out. A
        // header claiming more records than data holds makes the buffer read throw
        // BufferUnderflowException.
        if (data.length < 12) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.position(4); // skip version tag
        int numTables = buf.getShort() & 0xFFFF;
        buf.position(12); // skip searchRange/entrySelector/rangeShift
        Map<String, byte[]> tables = new LinkedHashMap<>();
        for (int i = 0; i < numTables; i++) {
            byte[] tagBytes = new byte[4];
            buf.get(tagBytes);
            // ISO-8859-1 keeps each tag byte as one char, so tags such as "cvt " keep their
            // trailing space and match the lookups elsewhere.
            String tag = new String(tagBytes, java.nio.charset.StandardCharsets.ISO_8859_1);
            buf.getInt(); // checkSum
            int offset = buf.getInt();
            int length = buf.getInt();
            if (offset >= 0 && offset + length <= data.length) {
                tables.put(tag, Arrays.copyOfRange(data, offset, offset + length));
            }
        }
        return tables;
    }

    /**
     * Returns {@code true} if the cmap has a Macintosh Roman (1,0) subtable
     * and no Windows Unicode (3,1) subtable.
     */
    static boolean parseHasMacRomanCmap(byte[] cmapData) {
        // Example: (1,0) together with (3,1) gives false, (1,0) alone gives true, and neither
        // gives false.
        return findCmapSubtableOffset(cmapData, 3, 1) < 0 && findCmapSubtableOffset(cmapData, 1, 0) >= 0;
    }

    /**
     * Offset of the cmap subtable with the exact (platformId, encodingId)
     * record in a cmap table, or -1.
     */
    static int findCmapSubtableOffset(byte[] cmapData, int wantPlat, int wantEnc) {
        if (cmapData == null || cmapData.length < 4) {
            return -1;
        }
        ByteBuffer buf = ByteBuffer.wrap(cmapData).order(ByteOrder.BIG_ENDIAN);
        // Records are 8 bytes long, starting at byte 4, and the first exact match wins; the
        // returned offset is relative to the start of the cmap table. A record count larger than
        // the data stops the scan at the last whole record.
        int numTables = buf.getShort(2) & 0xFFFF;
        for (int i = 0; i < numTables; i++) {
            int base = 4 + i * 8;
            if (base + 8 > cmapData.length) {
                break;
            }
            int plat = buf.getShort(base) & 0xFFFF;
            int enc = buf.getShort(base + 2) & 0xFFFF;
            if (plat == wantPlat && enc == wantEnc) {
                // The uint32 offset is read as a signed int.
                return buf.getInt(base + 4);
            }
        }
        return -1;
    }

    /** Parses a cmap table into a code→GID map, preferring the Windows Unicode (3,1)
     * subtable over Mac Roman (1,0), or {@code null} if neither exists. */
    static Map<Integer, Integer> parseMacRomanCmap(byte[] cmapData) {
        // The (3,1) subtable is preferred, so the returned keys are Unicode values when it exists
        // and byte codes only otherwise.
        int off = findCmapSubtableOffset(cmapData, 3, 1);
        if (off < 0) {
            off = findCmapSubtableOffset(cmapData, 1, 0);
        }
        if (off < 0) {
            return null;
        }
        return parseCmapSubtableAt(cmapData, off);
    }

    /** Parses the cmap subtable at the given offset (formats 0, 4 and 6), or {@code null}. */
    static Map<Integer, Integer> parseCmapSubtableAt(byte[] cmapData, int subtableOffset) {
        if (cmapData == null || subtableOffset < 0 || subtableOffset + 2 > cmapData.length) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(cmapData).order(ByteOrder.BIG_ENDIAN);
        // Keys are character codes or code points, and values are nonzero GIDs; entries with GID 0
        // are left out.
        int format = buf.getShort(subtableOffset) & 0xFFFF;
        var result = new LinkedHashMap<Integer, Integer>();
        if (format == 0) {
            // Format 0 has a 6-byte header followed by 256 one-byte GIDs.
            if (subtableOffset + 6 + 256 > cmapData.length) {
                return null;
            }
            for (int code = 0; code < 256; code++) {
                int gid = cmapData[subtableOffset + 6 + code] & 0xFF;
                if (gid > 0) {
                    result.put(code, gid);
                }
            }
            return result;
        }
        if (format == 6) {
            // Trimmed table mapping: firstCode@6, entryCount@8,
            // then entryCount uint16 GIDs sequentially from firstCode@10.
            if (subtableOffset + 10 > cmapData.length) {
                return null;
            }
            ByteBuffer f6 = ByteBuffer.wrap(cmapData).order(ByteOrder.BIG_ENDIAN);
            int firstCode = f6.getShort(subtableOffset + 6) & 0xFFFF;
            int entryCount = f6.getShort(subtableOffset + 8) & 0xFFFF;
            // Example: firstCode 32 with entries [3, 0, 5] gives 32 to 3 and 34 to 5.
            for (int i = 0; i < entryCount; i++) {
                int off = subtableOffset + 10 + i * 2;
                if (off + 2 > cmapData.length) {
                    break;
                }
                int gid = f6.getShort(off) & 0xFFFF;
                if (gid > 0) {
                    result.put(firstCode + i, gid);
                }
            }
            return result;
        }
        if (format != 4) {
            return null;
        }
        // The format 4 header holds format, length, language, segCountX2, searchRange,
        // entrySelector and rangeShift, 14 bytes in all, and segCountX2 is halved to the segment
        // count. A truncated table makes these relative reads throw BufferUnderflowException.
        buf.position(subtableOffset);
        buf.getShort();
        buf.getShort();
        buf.getShort(); // format, length, language
        int segCount = (buf.getShort() & 0xFFFF) / 2;
        buf.getShort();
        buf.getShort();
        buf.getShort(); // searchRange etc.
        int[] endCounts = new int[segCount],
                startCounts = new int[segCount],
                idDeltas = new int[segCount],
                idRangeOffs = new int[segCount];
        for (int i = 0; i < segCount; i++) {
            endCounts[i] = buf.getShort() & 0xFFFF;
        }
        buf.getShort(); // reservedPad
        for (int i = 0; i < segCount; i++) {
            startCounts[i] = buf.getShort() & 0xFFFF;
        }
        for (int i = 0; i < segCount; i++) {
            idDeltas[i] = buf.getShort(); // signed
        }
        // idRangeOffset values are byte distances measured from the position of their own entry,
        // so this base position is kept for the lookup below.
        int idRangeOffsBase = buf.position();
        for (int i = 0; i < segCount; i++) {
            idRangeOffs[i] = buf.getShort() & 0xFFFF;
        }
        for (int s = 0; s < segCount; s++) {
            // A start of 0xFFFF marks the required final segment, and parsing stops there.
            if (startCounts[s] == 0xFFFF) {
                break;
            }
            for (int cp = startCounts[s]; cp <= endCounts[s]; cp++) {
                int gid;
                if (idRangeOffs[s] == 0) {
                    // Delta arithmetic is modulo 65536. Example: code 65 with idDelta -62 gives
                    // GID 3.
                    gid = (cp + idDeltas[s]) & 0xFFFF;
                } else {
                    // Example: segment 1 with idRangeOffset 4, looking up code start + 2, reads
                    // the uint16 at base + 2 + 4 + 4. A nonzero value from that array then gets
                    // idDelta added.
                    int idxOffset = idRangeOffsBase + s * 2 + idRangeOffs[s] + (cp - startCounts[s]) * 2;
                    // A lookup past the end of the cmap table skips just that code.
                    if (idxOffset + 2 > cmapData.length) {
                        continue;
                    }
                    gid = ByteBuffer.wrap(cmapData, idxOffset, 2)
                                    .order(ByteOrder.BIG_ENDIAN)
                                    .getShort()
                            & 0xFFFF;
                    if (gid != 0) {
                        gid = (gid + idDeltas[s]) & 0xFFFF;
                    }
                }
                if (gid > 0) {
                    result.put(cp, gid);
                }
            }
        }
        return result;
    }

    /** Builds a minimal cmap table (Mac Roman, format 4) from a code→GID map. */
    static byte[] buildMacRomanCmap4(Map<Integer, Integer> codeToGid) {
        byte[] subtable = buildCmap4Subtable(codeToGid);
        // The header is version, table count and one 8-byte encoding record, 12 bytes in all, so
        // the subtable offset is 12.
        int headerSize = 12;
        ByteBuffer table = ByteBuffer.allocate(headerSize + subtable.length).order(ByteOrder.BIG_ENDIAN);
        table.putShort((short) 0); // version
        table.putShort((short) 1); // numTables
        // encoding record: platform=Mac(1), enc=Roman(0), offset
        table.putShort((short) 1);
        table.putShort((short) 0);
        table.putInt(headerSize);
        table.put(subtable);
        return table.array();
    }

    /** Builds a minimal cmap format-4 subtable from a code→GID map. */
    static byte[] buildCmap4Subtable(Map<Integer, Integer> codeToGid) {
        // Codes are sorted so that runs can be detected in a single pass.
        int[] codes = codeToGid.keySet().stream()
                .mapToInt(Integer::intValue)
                .sorted()
                .toArray();
        // Build segments: consecutive codes with fixed linear offset → one segment
        List<int[]> segs = new ArrayList<>(); // [startCode, endCode, idDelta]
        if (codes.length > 0) {
            // A run of consecutive codes with the same gid - code difference becomes one segment
            // with that idDelta. Example: 65 to 3, 66 to 4 and 67 to 5 share delta -62 and form
            // [65, 67, -62]; 70 to 9 has delta -61 and starts a new segment.
            int cs = codes[0], ce = codes[0], cd = codeToGid.get(codes[0]) - codes[0];
            for (int i = 1; i < codes.length; i++) {
                int c = codes[i];
                int d = codeToGid.get(c) - c;
                if (c == ce + 1 && d == cd) {
                    ce = c;
                } else {
                    segs.add(new int[] {cs, ce, cd});
                    cs = c;
                    ce = c;
                    cd = d;
                }
            }
            segs.add(new int[] {cs, ce, cd});
        }
        // The 16-bit length field holds at most (0xFFFF - 16) / 8 segments, so segments beyond that
        // are dropped, highest codepoints first.
        while (segs.size() + 1 > (0xFFFF - 16) / 8) {
            // (0xFFFF - 16) / 8 is 8189, so at most 8188 data segments remain, plus the sentinel.
            // The resulting length of 16 + 8 × 8189 = 65528 still fits in 16 bits.
            segs.remove(segs.size() - 1);
        }
        // The sentinel's delta of 1 maps 0xFFFF to GID 0 modulo 65536.
        segs.add(new int[] {0xFFFF, 0xFFFF, 1}); // required sentinel

        int sc = segs.size();
        // searchRange is 2 × the largest power of two not above the segment count, entrySelector
        // is log2 of that power, and rangeShift is the rest. Example: 3 segments give 4, 1 and 2.
        int sr = 2 * Integer.highestOneBit(sc);
        int es = 31 - Integer.numberOfLeadingZeros(sr / 2);
        int rs = 2 * sc - sr;

        // Variable-length arrays: se, ss, id, ir
        ByteBuffer body = ByteBuffer.allocate(8 + sc * 8 + 2).order(ByteOrder.BIG_ENDIAN);
        body.putShort((short) (sc * 2));
        body.putShort((short) sr);
        body.putShort((short) es);
        body.putShort((short) rs);
        for (int[] seg : segs) {
            body.putShort((short) seg[1]); // se
        }
        body.putShort((short) 0); // reservedPad
        for (int[] seg : segs) {
            body.putShort((short) seg[0]); // ss
        }
        for (int[] seg : segs) {
            body.putShort((short) (seg[2] & 0xFFFF)); // id
        }
        // Every idRangeOffset is 0, so each GID comes from code + idDelta alone.
        for (int i = 0; i < sc; i++) {
            body.putShort((short) 0); // ir
        }

        // The subtable length adds the 6 bytes of format, length and language to the body.
        int subLen = 6 + body.position();
        ByteBuffer sub = ByteBuffer.allocate(subLen).order(ByteOrder.BIG_ENDIAN);
        sub.putShort((short) 4); // format
        sub.putShort((short) subLen);
        sub.putShort((short) 0); // language
        sub.put(body.array(), 0, body.position());
        return sub.array();
    }

}
