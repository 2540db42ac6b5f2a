/*
 * Formats dates for invoice XML. Each shared instance pairs a date-type code with a
 * SimpleDateFormat pattern. format fills a template's two %s slots with that code and with the
 * formatted date. The three constants cover month, week and day, and qdtDts, udtDts and udtDs each
 * choose one of the three templates. A null date always yields an empty string.
 */
package org.brarilio.tools.commons.invoice;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CiInvoiceDateFormat {

    private String dateTimeType;
    /**
     * SimpleDateFormat is not thread-safe, and the shared static instances below reuse one
     * formatter across all callers, so formatting locks on it.
     */
    private SimpleDateFormat formatter;

    private static final String TYPE_DATE = "102";
    private static final String TYPE_MONTH = "610";
    private static final String TYPE_WEEK = "616";

    public static final String QDT_DTS = "<qdt:DateTimeString format=\"%s\">%s</qdt:DateTimeString>";
    public static final String UDT_DTS = "<udt:DateTimeString format=\"%s\">%s</udt:DateTimeString>";
    public static final String UDT_DS = "<udt:DateString format=\"%s\">%s</udt:DateString>";

    public static final CiInvoiceDateFormat MONTH_OF_YEAR = new CiInvoiceDateFormat(TYPE_MONTH,
            new SimpleDateFormat("yyyyMM"));
    /**
     * YYYY is the week-based year, so a date in a week that spans New Year takes the year that its
     * ww week belongs to.
     */
    public static final CiInvoiceDateFormat WEEK_OF_YEAR = new CiInvoiceDateFormat(TYPE_WEEK, new SimpleDateFormat("YYYYww"));
    public static final CiInvoiceDateFormat DATE = new CiInvoiceDateFormat(TYPE_DATE, new SimpleDateFormat("yyyyMMdd"));

    private CiInvoiceDateFormat(String dateTimeType, SimpleDateFormat formatter) {
        this.dateTimeType = dateTimeType;
        this.formatter = formatter;
    }

    public String getDateTimeType() {
        return dateTimeType;
    }

    public SimpleDateFormat getFormatter() {
        return formatter;
    }

    public String simpleFormat(Date date) {
        if (date == null) {
            return "";
        }
        synchronized (formatter) {
            return getFormatter().format(date);
        }
    }

    /**
     * Returns empty when the date or the template is null; the template must take the type code
     * first and the formatted date second.
     */
    public String format(Date date, String format) {
        if ((date == null) || (format == null)) {
            return "";
        }
        synchronized (formatter) {
            return String.format(format, getDateTimeType(), getFormatter().format(date));
        }
    }

    public String qdtDts(Date date) {
        return format(date, QDT_DTS);
    }

    public String udtDts(Date date) {
        return format(date, UDT_DTS);
    }

    public String udtDs(Date date) {
        return format(date, UDT_DS);
    }
}
