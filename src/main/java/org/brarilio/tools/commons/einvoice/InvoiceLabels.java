/*
 * Resolves display labels for invoice output. Labels put in or loaded from a file win; otherwise a
 * default map is consulted, filled on first need from the i18n resources for the invoice's
 * language code and reused while it is non-empty. Call setInvoice before the first lookup that
 * reaches the defaults, or the language at that moment ("de" with no invoice) sticks.
 */
package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.brarilio.tools.commons.einvoice.resources.InvoiceResources;
import org.brarilio.tools.commons.misc.Props;

public class InvoiceLabels {
	
	private Invoice invoice;
	private HashMap<String,String> map = new HashMap<>();
	private HashMap<String,String> defaultMap = new HashMap<>();
	
	
	public InvoiceLabels() {}
	
	
	/**
	 * Gibt die Bezeichnung für einen Schlüssel zurück.
	 * 
	 * @param key der Schlüssel
	 * @return der Wert, wenn kein Wert vorhanden, der Schlüssel, falls Defaultwert anwendbar, wird der Defaultwert zurückgegeben.
	 */
	public String get(String key) {
		// A comma list such as "a, b" is tried token by token, trimmed: first every token in the
		// explicit labels, then every token in the defaults. The whole key comes back if none
		// match.
		if (key.contains(",")) {
			StringTokenizer tokenizer = new StringTokenizer(key, ",");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				String v = map.get(token);
				if (v != null) {
					return v;
				}
			}
			setDefaultLabels();
			tokenizer = new StringTokenizer(key, ",");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				String v = defaultMap.get(token);
				if (v != null) {
					return v;
				}
			}
			return key;
		}
		String v = map.get(key);
		if (v == null) {
			// getDefault already gives back the key when no default exists.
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
	
	
	public void putAll(HashMap<String,String> map) {
		this.map.putAll(map);
	}


	public String getLangCode() {
		String langCode = "de";
		if (invoice != null && invoice.getOutputOptions() != null) {
			langCode = invoice.getOutputOptions().getLangCode();
		}
		// Blank or one-letter codes fall back to "de" before being resolved.
		if (langCode == null || langCode.isBlank() || langCode.length() < 2) {
			langCode = "de";
		}
		langCode = InvoiceResources.resolveLangCode(langCode);
		return langCode;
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
		// A non-empty map means defaults were loaded, so a later language change does not reload
		// them.
		if (! defaultMap.isEmpty()) {
			return;
		}
		String langCode = getLangCode();
		try {
			Props props = InvoiceResources.loadI18n(langCode, "de");
			props.getProps("invl.", true).forEach((k,v)->defaultMap.put(k, v));
		} catch (IOException e) {
			// Wrapped unchecked so that get() declares no checked exception.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Läßt die Labels aus einer Datei einlesen.
	 * 
	 * @param file die Datei
	 * @throws IOException
	 */
	public void loadFromFile(File file) throws IOException {
		Props props = new Props();
		try (InputStream is = new FileInputStream(file)) {
			props.addAll(Props.load(is));
		}
		// Entries from the file replace labels with the same key.
		props.forEach((k,v)->map.put(k, v));
	}
	
}
