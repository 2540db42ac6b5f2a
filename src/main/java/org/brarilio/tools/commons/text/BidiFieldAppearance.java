package org.brarilio.tools.commons.text;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.util.Matrix;

/**
 * Writes a text form field's normal appearance for values that need bidi
 * shaping (for example Arabic letters that join), and handles values
 * containing invisible Unicode characters (zero-width and bidi marks).
 *
 * The value written to /V stays in logical order; the appearance stream
 * draws the shaped text in visual order. Invisible characters keep their
 * codepoints in the value and are dropped from the drawn text.
 *
 * The field's /DA font is used when it can encode the value; otherwise a
 * well-known system font that covers the value is embedded and used
 * instead.
 */
public class BidiFieldAppearance {

    // Well-known system font files, most preferred first. Their locations
    // vary per system, so they are resolved by searching the system font
    // directories at runtime.
    private static final String[] PREFERRED = {
            "arial.ttf", "segoeui.ttf", "tahoma.ttf",
            "Arial Unicode.ttf", "DejaVuSans.ttf", "NotoSans-Regular.ttf",
            "NotoSansArabic-Regular.ttf", "NotoNaskhArabic-Regular.ttf",
            "NotoSansHebrew-Regular.ttf",
            "FreeSans.ttf", "mvboli.ttf", "NotoSansThaana-Regular.ttf"
    };

    private static List<File> preferredFiles;

    private final PDDocument doc;
    // system font files loaded (and registered for closing) for this
    // document, kept so repeated lookups do not parse the same file
    private final Map<File, PDFont> loaded = new HashMap<>();

    public BidiFieldAppearance(PDDocument doc) {
        this.doc = doc;
    }

    /**
     * Sets a text field's value: values needing shaping are only stored in
     * /V, values containing invisible characters are stored in /V and get
     * their appearance from {@link PdfBoxAppearances}, and anything else is
     * set through PDFBox's own {@link PDTextField#setValue(String)}.
     */
    public static void setValue(PDTextField field, String value) throws IOException {
        if (BidiText.needsShaping(value)) {
            field.getCOSObject().setString(COSName.V, value);
        } else if (IgnorableChars.contains(value)) {
            setValueWithoutIgnorables(field, value);
        } else {
            field.setValue(value);
        }
    }

    /** Stores the value unchanged in /V and lets PdfBoxAppearances build the appearance. */
    private static void setValueWithoutIgnorables(PDTextField field, String value)
            throws IOException {
        field.getCOSObject().setString(COSName.V, value);
        PdfBoxAppearances.construct(field);
    }

    /**
     * Writes the normal appearance for every widget of a field whose value
     * needs shaping; a value with invisible characters is handed to
     * {@link #setValueWithoutIgnorables(PDTextField, String)}, any other
     * value leaves the field untouched.
     *
     * @return {@code true} when the field's appearance was handled here
     */
    public boolean apply(PDTextField field) throws IOException {
        String value = field.getValue();
        if (!BidiText.needsShaping(value)) {
            // values containing invisible characters keep their codepoints
            // in /V and get their appearance written directly
            if (IgnorableChars.contains(value)) {
                setValueWithoutIgnorables(field, value);
                return true;
            }
            return false;
        }

        // clear the value through PDFBox first, then store the logical
        // value directly
        try {
            // Clearing the value through PDFBox lets it update the field's own state; if that
            // throws, the logical value is still written to /V directly below.
            field.setValue("");
        } catch (Exception e) {
            // field without a value representation
        }
        field.getCOSObject().setString(COSName.V, value);

        for (PDAnnotationWidget widget : field.getWidgets()) {
            // A widget without a rectangle has no area to size an appearance for, so it is
            // skipped.
            if (widget.getRectangle() == null) {
                continue;
            }
            PDAppearanceStream ap = normalAppearance(widget);
            writeText(field, widget, ap, value);
        }
        return true;
    }

