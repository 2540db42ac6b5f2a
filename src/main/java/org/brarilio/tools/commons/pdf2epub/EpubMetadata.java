package org.brarilio.tools.commons.pdf2epub;

/**
 * The publication-level values: identifier, title, language, creator and the
 * modification stamp.
 */
final class EpubMetadata {

    String identifier;
    String title;
    /**
     * "und" is the BCP 47 tag for an undetermined language, used when none is set.
     */
    String language = "und";
    String creator;
    /** dcterms:modified value. */
    String modified;
}
