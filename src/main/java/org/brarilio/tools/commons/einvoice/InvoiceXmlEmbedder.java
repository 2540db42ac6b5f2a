/*
 * Embeds an invoice XML file into a PDFBox document as an associated attachment and rewrites the
 * document's XMP and document-information metadata as PDF/A-3. Every embed call first runs
 * prepareDocument, which acts once per instance: it parses the existing XMP, keeps descriptive
 * values, rewrites the standard schemas, swaps the invoice XMP schemas and writes the result into
 * a new metadata stream. The XML is then stored under a file name that depends on the profile.
 * Before that, other known invoice XML names are removed from the embedded-files tree and the
 * catalog AF array. attachFile flattens the name tree and replaces AF entries that have the same
 * name. Setters must be called before the first embed; save writes the document without
 * encryption.
 */
package org.brarilio.tools.commons.einvoice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAExtensionSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.type.AbstractField;
import org.apache.xmpbox.type.ArrayProperty;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.type.PDFASchemaType;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Works on one PDDocument and one Profile given at construction; the metadata fields below are
 * read once, when the document is first prepared, and the class never closes the document it was
 * given.
 */
public class InvoiceXmlEmbedder {
  /**
   * XMP namespaces of the invoice-XML (ZUGFeRD/Factur-X) schemas. Schemas in
   * any of these namespaces are removed from the XMP metadata before the
   * invoice schema for the current profile is added.
   */
  private static final List<String> INVOICE_XMP_NAMESPACES = Arrays.asList(
      "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#",
      "urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#",
      "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#");

  /**
   * Null until prepareDocument unless set through setConformanceLevel; prepareDocument then takes
   * it from the declared pdfaid values or BASIC, so it is never null when
   * writePDFAIdentificationSchema reads its letter.
   */
  protected PdfaConformanceLevel conformanceLevel;

  /**
   * When true, each get*Schema method drops the existing XMP schema and creates an empty one, and
   * existing document-information values are replaced; when false, existing values stay and only
   * blank ones are filled.
   */
  protected boolean overwrite = true;
  /**
   * Makes prepareDocument run once per instance, so a second embed on the same object does not
   * rebuild the metadata, and setter calls made after the first embed no longer reach the XMP.
   */
  private boolean documentPrepared = false;
  /**
   * Chooses the attachment file name (profile-specific or the generic invoice.xml) and its
   * description, and decides whether addXMP adds the invoice XMP schemas at all.
   */
  private boolean attachZugferdHeaders = true;

  /**
   * The metadata stream that prepareDocument creates, assigns to the catalog and fills with the
   * serialized XMP at its end.
   */
  protected PDMetadata metadata;
  /**
   * The in-memory XMP model; prepareDocument parses it once and every write* method edits it
   * before it is serialized.
   */
  protected XMPMetadata xmp;
  /**
   * Default producer, creator and creator-tool values; creator is also the Dublin Core creator
   * when no author is known, and it decides whether a date is added there.
   */
  protected String producer = "PDF24";
  protected String creator = "PDF24";
  protected String creatorTool = "PDF24 Tools";
  /**
   * Blank author, subject and keywords, and a blank title, are filled in prepareDocument from the
   * document information and the existing XMP before they are written back.
   */
  protected String author;
  protected String title;
  protected String subject;
  protected String keywords;
  /**
   * Written to the catalog's /Lang only when non-empty; otherwise an existing /Lang is left alone.
   */
  protected String lang;

  private PDDocument doc;
  private Profile profile;

  /**
   * Only stores its arguments; the document stays unchanged until the first embed call.
   */
  public InvoiceXmlEmbedder(PDDocument doc, Profile profile) {
    this.doc = doc;
    this.profile = profile;
  }

  /**
   * Gives the same namespace for every profile; it is the first entry of INVOICE_XMP_NAMESPACES,
   * so removeInvoiceXmp drops a schema added here when the document is prepared again.
   */
  public String getNamespaceForProfile(Profile profile) {
    return "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#";
  }

  /**
   * Gives "fx" for every profile; addXMP passes it with the namespace above to the invoice XMP
   * schema.
   */
  public String getPrefixForProfile(Profile profile) {
    return "fx";
  }

