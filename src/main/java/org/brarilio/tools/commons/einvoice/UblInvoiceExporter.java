package org.brarilio.tools.commons.einvoice;

import java.util.Set;

import org.brarilio.tools.commons.misc.XmlBuilder;
import org.brarilio.tools.commons.misc.XmlTools;

/**
 * Writes the invoice as UBL XML, as an Invoice document or as a CreditNote document depending on
 * the type code, and returns it pretty-printed.
 */
public class UblInvoiceExporter extends XmlInvoiceExporter {

    /**
     * Instance field used for every date written here, so a subclass can switch formats by
     * reassigning it.
     */
    protected UblInvoiceDateFormat DATE_FORMAT = UblInvoiceDateFormat.DATE;

    /**
     * The codes are matched exactly as strings after trimming, so a differently padded value such
     * as "0381" does not match.
     */
    public static final Set<String> CREDIT_NOTE_TYPE_CODES = Set.of(
        "81", "83", "261", "262", "296", "308", "381", "396", "420", "458", "532"
    );

    /**
     * Returns TRUE, if the type code is used for a credit note.
     */
    public static boolean isCreditNoteTypeCode(String typeCode) {
        // A null code is never a credit note; surrounding whitespace is trimmed first, so " 381 "
        // matches the same as "381".
        return typeCode != null && CREDIT_NOTE_TYPE_CODES.contains(typeCode.trim());
    }

    /**
     * Recomputed at the start of every generateXml call; until then it keeps its last value,
     * initially false.
     */
    protected boolean creditNote = false;

