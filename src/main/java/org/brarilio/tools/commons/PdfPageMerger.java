package org.brarilio.tools.commons;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.ObjectRenumberer;
import org.brarilio.tools.commons.misc.OptionalContentMerge;
import org.brarilio.tools.commons.misc.OrphanedPagesKiller;
import org.brarilio.tools.commons.misc.OutlineWalker;
import org.brarilio.tools.commons.misc.PageRange;
import org.brarilio.tools.commons.misc.StreamCaches;

/**
 * Merges/splits pages from PDF files into one combined PDF file.
 */
public class PdfPageMerger implements Closeable {
    /**
     * PDF pages in the order they should be merged
     */
    protected ArrayList<PageItem> pageItems = new ArrayList<PageItem>();

    /**
     * Open PDF files
     */
    protected HashMap<File, PDDocument> pdfFileMap = new HashMap<>();

    /**
     * Which source files' PDDocuments the caller installed through {@link #useDocument}.
     * They must NOT be closed here since the caller owns them.
     */
    protected Set<File> callerDocs = new HashSet<>();

    /**
     * Edits of borrowed source COS objects, reverted after the merge.
     */
    protected final SourceEdits sourceEdits = new SourceEdits();

    /**
     * Number of objects in the merged document, recorded by {@link #merge(File)}.
     */
    protected int objectCount;

    /**
     * Per-document caches which remain valid for as long as the source PDDocuments stay
     * open and unmodified; can be shared between mergers with {@link #setSourceIndex}.
     */
    protected SourceIndex sourceIndex = new SourceIndex();

    /**
     * A logger
     */
    protected Logger logger = new StreamLogger();

    protected PDDocumentInformation docInfo;

    protected File tempDir;

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public PDDocumentInformation getDocInfo() {
        return docInfo;
    }

    public void setDocInfo(PDDocumentInformation docInfo) {
        this.docInfo = docInfo;
    }

    public static class PageItem {
        public File     file;
        public String   password;
        public int      pageNum;
        public int      rotate = 0;
        public int      destPageNum;

        public PDRectangle cropBox;

        public PDPage       srcPage;
        public PDPage       destPage;
        public PDDocument   srcDoc;
        public PDDocument   destDoc;
        public PDFCloneUtility cloner;

        public List<OutlineItem> outlineItems = new ArrayList<>();

        public PageItem(File file, int pageNum) {
            this(file, pageNum, 0);
        }

        public PageItem(File file, int pageNum, int rotate) {
            this.file = file;
            this.pageNum = pageNum;
            this.rotate = rotate;
        }
    }

    public static class FileInfo {
        public File   file;
        public String password;

        public FileInfo(File file) {
            this.file = file;
        }

        public FileInfo(File file, String password) {
            this.file = file;
            this.password = password;
        }
    }

    public void add(PageItem item) {
        pageItems.add(item);
    }

    /**
     * Adds an open document to use instead of loading the file
     */
    public void useDocument(File file, PDDocument doc) {
        pdfFileMap.put(file, doc);
        callerDocs.add(file);
    }

    /**
     * Page trees, document outlines and named destinations cached by a merger, that remain
     * valid as long as the documents backing them stay open and unmodified.
     */
    public static final class SourceIndex {
        /** Page slots of the source pages, by document -- empty if no index could be built */
        private final Map<PDDocument, Optional<PageSlots>> pages = new IdentityHashMap<>();
        /** Outline entries by source page dictionary, by document */
        private final Map<PDDocument, Map<COSDictionary, List<OutlineItem>>> outlines = new IdentityHashMap<>();
        /** Resolved named destinations by name, by document */
        private final Map<PDDocument, Map<String, Optional<PDPageDestination>>> namedDests = new IdentityHashMap<>();
    }

    /**
     * The position of every page of one source document within the /Kids arrays
     * of its page tree.
     */
    private static final class PageSlots {
        /** The /Kids array holding each page, in page order. */
        private final List<COSArray> arrays = new ArrayList<>();
        /** Index of each page within its /Kids array; grows as pages are added. */
        private int[] positions = new int[16];

        /**
         * Walks the page tree of the document directly. Returns null if the tree
         * is inconsistent, cyclic or too deep.
         */
        private static PageSlots of(PDDocument doc) {
            COSDictionary root = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PAGES);
            if (root == null || !isPageTreeNode(root)) {
                return null;
            }
            PageSlots slots = new PageSlots();
            Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // The walk succeeds only if every /Kids entry resolves to a dictionary and every
            // node's /Count matches the leaves found below it; any mismatch makes getSourcePage
            // fall back to PDFBox for the whole document.
            return slots.add(root, seen, 0) ? slots : null;
        }

        private boolean add(COSDictionary node, Set<COSDictionary> seen, int depth) {
            // bounded depth and no revisited nodes
            if (depth > 256 || !seen.add(node)) {
                return false;
            }
            COSArray kids = node.getCOSArray(COSName.KIDS);
            int before = arrays.size();
            for (int i = 0; kids != null && i < kids.size(); i++) {
                COSBase base = kids.get(i);
                COSBase kid = base instanceof COSObject ? ((COSObject) base).getObject() : base;
                if (!(kid instanceof COSDictionary)) {
                    return false;
                }
                COSDictionary dict = (COSDictionary) kid;
                if (isPageTreeNode(dict)) {
                    COSBase kept = kids.getObject(i);
                    if (!(kept instanceof COSDictionary) || !add((COSDictionary) kept, seen, depth + 1)) {
                        return false;
                    }
                } else {
                    // a leaf page: remember its /Kids array and its index in it
                    if (arrays.size() == positions.length) {
                        positions = Arrays.copyOf(positions, positions.length * 2);
                    }
                    // Slot i of positions and arrays both describe page i, so the index is written
                    // before the array is appended; with 16 initial slots the 17th page doubles
                    // the buffer to 32.
                    positions[arrays.size()] = i;
                    arrays.add(kids);
                }
            }
            // the node's /Count must match the number of pages found below it
            return node.getInt(COSName.COUNT, 0) == arrays.size() - before;
        }

