package org.brarilio.tools.commons.pdfdistiller;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.type.AbstractField;
import org.apache.xmpbox.type.BadFieldValueException;

/**
 * Synchronisation of the document metadata from the Document Information Dictionary into XMP.
 * <p>
 * Non-empty values of the Document Information Dictionary override differing XMP values;
 * optionally the XMP entries derived from it are removed first.
 */
final class XmpDocInfo {

    private XmpDocInfo() {
    }

    /**
     * Aligns the XMP with the Document Information Dictionary.
     *
     * @param clearDocInfo true when the Document Information Dictionary was removed/emptied:
     *                     the corresponding XMP entries are then removed first;
     *                     otherwise they are only overwritten by non-empty values
     */
    static void sync(XMPMetadata xmp, PDDocumentInformation info, boolean clearDocInfo) throws BadFieldValueException {
        // Each schema is created if absent so the copies below always have a target.
        DublinCoreSchema dc = xmp.getDublinCoreSchema();
        if (dc == null) {
            dc = xmp.createAndAddDublinCoreSchema();
        }
        AdobePDFSchema adobe = xmp.getAdobePDFSchema();
        if (adobe == null) {
            adobe = xmp.createAndAddAdobePDFSchema();
        }
        XMPBasicSchema basic = xmp.getXMPBasicSchema();
        if (basic == null) {
            basic = xmp.createAndAddXMPBasicSchema();
        }
        // xmp:MetadataDate is only restamped if it already existed.
        boolean hadMetadataDate = basic.getMetadataDateProperty() != null;

        if (clearDocInfo) {
            // Remove everything that corresponds to a Document Information Dictionary entry.
            remove(dc, dc.getTitleProperty(), dc.getCreatorsProperty(), dc.getDescriptionProperty(), dc.getSubjectsProperty());
            remove(adobe, adobe.getKeywordsProperty(), adobe.getProducerProperty());
            remove(basic, basic.getCreatorToolProperty(), basic.getCreateDateProperty(), basic.getModifyDateProperty(), basic.getMetadataDateProperty());
        }
        if (info == null) {
            return; // nothing to copy; xmp:MetadataDate is not restamped either.
        }

        // Document Information Dictionary -> XMP: non-empty values override what is there.
        if (differs(info.getTitle(), dc.getTitle())) {
            dc.setTitle(info.getTitle());
        }
        String author = info.getAuthor();
        List<String> creators = dc.getCreators();
        // Only a single-creator list is overwritten by a different author; a list with several
        // creators is kept when it is non-empty.
        if (notEmpty(author) && (creators == null || creators.isEmpty()
                || creators.size() == 1 && !author.equals(creators.get(0)))) {
            // Removal before adding, because addCreator appends to the list instead of replacing
            // it.
            remove(dc, dc.getCreatorsProperty());
            dc.addCreator(author);
        }
        if (differs(info.getSubject(), dc.getDescription())) {
            dc.setDescription(info.getSubject());
        }
        if (differs(info.getKeywords(), adobe.getKeywords())) {
            adobe.setKeywords(info.getKeywords());
        }
        if (differs(info.getCreator(), basic.getCreatorTool())) {
            basic.setCreatorTool(info.getCreator());
        }
        if (differs(info.getProducer(), adobe.getProducer())) {
            adobe.setProducer(info.getProducer());
        }

        // Dates: CreateDate/ModifyDate are only replaced when the Document Information Dictionary
        // date is present and denotes a different instant.
        boolean datesChanged = false;
        Calendar created = info.getCreationDate();
        // Compared as instants, so the same time written with different time zones counts as
        // unchanged.
        if (created != null && !sameInstant(created, basic.getCreateDate())) {
            // The old property is removed before setting so only one CreateDate remains.
            remove(basic, basic.getCreateDateProperty());
            basic.setCreateDate(created);
            datesChanged = true;
        }
        Calendar modified = info.getModificationDate();
        if (modified != null && !sameInstant(modified, basic.getModifyDate())) {
            remove(basic, basic.getModifyDateProperty());
            basic.setModifyDate(modified);
            datesChanged = true;
        }
        // Restamp xmp:MetadataDate only if it existed before, and only after clearing or a date
        // change; otherwise untouched metadata gets no new timestamp.
        if (hadMetadataDate && (clearDocInfo || datesChanged)) {
            remove(basic, basic.getMetadataDateProperty());
            basic.setMetadataDate(new GregorianCalendar());
        }
    }

    private static void remove(XMPSchema schema, AbstractField... fields) {
        for (AbstractField f : fields) {
            if (f != null) {
                schema.removeProperty(f);
            }
        }
    }

    private static boolean sameInstant(Calendar a, Calendar b) {
        // A missing XMP date is never the same instant, so a present info date is always written
        // then.
        return b != null && a.getTimeInMillis() == b.getTimeInMillis();
    }

    private static boolean differs(String infoValue, String xmpValue) {
        // An empty or null info value never overwrites or removes an XMP value.
        return notEmpty(infoValue) && !infoValue.equals(xmpValue);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