    /**
     * Generates XML for the current profile.
     */
    @Override
    public String generateXml() {
        XmlBuilder xml = new XmlBuilder();
        xml.add("<?xml");
        xml.addAttr("version", "1.0");
        xml.addAttr("encoding", "UTF-8");
        xml.add("?>");

        // The flag must be set before the root element is built, because its lambdas and
        // toXml(LineItem, int) read the field to pick element names, namespaces and where the due
        // date goes.
        this.creditNote = isCreditNoteTypeCode(invoice.getTypeCode());

        xml.addElem(creditNote ? "<CreditNote>" : "<Invoice>", (body, element) -> {

            // The default namespace must match the root element chosen above, or the document does
            // not validate against either UBL schema.
            element.setAttrib("xmlns", creditNote
                    ? "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2"
                    : "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2");
            element.setAttrib("xmlns:cac", "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2");
            element.setAttrib("xmlns:cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2");

            // BT-24 Specification identifier
            body.addTextElemIfNotBlank("<cbc:CustomizationID>", invoice.getSpecificationIdFor(getProfile()));

            // BT-23 Business process
            body.addTextElemIfNotBlank("<cbc:ProfileID>", invoice.getBusinessProcessType("urn:fdc:peppol.eu:2017:poacc:billing:01:1.0"));

            // BT-1 Invoice ID:
            body.addTextElemIfNotBlank("<cbc:ID>", invoice.getNumber());

            // BT-2 Invoice date
            body.addTextElemIfNotBlank("<cbc:IssueDate>", DATE_FORMAT.format(invoice.getIssueDate()));

            // BT-9 Maturity date
            if (!creditNote) {
                // Only invoices carry a DueDate at this level; for credit notes it is written
                // inside PaymentMeans.
                body.addTextElemIfNotBlank("<cbc:DueDate>", DATE_FORMAT.format(invoice.getDueDate()));
            }

            // BT-3 Invoice type code
            body.addTextElemIfNotBlank(creditNote ? "<cbc:CreditNoteTypeCode>" : "<cbc:InvoiceTypeCode>", invoice.getTypeCode());

            // BT-22 Notes
            for (Note note : invoice.getNotes()) {
                body.addTextElemIfNotBlank("<cbc:Note>", note.getContent());
            }
            // The advance payments note follows the user notes, so it is always the last
            // document-level Note.
            body.addTextElemIfNotBlank("<cbc:Note>", AdvancePayments.makeNote(invoice));

            // BT-5 Currency code:
            body.addTextElemIfNotBlank("<cbc:DocumentCurrencyCode>", invoice.getCurrencyCode());

            // BT-19 Accounting cost
            body.addTextElemIfNotBlank("<cbc:AccountingCost>", findAccountingCostId());

            // BT-10 Buyer reference
            body.addTextElemIfNotBlank("<cbc:BuyerReference>", invoice.getBuyerReference());

            // BG-14 invoice period
            body.addElemIfNotBlank("<cac:InvoicePeriod>", part -> {
                // BT-73 Invoicing period start
                part.addTextElemIfNotBlank("<cbc:StartDate>", DATE_FORMAT.format(invoice.getBillingPeriodStartDate()));
                // BT-74 Invoicing period end
                part.addTextElemIfNotBlank("<cbc:EndDate>", DATE_FORMAT.format(invoice.getBillingPeriodEndDate()));
            });

            // Referenced purchase order
            body.addElemIfNotBlank("<cac:OrderReference>", part -> {
                // BT-13 Purchase order reference
                part.addTextElemIfNotBlank("<cbc:ID>", invoice.getBuyerOrderReference());
                // BT-14 Sales order reference
                part.addTextElemIfNotBlank("<cbc:SalesOrderID>", invoice.getSellerOrderReference());
            });

            // BG-3 Preceding invoice reference
            for (DocumentReference invRef : invoice.getInvoiceReferences()) {
                body.addElemIfNotBlank("<cac:BillingReference>", part -> part
                        .addElemIfNotBlank("<cac:InvoiceDocumentReference>", item -> {
                            item.addTextElemIfNotBlank("<cbc:ID>", invRef.getId());
                            item.addTextElemIfNotBlank("<cbc:IssueDate>", DATE_FORMAT.format(invRef.getIssueDate()));
                        }));
            }

            // BT-16 / BT-17 Referenced delivery advice
            if (invoice.getDespatchAdviceReference() != null) {
                body.addElemIfNotBlank("<cac:DespatchDocumentReference>", part -> part
                        .addTextElemIfNotBlank("<cbc:ID>", invoice.getDespatchAdviceReference().getId()));
            }

            // BT-15 Referenced receiving advice
            if (invoice.getReceivingAdviceReference() != null) {
                body.addElemIfNotBlank("<cac:ReceiptDocumentReference>", part -> part
                        .addTextElemIfNotBlank("<cbc:ID>", invoice.getReceivingAdviceReference().getId()));
            }

            // BT-12 Tender or lot reference
            for (DocumentReference docRef : invoice.getTenderReferences()) {
                // Only tender references with type code "50" are exported; any other type code is
                // dropped here.
                if ("50".equals(docRef.getTypeCode())) {
                    body.addElemIfNotBlank("<cac:OriginatorDocumentReference>", part -> part
                            .addTextElemIfNotBlank("<cbc:ID>", docRef.getId()));
                }
            }

            // BT-12 Contract reference
            body.addElemIfNotBlank("<cac:ContractDocumentReference>", part -> {
                part.addTextElemIfNotBlank("<cbc:ID>", invoice.getContractReference());
            });

            // BT-11 Project reference (for credit notes)
            if (creditNote) {
                // The check sits inside the lambda so the wrapper stays empty and is left out when
                // there is no project reference; invoices write the project under ProjectReference
                // instead.
                body.addElemIfNotBlank("<cac:AdditionalDocumentReference>", part -> {
                    if (isNotBlank(invoice.getProjectReference())) {
                        part.addTextElem("<cbc:ID>", invoice.getProjectReference());
                        part.addTextElem("<cbc:DocumentTypeCode>", "50");
                    }
                });
            }

            // ## Object / Additional document reference
            for (DocumentReference objRef : invoice.getObjectReferences()) {
                body.addElemIfNotBlank("<cac:AdditionalDocumentReference>", part -> {
                    part.addTextElemIfNotBlank("<cbc:ID>", objRef.getId(), makeSchemeAttrib(objRef.getIdScheme()));
                    part.addTextElemIfNotBlank("<cbc:DocumentTypeCode>", "130");
                    part.addTextElemIfNotBlank("<cbc:DocumentDescription>", objRef.getDescription());
                });
            }

            // ## BG-24 Additional supporting documents
            AttachmentFiles.complete(invoice.getAttachments());
            // The attachments have already gone through AttachmentFiles.complete just above, so
            // this loop reads their ids, filenames and data only after that step.
            for (DocumentReference attachment : invoice.getAttachments()) {
                body.addElemIfNotBlank("<cac:AdditionalDocumentReference>", part -> {
                    XmlBuilder.Attrib schemeAttrib = makeSchemeAttrib(attachment.getIdScheme());
                    part.addTextElemIfNotBlank("<cbc:ID>", attachment.getIdOrFilename(), schemeAttrib);
                    part.addTextElemIfNotBlank("<cbc:DocumentDescription>", attachment.getDescription());
                    part.addElemIfNotBlank("<cac:Attachment>", item -> {
                        BinaryObject binObj = attachment.getBinaryObject();
                        // Content is embedded only when a binary object exists and yields at least
                        // one byte; a URI is added independently, so an attachment can carry both,
                        // either or neither.
                        byte[] content = binObj != null ? binObj.getOrReadData() : null;
                        if (content != null && content.length > 0) {
                            // <EmbeddedDocumentBinaryObject mimeCode="application/pdf" filename="Europe_ISO.pdf">PHRl...</EmbeddedDocumentBinaryObject>
                            item.addElem("<cbc:EmbeddedDocumentBinaryObject>", (field, attachmentElement) -> {
                                attachmentElement.setAttrib("mimeCode", binObj.getContentType());
                                attachmentElement.setAttrib("filename", binObj.getFilename());
                                field.add(binObj.getBase64String());
                            });
                        }
                        if (isNotBlank(attachment.getUri())) {
                            item.addElem("<cac:ExternalReference>", (field, childElement) -> {
                                field.addTextElemIfNotBlank("<cbc:URI>", attachment.getUri());
                            });
                        }
                    });
                });
            }

            // BG-14 referenced project (invoices only)
            if (!creditNote) {
                body.addElemIfNotBlank("<cac:ProjectReference>", part -> part
                        .addTextElemIfNotBlank("<cbc:ID>", invoice.getProjectReference()));
            }

            // BG-4 Seller
            body.addXmlElemIfNotBlank("<cac:AccountingSupplierParty>", toXml(invoice.getSeller()));

            // BG-7 Buyer
            body.addXmlElemIfNotBlank("<cac:AccountingCustomerParty>", toXml(invoice.getBuyer()));

            // BG-13 Delivery information
            body.addElemIfNotBlank("<cac:Delivery>", part -> {

                // BT-72 Actual delivery date
                part.addXmlElemIfNotBlank("<cbc:ActualDeliveryDate>", DATE_FORMAT.format(invoice.getDeliveryDate()));

                DeliveryDetails deliveryDetails = invoice.getDeliveryDetails();
                if (deliveryDetails != null) {

                    // BG-15 Deliver to address
                    part.addElemIfNotBlank("<cac:DeliveryLocation>", item -> {

                        // BT-71 Deliver to location ID
                        item.addTextElemIfNotBlank("<cbc:ID>", deliveryDetails.getLocationId());
                        // BT-71 Deliver to location ID, GlobalID-Scheme
                        for (GlobalId gid : deliveryDetails.getLocationGlobalIds()) {
                            if (isNotBlank(gid.getId()) && isNotBlank(gid.getTypeCode())) {
                                item.addTextElem("<cbc:ID>", gid.getId(), "schemeID", gid.getTypeCode());
                            }
                        }
                        // BT-80 ADDRESS Deliver to address
                        item.addXmlElemIfNotBlank("<cac:Address>", toXml(deliveryDetails.getAddress()));
                    });

                    // BT-70 Deliver to party name
                    part.addElemIfNotBlank("<cac:DeliveryParty>", item -> item.addElemIfNotBlank("<cac:PartyName>",
                            field -> field.addTextElemIfNotBlank("<cbc:Name>", deliveryDetails.getRecipientName())));
                }
            });

            // BG-16 Payment Instructions
            for (PaymentMethod pm : invoice.getPayment().getPaymentMethods()) {
                body.addElemIfNotBlank("<cac:PaymentMeans>", part -> {

                    // Must run before BT-83 below reads the payment reference, so the PaymentID
                    // carries the replaced text; it runs once for each payment method.
                    invoice.replacePaymentReferencePlaceholders();

                    // BT-81 Payment type code
                    String information = pm.getInformation(pm.getDefaultInformationForType());
                    // The name attribute falls back to the default text for the method's type when
                    // the method has no information of its own.
                    part.addTextElem("<cbc:PaymentMeansCode>", pm.getTypeCode(), "name", information);

                    if (creditNote) {
                        // Credit notes have no document-level DueDate, which is skipped above, so
                        // the due date is carried here inside each PaymentMeans instead.
                        part.addTextElemIfNotBlank("<cbc:PaymentDueDate>", DATE_FORMAT.format(invoice.getDueDate()));
                    }

                    // BT-83 Remittance information
                    part.addTextElemIfNotBlank("<cbc:PaymentID>", invoice.getPayment().getReference());

                    // BG-18 Payment cards
                    if (pm.isCard() && !isBlank(pm.getCardNumber())) {
                        part.addElem("<cac:CardAccount>", item -> {
                            // BT-87 Card Primary Account Number
                            item.addTextElem("<cbc:PrimaryAccountNumberID>", pm.getCardNumber().trim());
                            // BT-88 Payment card network Number
                            item.addTextElem("<cbc:NetworkID>", isBlank(pm.getCardNetwork()) ? "NA" : pm.getCardNetwork().trim());
                            // BT-89 Payment card name
                            item.addTextElemIfNotBlank("<cbc:HolderName>", pm.getCardHolderName());
                        });
                    }

                    // BG-19 Bank transfer data
                    if (pm.isDirectDebit()) {
                        part.addElemIfNotBlank("<cac:PaymentMandate>", item -> {

                            // BT-89 Mandate reference
                            item.addTextElemIfNotBlank("<cbc:ID>", pm.getDirectDebitMandate());

                            item.addElemIfNotBlank("<cac:PayerFinancialAccount>", field -> {
                                // BT-91 Debited account identifier
                                field.addTextElemIfNotBlank("<cbc:ID>", isBlank(pm.getIban()) ? pm.getBan() : pm.getIban());
                            });
                        });
                    } else {
                        part.addElemIfNotBlank("<cac:PayeeFinancialAccount>", item -> {
                            // BT-84 Account identifier
                            item.addTextElemIfNotBlank("<cbc:ID>", isBlank(pm.getIban()) ? pm.getBan() : pm.getIban());
                            // BT-85 Account name
                            item.addTextElemIfNotBlank("<cbc:Name>", pm.getAccountName());

                            item.addElemIfNotBlank("<cac:FinancialInstitutionBranch>", field -> {
                                // BT-86 Payment service provider identifier
                                field.addTextElemIfNotBlank("<cbc:ID>", pm.getBic());
                            });
                        });
                    }
                });
            }

            // BT-20 Payment terms
            body.addElemIfNotBlank("<cac:PaymentTerms>", part ->
                    part.addTextElemIfNotBlank("<cbc:Note>", fixPaymentTerms(invoice.getPayment().getTerms())));

            // BG-20 Charges
            for (Charge charge : invoice.getCharges()) {
                // Charges are written before allowances, each as its own AllowanceCharge using the
                // document-level overload, which adds a TaxCategory.
                body.add(toXml(charge, invoice));
            }

            // BG-20 Allowances
            for (Allowance allowance : invoice.getAllowances()) {
                body.add(toXml(allowance, invoice));
            }

            // ## BT-110 Total VAT amount
            body.addElemIfNotBlank("<cac:TaxTotal>", part -> {
                part.addElemIfNotBlank("<cac:TaxAmount>", item ->
                        part.addTextElem("<cbc:TaxAmount>", format02(invoice.getTotals().getTaxAmount()), currencyIdAttr));
                // BG-23 VAT breakdown
                for (TaxItem taxItem : invoice.getTaxBreakdown().getTaxItems()) {
                    TaxCodeRate taxCodeRate = taxItem.getTaxCodeRate();
                    // The code read here is used both for the exemption decision and for the
                    // emitted category ID, so the two always agree.
                    String taxCode = taxCodeRate.getCode("S");
                    // Evaluated once per tax item, outside the lambdas that use it.
                    boolean setExemptionReason = TaxCategoryCodes.needsExemptionReason(taxCode);
                    part.addElem("<cac:TaxSubtotal>", item -> {
                        // BT-116 VAT category taxable amount
                        item.addTextElem("<cbc:TaxableAmount>", format02(taxItem.getNetAmount()), currencyIdAttr);
                        // BT-117 VAT category tax amount
                        item.addTextElem("<cbc:TaxAmount>", format02(taxItem.getTaxAmount()), currencyIdAttr);
                        item.addElemIfNotBlank("<cac:TaxCategory>", field -> {
                            // BT-118 VAT category code
                            field.addTextElemIfNotBlank("<cbc:ID>", taxCode);
                            // BT-119 VAT category rate
                            if (TaxCategoryCodes.needsTaxRate(taxCode)) {
                                field.addTextElemIfNotBlank("<cbc:Percent>", format02(taxCodeRate.getRate()));
                            }
                            // Exemption reason code and text are written only for categories that
                            // require them.
                            if (setExemptionReason) {
                                // BT-120 VAT exemption reason code
                                field.addTextElemIfNotBlank("<cbc:TaxExemptionReasonCode>", taxItem.getExemptionReasonCode());
                                // BT-120 VAT exemption reason
                                field.addTextElemIfNotBlank("<cbc:TaxExemptionReason>", invoice.getTaxExemptionReason(taxCodeRate));
                            }
                            field.addElemIfNotBlank("<cac:TaxScheme>", scheme ->
                                    scheme.addTextElemIfNotBlank("<cbc:ID>", "VAT"));
                        });
                    });
                }
            });

            // BG-22 Document totals
            body.addElemIfNotBlank("<cac:LegalMonetaryTotal>", part -> {
                // BT-106 Sum of Invoice line net amount
                part.addTextElem("<cbc:LineExtensionAmount>", format02(invoice.getTotals().getItemsNetAmount()), currencyIdAttr);
                // BT-109 Invoice total amount without VAT
                part.addTextElem("<cbc:TaxExclusiveAmount>", format02(invoice.getTotals().getNetAmount()), currencyIdAttr);
                // BT-112 Invoice total amount with VAT
                part.addTextElem("<cbc:TaxInclusiveAmount>", format02(invoice.getTotals().getGrossAmount()), currencyIdAttr);
                // BT-107 Allowances total amount
                if (invoice.hasAllowances()) {
                    // Written only when the invoice has allowances, so a zero total is not emitted
                    // for an invoice without any.
                    part.addTextElem("<cbc:AllowanceTotalAmount>", format02(invoice.getTotals().getAllowancesNetAmount()), currencyIdAttr);
                }
                // BT-108 Charges total amount
                if (invoice.hasCharges()) {
                    part.addTextElem("<cbc:ChargeTotalAmount>", format02(invoice.getTotals().getChargesNetAmount()), currencyIdAttr);
                }
                // BT-113 Paid amount
                if (!invoice.getTotals().getPrepaidAmount().isZero()) {
                    part.addTextElem("<cbc:PrepaidAmount>", format02(invoice.getTotals().getPrepaidAmount()), currencyIdAttr);
                }
                // BT-114 Rounding amount
                if (!invoice.getTotals().getRoundingAmount().isZero()) {
                    part.addTextElem("<cbc:PayableRoundingAmount>", format02(invoice.getTotals().getRoundingAmount()), currencyIdAttr);
                }
                // BT-115 Amount due for payment
                part.addTextElem("<cbc:PayableAmount>", format02(invoice.getTotals().getDueAmount()), currencyIdAttr);
            });

            // BG-25 Invoice line
            int lineID = 0;
            for (LineItem item : invoice.getItems()) {
                lineID++;
                body.add(toXml(item, lineID));
            }
        });

        String text = xml.toString();
        // The builder output is prettified only once, after the whole document has been built.
        text = XmlTools.prettify(text);
        return text;
    }

