/*
 * Token made of a type from the enum and an untyped value; toString joins the two with a colon,
 * giving something like NUMBER:5.
 */
package org.brarilio.tools.commons.ps2pdf;

class PsToken {

    enum Type {
        NUMBER, STRING, EXECUTABLE_NAME, LITERAL_NAME, IMMEDIATE_NAME, ARRAY_BEGIN, ARRAY_END, DICT_BEGIN, DICT_END, PROC_BEGIN, PROC_END, VALUE, SEQUENCE
    }

    Type type;
    
    Object value;


    PsToken(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }


}
