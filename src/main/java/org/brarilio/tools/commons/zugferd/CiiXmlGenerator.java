/*
 * Turns an Invoice into a Cross Industry Invoice XML string, in the document layout of the chosen
 * Profile. getXml builds the document once through generateXml and caches the raw text in
 * zugferdXml; setInvoice and setProfile clear that cache. generateXml first stores a fresh
 * InvoiceCalc and a currency attribute in fields, then walks the invoice header, line items,
 * agreement, delivery and settlement, handing sub-parts to the toXml overloads. Each overload
 * returns an XML fragment string, or an empty string for a null argument, which the caller
 * appends. Amounts, rates and quantities all pass through the format helpers, and dates pass
 * through DATE_FORMAT.
 */
package org.brarilio.tools.commons.zugferd;

import java.util.Base64;
import java.util.Map;

/**
 * All state is held in protected fields, and every helper is a protected method, so a subclass can
 * read the state and override any fragment writer or number format.
 */
public class CiiXmlGenerator implements InvoiceXmlGenerator
{
    /**
     * Raw, unprettified result of the last generateXml run; null means it is not built yet or was
     * invalidated by setInvoice or setProfile.
     */
    protected String zugferdXml;
    /**
     * Source of every value written; generateXml dereferences it without a check, so it must be
     * set before getXml is called.
     */
    protected Invoice invoice;
    /**
     * Totals calculator, replaced at the start of each generateXml run;
     * toXml(PaymentDiscountTerms) reads this field, so it stays null until the first build.
     */
    protected InvoiceCalc calc;
    /**
     * Its getXmlId value becomes the guideline ID in the document context, so changing it changes
     * the declared profile of the output.
     */
    protected Profile profile = Profile.EN16931;
    /**
     * Rebuilt from the invoice currency code on each generateXml run; in the settlement summation
     * only TaxTotalAmount carries it.
     */
    protected XmlBuilder.Attrib currencyIdAttr;
    /**
     * Supplies udtFormat for most date elements and qdtFormat for the issue date of referenced
     * invoices.
     */
    protected CiiDateFormat DATE_FORMAT = CiiDateFormat.DATE;
    /**
     * Fallback embed mode, used only when the invoice itself names none.
     */
    protected FileEmbedMode additionalFileEmbedMode = FileEmbedMode.BOTH;


    @Override
    public FileEmbedMode getAdditionalFileEmbedMode()
    {
        return additionalFileEmbedMode;
    }


    /**
     * Changes only the fallback; a mode set on the invoice still wins in
     * determineApplicableFileEmbedMode.
     */
    @Override
    public void setAdditionalFileEmbedMode(FileEmbedMode additionalFileEmbedMode)
    {
        this.additionalFileEmbedMode = additionalFileEmbedMode;
    }


    /**
     * Resolves the mode in three steps, and the result is never null: with an invoice mode of null
     * and a fallback of PDF it returns PDF, and with both null it returns BOTH.
     */
    @Override
    public FileEmbedMode determineApplicableFileEmbedMode()
    {
        // Prefer the invoice-level setting
        if (invoice != null)
        {
            FileEmbedMode fileEmbedMode = invoice.getAttachmentsEmbedMode();
            if (fileEmbedMode != null)
                return fileEmbedMode;
        }

        // Prefer the additional setting
        if (additionalFileEmbedMode != null)
            return additionalFileEmbedMode;

        // Default
        return FileEmbedMode.BOTH;
    }


    /**
     * The four format helpers pass a fixed pair of numbers to BigDec.format; by use, 0/2 serves
     * percentages and rates, 0/10 quantities, 2/2 money amounts, and 2/10 unit prices and line net
     * amounts.
     */
    protected String format02(BigDec value)
    {
        return value.format(0, 2);
    }


    protected String format0X(BigDec value)
    {
        return value.format(0, 10);
    }


    protected String format22(BigDec value)
    {
        return value.format(2, 2);
    }


    protected String format2X(BigDec value)
    {
        return value.format(2, 10);
    }


    /**
     * True for null, an empty string, or a string of only whitespace, as String.isBlank defines
     * it; isNotBlank is its exact negation.
     */
    protected static boolean isBlank(String s)
    {
        return s == null || s.isBlank();
    }


    protected static boolean isNotBlank(String s)
    {
        return s != null && !s.isBlank();
    }


    /**
     * Clearing the cache makes the next getXml rebuild from the new invoice; calc and
     * currencyIdAttr keep their old values until that rebuild.
     */
    @Override
    public void setInvoice(Invoice invoice)
    {
        this.invoice = invoice;
        zugferdXml = null;
    }


    @Override
    public Invoice getInvoice()
    {
        return invoice;
    }


    @Override
    public Profile getProfile()
    {
        return profile;
    }


