/*
 * Collects an invoice's payment terms text, payment reference, optional discount terms and a list
 * of payment methods. Methods are added one at a time or from an array, and nulls are skipped
 * either way. The two assign methods write a value into methods already in the list, so they take
 * effect only for methods added before they are called.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;

/**
 * Payment information
 */

public class Payment {
    private String terms;
    private String reference;
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();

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
        if (paymentMethod != null) {
            paymentMethods.add(paymentMethod);
        }
    }

    public void addPaymentMethods(PaymentMethod[] paymentMethods) {
        if (paymentMethods != null) {
            for (PaymentMethod pm : paymentMethods) {
                if (pm != null) {
                    addPaymentMethod(pm);
                }
            }
        }
    }

    public boolean hasMethods() {
        return paymentMethods.size() > 0;
    }

    public PaymentMethod[] getPaymentMethods() {
        return paymentMethods.toArray(new PaymentMethod[0]);
    }

    public void clearPaymentMethods() {
        paymentMethods.clear();
    }

    public void assignDirectDebitMandate(String mandate) {
        for (PaymentMethod pm : paymentMethods) {
            // Only methods whose type code equals "59" get the mandate; a null type code just
            // fails the match, because the literal is on the left.
            if ("59".equals(pm.getTypeCode())) {
                pm.setDirectDebitMandate(mandate);
            }
        }
    }

    /**
     * Writes to every method currently listed, overwriting any creditor id a method already had.
     */
    public void assignCreditorId(String creditorId) {
        for (PaymentMethod pm : paymentMethods) {
            pm.setCreditorId(creditorId);
        }
    }
}
