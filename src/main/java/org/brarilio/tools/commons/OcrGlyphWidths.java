package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.afm.CharMetric;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Glyph widths for the OCR text layer, and the fix that gives a tesseract PDF's text layer real
 * character widths instead of one width for every character.
 *
 * <p>The font file {@code OcrGlyphWidths.ttf} beside this class holds only empty glyphs: unitsPerEm
 * 1000, GID 1 with advance 500 for the /DW default, and GID {@code 2 + w} with advance {@code w}
 * for each width w from 0 to 2000. It was made by the one-off tool
 * {@code OcrGlyphWidthsFontGenerator} in the test sources (its comment tells how to run it); the
 * generated file is committed.
 */
public final class OcrGlyphWidths {

    /** The width every code of tesseract's text layer font has, and that the text layer fixers assume. */
    private static final float TESSERACT_WIDTH = 500;

    /** The widest glyph the font file has. */
    private static final int MAX_WIDTH = 2000;

    /** Helvetica widths by glyph name, read once. */
    private static Map<String, Float> helvetica;

    private OcrGlyphWidths() {
    }

    /**
     * The Helvetica width of a code point in 1/1000 em, or NaN when Helvetica has no glyph for
     * it.
     */
    public static float width(final int cp) {
        // NaN when the code point has no glyph name or Helvetica has no metric for that name.
        final String name = GlyphList.getAdobeGlyphList().codePointToName(cp);
        final Float w = name == null ? null : helveticaWidths().get(name);
        return w == null ? Float.NaN : w;
    }

    /** The font file's glyph whose advance is the given width, clamped to 0 to 2000. */
    public static int glyph(final int width) {
        // glyph(556) = 558, glyph(-5) = 2 and glyph(2500) = 2002.
        return 2 + Math.max(0, Math.min(MAX_WIDTH, width));
    }

    /**
     * The map is built whole and only then published, under the class lock.
     */
    private static synchronized Map<String, Float> helveticaWidths() {
        if (helvetica == null) {
            final Map<String, Float> map = new HashMap<>();
            for (final CharMetric m : Standard14Fonts.getAFM("Helvetica").getCharMetrics()) {
                map.put(m.getName(), m.getWx());
            }
            helvetica = map;
        }
        return helvetica;
    }

