/*
 * Finds and loads fonts for PDFBox documents from three sources: the standard 14 PDF fonts, family
 * folders described by an info.props file, and loose TrueType files that are grouped by the family
 * and subfamily names inside each file. Family lookups merge all three sources in that order on
 * every call. Results parsed from loose-file directories are kept in a static map keyed by
 * directory path and shared by every instance. Support for a text is tested by measuring it with a
 * candidate font and treating any exception as a missing glyph. Fonts are loaded into a caller's
 * PDDocument, which then owns the parsed font data.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.brarilio.tools.commons.text.BidiText;
import org.brarilio.tools.commons.text.IgnorableChars;

/**
 * An instance holds only its registered directories; it keeps no font objects, so each query
 * rebuilds its list from those directories and the shared cache.
 */
public class FontManager {

    // caches the fontInfos and fontFamilyInfos
    private static HashMap<String, Object> cache = new HashMap<>();

    /**
     * Each entry is a parent folder whose direct subfolders are read as families by
     * readFontFamilyInfos, and it is read again on every lookup.
     */
    private List<File> fontsDirs = new ArrayList<>();
    /**
     * Each entry is scanned recursively for .ttf files, and the parsed result is cached per path
     * in the static cache.
     */
    private List<File> fontFilesDirs = new ArrayList<>();

    // fontsDir should contain multiple family fonts folders with info.props in it
    public void addFontsDir(File fontDir) {
        // Duplicates are kept, so adding the same folder twice lists each of its families twice.
        fontsDirs.add(fontDir);
    }

    // fontFilesDir should contain single font files
    public void addFontFilesDir(File fontFilesDir) {
        // Duplicates are kept; the cache then returns the same collection for both entries, so its
        // fonts appear twice in the merged lists.
        fontFilesDirs.add(fontFilesDir);
    }

    // -----------------------------------
    // access to base 14 standard fonts
    // -----------------------------------

