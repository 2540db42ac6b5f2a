/*
 * Pairs a tax category code with a rate and serves as the key of TaxBreakdown's map, so its
 * equality and hashing decide which tax items share an entry.
 */
package org.brarilio.tools.commons.zugferd;

/**
 * Tax code and rate, e.g. S-20
 */
public class TaxCodeRate {
    /**
     * Tax category code, see {@link TaxCategoryCodes}
     */
    private String code;

    /**
     * VAT rate in % (e.g. 21)
     */
    private BigDec rate;


    public TaxCodeRate(String code, BigDec rate) {
        this.code = code;
        this.rate = rate;
    }

    @Override
    public String toString() {
        return code + "-" + rate.stripTrailingZeros();
    }

    @Override
    public int hashCode() {
        // The hash comes from the text form, so a null rate makes it throw. Changing the code or
        // rate while the object is used as a key changes its hash.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TaxCodeRate) {
            TaxCodeRate o = (TaxCodeRate) obj;
            return code.equals(o.code) && rate.equals(o.rate);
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
        // Applies percentVal with this rate to the basis and rounds the result with roundAmount.
        return basis.percentVal(rate).roundAmount();
    }

}
