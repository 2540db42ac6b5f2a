/*
 * Computes every amount of one invoice line once, in the constructor: total price, summed
 * allowances and charges, net amount, tax with an optional rounding adjustment, gross amount and
 * net price. Each step takes the rounded result of the step before it. Getters return the stored
 * results, and each setter overwrites a single field without recomputing anything that depends on
 * it.
 */
package org.brarilio.tools.commons.zugferd;

/**
 * Calculates totals for one invoice line item.
 * Line items are calculated based on basic prices, quantity, allowances and charges.
 */
public class LineCalc {
    private BigDec price;
    private BigDec totalPrice;
    private BigDec netPrice;

    private BigDec totalAllowance = BigDec.V0;
    private BigDec totalCharge = BigDec.V0;
    private BigDec netAmount;

    private BigDec taxAmount;
    private BigDec grossAmount;


    public LineCalc(
            LineItem lineItem
    ) {
        // Quantity is required, and the basis quantity defaults to 1 when unset. A zero basis is
        // rejected because it is the divisor of the total price.
        BigDec lineQuantity = lineItem.getQuantity();
        if (lineQuantity == null) {
            throw new RuntimeException("Item quantity not specified");
        }
        BigDec lineBasisQuantity = lineItem.getBasisQuantity(BigDec.V1);
        if (lineBasisQuantity.isZero()) {
            throw new RuntimeException("Item basisQuantity can not be zero");
        }
        this.price = lineItem.getPrice();
        // Example: quantity 250, price 20.00 and basis 100 give 250 × 20.00 / 100 = 50.00 before
        // rounding.
        this.totalPrice = lineQuantity.multiply(price).divide(lineBasisQuantity).roundAmount();


        // Each allowance gets the rounded total price as its base. The sum is rounded once after
        // the loop, not per term.
        if (lineItem.hasAllowances()) {
            for (Allowance a : lineItem.getAllowances()) {
                this.totalAllowance = this.totalAllowance.plus(a.getNetAmount(totalPrice));
            }
        }
        this.totalAllowance = this.totalAllowance.roundAmount();

        // Charges follow the same rule as allowances and also use the total price as their base,
        // not the price after allowances.
        if (lineItem.hasCharges()) {
            for (Charge c : lineItem.getCharges()) {
                this.totalCharge = this.totalCharge.add(c.getNetAmount(totalPrice));
            }
        }
        this.totalCharge = this.totalCharge.roundAmount();

        this.netAmount = totalPrice.subtract(totalAllowance).add(totalCharge).roundAmount();
        this.taxAmount = netAmount.percentVal(lineItem.getProduct().getTaxRate()).roundAmount();

        BigDec taxRoundingAmount = lineItem.getTaxRoundingAmount();
        // An optional rounding amount from the line item is added to the computed tax before gross
        // is formed, so it also reaches the gross amount.
        if (taxRoundingAmount != null) {
            this.taxAmount = this.taxAmount.plus(taxRoundingAmount).roundAmount();
        }

        this.grossAmount = netAmount.plus(taxAmount).roundAmount();

        // net price differs from the price only if allowances or charges apply
        if (lineQuantity.isZero() || (totalAllowance.isZero() && totalCharge.isZero())) {
            // A zero quantity always lands here, which keeps the division by quantity below from
            // dividing by zero.
            this.netPrice = this.price;
        } else {
            // Net price is per basis quantity, like the price, and is not rounded here.
            // Example: net 47.00 over quantity 2 with basis 1 gives 23.50.
            this.netPrice = netAmount.multiply(lineBasisQuantity).divide(lineItem.getQuantity());
        }
    }


    // Properties

    public BigDec getPrice() {
        return price;
    }

    public void setPrice(BigDec price) {
        this.price = price;
    }

    public BigDec getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDec totalPrice) {
        this.totalPrice = totalPrice;
    }

    public BigDec getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(BigDec netPrice) {
        this.netPrice = netPrice;
    }

    public BigDec getTotalAllowance() {
        return totalAllowance;
    }

    public void setTotalAllowance(BigDec totalAllowance) {
        this.totalAllowance = totalAllowance;
    }

    public BigDec getTotalCharge() {
        return totalCharge;
    }

    public void setTotalCharge(BigDec totalCharge) {
        this.totalCharge = totalCharge;
    }

    public BigDec getNetAmount() {
        return netAmount;
    }

    /**
     * Stores the value only; taxAmount and grossAmount keep the values computed from the old net
     * amount.
     */
    public void setNetAmount(BigDec netAmount) {
        this.netAmount = netAmount;
    }

    public BigDec getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDec taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDec getGrossAmount() {
        return grossAmount;
    }

    public void setGrossAmount(BigDec grossAmount) {
        this.grossAmount = grossAmount;
    }
}
