/*
 * Reports what incremental updates changed after a signature, by comparing the signed prefix of
 * the file with the whole document. `analyse` loads the prefix and tags every object of the whole
 * document with a `Role` via `roles`. It then compares page counts and per-page content
 * references, and finds annotations that were dropped. Last, it walks the whole file's
 * cross-reference table, skipping entries with an unchanged position or equal canonical content,
 * and sorts the rest into a `Result` by role. Because `put` keeps the first role given, the
 * tagging order in `roles` decides which role a shared object gets.
 */
package org.brarilio.tools.commons.signature;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * Compares the revision covered by a signature with the whole file to find what the later
 * incremental updates changed.
 */
final class SignatureChanges {

    /**
     * Only static helpers are offered, so no instances are made.
     */
    private SignatureChanges() {
    }

    /** The changes found after the signed revision. */
    static final class Result {
        /** Pages added, pages removed and pages whose content changed. */
        int pagesAdded;
        /**
         * `pagesRemoved` is never negative, since `analyse` clamps both page-count differences at
         * zero.
         */
        int pagesRemoved;
        /**
         * Holds 1-based page numbers in the order first found; the set merges a page flagged both
         * by `samePage` and by a changed content stream.
         */
        final Set<Integer> pagesModified = new LinkedHashSet<>();

        /** Names of form fields whose objects changed. */
        final Set<String> fieldsFilled = new LinkedHashSet<>();

        /** Names of signature fields that changed. */
        final Set<String> signaturesAdded = new LinkedHashSet<>();

        /** Non-widget annotations added, changed and removed, by page and subtype. */
        final List<JsonObject> annotationsAdded = new ArrayList<>();
        /**
         * These are lists, so one annotation can appear twice, for example once when its
         * dictionary was rewritten and once when its appearance stream was.
         */
        final List<JsonObject> annotationsChanged = new ArrayList<>();
        final List<JsonObject> annotationsRemoved = new ArrayList<>();

        /** Whether DSS validation data changed. */
        boolean validationData;

        /** Changed objects without a known role. */
        int other;

        /**
         * Every count is zero or more, so the sum is positive exactly when some category holds
         * something; DSS changes count on their own.
         */
        boolean any() {
            return pagesAdded + pagesRemoved + pagesModified.size()
                    + fieldsFilled.size() + signaturesAdded.size()
                    + annotationsAdded.size() + annotationsChanged.size() + annotationsRemoved.size()
                    + other > 0 || validationData;
        }

        /**
         * True when any annotation list is non-empty; widget changes never land in these lists.
         */
        boolean annotations() {
            return !annotationsAdded.isEmpty() || !annotationsChanged.isEmpty() || !annotationsRemoved.isEmpty();
        }

        /**
         * Added, removed and modified pages together; zero only when the page tree looks
         * untouched.
         */
        boolean pages() {
            return pagesAdded + pagesRemoved + pagesModified.size() > 0;
        }

