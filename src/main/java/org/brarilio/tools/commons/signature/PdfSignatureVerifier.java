/*
 * Checks the signatures of a PDF held as bytes and reports each one as a JSON object, plus
 * top-level revisions, dss and certification values. verify loads the document and orders the
 * signature dictionaries by how many bytes they sign. For each one it checks the CMS signature or
 * RFC 3161 token, judges trust by building a PKIX path to the anchors collected by trustAnchors,
 * and weighs the later bytes against DocMDP and FieldMDP rules. The anchors, the EU service map
 * and the set of non-EU anchor keys are built lazily together and cached until a configuration
 * setter clears them. Issuer certificates fetched through the optional IssuerFetcher are cached
 * per URL for the life of the instance, within one shared fetch budget.
 */
package org.brarilio.tools.commons.signature;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

/**
 * Checks PDF signatures: integrity of every signature in the file, certificates (chain,
 * trusted-list membership, revocation through embedded OCSP/CRL), RFC 3161 timestamps and the
 * changes made after each signature.
 * <p>
 * Revocation data is only taken from the file's DSS dictionary; the PAdES level is judged by
 * the file's structure only.
 * <p>
 * Trust is decided against the JDK's CA bundle and the Windows root store (#useSystemRoots),
 * extra certificate files (#addTrustedCertificates) and a local EU Trusted List extract
 * (#useEuTrustList) for qualified eSignature/eSeal status.
 */
public class PdfSignatureVerifier {

    /** RFC 3161 signature timestamp (unsigned attribute in a signer info). */
    public static final ASN1ObjectIdentifier TIMESTAMP_TOKEN = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");

    /**
     * One BouncyCastle provider instance, passed explicitly to signer verification, certificate
     * re-parsing and the fallback path builder.
     */
    static final java.security.Provider BC = new BouncyCastleProvider();

    /**
     * Names used to read signature Reference dictionaries: DocMDP and FieldMDP are the
     * TransformMethod values that docMdpPermission and lockedFields tell apart, and
     * TransformParams holds their parameters.
     */
    private static final COSName DOC_MDP = COSName.getPDFName("DocMDP");
    private static final COSName FIELD_MDP = COSName.getPDFName("FieldMDP");
    private static final COSName TRANSFORM_METHOD = COSName.getPDFName("TransformMethod");
    private static final COSName TRANSFORM_PARAMS = COSName.getPDFName("TransformParams");
    private static final COSName REFERENCE = COSName.getPDFName("Reference");

    /**
     * Decides whether trustAnchors loads the JDK cacerts file and, on Windows, the Windows-ROOT
     * store; changing it clears the cached anchors.
     */
    private boolean systemRoots = true;
    /**
     * The files are read each time the anchors are rebuilt; a file that can't be opened or parsed
     * makes trustAnchors throw.
     */
    private final List<File> extraRoots = new ArrayList<>();
    /**
     * Cached anchor set; null means trustAnchors rebuilds it, together with euByKey and otherKeys,
     * on its next use.
     */
    private Set<TrustAnchor> anchors;
    /**
     * Only the services array is read, with each service's history, certificates and descriptive
     * fields.
     */
    private JsonObject euList;
    /**
     * Maps the key id of an EU service certificate to that service's JSON entry; trustAnchors
     * fills it and trust looks up each path certificate here.
     */
    private Map<String, JsonObject> euByKey = new HashMap<>();
    /**
     * Key ids of the anchors from the system stores and extra files, taken before EU certificates
     * are added, so a key here means trust doesn't depend on the EU list alone.
     */
    private Set<String> otherKeys = new HashSet<>();

    /**
     * Null disables issuer fetching, and withMissingIssuers then returns the certificates it is
     * given unchanged.
     */
    private IssuerFetcher issuerFetcher;

    /**
     * Maps each URL to the certificates it yielded, or to an empty list after a failed fetch, so
     * no URL is fetched twice by this instance; nothing in this class clears it.
     */
    private final Map<String, List<X509Certificate>> fetchedByUrl = new HashMap<>();
    /**
     * Remaining fetch budget, shared by every verify call on this instance and decremented before
     * each network fetch, whether it succeeds or not.
     */
    private int fetchesLeft;
    /**
     * Maps the fingerprint of a fetched issuer to the URL it came from, so chain can mark that
     * link with fetchedFrom.
     */
    private final Map<String, String> fetchedFrom = new HashMap<>();

    /**
     * Opt-in: when a certificate's issuer is neither in the signature nor among the trust
     * anchors, fetch it from the certificate's AIA caIssuers URLs and use it for the path
     * building.
     *
     * @param fetcher URL -> CA certificate bytes (PEM or DER); throwing is allowed
     * @param maxFetches at most this many URL fetches in total
     */
    public PdfSignatureVerifier fetchMissingIssuers(IssuerFetcher fetcher, int maxFetches) {
        // The new budget replaces any earlier one, while URLs already cached stay cached and cost
        // nothing.
        this.issuerFetcher = fetcher;
        this.fetchesLeft = maxFetches;
        return this;
    }

    /** Fetches the CA certificates a caIssuers URL leads to. */
    public interface IssuerFetcher {

        /**
         * @param url the caIssuers URL (http or https)
         * @return the certificate bytes (PEM or DER)
         * @throws IOException if the URL can't be fetched
         */
        byte[] get(String url) throws IOException;
    }

    /**
     * Uses a local EU Trusted List extract: the certificates of services that were ever
     * qualified become trust anchors and give the qualification status.
     */
    public PdfSignatureVerifier useEuTrustList(JsonObject list) {
        this.euList = list;
        // Clearing the cache makes the next trustAnchors call rebuild the anchors and both EU
        // lookup maps from this list.
        this.anchors = null;
        return this;
    }

    /** Default true: the JDK CA bundle, plus Windows-ROOT on Windows. */
    public PdfSignatureVerifier useSystemRoots(boolean use) {
        this.systemRoots = use;
        this.anchors = null;
        return this;
    }

    /** Extra PEM or DER certificate file whose certificates become trust anchors. */
    public PdfSignatureVerifier addTrustedCertificates(File file) {
        // The file is only read when trustAnchors next rebuilds the anchor set.
        this.extraRoots.add(file);
        this.anchors = null;
        return this;
    }

    /**
     * The whole file is read into memory, because byte ranges, signed content and the
     * trailing-change analysis all work on the raw bytes.
     */
    public JsonObject verify(File pdf) throws IOException {
        return verify(Files.readAllBytes(pdf.toPath()));
    }

