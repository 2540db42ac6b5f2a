/*
 * Applies chosen document properties to a PDF, first to the info dictionary and then, if the
 * document already has one, to the XMP metadata stream. Setters only record values. Calling update
 * writes each recorded value into the info dictionary, and the XMP schemas are then rebuilt from
 * that dictionary, so the two stay in step. When the XMP step fails, the stream is removed rather
 * than left in disagreement with the info dictionary.
 */
package org.brarilio.tools.commons;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.type.AbstractField;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
import org.apache.xmpbox.xml.XmpSerializer;
import org.brarilio.tools.commons.misc.XmpBloatRepair;

public class PdfMetadataUpdater {
    /**
     * A null text field leaves its entry as it is, while an empty string clears it. Dates have no
     * clearing form.
     */
    private String title;
    private String author;
    private String subject;
    private String keywords;
    private String creator;
    private String producer;
    private Calendar creationDate;
    private Calendar modificationDate;

    /**
     * Blank input gives null. A value with an offset, such as a trailing +02:00, keeps that
     * offset. A value without an offset is read as UTC. A date-only value with no time fails both
     * parses and throws IllegalArgumentException.
     */
    public static Calendar parseIsoDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String s = value.trim();
        try {
            return GregorianCalendar.from(OffsetDateTime.parse(s).toZonedDateTime());
        } catch (DateTimeParseException e) {
            try {
                return GregorianCalendar.from(LocalDateTime.parse(s).atZone(ZoneOffset.UTC));
            } catch (DateTimeParseException e2) {
                throw new IllegalArgumentException("Invalid date: " + s);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setCreationDate(Calendar creationDate) {
        this.creationDate = creationDate;
    }

    public void setModificationDate(Calendar modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void update(File input, File output) throws IOException {
        try (PDDocument document = Loader.loadPDF(input)) {
            // Encryption is dropped when the output is saved. try-with-resources closes the loaded
            // document even if update or save throws.
            document.setAllSecurityToBeRemoved(true);
            update(document);
            document.save(output);
        }
    }

    /**
     * Called when the XMP metadata stream cannot be updated. The info dictionary has
     * already been written at this point. Afterwards the stream is removed so it does
     * not contradict the updated info dictionary.
     *
     * <p>The default implementation prints the stack trace.</p>
     */
    protected void handleXmpUpdateError(Exception e) {
        e.printStackTrace();
    }

    public void update(PDDocument doc) {
        // Info Dictionary
        PDDocumentInformation info = doc.getDocumentInformation();
        // A document without an info dictionary gets a new, empty one before any values are
        // written.
        if (info == null) {
            info = new PDDocumentInformation();
            doc.setDocumentInformation(info);
        }
        if (title != null) {
            // An empty string turns into null here, which removes the entry.
            info.setTitle(emptyToNull(title));
        }
        if (author != null) {
            info.setAuthor(emptyToNull(author));
        }
        if (subject != null) {
            info.setSubject(emptyToNull(subject));
        }
        if (keywords != null) {
            info.setKeywords(emptyToNull(keywords));
        }
        if (creator != null) {
            info.setCreator(emptyToNull(creator));
        }
        if (producer != null) {
            info.setProducer(emptyToNull(producer));
        }
        // Dates are only written when set, so this class cannot remove an existing date.
        if (creationDate != null) {
            info.setCreationDate(creationDate);
        }
        if (modificationDate != null) {
            info.setModificationDate(modificationDate);
        }

        // XMP stream
        try {
            // The XMP is filled from the info dictionary as it now stands, so it also mirrors
            // entries this updater did not change.
            updateXmp(doc, info);
        } catch (Exception e) {
            handleXmpUpdateError(e);
            // remove the stream, otherwise it is still the old version which won't match
            // the new info dictionary values
            doc.getDocumentCatalog().setMetadata(null);
        }
    }

    private void updateXmp(PDDocument document, PDDocumentInformation info)
            throws XmpParsingException, IOException, TransformerException {
        PDMetadata metadataStream = document.getDocumentCatalog().getMetadata();
        if (metadataStream == null) {
            // do not add an XMP stream if there wasn't one before
            return;
        }
        // Runs on the document before the packet is parsed.
        XmpBloatRepair.repair(document);

        DomXmpParser parser = new DomXmpParser();
        // Lenient parsing lets packets that break the schema rules still load.
        parser.setStrictParsing(false);
        XMPMetadata metadata = parser.parse(metadataStream.exportXMPMetadata());

        // Adobe PDF schema
        AdobePDFSchema pdfSchema = metadata.getAdobePDFSchema();
        // Each schema is updated only if the packet already contains it; missing schemas are not
        // created.
        if (pdfSchema != null) {
            setOrRemove(pdfSchema, "Keywords", info.getKeywords(), pdfSchema::setKeywords);
            setOrRemove(pdfSchema, "Producer", info.getProducer(), pdfSchema::setProducer);
        }

        // XMP basic schema
        XMPBasicSchema basicSchema = metadata.getXMPBasicSchema();
        if (basicSchema != null) {
            setOrRemove(basicSchema, "ModifyDate", info.getModificationDate(), basicSchema::setModifyDate);
            setOrRemove(basicSchema, "CreateDate", info.getCreationDate(), basicSchema::setCreateDate);
            setOrRemove(basicSchema, "CreatorTool", info.getCreator(), basicSchema::setCreatorTool);
            // The metadata date is reset to the current time on every update, even when nothing
            // else changed.
            basicSchema.setMetadataDate(new GregorianCalendar());
        }

        // Dublin Core schema
        DublinCoreSchema dcSchema = metadata.getDublinCoreSchema();
        if (dcSchema != null) {
            setOrRemove(dcSchema, "title", info.getTitle(), dcSchema::setTitle);
            setOrRemove(dcSchema, "description", info.getSubject(), dcSchema::setDescription);

            // creator
            List<String> creators = dcSchema.getCreators();
            if (creators != null) {
                for (String creator : creators) {
                    dcSchema.removeCreator(creator);
                }
            }
            if (info.getAuthor() != null) {
                dcSchema.addCreator(info.getAuthor());
            }
        }

        XmpSerializer serializer = new XmpSerializer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The true flag asks the serializer to include the xpacket wrapper around the serialized
        // metadata.
        serializer.serialize(metadata, baos, true);
        // The serialized bytes replace the stream's content in place.
        metadataStream.importXMPMetadata(baos.toByteArray());
    }

    /**
     * Only the exact empty string becomes null; whitespace-only values are written as they are.
     */
    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    /**
     * Sets the XMP property to {@code value}, or removes any existing one if {@code value}
     * is null.
     */
    private static <T> void setOrRemove(XMPSchema schema, String name, T value,
                                        Consumer<T> setter) {
        // A null value removes the named property, if it exists, so a cleared info entry does not
        // survive in XMP.
        if (value != null) {
            setter.accept(value);
            return;
        }
        AbstractField field = schema.getProperty(name);
        if (field != null) {
            schema.removeProperty(field);
        }
    }
}
