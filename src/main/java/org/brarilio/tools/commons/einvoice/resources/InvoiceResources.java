package org.brarilio.tools.commons.einvoice.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.brarilio.tools.commons.misc.Props;

public class InvoiceResources {

    /** Language tags that have no i18n_*.props file and get mapped to one that does. */
    private static final Map<String, String> LANG_ALIASES = Map.ofEntries(
            Map.entry("zh-hans", "zh"),
            Map.entry("zh-cn", "zh"),
            Map.entry("zh-sg", "zh"),
            Map.entry("zh-tw", "zh-hant"),
            Map.entry("zh-hk", "zh-hant"),
            Map.entry("zh-mo", "zh-hant"),
            Map.entry("pt-pt", "pt"),
            Map.entry("nb", "no"),
            Map.entry("nn", "no"),
            Map.entry("sr", "sr-latn"),
            Map.entry("iw", "he")
    );

    public static String resolveLangCode(String langCode) {
        // Null becomes "", and "pt_BR" becomes "pt-br", so underscores and case do not affect
        // lookup.
        String code = langCode == null ? "" : langCode.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // walk down the subtags: "de-AT" -> "de", "pt-BR" -> "pt", etc.
        for (String tag = code; !tag.isEmpty(); tag = tag.contains("-") ? tag.substring(0, tag.lastIndexOf('-')) : "") {
            // An existing i18n file wins over an alias, so adding "i18n_zh-cn.props" would stop
            // "zh-cn" from mapping to "zh".
            if (hasI18n(tag)) {
                return tag;
            }
            // Aliases are checked per subtag level, so "zh-tw-x" reaches the "zh-tw" alias after
            // one step.
            String alias = LANG_ALIASES.get(tag);
            if (alias != null) {
                return alias;
            }
        }
        // nothing matched - return the primary subtag
        int dash = code.indexOf('-');
        // The result may name a language with no i18n file, e.g. "xx-yy" gives "xx"; htmlLang and
        // loadI18n handle that.
        return dash > 0 ? code.substring(0, dash) : code;
    }

    /**
     * Resolves a language code for use as the html lang attribute: "zh" becomes "zh-Hans",
     * languages without an i18n file fall back to "de". The primary subtag stays lowercase,
     * script subtags are title-cased and region subtags upper-cased.
     */
    public static String htmlLang(String langCode) {
        String code = resolveLangCode(langCode);
        // Unknown languages fall back to "de" rather than "en".
        if (!hasI18n(code)) {
            code = "de";
        }
        // Plain "zh" resolves to simplified Chinese, so the script is named explicitly for the
        // html lang attribute.
        if (code.equals("zh")) {
            return "zh-Hans";
        }
        String[] parts = code.split("-");
        StringBuilder sb = new StringBuilder(parts[0]); // primary subtag stays lowercase
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            sb.append('-')
                    .append(part.length() == 4 // script subtag: "hans"/"hant" -> "Hans"/"Hant"
                            ? Character.toUpperCase(part.charAt(0)) + part.substring(1)
                            : part.toUpperCase(Locale.ROOT)); // region: "cn" -> "CN"
        }
        return sb.toString();
    }

    private static boolean hasI18n(String code) {
        // The empty check keeps "i18n_.props" from ever being looked up.
        return !code.isEmpty() && InvoiceResources.class.getResource("i18n_" + code + ".props") != null;
    }

    public static String read(String name, String charset) throws IOException {
        // The name is resolved relative to this class's package.
        return IOUtils.toString(InvoiceResources.class.getResource(name), charset);
    }

    /**
     * Returns an empty Props when neither the given nor the default language has a file.
     */
    public static Props loadI18n(String langCode, String defLangCode) throws IOException {
        Props props = new Props();
        // fall back to the default language if there is no file for the given one
        InputStream i18nStream = InvoiceResources.class.getResourceAsStream("i18n_" + langCode + ".props");
        if (i18nStream == null) {
            i18nStream = InvoiceResources.class.getResourceAsStream("i18n_" + defLangCode + ".props");
        }
        if (i18nStream != null) {
            props.addAll(Props.load(i18nStream));
            // The stream is not closed if Props.load throws.
            i18nStream.close();
        }
        return props;
    }

}
