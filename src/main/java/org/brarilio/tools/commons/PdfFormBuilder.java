package org.brarilio.tools.commons;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/** Generates a PDF form from a print: the places of the form fields are
 *  marked by field.pdf24.invalid links in the print, and become fields by the
 *  declarative {@code create} operation of the form engine. Client font files
 *  come as base64 resources.
 */
public class PdfFormBuilder {

    public static final String FIELD_URL = "https://field.pdf24.invalid/";

    /** A strict Content-Security-Policy meta tag: only inline styles and
     *  data: images and fonts are allowed; scripts, frames, objects, form
     *  targets and the base URL are set to none. */
    public static final String CSP_META = "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src data:; font-src data:; style-src 'unsafe-inline'; script-src 'none'; frame-src 'none'; object-src 'none'; form-action 'none'; base-uri 'none'\">";
    private static final Pattern HEAD_OPEN = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_OPEN = Pattern.compile("<html\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /** Returns the HTML with the Content-Security-Policy meta inserted as the
     *  first element of the {@code <head>} (a {@code <head>} is created when
     *  the document has none but an {@code <html>} tag). Without either tag
     *  the meta is put in front of the document. */
    public static String secureHtml(String html) {
        Matcher head = HEAD_OPEN.matcher(html);
        if (head.find()) {
            return html.substring(0, head.end()) + CSP_META + html.substring(head.end());
        }
        Matcher htmlOpen = HTML_OPEN.matcher(html);
        if (htmlOpen.find()) {
            return html.substring(0, htmlOpen.end()) + "<head>" + CSP_META + "</head>"
                    + html.substring(htmlOpen.end());
        }
        return CSP_META + html;
    }

    /** The key collected from a field.pdf24.invalid link of the print, and
     *  the page (1..n) the link is on. */
    public static class Place {
        public String key;
        public int page;
        /** all values in PDF points, relative to the lower left of the crop box */
        public float x, y, w, h;
    }

    public static class Result {
        /** the annotations found and removed */
        public int placeholders;
        public int fields;
        /** messages while building: a field without a placeholder, a
         *  placeholder without a field, a form engine error */
        public List<String> errors = new ArrayList<>();
        /** one entry per problem that belongs to a single field or placeholder */
        public List<Problem> problems = new ArrayList<>();
        public Result() { }
    }

    /** A problem that belongs to one field definition or one placeholder. */
    public static class Problem {
        /** the field's name, or the placeholder's link key for an orphan */
        public String field;
        /** 1-based page of the placeholder; 0 for a field without a placeholder */
        public int page;
        public String error;
        Problem(String field, int page, String error) {
            this.field = field;
            this.page = page;
            this.error = error;
        }
    }

    /** the reserved key in the field list that carries document-level
     *  settings (e.g. {@code javascript}) instead of a field */
    public static final String DOCUMENT_KEY = "#document";
    /** maximum accepted size of the document script */
    public static final int MAX_DOCUMENT_JS = 200 * 1024;
    /** base64 size budget per font */
    public static final int MAX_FONT_BASE64 = 7 * 1024 * 1024;
    /** maximum number of client fonts per form */
    public static final int MAX_FONTS = 4;
    /** the name the form's description is embedded under */
    public static final String SOURCE_NAME = "pdf24-form-builder.json";
    /** maximum accepted size of a description */
    public static final int MAX_SOURCE_SIZE = 20 * 1024 * 1024;

    /** Collects the field.pdf24.invalid link annotations of every page, keeps
     *  their place, removes them from the document and saves it to
     *  {@code cleanPdf}. */
    public static List<Place> takePlaceholders(File printedPdf, File cleanPdf) throws IOException {
        List<Place> places = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(printedPdf)) {
            int pageNum = 0;
            for (PDPage page : doc.getPages()) {
                pageNum++;
                List<PDAnnotation> annots = page.getAnnotations();
                if (annots.isEmpty()) {
                    continue;
                }
                PDRectangle crop = page.getCropBox();
                List<PDAnnotation> keep = new ArrayList<>();
                for (PDAnnotation a : annots) {
                    String uri = null;
                    if (a instanceof PDAnnotationLink) {
                        PDAction action = ((PDAnnotationLink) a).getAction();
                        if (action instanceof PDActionURI) {
                            uri = ((PDActionURI) action).getURI();
                        }
                    }
                    if (uri == null || !uri.startsWith(FIELD_URL)) {
                        keep.add(a);
                        continue;
                    }
                    String key = URLDecoder.decode(uri.substring(FIELD_URL.length()), StandardCharsets.UTF_8);
                    PDRectangle r = a.getRectangle();
                    Place p = new Place();
                    p.key = key;
                    p.page = pageNum;
                    p.x = r.getLowerLeftX() - crop.getLowerLeftX();
                    p.y = r.getLowerLeftY() - crop.getLowerLeftY();
                    p.w = r.getWidth();
                    p.h = r.getHeight();
                    places.add(p);
                }
                page.setAnnotations(keep);
            }
            doc.save(cleanPdf);
        }
        return places;
    }

