/*
 * Defines the fixed set of e-invoice profiles, each with a short name, the specification
 * identifier written into the XML and a version, and resolves a profile from a name, a
 * specification identifier or an output format string. The private constructor makes the seven
 * static instances the only profiles, so is() can compare them by identity. The name map is filled
 * in a static block placed after the instances, so lookups by name see all seven.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Profile {

    protected String name;
    protected String xmlId;
    protected String version;

    private Profile(String name, String xmlId, String version) {
        this.name = name;
        this.xmlId = xmlId;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getXmlId() {
        return xmlId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * BASICWL gives "BASIC WL", EN16931 and PEPPOL both give "EN 16931", and any other profile
     * gives its plain name.
     */
    public String getXmpName() {
        if (name.equals(BASICWL.getName())) return "BASIC WL";
        if (name.equals(EN16931.getName())) return "EN 16931";
        if (name.equals(PEPPOL.getName())) return "EN 16931";
        return name;
    }

    public static Profile MINIMUM     = new Profile("MINIMUM", "urn:factur-x.eu:1p0:minimum", "1.0");
    public static Profile BASICWL     = new Profile("BASICWL", "urn:factur-x.eu:1p0:basicwl", "1.0");
    public static Profile BASIC       = new Profile("BASIC", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic", "1.0");
    public static Profile EN16931     = new Profile("EN16931", "urn:cen.eu:en16931:2017", "1.0");
    public static Profile EXTENDED    = new Profile("EXTENDED", "urn:cen.eu:en16931:2017#conformant#urn:factur-x.eu:1p0:extended", "1.0");
    public static Profile XRECHNUNG   = new Profile("XRECHNUNG", "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0", "3.0");
    public static Profile PEPPOL      = new Profile("PEPPOL", "urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0", "3.0");

    private static final Map<String, Profile> zfMap = new HashMap<>();

    static {
        zfMap.put(MINIMUM.getName(), MINIMUM);
        zfMap.put(BASICWL.getName(), BASICWL);
        zfMap.put(BASIC.getName(), BASIC);
        zfMap.put(EN16931.getName(), EN16931);
        zfMap.put(EXTENDED.getName(), EXTENDED);
        zfMap.put(XRECHNUNG.getName(), XRECHNUNG);
        zfMap.put(PEPPOL.getName(), PEPPOL);
    }

    /**
     * Upper-cases with the root locale before the lookup, so "xrechnung" finds XRECHNUNG; an
     * unknown name throws a RuntimeException instead of returning null.
     */
    public static Profile forName(String name) {
        Profile result = zfMap.get(name.toUpperCase(Locale.ROOT));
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

    public static Profile forSpecificationId(String specificationId) {
        if (specificationId == null || specificationId.isBlank()) {
            return null;
        }
        // The checks run in this order because full identifiers contain several keywords: the
        // XRECHNUNG id also contains en16931, and the BASIC id contains both basic and en16931, so
        // en16931 comes last and matches only the plain EN16931 id.
        String id = specificationId.toLowerCase(Locale.ROOT);
        if (id.contains("xrechnung"))   return XRECHNUNG;
        if (id.contains("peppol"))      return PEPPOL;
        if (id.contains("extended"))    return EXTENDED;
        if (id.contains("basicwl"))     return BASICWL; // must be checked before "basic", which it contains
        if (id.contains("basic"))       return BASIC;
        if (id.contains("minimum"))     return MINIMUM;
        if (id.contains("en16931"))     return EN16931;
        return null;
    }

    /**
     * Unlike forSpecificationId, null or unmatched input falls back to XRECHNUNG, and basic or
     * minimum formats have no match of their own; en16931 is checked before extended, so a string
     * naming both gives EN16931.
     */
    public static Profile forOutputFormat(String outputFormat) {
        if (outputFormat == null) {
            return Profile.XRECHNUNG;
        }
        outputFormat = outputFormat.toLowerCase(Locale.ROOT);
        if (outputFormat.contains("xrechnung")) return XRECHNUNG;
        if (outputFormat.contains("peppol"))    return PEPPOL;
        if (outputFormat.contains("en16931"))   return EN16931;
        if (outputFormat.contains("extended"))  return EXTENDED;
        return Profile.XRECHNUNG;
    }
}
