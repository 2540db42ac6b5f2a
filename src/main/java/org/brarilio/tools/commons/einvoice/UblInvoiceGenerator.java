/*
 * Turns the inherited invoice model into a UBL Invoice XML string. generateXml writes the XML
 * declaration and the Invoice root with its namespaces. It then appends, in a fixed order, the
 * header fields, document references, seller and buyer parties, delivery, payment means and terms,
 * document-level allowances and charges, tax totals, monetary totals and one InvoiceLine per item,
 * and prettifies the result. The toXml overloads build standalone fragments in their own
 * XmlBuilder and return them as strings, an empty string for null input, which generateXml splices
 * in with add or addXmlElemIfNotBlank. All of them read the shared invoice and currencyIdAttr
 * members and format dates through DATE_FORMAT.
 */
package org.brarilio.tools.commons.einvoice;

/**
 * Generates e-invoice UBL XML data.
 */
public class UblInvoiceGenerator extends XmlInvoiceGenerator
{
  /**
   * Despite its constant-style name this is a protected instance field, so a subclass can swap the
   * format. Every date written by this class, at both header and line level, goes through it.
   */
  protected UblInvoiceDateFormat DATE_FORMAT = UblInvoiceDateFormat.DATE;

  /**
   * Builds the whole document in one XmlBuilder, so the order of the calls below is the element
   * order of the output; reordering blocks changes the serialized sequence.
   */
  @Override
  public String generateXml()
  {
    // The declaration is assembled piecewise with add and addAttr rather than as an element,
    // because it is a processing instruction that has no closing tag.
    XmlBuilder xml = new XmlBuilder();
    xml.add("<?xml");
    xml.addAttr("version", "1.0");
    xml.addAttr("encoding", "UTF-8");
    xml.add("?>");
    // The two-argument lambda form gives access to the element itself (elem) for setting
    // attributes and to its content (body) for children; the single-argument form used elsewhere
    // only fills content.
    xml.addElem("<Invoice>", (body, elem) ->
    {
        elem.setAttrib("xmlns", "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2");
        elem.setAttrib("xmlns:cac", "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2");
        elem.setAttrib("xmlns:cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2");

      // The order of construction is as follows:
      // 1. All top-level elements (note, payment, orders, parties, delivery, etc.)
      // 2. Tax sums.
      // 3. Invoice line items.

      body.addTextElemIfNotBlank("<cbc:CustomizationID>", invoice.getSpecificationId(getProfile().getXmlId()));
      // The URN literal is handed to the getter as its argument; whatever string comes back is
      // written as ProfileID only if it is not blank.
      body.addTextElemIfNotBlank("<cbc:ProfileID>", invoice.getBusinessProcessType("urn:fdc:peppol.eu:2017:poacc:billing:01:1.0"));
      body.addTextElemIfNotBlank("<cbc:ID>", invoice.getNumber());
      body.addTextElemIfNotBlank("<cbc:IssueDate>", DATE_FORMAT.format(invoice.getIssueDate()));
      body.addTextElemIfNotBlank("<cbc:DueDate>", DATE_FORMAT.format(invoice.getDueDate()));
      body.addTextElemIfNotBlank("<cbc:InvoiceTypeCode>", invoice.getTypeCode());

      // Each note becomes its own cbc:Note, in list order.
      for (Note note : invoice.getNotes())
      {
        body.addTextElemIfNotBlank("<cbc:Note>", note.getContent());
      }

      body.addTextElemIfNotBlank("<cbc:DocumentCurrencyCode>", invoice.getCurrencyCode());
      // The accounting cost is not a plain invoice field; it is picked from the buyer accounting
      // accounts by findAccountingCostId below.
      body.addTextElemIfNotBlank("<cbc:AccountingCost>", findAccountingCostId());
      body.addTextElemIfNotBlank("<cbc:BuyerReference>", invoice.getBuyerReference());
      // The IfNotBlank wrapper variants are given a lambda that may add nothing, as when both
      // billing period dates are blank.
      body.addElemIfNotBlank("<cac:InvoicePeriod>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:StartDate>", DATE_FORMAT.format(invoice.getBillingPeriodStartDate()));
        part.addTextElemIfNotBlank("<cbc:EndDate>", DATE_FORMAT.format(invoice.getBillingPeriodEndDate()));
      });
      body.addElemIfNotBlank("<cac:OrderReference>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:ID>", invoice.getBuyerOrderReference());
        part.addTextElemIfNotBlank("<cbc:SalesOrderID>", invoice.getSellerOrderReference());
      });

      // One BillingReference per referenced invoice, each carrying that reference's ID and issue
      // date.
      for (DocumentReference invRef : invoice.getInvoiceReferences())
      {
        body.addElemIfNotBlank("<cac:BillingReference>", (part) ->
        {
          part.addElemIfNotBlank("<cac:InvoiceDocumentReference>", (item) ->
          {
            item.addTextElemIfNotBlank("<cbc:ID>", invRef.getId());
            item.addTextElemIfNotBlank("<cbc:IssueDate>", DATE_FORMAT.format(invRef.getIssueDate()));
          });
        });
      }

      // The null checks are needed because the getId call inside the lambda would otherwise
      // dereference a missing reference.
      if (invoice.getDespatchAdviceReference() != null)
      {
        body.addElemIfNotBlank("<cac:DespatchDocumentReference>", (part) ->
        {
          part.addTextElemIfNotBlank("<cbc:ID>", invoice.getDespatchAdviceReference().getId());
        });
      }
      if (invoice.getReceivingAdviceReference() != null)
      {
        body.addElemIfNotBlank("<cac:ReceiptDocumentReference>", (part) ->
        {
          part.addTextElemIfNotBlank("<cbc:ID>", invoice.getReceivingAdviceReference().getId());
        });
      }

      // Only tender references whose type code is "50" are written here as
      // OriginatorDocumentReference; other tender references are not.
      for (DocumentReference docRef : invoice.getTenderReferences())
      {
        if ("50".equals(docRef.getTypeCode()))
        {
          body.addElemIfNotBlank("<cac:OriginatorDocumentReference>", (part) ->
          {
            part.addTextElemIfNotBlank("<cbc:ID>", docRef.getId());
          });
        }
      }

      body.addElemIfNotBlank("<cac:ContractDocumentReference>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:ID>", invoice.getContractReference());
      });

      // Object references, tender references and attachments all become
      // AdditionalDocumentReference elements, written in that order. The object and tender kinds
      // are told apart by the fixed DocumentTypeCode literals "130" and "50".
      for (DocumentReference objRef : invoice.getObjectReferences())
      {
        body.addElemIfNotBlank("<cac:AdditionalDocumentReference>", (part) ->
        {
          part.addTextElemIfNotBlank("<cbc:ID>", objRef.getId(), makeSchemeAttrib(objRef.getIdScheme()));
          part.addTextElemIfNotBlank("<cbc:DocumentTypeCode>", "130");
          part.addTextElemIfNotBlank("<cbc:DocumentDescription>", objRef.getDescription());
        });
      }
      
      // This loop takes every tender reference, whatever its own type code, so a reference with
      // code "50" appears both as OriginatorDocumentReference above and here.
      for (DocumentReference docRef : invoice.getTenderReferences())
      {
        body.addElemIfNotBlank("<cac:AdditionalDocumentReference>", (part) ->
        {
          part.addTextElemIfNotBlank("<cbc:ID>", docRef.getId(), makeSchemeAttrib(docRef.getIdScheme()));
          part.addTextElemIfNotBlank("<cbc:DocumentTypeCode>", "50");
          part.addTextElemIfNotBlank("<cbc:DocumentDescription>", docRef.getDescription());
        });
      }

      // Attachments carry no DocumentTypeCode; their ID falls back to the file name through
      // getIdOrFilename.
      for (DocumentReference attachment : invoice.getAttachments())
      {
        body.addElemIfNotBlank("<cac:AdditionalDocumentReference>", (part) ->
        {
          XmlBuilder.Attrib schemeAttrib = makeSchemeAttrib(attachment.getIdScheme());
          part.addTextElemIfNotBlank("<cbc:ID>", attachment.getIdOrFilename(), schemeAttrib);
          part.addTextElemIfNotBlank("<cbc:DocumentDescription>", attachment.getDescription());
          // An attachment may yield both an embedded binary object and an external URI reference
          // inside the same cac:Attachment, since the two checks are independent.
          part.addElemIfNotBlank("<cac:Attachment>", (item) ->
          {
            if (attachment.hasBinaryObject())
            {
              BinaryObject binObj = attachment.getBinaryObject();
              item.addElem("<cbc:EmbeddedDocumentBinaryObject>", (detail, detailElem) ->
              {
                // The MIME code comes from getOrProbeContentType, and the content is written as
                // the object's Base64 string.
                detailElem.setAttrib("mimeCode", binObj.getOrProbeContentType());
                detailElem.setAttrib("filename", binObj.getFilename());
                detail.add(binObj.getBase64String());
              });
            }
            if (attachment.getUri() != null)
            {
              item.addElem("<cac:ExternalReference>", (detail, detailElem) ->
              {
                detail.addTextElemIfNotBlank("<cbc:URI>", attachment.getUri());
              });
            }
          });
        });
      }

      // The party fragments come from toXml(Seller) and toXml(Buyer); a null party yields an empty
      // string.
      body.addXmlElemIfNotBlank("<cac:AccountingSupplierParty>", toXml(invoice.getSeller()));
      body.addXmlElemIfNotBlank("<cac:AccountingCustomerParty>", toXml(invoice.getBuyer()));

      body.addElemIfNotBlank("<cac:Delivery>", (part) ->
      {
        part.addXmlElemIfNotBlank("<cbc:ActualDeliveryDate>", DATE_FORMAT.format(invoice.getDeliveryDate()));
        DeliveryDetails deliveryDetails = invoice.getDeliveryDetails();
        // Without delivery details only the actual delivery date can end up inside cac:Delivery.
        if (deliveryDetails != null)
        {
          part.addElemIfNotBlank("<cac:DeliveryLocation>", (item) ->
          {
            XmlBuilder.Attrib schemeAttrib = makeSchemeAttrib(deliveryDetails.getLocationIdScheme());
            item.addTextElemIfNotBlank("<cbc:ID>", deliveryDetails.getLocationId(), schemeAttrib);
            item.addXmlElemIfNotBlank("<cac:Address>", toXml(deliveryDetails.getAddress()));
          });
          part.addElemIfNotBlank("<cac:DeliveryParty>", (item) ->
          {
            item.addElemIfNotBlank("<cac:PartyName>", (detail) ->
            {
              detail.addTextElemIfNotBlank("<cbc:Name>", deliveryDetails.getRecipientName());
            });
          });
        }
      });

      // One PaymentMeans block is written per payment method, in list order.
      for (PaymentMethod pm : invoice.getPayment().getPaymentMethods())
      {
        body.addElemIfNotBlank("<cac:PaymentMeans>", (part) ->
        {
          // Placeholder replacement must run before getReference is read two lines down so that
          // PaymentID carries the final reference; it is invoked again for every payment method.
          invoice.replacePaymentReferencePlaceholders();
          String information = pm.getInformation(pm.getDefaultInformationForType());
          // PaymentMeansCode is always written, with a name attribute set to the method's
          // information text, for which the method's type default is the argument.
          part.addTextElem("<cbc:PaymentMeansCode>", pm.getTypeCode(), "name", information);
          part.addTextElemIfNotBlank("<cbc:PaymentID>", invoice.getPayment().getReference());
          // Direct debit methods describe the payer account inside a PaymentMandate; all other
          // methods describe the payee account with name and BIC.
          if (pm.isDirectDebit())
          {
            part.addElemIfNotBlank("<cac:PaymentMandate>", (item) ->
            {
              item.addTextElemIfNotBlank("<cbc:ID>", pm.getDirectDebitMandate());
              item.addElemIfNotBlank("<cac:PayerFinancialAccount>", (detail) ->
              {
                // The IBAN is preferred; the BAN is used only when the IBAN is blank. The same
                // choice is made for the payee account below.
                detail.addTextElemIfNotBlank("<cbc:ID>", isBlank(pm.getIban()) ? pm.getBan() : pm.getIban());
              });
            });
          }
          else
          {
            part.addElemIfNotBlank("<cac:PayeeFinancialAccount>", (item) ->
            {
              item.addTextElemIfNotBlank("<cbc:ID>", isBlank(pm.getIban()) ? pm.getBan() : pm.getIban());
              item.addTextElemIfNotBlank("<cbc:Name>", pm.getAccountName());
              item.addElemIfNotBlank("<cac:FinancialInstitutionBranch>", (detail) ->
              {
                detail.addTextElemIfNotBlank("<cbc:ID>", pm.getBic());
              });
            });
          }
        });
      }

      body.addElemIfNotBlank("<cac:PaymentTerms>", (part) ->
      {
        // The payment terms text passes through fixPaymentTerms before being written as the note.
        part.addTextElemIfNotBlank("<cbc:Note>", fixPaymentTerms(invoice.getPayment().getTerms()));
      });

      // Document-level charges are written before allowances; both use the Invoice overload of
      // toXml, which includes a tax category and uses the items net amount as base.
      for (Charge charge : invoice.getCharges())
      {
        body.add(toXml(charge, invoice));
      }

      for (Allowance allowance : invoice.getAllowances())
      {
        body.add(toXml(allowance, invoice));
      }

      // Tax totals follow the allowances and charges and precede the monetary totals, as the
      // construction-order note above describes.
      body.addElemIfNotBlank("<cac:TaxTotal>", (part) ->
      {
        part.addElemIfNotBlank("<cac:TaxAmount>", (item) ->
        {
          part.addTextElem("<cbc:TaxAmount>", format02(invoice.getTotals().getTaxAmount()), currencyIdAttr);
        });

        // One TaxSubtotal is written per tax breakdown item.
        for (TaxItem taxItem : invoice.getTaxBreakdown().getTaxItems())
        {
          TaxCodeRate taxCodeRate = taxItem.getTaxCodeRate();
          // The code and the exemption flag are computed once per tax item, outside the nested
          // lambdas, and held in effectively final locals so the lambdas can capture them.
          final String taxCode = taxCodeRate.getCode("S");
          boolean setExemptionReason = TaxCategoryCodes.needsExemptionReason(taxCode);
          part.addElem("<cac:TaxSubtotal>", (item) ->
          {
            item.addTextElem("<cbc:TaxableAmount>", format02(taxItem.getNetAmount()), currencyIdAttr);
            item.addTextElem("<cbc:TaxAmount>", format02(taxItem.getTaxAmount()), currencyIdAttr);
            item.addElemIfNotBlank("<cac:TaxCategory>", (detail) ->
            {
              detail.addTextElemIfNotBlank("<cbc:ID>", taxCode);
              // Percent is written only for tax codes that TaxCategoryCodes says need a rate, and
              // the exemption reason code and text only when needsExemptionReason held for the
              // code.
              if (TaxCategoryCodes.needsTaxRate(taxCode))
              {
                detail.addTextElemIfNotBlank("<cbc:Percent>", format02(taxCodeRate.getRate()));
              }
              if (setExemptionReason)
              {
                detail.addTextElemIfNotBlank("<cbc:TaxExemptionReasonCode>", taxItem.getExemptionReasonCode());
                detail.addTextElemIfNotBlank("<cbc:TaxExemptionReason>", invoice.getTaxExemptionReason(taxCodeRate));
              }
              detail.addElemIfNotBlank("<cac:TaxScheme>", (leaf) ->
              {
                leaf.addTextElemIfNotBlank("<cbc:ID>", "VAT");
              });
            });
          });
        }
      });

      body.addElemIfNotBlank("<cac:LegalMonetaryTotal>", (part) ->
      {
        // The three base amounts and PayableAmount are always written. Allowance and charge totals
        // appear only when the invoice has any, and prepaid and rounding amounts only when
        // non-zero.
        part.addTextElem("<cbc:LineExtensionAmount>", format02(invoice.getTotals().getItemsNetAmount()), currencyIdAttr);
        part.addTextElem("<cbc:TaxExclusiveAmount>", format02(invoice.getTotals().getNetAmount()), currencyIdAttr);
        part.addTextElem("<cbc:TaxInclusiveAmount>", format02(invoice.getTotals().getGrossAmount()), currencyIdAttr);
        if (invoice.hasAllowances())
        {
          part.addTextElem("<cbc:AllowanceTotalAmount>", format02(invoice.getTotals().getAllowancesNetAmount()), currencyIdAttr);
        }
        if (invoice.hasCharges())
        {
          part.addTextElem("<cbc:ChargeTotalAmount>", format02(invoice.getTotals().getChargesNetAmount()), currencyIdAttr);
        }
        if (!invoice.getTotals().getPrepaidAmount().isZero())
        {
          part.addTextElem("<cbc:PrepaidAmount>", format02(invoice.getTotals().getPrepaidAmount()), currencyIdAttr);
        }
        if (!invoice.getTotals().getRoundingAmount().isZero())
        {
          part.addTextElem("<cbc:PayableRoundingAmount>", format02(invoice.getTotals().getRoundingAmount()), currencyIdAttr);
        }
        part.addTextElem("<cbc:PayableAmount>", format02(invoice.getTotals().getDueAmount()), currencyIdAttr);
      });

      // Line IDs are counted from 1, so the first item gets "1", the second "2", and so on; they
      // are passed as a string to getLineId.
      int lineID = 0;
      for (LineItem item : invoice.getItems())
      {
        ++lineID;
        body.add(toXml(item, lineID));
      }
    });

    String text = xml.toString();
    // The builder output is passed through XmlTools.prettify before being returned.
    text = XmlTools.prettify(text);
    return text;
  }

  /**
   * Seller parties are rendered with isSender true, which adds SEPA creditor identifiers.
   */
  protected String toXml(Seller seller)
  {
    return toXml(seller, true, false);
  }

  /**
   * Buyer parties are rendered with both flags false.
   */
  protected String toXml(Buyer buyer)
  {
    return toXml(buyer, false, false);
  }

  /**
   * Renders a party as a cac:Party fragment. isSender adds SEPA creditor IDs from the invoice
   * payment methods, and isShipTo suppresses both tax scheme blocks; in this class neither caller
   * passes isShipTo true.
   */
  protected String toXml(TradeParty tp, boolean isSender, boolean isShipTo)
  {
    if (tp == null)
    {
      return "";
    }
    XmlBuilder xml = new XmlBuilder();
    xml.addElemIfNotBlank("<cac:Party>", (body) ->
    {
      // EndpointID is written only when the electronic address is not blank, always with a
      // schemeID attribute taken from getElectronicAddressScheme.
      if (isNotBlank(tp.getElectronicAddress()))
      {
        String schemeId = tp.getElectronicAddressScheme("EM");
        body.addTextElem("<cbc:EndpointID>", tp.getElectronicAddress(), "schemeID", schemeId);
      }
      body.addElemIfNotBlank("<cac:PartyIdentification>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:ID>", tp.getId(), makeSchemeAttrib(tp.getIdScheme()));
      });

      if (isSender)
      {
        for (PaymentMethod pm : invoice.getPayment().getPaymentMethods())
        {
          // Each SEPA direct debit method with a non-blank creditor ID adds its own
          // PartyIdentification with schemeID "SEPA". Two such methods therefore give two entries,
          // even with the same ID.
          if (pm.isSepaDirectDebit() && isNotBlank(pm.getCreditorId()))
          {
            body.addElem("<cac:PartyIdentification>", (part) ->
            {
              part.addTextElem("<cbc:ID>", pm.getCreditorId(), "schemeID", "SEPA");
            });
          }
        }
      }

      body.addElemIfNotBlank("<cac:PartyName>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:Name>", tp.getTradeName());
      });

      body.addXmlElemIfNotBlank("<cac:PostalAddress>", toXml(tp.getAddress()));

      // A party may get two PartyTaxScheme blocks, one for its VAT ID under scheme "VAT" and one
      // for its tax ID under the literal "!VAT".
      if (isNotBlank(tp.getVatId()) && !isShipTo)
      {
        body.addElemIfNotBlank("<cac:PartyTaxScheme>", (part) ->
        {
          part.addTextElemIfNotBlank("<cbc:CompanyID>", tp.getVatId());
          part.addElemIfNotBlank("<cac:TaxScheme>", (item) ->
          {
            item.addTextElemIfNotBlank("<cbc:ID>", "VAT");
          });
        });
      }

      if (isNotBlank(tp.getTaxId()) && !isShipTo)
      {
        body.addElemIfNotBlank("<cac:PartyTaxScheme>", (part) ->
        {
          part.addTextElemIfNotBlank("<cbc:CompanyID>", tp.getTaxId());
          part.addElemIfNotBlank("<cac:TaxScheme>", (item) ->
          {
            item.addTextElemIfNotBlank("<cbc:ID>", "!VAT");
          });
        });
      }

      body.addElemIfNotBlank("<cac:PartyLegalEntity>", (part) ->
      {
        // The registration name is taken from getNameFormat with "plain" as the argument.
        part.addTextElemIfNotBlank("<cbc:RegistrationName>", tp.getNameFormat("plain"));
        part.addTextElemIfNotBlank("<cbc:CompanyID>", tp.getTradeId(), makeSchemeAttrib(tp.getTradeIdScheme()));
        part.addTextElemIfNotBlank("<cbc:CompanyLegalForm>", tp.getLegalInfo());
      });

      // Contact and address fragments carry no wrapper element of their own; the caller wraps them
      // via addXmlElemIfNotBlank.
      body.addXmlElemIfNotBlank("<cac:Contact>", toXml(tp.getContact()));
    });
    return xml.toString();
  }

  /**
   * Builds only the cbc children of a contact: name, telephone and e-mail, each skipped when
   * blank.
   */
  protected String toXml(Contact contact)
  {
    if (contact == null)
    {
      return "";
    }
    XmlBuilder xml = new XmlBuilder();
    xml.addTextElemIfNotBlank("<cbc:Name>", contact.getName());
    xml.addTextElemIfNotBlank("<cbc:Telephone>", contact.getPhone());
    xml.addTextElemIfNotBlank("<cbc:ElectronicMail>", contact.getEmail());
    return xml.toString();
  }

  /**
   * Builds the children of a postal address in fixed order: street lines, city, postal zone,
   * region, the additional line inside AddressLine, then country.
   */
  protected String toXml(Address address)
  {
    if (address == null)
    {
      return "";
    }
    XmlBuilder xml = new XmlBuilder();
    xml.addTextElemIfNotBlank("<cbc:StreetName>", address.getStreet1());
    xml.addTextElemIfNotBlank("<cbc:AdditionalStreetName>", address.getStreet2());
    xml.addTextElemIfNotBlank("<cbc:CityName>", address.getCity());
    xml.addTextElemIfNotBlank("<cbc:PostalZone>", address.getZip());
    xml.addTextElemIfNotBlank("<cbc:CountrySubentity>", address.getRegion());
    xml.addElemIfNotBlank("<cac:AddressLine>", (body) ->
    {
      body.addTextElemIfNotBlank("<cbc:Line>", address.getAdditionalLine());
    });
    xml.addElemIfNotBlank("<cac:Country>", (body) ->
    {
      body.addTextElemIfNotBlank("<cbc:IdentificationCode>", address.getCountry());
    });
    return xml.toString();
  }

  /**
   * Builds one cac:InvoiceLine; lineID is the 1-based position assigned by generateXml.
   */
  protected String toXml(LineItem lineItem, int lineID)
  {
    if (lineItem == null)
    {
      return "";
    }
    // calculateAmounts runs before any quantity, amount or price of the line is read below.
    lineItem.calculateAmounts();
    Product product = lineItem.getProduct();
    XmlBuilder xml = new XmlBuilder();
    xml.addElem("<cac:InvoiceLine>", (body) ->
    {
      body.addTextElemIfNotBlank("<cbc:ID>", lineItem.getLineId("" + lineID));
      for (Note note : lineItem.getNotes())
      {
        body.addTextElemIfNotBlank("<cbc:Note>", note.getContent());
      }
      // Quantity and line amount use format0X, while tax rates and allowance or charge values use
      // format02. InvoicedQuantity and BaseQuantity both carry the product's unit as unitCode.
      body.addTextElem("<cbc:InvoicedQuantity>", format0X(lineItem.getQuantity()), "unitCode", product.getUnit());
      body.addTextElem("<cbc:LineExtensionAmount>", format0X(lineItem.getNetAmount()), currencyIdAttr);
      body.addTextElemIfNotBlank("<cbc:AccountingCost>", lineItem.getBuyerAccountingId());
      body.addElemIfNotBlank("<cac:InvoicePeriod>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:StartDate>", DATE_FORMAT.format(lineItem.getBillingPeriodStart()));
        part.addTextElemIfNotBlank("<cbc:EndDate>", DATE_FORMAT.format(lineItem.getBillingPeriodEnd()));
      });
      body.addElemIfNotBlank("<cac:OrderLineReference>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:LineID>", lineItem.getOrderItemId());
      });
      if (lineItem.hasObjectReferences())
      {
        for (DocumentReference objRef : lineItem.getObjectReferences())
        {
          // Line object references reuse the fixed "130" DocumentTypeCode seen at document level
          // but carry no description.
          body.addElemIfNotBlank("<cac:DocumentReference>", (part) ->
          {
            part.addTextElemIfNotBlank("<cbc:ID>", objRef.getId(), makeSchemeAttrib(objRef.getIdScheme()));
            part.addTextElemIfNotBlank("<cbc:DocumentTypeCode>", "130");
          });
        }
      }

      // Line-level charges and allowances use the LineItem overload of toXml, which bases
      // percentages on the line's total price and writes no tax category.
      for (Charge charge : lineItem.getCharges())
      {
        body.add(toXml(charge, lineItem));
      }

      for (Allowance allowance : lineItem.getAllowances())
      {
        body.add(toXml(allowance, lineItem));
      }
      body.addElemIfNotBlank("<cac:Item>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:Description>", product.getDescription());
        part.addTextElemIfNotBlank("<cbc:Name>", product.getName());
        part.addElemIfNotBlank("<cac:BuyersItemIdentification>", (item) ->
        {
          item.addTextElemIfNotBlank("<cbc:ID>", product.getBuyerAssignedId());
        });
        part.addElemIfNotBlank("<cac:SellersItemIdentification>", (item) ->
        {
          item.addTextElemIfNotBlank("<cbc:ID>", product.getSellerAssignedId());
        });
        for (ItemClassification classification : lineItem.getClassifications())
        {
          part.addElemIfNotBlank("<cac:CommodityClassification>", (item) ->
          {
            // Blank list IDs become null attributes through makeAttribNullIfBlank.
            XmlBuilder.Attrib listId = makeAttribNullIfBlank("listID", classification.getListId());
            XmlBuilder.Attrib listVersionId = makeAttribNullIfBlank("listVersionID", classification.getListVersionId());
            item.addTextElemIfNotBlank("<cbc:ItemClassificationCode>", classification.getCode(), listId, listVersionId);
          });
        }

        part.addElemIfNotBlank("<cac:ClassifiedTaxCategory>", (item) ->
        {
          item.addTextElemIfNotBlank("<cbc:ID>", product.getTaxCode());
          if (TaxCategoryCodes.needsTaxRate(product.getTaxCode()))
          {
            item.addTextElemIfNotBlank("<cbc:Percent>", format02(product.getTaxRate()));
          }
          item.addElemIfNotBlank("<cac:TaxScheme>", (detail) ->
          {
            detail.addTextElemIfNotBlank("<cbc:ID>", "VAT");
          });
        });

        // Each string property of the line becomes one AdditionalItemProperty; the value is read
        // into a final local so the lambda can capture it.
        for (String name : lineItem.getProperties().stringPropertyNames())
        {
          final String value = lineItem.getProperties().getProperty(name);
          part.addElemIfNotBlank("<cac:AdditionalItemProperty>", (item) ->
          {
            item.addTextElemIfNotBlank("<cbc:Name>", name);
            item.addTextElemIfNotBlank("<cbc:Value>", value);
          });
        }
      });
      body.addElemIfNotBlank("<cac:Price>", (part) ->
      {
        part.addTextElem("<cbc:PriceAmount>", format0X(lineItem.getPrice()), currencyIdAttr);
        // BaseQuantity is written only when the basis quantity is not one, so a price per single
        // unit gives just PriceAmount.
        if (!lineItem.getBasisQuantity().isOne())
        {
          part.addTextElem("<cbc:BaseQuantity>", format0X(lineItem.getBasisQuantity()), "unitCode", product.getUnit());
        }
      });
    });

    return xml.toString();
  }

  /**
   * Line-level allowance or charge. MultiplierFactorNumeric and BaseAmount appear only when a
   * percent is set, and Amount always. The base passed to getBasisAmount is the line's total
   * price.
   */
  protected String toXml(AllowanceCharge allCh, LineItem lineItem)
  {
    if (allCh == null)
    {
      return "";
    }
    XmlBuilder xml = new XmlBuilder();
    xml.addElem("<cac:AllowanceCharge>", (body) ->
    {
      body.addTextElem("<cbc:ChargeIndicator>", allCh.isCharge() ? "true" : "false");
      body.addTextElemIfNotBlank("<cbc:AllowanceChargeReasonCode>", allCh.getReasonCode());
      body.addTextElemIfNotBlank("<cbc:AllowanceChargeReason>", allCh.getReason());
      if (allCh.getPercent() != null)
      {
        body.addTextElem("<cbc:MultiplierFactorNumeric>", format02(allCh.getPercent()));
      }
      body.addTextElem("<cbc:Amount>", format02(allCh.getNetAmount()), currencyIdAttr);
      if (allCh.getPercent() != null)
      {
        body.addTextElem("<cbc:BaseAmount>", format02(allCh.getBasisAmount(lineItem.getTotalPrice())), currencyIdAttr);
      }
    });
    return xml.toString();
  }

  /**
   * Document-level allowance or charge; it matches the line variant except that the base given to
   * getBasisAmount is the invoice's items net amount, and a TaxCategory with optional Percent and
   * the VAT scheme is added.
   */
  protected String toXml(AllowanceCharge allCh, Invoice invoice)
  {
    if (allCh == null)
    {
      return "";
    }
    XmlBuilder xml = new XmlBuilder();
    xml.addElem("<cac:AllowanceCharge>", (body) ->
    {
      body.addTextElem("<cbc:ChargeIndicator>", allCh.isCharge() ? "true" : "false");
      body.addTextElemIfNotBlank("<cbc:AllowanceChargeReasonCode>", allCh.getReasonCode());
      body.addTextElemIfNotBlank("<cbc:AllowanceChargeReason>", allCh.getReason());
      if (allCh.getPercent() != null)
      {
        body.addTextElem("<cbc:MultiplierFactorNumeric>", format02(allCh.getPercent()));
      }
      body.addTextElem("<cbc:Amount>", format02(allCh.getNetAmount()), currencyIdAttr);
      if (allCh.getPercent() != null)
      {
        body.addTextElem("<cbc:BaseAmount>", format02(allCh.getBasisAmount(invoice.getTotals().getItemsNetAmount())), currencyIdAttr);
      }
      body.addElemIfNotBlank("<cac:TaxCategory>", (part) ->
      {
        part.addTextElemIfNotBlank("<cbc:ID>", allCh.getTaxCode());
        if (TaxCategoryCodes.needsTaxRate(allCh.getTaxCode()))
        {
          part.addTextElemIfNotBlank("<cbc:Percent>", format02(allCh.getTaxRate()));
        }
        part.addElemIfNotBlank("<cac:TaxScheme>", (item) ->
        {
          item.addTextElemIfNotBlank("<cbc:ID>", "VAT");
        });
      });
    });
    return xml.toString();
  }
  
  /**
   * Returns the ID of the first buyer accounting account whose ID is not blank and whose type code
   * is blank or "4", or null if none qualifies. For accounts (id "", type "4"), (id "A1", type
   * "2"), (id "B7", type null) it returns "B7".
   */
  protected String findAccountingCostId()
  {
    for (AccountingAccount acc : invoice.getBuyerAccountingAccounts())
    {
      if (!isBlank(acc.getId()) && (isBlank(acc.getTypeCode()) || "4".equals(acc.getTypeCode())))
      {
        return acc.getId();
      }
    }
    return null;
  }
}