        private static boolean isPageTreeNode(COSDictionary node) {
            return COSName.PAGES.equals(node.getCOSName(COSName.TYPE)) || node.containsKey(COSName.KIDS);
        }
    }

    /**
     * Gets a source page through the cached page slots (see {@link PageSlots}) and falls
     * back to PDFBox for everything else (no index, out of range, entries which aren't
     * page dictionaries).
     */
    protected PDPage getSourcePage(PDDocument doc, int index) {
        // An empty Optional records that no index could be built, so a broken page tree is walked
        // only once per document.
        Optional<PageSlots> slots = sourceIndex.pages.get(doc);
        if (slots == null) {
            slots = Optional.ofNullable(PageSlots.of(doc));
            sourceIndex.pages.put(doc, slots);
        }
        // Indices are zero-based here; out-of-range pages go to PDFBox so it reports the error in
        // its usual way.
        if (slots.isEmpty() || index < 0 || index >= slots.get().arrays.size()) {
            return doc.getPage(index);
        }
        COSBase base = slots.get().arrays.get(index).getObject(slots.get().positions[index]);
        if (!(base instanceof COSDictionary)) {
            return doc.getPage(index);
        }
        COSDictionary dict = (COSDictionary) base;
        COSName type = dict.getCOSName(COSName.TYPE);
        // A page dictionary without /Type is given /Type /Page in place; this edit of the source
        // is not recorded in sourceEdits.
        if (type == null) {
            dict.setItem(COSName.TYPE, COSName.PAGE);
        } else if (!COSName.PAGE.equals(type)) {
            // anything but a page is left to PDFBox
            return doc.getPage(index);
        }
        return new PDPage(dict);
    }

    /**
     * Installs caches carried over from an earlier merger of the same open sources
     */
    public void setSourceIndex(SourceIndex index) {
        this.sourceIndex = index;
    }

    /**
     * Gets the number of objects of the merged document, as recorded
     * by {@link #merge(File)}
     */
    public int getObjectCount() {
        return objectCount;
    }

    /**
     * Remembers the state of borrowed source COS dictionaries and arrays before they are
     * edited in place -- once per container, so the first saved state is the original one.
     * The edits are reverted after the merge through {@link #restore}.
     */
    protected static final class SourceEdits implements java.util.function.Consumer<COSBase> {
        /**
         * Keyed by identity, since COS containers with equal content must still be told apart.
         */
        private final Map<COSBase, List<?>> saved = new IdentityHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public void accept(COSBase container) {
            // only the first edit of a container is remembered -- that is the original state
            if (saved.containsKey(container)) {
                return;
            }
            if (container instanceof COSDictionary) {
                List<Map.Entry<COSName, COSBase>> entries = new ArrayList<>(((COSDictionary) container).size());
                for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) container).entrySet()) {
                    // Entries are copied into immutable pairs because the live entry set changes
                    // with the dictionary it belongs to.
                    entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
                }
                saved.put(container, entries);
            } else if (container instanceof COSArray) {
                saved.put(container, ((COSArray) container).toList());
            }
        }

        @SuppressWarnings("unchecked")
        void restore() {
            // Restoring clears each container and refills it from the saved state, so every edit
            // made after the first snapshot is undone, including added keys.
            for (Map.Entry<COSBase, List<?>> entry : saved.entrySet()) {
                if (entry.getKey() instanceof COSDictionary) {
                    COSDictionary dict = (COSDictionary) entry.getKey();
                    dict.clear();
                    for (Map.Entry<COSName, COSBase> item : (List<Map.Entry<COSName, COSBase>>) entry.getValue()) {
                        dict.setItem(item.getKey(), item.getValue());
                    }
                } else if (entry.getKey() instanceof COSArray) {
                    COSArray array = ((COSArray) entry.getKey());
                    array.clear();
                    array.addAll((Collection<COSBase>) entry.getValue());
                }
            }
            saved.clear();
        }
    }

    public static int normRot(int rot) {
        // Maps any int into 0..359, for negatives too: -90 gives (-90 + 360) % 360 = 270, and 450
        // gives 90.
        return (rot % 360 + 360) % 360;
    }

    /**
     * Saves the merged PDF document to the specified file.
     * The object count of the result is recorded for {@link #getObjectCount}
     * @throws IOException
     */
    public void merge(File destFile) throws IOException {
        try (PDDocument destDoc = new PDDocument(StreamCaches.mixed(tempDir))) {
            try {
                // Source edits are undone even when the merge throws, so borrowed source documents
                // can be reused by a later merger.
                merge(destDoc, destFile);
            } finally {
                sourceEdits.restore();
            }
        }
    }

    private void merge(PDDocument destDoc, File destFile) throws IOException {
        PDFCloneUtility cloner = new PdfCloneUtil(destDoc);

        // The version starts from the new document's own and only rises; PDF versions are compared
        // as floats, e.g. 1.4 against 1.7.
        float highestVersion = destDoc.getVersion();

        // import the source pages
        for (int i = 0; i < pageItems.size(); i++) {
            PageItem pi = pageItems.get(i);

            PDDocument srcDoc = getOrLoadDocForFile(pi.file, pi.password);
            pi.srcDoc = srcDoc;
            pi.destDoc = destDoc;
            pi.cloner = cloner;

            // update the version (the highest version counts)
            float srcVersion = srcDoc.getVersion();
            highestVersion = Math.max(highestVersion, srcVersion);

            // import the source page
            PDPage srcPage = getSourcePage(srcDoc, pi.pageNum - 1);
            pi.srcPage = srcPage;

            PDPage destPage = importPage(destDoc, srcPage);
            // The boxes, rotation and resources are set again from the source because they may be
            // inherited from the source page tree, which the imported page no longer has a /Parent
            // into.
            destPage.setMediaBox(srcPage.getMediaBox());
            destPage.setCropBox(srcPage.getCropBox());
            destPage.setRotation(srcPage.getRotation());
            destPage.setResources(srcPage.getResources());
            pi.destPage = destPage;
            // The page was just appended, so the page count is its one-based number in the merged
            // document.
            pi.destPageNum = destDoc.getNumberOfPages();

            // set the page area (crop box)
            if (pi.cropBox != null) {
                setPageArea(destPage, pi.cropBox);
            }

            // set the page rotation
            if (pi.rotate != 0) {
                int rot = destPage.getRotation();
                // The extra rotation adds to the page's own: a page at 270 rotated by 180 ends at
                // 90.
                rot = normRot(rot + pi.rotate);
                destPage.setRotation(rot);
            }
        }

        // process annotations (now that we know the destination pages of the imported pages)
        for (PageItem pageItem : this.pageItems) {
            try {
                this.processAnnotations(pageItem);
                this.optimizePage(pageItem.destPage);
            } catch (Exception e) {
                logger.logErr(e);
            }
        }

        // add outline items
        try {
            addOutlineItems(destDoc);
        } catch (Exception e) {
            logger.logErr(e);
        }

        // add acro form -- after the loop over pages, since the form is built from the annots
        try {
            addAcroForm(destDoc);
        } catch (Exception e) {
            logger.logErr(e);
        }

        // merge optional content
        try {
            addOptionalContent(destDoc);
        } catch (Exception e) {
            logger.logErr(e);
        }

        if (docInfo != null) {
            destDoc.setDocumentInformation(docInfo);
        }
        // Any open action copied over is dropped since it could point into a source document.
        destDoc.getDocumentCatalog().setOpenAction(null);

        destDoc.setVersion(highestVersion);

        // drop what became unreachable and report large object graphs
        try {
            OrphanedPagesKiller killer = new OrphanedPagesKiller(destDoc);
            // Edits the killer makes to borrowed source objects are snapshotted first, so they are
            // reverted too.
            killer.setBeforeChange(sourceEdits);
            killer.process();
            String graph = killer.describeLargeGraph(LARGE_GRAPH);
            if (graph != null) {
                logger.logWarn(graph);
            }
        } catch (Exception e) {
            logger.logErr(e);
        }

        // renumber the objects (returns the object count)
        this.objectCount = ObjectRenumberer.renumber(destDoc);

        // write to a target file
        destDoc.save(destFile);
    }

    /**
     * Sets the page area (crop box) to the destination page.
     * The media box will be set as well.
     */
    protected static void setPageArea(PDPage page, PDRectangle area) {
        // Both boxes get new rectangles so the media box and crop box don't share one COS array.
        page.setMediaBox(new PDRectangle(area.getLowerLeftX(), area.getLowerLeftY(), area.getWidth(), area.getHeight()));
        page.setCropBox(new PDRectangle(area.getLowerLeftX(), area.getLowerLeftY(), area.getWidth(), area.getHeight()));
        for (COSName boxName : new COSName[] { COSName.TRIM_BOX, COSName.BLEED_BOX, COSName.ART_BOX }) {
            if (page.getCOSObject().getDictionaryObject(boxName) instanceof COSArray) {
                PDRectangle box = new PDRectangle((COSArray)page.getCOSObject().getDictionaryObject(boxName));
                float llx = Math.max(box.getLowerLeftX(), area.getLowerLeftX());
                float lly = Math.max(box.getLowerLeftY(), area.getLowerLeftY());
                float urx = Math.min(box.getUpperRightX(), area.getUpperRightX());
                float ury = Math.min(box.getUpperRightY(), area.getUpperRightY());
                // clip the box to the new area, drop it if nothing of it remains
                if (urx > llx && ury > lly)
                    page.getCOSObject().setItem(boxName, new PDRectangle(llx, lly, urx - llx, ury - lly));
                else
                    page.getCOSObject().removeItem(boxName);
            }
        }
    }

    /**
     * Adds a shallow clone of the source page to the destination document.
     */
    protected static PDPage importPage(PDDocument destDoc, PDPage srcPage) throws IOException {
        // uncompressed page content is written as a new flate-compressed stream
        PDPage imported = new PDPage(new COSDictionary(srcPage.getCOSObject()));
        if (!isContentCompressed(srcPage)) {
            // Only when not every content stream has a filter is the content rewritten as one new
            // flate stream.
            imported.setContents(new PDStream(destDoc, srcPage.getContents(), COSName.FLATE_DECODE));
        }
        // don't keep the parent of the old page, nor its thumbnail, beads and piece info
        imported.getCOSObject().removeItem(COSName.PARENT);
        imported.getCOSObject().removeItem(COSName.THUMB);
        imported.getCOSObject().removeItem(COSName.B);
        imported.getCOSObject().removeItem(COSName.PIECE_INFO);

        // nested objects still carry the source's object keys -- reset them
        resetPageObjectKeys(imported.getCOSObject());

        destDoc.addPage(imported);
        // The boxes are set after addPage and copied into new rectangles so the imported page
        // holds its own arrays.
        imported.setCropBox(new PDRectangle(srcPage.getCropBox().getCOSArray()));
        imported.setMediaBox(new PDRectangle(srcPage.getMediaBox().getCOSArray()));
        imported.setRotation(srcPage.getRotation());

        return imported;
    }

    private static boolean isContentCompressed(PDPage page) {
        COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        if (contents instanceof COSStream) {
            return hasFilter((COSStream) contents);
        }
        // An empty contents array counts as uncompressed.
        if (contents instanceof COSArray && ((COSArray) contents).size() > 0) {
            for (int i = 0; i < ((COSArray) contents).size(); i++) {
                if (!(((COSArray) contents).getObject(i) instanceof COSStream pageStream) || !hasFilter(pageStream)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean hasFilter(COSStream stream) {
        COSBase filters = stream.getFilters();
        return filters instanceof COSName || (filters instanceof COSArray && ((COSArray) filters).size() > 0);
    }

    /**
     * Clears the object keys of the page and of the dictionaries and arrays reachable
     * from it, without following /Parent, /P or references leading out of the page.
     */
    static void resetPageObjectKeys(COSDictionary page) {
        Set<COSObjectKey> keys = new HashSet<>();
        Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<COSBase> todo = new ArrayDeque<>();
        todo.push(page);
        while (!todo.isEmpty()) {
            COSBase container = todo.pop();
            // Containers are tracked by identity so shared or cyclic structures are walked once.
            if (!visited.add(container)) {
                continue;
            }
            COSObjectKey key = container.getKey();
            if (key != null) {
                // A key seen before means this object was handled already through another
                // reference.
                if (!keys.add(key)) {
                    continue;
                }
                container.setKey(null);
            }
            if (container instanceof COSDictionary dict) {
                for (Map.Entry<COSName, COSBase> entry : dict.entrySet()) {
                    COSBase value = resetReference(entry.getValue(), keys);
                    // /Parent and /P are not followed because they lead back up to pages and out
                    // of this page's own objects.
                    if (value != null && !COSName.PARENT.equals(entry.getKey()) && !COSName.P.equals(entry.getKey()) && !leadsOutOfPage(value)) {
                        todo.push(value);
                    }
                }
            } else if (container instanceof COSArray array) {
                for (int i = 0; i < array.size(); i++) {
                    COSBase value = resetReference(array.get(i), keys);
                    if (value != null && !leadsOutOfPage(value)) {
                        todo.push(value);
                    }
                }
            }
        }
    }

    private static COSBase resetReference(COSBase item, Set<COSObjectKey> keys) {
        if (item instanceof COSObject ref) {
            COSObjectKey key = ref.getKey();
            // A reference without a key or with a key seen already is not walked again.
            if (key == null || keys.contains(key)) {
                return null;
            }
            COSBase actual = ref.getObject();
            // The reference's own key is cleared, along with the key of the object it points to
            // later.
            ref.setKey(null);
            if (!(actual instanceof COSDictionary) && !(actual instanceof COSArray)) {
                // not a container: nothing to walk into, just remember the key
                keys.add(key);
                return null;
            }
            return actual;
        }
        return !(item instanceof COSDictionary) && !(item instanceof COSArray) ? null : item;
    }

    private static boolean leadsOutOfPage(COSBase value) {
        if (!(value instanceof COSDictionary) || value instanceof COSStream) {
            return false;
        }
        COSName type = ((COSDictionary) value).getCOSName(COSName.TYPE);
        if (type != null) {
            return COSName.PAGE.equals(type) || COSName.PAGES.equals(type) || COSName.CATALOG.equals(type);
        }
        // without /Type, a dictionary with /Parent and /Contents or /MediaBox but no /Subtype is taken for a page
        return !((COSDictionary) value).containsKey(COSName.SUBTYPE) && ((COSDictionary) value).containsKey(COSName.PARENT) && (((COSDictionary) value).containsKey(COSName.CONTENTS) || ((COSDictionary) value).containsKey(COSName.MEDIA_BOX));
    }
    
    protected PDDocument getOrLoadDocForFile(File file, String password) throws InvalidPasswordException, IOException {
        PDDocument doc = pdfFileMap.get(file);
        if (doc == null) {
            // A null password is loaded as an empty one; loaded documents are cached by file, so
            // every later page of the same file ignores a different password.
            doc = Loader.loadPDF(file, password == null ? "" : password);
            pdfFileMap.put(file, doc);
        }
        return doc;
    }

    protected PDDocument getOrLoadDocForFile(File file) throws InvalidPasswordException, IOException {
        return getOrLoadDocForFile(file, null);
    }

    protected PDDocument getOrLoadDocForFile(FileInfo fileInfo) throws InvalidPasswordException, IOException {
        return getOrLoadDocForFile(fileInfo.file, fileInfo.password);
    }
    
    protected PDAnnotation filterAnnot(PageItem pageItem, PDAnnotation annot) throws IOException {
        if (annot instanceof PDAnnotationLink) {
            PDDestination destination;
            try {
                destination = ((PDAnnotationLink) annot).getDestination();
            } catch (IOException e) {
                // broken destination: keep the link, but without its target
                return withoutTarget((PDAnnotationLink) annot, COSName.DEST, e);
            }
            if (destination == null && ((PDAnnotationLink) annot).getAction() != null) {
                PDAction action = ((PDAnnotationLink) annot).getAction();
                if (action instanceof PDActionGoTo) {
                    try {
                        destination = ((PDActionGoTo) action).getDestination();
                    } catch (IOException e) {
                        return withoutTarget((PDAnnotationLink) annot, COSName.A, e);
                    }
                }
            }
            if (destination instanceof PDNamedDestination) {
                destination = findNamedDestinationPage(pageItem.srcDoc, (PDNamedDestination)destination);
            }
            if (destination instanceof PDPageDestination) {                
                PDPage destPage = ((PDPageDestination)destination).getPage();
                // Returns null so the link is dropped when its target page can't be resolved.
                if (destPage == null) {
                    return null;
                }
                // find the imported destination page in the source pages
                PDPage newDestPage = null;
                for (PageItem pi : pageItems) {
                    // Compares against the source page of every item, so a target page imported
                    // twice maps to its first import.
                    if (destPage.equals(pi.srcPage)) {
                        newDestPage = pi.destPage;
                        break;
                    }
                }
                if (newDestPage == null) {
                    // not found the destination page
                    return null;
                }
                // The destination and link are shallow clones so the source annotation keeps
                // pointing to its own page.
                PDDestination clonedDest = PDDestination.create(shallowClone(((PDPageDestination)destination).getCOSObject()));
                ((PDPageDestination)clonedDest).setPage(newDestPage);
                PDAnnotationLink clonedLink = new PDAnnotationLink(shallowClone((((PDAnnotationLink)annot).getCOSObject())));
                // a link without /Dest gets the destination set on its GoTo action
                if (clonedLink.getDestination() == null) {
                    PDAction action = ((PDAnnotationLink)annot).getAction();
                    if (action != null && action instanceof PDActionGoTo) {
                        // The GoTo action is still the source's object, so its state is saved
                        // before its destination is replaced.
                        this.sourceEdits.accept(action.getCOSObject());
                        ((PDActionGoTo)action).setDestination(clonedDest);
                    }
                }
                else {
                    clonedLink.setDestination(clonedDest);
                }
                return clonedLink;
            }
        }
        return annot;
    }

    private PDAnnotationLink withoutTarget(PDAnnotationLink link, COSName key, IOException e) {
        logBrokenDestination(link.getCOSObject(), "link annotation", e);
        PDAnnotationLink clonedLink = new PDAnnotationLink(shallowClone(link.getCOSObject()));
        clonedLink.getCOSObject().removeItem(key);
        return clonedLink;
    }

    /**
     * Imports the page annotations
     */
    protected void processAnnotations(PageItem pageItem) throws IOException {
        List<PDAnnotation> annots = pageItem.destPage.getAnnotations();
        // Empty annotation lists leave the page unchanged.
        if (annots.size() == 0) {
            // common case, nothing to do
            return;
        }
        List<PDAnnotation> filteredAnnots = new ArrayList<>();
        for (PDAnnotation annot : annots) {
            // /P is dropped only where it names another page; the edit is saved first because
            // source annotations are shared by every page that imports the same source page.
            if (!pageItem.destPage.equals(annot.getPage()) && annot.getCOSObject().containsKey(COSName.P)) {
                this.sourceEdits.accept(annot.getCOSObject()); // src pages might be used on several dest pages
                annot.getCOSObject().removeItem(COSName.P);
            }
            // keep /Parent only where the parent lists the annotation in its /Kids
            try {
                if (!this.shouldKeepAnnotParentRef(annot) && annot.getCOSObject().containsKey(COSName.PARENT)) {
                    this.sourceEdits.accept(annot.getCOSObject());
                    annot.getCOSObject().removeItem(COSName.PARENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // handle link annotations with (named) destination
            try {
                PDAnnotation filteredAnnot = filterAnnot(pageItem, annot);
                if (filteredAnnot != null) {
                    filteredAnnots.add(filteredAnnot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pageItem.destPage.setAnnotations(filteredAnnots);
    }
    
    /**
     * Merges the optional content of all source documents into the destination document.
     */
    protected void addOptionalContent(PDDocument destDoc) {
        List<PDDocument> sources = new ArrayList<>();
        Set<PDDocument> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PageItem pi : pageItems) {
            if (pi.srcDoc != null && seen.add(pi.srcDoc)) {
                sources.add(pi.srcDoc);
            }
        }
        OptionalContentMerge.copyFrom(destDoc, sources);
    }

    /**
     * Sets an AcroForm whose /Fields are the root fields of the widget annotations
     * on the imported pages.
     */
    protected void addAcroForm(PDDocument destDoc) {
        Set<COSDictionary> widgets = Collections.newSetFromMap(new IdentityHashMap<>());
        List<COSDictionary> roots = new ArrayList<>();
        Map<COSDictionary, COSBase> rootRefs = new IdentityHashMap<>();
        Map<COSDictionary, PDDocument> rootSource = new IdentityHashMap<>();
        List<COSDictionary> srcForms = new ArrayList<>();
        Set<PDDocument> seenDocs = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PageItem pi : pageItems) {
            // Each source document's form is collected once, in first-use order, which decides
            // whose /DA, /Q and /NeedAppearances win.
            if (seenDocs.add(pi.srcDoc)) {
                COSDictionary srcForm = pi.srcDoc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.ACRO_FORM);
                if (srcForm != null) {
                    srcForms.add(srcForm);
                }
            }
            COSArray annots = pi.destPage.getCOSObject().getCOSArray(COSName.ANNOTS);
            for (int i = 0; annots != null && i < annots.size(); i++) {
                if (annots.getObject(i) instanceof COSDictionary && COSName.WIDGET.equals(((COSDictionary) annots.getObject(i)).getCOSName(COSName.SUBTYPE))) {
                    widgets.add((COSDictionary) annots.getObject(i));
                    // follow the /Parent chain (bounded) up to the root field
                    COSDictionary root = (COSDictionary) annots.getObject(i);
                    COSBase rootRef = annots.get(i);
                    // The /Parent chain is climbed at most 64 steps; a longer or cyclic chain
                    // stops at whatever node was reached.
                    for (int depth = 0; depth < 64 && root.getCOSDictionary(COSName.PARENT) != null; depth++) {
                        rootRef = root.getItem(COSName.PARENT);
                        root = root.getCOSDictionary(COSName.PARENT);
                    }
                    // Widgets sharing a root field add that root once, tagged with the document it
                    // was first seen in.
                    if (!rootSource.containsKey(root)) {
                        rootSource.put(root, pi.srcDoc);
                        rootRefs.put(root, rootRef);
                        roots.add(root);
                    }
                }
            }
        }
        if (roots.isEmpty()) {
            return;
        }
        COSArray fields = new COSArray();
        Map<String, PDDocument> nameOwner = new HashMap<>();
        Set<String> usedNames = new HashSet<>();
        for (COSDictionary root : roots) {
            // keep only the subtrees leading to imported widgets
            pruneKids(root, widgets, 0, this.sourceEdits);
            // root fields of the same name from different source documents get a suffix
            String name = root.getString(COSName.T);
            if (name != null) {
                PDDocument owner = nameOwner.get(name);
                // Names are suffixed only if an earlier root of the same name came from another
                // document; roots from the same document keep their shared name.
                if (owner != null && owner != rootSource.get(root)) {
                    String base = name;
                    int n;
                    // Takes the lowest free suffix from 2 up: with a_2 used, the next clash of a
                    // becomes a_3.
                    for (n = 2; usedNames.contains(base + "_" + n); n++) {}
                    name = base + "_" + (n);
                    this.sourceEdits.accept(root);
                    root.setString(COSName.T, name);
                }
                // The renamed name is registered too, so later roots can clash with it.
                nameOwner.putIfAbsent(name, rootSource.get(root));
                usedNames.add(name);
            }
            // The field is added through its original reference, so it is written as the same
            // indirect object as the widget's ancestors.
            fields.add(rootRefs.get(root));
        }
        COSDictionary form = new COSDictionary();
        form.setItem(COSName.FIELDS, fields);
        // /DA, /Q and /NeedAppearances are taken from the first source form that has them,
        // /DR is merged from all source forms
        COSDictionary dr = new COSDictionary();
        for (COSDictionary srcForm : srcForms) {
            for (COSName key : new COSName[] { COSName.DA, COSName.Q, COSName.NEED_APPEARANCES }) {
                if (!form.containsKey(key) && srcForm.getDictionaryObject(key) != null) {
                    form.setItem(key, srcForm.getDictionaryObject(key));
                }
            }
            COSDictionary srcDr = srcForm.getCOSDictionary(COSName.DR);
            if (srcDr == null) {
                continue;
            }
            for (COSName category : srcDr.keySet()) {
                COSDictionary srcCat = srcDr.getCOSDictionary(category);
                if (srcCat == null) {
                    continue;
                }
                COSDictionary cat = dr.getCOSDictionary(category);
                if (cat == null) {
                    cat = new COSDictionary();
                    dr.setItem(category, cat);
                }
                // the first resource of a name wins
                for (COSName res : srcCat.keySet()) {
                    // Within each resource category, the earliest source form's entry of a given
                    // name is kept.
                    if (!cat.containsKey(res)) {
                        cat.setItem(res, srcCat.getItem(res));
                    }
                }
            }
        }
        if (dr.size() > 0) {
            form.setItem(COSName.DR, dr);
        }
        destDoc.getDocumentCatalog().getCOSObject().setItem(COSName.ACRO_FORM, form);
    }

    /**
     * Removes the /Kids entries of the field tree which don't lead to one of the
     * <code>widgets</code>; the edits are registered with <code>beforeChange</code> first.
     * @return true if <code>field</code> leads downwards to one of the <code>widgets</code>
     */
    private static boolean pruneKids(COSDictionary field, Set<COSDictionary> widgets, int depth, java.util.function.Consumer<COSBase> beforeChange) {
        COSArray kids = field.getCOSArray(COSName.KIDS);
        if (kids == null || depth > 64) {
            // Below 64 levels, or at a leaf, a field counts only if it is one of the imported
            // widgets.
            return widgets.contains(field);
        }
        COSArray kept = new COSArray();
        for (int i = 0; i < kids.size(); i++) {
            COSBase kid = kids.getObject(i);
            if (kid instanceof COSDictionary && pruneKids((COSDictionary)kid, widgets, depth + 1, beforeChange)) {
                kept.add(kids.get(i));
            }
        }
        // The field is edited, and its state saved, only when some kid is dropped.
        if (kept.size() != kids.size()) {
            beforeChange.accept(field);
            field.setItem(COSName.KIDS, kept);
        }
        return kept.size() > 0 || widgets.contains(field);
    }

    /**
     * Determines if the /Parent reference of an imported annotation should be kept:
     * only if the parent lists the annotation in its /Kids.
     */
    private boolean shouldKeepAnnotParentRef(PDAnnotation annot) {
        COSDictionary parent = annot.getCOSObject().getCOSDictionary(COSName.PARENT);
        if (parent == null) {
            return false;
        }
        COSArray kids = parent.getCOSArray(COSName.KIDS);
        if (kids == null) {
            return false;
        }
        for (int i=0; i<kids.size(); i++) { 
            COSBase kid = kids.getObject(i);
            // Kids are compared against the annotation's own dictionary, so a parent listing only
            // other kids loses the reference.
            if (kid != null && annot.getCOSObject().equals(kid)) {
                return true; 
            }
        }
        return false;
    }

    /**
     * Closes the source PDF documents opened by this merger
     */
    @Override
    public void close() throws IOException {
        for (Map.Entry<File, PDDocument> entry : pdfFileMap.entrySet()) {
            // Documents supplied through useDocument are left open; close errors of the others are
            // ignored so every document is tried.
            if (callerDocs.contains(entry.getKey())) {
                // the caller owns this document
                continue;
            }
            try {entry.getValue().close();} catch (IOException ignore) {}
        }
    }

    protected void optimizePage(PDPage page) {
        try {
            PdfPageOptimizer.optimizeAll(page, this.sourceEdits);
        } catch (Exception e) {
            logger.logErr(e);
        }
    }

    protected COSArray shallowClone(COSArray arr) {
        COSArray newArr = new COSArray();
        newArr.addAll(arr);
        return newArr;
    }

    protected COSDictionary shallowClone(COSDictionary dict) {
        COSDictionary newDict = new COSDictionary();
        newDict.addAll(dict);
        return newDict;
    }

    protected PDPageDestination getPageDestination(PDOutlineItem item, PDDocument doc) throws IOException {
        PDDestination dest = item.getDestination();
        if (dest == null) {
            PDAction outlineAction = item.getAction();
            if (outlineAction instanceof PDActionGoTo) {
                dest = ((PDActionGoTo)outlineAction).getDestination();
            }
        }
        if (dest == null) {
            return null;
        }
        PDPageDestination pageDest = null;
        if (dest instanceof PDNamedDestination) {
            pageDest = findNamedDestinationPage(doc, (PDNamedDestination)dest);
        } else if (dest instanceof PDPageDestination) {
            pageDest = (PDPageDestination) dest;
        }
        return pageDest;
    }

    /**
     * Gets the PDPage for a PDPageDestination, trying with the page number if the page
     * object is missing.
     */
    private static PDPage getDestinationPage(PDPageDestination pageDest, PDDocument doc) {
        PDPage page = pageDest.getPage();
        if (page == null) {
            int pageNum = pageDest.getPageNumber();
            // Page numbers outside the document yield null rather than an exception.
            if (pageNum >= 0 && pageNum < doc.getNumberOfPages()) {
                page = doc.getPage(pageNum);
            }
        }
        return page;
    }

    protected PDPageDestination findNamedDestinationPage(PDDocument doc, PDNamedDestination namedDest) {
        String name = namedDest.getNamedDestination();
        // Unnamed destinations are never cached.
        if (name == null) {
            // nothing to cache by -- look up always
            return lookUpNamedDestinationPage(doc, namedDest);
        }
        // cached per document and name; Optional also remembers unresolvable names
        Map<String, Optional<PDPageDestination>> found = sourceIndex.namedDests.computeIfAbsent(doc, d -> new HashMap<>());
        Optional<PDPageDestination> dest = found.get(name);
        // A null here means not looked up yet; an empty Optional means looked up and unresolvable.
        if (dest == null) {
            dest = Optional.ofNullable(lookUpNamedDestinationPage(doc, namedDest));
            found.put(name, dest);
        }
        return dest.orElse(null);
    }

    /**
     * Looks up a named destination through PDFBox, falling back to a direct walk of
     * the /Names /Dests name tree and then the catalog's /Dests dictionary if PDFBox fails.
     */
    private PDPageDestination lookUpNamedDestinationPage(PDDocument doc, PDNamedDestination namedDest) {
        try {
            return doc.getDocumentCatalog().findNamedDestinationPage(namedDest);
        } catch (IOException | RuntimeException e) {
            String name = namedDest.getNamedDestination();
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
            COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
            // The name tree is searched up to 64 levels deep; leaf /Names arrays hold key and
            // value pairs, and a trailing unpaired key is skipped.
            COSBase value = names != null ? findInNameTree(names.getCOSDictionary(COSName.DESTS), name, 0) : null;
            if (value == null) {
                COSDictionary dests = catalog.getCOSDictionary(COSName.DESTS);
                value = dests != null ? dests.getDictionaryObject(name) : null;
            }
            if (value instanceof COSDictionary) {
                // a dictionary value holds the destination in /D
                value = ((COSDictionary)value).getDictionaryObject(COSName.D);
            }
            try {
                PDDestination dest = PDDestination.create(value);
                return dest instanceof PDPageDestination ? (PDPageDestination)dest : null;
            } catch (IOException parseError) {
                logBrokenDestination(value, "named destination " + name, parseError);
                return null;
            }
        }
    }

    private static COSBase findInNameTree(COSDictionary node, String name, int depth) {
        if (node == null || depth > 64) {
            return null;
        }
        COSArray names = node.getCOSArray(COSName.NAMES);
        for (int i = 0; names != null && i + 1 < names.size(); i += 2) {
            COSBase key = names.getObject(i);
            if (key instanceof COSString && name.equals(((COSString)key).getString())) {
                return names.getObject(i + 1);
            }
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        for (int i = 0; kids != null && i < kids.size(); i++) {
            COSBase kid = kids.getObject(i);
            if (kid instanceof COSDictionary) {
                COSBase value = findInNameTree((COSDictionary)kid, name, depth + 1);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    // broken destinations are logged only once per owning object
    private final Set<Object> loggedBrokenDests = Collections.newSetFromMap(new IdentityHashMap<>());

    private void logBrokenDestination(Object owner, String what, IOException e) {
        // A null owner can't be tracked, so it is logged every time.
        if (owner == null || loggedBrokenDests.add(owner)) {
            logger.logWarn("PdfPageMerger: ignoring broken destination of " + what + ": " + e.getMessage());
        }
    }

    protected static class OutlineItem {
        public List<PDOutlineItem> path = new ArrayList<>();
        public PDPageDestination pageDest;

        public OutlineItem(List<PDOutlineItem> path, PDPageDestination pageDest) {
            this.path = new ArrayList<>(path);
            this.pageDest = pageDest;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (PDOutlineItem pathElem : this.path) {
                if (sb.length() != 0) {
                    sb.append('/');
                }
                sb.append(pathElem.getTitle());
            }
            // Throws if pageDest is null; outline items are only built with a resolved
            // destination.
            sb.append(": ").append(this.pageDest.getClass().getSimpleName());
            return sb.toString();
        }
    }

    protected Map<COSDictionary, PDOutlineItem> outlineItemMap = new IdentityHashMap<>();
    
    private void collectOutlineItems(PDDocument doc, Map<COSDictionary, List<OutlineItem>> byPage, OutlineWalker walker, PDOutlineItem item, List<PDOutlineItem> path) throws IOException {
        String title = item.getTitle();
        // Items without a title are skipped together with their whole subtree.
        if (title == null || title.isEmpty()) {
            return;
        }
        List<PDOutlineItem> itemPath = new ArrayList<>(path);
        itemPath.add(item);
        PDPageDestination pageDest;
        try {
            pageDest = getPageDestination(item, doc);
        } catch (IOException e) {
            // a broken destination only drops the target of this bookmark
            logBrokenDestination(item.getCOSObject(), "bookmark '" + title + "'", e);
            pageDest = null;
        }
        PDPage destPage = pageDest != null ? getDestinationPage(pageDest, doc) : null;
        if (destPage != null) {
            // keyed by the page dictionary, not by the PDPage instance
            byPage.computeIfAbsent(destPage.getCOSObject(), k -> new ArrayList<>()).add(new OutlineItem(itemPath, pageDest));
        }
        // The walker is shared for the whole outline, so its bound of 100000 applies across all
        // items, not per level.
        for (PDOutlineItem child : walker.children(item, itemPath.size() + 1)) {
            collectOutlineItems(doc, byPage, walker, child, itemPath);
        }
    }

    /**
     * Walks the document outline of the source file once and maps the outline items
     * by their destination pages.
     */
    protected Map<COSDictionary, List<OutlineItem>> outlineItemsByPage(PDDocument doc) throws IOException {
        // The outline of each source document is walked once and kept in the shared source index.
        Map<COSDictionary, List<OutlineItem>> byPage = sourceIndex.outlines.get(doc);
        if (byPage != null) {
            return byPage;
        }
        byPage = new IdentityHashMap<>();
        PDDocumentOutline rootNode = doc.getDocumentCatalog().getDocumentOutline();
        if (rootNode != null) {
            List<PDOutlineItem> path = new ArrayList<>();
            // the walk over the outline is bounded
            OutlineWalker walker = new OutlineWalker(100000);
            for (PDOutlineItem child : walker.children(rootNode, 1)) {
                collectOutlineItems(doc, byPage, walker, child, path);
            }
        }
        sourceIndex.outlines.put(doc, byPage);
        return byPage;
    }

    protected void setOutlineItems(PageItem pageItem) throws IOException {
        List<OutlineItem> items = outlineItemsByPage(pageItem.srcDoc).get(pageItem.srcPage.getCOSObject());
        if (items != null) {
            pageItem.outlineItems.addAll(items);
        }
    }

    protected void addOulineItem(PDOutlineNode parent, PageItem pageItem, OutlineItem outlineItem) throws IOException {
        PDOutlineItem target = null;
        // create the missing outline items along the path, reusing the ones already created
        for (PDOutlineItem srcItem : outlineItem.path) {
            // Outline items already created for a source item are reused, so items on several
            // imported pages share their ancestors.
            target = outlineItemMap.get(srcItem.getCOSObject());
            if (target == null) {
                target = new PDOutlineItem();
                target.setTitle(srcItem.getTitle());
                parent.addLast(target);
                outlineItemMap.put(srcItem.getCOSObject(), target);
            }
            parent = target;
        }
        // Only the first imported page gets the bookmark target; later pages leave an existing
        // destination unchanged.
        if (target != null && target.getDestination() == null) {
            // a clone of the source destination, pointing to the imported page
            PDDestination clonedDest = PDDestination.create(shallowClone(outlineItem.pageDest.getCOSObject()));
            ((PDPageDestination)clonedDest).setPage(pageItem.destPage);
            target.setDestination(clonedDest);
       }
    }

    protected void addOulineItems(PDOutlineNode parent, PageItem pageItem) throws IOException {
        for (OutlineItem outlineItem : pageItem.outlineItems) {
            addOulineItem(parent, pageItem, outlineItem);
        }
    }

    protected void addOutlineItems(PDDocument destDoc) throws IOException {
        PDDocumentOutline destRootNode = destDoc.getDocumentCatalog().getDocumentOutline();
        if (destRootNode == null) {
            destRootNode = new PDDocumentOutline();
            destDoc.getDocumentCatalog().setDocumentOutline(destRootNode);
        }
        // Cleared per merge so reused items from an earlier merge don't leak into this
        // destination.
        outlineItemMap.clear();
        for (PageItem pageItem : pageItems) {
            setOutlineItems(pageItem);
            addOulineItems(destRootNode, pageItem);
        }
    }

    public static List<FileInfo> toFileInfos(List<File> files) {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (File file : files) {
            fileInfos.add(new FileInfo(file));
        }
        return fileInfos;
    }

    /** Method 0 ("concatenate") */
    public void initWithMethodConcatenate(List<FileInfo> fileInfos) throws IOException {
        int numFiles = fileInfos.size();
        for (int fileIndex=0; fileIndex<numFiles; fileIndex++) {
            FileInfo fi = fileInfos.get(fileIndex);
            PDDocument doc = getOrLoadDocForFile(fi);
            int numPages = doc.getNumberOfPages();
            for (int page = 1; page <= numPages; page++) {
                PageItem pi = new PageItem(fi.file, page);
                pi.password = fi.password;
                pageItems.add(pi);
            }
        }
    }

    /** Method 1 ("alternate") */
    public void initWithMethodAlternate(List<FileInfo> fileInfos) throws IOException {
        int numFiles = fileInfos.size();
        int maxNumPages = 0;
        // 1) determine the highest number of pages
        for (int i=0; i<numFiles; i++) {
            FileInfo fi = fileInfos.get(i);
            PDDocument doc = getOrLoadDocForFile(fi);
            maxNumPages = Math.max(maxNumPages, doc.getNumberOfPages());
        }
        // 2) for each page number, add the page of every document that has it
        for (int page = 1; page <= maxNumPages; page++) {
            for (int i=0; i<numFiles; i++) {
                FileInfo fi = fileInfos.get(i);
                PDDocument doc = getOrLoadDocForFile(fi);
                int numPages = doc.getNumberOfPages();
                if (page <= numPages) {
                    PageItem pi = new PageItem(fi.file, page);
                    pi.password = fi.password;
                    pageItems.add(pi);
                }
            }
        }
    }

    /** Method 2 ("odd-even-reverse") */
    public void initWithMethodOddEvenReverse(List<FileInfo> fileInfos) throws IOException {
        int numFiles = fileInfos.size();
        if (numFiles != 2) {
            throw new IllegalArgumentException("Needs exactly two files, first with odd pages and second with even pages reversed");
        }
        FileInfo firstFile = fileInfos.get(0);
        ArrayList<PageItem> firstFileItems = new ArrayList<>();
        PDDocument firstDoc = getOrLoadDocForFile(firstFile);
        int firstPageCount = firstDoc.getNumberOfPages();
        for (int page = 1; page <= firstPageCount; page++) {
            PageItem pi = new PageItem(firstFile.file, page);
            pi.password = firstFile.password;
            firstFileItems.add(pi);
        }
        FileInfo secondFile = fileInfos.get(1);
        ArrayList<PageItem> secondFileItems = new ArrayList<>();
        PDDocument secondDoc = getOrLoadDocForFile(secondFile);
        int secondPageCount = secondDoc.getNumberOfPages();
        // The second file is read backwards, so its last page pairs with the first file's first
        // page.
        for (int page = secondPageCount; page > 0; page--) {
            PageItem pi = new PageItem(secondFile.file, page);
            pi.password = secondFile.password;
            secondFileItems.add(pi);
        }
        int maxFileItems = Math.max(firstPageCount, secondPageCount);
        // Pages are interleaved; when one file is longer, its remaining pages follow in its order.
        for (int i=0; i<maxFileItems; i++) {
            if (i < firstFileItems.size()) {
                pageItems.add(firstFileItems.get(i));
            }
            if (i < secondFileItems.size()) {
                pageItems.add(secondFileItems.get(i));
            }
        }
    }

    /**
     * Adds the specified page ranges from a PDF file.
     */
    public void addPageRange(File pdfFile, String rangesStr) throws IOException {
        PDDocument doc = getOrLoadDocForFile(pdfFile);
        int numPages = doc.getNumberOfPages();
        List<PageRange> ranges = PageRange.parse(rangesStr);
        for (PageRange range : ranges) {
            // An end of zero or below means up to the last page of the document.
            if (range.endPage <= 0) {
                range.endPage = numPages;
            }
            // Ranges starting below 1 are skipped; ends past the last page are not clamped here.
            if (range.startPage > 0) {
                for (int page = range.startPage; page <= range.endPage; page++) {
                    pageItems.add(new PageItem(pdfFile, page));
                }
            }
        }
    }

    /**
     * Adds the specified page from a PDF file.
     */
    public void addPage(File pdfFile, int page) throws IOException {
        pageItems.add(new PageItem(pdfFile, page));
    }

    /**
     * Object graph size above which the merged document's graph is reported as large
     */
    static final int LARGE_GRAPH = 500000;
}
