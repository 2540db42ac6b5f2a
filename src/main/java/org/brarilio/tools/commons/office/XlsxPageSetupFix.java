package org.brarilio.tools.commons.office;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Fixes the page setup of the sheets in an xlsx file: switches a sheet to
 * landscape if its content is wider than a portrait page (or forces the given
 * orientation), optionally turns on 'fit to page width', and gives sheets
 * without a page setup A4 paper unless Letter is the default.
 */
public final class XlsxPageSetupFix {

    /** Orientation modes for {@link #fix}. */
    public static final String AUTO = "auto";
    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";

    private static final Pattern SHEET_FILE = Pattern.compile("xl/worksheets/[^/]+\\.xml");
    private static final Pattern PAGE_SETUP = Pattern.compile("<pageSetup\\b[^>]*?/>|<pageSetup\\b[^>]*>.*?</pageSetup>", Pattern.DOTALL);
    private static final Pattern SHEET_PR = Pattern.compile("<sheetPr\\b[^>]*?/>|<sheetPr\\b[^>]*>.*?</sheetPr>", Pattern.DOTALL);
    private static final Pattern PAGE_SETUP_PR = Pattern.compile("<pageSetUpPr\\b[^>]*?/>");
    private static final Pattern PAGE_MARGINS = Pattern.compile("<pageMargins\\b[^>]*?/>");
    private static final Pattern WORKSHEET_OPEN = Pattern.compile("<worksheet\\b[^>]*>");
    private static final Pattern DIMENSION = Pattern.compile("<dimension\\s+ref=\"([A-Z]+)\\d*(?::([A-Z]+)\\d*)?\"");
    private static final Pattern CELL_REF = Pattern.compile("<c\\s+r=\"([A-Z]+)\\d+\"");
    /** Secure by default: we parse untrusted spreadsheet documents. */
    private static final XMLInputFactory XML_INPUT = XMLInputFactory.newFactory();

    static {
        // DTDs and external entities are turned off, so sheet XML can't pull in other files or
        // expand entities.
        XML_INPUT.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XML_INPUT.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }
    private static final Pattern COL = Pattern.compile("<col\\b[^>]*?/>");
    private static final Pattern SHEET_FORMAT_PR = Pattern.compile("<sheetFormatPr\\b[^>]*?/?>");
    private static final Pattern FIRST_FONT = Pattern.compile("<fonts\\b[^>]*>\\s*<font>(.*?)</font>", Pattern.DOTALL);
    /** Elements which come after pageSetup in the schema order. */
    private static final String[] AFTER_PAGE_SETUP = {"headerFooter", "rowBreaks", "colBreaks", "customProperties", "cellWatches", "ignoredErrors", "smartTags", "drawing", "legacyDrawing", "legacyDrawingHF", "drawingHF", "picture", "oleObjects", "controls", "webPublishItems", "tableParts", "extLst"};
    /** Average character widths as fraction of the em size for common fonts. */
    private static final Map<String, Double> CHAR_EM = new HashMap<>();
    private static final double OTHER_CHAR_EM = 0.57;
    static final long MAX_SHEET_BYTES = 64L * 1024 * 1024;
    /** Number of columns of a spreadsheet in the xlsx format (last column XFD). */
    static final int MAX_COLUMNS = 16384;
    /** Countries (ISO 3166 codes) that use Letter paper. */
    static final Set<String> LETTER_COUNTRIES = Set.of("US", "CA", "MX", "PR", "CL", "CO", "CR", "GT", "PA", "PH", "SV", "VE", "BZ", "DO", "NI");

    static {
        for (var f : new String[]{"calibri", "calibri light", "carlito", "aptos", "aptos narrow", "aptos display", "aptos light", "aptos semibold", "aptos extrabold", "aptos black", "corbel", "candara", "gill sans mt"}) CHAR_EM.put(f, 0.5045);
        for (var f : new String[]{"arial", "liberation sans", "arimo", "helvetica", "microsoft sans serif", "franklin gothic book", "century gothic"}) CHAR_EM.put(f, 0.5547);
        for (var f : new String[]{"times new roman", "liberation serif", "tinos", "book antiqua"}) CHAR_EM.put(f, 0.4997);
        for (var f : new String[]{"cambria", "caladea", "aptos serif"}) CHAR_EM.put(f, 0.518);
        for (var f : new String[]{"courier new", "liberation mono", "cousine", "aptos mono", "lucida console"}) CHAR_EM.put(f, 0.6);
    }

