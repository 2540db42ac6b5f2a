package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;

/**
 * Rewrites the text layer of an OCR PDF whose text is placed with a
 * horizontally mirrored text matrix.
 *
 * <p>Each {@code Tj}/{@code TJ} string gets its own {@code Tm} placed directly
 * before it. For mirrored positions the first column is negated and the origin
 * shifted by the string width; strings containing right-to-left characters are
 * reordered to visual order. The rest of the text state (font, size, rendering
 * mode) is kept.
 *
 * <p>Any operator outside a small known set with uncertain effect on the text
 * matrix aborts the rewrite for that page.
 */
public final class OcrRtlTextLayer {

    /**
     * An assumed advance of 500/1000 em per code unit, since real glyph widths are not read from
     * the font.
     */
    private static final double GLYPH_WIDTH = 500;

    private OcrRtlTextLayer() {
    }

    /**
     * Rewrites the text layer of all pages with a mirrored text matrix.
     * Returns true if anything was rewritten.
     */
    public static boolean fix(File tessPdf) throws IOException {
        boolean changed = false;
        try (PDDocument doc = Loader.loadPDF(tessPdf)) {
            for (PDPage page : doc.getPages()) {
                List<Object> tokens = parse(page);
                if (tokens == null) {
                    continue;
                }
                List<Object> out = rewrite(tokens);
                if (out == null) {
                    continue;
                }
                PDStream stream = new PDStream(doc);
                try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    new ContentStreamWriter(os).writeTokens(out);
                }
                page.setContents(stream);
                changed = true;
            }
            if (changed) {
                File tmp = new File(tessPdf.getPath() + ".rtl.pdf");
                doc.save(tmp);
                doc.close();
                FileHelper.replaceFile(tmp, tessPdf);
            }
        }
        return changed;
    }

    /**
     * Pages without any Tm are skipped before rewrite, since only Tm can introduce the mirrored
     * matrix.
     */
    private static List<Object> parse(PDPage page) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(page);
        List<Object> tokens = parser.parse();
        for (Object t : tokens) {
            if (t instanceof Operator op && "Tm".equals(op.getName())) {
                return tokens;
            }
        }
        return null;
    }

    /**
     * Rewrites the token stream, or returns null to leave the page untouched
     * (when nothing is mirrored, or when the stream cannot be handled
     * safely). Text matrices are tracked from {@code Tm}/{@code Td}/{@code TD} alone,
     * ignoring {@code q}/{@code Q}.
     */
    static List<Object> rewrite(List<Object> tokens) {
        List<Object> out = new ArrayList<>();
        List<COSBase> operands = new ArrayList<>();
        double[] tlm = null;
        double fontSize = 0;
        double hScale = 100;
        boolean mirrored = false;

        for (Object token : tokens) {
            if (token instanceof COSBase operand) {
                operands.add(operand);
                continue;
            }
            Operator op = (Operator) token;
            switch (op.getName()) {
                case "BT" -> {
                    tlm = new double[]{1, 0, 0, 1, 0, 0};
                    out.add(op);
                }
                case "ET" -> {
                    tlm = null;
                    out.add(op);
                }
                case "Tm" -> {
                    // Tm outside BT...ET or with a wrong operand count aborts the page, so that no
                    // positions are guessed.
                    if (operands.size() != 6 || tlm == null) {
                        return null;
                    }
                    for (int i = 0; i < 6; i++) {
                        tlm[i] = num(operands.get(i));
                    }
                    mirrored |= isMirrored(tlm);
                }
                case "Td", "TD" -> { // offset relative to the current line
                    if (operands.size() != 2 || tlm == null) {
                        return null;
                    }
                    double tx = num(operands.get(0));
                    double ty = num(operands.get(1));
                    // Td translates the line matrix by (tx, ty) transformed by its linear part;
                    // e.g. with Tm 2 0 0 2 10 20, Td 5 0 moves the origin to (20, 20).
                    tlm[4] += tx * tlm[0] + ty * tlm[2];
                    tlm[5] += tx * tlm[1] + ty * tlm[3];
                }
                case "Tf" -> {
                    if (operands.size() != 2) {
                        return null;
                    }
                    fontSize = num(operands.get(1));
                    out.addAll(operands);
                    out.add(op);
                }
                case "Tz" -> {
                    if (operands.size() != 1) {
                        return null;
                    }
                    hScale = num(operands.get(0));
                    out.addAll(operands);
                    out.add(op);
                }
                case "Tj", "TJ" -> {
                    if (tlm == null || operands.size() != 1) {
                        return null;
                    }
                    // Only a single string, or a TJ array holding exactly one string, is flipped;
                    // kerned arrays are repositioned but keep their mirrored matrix.
                    COSString text = single(operands.get(0));
                    double[] matrix = tlm.clone();
                    if (text != null && isMirrored(tlm)) {
                        // Assumes the string bytes are UTF-16BE, as with two-byte CID fonts; text
                        // in other encodings would be misread.
                        String logical = new String(text.getBytes(), StandardCharsets.UTF_16BE);
                        int units = text.getBytes().length / 2; // UTF-16 code units
                        // Estimated text width in text space; e.g. 4 code units at size 10 and Tz
                        // 100 give 4 * 0.5 * 10 = 20.
                        double w = units * GLYPH_WIDTH / 1000.0 * fontSize * hScale / 100.0;
                        // Negating the first column undoes the mirror, and moving the origin by w
                        // along the old x axis keeps the text over the same span, e.g. a = -1, e =
                        // 100, w = 20 gives a new origin x of 80.
                        matrix = new double[]{-tlm[0], -tlm[1], tlm[2], tlm[3],
                                tlm[4] + tlm[0] * w, tlm[5] + tlm[1] * w};
                        String visual = hasRtl(logical) ? visual(logical) : logical;
                        text = new COSString(visual.getBytes(StandardCharsets.UTF_16BE));
                        COSArray arr = new COSArray();
                        arr.add(text);
                        operands.set(0, op.getName().equals("TJ") ? arr : text);
                    }
                    for (double v : matrix) {
                        out.add(new COSFloat((float) v));
                    }
                    out.add(Operator.getOperator("Tm"));
                    out.addAll(operands);
                    out.add(op);
                }
                // ops whose effect on the text matrix is uncertain: bail out
                case "T*", "'", "\"", "TL", "Tc", "Tw", "Ts" -> {
                    return null;
                }
                default -> { // q/Q, rg/k/cs, Tr, ... do not touch positions
                    out.addAll(operands);
                    out.add(op);
                }
            }
            operands.clear();
        }

        // Pages with no mirrored Tm return null, so they keep their original content stream.
        return mirrored ? out : null;
    }

    static boolean isMirrored(double[] m) {
        // A negative determinant means the matrix reverses orientation, that is, it is mirrored.
        return m[0] * m[3] - m[1] * m[2] < 0;
    }

    /** True if the string contains a strong right-to-left character (Hebrew, Arabic, ...). */
    static boolean hasRtl(String s) {
        int cp = 0;
        for (int i = 0; i < s.length(); i += Character.charCount(cp)) {
            cp = s.codePointAt(i);
            byte dir = Character.getDirectionality(cp);
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
        }
        return false;
    }

    private static COSString single(COSBase operand) {
        if (operand instanceof COSString s) {
            return s;
        }
        if (operand instanceof COSArray array && array.size() == 1
                && array.getObject(0) instanceof COSString s) {
            return s;
        }
        return null;
    }

    private static double num(COSBase operand) {
        return operand instanceof COSNumber n ? n.floatValue() : 0;
    }

    /** Reorders a logically stored string to visual order (mirrors RTL runs). */
    static String visual(String logical) {
        // The base direction is right-to-left, so that the runs are ordered right to left and each
        // odd-level (RTL) run is reversed before visual reordering.
        Bidi bidi = new Bidi(logical, Bidi.DIRECTION_RIGHT_TO_LEFT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        String[] parts = new String[runs];
        for (int i = 0; i < runs; i++) {
            String part = logical.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            levels[i] = (byte) bidi.getRunLevel(i);
            parts[i] = (levels[i] & 1) == 1 ? new StringBuilder(part).reverse().toString() : part;
        }
        Bidi.reorderVisually(levels, 0, parts, 0, runs);
        return String.join("", parts);
    }
}