    private PDAppearanceStream normalAppearance(PDAnnotationWidget widget) {
        PDAppearanceDictionary dict = widget.getAppearance();
        if (dict == null) {
            dict = new PDAppearanceDictionary();
            widget.setAppearance(dict);
        }
        PDAppearanceEntry entry = dict.getNormalAppearance();
        // An existing normal appearance is reused only when it is a single stream with a BBox; a
        // state subdictionary or a stream with no BBox is replaced by a new stream.
        if (entry != null && entry.isStream()
                && entry.getAppearanceStream().getBBox() != null) {
            PDAppearanceStream ap = entry.getAppearanceStream();
            if (ap.getResources() == null) {
                ap.setResources(new PDResources());
            }
            return ap;
        }
        PDAppearanceStream ap = new PDAppearanceStream(doc);
        PDRectangle rect = widget.getRectangle();
        // a new appearance stream starts at the widget origin, so use the
        // form-local BBox origin
        ap.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
        ap.setFormType(1);
        ap.setResources(new PDResources());
        dict.setNormalAppearance(ap);
        return ap;
    }

    private void writeText(PDTextField field, PDAnnotationWidget widget,
            PDAppearanceStream ap, String value) throws IOException {
        Da da = Da.parse(defaultAppearance(field, widget));
        PDFont daFont = da.fontName != null ? resolveDaFont(field.getAcroForm(), ap, da.fontName) : null;
        boolean multiline = field.isMultiline();
        // single line fields render line breaks as spaces on one line
        String text = multiline ? value : value.replaceAll("\\r\\n|\\r|\\n", " ");
        PDFont font = pickFont(daFont, text);

        PDRectangle bbox = ap.getBBox();
        float borderWidth = widget.getBorderStyle() != null ? widget.getBorderStyle().getWidth() : 0;
        // The padding is at least 1 and at least the border width. It is applied twice: once for
        // the clip box and once more for the content box.
        float padding = Math.max(1f, borderWidth);
        // text is clipped to the padding box so it does not run into the
        // border; the content box inside it is used for layout
        PDRectangle clip = inset(bbox, padding);
        PDRectangle content = inset(clip, padding);

        // keep the stream's existing marked content (/Tx BMC ... EMC) and
        // add one when it is missing
        List<Object> tokens = new PDFStreamParser(ap).parse();
        // Only the first BMC and the first EMC after it are used; any tokens between them (the old
        // drawn text) are replaced.
        int bmc = indexOfOperator(tokens, "BMC", 0);
        int emc = bmc < 0 ? -1 : indexOfOperator(tokens, "EMC", bmc);

        // assemble the complete new content stream (marked content wrapper
        // + drawn text) first so a failure while drawing can never leave
        // the stream half written
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentStreamWriter writer = new ContentStreamWriter(out);
        // With no BMC, all existing tokens are kept and a /Tx BMC ... EMC pair is added after
        // them.
        if (bmc < 0) {
            writer.writeTokens(tokens);
            writer.writeTokens(COSName.TX, Operator.getOperator("BMC"));
        } else {
            writer.writeTokens(tokens.subList(0, bmc + 1));
        }
        out.write('\n');
        // Password fields and values with no usable font get the marked content wrapper but no
        // drawn text.
        if (font != null && !field.isPassword()) {
            try (PDPageContentStream cs = new PDPageContentStream(doc, ap, out)) {
                drawText(cs, font, da, text, multiline, fieldQ(field, widget), clip, content);
            }
        }
        out.write('\n');
        if (emc < 0) {
            writer.writeTokens(Operator.getOperator("EMC"));
        } else {
            writer.writeTokens(tokens.subList(emc, tokens.size()));
        }
        // The stream is replaced only after the whole new content has been built in memory.
        try (OutputStream os = ap.getCOSObject().createOutputStream()) {
            os.write(out.toByteArray());
        }
    }

