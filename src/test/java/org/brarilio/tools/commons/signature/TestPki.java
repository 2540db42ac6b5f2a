/*
 * Makes all the made-up cryptographic material for the signature tests: P-256 EC key pairs,
 * certificates signed with SHA256withECDSA, one-page PDFs with a detached CMS signature, OCSP
 * responses and CRLs. Each item is signed with the key passed in, so a verifier can check it
 * against the matching certificate. The only state is the serial counter, which every cert call
 * advances.
 */
package org.brarilio.tools.commons.signature;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Made-up keys, certificates, signed PDFs, OCSP answers and CRLs for the signature tests. */
final class TestPki {

    /**
     * Seeded from the clock and advanced atomically, so each certificate gets a new serial; OCSP
     * and CRL entries name certificates by serial, so a shared serial would mix them up.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestPki() {
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /**
     * One algorithm for all signing, matching the EC keys from keys().
     */
    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /** A certificate for dn; self-signed when issuer is null (issuerKey is then the subject's own key). */
    static X509Certificate cert(String dn, PublicKey pub, X509Certificate issuer, PrivateKey issuerKey, boolean ca,
        Extension... extensions) throws Exception {
        // For an issued certificate the issuer name is taken from the issuer's encoded subject,
        // not rebuilt from a string, so it stays byte-equal to that subject.
        X500Name issuerName = issuer == null ? new X500Name(dn) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        // Valid from one day (86,400,000 ms) before now to 365 days after; 365 * 86_400_000L is a
        // long multiplication, so it does not overflow int.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
            new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), new X500Name(dn), pub);
        if (ca) {
            // CA certificates get a critical basic constraints entry marking them as a CA, and key
            // usage for signing certificates and CRLs; other certificates get no key usage.
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        for (Extension e : extensions) {
            b.addExtension(e);
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey)));
    }

    /**
     * A one-page PDF signed with a detached CMS that carries the given certificates, the signer's
     * first; with docMdp it is a certifying signature with that DocMDP permission.
     */
    static byte[] signedPdf(PrivateKey key, Integer docMdp, X509Certificate... certs) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The unsigned page is saved first and then reloaded for signing, so the result has two
        // revisions: this save and the signing update.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(plain);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(plain.toByteArray())) {
            PDSignature sig = new PDSignature();
            sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            sig.setName("Test Signer");
            sig.setSignDate(Calendar.getInstance());
            // A DocMDP transform reference in the signature plus the Perms entry in the catalog
            // pointing at that signature is what makes it a certifying signature.
            if (docMdp != null) {
                COSDictionary params = new COSDictionary();
                params.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
                params.setInt(COSName.P, docMdp);
                params.setName(COSName.V, "1.2");
                COSDictionary ref = new COSDictionary();
                ref.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
                ref.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP"));
                ref.setItem(COSName.getPDFName("TransformParams"), params);
                COSArray refs = new COSArray();
                refs.add(ref);
                sig.getCOSObject().setItem(COSName.getPDFName("Reference"), refs);
                COSDictionary perms = new COSDictionary();
                perms.setItem(COSName.getPDFName("DocMDP"), sig);
                doc.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
            }
            // PDFBox passes the bytes of the signed ranges; the CMS is detached (false), its
            // signer is certs[0], and every cert is stored in it, so certs must not be empty.
            doc.addSignature(sig, content -> {
                try {
                    CMSSignedDataGenerator g = new CMSSignedDataGenerator();
                    g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                        .build(signer(key), certs[0]));
                    g.addCertificates(new JcaCertStore(List.of(certs)));
                    return g.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                } catch (Exception e) {
                    // The callback may only throw IOException, so other exceptions are wrapped.
                    throw new java.io.IOException(e);
                }
            });
            // The incremental save is what runs the callback and writes the signature after the
            // first revision.
            doc.saveIncremental(out);
        }
        return out.toByteArray();
    }

    /** A successful OCSP answer about cert, signed by its CA. */
    static byte[] ocsp(X509Certificate cert, X509Certificate ca, PrivateKey caKey, CertificateStatus status) throws Exception {
        // The request ID is built from SHA-1 hashes of the CA's name and key together with the
        // certificate's serial.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
            new JcaX509CertificateHolder(ca), cert.getSerialNumber());
        // The responder is named by the CA's subject, and the answer is signed with the CA key,
        // carries no certificates and is produced now.
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded())));
        b.addResponse(id, status);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(signer(caKey), null, new Date())).getEncoded();
    }

    /** A CRL of ca that lists the serial as revoked for key compromise. */
    static byte[] crl(X509Certificate ca, PrivateKey caKey, BigInteger revoked) throws Exception {
        Date now = new Date();
        // Issued now with a next update one day later, and exactly one entry.
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), now);
        b.setNextUpdate(new Date(now.getTime() + 86_400_000L));
        b.addCRLEntry(revoked, now, CRLReason.keyCompromise);
        return b.build(signer(caKey)).getEncoded();
    }
}
