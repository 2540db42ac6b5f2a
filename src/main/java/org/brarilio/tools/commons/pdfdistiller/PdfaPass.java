package org.brarilio.tools.commons.pdfdistiller;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;
import org.brarilio.tools.commons.pdfcompressor.PdfaCidSetBuilder;
import org.brarilio.tools.commons.resources.CommonsToolsResources;

/**
 * PDF/A pass: sets the output intent and the PDF/A identification in the XMP metadata, gives the
 * trailer an ID and removes what PDF/A does not allow. Runs last, after the content passes.
 */
class PdfaPass implements Pass {

    private static final Logger LOG = Logger.getLogger(PdfaPass.class.getName());

    /** The RGB profile shipped with the library, the output intent unless the user gives one. */
    static final String SRGB_PROFILE = "sRGB.icc";
    static final String SRGB_CONDITION = "sRGB IEC61966-2.1";

    private static final COSName GTS_PDFA1 = COSName.getPDFName("GTS_PDFA1");
    private static final COSName EMBEDDED_FILES = COSName.getPDFName("EmbeddedFiles");
    private static final COSName FILE_ATTACHMENT = COSName.getPDFName("FileAttachment");
    private static final COSName AF = COSName.getPDFName("AF");
    private static final COSName NAMED = COSName.getPDFName("Named");
    private static final COSName ALTERNATES = COSName.getPDFName("Alternates");
    private static final COSName OPI = COSName.getPDFName("OPI");
    private static final COSName REF = COSName.getPDFName("Ref");
    private static final COSName PS = COSName.getPDFName("PS");
    private static final COSName XFA = COSName.getPDFName("XFA");
    private static final COSName CONFIGS = COSName.getPDFName("Configs");
    private static final COSName AS = COSName.getPDFName("AS");
    private static final COSName SMASK_IN_DATA = COSName.getPDFName("SMaskInData");
    private static final COSName CID_SET = COSName.getPDFName("CIDSet");

    /** The only action types PDF/A keeps; GoToE came with PDF 1.6 and is allowed from part 2. */
    private static final Set<String> ALLOWED_ACTIONS = new HashSet<>(Arrays.asList(
            "GoTo", "GoToR", "Thread", "URI", "Named", "SubmitForm"));

    /** Named actions other than these are forbidden. */
    private static final Set<String> ALLOWED_NAMED = new HashSet<>(Arrays.asList(
            "NextPage", "PrevPage", "FirstPage", "LastPage"));

    private interface Step { void run() throws Exception; }

    private final int part;
    private final String conformance;
    private final String iccProfilePath;
    private final String outputCondition;
    private final String registryName;
    /** Also strips what the earlier passes left and rebuilds the XMP instead of keeping it. */
    private final boolean force;
    private boolean clearDocInfo;
    /** Colour space of the output intent profile, set with the intent. */
    private String intentSpace;

    PdfaPass(int part, String conformance, String iccProfilePath, String outputCondition,
             String registryName, boolean force) {
        this.part = part;
        // Part 1 knows A and B, later parts also U; anything else becomes the basic level B.
        String c = conformance == null ? "" : conformance.trim().toUpperCase();
        // Example: " a " gives "A"; "U" with part 1 gives "B"; null gives "B".
        this.conformance = c.equals("A") || c.equals("B") || (c.equals("U") && part > 1) ? c : "B";
        this.iccProfilePath = iccProfilePath;
        this.outputCondition = outputCondition;
        this.registryName = registryName;
        this.force = force;
    }

    /** With a cleared Document Information Dictionary, the XMP entries taken from it go too. */
    void setClearDocInfo(boolean clearDocInfo) {
        this.clearDocInfo = clearDocInfo;
    }

