package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Prunes the document structure tree after pages were removed, so that the
 * document carries no structure elements whose content is gone.
 *
 * <p>Handled:
 * <ul>
 *   <li>structure elements whose content lies only on removed pages</li>
 *   <li>/ParentTree entries of removed pages and their annotations, and
 *       /ParentTree and /IDTree entries of removed elements</li>
 *   <li>tables: dead cells of rows with surviving cells are kept empty, and
 *       /RowSpan attributes of tables that lost rows are capped to the rows
 *       that follow them</li>
 * </ul>
 */
public final class StructTreePruner {

	/**
	 * Maximum recursion depth; deeper elements and tree nodes are kept.
	 */
	private static final int MAX_DEPTH = 500;

	/**
	 * Page dictionaries of discarded pages.
	 */
	private final Set<COSDictionary> removedPages;

	/**
	 * Structure elements already visited. Also prevents infinite loops
	 * on cyclic structure trees.
	 */
	private final Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Structure elements removed because none of their content survived.
	 */
	private final Set<COSDictionary> removedElements =
			Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Object keys of the removed structure elements, matching indirect
	 * references to them in the parent tree and ID tree.
	 */
	private final Set<COSObjectKey> removedElementKeys = new HashSet<>();

	/**
	 * Parent tree keys: struct parent keys of the removed pages as well as
	 * StructParent keys of their annotations.
	 */
	private final Set<Integer> removedParentKeys = new HashSet<>();

	/**
	 * /RoleMap of the document, applied when classifying elements.
	 */
	private final COSDictionary roleMap;

	/**
	 * Tables that lost rows and therefore need their row spans capped to the
	 * rows that follow them.
	 */
	private final Set<COSDictionary> shortenedTables =
			Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Standard constructor.
	 *
	 * @param removedPages Page dictionaries of discarded pages
	 * @param roleMap Document /RoleMap
	 */
	private StructTreePruner(
			final Set<COSDictionary> removedPages,
			final COSDictionary roleMap) {
		this.removedPages = removedPages;
		this.roleMap = roleMap;
	}

	
	/**
	 * Prunes the structure tree of the given document.
	 *
	 * @param doc Document the structure tree belongs to
	 * @param removedPages Page dictionaries of discarded pages
	 * @return Number of structure elements removed
	 */
	public static int prune(
			final PDDocument doc,
			final Set<COSDictionary> removedPages) {
		// Nothing to prune, so the tree is left unchanged.
		if (removedPages.isEmpty()) {
			return 0;
		}
		final COSDictionary root = doc.getDocumentCatalog().getCOSObject()
				.getCOSDictionary(COSName.STRUCT_TREE_ROOT);
		if (root == null) {
			return 0;
		}
		final StructTreePruner pruner = new StructTreePruner(removedPages,
				root.getCOSDictionary(COSName.ROLE_MAP));
		pruner.collectParentKeys();
		// Marks the root as visited so a kid that points back to the root is not walked as an
		// element.
		pruner.visited.add(root);
		final COSBase k = root.getDictionaryObject(COSName.K);
		if (k instanceof COSArray kids) {
			pruner.pruneKids(kids, null, 0, null);
		} else if (k instanceof COSDictionary kid && !pruner.kidAlive(kid, null, 0)) {
			// A single kid that does not survive removes /K entirely, instead of leaving a dead
			// reference.
			root.removeItem(COSName.K);
		}
		// Row spans are capped only once all tables lost their rows
		for (final COSDictionary table : pruner.shortenedTables) {
			// Must run after the whole tree walk, because a table can lose rows in several places
			// before its final row count is known.
			pruner.fitRowSpans(table);
		}
		// Drop parent tree and ID tree entries of removed pages and elements
		final COSBase parentTree = root.getDictionaryObject(COSName.PARENT_TREE);
		if (parentTree instanceof COSDictionary node) {
			pruner.pruneTree(node, COSName.NUMS,
					Collections.newSetFromMap(new IdentityHashMap<>()), 0);
		}
		final COSBase idTree = root.getDictionaryObject(COSName.ID_TREE);
		if (idTree instanceof COSDictionary node) {
			pruner.pruneTree(node, COSName.NAMES,
					Collections.newSetFromMap(new IdentityHashMap<>()), 0);
		}
		return pruner.removedElements.size();
	}
	
	
	/**
	 * Collects the parent tree keys of removed pages (/StructParents) and of their annotations
	 * (/StructParent). Negative or missing keys are ignored.
	 */
	private void collectParentKeys() {
		for (final COSDictionary page : removedPages) {
			final int sp = page.getInt(COSName.STRUCT_PARENTS, -1);
			if (sp >= 0) {
				removedParentKeys.add(sp);
			}
			final COSArray annots = page.getCOSArray(COSName.ANNOTS);
			if (annots == null) {
				continue;
			}
			for (int i = 0; i < annots.size(); i++) {
				if (annots.getObject(i) instanceof COSDictionary annot) {
					final int p = annot.getInt(COSName.STRUCT_PARENT, -1);
					if (p >= 0) {
						removedParentKeys.add(p);
					}
				}
			}
		}
	}
	
	
	private boolean onRemovedPage(
			final COSDictionary page) {
		return page != null && removedPages.contains(page);
	}
	
	
	/**
	 * Page a structure element belongs to: its own /Pg if valid, else the
	 * page inherited from its parent.
	 *
	 * @param node Structure element
	 * @param inherited Page inherited from the parent
	 * @return Page dictionary or <i>null</i>
	 */
	private static COSDictionary pageOf(
			final COSDictionary node,
			final COSDictionary inherited) {
		// A /Pg that is not a dictionary, for example a broken reference, is ignored and the
		// parent's page is used.
		return node.getDictionaryObject(COSName.PG) instanceof COSDictionary pg
				? pg : inherited;
	}
	
	
	/**
	 * Structure type of an element, mapped through the /RoleMap.
	 *
	 * @param element Structure element
	 * @return Type name, empty if the element has none
	 */
	private String standardType(
			final COSDictionary element) {
		COSName s = element.getCOSName(COSName.S);
		// Follows role mapping chains for at most 10 steps. This stops self-maps and cycles such
		// as A to B to A.
		for (int i = 0; i < 10 && s != null && roleMap != null; i++) {
			final COSName mapped = roleMap.getCOSName(s);
			if (mapped == null || mapped.equals(s)) {
				break;
			}
			s = mapped;
		}
		return s == null ? "" : s.getName();
	}