        /**
         * Writes every category under a fixed key, with sets and lists in insertion order.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("pagesAdded", pagesAdded);
            o.addProperty("pagesRemoved", pagesRemoved);
            o.add("pagesModified", ints(pagesModified));
            o.add("fieldsFilled", strings(fieldsFilled));
            o.add("signaturesAdded", strings(signaturesAdded));
            o.add("annotationsAdded", objects(annotationsAdded));
            o.add("annotationsChanged", objects(annotationsChanged));
            o.add("annotationsRemoved", objects(annotationsRemoved));
            o.addProperty("validationData", validationData);
            o.addProperty("other", other);
            return o;
        }
    }

    /**
     * `signedLength` is the byte length of the signed revision and must lie between zero and
     * `file.length`. `whole` is the full file already loaded by the caller, who also closes it;
     * only the revision loaded here is closed.
     */
    static Result analyse(byte[] file, int signedLength, PDDocument whole) throws IOException {
        Result r = new Result();
        // The document as it stood when signed is read from the signed prefix of the file.
        try (PDDocument revision = Loader.loadPDF(Arrays.copyOf(file, signedLength))) {
            // Both tables map an object key to where the object sits in its file, so an equal
            // position means the later update did not rewrite it.
            Map<COSObjectKey, Long> before = revision.getDocument().getXrefTable();
            Map<COSObjectKey, Long> after = whole.getDocument().getXrefTable();
            // Roles come from the whole file only; objects that exist only in the signed revision
            // are never visited by the loop below.
            Map<COSObjectKey, Role> roles = roles(whole);

            int n0 = revision.getNumberOfPages();
            int n1 = whole.getNumberOfPages();
            // For example, with 3 pages signed and 5 now, `pagesAdded` is 2 and `pagesRemoved` is
            // 0.
            r.pagesAdded = Math.max(0, n1 - n0);
            r.pagesRemoved = Math.max(0, n0 - n1);

            // Only the pages both versions share are compared, by index, so added pages are not
            // also listed as modified.
            for (int i = 0; i < Math.min(n0, n1); i++) {
                if (!samePage(revision.getPage(i), whole.getPage(i))) {
                    r.pagesModified.add(i + 1);
                }
            }

            // Annotations of the signed revision that no page of the whole file carries any more.
            Set<COSObjectKey> nowThere = new HashSet<>();
            // Collects keys still tagged as annotations in the whole file; merged field widgets
            // retagged by `field` are left out, but widgets are skipped below anyway.
            for (Map.Entry<COSObjectKey, Role> e : roles.entrySet()) {
                if ("annotation".equals(e.getValue().kind)) {
                    nowThere.add(e.getKey());
                }
            }
            for (int i = 0; i < n0; i++) {
                for (PDAnnotation a : revision.getPage(i).getAnnotations()) {
                    COSObjectKey k = a.getCOSObject().getKey();
                    // Direct annotation dictionaries have no key and cannot be matched, so they
                    // are skipped; widgets are skipped because form changes are reported through
                    // fields.
                    if (k != null && !nowThere.contains(k) && !"Widget".equals(a.getSubtype())) {
                        r.annotationsRemoved.add(annotation(i + 1, a.getSubtype()));
                    }
                }
            }

            // Each entry of the whole file's table is checked, including objects newly added by
            // the update.
            for (Map.Entry<COSObjectKey, Long> e : after.entrySet()) {
                Long old = before.get(e.getKey());
                // `&&` binds tighter than `||`: an object is skipped if it kept its position or
                // has the same canonical content. A new object (`old == null`) is never skipped.
                if (old != null && old.equals(e.getValue()) || old != null && sameContent(revision, whole, e.getKey())) {
                    continue;
                }
                Role role = roles.get(e.getKey());
                // Changed objects that belong to no known part of the document.
                if (role == null) {
                    // Rewritten objects no walk in `roles` reached, such as object streams or
                    // unlinked objects, only add to this count.
                    r.other++;
                    continue;
                }
                switch (role.kind) {
                    case "content" -> {
                        // Content on pages past the shared range is already covered by
                        // `pagesAdded`; for example, with `n0`=3 and `n1`=5, a stream on page 4 is
                        // ignored here.
                        if (role.page > 0 && role.page <= Math.min(n0, n1)) {
                            r.pagesModified.add(role.page);
                        }
                    }
                    case "annotation" -> {
                        // Widget changes are reported through their fields; a new annotation has
                        // no old entry, so it goes to the added list.
                        if (!role.widget) {
                            (old == null ? r.annotationsAdded : r.annotationsChanged)
                                    .add(annotation(role.page, role.name));
                        }
                    }
                    case "appearance" -> {
                        // A rewritten appearance of an existing non-widget annotation is a visible
                        // change of that annotation; new appearance objects come with their annotation.
                        if (!role.widget && old != null) {
                            r.annotationsChanged.add(annotation(role.page, role.name));
                        }
                    }
                    // The name can be null when no `/T` appears up the field tree; a signature
                    // field's name is removed from this set after the loop.
                    case "field" -> r.fieldsFilled.add(role.name);
                    case "signature" -> r.signaturesAdded.add(role.name);
                    // Any rewritten DSS object, or one reached from it, marks validation data as
                    // changed.
                    case "dss" -> r.validationData = true;
                    // Roles "page" and "bookkeeping" are structural, so rewritten page
                    // dictionaries, the catalog or `/Annots` arrays are neither reported nor
                    // counted as other.
                    default -> {
                    }
                }
            }

            // A signature field is not counted as a filled field as well.
            r.fieldsFilled.removeAll(r.signaturesAdded);
        }
        // Page order in `pagesModified` follows detection: first by `samePage`, then by changed
        // content streams.
        return r;
    }

