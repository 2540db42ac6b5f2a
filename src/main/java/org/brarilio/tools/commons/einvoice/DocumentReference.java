/*
 * Mutable holder describing a referenced document: identifiers, type codes, description, issue
 * date, relationship, URI and an optional attached binary object. Its fields are set and read
 * through plain accessors. Only two reads derive a value: a type code with a fallback that the
 * caller supplies, and a name taken from the id or else from the binary object's filename.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.Date;

public class DocumentReference {

    protected String id;
    protected String idScheme;
    protected String typeCode;
    protected String referenceTypeCode;
    protected String description;
    protected Date issueDate;
    protected String relationship;
    protected String uri;

    protected BinaryObject binaryObject;

    public String getTypeCode() {
        return typeCode;
    }

    public String getTypeCode(String defaultValue) {
        // Here a blank value counts as unset: a typeCode of "  " yields defaultValue, while the
        // getter without an argument returns the spaces.
        if (typeCode == null || typeCode.isBlank()) {
            return defaultValue;
        }

        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getReferenceTypeCode() {
        return referenceTypeCode;
    }

    public void setReferenceTypeCode(String referenceTypeCode) {
        this.referenceTypeCode = referenceTypeCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public String getIdScheme() {
        return idScheme;
    }

    public void setIdScheme(String idScheme) {
        this.idScheme = idScheme;
    }

    public BinaryObject getBinaryObject() {
        return binaryObject;
    }

    public boolean hasBinaryObject() {
        return binaryObject != null;
    }

    public void setBinaryObject(BinaryObject binaryObject) {
        this.binaryObject = binaryObject;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * returns the id if defined or else the filename of the binary object or NULL
     * @return the id or filename.
     */
    public String getIdOrFilename() {
        // Only null falls through to the filename; an empty-string id is still returned, unlike
        // the blank check in getTypeCode. When both the id and the binary object are null the
        // result is null, so callers must check for it.
        if (id != null) {
            return id;
        } else if (binaryObject != null) {
            return binaryObject.getFilename();
        }

        return null;
    }
}
