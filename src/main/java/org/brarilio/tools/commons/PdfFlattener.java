/*
 * Flattens a PDF so that its form fields and annotations become ordinary page content. `flatten`
 * stops early for dynamic XFA, refreshes field appearances when the form asks for it, then for
 * each page first builds missing appearances and then draws every visible normal appearance into
 * one appended content stream. Each drawing is placed by `appearanceMatrix`, which maps the
 * appearance's transformed bounding box onto the annotation rectangle with the `Affine` helper.
 * Annotations that carry an appearance dictionary are taken off the page whether or not they were
 * drawn, and the AcroForm entry is removed last. The `mode` chosen at construction and the
 * replaceable logger are the only state shared between calls.
 */
package org.brarilio.tools.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Flattens a PDF form and its annotations.
 * <p>
 * The normal appearances of annotations are drawn into the page's content stream and the
 * drawn annotations are removed from the page. The AcroForm dictionary is removed afterwards.
 * Dynamic XFA forms are not flattened.
 */
public class PdfFlattener {

    /** annotation flag Invisible */
    private static final int F_INVISIBLE = 1 << 0;

    /** annotation flag Hidden */
    private static final int F_HIDDEN = 1 << 1;

    /** annotation flag Print */
    private static final int F_PRINT = 1 << 2;

    /** annotation flag No Rotate */
    private static final int F_NO_ROTATE = 1 << 4;

    /** annotation flag No View */
    private static final int F_NO_VIEW = 1 << 5;


    /**
     * Document processing mode hint for deciding which annotations are currently hidden and
     * should be ignored.
     */
    public enum Mode {

        /** Flatten for screen only: suppress NoView annotations */
        SCREEN,

        /** Flatten for all viewing modes: suppress invisible and hidden annotations only */
        ALL,

        /** Flatten for printing: suppress non-printable annotations */
        PRINT
    }


    /**
     * Result of flattening: flattened, unchanged, or not flattened because of unsupported
     * dynamic XFA form.
     */
    public enum Result {FLATTENED, UNCHANGED, DYNAMIC_XFA}


    /**
     * Picks which annotation flags suppress drawing in `visible`; it is fixed for the life of the
     * instance.
     */
    private final Mode mode;

    /**
     * Errors that do not stop flattening, such as a failed appearance refresh or construction, are
     * logged here rather than thrown.
     */
    private Logger logger = new StreamLogger();


    /**
     * Constructs the default instance for screen flattening.
     */
    public PdfFlattener() {
        // In screen mode, annotations flagged NoView are removed without being drawn.
        this(Mode.SCREEN);
    }


    public PdfFlattener(Mode mode) {
        this.mode = mode;
    }


