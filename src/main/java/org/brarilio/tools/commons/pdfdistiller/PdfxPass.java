/*
 * Brings a loaded PDFBox document toward PDF/X: it sets the output intent and the Info entries,
 * clamps the page boxes, and strips or rewrites content that the checks here treat as not allowed.
 * The static resolve and bundled methods build an immutable Condition from a user ICC profile or
 * the bundled FOGRA39 one, and the constructor stores it for run. run calls its steps in a fixed
 * order through step, which logs a failing step and goes on to the next. Most steps walk every
 * object reachable from the trailer with CosWalk.walk and edit dictionaries and streams in place.
 * The default colour space step runs only when the condition's colour space is RGB.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.brarilio.tools.commons.resources.CommonsToolsResources;

/**
 * PDF/X pass: sets the output intent and the PDF/X identification, fixes the
 * page boxes and removes what PDF/X does not allow.
 */
class PdfxPass implements Pass {

    private static final Logger LOG = Logger.getLogger(PdfxPass.class.getName());

    /** The ICC profile shipped with the library. */
    static final String BUNDLED_PROFILE = "FOGRA39L_coated.icc";
    /** Output condition identifier of the bundled profile. */
    static final String BUNDLED_CONDITION = "FOGRA39";
    /**
     * Used both as the output condition text and as the info text of the bundled condition.
     */
    static final String BUNDLED_INFO = "Coated FOGRA39 (ISO 12647-2:2004)";
    static final String ICC_REGISTRY = "http://www.color.org";

    /**
     * S value of the output intent dictionary; the two keys after it are written to or removed
     * from the document Info dictionary.
     */
    private static final COSName GTS_PDFX = COSName.getPDFName("GTS_PDFX");
    private static final COSName GTS_PDFX_VERSION = COSName.getPDFName("GTS_PDFXVersion");
    private static final COSName GTS_PDFX_CONFORMANCE = COSName.getPDFName("GTS_PDFXConformance");

    /**
     * Graphics state keys that fixGraphicsState removes or restricts.
     */
    private static final COSName TR2 = COSName.getPDFName("TR2");
    private static final COSName HTP = COSName.getPDFName("HTP");
    private static final COSName HTO = COSName.getPDFName("HTO");
    private static final COSName HT = COSName.getPDFName("HT");
    private static final COSName DEFAULT = COSName.getPDFName("Default");

    /** Action types that are removed from the document. */
    private static final Set<String> REMOVED_ACTIONS = new HashSet<>(Arrays.asList(
            "JavaScript", "Launch", "ImportData", "Sound", "Movie", "ResetForm",
            "SubmitForm", "Hide", "Rendition", "GoTo3DView", "RichMediaExecute",
            "SetOCGState", "Trans"));

    /**
     * Immutable output condition that resolve or bundled builds and the pass reads; icc may be
     * null, and then no output intent is written.
     */
    static final class Condition {
        /** The output profile, null when none could be loaded. */
        final byte[] icc;
        /** Colour space of the profile: "GRAY", "RGB" or "CMYK". */
        final String space;
        final String identifier;
        final String registry;
        final String outputCondition;
        final String info;

        Condition(byte[] icc, String space, String identifier, String registry,
                  String outputCondition, String info) {
            this.icc = icc;
            this.space = space;
            this.identifier = identifier;
            this.registry = registry;
            this.outputCondition = outputCondition;
            this.info = info;
        }

        boolean isCmyk() {
            return "CMYK".equals(space);
        }
    }

    /**
     * Lets step run a lambda that throws IOException.
     */
    private interface Step { void run() throws IOException; }

