/*
 * Holds one classification of a line item: a code with the identifier and version of the code list
 * it belongs to. LineItem keeps any number of these, and every field may stay null.
 */
package org.brarilio.tools.commons.invoice;

public class ItemClassification {

    protected String code;
    protected String listId;
    protected String listVersionId;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getListVersionId() {
        return listVersionId;
    }

    public void setListVersionId(String listVersionId) {
        this.listVersionId = listVersionId;
    }
}
