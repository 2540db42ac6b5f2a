package org.brarilio.tools.commons.einvoice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/**
 * Detects whether a PDF contains an embedded e-invoice by inspecting the file's embedded
 * attachments.
 */
public final class EInvoiceDetector {

    // defensive bounds to avoid runaway cost on oversized or malformed nested EmbeddedFiles trees
    private static final int MAX_DEPTH = 32;
    /**
     * Caps the number of attachments collected from /AF and the name tree combined. Entries beyond
     * the cap are silently ignored, so a reserved-name file past the cap is not found.
     */
    private static final int MAX_FILES = 1000;

    /**
     * How many bytes of an attachment are sniffed to decide whether it holds an invoice rather
     * than an unrelated XML file.
     */
    private static final int SNIFF_BYTES = 8 * 1024;

    /**
     * Root elements that identify an invoice payload: UN/CEFACT Cross Industry Invoice
     * (CrossIndustryInvoice / CrossIndustryDocument) and UBL 2.x Invoice / CreditNote.
     */
    private static final String[] INVOICE_ROOTS = {
            "CrossIndustryInvoice",
            "CrossIndustryDocument",
            "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2",
            "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2"
    };


    private EInvoiceDetector() {
    }

    /**
     * Returns whether the PDF contains an embedded e-invoice.
     */
    public static boolean isEInvoice(PDDocument doc) {
        return findInvoiceXml(doc) != null;
    }

    /**
     * Returns the name of the embedded file that holds the e-invoice XML, or null if the document
     * does not embed one. The invoice is expected to be embedded under the reserved e-invoice
     * filename (see InvoiceXmlEmbedder.INVOICE_XML_NAMES). As a fallback, an embedded file with an
     * invoice-compatible AFRelationship, an XML file extension and a known invoice root element is
     * accepted.
     */
    public static String findInvoiceXml(PDDocument doc) {
        // The reserved-name pass runs over every attachment before any fallback, so a reserved
        // name wins even when an earlier attachment would pass the content sniff.
        try {
            List<Attachment> files = attachments(doc);

            // 1) the reserved e-invoice attachment (matched by its filename)
            for (Attachment a : files) {
                if (isReservedName(a.name)) {
                    return a.name;
                }
            }

            // 2) fallback: an invoice-like, XML embedded file
            for (Attachment a : files) {
                // The checks are ordered from cheapest to most expensive; containsInvoice reads
                // stream bytes, so it only runs once the relationship and the .xml extension have
                // both matched.
                if (isInvoiceRelationship(a.spec) && hasXmlName(a.name) && containsInvoice(a.spec)) {
                    return a.name;
                }
            }

            return null;
        } catch (Exception | StackOverflowError e) {
            // any failure while reading the document is treated as "no embedded invoice"
            return null;
        }
    }

    private static final class Attachment {
        final String name;
        final COSDictionary spec;

        Attachment(String name, COSDictionary spec) {
            this.name = name;
            this.spec = spec;
        }
    }

    /**
     * Collects all relevant embedded file specifications, both referenced from the document's
     * associated files (catalog /AF) and registered in the embedded-files tree.
     */
    private static List<Attachment> attachments(PDDocument doc) throws IOException {
        List<Attachment> files = new ArrayList<>();
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();

        // catalog /AF: associated files, where the e-invoice relationship is declared
        COSBase af = catalog.getDictionaryObject(COSName.AF);
        if (af instanceof COSArray) {
            COSArray arr = (COSArray) af;
            // /AF entries are added with no tree key, so their name comes only from /UF or /F. An
            // entry with neither is dropped.
            for (int i = 0; i < arr.size() && files.size() < MAX_FILES; i++) {
                COSBase fileSpec = arr.getObject(i);
                if (fileSpec instanceof COSDictionary) {
                    add(files, null, (COSDictionary) fileSpec);
                }
            }
        }

        // embedded file name tree (/Names -> /EmbeddedFiles); only read if already present so that
        // detecting an e-invoice never adds a Names dictionary to a document that has none
        COSBase namesDict = catalog.getDictionaryObject(COSName.NAMES);
        if (namesDict instanceof COSDictionary) {
            // If the EmbeddedFiles entry is absent, the tree is null and collect returns at once.
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
            collect(tree, files, 0);
        }

        return files;
    }

