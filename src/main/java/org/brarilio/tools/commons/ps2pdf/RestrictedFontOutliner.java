/*
 * Replaces text drawn with a given set of font dictionaries by vector paths of the glyph outlines.
 * The same class also judges from an fsType value whether a font may be embedded. For every page
 * whose resources reach such a font, directly or through nested form XObjects, the page content
 * and each affected form are parsed. A Rewriter turns each stream into new tokens, and the result
 * is written back Flate-compressed. Fonts are dropped from the collected resource dictionaries
 * only after all pages are done. The Rewriter tracks the text matrix twice: once as the input
 * moves it, and once as last set in the output, because text objects are closed around outlined
 * text and reopened for other text.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInputStream;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.util.Vector;

/**
 * Handles fonts whose embedding is restricted by the OS/2 <code>fsType</code> value.
 *
 * <p>Text shown with such fonts is drawn as vector outlines, and the fonts are removed
 * from the resource dictionaries of the pages and forms that used them.</p>
 */
final class RestrictedFontOutliner {

    private static final Logger LOG = Logger.getLogger(RestrictedFontOutliner.class.getName());

    private RestrictedFontOutliner() {
    }

    /**
     * Whether a font may not be embedded: the <code>FSType</code> from the font info, or else
     * the one from the OS/2 table of the font file, has the "bitmap embedding only" bit set or
     * requests "restricted license embedding". An unknown <code>fsType</code> is not restricted.
     */
    static boolean isEmbeddingRestricted(final PsDict fontDict, final byte[] ttf) {
        // -1 means the fsType is unknown, and the final check then treats the font as allowed.
        int fsType = -1;
        // An FSType in the font info wins, and the font file's OS/2 table is read only when it is
        // absent. For example, 0x0002 is restricted, 0x0004 is not because 4 & 0xe is 4, and
        // 0x0200 is restricted.
        if (fontDict.get("FontInfo") instanceof PsDict info && info.get("FSType") instanceof Number n) {
            fsType = n.intValue();
        } else if (ttf != null) {
            fsType = os2FsType(ttf);
        }
        return fsType >= 0 && ((fsType & 0x200) != 0 || (fsType & 0xe) == 2);
    }

    /** Reads <code>fsType</code> from the OS/2 table of a TrueType font, or -1 if unavailable. */
    static int os2FsType(final byte[] ttf) {
        // The header holds a 16-bit table count at byte 4, and the table records start at byte 12.
        if (ttf.length < 12) {
            return -1;
        }
        final int numTables = u16(ttf, 4);
        for (int i = 0; i < numTables; i++) {
            // Each table record is 16 bytes long: a tag, a checksum, a 32-bit offset at +8 and a
            // 32-bit length at +12. Record 2, for example, starts at byte 44.
            final int rec = 12 + i * 16;
            if (rec + 16 > ttf.length) {
                break;
            }
            // Table tag "OS/2"
            if (ttf[rec] == 79 && ttf[rec + 1] == 83 && ttf[rec + 2] == 47 && ttf[rec + 3] == 50) {
                final long offset = u32(ttf, rec + 8);
                final long length = u32(ttf, rec + 12);
                // The table must be at least 10 bytes long and lie within the data far enough to
                // hold the 16-bit field at offset 8 of the table.
                if (length >= 10L && offset + 10L <= ttf.length) {
                    return u16(ttf, (int) offset + 8);
                }
                // Only the first OS/2 record is looked at; an unusable one ends the search with
                // -1.
                return -1;
            }
        }
        return -1;
    }

    /**
     * Big-endian unsigned read; the masks keep negative Java bytes positive, so 0x01, 0x02 gives
     * 258.
     */
    private static int u16(final byte[] b, final int at) {
        return (b[at] & 0xff) << 8 | b[at + 1] & 0xff;
    }

    /**
     * Returned as long so offsets at or above 2^31 stay positive and fail the range check rather
     * than wrapping.
     */
    private static long u32(final byte[] b, final int at) {
        return (long) u16(b, at) << 16 | u16(b, at + 2);
    }

