/*
 * Wraps PDFBox's global font mapper so that a CID font the default mapper resolves only with a
 * fallback, or not at all, can be replaced by a CJK font read from disk. install registers the
 * wrapper once and keeps the previous mapper as its delegate. getCIDFont asks that delegate first,
 * then picks a family from the CID system info or from script tokens in the font name, and loads
 * the regular or bold file. Loaded fonts, including failed lookups stored as null, are cached in a
 * map guarded by the instance lock.
 */
package org.brarilio.tools.commons.text;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/**
 * Font mapper that substitutes a Noto Sans CJK family for CID fonts the default mapper can only resolve with a
 * fallback. Fonts are read from fontsDir/&lt;family&gt;/regular.ttf and bold.ttf; all other lookups go to the
 * default mapper.
 */
public final class CjkFontMapper implements FontMapper {

    private static final Logger LOG = Logger.getLogger(CjkFontMapper.class.getName());

    /**
     * Keys are Adobe CID orderings; values are the subdirectory names under fontsDir.
     */
    private static final Map<String, String> FAMILY_BY_ORDERING = Map.of(
            "GB1", "NotoSansSimplifiedChinese",
            "CNS1", "NotoSansTraditionalChinese",
            "Japan1", "NotoSansJapanese",
            "Korea1", "NotoSansKorean");

    // font-name tokens that identify the script of a CJK font
    private static final Pattern JAPANESE = Pattern.compile(
            "(?i).*(mincho|msgothic|mspgothic|msuigothic|meiryo|hiragino|heisei|kozuka|kozmin|kozgo|yugoth|yumin|ipaex|ipagothic|ipamincho|osaka).*");
    private static final Pattern KOREAN = Pattern.compile(
            "(?i).*(batang|gulim|dotum|gungsuh|malgun|myeongjo|hygothic|hysmyeongjo|nanum|hangul).*");
    private static final Pattern TRADITIONAL = Pattern.compile(
            "(?i).*(msung|mhei|mingliu|pmingliu|dfkai|kaiu|jhenghei|adobeming).*");
    private static final Pattern SIMPLIFIED = Pattern.compile(
            "(?i).*(stsong|stheiti|stkaiti|stfangsong|simsun|simhei|nsimsun|kaiti|fangsong|yahei|dengxian|adobesong|adobeheiti|adobekaiti|adobefangsong).*");

    private final FontMapper defaultMapper;
    private final File fontsDir;
    private final Map<String, TrueTypeFont> fonts = new HashMap<>();

    private CjkFontMapper(FontMapper defaultMapper, File fontsDir) {
        this.defaultMapper = defaultMapper;
        this.fontsDir = fontsDir;
    }

    /**
     * Does nothing unless the directory holds at least one family's regular.ttf. It never wraps a
     * mapper that is already a CjkFontMapper, so repeated calls install it at most once, and
     * synchronized stops two concurrent calls from both wrapping.
     */
    public static synchronized void install(File fontsDir) {
        if (fontsDir == null || !fontsDir.isDirectory()) {
            return;
        }
        boolean any = FAMILY_BY_ORDERING.values().stream()
                .anyMatch(f -> new File(fontsDir, f + "/regular.ttf").isFile());
        FontMapper current = FontMappers.instance();
        if (any && !(current instanceof CjkFontMapper)) {
            FontMappers.set(new CjkFontMapper(current, fontsDir));
        }
    }

    @Override
    public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont, PDFontDescriptor fontDescriptor) {
        return defaultMapper.getTrueTypeFont(baseFont, fontDescriptor);
    }

    @Override
    public FontMapping<FontBoxFont> getFontBoxFont(String baseFont, PDFontDescriptor fontDescriptor) {
        return defaultMapper.getFontBoxFont(baseFont, fontDescriptor);
    }

    @Override
    public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor fontDescriptor, PDCIDSystemInfo cidSystemInfo) {
        CIDFontMapping mapping = defaultMapper.getCIDFont(baseFont, fontDescriptor, cidSystemInfo);
        // A non-fallback match from the default mapper always wins. Otherwise that mapping,
        // possibly null, is returned whenever no family or readable file is found.
        if (mapping != null && !mapping.isFallback()) {
            return mapping;
        }
        String family = cidSystemInfo == null ? familyFor(baseFont, null, null)
                : familyFor(baseFont, cidSystemInfo.getRegistry(), cidSystemInfo.getOrdering());
        if (family == null) {
            return mapping;
        }
        TrueTypeFont font = font(family, isBold(baseFont, fontDescriptor));
        if (font == null) {
            return mapping;
        }
        // The loaded TrueType font is passed as the FontBox font, and the mapping is still flagged
        // as a fallback.
        return new CIDFontMapping(null, font, true);
    }

    /** The Noto CJK family for a CID font, or null when no mapping applies. */
    static String familyFor(String baseFont, String registry, String ordering) {
        // An Adobe registry with a known ordering decides the family directly; any other ordering
        // falls through to the name checks.
        if ("Adobe".equals(registry) && ordering != null) {
            String family = FAMILY_BY_ORDERING.get(ordering);
            if (family != null) {
                return family;
            }
        }
        // Spaces, underscores and hyphens are removed before matching, so "MS Gothic" becomes
        // "MSGothic" and matches the Japanese token msgothic.
        String name = baseFont == null ? "" : baseFont.replaceAll("[\\s_-]", "");
        // checked in order; the first matching script wins
        if (SIMPLIFIED.matcher(name).matches()) {
            return "NotoSansSimplifiedChinese";
        }
        if (TRADITIONAL.matcher(name).matches()) {
            return "NotoSansTraditionalChinese";
        }
        if (KOREAN.matcher(name).matches()) {
            return "NotoSansKorean";
        }
        if (JAPANESE.matcher(name).matches()) {
            return "NotoSansJapanese";
        }
        return null;
    }

    /**
     * The descriptor decides when it forces bold or has a weight of 600 or more. Otherwise the
     * name decides, so "SimHei-Bold" counts as bold.
     */
    private static boolean isBold(String baseFont, PDFontDescriptor fd) {
        if (fd != null && (fd.isForceBold() || fd.getFontWeight() >= 600)) {
            return true;
        }
        String name = baseFont == null ? "" : baseFont.toLowerCase(Locale.ROOT);
        return name.contains("bold") || name.contains("heavy") || name.contains("black");
    }

    /**
     * The key doubles as the relative path: NotoSansJapanese/bold resolves to
     * fontsDir/NotoSansJapanese/bold.ttf. Because null results are cached too, a missing or
     * unreadable file is tried only once.
     */
    private synchronized TrueTypeFont font(String family, boolean bold) {
        String key = family + (bold ? "/bold" : "/regular");
        if (fonts.containsKey(key)) {
            return fonts.get(key);
        }
        File file = new File(fontsDir, key + ".ttf");
        // The recursive call re-enters the same lock, and the regular result (possibly null) is
        // cached under the bold key as well.
        if (bold && !file.isFile()) {
            // no bold face installed: reuse the regular one
            TrueTypeFont regular = font(family, false);
            fonts.put(key, regular);
            return regular;
        }
        TrueTypeFont font = null;
        if (file.isFile()) {
            try {
                // A parse failure is logged and leaves font null, so callers fall back to the
                // default mapping.
                font = new TTFParser().parse(new RandomAccessReadBufferedFile(file));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Cannot read CJK fallback font " + file, e);
            }
        }
        fonts.put(key, font);
        return font;
    }

}
