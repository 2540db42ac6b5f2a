package org.brarilio.tools.commons.pdf2xlsx;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translations of the no-text diagnostic, so it matches the language of the caller. The texts live in
 * {@code NoTextNote.txt} next to the class, one {@code language = text} line each; lines starting with {@code #} are
 * skipped.
 */
final class NoTextNote {

    private static final String ENGLISH = "No text was found in this PDF. If its pages are scans or its text is "
            + "drawn as shapes, run OCR on the PDF first (PDF24 OCR) and convert it again.";

    private static volatile Map<String, String> texts;

    private NoTextNote() {
    }

    /**
     * The note in the language for a BCP-47 tag, or for the default locale when none is given. Taiwan, Hong Kong and
     * traditional Chinese tags use the {@code zh-tw} text; every other tag falls back to its language, then to English.
     */
    static String text(String lang) {
        // A blank or null tag falls back to the default locale; lowercasing and turning "_" into
        // "-" lets "zh_TW" and "ZH-tw" match the same prefixes.
        String tag = (lang == null || lang.isBlank() ? Locale.getDefault().toLanguageTag() : lang)
                .toLowerCase(Locale.ROOT).replace('_', '-');

        Map<String, String> t = texts();
        // Checked before the language cut below, which would reduce these tags to plain "zh".
        if (tag.startsWith("zh-tw") || tag.startsWith("zh-hk") || tag.startsWith("zh-hant")) {
            return t.getOrDefault("zh-tw", ENGLISH);
        }

        int dash = tag.indexOf('-');
        // The language is the part before the first dash, so "de-at" uses "de"; a tag with no dash
        // is used whole. Any tag missing from the file gets English.
        return t.getOrDefault(dash > 0 ? tag.substring(0, dash) : tag, ENGLISH);
    }

    private static Map<String, String> texts() {
        Map<String, String> map = texts;
        // Two threads may both load the map on first use; each builds a full map before publishing
        // it through the volatile field, so readers never see a half-filled one.
        if (map == null) {
            map = new HashMap<>();
            try (InputStream in = NoTextNote.class.getResourceAsStream("NoTextNote.txt")) {
                if (in != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Only the first " = " separates, so a text may contain " = " itself; a
                        // line without it, or with nothing before it, is skipped.
                        int sep = line.indexOf(" = ");
                        if (!line.startsWith("#") && sep > 0) {
                            map.put(line.substring(0, sep).trim(), line.substring(sep + 3).trim());
                        }
                    }
                }
            } catch (Exception ignored) {
                // A missing or unreadable file leaves English only.
            }
            // Also stored when loading failed, so a missing file is not retried on every call.
            texts = map;
        }
        return map;
    }
}
