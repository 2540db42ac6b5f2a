/*
 * Keeps the catalog's XMP stream of a merged document in line with its Info values. After each
 * append, appended compares the source's self-declared PDF/A part and conformance with those of
 * the first source, then writes a fresh stream from build. The claim state lives in the instance
 * across calls, so one instance must see every append of one merge, in order. Once a source lacks
 * the identification or differs from the first, pdfa stays false for every later append.
 */
package org.brarilio.tools.commons.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Rebuilds the metadata stream of a merged document after each append
 * from the Info values. A PDF/A identification is written only when
 * all sources declare the same one and the joined document stays
 * conform according to {@link PdfaClaim#joinedStaysConform}.
 */
public class MergedXmp {

    /**
     * Read anew on every rebuild, so changes made to it between appends show up in the next
     * stream.
     */
    private final PDDocumentInformation info;

    /**
     * Part of the first source, kept as text; stays null when the first source declares none.
     */
    private String part;

    private String conformance;

    /**
     * Set to false when a source lacks or differs from the first identification, and never set
     * back.
     */
    private boolean pdfa = true;

    /**
     * Appends seen so far; zero marks the first call.
     */
    private int sources;

    public MergedXmp( final PDDocumentInformation info ) {

        this.info = info;
    }

    /**
     * Records the identification of a source and rebuilds the stream of
     * the destination.
     */
    public void appended( final PDDocument destination, final PDDocument source ) throws IOException {

        final String[] id = MergedXmp.pdfaId( source );
        // The post-increment lets the first source set the reference identification, while later
        // ones only compare with it. Example: a first 2/B and a second 2/b match, since
        // conformance ignores case, but 3/B ends the claim.
        if ( this.sources++ == 0 ) {

            if ( id == null ) {

                this.pdfa = false;
            }
            else {

                this.part = id[ 0 ];
                this.conformance = id[ 1 ];
            }

        } else if ( id == null || ! id[ 0 ].equals( this.part ) || ! id[ 1 ].equalsIgnoreCase( this.conformance ) ) {

            // sources differ, no common claim to offer
            this.pdfa = false;
        }

        // The claim is written only while all sources agree and PdfaClaim accepts the joined
        // document for this part; otherwise the stream carries no identification.
        final boolean keep = this.pdfa && PdfaClaim.joinedStaysConform( destination, this.part );

        // A new stream replaces the catalog's metadata on every append instead of the old one
        // being edited.
        final PDMetadata metadata = new PDMetadata( destination );
        metadata.importXMPMetadata( MergedXmp.build( this.info, keep ? this.part : null, keep ? this.conformance : null ) );
        destination.getDocumentCatalog().setMetadata( metadata );
    }

    /**
     * Serializes XMP built from the Info dictionary, with a PDF/A
     * identification when a part is given.
     */
    public static byte[] build( final PDDocumentInformation info, final String part, final String conformance )
        throws IOException
    {

        final XMPMetadata xmp = XMPMetadata.createXMPMetadata();

        final DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
        dc.setFormat( "application/pdf" );
        if ( MergedXmp.notBlank( info.getTitle() ) ) {

            dc.setTitle( info.getTitle() );
        }

        if ( MergedXmp.notBlank( info.getAuthor() ) ) {

            dc.addCreator( info.getAuthor() );
        }

        if ( MergedXmp.notBlank( info.getSubject() ) ) {

            dc.addDescription( null, info.getSubject() );
        }

        final AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
        if ( MergedXmp.notBlank( info.getProducer() ) ) {

            pdf.setProducer( info.getProducer() );
        }

        if ( MergedXmp.notBlank( info.getKeywords() ) ) {

            pdf.setKeywords( info.getKeywords() );
        }

        final XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
        if ( MergedXmp.notBlank( info.getCreator() ) ) {

            basic.setCreatorTool( info.getCreator() );
        }

        // the creation date falls back to now, the modification date to
        // the creation date
        final Calendar created = info.getCreationDate() != null ? info.getCreationDate() : new GregorianCalendar();
        basic.setCreateDate( created );
        basic.setModifyDate( info.getModificationDate() != null ? info.getModificationDate() : created );
        basic.setMetadataDate( new GregorianCalendar() );

        if ( part != null ) {

            final PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
            // A part that is no number makes Integer.valueOf throw; the schema is then removed, so
            // the stream goes out without a half-filled identification.
            try {

                id.setPart( Integer.valueOf( part ) );
                id.setConformance( conformance );

            } catch ( final Exception e ) {

                xmp.removeSchema( id );
            }
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {

            new XmpSerializer().serialize( xmp, out, true );

        } catch ( final Exception e ) {

            // Any serializer failure reaches callers of appended as this single IOException.
            throw new IOException( "XMP not written", e );
        }

        return out.toByteArray();
    }

    /**
     * {@code [part, conformance]} from the stream of the document, or
     * {@code null} without self-declaration.
     */
    static String[] pdfaId( final PDDocument doc ) {

        try {

            final PDMetadata metadata = doc.getDocumentCatalog().getMetadata();
            if ( metadata == null ) {

                return null;
            }

            final XMPMetadata xmp;
            try ( final InputStream in = metadata.exportXMPMetadata() ) {

                final DomXmpParser parser = new DomXmpParser();
                // Lenient parsing lets streams with minor errors still yield their identification.
                parser.setStrictParsing( false );
                xmp = parser.parse( in );
            }

            final PDFAIdentificationSchema id = xmp.getPDFAIdentificationSchema();

            // The part becomes text here, so appended compares it as a string with the first
            // source's part.
            return id == null || id.getPart() == null || id.getConformance() == null ? null
                : new String[]{ "" + id.getPart(), id.getConformance() };

        } catch ( final Exception e ) {

            // Any failure to read or parse counts as no self-declaration, which ends the PDF/A
            // claim in appended.
            return null;
        }
    }

    /**
     * Null, empty and whitespace-only values count alike, so such Info values are left out of the
     * XMP.
     */
    private static boolean notBlank( final String s ) {

        return s != null && ! s.isBlank();
    }
}