    /**
     * Outlines the text drawn with the given font dictionaries.
     *
     * @param document   the document under construction
     * @param restricted the font dictionaries whose text is drawn as outlines
     * @return the number of text operators that have been drawn as outlines
     * @throws IOException if a content stream cannot be parsed or an outline cannot be read
     */
    static int outline(final PDDocument document, final Set<COSDictionary> restricted) throws IOException {
        // With nothing to outline, no content is parsed and nothing is logged.
        if (restricted.isEmpty()) {
            return 0;
        }
        final Context ctx = new Context(document, restricted);
        for (PDPage page : document.getPages()) {
            // Resources may be null; usesRestricted and the later calls all accept null.
            final COSDictionary resources = page.getCOSObject().getCOSDictionary(COSName.RESOURCES);
            // A fresh identity set per page stops endless recursion when forms reference each
            // other.
            if (!ctx.usesRestricted(resources, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                continue;
            }
            final byte[] content;
            try (InputStream in = page.getContents()) {
                // A page without contents is treated as an empty stream.
                content = in == null ? new byte[0] : in.readAllBytes();
            }
            // null means no restricted text was shown, so the original contents stay untouched.
            final byte[] rewritten = ctx.rewrite(content, resources);
            if (rewritten != null) {
                // All content streams of the page are replaced by this single new stream.
                final PDStream stream = new PDStream(document);
                try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    os.write(rewritten);
                }
                page.setContents(stream);
            }
            // Forms are handled even when the page's own content was unchanged, since the
            // restricted text may appear only inside a form.
            ctx.rewriteForms(resources);
            ctx.pendingRemoval.add(resources);
        }
        // Fonts are removed only after all pages, since pages and forms may share resources.
        for (COSDictionary res : ctx.pendingRemoval) {
            ctx.removeFonts(res);
        }
        // The supplier builds the message only when INFO logging is enabled.
        LOG.info(() -> "Fonts that may not be embedded: "
                + ctx.replaced + " text operator(s) drawn as outlines");
        return ctx.replaced;
    }

    /** The per-document state of the outlining. */
    private static final class Context {

        final PDDocument document;
        final Set<COSDictionary> restricted;
        /**
         * Fonts are cached by dictionary identity, so each font dictionary is loaded once per
         * document and shared by all streams.
         */
        final Map<COSDictionary, PDFont> fonts = new IdentityHashMap<>();
        /**
         * Marks forms already visited, so a form reused by several pages or forms is rewritten
         * once and a form that refers back to itself cannot recurse forever.
         */
        final Set<COSStream> doneForms = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Resource dictionaries whose restricted fonts are dropped once all content is rewritten. */
        final List<COSDictionary> pendingRemoval = new ArrayList<>();
        /**
         * Total of outlined text operators over all streams, returned by outline.
         */
        int replaced;

        Context(final PDDocument document, final Set<COSDictionary> restricted) {
            this.document = document;
            this.restricted = restricted;
        }

        boolean isRestricted(final COSBase font) {
            return font instanceof COSDictionary d && restricted.contains(d);
        }

