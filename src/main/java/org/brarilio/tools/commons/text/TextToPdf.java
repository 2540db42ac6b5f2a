package org.brarilio.tools.commons.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Converts plain text to PDF. Embedded fonts are tried in order: a primary mono
 * font, then the configured fallback fonts, then system fonts; a character is
 * rendered with a font that covers it. When no usable mono font is found the
 * standard Courier core font is the primary font. Text is word-wrapped to the
 * page width, paginated, and tabs are expanded to spaces. Form feeds force a
 * page break; U+2028/U+2029 are treated as line breaks; blank lines are
 * preserved. The page size defaults to the regional convention (letter in US/CA,
 * A4 elsewhere).
 */
public class TextToPdf {

    private PDRectangle pageSize = defaultPageSize();
    private float fontSize = 10f;
    private float margin = 50f;
    private float lineSpacing = 1.25f;
    private int tabWidth = 8;
    private Charset ansiCharset;
    private String title;
    private List<File> fontDirs = FontFallback.systemFontDirs();
    /**
     * Optional preferred primary font. Used when it can be embedded; otherwise a
     * system mono font is picked.
     */
    private File primaryFont;
    /**
     * Optional extra fallback fonts added before the system ones.
     */
    private final List<File> fontFallbacks = new ArrayList<>();

    /**
     * Default page size for the running locale: US/Canada letter, otherwise A4.
     */
    private static PDRectangle defaultPageSize() {
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "CA".equals(country) ? PDRectangle.LETTER : PDRectangle.A4;
    }

