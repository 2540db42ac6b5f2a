/*
 * Turns an invoice into a plain PDF, a standalone XML invoice, or a ZUGFeRD PDF/A with the invoice
 * XML embedded. generateOutput picks the path from the format string. The PDF path renders HTML,
 * converts it through the htmlToPdf hook and stamps page numbers. PDF/A adds a Ghostscript pass
 * through execGs, and ZUGFeRD loads that PDF/A with PDFBox and attaches the XML. All files come
 * from the createTempFile and createOutFile hooks, and in this class all four hooks throw
 * IOException, so each path needs a subclass that overrides the hooks it reaches.
 */
package org.brarilio.tools.commons.invoice;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.brarilio.tools.commons.misc.PdfHelper;
import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.brarilio.tools.commons.tools.FileHelper;
import org.brarilio.tools.commons.tools.PdfPageTextStamper;

public class InvoiceOutputGenerator {
    
    /**
     * Hook returning a scratch file whose name ends in the given suffix, such as ".html" or
     * "_sRGB.icc".
     */
    protected File createTempFile(String suffix) throws IOException {
        throw new IOException("Tempfile creator not implemented");
    }
    
    /**
     * Hook returning the file handed back to the caller; the suffix is ".pdf" or ".xml" depending
     * on the output format.
     */
    protected File createOutFile(String suffix) throws IOException {
        throw new IOException("Outfile creator not implemented");
    }   
    
    /**
     * Hook that runs Ghostscript with the given arguments; convertPdfToPdfA judges success only by
     * the output file afterwards.
     */
    protected void execGs(String[] args) throws Exception {
        throw new IOException("GS executor not implemented");
    }
    
    /**
     * Hook that renders the HTML file into the PDF file; generatePdf treats a missing or empty
     * result as failure.
     */
    protected void htmlToPdf(File input, File output) throws Exception {
        throw new IOException("Converter not implemented");
    }
    
    /**
     * The passthrough flag is stored on the invoice, where generateZugferd reads it to decide
     * whether this data file may be embedded as is. A null result from the importer becomes a
     * RuntimeException.
     */
    public File generateOutput(File input, String outputFormat, boolean passthrough) throws Exception {
        Invoice invoice = InvoiceImporter.readInvoice(input);
        if (invoice == null) {
            throw new RuntimeException("Could not read invoice data file");
        }
        invoice.setPassthroughDataFile(passthrough);
        return generateOutput(invoice, outputFormat);
    }
    
    /**
     * Matches the format case-insensitively. A null format means "pdf", and any unrecognised
     * format also yields a plain PDF. Profile.forOutputFormat gets the original-case string for
     * every format, plain PDF included.
     */
    public File generateOutput(Invoice invoice, String outputFormat) throws Exception {
        File output = null;
        try {
            if (outputFormat == null) {
                outputFormat = "pdf";
            }
            Profile profile = Profile.forOutputFormat(outputFormat);
            String outputFormatLo = outputFormat.toLowerCase();
            if (outputFormatLo.equals("pdf")) {
                output = createOutFile(".pdf");
                this.generatePdf(invoice, output);
            }
            else if (outputFormatLo.equals("xrechnung:ubl")) {
                // The exact ":ubl" tests must come before the startsWith tests, or "xrechnung:ubl"
                // would reach the CII generator. Any other xrechnung or en16931 variant, e.g.
                // "xrechnung:cii", uses CiInvoiceGenerator.
                output = createOutFile(".xml");
                this.generateXml(invoice, profile, new UblInvoiceGenerator(), output);
            }
            else if (outputFormatLo.startsWith("xrechnung")) {
                output = createOutFile(".xml");
                this.generateXml(invoice, profile, new CiInvoiceGenerator(), output);
            }
            else if (outputFormatLo.equals("en16931:ubl")) {
                output = createOutFile(".xml");
                this.generateXml(invoice, profile, new UblInvoiceGenerator(), output);
            }
            else if (outputFormatLo.startsWith("en16931")) {
                output = createOutFile(".xml");
                this.generateXml(invoice, profile, new CiInvoiceGenerator(), output);
            }
            else if (outputFormatLo.startsWith("zugferd")) {
                output = createOutFile(".pdf");
                this.generateZugferd(invoice, profile, output);
            }
            else {
                // default
                output = createOutFile(".pdf");
                this.generatePdf(invoice, output);
            }
            return output;
        }
        catch (Exception e) {
            // Removes a partly written output before rethrowing. Output is still null if
            // createOutFile itself failed, which FileUtils.deleteQuietly accepts.
            FileUtils.deleteQuietly(output);
            throw e;
        }
    }
    
