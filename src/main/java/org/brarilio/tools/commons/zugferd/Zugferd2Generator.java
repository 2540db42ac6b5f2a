/*
 * Turns an invoice model into cross-industry invoice XML. generateXml builds the document top-down
 * through nested XmlBuilder lambdas: the context, the document header, the line items, and then
 * header agreement, delivery and settlement. Each overloaded toXml helper returns a self-contained
 * fragment string, which its caller appends. generateXml creates the calc and currencyIdAttr
 * fields before any fragment is built, and the settlement sections and the discount-terms helper
 * read them. The profile field changes which optional elements (fax, contacts, percent-based
 * allowances) are written.
 */
package org.brarilio.tools.commons.zugferd;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Map;

/**
 * Builds ZUGFeRD 2 / Factur-X cross-industry invoice XML from an Invoice. The XML is built lazily
 * and cached in zugferdXml until setProfile or setInvoice clears it.
 */
public class Zugferd2Generator implements ZugferdGenerator {

    /**
     * Holds the raw, unprettified XML; getZugferdXml prettifies it again on every call rather than
     * storing the prettified form.
     */
    protected String zugferdXml;
    protected Invoice invoice;
    /**
     * Recreated from the current invoice at the start of each generateXml run; the header totals,
     * the tax breakdown, charge and allowance amounts, and the discount-terms basis amount all
     * read it.
     */
    protected InvoiceCalculator calc;
    protected Profile profile = Profile.ZF_EN16931;
    /**
     * Built in generateXml from the invoice currency; in the shown code it is attached only to
     * TaxTotalAmount in the monetary summation.
     */
    protected XmlBuilder.Attrib currencyIdAttr;
    protected ZugferdDateFormat DATE_FORMAT = ZugferdDateFormat.DATE;
    protected AdditionalFileEmbedMode additionalFileEmbedMode = AdditionalFileEmbedMode.XML;

    @Override
    public AdditionalFileEmbedMode getAdditionalFileEmbedMode() {
        return additionalFileEmbedMode;
    }

    @Override
    public void setAdditionalFileEmbedMode(AdditionalFileEmbedMode additionalFileEmbedMode) {
        this.additionalFileEmbedMode = additionalFileEmbedMode;
    }

    @Override
    public AdditionalFileEmbedMode determineApplicableFileEmbedMode() {
        if (invoice != null) {
            AdditionalFileEmbedMode fileEmbedMode = invoice.getAdditionalFileEmbedMode();
            if (fileEmbedMode != null) {
                return fileEmbedMode;
            }
        }
        if (additionalFileEmbedMode != null) {
            return additionalFileEmbedMode;
        }
        return AdditionalFileEmbedMode.XML;
    }

