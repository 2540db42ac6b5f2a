/*
 * Resolves display labels for invoice fields by key. Labels set through put or putAll come first,
 * then a built-in table of German defaults, and finally the key text itself. The default table
 * stays empty until a lookup first falls through to it, and only then is it filled. The language
 * code comes from the attached invoice's output options, with "de" used when none is available.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Storage for default and custom labels.
 */
public class InvoiceLabels {

    /**
     * Optional. It is only read by getLangCode, which handles null.
     */
    private Invoice invoice;

    /**
     * Caller-supplied labels. They are checked before the defaults, and a later put for the same
     * key replaces the earlier one.
     */
    private HashMap<String, String> map = new HashMap<>();

    /**
     * Built-in labels, empty until setDefaultLabels runs. Whether the map is empty decides whether
     * it still has to be filled.
     */
    private HashMap<String, String> defaultMap = new HashMap<>();

    /**
     * From now on, every get for this exact key returns value instead of the default.
     */
    public void put(String key, String value) {
        this.map.put(key, value);
    }

    /**
     * The key can be a single value like "invoice-number" or it can be a
     * concatenation of possible keys like this:
     * "billing-period,period,billing-period"
     * The keys are checked in the specified order. And the first match is
     * returned.
     * @param key Single key or concatenation of possible keys
     * @return the label of the first matching key, or the key itself if none matches
     */
    public String get(String key) {
        // A key containing a comma is treated as an ordered fallback list. A null key throws
        // NullPointerException here.
        if (key.contains(",")) {
            StringTokenizer tokenizer = new StringTokenizer(key, ",");
            while (tokenizer.hasMoreTokens()) {
                // Tokens are trimmed, so "billing-period, period" works. StringTokenizer returns
                // no empty tokens for ",," or a trailing comma.
                String token = tokenizer.nextToken().trim();
                String v = map.get(token);
                if (v != null) {
                    return v;
                }
            }
            // All custom labels are tried before any default. So for "billing-period,period", a
            // custom "period" beats the default for "billing-period".
            setDefaultLabels();
            // A new tokenizer is needed because the first one is already used up.
            tokenizer = new StringTokenizer(key, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                String v = defaultMap.get(token);
                if (v != null) {
                    return v;
                }                
            }
            // When no token matches either map, the whole list, commas included, becomes the
            // label.
            return key;
        } else {
            // A single key is looked up untrimmed, unlike the tokens of a list.
            String v = map.get(key);
            if (v == null) {
                // getDefault already falls back to the key itself, so for an unknown key "foo", v
                // becomes "foo" here.
                v = getDefault(key);
                if (v == null) {
                    v = key;
                }
            }
        return v;
        }
    }

    /**
     * Copies every entry, overwriting custom labels that have the same keys. Later changes to the
     * passed map do not affect these labels.
     */
    public void putAll(HashMap<String, String> map) {
        this.map.putAll(map);
    }

    /**
     * Falls back to "de" when no invoice is set, the invoice has no output options, or those
     * options report a null code.
     */
    public String getLangCode() {
        String langCode = "de";
        if (invoice != null && invoice.getOutputOptions() != null) {
            langCode = invoice.getOutputOptions().getLangCode();
        }

        if (langCode == null) {
            langCode = "de";
        }

        return langCode;
    }

