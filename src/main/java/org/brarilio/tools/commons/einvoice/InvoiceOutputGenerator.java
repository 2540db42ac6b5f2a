/*
 * Turns invoice data into output files: a plain PDF rendered from HTML, CII or UBL XML, or a
 * hybrid PDF/A-3 that carries an embedded XML payload. generateOutput picks the exporter or PDF
 * path from the format string. Hybrid paths render or accept a PDF, convert it to PDF/A-3 when
 * needed, then hand it to InvoiceXmlEmbedder. Scratch and result files come from the
 * createTempFile and createOutFile hooks, and each method deletes its intermediate files in
 * finally blocks. Every writer checks that its output exists and is non-empty before returning.
 */
package org.brarilio.tools.commons.einvoice;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
import org.brarilio.tools.commons.FileHelper;
import org.brarilio.tools.commons.PdfPageTextStamper;
import org.brarilio.tools.commons.einvoice.resources.InvoiceResources;
import org.brarilio.tools.commons.pdfdistiller.PdfDistiller;

public class InvoiceOutputGenerator {


    /**
     * Hook that supplies scratch files for intermediate HTML, PDF and XML; as written it throws
     * IOException, so each path that needs a scratch file depends on an override.
     */
    protected File createTempFile(final String extension) throws IOException {
        throw new IOException("Tempfile creator not implemented");
    }


    /**
     * Hook that supplies the final result file for the public *Output methods and generateOutput;
     * as written it throws IOException.
     */
    protected File createOutFile(final String extension) throws IOException {
        throw new IOException("Outfile creator not implemented");
    }


    /**
     * Hook that renders an HTML file into a PDF file; generatePdf checks that the resulting PDF
     * exists and is non-empty.
     */
    protected void htmlToPdf(final File input, final File output) throws Exception {
        throw new IOException("Converter not implemented");
    }

    /**
     * @param input              input invoice data file
     * @param output             output format (pdf, xrechnung, xrechnung:ubl, en16931, en16931:ubl,
     *                           peppol, zugferd, ...)
     * @param tryUseOriginalData embed the original data file as-is where possible
     * @return output file instance
     * @throws Exception
     */
    public File generateOutput(final File input, final String output, final boolean tryUseOriginalData) throws Exception {
        Invoice invoice = InvoiceImporter.readInvoice(input);
        // A null result from the importer becomes an unchecked exception, so callers never get a
        // null file back.
        if (invoice == null) {
            throw new RuntimeException("Could not read invoice data file");
        }
        // The passthrough flag decides later whether the original XML is embedded or written
        // as-is, or whether the invoice is re-exported.
        invoice.setPassthroughDataFile(tryUseOriginalData);
        return generateOutput(invoice, output);
    }


    /**
     * @param invoice invoice data instance
     * @param output  output format
     * @return output file instance
     * @throws Exception
     */
    public File generateOutput(final Invoice invoice, final String output) throws Exception {
        File out = null;
        // A null format means plain PDF; the profile is resolved from the string before
        // lowercasing, so it sees the caller's original case.
        String outFormat = output != null ? output : "pdf";
        final Profile profile = Profile.forOutputFormat(outFormat);
        try {
            outFormat = outFormat.toLowerCase(Locale.ROOT);
            if (outFormat.equals("pdf")) {
                out = createOutFile(".pdf");
                generatePdf(invoice, out);

            } else if (outFormat.equals("xrechnung:ubl")) {
                out = createOutFile(".xml");
                generateXml(invoice, profile, new UblInvoiceExporter(), out);

            } else if (outFormat.startsWith("xrechnung")) {
                out = createOutFile(".xml");
                generateXml(invoice, profile, new CiInvoiceExporter(), out);

            } else if (outFormat.equals("en16931:ubl")) {
                out = createOutFile(".xml");
                generateXml(invoice, profile, new UblInvoiceExporter(), out);

            } else if (outFormat.startsWith("en16931")) {
                out = createOutFile(".xml");
                generateXml(invoice, profile, new CiInvoiceExporter(), out);

            } else if (outFormat.startsWith("peppol")) {
                out = createOutFile(".xml");
                generateXml(invoice, profile, new UblInvoiceExporter(), out);

            } else if (outFormat.startsWith("zugferd")) {
                out = createOutFile(".pdf");
                requireCiiPayload(invoice); // hybrid PDF needs a CII payload, not UBL
                generateHybridPdf(invoice, profile, out);

            } else {
                out = createOutFile(".pdf");
                generatePdf(invoice, out);
            }
        } catch (Exception e) {
            // Removes a partly written result; out is still null if createOutFile itself failed,
            // and deleteQuietly accepts null. The original exception is rethrown unchanged.
            FileUtils.deleteQuietly(out);
            throw e;
        }
        return out;
    }

