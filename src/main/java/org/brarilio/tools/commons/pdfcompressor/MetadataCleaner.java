package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Removes metadata, attachments, annotations, outline, tagging, thumbnails and piece info from a
 * document, each step on its own.
 */
final class MetadataCleaner {

    private static final Logger LOG = Logger.getLogger(MetadataCleaner.class.getName());

    /** Info entries that PDF/A keeps in step with the XMP metadata. */
    private static final Set<String> PDFA_INFO_KEYS = Set.of("Title", "Author", "Subject", "Keywords",
            "Creator", "Producer", "CreationDate", "ModDate", "Trapped");

    private MetadataCleaner() {
    }

    /**
     * Removes document-level metadata: the XMP metadata stream from the
     * document catalog and the DocInfo reference from the trailer.
     */
    static void stripMetadata(PDDocument doc) {
        try {
            // Remove the XMP catalog metadata stream.
            final PDDocumentCatalog catalog = doc.getDocumentCatalog();
            // Setting null removes the /Metadata entry from the catalog.
            catalog.setMetadata(null);

            // Remove DocInfo reference from the trailer so that the document information
            // dictionary (Author, Title, Producer, etc.) is no longer reachable.
            doc.getDocument().getTrailer().removeItem(COSName.INFO);

            LOG.fine("Stripped document metadata.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Metadata stripping failed", e);
        }
    }

