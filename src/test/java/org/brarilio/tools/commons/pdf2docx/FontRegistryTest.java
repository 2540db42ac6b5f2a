/*
 * Makes one-page PDFs with PDFBox from bundled Liberation faces, standard 14 fonts, a hand-built
 * Type 1 program or edited font dictionaries, saves and reloads them, and hands the reloaded fonts
 * to FontRegistry and WebFontBuilder. Most tests map a font to an id with idFor, fetch its
 * FontResource with resource, and check whether it is embedded, its family, code-to-emit map,
 * cmap, alternate face or reline tag. The tests depend on pageFonts returning fonts in the order
 * the Fonts callback made them. The last part writes a PFB by hand, with eexec and charstring
 * encryption, and also checks CffFontRebuilder and SfntSanitizer output.
 */
package org.brarilio.tools.commons.pdf2docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FontRegistry with WebFontBuilder: embedded faces, substitutes, symbol fonts and shared programs. */
class FontRegistryTest {

    /**
     * JUnit creates this directory for each test and deletes it afterward, and every PDF the pdf
     * helper saves goes into it.
     */
    @TempDir
    File dir;

    /**
     * Fonts are made inside the callback so they are loaded against, and embedded into, the
     * document being built.
     */
    interface Fonts {
        List<PDFont> make(PDDocument doc) throws Exception;
    }

    static InputStream face(String name) {
        // The path is resolved relative to CommonsToolsResources' package; a missing face gives
        // null from getResourceAsStream.
        return CommonsToolsResources.class.getResourceAsStream("fonts/" + name + ".ttf");
    }

