package org.brarilio.tools.commons.misc;

import java.util.List;

/**
 * Helpers for int arrays and lists.
 */
public final class ListHelper {

	private ListHelper() {
	}

	public static boolean contains(
			final int[] values,
			final int value) {
		for (final int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	public static int[] toIntArray(
			final List<Integer> list) {
		return list.stream().mapToInt(Integer::intValue).toArray();
	}
}
