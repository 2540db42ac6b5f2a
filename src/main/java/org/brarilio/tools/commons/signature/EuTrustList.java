package org.brarilio.tools.commons.signature;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The EU list of trusted lists (LOTL): loads the pointers (URLs and signing certificates) from the signed
 * EUlistofthelists document, checks its signature, then loads every member country's signed trusted list
 * and distills it to what a validator needs - certificates of qualified certificate (CA/QC) and qualified
 * time stamp (TSA/QTST) services with their current status and full status history. Only data from
 * verified documents is kept, no XSD validation, the signature check uses JDK javax.xml.crypto (no
 * additional library).
 *
 * Usage:
 * JsonObject json = new EuTrustList().timeout(60000).load();
 */
public class EuTrustList {

    /** Default entry point of the list of the lists */
    public static final String LOTL_URL = "https://ec.europa.eu/tools/lotl/eu-lotl.xml";

    private static final String TSL_XML = "application/vnd.etsi.tsl+xml";
    private static final String LOTL_TYPE = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists";
    private static final String SVC_TYPE = "http://uri.etsi.org/TrstSvc/Svctype/";
    private static final String SVC_STATUS = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/";
    private static final String ADDITIONAL = "http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/";

    /** Status values meaning a qualified or an accredited service */
    public static final Set<String> QUALIFIED_STATUS = Set.of(
            "granted", "undersupervision", "supervisionincessation", "accredited");

    private int timeoutMs = 20_000;
    /**
     * 30 << 20 is 30 MiB, or 31457280 bytes, the largest document accepted.
     */
    private int maxBytes = 30 << 20;

    /**
     * @param milliseconds network connect/read timeout for every document
     * @return this
     */
    public EuTrustList timeout(int milliseconds) {
        timeoutMs = milliseconds;
        return this;
    }

