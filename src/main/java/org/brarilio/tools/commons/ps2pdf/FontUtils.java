package org.brarilio.tools.commons.ps2pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacOSRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Utility methods for font resolution and encoding management.
 */
final class FontUtils {
    private static final Logger LOG = Logger.getLogger(FontUtils.class.getName());

    private FontUtils() {
    }

    // region Font name resolution

    static String extractFontName(PsDict fontDict) {
        // FontName is tried before BaseFont, and the first usable value wins.
        for (String key : new String[]{"FontName", "BaseFont"}) {
            Object v = fontDict.get(key);
            if (v instanceof PsName) return ((PsName) v).value;
            if (v instanceof PsString) return v.toString();
            if (v instanceof String) return (String) v;
        }
        return null;
    }

    /**
     * Ensures the font dictionary, its font descriptor and any descendant fonts have a
     * non-empty name set ({@code /BaseFont} and {@code /FontName}).
     */
    static void ensureFontNames(PDFont font, String desiredName) {
        if (font == null) return;
        // A null or empty name is replaced by a fixed fallback, so no name entry is ever left
        // empty.
        String name = (desiredName != null && !desiredName.isEmpty())
                ? desiredName : "EmbeddedFont";
        COSDictionary fontDict = font.getCOSObject();
        // Only missing or empty names are filled in. An existing /BaseFont or /FontName is never
        // overwritten.
        setNameIfMissing(fontDict, COSName.BASE_FONT, name);
        fixDescriptorName(fontDict, name);
        COSBase descendants = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
        if (descendants instanceof COSArray) {
            COSArray arr = (COSArray) descendants;
            for (int i = 0; i < arr.size(); i++) {
                COSBase entry = arr.getObject(i);
                if (entry instanceof COSDictionary) {
                    COSDictionary cidFont = (COSDictionary) entry;
                    setNameIfMissing(cidFont, COSName.BASE_FONT, name);
                    fixDescriptorName(cidFont, name);
                }
            }
        }
    }

    static void fixDescriptorName(COSDictionary fontDict, String name) {
        COSBase fdObj = fontDict.getDictionaryObject(COSName.FONT_DESC);
        if (fdObj instanceof COSDictionary)
            setNameIfMissing((COSDictionary) fdObj, COSName.FONT_NAME, name);
    }

    static void setNameIfMissing(COSDictionary dict, COSName key, String name) {
        String current = dict.getNameAsString(key);
        if (current == null || current.isEmpty()) {
            dict.setName(key, name);
        }
    }

    // endregion

    // region Encoding helpers

    // Standard encoding array: 256 PsName entries using the Adobe StandardEncoding glyph names.
    static final PsArray STANDARD_ENCODING = createStandardEncodingArray(StandardEncoding.INSTANCE);

    // ISO Latin-1 encoding array: Standard Latin at 0x20–0x7E, accents at 0x90–0x9F,
    // Latin-1 Supplement at 0xA0–0xFF. Remaining slots are .notdef.
    static final PsArray ISO_LATIN1_ENCODING = createIsoLatin1EncodingArray();

    static PsArray createIsoLatin1EncodingArray() {
        PsArray array = new PsArray();
        array.ensureCapacity(256);
        // The table is marked read-only because it is shared.
        array.access = PsAccess.READ_ONLY;
        // 0x00–0x1F: control codes
        for (int i = 0; i < 32; i++)
            array.add(new PsName(PsName.Type.LITERAL, ".notdef"));
        // 0x20–0xFF
        for (String name : ISO_LATIN1_NAMES_FROM_32.split(" "))
            array.add(new PsName(PsName.Type.LITERAL, name));
        return array;
    }

    // Glyph names for Latin-1 positions 0x20–0xFF
    private static final String ISO_LATIN1_NAMES_FROM_32 =
            "space exclam quotedbl numbersign dollar percent ampersand quoteright " +
            "parenleft parenright asterisk plus comma minus period slash " +
            "zero one two three four five six seven eight nine " +
            "colon semicolon less equal greater question at " +
            "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
            "bracketleft backslash bracketright asciicircum underscore quoteleft " +
            "a b c d e f g h i j k l m n o p q r s t u v w x y z " +
            "braceleft bar braceright asciitilde " +
            ".notdef .notdef .notdef .notdef .notdef .notdef .notdef .notdef " +
            ".notdef .notdef .notdef .notdef .notdef .notdef .notdef .notdef .notdef " +
            "dotlessi grave acute circumflex tilde macron breve dotaccent " +
            "dieresis .notdef ring cedilla .notdef hungarumlaut ogonek caron " +
            "space exclamdown cent sterling currency yen brokenbar " +
            "section dieresis copyright ordfeminine guillemotleft " +
            "logicalnot hyphen registered macron " +
            "degree plusminus twosuperior threesuperior " +
            "acute mu paragraph periodcentered " +
            "cedilla onesuperior ordmasculine guillemotright " +
            "onequarter onehalf threequarters questiondown " +
            "Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla " +
            "Egrave Eacute Ecircumflex Edieresis " +
            "Igrave Iacute Icircumflex Idieresis " +
            "Eth Ntilde " +
            "Ograve Oacute Ocircumflex Otilde Odieresis " +
            "multiply Oslash " +
            "Ugrave Uacute Ucircumflex Udieresis Yacute " +
            "Thorn germandbls " +
            "agrave aacute acircumflex atilde adieresis aring ae ccedilla " +
            "egrave eacute ecircumflex edieresis " +
            "igrave iacute icircumflex idieresis " +
            "eth ntilde " +
            "ograve oacute ocircumflex otilde odieresis " +
            "divide oslash " +
            "ugrave uacute ucircumflex udieresis yacute thorn ydieresis";

    // Build a 256-element PsArray of PsName objects from a PDFBox Encoding.
    static PsArray createStandardEncodingArray(Encoding encoding) {
        PsArray array = new PsArray();
        array.ensureCapacity(256);
        array.access = PsAccess.READ_ONLY;
        java.util.Map<Integer, String> codeToName = encoding.getCodeToNameMap();
        for (int i = 0; i < 256; i++) {
            String name = codeToName.get(i);
            // Codes with no name become .notdef, so the array always has exactly 256 entries.
            if (name == null || name.isEmpty()) name = ".notdef";
            array.add(new PsName(PsName.Type.LITERAL, name));
        }
        return array;
    }