    /**
     * Replaces tesseract's text layer font in a tesseract PDF by {@link OcrTextLayerFont} and
     * scales the horizontal scaling ({@code Tz}) of each string shown in it, so that every word
     * keeps the width tesseract gave it. Must run after the other text layer fixers, which assume
     * tesseract's width of 500 for every code.
     */
    public static void fix(final File tessPdf) throws IOException {
        boolean changed = false;
        try (PDDocument doc = Loader.loadPDF(tessPdf)) {
            // A one-element holder, so the single font created on first need is shared by all
            // pages and forms.
            final COSDictionary[] font = new COSDictionary[1];
            // By identity: a form drawn by several pages or nested forms is handled once, and a
            // form that draws itself ends the recursion.
            final Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (final PDPage page : doc.getPages()) {
                final Set<COSName> names = replaceFonts(doc, page.getCOSObject().getCOSDictionary(COSName.RESOURCES),
                        font);
                // The font was replaced in the resources even if rescale changes nothing, so the
                // document counts as changed.
                if (!names.isEmpty()) {
                    final List<Object> tokens = new PDFStreamParser(page).parse();
                    if (rescale(tokens, names)) {
                        final PDStream stream = new PDStream(doc);
                        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
                            new ContentStreamWriter(os).writeTokens(tokens);
                        }
                        page.setContents(stream);
                    }
                    changed = true;
                }
                changed |= forms(doc, page.getCOSObject().getCOSDictionary(COSName.RESOURCES), font, seen);
            }
            if (changed) {
                // The document is saved beside the source and closed before the file it was loaded
                // from is replaced.
                final File tmp = new File(tessPdf.getPath() + ".widths.pdf");
                doc.save(tmp);
                doc.close();
                FileHelper.replaceFile(tmp, tessPdf);
            }
        }
    }

    /** Fixes the forms of a resource dictionary and the forms they draw, each once. */
    private static boolean forms(final PDDocument doc, final COSDictionary resources, final COSDictionary[] font,
                                 final Set<COSBase> seen) throws IOException {
        final COSDictionary xobjects = resources == null ? null : resources.getCOSDictionary(COSName.XOBJECT);
        if (xobjects == null) {
            return false;
        }
        boolean changed = false;
        for (final COSName name : xobjects.keySet()) {
            // Skips entries that are not streams, forms already handled, and non-form XObjects
            // such as images.
            if (!(xobjects.getDictionaryObject(name) instanceof COSStream form) || !seen.add(form)
                    || !COSName.FORM.equals(form.getCOSName(COSName.SUBTYPE))) {
                continue;
            }
            final COSDictionary formResources = form.getCOSDictionary(COSName.RESOURCES);
            final Set<COSName> names = replaceFonts(doc, formResources, font);
            if (!names.isEmpty()) {
                final List<Object> tokens = new PDFStreamParser(new PDFormXObject(form)).parse();
                if (rescale(tokens, names)) {
                    try (OutputStream os = form.createOutputStream(COSName.FLATE_DECODE)) {
                        new ContentStreamWriter(os).writeTokens(tokens);
                    }
                }
                changed = true;
            }
            changed |= forms(doc, formResources, font, seen);
        }
        return changed;
    }

    /**
     * Puts the document's one {@link OcrTextLayerFont}, created on first need, in place of each
     * tesseract text layer font of a resource dictionary, under the same name.
     *
     * @return the resource names of the replaced fonts
     */
    private static Set<COSName> replaceFonts(final PDDocument doc, final COSDictionary resources,
                                             final COSDictionary[] font) throws IOException {
        final Set<COSName> names = new HashSet<>();
        final COSDictionary fonts = resources == null ? null : resources.getCOSDictionary(COSName.FONT);
        if (fonts == null) {
            return names;
        }
        // Iterates a copy, as the dictionary is written in the loop.
        for (final COSName name : new ArrayList<>(fonts.keySet())) {
            if (fonts.getDictionaryObject(name) instanceof COSDictionary f
                    && f.getNameAsString(COSName.BASE_FONT, "").contains(OcrTextLayerFont.NAME)) {
                if (font[0] == null) {
                    font[0] = OcrTextLayerFont.create(doc).getCOSObject();
                }
                // The same resource name is kept, so the Tf operators of the content streams stay
                // valid.
                fonts.setItem(name, font[0]);
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Gives each string shown in one of the named fonts a {@code Tz} of the scaling in force times
     * {@code 500 n / (sum of the n code widths)}: the change of the operand of a {@code Tz} right
     * before it, or an inserted {@code Tz}. The scaling in force is that of the original stream,
     * saved and restored with {@code q}/{@code Q}.
     *
     * @return whether a token was changed or inserted
     */
    static boolean rescale(final List<Object> tokens, final Set<COSName> fontNames) {
        final List<Object> out = new ArrayList<>(tokens.size());
        final List<Object> operands = new ArrayList<>();
        // Scaling in force in the original stream and in the written one.
        float tz = 100;
        float written = 100;
        boolean inFont = false;
        final Deque<float[]> stack = new ArrayDeque<>();
        final Deque<Boolean> fontStack = new ArrayDeque<>();
        boolean changed = false;
        for (final Object token : tokens) {
            if (!(token instanceof Operator op)) {
                operands.add(token);
                continue;
            }
            switch (op.getName()) {
                case "q" -> {
                    stack.push(new float[]{tz, written});
                    fontStack.push(inFont);
                }
                case "Q" -> {
                    // An unbalanced Q is ignored rather than emptying the stack.
                    if (!stack.isEmpty()) {
                        final float[] s = stack.pop();
                        tz = s[0];
                        written = s[1];
                        inFont = fontStack.pop();
                    }
                }
                case "Tf" -> inFont = !operands.isEmpty() && operands.get(0) instanceof COSName n
                        && fontNames.contains(n);
                case "Tz" -> {
                    // A Tz of the original is copied out unchanged, so it sets both values.
                    if (operands.size() == 1 && operands.get(0) instanceof COSNumber n) {
                        tz = n.floatValue();
                        written = tz;
                    }
                }
                case "Tj", "TJ", "'", "\"" -> {
                    // One code of width 250 gives 500 * 1 / 250 = 2, so Tz 100 becomes 200.
                    // Outside the named fonts the original scaling is restored.
                    final float want = inFont ? tz * factor(operands) : tz;
                    if (want != written) {
                        final int last = out.size() - 1;
                        // The show operator's operands are not yet in out, so a Tz directly before
                        // them has its operand overwritten instead of a second Tz being added.
                        if (last >= 1 && out.get(last) instanceof Operator prev && "Tz".equals(prev.getName())
                                && out.get(last - 1) instanceof COSNumber) {
                            out.set(last - 1, new COSFloat(want));
                        } else {
                            out.add(new COSFloat(want));
                            out.add(Operator.getOperator("Tz"));
                        }
                        written = want;
                        changed = true;
                    }
                }
                default -> {
                }
            }
            // Operands go out after any inserted Tz, keeping each show operator's operands next to
            // it.
            out.addAll(operands);
            out.add(op);
            operands.clear();
        }
        // Operands with no operator at the end of the stream are kept.
        out.addAll(operands);
        if (changed) {
            tokens.clear();
            tokens.addAll(out);
        }
        return changed;
    }

    /** {@code 500 n / (sum of the widths)} for the two-byte codes of a show operator's strings. */
    private static float factor(final List<Object> operands) {
        int n = 0;
        // A long, so many wide codes cannot overflow the sum.
        long sum = 0;
        for (final Object operand : operands) {
            final List<COSString> strings = new ArrayList<>();
            if (operand instanceof COSString s) {
                strings.add(s);
            } else if (operand instanceof COSArray array) {
                for (final COSBase item : array) {
                    if (item instanceof COSString s) {
                        strings.add(s);
                    }
                }
            }
            for (final COSString s : strings) {
                final byte[] b = s.getBytes();
                // A trailing odd byte is not counted.
                for (int i = 0; i + 1 < b.length; i += 2) {
                    sum += OcrTextLayerFont.width(((b[i] & 0xff) << 8) | (b[i + 1] & 0xff));
                    n++;
                }
            }
        }
        // Codes of widths 400 and 600 give 500 * 2 / 1000 = 1. No codes, or no width, leaves the
        // scaling as it is and avoids division by zero.
        return n == 0 || sum <= 0 ? 1 : TESSERACT_WIDTH * n / sum;
    }
}