    /** Fetch one document - HTTP status, size limit and all must be right */
    protected byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(true);
        // Any status outside 200-299 fails, so an error page is never parsed as a list.
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            // Reading one byte past the limit tells a document of exactly maxBytes apart from a
            // larger one without reading the rest of the stream.
            byte[] b = in.readNBytes(maxBytes + 1);
            if (b.length > maxBytes) {
                throw new IOException("Too big");
            }
            return b;
        }
    }

    /** Load from {@link #LOTL_URL} */
    public JsonObject load() throws IOException {
        return load(LOTL_URL);
    }

    /**
     * Load the whole LOTL. Every country is independent of the others - one country's list failing to
     * load or to verify is recorded in its own entry and never breaks another country. Only the signed
     * list of the lists itself is needed before anything, and a list of the lists naming no certificate
     * of itself (or a badly signed one) has no trust to offer, so that is the one failure that aborts.
     *
     * @param lotlUrl entry point
     * @return JSON: loadedAt, lotl (url, sequence, issued, nextUpdate), lists[] (country, url, ok, services, error), services[]
     */
    public JsonObject load(String lotlUrl) throws IOException {
        Document lotl = parse(fetch(lotlUrl));
        List<Pointer> pointers = pointers(lotl);
        Pointer self = null;
        // When several pointers match, the last one wins.
        for (Pointer p : pointers) {
            if (LOTL_TYPE.equals(p.type) && TSL_XML.equals(p.mime)) {
                self = p;
            }
        }
        if (self == null) {
            throw new IOException("The list of the lists names no certificate for itself");
        }
        // The LOTL is checked only against certificates it names for itself, so nothing is
        // published from it unless that check passes.
        if (!verify(lotl, self.certs)) {
            throw new IOException("The signature of the list of the lists doesn't check");
        }

        JsonObject result = new JsonObject();
        result.addProperty("loadedAt", iso(new Date()));
        JsonObject lo = new JsonObject();
        lo.addProperty("url", lotlUrl);
        info(lotl, lo);
        result.add("lotl", lo);

        JsonArray lists = new JsonArray();
        JsonArray services = new JsonArray();
        // Up to six countries are fetched at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Pointer> countries = new ArrayList<>();
            List<Future<JsonObject[]>> jobs = new ArrayList<>();
            for (Pointer p : pointers) {
                // The LOTL's own pointer and any non-XML pointers are skipped, so only country
                // lists are loaded.
                if (p == self || LOTL_TYPE.equals(p.type) || !TSL_XML.equals(p.mime)) {
                    continue;
                }
                // countries and jobs are filled together, so index n of one matches index n of the
                // other in the result loop.
                countries.add(p);
                jobs.add(pool.submit(() -> country(p)));
            }
            for (int n = 0; n < jobs.size(); n++) {
                JsonObject[] r;
                try {
                    r = jobs.get(n).get();
                } catch (Exception e) {
                    // A job that threw is skipped, so that country gets no entry in lists.
                    continue;
                }
                // A failed country gets one more try
                if (!r[0].get("ok").getAsBoolean()) {
                    // The second attempt runs on this thread, one country after another.
                    r = country(countries.get(n));
                }
                lists.add(r[0]);
                // Index 0 is the country entry, so its services start at 1.
                for (int i = 1; i < r.length; i++) {
                    services.add(r[i]);
                }
            }
        } finally {
            // shutdownNow is in finally so pool threads never outlive this call, even when an
            // exception escapes.
            pool.shutdownNow();
        }
        result.add("lists", lists);
        result.add("services", services);
        return result;
    }

    /** One country's list: index [0] is its index entry, the rest the services it offers */
    private JsonObject[] country(Pointer p) {
        JsonObject entry = new JsonObject();
        entry.addProperty("country", p.territory);
        entry.addProperty("url", p.location);
        List<JsonObject> out = new ArrayList<>();
        out.add(entry);
        try {
            Document doc = parse(fetch(p.location));
            // Each country list is checked against the certificates its LOTL pointer names, so the
            // trust chain leads back to the verified LOTL.
            if (!verify(doc, p.certs)) {
                throw new IOException("The signature doesn't check");
            }
            info(doc, entry);
            for (Element tsp : children(doc.getDocumentElement(), "TrustServiceProviderList", "TrustServiceProvider")) {
                String tspName = name(first(tsp, "TSPInformation", "TSPName"));
                for (Element svc : children(tsp, "TSPServices", "TSPService")) {
                    JsonObject s = service(svc, p.territory, tspName);
                    if (s != null) {
                        out.add(s);
                    }
                }
            }
            entry.addProperty("ok", true);
            // The count leaves out index 0, the country entry.
            entry.addProperty("services", out.size() - 1);
        } catch (Exception e) {
            entry.addProperty("ok", false);
            entry.addProperty("error", String.valueOf(e.getMessage()));
            // On failure every service collected so far is dropped, so a list that did not verify
            // never adds services.
            out.subList(1, out.size()).clear();
        }
        return out.toArray(new JsonObject[0]);
    }

    /** A CA/QC or TSA/QTST service with at least one certificate, else null */
    private static JsonObject service(Element svc, String country, String tsp) {
        Element info = first(svc, "ServiceInformation");
        if (info == null) {
            return null;
        }
        String type = text(first(info, "ServiceTypeIdentifier"));
        // The type must be a full ETSI service type URI, and only its suffix is kept.
        if (!type.startsWith(SVC_TYPE)) {
            return null;
        }
        type = type.substring(SVC_TYPE.length());
        if (!"CA/QC".equals(type) && !"TSA/QTST".equals(type)) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("country", country);
        o.addProperty("tsp", tsp);
        o.addProperty("name", name(first(info, "ServiceName")));
        o.addProperty("type", type);
        Set<String> purposes = new LinkedHashSet<>();
        for (Element ext : children(info, "ServiceInformationExtensions", "Extension")) {
            // The URI elements may sit at any depth inside an extension. The LinkedHashSet keeps
            // each purpose once, in the order first seen.
            for (Element uri : descendants(ext, "URI")) {
                String u = text(uri);
                if (u.equals(ADDITIONAL + "ForeSignatures")) purposes.add("esig");
                if (u.equals(ADDITIONAL + "ForeSeals")) purposes.add("eseal");
                if (u.equals(ADDITIONAL + "ForWebSiteAuthentication")) purposes.add("wsa");
            }
        }
        JsonArray pur = new JsonArray();
        purposes.forEach(pur::add);
        o.add("for", pur);

        JsonArray history = new JsonArray();
        // The current status comes first, then the history instances in document order.
        history.add(status(info));
        for (Element h : children(svc, "ServiceHistory", "ServiceHistoryInstance")) {
            history.add(status(h));
        }
        o.add("history", history);
        JsonArray certs = new JsonArray();
        for (Element id : children(info, "ServiceDigitalIdentity", "DigitalId")) {
            Element c = first(id, "X509Certificate");
            if (c != null) {
                // Whitespace is removed so each certificate is a single-line Base64 string.
                certs.add(text(c).replaceAll("\\s+", ""));
            }
        }
        // A service with no certificate gives a validator nothing to match, so it is dropped.
        if (certs.size() == 0) {
            return null;
        }
        o.add("certificates", certs);
        return o;
    }

    private static JsonObject status(Element e) {
        JsonObject o = new JsonObject();
        String s = text(first(e, "ServiceStatus"));
        // A status outside the ETSI prefix is kept unchanged.
        o.addProperty("status", s.startsWith(SVC_STATUS) ? s.substring(SVC_STATUS.length()) : s);
        // The start time is normalised to UTC when it parses, and kept as written otherwise.
        o.addProperty("from", utc(text(first(e, "StatusStartingTime"))));
        return o;
    }

    private static void info(Document doc, JsonObject o) {
        Element si = first(doc.getDocumentElement(), "SchemeInformation");
        // When SchemeInformation is missing, the three fields are left out rather than written as
        // empty strings.
        if (si == null) {
            return;
        }
        o.addProperty("sequence", text(first(si, "TSLSequenceNumber")));
        o.addProperty("issued", text(first(si, "ListIssueDateTime")));
        o.addProperty("nextUpdate", text(first(si, "NextUpdate", "dateTime")));
    }

    /** A list of the lists entry */
    static class Pointer {
        String location;
        String type;
        String territory;
        String mime;
        List<X509Certificate> certs = new ArrayList<>();
    }

    private static List<Pointer> pointers(Document lotl) throws IOException {
        List<Pointer> list = new ArrayList<>();
        // When SchemeInformation is missing, children() returns an empty list, so no pointers are
        // found.
        Element si = first(lotl.getDocumentElement(), "SchemeInformation");
        for (Element p : children(si, "PointersToOtherTSL", "OtherTSLPointer")) {
            Pointer ptr = new Pointer();
            ptr.location = text(first(p, "TSLLocation")).trim();
            for (Element oi : children(p, "AdditionalInformation", "OtherInformation")) {
                Element t = first(oi, "TSLType");
                if (t != null) ptr.type = text(t).trim();
                Element terr = first(oi, "SchemeTerritory");
                if (terr != null) ptr.territory = text(terr).trim();
                // MimeType is matched by local name among direct children, whatever its namespace
                // prefix.
                for (Node n = oi.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "MimeType".equals(n.getLocalName())) {
                        ptr.mime = text((Element) n).trim();
                    }
                }
            }
            for (Element id : children(p, "ServiceDigitalIdentities", "ServiceDigitalIdentity")) {
                for (Element d : children(id, "DigitalId")) {
                    Element c = first(d, "X509Certificate");
                    if (c == null) {
                        continue;
                    }
                    try {
                        // Base64.getMimeDecoder ignores line breaks and other non-alphabet
                        // characters in the embedded certificate.
                        ptr.certs.add((X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(c)))));
                    } catch (Exception ignored) {
                        // a broken pointer certificate - other pointers may still check out
                    }
                }
            }
            // Pointers with no location are dropped, since there is nothing to fetch.
            if (!ptr.location.isEmpty()) {
                list.add(ptr);
            }
        }
        return list;
    }

    /** Is any of the certificates the signer of the signature on doc's root element covering the whole document? */
    static boolean verify(Document doc, List<X509Certificate> certs) {
        NodeList sigs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        Element sig = null;
        for (int i = 0; i < sigs.getLength(); i++) {
            // Only a Signature that is a direct child of the root counts. Signatures deeper in the
            // tree are ignored, and when there are several, the last one wins.
            if (sigs.item(i).getParentNode() == doc.getDocumentElement()) {
                sig = (Element) sigs.item(i);
            }
        }
        if (sig == null) {
            return false;
        }
        for (X509Certificate cert : certs) {
            try {
                // A single-key selector means the signature validates only under this
                // certificate's key, whatever KeyInfo it carries.
                DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), sig);
                // The secureValidation property asks the JDK to enforce its stricter limits and
                // reject weak algorithms while validating.
                ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
                // Id attributes must be registered before unmarshalling so same-document
                // references can be resolved.
                markIds(doc.getDocumentElement(), ctx);
                XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
                // The signature must cover the whole document
                boolean whole = false;
                for (Object r : s.getSignedInfo().getReferences()) {
                    // An empty URI reference covers the whole document, not just one fragment.
                    if ("".equals(((Reference) r).getURI())) {
                        whole = true;
                    }
                }
                // Checking the reference first means a valid signature over only part of the
                // document is still rejected.
                if (whole && s.validate(ctx)) {
                    return true;
                }
            } catch (Exception ignored) {
                // not this certificate - try the next or give up as false
            }
        }
        return false;
    }

    /** Remember the Id attributes so the signature's same-document references can be resolved */
    private static void markIds(Element e, DOMValidateContext ctx) {
        // Only attributes named exactly Id, with no namespace, are registered.
        if (e.hasAttribute("Id")) {
            ctx.setIdAttributeNS(e, null, "Id");
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                markIds((Element) n, ctx);
            }
        }
    }

    /** Namespace aware DOM with no doctype, no XInclude and no entity expansion */
    static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // These settings block doctypes and external entities, since the document arrives over
            // the network.
            f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            // Every parse failure becomes an IOException, so callers handle a single exception
            // type.
            throw new IOException("Not a trusted list: " + e.getMessage(), e);
        }
    }

    /** Direct children (namespace agnostic), optionally along a local-name path */
    private static List<Element> children(Element e, String... path) {
        List<Element> cur = new ArrayList<>();
        // A null start element gives an empty list, which lets calls on optional elements be
        // chained without null checks.
        if (e == null) {
            return cur;
        }
        cur.add(e);
        for (String name : path) {
            List<Element> next = new ArrayList<>();
            for (Element c : cur) {
                for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling()) {
                    // Elements match by local name only, so any namespace prefix fits.
                    if (n instanceof Element && name.equals(n.getLocalName())) {
                        next.add((Element) n);
                    }
                }
            }
            cur = next;
        }
        return cur;
    }

    private static Element first(Element e, String... path) {
        List<Element> l = children(e, path);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> descendants(Element e, String name) {
        List<Element> list = new ArrayList<>();
        // Elements are matched by local name at any depth, in any namespace.
        NodeList nl = e.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nl.getLength(); i++) {
            list.add((Element) nl.item(i));
        }
        return list;
    }

    private static String text(Element e) {
        // A missing element reads as an empty string, so callers never get null.
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String name(Element e) {
        if (e == null) {
            return "";
        }
        String first = null;
        for (Element n : children(e, "Name")) {
            // The English name is preferred. Otherwise the first name is used, or an empty string
            // when there is none.
            if ("en".equals(n.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"))) {
                return text(n);
            }
            if (first == null) {
                first = text(n);
            }
        }
        return first == null ? "" : first;
    }

    /** SHA-256 of the public key as upper-case hex, or empty on failure */
    static String keyId(X509Certificate c) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded())) {
                // Each byte becomes two upper-case hex digits, so a SHA-256 digest gives 64
                // characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String utc(String s) {
        try {
            return iso(Date.from(OffsetDateTime.parse(s).toInstant()));
        } catch (Exception e) {
            return s;
        }
    }

    private static String iso(Date d) {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe and
        // country jobs run in parallel.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
