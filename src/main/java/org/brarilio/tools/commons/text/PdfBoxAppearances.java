package org.brarilio.tools.commons.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.fixup.AbstractFixup;
import org.apache.pdfbox.pdmodel.fixup.processor.AcroFormDefaultsProcessor;
import org.apache.pdfbox.pdmodel.fixup.processor.AcroFormOrphanWidgetsProcessor;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Builds form field and annotation appearances with Apache PDFBox when the form values or
 * annotation contents contain any of the {@link IgnorableChars ignorable characters}. The
 * appearances are drawn from the stripped text while the stored values stay unchanged.
 */
public final class PdfBoxAppearances {

    private PdfBoxAppearances() {
    }

    /**
     * Returns the document's {@code AcroForm}, fixed up by {@link Fixup}: the form defaults are
     * applied and, when the form needs appearances, the field appearances are rebuilt.
     *
     * @param document The document
     * @return The {@code AcroForm}, or {@code null} if the document does not have one
     * @see Fixup Fixup
     */
    public static PDAcroForm acroForm(PDDocument document) {
        Fixup fixup = new Fixup(document);
        // The fixup runs while the catalog reads the AcroForm.
        return document.getDocumentCatalog().getAcroForm(fixup);
    }

    /**
     * The behavior of the {@link PdfBoxAppearances#refresh(PDAcroForm, FieldError) PdfBoxAppearances.refresh(...)}
     * methods in the case a field appearance could not be constructed. The {@link PDField#getAcroForm()} method
     * allows accessing the form containing the field.
     */
    public interface FieldError {
        /**
         * Handles a failure to build a field appearance.
         *
         * @param field The field to build the appearance
         * @param exception The cause of failure
         */
        void failed(PDField field, Exception exception);
    }

    /**
     * Builds the fields' appearances.
     *
     * @param form The containing form
     * @param onError Where to report errors
     * @see #refresh(Iterable, FieldError) PdfBoxAppearances.refresh(Iterable, FieldError)
     */
    public static void refresh(PDAcroForm form, FieldError onError) {
        refresh(form.getFieldTree(), onError);
    }

    /**
     * Builds the terminal fields' appearances; other fields are skipped.
     *
     * @param fields The iterated fields
     * @param onError Where to report exceptions
     */
    public static void refresh(Iterable<? extends PDField> fields, FieldError onError) {
        for (PDField f : fields) {
            // Non-terminal fields have no widgets of their own. Their children are still visited,
            // because the field tree includes them.
            if (f instanceof PDTerminalField) {
                try {
                    construct((PDTerminalField) f);

                } catch (IOException | RuntimeException ex) {
                    if (onError != null) {
                        onError.failed(f, ex);
                    }
                }
            }
        }
    }