    /**
     * Rates and percentages use two decimal places, so a rate of 19 becomes a two-digit figure;
     * CalculationPercent values also go through this method.
     */
    protected String vatFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 2);
    }

    protected String currencyFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 2);
    }

    /**
     * Unit prices and quantities keep four decimal places, while amounts from currencyFormat keep
     * two, so per-unit values retain more precision than totals.
     */
    protected String priceFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 4);
    }

    protected String quantityFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 4);
    }

    /**
     * Treats null, empty and whitespace-only strings alike, e.g. "  " yields false, so optional
     * elements are skipped for all three.
     */
    protected boolean isNotBlank(String str) {
        return (str != null) && !str.isBlank();
    }

    @Override
    public void setInvoice(Invoice invoice) {
        // Clearing the cached XML forces the next getZugferdXml call to regenerate from the new
        // invoice instead of returning stale output.
        this.invoice = invoice;
        zugferdXml = null;
    }

    @Override
    public Invoice getInvoice() {
        return invoice;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(Profile profile) {
        // The profile affects the guideline ID and several optional elements, so the cache is
        // dropped here as well.
        this.profile = profile;
        zugferdXml = null;
    }

    @Override
    public String getZugferdXml() {
        if (zugferdXml == null) {
            generateXml();
        }
        return XmlTools.prettify(zugferdXml);
    }

    protected void generateXml() {
        // The calculator and the currency attribute must exist before the builder lambdas below
        // run, because the settlement and summation sections read both fields.
        calc = new InvoiceCalculator(invoice);
        currencyIdAttr = new XmlBuilder.Attrib("currencyID", invoice.getCurrency());

        XmlBuilder xb0 = new XmlBuilder();
        // The XML declaration is written as raw tokens with attributes, ahead of the root element,
        // so it stays the first output.
        xb0.add("<?xml");
        xb0.addAttr("version", "1.0");
        xb0.addAttr("encoding", "UTF-8");
        xb0.add("?>");

        xb0.addElem("<rsm:CrossIndustryInvoice>", (xb1,c1) -> {

            // The setAttrib calls declare the rsm, ram, udt and qdt prefixes used by every element
            // below; the two-argument lambda form exposes the element itself so attributes can be
            // set on it.
            c1.setAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            c1.setAttrib("xmlns:rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100");
            c1.setAttrib("xmlns:ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100");
            c1.setAttrib("xmlns:udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100");
            c1.setAttrib("xmlns:qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100");

            xb1.addElem("<rsm:ExchangedDocumentContext>", xb2 -> {
                xb2.addElem("<ram:BusinessProcessSpecifiedDocumentContextParameter>", xb3 -> xb3
                        .addTextElem("<ram:ID>", invoice.getBusinessProcessType("urn:fdc:peppol.eu:2017:poacc:billing:01:1.0")));
                // The guideline ID comes from the current profile, which is one reason a profile
                // change must invalidate the cache.
                xb2.addElem("<ram:GuidelineSpecifiedDocumentContextParameter>", xb3 -> xb3
                        .addTextElem("<ram:ID>", getProfile().getXmlId()));
            });

            xb1.addElem("<rsm:ExchangedDocument>", xb2 -> {
                xb2.addTextElem("<ram:ID>", invoice.getNumber());
                xb2.addTextElem("<ram:TypeCode>", invoice.getTypeCode());
                // Dates written as XML elements go through DATE_FORMAT's udt form; only the
                // invoice reference date further down uses the qdt form.
                xb2.addXmlElem("<ram:IssueDateTime>", DATE_FORMAT.udtFormat(invoice.getIssueDate()));
                if (invoice.hasNotes()) {
                    for (Note note : invoice.getNotes()) {
                        xb2.addElem("<ram:IncludedNote>", xb3 -> {
                            xb3.addTextElem("<ram:Content>", note.getContent());
                            xb3.addTextElemIfNotBlank("<ram:SubjectCode>", note.getSubjectCode());
                        });
                    }
                }
            });

            xb1.addElem("<rsm:SupplyChainTradeTransaction>", xb2 -> {

                // Line IDs are assigned sequentially from 1 in the iteration order of getItems,
                // e.g. three items get "1", "2", "3"; they are not taken from the items
                // themselves.
                int lineID = 0;
                for (LineItem item : invoice.getItems()) {
                    lineID += 1;
                    // All line items are appended inside the transaction before the header
                    // agreement, delivery and settlement blocks, so they precede those blocks in
                    // the output.
                    xb2.add(toXml(item, lineID));
                }

                xb2.addElem("<ram:ApplicableHeaderTradeAgreement>", xb3 -> {

                    xb3.addTextElemIfNotBlank("<ram:BuyerReference>", invoice.getBuyerReference());
                    // The Seller overload marks the party as sender and the Buyer overload does
                    // not, which decides whether the party's contact is written under the default
                    // profile.
                    xb3.addXmlElem("<ram:SellerTradeParty>", toXml(invoice.getSeller()));
                    xb3.addXmlElem("<ram:BuyerTradeParty>", toXml(invoice.getBuyer()));

                    if (isNotBlank(invoice.getSellerOrderReference())) {
                        xb3.addElem("<ram:SellerOrderReferencedDocument>", xb4 -> xb4
                                .addTextElem("<ram:IssuerAssignedID>", invoice.getSellerOrderReference()));
                    }

                    if (isNotBlank(invoice.getBuyerOrderReference())) {
                        xb3.addElem("<ram:BuyerOrderReferencedDocument>", xb4 -> xb4
                                .addTextElem("<ram:IssuerAssignedID>", invoice.getBuyerOrderReference()));
                    }

                    if (isNotBlank(invoice.getContractReference())) {
                        xb3.addElem("<ram:ContractReferencedDocument>", xb4 -> xb4
                                .addTextElem("<ram:IssuerAssignedID>", invoice.getContractReference()));
                    }

                    if (invoice.hasAdditionalReferencedFiles()) {
                        // Resolved once before the loop, so every attachment of this invoice uses
                        // the same mode.
                        AdditionalFileEmbedMode fileEmbedMode = determineApplicableFileEmbedMode();
                        for (FileAttachment fa : invoice.getAdditionalReferencedFiles()) {
                            xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                                xb4.addTextElemIfNotBlank("<ram:IssuerAssignedID>", fa.getIdOrFilename());
                                xb4.addTextElem("<ram:TypeCode>", "916");
                                // In PDF mode only a "#ef=" reference to the filename is written
                                // and no file bytes go into the XML; in every other mode the data
                                // is Base64-encoded inline with its mime type and filename as
                                // attributes.
                                if (fileEmbedMode == AdditionalFileEmbedMode.PDF) {
                                    xb4.addTextElem("<ram:URIID>", "#ef=" + fa.getFilename());
                                } else {
                                    xb4.addTextElemIfNotBlank("<ram:Name>", fa.getDescription());
                                    xb4.addElem("<ram:AttachmentBinaryObject>", (xb5, c5) -> {
                                        c5.setAttrib("mimeCode", fa.getMimetype());
                                        c5.setAttrib("filename", fa.getFilename());
                                        xb5.add(Base64.getEncoder().encodeToString(fa.getData()));
                                    });
                                }
                            });
                        }
                    }

                    // The project element depends only on the ID; the name is written inside it
                    // only if present.
                    if (isNotBlank(invoice.getSpecifiedProcuringProjectID())) {
                        xb3.addElem("<ram:SpecifiedProcuringProject>", xb4 -> {
                            xb4.addTextElem("<ram:ID>", invoice.getSpecifiedProcuringProjectID());
                            xb4.addTextElemIfNotBlank("<ram:Name>", invoice.getSpecifiedProcuringProjectName());
                        });
                    }

                });

                xb2.addElem("<ram:ApplicableHeaderTradeDelivery>", xb3 -> {
                    // The delivery address is rendered by the trade-party helper with isShipTo
                    // true, which drops the VAT and tax registrations from the ship-to party.
                    if (invoice.getDeliveryAddress() != null) {
                        xb3.addElem("<ram:ShipToTradeParty>", xb4 -> xb4
                                .add(toXml(invoice.getDeliveryAddress(), false, true)));
                    }
                    if (invoice.getDeliveryDate() != null) {
                        xb3.addElem("<ram:ActualDeliverySupplyChainEvent>", xb4 -> xb4
                                .addXmlElem("<ram:OccurrenceDateTime>", DATE_FORMAT.udtFormat(invoice.getDeliveryDate())));
                    }
                });

                xb2.addElem("<ram:ApplicableHeaderTradeSettlement>", xb3 -> {
                    // Falls back to the invoice number only when the payment or its reference is
                    // null; an empty or blank reference is not replaced, because only null
                    // triggers the fallback.
                    String paymentReference = invoice.getPayment() != null ? invoice.getPayment().getReference() : null;
                    if (paymentReference == null) {
                        paymentReference = invoice.getNumber();
                    }
                    xb3.addTextElemIfNotBlank("<ram:PaymentReference>", paymentReference);
                    xb3.addTextElemIfNotBlank("<ram:InvoiceCurrencyCode>", invoice.getCurrency());

                    // A null payment makes toXml(Payment) return its empty string.
                    xb3.add(toXml(invoice.getPayment()));

                    // One ApplicableTradeTax element is written per category-and-rate key of the
                    // calculator's map, in the map's key iteration order; keys whose amount is
                    // null are skipped.
                    Map<VatCodeRateId, VatAmount> vatAmountMap = calc.getVatAmountMap();
                    for (VatCodeRateId vatCodeRateId : vatAmountMap.keySet()) {
                        VatAmount amount = vatAmountMap.get(vatCodeRateId);
                        if (amount == null) {
                            continue;
                        }
                        TaxItem taxItem = invoice.getTaxBreakdown().get(vatCodeRateId);

                        // The argument "S" is passed as a default category for the header tax; the
                        // charge and allowance sections below call getCategoryCode without one.
                        String taxCode = vatCodeRateId.getCategoryCode("S");
                        // ExemptionReason is written only for categories that TaxCategoryCodes
                        // reports as carrying one; for other categories the reason is computed but
                        // never emitted.
                        boolean setExemptionReason = TaxCategoryCodes.hasExemptionReason(taxCode);
                        // The invoice-wide exemption reason is passed as the argument, so the
                        // breakdown entry's reason is combined with the document-level reason
                        // here.
                        String taxExemptionReason = taxItem.getExemptionReason(invoice.getTaxExemptionReason());

                        xb3.addElem("<ram:ApplicableTradeTax>", xb4 -> {
                            xb4.addTextElem("<ram:CalculatedAmount>", currencyFormat(amount.getCalculated()));
                            xb4.addTextElem("<ram:TypeCode>", "VAT");
                            if (setExemptionReason) {
                                xb4.addTextElemIfNotBlank("<ram:ExemptionReason>", taxExemptionReason);
                            }
                            xb4.addTextElem("<ram:BasisAmount>", currencyFormat(amount.getBasis()));
                            xb4.addTextElem("<ram:CategoryCode>", taxCode);
                            xb4.addTextElem("<ram:RateApplicablePercent>", vatFormat(vatCodeRateId.getRate()));
                        });

                    }

                    // The period element appears when at least one bound is known, and each bound
                    // is written independently, so an open-ended period with only a start date is
                    // allowed.
                    if (invoice.getBillingPeriodStartDate() != null || invoice.getBillingPeriodEndDate() != null) {
                        xb3.addElem("<ram:BillingSpecifiedPeriod>", xb4 -> {
                            if (invoice.getBillingPeriodStartDate() != null) {
                                xb4.addXmlElem("<ram:StartDateTime>", DATE_FORMAT.udtFormat(invoice.getBillingPeriodStartDate()));
                            }
                            if (invoice.getBillingPeriodEndDate() != null) {
                                xb4.addXmlElem("<ram:EndDateTime>", DATE_FORMAT.udtFormat(invoice.getBillingPeriodEndDate()));
                            }
                        });
                    }

                    // Document-level charges and allowances share the
                    // SpecifiedTradeAllowanceCharge element and differ only in the indicator,
                    // "true" here and "false" below; their amounts are derived through the
                    // calculator.
                    if (invoice.hasCharges()) {
                        for (Charge charge : invoice.getCharges()) {
                            VatCodeRateId vatCodeRateId = charge.getVatCodeRateId();
                            xb3.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb4 -> {
                                xb4.addElem("<ram:ChargeIndicator>", xb5 -> xb5
                                        .addTextElem("<udt:Indicator>", "true"));
                                xb4.addTextElem("<ram:ActualAmount>", currencyFormat(charge.getTotalAmount(calc)));
                                xb4.addTextElemIfNotBlank("<ram:Reason>", charge.getReason());
                                xb4.addElem("<ram:CategoryTradeTax>", xb5 -> {
                                    xb5.addTextElem("<ram:TypeCode>", "VAT");
                                    xb5.addTextElem("<ram:CategoryCode>", vatCodeRateId.getCategoryCode());
                                    xb5.addTextElem("<ram:RateApplicablePercent>", vatFormat(vatCodeRateId.getRate()));
                                });
                            });
                        }
                    }

                    if (invoice.hasAllowances()) {
                        for (Allowance allowance : invoice.getAllowances()) {
                            VatCodeRateId vatCodeRateId = allowance.getVatCodeRateId();
                            xb3.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb4 -> {
                                xb4.addElem("<ram:ChargeIndicator>", xb5 -> xb5
                                        .addTextElem("<udt:Indicator>", "false"));
                                xb4.addTextElem("<ram:ActualAmount>", currencyFormat(allowance.getTotalAmount(calc)));
                                xb4.addTextElemIfNotBlank("<ram:Reason>", allowance.getReason());
                                xb4.addElem("<ram:CategoryTradeTax>", xb5 -> {
                                    xb5.addTextElem("<ram:TypeCode>", "VAT");
                                    xb5.addTextElem("<ram:CategoryCode>", vatCodeRateId.getCategoryCode());
                                    xb5.addTextElem("<ram:RateApplicablePercent>", vatFormat(vatCodeRateId.getRate()));
                                });
                            });
                        }
                    }

                    // This element is added whether or not a payment or due date exists; its
                    // children depend on each of those separately.
                    xb3.addElem("<ram:SpecifiedTradePaymentTerms>", xb4 -> {
                        Payment payment = invoice.getPayment();
                        if (payment != null) {
                            xb4.addTextElemIfNotBlank("<ram:Description>", payment.getTerms());
                            xb4.addTextElemIfNotBlank("<ram:DirectDebitMandateID>", payment.getMandate());
                        }
                        if (invoice.getDueDate() != null) {
                            xb4.addXmlElem("<ram:DueDateDateTime>", DATE_FORMAT.udtFormat(invoice.getDueDate()));
                        }
                    });

                    xb3.addElem("<ram:SpecifiedTradeSettlementHeaderMonetarySummation>", xb4 -> {
                        xb4.addTextElem("<ram:LineTotalAmount>", currencyFormat(calc.getLineTotal()));
                        xb4.addTextElem("<ram:ChargeTotalAmount>", currencyFormat(calc.getChargeTotal()));
                        xb4.addTextElem("<ram:AllowanceTotalAmount>", currencyFormat(calc.getAllowanceTotal()));
                        xb4.addTextElem("<ram:TaxBasisTotalAmount>", currencyFormat(calc.getTaxBasisTotal()));
                        // TaxTotalAmount is the only summation amount carrying the currencyID
                        // attribute.
                        xb4.addTextElem("<ram:TaxTotalAmount>",  currencyFormat(calc.getTaxTotal()), currencyIdAttr);
                        // compareTo ignores scale, so a rounding total of 0.00 counts as zero and
                        // the element is omitted; equals would treat 0.00 and 0 as different.
                        if (BigDecimal.ZERO.compareTo(calc.getRoundingTotal()) != 0) {
                            xb4.addTextElem("<ram:RoundingAmount>", currencyFormat(calc.getRoundingTotal()));
                        }
                        xb4.addTextElem("<ram:GrandTotalAmount>", currencyFormat(calc.getGrandTotal()));
                        xb4.addTextElem("<ram:TotalPrepaidAmount>", currencyFormat(calc.getPrepaidTotal()));
                        xb4.addTextElem("<ram:DuePayableAmount>", currencyFormat(calc.getDueTotal()));
                    });

                    if (isNotBlank(invoice.getInvoiceReference())) {
                        // The referenced invoice's issue date uses the qdt date format, unlike the
                        // udt format used for every other date in this document.
                        xb3.addElem("<ram:InvoiceReferencedDocument>", (xb4) -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getInvoiceReference());
                            if (invoice.getInvoiceReferenceIssueDate() != null) {
                                xb4.addXmlElem("<ram:FormattedIssueDateTime>", DATE_FORMAT.qdtFormat(invoice.getInvoiceReferenceIssueDate()));
                            }
                        });
                    }

                });
            });
        });
        // Only the raw builder output is cached; prettifying happens when the XML is read.
        zugferdXml = xb0.toString();
    }

    /**
     * Renders one line item; lineID is supplied by the caller's loop. The net and gross prices
     * come from a LineCalculator built for this item alone, and the line tax element uses the
     * invoice's tax breakdown entry for the product's category and rate.
     */
    protected String toXml(LineItem item, int lineID) {
        Product product = item.getProduct();
        LineCalculator lc = new LineCalculator(item);
        // The lookup may return null; the ExemptionReason step below checks for that before use.
        TaxItem taxItem = invoice.getTaxBreakdown().get(product.getVatCodeRateId());

        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:IncludedSupplyChainTradeLineItem>", xb1 -> {

            xb1.addElem("<ram:AssociatedDocumentLineDocument>", xb2 -> {
                // "" + lineID turns the number into text; an int always yields a non-blank string,
                // so LineID is always present.
                xb2.addTextElemIfNotBlank("<ram:LineID>", "" + lineID);
                if (item.hasNotes()) {
                    for (String note : item.getNotes()) {
                        // Blank notes are filtered individually, so a list mixing blank and real
                        // notes produces elements only for the real ones.
                        if (isNotBlank(note)) {
                            xb2.addElem("<ram:IncludedNote>", xb3 -> xb3.addTextElem("<ram:Content>", note));
                        }
                    }
                }
            });

            xb1.addElem("<ram:SpecifiedTradeProduct>", xb2 -> {
                xb2.addTextElemIfNotBlank("<ram:SellerAssignedID>", product.getSellerAssignedId());
                xb2.addTextElemIfNotBlank("<ram:BuyerAssignedID>", product.getBuyerAssignedId());
                xb2.addTextElemIfNotBlank("<ram:Name>", product.getName());
                xb2.addTextElemIfNotBlank("<ram:Description>", product.getDescription());
            });

            xb1.addElem("<ram:SpecifiedLineTradeAgreement>", xb2 -> {

                if (item.hasReferencedDocuments()) {
                    for (ReferencedDocument refDoc : item.getReferencedDocuments()) {
                        xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
                            xb3.addTextElemIfNotBlank("<ram:IssuerAssignedID>", refDoc.getIssuerAssignedID());
                            xb3.addTextElemIfNotBlank("<ram:TypeCode>", refDoc.getTypeCode());
                            xb3.addTextElemIfNotBlank("<ram:ReferenceTypeCode>", refDoc.getReferenceTypeCode());
                        });
                    }
                }

                if (isNotBlank(item.getOrderLineId())) {
                    xb2.addElem("<ram:BuyerOrderReferencedDocument>", xb3 -> xb3
                            .addTextElem("<ram:LineID>", item.getOrderLineId()));
                }

                // The gross price block, with the item's allowances followed by its charges, is
                // written only when the item has any allowances or charges; the net price block
                // below is written for every item.
                if (item.hasAllowancesOrCharges()) {
                    xb2.addElem("<ram:GrossPriceProductTradePrice>", xb3 -> {
                        xb3.addTextElem("<ram:ChargeAmount>", priceFormat(lc.getGrossPrice()));
                        // The basis quantity carries the product unit as its unitCode attribute;
                        // billed quantity and the net price block use the same unit.
                        xb3.addTextElem("<ram:BasisQuantity>", quantityFormat(item.getBasisQuantity()),
                                "unitCode", product.getUnit());
                            if (item.hasAllowances()) {
                                for (Allowance allowance : item.getAllowances()) {
                                    xb3.add(toXml(allowance, item));
                                }
                            }
                            if (item.hasCharges()) {
                                for (Charge charge : item.getCharges()) {
                                    xb3.add(toXml(charge, item));
                                }
                            }
                    });
                }

                xb2.addElem("<ram:NetPriceProductTradePrice>", xb3 -> {
                    xb3.addTextElem("<ram:ChargeAmount>", priceFormat(lc.getNetPrice()));
                    xb3.addTextElem("<ram:BasisQuantity>", quantityFormat(item.getBasisQuantity()),
                            "unitCode", product.getUnit());
                });
            });

            xb1.addElem("<ram:SpecifiedLineTradeDelivery>", xb2 -> xb2
                    .addTextElem("<ram:BilledQuantity>", quantityFormat(item.getQuantity()),
                            "unitCode", product.getUnit()));

            xb1.addElem("<ram:SpecifiedLineTradeSettlement>", xb2 -> {
                xb2.addElem("<ram:ApplicableTradeTax>", xb3 -> {
                    xb3.addTextElem("<ram:TypeCode>", "VAT");
                    if (taxItem != null) {
                        xb3.addTextElemIfNotBlank("<ram:ExemptionReason>", taxItem.getExemptionReason());
                    }
                    // The line tax category falls back to the "S" default, like the header tax
                    // breakdown, so line and header categories agree when a product has none.
                    xb3.addTextElem("<ram:CategoryCode>", product.getVatCategoryCode("S"));
                    xb3.addTextElem("<ram:RateApplicablePercent>", vatFormat(product.getVatRate()));
                });

                if (item.getDetailedDeliveryPeriodStart() != null || item.getDetailedDeliveryPeriodEnd() != null) {
                    xb2.addElem("<ram:BillingSpecifiedPeriod>", xb3 -> {
                        if (item.getDetailedDeliveryPeriodStart() != null) {
                            xb3.addXmlElem("<ram:StartDateTime>", DATE_FORMAT.udtFormat(item.getDetailedDeliveryPeriodStart()));
                        }
                        if (item.getDetailedDeliveryPeriodEnd() != null) {
                            xb3.addXmlElem("<ram:EndDateTime>", DATE_FORMAT.udtFormat(item.getDetailedDeliveryPeriodEnd()));
                        }
                    });
                }

                xb2.addElem("<ram:SpecifiedTradeSettlementLineMonetarySummation>", xb3 -> {
                    xb3.addTextElem("<ram:LineTotalAmount>", currencyFormat(lc.getItemTotalNetAmount()));
                });

                // The line-level referenced document is written only when the ID is non-blank and
                // always uses the fixed type code "130".
                if (isNotBlank(item.getAdditionalReferencedDocumentId())) {
                    xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
                        xb3.addTextElem("<ram:IssuerAssignedID>", item.getAdditionalReferencedDocumentId());
                        xb3.addTextElem("<ram:TypeCode>", "130");
                    });
                }
            });

        });
        return xb0.toString();
    }

    /**
     * The whole DefinedTradeContact wrapper is added through addElemIfNotBlank. Fax is written
     * only under the EXTENDED profile, while name, phone and email are written under every profile
     * when present.
     */
    protected String toXml(Contact contact) {
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElemIfNotBlank("<ram:DefinedTradeContact>", xb1 -> {

            xb1.addTextElemIfNotBlank("<ram:PersonName>", contact.getName());

            if (isNotBlank(contact.getPhone())) {
                xb1.addElem("<ram:TelephoneUniversalCommunication>", xb2 -> xb2
                        .addTextElem("<ram:CompleteNumber>", contact.getPhone()));
            }

            if (profile.is(Profile.ZF_EXTENDED) && isNotBlank(contact.getFax())) {
                xb1.addElem("<ram:FaxUniversalCommunication>", xb2 -> xb2
                        .addTextElem("<ram:CompleteNumber>", contact.getFax()));
            }

            if (isNotBlank(contact.getEmail())) {
                xb1.addElem("<ram:EmailURIUniversalCommunication>", xb2 -> xb2
                        .addTextElem("<ram:URIID>", contact.getEmail()));
            }

        });
        return xb0.toString();
    }

    /**
     * Writes the postal fields in the order postcode, line one, line two, city, country, each only
     * when present, inside a wrapper added through addElemIfNotBlank.
     */
    protected String toXml(Address address) {
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElemIfNotBlank("<ram:PostalTradeAddress>", xb1 -> {
            xb1.addTextElemIfNotBlank("<ram:PostcodeCode>", address.getZip());
            xb1.addTextElemIfNotBlank("<ram:LineOne>", address.getStreet1());
            xb1.addTextElemIfNotBlank("<ram:LineTwo>", address.getStreet2());
            xb1.addTextElemIfNotBlank("<ram:CityName>", address.getCity());
            xb1.addTextElemIfNotBlank("<ram:CountryID>", address.getCountry());
        });
        return xb0.toString();
    }

    /**
     * Returns the inner children of a party, without a wrapping element; the caller supplies the
     * SellerTradeParty, BuyerTradeParty or ShipToTradeParty element.
     */
    protected String toXml(TradeParty tp, boolean isSender, boolean isShipTo) {
        XmlBuilder xb0 = new XmlBuilder();

        if (isNotBlank(tp.getId())) {
            xb0.addTextElem("<ram:ID>", tp.getId());
        }

        // GlobalID needs both the scheme and the value; if either is blank, nothing is written
        // rather than an ID without its scheme.
        if (isNotBlank(tp.getGlobalIdScheme()) && isNotBlank(tp.getGlobalId())) {
            xb0.addTextElem("<ram:GlobalID>", tp.getGlobalId(), "schemeID", tp.getGlobalIdScheme());
        }

        xb0.addTextElemIfNotBlank("<ram:Name>", tp.getName());

        if (isNotBlank(tp.getLegalInfo())) {
            xb0.addTextElem("<ram:Description>", tp.getLegalInfo());  // Rechtliche Informationen
        }

        // The legal-organization wrapper is added through addElemIfNotBlank, and each child is
        // written only when its value is non-blank.
        xb0.addElemIfNotBlank("<ram:SpecifiedLegalOrganization>", xb1 -> {
            if (isNotBlank(tp.getTradeId())) {
                xb1.addTextElem("<ram:ID>", tp.getTradeId());
            }
            if (isNotBlank(tp.getTradeName())) {
                xb1.addTextElem("<ram:TradingBusinessName>", tp.getTradeName());
            }
        });

        // Contacts are written for the sender under every profile, but for other parties only
        // under EXTENDED or XRECHNUNG; a null contact is never passed to toXml(Contact).
        if ((isSender || profile.is(Profile.ZF_EXTENDED, Profile.ZF_XRECHNUNG)) && tp.getContact() != null) {
            xb0.add(toXml(tp.getContact()));
        }

        xb0.add(toXml(tp.getAddress()));

        if (isNotBlank(tp.getElectronicAddress())) {
            xb0.addElem("<ram:URIUniversalCommunication>", xb1 -> {
                // The scheme for the electronic address comes from the party, with "EM" passed as
                // the default.
                String typeCode = tp.getElectronicAddressTypeCode("EM");
                xb1.addTextElem("<ram:URIID>", tp.getElectronicAddress(), "schemeID", typeCode);
            });
        }

        // A party can get two SpecifiedTaxRegistration elements, VAT ID with scheme "VA" and tax
        // ID with scheme "FC"; both are skipped for ship-to parties.
        if (isNotBlank(tp.getVatId()) && !isShipTo) {
            xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> xb1
                    .addTextElem("<ram:ID>", tp.getVatId(), "schemeID", "VA"));
        }

        if (isNotBlank(tp.getTaxId()) && !isShipTo) {
            xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> xb1
                    .addTextElem("<ram:ID>", tp.getTaxId(), "schemeID", "FC"));
        }

        return xb0.toString();
    }

    protected String toXml(Seller seller) {
        return toXml(seller, true, false);
    }

    protected String toXml(Buyer buyer) {
        return toXml(buyer, false, false);
    }

    /**
     * Used for line-level allowances and charges; isCharge sets the indicator. CalculationPercent
     * and BasisAmount are written only under EXTENDED and only when a percent is set, with the
     * item price as the basis; the reason is also EXTENDED-only.
     */
    protected String toXml(AllowanceCharge allowance, LineItem item) {
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:AppliedTradeAllowanceCharge>", xb1 -> {
            xb1.addElem("<ram:ChargeIndicator>", xb2 -> xb2
                    .addTextElem("<udt:Indicator>", allowance.isCharge() ? "true" : "false"));
            if (profile.is(Profile.ZF_EXTENDED) && (allowance.getPercent() != null)) {
                xb1.addTextElem("<ram:CalculationPercent>", vatFormat(allowance.getPercent()));
                xb1.addTextElem("<ram:BasisAmount>", priceFormat(item.getPrice()));
            }
            // The amount is computed from the line item, not the calculator, and formatted with
            // four decimals like prices, unlike document-level allowances, which use two.
            xb1.addTextElem("<ram:ActualAmount>", priceFormat(allowance.getTotalAmount(item)));
            if (profile.is(Profile.ZF_EXTENDED)) {
                xb1.addTextElemIfNotBlank("<ram:Reason>", allowance.getReason());
            }
        });
        return xb0.toString();
    }

    /**
     * Returns an empty string for a null payment so the caller can append it unconditionally. The
     * debit flag chooses type code "59" with a payer account, or "58" with a payee account and
     * optional BIC.
     */
    protected String toXml(Payment payment) {
        if (payment == null) {
            return "";
        }
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:SpecifiedTradeSettlementPaymentMeans>", xb1 -> {
            if (payment.isDebit()) {
                xb1.addTextElem("<ram:TypeCode>", "59");
                xb1.addTextElemIfNotBlank("<ram:Information>", payment.getInformation());
                if (isNotBlank(payment.getIban())) {
                    xb1.addElem("<ram:PayerPartyDebtorFinancialAccount>", xb2 -> {
                        xb2.addTextElem("<ram:IBANID>", payment.getIban());
                        xb2.addTextElemIfNotBlank("<ram:AccountName>", payment.getAccountName());
                    });
                }
            } else {
                xb1.addTextElem("<ram:TypeCode>", "58");
                // The credit branch always writes Information, substituting a fixed text when none
                // is given, whereas the debit branch omits it when blank.
                if (isNotBlank(payment.getInformation())) {
                    xb1.addTextElem("<ram:Information>", payment.getInformation());
                } else {
                    xb1.addTextElem("<ram:Information>", "SEPA credit transfer");
                }
                if (isNotBlank(payment.getIban())) {
                    xb1.addElem("<ram:PayeePartyCreditorFinancialAccount>", xb2 -> {
                        xb2.addTextElem("<ram:IBANID>", payment.getIban());
                        xb2.addTextElemIfNotBlank("<ram:AccountName>", payment.getAccountName());
                    });
                }
                if (isNotBlank(payment.getBic())) {
                    xb1.addElem("<ram:PayeeSpecifiedCreditorFinancialInstitution>", xb2 -> xb2
                            .addTextElem("<ram:BICID>", payment.getBic()));
                }

            }
        });
        return xb0.toString();
    }

    /**
     * Returns an empty string for null terms. The base date, period measure and unit are written
     * only when a base date is set; BasisAmount is the grand total from calc, so calc must have
     * been set by generateXml first.
     */
    protected String toXml(PaymentDiscountTerms discountTerms) {
        if (discountTerms == null) {
            return "";
        }
        XmlBuilder xb = new XmlBuilder();
        xb.addElem("<ram:ApplicableTradePaymentDiscountTerms>", xb2 -> {
            if (discountTerms.getBaseDate() != null) {
                xb2.addXmlElem("<ram:BasisDateTime>", DATE_FORMAT.udtFormat(discountTerms.getBaseDate()));
                xb2.addElem("<ram:BasisPeriodMeasure>", (xb3,c3) -> {
                    c3.setAttrib("unitCode", discountTerms.getBasePeriodUnitCode());
                    xb3.add(discountTerms.getBasePeriodMeasure());
                });
            }
            xb2.addElem("<ram:BasisAmount>", (xb3,c3) -> {
                c3.setAttrib("currencyID", invoice.getCurrency());
                xb3.add(currencyFormat(calc.getGrandTotal()));
            });
            // The discount percentage goes through vatFormat and is therefore written with two
            // decimal places.
            xb2.addTextElem("<ram:CalculationPercent>",  vatFormat(discountTerms.getCalculationPercentage()));
        });
        return xb.toString();
    }

}