	/**
	 * Prunes the direct kids of a structure element.
	 *
	 * @param kids K array of the element
	 * @param page Page of the element
	 * @param depth Recursion depth
	 * @param owner Element the kids belong to
	 * @return True if any kid survives
	 */
	@SuppressWarnings("java:S3776")
	private boolean pruneKids(
			final COSArray kids,
			final COSDictionary page,
			final int depth,
			final COSDictionary owner) {
		// Evaluated before any kid is pruned, so the row check uses the owner's mapped type.
		final boolean row = owner != null && "TR".equals(standardType(owner));
		// An element with an empty kids array is kept
		if (kids.size() == 0) {
			return true;
		}
		// Each kid's survival is decided first, so "any" is known before dead cells are considered
		// for keeping.
		final boolean[] alive = new boolean[kids.size()];
		boolean any = false;
		for (int i = 0; i < kids.size(); i++) {
			alive[i] = kidAlive(kids.getObject(i), page, depth);
			any |= alive[i];
		}
		// Removes from the end so indices of entries not yet handled stay valid.
		for (int i = kids.size() - 1; i >= 0; i--) {
			if (!alive[i]) {
				// Dead cells of a row with surviving cells are kept empty
				// so the table grid stays intact
				if (row && any && kids.getObject(i) instanceof COSDictionary cell &&
						("TD".equals(standardType(cell)) || "TH".equals(standardType(cell)))) {
					keepEmpty(cell);
					continue;
				}
				// A removed TR shortens the table below its row spans
				if (owner != null && kids.getObject(i) instanceof COSDictionary gone &&
						"TR".equals(standardType(gone))) {
					shortenedTables.add(owner);
				}
				kids.remove(i);
			}
		}
		return any;
	}
	
	
	/**
	 * Caps the row spans of a table to the rows following them.
	 *
	 * @param table Table structure element
	 */
	@SuppressWarnings("java:S3776")
	private void fitRowSpans(
			final COSDictionary table) {
		final List<COSDictionary> rows = new ArrayList<>();
		final COSBase k = table.getDictionaryObject(COSName.K);
		if (k instanceof COSArray arr) {
			for (int i = 0; i < arr.size(); i++) {
				if (arr.getObject(i) instanceof COSDictionary r &&
						"TR".equals(standardType(r))) {
					rows.add(r);
				}
			}
		} else if (k instanceof COSDictionary r && "TR".equals(standardType(r))) {
			rows.add(r);
		}
		for (int i = 0; i < rows.size(); i++) {
			// left is the number of rows from this one to the end, including itself. With 3 rows,
			// the first row's cells may span at most 3.
			final int left = rows.size() - i;
			final COSBase cells = rows.get(i).getDictionaryObject(COSName.K);
			final COSArray list = cells instanceof COSArray a ? a :
					new COSArray(java.util.List.of(cells == null ? COSNull.NULL : cells));
			for (int j = 0; j < list.size(); j++) {
				if (list.getObject(j) instanceof COSDictionary cell) {
					fitRowSpan(cell, left);
				}
			}
		}
	}
	
	
	private static final COSName ROW_SPAN = COSName.getPDFName("RowSpan");

