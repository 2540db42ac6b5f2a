/*
 * Formats dates with the fixed yyyy-MM-dd pattern under Locale.ROOT, reachable only through the
 * DATE constant because the constructor is private.
 */
package org.brarilio.tools.commons.einvoice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UblInvoiceDateFormat {

	private String pattern;

	public static final UblInvoiceDateFormat DATE = new UblInvoiceDateFormat("yyyy-MM-dd");

	private UblInvoiceDateFormat(String pattern) {
		this.pattern = pattern;
	}

	public SimpleDateFormat getFormatter() {
		// Each call builds a new SimpleDateFormat, so no formatter instance is shared between
		// callers.
		return new SimpleDateFormat(pattern, Locale.ROOT);
	}

	public String format(Date date) {
		if (date==null) return "";
		return getFormatter().format(date);
	}

}
