/*
 * Pairs a tax category code with a rate and serves as the map key for grouping tax amounts;
 * calcAmount derives a tax amount from a base through BigDec.
 */
package org.brarilio.tools.commons.invoice;

public class TaxCodeRate {
	private String code;
	private BigDec rate;

	public TaxCodeRate(String code, BigDec rate) {
		this.code = code;
		this.rate = rate;
	}

	/**
	 * The text uses the rate after stripTrailingZeros, and hashCode hashes this text, so a null
	 * rate makes both throw; a null code appears as "null".
	 */
	public String toString() {
		return code + "-" + rate.stripTrailingZeros();
	}

	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Needs a non-null code and rate on this object; changing either through the setters while
		// the object is a map key leaves it under its old hash.
		if (obj instanceof TaxCodeRate) {
			TaxCodeRate o = (TaxCodeRate) obj;
			return this.code.equals(o.code) && this.rate.equals(o.rate);
		} else {
			return false;
		}
	}

	public String getCode() {
		return code;
	}

	public String getCode(String defaultCode) {
		return code == null ? defaultCode : code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public BigDec getRate() {
		return rate;
	}

	public void setRate(BigDec rate) {
		this.rate = rate;
	}

	public BigDec calcAmount(BigDec basis) {
		return basis.percentVal(rate).roundAmount();
	}
}
