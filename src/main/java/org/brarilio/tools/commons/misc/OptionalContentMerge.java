/*
 * Keeps the visibility of optional content groups correct when PDF inputs are combined into one
 * output. appended works out, for each output group, the visibility it had in its own input, and
 * records it by dictionary identity in a map that persists across calls. It then rewrites the /ON
 * and /OFF lists of the output's default configuration to restore that visibility. copyFrom builds
 * a fresh /OCProperties from all inputs when the output has none, adding each group dictionary
 * only once. isVisible and setVisible read and write the /D configuration, and group resolves
 * references to dictionaries.
 */
package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Matches optional content groups by identity so duplicate names do not share state.
 */
public final class OptionalContentMerge {
	/**
	 * Visibility fixed for each output group the first time it is seen, keyed by identity so
	 * groups sharing a /Name keep separate entries.
	 */
	private final Map<COSDictionary, Boolean> inputState = new IdentityHashMap<>();

	/**
	 * Restores the visibility each output group had in its own input after another input was appended.
	 */
	public void appended(PDDocument output, PDDocument input) {
		COSDictionary oldDict = catalog(output);
		COSArray oldGroups = oldDict == null ? null : oldDict.getCOSArray(COSName.OCGS);
		COSDictionary oldConfig = oldDict == null ? null : oldDict.getCOSDictionary(COSName.D);
		if (oldGroups == null || oldConfig == null)
			return;
		COSDictionary newDict = catalog(input);
		COSArray newGroups = newDict == null ? null : newDict.getCOSArray(COSName.OCGS);
		// The groups of the appended input sit at the end of the output list.
		int offset = newGroups == null ? oldGroups.size() : oldGroups.size() - newGroups.size();
		List<COSBase> changedRefs = new ArrayList<>();
		List<Boolean> wanted = new ArrayList<>();
		for (int i = 0; i < oldGroups.size(); i++) {
			COSBase ref = oldGroups.get(i);
			COSDictionary group = group(ref);
			if (group == null)
				continue;
			Boolean was = inputState.get(group);
			if (was == null) {
				// Match by position and name against the appended input.
				COSDictionary candidate = i >= offset && offset >= 0 ? group(newGroups.get(i - offset)) : null;
				// Names are compared after String.valueOf, so two missing names match as "null";
				// an unmatched group records its current output state and is therefore never
				// changed.
				was = candidate != null && String.valueOf(candidate.getString(COSName.NAME))
						.equals(String.valueOf(group.getString(COSName.NAME))) ? isVisible(newDict, candidate) : isVisible(oldDict, group);
				inputState.put(group, was);
			}
			// Only groups whose output state differs from the recorded state are queued.
			if (was.booleanValue() != isVisible(oldDict, group)) {
				changedRefs.add(ref);
				wanted.add(was);
			}
		}
		// Apply changes only after enumeration.
		for (int i = 0; i < changedRefs.size(); i++) setVisible(oldConfig, changedRefs.get(i), wanted.get(i).booleanValue());
	}

