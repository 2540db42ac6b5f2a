/*
 * Holds one invoice line: the product, unit price and quantity, plus optional notes, document
 * references, classifications, attributes, allowances and charges, and the derived amounts. Lists
 * are filled through add methods that skip nulls and are read back as new arrays, so changing a
 * returned array leaves the item's lists unchanged, though the elements are the same objects.
 * calculateAmounts fills every amount field still null, in a fixed order: total price, allowance
 * and charge amounts and totals, net, tax, then gross. Amounts set beforehand through the setters
 * are kept as given and feed the later steps.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;
import java.util.Date;

/**
 * Invoice item
 */
public class LineItem {
    /**
     * Read raw by getLineId(); getLineId(String) swaps a null or blank value for the caller's
     * default.
     */
    protected String lineId;
    /**
     * calculateAmounts reads this product's tax rate and tax code; with no product the tax amount
     * becomes zero.
     */
    protected Product product;

    /**
     * The reference to a previously sent Order Line Item.
     * 
     * Can be used to link any sub-order to the parent order.
     */
    protected String orderItemId;

    /**
     * Additional accounting cost for this item
     */
    protected String accountingCost;

    /**
     * Optional billing period for this item
     */
    protected Date billingPeriodStart;
    /**
     * hasBillingPeriod is true only when both this and billingPeriodStart are set; the setters
     * accept either one alone.
     */
    protected Date billingPeriodEnd;

    /**
     * Additional notes for this item
     */
    protected ArrayList<Note> notes = new ArrayList<Note>();

    /**
     * List of document references
     * 
     * Can be used to add references to items from other documents like dispatch
     * advices
     */
    protected ArrayList<DocumentReference> objectReferences = new ArrayList<DocumentReference>();

    /**
     * Item allowances
     */
    protected ArrayList<Allowance> allowances = new ArrayList<Allowance>();

    /**
     * Item additional charges
     */
    protected ArrayList<Charge> charges = new ArrayList<Charge>();

    /**
     * Item classification codes.
     */
    protected ArrayList<ItemClassification> classifications = new ArrayList<ItemClassification>();

    /**
     * Stored and returned as given, with no check on its content.
     */
    protected String quantityUnitSymbol;
    protected ArrayList<ItemAttribute> attributes = new ArrayList<ItemAttribute>();

    /**
     * Null is read as zero by calculateAmounts, which writes the zero back into this field.
     */
    protected BigDec quantity;
    /**
     * Number of quantity units the price refers to; calculateAmounts divides by it, defaults null
     * to one and throws on zero.
     */
    protected BigDec basisQuantity;
    protected BigDec price;
    /**
     * Quantity times price divided by basis quantity when derived; a preset value is used
     * unchanged as the base for allowances, charges and net.
     */
    protected BigDec totalPrice;
    /**
     * These derived fields are filled only while null, so a second calculateAmounts call keeps the
     * first results unless they are reset to null.
     */
    protected BigDec netAmount;
    protected BigDec taxAmount;
    protected BigDec grossAmount;
    protected BigDec allowancesTotal;
    protected BigDec chargesTotal;

    /**
     * Default constructor
     */
    public LineItem() {
    }

    /**
     * Create line item for a product
     * 
     * @param product
     * @param price
     * @param quantity
     */
    public LineItem(Product product, BigDec price, BigDec quantity) {
        this.price = price;
        this.quantity = quantity;
        this.product = product;
    }

    /**
     * Create line item for a product
     * 
     * @param product
     * @param price
     * @param quantity
     */
    public LineItem(Product product, double price, double quantity) {
        this(product, new BigDec(price), new BigDec(quantity));
    }

    public String getLineId() {
        return lineId;
    }

    /**
     * A whitespace-only id counts as missing because isBlank is used, so "  " yields the default.
     */
    public String getLineId(String defaultValue) {
        return (lineId != null && !lineId.isBlank()) ? lineId : defaultValue;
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
        notes.clear();
    }

    public Note[] getNotes() {
        return notes.toArray(new Note[0]);
    }

    public boolean hasNotes() {
        return notes.size() > 0;
    }

    public void addNote(Note note) {
        // A note without content is dropped here, so it never reaches the list.
        if (note == null || note.getContent() == null) {
            return;
        }

        notes.add(note);
    }

    public void addNote(String text) {
        Note note = new Note();
        note.setContent(text);
        addNote(note);
    }

