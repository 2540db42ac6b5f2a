/*
 * Builds one PDF from an ordered list of single pages taken from one or more source PDFs. Callers
 * fill the page list with add, addPage, addPageRange or one of the initWithMethod helpers, then
 * call merge, then close. merge runs three passes over the list. It imports every page into a new
 * document, rewrites each imported page's annotations so that links point to the imported copies
 * or are dropped, and rebuilds an outline from the source bookmarks that target merged pages
 * before saving. Loaded source documents are cached per File in pdfFileMap and stay open until
 * close, so they are still available while merge saves.
 */
package org.brarilio.tools.commons.tools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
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
import org.brarilio.tools.commons.misc.OrphanedPagesKiller;
import org.brarilio.tools.commons.misc.PageRange;

/**
 * Being Closeable lets callers use try-with-resources, which closes the cached source documents
 * after merge has saved.
 */
public class PdfPageMerger implements Closeable {

    /**
     * Single page (from a source file) that is to be merged.
     */
    public static class PageItem {
        /**
         * Source file.
         */
        public File file;
        /**
         * Password of the source file.
         */
        public String password;
        /**
         * Page number to merge (1-based).
         */
        public int pageNum;
        /**
         * Rotation to apply to that page.
         */
        public int rotate = 0;
        /**
         * Target page number in merge file. That is set while merging.
         */
        public int destPageNum;
        /**
         * If set, defines the cropBox for the destination page.
         */
        public PDRectangle cropBox;

        /**
         * These five fields are empty until merge fills them during its import pass. The
         * annotation and outline passes read them to map a source page to its imported copy.
         */
        public PDPage srcPage;
        public PDPage destPage;
        public PDDocument srcDoc;
        public PDDocument destDoc;
        public PDFCloneUtility cloner;

        /**
         * List of page outline items that point to the page.
         */
        public List<OutlineItem> outlineItems = new ArrayList<>();

        /**
         * Constructor with file and page number.
         */
        public PageItem(File file, int pageNum) {
            // A page added this way keeps the rotation it has in the source file.
            this(file, pageNum, 0);
        }

        /**
         * Constructor with file, page number and rotation.
         */
        public PageItem(File file, int pageNum, int rotate) {
            this.file = file;
            this.pageNum = pageNum;
            this.rotate = rotate;
        }
    }

    /**
     * Files and passwords container.
     */
    public static class FileInfo {
        /**
         * The password may be null; getOrLoadDocForFile loads with an empty password in that case.
         */
        public File file;
        public String password;
        public FileInfo(File file) {
            this.file = file;
        }
        public FileInfo(File file, String password) {
            this.file = file;
            this.password = password;
        }
    }

    /**
     * List of pages to be merged.
     */
    protected ArrayList<PageItem> pageItems = new ArrayList<>();

    /**
     * Each File is loaded only once, however many PageItems refer to it. The password given on
     * first load is the one used, and passwords given later for the same File are ignored.
     */
    protected HashMap<File, PDDocument> pdfFileMap = new HashMap<>();

    /**
     * Errors that merge catches in its later passes go to this logger instead of aborting the
     * merge.
     */
    protected Logger logger = new StreamLogger();

    /**
     * Document information of merged file.
     */
    protected PDDocumentInformation docInfo;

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

    /**
     * Appends the item to the list. The order of calls is the page order of the merged file, and
     * the page number is not checked until merge.
     */
    public void add(PageItem item) {
        pageItems.add(item);
    }

    /**
     * Helper to normalize a rotation value to the range 0..359.
     */
    public static int normRot(int rot) {
        // The extra +360 turns negative remainders positive. For example, -90 gives -90 % 360 =
        // -90, then +360 = 270, and 270 % 360 = 270; 450 gives 90.
        return (((rot % 360) + 360) % 360);
    }

