package org.brarilio.tools.commons.misc;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * String joining and number list parsing.
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * Joins the trimmed values with a separator, leaving out null and blank ones: ("-", "a", null, " b ") gives "a-b".
	 *
	 * @param separator Separator
	 * @param values Values
	 * @return Joined string
	 */
	public static String join(
			final String separator,
			final Object... values) {
		if (values == null) {
			return "";
		}
		return Arrays.stream(values).filter(v -> v != null).map(v -> String.valueOf(v).trim()).filter(v -> !v.isEmpty())
				.collect(Collectors.joining(separator));
	}

	/**
	 * Joins the values as they are with a separator; null values give "null".
	 *
	 * @param separator Separator
	 * @param values Values
	 * @return Joined string
	 */
	public static String join(
			final String separator,
			final Collection<?> values) {
		return values == null ? "" : values.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/**
	 * Parses a list like "1,3;5 7" as integers. An empty or invalid list gives an empty array.
	 *
	 * @param list List
	 * @return Numbers
	 */
	public static int[] parseIntList(
			final String list) {
		return new StrVar(list).toIntList(new int[0]);
	}

	/**
	 * Parses a list like "1.5,3" as doubles. An empty or invalid list gives an empty array.
	 *
	 * @param list List
	 * @return Numbers
	 */
	public static double[] parseDoubleList(
			final String list) {
		return new StrVar(list).toDoubleList(new double[0]);
	}
}