	/**
	 * Installs the combined optional content of the inputs when the output has none.
	 */
	public static void copyFrom(PDDocument output, List<PDDocument> inputs) {
		// An output that already has /OCProperties is left alone, even if it lists no groups.
		if (catalog(output) != null)
			return;
		COSArray groups = new COSArray();
		COSArray order = new COSArray();
		COSArray off = new COSArray();
		COSArray rbGroups = new COSArray();
		COSArray locked = new COSArray();
		COSArray as = new COSArray();
		// Identity set, so a group dictionary shared by several inputs is added once.
		Set<COSDictionary> added = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PDDocument input : inputs) {
			COSDictionary dict = catalog(input);
			COSArray current = dict == null ? null : dict.getCOSArray(COSName.OCGS);
			if (current == null)
				continue;
			COSArray inputOrder = new COSArray();
			for (int i = 0; i < current.size(); i++) {
				COSBase ref = current.get(i);
				COSDictionary group = group(ref);
				if (group != null && added.add(group)) {
					groups.add(ref);
					inputOrder.add(ref);
					// Checked against the input's own configuration; the new configuration sets no
					// /BaseState, so a group hidden by its input's /BaseState must be listed in
					// /OFF explicitly.
					if (!isVisible(dict, group))
						off.add(ref);
				}
			}
			COSDictionary config = dict.getCOSDictionary(COSName.D);
			COSArray inputOrderRef = config == null ? null : config.getCOSArray(COSName.ORDER);
			// An input's own /Order is copied as is; without one, only the groups it newly
			// contributed stand in, in list order.
			if (inputOrderRef != null)
				order.addAll(inputOrderRef);
			else
				order.addAll(inputOrder);
			addAll(rbGroups, config, COSName.getPDFName("RBGroups"));
			addAll(locked, config, COSName.getPDFName("Locked"));
			addAll(as, config, COSName.AS);
		}
		// Nothing is installed when no input contributed a group.
		if (groups.size() == 0)
			return;
		COSDictionary config = new COSDictionary();
		config.setItem(COSName.ORDER, order);
		if (off.size() > 0)
			config.setItem(COSName.OFF, off);
		if (rbGroups.size() > 0)
			config.setItem(COSName.getPDFName("RBGroups"), rbGroups);
		if (locked.size() > 0)
			config.setItem(COSName.getPDFName("Locked"), locked);
		if (as.size() > 0)
			config.setItem(COSName.AS, as);
		COSDictionary dict = new COSDictionary();
		dict.setItem(COSName.OCGS, groups);
		dict.setItem(COSName.D, config);
		output.getDocumentCatalog().getCOSObject().setItem(COSName.OCPROPERTIES, dict);
	}

	/**
	 * Starts from /BaseState (visible unless it is /OFF); /ON then forces visible and /OFF forces
	 * hidden, so /OFF wins for a group in both lists; a missing /D means visible.
	 */
	static boolean isVisible(COSDictionary catalog, COSDictionary group) {
		COSDictionary config = catalog.getCOSDictionary(COSName.D);
		if (config == null)
			return true;
		boolean visible = !COSName.OFF.equals(config.getCOSName(COSName.BASE_STATE));
		if (contains(config.getCOSArray(COSName.ON), group))
			visible = true;
		if (contains(config.getCOSArray(COSName.OFF), group))
			visible = false;
		return visible;
	}

	/**
	 * Every entry for the group is removed from both lists first. Example: with /BaseState /OFF
	 * and visible true, the reference goes into /ON, which is created if absent; with base ON it
	 * gets no entry.
	 */
	private static void setVisible(COSDictionary config, COSBase ref, boolean visible) {
		COSDictionary group = group(ref);
		removeAll(config.getCOSArray(COSName.ON), group);
		removeAll(config.getCOSArray(COSName.OFF), group);
		// Only states differing from the base state need an entry.
		boolean offDefault = COSName.OFF.equals(config.getCOSName(COSName.BASE_STATE));
		if (visible == !offDefault)
			return;
		COSName name = visible ? COSName.ON : COSName.OFF;
		COSArray array = config.getCOSArray(name);
		if (array == null) {
			array = new COSArray();
			config.setItem(name, array);
		}
		array.add(ref);
	}

	private static COSDictionary catalog(PDDocument document) {
		// Returns the /OCProperties dictionary, or null when the catalog has none.
		return document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.OCPROPERTIES);
	}

	private static void addAll(COSArray destination, COSDictionary config, COSName name) {
		COSArray values = config == null ? null : config.getCOSArray(name);
		if (values != null)
			destination.addAll(values);
	}

	private static boolean contains(COSArray array, COSDictionary group) {
		// Compares resolved dictionaries by identity, so a reference and its direct dictionary
		// match; a null array counts as empty.
		for (int i = 0, e = array == null ? 0 : array.size(); i < e; i++)
			if (group(array.get(i)) == group)
				return true;
		return false;
	}

	private static void removeAll(COSArray array, COSDictionary group) {
		// Walks backwards so removals do not shift indexes still to be checked.
		for (int i = array == null ? -1 : array.size() - 1; i >= 0; i--)
			if (group(array.get(i)) == group)
				array.remove(i);
	}

	private static COSDictionary group(COSBase ref) {
		// Resolves an indirect reference; null if the target is not a dictionary.
		COSBase object = ref instanceof COSObject obj ? obj.getObject() : ref;
		return object instanceof COSDictionary dict ? dict : null;
	}
}
