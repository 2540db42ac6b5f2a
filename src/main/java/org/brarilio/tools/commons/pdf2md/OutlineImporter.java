package org.brarilio.tools.commons.pdf2md;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.misc.OutlineWalker;

/** Reads the document outline (PDF table of contents) into the model. */
final class OutlineImporter {
    private OutlineImporter() {}

    static void apply(PDDocument doc, DocModel model) {
        PDDocumentOutline outline;
        try {
            outline = doc.getDocumentCatalog().getDocumentOutline();
        } catch (Exception e) {
            // Any failure reading the outline just leaves the model without outline entries.
            return; // A broken outline isn't a reason to fail the conversion
        }
        if (outline == null) {
            return;
        }
        List<OutlineEntry> entries = new ArrayList<>();
        collect(doc, new OutlineWalker(), outline, 1, entries);
        // Entries are in depth-first preorder: each item comes before its children.
        model.outline.addAll(entries);
    }

    private static void collect(PDDocument doc, OutlineWalker walker, PDOutlineNode node, int level,
                                List<OutlineEntry> out) {
        for (PDOutlineItem item : walker.children(node, level)) {
            // One broken entry must not spoil the rest
            try {
                OutlineEntry e = resolve(doc, item, level);
                if (e != null) {
                    out.add(e);
                }
            } catch (Exception ignored) {
                // skip this toc entry
            }
            // Children are still visited when their parent entry is skipped or failed, so nested
            // entries survive a bad parent.
            collect(doc, walker, item, level + 1, out);
        }
    }

    private static OutlineEntry resolve(PDDocument doc, PDOutlineItem item, int level) throws Exception {
        String title = item.getTitle();
        if (title == null || title.isBlank()) {
            return null;
        }
        PDPage page = item.findDestinationPage(doc);
        if (page == null) {
            return null; // no destination page in this document
        }
        // The index is derived from the page list, so a destination page outside this document is
        // rejected.
        int pageIndex = doc.getPages().indexOf(page);
        if (pageIndex < 0) {
            return null;
        }
        OutlineEntry e = new OutlineEntry();
        // The title is trimmed but not escaped; escaping is left to whoever renders it.
        e.title = title.trim();
        e.targetPage = pageIndex;
        e.level = level;
        e.targetYPt = destinationTop(item, page);
        return e;
    }

    /**
     * Top of the target view in page points from the top of the crop box,
     * or NaN if unspecified. Only {@code XYZ} destinations carry a top
     * coordinate.
     */
    private static double destinationTop(PDOutlineItem item, PDPage page) {
        try {
            PDDestination dest = item.getDestination();
            // An item without a direct destination may reach its page through a GoTo action
            // instead.
            if (dest == null && item.getAction() instanceof PDActionGoTo goTo) {
                dest = goTo.getDestination();
            }
            // A top of -1 means the destination leaves the vertical position unspecified.
            if (!(dest instanceof PDPageXYZDestination xyz) || xyz.getTop() == -1) {
                return Double.NaN;
            }
            PDRectangle cb = page.getCropBox();
            // PDF y grows upward from the bottom, so subtracting from the crop box top gives the
            // distance from the top; e.g. crop top 792 and destination top 700 give 92.
            return cb.getUpperRightY() - xyz.getTop();
        } catch (Exception e) {
            return Double.NaN;
        }
    }
}
