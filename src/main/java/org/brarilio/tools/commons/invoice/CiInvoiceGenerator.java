/*
 * Turns the inherited invoice model into the XML text of a Cross Industry Invoice and returns it
 * prettified. generateXml drives the build with nested XmlBuilder lambdas, so the order of the
 * calls is the order of the elements: document context, document header, then the trade
 * transaction with line items, header agreement, delivery and settlement. The toXml overloads each
 * render one part (line item, party, contact, address, allowance or charge, payment means) into a
 * separate string that the caller appends. Most of them return an empty string for null input, so
 * callers can append their result without a check. Every date goes through the shared DATE_FORMAT,
 * and amounts go through the inherited format helpers.
 */
package org.brarilio.tools.commons.invoice;

import java.util.Base64;

/**
 * Relies on members inherited from XmlInvoiceGenerator: the invoice field, getProfile,
 * currencyIdAttr, the format helpers, fixPaymentTerms and isBlank/isNotBlank.
 */
public class CiInvoiceGenerator extends XmlInvoiceGenerator {
  /**
   * Shared by every date element in this class so that all dates are rendered the same way. Its
   * udtDts, udtDs and qdtDts methods return ready-made date markup, which callers insert with
   * addXmlElem rather than addTextElem.
   */
  protected static final CiInvoiceDateFormat DATE_FORMAT = CiInvoiceDateFormat.DATE;
  