    /**
     * Renders a temporary PDF/A of the invoice and saves it with XML attached to output. The
     * invoice's data file is embedded unchanged only when passthrough is set and its name ends in
     * ".xml"; otherwise CII XML is generated, whatever the profile.
     */
    public void generateZugferd(Invoice invoice, Profile profile, File output) throws Exception {
        File pdfaFile = createTempFile(".pdf");
        try {
            this.generatePdfA(invoice, pdfaFile);
            try (PDDocument doc = Loader.loadPDF(pdfaFile)) {
                ZugferdEmbedder embedder = new ZugferdEmbedder(doc, profile);
                embedder.setProducer("PDF24");
                embedder.setCreator("PDF24");
                if (invoice.isPassthroughDataFile() && FileHelper.hasSuffix(invoice.getDataFile(), ".xml")) {
                    embedder.embed(invoice.getDataFile());
                }
                else {
                    embedder.embed(invoice, new CiInvoiceGenerator());
                }
                embedder.save(output);
            }
            if (!output.exists() || output.length() == 0) {
                throw new IOException("Zugferd PDF generation error");
            }
        }
        catch (Exception e) {
            // cleanup file on error and rethrow exception
            FileUtils.deleteQuietly(pdfaFile);
            throw e;
        }
    }
    
    public File generateZugferdOutput(Invoice invoice, Profile profile) throws Exception {
        File zugferdOut = createOutFile(".pdf");
        this.generateZugferd(invoice, profile, zugferdOut);
        return zugferdOut;
    }
    
    /**
     * Attaches a ready XML file to an existing PDF/A. The XML is read into memory first, so a
     * missing XML file fails before the PDF is opened.
     */
    public void generateZugferd(File pdfaFile, File xmlFile, Profile profile, File zugferdOutput) throws Exception {
        byte[] xmlData = FileUtils.readFileToByteArray(xmlFile);
        try (PDDocument doc = Loader.loadPDF(pdfaFile)) {
            ZugferdEmbedder embedder = new ZugferdEmbedder(doc, profile);
            embedder.setProducer("PDF24");
            embedder.setCreator("PDF24");
            embedder.embed(xmlData);
            embedder.save(zugferdOutput);
        }
        if (!zugferdOutput.exists() || zugferdOutput.length() == 0) {
            throw new IOException("Zugferd PDF generation error");
        }
    }
    
    public File generateZugferdOutput(File pdfaFile, File xmlFile, Profile profile) throws Exception {
        File zugferdOut = createOutFile(".pdf");
        this.generateZugferd(pdfaFile, xmlFile, profile, zugferdOut);
        return zugferdOut;
    }
    
    /**
     * Configures the generator with profile and invoice, then writes its XML text to output as
     * UTF-8. UBL and CII differ only in the generator passed in.
     */
    public void generateXml(Invoice invoice, Profile profile, XmlInvoiceGenerator xmlGen, File output) throws Exception {
        xmlGen.setProfile(profile);
        xmlGen.setInvoice(invoice);
        FileUtils.write(output, xmlGen.getXml(), "UTF-8");
    }
    
    /**
     * Renders HTML, converts it through htmlToPdf into a temporary PDF, then writes the
     * page-numbered result to output. Both temporary files are deleted whether or not a step
     * fails.
     */
    public void generatePdf(Invoice invoice, File output) throws Exception {
        File htmlFile = createTempFile(".html");
        File pdfFromHtml = createTempFile(".pdf");
        try {
            HtmlGenerator generator = new HtmlGenerator(invoice);
            String html = generator.makeHtml();
            FileUtils.write(htmlFile, html, "UTF-8");
            htmlToPdf(htmlFile, pdfFromHtml);
            if (!pdfFromHtml.exists() || pdfFromHtml.length() == 0L) {
                throw new IOException("PDF generation error");
            }
            this.addPageNumbers(pdfFromHtml, output, invoice.getOutputOptions());
        }
        finally {
            FileUtils.deleteQuietly(htmlFile);
            FileUtils.deleteQuietly(pdfFromHtml);
        }
    }
    
    /**
     * Two passes: the ordinary PDF path, page numbers included, into a temporary file, then the
     * Ghostscript conversion into output.
     */
    public void generatePdfA(Invoice invoice, File output) throws Exception {
        File pdfFile = createTempFile(".pdf");
        try {
            this.generatePdf(invoice, pdfFile);
            convertPdfToPdfA(pdfFile, output);
        }
        finally {
            FileUtils.deleteQuietly(pdfFile);
        }
    }
    