    /**
     * Only the seller is the sender, so only the seller gets SEPA creditor identifiers.
     */
    protected String toXml(Seller seller) {
        return toXml(seller, true, false);
    }

    protected String toXml(Buyer buyer) {
        return toXml(buyer, false, false);
    }

    // the internal ID schemes "id" and "customerId" are not exported as scheme
    protected static String partyIdScheme(TradeParty tp) {
        String scheme = tp.getIdScheme();
        if (!"id".equals(scheme) && !"customerId".equals(scheme)) {
            return scheme;
        }
        return null;
    }

    // Party element for seller, buyer or ship-to party
    protected String toXml(TradeParty tp, boolean isSender, boolean isShipTo) {
        // A null party yields an empty string, so the caller's addXmlElemIfNotBlank leaves out the
        // whole wrapper element.
        if (tp == null) {
            return "";
        }

        XmlBuilder xml = new XmlBuilder();

        xml.addElemIfNotBlank("<cac:Party>", body -> {

            // BT-34 SWAP Seller electronic address
            if (isNotBlank(tp.getElectronicAddress())) {
                // "EM" is passed as the default when the party has no electronic address scheme of
                // its own.
                String schemeId = tp.getElectronicAddressScheme("EM");
                body.addTextElem("<cbc:EndpointID>", tp.getElectronicAddress(), "schemeID", schemeId);
            }

            body.addElemIfNotBlank("<cac:PartyIdentification>", part -> {
                // BT-29 / BT-46 / - / - / BT-60 SWAP Seller identifier, BuyerId
                // BT-47 SWAP Buyer identifier
                part.addTextElemIfNotBlank("<cbc:ID>", tp.getId(), makeSchemeAttrib(partyIdScheme(tp)));
            });

            // Each global ID with both an ID and a type code gets its own PartyIdentification;
            // entries missing either are skipped.
            for (GlobalId gid : tp.getGlobalIds()) {
                // BT-29-1 / BT-46-1 / - / - / BT-60-1 SWAP Seller identifier, BuyerId
                // BT-30-1 / BT-47-1 / BT-83-1  / - / BT-61-1 SWAP Seller legal registration identifier
                // PaymentID
                if (isNotBlank(gid.getTypeCode()) && isNotBlank(gid.getId())) {
                    body.addElem("<cac:PartyIdentification>", part -> {
                        part.addTextElem("<cbc:ID>", gid.getId(), "schemeID", gid.getTypeCode());
                    });
                }
            }

            // BT-83 SWAP Seller SEPA Creditor ID
            if (isSender) {
                // One identification is written for each SEPA direct debit method with a creditor
                // ID, so two such methods with the same ID produce two identical entries.
                for (PaymentMethod pm : invoice.getPayment().getPaymentMethods()) {
                    if (pm.isSepaDirectDebit() && isNotBlank(pm.getCreditorId())) {
                        body.addElem("<cac:PartyIdentification>", part -> {
                            part.addTextElem("<cbc:ID>", pm.getCreditorId(), "schemeID", "SEPA");
                        });
                    }
                }
            }

            // BT-28 / - / - SWAP Seller trading name
            body.addElemIfNotBlank("<cac:PartyName>", part -> {
                part.addTextElemIfNotBlank("<cbc:Name>", tp.getTradeName());
            });

            // BG-5 Seller postal address
            body.addXmlElemIfNotBlank("<cac:PostalAddress>", toXml(tp.getAddress()));

            // BT-31 / BT-48 SWAP Seller VAT identifier, Buyer VAT identifier
            if (isNotBlank(tp.getVatId()) && !isShipTo) {
                body.addElemIfNotBlank("<cac:PartyTaxScheme>", part -> {
                    part.addTextElemIfNotBlank("<cbc:CompanyID>", tp.getVatId());
                    part.addElemIfNotBlank("<cac:TaxScheme>", item -> item.addTextElemIfNotBlank("<cbc:ID>", "VAT"));
                });
            }

            // BT-32 / - SWAP Seller tax registration identifier
            if (isNotBlank(tp.getTaxId()) && !isShipTo) {
                body.addElemIfNotBlank("<cac:PartyTaxScheme>", part -> {
                    part.addTextElemIfNotBlank("<cbc:CompanyID>", tp.getTaxId());
                    // The scheme "!VAT" keeps the tax registration number apart from the VAT
                    // identifier written just above.
                    part.addElemIfNotBlank("<cac:TaxScheme>", item -> item.addTextElemIfNotBlank("<cbc:ID>", "!VAT"));
                });
            }

            // BT-27 / BT-44 SWAP Seller name, Buyer name
            body.addElemIfNotBlank("<cac:PartyLegalEntity>", part -> {
                // BT-27 Seller name
                part.addTextElemIfNotBlank("<cbc:RegistrationName>", tp.getNameFormat("plain"));
                // BT-30 / BT-47 SWAP Seller legal registration identifier, Buyer legal registration identifier
                part.addTextElemIfNotBlank("<cbc:CompanyID>", tp.getTradeId(), makeSchemeAttrib(tp.getTradeIdTypeCode()));
                // BT-33 / - Seller additional legal information
                part.addTextElemIfNotBlank("<cbc:CompanyLegalForm>", tp.getLegalInfo());
            });

            // BG-6 / BG-9 SWAP Seller contact, Buyer contact
            body.addXmlElemIfNotBlank("<cac:Contact>", toXml(tp.getContact()));
        });

        return xml.toString();
    }

