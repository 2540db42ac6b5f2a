package org.brarilio.tools.commons.einvoice;

import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.XMPSchema;

/**
 * The Factur-X/ZUGFeRD XMP schema that names the embedded invoice XML: its file name, document type, version and
 * conformance level (the profile).
 */
public class ZugferdXmpSchema extends XMPSchema {

  public ZugferdXmpSchema(XMPMetadata metadata, Profile profile, String namespace, String prefix, String filename) {
    super(metadata, namespace, prefix, "Factur-X PDFA Extension Schema");
    setAboutAsSimple("");
    setTextPropertyValue("DocumentFileName", filename);
    setTextPropertyValue("DocumentType", "INVOICE");
    setTextPropertyValue("Version", profile.getVersion());
    setTextPropertyValue("ConformanceLevel", profile.getXmpName());
  }
}