    /**
     * Set additional notes for this item
     * 
     * @param notes
     */
    public void setNotes(Note[] notes) {
        // Clears first, so a null array empties the notes; the elements are then added as given,
        // without the null and content checks that addNote applies.
        this.notes.clear();

        if (notes == null) {
            return;
        }

        for (Note note : notes) {
            this.notes.add(note);
        }
    }

    /**
     * Add object reference to document
     * 
     * @param objRef
     */
    public void addObjectReference(DocumentReference objRef) {
        if (objRef == null) {
            return;
        }

        objectReferences.add(objRef);
    }

    public DocumentReference[] getObjectReferences() {
        return objectReferences.toArray(new DocumentReference[0]);
    }

    public boolean hasObjectReferences() {
        return objectReferences.size() > 0;
    }

    public void clearObjectReferences() {
        objectReferences.clear();
    }

    /**
     * Reset classifications
     */
    public void clearClassifications() {
        classifications.clear();
    }

    /**
     * Return all classifications
     * 
     * @return array of classification codes
     */
    public ItemClassification[] getClassifications() {
        return classifications.toArray(new ItemClassification[0]);
    }

    /**
     * Return true if classifications are defined
     * 
     * @return true if the item does have classification codes
     */
    public boolean hasClassifications() {
        return classifications.size() > 0;
    }

    /**
     * Add classification code to this item
     * 
     * @param classification
     */
    public void addClassification(ItemClassification classification) {
        if (classification == null) {
            return;
        }

        classifications.add(classification);
    }

    /**
     * Set billing period for this item
     * 
     * @param from
     * @param to
     */
    public void setBillingPeriod(Date from, Date to) {
        this.billingPeriodStart = from;
        this.billingPeriodEnd = to;
    }

    public Date getBillingPeriodStart() {
        return billingPeriodStart;
    }

    public void setBillingPeriodStart(Date from) {
        this.billingPeriodStart = from;
    }

    public Date getBillingPeriodEnd() {
        return billingPeriodEnd;
    }

    public void setBillingPeriodEnd(Date to) {
        this.billingPeriodEnd = to;
    }

    public boolean hasBillingPeriod() {
        return this.billingPeriodStart != null && this.billingPeriodEnd != null;
    }

