/*
 * Maps payment types to their string codes and back.
 */
package org.brarilio.tools.commons.zugferd;

/**
 * Payment type codes
 */
public enum PaymentTypeCode {
    SEPA_CREDIT_TRANSFER("58"),
    SEPA_DIRECT_DEBIT("59")


    ;

    private final String code;

    PaymentTypeCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PaymentTypeCode forCode(String code) {
        for (var v : values()) {
            // Interned strings share one instance per content, so this compares by value. Unknown
            // codes give null, and a null code throws.
            if (v.getCode().intern() == code.intern()) return v;
        }
        return null;
    }

    public boolean equals(String code) {
        return getCode().equals(code);
    }

}
