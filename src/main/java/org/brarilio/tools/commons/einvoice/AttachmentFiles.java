package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Completes the file attachments of an invoice before they are written into the XML or embedded
 * into the PDF: data loaded, a filename and a content type set, filenames unique. The embedded
 * files of a PDF are keyed by filename and the XML refers to them as "#ef=filename", so two
 * attachments must not share a name, nor take the name of the invoice XML itself.
 */
public class AttachmentFiles {

    /**
     * Runs over all attachments with a binary object. Running it again on the same attachments
     * changes nothing.
     */
    public static void complete(DocumentReference[] attachments) {
        if (attachments == null) {
            return;
        }

        // Seeded with the invoice XML names, so an attachment called "invoice.xml" is renamed
        // "invoice-2.xml" instead of replacing the invoice in the PDF.
        final Set<String> usedNames = new HashSet<>();
        // the names under which InvoiceXmlEmbedder embeds the invoice XML
        usedNames.addAll(Arrays.asList(InvoiceXmlEmbedder.INVOICE_XML_NAMES));
        usedNames.add("invoice.xml");
        int index = 0;
        for (DocumentReference attachment : attachments) {
            // Counted before the skip, so the number is the 1-based array position even when
            // entries are null. For example, the third entry gets "attachment-3.pdf".
            index++;
            if (attachment == null || attachment.getBinaryObject() == null) {
                continue;
            }
            final BinaryObject binObj = attachment.getBinaryObject();
            binObj.getOrReadData();
            String contentType = binObj.getOrProbeContentType();

            String filename = binObj.getFilename();
            if (isBlank(filename)) {
                filename = makeFilename(attachment, binObj, contentType, index);
            }
            // The name is the fallback only when probing found no type. If the name gives none
            // either, "application/octet-stream" is set.
            if (isBlank(contentType)) {
                contentType = URLConnection.guessContentTypeFromName(filename);
                binObj.setContentType(contentType != null ? contentType : "application/octet-stream");
            }
            // Always set, even when a filename was given, because a given name may clash with an
            // earlier one.
            binObj.setFilename(makeUnique(filename, usedNames));
        }
    }

    /**
     * Sources in order: the file name, the last URL path segment, the last segment of the id, then
     * a generated name.
     */
    private static String makeFilename(DocumentReference attachment, BinaryObject binObj, String contentType, int index) {
        final File file = binObj.getFile();
        if (file != null && !file.getName().isBlank()) {
            return file.getName();
        }
        final URL url = binObj.getUrl();
        if (url != null) {
            final String name = lastSegment(url.getPath());
            if (!name.isBlank()) {
                return name;
            }
        }
        if (!isBlank(attachment.getId())) {
            final String name = lastSegment(attachment.getId().trim());
            if (!name.isBlank()) {
                return name;
            }
        }
        return "attachment-" + index + "." + extensionFor(contentType);
    }

    private static String lastSegment(String path) {
        // Handles both separators. With no separator, lastIndexOf gives -1 and the whole string is
        // kept. A trailing separator gives "", which moves on to the next source.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /**
     * "application/pdf" gives "pdf", "image/svg+xml" gives "svg", "text/plain" gives "txt"; an
     * unknown or long subtype gives "bin".
     */
    private static String extensionFor(String contentType) {
        if (isBlank(contentType) || contentType.indexOf('/') < 0) {
            return "bin";
        }
        String sub = contentType.substring(contentType.indexOf('/') + 1).toLowerCase(Locale.ROOT);
        // "text/html; charset=utf-8" gives "html".
        sub = sub.replaceAll("[;+].*", "").trim();
        if (sub.equals("plain")) {
            return "txt";
        }
        if (sub.equals("jpeg")) {
            return "jpg";
        }
        // "vnd.ms-excel" gives "bin", since only 1 to 5 letters or digits are allowed.
        return sub.matches("[a-z0-9]{1,5}") ? sub : "bin";
    }

    /**
     * Appends "-2", "-3", ... before the extension while the name (ignoring case) is taken.
     */
    private static String makeUnique(String filename, Set<String> usedNames) {
        String name = filename;
        final int dot = filename.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".env" becomes ".env-2". "report.pdf" becomes
        // "report-2.pdf", then "report-3.pdf".
        final String base = dot > 0 ? filename.substring(0, dot) : filename;
        final String ext = dot > 0 ? filename.substring(dot) : "";
        // add returns false while the lower-cased name is taken, and records it once free, so
        // "Report.PDF" clashes with "report.pdf".
        for (int n = 2; !usedNames.add(name.toLowerCase(Locale.ROOT)); n++) {
            name = base + "-" + n + ext;
        }
        return name;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