    /**
     * Merge the source document pages to the given target file.
     */
    public void merge(File destFile) throws IOException {

        // The try-with-resources closes only the new destination document. Source documents stay
        // cached and open until close().
        try (PDDocument destDoc = new PDDocument()) {

            // The same cloner instance is stored on every PageItem.
            PDFCloneUtility cloner = new PdfCloneUtil(destDoc);

            // The output version becomes the maximum over the new document and all source files.
            // For example, sources at 1.4 and 1.7 give 1.7.
            float highestVersion = destDoc.getVersion();

            // First step: import all pages from source PDFs into the destination document
            for (int i = 0; i < pageItems.size(); i++) {
                PageItem pi = pageItems.get(i);

                PDDocument srcDoc = getOrLoadDocForFile(pi.file, pi.password);
                pi.srcDoc = srcDoc;
                pi.destDoc = destDoc;
                pi.cloner = cloner;

                float srcVersion = srcDoc.getVersion();
                highestVersion = Math.max(highestVersion, srcVersion);

                // pageNum is 1-based while getPage takes a 0-based index. A number outside the
                // source's page count makes this call fail and aborts the whole merge.
                PDPage srcPage = srcDoc.getPage(pi.pageNum - 1);
                pi.srcPage = srcPage;

                // importPage appends to the end of destDoc, so getNumberOfPages right after it is
                // this page's 1-based position.
                PDPage destPage = destDoc.importPage(srcPage);

                // Copy key page properties
                destPage.setMediaBox(srcPage.getMediaBox());
                // The getters resolve values the page may inherit from its source page tree.
                // Writing them onto the page itself keeps them once the page sits in the new
                // document's tree.
                destPage.setCropBox(srcPage.getCropBox());
                destPage.setRotation(srcPage.getRotation());
                destPage.setResources(srcPage.getResources());
                destPage.getCOSObject().removeItem(COSName.THUMB);
                destPage.getCOSObject().removeItem(COSName.B);
                destPage.getCOSObject().removeItem(COSName.PIECE_INFO);

                pi.destPage = destPage;
                // Later passes use this position to identify the page's place in the merged file.
                pi.destPageNum = destDoc.getNumberOfPages();

                // An explicit cropBox on the item replaces the crop box copied from the source.
                if (pi.cropBox != null) {
                    destPage.setCropBox(pi.cropBox);
                }

                // Update page rotation if set
                if (pi.rotate != 0) {
                    // The item's rotation is added to the page's existing rotation, not used in
                    // place of it. For example, a page at 270 with rotate 180 gives normRot(450) =
                    // 90.
                    int rot = destPage.getRotation();
                    rot = normRot(rot + pi.rotate);
                    destPage.setRotation(rot);
                }
            }

            // Second step: fix annotations (especially link targets on other pages)
            for (PageItem pageItem : pageItems) {
                // This runs only after every page is imported, because a link on one page may
                // target any other merged page, and that page's destPage must already be set. A
                // failure on one page is logged and the other pages are still processed.
                try {
                    processAnnotations(pageItem);
                    optimizePage(pageItem.destPage);
                } catch (Exception e) {
                    logger.logErr(e);
                }
            }

            try {
                // Outline errors are logged, and the file is still saved without the outline
                // entries that failed.
                addOutlineItems(destDoc);
            } catch (Exception e) {
                logger.logErr(e);
            }

            if (docInfo != null) {
                destDoc.setDocumentInformation(docInfo);
            }

            destDoc.getDocumentCatalog().setOpenAction(null);
            // Applies the highest version found among the sources during the import pass.
            destDoc.setVersion(highestVersion);

            try {
                // A failure here is logged and the save below still runs.
                new OrphanedPagesKiller(destDoc).process();
            } catch (Exception e) {
                logger.logErr(e);
            }

            // Saving happens while the source documents are still open, since they are closed only
            // by close().
            destDoc.save(destFile);
        }
    }