    private void drawText(PDPageContentStream cs, PDFont font, Da da, String text,
            boolean multiline, int q, PDRectangle clip, PDRectangle content)
            throws IOException {
        // A /DA size of 0 (or a missing size) means automatic sizing.
        float fontSize = da.fontSize > 0 ? da.fontSize : autoSize(font, text, multiline, content);
        float scale = fontSize / 1000f;
        // line pitch from the font bounding box height
        float bboxHeight = font.getBoundingBox().getHeight() * scale;
        float cap = 0;
        float descent = 0;
        if (font.getFontDescriptor() != null) {
            cap = font.getFontDescriptor().getCapHeight() * scale;
            descent = font.getFontDescriptor().getDescent() * scale;
        }
        if (cap <= 0) {
            cap = 0.7f * fontSize;
        }

        cs.saveGraphicsState();
        cs.addRect(clip.getLowerLeftX(), clip.getLowerLeftY(), clip.getWidth(), clip.getHeight());
        cs.clip();
        cs.beginText();
        cs.setFont(font, fontSize);
        da.writeColor(cs);

        List<Line> lines = layout(font, fontSize, text, multiline, content.getWidth());
        float y;
        // multi line text is top-anchored; single line text is centered
        // vertically on the cap height
        if (multiline) {
            y = content.getUpperRightY() - bboxHeight;
        } else {
            // When the cap height is taller than the clip box, the baseline sits so the descenders
            // just reach the bottom of the clip box.
            if (cap > clip.getHeight()) {
                // the cap height is taller than the clip box: keep the
                // descender margin and let the top be clipped
                y = clip.getLowerLeftY() - descent;
            } else {
                y = clip.getLowerLeftY() + (clip.getHeight() - cap) / 2f;
                // Here the centered baseline would push descenders below the clip box, so it is
                // raised, but no higher than the descent-based position.
                if (y - clip.getLowerLeftY() < -descent) {
                    float descentBased = -descent + content.getLowerLeftY();
                    float capBased = content.getHeight() - content.getLowerLeftY() - cap;
                    y = Math.min(descentBased, Math.max(y, capBased));
                }
            }
        }
        for (Line line : lines) {
            float w = width(font, line.drawn, fontSize);
            int align = q;
            // Q 0 (start aligned) of an RTL line means the right edge
            if (align == 0 && line.rtl) {
                align = 2;
            }
            float x = content.getLowerLeftX();
            if (align == 1) {
                x += (content.getWidth() - w) / 2f;
            } else if (align == 2) {
                x += content.getWidth() - w;
            }
            cs.setTextMatrix(Matrix.getTranslateInstance(x, y));
            cs.showText(line.drawn);
            // Lines move down by the font bounding box height, the same leading autoSize assumes.
            y -= bboxHeight;
        }
        cs.endText();
        cs.restoreGraphicsState();
    }

    private static class Line {
        final String drawn; // visually ordered, shaped, encodable text
        final boolean rtl;

        Line(String drawn, boolean rtl) {
            this.drawn = drawn;
            this.rtl = rtl;
        }
    }

