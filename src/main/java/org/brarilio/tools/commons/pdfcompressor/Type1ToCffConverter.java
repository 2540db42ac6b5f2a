/*
 * Rewrites embedded Type 1 font programs in a PDF as bare CFF programs (FontFile3, Subtype
 * Type1C), keeping a rewrite only when its Deflate size is below the decoded Type 1 size. run
 * walks every FontDescriptor, splits the decoded font at the eexec marker, parses it with PDFBox's
 * Type1Font and passes it to buildCff along with advance widths gathered from the fonts that
 * reference the descriptor. buildCff fixes the glyph order and string SIDs first, converts each
 * Type 1 charstring to Type 2 through a small stack interpreter with a per-glyph Hints collector,
 * then builds and lays out the INDEX, charset, encoding, Top DICT and Private DICT sections. The
 * Top DICT is built twice, first with placeholder offsets to measure it and then with the real
 * ones, which works because every offset uses the fixed 5-byte encoding. Exceptions are caught per
 * descriptor and logged at FINE level, so one bad font does not stop the others.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.apache.fontbox.cff.CFFStandardString;
import org.apache.fontbox.cff.CharStringCommand;
import org.apache.fontbox.cff.Type1CharStringParser;
import org.apache.fontbox.encoding.Encoding;
import org.apache.fontbox.type1.Type1Font;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Converts embedded Type1 fonts ({@code /FontFile}) to CFF ({@code /FontFile3}).
 */
final class Type1ToCffConverter {

    private static final Logger LOG = Logger.getLogger(Type1ToCffConverter.class.getName());

    /**
     * Document whose objects are scanned for font descriptors and fonts; run adds new streams to
     * it and edits descriptors in place.
     */
    private final PDDocument doc;

    /**
     * Caller-supplied set that receives each new CFF stream; may be null, in which case nothing is
     * recorded.
     */
    private final Set<COSStream> optimalStreams;

    Type1ToCffConverter(final PDDocument doc, final Set<COSStream> optimalStreams) {
        this.doc = doc;
        this.optimalStreams = optimalStreams;
    }

