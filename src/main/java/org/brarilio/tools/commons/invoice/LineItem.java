/*
 * Holds one invoice line: its product, quantity and price figures, and its lists of notes,
 * references, classifications, allowances and charges. The list fields start empty, and their add
 * methods ignore null. Their array getters return a new array on each call, so callers cannot
 * change the lists through them. calculateAmounts fills every amount still null from quantity,
 * price, allowances and charges, keeping values already set.
 * calcAndSetPriceFromChargePriceOrNetAmount works the other way and derives the unit price from a
 * given net amount or charge price.
 */
package org.brarilio.tools.commons.invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class LineItem {

    protected String lineId;
    protected Product product;
    protected String orderItemId;
    protected String buyerAccountingId;
    protected Date billingPeriodStart;
    protected Date billingPeriodEnd;
    protected ArrayList<String> notes = new ArrayList<>();
    /**
     * Both lists hold ReferencedDocument but are kept apart; addReferencedObject and
     * addReferencedDocument each fill one.
     */
    protected ArrayList<ReferencedDocument> referencedObjects = new ArrayList<>();
    protected ArrayList<ReferencedDocument> referencedDocuments = new ArrayList<>();
    protected ArrayList<Allowance> allowances = new ArrayList<>();
    protected ArrayList<Charge> charges = new ArrayList<>();
    protected ArrayList<ItemClassification> classifications = new ArrayList<>();
    protected String quantityUnitSymbol;
    /**
     * Added to the tax amount in calculateAmounts, but only when that method computes taxAmount
     * itself.
     */
    protected BigDec taxRoundingAmount;
    protected Properties properties = new Properties();
    protected BigDec quantity;
    /**
     * Price is per basisQuantity units, so totalPrice = quantity * price / basisQuantity; both
     * calculation methods default a null basisQuantity to 1.
     */
    protected BigDec basisQuantity;
    protected BigDec price;
    protected BigDec chargePrice;
    protected BigDec netPrice;
    protected BigDec totalPrice;
    protected BigDec netAmount;
    protected BigDec taxAmount;
    protected BigDec grossAmount;
    protected BigDec allowancesTotal;
    protected BigDec chargesTotal;

    public LineItem() {
    }

    public LineItem(Product product, BigDec price, BigDec quantity) {
        this.price = price;
        this.quantity = quantity;
        this.product = product;
    }

    public LineItem(Product product, double price, double quantity) {
        this(product, new BigDec(price), new BigDec(quantity));
    }

    public String getLineId() {
        return lineId;
    }

    /**
     * A blank id (empty or whitespace only, as String.isBlank tests) counts as missing, like null.
     */
    public String getLineId(String defaultValue) {
        return (lineId == null || lineId.isBlank()) ? defaultValue : lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void clearNotes() {
        this.notes.clear();
    }

    public String[] getNotes() {
        return notes.toArray(new String[0]);
    }

    public boolean hasNotes() {
        return notes.size() > 0;
    }

    /**
     * Null and empty notes are dropped; a note of only spaces is kept.
     */
    public void addNote(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        this.notes.add(text);
    }

    public void addReferencedObject(ReferencedDocument doc) {
        if (doc == null) {
            return;
        }
        referencedObjects.add(doc);
    }

    public ReferencedDocument[] getReferencedObjects() {
        return this.referencedObjects.toArray(new ReferencedDocument[0]);
    }

    public boolean hasReferencedObjects() {
        return this.referencedObjects.size() > 0;
    }

    public void addReferencedDocument(ReferencedDocument doc) {
        if (doc == null) {
            return;
        }
        referencedDocuments.add(doc);
    }

    public ReferencedDocument[] getReferencedDocuments() {
        return this.referencedDocuments.toArray(new ReferencedDocument[0]);
    }

    public boolean hasReferencedDocuments() {
        return this.referencedDocuments.size() > 0;
    }

    public void clearClassifications() {
        classifications.clear();
    }

    public ItemClassification[] getClassifications() {
        return classifications.toArray(new ItemClassification[0]);
    }

    public boolean hasClassifications() {
        return classifications.size() > 0;
    }

    public void addClassification(ItemClassification classification) {
        if (classification == null) {
            return;
        }
        classifications.add(classification);
    }

    /**
     * Sets both ends at once; hasBillingPeriod is true only when neither end is null.
     */
    public void setBillingPeriod(Date from, Date to) {
        billingPeriodStart = from;
        billingPeriodEnd = to;
    }

    public Date getBillingPeriodStart() {
        return billingPeriodStart;
    }

    public void setBillingPeriodStart(Date from) {
        billingPeriodStart = from;
    }

    public Date getBillingPeriodEnd() {
        return billingPeriodEnd;
    }

    public void setBillingPeriodEnd(Date to) {
        billingPeriodEnd = to;
    }

    /**
     * @return true if set up with getBillingPeriodStart AND getBillingPeriodEnd
     */
    public boolean hasBillingPeriod() {
        return billingPeriodStart != null && billingPeriodEnd != null;
    }

    public void setOrderItemId(String orderItemId) {
        // An empty id is stored as null, so getOrderItemId never returns "".
        if (orderItemId != null && orderItemId.isEmpty()) {
            orderItemId = null;
        }
        this.orderItemId = orderItemId;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    /**
     * The identification of the position and optionally its details, assigned
     * by the buyer's accounting department.
     */
    public String getBuyerAccountingId() {
        return buyerAccountingId;
    }

    /**
     * The identification of the position and optionally its details, assigned
     * by the buyer's accounting department.
     */
    public void setBuyerAccountingId(String buyerAccountingId) {
        this.buyerAccountingId = buyerAccountingId;
    }

    /**
     * Returns the live Properties object, so changes made by the caller show up here.
     */
    public Properties getProperties() {
        return this.properties;
    }

    public void addProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Removes every property, not a single one.
     */
    public void clearProperty() {
        this.properties.clear();
    }

    public Charge[] getCharges() {
        if (charges.isEmpty()) {
            return new Charge[0];
        }
        return charges.toArray(new Charge[0]);
    }

    /**
     * Replaces the whole list. A null array leaves it empty, and null entries are skipped.
     */
    public void setCharges(Charge[] charges) {
        this.charges.clear();
        this.addCharges(charges);
    }

    public void addCharges(Charge[] charges) {
        if (charges == null) {
            return;
        }
        for (Charge charge : charges) {
            addCharge(charge);
        }
    }

    public void addCharge(Charge charge) {
        if (charge == null) {
            return;
        }
        charges.add(charge);
    }

    public boolean hasCharges() {
        return charges != null && charges.size() > 0;
    }

    public Allowance[] getAllowances() {
        if (allowances.isEmpty()) {
            return new Allowance[0];
        }
        return allowances.toArray(new Allowance[0]);
    }

    /**
     * Same rules as setCharges.
     */
    public void setAllowances(Allowance[] allowances) {
        this.allowances.clear();
        this.addAllowances(allowances);
    }

    public void addAllowances(Allowance[] allowances) {
        if (allowances == null) {
            return;
        }
        for (Allowance allowance : allowances) {
            addAllowance(allowance);
        }
    }

    public void addAllowance(Allowance allowance) {
        if (allowance == null) {
            return;
        }
        allowances.add(allowance);
    }

    public boolean hasAllowances() {
        return allowances != null && allowances.size() > 0;
    }

    public boolean hasAllowancesOrCharges() {
        return hasAllowances() || hasCharges();
    }

    /**
     * Allowances come first, then charges, each in insertion order.
     */
    public AllowanceCharge[] getAllowancesAndCharges() {
        ArrayList<AllowanceCharge> list = new ArrayList<>();
        list.addAll(allowances);
        list.addAll(charges);
        return list.toArray(new AllowanceCharge[0]);
    }

    /**
     * Note: the price is mostly equal to the net price,
     * e.g. if no allowances or charges are present.  
     */
    public BigDec getPrice() {
        return price;
    }

    /**
     * Note: the price is mostly equal to the net price,
     * e.g. if no allowances or charges are present.  
     */
    public void setPrice(BigDec price) {
        this.price = price;
    }

    /**
     * Note: the price is mostly equal to the net price,
     * e.g. if no allowances or charges are present.  
     */
    public void setPrice(double price) {
        setPrice(new BigDec(price));
    }

    /**
     * Price per item with charges included and any discounts, rebates or
     * reductions subtracted.<br/>
     * Note: chargePrice = (netAmount * basisQuantity) / quantity;
     *
     * @return null if not set
     */
    public BigDec getChargePrice() {
        return chargePrice;
    }

    /**
     * Price per item with charges included and any discounts, rebates or
     * reductions subtracted.<br/>
     * Note: chargePrice = (netAmount * basisQuantity) / quantity;
     */
    public void setChargePrice(BigDec chargePrice) {
        this.chargePrice = chargePrice;
    }

    /**
     * Price per item with charges included and any discounts, rebates or
     * reductions subtracted.<br/>
     * Note: chargePrice = (netAmount * basisQuantity) / quantity;
     */
    public void setChargePrice(double chargePrice) {
        setChargePrice(new BigDec(chargePrice));
    }

    public String getQuantityUnitSymbol() {
        return quantityUnitSymbol;
    }

    public void setQuantityUnitSymbol(String quantityUnitSymbol) {
        this.quantityUnitSymbol = quantityUnitSymbol;
    }

    public BigDec getQuantity() {
        return quantity;
    }

    /**
     * Returns the quantity
     *
     * @param defaultValue to return if quantity is null
     * @return quantity or defaultValue if quantity is null
     */
    public BigDec getQuantity(BigDec defaultValue) {
        return (quantity == null) ? defaultValue : quantity;
    }

    public void setQuantity(BigDec quantity) {
        this.quantity = quantity;
    }

    public void setQuantity(double quantity) {
        setQuantity(new BigDec(quantity));
    }

    public void setBasisQuantity(BigDec basisQuantity) {
        this.basisQuantity = basisQuantity;
    }

    public void setBasisQuantity(double basisQuantity) {
        this.basisQuantity = new BigDec(basisQuantity);
    }

    public BigDec getBasisQuantity() {
        return basisQuantity;
    }

    public BigDec getTaxRoundingAmount() {
        return taxRoundingAmount;
    }

    public void setTaxRoundingAmount(BigDec taxRoundingAmount) {
        this.taxRoundingAmount = taxRoundingAmount;
    }

    /**
     * Total price after any charges and discounts have been applied
     */
    public BigDec getNetAmount() {
        return netAmount;
    }

    /**
     * Total price after any charges and discounts have been applied
     */
    public void setNetAmount(BigDec netAmount) {
        this.netAmount = netAmount;
    }

    /**
     * Price per item after any charges and discounts have been applied
     */
    public BigDec getNetPrice() {
        return netPrice;
    }

    /**
     * Price per item after any charges and discounts have been applied
     */
    public void setNetPrice(BigDec netPrice) {
        this.netPrice = netPrice;
    }

    public BigDec getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDec totalPrice) {
        this.totalPrice = totalPrice;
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
    
    public BigDec getAllowancesTotal() {
        return allowancesTotal;
    }
    
    public void setAllowancesTotal(BigDec allowancesTotal) {
        this.allowancesTotal = allowancesTotal;
    }

    public BigDec getChargesTotal() {
        return chargesTotal;
    }
    
    public void setChargesTotal(BigDec chargesTotal) {
        this.chargesTotal = chargesTotal;
    }

    /**
     * Calculate the item unit price based on given netAmount and chargePrice
     */
    public void calcAndSetPriceFromChargePriceOrNetAmount() {
        // A missing basisQuantity becomes 1 and stays stored, as in calculateAmounts.
        if (basisQuantity == null) {
            basisQuantity = BigDec.ONE;
        }
        // A netAmount already set wins over chargePrice. When it is null, chargePrice and quantity
        // must both be set. Example: chargePrice 12.50, quantity 4, basis 1 gives netAmount 50,
        // which is stored in the field.
        if (netAmount == null) {
            // calculate it from chargePrice
            netAmount = chargePrice.multiply(quantity).divide(basisQuantity);
        }

        // The net amounts of the allowances and charges are read as they stand, so they must
        // already be known.
        BigDec totalAllowance = BigDec.ZERO;
        for (Allowance allowance : allowances) {
            totalAllowance = totalAllowance.plus(allowance.getNetAmount());
        }
        BigDec totalCharge = BigDec.ZERO;
        for (Charge charge : charges) {
            totalCharge = totalCharge.plus(charge.getNetAmount());
        }
        // With zero quantity no unit price can be divided out. chargePrice is taken as is only
        // when allowances and charges both sum to zero; otherwise the method throws. Quantity must
        // not be null here.
        if (quantity.isZero()) {
            if (totalAllowance.isZero() && totalCharge.isZero() && chargePrice != null) {
                price = chargePrice;
            } else {
                throw new RuntimeException("Can not calc unit price, quantity is zero");
            }
        } else {
            // Reverses netAmount = totalPrice - allowances + charges. Example: netAmount 90,
            // allowances 10, charges 0, quantity 2, basis 1 gives a total of 100 and a price of 50
            // per unit.
            BigDec total = netAmount.plus(totalAllowance).minus(totalCharge);
            price = total.divide(quantity).multiply(basisQuantity);
        }
    }

    /**
     * Calculate all missing amounts
     */
    public void calculateAmounts() {

        // Only fields that are still null get computed. A value set earlier, e.g. netAmount, is
        // kept even if it disagrees with the other figures, and taxAmount and grossAmount are then
        // built on it.
        if (quantity == null) {
            quantity = BigDec.ZERO;
        }
        if (basisQuantity == null) {
            basisQuantity = BigDec.ONE;
        }

        // Checked after the default is applied, because basisQuantity is used as a divisor below.
        if (basisQuantity.isZero()) {
            throw new RuntimeException("Item basisQuantity can not be zero");
        }

        if (price == null) {
            price = BigDec.ZERO;
        }
        // Example: quantity 3, price 2.50, basis 1 gives 7.50. With a price of 40 per basis of
        // 100, quantity 250 gives 100.
        if (totalPrice == null) {
            totalPrice = quantity.multiply(price).divide(basisQuantity).roundAmount();
        }

        // Allowances and charges without a tax rate take both the product's rate and its tax code.
        // This runs before their own calculateAmounts calls below.
        for (AllowanceCharge allch : getAllowancesAndCharges()) {
            if (product != null && allch.getTaxRate() == null) {
                allch.setTaxRate(product.getTaxRate());
                allch.setTaxCode(product.getTaxCode());
            }
        }

        // Each allowance and charge works out its own amounts with totalPrice as the base.
        for (Allowance allowance : allowances) {
            allowance.calculateAmounts(totalPrice);
        }
        for (Charge charge : charges) {
            charge.calculateAmounts(totalPrice);
        }

        // A preset total is kept; otherwise the rounded sum of the net amounts is used.
        if (allowancesTotal == null) {
            allowancesTotal = BigDec.ZERO;
            for (Allowance allowance : allowances) {
                allowancesTotal = allowancesTotal.plus(allowance.getNetAmount());
            }
            allowancesTotal = allowancesTotal.roundAmount();
        }

        if (chargesTotal == null) {
            chargesTotal = BigDec.ZERO;
            for (Charge charge : charges) {
                chargesTotal = chargesTotal.add(charge.getNetAmount());
            }
            chargesTotal = chargesTotal.roundAmount();
        }

        // Example: totalPrice 7.50, allowancesTotal 0.75 and chargesTotal 1.00 give netAmount
        // 7.75.
        if (netAmount == null) {
            netAmount = totalPrice.
                    subtract(allowancesTotal).
                    add(chargesTotal).
                    roundAmount();
        }

        // Tax is taken from netAmount with the product's tax rate and rounded. If
        // taxRoundingAmount is set, it is added and the sum rounded again.
        if (taxAmount == null) {
            // Without a product the tax is zero, as for its allowances and charges above.
            taxAmount = product == null ? BigDec.ZERO : netAmount.
                    percentVal(product.getTaxRate()).
                    roundAmount();
            if (taxRoundingAmount != null) {
                taxAmount = taxAmount.plus(taxRoundingAmount).roundAmount();
            }
        }

        // Built from the possibly preset netAmount and taxAmount.
        if (grossAmount == null) {
            grossAmount = netAmount.plus(taxAmount).roundAmount();
        }

        // Unit price after allowances and charges. It equals price when quantity is zero or both
        // totals are zero; otherwise netAmount is spread back over quantity, e.g. 7.75 * 1 / 3 for
        // quantity 3.
        if (netPrice == null) {
            if (quantity.isZero() || (allowancesTotal.isZero() && chargesTotal.isZero())) {
                netPrice = price;
            } else {
                netPrice = netAmount.multiply(basisQuantity).divide(quantity);
            }
        }
    }
}