    /**
     * Builds the terminal field's appearance with {@link PDAcroForm#refreshAppearances(List)},
     * drawing the text stripped of ignorable characters.
     */
    public static void construct(PDTerminalField field) throws IOException {

        COSDictionary d = field.getCOSObject();
        Map<COSName, COSBase> substituted = new LinkedHashMap<>();

        if (field instanceof PDTextField) {
            String value = ((PDTextField) field).getValue();
            if (IgnorableChars.contains(value)) {
                substituted.put(COSName.V, new COSString(IgnorableChars.strip(value)));
            }
        } else if (field instanceof PDComboBox) {
            String text = comboText((PDComboBox) field);
            if (IgnorableChars.contains(text)) {
                substituted.put(COSName.V, new COSString(IgnorableChars.strip(text)));
                // Clear the options so that the stripped value is drawn as is.
                if (d.containsKey(COSName.OPT)) {
                    // An empty Opt array is set only when the field already has options. Otherwise
                    // restoring the field would add an Opt entry it never had.
                    substituted.put(COSName.OPT, new COSArray());
                }
            }
        } else if (field instanceof PDListBox) {
            PDListBox list = (PDListBox) field;
            List<String> text = list.getOptionsDisplayValues();
            if (text.stream().anyMatch(IgnorableChars::contains)) {
                COSArray opt = new COSArray();
                text.forEach(o -> opt.add(new COSString(IgnorableChars.strip(o))));
                substituted.put(COSName.OPT, opt);
                // The selection indexes are derived from the original options, before Opt is
                // replaced. The stripped options keep the same order and count, so each index
                // still points to the same entry.
                List<Integer> i = selectedIndexes(list);
                if (!i.isEmpty()) {
                    substituted.put(COSName.I, COSArray.ofCOSIntegers(i));
                }
            }
        }

        // Substitute the stripped entries for the appearance construction and restore the
        // original entries afterwards, also when the construction fails.

        Map<COSName, COSBase> backup = new LinkedHashMap<>();
        for (Map.Entry<COSName, COSBase> i : substituted.entrySet()) {
            backup.put(i.getKey(), d.getItem(i.getKey()));
            d.setItem(i.getKey(), i.getValue());
        }

        try {
            field.getAcroForm().refreshAppearances(Collections.singletonList(field));

        } finally {
            // Putting each saved item back restores the stored values, so the stripped text only
            // reaches the appearance streams. When a key was absent, the saved item is null and
            // setItem with null removes the key again.
            backup.forEach(d::setItem);
        }
    }

    /**
     * Sets the value of a choice field. When the value or an option contains one of the
     * {@link IgnorableChars ignorable characters}, the value is stored directly and the
     * appearance is rebuilt with {@link PdfBoxAppearances#construct(PDTerminalField)}.
     *
     * @param field The selectable field
     * @param value The new value
     * @throws IOException When writing of document data has failed
     * @see PDChoice#setValue(String) PDChoice.setValue(String)
     */
    public static void setValue(PDChoice field, String value) throws IOException {
        // PDChoice.setValue is used only when neither the value nor any export or display option
        // contains ignorable characters.
        if (!IgnorableChars.contains(value) && !optionsContainIgnorables(field)) {
            field.setValue(value);
        } else {
            field.getCOSObject().setString(COSName.V, value);
            field.setSelectedOptionsIndex(null);
            construct(field);
        }
    }

    /**
     * Sets the values of a choice field. When a value or an option contains one of the
     * {@link IgnorableChars ignorable characters}, the values are stored directly and the
     * appearance is rebuilt with {@link PdfBoxAppearances#construct(PDTerminalField)}.
     *
     * @param field The selectable field
     * @param values The new values to take from the field's selectable values
     * @throws IOException When writing of document data has failed
     * @throws IllegalArgumentException When {@link PDChoice#isMultiSelect()} returns {@code false}
     *             and values were given, or any of the values is not among the options
     * @see PdfBoxAppearances#setValue(PDChoice, String)
     * @see PDChoice#setValue(List) PDChoice.setValue(List)
     */
    public static void setValue(PDChoice field, List<String> values) throws IOException {
        if ((values == null || values.stream().noneMatch(IgnorableChars::contains))
            && !optionsContainIgnorables(field)) {
            field.setValue(values);
        } else if (values != null && !values.isEmpty()) {
            if (!field.isMultiSelect()) {
                throw new IllegalArgumentException("The list box does not allow multiple "
                                                   + "selections.");
            }
            List<String> s = field.getOptions();
            // Every value must be one of the export options before anything is written. A rejected
            // call therefore leaves the field unchanged.
            if (!s.containsAll(values)) {
                throw new IllegalArgumentException("The values are not contained in the "
                                                   + "selectable options.");
            }
            field.getCOSObject().setItem(COSName.V, COSArray.ofCOSStrings(values));
            List<Integer> selected = new ArrayList<>(values.size());
            for (String v : values) {
                selected.add(s.indexOf(v));
            }
            // Duplicate values give duplicate indexes. The sort only orders them.
            Collections.sort(selected);
            field.setSelectedOptionsIndex(selected);
            construct(field);
        } else {
            // A null or empty list clears both the value and the selection, and the appearance is
            // then drawn empty.
            field.getCOSObject().removeItem(COSName.V);
            field.getCOSObject().removeItem(COSName.I);
            construct(field);
        }
    }

