/*
 * Reads the catalog's outline and copies it into a tree of OutlineNode, fetching each level's
 * items through OutlineWalker and recursing into each item. Each item's target page comes from
 * LinkExtractor.resolveDestPage, and LinkExtractor.resolveDestHref builds an anchor only when that
 * page is inside the converted range. Failures are logged at FINE: a failing item is dropped with
 * its subtree, while a failure outside the items returns no outline.
 */
package org.brarilio.tools.commons.pdf2html;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.misc.OutlineWalker;

/**
 * Document outline / bookmarks → {@link OutlineNode} tree. Hrefs are resolved
 * with {@link LinkExtractor}. Items pointing outside the converted
 * {@code [from, to)} range get no href. Recursion depth is capped at 32.
 */
final class OutlineExtractor {

    private static final Logger LOG = Logger.getLogger(OutlineExtractor.class.getName());

    private OutlineExtractor() {
    }

    /** Returns a synthetic root whose children are the top-level items, or null. */
    static OutlineNode extract(PDDocument doc, int from, int to,
                               DocumentModel model, Pdf2HtmlOptions opts) {
        try {
            PDDocumentOutline root = doc.getDocumentCatalog().getDocumentOutline();
            if (root == null) return null;
            var node = new OutlineNode();
            addChildren(doc, new OutlineWalker(), root, node, from, to, 0, model, opts);
            // An outline with no surviving items is reported as absent.
            return node.children.isEmpty() ? null : node;
        } catch (Exception e) {
            LOG.log(Level.FINE, "outline extraction failed", e);
            return null;
        }
    }

    private static void addChildren(PDDocument doc, OutlineWalker walker,
                                    PDOutlineNode parent, OutlineNode out,
                                    int from, int to, int depth,
                                    DocumentModel model, Pdf2HtmlOptions opts) {
        if (depth > 32) return;
        for (PDOutlineItem item : walker.children(parent, depth + 1)) {
            try {
                var n = new OutlineNode();
                n.title = item.getTitle();
                int pageNo = resolvePage(doc, item);
                // An unresolved destination gives page -1, which falls outside any range starting
                // at 0 or above, so the item keeps its title but has no link.
                n.href = pageNo >= from && pageNo < to
                    ? resolveHref(doc, item, model, opts) : null;
                // Children are built before the keep test, so an untitled item survives when any
                // descendant does.
                addChildren(doc, walker, item, n, from, to, depth + 1, model, opts);
                if ((n.title != null && !n.title.isBlank()) || !n.children.isEmpty()) {
                    out.children.add(n);
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "outline item failed", e);
            }
        }
    }

    private static int resolvePage(PDDocument doc, PDOutlineItem item) {
        return LinkExtractor.resolveDestPage(doc, destOf(doc, item));
    }

    private static String resolveHref(PDDocument doc, PDOutlineItem item,
                                      DocumentModel model, Pdf2HtmlOptions opts) {
        return LinkExtractor.resolveDestHref(doc, destOf(doc, item), model, opts);
    }

    private static PDDestination destOf(PDDocument doc, PDOutlineItem item) {
        try {
            PDDestination dest = item.getDestination();
            // An explicit destination wins; a GoTo action is read only when none is set.
            if (dest == null && item.getAction() instanceof PDActionGoTo g) {
                dest = g.getDestination();
            }
            return dest;
        } catch (Exception e) {
            return null;
        }
    }
}
