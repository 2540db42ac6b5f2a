/*
 * Enumerates the two SEPA payment means codes, 58 and 59, and finds the constant for a code string
 * by comparing interned text, giving null when no constant has that code.
 */
package org.brarilio.tools.commons.einvoice;

public enum PaymentTypeCode {

    SEPA_CREDIT_TRANSFER("58"),
    SEPA_DIRECT_DEBIT("59");

    private final String code;

    PaymentTypeCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PaymentTypeCode forCode(String code) {
        for (PaymentTypeCode v : PaymentTypeCode.values()) {
            if (v.getCode().intern() == code.intern()) {
                return v;
            }
        }
        return null;
    }

    public boolean equals(String code) {
        return getCode().equals(code);
    }
}