    /**
     * A null contact yields an empty string, so the caller leaves out the Contact wrapper.
     */
    protected String toXml(Contact contact) {
        if (contact == null) {
            return "";
        }

        XmlBuilder xml = new XmlBuilder();

        // BT-41 / BT-56 SWAP
        xml.addTextElemIfNotBlank("<cbc:Name>", contact.getName());
        // BT-42 / BT-57 SWAP
        xml.addTextElemIfNotBlank("<cbc:Telephone>", contact.getPhone());
        // BT-43 / BT-58 SWAP
        xml.addTextElemIfNotBlank("<cbc:ElectronicMail>", contact.getEmail());

        return xml.toString();
    }

    /**
     * A null address yields an empty string, so the caller leaves out the address wrapper.
     */
    protected String toXml(Address address) {
        if (address == null) {
            return "";
        }

        XmlBuilder xml = new XmlBuilder();
        // BT-35 / BT-50 SWAP Address line 1
        xml.addTextElemIfNotBlank("<cbc:StreetName>", address.getStreet1());
        // BT-36 / BT-51 SWAP Address line 2
        xml.addTextElemIfNotBlank("<cbc:AdditionalStreetName>", address.getStreet2());
        // BT-37 / BT-52 SWAP Address line 3
        xml.addTextElemIfNotBlank("<cbc:CityName>", address.getCity());
        // BT-38 / BT-53 SWAP Postcode
        xml.addTextElemIfNotBlank("<cbc:PostalZone>", address.getZip());
        // BT-39 / BT-54 SWAP Country subdivision
        xml.addTextElemIfNotBlank("<cbc:CountrySubentity>", address.getRegion());

        // The additional line goes into an AddressLine wrapper after the subdivision, and the
        // country is written last.
        xml.addElemIfNotBlank("<cac:AddressLine>", body ->
                body.addTextElemIfNotBlank("<cbc:Line>", address.getAdditionalLine()));

        xml.addElemIfNotBlank("<cac:Country>", body ->
                // BT-40 / BT-55 SWAP Country code
                body.addTextElemIfNotBlank("<cbc:IdentificationCode>", address.getCountry()));

        return xml.toString();
    }

