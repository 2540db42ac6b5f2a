package org.brarilio.tools.commons.pdfdistiller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Removes annotations of subtypes the target standard forbids.
 *
 * <p>Each removed annotation that is visible and has a non-empty normal appearance gets that appearance drawn into
 * its rectangle on the page (collected per page and appended in one go, the original content wrapped in
 * {@code q}/{@code Q}). The others are dropped. Popups of removed annotations go with them, and replies to them
 * lose their IRT/RT link.</p>
 *
 * <p>In PDF/X mode ({@link #forPdfx()}) every annotation is removed except TrapNet and PrinterMarks lying outside
 * the trim box; only printed ones are drawn.</p>
 */
final class AnnotationTypePass implements Pass {

    private static final Logger LOG = Logger.getLogger(AnnotationTypePass.class.getName());

    /** Subtypes PDF/A-1 allows. */
    private static final Set<String> PDFA1_TYPES = new HashSet<>(Arrays.asList(
            "Text", "Link", "FreeText", "Line", "Square", "Circle", "Highlight", "Underline", "Squiggly",
            "StrikeOut", "Stamp", "Ink", "Popup", "Widget", "PrinterMark", "TrapNet"));

    /** Multimedia subtypes. */
    private static final Set<String> MULTIMEDIA_TYPES = new HashSet<>(
            Arrays.asList("3D", "Sound", "Screen", "Movie", "RichMedia"));

    /** Multimedia subtypes that show a poster appearance; removed ones have it drawn into the page. */
    private static final Set<String> POSTER_TYPES = new HashSet<>(Arrays.asList("3D", "Screen", "Movie", "RichMedia"));

    /** Standard subtypes of PDF 2.0; the Invisible flag only hides the others. */
    static final Set<String> STANDARD_TYPES = new HashSet<>(Arrays.asList("Text", "Link", "FreeText", "Line", "Square",
            "Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Caret", "Stamp", "Ink",
            "Popup", "FileAttachment", "Sound", "Movie", "Screen", "Widget", "PrinterMark", "TrapNet", "Watermark",
            "3D", "Redact", "Projection", "RichMedia"));

    private static final COSName FILE_ATTACHMENT = COSName.getPDFName("FileAttachment");
    private static final COSName REDACT = COSName.getPDFName("Redact");
    private static final COSName IRT = COSName.getPDFName("IRT");
    private static final COSName RT = COSName.getPDFName("RT");

    private final boolean pdfa1;
    private final boolean pdfx;

    private int drawn;

    private int dropped;

    AnnotationTypePass() {
        this(true);
    }

    /** With pdfa1 false only the poster multimedia subtypes are removed. */
    AnnotationTypePass(boolean pdfa1) {
        this(pdfa1, false);
    }

    private AnnotationTypePass(boolean pdfa1, boolean pdfx) {
        this.pdfa1 = pdfa1;
        this.pdfx = pdfx;
    }

    /** PDF/X mode: all annotations but TrapNet and PrinterMarks outside the trim box go; printed ones are drawn. */
    static AnnotationTypePass forPdfx() {
        return new AnnotationTypePass(false, true);
    }

    @Override
    public void run(PDDocument doc) throws IOException {
        // Identity set: annotation dictionaries are compared by object, so two equal-looking
        // dictionaries on different pages stay distinct.
        Set<COSBase> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            // A failing page is logged and skipped so the remaining pages are still converted; its
            // annotations stay in place.
            try {
                processPage(doc, doc.getPage(i), removed);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Annotation type conversion failed for page " + (i + 1), e);
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        // replies to removed annotations would point at nothing: unlink them
        for (PDPage page : doc.getPages()) {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            for (int k = 0; annots != null && k < annots.size(); k++) {
                // IRT is compared by identity against the removed dictionaries, so this only
                // matches when the reply holds the same resolved object.
                if (annots.getObject(k) instanceof COSDictionary an
                        && removed.contains(an.getDictionaryObject(IRT))) {
                    an.removeItem(IRT);
                    an.removeItem(RT);
                }
            }
        }
        LOG.fine(() -> "Annotation types PDF/A forbids: "
                + drawn + " drawn into the page, " + dropped + " removed");
    }

    private void processPage(PDDocument doc, PDPage page, Set<COSBase> removedAll) throws IOException {
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots == null) {
            return;
        }
        Set<COSBase> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        StringBuilder ops = new StringBuilder();
        for (int k = 0; k < annots.size(); k++) {
            // Non-dictionary entries are left alone. The mode picks the filter: PDF/X first, then
            // PDF/A-1, otherwise posters only.
            if (!(annots.getObject(k) instanceof COSDictionary an)
                    || !(pdfx ? removedForPdfx(page, an) : pdfa1 ? removes(an) : isPoster(an))) {
                continue;
            }
            removed.add(an);
            // nothing visible to keep: drop without drawing
            if (pdfx ? !printed(an) : unseen(an)) {
                dropped++;
                continue;
            }
            COSStream ap = AnnotationTransparencyPass.normalAppearance(an);
            org.apache.pdfbox.pdmodel.common.PDRectangle rect = AnnotationTransparencyPass.rect(an);
            // A blank appearance (only whitespace) or a missing rectangle is dropped rather than
            // drawn, so no empty content is appended.
            String draw = ap != null && rect != null && !isEmpty(ap)
                    ? AnnotationTransparencyPass.appearanceDrawOps(doc, page, ap, rect, false) : null;
            if (draw == null) {
                dropped++;
            } else {
                ops.append(draw);
                drawn++;
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        // Removed back to front so earlier indices stay valid after each removal.
        for (int k = annots.size() - 1; k >= 0; k--) {
            if (removed.contains(annots.getObject(k))) {
                annots.remove(k);
            }
        }
        // popups of removed annotations go too
        PdfaAttachmentsPass.removePopupsOf(annots, removed);
        // Added only after the page succeeded; a page that threw adds nothing, so its replies keep
        // their links.
        removedAll.addAll(removed);
        if (ops.length() > 0) {
            // The existing content is wrapped in q/Q so its graphics state cannot leak into the
            // appended appearances, which then draw on top.
            AnnotationTransparencyPass.insertContent(doc, page, 0, "q\n");
            AnnotationTransparencyPass.insertContent(doc, page, Integer.MAX_VALUE, "Q\n" + ops);
        }
    }

    /**
     * True for a subtype PDF/A-1 forbids, except the non-poster multimedia subtypes and a FileAttachment that
     * carries an embedded file.
     */
    static boolean removes(COSDictionary an) {
        // A missing or non-name Subtype becomes "", which no set contains, so such an annotation
        // counts as forbidden.
        String type = an.getDictionaryObject(COSName.SUBTYPE) instanceof COSName n ? n.getName() : "";
        if (PDFA1_TYPES.contains(type) || (MULTIMEDIA_TYPES.contains(type) && !POSTER_TYPES.contains(type))) {
            return false;
        }
        // A FileAttachment is kept only when FS is a dictionary with an EF entry; without an
        // embedded file it is removed.
        return !(FILE_ATTACHMENT.equals(an.getDictionaryObject(COSName.SUBTYPE))
                && an.getDictionaryObject(COSName.FS) instanceof COSDictionary fs
                && fs.getDictionaryObject(COSName.EF) instanceof COSDictionary);
    }

    /** Removed by {@link #removes} and not visible anyway. */
    static boolean removedUnseen(COSDictionary an) {
        return removes(an) && unseen(an);
    }

    /** PDF/X mode: everything but TrapNet and PrinterMarks with a rectangle outside the trim box. */
    private static boolean removedForPdfx(PDPage page, COSDictionary an) {
        String type = an.getDictionaryObject(COSName.SUBTYPE) instanceof COSName n ? n.getName() : "";
        if (type.equals("TrapNet")) {
            return false;
        }
        if (type.equals("PrinterMark")) {
            org.apache.pdfbox.pdmodel.common.PDRectangle rect = AnnotationTransparencyPass.rect(an);
            // The trim box falls back to the art box, then the crop box, when the page does not
            // define it.
            org.apache.pdfbox.pdmodel.common.PDRectangle trim =
                    page.getCOSObject().containsKey(COSName.TRIM_BOX) ? page.getTrimBox()
                            : page.getCOSObject().containsKey(COSName.ART_BOX) ? page.getArtBox() : page.getCropBox();
            // A PrinterMark without a rectangle, or one overlapping the trim box, is removed.
            return rect == null || PdfxPass.intersect(rect, trim) != null;
        }
        return true;
    }

    /** Printed: F has the Print flag without Hidden, and the annotation is no redaction. */
    private static boolean printed(COSDictionary an) {
        int f = an.getInt(COSName.F, 0);
        // Bit 3 (value 4) is Print, bit 2 (value 2) is Hidden; F defaults to 0, so an annotation
        // without F is not printed.
        return (f & 1 << 2) != 0 && (f & 1 << 1) == 0 && !REDACT.equals(an.getDictionaryObject(COSName.SUBTYPE));
    }

    /** True for a poster multimedia subtype. */
    private static boolean isPoster(COSDictionary an) {
        return an.getDictionaryObject(COSName.SUBTYPE) instanceof COSName n
                && POSTER_TYPES.contains(n.getName());
    }

    /** A redaction, Hidden or NoView, or Invisible on a non-standard subtype. */
    private static boolean unseen(COSDictionary an) {
        if (REDACT.equals(an.getDictionaryObject(COSName.SUBTYPE))) {
            return true;
        }
        int f = an.getInt(COSName.F, 0);
        String type = an.getDictionaryObject(COSName.SUBTYPE) instanceof COSName n ? n.getName() : "";
        // Mask 2|32 covers Hidden and NoView; bit 1 (Invisible) only counts for subtypes outside
        // STANDARD_TYPES.
        return (f & (1 << 1 | 1 << 5)) != 0 || (f & 1) != 0 && !STANDARD_TYPES.contains(type);
    }

    /**
     * True when a PDF/A-1 result would not show the annotation: removed and not visible anyway, or a non-poster
     * multimedia subtype.
     */
    static boolean notShownInPdfa1(COSDictionary an) {
        return removedUnseen(an)
                || an.getDictionaryObject(COSName.SUBTYPE) instanceof COSName n
                        && MULTIMEDIA_TYPES.contains(n.getName()) && !POSTER_TYPES.contains(n.getName());
    }

    private static boolean isEmpty(COSStream ap) throws IOException {
        try (InputStream in = ap.createInputStream()) {
            int b;
            do {
                // Returns true on end of stream with only whitespace read, false at the first
                // other byte.
                if ((b = in.read()) == -1) {
                    return true;
                }
            } while (Character.isWhitespace(b));
            return false;
        }
    }
}
