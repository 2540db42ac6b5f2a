/*
 * Holds the invoice-level money amounts (prepaid, rounding, items net, charges net, allowances
 * net, net, tax, gross and due) as BigDec values and computes none of them itself. Each amount has
 * a getter and three setters. The BigDec setter stores the reference as given, and the Number and
 * double setters build a BigDec from a double and delegate to it. No setter updates any other
 * amount, so callers must keep net, tax, gross and due consistent with each other.
 */
package org.brarilio.tools.commons.einvoice;

public class Totals  {

	/**
	 * Prepaid and rounding start at BigDec.ZERO rather than null, so their getters return zero
	 * when no setter has run.
	 */
	protected BigDec prepaidAmount=BigDec.ZERO;
	protected BigDec roundingAmount=BigDec.ZERO;
	/**
	 * This amount and the ones below stay null until a setter assigns them.
	 */
	protected BigDec itemsNetAmount;
	protected BigDec chargesNetAmount;
	protected BigDec allowancesNetAmount;
	protected BigDec netAmount;
	protected BigDec taxAmount;
	protected BigDec grossAmount;
	protected BigDec dueAmount;

	public BigDec getPrepaidAmount() {
		return prepaidAmount;
	}

	public void setPrepaidAmount(BigDec prepaidAmount) {
		this.prepaidAmount = prepaidAmount;
	}

	/**
	 * Any Number goes through doubleValue into the BigDec setter, so an Integer 5 ends up stored
	 * as new BigDec(5.0).
	 */
	public void setPrepaidAmount(Number prepaidAmount) {
		// A null Number clears the field to null instead of throwing, which also replaces the zero
		// default of this amount.
		if (prepaidAmount==null) this.prepaidAmount=null;
		else this.setPrepaidAmount(new BigDec(prepaidAmount.doubleValue()));
	}

	/**
	 * The primitive overload can never clear the field; pass null to the BigDec or Number overload
	 * for that.
	 */
	public void setPrepaidAmount(double prepaidAmount) {
		this.setPrepaidAmount(new BigDec(prepaidAmount));
	}

	public BigDec getRoundingAmount() {
		return roundingAmount;
	}

	public void setRoundingAmount(BigDec roundingAmount) {
		this.roundingAmount = roundingAmount;
	}

	public void setRoundingAmount(Number roundingAmount) {
		if (roundingAmount==null) this.roundingAmount=null;
		else this.setRoundingAmount(new BigDec(roundingAmount.doubleValue()));
	}

	public void setRoundingAmount(double roundingAmount) {
		this.setRoundingAmount(new BigDec(roundingAmount));
	}

	public BigDec getItemsNetAmount() {
		return itemsNetAmount;
	}

	public void setItemsNetAmount(BigDec itemsNetAmount) {
		this.itemsNetAmount = itemsNetAmount;
	}

	public void setItemsNetAmount(Number itemsNetAmount) {
		if (itemsNetAmount==null) this.itemsNetAmount=null;
		else this.setItemsNetAmount(new BigDec(itemsNetAmount.doubleValue()));
	}

	public void setItemsNetAmount(double itemsNetAmount) {
		this.setItemsNetAmount(new BigDec(itemsNetAmount));
	}

	public BigDec getChargesNetAmount() {
		return chargesNetAmount;
	}

	public void setChargesNetAmount(BigDec chargesNetAmount) {
		this.chargesNetAmount = chargesNetAmount;
	}

	public void setChargesNetAmount(Number chargesNetAmount) {
		if (chargesNetAmount==null) this.chargesNetAmount=null;
		else this.setChargesNetAmount(new BigDec(chargesNetAmount.doubleValue()));
	}

	public void setChargesNetAmount(double chargesNetAmount) {
		this.setChargesNetAmount(new BigDec(chargesNetAmount));
	}

	public BigDec getAllowancesNetAmount() {
		return allowancesNetAmount;
	}

	public void setAllowancesNetAmount(BigDec allowancesNetAmount) {
		this.allowancesNetAmount = allowancesNetAmount;
	}

	public void setAllowancesNetAmount(Number allowancesNetAmount) {
		if (allowancesNetAmount==null) this.allowancesNetAmount=null;
		else this.setAllowancesNetAmount(new BigDec(allowancesNetAmount.doubleValue()));
	}

	public void setAllowancesNetAmount(double allowancesNetAmount) {
		this.setAllowancesNetAmount(new BigDec(allowancesNetAmount));
	}

	public BigDec getNetAmount() {
		return netAmount;
	}

	public void setNetAmount(BigDec netAmount) {
		this.netAmount = netAmount;
	}

	public void setNetAmount(Number netAmount) {
		if (netAmount==null) this.netAmount=null;
		else this.setNetAmount(new BigDec(netAmount.doubleValue()));
	}

	public void setNetAmount(double netAmount) {
		this.setNetAmount(new BigDec(netAmount));
	}

	public BigDec getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDec taxAmount) {
		this.taxAmount = taxAmount;
	}

	public void setTaxAmount(Number taxAmount) {
		if (taxAmount==null) this.taxAmount=null;
		else this.setTaxAmount(new BigDec(taxAmount.doubleValue()));
	}

	public void setTaxAmount(double taxAmount) {
		this.setTaxAmount(new BigDec(taxAmount));
	}

	public BigDec getGrossAmount() {
		return grossAmount;
	}

	public void setGrossAmount(BigDec grossAmount) {
		this.grossAmount = grossAmount;
	}

	public void setGrossAmount(Number grossAmount) {
		if (grossAmount==null) this.grossAmount=null;
		else this.setGrossAmount(new BigDec(grossAmount.doubleValue()));
	}

	public void setGrossAmount(double grossAmount) {
		this.setGrossAmount(new BigDec(grossAmount));
	}

	public BigDec getDueAmount() {
		return dueAmount;
	}

	public void setDueAmount(BigDec dueAmount) {
		this.dueAmount = dueAmount;
	}

	public void setDueAmount(Number dueAmount) {
		if (dueAmount==null) this.dueAmount=null;
		else this.setDueAmount(new BigDec(dueAmount.doubleValue()));
	}

	public void setDueAmount(double dueAmount) {
		this.setDueAmount(new BigDec(dueAmount));
	}

}
