/*
 * Document-wide conversion state: metadata taken from the source, the page list, outline,
 * attachments, header/footer and font resources; the lists are final and filled in place, the
 * other fields are assigned directly.
 */
package org.brarilio.tools.commons.pdf2docx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Document-level state shared across pages (resources, outline, attachments). */
final class DocModel {
    File tempDir;
    String title;
    String sourceTitle;
    String sourceAuthor;
    String sourceSubject;
    String sourceKeywords;
    String sourceCreated;
    String sourceModified;
    String lang;
    final List<Page> pages = new ArrayList<>();
    final List<OutlineEntry> outline = new ArrayList<>();
    boolean generateTocPage;
    HeaderFooter headerFooter;
    List<FontResource> fontResources;
    final List<PdfAttachments.Attachment> attachments = new ArrayList<>();
}
