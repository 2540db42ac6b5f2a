/*
 * Defines a fixed set of invoice profiles, each a name paired with an XML identifier, and looks
 * them up by name or by output format string. The constructor is private, so instances are made
 * only here and are shared, which lets is() compare them by reference.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.HashMap;
import java.util.Map;

/**
 * Factur-x / ZUGFeRD profiles
 */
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

    /**
     * Profile name as written in XMP metadata, 'BASIC WL' and 'EN 16931' contain a space.
     *
     * @return XMP profile name
     */
    public String getXmpName() {
        if (name.equals("BASICWL")) {
            return "BASIC WL";
        } else if (name.equals("EN16931")) {
            return "EN 16931";
        } else {
            return name;
        }
    }

    public static Profile MINIMUM = new Profile("MINIMUM", "urn:factur-x.eu:1p0:minimum");
    public static Profile BASICWL = new Profile("BASICWL", "urn:factur-x.eu:1p0:basicwl");
    public static Profile BASIC = new Profile("BASIC", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
    public static Profile EN16931 = new Profile("EN16931", "urn:cen.eu:en16931:2017");
    public static Profile EXTENDED = new Profile("EXTENDED", "urn:cen.eu:en16931:2017#conformant#urn:factur-x.eu:1p0:extended");
    public static Profile XRECHNUNG = new Profile("XRECHNUNG", "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0");

    private static final Map<String, Profile> zfMap = new HashMap<>();

    static {
        // Runs after the constants above because static initializers run in textual order. Placed
        // before them, it would call getName on null.
        zfMap.put(MINIMUM.getName(), MINIMUM);
        zfMap.put(BASICWL.getName(), BASICWL);
        zfMap.put(BASIC.getName(), BASIC);
        zfMap.put(EN16931.getName(), EN16931);
        zfMap.put(EXTENDED.getName(), EXTENDED);
        zfMap.put(XRECHNUNG.getName(), XRECHNUNG);
    }

    public static Profile forName(String name) {
        // The name is upper-cased before lookup, so "basic" finds BASIC, but "basic wl" with a
        // space finds nothing because the keys have no spaces. Unknown names throw, and a null
        // name throws a NullPointerException.
        Profile result = zfMap.get(name.toUpperCase());
        if (result == null) throw new RuntimeException("Profile not found");
        return result;
    }

    /**
     * Compares by identity, and with no arguments it returns false.
     */
    public boolean is(Profile... profiles) {
        for (Profile p : profiles) {
            if (p == this) return true;
        }
        return false;
    }

    /**
     * Returns profile for output format.
     */
    public static Profile forOutputFormat(String outputFormat) {
        // Comparisons ignore case, so "ZUGFeRD:EN16931" gives EN16931, while plain "zugferd"
        // yields XRECHNUNG just like "xrechnung".
        if ("xrechnung".equalsIgnoreCase(outputFormat)) {
            return XRECHNUNG;
        } else if ("en16931".equalsIgnoreCase(outputFormat)) {
            return EN16931;
        } else if ("zugferd".equalsIgnoreCase(outputFormat)) {
            return XRECHNUNG;
        } else if ("zugferd:xrechnung".equalsIgnoreCase(outputFormat)) {
            return XRECHNUNG;
        } else if ("zugferd:en16931".equalsIgnoreCase(outputFormat)) {
            return EN16931;
        } else {
            // xrechnung is default value for unknown formats or null
            return XRECHNUNG;
        }
    }

}
