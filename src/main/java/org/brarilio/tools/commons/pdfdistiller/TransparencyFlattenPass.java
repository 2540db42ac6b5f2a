/*
 * Replaces pages that use transparency with an opaque raster of themselves, keeping their text
 * searchable through an invisible layer. A page counts as transparent when its own transparency
 * group or any resource does; resources are found by recursive search through ExtGStates, images
 * and form XObjects. A matching page is rendered at the configured DPI, and its rotation, boxes,
 * annotations, group and resources are reset. The rendered image is drawn over the whole new
 * upright page. userToUpright supplies the matrix shared by InvisibleTextLayer and, in PDF/X mode,
 * by mapBox for the trim, bleed and art boxes. A failure on one page is logged and the loop moves
 * on to the next page.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Rasterizes pages using transparency (alpha, soft masks, non-normal blend modes) into opaque
 * RGB image content with an invisible text layer on top.
 * For PDF/X the trim, bleed and art boxes are mapped onto the upright rendered page.
 */
final class TransparencyFlattenPass implements Pass {

    private static final Logger LOG = Logger.getLogger(TransparencyFlattenPass.class.getName());

    private static final COSName GROUP = COSName.getPDFName("Group");

    private static final COSName TRANSPARENCY = COSName.getPDFName("Transparency");

    private static final COSName BM = COSName.getPDFName("BM");

    private static final COSName CA_NS = COSName.getPDFName("ca");

    private static final COSName CA_S = COSName.getPDFName("CA");

    /**
     * Rendering resolution; the image is about crop size × dpi / 72 pixels per side.
     */
    private final float dpi;

    private final boolean pdfx;

    /**
     * PDF/A variant, leaving the trim, bleed and art boxes untouched.
     */
    TransparencyFlattenPass(final float dpi) {
        this(dpi, false);
    }

    /**
     * @param pdfx if set, transparency groups alone do not trigger flattening, and the trim, bleed
     *             and art boxes are mapped onto the upright rendered page (or removed if absent)
     */
    TransparencyFlattenPass(final float dpi, final boolean pdfx) {
        this.dpi = dpi;
        this.pdfx = pdfx;
    }

    @Override
    public void run(final PDDocument doc) throws IOException {
        // One renderer serves every page; pages are addressed by index, and flattening a page does
        // not change the page count or order.
        PDFRenderer renderer = new PDFRenderer(doc);
        int pageCount = doc.getNumberOfPages();
        for (int i = 0; i < pageCount; i++) {
            PDPage page = doc.getPage(i);
            try {
                if (pageUsesTransparency(page)) {
                    flattenPage(doc, page, i, renderer);
                }
            } catch (Exception e) {
                // Logged with a 1-based page number.
                LOG.log(Level.WARNING, "Transparency flattening failed for page " + (i + 1), e);
            }
        }
    }

