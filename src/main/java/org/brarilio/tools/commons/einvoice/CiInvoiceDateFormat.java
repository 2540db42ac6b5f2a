package org.brarilio.tools.commons.einvoice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * the class represents a date format as used by the CII e-invoice standard.
 * <ul>
 *     <li>The dates have an own dateTimeType which has to be used in UDT type dates.</li>
 *     <li>The dates have an own format pattern which has to be used for stringifying the dates.</li>
 *     <li>There are different date types for defining XML elements.</li>
 * </ul>
 * currently only the simple date types are supported.
 */
public class CiInvoiceDateFormat {

    /**
     * The format code placed in the format attribute of every template; it is fixed per instance
     * and never changes after construction.
     */
    private String dateTimeType;
    private String pattern;

    /**
     * Format codes written into the format attribute; each constant is paired with a matching
     * SimpleDateFormat pattern below.
     */
    private static final String TYPE_DATE       = "102";
    private static final String TYPE_MONTH      = "610";
    private static final String TYPE_WEEK       = "616";

    /**
     * The month of the year format.
     */
    public static final CiInvoiceDateFormat MONTH_OF_YEAR = new CiInvoiceDateFormat(TYPE_MONTH, "yyyyMM");

    /**
     * The week of the year format.
     */
    public static final CiInvoiceDateFormat WEEK_OF_YEAR = new CiInvoiceDateFormat(TYPE_WEEK, "YYYYww");

    /**
     * The day format.
     */
    public static final CiInvoiceDateFormat DATE = new CiInvoiceDateFormat(TYPE_DATE, "yyyyMMdd");

    /**
     * Private so that the three public constants are the only instances, letting callers compare
     * formats by identity.
     */
    private CiInvoiceDateFormat(String dateTimeType, String pattern) {
        this.dateTimeType = dateTimeType;
        this.pattern = pattern;
    }

    public String getDateTimeType() {
        return dateTimeType;
    }

    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe, so
     * sharing one across threads could garble output.
     */
    public SimpleDateFormat getFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ROOT);
        // Week numbering starts on Monday and week 1 needs at least 4 days, which gives ISO-style
        // weeks for the "ww" field of WEEK_OF_YEAR. Without this the default locale rules would
        // apply and the week numbers could shift.
        formatter.getCalendar().setFirstDayOfWeek(Calendar.MONDAY);
        formatter.getCalendar().setMinimalDaysInFirstWeek(4);

        return formatter;
    }

    /**
     * creates a string representation of the date according to the pattern.
     *
     * @param date the date to stringify. if {@code null} this method will return an empty string.
     *
     * @return a string representation of the date. if date is {@code null} this method will return an empty string.
     */
    public String simpleFormat(Date date) {
        if (date == null) {
            return "";
        }

        return getFormatter().format(date);
    }

    /**
     * the basic format method formats the date by using the given template.
     *
     * @param date the date to stringify. if this value is {@code null} this method will neither throw a NPE nor create
     *             a string representation of the date. it will return an empty string.
     * @param template the template to apply. if it is {@code null} this method will neither throw a NPE nor will it
     *                 create a string representation of the date. it will return an empty string.
     *
     * @return a string representation of the date matching the template. if date is null or the template is null it
     *         will return an empty string.
     */
    public String format(Date date, String template) {
        if (date == null || template == null) {
            return "";
        }

        // The template takes two %s slots, filled first with the format code and then with the
        // formatted date. For example, DATE formats 5 March 2024 into UDT_DS as format="102" and
        // content 20240305.
        return String.format(template, getDateTimeType(), getFormatter().format(date));
    }

    /**
     * creates a DateTimeString from the given date.
     *
     * <p>
     * a DateTimeString looks like this:
     * <pre>
     *     &lt;qdt:DateTimeString format="&lt;formatter&gt;"&gt;&lt;stringified_data&gt;&lt;/qdt:DateTimeString&gt;
     * </pre>
     * </p>
     *
     * @param date the date to format.
     *
     * @return a DateTimeString representation of the date.
     */
    public String qdtDts(Date date) {
        return format(date, QDT_DTS);
    }

    /**
     * creates an UDT DateTimeString from the given date.
     *
     * <p>
     * An UDT DateTimeString looks like this:
     * <pre>
     *     &lt;udt:DateTimeString format="&lt;formatter&gt;"&gt;&lt;stringified_data&gt;&lt;/udt:DateTimeString&gt;
     * </pre>
     * </p>
     *
     * @param date the date to format.
     *
     * @return an UDT DateTimeString representation of the date.
     */
    public String udtDts(Date date) {
        return format(date, UDT_DTS);
    }

    /**
     * formats the date as UDT compatible DateString.
     * <p>
     * An UDT DateString looks like this:
     * <pre>
     *     &lt;udt:DateString format="&lt;formatter&gt;"&gt;&lt;stringified_data&gt;&lt;/udt:DateString&gt;
     * </pre>
     * </p>
     *
     * @param date the date to format.
     *
     * @return the UDT DateString representation of the date.
     */
    public String udtDs(Date date) {
        return format(date, UDT_DS);
    }

    /**
     * template for UDT compatible DateString.
     */
    public static final String UDT_DS = "<udt:DateString format=\"%s\">%s</udt:DateString>";

    /**
     * template for UDT compatible DateTimeString.
     */
    public static final String UDT_DTS = "<udt:DateTimeString format=\"%s\">%s</udt:DateTimeString>";

    /**
     * template for QDT compatible DateTimeString.
     */
    public static final String QDT_DTS = "<qdt:DateTimeString format=\"%s\">%s</qdt:DateTimeString>";

}
