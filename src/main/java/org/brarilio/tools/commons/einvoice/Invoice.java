package org.brarilio.tools.commons.einvoice;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Invoice {

    protected String title;

    protected String introText;

    protected String number;

    protected Date issueDate;

    protected String typeCode = "380";

    protected String currencyCode;

    protected String currencySymbol;

    protected boolean currencySymbolFromCode = true;

    protected Date dueDate;

    protected String buyerReference;

    protected boolean buyerReferenceDisabled;

    protected String projectReference;

    protected String contractReference;

    protected String buyerOrderReference;

    protected String sellerOrderReference;

    protected DocumentReference receivingAdviceReference;

    protected DocumentReference despatchAdviceReference;

    protected String businessProcessType;

    protected String specificationId;

    protected Date deliveryDate;

    protected DeliveryDetails deliveryDetails;

    protected Seller seller;

    protected Buyer buyer;

    /**
     * Amounts section.
     */
    protected Totals totals = new Totals();

    /**
     * Info about payment and banking details.
     */
    protected Payment payment = new Payment();

    /**
     * Date range of billing period.
     */
    protected Date billingPeriodStartDate, billingPeriodEndDate;

    /**
     * List of sold products/services.
     */
    protected ArrayList<LineItem> items = new ArrayList<LineItem>();

    protected ArrayList<Allowance> allowances = new ArrayList<Allowance>();

    protected ArrayList<Charge> charges = new ArrayList<Charge>();

    protected ArrayList<Note> notes = new ArrayList<>();

    protected BinaryObject logo;

    protected InvoiceLabels labels = new InvoiceLabels();

    protected TaxBreakdown taxBreakdown = new TaxBreakdown();

    protected String taxExemptionReason;

    protected ArrayList<DocumentReference> attachments = new ArrayList<DocumentReference>();

    protected ArrayList<DocumentReference> tenderReferences = new ArrayList<>();

    protected ArrayList<DocumentReference> objectReferences = new ArrayList<>();

    protected ArrayList<DocumentReference> invoiceReferences = new ArrayList<>();

    protected ArrayList<AccountingAccount> buyerAccountingAccounts = new ArrayList<>();

    protected ArrayList<AdvancePayment> advancePayments = new ArrayList<>();

    protected OutputOptions outputOptions = new OutputOptions();

    protected File dataFile;

    protected boolean passthroughDataFile;

    public Invoice() {
        setCurrencyCode("EUR");
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Set invoice type code.
     *
     * @param typeCode type code, null or blank for the default ("380").
     */
    public void setTypeCode(String typeCode) {
        // Null or blank falls back to "380", so the type code is never null and getDisplayTitle
        // can always build a label key from it.
        if (typeCode == null || typeCode.isBlank()) {
            typeCode = "380";
        }
        this.typeCode = typeCode;
    }

    /**
     * Add invoice attachment.
     *
     * @param attachment attachment descriptor.
     */
    public void addAttachment(DocumentReference attachment) {
        attachments.add(attachment);
    }

    /**
     * Get invoice attachments.
     *
     * @return attachments array.
     */
    public DocumentReference[] getAttachments() {
        return attachments.toArray(new DocumentReference[0]);
    }

    /**
     * Check if invoice has attachments.
     *
     * @return true if invoice has attachments.
     */
    public boolean hasAttachments() {
        return attachments != null && attachments.size() > 0;
    }

    /**
     * Clear attachments.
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

    public String getDisplayTitle() {
        if (title != null && !title.isBlank()) {
            return title;
        }
        String typeKey = "title-" + getTypeCode();
        String typeTitle = getLabels().get(typeKey);
        // The labels lookup returns the key itself when no label exists; that is taken as "no type
        // specific title" and the generic invoice label is used instead.
        return typeTitle.equals(typeKey) ? getLabels().get("invoice") : typeTitle;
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

    /**
     * Set to true to exclude buyer reference from output even if set.
     *
     * @param buyerReferenceDisabled true to disable buyer reference.
     */
    public void setBuyerReferenceDisabled(boolean buyerReferenceDisabled) {
        this.buyerReferenceDisabled = buyerReferenceDisabled;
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

    public DocumentReference getReceivingAdviceReference() {
        return receivingAdviceReference;
    }

    public void setReceivingAdviceReference(DocumentReference receivingAdviceReference) {
        this.receivingAdviceReference = receivingAdviceReference;
    }

    public DocumentReference getDespatchAdviceReference() {
        return despatchAdviceReference;
    }

    public void setDespatchAdviceReference(DocumentReference despatchAdviceReference) {
        this.despatchAdviceReference = despatchAdviceReference;
    }

    public String getBusinessProcessType() {
        return businessProcessType;
    }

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

    public String getSpecificationIdFor(Profile profile) {
        if (specificationId != null && !specificationId.isBlank()) {
            // A set specification id is used only if it maps to the requested profile; otherwise
            // the profile's own id wins, so the output never names a profile different from the
            // one being written.
            return Profile.forSpecificationId(specificationId) == profile ? specificationId : profile.getXmlId();
        }
        return profile.getXmlId();
    }

    public void setSpecificationId(String specificationId) {
        this.specificationId = specificationId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * The symbol follows the code only until setCurrencySymbol is called once; after that, code
     * changes keep the manually set symbol.
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        if (currencySymbolFromCode) {
            currencySymbol = CurrencySymbols.forCode(currencyCode);
        }
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String needCurrencySymbol(String fallback) {
        String symbol = getCurrencySymbol();
        if (symbol == null || symbol.isBlank()) {
            symbol = getCurrencyCode();
        }
        if (symbol == null || symbol.isBlank()) {
            symbol = fallback;
        }
        return symbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
        // Turns off automatic symbol derivation for good, including for later setCurrencyCode
        // calls.
        currencySymbolFromCode = false;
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

    public Date getDeliveryDate() {
        // An explicit delivery date takes precedence; the delivery details date is only a
        // fallback.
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

    public boolean hasItemAllowances() {
        for (LineItem item : items) {
            if (item.hasAllowances()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasItemCharges() {
        for (LineItem item : items) {
            if (item.hasCharges()) {
                return true;
            }
        }
        return false;
    }

    public LineItem[] getItems() {
        // Returns a new array each time, so callers changing it do not affect the invoice's items.
        return items.toArray(new LineItem[] {}); // must provide empty array, not null
    }

    public void addItem(LineItem item) {
        items.add(item);
    }

    /**
     * Replaces all items; null leaves the list empty. Null elements inside the array are kept as
     * given.
     */
    public void setItems(LineItem[] items) {
        this.items.clear();
        if (items == null) {
            return;
        }
        for (LineItem item : items) {
            this.items.add(item);
        }
    }

    /**
     * Set invoice billing period.
     *
     * @param start start date.
     * @param end end date.
     */
    public void setBillingPeriod(Date start, Date end) {
        billingPeriodStartDate = start;
        billingPeriodEndDate = end;
    }

    /**
     * Set invoice billing period start date.
     *
     * @param billingPeriodStartDate billing period start date.
     */
    public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
        this.billingPeriodStartDate = billingPeriodStartDate;
    }

    /**
     * Get invoice billing period start date.
     *
     * @return billing period start date or null if not set.
     */
    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    /**
     * Set invoice billing period end date.
     *
     * @param billingPeriodEndDate billing period end date.
     */
    public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    /**
     * Get invoice billing period end date.
     *
     * @return billing period end date or null if not set.
     */
    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    /**
     * Check if invoice billing period was set up.
     *
     * @return true if billing period was set up.
     */
    public boolean hasBillingPeriod() {
        return billingPeriodStartDate != null && billingPeriodEndDate != null;
    }

    /**
     * Add an invoice free note.
     *
     * @param note note object.
     */
    public void addNote(Note note) {
        notes.add(note);
    }

    /**
     * Add free note.
     *
     * @param text note text.
     */
    public void addNote(String text) {
        Note note = new Note();
        note.setContent(text);
        addNote(note);
    }

    /**
     * Get free notes.
     *
     * @return notes array.
     */
    public Note[] getNotes() {
        return notes.toArray(new Note[]{});
    }

    /**
     * Set free notes array, replacing any previously set.
     *
     * @param notes array of free notes.
     */
    public void setNotes(Note[] notes) {
        this.notes.clear();
        if (notes == null) {
            return;
        }
        for (Note note : notes) {
            this.notes.add(note);
        }
    }

    /**
     * Check there are any free notes.
     *
     * @return true if there is at least one note.
     */
    public boolean hasNotes() {
        return notes.size() != 0;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public BinaryObject getLogo() {
        return logo;
    }

    public void setLogo(BinaryObject logo) {
        this.logo = logo;
    }

    public InvoiceLabels getLabels() {
        if (labels != null && labels.getInvoice() == null) {
            // Labels are bound to this invoice on first access, so a labels object created with
            // the field still resolves invoice dependent text.
            labels.setInvoice(this); // lazy init
        }
        return labels;
    }

    public void setLabels(InvoiceLabels labels) {
        // Null is replaced by default labels so getLabels never has to deal with a missing object.
        if (labels == null) {
            labels = new InvoiceLabels();
        }
        labels.setInvoice(this);
        this.labels = labels;
    }

    public TaxBreakdown getTaxBreakdown() {
        return taxBreakdown;
    }

    public void setTaxBreakdown(TaxBreakdown taxBreakdown) {
        // Null is replaced by an empty breakdown because the tax calculation reads this field
        // without a null check.
        if (taxBreakdown == null) {
            taxBreakdown = new TaxBreakdown();
        }
        this.taxBreakdown = taxBreakdown;
    }

    public String getTaxExemptionReason() {
        return taxExemptionReason;
    }

    /**
     * Get tax exemption reason for specific tax code+rate.
     * If the tax breakdown object contains the specified tax code+rate
     * the corresponding reason is returned, otherwise the invoice reason.
     *
     * @param taxCodeRate tax code with tax rate.
     * @return tax exemption reason, may be null.
     */
    public String getTaxExemptionReason(TaxCodeRate taxCodeRate) {
        String taxExemptionReason = getTaxExemptionReason();
        if (getTaxBreakdown() != null) {
            TaxItem tbi = getTaxBreakdown().get(taxCodeRate);
            if (tbi != null) {
                // The per-rate item decides the reason and gets the invoice reason as its default.
                taxExemptionReason = tbi.getExemptionReason(taxExemptionReason);
            }
        }
        return taxExemptionReason;
    }

    public void setTaxExemptionReason(String taxExemptionReason) {
        this.taxExemptionReason = taxExemptionReason;
    }

    /**
     * Add invoice tender reference.
     *
     * @param tenderRef tender or lot reference descriptor.
     */
    public void addTenderReference(DocumentReference tenderRef) {
        tenderReferences.add(tenderRef);
    }

    /**
     * Get invoice tender references.
     *
     * @return tender references array.
     */
    public DocumentReference[] getTenderReferences() {
        return tenderReferences.toArray(new DocumentReference[0]);
    }

    /**
     * Check if invoice has tender references.
     *
     * @return true if invoice has tender references.
     */
    public boolean hasTenderReferences() {
        return tenderReferences != null && tenderReferences.size() > 0;
    }

    /**
     * Clear tender references.
     */
    public void clearTenderReferences() {
        tenderReferences.clear();
    }

    /**
     * Add object reference.
     *
     * @param docRef object reference descriptor.
     */
    public void addObjectReference(DocumentReference docRef) {
        objectReferences.add(docRef);
    }

    /**
     * Get object references.
     *
     * @return array with object references.
     */
    public DocumentReference[] getObjectReferences() {
        return objectReferences.toArray(new DocumentReference[0]);
    }

    /**
     * Check if invoice has object references.
     *
     * @return true if invoice has object references.
     */
    public boolean hasObjectReferences() {
        return objectReferences != null && objectReferences.size() > 0;
    }

    /**
     * Clear object references.
     */
    public void clearObjectReferences() {
        objectReferences.clear();
    }

    /**
     * Add invoice reference.
     *
     * @param invoiceRef invoice reference descriptor.
     */
    public void addInvoiceReference(DocumentReference invoiceRef) {
        invoiceReferences.add(invoiceRef);
    }

    /**
     * Get invoice references
     *
     * @return list of invoice references.
     */
    public DocumentReference[] getInvoiceReferences() {
        return invoiceReferences.toArray(new DocumentReference[0]);
    }

    /**
     * Check if there's at least one reference to a preceding invoice.
     *
     * @return true if there's at least one invoice reference.
     */
    public boolean hasInvoiceReferences() {
        return invoiceReferences.size() > 0;
    }

    /**
     * Clear invoice references.
     */
    public void clearInvoiceReferences() {
        invoiceReferences.clear();
    }

    /**
     * Add buyer accounting account record.
     *
     * @param accountingAccount account record.
     */
    public void addBuyerAccountingAccount(AccountingAccount accountingAccount) {
        buyerAccountingAccounts.add(accountingAccount);
    }

    /**
     * Add buyer accounting account records.
     *
     * @param buyerAccountingAccs array with buyer accounting accounts.
     */
    public void addBuyerAccountingAccounts(AccountingAccount[] buyerAccountingAccs) {
        if (buyerAccountingAccs == null || buyerAccountingAccs.length == 0) {
            return;
        }
        for (AccountingAccount acc : buyerAccountingAccs) {
            addBuyerAccountingAccount(acc);
        }
    }

    /**
     * Add advance payment to invoice.
     *
     * @param advancePayment advance payment.
     */
    public void addAdvancePayment(AdvancePayment advancePayment) {
        // Null payments are ignored so the sum of paid amounts never meets a null entry.
        if (advancePayment != null) {
            advancePayments.add(advancePayment);
        }
    }

    /**
     * Get invoice advance payments.
     *
     * @return payment array always.
     */
    public AdvancePayment[] getAdvancePayments() {
        return advancePayments.toArray(new AdvancePayment[advancePayments.size()]);
    }

    /**
     * Check if there are any advance payments.
     *
     * @return true if there are any advance payments.
     */
    public boolean hasAdvancePayments() {
        return advancePayments.size() > 0;
    }

    /**
     * Clear advance payments.
     */
    public void clearAdvancePayments() {
        advancePayments.clear();
    }

    /**
     * Get buyer accounting account records.
     *
     * @return accounting accounts array.
     */
    public AccountingAccount[] getBuyerAccountingAccounts() {
        return buyerAccountingAccounts.toArray(new AccountingAccount[0]);
    }

    /**
     * Check if there are any buyer accounting account records.
     *
     * @return true if there are.
     */
    public boolean hasBuyerAccountingAccounts() {
        return buyerAccountingAccounts.size() > 0;
    }

    /**
     * Clear buyer accounting accounts.
     */
    public void clearBuyerAccountingAccounts() {
        buyerAccountingAccounts.clear();
    }

    /**
     * Get list of charges.
     *
     * @return list with charges, empty array if there are no charges.
     */
    public Charge[] getCharges() {
        if (charges.isEmpty()) {
            return new Charge[] {};
        }
        return charges.toArray(new Charge[] {});
    }

    /**
     * Set charges on document level.
     *
     * @param charges document charges array
     */
    public void setCharges(Charge[] charges) {
        this.charges.clear();
        addCharges(charges);
    }

    /**
     * Add document level charges.
     *
     * @param charges charges to add
     */
    public void addCharges(Charge[] charges) {
        if (charges == null) {
            return;
        }
        for (Charge charge : charges) {
            addCharge(charge);
        }
    }

    /**
     * Add a document level charge.
     *
     * @param charge charge to add
     */
    public void addCharge(Charge charge) {
        // Null charges are skipped here and in addCharges, so the list never holds null for the
        // totals loops.
        if (charge == null) {
            return;
        }
        this.charges.add(charge);
    }

    /**
     * Check if document has any charges.
     *
     * @return true if yes.
     */
    public boolean hasCharges() {
        return charges != null && charges.size() > 0;
    }

    /**
     * Get the sum of all charges' percent values.
     *
     * @return charges percents sum.
     */
    public BigDec sumChargesPercent() {
        BigDec sum = BigDec.V0;
        for (Charge charge : charges) {
            sum = sum.add(charge.getPercent());
        }
        return sum;
    }

    /**
     * Get list of allowances.
     *
     * @return list of document allowances, empty array if there are none.
     */
    public Allowance[] getAllowances() {
        return allowances.toArray(new Allowance[] {});
    }

    /**
     * Set allowances on document level.
     *
     * @param allowances allowances array
     */
    public void setAllowances(Allowance[] allowances) {
        this.allowances.clear();
        addAllowances(allowances);
    }

    /**
     * Add allowances to document level.
     *
     * @param allowances allowances array
     */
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
        this.allowances.add(allowance);
    }

    public boolean hasAllowances() {
        return allowances != null && allowances.size() > 0;
    }

    /**
     * Get the sum of all allowances percent values.
     *
     * @return allowances percents sum.
     */
    public BigDec sumAllowancesPercent() {
        BigDec sum = BigDec.V0;
        for (Allowance allowance : allowances) {
            sum = sum.add(allowance.getPercent());
        }
        return sum;
    }

    /**
     * Check if there are any document level allowances or charges.
     *
     * @return true if there are any.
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

    /**
     * Get delivery details but NOT delivery date.
     *
     * @return delivery details.
     */
    public DeliveryDetails getDeliveryDetails() {
        return deliveryDetails;
    }

    /**
     * Set delivery details but NO delivery date.
     * Call setDeliveryDate after this for that.
     *
     * @param deliveryDetails delivery details.
     */
    public void setDeliveryDetails(DeliveryDetails deliveryDetails) {
        this.deliveryDetails = deliveryDetails;
    }

    public Totals getTotals() {
        return totals;
    }

    public void setTotals(Totals totals) {
        // Null is replaced by fresh totals because calculateAmounts reads and writes this object
        // directly.
        if (totals == null) {
            totals = new Totals();
        }
        this.totals = totals;
    }

    public File getDataFile() {
        return dataFile;
    }

    public void setDataFile(File dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * True if the data file is to be used as-is.
     *
     * @return true if data file used without modifications.
     */
    public boolean isPassthroughDataFile() {
        return passthroughDataFile;
    }

    public void setPassthroughDataFile(boolean passthroughDataFile) {
        this.passthroughDataFile = passthroughDataFile;
    }

    /**
     * Call this after all items, allowances and charges were added
     * or changed to collect unique tax rates into a set.
     *
     * @return set of tax codes+rates calculated in document.
     */
    public Set<TaxCodeRate> collectTaxCodeRates() {
        HashSet<TaxCodeRate> taxKeys = new HashSet<TaxCodeRate>();
        for (LineItem lineItem : items) {
            // The set removes duplicates, so each tax code and rate appears once however many
            // lines use it.
            TaxCodeRate taxCodeRate = lineItem.getProduct().getTaxCodeRate();
            taxKeys.add(taxCodeRate);
        }
        for (Allowance allowance : allowances) {
            TaxCodeRate taxCodeRate = allowance.getTaxCodeRate();
            taxKeys.add(taxCodeRate);
        }
        for (Charge charge : charges) {
            TaxCodeRate taxCodeRate = charge.getTaxCodeRate();
            taxKeys.add(taxCodeRate);
        }
        return taxKeys;
    }

    /**
     * Calculate amounts and total for each taxation item in the tax breakdown.
     */
    private void calculateTaxAmounts() {
        // Tax items are collected here and only put into the breakdown after all sums are
        // accumulated, so a rate with no preset net amount is built from line items, allowances
        // and charges rather than taken as given.
        HashMap<TaxCodeRate, TaxItem> missingItems = new HashMap<TaxCodeRate, TaxItem>();
        Set<TaxCodeRate> collectedTaxCodeRates = collectTaxCodeRates();
        for (TaxCodeRate taxCodeRate : collectedTaxCodeRates) {
            // A breakdown entry with a net amount is trusted and only has its tax recalculated; an
            // entry without one is zeroed and rebuilt from the document lines below.
            if (taxBreakdown.get(taxCodeRate) == null) {
                TaxItem ti = new TaxItem(taxCodeRate);
                ti.setZeroAmounts();
                missingItems.put(taxCodeRate, ti);
            } else {
                TaxItem ti = taxBreakdown.get(taxCodeRate);
                if (ti.getNetAmount() == null) {
                    ti.setZeroAmounts();
                    missingItems.put(taxCodeRate, ti);
                } else {
                    ti.calculateAmounts(); // calculate tax amount automatically
                }
            }
        }
        // Breakdown entries whose rate no longer occurs in any line, allowance or charge are kept
        // and still get zeroed or recalculated, so getTaxItems never holds an item with a null net
        // amount.
        for (TaxCodeRate taxCodeRate : taxBreakdown.getTaxCodeRates()) {
            if (!collectedTaxCodeRates.contains(taxCodeRate)) {
                TaxItem ti = taxBreakdown.get(taxCodeRate);
                if (ti.getNetAmount() == null) {
                    ti.setZeroAmounts();
                } else {
                    ti.calculateAmounts(); // calculate tax amount automatically
                }
            }
        }
        // When every rate already has a preset net amount, the per-line accumulation is skipped
        // and line item amounts are left as they were calculated before.
        if (missingItems.size() == 0) {
            return;
        }
        for (LineItem lineItem : items) {
            lineItem.calculateAmounts(); // calculate tax amount automatically
            TaxCodeRate taxCodeRate = lineItem.getProduct().getTaxCodeRate();
            TaxItem currItem = missingItems.get(taxCodeRate);
            if (currItem != null) {
                currItem.addNetAmount(lineItem.getNetAmount());
                currItem.addTaxAmount(lineItem.getTaxAmount());
                currItem.addGrossAmount(lineItem.getGrossAmount());
            }
        }
        // Document allowances reduce the rate's net, tax and gross; e.g. items net 100 at one rate
        // plus an allowance net 10 give a rebuilt net of 90.
        for (Allowance allowance : allowances) {
            TaxCodeRate taxCodeRate = allowance.getTaxCodeRate();
            TaxItem currItem = missingItems.get(taxCodeRate);
            if (currItem != null) {
                currItem.subtractNetAmount(allowance.getNetAmount());
                currItem.subtractTaxAmount(allowance.getTaxAmount());
                currItem.subtractGrossAmount(allowance.getGrossAmount());
            }
        }
        for (Charge charge : charges) {
            TaxCodeRate taxCodeRate = charge.getTaxCodeRate();
            TaxItem currItem = missingItems.get(taxCodeRate);
            if (currItem != null) {
                currItem.addNetAmount(charge.getNetAmount());
                currItem.addTaxAmount(charge.getTaxAmount());
                currItem.addGrossAmount(charge.getGrossAmount());
            }
        }
        // recalculateAmounts runs after all additions and subtractions, so any derived value in
        // the item reflects the final sums.
        for (TaxItem taxItem : missingItems.values()) {
            if (taxItem.getNetAmount() == null)
                taxItem.setZeroAmounts();
            taxItem.recalculateAmounts();
            taxBreakdown.put(taxItem);
        }
    }

    /**
     * Calculate document totals.
     */
    public void calculateAmounts() {

        // Advance payments are calculated first because their paid sums feed the prepaid amount
        // below.
        for (AdvancePayment advancePayment : advancePayments) {
            advancePayment.calculateAmounts();
        }

        // set up prepaid amount from advance payments, if it was not set up manually
        boolean noPrepaidAmount = totals.getPrepaidAmount() == null || totals.getPrepaidAmount().isZero();
        if (noPrepaidAmount && hasAdvancePayments()) {
            totals.setPrepaidAmount(AdvancePayments.sumPaid(getAdvancePayments()));
        }

        // default unset prepaid and rounding amounts to zero
        if (totals.getPrepaidAmount() == null) {
            totals.setPrepaidAmount(BigDec.ZERO);
        }
        if (totals.getRoundingAmount() == null) {
            totals.setRoundingAmount(BigDec.ZERO);
        }

        // Each total is derived only when null, so a value preset by the caller is kept and all
        // later totals are built on it; clear a total to have it recalculated.
        if (totals.getItemsNetAmount() == null) {
            BigDec sum = BigDec.V0;
            for (LineItem lineItem : items) {
                lineItem.calculateAmounts();
                sum = sum.add(lineItem.getNetAmount());
            }
            totals.setItemsNetAmount(sum.roundAmount());
        }

        // calculate all document level allowances
        for (Allowance allowance : allowances) {
            // Allowances and charges are calculated against the items net amount, so this must run
            // after that total is known; percent based ones depend on it.
            allowance.calculateAmounts(totals.getItemsNetAmount());
        }

        // calculate all document level charges
        for (Charge charge : charges) {
            charge.calculateAmounts(totals.getItemsNetAmount());
        }

        // before calculating net amount = items sum + charges sum - allowances sum
        // we have to calculate the charge and allowance sums

        if (totals.getChargesNetAmount() == null) {
            BigDec sum = BigDec.V0;
            for (Charge charge : charges) {
                sum = sum.add(charge.getNetAmount());
            }
            totals.setChargesNetAmount(sum.roundAmount());
        }

        if (totals.getAllowancesNetAmount() == null) {
            BigDec sum = BigDec.V0;
            for (Allowance allowance : allowances) {
                sum = sum.add(allowance.getNetAmount());
            }
            totals.setAllowancesNetAmount(sum.roundAmount());
        }

        // Example: items 100.00, charges 5.00, allowances 10.00 give net 95.00.
        if (totals.getNetAmount() == null) {
            BigDec sum = totals.getItemsNetAmount();
            sum = sum.add(totals.getChargesNetAmount());
            sum = sum.subtract(totals.getAllowancesNetAmount());
            totals.setNetAmount(sum.roundAmount());
        }

        // OK, now we can calculate the tax amounts
        calculateTaxAmounts();

        if (totals.getGrossAmount() == null) {
            BigDec sum = totals.getNetAmount();
            for (TaxItem taxItem : taxBreakdown.getTaxItems()) {
                sum = sum.add(taxItem.getTaxAmount());
            }
            totals.setGrossAmount(sum.roundAmount());
        }

        // Tax total is derived from gross minus net, so it matches the sum of per-rate taxes only
        // when gross was derived here too.
        if (totals.getTaxAmount() == null) {
            BigDec sum = totals.getGrossAmount().subtract(totals.getNetAmount());
            totals.setTaxAmount(sum.roundAmount());
        }

        // gross = net + sum(all taxAmount)
        // due amount = gross - prepaid + rounding
        if (totals.getDueAmount() == null) {
            // Example: gross 113.05, prepaid 50.00, rounding 0.01 give a due amount of 63.06.
            BigDec sum = totals.getGrossAmount().subtract(totals.getPrepaidAmount()).add(totals.getRoundingAmount());
            totals.setDueAmount(sum.roundAmount());
        }

    }

    /**
     * A null replacement or a null or blank text leaves the text unchanged, so unresolved
     * placeholders stay visible in the output rather than being removed.
     */
    private String replaceAll(String str, String replacement, String... placeholders) {
        if (replacement == null || str == null || str.isBlank()) {
            return str;
        }
        for (String placeholder : placeholders) {
            // Every alias of a placeholder is replaced with the same value, so English and German
            // placeholder spellings can be mixed in one text.
            str = str.replace(placeholder, replacement);
        }
        return str;
    }

    /**
     * Replace placeholders in payment terms with values.
     */
    public void replacePaymentTermsPlaceholders() {

        if (getPayment() == null) {
            return;
        }

        String terms = getPayment().getTerms();
        if (terms == null || terms.isBlank()) {
            return;
        }

        OutputOptions outputOptions = getOutputOptions();
        // Formatting falls back to default output options when none are set, so placeholders are
        // still filled.
        if (outputOptions == null) {
            outputOptions = new OutputOptions();
        }

        // prepare placeholder values
        String dueDate = outputOptions.formatDate(getDueDate());
        String issueDate = outputOptions.formatDate(getIssueDate());
        String dueAmount = outputOptions.formatAmount22(getTotals().getDueAmount(), null);
        // The symbol falls back to the currency code, then to the given fallback, when no symbol
        // is known.
        String currency = needCurrencySymbol("€");
        // A missing buyer yields an empty id, which replaces the placeholder with nothing instead
        // of leaving it in place.
        String buyerId = (getBuyer() == null ? "" : getBuyer().getId());

        terms = replaceAll(terms, getNumber(), "[invoice_number]", "[Rechnungsnummer]");
        terms = replaceAll(terms, dueAmount, "[due_amount]", "[Endbetrag]");
        terms = replaceAll(terms, dueDate, "[due_date]", "[Fälligkeitsdatum]");
        terms = replaceAll(terms, issueDate, "[issue_date]", "[Rechnungsdatum]");
        terms = replaceAll(terms, currency, "[currency]", "[Währung]");
        terms = replaceAll(terms, buyerId, "[buyer_id]", "[Käuferkennung]", "[Kundennummer]");

        // replace used payment method info on document level
        // only the first payment method is used
        PaymentMethod[] paymentMethods =
                getPayment().getPaymentMethods();
        // Only the first payment method fills bank and card placeholders; placeholders of any
        // further methods are not resolved.
        if (paymentMethods.length >= 1) {
            PaymentMethod pm = paymentMethods[0];
            terms = replaceAll(terms, pm.getIban(), "[IBAN]", "[iban]");
            terms = replaceAll(terms, pm.getBan(), "[BAN]", "[ban]");
            terms = replaceAll(terms, pm.getBic(), "[BIC]", "[bic]");
            terms = replaceAll(terms, pm.getBankName(), "[bank_name]", "[Bankname]");
            terms = replaceAll(terms, pm.getCreditorId(), "[creditor_id]", "[Gläubiger-ID]", "[GläubigerID]");
            terms = replaceAll(terms, pm.getDirectDebitMandate(), "[mandate_reference]", "[Mandatsreferenz]");
            terms = replaceAll(terms, pm.getInformation(), "[payment_service]", "[Zahlungsdienst]");
            terms = replaceAll(terms, pm.getCardNumber(), "[card_number]", "[Kartennummer]");
        }

        terms = replaceAll(terms, resolvedPaymentReference(), "[payment_reference]", "[Verwendungszweck]");

        getPayment().setTerms(terms);

    }

    /**
     * Replace placeholders in payment reference with values.
     */
    public void replacePaymentReferencePlaceholders() {
        if (getPayment() == null) {
            return;
        }
        getPayment().setReference(resolvedPaymentReference());
    }

    private String resolvedPaymentReference() {
        String pmref = getPayment().getReference();
        // Each buyer value falls back to an empty string without a buyer, so the placeholders are
        // removed from the reference.
        String buyerId = (getBuyer() == null ? "" : getBuyer().getId());
        String buyerName = (getBuyer() == null ? "" : getBuyer().getNameFormat("plain"));
        String buyerTradeName = (getBuyer() == null ? "" : getBuyer().getTradeName());
        pmref = replaceAll(pmref, getNumber(), "[invoice_number]", "[Rechnungsnummer]");
        pmref = replaceAll(pmref, buyerName, "[buyer_name]", "[Käufername]");
        pmref = replaceAll(pmref, buyerTradeName, "[buyer_trade_name]", "[Käuferhandelsname]");
        pmref = replaceAll(pmref, buyerId, "[buyer_id]", "[Käuferkennung]", "[Kundennummer]");
        return pmref;
    }

    /**
     * Replace all placeholders in payment reference and payment terms.
     */
    public void replacePlaceholders() {
        // Reference placeholders are resolved and stored first; the terms step then reads the
        // already resolved reference, so [payment_reference] in the terms gets the final text
        // either way.
        replacePaymentReferencePlaceholders();
        replacePaymentTermsPlaceholders();
    }

    /**
     * Complete invoice calculations and placeholders.
     */
    public void complete() {
        // Amounts are calculated before placeholders are replaced because the terms use the due
        // amount, which is null until calculated.
        calculateAmounts();
        replacePlaceholders();
    }

}
