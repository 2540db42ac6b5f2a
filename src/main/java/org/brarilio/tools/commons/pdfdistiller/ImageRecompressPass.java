package org.brarilio.tools.commons.pdfdistiller;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.tools.commons.CcittImageFactory;
import org.brarilio.tools.commons.CmykImageCodec;
import org.brarilio.tools.commons.misc.PageRenderLimits;

/**
 * Re-compresses embedded image XObjects.
 *
 * <p>The pass first walks all pages to collect unique image XObjects,
 * then recompresses them, so images shared across pages are processed
 * only once. A re-encoded image replaces the original only when its
 * stream is smaller.
 */
class ImageRecompressPass implements Pass {
    private final float jpegQuality;
    private final Filter colorFilter;
    private final Filter grayFilter;
    private final Filter monoFilter;
    private boolean jbig2;

    /** Per-type image filter selection. */
    enum Filter {
        /** Compress by image type: 1-bit → smallest of Flate, CCITT and (when enabled) JBIG2;
         *  gray and colour → smaller of Flate and JPEG. */
        AUTO,

        /** DCT/JPEG. */
        DCT,

        /** Lossless (no DCT, no JPX). */
        FLATE,

        /** CCITT G4. */
        CCITT,

        /** JPEG 2000 requested; encoded as JPEG. */
        JPX
    }

    private enum Type { MONO, GRAY, COLOR }

    ImageRecompressPass(float jpegQuality, Filter colorFilter, Filter grayFilter, Filter monoFilter) {
        this.jpegQuality = jpegQuality;
        this.colorFilter = colorFilter;
        this.grayFilter = grayFilter;
        this.monoFilter = monoFilter;
    }

    /** Allows the AUTO rule to encode bitonal images as JBIG2. */
    void setJbig2(boolean jbig2) {
        this.jbig2 = jbig2;
    }

    /** Maps a user-facing filter name to a {@link Filter}; AUTO for unknown or null. */
    static Filter parseFilter(String s) {
        if (s == null) {
            return Filter.AUTO;
        }
        return switch (s) {
            case "DCTEncode" -> Filter.DCT;
            case "FlateEncode" -> Filter.FLATE;
            case "CCITTFaxEncode" -> Filter.CCITT;
            case "JPXEncode" -> Filter.JPX;
            default -> Filter.AUTO;
        };
    }

    @Override
    public void run(PDDocument doc) {
        // First pass: collect unique images across all pages
        var images = collectImageXObjects(doc);

        // Second pass: recompress each unique image
        for (var img : images) {
            // A failure on one image, including running out of memory while decoding it, leaves
            // that image unchanged and moves on to the next.
            try {
                recompressImage(doc, img);
            } catch (Exception e) {
                // skip problematic images
            } catch (OutOfMemoryError e) {
                // skip images too large to decode
            }
        }
    }