    // Build an Encoding object from a PostScript /Encoding value (PsName or PsArray);
    // anything else yields WinAnsiEncoding.
    static Encoding buildEncoding(Object encodingObj) {
        if (encodingObj instanceof PsName) {
            String encName = ((PsName) encodingObj).value;
            switch (encName) {
                case "StandardEncoding":
                    return StandardEncoding.INSTANCE;
                case "ISOLatin1Encoding":
                    // The Latin-1 table is built as a PsArray and sent through the array branch
                    // below, which yields a dictionary encoding.
                    return buildEncoding(createIsoLatin1EncodingArray());
                case "WinAnsiEncoding":
                    return WinAnsiEncoding.INSTANCE;
                case "MacRomanEncoding":
                    return MacOSRomanEncoding.INSTANCE;
                default:
                    LOG.warning("buildEncoding: unknown named encoding '" + encName + "', using WinAnsiEncoding");
                    return WinAnsiEncoding.INSTANCE;
            }
        } else if (encodingObj instanceof PsArray) {
            PsArray encArr = (PsArray) encodingObj;
            COSArray differences = new COSArray();
            // Differences starts at code 0, so array entry i replaces code i. Entries past 256 are
            // ignored.
            differences.add(COSInteger.get(0));
            for (int i = 0; i < Math.min(encArr.size(), 256); i++) {
                Object entry = encArr.get(i);
                String glyphName;
                if (entry instanceof PsName) {
                    glyphName = ((PsName) entry).value;
                } else if (entry instanceof String) {
                    glyphName = (String) entry;
                } else {
                    // Entries that are neither names nor strings become .notdef, so the slot is
                    // still filled and later codes keep their positions.
                    glyphName = ".notdef";
                }
                differences.add(COSName.getPDFName(glyphName));
            }
            COSDictionary encDict = new COSDictionary();
            encDict.setItem(COSName.TYPE, COSName.ENCODING);
            encDict.setItem(COSName.BASE_ENCODING, COSName.WIN_ANSI_ENCODING);
            encDict.setItem(COSName.DIFFERENCES, differences);
            return new DictionaryEncoding(encDict);
        }
        return WinAnsiEncoding.INSTANCE;
    }

    // Build a 256-element glyph name table from a PsArray or PsDict encoding.
    static String[] buildGlyphNameTable(Object encodingObj) {
        String[] names = new String[256];
        if (encodingObj instanceof PsArray) {
            PsArray enc = (PsArray) encodingObj;
            for (int i = 0; i < Math.min(256, enc.size()); i++) {
                Object o = enc.get(i);
                // Non-name entries leave their slot null rather than .notdef.
                if (o instanceof PsName) names[i] = ((PsName) o).value;
            }
        } else if (encodingObj instanceof PsDict) {
            PsDict encDict = (PsDict) encodingObj;
            Object diffObj = encDict.get("Differences");
            if (diffObj instanceof PsArray) {
                int idx = 0;
                for (Object item : ((PsArray) diffObj)) {
                    if (item instanceof Number) {
                        // A number sets the code for the following names. Each name then takes the
                        // next code, and codes outside 0..255 are skipped.
                        idx = ((Number) item).intValue();
                    } else if (item instanceof PsName) {
                        if (idx >= 0 && idx < 256) names[idx] = ((PsName) item).value;
                        idx++;
                    }
                }
            }
        }
        return names;
    }

    /**
     * Returns true if the given dict key is the Encoding key.
     */
    static boolean isEncodingKey(Object key) {
        if (key instanceof PsName) return "Encoding".equals(((PsName) key).value);
        if (key instanceof String) return "Encoding".equals(key);
        return false;
    }

