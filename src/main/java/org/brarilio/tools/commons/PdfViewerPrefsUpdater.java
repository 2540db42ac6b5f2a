/*
 * Applies named string settings to a PDF document's catalog: the page layout, the page mode, an
 * open-action destination for the first view, and the entries of the viewer-preferences
 * dictionary. A subclass supplies each setting through getParam, and update asks for one key after
 * another, writing only the values it recognises. A "remove" setting of "true" takes the place of
 * everything else: it strips the stored preferences and returns at once. When the preferences
 * dictionary ends up with no entries, it is detached from the catalog instead of being stored
 * empty.
 */
package org.brarilio.tools.commons;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PageLayout;
import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.brarilio.tools.commons.misc.StrVar;

public abstract class PdfViewerPrefsUpdater {

    /**
     * Returns the raw value for a setting key. Null, empty or unrecognised values change nothing,
     * because every comparison below puts the literal first, as in "true".equals(value), and so
     * never fails on null.
     */
    public abstract String getParam(String name);

    /**
     * Changes the document in place, one setting after another in a fixed order, and saves
     * nothing. Settings that are absent keep whatever the document already holds.
     */
    public void update(PDDocument doc) {

        String remove = getParam("remove");
        // Only the exact lowercase "true" counts, so "TRUE" or "yes" carries on to the normal
        // update path.
        if ("true".equals(remove)) {
            // Clears the viewer preferences and also deletes the PageMode and PageLayout keys
            // straight from the catalog dictionary. The early return means no other setting is
            // read on this path.
            doc.getDocumentCatalog().setViewerPreferences(null);
            doc.getDocumentCatalog().getCOSObject().removeItem(COSName.PAGE_MODE);
            doc.getDocumentCatalog().getCOSObject().removeItem(COSName.PAGE_LAYOUT);
            return;
        }

        String param = null;

        param = getParam("pageLayout");
        // Matching is case-sensitive. A value outside these six names leaves the current layout
        // unchanged.
        if ("singlePage".equals(param)) {
            doc.getDocumentCatalog().setPageLayout(PageLayout.SINGLE_PAGE);
        } else if ("oneColumn".equals(param)) {
            doc.getDocumentCatalog().setPageLayout(PageLayout.ONE_COLUMN);
        } else if ("twoColumnLeft".equals(param)) {
            doc.getDocumentCatalog().setPageLayout(PageLayout.TWO_COLUMN_LEFT);
        } else if ("twoColumnRight".equals(param)) {
            doc.getDocumentCatalog().setPageLayout(PageLayout.TWO_COLUMN_RIGHT);
        } else if ("twoPageLeft".equals(param)) {
            doc.getDocumentCatalog().setPageLayout(PageLayout.TWO_PAGE_LEFT);
        } else if ("twoPageRight".equals(param)) {
            doc.getDocumentCatalog().setPageLayout(PageLayout.TWO_PAGE_RIGHT);
        }

        param = getParam("pageMode");
        // Follows the same rules as the layout above. "useOC" maps to the optional-content panel
        // mode.
        if ("fullScreen".equals(param)) {
            doc.getDocumentCatalog().setPageMode(PageMode.FULL_SCREEN);
        } else if ("useAttachments".equals(param)) {
            doc.getDocumentCatalog().setPageMode(PageMode.USE_ATTACHMENTS);
        } else if ("useNone".equals(param)) {
            doc.getDocumentCatalog().setPageMode(PageMode.USE_NONE);
        } else if ("useOC".equals(param)) {
            doc.getDocumentCatalog().setPageMode(PageMode.USE_OPTIONAL_CONTENT);
        } else if ("useOutlines".equals(param)) {
            doc.getDocumentCatalog().setPageMode(PageMode.USE_OUTLINES);
        } else if ("useThumbs".equals(param)) {
            doc.getDocumentCatalog().setPageMode(PageMode.USE_THUMBS);
        }

        String initialPage = getParam("initialPage");
        String initialZoom = getParam("initialZoom");
        // An open action is built only when at least one of the page or zoom settings is
        // non-empty. A zoom on its own still gives a destination on page 1.
        if ((initialPage != null && !initialPage.isEmpty()) ||
            (initialZoom != null && !initialZoom.isEmpty())) {
            // The XYZ destination is the default. It is replaced by a fit-style destination for
            // the three named zoom modes, and any other zoom value leaves it as XYZ. The cast in
            // the numeric branch holds because no replacement has happened on that path.
            PDPageDestination dest = new PDPageXYZDestination();
            if ("fit".equals(initialZoom)) {
                dest = new PDPageFitDestination();
            } else if ("fitWidth".equals(initialZoom)) {
                dest = new PDPageFitWidthDestination();
            } else if ("fitHeight".equals(initialZoom)) {
                dest = new PDPageFitHeightDestination();
            } else if (StrVar.isFloat(initialZoom)) {
                ((PDPageXYZDestination) dest).setZoom(new StrVar(initialZoom).toFloat(1f) / 100.0f);
            }

            // The page setting is 1-based. Any number outside 1 to the page count falls back to 1:
            // in a 10-page document, "0" or "12" gives page 1.
            int page = new StrVar(initialPage).toInt(1);
            if (page < 1 || page > doc.getNumberOfPages()) {
                page = 1;
            }
            // getPage takes a 0-based index, so page 3 selects index 2.
            dest.setPage(doc.getPage(page - 1));

            // This overwrites any open action the document already had.
            doc.getDocumentCatalog().setOpenAction(dest);
        }

        // The existing dictionary is reused so that preferences not named in the settings keep
        // their current values. A new, empty one is made only when none exists.
        PDViewerPreferences prefs = doc.getDocumentCatalog().getViewerPreferences();
        if (prefs == null) {
            prefs = new PDViewerPreferences();
        }

        String centerWindow = getParam("centerWindow");
        // Only "true" or "false" change the flag. Any other value leaves it as it was, and the
        // same rule holds for each boolean preference below.
        if ("true".equals(centerWindow)) {
            prefs.setCenterWindow(true);
        } else if ("false".equals(centerWindow)) {
            prefs.setCenterWindow(false);
        }

        String displayDocTitle = getParam("displayDocTitle");
        if ("true".equals(displayDocTitle)) {
            prefs.setDisplayDocTitle(true);
        } else if ("false".equals(displayDocTitle)) {
            prefs.setDisplayDocTitle(false);
        }

        String duplex = getParam("duplex");
        // The three duplex names are matched case-sensitively, and other values leave the duplex
        // entry alone.
        if ("simplex".equals(duplex)) {
            prefs.setDuplex(PDViewerPreferences.DUPLEX.Simplex);
        } else if ("duplexFlipShortEdge".equals(duplex)) {
            prefs.setDuplex(PDViewerPreferences.DUPLEX.DuplexFlipShortEdge);
        } else if ("duplexFlipLongEdge".equals(duplex)) {
            prefs.setDuplex(PDViewerPreferences.DUPLEX.DuplexFlipLongEdge);
        }

        String fitWindow = getParam("fitWindow");
        if ("true".equals(fitWindow)) {
            prefs.setFitWindow(true);
        } else if ("false".equals(fitWindow)) {
            prefs.setFitWindow(false);
        }

        String hideMenubar = getParam("hideMenubar");
        if ("true".equals(hideMenubar)) {
            prefs.setHideMenubar(true);
        } else if ("false".equals(hideMenubar)) {
            prefs.setHideMenubar(false);
        }

        String hideToolbar = getParam("hideToolbar");
        if ("true".equals(hideToolbar)) {
            prefs.setHideToolbar(true);
        } else if ("false".equals(hideToolbar)) {
            prefs.setHideToolbar(false);
        }

        String hideWindowUI = getParam("hideWindowUI");
        if ("true".equals(hideWindowUI)) {
            prefs.setHideWindowUI(true);
        } else if ("false".equals(hideWindowUI)) {
            prefs.setHideWindowUI(false);
        }

        String nonFullScreenPageMode = getParam("nonFullScreenPageMode");
        // This is the panel mode used when leaving full-screen mode. It accepts the same spellings
        // as the pageMode setting, except that full-screen and attachments are not offered.
        if ("useNone".equals(nonFullScreenPageMode)) {
            prefs.setNonFullScreenPageMode(PDViewerPreferences.NON_FULL_SCREEN_PAGE_MODE.UseNone);
        } else if ("useOutlines".equals(nonFullScreenPageMode)) {
            prefs.setNonFullScreenPageMode(PDViewerPreferences.NON_FULL_SCREEN_PAGE_MODE.UseOutlines);
        } else if ("useThumbs".equals(nonFullScreenPageMode)) {
            prefs.setNonFullScreenPageMode(PDViewerPreferences.NON_FULL_SCREEN_PAGE_MODE.UseThumbs);
        } else if ("useOC".equals(nonFullScreenPageMode)) {
            prefs.setNonFullScreenPageMode(PDViewerPreferences.NON_FULL_SCREEN_PAGE_MODE.UseOC);
        }

        String printArea = getParam("printArea");
        // The five page-box names are shared by printArea, printClip, viewArea and viewClip, and
        // each setting is matched on its own.
        if ("mediaBox".equals(printArea)) {
            prefs.setPrintArea(PDViewerPreferences.BOUNDARY.MediaBox);
        } else if ("cropBox".equals(printArea)) {
            prefs.setPrintArea(PDViewerPreferences.BOUNDARY.CropBox);
        } else if ("bleedBox".equals(printArea)) {
            prefs.setPrintArea(PDViewerPreferences.BOUNDARY.BleedBox);
        } else if ("trimBox".equals(printArea)) {
            prefs.setPrintArea(PDViewerPreferences.BOUNDARY.TrimBox);
        } else if ("artBox".equals(printArea)) {
            prefs.setPrintArea(PDViewerPreferences.BOUNDARY.ArtBox);
        }

        String printClip = getParam("printClip");
        if ("mediaBox".equals(printClip)) {
            prefs.setPrintClip(PDViewerPreferences.BOUNDARY.MediaBox);
        } else if ("cropBox".equals(printClip)) {
            prefs.setPrintClip(PDViewerPreferences.BOUNDARY.CropBox);
        } else if ("bleedBox".equals(printClip)) {
            prefs.setPrintClip(PDViewerPreferences.BOUNDARY.BleedBox);
        } else if ("trimBox".equals(printClip)) {
            prefs.setPrintClip(PDViewerPreferences.BOUNDARY.TrimBox);
        } else if ("artBox".equals(printClip)) {
            prefs.setPrintClip(PDViewerPreferences.BOUNDARY.ArtBox);
        }

        String printScaling = getParam("printScaling");
        // Only "none" and "appDefault" are recognised.
        if ("none".equals(printScaling)) {
            prefs.setPrintScaling(PDViewerPreferences.PRINT_SCALING.None);
        } else if ("appDefault".equals(printScaling)) {
            prefs.setPrintScaling(PDViewerPreferences.PRINT_SCALING.AppDefault);
        }

        String readingDirection = getParam("readingDirection");
        // Two spellings are accepted for each direction, so "ltr" and "l2r" give the same result.
        if ("l2r".equals(readingDirection) || "ltr".equals(readingDirection)) {
            prefs.setReadingDirection(PDViewerPreferences.READING_DIRECTION.L2R);
        } else if ("r2l".equals(readingDirection) || "rtl".equals(readingDirection)) {
            prefs.setReadingDirection(PDViewerPreferences.READING_DIRECTION.R2L);
        }

        String viewArea = getParam("viewArea");
        if ("mediaBox".equals(viewArea)) {
            prefs.setViewArea(PDViewerPreferences.BOUNDARY.MediaBox);
        } else if ("cropBox".equals(viewArea)) {
            prefs.setViewArea(PDViewerPreferences.BOUNDARY.CropBox);
        } else if ("bleedBox".equals(viewArea)) {
            prefs.setViewArea(PDViewerPreferences.BOUNDARY.BleedBox);
        } else if ("trimBox".equals(viewArea)) {
            prefs.setViewArea(PDViewerPreferences.BOUNDARY.TrimBox);
        } else if ("artBox".equals(viewArea)) {
            prefs.setViewArea(PDViewerPreferences.BOUNDARY.ArtBox);
        }

        String viewClip = getParam("viewClip");
        if ("mediaBox".equals(viewClip)) {
            prefs.setViewClip(PDViewerPreferences.BOUNDARY.MediaBox);
        } else if ("cropBox".equals(viewClip)) {
            prefs.setViewClip(PDViewerPreferences.BOUNDARY.CropBox);
        } else if ("bleedBox".equals(viewClip)) {
            prefs.setViewClip(PDViewerPreferences.BOUNDARY.BleedBox);
        } else if ("trimBox".equals(viewClip)) {
            prefs.setViewClip(PDViewerPreferences.BOUNDARY.TrimBox);
        } else if ("artBox".equals(viewClip)) {
            prefs.setViewClip(PDViewerPreferences.BOUNDARY.ArtBox);
        }

        // If no preference entry was set or kept, the dictionary is detached rather than written
        // as an empty one. This also removes an existing dictionary that was already empty.
        if (prefs.getCOSObject().size() == 0) {
            doc.getDocumentCatalog().setViewerPreferences(null);
        } else {
            doc.getDocumentCatalog().setViewerPreferences(prefs);
        }

    }

}
