package org.brarilio.tools.commons.misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Wrapper for a string object.
 *
 */
public class StrVar { // NOSONAR

	/** Value */
	private String value;

	/**
	 * Standard constructor.
	 */
	public StrVar() {
		// Delegates with a null value, so isNull() and isEmpty() are true until set() is called.
		this((String) null);
	}

	/**
	 * Standard constructor.
	 *
	 * @param value Value
	 */
	public StrVar(
			final String value) {
		this.value = value;
	}

	/**
	 * Returns TRUE if value is <em>null</em>.
	 *
	 * @return TRUE if value is <em>null</em>.
	 */
	public boolean isNull() {
		return get() == null;
	}

	/**
	 * Returns TRUE if this value doesn't contain data.
	 *
	 * @return TRUE if value empty.
	 */
	public boolean isEmpty() {
		final String v = get();
		// A null value and "" both count as empty, so every converter returns its default for
		// either one. Whitespace-only text is not empty here.
		return v == null || v.isEmpty();
	}

	/**
	 * Sets a value.
	 *
	 * @param value Value
	 */
	public void set(
			final String value) {
		this.value = value;
	}

	/**
	 * Returns the value.
	 *
	 * @return Value
	 */
	public String get() {
		return value;
	}

	/**
	 * Returns the value or a default value if not present.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public String get(
			final String defaultValue) {
		// An empty string is replaced by the default as well, so get(d) can return d even when
		// isNull() is false.
		if (isEmpty()) {
			return defaultValue;
		}
		return get();
	}

	/**
	 * Returns the value or a default value if not present.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public String toString(
			final String defaultValue) {
		return get(defaultValue);
	}

	/**
	 * Returns the value. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public int toInt(
			final int defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();

			// The decode method is capable of parsing numbers like: 102, 0x1F2A
			return Integer.decode(value);
		} catch (final Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the value as integer list. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public int[] toIntList(
			final int[] defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();
			final ArrayList<Integer> list = new ArrayList<>();

			// Parse list elements
			final StringTokenizer tokenizer = new StringTokenizer(value, ",;: ");

			// The decode method is capable of parsing numbers like: 102, 0x1F2A
			while (tokenizer.hasMoreTokens()) {
				final String str = tokenizer.nextToken().trim();

				if (str.length() > 0) {
					// One bad token makes the whole result fall back to the default. Partial lists
					// are never returned.
					list.add(Integer.decode(str));
				}
			}

			// Add items to array
			return list.stream().mapToInt(Integer::intValue).toArray();
		} catch (final Exception e) {
			// Fall back to default value
		}

		return defaultValue;
	}

	/**
	 * Returns the value as long list. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public long[] toLongList(
			final long[] defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();
			final ArrayList<Long> list = new ArrayList<>();

			// Parse list elements
			final StringTokenizer tokenizer = new StringTokenizer(value, ",;: ");

			// The decode method is capable of parsing numbers like: 102, 0x1F2A
			while (tokenizer.hasMoreTokens()) {
				final String str = tokenizer.nextToken().trim();

				if (str.length() > 0) {
					list.add(Long.decode(str));
				}
			}

			return list.stream().mapToLong(Long::longValue).toArray();
		} catch (final Exception e) {
			// Fall back to default value
		}

		return defaultValue;
	}

	/**
	 * Returns the value as long list. If not present then a default value is returned.
	 *
	 * @return Value or default value
	 */
	public long[] toLongList() {
		return toLongList(new long[0]);
	}

	/**
	 * Returns the value as float list. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public float[] toFloatList(
			final float[] defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();

			// Collect elements
			final ArrayList<Float> list = new ArrayList<>();
			final StringTokenizer tokenizer = new StringTokenizer(value, ",;: ");

			while (tokenizer.hasMoreTokens()) {
				final String str = tokenizer.nextToken().trim();

				if (str.length() > 0) {
					// Float.valueOf accepts forms such as "1e3", "NaN" and "Infinity". It does not
					// accept hex integers the way decode does.
					list.add(Float.valueOf(str));
				}
			}

			// Add items to array
			final float[] arr = new float[list.size()];
			for (int i = 0; i < list.size(); i++) {
				arr[i] = list.get(i).floatValue();
			}

			return arr;
		} catch (final Exception e) {
			// Fall back to default value
		}

		return defaultValue;
	}

	/**
	 * Returns the value as float list. If not present then a default value is returned.
	 *
	 * @return Value or default value
	 */
	public float[] toFloatList() {
		return toFloatList(new float[0]);
	}

