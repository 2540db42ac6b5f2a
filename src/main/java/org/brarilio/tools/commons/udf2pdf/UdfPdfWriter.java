package org.brarilio.tools.commons.udf2pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * Draws the pages of a {@link UdfLayout} into a PDF. Layout coordinates have their origin at the
 * top left with y growing down; PDF y is the page height minus the layout y.
 */
class UdfPdfWriter {

    /** Bezier control distance for a quarter circle of radius 1. */
    private static final double KAPPA = 0.5522847498;

    private final UdfFonts fonts;

    UdfPdfWriter(UdfFonts fonts) {
        this.fonts = fonts;
    }

    /** One PDF page per layout page, items drawn in list order; Info Title set when given. */
    void write(List<UdfLayout.Page> pages, UdfDocument udf, String title, OutputStream out) throws IOException {
        // The document is closed after save, and also when drawing a page throws.
        try (PDDocument doc = new PDDocument()) {
            // Fonts are loaded once per face and document, and embedded as subsets. Images are
            // cached by array identity, since the background repeats on every page; a failed
            // image is cached as null and skipped.
            Map<String, PDType0Font> loaded = new HashMap<>();
            Map<byte[], PDImageXObject> images = new IdentityHashMap<>();
            for (UdfLayout.Page p : pages) {
                PDPage page = new PDPage(new PDRectangle((float) p.width, (float) p.height));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    for (UdfLayout.Item it : p.items) {
                        switch (it.t) {
                            case TEXT:
                                text(doc, cs, it, p.height, loaded);
                                break;
                            case RECT:
                                cs.setNonStrokingColor(rgb(it.color, 0), rgb(it.color, 1), rgb(it.color, 2));
                                // Layout y is the top edge, but PDF needs the bottom edge: y 100
                                // and h 20 on an 842 pt page give 722.
                                cs.addRect((float) it.x, (float) (p.height - it.y - it.h), (float) it.w, (float) it.h);
                                cs.fill();
                                break;
                            case CIRCLE:
                                circle(cs, it, p.height);
                                break;
                            case LINE:
                                cs.setStrokingColor(rgb(it.color, 0), rgb(it.color, 1), rgb(it.color, 2));
                                cs.setLineWidth((float) it.width);
                                // With no dash, the pattern is empty, which draws a solid line. It
                                // is set for every line because the dash state stays in effect for
                                // the rest of the content stream.
                                float[] dash = new float[it.dash == null ? 0 : it.dash.length];
                                for (int i = 0; i < dash.length; i++) {
                                    dash[i] = (float) it.dash[i];
                                }
                                cs.setLineDashPattern(dash, 0);
                                cs.moveTo((float) it.x1, (float) (p.height - it.y1));
                                cs.lineTo((float) it.x2, (float) (p.height - it.y2));
                                cs.stroke();
                                break;
                            case IMAGE:
                                if (it.data == null) {
                                    break;
                                }
                                // containsKey is used rather than get, so an image that failed and
                                // was cached as null is not tried again.
                                if (!images.containsKey(it.data)) {
                                    PDImageXObject img = null;
                                    try {
                                        img = PDImageXObject.createFromByteArray(doc, it.data, "img");
                                    } catch (IOException | IllegalArgumentException e) {
                                        // unreadable or unknown image format: not drawn
                                    }
                                    images.put(it.data, img);
                                }
                                PDImageXObject img = images.get(it.data);
                                if (img != null) {
                                    cs.drawImage(img, (float) it.x, (float) (p.height - it.y - it.h),
                                            (float) it.w, (float) it.h);
                                }
                                break;
                            case QR:
                                qr(cs, it, p.height);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            if (title != null) {
                doc.getDocumentInformation().setTitle(title);
            }
            doc.save(out);
        }
    }

    /**
     * A text item: x, y is the left end of the baseline. Code points the face has no glyph for are
     * skipped, advancing by their measured width, so the rest of the text stays where the layout
     * put it.
     */
    private void text(PDDocument doc, PDPageContentStream cs, UdfLayout.Item it, double pageHeight,
            Map<String, PDType0Font> loaded) throws IOException {
        if (it.text == null || it.text.isEmpty()) {
            return;
        }
        UdfFonts.Face face = fonts.face(it.face);
        PDType0Font font = loaded.get(face.key);
        if (font == null) {
            // The true argument embeds a subset, holding only the glyphs that are shown.
            font = PDType0Font.load(doc, new ByteArrayInputStream(face.bytes), true);
            loaded.put(face.key, font);
        }
        cs.setNonStrokingColor(rgb(it.color, 0), rgb(it.color, 1), rgb(it.color, 2));
        cs.beginText();
        cs.setFont(font, (float) it.size);
        // The viewer adds character spacing after every glyph, which matches the tc term in the
        // advance below.
        if (it.tc != 0) {
            cs.setCharacterSpacing((float) it.tc);
        }
        double y = pageHeight - it.y;
        double x = it.x;
        StringBuilder seg = new StringBuilder();
        double segX = x;
        String s = it.text;
        // The loop steps by code point, not by char, so a surrogate pair is tested and measured as
        // one character.
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            int cp = s.codePointAt(i);
            if (face.hasChar(cp)) {
                seg.appendCodePoint(cp);
            } else {
                // The run so far is flushed, and the missing glyph's place is left empty.
                show(cs, seg, segX, y);
                // The next run starts after the skipped character. Advance 0.5 at 10 pt with tc 1
                // moves it 6 pt.
                segX = x + face.advance(cp) * it.size + it.tc;
            }
            // x follows the pen over every code point, shown or not, so each run starts where the
            // layout measured it.
            x += face.advance(cp) * it.size + it.tc;
        }
        show(cs, seg, segX, y);
        if (it.tc != 0) {
            // The reset is needed because character spacing outlasts endText and would carry into
            // later text items.
            cs.setCharacterSpacing(0);
        }
        cs.endText();
    }

    private static void show(PDPageContentStream cs, StringBuilder seg, double x, double y) throws IOException {
        if (seg.length() == 0) {
            return;
        }
        // Each run gets an absolute text matrix, so the gaps left by skipped characters are jumped
        // over.
        cs.setTextMatrix(Matrix.getTranslateInstance((float) x, (float) y));
        cs.showText(seg.toString());
        seg.setLength(0);
    }

    /** A filled circle (or ellipse) inside the item's box: a list bullet. */
    private static void circle(PDPageContentStream cs, UdfLayout.Item it, double pageHeight) throws IOException {
        float rx = (float) (it.w / 2);
        float ry = (float) (it.h / 2);
        float cx = (float) (it.x + it.w / 2);
        // The box top in PDF is pageHeight - y, and the centre lies half the height below it.
        float cy = (float) (pageHeight - it.y - it.h / 2);
        float kx = (float) (rx * KAPPA);
        float ky = (float) (ry * KAPPA);
        cs.setNonStrokingColor(rgb(it.color, 0), rgb(it.color, 1), rgb(it.color, 2));
        // Four Bezier quarter arcs run counter-clockwise from axis point to axis point. KAPPA
        // times each radius places the control points, so a box with w equal to h gives a circle.
        cs.moveTo(cx + rx, cy);
        cs.curveTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
        cs.curveTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
        cs.curveTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
        cs.curveTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
        cs.closePath();
        cs.fill();
    }

    /** The QR code of the item's text, top left at x, y, one square of {@code module} pt per dark module. */
    private static void qr(PDPageContentStream cs, UdfLayout.Item it, double pageHeight) throws IOException {
        ByteMatrix m;
        try {
            // The matrix holds only the symbol, with no quiet zone, so any white margin has to
            // come from the layout.
            m = Encoder.encode(it.text, ErrorCorrectionLevel.M).getMatrix();
        } catch (WriterException e) {
            // The error is wrapped so that write reports every failure as IOException. It ends the
            // whole document, not just this item.
            throw new IOException("QR code: " + e.getMessage(), e);
        }
        cs.setNonStrokingColor(0f, 0f, 0f);
        for (int row = 0; row < m.getHeight(); row++) {
            // Dark modules next to each other in a row are drawn as one rectangle.
            int col = 0;
            while (col < m.getWidth()) {
                // Only a value of 1 counts as a dark module.
                if (m.get(col, row) != 1) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < m.getWidth() && m.get(col, row) == 1) {
                    col++;
                }
                // Row r spans down from y + r * module, so its PDF bottom edge is pageHeight - y -
                // (r + 1) * module.
                cs.addRect((float) (it.x + start * it.module),
                        (float) (pageHeight - it.y - (row + 1) * it.module),
                        (float) ((col - start) * it.module), (float) it.module);
            }
        }
        // A single fill covers every rectangle of the code.
        cs.fill();
    }

    /** One RGB component in 0..1; no colour draws black. */
    private static float rgb(double[] c, int i) {
        // When c is not null, it must hold at least three components.
        return c == null ? 0f : (float) c[i];
    }
}
