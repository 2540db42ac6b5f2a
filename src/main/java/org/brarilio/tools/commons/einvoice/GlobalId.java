package org.brarilio.tools.commons.einvoice;

/**
 * An identifier from a registered scheme, e.g. a GLN with scheme "0088".
 */
public class GlobalId {

    protected String id;
    /**
     * Scheme identifier from the ISO 6523 ICD code list.
     */
    protected String typeCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * An id that is null, empty or whitespace only is not valid; the scheme may be missing.
     */
    public boolean isValid() {
        return id != null && !id.isBlank();
    }
}
