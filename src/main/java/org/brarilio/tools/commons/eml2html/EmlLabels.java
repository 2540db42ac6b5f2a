/*
 * Holds the header labels and the locale used when rendering a message. Each setter returns this
 * so calls can be chained, and it keeps the current value when given null or blank input. isRtl
 * derives the text direction from the language of the locale alone.
 */
package org.brarilio.tools.commons.eml2html;

import java.util.Locale;
import java.util.Set;

/**
 * Labels and rendering locale of the simplified e-mail rendering.
 *
 * Defaults are English labels - the calling application passes the translated strings.
 */
public class EmlLabels {

    /** Languages that should be rendered right-to-left. */
    private static final Set<String> RTL = Set.of("ar", "he", "iw", "fa", "ur", "yi");

    /**
     * These fields are package-private, so code outside the package can change them only through
     * the setters, which apply the blank check.
     */
    String from = "From";
    String to = "To";
    String cc = "Cc";
    String bcc = "Bcc";
    String date = "Date";
    String subject = "Subject";
    String attachments = "Attachments";

    /** Label for attached e-mail messages. */
    String attachedMessage = "Attached e-mail";

    Locale locale = Locale.ENGLISH;

    public EmlLabels setFrom(String value) {
        from = orDefault(value, from);
        return this;
    }

    public EmlLabels setTo(String value) {
        to = orDefault(value, to);
        return this;
    }

    public EmlLabels setCc(String value) {
        cc = orDefault(value, cc);
        return this;
    }

    public EmlLabels setBcc(String value) {
        bcc = orDefault(value, bcc);
        return this;
    }

    public EmlLabels setDate(String value) {
        date = orDefault(value, date);
        return this;
    }

    public EmlLabels setSubject(String value) {
        subject = orDefault(value, subject);
        return this;
    }

    public EmlLabels setAttachments(String value) {
        attachments = orDefault(value, attachments);
        return this;
    }

    public EmlLabels setAttachedMessage(String value) {
        attachedMessage = orDefault(value, attachedMessage);
        return this;
    }

    public EmlLabels setLocale(Locale value) {
        // A null locale, or one without a language such as Locale.ROOT, leaves the previous locale
        // in place.
        if (value != null && !value.getLanguage().isEmpty()) {
            locale = value;
        }
        return this;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Only the language is compared, so a locale for "ar-EG" gives "ar" and returns true. RTL
     * lists both "he" and "iw", so either code Locale reports for Hebrew matches.
     */
    public boolean isRtl() {
        return RTL.contains(locale.getLanguage());
    }

    /**
     * Input is trimmed, so "  Von " becomes "Von", while a string of only spaces keeps the
     * default.
     */
    private static String orDefault(String value, String def) {
        return value == null || value.isBlank() ? def : value.trim();
    }

}