    /** Splits the value into paragraphs, wraps multi line fields at spaces
     *  and converts each line into the text to draw. */
    private static List<Line> layout(PDFont font, float fontSize, String text,
            boolean multiline, float maxWidth) throws IOException {
        List<Line> lines = new ArrayList<>();
        // The limit of -1 keeps trailing empty paragraphs, so a value that ends with a line break
        // leaves an empty last line.
        for (String para : text.split("\\r\\n|\\r|\\n", -1)) {
            // Each paragraph gets its own base direction; with no strong character it defaults to
            // left to right.
            boolean rtl = !new Bidi(para, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
            if (!multiline) {
                lines.add(new Line(drawn(font, para), rtl));
                continue;
            }
            String current = null;
            for (String word : para.split(" ", -1)) {
                // Widths are measured on the drawn (shaped, visual, filtered) text, because
                // shaping changes glyphs and so changes the width.
                String candidate = current == null ? word : current + " " + word;
                // The first word of a line is always taken even when it is wider than the box, so
                // an overlong word gets a line to itself and is clipped.
                if (current == null || width(font, drawn(font, candidate), fontSize) <= maxWidth) {
                    current = candidate;
                } else {
                    lines.add(new Line(drawn(font, current), rtl));
                    current = word;
                }
            }
            // An empty paragraph still yields one empty line, so blank lines in a multi line value
            // keep their vertical space.
            lines.add(new Line(drawn(font, current == null ? "" : current), rtl));
        }
        return lines;
    }

    private static String drawn(PDFont font, String logical) {
        String visual = BidiText.visual(font, logical);
        StringBuilder sb = new StringBuilder(visual.length());
        // Invisible characters are dropped from the drawn text only; any character the font cannot
        // encode becomes '?' so showText does not throw.
        visual.codePoints().filter(cp -> !IgnorableChars.isDefaultIgnorable(cp)).forEach(cp -> {
            String c = new String(Character.toChars(cp));
            try {
                font.encode(c);
                sb.append(c);
            } catch (Exception e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    private static float width(PDFont font, String drawn, float fontSize) throws IOException {
        return font.getStringWidth(drawn) / 1000f * fontSize;
    }

    private static float autoSize(PDFont font, String text, boolean multiline,
            PDRectangle content) throws IOException {
        if (multiline) {
            // Multi line auto size tries 4 to 12 points and keeps the last size whose wrapped
            // lines still fit the height; for example, if 9 points overflows, 8 is returned. It
            // never goes below 4.
            for (float fs = 4f; fs <= 12f; fs += 1f) {
                float leading = font.getBoundingBox().getHeight() / 1000f * fs;
                if (layout(font, fs, text, true, content.getWidth()).size() * leading
                        > content.getHeight()) {
                    return Math.max(fs - 1f, 4f);
                }
            }
            return 12f;
        }
        float h = 0;
        if (font.getFontDescriptor() != null) {
            h = font.getFontDescriptor().getCapHeight() - font.getFontDescriptor().getDescent();
        }
        if (h <= 0) {
            h = font.getBoundingBox().getHeight();
        }
        // The single line size is limited by both height and width. For example, a 20 pt high
        // content box and a cap height minus descent of 1000 units give 20 pt; if the text is 2000
        // units wide in a 30 pt wide box, the width limit of 15 pt wins.
        float heightBased = content.getHeight() / h * 1000f;
        float w = font.getStringWidth(drawn(font, text));
        // An empty or zero-width text is sized by height alone, which avoids dividing by zero.
        return w > 0 ? Math.min(heightBased, content.getWidth() / w * 1000f) : heightBased;
    }

    /**
     * Picks the font for the value: the field's /DA font when it encodes
     * the shaped value, otherwise a system font that covers it; if neither
     * does, the unshaped value is tried the same way. Falls back to the /DA
     * font when no system font qualifies.
     */
    private PDFont pickFont(PDFont daFont, String text) {
        // The shaped text is tried first; the unshaped text is a second try only when shaping
        // changed it and no font covered the shaped form.
        String shaped = BidiText.shape(text);
        if (daFont != null && covers(daFont, shaped)) {
            return daFont;
        }
        PDFont found = findSystemFont(shaped);
        if (found == null && !shaped.equals(text)) {
            if (daFont != null && covers(daFont, text)) {
                return daFont;
            }
            found = findSystemFont(text);
        }
        // The result can be null when there is no /DA font and no system font, in which case no
        // text is drawn.
        return found != null ? found : daFont;
    }

    private static boolean covers(PDFont font, String text) {
        return text.codePoints().allMatch(cp -> {
            if (Character.isWhitespace(cp) || IgnorableChars.isDefaultIgnorable(cp)) {
                return true;
            }
            try {
                font.encode(new String(Character.toChars(cp)));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private PDFont findSystemFont(String text) {
        for (File f : preferredFiles()) {
            try {
                PDFont font = loaded.get(f);
                if (font != null) {
                    if (covers(font, text)) {
                        return font;
                    }
                    continue;
                }
                TrueTypeFont ttf = f.getName().toLowerCase().endsWith(".otf")
                        ? new OTFParser().parse(new RandomAccessReadBufferedFile(f))
                        : new TTFParser().parse(new RandomAccessReadBufferedFile(f));
                // A font that fails coverage is closed right away; only a font that is kept gets
                // registered with the document for closing.
                if (!covers(ttf, text)) {
                    ttf.close();
                    continue;
                }
                // embed as a subset; the font file is closed with the document
                doc.registerTrueTypeFontForClosing(ttf);
                font = PDType0Font.load(doc, ttf, true);
                // Caching by file lets later widgets and values reuse one embedded subset instead
                // of parsing and embedding the file again.
                loaded.put(f, font);
                return font;
            } catch (Exception | Error e) {
                // unreadable or unsupported font file — try the next one
            }
        }
        return null;
    }

    /**
     * Whether the font's Unicode cmap has a glyph for every visible
     * character. OpenType fonts with PostScript (CFF) outlines are
     * rejected.
     */
    private static boolean covers(TrueTypeFont ttf, String text) throws IOException {
        // OpenType fonts with CFF outlines are refused because they cannot be loaded here as a
        // TrueType-based Type0 font.
        if (ttf instanceof OpenTypeFont otf && otf.isPostScript()) {
            return false;
        }
        CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
        if (cmap == null) {
            return false;
        }
        return text.codePoints().allMatch(cp -> Character.isWhitespace(cp)
                || IgnorableChars.isDefaultIgnorable(cp) || cmap.getGlyphId(cp) > 0);
    }

    /**
     * The search result is cached for the JVM's lifetime; fonts installed later are not seen. The
     * method is synchronized so the directories are scanned only once.
     */
    private static synchronized List<File> preferredFiles() {
        if (preferredFiles != null) {
            return preferredFiles;
        }
        // locate the well known fonts once, searching the conventional
        // font directories of the operating systems (missing locations
        // are skipped)
        List<File> dirs = new ArrayList<>();
        String windir = System.getenv("WINDIR");
        // If WINDIR is unset, C:/Windows is assumed; on other systems such a directory simply
        // lists nothing.
        dirs.add(new File(windir != null ? windir : "C:/Windows", "Fonts"));
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null) {
            dirs.add(new File(localAppData, "Microsoft/Windows/Fonts"));
        }
        dirs.add(new File("/System/Library/Fonts"));
        dirs.add(new File("/Library/Fonts"));
        dirs.add(new File("/usr/share/fonts"));
        dirs.add(new File("/usr/local/share/fonts"));
        dirs.add(new File(System.getProperty("user.home", ""), ".fonts"));
        dirs.add(new File(System.getProperty("user.home", ""), ".local/share/fonts"));

        Map<String, File> byName = new HashMap<>();
        for (File dir : dirs) {
            collect(dir, byName, 0);
        }
        List<File> files = new ArrayList<>();
        for (String name : PREFERRED) {
            File f = byName.get(name.toLowerCase());
            if (f != null && !files.contains(f)) {
                files.add(f);
            }
        }
        preferredFiles = files;
        return preferredFiles;
    }

    private static void collect(File dir, Map<String, File> byName, int depth) {
        File[] list = dir.listFiles();
        // Recursion stops below depth 4. Unreadable or missing directories return null from
        // listFiles and are skipped.
        if (list == null || depth > 4) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, byName, depth + 1);
            } else {
                // Names are compared case-insensitively, and the first file found wins, so the
                // order of the directories decides between duplicates.
                byName.putIfAbsent(f.getName().toLowerCase(), f);
            }
        }
    }

    // minimal default appearance parsing --------------------------------

    private static String defaultAppearance(PDTextField field, PDAnnotationWidget widget) {
        // A /DA on the widget takes precedence over the field's /DA, which in turn takes
        // precedence over the form's.
        if (widget.getCOSObject().getDictionaryObject(COSName.DA) instanceof COSString s) {
            return s.getString();
        }
        String da = field.getDefaultAppearance();
        if (da == null || da.isBlank()) {
            da = field.getAcroForm().getDefaultAppearance();
        }
        return da;
    }

    private static int fieldQ(PDTextField field, PDAnnotationWidget widget) {
        // A /Q on the widget overrides the field's quadding.
        return widget.getCOSObject().getInt(COSName.Q, field.getQ());
    }

    private static PDFont resolveDaFont(PDAcroForm acroForm, PDAppearanceStream ap, String name) {
        COSName n = COSName.getPDFName(name);
        try {
            PDResources dr = acroForm.getDefaultResources();
            // Fonts in the form's default resources are preferred over the appearance stream's own
            // resources.
            if (dr != null && dr.getFont(n) != null) {
                return dr.getFont(n);
            }
            if (ap.getResources() == null) {
                return null;
            }
            return ap.getResources().getFont(n);
        } catch (IOException e) {
            return null;
        }
    }

    static class Da {

        String fontName;
        float fontSize;
        float[] color;

        static Da parse(String da) {
            Da d = new Da();
            if (da == null) {
                return d;
            }
            List<String> operands = new ArrayList<>();
            for (String tok : da.trim().split("\\s+")) {
                if (tok.isEmpty()) {
                    continue;
                }
                // Names and numbers are collected as operands; any other token is treated as an
                // operator and clears them, whatever it is.
                if (tok.startsWith("/") || tok.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
                    operands.add(tok);
                    continue;
                }
                try {
                    if (tok.equals("Tf") && operands.size() >= 2) {
                        // For Tf, the last two operands are the font name (without its slash) and
                        // the size.
                        d.fontName = operands.get(operands.size() - 2).substring(1);
                        d.fontSize = Float.parseFloat(operands.get(operands.size() - 1));
                    }
                    else if ((tok.equals("g") && operands.size() >= 1)
                            || (tok.equals("rg") && operands.size() >= 3)
                            || (tok.equals("k") && operands.size() >= 4)) {
                        // The operator gives the number of color components: g takes 1 gray value,
                        // rg takes 3 RGB values, and k takes 4 CMYK values.
                        int n = tok.equals("g") ? 1 : (tok.equals("rg") ? 3 : 4);
                        d.color = new float[n];
                        for (int i = 0; i < n; i++) {
                            d.color[i] = Float.parseFloat(operands.get(operands.size() - n + i));
                        }
                    }
                } catch (RuntimeException e) {
                    // malformed operand
                }
                operands.clear();
            }
            return d;
        }

        void writeColor(PDPageContentStream cs) throws IOException {
            if (color == null) {
                return;
            }
            if (color.length == 1) {
                cs.setNonStrokingColor(color[0]);
            } else if (color.length == 3) {
                cs.setNonStrokingColor(color[0], color[1], color[2]);
            } else {
                cs.setNonStrokingColor(color[0], color[1], color[2], color[3]);
            }
        }
    }

    private static PDRectangle inset(PDRectangle r, float d) {
        return new PDRectangle(r.getLowerLeftX() + d, r.getLowerLeftY() + d,
                r.getWidth() - 2 * d, r.getHeight() - 2 * d);
    }

    private static int indexOfOperator(List<Object> tokens, String name, int from) {
        for (int i = from; i < tokens.size(); i++) {
            if (tokens.get(i) instanceof Operator op && name.equals(op.getName())) {
                return i;
            }
        }
        return -1;
    }
}