  /**
   * Builds the whole document in one root builder. Each addElem lambda gets a nested builder for
   * the children, and the two-argument form also gets a context for setting attributes on the
   * opening tag.
   */
  @Override
  public String generateXml() {
    XmlBuilder xb0 = new XmlBuilder();
    
    // The declaration is assembled in pieces so that addAttr can place version and encoding inside
    // the processing instruction. It is written before the root element so that it comes first in
    // the output.
    xb0.add("<?xml");
    xb0.addAttr("version", "1.0");
    xb0.addAttr("encoding", "UTF-8");
    xb0.add("?>");
    
    // The c1 context declares the xsi, rsm, ram, udt and qdt namespace prefixes on the root tag.
    // Every nested element below uses these prefixes, so dropping a declaration leaves that prefix
    // unbound in the output.
    xb0.addElem("<rsm:CrossIndustryInvoice>", (xb1, c1) -> {
      c1.setAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      c1.setAttrib("xmlns:rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100");
      c1.setAttrib("xmlns:ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100");
      c1.setAttrib("xmlns:udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100");
      c1.setAttrib("xmlns:qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100");
      
      // The guideline ID is obtained by handing the generator profile's XML id to
      // getSpecificationId, so the same invoice can yield a different ID under another profile.
      xb1.addElem("<rsm:ExchangedDocumentContext>", xb2 -> {
        // <ram:BusinessProcessSpecifiedDocumentContextParameter>
        // |  <ram:ID>der Geschäftsprozess</ram:ID>
        // </ram:BusinessProcessSpecifiedDocumentContextParameter>
        xb2.addElem("<ram:BusinessProcessSpecifiedDocumentContextParameter>", xb3 -> xb3.addTextElem("<ram:ID>", invoice.getBusinessProcessType("urn:fdc:peppol.eu:2017:poacc:billing:01:1.0")));
        
        // <ram:GuidelineSpecifiedDocumentContextParameter>
        // |   <ram:ID>Anwendung der Spezifikation</ram:ID>
        // </ram:GuidelineSpecifiedDocumentContextParameter>
        xb2.addElem("<ram:GuidelineSpecifiedDocumentContextParameter>", xb3 -> xb3.addTextElem("<ram:ID>", invoice.getSpecificationId(getProfile().getXmlId())));
      });
      
      // The number and type code are written with addTextElem even when blank, unlike most
      // optional fields further down.
      xb1.addElem("<rsm:ExchangedDocument>", xb2 -> {
        // <ram:ID>Rechnungsnummer</ram:ID>
        // <ram:TypeCode>Code für den Rechnungstyp</ram:TypeCode>
        // <ram:IssueDateTime><udt:DateTimeString format="102|610">Rechnungsdatum</udt:DateTimeString></ram:IssueDateTime>
        xb2.addTextElem("<ram:ID>", invoice.getNumber());
        xb2.addTextElem("<ram:TypeCode>", invoice.getTypeCode());
        // udtDts returns markup rather than plain text, which is why addXmlElem is used here.
        xb2.addXmlElem("<ram:IssueDateTime>", DATE_FORMAT.udtDts(invoice.getIssueDate()));
        
        // notes with an optional subject code
        if (invoice.hasNotes()) {
          for (Note note : invoice.getNotes()) {
            // A note whose content is blank is skipped completely, including its subject code.
            if (isNotBlank(note.getContent())) {
              xb2.addElem("<ram:IncludedNote>", xb3 -> {
                xb3.addTextElem("<ram:Content>", note.getContent());
                xb3.addTextElemIfNotBlank("<ram:SubjectCode>", note.getSubjectCode());
              });
            }
          }
        }
      });

      // The order of the addElem calls below fixes the element order inside the transaction: all
      // line items first, then agreement, delivery and settlement.
      xb1.addElem("<rsm:SupplyChainTradeTransaction>", xb2 -> {
        // ________ LINE ITEMS _______________________________________________________________________________________
        int lineID = 0;
        // lineID is incremented before use, so the first item gets 1. A null item still consumes a
        // number because toXml returns an empty string for it; for example, items [a, null, b] are
        // written with LineIDs 1 and 3.
        for (LineItem item : invoice.getItems()) {
          lineID++;
          xb2.add(toXml(item, lineID));
        }
        
        // ________ HEADER DATA ______________________________________________________________________________________
        xb2.addElem("<ram:ApplicableHeaderTradeAgreement>", xb3 -> {
 
          // <ram:BuyerReference>Leitweg-ID des Empfängers</ram:BuyerReference>
          // a disabled buyer reference is written as "0"
          String buyerReference = invoice.getBuyerReference();
          // "0" is substituted only when the reference is blank and disabled. A filled reference
          // is written as is even if disabled, and a blank, non-disabled one produces no element.
          if (isBlank(buyerReference) && invoice.isBuyerReferenceDisabled()) {
            buyerReference = "0";
          }
          xb3.addTextElemIfNotBlank("<ram:BuyerReference>", buyerReference); 

          // Rechnungssteller
          xb3.addXmlElemIfNotBlank("<ram:SellerTradeParty>", toXml(invoice.getSeller()));
          
          // Leistungsempfänger
          xb3.addXmlElemIfNotBlank("<ram:BuyerTradeParty>", toXml(invoice.getBuyer()));
          
          // <ram:SellerOrderReferencedDocument><ram:IssuerAssignedID>Bestellnummer des Verkäufers</ram:IssuerAssignedID>
          if (isNotBlank(invoice.getSellerOrderReference())) {
            // The three order and contract references each produce their wrapper only when the
            // value is not blank, so an empty IssuerAssignedID is never emitted.
            xb3.addElem("<ram:SellerOrderReferencedDocument>", xb4 -> xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getSellerOrderReference()));
          }
          
          // <ram:BuyerOrderReferencedDocument><ram:IssuerAssignedID>Bestellnummer des Käufers</ram:IssuerAssignedID>
          if (isNotBlank(invoice.getBuyerOrderReference())) {
            xb3.addElem("<ram:BuyerOrderReferencedDocument>", xb4 -> xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getBuyerOrderReference()));
          }

          // <ram:ContractReferencedDocument><ram:IssuerAssignedID>Vertragsschlüssel</ram:IssuerAssignedID>...
          if (isNotBlank(invoice.getContractReference())) {
            xb3.addElem("<ram:ContractReferencedDocument>", xb4 -> xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getContractReference()));
          }

          // AdditionalReferencedDocument-Fields will be used for attachments:
          // <ram:AdditionalReferencedDocument>
          //   <ram:IssuerAssignedID>Nummer oder ID</ram:IssuerAssignedID>
          //   <ram:URIID>...</ram:URIID>
          //   <ram:TypeCode>916</ram:TypeCode>
          //   <ram:Name>Beschreibung des Rechnungsattachments</ram:Name>
          // </ram:AdditionalReferencedDocument>
          if (invoice.hasAttachments()) {
            // The embed mode is read once and applies to every attachment. It decides whether
            // binary content is pointed to inside the PDF or inlined as Base64.
            FileEmbedMode fileEmbedMode = invoice.getOutputOptions().getApplicableAttachmentsEmbedMode();
            for (DocumentReference attachment : invoice.getAttachments()) {
              // binObj is captured outside the lambda so the same reference drives both the URIID
              // branch and the inline-data branch below.
              BinaryObject binObj = attachment.getBinaryObject();
              xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                xb4.addTextElemIfNotBlank("<ram:IssuerAssignedID>", attachment.getIdOrFilename());
                // There are three cases: with no binary object, only the URI (if any) is written;
                // with a binary object in PDF mode, a "#ef=" reference to the file name is written
                // and no data; with a binary object in any other mode, no URIID is written and the
                // data is inlined further down.
                if (binObj == null) {
                  xb4.addTextElemIfNotBlank("<ram:URIID>", attachment.getUri());
                } else if (fileEmbedMode == FileEmbedMode.PDF) {
                  // files embedded in the PDF are referenced by "#ef=" and their file name
                  xb4.addTextElem("<ram:URIID>", "#ef=" + binObj.getFilename());
                }
                xb4.addTextElem("<ram:TypeCode>", "916"); // TODO what type code to use (916=Externes Dokument, 999=Sonstige)?
                xb4.addTextElemIfNotBlank("<ram:Name>", attachment.getDescription());
                // This mirrors the PDF test above, so a binary attachment gets either the "#ef="
                // reference or the inline data, never both. The block is placed after TypeCode and
                // Name, so the data element comes last in the output.
                if (binObj != null && fileEmbedMode != FileEmbedMode.PDF) {
                  xb4.addElem("<ram:AttachmentBinaryObject>", (xb5, c5) -> {
                    // mimeCode is omitted when blank, while filename is set unconditionally.
                    c5.setAttribIfNotBlank("mimeCode", binObj.getMimetype());
                    c5.setAttrib("filename", binObj.getFilename());
                    // The whole byte array is encoded in memory with the standard Base64 alphabet.
                    // An empty array yields empty element content.
                    xb5.add(Base64.getEncoder().encodeToString(binObj.getData()));
                  });
                }
              });
            }
          }
          
          // <ram:AdditionalReferencedDocument>
          //   <ram:IssuerAssignedID>Nummer oder ID</ram:IssuerAssignedID>
          //   <ram:TypeCode>916</ram:TypeCode>
          //   <ram:Name>Beschreibung der Rechnungsbeilage</ram:Name>
          // </ram:AdditionalReferencedDocument>
          // only the first document reference is written
          if (invoice.hasDocumentReferences()) {
            for (DocumentReference ref : invoice.getDocumentReferences()) {
              xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                xb4.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
                xb4.addTextElemIfNotBlank("<ram:TypeCode>", ref.getTypeCode());
                xb4.addTextElemIfNotBlank("<ram:Name>", ref.getDescription());
              });
              break;
            }
          }    

