package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Normalises the character codes the OCR text layer gets drawn with, both in the
 * content streams that use the glyph-less text layer font and in the recognised
 * text file.
 *
 * <ul>
 *   <li>{@code ſ -> s} (U+017F -> U+0073), always.</li>
 *   <li>{@code ı -> i} (U+0131 -> U+0069) and {@code İ -> I} (U+0130 -> U+0049),
 *       unless the recognised language keeps them dotless.</li>
 * </ul>
 *
 * <p>No text is added and no position changed. Other codes stay as they are.
 */
final public class OcrTextLayerChars {

    /**
     * The languages that keep the {@code ı}/{@code İ} distinction, as tesseract
     * names them, compared in lower case.
     */
    static final Set<String> DOTLESS_I_LANGUAGES = Set.of(
            "tur", "aze", "aze_cyrl", "kaz", "kir", "tat",
            "crh", "gag", "kaa", "uzb", "uzb_cyrl", "latin", "turkish");

    private OcrTextLayerChars() {
    }

    /**
     * Whether a recognised language keeps {@code ı}/{@code i} apart. The language
     * may be a {@code +}-joined list; each part may carry a path, only the last
     * segment is checked. False when the language is {@code null}.
     */
    public static boolean keepsDotlessI(final String language) {
        if (language == null) {
            return false;
        }
        // A list like "eng+tur" keeps the distinction as soon as one part is a dotless-i language.
        for (final String part : language.split("\\+")) {
            String code = part.trim();
            final int slash = code.lastIndexOf('/');
            if (slash >= 0) {
                code = code.substring(slash + 1);
            }
            // Locale.ROOT keeps the lower-casing independent of the default locale, where a
            // Turkish locale would turn "I" into a dotless "ı".
            if (DOTLESS_I_LANGUAGES.contains(code.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The character code a given recognised code is drawn as on the text layer. */
    static int replacement(final int code, final boolean keepsDotlessI) {
        // The long s is mapped in every language, ahead of the language check.
        if (code == 0x017F) {
            return 's';
        }
        if (!keepsDotlessI) {
            if (code == 0x0131) {
                return 'i';
            }
            if (code == 0x0130) {
                return 'I';
            }
        }
        return code;
    }

    /** Applies the mapping to a recognised string. */
    public static String replace(final String text, final String language) {
        final boolean keep = keepsDotlessI(language);
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Each UTF-16 unit is mapped on its own; the mapped characters are all in the basic
            // plane, so surrogate pairs pass through unchanged.
            final int r = replacement(c, keep);
            if (r != c) {
                if (sb == null) {
                    // The builder is only created on the first change, so a string needing no
                    // change is returned as the same instance.
                    sb = new StringBuilder(text);
                }
                sb.setCharAt(i, (char) r);
            }
        }
        return sb == null ? text : sb.toString();
    }

    /**
     * Applies the mapping everywhere the recognised text is kept: the tesseract
     * PDF's page content streams and the .txt written beside it, so the two agree.
     * {@code language} is the recognised language, see
     * {@link #keepsDotlessI(String)}.
     *
     * @return true if the PDF was changed
     */
    public static boolean fix(final File tessPdf, final File tessTxt, final String language)
            throws IOException {
        final boolean keep = keepsDotlessI(language);
        if (tessTxt != null && tessTxt.isFile()) {
            final String text = Files.readString(tessTxt.toPath(), StandardCharsets.UTF_8);
            final String fixed = replace(text, language);
            // The text file is only rewritten when the mapping changed something, so its timestamp
            // stays as it was otherwise.
            if (!fixed.equals(text)) {
                Files.writeString(tessTxt.toPath(), fixed, StandardCharsets.UTF_8);
            }
        }
        boolean changed = false;
        try (PDDocument doc = Loader.loadPDF(tessPdf)) {
            for (final PDPage page : doc.getPages()) {
                if (!hasGlyphLessFont(page.getResources())) {
                    continue;
                }
                // Only pages that carry the text layer font are parsed and re-written; other pages
                // keep their content streams untouched.
                final List<Object> tokens = new PDFStreamParser(page).parse();
                // A page whose strings need no change keeps its original stream, so an unchanged
                // page is never re-encoded.
                if (!replaceIn(tokens, keep)) {
                    continue;
                }
                final PDStream stream = new PDStream(doc);
                try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    new ContentStreamWriter(os).writeTokens(tokens);
                }
                page.setContents(stream);
                changed = true;
            }
            if (changed) {
                // The document is saved beside the original first, because the source file is
                // still open for reading while the document is loaded.
                final File tmp = new File(tessPdf.getPath() + ".chars.pdf");
                doc.save(tmp);
                // The document must be closed before the replacement, so the open file no longer
                // holds the original when it gets overwritten.
                doc.close();
                FileHelper.replaceFile(tmp, tessPdf);
            }
        }
        return changed;
    }

    /**
     * Applies the mapping in the form XObjects drawn from the given pages of a
     * document, each form at most once. Page indexes outside the document are
     * skipped.
     *
     * @param language the recognised language, see {@link #keepsDotlessI(String)}
     * @return how many content streams were re-written
     */
    public static int fix(final PDDocument doc, final Collection<Integer> pageIndexes, final String language)
            throws IOException {
        final boolean keep = keepsDotlessI(language);
        int count = 0;
        // Identity comparison is used so a form shared by several pages or resource dictionaries
        // is rewritten only once, even where two distinct forms would compare equal.
        final Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final int pageIndex : pageIndexes) {
            if (pageIndex >= 0 && pageIndex < doc.getNumberOfPages()) {
                count += forms(doc.getPage(pageIndex).getResources(), seen, 0, keep);
            }
        }
        return count;
    }

    /**
     * Applies {@link #replaceIn(List, boolean)} to the form XObjects of a resource
     * dictionary, recursively and at most three levels deep, seeing each once.
     */
    private static int forms(final PDResources resources, final Set<COSBase> seen, final int depth,
                             final boolean keep) throws IOException {
        // Depth 0 is the page itself, so forms nested up to four levels below a page are still
        // visited.
        if (resources == null || depth > 3) {
            return 0;
        }
        int count = 0;
        final COSDictionary xobjects = resources.getCOSObject().getCOSDictionary(COSName.XOBJECT);
        if (xobjects == null) {
            return 0;
        }
        for (final COSName name : resources.getXObjectNames()) {
            final COSBase base = xobjects.getDictionaryObject(name);
            // Marking the stream as seen before the subtype check also keeps non-form streams from
            // being looked at twice.
            if (!(base instanceof COSStream) || !seen.add(base)) {
                continue;
            }
            final COSStream stream = (COSStream) base;
            if (!COSName.FORM.equals(stream.getCOSName(COSName.SUBTYPE))) {
                continue;
            }
            final PDFormXObject form = new PDFormXObject(stream);
            final PDResources formResources = form.getResources();
            // A form using the text layer font is rewritten in place; only forms without it are
            // searched further for nested forms.
            if (hasGlyphLessFont(formResources)) {
                final List<Object> tokens = new PDFStreamParser(form).parse();
                if (replaceIn(tokens, keep)) {
                    try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
                        new ContentStreamWriter(os).writeTokens(tokens);
                    }
                    count++;
                }
            } else {
                count += forms(formResources, seen, depth + 1, keep);
            }
        }
        return count;
    }