    protected String toXml(LineItem lineItem, int lineID) {
        if (lineItem == null) {
            return "";
        }

        // Amounts are recalculated on the line item itself before any of them are read below.
        lineItem.calculateAmounts();

        // The product is dereferenced without a null check, so every line item passed here must
        // have one.
        Product product = lineItem.getProduct();

        XmlBuilder xml = new XmlBuilder();

        // The element name follows the creditNote field, which generateXml sets before calling
        // this method.
        xml.addElem(creditNote ? "<cac:CreditNoteLine>" : "<cac:InvoiceLine>", body -> {

            // BT-126 Invoice line identifier
            body.addTextElemIfNotBlank("<cbc:ID>", lineItem.getLineId("" + lineID));

            // BT-127 Invoice line note
            for (Note note : lineItem.getNotes()) {
                body.addTextElemIfNotBlank("<cbc:Note>", note.getContent());
            }

            // BT-129 Invoiced quantity
            // BT-130 Invoiced quantity unit of measure
            body.addTextElem(creditNote ? "<cbc:CreditedQuantity>" : "<cbc:InvoicedQuantity>",
                    format0X(lineItem.getQuantity()), "unitCode", product.getUnit());

            // BT-131 Invoice line net amount
            body.addTextElem("<cbc:LineExtensionAmount>", format0X(lineItem.getNetAmount()), currencyIdAttr);

            // BT-133 Invoice line Buyer accounting reference
            body.addTextElemIfNotBlank("<cbc:AccountingCost>", lineItem.getAccountingCost());

            // BG-26 Invoice line period
            body.addElemIfNotBlank("<cac:InvoicePeriod>", part -> {
                // BT-134 Invoice line period start date
                part.addTextElemIfNotBlank("<cbc:StartDate>", DATE_FORMAT.format(lineItem.getBillingPeriodStart()));
                // BT-135 Invoice line period end date
                part.addTextElemIfNotBlank("<cbc:EndDate>", DATE_FORMAT.format(lineItem.getBillingPeriodEnd()));
            });

            // BT-132 Referenced purchase order line reference
            body.addElemIfNotBlank("<cac:OrderLineReference>", part -> {
                part.addTextElemIfNotBlank("<cbc:LineID>", lineItem.getOrderItemId());
            });

            // BG-24 Invoice line object references
            if (lineItem.hasObjectReferences()) {
                for (DocumentReference objRef : lineItem.getObjectReferences()) {
                    body.addElemIfNotBlank("<cac:DocumentReference>", part -> {
                        part.addTextElemIfNotBlank("<cbc:ID>", objRef.getId(), makeSchemeAttrib(objRef.getIdScheme()));
                        part.addTextElemIfNotBlank("<cbc:DocumentTypeCode>", "130");
                    });
                }
            }

            // BG-28 Invoice line charges
            for (Charge charge : lineItem.getCharges()) {
                body.add(toXml(charge, lineItem));
            }

            // BG-27 Invoice line allowances
            for (Allowance allowance : lineItem.getAllowances()) {
                body.add(toXml(allowance, lineItem));
            }

            body.addElemIfNotBlank("<cac:Item>", part -> {

                // BT-154 Item description
                part.addTextElemIfNotBlank("<cbc:Description>", product.getDescription());

                // BT-153 Item name
                part.addTextElemIfNotBlank("<cbc:Name>", product.getName());

                // BT-156 Buyers's item identifier
                part.addElemIfNotBlank("<cac:BuyersItemIdentification>", item -> item.addTextElemIfNotBlank("<cbc:ID>", product.getBuyerAssignedId()));

                // BT-155 Seller's item identifier
                part.addElemIfNotBlank("<cac:SellersItemIdentification>", item -> item.addTextElemIfNotBlank("<cbc:ID>", product.getSellerAssignedId()));

                // BT-157 / BT-158 Item standard identifier
                GlobalId globalId = product.getGlobalId();
                // The standard identifier is written only for a non-null global ID that reports
                // itself as valid.
                if (globalId != null && globalId.isValid()) {
                    part.addElem("<cac:StandardItemIdentification>", item -> {
                        item.addTextElem("<cbc:ID>", globalId.getId(), "schemeID", globalId.getTypeCode());
                    });
                }

                // BT-159 Item country of origin
                part.addElemIfNotBlank("<cac:OriginCountry>", item -> {
                    item.addTextElemIfNotBlank("<cbc:IdentificationCode>", product.getOriginCountry());
                });

                // BT-158 Item classification identifier
                for (ItemClassification classification : lineItem.getClassifications()) {
                    part.addElemIfNotBlank("<cac:CommodityClassification>", item -> {
                        // Blank list IDs turn into null attributes rather than empty ones.
                        XmlBuilder.Attrib listIdAttr = makeAttribNullIfBlank("listID", classification.getListId());
                        XmlBuilder.Attrib listVersionIdAttr = makeAttribNullIfBlank("listVersionID", classification.getListVersionId());
                        item.addTextElemIfNotBlank("<cbc:ItemClassificationCode>", classification.getCode(), listIdAttr, listVersionIdAttr);
                    });
                }

                // BT-151 Invoiced item VAT category code, BT-152 Invoiced item VAT rate,
                part.addElemIfNotBlank("<cac:ClassifiedTaxCategory>", item -> {
                    item.addTextElemIfNotBlank("<cbc:ID>", product.getTaxCode());
                    // The rate is written only for categories that require one; the same rule
                    // applies to document-level allowances and charges.
                    if (TaxCategoryCodes.needsTaxRate(product.getTaxCode())) {
                        item.addTextElemIfNotBlank("<cbc:Percent>", format02(product.getTaxRate()));
                    }
                    item.addElemIfNotBlank("<cac:TaxScheme>", field -> {
                        field.addTextElemIfNotBlank("<cbc:ID>", "VAT");
                    });
                });

                // BG-32 / BT-160 Item attribute name, BT-161 Item attribute value
                for (ItemAttribute attribute : lineItem.getAttributes()) {
                    part.addElemIfNotBlank("<cac:AdditionalItemProperty>", item -> {
                        item.addTextElemIfNotBlank("<cbc:Name>", attribute.getName());
                        item.addTextElemIfNotBlank("<cbc:Value>", attribute.getValue());
                    });
                }
            });

            // BG-29-30 Price details
            body.addElemIfNotBlank("<cac:Price>", part -> {

                // BT-146 Item net price
                part.addTextElem("<cbc:PriceAmount>", format0X(lineItem.getPrice()), currencyIdAttr);

                // BT-149 Item price quantity base quantity
                if (!lineItem.getBasisQuantity().isOne()) {
                    part.addTextElem("<cbc:BaseQuantity>", format0X(lineItem.getBasisQuantity()), "unitCode", product.getUnit());
                }
            });

        });

        return xml.toString();
    }

