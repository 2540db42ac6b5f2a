/*
 * Holds an invoice's summary amounts as BigDec values. Each amount has a getter and three setters,
 * taking a BigDec, any Number, or a primitive double. The Number and double setters convert their
 * argument and hand it to the BigDec setter, so for non-null input that setter is the one place
 * the value is stored. No amount is computed or checked here: callers fill in every total
 * themselves and must keep them consistent.
 */
package org.brarilio.tools.commons.invoice;

public class Totals {
	/**
	 * Prepaid and rounding amounts start at BigDec.ZERO, so an invoice without either reads as
	 * zero; every other amount starts as null until set. Passing null to a setter replaces the
	 * zero, and the getter then returns null.
	 */
	protected BigDec prepaidAmount = BigDec.ZERO;
	protected BigDec roundingAmount = BigDec.ZERO;
	// Rechnungspositionen (Summe aller Positionen)
	protected BigDec itemsNetAmount;
	// Summe der Nebenkosten
	protected BigDec chargesNetAmount;
	// Summe der Rabatte
	protected BigDec allowancesNetAmount;
	// Nettobetrag (Summe aller Positionen ohne Steuersatz)
	// = itemsNetAmount + chargesNetAmount - allowancesNetAmount
	protected BigDec netAmount;
	// Umsatzsteuer
	protected BigDec taxAmount;
	// Bruttobetrag
	protected BigDec grossAmount;
	// Forderung
	protected BigDec dueAmount;
	
	
	public BigDec getPrepaidAmount() {
		return this.prepaidAmount;
	}

	/**
	 * Stores the argument itself without rounding or range checks, so negative and null amounts
	 * are accepted.
	 */
	public void setPrepaidAmount(BigDec prepaidAmount) {
		this.prepaidAmount = prepaidAmount;
	}
	
	/**
	 * Null is assigned directly rather than through setPrepaidAmount(BigDec), so a subclass
	 * override of that setter only ever sees non-null values. Non-null input passes through
	 * doubleValue(). A Number with more digits than a double can hold, such as a long above 2^53,
	 * is therefore rounded before it reaches BigDec.
	 */
	public void setPrepaidAmount(Number prepaidAmount) {
		if(prepaidAmount==null) {
			this.prepaidAmount = null;
		}
		else {
			setPrepaidAmount(new BigDec(prepaidAmount.doubleValue()));
		}
	}
	
	/**
	 * Java picks this overload for primitive arguments: setPrepaidAmount(5) widens the int to 5.0
	 * here rather than boxing it into the Number overload.
	 */
	public void setPrepaidAmount(double prepaidAmount) {
		setPrepaidAmount(new BigDec(prepaidAmount));
	}
	
	public BigDec getRoundingAmount() {
		return this.roundingAmount;
	}

	public void setRoundingAmount(BigDec roundingAmount) {
		this.roundingAmount = roundingAmount;
	}
	
	/**
	 * Same conversion as setPrepaidAmount(Number): null is stored directly, and anything else goes
	 * through doubleValue() and the BigDec setter.
	 */
	public void setRoundingAmount(Number roundingAmount) {
		if(roundingAmount==null) {
			this.roundingAmount = null;
		}
		else {
			setRoundingAmount(new BigDec(roundingAmount.doubleValue()));
		}
	}
	
	public void setRoundingAmount(double roundingAmount) {
		setRoundingAmount(new BigDec(roundingAmount));
	}
	
	public BigDec getItemsNetAmount() {
		return this.itemsNetAmount;
	}

	public void setItemsNetAmount(BigDec itemsNetAmount) {
		this.itemsNetAmount = itemsNetAmount;
	}
	
	public void setItemsNetAmount(Number itemsNetAmount) {
		if(itemsNetAmount==null) {
			this.itemsNetAmount = null;
		}
		else {
			setItemsNetAmount(new BigDec(itemsNetAmount.doubleValue()));
		}
	}
	
	public void setItemsNetAmount(double itemsNetAmount) {
		setItemsNetAmount(new BigDec(itemsNetAmount));
	}
	
	public BigDec getChargesNetAmount() {
		return this.chargesNetAmount;
	}

	public void setChargesNetAmount(BigDec chargesNetAmount) {
		this.chargesNetAmount = chargesNetAmount;
	}
	
	public void setChargesNetAmount(Number chargesNetAmount) {
		if(chargesNetAmount==null) {
			this.chargesNetAmount = null;
		}
		else {
			setChargesNetAmount(new BigDec(chargesNetAmount.doubleValue()));
		}
	}
	
	public void setChargesNetAmount(double chargesNetAmount) {
		setChargesNetAmount(new BigDec(chargesNetAmount));
	}
	
	public BigDec getAllowancesNetAmount() {
		return this.allowancesNetAmount;
	}

	public void setAllowancesNetAmount(BigDec allowancesNetAmount) {
		this.allowancesNetAmount = allowancesNetAmount;
	}
	
	public void setAllowancesNetAmount(Number allowancesNetAmount) {
		if(allowancesNetAmount==null) {
			this.allowancesNetAmount = null;
		}
		else {
			setAllowancesNetAmount(new BigDec(allowancesNetAmount.doubleValue()));
		}
	}
	
	public void setAllowancesNetAmount(double allowancesNetAmount) {
		setAllowancesNetAmount(new BigDec(allowancesNetAmount));
	}	
	
	public BigDec getNetAmount() {
		return this.netAmount;
	}

	/**
	 * Nothing here derives this from the items, charges and allowances, so a caller that changes
	 * one of those must set it again.
	 */
	public void setNetAmount(BigDec netAmount) {
		this.netAmount = netAmount;
	}
	
	public void setNetAmount(Number netAmount) {
		if(netAmount==null) {
			this.netAmount = null;
		}
		else {
			setNetAmount(new BigDec(netAmount.doubleValue()));
		}
	}
	
	public void setNetAmount(double netAmount) {
		setNetAmount(new BigDec(netAmount));
	}
	
	public BigDec getTaxAmount() {
		return this.taxAmount;
	}

	public void setTaxAmount(BigDec taxAmount) {
		this.taxAmount = taxAmount;
	}
	
	public void setTaxAmount(Number taxAmount) {
		if(taxAmount==null) {
			this.taxAmount = null;
		}
		else {
			setTaxAmount(new BigDec(taxAmount.doubleValue()));
		}
	}
	
	public void setTaxAmount(double taxAmount) {
		setTaxAmount(new BigDec(taxAmount));
	}
	
	public BigDec getGrossAmount() {
		return this.grossAmount;
	}

	public void setGrossAmount(BigDec grossAmount) {
		this.grossAmount = grossAmount;
	}
	
	public void setGrossAmount(Number grossAmount) {
		if(grossAmount==null) {
			this.grossAmount = null;
		}
		else {
			setGrossAmount(new BigDec(grossAmount.doubleValue()));
		}
	}
	
	public void setGrossAmount(double grossAmount) {
		setGrossAmount(new BigDec(grossAmount));
	}
	
	public BigDec getDueAmount() {
		return this.dueAmount;
	}

	/**
	 * Stored as given, not computed from grossAmount, prepaidAmount or roundingAmount.
	 */
	public void setDueAmount(BigDec dueAmount) {
		this.dueAmount = dueAmount;
	}
	
	public void setDueAmount(Number dueAmount) {
		if(dueAmount==null) {
			this.dueAmount = null;
		}
		else {
			setDueAmount(new BigDec(dueAmount.doubleValue()));
		}
	}
	
	public void setDueAmount(double dueAmount) {
		setDueAmount(new BigDec(dueAmount));
	}
}