    /** The operation document of the form engine: one create operation per
     *  placeholder that has a field definition. */
    public static JsonObject formSpec(JsonObject fields, List<Place> places, List<String> errors) {
        return formSpec(fields, places, errors, null);
    }

    /** Like {@link #formSpec(JsonObject, List, List)}, and also writes the
     *  client fonts of {@code clientFonts} (name -> base64 font file) into the
     *  {@code resources}; per-font problems (too many fonts, invalid or
     *  duplicate name, empty or oversized, not a font file) become errors and
     *  the font stays unused. */
    public static JsonObject formSpec(JsonObject fields, List<Place> places, List<String> errors,
            JsonObject clientFonts) {
        JsonArray list = new JsonArray();
        // the collected rects are measured from the bottom left of the page
        JsonObject settings = new JsonObject();
        settings.addProperty("coordinateOrigin", "bottomLeft");
        // the document-level settings (#document)
        JsonElement docDef = fields.get(DOCUMENT_KEY);
        if (docDef != null && docDef.isJsonObject() && docDef.getAsJsonObject().has("javascript")) {
            String js = docDef.getAsJsonObject().get("javascript").getAsString();
            if (js.length() > MAX_DOCUMENT_JS) {
                errors.add("document JavaScript larger than " + MAX_DOCUMENT_JS + " characters");
            } else {
                settings.addProperty("documentJavaScript", js);
            }
        }
        for (Place p : places) {
            JsonElement e = fields.get(p.key);
            if (e == null || !e.isJsonObject()) {
                errors.add("placeholder without a field: " + p.key);
                continue;
            }
            JsonObject f = e.getAsJsonObject().deepCopy();
            // editor bookkeeping that is not a field property
            f.remove("refId");
            f.remove("pageAnnotIndex");
            f.remove("index");
            // a field is always created, never renamed or filled
            f.remove("newName");
            f.remove("fillValue");
            JsonArray ops = new JsonArray();
            ops.add("create");
            f.add("operations", ops);
            f.addProperty("id", p.key);
            f.addProperty("page", p.page);
            JsonObject rect = new JsonObject();
            rect.addProperty("x", p.x);
            rect.addProperty("y", p.y);
            rect.addProperty("w", p.w);
            rect.addProperty("h", p.h);
            f.add("rect", rect);
            list.add(f);
        }
        JsonObject spec = new JsonObject();
        spec.add("settings", settings);
        spec.add("fields", list);
        JsonObject fonts = new JsonObject();
        for (String name : new String[] { "Helvetica", "Times", "Courier" }) {
            JsonObject font = new JsonObject();
            font.addProperty("type", "standard");
            font.addProperty("name", name);
            fonts.add(name, font);
        }
        if (clientFonts != null) {
            int n = 0;
            for (Map.Entry<String, JsonElement> e : clientFonts.entrySet()) {
                String name = e.getKey();
                String b64 = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
                String problem = null;
                if (++n > MAX_FONTS) {
                    problem = "more than " + MAX_FONTS + " fonts";
                } else if (!name.matches("[A-Za-z0-9]{1,40}") || fonts.has(name)) {
                    problem = "not a font name";
                } else if (b64.isEmpty() || b64.length() > MAX_FONT_BASE64) {
                    problem = "empty or larger than " + MAX_FONT_BASE64 + " characters";
                } else if (!isFontFile(b64)) {
                    problem = "not a TrueType / OpenType font";
                }
                if (problem != null) {
                    errors.add("font " + name + ": " + problem);
                    continue;
                }
                JsonObject font = new JsonObject();
                font.addProperty("type", "base64");
                font.addProperty("name", name);
                font.addProperty("base64", b64);
                fonts.add(name, font);
            }
        }
        JsonObject resources = new JsonObject();
        resources.add("fonts", fonts);
        spec.add("resources", resources);
        return spec;
    }