    /**
     * Resolves the output condition. A profile that cannot be read or is not
     * a usable output profile falls back to the bundled FOGRA39 condition
     * rather than failing the job.
     */
    static Condition resolve(String profilePath, String identifier, String registry,
                             String outputCondition, String info) {
        // A given profile path takes priority over the identifier; without a path only the FOGRA39
        // identifier (or none) avoids the warning.
        if (notEmpty(profilePath)) {
            byte[] icc = null;
            String problem;
            try {
                // Both read errors and runtime errors from Path.of, such as a malformed path,
                // become a problem text, so the fallback below takes over.
                icc = Files.readAllBytes(Path.of(profilePath));
                problem = checkProfile(icc);
            } catch (IOException | RuntimeException e) {
                problem = "not readable: " + e.getMessage();
            }
            if (problem == null) {
                // Missing texts fall back in a chain: with identifier, outputCondition and info
                // all null, all three become "Custom", and a null registry becomes "", which later
                // drops RegistryName.
                String id = notEmpty(identifier) ? identifier : "Custom";
                String condition = notEmpty(outputCondition) ? outputCondition : id;
                return new Condition(icc, space(icc),
                        id,
                        registry == null ? "" : registry,
                        condition,
                        notEmpty(info) ? info : condition);
            }
            LOG.warning("PDF/X output profile " + profilePath + " not used, FOGRA39 instead: " + problem);
        } else if (notEmpty(identifier) && !BUNDLED_CONDITION.equals(identifier)) {
            // Only FOGRA39 can be used without a given profile.
            LOG.warning("PDF/X condition " + identifier + " without a profile: " + BUNDLED_CONDITION + " instead");
        }
        // Reached after a rejected profile or when no profile path was given.
        return bundled();
    }

    static Condition bundled() {
        byte[] icc;
        // The profile is a classpath resource found next to CommonsToolsResources; a missing
        // resource gives a null stream and so a null icc.
        try (InputStream in = CommonsToolsResources.class.getResourceAsStream(BUNDLED_PROFILE)) {
            icc = in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            icc = null;
        }
        if (icc == null) {
            LOG.severe("bundled " + BUNDLED_PROFILE + " missing: no output intent profile");
        }
        // The colour space is set to CMYK without reading the bundled bytes, so isCmyk holds even
        // when icc is null.
        return new Condition(icc, "CMYK", BUNDLED_CONDITION, ICC_REGISTRY,
                BUNDLED_INFO, BUNDLED_INFO);
    }

    /** null when the profile is usable, otherwise what keeps it from being one. */
    static String checkProfile(byte[] icc) {
        // The checks run from cheapest to costliest: length, signature, declared size and tag
        // table, each tag's bounds, a Java parse, colour space, version, then device class. 132
        // bytes cover the 128-byte ICC header plus the 4-byte tag count.
        if (icc == null || icc.length < 132) {
            return "no ICC profile (too short)";
        }
        if (icc[36] != 'a' || icc[37] != 'c' || icc[38] != 's' || icc[39] != 'p') {
            return "no ICC profile (no acsp signature)";
        }
        // Header bytes 0 to 3 hold the declared profile size; bytes 128 to 131 hold the tag count.
        long declared = be32(icc, 0);
        long tags = be32(icc, 128);
        // Each tag table entry is 12 bytes, so with 3 tags the table ends at 132 + 36 = 168, and
        // declared must be at least 168. The cap of 1000 keeps the loop below short.
        if (declared < 132 || declared > icc.length || tags == 0 || tags > 1000
                || 132 + 12 * tags > declared) {
            return "damaged ICC profile (size or tag table)";
        }
        for (int i = 0; i < (int) tags; i++) {
            // An entry holds a 4-byte signature, then a 4-byte offset and a 4-byte length, read
            // here at +4 and +8.
            long offset = be32(icc, 132 + 12 * i + 4);
            long length = be32(icc, 132 + 12 * i + 8);
            // Every tag must lie inside the declared profile size.
            if (offset < 128 || offset + length > declared) {
                return "damaged ICC profile (a tag outside the profile)";
            }
        }
        try {
            // Only the exception matters here; the returned profile object is discarded.
            ICC_Profile.getInstance(icc);
        } catch (RuntimeException e) {
            return "damaged ICC profile (" + e.getMessage() + ")";
        }
        String space = space(icc);
        if (space == null) {
            return "colour space " + new String(icc, 16, 4, StandardCharsets.US_ASCII).trim()
                    + " (Gray, RGB or CMYK only)";
        }
        // Byte 8 is the major version; a version 4 profile is rejected here.
        if ((icc[8] & 0xFF) > 2) {
            return "ICC version " + (icc[8] & 0xFF) + " (PDF/X-3 needs version 2)";
        }
        String cls = new String(icc, 12, 4, StandardCharsets.US_ASCII);
        // Printer profiles are accepted; monitor profiles only for Gray and RGB.
        if (!cls.equals("prtr") && !(cls.equals("mntr") && !space.equals("CMYK"))) {
            return "no output profile (class " + cls + ")";
        }
        return null;
    }

