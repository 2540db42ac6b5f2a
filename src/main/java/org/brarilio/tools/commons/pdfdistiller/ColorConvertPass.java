/*
 * Rewrites the colours of a PDF into one target model (gray, black and white, RGB or CMYK), or
 * applies a colour adjustment, by editing the COS objects directly. run first walks the pages,
 * their resources, annotation appearances and the AcroForm, and rewrites each content stream with
 * rewrite while the resources still name the original colour spaces. During that walk it collects
 * the images, shadings, resource dictionaries, group owners and soft masks it meets into identity
 * sets. A second phase then converts those sets in a fixed order: soft-mask backdrops before
 * transparency groups, then images and shadings, and the resource colour spaces last. Each unit of
 * work runs through step, so a failure is logged and the pass goes on with the rest.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.function.PDFunction;
import org.apache.pdfbox.pdmodel.graphics.color.PDCalGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDCalRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.color.PDLab;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;
import org.brarilio.tools.commons.CcittImageFactory;
import org.brarilio.tools.commons.CmykImageCodec;
import org.brarilio.tools.commons.GrayImageFactory;
import org.brarilio.tools.commons.ImageUtils;
import org.brarilio.tools.commons.OtsuThresholder;
import org.brarilio.tools.commons.SrgbGray;

/**
 * Converts every colour of the document to one target: gray, black and white, RGB or CMYK, or
 * applies a colour adjustment.
 *
 * <p>First every content stream is rewritten (pages, forms, tiling patterns, Type 3 glyphs,
 * annotation appearances) while the resources still hold the original colour spaces: each colour
 * operator whose space is not kept becomes a {@code g}, {@code rg} or {@code k} of the target.
 * Then images, shadings, transparency groups, soft-mask backdrops and the colour-space resources
 * follow. Colour spaces that already fit the target stay untouched, so do their images.</p>
 */
final class ColorConvertPass implements Pass {

    /**
     * Failed steps and images are logged as warnings; a single content operator that could not be
     * converted is logged at FINE and kept as written.
     */
    private static final Logger LOG = Logger.getLogger(ColorConvertPass.class.getName());

    /**
     * GRAY and MONO both end in DeviceGray, and MONO thresholds every colour to 0 or 1. ADJUST
     * keeps gray colours in DeviceGray, sends all others to DeviceRGB and changes them with the
     * adjustment.
     */
    enum Target {
        GRAY, MONO, RGB, CMYK, ADJUST
    }

    /** Quality of images re-encoded as JPEG; only images that were JPEG or JPEG 2000 before are. */
    private static final float JPEG_QUALITY = 0.9f;

    /** Samples of a one-input shading function; a two-input one gets this many per side. */
    private static final int FUNCTION_SAMPLES = 256;
    /**
     * A two-input (type 1) shading function is sampled on a 64 by 64 grid, which is 4096 points,
     * against 256 points for one input.
     */
    private static final int FUNCTION_SAMPLES_2D = 64;

    /**
     * The default colour-space resource names. colorSpaces drops these entries when their space is
     * not kept, because rewrite has already turned the g, rg and k operators they governed into
     * device colours.
     */
    private static final COSName[] DEFAULT_SPACES = { COSName.DEFAULT_GRAY, COSName.DEFAULT_RGB,
            COSName.DEFAULT_CMYK };

    /**
     * Fixed per instance; keeps, targetSpace, convert and encode all switch on it.
     */
    private final Target target;
    private final ColorAdjustment adjustment;
    /**
     * Non-null only for the CMYK target, and only CMYK branches of convert, encode and inlineImage
     * dereference it.
     */
    private final CmykConversion cmyk;
    /**
     * Handed to CcittImageFactory.createSmallest when a MONO image is re-encoded.
     */
    private boolean jbig2;
    /**
     * Read only by groupSpace, and only when the target is CMYK.
     */
    private boolean cmykGroupSpace;

    // What one run found: the first phase fills these, the second converts them.
    private PDDocument doc;
    /**
     * Objects already handled in this run: resource dictionaries, content streams, annotations and
     * form fields. It stops a shared or cyclic object from being processed twice, which matters
     * because under ADJUST nothing is kept and a second rewrite would adjust the colours again.
     */
    private Set<COSBase> seen;
    /**
     * Image XObject streams found in XObject resources, converted in phase 2.
     */
    private Set<COSStream> images;
    /**
     * Shading dictionaries from Shading resources and from shading patterns.
     */
    private Set<COSDictionary> shadings;
    /**
     * Every visited resource dictionary; its ColorSpace entries are converted at the very end.
     */
    private Set<COSDictionary> resources;
    /**
     * Pages, and forms that have a Group entry; group later changes only the transparency groups
     * among them.
     */
    private Set<COSDictionary> groupOwners;
    /**
     * SMask dictionaries of ExtGState resources; their BC backdrop colour is converted before the
     * groups change.
     */
    private Set<COSDictionary> softMasks;

    /**
     * No adjustment, black-only K off and the default CMYK profile.
     */
    ColorConvertPass(Target target) {
        this(target, false, null, null);
    }

    ColorConvertPass(Target target, boolean cmykBlackOnlyK, ColorAdjustment adjustment) {
        this(target, cmykBlackOnlyK, adjustment, null);
    }

    /**
     * @param cmykBlackOnlyK neutral colours become black ink only (CMYK target)
     * @param adjustment     the adjustment of the ADJUST target
     * @param cmykIcc        the CMYK output profile, null for the bundled FOGRA39
     */
    ColorConvertPass(Target target, boolean cmykBlackOnlyK, ColorAdjustment adjustment, byte[] cmykIcc) {
        this.target = target;
        // A null adjustment is replaced by one built from four zeros, so convert and encode never
        // need a null check.
        this.adjustment = adjustment != null ? adjustment : new ColorAdjustment(0, 0, 0, 0);
        this.cmyk = target == Target.CMYK ? new CmykConversion(cmykBlackOnlyK, cmykIcc) : null;
    }

    /** Black and white images may be JBIG2 encoded (MONO target). */
    void setJbig2(boolean jbig2) {
        this.jbig2 = jbig2;
    }

    /** Transparency groups blend in DeviceCMYK (CMYK target). */
    void setCmykGroupSpace(boolean cmykGroupSpace) {
        this.cmykGroupSpace = cmykGroupSpace;
    }

    /**
     * Lets the lambdas passed to step throw IOException, so step can catch and log it.
     */
    private interface Step {
        void run() throws IOException;
    }

    @Override
    public void run(PDDocument doc) throws IOException {
        // All per-run state is reset here, so one instance can process several documents one after
        // another. The identity sets recognise an object reached by several paths by its
        // reference.
        this.doc = doc;
        seen = Collections.newSetFromMap(new IdentityHashMap<>());
        images = Collections.newSetFromMap(new IdentityHashMap<>());
        shadings = Collections.newSetFromMap(new IdentityHashMap<>());
        resources = Collections.newSetFromMap(new IdentityHashMap<>());
        groupOwners = Collections.newSetFromMap(new IdentityHashMap<>());
        softMasks = Collections.newSetFromMap(new IdentityHashMap<>());

        // Phase 1: content streams, read against the original colour spaces.
        for (PDPage page : doc.getPages()) {
            // The page resources are read before rewriting; pageContent and visit share them, so
            // the content operators are read against exactly the spaces visit later records for
            // conversion.
            PDResources res = page.getResources();
            step("page content", () -> pageContent(page, res));
            visit(res);
            // Every page is added, whether or not it has a Group; group ignores pages without a
            // transparency group.
            groupOwners.add(page.getCOSObject());
            annotations(page);
        }
        // The catalog's AcroForm supplies its own DA, its DR resources and the DA strings of
        // fields reached from Fields.
        if (doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM) instanceof COSDictionary form) {
            step("form defaults", () -> acroForm(form));
        }

