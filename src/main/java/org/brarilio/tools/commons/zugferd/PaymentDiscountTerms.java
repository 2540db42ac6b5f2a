/*
 * Holds the terms of a payment discount as plain values: a calculation percentage, a base date,
 * and a period given as a numeric measure with a unit code. Nothing is checked or computed.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.Date;

public class PaymentDiscountTerms {
    private BigDec calculationPercentage;
    private Date baseDate;
    /**
     * Because it is an int, an unset measure reads as 0, while the other fields read as null.
     */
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
