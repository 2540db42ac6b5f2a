package org.brarilio.tools.commons.misc;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML text helpers: escaping, number formatting, a reader that loads no outside entities and pretty-printing.
 */
public final class XmlTools {

	private XmlTools() {
	}

	/**
	 * Escapes the characters that XML text and attribute values can't hold as they are.
	 *
	 * @param text Text
	 * @return Escaped text ("" for null)
	 */
	public static String encodeSpecialChars(
			final String text) {
		if (text == null) {
			return "";
		}
		final StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&' -> sb.append("&amp;");
				case '<' -> sb.append("&lt;");
				case '>' -> sb.append("&gt;");
				case '"' -> sb.append("&quot;");
				case '\'' -> sb.append("&apos;");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Same as {@link #encodeSpecialChars(String)}.
	 *
	 * @param text Text
	 * @return Escaped text
	 */
	public static String encodeXML(
			final String text) {
		return encodeSpecialChars(text);
	}

	/**
	 * Formats a number with exactly n decimals, rounding half up: 19 gives "19.00" for n = 2.
	 *
	 * @param value Value
	 * @param n Number of decimals
	 * @return Plain number text ("" for null)
	 */
	public static String nDigitFormat(
			final BigDecimal value,
			final int n) {
		return value == null ? "" : value.setScale(n, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * A SAX reader with dom4j's safer defaults ({@link SAXReader#createDefault()}): external DTDs and external
	 * entities are not loaded; an inline DOCTYPE and its internal entities are still parsed.
	 *
	 * @return Reader
	 */
	public static SAXReader newSecureSAXReader() {
		return SAXReader.createDefault();
	}

	/**
	 * Indents an XML document. Text content is kept as it is, line breaks included.
	 *
	 * @param xml XML text
	 * @return Indented XML text, or the input if it can't be parsed
	 */
	public static String prettify(
			final String xml) {
		try {
			final Document doc = newSecureSAXReader().read(new StringReader(xml));
			final OutputFormat format = OutputFormat.createPrettyPrint();
			format.setTrimText(false);
			format.setEncoding("UTF-8");
			format.setNewLineAfterDeclaration(false);
			final StringWriter sw = new StringWriter();
			final XMLWriter writer = new XMLWriter(sw, format);
			writer.write(doc);
			writer.close();
			return sw.toString();
		} catch (final DocumentException | IOException e) {
			return xml;
		}
	}
}
