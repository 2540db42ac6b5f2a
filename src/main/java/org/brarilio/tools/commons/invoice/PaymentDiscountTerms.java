/*
 * Holds the discount terms of a payment: a percentage, a base date, and a period given as a count
 * plus a unit code. Nothing is checked or derived here; an unset period measure reads as 0 and the
 * other fields as null.
 */
package org.brarilio.tools.commons.invoice;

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
