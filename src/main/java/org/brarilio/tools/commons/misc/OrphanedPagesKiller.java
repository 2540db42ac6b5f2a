package org.brarilio.tools.commons.misc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Walks the PDF object graph and removes any references to pages that are not
 * part of the documents page tree. While walking, the visited objects are
 * counted per entry.
 */
public class OrphanedPagesKiller {

	private PDDocument doc;
	private PDPage page;
	private int objects;
	private final Map<String, int[]> objectsByEntry = new HashMap<>();
	private boolean outOfMemory;
	private Consumer<COSBase> beforeChange;

	public OrphanedPagesKiller(PDDocument doc) {
		this(doc, null);
	}

	public OrphanedPagesKiller(PDDocument doc, PDPage page) {
		this.doc = doc;
		this.page = page;
	}

	/**
	 * Called with a dictionary or array before it is changed.
	 */
	public void setBeforeChange(Consumer<COSBase> beforeChange) {
		this.beforeChange = beforeChange;
	}

	/**
	 * With a page set, only objects reachable from that page are walked; the page set is still
	 * taken from the whole page tree.
	 */
	public void process() {
		COSBase root = doc.getDocumentCatalog().getCOSObject();
		if (page != null) {
			root = page.getCOSObject();
		}
		Set<COSDictionary> pages = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PDPage p : doc.getPages()) {
			pages.add(p.getCOSObject());
		}
		// An OutOfMemoryError leaves the walk and any edits made so far in place; only the flag
		// records it.
		try {
			killOrphanedPages(root, pages);
		} catch(OutOfMemoryError e) {
			// The stopped walk is reported by describeLargeGraph.
			outOfMemory = true;
		}
	}

	/**
	 * Returns a graph inventory for a failed walk, or for graphs above the limit, otherwise null.
	 */
	public String describeLargeGraph(int threshold) {
		// Example: with threshold 1000 and 1200 objects, the eight largest entries are listed,
		// highest count first.
		if (objects <= threshold && !outOfMemory) {
			return null;
		}
		List<Map.Entry<String, int[]>> entries = new ArrayList<>(objectsByEntry.entrySet());
		entries.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
		StringBuilder sb = new StringBuilder(
			"Document graph: " + objects + " dictionaries, arrays and references"
				+ (outOfMemory ? " (out of memory, walk stopped)" : "") + ", by entry:");
		for (int i = 0; i < entries.size() && i < 8; i++) {
			sb.append(' ').append(entries.get(i).getKey()).append('=').append(entries.get(i).getValue()[0]);
		}
		return sb.toString();
	}

	private void killOrphanedPages(COSBase root, Set<COSDictionary> pages) {
		// The identity-based seen set stops cycles and shared objects from being walked or counted
		// twice.
		Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<COSBase> stack = new ArrayDeque<>();
		Deque<String> label = new ArrayDeque<>();
		stack.push(root);
		label.push("");
		while (!stack.isEmpty()) {
			COSBase base = stack.pop();
			String entry = label.pop();
			if (!seen.add(base)) {
				continue;
			}
			objects++;
			// The first label an object is reached under is the only one it is counted by.
			objectsByEntry.computeIfAbsent(entry, k -> new int[1])[0]++;
			if (base instanceof COSObject obj) {
				COSBase target = obj.getObject();
				if (target != null) {
					stack.push(target);
					label.push(entry);
				}
			} else if (base instanceof COSDictionary dict) {
				// Only entries pointing to pages outside the page tree are removed.
				boolean isPage = COSName.PAGE.equals(dict.getCOSName(COSName.TYPE));
				ArrayList<COSName> namesToRemove = new ArrayList<>();
				for (COSName name : dict.keySet()) {
					COSBase item = dict.getItem(name);
					if (isOrphanedPage(item, pages)) {
						namesToRemove.add(name);
					} else if (container(item)) {
						stack.push(item);
						// Objects below a page are counted by the page key, others by their top-level key.
						label.push(isPage
							? "page /" + name.getName()
							: entry.isEmpty() ? "/" + name.getName() : entry);
					}
				}
				// The callback runs once per dictionary, before any key is removed; removal waits
				// until the key loop ends so keySet is not changed while iterating.
				if (!namesToRemove.isEmpty() && beforeChange != null) {
					beforeChange.accept(dict);
				}
				for (COSName name : namesToRemove) {
					dict.removeItem(name);
				}
			} else if (base instanceof COSArray arr) {
				for (int i = 0; i < arr.size(); i++) {
					COSBase item = arr.get(i);
					if (isOrphanedPage(item, pages)) {
						if (beforeChange != null) {
							beforeChange.accept(arr);
						}
						// Orphaned entries are replaced by null rather than removed, so other
						// array indices stay where they are.
						arr.set(i, COSNull.NULL);
					} else if (container(item)) {
						stack.push(item);
						label.push(entry);
					}
				}
			}
		}
	}

	private static boolean container(COSBase b) {
		return b instanceof COSObject || b instanceof COSDictionary || b instanceof COSArray;
	}

	private static boolean isOrphanedPage(COSBase obj, Set<COSDictionary> pages) {
		if (obj instanceof COSObject) {
			obj = ((COSObject) obj).getObject();
		}
		if (obj instanceof COSDictionary) {
			COSDictionary dict = (COSDictionary) obj;
			COSName type = dict.getCOSName(COSName.TYPE);
			// Pages are matched by identity against the page tree, so a copy equal in content
			// still counts as orphaned.
			return type != null && COSName.PAGE.equals(type) && !pages.contains(dict);
		}
		return false;
	}

	/**
	 * Removes orphaned page references below the given page, or in the whole document if page is null.
	 */
	public static void kill(PDDocument doc, PDPage page) {
		new OrphanedPagesKiller(doc, page).process();
	}
}
