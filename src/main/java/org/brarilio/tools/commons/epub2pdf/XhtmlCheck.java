package org.brarilio.tools.commons.epub2pdf;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Distinguishes true XHTML from plain (non-XML) HTML stored at a .xhtml path.
 */
final class XhtmlCheck {

    static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

    private XhtmlCheck() {
    }

    /**
     * Returns true only if the document is well-formed XML whose root element is <html> in the
     * XHTML namespace. Plain HTML at a .xhtml path is not namespaced and therefore returns false.
     */
    static boolean isXhtml(byte[] bytes) {
        try {
            // Any parse failure, including one from the parser setup, ends in the catch below and
            // means "not XHTML".
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            f.setValidating(false);
            // Secure processing plus the disabled external DTD and entities keep the check from
            // reading anything beyond the given bytes.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setQuietly(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            setQuietly(f, "http://xml.org/sax/features/external-general-entities", false);
            setQuietly(f, "http://xml.org/sax/features/external-parameter-entities", false);

            SAXParser p = f.newSAXParser();
            Handler h = new Handler();
            // Any external entity that is still requested resolves to empty input instead of being
            // fetched.
            p.getXMLReader().setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            p.parse(new ByteArrayInputStream(bytes), h);
            return h.xhtmlRoot;
        } catch (Exception | StackOverflowError e) {
            return false;
        }
    }

    /**
     * Parsers differ in the features they support; an unknown feature must not abort the check.
     */
    private static void setQuietly(SAXParserFactory f, String feature, boolean value) {
        try {
            f.setFeature(feature, value);
        } catch (Exception ignore) {
            // feature not recognized by this parser - safe to ignore
        }
    }

    private static final class Handler extends DefaultHandler {

        boolean root = true;
        boolean xhtmlRoot;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Only the first element, the document root, decides the result.
            if (root) {
                root = false;
                xhtmlRoot = XHTML_NS.equals(uri) && "html".equals(localName);
            }
        }

        @Override
        public void error(SAXParseException e) throws SAXParseException {
            // Recoverable errors are rethrown so anything not well-formed is rejected instead of
            // tolerated.
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXParseException {
            throw e;
        }
    }
}