  /**
   * With headers on, XRECHNUNG gives "xrechnung.xml" and any other profile "factur-x.xml"; with
   * headers off, every profile gives "invoice.xml". The name becomes the name-tree key, the AF
   * match key and the name given to the XMP schema.
   */
  public String getFilenameForProfile(Profile profile) {
    if (!this.attachZugferdHeaders) {
      return "invoice.xml";
    }
    if (profile == Profile.XRECHNUNG) {
      return "xrechnung.xml";
    }
    return "factur-x.xml";
  }

  /**
   * Preparation runs first so the metadata is ready. The generator gets the invoice and profile
   * before getXml, and the XML is encoded as UTF-8 before it is stored.
   */
  public void embed(Invoice invoice, XmlInvoiceExporter xmlGenerator) throws IOException {
    prepareDocument();

    xmlGenerator.setInvoice(invoice);
    xmlGenerator.setProfile(profile);
    String filename = getFilenameForProfile(this.profile);
    // getBytes with a charset name may throw UnsupportedEncodingException, which is an IOException
    // and so passes through the declared throws clause.
    byte[] xmlData = xmlGenerator.getXml().getBytes("UTF-8");

    // Must run before attachFile. Example: a document already holds factur-x.xml and the profile
    // is XRECHNUNG; this removes factur-x.xml, then attachFile adds xrechnung.xml. An entry with
    // the kept name is replaced by attachFile itself.
    removeOtherInvoiceXml(filename);
    DocumentReference xmlDocRef = new DocumentReference();
    // attachFile writes this as the AFRelationship name of the file specification; without it the
    // relationship would default to Supplement.
    xmlDocRef.setRelationship("Alternative");
    xmlDocRef.setDescription(this.attachZugferdHeaders
        ? "Invoice metadata conforming to ZUGFeRD standard"
        : "Invoice data in XML format");
    BinaryObject binObj = new BinaryObject();
    binObj.setFilename(filename);
    binObj.setContentType("text/xml");
    binObj.setData(xmlData);
    xmlDocRef.setBinaryObject(binObj);
    attachFile(this.doc, xmlDocRef);

    // support document attachments at PDF level
    FileEmbedMode fileEmbedMode = invoice.getOutputOptions().getApplicableAttachmentsEmbedMode();
    // Invoice attachments go into the PDF only for the PDF and BOTH modes; in any other mode only
    // the invoice XML is embedded.
    if (fileEmbedMode.isOneOf(FileEmbedMode.PDF, FileEmbedMode.BOTH)) {
      attachFiles(invoice.getAttachments());
    }
  }

  /**
   * Reads the whole file into memory and embeds the bytes as they are, without parsing or checking
   * them.
   */
  public void embed(File xmlFile) throws IOException {
    embed(FileUtils.readFileToByteArray(xmlFile));
  }

  /**
   * Same steps as the invoice overload, but the caller supplies the XML bytes and no further
   * attachments are added.
   */
  public void embed(byte[] xmlData) throws IOException {
    prepareDocument();

    BinaryObject xmlBinObj = new BinaryObject();
    xmlBinObj.setFilename(getFilenameForProfile(this.profile));
    removeOtherInvoiceXml(xmlBinObj.getFilename());
    xmlBinObj.setContentType("text/xml");
    xmlBinObj.setData(xmlData);
    DocumentReference attachment = new DocumentReference();
    attachment.setBinaryObject(xmlBinObj);
    attachment.setRelationship("Alternative");
    attachment.setDescription(this.attachZugferdHeaders
        ? "Invoice metadata conforming to ZUGFeRD standard"
        : "Invoice data in XML format");
    attachFile(this.doc, attachment);
  }

  // Invoice-XML file names that are replaced when another invoice XML is
  // embedded. The generic "invoice.xml" is deliberately not among them.
  static final String[] INVOICE_XML_NAMES = {"factur-x.xml", "xrechnung.xml", "zugferd-invoice.xml"};

