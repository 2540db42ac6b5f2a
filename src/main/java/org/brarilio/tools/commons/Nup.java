/*
 * Lays several pages of a PDF onto each sheet of a new PDF, rewriting the loaded input document in
 * memory and saving it to the output file. run() loads the input, repairs broken page boxes and
 * picks a layout. It then wraps every input page in a form XObject and draws it into a cell of an
 * output sheet, using an AffineTransform from getTransform (a fixed layout per pages-per-sheet
 * count, plus a sheet /Rotate) or from getSheetTransform (a uniform grid, used when sheetLandscape
 * is set). The placement loop fills pageTransforms and the page-dictionary maps, which are shared
 * state for the later steps. Those later steps replace the page tree with the sheets, then remap
 * and move annotations, named destinations, outlines and the open action, so they must run after
 * the loop. The three "updated" sets make sure an object reached from several places is
 * transformed only once.
 */
package org.brarilio.tools.commons;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDestinationDictionary;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDPostScriptXObject;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.misc.OutlineWalker;

public class Nup {

    /**
     * Source PDF. run() loads it with PDFBox, or copies it byte for byte when there is one page
     * per sheet.
     */
    private File input;
    private File output;
    /**
     * Number of cells per sheet. getTransform, getOutputPageRot and drawBorders have layouts only
     * for 2, 3, 4, 6, 8, 9, 12 and 16; gridOf also covers other counts. A value of 0 makes the
     * sheet-count division in run() throw ArithmeticException.
     */
    private int pagesPerSheet;
    /**
     * Only the 8-up portrait branch of getTransform and the grid path in getSheetTransform read
     * this; every other layout ignores it.
     */
    private int pageOrderMode; // 0=Left to right, 1=Top to bottom

    /**
     * Output sheet size in points. In fixed-layout mode it is used as given and the view
     * orientation comes from the sheet /Rotate. In grid mode chooseSheetGrid turns it into
     * sheetBox with its short and long sides ordered by sheetLandscape.
     */
    private PDRectangle paperSize = PDRectangle.A4;
    private boolean drawBorders = true;
    /**
     * One matrix per input page that maps coordinates in that page's original user space to
     * coordinates on its sheet: the cell transform, concatenated with the form matrix that undoes
     * /Rotate and the crop-box offset. Annotation rectangles, appearance matrices and page
     * destinations are moved with it.
     */
    private AffineTransform[] pageTransforms;


    /**
     * Key is the input page dictionary; value is the dictionary of the sheet that holds the page.
     * It is used to re-point annotation /P entries and page destinations to the sheet.
     */
    private HashMap<COSDictionary, COSDictionary> inputOutputPageDictMap = new HashMap<>();
    /**
     * Lets updatePageDestination tell whether a destination's page came from the input and, if so,
     * which pageTransforms entry applies.
     */
    private HashMap<COSDictionary, Integer> inputPageDictToPageIndex = new HashMap<>();
    /**
     * Keyed by the destination's COS object, so a destination reached from a bookmark, a link and
     * a name tree is moved only on its first visit.
     */
    private HashSet<COSBase> updatedDestinations = new HashSet<>();
    private HashSet<COSBase> updatedAnnotations = new HashSet<>();
    /**
     * Appearance streams of annotations pass through updateXObject as well, so an appearance
     * stream shared by several annotations gets the page transform concatenated only once.
     */
    private HashSet<COSBase> updatedXObjects = new HashSet<>();


    /**
     * The loaded input, which is also the document that gets its page tree replaced and is saved
     * as the output. The sheets' content streams are created against it, so it must stay open
     * until save.
     */
    private PDDocument inputPdf;

    /**
     * Filled in run()'s placement loop, indexed like pageTransforms; the annotation and XObject
     * passes iterate over it afterwards.
     */
    private PDPage[] inputPages;

    /**
     * One entry per sheet, indexed by sheetOf(inputPageIndex). In the placement loop an entry is
     * created when a page first lands in its first cell.
     */
    private PDPage[] outputPages;

    /**
     * Factor in (0, 1] applied to each cell's fit scale. With 0.9 the page is drawn at 90% of the
     * size that would just fill the cell, and the centring turns the remainder into an even
     * margin.
     */
    private float marginScale = 1.0f;
    private float borderWidth = 0.5f;
    private Color borderColor = Color.BLACK;
    /**
     * Selects the alternative cell order and sheet rotation in getTransform, getOutputPageRot and
     * drawBorders. run() may switch it on from the first page when autoLandscapeMode is set, but
     * never switches it off.
     */
    private boolean landscapeMode = false;
    /**
     * Consulted only when sheetLandscape is null; grid mode ignores it.
     */
    private boolean autoLandscapeMode = true;

    /**
     * Right-to-left page order within a row.
     */
    private boolean rightToLeft = false;

    /**
     * Explicit sheet orientation (true = landscape, false = portrait); null =
     * legacy per-page mode. When set, all pages are placed onto uniform-format
     * grid sheets.
     */
    private Boolean sheetLandscape = null;
    /**
     * Grid dimensions chosen by chooseSheetGrid; they are read only when sheetLandscape is
     * non-null.
     */
    private int sheetCols, sheetRows;
    /**
     * Grid-mode sheet size: paperSize with width and height ordered by sheetLandscape. It stays
     * null in fixed-layout mode.
     */
    private PDRectangle sheetBox;

    /**
     * One sheet per input page, whose cells are all filled with copies of
     * that page. Bypasses the pagesPerSheet page grouping.
     */
    private boolean repeatPages = false;

    /**
     * Output sheet of an input page. Normal mode: integer division of pages per
     * sheet; repeat-pages mode: one sheet per input page.
     */
    private int sheetOf(int inputPageIndex) {
        // With 4 pages per sheet, input index 9 lands on sheet 2 (9 / 4). In repeat mode the same
        // page gets sheet 9.
        return repeatPages ? inputPageIndex : inputPageIndex / pagesPerSheet;
    }

    public Nup(File input, File output) {
        // Defaults to 2 pages per sheet in left-to-right order.
        this(input, output, 2, 0);
    }

    public Nup(File input, File output, int pagesPerSheet) {
        this(input, output, pagesPerSheet, 0);
    }

    public Nup(File input, File output, int pagesPerSheet, int pageOrderMode) {
        this.input = input;
        this.output = output;
        this.pagesPerSheet = pagesPerSheet;
        this.pageOrderMode = pageOrderMode;
    }

    public File getInput() {
        return input;
    }

    public File getOutput() {
        return output;
    }

    public int getPagesPerSheet() {
        return pagesPerSheet;
    }

    public void setPagesPerSheet(int pagesPerSheet) {
        this.pagesPerSheet = pagesPerSheet;
    }

    public int getPageOrderMode() {
        return pageOrderMode;
    }

    public void setPageOrderMode(int pageOrderMode) {
        this.pageOrderMode = pageOrderMode;
    }

