package org.brarilio.tools.commons.pdf2xlsx;

import java.util.ArrayList;
import java.util.List;

/**
 * A complete workbook: document-wide facts (title, locale, date order) and its
 * {@link SheetModel}s.
 */
final class WorkbookModel {
    /**
     * Nothing shown here sets a default, so this stays null until a caller assigns it.
     */
    String title;
    ValueClassifier.Locale locale = ValueClassifier.Locale.GERMAN;
    /** Whether the document as a whole is treated as a currency document. */
    boolean currencyDocument;
    /**
     * UNKNOWN until a caller decides the order, which leaves day/month-ambiguous dates unresolved.
     */
    ValueClassifier.DateOrder dateOrder = ValueClassifier.DateOrder.UNKNOWN;
    boolean spaceGroupsAreText;
    final List<SheetModel> sheets = new ArrayList<>();
}