    public Invoice getInvoice() {
        return this.invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    /************************************************************************
     * PRIVATE METHODS
     ***********************************************************************/

    private String getDefault(String key) {
        // Fills the table before the first default lookup.
        setDefaultLabels();
        String val = defaultMap.get(key);
        // A key with no default maps to itself.
        return val == null ? key : val;
    }

    private void setDefaultLabels() {
        // Fills the map only once. After the first call it is non-empty, so later calls return at
        // once.
        if (!defaultMap.isEmpty()) return;
        defaultMap.put("id", "ID");
        defaultMap.put("vat-id", "USt-ID");
        defaultMap.put("tax-id", "Steuer-ID");
        defaultMap.put("weee-id", "WEEE-Nr.");

        defaultMap.put("contact", "Kontakt");
        defaultMap.put("name", "Name");
        defaultMap.put("email", "Email");
        defaultMap.put("phone", "Tel");
        defaultMap.put("fax", "Fax");
        defaultMap.put("tax", "Steuer");

        defaultMap.put("items-row-number-th", "");
        defaultMap.put("items-description-th", "Position");
        defaultMap.put("items-quantity-th", "Anzahl");
        defaultMap.put("items-unit-th", "Einheit");
        defaultMap.put("items-price-th", "Preis");
        defaultMap.put("items-allowance-th", "Nachlass");
        defaultMap.put("items-charge-th", "Zuschlag");
        defaultMap.put("items-tax-th", "Steuer");
        defaultMap.put("items-total-th", "Gesamt");
        
        defaultMap.put("payment-details", "Zahlungsdetails");
        defaultMap.put("account-holder", "Kontoinhaber");
        defaultMap.put("iban", "IBAN");
        defaultMap.put("bic", "BIC");
        defaultMap.put("ban", "Kontonummer");
        defaultMap.put("bank", "Bank");

        defaultMap.put("recipient", "Empfänger");

        defaultMap.put("invoice", "Rechnung");
        defaultMap.put("invoice-number", "Rechnungs-Nr.");
        defaultMap.put("invoice-date", "Rechnungsdatum");
        defaultMap.put("due-date", "Fälligkeitsdatum");
        defaultMap.put("delivery-date", "Lieferdatum");
        defaultMap.put("billing-period", "Leistungszeitraum");
        defaultMap.put("period", "Zeitraum");
        defaultMap.put("seller-id", "Verkäuferkennung");
        defaultMap.put("buyer-id", "Käuferkennung");

        defaultMap.put("customer-id", "Kundennummer");
        defaultMap.put("payment-reference", "Verwendungszweck");
        defaultMap.put("buyer-reference", "Käuferreferenz");
        defaultMap.put("project-reference", "Projektnummer");
        defaultMap.put("contract-reference", "Vertragsnummer");
        defaultMap.put("buyer-order-reference", "Bestellnummer");
        defaultMap.put("seller-order-reference", "Auftragsnummer");
        defaultMap.put("terms", "Hinweise und Anmerkungen");
        
        defaultMap.put("net", "Netto");
        defaultMap.put("gross", "Brutto");
        defaultMap.put("amount", "Betrag");
        defaultMap.put("price", "Preis");
        defaultMap.put("total", "Gesamt");

        defaultMap.put("amount-total", "Gesamtbetrag");
        defaultMap.put("amount-paid", "Gezahlter Betrag");
        defaultMap.put("amount-rounding", "Rundungsbetrag");
        defaultMap.put("amount-due", "Fälliger Betrag");

        defaultMap.put("reason", "Grund");

        defaultMap.put("trade-name", "Handelsname");
        defaultMap.put("electronic-address", "Elektronische Adresse");
        defaultMap.put("e-address", "E-Adresse");
        defaultMap.put("trade-id", "Registernummer");

        defaultMap.put("attachments", "Anlagen");
        defaultMap.put("seller-assigned-id", "Artikelnummer");
        defaultMap.put("order-item-id", "Auftragsposition");

        defaultMap.put("document-reference", "Dokumentreferenz");
        defaultMap.put("object-reference", "Objektreferenz");

        defaultMap.put("tax-category", "Steuerkategorie");
        defaultMap.put("category", "Kategorie");
        defaultMap.put("tax-exemption-reasons", "Steuerbefreiungsgründe");
        defaultMap.put("items", "Positionen");

        defaultMap.put("sum", "Summe");
        defaultMap.put("sum-items", "Summe Positionen");
        defaultMap.put("allowances", "Nachlässe");
        defaultMap.put("charges", "Zuschläge");
        defaultMap.put("allowance", "Nachlass");
        defaultMap.put("charge", "Zuschlag");

        defaultMap.put("web", "Web");
        defaultMap.put("invoice-reference", "Rechnungsreferenz");
        
        defaultMap.put("quantity", "Anzahl");
        defaultMap.put("basis-quantity", "Basismenge");

        defaultMap.put("customer-id", "Kundennummer");
        
        defaultMap.put("delivery-details", "Lieferdetails");
        defaultMap.put("location-id", "Kennung des Ortes");
        defaultMap.put("address", "Adresse");
        
        defaultMap.put("scan-to-pay", "Zum Bezahlen scannen");
    }
    
}
