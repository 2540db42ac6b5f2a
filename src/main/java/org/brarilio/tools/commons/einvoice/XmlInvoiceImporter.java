/*
 * Serves as the base for importers that turn a parsed XML invoice into the inherited invoice
 * object, and provides static helpers to read XML files and detect their dialect.
 * importInvoice(File) records the file on the invoice, reads it with the secure SAX reader from
 * XmlTools, and hands the document to the subclass's importInvoice(Document). The fec overloads
 * walk child elements with a callback, and toBigDec and toDate convert element text. readInvoice
 * tries the UBL check first and the Cross Industry Invoice check second, and returns null when
 * neither accepts the document.
 */
package org.brarilio.tools.commons.einvoice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.brarilio.tools.commons.misc.XmlTools;

public abstract class XmlInvoiceImporter extends InvoiceImporter {

	//import from XML file
	public void importInvoice(File file) throws DocumentException {
		// The data file is set before parsing, so it stays recorded on the invoice even if reading
		// the XML throws.
		invoice.setDataFile(file);
		Document doc = readXmlFile(file);
		importInvoice(doc);
	}

	public abstract void importInvoice(Document doc);

	////////////////////////////////////////////////////////////////////////////
	// XML utilities
	////////////////////////////////////////////////////////////////////////////

	protected static boolean hasName(Element element, String name) {
		return element.getName().equals(name);
	}

	protected static void fec(Element element, Consumer<Element> consumer) {
		//fast element consumer
		Iterator<Element> iterator = element.elementIterator();
		while (iterator.hasNext()) {
			consumer.accept(iterator.next());
		}
	}

	protected static void fec(Element element, String name, Consumer<Element> consumer) {
		//fast element consumer
		Iterator<Element> iterator = element.elementIterator(name);
		while (iterator.hasNext()) {
			consumer.accept(iterator.next());
		}
	}

	protected static void fec(Element element, String name, Function<Element,Boolean> function) {
		//fast element consumer
		Iterator<Element> iterator = element.elementIterator(name);
		while (iterator.hasNext()) {
			Boolean r=function.apply(iterator.next());
			// Iteration stops at the first child for which the function returns FALSE; a TRUE or
			// null result continues with the next child.
			if (r!=null && Boolean.FALSE.equals(r)) break;
		}
	}

	protected static BigDec toBigDec(Element element) {
		return new BigDec(element.getText());
	}

	protected static Date toDate(Element element) {
		try {
			// DateFormat.parse(String) ignores text after the parsed date, and a ParseException is
			// rethrown wrapped in an unchecked RuntimeException.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(element.getText());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// helper methods for XML parsing
	////////////////////////////////////////////////////////////////////////////

	public static boolean isCiiXml(byte[] xmlData) {
		// Null or empty input is rejected before any parsing.
		if (xmlData==null || xmlData.length==0) {
			return false;
		}
		try {
			Document doc = XmlTools.newSecureSAXReader().read(new ByteArrayInputStream(xmlData));
			return CiInvoiceImporter.isCiiInvoice(doc);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isCiiXml(File xmlFile) {
		try {
			return CiInvoiceImporter.isCiiInvoice(readXmlFile(xmlFile));
		} catch (Exception e) {
			return false;
		}
	}

	//reads an XML file into a document using a secure reader
	public static Document readXmlFile(File xmlFile) throws DocumentException {
		SAXReader reader = XmlTools.newSecureSAXReader();
		return reader.read(xmlFile);
	}

	//reads a UBL or Cross-Industry-Invoice XML file; returns null if it is neither
	public static Invoice readInvoice(File xmlFile) throws DocumentException {
		Document doc = XmlInvoiceImporter.readXmlFile(xmlFile);
		// A document matching neither check yields null rather than an exception, while an
		// unreadable file still throws DocumentException from readXmlFile.
		if (UblInvoiceImporter.isUblInvoice(doc)) {
			UblInvoiceImporter importer=new UblInvoiceImporter();
			importer.importInvoice(doc);
			importer.getInvoice().setDataFile(xmlFile);
			return importer.getInvoice();
		}
		else if (CiInvoiceImporter.isCiiInvoice(doc)) {
			CiInvoiceImporter importer=new CiInvoiceImporter();
			importer.importInvoice(doc);
			importer.getInvoice().setDataFile(xmlFile);
			return importer.getInvoice();
		}
		return null;
	}

}
