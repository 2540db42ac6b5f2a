/*
 * Plain holder for discount terms: a percentage, a base date and a period given as a count and a
 * unit code. basePeriodMeasure is a primitive, so when unset it reads as zero rather than null,
 * unlike the other three fields.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.Date;

public class PaymentDiscountTerms {
    private BigDec calculationPercentage;
    private Date baseDate;
    private int basePeriodMeasure;
    private String basePeriodUnitCode;

    public BigDec getCalculationPercentage() {
        return calculationPercentage;
    }

    public void setCalculationPercentage(BigDec calculationPercentage) {
        this.calculationPercentage = calculationPercentage;
    }

    public Date getBaseDate() {
        return baseDate;
    }

    public void setBaseDate(Date baseDate) {
        this.baseDate = baseDate;
    }

    public int getBasePeriodMeasure() {
        return basePeriodMeasure;
    }

    public void setBasePeriodMeasure(int basePeriodMeasure) {
        this.basePeriodMeasure = basePeriodMeasure;
    }

    public String getBasePeriodUnitCode() {
        return basePeriodUnitCode;
    }

    public void setBasePeriodUnitCode(String basePeriodUnitCode) {
        this.basePeriodUnitCode = basePeriodUnitCode;
    }
}