    protected PDDocument getOrLoadDocForFile(File file, String password) throws InvalidPasswordException, IOException {
        // Lookup is by File equality, which compares path names. Two different paths to the same
        // file are therefore loaded as separate documents.
        PDDocument doc = pdfFileMap.get(file);
        if (doc == null) {
            // A null password is passed as an empty string.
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

    /**
     * Adjust annotations that point to other pages, especially link destinations.
     */
    protected PDAnnotation filterAnnot(PageItem pageItem, PDAnnotation annot) throws IOException {

        // Returns non-link annotations unchanged. A link whose page target is among the merged
        // pages comes back as a cloned link aimed at the imported page. A link whose target page
        // is missing or not merged returns null and is dropped. Other links, such as ones with
        // non-GoTo actions or unresolvable named destinations, are returned unchanged.
        if (annot instanceof PDAnnotationLink link) {
            PDDestination destination = link.getDestination();

            // A link without /Dest may carry its target in a GoTo action instead.
            if (destination == null && link.getAction() != null) {
                PDAction action = link.getAction();
                if (action instanceof PDActionGoTo) {
                    destination = ((PDActionGoTo)action).getDestination();
                }
            }

            if (destination instanceof PDNamedDestination) {
                // Named destinations are looked up in the link's own source document. When no
                // match is found the result is null, and the link is returned unchanged below.
                destination = pageItem.srcDoc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination)destination);
            }

            if (destination instanceof PDPageDestination pageDest) {
                PDPage destPage = pageDest.getPage();
                if (destPage == null) {
                    return null;
                }

                // search referenced page
                PDPage newDestPage = null;
                // If the same source page was merged more than once, the link goes to its first
                // copy in list order.
                for (PageItem pi : pageItems) {
                    if (destPage.equals(pi.srcPage)) {
                        newDestPage = pi.destPage;
                        break;
                    }
                }

                if (newDestPage == null) {
                    // referenced page is not contained, remove link
                    return null;
                }

                // The destination array is copied so that setPage does not change the source
                // document's array. The array's other elements, such as zoom and coordinates, are
                // shared with the original.
                PDDestination clonedDest = PDDestination.create(shallowClone(pageDest.getCOSObject()));
                ((PDPageDestination)clonedDest).setPage(newDestPage);

                // Copying the link dictionary keeps setDestination from changing the source
                // annotation.
                PDAnnotationLink clonedLink = new PDAnnotationLink(shallowClone(link.getCOSObject()));

                // When the link had no /Dest, the target lives in the GoTo action, which receives
                // the retargeted destination. Otherwise the clone's /Dest is replaced, which also
                // turns a named destination into an explicit page destination.
                if (clonedLink.getDestination() == null) {
                    PDAction action = link.getAction();
                    if (action != null && action instanceof PDActionGoTo) {
                        ((PDActionGoTo)action).setDestination(clonedDest);
                    }
                } else {
                    clonedLink.setDestination(clonedDest);
                }

                return clonedLink;
            }
        }

        return annot;
    }

