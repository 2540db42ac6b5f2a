/*
 * Holds the data of one invoice: header fields, references, parties, line items, document-level
 * allowances and charges, notes, attachments, and the payment, label, tax-breakdown and output
 * settings. Collections live in lists created with the object; no method here replaces them. Their
 * setters clear and refill them, and their getters return newly built arrays, so editing a
 * returned array leaves the invoice unchanged. Several accessors substitute defaults: type code,
 * business process type, currency symbol, delivery date, labels and tax breakdown. Totals are not
 * computed here; InvoiceCalc reads these values to derive them.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.ArrayList;
import java.util.Date;

public class Invoice {
	
	/**
	 * Every new invoice starts with the EUR currency code and its matching symbol; both can be
	 * overwritten afterwards.
	 */
	public Invoice() {
		this.setCurrencyCode("EUR");
		this.setCurrencySymbol("\u20ac");
	}
	
	protected String title;
	protected String introText;
	protected String number;
	protected Date issueDate;
	/**
	 * Default document type code; setTypeCode restores this value when it is given null or blank.
	 */
	protected String typeCode = "380";
	protected String currencyCode;
	protected String currencySymbol;
	protected Date dueDate;
	protected String buyerReference;
	/**
	 * Stored independently of buyerReference; setting this flag does not clear the reference.
	 */
	protected boolean buyerReferenceDisabled;
	protected String projectReference;
	protected String contractReference;
	protected String buyerOrderReference;
	protected String sellerOrderReference;
	protected String businessProcessType;
	protected Date deliveryDate;
	protected DeliveryDetails deliveryDetails;
	protected Seller seller;
	protected Buyer buyer;
	protected BigDec totalPrepaidAmount;
	protected BigDec totalRoundingAmount;
	/**
	 * Payment, labels, tax breakdown and output options start as fresh instances, so they can be
	 * read without null checks. Only setLabels and setTaxBreakdown keep that guarantee on later
	 * sets.
	 */
	protected Payment payment = new Payment();
	protected Date billingPeriodStartDate;
	protected Date billingPeriodEndDate;
	/**
	 * Each list is created here and is only cleared or appended to by the methods below.
	 */
	protected ArrayList<FileAttachment> attachments = new ArrayList<FileAttachment>();
	/**
	 * Null until set; no default embed mode is chosen.
	 */
	protected FileEmbedMode attachmentsEmbedMode;
	protected ArrayList<LineItem> items = new ArrayList<LineItem>();
	protected ArrayList<Allowance> allowances = new ArrayList<Allowance>();
	protected ArrayList<Charge> charges = new ArrayList<Charge>();
	protected ArrayList<Note> notes = new ArrayList<Note>();
	protected String logoData;
	protected InvoiceLabels labels = new InvoiceLabels();
	protected TaxBreakdown taxBreakdown = new TaxBreakdown();
	protected String taxExemptionReason;
	protected ArrayList<AdditionalReference> documentReferences = new ArrayList<AdditionalReference>();
	protected ArrayList<AdditionalReference> objectReferences = new ArrayList<AdditionalReference>();
	protected ArrayList<InvoiceReference> invoiceReferences = new ArrayList<InvoiceReference>();
	protected OutputOptions outputOptions = new OutputOptions();
	
	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		// Null and blank both fall back to the default, so this setter never stores an empty code.
		if (typeCode == null || typeCode.isBlank())
			typeCode = "380";
		this.typeCode = typeCode;
	}

	public void addAttachment(FileAttachment fa) {
		this.attachments.add(fa);
	}
	
	public FileAttachment[] getAttachments() {
		// toArray with a zero-length array allocates a new array on each call; its entries are the
		// same FileAttachment objects held in the list.
		return this.attachments.toArray(new FileAttachment[0]);
	}
	
	public boolean hasAttachments() {
		return this.attachments != null && this.attachments.size() > 0;
	}
	
	public void clearAttachments() {
		this.attachments.clear();
	}

	public FileEmbedMode getAttachmentsEmbedMode() {
		return attachmentsEmbedMode;
	}

	public void setAttachmentsEmbedMode(FileEmbedMode attachmentsEmbedMode) {
		this.attachmentsEmbedMode = attachmentsEmbedMode;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the invoice number (BT-1)
	 */
	public String getNumber() {
		return number;
	}
	
	public String getIntroText() {
		return introText;
	}

	public void setIntroText(String introText) {
		this.introText = introText;
	}

	/**
	 * Sets the invoice number (BT-1)
	 */
	public void setNumber(String number) {
		this.number = number;
	}
	
	/**
	 * Returns the buyer reference (BT-10)
	 */
	public String getBuyerReference() {
		return buyerReference;
	}
	
	/**
	 * Sets the buyer reference (BT-10)
	 */
	public void setBuyerReference(String buyerReference) {
		this.buyerReference = buyerReference;
	}
	
	public boolean isBuyerReferenceDisabled() {
		return buyerReferenceDisabled;
	}

	public void setBuyerReferenceDisabled(boolean buyerReferenceDisabled) {
		this.buyerReferenceDisabled = buyerReferenceDisabled;
	}

	/**
	 * Returns the project reference (BT-11)
	 */
	public String getProjectReference() {
		return projectReference;
	}
	
	/**
	 * Sets the project reference (BT-11)
	 */
	public void setProjectReference(String projectReference) {
		this.projectReference = projectReference;
	}
	
	/**
	 * Returns the contract reference (BT-12)
	 */
	public String getContractReference() {
		return contractReference;
	}
	
	/**
	 * Sets the contract reference (BT-12)
	 */
	public void setContractReference(String contractReference) {
		this.contractReference = contractReference;
	}

	/**
	 * Returns the buyer order reference (BT-13)
	 */
	public String getBuyerOrderReference() {
		return buyerOrderReference;
	}
	
	/**
	 * Sets the buyer order reference (BT-13)
	 */
	public void setBuyerOrderReference(String buyerOrderReference) {
		this.buyerOrderReference = buyerOrderReference;
	}
	
	/**
	 * Returns the seller order reference (BT-14)
	 */
	public String getSellerOrderReference() {
		return sellerOrderReference;
	}
	
	/**
	 * Sets the seller order reference (BT-14)
	 */
	public void setSellerOrderReference(String sellerOrderReference) {
		this.sellerOrderReference = sellerOrderReference;
	}
	
	/**
	 * Returns business process type
	 */
	public String getBusinessProcessType() {
		return businessProcessType;
	}
	
	/**
	 * Returns business process type, or the default value if none is set
	 * @param defaultValue The default value to return, if null or blank
	 */
	public String getBusinessProcessType(String defaultValue) {
		// Blank counts as unset, so a value of only spaces also returns defaultValue.
		return businessProcessType == null || businessProcessType.isBlank() ? defaultValue : businessProcessType;
	}

	/**
	 * Sets business process type
	 */
	public void setBusinessProcessType(String businessProcessType) {
		this.businessProcessType = businessProcessType;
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
	 * Gets the currency symbol, or the currency code which is
	 * used as a fallback, or the provided fallback.
	 * @param fallback A fallback value can be provided as a last resort
	 * @return The currency symbol
	 */
	public String needCurrencySymbol(String fallback) {
		// Falls back in this order: symbol, then currency code, then the argument, skipping blank
		// values as well as null. Example: symbol "" and code "CHF" yield "CHF".
		String symbol = this.getCurrencySymbol();
		if (symbol == null || symbol.isBlank())
			symbol = this.getCurrencyCode();
		if (symbol == null || symbol.isBlank())
			symbol = fallback;
		return symbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	/**
	 * Returns the issue date of the invoice (BT-2)
	 */
	public Date getIssueDate() {
		return issueDate;
	}
	
	/**
	 * Sets the issue date of the invoice (BT-2)
	 */
	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}
	
	/**
	 * Returns the due date (BT-9)
	 */
	public Date getDueDate() {
		return dueDate;
	}

	/**
	 * Sets the due date (BT-9)
	 */
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	/**
	 * Returns the actual delivery date (BT-72)
	 */
	public Date getDeliveryDate() {
		// An explicit delivery date wins; otherwise the date from deliveryDetails is used, and
		// null is returned when both are absent.
		if (deliveryDate == null && deliveryDetails != null)
			return deliveryDetails.getDate();
		return deliveryDate;
	}
	
	/**
	 * Sets the actual delivery date (BT-72)
	 */
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	
	/**
	 * Returns the Total prepaid amount (BT-113) (so called "Anzahlung")
	 */
	public BigDec getTotalPrepaidAmount() {
		return totalPrepaidAmount;
	}
	
	/**
	 * Sets the Total prepaid amount (BT-113)
	 */
	public void setTotalPrepaidAmount(BigDec totalPrepaidAmount) {
		this.totalPrepaidAmount = totalPrepaidAmount;
	}
	
	/**
	 * Sets the Total prepaid amount (BT-113)
	 */
	public void setTotalPrepaidAmount(Number totalPrepaidAmount) {
		// Null clears the amount; any other Number goes through doubleValue into a BigDec, so
		// wider numeric types are reduced to double precision first.
		if (totalPrepaidAmount == null)
			this.totalPrepaidAmount = null;
		else
			this.setTotalPrepaidAmount(new BigDec(totalPrepaidAmount.doubleValue()));
	}
	
	/**
	 * Sets the Total prepaid amount (BT-113)
	 */
	public void setTotalPrepaidAmount(double totalPrepaidAmount) {
		this.setTotalPrepaidAmount(new BigDec(totalPrepaidAmount));
	}
	
	/**
	 * Returns the sum of rounding amount (BT-114)
	 */
	public BigDec getTotalRoundingAmount() {
		return totalRoundingAmount;
	}
	
	/**
	 * Sets the sum of rounding amount (BT-114)
	 */
	public void setTotalRoundingAmount(BigDec totalRoundingAmount) {
		this.totalRoundingAmount = totalRoundingAmount;
	}
	
	/**
	 * Sets the sum of rounding amount (BT-114)
	 */
	public void setTotalRoundingAmount(Number totalRoundingAmount) {
		// Follows the same null and double-conversion rules as setTotalPrepaidAmount(Number).
		if (totalRoundingAmount == null)
			this.totalRoundingAmount = null;
		else
			this.setTotalRoundingAmount(new BigDec(totalRoundingAmount.doubleValue()));
	}
	
	/**
	 * Sets the sum of rounding amount (BT-114)
	 */
	public void setTotalRoundingAmount(double totalRoundingAmount) {
		this.setTotalRoundingAmount(new BigDec(totalRoundingAmount));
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
	
	public boolean hasItemAllowances() {
		// Stops at the first line item that reports allowances; returns false for an invoice
		// without items.
		for (LineItem item : this.items)
			if (item.hasAllowances())
				return true;
		return false;
	}

	public boolean hasItemCharges() {
		for (LineItem item : this.items)
			if (item.hasCharges())
				return true;
		return false;
	}
	
	public LineItem[] getItems() {
		return this.items.toArray(new LineItem[] {});
	}
	
	public void addItem(LineItem item) {
		this.items.add(item);
	}
	
	public void setItems(LineItem[] items) {
		// Replaces the items with the array's contents. A null array leaves the list empty, and
		// null entries are copied as they are, unlike in setCharges.
		this.items.clear();
		if (items == null)
			return;
		for (LineItem item : items)
			this.items.add(item);
	}
	
	/**
	 * Sets the billing period (BT-73, BT-74)
	 * @param start The start of the billing period (BT-73)
	 * @param end The end of the billing period (BT-74)
	 */
	public void setBillingPeriod(Date start, Date end) {
		// Both ends are stored together; hasBillingPeriod is true only when neither is null.
		this.billingPeriodStartDate = start;
		this.billingPeriodEndDate = end;
	}
	
	/**
	 * Sets the start date of the billing period (BT-73)
	 */
	public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
		this.billingPeriodStartDate = billingPeriodStartDate;
	}

	public Date getBillingPeriodStartDate() {
		return billingPeriodStartDate;
	}

	/**
	 * Sets the end date of the billing period (BT-74)
	 */
	public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
		this.billingPeriodEndDate = billingPeriodEndDate;
	}

	public Date getBillingPeriodEndDate() {
		return billingPeriodEndDate;
	}
	
	public boolean hasBillingPeriod() {
		return this.billingPeriodStartDate != null && this.billingPeriodEndDate != null;
	}
	
	public void addNote(Note note) {
		this.notes.add(note);
	}
	
	public void addNote(String text) {
		// Wraps the text in a new Note and delegates to addNote(Note).
		this.addNote(new Note(text));
	}
	
	public Note[] getNotes() {
		return this.notes.toArray(new Note[0]);
	}
	
	public void setNotes(Note[] notes) {
		// Same replace semantics as setItems: null empties the notes, and entries are copied
		// without filtering.
		this.notes.clear();
		if (notes == null)
			return;
		for (Note note : notes)
			this.notes.add(note);
	}
	
	public boolean hasNotes() {
		return this.notes.size() != 0;
	}
	
	public Payment getPayment() {
		return this.payment;
	}
	
	public void setPayment(Payment payment) {
		// Stored as given, including null; unlike labels and tax breakdown, no default is
		// substituted.
		this.payment = payment;
	}

	public String getLogoData() {
		return logoData;
	}

	public void setLogoData(String logoData) {
		this.logoData = logoData;
	}
	
	public InvoiceLabels getLabels() {
		return labels;
	}

	public void setLabels(InvoiceLabels labels) {
		// A null argument is replaced with fresh labels, and the labels are linked back to this
		// invoice through setInvoice before they are stored.
		if (labels == null)
			labels = new InvoiceLabels();
		labels.setInvoice(this);
		this.labels = labels;
	}

	public TaxBreakdown getTaxBreakdown() {
		return taxBreakdown;
	}

	public void setTaxBreakdown(TaxBreakdown taxBreakdown) {
		// Null is replaced with a fresh instance, so getTaxBreakdown does not return null after
		// this setter.
		if (taxBreakdown == null)
			taxBreakdown = new TaxBreakdown();
		this.taxBreakdown = taxBreakdown;
	}

	public String getTaxExemptionReason() {
		return taxExemptionReason;
	}

	public void setTaxExemptionReason(String taxExemptionReason) {
		this.taxExemptionReason = taxExemptionReason;
	}
	
	public void addDocumentReference(AdditionalReference docRef) {
		documentReferences.add(docRef);
	}
	
	public AdditionalReference[] getDocumentReferences() {
		return this.documentReferences.toArray(new AdditionalReference[0]);
	}
	
	public boolean hasDocumentReferences() {
		return this.documentReferences != null && this.documentReferences.size() > 0;
	}
	
	public void clearDocumentReferences() {
		this.documentReferences.clear();
	}

	public void addObjectReference(AdditionalReference docRef) {
		objectReferences.add(docRef);
	}
	
	public AdditionalReference[] getObjectReferences() {
		return this.objectReferences.toArray(new AdditionalReference[0]);
	}
	
	public boolean hasObjectReferences() {
		return this.objectReferences != null && this.objectReferences.size() > 0;
	}
	
	public void clearObjectReferences() {
		this.objectReferences.clear();
	}

	public void addInvoiceReference(InvoiceReference invoiceRef) {
		invoiceReferences.add(invoiceRef);
	}
	
	public InvoiceReference[] getInvoiceReferences() {
		return this.invoiceReferences.toArray(new InvoiceReference[0]);
	}
	
	public boolean hasInvoiceReferences() {
		return this.invoiceReferences != null && this.invoiceReferences.size() > 0;
	}
	
	public void clearInvoiceReferences() {
		this.invoiceReferences.clear();
	}

	public Charge[] getCharges() {
		// Both branches return a new array; an empty list yields a zero-length array, never null.
		if (this.charges.isEmpty())
			return new Charge[0];
		return this.charges.toArray(new Charge[0]);
	}
	
	public void setCharges(Charge[] charges) {
		// Clears first and then routes each entry through addCharge, so null entries are dropped
		// and a null array leaves no charges.
		this.charges.clear();
		this.addCharges(charges);
	}
	
	public void addCharges(Charge[] charges) {
		if (charges == null)
			return;
		for (Charge charge : charges) {
			this.addCharge(charge);
		}
	}
	
	public void addCharge(Charge charge) {
		// Null charges are ignored rather than stored, so the summing loops never meet a null
		// entry.
		if (charge == null)
			return;
		this.charges.add(charge);
	}
	
	public boolean hasCharges() {
		return this.charges != null && this.charges.size() > 0;
	}
	
	public BigDec sumChargesPercent() {
		// Adds each charge's getPercent() without a basis, so a percent is derived only from the
		// charge's own basis and net amounts; with no charges the result is zero.
		BigDec sum = BigDec.V0;
		for (Charge charge : this.charges)
			sum = sum.add(charge.getPercent());
		return sum;
	}
	
	public Allowance[] getAllowances() {
		return this.allowances.toArray(new Allowance[0]);
	}
	
	public void setAllowances(Allowance[] allowances) {
		this.allowances.clear();
		this.addAllowances(allowances);
	}
	
	public void addAllowances(Allowance[] allowances) {
		if (allowances == null)
			return;
		for (Allowance allowance : allowances) {
			this.addAllowance(allowance);
		}
	}
	
	public void addAllowance(Allowance allowance) {
		if (allowance == null)
			return;
		this.allowances.add(allowance);
	}
	
	public boolean hasAllowances() {
		return this.allowances != null && this.allowances.size() > 0;
	}
	
	/**
	 * Applies the same rules as sumChargesPercent to the allowances.
	 */
	public BigDec sumAllowancesPercent() {
		BigDec sum = BigDec.V0;
		for (Allowance allowance : this.allowances)
			sum = sum.add(allowance.getPercent());
		return sum;
	}
	
	public boolean hasAllowancesOrCharges() {
		// True if either document-level list has entries; item-level allowances and charges are
		// checked separately by hasItemAllowances and hasItemCharges.
		return this.hasAllowances() || this.hasCharges();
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

}
