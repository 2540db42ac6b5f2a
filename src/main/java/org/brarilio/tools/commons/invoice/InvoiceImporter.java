/*
 * Reads an invoice file, choosing the JSON or XML importer by the path's case-insensitive
 * extension.
 */
package org.brarilio.tools.commons.invoice;

import java.io.File;

public class InvoiceImporter {

	protected Invoice invoice;

	public InvoiceImporter() {
		invoice = new Invoice();
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public static Invoice readInvoice(File dataFile) throws Exception {
		if (dataFile.getPath().toLowerCase().endsWith(".json"))
			return JsonInvoiceImporter.readInvoice(dataFile);
		else if (dataFile.getPath().toLowerCase().endsWith(".xml"))
			return XmlInvoiceImporter.readInvoice(dataFile);
		// Any other extension returns null rather than throwing.
		return null;
	}
}