	private static final COSName STM = COSName.getPDFName("Stm");

	private static void fitRowSpan(
			final COSDictionary cell,
			final int left) {
		final COSBase a = cell.getDictionaryObject(COSName.A);
		final COSArray attrs = a instanceof COSArray arr ? arr : null;
		// /A may be one attribute object or an array of them. With a single object, the loop runs
		// exactly once.
		for (int n = attrs != null ? attrs.size() : 1, i = 0; i < n; i++) {
			COSBase item = attrs != null ? attrs.getObject(i) : a;
			// A missing /RowSpan counts as 1, which never exceeds left, because left is at least
			// 1.
			if (item instanceof COSDictionary attr &&
					attr.getInt(ROW_SPAN, 1) > left) {
				// Indirect attributes may be shared with other cells, so a
				// copy is changed instead
				if (attr.getKey() != null) {
					final COSDictionary copy = new COSDictionary();
					copy.addAll(attr);
					attr = copy;
					if (attrs != null) {
						attrs.set(i, attr);
					} else {
						cell.setItem(COSName.A, attr);
					}
				}
				attr.setInt(ROW_SPAN, left);
			}
		}
	}
	
	
	/**
	 * Keeps a dead cell as an empty element.
	 *
	 * @param cell Structure element
	 */
	private void keepEmpty(
			final COSDictionary cell) {
		// Cells were already recorded as removed during the recursion, so they are taken out
		// again. Otherwise their tree entries would be dropped.
		removedElements.remove(cell);
		if (cell.getKey() != null) {
			removedElementKeys.remove(cell.getKey());
		}
		// A kids array, already pruned, is kept; any other kids entry is dropped
		if (!(cell.getDictionaryObject(COSName.K) instanceof COSArray)) {
			cell.removeItem(COSName.K);
		}
	}
	
	
	/**
	 * Determines if a kids entry of a structure element survives.
	 *
	 * @param kid Kids entry
	 * @param page Page inherited from the parent element
	 * @param depth Recursion depth
	 * @return True if the kid survives
	 */
	private boolean kidAlive(
			final COSBase kid,
			final COSDictionary page,
			final int depth) {
		if (kid instanceof COSInteger) {
			// A bare integer MCID belongs to the page inherited from the element.
			return !onRemovedPage(page);
		}
		if (kid instanceof COSDictionary dict) {
			final COSName type = dict.getCOSName(COSName.TYPE);
			// Marked content inside a stream (an /Stm entry) does not depend on an inherited page
			// and is kept unless its own /Pg names a removed page.
			if (COSName.MCR.equals(type) && dict.getDictionaryObject(STM) != null) {
				return !onRemovedPage(dict.getDictionaryObject(COSName.PG) instanceof COSDictionary pg
						? pg : null);
			}
			if (COSName.MCR.equals(type) || COSName.OBJR.equals(type)) {
				return !onRemovedPage(pageOf(dict, page));
			}
			return elementAlive(dict, page, depth + 1);
		}
		// Other kids entries are kept
		return true;
	}
	
	
	/**
	 * Determines if a structure element survives, pruning its kids in the process.
	 *
	 * @param element Structure element
	 * @param inherited Page inherited from the parent element
	 * @param depth Recursion depth
	 * @return True if the element survives
	 */
	private boolean elementAlive(
			final COSDictionary element,
			final COSDictionary inherited,
			final int depth) {
		// Elements beyond the depth limit or already visited are kept
		if (depth > MAX_DEPTH || !visited.add(element)) {
			// Elements that are already visited count as alive, so an element reached twice is
			// never removed through the second path.
			return true;
		}
		final COSDictionary page = pageOf(element, inherited);
		final COSBase k = element.getDictionaryObject(COSName.K);
		final boolean alive;
		if (k == null) {
			// An element without kids lives or dies with its page. With no page at all, it is
			// kept.
			alive = !onRemovedPage(page);
		} else if (k instanceof COSArray kids) {
			alive = pruneKids(kids, page, depth, element);
		} else {
			alive = kidAlive(k, page, depth);
		}
		if (!alive) {
			removedElements.add(element);
			final COSObjectKey key = element.getKey();
			if (key != null) {
				removedElementKeys.add(key);
			}
		}
		return alive;
	}
	
	
	/**
	 * Determines if a tree entry points to a removed element.
	 *
	 * @param value Reference or object
	 * @return True if the referenced object was removed
	 */
	private boolean removed(
			final COSBase value) {
		if (value instanceof COSObject ref) {
			final COSObjectKey key = ref.getKey();
			return key != null && removedElementKeys.contains(key);
		}
		return value instanceof COSDictionary dict &&
				removedElements.contains(dict);
	}
	
	
	/**
	 * Prunes a parent tree or ID tree.
	 *
	 * @param node Tree node
	 * @param entries /Nums or /Names
	 * @param seen Visited nodes
	 * @param depth Recursion depth
	 */
	@SuppressWarnings("java:S3776")
	private void pruneTree(
			final COSDictionary node,
			final COSName entries,
			final Set<COSDictionary> seen,
			final int depth) {
		if (depth > MAX_DEPTH || !seen.add(node)) {
			return;
		}
		final COSArray pairs = node.getCOSArray(entries);
		if (pairs != null) {
			// Walks the key/value pairs backwards, so removing a pair does not shift the pairs
			// still to be checked. An odd trailing entry is skipped: 5 entries start at index 2.
			for (int i = (pairs.size() & ~1) - 2; i >= 0; i -= 2) {
				final COSBase key = pairs.getObject(i);
				// get() rather than getObject() keeps the indirect reference, so removed() can
				// match it by object key.
				final COSBase value = pairs.get(i + 1);
				final boolean drop;
				if (COSName.NUMS.equals(entries) && key instanceof COSNumber n &&
						removedParentKeys.contains(n.intValue())) {
					drop = true;
				} else if (value instanceof COSArray arr ||
						(value instanceof COSObject ref &&
								ref.getObject() instanceof COSArray)) {
					// Array entries: removed elements are nulled, the entry is
					// dropped once no element is left
					final COSArray elements = value instanceof COSArray a ? a :
							(COSArray) ((COSObject) value).getObject();
					boolean any = false;
					for (int j = 0; j < elements.size(); j++) {
						if (removed(elements.get(j))) {
							// Keep the positions of the other elements intact
							elements.set(j, COSNull.NULL);
						} else if (!(elements.get(j) instanceof COSNull)) {
							any = true;
						}
					}
					// An empty array that was already empty is kept. Only arrays emptied to nulls
					// are dropped.
					drop = !any && elements.size() > 0;
				} else {
					drop = removed(value);
				}
				if (drop) {
					pairs.remove(i + 1);
					pairs.remove(i);
				}
			}
		}
		final COSArray kids = node.getCOSArray(COSName.KIDS);
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				if (kids.getObject(i) instanceof COSDictionary kid) {
					// A shared set of seen nodes protects against cyclic /Kids and reuse of the
					// same node.
					pruneTree(kid, entries, seen, depth + 1);
				}
			}
		}
	}
}
