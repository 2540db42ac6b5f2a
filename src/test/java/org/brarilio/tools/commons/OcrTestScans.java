/*
 * Helpers shared by the OCR tests. They look up external programs on the PATH, draw lines of text
 * into a gray 200-dpi image, and turn such an image into a one-page PDF through ImageToPdf. They
 * can also turn an image by 90 degrees and collect every text position a PDF yields. Tests chain
 * them, for example scan() then toPdf() to get an input PDF that looks scanned.
 */
package org.brarilio.tools.commons;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** Scans made for the OCR tests, and what they read back. */
final class OcrTestScans {

    private OcrTestScans() {
    }

    /**
     * Checks each PATH entry for an executable file with exactly this name and returns false when
     * no entry has one.
     */
    static boolean onPath(String program) {
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(d, program).canExecute()) {
                return true;
            }
        }
        return false;
    }

    /** A 200-dpi gray scan, 1654 × 700 px, with lines of text from x = 150 px (54 pt). */
    static BufferedImage scan(String... lines) {
        // At 200 dpi, 1654 px is about 8.27 in, the width of an A4 page, and the 150 px start of
        // the text is 0.75 in, the 54 pt in the comment above.
        BufferedImage bim = new BufferedImage(1654, 700, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = bim.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, bim.getWidth(), bim.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 42));
        for (int i = 0; i < lines.length; i++) {
            // Baselines start at y = 150 and step by 70 px, so the four TEXT lines sit at 150,
            // 220, 290 and 360 px, inside the 700 px height.
            g.drawString(lines[i], 150, 150 + 70 * i);
        }
        g.dispose();
        return bim;
    }

    static final String[] TEXT = {"Hello world from the scanner", "The quick brown fox jumps over",
            "the lazy dog and runs away", "Pack my box with five dozen jugs"};

    /** The image through ImageToPdf at 200 dpi, page size taken from the image. */
    static File toPdf(BufferedImage bim, File dir, String name) throws IOException {
        File png = new File(dir, name + ".png");
        ImageIO.write(bim, "png", png);
        File pdf = new File(dir, name + ".pdf");
        try (ImageToPdf imgToPdf = new ImageToPdf()) {
            // With the page size option off, the page is sized from the pixels and the 200 dpi:
            // 1654 px becomes 1654 / 200 × 72 ≈ 595.4 pt.
            imgToPdf.setUsePageSize(false);
            imgToPdf.setDpi(200);
            imgToPdf.addImage(png);
            imgToPdf.save(pdf);
        }
        return pdf;
    }

    /**
     * Turns the image 90 degrees clockwise: width and height swap and pixel (x, y) moves to
     * (height - 1 - y, x), so the top-left corner ends up at the top-right.
     */
    static BufferedImage turned90(BufferedImage bim) {
        BufferedImage out = new BufferedImage(bim.getHeight(), bim.getWidth(), bim.getType());
        for (int y = 0; y < bim.getHeight(); y++) {
            for (int x = 0; x < bim.getWidth(); x++) {
                out.setRGB(bim.getHeight() - 1 - y, x, bim.getRGB(x, y));
            }
        }
        return out;
    }

    /** Every text position of the document. */
    static List<TextPosition> positions(PDDocument doc) throws IOException {
        List<TextPosition> list = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void processTextPosition(TextPosition text) {
                // Each position is kept and super is still called, so the stripper goes on with
                // its normal processing; positions come from all pages in the order they are fed.
                list.add(text);
                super.processTextPosition(text);
            }
        };
        stripper.writeText(doc, new StringWriter());
        return list;
    }
}
