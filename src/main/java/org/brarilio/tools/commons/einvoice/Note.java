package org.brarilio.tools.commons.einvoice;

/**
 * A free text note of the invoice or of one line item, with an optional subject code
 * (UNTDID 4451, e.g. "AAB" for payment terms).
 */
public class Note {

    protected String content;
    protected String subjectCode;
    /**
     * Readable subject shown above the content; the subject code is shown separately.
     */
    protected String subject;
    /**
     * True for notes made by the generating software rather than by the invoice issuer; the HTML
     * output leaves them out.
     */
    protected boolean generated;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }
}