    /** whether the base64 data looks like a TrueType / OpenType font file
     *  (0x00010000, true, OTTO) -- only the magic number is checked */
    private static boolean isFontFile(String b64) {
        try {
            byte[] head = Base64.getDecoder().decode(
                    b64.substring(0, Math.min(b64.length(), 8)));
            String tag = new String(head, 0, Math.min(4, head.length), StandardCharsets.ISO_8859_1);
            return tag.equals("\u0000\u0001\u0000\u0000") || tag.equals("true") || tag.equals("OTTO");
        } catch (Exception e) {
            return false;
        }
    }

    /** The complete generation: removes the placeholders, builds the fields.
     *  {@code fields} maps a placeholder key to a field property object; the
     *  reserved key {@code #document} carries the document JavaScript. */
    public static Result build(File printedPdf, File tempPdf, File outputPdf, JsonObject fields) throws IOException {
        return build(printedPdf, tempPdf, outputPdf, fields, null);
    }

    /** Like {@link #build(File, File, File, JsonObject)}, and also embeds
     *  {@code source} -- the form, as the editor has it -- as
     *  {@link #SOURCE_NAME} in the finished PDF. When the source is too large
     *  or is not a JSON object, the form is built without it and the problem
     *  is reported. */
    public static Result build(File printedPdf, File tempPdf, File outputPdf, JsonObject fields,
            String source) throws IOException {
        return build(printedPdf, tempPdf, outputPdf, fields, null, source);
    }

    /** Like {@link #build(File, File, File, JsonObject, String)}, and also
     *  writes the client fonts of {@code clientFonts} (name -> base64 font
     *  file) into the finished PDF. */
    public static Result build(File printedPdf, File tempPdf, File outputPdf, JsonObject fields,
            JsonObject clientFonts, String source) throws IOException {
        return build(printedPdf, null, tempPdf, outputPdf, fields, clientFonts, source);
    }

    /** Builds like {@link #build(File, File, File, JsonObject, JsonObject,
     *  String)}, and, when {@code overlayPdf} is given, draws the matching
     *  page of it as the appearance of the fields marked {@code overlay}. */
    public static Result build(File printedPdf, File overlayPdf, File tempPdf, File outputPdf,
            JsonObject fields, JsonObject clientFonts, String source) throws IOException {
        Result res = buildFields(printedPdf, tempPdf, outputPdf, fields, clientFonts);
        // link tags of the print become form tags of the generated fields;
        // a failure only leaves the fields untagged
        try {
            tagFields(outputPdf, tempPdf);
        } catch (Exception e) {
            res.errors.add("the fields could not be tagged: " + e.getMessage());
        }
        if (overlayPdf != null) {
            try {
                applyOverlays(outputPdf, overlayPdf, tempPdf, fields, res.errors);
            } catch (Exception e) {
                res.errors.add("the hidden parts could not be made: " + e.getMessage());
            }
        }
        if (source != null && !source.isBlank()) {
            try {
                if (source.length() > MAX_SOURCE_SIZE || !JsonParser.parseString(source).isJsonObject()) {
                    throw new IllegalArgumentException("not a JSON object of at most " + MAX_SOURCE_SIZE + " characters");
                }
                attachSource(outputPdf, tempPdf, source);
            } catch (Exception e) {
                res.errors.add("the form's description could not be attached: " + e.getMessage());
            }
        }
        return res;
    }

