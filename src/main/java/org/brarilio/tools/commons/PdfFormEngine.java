/*
 * Opens a PDF, makes sure it has an AcroForm with default resources, loads the declared fonts into
 * those resources, then turns field definitions into widgets and fields, adds the document script
 * and saves a copy. Field work runs in three passes: each definition is checked and grouped by
 * name, then each group becomes one field appended to the form, then each field gets its values
 * and appearance streams. Problems are collected instead of thrown in most places, in two lists an
 * instance keeps across calls. Fonts must be loaded before fields, since a field's font must be
 * one of the loaded names.
 */
package org.brarilio.tools.commons;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/** Runs a declarative form operation document on a PDF: the fonts of
 *  {@code resources.fonts} go into the form's default resources, every
 *  entry of {@code fields} with the {@code create} operation becomes a
 *  widget at its {@code rect} on its {@code page}, and all widgets of one
 *  {@code name} are the kids of one field. {@code settings.documentJavaScript}
 *  becomes the document's JavaScript. The input file is never changed; the
 *  result is saved to the output file.
 */
public class PdfFormEngine {

    /** A field definition that could not be carried out. */
    public static class FieldError {
        /** the field's name */
        public String name;
        /** the 1-based page the field was to be placed on */
        public int page;
        /**
         * the exception message that stopped the definition
         */
        public String error;
        FieldError(String name, int page, String error) {
            this.name = name;
            this.page = page;
            this.error = error;
        }
    }

    /** the name the document JavaScript is stored under */
    static final String DOCUMENT_SCRIPT_NAME = "document";

    /**
     * Only ever appended to, so an engine reused for several documents reports the problems of all
     * its runs together.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<FieldError> fieldErrors = new ArrayList<>();

    /** problems with a whole resource or setting of the operation document */
    public List<String> getErrors() {
        // The live list, not a copy; changes by the caller show up in later calls.
        return errors;
    }

    /** problems that belong to a single field definition */
    public List<FieldError> getFieldErrors() {
        return fieldErrors;
    }

    /** the fields made so far, by name, with the type they were made for */
    private static class Made {
        PDTerminalField field;
        String type;
        /**
         * Parallel to defs: widget i was built from definition i, and the check box and radio
         * button appearances rely on that pairing.
         */
        List<PDAnnotationWidget> widgets = new ArrayList<>();
        /**
         * The first entry supplies the field-level properties and the choice value; later entries
         * add only widgets.
         */
        List<JsonObject> defs = new ArrayList<>();
    }

    /** Runs the operation document {@code spec} on {@code in} and saves the
     *  result to {@code out}; what could not be done is left in
     *  {@link #getErrors()} and {@link #getFieldErrors()}. */
    public void execute(File in, File out, JsonObject spec) throws IOException {
        // The document is closed on every path; if an exception escapes, nothing is written to the
        // output file.
        try (PDDocument doc = Loader.loadPDF(in)) {
            JsonObject settings = spec.has("settings") ? spec.getAsJsonObject("settings") : new JsonObject();
            // Any value other than "bottomLeft" skips all fields, but fonts and the document
            // script are still applied and the file is still saved.
            String origin = str(settings, "coordinateOrigin", "bottomLeft");
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
            if (form == null) {
                form = new PDAcroForm(doc);
                // A font size of 0 in the Tf operator asks viewers to size text automatically; "0
                // g" is black.
                form.setDefaultAppearance("/Helvetica 0 Tf 0 g");
                doc.getDocumentCatalog().setAcroForm(form);
            }
            // Default resources must exist before loadFonts, which puts every loaded font into
            // them.
            PDResources dr = form.getDefaultResources();
            if (dr == null) {
                dr = new PDResources();
                form.setDefaultResources(dr);
            }
            // Loaded even when the origin is rejected, so the fonts still reach the saved
            // document.
            Map<String, PDFont> fonts = loadFonts(doc, spec, dr);
            if (!origin.equals("bottomLeft")) {
                errors.add("unsupported coordinate origin: " + origin);
            } else if (spec.has("fields")) {
                createFields(doc, form, fonts, spec.getAsJsonArray("fields"));
            }
            if (settings.has("documentJavaScript")) {
                // A value that is not a string makes getAsString throw, which escapes execute and
                // stops the save.
                addDocumentJavaScript(doc, settings.get("documentJavaScript").getAsString());
            }
            doc.save(out);
        }
    }