    /**
     * Constructs the annotation's appearance. When {@link PDAnnotation#getContents()} contains
     * any of the {@link IgnorableChars ignorable characters}, the appearance is built from the
     * stripped contents and the original contents are restored afterwards.
     *
     * @param annotation The annotation
     * @param document The containing document
     * @see PDAnnotation#constructAppearances(PDDocument) PDAnnotation.constructAppearances(PDDocument)
     */
    public static void construct(PDAnnotation annotation, PDDocument document) {
        COSDictionary d = annotation.getCOSObject();
        String contents = annotation.getContents();
        if (!IgnorableChars.contains(contents)) {
            annotation.constructAppearances(document);
        } else {
            // The raw Contents item is kept, so the original string object is restored even if
            // building the appearance throws.
            COSBase backup = d.getItem(COSName.CONTENTS);
            d.setString(COSName.CONTENTS, IgnorableChars.strip(contents));
            try {
                annotation.constructAppearances(document);
            } finally {
                d.setItem(COSName.CONTENTS, backup);
            }
        }
    }

    private static String comboText(PDComboBox field) {
        List<String> values = field.getValue();
        if (values.isEmpty()) {
            return "";
        }
        if (!field.hasSeparateExportAndDisplayValues()) {
            return values.get(0);
        }
        List<String> options = field.getOptionsDisplayValues();
        // The stored value is an export value, so its position among the export values selects the
        // display text. For example, the value "b" with export values [a, b] and display values
        // [A, B] gives "B".
        int i = field.getOptions().indexOf(values.get(0));
        // When the value is not among the options, or the display list is shorter, the raw value
        // is drawn instead.
        return i == -1 || i >= options.size() ? values.get(0) : options.get(i);
    }

    private static List<Integer> selectedIndexes(PDListBox field) {
        List<Integer> index = field.getSelectedOptionsIndex();
        List<String> raw = field.getValue();
        List<String> opt = field.getOptionsExportValues();
        if (!raw.isEmpty() && !opt.isEmpty() && index.isEmpty()) {
            index = new ArrayList<>(raw.size());
            for (String i : raw) {
                index.add(opt.indexOf(i));
            }
        }
        return index;
    }

    private static boolean optionsContainIgnorables(PDChoice field) {
        return field.getOptionsExportValues().stream().anyMatch(IgnorableChars::contains)
            || field.getOptionsDisplayValues().stream().anyMatch(IgnorableChars::contains);
    }

    private static class Fixup extends AbstractFixup {

        Fixup(PDDocument document) {
            super(document);
        }

        @Override
        public void apply() {
            new AcroFormDefaultsProcessor(document).process();

            // Appearances are rebuilt only for forms flagged with NeedAppearances.
            PDAcroForm form = document.getDocumentCatalog().getAcroForm(null);
            if (form != null && form.getNeedAppearances()) {

                // Collect orphan widgets only when the form lists no fields.
                if (form.getFields().isEmpty()) {
                    // Orphan widgets on pages become fields only when the form lists none, so
                    // existing field lists are never extended.
                    new AcroFormOrphanWidgetsProcessor(document).process();
                }
                // An array is used so the lambda can set the flag.
                boolean[] failed = new boolean[] {false};
                try {
                    PdfBoxAppearances.refresh(form, (field, ex) -> failed[0] = true);
                    // Some corners of the library throw runtime exceptions.
                } catch (RuntimeException ex) {
                    failed[0] = true;
                }
                // Once all appearances were built, the viewer need not generate them.
                if (!failed[0]) {
                    // NeedAppearances is cleared only when no field failed. Otherwise the viewer
                    // still generates the missing appearances.
                    form.setNeedAppearances(false);
                }
            }
        }
    }
}
