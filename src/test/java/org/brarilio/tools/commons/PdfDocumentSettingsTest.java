/*
 * Tests three document-level tools on PDFs built in place, reloading each saved output to see what
 * reached the file. PdfMetadataUpdater must write the same title, author and creation date into
 * both the Info dictionary and the XMP packet, and must drop a field set to an empty string.
 * PdfViewerPrefsUpdater takes its settings from an overridden getParam and sets page layout, page
 * mode, an open action and viewer preferences, or removes the preferences. PdfKeepEncryption
 * captures an encrypted file's protection with the user password and applies it to a different
 * document.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PageLayout;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PdfMetadataUpdater, PdfViewerPrefsUpdater and PdfKeepEncryption. */
class PdfDocumentSettingsTest {

    @TempDir
    File dir;

    @Test
    void metadataUpdaterWritesInfoAndXmp() throws Exception {
        File in = new File(dir, "in.pdf");
        // The input carries an old subject in Info and an XMP packet with an old title and creator
        // tool, so the test sees what the update replaces.
        try (PDDocument doc = TestPdfs.doc("P1")) {
            doc.getDocumentInformation().setSubject("old subject");
            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            xmp.createAndAddDublinCoreSchema().setTitle("old");
            xmp.createAndAddXMPBasicSchema().setCreatorTool("old tool");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new XmpSerializer().serialize(xmp, bytes, true);
            PDMetadata metadata = new PDMetadata(doc);
            // The serialized XMP bytes become the catalog's metadata stream.
            metadata.importXMPMetadata(bytes.toByteArray());
            doc.getDocumentCatalog().setMetadata(metadata);
            doc.save(in);
        }
        File out = new File(dir, "out.pdf");
        PdfMetadataUpdater updater = new PdfMetadataUpdater();
        updater.setTitle("New title");
        updater.setAuthor("Ann");
        // An empty string clears the field, so the subject reads back as null.
        updater.setSubject("");
        // The parsed time keeps its +01:00 offset, so the instant is 02:04:05 UTC, which is
        // 1577930645000 ms; both Info and XMP must hold that value.
        updater.setCreationDate(PdfMetadataUpdater.parseIsoDate("2020-01-02T03:04:05+01:00"));
        updater.update(in, out);
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals("New title", doc.getDocumentInformation().getTitle());
            assertEquals("Ann", doc.getDocumentInformation().getAuthor());
            assertNull(doc.getDocumentInformation().getSubject());
            assertEquals(1577930645000L, doc.getDocumentInformation().getCreationDate().getTimeInMillis());
            XMPMetadata xmp = new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().exportXMPMetadata());
            assertEquals("New title", xmp.getDublinCoreSchema().getTitle());
            // The author is written as the first entry of the Dublin Core creators list.
            assertEquals("Ann", xmp.getDublinCoreSchema().getCreators().get(0));
            assertEquals(1577930645000L, xmp.getXMPBasicSchema().getCreateDate().getTimeInMillis());
        }
        // A day.month.year form is not ISO 8601 and must be rejected.
        assertThrows(IllegalArgumentException.class, () -> PdfMetadataUpdater.parseIsoDate("2.1.2020"));
    }

    @Test
    void viewerPrefsUpdaterSetsLayoutModeOpenActionAndFlags() throws IOException {
        // Keys not in this map make getParam return null, as Map.get does for a missing key.
        Map<String, String> params = Map.of("pageLayout", "twoPageRight", "pageMode", "useOutlines", "initialPage", "2",
                "initialZoom", "fitWidth", "hideToolbar", "true", "duplex", "duplexFlipLongEdge", "readingDirection", "rtl");
        try (PDDocument doc = TestPdfs.doc("P1", "P2")) {
            // The anonymous subclass replaces getParam, so update reads every setting through this
            // map.
            new PdfViewerPrefsUpdater() {
                @Override
                public String getParam(String name) {
                    return params.get(name);
                }
            }.update(doc);
            assertEquals(PageLayout.TWO_PAGE_RIGHT, doc.getDocumentCatalog().getPageLayout());
            assertEquals(PageMode.USE_OUTLINES, doc.getDocumentCatalog().getPageMode());
            // initialPage counts from 1, so "2" gives page index 1, and fitWidth makes the open
            // action a fit-width destination.
            PDPageFitWidthDestination open = (PDPageFitWidthDestination) doc.getDocumentCatalog().getOpenAction();
            assertEquals(doc.getPage(1), open.getPage());
            PDViewerPreferences prefs = doc.getDocumentCatalog().getViewerPreferences();
            assertTrue(prefs.hideToolbar());
            assertEquals("DuplexFlipLongEdge", prefs.getDuplex());
            // rtl is stored as the PDF name R2L, and duplexFlipLongEdge as DuplexFlipLongEdge.
            assertEquals("R2L", prefs.getReadingDirection());

            new PdfViewerPrefsUpdater() {
                @Override
                public String getParam(String name) {
                    // Only remove is answered, with true, and that drops the whole viewer
                    // preferences dictionary.
                    return "remove".equals(name) ? "true" : null;
                }
            }.update(doc);
            assertNull(doc.getDocumentCatalog().getViewerPreferences());
        }
    }

    @Test
    void keepEncryptionReencryptsWithTheOriginalKey() throws IOException {
        // Runs the same checks once for a 128 bit and once for a 256 bit key.
        for (int keyLength : new int[] { 128, 256 }) {
            File in = new File(dir, "enc" + keyLength + ".pdf");
            try (PDDocument doc = TestPdfs.doc("Secret")) {
                // Owner and user passwords differ, so the test can tell which one opens the output
                // with owner rights.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
                policy.setEncryptionKeyLength(keyLength);
                doc.protect(policy);
                doc.save(in);
            }
            // capture opens the input with the user password; the returned object is later handed
            // a new document through apply.
            PdfKeepEncryption kept = PdfKeepEncryption.capture(in, "user");
            File out = new File(dir, "out" + keyLength + ".pdf");
            // A new document with other text receives the captured protection, so the output can
            // only contain Changed.
            try (PDDocument doc = TestPdfs.doc("Changed")) {
                kept.apply(doc);
                doc.save(out);
            }
            try (PDDocument doc = Loader.loadPDF(out, "user")) {
                assertTrue(doc.isEncrypted());
                assertEquals("Changed", TestPdfs.texts(doc));
            }
            try (PDDocument doc = Loader.loadPDF(out, "owner")) {
                // The owner password must still give owner permission on the new file.
                assertTrue(doc.getCurrentAccessPermission().isOwnerPermission());
            }
            // close() inside the lambda releases the document should loading succeed; the expected
            // outcome is an InvalidPasswordException.
            assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(out, "wrong").close());
        }
        // An unencrypted file, opened with no password, yields null.
        assertNull(PdfKeepEncryption.capture(TestPdfs.file(dir, "plain.pdf", "P1"), null));
    }
}
