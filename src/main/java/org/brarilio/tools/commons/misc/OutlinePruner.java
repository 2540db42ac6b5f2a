package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Removes outline items pointing to removed pages and relinks the remaining
 * hierarchy with valid /Count values.
 */
public final class OutlinePruner {

	/** Page mode that is dropped when no outline remains. */
	private static final COSName USE_OUTLINES = COSName.getPDFName("UseOutlines");

	private enum Target {
		/** No page destination found. */
		NONE,
		/** Addresses a kept page, or is an action other than GoTo. */
		KEPT,
		/** Addresses a removed page. */
		REMOVED
	};

	private final COSDictionary catalog;
	/** The pages before removal - used to resolve numeric page targets. */
	private final List<COSDictionary> oldPages;
	private final Set<COSDictionary> removedPages;
	/**
	 * Uses the larger limit so big outlines are pruned instead of being reported as truncated.
	 */
	private final OutlineWalker walker = new OutlineWalker(OutlineWalker.MAX_KEPT_ITEMS);
	/** Named destinations, read on first use. */
	private Map<String, COSBase> namedDests;
	private int removedCount;
	/** Post-order reduction mapping each kept item to its reduced children. */
	private final Map<COSDictionary, List<COSDictionary>> children = new IdentityHashMap<>();

	private OutlinePruner(COSDictionary catalog, List<COSDictionary> oldPages, Set<COSDictionary> removedPages) {
		this.catalog = catalog;
		this.oldPages = oldPages;
		this.removedPages = removedPages;
	}

	/**
	 * Prunes stale items and relinks the hierarchy. Returns how many items were removed.
	 */
	public static int prune(PDDocument doc, List<COSDictionary> oldPages, Set<COSDictionary> removedPages) {
		COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
		COSDictionary root = catalog.getCOSDictionary(COSName.OUTLINES);
		int removed = 0;
		// The /PageMode check below still runs when nothing was removed or no outline exists.
		if (root != null && !removedPages.isEmpty()) {
			OutlinePruner pruner = new OutlinePruner(catalog, oldPages, removedPages);
			List<COSDictionary> reduced = pruner.prune(pruner.walker.children(new PDDocumentOutline(root), 1), 1);
			// Truncation is checked after the whole reduction, but the reduction has only changed
			// numeric page targets into page references; links and counts are not yet touched.
			if (pruner.walker.isTruncated()) {
				// Leave a partially read outline untouched.
				return 0;
			}
			removed = pruner.removedCount;
			int visible = pruner.relink(root, reduced);
			if (reduced.isEmpty()) {
				// No items left: drop the outline.
				catalog.removeItem(COSName.OUTLINES);
			} else {
				root.setInt(COSName.COUNT, visible);
			}
		}
		// Without an outline, /UseOutlines would ask viewers to show an empty outline panel.
		if (catalog.getCOSDictionary(COSName.OUTLINES) == null &&
			USE_OUTLINES.equals(catalog.getCOSName(COSName.PAGE_MODE))) {
			catalog.removeItem(COSName.PAGE_MODE);
		}
		return removed;
	}

	/**
	 * Reduces one (previously parsed) sibling list in document order.
	 */
	private List<COSDictionary> prune(List<PDOutlineItem> siblings, int depth) {
		List<COSDictionary> result = new ArrayList<>();
		for (PDOutlineItem item : siblings) {
			COSDictionary dict = item.getCOSObject();
			// Children are read and reduced before the item itself is judged, so an empty group is
			// only known after its kids.
			List<PDOutlineItem> kids = walker.children(item, depth + 1);
			List<COSDictionary> reducedKids = prune(kids, depth + 1);
			Target target = target(dict);
			// Drop items pointing to removed pages, and targetless groups whose children were all dropped.
			if (target == Target.REMOVED || (target == Target.NONE && !kids.isEmpty() && reducedKids.isEmpty())) {
				removedCount++;
				// Kept descendants take the place of the removed item.
				result.addAll(reducedKids);
				continue;
			}
			children.put(dict, reducedKids);
			result.add(dict);
		}
		return result;
	}

