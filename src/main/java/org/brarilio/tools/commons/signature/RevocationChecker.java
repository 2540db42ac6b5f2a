/*
 * Checks whether an X.509 certificate has been revoked and reports the result as a Gson JsonObject
 * with a status of good, revoked, unknown or unchecked, plus the source, a verified flag and
 * timestamps. check reads OCSP URLs from the certificate's authority information access extension
 * and tries each one, then falls back to CRL URLs from its distribution points; fromEmbedded
 * instead evaluates responses that are passed in. Both paths hand parsing to the static ocspAnswer
 * and crlAnswer, so the two paths apply the same verification and status rules. The instance holds
 * the timeout, the responder trust policy and the raw bytes last fetched, which evidence clears
 * before calling check and reads afterwards.
 */
package org.brarilio.tools.commons.signature;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class RevocationChecker {

    /**
     * Used for both the connect and the read timeout of each HTTP request, so one slow endpoint
     * can take up to twice this before check moves on.
     */
    private int timeoutMs = 15000;

    /** Decides whether an OCSP responder certificate that is not signed by the issuer may still be trusted. */
    public interface ResponderTrust {
        /**
         * Called only for an embedded certificate that has the OCSP signing key usage, shares the
         * issuer's organisation and has validly signed the answer. intermediates is every embedded
         * certificate that converted, the responder included, and producedAt falls back to the
         * current time when the answer has none.
         */
        boolean trusted(X509Certificate responder, List<X509Certificate> intermediates, Date producedAt);
    }

    /**
     * While this is null, ocspAnswer skips its third verification path, so a responder that the
     * issuer did not sign always leaves verified false.
     */
    private ResponderTrust responderTrust;

    /** The check result together with the raw revocation response that was fetched for it. */
    public static class Evidence {
        /**
         * The same object check returns, including its verified flag, which callers must read
         * themselves because unverified answers still carry a status.
         */
        public final JsonObject status;
        /**
         * Non-null only when status came from OCSP, and then it holds the bytes of the last OCSP
         * answer that parsed and matched this certificate.
         */
        public final byte[] ocsp;
        public final byte[] crl;

        Evidence(JsonObject status, byte[] ocsp, byte[] crl) {
            this.status = status;
            this.ocsp = ocsp;
            this.crl = crl;
        }
    }

    /**
     * Written by ocsp and crl only after their answer parsed, so bytes that failed parsing or
     * named another certificate are never kept here.
     */
    private byte[] lastOcsp;
    private byte[] lastCrl;

    /** Checks a certificate like check(...), but also returns the fetched revocation response. */
    public Evidence evidence(X509Certificate cert, X509Certificate issuer) {
        // Cleared so that bytes left from an earlier call cannot be returned for this certificate.
        lastOcsp = null;
        lastCrl = null;
        JsonObject o = check(cert, issuer);
        // With no source (nothing parsed), the empty string matches neither branch and both byte
        // arrays are null.
        String source = o.has("source") ? o.get("source").getAsString() : "";
        return new Evidence(o, "ocsp".equals(source) ? lastOcsp : null,
            "crl".equals(source) ? lastCrl : null);
    }

    /** Evaluates the given embedded OCSP responses and CRLs without network access. */
    public static JsonObject fromEmbedded(X509Certificate cert, X509Certificate issuer, List<byte[]> ocsps, List<byte[]> crls) {
        // Without a trust policy, only answers signed by the issuer or by a responder certificate
        // the issuer signed count as verified.
        return fromEmbedded(cert, issuer, ocsps, crls, null);
    }

    /**
     * Every OCSP response is tried before any CRL, and the first one about this certificate wins
     * even if its status is unknown or its signature did not verify. Entries that fail to parse or
     * name another certificate are skipped silently. A CRL is only matched by issuer name, and its
     * signature result appears only in the verified flag.
     */
    public static JsonObject fromEmbedded(X509Certificate cert, X509Certificate issuer, List<byte[]> ocsps, List<byte[]> crls, ResponderTrust trust) {
        JsonObject o = new JsonObject();
        for (byte[] raw : ocsps) {
            try {
                JsonObject a = new JsonObject();
                ocspAnswer(a, cert, issuer, raw, null, trust);
                a.addProperty("embedded", true);
                return a;
            } catch (Exception ignore) {
            }
        }
        for (byte[] raw : crls) {
            try {
                X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
                    .generateCRL(new ByteArrayInputStream(raw));
                if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) continue;
                crlAnswer(o, cert, issuer, crl, null);
                o.addProperty("embedded", true);
                return o;
            } catch (Exception ignore) {
            }
        }
        // Reached when both lists are empty or no entry yielded an answer.
        o.addProperty("status", "unchecked");
        o.addProperty("embedded", true);
        return o;
    }

    /**
     * A value of 0 means no timeout to HttpURLConnection, and a negative value makes the next
     * request throw IllegalArgumentException, which check records as that URL's error.
     */
    public RevocationChecker timeout(int ms) {
        this.timeoutMs = ms;
        return this;
    }

    public RevocationChecker responderTrust(ResponderTrust trust) {
        this.responderTrust = trust;
        return this;
    }

    /** Checks revocation of the certificate via OCSP (preferred), falling back to CRL. */
    public JsonObject check(X509Certificate cert, X509Certificate issuer) {
        // One object is shared by all attempts; an unknown OCSP answer leaves its properties in
        // place, and a later answer overwrites them key by key. Example: first OCSP URL answers
        // unknown, the second times out, no CRL URL exists, so the result is status unknown from
        // OCSP and carries no error property.
        JsonObject o = new JsonObject();
        List<String> errors = new ArrayList<String>();
        for (String url : ocspUrls(cert)) {
            try {
                ocsp(o, cert, issuer, url);
                // "unknown" means the responder does not know this certificate - try the next endpoint
                // (then CRL) instead of accepting it
                if (!"unknown".equals(o.get("status").getAsString())) return o;
            } catch (Exception e) {
                errors.add(url + ": " + e.getMessage());
            }
        }
        for (String url : crlUrls(cert)) {
            try {
                // The first CRL that downloads and parses ends the search, whether or not its
                // signature verified.
                crl(o, cert, issuer, url);
                return o;
            } catch (Exception e) {
                errors.add(url + ": " + e.getMessage());
            }
        }
        // Only when nothing was parsed: no usable URLs gives unchecked, while URLs that all failed
        // give unknown with each URL and its message joined by semicolons.
        if (!o.has("status")) {
            o.addProperty("status", errors.isEmpty() ? "unchecked" : "unknown");
            if (!errors.isEmpty()) o.addProperty("error", String.join("; ", errors));
        }
        return o;
    }

    private void ocsp(JsonObject o, X509Certificate cert, X509Certificate issuer, String url) throws Exception {
        // The responder identifies the certificate by SHA-1 hashes of the issuer's name and key
        // plus the serial number, which ocspAnswer later matches against.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
            new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
        // The request has neither a nonce extension nor a signature.
        OCSPReq req = new OCSPReqBuilder().addRequest(id).build();
        byte[] raw = post(url, req.getEncoded(), "application/ocsp-request");
        ocspAnswer(o, cert, issuer, raw, url, responderTrust);
        // Assigned only after ocspAnswer returned, so an exception leaves the previous value.
        lastOcsp = raw;
    }

    /**
     * Signature checks on JCA certificates use the provider named by PdfSignatureVerifier.BC.
     */
    private static ContentVerifierProvider verifier(X509Certificate cert) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider(PdfSignatureVerifier.BC).build(cert);
    }

    /**
     * Same provider as above, for the certificate holders embedded in an OCSP answer.
     */
    private static ContentVerifierProvider verifier(X509CertificateHolder cert) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider(PdfSignatureVerifier.BC).build(cert);
    }

    /**
     * Sets verified by three paths in order: the issuer signed the answer; an embedded certificate
     * signed by the issuer signed it and has OCSP signing usage and is valid at producedAt; or the
     * trust policy accepts a same-organisation responder. Throws before writing anything to o when
     * the answer is not successful or names no matching certificate.
     */
    private static void ocspAnswer(JsonObject o, X509Certificate cert, X509Certificate issuer, byte[] raw, String url, ResponderTrust trust) throws Exception {
        JcaX509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
        OCSPResp resp = new OCSPResp(raw);
        if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new IOException("OCSP answer status " + resp.getStatus());
        }
        // A failed cast or parse here propagates as an exception, which check records and
        // fromEmbedded skips.
        BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
        // verify the answer's signature against the issuer certificate, either directly or through an
        // embedded responder certificate signed by the issuer
        boolean verified = false;
        try {
            // An exception during the check counts the same as an invalid signature.
            verified = basic.isSignatureValid(verifier(issuer));
        } catch (Exception ignore) {
        }
        if (!verified) {
            for (X509CertificateHolder h : basic.getCerts()) {
                try {
                    if (h.isSignatureValid(verifier(issuer)) && basic.isSignatureValid(verifier(h))
                        && ocspSigner(new JcaX509CertificateConverter().getCertificate(h))
                        && h.isValidOn(basic.getProducedAt() != null ? basic.getProducedAt() : new Date())) {
                        verified = true;
                        break;
                    }
                } catch (Exception ignore) {
                }
            }
        }
        // otherwise accept an OCSP signing certificate of the issuer's organisation if the trust policy accepts it
        String trustedResponder = null;
        if (!verified && trust != null) {
            // Certificates that fail to convert are left out of the pool passed to the trust
            // policy.
            List<X509Certificate> pool = new ArrayList<X509Certificate>();
            for (X509CertificateHolder h : basic.getCerts()) {
                try {
                    pool.add(new JcaX509CertificateConverter().getCertificate(h));
                } catch (Exception ignore) {
                }
            }
            Date at = basic.getProducedAt() != null ? basic.getProducedAt() : new Date();
            for (X509Certificate r : pool) {
                try {
                    // Organisations are compared on the first O attribute, ignoring letter case
                    // and surrounding spaces.
                    if (!ocspSigner(r) || !sameOrganisation(r, issuer)) continue;
                    if (basic.isSignatureValid(verifier(r)) && trust.trusted(r, pool, at)) {
                        verified = true;
                        trustedResponder = PdfSignatureVerifier.commonName(r);
                        break;
                    }
                } catch (Exception ignore) {
                }
            }
        }
        // Only the first single response that matches both the serial number and the issuer hashes
        // is used; any others in the answer are ignored.
        for (SingleResp r : basic.getResponses()) {
            if (!r.getCertID().getSerialNumber().equals(cert.getSerialNumber())
                || !r.getCertID().matchesIssuer(issuerHolder, new JcaDigestCalculatorProviderBuilder().build())) continue;
            CertificateStatus st = r.getCertStatus();
            o.addProperty("source", "ocsp");
            if (url != null) o.addProperty("url", url);
            o.addProperty("verified", verified);
            if (trustedResponder != null) o.addProperty("trustedResponder", trustedResponder);
            if (basic.getProducedAt() != null) o.addProperty("answeredAt", iso(basic.getProducedAt()));
            // BouncyCastle represents a good status as null, hence the identity comparison; any
            // status that is neither good nor revoked is reported as unknown.
            if (st == CertificateStatus.GOOD) {
                o.addProperty("status", "good");
            } else if (st instanceof RevokedStatus) {
                o.addProperty("status", "revoked");
                o.addProperty("revokedAt", iso(((RevokedStatus) st).getRevocationTime()));
                if (((RevokedStatus) st).hasRevocationReason()) {
                    // The numeric reason code of the OCSP answer, e.g. 1 for key compromise, which
                    // matches the ordinal that crlAnswer reports.
                    o.addProperty("reason", ((RevokedStatus) st).getRevocationReason());
                }
            } else {
                o.addProperty("status", "unknown");
            }
            return;
        }
        throw new IOException("The OCSP answer is not about this certificate");
    }

    /**
     * True only if the extended key usage list contains the given OID; a missing extension or one
     * that fails to parse gives false.
     */
    private static boolean ocspSigner(X509Certificate c) {
        try {
            List<String> eku = c.getExtendedKeyUsage();
            return eku != null && eku.contains("1.3.6.1.5.5.7.3.9");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sameOrganisation(X509Certificate a, X509Certificate b) {
        String oa = organisation(a);
        // False when a has no organisation, and also when b has none, since equalsIgnoreCase(null)
        // is false.
        return oa != null && oa.equalsIgnoreCase(organisation(b));
    }

    private static String organisation(X509Certificate c) {
        RDN[] rdns = X500Name
            .getInstance(c.getSubjectX500Principal().getEncoded())
            .getRDNs(BCStyle.O);
        // Only the first O attribute, and within it only the first value, is used.
        return rdns.length == 0 ? null : IETFUtils
            .valueToString(rdns[0].getFirst().getValue()).trim();
    }

    private void crl(JsonObject o, X509Certificate cert, X509Certificate issuer, String url) throws Exception {
        byte[] bytes = get(url);
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(bytes));
        crlAnswer(o, cert, issuer, crl, url);
        lastCrl = bytes;
    }

    private static void crlAnswer(JsonObject o, X509Certificate cert, X509Certificate issuer, X509CRL crl, String url) {
        boolean verified = false;
        try {
            // Any failure, such as a signature made with another key, only leaves verified false;
            // the status is still reported.
            crl.verify(issuer.getPublicKey(), PdfSignatureVerifier.BC);
            verified = true;
        } catch (Exception ignore) {
        }
        o.addProperty("source", "crl");
        if (url != null) o.addProperty("url", url);
        o.addProperty("verified", verified);
        if (crl.getThisUpdate() != null) o.addProperty("answeredAt", iso(crl.getThisUpdate()));
        // No entry for this certificate means it is not listed, which is reported as good.
        X509CRLEntry entry = crl.getRevokedCertificate(cert);
        if (entry == null) {
            o.addProperty("status", "good");
        } else {
            o.addProperty("status", "revoked");
            o.addProperty("revokedAt", iso(entry.getRevocationDate()));
            // Ordinal of java.security.cert.CRLReason, whose order follows the standard codes, so
            // keyCompromise is 1 here as it is from OCSP.
            if (entry.getRevocationReason() != null) o.addProperty("reason", entry.getRevocationReason().ordinal());
        }
    }

    static List<String> ocspUrls(X509Certificate cert) {
        List<String> urls = new ArrayList<String>();
        try {
            // The extension comes back wrapped in a DER octet string, which has to be unwrapped
            // before the access descriptions can be parsed.
            byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (ext == null) return urls;
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets()));
            for (AccessDescription d : aia.getAccessDescriptions()) {
                // Only URI locations of OCSP access descriptions count; directory names and CA
                // issuer entries are skipped.
                if (AccessDescription.id_ad_ocsp.equals(d.getAccessMethod())
                    && d.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    urls.add(d.getAccessLocation().getName().toString());
                }
            }
        } catch (Exception ignore) {
        }
        // A parse error part way through still returns the URLs collected up to that point,
        // filtered to HTTP.
        return http(urls);
    }

    static List<String> crlUrls(X509Certificate cert) {
        List<String> urls = new ArrayList<String>();
        try {
            byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (ext == null) return urls;
            CRLDistPoint dp = CRLDistPoint.getInstance(
                ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets()));
            for (DistributionPoint p : dp.getDistributionPoints()) {
                DistributionPointName n = p.getDistributionPoint();
                // Distribution points given only by a relative name or by a CRL issuer have no
                // full name and are skipped.
                if (n == null || n.getType() != DistributionPointName.FULL_NAME) continue;
                for (GeneralName g : GeneralNames.getInstance(n.getName()).getNames()) {
                    if (g.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        urls.add(g.getName().toString());
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return http(urls);
    }

    private static List<String> http(List<String> urls) {
        List<String> r = new ArrayList<String>();
        for (String u : urls) {
            // The prefix test is case sensitive, so LDAP URLs and upper-case schemes are dropped.
            if (u.startsWith("http://") || u.startsWith("https://")) r.add(u);
        }
        return r;
    }

    /**
     * Protected so a subclass can replace the transport, for example to answer from stored
     * responses.
     */
    protected byte[] post(String url, byte[] body, String type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return read(c);
    }

    protected byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        return read(c);
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        // Any status outside 200-299 fails, e.g. 404 / 100 = 4 gives "HTTP 404".
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            // At most 20 MiB is read; a longer body is cut at that length.
            return in.readNBytes(20 * 1024 * 1024);
        }
    }

    private static String iso(Date d) {
        // A new formatter each call, because SimpleDateFormat instances are not thread-safe; the
        // zone is fixed to UTC so the literal Z suffix is correct.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
