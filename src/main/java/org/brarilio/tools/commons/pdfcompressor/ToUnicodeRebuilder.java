package org.brarilio.tools.commons.pdfcompressor;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Rebuild ToUnicode CMaps per subsetted font after remapping.
 * <p>
 * For each subset the builder maps: code → old-GID → unicode. Entries from
 * the original ToUnicode CMap take priority. Codes without a source unicode
 * are omitted.
 */
final class ToUnicodeRebuilder {

    private static final Logger LOG =
            Logger.getLogger(ToUnicodeRebuilder.class.getName());

    private final CompressionContext ctx;

    ToUnicodeRebuilder(CompressionContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Write the bfchar/bfrange sections for a list of (code, unicode) mappings.
     * Shared helper used by composite and simple ToUnicode rebuild methods.
     */
    private static void writeCmapEntries(StringBuilder sb,
                                         List<int[]> mappings, int codeWidth) {
        // The code width picks the hex digits for source codes: two bytes for composite fonts, one
        // byte for simple fonts. Destination unicodes are always written with at least four hex
        // digits.
        String codeFmt = (codeWidth == 2) ? "%04X" : "%02X";

        // Pre-scan: optimize consecutive code+unicode into bfrange entries.
        // Ranges require all code points in range to be BMP (≤ 0xFFFF) because
        // a 4-digit hex destination cannot represent a 6-digit supplementary codepoint.
        List<int[]> rangeEntries = new ArrayList<>();
        // Entries are split into range and single lists before writing, so every range block comes
        // before every char block, whatever order the input had.
        List<int[]> charEntries = new ArrayList<>();
        int i = 0;
        while (i < mappings.size()) {
            int[] cur = mappings.get(i);
            int code = cur[0];
            int cp = cur[1];
            // Non-BMP entries always go to bfchar (surrogate pair in hex string)
            if (cp > 0xFFFF) {
                charEntries.add(cur);
                i++;
                continue;
            }
            // Try to extend a contiguous BMP range
            int runEnd = i;
            while (runEnd + 1 < mappings.size()) {
                int[] next = mappings.get(runEnd + 1);
                // A run grows only while both code and unicode rise by exactly one, the unicode
                // stays in the BMP and neither crosses a low-byte boundary. Example:
                // (0x41→0x61),(0x42→0x62),(0x43→0x63) becomes one range
                // <0041> <0043> <0061>; a gap in either column ends the run.
                if (next[0] == mappings.get(runEnd)[0] + 1
                        && next[1] == mappings.get(runEnd)[1] + 1
                        && next[1] <= 0xFFFF
                        && (next[0] & 0xFF) != 0
                        && (next[1] & 0xFF) != 0) {
                    runEnd++;
                } else {
                    break;
                }
            }
            // A run of one mapping is written as bfchar, so a range always covers at least two
            // codes.
            if (runEnd > i) {
                // Emit range: startCode–endCode → startUnicode
                rangeEntries.add(new int[]{code, mappings.get(runEnd)[0], cp});
                i = runEnd + 1;
            } else {
                // Emit single entry (may be BMP or supplementary)
                charEntries.add(cur);
                i++;
            }
        }

        // Write bfrange blocks (max 100 entries per block per CMap spec)
        for (int j = 0; j < rangeEntries.size(); j += 100) {
            List<int[]> chunk = rangeEntries.subList(j,
                    Math.min(j + 100, rangeEntries.size()));
            sb.append(chunk.size()).append(" beginbfrange\n");
            // Input must be sorted by code for runs to be found; callers sort or use a TreeMap
            // before calling.
            for (int[] r : chunk) {
                sb.append(String.format("<" + codeFmt + "> <" + codeFmt + "> <%04X>\n",
                        r[0], r[1], r[2]));
            }
            sb.append("endbfrange\n");
        }

        // Write bfchar blocks (max 100 entries per block per CMap spec)
        for (int j = 0; j < charEntries.size(); j += 100) {
            List<int[]> chunk = charEntries.subList(j,
                    Math.min(j + 100, charEntries.size()));
            sb.append(chunk.size()).append(" beginbfchar\n");
            for (int[] c : chunk) {
                int cp = c[1];
                if (cp <= 0xFFFF) {
                    sb.append(String.format("<" + codeFmt + "> <%04X>\n", c[0], cp));
                } else {
                    // Supplementary codepoint → UTF-16 surrogate pair
                    int u = cp - 0x10000;
                    // Surrogate split example: 0x1F600 gives u = 0xF600, high = 0xD83D, low =
                    // 0xDE00, written as <D83DDE00>.
                    int high = 0xD800 + (u >> 10);
                    int low = 0xDC00 + (u & 0x3FF);
                    sb.append(String.format("<" + codeFmt + "> <%04X%04X>\n",
                            c[0], high, low));
                }
            }
            sb.append("endbfchar\n");
        }
    }

    /**
     * Rebuild ToUnicode for a composite (Type0) subset font.
     *
     * @param font                the PDFont that was subset
     * @param codes               existing used character codes
     * @param oldGidToUnicode     old-GID → unicode
     * @param codeToOldGid        char-code → old-GID
     * @param existingToUnicodeBase COSBase of the original ToUnicode CMap, or null
     */
    void rebuildToUnicode(PDDocument doc, PDType0Font font,
                          Set<Integer> codes,
                          Map<Integer, Integer> oldGidToUnicode,
                          Map<Integer, Integer> codeToOldGid,
                          COSBase existingToUnicodeBase) {
        try {
            // 1. Parse original ToUnicode to get code→unicode truth
            Map<Integer, Integer> existingMappings = new LinkedHashMap<>();
            if (existingToUnicodeBase instanceof COSStream) {
                COSStream existingStream = (COSStream) existingToUnicodeBase;
                try (InputStream is = existingStream.createInputStream()) {
                    String text = new String(is.readAllBytes(),
                            StandardCharsets.US_ASCII);
                    FontSubsetSupport.parseToUnicodeCMap(text, existingMappings);
                } catch (Exception ignored) {
                    // Corrupt ToUnicode — fall through to rebuild from scratch
                }
            }

            // 2. Build code→unicode for every used code
            //    Priority: existing CMap entry; fallback: old-GID→unicode via codeToOldGid.
            List<int[]> mappings = new ArrayList<>();
            Set<Integer> addedCodes = new HashSet<>(); // codes already covered
            for (int code : codes) {
                // A code from the original CMap wins over the GID lookup; the fallback is used
                // only when the CMap has no entry for the code.
                Integer cp = existingMappings.get(code);
                if (cp == null) {
                    // Fallback: code→old-GID→unicode
                    Integer oldGid = codeToOldGid.get(code);
                    if (oldGid != null) {
                        cp = oldGidToUnicode.get(oldGid);
                    }
                }
                // Codes with no unicode from either source are left out of the new CMap.
                if (cp != null) {
                    mappings.add(new int[]{code, cp});
                    addedCodes.add(code);
                }
            }
            // Include existing ToUnicode entries for codes NOT in the current text
            for (Map.Entry<Integer, Integer> e : existingMappings.entrySet()) {
                if (!addedCodes.contains(e.getKey()))
                    mappings.add(new int[]{e.getKey(), e.getValue()});
            }
            // Sorting by code is required so consecutive codes sit next to each other and can
            // merge into ranges.
            mappings.sort((a, b) -> Integer.compare(a[0], b[0]));

            // With no mappings the font keeps its current ToUnicode entry untouched.
            if (mappings.isEmpty()) return;

            // 3. Generate the CMap PostScript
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
            sb.append("1 begincodespacerange\n");
            // The two-byte codespace matches the four-digit codes written for composite fonts.
            sb.append("<0000> <FFFF>\n");
            sb.append("endcodespacerange\n");
            writeCmapEntries(sb, mappings, 2);
            sb.append("endcmap\n");
            sb.append("CMapName currentdict /CMap defineresource pop\n");
            sb.append("end\nend\n");

            // 4. Write into a new COSStream
            byte[] cmapBytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            // The CMap text is stored Flate-compressed.
            try (OutputStream os = toUnicodeStream.createOutputStream(
                    COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            // The new stream is registered for later stream handling only when that collection
            // exists.
            if (ctx.optimalStreams != null) ctx.optimalStreams.add(toUnicodeStream);

            // The font's ToUnicode is replaced only after the stream was written successfully; any
            // earlier exception leaves the old entry in place.
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);

        } catch (Exception e) {
            // Non-fatal — ToUnicode rebuild failure does not break the document
            LOG.log(Level.FINE,
                    "ToUnicode rebuild failed for '" + font.getName() + "'", e);
        }
    }

    /**
     * Rebuild ToUnicode for a simple TrueType font after subsetting.
     * Simple fonts use single-byte codes (0–255).
     *
     * @param font            the subset TrueType font
     * @param usedCodes       single-byte char codes present in the page text
     * @param gidToUnicode    GID → unicode
     */
    void rebuildToUnicodeSimple(PDDocument doc, PDTrueTypeFont font,
                                Set<Integer> usedCodes,
                                Map<Integer, Integer> gidToUnicode) {
        try {
            // If Encoding is WinAnsi/MacRoman, derive unicode via glyph name;
            // otherwise resolve it via code → GID.
            COSDictionary fontDict = font.getCOSObject();
            String encName = fontDict.getNameAsString(COSName.ENCODING);
            // Only a name-valued Encoding counts here; an encoding dictionary goes to the code →
            // GID branch.
            boolean isStdEnc = "WinAnsiEncoding".equals(encName)
                    || "MacRomanEncoding".equals(encName)
                    || "MacOSRomanEncoding".equals(encName);

            List<int[]> mappings = new ArrayList<>();
            if (isStdEnc) {
                // Use encoding to get glyph names for codes 32–255.
                Encoding enc = Encoding.getInstance(
                        encName.equals("WinAnsiEncoding")
                                ? COSName.WIN_ANSI_ENCODING
                                : COSName.MAC_ROMAN_ENCODING);
                // For standard encodings every named code from 32 to 255 is mapped, even codes
                // unused in the text, and mappings come out already sorted by code.
                for (int code = 32; code <= 255; code++) {
                    String glyphName = (enc != null) ? enc.getName(code) : null;
                    if (glyphName != null && !".notdef".equals(glyphName)) {
                        String unicodeStr = GlyphList.getAdobeGlyphList()
                                .toUnicode(glyphName);
                        if (unicodeStr != null && !unicodeStr.isEmpty()) {
                            // Only the first codepoint of a glyph name's unicode string is kept,
                            // so a name that maps to several characters loses the rest.
                            int unicode = unicodeStr.codePointAt(0);
                            mappings.add(new int[]{code, unicode});
                        }
                    }
                }
                // Also add any usedCodes not already covered
                Set<Integer> covered = new HashSet<>();
                for (int[] m : mappings) covered.add(m[0]);
                for (int code : usedCodes) {
                    if (covered.contains(code)) continue;
                    int gid;
                    // A code whose GID lookup throws is skipped rather than failing the whole
                    // rebuild.
                    try { gid = font.codeToGID(code); } catch (Exception e) { continue; }
                    Integer cp = gidToUnicode.get(gid);
                    if (cp != null) mappings.add(new int[]{code, cp});
                }
            } else {
                // Other encodings: code → GID → unicode
                for (int code : usedCodes) {
                    int gid;
                    try {
                        gid = font.codeToGID(code);
                    } catch (Exception e) {
                        continue;
                    }
                    Integer cp = gidToUnicode.get(gid);
                    if (cp != null) mappings.add(new int[]{code, cp});
                }
            }
            // With no mappings the existing ToUnicode stays in place.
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
            sb.append("1 begincodespacerange\n");
            // One-byte codespace matching the two-digit codes written for simple fonts.
            sb.append("<00> <FF>\n");
            sb.append("endcodespacerange\n");
            writeCmapEntries(sb, mappings, 1);
            sb.append("endcmap\n");
            sb.append("CMapName currentdict /CMap defineresource pop\n");
            sb.append("end\nend\n");

            byte[] cmapBytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            try (OutputStream os = toUnicodeStream.createOutputStream(
                    COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            if (ctx.optimalStreams != null) ctx.optimalStreams.add(toUnicodeStream);

            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);

        } catch (Exception e) {
            LOG.log(Level.FINE,
                    "ToUnicode rebuild (simple font) failed for '"
                            + font.getName() + "'", e);
        }
    }

    /**
     * Rebuild ToUnicode for a simple font from a direct charCode (0–255) →
     * codepoint mapping, emitted as bfchar / bfrange entries.
     */
    void rebuildToUnicodeSimpleDirect(PDDocument doc, PDFont font,
                                               Map<Integer, Integer> codeToUnicode) {
        try {
            List<int[]> mappings = new ArrayList<>();
            // Copying into a TreeMap sorts by code, which is needed for the range merging.
            new TreeMap<>(codeToUnicode).forEach((code, cp) ->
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

            byte[] cmapBytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            COSStream toUnicodeStream = doc.getDocument().createCOSStream();
            try (OutputStream os = toUnicodeStream.createOutputStream(
                    COSName.FLATE_DECODE)) {
                os.write(cmapBytes);
            }
            if (ctx.optimalStreams != null) ctx.optimalStreams.add(toUnicodeStream);
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicodeStream);
        } catch (Exception e) {
            LOG.log(Level.FINE,
                    "ToUnicode direct rebuild failed for '" + font.getName() + "'", e);
        }
    }
}
