package org.brarilio.tools.commons.pdfcompressor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Removes /Page kids from the page tree that are not among the document's live pages,
 * cuts cyclic /Kids references, and adjusts the /Count values of the affected /Pages nodes.
 */
final class OrphanRemover {

    /**
     * Warnings go here when a /Kids cycle is cut; orphaned /Page removals are logged only at FINE.
     */
    private static final Logger LOG = Logger.getLogger(OrphanRemover.class.getName());

    private OrphanRemover() {
    }

    static void run(PDDocument doc) {
        try {
            // Page dictionaries go into a HashSet, so they match by their equals and hashCode; the
            // walk below compares kids against this set.
            Set<COSDictionary> livePages = new HashSet<>();
            for (PDPage page : doc.getPages()) {
                livePages.add(page.getCOSObject());
            }
            // A catalog without a /Pages dictionary leaves nothing to walk, and the document stays
            // untouched.
            COSDictionary pagesNode = doc.getDocumentCatalog().getCOSObject()
                    .getCOSDictionary(COSName.PAGES);
            if (pagesNode != null) {
                removeOrphanedKids(pagesNode, livePages);
            }
        } catch (Exception | StackOverflowError e) {
            // The step is optional: log the failure and let processing continue.
            LOG.log(Level.WARNING, "Orphan removal encountered an error, step skipped", e);
        }
    }

    /**
     * Post-order fix-up of the page tree below {@code root}: deletes every /Page kid that is
     * not a live page and every /Pages kid that closes a cycle. Iterative (explicit stack) so
     * deep page trees cannot overflow the thread stack.
     * <p>
     * Sub-trees referenced from several parents are walked once; their totals are reused for
     * every further parent. Without cycles, /Count of each node is reduced by the number of
     * removed pages below it; if a cycle was cut, /Count of every walked node is set to its
     * counted leaves instead.
     */
    static void removeOrphanedKids(COSDictionary root, Set<COSDictionary> livePages) {
        // Identity maps key on the dictionary object, so two equal-looking /Pages nodes that are
        // distinct objects are walked separately.
        Map<COSDictionary, Node> done = new IdentityHashMap<>();
        Set<COSDictionary> onPath = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Node> stack = new ArrayDeque<>();
        List<Node> finished = new ArrayList<>();
        // Any cut edge switches the final /Count step from subtracting removals to setting the
        // leaf tally.
        int cutEdges = 0;
        Node rootNode = new Node(root);
        stack.push(rootNode);
        onPath.add(root);
        while (!stack.isEmpty()) {
            Node node = stack.peek();
            // A node without /Kids, or with every kid visited, is finished on this pass; it is
            // never left on the stack.
            if (node.kids != null && node.next < node.kids.size()) {
                int i = node.next++;
                // Kids that are not dictionaries are skipped and neither counted nor removed.
                if (!(node.kids.getObject(i) instanceof COSDictionary dict)) {
                    continue;
                }
                COSBase type = dict.getItem(COSName.TYPE);
                if (COSName.PAGE.equals(type)) {
                    if (livePages.contains(dict)) {
                        node.leaves++;
                    } else {
                        node.toRemove.add(i);
                        node.removed++;
                        LOG.fine("Removed orphaned /Page kid from /Pages node.");
                    }
                } else if (COSName.PAGES.equals(type)) {
                    // A /Pages kid already on the current path would lead back to an ancestor;
                    // following it would loop forever.
                    if (onPath.contains(dict)) {
                        node.toRemove.add(i); // cycle in /Kids -- cut, don't recurse
                        cutEdges++;
                    } else if (done.containsKey(dict)) {
                        Node shared = done.get(dict); // shared sub-tree, already walked
                        node.removed += shared.removed;
                        node.leaves += shared.leaves;
                    } else {
                        stack.push(new Node(dict));
                        onPath.add(dict);
                    }
                }
            } else {
                stack.pop();
                onPath.remove(node.dict);
                // Removal is deferred until every kid is visited, because deleting earlier would
                // shift the indices still held in next and toRemove.
                for (int k = node.toRemove.size() - 1; k >= 0; k--) {
                    node.kids.remove((int) node.toRemove.get(k)); // descending, so indices stay valid
                }
                done.put(node.dict, node);
                finished.add(node);
                // The parent is still on the stack under the popped node, so the totals roll up
                // exactly one level.
                Node parent = stack.peek();
                if (parent != null) {
                    parent.removed += node.removed;
                    parent.leaves += node.leaves;
                }
            }
        }
        if (cutEdges > 0) {
            // With cycles the existing /Count values cannot be trusted; use the leaf tally.
            LOG.warning("Page tree contains " + cutEdges
                    + " cyclic /Kids reference(s), removed; /Count recomputed.");
            // Every finished node is a /Pages node or the root, so each one gets a /Count equal to
            // the live pages below it.
            for (Node node : finished) {
                node.dict.setInt(COSName.COUNT, node.leaves);
            }
        } else {
            for (Node node : finished) {
                if (node.removed > 0) {
                    // For example, a /Count of 10 with 3 orphans removed below becomes 7. Nodes
                    // with nothing removed keep their original /Count.
                    node.dict.setInt(COSName.COUNT, node.dict.getInt(COSName.COUNT) - node.removed);
                }
            }
        }
    }

    private static final class Node {

        final COSDictionary dict;
        final COSArray kids;

        /**
         * Kid indices are added in ascending order because next only grows, which the descending
         * removal loop depends on.
         */
        final List<Integer> toRemove = new ArrayList<>();
        int next;
        int removed;
        int leaves;

        Node(COSDictionary dict) {
            this.dict = dict;
            this.kids = dict.getCOSArray(COSName.KIDS);
        }
    }
}
