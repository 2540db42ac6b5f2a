package org.brarilio.tools.commons.pdfcompressor;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Font COS-structure helpers: ToUnicode CMap parsing and the XObject-recursing
 * font-dict reference rewrite used by {@link FontDictDeduplicator}.
 */
final class FontSubsetSupport {
    private FontSubsetSupport() {}

    // parses ToUnicode CMap text into code-to-codepoint mappings (bfchar, bfrange and
    // bfrange-array syntax). Only targets up to U+FFFF are kept.
    static void parseToUnicodeCMap(String text, Map<Integer, Integer> out) {
        Pattern hexPat = Pattern.compile("<([0-9A-Fa-f]+)>");
        Matcher bfcharBlock = Pattern.compile("beginbfchar(.*?)endbfchar", Pattern.DOTALL).matcher(text);
        while (bfcharBlock.find()) {
            // Each bfchar pair maps one code; a target longer than four hex digits, such as a
            // surrogate pair, is a value over 0xFFFF and is dropped. Hex too long for an int
            // drops the entry as well.
            Matcher m = Pattern.compile("<([0-9A-Fa-f]+)>\\s*<([0-9A-Fa-f]+)>").matcher(bfcharBlock.group(1));
            while (m.find()) {
                int code;
                int cp;
                try {
                    code = Integer.parseInt(m.group(1), 16);
                    cp = Integer.parseInt(m.group(2), 16);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (cp <= 0xFFFF) out.put(code, cp);
            }
        }
        Matcher bfrangeBlock = Pattern.compile("beginbfrange(.*?)endbfrange", Pattern.DOTALL).matcher(text);
        while (bfrangeBlock.find()) {
            String block = bfrangeBlock.group(1).trim();
            Matcher entry = Pattern.compile("<([0-9A-Fa-f]+)>\\s*<([0-9A-Fa-f]+)>\\s*(\\[.*?\\]|<[0-9A-Fa-f]+>)", Pattern.DOTALL).matcher(block);
            while (entry.find()) {
                int start = Integer.parseInt(entry.group(1), 16);
                int end = Integer.parseInt(entry.group(2), 16);
                String dest = entry.group(3).trim();
                if (dest.startsWith("[")) {
                    // array form: each element in order
                    Matcher arrM = hexPat.matcher(dest);
                    int code = start;
                    // Mapping stops at end or when array elements run out, whichever comes first.
                    while (arrM.find() && code <= end) {
                        int cp = -1;
                        try {
                            cp = Integer.parseInt(arrM.group(1), 16);
                        } catch (NumberFormatException e) {
                            // too long for an int: this element is dropped
                        }
                        if (cp >= 0 && cp <= 0xFFFF) {
                            out.put(code, cp);
                        }
                        code++;
                    }
                } else {
                    // base form: sequential unicode from base
                    int baseUnicode;
                    try {
                        baseUnicode = Integer.parseInt(dest.replaceAll("[<>]", ""), 16);
                    } catch (NumberFormatException e) {
                        continue; // too long for an int, such as a surrogate pair: dropped
                    }
                    // codes past this point would map above U+FFFF
                    long last = Math.min((long) end, (long) start + 0xFFFF - baseUnicode);
                    for (long code = start; code <= last; code++) {
                        long cp = baseUnicode + (code - start);
                        if (cp <= 0xFFFF) {
                            out.put((int) code, (int) cp);
                        }
                    }
                }
            }
        }
    }

    /*
     * Rewrite all /Font refs in a resource dictionary (and the /XObject form chain reachable
     * from it) to canonical targets via the supplied redirect map (keyed by duplicate
     * COSObject). Cycle-safe via a visited set of form streams.
     */
    static void rewriteFontDictRefs(COSDictionary resDict,
                                    Map<COSObject, COSObject> redirectMap,
                                    Set<COSBase> visitedForms) {
        // Only a direct or resolvable /Font subdictionary is processed; direct font dicts inside
        // it stay untouched.
        COSDictionary fontSubDict = resDict.getCOSDictionary(COSName.FONT);
        if (fontSubDict != null) {
            // only indirect font entries can be redirected
            for (COSName key : fontSubDict.keySet()) {
                COSBase item = fontSubDict.getItem(key);
                if (item instanceof COSObject cosObj) {
                    COSObject canonical = redirectMap.get(cosObj);
                    if (canonical != null) {
                        // Only the entry is replaced; the duplicate object itself stays in the
                        // document.
                        fontSubDict.setItem(key, canonical);
                    }
                }
            }
        }
        // recurse into /XObject form streams' Resources
        COSDictionary xobjDict = resDict.getCOSDictionary(COSName.XOBJECT);
        if (xobjDict != null) {
            for (COSName key : xobjDict.keySet()) {
                COSBase val = xobjDict.getDictionaryObject(key);
                if (val instanceof COSStream formStream) {
                    // A form already seen is skipped, which both breaks cycles and keeps shared
                    // forms from being rewritten twice.
                    if (visitedForms.add(formStream)) {
                        COSDictionary formRes = formStream.getCOSDictionary(COSName.RESOURCES);
                        if (formRes != null) {
                            rewriteFontDictRefs(formRes, redirectMap, visitedForms);
                        }
                    }
                }
            }
        }
    }

}
