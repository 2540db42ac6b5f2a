/*
 * Pairs a tax category code with a rate, either of which may be null, and serves as a map and
 * lookup key for grouping tax items. Equality compares code and rate field by field with null
 * equal to null, while the hash comes from the text form.
 */
package org.brarilio.tools.commons.einvoice;

public class TaxCodeRate {
    private String code;
    private BigDec rate;

    public TaxCodeRate(String code, BigDec rate) {
        this.code = code;
        this.rate = rate;
    }

    @Override
    public String toString() {
        // Prefixing with an empty string turns a null code into "null", so code and rate both null
        // give "null-null".
        String s = "" + this.code;
        if (this.rate == null) {
            s += "-null";
        } else {
            s += "-" + this.rate.stripTrailingZeros();
        }
        return s;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TaxCodeRate) {
            TaxCodeRate o = (TaxCodeRate)obj;
            boolean b1 = this.code == null && o.code == null || this.code != null && this.code.equals(o.code);
            boolean b2 = this.rate == null && o.rate == null || this.rate != null && this.rate.equals(o.rate);
            return b1 && b2;
        }
        return false;
    }

    public String getCode() {
        return this.code;
    }

    public String getCode(String defaultCode) {
        return code == null ? defaultCode : code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public BigDec getRate() {
        return this.rate;
    }

    public void setRate(BigDec rate) {
        this.rate = rate;
    }

    /**
     * A null rate yields zero tax whatever the basis.
     */
    public BigDec calcAmount(BigDec basis) {
        if (rate == null) return BigDec.ZERO;
        return basis.percentVal(rate).roundAmount();
    }
}
