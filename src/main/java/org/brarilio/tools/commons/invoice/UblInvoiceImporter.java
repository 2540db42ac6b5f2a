/*
 * Reads a dom4j XML document whose root is an Invoice element in the UBL invoice namespace and
 * copies its values into the inherited invoice object. importInvoice first rejects other documents
 * through isUblInvoice. It then passes the root to the inherited fec helper with one callback that
 * branches on each element's name, and handles container elements with nested fec calls, so the
 * nesting of callbacks follows the nesting of the XML. Parts of the tree that build one model
 * object, such as a line item, an allowance or a payment method, create that object before
 * descending and hand it to the invoice only after the nested walk. fillTradeParty and fillAddress
 * hold the party and address mapping shared by seller, buyer and delivery, and the seller's
 * creditor ID is copied into the payment data only once the whole walk is done.
 */
package org.brarilio.tools.commons.invoice;

import java.util.Base64;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarilio.tools.commons.misc.ObjectHolder;

/**
 * Subclass of XmlInvoiceImporter that supplies the UBL-specific mapping; invoice, fec, hasName,
 * toDate and toBigDec are not declared here, so they are inherited members.
 */
public class UblInvoiceImporter extends XmlInvoiceImporter {

    /**
     * Namespace URI that isUblInvoice compares with the root element's namespace by exact string
     * equality, so a root in any other namespace, or in none, is rejected.
     */
    public static String UBL_NS = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2";

    /**
     * Returns true only when the root exists, is named Invoice and carries UBL_NS; for example a
     * CreditNote root in the same namespace, or an Invoice root without a namespace, yields false.
     * It looks only at the root, so a document that passes may still lack any of the elements
     * importInvoice reads.
     */
    public static boolean isUblInvoice(Document doc) {
        Element root = doc.getRootElement();
        // These null checks keep the name comparison below from failing on a document without a
        // root or a root without a name.
        if (root == null || root.getName() == null) {
            return false;
        }
        if (!root.getName().equals("Invoice")) {
            return false;
        }
        // UBL_NS is the receiver of equals, so a root whose namespace URI is null returns false
        // instead of throwing.
        if (!UBL_NS.equals(root.getNamespaceURI())) {
            return false;
        }
        return true;
    }

