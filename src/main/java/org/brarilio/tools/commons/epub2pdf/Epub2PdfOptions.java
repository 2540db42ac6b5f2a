/*
 * Holds one conversion's page size, margin, and import and PDF/A flags in final fields, and
 * renders the size and margin as millimetre CSS strings for the HTML step.
 */
package org.brarilio.tools.commons.epub2pdf;

import java.util.Locale;

/** Immutable conversion options snapshot passed to renderers. */
final class Epub2PdfOptions {
    final float pageWidthPt;
    final float pageHeightPt;
    final float marginPt;
    final boolean importToc;
    final boolean importMetadata;
    final boolean pdfa;

    Epub2PdfOptions(float pageWidthPt, float pageHeightPt, float marginPt,
                    boolean importToc, boolean importMetadata, boolean pdfa) {
        this.pageWidthPt = pageWidthPt;
        this.pageHeightPt = pageHeightPt;
        this.marginPt = marginPt;
        this.importToc = importToc;
        this.importMetadata = importMetadata;
        this.pdfa = pdfa;
    }

    /**
     * Width comes before height, so A4 gives "210.00mm 297.00mm".
     */
    String pageSizeCss() {
        return mm(pageWidthPt) + "mm " + mm(pageHeightPt) + "mm";
    }

    String marginCss() {
        return mm(marginPt) + "mm";
    }

    private static String mm(float pt) {
        // 72 points and 25.4 mm each make an inch; Locale.ROOT keeps the decimal separator a dot.
        final float mm = pt / 72f * 25.4f;
        return String.format(Locale.ROOT, "%.2f", mm);
    }
}
