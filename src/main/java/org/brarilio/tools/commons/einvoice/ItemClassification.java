package org.brarilio.tools.commons.einvoice;

/**
 * Classification of an item by a code from a listed scheme with an optional scheme version.
 */
public class ItemClassification {
    protected String code;

    /**
     * Item classification scheme as defined by UNTDID 7143 code list.
     */
    protected String listId;
    /**
     * Version of the classification scheme named by listId; may be left null.
     */
    protected String listVersionId;


    public String getCode() {
        return code;
    }


    public void setCode(String code) {
        this.code = code;
    }


    /**
     * Item classification scheme as defined by UNTDID 7143 code list.
     */
    public String getListId() {
        return listId;
    }


    /**
     * Item classification scheme as defined by UNTDID 7143 code list.
     */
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
