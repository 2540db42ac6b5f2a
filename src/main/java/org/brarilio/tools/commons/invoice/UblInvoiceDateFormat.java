package org.brarilio.tools.commons.invoice;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Only DATE can be created, since the constructor is private.
 */
public class UblInvoiceDateFormat {

	 private SimpleDateFormat formatter;
	 
	 private UblInvoiceDateFormat(SimpleDateFormat formatter) {
		 this.formatter = formatter;
	 }
	 
	 /**
	  * One SimpleDateFormat is shared by every user, and SimpleDateFormat is not thread-safe for
	  * concurrent use, so format locks on it.
	  */
	 public static final UblInvoiceDateFormat DATE = 
			 new UblInvoiceDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
	 
	 public SimpleDateFormat getFormatter() {
		 return this.formatter;
	 }

	 public String format(Date date) {
		 // A null date gives an empty string rather than an exception.
		 if (date == null)
			 return "";
		 SimpleDateFormat shared = getFormatter();
		 synchronized (shared) {
			 return shared.format(date);
		 }
	 }
}
