package org.brarilio.tools.commons.pdfdistiller;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/**
 * Removes transparency from annotation appearances. An appearance that only uses a blend mode is drawn under the
 * page content when neither the page content nor other annotations overlap it; every other transparent appearance
 * is replaced by a rendered image of the page over the annotation rectangle, the annotations up to and including
 * this one drawn in.
 */
final class AnnotationTransparencyPass implements Pass
{
    private static final Logger LOG = Logger.getLogger(AnnotationTransparencyPass.class.getName());

    private static final COSName CA_NS = COSName.getPDFName("ca");
    private static final COSName POPUP = COSName.getPDFName("Popup");
    private static final COSName PATTERN = COSName.getPDFName("Pattern");

    /** Filled areas thinner than this (pt) don't count as covering the page. */
    private static final double THIN = 2.0;

    /** Rasterization resolution. */
    private static final float RASTER_DPI = 300;

    /** Pixel cap per rasterized rectangle. */
    private static final double RASTER_MAX_PIXELS = 6_000_000;

    /** Lossless images larger than this are compared against a JPEG version. */
    private static final long JPEG_CONSIDER_BYTES = 200_000;

    private enum Transparency
    {
        NONE,
        /** Only blend modes, no alpha or soft mask: can be drawn under the page content. */
        BLEND_ONLY,
        /** Constant alpha, soft mask or transparency in nested resources: must be rasterized. */
        OTHER
    }

    @Override
    public void run(PDDocument doc) throws IOException
    {
        for (int i = 0; i < doc.getNumberOfPages(); i++)
        {
            PDPage page = doc.getPage(i);
            try
            {
                processPage(doc, page, i);
            }
            catch (Exception e)
            {
                // Best effort: one unusual page must not abort the whole run.
                LOG.log(Level.WARNING, "Annotation transparency removal failed for page " + (i + 1), e);
            }
        }
    }

    private void processPage(PDDocument doc, PDPage page, int pageIndex) throws IOException
    {
        COSBase annotsBase = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (!(annotsBase instanceof COSArray))
        {
            return;
        }
        List<COSDictionary> annots = new ArrayList<>();
        boolean any = false;
        for (COSBase item : (COSArray) annotsBase)
        {
            COSBase resolved = resolve(item);
            if (resolved instanceof COSDictionary an)
            {
                annots.add(an);
                // Only the presence of some transparent appearance matters here; the
                // per-annotation decision is repeated in the main loop.
                any |= transparency(an, normalAppearance(an)) != Transparency.NONE;
            }
        }
        if (!any)
        {
            return;
        }

        // Make every kept annotation except popups printable and visible:
        // set Print, clear Invisible, Hidden, NoView and ToggleNoView.
        for (COSDictionary an : annots)
        {
            if (!POPUP.equals(an.getDictionaryObject(COSName.SUBTYPE)) && !AnnotationTypePass.removes(an))
            {
                // Bit 4 is Print; 0x123 clears bits 1, 2, 6 and 9 (Invisible, Hidden, NoView,
                // ToggleNoView). Example: F = 0x22 (Hidden and NoView) becomes 0x04.
                an.setInt(COSName.F, (an.getInt(COSName.F, 0) | 4) & ~0x123);
            }
        }

        // Areas painted by the page content, collected on first need.
        List<Rectangle2D> covered = null;
        // Areas of the annotations that stay drawn on top of the page.
        List<Rectangle2D> annotsBelow = new ArrayList<>();
        // Areas of the appearances already moved under the page content.
        List<Rectangle2D> movedUnder = new ArrayList<>();

        // In annotation order, since a rasterized annotation includes the annotations before it.
        for (int k = 0; k < annots.size(); k++)
        {
            COSDictionary an = annots.get(k);
            COSStream ap = normalAppearance(an);
            PDRectangle rect = rect(an);
            if (ap == null || rect == null || AnnotationTypePass.notShownInPdfa1(an))
            {
                continue;
            }
            Rectangle2D area = new Rectangle2D.Float(rect.getLowerLeftX(), rect.getLowerLeftY(),
                    rect.getWidth(), rect.getHeight());
            Transparency t = transparency(an, ap);
            if (t == Transparency.NONE)
            {
                // Popups don't count as drawn over other annotations.
                if (!POPUP.equals(an.getDictionaryObject(COSName.SUBTYPE)))
                {
                    annotsBelow.add(area);
                }
                continue;
            }
            boolean moved = false;
            if (t == Transparency.BLEND_ONLY)
            {
                // Without NoZoom/NoRotate and with nothing overlapping it, the appearance can be drawn under the
                // page content, where there is nothing to blend with.
                if ((an.getInt(COSName.F, 0) & 0x18) == 0 && !overlaps(annotsBelow, area)
                        && !overlaps(movedUnder, area))
                {
                    if (covered == null)
                    {
                        covered = coveredAreas(page);
                    }
                    if (!overlaps(covered, area))
                    {
                        // The index movedUnder.size() puts each moved appearance after the ones
                        // moved before it but ahead of all original page content, so the stacking
                        // order of earlier moved annotations is kept.
                        moved = drawUnderContent(doc, page, an, ap, rect, movedUnder.size());
                    }
                }
            }
            if (moved)
            {
                movedUnder.add(area);
            }
            else
            {
                // The rasterized image is opaque and includes everything drawn so far, so its area
                // then counts as an annotation on top for later overlap checks.
                rasterize(doc, page, pageIndex, annots.subList(0, k + 1), an, rect);
                annotsBelow.add(area);
            }
            // The kept appearance (moved, or rasterized to a plain form) carries no transparency.
            an.removeItem(COSName.BM);
            an.removeItem(COSName.CA);
            an.removeItem(CA_NS);
        }
    }