    /**
     * Returns this instance so that calls can be chained; the new logger is used by every later
     * call.
     */
    public PdfFlattener setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }


    /**
     * The form is read without a fixup, so it is checked as stored.
     */
    public static boolean isDynamicXfa(PDDocument doc) {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        return form != null && form.xfaIsDynamic();
    }


    /**
     * @return the result of processing
     */
    public Result flatten(PDDocument doc) throws IOException {

        // This is checked before any change is made, so a dynamic XFA document is returned
        // untouched.
        if (isDynamicXfa(doc)) {
            logger.log("Flatten: dynamic XFA form, not flattened");
            return Result.DYNAMIC_XFA;
        }

        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
        if (form != null) {

            // With NeedAppearances set, the stored field appearances may be stale, so they are
            // regenerated before being drawn. The flag is cleared only if the whole refresh
            // returns normally. Failures for single fields are reported through the callback.
            if (form.getNeedAppearances()) {
                try {
                    PdfBoxAppearances.refresh(form, (f, e1) -> logger.log("Flatten: appearance of"
                            + " field " + f.getFullyQualifiedName() + " not refreshed: " + e1));
                    form.setNeedAppearances(false);

                } catch (Exception e) {
                    // A failed refresh is only logged, and flattening goes on with the appearances
                    // already stored.
                    logger.log("Flatten: form appearances not refreshed: " + e);
                }
            }
        }

        // The form's default resources are read once here and passed to every page so that widget
        // appearances can use its fonts and other resources.
        COSDictionary dr = form != null ? form.getCOSObject().getCOSDictionary(COSName.DR) : null;

        // Compound OR is used so that every page is processed even after an earlier page has
        // changed.
        boolean changed = false;
        for (PDPage page : doc.getPages()) {

            // This must run before `flattenPage` so that newly built appearances are drawn in the
            // same pass.
            makeMissingAppearances(doc, page);
            changed |= flattenPage(doc, page, dr, form != null);
        }

        // the form's widgets are gone from the pages, so the form dictionary goes as well
        if (form != null) {
            // Removing the form counts as a change even if no page was altered.
            doc.getDocumentCatalog().getCOSObject().removeItem(COSName.ACRO_FORM);
            changed = true;
        }

        return changed ? Result.FLATTENED : Result.UNCHANGED;
    }


    /**
     * Builds appearances for annotations that have no appearance dictionary, except links, popups
     * and widgets. A failure is logged and the loop moves on. The annotation then stays without an
     * appearance, and `flattenPage` keeps it.
     */
    @SuppressWarnings("ConstantConditions")
    private void makeMissingAppearances(PDDocument doc, PDPage page) throws IOException {
        for (PDAnnotation a : page.getAnnotations()) {
            if (!(a instanceof PDAnnotationLink) && !(a instanceof PDAnnotationPopup)
                    && !(a instanceof PDAnnotationWidget) && a.getAppearance() == null) {
                try {
                    PdfBoxAppearances.construct(a, doc);

                } catch (Exception e) {
                    logger.log("Flatten: no appearance for a " + a.getSubtype() + " annotation: "
                            + e);
                }
            }
        }
    }


    /**
     * Draws and removes the annotations of one page and returns true when its annotation list
     * changed. An annotation with an appearance dictionary is removed even when nothing is drawn
     * for it, because it is hidden, has no normal stream or maps to a degenerate rectangle. If
     * `formGoes` is true, widgets without appearances are removed as well.
     */
    private boolean flattenPage(PDDocument doc, PDPage page, COSDictionary dr, boolean formGoes)
            throws IOException {

        List<PDAnnotation> annotations = page.getAnnotations();
        // An empty list returns early, so no content stream is opened.
        if (annotations.isEmpty()) {
            return false;
        }

        // Normalises any multiple of the rotation into 0..359, for example -90 becomes (-90 + 360)
        // % 360 = 270.
        int rotate = (page.getRotation() % 360 + 360) % 360;
        List<PDAnnotation> kept = new ArrayList<>();
        // Holds the dictionaries of the removed annotations so that popups can be matched against
        // their parents later.
        Set<COSBase> removed = new HashSet<>();
        PDPageContentStream cs = null;

        try {
            for (PDAnnotation a : annotations) {

                PDAppearanceDictionary apDict = a.getAppearance();
                // Without an appearance there is nothing to draw, so only widgets of a form being
                // removed are dropped, and everything else stays on the page.
                if (apDict == null) {

                    if (formGoes && a instanceof PDAnnotationWidget) {
                        removed.add(a.getCOSObject());

                    } else {
                        kept.add(a);
                    }
                    continue;
                }

                // From here on the annotation leaves the page, drawn or not.
                removed.add(a.getCOSObject());

                PDAppearanceStream ap = a.getNormalAppearanceStream();
                if (ap == null || !visible(a.getAnnotationFlags())) {
                    continue;
                }

                // A null matrix means the rectangle or bbox is missing or collapses to zero size.
                Matrix m = appearanceMatrix(a, ap, rotate);
                if (m == null) {
                    continue;
                }

                if (a instanceof PDAnnotationWidget && dr != null) {
                    // make the form's default resources available to the widget's appearance
                    mergeDefaultResources(ap, dr);
                }

                // The stream is opened lazily, so a page with nothing to draw keeps its content
                // untouched. With resetContext true, the existing content is wrapped so that the
                // appended drawings start from the default graphics state.
                if (cs == null) {
                    cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND,
                            true, true);
                }

                // keep the annotation in its optional content group
                COSBase oc = a.getCOSObject().getDictionaryObject(COSName.OC);
                // Only a dictionary value can become the property list of the marked-content
                // section.
                boolean inLayer = oc instanceof COSDictionary;

                if (inLayer) {
                    cs.beginMarkedContent(COSName.OC,
                            PDPropertyList.create((COSDictionary) oc));
                }

                // Saving and restoring the state keeps each annotation's transform from leaking
                // into the next drawing.
                cs.saveGraphicsState();
                cs.transform(m);
                cs.drawForm(ap);
                cs.restoreGraphicsState();

                if (inLayer) {
                    cs.endMarkedContent();
                }
            }
        } finally {

            // The stream is closed even when drawing fails, so the appended content is finished.
            if (cs != null) {
                cs.close();
            }
        }

        List<PDAnnotation> result = new ArrayList<>();
        for (PDAnnotation a : kept) {

            // drop popups whose parent annotation is removed
            if (a instanceof PDAnnotationPopup) {
                // A popup whose parent annotation was removed is dropped with it, because nothing
                // would open it any more.
                PDAnnotationPopup popup = (PDAnnotationPopup) a;

                //noinspection ConstantConditions
                if (popup.getParent() != null && removed.contains(popup.getParent().getCOSObject())) {
                    removed.add(a.getCOSObject());
                    continue;
                }
            }
            result.add(a);
        }

        // Every drawn annotation is in `removed`, so an empty set means the page was neither drawn
        // on nor reduced.
        if (removed.isEmpty()) {
            // nothing to change
            return false;
        }

        page.setAnnotations(result);
        return true;
    }


    /**
     * Invisible and Hidden suppress drawing in every mode, and then the mode decides. For example,
     * flags 36 (Print and NoView) are drawn in PRINT but not in SCREEN, while flags 0 are drawn in
     * SCREEN and ALL but not in PRINT.
     */
    private boolean visible(int flags) {

        if ((flags & (F_INVISIBLE | F_HIDDEN)) != 0) {
            return false;
        }

        switch (mode) {
            case PRINT:
                return (flags & F_PRINT) != 0;
            case SCREEN:
                return (flags & F_NO_VIEW) == 0;
            default:
                // ALL reaches this default, so only the two flags checked above apply.
                return true;
        }
    }


    /**
     * Gives the appearance stream the form's default resources where its own are missing. If it
     * has no Resources at all, it gets a new dictionary holding DR's entries. Otherwise its own
     * entries win, for example an own Font {F1} merged with a DR Font {F1, Helv} gives {F1 (own),
     * Helv}.
     */
    private static void mergeDefaultResources(PDAppearanceStream ap, COSDictionary dr) {

        COSDictionary res = ap.getCOSObject().getCOSDictionary(COSName.RESOURCES);
        if (res == null) {
            ap.setResources(new PDResources(new COSDictionary(dr)));
            return;
        }

        COSDictionary merged = new COSDictionary(res);
        for (COSName category : dr.keySet()) {

            COSBase drEntry = dr.getDictionaryObject(category);
            COSBase own = merged.getDictionaryObject(category);

            // Non-dictionary categories, such as arrays, are copied only when the appearance lacks
            // that category.
            if (!(drEntry instanceof COSDictionary)) {
                if (own == null) {
                    merged.setItem(category, dr.getItem(category));
                }
                continue;
            }

            // A new dictionary is filled so that the appearance's original subdictionary is not
            // changed in place.
            COSDictionary target = own instanceof COSDictionary
                    ? new COSDictionary((COSDictionary) own)
                    : new COSDictionary();

            for (COSName key : ((COSDictionary) drEntry).keySet()) {
                if (!target.containsKey(key)) {
                    target.setItem(key, ((COSDictionary) drEntry).getItem(key));
                }
            }

            merged.setItem(category, target);
        }

        ap.getCOSObject().setItem(COSName.RESOURCES, merged);
    }


    /**
     * Transformation matrix for adjusting the appearance form stream to rectangle coordinates.
     */
    static Matrix appearanceMatrix(PDAnnotation a, PDAppearanceStream ap, int rotate) {

        // Without a rectangle or bbox there is no placement, and the annotation is not drawn.
        PDRectangle rect = a.getRectangle();
        PDRectangle bbox = ap.getBBox();
        if (rect == null || bbox == null) {
            return null;
        }

        // A missing form Matrix becomes the identity.
        Affine matrix = Affine.of(ap.getMatrix());

        double llx = rect.getLowerLeftX();
        double lly = rect.getLowerLeftY();
        double urx = rect.getUpperRightX();
        double ury = rect.getUpperRightY();

        // Counter-rotation is applied only to NoRotate annotations on a rotated page. The matrix
        // is prefixed with the rotation, and the rectangle is rebuilt around its corner. For
        // example, with rotation 90, the rectangle (10,20)-(110,60) with w=100 and h=40 becomes
        // (10,60)-(50,160).
        boolean doRotate = rotate != 0 && (a.getAnnotationFlags() & F_NO_ROTATE) != 0;
        if (doRotate) {
            Affine mr = new Affine();
            mr.rotatex90(rotate);
            mr.concat(matrix);
            matrix = mr;

            // adjust the rectangle to the page rotation
            double w = urx - llx;
            double h = ury - lly;

            switch (rotate) {
                case 90:
                    urx = llx + h;
                    lly = ury;
                    ury += w;
                    break;
                case 180:
                    urx = llx;
                    llx -= w;
                    lly = ury;
                    ury += h;
                    break;
                // For example, with rotation 270, the rectangle (10,20)-(110,60) becomes
                // (-30,-40)-(10,60), with ury unchanged.
                case 270:
                    urx = llx;
                    llx -= h;
                    lly = ury - w;
                    break;
            }
        }

        // a bbox is not necessarily axis-aligned after matrix transformation, so calculate the
        // outermost coordinates and find a compound transformation for the page coordinate system.
        // A matrix may also make the bbox zero-sized, in which case don't divide
        double[] t = matrix.transformRectangle(bbox.getLowerLeftX(), bbox.getLowerLeftY(),
                bbox.getUpperRightX(), bbox.getUpperRightY());

        // A zero width or height on either side would mean dividing by zero or drawing nothing.
        if (t[2] == t[0] || t[3] == t[1] || urx == llx || ury == lly) {
            // nothing can be drawn in such case
            return null;
        }

        // The final transform translates the bbox bounds to the origin, scales them to the
        // rectangle size and moves them to its lower left. For example, bbox (0,0)-(50,20) with
        // rectangle (100,200)-(200,240) gives a=2, d=2, e=100 and f=200.
        Affine aa = new Affine();
        aa.translate(llx, lly);

        // guaranteed non-zero in this part
        aa.scale((urx - llx) / (t[2] - t[0]), (ury - lly) / (t[3] - t[1]));
        aa.translate(-t[0], -t[1]);

        // Appended last, so the rotation is applied to a point first, matching the rotated bounds
        // in `t`.
        if (doRotate) {
            aa.rotatex90(rotate);
        }

        // Narrowed to float because the PDFBox `Matrix` stores float values.
        return new Matrix((float) aa.a, (float) aa.b, (float) aa.c, (float) aa.d,
                (float) aa.e, (float) aa.f);
    }


    /**
     * Affine transformation in the same a b c d e f notation as PDFBox {@code Matrix}.
     */
    static final class Affine {

        /**
         * The defaults form the identity transform.
         */
        double a = 1.0;
        double b = 0.0;
        double c = 0.0;
        double d = 1.0;
        double e = 0.0;
        double f = 0.0;

        /**
         * PDFBox keeps a, b, c, d, e and f in rows 0 to 2 of its 3x3 matrix, which the indices
         * below read. A null matrix yields the identity.
         */
        static Affine of(Matrix m) {
            Affine x = new Affine();
            if (m != null) {
                x.a = m.getValue(0, 0);
                x.b = m.getValue(0, 1);
                x.c = m.getValue(1, 0);
                x.d = m.getValue(1, 1);
                x.e = m.getValue(2, 0);
                x.f = m.getValue(2, 1);
            }
            return x;
        }

        /**
         * Sets this to this × o, so o acts on a point first. For example, translate(3,4) followed
         * by scale(2,2) maps (1,1) to (2,2) and then to (5,6).
         */
        void concat(Affine o) {
            double na = a * o.a + c * o.b;
            double nb = b * o.a + d * o.b;
            double nc = a * o.c + c * o.d;
            double nd = b * o.c + d * o.d;
            double ne = a * o.e + c * o.f + e;
            double nf = b * o.e + d * o.f + f;
            a = na;
            b = nb;
            c = nc;
            d = nd;
            e = ne;
            f = nf;
        }

        void scale(double sx, double sy) {
            Affine o = new Affine();
            o.a = sx;
            o.d = sy;
            concat(o);
        }

        void translate(double tx, double ty) {
            Affine o = new Affine();
            o.e = tx;
            o.f = ty;
            concat(o);
        }

        /**
         * 90 maps (x,y) to (-y,x), which is counterclockwise. Any angle other than 90, 180 or 270
         * leaves the transform unchanged.
         */
        void rotatex90(int angle) {
            Affine o = new Affine();
            switch (angle) {
                case 90:
                    o.a = 0;
                    o.b = 1;
                    o.c = -1;
                    o.d = 0;
                    break;
                case 180:
                    o.a = -1;
                    o.d = -1;
                    break;
                case 270:
                    o.a = 0;
                    o.b = -1;
                    o.c = 1;
                    o.d = 0;
                    break;
                default:
                    // no rotation
                    return;
            }
            concat(o);
        }

        /**
         * Transforms all four corners and returns their axis-aligned bounds as {minX, minY, maxX,
         * maxY}. For example, a 90 rotation of (0,0)-(50,20) gives {-20, 0, 0, 50}.
         */
        double[] transformRectangle(double llx, double lly, double urx, double ury) {

            double[][] p = {new double[]{llx, lly},
                    new double[]{llx, ury},
                    new double[]{urx, lly},
                    new double[]{urx, ury}};

            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            // -MAX_VALUE is used because Double.MIN_VALUE is the smallest positive value, not the
            // most negative one.
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;

            for (double[] q : p) {

                double x = a * q[0] + c * q[1] + e;
                double y = b * q[0] + d * q[1] + f;

                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }

            return new double[]{minX, minY, maxX, maxY};
        }
    }
}