	/**
	 * Relinks the kept children below the given item.
	 * Returns the /Count value of the parent, i.e. the number of visible descendants.
	 */
	private int relink(COSDictionary item, List<COSDictionary> kids) {
		int visibleDescendants = 0;
		COSDictionary previous = null;
		for (COSDictionary child : kids) {
			child.setItem(COSName.PARENT, item);
			if (previous == null) {
				child.removeItem(COSName.PREV);
			} else {
				child.setItem(COSName.PREV, previous);
				previous.setItem(COSName.NEXT, child);
			}
			previous = child;
			// A positive /Count marks an open item; the sign is read before relink overwrites it.
			boolean countOwnChildren = child.getInt(COSName.COUNT, 0) > 0;
			int descendants = relink(child, children.get(child));
			if (descendants == 0) {
				child.removeItem(COSName.COUNT);
			} else {
				// Closed items get a negative count, so their descendants do not add to the
				// visible count of the parent.
				child.setInt(COSName.COUNT, countOwnChildren ? descendants : -descendants);
			}
			// Example: an open child with 3 visible descendants adds 4; a closed one adds 1.
			visibleDescendants += 1 + (countOwnChildren ? descendants : 0);
		}
		if (previous == null) {
			// No children left: drop the child links.
			item.removeItem(COSName.FIRST);
			item.removeItem(COSName.LAST);
			item.removeItem(COSName.COUNT);
		} else {
			// The last kept child may have linked to a removed sibling, so its /Next is dropped.
			previous.removeItem(COSName.NEXT);
			item.setItem(COSName.FIRST, kids.get(0));
			item.setItem(COSName.LAST, previous);
		}
		return visibleDescendants;
	}

	private Target target(COSDictionary item) {
		COSBase dest = item.getDictionaryObject(COSName.DEST);
		if (dest == null) {
			COSBase action = item.getDictionaryObject(COSName.A);
			if (action instanceof COSDictionary act) {
				// Actions other than GoTo do not point to a page and are kept.
				if (!"GoTo".equals(act.getNameAsString(COSName.S))) {
					return Target.KEPT;
				}
				dest = act.getDictionaryObject(COSName.D);
			}
		}
		// Items with a /Dest ignore /A.
		return dest == null ? Target.NONE : pageTarget(dest);
	}

	private Target pageTarget(COSBase dest) {
		if (dest instanceof COSName || dest instanceof COSString) {
			String name = dest instanceof COSName ? ((COSName) dest).getName() : ((COSString) dest).getString();
			dest = namedDests().get(name);
		}
		if (dest instanceof COSDictionary d) {
			dest = d.getDictionaryObject(COSName.D);
		}
		if (!(dest instanceof COSArray array) || array.size() == 0) {
			return Target.NONE;
		}
		COSBase page = array.getObject(0);
		if (page instanceof COSInteger p) {
			// Indices outside the old page list are treated as having no target, not as removed.
			if (p.longValue() < 0 || p.longValue() >= oldPages.size()) {
				return Target.NONE;
			}
			COSDictionary pageDict = oldPages.get((int) p.longValue());
			if (removedPages.contains(pageDict)) {
				return Target.REMOVED;
			}
			// Replace the page index with the page itself.
			array.set(0, pageDict);
			return Target.KEPT;
		} else if (page instanceof COSDictionary) {
			return removedPages.contains(page) ? Target.REMOVED : Target.KEPT;
		} else {
			return Target.NONE;
		}
	}

	private Map<String, COSBase> namedDests() {
		if (namedDests == null) {
			namedDests = new HashMap<>();
			COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
			if (names != null) {
				readNameTree(names.getCOSDictionary(COSName.DESTS), Collections.newSetFromMap(new IdentityHashMap<>()));
			}
			// The catalog's /Dests dictionary is the fallback for entries absent from the name tree.
			COSDictionary dests = catalog.getCOSDictionary(COSName.DESTS);
			if (dests != null) {
				for (COSName key : dests.keySet()) {
					namedDests.putIfAbsent(key.getName(), dests.getDictionaryObject(key));
				}
			}
		}
		return namedDests;
	}

	private void readNameTree(COSDictionary node, Set<COSDictionary> seen) {
		// Bounded walk that visits each node only once.
		if (node == null || !seen.add(node) || seen.size() > OutlineWalker.MAX_KEPT_ITEMS) {
			return;
		}
		COSArray names = node.getCOSArray(COSName.NAMES);
		// A trailing key with no value is skipped.
		for (int i = 0; names != null && i + 1 < names.size(); i += 2) {
			if (names.getObject(i) instanceof COSString key) {
				namedDests.putIfAbsent(key.getString(), names.getObject(i + 1));
			}
		}
		COSArray kids = node.getCOSArray(COSName.KIDS);
		for (int i = 0; kids != null && i < kids.size(); i++) {
			if (kids.getObject(i) instanceof COSDictionary kid) {
				readNameTree(kid, seen);
			}
		}
	}
}
