package org.brarilio.tools.commons.invoice;

/**
 * Payment means codes used in this package.
 */
public enum PaymentTypeCode {
	// SEPA credit transfer
	SEPA_CREDIT_TRANSFER("58"),
	// SEPA direct debit
	SEPA_DIRECT_DEBIT("59");
	
	private final String code;
	
	private PaymentTypeCode(String code) {
		this.code = code;
	}
	
	/**
	 * Return payment type code
	 * 
	 * @return Type code
	 */
	public String getCode() {
		return code;
	}
	
	/**
	 * Returns the payment type with specified code
	 * 
	 * @param code Code
	 * @return Payment type, or null if no type has this code
	 */
	public static PaymentTypeCode forCode(String code) {
		for (PaymentTypeCode v : values()) {
			// Interning compares by content; code must not be null, or this throws.
			if (v.getCode().intern() == code.intern()) {
				return v;
			}
		}
		return null;
	}
	
	/**
	 * Checks if payment type has specified code
	 * 
	 * @param code Code
	 * @return True, if code matches
	 */
	public boolean equals(String code) {
		return getCode().equals(code);
	}
}