  /**
   * True only for a non-null name that appears in INVOICE_XML_NAMES and differs from keep,
   * ignoring case. Example with keep "xrechnung.xml": "FACTUR-X.XML" gives true, "Xrechnung.xml"
   * false and "invoice.xml" false.
   */
  private static boolean isOtherInvoiceXmlName(String name, String keep) {
    if (name == null || name.equalsIgnoreCase(keep)) {
      return false;
    }
    for (String n : INVOICE_XML_NAMES) {
      if (n.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  // Removes previously embedded invoice XML files with one of the other
  // {@link #INVOICE_XML_NAMES} from the embedded files tree and the AF array.
  private void removeOtherInvoiceXml(String keep) throws IOException {
    PDDocumentNameDictionary names = new PDDocumentNameDictionary(this.doc.getDocumentCatalog());
    PDEmbeddedFilesNameTreeNode efTree = names.getEmbeddedFiles();
    if (efTree != null) {
      Map<String, PDComplexFileSpecification> all = new HashMap<>();
      // Gathers the entries of the whole tree, including kid nodes, into one map so nothing nested
      // is missed.
      collectNames(efTree, all, 0);
      // removeIf on the key set also removes the map entries. The tree is only rewritten, as one
      // flat leaf, when something was removed; otherwise its structure stays as it was.
      if (all.keySet().removeIf(n -> isOtherInvoiceXmlName(n, keep))) {
        efTree.setKids(null);
        efTree.setNames(all);
        names.setEmbeddedFiles(efTree);
        this.doc.getDocumentCatalog().setNames(names);
      }
    }
    // getDictionaryObject resolves an indirect reference, so an AF array stored as a separate
    // object is handled here as well.
    COSBase af = this.doc.getDocumentCatalog().getCOSObject()
        .getDictionaryObject(COSName.getPDFName("AF"));
    if (af instanceof COSArray afArray) {
      // Walks backwards so that removing an element does not shift the indexes that have not been
      // visited yet.
      for (int i = afArray.size() - 1; i >= 0; i--) {
        if (afArray.getObject(i) instanceof COSDictionary) {
          COSDictionary fs = (COSDictionary) afArray.getObject(i);
          // The file name is read from UF and falls back to F when UF is missing.
          if (isOtherInvoiceXmlName(fs.getString(COSName.UF, fs.getString(COSName.F)), keep)) {
            afArray.remove(i);
          }
        }
      }
    }
  }

  public void save(String outfile) throws IOException {
    save(new File(outfile));
  }

  public void save(File outfile) throws IOException {
    // Marks the document so it is saved without encryption; the stream variant below does the
    // same.
    this.doc.setAllSecurityToBeRemoved(true);
    this.doc.save(outfile);
  }

  public void save(OutputStream output) throws IOException {
    this.doc.setAllSecurityToBeRemoved(true);
    this.doc.save(output);
  }

  /**
   * Builds a file specification with the data embedded, adds it to the embedded-files name tree
   * and to the catalog AF array. A null or empty relationship becomes Supplement, and a reference
   * without a binary object fails with an IOException before anything is changed.
   */
  protected void attachFile(PDDocument doc, DocumentReference file) throws IOException {
    String relationship = file.getRelationship();
    if (relationship == null || relationship.isEmpty()) {
      relationship = "Supplement";
    }
    BinaryObject binObj = file.getBinaryObject();
    if (binObj == null) {
      throw new IOException("DocumentReference has no binary object");
    }

    // file specification
    PDComplexFileSpecification fs = new PDComplexFileSpecification();
    // The name is written both as F and as UF so readers that use either key see the same file
    // name.
    fs.setFile(binObj.getFilename());
    COSDictionary dict = fs.getCOSObject();
    dict.setName("AFRelationship", relationship);
    dict.setString("UF", binObj.getFilename());
    dict.setString("Desc", file.getDescription());

    // file data
    byte[] data = binObj.getOrReadData();
    // Missing data is embedded as an empty stream with size 0 instead of failing.
    if (data == null) {
      data = new byte[0];
    }
    PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(data));
    ef.setSubtype(binObj.getOrProbeContentType());
    ef.setSize(data.length);
    // Creation and modification dates are both set to the current time at embedding.
    ef.setCreationDate(new GregorianCalendar());
    ef.setModDate(new GregorianCalendar());
    fs.setEmbeddedFile(ef);
    dict = fs.getCOSObject();
    // setEmbeddedFile stores the stream under F in the EF dictionary; putting the same item under
    // UF makes both keys refer to that one stream.
    COSDictionary efDict = (COSDictionary)dict.getDictionaryObject(COSName.EF);
    COSBase fileItem = efDict.getItem(COSName.F);
    efDict.setItem(COSName.UF, fileItem);

    // Set the names tree, rebuilt as a single flat names map without kids.
    PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
    PDEmbeddedFilesNameTreeNode efTree = names.getEmbeddedFiles();
    if (efTree == null) {
      efTree = new PDEmbeddedFilesNameTreeNode();
    }
    Map<String, PDComplexFileSpecification> namesMap = new HashMap<>();
    // Walk the full existing tree - {@code getNames()} alone only yields one
    // level, so names in kid nodes would be lost when the flattened map is
    // written back below.
    collectNames(efTree, namesMap, 0);
    // Put after collecting, so an older entry with the same file name is replaced and the tree
    // holds one specification per name.
    namesMap.put(binObj.getFilename(), fs);
    // Clearing the kids turns the root into a leaf; every collected entry now lives in its names
    // map.
    efTree.setKids(null);
    efTree.setNames(namesMap);
    names.setEmbeddedFiles(efTree);
    doc.getDocumentCatalog().setNames(names);

    // also add the file specification to the catalog's AF ("Associated Files")
    // array. A previous entry with the same file name is replaced, so the AF
    // holds one entry per embedded file name.
    COSBase afEntry = doc.getDocumentCatalog().getCOSObject().getItem("AF");
    // The resolved array is used for the duplicate check in both storage forms.
    COSBase afArray = (afEntry instanceof COSObject) ? ((COSObject)afEntry).getObject() : afEntry;
    if (afArray instanceof COSArray) {
      COSArray afArrayPresent = (COSArray)afArray;
      // Backwards so removals do not skip elements; unlike isOtherInvoiceXmlName the match is
      // exact and case-sensitive. Example: AF [a.pdf, factur-x.xml] while attaching factur-x.xml
      // removes index 1, and the new specification is appended below.
      for (int i = afArrayPresent.size() - 1; i >= 0; i--) {
        if (afArrayPresent.getObject(i) instanceof COSDictionary &&
            binObj.getFilename().equals(((COSDictionary)afArrayPresent.getObject(i))
                .getString(COSName.UF, ((COSDictionary)afArrayPresent.getObject(i)).getString(COSName.F)))) {
          afArrayPresent.remove(i);
        }
      }
    }
    // No AF entry yet: a new direct array with just this specification is created.
    if (afEntry == null) {
      COSArray newArray = new COSArray();
      newArray.add(fs);
      doc.getDocumentCatalog().getCOSObject().setItem("AF", newArray);
    } else if (afEntry instanceof COSArray) {
      ((COSArray)afEntry).add(fs);
      doc.getDocumentCatalog().getCOSObject().setItem("AF", ((COSArray)afEntry));
    } else if (afEntry instanceof COSObject && ((COSObject)afEntry).getObject() instanceof COSArray) {
      COSArray existingArray = (COSArray)((COSObject)afEntry).getObject();
      existingArray.add(fs);
    } else {
      // Any other AF type fails here, after the name tree has already been updated.
      throw new IOException("Unexpected object type for PDFDocument/Catalog/COSDictionary/Item(AF)");
    }
  }

  // Depth-limited so that a self-referencing /Kids chain in corrupted input
  // cannot recurse endlessly.
  private static void collectNames(PDNameTreeNode<PDComplexFileSpecification> node, Map<String, PDComplexFileSpecification> into, int depth) throws IOException {
    // The root is depth 0, so up to 33 levels are read; a null node is ignored.
    if (node == null || depth > 32) {
      return;
    }
    Map<String, PDComplexFileSpecification> names = node.getNames();
    if (names != null) {
      // putAll lets a later node overwrite an earlier entry with the same key, so duplicates end
      // up with the last one visited.
      into.putAll(names);
    }
    List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
    if (kids != null) {
      for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
        collectNames(kid, into, depth + 1);
      }
    }
  }

  /**
   * A null or empty array does nothing; AttachmentFiles.complete is called on the array before the
   * loop, and references without a binary object or without content are skipped.
   */
  public void attachFiles(DocumentReference[] files) throws IOException {
    if (files != null && files.length > 0) {
      AttachmentFiles.complete(files);
      for (DocumentReference file : files) {
        if (file.hasBinaryObject() && file.getBinaryObject().hasContent()) {
          attachFile(this.doc, file);
        }
      }
    }
  }

  /**
   * Like the other setters, this only has an effect when called before the first embed, because
   * prepareDocument reads the fields once.
   */
  public void setConformanceLevel(PdfaConformanceLevel newLevel) {
    this.conformanceLevel = newLevel;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public void setCreatorTool(String creatorTool) {
    this.creatorTool = creatorTool;
  }

  public void setProducer(String producer) {
    this.producer = producer;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  /**
   * Changes the file name and description of later embeds at once, but affects the XMP only if the
   * document has not been prepared yet.
   */
  protected void setAttachZUGFeRDHeaders(boolean attachHeaders) {
    this.attachZugferdHeaders = attachHeaders;
  }

  /**
   * The old invoice schemas are removed first so they are never kept beside the new ones; with
   * headers off they are only removed and none are added.
   */
  protected void addXMP(XMPMetadata metadata) {
    // at first remove existing invoice XMP
    removeInvoiceXmp(metadata);

    // the PDF/A header schemas for the embedded invoice XML (ZUGFeRD/Factur-X)
    if (this.attachZugferdHeaders) {
      metadata.addSchema(new ZugferdXmpSchema(metadata, profile,
              getNamespaceForProfile(profile), getPrefixForProfile(profile),
              getFilenameForProfile(profile)));
      metadata.addSchema(new XmpSchemaPdfaExtensions(this, metadata, this.profile, true));
    }
  }

  /**
   * Removes every invoice-XML XMP schema: schemas declaring one of the
   * {@link #INVOICE_XMP_NAMESPACES}, and {@code pdfaExtension:schemas}
   * blocks that exclusively declare such namespaces.
   */
  protected void removeInvoiceXmp(XMPMetadata metadata) {
    // Iterates over a copy because removeSchema changes the list of schemas while the loop is
    // running.
    for (XMPSchema schema : new ArrayList<>(metadata.getAllSchemas())) {
      if (INVOICE_XMP_NAMESPACES.contains(schema.getNamespace())
          || (schema instanceof PDFAExtensionSchema
              && declaresOnlyInvoiceSchemas((PDFAExtensionSchema) schema))) {
        metadata.removeSchema(schema);
      }
    }
  }

  /**
   * A block without a schemas property counts as invoice-only and is removed; a block that also
   * declares, for example, a PDF/UA namespace gives false and is kept.
   */
  private static boolean declaresOnlyInvoiceSchemas(PDFAExtensionSchema extension) {
    if (extension.getSchemasProperty() == null) {
      return true;
    }
    for (AbstractField field : extension.getSchemasProperty().getAllProperties()) {
      if (!(field instanceof PDFASchemaType)
          || !INVOICE_XMP_NAMESPACES.contains(((PDFASchemaType) field).getNamespaceURI())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only Type0 fonts with a CIDFontType2 descendant in each page's resources are changed; a font
   * that fails to load has its stack trace printed and the loop goes on with the next font.
   */
  private void removeCidSet(PDDocumentCatalog catalog, PDDocument doc) {
      COSName CIDSET = COSName.getPDFName("CIDSet");
      for (Object item : doc.getPages()) {
          if (item instanceof PDPage page) {
            PDResources res = page.getResources();
            if (res == null) continue;

            for (COSName fontName : res.getFontNames()) {
                try {
                    PDFont pdFont = res.getFont(fontName);
                    if (pdFont instanceof PDType0Font typedFont) {
                        if (typedFont.getDescendantFont() instanceof PDCIDFontType2) {
                            PDFontDescriptor fontDescriptor = pdFont.getFontDescriptor();
                            COSDictionary fontDictionary = fontDescriptor.getCOSObject();
                            fontDictionary.removeItem(CIDSET);
                        }
                    }
                } catch (IOException e) {
                    // Error while reading font
                    e.printStackTrace();
                }
            }
          }
      }
  }

  /**
   * The order matters: the XMP is parsed before the catalog metadata is replaced, the conformance
   * is read before the pdfaid schema is rewritten, and descriptive values are taken before
   * overwrite drops the schemas that hold them.
   */
  protected void prepareDocument() throws IOException {
    if (this.documentPrepared) {
      return;
    }
    PDDocumentCatalog cat = this.doc.getDocumentCatalog();

    // initialize XmpMetadata
    this.xmp = getXmpMetadata();
    // A level set through setConformanceLevel takes priority over the declared one.
    if (this.conformanceLevel == null) {
      this.conformanceLevel = getDeclaredConformance(this.xmp);
    }

    // Keep descriptive values that were explicitly provided or are already
    // present in the PDF.
    if (isEmpty(this.title) && !isEmpty(this.doc.getDocumentInformation().getTitle()) && !"Untitled".equalsIgnoreCase(this.doc.getDocumentInformation().getTitle())) {
      this.title = this.doc.getDocumentInformation().getTitle();
    }
    keepDescriptiveMetadata(this.xmp);

    // create and assign new metadata object which will contain the adapted XMP
    this.metadata = new PDMetadata(this.doc);
    cat.setMetadata(this.metadata);

    // remove CIDSet entries of CID TrueType fonts
    removeCidSet(cat, this.doc);

    // overwrite metadata fields
    writeAdobePDFSchema(this.xmp);
    writePDFAIdentificationSchema(this.xmp);
    writeDublinCoreSchema(this.xmp);
    writeXMLBasicSchema(this.xmp);

    // write Document Information schema
    writeDocumentInformation();

    // set "declared natural language" (ISO 32000-1:2008, 14.9.2)
    if (!isEmpty(this.lang)) {
      cat.setLanguage(this.lang);
    }

    // remove false "Marked" entries in the MarkInfo dictionary
    removeFalseMarkInfo();

    // add the XMP extensions for ZUGFeRD
    addXMP(this.xmp);

    // A serialization failure becomes unchecked, and documentPrepared stays false, so a later call
    // runs the whole preparation again.
    try {
      // write XMP to PDF
      this.metadata.importXMPMetadata(serializeXmpMetadata(this.xmp));
    } catch (TransformerException e) {
      throw new RuntimeException("Could not import XmpMetadata", e);
    }

    this.documentPrepared = true;
  }

  /**
   * Fills blank title, author, subject and keywords fields from the document
   * information dictionary and the existing XMP metadata.
   */
  private void keepDescriptiveMetadata(XMPMetadata xmp) {
    // Priority per field: explicit value, then document information, then XMP. Example: author
    // unset, no info author, Dublin Core creators ["A", "B"] gives "A, B", unless that string
    // equals the creator value.
    PDDocumentInformation info = this.doc.getDocumentInformation();
    DublinCoreSchema dc = xmp.getDublinCoreSchema();
    AdobePDFSchema pdf = xmp.getAdobePDFSchema();
    String dcTitle = null;
    String dcCreators = null;
    String dcDescription = null;
    if (dc != null) {
      try {
        dcTitle = dc.getTitle();
        List<String> creators = dc.getCreators();
        dcCreators = (creators == null || creators.isEmpty()) ? null : String.join(", ", creators);
        dcDescription = dc.getDescription();
      } catch (BadFieldValueException ignored) {
        // malformed descriptive metadata is ignored
      }
    }
    if (isEmpty(this.title) && !isEmpty(dcTitle) && !"Untitled".equalsIgnoreCase(dcTitle)) {
      this.title = dcTitle;
    }
    if (isEmpty(this.author)) {
      this.author = info.getAuthor();
    }
    if (isEmpty(this.author) && !isEmpty(dcCreators) && !dcCreators.equals(this.creator)) {
      this.author = dcCreators;
    }
    if (isEmpty(this.subject)) {
      this.subject = info.getSubject();
    }
    if (isEmpty(this.subject)) {
      this.subject = dcDescription;
    }
    if (isEmpty(this.keywords)) {
      this.keywords = info.getKeywords();
    }
    if (isEmpty(this.keywords) && pdf != null) {
      this.keywords = pdf.getKeywords();
    }
  }

  /**
   * extract XMP metadata
   *
   * @return the parsed XMP metadata of the catalog, or new empty metadata
   */
  protected XMPMetadata getXmpMetadata()
  {
    PDMetadata meta = this.doc.getDocumentCatalog().getMetadata();
    if (meta != null) {
      try
      {
        DomXmpParser xmpParser = new DomXmpParser();
        return xmpParser.parse(meta.toByteArray());
      } catch (XmpParsingException | IOException ignored) {
      }
    }

    return XMPMetadata.createXMPMetadata();
  }

  protected byte[] serializeXmpMetadata(XMPMetadata xmpMetadata) throws TransformerException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    XmpSerializer serializer = new XmpSerializer();
    // The third argument asks for an xpacket wrapper around the serialized XMP.
    serializer.serialize(xmpMetadata, buffer, true);
    return buffer.toByteArray();
  }

  /**
   * With overwrite the schema is new, so the producer is always written; keywords are written only
   * when non-empty.
   */
  protected void writeAdobePDFSchema(XMPMetadata xmp) {
    AdobePDFSchema pdf = getAdobePDFSchema(xmp);
    if (this.overwrite || isEmpty(pdf.getProducer())) {
      pdf.setProducer(this.producer);
    }
    if (!isEmpty(this.keywords)) {
      pdf.setKeywords(this.keywords);
    }
  }

  /**
   * get AdobePDF schema
   */
  protected AdobePDFSchema getAdobePDFSchema(XMPMetadata xmp) {
    // get the PDF schema, or create a new one
    AdobePDFSchema pdf = xmp.getAdobePDFSchema();
    if (pdf != null) {
      if (!this.overwrite) {
        return pdf;
      }
      xmp.removeSchema(pdf);
    }
    return xmp.createAndAddAdobePDFSchema();
  }

  protected void writePDFAIdentificationSchema(XMPMetadata xmp) {
    // Get the PDFA identification schema, or create a new one
    PDFAIdentificationSchema pdfaid = getPDFAIdentificationSchema(xmp);
    if (this.overwrite || isEmpty(pdfaid.getConformance())) {
      try {
        pdfaid.setConformance(this.conformanceLevel.getLetter());
      } catch (BadFieldValueException ex) {
        //should not happen
        throw new Error(ex);
      }
    }
    // The part is always 3, whatever was declared before and whatever the overwrite setting.
    pdfaid.setPart(3);
  }

  /**
   * get PDFAIdentification schema
   */
  protected PDFAIdentificationSchema getPDFAIdentificationSchema(XMPMetadata xmp) {
    // Get the PDFA identification schema, or create a new one
    PDFAIdentificationSchema pdfaid = xmp.getPDFAIdentificationSchema();
    if (pdfaid != null) {
      if (!this.overwrite) {
        return pdfaid;
      }
      xmp.removeSchema(pdfaid);
    }
    return xmp.createAndAddPDFAIdentificationSchema();
  }

  protected void writeDublinCoreSchema(XMPMetadata xmp) {
    DublinCoreSchema dc = getDublinCoreSchema(xmp);
    if (dc.getFormat() == null) {
      dc.setFormat("application/pdf");
    }
    // The author is preferred; the creator value is used only when no author is known.
    String dcCreator = (!isEmpty(this.author)) ? this.author : this.creator;
    if ((this.overwrite || (dc.getCreators() == null || dc.getCreators().isEmpty())) && dcCreator != null) {
      dc.addCreator(dcCreator);
    }
    if (!isEmpty(this.subject)){
      dc.setDescription(this.subject);
    }
    // A date is added only when a creator value is set; with overwrite the schema is new, so
    // exactly one date results.
    if ((this.overwrite || (dc.getDates() == null || dc.getDates().isEmpty())) && this.creator != null) {
      dc.addDate(new GregorianCalendar());
    }
    // With overwrite the schema is new, so there is no title property and the else branch sets the
    // title. Without overwrite an existing title stays, unless one of its elements is "Untitled",
    // in which case the whole property is removed.
    ArrayProperty titleProperty = dc.getTitleProperty();
    if (titleProperty != null) {
      if (this.overwrite && !isEmpty(this.title)) {
        dc.removeProperty(titleProperty);
        dc.setTitle(this.title);
      }
      else {
        // remove "Untitled" stuff
        if (titleProperty.getElementsAsString().stream().anyMatch(element -> "Untitled".equalsIgnoreCase(element))) {
          dc.removeProperty(titleProperty);
        }
      }
    }
    else {
      if (!isEmpty(this.title)){
        dc.setTitle(this.title);
      }
    }
  }

  protected DublinCoreSchema getDublinCoreSchema(XMPMetadata xmp) {
    // Get the DublinCore schema, or create a new one
    DublinCoreSchema dc = xmp.getDublinCoreSchema();
    if (dc != null) {
      if (!this.overwrite) {
        return dc;
      }
      xmp.removeSchema(dc);
    }
    return xmp.createAndAddDublinCoreSchema();
  }

  protected void writeXMLBasicSchema(XMPMetadata xmp) {
    XMPBasicSchema xsb = getXmpBasicSchema(xmp);
    // A creator tool set to the placeholder "UnknownApplication" is replaced as if it were empty.
    if (this.overwrite || isEmpty(xsb.getCreatorTool()) || "UnknownApplication".equals(xsb.getCreatorTool())) {
      xsb.setCreatorTool(this.creatorTool);
    }
    if (this.overwrite || xsb.getCreateDate() == null) {
      xsb.setCreateDate(new GregorianCalendar());
    }
  }

  protected XMPBasicSchema getXmpBasicSchema(XMPMetadata xmp) {
    // get the basic schema, or create a new one
    XMPBasicSchema xsb = xmp.getXMPBasicSchema();
    if (xsb != null) {
      if (!this.overwrite) {
        return xsb;
      }
      xmp.removeSchema(xsb);
    }
    return xmp.createAndAddXMPBasicSchema();
  }

 /* ***************************************************************
   * Write the document information dictionary
   *****************************************************************/
  protected void writeDocumentInformation() {
    final String fullProducer = this.producer;

    // get the document information dictionary
    final PDDocumentInformation info = this.doc.getDocumentInformation();

    if (this.overwrite || info.getCreationDate() == null) {
      info.setCreationDate(new GregorianCalendar());
    }
    if (this.overwrite || info.getModificationDate() == null) {
      info.setModificationDate(new GregorianCalendar());
    }
    if (!isEmpty(this.author) && (this.overwrite || isEmpty(info.getAuthor()))) {
      info.setAuthor(this.author);
    }
    if (!isEmpty(fullProducer) && (this.overwrite || isEmpty(info.getProducer()))) {
      info.setProducer(fullProducer);
    }
    if (!isEmpty(this.creator) && (this.overwrite || isEmpty(info.getCreator()))) {
      info.setCreator(this.creator);
    }
    if (!isEmpty(this.title) && (this.overwrite || isEmpty(info.getTitle()))) {
      info.setTitle(this.title);
    }
    if (!isEmpty(this.subject) && (this.overwrite || isEmpty(info.getSubject()))) {
      info.setSubject(this.subject);
    }
    if (!isEmpty(this.keywords) && (this.overwrite || isEmpty(info.getKeywords()))) {
      info.setKeywords(this.keywords);
    }
  }

  /**
   * Detect the PDF/A conformance level declared in the XMP metadata. An
   * absent, unknown or out-of-range declaration falls back to BASIC.
   */
  protected PdfaConformanceLevel getDeclaredConformance(XMPMetadata xmp) {
    PDFAIdentificationSchema pdfaid = xmp.getPDFAIdentificationSchema();
    if (pdfaid != null) {
      // Only parts 1 to 3 with a conformance letter count; the letter is upper-cased. Example:
      // part 3 and "b" look up "B", part 4 gives BASIC, and an unknown letter also gives BASIC.
      if (pdfaid.getPart() != null && pdfaid.getPart() >= 1 && pdfaid.getPart() <= 3) {
        if (pdfaid.getConformance() != null) {
          try {
            return PdfaConformanceLevel.findByLetter(pdfaid.getConformance().toUpperCase(Locale.ROOT));
          } catch (IllegalArgumentException ignore) {
          }
        }
      }
    }
    return PdfaConformanceLevel.BASIC;
  }

  /**
   * Removes a MarkInfo entry that points to the "Pages" dictionary, and an
   * empty structure tree root together with a "Marked" MarkInfo entry.
   */
  protected void removeFalseMarkInfo() {
    COSDictionary catalog = this.doc.getDocumentCatalog().getCOSObject();
    COSDictionary pages = this.doc.getPages().getCOSObject();
    COSBase markInfo = catalog.getDictionaryObject(COSName.MARK_INFO);
    // Covers MarkInfo being the very Pages dictionary as well as a dictionary typed Pages; in both
    // cases markInfo is a dictionary, so the cast below holds.
    if (markInfo == pages
        || (markInfo instanceof COSDictionary && COSName.PAGES.equals(((COSDictionary)markInfo).getCOSName(COSName.TYPE)))) {
      // This is nonsense but as the markInfo points to the "Pages"
      // we should assume it is not a tagged document. Just remove the key.
      catalog.removeItem(COSName.MARK_INFO);
      // remove Marked stuff from "Pages"
      ((COSDictionary)markInfo).removeItem(COSName.getPDFName("Marked"));
    }
    COSBase structTreeRoot = catalog.getDictionaryObject(COSName.STRUCT_TREE_ROOT);
    // A structure tree root without a K entry has no content; it is removed, and so is a MarkInfo
    // claiming the document is marked.
    if (structTreeRoot instanceof COSDictionary && ((COSDictionary)structTreeRoot).getDictionaryObject(COSName.K) == null) {
      catalog.removeItem(COSName.STRUCT_TREE_ROOT);
      // remove false MARK_INFO
      PDMarkInfo info = this.doc.getDocumentCatalog().getMarkInfo();
      if (info != null && info.isMarked()) {
        catalog.removeItem(COSName.MARK_INFO);
      }
    }
  }

  /**
   * Only null and "" count as empty; a string of spaces is not empty.
   */
  private boolean isEmpty(String string) {
    return (string == null || string.isEmpty());
  }
}