    /** Points every object reference of the structure tree that still names a
     *  removed field.pdf24.invalid link to the widget generated at the same
     *  place, and turns its parent element into a {@code Form} element. A
     *  reference without such a widget loses its object. A document without
     *  a structure tree or without a form is left alone. */
    static void tagFields(File pdf, File tempPdf) throws IOException {
        boolean changed = false;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            PDAcroForm form = PdfBoxAppearances.acroForm(doc);
            if (root == null || form == null) {
                return;
            }
            List<PDAnnotationWidget> widgets = new ArrayList<>();
            for (PDField f : form.getFieldTree()) {
                widgets.addAll(f.getWidgets());
            }
            ArrayDeque<COSDictionary> todo = new ArrayDeque<>();
            Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            COSBase k = root.getCOSObject().getDictionaryObject(COSName.K);
            addKids(k, todo);
            while (!todo.isEmpty()) {
                COSDictionary elem = todo.poll();
                if (!seen.add(elem)) {
                    continue;
                }
                COSBase kids = elem.getDictionaryObject(COSName.K);
                List<COSBase> list = new ArrayList<>();
                if (kids instanceof COSArray kidsArray) {
                    for (int i = 0; i < kidsArray.size(); i++) {
                        list.add(kidsArray.getObject(i));
                    }
                } else if (kids != null) {
                    list.add(kids);
                }
                for (COSBase kid : list) {
                    if (!(kid instanceof COSDictionary d)) {
                        continue;
                    }
                    if (!COSName.getPDFName("OBJR").equals(d.getCOSName(COSName.TYPE))) {
                        todo.add(d);
                        continue;
                    }
                    COSDictionary annot = d.getCOSDictionary(COSName.getPDFName("Obj"));
                    String uri = annot == null ? null : linkUri(annot);
                    if (uri == null || !uri.startsWith(FIELD_URL)) {
                        continue;
                    }
                    // the page of the reference: the reference's own, else the
                    // element's, else the annotation's
                    COSDictionary page = d.getCOSDictionary(COSName.PG);
                    if (page == null) {
                        page = elem.getCOSDictionary(COSName.PG);
                    }
                    if (page == null) {
                        page = annot.getCOSDictionary(COSName.P);
                    }
                    PDRectangle r = new PDRectangle(annot.getCOSArray(COSName.RECT));
                    PDAnnotationWidget widget = null;
                    for (PDAnnotationWidget w : widgets) {
                        PDRectangle wr = w.getRectangle();
                        boolean samePage = page == null
                                || (w.getPage() != null && w.getPage().getCOSObject() == page);
                        if (samePage && wr != null
                                && Math.abs(wr.getLowerLeftX() - r.getLowerLeftX()) < 0.01f
                                && Math.abs(wr.getLowerLeftY() - r.getLowerLeftY()) < 0.01f
                                && Math.abs(wr.getUpperRightX() - r.getUpperRightX()) < 0.01f
                                && Math.abs(wr.getUpperRightY() - r.getUpperRightY()) < 0.01f) {
                            widget = w;
                            break;
                        }
                    }
                    if (widget != null) {
                        d.setItem(COSName.getPDFName("Obj"), widget.getCOSObject());
                        elem.setName(COSName.S, "Form");
                        int sp = annot.getInt(COSName.STRUCT_PARENT, -1);
                        if (sp >= 0) {
                            widget.setStructParent(sp);
                        }
                    } else {
                        // no matching widget: drop the reference to the removed link
                        d.removeItem(COSName.getPDFName("Obj"));
                    }
                    changed = true;
                }
            }
            if (changed) {
                doc.save(tempPdf);
            }
        }
        if (changed) {
            Files.move(tempPdf.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void addKids(COSBase k, Deque<COSDictionary> todo) {
        if (k instanceof COSArray ka) {
            for (int i = 0; i < ka.size(); i++) {
                COSBase x = ka.getObject(i);
                if (x instanceof COSDictionary) {
                    todo.add((COSDictionary) x);
                }
            }
        } else if (k instanceof COSDictionary) {
            todo.add((COSDictionary) k);
        }
    }

    /** the URI of a link annotation, or null */
    private static String linkUri(COSDictionary annot) {
        if (!COSName.getPDFName("Link").equals(annot.getCOSName(COSName.SUBTYPE))) {
            return null;
        }
        COSDictionary a = annot.getCOSDictionary(COSName.A);
        return a == null ? null : a.getString(COSName.getPDFName("URI"));
    }

    /** the names of the fields marked {@code flag} (one name once, even when
     *  the field has several placed parts) */
    private static List<String> namesWith(JsonObject fields, String flag) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            JsonElement def = e.getValue();
            if (!def.isJsonObject() || !def.getAsJsonObject().has(flag)
                    || !def.getAsJsonObject().get(flag).getAsBoolean()
                    || !def.getAsJsonObject().has("name")) {
                continue;
            }
            String name = def.getAsJsonObject().get("name").getAsString();
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Removes the Off appearances and the border of the check boxes and
     *  radio buttons marked {@code hideable}, and gives the fields marked
     *  {@code overlay} the matching page of {@code overlayPdf}, imported by
     *  LayerUtility, as appearance. Other fields' widgets inside an overlay
     *  area are cut out of it, so the area may be split into several widgets. */
    private static void applyOverlays(File pdf, File overlayPdf, File tempPdf, JsonObject fields,
            List<String> errors) throws IOException {
        List<String> names = namesWith(fields, "overlay");
        List<String> hideable = namesWith(fields, "hideable");
        if (names.isEmpty() && hideable.isEmpty()) {
            return;
        }
        try (PDDocument doc = Loader.loadPDF(pdf); PDDocument overlay = Loader.loadPDF(overlayPdf)) {
            PDAcroForm acroForm = PdfBoxAppearances.acroForm(doc);
            for (String name : hideable) {
                PDField field = acroForm == null ? null : acroForm.getField(name);
                if (!(field instanceof PDCheckBox) && !(field instanceof PDRadioButton)) {
                    continue;
                }
                for (PDAnnotationWidget widget : field.getWidgets()) {
                    // without an Off appearance the unchecked state draws nothing
                    COSDictionary ap = widget.getCOSObject().getCOSDictionary(COSName.AP);
                    if (ap != null) {
                        for (COSName mode : new COSName[] { COSName.N, COSName.D }) {
                            COSDictionary states = ap.getCOSDictionary(mode);
                            if (states != null) {
                                states.removeItem(COSName.Off);
                            }
                        }
                    }
                    // a widget without a border style gets a zero-width border
                    if (widget.getCOSObject().getCOSDictionary(COSName.BS) == null) {
                        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
                        bs.setWidth(0f);
                        widget.setBorderStyle(bs);
                    }
                }
            }
            LayerUtility layers = new LayerUtility(doc);
            Map<Integer, PDFormXObject> pageForms = new HashMap<>();
            // the first widgets of the overlay fields, which are never cut out
            Set<COSBase> areaWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
            for (String name : names) {
                PDField field = acroForm == null ? null : acroForm.getField(name);
                if (field != null && !field.getWidgets().isEmpty()) {
                    areaWidgets.add(field.getWidgets().get(0).getCOSObject());
                }
            }
            for (String name : names) {
                PDField field = acroForm == null ? null : acroForm.getField(name);
                if (field == null || field.getWidgets().isEmpty()) {
                    errors.add(name + ": no field for the hidden part");
                    continue;
                }
                PDAnnotationWidget widget = field.getWidgets().get(0);
                PDPage page = widget.getPage();
                int pageIndex = doc.getPages().indexOf(page);
                if (pageIndex < 0 || pageIndex >= overlay.getNumberOfPages()) {
                    errors.add(name + ": the hidden part's page is not in the second print");
                    continue;
                }
                PDFormXObject pageForm = pageForms.get(pageIndex);
                if (pageForm == null) {
                    pageForm = layers.importPageAsForm(overlay, pageIndex);
                    pageForms.put(pageIndex, pageForm);
                }
                PDAppearanceCharacteristicsDictionary mk = widget.getAppearanceCharacteristics();
                if (mk != null) {
                    mk.getCOSObject().removeItem(COSName.CA);
                }
                // other widgets whose centre lies in the area become holes
                PDRectangle r = widget.getRectangle();
                List<PDRectangle> holes = new ArrayList<>();
                for (PDAnnotation a : page.getAnnotations()) {
                    if (a instanceof PDAnnotationWidget && !areaWidgets.contains(a.getCOSObject())) {
                        PDRectangle w = a.getRectangle();
                        float cx = (w.getLowerLeftX() + w.getUpperRightX()) / 2f;
                        float cy = (w.getLowerLeftY() + w.getUpperRightY()) / 2f;
                        if (r.contains(cx, cy)) {
                            // a radio button (field flag bit 16) is round: its
                            // hole is the square inside the circle
                            COSBase parent = a.getCOSObject().getDictionaryObject(COSName.PARENT);
                            boolean radio = parent instanceof COSDictionary
                                    && (((COSDictionary) parent).getInt(COSName.FF, 0) & 0x8000) != 0;
                            float half = Math.min(w.getWidth(), w.getHeight()) / 2f;
                            float in = radio
                                    ? Math.max(1f, half - (half - 1f) / (float) Math.sqrt(2d))
                                    : 1f;
                            holes.add(new PDRectangle(w.getLowerLeftX() + in, w.getLowerLeftY() + in,
                                    w.getWidth() - 2f * in, w.getHeight() - 2f * in));
                        }
                    }
                }
                // only a field with a single kid widget is split around the
                // holes; otherwise the whole rectangle is one tile
                List<PDRectangle> tiles = field.getWidgets().size() == 1
                        && field.getCOSObject().containsKey(COSName.KIDS)
                        ? areaTiles(r, holes) : Collections.singletonList(r);
                // the field's widget keeps the first tile; every further tile
                // gets a copy of it, inserted after it in the page's annotations
                COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
                int at = annots == null ? -1 : annots.indexOfObject(widget.getCOSObject());
                List<PDAnnotationWidget> kids = new ArrayList<>();
                for (PDRectangle t : tiles) {
                    PDAnnotationWidget w = widget;
                    if (!kids.isEmpty()) {
                        COSDictionary d = new COSDictionary();
                        for (COSName k : new COSName[] { COSName.TYPE, COSName.SUBTYPE, COSName.F,
                                COSName.P, COSName.PARENT, COSName.MK, COSName.A, COSName.H }) {
                            if (widget.getCOSObject().containsKey(k)) {
                                d.setItem(k, widget.getCOSObject().getItem(k));
                            }
                        }
                        w = new PDAnnotationWidget(d);
                        if (annots != null) {
                            annots.add(at < 0 ? annots.size() : ++at, d);
                        }
                    }
                    w.setRectangle(t);
                    // own appearance stream per widget, showing the overlay
                    // page at the tile's place
                    PDAppearanceStream look = new PDAppearanceStream(doc);
                    look.setBBox(new PDRectangle(t.getWidth(), t.getHeight()));
                    look.setResources(new PDResources());
                    try (PDAppearanceContentStream cs = new PDAppearanceContentStream(look)) {
                        cs.transform(Matrix.getTranslateInstance(-t.getLowerLeftX(), -t.getLowerLeftY()));
                        cs.drawForm(pageForm);
                    }
                    PDAppearanceDictionary ap = new PDAppearanceDictionary();
                    ap.setNormalAppearance(look);
                    w.setAppearance(ap);
                    kids.add(w);
                }
                if (kids.size() > 1) {
                    ((PDTerminalField) field).setWidgets(kids);
                }
            }
            doc.save(tempPdf);
        }
        Files.move(tempPdf.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Splits the area minus the holes into rectangles, band by band; when
     *  nothing or more than {@link #MAX_TILES} rectangles remain, the whole
     *  area is returned. */
    static List<PDRectangle> areaTiles(PDRectangle r, List<PDRectangle> holes) {
        List<float[]> hs = new ArrayList<>();
        for (PDRectangle h : holes) {
            float x0 = Math.max(r.getLowerLeftX(), h.getLowerLeftX());
            float y0 = Math.max(r.getLowerLeftY(), h.getLowerLeftY());
            float x1 = Math.min(r.getUpperRightX(), h.getUpperRightX());
            float y1 = Math.min(r.getUpperRightY(), h.getUpperRightY());
            if (x1 - x0 > 0.5f && y1 - y0 > 0.5f) {
                hs.add(new float[] { x0, y0, x1, y1 });
            }
        }
        if (hs.isEmpty()) {
            return Collections.singletonList(r);
        }
        // horizontal bands between the holes' y borders; neighbouring bands
        // with the same free gaps are merged into one rectangle per gap
        TreeSet<Float> ys = new TreeSet<>();
        ys.add(r.getLowerLeftY());
        ys.add(r.getUpperRightY());
        for (float[] h : hs) {
            ys.add(h[1]);
            ys.add(h[3]);
        }
        Float[] y = ys.toArray(new Float[0]);
        List<PDRectangle> out = new ArrayList<>();
        List<float[]> open = new ArrayList<>(); // gaps open to the band above
        float bandTop = y[y.length - 1];
        String bandKey = null;
        for (int i = y.length - 1; i > 0; i--) {
            float top = y[i];
            float bottom = y[i - 1];
            // holes crossing the whole band
            List<float[]> cross = new ArrayList<>();
            for (float[] h : hs) {
                if (h[1] <= bottom && h[3] >= top) {
                    cross.add(new float[] { h[0], h[2] });
                }
            }
            cross.sort((a, b) -> Float.compare(a[0], b[0]));
            List<float[]> free = new ArrayList<>();
            float x = r.getLowerLeftX();
            for (float[] c : cross) {
                if (c[0] > x) {
                    free.add(new float[] { x, c[0] });
                }
                x = Math.max(x, c[1]);
            }
            if (r.getUpperRightX() > x) {
                free.add(new float[] { x, r.getUpperRightX() });
            }
            StringBuilder key = new StringBuilder();
            for (float[] f : free) {
                key.append(f[0]).append('-').append(f[1]).append(';');
            }
            if (bandKey != null && !bandKey.equals(key.toString())) {
                for (float[] f : open) {
                    out.add(new PDRectangle(f[0], top, f[1] - f[0], bandTop - top));
                }
                bandTop = top;
            }
            bandKey = key.toString();
            open = free;
        }
        for (float[] f : open) {
            out.add(new PDRectangle(f[0], r.getLowerLeftY(), f[1] - f[0], bandTop - r.getLowerLeftY()));
        }
        out.removeIf(t -> t.getWidth() < 0.01f || t.getHeight() < 0.01f);
        return out.isEmpty() || out.size() > MAX_TILES
                ? Collections.singletonList(r) : out;
    }

    static final int MAX_TILES = 400;

    /** Embeds {@code source} as {@link #SOURCE_NAME} into the document's
     *  embedded files (the name tree is rebuilt, what was embedded before is
     *  kept) and saves the result back to {@code pdf} through {@code tempPdf}. */
    public static void attachSource(File pdf, File tempPdf, String source) throws IOException {
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(bytes));
            ef.setSubtype("application/json");
            ef.setSize(bytes.length);
            ef.setCreationDate(new GregorianCalendar());
            PDComplexFileSpecification fs = new PDComplexFileSpecification();
            fs.setFile(SOURCE_NAME);
            fs.setFileUnicode(SOURCE_NAME);
            fs.setEmbeddedFile(ef);
            fs.setEmbeddedFileUnicode(ef);
            fs.setFileDescription("PDF24 form builder: the form, to edit it again");
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            PDDocumentNameDictionary names = catalog.getNames();
            if (names == null) {
                names = new PDDocumentNameDictionary(catalog);
            }
            PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
            Map<String, PDComplexFileSpecification> map = new TreeMap<>();
            if (tree != null && tree.getNames() != null) {
                map.putAll(tree.getNames()); // keep the files embedded before
            }
            map.put(SOURCE_NAME, fs);
            tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(map);
            names.setEmbeddedFiles(tree);
            catalog.setNames(names);
            doc.save(tempPdf);
        }
        Files.move(tempPdf.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Result buildFields(File printedPdf, File tempPdf, File outputPdf, JsonObject fields,
            JsonObject clientFonts) throws IOException {
        Result res = new Result();
        List<Place> places = takePlaceholders(printedPdf, tempPdf);
        res.placeholders = places.size();
        JsonObject spec = formSpec(fields, places, res.errors, clientFonts);
        res.fields = spec.getAsJsonArray("fields").size();
        for (Place p : places) {
            JsonElement f = fields.get(p.key);
            if (f != null && f.isJsonObject()) {
                continue;
            }
            res.problems.add(new Problem(p.key, p.page, "placeholder without a field"));
        }
        // a field definition without a placeholder is reported
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (!e.getKey().startsWith("#") && places.stream().noneMatch(p -> p.key.equals(e.getKey()))) {
                res.errors.add("field without a placeholder in the print: " + e.getKey());
                res.problems.add(new Problem(fieldName(e.getKey(), e.getValue()), 0,
                        "field without a placeholder in the print"));
            }
        }
        PdfFormEngine engine = new PdfFormEngine();
        engine.execute(tempPdf, outputPdf, spec);
        res.errors.addAll(engine.getErrors());
        for (PdfFormEngine.FieldError fe : engine.getFieldErrors()) {
            res.problems.add(new Problem(fe.name, fe.page, fe.error));
        }
        return res;
    }

    private static String fieldName(String key, JsonElement def) {
        if (def != null && def.isJsonObject() && def.getAsJsonObject().has("name")) {
            JsonElement n = def.getAsJsonObject().get("name");
            if (n.isJsonPrimitive() && !n.getAsString().isBlank()) {
                return n.getAsString();
            }
        }
        return key;
    }

    /** <pre>PdfFormBuilder &lt;printed.pdf&gt; &lt;fields.json&gt; &lt;output.pdf&gt; [source.json|-] [fonts.json|-] [overlay.pdf]</pre>
     *  {@code fields.json} is the field list as the editor delivers it; the
     *  optional {@code source.json} is embedded as the form's description;
     *  the optional {@code fonts.json} maps client font names to base64 font
     *  files; the optional {@code overlay.pdf} is drawn as the appearance of
     *  the fields {@code fields.json} marks with {@code "overlay": true}.
     *  Prints the {@link Result} as JSON. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 6) {
            System.err.println("PdfFormBuilder <printed.pdf> <fields.json> <output.pdf> "
                    + "[source.json|-] [fonts.json|-] [overlay.pdf]");
            System.exit(2);
        }
        File out = new File(args[2]);
        // intermediate saves go to a temp file next to the output
        File temp = File.createTempFile("pdfFormBuilder_", ".pdf", out.getAbsoluteFile().getParentFile());
        try {
            String json = Files.readString(new File(args[1]).toPath(), StandardCharsets.UTF_8);
            JsonObject fields = JsonParser.parseString(json).getAsJsonObject();
            String source = args.length > 3 && !args[3].equals("-")
                    ? Files.readString(new File(args[3]).toPath(), StandardCharsets.UTF_8) : null;
            JsonObject fonts = args.length > 4 && !args[4].equals("-")
                    ? JsonParser.parseString(Files.readString(new File(args[4]).toPath(),
                            StandardCharsets.UTF_8)).getAsJsonObject() : null;
            File overlay = args.length > 5 ? new File(args[5]) : null;
            Result res = build(new File(args[0]), overlay, temp, out, fields, fonts, source);
            System.out.println(new Gson().toJson(res));
        } finally {
            temp.delete();
        }
    }
}
