/*
 * Splits a command-line string into arguments and builds such strings back from argument lists.
 * parse tracks one open quote character at a time, so whitespace inside quotes stays part of the
 * argument, and a backslash before the open quote character yields that character. quote writes
 * that escaped form, putting a backslash before each occurrence of the chosen quote character.
 * join quotes an argument only when quotesRequired finds whitespace, a backslash, a quote or one
 * of < > |, unless quoting is forced.
 */
package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.List;

public class Cmdline {
	
	public static String[] parse(String cmdline) {
		ArrayList<String> list = new ArrayList<>();
		char chars[] = cmdline.toCharArray();
		StringBuilder sb = new StringBuilder();
		char qch = 0; // Quote character in effect
		
		for (int i=0; i<chars.length; i++) {
			switch (chars[i]) {
				case ' ':
				case '\n':
				case '\t':
				case '\r':
				case '\f':
					if (qch == 0) {
						// Runs of whitespace produce no empty arguments. An empty quoted pair such
						// as '' adds nothing either, because only a non-empty buffer is flushed.
						if (sb.length() > 0) {
							list.add(sb.toString());
							sb.setLength(0);
						}
					} else {
						sb.append(chars[i]);
					}
					break;
				
				// Quotes may start mid-word, so ab"c d"e gives the single argument abc de. A quote
				// of the other kind inside an open quote is kept literally.
				case '"':
				case '\'':
					if (qch == chars[i]) {
						qch = 0;
					} else if (qch != 0) {
						sb.append(chars[i]);
					} else {
						qch = chars[i];
					}
					break;
				
				// Outside quotes, or before any other character, the backslash is kept and the
				// next character is handled on the next pass. Only inside quotes and before the
				// active quote character are the two consumed as one literal quote.
				case '\\':
					if (i+1 < chars.length) {
						if (qch != 0) {
							if (chars[i+1] == qch) {
								sb.append(qch);
								i++;
							} else {
								sb.append('\\');
							}
						} else {
							sb.append('\\');
						}
					} else {
						// Trailing backslash is kept as is
						sb.append('\\');
					}
					break;
				
				default:
					sb.append(chars[i]);
					break;
			}
		} // for
		
		// Flushes the last argument, since the loop only flushes on whitespace.
		if (sb.length() > 0) {
			list.add(sb.toString());
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	public static boolean quotesRequired(String str) {
		String special = " \r\n\t\f\\\'\"<>|";
		for (int i=0; i<special.length(); i++) {
			if (str.indexOf(special.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	public static String quote(String str, char c) {
		if (str.indexOf(c) >= 0) {
			// For example, a"b with '"' becomes "a\"b".
			str = str.replace("" + c, "\\" + c);
		}
		return c + str + c;
	}
	
	public static String quote(String str) {
		return quote(str, '\"');
	}
	
	public static String quote(String str, boolean onlyIfRequired) {
		if (onlyIfRequired) {
			if (!quotesRequired(str)) {
				return str;
			}
		}
		return quote(str);
	}
	
	public static String escapeSingleQuotes (String str) {
		str = str.replace("\'", "\\'");
		return str;
	}
	
	public static String escapeDoubleQuotes (String str) {
		str = str.replace("\"", "\\\"");
		return str;
	}
	
	public static String escapeQuotes (String str) {
		str = escapeSingleQuotes(str);
		str = escapeDoubleQuotes(str);
		return str;
	}
	
	public static String escapeBackslashes (String str) {
		str = str.replace("\\", "\\\\");
		return str;
	}
	
	public static String join(String... args) {
		return join(false, args);
	}
	
	public static String join(boolean forceQuotes, String... args) {
		StringBuilder sb = new StringBuilder();
		for (String arg : args) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// The flag is inverted, so forceQuotes=false quotes only arguments that need it, and
			// true quotes every argument.
			arg = Cmdline.quote(arg, !forceQuotes);
			sb.append(arg);
		}
		return sb.toString();
	}
	
	public static String join(List<String> args) {
		return join(false, args);
	}
	
	public static String join(boolean forceQuotes, List<String> args) {
		String argx[] = new String[args.size()];
		argx = args.toArray(argx);
		return join(forceQuotes, argx);
	}

}