    /**
     * Returns true if the Encoding is a PsArray whose entries are all '.notdef' (or null).
     */
    static boolean isAllNotdefEncoding(PsDict fontDict) {
        Object encObj = fontDict.get("Encoding");
        if (!(encObj instanceof PsArray)) return false;
        PsArray enc = (PsArray) encObj;
        for (Object entry : enc) {
            if (entry instanceof PsName) {
                String n = ((PsName) entry).value;
                if (!".notdef".equals(n)) return false;
            } else if (entry != null && !(entry instanceof PsNull)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the Encoding is a 256-element PsArray where most real glyph names
     * sit at the position of their own character code (position == code point).
     * <p>
     * This check distinguishes positional-encoding fonts (use char code directly as the lookup key)
     * from glyph-name-only fonts (should use name-based lookup).
     */
    static boolean isWinAnsiLikeEncoding(PsDict fontDict) {
        Object encObj = fontDict.get("Encoding");
        if (!(encObj instanceof PsArray)) return false;
        PsArray enc = (PsArray) encObj;
        // Only full 256-entry arrays qualify, so that index i can be compared with a code point.
        if (enc.size() != 256) return false;
        int realGlyphCount = 0;
        int matchingPositionCount = 0;
        for (int i = 0; i < 256; i++) {
            Object entry = enc.get(i);
            if (!(entry instanceof PsName)) continue;
            String name = ((PsName) entry).value;
            if (".notdef".equals(name)) continue;
            realGlyphCount++;
            int expectedPos = GlyphNames.aglCodePoint(name);
            if (expectedPos == i) matchingPositionCount++;
        }
        // Heuristic: A font qualifies as WinAnsi-like if:
        // - At least 2 real glyphs (avoids trivial cases)
        // - At least 60% of those glyphs sit at their own code point
        if (realGlyphCount < 2) return false;
        // Example: with 5 real glyphs, at least 3 must sit at their own code point.
        return matchingPositionCount >= realGlyphCount * 0.6;
    }

    /**
     * Returns true if at least 2 real glyph names are in the encoding array and at least 60%
     * of them follow the "uniXXXX" pattern (four hex digits).
     */
    static boolean isUniEncoding(PsDict fontDict) {
        Object encObj = fontDict.get("Encoding");
        if (!(encObj instanceof PsArray)) return false;
        PsArray enc = (PsArray) encObj;
        // Count the entries that follow the uniXXXX pattern
        int uniCount = 0;
        int total = 0;
        for (Object entry : enc) {
            if (!(entry instanceof PsName)) continue;
            String name = ((PsName) entry).value;
            if (".notdef".equals(name)) continue;
            total++;
            if (name.startsWith("uni") && name.length() == 7) {
                // A four-character suffix that is not valid hex is simply not counted as a uni
                // name.
                try { Integer.parseInt(name.substring(3), 16); uniCount++; } catch (NumberFormatException e) { /* ignore */ }
            }
        }
        // Example: with 4 real names, at least 3 must be uniXXXX names whose four characters parse
        // as hex.
        return total >= 2 && uniCount >= total * 0.6;
    }

    /**
     * Builds a table mapping each encoding position to the Unicode code point of its glyph name.
     *
     * @param fontDict the font dictionary
     * @return int array of 256 entries; entry[i] = Unicode code point for position i,
     *         or 0 if none is known
     */
    static int[] buildUniEncodingMap(PsDict fontDict) {
        int[] map = new int[256];
        Object encObj = fontDict.get("Encoding");
        if (!(encObj instanceof PsArray)) return map;
        PsArray enc = (PsArray) encObj;

        for (int i = 0; i < Math.min(enc.size(), 256); i++) {
            Object entry = enc.get(i);
            if (!(entry instanceof PsName)) continue;
            String name = ((PsName) entry).value;
            if (name.equals(".notdef")) continue;
            // Get the Unicode code point for this glyph name
            int cp = GlyphNames.glyphNameToUnicode(name);
            // Positions whose name has no known code point stay 0.
            if (cp > 0) {
                map[i] = cp;
            }
        }
        return map;
    }

    /**
     * Builds a stable cache key for Type 3 rendering based on the CharProcs identity and FontMatrix.
     * Two fonts may share the same CharProcs dict but have different FontMatrix values,
     * so the FontMatrix is part of the key.
     */
    static String type3CacheKey(PsFont font, java.util.function.ToIntFunction<Object> identityIds) {
        Object cp = font.get("CharProcs");
        if (!(cp instanceof PsDict)) return null;
        // identityIds distinguishes separate CharProcs dicts even when their contents are equal.
        // Non-numeric FontMatrix entries count as 0.0.
        StringBuilder sb = new StringBuilder("cp=").append(identityIds.applyAsInt(cp));
        Object fm = font.get("FontMatrix");
        if (fm instanceof PsArray) {
            PsArray fma = (PsArray) fm;
            sb.append(";fm=");
            for (int i = 0; i < fma.size(); i++) {
                if (i > 0) sb.append(',');
                Object v = fma.get(i);
                sb.append(v instanceof Number ? ((Number) v).doubleValue() : 0.0);
            }
        }
        return sb.toString();
    }

    // endregion

    // region CharStrings helpers

    // Detect PDF-style CharProcs: dictionary where values are literal PsDicts (char data),
    // not PsProcedures.
    static boolean isPdfStyleCharProcs(PsDict charProcs) {
        if (charProcs == null) return false;
        for (Object v : charProcs.values.values()) {
            // The first value decides: a procedure means PostScript-style glyphs. A dictionary
            // seen first means PDF-style, even if procedures follow.
            if (v instanceof PsProcedure) return false;     // PS style: has procedures
            if (v instanceof PsDict) return true;           // PDF style: has literal dicts
        }
        return false;
    }

    // Synthetic /CharStrings dict that:
    //   1. Reports every name key as contained
    //   2. Returns 0 for names it does not actually hold
    static PsDict buildSyntheticCharStrings() {
        return new PsDict() {
            @Override
            public boolean contains(Object key) {
                // Every name reports as present, so a lookup of any glyph name succeeds. get
                // returns 0 for names that are not held.
                if (key instanceof PsName) return true;
                if (key instanceof String) return true;
                return super.contains(key);
            }

            @Override
            public Object get(Object key) {
                Object v = super.get(key);
                if (v == null && (key instanceof PsName || key instanceof String)) return 0;
                return v;
            }
        };
    }

    /**
     * Heuristic check: does this TTF binary have a real glyf (or glyx) table with glyph data?
     * The first such table counts as real when its length exceeds 50 bytes.
     */
    static boolean ttfHasGlyphData(byte[] ttf) {
        if (ttf == null || ttf.length < 28) return false;
        try {
            // numTables is the big-endian uint16 at offset 4. Directory records of 16 bytes each
            // start after the 12-byte header.
            int numTables = ((ttf[4] & 0xFF) << 8) | (ttf[5] & 0xFF);
            for (int i = 0; i < numTables; i++) {
                int dirOff = 12 + i * 16;
                // A directory that runs past the end of the data counts as no glyph data.
                if (dirOff + 16 > ttf.length) return false;
                String tag = new String(ttf, dirOff, 4, StandardCharsets.ISO_8859_1);
                if ("glyf".equals(tag) || "glyx".equals(tag)) {
                    int len = ByteUtils.readInt(ttf, dirOff + 12);
                    // Only the first glyf or glyx entry decides. A declared length of 50 bytes or
                    // less counts as no glyph data.
                    return len > 50;
                }
            }
        } catch (Exception ignored) { /* ignore */ }
        return false;
    }

    // endregion

    // region TTF data patching

    /**
     * Patches a TrueType font binary extracted from a Type 42 font:
     * <ul>
     *   <li>renames glyx → glyf and locx → loca in the table directory</li>
     *   <li>sets the glyf length to the rest of the file</li>
     *   <li>fixes a zero maxp version and infers a zero maxp numGlyphs from the loca length</li>
     *   <li>writes a PostScript name record into an empty name table</li>
     *   <li>turns a gdir entry into a minimal post v3.0 table if no post table exists</li>
     * </ul>
     *
     * @param ttfBytes  Original extracted TTF bytes
     * @param psName    Font name to embed in the name table (if that table is empty)
     * @return          Patched TTF bytes, or the original bytes on error
     */
    static byte[] patchType42Ttf(byte[] ttfBytes, String psName) {
        if (ttfBytes == null || ttfBytes.length < 28) return ttfBytes;
        try {
            byte[] buf = ttfBytes.clone();
            // numTables is the big-endian uint16 at offset 4 of the sfnt header.
            final int numTables = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);

            // Build table tag-to-directory-offset map
            final java.util.Map<String, Integer> tagToDir = new java.util.LinkedHashMap<>();
            for (int i = 0; i < numTables; i++) {
                final int dirOff = 12 + i * 16;
                // A directory that runs past the end of the buffer is cut short, and the tables
                // already read are still patched.
                if (dirOff + 16 > buf.length) break;
                final String tag = new String(buf, dirOff, 4, StandardCharsets.ISO_8859_1);
                tagToDir.put(tag, dirOff);
            }

            // Rename glyx→glyf, locx→loca in directory
            if (tagToDir.containsKey("glyx")) {
                final int dirOff = tagToDir.get("glyx");
                buf[dirOff]     = 'g'; buf[dirOff + 1] = 'l';
                buf[dirOff + 2] = 'y'; buf[dirOff + 3] = 'f';
                tagToDir.put("glyf", dirOff);
                tagToDir.remove("glyx");
            }
            if (tagToDir.containsKey("locx")) {
                final int dirOff = tagToDir.get("locx");
                buf[dirOff]     = 'l'; buf[dirOff + 1] = 'o';
                buf[dirOff + 2] = 'c'; buf[dirOff + 3] = 'a';
                tagToDir.put("loca", dirOff);
                tagToDir.remove("locx");
            }

            // Fix glyf length: everything from the glyf offset to the end of the file
            if (tagToDir.containsKey("glyf")) {
                final int dirOff  = tagToDir.get("glyf");
                final int glyfOff = ByteUtils.readInt(buf, dirOff + 8);
                // The new length runs from the glyf offset to the end of the buffer. An
                // out-of-range offset would give a negative or meaningless length, so the
                // directory entry is then left as it is.
                if (glyfOff >= 0 && glyfOff < buf.length) {
                    final int actual  = buf.length - glyfOff;
                    ByteUtils.writeInt(buf, dirOff + 12, actual);
                }
            }

            // Fix maxp version and numGlyphs
            if (tagToDir.containsKey("maxp") && tagToDir.containsKey("loca")) {
                final int maxpDir = tagToDir.get("maxp");
                final int maxpOff = ByteUtils.readInt(buf, maxpDir + 8);
                final int maxpLen = ByteUtils.readInt(buf, maxpDir + 12);
                // Offset 4 holds numGlyphs as a uint16, so 6 bytes must be present. The version is
                // read as a 32-bit value at offset 0.
                if (maxpOff + 6 <= buf.length) {
                    // Fix maxp version 0: 1.0 for full-size tables, else 0.5
                    final int maxpVersion = ByteUtils.readInt(buf, maxpOff);
                    if (maxpVersion == 0) {
                        // A maxp of 32 bytes or more carries the full TrueType field set and is
                        // marked 0x00010000 (1.0). A shorter one can only be the 6-byte form,
                        // marked 0x00005000 (0.5).
                        final int fixedVersion = (maxpLen >= 32) ? 0x00010000 : 0x00005000;
                        ByteUtils.writeInt(buf, maxpOff, fixedVersion);
                    }
                    // Fix maxp numGlyphs if zero
                    final int numGlyphs = ((buf[maxpOff + 4] & 0xFF) << 8) | (buf[maxpOff + 5] & 0xFF);
                    if (numGlyphs == 0) {
                        // Compute from loca length: head.indexToLocFormat determines entry size
                        int locaFormat = 0;
                        if (tagToDir.containsKey("head")) {
                            final int headOff = ByteUtils.readInt(buf, tagToDir.get("head") + 8);
                            // indexToLocFormat is the uint16 at offset 50 of head. If head is
                            // missing or short, the default format 0 means 2-byte entries.
                            if (headOff + 52 <= buf.length) {
                                locaFormat = ((buf[headOff + 50] & 0xFF) << 8) | (buf[headOff + 51] & 0xFF);
                            }
                        }
                        final int locaDir = tagToDir.get("loca");
                        final int locaLen = ByteUtils.readInt(buf, locaDir + 12);
                        final int entrySize = (locaFormat == 0) ? 2 : 4;
                        // Each glyph has one loca entry plus a final end entry, so the count is
                        // entries minus one. Example: a 2-byte loca of 404 bytes holds 202
                        // entries, which gives 201 glyphs.
                        final int inferred = (locaLen / entrySize) - 1;
                        // A count of zero or less means loca is missing or shorter than two
                        // entries. The value must also fit the 16-bit numGlyphs field, so such a
                        // count leaves maxp as it is.
                        if (inferred > 0 && inferred < 65536) {
                            buf[maxpOff + 4] = (byte)(inferred >> 8);
                            buf[maxpOff + 5] = (byte)inferred;
                        }
                    }
                }
            }

            // Fix name table: add PostScript name if nameCount=0
            if (psName != null && !psName.isEmpty() && tagToDir.containsKey("name")) {
                final int nameDir = tagToDir.get("name");
                final int nameOff = ByteUtils.readInt(buf, nameDir + 8);
                if (nameOff + 4 <= buf.length) {
                    final int nameCount = ((buf[nameOff + 2] & 0xFF) << 8) | (buf[nameOff + 3] & 0xFF);
                    if (nameCount == 0) {
                        // Build new name table: header + 1 Mac/Roman name entry
                        final byte[] macBytes = psName.getBytes(StandardCharsets.ISO_8859_1);
                        // The name header is 6 bytes (format, count, stringOffset) and the single
                        // name record is 12 bytes, so the string storage starts at byte 18.
                        final int stringOffset = 6 + 12; // header + 1 record
                        final int newNameLen = stringOffset + macBytes.length;
                        final byte[] newName = new byte[newNameLen];
                        // Header: format=0, count=1, strOffset=18
                        newName[0] = 0; newName[1] = 0;  // format
                        newName[2] = 0; newName[3] = 1;  // count=1
                        newName[4] = (byte)(stringOffset >> 8); newName[5] = (byte)stringOffset; // strOffset=18
                        // Record: platformID=1 (Mac), encodingID=0, languageID=0, nameID=6 (PostScript)
                        newName[6] = 0; newName[7] = 1;  // platformID=1
                        newName[8] = 0; newName[9] = 0;  // encodingID=0
                        newName[10]= 0; newName[11]= 0;  // languageID=0
                        newName[12]= 0; newName[13]= 6;  // nameID=6
                        newName[14]= (byte)(macBytes.length >> 8); newName[15] = (byte)macBytes.length; // length
                        newName[16]= 0; newName[17]= 0;  // offset=0
                        System.arraycopy(macBytes, 0, newName, stringOffset, macBytes.length);
                        // Write in place if the new table fits into the existing slot,
                        // otherwise append it at EOF and update the directory pointer.
                        final int nameOrigLen = ByteUtils.readInt(buf, nameDir + 12);
                        // The in-place write needs the old slot to lie inside the buffer and to be
                        // at least as long as the new table. Otherwise the new table would
                        // overwrite whatever follows the slot.
                        if (nameOff + nameOrigLen <= buf.length && newName.length <= nameOrigLen) {
                            // In-place: same offset, update length in directory
                            System.arraycopy(newName, 0, buf, nameOff, newName.length);
                            ByteUtils.writeInt(buf, nameDir + 12, newName.length);
                        } else {
                            // Too large: append at EOF
                            final int newOff = buf.length;
                            // The buffer is replaced by a longer copy, so every later step must
                            // use the new buffer and not the input array.
                            buf = java.util.Arrays.copyOf(buf, buf.length + newName.length);
                            System.arraycopy(newName, 0, buf, newOff, newName.length);
                            ByteUtils.writeInt(buf, nameDir + 8,  newOff);
                            ByteUtils.writeInt(buf, nameDir + 12, newName.length);
                        }
                    }
                }
            }

            // Convert gdir to minimal post table if needed (replaces gdir with post tag)
            if (!tagToDir.containsKey("post") && tagToDir.containsKey("gdir")) {
                // Post table v3.0 format:
                //   version(4) + italicAngle(4) + underlinePosition(2) + underlineThickness(2) +
                //   isFixedPitch(4) + minMemType42(4) + maxMemType42(4) + minMemType1(4) + maxMemType1(4)
                //   = 32 bytes, all zeros except version = 0x00030000
                final byte[] post = new byte[32];
                ByteUtils.writeInt(post, 0, 0x00030000); // version = 3.0
                // Calculate checksum of post table data
                int cs = 0;
                // This is the sfnt table checksum: the sum of big-endian 32-bit words, wrapping on
                // overflow. With only the version word set, the result is 0x00030000.
                for (int i = 0; i < post.length; i += 4)
                    cs += ((post[i] & 0xFF) << 24) | ((post[i+1] & 0xFF) << 16) |
                          ((post[i+2] & 0xFF) <<  8) |  (post[i+3] & 0xFF);

                // Append post data at end of buffer
                final int postOffset = buf.length;
                byte[] extended = java.util.Arrays.copyOf(buf, buf.length + post.length);
                System.arraycopy(post, 0, extended, postOffset, post.length);

                // Update gdir directory entry → 'post'
                final int gdirDir = tagToDir.get("gdir");
                extended[gdirDir]     = 'p'; extended[gdirDir + 1] = 'o';
                extended[gdirDir + 2] = 's'; extended[gdirDir + 3] = 't';
                ByteUtils.writeInt(extended, gdirDir + 4,  cs);            // checkSum
                ByteUtils.writeInt(extended, gdirDir + 8,  postOffset);    // offset → end of file
                ByteUtils.writeInt(extended, gdirDir + 12, post.length);   // length = 32

                // The post table is appended, so this returns the extended copy and not buf.
                // Returning buf here would drop the appended table while the directory still
                // points past the end.
                return extended;
            }

            return buf;
        } catch (Exception e) {
            // Any failure, such as an offset read past the end of the array, returns the
            // unmodified input. The caller therefore never gets a half-patched copy.
            return ttfBytes;
        }
    }

    /**
     * If fontDict contains a non-empty /GlyphDirectory, applies it to the TTF binary:
     * rebuilds the glyf and loca tables so that each glyph is taken from its GlyphDirectory
     * entry (if present), falling back to the original glyf data otherwise.  The glyph count
     * becomes max(maxp numGlyphs, largest GlyphDirectory key + 1); loca is written in long format.
     * <p>
     * Returns the original bytes unchanged if GlyphDirectory is absent or empty, or on error.
     */
    static byte[] applyGlyphDirectory(byte[] ttf, PsDict fontDict) {
        if (ttf == null || ttf.length < 12) return ttf;
        Object gdObj = fontDict.get("GlyphDirectory");
        if (!(gdObj instanceof PsDict)) return ttf;
        PsDict gdir = (PsDict) gdObj;
        if (gdir.values.isEmpty()) return ttf;
        try {
            // Parse table directory
            int numTables = ((ttf[4] & 0xFF) << 8) | (ttf[5] & 0xFF);
            java.util.Map<String, int[]> tables = new java.util.LinkedHashMap<>();
            for (int t = 0; t < numTables; t++) {
                int dir = 12 + t * 16;
                String tag = new String(ttf, dir, 4, StandardCharsets.ISO_8859_1);
                tables.put(tag, new int[]{ ByteUtils.readInt(ttf, dir + 8),
                        ByteUtils.readInt(ttf, dir + 12) });
            }
            int[] head = tables.get("head"), maxp = tables.get("maxp");
            int[] glyf = tables.get("glyf"),  loca = tables.get("loca");
            if (head == null || maxp == null) return ttf;
            if (head[0] + 54 > ttf.length || maxp[0] + 6 > ttf.length) return ttf;

            int maxpGlyphs = ((ttf[maxp[0] + 4] & 0xFF) << 8) | (ttf[maxp[0] + 5] & 0xFF);
            // Extend the glyph count to cover every gid in GlyphDirectory
            int numGlyphs = maxpGlyphs;
            // Only numeric keys below 0xFFFF count, so one very large gid cannot make loca and
            // glyf grow without bound. A key of 10 raises the glyph count to at least 11.
            for (PsKey key : gdir.values.keySet())
                if (key.value instanceof Number && ((Number) key.value).intValue() < 0xFFFF)
                    numGlyphs = Math.max(numGlyphs, ((Number) key.value).intValue() + 1);

            boolean longLoca = (((ttf[head[0] + 50] & 0xFF) << 8) | (ttf[head[0] + 51] & 0xFF)) == 1;

            // Rebuild glyf (all glyphs) and loca (numGlyphs+1 entries)
            java.io.ByteArrayOutputStream newGlyf = new java.io.ByteArrayOutputStream();
            // A 4-byte offset per entry lets the rebuilt glyf exceed the 131070-byte limit of
            // short loca. head is forced to indexToLocFormat 1 further down to match.
            byte[] newLoca = new byte[(numGlyphs + 1) * 4]; // always long-format
            for (int gid = 0; gid < numGlyphs; gid++) {
                ByteUtils.writeInt(newLoca, gid * 4, newGlyf.size());
                byte[] data = null;
                // A GlyphDirectory string always wins over the glyph in the original glyf. Gids
                // past the old maxp count that have no entry become empty glyphs of zero length.
                if (gdir.get(gid) instanceof PsString) {
                    data = ((PsString) gdir.get(gid)).value;
                } else if (glyf != null && loca != null && gid < maxpGlyphs) {
                    // Take the glyph from the original glyf table via the original loca
                    int go = longLoca ? ByteUtils.readInt(ttf, loca[0] + gid * 4)
                            : 2 * (((ttf[loca[0] + gid*2] & 0xFF) << 8) | (ttf[loca[0] + gid*2 + 1] & 0xFF));
                    int gn = longLoca ? ByteUtils.readInt(ttf, loca[0] + gid*4 + 4)
                            : 2 * (((ttf[loca[0] + gid*2 + 2] & 0xFF) << 8) | (ttf[loca[0] + gid*2 + 3] & 0xFF));
                    // The glyph is copied only when its end lies inside both the file and the
                    // declared glyf length. A bad loca pair therefore yields an empty glyph rather
                    // than an exception.
                    if (go >= 0 && gn > go && glyf[0] + gn <= ttf.length)
                        if (gn <= glyf[1])  data = java.util.Arrays.copyOfRange(ttf, glyf[0] + go, glyf[0] + gn);
                }
                if (data != null) {
                    newGlyf.write(data);
                    // An odd-length glyph gets a padding byte so the next glyph starts on an even
                    // offset, as loca offsets are expected to be.
                    if ((data.length & 1) != 0) newGlyf.write(0); // 2-byte align
                }
            }
            // The closing loca entry equals the total glyf size, so the last glyph's length can be
            // read as entry[n+1] minus entry[n].
            ByteUtils.writeInt(newLoca, numGlyphs * 4, newGlyf.size());

            // Assemble core tables
            java.util.Map<String, byte[]> data = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, int[]> e : tables.entrySet()) {
                int[] ol = e.getValue();
                // Tables whose range falls outside the file are dropped silently. The maxp and
                // head lookups below are safe only because both offsets were range-checked above.
                if (ol[0] >= 0 && ol[1] >= 0 && ol[0] + ol[1] <= ttf.length)
                    data.put(e.getKey(), java.util.Arrays.copyOfRange(ttf, ol[0], ol[0] + ol[1]));
            }
            data.put("glyf", newGlyf.toByteArray());
            data.put("loca", newLoca);

            // Fix maxp numGlyphs
            byte[] maxpTable = data.get("maxp");
            maxpTable[4] = (byte)(numGlyphs >> 8);
            maxpTable[5] = (byte)(numGlyphs);

            // Fix hhea numberOfHMetrics so it doesn't exceed numGlyphs,
            // and make hmtx large enough for the glyph count.
            byte[] hheaTable = data.get("hhea");
            byte[] hmtx      = data.get("hmtx");
            if (hheaTable != null && hheaTable.length >= 36 && hmtx != null) {
                int oldMetrics = ((hheaTable[34] & 0xFF) << 8) | (hheaTable[35] & 0xFF);
                // numberOfHMetrics may not exceed numGlyphs. The trimmed hmtx keeps numGlyphs full
                // 4-byte metrics and has no bearing-only tail.
                if (oldMetrics > numGlyphs) {
                    // Too many long-metrics; trim hmtx and fix hhea
                    data.put("hmtx", java.util.Arrays.copyOf(hmtx, numGlyphs * 4));
                    hheaTable[34] = (byte)(numGlyphs >> 8);
                    hheaTable[35] = (byte)(numGlyphs);
                } else {
                    // Check hmtx can hold 'oldMetrics' long-entries + bearing-only tail
                    int reqHmtxSize = oldMetrics * 4 + (numGlyphs - oldMetrics) * 2;
                    if (hmtx.length < reqHmtxSize)
                        data.put("hmtx", java.util.Arrays.copyOf(hmtx, reqHmtxSize));
                }
            }

            // head: force long-format loca + zero checkSumAdjustment
            byte[] headTable = data.get("head");
            headTable[50] = 0; headTable[51] = 1; // indexToLocFormat = 1
            // Table checksums change after the rebuild, so the whole-file adjustment is zeroed
            // rather than left stale.
            ByteUtils.writeInt(headTable, 8, 0);   // checkSumAdjustment = 0

            // Write sfnt
            int n = data.size();
            int offset = 12 + 16 * n;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] header = new byte[12 + 16 * n];
            System.arraycopy(ttf, 0, header, 0, 4);
            // These are the binary-search header fields. Example: for 10 tables, searchRange =
            // 8*16 = 128, entrySelector = 3 and rangeShift = 160 - 128 = 32.
            int searchRange = Integer.highestOneBit(n) * 16;
            ByteUtils.writeShort(header, 4, (short) n);
            ByteUtils.writeShort(header, 6, (short) searchRange);
            ByteUtils.writeShort(header, 8, (short) Integer.numberOfTrailingZeros(Integer.highestOneBit(n)));
            ByteUtils.writeShort(header, 10, (short) (n * 16 - searchRange));
            java.util.List<String> tags = new java.util.ArrayList<>(data.keySet());
            // Directory entries must be sorted by tag for the binary search that the header fields
            // describe.
            java.util.Collections.sort(tags);
            int t = 0;
            for (String tag : tags) {
                byte[] table = data.get(tag);
                int dir = 12 + 16 * t++;
                System.arraycopy(tag.getBytes(StandardCharsets.ISO_8859_1), 0, header, dir, 4);
                long sum = 0;
                for (int k = 0; k < table.length; k += 4) {
                    long word = 0;
                    for (int m = 0; m < 4; m++)
                        word = (word << 8) | (k + m < table.length ? table[k+m] & 0xFF : 0);
                    sum += word;
                }
                ByteUtils.writeInt(header, dir + 4, (int) sum);
                ByteUtils.writeInt(header, dir + 8, offset);
                ByteUtils.writeInt(header, dir + 12, table.length);
                // Each table starts on a 4-byte boundary, so its offset advances by the length
                // rounded up. Example: 37 bytes take 40.
                offset += (table.length + 3) & ~3;
            }
            out.write(header);
            for (String tag : tags) {
                byte[] table = data.get(tag);
                out.write(table);
                out.write(new byte[((table.length + 3) & ~3) - table.length]);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LOG.fine("applyGlyphDirectory: " + e.getMessage());
            return ttf;
        }
    }

    /**
     * Rebuilds an all-zero loca table from the glyf data.  The glyphs whose gids appear as
     * values in /CharStrings are assumed to lie back to back in ascending gid order, each
     * padded to 4 bytes; gids without data point at the next stored glyph.  Also repairs
     * the head table (zero version, zero magic number, indexToLocFormat) and the checksums
     * of loca and head.
     * <p>
     * Returns the original bytes if loca is not empty, nothing can be recovered, or on error.
     */
    static byte[] patchLocaFromCharStrings(byte[] ttf, PsDict fontDict) {
        if (ttf == null || ttf.length < 28) return ttf;
        try {
            int numTables = ((ttf[4] & 0xFF) << 8) | (ttf[5] & 0xFF);

            // Build table tag-to-directory-offset map
            Map<String, Integer> tagToDir = new LinkedHashMap<>();
            for (int i = 0; i < numTables; i++) {
                int dirOff = 12 + i * 16;
                if (dirOff + 16 > ttf.length) break;
                String tag = new String(ttf, dirOff, 4, StandardCharsets.ISO_8859_1);
                tagToDir.put(tag, dirOff);
            }
            if (!tagToDir.containsKey("loca") || !tagToDir.containsKey("glyf") || !tagToDir.containsKey("maxp"))
                return ttf;

            int locaDir = tagToDir.get("loca");
            int locaOff = ByteUtils.readInt(ttf, locaDir + 8);
            int locaLen = ByteUtils.readInt(ttf, locaDir + 12);
            if (locaOff < 0 || locaOff + locaLen > ttf.length || locaLen < 4) return ttf;

            // Only an empty loca is rebuilt: check its head (after entry 0) and its last 6 bytes
            boolean allZero = true;
            // Entry 0 is always 0, so checking starts at byte 2. Only the first 20 bytes and the
            // last 6 bytes are sampled, not the whole table.
            int checkEnd = Math.min(locaLen, 20);
            for (int i = 2; i < checkEnd; i++) {
                if (ttf[locaOff + i] != 0) { allZero = false; break; }
            }
            if (allZero && locaLen > 8) {
                for (int i = locaLen - 6; i < locaLen; i++) {
                    if (ttf[locaOff + i] != 0) { allZero = false; break; }
                }
            }
            if (!allZero) return ttf;

            int glyfDir = tagToDir.get("glyf");
            int glyfOff = ByteUtils.readInt(ttf, glyfDir + 8);
            int glyfLen = ByteUtils.readInt(ttf, glyfDir + 12);
            if (glyfOff < 0 || glyfOff + glyfLen > ttf.length || glyfLen < 10) return ttf;

            int maxpDir = tagToDir.get("maxp");
            int maxpOff = ByteUtils.readInt(ttf, maxpDir + 8);
            int numGlyphs = ((ttf[maxpOff + 4] & 0xFF) << 8) | (ttf[maxpOff + 5] & 0xFF);
            if (numGlyphs == 0) return ttf;

            // Collect the gids used by /CharStrings
            Object csObj = fontDict != null ? fontDict.get("CharStrings") : null;
            if (!(csObj instanceof PsDict)) return ttf;
            PsDict cs = (PsDict) csObj;
            List<Integer> gidList = new ArrayList<>();
            for (Object v : cs.values.values()) {
                if (v instanceof Number) {
                    int gid = ((Number) v).intValue();
                    if (gid >= 0 && gid < numGlyphs) gidList.add(gid);
                }
            }
            if (gidList.isEmpty()) return ttf;
            // Duplicate gids from several glyph names that share one glyph are collapsed, so each
            // stored glyph is measured once.
            int[] sortedGids = gidList.stream().mapToInt(Integer::intValue).distinct().sorted().toArray();
            int glyphCount = sortedGids.length;

            // Walk the glyf table to measure each stored glyph
            int[] glyphSizes = new int[glyphCount];
            int cursor = 0;
            for (int g = 0; g < glyphCount; g++) {
                // A glyph smaller than the 10-byte header cannot start at this cursor. It is given
                // size 0, which leaves later glyph starts unmoved.
                if (cursor + 10 > glyfLen) {
                    glyphSizes[g] = 0;
                    continue;
                }
                int nContours = (short) (((ttf[glyfOff + cursor] & 0xFF) << 8) | (ttf[glyfOff + cursor + 1] & 0xFF));
                int size = nContours >= 0
                        ? parseSimpleGlyphSize(ttf, glyfOff + cursor, glyfOff + glyfLen)
                        : parseCompositeGlyphSize(ttf, glyfOff + cursor, glyfOff + glyfLen);
                // On a malformed glyph the walk stops. Its size and every later size stay 0, so
                // those gids point at the end of the parsed data.
                if (size < 0) break;
                glyphSizes[g] = size;
                // Stored glyphs are assumed to be padded to 4 bytes. Example: a 37-byte glyph
                // moves the cursor on by 40.
                cursor += (size + 3) & ~3;
                if (cursor > glyfLen) cursor = glyfLen;
            }

            // Start offsets of the stored glyphs (4-byte aligned)
            int[] glyphStart = new int[glyphCount];
            int off = 0;
            for (int i = 0; i < glyphCount; i++) {
                glyphStart[i] = off;
                off += (glyphSizes[i] + 3) & ~3;
                if (off > glyfLen) off = glyfLen;
            }

            // Prefer short loca when it fits; switch format if the table is too small
            int locaFormat = (glyfLen / 2 < 65536 && locaLen >= (numGlyphs + 1) * 2) ? 0 : 1;
            int entrySize = (locaFormat == 0) ? 2 : 4;
            if (locaLen < (numGlyphs + 1) * entrySize) {
                locaFormat ^= 1;
                entrySize = (locaFormat == 0) ? 2 : 4;
                // If neither format fits the existing loca length, nothing is rewritten, because
                // the table cannot be grown in place.
                if (locaLen < (numGlyphs + 1) * entrySize) return ttf;
            }

            byte[] buf = ttf.clone();
            for (int gid = 0; gid <= numGlyphs; gid++) {
                int locaVal;
                if (gid == numGlyphs) {
                    locaVal = glyfLen;
                } else {
                    int pos = Arrays.binarySearch(sortedGids, gid);
                    if (pos >= 0) {
                        locaVal = glyphStart[pos];
                    } else {
                        // No data for this gid: point at the next stored glyph
                        int ins = -(pos + 1);
                        // A gid with no data gets the next stored glyph's start, which makes it an
                        // empty glyph because its end equals its start.
                        locaVal = ins < glyphCount ? glyphStart[ins] : glyfLen;
                    }
                }
                if (locaFormat == 0) {
                    // Short format stores half the offset. Glyph starts are multiples of 4 here,
                    // so no odd offset is lost.
                    int v = locaVal / 2;
                    buf[locaOff + gid * 2] = (byte) (v >> 8);
                    buf[locaOff + gid * 2 + 1] = (byte) (v & 0xFF);
                } else {
                    ByteUtils.writeInt(buf, locaOff + gid * 4, locaVal);
                }
            }

            // loca checksum
            int locaCs = 0;
            for (int i = 0; i < locaLen; i += 4) {
                locaCs += ByteUtils.readInt(buf, locaOff + i);
            }
            ByteUtils.writeInt(buf, locaDir + 4, locaCs);

            // head: version, magicNumber, indexToLocFormat and checksum
            if (tagToDir.containsKey("head")) {
                int headDir = tagToDir.get("head");
                int headOff = ByteUtils.readInt(buf, headDir + 8);
                int headLen = ByteUtils.readInt(buf, headDir + 12);
                if (headOff + 54 <= buf.length) {
                    if (ByteUtils.readInt(buf, headOff) == 0) {
                        ByteUtils.writeInt(buf, headOff, 0x00010000);
                    }
                    if (ByteUtils.readInt(buf, headOff + 12) == 0) {
                        // The head magic number is fixed at 0x5F0F3CF5. A zero here marks the
                        // table as blanked, not as a real value.
                        ByteUtils.writeInt(buf, headOff + 12, 0x5F0F3CF5);
                    }
                    buf[headOff + 50] = 0;
                    buf[headOff + 51] = (byte) locaFormat;
                    // Checksum without checkSumAdjustment (offset 8)
                    int headCs = 0;
                    for (int i = 0; i + 4 <= headLen; i += 4) {
                        // The checksumming skips the word at offset 8, which holds
                        // checkSumAdjustment, as the checksum for head requires. A headLen that is
                        // not a multiple of 4 ignores its tail.
                        if (i != 8) headCs += ByteUtils.readInt(buf, headOff + i);
                    }
                    ByteUtils.writeInt(buf, headDir + 4, headCs);
                }
            }
            return buf;
        } catch (Exception e) {
            return ttf;
        }
    }

    /**
     * Returns the byte size of the simple glyph at {@code start}, or -1 if it is malformed
     * or runs past {@code glyfEnd}.
     */
    static int parseSimpleGlyphSize(byte[] buf, int start, int glyfEnd) {
        if (start + 10 > glyfEnd) return -1;
        int nContours = (short) (((buf[start] & 0xFF) << 8) | (buf[start + 1] & 0xFF));
        if (nContours < 0) return -1;
        // A glyph with zero contours is just the 10-byte header, with no points or instructions.
        if (nContours == 0) return 10;

        // Header + endPtsOfContours, then instructions
        int offset = 10 + nContours * 2;
        if (start + offset + 2 > glyfEnd) return -1;
        int instrLen = ((buf[start + offset] & 0xFF) << 8) | (buf[start + offset + 1] & 0xFF);
        offset += 2 + instrLen;
        if (start + offset > glyfEnd) return -1;

        int endPtIdx = 10 + (nContours - 1) * 2;
        // The last endPtsOfContours value is the largest point index, so the point count is one
        // more than it.
        int nPts = (((buf[start + endPtIdx] & 0xFF) << 8) | (buf[start + endPtIdx + 1] & 0xFF)) + 1;

        // Flags (with repeat counts)
        int[] flags = new int[nPts];
        int pt = 0;
        while (pt < nPts) {
            if (start + offset >= glyfEnd) return -1;
            int flag = buf[start + offset++] & 0xFF;
            flags[pt++] = flag;
            // Repeat flag 0x08: the next byte says how many more points share this flag. The fill
            // stops at nPts even if the count runs past it.
            if ((flag & 0x08) != 0) {
                if (start + offset >= glyfEnd) return -1;
                int rep = buf[start + offset++] & 0xFF;
                for (int r = 0; r < rep && pt < nPts; r++) {
                    flags[pt++] = flag;
                }
            }
        }

        // x coordinates
        for (int i = 0; i < nPts; i++) {
            // A short x (0x02) takes 1 byte. With 0x02 clear and 0x10 set, x repeats the previous
            // value and takes no bytes; otherwise it takes 2 bytes. The y flags follow the same
            // pattern with 0x04 and 0x20.
            if ((flags[i] & 0x02) != 0) {
                offset++;
            } else if ((flags[i] & 0x10) == 0) {
                offset += 2;
            }
        }
        // y coordinates
        for (int i = 0; i < nPts; i++) {
            if ((flags[i] & 0x04) != 0) {
                offset++;
            } else if ((flags[i] & 0x20) == 0) {
                offset += 2;
            }
        }
        // The coordinate bytes are not bounds-checked against glyfEnd, so the size returned can
        // run past it.
        return offset;
    }

    /**
     * Returns the byte size of the composite glyph at {@code start}, or -1 if a component
     * record runs past {@code glyfEnd}.
     */
    static int parseCompositeGlyphSize(byte[] buf, int start, int glyfEnd) {
        if (start + 10 > glyfEnd) return -1;
        int offset = 10;
        boolean hasMore = true;
        boolean hasInstructions = false;
        while (hasMore) {
            if (start + offset + 4 > glyfEnd) return -1;
            int flags = ((buf[start + offset] & 0xFF) << 8) | (buf[start + offset + 1] & 0xFF);
            offset += 4;                                   // flags + glyphIndex
            // ARG_1_AND_2_ARE_WORDS (0x01) makes the arguments two 16-bit values; otherwise they
            // are two bytes.
            offset += (flags & 0x01) != 0 ? 4 : 2;          // arguments: words or bytes
            if ((flags & 0x08) != 0) {
                offset += 2;                               // scale
            } else if ((flags & 0x40) != 0) {
                offset += 4;                               // x and y scale
            } else if ((flags & 0x80) != 0) {
                offset += 8;                               // 2x2 transform
            }
            // MORE_COMPONENTS (0x20) continues the loop. WE_HAVE_INSTRUCTIONS (0x100) on any
            // component means an instruction block follows the last one.
            hasMore = (flags & 0x20) != 0;
            if ((flags & 0x100) != 0) hasInstructions = true;
        }
        // If the instruction length word would run past glyfEnd, it is not read and the size ends
        // after the components.
        if (hasInstructions && start + offset + 2 <= glyfEnd) {
            int instrLen = ((buf[start + offset] & 0xFF) << 8) | (buf[start + offset + 1] & 0xFF);
            offset += 2 + instrLen;
        }
        return offset;
    }

    // endregion
}
