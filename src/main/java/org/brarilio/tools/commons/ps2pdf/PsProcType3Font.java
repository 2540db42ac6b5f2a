/*
 * Builds a PDF Type 3 font over one dictionary. The constructor fills the fixed entries and leaves
 * CharProcs and the Differences array empty. For a batch of glyphs, a caller checks accepts before
 * calling assign once per code, and it adds a char proc stream through addCharProc whenever assign
 * returns true. finish then writes FirstChar, LastChar, Widths, Differences and, when possible,
 * ToUnicode from three 256-slot arrays indexed by one-byte code, so codes outside 0..255 throw.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Builds a PDF Type 3 font for glyph procedures: each character procedure becomes a char proc
 * stream, the encoding maps codes to the proc names, and the widths come from each code assignment.
 */
final class PsProcType3Font {

    final PDType3Font pdfFont;

    private final COSDictionary fontDict;

    private final COSDictionary charProcs;

    /**
     * Glyph name for each code. A null entry marks a code as unassigned, and finish relies on that
     * to find the range it writes.
     */
    private final String[] codeNames;

    /**
     * The procedure assigned to each code.
     */
    private final Object[] codeProcs;

    private final float[] widths;

    /**
     * Name -> procedure bindings, keeping each glyph name tied to one procedure.
     */
    private final Map<String, Object> nameProcs = new HashMap<>();

    PsProcType3Font(COSArray fontMatrix, COSArray fontBBox, PDResources resources) throws IOException {
        charProcs = new COSDictionary();
        codeNames = new String[256];
        codeProcs = new Object[256];
        widths = new float[256];

        fontDict = new COSDictionary();
        fontDict.setItem(COSName.TYPE, COSName.FONT);
        fontDict.setItem(COSName.SUBTYPE, COSName.getPDFName("Type3"));
        fontDict.setItem(COSName.FONT_MATRIX, fontMatrix);
        fontDict.setItem(COSName.FONT_BBOX, fontBBox);
        fontDict.setItem(COSName.CHAR_PROCS, charProcs);
        fontDict.setItem(COSName.RESOURCES, resources.getCOSObject());
        COSDictionary encoding = new COSDictionary();
        encoding.setItem(COSName.TYPE, COSName.ENCODING);
        // An empty placeholder that finish replaces with the real code-to-name list.
        encoding.setItem(COSName.DIFFERENCES, new COSArray());
        fontDict.setItem(COSName.ENCODING, encoding);
        pdfFont = new PDType3Font(fontDict);
    }

    /**
     * Checks whether all (code, name, proc) assignments are coherent: neither the code nor the name may
     * already be occupied by another procedure.
     */
    boolean accepts(int[] codes, String[] names, Object[] procs) {
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            // An occupied code may be reused only with the same name and the very same procedure
            // object. Code 65 holding A with proc p rejects A with any other proc, and rejects B.
            if (codeNames[code] != null && (!codeNames[code].equals(names[i]) || codeProcs[code] != procs[i])) {
                return false;
            }
            Object other = nameProcs.get(names[i]);
            // A name already bound to a different procedure object is rejected even when it would
            // go to a free code.
            if (other != null && other != procs[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the assignment of a code. Returns true if a char proc must still be added
     * (this name has not been registered before).
     */
    boolean assign(int code, String name, Object proc, float wx) {
        // Overwrites with no check of its own, so callers run accepts on the batch first.
        codeNames[code] = name;
        codeProcs[code] = proc;
        widths[code] = wx;
        // putIfAbsent returns null only on the first binding of a name, so true means the stream
        // still has to be added. Later calls keep the first procedure.
        return nameProcs.putIfAbsent(name, proc) == null;
    }

    void addCharProc(String name, COSStream stream) {
        // Keyed by glyph name, the same names that finish writes into Differences.
        charProcs.setItem(COSName.getPDFName(name), stream);
    }

    void finish(PDDocument document) throws IOException {
        int first = 0;
        while (first < 256 && codeNames[first] == null) {
            first++;
        }
        // With no code assigned, the method returns before writing FirstChar, LastChar, Widths,
        // Differences or ToUnicode.
        if (first == 256) {
            return; // no code has been assigned
        }
        int last = 255;
        // This loop ends because the scan above found at least one assigned code.
        while (codeNames[last] == null) {
            last--;
        }

        fontDict.setInt(COSName.FIRST_CHAR, first);
        fontDict.setInt(COSName.LAST_CHAR, last);
        COSArray widthsArr = new COSArray();
        COSArray differences = new COSArray();
        // Differences is the first code followed by one name per code. If only 65 as A and 67 as C
        // are assigned, this gives FirstChar 65, LastChar 67, Widths [wA 0 wC] and Differences [65
        // /A /.notdef /C].
        differences.add(COSInteger.get(first));
        for (int code = first; code <= last; code++) {
            widthsArr.add(new COSFloat(widths[code]));
            differences.add(COSName.getPDFName(codeNames[code] != null ? codeNames[code] : ".notdef"));
        }
        fontDict.setItem(COSName.WIDTHS, widthsArr);
        ((COSDictionary) fontDict.getDictionaryObject(COSName.ENCODING)).setItem(COSName.DIFFERENCES, differences);

        // Null when no assigned name has an Adobe Glyph List mapping, and then no ToUnicode entry
        // is set.
        COSStream toUnicode = buildToUnicode(document);
        if (toUnicode != null) {
            fontDict.setItem(COSName.TO_UNICODE, toUnicode);
        }
    }

    /**
     * Builds a ToUnicode CMAP so that the CharProc fonts' text remains selectable
     */
    private COSStream buildToUnicode(PDDocument document) throws IOException {
        List<String> entries = new ArrayList<>();
        GlyphList agl = GlyphList.getAdobeGlyphList();
        for (int code = 0; code < 256; code++) {
            if (codeNames[code] == null) {
                continue;
            }
            // Names that are not in the Adobe Glyph List get no mapping and are skipped.
            String unicode = agl.toUnicode(codeNames[code]);
            if (unicode == null || unicode.isEmpty()) {
                continue;
            }
            StringBuilder hex = new StringBuilder();
            // Hex of the UTF-16BE bytes, so code 65 mapped to "A" gives the entry <41> <0041>.
            for (byte b : unicode.getBytes(StandardCharsets.UTF_16BE)) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            entries.add(String.format("<%02X> <%s>", code, hex));
        }
        if (entries.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
        sb.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        sb.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        sb.append("1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
        // A bfchar block holds at most 100 entries, so the entries are written in chunks of that
        // size.
        for (int i = 0; i < entries.size(); i += 100) {
            List<String> block = entries.subList(i, Math.min(i + 100, entries.size()));
            sb.append(block.size()).append(" beginbfchar\n");
            for (String e : block) {
                sb.append(e).append('\n');
            }
            sb.append("endbfchar\n");
        }
        sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");

        COSStream stream = document.getDocument().createCOSStream();
        // Opening the stream with FLATE_DECODE stores the CMap text compressed.
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return stream;
    }

}