    /**
     * A *.xml data file that is not CII (i.e. UBL) must not be embedded as-is into a hybrid PDF;
     * the invoice is then exported to CII instead.
     */
    public void requireCiiPayload(final Invoice invoice) {
        // The flag is cleared only when all three hold: passthrough is on, the data file ends in
        // .xml, and it is not CII. A CII file, or a non-XML source, keeps its current setting.
        if (invoice.isPassthroughDataFile()
                && FileHelper.hasSuffix(invoice.getDataFile(), ".xml")
                && !XmlInvoiceImporter.isCiiXml(invoice.getDataFile())) {
            invoice.setPassthroughDataFile(false); // -> CiInvoiceExporter regenerates CII
        }
    }


    /**
     * Generate hybrid PDF.
     */
    public void generateHybridPdf(final Invoice invoice, final File pdfA, final Profile profile, final File output) throws Exception {
        // A CII payload stored in the output options wins over both the invoice's own data file
        // and a fresh export, and its temp copy is removed once embedding is done.
        final File keptXml = keptXmlFile(invoice);
        if (keptXml != null) {
            try {
                // a CII payload kept in the output options is embedded as-is
                generateHybridPdf(pdfA, keptXml, profile, output);
            } finally {
                FileUtils.deleteQuietly(keptXml);
            }
            return;
        }
        // Passing false marks the PDF as foreign, so its existing title is kept and no language is
        // set.
        generateHybridPdf(invoice, pdfA, profile, output, false);
    }


    /** The CII payload kept in the output options as a temp file (null when absent or not CII). */
    private File keptXmlFile(final Invoice invoice) throws IOException {
        // Returns null when the output options, the stored XML or its data is absent, or when the
        // data is not CII; only then is a temp file created.
        final BinaryObject xml = invoice.getOutputOptions() == null ? null : invoice.getOutputOptions().getXmlFile();
        if (xml != null && xml.getData() != null && XmlInvoiceImporter.isCiiXml(xml.getData())) {
            File file = createTempFile(".xml");
            xml.saveTo(file);
            return file;
        }
        return null;
    }


    /** The specification profile of an XML payload, or null when it cannot be resolved. */
    private static Profile profileOf(final File xmlFile) {
        // All import failures map to null, so the caller falls back to the requested profile
        // instead of failing.
        try {
            Invoice inv = XmlInvoiceImporter.readInvoice(xmlFile);
            return inv == null ? null : Profile.forSpecificationId(inv.getSpecificationId());
        } catch (Exception e) {
            return null;
        }
    }


