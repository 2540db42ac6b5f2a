/*
 * Contract for turning an Invoice into XML text under a chosen Profile, including how additional
 * files get embedded.
 */
package org.brarilio.tools.commons.zugferd;

public interface InvoiceXmlGenerator {

    String getXml();

    void setProfile(Profile profile);

    Profile getProfile();

    void setInvoice(Invoice invoice);

    Invoice getInvoice();

    FileEmbedMode getAdditionalFileEmbedMode();

    void setAdditionalFileEmbedMode(FileEmbedMode mode);

    FileEmbedMode determineApplicableFileEmbedMode();

}
