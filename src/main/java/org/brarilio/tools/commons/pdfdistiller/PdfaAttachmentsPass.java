/*
 * Applies the PDF/A embedded-file rules for one conformance part, chosen when the pass is built.
 * Part 3 and later return at once. Part 1 counts the embedded files, then hands all removal to
 * PdfaPass.stripEmbeddedFiles. Part 2 opens each embedded file to read its own PDF/A
 * identification. Failing files are pruned from the EmbeddedFiles name tree and from page
 * FileAttachment annotations, along with those annotations' popups. An identity set of removed
 * file specifications then drives the clean-up of the catalog AF array, and its size becomes the
 * value of removed().
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;

/**
 * Enforces the PDF/A attachment rules:
 *
 * <ul>
 *   <li><b>PDF/A-1</b>: embedded files are removed together with everything referencing them
 *       ({@code EmbeddedFiles} name tree, {@code FileAttachment} annotations).</li>
 *   <li><b>PDF/A-2</b>: embedded files are kept only if they are themselves PDF/A-1 or
 *       PDF/A-2; other ones are removed together with their {@code EmbeddedFiles} entries,
 *       {@code FileAttachment} annotations, their Popup annotations and their {@code AF} entries.</li>
 * </ul>
 *
 * <p>For PDF/A-3 and later this pass does nothing.</p>
 */
class PdfaAttachmentsPass implements Pass {

    private static final Logger LOG = Logger.getLogger(PdfaAttachmentsPass.class.getName());

    private static final COSName EMBEDDED_FILES = COSName.getPDFName("EmbeddedFiles");

    private static final COSName FILE_ATTACHMENT = COSName.getPDFName("FileAttachment");

    private static final COSName AF = COSName.getPDFName("AF");

    private final int part;

    /**
     * Written only by run; it stays 0 when run returns early because the part is 3 or later or
     * there are no files.
     */
    private int removed;

    PdfaAttachmentsPass(final int part) {
        this.part = part;
    }

    /**
     * @return number of removed embedded files, for reporting only
     */
    int removed() {
        return removed;
    }

