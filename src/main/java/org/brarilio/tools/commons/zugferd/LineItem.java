/*
 * Holds the data of one invoice line: product, price, quantity and an optional basis quantity,
 * plus lists of allowances, charges, notes and referenced documents, an order item ID, a billing
 * period, a unit symbol and a tax rounding amount. LineCalc reads the quantity, basis quantity,
 * price, the product's tax rate, the allowances, the charges and the rounding amount to compute
 * the line totals. The list getters copy into new arrays, so callers can't change the stored lists
 * through them, and the add methods skip null entries.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.ArrayList;
import java.util.Date;

/**
 * One line item
 */
public class LineItem {

    /**
     * Product definition
     */
    protected Product product;

    /**
     * Item price
     */
    protected BigDec price;

    /**
     * Item quantity
     */
    protected BigDec quantity;

    /**
     * Basis quantity, defines unit for price
     * Example:
     * price 20.00 for 100 KG -> basisQuantity = 100, price = 20.00
     * price 20.00 for 1 M -> basisQuantity = 1, price = 20.00
     * Default is 1
     * <p>
     * Amount is calculated as (quantity * price / basisQuantity)
     */
    protected BigDec basisQuantity;

    /**
     * Order item ID
     */
    protected String orderItemId;

    /**
     * Billing period start
     */
    protected Date billingPeriodStart;

    /**
     * Billing period end
     */
    protected Date billingPeriodEnd;

    /**
     * The lists start empty, so their getters return empty arrays rather than null when nothing
     * was added.
     */
    protected ArrayList<String> notes = new ArrayList<>();
    protected ArrayList<ReferencedDocument> referencedObjects = new ArrayList<>();
    protected ArrayList<ReferencedDocument> referencedDocuments = new ArrayList<>();

    /**
     * Duplicates are kept: adding the same allowance or charge twice makes LineCalc count it
     * twice.
     */
    protected ArrayList<Allowance> allowances = new ArrayList<>();
    protected ArrayList<Charge> charges = new ArrayList<>();

    /**
     * Symbol or suffix for quantity unit.
     * (optional)
     */
    protected String quantityUnitSymbol;

    /**
     * Amount added to the calculated tax amount for rounding
     */
    protected BigDec taxRoundingAmount;

    /**
     * Leaves every scalar field null. The quantity must be set before the line is passed to
     * LineCalc, which throws when it is missing.
     */
    public LineItem() {
    }

    public LineItem(
            Product product,
            BigDec price,
            BigDec quantity
    ) {
        this.price = price;
        this.quantity = quantity;
        this.product = product;
    }

    public LineItem(
            Product product,
            double price,
            double quantity
    ) {
        this(product, new BigDec(price), new BigDec(quantity));
    }


    // Properties

    public BigDec getPrice() {
        return price;
    }

    public void setPrice(BigDec price) {
        this.price = price;
    }

    public void setPrice(double price) {
        setPrice(new BigDec(price));
    }