    /**
     * Writes an sRGB ICC profile and a PostScript definition file to temporary files. The ICC path
     * and the title go into the definition file's %ICCPROFILE% and %TITLE% placeholders as hex
     * strings. Ghostscript then runs over the definition file and the input.
     */
    public void convertPdfToPdfA(File input, File output) throws Exception {
        
        final String title = "Invoice";
        
        File iccProfile = createTempFile("_sRGB.icc");
        File pdfaPs = createTempFile("_pdfa.ps");
        
        try {
            
            CommonsToolsResources.copy_sRGB_icc(iccProfile);
            String iccProfilePath = FileHelper.relativize(iccProfile);
            String psIccProfilePath = PdfHelper.toHexStream(iccProfilePath);
            CommonsToolsResources.copy_PDFA_ps(pdfaPs, (s) -> {
                s = s.replace("%ICCPROFILE%", psIccProfilePath);
                s = s.replace("%TITLE%", PdfHelper.toHexStream(title));
                return s;
            });
            
            // Passed as -dPDFA; CompatibilityLevel 1.7 below matches PDF/A-3, which is based on
            // PDF 1.7.
            int pdfaVersion = 3;
            
            // PostScript run after the input via -c. It is a DOCINFO pdfmark that sets Creator and
            // Title and leaves Subject, Author and Keywords empty.
            StringBuilder postPsCmdSb = new StringBuilder();
            postPsCmdSb.append("[");
            postPsCmdSb.append(" /Creator (PDF24)");
            postPsCmdSb.append(" /Title ").append(PdfHelper.toHexStream(title));
            postPsCmdSb.append(" /Subject ()");
            postPsCmdSb.append(" /Author ()");
            postPsCmdSb.append(" /Keywords ()");
            postPsCmdSb.append(" /DOCINFO pdfmark");
            String postPsCmd = postPsCmdSb.toString();
            
            // The ICC file is named in --permit-file-read so Ghostscript may read it. -f puts the
            // definition file ahead of the input, and -c runs the info pdfmark after it.
            // Downsampling and automatic image filtering are off, so images keep their resolution.
            String[] gsArgs = new String[] {
                "--permit-file-read=" + iccProfilePath,
                "-dSAVER",
                "-dBATCH",
                "-dNOPAUSE",
                "-sDEVICE=pdfwrite",
                "-dCompatibilityLevel=1.7",
                "-dPDFACompatibilityPolicy=1",
                "-dPreserveAnnots=true",
                "-dSubsetFonts=true",
                "-dEmbedAllFonts=true",
                "-dConvertCMYKImagesToRGB=true",
                "-dPassThroughJPEGImages=true",
                "-dDownsampleMonoImages=false",
                "-dDownsampleGrayImages=false",
                "-dDownsampleColorImages=false",
                "-dAutoFilterGrayImages=false",
                "-dAutoFilterColorImages=false",
                "-sColorConversionStrategy=RGB",
                "-dAutoRotatePages=/None",
                "-dPDFA=" + pdfaVersion,
                "-sOutputFile=" + FileHelper.relativize(output),
                "-f", FileHelper.relativize(pdfaPs),
                FileHelper.relativize(input),
                "-c", postPsCmd
            };
            
            execGs(gsArgs);
            
            if (!output.exists() || output.length() == 0) {
                throw new IOException("PDF/A generation error");
            }
        }
        finally {
            FileUtils.deleteQuietly(iccProfile);
            FileUtils.deleteQuietly(pdfaPs);
        }
    }
    
    /**
     * Stamps "page / total" on every page, or copies the file unchanged for "none" or "hidden". A
     * null options object or a null mode means "bottom-center".
     */
    public void addPageNumbers(File inputFile, File outputFile, OutputOptions outputOptions) throws IOException {
        
        if (outputOptions == null) {
            outputOptions = new OutputOptions();
        }
        
        String displayMode = outputOptions.getPageNumbersDisplayMode();
        if (displayMode == null) {
            displayMode = "bottom-center";
        }
        
        if ("none".equals(displayMode) || "hidden".equals(displayMode)) {
            FileHelper.copyFile(inputFile, outputFile);
            return;
        }
        
        // Defaults for bottom-center: dark grey 8pt Helvetica, centred, 5 units from the edge. Any
        // mode not matched below, e.g. a misspelt one, keeps these.
        PdfPageTextStamper stamper = new PdfPageTextStamper();
        stamper.setAngle(0.0);
        stamper.setAlpha(1.0);
        stamper.setColor(new Color(68, 68, 68));
        stamper.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        stamper.setFontSize(8.0);
        stamper.setPos("bottom-center");
        stamper.setSpaceX(0.0);
        stamper.setSpaceY(5.0);
        
        // Corner positions get a 15 unit side margin; top-center keeps the zero side offset.
        if ("bottom-right".equals(displayMode) || "bottom-left".equals(displayMode)) {
            stamper.setPos(displayMode);
            stamper.setSpaceX(15.0);
        }
        else if ("top-right".equals(displayMode) || "top-left".equals(displayMode)) {
            stamper.setPos(displayMode);
            stamper.setSpaceX(15.0);
        }
        else if ("top-center".equals(displayMode)) {
            stamper.setPos(displayMode);
        }
        
        // The single stamper is reused, so its text is replaced before each page. For three pages
        // the stamps read "1 / 3", "2 / 3" and "3 / 3".
        try (PDDocument doc = Loader.loadPDF(inputFile)) {
            int pageNum = 1;
            int pageCnt = doc.getNumberOfPages();
            for (PDPage page : doc.getPages()) {
                String text = "" + pageNum + " / " + pageCnt;
                stamper.setText(text);
                stamper.processPage(doc, page);
                pageNum++;
            }
            doc.save(outputFile);
        }
    }
}