    /**
     * Reads four bytes as an unsigned big-endian number; the bytes 00 00 01 F4 give 500. The first
     * byte is widened to long, so values at or above 2^31 stay positive.
     */
    private static long be32(byte[] b, int at) {
        return ((long) (b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    static String space(byte[] icc) {
        if (icc == null || icc.length < 20) {
            return null;
        }
        // The ICC colour space field is four characters wide and padded with a space, so trim
        // turns "RGB " into "RGB".
        String cs = new String(icc, 16, 4, StandardCharsets.US_ASCII).trim();
        return cs.equals("CMYK") || cs.equals("RGB") || cs.equals("GRAY") ? cs : null;
    }

    private final String gtsVersion;
    private final Condition condition;
    private final String title;
    private final String fallbackTitle;

    PdfxPass(String gtsVersion, Condition condition, String title, String fallbackTitle) {
        // A null or empty version becomes "PDF/X-3:2003", and a null condition becomes the bundled
        // one, so run never meets a null condition.
        this.gtsVersion = notEmpty(gtsVersion) ? gtsVersion : "PDF/X-3:2003";
        this.condition = condition != null ? condition : bundled();
        this.title = title;
        this.fallbackTitle = fallbackTitle;
    }

    @Override
    public void run(PDDocument doc) throws IOException {
        // The steps share this catalog and edit the same document in order; later walks see the
        // boxes, actions and graphics states as the earlier steps left them.
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        // Every step runs on its own, so a failing step does not stop the others.
        step("output intent", () -> setOutputIntent(doc, catalog));
        step("identification", () -> setIdentification(doc));
        step("page boxes", () -> {
            for (PDPage page : doc.getPages()) {
                fixBoxes(page);
            }
        });

        COSDictionary trailer = doc.getDocument().getTrailer();
        step("actions", () -> removeActions(catalog.getCOSObject()));
        // Each walk starts at the trailer, so it reaches Info and the catalog as well as pages and
        // resources.
        step("graphics states", () -> CosWalk.walk(trailer, PdfxPass::fixGraphicsState));
        step("transparency groups", () -> CosWalk.walk(trailer, PdfxPass::removeTransparencyGroup));
        step("LZW", () -> CosWalk.walk(trailer, PdfxPass::reencodeLzw));
        step("PostScript", () -> CosWalk.walk(trailer, PdfxPass::emptyPostScript));
        step("PS operator", () -> removePsOperators(doc));
        // Only RGB conditions get DefaultGray and DefaultCMYK mappings; Gray and CMYK conditions
        // skip this step.
        if ("RGB".equals(condition.space)) {
            step("default colour spaces", () -> defaultColourSpaces(doc));
        }

        // This removal runs outside step, so an exception here reaches the caller.
        catalog.getCOSObject().removeItem(COSName.getPDFName("NeedsRendering"));
    }

    /** One identifiable step: a broken conversion step loses that step, not the run. */
    private static void step(String name, Step step) {
        // Catches every Exception, runtime ones included, but not Errors.
        try {
            step.run();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "PDF/X: " + name + " failed", e);
        }
    }

    /**
     * Removes all existing output intents and adds the one for the condition,
     * none when the condition has no profile.
     */
    private void setOutputIntent(PDDocument doc, PDDocumentCatalog catalog) throws IOException {
        // Existing intents are dropped first, so after this step the condition's intent is the
        // only one, or there is none when icc is null.
        catalog.getCOSObject().removeItem(COSName.OUTPUT_INTENTS);
        if (condition.icc == null) {
            return;
        }
        PDOutputIntent oi = new PDOutputIntent(doc, new ByteArrayInputStream(condition.icc));
        COSDictionary d = oi.getCOSObject();
        d.setItem(COSName.S, GTS_PDFX);
        // The profile stream's N is set from the condition's space: 4 for CMYK, 1 for GRAY, and 3
        // otherwise.
        if (d.getDictionaryObject(COSName.DEST_OUTPUT_PROFILE) instanceof COSStream profile) {
            profile.setInt(COSName.N, condition.isCmyk() ? 4
                    : "GRAY".equals(condition.space) ? 1 : 3);
        }
        oi.setOutputConditionIdentifier(condition.identifier);
        oi.setOutputCondition(condition.outputCondition);
        oi.setInfo(condition.info);
        // An empty registry removes the key instead of writing an empty string.
        if (notEmpty(condition.registry)) {
            oi.setRegistryName(condition.registry);
        } else {
            d.removeItem(COSName.REGISTRY_NAME);
        }
        catalog.addOutputIntent(oi);
    }

    private void setIdentification(PDDocument doc) {
        // A document without an Info dictionary gets a new one, so the keys below always have a
        // place to go.
        PDDocumentInformation info = doc.getDocumentInformation();
        if (info == null) {
            info = new PDDocumentInformation();
            doc.setDocumentInformation(info);
        }
        COSDictionary d = info.getCOSObject();

        // The version is written as a string, and any old conformance entry is removed.
        d.setString(GTS_PDFX_VERSION, gtsVersion);
        d.removeItem(GTS_PDFX_CONFORMANCE);

        // Trapped becomes a name: True stays True, anything else becomes False.
        COSBase trapped = d.getDictionaryObject(COSName.TRAPPED);
        // The name /True and the string "True" both stay True; /Unknown, the string "False" or a
        // missing entry all become the name /False.
        boolean isTrue = COSName.getPDFName("True").equals(trapped)
                || (trapped instanceof COSString s && s.getString().equals("True"));
        d.setItem(COSName.TRAPPED, COSName.getPDFName(isTrue ? "True" : "False"));

        // The document always gets a title.
        if (notEmpty(title)) {
            info.setTitle(title);
        } else if (info.getTitle() == null || info.getTitle().trim().isEmpty()) {
            info.setTitle(notEmpty(fallbackTitle) ? fallbackTitle : "Untitled");
        }
    }

    /** BleedBox within MediaBox, TrimBox (or ArtBox) within CropBox and BleedBox. */
    static void fixBoxes(PDPage page) {
        // getMediaBox and getCropBox return a rectangle even when the key is absent; the other
        // three boxes come back null unless present as a four-element array.
        COSDictionary p = page.getCOSObject();
        PDRectangle media = page.getMediaBox();
        PDRectangle crop = page.getCropBox();

        PDRectangle bleed = rect(p, COSName.BLEED_BOX);
        PDRectangle trim = rect(p, COSName.TRIM_BOX);
        PDRectangle art = rect(p, COSName.ART_BOX);

        // With both TrimBox and ArtBox present, only the TrimBox is kept.
        if (trim != null && art != null) {
            p.removeItem(COSName.ART_BOX);
            art = null;
        }

        // A BleedBox that lies fully outside the MediaBox is removed; one that overlaps it is
        // clipped to it.
        if (bleed != null) {
            bleed = intersect(bleed, media);
            if (bleed == null) {
                p.removeItem(COSName.BLEED_BOX);
            } else {
                page.setBleedBox(bleed);
            }
        }

        // The finished box is written back under the key it came from; without TrimBox or ArtBox,
        // a TrimBox equal to the clipped CropBox is added.
        COSName key = art != null ? COSName.ART_BOX : COSName.TRIM_BOX;
        PDRectangle finished = art != null ? art : (trim != null ? trim : crop);
        // With crop (0,0,612,792), bleed (0,0,600,780) and trim (-10,-10,620,800), the trim
        // becomes (0,0,612,792) after the CropBox and then (0,0,600,780) after the BleedBox.
        PDRectangle fixed = intersect(finished, crop);
        if (fixed != null && bleed != null) {
            fixed = intersect(fixed, bleed);
        }
        // When the finished box misses CropBox or BleedBox, it falls back to CropBox clipped to
        // BleedBox, and then to the bare CropBox, so fixed is never null at the write.
        if (fixed == null) {
            fixed = bleed != null ? intersect(crop, bleed) : crop;
        }
        if (fixed == null) {
            fixed = crop;
        }
        p.setItem(key, fixed.getCOSArray());
    }

    private static PDRectangle rect(COSDictionary page, COSName key) {
        COSBase b = page.getDictionaryObject(key);
        // A malformed array gives null, so a box that cannot be read counts as absent.
        if (b instanceof COSArray a && a.size() == 4) {
            try {
                return new PDRectangle(a);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** Null when the result would have no area. */
    static PDRectangle intersect(PDRectangle a, PDRectangle b) {
        // With a = (0,0,600,800) and b = (10,10,620,790), the result is (10,10,600,790); neither
        // input is changed.
        float llx = Math.max(a.getLowerLeftX(), b.getLowerLeftX());
        float lly = Math.max(a.getLowerLeftY(), b.getLowerLeftY());
        float urx = Math.min(a.getUpperRightX(), b.getUpperRightX());
        float ury = Math.min(a.getUpperRightY(), b.getUpperRightY());
        // An overlap of 0.01 or less on either axis counts as empty, so boxes that only touch give
        // null.
        if (urx - llx <= 0.01f || ury - lly <= 0.01f) {
            return null;
        }
        PDRectangle r = new PDRectangle();
        r.setLowerLeftX(llx);
        r.setLowerLeftY(lly);
        r.setUpperRightX(urx);
        r.setUpperRightY(ury);
        return r;
    }

    private static void removeActions(COSDictionary catalog) {
        // Document-level JavaScript in the name dictionary goes as a whole.
        if (catalog.getDictionaryObject(COSName.NAMES) instanceof COSDictionary names) {
            names.removeItem(COSName.JAVA_SCRIPT);
        }

        // Every dictionary reachable from the catalog loses its additional actions (AA), whatever
        // kind they are.
        CosWalk.walk(catalog, base -> {
            if (!(base instanceof COSDictionary d)) {
                return;
            }
            d.removeItem(COSName.AA);
            // A and OpenAction are removed only when their action chain contains a listed type; an
            // OpenAction array (a destination) is left alone.
            for (COSName key : new COSName[]{COSName.A, COSName.OPEN_ACTION}) {
                COSBase value = d.getDictionaryObject(key);
                if (value instanceof COSDictionary action && removedAction(action, 0)) {
                    d.removeItem(key);
                }
            }
        });
    }

    /**
     * Follows the Next chain, either a single action or an array, and returns true as soon as one
     * action has a listed S type.
     */
    private static boolean removedAction(COSDictionary action, int depth) {
        // A chain deeper than 32 counts as removable, which also ends cyclic Next chains.
        if (depth > 32) {
            return true;
        }
        if (action.getDictionaryObject(COSName.S) instanceof COSName s
                && REMOVED_ACTIONS.contains(s.getName())) {
            return true;
        }
        COSBase next = action.getDictionaryObject(COSName.NEXT);
        if (next instanceof COSDictionary n) {
            return removedAction(n, depth + 1);
        }
        if (next instanceof COSArray list) {
            for (int i = 0; i < list.size(); i++) {
                if (list.getObject(i) instanceof COSDictionary item && removedAction(item, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void fixGraphicsState(COSBase base) {
        // Any ExtGState, or any dictionary with a transfer or halftone key, is handled; other
        // dictionaries are left as they are.
        if (!(base instanceof COSDictionary g)
                || !(COSName.EXT_G_STATE.equals(g.getCOSName(COSName.TYPE))
                || g.containsKey(COSName.TR) || g.containsKey(TR2)
                || g.containsKey(HTP) || g.containsKey(HT))) {
            return;
        }
        g.removeItem(COSName.TR);
        g.removeItem(HTP);
        g.removeItem(HTO);
        // TR2 may only be /Default.
        if (g.containsKey(TR2) && !DEFAULT.equals(g.getDictionaryObject(TR2))) {
            g.setItem(TR2, DEFAULT);
        }
        COSBase ht = g.getDictionaryObject(HT);
        if (ht instanceof COSDictionary h) {
            // A missing HalftoneType counts as 1; for example, type 6, or type 1 with a
            // HalftoneName, removes HT, while a plain type 5 stays.
            int type = h.getInt(COSName.getPDFName("HalftoneType"), 1);
            if (type != 1 && type != 5
                    || h.containsKey(COSName.getPDFName("HalftoneName"))
                    || h.containsKey(COSName.getPDFName("TransferFunction"))) {
                g.removeItem(HT);
            }
        }
    }

    private static void removeTransparencyGroup(COSBase base) {
        if (!(base instanceof COSDictionary d)) {
            return;
        }
        COSBase g = d.getDictionaryObject(COSName.GROUP);
        // Unwraps an indirect reference if one comes back, so the S check sees the group
        // dictionary.
        if (g instanceof COSObject o) {
            g = o.getObject();
        }
        if (!(g instanceof COSDictionary group)
                || !COSName.TRANSPARENCY.equals(group.getCOSName(COSName.S))) {
            return;
        }
        // Only groups of pages and forms are removed.
        if (COSName.PAGE.equals(d.getCOSName(COSName.TYPE))
                || COSName.FORM.equals(d.getCOSName(COSName.SUBTYPE))
                || d.containsKey(COSName.MEDIA_BOX) || d.containsKey(COSName.CONTENTS)) {
            d.removeItem(COSName.GROUP);
        }
    }

    static void reencodeLzw(COSBase base) {
        if (!(base instanceof COSStream s)) {
            return;
        }
        COSBase f = s.getDictionaryObject(COSName.FILTER);
        boolean lzw = isLzw(f);
        // Filter can be a single name or an array; the loop stops at the first LZW entry.
        if (f instanceof COSArray a) {
            for (int i = 0; i < a.size() && !lzw; i++) {
                lzw = isLzw(a.getObject(i));
            }
        }
        if (!lzw) {
            return;
        }
        try {
            byte[] decoded;
            // createInputStream decodes the whole filter chain, so the bytes read here are fully
            // decoded data.
            try (InputStream in = s.createInputStream()) {
                decoded = in.readAllBytes();
            }
            // The old decode parameters belong to the replaced filters and would not match
            // FlateDecode.
            s.removeItem(COSName.DECODE_PARMS);
            s.removeItem(COSName.getPDFName("DP"));
            // The stream is rewritten with FlateDecode as its only filter, which also replaces any
            // other filters that were in the chain.
            try (OutputStream os = s.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(decoded);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "LZW stream could not be re-encoded", e);
        }
    }

    private static boolean isLzw(COSBase f) {
        return COSName.LZW_DECODE.equals(f) || COSName.LZW_DECODE_ABBREVIATION.equals(f);
    }

    static void emptyPostScript(COSBase base) {
        // Only XObjects with Type /XObject and PS as Subtype or Subtype2 are changed.
        if (!(base instanceof COSStream s)
                || !COSName.XOBJECT.equals(s.getCOSName(COSName.TYPE))
                || !(COSName.getPDFName("PS").equals(s.getCOSName(COSName.SUBTYPE))
                || COSName.getPDFName("PS").equals(s.getCOSName(COSName.getPDFName("Subtype2"))))) {
            return;
        }
        // The PostScript XObject becomes an empty form with a tiny bounding box.
        try {
            // Opening and closing an output stream without writing leaves the stream data empty.
            OutputStream os = s.createOutputStream();
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "PostScript XObject not emptied", e);
        }
        s.setItem(COSName.SUBTYPE, COSName.FORM);
        s.removeItem(COSName.getPDFName("Subtype2"));
        s.removeItem(COSName.getPDFName("Level1"));
        // Subtype becomes Form and a 1 by 1 BBox is set even when emptying the data failed.
        s.setItem(COSName.BBOX, new PDRectangle(0, 0, 1, 1).getCOSArray());
    }

    /**
     * Removes the PS operator from page content streams and form XObjects.
     */
    static void removePsOperators(PDDocument doc) throws IOException {
        // Pages come first; they use page.getContents, which returns the page's content data as
        // one stream.
        for (PDPage page : doc.getPages()) {
            byte[] data;
            try (InputStream in = page.getContents()) {
                data = in == null ? null : in.readAllBytes();
            }
            // Pages without contents, or without the bytes "PS", are skipped without parsing.
            if (data == null || !mayHavePs(data)) {
                continue;
            }
            byte[] cleaned = withoutPs(data);
            if (cleaned == null) {
                continue;
            }
            // A new Flate stream replaces the page's Contents, whether it was one stream or an
            // array.
            COSStream s = doc.getDocument().createCOSStream();
            try (OutputStream os = s.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(cleaned);
            }
            page.getCOSObject().setItem(COSName.CONTENTS, s);
        }
        // Form XObjects are then cleaned in place, each in its own try, so one bad form does not
        // stop the walk.
        CosWalk.walk(doc.getDocument().getTrailer(), base -> {
            if (!(base instanceof COSStream form)
                    || !COSName.FORM.equals(form.getCOSName(COSName.SUBTYPE))) {
                return;
            }
            try {
                byte[] formData;
                try (InputStream formIn = form.createInputStream()) {
                    formData = formIn.readAllBytes();
                }
                if (!mayHavePs(formData)) {
                    return;
                }
                byte[] formCleaned = withoutPs(formData);
                if (formCleaned != null) {
                    try (OutputStream formOut = form.createOutputStream(COSName.FLATE_DECODE)) {
                        formOut.write(formCleaned);
                    }
                }
            } catch (IOException e) {
                LOG.log(Level.FINE, "PS operator not removed from a form", e);
            }
        });
    }

    /**
     * Quick check for the bytes "PS", so that streams without them are not parsed.
     */
    private static boolean mayHavePs(byte[] data) {
        // Cheap pre-check: any "PS" bytes, such as in a font name, cause a parse, and withoutPs
        // then returns null and leaves the stream unchanged.
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == 'P' && data[i + 1] == 'S') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stream without the PS operator, or null when it has none.
     */
    private static byte[] withoutPs(byte[] data) throws IOException {
        // The parse gives operands followed by their operator, so the token just before PS is its
        // operand.
        List<Object> tokens = new PDFStreamParser(data).parse();
        List<Object> out = new ArrayList<>(tokens.size());
        boolean removed = false;
        for (Object t : tokens) {
            // For the tokens (data) PS, both are dropped; for q PS, only PS is dropped because the
            // token before it is an operator.
            if (t instanceof Operator op && op.getName().equals("PS")) {
                // The operand of PS goes with it.
                if (!out.isEmpty() && !(out.get(out.size() - 1) instanceof Operator)) {
                    out.remove(out.size() - 1);
                }
                removed = true;
                continue;
            }
            out.add(t);
        }
        // null tells callers to leave the stream untouched, so streams without PS are never
        // rewritten.
        if (!removed) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The remaining tokens are written back as content stream syntax.
        new ContentStreamWriter(bytes).writeTokens(out);
        return bytes.toByteArray();
    }

    /** Maps DeviceGray to CalGray and DeviceCMYK to the bundled CMYK profile. */
    static void defaultColourSpaces(PDDocument doc) throws IOException {
        // A CalGray space with the white point listed below and gamma 2.2; this one array is
        // shared by every dictionary that gets DefaultGray.
        COSArray calGray = new COSArray();
        calGray.add(COSName.getPDFName("CalGray"));
        COSDictionary cg = new COSDictionary();
        COSArray white = new COSArray();
        for (float v : new float[]{0.9505f, 1.0f, 1.089f}) {
            white.add(new COSFloat(v));
        }
        cg.setItem(COSName.WHITE_POINT, white);
        cg.setItem(COSName.GAMMA, new COSFloat(2.2f));
        calGray.add(cg);

        // The CMYK default always uses the bundled profile, not the condition's own profile, and
        // is left out when the bundled profile is missing.
        Condition fogra = bundled();
        COSArray iccCmyk = null;
        if (fogra.icc != null) {
            COSStream profile = doc.getDocument().createCOSStream();
            try (OutputStream os = profile.createOutputStream(COSName.FLATE_DECODE)) {
                os.write(fogra.icc);
            }
            profile.setInt(COSName.N, 4);
            iccCmyk = new COSArray();
            iccCmyk.add(COSName.ICCBASED);
            iccCmyk.add(profile);
        }
        // A final copy so the lambda below can use it.
        final COSArray cmyk = iccCmyk;

        // Each dictionary is handled by what it contains: an empty Resources entry is filled,
        // shadings and images get their colour space replaced, and other resource dictionaries get
        // defaults added.
        CosWalk.walk(doc.getDocument().getTrailer(), base -> {
            if (!(base instanceof COSDictionary d)) {
                return;
            }
            // A dictionary with any of these keys is treated as a resource dictionary.
            boolean resources = d.containsKey(COSName.FONT) || d.containsKey(COSName.XOBJECT)
                    || d.containsKey(COSName.EXT_G_STATE) || d.containsKey(COSName.COLORSPACE)
                    || d.containsKey(COSName.PATTERN) || d.containsKey(COSName.SHADING)
                    || d.containsKey(COSName.PROC_SET);
            // An empty resource dictionary gets the default colour spaces.
            COSBase resourcesObj = d.getDictionaryObject(COSName.RESOURCES);
            // An empty Resources dictionary gets a fresh ColorSpace dictionary holding the
            // defaults.
            if (resourcesObj instanceof COSDictionary own && own.size() == 0) {
                COSDictionary spaces = new COSDictionary();
                spaces.setItem(COSName.DEFAULT_GRAY, calGray);
                if (cmyk != null) {
                    spaces.setItem(COSName.DEFAULT_CMYK, cmyk);
                }
                own.setItem(COSName.COLORSPACE, spaces);
            }
            // ShadingType marks a shading and Subtype Image marks an image; both name their own
            // colour space.
            boolean shadingOrImage = d.containsKey(COSName.SHADING_TYPE)
                    || COSName.IMAGE.equals(d.getCOSName(COSName.SUBTYPE));
            if (shadingOrImage) {
                // Device colour spaces of shadings and images are replaced directly.
                COSBase cs = d.getDictionaryObject(COSName.COLORSPACE);
                if (COSName.DEVICEGRAY.equals(cs)) {
                    d.setItem(COSName.COLORSPACE, calGray);
                } else if (COSName.DEVICECMYK.equals(cs) && cmyk != null) {
                    d.setItem(COSName.COLORSPACE, cmyk);
                }
            } else if (resources && !d.containsKey(COSName.TYPE)) {
                // A resource dictionary: existing defaults are kept.
                COSDictionary spaces = d.getCOSDictionary(COSName.COLORSPACE);
                if (spaces == null) {
                    spaces = new COSDictionary();
                    d.setItem(COSName.COLORSPACE, spaces);
                }
                if (!spaces.containsKey(COSName.DEFAULT_GRAY)) {
                    spaces.setItem(COSName.DEFAULT_GRAY, calGray);
                }
                if (cmyk != null && !spaces.containsKey(COSName.DEFAULT_CMYK)) {
                    spaces.setItem(COSName.DEFAULT_CMYK, cmyk);
                }
            }
        });

        // Every page gets the defaults in its own resources.
        for (PDPage page : doc.getPages()) {
            // Pages that inherit resources get their own copy of them, and pages with none get
            // their own dictionary here. This makes sure every page carries the defaults.
            COSDictionary res = page.getCOSObject().getCOSDictionary(COSName.RESOURCES);
            // A page without its own Resources gets a new dictionary made from its inherited
            // resources, or an empty one; this keeps the inherited parent dictionary unchanged.
            if (res == null) {
                res = page.getResources() != null
                        ? new COSDictionary(page.getResources().getCOSObject())
                        : new COSDictionary();
                page.getCOSObject().setItem(COSName.RESOURCES, res);
            }
            // As above, defaults already present on a page are kept and only missing ones are
            // added.
            COSDictionary spaces = res.getCOSDictionary(COSName.COLORSPACE);
            if (spaces == null) {
                spaces = new COSDictionary();
                res.setItem(COSName.COLORSPACE, spaces);
            }
            if (!spaces.containsKey(COSName.DEFAULT_GRAY)) {
                spaces.setItem(COSName.DEFAULT_GRAY, calGray);
            }
            if (cmyk != null && !spaces.containsKey(COSName.DEFAULT_CMYK)) {
                spaces.setItem(COSName.DEFAULT_CMYK, cmyk);
            }
        }
    }

    /**
     * Treats null and "" alike; whitespace-only strings count as not empty.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