    public PDRectangle getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PDRectangle paperSize) {
        this.paperSize = paperSize;
    }

    public void setPaperSize(String paperSize) {
        // The name match ignores case. Any other name, and null, leaves paperSize unchanged
        // without an error.
        if ("letter".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.LETTER);
        } else if ("legal".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.LEGAL);
        } else if ("A0".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.A0);
        } else if ("A1".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.A1);
        } else if ("A2".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.A2);
        } else if ("A3".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.A3);
        } else if ("A4".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.A4);
        } else if ("A5".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.A5);
        } else if ("A6".equalsIgnoreCase(paperSize)) {
            this.setPaperSize(PDRectangle.A6);
        }
    }

    public boolean isDrawBorders() {
        return drawBorders;
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public boolean isLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(boolean landscapeMode) {
        this.landscapeMode = landscapeMode;
    }

    public boolean isAutoLandscapeMode() {
        return autoLandscapeMode;
    }

    public void setAutoLandscapeMode(boolean autoLandscapeMode) {
        this.autoLandscapeMode = autoLandscapeMode;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public Boolean getSheetLandscape() {
        return sheetLandscape;
    }

    public void setSheetLandscape(Boolean sheetLandscape) {
        this.sheetLandscape = sheetLandscape;
    }

    public boolean isRepeatPages() {
        return repeatPages;
    }

    public void setRepeatPages(boolean repeatPages) {
        this.repeatPages = repeatPages;
    }

    public float getMarginScale() {
        return marginScale;
    }

    public void setMarginScale(float marginScale) {
        // Values outside (0, 1], including 0, negatives and NaN, are ignored and the previous
        // factor stays.
        if (marginScale > 0 && marginScale <= 1) {
            this.marginScale = marginScale;
        }
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public void run() throws IOException {

        // With one page per sheet there is nothing to combine. The input file is copied unchanged,
        // so no box repair, security removal or link remapping happens.
        if (pagesPerSheet == 1) {
            FileUtils.copyFile(input, output);
            return;
        }

        try {

            // The input document is edited in place from here on and saved under the output name;
            // the input file itself is not written.
            inputPdf = Loader.loadPDF(input);
            // Saving then writes the result without the input's encryption.
            inputPdf.setAllSecurityToBeRemoved(true);

            int numInputPages = inputPdf.getNumberOfPages();
            // Ceiling division: 10 input pages at 4 per sheet give 10 / 4 = 2 with remainder 2, so
            // 3 sheets.
            int numOutputPages = numInputPages / pagesPerSheet;
            if (numInputPages % pagesPerSheet > 0) {
                numOutputPages++;
            }
            // Number of cells each input page occupies. In repeat mode this equals pagesPerSheet,
            // so every page fills its whole sheet.
            int copies = 1; // placements per input page
            if (repeatPages) {
                // every input page gets its own sheet and fills all of its cells
                numOutputPages = numInputPages;
                copies = pagesPerSheet;
            }

            // All three arrays are sized before the loop because the later annotation and
            // destination passes index them by input page or sheet.
            pageTransforms = new AffineTransform[numInputPages];
            inputPages = new PDPage[numInputPages];
            outputPages = new PDPage[numOutputPages];

            // repair pages with empty or non-finite page boxes up front (no-op
            // for valid documents)
            repairEmptyPageBoxes(inputPdf);

            // choose sheet layout / orientation
            if (sheetLandscape != null) {
                // The grid and sheet box are chosen from the first page alone and then used for
                // every sheet, whatever size later pages have.
                chooseSheetGrid(inputPdf.getPage(0));
            } else if (autoLandscapeMode) {
                // The first page decides the orientation for the whole document. It compares the
                // visible size, so a 595×842 crop box with /Rotate 90 counts as 842×595 and
                // switches landscapeMode on.
                PDPage firstPage = inputPdf.getPage(0);
                PDRectangle cropBox = firstPage.getCropBox();
                int rotation = normRot(firstPage.getRotation());
                boolean quarterTurn = rotation == 90 || rotation == 270;
                float visibleWidth = quarterTurn ? cropBox.getHeight() : cropBox.getWidth();
                float visibleHeight = quarterTurn ? cropBox.getWidth() : cropBox.getHeight();
                // A square page (equal sides) leaves landscapeMode as it was.
                if (visibleWidth > visibleHeight) {
                    this.landscapeMode = true;
                }
            }

            // Pages must be handled in order: a sheet is created only when its first cell is
            // reached, and later pages of the same sheet look it up.
            for (int inputPageIndex = 0; inputPageIndex < numInputPages; inputPageIndex++) {

                // Running cell number across all sheets. Normally it equals the page index. In
                // repeat mode with 4 cells, page 2 gets slot 8, which is sheet 2, cell 0.
                int slot = inputPageIndex * copies;
                // A slot that is a multiple of pagesPerSheet is the first cell of a new sheet,
                // e.g. slots 0, 4, 8 with 4 per sheet.
                if (slot % pagesPerSheet == 0) {
                    // Grid mode uses the oriented sheetBox. Fixed-layout mode always uses
                    // paperSize as given and sets the viewing orientation through the rotation on
                    // the next line.
                    PDPage outPage = new PDPage(sheetLandscape != null ? sheetBox : paperSize);
                    outputPages[slot / pagesPerSheet] = outPage;
                    outPage.setRotation(getOutputPageRot());
                }

                PDPage inputPage = inputPdf.getPage(inputPageIndex);
                inputPages[inputPageIndex] = inputPage;
                // The form carries the page's decoded content, resources and crop box, plus a
                // matrix that turns the visible area upright with its lower-left corner at the
                // origin.
                PDFormXObject inputForm = pageToForm(inputPage);
                // Same index as in the creation step above, so this always finds the sheet that
                // was created for this page's first cell.
                PDPage outputPage = outputPages[slot / pagesPerSheet];

                // The slot is passed as the page index so both transform methods derive the cell
                // as slot % pagesPerSheet. This is what spreads repeat-mode copies over the cells.
                AffineTransform at = sheetLandscape != null
                        ? getSheetTransform(inputPage, slot)
                        : getTransform(inputPage, slot, outputPage);
                // A copy is needed: at itself is handed to addFormToPage, where drawForm applies
                // the form matrix on its own, while pageToSheet must also include that matrix to
                // map original page coordinates.
                AffineTransform pageToSheet = new AffineTransform(at);
                Matrix formMatrix = inputForm.getMatrix();
                if (formMatrix != null) {
                    pageToSheet.concatenate(formMatrix.createAffineTransform());
                }
                // Only the first placement is recorded. In repeat mode, annotations and
                // destinations are therefore moved into the first cell only.
                pageTransforms[inputPageIndex] = pageToSheet;

                // Both maps are keyed by the input page dictionary, which stays the same object
                // after the page tree is emptied further down.
                inputPageDictToPageIndex.put(inputPage.getCOSObject(), inputPageIndex);
                inputOutputPageDictMap.put(inputPage.getCOSObject(), outputPage.getCOSObject());
                // Each call appends its own content stream to the sheet, so the drawing order of
                // the cells follows the page order.
                addFormToPage(outputPage, inputForm, at);
                // repeat-pages mode: further copies in the remaining cells of the sheet
                for (int copy = 1; copy < copies; copy++) {
                    // Repeat-mode copies use the following slots, so cell 1, 2 and so on of the
                    // same sheet receive the same form.
                    addFormToPage(outputPage, inputForm,
                            sheetLandscape != null
                                    ? getSheetTransform(inputPage, slot + copy)
                                    : getTransform(inputPage, slot + copy, outputPage));
                }

                // In fixed-layout mode the lines are appended after every page placed, so a 4-up
                // sheet receives the same set of lines four times.
                if (drawBorders && sheetLandscape == null) {
                    this.drawBorders(outputPage);
                }

            }

            // grid layout: the guides are drawn after all pages are placed
            if (drawBorders && sheetLandscape != null) {
                // In grid mode the guides are drawn once per sheet, after all placements, so they
                // lie above the page content.
                for (PDPage outputPage : outputPages) {
                    this.drawSheetBorders(outputPage);
                }
            }

            // remove kids from page tree
            PDPageTree pageTree = inputPdf.getPages();
            // Emptying /Kids and setting /Count to 0 detaches every input page from the tree; only
            // the sheets are added back. The root node's MediaBox, CropBox, Rotate and Resources
            // are then removed so the sheets do not inherit them.
            pageTree.getCOSObject().setItem(COSName.KIDS, new COSArray());
            pageTree.getCOSObject().setItem(COSName.COUNT, COSInteger.ZERO);

            // remove inheritable attributes
            removeInheritableAttributes(pageTree.getCOSObject());

            // set new output pages
            for (PDPage outputPage : outputPages) {
                // The add call appends each sheet under the root node and updates the counts, so
                // the sheet order matches outputPages.
                pageTree.add(outputPage);
            }

            // update annotations (incl. form fields) and widget destinations
            updatePageAnnots();

            // named destinations
            updateNamedDestinations();

            // outlines
            updateOutlines();

            // open action
            updateOpenAction();

            // By this point annotations, named destinations, outlines and the open action have
            // been rewritten. Those passes need pageTransforms, both page maps and the finished
            // outputPages, so they cannot move before the placement loop.
            inputPdf.save(output);

        } finally {
            // Runs even when loading or processing throws. If loading failed, inputPdf is still
            // null and nothing is closed.
            IOUtils.closeQuietly(inputPdf);
        }

    }

    /**
     * Returns the /Rotate given to each fixed-layout sheet. getTransform turns the page content of
     * the 2-, 3-, 6- and 8-up portrait layouts by -90°, and a -90 sheet rotation (normalised 270)
     * turns it back upright for viewing. When landscapeMode goes with landscape inputs, the swap
     * step in getTransform adds another -90°, so those layouts use 180. The 4-, 9-, 12- and 16-up
     * layouts draw pages unturned and use -90 only in landscape mode.
     */
    public int getOutputPageRot() {
        if (pagesPerSheet == 1 || sheetLandscape != null) {
            return 0;
        }
        if (pagesPerSheet == 2) {
            return landscapeMode ? 180 : -90;
        } else if (pagesPerSheet == 3) {
            return landscapeMode ? 180 : -90;
        } else if (pagesPerSheet == 4) {
            return landscapeMode ? -90 : 0;
        } else if (pagesPerSheet == 6) {
            return landscapeMode ? 180 : -90;
        } else if (pagesPerSheet == 8) {
            return landscapeMode ? 180 : -90;
        } else if (pagesPerSheet == 9) {
            return landscapeMode ? -90 : 0;
        } else if (pagesPerSheet == 12) {
            return landscapeMode ? -90 : 0;
        } else if (pagesPerSheet == 16) {
            return landscapeMode ? -90 : 0;
        } else {
            return 0;
        }
    }

    /**
     * Placement of an input page in its cell of the output page.
     *
     * @param inputPage      rotated input page
     * @param inputPageIndex absolute index within the input document
     * @param outputPage     output page
     * @return transformation matrix (see getOutputPageRot)
     */
    public AffineTransform getTransform(PDPage inputPage, int inputPageIndex, PDPage outputPage) {

        // rotated crop box, same visible-frame convention as the scale step
        PDRectangle inputCropbox = inputPage.getCropBox();
        int rotation = normRot(inputPage.getRotation());
        if (rotation == 90 || rotation == 270) {
            // Only width and height are kept (the origin is 0,0), because getTransform needs just
            // the visible size; the crop-box offset is already removed by the form matrix.
            inputCropbox = new PDRectangle(inputCropbox.getHeight(), inputCropbox.getWidth());
        }

        // output media box
        PDRectangle outputMediabox = outputPage.getMediaBox();

        // The output media box is the unrotated paper, so all cell positions are computed in sheet
        // coordinates before the sheet's /Rotate is applied.
        return getTransform(inputCropbox, inputPageIndex, outputMediabox);
    }

    /**
     * Box-only variant of the transformation.
     *
     * @param inputBox       rotated crop box (visible frame)
     * @param inputPageIndex absolute index within the input document
     * @param outputBox      output media box
     * @return transformation matrix (see getOutputPageRot)
     */
    public AffineTransform getTransform(PDRectangle inputBox, int inputPageIndex, PDRectangle outputBox) {

        // Cell within the sheet: with 4 per sheet, slot 5 is cell 1.
        int num = inputPageIndex % pagesPerSheet;

        // right-to-left: remap the cell index, the placement below stays the same
        if (rightToLeft) {
            // Only the cell number changes; the placement code below stays the same. Counts
            // without a case here, and 2- and 3-up in landscape mode, keep their order.
            switch (pagesPerSheet) {
                case 2 -> {
                    if (!landscapeMode) num = 1 - num;
                }
                case 3 -> {
                    if (!landscapeMode) num = 2 - num;
                }
                // Mirrors the two columns within each row: 0↔1 and 2↔3, e.g. (2/2)*2 + (1 - 0) =
                // 3.
                case 4 -> num = (num / 2) * 2 + (1 - num % 2);       // 2×2: mirror columns
                // Portrait 6-up fills the right sheet column and then the left one, and after the
                // sheet turns these become the visible rows. Reversing within each group of three
                // mirrors a visible row: 3→5, 4→4, 5→3. In landscape, num ^ 1 swaps the right/left
                // pair: 0↔1, 2↔3, 4↔5.
                case 6 -> num = landscapeMode
                        ? (num ^ 1)                                  // swap the two columns
                        : (num / 3) * 3 + (2 - num % 3);
                case 8 -> num = landscapeMode
                        ? (num ^ 1)
                        : (num / 4) * 4 + (3 - num % 4);
                // Reverses each group of three: 0→2, 1→1, 2→0, 3→5, and so on.
                case 9 -> num = (num / 3) * 3 + (2 - num % 3);
                // The group size is the visible row length: 4 in landscape (e.g. 5 → 4 + (3 - 1) =
                // 6) and 3 in portrait (e.g. 4 → 3 + (2 - 1) = 4).
                case 12 -> num = landscapeMode
                        ? (num / 4) * 4 + (3 - num % 4)
                        : (num / 3) * 3 + (2 - num % 3);
                // Reverses each group of four: 5 → 4 + (3 - 1) = 6.
                case 16 -> num = (num / 4) * 4 + (3 - num % 4);
            }
        }

        AffineTransform at = new AffineTransform();

        double inputW = inputBox.getWidth();
        double inputH = inputBox.getHeight();
        double outputW = outputBox.getWidth();
        double outputH = outputBox.getHeight();

        // A landscape box is treated as portrait with its sides exchanged, so all layouts size a
        // portrait page: 842×595 becomes inputW 595, inputH 842. The swap step at the end turns
        // the page into that portrait frame.
        boolean swapped = false;
        if (inputW > inputH) {
            double temp = inputW;
            inputW = inputH;
            inputH = temp;
            swapped = true;
        }

        // One cell covers the whole sheet, so only the swap step can change the matrix.
        if (pagesPerSheet==1) {

            // nothing to do

        } else if (pagesPerSheet==2) {

            // Two halves stacked on the sheet, each 595×421 on A4. The page is turned -90°, so it
            // takes inputH horizontally and inputW vertically. For an A4 page, scale =
            // min(595/842, 421/595) ≈ 0.7067. The translate goes to the top-left corner of the
            // half, because the -90° turn makes the content run downward from there. In landscape
            // mode the order is reversed (cell 0 in the bottom half), because the 180 sheet
            // rotation shows that half on top.
            if (landscapeMode) {
                if (num==0) {
                    // unten
                    at.translate(0, outputH/2);
                } else {
                    // oben
                    at.translate(0, outputH);
                }
            } else {
                // Portrait order: cell 0 in the upper half and cell 1 below. The -90 sheet
                // rotation shows these as left and right.
                if (num==0) {
                    // oben
                    at.translate(0, outputH);
                } else {
                    // unten
                    at.translate(0, outputH/2);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputW / inputH, outputH / 2d / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW-inputH*scale) / 2d, -(outputH / 2d-inputW*scale) / 2d);

            // Ausrichten
            at.rotate(Math.toRadians(-90));

            // Skalieren
            at.scale(scale, scale);

        } else if (pagesPerSheet==3) {

            // Three horizontal bands of outputH/3. The offset (outputH/3)*k is the top edge of
            // band k, because the turned content runs downward from it. For an A4 page on A4,
            // scale = min(595/842, 280.67/595) ≈ 0.4717. Landscape mode starts with the bottom
            // band because the 180 sheet rotation shows it first.
            if (landscapeMode) {
                if (num==0) {
                    // unten
                    at.translate(0, (outputH/3)*1);
                } else if (num==1) {
                    // mitte
                    at.translate(0, (outputH/3)*2);
                } else {
                    // Top band, the last cell in landscape order.
                    at.translate(0, (outputH/3)*3);
                }
            } else {
                // Portrait order runs from the top band down, which appears left to right after
                // the -90 sheet rotation.
                if (num==0) {
                    // oben
                    at.translate(0, (outputH/3)*3);
                } else if (num==1) {
                    // mitte
                    at.translate(0, (outputH/3)*2);
                } else {
                    // unten
                    at.translate(0, (outputH/3)*1);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputW / inputH, outputH / 3d / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW-inputH*scale) / 2d, -(outputH / 3d-inputW*scale) / 2d);

            // Ausrichten
            at.rotate(Math.toRadians(-90));

            // Skalieren
            at.scale(scale, scale);

        } else if (pagesPerSheet==4) {

            // A 2×2 grid without turning the page; the offsets are cell lower-left corners. For an
            // A4 page on A4, scale = min(421/842, 297.5/595) = 0.5, so the centring offsets are 0.
            // In landscape mode the sheet is shown turned 90° counter-clockwise, which makes the
            // sheet's top-right cell the visible top-left. That is why the order starts there.
            if (landscapeMode) {
                if (num==0) {
                    // oben rechts
                    at.translate(outputW/2, outputH/2);
                } else if (num==1) {
                    // unten rechts
                    at.translate(outputW/2, 0);
                } else if (num==2) {
                    // oben links
                    at.translate(0, outputH/2);
                } else {
                    // unten links
                    at.translate(0, 0);
                }
            } else {
                // Portrait order reads row by row from the top-left, with no sheet rotation.
                if (num==0) {
                    // oben links
                    at.translate(0, outputH/2);
                } else if (num==1) {
                    // oben rechts
                    at.translate(outputW/2, outputH/2);
                } else if (num==2) {
                    // unten links
                    at.translate(0, 0);
                } else {
                    // unten rechts
                    at.translate(outputW/2, 0);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputH/2 / inputH, outputW/2 / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW/2-inputW*scale) / 2d, (outputH/2-inputH*scale) / 2d);

            // Skalieren
            at.scale(scale, scale);

        } else if (pagesPerSheet==6) {

            // Cells are half the sheet wide and a third high, with the page turned -90°. For an A4
            // page on A4, scale = min(297.5/842, 280.67/595) ≈ 0.3533. In landscape mode the 180
            // sheet rotation shows the bottom-right cell as the visible top-left, so the order
            // starts there and walks up the sheet.
            if (landscapeMode) {
                if (num==0) {
                    // unten rechts
                    at.translate(outputW/2, (outputH/3)*1);
                } else if (num==1) {
                    // unten links
                    at.translate(0, (outputH/3)*1);
                } else if (num==2) {
                    // mitte rechts
                    at.translate(outputW/2, (outputH/3)*2);
                } else if (num==3) {
                    // mitte links
                    at.translate(0, (outputH/3)*2);
                } else if (num==4) {
                    // oben rechts
                    at.translate(outputW/2, (outputH/3)*3);
                } else {
                    // oben links
                    at.translate(0, (outputH/3)*3);
                }
            } else {
                // Portrait fills the right column top to bottom and then the left one. After the
                // -90 sheet rotation the right column becomes the visible top row, read left to
                // right.
                if (num==0) {
                    // oben rechts
                    at.translate(outputW/2, (outputH/3)*3);
                } else if (num==1) {
                    // mitte rechts
                    at.translate(outputW/2, (outputH/3)*2);
                } else if (num==2) {
                    // unten rechts
                    at.translate(outputW/2, (outputH/3)*1);
                } else if (num==3) {
                    // oben links
                    at.translate(0, (outputH/3)*3);
                } else if (num==4) {
                    // mitte links
                    at.translate(0, (outputH/3)*2);
                } else {
                    // unten links
                    at.translate(0, (outputH/3)*1);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputW/2 / inputH, outputH/3 / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW/2-inputH*scale) / 2d, -(outputH/3-inputW*scale) / 2d);

            // Ausrichten
            at.rotate(Math.toRadians(-90));

            // Skalieren
            at.scale(scale, scale);

        } else if (pagesPerSheet==8) {

            // Four bands of outputH/4 in two columns. For an A4 page on A4, scale = min(297.5/842,
            // 210.5/595) ≈ 0.3533. The landscape order walks up the sheet in right/left pairs,
            // which the 180 sheet rotation turns into the visible reading order.
            if (landscapeMode) {
                if (num==0) {
                    // r0 rechts
                    at.translate(outputW/2, (outputH/4)*1);
                } else if (num==1) {
                    // r0 links
                    at.translate(0, (outputH/4)*1);
                } else if (num==2) {
                    // r1 rechts
                    at.translate(outputW/2, (outputH/4)*2);
                } else if (num==3) {
                    // r1 links
                    at.translate(0, (outputH/4)*2);
                } else if (num==4) {
                    // r2 rechts
                    at.translate(outputW/2, (outputH/4)*3);
                } else if (num==5) {
                    // r2 links
                    at.translate(0, (outputH/4)*3);
                } else if (num==6) {
                    // r3 rechts
                    at.translate(outputW/2, (outputH/4)*4);
                } else {
                    // r3 links
                    at.translate(0, (outputH/4)*4);
                }
            } else if (pageOrderMode == 1) {

                // Column-first order, portrait only. In pairs it fills the top two cells of the
                // right column, then of the left column, then the lower two of each. Seen through
                // the -90 sheet rotation, the first four pages therefore form a 2×2 block in the
                // left half (0 and 1 above, 2 and 3 below), followed by the same in the right
                // half.
                if (num==0) {
                    // oben rechts
                    at.translate(outputW/2, (outputH/4)*4);
                } else if (num==1) {
                    // zweit-oben rechts
                    at.translate(outputW/2, (outputH/4)*3);
                } else if (num==2) {
                    // oben links
                    at.translate(0, (outputH/4)*4);
                } else if (num==3) {
                    // zweit-oben links
                    at.translate(0, (outputH/4)*3);
                } else if (num==4) {
                    // dritt-oben rechts
                    at.translate(outputW/2, (outputH/4)*2);
                } else if (num==5) {
                    // unten rechts
                    at.translate(outputW/2, (outputH/4)*1);
                } else if (num==6) {
                    // dritt-oben links
                    at.translate(0, (outputH/4)*2);
                } else {
                    // unten links
                    at.translate(0, (outputH/4)*1);
                }
            } else {

                // Default portrait order: the right column top to bottom, then the left one, which
                // shows as the upper visible row followed by the lower one.
                if (num==0) {
                    // oben rechts
                    at.translate(outputW/2, (outputH/4)*4);
                } else if (num==1) {
                    // zweit-oben rechts
                    at.translate(outputW/2, (outputH/4)*3);
                } else if (num==2) {
                    // dritt-oben rechts
                    at.translate(outputW/2, (outputH/4)*2);
                } else if (num==3) {
                    // unten rechts
                    at.translate(outputW/2, (outputH/4)*1);
                } else if (num==4) {
                    // oben links
                    at.translate(0, (outputH/4)*4);
                } else if (num==5) {
                    // zweit-oben links
                    at.translate(0, (outputH/4)*3);
                } else if (num==6) {
                    // dritt-oben links
                    at.translate(0, (outputH/4)*2);
                } else {
                    // unten links
                    at.translate(0, (outputH/4)*1);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputW/2 / inputH, outputH/4 / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW/2-inputH*scale) / 2d, -(outputH/4-inputW*scale) / 2d);

            // Ausrichten
            at.rotate(Math.toRadians(-90));

            // Skalieren
            at.scale(scale, scale);

        } else if (pagesPerSheet==9) {

            // 3x3
            if (landscapeMode) {
                // A 3×3 grid without turning the page. For an A4 page on A4, scale =
                // min(280.67/842, 198.33/595) ≈ 0.3333. The landscape order runs down the right
                // column first, because the -90 sheet rotation shows that column as the top row.
                if (num==0) {
                    // oben rechts
                    at.translate(outputW/3*2, outputH/3*2);
                } else if (num==1) {
                    // zweit-oben rechts
                    at.translate(outputW/3*2, outputH/3*1);
                } else if (num==2) {
                    // dritt-oben rechts
                    at.translate(outputW/3*2, outputH/3*0);
                } else if (num==3) {
                    // oben mitte
                    at.translate(outputW/3*1, outputH/3*2);
                } else if (num==4) {
                    // zweit-oben mitte
                    at.translate(outputW/3*1, outputH/3*1);
                } else if (num==5) {
                    // dritt-oben mitte
                    at.translate(outputW/3*1, outputH/3*0);
                } else if (num==6) {
                    // oben links
                    at.translate(outputW/3*0, outputH/3*2);
                } else if (num==7) {
                    // zweit-oben links
                    at.translate(outputW/3*0, outputH/3*1);
                } else {
                    // dritt-oben links
                    at.translate(outputW/3*0, outputH/3*0);
                }
            } else {
                // Portrait order is row by row from the top-left; the y offset outputH/3*2 is the
                // lower edge of the top row.
                if (num==0) {
                    // oben links
                    at.translate(outputW/3*0, outputH/3*2);
                } else if (num==1) {
                    // oben mitte
                    at.translate(outputW/3*1, outputH/3*2);
                } else if (num==2) {
                    // oben rechts
                    at.translate(outputW/3*2, outputH/3*2);
                } else if (num==3) {
                    // zweit-oben links
                    at.translate(outputW/3*0, outputH/3*1);
                } else if (num==4) {
                    // zweit-oben mitte
                    at.translate(outputW/3*1, outputH/3*1);
                } else if (num==5) {
                    // zweit-oben rechts
                    at.translate(outputW/3*2, outputH/3*1);
                } else if (num==6) {
                    // dritt-oben links
                    at.translate(outputW/3*0, outputH/3*0);
                } else if (num==7) {
                    // dritt-oben mitte
                    at.translate(outputW/3*1, outputH/3*0);
                } else {
                    // dritt-oben rechts
                    at.translate(outputW/3*2, outputH/3*0);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputH/3 / inputH, outputW/3 / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW/3-inputW*scale) / 2d, (outputH/3-inputH*scale) / 2d);

            // Skalieren
            at.scale(scale, scale);


        } else if (pagesPerSheet==12) {

            // 3x4
            if (landscapeMode) {
                // Three columns by four rows on the sheet. For an A4 page on A4, scale =
                // min(210.5/842, 198.33/595) = 0.25. Landscape mode walks down the right column
                // first, which the -90 sheet rotation shows as the first of three visible rows of
                // four.
                if (num==0) {
                    // r3 rechts
                    at.translate(outputW/3*2, outputH/4*3);
                } else if (num==1) {
                    // r2 rechts
                    at.translate(outputW/3*2, outputH/4*2);
                } else if (num==2) {
                    // r1 rechts
                    at.translate(outputW/3*2, outputH/4*1);
                } else if (num==3) {
                    // r0 rechts
                    at.translate(outputW/3*2, outputH/4*0);
                } else if (num==4) {
                    // r3 mitte
                    at.translate(outputW/3*1, outputH/4*3);
                } else if (num==5) {
                    // r2 mitte
                    at.translate(outputW/3*1, outputH/4*2);
                } else if (num==6) {
                    // r1 mitte
                    at.translate(outputW/3*1, outputH/4*1);
                } else if (num==7) {
                    // r0 mitte
                    at.translate(outputW/3*1, outputH/4*0);
                } else if (num==8) {
                    // r3 links
                    at.translate(outputW/3*0, outputH/4*3);
                } else if (num==9) {
                    // r2 links
                    at.translate(outputW/3*0, outputH/4*2);
                } else if (num==10) {
                    // r1 links
                    at.translate(outputW/3*0, outputH/4*1);
                } else {
                    // r0 links
                    at.translate(outputW/3*0, outputH/4*0);
                }
            } else {
                // Portrait order is row by row from the top, three cells per row.
                if (num==0) {
                    // r3 links
                    at.translate(outputW/3*0, outputH/4*3);
                } else if (num==1) {
                    // r3 mitte
                    at.translate(outputW/3*1, outputH/4*3);
                } else if (num==2) {
                    // r3 rechts
                    at.translate(outputW/3*2, outputH/4*3);
                } else if (num==3) {
                    // r2 links
                    at.translate(outputW/3*0, outputH/4*2);
                } else if (num==4) {
                    // r2 mitte
                    at.translate(outputW/3*1, outputH/4*2);
                } else if (num==5) {
                    // r2 rechts
                    at.translate(outputW/3*2, outputH/4*2);
                } else if (num==6) {
                    // r1 links
                    at.translate(outputW/3*0, outputH/4*1);
                } else if (num==7) {
                    // r1 mitte
                    at.translate(outputW/3*1, outputH/4*1);
                } else if (num==8) {
                    // r1 rechts
                    at.translate(outputW/3*2, outputH/4*1);
                } else if (num==9) {
                    // r0 links
                    at.translate(outputW/3*0, outputH/4*0);
                } else if (num==10) {
                    // r0 mitte
                    at.translate(outputW/3*1, outputH/4*0);
                } else {
                    // r0 rechts
                    at.translate(outputW/3*2, outputH/4*0);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputH/4 / inputH, outputW/3 / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW/3-inputW*scale) / 2d, (outputH/4-inputH*scale) / 2d);

            // Skalieren
            at.scale(scale, scale);



        } else if (pagesPerSheet==16) {

            // pattern:
            //  01 02 03 04
            //  05 06 07 08
            //  09 10 11 12
            //  13 14 15 16

            // 4x4
            if (landscapeMode) {
                // A 4×4 grid; for an A4 page on A4, scale = min(210.5/842, 148.75/595) = 0.25.
                // Landscape mode walks down each sheet column from the right, which the -90 sheet
                // rotation turns into rows read left to right.
                if (num==0) {
                    // r0 rechts
                    at.translate(outputW/4*3, outputH/4*3);
                } else if (num==1) {
                    // r1 rechts
                    at.translate(outputW/4*3, outputH/4*2);
                } else if (num==2) {
                    // r2 rechts
                    at.translate(outputW/4*3, outputH/4*1);
                } else if (num==3) {
                    // r3 rechts
                    at.translate(outputW/4*3, outputH/4*0);
                } else if (num==4) {
                    // r0 mitte rechts
                    at.translate(outputW/4*2, outputH/4*3);
                } else if (num==5) {
                    // r1 mitte rechts
                    at.translate(outputW/4*2, outputH/4*2);
                } else if (num==6) {
                    // r2 mitte rechts
                    at.translate(outputW/4*2, outputH/4*1);
                } else if (num==7) {
                    // r3 mitte rechts
                    at.translate(outputW/4*2, outputH/4*0);
                } else if (num==8) {
                    // r0 mitte links
                    at.translate(outputW/4*1, outputH/4*3);
                } else if (num==9) {
                    // r1 mitte links
                    at.translate(outputW/4*1, outputH/4*2);
                } else if (num==10) {
                    // r2 mitte links
                    at.translate(outputW/4*1, outputH/4*1);
                } else if (num==11) {
                    // r3 mitte links
                    at.translate(outputW/4*1, outputH/4*0);
                } else if (num==12) {
                    // r0 links
                    at.translate(outputW/4*0, outputH/4*3);
                } else if (num==13) {
                    // r1 links
                    at.translate(outputW/4*0, outputH/4*2);
                } else if (num==14) {
                    // r2 links
                    at.translate(outputW/4*0, outputH/4*1);
                } else {
                    // r3 links
                    at.translate(outputW/4*0, outputH/4*0);
                }
            } else {
                // Portrait order follows the pattern shown above, row by row from the top-left.
                if (num==0) {
                    // r0 links
                    at.translate(outputW/4*0, outputH/4*3);
                } else if (num==1) {
                    // r0 mitte links
                    at.translate(outputW/4*1, outputH/4*3);
                } else if (num==2) {
                    // r0 mitte rechts
                    at.translate(outputW/4*2, outputH/4*3);
                } else if (num==3) {
                    // r0 rechts
                    at.translate(outputW/4*3, outputH/4*3);
                } else if (num==4) {
                    // r1 links
                    at.translate(outputW/4*0, outputH/4*2);
                } else if (num==5) {
                    // r1 mitte links
                    at.translate(outputW/4*1, outputH/4*2);
                } else if (num==6) {
                    // r1 mitte rechts
                    at.translate(outputW/4*2, outputH/4*2);
                } else if (num==7) {
                    // r1 rechts
                    at.translate(outputW/4*3, outputH/4*2);
                } else if (num==8) {
                    // r2 links
                    at.translate(outputW/4*0, outputH/4*1);
                } else if (num==9) {
                    // r2 mitte links
                    at.translate(outputW/4*1, outputH/4*1);
                } else if (num==10) {
                    // r2 mitte rechts
                    at.translate(outputW/4*2, outputH/4*1);
                } else if (num==11) {
                    // r2 rechts
                    at.translate(outputW/4*3, outputH/4*1);
                } else if (num==12) {
                    // r3 links
                    at.translate(outputW/4*0, outputH/4*0);
                } else if (num==13) {
                    // r3 mitte links
                    at.translate(outputW/4*1, outputH/4*0);
                } else if (num==14) {
                    // r3 mitte rechts
                    at.translate(outputW/4*2, outputH/4*0);
                } else {
                    // r3 rechts
                    at.translate(outputW/4*3, outputH/4*0);
                }
            }

            // Skalierung feststellen
            double scale = Math.min(outputH/4 / inputH, outputW/4 / inputW) * marginScale;

            // Mittig positionieren
            at.translate((outputW/4-inputW*scale) / 2d, (outputH/4-inputH*scale) / 2d);

            // Skalieren
            at.scale(scale, scale);

        }

        // These steps are applied to the content before the layout steps above. A point (x, y) of
        // the landscape page goes to (y, inputH - x), which maps the landscape box onto the
        // portrait inputW × inputH box that the layout scaled and centred. The page thus ends up
        // turned a further -90°.
        if (swapped) {
            // bei querformat nach links rotieren und positionieren
            at.translate(0, inputH);
            at.rotate(Math.toRadians(-90));
        }

        // Maps form space (the upright visible page at the origin) to sheet coordinates. With an
        // unknown pagesPerSheet only the swap step applies.
        return at;
    }

    /**
     * Logical (visible) page size: swapped for the two quarter-turn rotations,
     * as the rest of the pipeline works in the visible frame.
     */
    private static float[] visibleSize(PDPage page) {
        // Used by chooseSheetGrid and getSheetTransform, so the grid is sized for the page as
        // seen, matching the upright frame that pageToForm produces.
        PDRectangle cropBox = page.getCropBox();
        int rotation = normRot(page.getRotation());
        boolean quarterTurn = rotation == 90 || rotation == 270;
        return new float[]{quarterTurn ? cropBox.getHeight() : cropBox.getWidth(),
                quarterTurn ? cropBox.getWidth() : cropBox.getHeight()};
    }

    /**
     * Grid (columns, rows) for a pages-per-sheet count; counts without a fixed
     * grid get a near-square one.
     */
    private static int[] gridOf(int pagesPerSheet) {
        // Listed grids are wider than tall; chooseSheetGrid also tries the transposed grid, so the
        // order here only decides the preferred candidate.
        return switch (pagesPerSheet) {
            case 2 -> new int[]{2, 1};
            case 3 -> new int[]{3, 1};
            case 4 -> new int[]{2, 2};
            case 6 -> new int[]{3, 2};
            case 8 -> new int[]{4, 2};
            case 9 -> new int[]{3, 3};
            case 12 -> new int[]{4, 3};
            case 16 -> new int[]{4, 4};
            // other counts: near-square grid
            default -> {
                // Columns are the rounded-up square root and rows are what is needed for the rest:
                // 5 gives 3×2, 7 gives 3×3, 10 gives 4×3.
                int cols = (int) Math.ceil(Math.sqrt(pagesPerSheet));
                yield new int[]{cols, (int) Math.ceil((double) pagesPerSheet / cols)};
            }
        };
    }

    /**
     * Chooses the sheet box and grid: the grid and its transpose are tried on
     * the sheet and the one that scales the first page largest wins.
     */
    void chooseSheetGrid(PDPage firstPage) {
        // The paper's short and long sides are taken independently of how paperSize was given, so
        // sheetLandscape alone fixes the orientation.
        float w = Math.min(paperSize.getWidth(), paperSize.getHeight());
        float h = Math.max(paperSize.getWidth(), paperSize.getHeight());
        sheetBox = sheetLandscape ? new PDRectangle(h, w) : new PDRectangle(w, h);
        // Only the first page's visible size is used. Later pages of another size are fitted into
        // the same cells by getSheetTransform.
        float[] page = visibleSize(firstPage);

        int[] g = gridOf(pagesPerSheet);
        // Example for 6 per sheet on portrait A4 (595×842) with A4 pages: {2,3} gives
        // min(297.5/595, 280.67/842) ≈ 0.333, and {3,2} gives min(198.33/595, 421/842) ≈ 0.333.
        // That is not 1% better, so 2 columns by 3 rows remain.
        int[][] candidates = sheetLandscape
                ? new int[][]{g, {g[1], g[0]}}  // landscape: grid as listed first
                : new int[][]{{g[1], g[0]}, g}; // portrait: transposed grid first

        // The start value -1 makes the first candidate win even when its scale is 0.
        double best = -1;
        for (int[] c : candidates) {
            // Each candidate gets the scale at which the page fits one cell. The smaller of the
            // width and height ratios limits the fit.
            double scale = Math.min(
                    sheetBox.getWidth() / c[0] / page[0],
                    sheetBox.getHeight() / c[1] / page[1]);
            // a later candidate has to be more than 1% better, so ties go to
            // the first one
            if (scale > best * 1.01) {
                // The grid is stored in fields that getSheetTransform and drawSheetBorders read,
                // so this method must run before any placement.
                best = scale;
                sheetCols = c[0];
                sheetRows = c[1];
            }
        }
    }

    /**
     * Grid cell of an input page. Left-to-right fills rows, top-to-bottom
     * (pageOrderMode 1) fills columns; right-to-left mirrors the column order.
     */
    AffineTransform getSheetTransform(PDPage inputPage, int inputPageIndex) {
        // Cell index within the sheet, e.g. slot 7 with 6 per sheet is cell 1.
        int num = inputPageIndex % pagesPerSheet;
        int col;
        int row;
        // With 2 columns and 3 rows, cell 3 is at row 1, column 1 left-to-right, or column 1, row
        // 0 top-to-bottom.
        if (pageOrderMode == 1) {
            // top to bottom: column after column
            col = num / sheetRows;
            row = num % sheetRows;
        } else {
            // left to right: row after row (default)
            row = num / sheetCols;
            col = num % sheetCols;
        }
        // Only the column is mirrored; rows still run from the top.
        if (rightToLeft) {
            col = sheetCols - 1 - col;
        }

        // Each page is fitted to its own visible size, so mixed page sizes each get their best fit
        // in equal cells.
        double cellW = (double) sheetBox.getWidth() / sheetCols;
        double cellH = (double) sheetBox.getHeight() / sheetRows;
        float[] page = visibleSize(inputPage);
        // Example: a 595×842 sheet with 2×3 cells of 297.5×280.67 and an A4 page gives scale =
        // min(0.5, 0.3333) ≈ 0.3333.
        double scale = Math.min(cellW / page[0], cellH / page[1]) * marginScale;

        // No rotation is needed because pageToForm already made the content upright. Rows are
        // counted from the top, hence the height minus (row + 1) cells. Cell row 1, column 1 in
        // the example gives x ≈ 297.5 + 49.58 and y ≈ 280.67.
        AffineTransform at = new AffineTransform();
        // pure translate + scale, centered in the cell
        at.translate(col * cellW + (cellW - page[0] * scale) / 2d,
                sheetBox.getHeight() - (row + 1) * cellH + (cellH - page[1] * scale) / 2d);
        at.scale(scale, scale);
        return at;
    }

    /** Cutting guides for the grid layout. */
    private void drawSheetBorders(PDPage page) throws IOException {
        // Only interior lines are drawn: 1 to cols-1 vertical and 1 to rows-1 horizontal, each
        // across the full sheet. A 1×1 grid gets no lines.
        float w = sheetBox.getWidth();
        float h = sheetBox.getHeight();

        // APPEND adds a new content stream after the placed pages. The try block closes it even
        // when drawing throws.
        try (PDPageContentStream contentStream = new PDPageContentStream(inputPdf, page,
                PDPageContentStream.AppendMode.APPEND, true)) {

            // Saving and restoring keeps the line width and colour inside this stream.
            contentStream.saveGraphicsState();
            contentStream.setLineWidth(borderWidth);
            contentStream.setStrokingColor(borderColor);

            for (int c = 1; c < sheetCols; c++) {
                drawLine(contentStream, w * c / sheetCols, 0, w * c / sheetCols, h);
            }
            for (int r = 1; r < sheetRows; r++) {
                drawLine(contentStream, 0, h * r / sheetRows, w, h * r / sheetRows);
            }

            contentStream.restoreGraphicsState();
        }
    }

    /**
     * Each segment is stroked on its own, so every line is a separate path.
     */
    private void drawLine(PDPageContentStream contentStream, float x1, float y1, float x2, float y2) throws IOException {
        contentStream.moveTo(x1, y1);
        contentStream.lineTo(x2, y2);
        contentStream.stroke();
    }


    /**
     * Draws the fixed-layout cell boundaries in unrotated sheet coordinates from the media box.
     * The cells of getTransform are laid out in the same frame, so the lines still match after the
     * sheet's /Rotate. Counts without a case get an empty appended stream.
     */
    public void drawBorders(PDPage page) throws IOException {

        PDRectangle pageBox = page.getMediaBox();
        float x = 0;
        float y = 0;
        float boxW = pageBox.getWidth();
        float boxH = pageBox.getHeight();

        // Stream is appended and compressed; it is closed at the end of the method.
        PDPageContentStream contentStream = new PDPageContentStream(inputPdf, page, PDPageContentStream.AppendMode.APPEND, true);

        contentStream.saveGraphicsState();
        contentStream.setLineWidth(borderWidth);
        contentStream.setStrokingColor(borderColor);

        if (pagesPerSheet == 2) {
            // mittig horizontal
            drawLine(contentStream, x, y + boxH / 2f, x + boxW, y + boxH / 2f);
        } else if (pagesPerSheet == 3) {
            // oben
            drawLine(contentStream, x, y + boxH / 3f * 2f, x + boxW, y + boxH / 3f * 2f);
            // unten
            drawLine(contentStream, x, y + boxH / 3f * 1f, x + boxW, y + boxH / 3f * 1f);
        } else if (pagesPerSheet == 4) {
            // mittig horizontal
            drawLine(contentStream, x, y + boxH / 2f, x + boxW, y + boxH / 2f);
            // mittig vertikal
            drawLine(contentStream, x + boxW / 2f, y, x + boxW / 2f, y + boxH);
        } else if (pagesPerSheet == 6) {
            // oben
            drawLine(contentStream, x, y + boxH / 3f * 2f, x + boxW, y + boxH / 3f * 2f);
            // unten
            drawLine(contentStream, x, y + boxH / 3f * 1f, x + boxW, y + boxH / 3f * 1f);
            // mittig vertikal
            drawLine(contentStream, x + boxW / 2f, y, x + boxW / 2f, y + boxH);
        } else if (pagesPerSheet == 8) {
            // obere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 3f, x + boxW, y + boxH / 4f * 3f);
            // mittlere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 2f, x + boxW, y + boxH / 4f * 2f);
            // untere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 1f, x + boxW, y + boxH / 4f * 1f);
            // mittig vertikal
            drawLine(contentStream, x + boxW / 2f, y, x + boxW / 2f, y + boxH);
        } else if (pagesPerSheet == 9) {
            // oben
            drawLine(contentStream, x, y + boxH / 3f * 2f, x + boxW, y + boxH / 3f * 2f);
            // unten
            drawLine(contentStream, x, y + boxH / 3f * 1f, x + boxW, y + boxH / 3f * 1f);
            // rechts
            drawLine(contentStream, x + boxW / 3f * 2f, y, x + boxW / 3f * 2f, y + boxH);
            // links
            drawLine(contentStream, x + boxW / 3f * 1f, y, x + boxW / 3f * 1f, y + boxH);
        } else if (pagesPerSheet == 12) {
            // obere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 3f, x + boxW, y + boxH / 4f * 3f);
            // mittlere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 2f, x + boxW, y + boxH / 4f * 2f);
            // untere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 1f, x + boxW, y + boxH / 4f * 1f);

            // rechte Spaltenscheide
            drawLine(contentStream, x + boxW / 3f * 2f, y, x + boxW / 3f * 2f, y + boxH);
            // linke Spaltenscheide
            drawLine(contentStream, x + boxW / 3f * 1f, y, x + boxW / 3f * 1f, y + boxH);
        } else if (pagesPerSheet == 16) {
            // obere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 3f, x + boxW, y + boxH / 4f * 3f);
            // mittlere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 2f, x + boxW, y + boxH / 4f * 2f);
            // untere Reihenscheide
            drawLine(contentStream, x, y + boxH / 4f * 1f, x + boxW, y + boxH / 4f * 1f);
            // rechte Spaltenscheide
            drawLine(contentStream, x + boxW / 4f * 3f, y, x + boxW / 4f * 3f, y + boxH);
            // mittlere Spaltenscheide
            drawLine(contentStream, x + boxW / 4f * 2f, y, x + boxW / 4f * 2f, y + boxH);
            // linke Spaltenscheide
            drawLine(contentStream, x + boxW / 4f * 1f, y, x + boxW / 4f * 1f, y + boxH);
        }

        contentStream.restoreGraphicsState();
        contentStream.close();

    }

    /**
     * Reuses the page's own resources and turns its content into a reusable form, so each
     * placement is a single drawForm call and repeat copies share one form.
     */
    public PDFormXObject pageToForm(PDPage page) throws IOException {

        // page to stream
        PDStream newStream = new PDStream(inputPdf, page.getContents(), COSName.FLATE_DECODE);

        // stream to form
        PDFormXObject form = new PDFormXObject(newStream);

        // set resources
        form.setResources(page.getResources());

        // set bounding box
        PDRectangle cropBox = page.getCropBox();
        // The bounding box is the crop box in the page's original space, so the form clips
        // everything outside the visible area. The matrix below then maps this box to the origin.
        form.setBBox(cropBox);

        // set rotation transformation matrix
        AffineTransform matrix = new AffineTransform();
        // Negative and oversized /Rotate values are normalised first, so -90 is handled as 270.
        int rotation = normRot(page.getRotation());
        float cw = cropBox.getWidth();
        float ch = cropBox.getHeight();
        // Each case makes the visible page upright with its lower-left corner at (0,0).
        switch (rotation) {
            case 90: // 90°-Drehung
                // Maps (x, y) to (y, cw - x): a 595×842 page becomes an 842×595 box, i.e. the page
                // as shown when turned 90° clockwise.
                matrix.translate(0, cw);
                matrix.rotate(Math.toRadians(-90));
                break;
            case 180: // 180°-Drehung
                // Maps (x, y) to (cw - x, ch - y), a half turn within the same box.
                matrix.translate(cw, ch);
                matrix.rotate(Math.toRadians(180));
                break;
            case 270: // 270°-Drehung
                // Maps (x, y) to (ch - y, x), the quarter turn the other way, again swapping the
                // box's sides.
                matrix.translate(ch, 0);
                matrix.rotate(Math.toRadians(90));
                break;
            default: // 0°-Drehung
                break;
        }
        // shift form matrix to crop box origin
        matrix.translate(-cropBox.getLowerLeftX(), -cropBox.getLowerLeftY());

        // An identity matrix is left unset, so run() has nothing to concatenate for plain pages
        // with a zero crop origin.
        if (!matrix.isIdentity()) {
            form.setMatrix(matrix);
        }

        // transfer some page attributes
        transfer(page.getCOSObject(), form.getCOSObject(), "Group", "LastModified", "Metadata");

        // done
        return form;
    }

    private static void transfer(COSDictionary srcDict, COSDictionary destDict, String... filter) throws IOException {
        // transfer some page attributes
        List<String> filterList = Arrays.asList(filter);
        // Only keys named in the filter are copied. Keys missing from the source are skipped, so
        // the form gets no empty entries.
        for (Map.Entry<COSName, COSBase> entry : srcDict.entrySet()) {
            COSName key = entry.getKey();
            if (filterList.contains(key.getName())) {
                destDict.setItem(key, entry.getValue());
            }
        }
    }

    /**
     * Repairs pages whose effective MediaBox/CropBox is empty or non-finite.
     * Such pages get their own usable MediaBox or raw CropBox, else the box
     * of the nearest page with a usable box, else A4.
     *
     * @param doc source document
     */
    static void repairEmptyPageBoxes(PDDocument doc) {
        // First pass: record each page whose effective crop box is usable, and repair the others
        // from their own media box or their raw /CropBox entry. Pages with neither stay null in
        // usable.
        int n = doc.getNumberOfPages();
        PDRectangle[] usable = new PDRectangle[n];
        boolean anyBroken = false;
        for (int i = 0; i < n; i++) {
            PDPage page = doc.getPage(i);
            if (usableBox(page.getCropBox())) {
                usable[i] = page.getCropBox();
                continue;
            }
            // fall back to the raw CropBox entry, resolved along the page tree
            COSBase rawCrop = PDPageTree.getInheritableAttribute(page.getCOSObject(), COSName.CROP_BOX);
            // The raw entry is read as a rectangle of its own, so a usable /CropBox still counts
            // even when the effective box PDFBox computes is not usable.
            PDRectangle crop = rawCrop instanceof COSArray ? new PDRectangle((COSArray) rawCrop) : null;
            PDRectangle box = usableBox(page.getMediaBox()) ? page.getMediaBox() : usableBox(crop) ? crop : null;
            if (box != null) {
                setBoxes(page, box);
                usable[i] = box;
            } else {
                anyBroken = true;
            }
        }
        // Documents whose pages all had or got a usable box end here; the neighbour search runs
        // only when needed.
        if (!anyBroken) {
            return;
        }
        for (int i = 0; i < n; i++) {
            if (usable[i] != null) {
                continue;
            }
            PDRectangle box = null;
            // Searches outward one step at a time and checks the earlier page first at each
            // distance. For usable = [A, null, null, B], page 1 takes A and page 2 takes B. Pages
            // repaired in this loop are not written back to usable, so they never serve as a
            // source.
            for (int d = 1; box == null && (i - d >= 0 || i + d < n); d++) {
                if (i - d >= 0 && usable[i - d] != null) {
                    box = usable[i - d];
                } else if (i + d < n && usable[i + d] != null) {
                    box = usable[i + d];
                }
            }
            // no page with a usable box at all: use A4
            if (box == null) {
                box = PDRectangle.A4;
            }
            // The box is copied into both MediaBox and CropBox, so the placement code sees a
            // consistent visible area.
            setBoxes(doc.getPage(i), box);
        }
    }

    /**
     * Removes the inheritable entries MediaBox, CropBox, Rotate and Resources
     * from a pages node, so they are not inherited by the new output pages.
     */
    static void removeInheritableAttributes(COSDictionary pagesNode) {
        // The sheets set their own media box and rotation. A leftover inherited /Rotate or
        // /CropBox on the root node would otherwise apply to any sheet that lacks the entry.
        pagesNode.removeItem(COSName.MEDIA_BOX);
        pagesNode.removeItem(COSName.CROP_BOX);
        pagesNode.removeItem(COSName.ROTATE);
        pagesNode.removeItem(COSName.RESOURCES);
    }

    /**
     * Separate rectangle objects for the two boxes, so changing one later does not change the
     * other.
     */
    private static void setBoxes(PDPage page, PDRectangle box) {
        page.setMediaBox(new PDRectangle(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight()));
        page.setCropBox(new PDRectangle(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight()));
    }

    /**
     * Rejects null, zero or negative sizes, and corners that are NaN or infinite. NaN also fails
     * the "> 0" checks.
     */
    private static boolean usableBox(PDRectangle box) {
        return box != null && box.getWidth() > 0 && box.getHeight() > 0
                && Float.isFinite(box.getLowerLeftX()) && Float.isFinite(box.getLowerLeftY())
                && Float.isFinite(box.getUpperRightX()) && Float.isFinite(box.getUpperRightY());
    }

    /**
     * Rejects transforms with any NaN or infinite entry, and singular ones (determinant 0). An
     * example is a scale of 0, which would collapse the page to a point.
     */
    private static boolean finite(AffineTransform at) {
        double[] m = new double[6];
        at.getMatrix(m);
        for (double v : m) {
            if (!Double.isFinite(v)) {
                return false;
            }
        }
        return at.getDeterminant() != 0;
    }

    /**
     * Draws a form into a page's content stream while applying a
     * transformation.
     *
     * @param targetPage output page
     * @param form form
     * @param transform transformation matrix
     * @throws IOException
     */
    private void addFormToPage(PDPage targetPage, PDFormXObject form, AffineTransform transform) throws IOException {
        // Such a page is skipped for drawing only; its transform is still stored, and annotations
        // and destinations are still mapped.
        if (!finite(transform)) {
            // degenerate or non-finite placement: nothing to draw
            return;
        }

        // content stream setup
        PDPageContentStream contentStream = new PDPageContentStream(inputPdf, targetPage, PDPageContentStream.AppendMode.APPEND, true);
        // The transform is confined between save and restore, so the next appended stream starts
        // from the untransformed sheet.
        contentStream.saveGraphicsState();

        // transform
        contentStream.transform(new Matrix(transform));

        // show form
        contentStream.drawForm(form);
        contentStream.restoreGraphicsState();

        // done
        contentStream.close();
    }

    /**
     * Only the lower-left and upper-right corners are transformed, and the rectangle is built from
     * their images. For a plain scale and translate, 0.5 and (0, 421) turn [100 100 200 200] into
     * [50 471 100 521].
     */
    private PDRectangle transformRect(PDRectangle rect, AffineTransform transform) {
        float[] points = {
                rect.getLowerLeftX(), rect.getLowerLeftY(),
                rect.getUpperRightX(), rect.getUpperRightY(),
                0, 0,
                0, 0
        };
        // Writes the two transformed points into slots 4 to 7 of the same array, leaving the
        // source corners intact.
        transform.transform(points, 0, points, 4, 2);
        return new PDRectangle(points[4], points[5], points[6] - points[4], points[7] - points[5]);
    }

    /**
     * Walks each input page's XObject resources and hands every XObject to updateXObject with that
     * page's index, so forms get that page's sheet transform.
     */
    private void updatePageXObjects() throws IOException {
        int numPages = inputPages.length;
        for (int inputPageIndex = 0; inputPageIndex < numPages; inputPageIndex++) {
            PDPage inputPage = inputPages[inputPageIndex];
            PDResources resources = inputPage.getResources();
            if (resources == null || resources.getXObjectNames() == null) {
                continue;
            }
            for (COSName name : resources.getXObjectNames()) {
                PDXObject xobject = resources.getXObject(name);
                if (xobject != null) {
                    updateXObject(xobject, inputPageIndex);
                }
            }
        }
    }

    private void updateXObject(PDXObject xobject, int inputPageIndex) throws IOException {
        // A null XObject, or one already handled through another page or annotation, is left
        // alone. The set is filled before the update, so an object is never transformed twice.
        if (xobject == null || updatedXObjects.contains(xobject.getCOSObject())) {
            return;
        }
        updatedXObjects.add(xobject.getCOSObject());
        // Uses the transform of the page that reached the object first; later pages that share it
        // do not change it again.
        AffineTransform pageTransform = pageTransforms[inputPageIndex];
        // Only form XObjects have a matrix to adjust; images and PostScript XObjects need nothing.
        if (xobject instanceof PDFormXObject formObj) {
            Matrix matrix = formObj.getMatrix();
            if (matrix == null) {
                matrix = new Matrix();
            }
            // The existing matrix is applied first and the page transform after it. An appearance
            // stream thus gets the same turn and scale as the page it sits on, while its /Rect is
            // moved separately in updateAnnotation.
            matrix.concatenate(new Matrix(pageTransform));
            formObj.setMatrix(matrix.createAffineTransform());
        } else if (xobject instanceof PDImageXObject object) {
            // nothing to do
        } else if (xobject instanceof PDPostScriptXObject object) {
            // nothing to do
        } else {
            System.err.println("Unsupported xobject: " + xobject);
        }
    }

    /**
     * Moves every input page's annotations onto that page's sheet and transforms their geometry.
     */
    private void updatePageAnnots() throws IOException {
        int numPages = inputPages.length;
        for (int inputPageIndex = 0; inputPageIndex < numPages; inputPageIndex++) {
            PDPage inputPage = inputPages[inputPageIndex];
            if (inputPage.getAnnotations() == null) {
                continue;
            }
            // In repeat mode the annotations go onto the page's own sheet and are placed using the
            // first cell's transform.
            PDPage outputPage = outputPages[sheetOf(inputPageIndex)];
            ArrayList<PDAnnotation> newAnnots = new ArrayList<>();
            // Starts from what the sheet already holds, so annotations of several pages that share
            // a sheet accumulate instead of replacing each other.
            newAnnots.addAll(outputPage.getAnnotations());
            for (PDAnnotation annot : inputPage.getAnnotations()) {
                // The annotation is kept on the sheet even when its update throws; the exception
                // is only printed.
                newAnnots.add(annot);
                try {
                    updateAnnotation(annot, inputPageIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An empty list leaves the sheet's /Annots untouched.
            if (newAnnots.size() > 0) {
                outputPage.setAnnotations(newAnnots);
            }
        }
    }

    /**
     * Normalizes a rotation in degrees (also negative ones, e.g. the −90 of
     * getOutputPageRot) into 0‑359.
     */
    public static int normRot(int rot) {
        // -90 gives 270, 450 gives 90 and 360 gives 0. Adding 360 after the first modulo makes
        // negative results positive.
        return ((rot % 360) + 360) % 360;
    }

    /**
     * Transforms (0,0) and (1,1) and returns the horizontal distance of their images, i.e. the
     * scale factor along the axes. A scale of 0.5 gives 0.5, and after a -90° turn the same 0.5
     * still appears in the x difference. For other angles it is not the true scale.
     */
    private float calcScale(AffineTransform at) {
        float[] values = new float[]{
            0, 0,
            1, 1,
            0, 0,
            0, 0,
        };
        at.transform(values, 0, values, 4, 2);
        return Math.abs(values[4] - values[6]);
    }

    /**
     * Parses a default-appearance string into tokens, multiplies the operand before each Tf
     * operator by the page scale, and writes the tokens back. For example "/Helv 12 Tf 0 g" at
     * scale 0.5 becomes a size of 6; a size of 0 stays 0.
     */
    private String scaleAppearanceFontSize(String content, AffineTransform at) throws IOException {
        if (content == null) {
            return null;
        }
        float fontScale = calcScale(at);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ContentStreamWriter contentWriter = new ContentStreamWriter(bout);
        // The DA string is turned into bytes as US-ASCII and read back the same way, so characters
        // outside ASCII are not preserved.
        PDFStreamParser parser = new PDFStreamParser(content.getBytes(StandardCharsets.US_ASCII));
        List<Object> tokens = new ArrayList<>();
        for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
            tokens.add(token);
            if (token instanceof Operator) {
                String name = ((Operator) token).getName();
                if ("Tf".equals(name)) {
                    // When Tf has just been added, its size operand is second from the end. If
                    // that token is not a number, the cast throws and the caller prints the
                    // exception.
                    float size = ((COSNumber) tokens.get(tokens.size() - 2)).floatValue();
                    tokens.set(tokens.size() - 2, new COSFloat(size * fontScale));
                }
            }
        }
        contentWriter.writeTokens(tokens);
        return bout.toString(StandardCharsets.US_ASCII);
    }

    /**
     * Each annotation is processed once, keyed by its COS object, even if it appears on several
     * pages.
     */
    private void updateAnnotation(PDAnnotation annot, int inputPageIndex) throws IOException {
        if (updatedAnnotations.contains(annot.getCOSObject())) {
            return;
        }
        updatedAnnotations.add(annot.getCOSObject());
        AffineTransform pageTransform = pageTransforms[inputPageIndex];
        // update page object
        PDPage annotPage = annot.getPage();
        if (annotPage != null) {
            // The /P entry is pointed at the sheet dictionary that now holds the page.
            annot.setPage(new PDPage(inputOutputPageDictMap.get(annotPage.getCOSObject())));
        }
        // update rectangle
        PDRectangle annotRect = annot.getRectangle();
        if (annotRect != null) {
            // Uses the full page-to-sheet transform, so the rectangle follows the page's crop
            // offset, rotation, cell offset and scale.
            annot.setRectangle(transformRect(annotRect, pageTransform));
        }
        // update appearences
        PDAppearanceDictionary ap = annot.getAppearance();
        if (ap != null) {
            // normal appearence
            PDAppearanceEntry normalAp = ap.getNormalAppearance();
            // Only single-stream appearances are adjusted; state sub-dictionaries (for example
            // checkbox on/off states) are not streams and are left as they are.
            if (normalAp != null && normalAp.isStream()) {
                PDXObject formObj = new PDFormXObject((COSStream) normalAp.getCOSObject());
                updateXObject(formObj, inputPageIndex);
            }
            // down appearence
            PDAppearanceEntry downAp = ap.getDownAppearance();
            if (downAp != null && downAp.isStream()) {
                PDXObject formObj = new PDFormXObject((COSStream) downAp.getCOSObject());
                updateXObject(formObj, inputPageIndex);
            }
            // rollover appearence
            PDAppearanceEntry rolloverAp = ap.getRolloverAppearance();
            if (rolloverAp != null && rolloverAp.isStream()) {
                PDXObject formObj = new PDFormXObject((COSStream) rolloverAp.getCOSObject());
                updateXObject(formObj, inputPageIndex);
            }
        }
        // update destination
        if (annot instanceof PDAnnotationLink linkAnnot) {
            PDDestination dest;
            try {
                // Reading the destination may throw for a malformed /Dest.
                dest = linkAnnot.getDestination();
            } catch (IOException e) {
                logBrokenDestination("link annotation", e);
                // drop the broken reference instead of failing the merge: a
                // link annotation without a destination is valid and points to
                // nothing
                linkAnnot.getCOSObject().removeItem(COSName.DEST);
                dest = null;
            }
            // A link with an action instead of /Dest gets null here, so only the action update
            // below does anything.
            updateDestination(dest);
            // GoTo actions (incl. /Next chain)
            updateAction(annot.getCOSObject().getDictionaryObject(COSName.A));
        } else if (annot instanceof PDAnnotationWidget widgetAnnot) {
            // GoTo actions (incl. /Next chain)
            updateAction(annot.getCOSObject().getDictionaryObject(COSName.A));
            // widget annotations are rotated along with the output page
            int pageRot = getOutputPageRot();
            // Only fixed-layout sheets have a non-zero /Rotate. Adding it to the widget's own
            // rotation keeps field text in line with the sheet, e.g. -90 + 0 becomes 270.
            if (pageRot != 0) {
                PDAppearanceCharacteristicsDictionary appChDict = widgetAnnot.getAppearanceCharacteristics();
                if (appChDict == null) {
                    appChDict = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
                    widgetAnnot.setAppearanceCharacteristics(appChDict);
                }
                // A missing /R reads as 0, so a new characteristics dictionary simply takes the
                // sheet rotation.
                appChDict.setRotation(normRot(pageRot + appChDict.getRotation()));
            }
            // the font size in the default appearance string (DA) is scaled
            // with the page
            String daContent = widgetAnnot.getCOSObject().getString(COSName.DA);
            if (daContent != null) {
                // The field text is scaled with the page, so a 12 pt field on a page drawn at 0.5
                // gets a 6 pt default font.
                daContent = scaleAppearanceFontSize(daContent, pageTransform);
                widgetAnnot.getCOSObject().setString(COSName.DA, daContent);
            }
        } else if (annot instanceof PDAnnotationMarkup markup) {
            // nothing to do

        } else if (annot instanceof PDAnnotationPopup popup) {
            // nothing to do

        } else if (annot instanceof PDAnnotationUnknown unknown) {
            // nothing to do

        } else {
            // Any other annotation type still has its rectangle and appearance moved above; only
            // the type-specific step is missing.
            System.err.println("Unsupported annotation: " + annot);
        }
    }

    /**
     * Destinations can live in the catalog's /Names tree or in the catalog's /Dests dictionary,
     * and both are updated. Destinations already handled through links or bookmarks are skipped by
     * updateDestination.
     */
    private void updateNamedDestinations() throws IOException {

        PDDocumentNameDictionary nameDict = inputPdf.getDocumentCatalog().getNames();
        if (nameDict != null) {
            PDDestinationNameTreeNode nameTreeNode = nameDict.getDests();
            updateDestinations(nameTreeNode);
        }

        // deprecated Dests name destinations
        PDDocumentNameDestinationDictionary nameDestDict = inputPdf.getDocumentCatalog().getDests();
        if (nameDestDict != null) {
            // A broken entry is logged and skipped, so the other named destinations are still
            // updated.
            for (COSName name : nameDestDict.getCOSObject().keySet()) {
                try {
                    updateDestination(nameDestDict.getDestination(name.getName()));
                } catch (IOException e) {
                    logBrokenDestination("named destination " + name.getName(), e);
                }
            }
        }
    }

    private void updateOutlines() throws IOException {
        PDDocumentOutline outline = inputPdf.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            // Items are taken from the walker level by level and handled depth-first, with each
            // item's children processed after the item itself.
            OutlineWalker walker = new OutlineWalker(100_000);
            for (PDOutlineItem item : walker.children(outline, 1)) {
                updateOutlineItem(walker, item, 1);
            }
        }
    }

    private void updateOutlineItem(OutlineWalker walker, PDOutlineItem item, int level) throws IOException {
        if (item == null) {
            return;
        }
        PDDestination dest;
        try {
            // A malformed /Dest may throw here.
            dest = item.getDestination();
        } catch (IOException e) {
            logBrokenDestination("bookmark '" + item.getTitle() + "'", e);
            // drop the broken reference instead of failing the merge: a bookmark
            // without a destination is valid and points to nothing
            item.getCOSObject().removeItem(COSName.DEST);
            dest = null;
        }
        updateDestination(dest);
        // Bookmarks may point through a GoTo action instead of /Dest, so both are updated.
        updateAction(item.getCOSObject().getDictionaryObject(COSName.A));
        for (PDOutlineItem childItem : walker.children(item, level + 1)) {
            updateOutlineItem(walker, childItem, level + 1);
        }
    }

    private void updatePageDestination(PDPageDestination pageDest) {
        // PDFBox returns a non-negative number only when the destination stores an integer page
        // index; it is then mapped to the sheet number, e.g. page 5 at 4 per sheet becomes 1.
        int pageIndex = pageDest.getPageNumber();
        if (pageIndex >= 0) {
            // update page number
            pageDest.setPageNumber(sheetOf(pageIndex));
        }
        // Destinations that reference a page object are re-pointed to that page's sheet. A page
        // that is not one of the input pages ends the update without moving any coordinates.
        PDPage page = pageDest.getPage();
        if (page != null) {
            // pages not from the input document are left alone
            Integer index = inputPageDictToPageIndex.get(page.getCOSObject());
            if (index == null) {
                return;
            }
            pageIndex = index;
            // update page
            COSDictionary mappedPageDict = inputOutputPageDictMap.get(page.getCOSObject());
            pageDest.setPage(new PDPage(mappedPageDict));
        }
        // Guards the pageTransforms lookup for an integer index beyond the input's page count.
        if (pageIndex < 0 || pageIndex >= pageTransforms.length) {
            return;
        }
        AffineTransform transform = pageTransforms[pageIndex];
        // Fit, FitH and FitV destinations show the whole sheet or a band of it. Their page is
        // already remapped and no coordinates are moved; FitH and FitV keep their original
        // coordinate.
        if (pageDest instanceof PDPageFitDestination destination) {
            // nothing to do
        } else if (pageDest instanceof PDPageFitHeightDestination destination) {
            // nothing to do
        } else if (pageDest instanceof PDPageFitWidthDestination destination) {
            // nothing to do
        } else if (pageDest instanceof PDPageFitRectangleDestination pageFitRectDest) {
            // Both corners are transformed, and min/max then rebuild a proper box even when a
            // turned page swaps the corners. Left and bottom are truncated and right and top
            // rounded up, so the box never shrinks for positive coordinates.
            float[] points
                    = new float[]{
                        pageFitRectDest.getLeft(), pageFitRectDest.getBottom(),
                        pageFitRectDest.getRight(), pageFitRectDest.getTop(),
                        0, 0, 0, 0};
            transform.transform(points, 0, points, 4, 2);
            pageFitRectDest.setLeft((int) Math.min(points[4], points[6]));
            pageFitRectDest.setBottom((int) Math.min(points[5], points[7]));
            pageFitRectDest.setRight((int) Math.ceil(Math.max(points[4], points[6])));
            pageFitRectDest.setTop((int) Math.ceil(Math.max(points[5], points[7])));
        } else if (pageDest instanceof PDPageXYZDestination pageXYZDest) {
            // The left/top point is moved as one point. Example: left 100, top 700 on cell 0 of a
            // 4-up A4 sheet (scale 0.5, offset 0,421) gives left 50, top 771.
            float[] points
                    = new float[]{
                        pageXYZDest.getLeft(), pageXYZDest.getTop(),
                        0, 0};
            transform.transform(points, 0, points, 2, 1);
            // The check uses the original values, so a coordinate that was unset or 0 keeps its
            // value instead of receiving a transformed one.
            if (points[0] > 0) {
                pageXYZDest.setLeft((int) points[2]);
            }
            if (points[1] > 0) {
                pageXYZDest.setTop((int) points[3]);
            }
        } else {
            System.err.println("Unsupported PDPageDestination: " + pageDest);
        }
    }

    /**
     * Single entry for all destination updates, keyed by COS object so each destination is moved
     * only once.
     */
    private void updateDestination(PDDestination dest) {
        if (dest == null || updatedDestinations.contains(dest.getCOSObject())) {
            return;
        }
        updatedDestinations.add(dest.getCOSObject());
        try {
            // Named destinations only hold a name; the target they resolve to is updated through
            // the name tree or the /Dests dictionary.
            if (dest instanceof PDPageDestination) {
                updatePageDestination((PDPageDestination) dest);
            } else if (dest instanceof PDNamedDestination) {
                // nothing to do
            } else {
                System.err.println("Unsupported PDDestination: " + dest);
            }
        } catch (Exception e) {
            // A failure is printed and the caller goes on with the next destination.
            e.printStackTrace();
        }
    }

    /**
     * Follows an action and its /Next chain and updates the destination of every GoTo action
     * found.
     */
    private void updateAction(COSBase action) {
        // depth-first walk of the action dictionary; /Next may form a cycle,
        // so guard every visited node
        HashSet<COSBase> seen = new HashSet<>();
        // Used as a stack; /Next entries may be a single dictionary or an array, and all are
        // followed.
        ArrayList<COSBase> todo = new ArrayList<>();
        todo.add(action);
        while (!todo.isEmpty()) {
            COSBase next = todo.remove(todo.size() - 1);
            // Null, non-dictionary entries and already seen nodes are skipped, and the walk stops
            // adding work after 1000 distinct nodes.
            if (!(next instanceof COSDictionary) || !seen.add(next) || seen.size() > 1000) {
                continue;
            }
            COSDictionary dict = (COSDictionary) next;
            // Only GoTo actions hold an internal destination; other action types are just passed
            // through for their /Next chain.
            if ("GoTo".equals(dict.getNameAsString(COSName.S))) {
                COSBase d = dict.getDictionaryObject(COSName.D);
                try {
                    updateDestination(PDDestination.create(d));
                } catch (IOException e) {
                    logBrokenDestination("GoTo action", e);
                }
            }
            // A missing /Next gives null here, which the check at the top of the loop then skips.
            COSBase chain = dict.getDictionaryObject(COSName.NEXT);
            if (chain instanceof COSArray) {
                for (int i = 0; i < ((COSArray) chain).size(); i++) {
                    todo.add(((COSArray) chain).getObject(i));
                }
            } else {
                todo.add(chain);
            }
        }
    }

    /**
     * The catalog's /OpenAction is either a destination array or an action dictionary, and each
     * form goes its own way.
     */
    private void updateOpenAction() {
        COSBase open = inputPdf.getDocumentCatalog()
                .getCOSObject()
                .getDictionaryObject(COSName.OPEN_ACTION);
        if (open instanceof COSArray) {
            try {
                updateDestination(PDDestination.create(open));
            } catch (IOException e) {
                logBrokenDestination("open action", e);
            }
        } else {
            updateAction(open);
        }
    }

    /**
     * Broken destinations only produce this message. Processing continues, so one bad link does
     * not stop the output from being written.
     */
    private static void logBrokenDestination(String owner, IOException e) {
        System.err.println("Nup: ignoring broken destination of " + owner + ": " + e.getMessage());
    }

    /**
     * Walks a destination name tree depth-first, updating the values in each node's /Names array
     * and then recursing into /Kids.
     */
    private void updateDestinations(PDNameTreeNode<PDPageDestination> node) throws IOException {
        if (node == null) {
            return;
        }

        COSArray names = node.getCOSObject().getCOSArray(COSName.NAMES);
        if (names != null) {
            // /Names alternates keys and values, so only odd positions are read; a trailing key
            // without a value is not visited.
            for (int i = 1; i < names.size(); i += 2) {
                COSBase value = names.getObject(i);
                // A value may be a dictionary that wraps the destination under /D; the destination
                // array itself is taken out of it.
                if (value instanceof COSDictionary) {
                    value = ((COSDictionary) value).getDictionaryObject(COSName.D);
                }
                try {
                    updateDestination(PDDestination.create(value));
                } catch (IOException e) {
                    logBrokenDestination("named destination " + names.getObject(i - 1), e);
                }
            }
        }

        // Leaf nodes have no /Kids and end the recursion here.
        List<PDNameTreeNode<PDPageDestination>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDPageDestination> kid : kids) {
                updateDestinations(kid);
            }
        }
    }

}