    private static Transparency transparency(COSDictionary an, COSStream ap)
    {
        if (ap == null)
        {
            return Transparency.NONE;
        }
        // Constant alpha on the annotation itself cannot be simulated by moving it under the
        // content, so it forces rasterization ahead of any blend mode check.
        if (alphaBelowOne(an.getDictionaryObject(COSName.CA))
                || alphaBelowOne(an.getDictionaryObject(CA_NS)))
        {
            return Transparency.OTHER;
        }
        // Blend mode alone is still tracked as BLEND_ONLY, but any later opacity, soft mask or
        // transparent nested resource upgrades to OTHER and returns at once.
        Transparency t = isBlend(an.getDictionaryObject(COSName.BM)) ? Transparency.BLEND_ONLY : Transparency.NONE;
        COSBase res = ap.getDictionaryObject(COSName.RESOURCES);
        if (res instanceof COSDictionary resources)
        {
            COSBase egs = resources.getDictionaryObject(COSName.EXT_G_STATE);
            if (egs instanceof COSDictionary extGStates)
            {
                for (COSBase v : extGStates.getValues())
                {
                    if (resolve(v) instanceof COSDictionary gs)
                    {
                        if (hasOpacityOrMask(gs))
                        {
                            return Transparency.OTHER;
                        }
                        if (isBlend(gs.getDictionaryObject(COSName.BM)))
                        {
                            t = Transparency.BLEND_ONLY;
                        }
                    }
                }
            }
            // Nested forms and patterns are only scanned for any transparency, with no blend-only
            // distinction, since their graphics states are not rewritten when moved.
            for (COSName key : new COSName[]{COSName.XOBJECT, PATTERN})
            {
                if (resources.getDictionaryObject(key) instanceof COSDictionary sub
                        && CosWalk.find(sub, AnnotationTransparencyPass::isTransparent))
                {
                    return Transparency.OTHER;
                }
            }
        }
        return t;
    }

    private static boolean isTransparent(COSBase base)
    {
        return base instanceof COSDictionary d
                && (hasOpacityOrMask(d) || isBlend(d.getDictionaryObject(COSName.BM)));
    }

    private static boolean hasOpacityOrMask(COSDictionary d)
    {
        COSBase smask = d.getDictionaryObject(COSName.SMASK);
        // An SMask of None explicitly turns masking off and does not count as transparency.
        return (smask != null && !COSName.NONE.equals(smask))
                || alphaBelowOne(d.getDictionaryObject(COSName.CA))
                || alphaBelowOne(d.getDictionaryObject(CA_NS));
    }

    private static boolean isBlend(COSBase bm)
    {
        if (bm instanceof COSArray)
        {
            return true; // an array of blend modes always counts as blending
        }
        // Normal and Compatible are the non-blending modes; any other name, even an unknown one,
        // counts as a blend.
        return bm instanceof COSName name && (!"Normal".equals(name.getName())
                && !"Compatible".equals(name.getName()));
    }

    private static boolean alphaBelowOne(COSBase v)
    {
        // Non-numeric or missing values count as opaque.
        return v instanceof COSNumber n && n.floatValue() < 1f;
    }

