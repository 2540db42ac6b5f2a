package org.brarilio.tools.commons;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/**
 * Sets bookmarks (outline) in a PDF document.
 */
public class PdfBookmarksSetter {
    /** Depth bound for name-tree traversal, guarding against deep or cyclic trees. */
    private static final int MAX_NAME_TREE_DEPTH = 64;

    /**
     * Owned by the caller: this class mutates the catalog and outline of this document but never
     * closes or saves it.
     */
    private PDDocument pdfDoc;
    /** Whether the input already carried a /Dests name tree (the recorded baseline). */
    private boolean hadNameTree;
    
    public PdfBookmarksSetter(PDDocument pdfDoc) {
        this.pdfDoc = pdfDoc;
    }
    
    /**
     * Replaces any existing outline wholesale; items are appended in JSON array order, and an
     * empty array yields an empty outline.
     */
    public void setBookmarks(JsonArray bookmarks) throws IOException {
        // Record BEFORE the loop and never inspect mutable state again: the loop
        // attaches /Dests, so any "is there a catalog /Dests now?" check afterwards
        // reflects our own structure, not the input's. This flag is the sole
        // discriminator between a user-owned legacy /Dests dict (fidelity) and a
        // name tree we attach ourselves (lookup interop).
        COSDictionary names = pdfDoc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.NAMES);
        // Only the catalog /Names /Dests tree counts here; a catalog-level /Dests dictionary alone
        // leaves this false, so legacy entries can still be rewritten in place.
        hadNameTree = names != null && names.getCOSDictionary(COSName.DESTS) != null;
        PDDocumentOutline outline = new PDDocumentOutline();
        addOutlineItems(outline, bookmarks, pdfDoc);
        pdfDoc.getDocumentCatalog().setDocumentOutline(outline);
    }
    
    /**
     * Every element must be a JSON object; anything else throws from getAsJsonObject and aborts
     * the whole run.
     */
    private void addOutlineItems(PDOutlineNode parentNode, JsonArray outlineData, PDDocument document) throws IOException {
        for (JsonElement el : outlineData) {
            addOutlineItem(parentNode, el.getAsJsonObject(), document);
        }
    }
    
    /**
     * A missing "title" throws, because getAsJsonPrimitive returns null and getAsString is then
     * called on it.
     */
    private void addOutlineItem(PDOutlineNode parentNode, JsonObject outlineData, PDDocument document) throws IOException {
        PDOutlineItem outlineItem = new PDOutlineItem();
        outlineItem.setTitle(outlineData.getAsJsonPrimitive("title").getAsString());
        
        String url = bookmarkUrl(outlineData);
        if (url != null) {
            // URL take precedence over everything.
            PDActionURI uri = new PDActionURI();
            uri.setURI(url);
            outlineItem.setAction(uri);
            // apply style (color, bold, italic) if provided
            applyStyle(outlineItem, outlineData);
            parentNode.addLast(outlineItem);
            
            // also add children (if present)
            if (outlineData.has("children")) {
                JsonArray children = outlineData.getAsJsonArray("children");
                if (!children.isEmpty()) {
                    addOutlineItems(outlineItem, children, document);
                }
            }
            // apply initial expansion state after children are added
            applyOpen(outlineItem, outlineData);
            return;
        }
        
        // An item may carry both a destination and a destination name;
        // both are respected.
        
        JsonElement destData = getOne(outlineData, "dest", "destination");
        
        // A non-array "rdest" is dropped, so later steps can rely on it being either null or an
        // array.
        JsonElement rdestData = outlineData.get("rdest");
        if (rdestData != null && !rdestData.isJsonArray()) {
            rdestData = null;
        }
        
        // An explicit JSON null for "dest" is treated the same as an absent key, leaving the item
        // without a destination.
        PDDestination destination = destData != null && !destData.isJsonNull()
                ? toDestination(document, destData, rdestData)
                : null;
        
        JsonElement destNameData = outlineData.get("destName");
        if (destNameData != null && destNameData.isJsonPrimitive()) {
            String destName = destNameData.getAsString();
            if (!destName.isEmpty()) {
                // A destName overrides the destination built from dest/rdest, but only when it
                // resolves to something; otherwise the earlier destination is kept.
                destination = toNamedDestination(document, destName, destData, rdestData, destination);
            }
        }
        
        // Destination may still be null here, giving an item that has a title and children but no
        // jump target.
        outlineItem.setDestination(destination);
        // apply style (color, bold, italic) if provided
        applyStyle(outlineItem, outlineData);
        parentNode.addLast(outlineItem);
        
        // also add children (if present)
        if (outlineData.has("children")) {
            JsonArray children = outlineData.getAsJsonArray("children");
            if (!children.isEmpty()) {
                addOutlineItems(outlineItem, children, document);
            }
        }
        // apply initial expansion state after children are added
        applyOpen(outlineItem, outlineData);
    }

    /**
     * Must run after the children are added, because openNode depends on hasChildren and on the
     * child count.
     */
    private static void applyOpen(PDOutlineItem outlineItem, JsonObject outlineData) {
        // optional, default false; only expand if open=true and node has children
        JsonElement el = outlineData.get("open");
        boolean open = el != null && el.isJsonPrimitive()
                && el.getAsJsonPrimitive().isBoolean() && el.getAsBoolean();
        // Only a JSON boolean true counts; a string such as "true" or the number 1 leaves the node
        // closed.
        if (open && outlineItem.hasChildren()) {
            outlineItem.openNode();
        }
    }
    
    /** The item's /A URI, or null if it has none or it is not an http(s), ftp or mailto link ({@code url} takes precedence over everything else). */
    static String bookmarkUrl(JsonObject outlineData) {
        JsonElement el = outlineData.get("url");
        if (el != null && el.isJsonPrimitive()) {
            String url = el.getAsString().trim();
            return url.matches("(?i)(https?|ftp)://\\S+|mailto:\\S+") ? url : null;
        }
        return null;
    }

    private void applyStyle(PDOutlineItem outlineItem, JsonObject outlineData) {
        // One catch covers all style fields, so a bad color makes bold and italic be skipped as
        // well.
        try {
            // color
            JsonElement colorEl = outlineData.get("color");
            if (colorEl != null && colorEl.isJsonPrimitive()) {
                String hex = colorEl.getAsString();
                // Only the first six hex digits are read; for example "#FF8000AA" gives RGB
                // (255,128,0) and the trailing alpha is ignored. Malformed digits throw
                // NumberFormatException, which the catch below swallows.
                if (hex != null && hex.startsWith("#") && hex.length() >= 7) {
                    int r = Integer.parseInt(hex.substring(1, 3), 16);
                    int g = Integer.parseInt(hex.substring(3, 5), 16);
                    int b = Integer.parseInt(hex.substring(5, 7), 16);
                    outlineItem.setTextColor(new Color(r, g, b));
                }
            }
            // bold
            JsonElement boldEl = outlineData.get("bold");
            if (boldEl != null && boldEl.isJsonPrimitive() && boldEl.getAsJsonPrimitive().isBoolean()) {
                if (boldEl.getAsBoolean()) {
                    outlineItem.setBold(true);
                }
            }
            // italic
            JsonElement italicEl = outlineData.get("italic");
            if (italicEl != null && italicEl.isJsonPrimitive() && italicEl.getAsJsonPrimitive().isBoolean()) {
                if (italicEl.getAsBoolean()) {
                    outlineItem.setItalic(true);
                }
            }
        } catch (Exception e) {
            // ignore invalid style values
        }
    }
    
    /**
     * Null for a missing, non-primitive or non-numeric slot; the callers map null to -1.
     */
    private Number getNumber(JsonArray arr, int index) {
        if (arr.size() <= index) {
            return null;
        }
        JsonElement e = arr.get(index);
        if (!e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive jp = e.getAsJsonPrimitive();
        if (!jp.isNumber()) {
            return null;
        }
        return jp.getAsNumber();
    }
    
    /**
     * Returns the first key that is present, even when its value is JSON null, so "dest": null
     * hides "destination".
     */
    private JsonElement getOne(JsonObject data, String... keys) {
        for (int i=0; i!=keys.length; ++i) {
            JsonElement value = data.get(keys[i]);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
    
    private boolean namedDestinationExists(PDDocument document, String destName) {
        return lookupNamedDestination(document, destName) != null;
    }

    /**
     * Apply a /destName assertion onto the emitted destination, returning the
     * (possibly updated) destination to use. Registers the assertion either in
     * the document's legacy /Dests dict (if it already held this name and the
     * input had no name tree) or in the /Dests name tree, so that a PDF reader
     * can resolve jumps by the author-defined name. Existing registrations
     * are replaced in-place; an absent or un-recoverable assertion leaves the
     * emitted destination unchanged.
     */
    private PDDestination toNamedDestination(PDDocument document, String destName,
            JsonElement destData, JsonElement rdestData, PDDestination destination) throws IOException {
        // resolve the assertion to an explicit destination for the registry
        COSBase explicit = null;
        // Named-destination input is accepted only when it is a page destination; a named
        // destination has no explicit array that could be registered.
        if (destination instanceof PDPageDestination) {
            explicit = destination.getCOSObject();
        } else if (rdestData != null && rdestData.isJsonArray()) {
            // Without a null rdest, toDestination goes straight to the array branch and never
            // recurses into another name lookup.
            explicit = toDestination(document, rdestData, null).getCOSObject();
        } else if (destData != null && destData.isJsonPrimitive()) {
            explicit = lookupNamedDestination(document, destData.getAsString());
        }
        if (explicit == null) {
            // nothing to register: leave /dest unchanged here.
            return destination;
        }
        COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
        COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
        COSDictionary tree = names == null ? null : names.getCOSDictionary(COSName.DESTS);
        COSDictionary legacy = catalog.getCOSDictionary(COSName.DESTS);
        COSName legacyKey = COSName.getPDFName(destName);
        // 1. The document already signalled legacy-dict ownership at load: register
        // into the user-owned dict.
        if (!hadNameTree && legacy != null && legacy.containsKey(legacyKey)) {
            legacy.setItem(legacyKey, explicit);
            return new PDNamedDestination(legacyKey);
        }
        // 2. No usable tree yet: bootstrap one.
        if (names == null) {
            names = new COSDictionary();
            catalog.setItem(COSName.NAMES, names);
        }
        // A created tree root is given an empty /Names and no /Limits; updateLimits skips index 0,
        // so the root never receives /Limits.
        if (tree == null) {
            tree = new COSDictionary();
            // /Names set first so insertIntoNameTree treats the node as a leaf.
            tree.setItem(COSName.NAMES, new COSArray());
            names.setItem(COSName.DESTS, tree);
        }
        // 3. Upsert: replace an existing registration in place, else insert.
        COSString key = new COSString(destName);
        // The replace step runs before the insert step so that a name is never present twice in
        // the tree.
        if (!replaceInNameTree(tree, key.getBytes(), explicit, 0, new IdentityHashMap<>())) {
            insertIntoNameTree(tree, key, explicit);
        }
        return new PDNamedDestination(destName);
    }

    /** Finds a registration for {@code destName} (name tree first, then legacy dict), or null. */
    private COSBase lookupNamedDestination(PDDocument document, String destName) {
        COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
        COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
        COSDictionary tree = names == null ? null : names.getCOSDictionary(COSName.DESTS);
        if (tree != null) {
            COSBase value = findInNameTree(tree, new COSString(destName).getBytes(), 0, new IdentityHashMap<>());
            if (value != null) {
                return value;
            }
        }
        COSDictionary legacy = catalog.getCOSDictionary(COSName.DESTS);
        return legacy == null ? null : legacy.getItem(COSName.getPDFName(destName));
    }

    /** Value of key {@code key} below {@code node}, or null. Depth-bounded, cycle-guarded. */
    private static COSBase findInNameTree(COSDictionary node, byte[] key, int depth,
            Map<COSDictionary, Boolean> seen) {
        // Identity-based set: a dictionary reached a second time, through a cycle or a shared kid,
        // is skipped rather than searched again.
        if (depth > MAX_NAME_TREE_DEPTH || seen.put(node, Boolean.TRUE) != null) {
            return null;
        }
        COSArray entries = node.getCOSArray(COSName.NAMES);
        if (entries != null) {
            // Pairs are scanned linearly without trusting the sort order or /Limits, so unsorted
            // input trees are searched correctly; a trailing odd entry is ignored.
            for (int i = 0; i + 1 < entries.size(); i += 2) {
                if (entries.getObject(i) instanceof COSString s && compareKeys(s.getBytes(), key) == 0) {
                    return entries.get(i + 1);
                }
            }
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        // Kids are searched depth-first in array order, and the first match wins.
        for (int i = 0; kids != null && i < kids.size(); i++) {
            if (kids.getObject(i) instanceof COSDictionary kid) {
                COSBase value = findInNameTree(kid, key, depth + 1, seen);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /** Replaces key {@code key}'s value below {@code node}; returns false if not found. */
    private static boolean replaceInNameTree(COSDictionary node, byte[] key, COSBase value,
            int depth, Map<COSDictionary, Boolean> seen) {
        if (depth > MAX_NAME_TREE_DEPTH || seen.put(node, Boolean.TRUE) != null) {
            return false;
        }
        COSArray entries = node.getCOSArray(COSName.NAMES);
        if (entries != null) {
            for (int i = 0; i + 1 < entries.size(); i += 2) {
                if (entries.getObject(i) instanceof COSString s && compareKeys(s.getBytes(), key) == 0) {
                    entries.set(i + 1, value);
                    return true;
                }
            }
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        for (int i = 0; kids != null && i < kids.size(); i++) {
            if (kids.getObject(i) instanceof COSDictionary kid
                    && replaceInNameTree(kid, key, value, depth + 1, seen)) {
                return true;
            }
        }
        return false;
    }

    /** Inserts key {@code key} new into the tree rooted at {@code root}, keeping leaf /Names sorted and /Limits consistent along the path. */
    private static void insertIntoNameTree(COSDictionary root, COSString key, COSBase value) {
        byte[] keyBytes = key.getBytes();
        // Walk to a leaf: take the first kid whose upper limit is not below the
        // key, otherwise the last dictionary kid.
        List<COSDictionary> path = new ArrayList<>();
        COSDictionary node = root;
        while (true) {
            path.add(node);
            COSArray kids = node.getCOSArray(COSName.KIDS);
            // The walk stops at a leaf, at a node with no /Kids, or at the depth bound; a node
            // that has both /Names and /Kids is treated as a leaf.
            if (kids == null || node.getCOSArray(COSName.NAMES) != null || path.size() > MAX_NAME_TREE_DEPTH) {
                break;
            }
            COSDictionary next = null;
            for (int i = 0; i < kids.size(); i++) {
                if (kids.getObject(i) instanceof COSDictionary kid) {
                    next = kid;
                    // A kid without /Limits never stops the scan, so it is chosen only when it is
                    // the last dictionary kid.
                    byte[] upper = limit(kid, 1);
                    if (upper != null && compareKeys(keyBytes, upper) <= 0) {
                        break;
                    }
                }
            }
            // Stops before revisiting a node, so a cyclic /Kids reference cannot loop forever.
            if (next == null || path.contains(next)) {
                break;
            }
            node = next;
        }
        COSDictionary leaf = path.get(path.size() - 1);
        COSArray entries = leaf.getCOSArray(COSName.NAMES);
        if (entries == null) {
            // The walk stopped at a node without /Names: turn it into an empty
            // leaf by dropping its /Kids.
            entries = new COSArray();
            // A node that had unusable /Kids, for example only non-dictionary entries, is
            // converted into a leaf; any children it had are dropped.
            leaf.removeItem(COSName.KIDS);
            leaf.setItem(COSName.NAMES, entries);
        }
        // The even index at or below the size, so an odd trailing element stays after the inserted
        // pair; for a size of 5 the pair goes in at 4.
        int at = entries.size() - entries.size() % 2; // append by default
        for (int i = 0; i + 1 < entries.size(); i += 2) {
            if (entries.getObject(i) instanceof COSString s && compareKeys(keyBytes, s.getBytes()) < 0) {
                at = i;
                break;
            }
        }
        // Sorted insert before the first larger key; for keys [b, d] inserting c gives [b, c, d].
        entries.add(at, key);
        entries.add(at + 1, value);
        // recompute the limits of every non-root node on the path (deepest first)
        for (int i = path.size() - 1; i >= 1; i--) {
            updateLimits(path.get(i));
        }
    }

    private static void updateLimits(COSDictionary node) {
        byte[] lower = null;
        byte[] upper = null;
        COSArray entries = node.getCOSArray(COSName.NAMES);
        if (entries != null) {
            for (int i = 0; i + 1 < entries.size(); i += 2) {
                if (entries.getObject(i) instanceof COSString s) {
                    byte[] k = s.getBytes();
                    lower = lower == null || compareKeys(k, lower) < 0 ? k : lower;
                    upper = upper == null || compareKeys(k, upper) > 0 ? k : upper;
                }
            }
        } else {
            COSArray kids = node.getCOSArray(COSName.KIDS);
            for (int i = 0; kids != null && i < kids.size(); i++) {
                if (kids.getObject(i) instanceof COSDictionary kid) {
                    byte[] lo = limit(kid, 0);
                    byte[] hi = limit(kid, 1);
                    lower = lo != null && (lower == null || compareKeys(lo, lower) < 0) ? lo : lower;
                    upper = hi != null && (upper == null || compareKeys(hi, upper) > 0) ? hi : upper;
                }
            }
        }
        // A node with no keys keeps whatever /Limits it already had.
        if (lower != null) {
            COSArray limits = new COSArray();
            limits.add(new COSString(lower));
            limits.add(new COSString(upper));
            node.setItem(COSName.LIMITS, limits);
        }
    }

    private static byte[] limit(COSDictionary node, int index) {
        COSArray limits = node.getCOSArray(COSName.LIMITS);
        // Any /Limits whose length is not 2 is treated as absent.
        if (limits != null && limits.size() == 2 && limits.getObject(index) instanceof COSString s) {
            return s.getBytes();
        }
        return null;
    }

    /**
     * Unsigned bytewise order with a shorter prefix sorting first, for example "ab" < "abc" < "b".
     */
    private static int compareKeys(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) {
                return d;
            }
        }
        return a.length - b.length;
    }

    private PDDestination toDestination(PDDocument document, JsonElement destData, JsonElement rdestData) throws IOException {
        if (destData.isJsonPrimitive()) {
            // Prefer the document's own definition with the same name.
            // Only fall back to the /rdest array snapshot if the name doesn't
            // resolve.
            String destName = destData.getAsJsonPrimitive().getAsString();
            boolean destExists = namedDestinationExists(document, destName);
            // Without an rdest snapshot, an unresolvable name is still emitted as a named
            // destination.
            if (destExists || rdestData == null) {
                return new PDNamedDestination(destName);
            } else {
                destData = rdestData;
            }
        }
        
        PDPage page = null;
            
        JsonArray destArrData = destData.getAsJsonArray();
        JsonElement pageData = destArrData.get(0);
        if (pageData.isJsonPrimitive()) {
            
            int pageNumber = pageData.getAsJsonPrimitive().getAsInt();
            // Page numbers are 1-based; 0 or a value past the page count makes getPage throw.
            page = document.getPage(pageNumber - 1);
        } else 
        if (pageData.isJsonObject()) {
            
            int objNr = pageData.getAsJsonObject().getAsJsonPrimitive("num").getAsInt();
            int genNr = pageData.getAsJsonObject().getAsJsonPrimitive("gen").getAsInt();
            COSObjectKey objectKey = new COSObjectKey(objNr, genNr);
            COSObject obj = document.getDocument().getObjectFromPool(objectKey);
            // Throws if the object is missing or is not a dictionary; a page element that is
            // neither a number nor an object leaves page null.
            page = new PDPage((COSDictionary) obj.getObject());
        }

        String name = null;
        JsonElement nameData = destArrData.get(1);
        if (nameData.isJsonPrimitive()) {
            name = nameData.getAsJsonPrimitive().getAsString();
        } else {
            name = nameData.getAsJsonObject().getAsJsonPrimitive("name").getAsString();
        }

        PDPageDestination dest = null;
        if ("XYZ".equals(name)) {
            Number left = getNumber(destArrData, 2);
            Number top = getNumber(destArrData, 3);
            Number zoom = getNumber(destArrData, 4);
            PDPageXYZDestination xyzDest = new PDPageXYZDestination();
            // -1 is passed for a missing coordinate, and PDFBox stores that as null, meaning the
            // coordinate is left unchanged.
            xyzDest.setLeft(left == null ? -1 : left.intValue());
            xyzDest.setTop(top == null ? -1 : top.intValue());
            xyzDest.setZoom(zoom == null ? -1 : zoom.floatValue());
            dest = xyzDest;
        } else if ("Fit".equals(name)) {
            PDPageFitDestination fitDest = new PDPageFitDestination();
            dest = fitDest;
        } else if ("FitB".equals(name)) {
            PDPageFitDestination fitDest = new PDPageFitDestination();
            fitDest.setFitBoundingBox(true);
            dest = fitDest;
        } else if ("FitV".equals(name)) {
            Number left = getNumber(destArrData, 2);
            PDPageFitHeightDestination fitDest = new PDPageFitHeightDestination();
            fitDest.setLeft(left == null ? -1 : left.intValue());
            dest = fitDest;
        } else if ("FitBV".equals(name)) {
            Number left = getNumber(destArrData, 2);
            PDPageFitHeightDestination fitDest = new PDPageFitHeightDestination();
            fitDest.setLeft(left == null ? -1 : left.intValue());
            fitDest.setFitBoundingBox(true);
            dest = fitDest;
        } else if ("FitH".equals(name)) {
            Number top = getNumber(destArrData, 2);
            PDPageFitWidthDestination fitDest = new PDPageFitWidthDestination();
            fitDest.setTop(top == null ? -1 : top.intValue());
            dest = fitDest;
        } else if ("FitBH".equals(name)) {
            Number top = getNumber(destArrData, 2);
            PDPageFitWidthDestination fitDest = new PDPageFitWidthDestination();
            fitDest.setTop(top == null ? -1 : top.intValue());
            fitDest.setFitBoundingBox(true);
            dest = fitDest;
        } else if ("FitR".equals(name)) {
            Number left = getNumber(destArrData, 2);
            Number bottom = getNumber(destArrData, 3);
            Number right = getNumber(destArrData, 4);
            Number top = getNumber(destArrData, 5);
            PDPageFitRectangleDestination fitDest = new PDPageFitRectangleDestination();
            fitDest.setLeft(left == null ? -1 : left.intValue());
            fitDest.setBottom(bottom == null ? -1 : bottom.intValue());
            fitDest.setRight(right == null ? -1 : right.intValue());
            fitDest.setTop(top == null ? -1 : top.intValue());
            dest = fitDest;
        } else {
            // An unknown fit name falls back to a plain Fit destination on the same page.
            dest = new PDPageFitDestination();
        }
        dest.setPage(page);
        return dest;
    }
    
    /**
     * Sets bookmarks in a PDF document.
     * @param input input file
     * @param bookmarks bookmark data
     * @param output output file
     * @throws IOException if a (technical) problem occured with reading the input file
     * or writing the output file.
     */
    public static void setBookmarks(File input, JsonArray bookmarks, File output) throws IOException {
        try (PDDocument doc = Loader.loadPDF(input)) {
            // Encryption is removed so that the saved output can be written without the input's
            // passwords or permissions.
            doc.setAllSecurityToBeRemoved(true);
            PdfBookmarksSetter bookmarkSetter = new PdfBookmarksSetter(doc);
            bookmarkSetter.setBookmarks(bookmarks);
            doc.save(output);
        }
    }
    
    /**
     * Sets bookmarks in a PDF document (json variant).
     * @param input input file
     * @param bookmarks bookmark data; must be a file with json data
     * @param output output file
     * @throws IOException if a (technical) problem occured with reading the input file
     * or writing the output file.
     */
    public static void setBookmarks(File input, File bookmarks, File output) throws IOException {
        String dataStr = FileUtils.readFileToString(bookmarks, "UTF-8");
        // The top-level JSON must be an array; otherwise getAsJsonArray throws
        // IllegalStateException.
        JsonArray bookmarksArray = JsonParser.parseString(dataStr).getAsJsonArray();
        setBookmarks(input, bookmarksArray, output);
    }
    
}