        // Phase 2: the objects the content refers to. Backdrops are read against the group
        // spaces before the groups change.
        for (COSDictionary softMask : softMasks) {
            step("soft mask backdrop", () -> softMaskBackdrop(softMask));
        }
        // Must follow the backdrop loop, because group overwrites the group CS that
        // softMaskBackdrop converts from.
        for (COSDictionary owner : groupOwners) {
            step("transparency group", () -> group(owner));
        }
        // Images get their own try, so that an OutOfMemoryError while decoding a large image is
        // caught too; the failure is logged and the loop moves on to the next image.
        for (COSStream image : images) {
            try {
                image(image);
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                LOG.log(Level.WARNING, "Image colours not converted", e);
            }
        }
        for (COSDictionary shading : shadings) {
            step("shading", () -> shading(shading));
        }
        // Resource colour spaces change last. Phase 1 needed the original ones to read the
        // operands of cs, sc and scn.
        for (COSDictionary res : resources) {
            step("colour spaces", () -> colorSpaces(res));
        }
    }

    /**
     * Catches only IOException and RuntimeException, so errors such as OutOfMemoryError still end
     * the run.
     */
    private static void step(String name, Step step) {
        try {
            step.run();
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Colour conversion: " + name + " failed", e);
        }
    }

    // ---------------------------------------------------------------- colours

    /** Gray: DeviceGray, CalGray, a one-component ICC space, or an Indexed space on one. */
    private static boolean isGray(PDColorSpace cs) {
        // An Indexed space counts as gray when its base does, for example Indexed over DeviceGray.
        if (cs instanceof PDIndexed indexed) {
            cs = indexed.getBaseColorSpace();
        }
        return cs instanceof PDDeviceGray || cs instanceof PDCalGray
                || cs instanceof PDICCBased icc && icc.getNumberOfComponents() == 1;
    }

    /** Whether colours of this space stay as they are. */
    private boolean keeps(PDColorSpace cs) {
        // An Indexed space follows its base: under RGB an Indexed space on DeviceRGB is kept,
        // under GRAY it is not. Under CMYK an ICC CMYK space is not kept; convert passes its
        // values through instead.
        if (cs instanceof PDIndexed indexed) {
            return keeps(indexed.getBaseColorSpace());
        }
        switch (target) {
            case GRAY:
                return isGray(cs);
            case RGB:
                // Device-independent spaces are kept, they render alike in every viewer.
                return isGray(cs) || cs instanceof PDDeviceRGB || cs instanceof PDCalRGB || cs instanceof PDLab
                        || cs instanceof PDICCBased icc && icc.getNumberOfComponents() == 3;
            case CMYK:
                return cs instanceof PDDeviceCMYK;
            default:
                // MONO thresholds every colour, ADJUST changes every colour.
                return false;
        }
    }

    /** The device space that colours of {@code cs} are converted into. */
    private COSName targetSpace(PDColorSpace cs) {
        // GRAY and MONO fall to the default branch and give DeviceGray.
        switch (target) {
            case RGB:
                return COSName.DEVICERGB;
            case CMYK:
                return COSName.DEVICECMYK;
            case ADJUST:
                return isGray(cs) ? COSName.DEVICEGRAY : COSName.DEVICERGB;
            default:
                return COSName.DEVICEGRAY;
        }
    }

    /**
     * Anything other than DeviceGray or DeviceRGB counts as four components, that is DeviceCMYK.
     */
    private static int components(COSName space) {
        return COSName.DEVICEGRAY.equals(space) ? 1 : COSName.DEVICERGB.equals(space) ? 3 : 4;
    }

    /** The colour {@code comps} of {@code cs} in {@link #targetSpace}. */
    private float[] convert(PDColorSpace cs, float[] comps) throws IOException {
        // CMYK values of a CMYK profile are taken as they are: the output condition decides.
        if (target == Target.CMYK && cs instanceof PDICCBased icc && icc.getNumberOfComponents() == 4) {
            return new float[] { clamp01(comps[0]), clamp01(comps[1]), clamp01(comps[2]), clamp01(comps[3]) };
        }
        // All other spaces go through their own toRGB, clamped to 0..1, and the target values are
        // derived from that RGB.
        float[] rgb = cs.toRGB(comps);
        float r = clamp01(rgb[0]);
        float g = clamp01(rgb[1]);
        float b = clamp01(rgb[2]);
        switch (target) {
            case GRAY:
                return new float[] { SrgbGray.gray(r, g, b) };
            case MONO:
                // Under MONO a gray below 0.5 becomes 0 (black) and anything else becomes 1
                // (white); exactly 0.5 becomes white.
                return new float[] { SrgbGray.gray(r, g, b) < 0.5f ? 0f : 1f };
            case RGB:
                return new float[] { r, g, b };
            case CMYK:
                return cmyk.toCmyk(r, g, b);
            default:
                // Under ADJUST a gray space passes only the red component of its RGB form to
                // applyGray and yields one value; any other space yields three adjusted RGB
                // values.
                return isGray(cs) ? new float[] { adjustment.applyGray(r) } : adjustment.apply(new float[] { r, g, b });
        }
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Four decimals are plenty for a colour and keep the content stream short. */
    private static COSNumber number(float v) {
        // Rounds to four decimals and writes an integer when the result is whole: 0.123456 gives
        // 0.1235, and 0.99996 rounds to 1.0 and is written as the integer 1.
        float rounded = Math.round(v * 10000f) / 10000f;
        return rounded == (int) rounded ? COSInteger.get((int) rounded) : new COSFloat(rounded);
    }

    private static COSArray numbers(float[] values) {
        COSArray a = new COSArray();
        for (float v : values) {
            a.add(number(v));
        }
        return a;
    }

    /** The operands as numbers, null when one is something else. */
    private static float[] floats(List<COSBase> operands) {
        // Any operand that is not a number, such as a name, makes this return null, which callers
        // take as "keep the operator". An empty operand list gives an empty array.
        float[] f = new float[operands.size()];
        for (int i = 0; i < f.length; i++) {
            if (!(operands.get(i) instanceof COSNumber n)) {
                return null;
            }
            f[i] = n.floatValue();
        }
        return f;
    }

    /** g, rg or k (stroking: G, RG, K) with the colour in {@code space}. */
    private static List<Object> deviceColour(float[] comps, COSName space, boolean stroke) {
        // Room for up to four components plus the operator.
        List<Object> tokens = new ArrayList<>(5);
        for (float c : comps) {
            tokens.add(number(c));
        }
        // The space decides the operator: DeviceGray gives g, DeviceRGB gives rg and any other
        // space gives k. Uppercasing yields the stroking G, RG or K.
        String op = COSName.DEVICEGRAY.equals(space) ? "g" : COSName.DEVICERGB.equals(space) ? "rg" : "k";
        tokens.add(Operator.getOperator(stroke ? op.toUpperCase() : op));
        return tokens;
    }

    // ---------------------------------------------------------------- phase 1: content streams

    private void pageContent(PDPage page, PDResources res) throws IOException {
        // A page without contents is left alone.
        if (!page.hasContents()) {
            return;
        }
        byte[] data;
        // Several content streams are joined, since q/Q and colour state run across them.
        try (InputStream in = page.getContents()) {
            data = in.readAllBytes();
        }
        // rewrite returns null when no operator changed, so the page keeps its original streams.
        byte[] converted = rewrite(data, res);
        if (converted != null) {
            // The joined result goes into one new Flate stream that replaces Contents, whether
            // Contents held a single stream or an array.
            COSStream s = doc.getDocument().createCOSStream();
            try (OutputStream os = s.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(converted);
            }
            page.getCOSObject().setItem(COSName.CONTENTS, s);
        }
    }

    /** A form, pattern, glyph or appearance stream: rewritten once, then its resources visited. */
    private void content(COSStream stream, PDResources res) {
        // Guards against rewriting the same stream twice; in that case its resources are not
        // visited again from here either.
        if (!seen.add(stream)) {
            return;
        }
        // Runs inside step, so a stream that fails to parse is logged and left unchanged while its
        // resources are still visited afterwards.
        step("content stream", () -> {
            byte[] data;
            try (InputStream in = stream.createInputStream()) {
                data = in.readAllBytes();
            }
            byte[] converted = rewrite(data, res);
            if (converted != null) {
                // The old decode parameters belong to the old filters.
                stream.removeItem(COSName.DECODE_PARMS);
                // Writing with FLATE_DECODE replaces the stream's filter along with its data.
                try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    os.write(converted);
                }
            }
        });
        // Nested forms, patterns and fonts of this stream are reached through this visit.
        visit(res);
    }

    /**
     * Uses the owner's own Resources entry, else the parent's. With neither, it uses empty
     * resources, as happens for annotation appearances, which pass a null parent.
     */
    private static PDResources resourcesOf(COSDictionary owner, PDResources parent) {
        COSDictionary own = owner.getCOSDictionary(COSName.RESOURCES);
        // A form without resources of its own uses those of the stream that draws it.
        return own != null ? new PDResources(own) : parent != null ? parent : new PDResources();
    }

    private void form(COSStream form, PDResources parent) {
        // Only forms with a Group entry are recorded; group later keeps only the transparency
        // groups among them.
        if (form.containsKey(COSName.GROUP)) {
            groupOwners.add(form);
        }
        content(form, resourcesOf(form, parent));
    }

    /** Collects what the resources hold and rewrites the content streams among them. */
    private void visit(PDResources res) {
        // Null resources, or resources already visited, return at once; this also ends cycles
        // between resources.
        if (res == null || !seen.add(res.getCOSObject())) {
            return;
        }
        COSDictionary r = res.getCOSObject();
        // Recorded for colorSpaces in phase 2, which runs after all content that names these
        // spaces has been rewritten.
        resources.add(r);
        // Image XObjects are only collected. Form XObjects are rewritten right away, with this
        // dictionary as their fallback resources.
        for (COSBase x : values(r, COSName.XOBJECT)) {
            if (x instanceof COSStream s) {
                if (COSName.IMAGE.equals(s.getCOSName(COSName.SUBTYPE))) {
                    images.add(s);
                } else if (COSName.FORM.equals(s.getCOSName(COSName.SUBTYPE))) {
                    form(s, res);
                }
            }
        }
        // A pattern that is a stream is a tiling pattern with its own content. A plain dictionary
        // is a shading pattern, whose shading and graphics state are collected.
        for (COSBase p : values(r, COSName.PATTERN)) {
            if (p instanceof COSStream tiling) {
                content(tiling, resourcesOf(tiling, res));
            } else if (p instanceof COSDictionary shadingPattern) {
                if (shadingPattern.getDictionaryObject(COSName.SHADING) instanceof COSDictionary sh) {
                    shadings.add(sh);
                }
                if (shadingPattern.getDictionaryObject(COSName.EXT_G_STATE) instanceof COSDictionary gs) {
                    extGState(gs, res);
                }
            }
        }
        for (COSBase sh : values(r, COSName.SHADING)) {
            if (sh instanceof COSDictionary d) {
                shadings.add(d);
            }
        }
        // Type 3 glyph procedures are content streams; they use the font's Resources, or the
        // current ones when the font has none.
        for (COSBase f : values(r, COSName.FONT)) {
            if (f instanceof COSDictionary font && COSName.TYPE3.equals(font.getCOSName(COSName.SUBTYPE))) {
                PDResources glyphRes = resourcesOf(font, res);
                for (COSBase proc : values(font, COSName.CHAR_PROCS)) {
                    if (proc instanceof COSStream s) {
                        content(s, glyphRes);
                    }
                }
            }
        }
        // An ExtGState entry matters here only for its soft mask.
        for (COSBase gs : values(r, COSName.EXT_G_STATE)) {
            if (gs instanceof COSDictionary d) {
                extGState(d, res);
            }
        }
    }

    /**
     * Resolves the sub-dictionary under key and returns its values. The list is empty when the key
     * is missing or does not hold a dictionary; a null value from a broken reference is skipped by
     * the callers' instanceof tests.
     */
    private static List<COSBase> values(COSDictionary d, COSName key) {
        List<COSBase> list = new ArrayList<>();
        if (d.getDictionaryObject(key) instanceof COSDictionary sub) {
            for (COSName name : sub.keySet()) {
                list.add(sub.getDictionaryObject(name));
            }
        }
        return list;
    }

    private void extGState(COSDictionary gs, PDResources res) {
        // The SMask dictionary goes to softMasks for its BC entry. Its G group is rewritten as a
        // form, which also records it as a group owner when it has a Group entry.
        if (gs.getDictionaryObject(COSName.SMASK) instanceof COSDictionary softMask) {
            softMasks.add(softMask);
            if (softMask.getDictionaryObject(COSName.G) instanceof COSStream group) {
                form(group, res);
            }
        }
    }

    /** Appearance streams, the colours of the annotation dictionary and its default appearance. */
    private void annotations(PDPage page) {
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots == null) {
            return;
        }
        for (int i = 0; i < annots.size(); i++) {
            // Entries that are not dictionaries are skipped, and an annotation listed on several
            // pages is handled only once.
            if (!(annots.getObject(i) instanceof COSDictionary annot) || !seen.add(annot)) {
                continue;
            }
            // The annotation's C and IC, the BG and BC of its MK dictionary, and its DA are
            // converted in one step, so a failure skips the remaining ones for that annotation
            // only.
            step("annotation", () -> {
                colourArray(annot, COSName.C);
                colourArray(annot, COSName.IC);
                if (annot.getDictionaryObject(COSName.MK) instanceof COSDictionary mk) {
                    colourArray(mk, COSName.BG);
                    colourArray(mk, COSName.BC);
                }
                defaultAppearance(annot);
            });
            if (annot.getDictionaryObject(COSName.AP) instanceof COSDictionary ap) {
                // The normal, rollover and down appearances. Each is a stream or a dictionary of
                // appearance states, and all of them are rewritten as forms with no parent
                // resources.
                for (COSName key : new COSName[] { COSName.N, COSName.R, COSName.D }) {
                    COSBase appearance = ap.getDictionaryObject(key);
                    if (appearance instanceof COSStream s) {
                        form(s, null);
                    } else if (appearance instanceof COSDictionary states) {
                        for (COSName state : states.keySet()) {
                            if (states.getDictionaryObject(state) instanceof COSStream s) {
                                form(s, null);
                            }
                        }
                    }
                }
            }
        }
    }

    private void acroForm(COSDictionary form) throws IOException {
        defaultAppearance(form);
        if (form.getDictionaryObject(COSName.DR) instanceof COSDictionary dr) {
            // DR is visited like page resources, so its colour spaces, forms and Type 3 fonts are
            // handled as well.
            visit(new PDResources(dr));
        }
        // Fields not merged with a widget on a page still carry a default appearance.
        if (form.getDictionaryObject(COSName.FIELDS) instanceof COSArray fields) {
            // annotations has already run for every page and added each widget to seen, so a field
            // merged with its widget is skipped here. Only field dictionaries not yet handled get
            // their DA converted.
            CosWalk.walk(fields, node -> {
                if (node instanceof COSDictionary d && d.containsKey(COSName.DA) && seen.add(d)) {
                    step("field default appearance", () -> defaultAppearance(d));
                }
            });
        }
    }

    /** An annotation colour: no number (transparent), gray, RGB or CMYK. */
    private void colourArray(COSDictionary d, COSName key) throws IOException {
        if (!(d.getDictionaryObject(key) instanceof COSArray a)) {
            return;
        }
        // The count of numbers picks the space: one is gray, three RGB, four CMYK. An empty array
        // (transparent) or any other count leaves the entry as it is. For example, C [1 0 0] under
        // GRAY becomes a single gray number.
        PDColorSpace cs = a.size() == 1 ? PDDeviceGray.INSTANCE
                : a.size() == 3 ? PDDeviceRGB.INSTANCE : a.size() == 4 ? PDDeviceCMYK.INSTANCE : null;
        if (cs == null || keeps(cs)) {
            return;
        }
        d.setItem(key, numbers(convert(cs, a.toFloatArray())));
    }

    private void defaultAppearance(COSDictionary d) throws IOException {
        if (!(d.getDictionaryObject(COSName.DA) instanceof COSString da)) {
            return;
        }
        // The DA text is parsed as a small content stream without resources, so g, rg and k are
        // converted in the device spaces and font operators pass through unchanged.
        byte[] converted = rewrite(da.getBytes(), null);
        if (converted != null) {
            // The writer separates operators with line breaks; these become spaces and the ends
            // are trimmed, so DA stays on one line.
            String text = new String(converted, StandardCharsets.ISO_8859_1).replace('\n', ' ').trim();
            d.setItem(COSName.DA, new COSString(text.getBytes(StandardCharsets.ISO_8859_1)));
        }
    }

    /**
     * The content with converted colour operators and inline images, or null when nothing changed.
     * The colour spaces in force are followed through q and Q, so that sc and scn are read in the
     * right space.
     */
    private byte[] rewrite(byte[] data, PDResources res) throws IOException {
        // Operands accumulate until an operator arrives. The operator is then written back with
        // them, or a replacement takes the place of both.
        List<Object> tokens = new PDFStreamParser(data).parse();
        List<Object> out = new ArrayList<>(tokens.size());
        List<COSBase> operands = new ArrayList<>();
        // Both colour spaces start as DeviceGray, as in the PDF initial graphics state, and change
        // only through g, rg and k (and their stroking forms) and through cs and CS.
        PDColorSpace fill = PDDeviceGray.INSTANCE;
        PDColorSpace stroke = PDDeviceGray.INSTANCE;
        // q saves the fill and stroke pair and Q restores it; a Q without a matching q leaves the
        // current spaces as they are.
        Deque<PDColorSpace[]> saved = new ArrayDeque<>();
        boolean changed = false;
        for (Object token : tokens) {
            if (!(token instanceof Operator op)) {
                operands.add((COSBase) token);
                continue;
            }
            String name = op.getName();
            List<Object> replacement = null;
            try {
                switch (name) {
                    case "q":
                        saved.push(new PDColorSpace[] { fill, stroke });
                        break;
                    case "Q":
                        if (!saved.isEmpty()) {
                            PDColorSpace[] s = saved.pop();
                            fill = s[0];
                            stroke = s[1];
                        }
                        break;
                    case "g", "G", "rg", "RG", "k", "K": {
                        String lower = name.toLowerCase();
                        COSName device = lower.equals("g") ? COSName.DEVICEGRAY
                                : lower.equals("rg") ? COSName.DEVICERGB : COSName.DEVICECMYK;
                        // A default colour space of the resources stands in for the device space.
                        PDColorSpace cs = PDColorSpace.create(device, res);
                        // Uppercase operator names set the stroking colour.
                        boolean isStroke = !name.equals(lower);
                        if (isStroke) {
                            stroke = cs;
                        } else {
                            fill = cs;
                        }
                        // setColour returns null when the device space (or the default space
                        // standing in for it) is kept, leaving the operator as written.
                        replacement = setColour(cs, operands, isStroke);
                        break;
                    }
                    case "cs", "CS": {
                        boolean isStroke = name.equals("CS");
                        // Only a single name operand is looked up. An unknown name or malformed
                        // operands leave the operator, and the tracked space, unchanged.
                        PDColorSpace cs = operands.size() == 1 && operands.get(0) instanceof COSName n
                                ? colorSpace(n, res) : null;
                        if (cs == null) {
                            break;
                        }
                        // The tracked space stays the original one even when the operator is
                        // replaced. Later sc and scn operands are therefore still read in that
                        // space, and setColour converts them.
                        if (isStroke) {
                            stroke = cs;
                        } else {
                            fill = cs;
                        }
                        // A converted space starts with its initial colour in the target space; the
                        // pattern spaces keep their name, their resource entry is converted.
                        if (!(cs instanceof PDPattern) && !keeps(cs)) {
                            // For example, /CS0 cs naming an RGB space under GRAY becomes a g
                            // carrying the converted initial colour, so the current colour is
                            // defined before any sc follows.
                            replacement = deviceColour(convert(cs, cs.getInitialColor().getComponents()),
                                    targetSpace(cs), isStroke);
                        }
                        break;
                    }
                    case "sc", "scn", "SC", "SCN": {
                        // SC and SCN set the stroking colour.
                        boolean isStroke = Character.isUpperCase(name.charAt(0));
                        replacement = setColour(isStroke ? stroke : fill, operands, isStroke);
                        break;
                    }
                    case "BI": {
                        // inlineImage returns its own argument when the image is kept, so only a
                        // new operator counts as a change.
                        Operator image = inlineImage(op, res);
                        if (image != op) {
                            replacement = List.of(image);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.FINE, "Colour operator " + name + " kept", e);
                replacement = null;
            }
            // A replacement carries its own operands, so the original ones are dropped.
            if (replacement != null) {
                out.addAll(replacement);
                changed = true;
            } else {
                out.addAll(operands);
                out.add(op);
            }
            operands.clear();
        }
        // Nothing changed, so the caller leaves the stream's bytes untouched.
        if (!changed) {
            return null;
        }
        // The buffer starts at the input size plus 64 bytes and grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 64);
        new ContentStreamWriter(bytes).writeTokens(out);
        return bytes.toByteArray();
    }

    private static PDColorSpace colorSpace(COSName name, PDResources res) throws IOException {
        // Without resources, as for a DA string, only names that the library resolves on its own,
        // such as the device spaces, can be read.
        return res != null ? res.getColorSpace(name) : PDColorSpace.create(name);
    }

    /** The tokens that set the converted colour, or null to keep the operator as it is. */
    private List<Object> setColour(PDColorSpace cs, List<COSBase> operands, boolean stroke) throws IOException {
        if (cs instanceof PDPattern pattern) {
            // An uncoloured tiling pattern takes its colour in the underlying space; a coloured one
            // has only the pattern name.
            PDColorSpace base = pattern.getUnderlyingColorSpace();
            // The operator is kept when there is no underlying space (a coloured pattern), when
            // that space is kept, or when the operands are not components followed by a pattern
            // name.
            if (base == null || keeps(base) || operands.size() < 2
                    || !(operands.get(operands.size() - 1) instanceof COSName patternName)) {
                return null;
            }
            // The components come before the pattern name. For a space [/Pattern /DeviceRGB] under
            // GRAY, 1 0 0 /P0 scn becomes one gray value, /P0 and scn. colorSpaces later turns the
            // resource into [/Pattern /DeviceGray] to match.
            float[] comps = floats(operands.subList(0, operands.size() - 1));
            if (comps == null) {
                return null;
            }
            List<Object> tokens = new ArrayList<>();
            for (float c : convert(base, comps)) {
                tokens.add(number(c));
            }
            tokens.add(patternName);
            tokens.add(Operator.getOperator(stroke ? "SCN" : "scn"));
            return tokens;
        }
        if (keeps(cs)) {
            return null;
        }
        float[] comps = floats(operands);
        // With fewer numeric operands than the space has components, the operator stays unchanged.
        if (comps == null || comps.length < cs.getNumberOfComponents()) {
            return null;
        }
        // The new operator names its own device space, so the colour no longer depends on the
        // current cs.
        return deviceColour(convert(cs, comps), targetSpace(cs), stroke);
    }

    // ---------------------------------------------------------------- images

    private boolean keepsImage(boolean stencil, PDColorSpace cs, int bitsPerComponent) {
        if (stencil) {
            // A stencil paints in the fill colour, which the content stream already converted.
            return true;
        }
        // Under MONO only 1-bit DeviceGray or CalGray images are kept; an 8-bit gray image is
        // still thresholded to black and white.
        if (target == Target.MONO) {
            return bitsPerComponent == 1 && (cs instanceof PDDeviceGray || cs instanceof PDCalGray);
        }
        return keeps(cs);
    }

    /** An Indexed space with the same samples and the palette in the target space. */
    private COSArray indexed(PDIndexed indexed) throws IOException {
        // The palette is rebuilt: hival comes from the array's third entry, clamped to 0..255.
        // Each index from 0 to hival is converted through the Indexed space itself, so the lookup
        // and the target conversion happen in one convert call. Example: hival 3 under CMYK gives
        // 4 × 4 = 16 bytes.
        COSArray a = (COSArray) indexed.getCOSObject();
        int hival = Math.max(0, Math.min(255, ((COSNumber) a.getObject(2)).intValue()));
        COSName space = targetSpace(indexed);
        int n = components(space);
        byte[] lookup = new byte[(hival + 1) * n];
        for (int i = 0; i <= hival; i++) {
            float[] c = convert(indexed, new float[] { i });
            for (int j = 0; j < n; j++) {
                // Components in 0..1 are scaled to bytes in 0..255.
                lookup[i * n + j] = (byte) Math.round(clamp01(c[j]) * 255);
            }
        }
        COSArray converted = new COSArray();
        converted.add(COSName.INDEXED);
        converted.add(space);
        converted.add(COSInteger.get(hival));
        converted.add(new COSString(lookup));
        return converted;
    }

    private void image(COSStream stream) throws IOException {
        // The image is wrapped without resources; its colour space comes from its own dictionary.
        PDImageXObject img = new PDImageXObject(new PDStream(stream), null);
        PDColorSpace cs = img.isStencil() ? null : img.getColorSpace();
        // Stencil masks, and images already in a fitting space, return here untouched.
        if (keepsImage(img.isStencil(), cs, img.getBitsPerComponent())) {
            return;
        }
        // Not under MONO, because a new palette alone cannot make the samples 1-bit.
        if (target != Target.MONO && cs instanceof PDIndexed indexed) {
            // Only the palette changes, the samples stay.
            matte(img, cs);
            // Matte is converted first, while cs still holds the original Indexed space.
            stream.setItem(COSName.COLORSPACE, indexed(indexed));
            return;
        }
        // ICC CMYK images are only relabelled. Their samples stay as they are, just as convert
        // passes ICC CMYK colours through.
        if (target == Target.CMYK && cs instanceof PDICCBased icc && icc.getNumberOfComponents() == 4) {
            stream.setItem(COSName.COLORSPACE, COSName.DEVICECMYK);
            return;
        }
        // A colour-key mask names sample values of the old space; it becomes a stencil mask.
        COSStream keyMask = img.getColorKeyMask() != null ? colorKeyStencil(img) : null;
        // An explicit stencil mask does not depend on the colour space and stays.
        COSBase explicitMask = stream.getDictionaryObject(COSName.MASK) instanceof COSStream
                ? stream.getItem(COSName.MASK) : null;
        // The decoded samples without the masks; the masks are carried over separately below.
        BufferedImage bim = img.getOpaqueImage();
        // Images that were JPEG or JPEG 2000 are re-encoded as JPEG; all others stay lossless.
        boolean lossy = hasFilter(stream, COSName.DCT_DECODE) || hasFilter(stream, COSName.JPX_DECODE);
        PDImageXObject converted = encode(bim, cs, lossy);
        // The soft mask's Matte is given in the original space held in cs, so it is converted from
        // that space.
        matte(img, cs);
        // After replace the stream holds only the new image's description, with Mask removed, so
        // the saved mask is put back next.
        replace(stream, converted.getCOSObject());
        // The stencil built from the colour key takes precedence. colorKeyStencil returns null
        // when the decoded image has no alpha, and then an explicit mask, if there is one, is
        // restored instead.
        if (keyMask != null) {
            stream.setItem(COSName.MASK, keyMask);
        } else if (explicitMask != null) {
            stream.setItem(COSName.MASK, explicitMask);
        }
    }

    private static boolean hasFilter(COSStream stream, COSName filter) {
        // Filter may be a single name or an array of names; both forms are checked.
        COSBase f = stream.getDictionaryObject(COSName.FILTER);
        if (f instanceof COSArray a) {
            for (int i = 0; i < a.size(); i++) {
                if (filter.equals(a.getObject(i))) {
                    return true;
                }
            }
            return false;
        }
        return filter.equals(f);
    }

    private PDImageXObject encode(BufferedImage bim, PDColorSpace cs, boolean lossy) throws IOException {
        int w = bim.getWidth();
        int h = bim.getHeight();
        switch (target) {
            case MONO: {
                // Thresholds with Otsu's threshold, then takes the smallest bilevel encoding from
                // CcittImageFactory, falling back to lossless Flate when that returns null.
                BufferedImage mono = ImageUtils.toMonoImage(bim, new OtsuThresholder(bim).calcThreshold());
                PDImageXObject smallest = CcittImageFactory.createSmallest(doc, mono, jbig2);
                return smallest != null ? smallest : LosslessFactory.createFromImage(doc, mono);
            }
            case CMYK:
                // Packs the CMYK bytes from CmykConversion with the image size; lossy and
                // JPEG_QUALITY choose the encoding.
                return CmykImageCodec.create(doc, new CmykImageCodec.Samples(w, h, cmyk.toCmykBytes(bim)), null, lossy,
                        JPEG_QUALITY);
            case GRAY:
                return gray(SrgbGray.toGrayImage(bim), lossy);
            case RGB:
                return lossy ? JPEGFactory.createFromImage(doc, bim, JPEG_QUALITY) : LosslessFactory.createFromImage(doc, bim);
            default: {
                // ADJUST keeps gray sources gray: each 8-bit sample of the gray raster is adjusted
                // in place before encoding.
                if (isGray(cs)) {
                    BufferedImage g = SrgbGray.toGrayImage(bim);
                    byte[] samples = ((DataBufferByte) g.getRaster().getDataBuffer()).getData();
                    for (int i = 0; i < samples.length; i++) {
                        samples[i] = (byte) adjustment.applyGray8(samples[i]);
                    }
                    return gray(g, lossy);
                }
                // Other sources are adjusted as packed ARGB pixels and stored in a TYPE_INT_RGB
                // image, so no alpha is carried over.
                int[] px = bim.getRGB(0, 0, w, h, null, 0, w);
                adjustment.applyArgb(px);
                BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                rgb.setRGB(0, 0, w, h, px, 0, w);
                return lossy ? JPEGFactory.createFromImage(doc, rgb, JPEG_QUALITY) : LosslessFactory.createFromImage(doc, rgb);
            }
        }
    }

    private PDImageXObject gray(BufferedImage gray, boolean lossy) throws IOException {
        // JPEG for images that were lossy before, GrayImageFactory otherwise.
        return lossy ? JPEGFactory.createFromImage(doc, gray, JPEG_QUALITY) : GrayImageFactory.create(doc, gray);
    }

    /** The Matte colour of the soft mask is given in the image's colour space. */
    private void matte(PDImageXObject img, PDColorSpace cs) throws IOException {
        // Only a soft mask with a Matte array is touched; its values are converted into the
        // target's components.
        if (img.getCOSObject().getDictionaryObject(COSName.SMASK) instanceof COSStream softMask
                && softMask.getDictionaryObject(COSName.MATTE) instanceof COSArray matte) {
            softMask.setItem(COSName.MATTE, numbers(convert(cs, matte.toFloatArray())));
        }
    }

    /**
     * A stencil mask marking with 1 the pixels that the colour-key mask leaves out; those are
     * transparent in the decoded image.
     */
    private COSStream colorKeyStencil(PDImageXObject img) throws IOException {
        // getImage applies the colour-key mask as alpha, so an image without alpha yields no
        // stencil.
        BufferedImage masked = img.getImage();
        if (!masked.getColorModel().hasAlpha()) {
            return null;
        }
        int w = masked.getWidth();
        int h = masked.getHeight();
        // Each row is padded to whole bytes: a width of 10 gives 2 bytes per row.
        int rowBytes = (w + 7) / 8;
        byte[] bits = new byte[rowBytes * h];
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            masked.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                // Alpha below 128 counts as left out. Pixel x sets bit 0x80 >> (x % 8) of byte x /
                // 8, so x = 10 sets 0x20 in the second byte of its row.
                if ((row[x] >>> 24) < 128) {
                    bits[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        COSStream mask = doc.getDocument().createCOSStream();
        try (OutputStream os = mask.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(bits);
        }
        // Described as a 1-bit image mask with the same width and height as the image.
        mask.setItem(COSName.TYPE, COSName.XOBJECT);
        mask.setItem(COSName.SUBTYPE, COSName.IMAGE);
        mask.setInt(COSName.WIDTH, w);
        mask.setInt(COSName.HEIGHT, h);
        mask.setInt(COSName.BITS_PER_COMPONENT, 1);
        mask.setItem(COSName.IMAGE_MASK, COSBoolean.TRUE);
        return mask;
    }

    /**
     * Puts the new image data and its description into the old stream, so every reference to the
     * image sees the converted one; soft mask, intent, optional content and the like stay.
     */
    private static void replace(COSStream target, COSStream source) throws IOException {
        // These keys are removed first, so that no encoding or colour entry of the old image
        // survives when the new image omits it. The new entries are copied over afterwards.
        for (COSName key : new COSName[] { COSName.FILTER, COSName.DECODE_PARMS, COSName.COLORSPACE,
                COSName.BITS_PER_COMPONENT, COSName.DECODE, COSName.MASK, COSName.getPDFName("SMaskInData") }) {
            target.removeItem(key);
        }
        // Raw copy: the encoded bytes move unchanged, and the Filter entry copied below describes
        // them.
        try (InputStream in = source.createRawInputStream(); OutputStream out = target.createRawOutputStream()) {
            in.transferTo(out);
        }
        for (Map.Entry<COSName, COSBase> e : source.entrySet()) {
            // Length is not copied, since it describes the source stream's own data.
            if (!COSName.LENGTH.equals(e.getKey())) {
                target.setItem(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * An inline image in the target space: Indexed ones get a new palette, the others new 8-bit
     * samples (1-bit for MONO), Flate compressed and hex encoded so that no "EI" can appear in
     * the data.
     */
    private Operator inlineImage(Operator op, PDResources res) throws IOException {
        COSDictionary params = op.getImageParameters();
        // The inline image resolves named colour spaces in the current resources.
        PDInlineImage img = new PDInlineImage(params, op.getImageData(), res);
        PDColorSpace cs = img.isStencil() ? null : img.getColorSpace();
        if (keepsImage(img.isStencil(), cs, img.getBitsPerComponent())) {
            return op;
        }
        Operator converted = Operator.getOperator("BI");
        // For Indexed: the parameters are copied, the long ColorSpace key is dropped and CS is set
        // to the new Indexed array; the image data stay as they are.
        if (target != Target.MONO && cs instanceof PDIndexed indexed) {
            COSDictionary p = new COSDictionary();
            p.addAll(params);
            p.removeItem(COSName.COLORSPACE);
            p.setItem(COSName.CS, indexed(indexed));
            converted.setImageParameters(p);
            converted.setImageData(op.getImageData());
            return converted;
        }
        // Decoded to an image whose pixels are then re-expressed in the target space.
        BufferedImage bim = img.getImage();
        int w = bim.getWidth();
        int h = bim.getHeight();
        COSName space = targetSpace(cs);
        byte[] samples;
        int bpc = 8;
        if (target == Target.MONO) {
            BufferedImage mono = ImageUtils.toMonoImage(bim, new OtsuThresholder(bim).calcThreshold());
            // A TYPE_BYTE_BINARY raster is packed like a 1-bit DeviceGray image: 0 black, 1 white.
            samples = ((DataBufferByte) mono.getRaster().getDataBuffer()).getData();
            bpc = 1;
        } else if (target == Target.CMYK) {
            samples = cmyk.toCmykBytes(bim);
        } else {
            // One byte per component, with one or three components depending on the target space;
            // each pixel is converted as DeviceRGB.
            int n = components(space);
            samples = new byte[w * h * n];
            int[] row = new int[w];
            for (int y = 0, o = 0; y < h; y++) {
                bim.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int p = row[x];
                    float[] c = { ((p >> 16) & 0xFF) / 255f, ((p >> 8) & 0xFF) / 255f, (p & 0xFF) / 255f };
                    float[] t = convert(PDDeviceRGB.INSTANCE, c);
                    // Under ADJUST a gray source gives n == 1, but convert on DeviceRGB yields
                    // three adjusted values, so the red value goes through applyGray instead.
                    if (target == Target.ADJUST && n == 1) {
                        t = new float[] { adjustment.applyGray(c[0]) };
                    }
                    for (int j = 0; j < n; j++) {
                        samples[o++] = (byte) Math.round(clamp01(t[j]) * 255);
                    }
                }
            }
        }
        // The dictionary is built afresh, since the old Decode, DecodeParms and filters describe
        // the old samples.
        COSDictionary p = new COSDictionary();
        p.setInt(COSName.W, w);
        p.setInt(COSName.H, h);
        p.setInt(COSName.BPC, bpc);
        p.setItem(COSName.CS, space);
        COSArray filters = new COSArray();
        // Filters are listed in decoding order, ASCIIHex first and then Flate, matching how
        // hexFlate builds the data.
        filters.add(COSName.ASCII_HEX_DECODE_ABBREVIATION);
        filters.add(COSName.FLATE_DECODE_ABBREVIATION);
        p.setItem(COSName.F, filters);
        // The Interpolate flag is carried over when it was set.
        if (img.getInterpolate()) {
            p.setItem(COSName.I, COSBoolean.TRUE);
        }
        converted.setImageParameters(p);
        converted.setImageData(hexFlate(samples));
        return converted;
    }

    /**
     * Deflates, then hex-encodes: each byte gives two uppercase digits (0x9C gives "9C") and a
     * final '>' ends the ASCIIHex data, so n deflated bytes give 2n + 1 bytes.
     */
    private static byte[] hexFlate(byte[] data) throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(data);
        }
        byte[] d = deflated.toByteArray();
        byte[] hex = new byte[d.length * 2 + 1];
        final byte[] digits = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < d.length; i++) {
            hex[2 * i] = digits[(d[i] >> 4) & 0xF];
            hex[2 * i + 1] = digits[d[i] & 0xF];
        }
        hex[hex.length - 1] = '>';
        return hex;
    }

    // ---------------------------------------------------------------- shadings

    private void shading(COSDictionary d) throws IOException {
        COSBase csBase = d.getDictionaryObject(COSName.COLORSPACE);
        // A shading without a ColorSpace entry is left as it is.
        if (csBase == null) {
            return;
        }
        PDColorSpace cs = PDColorSpace.create(csBase);
        if (keeps(cs)) {
            return;
        }
        COSName space = targetSpace(cs);
        // Type 1 is function-based with two inputs, types 2 and 3 take one input, and types 4 to 7
        // are meshes.
        int type = d.getInt(COSName.SHADING_TYPE);
        COSBase function = d.getDictionaryObject(COSName.FUNCTION);
        if (function != null) {
            // With a function present, only the function is replaced. A mesh's vertices then hold
            // parametric t values, which do not depend on the colour space and stay.
            d.setItem(COSName.FUNCTION, sampledFunction(function, cs, domain(d, type), type == 1 ? 2 : 1,
                    components(space)));
        } else if (type >= 4 && type <= 7 && d instanceof COSStream mesh) {
            mesh(mesh, type, cs, space);
        } else {
            // An axial, radial or function shading needs its function; without one there is
            // nothing to convert and the shading stays as it is.
            return;
        }
        // Background is also given in the shading's space, so it is converted with the same cs.
        if (d.getDictionaryObject(COSName.BACKGROUND) instanceof COSArray background) {
            d.setItem(COSName.BACKGROUND, numbers(convert(cs, background.toFloatArray())));
        }
        // ColorSpace is set only after the function or mesh data match the new space.
        d.setItem(COSName.COLORSPACE, space);
    }

    /** The input range of the shading's function. */
    private static float[] domain(COSDictionary d, int type) {
        // For meshes, Decode reads x min, x max, y min, y max, then the t range.
        if (type >= 4) {
            // The parametric value t of the vertices is decoded into the last Decode pair.
            COSArray decode = d.getCOSArray(COSName.DECODE);
            if (decode != null && decode.size() >= 6) {
                return new float[] { ((COSNumber) decode.getObject(4)).floatValue(),
                        ((COSNumber) decode.getObject(5)).floatValue() };
            }
            return new float[] { 0, 1 };
        }
        // Type 1 needs four Domain numbers (x and y ranges), types 2 and 3 need two. Otherwise the
        // defaults are [0 1 0 1] or [0 1].
        COSArray domain = d.getCOSArray(COSName.DOMAIN);
        if (domain != null && domain.size() >= (type == 1 ? 4 : 2)) {
            return domain.toFloatArray();
        }
        return type == 1 ? new float[] { 0, 1, 0, 1 } : new float[] { 0, 1 };
    }

    /** The colour of the original function (one function, or one per component) at {@code in}. */
    private static float[] evaluate(List<PDFunction> functions, float[] in) throws IOException {
        // A single function returns all components at once; an array holds one single-output
        // function per component, whose first outputs are gathered.
        if (functions.size() == 1) {
            return functions.get(0).eval(in);
        }
        float[] out = new float[functions.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = functions.get(i).eval(in)[0];
        }
        return out;
    }

    /** A sampled (type 0) function giving the converted colours of the original one. */
    private COSDictionary sampledFunction(COSBase function, PDColorSpace cs, float[] domain, int inputs, int outputs)
            throws IOException {
        List<PDFunction> functions = new ArrayList<>();
        if (function instanceof COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                functions.add(PDFunction.create(array.getObject(i)));
            }
        } else {
            functions.add(PDFunction.create(function));
        }
        // The number of samples per input dimension: 256 for one input, 64 for two.
        int size = inputs == 1 ? FUNCTION_SAMPLES : FUNCTION_SAMPLES_2D;
        // MONO with one input uses constant pieces instead; two-input shadings take the sampled
        // path for every target.
        if (target == Target.MONO && inputs == 1) {
            return stepFunction(functions, cs, domain, size);
        }
        // One input gives a single row; two inputs give a size by size grid with the first input
        // varying fastest, which is the sample order of a type 0 function.
        int rows = inputs == 1 ? 1 : size;
        ByteArrayOutputStream samples = new ByteArrayOutputStream(size * rows * outputs * 2);
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < size; i++) {
                // The sample points are spread evenly across the domain including both ends: with
                // domain [0 1] and 256 samples, i = 51 gives 0.2.
                float[] in = inputs == 1
                        ? new float[] { domain[0] + (domain[1] - domain[0]) * i / (size - 1) }
                        : new float[] { domain[0] + (domain[1] - domain[0]) * i / (size - 1),
                                domain[2] + (domain[3] - domain[2]) * j / (size - 1) };
                float[] c = convert(cs, evaluate(functions, in));
                for (int k = 0; k < outputs; k++) {
                    // Each output becomes a 16-bit big-endian sample: 1.0 gives 65535, written as
                    // 0xFF 0xFF.
                    int v = Math.round(clamp01(c[k]) * 65535);
                    samples.write(v >> 8);
                    samples.write(v);
                }
            }
        }
        COSStream f = doc.getDocument().createCOSStream();
        try (OutputStream os = f.createOutputStream(COSName.FLATE_DECODE)) {
            samples.writeTo(os);
        }
        f.setInt(COSName.FUNCTION_TYPE, 0);
        COSArray d = new COSArray();
        COSArray sizes = new COSArray();
        // One Domain pair and one Size entry per input, taken from the domain array in order.
        for (int i = 0; i < inputs; i++) {
            d.add(new COSFloat(domain[2 * i]));
            d.add(new COSFloat(domain[2 * i + 1]));
            sizes.add(COSInteger.get(size));
        }
        f.setItem(COSName.DOMAIN, d);
        f.setItem(COSName.SIZE, sizes);
        // Each output is decoded over Range [0 1], which matches the 0..65535 scaling above.
        COSArray range = new COSArray();
        for (int k = 0; k < outputs; k++) {
            range.add(COSInteger.ZERO);
            range.add(COSInteger.ONE);
        }
        f.setItem(COSName.RANGE, range);
        f.setInt(COSName.BITS_PER_SAMPLE, 16);
        return f;
    }

    /**
     * Black and white as a stitching function of constant pieces, so that no gray appears where a
     * sampled function would interpolate between a black and a white sample.
     */
    private COSDictionary stepFunction(List<PDFunction> functions, PDColorSpace cs, float[] domain, int size)
            throws IOException {
        List<Float> bounds = new ArrayList<>();
        List<Float> values = new ArrayList<>();
        // Starting at -1, below any converted value, makes the first sample always open a piece
        // without adding a bound.
        float previous = -1;
        for (int i = 0; i < size; i++) {
            float t = domain[0] + (domain[1] - domain[0]) * i / (size - 1);
            // Under MONO the converted value is 0 or 1, so each change is a switch between black
            // and white.
            float v = convert(cs, evaluate(functions, new float[] { t }))[0];
            if (v != previous) {
                if (previous >= 0) {
                    // The change lies between this sample and the one before.
                    bounds.add(t - (domain[1] - domain[0]) / (size - 1) / 2);
                }
                values.add(v);
                previous = v;
            }
        }
        COSArray pieces = new COSArray();
        COSArray encode = new COSArray();
        for (float v : values) {
            COSDictionary piece = new COSDictionary();
            // Each piece is an exponential function with equal C0 and C1, which makes it constant;
            // each maps its subdomain with Encode [0 1].
            piece.setInt(COSName.FUNCTION_TYPE, 2);
            piece.setItem(COSName.DOMAIN, numbers(new float[] { 0, 1 }));
            piece.setItem(COSName.C0, numbers(new float[] { v }));
            piece.setItem(COSName.C1, numbers(new float[] { v }));
            piece.setInt(COSName.N, 1);
            pieces.add(piece);
            encode.add(COSInteger.ZERO);
            encode.add(COSInteger.ONE);
        }
        // A single piece needs no stitching; it takes the shading's domain and is returned
        // directly.
        if (pieces.size() == 1) {
            COSDictionary constant = (COSDictionary) pieces.getObject(0);
            constant.setItem(COSName.DOMAIN, numbers(domain));
            return constant;
        }
        COSDictionary stitching = new COSDictionary();
        stitching.setInt(COSName.FUNCTION_TYPE, 3);
        stitching.setItem(COSName.DOMAIN, numbers(domain));
        stitching.setItem(COSName.FUNCTIONS, pieces);
        // There is one bound fewer than pieces, as a stitching function requires.
        float[] b = new float[bounds.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = bounds.get(i);
        }
        stitching.setItem(COSName.BOUNDS, numbers(b));
        stitching.setItem(COSName.ENCODE, encode);
        return stitching;
    }

    /**
     * Re-encodes the vertex colours of a mesh shading (types 4 to 7, no function). Triangle
     * vertices each start on a byte; patches follow each other without alignment.
     */
    private void mesh(COSStream mesh, int type, PDColorSpace cs, COSName space) throws IOException {
        int coordBits = mesh.getInt(COSName.BITS_PER_COORDINATE);
        int compBits = mesh.getInt(COSName.BITS_PER_COMPONENT);
        // Type 5, the lattice form, has no flags.
        int flagBits = type == 5 ? 0 : mesh.getInt(COSName.BITS_PER_FLAG);
        int inputs = cs.getNumberOfComponents();
        COSArray decode = mesh.getCOSArray(COSName.DECODE);
        // Coordinates up to 32 bits, components up to 16 and flags up to 8 are accepted, with a
        // Decode array holding 4 coordinate numbers plus a pair per input component; anything else
        // throws and the step logs it.
        if (coordBits <= 0 || coordBits > 32 || compBits <= 0 || compBits > 16 || flagBits < 0 || flagBits > 8
                || decode == null || decode.size() < 4 + 2 * inputs) {
            throw new IOException("mesh shading without usable BitsPer entries or Decode");
        }
        float[] ranges = decode.toFloatArray();
        int outputs = components(space);
        // Output components use 8 bits when the input used 8 or fewer, else 16: 12-bit input gives
        // 16-bit output.
        int outBits = compBits <= 8 ? 8 : 16;
        byte[] data;
        try (InputStream in = mesh.createInputStream()) {
            data = in.readAllBytes();
        }
        BitReader in = new BitReader(data);
        BitWriter out = new BitWriter();
        float[] comps = new float[inputs];
        // The largest raw component value: 255 for 8 bits. Together with Decode it scales raw
        // values, so raw 255 with range [0 1] gives 1.0.
        long maxIn = (1L << compBits) - 1;
        long maxOut = (1L << outBits) - 1;
        while (true) {
            int points;
            int colours;
            long flag = 0;
            if (type <= 5) {
                // Types 4 and 5 read one vertex at a time (flag, x, y, components). When fewer
                // bits than a whole vertex remain, the loop ends and the partial tail is dropped.
                if (in.remaining() < flagBits + 2L * coordBits + (long) inputs * compBits) {
                    break;
                }
                points = 1;
                colours = 1;
            } else {
                if (in.remaining() < flagBits) {
                    break;
                }
                flag = in.read(flagBits);
                // A patch with flag 0 has all its points and four colours; one that shares an edge
                // with the previous patch has the rest.
                boolean fresh = (flag & 3) == 0;
                // Type 6 patches have 12 points and type 7 patches 16. A patch sharing an edge
                // with the previous one omits 4 points and 2 colours.
                points = (type == 6 ? 12 : 16) - (fresh ? 0 : 4);
                colours = fresh ? 4 : 2;
                // A patch that no longer fits in the remaining bits ends the loop.
                if (in.remaining() < points * 2L * coordBits + (long) colours * inputs * compBits) {
                    break;
                }
            }
            if (type == 4) {
                // For type 4 the flag is read and written here. Patch flags were already read
                // above, and type 5 has none.
                out.write(in.read(flagBits), flagBits);
            } else if (type >= 6) {
                out.write(flag, flagBits);
            }
            // Coordinates are copied bit for bit, keeping BitsPerCoordinate valid.
            for (int i = 0; i < points * 2; i++) {
                out.write(in.read(coordBits), coordBits);
            }
            for (int c = 0; c < colours; c++) {
                for (int k = 0; k < inputs; k++) {
                    float min = ranges[4 + 2 * k];
                    float max = ranges[5 + 2 * k];
                    comps[k] = min + in.read(compBits) * (max - min) / maxIn;
                }
                // The converted components are written as fractions of maxOut, matching the [0 1]
                // Decode ranges set below. Example: CMYK to RGB with 8-bit components turns 4
                // colour bytes per vertex into 3.
                for (float v : convert(cs, comps)) {
                    out.write(Math.round(clamp01(v) * maxOut), outBits);
                }
            }
            // Types 4 and 5 start each vertex on a byte boundary, on both the reading and the
            // writing side.
            if (type <= 5) {
                in.align();
                out.align();
            }
        }
        // Pads the last byte, which toByteArray would otherwise leave out.
        out.align();
        COSArray newDecode = new COSArray();
        // The x and y ranges are kept, and each output component gets [0 1].
        for (int i = 0; i < 4; i++) {
            newDecode.add(decode.getObject(i));
        }
        for (int k = 0; k < outputs; k++) {
            newDecode.add(COSInteger.ZERO);
            newDecode.add(COSInteger.ONE);
        }
        // DecodeParms belonged to the old filters, which the Flate write below replaces.
        mesh.removeItem(COSName.DECODE_PARMS);
        try (OutputStream os = mesh.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(out.toByteArray());
        }
        mesh.setItem(COSName.DECODE, newDecode);
        // Only BitsPerComponent changes; coordinates and flags keep their widths.
        mesh.setInt(COSName.BITS_PER_COMPONENT, outBits);
    }

    /** Reads big-endian bit fields of up to 32 bits. */
    private static final class BitReader {
        private final byte[] data;
        /**
         * The current position in bits, not bytes.
         */
        private long pos;

        BitReader(byte[] data) {
            this.data = data;
        }

        long remaining() {
            // The bits left to read; callers check it before reading, since read goes past the end
            // of the array otherwise.
            return data.length * 8L - pos;
        }

        long read(int bits) {
            long v = 0;
            for (int i = 0; i < bits; i++, pos++) {
                // Takes bit 7 − (pos & 7) of byte pos >> 3, most significant bit first. From a
                // byte 0b10110000, read(3) gives 0b101 = 5.
                v = (v << 1) | ((data[(int) (pos >> 3)] >> (7 - (pos & 7))) & 1);
            }
            return v;
        }

        void align() {
            // Rounds up to the next byte boundary: bit 13 becomes 16, while 16 stays 16.
            pos = (pos + 7) & ~7L;
        }
    }

    /** Writes big-endian bit fields. */
    private static final class BitWriter {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * current holds the bits of the unfinished byte; used counts them, from 0 to 7.
         */
        private int current;
        private int used;

        void write(long value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                // The value's bits are taken from bit bits − 1 down to 0, so writing 5 with 3 bits
                // appends 1, 0, 1.
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++used == 8) {
                    bytes.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        void align() {
            if (used > 0) {
                // Pads the unfinished byte with zero bits.
                write(0, 8 - used);
            }
        }

        byte[] toByteArray() {
            // Holds only complete bytes, so callers align first.
            return bytes.toByteArray();
        }
    }

    // ---------------------------------------------------------------- groups and resources

    /** The new blending space of a transparency group, null when it stays. */
    private COSName groupSpace(COSDictionary group) throws IOException {
        // For CMYK the group's own CS does not matter: groups either blend in DeviceCMYK when that
        // option is set, or stay as they are.
        if (target == Target.CMYK) {
            return cmykGroupSpace ? COSName.DEVICECMYK : null;
        }
        COSBase csBase = group.getDictionaryObject(COSName.CS);
        if (csBase == null) {
            return null;
        }
        PDColorSpace cs = PDColorSpace.create(csBase);
        // A group without CS, or with a kept CS, stays; otherwise it gets the device space of its
        // colours.
        return keeps(cs) ? null : targetSpace(cs);
    }

    private void group(COSDictionary owner) throws IOException {
        // Only Group dictionaries with S set to Transparency are changed; other Group dictionaries
        // are left alone.
        if (owner.getDictionaryObject(COSName.GROUP) instanceof COSDictionary group
                && COSName.TRANSPARENCY.equals(group.getCOSName(COSName.S))) {
            COSName space = groupSpace(group);
            if (space != null) {
                group.setItem(COSName.CS, space);
            }
        }
    }

    /** The backdrop colour of a luminosity soft mask is given in its group's blending space. */
    private void softMaskBackdrop(COSDictionary softMask) throws IOException {
        // BC is converted only when the mask's G form has a group with a CS that groupSpace would
        // change, so that the backdrop ends up in the group's new space. This runs before group
        // rewrites that CS.
        if (!(softMask.getDictionaryObject(COSName.BC) instanceof COSArray backdrop)
                || !(softMask.getDictionaryObject(COSName.G) instanceof COSStream form)
                || !(form.getDictionaryObject(COSName.GROUP) instanceof COSDictionary group)
                || group.getDictionaryObject(COSName.CS) == null || groupSpace(group) == null) {
            return;
        }
        PDColorSpace cs = PDColorSpace.create(group.getDictionaryObject(COSName.CS));
        softMask.setItem(COSName.BC, numbers(convert(cs, backdrop.toFloatArray())));
    }

    /**
     * Colour-space resources: converted spaces become the target device space (Indexed ones keep
     * their samples with a converted palette, pattern spaces get a converted underlying space);
     * default spaces that are not kept are dropped, the content now sets device colours itself.
     */
    private void colorSpaces(COSDictionary res) throws IOException {
        if (!(res.getDictionaryObject(COSName.COLORSPACE) instanceof COSDictionary spaces)) {
            return;
        }
        // A fresh set per call, used only to test membership.
        Set<COSName> defaults = new LinkedHashSet<>(List.of(DEFAULT_SPACES));
        // The keys are copied, since entries are replaced or removed while looping.
        for (COSName name : new ArrayList<>(spaces.keySet())) {
            COSBase value = spaces.getDictionaryObject(name);
            // A two-element [/Pattern base] keeps the pattern and gets the base's device space,
            // matching the components that setColour wrote before scn.
            if (value instanceof COSArray a && a.size() == 2 && COSName.PATTERN.equals(a.getObject(0))) {
                PDColorSpace base = PDColorSpace.create(a.getObject(1));
                if (!keeps(base)) {
                    COSArray converted = new COSArray();
                    converted.add(COSName.PATTERN);
                    converted.add(targetSpace(base));
                    spaces.setItem(name, converted);
                }
                continue;
            }
            PDColorSpace cs = PDColorSpace.create(value);
            // A plain Pattern space and kept spaces stay.
            if (cs instanceof PDPattern || keeps(cs)) {
                continue;
            }
            if (defaults.contains(name)) {
                // For example, under GRAY a DefaultRGB holding CalRGB is removed, so rg reverts to
                // DeviceRGB, which rewrite no longer emits in that content.
                spaces.removeItem(name);
            } else if (target != Target.MONO && cs instanceof PDIndexed indexed) {
                // Indexed entries keep their index samples and get a converted palette; under MONO
                // they become DeviceGray like every other space.
                spaces.setItem(name, indexed(indexed));
            } else {
                // The entry becomes the bare device name, for example /CS0 becomes /DeviceGray
                // under GRAY.
                spaces.setItem(name, targetSpace(cs));
            }
        }
    }
}
