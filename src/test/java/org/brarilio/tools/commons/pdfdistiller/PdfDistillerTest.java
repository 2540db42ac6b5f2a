/*
 * Runs PdfDistiller end to end on small PDFs built with PDFBox in a per-test temporary directory.
 * Each test writes an input, calls distill into a new file, reloads the output and inspects it.
 * The output is checked as rendered pixels, content-stream operators, image dictionaries, the
 * object graph, XMP and Info metadata, output intents and fonts. colourPdf supplies the shared
 * many-colour fixture, and the helpers below turn a loaded document into values the assertions can
 * compare. Failure tests also check that no output file is left behind.
 */
package org.brarilio.tools.commons.pdfdistiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;
import org.brarilio.tools.commons.CmykImageCodec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfDistillerTest {

    @TempDir
    Path dir;

    /**
     * Builds a Type 2 function with domain [0 1] and exponent N = 1, so it interpolates linearly
     * from C0 at 0 to C1 at 1. The length of the arrays sets how many outputs it has: three for
     * the RGB shading, four for the spot tint transform.
     */
    private static COSDictionary exponential(float[] c0, float[] c1) {
        COSDictionary f = new COSDictionary();
        f.setInt(COSName.FUNCTION_TYPE, 2);
        COSArray domain = new COSArray();
        domain.setFloatArray(new float[]{0, 1});
        f.setItem(COSName.DOMAIN, domain);
        COSArray a0 = new COSArray();
        a0.setFloatArray(c0);
        COSArray a1 = new COSArray();
        a1.setFloatArray(c1);
        f.setItem(COSName.C0, a0);
        f.setItem(COSName.C1, a1);
        f.setInt(COSName.N, 1);
        return f;
    }

    /**
     * One page with RGB, CMYK and spot vector colours, an RGB, an Indexed and a CMYK image, an
     * inline image, an axial shading and text in blue and black.
     */
    private File colourPdf() throws IOException {
        File file = dir.resolve("colours.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            // A 300 by 300 point page; every coordinate in the content stream below is in this
            // space.
            PDPage page = new PDPage(new PDRectangle(300, 300));
            doc.addPage(page);
            PDResources res = new PDResources();
            page.setResources(res);

            BufferedImage photo = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    // Red rises with x and green with y in steps of 8 (0 to 248), with blue fixed
                    // at 160, so all three channels vary; for example x = 1, y = 2 gives 0x0810A0.
                    photo.setRGB(x, y, (x * 8) << 16 | (y * 8) << 8 | 160);
                }
            }
            COSName rgbImage = res.add(LosslessFactory.createFromImage(doc, photo));

            // A hand-built 2 by 2 image of 8-bit palette indices 0, 1, 1, 0. Its Indexed space has
            // hival 1, so two entries of four DeviceCMYK bytes each make up the eight-byte lookup
            // string.
            COSStream indexed = doc.getDocument().createCOSStream();
            try (OutputStream os = indexed.createOutputStream()) {
                os.write(new byte[]{0, 1, 1, 0});
            }
            indexed.setItem(COSName.TYPE, COSName.XOBJECT);
            indexed.setItem(COSName.SUBTYPE, COSName.IMAGE);
            indexed.setInt(COSName.WIDTH, 2);
            indexed.setInt(COSName.HEIGHT, 2);
            indexed.setInt(COSName.BITS_PER_COMPONENT, 8);
            COSArray palette = new COSArray();
            palette.add(COSName.INDEXED);
            palette.add(COSName.DEVICECMYK);
            palette.add(COSInteger.ONE);
            palette.add(new org.apache.pdfbox.cos.COSString(new byte[]{0, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255, 0}));
            indexed.setItem(COSName.COLORSPACE, palette);
            // The image is wrapped directly around the raw stream with no resources, so its
            // dictionary stays exactly as set above.
            COSName indexedImage = res.add(new PDImageXObject(new PDStream(indexed), null));

            // A 4 by 4 CMYK image needs 16 pixels times 4 components, 64 bytes. Only cyan ramps (i
            // * 16, from 0 to 240) and black is fixed at 40; magenta and yellow stay 0.
            byte[] cmykSamples = new byte[4 * 4 * 4];
            for (int i = 0; i < 16; i++) {
                cmykSamples[i * 4] = (byte) (i * 16);
                cmykSamples[i * 4 + 3] = (byte) 40;
            }
            COSName cmykImage = res.add(CmykImageCodec.create(doc, new CmykImageCodec.Samples(4, 4, cmykSamples),
                    null, false, 0.9f));

            // A Separation named "Spot" with a DeviceCMYK alternate; its tint transform maps tint
            // 0 to no ink and tint 1 to 0 1 0 0, full magenta.
            COSArray sep = new COSArray();
            sep.add(COSName.SEPARATION);
            sep.add(COSName.getPDFName("Spot"));
            sep.add(COSName.DEVICECMYK);
            sep.add(exponential(new float[]{0, 0, 0, 0}, new float[]{0, 1, 0, 0}));
            COSName spot = res.add(new PDSeparation(sep));

            // An axial shading along y = 0 from x = 100 to x = 180, running from red to 0 0.5 1 in
            // RGB. The content stream clips it to the 100 100 80 80 square.
            PDShadingType2 shading = new PDShadingType2(new COSDictionary());
            shading.setShadingType(2);
            shading.setColorSpace(PDDeviceRGB.INSTANCE);
            COSArray coords = new COSArray();
            coords.setFloatArray(new float[]{100, 0, 180, 0});
            shading.setCoords(coords);
            shading.setFunction(new PDFunctionType2(exponential(new float[]{1, 0, 0}, new float[]{0, 0.5f, 1})));
            COSName sh = res.add(shading);

            COSName font = res.add(new PDType1Font(Standard14Fonts.FontName.HELVETICA));

            // Each line exercises one colour path. There are three 80-point squares at y = 10: RGB
            // red, CMYK yellow through k, and the spot at tint 1. Then come a green stroked line,
            // the three image XObjects, the clipped shading, a 2 by 1 inline RGB image in
            // ASCIIHex, and blue and black Helvetica text.
            String content = "1 0 0 rg 10 10 80 80 re f\n"
                    + "0 0 1 0 k 100 10 80 80 re f\n"
                    + "/" + spot.getName() + " cs 1 scn 190 10 80 80 re f\n"
                    + "0 1 0 RG 4 w 10 95 m 290 95 l S\n"
                    + "q 80 0 0 80 10 100 cm /" + rgbImage.getName() + " Do Q\n"
                    + "q 40 0 0 40 190 100 cm /" + indexedImage.getName() + " Do Q\n"
                    + "q 40 0 0 40 240 100 cm /" + cmykImage.getName() + " Do Q\n"
                    + "q 100 100 80 80 re W n /" + sh.getName() + " sh Q\n"
                    + "q 40 0 0 40 240 150 cm BI /W 2 /H 1 /BPC 8 /CS /RGB /F /AHx ID 00FF00FF0000> EI Q\n"
                    + "0 0 1 rg BT /" + font.getName() + " 14 Tf 10 250 Td (Hello colours) Tj ET\n"
                    + "0 0 0 rg BT /" + font.getName() + " 14 Tf 10 220 Td (Black text) Tj ET\n";
            PDStream contents = new PDStream(doc);
            try (OutputStream os = contents.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(content.getBytes(StandardCharsets.ISO_8859_1));
            }
            page.setContents(contents);
            // A JavaScript open action is added so the PDF/A test can check that it is removed.
            doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert('hi')"));
            doc.save(file);
        }
        return file;
    }

    private File distill(File in, String name, PdfDistiller distiller) throws IOException {
        File out = dir.resolve(name + ".pdf").toFile();
        distiller.distill(in, out);
        return out;
    }

    /** LiberationSans as a Type0 font that is not subset. */
    private static PDType0Font sans(PDDocument doc) throws IOException {
        // Loaded with embedSubset false, so the whole font file is embedded and the base name has
        // no subset tag. A "+" in the output name therefore shows that the distiller did the
        // subsetting.
        try (InputStream is = PdfDistillerTest.class.getResourceAsStream(
                "/org/brarilio/tools/commons/resources/fonts/LiberationSans-Regular.ttf")) {
            return PDType0Font.load(doc, is, false);
        }
    }

    /**
     * A distiller with default settings except for the colour conversion mode.
     */
    private static PdfDistiller converting(String colors) {
        PdfDistiller d = new PdfDistiller();
        d.setColorConversion(colors);
        return d;
    }

    /**
     * Renders page 0 at 36 DPI, half of 72, so each pixel covers 2 by 2 points: the 300-point
     * fixture becomes 150 by 150 pixels. With antialiasing off, edges are not blended with the
     * background, so exact pixel checks are not spoiled by mixed edge colours.
     */
    private static BufferedImage render(PDDocument doc, boolean antialias) throws IOException {
        PDFRenderer renderer = new PDFRenderer(doc);
        if (!antialias) {
            renderer.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF));
        }
        return renderer.renderImageWithDPI(0, 36);
    }

    /**
     * A pixel counts as gray when red equals green and green equals blue; the first pixel that
     * breaks this ends the scan. An image with no pixels passes.
     */
    private static boolean allGray(BufferedImage bim) {
        for (int y = 0; y < bim.getHeight(); y++) {
            for (int x = 0; x < bim.getWidth(); x++) {
                int p = bim.getRGB(x, y);
                if (((p >> 16) & 0xFF) != ((p >> 8) & 0xFF) || ((p >> 8) & 0xFF) != (p & 0xFF)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** All page content operators with their operands, as "operands op" strings. */
    private static List<String> operations(PDDocument doc) throws IOException {
        List<String> ops = new ArrayList<>();
        List<Object> operands = new ArrayList<>();
        try (var in = doc.getPage(0).getContents()) {
            for (Object t : new PDFStreamParser(in.readAllBytes()).parse()) {
                if (t instanceof Operator op) {
                    StringBuilder sb = new StringBuilder();
                    for (Object o : operands) {
                        sb.append(o instanceof COSFloat f ? String.valueOf(f.floatValue())
                                : o instanceof COSInteger i ? String.valueOf(i.intValue()) : String.valueOf(o)).append(' ');
                    }
                    ops.add(sb + op.getName());
                    operands.clear();
                } else {
                    operands.add(t);
                }
            }
        }
        return ops;
    }

    /**
     * Lists only image XObjects named directly in page 0's resources; form XObjects are skipped
     * and inline images never appear here.
     */
    private static List<PDImageXObject> images(PDDocument doc) throws IOException {
        List<PDImageXObject> list = new ArrayList<>();
        PDResources res = doc.getPage(0).getResources();
        for (COSName n : res.getXObjectNames()) {
            if (res.getXObject(n) instanceof PDImageXObject img) {
                list.add(img);
            }
        }
        return list;
    }

    /** Whether any object reachable from the trailer holds a CMYK or spot space. */
    private static boolean hasCmykOrSpot(PDDocument doc) {
        return CosWalk.find(doc.getDocument().getTrailer(), node -> {
            if (node instanceof COSArray a) {
                for (COSBase b : a) {
                    if (COSName.DEVICECMYK.equals(b) || COSName.SEPARATION.equals(b) || COSName.DEVICEN.equals(b)) {
                        return true;
                    }
                }
                return false;
            }
            COSDictionary d = (COSDictionary) node;
            if (d instanceof COSStream s && s.getInt(COSName.N) == 4 && s.containsKey(COSName.ALTERNATE)) {
                return true;
            }
            for (COSName key : d.keySet()) {
                if (COSName.DEVICECMYK.equals(d.getDictionaryObject(key))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void grayLeavesOnlyGrayPixels() throws IOException {
        // Gray must hold both on screen (every rendered pixel neutral) and in the file (no CMYK,
        // spot or four-component profile left anywhere).
        File out = distill(colourPdf(), "gray", converting("gray"));
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertTrue(allGray(render(doc, true)));
            assertFalse(hasCmykOrSpot(doc));
        }
    }

    @Test
    void rgbLeavesNoCmykSpotOrCmykProfile() throws IOException {
        File out = distill(colourPdf(), "rgb", converting("rgb"));
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertFalse(hasCmykOrSpot(doc));
            List<String> ops = operations(doc);
            // The red square was already RGB, so "1 0 0 rg" is expected to survive with integer
            // operands. Neither the k of the CMYK square nor the scn of the spot may remain.
            assertTrue(ops.contains("1 0 0 rg"), ops.toString());
            assertFalse(ops.stream().anyMatch(o -> o.endsWith(" k") || o.endsWith(" scn")), ops.toString());
            // The spot colour was full magenta; it is still reddish.
            int p = render(doc, false).getRGB(230 / 2, (300 - 50) / 2);
            // The spot square spans x 190 to 270 and y 10 to 90, so point (230, 50) is inside it.
            // At half scale, with y flipped because image rows run downward, that gives pixel
            // (115, 125).
            assertTrue(((p >> 16) & 0xFF) > 200 && ((p >> 8) & 0xFF) < 100, Integer.toHexString(p));
        }
    }

    @Test
    void cmykMakesCmykImagesAndBlackOnlyText() throws IOException {
        File out = distill(colourPdf(), "cmyk", converting("cmyk"));
        try (PDDocument doc = Loader.loadPDF(out)) {
            for (PDImageXObject img : images(doc)) {
                COSBase cs = img.getCOSObject().getDictionaryObject(COSName.COLORSPACE);
                // An image passes when its ColorSpace is DeviceCMYK or an array whose second
                // element is DeviceCMYK, as in the base of an Indexed space.
                assertTrue(COSName.DEVICECMYK.equals(cs)
                        || cs instanceof COSArray a && COSName.DEVICECMYK.equals(a.getObject(1)), String.valueOf(cs));
            }
            List<String> ops = operations(doc);
            // The black text must become pure K ("0 0 0 1 k"), and no RGB (rg) or gray (g) fill
            // operators may remain.
            assertTrue(ops.contains("0 0 0 1 k"), ops.toString());
            assertFalse(ops.stream().anyMatch(o -> o.endsWith(" rg") || o.endsWith(" g")), ops.toString());
        }
    }

    @Test
    void monoMakesBilevelImagesAndBlackOrWhite() throws IOException {
        PdfDistiller distiller = converting("mono");
        File out = distill(colourPdf(), "mono", distiller);
        try (PDDocument doc = Loader.loadPDF(out)) {
            for (PDImageXObject img : images(doc)) {
                // Every image XObject must come out at one bit per component.
                assertEquals(1, img.getBitsPerComponent());
            }
            BufferedImage page = render(doc, false);
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    // Only the low byte, blue, is tested for 0 or 255; the message prints the
                    // whole pixel in hex.
                    int v = page.getRGB(x, y) & 0xFF;
                    assertTrue(v == 0 || v == 255, x + "," + y + ": " + Integer.toHexString(page.getRGB(x, y)));
                }
            }
        }
    }

    @Test
    void adjustWithoutSaturationIsGray() throws IOException {
        PdfDistiller distiller = converting("adjust");
        // With the third adjustment value at -100 and the others at 0, the rendered page must
        // contain only neutral pixels.
        distiller.setColorAdjustment(0, 0, -100, 0);
        File out = distill(colourPdf(), "adjust", distiller);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertTrue(allGray(render(doc, true)));
        }
    }

    @Test
    void pdfaPartsTwoAndThree() throws Exception {
        File in = colourPdf();
        // Both parts are distilled from the same input file. Each pass uses a fresh distiller, so
        // no setting carries over from part 2 to part 3.
        for (int part = 2; part <= 3; part++) {
            PdfDistiller distiller = new PdfDistiller();
            distiller.setStandard(PdfDistiller.Standard.PDFA);
            distiller.setPdfaPart(part);
            distiller.setPdfaConformance("B");
            distiller.setColorConversion("rgb");
            File out = distill(in, "pdfa" + part, distiller);
            // The part the distiller reports using must equal the requested one, so neither
            // supported part is swapped for another.
            assertEquals(part, distiller.getPdfaPartUsed());
            try (PDDocument doc = Loader.loadPDF(out)) {
                XMPMetadata xmp = new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().toByteArray());
                assertEquals(part, xmp.getPDFAIdentificationSchema().getPart());
                assertEquals("B", xmp.getPDFAIdentificationSchema().getConformance());
                List<PDOutputIntent> intents = doc.getDocumentCatalog().getOutputIntents();
                // Exactly one output intent, with subtype GTS_PDFA1, is expected for both parts.
                assertEquals(1, intents.size());
                assertEquals("GTS_PDFA1", intents.get(0).getCOSObject().getNameAsString(COSName.S));
                assertNull(doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.OPEN_ACTION));
                // Beyond the open action, no dictionary with S = JavaScript may be reachable from
                // the trailer.
                assertFalse(CosWalk.find(doc.getDocument().getTrailer(), node -> node instanceof COSDictionary d
                        && COSName.JAVA_SCRIPT.equals(d.getCOSName(COSName.S))));
                // The trailer ID array must hold two entries.
                assertEquals(2, doc.getDocument().getTrailer().getCOSArray(COSName.ID).size());
                assertFalse(hasCmykOrSpot(doc));
                assertEquals(1.7f, doc.getVersion(), 0.01f);
                // The font is embedded.
                PDResources res = doc.getPage(0).getResources();
                // The fixture's Helvetica was not embedded, so this loop checks that the distiller
                // embedded it.
                for (COSName f : res.getFontNames()) {
                    assertTrue(res.getFont(f).isEmbedded(), f.getName());
                }
            }
        }
    }

    @Test
    void pdfaPartSevenIsRefused() throws IOException {
        PdfDistiller distiller = new PdfDistiller();
        distiller.setStandard(PdfDistiller.Standard.PDFA);
        distiller.setPdfaPart(7);
        File in = colourPdf();
        // An unsupported part must fail with UnsupportedProfileException, and the check below
        // requires that no output file was created.
        assertThrows(PdfDistiller.UnsupportedProfileException.class, () -> distill(in, "pdfa7", distiller));
        assertFalse(dir.resolve("pdfa7.pdf").toFile().exists());
    }

    @Test
    void pdfaTwoGivesDeviceCmykADefaultSpace() throws IOException {
        PdfDistiller distiller = new PdfDistiller();
        distiller.setStandard(PdfDistiller.Standard.PDFA);
        distiller.setPdfaPart(2);
        File out = distill(colourPdf(), "pdfa2cmyk", distiller);
        try (PDDocument doc = Loader.loadPDF(out)) {
            // With no colour conversion set, the CMYK fill stays as k. PDF/A-2 output instead
            // gains a DefaultCMYK entry in the page colour spaces, whose array starts with
            // ICCBased.
            assertTrue(operations(doc).contains("0 0 1 0 k"));
            COSDictionary spaces = doc.getPage(0).getResources().getCOSObject().getCOSDictionary(COSName.COLORSPACE);
            COSArray defaultCmyk = spaces.getCOSArray(COSName.DEFAULT_CMYK);
            assertNotNull(defaultCmyk);
            assertEquals(COSName.ICCBASED, defaultCmyk.getObject(0));
        }
    }

    @Test
    void pdfxWithTheBundledFograCondition() throws IOException {
        PdfDistiller distiller = new PdfDistiller();
        distiller.setStandard(PdfDistiller.Standard.PDFX);
        File out = distill(colourPdf(), "pdfx", distiller);
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDOutputIntent oi = doc.getDocumentCatalog().getOutputIntents().get(0);
            // With no condition set, PDF/X output gets a GTS_PDFX intent identified as FOGRA39 and
            // a GTS_PDFXVersion entry in the Info dictionary.
            assertEquals("GTS_PDFX", oi.getCOSObject().getNameAsString(COSName.S));
            assertEquals("FOGRA39", oi.getOutputConditionIdentifier());
            assertNotNull(doc.getDocumentInformation().getCOSObject().getString(COSName.getPDFName("GTS_PDFXVersion")));
            // The condition is CMYK, so the colours are.
            assertFalse(operations(doc).stream().anyMatch(o -> o.endsWith(" rg")));
            // The PDF/X output is expected at version 1.4.
            assertEquals(1.4f, doc.getVersion(), 0.01f);
        }
    }

    @Test
    void plainWithDocumentInfoAndAutoRotation() throws Exception {
        File in = dir.resolve("rotated.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // The text matrix turns the baseline a quarter turn about (300, 200), so the text
                // runs up the page; auto-rotation should answer with a page Rotate of 90.
                cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, 300, 200));
                cs.showText("A line of text that runs up the page");
                cs.endText();
            }
            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            // The input XMP holds the title "Old", so the title must be replaced in XMP as well as
            // written to the Info dictionary.
            xmp.createAndAddDublinCoreSchema().setTitle("Old");
            PDMetadata meta = new PDMetadata(doc);
            try (OutputStream os = meta.createOutputStream()) {
                new XmpSerializer().serialize(xmp, os, true);
            }
            doc.getDocumentCatalog().setMetadata(meta);
            doc.save(in);
        }
        PdfDistiller distiller = new PdfDistiller();
        distiller.setDocumentInfo(true);
        distiller.setTitle("T");
        distiller.setAutoRotate(true);
        File out = distill(in, "plain", distiller);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(90, doc.getPage(0).getRotation());
            assertEquals("T", doc.getDocumentInformation().getTitle());
            XMPMetadata xmp = new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().toByteArray());
            assertEquals("T", xmp.getDublinCoreSchema().getTitle());
        }
    }

    @Test
    void corruptInputFailsWithAnIoError() throws IOException {
        // A PDF header followed by an unterminated catalog dictionary, with no xref or trailer.
        File in = Files.write(dir.resolve("broken.pdf"), "%PDF-1.7\n1 0 obj << /Type /Catalog".getBytes(StandardCharsets.US_ASCII)).toFile();
        File out = dir.resolve("never.pdf").toFile();
        // The preemptive 30-second limit turns a parser that loops on broken input into a failure
        // rather than a hung build; the call must end with an IOException.
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> new PdfDistiller().distill(in, out)));
        // A failed distill must not leave a partial output file behind.
        assertFalse(out.exists());
    }

    @Test
    void plainAfterPdfxKeepsTheDocumentVersion() throws IOException {
        File in = dir.resolve("v17.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.setVersion(1.7f);
            doc.addPage(new PDPage());
            doc.save(in);
        }
        // One distiller is reused for both runs. PDF/X output is set to 1.4 in
        // pdfxWithTheBundledFograCondition, so the PLAIN run must not inherit that and must keep
        // the input's 1.7.
        PdfDistiller distiller = new PdfDistiller();
        distiller.setStandard(PdfDistiller.Standard.PDFX);
        distill(in, "first", distiller);
        distiller.setStandard(PdfDistiller.Standard.PLAIN);
        File out = distill(in, "second", distiller);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(1.7f, doc.getVersion(), 0.01f);
        }
    }

    @Test
    void grayKeepsTheStencilMaskOfAnRgbImage() throws IOException {
        File in = dir.resolve("masked.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 100));
            doc.addPage(page);
            BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    red.setRGB(x, y, 0xFF0000);
                }
            }
            PDImageXObject img = LosslessFactory.createFromImage(doc, red);
            COSStream mask = doc.getDocument().createCOSStream();
            try (OutputStream os = mask.createOutputStream()) {
                // A 1-bit mask 4 pixels wide packs one row per byte. The first two rows are 0x00;
                // the last two are 0xF0, whose top four bits cover all four pixels. Drawn at 100
                // by 100 points, those last rows form the bottom half of the page.
                os.write(new byte[]{0, 0, (byte) 0xF0, (byte) 0xF0});
            }
            mask.setItem(COSName.TYPE, COSName.XOBJECT);
            mask.setItem(COSName.SUBTYPE, COSName.IMAGE);
            mask.setInt(COSName.WIDTH, 4);
            mask.setInt(COSName.HEIGHT, 4);
            mask.setInt(COSName.BITS_PER_COMPONENT, 1);
            mask.setBoolean(COSName.IMAGE_MASK, true);
            // The stencil is attached as the Mask of the red image rather than drawn alone.
            img.getCOSObject().setItem(COSName.MASK, mask);
            PDResources res = new PDResources();
            page.setResources(res);
            COSName name = res.add(img);
            PDStream contents = new PDStream(doc);
            try (OutputStream os = contents.createOutputStream()) {
                os.write(("q 100 0 0 100 0 0 cm /" + name.getName() + " Do Q\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            page.setContents(contents);
            doc.save(in);
        }
        File out = distill(in, "masked-gray", converting("gray"));
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDImageXObject img = images(doc).get(0);
            // After gray conversion the image must still carry its Mask stream.
            assertTrue(img.getCOSObject().getDictionaryObject(COSName.MASK) instanceof COSStream);
            // The bottom half is masked out and stays white.
            assertEquals(0xFFFFFFFF, render(doc, false).getRGB(25, 45));
        }
    }

    @Test
    void subsetKeepsGlyphsOfAType0SiblingWithItsOwnCidFont() throws IOException {
        File in = dir.resolve("siblings.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            PDType0Font first = sans(doc);
            // A second Type0 font with its own CIDFont and descriptor but the same font file.
            COSDictionary cid = new COSDictionary((COSDictionary) first.getCOSObject()
                    .getCOSArray(COSName.DESCENDANT_FONTS).getObject(0));
            // The descriptor is copied as well, so the two fonts share no CIDFont or descriptor
            // dictionary, only what those copies still refer to.
            cid.setItem(COSName.FONT_DESC, new COSDictionary(cid.getCOSDictionary(COSName.FONT_DESC)));
            COSDictionary second = new COSDictionary(first.getCOSObject());
            COSArray descendants = new COSArray();
            descendants.add(cid);
            second.setItem(COSName.DESCENDANT_FONTS, descendants);
            PDResources res = new PDResources();
            page.setResources(res);
            res.put(COSName.getPDFName("F1"), first);
            // F1 is registered through the resources API; F2 is put straight into the Font
            // dictionary that call created, with no second PDFont wrapper.
            res.getCOSObject().getCOSDictionary(COSName.FONT).setItem(COSName.getPDFName("F2"), second);
            // CID 0x0902 is the glyph "grave.uc", which has no Unicode.
            PDStream contents = new PDStream(doc);
            try (OutputStream os = contents.createOutputStream()) {
                // F1 uses CID 0x0024 and F2 uses CID 0x0902, so each glyph is needed by only one
                // of the two fonts.
                os.write("BT /F1 20 Tf 10 50 Td <0024> Tj /F2 20 Tf <0902> Tj ET\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            page.setContents(contents);
            doc.save(in);
        }
        File out = distill(in, "siblings-out", new PdfDistiller());
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDType0Font second = (PDType0Font) doc.getPage(0).getResources().getFont(COSName.getPDFName("F2"));
            assertTrue(second.getBaseFont().contains("+"), second.getBaseFont());
            // A GID of 0 would be .notdef, so a positive GID shows the sibling's glyph was kept in
            // its subset. The width check ties that GID to the expected glyph.
            int gid = second.getDescendantFont().codeToGID(0x0902);
            assertTrue(gid > 0);
            assertEquals(602, ((org.apache.pdfbox.pdmodel.font.PDCIDFontType2) second.getDescendantFont())
                    .getTrueTypeFont().getAdvanceWidth(gid));
        }
    }

    @Test
    void subsetKeepsToUnicodeEntriesAfterASurrogatePair() throws IOException {
        File in = dir.resolve("emoji.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            PDType0Font font = sans(doc);
            // CID 0x0902 (the glyph "grave.uc") has no Unicode in the font; only ToUnicode gives it.
            String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                    + "/CMapName /Test-UCS def /CMapType 2 def\n"
                    + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
                    + "3 beginbfchar\n<0001> <D83DDE00>\n<0024> <0041>\n<0902> <0060>\nendbfchar\n"
                    + "endcmap CMapName currentdict /CMap defineresource pop end end\n";
            PDStream toUnicode = new PDStream(doc);
            try (OutputStream os = toUnicode.createOutputStream()) {
                os.write(cmap.getBytes(StandardCharsets.US_ASCII));
            }
            font.getCOSObject().setItem(COSName.TO_UNICODE, toUnicode);
            PDResources res = new PDResources();
            page.setResources(res);
            res.put(COSName.getPDFName("F1"), font);
            PDStream contents = new PDStream(doc);
            try (OutputStream os = contents.createOutputStream()) {
                // Code 0001 is never shown, so only "A" and the grave accent appear in the text;
                // the check below expects exactly "A`".
                os.write("BT /F1 20 Tf 10 50 Td <00240902> Tj ET\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            page.setContents(contents);
            doc.save(in);
        }
        File out = distill(in, "emoji-out", new PdfDistiller());
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertTrue(doc.getPage(0).getResources().getFont(COSName.getPDFName("F1")).getName().contains("+"));
            assertEquals("A`", new org.apache.pdfbox.text.PDFTextStripper().getText(doc).trim());
        }
    }

    @Test
    void subsetOfAFontFileWithAPredictorStaysReadable() throws IOException {
        File in = dir.resolve("predictor.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            PDType0Font font = sans(doc);
            PDResources res = new PDResources();
            page.setResources(res);
            res.put(COSName.getPDFName("F1"), font);
            PDStream contents = new PDStream(doc);
            try (OutputStream os = contents.createOutputStream()) {
                os.write("BT /F1 20 Tf 10 50 Td <0024> Tj ET\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            page.setContents(contents);
            doc.save(in);
        }
        // The font file again, now Flate with PNG predictor rows (type 0) of 4 bytes.
        byte[] pdf;
        try (PDDocument doc = Loader.loadPDF(in)) {
            COSStream file = (COSStream) doc.getPage(0).getResources().getFont(COSName.getPDFName("F1"))
                    .getFontDescriptor().getFontFile2().getCOSObject();
            byte[] ttf;
            try (InputStream is = file.createInputStream()) {
                ttf = is.readAllBytes();
            }
            try (OutputStream os = file.createOutputStream(COSName.FLATE_DECODE)) {
                // Each 4-byte chunk is written as a PNG row: a filter-type byte of 0 (None)
                // followed by the chunk. The last chunk is zero-padded to 4 bytes, so the decoded
                // stream can be up to 3 bytes longer than the original TTF.
                for (int i = 0; i < ttf.length; i += 4) {
                    os.write(0);
                    byte[] row = new byte[4];
                    System.arraycopy(ttf, i, row, 0, Math.min(4, ttf.length - i));
                    os.write(row);
                }
            }
            COSDictionary parms = new COSDictionary();
            // Predictor 12 marks PNG prediction, where each row carries its own type byte. Columns
            // 4, with the default one colour at 8 bits, gives the 4-byte rows written above.
            parms.setInt(COSName.PREDICTOR, 12);
            parms.setInt(COSName.COLUMNS, 4);
            file.setItem(COSName.DECODE_PARMS, parms);
            doc.save(in);
        }
        File out = distill(in, "predictor-out", new PdfDistiller());
        try (PDDocument doc = Loader.loadPDF(out)) {
            PDType0Font font = (PDType0Font) doc.getPage(0).getResources().getFont(COSName.getPDFName("F1"));
            assertTrue(font.getName().contains("+"), font.getName());
            try (InputStream is = font.getFontDescriptor().getFontFile2().createInputStream()) {
                var ttf = new org.apache.fontbox.ttf.TTFParser(true)
                        .parse(new org.apache.pdfbox.io.RandomAccessReadBuffer(is.readAllBytes()));
                // The output font must parse as TrueType and hold fewer than 100 glyphs, showing
                // that a subset was written rather than the full font file being copied.
                assertTrue(ttf.getNumberOfGlyphs() < 100, String.valueOf(ttf.getNumberOfGlyphs()));
            }
        }
    }
}