          // only the first object reference is written
          if (invoice.hasObjectReferences()) {
            for (DocumentReference ref : invoice.getObjectReferences()) {
              xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                xb4.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
                xb4.addTextElem("<ram:TypeCode>", ref.getTypeCode()); // type code is mandatory
                xb4.addTextElemIfNotBlank("<ram:Name>", ref.getDescription());
              });
              break;
            }
          }    
          
          // <ram:SpecifiedProcuringProject><ram:ID>Projektreferenz</ram:ID><ram:Name>?</ram:Name>
          if (isNotBlank(invoice.getProjectReference())) {
            // The project element is written only when a project reference exists, and ID and Name
            // are then both present.
            xb3.addElem("<ram:SpecifiedProcuringProject>", xb4 -> {
              xb4.addTextElem("<ram:ID>", invoice.getProjectReference());
              xb4.addTextElem("<ram:Name>", "?"); // Project name...
            });
          }

        });

        // ________ DELIVERY ________________________________________________________________________________________
        xb2.addElem("<ram:ApplicableHeaderTradeDelivery>", xb3 -> {
          // <ram:ShipToTradeParty><ram:ID>...</ram:ID><ram:Name>...</ram:Name><ram:PostalTradeAddress>...</ram:PostalTradeAddress></ram:ShipToTradeParty>
          // <ram:ActualDeliverySupplyChainEvent><ram:OccurrenceDateTime><udt:DateTimeString format="102">Lieferdatum</udt:DateTimeString></ram:OccurrenceDateTime>...
          DeliveryDetails deliveryDetails = invoice.getDeliveryDetails();
          // The ship-to party is considered only when delivery details exist. Its children are all
          // optional, hence the IfNotBlank wrapper. The address is added only when present,
          // through toXml(Address).
          if (deliveryDetails != null) {
            xb3.addElemIfNotBlank("<ram:ShipToTradeParty>", xb4 -> {
              xb4.addTextElemIfNotBlank("<ram:ID>", deliveryDetails.getLocationId());
              xb4.addTextElemIfNotBlank("<ram:Name>", deliveryDetails.getRecipientName());
              if (deliveryDetails.getAddress() != null) {
                xb4.add(toXml(deliveryDetails.getAddress()));
              }
            });
          }
          // The delivery event element appears only when a delivery date is set, and it carries
          // just that date.
          if (invoice.getDeliveryDate() != null) {
            xb3.addElem("<ram:ActualDeliverySupplyChainEvent>", xb4 -> xb4.addXmlElem("<ram:OccurrenceDateTime>", DATE_FORMAT.udtDts(invoice.getDeliveryDate())));
          }
        });
        
        // ________ SETTLEMENT (PAYMENT, CHARGES, TOTALS, ...) _______________________________________________________
        xb2.addElem("<ram:ApplicableHeaderTradeSettlement>", xb3 -> {
          // Payment and its method array are dereferenced directly here, so the invoice must
          // supply a non-null Payment with a non-null array. The null check in toXml(Payment) does
          // not cover this.
          Payment payment = invoice.getPayment();
          PaymentMethod[] paymentMethods = payment.getPaymentMethods();

          // Only the first payment method supplies the creditor ID. The length check prevents an
          // index error when the array is empty.
          if (paymentMethods.length > 0) {
            // Gläubiger-ID of the first payment method
            xb3.addTextElemIfNotBlank("<ram:CreditorReferenceID>", paymentMethods[0].getCreditorId());
          }
          
          // <ram:PaymentReference>Zahlungsreferenz</ram:PaymentReference>
          xb3.addTextElemIfNotBlank("<ram:PaymentReference>", payment.getReference());

          // <ram:InvoiceCurrencyCode>EUR</ram:InvoiceCurrencyCode>
          xb3.addTextElemIfNotBlank("<ram:InvoiceCurrencyCode>", invoice.getCurrencyCode());
          // Payment means are inserted after the currency code and before the tax breakdown, one
          // SpecifiedTradeSettlementPaymentMeans per payment method.
          xb3.add(toXml(payment));
          
          // <ram:ApplicableTradeTax><ram:CalculatedAmount>MWST-Betrag</ram:CalculatedAmount><ram:BasisAmount>Basisbetrag</ram:BasisAmount>
          // ... <ram:ExemptionReasonCode>VATEX-EU-132</ram:ExemptionReasonCode> ...
          for (TaxItem taxItem : invoice.getTaxBreakdown().getTaxItems()) {
            // One ApplicableTradeTax is written per tax item. The category code is computed once,
            // and a single flag gates both ExemptionReason and ExemptionReasonCode, so the two
            // always appear or vanish together.
            TaxCodeRate taxCodeRate = taxItem.getTaxCodeRate();
            String taxCode = taxCodeRate.getCode("S");
            boolean setExemptionReason = TaxCategoryCodes.hasExemptionReason(taxCode);
            xb3.addElem("<ram:ApplicableTradeTax>", xb4 -> {
              xb4.addTextElem("<ram:CalculatedAmount>", format22(taxItem.getTaxAmount()));
              xb4.addTextElem("<ram:TypeCode>", "VAT");
              if (setExemptionReason) {
                xb4.addTextElemIfNotBlank("<ram:ExemptionReason>", invoice.getTaxExemptionReason(taxCodeRate));
              }
              xb4.addTextElem("<ram:BasisAmount>", format22(taxItem.getNetAmount()));
              xb4.addTextElem("<ram:CategoryCode>", taxCode); // TODO add if to check "S" TAX-category or else ExemptionReasonCode-node like for "Z"?
              if (setExemptionReason) {
                xb4.addTextElemIfNotBlank("<ram:ExemptionReasonCode>", taxItem.getExemptionReasonCode());
              }
              // The tax point date uses udtDs, not udtDts like the other dates, so it is rendered
              // by a different formatter method.
              if (taxItem.getDueDate() != null) {
                xb4.addXmlElem("<ram:TaxPointDate>", DATE_FORMAT.udtDs(taxItem.getDueDate()));
              }
              xb4.addTextElem("<ram:RateApplicablePercent>", format02(taxCodeRate.getRate()));
            });
          }

          // <ram:BillingSpecifiedPeriod><ram:StartDateTime><udt:DateTimeString format="102">Rechnungszeitraum Anfang</udt:DateTimeString></ram:StartDateTime><ram:EndDateTime><udt:DateTimeString format="102">Rechnungszeitraum Ende</udt:DateTimeString></ram:EndDateTime>
          if ((invoice.getBillingPeriodStartDate() != null) || (invoice.getBillingPeriodEndDate() != null)) {
            // Either bound alone is enough to write the period, and each bound is emitted
            // independently, so a period may contain only a start or only an end.
            xb3.addElem("<ram:BillingSpecifiedPeriod>", xb4 -> {
              if (invoice.getBillingPeriodStartDate() != null) {
                xb4.addXmlElem("<ram:StartDateTime>", DATE_FORMAT.udtDts(invoice.getBillingPeriodStartDate()));
              }
              if (invoice.getBillingPeriodEndDate() != null) {
                xb4.addXmlElem("<ram:EndDateTime>", DATE_FORMAT.udtDts(invoice.getBillingPeriodEndDate()));
              }
            });
          }
          
          // <ram:SpecifiedTradeAllowanceCharge><ram:ChargeIndicator><udt:Indicator>true</udt:Indicator></ram:ChargeIndicator><ram:ActualAmount>8.00</ram:ActualAmount>
          if (invoice.hasCharges()) {
            // Invoice-level charges are written before allowances. Both use the Invoice overload
            // of toXml, which adds a CategoryTradeTax block.
            for (Charge charge : invoice.getCharges()) {
              xb3.add(toXml(charge, invoice));
            }
          }
          
          // <ram:SpecifiedTradeAllowanceCharge><ram:ChargeIndicator><udt:Indicator>false</udt:Indicator></ram:ChargeIndicator><ram:ActualAmount>0.59</ram:ActualAmount>
          if (invoice.hasAllowances()) {
            for (Allowance allowance : invoice.getAllowances()) {
              xb3.add(toXml(allowance, invoice));
            }
          }

          // <ram:SpecifiedTradePaymentTerms><ram:Description>Bezahlinformation</ram:Description><ram:DueDateDateTime><udt:DateTimeString format="102">Fälligkeitsdatum</udt:DateTimeString></ram:DueDateDateTime><ram:DirectDebitMandateID>Mandatsreferenz</ram:DirectDebitMandateID></ram:SpecifiedTradePaymentTerms>
          xb3.addElemIfNotBlank("<ram:SpecifiedTradePaymentTerms>", xb4->{
            // The wrapper is written only when at least one of description, due date or mandate ID
            // yields content. The mandate comes from the first payment method only, and the length
            // check guards an empty array.
            xb4.addTextElemIfNotBlank("<ram:Description>", fixPaymentTerms(payment.getTerms()));
            
            if (invoice.getDueDate() != null) {
              xb4.addXmlElem("<ram:DueDateDateTime>", DATE_FORMAT.udtDts(invoice.getDueDate()));
            }
            if (paymentMethods.length > 0) {
              xb4.addTextElemIfNotBlank("<ram:DirectDebitMandateID>", paymentMethods[0].getDirectDebitMandate());
            }
          });
          
          // <ram:SpecifiedTradeSettlementHeaderMonetarySummation><ram:LineTotalAmount>148.40</ram:LineTotalAmount><ram:ChargeTotalAmount>8.00</ram:ChargeTotalAmount><ram:AllowanceTotalAmount>0.59</ram:AllowanceTotalAmount><ram:TaxBasisTotalAmount>155.81</ram:TaxBasisTotalAmount><ram:TaxTotalAmount currencyID="EUR">22.20</ram:TaxTotalAmount><ram:GrandTotalAmount>178.01</ram:GrandTotalAmount><ram:DuePayableAmount>178.01</ram:DuePayableAmount></ram:SpecifiedTradeSettlementHeaderMonetarySummation>
          xb3.addElem("<ram:SpecifiedTradeSettlementHeaderMonetarySummation>", xb4 -> {
            // No sums are calculated here; every value is read from invoice.getTotals() and
            // formatted. In the sample above, 148.40 line total plus 8.00 charges minus 0.59
            // allowances gives the 155.81 basis, and adding 22.20 tax gives 178.01, so the totals
            // object must already hold consistent figures.
            xb4.addTextElem("<ram:LineTotalAmount>", format22(invoice.getTotals().getItemsNetAmount()));
            if (invoice.hasCharges()) {
              // Charge and allowance totals appear only when the invoice has charges or
              // allowances, matching the loops above.
              xb4.addTextElem("<ram:ChargeTotalAmount>", format22(invoice.getTotals().getChargesNetAmount()));
            }
            if (invoice.hasAllowances()) {
              xb4.addTextElem("<ram:AllowanceTotalAmount>", format22(invoice.getTotals().getAllowancesNetAmount()));
            }
            xb4.addTextElem("<ram:TaxBasisTotalAmount>", format22(invoice.getTotals().getNetAmount()));
            // TaxTotalAmount is the only summation amount that carries the currency attribute.
            xb4.addTextElem("<ram:TaxTotalAmount>", format22(invoice.getTotals().getTaxAmount()), currencyIdAttr);
            // Rounding and prepaid amounts are omitted when zero, so a typical invoice goes
            // straight from GrandTotalAmount to DuePayableAmount.
            if (!invoice.getTotals().getRoundingAmount().isZero()) {
              xb4.addTextElem("<ram:RoundingAmount>", format22(invoice.getTotals().getRoundingAmount()));
            }
            xb4.addTextElem("<ram:GrandTotalAmount>", format22(invoice.getTotals().getGrossAmount()));
            if (!invoice.getTotals().getPrepaidAmount().isZero()) {
              xb4.addTextElem("<ram:TotalPrepaidAmount>", format22(invoice.getTotals().getPrepaidAmount()));
            }
            xb4.addTextElem("<ram:DuePayableAmount>", format22(invoice.getTotals().getDueAmount()));
          });
          
          // <ram:InvoiceReferencedDocument><ram:IssuerAssignedID>Nummer</ram:IssuerAssignedID><ram:FormattedIssueDateTime><qdt:DateTimeString format="102">Rechnungsreferenz Datum</qdt:DateTimeString></ram:FormattedIssueDateTime>
          if (invoice.hasInvoiceReferences()) {
            for (InvoiceReference invoiceRef : invoice.getInvoiceReferences()) {
              // References with a blank ID are skipped. The issue date is optional and, unlike the
              // other dates, uses the qdt form.
              if(isNotBlank(invoiceRef.getId())) {
                xb3.addElem("<ram:InvoiceReferencedDocument>", xb4 -> {
                  xb4.addTextElem("<ram:IssuerAssignedID>", invoiceRef.getId());
                  if (invoiceRef.getIssueDate() != null) {
                    xb4.addXmlElem("<ram:FormattedIssueDateTime>", DATE_FORMAT.qdtDts(invoiceRef.getIssueDate()));
                  }
                });
              }
            }
          }
                    
        });
      });
    });
  
    String text = xb0.toString();
    // The builder output is passed through XmlTools.prettify before being returned, so callers
    // receive the formatted text.
    text = XmlTools.prettify(text);
    return text;
  }
  
  /**
   * Renders one line item. It calls calculateAmounts on the item, which mutates it, and it needs a
   * non-null product. The tax item is looked up by the product's tax code rate.
   */
  protected String toXml(LineItem item, int lineID) {
    if (item == null) {
      return "";
    }
    // This runs before the lambdas below read getNetPrice, getNetAmount and the allowance and
    // charge amounts, so those values reflect the current quantity and price.
    item.calculateAmounts();
    Product product = item.getProduct();
    // taxItem is null when the breakdown has no entry for this rate; the line tax block checks for
    // that before reading the exemption reason.
    TaxItem taxItem = invoice.getTaxBreakdown().get(product.getTaxCodeRate());
    XmlBuilder xb0 = new XmlBuilder();
    
    xb0.addElem("<ram:IncludedSupplyChainTradeLineItem>", xb1 -> {
      // <ram:AssociatedDocumentLineDocument><ram:LineID>1</ram:LineID>
      xb1.addElem("<ram:AssociatedDocumentLineDocument>", xb2 -> {
        // "" + lineID is never blank, so the LineID is written for every item.
        xb2.addTextElemIfNotBlank("<ram:LineID>", "" + lineID);
        
        if (item.hasNotes()) {
          for (String note : item.getNotes()) {
            if (isNotBlank(note)) {
              xb2.addElem("<ram:IncludedNote>", xb3 -> xb3.addTextElem("<ram:Content>", note));
            }
          }
        }
        
      });
      
      // <ram:SpecifiedTradeProduct><ram:SellerAssignedID>Artikelnummer des Verkäufers</ram:SellerAssignedID><ram:Name>Name des Verkaufsartikels</ram:Name><ram:Description>Beschreibung des Verkaufsartikels</ram:Description></ram:SpecifiedTradeProduct>
      xb1.addElem("<ram:SpecifiedTradeProduct>", xb2 -> {
        xb2.addTextElemIfNotBlank("<ram:SellerAssignedID>", product.getSellerAssignedId());
        xb2.addTextElemIfNotBlank("<ram:BuyerAssignedID>", product.getBuyerAssignedId());
        xb2.addTextElemIfNotBlank("<ram:Name>", product.getName());
        xb2.addTextElemIfNotBlank("<ram:Description>", product.getDescription());
      });
      
      // <ram:SpecifiedLineTradeAgreement><ram:BuyerOrderReferencedDocument><ram:LineID>1</ram:LineID>
      xb1.addElem("<ram:SpecifiedLineTradeAgreement>", xb2 -> {
        // The buyer's order line ID is written only when set, as the LineID of a
        // BuyerOrderReferencedDocument.
        if (isNotBlank(item.getOrderItemId())) {
          xb2.addElem("<ram:BuyerOrderReferencedDocument>", xb3 -> xb3.addTextElem("<ram:LineID>", item.getOrderItemId()));
        }
        if (item.hasReferencedDocuments()) {
          for (ReferencedDocument refDoc : item.getReferencedDocuments()) {
            xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
              xb3.addTextElemIfNotBlank("<ram:IssuerAssignedID>", refDoc.getIssuerAssignedID());
              xb3.addTextElemIfNotBlank("<ram:TypeCode>", refDoc.getTypeCode());
              xb3.addTextElemIfNotBlank("<ram:ReferenceTypeCode>", refDoc.getReferenceTypeCode());
            });
          }
        }
        
        // The net unit price is always written. BasisQuantity is added only when the item has one,
        // and it carries the product's unit as the unitCode attribute.
        xb2.addElem("<ram:NetPriceProductTradePrice>", xb3 -> {
          // <ram:ChargeAmount>Nettoeinheitspreis</ram:ChargeAmount><ram:BasisQuantity unitCode="MTR">[403]</ram:BasisQuantity></ram:NetPriceProductTradePrice>
          xb3.addTextElem("<ram:ChargeAmount>", format2X(item.getNetPrice()));
          // <ram:BasisQuantity unitCode="H87">1.0000</ram:BasisQuantity>
          if (item.getBasisQuantity() != null) {
            // The same product unit is used for BilledQuantity below, so basis and billed quantity
            // share one unit code.
            xb3.addTextElem("<ram:BasisQuantity>", format0X(item.getBasisQuantity()), "unitCode", product.getUnit());
          }
        });

      });
      
      // <ram:SpecifiedLineTradeDelivery><ram:BilledQuantity unitCode="MTR">5</ram:BilledQuantity>
      xb1.addElem("<ram:SpecifiedLineTradeDelivery>", xb2 -> xb2.addTextElem("<ram:BilledQuantity>", format0X(item.getQuantity()), "unitCode", product.getUnit()));
      
      // <ram:SpecifiedLineTradeSettlement><ram:SpecifiedTradeSettlementLineMonetarySummation><ram:LineTotalAmount>990.00</ram:LineTotalAmount></ram:SpecifiedTradeSettlementLineMonetarySummation></ram:SpecifiedLineTradeSettlement>
      xb1.addElem("<ram:SpecifiedLineTradeSettlement>", xb2 -> {
        // Category code and rate are taken from the product, not from the tax breakdown; taxItem
        // only contributes the exemption reason here.
        xb2.addElem("<ram:ApplicableTradeTax>", xb3 -> {
          xb3.addTextElem("<ram:TypeCode>", "VAT");
          if (taxItem != null) {
            xb3.addTextElemIfNotBlank("<ram:ExemptionReason>", taxItem.getExemptionReason());
          }
          xb3.addTextElem("<ram:CategoryCode>", product.getTaxCode("S")); // TODO add if to check "S" TAX-category or else ExemptionReasonCode-node like for "Z"?
          xb3.addTextElem("<ram:RateApplicablePercent>", format02(product.getTaxRate()));
        });
        
        // BillingSpecifiedPeriod (BG-26): <ram:StartDateTime><udt:DateTimeString format="102">Beginn</udt:DateTimeString></ram:StartDateTime> / <ram:EndDateTime><udt:DateTimeString format="102">Ende</udt:DateTimeString></ram:EndDateTime>
        if ((item.getBillingPeriodStart() != null) || (item.getBillingPeriodEnd() != null)) {
          // This mirrors the header billing period: either bound alone is enough to write the
          // period, and each bound is optional.
          xb2.addElem("<ram:BillingSpecifiedPeriod>", xb3 -> {
            if (item.getBillingPeriodStart() != null) {
              xb3.addXmlElem("<ram:StartDateTime>", DATE_FORMAT.udtDts(item.getBillingPeriodStart()));
            }
            if (item.getBillingPeriodEnd() != null) {
              xb3.addXmlElem("<ram:EndDateTime>", DATE_FORMAT.udtDts(item.getBillingPeriodEnd()));
            }
          });
        }
        
        // At line level, allowances are written before charges, the reverse of the header order.
        // They use the LineItem overload, which carries no CategoryTradeTax.
        if (item.hasAllowances()) {
          for (Allowance allowance : item.getAllowances()) {
            xb2.add(toXml(allowance, item));
          }
        }
        if (item.hasCharges()) {
          for (Charge charge : item.getCharges()) {
            xb2.add(toXml(charge, item));
          }
        }
        // The line total is the item's net amount as computed by calculateAmounts above.
        xb2.addElem("<ram:SpecifiedTradeSettlementLineMonetarySummation>", xb3 -> xb3.addTextElem("<ram:LineTotalAmount>", format2X(item.getNetAmount())));
        
        if (item.hasReferencedObjects()) {
          for (ReferencedDocument refObj : item.getReferencedObjects()) {
            // Referenced objects without an issuer ID are skipped. Each one that remains gets the
            // fixed type code "130".
            if (isNotBlank(refObj.getIssuerAssignedID())) {
              xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
                xb3.addTextElem("<ram:IssuerAssignedID>", refObj.getIssuerAssignedID());
                xb3.addTextElem("<ram:TypeCode>", "130"); // referenced objects are always written with type code "130"
              });
            }
          }
        }
      });
    });
    
    return xb0.toString();
  }
  
  /**
   * Returns an empty string for a null contact. The DefinedTradeContact wrapper uses the
   * IfNotBlank variant because all of its children are optional.
   */
  protected String toXml(Contact contact) {
    if (contact == null) {
      return "";
    }
    XmlBuilder xb0 = new XmlBuilder();
    
    // <ram:DefinedTradeContact><ram:PersonName>Kontaktname</ram:PersonName><ram:DepartmentName>Kontaktstelle</ram:DepartmentName><ram:TelephoneUniversalCommunication><ram:CompleteNumber>Telefon</ram:CompleteNumber></ram:TelephoneUniversalCommunication><ram:EmailURIUniversalCommunication><ram:URIID>E-Mail-Adresse</ram:URIID></ram:EmailURIUniversalCommunication></ram:DefinedTradeContact>
    xb0.addElemIfNotBlank("<ram:DefinedTradeContact>", xb1 -> {
      xb1.addTextElemIfNotBlank("<ram:PersonName>", contact.getName());
      xb1.addTextElemIfNotBlank("<ram:DepartmentName>", contact.getDepartment());
      // Phone and e-mail each get their own communication wrapper, written only when the value is
      // not blank.
      if (isNotBlank(contact.getPhone())) {
        xb1.addElem("<ram:TelephoneUniversalCommunication>", xb2 -> xb2.addTextElem("<ram:CompleteNumber>", contact.getPhone()));
      }
      boolean withFax = false; // fax numbers are not written
      if (withFax && isNotBlank(contact.getFax())) {
        xb1.addElem("<ram:FaxUniversalCommunication>", xb2 -> xb2.addTextElem("<ram:CompleteNumber>", contact.getFax()));
      }
      if (isNotBlank(contact.getEmail())) {
        xb1.addElem("<ram:EmailURIUniversalCommunication>", xb2 -> xb2.addTextElem("<ram:URIID>", contact.getEmail()));
      }
    }); 
    
    return xb0.toString();
  }
  
  // <ram:PostalTradeAddress><ram:PostcodeCode>Postleitzahl</ram:PostcodeCode><ram:LineOne>Adresszeile 1</ram:LineOne><ram:LineTwo>Adresszeile 2</ram:LineTwo><ram:LineThree>Adresszeile 3</ram:LineThree><ram:CityName>Stadt</ram:CityName><ram:CountryID>DE</ram:CountryID><ram:CountrySubDivisionName>DE-BE</ram:CountrySubDivisionName></ram:PostalTradeAddress>
  protected String toXml(Address address) {
    // Returns an empty string for a null address, so callers may append the result without
    // checking.
    if (address == null) {
      return "";
    }
    XmlBuilder xb0 = new XmlBuilder();
    // Fields are written in the fixed order postcode, three address lines, city, country, region,
    // each skipped when blank.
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
   * Writes the children of a party element in a fixed order: ID, GlobalID, name, description,
   * legal organization, contact, address, electronic address, then tax registrations. Callers wrap
   * the result in the party element themselves. isShipTo suppresses both tax registrations.
   */
  protected String toXml(TradeParty tp, boolean isSender, boolean isShipTo) {
    if (tp == null) {
      return "";
    }
    XmlBuilder xb0 = new XmlBuilder();

    if (isNotBlank(tp.getId())) {
      xb0.addTextElem("<ram:ID>", tp.getId()); // <ram:ID>identifying-string</ram:ID>
    }

    // GlobalID is written only when both the scheme and the ID are present, because the scheme
    // becomes the schemeID attribute.
    if (isNotBlank(tp.getGlobalIdScheme()) && isNotBlank(tp.getGlobalId())) {
      xb0.addTextElem("<ram:GlobalID>", tp.getGlobalId(), "schemeID", tp.getGlobalIdScheme()); // <ram:GlobalID schemeID="0088">0100876543219</ram:GlobalID>
    }
    

    xb0.addTextElemIfNotBlank("<ram:Name>", tp.getName());
    
    // <ram:Description>...</ram:Description>
    if (isNotBlank(tp.getLegalInfo())) {
      xb0.addTextElem("<ram:Description>", tp.getLegalInfo());
    }
    
    // <ram:SpecifiedLegalOrganization><ram:ID schemeID="0204">Handelsregistereintrag</ram:ID><ram:TradingBusinessName>Händler GmbH</ram:TradingBusinessName></ram:SpecifiedLegalOrganization>
    xb0.addElemIfNotBlank("<ram:SpecifiedLegalOrganization>", xb1 -> {
      // ID and trading name are each optional inside the legal organization wrapper.
      if (isNotBlank(tp.getTradeId())) {
        xb1.addTextElem("<ram:ID>", tp.getTradeId());
      }
      if (isNotBlank(tp.getTradeName())) {
        xb1.addTextElem("<ram:TradingBusinessName>", tp.getTradeName());
      }
    });

    // <ram:DefinedTradeContact>,...
    if (tp.getContact() != null) {
      xb0.add(toXml(tp.getContact()));
    }
    
    // toXml(Address) returns an empty string for null, so no check is needed here.
    xb0.add(toXml(tp.getAddress()));
    
    // electronic address
    // <ram:URIUniversalCommunication><ram:URIID schemeID="EM">...</ram:URIID></ram:URIUniversalCommunication>
    if (isNotBlank(tp.getElectronicAddress())) {
      // The URIID always carries a schemeID attribute, taken from getElectronicAddressScheme.
      xb0.addElem("<ram:URIUniversalCommunication>", xb1 -> {
        String schemeId = tp.getElectronicAddressScheme("EM");
        xb1.addTextElem("<ram:URIID>", tp.getElectronicAddress(), "schemeID", schemeId); 
      });
    }

    // tax registrations are not written for a ship-to party
    if (isNotBlank(tp.getVatId()) && !isShipTo) {
      // <ram:SpecifiedTaxRegistration><ram:ID schemeID="VA">Umsatzsteuer-ID</ram:ID></ram:SpecifiedTaxRegistration>
      xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> xb1.addTextElem("<ram:ID>", tp.getVatId(), "schemeID", "VA"));
    }
    
    // <ram:SpecifiedTaxRegistration><ram:ID schemeID="FC">Steuernummer des Steuerpflichtigen</ram:ID></ram:SpecifiedTaxRegistration>
    if (isNotBlank(tp.getTaxId()) && !isShipTo) {
      // VAT ID and tax number are independent, so a party with both gets two
      // SpecifiedTaxRegistration elements, the VAT one first.
      xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> xb1.addTextElem("<ram:ID>", tp.getTaxId(), "schemeID", "FC"));
    }
    
    return xb0.toString();
  }

  protected String toXml(Seller seller) {
    // Seller and buyer are both rendered as non-ship-to parties, so their tax registrations are
    // included.
    return toXml((TradeParty) seller, true, false);
  }
  
  protected String toXml(Buyer buyer) {
    return toXml((TradeParty) buyer, false, false);
  }
  
  /**
   * Renders a line-level allowance or charge. When a percent is set, the basis is derived from the
   * line item's total price, so lineItem must not be null in that case. This variant writes
   * ReasonCode but no tax category.
   */
  protected String toXml(AllowanceCharge allCh, LineItem lineItem) {
    if (allCh == null) {
      return "";
    }
    XmlBuilder xb0 = new XmlBuilder();
    
    // <ram:SpecifiedTradeAllowanceCharge>
    //   <ram:ChargeIndicator><udt:Indicator>false</udt:Indicator></ram:ChargeIndicator>      <ram:CalculationPercent>Satz der Entgeltberechnung</ram:CalculationPercent>
    //   <ram:BasisAmount>Grundlage der Entgeltberechnung</ram:BasisAmount>
    //   <ram:ActualAmount>Entgeltbetrag</ram:ActualAmount>
    xb0.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb1 -> {
      // The indicator text is "true" for a charge and "false" for an allowance.
      xb1.addElem("<ram:ChargeIndicator>", xb2 -> xb2.addTextElem("<udt:Indicator>", allCh.isCharge() ? "true" : "false"));
      // CalculationPercent and BasisAmount are written together, and only when a percent is
      // present; otherwise just the actual amount is written.
      if (allCh.getPercent() != null) {
        xb1.addTextElem("<ram:CalculationPercent>", format02(allCh.getPercent()));
        xb1.addTextElem("<ram:BasisAmount>", format22(allCh.getBasisAmount(lineItem.getTotalPrice())));
      }
      xb1.addTextElem("<ram:ActualAmount>", format22(allCh.getNetAmount()));

      xb1.addTextElemIfNotBlank("<ram:ReasonCode>", allCh.getReasonCode());
      xb1.addTextElemIfNotBlank("<ram:Reason>", allCh.getReason());
    });

    return xb0.toString();
  }
  
  /**
   * Renders a header-level allowance or charge. The basis comes from getBasisAmount() without
   * arguments, there is no ReasonCode, and a CategoryTradeTax block with the allowance or charge's
   * own tax code and rate is added.
   */
  protected String toXml(AllowanceCharge allCh, Invoice invoice) {
    if (allCh == null) {
      return "";
    }
    XmlBuilder xb0 = new XmlBuilder();
    
    xb0.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb1 -> {
      xb1.addElem("<ram:ChargeIndicator>", xb2 -> xb2.addTextElem("<udt:Indicator>", allCh.isCharge() ? "true" : "false"));
      if (allCh.getPercent() != null) {
        xb1.addTextElem("<ram:CalculationPercent>", format02(allCh.getPercent()));
        xb1.addTextElem("<ram:BasisAmount>", format22(allCh.getBasisAmount()));
      }
      xb1.addTextElem("<ram:ActualAmount>", format22(allCh.getNetAmount()));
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
   * Writes one payment-means element per payment method. For a method with a blank type code, the
   * early return leaves the lambda before anything is written.
   */
  protected String toXml(Payment payment) {
    if (payment == null) {
      return "";
    }
    
    XmlBuilder xb0 = new XmlBuilder();
    
    for (PaymentMethod paymentMethod : payment.getPaymentMethods()) {
      xb0.addElemIfNotBlank("<ram:SpecifiedTradeSettlementPaymentMeans>", xb1 -> {
        String typeCode = paymentMethod.getTypeCode();
        if (isBlank(typeCode)) {
          return;
        }

        xb1.addTextElem("<ram:TypeCode>", typeCode);
        
        // The information text is fetched with the type's default information passed to
        // getInformation.
        String information = paymentMethod.getInformation(paymentMethod.getDefaultInformationForType());
        xb1.addTextElemIfNotBlank("<ram:Information>", information);

        // Type codes 30, 42 and 58 write payee account and bank; type code 59 writes the payer's
        // IBAN only when one is set. Any other code gets just TypeCode and Information.
        if (typeCode.equals("30") || typeCode.equals("42") || typeCode.equals("58")) {
          // transfer to the payee's account
          xb1.addElemIfNotBlank("<ram:PayeePartyCreditorFinancialAccount>", xb2 -> {
            // The IBAN is written with its spaces removed.
            xb2.addTextElemIfNotBlank("<ram:IBANID>", paymentMethod.getIbanNoSpaces());
            xb2.addTextElemIfNotBlank("<ram:AccountName>", paymentMethod.getAccountName());
            // The proprietary account ID is used only when there is no IBAN, so an account never
            // carries both.
            if (isBlank(paymentMethod.getIban())) {
              // ProprietaryID:  An identifier for the Bank Account, issued by the financial institution and typically available in internet banking systems is provided.
              xb2.addTextElemIfNotBlank("<ram:ProprietaryID>", paymentMethod.getBan());
            }
          });
          // The financial institution wrapper is dropped through the IfNotBlank variant when no
          // BIC is set.
          xb1.addElemIfNotBlank("<ram:PayeeSpecifiedCreditorFinancialInstitution>", xb2 -> xb2.addTextElemIfNotBlank("<ram:BICID>", paymentMethod.getBic()));
        } else if (typeCode.equals("59") && isNotBlank(paymentMethod.getIban())) {
          // direct debit from the payer's account
          xb1.addElem("<ram:PayerPartyDebtorFinancialAccount>", xb2 -> xb2.addTextElem("<ram:IBANID>", paymentMethod.getIbanNoSpaces()));
        }
      });
    }
    
    return xb0.toString();
  }
  
  /**
   * Returns an empty string for null terms. BasisDateTime and BasisPeriodMeasure are written only
   * when a base date exists, while the basis amount and percent are always written.
   */
  protected String toXml(PaymentDiscountTerms discountTerms) {
    if (discountTerms == null) {
      return "";
    }
    XmlBuilder xb = new XmlBuilder();
    xb.addElem("<ram:ApplicableTradePaymentDiscountTerms>", xb2 -> {
      if (discountTerms.getBaseDate() != null) {
        xb2.addXmlElem("<ram:BasisDateTime>", DATE_FORMAT.udtDts(discountTerms.getBaseDate()));
        xb2.addElem("<ram:BasisPeriodMeasure>", (xb3, c3) -> {
          // unitCode-values based on the "UNECE Code List - Units of Measurement"
          c3.setAttrib("unitCode", discountTerms.getBasePeriodUnitCode());
          // The period measure is added as raw element content, with its unit code set as an
          // attribute on the opening tag.
          xb3.add(discountTerms.getBasePeriodMeasure());
        });
      }
      
      xb2.addElem("<ram:BasisAmount>", (xb3, c3) -> {
        c3.setAttrib("currencyID", invoice.getCurrencyCode());
        // The discount basis is the invoice's gross total, tagged with the invoice currency rather
        // than a value stored in the terms.
        xb3.add(format2X(invoice.getTotals().getGrossAmount()));
      });
      
      xb2.addTextElem("<ram:CalculationPercent>", format02(discountTerms.getCalculationPercentage()));
    });
    return xb.toString();
  }
  
  
}