    // An object rewritten by an update may still have the same content.
    private static boolean sameContent(PDDocument revision, PDDocument whole, COSObjectKey key) {
        // Reads the object under the same key from both documents and compares their canonical
        // text; any failure, including the depth limit in `canon`, counts as a change, so the
        // object is reported rather than hidden.
        try {
            COSObject a = revision.getDocument().getObjectFromPool(key);
            COSObject b = whole.getDocument().getObjectFromPool(key);
            StringBuilder x = new StringBuilder();
            StringBuilder y = new StringBuilder();
            canon(a.getObject(), x, 0);
            canon(b.getObject(), y, 0);
            return x.toString().equals(y.toString());
        } catch (Exception e) {
            return false;
        }
    }

    private static void canon(COSBase b, StringBuilder s, int depth) throws IOException {
        // References are not followed, so there are no cycles; the limit only bounds deeply nested
        // direct objects, and passing it makes `sameContent` return false.
        if (depth > 20) throw new IOException("too deep");
        if (b == null) s.append("null");
        // References are written as their object number, not followed.
        else if (b instanceof COSObject) {
            // A reference without a key is written as "R?".
            COSObjectKey k = ((COSObject) b).getKey();
            s.append("R").append(k == null ? "?" : k.getNumber() + "_" + k.getGeneration());
        } else if (b instanceof COSDictionary d) {
            // Entries are sorted by name, so `<</A 1 /B 2>>` and `<</B 2 /A 1>>` give the same
            // text.
            List<COSName> keys = new ArrayList<>(d.keySet());
            keys.sort((p, q) -> p.getName().compareTo(q.getName()));
            s.append("<<");
            for (COSName k : keys) {
                s.append('/').append(k.getName()).append(' ');
                canon(d.getItem(k), s, depth + 1);
                s.append(' ');
            }
            s.append(">>");
            // Stream data is compared by a hash of its raw bytes.
            if (b instanceof COSStream) {
                // The raw, still-encoded bytes are hashed, so identical data saved with a
                // different filter counts as changed; the stream dictionary itself was already
                // written above.
                try (InputStream in = ((COSStream) b).createRawInputStream()) {
                    s.append(Base64.getEncoder().encodeToString(
                            MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
            }
        } else if (b instanceof COSArray) {
            s.append('[');
            for (COSBase c : (COSArray) b) {
                canon(c, s, depth + 1);
                s.append(' ');
            }
            s.append(']');
        } else s.append(b.getClass().getSimpleName()).append(':').append(b);
    }

    // Same content stream objects, media box and rotation.
    private static boolean samePage(PDPage a, PDPage b) {
        // Compares which content stream objects the page references, not their data; a stream
        // rewritten under the same key passes here and is caught by the cross-reference loop
        // through its "content" role.
        return Objects.equals(keys(a.getCOSObject().getDictionaryObject(COSName.CONTENTS), a.getCOSObject()),
                keys(b.getCOSObject().getDictionaryObject(COSName.CONTENTS), b.getCOSObject()))
                && Objects.equals(a.getMediaBox().toString(), b.getMediaBox().toString())
                && a.getRotation() == b.getRotation();
    }

    /**
     * Returns the key text of each content stream in order, so reordering streams counts as a
     * change. A direct stream yields "null", and a page without `/Contents` yields an empty list.
     */
    private static List<String> keys(COSBase contents, COSDictionary page) {
        List<String> list = new ArrayList<>();
        if (contents instanceof COSArray) {
            for (COSBase c : (COSArray) contents) {
                list.add(String.valueOf(deref(c).getKey()));
            }
        } else if (contents != null) {
            list.add(String.valueOf(contents.getKey()));
        }
        return list;
    }

    // Every object of the document is tagged with the part of the document it belongs to.

    private record Role(String kind, int page, String name, boolean widget) {
    }

    /**
     * Tagging order matters because `put` keeps the first role: document structure first, then
     * pages with their content, annotations and appearances, then form fields, then DSS. `field`
     * is the one place that overrides a role, and only an "annotation" role.
     */
    private static Map<COSObjectKey, Role> roles(PDDocument doc) throws IOException {
        Map<COSObjectKey, Role> roles = new HashMap<>();
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        put(roles, catalog, new Role("bookkeeping", 0, null, false));
        put(roles, doc.getDocumentInformation().getCOSObject(), new Role("bookkeeping", 0, null, false));
        put(roles, catalog.getDictionaryObject(COSName.METADATA), new Role("bookkeeping", 0, null, false));
        put(roles, catalog.getDictionaryObject(COSName.PAGES), new Role("bookkeeping", 0, null, false));

        // Page numbers start at 1, matching the numbers `analyse` reports.
        int p = 0;
        for (PDPage page : doc.getPages()) {
            p++;
            put(roles, page.getCOSObject(), new Role("page", p, null, false));
            COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            if (contents instanceof COSArray) {
                // An indirect `/Contents` array is tagged too, so adding a stream to a page's
                // array marks that page as modified.
                put(roles, contents, new Role("content", p, null, false));
                for (COSBase c : (COSArray) contents) {
                    put(roles, deref(c), new Role("content", p, null, false));
                }
            } else put(roles, contents, new Role("content", p, null, false));
            COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
            // The `/Annots` array is structural; adding an annotation is reported through the new
            // annotation object itself.
            put(roles, annots, new Role("bookkeeping", p, null, false));
            for (PDAnnotation a : page.getAnnotations()) {
                boolean widget = "Widget".equals(a.getSubtype());
                put(roles, a.getCOSObject(), new Role("annotation", p, a.getSubtype(), widget));
                // Appearance dictionaries and streams are tagged down to the depth limit of `all`,
                // carrying the annotation's page, subtype and widget flag.
                all(roles, a.getCOSObject().getDictionaryObject(COSName.AP),
                        new Role("appearance", p, a.getSubtype(), widget), 0);
            }
        }

        COSBase acro = catalog.getDictionaryObject(COSName.ACRO_FORM);
        if (acro instanceof COSDictionary) {
            put(roles, acro, new Role("bookkeeping", 0, null, false));
            COSBase fields = ((COSDictionary) acro).getDictionaryObject(COSName.FIELDS);
            put(roles, fields, new Role("bookkeeping", 0, null, false));
            if (fields instanceof COSArray) {
                for (COSBase f : (COSArray) fields) {
                    // Each top-level field starts with a fresh `seen` set and no parent name.
                    field(roles, deref(f), null, new HashSet<>());
                }
            }
            COSBase dr = ((COSDictionary) acro).getDictionaryObject(COSName.DR);
            put(roles, dr, new Role("bookkeeping", 0, null, false));
        }

        // Document security store with validation data.
        COSBase dss = catalog.getDictionaryObject(COSName.getPDFName("DSS"));
        if (dss instanceof COSDictionary) {
            put(roles, dss, new Role("dss", 0, null, false));
            for (COSName key : new COSName[]{COSName.getPDFName("Certs"), COSName.getPDFName("OCSPs"),
                    COSName.getPDFName("CRLs"), COSName.getPDFName("VRI")}) {
                // Each of `/Certs`, `/OCSPs`, `/CRLs` and `/VRI` is tagged with everything it
                // references, down to the depth limit.
                all(roles, ((COSDictionary) dss).getDictionaryObject(key), new Role("dss", 0, null, false), 0);
            }
        }
        return roles;
    }

    /**
     * `seen` stops a node already visited in this tree from being walked again, for example
     * through a loop in `/Kids`.
     */
    private static void field(Map<COSObjectKey, Role> roles, COSBase node, String parent, Set<COSBase> seen) {
        if (!(node instanceof COSDictionary) || !seen.add(node)) return;
        COSDictionary d = (COSDictionary) node;
        String part = d.getString(COSName.T);
        // Partial names are joined with dots, so parent "form" and part "name" give "form.name"; a
        // kid without `/T`, such as a widget, takes its parent's name.
        String name = part == null ? parent : parent == null ? part : parent + "." + part;
        // `/FT` is looked up through `/Parent`, so widget kids of a signature field also count as
        // signature.
        boolean sig = COSName.SIG.equals(inherited(d, COSName.FT));
        COSBase v = d.getDictionaryObject(COSName.V);
        if (sig && v instanceof COSDictionary) {
            // The signature dictionary of a signed field.
            put(roles, v, new Role("signature", 0, name, false));
        }
        // A field merged with its widget belongs to the field rather than to the annotation.
        Role own = new Role(sig ? "signature" : "field", 0, name, false);
        // An untagged field object takes the field's role. One already tagged "annotation",
        // meaning a field merged with its widget, is retagged, so a rewrite reports the field.
        // Other roles are kept.
        if (d.getKey() != null && !roles.containsKey(d.getKey())) {
            roles.put(d.getKey(), own);
        } else if (d.getKey() != null && "annotation".equals(roles.get(d.getKey()).kind)) {
            roles.put(d.getKey(), own);
        }
        // An indirect value of an ordinary field, such as a stream, is tagged with the field, so
        // rewriting only the value still reports the field.
        if (!sig && v != null && v.getKey() != null) put(roles, v, own);
        COSBase kids = d.getDictionaryObject(COSName.KIDS);
        if (kids instanceof COSArray) {
            for (COSBase k : (COSArray) kids) {
                field(roles, deref(k), name, seen);
            }
        }
    }

    // Looks the key up along the /Parent chain.
    private static COSBase inherited(COSDictionary d, COSName key) {
        // Walks from `d` up through `/Parent` dictionaries and returns the first non-null value
        // found; it returns null if none has the key.
        for (COSDictionary x = d; x != null; x = x.getDictionaryObject(COSName.PARENT) instanceof COSDictionary
                ? (COSDictionary) x.getDictionaryObject(COSName.PARENT) : null) {
            COSBase v = x.getDictionaryObject(key);
            if (v != null) return v;
        }
        return null;
    }

    // Tags the node and everything it references, down to a fixed depth.
    private static void all(Map<COSObjectKey, Role> roles, COSBase node, Role role, int depth) {
        // Depth 0 is the node itself, so at most five levels are tagged; `put` ignores direct
        // objects along the way, though their children are still walked.
        node = deref(node);
        if (node == null || depth > 4) return;
        put(roles, node, role);
        if (node instanceof COSArray) {
            for (COSBase c : (COSArray) node) {
                all(roles, c, role, depth + 1);
            }
        } else if (node instanceof COSDictionary) {
            for (COSBase c : ((COSDictionary) node).getValues()) {
                all(roles, c, role, depth + 1);
            }
        }
    }

    // The first role given to an object wins.
    private static void put(Map<COSObjectKey, Role> roles, COSBase node, Role role) {
        // Only indirect objects have a key; direct objects are part of their container and share
        // its role.
        node = deref(node);
        if (node != null && node.getKey() != null) {
            roles.putIfAbsent(node.getKey(), role);
        }
    }

    /**
     * Resolves one level of reference; other values pass through unchanged.
     */
    private static COSBase deref(COSBase b) {
        return b instanceof COSObject ? ((COSObject) b).getObject() : b;
    }

    // ---------------------------------------------------------------------
    // JSON
    // ---------------------------------------------------------------------

    private static JsonObject annotation(int page, String type) {
        // One entry of an annotation list, holding the page number and annotation subtype; either
        // may be zero or null when the role carried none.
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        o.addProperty("type", type);
        return o;
    }

    /**
     * Copies in set order, so page numbers keep their detection order.
     */
    private static JsonArray ints(Set<Integer> set) {
        JsonArray a = new JsonArray();
        set.forEach(a::add);
        return a;
    }

    private static JsonArray strings(Set<String> set) {
        JsonArray a = new JsonArray();
        set.forEach(a::add);
        return a;
    }

    private static JsonArray objects(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }
}
