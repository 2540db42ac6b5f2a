/*
 * Resolves display labels for an invoice. A key is looked up first in caller-supplied overrides,
 * then in default labels loaded from the i18n resources for the invoice's language, and otherwise
 * the key itself is returned. A key may list alternatives separated by commas, and all overrides
 * are tried in order before any default. The owning invoice, set through Invoice.getLabels or
 * setLabels, supplies the language.
 */
package org.brarilio.tools.commons.invoice;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.brarilio.tools.commons.invoice.resources.InvoiceResources;
import org.brarilio.tools.commons.misc.Props;

/**
 * Text labels for an invoice (header labels, table labels)
 *
 */
public class InvoiceLabels {

    private Invoice invoice;

    // label overrides
    private HashMap<String, String> map = new HashMap<String, String>();

    // default language labels
    private HashMap<String, String> defaultMap = new HashMap<String, String>();

    public String get(String key) {
        // For the key "a, b" the lookups run in the order override a, override b, default a,
        // default b. With no hit, the whole comma string is returned.
        if (key.contains(",")) {
            StringTokenizer tokenizer = new StringTokenizer(key, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                String v = map.get(token);
                if (v != null)
                    return v;
            }
            setDefaultLabels();
            tokenizer = new StringTokenizer(key, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                String v = defaultMap.get(token);
                if (v != null)
                    return v;
            }
            return key;
        }


        String v = map.get(key); // try override first
        if (v == null) {
            // try default
            v = getDefault(key);
            if (v == null) {
                v = key;
            }
        }
        return v;
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    public void putAll(HashMap<String, String> map) {
        this.map.putAll(map);
    }

    public String getLangCode() {
        String langCode = "de";
        if (invoice != null && invoice.getOutputOptions() != null) {
            langCode = invoice.getOutputOptions().getLangCode();
        }
        if (langCode == null) {
            langCode = "de";
        }

        // Keeps the first two characters in lower case, so "DE-AT" becomes "de".
        return langCode.toLowerCase().substring(0, 2);
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    private String getDefault(String key) {
        setDefaultLabels();
        String val = defaultMap.get(key);
        return val == null ? key : val;
    }

    private void setDefaultLabels() {
        // Loads only once, so a later change to the invoice's language does not reload the cached
        // defaults. A resource set that loads empty is loaded again on each call.
        if (!defaultMap.isEmpty())
            return;

        String langCode = getLangCode();

        try {
            Props props = InvoiceResources.loadI18n(langCode, "de");
            props.getProps("invl.", true).addTo(defaultMap);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