    /** One page showing {@code text} in each font, saved and loaded back; fonts in resource-name order. */
    private PDDocument pdf(Fonts fonts, String text) throws Exception {
        // A nanoTime suffix keeps two PDFs written in one test from overwriting each other.
        File f = new File(dir, "fonts" + System.nanoTime() + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                float y = 700;
                for (PDFont font : fonts.make(doc)) {
                    cs.beginText();
                    cs.setFont(font, 12);
                    // y drops by 20 before each line, so the fonts are drawn at 680, 660 and so
                    // on.
                    cs.newLineAtOffset(72, y -= 20);
                    cs.showText(text);
                    cs.endText();
                }
            }
            // Saving and loading again means the fonts under test are parsed from the file, not
            // the in-memory objects used for writing.
            doc.save(f);
        }
        // The reloaded document stays open, and each test closes it with try-with-resources.
        return Loader.loadPDF(f);
    }

    private static List<PDFont> pageFonts(PDDocument doc) throws Exception {
        PDResources res = doc.getPage(0).getResources();
        List<PDFont> out = new ArrayList<>();
        // COSName is Comparable, so the TreeSet puts the resource names in sorted order before
        // each font is looked up.
        for (COSName n : new TreeSet<>(toList(res.getFontNames())))
            out.add(res.getFont(n));
        return out;
    }

    private static List<COSName> toList(Iterable<COSName> it) {
        List<COSName> l = new ArrayList<>();
        it.forEach(l::add);
        return l;
    }

    @Test
    void embeddedTrueTypeGivesRenamedFaceWithCmap() throws Exception {
        try (PDDocument doc = pdf(d -> List.of(PDType0Font.load(d, face("LiberationSans-Regular")),
                PDTrueTypeFont.load(d, face("LiberationSerif-Bold"), WinAnsiEncoding.INSTANCE)), "Hello")) {
            // Both switches are on; the noText case below shows the second one controls whether
            // plain text fonts are embedded.
            FontRegistry reg = new FontRegistry(true, true);
            List<PDFont> fonts = pageFonts(doc);
            FontResource type0 = reg.resource(reg.idFor(fonts.get(0)));
            FontResource simple = reg.resource(reg.idFor(fonts.get(1)));
            for (FontResource fr : List.of(type0, simple)) {
                assertTrue(fr.embedded);
                assertNotNull(fr.faceData);
                // Glyph 0 is .notdef, so a positive id means the shipped face really draws 'H'.
                assertTrue(fr.cmap.glyphId('H') > 0);
                // the shipped face answers to the resource's own family
                assertEquals(fr.assignedFamily, new TTFParser().parse(new RandomAccessReadBuffer(fr.faceData))
                        .getNaming().getFontFamily());
            }
            // Families come without a style suffix; bold is carried as a flag on the resource.
            assertEquals("LiberationSans", type0.assignedFamily);
            assertEquals("LiberationSerif", simple.assignedFamily);
            assertTrue(simple.bold);
            // the simple font is re-encoded: code 'H' emits 'H', which the face's cmap draws
            assertEquals('H', (int) simple.codeToEmit.get((int) 'H'));
            // Here emit takes the code, the glyph id and the text, and for an unchanged code it
            // returns that text as is.
            assertEquals("H", simple.emit('H', simple.cmap.glyphId('H'), "H"));
        }
    }

    @Test
    void standardFontsAndDisabledEmbeddingGiveSubstitutes() throws Exception {
        try (PDDocument doc = pdf(d -> List.of(new PDType1Font(Standard14Fonts.FontName.HELVETICA),
                new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD),
                PDType0Font.load(d, face("LiberationMono-Regular"))), "Hello")) {
            List<PDFont> fonts = pageFonts(doc);
            FontRegistry reg = new FontRegistry(true, true);
            // Standard 14 fonts have no program in the file, so there is no face to ship and a
            // known family is assigned instead: Helvetica as Arial, Times as Times New Roman.
            FontResource helv = reg.resource(reg.idFor(fonts.get(0)));
            FontResource times = reg.resource(reg.idFor(fonts.get(1)));
            assertFalse(helv.embedded);
            assertNull(helv.faceData);
            assertEquals("Arial", helv.assignedFamily);
            assertFalse(times.embedded);
            assertEquals("Times New Roman", times.assignedFamily);
            assertTrue(times.bold);
            // With the single-argument constructor, even an embedded mono face is only named, as
            // Courier New.
            FontRegistry off = new FontRegistry(false);
            FontResource mono = off.resource(off.idFor(fonts.get(2)));
            assertFalse(mono.embedded);
            assertEquals("Courier New", mono.assignedFamily);
            // without text-font embedding a plain text font is not shipped
            FontRegistry noText = new FontRegistry(true, false);
            assertFalse(noText.resource(noText.idFor(fonts.get(2))).embedded);
        }
    }

    @Test
    void symbolFontIsRecognisedAndReadAsItsGlyphs() throws Exception {
        // showText encodes the check mark through ZapfDingbats' built-in encoding, which leaves
        // code '4' in the content stream.
        try (PDDocument doc = pdf(d -> List.of(new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS)), "\u2714")) {
            PDFont zapf = pageFonts(doc).get(0);
            PDFont helv = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            assertTrue(WebFontBuilder.isSymbolFont(zapf));
            assertFalse(WebFontBuilder.isSymbolFont(helv));
            // ZapfDingbats code '4' is the heavy check mark
            assertEquals("\u2714", GlyphTextResolver.resolve(zapf, '4'));
            // The same code in a text font reads as the plain digit.
            assertEquals("4", GlyphTextResolver.resolve(helv, '4'));
            FontRegistry reg = new FontRegistry(true, true);
            assertTrue(reg.resource(reg.idFor(zapf)).symbolFont);
        }
    }

    @Test
    void fontsSharingOneProgramShareOneResource() throws Exception {
        try (PDDocument doc = pdf(d -> {
            PDFont a = PDTrueTypeFont.load(d, face("LiberationSans-Regular"), WinAnsiEncoding.INSTANCE);
            // a second font dict over the same descriptor and program, with its own name
            COSDictionary copy = new COSDictionary(a.getCOSObject());
            copy.setName(COSName.BASE_FONT, "OtherName");
            return List.of(a, PDFontFactory.createFont(copy), PDType0Font.load(d, face("LiberationSerif-Regular")));
        }, "Hi")) {
            List<PDFont> fonts = pageFonts(doc);
            FontRegistry reg = new FontRegistry(true, true);
            // The whole document is prescanned before any idFor call.
            reg.prescan(doc, 0, 1);
            int a = reg.idFor(fonts.get(0));
            // Same program, so the same id, even under a different name; the serif face stays
            // separate, which leaves two resources.
            assertEquals(a, reg.idFor(fonts.get(1)));
            assertNotEquals(a, reg.idFor(fonts.get(2)));
            assertEquals(2, reg.getResources().size());
            // dedupKey yields the same key whether it is given the font object or its dictionary.
            assertEquals(WebFontBuilder.dedupKey(fonts.get(1)), WebFontBuilder.dedupKey(fonts.get(1).getCOSObject()));
        }
    }

    @Test
    void type1ProgramIsRebuiltIntoTrueTypeFace() throws Exception {
        // Loading from the PFB bytes embeds the Type 1 program in the PDF.
        try (PDDocument doc = pdf(d -> List.of(new PDType1Font(d, new ByteArrayInputStream(boxType1Pfb()))), "A")) {
            PDFont font = pageFonts(doc).get(0);
            assertTrue(font.isEmbedded());
            FontRegistry reg = new FontRegistry(true, true);
            FontResource fr = reg.resource(reg.idFor(font));
            assertTrue(fr.embedded);
            // The Type 1 outlines come back as a TrueType face.
            assertEquals("truetype", fr.faceFormat);
            assertEquals('A', (int) fr.codeToEmit.get((int) 'A'));
            assertTrue(fr.cmap.glyphId('A') > 0);
            // Even with glyph id 0 passed in, the emitted text is still "A".
            assertEquals("A", fr.emit('A', 0, "A"));
        }
    }

    @Test
    void glyphWhoseTextIsTakenGoesToAlternateFace() throws Exception {
        try (PDDocument doc = pdf(d -> {
            PDFont f = PDTrueTypeFont.load(d, face("LiberationSans-Regular"), WinAnsiEncoding.INSTANCE);
            // both 'A' and 'B' claim to be "A" (as in a font with alternate glyphs)
            COSStream tu = d.getDocument().createCOSStream();
            try (var out = tu.createOutputStream()) {
                out.write(("/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                        + "/CMapName /T def 1 begincodespacerange <00> <FF> endcodespacerange\n"
                        + "2 beginbfchar <41> <0041> <42> <0041> endbfchar\n"
                        + "endcmap CMapName currentdict /CMap defineresource pop end end\n")
                        .getBytes(StandardCharsets.US_ASCII));
            }
            // The stream replaces any ToUnicode entry the font already had.
            f.getCOSObject().setItem(COSName.TO_UNICODE, tu);
            return List.of(f);
        }, "AB")) {
            FontRegistry reg = new FontRegistry(true, true);
            PDTrueTypeFont font = (PDTrueTypeFont) pageFonts(doc).get(0);
            FontResource fr = reg.resource(reg.idFor(font));
            // The alternate face gets the id right after its parent's.
            assertNotNull(fr.altFace);
            assertTrue(fr.altFace.embedded);
            assertEquals(fr.id + 1, fr.altFace.id);
            // 'A' keeps the main face; the second code claiming the same text is sent to the
            // alternate face.
            assertTrue(fr.altCodes.contains((int) 'B'));
            assertFalse(fr.altCodes.contains((int) 'A'));
            assertTrue(fr.altFace.assignedFamily.endsWith(" Alt"));
            // the alternate face draws the 'B' glyph under "A"; the text stays "A"
            assertTrue(fr.altFace.cmap.glyphId('A') > 0);
            assertNotEquals(fr.cmap.glyphId('A'), fr.altFace.cmap.glyphId('A'));
            // Code 'B' is drawn by the alternate face yet still emits "A", so the text reads as
            // the CMap says.
            assertEquals("A", fr.emit('B', font.codeToGID('B'), "A"));
            assertNull(fr.altCmapStaged);
        }
    }

    @Test
    void embeddedCopyIsTaggedWhenTheInstalledFamilyWouldRelineText() throws Exception {
        try (PDDocument doc = pdf(d -> {
            // Liberation Serif widths under the name Arial, and Liberation Sans (Arial's widths)
            PDFont serif = PDTrueTypeFont.load(d, face("LiberationSerif-Regular"), WinAnsiEncoding.INSTANCE);
            // Serif widths under the name Arial cannot line up like the installed Arial, while
            // sans widths under ArialMT can.
            serif.getCOSObject().setName(COSName.BASE_FONT, "Arial");
            PDFont sans = PDTrueTypeFont.load(d, face("LiberationSans-Regular"), WinAnsiEncoding.INSTANCE);
            sans.getCOSObject().setName(COSName.BASE_FONT, "ArialMT");
            return List.of(serif, sans);
        }, "Hello world")) {
            List<PDFont> fonts = pageFonts(doc);
            assertTrue(WebFontBuilder.installedCopyRelinesText(fonts.get(0)));
            assertFalse(WebFontBuilder.installedCopyRelinesText(fonts.get(1)));
            FontRegistry reg = new FontRegistry(true, true);
            FontResource fr = reg.resource(reg.idFor(fonts.get(0)));
            assertNotNull(fr.relineTag);
            // The tag is put in front of the name the PDF gives, making the family distinct from
            // the installed one.
            assertEquals(fr.relineTag + "Arial", fr.assignedFamily);
            assertNull(reg.resource(reg.idFor(fonts.get(1))).relineTag);
        }
    }

    @Test
    void shapedScriptIsSeenInTheCodeMapping() {
        // Only the code-to-emit map matters here: code 1 maps to an Arabic letter.
        FontResource arabic = new FontResource(0);
        arabic.codeToEmit = Map.of(1, 0x0628);
        FontResource latin = new FontResource(1);
        latin.codeToEmit = Map.of(1, (int) 'A', 2, 0x0660); // Arabic-Indic digit zero is no letter
        assertTrue(WebFontBuilder.servesShapedScript(arabic));
        assertFalse(WebFontBuilder.servesShapedScript(latin));
    }

    // ---------------------------------------------------------------- a tiny Type 1 font

    /** A PFB holding one glyph "A" (a box) and .notdef. */
    static byte[] boxType1Pfb() {
        // The cleartext part of the Type 1 program, a font dictionary with a 1000-unit matrix that
        // ends where eexec encryption begins.
        String clear = "%!PS-AdobeFont-1.0: BoxOne 001.000\n"
                + "12 dict begin\n/FontName /BoxOne def\n/FontType 1 def\n/PaintType 0 def\n"
                + "/FontMatrix [0.001 0 0 0.001 0 0] readonly def\n/FontBBox {0 0 600 700} readonly def\n"
                + "/Encoding StandardEncoding def\ncurrentdict end\ncurrentfile eexec\n";
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        // This opens the Private dictionary, defines the RD, ND and NP procedures that the
        // charstring lines use, and starts a two-entry CharStrings dictionary.
        ascii(priv, "dup /Private 8 dict dup begin\n/RD {string currentfile exch readstring pop} executeonly def\n"
                + "/ND {noaccess def} executeonly def\n/NP {noaccess put} executeonly def\n"
                + "/BlueValues [-10 0 700 710] def\n/MinFeature {16 16} def\n/password 5839 def\n"
                + "2 index /CharStrings 2 dict dup begin\n");
        // 0 500 hsbw endchar
        charString(priv, ".notdef", new int[] {139, 248, 136, 13, 14});
        // 0 600 hsbw 100 0 rmoveto 400 0 rlineto 0 700 rlineto -400 0 rlineto closepath endchar
        charString(priv, "A", new int[] {139, 248, 236, 13, 239, 139, 21, 248, 36, 139, 5, 139, 249, 80, 5,
            252, 36, 139, 5, 9, 14});
        // Closes CharStrings, Private and the font dictionary, defines the font and closes the
        // encrypted file section.
        ascii(priv, "end\nend\nreadonly put\nnoaccess put\ndup /FontName get exch definefont pop\n"
                + "mark currentfile closefile\n");
        // 55665 is the eexec key; encrypt also puts four leading bytes before the text for this
        // key.
        byte[] enc = encrypt(priv.toByteArray(), 55665);
        StringBuilder trailer = new StringBuilder();
        // Eight lines of 64 zeros (512 in all), followed by cleartomark, end the program.
        for (int i = 0; i < 8; i++)
            trailer.append("0000000000000000000000000000000000000000000000000000000000000000\n");
        trailer.append("cleartomark\n");
        ByteArrayOutputStream pfb = new ByteArrayOutputStream();
        // PFB segments: type 1 holds ASCII and type 2 holds binary, and the encrypted part goes
        // between the two ASCII parts.
        segment(pfb, 1, clear.getBytes(StandardCharsets.US_ASCII));
        segment(pfb, 2, enc);
        segment(pfb, 1, trailer.toString().getBytes(StandardCharsets.US_ASCII));
        // A 0x80 0x03 marker with no length ends the PFB.
        pfb.write(0x80);
        pfb.write(3);
        return pfb.toByteArray();
    }

    private static void charString(ByteArrayOutputStream out, String name, int[] ops) {
        // The four leading bytes stay zero ahead of the operator bytes, as lenIV 4 asks.
        byte[] plain = new byte[ops.length + 4]; // lenIV 4 leading bytes
        for (int i = 0; i < ops.length; i++)
            plain[i + 4] = (byte) ops[i];
        // 4330 is the charstring key, so each glyph is encrypted on its own before the whole
        // section is eexec-encrypted.
        byte[] enc = encrypt(plain, 4330);
        // Each glyph is written as "/name length RD ", then the binary, then " ND", and the length
        // counts the encrypted bytes.
        ascii(out, "/" + name + " " + enc.length + " RD ");
        out.writeBytes(enc);
        ascii(out, " ND\n");
    }

    private static byte[] encrypt(byte[] plain, int r) {
        // Only the eexec key gets four extra bytes; the plaintext is copied into the tail, so
        // those bytes are zero.
        byte[] in = new byte[plain.length + (r == 55665 ? 4 : 0)];
        System.arraycopy(plain, 0, in, in.length - plain.length, plain.length);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            // Each output byte is the input XOR the high byte of r, and r then advances from the
            // cipher byte. With r = 55665 and a first byte of 0, the output is 0 ^ 217 = 217.
            int c = (in[i] & 0xFF) ^ (r >> 8);
            r = ((c + r) * 52845 + 22719) & 0xFFFF;
            out[i] = (byte) c;
        }
        return out;
    }

    private static void segment(ByteArrayOutputStream out, int type, byte[] data) {
        // Each segment header is 0x80, the type, and the length as four little-endian bytes; a
        // length of 300 writes 44, 1, 0, 0.
        out.write(0x80);
        out.write(type);
        for (int i = 0; i < 4; i++)
            out.write((data.length >> (8 * i)) & 0xFF);
        out.writeBytes(data);
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void rebuiltType1GlyphKeepsItsSizeWhenBuiltAgain() throws Exception {
        // the box font drawn on a 500-unit em: the rebuild scales its glyphs by 2 onto 1000 units
        byte[] pfb = new String(boxType1Pfb(), StandardCharsets.ISO_8859_1)
                .replace("[0.001 0 0 0.001 0 0]", "[0.002 0 0 0.002 0 0]").getBytes(StandardCharsets.ISO_8859_1);
        try (PDDocument doc = pdf(d -> List.of(new PDType1Font(d, new ByteArrayInputStream(pfb))), "A")) {
            PDType1Font font = (PDType1Font) pageFonts(doc).get(0);
            // Building twice checks that the second build does not scale the glyph a second time.
            for (int build = 0; build < 2; build++) {
                var ttf = new TTFParser().parse(new RandomAccessReadBuffer(CffFontRebuilder.build(font, font).sfnt()));
                int gid = ttf.getUnicodeCmapLookup().getGlyphId('A');
                // The box top at 700 units, doubled onto the 1000-unit em, gives 1400, with a
                // tolerance of 1.
                assertEquals(1400, ttf.getGlyph().getGlyph(gid).getBoundingBox().getUpperRightY(), 1);
            }
        }
    }

    @Test
    void largeCmapKeepsAValidSubtableLength() {
        Map<Integer, Integer> map = new java.util.HashMap<>();
        // 9000 codes two apart from 0x4E00, so no two codes are consecutive, mapped to glyph ids 1
        // to 9000.
        for (int i = 0; i < 9000; i++)
            map.put(0x4E00 + 2 * i, i + 1);
        // Bytes 14 and 15 are read big-endian as the subtable's 16-bit length field.
        byte[] cmap = SfntSanitizer.buildCmapTable(map);
        // one (3,1) record, so the format-4 subtable starts at 12; its length field covers the rest
        assertEquals(cmap.length - 12, ((cmap[14] & 0xFF) << 8) | (cmap[15] & 0xFF));
    }
}