    @Override
    public void run(PDDocument doc) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        COSDictionary cat = catalog.getCOSObject();
        COSDictionary trailer = doc.getDocument().getTrailer();
        // PDF/A allows no encryption; the security handler is dropped on save.
        if (doc.isEncrypted()) {
            doc.setAllSecurityToBeRemoved(true);
        }
        // Every step runs on its own, so a failing step does not stop the others.
        step("output intent", () -> setOutputIntent(doc, catalog));
        step("metadata", () -> setMetadata(doc, catalog));
        step("document ID", () -> setDocumentId(doc));
        step("actions", () -> removeActions(cat));
        step("graphics states", () -> CosWalk.walk(trailer, PdfxPass::fixGraphicsState));
        step("LZW", () -> CosWalk.walk(trailer, PdfxPass::reencodeLzw));
        step("PostScript", () -> CosWalk.walk(trailer, PdfxPass::emptyPostScript));
        step("PS operator", () -> PdfxPass.removePsOperators(doc));
        // Device colours that do not match the intent go through default colour spaces.
        if (!"CMYK".equals(intentSpace)) {
            step("default colour spaces", () -> PdfxPass.defaultColourSpaces(doc));
        }
        step("XObjects", () -> CosWalk.walk(trailer, PdfaPass::fixXObject));
        step("interactive form", () -> fixAcroForm(cat));
        step("optional content", () -> fixOptionalContent(cat));
        if (part == 1 && force) {
            // PDF/A-1 has no transparency; what the flattening left is dropped.
            step("transparency", () -> CosWalk.walk(trailer, PdfaPass::removeTransparency));
        }
        if (part == 1) {
            step("CIDSet", () -> CosWalk.walk(trailer, PdfaPass::setCidSet));
        }