    public static PDFont getStdFont(String fontName) {
        // Matching ignores case and accepts Times and Arial as aliases, so "arial-bold" gives
        // Helvetica-Bold; an unmatched name returns null, and each call builds a new PDType1Font.
        if (fontName.equalsIgnoreCase("Times-Roman") || fontName.equalsIgnoreCase("Times"))
            return new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
        if (fontName.equalsIgnoreCase("Times-Bold"))
            return new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD);
        if (fontName.equalsIgnoreCase("Times-Italic"))
            return new PDType1Font(Standard14Fonts.FontName.TIMES_ITALIC);
        if (fontName.equalsIgnoreCase("Times-BoldItalic"))
            return new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);
        if (fontName.equalsIgnoreCase("Helvetica") || fontName.equalsIgnoreCase("Arial"))
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        if (fontName.equalsIgnoreCase("Helvetica-Bold") || fontName.equalsIgnoreCase("Arial-Bold"))
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        if (fontName.equalsIgnoreCase("Helvetica-Oblique") || fontName.equalsIgnoreCase("Arial-Oblique"))
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
        if (fontName.equalsIgnoreCase("Helvetica-BoldOblique") || fontName.equalsIgnoreCase("Arial-BoldOblique"))
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
        if (fontName.equalsIgnoreCase("Courier"))
            return new PDType1Font(Standard14Fonts.FontName.COURIER);
        if (fontName.equalsIgnoreCase("Courier-Bold"))
            return new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD);
        if (fontName.equalsIgnoreCase("Courier-Oblique"))
            return new PDType1Font(Standard14Fonts.FontName.COURIER_OBLIQUE);
        if (fontName.equalsIgnoreCase("Courier-BoldOblique"))
            return new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE);
        if (fontName.equalsIgnoreCase("Symbol"))
            return new PDType1Font(Standard14Fonts.FontName.SYMBOL);
        if (fontName.equalsIgnoreCase("ZapfDingbats"))
            return new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);
        return null;
    }

    // also accepts the generic font names: serif, sans-serif, sans, monospace, mono
    public static PDFont getStdFont(String fontName, boolean bold, boolean italic) {
        // The flags choose the face only for the generic names handled here; any other name falls
        // through to the exact-name lookup below.
        if (fontName.equalsIgnoreCase("Times") || fontName.equalsIgnoreCase("serif")) {
            if (bold && italic)
                return new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);
            if (bold)
                return new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD);
            if (italic)
                return new PDType1Font(Standard14Fonts.FontName.TIMES_ITALIC);
            return new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
        }
        // Arial and the generic sans names all map to Helvetica faces, and Helvetica names its
        // slanted face Oblique, not Italic.
        if (fontName.equalsIgnoreCase("Helvetica") || fontName.equalsIgnoreCase("Arial") || fontName.equalsIgnoreCase("sans-serif") || fontName.equalsIgnoreCase("sans")) {
            if (bold && italic)
                return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
            if (bold)
                return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            if (italic)
                return new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        }
        if (fontName.equalsIgnoreCase("Courier") || fontName.equalsIgnoreCase("monospace") || fontName.equalsIgnoreCase("mono")) {
            if (bold && italic)
                return new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE);
            if (bold)
                return new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD);
            if (italic)
                return new PDType1Font(Standard14Fonts.FontName.COURIER_OBLIQUE);
            return new PDType1Font(Standard14Fonts.FontName.COURIER);
        }
        // Symbol and ZapfDingbats have a single face each, so the bold and italic flags are
        // ignored for them.
        if (fontName.equalsIgnoreCase("Symbol"))
            return new PDType1Font(Standard14Fonts.FontName.SYMBOL);
        if (fontName.equalsIgnoreCase("ZapfDingbats"))
            return new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);
        // The exact-name lookup ignores the flags, so ("Times-Bold", false, true) still gives
        // Times-Bold and an unknown name gives null.
        return getStdFont(fontName);
    }

    /**
     * Helvetica is the default, using the same four-way flag choice as the generic sans case
     * above.
     */
    public static PDFont getDefaultStdFont(boolean bold, boolean italic) {
        if (bold && italic)
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
        if (bold)
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        if (italic)
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    public enum FontType {
        SERIF, SANS, MONO, UNKNOWN;

        /**
         * Matching ignores case through toUpperCase, so "Sans" gives SANS, while null, blank or
         * unknown input such as "cursive" returns defaultValue.
         */
        public static FontType forName(String name, FontType defaultValue) {
            if (name == null || name.isBlank())
                return defaultValue;
            try {
                return FontType.valueOf(name.toUpperCase());
            } catch (Exception e) {
                return defaultValue;
            }
        }

        @Override
        public String toString() {
            // Lower-case output makes println show "serif" rather than "SERIF".
            return super.toString().toLowerCase();
        }
    }

    /**
     * A family is backed either by files, set by the folder and loose-file readers, or by
     * preloaded PDFonts, set only by getStdFontFamilyInfos; the package-private fields are filled
     * directly by FontManager.
     */
    public static class FontFamilyInfo {

        String familyName;
        /**
         * Loose-file families keep UNKNOWN, so filtering by SERIF, SANS or MONO never returns
         * them.
         */
        FontType type = FontType.UNKNOWN;

        /**
         * A file field is null when that face does not exist for the family.
         */
        File fileRegular;
        File fileItalic;
        File fileBold;
        File fileBoldItalic;

        // already loaded fonts, used when there are no files
        PDFont fontRegular;
        PDFont fontItalic;
        PDFont fontBold;
        PDFont fontBoldItalic;

        public String getFamilyName() {
            return familyName;
        }

        public FontType getType() {
            return type;
        }

        public File getFileRegular() {
            return fileRegular;
        }

        public File getFileItalic() {
            return fileItalic;
        }

        public File getFileBold() {
            return fileBold;
        }

        public File getFileBoldItalic() {
            return fileBoldItalic;
        }

        public PDFont getFontRegular() {
            return fontRegular;
        }

        public PDFont getFontItalic() {
            return fontItalic;
        }

        public PDFont getFontBold() {
            return fontBold;
        }

        public PDFont getFontBoldItalic() {
            return fontBoldItalic;
        }

        /**
         * True when at least one face file is set; hasOneFont is the same test for preloaded
         * fonts.
         */
        public boolean hasOneFile() {
            return fileRegular != null || fileBold != null || fileItalic != null || fileBoldItalic != null;
        }

        public boolean hasOneFont() {
            return fontRegular != null || fontBold != null || fontItalic != null || fontBoldItalic != null;
        }

        /**
         * Each face test counts either a file or a preloaded font for that face.
         */
        public boolean hasRegular() {
            return fileRegular != null || fontRegular != null;
        }

        public boolean hasBold() {
            return fileBold != null || fontBold != null;
        }

        public boolean hasItalic() {
            return fileItalic != null || fontItalic != null;
        }

        public boolean hasBoldItalic() {
            return fileBoldItalic != null || fontBoldItalic != null;
        }

        /**
         * Picks the requested face first, then a single-flag face with bold before italic, then
         * regular, then any face at all; for example bold and italic with only fontBold and
         * fontRegular set returns fontBold.
         */
        public PDFont getFont(boolean bold, boolean italic) {

            if (bold && italic && fontBoldItalic != null)
                return fontBoldItalic;
            if (bold && fontBold != null)
                return fontBold;
            if (italic && fontItalic != null)
                return fontItalic;
            if (fontRegular != null)
                return fontRegular;

            // These fallbacks ignore the flags, so a family with only a bold face returns it even
            // for a regular request.
            if (fontBold != null)
                return fontBold;
            if (fontItalic != null)
                return fontItalic;
            if (fontBoldItalic != null)
                return fontBoldItalic;

            return null;
        }

        /**
         * Uses the same preference order as getFont, but over the file fields.
         */
        public File getFile(boolean bold, boolean italic) {

            if (bold && italic && fileBoldItalic != null)
                return fileBoldItalic;
            if (bold && fileBold != null)
                return fileBold;
            if (italic && fileItalic != null)
                return fileItalic;
            if (fileRegular != null)
                return fileRegular;

            if (fileBold != null)
                return fileBold;
            if (fileItalic != null)
                return fileItalic;
            if (fileBoldItalic != null)
                return fileBoldItalic;

            return null;
        }

        /**
         * Files win over preloaded fonts; each call parses the chosen file again and adds a new
         * font to doc, and a family with neither files nor fonts throws a RuntimeException.
         */
        public PDFont loadFont(PDDocument doc, boolean bold, boolean italic) throws IOException {

            if (bold && italic && fileBoldItalic != null)
                return FontManager.loadFont(doc, fileBoldItalic);
            if (bold && fileBold != null)
                return FontManager.loadFont(doc, fileBold);
            if (italic && fileItalic != null)
                return FontManager.loadFont(doc, fileItalic);
            if (fileRegular != null)
                return FontManager.loadFont(doc, fileRegular);

            if (fileBold != null)
                return FontManager.loadFont(doc, fileBold);
            if (fileItalic != null)
                return FontManager.loadFont(doc, fileItalic);
            if (fileBoldItalic != null)
                return FontManager.loadFont(doc, fileBoldItalic);

            // Reached only when no file is set, as in the standard families, whose PDType1Font
            // objects are returned without being tied to doc.
            if (bold && italic && fontBoldItalic != null)
                return fontBoldItalic;
            if (bold && fontBold != null)
                return fontBold;
            if (italic && fontItalic != null)
                return fontItalic;
            if (fontRegular != null)
                return fontRegular;

            if (fontBold != null)
                return fontBold;
            if (fontItalic != null)
                return fontItalic;
            if (fontBoldItalic != null)
                return fontBoldItalic;

            throw new RuntimeException("Could not load font");
        }

        /**
         * Writes one semicolon-separated line; file faces show their file name, and preloaded
         * faces show "true", with "null" marking any missing face.
         */
        public void println(PrintStream out) {

            out.print(familyName);
            out.print("; ");
            out.print(type);
            out.print("; ");
            out.print(fileRegular == null ? "null" : fileRegular.getName());
            out.print("; ");
            out.print(fileItalic == null ? "null" : fileItalic.getName());
            out.print("; ");
            out.print(fileBold == null ? "null" : fileBold.getName());
            out.print("; ");
            out.print(fileBoldItalic == null ? "null" : fileBoldItalic.getName());
            out.print("; ");
            out.print(fontRegular == null ? "null" : "true");
            out.print("; ");
            out.print(fontItalic == null ? "null" : "true");
            out.print("; ");
            out.print(fontBold == null ? "null" : "true");
            out.print("; ");
            out.print(fontBoldItalic == null ? "null" : "true");
            out.println();
        }

        public void println() {
            println(System.out);
        }

        /**
         * Only the face chosen by getFont(false, false) or getFile(false, false) is tested, so a
         * family passes if its regular face, or its fallback face, can measure the whole text.
         */
        public boolean supportsAllChars(String text) {

            // Preloaded fonts are checked before files, which is the opposite order to loadFont.
            if (hasOneFont()) {
                try {
                    PDFont font = getFont(false, false);
                    // getStringWidth has to encode every character, so a character the font cannot
                    // encode throws, and that is read as unsupported.
                    float w = font.getStringWidth(text);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            if (hasOneFile()) {
                // The temporary document is closed by try-with-resources, which also closes the
                // parsed font registered to it in loadFont.
                try (PDDocument doc = new PDDocument()) {
                    PDFont font = FontManager.loadFont(doc, getFile(false, false));
                    float w = font.getStringWidth(text);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            // A family with no face at all supports nothing.
            return false;
        }
    }

    /**
     * Describes one loose font file, named from its own naming table by
     * readFontInfosFromFontFilesDir.
     */
    public static class FontInfo {

        String name;
        String family;
        String style;
        File file;

        public String getName() {
            return name;
        }

        public String getFamily() {
            return family;
        }

        public String getStyle() {
            return style;
        }

        public File getFile() {
            return file;
        }

        /**
         * The file field must be set, as readFontInfosFromFontFilesDir always does.
         */
        void println(PrintStream out) {
            out.print(name);
            out.print("; ");
            out.print(family);
            out.print("; ");
            out.print(style);
            out.print("; ");
            out.print(file.getName());
            out.println();
        }

        public void println() {
            println(System.out);
        }

        /**
         * Each call parses the file again into a throwaway document, so repeated checks over many
         * fonts cost one parse each.
         */
        public boolean supportsAllChars(String text) {

            try (PDDocument doc = new PDDocument()) {
                PDFont font = FontManager.loadFont(doc, file);
                float w = font.getStringWidth(text);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * The parser is chosen by file extension, ignoring case; .otf goes to OTFParser and .ttf to
     * TTFParser, and any other extension throws a RuntimeException.
     */
    public static PDFont loadFont(PDDocument doc, File fontFile) throws IOException {

        if (fontFile.getName().toLowerCase().endsWith(".otf")) {
            OTFParser otfParser = new OTFParser();
            OpenTypeFont otf = otfParser.parse(new RandomAccessReadBufferedFile(fontFile));
            // The true flag makes PDFBox embed only the subset of glyphs that the document uses.
            PDFont font = PDType0Font.load(doc, otf, true);
            // Registering makes doc close the parsed font when doc is closed, so doc must stay
            // open while the returned font is in use.
            doc.registerTrueTypeFontForClosing(otf);
            return font;
        }
        if (fontFile.getName().toLowerCase().endsWith(".ttf")) {
            TTFParser ttfParser = new TTFParser();
            TrueTypeFont ttf = ttfParser.parse(new RandomAccessReadBufferedFile(fontFile));
            PDFont font = PDType0Font.load(doc, ttf, true);
            doc.registerTrueTypeFontForClosing(ttf);
            return font;
        }
        throw new RuntimeException("Unsupported font file: " + fontFile);
    }

    // -----------------------------------
    // dirs with info.props and up to 4 fonts inside
    // -----------------------------------

    public static FontFamilyInfo readFontFamilyInfo(File fontDir) throws Exception {

        // Returns null when info.props is missing, has no type key, or the regular face file is
        // absent; for example "type=serif" with no format key needs regular.ttf.
        FontFamilyInfo fontInfo = new FontFamilyInfo();
        File infoProps = new File(fontDir, "info.props");
        if (!infoProps.exists())
            return null;
        Properties props = new Properties();
        try (FileReader reader = new FileReader(infoProps)) {
            props.load(reader);
        }
        // The type key is required, and its absence skips the folder without an error.
        String type = props.getProperty("type");
        if (type == null)
            return null;
        // The format becomes the file extension for all four face files, and it defaults to ttf.
        String format = props.getProperty("format");
        if (format == null)
            format = "ttf";
        // The family name is null if the family key is missing.
        fontInfo.familyName = props.getProperty("family");
        // Unlike FontType.forName, valueOf throws IllegalArgumentException for an unknown type,
        // which propagates to readFontFamilyInfos.
        FontType ft = FontType.valueOf(type.toUpperCase());
        fontInfo.type = ft;
        // The regular face is mandatory; the other three are optional.
        fontInfo.fileRegular = new File(fontDir, "regular." + format);
        if (!fontInfo.fileRegular.exists())
            return null;
        fontInfo.fileItalic = new File(fontDir, "italic." + format);
        if (!fontInfo.fileItalic.exists())
            fontInfo.fileItalic = null;
        fontInfo.fileBold = new File(fontDir, "bold." + format);
        if (!fontInfo.fileBold.exists())
            fontInfo.fileBold = null;
        fontInfo.fileBoldItalic = new File(fontDir, "bold_italic." + format);
        if (!fontInfo.fileBoldItalic.exists())
            fontInfo.fileBoldItalic = null;
        return fontInfo;
    }

    /**
     * Reads each direct subfolder as one family, without recursing, and returns an empty list for
     * a null or missing folder; nothing here is cached.
     */
    public static List<FontFamilyInfo> readFontFamilyInfos(File fontsDir) {

        List<FontFamilyInfo> list = new ArrayList<FontFamilyInfo>();
        if (fontsDir == null || !fontsDir.exists())
            return list;
        // Plain files in the parent folder are ignored.
        File[] fontDirs = fontsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        for (File fontDir : fontDirs) {
            try {
                FontFamilyInfo fontInfo = readFontFamilyInfo(fontDir);
                if (fontInfo != null)
                    list.add(fontInfo);
            } catch (Exception e) {
                // A folder that fails, for example with an unknown type, is printed and skipped,
                // so one bad folder does not drop the others.
                e.printStackTrace();
            }
        }
        return list;
    }

    // -----------------------------------
    // standard 14 fonts
    // -----------------------------------

    public static List<FontFamilyInfo> getStdFontFamilyInfos() {
        // Builds three families with preloaded fonts and no files, one per serif, sans and mono
        // type, so those type filters always find at least one family; new PDType1Font objects are
        // made on every call.
        List<FontFamilyInfo> list = new ArrayList<>();
        FontFamilyInfo times = new FontFamilyInfo();

        times.familyName = "Times";
        times.type = FontType.SERIF;
        times.fontRegular = new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
        times.fontBold = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD);
        times.fontBoldItalic = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);
        times.fontItalic = new PDType1Font(Standard14Fonts.FontName.TIMES_ITALIC);

        list.add(times);

        FontFamilyInfo helvetica = new FontFamilyInfo();

        helvetica.familyName = "Helvetica";
        helvetica.type = FontType.SANS;
        helvetica.fontRegular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        helvetica.fontBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        helvetica.fontBoldItalic = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
        helvetica.fontItalic = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);

        list.add(helvetica);

        FontFamilyInfo courier = new FontFamilyInfo();

        courier.familyName = "Courier";
        courier.type = FontType.MONO;
        courier.fontRegular = new PDType1Font(Standard14Fonts.FontName.COURIER);
        courier.fontBold = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD);
        courier.fontBoldItalic = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE);
        courier.fontItalic = new PDType1Font(Standard14Fonts.FontName.COURIER_OBLIQUE);

        list.add(courier);

        return list;
    }

    // -----------------------------------
    // single true type fonts
    // -----------------------------------

    public static List<File> getTrueTypeFontFiles(File fontDir) {

        // FileUtils.listFiles matches these suffixes as written and searches subfolders because of
        // the true flag, so only .ttf and .TTF files are found.
        String[] extensions = new String[]{"ttf", "TTF"};
        ArrayList<File> files = new ArrayList<>();
        // A missing folder yields an empty list rather than an exception.
        if (fontDir.exists()) {
            files.addAll(FileUtils.listFiles(fontDir, extensions, true));
        }
        return files;
    }

    /**
     * Prints the PostScript name, family and subfamily of a parsed font on one line to standard
     * output.
     */
    private static void printFont(TrueTypeFont ttf) throws IOException {
        NamingTable ttfNaming = ttf.getNaming();
        System.out.print(ttfNaming.getPostScriptName());
        System.out.print("; ");
        System.out.print(ttfNaming.getFontFamily());
        System.out.print("; ");
        System.out.print(ttfNaming.getFontSubFamily());
        System.out.println();
    }

    /**
     * Builds one FontInfo per readable .ttf file; files that fail to parse are skipped silently by
     * the empty catch below.
     */
    public static List<FontInfo> readFontInfosFromFontFilesDir(File dir) {

        List<FontInfo> fontList = new ArrayList<FontInfo>();
        List<File> ttfFiles = getTrueTypeFontFiles(dir);

        for (File ttfFile : ttfFiles) {

            TTFParser ttfParser = new TTFParser();
            // The parsed font is closed at the end of the block; the FontInfo keeps only the File
            // and the names read here.
            try (TrueTypeFont ttf = ttfParser.parse(new RandomAccessReadBufferedFile(ttfFile))) {
                NamingTable ttfNaming = ttf.getNaming();
                FontInfo fontInfo = new FontInfo();
                fontInfo.name = ttfNaming.getPostScriptName();
                fontInfo.family = ttfNaming.getFontFamily();
                fontInfo.style = ttfNaming.getFontSubFamily();
                fontInfo.file = ttfFile;
                // Without a PostScript name the name becomes family and style, for example family
                // "Foo" with style "Bold" gives "Foo-Bold", or just "Foo" if the style is null.
                if (fontInfo.name == null || fontInfo.name.isEmpty()) {
                    fontInfo.name = fontInfo.family;
                    if (fontInfo.name != null && fontInfo.style != null)
                        fontInfo.name += ("-" + fontInfo.style);
                }
                // As a last fallback the file name is used with dots turned into dashes, so
                // "Foo.ttf" becomes "Foo-ttf".
                if (fontInfo.name == null || fontInfo.name.isEmpty()) {
                    fontInfo.name = ttfFile.getName().replace('.', '-');
                }
                fontList.add(fontInfo);
            } catch (Exception e) {
            }
        }
        return fontList;
    }

    /**
     * The lookup and the fill run under the lock on the shared cache, so concurrent callers parse
     * a folder only once; entries are never removed, so later changes on disk are not seen.
     */
    public Collection<FontInfo> getFontInfosFromFontFilesDir(File dir) {
        synchronized (cache) {
            // The prefix keeps these entries apart from the family entries stored in the same map
            // under the same path.
            String cacheName = "fontInfosFromFontFilesDir:" + dir.getPath();
            // The unchecked cast holds only because this prefix is used for FontInfo collections
            // alone.
            Collection<FontInfo> fontInfos = (Collection<FontInfo>) cache.get(cacheName);
            if (fontInfos == null) {
                fontInfos = readFontInfosFromFontFilesDir(dir);
                cache.put(cacheName, fontInfos);
            }
            // The cached collection itself is returned, so a caller that changed it would change
            // what every later caller sees.
            return fontInfos;
        }
    }

    /**
     * Concatenates the fonts of each loose-file folder in registration order; folder families and
     * standard fonts are not included here.
     */
    public List<FontInfo> getAllFontInfos(boolean sorted) {
        List<FontInfo> list = new ArrayList<FontInfo>();
        for (File fontFilesDir : fontFilesDirs)
            list.addAll(getFontInfosFromFontFilesDir(fontFilesDir));
        if (sorted)
            list.sort((FontInfo a, FontInfo b) -> {
                String n1 = a.getName();
                if (n1 == null || n1.isEmpty())
                    n1 = a.getFamily();
                if (n1 == null)
                    n1 = "";
                String n2 = b.getName();
                if (n2 == null || n2.isEmpty())
                    n2 = b.getFamily();
                if (n2 == null)
                    n2 = "";
                return n1.compareTo(n2);
            });
        return list;
    }

    public List<FontInfo> getAllFontInfos() {
        return getAllFontInfos(false);
    }

    /**
     * Groups .ttf files into families keyed by the family name in each file, and places each file
     * into a face slot by its subfamily name; the result's order follows the HashMap and is
     * unspecified.
     */
    public static Collection<FontFamilyInfo> readFontFamilyInfosFromFontFilesDir(File dir) {

        HashMap<String, FontFamilyInfo> fontMap = new HashMap<String, FontFamilyInfo>();
        List<File> ttfFiles = getTrueTypeFontFiles(dir);

        for (File ttfFile : ttfFiles) {

            TTFParser ttfParser = new TTFParser();
            try (FileInputStream fi = new FileInputStream(ttfFile);
                    TrueTypeFont ttf = ttfParser.parse(new RandomAccessReadBufferedFile(ttfFile))) {
                NamingTable ttfNaming = ttf.getNaming();
                String family = ttfNaming.getFontFamily();
                String style = ttfNaming.getFontSubFamily();
                // A later file with the same family and face overwrites the earlier one in that
                // slot.
                FontFamilyInfo fontInfo = fontMap.get(family);
                if (fontInfo == null) {
                    fontInfo = new FontFamilyInfo();
                    fontInfo.familyName = family;
                    fontInfo.type = FontType.UNKNOWN;
                    fontMap.put(family, fontInfo);
                }

                // Matching ignores case, and Oblique is filed as italic, so "Bold Oblique" and
                // "Bold Italic" fill the same slot.
                if (style.equalsIgnoreCase("Bold Oblique")) {
                    fontInfo.fileBoldItalic = ttfFile;
                } else if (style.equalsIgnoreCase("Bold Italic")) {
                    fontInfo.fileBoldItalic = ttfFile;
                } else if (style.equalsIgnoreCase("Regular")) {
                    fontInfo.fileRegular = ttfFile;
                } else if (style.equalsIgnoreCase("Bold")) {
                    fontInfo.fileBold = ttfFile;
                } else if (style.equalsIgnoreCase("Oblique")) {
                    fontInfo.fileItalic = ttfFile;
                } else if (style.equalsIgnoreCase("Italic")) {
                    fontInfo.fileItalic = ttfFile;
                } else if (style.isEmpty()) {
                    fontInfo.fileRegular = ttfFile;
                } else {

                    // e.g. "Light" styles
                    FontFamilyInfo subFontInfo = new FontFamilyInfo();
                    // Any other style becomes its own family named family plus style, with the
                    // file as its regular face, for example "Foo Light".
                    subFontInfo.familyName = family + " " + style;
                    subFontInfo.type = FontType.UNKNOWN;
                    subFontInfo.fileRegular = ttfFile;
                    fontMap.put(subFontInfo.familyName, subFontInfo);

                    // If the base family has no file yet it is dropped; for example, when "Foo
                    // Light" comes before any "Foo" face, the empty "Foo" entry is removed, and a
                    // later "Foo Regular" file creates a new one.
                    if (!fontInfo.hasOneFile())
                        fontMap.remove(family);
                }

            } catch (Exception e) {
            }
        }
        // The map's values view is returned and cached as it is.
        return fontMap.values();
    }

    /**
     * Same locking and caching as getFontInfosFromFontFilesDir, under its own key prefix in the
     * shared map.
     */
    public Collection<FontFamilyInfo> getFontFamilyInfosFromFontFilesDir(File dir) {
        synchronized (cache) {
            String cacheName = "fontFamilyInfosFromFontFilesDir:" + dir.getPath();
            Collection<FontFamilyInfo> fontInfos = (Collection<FontFamilyInfo>) cache.get(cacheName);
            if (fontInfos == null) {
                fontInfos = readFontFamilyInfosFromFontFilesDir(dir);
                cache.put(cacheName, fontInfos);
            }
            return fontInfos;
        }
    }

    /**
     * The order is standard families, then folder families, then loose-file families, and it
     * decides which family wins in findSupporting, getOneFontFamilyInfo and getFontFamilyInfo.
     */
    public List<FontFamilyInfo> getAllFontFamilyInfos() {
        List<FontFamilyInfo> list = new ArrayList<>();
        list.addAll(getStdFontFamilyInfos());
        for (File fontDir : fontsDirs)
            list.addAll(readFontFamilyInfos(fontDir));
        for (File fontFilesDir : fontFilesDirs)
            list.addAll(getFontFamilyInfosFromFontFilesDir(fontFilesDir));
        return list;
    }

    /**
     * A null type returns every family without filtering.
     */
    public List<FontFamilyInfo> getAllFontFamilyInfos(FontType type) {
        List<FontFamilyInfo> fontInfos = getAllFontFamilyInfos();
        if (type == null)
            return fontInfos;
        return fontInfos.stream().filter(e -> e.type == type).collect(Collectors.toList());
    }

    /**
     * Types are tried in the given priority order and the first family of the first type that has
     * any is returned; no arguments gives null, and SERIF, SANS or MONO always yield a standard
     * family first, for example Helvetica for SANS.
     */
    public FontFamilyInfo getOneFontFamilyInfo(FontType... types) {
        for (FontType type : types) {
            List<FontFamilyInfo> infos = getAllFontFamilyInfos(type);
            if (infos.size() > 0) {
                return infos.get(0);
            }
        }
        return null;
    }

    /**
     * Uses the same rule as supportsAllChars: any exception from measuring means some character is
     * unsupported.
     */
    public static boolean allCharsSupportedByFont(PDFont font, String text) {

        try {
            float w = font.getStringWidth(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Characters removed by IgnorableChars.strip are not tested; when BidiText says shaping is
     * needed, the shaped text is tried first and the unshaped text is tried only if no family
     * supports it.
     */
    public FontFamilyInfo getSupportedFontFamilyInfo(FontType fontType, String text) {

        text = IgnorableChars.strip(text);
        if (BidiText.needsShaping(text)) {
            FontFamilyInfo fi = findSupporting(fontType, BidiText.shape(text));
            if (fi != null)
                return fi;
        }

        return findSupporting(fontType, text);
    }

    public FontFamilyInfo getSupportedFontFamilyInfo(FontType fontType, String text, boolean fallbackToSans) {

        // Sans is an extra fallback only when asked for and not already the requested type; for
        // example SERIF with true gives true, while SANS gives false.
        boolean sansToo = fallbackToSans && fontType != FontType.SANS;

        text = IgnorableChars.strip(text);
        FontFamilyInfo fi;

        // The search order is shaped text with the requested type, shaped text with sans, unshaped
        // text with the requested type, and then unshaped text with sans.
        if (BidiText.needsShaping(text)) {
            String shaped = BidiText.shape(text);
            fi = findSupporting(fontType, shaped);
            if (fi == null && sansToo)
                fi = findSupporting(FontType.SANS, shaped);
            if (fi != null)
                return fi;
        }

        fi = findSupporting(fontType, text);
        if (fi == null && sansToo)
            fi = findSupporting(FontType.SANS, text);
        return fi;
    }

    /**
     * Returns the first family, in getAllFontFamilyInfos order, whose regular or fallback face
     * measures the text; file-backed families are parsed again on each test.
     */
    private FontFamilyInfo findSupporting(FontType fontType, String text) {
        Collection<FontFamilyInfo> fontInfos = getAllFontFamilyInfos(fontType);
        for (FontFamilyInfo fontInfo : fontInfos) {
            if (fontInfo.supportsAllChars(text))
                return fontInfo;
        }
        return null;
    }

    /**
     * Matching ignores case and returns the first hit, so a standard family such as Times hides a
     * folder or loose-file family with the same name.
     */
    public FontFamilyInfo getFontFamilyInfo(String familyName) {
        List<FontFamilyInfo> infos = getAllFontFamilyInfos();
        for (FontFamilyInfo fi : infos) {
            if (familyName.equalsIgnoreCase(fi.familyName))
                return fi;
        }
        return null;
    }

    /**
     * Searches only the loose-file fonts, in registration order, comparing against the name set by
     * readFontInfosFromFontFilesDir and ignoring case.
     */
    public FontInfo getFontInfo(String fontName) {
        List<FontInfo> infos = getAllFontInfos();
        for (FontInfo fi : infos) {
            if (fontName.equalsIgnoreCase(fi.name))
                return fi;
        }
        return null;
    }


}
