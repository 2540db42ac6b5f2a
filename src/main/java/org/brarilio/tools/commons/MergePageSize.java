package org.brarilio.tools.commons;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.misc.OutlineWalker;
import org.brarilio.tools.commons.misc.SizeHelper;

/**
 * Page size option for PDF merging: all resulting pages get the same size,
 * either a fixed size or the size of the first page of the merged document.
 * Content is scaled without distortion and the document's internal
 * destinations (links, outlines, GoTo actions) are moved accordingly.
 */
public class MergePageSize {

  /**
   * Task parameter name.
   */
  public static final String PARAM = "pageSize";

  /**
   * Destination and action type names compared by value against the entries of destination arrays
   * and action dictionaries.
   */
  private static final COSName XYZ = COSName.getPDFName("XYZ");
  private static final COSName GOTO = COSName.getPDFName("GoTo");
  private static final COSName FIT_R = COSName.getPDFName("FitR");
  private static final COSName FIT_H = COSName.getPDFName("FitH");
  private static final COSName FIT_BH = COSName.getPDFName("FitBH");
  private static final COSName FIT_V = COSName.getPDFName("FitV");
  private static final COSName FIT_BV = COSName.getPDFName("FitBV");

  private final boolean firstPage;
  private final PDRectangle size;

  /**
   * size is null exactly when firstPage is true; the size is then taken per document in
   * targetSize.
   */
  private MergePageSize(final boolean firstPage, final PDRectangle size) {
    this.firstPage = firstPage;
    this.size = size;
  }

  /**
   * Parses the "pageSize" task option. Returns <code>null</code> for the
   * "original" mode (pages keep their sizes, no post-processing is needed),
   * an instance which reuses the size of the first document page if the
   * option value is "first", otherwise an instance with a fixed size
   * (a page size accepted by {@link SizeHelper}). Unknown values fall back
   * to the "original" mode with a warning.
   *
   * @param value option value (may be <code>null</code>)
   * @param logger logger for warnings (may be <code>null</code>)
   * @return size handler, or <code>null</code> if no post-processing is needed
   */
  public static MergePageSize parse(final String value, final Logger logger) {
    // A warning is logged only for values that are neither null, blank nor "original" but still
    // yield no instance, such as unknown names or non-positive sizes.
    final MergePageSize result = parse(value);
    if (result == null && value != null && !isOriginal(value) && logger != null) {
      logger.logWarn("Unknown page size, pages keep their sizes: " + value);
    }
    return result;
  }

  /**
   * Parses the "pageSize" task option (see {@link #parse(String, Logger)}).
   *
   * @param value option value (may be <code>null</code>)
   * @return size handler, or <code>null</code> if no post-processing is
   * needed (also for unknown values)
   */
  public static MergePageSize parse(final String value) {
    if (value == null || isOriginal(value)) {
      return null;
    }
    final String trimmed = value.trim();
    if ("first".equalsIgnoreCase(trimmed)) {
      return new MergePageSize(true, null);
    }
    final PDRectangle rect = SizeHelper.pageSizeToRect(trimmed, null);
    // The negated comparisons also reject NaN widths and heights, which a plain "<= 0" test would
    // let through.
    if (rect == null || !(rect.getWidth() > 0) || !(rect.getHeight() > 0)) {
      return null;
    }
    // Both sides are clamped, so a huge or tiny fixed size never reaches the page size changer
    // unchanged.
    return new MergePageSize(false,
        new PDRectangle(
            SizeHelper.clampPageSide(rect.getWidth()),
            SizeHelper.clampPageSide(rect.getHeight())));
  }

  private static boolean isOriginal(final String value) {
    // Blank and "original" are treated alike, case-insensitively, with surrounding whitespace
    // ignored.
    return value.trim().isEmpty() || "original".equalsIgnoreCase(value.trim());
  }

  /**
   * @return whether the size of the first document page is reused
   */
  public boolean isFirstPage() {
    return firstPage;
  }

  /**
   * Computes the target size for the document: the fixed size, or the
   * visible (cropped) size of the first page.
   *
   * @param doc merged document (pages must be added already)
   * @return target size, null if the document has no pages
   */
  public PDRectangle targetSize(final PDDocument doc) {
    if (!firstPage) {
      return size;
    }
    if (doc.getNumberOfPages() == 0) {
      return null;
    }
    // visible area of the first page (cropped area or media box)
    final PDRectangle area = new Changer(PDRectangle.A4).visibleArea(doc.getPage(0));
    // A fresh rectangle at origin 0/0 is returned, so the first page's offset is not carried into
    // the target media box.
    return new PDRectangle(area.getWidth(), area.getHeight());
  }

