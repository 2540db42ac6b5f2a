/*
 * Defines the fixed set of invoice profiles, each pairing a short name with the identifier written
 * into the XML, and resolves them by name or by output format. The constructor is private, so the
 * six constants are the only instances and is() can compare by identity.
 */
package org.brarilio.tools.commons.invoice;

import java.util.HashMap;
import java.util.Map;

public class Profile {
	protected String name;
	protected String xmlId;

	private Profile(String name, String xmlId) {
		this.name = name;
		this.xmlId = xmlId;
	}

	public String getName() {
		return name;
	}

	public String getXmlId() {
		return xmlId;
	}

	public String getXmpName() {
		// Only BASICWL and EN16931 gain a space in the XMP form; every other profile returns its
		// name unchanged.
		if (this.name.equals("BASICWL")) {
			return "BASIC WL";
		} else if (this.name.equals("EN16931")) {
			return "EN 16931";
		}
		return this.name;
	}

	public static Profile MINIMUM = new Profile("MINIMUM", "urn:factur-x.eu:1p0:minimum");
	public static Profile BASICWL = new Profile("BASICWL", "urn:factur-x.eu:1p0:basicwl");
	public static Profile BASIC = new Profile("BASIC", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
	public static Profile EN16931 = new Profile("EN16931", "urn:cen.eu:en16931:2017");
	public static Profile EXTENDED = new Profile("EXTENDED", "urn:cen.eu:en16931:2017#conformant#urn:factur-x.eu:1p0:extended");
	public static Profile XRECHNUNG = new Profile("XRECHNUNG", "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0");

	/**
	 * Static initializers run in source order, so this map and its block must stay below the
	 * constants; placed above them, the puts would see null fields and getName would throw.
	 */
	private static final Map<String, Profile> zfMap = new HashMap<String, Profile>();
	static {
		zfMap.put(MINIMUM.getName(), MINIMUM);
		zfMap.put(BASICWL.getName(), BASICWL);
		zfMap.put(BASIC.getName(), BASIC);
		zfMap.put(EN16931.getName(), EN16931);
		zfMap.put(EXTENDED.getName(), EXTENDED);
		zfMap.put(XRECHNUNG.getName(), XRECHNUNG);
	}

	public static Profile forName(String name) {
		// The argument is uppercased, so "en16931" finds EN16931; an unknown name throws
		// RuntimeException and a null name fails on toUpperCase.
		Profile result = zfMap.get(name.toUpperCase());
		if (result == null) {
			throw new RuntimeException("Profile not found");
		}
		return result;
	}

	public boolean is(Profile... profiles) {
		for (Profile p : profiles) {
			if (p == this) return true;
		}
		return false;
	}

	public static Profile forOutputFormat(String outputFormat) {
		if (outputFormat == null) {
			return XRECHNUNG;
		}
		outputFormat = outputFormat.toLowerCase();
		// The xrechnung test runs first, so a format containing both words, such as
		// "xrechnung-en16931", gives XRECHNUNG; null and unmatched formats give XRECHNUNG too.
		if (outputFormat.contains("xrechnung")) {
			return XRECHNUNG;
		} else if (outputFormat.contains("en16931")) {
			return EN16931;
		} else {
			// XRECHNUNG is the default profile
			return XRECHNUNG;
		}
	}
}
