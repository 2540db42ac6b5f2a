/*
 * Holds the details of a document reference, either a link described by id, scheme, type code,
 * description, relationship and URI, or an attachment that carries a binary object. Invoice keeps
 * separate lists of these for attachments, document references and object references.
 */
package org.brarilio.tools.commons.invoice;

/**
 * An electronic attachment or link
 *
 */
public class DocumentReference {

	protected String id;
	protected String idScheme;
	protected String typeCode;
	protected String description;
	protected String relationship;
	protected String uri;

	// attachment
	protected BinaryObject binaryObject;

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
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
	 * Prefers the id, and only when it is null falls back to the attached binary object's file
	 * name. With neither it returns null, so callers must handle a missing label.
	 */
	public String getIdOrFilename() {
		if (id != null)
			return id;
		if (binaryObject != null)
			return binaryObject.getFilename();
		return null;
	}
}
