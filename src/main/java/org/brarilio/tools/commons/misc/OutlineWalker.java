package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/**
 * Walks an outline tree with limits on depth and item count, guarding against cycles.
 */
public final class OutlineWalker {

	public static final int MAX_DEPTH = 64;
	/** Traversal work limit. */
	public static final int MAX_ITEMS = 10000;
	/** Larger item limit. */
	public static final int MAX_KEPT_ITEMS = 100000;

	/** All items encountered so far -> siblings are never followed back into the visited tree. */
	private final Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
	private final int maxItems;
	private int items;
	private boolean truncated;

	public OutlineWalker() {
		this(MAX_ITEMS);
	}

	public OutlineWalker(int maxItems) {
		this.maxItems = maxItems;
	}

	/**
	 * Returns the children of a node in document order; depth is the level of the children.
	 */
	public List<PDOutlineItem> children(PDOutlineNode node, int depth) {
		List<PDOutlineItem> kids = new ArrayList<>();
		if (node == null) {
			return kids;
		}
		// The node itself counts as visited so no child can lead back to it.
		seen.add(node.getCOSObject());
		// Depth is checked before any child is read, so only children of nodes at depth up to
		// MAX_DEPTH are returned.
		if (depth > MAX_DEPTH) {
			// Too deep: report truncation if children would be lost.
			if (node.getFirstChild() != null) {
				truncated = true;
			}
		} else {
			for (PDOutlineItem item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
				// The count covers all calls on this walker, so the limit applies to the whole
				// tree, not one list.
				if (items >= maxItems) {
					// A missing part would otherwise shrink the tree silently.
					truncated = true;
					break;
				}
				// A cycle ends this sibling list.
				if (!seen.add(item.getCOSObject())) {
					// An item seen before also ends the list, so later siblings after a repeated
					// item are not read and truncated is not set.
					break;
				}
				items++;
				kids.add(item);
			}
		}
		return kids;
	}

	/** Whether items were skipped because of a limit. */
	public boolean isTruncated() {
		return truncated;
	}

	/** The number of items returned so far. */
	public int getItemCount() {
		return items;
	}
}
