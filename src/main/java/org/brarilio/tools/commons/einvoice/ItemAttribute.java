package org.brarilio.tools.commons.einvoice;

/**
 * A named property of a line item, e.g. "Color" with value "red".
 */
public class ItemAttribute {

    protected String name;
    protected String value;

    public ItemAttribute() {
    }

    public ItemAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