  /**
   * Brings all merged pages to one size and moves internal destinations so
   * every reference tracks its content. Call only after the merge is done.
   *
   * @param doc merged document
   * @param logger logger for progress messages
   * @throws IOException on content stream errors
   */
  public void apply(final PDDocument doc, final Logger logger) throws IOException {
    final PDRectangle target = targetSize(doc);
    if (target == null) {
      return;
    }
    logger.log("Bringing all pages to one size: "
        + (firstPage ? "first page, " : "")
        + target.getWidth() + " x " + target.getHeight() + " pt");
    final Changer changer = new Changer(target);
    changer.setLogger(logger);
    changer.processPdf(doc);
    // Destinations are only rewritten when at least one page actually changed its geometry.
    if (!changer.moved.isEmpty()) {
      new DestinationMover(changer.moved, logger).moveAll(doc);
    }
  }

  /**
   * Page size changer which remembers, for every changed page, how its
   * content moved: used to move the internal destinations consistently.
   */
  private static class Changer extends PdfPageSizeChanger {

    // page dictionary -> {scale, dx, dy}
    final Map<COSDictionary, float[]> moved =
        new IdentityHashMap<>();

    Changer(final PDRectangle pageSize) {
      // Changer is only a helper for the target size; the second constructor argument is passed
      // through as given.
      super(pageSize, true);
    }

    // the cropped area of the page, or its media box if it is not cropped
    PDRectangle visibleArea(final PDPage page) {
      final PDRectangle cropped = getCroppedArea(page);
      return cropped != null ? cropped : page.getMediaBox();
    }

    @Override
    protected void processPage(final PDDocument doc, final PDPage page) throws IOException {
      // The visible area and the media box must be read before super.processPage, which replaces
      // them with the new geometry.
      final PDRectangle area = visibleArea(page);
      final boolean cropped = getCroppedArea(page) != null;
      final PDRectangle before = page.getMediaBox();
      super.processPage(doc, page);
      final PDRectangle after = page.getMediaBox();
      // Cropped pages are always recorded, even with an unchanged media box, because the crop
      // still moves their content.
      if (cropped || !equals(before, after, 0.001f)) {
        // uniform scale that fits the visible area into the new page
        final float scale = Math.min(after.getWidth() / area.getWidth(),
            after.getHeight() / area.getHeight());
        // the scaled visible area is centered on the new page
        final float dx = after.getLowerLeftX() - area.getLowerLeftX() * scale
            + (after.getWidth() - area.getWidth() * scale) / 2;
        final float dy = after.getLowerLeftY() - area.getLowerLeftY() * scale
            + (after.getHeight() - area.getHeight() * scale) / 2;
        // {scale, dx, dy}: new = old * scale + d{x,y}
        moved.put(page.getCOSObject(), new float[] {scale, dx, dy});
      }
    }
  }

  /**
   * Rewrites internal destinations after page contents were moved: all
   * destinations pointing to a moved page with a coordinate based mode
   * (/XYZ, /FitH, /FitBH, /FitV, /FitBV, /FitR) are corrected to the new
   * geometry. Fit-only destinations need no change.
   */
  static class DestinationMover {

    private final Map<COSDictionary, float[]> moved;

    private final Logger logger;

    // internal destination arrays are shared between outline items, name
    // tree entries and annotations: move every destination array only once
    private final Set<COSBase> done = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Number of destination arrays that were actually rewritten.
     */
    int count;

    DestinationMover(final Map<COSDictionary, float[]> moved,
                     final Logger logger) {
      this.moved = moved;
      this.logger = logger;
    }

    /**
     * Moves all destinations of the document (open action, named
     * destinations, outlines, link annotations).
     *
     * @param doc merged document
     */
    void moveAll(final PDDocument doc) {
      final COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
      try {
        // Any exception aborts the remaining destinations but is only logged, so the resized
        // document is still kept.
        moveDestination(catalog.getDictionaryObject(COSName.OPEN_ACTION));
        final COSDictionary dests = catalog.getCOSDictionary(COSName.DESTS);
        if (dests != null) {
          for (final COSName name : dests.keySet()) {
            moveDestination(dests.getDictionaryObject(name));
          }
        }
        final COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
        if (names != null) {
          moveNameTree(names.getCOSDictionary(COSName.DESTS), 0);
        }
        final PDOutlineNode outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
          // The walker bounds the number of outline items that are visited, which protects against
          // cyclic or oversized outlines.
          moveOutline(new OutlineWalker(100000), outline, 1);
        }
        for (final PDPage page : doc.getPages()) {
          final COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
          if (annots == null) {
            continue;
          }
          for (int i = 0; i < annots.size(); i++) {
            final COSBase annot = annots.getObject(i);
            if (annot instanceof COSDictionary) {
              moveDestination(((COSDictionary) annot).getDictionaryObject(COSName.DEST));
              // A link may carry its destination directly in /Dest or through a GoTo action in /A;
              // both are handled.
              moveDestination(((COSDictionary) annot).getDictionaryObject(COSName.A));
            }
          }
        }
      } catch (Exception e) {
        logger.logErr(e);
      }
    }