    /** Puts the fonts of {@code resources.fonts} into the form's default
     *  resources, under their names; a font that cannot be had is an error
     *  and stays out. */
    private Map<String, PDFont> loadFonts(PDDocument doc, JsonObject spec, PDResources dr) {
        // Only fonts that loaded go in this map; createFields checks each field's font against it.
        Map<String, PDFont> fonts = new HashMap<>();
        // A missing resources or fonts object gives an empty map, and then every field fails its
        // font check.
        JsonObject res = spec.has("resources") ? spec.getAsJsonObject("resources") : new JsonObject();
        JsonObject defs = res.has("fonts") ? res.getAsJsonObject("fonts") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : defs.entrySet()) {
            String name = e.getKey();
            try {
                JsonObject def = e.getValue().getAsJsonObject();
                String type = str(def, "type", "");
                PDFont font;
                if (type.equals("standard")) {
                    String base = str(def, "name", "");
                    // Only these three names are accepted; for example "Arial" is recorded as
                    // "font Arial: not a standard font: Arial".
                    Standard14Fonts.FontName fn = base.equals("Helvetica") ? Standard14Fonts.FontName.HELVETICA
                            : base.equals("Times") ? Standard14Fonts.FontName.TIMES_ROMAN
                            : base.equals("Courier") ? Standard14Fonts.FontName.COURIER : null;
                    if (fn == null) {
                        throw new IllegalArgumentException("not a standard font: " + base);
                    }
                    font = new PDType1Font(fn);
                } else if (type.equals("base64")) {
                    // A malformed Base64 text throws IllegalArgumentException, which is caught
                    // below like other runtime errors.
                    byte[] data = Base64.getDecoder().decode(str(def, "base64", ""));
                    // the whole font, so that any value typed into the form can be shown
                    font = PDType0Font.load(doc, new ByteArrayInputStream(data), false);
                } else {
                    throw new IllegalArgumentException("unknown font type: " + type);
                }
                // The key becomes the resource name in the default resources, and setProperties
                // uses the same key in the default appearance string, so the two must match.
                dr.put(COSName.getPDFName(name), font);
                fonts.put(name, font);
            } catch (IOException | RuntimeException ex) {
                // The failed font stays out of the map, so every field naming it later fails with
                // "unknown font".
                errors.add("font " + name + ": " + ex.getMessage());
            }
        }
        return fonts;
    }

    /**
     * A failing definition is recorded with its name and page and skipped; the others go on. The
     * form's field list is only changed after the first loop.
     */
    private void createFields(PDDocument doc, PDAcroForm form, Map<String, PDFont> fonts, JsonArray list)
            throws IOException {
        // Insertion order keeps the new fields in the order their names first appear in the
        // definitions.
        Map<String, Made> made = new LinkedHashMap<>();
        int pages = doc.getNumberOfPages();
        for (JsonElement el : list) {
            JsonObject f = el.getAsJsonObject();
            String id = str(f, "id", "");
            // The name defaults to the id; if both are missing, the empty name is rejected below.
            String name = str(f, "name", id);
            // A missing page gives 0, which the range check rejects, so the error is reported for
            // page 0.
            int pageNum = f.has("page") ? f.get("page").getAsInt() : 0;
            try {
                JsonArray ops = f.has("operations") ? f.getAsJsonArray("operations") : new JsonArray();
                // Matches only the JSON string "create", since JsonPrimitive equality compares the
                // value.
                if (!ops.contains(new JsonPrimitive("create"))) {
                    throw new IllegalArgumentException("no create operation");
                }
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("no name");
                }
                if (pageNum < 1 || pageNum > pages) {
                    throw new IllegalArgumentException("page " + pageNum + " does not exist");
                }
                // Definitions count pages from 1, getPage from 0.
                PDPage page = doc.getPage(pageNum - 1);
                PDRectangle rect = rect(f, page.getCropBox());
                String type = str(f, "type", "text");
                // With no font given, a font declared under the name "Helvetica" is required.
                String font = str(f, "font", "Helvetica");
                if (!fonts.containsKey(font)) {
                    throw new IllegalArgumentException("unknown font: " + font);
                }
                Made m = made.get(name);
                if (m == null) {
                    // Only fields that were in the document before are found here; names made in
                    // this run are not in the form yet, and the made map covers those.
                    if (form.getField(name) != null) {
                        throw new IllegalArgumentException("a field of this name is in the document already");
                    }
                    m = new Made();
                    // An unknown type throws before anything is registered.
                    m.field = newField(form, type);
                    m.type = type;
                } else if (!m.type.equals(type)) {
                    throw new IllegalArgumentException("type " + type + " conflicts with type " + m.type
                            + " of the field of the same name");
                }
                // Built before the field is registered, so a bad colour in the first definition
                // leaves no map entry and the next definition of that name starts afresh.
                PDAnnotationWidget w = widget(f, rect, page);
                if (m.defs.isEmpty()) {
                    m.field.setPartialName(name);
                    // Properties come only from the first definition of a name; readOnly, tooltip,
                    // options and similar keys of later definitions are ignored.
                    setProperties(m.field, f, font);
                    made.put(name, m);
                }
                m.widgets.add(w);
                m.defs.add(f);
                // The list is set back on the page so that the new widget is stored in its Annots
                // entry.
                List<PDAnnotation> annots = page.getAnnotations();
                annots.add(w);
                page.setAnnotations(annots);
            } catch (RuntimeException ex) {
                fieldErrors.add(new FieldError(name, pageNum, ex.getMessage()));
            }
        }
        // The fields already in the document stay first; setFields below replaces the whole list.
        List<PDField> fields = new ArrayList<>(form.getFields());
        for (Map.Entry<String, Made> e : made.entrySet()) {
            Made m = e.getValue();
            // always a parent field with the widgets as its kids
            m.field.setWidgets(m.widgets);
            // Drops any F entry from the field dictionary; the print flag is kept on each widget,
            // where widget() sets it.
            m.field.getCOSObject().removeItem(COSName.F);
            fields.add(m.field);
        }
        form.setFields(fields);
        // Appearances are built only after every field is in the form, and one field at a time, so
        // a failure leaves that field in the form without finished appearances and the others
        // unaffected.
        for (Map.Entry<String, Made> e : made.entrySet()) {
            Made m = e.getValue();
            try {
                appearances(doc, m);
            } catch (IOException | RuntimeException ex) {
                // The first definition's page is reported; it is known to be valid, since the
                // definition passed the page check.
                fieldErrors.add(new FieldError(e.getKey(), m.defs.get(0).get("page").getAsInt(), ex.getMessage()));
            }
        }
    }

    /** the widget rectangle: the rect measured from the lower left of the crop box */
    private static PDRectangle rect(JsonObject f, PDRectangle crop) {
        // A rect that is missing, not an object, or lacking any of x, y, w and h is rejected.
        JsonObject r = f.has("rect") && f.get("rect").isJsonObject() ? f.getAsJsonObject("rect") : null;
        if (r == null || !r.has("x") || !r.has("y") || !r.has("w") || !r.has("h")) {
            throw new IllegalArgumentException("no rect");
        }
        float x = r.get("x").getAsFloat();
        float y = r.get("y").getAsFloat();
        float w = r.get("w").getAsFloat();
        float h = r.get("h").getAsFloat();
        // NaN fails both w > 0 and h > 0, and an infinite coordinate makes the sum non-finite, so
        // neither reaches the rectangle.
        if (!(w > 0 && h > 0) || !Float.isFinite(x + y + w + h)) {
            throw new IllegalArgumentException("bad rect");
        }
        // For example, a crop box with lower left (10, 20) and x 5, y 5, w 100, h 20 gives the
        // rectangle from (15, 25), 100 wide and 20 high.
        return new PDRectangle(crop.getLowerLeftX() + x, crop.getLowerLeftY() + y, w, h);
    }

    /**
     * Each field is built on the form but not added to it; createFields adds it with its widgets.
     */
    private static PDTerminalField newField(PDAcroForm form, String type) {
        switch (type) {
            case "text": return new PDTextField(form);
            case "checkbox": return new PDCheckBox(form);
            case "radio": return new PDRadioButton(form);
            case "combobox": return new PDComboBox(form);
            case "listbox": return new PDListBox(form);
            case "button": return new PDPushButton(form);
            case "signature": return new PDSignatureField(form);
            default: throw new IllegalArgumentException("unknown type: " + type);
        }
    }

    /** the field-level properties, taken from the first definition of a name */
    private static void setProperties(PDTerminalField field, JsonObject f, String font) {
        field.setReadOnly(bool(f, "readOnly"));
        field.setRequired(bool(f, "required"));
        if (f.has("tooltip")) {
            // The tooltip becomes the alternate field name (TU).
            field.setAlternateFieldName(f.get("tooltip").getAsString());
        }
        if (field instanceof PDVariableText) {
            PDVariableText vt = (PDVariableText) field;
            // Size 0 here means auto size, as in the form's default appearance.
            float size = f.has("fontSize") ? f.get("fontSize").getAsFloat() : 0f;
            float[] c = f.has("textColor") ? rgb(f.get("textColor").getAsString()) : null;
            // For example, font "F1", fontSize 12 and textColor "#ff0000" give "/F1 12 Tf 1 0 0
            // rg"; with neither size nor colour, "/F1 0 Tf 0 g".
            vt.setDefaultAppearance("/" + font + " " + num(size) + " Tf "
                    + (c == null ? "0 g" : num(c[0]) + " " + num(c[1]) + " " + num(c[2]) + " rg"));
            String align = str(f, "alignment", "left");
            // Any alignment other than "center" or "right" falls back to left.
            vt.setQ(align.equals("center") ? PDVariableText.QUADDING_CENTERED
                    : align.equals("right") ? PDVariableText.QUADDING_RIGHT : PDVariableText.QUADDING_LEFT);
        }
        if (field instanceof PDTextField) {
            PDTextField t = (PDTextField) field;
            t.setMultiline(bool(f, "multiline"));
            t.setPassword(bool(f, "password"));
            if (f.has("maxLength")) {
                t.setMaxLen(f.get("maxLength").getAsInt());
            }
            t.setComb(bool(f, "comb"));
            if (f.has("value")) {
                // Written straight into V; the appearance for it is built later in appearances(),
                // once the widgets are attached.
                t.getCOSObject().setString(COSName.V, f.get("value").getAsString());
            }
            if (f.has("defaultValue")) {
                t.setDefaultValue(f.get("defaultValue").getAsString());
            }
        } else if (field instanceof PDChoice) {
            PDChoice ch = (PDChoice) field;
            // Combo boxes take only the editable flag and list boxes only multiSelect.
            if (ch instanceof PDComboBox) {
                ((PDComboBox) ch).setEdit(bool(f, "editable"));
            } else {
                ch.setMultiSelect(bool(f, "multiSelect"));
            }
            List<String> values = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            if (f.has("options")) {
                // An option is either a plain string, used as both value and label, or an object
                // whose label defaults to its value.
                for (JsonElement o : f.getAsJsonArray("options")) {
                    if (o.isJsonObject()) {
                        String v = str(o.getAsJsonObject(), "value", "");
                        values.add(v);
                        labels.add(str(o.getAsJsonObject(), "label", v));
                    } else {
                        values.add(o.getAsString());
                        labels.add(o.getAsString());
                    }
                }
            }
            // For example ["A", "B"] is stored as a plain list, while {"value": "a", "label":
            // "Apple"} needs value and label pairs; no options gives two empty lists and an empty
            // plain list.
            if (values.equals(labels)) {
                ch.setOptions(values);
            } else {
                ch.setOptions(values, labels);
            }
            if (f.has("defaultValue")) {
                ch.setDefaultValue(f.get("defaultValue").getAsString());
            }
        }
    }

    /** a widget with the look of the definition: background, border, caption glyph */
    private static PDAnnotationWidget widget(JsonObject f, PDRectangle rect, PDPage page) {
        PDAnnotationWidget w = new PDAnnotationWidget();
        w.setRectangle(rect);
        w.setPage(page);
        // Printed so that the field shows when the page is printed.
        w.setPrinted(true);
        PDAppearanceCharacteristicsDictionary mk = new PDAppearanceCharacteristicsDictionary(
                new COSDictionary());
        if (f.has("backgroundColor")) {
            mk.setBackground(new PDColor(rgb(f.get("backgroundColor").getAsString()), PDDeviceRGB.INSTANCE));
        }
        if (f.has("borderColor")) {
            mk.setBorderColour(new PDColor(rgb(f.get("borderColor").getAsString()), PDDeviceRGB.INSTANCE));
        }
        // The type is read again here with the same default as createFields, so both agree.
        String type = str(f, "type", "text");
        if (type.equals("checkbox")) {
            mk.setNormalCaption("4"); // ZapfDingbats check mark
        } else if (type.equals("radio")) {
            mk.setNormalCaption("l"); // ZapfDingbats bullet
        }
        w.setAppearanceCharacteristics(mk);
        PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
        // An explicit borderWidth wins; otherwise a borderColor alone gives a 1-point border and
        // no colour gives none.
        bs.setWidth(f.has("borderWidth") ? f.get("borderWidth").getAsFloat() : f.has("borderColor") ? 1f : 0f);
        w.setBorderStyle(bs);
        return w;
    }

    /** Sets the values and builds the appearances of a made field: text and
     *  choice fields through {@link PdfBoxAppearances}, check boxes and radio
     *  buttons with On and Off states, push buttons and signature fields with
     *  their background and border. */
    private static void appearances(PDDocument doc, Made m) throws IOException {
        PDTerminalField field = m.field;
        // Choice values come from the first definition only, as the other field properties do.
        JsonObject first = m.defs.get(0);
        if (field instanceof PDChoice) {
            if (first.has("value")) {
                JsonElement v = first.get("value");
                // An array value selects several entries, as a multi-select list box needs.
                if (v.isJsonArray()) {
                    List<String> values = new ArrayList<>();
                    v.getAsJsonArray().forEach(x -> values.add(x.getAsString()));
                    PdfBoxAppearances.setValue((PDChoice) field, values);
                } else {
                    PdfBoxAppearances.setValue((PDChoice) field, v.getAsString());
                }
            }
            // Built after the value is set, so the appearance shows the chosen entry.
            PdfBoxAppearances.construct(field);
        } else if (field instanceof PDTextField) {
            PdfBoxAppearances.construct(field);
        } else if (field instanceof PDCheckBox || field instanceof PDRadioButton) {
            boolean radio = field instanceof PDRadioButton;
            String on = null;
            String defaultOn = null;
            for (int i = 0; i < m.widgets.size(); i++) {
                JsonObject f = m.defs.get(i);
                // The state name is exportValue if given; otherwise "Yes" for a check box, and for
                // a radio button the id or "Choice" plus the 1-based widget index, so three radio
                // widgets without ids are "Choice1" to "Choice3".
                String state = str(f, "exportValue", radio ? str(f, "id", "Choice" + (i + 1)) : "Yes");
                // Only the first widget whose value matches turns on; any later match is drawn
                // Off, so at most one state is on.
                boolean checked = on == null && isOn(f.get("value"), state);
                if (checked) {
                    on = state;
                }
                if (defaultOn == null && isOn(f.get("defaultValue"), state)) {
                    defaultOn = state;
                }
                PDAnnotationWidget w = m.widgets.get(i);
                PDAppearanceDictionary ap = new PDAppearanceDictionary();
                // Normal and down appearances both have an entry for this widget's state and for
                // Off.
                ap.setNormalAppearance(states(doc, w, f, state, radio, false));
                ap.setDownAppearance(states(doc, w, f, state, radio, true));
                w.setAppearance(ap);
                w.setAppearanceState(checked ? state : "Off");
            }
            // With no widget on, the field value is the name Off.
            field.getCOSObject().setName(COSName.V, on == null ? "Off" : on);
            if (defaultOn != null) {
                // The default value is written only when some widget's defaultValue matches.
                field.getCOSObject().setName(COSName.DV, defaultOn);
            }
        } else {
            for (PDAnnotationWidget w : m.widgets) {
                PDAppearanceDictionary ap = new PDAppearanceDictionary();
                // Push buttons and signature fields get only their background and border, as a
                // normal appearance.
                ap.setNormalAppearance(box(doc, w, false, false, null));
                w.setAppearance(ap);
            }
        }
    }

    /** whether a value turns on the state: {@code true}, or the state's name */
    private static boolean isOn(JsonElement v, String state) {
        if (v == null || !v.isJsonPrimitive()) {
            return false;
        }
        // A JSON boolean turns the state on by its own value, whatever the state's name; any other
        // primitive must equal the state name as text, so 1 only matches a state named "1".
        return v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean() : v.getAsString().equals(state);
    }

    /** the On and Off appearances of a check box or radio button widget */
    private static PDAppearanceEntry states(PDDocument doc, PDAnnotationWidget w, JsonObject f, String state,
            boolean radio, boolean down) throws IOException {
        // Without textColor the mark is black.
        float[] c = f.has("textColor") ? rgb(f.get("textColor").getAsString()) : new float[3];
        COSDictionary d = new COSDictionary();
        // The On entry under the state's name carries the mark; the Off entry is drawn with no
        // mark.
        d.setItem(COSName.getPDFName(state), box(doc, w, radio, down, c));
        d.setItem(COSName.Off, box(doc, w, radio, down, null));
        return new PDAppearanceEntry(d);
    }

    /** An appearance stream of the widget's size: its background and border
     *  (round for a radio button, darkened when pressed) and, when
     *  {@code mark} is given, the check mark or the dot in that colour. */
    private static PDAppearanceStream box(PDDocument doc, PDAnnotationWidget w, boolean round, boolean down,
            float[] mark) throws IOException {
        PDRectangle r = w.getRectangle();
        float wd = r.getWidth();
        float ht = r.getHeight();
        PDAppearanceStream look = new PDAppearanceStream(doc);
        // The bounding box starts at the origin and has the widget's size, so drawing below uses
        // coordinates inside the widget.
        look.setBBox(new PDRectangle(wd, ht));
        look.setResources(new PDResources());
        PDAppearanceCharacteristicsDictionary mk = w.getAppearanceCharacteristics();
        PDColor bg = mk == null ? null : mk.getBackground();
        PDColor bc = mk == null ? null : mk.getBorderColour();
        float bw = w.getBorderStyle() == null ? 0f : w.getBorderStyle().getWidth();
        // The shorter side sets the size of circles, dots and the check mark, keeping them round
        // and inside non-square widgets.
        float s = Math.min(wd, ht);
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(look)) {
            // A pressed look without a background starts from white, so it is drawn as gray 0.75.
            if (bg != null || down) {
                float[] fill = bg == null ? new float[] { 1f, 1f, 1f } : bg.getComponents();
                float k = down ? 0.75f : 1f;
                cs.setNonStrokingColor(fill[0] * k, fill[1] * k, fill[2] * k);
                // A radius of half the shorter side gives a circle touching the shorter sides, or
                // for a rectangle an inset of 0, the whole box.
                shape(cs, wd, ht, s / 2f, round);
                cs.fill();
            }
            if (bc != null && bw > 0) {
                cs.setStrokingColor(bc);
                cs.setLineWidth(bw);
                // Half the border width less than the filled shape, so the stroke stays inside the
                // box: for a 20 by 20 box with width 2 the radius is 9, the inset 1, and the
                // stroke covers 0 to 20.
                shape(cs, wd, ht, (s - bw) / 2f, round);
                cs.stroke();
            }
            if (mark != null) {
                cs.setNonStrokingColor(mark[0], mark[1], mark[2]);
                if (round) {
                    // A dot of half the inner diameter: in a 20-point box with a 2-point border
                    // the radius is (20 − 4) / 4 = 4.
                    shape(cs, wd, ht, (s - 2f * bw) / 4f, true);
                    cs.fill();
                } else {
                    PDType1Font zapf = new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);
                    // The glyph takes 0.8 of the side inside the border, for example 14.4 points
                    // in a 20-point box with a 1-point border.
                    float size = (s - 2f * bw) * 0.8f;
                    // Glyph widths are in thousandths of the font size.
                    float gw = zapf.getStringWidth("\u2714") / 1000f * size;
                    cs.beginText();
                    cs.setFont(zapf, size);
                    // Centred across by the glyph's width and vertically by treating 0.7 of the
                    // font size as the glyph's height.
                    cs.newLineAtOffset((wd - gw) / 2f, (ht - size * 0.7f) / 2f);
                    cs.showText("\u2714");
                    cs.endText();
                }
            }
        }
        return look;
    }

    /** a circle of radius {@code rad} around the centre, or the rectangle
     *  inset by half the difference of the box size and the diameter */
    private static void shape(PDAppearanceContentStream cs, float wd, float ht, float rad, boolean round)
            throws IOException {
        float cx = wd / 2f;
        float cy = ht / 2f;
        if (!round) {
            // The inset makes a rectangle whose shorter side equals the diameter's span, matching
            // the circle of the same radius.
            float in = Math.min(wd, ht) / 2f - rad;
            cs.addRect(in, in, wd - 2f * in, ht - 2f * in);
            return;
        }
        // Each quarter of the circle is a cubic Bézier curve; 0.5523 is the usual control-point
        // factor that keeps it close to a true arc.
        float k = 0.5523f * rad;
        cs.moveTo(cx + rad, cy);
        cs.curveTo(cx + rad, cy + k, cx + k, cy + rad, cx, cy + rad);
        cs.curveTo(cx - k, cy + rad, cx - rad, cy + k, cx - rad, cy);
        cs.curveTo(cx - rad, cy - k, cx - k, cy - rad, cx, cy - rad);
        cs.curveTo(cx + k, cy - rad, cx + rad, cy - k, cx + rad, cy);
        cs.closePath();
    }

    /** Adds the script to the document's JavaScript name tree, keeping the
     *  scripts that were there before. */
    private static void addDocumentJavaScript(PDDocument doc, String js) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDDocumentNameDictionary names = catalog.getNames();
        // A new names dictionary is only attached to the catalog at the end.
        if (names == null) {
            names = new PDDocumentNameDictionary(catalog);
        }
        PDJavascriptNameTreeNode tree = names.getJavaScript();
        Map<String, PDActionJavaScript> map = new LinkedHashMap<>();
        if (tree != null && tree.getNames() != null) {
            // Earlier scripts are copied so they survive the rebuilt tree.
            map.putAll(tree.getNames());
        }
        // A script already stored under this name is replaced.
        map.put(DOCUMENT_SCRIPT_NAME, new PDActionJavaScript(js));
        // The tree is rebuilt as a single node holding all names, in place of any earlier tree.
        tree = new PDJavascriptNameTreeNode();
        tree.setNames(map);
        names.setJavascript(tree);
        catalog.setNames(names);
    }

    /** "#rrggbb" as three components 0..1 */
    private static float[] rgb(String hex) {
        // Only "#" and exactly six hex digits; shorthand such as "#fff" or a colour name is
        // rejected.
        if (!hex.matches("#[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("not a colour: " + hex);
        }
        int v = Integer.parseInt(hex.substring(1), 16);
        // For example "#3366cc" gives 51/255, 102/255 and 204/255, that is 0.2, 0.4 and 0.8.
        return new float[] { (v >> 16 & 255) / 255f, (v >> 8 & 255) / 255f, (v & 255) / 255f };
    }

    private static String num(float f) {
        // Whole numbers are written without a fraction, so 12.0 becomes "12" and 0.5 stays "0.5",
        // as the default appearance strings need.
        return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        // A missing key or JSON null gives the default; numbers and booleans come back as their
        // text.
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // False for a missing key or a non-primitive; a string "true" counts as true, since Gson
        // parses it.
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }
}
