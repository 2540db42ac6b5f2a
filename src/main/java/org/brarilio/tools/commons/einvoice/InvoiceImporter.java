package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.util.Locale;

/**
 * Liest eine Rechnung aus einer JSON- oder XML-Datendatei.
 *
 */
public class InvoiceImporter {
	
	protected Invoice invoice = new Invoice();


	public Invoice getInvoice() {
		return invoice;
	}

	
	/**
	 * Einlesen und parsen.
	 * 
	 * @param dataFile die Datendatei
	 * @return die Rechnung, null bei unbekannter Dateiendung
	 * @throws Exception bei Fehlern beim Einlesen
	 */
	public static Invoice readInvoice(File dataFile) throws Exception {
		return readInvoice(dataFile, false);
	}
	
	
	/**
	 * Einlesen und parsen.
	 * 
	 * @param dataFile die Datendatei
	 * @param allowExternalResources externe Ressourcen erlauben (wird nur für JSON-Dateien weitergegeben)
	 * @return die Rechnung, null bei unbekannter Dateiendung
	 * @throws Exception bei Fehlern beim Einlesen
	 */
	public static Invoice readInvoice(File dataFile, boolean allowExternalResources) throws Exception {
		// The extension is compared in lower case with Locale.ROOT, so ".JSON" matches too
		// regardless of the default locale.
		if (dataFile.getPath().toLowerCase(Locale.ROOT).endsWith(".json")) {
    		return JsonInvoiceImporter.readInvoice(dataFile, allowExternalResources);
    	} else if (dataFile.getPath().toLowerCase(Locale.ROOT).endsWith(".xml")) {
    		// allowExternalResources is only passed on to the JSON reader.
    		return XmlInvoiceImporter.readInvoice(dataFile);
    	}
    	// Any other extension yields null instead of an exception; callers must check.
    	return null;
	}

}
