/*
 * Encodes bilevel images with CcittImageFactory and Jbig2Encoder, decodes them again and requires
 * every pixel to match the source. bilevel builds text plus seeded noise in either palette order,
 * and assertSamePixels counts RGB mismatches. The tests cover widths that do not fill whole bytes,
 * a two-colour palette that is not black and white, byte limits that make encoding fail, and
 * createSmallest choosing JBIG2 for text.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Random;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;

class CcittImageFactoryTest {

    /** Text and noise; with sample 1 = black in the palette when inverted is set. */
    private static BufferedImage bilevel(int w, int h, boolean blackIs1, long seed) {
        // With blackIs1, palette index 0 is white and index 1 is black; the default binary palette
        // has them the other way round.
        BufferedImage bim = blackIs1
                ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY,
                        new IndexColorModel(1, 2, new byte[]{-1, 0}, new byte[]{-1, 0}, new byte[]{-1, 0}))
                : new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = bim.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString("Hello JBIG2 world", 2, 20);
        g.dispose();
        // Seeding makes the noise the same on every run. There are w*h/20 dots, so 300 by 40 gives
        // 600 setRGB calls, some of which may hit the same pixel.
        Random r = new Random(seed);
        for (int i = 0; i < w * h / 20; i++) {
            bim.setRGB(r.nextInt(w), r.nextInt(h), 0xFF000000);
        }
        return bim;
    }

    /**
     * Alpha is masked off. Mismatches are counted first, so a failure reports how many pixels
     * differ rather than just the first one.
     */
    private static void assertSamePixels(BufferedImage expected, PDImageXObject img) throws Exception {
        BufferedImage actual = img.getImage();
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        int diff = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                if ((expected.getRGB(x, y) & 0xFFFFFF) != (actual.getRGB(x, y) & 0xFFFFFF)) {
                    diff++;
                }
            }
        }
        assertEquals(0, diff, "differing pixels");
    }

    @Test
    void jbig2AndG4RoundTripsGiveTheSamePixels() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // Widths 1, 7, 37 and 300 are none of them multiples of 8, so every row ends in
            // padding bits within its last byte.
            for (int w : new int[]{1, 7, 37, 300}) {
                for (boolean blackIs1 : new boolean[]{false, true}) {
                    // The width doubles as the seed, giving each size different noise.
                    BufferedImage bim = bilevel(w, 40, blackIs1, w);
                    // Long.MAX_VALUE as the limit puts no cap on the encoded size.
                    PDImageXObject jbig2 = CcittImageFactory.createJbig2(doc, bim, Long.MAX_VALUE);
                    assertEquals(COSName.JBIG2_DECODE, jbig2.getCOSObject().getItem(COSName.FILTER));
                    assertSamePixels(bim, jbig2);
                    assertSamePixels(bim, CcittImageFactory.create(doc, bim, Long.MAX_VALUE));
                }
            }
        }
    }

    @Test
    void colouredPaletteKeepsItsColours() throws Exception {
        BufferedImage bim = new BufferedImage(50, 30, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, new byte[]{(byte) 0xF0, 0x20}, new byte[]{(byte) 0xE0, 0x10},
                        new byte[]{(byte) 0xD0, (byte) 0x80}));
        // Sets index 1 along a diagonal; y wraps at 30, so 50 pixels are set across the 30 rows.
        for (int i = 0; i < 50; i++) {
            bim.getRaster().setSample(i, i % 30, 0, 1);
        }
        try (PDDocument doc = new PDDocument()) {
            assertSamePixels(bim, CcittImageFactory.createJbig2(doc, bim, Long.MAX_VALUE));
        }
    }

    @Test
    void tooSmallLimitThrowsLimitExceeded() throws Exception {
        BufferedImage bim = bilevel(300, 60, false, 1);
        // The row source copies packed raster rows in order and assumes the encoder's row buffer
        // is one packed row long, which is 38 bytes for 300 pixels.
        byte[] packed = ((java.awt.image.DataBufferByte) bim.getRaster().getDataBuffer()).getData();
        // A one-element array lets the lambda advance the row counter. It must be reset to 0
        // before each encode, because rows are read strictly in sequence.
        int[] y = {0};
        CcittG4Encoder.RowSource rows = row -> System.arraycopy(packed, y[0]++ * row.length, row, 0, row.length);
        byte[] full = Jbig2Encoder.encode(rows, 300, 60, Long.MAX_VALUE);
        // Each of these limits must throw, from one byte below the real size down to 10 bytes.
        for (long max : new long[]{full.length - 1, 60, 10}) {
            y[0] = 0;
            assertThrows(Jbig2Encoder.LimitExceeded.class, () -> Jbig2Encoder.encode(rows, 300, 60, max));
        }
        y[0] = 0;
        // A limit equal to the exact encoded size succeeds, so the limit is inclusive.
        assertEquals(full.length, Jbig2Encoder.encode(rows, 300, 60, full.length).length);
        try (PDDocument doc = new PDDocument()) {
            // Through the factory, an exceeded limit gives null instead of the exception.
            assertNull(CcittImageFactory.createJbig2(doc, bim, 60));
        }
    }

    @Test
    void smallestOfTextIsJbig2() throws Exception {
        BufferedImage bim = new BufferedImage(600, 200, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = bim.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 16));
        Random r = new Random(3);
        for (int line = 0; line < 8; line++) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 60; i++) {
                // Every seventh character is a space, so the lines look like words of six letters.
                text.append(i % 7 == 6 ? ' ' : (char) ('a' + r.nextInt(26)));
            }
            g.drawString(text.toString(), 10, 20 + line * 22);
        }
        g.dispose();
        try (PDDocument doc = new PDDocument()) {
            // For this text page, createSmallest must pick JBIG2 and still keep every pixel.
            PDImageXObject img = CcittImageFactory.createSmallest(doc, bim);
            assertNotNull(img);
            assertEquals(COSName.JBIG2_DECODE, img.getCOSObject().getItem(COSName.FILTER));
            assertSamePixels(bim, img);
        }
    }
}