        // Removed unconditionally, outside any step, so it happens even when earlier steps fail.
        cat.removeItem(COSName.getPDFName("NeedsRendering"));
        cat.removeItem(COSName.getPDFName("Requirements"));
    }

    /** One identifiable step: a broken conversion step loses that step, not the run. */
    private static void step(String name, Step step) {
        try {
            step.run();
        } catch (Exception e) {
            // The exception is swallowed; run returns normally even if every step fails.
            LOG.log(Level.WARNING, "PDF/A: " + name + " failed", e);
        }
    }

    /**
     * Replaces all output intents by one GTS_PDFA1 intent: the user's profile when it passes the
     * check, else the bundled sRGB.
     */
    private void setOutputIntent(PDDocument doc, PDDocumentCatalog catalog) throws IOException {
        // Stays null when no path is given or the profile cannot be read or fails the check; sRGB
        // is used then.
        byte[] icc = null;
        if (notEmpty(iccProfilePath)) {
            String problem;
            try {
                byte[] user = Files.readAllBytes(Path.of(iccProfilePath));
                problem = PdfxPass.checkProfile(user);
                if (problem == null) {
                    icc = user;
                }
            } catch (IOException | RuntimeException e) {
                problem = "not readable: " + e.getMessage();
            }
            if (problem != null) {
                LOG.warning("PDF/A output profile " + iccProfilePath + " not used, sRGB instead: " + problem);
            }
        }
        String identifier;
        String registry;
        if (icc != null) {
            // "Custom" when no condition is given; the same value fills identifier, condition and
            // info below.
            identifier = notEmpty(outputCondition) ? outputCondition : "Custom";
            // May be null or empty, in which case no RegistryName is written.
            registry = registryName;
        } else {
            icc = srgb();
            identifier = SRGB_CONDITION;
            registry = PdfxPass.ICC_REGISTRY;
        }
        intentSpace = PdfxPass.space(icc);
        // Removed first, so the document ends with exactly this one intent.
        catalog.getCOSObject().removeItem(COSName.OUTPUT_INTENTS);
        PDOutputIntent oi = new PDOutputIntent(doc, new ByteArrayInputStream(icc));
        oi.getCOSObject().setItem(COSName.S, GTS_PDFA1);
        oi.setOutputConditionIdentifier(identifier);
        oi.setOutputCondition(identifier);
        oi.setInfo(identifier);
        if (notEmpty(registry)) {
            oi.setRegistryName(registry);
        }
        catalog.addOutputIntent(oi);
    }

    /** The bundled sRGB profile; the JDK's own when the resource is missing. */
    private static byte[] srgb() throws IOException {
        // The resource is looked up relative to the package of CommonsToolsResources.
        try (InputStream in = CommonsToolsResources.class.getResourceAsStream(SRGB_PROFILE)) {
            if (in != null) {
                return in.readAllBytes();
            }
        }
        return ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
    }

    /**
     * Writes the XMP with the PDF/A identification, its document entries taken from the Document
     * Information Dictionary. Existing XMP is kept unless it does not parse or {@code force} is set.
     */
    private void setMetadata(PDDocument doc, PDDocumentCatalog catalog) throws Exception {
        XMPMetadata xmp = null;
        PDMetadata old = catalog.getMetadata();
        if (old != null && !force) {
            try {
                DomXmpParser parser = new DomXmpParser();
                // Lenient parsing keeps slightly irregular XMP instead of rebuilding it.
                parser.setStrictParsing(false);
                xmp = parser.parse(old.toByteArray());
            } catch (Exception e) {
                LOG.log(Level.FINE, "PDF/A: existing XMP not readable, written anew", e);
            }
        }
        if (xmp == null) {
            xmp = XMPMetadata.createXMPMetadata();
        }
        // Any earlier identification goes, so part and conformance always reflect this pass.
        PDFAIdentificationSchema id = xmp.getPDFAIdentificationSchema();
        if (id != null) {
            xmp.removeSchema(id);
        }
        id = xmp.createAndAddPDFAIdentificationSchema();
        id.setPart(part);
        id.setConformance(conformance);

        PDDocumentInformation info = doc.getDocumentInformation();
        XmpDocInfo.sync(xmp, info, clearDocInfo);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialized with the xpacket wrapper.
        new XmpSerializer().serialize(xmp, bytes, true);
        // A new, unfiltered stream: PDF/A-1 allows no filter on the metadata stream.
        PDMetadata metadata = new PDMetadata(doc);
        metadata.importXMPMetadata(bytes.toByteArray());
        catalog.setMetadata(metadata);
    }

    /** A trailer ID of two equal 16-byte strings unless a well-formed one is there. */
    private static void setDocumentId(PDDocument doc) throws NoSuchAlgorithmException {
        COSDictionary trailer = doc.getDocument().getTrailer();
        COSArray id = trailer.getCOSArray(COSName.ID);
        // Any two strings count as well-formed; their lengths are not checked.
        if (id != null && id.size() == 2 && id.getObject(0) instanceof COSString
                && id.getObject(1) instanceof COSString) {
            return;
        }
        // MD5 gives the 16 bytes; every Java platform must provide it.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The time makes two runs over the same document give different IDs.
        md5.update(Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
        md5.update(Integer.toString(doc.getNumberOfPages()).getBytes(StandardCharsets.US_ASCII));
        PDDocumentInformation info = doc.getDocumentInformation();
        for (String s : new String[]{info.getTitle(), info.getAuthor(), info.getSubject(), info.getProducer()}) {
            if (s != null) {
                md5.update(s.getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] digest = md5.digest();
        COSArray newId = new COSArray();
        newId.add(new COSString(digest));
        // The same digest twice: both entries are equal for a newly identified file.
        newId.add(new COSString(digest));
        trailer.setItem(COSName.ID, newId);
    }

    /** Document JavaScript, additional actions and every action of a forbidden type. */
    private void removeActions(COSDictionary catalog) {
        // The document-level JavaScript name tree goes as a whole.
        if (catalog.getDictionaryObject(COSName.NAMES) instanceof COSDictionary names) {
            names.removeItem(COSName.JAVA_SCRIPT);
        }
        CosWalk.walk(catalog, base -> {
            if (!(base instanceof COSDictionary d)) {
                return;
            }
            // Additional actions are removed from every dictionary reached, whatever their type.
            d.removeItem(COSName.AA);
            // An action goes if it, or any action chained through Next, is forbidden.
            for (COSName key : new COSName[]{COSName.A, COSName.OPEN_ACTION}) {
                COSBase value = d.getDictionaryObject(key);
                if (value instanceof COSDictionary action && forbiddenAction(action, 0)) {
                    d.removeItem(key);
                }
            }
        });
    }

    /**
     * The top-level action is depth 0, so a chain of 33 actions is still checked and the 34th
     * makes it forbidden.
     */
    private boolean forbiddenAction(COSDictionary action, int depth) {
        // Chains deeper than 32 are treated as forbidden, which bounds cyclic Next chains.
        if (depth > 32) {
            return true;
        }
        // A dictionary without /S is no action and stays.
        COSName s = action.getCOSName(COSName.S);
        if (s != null) {
            // GoToE is allowed only from part 2 on; any other type outside the list is forbidden.
            if (!ALLOWED_ACTIONS.contains(s.getName()) && !(part > 1 && s.getName().equals("GoToE"))) {
                return true;
            }
            // A Named action without N gives null, which the set never contains, so the action is
            // forbidden.
            if (NAMED.equals(s) && !ALLOWED_NAMED.contains(action.getNameAsString(COSName.N))) {
                return true;
            }
        }
        COSBase next = action.getDictionaryObject(COSName.NEXT);
        if (next instanceof COSDictionary n) {
            // A single Next dictionary decides the result; an array is forbidden as soon as one
            // entry is.
            return forbiddenAction(n, depth + 1);
        }
        if (next instanceof COSArray list) {
            for (int i = 0; i < list.size(); i++) {
                if (list.getObject(i) instanceof COSDictionary item && forbiddenAction(item, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Images lose Interpolate, Alternates and OPI; forms lose OPI, the PS code and reference data. */
    private static void fixXObject(COSBase base) {
        if (!(base instanceof COSDictionary d)) {
            return;
        }
        COSName subtype = d.getCOSName(COSName.SUBTYPE);
        if (COSName.IMAGE.equals(subtype)) {
            // Set to false rather than removed, and only where it was true.
            if (d.getBoolean(COSName.INTERPOLATE, false)) {
                d.setItem(COSName.INTERPOLATE, COSBoolean.FALSE);
            }
            d.removeItem(ALTERNATES);
            d.removeItem(OPI);
        } else if (COSName.FORM.equals(subtype)) {
            d.removeItem(OPI);
            d.removeItem(PS);
            // The form's own content stands in for the referenced page.
            d.removeItem(REF);
        }
    }

    /** No XFA, and appearances are never left for the viewer to build. */
    private static void fixAcroForm(COSDictionary catalog) {
        if (catalog.getDictionaryObject(COSName.ACRO_FORM) instanceof COSDictionary form) {
            form.removeItem(XFA);
            form.removeItem(COSName.NEED_APPEARANCES);
        }
    }

    /**
     * PDF/A-1 has no optional content. Later parts need a Name in every configuration and allow no
     * AS entry there.
     */
    private void fixOptionalContent(COSDictionary catalog) {
        if (part == 1) {
            // Part 1 drops the whole optional content properties.
            catalog.removeItem(COSName.OCPROPERTIES);
            return;
        }
        if (!(catalog.getDictionaryObject(COSName.OCPROPERTIES) instanceof COSDictionary oc)) {
            return;
        }
        if (oc.getDictionaryObject(COSName.D) instanceof COSDictionary d) {
            fixConfig(d, "Default");
        }
        if (oc.getDictionaryObject(CONFIGS) instanceof COSArray configs) {
            for (int i = 0; i < configs.size(); i++) {
                if (configs.getObject(i) instanceof COSDictionary c) {
                    // Numbered from 1: the first entry of Configs is named "Configuration 1".
                    fixConfig(c, "Configuration " + (i + 1));
                }
            }
        }
    }

    private static void fixConfig(COSDictionary config, String name) {
        config.removeItem(AS);
        if (config.getString(COSName.NAME) == null) {
            config.setString(COSName.NAME, name);
        }
    }

    /** Soft masks, constant alpha below 1, blend modes and transparency groups are dropped. */
    private static void removeTransparency(COSBase base) {
        if (!(base instanceof COSDictionary d)) {
            return;
        }
        // Any ExtGState, and any dictionary carrying CA, ca or BM, is treated as a graphics state.
        if (COSName.EXT_G_STATE.equals(d.getCOSName(COSName.TYPE)) || d.containsKey(COSName.CA)
                || d.containsKey(COSName.CA_NS) || d.containsKey(COSName.BM)) {
            if (d.getDictionaryObject(COSName.SMASK) instanceof COSDictionary) {
                // Only a soft mask dictionary is replaced by None; a name already there stays.
                d.setItem(COSName.SMASK, COSName.NONE);
            }
            for (COSName alpha : new COSName[]{COSName.CA, COSName.CA_NS}) {
                if (d.containsKey(alpha)) {
                    // Alpha becomes 1 whatever its old value.
                    d.setItem(alpha, new COSFloat(1f));
                }
            }
            if (d.containsKey(COSName.BM)) {
                d.setItem(COSName.BM, COSName.getPDFName("Normal"));
            }
        }
        // Image soft masks, including those given in the image data, are removed outright.
        if (COSName.IMAGE.equals(d.getCOSName(COSName.SUBTYPE))) {
            d.removeItem(COSName.SMASK);
            d.removeItem(SMASK_IN_DATA);
        }
        // Only transparency groups go; other group types stay.
        if (d.getDictionaryObject(COSName.GROUP) instanceof COSDictionary group
                && COSName.TRANSPARENCY.equals(group.getCOSName(COSName.S))) {
            d.removeItem(COSName.GROUP);
        }
    }

    /** PDF/A-1 wants a CIDSet in every subset CID font, built here from the embedded program. */
    private static void setCidSet(COSBase base) {
        if (!(base instanceof COSDictionary font)
                || !(font.getDictionaryObject(COSName.FONT_DESC) instanceof COSDictionary desc)
                || !font.getNameAsString(COSName.BASE_FONT, "").matches("[A-Z]{6}\\+.*")) {
            return;
        }
        byte[] bits = null;
        // Only CIDFontType2 with FontFile2 and CIDFontType0 with FontFile3 get a CIDSet; other
        // font programs are left alone.
        if (COSName.CID_FONT_TYPE2.equals(font.getCOSName(COSName.SUBTYPE))
                && desc.getDictionaryObject(COSName.FONT_FILE2) instanceof COSStream ff2) {
            bits = PdfaCidSetBuilder.buildCidSet(font, ff2);
        } else if (COSName.CID_FONT_TYPE0.equals(font.getCOSName(COSName.SUBTYPE))
                && desc.getDictionaryObject(COSName.FONT_FILE3) instanceof COSStream ff3) {
            bits = PdfaCidSetBuilder.buildCffCidSet(ff3);
        }
        if (bits == null) {
            return;
        }
        // Written without a filter.
        COSStream cidSet = new COSStream();
        try (OutputStream os = cidSet.createOutputStream()) {
            os.write(bits);
            // Set inside the try, so a failing write leaves the descriptor without a CIDSet.
            desc.setItem(CID_SET, cidSet);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "PDF/A: no CIDSet for " + font.getNameAsString(COSName.BASE_FONT), e);
        }
    }

    /**
     * Removes the embedded files with everything that points at them: the EmbeddedFiles name tree,
     * FileAttachment annotations with their popups, and the associated-files arrays.
     */
    static void stripEmbeddedFiles(PDDocument doc) {
        COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        if (catalog.getDictionaryObject(COSName.NAMES) instanceof COSDictionary names) {
            names.removeItem(EMBEDDED_FILES);
        }
        for (PDPage page : doc.getPages()) {
            COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots == null) {
                continue;
            }
            // Identity comparison: only the very dictionaries removed here count, not equal
            // copies.
            Set<COSBase> removed = Collections.newSetFromMap(new IdentityHashMap<>());
            // Iterating backwards keeps the remaining indexes valid while entries are removed.
            for (int i = annots.size() - 1; i >= 0; --i) {
                if (annots.getObject(i) instanceof COSDictionary annot
                        && FILE_ATTACHMENT.equals(annot.getCOSName(COSName.SUBTYPE))) {
                    annots.remove(i);
                    removed.add(annot);
                }
            }
            // Popups whose parent annotation was removed go as well.
            PdfaAttachmentsPass.removePopupsOf(annots, removed);
        }
        CosWalk.walk(catalog, base -> {
            if (base instanceof COSDictionary d) {
                // Associated-files arrays go from every dictionary reached from the catalog.
                d.removeItem(AF);
            }
        });
    }

    private static boolean notEmpty(String s) {
        // An empty string counts as not given.
        return s != null && !s.isEmpty();
    }
}
