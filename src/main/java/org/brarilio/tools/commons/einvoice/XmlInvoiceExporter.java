package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarilio.tools.commons.misc.XmlBuilder;

/**
 * Base class for XML invoice writers. The XML is generated once and cached until the profile
 * changes.
 */
public abstract class XmlInvoiceExporter {

	protected String xmlCode;
	protected Invoice invoice;
	protected Profile profile=Profile.EN16931;
	protected XmlBuilder.Attrib currencyIdAttr;
	protected boolean calculateAmounts=true;

	//in order to generate SKONTO fields from the text, the following encoding is used:
	//#(SKONTO)#TAGE=14#PROZENT=2.50#BASISBETRAG=100.00#
	//where BASISBETRAG (basic amount) is optional
	public static final String SKONTO_REGEX = "#(SKONTO)#TAGE=([0-9]+#PROZENT=[0-9]+\\.[0-9]{2})(#BASISBETRAG=-?[0-9]+\\.[0-9]{2})?#";

	/**
	 * Generated lazily. Changing the invoice afterwards does not clear the cache.
	 */
	public String getXml() {
		if (xmlCode==null) {
			xmlCode = generateXml();
		}
		return xmlCode;
	}

	public abstract String generateXml();

	//setting the invoice triggers calculation of line and overall amounts unless disabled via setCalculateAmounts
	public void setInvoice(Invoice invoice) {
		// invoice must not be null, because its currency code is read here. Calculation runs only
		// if calculateAmounts was already set before this call.
		this.invoice = invoice;
		this.currencyIdAttr = new XmlBuilder.Attrib("currencyID", invoice.getCurrencyCode());
		if (calculateAmounts) {
			invoice.calculateAmounts();
		}
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
		// Clears the cache so the next getXml call regenerates with the new profile.
		xmlCode=null;
	}

	/**
	 * The format arguments are passed straight to BigDec.format; each helper here returns an empty
	 * string for null.
	 */
	public static String format02(BigDec value) {
		if (value==null) return "";
		return value.format(0,2);
	}

	public static String format0X(BigDec value) {
		if (value==null) return "";
		return value.format(0,10);
	}

	public static String format22(BigDec value) {
		if (value==null) return "";
		return value.format(2, 2);
	}

	public static String format2X(BigDec value) {
		if (value==null) return "";
		return value.format(2, 10);
	}

	public static boolean isBlank(String str) {
		return str==null || str.isBlank();
	}

	public static boolean isNotBlank(String str) {
		return str!=null && !str.isBlank();
	}

	public static boolean isNullOrZero(BigDec value) {
		return value==null || value.isZero();
	}

	/**
	 * Treats an LF, or a CR immediately followed by an LF, as a newline. Positions outside the
	 * text give false.
	 */
	public static boolean hasNewlineAt(String text, int pos) {
		if (pos<0 || pos>=text.length()) return false;
		if (text.charAt(pos)==0x0A) return true;
		if (text.charAt(pos)==0x0D && pos+1<text.length() && text.charAt(pos+1)==0x0A) return true;
		return false;
	}

	/**
	 * A negative pos prepends and a pos at or past the end appends.
	 */
	public static String insertNewlineAt(String text, int pos, String nl) {
		if (pos<0) return nl+text;
		if (pos>=text.length()) return text+nl;
		return text.substring(0,pos)+nl+text.substring(pos);
	}

	// returns start and inclusive end index of each block of SKONTO text
	public static ArrayList<int[]> findSkontoRanges(String text) {
		ArrayList<int[]> ranges=new ArrayList<int[]>();
		Pattern p = Pattern.compile(XmlInvoiceExporter.SKONTO_REGEX);
		Matcher m = p.matcher(text);
		while (m.find()) {
			// The end is stored inclusive, so callers test e+1 for the character that follows the
			// block.
			ranges.add(new int[] {m.start(),m.end()-1});
		}
		return ranges;
	}

	//fix payment terms so SKONTO blocks are separated by newline characters
	public static String fixPaymentTerms(String text) {
		if (text==null) return null;
		ArrayList<int[]> ranges = findSkontoRanges(text);
		if (ranges.size()==0) return text;
		// Works from the last range backwards so that inserting text does not shift the indices of
		// ranges still to be processed.
		for (int i=ranges.size()-1; i>=0; i--) {
			int[] range = ranges.get(i);
			int s=range[0],e=range[1];
			// The trailing newline is inserted before the leading one, which keeps s valid for
			// this range.
			if (!hasNewlineAt(text,e+1)) {
				text=insertNewlineAt(text,e+1, "\n");
			}
			// No newline is added before a block that starts the text.
			if (s>0 && !hasNewlineAt(text,s-1)) {
				text=insertNewlineAt(text,s, "\n");
			}
		}
		return text;
	}

	// for each block of SKONTO text, ensures it is followed by a line break
	public static String ensureSkontoNewline(String text) {
		// Unlike fixPaymentTerms, a null text is not handled here and reaches the matcher.
		ArrayList<int[]> ranges = findSkontoRanges(text);
		if (ranges.size()==0) return text;
		for (int i=ranges.size()-1; i>=0; i--) {
			int[] range = ranges.get(i);
			int e=range[1];
			if (!hasNewlineAt(text,e+1)) {
				text=insertNewlineAt(text,e+1, "\n");
			}
		}
		return text;
	}

	//return attribute or null if value is blank
	public static XmlBuilder.Attrib makeSchemeAttrib(String value) {
		return value==null || value.isBlank()?null:new XmlBuilder.Attrib("schemeID", value);
	}

	//return attribute or null if value is blank
	public static XmlBuilder.Attrib makeAttribNullIfBlank(String key, String value) {
		return value==null || value.isBlank()?null:new XmlBuilder.Attrib(key,value);
	}

	public boolean isCalculateAmounts() {
		return calculateAmounts;
	}

	public void setCalculateAmounts(boolean calculateAmounts) {
		this.calculateAmounts = calculateAmounts;
	}

}
