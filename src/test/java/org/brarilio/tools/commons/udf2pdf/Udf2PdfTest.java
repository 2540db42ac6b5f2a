/*
 * Tests for Udf2Pdf: each test zips a small UDF into the temporary directory, runs Udf2Pdf.main on
 * it and checks the PDF it writes with PDFBox. The udf helper writes the content.xml template, in
 * which element leaves point into the text by offset and length, along with a properties file that
 * carries the verification code. One test checks text, list, table, web id and the QR image in one
 * page's corner, another checks that long text runs onto more pages that all share one background
 * image, and a third checks that input which is not a ZIP is rejected.
 */
package org.brarilio.tools.commons.udf2pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.brarilio.tools.commons.UnsupportedFileFormatException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

class Udf2PdfTest {

    @TempDir
    Path dir;

    /**
     * Turkish letters in both cases, plus one CJK character that the Liberation fonts have no
     * glyph for.
     */
    private static final String TR = "Sayın mahkemeye; çağrı üzerine ışık, şüphe ve öğün ĞİŞÇÖÜ ığş 漢 yazıldı.";

    /** A zipped UDF: content.xml with the given elements over the given text, and documentproperties.xml. */
    private File udf(String name, String text, String elements, String properties) throws Exception {
        // The text sits in a CDATA block, and the elements address it by character offsets, so the
        // text and the leaves have to be built from the same string.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><template format_id=\"1.8\">"
                + "<content><![CDATA[" + text + "]]></content><properties>" + properties + "</properties>"
                + "<elements resolver=\"hvl-default\">" + elements + "</elements>"
                + "<styles><style name=\"hvl-default\" family=\"Times New Roman\" size=\"12\"/></styles>"
                + "<webID id=\"ABC123\"/></template>";
        // The code in this entry is what the page's QR code has to encode after the verification
        // URL.
        String props = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><properties>"
                + "<entry key=\"uyapdogrulamakodu\">KOD9X7</entry></properties>";
        File f = dir.resolve(name).toFile();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            z.putNextEntry(new ZipEntry("content.xml"));
            z.write(xml.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("documentproperties.xml"));
            z.write(props.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String leaf(String text, String part) {
        // The offset is that of the first occurrence, so the part must appear in the text; for a
        // text of "ab\ncd" and a part of "cd" this gives startOffset="3" length="2".
        return "<content startOffset=\"" + text.indexOf(part) + "\" length=\"" + part.length() + "\"/>";
    }

    @Test
    void mainWritesTextListTableAndQr() throws Exception {
        String text = TR + "\nMadde bir\nHücre A\nHücre B\n";
        String elements = "<paragraph Alignment=\"3\">" + leaf(text, TR) + "</paragraph>"
                + "<paragraph Bulleted=\"true\" LeftIndent=\"25\">" + leaf(text, "Madde bir") + "</paragraph>"
                + "<table columnSpans=\"1,2\"><row><cell fillColor=\"-3355444\"><paragraph>" + leaf(text, "Hücre A")
                + "</paragraph></cell><cell borderStyle=\"borderStyle-dashed\"><paragraph>" + leaf(text, "Hücre B")
                + "</paragraph></cell></row></table>";
        File in = udf("Dava.udf", text, elements,
                "<pageFormat mediaSizeName=\"1\" paperOrientation=\"1\" leftMargin=\"56.7\" topMargin=\"56.7\"/>");

        // Given only the input path, the output goes next to it under the same base name with
        // .pdf, which is why Dava.pdf is read below.
        Udf2Pdf.main(new String[] { in.getPath() });

        try (PDDocument pdf = Loader.loadPDF(dir.resolve("Dava.pdf").toFile())) {
            assertEquals(1, pdf.getNumberOfPages());
            // The document title comes from the input's base name.
            assertEquals("Dava", pdf.getDocumentInformation().getTitle());
            String got = new PDFTextStripper().getText(pdf);
            // The glyph Liberation lacks is left out; the rest of the paragraph is there.
            assertTrue(got.contains("Sayın mahkemeye; çağrı üzerine ışık, şüphe ve öğün ĞİŞÇÖÜ ığş"), got);
            assertTrue(got.contains("yazıldı."), got);
            assertTrue(got.contains("Madde bir") && got.contains("Hücre A") && got.contains("Hücre B"), got);
            // The web id is stretched over its field by character spacing, so the extractor spaces it out.
            assertTrue(got.replaceAll("\\s+", "").contains("ABC123"), got);

            // The verification QR sits at (546, 800) pt on A4, 1 pt per module: decode that corner.
            float scale = 4;
            // At a scale of 4, each point becomes 4 pixels.
            BufferedImage page = new PDFRenderer(pdf).renderImage(0, scale);
            // The crop starts 10 pt before the QR position on each axis and is 50 pt square, which
            // is 200 × 200 pixels from (2144, 3160).
            BufferedImage corner = page.getSubimage((int) (536 * scale), (int) (790 * scale),
                    (int) (50 * scale), (int) (50 * scale));
            int[] px = corner.getRGB(0, 0, corner.getWidth(), corner.getHeight(), null, 0, corner.getWidth());
            String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(corner.getWidth(), corner.getHeight(), px)))).getText();
            assertEquals(UdfLayout.VERIFY_URL + "KOD9X7", qr);
        }
    }

    @Test
    void longTextRunsOntoMorePagesWithTheBackgroundOnEach() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 120 copies of the paragraph are far more than one page holds.
        for (int i = 0; i < 120; i++) {
            sb.append(TR).append(' ');
        }
        // A marker at the very end that must land on the last page.
        String text = sb.append("SONSATIR").toString();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2 × 2 PNG is enough to give the UDF a background image.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        File in = udf("uzun.udf", text, "<paragraph>" + leaf(text, text) + "</paragraph>",
                "<pageFormat/><bgImage bgImageData=\"" + Base64.getEncoder().encodeToString(png.toByteArray())
                        + "\" bgImageUpMargin=\"10\"/>");
        File out = dir.resolve("uzun-out.pdf").toFile();

        // The second argument names the output file explicitly.
        Udf2Pdf.main(new String[] { in.getPath(), out.getPath() });

        try (PDDocument pdf = Loader.loadPDF(out)) {
            assertTrue(pdf.getNumberOfPages() >= 2, "pages: " + pdf.getNumberOfPages());
            PDFTextStripper last = new PDFTextStripper();
            // Starts extraction at the last page, so only that page's text is checked.
            last.setStartPage(pdf.getNumberOfPages());
            assertTrue(last.getText(pdf).contains("SONSATIR"));
            // The background is one image, shared by every page.
            Object first = null;
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                PDResources res = pdf.getPage(i).getResources();
                // Takes the first XObject name of each page, which in this document is the
                // background image.
                COSName name = res.getXObjectNames().iterator().next();
                Object img = res.getCOSObject().getCOSDictionary(COSName.XOBJECT).getDictionaryObject(name);
                assertNotNull(img);
                first = first == null ? img : first;
                // The same object instance on every page shows that the pages share one background
                // image stream.
                assertTrue(first == img, "page " + (i + 1) + " has its own copy of the background");
            }
        }
    }

    @Test
    void nonZipInputIsRejected() throws Exception {
        Path in = dir.resolve("bozuk.udf");
        // Plain text bytes, not a ZIP archive.
        Files.write(in, "bu bir UDF değil".getBytes(StandardCharsets.UTF_8));
        assertThrows(UnsupportedFileFormatException.class, () -> Udf2Pdf.main(new String[] { in.toString() }));
    }
}
