/*
 * Tests the PDF/A pass on small documents built in memory with PDFBox. Each test adds the features
 * the pass must add, keep or remove, runs the pass, and then asserts on the result. Where the
 * written form matters, such as the trailer ID, the metadata stream filter or the font subset tag,
 * runPass saves the document to the temporary directory and the test reloads it with Loader. The
 * tests cover XMP identification, output intents, removal of actions, the CIDSet for part 1 and
 * the stripping of embedded files.
 */
package org.brarilio.tools.commons.pdfdistiller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.DomXmpParser;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfaPassTest {

    /**
     * JUnit injects a new temporary directory here and deletes it after the test, so the fixed
     * name out.pdf used by runPass never meets a file left by another test.
     */
    @TempDir
    Path dir;

    /**
     * Places the action dictionary as the /A entry of a new link annotation and appends that
     * annotation to the page, so each call adds one more annotation to the page.
     */
    private static PDAnnotationLink link(PDPage page, COSDictionary action) throws IOException {
        PDAnnotationLink link = new PDAnnotationLink();
        link.getCOSObject().setItem(COSName.A, action);
        page.getAnnotations().add(link);
        return link;
    }

    /**
     * Runs the pass before saving, so the saved file holds the pass's changes plus whatever PDFBox
     * adds on save. Tests that reload the returned file assert on what a reader would see.
     */
    private File runPass(PDDocument doc, PdfaPass pass) throws IOException {
        pass.run(doc);
        File out = dir.resolve("out.pdf").toFile();
        doc.save(out);
        return out;
    }

    /**
     * One page carries a JavaScript open action, an empty page /AA dictionary and four links
     * (launch, plain URI, URI with JavaScript chained through /Next, and a named Print). The info
     * title is set so it can be checked in the XMP.
     */
    @Test
    void identificationIntentIdAndOnlyAllowedActions() throws Exception {
        File out;
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            doc.getDocumentInformation().setTitle("Report");
            doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert(1)"));
            PDActionLaunch launch = new PDActionLaunch();
            link(page, launch.getCOSObject());
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.org/");
            // A harmless URI action with JavaScript chained behind it goes as a whole.
            PDActionURI chained = new PDActionURI();
            chained.setURI("https://example.org/next");
            chained.getCOSObject().setItem(COSName.NEXT, new PDActionJavaScript("x()").getCOSObject());
            link(page, uri.getCOSObject());
            link(page, chained.getCOSObject());
            PDActionNamed print = new PDActionNamed();
            print.setN("Print");
            link(page, print.getCOSObject());
            page.getCOSObject().setItem(COSName.AA, new COSDictionary());
            // The conformance is passed in lower case and the empty profile arguments leave the
            // pass with its sRGB default. The result is asserted below as "B" and SRGB_CONDITION.
            out = runPass(doc, new PdfaPass(2, "b", "", "", "", false));
        }

        try (PDDocument doc = Loader.loadPDF(out)) {
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            // The catalog's metadata stream is parsed as XMP so that the PDF/A identification and
            // Dublin Core schemas can be read back.
            XMPMetadata xmp = new DomXmpParser().parse(catalog.getMetadata().toByteArray());
            assertEquals(2, xmp.getPDFAIdentificationSchema().getPart());
            assertEquals("B", xmp.getPDFAIdentificationSchema().getConformance());
            // The title is expected in dc:title even though it was only ever set in the document
            // information dictionary.
            assertEquals("Report", xmp.getDublinCoreSchema().getTitle());
            // No /Filter means the metadata stream must be written uncompressed.
            assertNull(catalog.getMetadata().getCOSObject().getDictionaryObject(COSName.FILTER));

            List<PDOutputIntent> intents = catalog.getOutputIntents();
            // A single intent of subtype GTS_PDFA1 whose profile has N = 3 is the RGB intent used
            // when no user profile is given.
            assertEquals(1, intents.size());
            assertEquals("GTS_PDFA1", intents.get(0).getCOSObject().getNameAsString(COSName.S));
            assertEquals(PdfaPass.SRGB_CONDITION, intents.get(0).getOutputConditionIdentifier());
            assertEquals(3, ((COSStream) intents.get(0).getCOSObject()
                    .getDictionaryObject(COSName.DEST_OUTPUT_PROFILE)).getInt(COSName.N));

            assertNull(catalog.getCOSObject().getDictionaryObject(COSName.OPEN_ACTION));
            PDPage page = doc.getPage(0);
            // The page /AA entry must be gone even though the dictionary was empty.
            assertFalse(page.getCOSObject().containsKey(COSName.AA));
            // Of the four link actions, exactly one may keep its /A entry after the pass.
            long withAction = page.getAnnotations().stream()
                    .filter(a -> a.getCOSObject().containsKey(COSName.A)).count();
            assertEquals(1, withAction);
            // The trailer /ID array must hold two identifiers.
            assertEquals(2, doc.getDocument().getTrailer().getCOSArray(COSName.ID).size());
        }
    }

    @Test
    void checkedUserProfileIsUsedAndABadOneFallsBackToSrgb() throws Exception {
        // The bundled FOGRA profile is copied to a real file because the pass takes a filesystem
        // path, not a resource name.
        Path fogra = dir.resolve("fogra.icc");
        try (InputStream in = CommonsToolsResources.class.getResourceAsStream(PdfxPass.BUNDLED_PROFILE)) {
            Files.write(fogra, in.readAllBytes());
        }
        Path bogus = Files.writeString(dir.resolve("bogus.icc"), "not a profile");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // With a readable CMYK profile the given condition identifier is used, and N = 4
            // confirms four components.
            new PdfaPass(1, "A", fogra.toString(), "FOGRA39", "http://www.color.org", false).run(doc);
            PDOutputIntent oi = doc.getDocumentCatalog().getOutputIntents().get(0);
            assertEquals("FOGRA39", oi.getOutputConditionIdentifier());
            assertEquals(4, ((COSStream) oi.getCOSObject().getDictionaryObject(COSName.DEST_OUTPUT_PROFILE))
                    .getInt(COSName.N));

            // The pass runs again on the same document. The one-intent assertion shows that a
            // second run replaces the earlier intent instead of adding to it, and the unreadable
            // file falls back to sRGB.
            new PdfaPass(1, "A", bogus.toString(), "Mine", "", false).run(doc);
            List<PDOutputIntent> intents = doc.getDocumentCatalog().getOutputIntents();
            assertEquals(1, intents.size());
            assertEquals(PdfaPass.SRGB_CONDITION, intents.get(0).getOutputConditionIdentifier());
        }
    }

    /**
     * Takes the first font name in page 0's resources and casts it to a Type 0 font. This assumes
     * the page holds at least one font and that it is a Type 0 font, as in the test below.
     */
    private static PDCIDFont cidFont(PDDocument doc) throws IOException {
        PDResources res = doc.getPage(0).getResources();
        return ((PDType0Font) res.getFont(res.getFontNames().iterator().next())).getDescendantFont();
    }

    @Test
    void partOneGivesSubsetCidFontsACidSet() throws IOException {
        File in = dir.resolve("cid.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // A TrueType font that ships inside the PDFBox jar is loaded as a Type 0 (CID) font,
            // and the saved file holds it as a subset.
            PDType0Font font = PDType0Font.load(doc, PDType0Font.class.getResourceAsStream(
                    "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(font, 12);
                cs.showText("CID subset");
                cs.endText();
            }
            doc.save(in);
        }
        File out;
        try (PDDocument doc = Loader.loadPDF(in)) {
            // PDFBox writes a CIDSet of its own; many producers write none.
            cidFont(doc).getFontDescriptor().getCOSObject().removeItem(COSName.getPDFName("CIDSet"));
            // After the pass runs, the stripped CIDSet must be rebuilt. Part 1 is the part that
            // asks for it.
            out = runPass(doc, new PdfaPass(1, "B", "", "", "", false));
        }
        try (PDDocument doc = Loader.loadPDF(out)) {
            // A subset font name starts with six capital letters and a plus sign.
            assertTrue(cidFont(doc).getName().matches("[A-Z]{6}\\+.*"));
            PDStream cidSet = cidFont(doc).getFontDescriptor().getCIDSet();
            assertNotNull(cidSet);
            // Bit 0, .notdef, is always set.
            assertEquals(0x80, cidSet.toByteArray()[0] & 0x80);
        }
    }

    @Test
    void stripEmbeddedFilesTakesTreeAttachmentsPopupsAndAf() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("a.txt");
            spec.setEmbeddedFile(new PDEmbeddedFile(doc, new java.io.ByteArrayInputStream(new byte[]{'a'})));
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(java.util.Map.of("a.txt", spec));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            doc.getDocumentCatalog().setNames(names);
            COSArray af = new COSArray();
            af.add(spec);
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("AF"), af);
            PDAnnotationFileAttachment attachment = new PDAnnotationFileAttachment();
            attachment.setFile(spec);
            PDAnnotationPopup popup = new PDAnnotationPopup();
            attachment.setPopup(popup);
            page.getAnnotations().add(attachment);
            page.getAnnotations().add(popup);
            page.getAnnotations().add(new PDAnnotationLink());

            assertEquals(1, PdfaAttachmentsPass.countEmbeddedFiles(doc));
            // Before the call the shared specification counts as one embedded file. Afterwards it
            // must count as zero by every route.
            PdfaPass.stripEmbeddedFiles(doc);

            assertEquals(0, PdfaAttachmentsPass.countEmbeddedFiles(doc));
            // The /Names dictionary must still exist after its embedded files are removed.
            assertNotNull(doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.NAMES));
            assertFalse(doc.getDocumentCatalog().getCOSObject().containsKey(COSName.getPDFName("AF")));
            // Three annotations go in. Only the link may stay, because the attachment's popup is
            // removed together with the attachment.
            assertEquals(1, page.getAnnotations().size());
            assertTrue(page.getAnnotations().get(0) instanceof PDAnnotationLink);
        }
    }
}