    protected void processAnnotations(PageItem pageItem) throws IOException {

        // These are the annotations of the imported page. An empty list leaves the page as it is.
        List<PDAnnotation> annots = pageItem.destPage.getAnnotations();
        if (annots.size() == 0) {
            return;
        }

        List<PDAnnotation> filteredAnnots = new ArrayList<>();

        for (PDAnnotation annot : annots) {

            // if a parent exists and it points to a page, than the parent page must be this page,
            // otherwise the annotation is a reference and the page attribute should be removed
            if (!pageItem.destPage.equals(annot.getPage())) {
                // After import, /P may still name a page of the source document. Any /P other than
                // this imported page is removed, and so is a /P that resolves to no page.
                annot.getCOSObject().removeItem(COSName.P);
            }

            // We check for parent item.
            try {
                // /Parent is kept only when the parent's /Kids array lists this annotation.
                if (!shouldKeepAnnotParentRef(annot)) {
                    annot.getCOSObject().removeItem(COSName.PARENT);
                }
            } catch (Exception e) {
                // A failing parent check is printed, and the annotation still goes on to
                // filtering.
                e.printStackTrace();
            }

            // filter and shallow clone annotation
            try {
                PDAnnotation filteredAnnot = filterAnnot(pageItem, annot);
                if (filteredAnnot != null) {
                    filteredAnnots.add(filteredAnnot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The page's annotation list is replaced, so annotations for which filterAnnot returned
        // null or threw are not in the result.
        pageItem.destPage.setAnnotations(filteredAnnots);
    }

    /**
     * Helper that checks if an annotation should keep its parent reference or not.
     */
    private boolean shouldKeepAnnotParentRef(PDAnnotation annot) {
        // Returns false when there is no /Parent dictionary or the parent has no /Kids array.
        // getObject resolves indirect references before each kid is compared with this
        // annotation's dictionary.
        COSDictionary parent = annot.getCOSObject().getCOSDictionary(COSName.PARENT);
        if (parent == null) {
            return false;
        }

        // Has no parent

        COSArray kids = parent.getCOSArray(COSName.KIDS);
        if (kids == null) {
            return false;
        }

        // the parent does not have kids array

        for (int i = 0; i < kids.size(); i++) {
            COSBase kid = kids.getObject(i);
            if (kid != null && annot.getCOSObject().equals(kid)) {
                // the parent has a kids array and the annotiation is a member of the array
                return true;
            }
        }

        return false;
    }

    @Override
    public void close() throws IOException {
        // An IOException from one document is ignored, so the remaining documents are still
        // closed.
        for (Map.Entry<File, PDDocument> entry : pdfFileMap.entrySet()) {
            try {
                entry.getValue().close();
            } catch (IOException e) {
                // ignore here
            }
        }
    }

    protected void optimizePage(PDPage page) {
        try {
            // Only XObject pruning is run; errors are logged and the page is left as it was.
            PdfPageOptimizer.optimizeAll(page);
        } catch (Exception e) {
            logger.logErr(e);
        }
    }

    protected COSArray shallowClone(COSArray arr) {
        // This is a new container holding the same element objects, so changing an element affects
        // both arrays.
        COSArray newArr = new COSArray();
        newArr.addAll(arr);
        return newArr;
    }

    protected COSDictionary shallowClone(COSDictionary dict) {
        // This is a new dictionary holding the same value objects as the original.
        COSDictionary newDict = new COSDictionary();
        newDict.addAll(dict);
        return newDict;
    }

    // ===== Code for cloning outline items =====

    protected PDPageDestination getPageDestination(PDOutlineItem item, PDDocument doc) throws IOException {

        // find destination page
        PDDestination dest = item.getDestination();

        if (dest == null) {
            PDAction outlineAction = item.getAction();
            if (outlineAction instanceof PDActionGoTo) {
                dest = ((PDActionGoTo) outlineAction).getDestination();
            }
        }

        if (dest == null) {
            return null;
        }

        PDPageDestination pageDest = null;
        if (dest instanceof PDNamedDestination) {
            pageDest = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        } else if (dest instanceof PDPageDestination) {
            pageDest = (PDPageDestination) dest;
        }

        return pageDest;
    }

    /**
     * Holds the titles from the outline root down to one bookmark, together with that bookmark's
     * page destination in the source document.
     */
    protected static class OutlineItem {
        public List<String> path = new ArrayList<>();
        public PDPageDestination pageDest;

        public OutlineItem(List<String> path, PDPageDestination pageDest) {
            // The constructor copies the path, so the caller can go on adding titles to its own
            // list.
            this.path = new ArrayList<>(path);
            this.pageDest = pageDest;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (String pathElem : path) {
                if (sb.length() != 0) {
                    sb.append('/');
                }
                sb.append(pathElem);
            }
            // Expects a non-null pageDest, which setOutlineItems always provides.
            sb.append(": ").append(pageDest.getClass().getSimpleName());
            return sb.toString();
        }
    }

    /**
     * Walks one bookmark and its subtree depth-first, recording every bookmark whose target is
     * this item's source page. For example, with Chapter 1 > Section 1.1, where only the section
     * targets this page, the path [Chapter 1, Section 1.1] is recorded.
     */
    protected void setOutlineItems(PageItem pageItem, PDOutlineItem item, List<String> path) throws IOException {

        String title = item.getTitle();
        // A bookmark with no title stops the walk, so its whole subtree is skipped.
        if (title == null || title.isEmpty()) {
            return;
        }

        List<String> itemPath = new ArrayList<>(path);
        itemPath.add(title);

        // find destination page
        PDPage destPage = item.findDestinationPage(pageItem.srcDoc);

        // The outline is scanned once per PageItem, so a bookmark is recorded for each merged copy
        // of the page it targets.
        if (destPage != null && destPage.equals(pageItem.srcPage)) {
            PDPageDestination pageDest = getPageDestination(item, pageItem.srcDoc);

            if (pageDest != null) {
                pageItem.outlineItems.add(new OutlineItem(itemPath, pageDest));
            }
        }

        // Children are visited even when the parent does not target this page.
        for (PDOutlineItem child : item.children()) {
            setOutlineItems(pageItem, child, itemPath);
        }
    }

    protected void setOutlineItems(PageItem pageItem) throws IOException {

        // A source file without an outline contributes no entries.
        PDDocumentOutline rootNode = pageItem.srcDoc.getDocumentCatalog().getDocumentOutline();

        if (rootNode != null) {
            List<String> path = new ArrayList<>();
            for (PDOutlineItem child : rootNode.children()) {
                setOutlineItems(pageItem, child, path);
            }
        }
    }

    /**
     * Walks the path title by title, reusing an existing child with the same title and creating
     * the child when none exists. A destination is set only when the last title had to be created.
     * For example, if Chapter 1 was first created as the parent of Section 1.1, a later entry for
     * Chapter 1 itself finds it and sets no destination. Created parent items get no destination.
     */
    protected void addOulineItem(PDOutlineNode parent, PageItem pageItem, OutlineItem outlineItem) throws IOException {
        PDOutlineItem target = null;
        for (String pathElem : outlineItem.path) {
            target = null;

            boolean hasChild = false;
            for (PDOutlineItem child : parent.children()) {
                if (child.getTitle().equals(pathElem)) {
                    parent = child;
                    hasChild = true;
                    break;
                }
            }

            if (!hasChild) {
                PDOutlineItem newItem = new PDOutlineItem();
                newItem.setTitle(pathElem);
                parent.addLast(newItem);
                parent = newItem;
                target = newItem;
            }
        }

        if (target != null) {
            // The copied destination array receives the imported page, leaving the source outline
            // unchanged.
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

        // Reuses an outline if destDoc already has one, otherwise creates it.
        PDDocumentOutline destRootNode = destDoc.getDocumentCatalog().getDocumentOutline();
        if (destRootNode == null) {
            destRootNode = new PDDocumentOutline();
            destDoc.getDocumentCatalog().setDocumentOutline(destRootNode);
        }

        // Bookmarks are added in page-list order, so earlier pages decide where entries sit under
        // a shared parent.
        for (PageItem pageItem : pageItems) {
            setOutlineItems(pageItem);

            addOulineItems(destRootNode, pageItem);
        }
    }

    // ===== Code for simple page adding =====

    public static List<FileInfo> toFileInfos(List<File> files) {
        // Each file is wrapped with a null password.
        List<FileInfo> fileInfos = new ArrayList<>();
        for (File file : files) {
            fileInfos.add(new FileInfo(file));
        }
        return fileInfos;
    }

    /**
     * Helper to add pages to this instance to merge a list of PDF in the order of the list.
     */
    public void initWithMethodConcatenate(List<FileInfo> fileInfos) throws IOException {

        // Appends every page of each file in list order, keeping pages already in the list. Each
        // file is loaded and cached now to count its pages.
        int numFiles= fileInfos.size();

        for (int fileIndex = 0; fileIndex < numFiles; fileIndex++) {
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

    /**
     * Helper to add pages to this instance to merge a list of PDF, alternating the page of each PDF, e.g.
     * it takes the first page of the 1st file, the first page of the 2nd file, ... then page 2 of 1st file,
     * page 2 of 2nd file and so on. Files with less pages are skipped if their pages end.
     */
    public void initWithMethodAlternate(List<FileInfo> fileInfos) throws IOException {

        // Files with fewer pages are simply skipped once they run out. For example, A with 3 pages
        // and B with 1 page gives A1, B1, A2, A3.
        int numFiles = fileInfos.size();

        // get maximum page number
        int maxNumPages = 0;
        for (int i = 0; i < numFiles; i++) {
            FileInfo fi = fileInfos.get(i);

            PDDocument doc = getOrLoadDocForFile(fi);
            maxNumPages = Math.max(maxNumPages, doc.getNumberOfPages());
        }

        // The outer loop counts pages and the inner loop counts files, which interleaves them.
        for (int page = 1; page <= maxNumPages; page++) {
            for (int i = 0; i < numFiles; i++) {
                FileInfo fi = fileInfos.get(i);
                PDDocument doc = getOrLoadDocForFile(fi);
                int numPages = doc.getNumberOfPages();

                if (page<= numPages) {
                    PageItem pi = new PageItem(fi.file, page);
                    pi.password = fi.password;
                    pageItems.add(pi);
                }
            }
        }
    }

    /**
     * Helper to add pages to this instance to merge odd pages of first PDF with even pages of second pdf reversed,
     * e.g. page 1 of first PDF, last page of second PDF, page 2 of first PDF, second-to-last page of second PDF and so on.
     */
    public void initWithMethodOddEvenReverse(List<FileInfo> fileInfos) throws IOException {

        // For example, a first file with 3 pages and a second with 2 gives 1st p1, 2nd p2, 1st p2,
        // 2nd p1, 1st p3.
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
        // The second file's items are built in reverse, from its last page down to page 1.
        for (int page = secondPageCount; page > 0; page--) {
            PageItem pi = new PageItem(secondFile.file, page);
            pi.password = secondFile.password;
            secondFileItems.add(pi);
        }

        // When the counts differ, the leftover pages of the longer file are appended at the end.
        int maxFileItems = Math.max(firstPageCount, secondPageCount);

        for (int i = 0; i < maxFileItems; i++) {
            if (i < firstFileItems.size()) {
                pageItems.add(firstFileItems.get(i));
            }
            if (i < secondFileItems.size()) {
                pageItems.add(secondFileItems.get(i));
            }
        }
    }

    /**
     * Add pages for a given PDF document and a ranges string.
     */
    public void addPageRange(File pdfFile, String rangesStr) throws IOException {
        // The file is loaded without a password, unless it is already cached from an earlier load.
        PDDocument doc = getOrLoadDocForFile(pdfFile);
        int numPages = doc.getNumberOfPages();

        List<PageRange> ranges = PageRange.parse(rangesStr);
        for (PageRange range : ranges) {
            // An end of 0 or less means up to the last page. For example, a start of 3 with an end
            // of 0 on a 10-page file gives pages 3 to 10.
            if (range.endPage <= 0) {
                range.endPage = numPages;
            }
            // A range with a start of 0 or less adds no pages.
            if (range.startPage > 0) {
                for (int page = range.startPage; page <= range.endPage; page++) {
                    pageItems.add(new PageItem(pdfFile, page));
                }
            }
        }
    }

    public void addPage(File pdfFile, int page) throws IOException {
        // Nothing is loaded or checked here; the file is opened only when merge runs.
        pageItems.add(new PageItem(pdfFile, page));
    }
}