	/**
	 * Returns the value as double list. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public double[] toDoubleList(
			final double[] defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();
			final ArrayList<Double> list = new ArrayList<>();

			// Parse list elements
			final StringTokenizer tokenizer = new StringTokenizer(value, ",;: ");

			while (tokenizer.hasMoreTokens()) {
				final String str = tokenizer.nextToken().trim();

				if (str.length() > 0) {
					list.add(Double.valueOf(str));
				}
			}

			// Add items to array
			return list.stream().mapToDouble(Double::doubleValue).toArray();
		} catch (final Exception e) {
			// Fall back to default value
		}

		return defaultValue;
	}

	/**
	 * Returns the value as double list. If not present then a default value is returned.
	 *
	 * @return Value or default value
	 */
	public double[] toDoubleList() {
		return toDoubleList(new double[0]);
	}

	/**
	 * Returns the value as string list. If not present then a default value is returned.
	 *
	 * @param sep Separator
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public String[] toStrList(
			final String sep,
			final String[] defaultValue) {

		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();
			final ArrayList<String> parts = new ArrayList<String>();
			final int length = value.length();

			if (sep.isEmpty()) {
				return defaultValue;
			}

			// Splits on the literal separator text, not on a character set, and trims each part.
			// For example "a, b" with sep "," gives {"a", "b"}.
			for (int pos = 0; pos < length; ) {
				// An empty sep is handled above, because indexOf would return pos and pos would
				// never advance.
				final int next = value.indexOf(sep, pos);

				if (next == -1) {
					parts.add(value.substring(pos).trim());
					break;
				}

				parts.add(value.substring(pos, next).trim());
				pos = next + sep.length();
			}

			// The loop stops at length without adding the part after a trailing separator, so that
			// empty last part is added here: "a,b," gives {"a", "b", ""}.
			if (value.endsWith(sep)) {
				parts.add("");
			}

			return parts.toArray(new String[parts.size()]);
		} catch (final Exception e) {
			// Fall back to default value
		}

		return defaultValue;
	}

	/**
	 * Returns the value as string list. If not present then a default value is returned.
	 *
	 * @param sep Separator
	 * @return Value or default value
	 */
	public String[] toStrList(
			final String sep) {
		return toStrList(sep, new String[0]);
	}

