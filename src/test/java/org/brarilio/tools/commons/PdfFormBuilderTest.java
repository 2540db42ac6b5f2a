/*
 * Exercises PdfFormBuilder, which turns URI links whose target starts with
 * PdfFormBuilder.FIELD_URL into form fields described by a JSON map keyed by the link suffix. Each
 * test writes a one-page "print.pdf" with such links into a temporary directory. It then either
 * runs the builder's main method, which prints a JSON summary, or drives takePlaceholders,
 * formSpec and PdfFormEngine step by step. The resulting "out.pdf" is reloaded to check field
 * types, values, widget rectangles and appearance states.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * All helpers read and write fixed file names in the per-test directory, so each test builds its
 * print before calling main.
 */
class PdfFormBuilderTest {

    /**
     * JUnit creates this directory before each test, so "print.pdf", "fields.json" and "out.pdf"
     * never leak between tests.
     */
    @TempDir
    Path dir;

    /** a one-page print with a field-marker link per key at x = 50 + 100 i, y = 700 */
    private File print(String... keys) throws Exception {
        // Places the links in a row, one per key, using rect(i).
        PDRectangle[] rects = new PDRectangle[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rects[i] = rect(i);
        }
        return print(rects, keys);
    }

    /**
     * Each key is paired with the rectangle at the same index, so rects needs at least as many
     * entries as keys.
     */
    private File print(PDRectangle[] rects, String... keys) throws Exception {
        // Always "print.pdf", the path main() passes as the first argument.
        File f = dir.resolve("print.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            for (int i = 0; i < keys.length; i++) {
                PDAnnotationLink link = new PDAnnotationLink();
                link.setRectangle(rects[i]);
                PDActionURI uri = new PDActionURI();
                // The marker URI is the builder's prefix followed by the key, which the fields
                // JSON uses as its property name.
                uri.setURI(PdfFormBuilder.FIELD_URL + keys[i]);
                link.setAction(uri);
                page.getAnnotations().add(link);
            }
            doc.save(f);
        }
        return f;
    }

    /**
     * The PDRectangle arguments are x, y, width and height, so i = 1 gives lower left (150, 700)
     * and upper right (230, 720).
     */
    private static PDRectangle rect(int i) {
        return new PDRectangle(50 + 100 * i, 700, 80, 20);
    }

    /**
     * Runs the builder's main with print.pdf, fields.json and out.pdf, followed by any extra
     * arguments, and returns the JSON that main prints.
     */
    private JsonObject main(String fieldsJson, String... more) throws Exception {
        File fields = dir.resolve("fields.json").toFile();
        Files.writeString(fields.toPath(), fieldsJson, StandardCharsets.UTF_8);
        List<String> args = new ArrayList<>(List.of(dir.resolve("print.pdf").toString(), fields.toString(),
                dir.resolve("out.pdf").toString()));
        args.addAll(List.of(more));
        // Standard output is swapped for a UTF-8 buffer so the printed summary can be parsed, and
        // the finally block restores it even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            PdfFormBuilder.main(args.toArray(new String[0]));
        } finally {
            System.setOut(old);
        }
        return JsonParser.parseString(buf.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Compares the corners within 0.01 points, because coordinates come back as floats after a
     * save and reload.
     */
    private static void assertRect(PDRectangle want, PDRectangle got) {
        assertEquals(want.getLowerLeftX(), got.getLowerLeftX(), 0.01);
        assertEquals(want.getLowerLeftY(), got.getLowerLeftY(), 0.01);
        assertEquals(want.getUpperRightX(), got.getUpperRightX(), 0.01);
        assertEquals(want.getUpperRightY(), got.getUpperRightY(), 0.01);
    }

    @Test
    void mainTurnsLinksIntoFields() throws Exception {
        print("a", "b");
        // "#document" holds document-level settings and is not a placeholder, so only "a" and "b"
        // count as fields and placeholders.
        JsonObject res = main("{\"#document\":{\"javascript\":\"app.alert(1);\"},"
                + "\"a\":{\"name\":\"First\",\"type\":\"text\",\"value\":\"Hi\"},"
                + "\"b\":{\"name\":\"Ok\",\"type\":\"checkbox\",\"value\":true}}");
        assertEquals(2, res.get("fields").getAsInt());
        assertEquals(2, res.get("placeholders").getAsInt());
        // The whole summary is passed as the assertion message so a failure shows the reported
        // problems.
        assertEquals(0, res.getAsJsonArray("problems").size(), res.toString());
        assertEquals(0, res.getAsJsonArray("errors").size(), res.toString());
        try (PDDocument doc = Loader.loadPDF(dir.resolve("out.pdf").toFile())) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
            PDField text = form.getField("First");
            PDField box = form.getField("Ok");
            assertTrue(text instanceof PDTextField);
            assertTrue(box instanceof PDCheckBox);
            assertEquals("Hi", text.getValueAsString());
            assertTrue(((PDCheckBox) box).isChecked());
            // a parent field with a widget kid at the link's place; the links are gone
            assertNotNull(text.getCOSObject().getCOSArray(COSName.KIDS));
            assertRect(rect(0), text.getWidgets().get(0).getRectangle());
            assertRect(rect(1), box.getWidgets().get(0).getRectangle());
            assertNotNull(text.getWidgets().get(0).getAppearance().getNormalAppearance().getAppearanceStream());
            // The page now holds exactly the two widgets; no link annotations remain.
            assertEquals(2, doc.getPage(0).getAnnotations().size());
            assertTrue(doc.getPage(0).getAnnotations().stream().allMatch(a -> a instanceof PDAnnotationWidget));
            // A checkbox widget needs both appearance states, "Off" and its on state "Yes", in its
            // normal appearance.
            assertEquals(Set.of(COSName.Off, COSName.getPDFName("Yes")),
                    box.getWidgets().get(0).getAppearance().getNormalAppearance().getSubDictionary().keySet());
            // The "#document" javascript is stored as a document-level script named "document".
            assertNotNull(doc.getDocumentCatalog().getNames().getJavaScript().getValue("document"));
        }
    }

    @Test
    void overlayGivesTilesAndHideableLosesOff() throws Exception {
        // the overlay area (key o) covers the check box b
        print(new PDRectangle[] { new PDRectangle(40, 680, 200, 60), new PDRectangle(100, 700, 20, 20) },
                "o", "b");
        File overlay = dir.resolve("overlay.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.addRect(40, 680, 200, 60);
                cs.fill();
            }
            doc.save(overlay);
        }
        // The extra arguments "-", "-" and the overlay path follow the three fixed paths. "Area"
        // is the overlay button and "Ok" a hideable checkbox.
        JsonObject res = main("{\"o\":{\"name\":\"Area\",\"type\":\"button\",\"overlay\":true},"
                + "\"b\":{\"name\":\"Ok\",\"type\":\"checkbox\",\"hideable\":true}}", "-", "-", overlay.toString());
        assertEquals(0, res.getAsJsonArray("errors").size(), res.toString());
        try (PDDocument doc = Loader.loadPDF(dir.resolve("out.pdf").toFile())) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
            // The overlay button is expected to end up with four widgets, the tiles named in the
            // test title, rather than one widget over the whole area.
            assertEquals(4, form.getField("Area").getWidgets().size());
            COSDictionary n = form.getField("Ok").getWidgets().get(0).getCOSObject()
                    .getCOSDictionary(COSName.AP).getCOSDictionary(COSName.N);
            // Being hideable, the checkbox has no "Off" appearance; only the "Yes" state is left.
            assertFalse(n.containsKey(COSName.Off));
            assertTrue(n.containsKey(COSName.getPDFName("Yes")));
        }
    }

    @Test
    void radiosOfOneNameAreKidsOfOneField() throws Exception {
        print("r1", "r2");
        // Both placeholders use the name "Pick", so they must be merged into one radio field with
        // two widgets; the value "two" selects the second.
        JsonObject res = main("{\"r1\":{\"name\":\"Pick\",\"type\":\"radio\",\"exportValue\":\"one\"},"
                + "\"r2\":{\"name\":\"Pick\",\"type\":\"radio\",\"exportValue\":\"two\",\"value\":\"two\"}}");
        assertEquals(0, res.getAsJsonArray("problems").size(), res.toString());
        try (PDDocument doc = Loader.loadPDF(dir.resolve("out.pdf").toFile())) {
            PDRadioButton radio = (PDRadioButton) doc.getDocumentCatalog().getAcroForm(null).getField("Pick");
            assertEquals(2, radio.getWidgets().size());
            assertEquals("two", radio.getValue());
            // The widget whose export value is not the field value shows "Off", and the selected
            // one shows its export value.
            assertEquals("Off", radio.getWidgets().get(0).getAppearanceState().getName());
            assertEquals("two", radio.getWidgets().get(1).getAppearanceState().getName());
        }
    }

    @Test
    void badDefinitionsBecomeFieldErrors() throws Exception {
        // Four links on one page; the builder is driven step by step here so a placement can be
        // changed between steps.
        File in = print("a", "b", "c", "d");
        File clean = dir.resolve("clean.pdf").toFile();
        // takePlaceholders returns the placeholder places and writes a copy of the input without
        // the links to clean.pdf.
        List<PdfFormBuilder.Place> places = PdfFormBuilder.takePlaceholders(in, clean);
        // Moves "b" to page 9, which the one-page document does not have.
        places.get(1).page = 9;
        // "a" is a valid field, "b" points to the missing page, "c" reuses the name "Good" with
        // another type, and "d" names an unknown font.
        JsonObject fields = JsonParser.parseString("{\"a\":{\"name\":\"Good\"},"
                + "\"b\":{\"name\":\"Lost\"},"
                + "\"c\":{\"name\":\"Good\",\"type\":\"checkbox\"},"
                + "\"d\":{\"name\":\"Font\",\"font\":\"Nope\"}}").getAsJsonObject();
        List<String> errors = new ArrayList<>();
        JsonObject spec = PdfFormBuilder.formSpec(fields, places, errors);
        PdfFormEngine engine = new PdfFormEngine();
        engine.execute(clean, dir.resolve("out.pdf").toFile(), spec);
        List<String> bad = new ArrayList<>();
        for (PdfFormEngine.FieldError fe : engine.getFieldErrors()) {
            bad.add(fe.name + "@" + fe.page);
        }
        // Each bad definition becomes a field error tagged with its name and page, in placeholder
        // order. Pages are reported from 1, and "Lost" keeps the page 9 it was given.
        assertEquals(List.of("Lost@9", "Good@1", "Font@1"), bad);
        // Field errors do not show up as general errors; the run itself still succeeds.
        assertTrue(engine.getErrors().isEmpty());
        try (PDDocument doc = Loader.loadPDF(dir.resolve("out.pdf").toFile())) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
            // Only the first "Good" text field is created; all three bad definitions are left out.
            assertEquals(1, form.getFields().size());
            assertTrue(form.getField("Good") instanceof PDTextField);
        }
    }
}