    private ArrayList<PDImageXObject> collectImageXObjects(PDDocument doc) {
        var seen = new HashSet<Integer>();
        var images = new ArrayList<PDImageXObject>();
        for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
            try {
                PDPage page = doc.getPage(pageIndex);
                PDResources res = page.getResources();
                if (res == null) {
                    continue;
                }
                for (var n : res.getXObjectNames()) {
                    var xObject = res.getXObject(n);
                    if (xObject instanceof PDImageXObject img) {
                        // Identity of the underlying stream dictionary catches an image referenced
                        // from several pages or under several names.
                        int objId = System.identityHashCode(img.getCOSObject());
                        if (seen.add(objId)) {
                            images.add(img);
                        }
                    }
                }
            } catch (IOException e) {
                // page skipped
            }
        }
        return images;
    }

    private void recompressImage(PDDocument doc, PDImageXObject img) throws IOException {
        // Masked images and stencils are left untouched: the replacement is built from the
        // opaque pixels and would lose the mask.
        if (img.getCOSObject().getItem(COSName.MASK) != null
                || img.getCOSObject().getItem(COSName.SMASK) != null) {
            return;
        }
        if (img.isStencil()) {
            return;
        }
        var type = classify(img);
        Filter target = filterForType(type);
        // An existing JPEG stays as it is when JPEG would be chosen again and no quality was given
        if ((target == Filter.DCT || target == Filter.AUTO && type != Type.MONO)
                && isJpeg(img) && jpegQuality < 0) {
            return;
        }

        // CMYK keeps its separations instead of being round-tripped through RGB
        if (CmykImageCodec.isCmyk(img)) {
            recompressCmyk(doc, img, target);
            return;
        }
        if (!CmykImageCodec.isGrayOrRgb(img)) {
            return; // other colour spaces keep their original bytes
        }

        if (PageRenderLimits.tooLargeToDecodeOpaque(img)) {
            return; // keep the original instead of decoding to an OutOfMemoryError
        }
        BufferedImage bim = img.getOpaqueImage();
        if (bim == null) {
            return;
        }

        // A DeviceGray round-trip would otherwise widen to DeviceRGB
        if (type == Type.GRAY && bim.getType() != BufferedImage.TYPE_BYTE_GRAY && isGraySpace(img)) {
            bim = toGray(bim);
        }
        // Stencils have already returned above, so only the jbig2 setting decides here.
        PDImageXObject replacement = encode(doc, bim, target, type, jbig2 && !img.isStencil());
        if (replacement == null) {
            return;
        }

        // Keep the smaller of the two
        if (replacement.getCOSObject().getLength() < img.getCOSObject().getLength()) {
            replaceImage(replacement, img);
        }
    }

    private void recompressCmyk(PDDocument doc, PDImageXObject img, Filter target) throws IOException {
        // CCITT is bitonal and cannot carry CMYK samples, so the original is kept.
        if (target == Filter.CCITT) {
            return;
        }
        CmykImageCodec.Samples samples = CmykImageCodec.read(img);
        if (samples == null) {
            return;
        }
        COSBase colorSpace = img.getCOSObject().getItem(COSName.COLORSPACE);
        // 0.8 is the JPEG quality used when none was given.
        float q = jpegQuality >= 0 ? jpegQuality : 0.8f;
        PDImageXObject best = null;
        if (target != Filter.FLATE) { // every target but FLATE produces a JPEG candidate
            best = CmykImageCodec.create(doc, samples, colorSpace, true, q);
        }
        // Flate covers the explicit FLATE choice and AUTO's lossless compare
        if (target == Filter.FLATE || target == Filter.AUTO) {
            PDImageXObject flate = CmykImageCodec.create(doc, samples, colorSpace, false, q);
            if (best == null || flate.getCOSObject().getLength() < best.getCOSObject().getLength()) {
                best = flate;
            }
        }
        // best is non-null here: the CCITT target returned above, so either JPEG or Flate produced
        // a candidate.
        if (best.getCOSObject().getLength() < img.getCOSObject().getLength()) {
            replaceImage(best, img);
        }
    }

    /**
     * True if this image's colour space is a plain one-component space. Indexed and Separation
     * spaces also report one component but are excluded. Unreadable or null colour spaces return
     * false.
     */
    private static boolean isGraySpace(PDImageXObject img) {
        try {
            var cs = img.getColorSpace();
            return cs != null && cs.getNumberOfComponents() == 1
                    && !(cs instanceof PDIndexed) && !(cs instanceof PDSeparation);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Converts to a one-byte gray image by averaging the RGB channels, so a gray source is not
     * re-encoded as RGB.
     */
    private static BufferedImage toGray(BufferedImage rgb) {
        int w = rgb.getWidth();
        int h = rgb.getHeight();
        var gray = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        var r = gray.getRaster();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            rgb.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                r.setSample(x, y, 0,
                        ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF) + 1) / 3);
            }
        }
        return gray;
    }

    private Type classify(PDImageXObject img) {
        // Three components are assumed when the colour space cannot be read, so such images are
        // classified as colour.
        int components = 3;
        try {
            if (img.getColorSpace() != null) {
                components = img.getColorSpace().getNumberOfComponents();
            }
        } catch (Exception ignored) {
        }
        if (components == 1) {
            return img.getBitsPerComponent() == 1 ? Type.MONO : Type.GRAY;
        }
        return Type.COLOR;
    }

    private Filter filterForType(Type type) {
        return switch (type) {
            case MONO -> monoFilter;
            case GRAY -> grayFilter;
            case COLOR -> colorFilter;
        };
    }

    private PDImageXObject encode(PDDocument doc, BufferedImage bim, Filter target, Type type, boolean jbig2)
            throws IOException {
        return switch (target) {
            case DCT -> jpeg(doc, bim);
            case FLATE -> LosslessFactory.createFromImage(doc, bim);
            case CCITT -> ccitt(doc, bim);
            case JPX -> jpeg(doc, bim); // encoded as JPEG
            case AUTO -> type == Type.MONO ? smallestMono(doc, bim, jbig2) : smallestPhoto(doc, bim);
        };
    }

    private PDImageXObject jpeg(PDDocument doc, BufferedImage bim) throws IOException {
        float q = jpegQuality >= 0 ? jpegQuality : 0.8f;
        return JPEGFactory.createFromImage(doc, bim, q);
    }

    private PDImageXObject ccitt(PDDocument doc, BufferedImage bim) throws IOException {
        return CCITTFactory.createFromImage(doc, toBinary(bim));
    }

    /** AUTO for colour/gray: the smaller of Flate and JPEG. */
    private PDImageXObject smallestPhoto(PDDocument doc, BufferedImage bim) throws IOException {
        PDImageXObject best = LosslessFactory.createFromImage(doc, bim);
        try {
            PDImageXObject j = jpeg(doc, bim);
            if (j.getCOSObject().getLength() < best.getCOSObject().getLength()) {
                best = j;
            }
        } catch (Exception ignored) {
        }
        return best;
    }

    /** AUTO for 1-bit images: the smallest of Flate, CCITT and, when enabled, JBIG2. */
    private PDImageXObject smallestMono(PDDocument doc, BufferedImage bim, boolean jbig2) throws IOException {
        PDImageXObject best = LosslessFactory.createFromImage(doc, bim);
        try {
            PDImageXObject c = ccitt(doc, bim);
            if (c.getCOSObject().getLength() < best.getCOSObject().getLength()) {
                best = c;
            }
        } catch (Exception ignored) {
        }
        if (jbig2) {
            try {
                // the JBIG2 stream must stay under the current best
                PDImageXObject j = CcittImageFactory.createJbig2(doc, toBinary(bim),
                        best.getCOSObject().getLength() - 1);
                if (j != null) {
                    best = j;
                }
            } catch (Exception ignored) {
            }
        }
        return best;
    }

    private static BufferedImage toBinary(BufferedImage src) {
        // An image that is already binary is returned as is rather than redrawn.
        if (src.getType() == BufferedImage.TYPE_BYTE_BINARY) {
            return src; // already bitonal
        }
        var bin = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = bin.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return bin;
    }

    private static boolean isJpeg(PDImageXObject img) {
        try {
            String suffix = img.getSuffix();
            return "jpg".equals(suffix) || "jpeg".equals(suffix);
        } catch (Exception e) {
            return false;
        }
    }

    private static void replaceImage(PDImageXObject src, PDImageXObject dest) throws IOException {
        try (var in = src.getCOSObject().createRawInputStream();
             var out = dest.getCOSObject().createRawOutputStream()) {
            IOUtils.copy(in, out);
        }
        // The destination dictionary takes the source's entries so filter, colour space and length
        // match the copied stream bytes, and references to the original image now point at the new
        // data.
        dest.getCOSObject().clear();
        dest.getCOSObject().addAll(src.getCOSObject());
    }
}