    /**
     * Line-level variant: the base amount comes from the line's total price, and no TaxCategory is
     * written.
     */
    protected String toXml(AllowanceCharge allCh, LineItem lineItem) {
        if (allCh == null) {
            return "";
        }

        XmlBuilder xml = new XmlBuilder();

        xml.addElem("<cac:AllowanceCharge>", body -> {
            // Always written as the literal "true" or "false".
            body.addTextElem("<cbc:ChargeIndicator>", allCh.isCharge() ? "true" : "false");

            // BT-142 / BT-147 Allowances AND Charges reason code
            body.addTextElemIfNotBlank("<cbc:AllowanceChargeReasonCode>", allCh.getReasonCode());

            // BT-139 / BT-144 Allowances AND Charges reason
            body.addTextElemIfNotBlank("<cbc:AllowanceChargeReason>", allCh.getReason());

            // BT-138 / BT-143 Allowances AND Charges percentage
            if (allCh.getPercent() != null) {
                body.addTextElem("<cbc:MultiplierFactorNumeric>", format02(allCh.getPercent()));
            }

            // BT-136 / BT-141 Allowances AND Charges amount
            body.addTextElem("<cbc:Amount>", format02(allCh.getNetAmount()), currencyIdAttr);

            // A base amount is written only together with a percentage.
            if (allCh.getPercent() != null) {
                // BT-137 / BT-142 Allowances AND Charges Base amount
                body.addTextElem("<cbc:BaseAmount>", format02(allCh.getBasisAmount(lineItem.getTotalPrice())), currencyIdAttr);
            }
        });

        return xml.toString();
    }