        /** Whether a content stream or form uses one of the restricted fonts. */
        boolean usesRestricted(final COSDictionary resources, final Set<COSDictionary> seen) {
            // Null resources or a dictionary already visited on this search add nothing.
            if (resources == null || !seen.add(resources)) {
                return false;
            }
            final COSDictionary fontRes = resources.getCOSDictionary(COSName.FONT);
            if (fontRes != null) {
                for (COSName name : fontRes.keySet()) {
                    // getDictionaryObject resolves indirect references, so fonts stored as
                    // references are matched too.
                    if (isRestricted(fontRes.getDictionaryObject(name))) {
                        return true;
                    }
                }
            }
            final COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
            if (xobjects != null) {
                for (COSName name : xobjects.keySet()) {
                    // Only form XObjects can contain text; images and other XObjects are skipped.
                    if (xobjects.getDictionaryObject(name) instanceof COSStream form
                            && COSName.FORM.equals(form.getCOSName(COSName.SUBTYPE))
                            && usesRestricted(form.getCOSDictionary(COSName.RESOURCES), seen)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Outlines the text of the forms drawn with one of the restricted fonts. */
        void rewriteForms(final COSDictionary resources) throws IOException {
            final COSDictionary xobjects = resources == null ? null
                    : resources.getCOSDictionary(COSName.XOBJECT);
            if (xobjects == null) {
                return;
            }
            for (COSName name : xobjects.keySet()) {
                // A form is marked done before its content is checked, so forms without restricted
                // fonts are not searched again either.
                if (!(xobjects.getDictionaryObject(name) instanceof COSStream form)
                        || !COSName.FORM.equals(form.getCOSName(COSName.SUBTYPE))
                        || !doneForms.add(form)) {
                    continue;
                }
                final COSDictionary formRes = form.getCOSDictionary(COSName.RESOURCES);
                // The restricted text may sit in a nested form, in which case this form's content
                // itself is left unchanged by rewrite.
                if (!usesRestricted(formRes, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                    continue;
                }
                final byte[] content;
                // createInputStream returns the decoded data, whatever filters the form uses.
                try (COSInputStream in = form.createInputStream()) {
                    content = in.readAllBytes();
                }
                final byte[] rewritten = rewrite(content, formRes);
                if (rewritten != null) {
                    // Replaces the form's data and sets FlateDecode as its only filter.
                    try (OutputStream os = form.createOutputStream(COSName.FLATE_DECODE)) {
                        os.write(rewritten);
                    }
                }
                // Nested forms are reached from the form's own resources, not from the page's.
                rewriteForms(formRes);
                pendingRemoval.add(formRes);
            }
        }

        /** Drops the restricted fonts from a resource dictionary. */
        void removeFonts(final COSDictionary resources) {
            final COSDictionary fontRes = resources == null ? null
                    : resources.getCOSDictionary(COSName.FONT);
            if (fontRes == null) {
                return;
            }
            // The keys are copied first because entries are removed while looping.
            for (COSName name : new ArrayList<>(fontRes.keySet())) {
                if (isRestricted(fontRes.getDictionaryObject(name))) {
                    fontRes.removeItem(name);
                }
            }
        }

        /**
         * Returns the cached PDFont for a font dictionary, creating it with PDFontFactory on first
         * use.
         */
        PDFont font(final COSDictionary dict) throws IOException {
            PDFont font = fonts.get(dict);
            if (font == null) {
                font = PDFontFactory.createFont(dict);
                fonts.put(dict, font);
            }
            return font;
        }

        /**
         * Rewrites one content stream.
         *
         * @return the new content data, or <code>null</code> when the stream is unaffected
         */
        byte[] rewrite(final byte[] content, final COSDictionary resources) throws IOException {
            final COSDictionary fontRes = resources == null ? null
                    : resources.getCOSDictionary(COSName.FONT);
            // Without a font resource no operator in the stream can select a restricted font.
            if (fontRes == null) {
                return null;
            }
            // The parser yields operands as COS objects, each followed by its Operator.
            final List<Object> tokens = new PDFStreamParser(content).parse();
            final Rewriter rewriter = new Rewriter(this, fontRes);
            final List<Object> out = rewriter.run(tokens);
            // Streams with no outlined text return null, so their original bytes are kept.
            if (rewriter.replacedHere == 0) {
                return null;
            }
            replaced += rewriter.replacedHere;
            // The initial capacity is only a size guess; the stream grows as the path operators
            // are added.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(content.length + 1024);
            new ContentStreamWriter(bos).writeTokens(out);
            return bos.toByteArray();
        }
    }

    /** The text state that this tool tracks. */
    private static final class TextState implements Cloneable {

        /**
         * The object that the Tf name resolves to in the stream's font resource, or null when the
         * name is not found.
         */
        COSBase fontDict;
        float fontSize;
        float charSpacing;
        float wordSpacing;
        /**
         * Tz is a percentage, and 100 means no scaling.
         */
        float horizontalScaling = 100;
        float leading;
        float rise;
        int renderingMode;

        /**
         * A shallow copy suffices because all fields are primitives except fontDict, which is only
         * ever replaced and never changed.
         */
        @Override
        protected TextState clone() {
            try {
                return (TextState) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Rewrites one content stream, tracking the text state and the text matrix. */
    private static final class Rewriter {

        final Context ctx;
        final COSDictionary fontRes;
        /**
         * Output tokens in order, ready for ContentStreamWriter.
         */
        final List<Object> out = new ArrayList<>();
        /**
         * q and Q save only the text state here; the text matrix is reset by BT instead.
         */
        final Deque<TextState> stack = new ArrayDeque<>();

        TextState ts = new TextState();

        // Text matrix and text line matrix
        AffineTransform tm = new AffineTransform();
        AffineTransform tlm = new AffineTransform();

        // Text matrix and line matrix as last emitted in the output; null while no
        // text object is open in the output
        AffineTransform outTm;
        AffineTransform outTlm;
        /**
         * Whether the input is inside a text object. It can differ from the output, whose text
         * object may be closed for outlined text.
         */
        boolean inText;

        // Outlined glyphs of the clipping rendering modes, applied with W n after ET
        GeneralPath clip;
        /**
         * Text operators outlined in this stream alone; Context adds it to its total.
         */
        int replacedHere;

        Rewriter(final Context ctx, final COSDictionary fontRes) {
            this.ctx = ctx;
            this.fontRes = fontRes;
        }

        /**
         * Operands pile up until their operator arrives, and any other token drops the pending
         * operands.
         */
        List<Object> run(final List<Object> tokens) throws IOException {
            List<COSBase> operands = new ArrayList<>();
            for (Object token : tokens) {
                if (token instanceof COSBase b) {
                    operands.add(b);
                    continue;
                }
                if (token instanceof Operator op) {
                    handle(op, operands);
                }
                operands = new ArrayList<>();
            }
            return out;
        }

        void emit(final List<COSBase> operands, final Operator op) {
            out.addAll(operands);
            out.add(op);
        }

        void emit(final String op, final COSBase... operands) {
            Collections.addAll(out, operands);
            out.add(Operator.getOperator(op));
        }

        /**
         * A missing or non-numeric operand is read as 0.
         */
        static float num(final List<COSBase> operands, final int i) {
            return i < operands.size() && operands.get(i) instanceof COSNumber n ? n.floatValue() : 0;
        }

        boolean restrictedFont() {
            return ctx.isRestricted(ts.fontDict);
        }

        void handle(final Operator op, final List<COSBase> operands) throws IOException {
            switch (op.getName()) {
                case "q" -> {
                    stack.push(ts.clone());
                    emit(operands, op);
                }
                case "Q" -> {
                    // An unbalanced Q leaves the text state as it is but is still passed on.
                    if (!stack.isEmpty()) {
                        ts = stack.pop();
                    }
                    emit(operands, op);
                }
                case "BT" -> {
                    inText = true;
                    tm = new AffineTransform();
                    tlm = new AffineTransform();
                    // The output text matrices start as identity together with the input ones, so
                    // both agree right after BT.
                    outTm = new AffineTransform();
                    outTlm = new AffineTransform();
                    clip = null;
                    emit(operands, op);
                }
                case "ET" -> {
                    // Only close a text object that is still open in the output
                    if (outTm != null) {
                        emit(operands, op);
                    }
                    inText = false;
                    outTm = null;
                    outTlm = null;
                    // W n needs a path outside a text object. It makes the outlines of clipping
                    // modes the clip for the operators that follow, until the enclosing Q.
                    if (clip != null) {
                        emitPath(clip);
                        emit("W");
                        emit("n");
                        clip = null;
                    }
                }
                case "Tf" -> {
                    // Tf names are looked up in this stream's own font resource.
                    ts.fontDict = operands.size() >= 2 && operands.get(0) instanceof COSName n
                            ? fontRes.getDictionaryObject(n) : null;
                    ts.fontSize = num(operands, 1);
                    // A restricted font is never set in the output
                    if (!restrictedFont()) {
                        emit(operands, op);
                    }
                }
                // Text state operators are always passed on, so the output state follows the input
                // even while a restricted font is set.
                case "Tc" -> {
                    ts.charSpacing = num(operands, 0);
                    emit(operands, op);
                }
                case "Tw" -> {
                    ts.wordSpacing = num(operands, 0);
                    emit(operands, op);
                }
                case "Tz" -> {
                    ts.horizontalScaling = num(operands, 0);
                    emit(operands, op);
                }
                case "TL" -> {
                    ts.leading = num(operands, 0);
                    emit(operands, op);
                }
                case "Ts" -> {
                    ts.rise = num(operands, 0);
                    emit(operands, op);
                }
                case "Tr" -> {
                    // The cast drops any fraction of the mode.
                    ts.renderingMode = (int) num(operands, 0);
                    emit(operands, op);
                }
                case "Td" -> moveLine(num(operands, 0), num(operands, 1), operands, op);
                case "TD" -> {
                    // TD sets the leading to minus its ty; TD 0 -14, for example, gives a leading
                    // of 14. TL is emitted first, so the output keeps the same leading for later
                    // T*.
                    ts.leading = -num(operands, 1);
                    emit("TL", new COSFloat(ts.leading));
                    moveLine(num(operands, 0), num(operands, 1), operands, Operator.getOperator("Td"));
                }
                case "T*" -> moveLine(0, -ts.leading, operands, op);
                case "Tm" -> {
                    // Tm sets both matrices absolutely, so it also brings the two tracked states
                    // back in step.
                    tm = new AffineTransform(num(operands, 0), num(operands, 1),
                            num(operands, 2), num(operands, 3), num(operands, 4), num(operands, 5));
                    tlm = new AffineTransform(tm);
                    // Only passed on while a text object is open in the output
                    if (outTm != null) {
                        emit(operands, op);
                        outTm = new AffineTransform(tm);
                        outTlm = new AffineTransform(tm);
                    }
                }
                case "Tj" -> show(operands.isEmpty() ? null : operands.get(0), operands, op);
                case "TJ" -> show(operands.isEmpty() ? null : operands.get(0), operands, op);
                // ' is split into T* and Tj, so each part can be passed on or outlined separately.
                case "'" -> {
                    moveLine(0, -ts.leading, List.of(), Operator.getOperator("T*"));
                    show(operands.isEmpty() ? null : operands.get(0), operands,
                            Operator.getOperator("Tj"));
                }
                case "\"" -> {
                    // Incomplete operands are passed on unchanged without changing the state.
                    if (operands.size() < 3) {
                        emit(operands, op);
                        break;
                    }
                    ts.wordSpacing = num(operands, 0);
                    ts.charSpacing = num(operands, 1);
                    // Tw and Tc are re-emitted from the " operands so the output keeps the same
                    // spacing before T* and Tj.
                    emit("Tw", operands.get(0));
                    emit("Tc", operands.get(1));
                    moveLine(0, -ts.leading, List.of(), Operator.getOperator("T*"));
                    show(operands.get(2), operands.subList(2, 3), Operator.getOperator("Tj"));
                }
                // All other operators, such as paths, colours and XObjects, pass through
                // unchanged.
                default -> emit(operands, op);
            }
        }

        /** Moves to the next line and re-emits that move when the output still follows it. */
        void moveLine(final float tx, final float ty, final List<COSBase> operands, final Operator op) {
            // Compared before moving. When the output line matrix equals the input one, the
            // relative move gives the same result in both. Otherwise the move is dropped, and the
            // next shown text sets an absolute Tm.
            final boolean same = outTlm != null && outTlm.equals(tlm);
            tlm.translate(tx, ty);
            tm = new AffineTransform(tlm);
            if (same) {
                emit(operands, op);
                outTlm = new AffineTransform(tlm);
                outTm = new AffineTransform(tlm);
            }
        }

        /** Shows a string, either with its own font or drawn as outlines. */
        void show(final COSBase text, final List<COSBase> operands, final Operator op) throws IOException {
            // Text with no operand, or outside a text object, is passed on as it is.
            if (text == null || !inText) {
                emit(operands, op);
                return;
            }
            if (!restrictedFont()) {
                if (outTm == null) {
                    // The text object was closed for outlined text; open a new one
                    emit("BT");
                    outTm = new AffineTransform();
                    outTlm = new AffineTransform();
                }
                // After outlined text or a dropped move the output matrix lags behind. For
                // example, after outlined text has moved tm by 30 units, Tm is emitted with the
                // current tm.
                if (!outTm.equals(tm)) {
                    final double[] m = new double[6];
                    tm.getMatrix(m);
                    emit("Tm", new COSFloat((float) m[0]), new COSFloat((float) m[1]),
                            new COSFloat((float) m[2]), new COSFloat((float) m[3]),
                            new COSFloat((float) m[4]), new COSFloat((float) m[5]));
                    // outTlm becomes tm, so a following Td is passed on only if tm was also the
                    // input line matrix.
                    outTlm = new AffineTransform(tm);
                }
                emit(operands, op);
                // With no path, advance only moves tm by the string's width, just as the shown
                // operator moves the output one.
                advance(text, null);
                // The emitted operator moves the output text matrix the same way, so the two
                // matrices agree again.
                outTm = new AffineTransform(tm);
                return;
            }
            // Restricted font: close the text object and draw the glyphs as paths
            if (outTm != null) {
                emit("ET");
                outTm = null;
                outTlm = null;
            }
            final GeneralPath glyphs = new GeneralPath();
            advance(text, glyphs);
            // Counted even when the glyphs have no outline, such as spaces.
            replacedHere++;
            int mode = ts.renderingMode;
            // Modes 4 to 7 also add the glyphs to the clip and then act like modes 0 to 3. Tr 5,
            // for example, clips and strokes.
            if (mode >= 4) {
                if (clip == null) {
                    clip = new GeneralPath();
                }
                clip.append(glyphs, false);
                mode -= 4;
            }
            // Mode 3 is invisible, so nothing is painted, and an empty path emits no operators.
            if (mode != 3 && glyphs.getCurrentPoint() != null) {
                emitPath(glyphs);
                // Mode 0 fills, 1 strokes, and 2 fills and strokes with B, which uses the nonzero
                // winding rule.
                emit(mode == 0 ? "f" : mode == 1 ? "S" : "B");
            }
        }

        /** Moves the text matrix for one string and collects its outline. */
        void advance(final COSBase text, final GeneralPath glyphs) throws IOException {
            // With no font dictionary the text matrix is not moved and nothing is drawn.
            if (!(ts.fontDict instanceof COSDictionary dict)) {
                return;
            }
            final PDFont font = ctx.font(dict);
            // Horizontal scaling as a factor: Tz 50 gives 0.5.
            final float th = ts.horizontalScaling / 100;
            if (text instanceof COSString s) {
                advanceString(font, s.getBytes(), th, glyphs);
            } else if (text instanceof COSArray array) {
                for (COSBase item : array) {
                    if (item instanceof COSString s) {
                        advanceString(font, s.getBytes(), th, glyphs);
                    } else if (item instanceof COSNumber n) {
                        if (font.isVertical()) {
                            // A TJ number is in thousandths of text space and is subtracted. For
                            // example, -250 at font size 12 with no scaling moves 3 units forward.
                            tm.translate(0, -n.floatValue() / 1000 * ts.fontSize);
                        } else {
                            tm.translate(-n.floatValue() / 1000 * ts.fontSize * th, 0);
                        }
                    }
                }
            }
        }

        /** Moves the text matrix for one string, adding its glyph shapes when wanted. */
        void advanceString(final PDFont font, final byte[] bytes, final float th, final GeneralPath glyphs)
                throws IOException {
            final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            // available() is the number of bytes not yet read, so the loop ends after the last
            // code.
            while (in.available() > 0) {
                final int before = in.available();
                final int code = font.readCode(in);
                // Code length is measured by the bytes consumed, since word spacing applies only
                // to the single-byte code 32.
                final boolean singleByteSpace = before - in.available() == 1 && code == 32;
                if (glyphs != null && font instanceof PDVectorFont vf) {
                    final GeneralPath path = vf.getNormalizedPath(code);
                    if (path != null && path.getCurrentPoint() != null) {
                        final AffineTransform at = new AffineTransform(tm);
                        // Scales by font size and horizontal scaling and raises by the rise. At
                        // size 12 and Tz 50, x is scaled by 6 and y by 12.
                        at.concatenate(new AffineTransform(ts.fontSize * th, 0, 0, ts.fontSize, 0, ts.rise));
                        if (font.isVertical()) {
                            // Vertical fonts place each glyph relative to its position vector.
                            final Vector v = font.getPositionVector(code);
                            at.translate(v.getX(), v.getY());
                        }
                        // Applied last, so the font matrix turns glyph units into text space
                        // before the other scalings.
                        at.concatenate(font.getFontMatrix().createAffineTransform());
                        // false keeps each glyph's subpaths separate from the previous glyph.
                        glyphs.append(path.createTransformedShape(at), false);
                    }
                }
                // The displacement is per unit of font size, so it is multiplied by ts.fontSize.
                final Vector d = font.getDisplacement(code);
                final float spacing = ts.charSpacing + (singleByteSpace ? ts.wordSpacing : 0);
                if (font.isVertical()) {
                    tm.translate(0, d.getY() * ts.fontSize + spacing);
                } else {
                    // Horizontal advance is (width × size + spacing) × scaling. A width of 0.5 at
                    // size 10 with Tc 1 and no scaling moves 6 units.
                    tm.translate((d.getX() * ts.fontSize + spacing) * th, 0);
                }
            }
        }

        /** Writes a path as content stream path operators. */
        void emitPath(final GeneralPath path) {
            final PathIterator it = path.getPathIterator(null);
            final double[] c = new double[6];
            // The current point is needed to turn quadratic segments into cubic ones, and a close
            // returns it to the subpath's start.
            double lastX = 0, lastY = 0, startX = 0, startY = 0;
            while (!it.isDone()) {
                switch (it.currentSegment(c)) {
                    case PathIterator.SEG_MOVETO -> {
                        emit("m", f(c[0]), f(c[1]));
                        lastX = startX = c[0];
                        lastY = startY = c[1];
                    }
                    case PathIterator.SEG_LINETO -> {
                        emit("l", f(c[0]), f(c[1]));
                        lastX = c[0];
                        lastY = c[1];
                    }
                    case PathIterator.SEG_QUADTO -> {
                        // A quadratic curve as a cubic Bézier curve with the same shape
                        final double x1 = lastX + 2d / 3 * (c[0] - lastX);
                        final double y1 = lastY + 2d / 3 * (c[1] - lastY);
                        final double x2 = c[2] + 2d / 3 * (c[0] - c[2]);
                        final double y2 = c[3] + 2d / 3 * (c[1] - c[3]);
                        emit("c", f(x1), f(y1), f(x2), f(y2), f(c[2]), f(c[3]));
                        lastX = c[2];
                        lastY = c[3];
                    }
                    case PathIterator.SEG_CUBICTO -> {
                        emit("c", f(c[0]), f(c[1]), f(c[2]), f(c[3]), f(c[4]), f(c[5]));
                        lastX = c[4];
                        lastY = c[5];
                    }
                    case PathIterator.SEG_CLOSE -> {
                        emit("h");
                        lastX = startX;
                        lastY = startY;
                    }
                    default -> {
                        // No other segment types exist
                    }
                }
                it.next();
            }
        }

        /**
         * Rounds to three decimals to keep the content short: 1.23456 becomes 1.235.
         */
        static COSFloat f(final double v) {
            return new COSFloat((float) (Math.round(v * 1000) / 1000.0));
        }
    }
}