    /**
     * Converts every embedded {@code /FontFile} ({@code Type1Font}, PFA) into a
     * CFF ({@code /FontFile3}) stream and swaps it into the font descriptor
     * when the compressed result is smaller.
     */
    void run() {
        // Identity-based, so a FontFile stream shared by several descriptors is processed only
        // once, on the first descriptor that reaches it.
        final Set<COSStream> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final COSObject cosObj : doc.getDocument().getObjectsByType(COSName.getPDFName("FontDescriptor"))) {
            if (cosObj.getObject() instanceof COSDictionary fd) {
                final COSBase fontFileBase = fd.getDictionaryObject(COSName.getPDFName("FontFile"));
                if (fontFileBase instanceof COSStream fontFile && visited.add(fontFile)) {
                    // The fallback '?' only labels log messages and serves as the PostScript name
                    // in buildCff when the Type 1 program has no FontName.
                    String fontName = fd.getNameAsString(COSName.FONT_NAME);
                    if (fontName == null) {
                        fontName = "?";
                    }

                    // Widths come from the PDF font dictionaries rather than from the Type 1
                    // hsbw/sbw operators; glyphs missing from the map get width 0 later.
                    Map<String, Integer> glyphWidths = collectGlyphWidths(fd);

                    try {
                        final byte[] pfaBytes;
                        // createInputStream yields the decoded stream data, so pfaBytes holds the
                        // cleartext PFA part plus its encrypted part, and its length is what the
                        // compressed CFF must beat.
                        try (final InputStream is = fontFile.createInputStream()) {
                            pfaBytes = is.readAllBytes();
                        }
                        // Fonts without an eexec marker are left as they are; the descriptor is
                        // not changed.
                        final int eexecStart = findEexecBinaryStart(pfaBytes);
                        if (eexecStart < 0) {
                            continue;
                        }

                        // Everything before the first encrypted byte is the cleartext segment and
                        // the rest is the binary segment, the two-part form
                        // Type1Font.createWithSegments takes.
                        final byte[] asciiSeg = Arrays.copyOfRange(pfaBytes, 0, eexecStart);
                        final byte[] binarySeg = Arrays.copyOfRange(pfaBytes, eexecStart, pfaBytes.length);
                        final Type1Font t1 = Type1Font.createWithSegments(asciiSeg, binarySeg);

                        // buildCff returns null on any failure, including a single charstring that
                        // cannot be converted, so the whole font is then skipped.
                        final byte[] cffBytes = buildCff(t1, fontName, glyphWidths);
                        if (cffBytes == null) {
                            continue;
                        }

                        // Compressed only to measure it against the decoded Type 1 data; the font
                        // is replaced only when the compressed CFF is strictly smaller. Example:
                        // 40000 PFA bytes against 16000 compressed CFF bytes pass, and the log
                        // reports -60%.
                        final byte[] cffCompressed = compressFlate(cffBytes);
                        if (cffCompressed.length >= pfaBytes.length) {
                            continue;
                        }

                        // The stream receives the raw CFF bytes and PDFBox applies FlateDecode as
                        // they are written, so the output of compressFlate itself is never stored.
                        final COSStream cffFile = doc.getDocument().createCOSStream();
                        try (final OutputStream out = cffFile.createOutputStream(COSName.FLATE_DECODE)) {
                            out.write(cffBytes);
                        }
                        // Type1C marks a bare CFF program, which is how readers interpret a
                        // FontFile3 entry.
                        cffFile.setItem(COSName.getPDFName("Subtype"), COSName.getPDFName("Type1C"));

                        // FontFile is removed before FontFile3 is set, so the descriptor ends up
                        // with a single font program.
                        fd.removeItem(COSName.getPDFName("FontFile"));
                        fd.setItem(COSName.getPDFName("FontFile3"), cffFile);

                        if (optimalStreams != null) {
                            optimalStreams.add(cffFile);
                        }

                        // Effectively final copies for the lambda; the message is only formatted
                        // when FINE logging is enabled.
                        final String fn = fontName;
                        final int origLen = pfaBytes.length;
                        final int newLen = cffCompressed.length;
                        LOG.fine(() -> String.format("Type1→CFF: %s %dB→%dB (-%.0f%%)",
                                fn, origLen, newLen, (1.0 - (double) newLen / origLen) * 100.0));

                    } catch (final Exception e) {
                        // Errors from reading, parsing or writing affect only this descriptor; the
                        // loop moves on to the next one.
                        LOG.log(Level.FINE, "Type1→CFF conversion failed for " + fontName, e);
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Widths from PDF COSDictionary
    // -------------------------------------------------------------------------

    /**
     * Builds a glyph-name → advance-width map for one font descriptor from the
     * PDF Widths array and the font's Encoding Differences array.
     */
    private Map<String, Integer> collectGlyphWidths(final COSDictionary descriptor) {
        // Insertion order is kept, and putIfAbsent means the first font dictionary that gives a
        // glyph a positive width wins when several fonts share the descriptor.
        final Map<String, Integer> result = new LinkedHashMap<>();
        // Every Font object in the file is scanned, since a descriptor has no back-reference to
        // the fonts that use it.
        for (final COSObject cosFont : doc.getDocument().getObjectsByType(COSName.FONT)) {
            if (!(cosFont.getObject() instanceof COSDictionary fd)) continue;
            // Does this font link to our descriptor?
            // /FontDescriptor in a font dict can be a COSObject wrapper;
            // getDictionaryObject() resolves it — compare resolved objects.
            final COSBase fdRef = fd.getDictionaryObject(COSName.FONT_DESC);
            // Only fonts whose FontDescriptor entry resolves to this very descriptor object,
            // compared by identity, contribute widths.
            if (fdRef != descriptor
                    && !(fdRef instanceof COSDictionary dd && dd == descriptor)
                    && !(fdRef instanceof COSObject co && co.getObject() == descriptor)
                    && !((fdRef instanceof COSObject) == false && fdRef == descriptor)) {
                continue;
            }
            // Fonts without FirstChar or Widths give no widths; FirstChar turns a character code
            // into its index in Widths.
            final int fc = fd.getInt(COSName.FIRST_CHAR, -1);
            final COSArray widths = fd.getCOSArray(COSName.WIDTHS);
            if (fc < 0 || widths == null) continue;

            // Encoding Differences → glyph name map
            final COSBase encBase = fd.getDictionaryObject(COSName.ENCODING);
            // Only an Encoding dictionary with a Differences array names glyphs here; a font whose
            // Encoding is just a name contributes nothing.
            if (!(encBase instanceof COSDictionary encDict)) continue;
            final COSBase diffBase = encDict.getDictionaryObject(COSName.getPDFName("Differences"));
            if (!(diffBase instanceof COSArray diffs)) continue;

            // Differences is read as runs: an integer sets the next code, and each following name
            // takes that code and advances it. Example: FirstChar 32 and [65 /A /B] give A code 65
            // at Widths index 33, and B code 66 at index 34.
            int currentCode = 0;
            for (int i = 0; i < diffs.size(); i++) {
                final COSBase item = diffs.getObject(i);
                if (item instanceof COSInteger ci) {
                    currentCode = ci.intValue();
                } else if (item instanceof COSName gname) {
                    final int wIdx = currentCode - fc;
                    // Codes outside the Widths range and widths of zero or less are skipped,
                    // leaving those glyphs at width 0 in the CFF.
                    if (wIdx >= 0 && wIdx < widths.size()) {
                        final COSBase wb = widths.getObject(wIdx);
                        if (wb instanceof COSNumber wn && wn.intValue() > 0) {
                            result.putIfAbsent(gname.getName(), wn.intValue());
                        }
                    }
                    // Only names advance the code, so consecutive names get consecutive codes.
                    currentCode++;
                }
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // PFA helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the byte offset of the first encrypted (binary) byte in a PFA file,
     * i.e. after the {@code eexec} keyword and any following spaces or line breaks,
     * or -1 if not found.
     */
    private static int findEexecBinaryStart(final byte[] data) {
        final byte[] marker = {'e', 'e', 'x', 'e', 'c'};
        outer:
        for (int i = 0; i <= data.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (data[i + j] != marker[j]) {
                    continue outer;
                }
            }
            // Only spaces, CR and LF are skipped after the keyword. Example: eexec at offset 1000
            // followed by CR LF returns 1007; if the keyword ends the data, the result equals
            // data.length and the binary segment is empty.
            int pos = i + marker.length;
            while (pos < data.length && (data[pos] == ' ' || data[pos] == '\r' || data[pos] == '\n')) {
                pos++;
            }
            return pos;
        }
        return -1;
    }

    // -------------------------------------------------------------------------
    // CFF assembly
    // -------------------------------------------------------------------------

    /**
     * Assembles a minimal CFF font file (CFF 1.0) from a parsed PDFBox
     * {@link Type1Font} and glyph widths collected from the PDF.
     *
     * @return raw CFF bytes, or {@code null} on unrecoverable error.
     */
    static byte[] buildCff(final Type1Font t1, final String fontName,
                           final Map<String, Integer> glyphWidths) {
        try {
            final Map<String, byte[]> charStringsDict = t1.getCharStringsDict();
            if (charStringsDict == null || charStringsDict.isEmpty()) {
                return null;
            }

            // .notdef must always be first (GID 0)
            final List<String> glyphOrder = new ArrayList<>();
            // .notdef is added even when the font does not define it; its charstring is then null
            // and becomes a bare endchar.
            glyphOrder.add(".notdef");
            for (final String g : charStringsDict.keySet()) {
                if (!".notdef".equals(g)) {
                    glyphOrder.add(g);
                }
            }
            // With no built-in encoding the dictionary order is kept, and the encoding section
            // gets zero codes.
            final Encoding builtIn = t1.getEncoding();
            if (builtIn != null) {
                // Glyphs with a built-in code come first, because format 0 codes apply to
                // consecutive GIDs starting at 1.
                final Set<String> coded = new HashSet<>(builtIn.getCodeToNameMap().values());
                // List.sort is stable, so coded glyphs move ahead of uncoded ones while each group
                // keeps the dictionary order; false sorts before true, hence the negated contains.
                // Example: [.notdef, a, ff, b] with a and b coded becomes [.notdef, a, b, ff].
                glyphOrder.subList(1, glyphOrder.size()).sort(
                        (a, b) -> Boolean.compare(!coded.contains(a), !coded.contains(b)));
            }

            // SID table: glyph names reference standard strings (SIDs 0-390)
            // or custom strings appended after (SIDs 391+).
            final List<String> stringPool = new ArrayList<>();
            // Standard strings occupy SIDs 0 to 390, so custom strings start at 391; pool index 0
            // is SID 391.
            final int STD_SID_COUNT = 391;
            // Returns the standard SID when the name is a CFF standard string, otherwise its pool
            // SID, adding the string on first use; repeated calls for one name give the same SID.
            final Function<String, Integer> stringSid = s -> {
                final int std = cffStandardStringSid(s);
                if (std >= 0) {
                    return std;
                }
                int idx = stringPool.indexOf(s);
                if (idx < 0) {
                    stringPool.add(s);
                    idx = stringPool.size() - 1;
                }
                return STD_SID_COUNT + idx;
            };

            // All glyph names are registered before the font names and before charset, encoding
            // and the String INDEX are built, so later lookups only read the pool and the String
            // INDEX contents are final when written.
            for (final String g : glyphOrder) {
                stringSid.apply(g);
            }

            final String familyName = t1.getFamilyName() != null ? t1.getFamilyName() : "";
            final String fullName = t1.getFullName() != null ? t1.getFullName() : "";
            final String weight = t1.getWeight() != null ? t1.getWeight() : "";
            // SID 0 stands for an absent name here, and buildCffTopDict drops entries whose SID is
            // 0.
            final int familySid = familyName.isEmpty() ? 0 : stringSid.apply(familyName);
            final int fullNameSid = fullName.isEmpty() ? 0 : stringSid.apply(fullName);
            final int weightSid = weight.isEmpty() ? 0 : stringSid.apply(weight);

            // Build Type2 charstrings in glyphOrder
            final List<byte[]> t2List = new ArrayList<>();
            // Charstrings are produced in glyphOrder, so a glyph's position in the CharStrings
            // INDEX is its GID, matching the charset and encoding.
            for (final String glyph : glyphOrder) {
                final byte[] t1cs = charStringsDict.get(glyph);
                final int width = glyphWidths.getOrDefault(glyph, 0);
                final byte[] t2cs = convertType1ToType2CharString(t1cs, t1, width);
                t2List.add(t2cs != null ? t2cs : new byte[]{14}); // endchar fallback
            }

            // The Type 1 FontName is preferred for the Name INDEX entry; the descriptor's name is
            // only a fallback.
            final String psName = t1.getFontName() != null ? t1.getFontName() : fontName;

            final BoundingBox fontBBox = t1.getFontBBox();
            // Fallback box, used when the font gives no FontBBox.
            final double[] bbox = {0.0, -200.0, 1000.0, 800.0};
            if (fontBBox != null) {
                bbox[0] = fontBBox.getLowerLeftX();
                bbox[1] = fontBBox.getLowerLeftY();
                bbox[2] = fontBBox.getUpperRightX();
                bbox[3] = fontBBox.getUpperRightY();
            }

            // Assemble CFF sections
            final byte[] nameIndex = buildCffIndex(List.of(psName.getBytes(StandardCharsets.ISO_8859_1)));
            final byte[] charStringsIdx = buildCffIndex(t2List);
            final byte[] charset = buildCffCharset(glyphOrder, stringSid);
            final byte[] encoding = buildCffEncoding(t1, glyphOrder, stringSid);
            // The Private DICT carries only defaultWidthX and nominalWidthX, both 0, so each
            // charstring width operand is the advance itself.
            final byte[] privateDict = buildCffPrivateDict();
            // An empty Global Subr INDEX still takes its place in the layout; the converted
            // charstrings call no subroutines.
            final byte[] globalSubrIdx = buildCffIndex(Collections.emptyList());
            // Built after charset and encoding, so the pool is complete; entries appear in pool
            // order, which matches SIDs 391 upward.
            final byte[] stringIndex = buildCffIndex(
                    stringPool.stream().map(s -> s.getBytes(StandardCharsets.ISO_8859_1)).collect(Collectors.toList()));

            // CFF 1.0 header is exactly 4 bytes: major=1, minor=0, hdrSize=4, offSize=2
            final int headerSize = 4;

            // Encode Top DICT with placeholder offsets (all 5-byte integers, same length every time)
            final byte[] dummyTopDict = buildCffTopDict(familySid, fullNameSid, weightSid, bbox, t1.getItalicAngle(), t1.isFixedPitch(), t1.getUnderlinePosition(), t1.getUnderlineThickness(), 0, 0, 0, glyphOrder.size(), 0, privateDict.length);
            final byte[] dummyTopDictIdx = buildCffIndex(List.of(dummyTopDict));
            // buildCffIndex picks offSize from the total length, and the real Top DICT has the
            // same length, so the INDEX size measured here stays exact.
            final int topDictIdxSize = dummyTopDictIdx.length; // stable — all offsets are 5-byte ints

            // Compute final layout
            int off = headerSize + nameIndex.length + topDictIdxSize + stringIndex.length + globalSubrIdx.length;
            final int encodingOffset = off;         off += encoding.length;
            final int charsetOffset = off;          off += charset.length;
            final int charStringsOffset = off;      off += charStringsIdx.length;
            final int privateDictOffset = off;

            // Rebuild Top DICT with real offsets — same byte length guaranteed
            final byte[] topDictData = buildCffTopDict(familySid, fullNameSid, weightSid, bbox, t1.getItalicAngle(), t1.isFixedPitch(), t1.getUnderlinePosition(), t1.getUnderlineThickness(), encodingOffset, charsetOffset, charStringsOffset, glyphOrder.size(), privateDictOffset, privateDict.length);
            // Built with the real offsets; it has the same length as the placeholder version, so
            // the offsets computed above stay valid.
            final byte[] topDictIdx = buildCffIndex(List.of(topDictData));

            // Assemble
            final ByteArrayOutputStream cff = new ByteArrayOutputStream();
            // Header bytes: version 1.0, header size 4, absolute offset size 2; the size byte must
            // agree with headerSize.
            cff.write(new byte[]{1, 0, 4, 2});
            // The write order must match the offset calculation above.
            cff.write(nameIndex);
            cff.write(topDictIdx);
            cff.write(stringIndex);
            cff.write(globalSubrIdx);
            cff.write(encoding);
            cff.write(charset);
            cff.write(charStringsIdx);
            cff.write(privateDict);

            return cff.toByteArray();

        } catch (final Exception e) {
            // Caught here so run only sees null; charstring errors wrapped in
            // IllegalStateException end up here too.
            LOG.log(Level.FINE, "buildCff failed", e);
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Type1 → Type2 charstring conversion (via PDFBox parser)
    // -------------------------------------------------------------------------

    /**
     * Parses a Type1 charstring via PDFBox's {@link Type1CharStringParser} and
     * re-emits it as a Type 2 charstring. The width and collected stem hints are
     * written once before the first path operator; the side bearing from
     * hsbw/sbw is folded into the first moveto.
     */
    private static byte[] convertType1ToType2CharString(final byte[] t1bytes, final Type1Font t1,
                                                        final int advanceWidth) {
        // A missing charstring, such as an added .notdef, becomes endchar with no width operand,
        // so it takes defaultWidthX.
        if (t1bytes == null) {
            return new byte[]{14};
        }
        try {
            // Subrs are handed to the parser for subroutine calls; the result is a flat list of
            // Number operands and CharStringCommand tokens.
            final Type1CharStringParser parser = new Type1CharStringParser(
                    t1.getFontName() != null ? t1.getFontName() : "");
            final List<byte[]> subrs = t1.getSubrsArray() != null ? t1.getSubrsArray() : Collections.emptyList();
            final List<Object> program = parser.parse(t1bytes, subrs, "");

            final ByteArrayOutputStream t2 = new ByteArrayOutputStream();
            final Hints hints = new Hints();
            // sbx and sby hold the side bearing from hsbw/sbw until the first moveto folds it in,
            // after which each is 0.
            int sbx = 0;
            int sby = 0;
            // Operand stack of the interpreter; numbers accumulate until a command consumes or
            // clears them.
            final List<Double> stack = new ArrayList<>();

            // Flex subroutine (othersubr 0/1) state: the 2-coordinate points
            // accumulate between the flex start (othersubr 1) and end (othersubr 0),
            // which are re-emitted as a Type 2 curve pair.
            final List<Double> flexPoints = new ArrayList<>();
            boolean inFlex = false;

            // Tokens are handled in order; endchar and seac return directly, ending the loop
            // early.
            for (final Object token : program) {

                if (token instanceof Number n) {
                    stack.add(n.doubleValue());
                    continue;
                }

                if (!(token instanceof CharStringCommand cmd)) {
                    continue;
                }

                // Commands are matched by their Type 1 keyword in upper case; a command without a
                // Type 1 keyword becomes an empty string and goes to default.
                final String op = cmd.getType1KeyWord() != null ? cmd.getType1KeyWord().toString().toUpperCase() : "";

                switch (op) {

                    // ----------------------------------------------------------------
                    // Width
                    // ----------------------------------------------------------------
                    case "HSBW" -> {
                        // hsbw operands are sbx wx; only the side bearing is kept, because the
                        // advance comes from the PDF widths.
                        if (stack.size() >= 1) {
                            sbx = (int) Math.round(stack.get(0));
                        }
                        stack.clear();
                    }
                    // sbw operands are sbx sby wx wy; both side bearings are kept for the first
                    // moveto.
                    case "SBW" -> {
                        if (stack.size() >= 1) {
                            sbx = (int) Math.round(stack.get(0));
                        }
                        if (stack.size() >= 2) {
                            sby = (int) Math.round(stack.get(1));
                        }
                        stack.clear();
                    }

                    // ----------------------------------------------------------------
                    // Hints, collected and emitted as stem operators before the
                    // first moveto. dotsection has no Type 2 equivalent.
                    // ----------------------------------------------------------------
                    case "HSTEM", "HSTEM3" -> {
                        // hstem positions are shifted by sby and vstem positions by sbx; the
                        // three-stem forms simply contribute three pairs.
                        hints.add(hints.h, stack, sby);
                        stack.clear();
                    }
                    case "VSTEM", "VSTEM3" -> {
                        hints.add(hints.v, stack, sbx);
                        stack.clear();
                    }
                    case "DOTSECTION" -> stack.clear();

                    // ----------------------------------------------------------------
                    // Path
                    // ----------------------------------------------------------------
                    case "RMOVETO" -> {
                        // While a flex is open, each move is recorded as a dx dy pair instead of
                        // being drawn.
                        if (inFlex) {
                            // inside a flex the move only records a point
                            flexPoints.add(stack.size() >= 2 ? stack.get(stack.size() - 2) : 0.0);
                            flexPoints.add(stack.isEmpty() ? 0.0 : stack.get(stack.size() - 1));
                            stack.clear();
                        } else {
                            // The first path operator writes the width and hints; later calls do
                            // nothing. The side bearing is added to the first move only. Example:
                            // hsbw 50 500 then rmoveto 10 20 emits the PDF width, then 60 20
                            // rmoveto.
                            hints.write(t2, advanceWidth);
                            if (!stack.isEmpty() && sbx != 0) {
                                stack.set(0, stack.get(0) + sbx);
                                sbx = 0;
                            }
                            if (stack.size() >= 2 && sby != 0) {
                                stack.set(1, stack.get(1) + sby);
                                sby = 0;
                            }
                            flushStack(t2, stack);
                            t2.write(21);
                        }
                    }
                    case "HMOVETO" -> {
                        if (inFlex) {
                            // Inside a flex, hmoveto dx is recorded as the pair dx, 0.
                            flexPoints.add(stack.isEmpty() ? 0.0 : stack.get(stack.size() - 1));
                            flexPoints.add(0.0);
                            stack.clear();
                        } else {
                            // Only sbx is folded into an hmoveto.
                            hints.write(t2, advanceWidth);
                            if (!stack.isEmpty() && sbx != 0) {
                                stack.set(0, stack.get(0) + sbx);
                                sbx = 0;
                            }
                            flushStack(t2, stack);
                            t2.write(22);
                        }
                    }
                    case "VMOVETO" -> {
                        if (inFlex) {
                            flexPoints.add(0.0);
                            flexPoints.add(stack.isEmpty() ? 0.0 : stack.get(stack.size() - 1));
                            stack.clear();
                        } else {
                            // with a pending lsb (sbx) the move becomes rmoveto(sbx, dy)
                            hints.write(t2, advanceWidth);
                            // vmoveto has no x operand, so a pending sbx turns it into rmoveto.
                            // Example: sbx 30 and vmoveto 100 become 30 100 rmoveto (op 21).
                            if (sbx != 0) {
                                double dy = stack.isEmpty() ? 0.0 : stack.remove(0);
                                if (sby != 0) {
                                    dy += sby;
                                    sby = 0;
                                }
                                stack.clear();
                                stack.add((double) sbx);
                                stack.add(dy);
                                sbx = 0;
                                flushStack(t2, stack);
                                t2.write(21);
                            } else {
                                // Without an x side bearing the move stays a vmoveto, and only sby
                                // is added to dy.
                                if (sby != 0 && !stack.isEmpty()) {
                                    stack.set(0, stack.get(0) + sby);
                                    sby = 0;
                                }
                                flushStack(t2, stack);
                                t2.write(4);
                            }
                        }
                    }

                    // ----------------------------------------------------------------
                    // Line
                    // ----------------------------------------------------------------
                    case "RLINETO" -> {
                        // Operands are written as they stand, followed by the Type 2 opcode: 5
                        // rlineto, 6 hlineto, 7 vlineto.
                        flushStack(t2, stack);
                        t2.write(5);
                    }
                    case "HLINETO" -> {
                        flushStack(t2, stack);
                        t2.write(6);
                    }
                    case "VLINETO" -> {
                        flushStack(t2, stack);
                        t2.write(7);
                    }

                    // ----------------------------------------------------------------
                    // Curve
                    // ----------------------------------------------------------------
                    case "RRCURVETO" -> {
                        // Curve opcodes: 8 rrcurveto, 27 hhcurveto, 31 hvcurveto, 24 rcurveline,
                        // 25 rlinecurve, 30 vhcurveto, 26 vvcurveto.
                        flushStack(t2, stack);
                        t2.write(8);
                    }
                    case "HHCURVETO" -> {
                        flushStack(t2, stack);
                        t2.write(27);
                    }
                    case "HVCURVETO" -> {
                        flushStack(t2, stack);
                        t2.write(31);
                    }
                    case "RCURVELINE" -> {
                        flushStack(t2, stack);
                        t2.write(24);
                    }
                    case "RLINECURVE" -> {
                        flushStack(t2, stack);
                        t2.write(25);
                    }
                    case "VHCURVETO" -> {
                        flushStack(t2, stack);
                        t2.write(30);
                    }
                    case "VVCURVETO" -> {
                        flushStack(t2, stack);
                        t2.write(26);
                    }

                    // ----------------------------------------------------------------
                    // closepath has no counterpart in Type 2 charstrings; the path
                    // is implicitly closed by the next moveto or endchar.
                    // ----------------------------------------------------------------
                    case "CLOSEPATH" -> { /* no Type 2 equivalent */ }

                    // Ignored; the stack is left untouched.
                    case "POP", "CALLSUBR", "RETURN" -> { }

                    // ----------------------------------------------------------------
                    // Endchar / seac
                    // ----------------------------------------------------------------
                    case "ENDCHAR" -> {
                        // A glyph with no path, such as a space, still gets its width here before
                        // endchar. Example: width 250 encodes as 247 142, then 14.
                        stack.clear();
                        hints.write(t2, advanceWidth);
                        t2.write(14);
                        return t2.toByteArray();
                    }
                    case "SEAC" -> {
                        // seac operands: asb adx ady bchar achar. Emitted as the Type 2
                        // endchar form (adx ady bchar achar) with adx shifted by the
                        // side bearing difference; with only four numbers they are
                        // passed through unchanged.
                        hints.write(t2, advanceWidth);
                        // Uses the last five stack entries. Example: sbx 20 with seac 30 100 0 65
                        // 97 writes 90 0 65 97 and then endchar, since 20 - 30 + 100 = 90.
                        if (stack.size() >= 5) {
                            final int si = stack.size();
                            encodeT2Number(t2, sbx - (int) Math.round(stack.get(si - 5)) + (int) Math.round(stack.get(si - 4)));
                            encodeT2Number(t2, (int) Math.round(stack.get(si - 3)));
                            encodeT2Number(t2, (int) Math.round(stack.get(si - 2)));
                            encodeT2Number(t2, (int) Math.round(stack.get(si - 1)));
                        } else if (stack.size() >= 4) {
                            final int si = stack.size();
                            for (int i = si - 4; i < si; i++) {
                                encodeT2Number(t2, (int) Math.round(stack.get(i)));
                            }
                        }
                        stack.clear();
                        t2.write(14);
                        return t2.toByteArray();
                    }

                    // ----------------------------------------------------------------
                    // div (3012)
                    // ----------------------------------------------------------------
                    case "DIV" -> {
                        // div pops b and then a and pushes a/b; a zero divisor pushes 0 instead of
                        // failing. Example: 7 2 div leaves 3.5, which is later written as a 16.16
                        // real.
                        if (stack.size() >= 2) {
                            final double b = stack.remove(stack.size() - 1);
                            final double a = stack.remove(stack.size() - 1);
                            stack.add(b != 0.0 ? a / b : 0.0);
                        }
                    }

                    // ----------------------------------------------------------------
                    // Flex subroutines: the points collected between them are
                    // re-emitted as two Type 2 rrcurveto operators.
                    // ----------------------------------------------------------------
                    case "CALLOTHERSUBR" -> {
                        // The top of the stack is taken as the othersubr number, and its arguments
                        // are discarded by the clear below. Othersubr numbers other than 0 and 1,
                        // and 0 outside a flex, only clear the stack.
                        final int subrNum = stack.isEmpty() ? -1 : (int) Math.round(stack.remove(stack.size() - 1));
                        if (subrNum == 1) {
                            // flex start
                            inFlex = true;
                            flexPoints.clear();
                        } else if (subrNum == 0 && inFlex) {
                            // flex end
                            inFlex = false;
                            // A Type 1 flex records a reference point plus six curve points as
                            // seven pairs, 14 values; with fewer values the flex produces no
                            // output. Example: pairs p0 to p6 give rrcurveto (p0+p1) p2 p3 and
                            // rrcurveto p4 p5 p6, where p0 is the relative move to the reference
                            // point.
                            if (flexPoints.size() >= 14) {
                                // reference point and first control point combined
                                encodeT2Real(t2, flexPoints.get(0) + flexPoints.get(2));
                                encodeT2Real(t2, flexPoints.get(1) + flexPoints.get(3));
                                // remaining args for the first rrcurveto
                                for (int i = 4; i < 8; i++) {
                                    encodeT2Real(t2, flexPoints.get(i));
                                }
                                t2.write(8);
                                // 6 args for the second rrcurveto
                                for (int i = 8; i < 14; i++) {
                                    encodeT2Real(t2, flexPoints.get(i));
                                }
                                t2.write(8);
                            }
                            flexPoints.clear();
                        }
                        stack.clear();
                    }
                    case "SETCURRENTPOINT" -> stack.clear();

                    default -> stack.clear();
                }
            }

            // Reached only when the program has no endchar or seac; the width, any hints and
            // endchar are still written, so the charstring is complete.
            hints.write(t2, advanceWidth);
            t2.write(14);
            return t2.toByteArray();

        } catch (final Exception e) {
            throw new IllegalStateException("T1→T2 conversion failed", e);
        }
    }

    /**
     * Collects Type 1 hstem/vstem stems and writes them once, ahead of the first
     * path operator, skipping overlapping stems and keeping at most 24 stems
     * per axis.
     */
    private static final class Hints {
        final List<double[]> h = new ArrayList<>();   // y position, Δy height
        final List<double[]> v = new ArrayList<>();   // x position, Δx width
        /**
         * Set by the first write; after that add and write do nothing, so stems that appear after
         * the first path operator are dropped.
         */
        boolean written;

        /**
         * Records pairs from the stack; {@code base} (the committed lsb) is added
         * to every position so that, written once at the first path operator,
         * all stems end up in one leading hint block in final coordinates.
         */
        void add(final List<double[]> to, final List<Double> stack, final double base) {
            if (written) {
                return;
            }
            // Stack entries are taken in pairs, and an odd trailing value is ignored.
            for (int i = 0; i + 1 < stack.size(); i += 2) {
                to.add(new double[]{stack.get(i) + base, stack.get(i + 1)});
            }
        }

        void write(final ByteArrayOutputStream t2, final int advanceWidth) {
            if (written) {
                return;
            }
            written = true;
            // defaultWidthX not needed: advanceWidth is always explicit
            encodeT2Number(t2, advanceWidth);
            writeStems(t2, h, 1);
            writeStems(t2, v, 3);
        }

        /**
         * Stems are rounded and sorted by their lower edge, so stems with a negative width sort by
         * their true bottom.
         */
        private static void writeStems(final ByteArrayOutputStream t2, final List<double[]> stems, final int op) {
            final List<int[]> kept = new ArrayList<>();
            for (final double[] s : stems) {
                kept.add(new int[]{(int) Math.round(s[0]), (int) Math.round(s[1])});
            }
            kept.sort((a, b) -> Integer.compare(Math.min(a[0], a[0] + a[1]), Math.min(b[0], b[0] + b[1])));
            // Type 2 stems are relative: the first value is the distance from the end (position
            // plus width) of the previous stem, starting at 0. Example: stems (100,50) and
            // (300,40) are written as 100 50 150 40.
            int prev = 0;
            int prevHi = Integer.MIN_VALUE;
            int n = 0;
            for (final int[] s : kept) {
                final int lo = Math.min(s[0], s[0] + s[1]);
                final int hi = Math.max(s[0], s[0] + s[1]);
                // A stem whose lower edge lies below the upper edge of the previous kept stem is
                // dropped; edges that merely touch are kept.
                if (lo < prevHi || n == 24) {
                    continue;   // overlapping or beyond the stem limit
                }
                encodeT2Number(t2, s[0] - prev);
                encodeT2Number(t2, s[1]);
                prev = s[0] + s[1];
                prevHi = hi;
                n++;
            }
            // No operator is written when every stem was skipped, so an axis without stems adds
            // nothing.
            if (n > 0) {
                t2.write(op);
            }
        }
    }

    /**
     * Writes each operand in stack order and empties the stack for the next command.
     */
    private static void flushStack(final ByteArrayOutputStream t2, final List<Double> stack) {
        for (final double v : stack) {
            encodeT2Real(t2, v);
        }
        stack.clear();
    }

    /**
     * Emits a Type 2 number operand; values that are not integers are emitted
     * as 16.16 fixed-point reals (op 255) instead of being rounded to whole units.
     */
    private static void encodeT2Real(final ByteArrayOutputStream t2, final double v) {
        // Near-integers and values of magnitude 32767 or more use the integer encoding; others
        // become 16.16 fixed point. Example: 0.5 gives fixed 32768, written as FF 00 00 80 00.
        final long r = Math.round(v);
        if (Math.abs(v - r) < 1e-6 || Math.abs(v) >= 32767) {
            encodeT2Number(t2, (int) r);
        } else {
            final int fixed = (int) Math.round(v * 65536.0);
            t2.write(0xFF);
            t2.write((fixed >>> 24) & 0xFF);
            t2.write((fixed >>> 16) & 0xFF);
            t2.write((fixed >>> 8) & 0xFF);
            t2.write(fixed & 0xFF);
        }
    }

    // -------------------------------------------------------------------------
    // Type 2 number encoding
    // -------------------------------------------------------------------------

    private static void encodeT2Number(final ByteArrayOutputStream t2, final int v) {
        // Type 2 operand forms: one byte for -107..107, two bytes for 108..1131 and -1131..-108,
        // otherwise op 28 with a 16-bit value. Examples: 0 is 139, 500 is 248 136, and -500 is 252
        // 136.
        if (v >= -107 && v <= 107) {
            t2.write(v + 139);
        } else if (v >= 108 && v <= 1131) {
            final int w = v - 108;
            t2.write((w >> 8) + 247);
            t2.write(w & 0xFF);
        } else if (v >= -1131 && v <= -108) {
            final int w = -v - 108;
            t2.write((w >> 8) + 251);
            t2.write(w & 0xFF);
        } else {
            t2.write(28);
            t2.write((v >> 8) & 0xFF);
            t2.write(v & 0xFF);
        }
    }

    // -------------------------------------------------------------------------
    // CFF structural builders
    // -------------------------------------------------------------------------

    private static byte[] buildCffIndex(final List<byte[]> items) {
        // An empty INDEX is just a zero count, with no offSize or offsets.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (items.isEmpty()) {
            out.write(0);
            out.write(0);
            return out.toByteArray();
        }
        final int count = items.size();
        int totalLen = 0;
        for (final byte[] item : items) {
            totalLen += item.length;
        }
        // Offsets are 1-based, so the last one is totalLen + 1, and offSize is the fewest bytes
        // that hold it, up to 3. Example: items of 3 and 5 bytes give count 00 02, offSize 1,
        // offsets 1 4 9, then the 8 data bytes.
        final int offSize = (totalLen + 1) <= 0xFF ? 1 : (totalLen + 1) <= 0xFFFF ? 2 : 3;
        out.write((count >> 8) & 0xFF);
        out.write(count & 0xFF);
        out.write(offSize);
        int off = 1;
        writeOffset(out, off, offSize);
        for (final byte[] item : items) {
            off += item.length;
            writeOffset(out, off, offSize);
        }
        for (final byte[] item : items) {
            // write(byte[]) is declared to throw IOException, but this stream writes to memory.
            try {
                out.write(item);
            } catch (final IOException ignored) {
            }
        }
        return out.toByteArray();
    }

    /**
     * Big-endian in offSize bytes; buildCffIndex only passes 1, 2 or 3.
     */
    private static void writeOffset(final ByteArrayOutputStream out, final int off, final int offSize) {
        if (offSize == 1) {
            out.write(off & 0xFF);
        } else if (offSize == 2) {
            out.write((off >> 8) & 0xFF);
            out.write(off & 0xFF);
        } else {
            out.write((off >> 16) & 0xFF);
            out.write((off >> 8) & 0xFF);
            out.write(off & 0xFF);
        }
    }

    private static byte[] buildCffPrivateDict() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // defaultWidthX 0 (op 20) and nominalWidthX 0 (op 21); the length is fixed, so the size is
        // known before layout.
        encodeT2Number(out, 0);
        out.write(20);
        encodeT2Number(out, 0);
        out.write(21);
        return out.toByteArray();
    }

    private static byte[] buildCffTopDict(
            final int familySid, final int fullNameSid, final int weightSid,
            final double[] bbox,
            final double italicAngle, final boolean isFixedPitch,
            final float underlinePos, final float underlineThick,
            final int encodingOffset, final int charsetOffset,
            final int charStringsOffset, final int numGlyphs,
            final int privateDictOffset, final int privateDictSize) {

        final ByteArrayOutputStream d = new ByteArrayOutputStream();

        // Top DICT operators: 3 FamilyName, 2 FullName, 4 Weight, escaped 12 1 isFixedPitch, 12 2
        // ItalicAngle, 12 3 UnderlinePosition, 12 4 UnderlineThickness, and 5 FontBBox with four
        // operands. Each name is written only when its SID is positive.
        if (familySid > 0) {
            encodeCffSid(d, familySid);
            d.write(3);
        }
        if (fullNameSid > 0) {
            encodeCffSid(d, fullNameSid);
            d.write(2);
        }
        if (weightSid > 0) {
            encodeCffSid(d, weightSid);
            d.write(4);
        }

        // isFixedPitch and ItalicAngle are left out at their defaults of false and 0; an angle
        // within 0.01 of zero counts as zero.
        if (isFixedPitch) {
            encodeCffNumber(d, 1.0);
            d.write(12);
            d.write(1);
        }
        if (Math.abs(italicAngle) > 0.01) {
            encodeCffNumber(d, italicAngle);
            d.write(12);
            d.write(2);
        }
        // Underline values are always written; the floats reach encodeCffNumber widened to double.
        encodeCffNumber(d, underlinePos);
        d.write(12);
        d.write(3);
        encodeCffNumber(d, underlineThick);
        d.write(12);
        d.write(4);

        for (final double v : bbox) {
            encodeCffNumber(d, v);
        }
        d.write(5);

        // Offset operands go through encodeCffOffset, so the DICT length does not depend on their
        // values: 15 charset, 16 Encoding, 17 CharStrings, and 18 Private with the size before the
        // offset.
        encodeCffOffset(d, charsetOffset);
        d.write(15);
        encodeCffOffset(d, encodingOffset);
        d.write(16);
        encodeCffOffset(d, charStringsOffset);
        d.write(17);
        encodeCffOffset(d, privateDictSize);
        encodeCffOffset(d, privateDictOffset);
        d.write(18);

        return d.toByteArray();
    }

    /**
     * Top DICT offsets use the fixed 5-byte integer encoding (op 29), so the
     * Top DICT has the same size whatever the offset values are.
     */
    private static void encodeCffOffset(final ByteArrayOutputStream out, final int v) {
        // Example: offset 1234 is written as 29 00 00 04 D2.
        out.write(29);
        out.write((v >> 24) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static void encodeCffSid(final ByteArrayOutputStream out, final int sid) {
        // SIDs are non-negative, so only the positive one- and two-byte forms are needed, and SIDs
        // above 1131 use op 28 with a 16-bit value. Example: SID 391 gives w 283, written as 248
        // 27.
        if (sid >= 0 && sid <= 107) {
            out.write(sid + 139);
        } else if (sid >= 108 && sid <= 1131) {
            final int w = sid - 108;
            out.write((w >> 8) + 247);
            out.write(w & 0xFF);
        } else {
            out.write(28);
            out.write((sid >> 8) & 0xFF);
            out.write(sid & 0xFF);
        }
    }

    private static void encodeCffNumber(final ByteArrayOutputStream out, final double v) {
        final int iv = (int) Math.round(v);
        // Whole values use the same integer forms as Type 2 operands; other values use the
        // real-number form (op 30).
        if (v == iv) {
            if (iv >= -107 && iv <= 107) {
                out.write(iv + 139);
            } else if (iv >= 108 && iv <= 1131) {
                final int w = iv - 108;
                out.write((w >> 8) + 247);
                out.write(w & 0xFF);
            } else if (iv >= -1131 && iv <= -108) {
                final int w = -iv - 108;
                out.write((w >> 8) + 251);
                out.write(w & 0xFF);
            } else {
                out.write(28);
                out.write((iv >> 8) & 0xFF);
                out.write(iv & 0xFF);
            }
        } else {
            out.write(30);
            // Four decimals, then trailing zeros and a bare point are stripped; Locale.ROOT keeps
            // '.' as the separator. Example: 1.5 becomes 1.5000 and then 1.5.
            final String s = String.format(Locale.ROOT, "%.4f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
            boolean pendingNibble = false;
            byte hi = 0;
            // Each character becomes a nibble, two per byte: digits as themselves, '.' as A, '-'
            // as E, 'E' as B. Example: -0.25 gives nibbles E 0 A 2 5, written as bytes E0 A2 5F.
            for (final char c : s.toCharArray()) {
                final byte nib = c == '.' ? (byte) 0xA : c == '-' ? (byte) 0xE : c == 'E' ? (byte) 0xB : (byte) (c - '0');
                if (!pendingNibble) {
                    hi = (byte) (nib << 4);
                    pendingNibble = true;
                } else {
                    out.write(hi | nib);
                    pendingNibble = false;
                }
            }
            // The end nibble F fills an odd final byte; with an even count a full FF byte ends the
            // number. Example: 12.5 gives 12 A5 FF.
            if (pendingNibble) {
                out.write(hi | 0xF);
            } else {
                out.write(0xFF);
            }
        }
    }

    private static byte[] buildCffCharset(final List<String> glyphOrder, final Function<String, Integer> stringSid) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Format 0: one SID per non-.notdef glyph, in glyph order
        out.write(0);
        // Example: [.notdef, A, B] gives 00, then the 16-bit SID of A, then that of B.
        for (int i = 1; i < glyphOrder.size(); i++) {
            final int sid = stringSid.apply(glyphOrder.get(i));
            out.write((sid >> 8) & 0xFF);
            out.write(sid & 0xFF);
        }
        return out.toByteArray();
    }

    private static byte[] buildCffEncoding(final Type1Font t1, final List<String> glyphOrder, final Function<String, Integer> stringSid) {

        // Maps each glyph name to its code; if a name has several codes, the highest code wins
        // because later puts overwrite.
        final Map<String, Integer> glyphToCode = new LinkedHashMap<>();
        try {
            final Encoding enc = t1.getEncoding();
            if (enc != null) {
                for (int code = 0; code < 256; code++) {
                    final String name = enc.getName(code);
                    if (name != null && !".notdef".equals(name)) {
                        glyphToCode.put(name, code);
                    }
                }
            }
        } catch (final Exception ignored) {
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Format 0
        int count = 0;
        // Format 0 gives codes to GIDs 1, 2, 3 and on in turn, so it relies on buildCff having
        // sorted coded glyphs first; an uncoded glyph in between would shift every later code onto
        // the wrong GID.
        for (int i = 1; i < glyphOrder.size(); i++) {
            if (glyphToCode.containsKey(glyphOrder.get(i))) {
                count++;
            }
        }
        out.write(0); // format
        out.write(count & 0xFF);
        // Example: glyphs [.notdef, A, B, ff] with A at 65 and B at 66 give 00 02 41 42.
        for (int i = 1; i < glyphOrder.size(); i++) {
            final Integer code = glyphToCode.get(glyphOrder.get(i));
            if (code != null) {
                out.write(code & 0xFF);
            }
        }
        return out.toByteArray();
    }

    // -------------------------------------------------------------------------
    // CFF standard string SID table (391 entries)
    // -------------------------------------------------------------------------

    private static final Map<String, Integer> CFF_STD_SID_MAP = buildCffStdSidMap();

    private static Map<String, Integer> buildCffStdSidMap() {
        // Reverse lookup of the 391 standard strings from the PDFBox table, built once when the
        // class loads.
        final Map<String, Integer> m = new HashMap<>(512);
        for (int sid = 0; sid < 391; sid++) {
            final String s = CFFStandardString.getName(sid);
            if (s != null) {
                m.put(s, sid);
            }
        }
        return Collections.unmodifiableMap(m);
    }

    private static int cffStandardStringSid(final String name) {
        // -1 tells stringSid that the name needs a custom string.
        return CFF_STD_SID_MAP.getOrDefault(name, -1);
    }

    // -------------------------------------------------------------------------
    // Deflate helper
    // -------------------------------------------------------------------------

    private static byte[] compressFlate(final byte[] data) {
        // Used only to measure the compressed size; PDFBox compresses the stored stream
        // separately.
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
        final byte[] buf = new byte[4096];
        // After finish(), deflate is called until all output is drained; end() then frees the
        // native zlib state.
        while (!deflater.finished()) {
            final int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }
}