    /**
     * Document-level variant: the base amount comes from the sum of line net amounts, and a
     * TaxCategory is added.
     */
    protected String toXml(AllowanceCharge allCh, Invoice invoice) {
        if (allCh == null) {
            return "";
        }

        XmlBuilder xml = new XmlBuilder();

        xml.addElem("<cac:AllowanceCharge>", body -> {
            body.addTextElem("<cbc:ChargeIndicator>", allCh.isCharge() ? "true" : "false");

            // BT-98 / BT-105 Document allowances/charges reason code
            body.addTextElemIfNotBlank("<cbc:AllowanceChargeReasonCode>", allCh.getReasonCode());

            // BT-97 / BT-104 Allowances AND Charges reason
            body.addTextElemIfNotBlank("<cbc:AllowanceChargeReason>", allCh.getReason());

            // BT-94 / BT-99 Allowances AND Charges percentage
            if (allCh.getPercent() != null) {
                body.addTextElem("<cbc:MultiplierFactorNumeric>", format02(allCh.getPercent()));
            }

            // BT-92 / BT-100 Allowances AND Charges amount
            body.addTextElem("<cbc:Amount>", format02(allCh.getNetAmount()), currencyIdAttr);

            if (allCh.getPercent() != null) {
                // BT-93 / BT-101 Allowances AND Charges Base amount
                body.addTextElem("<cbc:BaseAmount>", format02(allCh.getBasisAmount(invoice.getTotals().getItemsNetAmount())), currencyIdAttr);
            }

            // BT-95 / BT-102 Allowances AND Charges VAT category code
            body.addElemIfNotBlank("<cac:TaxCategory>", part -> {

                part.addTextElemIfNotBlank("<cbc:ID>", allCh.getTaxCode());
                if (TaxCategoryCodes.needsTaxRate(allCh.getTaxCode())) {
                    part.addTextElemIfNotBlank("<cbc:Percent>", format02(allCh.getTaxRate()));
                }

                part.addElemIfNotBlank("<cac:TaxScheme>", item -> item.addTextElemIfNotBlank("<cbc:ID>", "VAT"));
            });
        });

        return xml.toString();
    }

    // BT-19 Buyer accounting reference
    protected String findAccountingCostId() {
        // Returns the first account with a non-blank ID whose type code is blank or "4"; returns
        // null when none matches, so AccountingCost is left out.
        for (AccountingAccount acc : invoice.getBuyerAccountingAccounts()) {
            if (!isBlank(acc.getId())) {
                // use the first account without type code or with type code "4"
                if (isBlank(acc.getTypeCode()) || "4".equals(acc.getTypeCode())) {
                    return acc.getId();
                }
            }
        }
        return null;
    }

}