    public void setOrderItemId(String orderItemId) {
        // Only the empty string becomes null; a whitespace-only id is kept as it is.
        if (orderItemId != null && orderItemId.isEmpty()) {
            orderItemId = null;
        }

        this.orderItemId = orderItemId;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    /**
     * Return accounting cost for this item
     * 
     * @return
     */
    public String getAccountingCost() {
        return accountingCost;
    }

    /**
     * Set accounting cost data for this item
     * 
     * @param accountingCost
     */
    public void setAccountingCost(String accountingCost) {
        this.accountingCost = accountingCost;
    }

    public ItemAttribute[] getAttributes() {
        return attributes.toArray(new ItemAttribute[0]);
    }

    public boolean hasAttributes() {
        return attributes.size() > 0;
    }

    public void addAttribute(ItemAttribute attribute) {
        if (attribute == null) {
            return;
        }

        attributes.add(attribute);
    }

    public void addAttribute(String name, String value) {
        addAttribute(new ItemAttribute(name, value));
    }

    public void setAttributes(ItemAttribute[] attributes) {
        // Goes through addAttribute, so null elements are skipped and a null array leaves the list
        // empty.
        this.attributes.clear();

        if (attributes == null) {
            return;
        }

        for (ItemAttribute attribute : attributes) {
            addAttribute(attribute);
        }
    }

    public Charge[] getCharges() {
        if (charges.isEmpty()) {
            return new Charge[0];
        }

        return charges.toArray(new Charge[0]);
    }

    public void setCharges(Charge[] charges) {
        // Replaces rather than appends, so setCharges(null) removes all charges; setAllowances
        // below works the same way.
        this.charges.clear();
        addCharges(charges);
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

        this.charges.add(charge);
    }

    public boolean hasCharges() {
        return this.charges != null && charges.size() > 0;
    }

    public Allowance[] getAllowances() {
        if (allowances.isEmpty()) {
            return new Allowance[0];
        }

        return allowances.toArray(new Allowance[0]);
    }

    public void setAllowances(Allowance[] allowances) {
        this.allowances.clear();
        addAllowances(allowances);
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
     * Allowances come first, then charges, in the order they were added; the result is a new array
     * holding the same objects, so changes to those objects reach the item.
     */
    public AllowanceCharge[] getAllowancesAndCharges() {
        ArrayList<AllowanceCharge> list = new ArrayList<AllowanceCharge>();
        list.addAll(allowances);
        list.addAll(charges);
        return list.toArray(new AllowanceCharge[0]);
    }

    /**
     * Return unit net price per quantity unit
     * 
     * @return
     */
    public BigDec getPrice() {
        return price;
    }

    /**
     * Set unit net price per quantity unit
     * 
     * @param price
     */
    public void setPrice(BigDec price) {
        this.price = price;
    }

    /**
     * Set unit net price per quantity unit
     * 
     * @param price
     */
    public void setPrice(double price) {
        setPrice(new BigDec(price));
    }

    /**
     * Writes the same unit price field as setPrice(double).
     */
    public void setChargePrice(double chargePrice) {
        setPrice(new BigDec(chargePrice));
    }

    public String getQuantityUnitSymbol() {
        return quantityUnitSymbol;
    }

    public void setQuantityUnitSymbol(String quantityUnitSymbol) {
        this.quantityUnitSymbol = quantityUnitSymbol;
    }

    /**
     * Return item quantity
     * 
     * @return
     */
    public BigDec getQuantity() {
        return quantity;
    }

    /**
     * Returns the default only for a null quantity; a zero quantity is returned as it is.
     */
    public BigDec getQuantity(BigDec defaultValue) {
        return quantity == null ? defaultValue : quantity;
    }

    /**
     * Set item quantity
     * 
     * @param quantity
     */
    public void setQuantity(BigDec quantity) {
        this.quantity = quantity;
    }

    /**
     * Set item quantity
     * 
     * @param quantity
     */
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

    public BigDec getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(BigDec netAmount) {
        this.netAmount = netAmount;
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
     * Calculate missing net/gross amounts
     */
    public void calculateAmounts() {
        // The defaults for quantity, basis quantity and price are written back into the fields, so
        // this call changes them even if it later throws.
        if (quantity == null) {
            quantity = BigDec.ZERO;
        }

        if (basisQuantity == null) {
            basisQuantity = BigDec.ONE;
        }

        // Checked before the division below; the zero would otherwise reach divide as the divisor.
        if (basisQuantity.isZero()) {
            throw new RuntimeException("Item basisQuantity can not be zero");
        }

        //
        // Price might be missing
        //
        if (price == null) {
            price = BigDec.ZERO;
        }

        // Total price before allowances and charges
        if (totalPrice == null)
        {
            // Example: quantity 3, price 10, basis quantity 2 gives 3 × 10 / 2 = 15 before
            // roundAmount.
            totalPrice = quantity.multiply(price).divide(basisQuantity).roundAmount();
        }

        // Fills in the tax rate and code on any allowance or charge that has no rate, taking both
        // from the product. This runs before their calculateAmounts calls below. An entry that
        // already has a rate keeps both its rate and its code.
        for (AllowanceCharge allch : getAllowancesAndCharges()) {
            if (product != null) {
                if (allch.getTaxRate() == null) {
                    allch.setTaxRate(product.getTaxRate());
                    allch.setTaxCode(product.getTaxCode());
                }
            }

        }

        // Each allowance and charge gets the line's total price as its base, so a preset
        // totalPrice changes their amounts too.
        for (Allowance allowance : allowances) {
            allowance.calculateAmounts(totalPrice);
        }

        for (Charge charge : charges) {
            charge.calculateAmounts(totalPrice);
        }

        // A preset allowancesTotal is kept even when it differs from the sum of the allowances'
        // net amounts; the same holds for chargesTotal below.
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

        if (netAmount == null) {
            // Example: total price 100, allowances 10, charges 5 give a net amount of 100 − 10 + 5
            // = 95.
            netAmount = totalPrice.subtract(allowancesTotal).add(chargesTotal).roundAmount();
        }

        if (taxAmount == null) {
            // A missing product or tax rate gives zero tax rather than an error.
            if (product == null || product.getTaxRate() == null) {
                taxAmount = BigDec.ZERO;
            } else {
                taxAmount = netAmount.percentVal(product.getTaxRate()).roundAmount();
            }
        }

        if (grossAmount == null) {
            // Example: net 95 plus tax 18.05 gives a gross amount of 113.05 before roundAmount.
            grossAmount = netAmount.plus(taxAmount).roundAmount();
        }
    }

}