    public BigDec getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDec quantity) {
        this.quantity = quantity;
    }

    public void setQuantity(double quantity) {
        setQuantity(new BigDec(quantity));
    }

    /**
     * Returns the given default while no basis quantity is set. LineCalc passes 1, so an unset
     * basis means the price is per single unit.
     */
    public BigDec getBasisQuantity(BigDec defaultValue) {
        return basisQuantity == null ? defaultValue : basisQuantity;
    }

    public void setBasisQuantity(BigDec basisQuantity) {
        this.basisQuantity = basisQuantity;
    }

    public void setBasisQuantity(double basisQuantity) {
        this.basisQuantity = new BigDec(basisQuantity);
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Charge[] getCharges() {
        if (charges.isEmpty()) {
            return new Charge[0];
        } else {
            return charges.toArray(new Charge[0]);
        }
    }

    /**
     * Replaces the whole list: it is cleared first, and a null array leaves it empty.
     */
    public void setCharges(Charge[] charges) {
        this.charges.clear();
        addCharges(charges);
    }

    public void addCharges(Charge[] charges) {
        if (charges == null) return;
        for (Charge charge : charges) {
            addCharge(charge);
        }
    }

    public void addCharge(Charge charge) {
        // Null charges are skipped instead of being stored.
        if (charge == null) return;

        charges.add(charge);
    }

    public boolean hasCharges() {
        return charges != null && charges.size() > 0;
    }

    public Allowance[] getAllowances() {
        if (allowances.isEmpty()) {
            return new Allowance[0];
        } else {
            return allowances.toArray(new Allowance[0]);
        }
    }

    /**
     * Works like setCharges: it clears first, a null array leaves no allowances, and null entries
     * are dropped.
     */
    public void setAllowances(Allowance[] allowances) {
        this.allowances.clear();
        addAllowances(allowances);
    }

    public void addAllowances(Allowance[] allowances) {
        if (allowances == null) return;
        for (Allowance allowance : allowances) {
            addAllowance(allowance);
        }
    }

    public void addAllowance(Allowance allowance) {
        if (allowance == null) return;

        allowances.add(allowance);
    }

    public boolean hasAllowances() {
        return allowances != null && allowances.size() > 0;
    }

    public boolean hasAllowancesOrCharges() {
        return hasAllowances() || hasCharges();
    }

    public void clearNotes() {
        notes.clear();
    }

    public String[] getNotes() {
        return notes.toArray(new String[0]);
    }

    public boolean hasNotes() {
        return notes.size() > 0;
    }

    /**
     * Null and empty texts are ignored, but a blank text such as a single space is still stored.
     */
    public void addNote(String text) {
        if (text == null || text.isEmpty()) return;
        this.notes.add(text);
    }

    /**
     * Referenced objects and referenced documents are kept in two separate lists, and each add
     * method fills only its own list.
     */
    public void addReferencedObject(ReferencedDocument document) {
        if (document == null) return;
        referencedObjects.add(document);
    }

    public ReferencedDocument[] getReferencedObjects() {
        return referencedObjects.toArray(new ReferencedDocument[0]);
    }

    public boolean hasReferencedObjects() {
        return referencedObjects.size() > 0;
    }

    public void addReferencedDocument(ReferencedDocument document) {
        if (document == null) return;
        referencedDocuments.add(document);
    }

    public ReferencedDocument[] getReferencedDocuments() {
        return referencedDocuments.toArray(new ReferencedDocument[0]);
    }

    public boolean hasReferencedDocuments() {
        return referencedDocuments.size() > 0;
    }

    /**
     * Sets both ends together; hasBillingPeriod is true only when neither end is null.
     */
    public void setBillingPeriod(Date from, Date to) {
        this.billingPeriodStart = from;
        this.billingPeriodEnd = to;
    }

    public Date getBillingPeriodStart() {
        return billingPeriodStart;
    }

    public void setBillingPeriodStart(Date billingPeriodStart) {
        this.billingPeriodStart = billingPeriodStart;
    }

    public Date getBillingPeriodEnd() {
        return billingPeriodEnd;
    }

    public void setBillingPeriodEnd(Date billingPeriodEnd) {
        this.billingPeriodEnd = billingPeriodEnd;
    }

    public boolean hasBillingPeriod() {
        return billingPeriodStart != null && billingPeriodEnd != null;
    }

    public void setOrderItemId(String orderItemId) {
        // An empty ID is stored as null, so it reads back as null rather than as an empty string.
        if (orderItemId != null && orderItemId.isEmpty()) orderItemId = null;
        this.orderItemId = orderItemId;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    /**
     * Returns the raw field, which is null when unset. Use the overload with a default to get the
     * value LineCalc would use.
     */
    public BigDec getBasisQuantity() {
        return basisQuantity;
    }

    public String getQuantityUnitSymbol() {
        return quantityUnitSymbol;
    }

    public void setQuantityUnitSymbol(String quantityUnitSymbol) {
        this.quantityUnitSymbol = quantityUnitSymbol;
    }

    /**
     * Null means no adjustment. LineCalc adds a non-null value to the computed tax amount and then
     * rounds it.
     */
    public BigDec getTaxRoundingAmount() {
        return taxRoundingAmount;
    }

    public void setTaxRoundingAmount(BigDec taxRoundingAmount) {
        this.taxRoundingAmount = taxRoundingAmount;
    }

}