    private XlsxPageSetupFix() {}

    /**
     * Fixes all sheets of the xlsx and writes the result into the temp dir,
     * returns null if nothing needed fixing.
     *
     * @param orientation one of {@link #AUTO}, {@link #PORTRAIT}, {@link #LANDSCAPE}
     * @param fitColumns  set 'fit to page width' in all sheets
     */
    public static File fix(File xlsx, File tmpDir, String orientation, boolean fitColumns) throws IOException {
        return fix(xlsx, tmpDir, orientation, fitColumns, false);
    }

    /** @param madeByLibreOffice whether the xlsx was converted to excel by LibreOffice */
    public static File fix(File xlsx, File tmpDir, String orientation, boolean fitColumns, boolean madeByLibreOffice) throws IOException {
        return fix(xlsx, tmpDir, orientation, fitColumns, madeByLibreOffice, systemUsesLetter());
    }

    /** Whether the customary paper size on this system is letter instead of A4. */
    public static boolean systemUsesLetter() {
        // The country of the FORMAT locale decides. A locale without a country falls back to A4.
        return LETTER_COUNTRIES.contains(Locale.getDefault(Locale.Category.FORMAT).getCountry().toUpperCase(Locale.ROOT));
    }

    /** @param useLetterPaperSize letter instead of A4 default for sheets without a page setup in the file */
    public static File fix(File xlsx, File tmpDir, String orientation, boolean fitColumns, boolean madeByLibreOffice, boolean useLetterPaperSize) throws IOException {
        var orientationMode = orientation == null ? AUTO : orientation.trim().toLowerCase();
        // Any unknown mode, including an empty string, falls back to AUTO.
        if (!orientationMode.equals(PORTRAIT) && !orientationMode.equals(LANDSCAPE)) orientationMode = AUTO;
        var changed = new HashMap<String, String>();
        try (var zip = new ZipFile(xlsx)) {
            String workbook = read(zip, "xl/workbook.xml");
            String styles = read(zip, "xl/styles.xml");
            // a print area limits the printed content to that range, our estimates would be wrong
            boolean hasPrintArea = workbook != null && workbook.contains("_xlnm.Print_Area");
            double pointsPerChar = pointsPerChar(styles);
            // shared strings that are only whitespace don't count as content
            var blankStrings = AUTO.equals(orientationMode) ? blankSharedStrings(zip) : Set.<Integer>of();
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!SHEET_FILE.matcher(entry.getName()).matches()) continue;
                // A size of -1 means the size is unknown, so such entries are skipped like
                // oversized ones. This keeps each sheet read into memory within MAX_SHEET_BYTES.
                if (entry.getSize() < 0 || entry.getSize() > MAX_SHEET_BYTES) continue;
                String xml = read(zip, entry.getName());
                String fixed = fixSheet(xml, orientationMode, fitColumns, hasPrintArea, pointsPerChar, madeByLibreOffice, blankStrings, useLetterPaperSize);
                if (fixed != null) changed.put(entry.getName(), fixed);
            }
        }
        // Returning null tells the caller to keep the original file; no output file is written in
        // that case.
        if (changed.isEmpty()) return null;
        var out = new File(tmpDir, xlsx.getName());
        try (var zip = new ZipFile(xlsx); var out2 = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Every entry is rewritten as a fresh ZipEntry in the original order. Directories
                // get an empty entry, and changed sheets are stored with their UTF-8 bytes.
                out2.putNextEntry(new ZipEntry(entry.getName()));
                var fixed = changed.get(entry.getName());
                if (fixed != null) out2.write(fixed.getBytes(StandardCharsets.UTF_8));
                else if (!entry.isDirectory()) {
                    try (var in = zip.getInputStream(entry)) {
                        in.transferTo(out2);
                    }
                }
                out2.closeEntry();
            }
        }
        return out;
    }

    /** Returns the fixed sheet xml, null if no change is needed. */
    static String fixSheet(String xml, String orientation, boolean fitToPageWidth, boolean hasPrintArea, double pointsPerChar) {
        return fixSheet(xml, orientation, fitToPageWidth, hasPrintArea, pointsPerChar, false);
    }

    static String fixSheet(String xml, String orientation, boolean fitToPageWidth, boolean hasPrintArea, double pointsPerChar, boolean madeByLibreOffice) {
        return fixSheet(xml, orientation, fitToPageWidth, hasPrintArea, pointsPerChar, madeByLibreOffice, Set.of());
    }

    static String fixSheet(String xml, String orientation, boolean fitToPageWidth, boolean hasPrintArea, double pointsPerChar, boolean madeByLibreOffice, Set<Integer> blankStrings) {
        return fixSheet(xml, orientation, fitToPageWidth, hasPrintArea, pointsPerChar, madeByLibreOffice, blankStrings, true);
    }

    static String fixSheet(String xml, String orientation, boolean fitToPageWidth, boolean hasPrintArea, double pointsPerChar, boolean madeByLibreOffice, Set<Integer> blankStrings, boolean letterPaperDefault) {
        var m = PAGE_SETUP.matcher(xml);
        String pageSetup = m.find() ? m.group() : null;
        // With no pageSetup in the file, a Letter default leaves paperSize out, because paper()
        // reads a missing paperSize as "1" (Letter). Otherwise A4 ("9") is written explicitly so
        // the page-count estimates and the written sheet agree.
        var setup = pageSetup != null ? pageSetup : letterPaperDefault ? "<pageSetup/>" : "<pageSetup paperSize=\"9\"/>"; // 9 = A4, 1 = letter
        var sheetPrMatcher = SHEET_PR.matcher(xml);
        String sheetPr = sheetPrMatcher.find() ? sheetPrMatcher.group() : null;
        String orientationToSet = null;
        if (orientation.equals(AUTO)) {
            // explicit print settings of the sheet are kept as they are
            boolean explicitPrintSettings = hasPrintArea || pageSetup != null && (attr(pageSetup, "orientation", "").equals("landscape") || !attr(pageSetup, "scale", "100").equals("100") || !madeByLibreOffice && attr(pageSetup, "fitToWidth", null) != null) || sheetPr != null && sheetPr.matches("(?s).*<pageSetUpPr\\b[^>]*fitToPage=\"(1|true)\".*");
            double usedWidth = explicitPrintSettings ? 0 : usedWidth(xml, pointsPerChar, blankStrings);
            // an explicit portrait orientation only gives way if landscape needs fewer pages
            boolean portrait = pageSetup != null && attr(pageSetup, "orientation", "").equals("portrait");
            // Landscape is chosen only when the estimated width exceeds the portrait printable
            // width. A sheet that explicitly says portrait switches only if landscape also prints
            // fewer pages. Explicit print settings force usedWidth to 0, so the sheet stays as it
            // is.
            if (usedWidth > printableWidth(xml, setup) && (!portrait || landscapeSavesPages(xml, setup, usedWidth, blankStrings))) {
                orientationToSet = LANDSCAPE;
            }
        } else orientationToSet = orientation;
        if (orientationToSet == null && !fitToPageWidth) return null;

        var fixedSetup = setup;
        if (orientationToSet != null) fixedSetup = setAttr(fixedSetup, "orientation", orientationToSet);
        if (fitToPageWidth) fixedSetup = setAttr(setAttr(fixedSetup, "fitToWidth", "1"), "fitToHeight", "0");
        String result;
        if (pageSetup != null) {
            // m still holds the match from the start of this method, and xml hasn't changed since,
            // so its offsets are valid.
            result = xml.substring(0, m.start()) + fixedSetup + xml.substring(m.end());
        } else {
            result = insertPageSetup(xml, fixedSetup);
            if (result == null) return null;
        }
        // 'fit to page width' only takes effect if 'fitToPage' is also active
        if (fitToPageWidth) result = setFitToPage(result);
        // Returns null when the only edits reproduced attributes already present, so unchanged
        // sheets are not rewritten.
        return result.equals(xml) ? null : result;
    }

    /** Inserts <pageSetup> at the schema position, returns null if the sheet can't be patched safely. */
    private static String insertPageSetup(String xml, String pageSetup) {
        var m = PAGE_MARGINS.matcher(xml);
        // pageMargins directly precedes pageSetup in the schema order, so the new element goes
        // right after it.
        if (m.find()) return xml.substring(0, m.end()) + pageSetup + xml.substring(m.end());
        // otherwise insert before the first element that follows pageSetup in the schema
        int insertAt = -1;
        for (String name : AFTER_PAGE_SETUP) {
            var em = Pattern.compile("<" + name + "\\b").matcher(xml);
            if (em.find() && (insertAt < 0 || em.start() < insertAt)) insertAt = em.start();
        }
        // With none of the later elements present, pageSetup becomes the last child of worksheet.
        if (insertAt < 0) insertAt = xml.lastIndexOf("</worksheet>");
        // There is no closing worksheet tag, so no position can be found and the sheet is left
        // untouched.
        if (insertAt < 0) return null;
        return xml.substring(0, insertAt) + pageSetup + xml.substring(insertAt);
    }

    /** Sets 'fitToPage' in sheetPr, creating sheetPr and pageSetUpPr if needed. */
    private static String setFitToPage(String xml) {
        var m = SHEET_PR.matcher(xml);
        if (!m.find()) {
            var ws = WORKSHEET_OPEN.matcher(xml);
            if (!ws.find()) return xml;
            // sheetPr must be the first child of worksheet, so it goes right after the opening
            // tag.
            return xml.substring(0, ws.end()) + "<sheetPr><pageSetUpPr fitToPage=\"1\"/></sheetPr>" + xml.substring(ws.end());
        }
        String sheetPr = m.group();
        String fixed;
        var pp = PAGE_SETUP_PR.matcher(sheetPr);
        if (pp.find()) {
            fixed = sheetPr.substring(0, pp.start()) + setAttr(pp.group(), "fitToPage", "1") + sheetPr.substring(pp.end());
        } else if (sheetPr.endsWith("/>")) {
            // A self-closing sheetPr is turned into an open and closing pair so the pageSetUpPr
            // child fits inside.
            fixed = sheetPr.substring(0, sheetPr.length() - 2) + "><pageSetUpPr fitToPage=\"1\"/></sheetPr>";
        } else {
            int end = sheetPr.lastIndexOf("</sheetPr>");
            fixed = sheetPr.substring(0, end) + "<pageSetUpPr fitToPage=\"1\"/>" + sheetPr.substring(end);
        }
        return xml.substring(0, m.start()) + fixed + xml.substring(m.end());
    }

    /** Estimated used width in points: the last column with real content times the widths of all columns up to it. */
    static double usedWidth(String xml, double pointsPerChar, Set<Integer> blankStrings) {
        int lastContentCol = lastContentColumn(xml, blankStrings);
        int lastCol = lastContentCol;
        // the cells couldn't be parsed: fall back to the dimension and the cell references
        if (lastContentCol < 0) {
            lastCol = 0;
            var dim = DIMENSION.matcher(xml);
            // A range like "A1:F20" uses the second column (F); a single ref like "C3" uses its
            // only one.
            if (dim.find()) lastCol = colIndex(dim.group(2) != null ? dim.group(2) : dim.group(1));
            var cr = CELL_REF.matcher(xml);
            while (cr.find()) lastCol = Math.max(lastCol, colIndex(cr.group(1)));
        }
        if (lastCol <= 0) return 0;
        double defaultWidth = 8.43;
        var fmt = SHEET_FORMAT_PR.matcher(xml);
        if (fmt.find()) {
            String w = attr(fmt.group(), "defaultColWidth", null);
            String base = attr(fmt.group(), "baseColWidth", null);
            if (w != null) defaultWidth = parse(w, defaultWidth);
            else if (base != null) defaultWidth = parse(base, 8) + 0.71;
        }
        // colIndex caps columns at MAX_COLUMNS, so this array holds at most 16385 entries.
        var widths = new double[lastCol + 1];
        Arrays.fill(widths, defaultWidth);
        var cols = COL.matcher(xml);
        while (cols.find()) {
            var col = cols.group();
            int min = (int) parse(attr(col, "min", "0"), 0);
            int max = (int) parse(attr(col, "max", "0"), 0);
            boolean hidden = "1".equals(attr(col, "hidden", "0")) || "true".equals(attr(col, "hidden", ""));
            double w = hidden ? 0 : parse(attr(col, "width", null), defaultWidth);
            // Ranges are clipped to 1..lastCol, so a min of 0 or a col range far past the content
            // stays within bounds. Later col elements overwrite earlier ones.
            for (int i = Math.max(1, min); i <= Math.min(max, lastCol); i++) widths[i] = w;
        }
        double chars = 0;
        for (int i = 1; i <= lastCol; i++) chars += widths[i];
        // Example: 10 default columns in Calibri 11 give 84.3 × 5.5495 ≈ 467.8 pt. That is under
        // the A4 printable width of 595 − 108 = 487 pt, so the sheet stays portrait.
        return chars * pointsPerChar;
    }

    /**
     * One streaming pass over the sheet: the index of the last column with real
     * content (-1 if the cells couldn't be parsed). Whitespace-only string cells
     * don't count.
     */
    static int lastContentColumn(String xml, Set<Integer> blankStrings) {
        int last = 0;
        XMLStreamReader r = null;
        try {
            r = XML_INPUT.createXMLStreamReader(new StringReader(xml));
            String col = null;
            String type = null;
            while (r.hasNext()) {
                int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    if (name.equals("c")) {
                        String ref = r.getAttributeValue(null, "r");
                        // Keeps only the letters of a ref like "AB12", giving "AB".
                        col = ref == null ? null : ref.replaceAll("[^A-Z]", "");
                        type = r.getAttributeValue(null, "t");
                    } else if (col != null && isContent(r, name, type, blankStrings)) {
                        last = Math.max(last, colIndex(col));
                        // Clearing col means one cell is counted once, even if it has both f and
                        // v.
                        col = null; // first content element decides
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("c")) {
                    col = null;
                }
            }
            return last;
        } catch (XMLStreamException e) {
            // -1 tells usedWidth to fall back to the dimension and the cell refs.
            return -1;
        } finally {
            if (r != null) try {
                r.close();
            } catch (XMLStreamException ignored) { /* nothing to leak */ }
        }
    }

    /** Something that counts as width in any renderer: formula, non-blank value or inline string. */
    private static boolean isContent(XMLStreamReader r, String name, String type, Set<Integer> blankStrings) throws XMLStreamException {
        if (name.equals("f")) return true;
        if (name.equals("v")) {
            String value = r.getElementText();
            if ("s".equals(type)) {
                try {
                    // For type "s" the value is an index into sharedStrings; it counts as content
                    // unless that item is whitespace only.
                    return !blankStrings.contains(Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    // A non-numeric index can't be checked, so the cell counts as content.
                    return true;
                }
            } else {
                boolean inlineStr = "str".equals(type) || "inlineStr".equals(type);
                // Numbers, booleans, errors and dates always count; only string types can be
                // blank.
                return !inlineStr || !isBlank(value);
            }
        } else if (name.equals("is")) return !isBlank(readText(r, "is"));
        return false;
    }

    /** Collects the <t> texts of the element, stepping over the phonetic runs. */
    private static String readText(XMLStreamReader r, String end) throws XMLStreamException {
        var text = new StringBuilder();
        // This is a depth counter, so text inside nested rPh runs is skipped until the last rPh
        // closes.
        int phonetic = 0;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String name = r.getLocalName();
                if (name.equals("rPh")) phonetic++;
                else if (name.equals("t") && phonetic == 0) text.append(r.getElementText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                String name = r.getLocalName();
                if (name.equals("rPh")) phonetic--;
                else if (name.equals(end)) break;
            }
        }
        return text.toString();
    }

    /** Whether the string consists only of whitespace, including non-breaking space characters. */
    private static boolean isBlank(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isSpaceChar also catches non-breaking spaces, which isWhitespace rejects.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) return false;
        }
        return true;
    }

    /** Indexes of the whitespace-only sharedStrings items. */
    static Set<Integer> blankSharedStrings(ZipFile zip) {
        var entry = zip.getEntry("xl/sharedStrings.xml");
        if (entry == null) return Set.of();
        var blankIndexes = new HashSet<Integer>();
        XMLStreamReader r = null;
        try (var in = zip.getInputStream(entry)) {
            r = XML_INPUT.createXMLStreamReader(in);
            int index = 0;
            while (r.hasNext()) {
                // Every si advances the index, blank or not, so indexes match the "s" cell values.
                if (r.next() != XMLStreamConstants.START_ELEMENT || !r.getLocalName().equals("si")) continue;
                if (isBlank(readText(r, "si"))) blankIndexes.add(index);
                index++;
            }
            return blankIndexes;
        } catch (IOException | XMLStreamException e) {
            // An empty set makes every shared-string cell count as content, which only errs toward
            // landscape.
            return Set.of(); // unparseable: don't count anything as blank
        } finally {
            if (r != null) try {
                r.close();
            } catch (XMLStreamException ignored) { /* nothing to leak */ }
        }
    }

    /** [width, height] of the sheet's paper size in points. */
    static double[] paper(String pageSetup) {
        // A missing paperSize means Letter, the format's default value.
        String sz = pageSetup == null ? "1" : attr(pageSetup, "paperSize", "1");
        return switch (sz) {
            case "1" -> new double[]{612, 792}; // Letter
            case "5" -> new double[]{612, 1008}; // Legal
            case "8" -> new double[]{842, 1191}; // A3
            case "11" -> new double[]{420, 595}; // A5
            // Sizes are in points (1/72 inch), for example A4 at 595 × 842.
            default -> new double[]{595, 842}; // A4 and the rest
        };
    }

    /** Width of the paper minus the side margins in points. */
    static double printableWidth(String xml, String pageSetup) {
        // Margins in the file are in inches, and they are converted with 72 pt per inch below.
        double width = paper(pageSetup)[0]; // margins: 0.75" unless specified
        double left = 0.75;
        double right = 0.75;
        var m = PAGE_MARGINS.matcher(xml);
        if (m.find()) {
            left = parse(attr(m.group(), "left", null), left);
            right = parse(attr(m.group(), "right", null), right);
        }
        // Example: Letter with default margins gives 612 − 1.5 × 72 = 504 pt.
        return width - (left + right) * 72;
    }

    /**
     * Whether landscape needs fewer printed pages than portrait for the used
     * width and the estimated used height of the sheet.
     */
    static boolean landscapeSavesPages(String xml, String pageSetup, double usedWidth, Set<Integer> blankStrings) {
        double[] paper = paper(pageSetup);
        double paperWidth = paper[0];
        double paperHeight = paper[1];
        double left = 0.75;
        double right = 0.75;
        double top = 0.75;
        double bottom = 0.75;
        var m = PAGE_MARGINS.matcher(xml);
        if (m.find()) {
            left = parse(attr(m.group(), "left", null), left);
            right = parse(attr(m.group(), "right", null), right);
            top = parse(attr(m.group(), "top", null), top);
            bottom = parse(attr(m.group(), "bottom", null), bottom);
        }
        double horizontal = (left + right) * 72;
        double vertical = (top + bottom) * 72;
        double usedHeight = usedHeight(xml, blankStrings);
        int portrait = pages(usedWidth, paperWidth - horizontal) * pages(usedHeight, paperHeight - vertical);
        // Landscape swaps the paper's sides. Example: 900 pt wide on A4 is 2 pages across in
        // portrait (printable 487 pt) but 1 in landscape (printable 734 pt).
        int landscape = pages(usedWidth, paperHeight - horizontal) * pages(usedHeight, paperWidth - vertical);
        return landscape < portrait;
    }

    private static int pages(double size, double printable) {
        // The 0.001 tolerance keeps a size that exceeds an exact multiple only by rounding from
        // adding a page. A printable size of zero or less counts as one page, so nothing divides
        // by a non-positive value.
        return printable <= 0 ? 1 : Math.max(1, (int) Math.ceil(size / printable - 0.001));
    }

    /** Estimated used height in points: every row up to the last one with content. */
    static double usedHeight(String xml, Set<Integer> blankStrings) {
        double defaultHeight = 15;
        var fmt = SHEET_FORMAT_PR.matcher(xml);
        if (fmt.find()) defaultHeight = parse(attr(fmt.group(), "defaultRowHeight", null), defaultHeight);
        var heights = new HashMap<Integer, Double>();
        int lastRow = 0;
        XMLStreamReader r = null;
        try {
            r = XML_INPUT.createXMLStreamReader(new StringReader(xml));
            int row = 0;
            boolean open = false;
            String type = null;
            while (r.hasNext()) {
                int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String name = r.getLocalName();
                    if (name.equals("row")) {
                        // A row without r, or with an unparsable one, follows the previous row, as
                        // the format allows.
                        row = (int) parse(r.getAttributeValue(null, "r"), row + 1);
                        String hidden = r.getAttributeValue(null, "hidden");
                        String ht = r.getAttributeValue(null, "ht");
                        // Hidden rows add no height, but they still move lastRow if they have
                        // content.
                        if ("1".equals(hidden) || "true".equals(hidden)) heights.put(row, 0.0);
                        else if (ht != null) heights.put(row, parse(ht, defaultHeight));
                    } else if (name.equals("c")) {
                        open = true;
                        type = r.getAttributeValue(null, "t");
                    } else if (open && isContent(r, name, type, blankStrings)) {
                        lastRow = Math.max(lastRow, row);
                        open = false;
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("c")) {
                    open = false;
                }
            }
        } catch (XMLStreamException e) {
            // With height 0 each orientation needs one page tall, so only the width decides.
            return 0;
        } finally {
            if (r != null) try {
                r.close();
            } catch (XMLStreamException ignored) { /* nothing to leak */ }
        }
        double height = 0;
        for (int i = 1; i <= lastRow; i++) height += heights.getOrDefault(i, defaultHeight);
        return height;
    }

    /** Average character width in points at the default font size (first font in styles.xml). */
    static double pointsPerChar(String styles) {
        double size = 11;
        String name = "calibri"; // used when styles.xml names no font
        if (styles != null) {
            var f = FIRST_FONT.matcher(styles);
            if (f.find()) {
                var sz = Pattern.compile("<sz\\s+val=\"([0-9.]+)\"").matcher(f.group(1));
                if (sz.find()) size = parse(sz.group(1), size);
                var nm = Pattern.compile("<name\\s+val=\"([^\"]+)\"").matcher(f.group(1));
                if (nm.find()) name = nm.group(1).toLowerCase();
            }
        }
        // Unknown fonts use OTHER_CHAR_EM. Names are matched in lowercase, trimmed.
        return size * CHAR_EM.getOrDefault(name.trim(), OTHER_CHAR_EM);
    }

    private static int colIndex(String letters) {
        int n = 0;
        for (int i = 0; i < letters.length(); i++) {
            n = n * 26 + (letters.charAt(i) - 'A' + 1);
            // Clamping keeps junk refs like "ZZZZZZ" from producing huge widths arrays or
            // overflowing int.
            if (n > MAX_COLUMNS) return MAX_COLUMNS;
        }
        return n;
    }

    private static String attr(String element, String name, String def) {
        // The leading whitespace keeps "width" from matching inside "defaultColWidth".
        var m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(element);
        return m.find() ? m.group(1) : def;
    }

    private static String setAttr(String startTag, String name, String value) {
        var pattern = Pattern.compile("\\s" + name + "=\"[^\"]*\"");
        var m = pattern.matcher(startTag);
        if (m.find()) return startTag.substring(0, m.start()) + " " + name + "=\"" + value + "\"" + startTag.substring(m.end());
        int close = startTag.indexOf('>');
        // Inserting before "/>" keeps a self-closing tag self-closing.
        int insert = startTag.charAt(close - 1) == '/' ? close - 1 : close;
        return startTag.substring(0, insert) + " " + name + "=\"" + value + "\"" + startTag.substring(insert);
    }

    private static double parse(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String read(ZipFile zip, String name) throws IOException {
        var entry = zip.getEntry(name);
        if (entry == null) return null;
        try (var in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
