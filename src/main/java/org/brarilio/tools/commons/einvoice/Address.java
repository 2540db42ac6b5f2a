package org.brarilio.tools.commons.einvoice;

/**
 * Postal address of a trade party or a delivery location. Every field may be null.
 */
public class Address {

    protected String street1;
    protected String street2;
    protected String additionalLine;
    protected String zip;
    protected String city;
    protected String region;
    /**
     * ISO 3166-1 alpha-2 country code, e.g. "DE".
     */
    protected String country;
    /**
     * Country name for display, used instead of the code where given.
     */
    protected String countryName;

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getAdditionalLine() {
        return additionalLine;
    }

    public void setAdditionalLine(String additionalLine) {
        this.additionalLine = additionalLine;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * True when at least one field holds more than whitespace.
     */
    public boolean hasValue() {
        // Fields holding only whitespace count as empty, so an address of spaces is treated like
        // no address. The country or the country name alone is enough to make it true.
        for (String v : new String[] { street1, street2, additionalLine, zip, city, region, country, countryName }) {
            if (v != null && !v.isBlank()) {
                return true;
            }
        }
        // Also reached when every field is null, as for a newly created Address.
        return false;
    }
}