    private static void collect(PDNameTreeNode<PDComplexFileSpecification> node, List<Attachment> into, int depth) {
        // Depth starts at 0, so up to MAX_DEPTH + 1 levels are visited. The size check stops the
        // recursion once MAX_FILES attachments have been collected.
        if (node == null || depth > MAX_DEPTH || into.size() >= MAX_FILES) {
            return;
        }

        // an unreadable names entry is skipped; the kids are still visited
        try {
            Map<String, PDComplexFileSpecification> names = node.getNames();

            if (names != null) {
                for (var e : names.entrySet()) {
                    if (e.getValue() != null && into.size() < MAX_FILES) {
                        add(into, e.getKey(), e.getValue().getCOSObject());
                    }
                }
            }
        } catch (IOException e) {
        }

        // The kids are read outside the try block, so an IOException here propagates and
        // findInvoiceXml returns null.
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();

        if (kids != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                collect(kid, into, depth + 1);
            }
        }
    }

    /**
     * An attachment may be added twice, under its filename and under a differing reserved tree
     * key. A spec with no usable name and no key is dropped.
     */
    private static void add(List<Attachment> files, String key, COSDictionary spec) {
        // prefer the unicode filename, fall back to the byte filename, then the tree key
        String name = spec.getString(COSName.UF);
        if (name == null || name.isEmpty()) {
            name = spec.getString(COSName.F);
        }
        if ((name == null || name.isEmpty()) && key != null) {
            name = key;
        }

        if (name != null && !name.isEmpty()) {
            files.add(new Attachment(name, spec));
        }

        // If the name-tree key differs from the filename (e.g. a different capitalization) and it is
        // itself a reserved e-invoice name, also match the attachment under that key so lookups by the
        // reserved name still find it.
        if (key != null && !key.equals(name) && isReservedName(key)) {
            files.add(new Attachment(key, spec));
        }
    }

    /**
     * Returns the file name without any directory components.
     */
    private static String baseName(String name) {
        // Both back and forward slashes count as separators, so "a\\b/factur-x.xml" reduces to
        // "factur-x.xml". Trailing whitespace is trimmed.
        String n = name.replace('\\', '/');

        return n.substring(n.lastIndexOf('/') + 1).trim();
    }

    static boolean isReservedName(String name) {
        String base = baseName(name);

        for (String n : InvoiceXmlEmbedder.INVOICE_XML_NAMES) {
            if (n.equalsIgnoreCase(base)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasXmlName(String name) {
        String base = baseName(name).toLowerCase(Locale.ROOT);

        return base.endsWith(".xml");
    }

    private static boolean isInvoiceRelationship(COSDictionary spec) {
        // A missing AFRelationship entry yields null, which matches none of the three accepted
        // values.
        String rel = spec.getNameAsString(COSName.getPDFName("AFRelationship"));

        return "Alternative".equals(rel) || "Data".equals(rel) || "Source".equals(rel);
    }

    /**
     * Sniffs the head of the embedded XML stream for a known invoice root element, so that an
     * unrelated XML attachment (e.g. form data) does not get detected as an e-invoice.
     */
    private static boolean containsInvoice(COSDictionary spec) {
        COSBase ef = spec.getDictionaryObject(COSName.EF);

        if (!(ef instanceof COSDictionary)) {
            return false;
        }

        // The /UF stream is preferred, falling back to /F when /UF is not a stream.
        COSBase stream = ((COSDictionary) ef).getDictionaryObject(COSName.UF);

        if (!(stream instanceof COSStream)) {
            stream = ((COSDictionary) ef).getDictionaryObject(COSName.F);
        }

        if (!(stream instanceof COSStream)) {
            return false;
        }

        try (InputStream in = ((COSStream) stream).createInputStream()) {
            // only the head of the stream is read; ISO-8859-1 maps every byte to a char, so the
            // ASCII root names are found regardless of the XML's encoding or a cut multi-byte sequence.
            byte[] buf = in.readNBytes(SNIFF_BYTES);
            String head = new String(buf, StandardCharsets.ISO_8859_1);

            for (String root : INVOICE_ROOTS) {
                // This is a plain substring search, not an XML parse, so a root name that appears
                // only in a comment or after the first SNIFF_BYTES bytes also matches or is
                // missed.
                if (head.contains(root)) {
                    return true;
                }
            }

            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