    /**
     * Builds the report: one JSON object per signature dictionary in revision order, then
     * revisions, dss and certification at top level. Failures while checking a signature or its
     * later changes are recorded in that signature's object rather than thrown.
     */
    public JsonObject verify(byte[] fileBytes) throws IOException {
        JsonArray list = new JsonArray();
        JsonObject result = new JsonObject();
        try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(fileBytes)) {
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
            // dss is true only when the catalog's DSS entry resolves to a dictionary; a DSS of any
            // other type counts as absent and leaves both revocation lists empty.
            boolean dss = catalog.getDictionaryObject(COSName.getPDFName("DSS")) instanceof COSDictionary;
            // the embedded revocation material: OCSP responses and CRLs
            List<byte[]> dssOcsps = dss ? dssStreams((COSDictionary) catalog.getDictionaryObject(COSName.getPDFName("DSS")), "OCSPs") : new ArrayList<>();
            List<byte[]> dssCrls = dss ? dssStreams((COSDictionary) catalog.getDictionaryObject(COSName.getPDFName("DSS")), "CRLs") : new ArrayList<>();

            // DocMDP: the certifying signature is the one Perms/DocMDP points at; its
            // permission level P from the TransformParams judges every later change
            COSBase perms = catalog.getDictionaryObject(COSName.PERMS);
            // certifying stays null when Perms is missing or isn't a dictionary; then no signature
            // counts as certifying and permission stays null.
            COSBase certifying = perms instanceof COSDictionary ? deref(((COSDictionary) perms).getDictionaryObject(DOC_MDP)) : null;

            // ordered by signed length, i.e. by revision
            List<PDSignature> sigs = new ArrayList<>(doc.getSignatureDictionaries());
            // signedLength is the end offset of the second byte range, so a later revision signs
            // more bytes; a dictionary with a malformed ByteRange gets 0 and sorts first.
            sigs.sort(Comparator.comparingLong(PdfSignatureVerifier::signedLength));
            // names is kept parallel to sigs, index for index, because certification and later
            // timestamps are reported by field name.
            List<String> names = new ArrayList<>();
            for (PDSignature sig : sigs) {
                names.add(fieldName(doc, sig));
            }
            Integer permission = null;
            JsonObject certification = null;
            // If several dictionaries matched, the last would win; same compares object identity
            // or the indirect object key.
            for (int i = 0; i < sigs.size(); i++) {
                if (same(sigs.get(i).getCOSObject(), certifying)) {
                    permission = docMdpPermission(sigs.get(i));
                    certification = new JsonObject();
                    certification.addProperty("signature", names.get(i));
                    certification.addProperty("permission", permission);
                }
            }
            int lastDocTimestamp = -1; // a document timestamp after a signature makes it B-LTA
            for (int i = 0; i < sigs.size(); i++) {
                // lastDocTimestamp ends as the index of the newest document timestamp, so pades
                // can ask whether one comes after signature i.
                if (isDocTimestamp(sigs.get(i))) {
                    lastDocTimestamp = i;
                }
            }

            // FieldMDP locks accumulate over the signatures in order
            Set<String> locked = new LinkedHashSet<>();
            // Because locked only grows, the verdict for signature i counts the locks of
            // signatures 0 to i, its own included, but none from later ones.
            for (int i = 0; i < sigs.size(); i++) {
                PDSignature sig = sigs.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("name", sig.getName());
                o.addProperty("field", names.get(i));
                // A document timestamp is labelled as such even if Perms points at it; only other
                // dictionaries can be labelled certification.
                o.addProperty("kind", isDocTimestamp(sig) ? "documentTimestamp" : same(sig.getCOSObject(), certifying) ? "certification" : "signature");
                // revision is the 1-based position in signed-length order, not a count of
                // startxref sections as in the top-level revisions value.
                o.addProperty("revision", i + 1);
                o.addProperty("reason", sig.getReason());
                o.addProperty("location", sig.getLocation());
                o.addProperty("subFilter", sig.getSubFilter());
                if (sig.getSignDate() != null) {
                    o.addProperty("signTime", iso(sig.getSignDate().getTime()));
                }
                int[] range = sig.getByteRange();
                long signedLength = signedLength(sig);
                o.addProperty("signedLength", signedLength);
                // Example: ByteRange [0, 1000, 9000, 500] in a 9500-byte file signs up to byte
                // 9500 and so covers the whole file; any appended update makes this false.
                o.addProperty("coversWholeFile", range.length == 4 && signedLength == fileBytes.length);
                try {
                    // getContents returns the raw /Contents bytes, padding included; cmsBytes
                    // trims them to the encoded object before parsing.
                    byte[] contents = cmsBytes(sig.getContents(fileBytes));
                    if (isDocTimestamp(sig)) {
                        // ETSI.RFC3161: the contents are nothing but an RFC 3161 token; its
                        // signer is the TSA
                        checkDocTimestamp(o, contents, sig.getSignedContent(fileBytes));
                    } else {
                        check(o, contents, sig.getSignedContent(fileBytes));
                    }
                } catch (Exception e) {
                    // intact false is written even when the failure came before any digest was
                    // compared; the exception message becomes error.
                    o.addProperty("intact", false);
                    o.addProperty("error", e.getMessage());
                    // A CMSSignerDigestMismatchException, from the signer verification or from the
                    // SHA-1 comparison in check, means the signed bytes differ, so only it leaves
                    // out unchecked.
                    if (!(e instanceof CMSSignerDigestMismatchException)) {
                        // anything but a digest mismatch means the signature couldn't be checked
                        o.addProperty("unchecked", true);
                    }
                }
                // Locks are collected even when the signature itself failed its check.
                locked.addAll(lockedFields(doc, sig));
                // bytes after the signed range: judge the later changes
                if (signedLength > 0 && signedLength < fileBytes.length) {
                    try {
                        // The check above keeps signedLength below the file length, so the cast to
                        // int is lossless.
                        SignatureChanges.Result changes = SignatureChanges.analyse(fileBytes, (int) signedLength, doc);
                        List<String> timestamps = new ArrayList<>();
                        // Only document timestamps after signature i are passed on; verdict takes
                        // them out of the added signatures, so they don't count against DocMDP.
                        for (int j = i + 1; j < sigs.size(); j++) {
                            if (isDocTimestamp(sigs.get(j))) {
                                timestamps.add(names.get(j));
                            }
                        }
                        // A null permission, when there is no certifying signature, is read as
                        // level 0 by verdict.
                        verdict(o, changes, permission, locked, timestamps);
                    } catch (Exception e) {
                        // Any failure while analysing the changes reports unknown instead of
                        // failing the whole signature.
                        o.addProperty("changesVerdict", "unknown");
                        o.addProperty("changesError", e.getMessage());
                    }
                } else {
                    // A signature covering the whole file, or one whose ByteRange doesn't have
                    // four entries, has no later bytes to judge.
                    o.addProperty("changesVerdict", "none");
                }
                // lastDocTimestamp > i is true when a document timestamp comes later in
                // signed-length order; pades reads the timestamp key set by check, so it must run
                // after the checks.
                o.addProperty("pades", pades(sig, o, dss, lastDocTimestamp > i));
                // chain exists only when the CMS or timestamp check got as far as building it, so
                // a failed check gets no embeddedRevocation.
                if (dss && o.has("chain")) {
                    o.add("embeddedRevocation", embeddedRevocation(o.getAsJsonArray("chain"), dssOcsps, dssCrls));
                }
                list.add(o);
            }
            // revisions counts startxref keywords in the raw bytes and can differ from the number
            // of signatures.
            result.addProperty("revisions", countRevisions(fileBytes));
            result.addProperty("dss", dss);
            // certification is JSON null when no signature matched the DocMDP reference.
            result.add("certification", certification);
        }
        result.add("signatures", list);
        return result;
    }

    /**
     * The end of the second byte range, summed as a long so two large int entries can't overflow;
     * for example [0, 840, 16424, 3100] gives 19524. A ByteRange that doesn't have exactly four
     * entries yields 0.
     */
    private static long signedLength(PDSignature sig) {
        int[] range = sig.getByteRange();
        return range.length == 4 ? (long) range[2] + range[3] : 0;
    }

    /**
     * Document timestamps are recognised by their SubFilter alone, which routes them to
     * checkDocTimestamp instead of check.
     */
    private static boolean isDocTimestamp(PDSignature sig) {
        return "ETSI.RFC3161".equals(sig.getSubFilter());
    }

    /**
     * Falls back to the dictionary's Name entry, which may be null, when no signature field holds
     * this exact dictionary or the field search throws.
     */
    private static String fieldName(PDDocument doc, PDSignature sig) {
        // PDSignature knows no field, so the signature fields are searched for the dictionary itself
        try {
            for (PDSignatureField f : doc.getSignatureFields()) {
                if (f.getSignature() != null && f.getSignature().getCOSObject() == sig.getCOSObject()) {
                    return f.getFullyQualifiedName();
                }
            }
        } catch (Exception e) { // names are nice-to-have, not worth failing the check over
        }
        return sig.getName();
    }

    // the permission level of a certifying signature's DocMDP transform, 2 by default
    private static int docMdpPermission(PDSignature sig) {
        // Only the first Reference with TransformMethod DocMDP is used; a missing or
        // non-dictionary TransformParams, or a missing P, yields 2, the same as having no DocMDP
        // reference.
        for (COSDictionary ref : references(sig.getCOSObject())) {
            if (DOC_MDP.equals(ref.getCOSName(TRANSFORM_METHOD))) {
                COSBase params = ref.getDictionaryObject(TRANSFORM_PARAMS);
                return params instanceof COSDictionary ? ((COSDictionary) params).getInt(COSName.P, 2) : 2;
            }
        }
        return 2;
    }

    /**
     * Collects a signature dictionary's Reference entries, resolving indirect objects; a non-array
     * entry or a non-dictionary item is skipped, so the list may be empty but is never null.
     */
    private static List<COSDictionary> references(COSDictionary sigDict) {
        List<COSDictionary> list = new ArrayList<>();
        COSBase refs = sigDict.getDictionaryObject(REFERENCE);
        if (refs instanceof COSArray) {
            for (COSBase r : (COSArray) refs) {
                if (deref(r) instanceof COSDictionary) {
                    list.add((COSDictionary) deref(r));
                }
            }
        }
        return list;
    }

    // the form fields locked by the signature's FieldMDP references and its field's Lock dictionary
    private static Set<String> lockedFields(PDDocument doc, PDSignature sig) {
        // Lock parameters come from the signature's FieldMDP transform references and from the
        // Lock dictionary of any field holding this signature; each one is applied to every field
        // name in the AcroForm tree, and the results are unioned.
        Set<String> set = new LinkedHashSet<>();
        List<COSDictionary> params = new ArrayList<>();
        for (COSDictionary ref : references(sig.getCOSObject())) {
            if (FIELD_MDP.equals(ref.getCOSName(TRANSFORM_METHOD)) && deref(ref.getDictionaryObject(TRANSFORM_PARAMS)) instanceof COSDictionary) {
                params.add((COSDictionary) deref(ref.getDictionaryObject(TRANSFORM_PARAMS)));
            }
        }
        try {
            for (PDSignatureField f : doc.getSignatureFields()) {
                if (f.getSignature() != null && f.getSignature().getCOSObject() == sig.getCOSObject()) {
                    COSBase lock = f.getCOSObject().getDictionaryObject(COSName.getPDFName("Lock"));
                    if (deref(lock) instanceof COSDictionary) {
                        params.add((COSDictionary) deref(lock));
                    }
                }
            }
            List<String> all = new ArrayList<>();
            PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm(null);
            // A document without an AcroForm has no field names, so nothing can be locked.
            for (PDField f : acroForm != null ? acroForm.getFieldTree() : new ArrayList<PDField>()) {
                all.add(f.getFullyQualifiedName());
            }
            for (COSDictionary p : params) {
                String action = p.getNameAsString(COSName.getPDFName("Action"));
                Set<String> listed = new HashSet<>();
                COSBase fields = p.getDictionaryObject(COSName.FIELDS);
                if (fields instanceof COSArray) {
                    for (COSBase n : (COSArray) fields) {
                        String s = deref(n) instanceof COSString ? ((COSString) deref(n)).getString() : null;
                        if (s != null) {
                            listed.add(s);
                        }
                    }
                }
                for (String name : all) {
                    // A field counts as listed when its full name matches an entry or descends
                    // from one: with Fields ["a"], both "a" and "a.b" are in, but "ab" is not.
                    boolean in = listed.contains(name) || listed.stream().anyMatch(l -> name.startsWith(l + "."));
                    // All locks every field, Include locks the listed ones and Exclude the rest; a
                    // missing or unknown Action locks nothing. Because && binds tighter than ||,
                    // each action is paired with its own condition.
                    if ("All".equals(action) || "Include".equals(action) && in || "Exclude".equals(action) && !in) {
                        set.add(name);
                    }
                }
            }
        } catch (Exception e) { // never fail the check over locks
        }
        // If a failure stops the work part-way, the names already added are still returned.
        return set;
    }

    // judges the changes after a signature against the DocMDP permission and the locked fields
    private static void verdict(JsonObject o, SignatureChanges.Result changes, Integer permission, Set<String> locked,
        List<String> docTimestamps) {
        // Removing the document timestamps changes the Result before toJson, so the reported
        // changes show them only under timestampsAdded.
        changes.signaturesAdded.removeAll(docTimestamps);
        o.add("changes", changes.toJson());
        JsonArray ts = new JsonArray();
        docTimestamps.forEach(ts::add);
        o.getAsJsonObject("changes").add("timestampsAdded", ts);
        // Later document timestamps by themselves keep the verdict from being none.
        if (!changes.any() && docTimestamps.isEmpty()) {
            o.addProperty("changesVerdict", "none");
            return;
        }
        Set<String> violations = new LinkedHashSet<>();
        // The rules applied: with no certification (0), only page changes and locked fields count;
        // P=1 also forbids annotations, filled fields and added signatures; P=2 forbids
        // annotations; P=3 or more adds nothing beyond pages and locks. Example: P=2 with a filled
        // field and a new annotation gives violations [annotations] and notAllowed.
        int p = permission == null ? 0 : permission;
        if (changes.pages()) {
            violations.add("pages");
        }
        if (changes.annotations() && (p == 1 || p == 2)) {
            violations.add("annotations");
        }
        if (!changes.fieldsFilled.isEmpty() && p == 1) {
            violations.add("fields");
        }
        // DocMDP P=1 forbids added signatures; document timestamps were taken out above
        if (!changes.signaturesAdded.isEmpty() && p == 1) {
            violations.add("signatures");
        }
        // a change to a field locked by a signature is a violation
        JsonArray lockedChanged = new JsonArray();
        // Only filled fields are compared with the locks, and a field is locked if this signature
        // or any earlier one locked it.
        for (String f : changes.fieldsFilled) {
            if (locked.contains(f)) {
                lockedChanged.add(f);
            }
        }
        if (lockedChanged.size() > 0) {
            violations.add("lockedFields");
        }
        // lockedFields and violations are written even when empty, unlike the early return above,
        // which writes neither.
        o.add("lockedFields", lockedChanged);
        JsonArray v = new JsonArray();
        violations.forEach(v::add);
        o.add("violations", v);
        o.addProperty("changesVerdict", violations.isEmpty() ? "allowed" : "notAllowed");
    }

    // /Contents is zero-padded to the size reserved in the file: cut it to the length of the
    // ASN.1 object when that parses
    static byte[] cmsBytes(byte[] contents) {
        // Null or empty contents come back unchanged, and the later CMS parsing reports the
        // failure.
        if (contents == null || contents.length == 0) {
            return contents;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(contents);
        // The length limit stops the parser from following a declared length past the array, and
        // only the first object is read.
        try (ASN1InputStream asn1 = new ASN1InputStream(in, contents.length)) {
            if (asn1.readObject() == null) {
                return contents;
            }
        } catch (IOException | RuntimeException e) {
            return contents; // unparsable: the bytes uncut
        }
        // The parser consumes only the bytes of that first object, so what the stream has left is
        // padding. Example: 8192 reserved bytes holding a 3000-byte DER object leave 5192
        // available, so used is 3000 and the copy is 3000 bytes long.
        int used = contents.length - in.available();
        // When nothing or everything was consumed, the original array is returned.
        return used > 0 && used < contents.length ? java.util.Arrays.copyOf(contents, used) : contents;
    }

    /**
     * Checks a CMS signature over signedContent and writes intact, the signer details, algorithms,
     * timestamp data, trust and chain into o; the subFilter that verify already wrote selects the
     * adbe.pkcs7.sha1 handling. Only the first signer info is checked, and a missing signer
     * certificate throws an IOException, which verify records as unchecked.
     */
    private void check(JsonObject o, byte[] contents, byte[] signedContent) throws Exception {
        byte[] carried = null; // adbe.pkcs7.sha1: the SHA-1 digest of the signed bytes, encapsulated in the CMS
        if (o.has("subFilter") && "adbe.pkcs7.sha1".equals(o.get("subFilter").getAsString())) {
            // Here the CMS is enveloping: its encapsulated content is the SHA-1 digest of the
            // signed bytes rather than the bytes themselves, so it is parsed without detached
            // content.
            CMSSignedData enveloping = new CMSSignedData(contents);
            if (enveloping.getSignedContent() != null) {
                carried = (byte[]) enveloping.getSignedContent().getContent();
            }
        }
        // With carried content, the CMS signature covers the digest; otherwise the signed byte
        // ranges are supplied as detached content.
        CMSSignedData cms = carried != null
            ? new CMSSignedData(contents)
            : new CMSSignedData(new CMSProcessableByteArray(signedContent), contents);
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        Store<X509CertificateHolder> certs = cms.getCertificates();
        // The signer certificate is found by the signer identifier among the CMS's own
        // certificates, and only the first match is used.
        Collection<X509CertificateHolder> matches = certs.getMatches(si.getSID());
        if (matches.isEmpty()) {
            throw new IOException("The signer's certificate is missing");
        }
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
        signer(o, cert);
        // BouncyCastle's SignerInformation.verify checks the message-digest attribute and the
        // signature with the signer's key: a digest mismatch throws
        // CMSSignerDigestMismatchException, and a bad signature returns false.
        boolean intact = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert));
        // the encapsulated digest must match the signed bytes too
        if (carried != null && !MessageDigest.isEqual(carried, MessageDigest.getInstance("SHA-1").digest(signedContent))) {
            throw new CMSSignerDigestMismatchException("the SHA-1 digest in the signature doesn't match the signed bytes");
        }
        o.addProperty("intact", intact);
        o.add("algorithms", algorithms(si.getDigestAlgOID(), si.getEncryptionAlgOID(), cert.getPublicKey()));
        List<X509Certificate> others = new ArrayList<>();
        // getMatches(null) returns every certificate in the CMS, the signer's included; this pool
        // feeds issuer lookup, path building and the chain.
        for (X509CertificateHolder h : certs.getMatches(null)) {
            others.add(new JcaX509CertificateConverter().getCertificate(h));
        }
        others = withMissingIssuers(cert, others);
        // trust is judged at the signature timestamp if there is one that is intact, made for this
        // signature and trusted, else at the claimed signing time
        Date signedAt = o.has("signTime") ? isoDate(o.get("signTime").getAsString()) : new Date();
        if (si.getUnsignedAttributes() != null) {
            Attribute ts = si.getUnsignedAttributes().get(TIMESTAMP_TOKEN);
            if (ts != null) {
                // Only the first value of the timestamp attribute is read; its DER encoding is the
                // CMS SignedData of the token.
                byte[] tokenBytes = ts.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
                TimeStampToken token = new TimeStampToken(new CMSSignedData(tokenBytes));
                Date stampedAt = token.getTimeStampInfo().getGenTime();
                // The token's message imprint is compared with the CMS signature value, which is
                // what a signature timestamp stamps; the CMS certificates are offered as extra
                // candidates for the TSA and its issuers.
                JsonObject tsCheck = timestampCheck(token, si.getSignature(), others);
                o.addProperty("timestamp", iso(stampedAt));
                o.add("timestampCheck", tsCheck);
                // trusted is present only when the TSA certificate was found, hence the has check.
                // Example: an intact token for this signature whose TSA path doesn't build leaves
                // signedAt at the claimed sign time.
                if (tsCheck.get("intact").getAsBoolean() && tsCheck.get("forThisSignature").getAsBoolean()
                    && tsCheck.has("trusted") && tsCheck.get("trusted").getAsBoolean()) {
                    signedAt = stampedAt;
                }
            }
        }
        // trust and chain get the same pool, fetched issuers included, so the reported chain uses
        // the certificates trust could use.
        trust(o, cert, others, signedAt);
        o.add("chain", chain(cert, others));
    }

    // a document timestamp (ETSI.RFC3161): the signer is the TSA
    private void checkDocTimestamp(JsonObject o, byte[] contents, byte[] signedContent) throws Exception {
        // Here the whole /Contents is the token, and its imprint is compared with the file's
        // signed byte ranges, not with a signature value.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(contents));
        JsonObject t = timestampCheck(token, signedContent, new ArrayList<>());
        // Only the token's own certificates are searched for the TSA certificate; a token without
        // it throws, which verify records as unchecked.
        X509Certificate tsa = tsaCertificate(token, new ArrayList<>());
        if (tsa == null) {
            throw new IOException("The timestamp service's certificate is missing");
        }
        signer(o, tsa);
        // intact needs both a valid token signature and an imprint that matches the signed bytes.
        o.addProperty("intact", t.get("intact").getAsBoolean() && t.get("forThisSignature").getAsBoolean());
        o.addProperty("timestamp", t.get("time").getAsString());
        o.add("timestampCheck", t);
        SignerInformation si = token.toCMSSignedData().getSignerInfos().getSigners().iterator().next();
        o.add("algorithms", algorithms(si.getDigestAlgOID(), si.getEncryptionAlgOID(), tsa.getPublicKey()));
        List<X509Certificate> others = withMissingIssuers(tsa, certificates(token));
        // Trust is judged at the token's generation time, not at the dictionary's sign time.
        trust(o, tsa, others, token.getTimeStampInfo().getGenTime());
        o.add("chain", chain(tsa, others));
    }

    /**
     * Copies the certificate's identity and validity into o; selfSigned compares the subject and
     * issuer names only and checks no signature.
     */
    private void signer(JsonObject o, X509Certificate cert) {
        o.addProperty("signer", cert.getSubjectX500Principal().getName());
        o.addProperty("signerName", commonName(cert));
        o.addProperty("issuer", cert.getIssuerX500Principal().getName());
        o.addProperty("notBefore", iso(cert.getNotBefore()));
        o.addProperty("notAfter", iso(cert.getNotAfter()));
        o.addProperty("selfSigned", cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()));
    }

    /**
     * Returns time, intact and forThisSignature and, when the TSA certificate is found, tsa and
     * its trust fields. An exception skips the checks that remain and writes its message as error,
     * while the flags keep whatever was already established; a later error replaces an earlier
     * one.
     */
    private JsonObject timestampCheck(TimeStampToken token, byte[] stamped, List<X509Certificate> extra) {
        JsonObject t = new JsonObject();
        t.addProperty("time", iso(token.getTimeStampInfo().getGenTime()));
        boolean intact = false;
        boolean forThis = false;
        try {
            X509Certificate tsa = tsaCertificate(token, extra);
            if (tsa == null) {
                t.addProperty("error", "The timestamp service's certificate is missing");
            } else {
                t.addProperty("tsa", commonName(tsa));
                try {
                    // validate checks the token signature against the TSA certificate; a failure
                    // leaves intact false, but the trust and imprint checks still run.
                    token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(tsa));
                    intact = true;
                } catch (Exception e) {
                    t.addProperty("error", e.getMessage());
                }
                // the TSA's issuers travel inside the token or in the extra list
                List<X509Certificate> pool = certificates(token);
                pool.addAll(extra);
                pool = withMissingIssuers(tsa, pool);
                JsonObject trust = new JsonObject();
                // Trust is judged into a scratch object and only its trust fields are copied, so
                // qc and qualified don't appear in the timestamp check.
                trust(trust, tsa, pool, token.getTimeStampInfo().getGenTime());
                t.add("trusted", trust.get("trusted"));
                if (trust.has("trustedBy")) {
                    t.add("trustedBy", trust.get("trustedBy"));
                }
                if (trust.has("trustProblem")) {
                    t.add("trustProblem", trust.get("trustProblem"));
                }
                if (trust.has("eu")) {
                    t.add("eu", trust.get("eu"));
                }
            }
            // The imprint algorithm OID is named by the finder and normalised by digestName, so a
            // name like SHA256 becomes SHA-256, before the stamped bytes are hashed.
            String alg = new DefaultAlgorithmNameFinder().getAlgorithmName(token.getTimeStampInfo().getMessageImprintAlgOID());
            byte[] digest = MessageDigest.getInstance(digestName(alg)).digest(stamped);
            // forThisSignature is decided even when the TSA certificate is missing, because it
            // needs only the token info.
            forThis = java.util.Arrays.equals(digest, token.getTimeStampInfo().getMessageImprintDigest());
        } catch (Exception e) {
            t.addProperty("error", e.getMessage());
        }
        t.addProperty("intact", intact);
        t.addProperty("forThisSignature", forThis);
        return t;
    }

    /**
     * Looks first among the token's own certificates by signer identifier, then in extra by
     * matching that identifier against each re-encoded certificate; returns null when neither
     * holds it.
     */
    private static X509Certificate tsaCertificate(TimeStampToken token, List<X509Certificate> extra) throws Exception {
        Collection<X509CertificateHolder> m = token.getCertificates().getMatches(token.getSID());
        if (!m.isEmpty()) {
            return new JcaX509CertificateConverter().getCertificate(m.iterator().next());
        }
        for (X509Certificate c : extra) {
            if (token.getSID().match(new X509CertificateHolder(c.getEncoded()))) {
                return c;
            }
        }
        return null;
    }

    // every certificate in the token, not just the TSA's own
    private static List<X509Certificate> certificates(TimeStampToken token) throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        Collection<X509CertificateHolder> all = token.getCertificates().getMatches(null);
        for (X509CertificateHolder h : all) {
            list.add(new JcaX509CertificateConverter().getCertificate(h));
        }
        return list;
    }

    // names the digest and signature algorithms and flags weak digests and short keys
    private static JsonObject algorithms(String digestOid, String encryptionOid, java.security.PublicKey key) {
        JsonObject result = new JsonObject();
        DefaultAlgorithmNameFinder finder = new DefaultAlgorithmNameFinder();
        // Both OIDs are named by DefaultAlgorithmNameFinder, but only the digest name is
        // normalised, so that it can be compared with the fixed weak list below.
        String digest = digestName(finder.getAlgorithmName(new ASN1ObjectIdentifier(digestOid)));
        String signature = finder.getAlgorithmName(new ASN1ObjectIdentifier(encryptionOid));
        result.addProperty("digest", digest);
        result.addProperty("signature", signature);
        result.addProperty("keyAlgorithm", key.getAlgorithm());
        // keyBits is 0 for key types other than RSA, EC and DSA; then keyBits is left out and no
        // key weakness is judged.
        int bits = keyBits(key);
        if (bits > 0) {
            result.addProperty("keyBits", bits);
        }
        JsonArray weak = new JsonArray();
        if (digest.equals("SHA-1") || digest.equals("MD5") || digest.equals("MD2") || digest.equals("RIPEMD-160")) {
            weak.add("digest");
        }
        // EC keys under 224 bits and other keys under 2048 bits count as weak
        boolean ec = key instanceof java.security.interfaces.ECPublicKey;
        // Example: an RSA key of 1024 bits and an EC key of 192 bits are weak, while RSA 3072 and
        // EC P-256 are not.
        if (bits > 0 && (ec ? bits < 224 : bits < 2048)) {
            weak.add("key");
        }
        result.add("weak", weak);
        return result;
    }

    /**
     * Key size as the length of the RSA modulus, the EC group order or the DSA prime; 0 for any
     * other key type.
     */
    private static int keyBits(java.security.PublicKey key) {
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            return ((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength();
        }
        if (key instanceof java.security.interfaces.ECPublicKey) {
            return ((java.security.interfaces.ECPublicKey) key).getParams().getOrder().bitLength();
        }
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            return ((java.security.interfaces.DSAPublicKey) key).getParams().getP().bitLength();
        }
        return 0;
    }

    /**
     * Takes the part before WITH from an algorithm name and spells common digests with a hyphen.
     * Example: SHA256WITHRSA becomes SHA256 and then SHA-256, SHA1 becomes SHA-1 and RIPEMD160
     * becomes RIPEMD-160; a name matching no rule comes back in upper case.
     */
    private static String digestName(String name) {
        String n = name.toUpperCase(java.util.Locale.ROOT).replace("WITH", " ").split(" ")[0];
        if (n.matches("SHA\\d+")) {
            return n.equals("SHA1") ? "SHA-1" : "SHA-" + n.substring(3);
        }
        if (n.matches("SHA3\\d+")) {
            return "SHA3-" + n.substring(4);
        }
        if (n.equals("RIPEMD160")) {
            return "RIPEMD-160";
        }
        return n;
    }

    // the PAdES level the file's structure supports: signature timestamp, DSS and a later
    // document timestamp, by presence only
    private static String pades(PDSignature sig, JsonObject o, boolean dss, boolean docTimestampAfter) {
        // Only ETSI.CAdES.detached signatures get a level; other SubFilters report null.
        if (!"ETSI.CAdES.detached".equals(sig.getSubFilter())) {
            return null;
        }
        // check sets the timestamp key whenever the signer info carries a timestamp attribute,
        // whether or not that timestamp verified.
        if (!o.has("timestamp")) {
            return "B-B";
        }
        if (!dss) {
            return "B-T";
        }
        // Example: a timestamped signature in a file with a DSS and a document timestamp in a
        // later revision is B-LTA; without that later document timestamp it is B-LT.
        return docTimestampAfter ? "B-LTA" : "B-LT";
    }

    /**
     * Reads the streams listed under the named DSS array, resolving indirect references;
     * non-stream items and streams that fail to read are skipped, at most 200 streams are read,
     * and each is cut at 20 MiB.
     */
    private static List<byte[]> dssStreams(COSDictionary dss, String name) {
        List<byte[]> list = new ArrayList<>();
        COSBase array = dss.getDictionaryObject(COSName.getPDFName(name));
        if (!(array instanceof COSArray)) {
            return list;
        }
        for (COSBase item : (COSArray) array) {
            COSBase stream = deref(item);
            if (stream instanceof COSStream && list.size() < 200) {
                try (java.io.InputStream in = ((COSStream) stream).createInputStream()) {
                    // at most 20 MiB per stream
                    list.add(in.readNBytes(20 * 1024 * 1024));
                } catch (IOException e) { // a broken stream is skipped
                }
            }
        }
        return list;
    }

    // the revocation status of each chain link from the DSS OCSP responses and CRLs,
    // decided per certificate and issuer pair
    private JsonArray embeddedRevocation(JsonArray chain, List<byte[]> ocsps, List<byte[]> crls) {
        JsonArray out = new JsonArray();
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            List<X509Certificate> certs = new ArrayList<>();
            // The entries carry base64 DER written by certificate(); a single entry without it
            // makes the whole result empty.
            for (int i = 0; i < chain.size(); i++) {
                JsonObject c = chain.get(i).getAsJsonObject();
                if (!c.has("der")) { // without the certificate bytes there is nothing to check
                    return out;
                }
                certs.add((X509Certificate) cf.generateCertificate(
                    new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(c.get("der").getAsString()))));
            }
            // Each certificate is checked with the next entry as its issuer, so a chain of three
            // gives two results and the top certificate gets none of its own.
            for (int i = 0; i + 1 < certs.size(); i++) {
                // Responder certificates are judged through responderTrust, with the same anchors
                // and EU rules as signers.
                out.add(RevocationChecker.fromEmbedded(certs.get(i), certs.get(i + 1), ocsps, crls, responderTrust()));
            }
            return out;
        } catch (Exception e) { // nothing to report is reported as nothing
            return out;
        }
    }

    /**
     * Builds the reported chain by following issuer names from the signer through others and the
     * anchors, taking the first candidate whose key verifies the certificate. The walk stops at a
     * self-signed certificate, when no issuer is found, after 10 entries, or when a certificate
     * repeats.
     */
    private JsonArray chain(X509Certificate signer, List<X509Certificate> others) {
        JsonArray chain = new JsonArray();
        List<X509Certificate> pool = new ArrayList<>(others);
        // the trust anchors complete the chain
        try {
            for (TrustAnchor anchor : trustAnchors()) {
                if (anchor.getTrustedCert() != null) {
                    pool.add(anchor.getTrustedCert());
                }
            }
        } catch (Exception e) { // fail soft: fewer links, not a failed check
        }
        Set<String> seen = new java.util.HashSet<>(); // a cross-signed hierarchy would spin the loop
        // seen.add returns false for a fingerprint met before, which ends the loop; each entry is
        // added before the self-signed test, so a root is still listed.
        for (X509Certificate c = signer; c != null && chain.size() < 10 && seen.add(fingerprint(c)); ) {
            JsonObject entry = certificate(c);
            String from = fetchedFrom.get(fingerprint(c));
            if (from != null) {
                entry.addProperty("fetchedFrom", from);
            }
            chain.add(entry);
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                break;
            }
            X509Certificate next = null;
            for (X509Certificate cand : pool) {
                if (cand.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                    try {
                        // A name match alone isn't enough, since several certificates can share a
                        // subject, so the signature must also verify with the candidate's key.
                        c.verify(cand.getPublicKey(), BC);
                        next = cand;
                        break;
                    } catch (Exception e) { // not this one
                    }
                }
            }
            c = next;
        }
        return chain;
    }

    /** Adds the issuers missing from the certificates, fetched from the AIA URLs of the certificates lacking them. */
    private List<X509Certificate> withMissingIssuers(X509Certificate signer, List<X509Certificate> certs) {
        if (issuerFetcher == null) {
            return certs;
        }
        List<X509Certificate> all = new ArrayList<>(certs);
        // a certificate issued by a trust anchor ends the search
        List<X509Certificate> anchorCerts = new ArrayList<>();
        try {
            for (TrustAnchor anchor : trustAnchors()) {
                if (anchor.getTrustedCert() != null) {
                    anchorCerts.add(anchor.getTrustedCert());
                }
            }
        } catch (Exception e) { // no anchors, no early stop - the walk's limits apply
        }
        int depth = 0;
        // Besides the anchor test, the walk ends after 6 steps, at a self-signed certificate, or
        // when no issuer is known or can be fetched.
        for (X509Certificate c = signer; depth < 6 && c != null
            && !c.getSubjectX500Principal().equals(c.getIssuerX500Principal())
            && issuerAmong(c, anchorCerts) == null; ++depth) {
            // An issuer already in the list is used without fetching; only a certificate whose
            // issuer is absent costs a fetch.
            X509Certificate issuer = issuerAmong(c, all);
            if (issuer == null) {
                issuer = fetchIssuer(c);
                if (issuer != null) {
                    all.add(issuer);
                }
            }
            // A null issuer ends the loop through the c != null test.
            c = issuer;
        }
        return all;
    }

    /**
     * Returns the first certificate whose subject equals c's issuer name and whose key verifies
     * c's signature, or null.
     */
    private static X509Certificate issuerAmong(X509Certificate c, List<X509Certificate> certs) {
        for (X509Certificate cand : certs) {
            if (cand.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                try {
                    c.verify(cand.getPublicKey(), BC);
                    return cand;
                } catch (Exception e) { // not this one
                }
            }
        }
        return null;
    }

    // each URL is fetched at most once; the parsed certificates are cached per URL
    private X509Certificate fetchIssuer(X509Certificate c) {
        // URLs are tried in AIA order: a cached URL costs no budget, an uncached one is fetched
        // only while budget remains, and once the budget is spent the first uncached URL ends the
        // search with null.
        for (String url : caIssuers(c)) {
            List<X509Certificate> got = fetchedByUrl.get(url);
            if (got == null) {
                if (fetchesLeft <= 0) {
                    return null;
                }
                --fetchesLeft;
                got = new ArrayList<>();
                try {
                    byte[] bytes = issuerFetcher.get(url);
                    for (java.security.cert.Certificate x : java.security.cert.CertificateFactory.getInstance("X.509")
                        .generateCertificates(new java.io.ByteArrayInputStream(bytes))) {
                        if (x instanceof X509Certificate) {
                            got.add((X509Certificate) x);
                        }
                    }
                } catch (Exception e) { // a dead endpoint ends this leg
                }
                // The list is cached even when it is empty after a failed fetch, so that URL isn't
                // tried again.
                fetchedByUrl.put(url, got);
            }
            X509Certificate issuer = issuerAmong(c, got);
            if (issuer != null) {
                // Recording the URL lets chain report where this issuer came from.
                fetchedFrom.put(fingerprint(issuer), url);
                return issuer;
            }
        }
        return null;
    }

    // up to two http(s) URLs the certificate's AIA points at for the issuer certificate - ldap is of no use here
    private static List<String> caIssuers(X509Certificate c) {
        List<String> urls = new ArrayList<>();
        try {
            byte[] ext = c.getExtensionValue(org.bouncycastle.asn1.x509.Extension.authorityInfoAccess.getId());
            if (ext == null) {
                return urls;
            }
            org.bouncycastle.asn1.x509.AuthorityInformationAccess aia =
                org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (org.bouncycastle.asn1.x509.AccessDescription d : aia.getAccessDescriptions()) {
                if (org.bouncycastle.asn1.x509.AccessDescription.id_ad_caIssuers.equals(d.getAccessMethod())) {
                    org.bouncycastle.asn1.x509.GeneralName n = d.getAccessLocation();
                    if (n.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier) {
                        // Only URI access locations are read; other GeneralName forms are skipped.
                        String url = n.getName().toString();
                        String lower = url.toLowerCase(java.util.Locale.ROOT);
                        if (lower.startsWith("http://") || lower.startsWith("https://")) {
                            if (urls.size() < 2) {
                                urls.add(url);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { // no AIA, no URLs
        }
        return urls;
    }

    /**
     * One chain entry: names, validity, the serial in upper-case hex, the SHA-256 fingerprint and
     * the DER as base64, which embeddedRevocation decodes again.
     */
    private static JsonObject certificate(X509Certificate c) {
        JsonObject o = new JsonObject();
        o.addProperty("name", commonName(c));
        o.addProperty("subject", c.getSubjectX500Principal().getName());
        o.addProperty("issuer", c.getIssuerX500Principal().getName());
        o.addProperty("notBefore", iso(c.getNotBefore()));
        o.addProperty("notAfter", iso(c.getNotAfter()));
        o.addProperty("serial", c.getSerialNumber().toString(16).toUpperCase(java.util.Locale.ROOT));
        o.addProperty("sha256", fingerprint(c));
        try { // the certificate bytes, needed for the embedded revocation check
            o.addProperty("der", java.util.Base64.getEncoder().encodeToString(c.getEncoded()));
        } catch (Exception e) {
        }
        return o;
    }

    /**
     * Upper-case SHA-256 hex, padded to 64 digits by %064X so leading zero bytes aren't lost; if
     * encoding fails, the serial in lower-case hex is returned instead and then serves as the key
     * in chain and fetchedFrom.
     */
    private static String fingerprint(X509Certificate c) {
        try {
            return String.format("%064X", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("SHA-256").digest(c.getEncoded())));
        } catch (Exception e) {
            return c.getSerialNumber().toString(16);
        }
    }

    // revisions counted by their startxref keywords, at least one
    private static int countRevisions(byte[] bytes) {
        // Counts every occurrence of the bytes anywhere in the file, stream data included; a file
        // with two incremental updates normally holds three startxref keywords and gives 3, and a
        // file with none still gives 1.
        byte[] needle = "startxref".getBytes();
        int n = 0;
        outer:
        for (int i = 0; i <= bytes.length - needle.length; ++i) {
            for (int j = 0; j < needle.length; ++j) {
                if (bytes[i + j] != needle[j]) {
                    continue outer;
                }
            }
            ++n;
        }
        return Math.max(1, n);
    }

    /**
     * Trust decisions about OCSP responder certificates, for {@link RevocationChecker#fromEmbedded(X509Certificate,
     * X509Certificate, List, List, ResponderTrust)}.
     *
     * @return a predicate that judges responders like a signer's own chain
     */
    public RevocationChecker.ResponderTrust responderTrust() {
        // Each call runs the full trust judgement into a scratch object, at the time the caller
        // passes, and answers only its trusted flag.
        return (responder, others, at) -> {
            JsonObject t = new JsonObject();
            trust(t, responder, others, at);
            return t.has("trusted") && t.get("trusted").getAsBoolean();
        };
    }

    /**
     * Writes trusted, trustedBy, eu, qc and qualified into o on success, or trusted false with a
     * trustProblem on failure. Path building runs first because it calls trustAnchors, which fills
     * the euByKey and otherKeys read right after.
     */
    private void trust(JsonObject o, X509Certificate signer, List<X509Certificate> others, Date at) {
        try {
            PKIXCertPathBuilderResult result;
            try {
                result = buildPath(signer, others, at, false);
            } catch (Exception e) {
                // the default provider found no path: retry with BouncyCastle
                result = buildPath(signer, others, at, true);
            }
            o.addProperty("trusted", true);
            o.addProperty("trustedBy", commonName(result.getTrustAnchor().getTrustedCert()));
            // the first certificate of the path, anchor included, that the EU list knows
            // (other than the signer itself) gives the EU status
            List<X509Certificate> path = new ArrayList<>();
            for (Certificate c : result.getCertPath().getCertificates()) {
                path.add((X509Certificate) c);
            }
            // anchorAt is the index the anchor gets when it is appended, so only entries below it
            // are certificates of the path itself.
            int anchorAt = path.size();
            path.add(result.getTrustAnchor().getTrustedCert());
            for (int i = 0; i < path.size(); ++i) {
                X509Certificate c = path.get(i);
                JsonObject svc = euByKey.get(EuTrustList.keyId(c));
                // The signer is skipped only as a path member; if the signer is itself the anchor,
                // its entry at anchorAt can still match.
                if (svc != null && !(i < anchorAt && c.equals(signer))) {
                    JsonObject eu = new JsonObject();
                    eu.addProperty("country", svc.get("country").getAsString());
                    eu.addProperty("tsp", svc.get("tsp").getAsString());
                    eu.addProperty("service", svc.get("name").getAsString());
                    eu.addProperty("type", svc.get("type").getAsString());
                    // The status is the history entry in force at the judging time, so a service
                    // that was qualified then and withdrawn later still counts as qualified.
                    String status = statusAt(svc, at);
                    eu.addProperty("status", status);
                    eu.addProperty("qualified", EuTrustList.QUALIFIED_STATUS.contains(status));
                    o.add("eu", eu);
                    // a non-qualified EU status withdraws trust unless the anchor is also
                    // trusted outside the EU list
                    if (!EuTrustList.QUALIFIED_STATUS.contains(status) && !otherKeys.contains(EuTrustList.keyId(result.getTrustAnchor().getTrustedCert()))) {
                        o.addProperty("trusted", false);
                        o.remove("trustedBy");
                        o.addProperty("trustProblem", "euNotQualified");
                    }
                    break;
                }
            }
            JsonObject qc = qcStatements(signer);
            if (qc != null) {
                o.add("qc", qc);
            }
            // qualified signature/seal = qualified CA/QC service + QC compliance and QSCD in the leaf
            String level = null;
            // Example: an EU service of type CA/QC with a qualified status, and a leaf with QC
            // compliance, QSCD and QC type eseal, gives seal; the same leaf without the eseal type
            // gives signature; a leaf without QSCD gives null.
            if (o.has("eu") && o.getAsJsonObject("eu").get("qualified").getAsBoolean()) {
                if ("CA/QC".equals(o.getAsJsonObject("eu").get("type").getAsString()) && qc != null
                    && qc.get("compliance").getAsBoolean() && qc.get("qscd").getAsBoolean()) {
                    // types is matched as JSON text, so eseal anywhere in the array selects seal
                    // even if esign is listed too.
                    level = qc.get("types").toString().contains("eseal") ? "seal" : "signature";
                }
            }
            o.addProperty("qualified", level);
        } catch (Exception e) {
            // Any exception, from path building or from the EU and QC steps after it, ends here;
            // trusted becomes false, while eu or qc already written stay.
            o.addProperty("trusted", false);
            boolean self = signer.getSubjectX500Principal().equals(signer.getIssuerX500Principal());
            boolean validThen = true;
            try {
                signer.checkValidity(at);
            } catch (Exception ex) {
                validThen = false;
            }
            // Problems are ranked: being outside the validity period at the judging time comes
            // before selfSigned, which comes before untrusted.
            o.addProperty("trustProblem", !validThen ? "notValidThen" : self ? "selfSigned" : "untrusted");
        }
    }

    /**
     * Builds a PKIX path from the signer to one of the anchors, with others as intermediates; with
     * bc the BouncyCastle builder is used and every certificate, the target included, is re-parsed
     * with that provider.
     */
    private PKIXCertPathBuilderResult buildPath(X509Certificate signer, List<X509Certificate> others, Date at, boolean bc) throws Exception {
        X509Certificate target = bc ? bcCertificate(signer) : signer;
        X509CertSelector sel = new X509CertSelector();
        sel.setCertificate(target);
        // trustAnchors may throw, for example when an extra certificate file can't be read; then
        // both attempts in trust fail and it reports the signer as untrusted.
        PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors(), sel);
        params.setRevocationEnabled(false); // no revocation checking in the path building
        params.setDate(at); // the path is validated at the given time
        List<X509Certificate> store = new ArrayList<>();
        if (bc) {
            // BouncyCastle certificates throughout
            store.add(target);
            for (X509Certificate c : others) {
                store.add(bcCertificate(c));
            }
        } else {
            store.addAll(others);
        }
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
        java.security.cert.CertPathBuilder builder = bc ? java.security.cert.CertPathBuilder.getInstance("PKIX", BC) : java.security.cert.CertPathBuilder.getInstance("PKIX");
        return (PKIXCertPathBuilderResult) builder.build(params);
    }

    // the certificate re-parsed with BouncyCastle; on failure the original
    private static X509Certificate bcCertificate(X509Certificate c) {
        try {
            return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new java.io.ByteArrayInputStream(c.getEncoded()));
        } catch (Exception e) {
            return c;
        }
    }

    // the status of the latest history entry that started no later than the given time
    private static String statusAt(JsonObject svc, Date at) {
        // Example: entries starting at t1 < t2 with statuses A and B give A for a time between t1
        // and t2, B for any time from t2 on, and the initial value for a time before t1.
        String status = "";
        Date best = null;
        for (com.google.gson.JsonElement e : svc.getAsJsonArray("history")) {
            Date from = isoDate(e.getAsJsonObject().get("from").getAsString());
            if (from != null && !from.after(at) && (best == null || from.after(best))) {
                best = from;
                status = e.getAsJsonObject().get("status").getAsString();
            }
        }
        return status;
    }

    // the ETSI QC statements of a certificate: QC compliance, QSCD and the QC types
    static JsonObject qcStatements(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue("1.3.6.1.5.5.7.1.3"); // id_pe_qcStatements
        if (ext == null) {
            return null;
        }
        boolean compliance = false;
        boolean qscd = false;
        JsonArray types = new JsonArray();
        try {
            // The extension value is an OCTET STRING that wraps the QCStatements SEQUENCE, so it
            // is unwrapped first; the first element of each statement is its OID.
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1OctetString.getInstance(ext).getOctets());
            for (int i = 0; i < seq.size(); ++i) {
                ASN1Sequence st = ASN1Sequence.getInstance(seq.getObjectAt(i));
                String id = ASN1ObjectIdentifier.getInstance(st.getObjectAt(0)).getId();
                if ("0.4.0.1862.1.1".equals(id)) {
                    compliance = true; // qcCompliance
                }
                if ("0.4.0.1862.1.4".equals(id)) {
                    qscd = true; // qcSSCD
                }
                if ("0.4.0.1862.1.6".equals(id) && st.size() > 1) { // qcType: esign / eseal / web
                    ASN1Sequence t = ASN1Sequence.getInstance(st.getObjectAt(1));
                    for (int j = 0; j < t.size(); ++j) {
                        String tid = ASN1ObjectIdentifier.getInstance(t.getObjectAt(j)).getId();
                        // Known QC type OIDs become esign, eseal or web, and unknown ones are
                        // listed by their dotted OID.
                        types.add("0.4.0.1862.1.6.1".equals(tid) ? "esign"
                            : "0.4.0.1862.1.6.2".equals(tid) ? "eseal"
                            : "0.4.0.1862.1.6.3".equals(tid) ? "web" : tid);
                    }
                }
            }
        } catch (Exception e) { // a corrupted extension counts as none
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("compliance", compliance);
        o.addProperty("qscd", qscd);
        o.add("types", types);
        return o;
    }

    /**
     * Builds the anchor set once and caches it until a setter clears it; each rebuild also
     * replaces otherKeys and euByKey. The system stores and extra files are read first, then
     * otherKeys is taken, then the EU certificates are added.
     */
    private Set<TrustAnchor> trustAnchors() throws Exception {
        if (anchors != null) {
            return anchors;
        }
        Set<TrustAnchor> set = new java.util.HashSet<>();
        if (systemRoots) {
            // the JDK's CA bundle, plus the Windows root store on Windows
            java.io.File cacerts = new java.io.File(System.getProperty("java.home"), "lib/security/cacerts");
            // A missing cacerts file is skipped, but one that fails to load makes the whole build
            // throw, as does any unreadable extra file.
            if (cacerts.exists()) {
                java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                try (java.io.InputStream in = new java.io.FileInputStream(cacerts)) {
                    ks.load(in, null);
                }
                addAnchors(set, ks);
            }
            if (System.getProperty("os.name", "").startsWith("Windows")) {
                try {
                    java.security.KeyStore ks = java.security.KeyStore.getInstance("Windows-ROOT");
                    // Windows-ROOT loads from the operating system's store, so it takes no stream
                    // or password.
                    ks.load(null, null);
                    addAnchors(set, ks);
                } catch (Exception e) { // store not available: fail soft
                }
            }
        }
        for (java.io.File f : extraRoots) {
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                for (Certificate c : java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    // Every certificate in the file becomes an anchor, so a file with several PEM
                    // blocks adds them all.
                    set.add(new TrustAnchor((X509Certificate) c, null));
                }
            }
        }
        // keys of the anchors trusted outside the EU list
        otherKeys = new HashSet<>();
        for (TrustAnchor anchor : set) {
            otherKeys.add(EuTrustList.keyId(anchor.getTrustedCert()));
        }
        // the certificates of EU services that were ever qualified also act as trust anchors
        euByKey = new HashMap<>();
        if (euList != null && euList.has("services")) {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            for (com.google.gson.JsonElement e : euList.getAsJsonArray("services")) {
                JsonObject svc = e.getAsJsonObject();
                // A service whose history ever had a qualified status contributes all its
                // certificates even if it is withdrawn now; statusAt later decides the status at
                // the judging time.
                boolean ever = false;
                for (com.google.gson.JsonElement h : svc.getAsJsonArray("history")) {
                    if (EuTrustList.QUALIFIED_STATUS.contains(h.getAsJsonObject().get("status").getAsString())) {
                        ever = true;
                    }
                }
                if (!ever) {
                    continue;
                }
                for (com.google.gson.JsonElement c : svc.getAsJsonArray("certificates")) {
                    try {
                        X509Certificate x = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(
                            java.util.Base64.getDecoder().decode(c.getAsString())));
                        set.add(new TrustAnchor(x, null));
                        // putIfAbsent keeps the first service that lists a key, so a certificate
                        // shared by two services maps to the one earlier in the list.
                        euByKey.putIfAbsent(EuTrustList.keyId(x), svc);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        anchors = set;
        return anchors;
    }

    /**
     * Adds the X.509 certificate of each key store alias as an anchor without name constraints;
     * other certificate types are ignored.
     */
    private static void addAnchors(Set<TrustAnchor> set, java.security.KeyStore ks) throws Exception {
        java.util.Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            java.security.cert.Certificate c = ks.getCertificate(e.nextElement());
            if (c instanceof X509Certificate) {
                set.add(new TrustAnchor((X509Certificate) c, null));
            }
        }
    }

    /**
     * True when both are the same object or share an indirect object key; a null on either side
     * compares as different, so a missing DocMDP reference matches no signature.
     */
    private static boolean same(COSBase a, COSBase b) {
        return a != null && b != null && (a == b || a.getKey() != null && a.getKey().equals(b.getKey()));
    }

    /**
     * Resolves one level of indirect reference; direct objects pass through unchanged.
     */
    private static COSBase deref(COSBase base) {
        return base instanceof COSObject ? ((COSObject) base).getObject() : base;
    }

    /**
     * Parses the UTC form that iso writes; unparsable text gives the current time, not null.
     */
    private static Date isoDate(String s) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(s);
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Formats in UTC with a trailing Z; a new formatter is made per call because SimpleDateFormat
     * instances hold mutable state.
     */
    private static String iso(Date d) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /**
     * The subject's CN, or the full subject name if there is none.
     */
    public static String commonName(X509Certificate cert) {
        // Reads the first value of the first CN RDN; a parsing failure or a subject without a CN
        // falls through to the full RFC 2253 subject name.
        try {
            org.bouncycastle.asn1.x500.RDN[] cn = org.bouncycastle.asn1.x500.X500Name
                .getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN);
            if (cn.length > 0) {
                return org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(cn[0].getFirst().getValue());
            }
        } catch (Exception e) {
        }
        return cert.getSubjectX500Principal().getName();
    }
}