    /** The normal (/N) appearance stream, resolving the appearance-state indirection. */
    static COSStream normalAppearance(COSDictionary an)
    {
        if (!(an.getDictionaryObject(COSName.AP) instanceof COSDictionary ap))
        {
            return null;
        }
        COSBase n = ap.getDictionaryObject(COSName.N);
        if (n instanceof COSStream stream)
        {
            return stream;
        }
        // A subdictionary of states is chosen by /AS; without a matching stream the annotation has
        // no drawable normal appearance.
        if (n instanceof COSDictionary states
                && an.getDictionaryObject(COSName.AS) instanceof COSName as
                && states.getDictionaryObject(as) instanceof COSStream stateStream)
        {
            return stateStream;
        }
        return null;
    }

    /** The annotation rectangle, or {@code null} if missing or without area. */
    static PDRectangle rect(COSDictionary an)
    {
        if (!(an.getDictionaryObject(COSName.RECT) instanceof COSArray array) || array.size() < 4)
        {
            return null;
        }
        PDRectangle r = new PDRectangle(array);
        // Zero or negative width or height is treated as no rectangle, so such annotations are
        // skipped entirely.
        return r.getWidth() > 0 && r.getHeight() > 0 ? r : null;
    }

    private static boolean overlaps(List<Rectangle2D> areas, Rectangle2D area)
    {
        for (Rectangle2D other : areas)
        {
            Rectangle2D overlap = other.createIntersection(area);
            // Half a point of slack for touching borders.
            if (overlap.getWidth() > 0.5 && overlap.getHeight() > 0.5)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounding boxes of what the page content paints, in page space.
     */
    private static List<Rectangle2D> coveredAreas(PDPage page) throws IOException
    {
        CoverageCollector collector = new CoverageCollector(page);
        collector.processPage(page);
        return collector.areas;
    }

    private static final class CoverageCollector extends PDFGraphicsStreamEngine
    {
        final List<Rectangle2D> areas = new ArrayList<>();
        private final GeneralPath path = new GeneralPath();
        private int clipRule = -1;

        CoverageCollector(PDPage page)
        {
            super(page);
        }

        @Override
        public void appendRectangle(java.awt.geom.Point2D p0, java.awt.geom.Point2D p1,
                                    java.awt.geom.Point2D p2, java.awt.geom.Point2D p3)
        {
            path.moveTo(p0.getX(), p0.getY());
            path.lineTo(p1.getX(), p1.getY());
            path.lineTo(p2.getX(), p2.getY());
            path.lineTo(p3.getX(), p3.getY());
            path.closePath();
        }

        @Override
        public void drawImage(PDImage pdImage)
        {
            // An image is painted into the unit square mapped by the CTM, so its page-space bounds
            // are the transformed unit square.
            AffineTransform at = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform();
            add(at.createTransformedShape(
                    new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D(), false);
        }

        @Override
        public void clip(int windingRule)
        {
            // A clip operator only marks the path; it applies when the path is ended, filled or
            // stroked.
            clipRule = windingRule;
        }

        @Override
        public void moveTo(float x, float y)
        {
            path.moveTo(x, y);
        }

        @Override
        public void lineTo(float x, float y)
        {
            path.lineTo(x, y);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
        {
            path.curveTo(x1, y1, x2, y2, x3, y3);
        }

        @Override
        public java.awt.geom.Point2D getCurrentPoint()
        {
            return path.getCurrentPoint();
        }

        @Override
        public void closePath()
        {
            path.closePath();
        }

        @Override
        public void endPath()
        {
            finishPath();
        }

        @Override
        public void strokePath()
        {
            // Strokes are not recorded as coverage; only fills, images and shadings are.
            finishPath();
        }

        @Override
        public void fillPath(int windingRule)
        {
            add(path.getBounds2D(), true);
            finishPath();
        }

        @Override
        public void fillAndStrokePath(int windingRule)
        {
            // Recorded as a fill; the stroke adds nothing further.
            fillPath(windingRule);
        }

        @Override
        public void shadingFill(COSName shadingName)
        {
            // A shading fills the whole current clip.
            add(getGraphicsState().getCurrentClippingPath().getBounds2D(), false);
        }

        private void finishPath()
        {
            if (clipRule != -1)
            {
                // A pending clip takes effect once the path is ended.
                path.setWindingRule(clipRule == PathIterator.WIND_EVEN_ODD
                        ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
                getGraphicsState().intersectClippingPath(path);
                clipRule = -1;
            }
            path.reset();
        }

        private void add(Rectangle2D box, boolean skipThin)
        {
            // Anything outside the current clip draws nothing.
            Area clip = getGraphicsState().getCurrentClippingPath();
            // Only the clip's bounding box is used, so the recorded area may be larger than what
            // is actually painted, which errs toward not moving.
            Rectangle2D clipped = box.createIntersection(clip.getBounds2D());
            if (clipped.isEmpty())
            {
                return;
            }
            // Thin fills such as rules or hairlines are ignored so they do not block moving an
            // appearance under the content.
            if (skipThin && Math.min(clipped.getWidth(), clipped.getHeight()) < THIN)
            {
                return;
            }
            areas.add(clipped);
        }
    }

    /**
     * Draws the annotation's normal appearance onto the page, with blend modes set to Normal, by inserting it into
     * the page content at position {@code under}, and replaces the appearance with an empty one of the same
     * bounding box.
     *
     * @return {@code false} when the appearance has no usable bounding box, leaving everything unchanged.
     */
    private static boolean drawUnderContent(PDDocument doc, PDPage page, COSDictionary an, COSStream ap,
                                            PDRectangle rect, int under) throws IOException
    {
        String ops = appearanceDrawOps(doc, page, ap, rect, true);
        if (ops == null)
        {
            return false;
        }
        insertContent(doc, page, under, ops);

        // Empty replacement appearance; the page now draws the content.
        COSStream empty = doc.getDocument().createCOSStream();
        empty.setItem(COSName.TYPE, COSName.XOBJECT);
        empty.setItem(COSName.SUBTYPE, COSName.FORM);
        // The empty form keeps the original BBox so the annotation's placement and fitting stay
        // the same.
        empty.setItem(COSName.BBOX, new PDRectangle((COSArray) ap.getDictionaryObject(COSName.BBOX)).getCOSArray());
        empty.setItem(COSName.RESOURCES, new COSDictionary());
        OutputStream os = empty.createOutputStream();
        // The stream is written empty so it carries valid, zero-length content.
        if (os != null)
        {
            os.close();
        }
        setNormalAppearance(an, empty);
        return true;
    }

    /**
     * The content stream operators that paint an appearance stream onto a page, fit to a target rectangle. The
     * appearance is copied into a Form XObject and named via the page resources.
     *
     * @param normalBlend set the blend modes in the appearance's ExtGState resources to Normal
     * @return {@code null} when the appearance has no bounding box or no drawable area.
     */
    static String appearanceDrawOps(PDDocument doc, PDPage page, COSStream ap, PDRectangle rect,
                                    boolean normalBlend) throws IOException
    {
        PDRectangle bbox = ap.getDictionaryObject(COSName.BBOX) instanceof COSArray bboxArray && bboxArray.size() >= 4
                ? new PDRectangle(bboxArray) : null;
        if (bbox == null)
        {
            return null;
        }
        Matrix formMatrix = ap.getDictionaryObject(COSName.MATRIX) instanceof COSArray matrixArray
                && matrixArray.size() >= 6 ? Matrix.createMatrix(matrixArray) : new Matrix();
        // The form's extent in its own space is the BBox mapped through its Matrix; the annotation
        // rectangle is then fit to that box.
        Rectangle2D box = bbox.transform(formMatrix).getBounds2D();
        if (box.getWidth() <= 0 || box.getHeight() <= 0)
        {
            return null;
        }

        // Scale and offset map the transformed box onto the rectangle. Example: box 0,0 100x50
        // into rect at 200,300 sized 200x100 gives sx = sy = 2, tx = 200, ty = 300.
        double sx = rect.getWidth() / box.getWidth();
        double sy = rect.getHeight() / box.getHeight();
        double tx = rect.getLowerLeftX() - box.getX() * sx;
        double ty = rect.getLowerLeftY() - box.getY() * sy;

        // Copy the appearance into its own form, keeping its BBox, Matrix and resources.
        COSStream form = doc.getDocument().createCOSStream();
        form.setItem(COSName.TYPE, COSName.XOBJECT);
        form.setItem(COSName.SUBTYPE, COSName.FORM);
        form.setItem(COSName.BBOX, ap.getItem(COSName.BBOX));
        if (ap.containsKey(COSName.MATRIX))
        {
            form.setItem(COSName.MATRIX, ap.getItem(COSName.MATRIX));
        }
        if (ap.getDictionaryObject(COSName.RESOURCES) instanceof COSDictionary res)
        {
            // With normalBlend the resources are a shallow copy with ExtGState blend modes reset,
            // so the original appearance's resources are not altered.
            form.setItem(COSName.RESOURCES, normalBlend ? withoutBlendModes(res) : ap.getItem(COSName.RESOURCES));
        }
        try (InputStream in = ap.createInputStream();
             OutputStream os = form.createOutputStream(COSName.FLATE_DECODE))
        {
            in.transferTo(os);
        }
        // Give the page its own resources dictionary to add the name to.
        if (page.getCOSObject().getDictionaryObject(COSName.RESOURCES) == null)
        {
            // Setting the resolved resources explicitly on the page keeps the new name from
            // landing in a resources dictionary inherited from the page tree.
            page.setResources(page.getResources());
        }
        COSName name = page.getResources().add(new PDFormXObject(form));

        return String.format(Locale.ROOT, "q %s 0 0 %s %s %s cm /%s Do Q\n",
                num(sx), num(sy), num(tx), num(ty), name.getName());
    }

    /**
     * Inserts a content stream into the page's content array at position {@code index} (clamped to its bounds).
     */
    static void insertContent(PDDocument doc, PDPage page, int index, String ops) throws IOException
    {
        COSStream stream = doc.getDocument().createCOSStream();
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE))
        {
            os.write(ops.getBytes(StandardCharsets.US_ASCII));
        }
        COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        COSArray streams = new COSArray();
        if (contents instanceof COSArray arr)
        {
            for (int i = 0; i < arr.size(); i++)
            {
                streams.add(arr.get(i));
            }
        }
        else if (contents instanceof COSStream)
        {
            // The original item is kept as is, so an indirect stream reference stays indirect.
            streams.add(page.getCOSObject().getItem(COSName.CONTENTS));
        }
        // The index is clamped, so a count larger than the array simply appends.
        streams.add(Math.max(0, Math.min(index, streams.size())), stream);
        page.getCOSObject().setItem(COSName.CONTENTS, streams);
    }

    /** A copy of a resource dictionary whose ExtGState blend modes are set to Normal. */
    private static COSDictionary withoutBlendModes(COSDictionary res)
    {
        COSDictionary copy = new COSDictionary();
        for (COSName key : res.keySet())
        {
            copy.setItem(key, res.getItem(key));
        }
        if (res.getDictionaryObject(COSName.EXT_G_STATE) instanceof COSDictionary egs)
        {
            COSDictionary states = new COSDictionary();
            for (COSName key : egs.keySet())
            {
                // Indirect graphics states are resolved so their blend mode can be read; the copy
                // becomes a direct dictionary and the shared original is untouched.
                COSBase value = resolve(egs.getItem(key));
                if (value instanceof COSDictionary gs)
                {
                    COSDictionary g = new COSDictionary();
                    for (COSName k : gs.keySet())
                    {
                        g.setItem(k, gs.getItem(k));
                    }
                    if (isBlend(g.getDictionaryObject(COSName.BM)))
                    {
                        g.setItem(COSName.BM, COSName.getPDFName("Normal"));
                    }
                    states.setItem(key, g);
                }
                else
                {
                    // Entries that are not dictionaries are carried over unchanged.
                    states.setItem(key, egs.getItem(key));
                }
            }
            copy.setItem(COSName.EXT_G_STATE, states);
        }
        return copy;
    }

    /**
     * Renders the page over {@code an}'s rectangle, with the shown annotations up to {@code an} drawn in, and
     * installs the image as a plain form appearance covering the annotation rectangle.
     */
    private static void rasterize(PDDocument doc, PDPage page, int pageIndex, List<COSDictionary> upTo,
                                  COSDictionary an, PDRectangle rect) throws IOException
    {
        COSDictionary pageDict = page.getCOSObject();
        // The crop box and rotation are changed only for rendering and put back in the finally
        // block, even when rendering fails.
        COSBase oldCrop = pageDict.getItem(COSName.CROP_BOX);
        COSBase oldRotate = pageDict.getItem(COSName.ROTATE);
        BufferedImage img;
        PDRectangle region;
        try
        {
            // Render only the annotation rectangle: make it the unrotated crop box while rendering.
            page.setCropBox(rect);
            pageDict.setInt(COSName.ROTATE, 0);
            // Read back because the crop box the page reports may be clipped to its media box, and
            // the image must be placed over exactly that region.
            region = page.getCropBox();

            double pixels = (double) region.getWidth() * region.getHeight()
                    * (RASTER_DPI / 72) * (RASTER_DPI / 72);
            // Pixel count caps the scale: 300/72 per point, reduced by the square root of the
            // ratio so width times height stays near 6,000,000. Example: a 612 x 792 pt rectangle
            // at 300 dpi is about 8.4 million pixels, so the scale becomes about 4.17 times 0.845,
            // roughly 3.52.
            float scale = (float) ((RASTER_DPI / 72) * Math.min(1, Math.sqrt(RASTER_MAX_PIXELS / pixels)));

            // Draw only this annotation and the shown ones before it.
            Set<COSDictionary> drawn = Collections.newSetFromMap(new IdentityHashMap<>());
            for (COSDictionary annot : upTo)
            {
                if (normalAppearance(annot) != null && !AnnotationTypePass.notShownInPdfa1(annot))
                {
                    drawn.add(annot);
                }
            }
            PDFRenderer renderer = new PDFRenderer(doc);
            // Filtering by identity means only these exact annotation dictionaries are drawn, not
            // equal-looking copies.
            renderer.setAnnotationsFilter(annotation -> drawn.contains(annotation.getCOSObject()));
            img = renderer.renderImage(pageIndex, scale, ImageType.RGB);
        }
        finally
        {
            restore(pageDict, COSName.CROP_BOX, oldCrop);
            restore(pageDict, COSName.ROTATE, oldRotate);
        }
        PDImageXObject image = LosslessFactory.createFromImage(doc, img);
        // A large lossless image is replaced by JPEG only when that is less than half its size.
        long lossless = image.getCOSObject().getLength();
        // Small images stay lossless; JPEG is tried only above 200,000 bytes and kept when under
        // half the lossless size.
        if (lossless > JPEG_CONSIDER_BYTES)
        {
            PDImageXObject jpeg = JPEGFactory.createFromImage(doc, img, 0.9f);
            if (jpeg.getCOSObject().getLength() * 2 < lossless)
            {
                image = jpeg;
            }
        }

        COSStream form = doc.getDocument().createCOSStream();
        form.setItem(COSName.TYPE, COSName.XOBJECT);
        form.setItem(COSName.SUBTYPE, COSName.FORM);
        form.setItem(COSName.BBOX, rect.getCOSArray());
        PDResources res = new PDResources();
        COSName name = res.add(image);
        form.setItem(COSName.RESOURCES, res.getCOSObject());
        // The image fills the unit square, so scaling by the region size and translating to its
        // lower left corner places it in page space, which is the form's BBox.
        String ops = String.format(Locale.ROOT, "q %s 0 0 %s %s %s cm /%s Do Q",
                num(region.getWidth()), num(region.getHeight()), num(region.getLowerLeftX()),
                num(region.getLowerLeftY()), name.getName());
        try (OutputStream os = form.createOutputStream(COSName.FLATE_DECODE))
        {
            os.write(ops.getBytes(StandardCharsets.US_ASCII));
        }

        setNormalAppearance(an, form);
        // The image is fixed to the page: clear NoZoom and NoRotate.
        an.setInt(COSName.F, an.getInt(COSName.F, 0) & ~0x18);
    }

    private static void restore(COSDictionary dict, COSName key, COSBase old)
    {
        if (old == null)
        {
            dict.removeItem(key);
        }
        else
        {
            dict.setItem(key, old);
        }
    }

    private static void setNormalAppearance(COSDictionary an, COSStream stream)
    {
        COSDictionary ap = an.getDictionaryObject(COSName.AP) instanceof COSDictionary d ? d : new COSDictionary();
        ap.setItem(COSName.N, stream);
        an.setItem(COSName.AP, ap);
    }

    private static String num(double v)
    {
        String s = String.format(Locale.ROOT, "%.4f", v);
        // Trailing zeros and a bare point are dropped: 2.5000 becomes 2.5 and 3.0000 becomes 3.
        s = s.indexOf('.') >= 0 ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        // Small negatives that round to -0 are written as 0.
        return "-0".equals(s) ? "0" : s;
    }

    private static COSBase resolve(COSBase b)
    {
        return b instanceof COSObject o ? o.getObject() : b;
    }
}