    /**
     * Whether the resource dictionary has a Type0 Identity-H font whose base font
     * name contains {@link OcrTextLayerFont#NAME}.
     */
    static boolean hasGlyphLessFont(final PDResources resources) {
        final COSDictionary fonts = resources == null ? null
                : resources.getCOSObject().getCOSDictionary(COSName.FONT);
        if (fonts == null) {
            return false;
        }
        for (final COSName name : fonts.keySet()) {
            if (!(fonts.getDictionaryObject(name) instanceof COSDictionary font)) {
                continue;
            }
            if (COSName.TYPE0.equals(font.getCOSName(COSName.SUBTYPE))
                    && COSName.IDENTITY_H.equals(font.getCOSName(COSName.ENCODING))
                    && font.getNameAsString(COSName.BASE_FONT, "").contains(OcrTextLayerFont.NAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the mapping to the strings of a content stream's operators and reports
     * whether one changed. Codes are two bytes big-endian, as
     * {@link OcrTextLayerFont} encodes them.
     */
    static boolean replaceIn(final List<Object> tokens, final boolean keepsDotlessI) {
        boolean changed = false;
        for (final Object token : tokens) {
            if (token instanceof COSString) {
                changed |= replaceIn((COSString) token, keepsDotlessI);
            } else if (token instanceof COSArray) {
                final COSArray array = (COSArray) token;
                for (int i = 0; i < array.size(); i++) {
                    if (array.get(i) instanceof COSString item) {
                        changed |= replaceIn(item, keepsDotlessI);
                    }
                }
            }
        }
        return changed;
    }

    private static boolean replaceIn(final COSString s, final boolean keepsDotlessI) {
        byte[] b = s.getBytes();
        // An odd byte count cannot hold two-byte codes, so such strings are left as they are.
        if (b.length % 2 != 0) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < b.length; i += 2) {
            // Two bytes form one code, for example 0x01 0x7F gives 0x017F, which becomes 0x0073.
            final int code = ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
            final int r = replacement(code, keepsDotlessI);
            if (r != code) {
                if (!changed) {
                    // The byte array is copied before the first change, so the bytes handed out by
                    // the string are not written to directly.
                    b = b.clone();
                    changed = true;
                }
                b[i] = (byte) (r >> 8);
                b[i + 1] = (byte) r;
            }
        }
        if (changed) {
            s.setValue(b);
        }
        return changed;
    }
}
