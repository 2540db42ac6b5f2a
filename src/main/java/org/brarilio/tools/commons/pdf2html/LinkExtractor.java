package org.brarilio.tools.commons.pdf2html;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

/**
 * Maps link annotations to clickable boxes and resolves page destinations to
 * {@code #} anchors in the converted document.
 */
final class LinkExtractor {

    private static final Logger LOG = Logger.getLogger(LinkExtractor.class.getName());

    private LinkExtractor() {
    }

    static void extract(PDDocument doc, PDPage page, PageModel pm,
                        AffineTransform mp, DocumentModel model, Pdf2HtmlOptions opts) {
        try {
            // Non-link annotations are ignored; a failure on one link skips only that link.
            for (PDAnnotation a : page.getAnnotations()) {
                if (!(a instanceof PDAnnotationLink link)) continue;
                try {
                    String href = resolveHref(doc, link, model, opts);
                    PDRectangle r = link.getRectangle();
                    if (href == null || r == null) continue;
                    var lb = new LinkBox();
                    lb.rect = PageContentAnalyzer.mapRect(r, mp);
                    lb.href = href;
                    pm.links.add(lb);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "link mapping failed", e);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "annotation traversal failed", e);
        }
    }

    private static String resolveHref(PDDocument doc, PDAnnotationLink link, DocumentModel model,
                                      Pdf2HtmlOptions opts) throws Exception {
        PDAction action = link.getAction();
        if (action instanceof PDActionURI u) {
            String uri = u.getURI();
            // Blank URIs and script or data schemes produce no link at all rather than an inert
            // one.
            return uri == null || uri.isBlank() || isScriptUri(uri) ? null : uri;
        }
        // A GoTo action wins over the annotation's own /Dest entry; the entry is used only when no
        // destination came from the action.
        PDDestination dest = action instanceof PDActionGoTo g ? g.getDestination() : null;
        if (dest == null) dest = link.getDestination();
        return resolveDestHref(doc, dest, model, opts);
    }

    /** True for URIs whose scheme runs script or inline content when followed in a browser. */
    private static boolean isScriptUri(String uri) {
        var sb = new StringBuilder();
        for (int k = 0; k < uri.length(); k++) {
            char ch = uri.charAt(k);
            // Dropping every char at or below space means "java\tscript:" still matches the check
            // below.
            if (ch > ' ') sb.append(ch);   // browsers ignore whitespace and control chars in the scheme
        }
        // Locale.ROOT keeps lowercasing stable under locales such as Turkish.
        String s = sb.toString().toLowerCase(Locale.ROOT);
        return s.startsWith("javascript:") || s.startsWith("vbscript:") || s.startsWith("data:");
    }

    /** Resolves an explicit or named destination to a {@code #} anchor, or null. */
    static String resolveDestHref(PDDocument doc, PDDestination dest, DocumentModel model,
                                  Pdf2HtmlOptions opts) {
        try {
            if (dest instanceof PDNamedDestination named) {
                // Named destinations are looked up in the catalog; an unknown name leaves a
                // non-page value and yields null.
                dest = doc.getDocumentCatalog().findNamedDestinationPage(named);
            }
            if (!(dest instanceof PDPageDestination pd)) return null;
            int pageNo = pd.retrievePageNumber();
            // A negative number means the target page is not in this document; a page outside
            // the converted range (same bounds as Pdf2Html) has no element to point at.
            int from = opts.firstPage > 0 ? opts.firstPage - 1 : 0;
            int to = opts.lastPage > 0 ? Math.min(opts.lastPage, doc.getNumberOfPages()) : doc.getNumberOfPages();
            if (pageNo < 0 || pageNo < from || pageNo >= to) return null;

            // Destinations carry a viewport top in PDF user space; map it to CSS px
            // on the target page so the anchor lands on the right block.
            Integer top = destTop(pd);
            if (top == null) {
                // Without a usable top, the link goes to the start of the page.
                return "#p" + pageNo;
            }
            var dp = doc.getPage(pageNo);
            var dmp = PageContentAnalyzer.pageTransform(dp, opts);
            // The crop box left edge supplies x; only the resulting y is used to pick the anchor
            // block.
            double cssY = dmp.transform(new Point2D.Double(dp.getCropBox().getLowerLeftX(), top), null).getY();
            return "#" + model.anchorFor(pageNo, cssY);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Integer destTop(PDPageDestination pd) {
        int t = -1;
        if (pd instanceof PDPageXYZDestination xyz) {
            t = xyz.getTop();
        } else if (pd instanceof PDPageFitWidthDestination fh) {
            t = fh.getTop();
        } else if (pd instanceof PDPageFitRectangleDestination fr) {
            t = fr.getTop();
        }
        // PDFBox reports an absent top as a negative value, so anything below zero means "no top".
        return t >= 0 ? t : null;
    }

    /** Resolves a PDF page number from a destination (outlines), or -1. */
    static int resolveDestPage(PDDocument doc, PDDestination dest) {
        try {
            if (dest instanceof PDNamedDestination named) {
                dest = doc.getDocumentCatalog().findNamedDestinationPage(named);
            }
            if (!(dest instanceof PDPageDestination pd)) return -1;
            return pd.retrievePageNumber();
        } catch (Exception e) {
            return -1;
        }
    }
}
