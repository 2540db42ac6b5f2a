/*
 * Collects the payment data of an invoice: free-text terms, a reference, optional discount terms
 * and an ordered list of payment methods. The assign methods write a value into the methods
 * already in the list, so they must run after the methods are added; methods added later do not
 * receive the value.
 */
package org.brarilio.tools.commons.invoice;

import java.util.ArrayList;

public class Payment {
	// Free text describing general payment terms
	private String terms;
	// Payment reference
	private String reference;
	private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
	private PaymentDiscountTerms discountTerms;

	public String getTerms() {
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public PaymentDiscountTerms getDiscountTerms() {
		return discountTerms;
	}

	public void setDiscountTerms(PaymentDiscountTerms discountTerms) {
		this.discountTerms = discountTerms;
	}

	public void addPaymentMethod(PaymentMethod paymentMethod) {
		if (paymentMethod == null) {
			return;
		}
		paymentMethods.add(paymentMethod);
	}

	/**
	 * Skips a null array and null entries, so the list never holds null and the assign loops can
	 * call methods on every element.
	 */
	public void addPaymentMethods(PaymentMethod[] paymentMethods) {
		if (paymentMethods == null) return;
		for (PaymentMethod pm : paymentMethods) {
			if (pm != null) {
				addPaymentMethod(pm);
			}
		}
	}

	public boolean hasMethods() {
		return paymentMethods.size() > 0;
	}

	/**
	 * Returns a new array on each call, so reordering or replacing its entries leaves the list
	 * unchanged, though the PaymentMethod objects are the same ones.
	 */
	public PaymentMethod[] getPaymentMethods() {
		return paymentMethods.toArray(new PaymentMethod[0]);
	}

	public void clearPaymentMethods() {
		paymentMethods.clear();
	}

	/**
	 * Only methods with type code "59", which PaymentMethod reports as direct debit, receive the
	 * mandate; the others keep their current value.
	 */
	public void assignDirectDebitMandate(String mandate) {
		for (PaymentMethod pm : paymentMethods) {
			if ("59".equals(pm.getTypeCode())) {
				pm.setDirectDebitMandate(mandate);
			}
		}
	}

	/**
	 * Unlike the mandate, the creditor id goes to every method regardless of type code.
	 */
	public void assignCreditorId(String creditorId) {
		for (PaymentMethod pm : paymentMethods) {
			pm.setCreditorId(creditorId);
		}
	}
}
