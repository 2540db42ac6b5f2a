/*
 * Builds a list of the lists and one country list as XML in memory, signs each with an enveloped
 * XMLDSig, and hands them to EuTrustList through an overridden fetch that answers from a map
 * instead of downloading. lists() makes the keys and certificates with TestPki, builds both
 * documents with add and pointer, and signs them with signed; LocalTrustList records every URL
 * asked for. The first test checks that load follows the pointer to the country list and reports
 * one granted CA/QC service. It then passes that JSON to PdfSignatureVerifier and expects a signer
 * issued by the listed CA to be judged qualified. The second test edits the bytes of each signed
 * list and expects the country list to be refused, or load to fail on the edited LOTL.
 */
package org.brarilio.tools.commons.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.google.gson.JsonObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A list of the lists and one country list, signed in the test and served through fetch. */
class EuTrustListTest {

    /**
     * Every element made by add is created in this namespace with the tsl prefix.
     */
    private static final String NS = "http://uri.etsi.org/02231/v2#";
    /**
     * The .test URLs only serve as keys into LocalTrustList.docs; fetch never connects to them.
     */
    private static final String LOTL = "https://lotl.test/eu-lotl.xml";
    private static final String TL = "https://tl.test/xx.xml";

    /** Serves the given documents and records every URL asked for. */
    static class LocalTrustList extends EuTrustList {
        final Map<String, byte[]> docs;
        /**
         * Being a set, several requests for one URL count once, so tests can compare it with an
         * exact set of expected URLs.
         */
        final Set<String> asked = ConcurrentHashMap.newKeySet();

        LocalTrustList(Map<String, byte[]> docs) {
            this.docs = docs;
        }

        @Override
        protected byte[] fetch(String url) throws IOException {
            // The URL is recorded before the lookup, so a request for a document that is not
            // served still shows up in asked.
            asked.add(url);
            // An unknown URL fails with IOException, the same checked exception a failed download
            // would raise.
            if (!docs.containsKey(url)) {
                throw new IOException("not served here: " + url);
            }
            return docs.get(url);
        }
    }

