package org.brarilio.tools.commons.pdf2xlsx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.misc.BoundedResourceCache;

/**
 * PDF to Excel converter. Finds the tables of the PDF and writes an .xlsx workbook with one sheet per table, a
 * sheet with the text left outside the tables, the pictures anchored into the sheets and the cell values typed
 * (numbers, dates, currency amounts, percentages).
 */
public class Pdf2Xlsx {

    private static final Logger LOG = Logger.getLogger(Pdf2Xlsx.class.getName());

    /** How glyphs drawn with Type 3 fonts are exported. */
    public enum Type3Mode { RASTER, SVG, IMAGE }

    private int firstPage = 0;      // 1-based, 0 = from first
    private int lastPage = 0;       // 1-based, 0 = to last
    private boolean includeInvisibleText = true;
    private boolean extractImages = true;
    private float jpegQuality = 0.85f;
    private Type3Mode type3Mode = Type3Mode.RASTER;
    private boolean detectRuledTables = true;
    private boolean detectUnruledTables = true;
    private boolean leftoverTextSheet = true;
    private String sheetNamePrefix = "Table";
    private boolean cellBorders = true;
    private String password = null;
    /** BCP-47 tag of the no-text note; null = default locale. */
    private String language = null;

    public void setFirstPage(final int firstPage) {
        this.firstPage = firstPage;
    }

    public void setLastPage(final int lastPage) {
        this.lastPage = lastPage;
    }

    public void setIncludeInvisibleText(final boolean includeInvisibleText) {
        this.includeInvisibleText = includeInvisibleText;
    }

    public void setExtractImages(final boolean extractImages) {
        this.extractImages = extractImages;
    }

    public void setJpegQuality(final float jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void setType3Mode(final Type3Mode type3Mode) {
        this.type3Mode = type3Mode == null ? Type3Mode.RASTER : type3Mode;
    }

    public void setDetectRuledTables(final boolean detectRuledTables) {
        this.detectRuledTables = detectRuledTables;
    }

    public void setDetectUnruledTables(final boolean detectUnruledTables) {
        this.detectUnruledTables = detectUnruledTables;
    }

    /** Whether the text outside the tables goes to a sheet of its own. */
    public void setLeftoverTextSheet(final boolean leftoverTextSheet) {
        this.leftoverTextSheet = leftoverTextSheet;
    }

    /** Name of the table sheets before their number, e.g. "Table" gives "Table1", "Table2", ... */
    public void setSheetNamePrefix(final String sheetNamePrefix) {
        this.sheetNamePrefix = sheetNamePrefix;
    }

    public void setCellBorders(final boolean cellBorders) {
        this.cellBorders = cellBorders;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /** Language of the note written for a PDF without text (BCP-47 tag, null = default locale). */
    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * Called with a progress message during conversion; subclasses may override.
     */
    protected void onProgress(final String message) {
    }

    /**
     * Converts the PDF file into an .xlsx file.
     *
     * @param input  input PDF file
     * @param output output .xlsx file
     * @throws IOException if loading the document or writing the output fails
     */
    public void convert(final File input, final File output) throws IOException {
        // An empty password loads the file the same way as no password.
        try (PDDocument doc = (password != null && !password.isEmpty())
                ? Loader.loadPDF(input, password) : Loader.loadPDF(input)) {
            // Set before any page is read, so every page of this conversion uses this cache.
            doc.setResourceCache(new BoundedResourceCache());
            convert(doc, output);
        }
    }

    public void convert(final PDDocument doc, final File output) throws IOException {
        // The settings are copied once per conversion; password and language are not part of the
        // options.
        final Pdf2XlsxOptions opts = new Pdf2XlsxOptions(firstPage, lastPage, includeInvisibleText, extractImages,
                jpegQuality, type3Mode, detectRuledTables, detectUnruledTables, leftoverTextSheet, sheetNamePrefix,
                cellBorders);
        final int total = doc.getNumberOfPages();
        // 1-based inclusive options to the half-open 0-based range [from, to).
        final int from = firstPage > 0 ? firstPage - 1 : 0;
        // For example, firstPage 3, lastPage 20 and 10 pages give [2, 10), which is 8 pages. If
        // firstPage is past the end, from >= to, pageCount is 0 and no page is read.
        final int to = lastPage > 0 ? Math.min(lastPage, total) : total;
        final int pageCount = Math.max(0, to - from);

        final SheetBuilder builder = new SheetBuilder(opts);
        // One state is shared by all pages of this conversion, so pages are fed to it in page
        // order.
        final LedgerHeaderDetector.State ledgerState = new LedgerHeaderDetector.State();
        final Map<Integer, List<PosImage>> pageImages = new HashMap<>();
        boolean anyText = false;
        for (int i = from; i < to; i++) {
            // Progress counts within the range: pages 3 to 5 report "1 of 3" to "3 of 3".
            onProgress(String.format("Converting page %d of %d...", i - from + 1, pageCount));
            try {
                final PageTextExtractor.PageExtract ex = PageTextExtractor.extract(doc.getPage(i), opts);
                for (final PosRun r : ex.runs) {
                    // Counted before table detection, so text that ends up inside tables also
                    // counts.
                    anyText |= r.text != null && !r.text.isBlank();
                }
                // Copied so that the detectors working on free leave ex.runs unchanged.
                final List<PosRun> free = new ArrayList<>(ex.runs);
                final List<TableGrid> grids = new ArrayList<>();
                if (opts.detectRuledTables) {
                    RuledTableDetector.detect(ex.vectorPaths, free, grids, ex.heightPt);
                }
                // Runs after ruled detection, so it sees free as ruled detection left it.
                if (opts.detectUnruledTables) {
                    LedgerHeaderDetector.detect(free, grids, ledgerState);
                }
                builder.addPage(i, ex, grids, free);
                if (!ex.images.isEmpty()) {
                    pageImages.put(i, ex.images);
                }
            } catch (final Exception e) {
                // A failing page is logged at FINE and skipped, and the workbook is still written.
                // Text seen on that page before the failure still sets anyText.
                LOG.log(Level.FINE, "conversion failed on page " + i, e);
            }
        }

        final WorkbookModel model = new WorkbookModel();
        model.sheets.addAll(builder.sheets());
        // pageImages is keyed by the zero-based page index.
        PicturePlacer.place(model.sheets, pageImages, pageCount);
        builder.dropEmptyTextSheet(model.sheets);

        final List<String> texts = new ArrayList<>();
        for (final SheetModel s : model.sheets) {
            for (final List<CellModel> row : s.rows) {
                for (final CellModel c : row) {
                    if (c != null && !c.text.isEmpty()) {
                        texts.add(c.text);
                    }
                }
            }
        }
        // Locale and formats are guessed from the text of every sheet, headers included.
        model.locale = ValueClassifier.detect(texts);
        model.dateOrder = ValueClassifier.detectDateOrder(texts);
        model.currencyDocument = ValueClassifier.detectCurrencyEvidence(texts);
        model.spaceGroupsAreText = ValueClassifier.detectSpaceGroupsAreText(texts);
        final String title = doc.getDocumentInformation().getTitle();
        model.title = title == null || title.isBlank() ? null : title.strip();

        if (!anyText) {
            // The note is added even when table sheets exist, and it brings back a text sheet that
            // was dropped or never kept.
            builder.addNote(model.sheets, NoTextNote.text(language));
        } else if (model.sheets.isEmpty()) {
            // A workbook needs at least one sheet.
            model.sheets.add(builder.textSheet());
        }
        onProgress("Writing workbook...");
        XlsxWriter.write(model, output);
    }
}
