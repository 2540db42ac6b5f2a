/*
 * Walks the PDF bookmark tree depth-first and turns each titled bookmark whose destination page
 * falls in the converted range into an OutlineEntry. The entry carries the bookmark's cleaned
 * title, page index and nesting level. OutlineWalker supplies each node's children, collect
 * recurses through them, and resolve filters a single item. If the outline cannot be read, the
 * result is an empty list; a bookmark that throws is skipped without stopping its siblings or
 * children.
 */
package org.brarilio.tools.commons.pdf2epub;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.misc.OutlineWalker;

/**
 * Resolves the PDF bookmark tree to page indices. Items whose destination page
 * falls outside the converted range are dropped.
 */
final class EpubOutlineExtractor {

    private EpubOutlineExtractor() {
    }

    /**
     * from is inclusive and to exclusive, both 0-based page indices; top-level bookmarks get level
     * 1.
     */
    static List<OutlineEntry> extract(PDDocument doc, int from, int to) {
        List<OutlineEntry> out = new ArrayList<>();
        PDDocumentOutline outline;
        try {
            outline = doc.getDocumentCatalog().getDocumentOutline();
        } catch (Exception e) {
            return out;
        }
        if (outline == null) {
            return out;
        }
        collect(doc, new OutlineWalker(), outline, 1, from, to, out);
        return out;
    }

    private static void collect(PDDocument doc, OutlineWalker walker, PDOutlineNode node, int level, int from,
                                int to, List<OutlineEntry> out) {
        for (PDOutlineItem item : walker.children(node, level)) {
            try {
                OutlineEntry e = resolve(doc, item, level, from, to);
                if (e != null) {
                    out.add(e);
                }
            } catch (Exception ignored) {
                // One broken bookmark must not abort the export.
            }
            // The recursion sits outside the try, so children of a skipped or failing bookmark are
            // still collected, one level deeper. Entries come out parent-first, in pre-order.
            collect(doc, walker, item, level + 1, from, to, out);
        }
    }

    private static OutlineEntry resolve(PDDocument doc, PDOutlineItem item, int level, int from, int to)
            throws Exception {
        String title = item.getTitle();
        // Bookmarks with no (or blank) title are skipped; their children are
        // still collected.
        if (title == null || title.isBlank()) {
            return null;
        }
        PDPage page = item.findDestinationPage(doc);
        if (page == null) {
            return null;
        }
        int pageIndex = doc.getPages().indexOf(page);
        // With from=2 and to=5, only pages 2, 3 and 4 are kept. An indexOf result of -1 (page not
        // in the page tree) fails this check whenever from is non-negative.
        if (pageIndex < from || pageIndex >= to) {
            return null; // bookmark targets a page outside the converted range
        }
        OutlineEntry e = new OutlineEntry();
        // Collapses runs of whitespace, so "  Chapter\n 1 " becomes "Chapter 1".
        e.title = title.replaceAll("\\s+", " ").trim();
        e.pageIndex = pageIndex;
        e.level = level;
        return e;
    }
}
