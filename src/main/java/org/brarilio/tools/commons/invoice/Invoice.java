/*
 * Models one invoice: header data, parties, line items, document-level allowances and charges,
 * notes, references, attachments, a tax breakdown and the totals. Most members only store values.
 * calculateAmounts derives each total that is still null, in a fixed order, from the items,
 * allowances and charges, and it adds tax breakdown entries for rates that lack one. Preset totals
 * and breakdown entries are kept, so callers set any overrides before calling it. List getters
 * return fresh arrays, so changing those arrays leaves the invoice untouched, and changes go
 * through the add and set methods.
 */
package org.brarilio.tools.commons.invoice;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Invoice {

	protected String title; // Titel der Rechnung
	protected String introText; // Einleitungstext des Rechnungsdokuments
	protected String number; // Rechnungsnummer
	protected Date issueDate; // Rechnungsdatum
	/**
	 * Used when no type code is given, and setTypeCode restores it for null or blank input.
	 */
	protected String typeCode = "380"; // Rechnungstypschlüssel, Standard "380"
	protected String currencyCode; // zB 'EUR':
	protected String currencySymbol; // zB '€':
	protected Date dueDate; // Fälligkeitsdatum
	protected String buyerReference; // Leitweg-ID
	protected boolean buyerReferenceDisabled; // Deaktiviere Aufnahme im XML
	protected String projectReference;
	protected String contractReference;
	protected String buyerOrderReference;
	protected String sellerOrderReference;
	protected String receiptReference;
	protected String buyerAccountingId; // Buyer accounting account ID
	protected String businessProcessType;
	protected String specificationId;
	protected Date deliveryDate;
	protected DeliveryDetails deliveryDetails; // Lieferdetails
	protected Seller seller;
	protected Buyer buyer;
	/**
	 * Totals, payment, labels, tax breakdown and output options start non-null. The setters for
	 * totals, labels and tax breakdown replace null with a fresh instance, so calculateAmounts can
	 * use totals and the breakdown without null checks.
	 */
	protected Totals totals = new Totals(); // Payment totals such as tax amounts and prepaid amounts
	protected Payment payment = new Payment();
	protected Date billingPeriodStartDate;
	protected Date billingPeriodEndDate;
	protected ArrayList<LineItem> items = new ArrayList<LineItem>();
	protected ArrayList<Allowance> allowances = new ArrayList<Allowance>();
	protected ArrayList<Charge> charges = new ArrayList<Charge>();
	protected ArrayList<Note> notes = new ArrayList<Note>();
	protected String logoData; // company logo
    protected InvoiceLabels labels = new InvoiceLabels(); // label overrides
    protected TaxBreakdown taxBreakdown = new TaxBreakdown();
    protected String taxExemptionReason; // e.g. "Steuerschuldnerschaft des Leistungsempfängers."
    protected ArrayList<DocumentReference> attachments = new ArrayList<DocumentReference>(); //  Embedded Files
    protected ArrayList<DocumentReference> documentReferences = new ArrayList<DocumentReference>(); // Dokumentenverknüpfungen
    protected ArrayList<DocumentReference> objectReferences = new ArrayList<DocumentReference>(); // Objektverknüpfungen
    protected ArrayList<InvoiceReference> invoiceReferences = new ArrayList<InvoiceReference>(); // vorausgehende/ursprüngliche Rechnungen
    protected OutputOptions outputOptions = new OutputOptions();

    // local file path for JSON or XML invoice file
    protected File dataFile;

	/** 
	 * <p>Whether the file at {@link #setDataFile(File)} is passed through</p>
	 **/
	protected boolean passthroughDataFile;

	/**
	 * Every new invoice starts in euro, and the setters can replace both the code and the symbol.
	 */
	public Invoice() {
		setCurrencyCode("EUR");
		setCurrencySymbol("\u20ac");
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		if (typeCode == null || typeCode.isBlank())
			typeCode = "380";

		this.typeCode = typeCode;
	}

	public void addAttachment(DocumentReference attachment) {
		attachments.add(attachment);
	}

	/**
	 * Returns a new array on each call, so editing it does not change the attachment list.
	 */
	public DocumentReference[] getAttachments() {
		return attachments.toArray(new DocumentReference[0]);
	}

	public boolean hasAttachments() {
		return attachments != null && attachments.size() > 0;
	}

	/**
	 * Empties the list in place, while arrays returned earlier by getAttachments keep their
	 * entries.
	 */
	public void clearAttachments() {
		attachments.clear();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNumber() {
		return number;
	}

	public String getIntroText() {
		return introText;
	}

	public void setIntroText(String introText) {
		this.introText = introText;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getBuyerReference() {
		return buyerReference;
	}

	public void setBuyerReference(String buyerReference) {
		this.buyerReference = buyerReference;
	}

	public boolean isBuyerReferenceDisabled() {
		return buyerReferenceDisabled;
	}

	public void setBuyerReferenceDisabled(boolean buyerReferenceDisabled) {
		this.buyerReferenceDisabled = buyerReferenceDisabled;
	}

	public String getBuyerAccountingId() {
		return buyerAccountingId;
	}

	public void setBuyerAccountingId(String buyerAccountingId) {
		this.buyerAccountingId = buyerAccountingId;
	}

	public String getProjectReference() {
		return projectReference;
	}

	public void setProjectReference(String projectReference) {
		this.projectReference = projectReference;
	}

	public String getContractReference() {
		return contractReference;
	}

	public void setContractReference(String contractReference) {
		this.contractReference = contractReference;
	}

	public String getBuyerOrderReference() {
		return buyerOrderReference;
	}

	public void setBuyerOrderReference(String buyerOrderReference) {
		this.buyerOrderReference = buyerOrderReference;
	}

	public String getSellerOrderReference() {
		return sellerOrderReference;
	}

	public void setSellerOrderReference(String sellerOrderReference) {
		this.sellerOrderReference = sellerOrderReference;
	}

	public String getReceiptReference() {
		return receiptReference;
	}

	public void setReceiptReference(String receiptReference) {
		this.receiptReference = receiptReference;
	}

	public String getBusinessProcessType() {
		return businessProcessType;
	}

	/**
	 * Blank counts as unset, so a value of "  " yields defaultValue just as null does.
	 */
	public String getBusinessProcessType(String defaultValue) {
		return businessProcessType != null && !businessProcessType.isBlank() ? businessProcessType : defaultValue;
	}

	public void setBusinessProcessType(String businessProcessType) {
		this.businessProcessType = businessProcessType;
	}

	public String getSpecificationId() {
		return specificationId;
	}

	public String getSpecificationId(String defaultValue) {
		return specificationId != null && !specificationId.isBlank() ? specificationId : defaultValue;
	}

	public void setSpecificationId(String specificationId) {
		this.specificationId = specificationId;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	/**
	 * Falls back from the symbol to the currency code and then to the given fallback, treating
	 * blank as missing. With symbol "" and code "EUR" it returns "EUR".
	 */
	public String needCurrencySymbol(String fallback) {
		String symbol = getCurrencySymbol();
		if (symbol == null || symbol.isBlank())
			symbol = getCurrencyCode();

		if (symbol == null || symbol.isBlank())
			symbol = fallback;

		return symbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * An explicit delivery date wins, otherwise the delivery details' date is used, and with
	 * neither the result is null.
	 */
	public Date getDeliveryDate() {
		if (deliveryDate == null && deliveryDetails != null) {
			return deliveryDetails.getDate();
		}
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Seller getSeller() {
		return seller;
	}

	public void setSeller(Seller seller) {
		this.seller = seller;
	}

	public Buyer getBuyer() {
		return buyer;
	}

	public void setBuyer(Buyer buyer) {
		this.buyer = buyer;
	}

	/**
	 * True as soon as any line item reports item-level allowances, and an empty item list yields
	 * false.
	 */
	public boolean hasItemAllowances() {
		for (LineItem item : items) {
			if (item.hasAllowances())
				return true;
		}
		return false;
	}

	public boolean hasItemCharges() {
		for (LineItem item : items) {
			if (item.hasCharges())
				return true;
		}
		return false;
	}

	public LineItem[] getItems() {
		return items.toArray(new LineItem[0]);
	}

	public void addItem(LineItem item) {
		items.add(item);
	}

	/**
	 * Replaces the whole list, and a null array leaves it empty.
	 */
	public void setItems(LineItem[] items) {
		this.items.clear();
		if (items == null)
			return;
		for (LineItem item : items) {
			this.items.add(item);
		}
	}

	public void setBillingPeriod(Date start, Date end) {
		billingPeriodStartDate = start;
		billingPeriodEndDate = end;
	}

	public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
		this.billingPeriodStartDate = billingPeriodStartDate;
	}

	public Date getBillingPeriodStartDate() {
		return billingPeriodStartDate;
	}

	public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
		this.billingPeriodEndDate = billingPeriodEndDate;
	}

	public Date getBillingPeriodEndDate() {
		return billingPeriodEndDate;
	}

	/**
	 * Both ends must be set, so a start date alone does not count as a billing period.
	 */
	public boolean hasBillingPeriod() {
		return billingPeriodStartDate != null && billingPeriodEndDate != null;
	}

	public void addNote(Note note) {
		notes.add(note);
	}

	public void addNote(String text) {
		addNote(new Note(text));
	}

	public Note[] getNotes() {
		return notes.toArray(new Note[notes.size()]);
	}

	public void setNotes(Note[] notes) {
		this.notes.clear();
		if (notes == null)
			return;
		for (Note note : notes) {
			this.notes.add(note);
		}
	}

	public boolean hasNotes() {
		return notes.size() != 0;
	}
	
	public Payment getPayment() {
		return payment;
	}

	public void setPayment(Payment payment) {
		this.payment = payment;
	}

	public String getLogoData() {
		return logoData;
	}

	public void setLogoData(String logoData) {
		this.logoData = logoData;
	}

	/**
	 * Binds the labels to this invoice on first access, so that label lookups use this invoice's
	 * output language.
	 */
	public InvoiceLabels getLabels() {
		if (labels != null && labels.getInvoice() == null) {
			labels.setInvoice(this);
		}
		return labels;
	}

	/**
	 * A null argument installs fresh labels with no overrides. In either case the labels are bound
	 * to this invoice.
	 */
	public void setLabels(InvoiceLabels labels) {
		if (labels == null)
			labels = new InvoiceLabels();
		labels.setInvoice(this);
		this.labels = labels;
	}

	public TaxBreakdown getTaxBreakdown() {
		return taxBreakdown;
	}

	public void setTaxBreakdown(TaxBreakdown taxBreakdown) {
		if (taxBreakdown == null)
			taxBreakdown = new TaxBreakdown();
		this.taxBreakdown = taxBreakdown;
	}

	public String getTaxExemptionReason() {
		return taxExemptionReason;
	}

	/**
	 * Starts from the invoice-wide reason. When the breakdown has an entry for the given rate, it
	 * returns that entry's getExemptionReason, passing the invoice-wide reason as the default
	 * value.
	 */
	public String getTaxExemptionReason(TaxCodeRate taxCodeRate) {
		String taxExemptionReason = getTaxExemptionReason();
		if (getTaxBreakdown() != null) {
			TaxItem tbi = getTaxBreakdown().get(taxCodeRate);
			if (tbi != null) {
				taxExemptionReason = tbi.getExemptionReason(taxExemptionReason);
			}
		}
		return taxExemptionReason;
	}

	public void setTaxExemptionReason(String taxExemptionReason) {
		this.taxExemptionReason = taxExemptionReason;
	}

	/**
	 * Document references and object references are separate lists, each with the same add, get,
	 * has and clear pattern as attachments.
	 */
	public void addDocumentReference(DocumentReference docRef) {
		documentReferences.add(docRef);
	}

	public DocumentReference[] getDocumentReferences() {
		return documentReferences.toArray(new DocumentReference[0]);
	}

	public boolean hasDocumentReferences() {
		return documentReferences != null && documentReferences.size() > 0;
	}

	public void clearDocumentReferences() {
		documentReferences.clear();
	}

	public void addObjectReference(DocumentReference docRef) {
		objectReferences.add(docRef);
	}

	public DocumentReference[] getObjectReferences() {
		return objectReferences.toArray(new DocumentReference[0]);
	}

	public boolean hasObjectReferences() {
		return objectReferences != null && objectReferences.size() > 0;
	}

	public void clearObjectReferences() {
		objectReferences.clear();
	}

	public void addInvoiceReference(InvoiceReference invoiceRef) {
		invoiceReferences.add(invoiceRef);
	}

	public InvoiceReference[] getInvoiceReferences() {
		return invoiceReferences.toArray(new InvoiceReference[0]);
	}

	public boolean hasInvoiceReferences() {
		return invoiceReferences != null && invoiceReferences.size() > 0;
	}

	public void clearInvoiceReferences() {
		invoiceReferences.clear();
	}

	public Charge[] getCharges() {
		if (charges.isEmpty()) {
			return new Charge[0];
		}
		return charges.toArray(new Charge[0]);
	}

	/**
	 * Replaces all charges, and addCharge skips any null entries in the array.
	 */
	public void setCharges(Charge[] charges) {
		this.charges.clear();
		addCharges(charges);
	}

	public void addCharges(Charge[] charges) {
		if (charges == null)
			return;
		for (Charge charge : charges) {
			addCharge(charge);
		}
	}

	/**
	 * Null is ignored, so neither this method nor setCharges puts a null into the list that the
	 * summing loops iterate.
	 */
	public void addCharge(Charge charge) {
		if (charge == null)
			return;
		charges.add(charge);
	}

	public boolean hasCharges() {
		return charges != null && charges.size() > 0;
	}

	/**
	 * Adds the percent of every charge, starting from zero, so with no charges the result is zero.
	 */
	public BigDec sumChargesPercent() {
		BigDec sum = BigDec.V0;
		for (Charge charge : charges) {
			sum = sum.add(charge.getPercent());
		}
		return sum;
	}

	public Allowance[] getAllowances() {
		return allowances.toArray(new Allowance[0]);
	}

	public void setAllowances(Allowance[] allowances) {
		this.allowances.clear();
		addAllowances(allowances);
	}

	public void addAllowances(Allowance[] allowances) {
		if (allowances == null)
			return;
		for (Allowance allowance : allowances) {
			addAllowance(allowance);
		}
	}

	/**
	 * Null allowances are ignored, as with charges.
	 */
	public void addAllowance(Allowance allowance) {
		if (allowance == null)
			return;
		allowances.add(allowance);
	}

	public boolean hasAllowances() {
		return allowances != null && allowances.size() > 0;
	}

	public BigDec sumAllowancesPercent() {
		BigDec sum = BigDec.V0;
		for (Allowance allowance : allowances) {
			sum = sum.add(allowance.getPercent());
		}
		return sum;
	}

	/**
	 * True when either document-level list is non-empty. Item-level allowances and charges are
	 * checked by hasItemAllowances and hasItemCharges instead.
	 */
	public boolean hasAllowancesOrCharges() {
		return hasAllowances() || hasCharges();
	}

	public OutputOptions getOutputOptions() {
		return outputOptions;
	}

	public void setOutputOptions(OutputOptions outputOptions) {
		this.outputOptions = outputOptions;
	}

	public DeliveryDetails getDeliveryDetails() {
		return deliveryDetails;
	}

	public void setDeliveryDetails(DeliveryDetails deliveryDetails) {
		this.deliveryDetails = deliveryDetails;
	}

	public Totals getTotals() {
		return totals;
	}

	public void setTotals(Totals totals) {
		if (totals == null)
			totals = new Totals();
		this.totals = totals;
	}

	public File getDataFile() {
		return dataFile;
	}

	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}

	public boolean isPassthroughDataFile() {
		return passthroughDataFile;
	}

	public void setPassthroughDataFile(boolean passthroughDataFile) {
		this.passthroughDataFile = passthroughDataFile;
	}

	/**
	 * Collects the distinct tax code rates used by line item products, allowances and charges, and
	 * the HashSet drops duplicates by TaxCodeRate equality. Every line item needs a product, since
	 * its rate is read through getProduct().
	 */
	public Set<TaxCodeRate> collectTaxCodeRates() {
		HashSet<TaxCodeRate> taxKeys = new HashSet<>();

		// each LineItem
		for (LineItem lineItem : items) {
			TaxCodeRate taxCodeRate = lineItem.getProduct().getTaxCodeRate();
			taxKeys.add(taxCodeRate);
		}

		// each Allowance
		for (Allowance allowance : allowances) {
			TaxCodeRate taxCodeRate = allowance.getTaxCodeRate();
			taxKeys.add(taxCodeRate);
		}

		// each Charge
		for (Charge charge : charges) {
			TaxCodeRate taxCodeRate = charge.getTaxCodeRate();
			taxKeys.add(taxCodeRate);
		}

		return taxKeys;
	}

	/**
	 * Create TaxItem entries from LineItems and aggregate amounts
	 */
	private void calculateTaxAmounts() {
		// what is missing in the tax breakdown
		HashMap<TaxCodeRate, TaxItem> missingItems = new HashMap<>();

		// check existence
		for (TaxCodeRate taxCodeRate : collectTaxCodeRates()) {

			// A rate already in the breakdown keeps its entry and only recalculates its own
			// amounts. A missing rate gets a new entry that starts from the rate alone and is
			// filled by the sums below.
			if (taxBreakdown.get(taxCodeRate) == null) {
				missingItems.put(taxCodeRate, new TaxItem(taxCodeRate));
			}
			else {
				// calculate amounts
				taxBreakdown.get(taxCodeRate).calculateAmounts();
			}
		}

		// done, nothing missing
		if (missingItems.size() == 0)
			return;

		// each LineItem
		for (LineItem lineItem : items) {
			// Each item's amounts are computed before they are read, and this runs for every item,
			// including those whose rate already has an entry.
			lineItem.calculateAmounts();
			// get current tax group
			TaxCodeRate taxCodeRate = lineItem.getProduct().getTaxCodeRate();
			TaxItem currItem = missingItems.get(taxCodeRate);
			// already present in the tax breakdown
			if (currItem == null)
				continue;

			// For example, items with net 100 and 50 at a rate with no entry, plus an allowance of
			// 10 at that rate, give a new entry with net 140. Charges at that rate would be added
			// the same way.
			currItem.addNetAmount(lineItem.getNetAmount());
			currItem.addTaxAmount(lineItem.getTaxAmount());
			currItem.addGrossAmount(lineItem.getGrossAmount());
		}

		// each Allowance
		for (Allowance allowance : allowances) {
			TaxCodeRate taxCodeRate = allowance.getTaxCodeRate();
			TaxItem currItem = missingItems.get(taxCodeRate);
			if (currItem == null)
				continue;
			// subtract from existing
			currItem.subtractNetAmount(allowance.getNetAmount());
			currItem.subtractTaxAmount(allowance.getTaxAmount());
			currItem.subtractGrossAmount(allowance.getGrossAmount());
		}

		// each Charge
		for (Charge charge : charges) {
			TaxCodeRate taxCodeRate = charge.getTaxCodeRate();
			TaxItem currItem = missingItems.get(taxCodeRate);
			if (currItem == null)
				continue;
			// add to existing
			currItem.addNetAmount(charge.getNetAmount());
			currItem.addTaxAmount(charge.getTaxAmount());
			currItem.addGrossAmount(charge.getGrossAmount());
		}

		// collect new items
		for (TaxItem taxItem : missingItems.values()) {
			// New entries are stored only after all three loops, so each one is complete when it
			// enters the breakdown.
			taxBreakdown.put(taxItem);
		}
	}

	/**
	 * Fills each total that is still null and leaves preset totals untouched, so a caller can
	 * override any figure and the later steps build on it. The order matters. Allowances and
	 * charges need the items net amount as their base, and the net total needs those sums. Gross
	 * needs the net total and the tax breakdown, and the tax and due amounts need gross.
	 */
	public void calculateAmounts() {
		// set prepaid amount
		if (totals.getPrepaidAmount() == null)
			totals.setPrepaidAmount(BigDec.ZERO);

		// set rounding amount
		if (totals.getRoundingAmount() == null)
			totals.setRoundingAmount(BigDec.ZERO);

		// items net
		if (totals.getItemsNetAmount() == null) {
			// Line items are recalculated here only when the items net total is not preset.
			BigDec sum = BigDec.V0;
			for (LineItem lineItem : items) {
				lineItem.calculateAmounts();
				sum = sum.add(lineItem.getNetAmount());
			}
			// Each total is rounded as it is stored, so the later steps work with already rounded
			// figures.
			totals.setItemsNetAmount(sum.roundAmount());
		}

		// init allowances
		for (Allowance allowance : allowances) {
			// Each allowance gets the items net amount as its base, and a preset items net total
			// is used as is.
			allowance.calculateAmounts(totals.getItemsNetAmount());
		}
		// init charges
		for (Charge charge : charges) {
			charge.calculateAmounts(totals.getItemsNetAmount());
		}

		// charges net
		if (totals.getChargesNetAmount() == null) {
			BigDec sum = BigDec.V0;
			for (Charge charge : charges) {
				sum = sum.add(charge.getNetAmount());
			}
			totals.setChargesNetAmount(sum.roundAmount());
		}

		// allowances net
		if (totals.getAllowancesNetAmount() == null) {
			BigDec sum = BigDec.V0;
			for (Allowance allowance : allowances) {
				sum = sum.add(allowance.getNetAmount());
			}
			totals.setAllowancesNetAmount(sum.roundAmount());
		}

		// total net
		if (totals.getNetAmount() == null) {
			// sum of items, additional charges, minus allowances
			BigDec sum = totals.getItemsNetAmount();
			// For example, items of 100, charges of 10 and allowances of 5 give a net amount of
			// 105.
			sum = sum.add(totals.getChargesNetAmount());
			sum = sum.subtract(totals.getAllowancesNetAmount());
			totals.setNetAmount(sum.roundAmount());
		}

		// Tax breakdown amounts
		calculateTaxAmounts();

		// gross
		if (totals.getGrossAmount() == null) {
			// Gross is the net total plus the tax of every breakdown entry, including entries that
			// were present before this call.
			BigDec sum = totals.getNetAmount();
			for (TaxItem taxItem : taxBreakdown.getTaxItems()) {
				sum = sum.add(taxItem.getTaxAmount());
			}
			totals.setGrossAmount(sum.roundAmount());
		}

		// tax
		if (totals.getTaxAmount() == null) {
			// Tax is derived as gross minus net rather than summed again, so a preset gross of 125
			// with a net of 105 gives 20.
			BigDec sum = totals.getGrossAmount().subtract(totals.getNetAmount());
			totals.setTaxAmount(sum.roundAmount());
		}

		// due
		if (totals.getDueAmount() == null) {
			// gross - prepaid + round
			BigDec sum = totals.getGrossAmount().subtract(totals.getPrepaidAmount()).add(totals.getRoundingAmount());
			// For example, gross 124.95, prepaid 20 and rounding 0 give a due amount of 104.95,
			// and prepaid and rounding default to zero at the start of the method.
			totals.setDueAmount(sum.roundAmount());
		}
	}
}