    @Override
    public void run(final PDDocument doc) {
        if (part >= 3) {
            return;
        }
        // Counted before anything changes, so for part 1 this same number is reported as removed.
        int count = countEmbeddedFiles(doc);
        if (count == 0) {
            return;
        }
        if (part == 1) {
            PdfaPass.stripEmbeddedFiles(doc);
            removed = count;
            return;
        }

        // PDF/A-2: allowed only if valid PDF/A-1 or PDF/A-2
        final Set<COSBase> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        COSDictionary tree = embeddedFilesTree(doc);
        if (tree != null) {
            // The fresh seen set stops the walk from looping on Kids that repeat or cycle.
            filterNameTree(tree, gone, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        for (PDPage page : doc.getPages()) {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots == null) {
                continue;
            }
            Set<COSBase> removedAnnots = Collections.newSetFromMap(new IdentityHashMap<>());
            // Walking backwards means remove(i) shifts only entries already visited.
            for (int i = annots.size() - 1; i >= 0; --i) {
                if (!(annots.getObject(i) instanceof COSDictionary attachment)
                        || !FILE_ATTACHMENT.equals(attachment.getCOSName(COSName.SUBTYPE))) {
                    continue;
                }
                // Annotations whose FS is not a dictionary or has no EF entry are kept; a file
                // that cannot be loaded fails isPdfA12 and is removed.
                if (attachment.getDictionaryObject(COSName.FS) instanceof COSDictionary fileSpec
                        && (hasFile(fileSpec) && !isPdfA12(fileSpec))) {
                    annots.remove(i);
                    removedAnnots.add(attachment);
                    gone.add(fileSpec);
                }
            }
            // Runs after the loop because it needs every FileAttachment removed from this page; it
            // only searches this page's Annots array.
            removePopupsOf(annots, removedAnnots);
        }
        // getObject resolves indirect AF entries, so they compare by identity with the
        // specifications collected in gone.
        COSArray af = doc.getDocumentCatalog().getCOSObject().getCOSArray(AF);
        if (af != null) {
            for (int i = af.size() - 1; i >= 0; --i) {
                if (gone.contains(af.getObject(i))) {
                    af.remove(i);
                }
            }
        }
        // Counts distinct specifications, e.g. one spec listed in the tree and in two annotations
        // gives 1.
        removed = gone.size();
    }

    /**
     * @return number of distinct file specifications referenced by the document
     * (name tree &#8746; FileAttachment annotations)
     */
    static int countEmbeddedFiles(final PDDocument doc) {
        Set<COSBase> files = Collections.newSetFromMap(new IdentityHashMap<>());
        COSDictionary tree = embeddedFilesTree(doc);
        if (tree != null) {
            collect(tree, files, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        for (PDPage page : doc.getPages()) {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots == null) {
                continue;
            }
            for (COSBase b : annots) {
                if (!(resolve(b) instanceof COSDictionary attachment)
                        || !FILE_ATTACHMENT.equals(attachment.getCOSName(COSName.SUBTYPE))) {
                    continue;
                }
                // Only specifications carrying an EF dictionary are counted; references to
                // external files without EF are ignored.
                if (attachment.getDictionaryObject(COSName.FS) instanceof COSDictionary fileSpec && hasFile(fileSpec)) {
                    files.add(fileSpec);
                }
            }
        }
        return files.size();
    }

    private static COSDictionary embeddedFilesTree(final PDDocument doc) {
        COSDictionary names = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.NAMES);
        return names == null ? null : names.getCOSDictionary(EMBEDDED_FILES);
    }

    /**
     * Depth-first walk; seen skips nodes already visited, so shared or cyclic Kids end the
     * recursion.
     */
    private static void collect(final COSDictionary node, final Set<COSBase> files, final Set<COSBase> seen) {
        if (!seen.add(node)) {
            return;
        }
        COSArray names = node.getCOSArray(COSName.NAMES);
        if (names != null) {
            // Names alternates key and value, so values sit at odd indices, e.g. [(a) spec1 (b)
            // spec2] visits i = 1 and 3.
            for (int i = 1; i < names.size(); i += 2) {
                if (names.getObject(i) instanceof COSDictionary fileSpec && hasFile(fileSpec)) {
                    files.add(fileSpec);
                }
            }
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (COSBase k : kids) {
                if (resolve(k) instanceof COSDictionary kid) {
                    collect(kid, files, seen);
                }
            }
        }
    }

    /**
     * Removes all name-value pairs of the name tree whose embedded file is not PDF/A-1 or PDF/A-2.
     */
    private static void filterNameTree(final COSDictionary node, final Set<COSBase> gone, final Set<COSBase> seen) {
        if (!seen.add(node)) {
            return;
        }
        COSArray names = node.getCOSArray(COSName.NAMES);
        if (names != null) {
            // Starts at the last value and removes value then key so the remaining pairs stay
            // aligned, e.g. size 6 visits i = 5, 3, 1.
            for (int i = names.size() - 1; i >= 1; i -= 2) {
                if (names.getObject(i) instanceof COSDictionary fileSpec && hasFile(fileSpec)
                        && !isPdfA12(fileSpec)) {
                    names.remove(i);
                    names.remove(i - 1);
                    gone.add(fileSpec);
                }
            }
            COSArray limits = node.getCOSArray(COSName.LIMITS);
            // Limits are rebuilt from the first and last remaining keys, e.g. [(a) s1 (b) s2 (c)
            // s3] with (c) removed gives [(a) (b)]; when no pair is left the old Limits stay.
            if (limits != null && names.size() >= 2) {
                COSArray l = new COSArray();
                l.add(names.get(0));
                l.add(names.get(names.size() - 2));
                node.setItem(COSName.LIMITS, l);
            }
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (COSBase k : kids) {
                if (resolve(k) instanceof COSDictionary kid) {
                    filterNameTree(kid, gone, seen);
                }
            }
        }
    }

    /**
     * The EF dictionary is what marks a specification as carrying an embedded file rather than a
     * reference.
     */
    private static boolean hasFile(final COSDictionary fileSpec) {
        return fileSpec.getDictionaryObject(COSName.EF) instanceof COSDictionary;
    }

    private static COSStream fileStream(final COSDictionary fileSpec) {
        COSDictionary ef = fileSpec.getCOSDictionary(COSName.EF);
        if (ef == null) {
            return null;
        }
        // The UF stream is preferred over F; a spec with neither stream gives null.
        return ef.getDictionaryObject(COSName.UF) instanceof COSStream unicode ? unicode
                : ef.getDictionaryObject(COSName.F) instanceof COSStream plain ? plain : null;
    }

    /**
     * Loads the embedded file and checks whether it is a PDF/A-1 or PDF/A-2 itself.
     * Encrypted or otherwise unreadable files count as invalid and will be removed as well.
     */
    static boolean isPdfA12(final COSDictionary fileSpec) {
        COSStream stream = fileStream(fileSpec);
        if (stream == null) {
            return false;
        }
        // The decoded stream is read fully into memory and parsed as a standalone PDF.
        try (InputStream in = stream.createInputStream()) {
            byte[] bytes = in.readAllBytes();
            try (PDDocument embedded = Loader.loadPDF(bytes)) {
                PDMetadata metadata = embedded.getDocumentCatalog().getMetadata();
                if (metadata == null) {
                    return false;
                }
                XMPMetadata xmp;
                try (InputStream xmpStream = metadata.exportXMPMetadata()) {
                    xmp = new DomXmpParser().parse(xmpStream);
                }
                PDFAIdentificationSchema identification = xmp.getPDFAIdentificationSchema();
                // Only pdfaid:part is checked, so part 2 with any conformance level is accepted.
                Integer pdfaPart = identification == null ? null : identification.getPart();
                return pdfaPart != null && (pdfaPart == 1 || pdfaPart == 2);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Embedded file is no readable PDF/A", e);
            return false;
        }
    }

    /**
     * Removes the Popup annotations of removed annotations, i.e. those referenced by their Popup
     * entry as well as those referring to one of them as Parent.
     */
    static void removePopupsOf(final COSArray annots, final Set<COSBase> removedAnnots) {
        if (removedAnnots.isEmpty()) {
            return;
        }
        // Gathers the Popup dictionaries of the removed annotations. The loop below then drops
        // those popups and any annotation whose Parent is a removed annotation, iterating
        // backwards for index-safe removal.
        Set<COSBase> popups = Collections.newSetFromMap(new IdentityHashMap<>());
        for (COSBase removedAnnot : removedAnnots) {
            if (removedAnnot instanceof COSDictionary dict
                    && dict.getDictionaryObject(COSName.getPDFName("Popup")) instanceof COSDictionary popup) {
                popups.add(popup);
            }
        }
        for (int i = annots.size() - 1; i >= 0; --i) {
            if (annots.getObject(i) instanceof COSDictionary annot
                    && (popups.contains(annot) || removedAnnots.contains(annot.getDictionaryObject(COSName.PARENT)))) {
                annots.remove(i);
            }
        }
    }

    private static COSBase resolve(final COSBase b) {
        // Dereferences one level of indirect reference; other values pass through unchanged.
        return b instanceof COSObject o ? o.getObject() : b;
    }

}