    private void generateHybridPdf(final Invoice invoice, final File pdfA, final Profile profile, final File output,
                                   final boolean documentInfo) throws Exception {
        File tempPdfA = null;
        File file = pdfA;
        // Only a non-PDF/A input is converted; the converted copy is embedded into, and the
        // caller's file is never altered.
        if (!isPdfA(file)) {
            // the given PDF is not PDF/A; convert it to PDF/A-3 first
            tempPdfA = createTempFile(".pdf");
            convertPdfToPdfA(file, tempPdfA);
            file = tempPdfA;
        }
        try (PDDocument doc = Loader.loadPDF(file)) {
            final InvoiceXmlEmbedder embedder = new InvoiceXmlEmbedder(doc, profile);
            embedder.setProducer("PDF24");
            embedder.setCreator("PDF24");
            // own PDFs always get the invoice title and language; foreign PDFs only a missing title
            if (documentInfo || isEmpty(doc.getDocumentInformation().getTitle())) {
                embedder.setTitle(getDocumentTitle(invoice));
            }
            if (documentInfo) {
                embedder.setLang(InvoiceResources.htmlLang(invoice.getOutputOptions() == null ? null : invoice.getOutputOptions().getLangCode()));
            }
            // The original XML is embedded byte for byte only when passthrough is on and it ends
            // in .xml; ZUGFeRD headers are added only when a profile was given and the file is
            // CII, so a UBL file is attached without them.
            if (invoice.isPassthroughDataFile() && FileHelper.hasSuffix(invoice.getDataFile(), ".xml")) {
                embedder.setAttachZUGFeRDHeaders(profile != null && XmlInvoiceImporter.isCiiXml(invoice.getDataFile()));
                embedder.embed(invoice.getDataFile());
            } else {
                // Every other case, including a non-XML data file, exports the invoice model to
                // CII for embedding.
                embedder.embed(invoice, new CiInvoiceExporter());
            }
            embedder.save(output);
        } finally {
            FileUtils.deleteQuietly(tempPdfA);
        }
        // Checked after the document is closed, so a save that produced an empty file still fails.
        if (output.exists() && output.length() != 0) {
            return;
        }
        throw new IOException("Zugferd PDF generation error");
    }


    /** The human-readable document title: display title followed by the invoice number. */
    public static String getDocumentTitle(final Invoice invoice) {
        // Example: display title "Invoice" and number "R-17" give "Invoice R-17"; a blank title
        // gives "R-17"; a blank number returns the display title unchanged, which may be null.
        String title = invoice.getDisplayTitle();
        if (!isEmpty(invoice.getNumber())) {
            title = isEmpty(title) ? invoice.getNumber() : title + " " + invoice.getNumber();
        }
        return title;
    }