    /**
     * Strips all {@code /OutputIntents} entries from the document catalog.
     * Intended for case-by-case use — e.g. when no specific
     * colour-proofing behaviour is required.
     *
     * @param doc the document to modify
     */
    static void stripOutputIntents(PDDocument doc) {
        try {
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();

            COSBase outputIntentsBase = catalog.getDictionaryObject(
                    COSName.getPDFName("OutputIntents"));
            // A missing /OutputIntents, or one that is not an array, leaves the catalog unchanged.
            if (!(outputIntentsBase instanceof COSArray outputIntents)) {
                return;
            }
            int count = 0;
            for (int i = 0; i < outputIntents.size(); i++) {
                COSBase entry = outputIntents.getObject(i);
                if (entry instanceof COSDictionary intent) {
                    // The ICC profile is removed from each intent before the array itself is
                    // removed; the count is only for the log message.
                    intent.removeItem(COSName.getPDFName("DestOutputProfile"));
                    count++;
                }
            }
            // The whole array goes, including entries that were not dictionaries and were not
            // counted.
            catalog.removeItem(COSName.getPDFName("OutputIntents"));
            // The count is copied to an effectively final local for the lambda; the Supplier
            // builds the message only when FINE is enabled.
            int removed = count;
            LOG.fine(() -> "Stripped OutputIntents (" + removed + " entries).");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "OutputIntents stripping failed", e);
        }
    }

    /**
     * Strips all file attachments from the document:
     * <ul>
     *   <li>the {@code /Names → /EmbeddedFiles} name tree (document-level
     *       attachment storage);</li>
     *   <li>the document-level {@code /AF} (associated-files) array, used
     *       by PDF/A-3;</li>
     *   <li>{@code /FileAttachment} annotations on every page.</li>
     * </ul>
     * Since the EmbeddedFiles name tree, the {@code /AF} array and
     * {@code FileAttachment} annotations are no longer reachable,
     * the corresponding streams are not written to the saved file.
     *
     * @param doc the document to sanitize
     */
    static void stripFileAttachments(PDDocument doc) {
        try {
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();

            // /Names → /EmbeddedFiles (and possibly /Kids) holds the embedded files.
            COSBase namesBase = catalog.getDictionaryObject(COSName.NAMES);
            // /Names stays when other name trees, such as /Dests or /JavaScript, remain in it.
            if (namesBase instanceof COSDictionary names) {
                names.removeItem(COSName.getPDFName("EmbeddedFiles"));
                // Drop the /Names dictionary entirely if it is now empty.
                if (names.size() == 0) {
                    catalog.removeItem(COSName.NAMES);
                }
            }

            // Document-level /AF array (PDF/A-3 associated files).
            catalog.removeItem(COSName.getPDFName("AF"));

            int annotCount = 0;
            // /FileAttachment annotations on each page.
            for (final PDPage page : doc.getPages()) {
                // The page method catches its own errors, so one bad page does not stop the
                // others, and its count so far is still added.
                annotCount += stripFileAttachments(page);
            }
            final int ac = annotCount;

            LOG.fine(() -> "Stripped attachments (EmbeddedFiles name tree, " +
                    "AF, " + ac + " FileAttachment annotation(s)).");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Attachment stripping failed", e);
        }
    }

    /**
     * Removes all {@code /FileAttachment} annotations from a single page's
     * annotation array.
     *
     * @param page the page to clean
     * @return the number of FileAttachment annotations removed
     */
    private static int stripFileAttachments(PDPage page) {
        int annotCount = 0;
        try {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            // getCOSArray gives null when /Annots is missing or not an array; the page is then
            // left alone.
            if (annots == null) {
                return annotCount;
            }
            // The array is walked backwards, so removing index i does not shift the entries still
            // to be checked.
            for (int i = annots.size() - 1; i >= 0; i--) {
                COSBase entry = annots.getObject(i);
                if (entry instanceof COSDictionary annot) {
                    COSBase subtype = annot.getDictionaryObject(COSName.SUBTYPE);
                    if (COSName.getPDFName("FileAttachment").equals(subtype)) {
                        annots.remove(i);
                        annotCount++;
                    }
                }
            }
            // An /Annots array that is empty after removal, or was empty already, is removed from
            // the page.
            if (annots.size() == 0) {
                page.getCOSObject().removeItem(COSName.ANNOTS);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Page attachment stripping failed", e);
        }
        return annotCount;
    }

    /**
     * Strips all annotations from every page in the document by removing the
     * {@code /Annots} array from each page dict.
     * <p>
     * <b>Default is {@code false}.</b> Only called when {@code stripAnnotations} is true.
     *
     * @param doc the document to strip annotations from
     */
    static void stripAnnotations(PDDocument doc) {
        try {
            int count = 0;
            for (PDPage page : doc.getPages()) {
                count += stripAnnotations(page);
            }
            int removed = count;
            LOG.fine(() -> "Stripped " + removed + " annotation(s).");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Annotation stripping failed", e);
        }
    }

    /**
     * Removes all annotations from a single page's {@code /Annots} array.
     *
     * @param page the page to strip annotations from
     * @return the number of annotations removed
     */
    private static int stripAnnotations(PDPage page) {
        int count = 0;
        try {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots != null) {
                // The count covers every array entry, whatever its type.
                count += annots.size();
                page.getCOSObject().removeItem(COSName.ANNOTS);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Page annotation stripping failed", e);
        }
        return count;
    }

    /**
     * Strips the document {@code /Outlines} (bookmarks) from the catalog.
     * <p>
     * <b>Default is {@code false}.</b> Only called when {@code stripOutline} is true.
     *
     * @param doc the document to strip the outline from
     */
    static void stripOutline(PDDocument doc) {
        try {
            doc.getDocumentCatalog().getCOSObject().removeItem(COSName.OUTLINES);
            LOG.fine("Stripped document outline.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Outline stripping failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // Marked-content stripping (tagged PDF)
    // -----------------------------------------------------------------------

    /**
     * Removes all tagged-PDF marked-content from the document:
     * <ul>
     *   <li><b>Document structure:</b> removes the {@code /StructTreeRoot},
     *       {@code /MarkInfo}, and {@code /Lang} entries from the catalog.</li>
     *   <li><b>Page references:</b> removes {@code /StructParents}, {@code /StructParent}
     *       and {@code /Tabs} from every page dictionary.</li>
     *   <li><b>Property lists:</b> removes the {@code /Properties} entries other than
     *       optional-content groups from every resources container (page and Form XObject).</li>
     *   <li><b>Content streams:</b> strips the {@code BDC}/{@code BMC}/{@code EMC}
     *       operators and their operands from content
     *       streams on pages and Form XObjects, except optional-content ({@code /OC}) sections.</li>
     * </ul>
     * <p>
     * <b>Default is {@code false}.</b> Only called when {@code stripMarkedContent} is true.
     *
     * @param doc the document to strip tagging from
     * @param stripAnnotations whether the annotations go too; if not, their {@code /StructParent} is removed
     * @param optimalStreams  receives the rewritten content streams, which recompression then skips
     */
    static void stripAllTagging(PDDocument doc, boolean stripAnnotations,
                                Set<COSStream> optimalStreams) {
        try {
            // ---- Document-level structure ----
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
            catalog.removeItem(COSName.STRUCT_TREE_ROOT);
            catalog.removeItem(COSName.getPDFName("MarkInfo"));
            catalog.removeItem(COSName.getPDFName("Lang"));

            // ---- Per-page references ----
            for (PDPage page : doc.getPages()) {
                COSDictionary pageDict = page.getCOSObject();
                // These keys point into the structure tree removed above.
                pageDict.removeItem(COSName.getPDFName("StructParents"));
                pageDict.removeItem(COSName.getPDFName("StructParent"));
                pageDict.removeItem(COSName.getPDFName("Tabs"));
                // Annotations that stay keep no link into the removed structure tree.
                if (!stripAnnotations) {
                    COSArray annots = pageDict.getCOSArray(COSName.ANNOTS);
                    // The null test in the loop condition covers pages without an /Annots array.
                    for (int i = 0; annots != null && i < annots.size(); i++) {
                        if (annots.getObject(i) instanceof COSDictionary annot) {
                            annot.removeItem(COSName.STRUCT_PARENT);
                        }
                    }
                }

                // Remove /Properties from page resources
                removePropertiesFromResources(page.getResources());

                // Strip BDC/BMC/EMC from page content streams
                stripMarkedContentOperators(doc, page, optimalStreams);
            }

            // ---- Form XObjects: remove /Properties and strip marked-content ----
            Set<COSStream> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
            // Form XObjects are handled in a second pass after all pages, sharing one visited set
            // so that forms used by several pages are rewritten only once.
            for (PDPage page : doc.getPages()) {
                stripMarkedContentFromFormResources(doc, page.getResources(), visitedForms, optimalStreams);
            }

            LOG.fine("Stripped all tagging and marked-content operators.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Tagging removal failed", e);
        }
    }

    /**
     * Removes the {@code /Properties} entries other than optional-content groups from a
     * resources container, and the dictionary itself once it is empty.
     *
     * @param resources the resources container to clean
     */
    private static void removePropertiesFromResources(PDResources resources) {
        if (resources == null) {
            return;
        }
        COSDictionary properties = resources.getCOSObject().getCOSDictionary(COSName.getPDFName("Properties"));
        if (properties != null) {
            // The key set is copied so entries can be removed during the loop.
            for (COSName key : new ArrayList<>(properties.keySet())) {
                // An entry that is not a dictionary has no /Type and is removed. Only /OCG and
                // /OCMD entries stay, since the kept /OC BDC operators refer to them by name.
                COSBase type = properties.getDictionaryObject(key) instanceof COSDictionary prop
                        ? prop.getDictionaryObject(COSName.TYPE) : null;
                if (!COSName.getPDFName("OCG").equals(type) && !COSName.getPDFName("OCMD").equals(type)) {
                    properties.removeItem(key);
                }
            }
            if (properties.size() > 0) {
                return;
            }
        }
        // This is reached when /Properties ended up empty or was not a dictionary at all; either
        // way the entry goes.
        resources.getCOSObject().removeItem(COSName.getPDFName("Properties"));
    }

    /**
     * Strips all marked-content operators from a page's content streams.
     * Rewrites the content stream tokens, removing BMC, BDC, and EMC operators
     * and their operands.
     *
     * @param doc  the document
     * @param page the page to strip
     */
    private static void stripMarkedContentOperators(PDDocument doc, PDPage page,
                                                    Set<COSStream> optimalStreams) {
        try {
            // The page is parsed as one content stream, so all entries of a /Contents array are
            // read in order.
            List<Object> newTokens = createTokensWithoutMarkedContent(page);
            PDStream newContents = new PDStream(doc);
            // The new stream is filled before setContents, so if parsing or writing throws, the
            // page keeps its original contents.
            writeTokensToStream(newContents, newTokens, optimalStreams);
            // Page content is replaced with a single stream, merging any /Contents array into one.
            page.setContents(newContents);
        } catch (Exception e) {
            // This is logged at FINE only; the page is left as it was and the other pages are
            // still processed.
            LOG.log(Level.FINE, "Marked-content operator stripping failed for page", e);
        }
    }

    /**
     * Recursively strips marked-content from Form XObject resources.
     * Removes {@code /Properties} dicts and marked-content operators
     * from all Form XObjects reachable from the given resources.
     *
     * @param doc       the document
     * @param resources the resources container to scan
     * @param visited   guard set against cyclic references
     */
    private static void stripMarkedContentFromFormResources(PDDocument doc, PDResources resources,
                                                       Set<COSStream> visited,
                                                       Set<COSStream> optimalStreams) {
        if (resources == null) {
            return;
        }
        removePropertiesFromResources(resources);
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xobj = resources.getXObject(name);
                if (xobj instanceof PDFormXObject form) {
                    // The identity set matches the same stream object, not equal content. A form
                    // already rewritten is skipped, which also ends cycles between forms that
                    // reference each other.
                    if (visited.add(form.getCOSObject())) {
                        List<Object> newTokens = createTokensWithoutMarkedContent(form);
                        // The form's own content stream is overwritten in place, so every page
                        // that uses the form sees the stripped version.
                        writeTokensToStream(form.getContentStream(), newTokens, optimalStreams);
                        // Recursing into the form's own resources reaches nested forms; their
                        // /Properties are cleaned at the top of that call.
                        stripMarkedContentFromFormResources(doc, form.getResources(), visited,
                                optimalStreams);
                    }
                }
            } catch (Exception e) {
                // A failing form is skipped and the loop goes on with the next XObject name.
                LOG.log(Level.FINE, "Marked-content stripping failed for form " + name.getName(), e);
            }
        }
    }

    /**
     * Parses a content-stream object and returns a list of tokens from which
     * BDC/BMC/EMC operators and their operands have been removed.
     * <p>
     * When a {@code BDC} is encountered, the last two tokens in the accumulated
     * list (the tag name and the properties operand) are removed — this handles
     * both inline properties ({@code << /MCID 42 >> BDC}) and named properties
     * ({@code /Span /Properties BDC}). For {@code BMC} the single tag name
     * token is removed. A {@code BDC} tagged {@code /OC} (optional content) is kept together
     * with its operands and its matching {@code EMC}.
     *
     * @param contentStream the source content stream
     * @return token list without marked-content operators or their operands
     * @throws IOException if parsing fails
     */
    private static List<Object> createTokensWithoutMarkedContent(PDContentStream contentStream)
            throws IOException {
        // Operands arrive as COS objects and operators as Operator; parseNextToken returns null at
        // the end of the stream.
        PDFStreamParser parser = new PDFStreamParser(contentStream);
        List<Object> newTokens = new ArrayList<>();
        Deque<Boolean> keptMarkers = new ArrayDeque<>();
        Object token = parser.parseNextToken();
        while (token != null) {
            if (token instanceof Operator op) {
                String opName = op.getName();
                // Every EMC pops one marker, because poll takes from the head where push adds, so
                // nesting is matched like a stack. TRUE means its BDC was a kept /OC section. A
                // FALSE marker, or none at all on an unbalanced EMC, sends it to the next branch,
                // where it is dropped.
                if ("EMC".equals(opName) && Boolean.TRUE.equals(keptMarkers.poll())) {
                    newTokens.add(op);
                } else if ("BMC".equals(opName) || "EMC".equals(opName)) {
                    // BMC ( TAG ): remove the preceding tag operand if present
                    if (!newTokens.isEmpty() && "BMC".equals(opName)) {
                        // Only the last token is removed; its type is not checked.
                        newTokens.remove(newTokens.size() - 1);
                        // The FALSE marker is pushed only when a tag operand was removed. The EMC
                        // that closes this BMC pops it and is dropped.
                        keptMarkers.push(Boolean.FALSE);
                    }
                    // EMC has no operands — nothing to remove
                    // In either case, skip the operator itself
                } else if ("BDC".equals(opName)) {
                    // BDC ( TAG PROPS ): remove the two preceding operands
                    if (newTokens.size() >= 2
                            && COSName.getPDFName("OC").equals(newTokens.get(newTokens.size() - 2))) {
                        // Optional content stays so that layer visibility still applies
                        newTokens.add(op);
                        // Pushing TRUE lets the matching EMC be kept, so a kept /OC BDC is still
                        // closed in the output.
                        keptMarkers.push(Boolean.TRUE);
                        // The continue skips the parse at the end of the loop, so the next token
                        // must be fetched here or the loop would see the same BDC again.
                        token = parser.parseNextToken();
                        continue;
                    }
                    // Every dropped BDC pushes FALSE, so the EMC that closes it is dropped too,
                    // even inside a kept /OC section. For example, /OC /L1 BDC /P << /MCID 0 >>
                    // BDC ... EMC EMC keeps the outer pair and removes the inner one.
                    keptMarkers.push(Boolean.FALSE);
                    if (newTokens.size() >= 2) {
                        newTokens.remove(newTokens.size() - 1);  // PROPS
                        newTokens.remove(newTokens.size() - 1);  // TAG
                    } else {
                        // Malformed — remove whatever we have
                        newTokens.clear();
                    }
                } else {
                    newTokens.add(op);
                }
            } else {
                newTokens.add(token);
            }
            token = parser.parseNextToken();
        }
        return newTokens;
    }

    /**
     * Writes a modified token list back to a PDStream and registers it so that
     * it is skipped by the recompression pass.
     *
     * @param stream  the target stream to write to
     * @param tokens  the filtered token list
     * @throws IOException if writing fails
     */
    private static void writeTokensToStream(PDStream stream, List<Object> tokens,
                                            Set<COSStream> optimalStreams) throws IOException {
        // The rewritten stream is written with FlateDecode and marked optimal, so the
        // recompression pass leaves it alone.
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            ContentStreamWriter writer =
                    new ContentStreamWriter(out);
            writer.writeTokens(tokens);
        }
        // A null set is allowed and only skips the registration.
        if (optimalStreams != null) {
            // The stream is added only after the writer has closed without error, so a partly
            // written stream is never marked optimal.
            optimalStreams.add(stream.getCOSObject());
        }
    }

    /**
     * Removes all embedded thumbnails from the document by removing each
     * page's {@code /Thumb} entry.
     * <p>
     * <b>Default is {@code true}.</b> Embedded page thumbnails are rarely useful for
     * documents and exist mainly to speed up sidebar rendering.
     *
     * @param doc the document to strip thumbnails from
     */
    static void removeThumbnails(PDDocument doc) {
        try {
            for (PDPage page : doc.getPages()) {
                removeThumbnail(page);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Thumbnail removal failed", e);
        }
    }

    /**
     * Removes the embedded thumbnail (the {@code /Thumb} entry) from a single page dictionary.
     *
     * @param page the page from which to remove thumbnail
     */
    private static void removeThumbnail(PDPage page) {
        try {
            // Removing an absent key does nothing, so pages without a thumbnail need no check.
            page.getCOSObject().removeItem(COSName.getPDFName("Thumb"));
        } catch (Exception e) {
            LOG.log(Level.FINE, "Page thumbnail removal failed", e);
        }
    }

    /**
     * Removes the {@code /PieceInfo} (private application data) from the catalog, every page and
     * every Form XObject reachable from the pages.
     *
     * @param doc the document to clean
     */
    static void removePieceInfo(PDDocument doc) {
        try {
            doc.getDocumentCatalog().getCOSObject().removeItem(COSName.PIECE_INFO);
            // This pass has its own identity set, so each form is cleaned once even when several
            // pages share it, and cyclic form references end.
            Set<COSStream> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
            for (PDPage page : doc.getPages()) {
                page.getCOSObject().removeItem(COSName.PIECE_INFO);
                removePieceInfoFromForms(page.getResources(), visitedForms);
            }
            LOG.fine("Removed PieceInfo.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "PieceInfo removal failed", e);
        }
    }

    private static void removePieceInfoFromForms(PDResources resources, Set<COSStream> visited) {
        if (resources == null) {
            return;
        }
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xobj = resources.getXObject(name);
                // visited.add is only reached for forms, and returns false for a form already
                // cleaned.
                if (xobj instanceof PDFormXObject form && visited.add(form.getCOSObject())) {
                    form.getCOSObject().removeItem(COSName.PIECE_INFO);
                    removePieceInfoFromForms(form.getResources(), visited);
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "PieceInfo removal failed for form " + name.getName(), e);
            }
        }
    }

    /**
     * Metadata stripping for a PDF/A document: the catalog's XMP stream and the Info entries that
     * PDF/A keeps in step with it stay; other Info entries and the {@code /Metadata} of every
     * other object (pages, images, forms, fonts...) are removed.
     *
     * @param doc the document to clean
     */
    static void stripMetadataExceptPdfA(PDDocument doc) {
        try {
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
            // The trailer /Info is not reachable from the catalog, so the walk below leaves the
            // kept Info entries alone.
            COSDictionary info = doc.getDocument().getTrailer().getCOSDictionary(COSName.INFO);
            if (info != null) {
                // The keys are copied first because removing from the dictionary while iterating
                // its key set would fail.
                for (COSName key : new ArrayList<>(info.keySet())) {
                    if (!PDFA_INFO_KEYS.contains(key.getName())) {
                        info.removeItem(key);
                    }
                }
            }
            Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // An explicit stack instead of recursion keeps a deeply nested object graph from
            // exhausting the call stack.
            Deque<COSBase> stack = new ArrayDeque<>();
            seen.add(catalog);
            // The catalog is marked seen before the walk and only its values are pushed, so its
            // own /Metadata, the XMP stream, survives while every other reachable dictionary loses
            // its entry.
            for (COSBase value : catalog.getValues()) {
                stack.push(value);
            }
            while (!stack.isEmpty()) {
                COSBase node = stack.pop();
                // References are resolved before the seen check, so an object reached through
                // several references or through a cycle is handled once.
                if (node instanceof COSObject ref) {
                    node = ref.getObject();
                }
                // A reference that resolves to nothing yields null and is skipped.
                if (node == null || !seen.add(node)) {
                    continue;
                }
                // COSStream extends COSDictionary, so image, form and font-file streams also lose
                // their /Metadata here.
                if (node instanceof COSDictionary dict) {
                    dict.removeItem(COSName.METADATA);
                    for (COSBase value : dict.getValues()) {
                        stack.push(value);
                    }
                } else if (node instanceof COSArray array) {
                    for (COSBase value : array) {
                        stack.push(value);
                    }
                }
            }
            LOG.fine("Stripped metadata except what PDF/A needs.");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Metadata stripping failed", e);
        }
    }
}