    /**
     * A new profile changes the guideline ID, so the cached XML is dropped and rebuilt on the next
     * getXml.
     */
    @Override
    public void setProfile(Profile p)
    {
        profile = p;
        zugferdXml = null;
    }


    /**
     * Only the raw text is cached, so prettify runs again on every call.
     */
    @Override
    public String getXml()
    {
        // The XML is cached after the first build. Changing the embed mode does not clear the
        // cache; setInvoice and setProfile force a rebuild.
        if (zugferdXml == null)
            generateXml();
        return XmlTools.prettify(zugferdXml);
    }


    /**
     * calc and currencyIdAttr are assigned before any element is written, because the nested
     * builders and helpers read them. Inside each addElem, children come out in the order of the
     * calls, so moving a block moves its element in the output.
     */
    protected void generateXml()
    {
        calc = new InvoiceCalc(invoice);
        currencyIdAttr = new XmlBuilder.Attrib("currencyID", invoice.getCurrencyCode());

        var xb0 = new XmlBuilder();
        // The XML declaration is built from separate pieces before the root element is opened.
        xb0.add("<?xml");
        xb0.addAttr("version", "1.0");
        xb0.addAttr("encoding", "UTF-8");
        xb0.add("?>");
        // The two-argument lambda form gives c1, which sets attributes on the element being
        // opened; here it declares the namespace prefixes used by every element below.
        xb0.addElem("<rsm:CrossIndustryInvoice>", (xb1, c1) -> {
            c1.setAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            c1.setAttrib("xmlns:rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100");
            c1.setAttrib("xmlns:ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100");
            c1.setAttrib("xmlns:udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100");
            c1.setAttrib("xmlns:qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100");
            xb1.addElem("<rsm:ExchangedDocumentContext>", xb2 -> {
                xb2.addElem("<ram:BusinessProcessSpecifiedDocumentContextParameter>", xb3 -> {
                    xb3.addTextElem("<ram:ID>", invoice.getBusinessProcessType("urn:fdc:peppol.eu:2017:poacc:billing:01:1.0"));
                });
                xb2.addElem("<ram:GuidelineSpecifiedDocumentContextParameter>", xb3 -> {
                    xb3.addTextElem("<ram:ID>", getProfile().getXmlId());
                });
            });
            xb1.addElem("<rsm:ExchangedDocument>", xb2 -> {
                xb2.addTextElem("<ram:ID>", invoice.getNumber());
                xb2.addTextElem("<ram:TypeCode>", invoice.getTypeCode());
                xb2.addXmlElem("<ram:IssueDateTime>", DATE_FORMAT.udtFormat(invoice.getIssueDate()));
                // Notes with blank content are skipped, and SubjectCode is written only when it is
                // set.
                if (invoice.hasNotes())
                {
                    for (Note note : invoice.getNotes())
                    {
                        if (isNotBlank(note.getContent()))
                        {
                            xb2.addElem("<ram:IncludedNote>", xb3 -> {
                                xb3.addTextElem("<ram:Content>", note.getContent());
                                xb3.addTextElemIfNotBlank("<ram:SubjectCode>", note.getSubjectCode());
                            });
                        }
                    }
                }
            });
            xb1.addElem("<rsm:SupplyChainTradeTransaction>", xb2 -> {

                // Numbering is 1-based through the pre-increment: the first item gets 1 and the
                // second gets 2. Every entry of getItems advances the counter, even one for which
                // toXml writes nothing.
                int lineID = 0;
                for (LineItem item : invoice.getItems())
                    xb2.add(toXml(item, ++lineID));

                xb2.addElem("<ram:ApplicableHeaderTradeAgreement>", xb3 -> {
                    String buyerReference = invoice.getBuyerReference();
                    // A blank buyer reference is replaced by "0" only when the invoice marks the
                    // reference as disabled; otherwise a blank reference leaves the element out.
                    if (isBlank(buyerReference) && invoice.isBuyerReferenceDisabled())
                        buyerReference = "0";
                    xb3.addTextElemIfNotBlank("<ram:BuyerReference>", buyerReference);
                    // The Seller and Buyer overloads return bare child elements, which addXmlElem
                    // wraps in the party element.
                    xb3.addXmlElem("<ram:SellerTradeParty>", toXml(invoice.getSeller()));
                    xb3.addXmlElem("<ram:BuyerTradeParty>", toXml(invoice.getBuyer()));
                    if (isNotBlank(invoice.getSellerOrderReference()))
                    {
                        xb3.addElem("<ram:SellerOrderReferencedDocument>", xb4 -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getSellerOrderReference());
                        });
                    }
                    if (isNotBlank(invoice.getBuyerOrderReference()))
                    {
                        xb3.addElem("<ram:BuyerOrderReferencedDocument>", xb4 -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getBuyerOrderReference());
                        });
                    }
                    if (isNotBlank(invoice.getContractReference()))
                    {
                        xb3.addElem("<ram:ContractReferencedDocument>", xb4 -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getContractReference());
                        });
                    }
                    if (invoice.hasAttachments())
                    {
                        // The mode is resolved once, before the loop, so every attachment of this
                        // invoice is written the same way.
                        FileEmbedMode fileEmbedMode = determineApplicableFileEmbedMode();
                        for (FileAttachment fa : invoice.getAttachments())
                        {
                            xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                                xb4.addTextElemIfNotBlank("<ram:IssuerAssignedID>", fa.getIdOrFilename());
                                // In PDF mode only a URIID reference is written, built from the
                                // filename ("a.csv" gives "#ef=a.csv"), and the binary is left
                                // out; in every other mode, BOTH included, the data is inlined
                                // below.
                                if (fileEmbedMode == FileEmbedMode.PDF)
                                    xb4.addTextElem("<ram:URIID>", "#ef=" + fa.getFilename());
                                // Every attachment gets this same fixed type code, whatever its
                                // content.
                                xb4.addTextElem("<ram:TypeCode>", "916");
                                xb4.addTextElemIfNotBlank("<ram:Name>", fa.getDescription());
                                if (fileEmbedMode != FileEmbedMode.PDF)
                                {
                                    xb4.addElem("<ram:AttachmentBinaryObject>", (xb5, c5) -> {
                                        c5.setAttribIfNotBlank("mimeCode", fa.getMimetype());
                                        c5.setAttrib("filename", fa.getFilename());
                                        // The basic Base64 encoder writes one unbroken line;
                                        // encodeToString throws if getData returns null.
                                        xb5.add(Base64.getEncoder().encodeToString(fa.getData()));
                                    });
                                }
                            });
                        }
                    }
                    if (invoice.hasDocumentReferences())
                    {
                        // Only the first document reference is written
                        AdditionalReference[] documentReferences = invoice.getDocumentReferences();
                        if (documentReferences.length > 0)
                        {
                            AdditionalReference ref = documentReferences[0];
                            xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                                xb4.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
                                xb4.addTextElem("<ram:TypeCode>", ref.getTypeCode());
                                xb4.addTextElemIfNotBlank("<ram:Name>", ref.getDescription());
                            });
                        }
                    }
                    if (invoice.hasObjectReferences())
                    {
                        // Only the first object reference is written
                        AdditionalReference[] objectReferences = invoice.getObjectReferences();
                        if (objectReferences.length > 0)
                        {
                            AdditionalReference ref = objectReferences[0];
                            xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                                xb4.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
                                xb4.addTextElem("<ram:TypeCode>", ref.getTypeCode());
                                xb4.addTextElemIfNotBlank("<ram:Name>", ref.getDescription());
                            });
                        }
                    }
                    if (isNotBlank(invoice.getProjectReference()))
                    {
                        xb3.addElem("<ram:SpecifiedProcuringProject>", xb4 -> {
                            xb4.addTextElem("<ram:ID>", invoice.getProjectReference());
                            xb4.addTextElem("<ram:Name>", "?");
                        });
                    }
                });
                xb2.addElem("<ram:ApplicableHeaderTradeDelivery>", xb3 -> {
                    // Delivery details are optional; when present, the ship-to party gets an ID, a
                    // name and an address, each only if set.
                    DeliveryDetails deliveryDetails = invoice.getDeliveryDetails();
                    if (deliveryDetails != null)
                    {
                        xb3.addElemIfNotBlank("<ram:ShipToTradeParty>", xb4 -> {
                            xb4.addTextElemIfNotBlank("<ram:ID>", deliveryDetails.getLocationId());
                            xb4.addTextElemIfNotBlank("<ram:Name>", deliveryDetails.getRecipientName());
                            if (deliveryDetails.getAddress() != null)
                                xb4.add(toXml(deliveryDetails.getAddress()));
                        });
                    }
                    // The delivery event is written only when a delivery date exists.
                    if (invoice.getDeliveryDate() != null)
                    {
                        xb3.addElem("<ram:ActualDeliverySupplyChainEvent>", xb4 -> {
                            xb4.addXmlElem("<ram:OccurrenceDateTime>", DATE_FORMAT.udtFormat(invoice.getDeliveryDate()));
                        });
                    }
                });
                xb2.addElem("<ram:ApplicableHeaderTradeSettlement>", xb3 -> {

                    Payment payment = invoice.getPayment();
                    // An invoice without a Payment has no payment methods, reference or terms.
                    PaymentMethod[] paymentMethods = payment == null ? new PaymentMethod[0] : payment.getPaymentMethods();
                    // Only the first payment method supplies the creditor reference.
                    if (paymentMethods.length > 0)
                        xb3.addTextElemIfNotBlank("<ram:CreditorReferenceID>", paymentMethods[0].getCreditorId());
                    String paymentReference = payment == null ? null : payment.getReference();
                    // Without a Payment, or with a blank reference, the invoice number becomes the
                    // payment reference: an invoice numbered R-100 with no reference gets
                    // PaymentReference R-100.
                    if (isBlank(paymentReference))
                        paymentReference = invoice.getNumber();
                    xb3.addTextElemIfNotBlank("<ram:PaymentReference>", paymentReference);
                    xb3.addTextElemIfNotBlank("<ram:InvoiceCurrencyCode>", invoice.getCurrencyCode());

                    // Writes one payment-means block per payment method; a null payment yields an
                    // empty string here.
                    xb3.add(toXml(payment));

                    // One ApplicableTradeTax is written per tax code and rate pair that calc
                    // reports, in that map's iteration order.
                    Map<TaxCodeRate,TaxItem> taxAmounts = calc.getTaxAmounts();
                    for (TaxCodeRate taxCodeRate : taxAmounts.keySet())
                    {
                        TaxItem taxItem = taxAmounts.get(taxCodeRate);
                        String taxCode = taxCodeRate.getCode("S");
                        // An exemption reason is written only for tax codes that
                        // TaxCategoryCodes.hasExemptionReason accepts.
                        boolean setExemptionReason = TaxCategoryCodes.hasExemptionReason(taxCode);
                        // The invoice-wide reason is the starting value; a tax breakdown entry for
                        // the same code and rate is then asked for its reason, given that starting
                        // value.
                        String taxExemptionReason = invoice.getTaxExemptionReason();
                        if (invoice.getTaxBreakdown() != null)
                        {
                            TaxItem tbi = invoice.getTaxBreakdown().get(taxCodeRate);
                            if (tbi != null)
                                taxExemptionReason = tbi.getExemptionReason(taxExemptionReason);
                        }
                        // The lambda below can capture only an effectively final local, so the
                        // reassigned reason is copied here.
                        String finalTaxExemptionReason = taxExemptionReason;
                        xb3.addElem("<ram:ApplicableTradeTax>", xb4 -> {
                            xb4.addTextElem("<ram:CalculatedAmount>", format22(taxItem.calcTaxAmount()));
                            xb4.addTextElem("<ram:TypeCode>", "VAT");
                            if (setExemptionReason)
                                xb4.addTextElemIfNotBlank("<ram:ExemptionReason>", finalTaxExemptionReason);
                            xb4.addTextElem("<ram:BasisAmount>", format22(taxItem.getNetAmount()));
                            xb4.addTextElem("<ram:CategoryCode>", taxCode);
                            xb4.addTextElem("<ram:RateApplicablePercent>", format02(taxCodeRate.getRate()));
                        });
                    }

                    // The period is written when either end is set, and each date only if present,
                    // so a period with just an end date is valid output.
                    if (invoice.getBillingPeriodStartDate() != null || invoice.getBillingPeriodEndDate() != null)
                    {
                        xb3.addElem("<ram:BillingSpecifiedPeriod>", xb4 -> {
                            if (invoice.getBillingPeriodStartDate() != null)
                                xb4.addXmlElem("<ram:StartDateTime>", DATE_FORMAT.udtFormat(invoice.getBillingPeriodStartDate()));
                            if (invoice.getBillingPeriodEndDate() != null)
                                xb4.addXmlElem("<ram:EndDateTime>", DATE_FORMAT.udtFormat(invoice.getBillingPeriodEndDate()));
                        });
                    }

                    // Header charges are written before header allowances, both through the
                    // InvoiceCalc overload, which adds a tax category to each.
                    if (invoice.hasCharges())
                    {
                        for (Charge charge : invoice.getCharges())
                            xb3.add(toXml(charge, calc));
                    }

                    if (invoice.hasAllowances())
                    {
                        for (Allowance allowance : invoice.getAllowances())
                            xb3.add(toXml(allowance, calc));
                    }

                    xb3.addElem("<ram:SpecifiedTradePaymentTerms>", xb4 -> {
                        xb4.addTextElemIfNotBlank("<ram:Description>", payment == null ? null : payment.getTerms());
                        if (invoice.getDueDate() != null)
                            xb4.addXmlElem("<ram:DueDateDateTime>", DATE_FORMAT.udtFormat(invoice.getDueDate()));
                        // The direct debit mandate, like the creditor reference, is taken from the
                        // first payment method only.
                        if (paymentMethods.length > 0)
                            xb4.addTextElemIfNotBlank("<ram:DirectDebitMandateID>", paymentMethods[0].getDirectDebitMandate());
                    });


                    xb3.addElem("<ram:SpecifiedTradeSettlementHeaderMonetarySummation>", xb4 -> {
                        xb4.addTextElem("<ram:LineTotalAmount>", format22(calc.getLineTotal()));
                        xb4.addTextElem("<ram:ChargeTotalAmount>", format22(calc.getChargeTotal()));
                        xb4.addTextElem("<ram:AllowanceTotalAmount>", format22(calc.getAllowanceTotal()));
                        xb4.addTextElem("<ram:TaxBasisTotalAmount>", format22(calc.getTaxBasisTotal()));
                        // In this summation, only TaxTotalAmount carries the currencyID attribute.
                        xb4.addTextElem("<ram:TaxTotalAmount>", format22(calc.getTaxTotal()), currencyIdAttr);
                        // A zero rounding total leaves RoundingAmount out entirely, rather than
                        // writing 0.00.
                        if (!calc.getRoundingTotal().isZero())
                            xb4.addTextElem("<ram:RoundingAmount>", format22(calc.getRoundingTotal()));
                        xb4.addTextElem("<ram:GrandTotalAmount>", format22(calc.getGrandTotal()));
                        xb4.addTextElem("<ram:TotalPrepaidAmount>", format22(calc.getPrepaidTotal()));
                        xb4.addTextElem("<ram:DuePayableAmount>", format22(calc.getDueTotal()));
                    });

                    // Referenced invoices without an ID are skipped; their issue date uses the qdt
                    // format, unlike the other dates.
                    if (invoice.hasInvoiceReferences())
                    {
                        for (InvoiceReference invoiceRef : invoice.getInvoiceReferences())
                        {
                            if (isNotBlank(invoiceRef.getId()))
                            {
                                xb3.addElem("<ram:InvoiceReferencedDocument>", xb4 -> {
                                    xb4.addTextElem("<ram:IssuerAssignedID>", invoiceRef.getId());
                                    if (invoiceRef.getIssueDate() != null)
                                        xb4.addXmlElem("<ram:FormattedIssueDateTime>",
                                                DATE_FORMAT.qdtFormat(invoiceRef.getIssueDate()));
                                });
                            }
                        }
                    }

                });

            });

        });

        // The raw builder text is stored, and prettify is applied later in getXml.
        zugferdXml = xb0.toString();
    }


    /**
     * Writes one line item with its product, agreement, quantity and settlement; a null item
     * yields an empty string. item.getProduct() must not be null. A fresh LineCalc supplies the
     * net price, the line total and the basis for line allowances and charges.
     */
    protected String toXml(LineItem item, int lineID)
    {
        if (item == null)
            return "";

        Product product = item.getProduct();
        LineCalc lineCalc = new LineCalc(item);
        // The breakdown entry is looked up only to find a line exemption reason; without a
        // breakdown the reason is left out.
        TaxItem taxItem = invoice.getTaxBreakdown() != null
                ? invoice.getTaxBreakdown().get(product.getTaxCodeRate())
                : null;

        var xb0 = new XmlBuilder();
        xb0.addElem("<ram:IncludedSupplyChainTradeLineItem>", xb1 -> {

            xb1.addElem("<ram:AssociatedDocumentLineDocument>", xb2 -> {

                xb2.addTextElemIfNotBlank("<ram:LineID>", "" + lineID);
                if (item.hasNotes())
                {
                    for (String note : item.getNotes())
                    {
                        if (isNotBlank(note))
                        {
                            xb2.addElem("<ram:IncludedNote>", xb3 -> {
                                xb3.addTextElem("<ram:Content>", note);
                            });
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
                if (isNotBlank(item.getOrderItemId()))
                {
                    xb2.addElem("<ram:BuyerOrderReferencedDocument>", xb3 -> {
                        xb3.addTextElem("<ram:LineID>", item.getOrderItemId());
                    });
                }
                if (item.hasReferencedDocuments())
                {
                    for (ReferencedDocument refDoc : item.getReferencedDocuments())
                    {
                        xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
                            xb3.addTextElemIfNotBlank("<ram:IssuerAssignedID>", refDoc.getIssuerAssignedID());
                            xb3.addTextElemIfNotBlank("<ram:TypeCode>", refDoc.getTypeCode());
                            xb3.addTextElemIfNotBlank("<ram:ReferenceTypeCode>", refDoc.getReferenceTypeCode());
                        });
                    }
                }
                xb2.addElem("<ram:NetPriceProductTradePrice>", xb3 -> {
                    // The unit price uses two to ten fraction digits, so prices finer than one
                    // cent are kept.
                    xb3.addTextElem("<ram:ChargeAmount>", format2X(lineCalc.getNetPrice()));
                    // The product unit goes into the unitCode attribute of both BasisQuantity and
                    // BilledQuantity, so the two always share one unit.
                    xb3.addTextElem("<ram:BasisQuantity>", format0X(item.getBasisQuantity(BigDec.V1)),
                            "unitCode", product.getUnit());
                });
            });
            xb1.addElem("<ram:SpecifiedLineTradeDelivery>", xb2 -> {
                xb2.addTextElem("<ram:BilledQuantity>", format0X(item.getQuantity()),
                        "unitCode", product.getUnit());
            });
            xb1.addElem("<ram:SpecifiedLineTradeSettlement>", xb2 -> {
                xb2.addElem("<ram:ApplicableTradeTax>", xb3 -> {
                    xb3.addTextElem("<ram:TypeCode>", "VAT");
                    // Unlike the header, the line reason is not checked against TaxCategoryCodes,
                    // and it does not fall back to the invoice-wide reason.
                    if (taxItem != null)
                        xb3.addTextElemIfNotBlank("<ram:ExemptionReason>", taxItem.getExemptionReason());
                    xb3.addTextElem("<ram:CategoryCode>", product.getTaxCode("S"));
                    xb3.addTextElem("<ram:RateApplicablePercent>", format02(product.getTaxRate()));
                });
                if (item.getBillingPeriodStart() != null || item.getBillingPeriodEnd() != null)
                {
                    xb2.addElem("<ram:BillingSpecifiedPeriod>", xb3 -> {
                        if (item.getBillingPeriodStart() != null)
                            xb3.addXmlElem("<ram:StartDateTime>", DATE_FORMAT.udtFormat(item.getBillingPeriodStart()));
                        if (item.getBillingPeriodEnd() != null)
                            xb3.addXmlElem("<ram:EndDateTime>", DATE_FORMAT.udtFormat(item.getBillingPeriodEnd()));
                    });
                }
                // At line level, allowances come before charges; both use the LineCalc overload,
                // whose basis is the line total price and which adds no tax category.
                if (item.hasAllowances())
                {
                    for (Allowance allowance : item.getAllowances())
                        xb2.add(toXml(allowance, lineCalc));
                }
                if (item.hasCharges())
                {
                    for (Charge charge : item.getCharges())
                        xb2.add(toXml(charge, lineCalc));
                }
                xb2.addElem("<ram:SpecifiedTradeSettlementLineMonetarySummation>", xb3 -> {
                    // The line net amount uses two to ten fraction digits, while the header
                    // summation uses exactly two.
                    xb3.addTextElem("<ram:LineTotalAmount>", format2X(lineCalc.getNetAmount()));
                });

                // Referenced objects without an issuer ID are skipped; every one written gets the
                // same fixed type code.
                if (item.hasReferencedObjects())
                {
                    for (ReferencedDocument ref : item.getReferencedObjects())
                    {
                        if (isNotBlank(ref.getIssuerAssignedID()))
                        {
                            xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
                                xb3.addTextElem("<ram:IssuerAssignedID>", ref.getIssuerAssignedID());
                                xb3.addTextElem("<ram:TypeCode>", "130");
                            });
                        }
                    }
                }

            });

        });

        return xb0.toString();
    }


    /**
     * Builds the contact block from name, phone and email, each written only when it is set; a
     * null contact yields an empty string.
     */
    protected String toXml(Contact contact)
    {
        if (contact == null)
            return "";

        var xb0 = new XmlBuilder();
        xb0.addElemIfNotBlank("<ram:DefinedTradeContact>", xb1 -> {
            xb1.addTextElemIfNotBlank("<ram:PersonName>", contact.getName());
            if (isNotBlank(contact.getPhone()))
            {
                xb1.addElem("<ram:TelephoneUniversalCommunication>", xb2 -> {
                    xb2.addTextElem("<ram:CompleteNumber>", contact.getPhone());
                });
            }
            // Fax output is disabled
            boolean withFax = false;
            if (withFax && isNotBlank(contact.getFax()))
            {
                xb1.addElem("<ram:FaxUniversalCommunication>", xb2 -> {
                    xb2.addTextElem("<ram:CompleteNumber>", contact.getFax());
                });
            }
            if (isNotBlank(contact.getEmail()))
            {
                xb1.addElem("<ram:EmailURIUniversalCommunication>", xb2 -> {
                    xb2.addTextElem("<ram:URIID>", contact.getEmail());
                });
            }
        });

        return xb0.toString();
    }


    /**
     * Builds the postal address from its optional parts; a null address yields an empty string.
     * The children come out in call order, postcode first and country ID after city.
     */
    protected String toXml(Address address)
    {
        if (address == null)
            return "";

        var xb0 = new XmlBuilder();
        xb0.addElemIfNotBlank("<ram:PostalTradeAddress>", xb1 -> {
            xb1.addTextElemIfNotBlank("<ram:PostcodeCode>", address.getZip());
            xb1.addTextElemIfNotBlank("<ram:LineOne>", address.getStreet1());
            xb1.addTextElemIfNotBlank("<ram:LineTwo>", address.getStreet2());
            xb1.addTextElemIfNotBlank("<ram:LineThree>", address.getAdditionalLine());
            xb1.addTextElemIfNotBlank("<ram:CityName>", address.getCity());
            xb1.addTextElemIfNotBlank("<ram:CountryID>", address.getCountry());
            xb1.addTextElemIfNotBlank("<ram:CountrySubDivisionName>", address.getRegion());
        });

        return xb0.toString();
    }


    /**
     * Returns the bare child elements of a party, with no wrapper element; the caller supplies the
     * wrapper. A null party yields an empty string. GlobalID is written only when both the ID and
     * its scheme are set. The tax registration entries, VAT ID and tax ID, are written unless
     * isShipTo is true.
     */
    protected String toXml(TradeParty tp, boolean isSender, boolean isShipTo)
    {
        if (tp == null)
            return "";

        var xb0 = new XmlBuilder();
        if (isNotBlank(tp.getId()))
            xb0.addTextElem("<ram:ID>", tp.getId());
        if (isNotBlank(tp.getGlobalIdScheme()) && isNotBlank(tp.getGlobalId()))
            xb0.addTextElem("<ram:GlobalID>", tp.getGlobalId(), "schemeID", tp.getGlobalIdScheme());
        xb0.addTextElemIfNotBlank("<ram:Name>", tp.getName());
        if (isNotBlank(tp.getLegalInfo()))
            xb0.addTextElem("<ram:Description>", tp.getLegalInfo());

        xb0.addElemIfNotBlank("<ram:SpecifiedLegalOrganization>", xb1 -> {
            if (isNotBlank(tp.getTradeId()))
                xb1.addTextElem("<ram:ID>", tp.getTradeId());
            if (isNotBlank(tp.getTradeName()))
                xb1.addTextElem("<ram:TradingBusinessName>", tp.getTradeName());
        });

        if (tp.getContact() != null)
            xb0.add(toXml(tp.getContact()));

        // No null check is needed here, because toXml(Address) already returns an empty string for
        // null.
        xb0.add(toXml(tp.getAddress()));

        if (isNotBlank(tp.getElectronicAddress()))
        {
            xb0.addElem("<ram:URIUniversalCommunication>", xb1 -> {
                String typeCode = tp.getElectronicAddressTypeCode("EM");
                xb1.addTextElem("<ram:URIID>", tp.getElectronicAddress(), "schemeID", typeCode);
            });
        }

        if (isNotBlank(tp.getVatId()) && !isShipTo)
            xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> xb1.addTextElem("<ram:ID>", tp.getVatId(), "schemeID", "VA"));
        if (isNotBlank(tp.getTaxId()) && !isShipTo)
            xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> xb1.addTextElem("<ram:ID>", tp.getTaxId(), "schemeID", "FC"));

        return xb0.toString();
    }


    /**
     * Seller and buyer both pass isShipTo false, so their tax registrations are always considered.
     */
    protected String toXml(Seller seller)
    {
        return toXml(seller, true, false);
    }


    protected String toXml(Buyer buyer)
    {
        return toXml(buyer, false, false);
    }


    /**
     * A line-level allowance or charge. With a percentage set, the line total price from LineCalc
     * is written as BasisAmount, and that same total is passed to getNetAmount for ActualAmount.
     * Without a percentage, only ActualAmount and Reason follow the indicator.
     */
    protected String toXml(AllowanceCharge allCh, LineCalc calc)
    {
        if (allCh == null)
            return "";

        var xb0 = new XmlBuilder();
        xb0.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb1 -> {
            xb1.addElem("<ram:ChargeIndicator>", xb2 -> {
                xb2.addTextElem("<udt:Indicator>", allCh.isCharge() ? "true" : "false");
            });
            if (allCh.getPercent() != null)
            {
                xb1.addTextElem("<ram:CalculationPercent>", format02(allCh.getPercent()));
                xb1.addTextElem("<ram:BasisAmount>", format22(calc.getTotalPrice()));
            }
            xb1.addTextElem("<ram:ActualAmount>", format22(allCh.getNetAmount(calc.getTotalPrice())));
            xb1.addTextElemIfNotBlank("<ram:Reason>", allCh.getReason());
        });

        return xb0.toString();
    }


    /**
     * A header-level allowance or charge. It uses the invoice line total as its basis, and it adds
     * a CategoryTradeTax with the entry's own tax code and rate, which the line-level overload
     * does not write.
     */
    protected String toXml(AllowanceCharge allCh, InvoiceCalc calc)
    {
        if (allCh == null)
            return "";

        var xb0 = new XmlBuilder();
        xb0.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb1 -> {
            xb1.addElem("<ram:ChargeIndicator>", xb2 -> {
                xb2.addTextElem("<udt:Indicator>", allCh.isCharge() ? "true" : "false");
            });
            if (allCh.getPercent() != null)
            {
                xb1.addTextElem("<ram:CalculationPercent>", format02(allCh.getPercent()));
                xb1.addTextElem("<ram:BasisAmount>", format22(calc.getLineTotal()));
            }
            xb1.addTextElem("<ram:ActualAmount>", format22(allCh.getNetAmount(calc.getLineTotal())));
            xb1.addTextElemIfNotBlank("<ram:Reason>", allCh.getReason());

            xb1.addElem("<ram:CategoryTradeTax>", xb2 -> {
                xb2.addTextElem("<ram:TypeCode>", "VAT");
                xb2.addTextElem("<ram:CategoryCode>", allCh.getTaxCode());
                xb2.addTextElem("<ram:RateApplicablePercent>", format02(allCh.getTaxRate()));
            });
        });

        return xb0.toString();
    }


    /**
     * Writes one payment-means block per payment method. A blank type code leaves that block
     * without content. Codes 30, 42 and 58 get Information, a payee account and a BIC. Code 59
     * gets Information and a debtor IBAN. Any other code gets only TypeCode.
     */
    protected String toXml(Payment payment)
    {
        if (payment == null)
            return "";

        var xb0 = new XmlBuilder();
        for (PaymentMethod paymentMethod : payment.getPaymentMethods())
        {
            xb0.addElemIfNotBlank("<ram:SpecifiedTradeSettlementPaymentMeans>", xb1 -> {
                String typeCode = paymentMethod.getTypeCode();
                // This return leaves only the lambda for this method; the loop goes on with the
                // next payment method.
                if (isBlank(typeCode))
                    return;
                xb1.addTextElem("<ram:TypeCode>", typeCode);
                if (typeCode.equals("30") ||
                        typeCode.equals("42") ||
                        typeCode.equals("58"))
                {
                    // The method's own information text wins; otherwise each code gets a fixed
                    // text, so type 42 with none set writes "Payment to bank account".
                    if (isNotBlank(paymentMethod.getInformation()))
                        xb1.addTextElem("<ram:Information>", paymentMethod.getInformation());
                    else if (typeCode.equals("30"))
                        xb1.addTextElem("<ram:Information>", "Credit transfer");
                    else if (typeCode.equals("42"))
                        xb1.addTextElem("<ram:Information>", "Payment to bank account");
                    else if (typeCode.equals("58"))
                        xb1.addTextElem("<ram:Information>", "SEPA credit transfer");
                    xb1.addElemIfNotBlank("<ram:PayeePartyCreditorFinancialAccount>", xb2 -> {
                        xb2.addTextElemIfNotBlank("<ram:IBANID>", paymentMethod.getIban());
                        xb2.addTextElemIfNotBlank("<ram:AccountName>", paymentMethod.getAccountName());
                        // The proprietary account ID is written only when no IBAN is set, so an
                        // IBAN always takes precedence.
                        if (isBlank(paymentMethod.getIban()))
                            xb2.addTextElemIfNotBlank("<ram:ProprietaryID>", paymentMethod.getBan());
                    });
                    xb1.addElemIfNotBlank("<ram:PayeeSpecifiedCreditorFinancialInstitution>", xb2 -> {
                        xb2.addTextElemIfNotBlank("<ram:BICID>", paymentMethod.getBic());
                    });
                }
                else if (typeCode.equals("59"))
                {
                    if (isNotBlank(paymentMethod.getInformation()))
                        xb1.addTextElem("<ram:Information>", paymentMethod.getInformation());
                    else
                        xb1.addTextElem("<ram:Information>", "SEPA direct debit");
                    if (isNotBlank(paymentMethod.getIban()))
                    {
                        xb1.addElem("<ram:PayerPartyDebtorFinancialAccount>", xb2 -> {
                           xb2.addTextElem("<ram:IBANID>", paymentMethod.getIban());
                        });
                    }
                }
            });
        }

        return xb0.toString();
    }


    /**
     * Uses the invoice field and the calc field, so it needs a prior generateXml run that set
     * calc. The discount basis is the grand total with the invoice currency. Base date and period
     * are written only when a base date exists.
     */
    protected String toXml(PaymentDiscountTerms discountTerms)
    {
        if (discountTerms == null)
            return "";

        var xb = new XmlBuilder();
        xb.addElem("<ram:ApplicableTradePaymentDiscountTerms>", xb2 -> {
            if (discountTerms.getBaseDate() != null)
            {
                xb2.addXmlElem("<ram:BasisDateTime>", DATE_FORMAT.udtFormat(discountTerms.getBaseDate()));
                xb2.addElem("<ram:BasisPeriodMeasure>", (xb3, c3) -> {
                    c3.setAttrib("unitCode", discountTerms.getBasePeriodUnitCode());
                    xb3.add(discountTerms.getBasePeriodMeasure());
                });
            }
            xb2.addElem("<ram:BasisAmount>", (xb3, c3) -> {
                c3.setAttrib("currencyID", invoice.getCurrencyCode());
                xb3.add(format2X(calc.getGrandTotal()));
            });
            xb2.addTextElem("<ram:CalculationPercent>", format02(discountTerms.getCalculationPercentage()));
        });

        return xb.toString();
    }

}