	/**
	 * Returns the value as long integer. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public long toLong(
			final long defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();

			// The decode method is capable of parsing numbers like: 102, 0x1F2A
			return Long.decode(value);
		} catch (final Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the value as double. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public double toDouble(
			final double defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		try {
			final String value = get();
			return Double.parseDouble(value);
		} catch (final Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the value as float. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public float toFloat(
			final float defaultValue) {
		// Parses as a double and narrows it. Values beyond the float range become infinity instead
		// of falling back to the default.
		final double v = toDouble(defaultValue);
		return (float) v;
	}

	/**
	 * Returns the value as boolean. If not present then a default value is returned.
	 *
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public boolean toBool(
			final boolean defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		final String value = get();
		return parseBool(value, defaultValue);
	}

	/**
	 * Parses the value as boolean.
	 *
	 * @param str String to parse
	 * @param defaultValue Default value
	 * @return Value or default value
	 */
	public static boolean parseBool(
			String str,
			final boolean defaultValue) {
		if (str == null || str.isEmpty()) {
			return defaultValue;
		}

		// Trim value and check if mark is still valid
		str = str.trim();

		// Whitespace-only input is treated like missing input.
		if (str.isEmpty()) {
			return defaultValue;
		}

		// Compare value
		str = str.toLowerCase();

		// Only "false", "0" and "no" (any case) are false. Any other non-blank text, including
		// "off" or "n", is true.
		if (str.equals("false") || str.equals("0") || str.equals("no")) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the value as millisecond duration. The
	 * value string is expected in following format: 12s (seconds), 30m (minutes),
	 * 2h (hours), 1d (days). The first number represent the value followed by one character as
	 * suffix. If no suffix is present then the value is milliseconds.
	 *
	 * @param defaultValue Default value
	 * @return Value in milliseconds or default value
	 */
	public long toDuration(
			final long defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		final String value = get();
		return parseDuration(value, defaultValue);
	}

	/**
	 * Parses the value as millisecond duration. The
	 * value string is expected in following format: 12s (seconds), 30m (minutes),
	 * 2h (hours), 1d (days). The first number represent the value followed by one character as
	 * suffix. If no suffix is present then the value is milliseconds.
	 *
	 * @param str String to parse
	 * @param defaultValue Default value
	 * @return Value in milliseconds or default value
	 */
	public static long parseDuration(
			final String str,
			final long defaultValue) {
		if (str == null || str.isEmpty()) {
			return defaultValue;
		}

		try {
			// The last character decides the unit. A trailing digit means plain milliseconds, for
			// example "1500" gives 1500.
			final char suffix = str.charAt(str.length() - 1);

			if (suffix >= '0' && suffix <= '9') {
				return Long.parseLong(str);
			}

			// A unit letter alone, such as "s", leaves an empty number and falls back to the
			// default.
			final long val =  Long.parseLong(str.substring(0, str.length() - 1));

			switch (suffix) {
				case 's' : {
					// 12s gives 12000. The multiplications are not checked, so very large values
					// overflow silently instead of returning the default.
					return val * 1000;
				}
				case 'm' : {
					return val * 60000;
				}
				case 'h' : {
					// 2h gives 2 * 60000 * 60 = 7200000 ms.
					return val * 60000 * 60;
				}
				case 'd' : {
					// 1d gives 60000 * 60 * 24 = 86400000 ms.
					return val * 60000 * 60 * 24;
				}
			}

		} catch (final Exception e) {
			// Fall back to default value
		}

		// This is also reached for an unknown unit letter, such as "5w", because the switch has no
		// default branch.
		return defaultValue;
	}

	/**
	 * Returns the value as color.
	 *
	 * @param defaultValue Default value returned if the color string is
	 *  empty or not a valid color representation.
	 * @return Color
	 */
	public Color toColor(
			final Color defaultValue) {
		if (isEmpty()) {
			return defaultValue;
		}

		final String value = get();
		return parseColor(value, defaultValue);
	}

	/**
	 * Parses the color string as color. The supported formats are:
	 * <ul>
	 *   <li>RGBA (<tt>rgba(255, 255, 255, 1)</tt>)</li>
	 *   <li>RGB (<tt>rgb(255, 255, 255)</tt>)</li>
	 *   <li>Hex value (<tt>#AAAAAA[AA]</tt></li>
	 * </ul>
	 *
	 * @param str Color
	 * @param defaultColor Default color
	 * @return Color, the default color if parsing failed or {@code Color.BLACK}
	 *  if the string is empty
	 */
	public static Color parseColor(
			final String str,
			final Color defaultColor) {
		if (str == null || str.isEmpty()) {
			// Missing input returns BLACK, not defaultColor. Only parse failures return
			// defaultColor.
			return Color.BLACK;
		}

		try {
			int r = 0;
			int g = 0;
			int b = 0;
			int a = 255;

			if (str.startsWith("#")) {
				// Exactly two hex digits per channel. The short "#RGB" form throws and yields
				// defaultColor.
				r = Integer.parseInt(str.substring(1, 3), 16);
				g = Integer.parseInt(str.substring(3, 5), 16);
				b = Integer.parseInt(str.substring(5, 7), 16);

				if (str.length() > 7) {
					// Any length above 7 reads an alpha pair, so an 8-character string throws and
					// yields the default.
					a = Integer.parseInt(str.substring(7, 9), 16);
				}
			} else if (str.startsWith("rgba")) {
				String s = str;
				s = s.replace("rgba", "");
				s = s.replace("(", "");
				s = s.replace(")", "");

				final StringTokenizer tokenizer = new StringTokenizer(s.trim(), ",");

				r = Integer.parseInt(tokenizer.nextToken().trim());
				g = Integer.parseInt(tokenizer.nextToken().trim());
				b = Integer.parseInt(tokenizer.nextToken().trim());
				// Alpha is a 0..1 fraction scaled to 0..255 and rounded, so 0.5 gives 128. Values
				// outside 0..1 make the Color constructor throw, which yields the default.
				a = (int) (Double.parseDouble(tokenizer.nextToken().trim()) * 255.0 + 0.5);
			} else if (str.startsWith("rgb")) {
				String s = str;
				s = s.replace("rgb", "");
				s = s.replace("(", "");
				s = s.replace(")", "");

				final StringTokenizer tokenizer = new StringTokenizer(s.trim(), ",");

				r = Integer.parseInt(tokenizer.nextToken().trim());
				g = Integer.parseInt(tokenizer.nextToken().trim());
				b = Integer.parseInt(tokenizer.nextToken().trim());
				a = 255;
			}

			// Text in none of the three forms falls through with r, g, b = 0 and a = 255, so it
			// returns opaque black, not defaultColor.
			return new Color(r, g, b, a);
		} catch (final Exception e) {
			return defaultColor;
		}
	}

	@Override
	public String toString() {
		// Concatenation renders a null value as "null" rather than throwing.
		return "" + get();
	}

	/**
	 * Checks if the string is a float.
	 *
	 * @param value Value
	 * @return <em>true</em> if the string is a float
	 */
	public static boolean isFloat(
			final String value) {
		if (value == null || value.trim().isEmpty()) {
			return false;
		}
		
		try {
			// The trimmed blank check comes first, so whitespace-only input is rejected.
			// parseFloat itself tolerates surrounding whitespace.
			Float.parseFloat(value);
			return true;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Checks if the string is a double.
	 *
	 * @param value Value
	 * @return <em>true</em> if the string is a double
	 */
	public static boolean isDouble(
			final String value) {
		if (value == null || value.trim().isEmpty()) {
			return false;
		}
		
		try {
			Double.parseDouble(value);
			return true;
		} catch (final NumberFormatException e) {
			return false;
		}
	}
	
}
