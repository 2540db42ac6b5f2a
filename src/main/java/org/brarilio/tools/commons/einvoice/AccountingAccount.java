package org.brarilio.tools.commons.einvoice;

/**
 * An accounting account (e.g. the buyer's booking account) with an optional type code.
 */
public class AccountingAccount {

    protected String id;
    /**
     * Optional; stays null unless set, so readers must accept an account that has only an id.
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
}