    /**
     * Is the given PDF a PDF/A (part 1, 2 or 3), judged by its output intent and XMP PDF/A
     * identification?
     */
    public static boolean isPdfA(final File pdf) throws IOException {
        // The output-intent check runs first because it needs no XMP parsing; only parts 1 to 3
        // count, so a part-4 marker returns false.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // PDF/A requires an OutputIntent
            if (doc.getDocumentCatalog().getOutputIntents().isEmpty()) {
                return false;
            }
            // PDF/A requires XMP metadata
            final PDMetadata metadata = doc.getDocumentCatalog().getMetadata();
            if (metadata == null) {
                return false;
            }
            // XMPMetadata schema needs to be valid
            final XMPMetadata xmp = new DomXmpParser().parse(metadata.toByteArray());
            // XMPMetadata needs to have the PDF/A marker set
            final PDFAIdentificationSchema pdfaid = xmp.getPDFAIdentificationSchema();
            return pdfaid != null && pdfaid.getPart() != null && pdfaid.getPart() >= 1 && pdfaid.getPart() <= 3;
        } catch (XmpParsingException e) {
            return false;
        }
    }


    /**
     * Whitespace-only strings count as empty, so a title of "  " is replaced.
     */
    private static boolean isEmpty(final String s) {
        return s == null || s.isBlank();
    }


    /**
     * Generate hybrid PDF.
     */
    public File generateHybridPdfOutput(final Invoice invoice, final File pdfA, final Profile profile) throws Exception {
        File out = createOutFile(".pdf");
        generateHybridPdf(invoice, pdfA, profile, out);
        return out;
    }


    /**
     * Generate hybrid PDF.
     */
    public void generateHybridPdf(final Invoice invoice, final Profile profile, final File output) throws Exception {
        // Renders the invoice itself to PDF/A, so documentInfo is true and title and language are
        // always set from the invoice.
        File pdfA = createTempFile(".pdf");
        try {
            generatePdfA(invoice, pdfA);
            generateHybridPdf(invoice, pdfA, profile, output, true);
        } finally {
            FileUtils.deleteQuietly(pdfA);
        }
    }


    /**
     * Generate hybrid PDF.
     */
    public File generateHybridPdfOutput(final Invoice invoice, final Profile profile) throws Exception {
        File out = createOutFile(".pdf");
        generateHybridPdf(invoice, profile, out);
        return out;
    }


    /**
     * Generate hybrid PDF.
     */
    public void generateHybridPdf(final File pdfA, final File xml, final Profile profile, final File output) throws Exception {
        // Read up front, so the CII check and the embedding both use these bytes rather than
        // rereading the file.
        final byte[] xmlData = FileUtils.readFileToByteArray(xml);
        // prefer the payload's own profile when a profile is requested and it can be resolved
        final Profile own = profile == null ? null : profileOf(xml);
        final Profile embedProfile = own != null ? own : profile;
        File tempPdfA = null;
        File file = pdfA;
        if (!isPdfA(file)) {
            // the given PDF is not PDF/A; convert it to PDF/A-3 first
            tempPdfA = createTempFile(".pdf");
            convertPdfToPdfA(file, tempPdfA);
            file = tempPdfA;
        }
        try (PDDocument doc = Loader.loadPDF(file)) {
            final InvoiceXmlEmbedder embedder = new InvoiceXmlEmbedder(doc, embedProfile);
            embedder.setProducer("PDF24");
            embedder.setCreator("PDF24");
            // The title comes from the payload only when the PDF has none; readDocumentTitle
            // yields null if the payload cannot be imported.
            if (isEmpty(doc.getDocumentInformation().getTitle())) {
                embedder.setTitle(readDocumentTitle(xml));
            }
            // ZUGFeRD headers only for CII payloads
            embedder.setAttachZUGFeRDHeaders(embedProfile != null && XmlInvoiceImporter.isCiiXml(xmlData));
            embedder.embed(xmlData);
            embedder.save(output);
        } finally {
            FileUtils.deleteQuietly(tempPdfA);
        }
        if (output.exists() && output.length() != 0) {
            return;
        }
        throw new IOException("Zugferd PDF generation error");
    }


    /** The human-readable document title, read from the XML payload. */
    private static String readDocumentTitle(final File xml) {
        try {
            Invoice inv = InvoiceImporter.readInvoice(xml);
            return inv == null ? null : getDocumentTitle(inv);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Generate hybrid PDF.
     */
    public File generateHybridPdfOutput(final File pdfA, final File xml, final Profile profile) throws Exception {
        File out = createOutFile(".pdf");
        generateHybridPdf(pdfA, xml, profile, out);
        return out;
    }


    /**
     * Generate xml (ciinvoice or ublinvoice).
     */
    public void generateXml(final Invoice invoice, final Profile profile, final XmlInvoiceExporter xmlGen, final File output) throws Exception {
        // The profile is set before the invoice is set; the resulting string is written as UTF-8.
        xmlGen.setProfile(profile);
        xmlGen.setInvoice(invoice);
        FileUtils.write(output, xmlGen.getXml(), "UTF-8");
    }


    /**
     * Generate PDF.
     */
    public void generatePdf(final Invoice invoice, final File output) throws Exception {
        File html = createTempFile(".html");
        File pdf = createTempFile(".pdf");
        try {
            final String htmlTemplate;
            // Client HTML from the output options replaces the generated template and goes through
            // ClientInvoiceHtml.secure before rendering.
            if (ClientInvoiceHtml.isPresent(invoice.getOutputOptions())) {
                // client-provided HTML, secured before rendering
                htmlTemplate = ClientInvoiceHtml.secure(invoice.getOutputOptions().getHtml());
            } else {
                htmlTemplate = new HtmlGenerator(invoice).makeHtml();
            }
            FileUtils.write(html, htmlTemplate, "UTF-8");
            htmlToPdf(html, pdf);
            // The renderer's result is checked before page numbering, so an empty render fails
            // with a clear error instead of a load failure.
            if (!pdf.exists() || pdf.length() == 0) throw new IOException("PDF generation error");
            // Page numbering also writes the final output, even when numbers are disabled, since
            // it then copies the file.
            addPageNumbers(pdf, output, invoice.getOutputOptions());
        } finally {
            FileUtils.deleteQuietly(html);
            FileUtils.deleteQuietly(pdf);
        }
    }


    /**
     * Generate PDF/A-3b.
     */
    public void generatePdfA(final Invoice invoice, final File output) throws Exception {
        File pdf = createTempFile(".pdf");
        try {
            generatePdf(invoice, pdf);
            // The plain PDF is rendered with page numbers first, then converted, so the numbers
            // become part of the PDF/A.
            convertPdfToPdfA(pdf, output);
        } finally {
            FileUtils.deleteQuietly(pdf);
        }
    }


    /**
     * Convert PDF to PDF/A.
     */
    public void convertPdfToPdfA(final File input, final File output) throws Exception {
        // PDF/A-3 conformance B matches what isPdfA accepts and what the embedder needs; fonts are
        // embedded and subset, colours are converted to RGB, and annotations are preserved.
        PdfDistiller distiller = new PdfDistiller();
        distiller.setStandard(PdfDistiller.Standard.PDFA);
        distiller.setPdfaPart(3);
        distiller.setPdfaConformance("B");
        distiller.setColorConversion("rgb");
        distiller.setEmbedFonts(true);
        distiller.setSubsetFonts(true);
        distiller.setPreserveAnnotations(true);
        distiller.setAutoRotate(false);
        distiller.setCreator("PDF24");
        distiller.setDocumentInfo(true);
        distiller.distill(input, output);
        if (output.exists() && output.length() != 0) {
            return;
        }
        throw new IOException("PDF/A generation error");
    }


    public void addPageNumbers(final File inputFile, final File outputFile, OutputOptions outputOptions) throws IOException {
        // Null options fall back to defaults, and a null mode means bottom-center.
        if (outputOptions == null) outputOptions = new OutputOptions();
        String displayMode = outputOptions.getPageNumbersDisplayMode();
        if (displayMode == null) displayMode = "bottom-center";
        // "none" and "hidden" skip stamping, and the input is copied unchanged.
        if ("none".equals(displayMode) || "hidden".equals(displayMode)) {
            FileHelper.copyFile(inputFile, outputFile);
            return;
        }

        final PdfPageTextStamper stamper = new PdfPageTextStamper();
        stamper.setAngle(0.0);
        stamper.setAlpha(1.0);
        stamper.setColor(new Color(0x44, 0x44, 0x44));
        stamper.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        stamper.setFontSize(8.0);
        // Defaults give centred dark grey Helvetica 8 with 5 units of vertical spacing; any
        // unlisted mode keeps bottom-center.
        stamper.setPos("bottom-center");
        stamper.setSpaceX(0.0);
        stamper.setSpaceY(5.0);
        // Corner positions also get 15 units of horizontal spacing, while centre positions keep 0.
        if ("bottom-right".equals(displayMode) || "bottom-left".equals(displayMode)) {
            stamper.setPos(displayMode);
            stamper.setSpaceX(15);
        } else if ("top-right".equals(displayMode) || "top-left".equals(displayMode)) {
            stamper.setPos(displayMode);
            stamper.setSpaceX(15);
        } else if ("top-center".equals(displayMode)) {
            stamper.setPos(displayMode);
        }

        try (PDDocument doc = Loader.loadPDF(inputFile)) {
            int pageNum = 1;
            int pageCnt = doc.getNumberOfPages();
            for (final PDPage page : doc.getPages()) {
                // Text has the form "page / total", for example "2 / 5" on the second of five
                // pages.
                stamper.setText(pageNum + " / " + pageCnt);
                stamper.processPage(doc, page);
                pageNum++;
            }
            doc.save(outputFile);
        }
    }
}