    private boolean pageUsesTransparency(final PDPage page) throws IOException {
        // A transparency group on the page triggers flattening only outside PDF/X mode.
        if (!pdfx && isTransparencyGroup(page.getCOSObject().getDictionaryObject(GROUP))) {
            return true;
        }
        // Each page gets its own seen set, so resources shared between pages are scanned again for
        // each page.
        return resourcesUseTransparency(page.getResources(), Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private boolean resourcesUseTransparency(final PDResources resources, final Set<COSBase> seen)
            throws IOException {
        // seen holds resource dictionaries already scanned, stopping recursion through forms that
        // share or contain their own resources.
        if (resources == null || !seen.add(resources.getCOSObject())) {
            return false;
        }
        COSBase extGStates = resources.getCOSObject().getDictionaryObject(COSName.getPDFName("ExtGState"));
        if (extGStates instanceof COSDictionary) {
            for (COSBase value : ((COSDictionary) extGStates).getValues()) {
                COSBase gs = resolve(value);
                if (gs instanceof COSDictionary && extGStateHasTransparency((COSDictionary) gs)) {
                    return true;
                }
            }
        }
        for (COSName name : resources.getXObjectNames()) {
            try {
                PDXObject xObject = resources.getXObject(name);
                if (xObject instanceof PDImageXObject) {
                    // An image counts as soon as it has any SMask entry.
                    if (((PDImageXObject) xObject).getCOSObject().getDictionaryObject(COSName.SMASK) != null) {
                        return true;
                    }
                } else if (xObject instanceof PDFormXObject) {
                    PDFormXObject form = (PDFormXObject) xObject;
                    if ((!pdfx && isTransparencyGroup(form.getCOSObject().getDictionaryObject(GROUP)))
                            || resourcesUseTransparency(form.getResources(), seen)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // A failing XObject is logged and skipped, counting as not transparent.
                LOG.log(Level.FINE, "Transparency scan skipped for " + name.getName(), e);
            }
        }
        return false;
    }

    private boolean extGStateHasTransparency(final COSDictionary gs) {
        COSBase smask = gs.getDictionaryObject(COSName.SMASK);
        // A soft mask of /None means no mask and does not count.
        if (smask != null && !COSName.NONE.equals(smask)) {
            return true;
        }
        // ca is the fill alpha and CA the stroke alpha; a value such as 0.5 counts, while 1 or a
        // missing entry does not.
        if (alphaBelowOne(gs.getDictionaryObject(CA_NS)) || alphaBelowOne(gs.getDictionaryObject(CA_S))) {
            return true;
        }
        // a blend mode array, or a single blend mode other than Normal/Compatible, counts
        COSBase bm = gs.getDictionaryObject(BM);
        if (bm instanceof COSArray) {
            return true;
        }
        return bm instanceof COSName && !isNormalBlend((COSName) bm);
    }

    private static boolean alphaBelowOne(final COSBase value) {
        return value instanceof COSNumber && ((COSNumber) value).floatValue() < 1F;
    }

    private static boolean isNormalBlend(final COSName bm) {
        return COSName.getPDFName("Normal").equals(bm) || COSName.getPDFName("Compatible").equals(bm);
    }

    private static boolean isTransparencyGroup(final COSBase group) {
        return group instanceof COSDictionary
                && TRANSPARENCY.equals(((COSDictionary) group).getDictionaryObject(COSName.S));
    }

    private static COSBase resolve(final COSBase b) {
        return b instanceof COSObject ? ((COSObject) b).getObject() : b;
    }

    private void flattenPage(final PDDocument doc, final PDPage page, final int index, final PDFRenderer renderer)
            throws IOException {
        // The renderer applies the page rotation and renders the crop box.
        BufferedImage raster = renderer.renderImageWithDPI(index, dpi, ImageType.RGB);
        PDImageXObject image = LosslessFactory.createFromImage(doc, raster);
        PDRectangle crop = page.getCropBox();
        // Normalizes negative rotations, e.g. -90 becomes 270; angles that are not multiples of 90
        // fall to the identity case.
        int rot = (page.getRotation() % 360 + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        // With rotation 90 or 270 the upright page swaps sides, e.g. a 612×792 crop becomes
        // 792×612.
        float w = swap ? crop.getHeight() : crop.getWidth();
        float h = swap ? crop.getWidth() : crop.getHeight();
        // Computed from the original crop box and rotation before they are overwritten below.
        float[] toUpright = userToUpright(crop, rot);
        // Built from the original content and resources before both are replaced; it may be null,
        // which is checked later.
        InvisibleTextLayer text = InvisibleTextLayer.of(page, page.getResources(), toUpright);
        // the trim, bleed and art boxes are only mapped for PDF/X
        PDRectangle[] boxes = new PDRectangle[3];
        COSName[] boxKeys = new COSName[]{COSName.TRIM_BOX, COSName.BLEED_BOX, COSName.ART_BOX};
        // The pdfx test in the condition means the loop never runs in PDF/A mode.
        for (int b = 0; pdfx && b < boxKeys.length; ++b) {
            // Only a four-number array is read as a box.
            if (page.getCOSObject().getDictionaryObject(boxKeys[b]) instanceof COSArray array && array.size() == 4) {
                boxes[b] = mapBox(new PDRectangle(array), toUpright);
            }
        }
        page.setRotation(0);
        PDRectangle box = new PDRectangle(w, h);
        page.setMediaBox(box);
        page.setCropBox(box);
        // In PDF/A mode every entry of boxes is null, so existing boxes stay exactly as they were.
        for (int b = 0; b < boxKeys.length; ++b) {
            if (boxes[b] != null) {
                page.getCOSObject().setItem(boxKeys[b], boxes[b].getCOSArray());
            } else if (pdfx) {
                // undefined boxes default to the crop box, i.e. the whole new page
                page.getCOSObject().removeItem(boxKeys[b]);
            }
        }
        page.getCOSObject().removeItem(GROUP);
        // All annotations are dropped along with the transparency group.
        page.getCOSObject().removeItem(COSName.ANNOTS);
        // Fresh resources replace the old ones, so the image and the text fonts are the only
        // resources left.
        PDResources resources = new PDResources();
        page.setResources(resources);
        // OVERWRITE replaces the page content with one new compressed stream holding only the
        // image.
        try (PDPageContentStream cs = new PDPageContentStream(doc, page,
                PDPageContentStream.AppendMode.OVERWRITE, true)) {
            cs.drawImage(image, 0F, 0F, w, h);
        }
        if (text != null) {
            // The font resources the text layer asks for are copied under the page's Font key so
            // its tokens can find them.
            COSDictionary fonts = new COSDictionary();
            for (Map.Entry<COSName, COSBase> entry : text.fonts().entrySet()) {
                fonts.setItem(entry.getKey(), entry.getValue());
            }
            resources.getCOSObject().setItem(COSName.FONT, fonts);
            PDStream layer = new PDStream(doc);
            try (OutputStream os = layer.createOutputStream(COSName.FLATE_DECODE)) {
                // The text layer goes into its own Flate stream, appended after the image stream
                // so it is painted on top.
                new ContentStreamWriter(os).writeTokens(text.tokens());
            }
            COSArray contents = new COSArray();
            COSBase old = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
            if (old instanceof COSArray) {
                contents.addAll((COSArray) old);
            } else if (old != null) {
                // getItem keeps the indirect reference instead of the resolved stream.
                contents.add(page.getCOSObject().getItem(COSName.CONTENTS));
            }
            contents.add(layer.getCOSObject());
            page.getCOSObject().setItem(COSName.CONTENTS, contents);
        }
    }

    /**
     * Maps a page box from the unrotated user space onto the page drawn upright by {@link #userToUpright}.
     */
    static PDRectangle mapBox(final PDRectangle r, final float[] matrix) {
        // Transforms all four corners and takes their bounding box. With matrix [0 -1 1 0 0 612]
        // (rotation 90, crop 0 0 612 792), box 36 36 576 756 maps to 36 36 756 576.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (float[] corner : new float[][]{
                {r.getLowerLeftX(), r.getLowerLeftY()}, {r.getUpperRightX(), r.getLowerLeftY()},
                {r.getLowerLeftX(), r.getUpperRightY()}, {r.getUpperRightX(), r.getUpperRightY()}}) {
            float x = matrix[0] * corner[0] + matrix[2] * corner[1] + matrix[4];
            float y = matrix[1] * corner[0] + matrix[3] * corner[1] + matrix[5];
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        PDRectangle out = new PDRectangle();
        out.setLowerLeftX(minX);
        out.setLowerLeftY(minY);
        out.setUpperRightX(maxX);
        out.setUpperRightY(maxY);
        return out;
    }

    /**
     * Transform from the unrotated user space of the crop box onto the upright page for the given
     * rotation, with the crop box's lower left corner at the origin.
     * @return matrix {@code [a b c d e f]} of a {@code cm} operator, as passed to {@link InvisibleTextLayer}
     */
    static float[] userToUpright(final PDRectangle crop, final int rot) {
        float llx = crop.getLowerLeftX();
        float lly = crop.getLowerLeftY();
        float cw = crop.getWidth();
        float ch = crop.getHeight();
        switch (rot) {
            case 90:
                // Sends the crop's lower left corner to (0, cw), the top left of the upright page,
                // whose height is cw.
                return new float[]{0F, -1F, 1F, 0F, -lly, llx + cw};
            case 180:
                // Sends the lower left corner to (cw, ch) and the upper right to the origin.
                return new float[]{-1F, 0F, 0F, -1F, llx + cw, lly + ch};
            case 270:
                return new float[]{0F, 1F, -1F, 0F, lly + ch, -llx};
            default:
                // For rotation 0 it only moves the crop box's lower left corner to the origin.
                return new float[]{1F, 0F, 0F, 1F, -llx, -lly};
        }
    }

}