    private void moveOutline(final OutlineWalker walker,
                             final PDOutlineNode node,
                             final int depth) {
      for (final PDOutlineItem item : walker.children(node, depth)) {
        final COSDictionary dict = item.getCOSObject();
        moveDestination(dict.getDictionaryObject(COSName.DEST));
        moveDestination(dict.getDictionaryObject(COSName.A));
        moveOutline(walker, item, depth + 1);
      }
    }

    private void moveNameTree(final COSDictionary node, final int depth) {
      // depth limit guards against malformed, cyclic name trees
      if (node == null || depth > 32 || !done.add(node)) {
        return;
      }
      final COSArray names = node.getCOSArray(COSName.NAMES);
      if (names != null) {
        // The /Names array alternates key and value, so only the odd indexes hold destinations.
        for (int i = 1; i < names.size(); i += 2) {
          moveDestination(names.getObject(i));
        }
      }
      final COSArray kids = node.getCOSArray(COSName.KIDS);
      if (kids != null) {
        for (int i = 0; i < kids.size(); i++) {
          final COSBase kid = kids.getObject(i);
          if (kid instanceof COSDictionary) {
            moveNameTree((COSDictionary) kid, depth + 1);
          }
        }
      }
    }

    // a destination is either an array ([page /XYZ ...]) or a GoTo action
    // dictionary with an array /D value (named destinations are strings and
    // not resolved here: their targets live in the name tree, which is
    // moved separately)
    private void moveDestination(final COSBase base) {
      if (base instanceof COSArray) {
        moveArray((COSArray) base);
      } else if (base instanceof COSDictionary) {
        final COSDictionary dict = (COSDictionary) base;
        final COSName type = dict.getCOSName(COSName.S);
        // A missing /S is treated like GoTo; other action types such as remote GoTo point to other
        // documents and stay unchanged.
        if (type == null || GOTO.equals(type)) {
          final COSBase d = dict.getDictionaryObject(COSName.D);
          if (d instanceof COSArray) {
            moveArray((COSArray) d);
          }
        }
      }
    }

    private void moveArray(final COSArray dest) {
      // An array is marked done before its page is checked, so a shared array is never scaled
      // twice.
      if (dest.size() < 2 || !done.add(dest)) {
        return;
      }
      final COSBase page = dest.getObject(0);
      final float[] m = page instanceof COSDictionary ? moved.get(page) : null;
      if (m == null || !(dest.getObject(1) instanceof COSName)) {
        return;
      }
      final COSName type = (COSName) dest.getObject(1);
      if (XYZ.equals(type)) {
        // /XYZ holds left and top; a null operand is kept as null because moveValue only touches
        // numbers.
        moveValue(dest, 2, m, false);
        moveValue(dest, 3, m, true);
      } else if (FIT_H.equals(type) || FIT_BH.equals(type)) {
        moveValue(dest, 2, m, true);
      } else if (FIT_V.equals(type) || FIT_BV.equals(type)) {
        moveValue(dest, 2, m, false);
      } else if (FIT_R.equals(type)) {
        // /FitR holds left, bottom, right and top, alternating between x and y coordinates.
        moveValue(dest, 2, m, false);
        moveValue(dest, 3, m, true);
        moveValue(dest, 4, m, false);
        moveValue(dest, 5, m, true);
      } else {
        return; // Fit, FitB: page only
      }
      // Only arrays with a coordinate-based mode are counted.
      count++;
    }

    // {scale, dx, dy} -> {x -> x*scale + dx, y -> y*scale + dy}
    private static void moveValue(final COSArray dest, final int index,
                                  final float[] m, final boolean y) {
      if (index < dest.size() && dest.getObject(index) instanceof COSNumber) {
        final float value = ((COSNumber) dest.getObject(index)).floatValue();
        // Example: with {2, 0, 100}, a y value of 50 becomes 50 * 2 + 100 = 200.
        dest.set(index, new COSFloat(value * m[0] + (y ? m[2] : m[1])));
      }
    }
  }
}
