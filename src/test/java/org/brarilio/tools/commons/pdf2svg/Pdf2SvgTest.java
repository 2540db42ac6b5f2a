/*
 * Checks `Pdf2Svg` against PDFs drawn with PDFBox. One sample has text, an image and a link on
 * page 1, and text over a light axial shading on page 2. It is converted once for each font mode
 * and once page by page. The tests check the file count and the image, link and text output for
 * each mode. They also check that the page-2 background image carries the shading but none of the
 * text, that a page number past the end is refused, and that a white fill drawn over text stays in
 * the SVG after that text. A last test checks the length field of a cmap table built by
 * `SfntSanitizer`.
 */
package org.brarilio.tools.commons.pdf2svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pdf2SvgTest {

    /**
     * JUnit supplies a fresh directory per test; the output directories and SVG files are all
     * created inside it.
     */
    @TempDir
    File dir;

    /** Page 1: text, an image and a link; page 2: text over an axial shading. */
    private File sample() throws IOException {
        // The base name `sample` is what the per-page outputs are named after, such as
        // `sample-1.svg`.
        File file = new File(dir, "sample.pdf");
        try (PDDocument doc = new PDDocument();
                InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf")) {
            PDFont font = PDType0Font.load(doc, ttf);
            PDPage p1 = new PDPage(PDRectangle.A4);
            doc.addPage(p1);
            BufferedImage bim = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 40; x++) {
                    // Channels stay in range: x * 6 is at most 234 and y * 8 at most 232.
                    bim.setRGB(x, y, new Color(x * 6, y * 8, 120).getRGB());
                }
            }
            PDImageXObject img = LosslessFactory.createFromImage(doc, bim);
            try (PDPageContentStream cs = new PDPageContentStream(doc, p1)) {
                text(cs, font, "Quarterly Report 1");
                cs.drawImage(img, 72, 500, 80, 60);
            }
            PDAnnotationLink link = new PDAnnotationLink();
            // `PDRectangle` takes x, y, width and height, so the link covers x 72..272 and y
            // 690..720, over the title's baseline at 700.
            link.setRectangle(new PDRectangle(72, 690, 200, 30));
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.org");
            link.setAction(uri);
            p1.getAnnotations().add(link);

            PDPage p2 = new PDPage(PDRectangle.A4);
            doc.addPage(p2);
            // An axial shading from (0, 0) to (595, 842), corner to corner of an A4 page, with
            // colours taken from an RGB function.
            PDShadingType2 shading = new PDShadingType2(new COSDictionary());
            shading.setShadingType(PDShading.SHADING_TYPE2);
            shading.setColorSpace(PDDeviceRGB.INSTANCE);
            COSArray coords = new COSArray();
            for (float f : new float[] {0, 0, 595, 842}) {
                coords.add(new COSFloat(f));
            }
            shading.setCoords(coords);
            // A type-2 function with N = 1 blends linearly from C0 to C1 over the domain 0..1.
            // Both ends are light, about 714 and 688 when the RGB sums are taken on a 0..255
            // scale.
            COSDictionary fn = new COSDictionary();
            fn.setInt(COSName.FUNCTION_TYPE, 2);
            fn.setItem(COSName.C0, rgb(1f, 1f, 0.8f));
            fn.setItem(COSName.C1, rgb(0.8f, 0.9f, 1f));
            fn.setInt(COSName.N, 1);
            COSArray domain = new COSArray();
            domain.add(new COSFloat(0));
            domain.add(new COSFloat(1));
            fn.setItem(COSName.DOMAIN, domain);
            shading.setFunction(new PDFunctionType2(fn));
            try (PDPageContentStream cs = new PDPageContentStream(doc, p2)) {
                // The shading is painted first, so the text that follows lies on top of it.
                cs.shadingFill(shading);
                text(cs, font, "Quarterly Report 2");
            }
            doc.save(file);
        }
        return file;
    }

    private static COSArray rgb(float r, float g, float b) {
        COSArray a = new COSArray();
        a.add(new COSFloat(r));
        a.add(new COSFloat(g));
        a.add(new COSFloat(b));
        return a;
    }

    /**
     * Every call writes 24-point text with its baseline starting at (72, 700).
     */
    private static void text(PDPageContentStream cs, PDFont font, String s) throws IOException {
        cs.beginText();
        cs.setFont(font, 24);
        cs.newLineAtOffset(72, 700);
        cs.showText(s);
        cs.endText();
    }

    @Test
    void eachFontModeWritesOneSvgAPageWithTextImageAndLink() throws Exception {
        File pdf = sample();
        // Each font mode writes into its own directory, named after the mode, so the file counts
        // do not mix.
        for (Pdf2Svg.FontMode mode : Pdf2Svg.FontMode.values()) {
            File out = new File(dir, mode.name());
            Pdf2Svg conv = new Pdf2Svg();
            conv.setFontMode(mode);
            conv.convertToDirectory(pdf, out);
            assertEquals(2, out.list().length, mode.name());
            String svg = Files.readString(new File(out, "sample-1.svg").toPath());
            assertTrue(svg.contains("<image"), mode + ": " + svg);
            assertTrue(svg.contains("https://example.org"), mode + ": " + svg);
            // OUTLINE mode turns glyphs into paths, so only the other modes are expected to keep
            // the words as text.
            if (mode == Pdf2Svg.FontMode.OUTLINE) {
                assertTrue(svg.contains("<path"), svg);
            } else {
                assertTrue(svg.contains("<text") && svg.contains("Quarterly Report 1"), mode + ": " + svg);
            }
        }
    }

    @Test
    void shadedPageGetsABackgroundWithoutTheText() throws Exception {
        File pdf = sample();
        File svgFile = new File(dir, "p2.svg");
        Pdf2Svg conv = new Pdf2Svg();
        // Page numbers here are one-based: page 2 is the shaded page, and 3 is past the end of
        // this two-page sample.
        conv.convertPageToFile(pdf, svgFile, 2);
        String svg = Files.readString(svgFile.toPath());
        assertTrue(svg.contains("Quarterly Report 2"), svg);
        // Captures the base64 data of an image placed at the origin, which is taken to be the page
        // background.
        Matcher m = Pattern.compile("<image[^>]*x=\"0\"[^>]*y=\"0\"[^>]*href=\"data:image/(?:png|jpeg);base64,([^\"]+)\"")
                .matcher(svg);
        assertTrue(m.find(), svg);
        BufferedImage bg = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
        // Pixels per point across and down, used to map the text box from PDF points to image
        // pixels.
        double sx = bg.getWidth() / 595d;
        double sy = bg.getHeight() / 842d;
        // the text's box: x 72..280, baseline 700 with 24 pt glyphs (PDF y up, image y down)
        for (int y = (int) ((842 - 722) * sy); y < (int) ((842 - 696) * sy); y++) {
            for (int x = (int) (72 * sx); x < (int) (280 * sx); x++) {
                Color c = new Color(bg.getRGB(x, y));
                // A channel sum above 500 allows only the light shading, about 688 to 714, so no
                // dark glyph pixel may be baked into the background.
                assertTrue(c.getRed() + c.getGreen() + c.getBlue() > 500, "dark pixel at " + x + "," + y);
            }
        }
    }

    @Test
    void pageOutOfRangeIsRefused() throws Exception {
        File pdf = sample();
        IOException e = assertThrows(IOException.class,
                () -> new Pdf2Svg().convertPageToFile(pdf, new File(dir, "x.svg"), 3));
        assertTrue(e.getMessage().contains("out of range"), e.getMessage());
    }

    @Test
    void whiteFillPaintedOverPartOfTheTextIsKept() throws Exception {
        File pdf = new File(dir, "covered.pdf");
        try (PDDocument doc = new PDDocument();
                InputStream ttf = CommonsToolsResources.class.getResourceAsStream("fonts/LiberationSans-Regular.ttf")) {
            PDFont font = PDType0Font.load(doc, ttf);
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                text(cs, font, "Covered words");
                // The white rectangle spans x 60..150 and y 690..730, covering the start of the
                // words drawn from x 72.
                cs.setNonStrokingColor(Color.WHITE);
                cs.addRect(60, 690, 90, 40);
                cs.fill();
            }
            doc.save(pdf);
        }
        File svgFile = new File(dir, "covered.svg");
        new Pdf2Svg().convertPageToFile(pdf, svgFile, 1);
        String svg = Files.readString(svgFile.toPath());
        assertTrue(svg.contains("fill=\"#FFFFFF\""), svg);
        // SVG paints later elements on top, so the white fill must come after the text to hide the
        // covered part.
        assertTrue(svg.indexOf("fill=\"#FFFFFF\"") > svg.indexOf("Covered words"), svg);
    }

    @Test
    void largeCmapKeepsAValidSubtableLength() {
        // Keys are every other code point from 0x4E00 up to 0x944E, so no two are adjacent; glyph
        // ids run from 1 to 9000.
        java.util.Map<Integer, Integer> map = new java.util.HashMap<>();
        for (int i = 0; i < 9000; i++) {
            map.put(0x4E00 + 2 * i, i + 1);
        }
        byte[] cmap = SfntSanitizer.buildCmapTable(map);
        // the format-4 subtable starts at 12; its length field covers the rest of the table
        assertEquals(cmap.length - 12, ((cmap[14] & 0xFF) << 8) | (cmap[15] & 0xFF));
    }
}
