/*
 * Checks RevocationChecker against OCSP and CRL answers from an HTTP server on loopback, and
 * against CRLs passed in as embedded data. start() binds the server to a free port before making
 * the certificate, so the certificate's OCSP URL and CRL distribution point can name that port.
 * The handlers build each answer when a request arrives, from the static fields, and each OCSP
 * test sets ocspStatus first. The served CRL always lists the certificate as revoked, so it
 * settles the status whenever OCSP does not.
 */
package org.brarilio.tools.commons.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OCSP and CRL answers come from an HTTP server on 127.0.0.1 that the test starts. */
class RevocationCheckerTest {

    static HttpServer server;
    static KeyPair caKeys;
    static X509Certificate ca;
    static X509Certificate cert;
    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile to
     * make the new status visible there.
     */
    static volatile CertificateStatus ocspStatus;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handlers read cert, ca and caKeys only when a request comes, so assigning those
        // fields after start is fine as long as no request comes earlier.
        server.createContext("/ocsp", x -> answer(x, () -> TestPki.ocsp(cert, ca, caKeys.getPrivate(), ocspStatus)));
        server.createContext("/crl", x -> answer(x, () -> TestPki.crl(ca, caKeys.getPrivate(), cert.getSerialNumber())));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        caKeys = TestPki.keys();
        KeyPair keys = TestPki.keys();
        ca = TestPki.cert("CN=Test CA,O=Test", caKeys.getPublic(), null, caKeys.getPrivate(), true);
        AuthorityInformationAccess aia = new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_ocsp,
            new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")));
        CRLDistPoint dp = new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(
            new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + "/crl"))), null, null)});
        cert = TestPki.cert("CN=Revoked Signer,O=Test", keys.getPublic(), ca, caKeys.getPrivate(), false,
            new Extension(Extension.authorityInfoAccess, false, aia.getEncoded()),
            new Extension(Extension.cRLDistributionPoints, false, dp.getEncoded()));
    }

    interface Body {
        byte[] get() throws Exception;
    }

    /**
     * Reads the request fully, sends 200 with the body length and the bytes, and closes the
     * exchange through try-with-resources; if building the body fails, it answers 500 with no
     * body.
     */
    private static void answer(HttpExchange x, Body body) throws java.io.IOException {
        try (x) {
            x.getRequestBody().readAllBytes();
            byte[] b = body.get();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            x.sendResponseHeaders(500, -1);
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void ocspRevokedAnswerGivesRevoked() {
        // Revoked as of now for key compromise; the test expects that reason code back.
        ocspStatus = new RevokedStatus(new Date(), CRLReason.keyCompromise);
        JsonObject o = new RevocationChecker().timeout(5000).check(cert, ca);
        assertEquals("revoked", o.get("status").getAsString(), o.toString());
        assertEquals("ocsp", o.get("source").getAsString());
        assertTrue(o.get("verified").getAsBoolean());
        assertEquals(CRLReason.keyCompromise, o.get("reason").getAsInt());
        // The reported URL is the OCSP address from the certificate.
        assertTrue(o.get("url").getAsString().startsWith("http://127.0.0.1:"));
    }

    @Test
    void unknownOcspAnswerFallsBackToTheCrl() {
        ocspStatus = new UnknownStatus();
        // evidence returns the raw answers along with the status; an unknown OCSP answer leaves
        // ocsp null, and the CRL that decided is kept.
        RevocationChecker.Evidence e = new RevocationChecker().timeout(5000).evidence(cert, ca);
        assertEquals("revoked", e.status.get("status").getAsString(), e.status.toString());
        assertEquals("crl", e.status.get("source").getAsString());
        assertTrue(e.status.get("verified").getAsBoolean());
        assertEquals(CRLReason.keyCompromise, e.status.get("reason").getAsInt());
        assertNotNull(e.crl);
        assertNull(e.ocsp);
    }

    @Test
    void embeddedCrlCountsOnlyFromTheCertificatesIssuer() throws Exception {
        KeyPair otherKeys = TestPki.keys();
        X509Certificate other = TestPki.cert("CN=Other CA,O=Test", otherKeys.getPublic(), null, otherKeys.getPrivate(), true);
        byte[] foreign = TestPki.crl(other, otherKeys.getPrivate(), cert.getSerialNumber());
        // The foreign CRL lists the same serial but is issued by an unrelated CA, so on its own it
        // must not settle the status.
        assertEquals("unchecked", RevocationChecker.fromEmbedded(cert, ca, List.of(), List.of(foreign)).get("status").getAsString());
        byte[] own = TestPki.crl(ca, caKeys.getPrivate(), cert.getSerialNumber());
        // Adding the issuer's own CRL after the foreign one gives revoked, so the foreign entry is
        // skipped rather than ending the search.
        JsonObject o = RevocationChecker.fromEmbedded(cert, ca, List.of(), List.of(foreign, own));
        assertEquals("revoked", o.get("status").getAsString());
        assertTrue(o.get("embedded").getAsBoolean());
    }
}
