package org.brarilio.tools.commons.pdfdistiller;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.tools.commons.PdfMetadataUpdater;

/**
 * Sets the document information: optionally empties it first, then writes the given values. The
 * XMP metadata, when the document has some, follows the new values.
 */
class DocInfoPass implements Pass {

    private static final Logger LOG = Logger.getLogger(DocInfoPass.class.getName());

    private final boolean clear;
    private final String title;
    private final String author;
    private final String subject;
    private final String keywords;
    private final String creator;

    DocInfoPass(boolean clear, String title, String author, String subject, String keywords, String creator) {
        this.clear = clear;
        this.title = title;
        this.author = author;
        this.subject = subject;
        this.keywords = keywords;
        this.creator = creator;
    }

    @Override
    public void run(PDDocument doc) {
        if (clear) {
            // Replacing the dictionary before the updater runs means the given values land in an
            // empty dictionary; replacing it afterwards would discard them.
            doc.setDocumentInformation(new PDDocumentInformation());
        }
        // A null value leaves the entry as it is; the XMP entries of emptied values are removed.
        PdfMetadataUpdater updater = new PdfMetadataUpdater() {
            @Override
            protected void handleXmpUpdateError(Exception e) {
                // Logged as a warning and not rethrown, so an XMP failure never stops the pass.
                LOG.log(Level.WARNING, "XMP metadata not updated; removed", e);
            }
        };
        updater.setTitle(title);
        updater.setAuthor(author);
        updater.setSubject(subject);
        updater.setKeywords(keywords);
        updater.setCreator(creator);
        // Called after all setters, so every value is applied in one update.
        updater.update(doc);
    }

}