    /**
     * Fills the inherited invoice from a UBL document in one pass over the root's children.
     * Repeatable elements such as Note, BillingReference, AllowanceCharge, TaxSubtotal and
     * InvoiceLine add entries to collections, while repeated scalar elements just call the same
     * setter again. Nothing is returned; the result is the state of the invoice object after the
     * call.
     */
    @Override
    public void importInvoice(Document doc) {

        // The type check runs first, so a foreign document throws before any value is written into
        // the invoice.
        if (!isUblInvoice(doc)) {
            throw new RuntimeException("Not an UBL invoice: " + UBL_NS);
        }

        Element root = doc.getRootElement();

        // Each element handed to this callback is tested against the names below in turn; an
        // element matching no branch does nothing, which is how unmapped UBL elements pass without
        // error.
        fec(root, child -> {
            if (hasName(child, "CustomizationID")) {
                invoice.setSpecificationId(child.getText());
            } else if (hasName(child, "ProfileID")) {
                invoice.setBusinessProcessType(child.getText());
            } else if (hasName(child, "ID")) {
                invoice.setNumber(child.getText());
            } else if (hasName(child, "IssueDate")) {
                invoice.setIssueDate(toDate(child));
            } else if (hasName(child, "DueDate")) {
                invoice.setDueDate(toDate(child));
            } else if (hasName(child, "InvoiceTypeCode")) {
                invoice.setTypeCode(child.getText());
            } else if (hasName(child, "Note")) {
                // Notes accumulate through addNote, so two Note elements give two notes, unlike
                // the setter-based fields around it.
                invoice.addNote(child.getText());
            } else if (hasName(child, "DocumentCurrencyCode")) {
                invoice.setCurrencyCode(child.getText());
            } else if (hasName(child, "AccountingCost")) {
                invoice.setBuyerAccountingId(child.getText());
            } else if (hasName(child, "BuyerReference")) {
                invoice.setBuyerReference(child.getText());
            } else if (hasName(child, "InvoicePeriod")) {
                fec(child, invoicePeriod -> {
                    if (hasName(invoicePeriod, "StartDate")) {
                        invoice.setBillingPeriodStartDate(toDate(invoicePeriod));
                    } else if (hasName(invoicePeriod, "EndDate")) {
                        invoice.setBillingPeriodEndDate(toDate(invoicePeriod));
                    }
                });
            } else if (hasName(child, "OrderReference")) {
                // ID is stored as the buyer's order reference and SalesOrderID as the seller's,
                // both read from the same OrderReference element.
                fec(child, orderReference -> {
                    if (hasName(orderReference, "ID")) {
                        invoice.setBuyerOrderReference(orderReference.getText());
                    } else if (hasName(orderReference, "SalesOrderID")) {
                        invoice.setSellerOrderReference(orderReference.getText());
                    }
                });
            } else if (hasName(child, "BillingReference")) {
                fec(child, billingReference -> {
                    if (hasName(billingReference, "InvoiceDocumentReference")) {
                        // A new InvoiceReference is built for each InvoiceDocumentReference and
                        // added after its ID and IssueDate are read, so a BillingReference with
                        // several of them adds several references, and one without an ID is still
                        // added.
                        InvoiceReference invoiceReference = new InvoiceReference();
                        fec(billingReference, invoiceDocumentReference -> {
                            if (hasName(invoiceDocumentReference, "ID")) {
                                invoiceReference.setId(invoiceDocumentReference.getText());
                            } else if (hasName(invoiceDocumentReference, "IssueDate")) {
                                invoiceReference.setIssueDate(toDate(invoiceDocumentReference));
                            }
                        });
                        invoice.addInvoiceReference(invoiceReference);
                    }
                });
            } else if (hasName(child, "ReceiptDocumentReference")) {
                fec(child, receiptDocumentReference -> {
                    if (hasName(receiptDocumentReference, "ID")) {
                        invoice.setReceiptReference(receiptDocumentReference.getText());
                    }
                });
            } else if (hasName(child, "OriginatorDocumentReference")) {
                // The originator reference becomes a DocumentReference with type code 50, the same
                // code whose AdditionalDocumentReference entries also go to the document reference
                // list; it is added even when no ID child is present.
                DocumentReference additionalReference = new DocumentReference();
                additionalReference.setTypeCode("50");
                fec(child, originatorDocumentReference -> {
                    if (hasName(originatorDocumentReference, "ID")) {
                        additionalReference.setId(originatorDocumentReference.getText());
                    }
                });
                invoice.addDocumentReference(additionalReference);
            } else if (hasName(child, "ContractDocumentReference")) {
                fec(child, contractDocumentReference -> {
                    if (hasName(contractDocumentReference, "ID")) {
                        invoice.setContractReference(contractDocumentReference.getText());
                    }
                });
            } else if (hasName(child, "AdditionalDocumentReference")) {
                // The holder is needed because the lambdas below may only capture effectively
                // final locals; ObjectHolder gives a final reference whose content the callbacks
                // can change. The type code collected here decides which invoice list receives
                // docRef once all children are read.
                ObjectHolder<String> typeCode = new ObjectHolder<>();
                DocumentReference docRef = new DocumentReference();
                fec(child, additionalDocumentReference -> {
                    if (hasName(additionalDocumentReference, "ID")) {
                        // dom4j's attributeValue returns null when schemeID is absent, so the ID
                        // scheme is then null while the ID text is still stored.
                        docRef.setIdScheme(additionalDocumentReference.attributeValue("schemeID"));
                        docRef.setId(additionalDocumentReference.getText());
                    } else if (hasName(additionalDocumentReference, "DocumentTypeCode")) {
                        typeCode.set(additionalDocumentReference.getText());
                    } else if (hasName(additionalDocumentReference, "DocumentDescription")) {
                        docRef.setDescription(additionalDocumentReference.getText());
                    } else if (hasName(additionalDocumentReference, "Attachment")) {
                        // An Attachment fills in 916 only when no DocumentTypeCode has been seen
                        // yet, so order matters: DocumentTypeCode 130 before Attachment keeps 130
                        // and routes to addObjectReference, while DocumentTypeCode 50 after
                        // Attachment overwrites 916 and routes to addDocumentReference.
                        if (typeCode.get() == null) {
                            typeCode.set("916");
                        }
                        fec(additionalDocumentReference, attachment -> {
                            if (hasName(attachment, "EmbeddedDocumentBinaryObject")) {
                                BinaryObject binObj = new BinaryObject();
                                // The MIME type and file name come from the mimeCode and filename
                                // attributes of the binary element and are null when an attribute
                                // is missing.
                                binObj.setMimetype(attachment.attributeValue("mimeCode"));
                                binObj.setFilename(attachment.attributeValue("filename"));
                                // The text is Base64-decoded with the MIME decoder, which skips
                                // whitespace and line breaks inside the element.
                                binObj.setData(Base64.getMimeDecoder().decode(attachment.getText()));
                                docRef.setBinaryObject(binObj);
                            } else if (hasName(attachment, "ExternalReference")) {
                                fec(attachment, externalReference -> {
                                    if (hasName(externalReference, "URI")) {
                                        docRef.setUri(externalReference.getText());
                                    }
                                });
                            }
                        });
                    }
                });
                // Routing after the walk: 916 goes to attachments, 130 to object references, and
                // 50, any other code or no code at all to document references. A reference with
                // neither DocumentTypeCode nor Attachment keeps a null type code and ends up among
                // the document references.
                if (Objects.equals(typeCode.get(), "916")) {
                    invoice.addAttachment(docRef);
                } else if (Objects.equals(typeCode.get(), "50")) {
                    invoice.addDocumentReference(docRef);
                } else if (Objects.equals(typeCode.get(), "130")) {
                    invoice.addObjectReference(docRef);
                } else {
                    invoice.addDocumentReference(docRef);
                }
            } else if (hasName(child, "AccountingSupplierParty")) {
                // Seller and Buyer are both filled by fillTradeParty, which reads the Party child
                // of the supplier or customer element and writes through the TradeParty type both
                // are passed as.
                Seller seller = new Seller();
                fillTradeParty(child, seller);
                invoice.setSeller(seller);
            } else if (hasName(child, "AccountingCustomerParty")) {
                Buyer buyer = new Buyer();
                fillTradeParty(child, buyer);
                invoice.setBuyer(buyer);
            } else if (hasName(child, "Delivery")) {
                // One DeliveryDetails is built per Delivery element and handed to
                // setDeliveryDetails after its children are read, so a second Delivery element
                // calls the setter again with a new object.
                DeliveryDetails delivery = new DeliveryDetails();
                fec(child, delivery1 -> {
                    if (hasName(delivery1, "ActualDeliveryDate")) {
                        delivery.setDate(toDate(delivery1));
                    } else if (hasName(delivery1, "DeliveryLocation")) {
                        fec(delivery1, deliveryLocation -> {
                            if (hasName(deliveryLocation, "ID")) {
                                delivery.setLocationId(deliveryLocation.getText());
                                // The location ID and its schemeID attribute are both taken from
                                // the same ID element.
                                delivery.setLocationIdScheme(deliveryLocation.attributeValue("schemeID"));
                            } else if (hasName(deliveryLocation, "Address")) {
                                Address address = new Address();
                                // fillAddress receives the Address element itself and reads its
                                // children, the same mapping used for party postal addresses.
                                fillAddress(deliveryLocation, address);
                                delivery.setAddress(address);
                            }
                        });
                    } else if (hasName(delivery1, "DeliveryParty")) {
                        fec(delivery1, deliveryParty -> {
                            if (hasName(deliveryParty, "PartyName")) {
                                fec(deliveryParty, partyName -> {
                                    if (hasName(partyName, "Name")) {
                                        delivery.setRecipientName(partyName.getText());
                                    }
                                });
                            }
                        });
                    }
                });
                invoice.setDeliveryDetails(delivery);
            } else if (hasName(child, "PaymentMeans")) {
                // Each PaymentMeans yields its own PaymentMethod, added after its children are
                // read, while PaymentID is written to the shared payment reference, so with
                // several PaymentMeans the last PaymentID read is the one set last.
                PaymentMethod paymentMethod = new PaymentMethod();
                fec(child, paymentMeans -> {
                    if (hasName(paymentMeans, "PaymentMeansCode")) {
                        paymentMethod.setTypeCode(paymentMeans.getText());
                        // The name attribute of PaymentMeansCode is kept as the method's
                        // information text next to the code.
                        paymentMethod.setInformation(paymentMeans.attributeValue("name"));
                    } else if (hasName(paymentMeans, "PaymentID")) {
                        invoice.getPayment().setReference(paymentMeans.getText());
                    } else if (hasName(paymentMeans, "CardAccount")) {
                        fec(paymentMeans, cardAccount -> {
                            if (hasName(cardAccount, "PrimaryAccountNumberID")
                                    || hasName(cardAccount, "NetworkID")
                                    || hasName(cardAccount, "HolderName")) {
                                // ignore
                            }
                        });
                    } else if (hasName(paymentMeans, "PayeeFinancialAccount")) {
                        fec(paymentMeans, payeeFinancialAccount -> {
                            if (hasName(payeeFinancialAccount, "ID")) {
                                // The payee account ID is stored as ban first; whether it stays
                                // there depends on the type code check after the walk.
                                paymentMethod.setBan(payeeFinancialAccount.getText());
                            } else if (hasName(payeeFinancialAccount, "Name")) {
                                paymentMethod.setAccountName(payeeFinancialAccount.getText());
                            } else if (hasName(payeeFinancialAccount, "FinancialInstitutionBranch")) {
                                fec(payeeFinancialAccount, branch -> {
                                    if (hasName(branch, "ID")) {
                                        paymentMethod.setBic(branch.getText());
                                    }
                                });
                            }
                        });
                    } else if (hasName(paymentMeans, "PaymentMandate")) {
                        fec(paymentMeans, paymentMandate -> {
                            if (hasName(paymentMandate, "ID")) {
                                paymentMethod.setDirectDebitMandate(paymentMandate.getText());
                            } else if (hasName(paymentMandate, "PayerFinancialAccount")) {
                                fec(paymentMandate, payerFinancialAccount -> {
                                    if (hasName(payerFinancialAccount, "ID")) {
                                        // The payer account ID under PaymentMandate also goes to
                                        // ban, so when a payee and a payer account both appear,
                                        // the one read later is the value that remains.
                                        paymentMethod.setBan(payerFinancialAccount.getText());
                                    }
                                });
                            }
                        });
                    }
                });
                // Only codes 58 and 59 move the collected account number from ban to iban and
                // clear ban; for example code 58 with account ID text A ends with iban A and ban
                // null, while any other code keeps A in ban. The check runs after the walk, so it
                // works whether PaymentMeansCode comes before or after the account elements.
                if ("58".equals(paymentMethod.getTypeCode()) || "59".equals(paymentMethod.getTypeCode())) {
                    paymentMethod.setIban(paymentMethod.getBan());
                    paymentMethod.setBan(null);
                }
                invoice.getPayment().addPaymentMethod(paymentMethod);
            } else if (hasName(child, "PaymentTerms")) {
                fec(child, paymentTerms -> {
                    if (hasName(paymentTerms, "Note")) {
                        // PaymentTerms Note is set rather than added, so with several notes or
                        // several PaymentTerms elements each calls setTerms and the last read is
                        // set last.
                        invoice.getPayment().setTerms(paymentTerms.getText());
                    }
                });
            } else if (hasName(child, "AllowanceCharge")) {
                // Document-level allowances and charges share one parsing path; the
                // ChargeIndicator text decides at the end which conversion runs and which invoice
                // list receives the result.
                AllowanceCharge allCh = new AllowanceCharge();
                fec(child, allowanceCharge -> {
                    if (hasName(allowanceCharge, "ChargeIndicator")) {
                        // The comparison is exact and case-sensitive, so only the text true marks
                        // a charge; false, TRUE or true padded with whitespace all count as an
                        // allowance.
                        allCh.setIsCharge("true".equals(allowanceCharge.getText()));
                    } else if (hasName(allowanceCharge, "AllowanceChargeReasonCode")) {
                        allCh.setReasonCode(allowanceCharge.getText());
                    } else if (hasName(allowanceCharge, "AllowanceChargeReason")) {
                        allCh.setReason(allowanceCharge.getText());
                    } else if (hasName(allowanceCharge, "MultiplierFactorNumeric")) {
                        // MultiplierFactorNumeric is kept as the percent, Amount as the net amount
                        // and BaseAmount as the basis amount, each converted by toBigDec.
                        allCh.setPercent(toBigDec(allowanceCharge));
                    } else if (hasName(allowanceCharge, "Amount")) {
                        allCh.setNetAmount(toBigDec(allowanceCharge));
                    } else if (hasName(allowanceCharge, "BaseAmount")) {
                        allCh.setBasisAmount(toBigDec(allowanceCharge));
                    } else if (hasName(allowanceCharge, "TaxCategory")) {
                        fec(allowanceCharge, taxCategory -> {
                            if (hasName(taxCategory, "ID")) {
                                allCh.setTaxCode(taxCategory.getText());
                            } else if (hasName(taxCategory, "Percent")) {
                                allCh.setTaxRate(toBigDec(taxCategory));
                            } else if (hasName(taxCategory, "TaxScheme")) {
                                fec(taxCategory, taxScheme -> {
                                    if (hasName(taxScheme, "ID")) {
                                        // ignore
                                    }
                                });
                            }
                        });
                    }
                });
                // The flag is checked only after all children are read, so ChargeIndicator may
                // appear anywhere inside the element.
                if (allCh.isCharge()) {
                    invoice.addCharge(allCh.asCharge());
                } else {
                    invoice.addAllowance(allCh.asAllowance());
                }
            } else if (hasName(child, "TaxTotal")) {
                // A TaxTotal's own TaxAmount sets the invoice's total tax, so with several
                // TaxTotal elements the last one read is set last, while each TaxSubtotal becomes
                // a separate TaxItem.
                fec(child, taxTotal -> {
                    if (hasName(taxTotal, "TaxAmount")) {
                        invoice.getTotals().setTaxAmount(toBigDec(taxTotal));
                    } else if (hasName(taxTotal, "TaxSubtotal")) {
                        TaxItem taxItem = new TaxItem();
                        fec(taxTotal, taxSubtotal -> {
                            if (hasName(taxSubtotal, "TaxableAmount")) {
                                // TaxableAmount is the item's net amount; the TaxAmount here
                                // belongs to the subtotal, distinct from the TaxAmount one level
                                // up.
                                taxItem.setNetAmount(toBigDec(taxSubtotal));
                            } else if (hasName(taxSubtotal, "TaxAmount")) {
                                taxItem.setTaxAmount(toBigDec(taxSubtotal));
                            } else if (hasName(taxSubtotal, "TaxCategory")) {
                                fec(taxSubtotal, taxCategory -> {
                                    if (hasName(taxCategory, "ID")) {
                                        taxItem.setTaxCode(taxCategory.getText());
                                    } else if (hasName(taxCategory, "Percent")) {
                                        taxItem.setTaxRate(toBigDec(taxCategory));
                                    } else if (hasName(taxCategory, "TaxExemptionReason")) {
                                        taxItem.setExemptionReason(taxCategory.getText());
                                    } else if (hasName(taxCategory, "TaxScheme")) {
                                        fec(taxCategory, taxScheme -> {
                                            if (hasName(taxScheme, "ID")) {
                                                // ignore
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // The TaxItem is put into the breakdown only after its category, rate and
                        // amounts are read, whatever their order inside TaxSubtotal.
                        invoice.getTaxBreakdown().put(taxItem);
                    }
                });
            } else if (hasName(child, "LegalMonetaryTotal")) {
                // Each monetary total maps to one setter on the invoice totals; the values are
                // copied as found and not recomputed here.
                fec(child, moneyTotal -> {
                    if (hasName(moneyTotal, "LineExtensionAmount")) {
                        invoice.getTotals().setItemsNetAmount(toBigDec(moneyTotal));
                    } else if (hasName(moneyTotal, "AllowanceTotalAmount")) {
                        invoice.getTotals().setAllowancesNetAmount(toBigDec(moneyTotal));
                    } else if (hasName(moneyTotal, "ChargeTotalAmount")) {
                        invoice.getTotals().setChargesNetAmount(toBigDec(moneyTotal));
                    } else if (hasName(moneyTotal, "TaxExclusiveAmount")) {
                        invoice.getTotals().setNetAmount(toBigDec(moneyTotal));
                    } else if (hasName(moneyTotal, "TaxInclusiveAmount")) {
                        invoice.getTotals().setGrossAmount(toBigDec(moneyTotal));
                    } else if (hasName(moneyTotal, "PrepaidAmount")) {
                        invoice.getTotals().setPrepaidAmount(toBigDec(moneyTotal));
                    } else if (hasName(moneyTotal, "PayableRoundingAmount")) {
                        invoice.getTotals().setRoundingAmount(toBigDec(moneyTotal));
                    } else if (hasName(moneyTotal, "PayableAmount")) {
                        invoice.getTotals().setDueAmount(toBigDec(moneyTotal));
                    }
                });
            } else if (hasName(child, "InvoiceLine")) {
                // Line item and product are created up front so the nested callbacks for quantity,
                // item and price can all fill them; the product is attached only after the walk.
                LineItem lineItem = new LineItem();
                Product product = new Product();
                fec(child, invoiceLine -> {
                    if (hasName(invoiceLine, "ID")) {
                        lineItem.setLineId(invoiceLine.getText());
                    } else if (hasName(invoiceLine, "Note")) {
                        lineItem.addNote(invoiceLine.getText());
                    } else if (hasName(invoiceLine, "InvoicedQuantity")) {
                        lineItem.setQuantity(toBigDec(invoiceLine));
                        // The unit comes from the unitCode attribute of InvoicedQuantity and is
                        // stored on the product, not on the line.
                        product.setUnit(invoiceLine.attributeValue("unitCode"));
                    } else if (hasName(invoiceLine, "LineExtensionAmount")) {
                        lineItem.setNetAmount(toBigDec(invoiceLine));
                    } else if (hasName(invoiceLine, "AccountingCost")) {
                        lineItem.setBuyerAccountingId(invoiceLine.getText());
                    } else if (hasName(invoiceLine, "InvoicePeriod")) {
                        fec(invoiceLine, invoicePeriod -> {
                            if (hasName(invoicePeriod, "StartDate")) {
                                lineItem.setBillingPeriodStart(toDate(invoicePeriod));
                            } else if (hasName(invoicePeriod, "EndDate")) {
                                lineItem.setBillingPeriodEnd(toDate(invoicePeriod));
                            }
                        });
                    } else if (hasName(invoiceLine, "OrderLineReference")) {
                        fec(invoiceLine, orderLineRef -> {
                            if (hasName(orderLineRef, "LineID")) {
                                lineItem.setOrderItemId(orderLineRef.getText());
                            }
                        });
                    } else if (hasName(invoiceLine, "DocumentReference")) {
                        fec(invoiceLine, documentReference -> {
                            if (hasName(documentReference, "ID")) {
                            } else if (hasName(documentReference, "DocumentTypeCode")) {
                            }
                        });
                    } else if (hasName(invoiceLine, "AllowanceCharge")) {
                        // Line-level allowances and charges read the same fields as the header
                        // ones except the tax category, and are added to the line item instead of
                        // the invoice.
                        AllowanceCharge allCh = new AllowanceCharge();
                        fec(invoiceLine, allowanceCharge -> {
                            if (hasName(allowanceCharge, "ChargeIndicator")) {
                                allCh.setIsCharge("true".equals(allowanceCharge.getText()));
                            } else if (hasName(allowanceCharge, "AllowanceChargeReasonCode")) {
                                allCh.setReasonCode(allowanceCharge.getText());
                            } else if (hasName(allowanceCharge, "AllowanceChargeReason")) {
                                allCh.setReason(allowanceCharge.getText());
                            } else if (hasName(allowanceCharge, "MultiplierFactorNumeric")) {
                                allCh.setPercent(toBigDec(allowanceCharge));
                            } else if (hasName(allowanceCharge, "Amount")) {
                                allCh.setNetAmount(toBigDec(allowanceCharge));
                            } else if (hasName(allowanceCharge, "BaseAmount")) {
                                allCh.setBasisAmount(toBigDec(allowanceCharge));
                            }
                        });
                        if (allCh.isCharge()) {
                            lineItem.addCharge(allCh.asCharge());
                        } else {
                            lineItem.addAllowance(allCh.asAllowance());
                        }
                    } else if (hasName(invoiceLine, "Item")) {
                        fec(invoiceLine, item -> {
                            if (hasName(item, "Description")) {
                                product.setDescription(item.getText());
                            } else if (hasName(item, "Name")) {
                                product.setName(item.getText());
                            } else if (hasName(item, "BuyersItemIdentification")) {
                                fec(item, buyersItemIdentification -> {
                                    if (hasName(buyersItemIdentification, "ID")) {
                                        product.setBuyerAssignedId(buyersItemIdentification.getText());
                                    }
                                });
                            } else if (hasName(item, "SellersItemIdentification")) {
                                fec(item, sellersItemIdentification -> {
                                    if (hasName(sellersItemIdentification, "ID")) {
                                        product.setSellerAssignedId(sellersItemIdentification.getText());
                                    }
                                });
                            } else if (hasName(item, "StandardItemIdentification")) {
                                fec(item, standardItemIdentification -> {
                                    if (hasName(standardItemIdentification, "ID")) {
                                    }
                                });
                            } else if (hasName(item, "OriginCountry")) {
                                fec(item, originCountry -> {
                                    if (hasName(originCountry, "IdentificationCode")) {
                                    }
                                });
                            } else if (hasName(item, "CommodityClassification")) {
                                fec(item, commodityClassification -> {
                                    if (hasName(commodityClassification, "ItemClassificationCode")) {
                                        // Each ItemClassificationCode adds its own classification
                                        // with the code text and the listID and listVersionID
                                        // attributes, so several codes give several entries.
                                        ItemClassification classification = new ItemClassification();
                                        classification.setCode(commodityClassification.getText());
                                        classification.setListId(commodityClassification.attributeValue("listID"));
                                        classification.setListVersionId(commodityClassification.attributeValue("listVersionID"));
                                        lineItem.addClassification(classification);
                                    }
                                });
                            } else if (hasName(item, "ClassifiedTaxCategory")) {
                                fec(item, classifiedTaxCategory -> {
                                    if (hasName(classifiedTaxCategory, "ID")) {
                                        product.setTaxCode(classifiedTaxCategory.getText());
                                    } else if (hasName(classifiedTaxCategory, "Percent")) {
                                        product.setTaxRate(toBigDec(classifiedTaxCategory));
                                    } else if (hasName(classifiedTaxCategory, "TaxScheme")) {
                                        fec(classifiedTaxCategory, taxScheme -> {
                                            if (hasName(taxScheme, "ID")) {
                                                // ignore
                                            }
                                        });
                                    }
                                });
                            } else if (hasName(item, "AdditionalItemProperty")) {
                                // Name and Value may come in either order, so both are held until
                                // the property element is fully read.
                                ObjectHolder<String> propKey = new ObjectHolder<>();
                                ObjectHolder<String> propValue = new ObjectHolder<>();
                                fec(item, additionalItemProperty -> {
                                    if (hasName(additionalItemProperty, "Name")) {
                                        propKey.set(additionalItemProperty.getText());
                                    } else if (hasName(additionalItemProperty, "Value")) {
                                        propValue.set(additionalItemProperty.getText());
                                    }
                                });
                                // A property is added only when both holders report being set; a
                                // Name without a Value, or the reverse, adds nothing.
                                if (propKey.isSet() && propValue.isSet()) {
                                    lineItem.addProperty(propKey.get(), propValue.get());
                                }
                            }
                        });
                    } else if (hasName(invoiceLine, "Price")) {
                        fec(invoiceLine, price -> {
                            if (hasName(price, "PriceAmount")) {
                                // PriceAmount is kept as the charge price and BaseQuantity as the
                                // basis quantity, both available to the price calculation after
                                // the walk.
                                lineItem.setChargePrice(toBigDec(price));
                            } else if (hasName(price, "BaseQuantity")) {
                                lineItem.setBasisQuantity(toBigDec(price));
                            }
                        });
                    }
                });
                lineItem.setProduct(product);
                // Runs after every child of the line has been read and the product set, so it can
                // use values from Price and LineExtensionAmount whatever order they appeared in.
                lineItem.calcAndSetPriceFromChargePriceOrNetAmount();
                invoice.addItem(lineItem);
            }
        });

        // The creditor ID is taken from the seller after the whole walk, so it reaches the payment
        // data even when PaymentMeans precedes AccountingSupplierParty; without a supplier element
        // nothing is assigned.
        Seller seller = invoice.getSeller();
        if (seller != null) {
            invoice.getPayment().assignCreditorId(seller.getCreditorId());
        }

    }

    /**
     * Copies the children of the given address element into the given Address; callers pass the
     * address element itself, not its parent. Unmatched children are skipped, and AddressLine and
     * Country are read one level deeper.
     */
    private void fillAddress(Element element, Address address) {
        fec(element, adrChild -> {
            if (hasName(adrChild, "StreetName")) {
                address.setStreet1(adrChild.getText());
            } else if (hasName(adrChild, "AdditionalStreetName")) {
                address.setStreet2(adrChild.getText());
            } else if (hasName(adrChild, "CityName")) {
                address.setCity(adrChild.getText());
            } else if (hasName(adrChild, "PostalZone")) {
                address.setZip(adrChild.getText());
            } else if (hasName(adrChild, "CountrySubentity")) {
                address.setRegion(adrChild.getText());
            } else if (hasName(adrChild, "AddressLine")) {
                fec(adrChild, addressLine -> {
                    if (hasName(addressLine, "Line")) {
                        // Each Line calls setAdditionalLine, so with several AddressLine elements
                        // the last one read is set last.
                        address.setAdditionalLine(addressLine.getText());
                    }
                });
            } else if (hasName(adrChild, "Country")) {
                fec(adrChild, country -> {
                    if (hasName(country, "IdentificationCode")) {
                        // The country is taken from IdentificationCode inside Country, not from
                        // the Country element's own text.
                        address.setCountry(country.getText());
                    }
                });
            }
        });
    }

    /**
     * Fills a Seller or Buyer from the Party child of the given supplier or customer element;
     * other children of that element are skipped. Identifiers, names, tax IDs, legal data, address
     * and contact are routed to the matching TradeParty setters.
     */
    private void fillTradeParty(Element element, TradeParty tradeParty) {
        fec(element, partyOrDelivery -> {
            if (hasName(partyOrDelivery, "Party")) {
                fec(partyOrDelivery, party -> {
                    if (hasName(party, "EndpointID")) {
                        // The endpoint text and its schemeID attribute are passed together as the
                        // electronic address.
                        String idScheme = party.attributeValue("schemeID");
                        tradeParty.setElectronicAddress(party.getText(), idScheme);
                    } else if (hasName(party, "PartyIdentification")) {
                        fec(party, partyIdentification -> {
                            if (hasName(partyIdentification, "ID")) {
                                String schemeID = partyIdentification.attributeValue("schemeID");
                                // An identification with scheme SEPA becomes the creditor ID,
                                // which importInvoice later copies into the payment data for the
                                // seller; any other scheme, including none, sets the party ID and
                                // its scheme instead.
                                if ("SEPA".equals(schemeID)) {
                                    tradeParty.setCreditorId(partyIdentification.getText());
                                } else {
                                    tradeParty.setId(partyIdentification.getText());
                                    tradeParty.setIdScheme(schemeID);
                                }
                            }
                        });
                    } else if (hasName(party, "PartyName")) {
                        fec(party, partyName -> {
                            if (hasName(partyName, "Name")) {
                                tradeParty.setTradeName(partyName.getText());
                            }
                        });
                    } else if (hasName(party, "PostalAddress")) {
                        Address address = new Address();
                        fillAddress(party, address);
                        tradeParty.setAddress(address);
                    } else if (hasName(party, "PartyTaxScheme")) {
                        // CompanyID and TaxScheme ID may appear in either order, so both are held
                        // and the choice between VAT ID and tax ID is made after the
                        // PartyTaxScheme element is read.
                        ObjectHolder<String> companyId = new ObjectHolder<>();
                        ObjectHolder<String> taxIdScheme = new ObjectHolder<>();
                        fec(party, partyTaxScheme -> {
                            if (hasName(partyTaxScheme, "CompanyID")) {
                                companyId.set(partyTaxScheme.getText());
                            } else if (hasName(partyTaxScheme, "TaxScheme")) {
                                fec(partyTaxScheme, taxScheme -> {
                                    if (hasName(taxScheme, "ID")) {
                                        taxIdScheme.set(taxScheme.getText());
                                    }
                                });
                            }
                        });
                        // Only the exact scheme ID VAT makes the company ID a VAT ID; for example
                        // CompanyID X with TaxScheme ID VAT calls setVatId with X, while the same
                        // CompanyID with any other or missing scheme calls setTaxId.
                        if ("VAT".equals(taxIdScheme.get())) {
                            tradeParty.setVatId(companyId.get());
                        } else {
                            tradeParty.setTaxId(companyId.get());
                        }
                    } else if (hasName(party, "PartyLegalEntity")) {
                        fec(party, partyLegalEntity -> {
                            if (hasName(partyLegalEntity, "RegistrationName")) {
                                tradeParty.setName(partyLegalEntity.getText());
                            } else if (hasName(partyLegalEntity, "CompanyID")) {
                                // The legal entity's CompanyID goes to the trade ID, with its
                                // schemeID attribute as the trade ID scheme, separate from the
                                // tax-scheme CompanyID handled above.
                                tradeParty.setTradeId(partyLegalEntity.getText());
                                tradeParty.setTradeIdScheme(partyLegalEntity.attributeValue("schemeID"));
                            } else if (hasName(partyLegalEntity, "CompanyLegalForm")) {
                                tradeParty.setLegalInfo(partyLegalEntity.getText());
                            }
                        });
                    } else if (hasName(party, "Contact")) {
                        // A Contact is created for each Contact element and set on the party after
                        // its name, phone and email are read.
                        Contact contact = new Contact();
                        fec(party, contactElement -> {
                            if (hasName(contactElement, "Name")) {
                                contact.setName(contactElement.getText());
                            } else if (hasName(contactElement, "Telephone")) {
                                contact.setPhone(contactElement.getText());
                            } else if (hasName(contactElement, "ElectronicMail")) {
                                contact.setEmail(contactElement.getText());
                            }
                        });
                        tradeParty.setContact(contact);
                    }
                });
            }
        });
    }

}