    public void setPageSize(PDRectangle pageSize) {
        this.pageSize = pageSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setTabWidth(int tabWidth) {
        // Tab width is clamped to at least 1, since tab expansion divides by it.
        this.tabWidth = Math.max(1, tabWidth);
    }

    public void setAnsiCharset(Charset ansiCharset) {
        this.ansiCharset = ansiCharset;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /*
     * Font picks: a specific primary font plus extra fallbacks.
     */
    public void setPrimaryFont(File primaryFont) {
        this.primaryFont = primaryFont;
    }

    public void addFallbackFont(File fontFile) {
        if (fontFile != null && fontFile.isFile()) {
            fontFallbacks.add(fontFile);
        }
    }

    public void setFontDirs(List<File> fontDirs) {
        this.fontDirs = new ArrayList<>(fontDirs);
    }

    /**
     * Map a Windows ANSI (ACP) code page number (e.g. "1252", "936") to the Java
     * charset used to decode input declared in that code page, via the Windows
     * charset aliases ("windows-1252", "windows-31j", ...). Returns null when
     * unknown or unsupported. {@code 65001} is UTF-8, which is tried anyway while
     * decoding, so it is treated as "no override".
     */
    public static Charset charsetForCodePage(String codePage) {
        if (codePage == null || codePage.isBlank()) {
            return null;
        }
        String cp = codePage.trim();
        List<String> candidates = new ArrayList<>();
        switch (cp) {
        case "932":
            candidates.add("windows-31j");
            break;
        case "936":
            candidates.add("GBK");
            break;
        case "949":
            candidates.add("x-windows-949");
            break;
        case "950":
            candidates.add("x-windows-950");
            candidates.add("Big5");
            break;
        case "65001":
            return null; // UTF-8 is already tried while decoding
        default:
            break;
        }
        // The generic aliases are tried after the specific ones, so "1252" resolves through
        // "windows-1252".
        candidates.add("windows-" + cp);
        candidates.add("x-windows-" + cp);
        candidates.add("Cp" + cp);
        for (String name : candidates) {
            try {
                if (Charset.isSupported(name)) {
                    return Charset.forName(name);
                }
            } catch (IllegalArgumentException ignored) {
                // illegal alias — try the next one
            }
        }
        return null;
    }

    /*
     * Decode raw bytes to text: BOMs first (UTF-8/16LE/16BE/32LE/32BE), then a
     * BOM-less UTF-16 heuristic, then strict UTF-8 (covers ASCII and UTF-8 files),
     * and finally the ANSI charset (the platform default charset when none is
     * given) as fallback.
     */
    public static String decode(byte[] data, Charset ansi) {
        int n = data.length;
        if (n >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return new String(data, 3, n - 3, StandardCharsets.UTF_8);
        }
        // UTF-32LE must be tested before UTF-16LE because its BOM starts with the same FF FE
        // bytes.
        if (n >= 4 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE && data[2] == 0 && data[3] == 0) {
            return new String(data, 4, n - 4, Charset.forName("UTF-32LE"));
        }
        if (n >= 4 && data[0] == 0 && data[1] == 0 && (data[2] & 0xFF) == 0xFE && (data[3] & 0xFF) == 0xFF) {
            return new String(data, 4, n - 4, Charset.forName("UTF-32BE"));
        }
        if (n >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return new String(data, 2, n - 2, StandardCharsets.UTF_16LE);
        }
        if (n >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return new String(data, 2, n - 2, StandardCharsets.UTF_16BE);
        }
        // BOM-less UTF-16: alternating NULs (ASCII-heavy text with NULs on one side)
        int probe = Math.min(n, 8192) & ~1;
        if (probe >= 4) {
            int even = 0, odd = 0;
            for (int i = 0; i < probe; i++) {
                if (data[i] == 0) {
                    if ((i & 1) == 0) {
                        even++;
                    } else {
                        odd++;
                    }
                }
            }
            int pairs = probe / 2;
            // NULs on odd offsets mean the high byte of ASCII-range UTF-16 code units comes second
            // (little-endian). With 4096 pairs this needs more than 1228.8 odd NULs and fewer than
            // 204.8 even ones.
            if (odd > pairs * 0.30 && even < pairs * 0.05) {
                // The length is rounded down to even so a stray trailing byte does not become a
                // malformed code unit.
                return new String(data, 0, n & ~1, StandardCharsets.UTF_16LE);
            }
            if (even > pairs * 0.30 && odd < pairs * 0.05) {
                return new String(data, 0, n & ~1, StandardCharsets.UTF_16BE);
            }
        }
        // REPORT makes any invalid sequence throw instead of being replaced, so non-UTF-8 input
        // reaches the ANSI fallback.
        CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return strict.decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException notUtf8) {
            return new String(data, ansi != null ? ansi : Charset.defaultCharset());
        }
    }

    /**
     * Convert the given text file to a PDF document. The input is auto-detected
     * (BOM sniffing, UTF-16 heuristic, strict UTF-8, then the {@link #setAnsiCharset
     * ANSI charset} as fallback).
     */
    public void convert(File textFile, File pdfFile) throws IOException {
        byte[] bytes = Files.readAllBytes(textFile.toPath());
        convertText(decode(bytes, ansiCharset), pdfFile);
    }

    /**
     * Convert a string of text to a PDF document.
     */
    public void convertText(String text, File pdfFile) throws IOException {
        List<String> logicalLines = logicalLines(text);
        try (PDDocument doc = new PDDocument();
                FontFallback fonts = createFonts()) {
            /*
             * Use only fonts that can both embed and actually build their PDFont here,
             * so a non-embeddable pick never reaches rendering.
             */
            fonts.setUsable(f -> {
                try {
                    return f.canEmbed() && f.pdFont(doc) != null;
                } catch (Exception e) {
                    return false;
                }
            });
            // split the distinct characters once up front
            StringBuilder distinct = new StringBuilder();
            TreeSet<Integer> seen = new TreeSet<>();
            // The code points are collected in numeric order with controls below 32 dropped, so
            // the fonts see each character once before any per-line split.
            text.codePoints().filter(c -> c >= 32 && seen.add(c)).forEach(distinct::appendCodePoint);
            if (distinct.length() > 0) {
                fonts.split(distinct.toString());
            }
            float maxWidth = pageSize.getWidth() - 2 * margin;
            float lineHeight = fontSize * lineSpacing;
            // At least one line per page, even when the margins leave less than one line height;
            // for example A4 (842 high) with margin 50 and line height 12.5 gives 59 lines.
            int linesPerPage = Math.max(1, (int) ((pageSize.getHeight() - 2 * margin) / lineHeight));
            // wrapped lines; empty lines stay so the text keeps its layout
            List<String> lines = new ArrayList<>();
            for (String line : logicalLines) {
                if (line == null) {
                    // Null is kept through wrapping as a page-break marker, while an empty string
                    // stays a blank line.
                    lines.add(null); // form feed: force a page break
                } else {
                    wrap(fonts, line, maxWidth, lines);
                }
            }
            // split every line into font runs before drawing
            List<List<FontFallback.Run>> pageRuns = new ArrayList<>(lines.size());
            // runs that need shaping keep their shaped glyphs, keyed by run identity
            Map<FontFallback.Run, StampFont.Glyphs> shaped = new IdentityHashMap<>();
            for (String line : lines) {
                if (line == null || line.isEmpty()) {
                    // A blank line gets an empty run list so it still takes up a line slot on the
                    // page.
                    pageRuns.add(line == null ? null : List.of());
                    continue;
                }
                List<FontFallback.Run> runs = fonts.split(line);
                for (FontFallback.Run r : runs) {
                    if (StampFont.needsShaping(r.text)) {
                        StampFont.Glyphs g = r.font.glyphs(r.text);
                        if (g.shaped) {
                            shaped.put(r, g);
                            /* register the shaper's glyphs with the font so the
                               encoding can use the shaped glyph IDs */
                            r.font.addShapedGlyphs(doc, g);
                        }
                    }
                }
                pageRuns.add(runs);
            }
            // fonts used on any page, subset once at the end
            Set<PDFont> allFonts = new HashSet<>();
            CurrentPdf cursor = null;
            int lineInPage = 0;
            for (List<FontFallback.Run> runs : pageRuns) {
                // A form feed closes the current page. When no page is open (a leading or repeated
                // form feed), an empty page is added so the break still shows.
                if (runs == null) { // form feed
                    if (cursor != null) {
                        cursor.finish();
                        cursor = null;
                    } else {
                        doc.addPage(new PDPage(pageSize));
                    }
                    continue;
                }
                // A new page is opened lazily on the first drawable line and whenever the previous
                // page is full.
                if (cursor == null || lineInPage >= linesPerPage) {
                    if (cursor != null) {
                        cursor.finish();
                    }
                    cursor = new CurrentPdf(doc, allFonts, shaped);
                    lineInPage = 0;
                }
                if (!runs.isEmpty()) {
                    // The baseline sits one font size below the top margin, then steps down by the
                    // line height.
                    cursor.drawLine(runs, margin, pageSize.getHeight() - margin - fontSize - lineInPage * lineHeight);
                }
                lineInPage++;
            }
            if (cursor != null) {
                cursor.finish();
            }
            // one subset pass over all used fonts
            for (PDFont f : allFonts) {
                if (f.willBeSubset()) {
                    f.subset();
                }
            }
            // An empty input still yields a single blank page, so the saved PDF always has at
            // least one page.
            if (doc.getNumberOfPages() == 0) {
                doc.addPage(new PDPage(pageSize));
            }
            if (title != null && !title.isEmpty()) {
                doc.getDocumentInformation().setTitle(title);
            }
            doc.save(pdfFile);
        }
    }

    /**
     * Primary font (user pick if embeddable, else the first embeddable mono font,
     * else Courier) plus the fallback files and system fonts.
     */
    private FontFallback createFonts() {
        FontFallback fonts = new FontFallback();
        StampFont primary = null;
        if (primaryFont != null && primaryFont.isFile()) {
            primary = fonts.openFace(primaryFont, null);
            // A user font that cannot be embedded is dropped here, so the mono search and Courier
            // still apply.
            if (primary != null && !primary.canEmbed()) {
                primary = null; // not embeddable: fall through to the mono fonts
            }
        }
        // mono fonts first, then plain Courier
        for (int i = 0; primary == null && i < MONO_FONTS.length; i++) {
            File f = findFontFile(MONO_FONTS[i]);
            if (f != null) {
                primary = fonts.openFace(f, null);
                if (primary != null && primary.canEmbed()) {
                    break;
                }
                // A mono file that was found but is not embeddable is discarded, and the search
                // continues with the next name.
                primary = null;
            }
        }
        if (primary == null) {
            primary = StampFont.of(new PDType1Font(Standard14Fonts.FontName.COURIER));
        }
        fonts.setPrimary(primary);
        for (File fb : fontFallbacks) {
            fonts.addFallbackFile(fb);
        }
        // broad system fonts catch whatever the fallbacks don't
        fonts.addSystemFonts(fontDirs);
        return fonts;
    }

    private File findFontFile(String fileName) {
        for (File dir : fontDirs) {
            File found = findFontFile(dir, fileName, 0);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static File findFontFile(File dir, String fileName, int depth) {
        File candidate = new File(dir, fileName);
        if (candidate.isFile()) {
            return candidate;
        }
        // Recursion stops four levels below each font dir, which bounds the search in deep trees.
        if (depth >= 4) {
            return null;
        }
        File[] subDirs = dir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File sub : subDirs) {
                File found = findFontFile(sub, fileName, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Logical (pre-wrap) lines: CRLF/CR/LF/LS/PS all normalised, empty lines
     * kept, tabs expanded, C0/C1 control chars dropped, and a form feed becomes a
     * null sentinel (forced page break). Trailing blanks are trimmed.
     */
    private List<String> logicalLines(String text) {
        List<String> result = new ArrayList<>();
        String[] parts = text.replace("\r\n", "\n").replace('\r', '\n')
                .replace('\u2028', '\n').replace('\u2029', '\n').split("\n", -1);
        int last = parts.length;
        // Only the final empty piece is dropped, so "a\n" gives one line while "a\n\n" gives two.
        if (last > 1 && parts[last - 1].isEmpty()) {
            last--; // trailing newline is not an extra blank line
        }
        for (int i = 0; i < last; i++) {
            // The limit -1 keeps empty pieces around each form feed, so "\f\f" produces two page
            // breaks.
            String[] pages = parts[i].split("\f", -1);
            for (int p = 0; p < pages.length; p++) {
                if (p > 0) {
                    result.add(null);
                }
                // Empty pieces beside a form feed add no blank line; a line without a form feed is
                // kept even when empty.
                if (!pages[p].isEmpty() || pages.length <= 1) {
                    result.add(cleanLine(pages[p]));
                }
            }
        }
        return result;
    }

    private String cleanLine(String line) {
        StringBuilder sb = new StringBuilder(line.length());
        int column = 0;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\t') {
                // Tab stops are based on output columns, so with width 8 a tab after 3 characters
                // adds 5 spaces.
                int spaces = tabWidth - column % tabWidth;
                for (int s = 0; s < spaces; s++) {
                    sb.append(' ');
                }
                column += spaces;
            } else if (cp < 0x20 || (cp >= 0x7f && cp < 0xa0) || cp == 0xfeff) {
                // control characters and the BOM-as-content case are dropped
            } else {
                sb.appendCodePoint(cp); // full code point: astral chars become a pair
                // Each code point counts as one column for tab stops, whatever its drawn width.
                column++;
            }
        }
        int end = sb.length();
        while (end > 0 && sb.charAt(end - 1) == ' ') {
            end--;
        }
        sb.setLength(end);
        return sb.toString();
    }

    private final Map<Integer, Float> advanceWidths = new HashMap<>();

    /**
     * Width of the text in PDF user space units at the current font size,
     * summing per-code-point advances (handles surrogate pairs) measured in the
     * fonts that render them and memoised per code point.
     */
    private float width(FontFallback fonts, String text) throws IOException {
        float total = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // Widths are cached per code point in this instance, so the cache assumes the font
            // chain and font size do not change between conversions.
            Float w = advanceWidths.get(cp);
            if (w == null) {
                w = 0f;
                for (FontFallback.Run r : fonts.split(new String(Character.toChars(cp)))) {
                    w += r.font.glyphs(r.text).width();
                }
                advanceWidths.put(cp, w);
            }
            total += w;
        }
        // Glyph widths are in thousandths of an em; for example 600 units at 10 pt gives 6.
        return total * fontSize / 1000f;
    }

    /**
     * Word-wrap a logical line to the given width, appending the pieces to
     * {@code out}. The longest fitting prefix is found by binary search; the break
     * moves back to a space when one is near enough, otherwise the line is
     * hard-broken at a code-point boundary.
     */
    private void wrap(FontFallback fonts, String line, float maxWidth, List<String> out) throws IOException {
        String rest = line;
        while (!rest.isEmpty() && width(fonts, rest) > maxWidth) {
            // At least one code point is always taken, so wrapping makes progress even when a
            // single character is wider than the line.
            int fit = Character.charCount(rest.codePointAt(0));
            int total = rest.length();
            while (fit < total) {
                // This is the upper midpoint, so each probe can move fit forward and the search
                // ends.
                int step = (fit + total + 1) / 2;
                /* Never split a surrogate pair: snap the prefix to a code point boundary */
                if (Character.isHighSurrogate(rest.charAt(step - 1)) && step < total) {
                    step++;
                } else if (Character.isHighSurrogate(rest.charAt(step - 1))) {
                    step--;
                }
                if (step <= fit) {
                    break;
                }
                if (width(fonts, rest.substring(0, step)) <= maxWidth) {
                    fit = step;
                } else {
                    // The prefix at step is too wide, so the upper bound drops just below it.
                    total = step - 1;
                }
            }
            int brk = fit;
            int space = rest.lastIndexOf(' ', fit);
            // A space is taken only if it is past the first character and within the last two
            // thirds of the fitting prefix; for example fit = 30 accepts spaces at 10 or later.
            if (fit < rest.length() && space > 0 && space >= fit / 3) {
                brk = space; // prefer a word boundary
            }
            out.add(rest.substring(0, brk).stripTrailing());
            rest = rest.substring(brk);
            // The single space at a word break is consumed so the next line does not start with
            // it.
            if (rest.startsWith(" ") && brk == space) {
                rest = rest.substring(1);
            }
        }
        // The last piece is always added, so a line that fits, or an empty one, yields exactly one
        // entry.
        out.add(rest);
    }

    /**
     * Accumulates one page's content stream, lazily assigning (and registering) each
     * page-local resource name for the shared font instances.
     */
    private class CurrentPdf {
        private final PDDocument doc;
        private final PDPage page = new PDPage(pageSize);
        private final Set<PDFont> usedFonts;
        private final Map<FontFallback.Run, StampFont.Glyphs> shapedGlyphs;
        private final Map<PDFont, COSName> names = new HashMap<>();
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        CurrentPdf(PDDocument doc, Set<PDFont> usedFonts, Map<FontFallback.Run, StampFont.Glyphs> shapedGlyphs) {
            this.doc = doc;
            this.usedFonts = usedFonts;
            this.shapedGlyphs = shapedGlyphs;
            page.setResources(new PDResources());
            // The page is added to the document when it is created, so page order follows the
            // order of creation.
            doc.addPage(page);
        }

        void drawLine(List<FontFallback.Run> runs, float x, float y) throws IOException {
            write("BT\n" + num(x) + " " + num(y) + " Td\n");
            PDFont current = null;
            for (FontFallback.Run run : runs) {
                StampFont.Glyphs g = shapedGlyphs.get(run);
                StampFont.ShapedPdFont sf = null;
                if (g != null) {
                    try {
                        sf = run.font.shapedPdFont(doc);
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
                PDFont f = sf != null ? sf.font : run.font.pdFont(doc);
                if (f != current) {
                    // Each font gets a resource name once per page and reuses it for later runs on
                    // that page.
                    COSName name = names.computeIfAbsent(f, ff -> page.getResources().add(ff));
                    write("/" + name.getName() + " " + num(fontSize) + " Tf\n");
                    usedFonts.add(f);
                    current = f;
                }
                if (sf != null) {
                    // marked glyph run: ActualText = logical substring, one Tj of glyph codes
                    write("/Span <</ActualText ");
                    // The ActualText carries the logical text so that extracting text from shaped
                    // glyphs gives the original characters back.
                    COSWriter.writeString(new COSString(run.text), out);
                    write(">> BDC\n");
                    COSWriter.writeString(glyphCodes(g, sf::code), out);
                    write(" Tj\nEMC\n");
                } else {
                    COSWriter.writeString(encode(run, f, g), out);
                    write(" Tj\n");
                }
            }
            write("ET\n");
        }

        /* Two bytes per glyph, mapped through codeOf. */
        private byte[] glyphCodes(StampFont.Glyphs g, IntUnaryOperator codeOf) {
            byte[] b = new byte[g.codes.length * 2];
            for (int i = 0; i < g.codes.length; i++) {
                int code = codeOf.applyAsInt(g.codes[i]);
                // The codes are written big-endian in two bytes, so only the low 16 bits of each
                // code are kept.
                b[2 * i] = (byte) (code >> 8);
                b[2 * i + 1] = (byte) code;
            }
            return b;
        }

        /*
         * Encode the run IN THE FONT that rendered it, registering exactly those
         * code points in that font's pending subset.
         */
        private byte[] encode(FontFallback.Run run, PDFont f, StampFont.Glyphs g) throws IOException {
            String text = run.text;
            if (g != null && f instanceof PDType0Font) {
                /*
                 * A shaped run without a shaped font: encode the shaper's glyph IDs
                 * directly, keep the shaped glyphs in the subset, and register the
                 * run's text for the subset as well.
                 */
                Set<Integer> gids = new HashSet<>();
                for (int gid : g.codes) {
                    gids.add(gid);
                }
                ((PDType0Font) f).addGlyphsToSubset(gids);
                // The original code points are added to the subset as well as the glyph IDs.
                text.codePoints().forEach(f::addToSubset);
                return glyphCodes(g, gid -> gid);
            }
            // drop ignorable code points before encoding
            text = IgnorableChars.strip(text);
            try {
                byte[] bytes = f.encode(text);
                if (f.willBeSubset()) {
                    text.codePoints().forEach(f::addToSubset);
                }
                return bytes;
            } catch (IllegalArgumentException unencodable) {
                // Text the font cannot encode is replaced by one "?" per code point, which keeps
                // the run the same length.
                return f.encode("?".repeat(text.codePointCount(0, text.length())));
            }
        }

        /** Flushes the buffered drawing operators as this page's content stream. */
        void finish() throws IOException {
            PDStream content = new PDStream(doc, new ByteArrayInputStream(out.toByteArray()),
                    COSName.FLATE_DECODE);
            page.setContents(content);
        }

        private void write(String s) {
            out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        private String num(float f) {
            // Whole numbers are written without a fraction. Locale.ROOT keeps the decimal point a
            // dot, as PDF operators require.
            return f == Math.rint(f) ? Integer.toString((int) f) : String.format(Locale.ROOT, "%.2f", f);
        }
    }

    /**
     * Fixed-pitch mono fonts in preference order (Consolas, Courier New, Lucida
     * Console, DejaVu Sans Mono, Liberation Mono, Noto Sans Mono, GNU FreeMono).
     */
    private static final String[] MONO_FONTS = {
        "consola.ttf", "cour.ttf", "lucon.ttf", "DejaVuSansMono.ttf",
        "LiberationMono-Regular.ttf", "NotoSansMono-Regular.ttf", "FreeMono.ttf",};

}
