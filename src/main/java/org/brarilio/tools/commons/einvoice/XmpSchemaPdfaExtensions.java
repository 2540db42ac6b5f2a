package org.brarilio.tools.commons.einvoice;

import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAExtensionSchema;
import org.apache.xmpbox.type.ArrayProperty;
import org.apache.xmpbox.type.Cardinality;
import org.apache.xmpbox.type.PDFAPropertyType;
import org.apache.xmpbox.type.PDFASchemaType;
import org.apache.xmpbox.type.StructuredType;

/**
 * The PDF/A extension schema block ({@code pdfaExtension:schemas}) that declares the properties of
 * {@link ZugferdXmpSchema}, so that PDF/A validators know them.
 */
@StructuredType(preferedPrefix = "pdfaExtension", namespace = "http://www.aiim.org/pdfa/ns/extension/")
public class XmpSchemaPdfaExtensions extends PDFAExtensionSchema {

  private static final String[][] PROPERTIES = {
      {"DocumentFileName", "The name of the embedded XML document"},
      {"DocumentType", "The type of the hybrid document in capital letters, e.g. INVOICE or ORDER"},
      {"Version", "The actual version of the standard applying to the embedded XML document"},
      {"ConformanceLevel", "The conformance level of the embedded XML document"}};

  /**
   * @param embedder       gives the namespace and prefix of the invoice schema
   * @param attachHeaders  whether the invoice schema is declared; without it the block stays empty
   */
  public XmpSchemaPdfaExtensions(InvoiceXmlEmbedder embedder, XMPMetadata metadata, Profile profile,
      boolean attachHeaders) {
    super(metadata);
    setAboutAsSimple("");
    ArrayProperty schemas = createArrayProperty(SCHEMAS, Cardinality.Bag);
    if (attachHeaders) {
      PDFASchemaType schema = new PDFASchemaType(metadata);
      schema.addProperty(schema.createTextType(PDFASchemaType.SCHEMA, "Factur-X PDFA Extension Schema"));
      schema.addProperty(schema.createTextType(PDFASchemaType.NAMESPACE_URI, embedder.getNamespaceForProfile(profile)));
      schema.addProperty(schema.createTextType(PDFASchemaType.PREFIX, embedder.getPrefixForProfile(profile)));
      ArrayProperty properties = schema.createArrayProperty(PDFASchemaType.PROPERTY, Cardinality.Seq);
      for (String[] p : PROPERTIES) {
        PDFAPropertyType property = new PDFAPropertyType(metadata);
        property.addProperty(property.createTextType(PDFAPropertyType.NAME, p[0]));
        property.addProperty(property.createTextType(PDFAPropertyType.VALUETYPE, "Text"));
        property.addProperty(property.createTextType(PDFAPropertyType.CATEGORY, "external"));
        property.addProperty(property.createTextType(PDFAPropertyType.DESCRIPTION, p[1]));
        properties.addProperty(property);
      }
      schema.addProperty(properties);
      schemas.addProperty(schema);
    }
    addProperty(schemas);
  }
}