    /**
     * Creates the element in NS, appends it as the last child of parent and returns it, so calls
     * nest: add(add(p, "A", null), "B", "x") builds p/A/B with the text x. A null text leaves the
     * element empty.
     */
    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(NS, "tsl:" + name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    /**
     * Writes one OtherTSLPointer: where the list lives, its signer certificate as Base64 DER, and
     * the list type (appended to the ETSI TSLType URI), territory and MIME type.
     */
    private static void pointer(Element pointers, String url, X509Certificate cert, String type, String territory) throws Exception {
        Element p = add(pointers, "OtherTSLPointer", null);
        add(p, "TSLLocation", url);
        Element id = add(add(p, "ServiceDigitalIdentities", null), "ServiceDigitalIdentity", null);
        add(add(id, "DigitalId", null), "X509Certificate", Base64.getEncoder().encodeToString(cert.getEncoded()));
        Element info = add(add(p, "AdditionalInformation", null), "OtherInformation", null);
        add(info, "TSLType", "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/" + type);
        add(info, "SchemeTerritory", territory);
        add(info, "MimeType", "application/vnd.etsi.tsl+xml");
    }

    // an enveloped XMLDSig over the whole document, as the last child of its root
    private static byte[] signed(Document doc, KeyPair keys) throws Exception {
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        // The empty URI references the whole document; the enveloped transform drops the Signature
        // element before digesting, so appending the signature to that same document does not
        // change the digest.
        Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
            List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            f.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null), List.of(ref));
        // Giving the document element as parent puts the Signature element in as the last child of
        // the root.
        f.newXMLSignature(si, null).sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transformer serialises the signed DOM, and these bytes are exactly what
        // fetch later serves.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static Document newList() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(NS, "tsl:TrustServiceStatusList");
        // the signer canonicalises declared namespaces only
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tsl", NS);
        doc.appendChild(root);
        return doc;
    }

    /**
     * Holds the fixture; caKeys is kept so a test can issue a signer certificate under the listed
     * CA.
     */
    static final class Lists {
        KeyPair caKeys;
        X509Certificate ca;
        byte[] lotl;
        byte[] tl;
    }

    // a LOTL pointing at itself and at country XX, whose list has one granted CA/QC service
    static Lists lists() throws Exception {
        Lists l = new Lists();
        KeyPair lotlKeys = TestPki.keys();
        KeyPair tlKeys = TestPki.keys();
        l.caKeys = TestPki.keys();
        // All three certificates are self-signed, and only the CA gets the CA extensions (last
        // argument true).
        X509Certificate lotlCert = TestPki.cert("CN=LOTL signer", lotlKeys.getPublic(), null, lotlKeys.getPrivate(), false);
        X509Certificate tlCert = TestPki.cert("CN=XX list signer", tlKeys.getPublic(), null, tlKeys.getPrivate(), false);
        l.ca = TestPki.cert("CN=Qualified CA,O=Test TSP,C=XX", l.caKeys.getPublic(), null, l.caKeys.getPrivate(), true);

        Document lotl = newList();
        Element si = add(lotl.getDocumentElement(), "SchemeInformation", null);
        add(si, "TSLSequenceNumber", "7");
        Element pointers = add(si, "PointersToOtherTSL", null);
        // The LOTL points at itself as the list of the lists for EU, and at the XX list with the
        // XX signer's certificate.
        pointer(pointers, LOTL, lotlCert, "EUlistofthelists", "EU");
        pointer(pointers, TL, tlCert, "EUgeneric", "XX");
        l.lotl = signed(lotl, lotlKeys);

        Document tl = newList();
        add(add(tl.getDocumentElement(), "SchemeInformation", null), "TSLSequenceNumber", "3");
        Element tsp = add(add(tl.getDocumentElement(), "TrustServiceProviderList", null), "TrustServiceProvider", null);
        Element tspName = add(add(add(tsp, "TSPInformation", null), "TSPName", null), "Name", "Test TSP");
        tspName.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
        Element info = add(add(add(tsp, "TSPServices", null), "TSPService", null), "ServiceInformation", null);
        add(info, "ServiceTypeIdentifier", "http://uri.etsi.org/TrstSvc/Svctype/CA/QC");
        add(add(info, "ServiceName", null), "Name", "Test qualified CA");
        add(add(add(info, "ServiceDigitalIdentity", null), "DigitalId", null), "X509Certificate",
            Base64.getEncoder().encodeToString(l.ca.getEncoded()));
        // The service is granted from the given starting time, which makes it the granted CA/QC
        // service the test later finds.
        add(info, "ServiceStatus", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted");
        add(info, "StatusStartingTime", "2016-06-30T22:00:00Z");
        l.tl = signed(tl, tlKeys);
        return l;
    }

    @Test
    void signedListLoadsAndMakesTheSignerQualified() throws Exception {
        Lists l = lists();
        LocalTrustList source = new LocalTrustList(Map.of(LOTL, l.lotl, TL, l.tl));
        JsonObject json = source.load(LOTL);
        // Set equality: TL being present shows the pointer was followed, and a repeated fetch of
        // LOTL would not change the set.
        assertEquals(Set.of(LOTL, TL), source.asked);
        // Two pointers but only one entry: the self-pointer of the list of the lists is not
        // counted as a country list.
        assertEquals(1, json.getAsJsonArray("lists").size());
        JsonObject country = json.getAsJsonArray("lists").get(0).getAsJsonObject();
        assertTrue(country.get("ok").getAsBoolean(), country.toString());
        assertEquals(1, json.getAsJsonArray("services").size());
        JsonObject svc = json.getAsJsonArray("services").get(0).getAsJsonObject();
        assertEquals("CA/QC", svc.get("type").getAsString());
        assertEquals("Test TSP", svc.get("tsp").getAsString());

        // a signer certificate with the QC compliance and QSCD statements, issued by the listed CA
        KeyPair keys = TestPki.keys();
        // The QC statements for compliance and for a qualified signature creation device are what
        // mark the signer certificate as qualified.
        DERSequence qc = new DERSequence(new QCStatement[] {new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
            new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)});
        X509Certificate signer = TestPki.cert("CN=Qualified Signer,C=XX", keys.getPublic(), l.ca, l.caKeys.getPrivate(), false,
            new Extension(Extension.qCStatements, false, qc.getEncoded()));
        byte[] pdf = TestPki.signedPdf(keys.getPrivate(), null, signer, l.ca);
        // With system roots off, trust can only come from the EU list JSON.
        JsonObject s = new PdfSignatureVerifier().useSystemRoots(false).useEuTrustList(json).verify(pdf)
            .getAsJsonArray("signatures").get(0).getAsJsonObject();
        assertTrue(s.get("trusted").getAsBoolean(), s.toString());
        assertTrue(s.getAsJsonObject("eu").get("qualified").getAsBoolean());
        assertEquals("signature", s.get("qualified").getAsString());
    }

    @Test
    void alteredListsAreRefused() throws Exception {
        Lists l = lists();
        // Replacing text inside the serialised, signed country list changes signed content, so its
        // signature no longer matches.
        byte[] tl = new String(l.tl, StandardCharsets.UTF_8).replace("Test qualified CA", "Other qualified CA").getBytes(StandardCharsets.UTF_8);
        JsonObject json = new LocalTrustList(Map.of(LOTL, l.lotl, TL, tl)).load(LOTL);
        assertFalse(json.getAsJsonArray("lists").get(0).getAsJsonObject().get("ok").getAsBoolean());
        // A refused list contributes no services.
        assertEquals(0, json.getAsJsonArray("services").size());

        // Rewriting the pointer breaks the LOTL signature and points at a URL that docs does not
        // serve; load must end with IOException instead of returning a result.
        byte[] lotl = new String(l.lotl, StandardCharsets.UTF_8).replace(TL, "https://tl.test/yy.xml").getBytes(StandardCharsets.UTF_8);
        assertThrows(IOException.class, () -> new LocalTrustList(Map.of(LOTL, lotl, TL, l.tl)).load(LOTL));
    }
}
