/*
 * Runs PdfSignatureVerifier end to end on PDFs made by TestPki: trust granted only by an added CA
 * file, a flipped byte inside the signed range, incremental updates after signing under plain and
 * certifying signatures, an OCSP answer placed in a DSS dictionary, and an intermediate fetched
 * through the leaf's caIssuers URL. The last test calls SignatureChanges directly on a rewritten
 * annotation appearance. The root CA and signer are made once in pki() and shared by all tests,
 * while files go to a fresh temporary directory per test. Each verify call returns JSON, and first
 * picks its first signature entry.
 */
package org.brarilio.tools.commons.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSignatureVerifierTest {

    /**
     * Set once by pki() before any test runs, and only read afterwards.
     */
    static KeyPair caKeys;
    static KeyPair signerKeys;
    static X509Certificate ca;
    static X509Certificate signer;

    /**
     * JUnit injects a new empty directory for each test method, so tests can reuse the file name
     * ca.cer.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void pki() throws Exception {
        caKeys = TestPki.keys();
        signerKeys = TestPki.keys();
        ca = TestPki.cert("CN=Test Root CA,O=Test", caKeys.getPublic(), null, caKeys.getPrivate(), true);
        signer = TestPki.cert("CN=Test Signer,O=Test", signerKeys.getPublic(), ca, caKeys.getPrivate(), false);
    }

    /**
     * Assumes at least one signature; get(0) throws on an empty array.
     */
    private static JsonObject first(JsonObject result) {
        return result.getAsJsonArray("signatures").get(0).getAsJsonObject();
    }

    @Test
    void signatureIsIntactAndTrustedOnlyWithItsCa() throws Exception {
        File pdf = dir.resolve("signed.pdf").toFile();
        Files.write(pdf.toPath(), TestPki.signedPdf(signerKeys.getPrivate(), null, signer, ca));
        File caFile = dir.resolve("ca.cer").toFile();
        Files.write(caFile.toPath(), ca.getEncoded());

        // System roots are off and only the test root is added, so trust can only come from that
        // CA; the chain of 2 is signer plus root.
        JsonObject s = first(new PdfSignatureVerifier().useSystemRoots(false).addTrustedCertificates(caFile).verify(pdf));
        assertTrue(s.get("intact").getAsBoolean());
        assertTrue(s.get("trusted").getAsBoolean());
        assertEquals("Test Root CA", s.get("trustedBy").getAsString());
        assertEquals("Test Signer", s.get("signerName").getAsString());
        assertTrue(s.get("coversWholeFile").getAsBoolean());
        assertEquals("none", s.get("changesVerdict").getAsString());
        assertEquals(2, s.getAsJsonArray("chain").size());

        // A default verifier does not know the test root, so the same signature is intact but
        // untrusted: integrity and trust are reported separately.
        JsonObject u = first(new PdfSignatureVerifier().verify(pdf));
        assertTrue(u.get("intact").getAsBoolean());
        assertFalse(u.get("trusted").getAsBoolean());
        assertEquals("untrusted", u.get("trustProblem").getAsString());
    }

    @Test
    void alteredSignedByteIsReportedBroken() throws Exception {
        byte[] pdf = TestPki.signedPdf(signerKeys.getPrivate(), null, signer, ca);
        // the binary comment on the header's second line: inside the first byte range, ignored by parsers
        pdf[10] ^= 1;
        JsonObject s = first(new PdfSignatureVerifier().useSystemRoots(false).verify(pdf));
        assertFalse(s.get("intact").getAsBoolean());
        // The mismatch must be reported as a failed check, not as something left unchecked.
        assertFalse(s.has("unchecked"), s.toString());
    }

    // a text annotation appended as an incremental update
    private static byte[] withAnnotation(byte[] pdf) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDPage page = doc.getPage(0);
            List<PDAnnotation> annots = page.getAnnotations();
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(50, 50, 20, 20));
            note.setContents("added after signing");
            annots.add(note);
            page.setAnnotations(annots);
            // Without this flag an incremental save would not write the changed page dictionary,
            // and the annotation would be lost.
            page.getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(out);
        }
        return out.toByteArray();
    }

    @Test
    void laterAnnotationIsAllowedUnlessCertificationForbidsIt() throws Exception {
        JsonObject plain = new PdfSignatureVerifier().useSystemRoots(false)
            .verify(withAnnotation(TestPki.signedPdf(signerKeys.getPrivate(), null, signer, ca)));
        JsonObject s = first(plain);
        // The appended revision lies outside the signed byte range, so the signature no longer
        // covers the whole file.
        assertFalse(s.get("coversWholeFile").getAsBoolean());
        assertEquals(1, s.getAsJsonObject("changes").getAsJsonArray("annotationsAdded").size(), s.toString());
        assertEquals("allowed", s.get("changesVerdict").getAsString());
        // Three revisions: the unsigned first save in signedPdf, the signing update, and the
        // annotation update.
        assertEquals(3, plain.get("revisions").getAsInt());

        JsonObject certified = new PdfSignatureVerifier().useSystemRoots(false)
            .verify(withAnnotation(TestPki.signedPdf(signerKeys.getPrivate(), 2, signer, ca)));
        JsonObject c = first(certified);
        assertEquals(2, certified.getAsJsonObject("certification").get("permission").getAsInt());
        assertEquals("certification", c.get("kind").getAsString());
        assertEquals("notAllowed", c.get("changesVerdict").getAsString());
        // The violations array must contain exactly the one entry annotations.
        assertEquals("[\"annotations\"]", c.getAsJsonArray("violations").toString());
    }

    @Test
    void embeddedOcspAnswerGivesTheRevocationStatus() throws Exception {
        byte[] signed = TestPki.signedPdf(signerKeys.getPrivate(), null, signer, ca);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(signed)) {
            // The OCSP answer says GOOD for the signer and is signed by the CA, written into a new
            // stream of the same document.
            COSStream ocsp = doc.getDocument().createCOSStream();
            try (OutputStream o = ocsp.createOutputStream()) {
                o.write(TestPki.ocsp(signer, ca, caKeys.getPrivate(), CertificateStatus.GOOD));
            }
            COSArray ocsps = new COSArray();
            ocsps.add(ocsp);
            COSDictionary dss = new COSDictionary();
            dss.setItem(COSName.getPDFName("OCSPs"), ocsps);
            // A DSS dictionary in the catalog, holding the OCSPs array, is where the verifier
            // looks for embedded revocation data.
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName("DSS"), dss);
            // The catalog has to be marked as changed, or the incremental save would not write the
            // DSS entry.
            doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(out);
        }
        File caFile = dir.resolve("ca.cer").toFile();
        Files.write(caFile.toPath(), ca.getEncoded());
        JsonObject result = new PdfSignatureVerifier().useSystemRoots(false).addTrustedCertificates(caFile).verify(out.toByteArray());
        assertTrue(result.get("dss").getAsBoolean());
        JsonObject s = first(result);
        JsonObject rev = s.getAsJsonArray("embeddedRevocation").get(0).getAsJsonObject();
        assertEquals("good", rev.get("status").getAsString());
        assertEquals("ocsp", rev.get("source").getAsString());
        assertTrue(rev.get("verified").getAsBoolean());
        // An added DSS is recorded as validation data, and that kind of change still leaves the
        // verdict allowed.
        assertTrue(s.getAsJsonObject("changes").get("validationData").getAsBoolean());
        assertEquals("allowed", s.get("changesVerdict").getAsString());
    }

    @Test
    void missingIntermediateIsFetchedFromTheIssuersUrl() throws Exception {
        KeyPair subKeys = TestPki.keys();
        KeyPair leafKeys = TestPki.keys();
        X509Certificate sub = TestPki.cert("CN=Test Sub CA,O=Test", subKeys.getPublic(), ca, caKeys.getPrivate(), true);
        String url = "http://ca.test/sub.cer";
        AuthorityInformationAccess aia = new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_caIssuers,
            new GeneralName(GeneralName.uniformResourceIdentifier, url)));
        // The leaf is issued by the sub CA and names the sub CA's URL in a caIssuers access
        // description.
        X509Certificate leaf = TestPki.cert("CN=Leaf,O=Test", leafKeys.getPublic(), sub, subKeys.getPrivate(), false,
            new Extension(Extension.authorityInfoAccess, false, aia.getEncoded()));
        // the signature carries the leaf alone
        byte[] pdf = TestPki.signedPdf(leafKeys.getPrivate(), null, leaf);
        File caFile = dir.resolve("ca.cer").toFile();
        Files.write(caFile.toPath(), ca.getEncoded());

        // Without fetching, the chain cannot get from the leaf to the trusted root, so the
        // signature is untrusted.
        assertFalse(first(new PdfSignatureVerifier().useSystemRoots(false).addTrustedCertificates(caFile).verify(pdf))
            .get("trusted").getAsBoolean());
        byte[] subDer = sub.getEncoded();
        List<String> asked = new ArrayList<>();
        JsonObject s = first(new PdfSignatureVerifier().useSystemRoots(false).addTrustedCertificates(caFile)
            .fetchMissingIssuers(u -> {
                asked.add(u);
                return subDer;
            }, 2).verify(pdf));
        // Exactly one fetch, for the URL from the leaf's extension.
        assertEquals(List.of(url), asked);
        assertTrue(s.get("trusted").getAsBoolean(), s.toString());
        // Chain index 1 is the link between leaf and root, and it records the URL it came from.
        JsonObject link = s.getAsJsonArray("chain").get(1).getAsJsonObject();
        assertEquals("Test Sub CA", link.get("name").getAsString());
        assertEquals(url, link.get("fetchedFrom").getAsString());
    }

    @Test
    void rewrittenAppearanceOfAnAnnotationIsAChange() throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // Builds an unsigned one-page PDF whose annotation has a normal appearance form painting a
        // blue 20 by 20 square.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(50, 50, 20, 20));
            COSStream look = doc.getDocument().createCOSStream();
            try (OutputStream os = look.createOutputStream()) {
                os.write("0 0 1 rg 0 0 20 20 re f".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
            look.setItem(COSName.TYPE, COSName.XOBJECT);
            look.setItem(COSName.SUBTYPE, COSName.FORM);
            look.setItem(COSName.BBOX, new PDRectangle(20, 20).getCOSArray());
            COSDictionary ap = new COSDictionary();
            ap.setItem(COSName.N, look);
            note.getCOSObject().setItem(COSName.AP, ap);
            page.setAnnotations(List.of(note));
            doc.save(signed);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the appearance stream is rewritten, to a red square; the annotation dictionary
        // stays as it was.
        try (PDDocument doc = Loader.loadPDF(signed.toByteArray())) {
            COSDictionary ap = (COSDictionary) doc.getPage(0).getAnnotations().get(0).getCOSObject().getDictionaryObject(COSName.AP);
            COSStream look = (COSStream) ap.getDictionaryObject(COSName.N);
            try (OutputStream os = look.createOutputStream()) {
                os.write("1 0 0 rg 0 0 20 20 re f".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
            // Marks the stream so the incremental save writes it again after the first save's
            // bytes.
            look.setNeedToBeUpdated(true);
            doc.saveIncremental(out);
        }
        byte[] file = out.toByteArray();
        try (PDDocument whole = Loader.loadPDF(file)) {
            // signed.size() is the length of the first save, the point where the appended revision
            // begins.
            SignatureChanges.Result r = SignatureChanges.analyse(file, signed.size(), whole);
            // Changing only the appearance stream must still count as one changed annotation.
            assertEquals(1, r.annotationsChanged.size(), r.toJson().toString());
            assertTrue(r.annotations());
        }
    }
}
