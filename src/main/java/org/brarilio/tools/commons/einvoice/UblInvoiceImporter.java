/*
 * Reads a UBL document whose root is an Invoice or a CreditNote in its matching namespace and
 * copies its values into the inherited invoice model. importInvoice first checks the root with
 * isUblInvoice, then walks the root's children with fec and branches on each element name, nesting
 * further fec calls for deeper structures. Party and address blocks are handed to fillTradeParty
 * and fillAddress, which write into objects the caller creates and then attaches. Some values
 * depend on sibling order or on the credit-note flag. The seller's creditor ID is copied to the
 * payment, and invoice.complete() runs, only after the whole tree has been walked.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarilio.tools.commons.misc.ObjectHolder;

/**
 * Adds only the UBL element mapping; fec, hasName, toDate, toBigDec and the invoice being filled
 * come from XmlInvoiceImporter.
 */
public class UblInvoiceImporter extends XmlInvoiceImporter {

    /**
     * Namespace that an Invoice root must carry for isUblInvoice to accept the document.
     */
    public static String UBL_NS = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2";
    /**
     * Namespace that a CreditNote root must carry; an Invoice root in this namespace is rejected,
     * and so is the reverse.
     */
    public static String UBL_CREDIT_NOTE_NS = "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2";

    /**
     * Checks the root's local name and namespace as a pair and never looks below the root, so a
     * matching root with any content passes.
     */
    public static boolean isUblInvoice(Document doc) {
        Element root = doc.getRootElement();
        // A document without a root element is reported as not UBL, so no exception is thrown
        // here.
        if (root == null || root.getName() == null) {
            return false;
        }
        if (root.getName().equals("Invoice")) {
            return UBL_NS.equals(root.getNamespaceURI());
        }
        if (root.getName().equals("CreditNote")) {
            return UBL_CREDIT_NOTE_NS.equals(root.getNamespaceURI());
        }
        return false;
    }

    /**
     * Fills the invoice in a single pass over the root's children. A branch that builds a new
     * object (a reference, party, delivery block, payment method, allowance or line) attaches it
     * after its inner fec finishes, so each occurrence of that element adds or replaces one
     * complete object. Plain values use setters, so a repeated element keeps its last value, while
     * notes, references, allowances, charges and lines accumulate.
     */
    @Override
    public void importInvoice(Document doc) {
        // Rejects the document before any field is written, so a rejected document leaves the
        // invoice untouched by this call.
        if (!isUblInvoice(doc)) {
            throw new RuntimeException("Not an UBL invoice: " + UBL_NS);
        }
        Element root = doc.getRootElement();
        // The root name was validated above, so this flag is true only for a CreditNote root; it
        // is read later only to route type code 50 references.
        boolean creditNote = root.getName().equals("CreditNote");
        // Only direct children of the root are matched here, so an ID inside a nested block never
        // reaches the top-level ID branch that sets the invoice number.
        fec(root, entry -> {
            if (hasName(entry, "CustomizationID")) {
                invoice.setSpecificationId(entry.getText());
            } else if (hasName(entry, "ProfileID")) {
                invoice.setBusinessProcessType(entry.getText());
            } else if (hasName(entry, "ID")) {
                invoice.setNumber(entry.getText());
            } else if (hasName(entry, "IssueDate")) {
                // toDate receives the element itself, so any date format handling stays in the
                // base class.
                invoice.setIssueDate(toDate(entry));
            } else if (hasName(entry, "DueDate")) {
                invoice.setDueDate(toDate(entry));
            } else if (hasName(entry, "InvoiceTypeCode") || hasName(entry, "CreditNoteTypeCode")) {
                invoice.setTypeCode(entry.getText());
            } else if (hasName(entry, "Note")) {
                invoice.addNote(entry.getText());
            } else if (hasName(entry, "DocumentCurrencyCode")) {
                invoice.setCurrencyCode(entry.getText());
            } else if (hasName(entry, "AccountingCost")) {
                // Each AccountingCost creates its own account entry holding only the element text
                // as its ID.
                AccountingAccount accountingAccount = new AccountingAccount();
                accountingAccount.setId(entry.getText());
                invoice.addBuyerAccountingAccount(accountingAccount);
            } else if (hasName(entry, "BuyerReference")) {
                invoice.setBuyerReference(entry.getText());
            } else if (hasName(entry, "InvoicePeriod")) {
                // If a period has only one of its two dates, the other billing period date is not
                // set here.
                fec(entry, detail -> {
                    if (hasName(detail, "StartDate")) {
                        invoice.setBillingPeriodStartDate(toDate(detail));
                    } else if (hasName(detail, "EndDate")) {
                        invoice.setBillingPeriodEndDate(toDate(detail));
                    }
                });
            } else if (hasName(entry, "OrderReference")) {
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        invoice.setBuyerOrderReference(detail.getText());
                    } else if (hasName(detail, "SalesOrderID")) {
                        invoice.setSellerOrderReference(detail.getText());
                    }
                });
            } else if (hasName(entry, "BillingReference")) {
                fec(entry, detail -> {
                    // Only InvoiceDocumentReference children are read; each one becomes a separate
                    // invoice reference, so one BillingReference block can add several.
                    if (hasName(detail, "InvoiceDocumentReference")) {
                        DocumentReference invoiceReference = new DocumentReference();
                        fec(detail, part -> {
                           if (hasName(part, "ID")) {
                               invoiceReference.setId(part.getText());
                           } else if (hasName(part, "IssueDate")) {
                               invoiceReference.setIssueDate(toDate(part));
                           }
                        });
                        // The reference is added even when it has neither an ID nor an issue date.
                        invoice.addInvoiceReference(invoiceReference);
                    }
                });
            } else if (hasName(entry, "DespatchDocumentReference")) {
                DocumentReference docRef = new DocumentReference();
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        docRef.setId(detail.getText());
                    }
                });
                // A repeated DespatchDocumentReference replaces the previous one because this is a
                // setter.
                invoice.setDespatchAdviceReference(docRef);
            } else if (hasName(entry, "ReceiptDocumentReference")) {
                DocumentReference docRef = new DocumentReference();
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        docRef.setId(detail.getText());
                    }
                });
                invoice.setReceivingAdviceReference(docRef);
            } else if (hasName(entry, "OriginatorDocumentReference")) {
                DocumentReference additionalReference = new DocumentReference();
                // The type code is fixed at 50 whatever the element contains, so these entries
                // match the 50-coded tender references built from AdditionalDocumentReference.
                additionalReference.setTypeCode("50");
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        additionalReference.setId(detail.getText());
                    }
                });
                invoice.addTenderReference(additionalReference);
            } else if (hasName(entry, "ContractDocumentReference")) {
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        invoice.setContractReference(detail.getText());
                    }
                });
            } else if (hasName(entry, "ProjectReference")) {
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        invoice.setProjectReference(detail.getText());
                    }
                });
            } else if (hasName(entry, "AdditionalDocumentReference")) {
                // The holder lets the lambdas below record the type code, because a local variable
                // captured by a lambda cannot be reassigned.
                ObjectHolder<String> typeCode = new ObjectHolder<>();
                DocumentReference docRef = new DocumentReference();
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        // The scheme is read from the same ID element; it stays null when the
                        // attribute is absent.
                        docRef.setIdScheme(detail.attributeValue("schemeID"));
                        docRef.setId(detail.getText());
                    } else if (hasName(detail, "DocumentTypeCode")) {
                        // A type code that comes after an Attachment overwrites the 916 default
                        // set there, so the last value read in sibling order decides the routing
                        // below.
                        typeCode.set(detail.getText());
                    } else if (hasName(detail, "Attachment")) {
                        // An attachment without a preceding type code is treated as type 916
                        if (typeCode.get() == null) {
                            typeCode.set("916");
                        }
                        fec(detail, part -> {
                            if (hasName(part, "EmbeddedDocumentBinaryObject")) {
                                BinaryObject binObj = new BinaryObject();
                                binObj.setContentType(part.attributeValue("mimeCode"));
                                binObj.setFilename(part.attributeValue("filename"));
                                // Whitespace is removed before decoding because the basic decoder
                                // returned by Base64.getDecoder() rejects line breaks, which
                                // wrapped base64 text usually contains.
                                binObj.setData(Base64.getDecoder().decode(part.getText().replaceAll("\\s+", "")));
                                docRef.setBinaryObject(binObj);
                            } else if (hasName(part, "ExternalReference")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "URI")) {
                                        docRef.setUri(piece.getText());
                                    }
                                });
                            }
                        });
                    } else if (hasName(detail, "DocumentDescription")) {
                        docRef.setDescription(detail.getText());
                    }
                });
                // Assign correct secondary field type
                if ("916".equals(typeCode.get())) {
                    invoice.addAttachment(docRef);
                } else if ("50".equals(typeCode.get()) && creditNote) {
                    // Project reference in case of credit note
                    invoice.setProjectReference(docRef.getId());
                } else if ("50".equals(typeCode.get())) {
                    // Tender reference in case of normal invoice
                    invoice.addTenderReference(docRef);
                } else if ("130".equals(typeCode.get())) {
                    // Code 130 adds the reference as an invoiced object reference; any other code,
                    // including none when there is no Attachment, falls through to the tender
                    // list.
                    invoice.addObjectReference(docRef);
                } else {
                    // Other document reference: Put into tender field
                    invoice.addTenderReference(docRef);
                }
            } else if (hasName(entry, "AccountingSupplierParty")) {
                Seller seller = new Seller();
                // Seller and Buyer are both filled by the same party parser, so they share all
                // mapping rules; each occurrence replaces the party set before.
                fillTradeParty(entry, seller);
                invoice.setSeller(seller);
            } else if (hasName(entry, "AccountingCustomerParty")) {
                Buyer buyer = new Buyer();
                fillTradeParty(entry, buyer);
                invoice.setBuyer(buyer);
            } else if (hasName(entry, "Delivery")) {
                // One delivery object collects the date, location and recipient and is always set,
                // even when the block is empty.
                DeliveryDetails delivery = new DeliveryDetails();
                fec(entry, detail -> {
                    if (hasName(detail, "ActualDeliveryDate")) {
                        delivery.setDate(toDate(detail));
                    } else if (hasName(detail, "DeliveryLocation")) {
                        fec(detail, part -> {
                            if (hasName(part, "ID")) {
                                String schemeID = part.attributeValue("schemeID");
                                // A location ID with no scheme, or a blank one, becomes the plain
                                // location ID; with a scheme it is added as a global ID whose type
                                // code is that scheme.
                                if (schemeID == null || schemeID.isBlank()) {
                                    delivery.setLocationId(part.getText());
                                } else {
                                    GlobalId gid = new GlobalId();
                                    gid.setId(part.getText());
                                    gid.setTypeCode(schemeID);
                                    delivery.addLocationGlobalId(gid);
                                }
                            } else if (hasName(part, "Address")) {
                                Address address = new Address();
                                fillAddress(part, address);
                                delivery.setAddress(address);
                            }
                        });
                    } else if (hasName(detail, "DeliveryParty")) {
                        fec(detail, part -> {
                            if (hasName(part, "PartyName")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "Name")) {
                                        delivery.setRecipientName(piece.getText());
                                    }
                                });
                            }
                        });
                    }
                });
                // A second Delivery block replaces the first.
                invoice.setDeliveryDetails(delivery);
            } else if (hasName(entry, "PaymentMeans")) {
                PaymentMethod paymentMethod = new PaymentMethod();
                fec(entry, detail -> {
                    if (hasName(detail, "PaymentMeansCode")) {
                        // The name attribute of the means code is kept as free-text information
                        // next to the code.
                        paymentMethod.setTypeCode(detail.getText());
                        paymentMethod.setInformation(detail.attributeValue("name"));
                    } else if (hasName(detail, "PaymentDueDate")) {
                        // The payment due date is only a fallback. Example: if IssueDate and
                        // DueDate are read first, DueDate wins; if PaymentMeans comes before
                        // DueDate, the later DueDate still overwrites it through its own setter.
                        if (invoice.getDueDate() == null) {
                            invoice.setDueDate(toDate(detail));
                        }
                    } else if (hasName(detail, "PaymentID")) {
                        // The payment reference lives on the shared payment object, so the last
                        // PaymentMeans holding a PaymentID sets it.
                        invoice.getPayment().setReference(detail.getText());
                    } else if (hasName(detail, "CardAccount")) {
                        fec(detail, part -> {
                            if (hasName(part, "PrimaryAccountNumberID")) {
                                paymentMethod.setCardNumber(part.getText());
                            } else if (hasName(part, "NetworkID")) {
                                paymentMethod.setCardNetwork(part.getText());
                            } else if (hasName(part, "HolderName")) {
                                paymentMethod.setCardHolderName(part.getText());
                            }
                        });
                    } else if (hasName(detail, "PayeeFinancialAccount")) {
                        fec(detail, part -> {
                            if (hasName(part, "ID")) {
                                // The payee account ID first goes into the BAN field; the step
                                // after this block may move it.
                                paymentMethod.setBan(part.getText());
                            } else if (hasName(part, "Name")) {
                                paymentMethod.setAccountName(part.getText());
                            } else if (hasName(part, "FinancialInstitutionBranch")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        paymentMethod.setBic(piece.getText());
                                    }
                                });
                            }
                        });
                    } else if (hasName(detail, "PaymentMandate")) {
                        fec(detail, part -> {
                            if (hasName(part, "ID")) {
                                paymentMethod.setDirectDebitMandate(part.getText());
                            } else if (hasName(part, "PayerFinancialAccount")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        // Payer's account for direct debits; moved to the IBAN field below
                                        // for type codes 58 and 59
                                        paymentMethod.setBan(piece.getText());
                                    }
                                });
                            }
                        });
                    }
                });
                // For type codes 58 and 59 the account identifier is an IBAN
                if ("58".equals(paymentMethod.getTypeCode()) || "59".equals(paymentMethod.getTypeCode())) {
                    // Example: means code 58 with a payee account ID leaves that ID in the IBAN
                    // field and the BAN empty; for code 30 the ID stays in the BAN field. A payer
                    // mandate account read after the payee account overwrites the same BAN value
                    // first.
                    paymentMethod.setIban(paymentMethod.getBan());
                    paymentMethod.setBan(null);
                }
                // Every PaymentMeans block adds its own method, so several blocks produce several
                // payment methods.
                invoice.getPayment().addPaymentMethod(paymentMethod);
            } else if (hasName(entry, "PaymentTerms")) {
                fec(entry, detail -> {
                    if (hasName(detail, "Note")) {
                        // Only the Note text is used; the last Note found replaces earlier terms.
                        invoice.getPayment().setTerms(detail.getText());
                    }
                });
            } else if (hasName(entry, "AllowanceCharge")) {
                AllowanceCharge allCh = new AllowanceCharge();
                fec(entry, detail -> {
                    if (hasName(detail, "ChargeIndicator")) {
                        // Only the exact text true marks a charge; any other text, for example 1
                        // or TRUE, sets it to false and the entry is filed as an allowance.
                        allCh.setIsCharge("true".equals(detail.getText()));
                    } else if (hasName(detail, "AllowanceChargeReasonCode")) {
                        allCh.setReasonCode(detail.getText());
                    } else if (hasName(detail, "AllowanceChargeReason")) {
                        allCh.setReason(detail.getText());
                    } else if (hasName(detail, "MultiplierFactorNumeric")) {
                        allCh.setPercent(toBigDec(detail));
                    } else if (hasName(detail, "Amount")) {
                        allCh.setNetAmount(toBigDec(detail));
                    } else if (hasName(detail, "BaseAmount")) {
                        allCh.setBasisAmount(toBigDec(detail));
                    } else if (hasName(detail, "TaxCategory")) {
                        fec(detail, part -> {
                            if (hasName(part, "ID")) {
                                allCh.setTaxCode(part.getText());
                            } else if (hasName(part, "Percent")) {
                                allCh.setTaxRate(toBigDec(part));
                            } else if (hasName(part, "TaxScheme")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        // Fixed tax scheme identifier "VAT", no mapping to a data type field required
                                    }
                                });
                            }
                        });
                    }
                });
                // The same parsed object is turned into either a charge or an allowance on the
                // document level, never both.
                if (allCh.isCharge()) {
                    invoice.addCharge(allCh.asCharge());
                } else {
                    invoice.addAllowance(allCh.asAllowance());
                }
            } else if (hasName(entry, "TaxTotal")) {
                fec(entry, detail -> {
                    if (hasName(detail, "TaxAmount")) {
                        // The total tax amount is taken as given and is not summed from the
                        // subtotals.
                        invoice.getTotals().setTaxAmount(toBigDec(detail));
                    } else if (hasName(detail, "TaxSubtotal")) {
                        // Each TaxSubtotal produces one tax item that is put into the tax
                        // breakdown once its category and amounts have been read.
                        TaxItem taxItem = new TaxItem();
                        fec(detail, part -> {
                            if (hasName(part, "TaxableAmount")) {
                                taxItem.setNetAmount(toBigDec(part));
                            } else if (hasName(part, "TaxAmount")) {
                                taxItem.setTaxAmount(toBigDec(part));
                            } else if (hasName(part, "TaxCategory")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        taxItem.setTaxCode(piece.getText());
                                    } else if (hasName(piece, "Percent")) {
                                        taxItem.setTaxRate(toBigDec(piece));
                                    } else if (hasName(piece, "TaxExemptionReasonCode")) {
                                        taxItem.setExemptionReasonCode((piece.getText()));
                                    } else if (hasName(piece, "TaxExemptionReason")) {
                                        taxItem.setExemptionReason((piece.getText()));
                                    } else if (hasName(piece, "TaxScheme")) {
                                        fec(piece, fragment -> {
                                            if (hasName(fragment, "ID")) {
                                                // Fixed tax scheme identifier "VAT", no mapping to a data type field required
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // put is used rather than add, so how items with the same category are
                        // kept is decided by the breakdown class.
                        invoice.getTaxBreakdown().put(taxItem);
                    }
                });
            } else if (hasName(entry, "LegalMonetaryTotal")) {
                fec(entry, detail -> {
                    if (hasName(detail, "LineExtensionAmount")) {
                        // Each monetary total is copied as stated in the document; none is derived
                        // from the lines here.
                        invoice.getTotals().setItemsNetAmount(toBigDec(detail));
                    } else if (hasName(detail, "AllowanceTotalAmount")) {
                        invoice.getTotals().setAllowancesNetAmount(toBigDec(detail));
                    } else if (hasName(detail, "ChargeTotalAmount")) {
                        invoice.getTotals().setChargesNetAmount(toBigDec(detail));
                    } else if (hasName(detail, "TaxExclusiveAmount")) {
                        invoice.getTotals().setNetAmount(toBigDec(detail));
                    } else if (hasName(detail, "TaxInclusiveAmount")) {
                        invoice.getTotals().setGrossAmount(toBigDec(detail));
                    } else if (hasName(detail, "PrepaidAmount")) {
                        invoice.getTotals().setPrepaidAmount(toBigDec(detail));
                    } else if (hasName(detail, "PayableRoundingAmount")) {
                        invoice.getTotals().setRoundingAmount(toBigDec(detail));
                    } else if (hasName(detail, "PayableAmount")) {
                        invoice.getTotals().setDueAmount(toBigDec(detail));
                    }
                });
            } else if (hasName(entry, "InvoiceLine") || hasName(entry, "CreditNoteLine")) {
                // A fresh line and product are created per line element, so values never leak from
                // one line into the next.
                LineItem lineItem = new LineItem();
                Product product = new Product();
                fec(entry, detail -> {
                    if (hasName(detail, "ID")) {
                        lineItem.setLineId(detail.getText());
                    } else if (hasName(detail, "Note")) {
                        lineItem.addNote(detail.getText());
                    } else if (hasName(detail, "InvoicedQuantity") || hasName(detail, "CreditedQuantity")) {
                        // The quantity's unitCode attribute is stored on the product, not on the
                        // line.
                        lineItem.setQuantity(toBigDec(detail));
                        product.setUnit(detail.attributeValue("unitCode"));
                    } else if (hasName(detail, "LineExtensionAmount")) {
                        lineItem.setNetAmount(toBigDec(detail));
                    } else if (hasName(detail, "AccountingCost")) {
                        lineItem.setAccountingCost(detail.getText());
                    } else if (hasName(detail, "InvoicePeriod")) {
                        fec(detail, part -> {
                            if (hasName(part, "StartDate")) {
                                lineItem.setBillingPeriodStart(toDate(part));
                            } else if (hasName(part, "EndDate")) {
                                lineItem.setBillingPeriodEnd(toDate(part));
                            }
                        });
                    } else if (hasName(detail, "OrderLineReference")) {
                        fec(detail, part -> {
                            if (hasName(part, "LineID")) {
                                lineItem.setOrderItemId(part.getText());
                            }
                        });
                    } else if (hasName(detail, "DocumentReference")) {
                        // Every DocumentReference inside a line adds one object reference that
                        // keeps its own type code.
                        DocumentReference docRef = new DocumentReference();
                        fec(detail, part -> {
                            if (hasName(part, "ID")) {
                                docRef.setId(part.getText());
                            } else if (hasName(part, "DocumentTypeCode")) {
                                docRef.setTypeCode(part.getText());
                            }
                        });
                        lineItem.addObjectReference(docRef);
                    } else if (hasName(detail, "AllowanceCharge")) {
                        // Line-level allowances and charges use the same true-only indicator rule
                        // as the document level but read no tax category.
                        AllowanceCharge allCh = new AllowanceCharge();
                        fec(detail, part -> {
                            if (hasName(part, "ChargeIndicator")) {
                                allCh.setIsCharge("true".equals(part.getText()));
                            } else if (hasName(part, "AllowanceChargeReasonCode")) {
                                allCh.setReasonCode(part.getText());
                            } else if (hasName(part, "AllowanceChargeReason")) {
                                allCh.setReason(part.getText());
                            } else if (hasName(part, "MultiplierFactorNumeric")) {
                                allCh.setPercent(toBigDec(part));
                            } else if (hasName(part, "Amount")) {
                                allCh.setNetAmount(toBigDec(part));
                            } else if (hasName(part, "BaseAmount")) {
                                allCh.setBasisAmount(toBigDec(part));
                            }
                        });
                        // The result is attached to this line only, not to the document-level
                        // lists.
                        if (allCh.isCharge()) {
                            lineItem.addCharge(allCh.asCharge());
                        } else {
                            lineItem.addAllowance(allCh.asAllowance());
                        }
                    } else if (hasName(detail, "Item")) {
                        fec(detail, part -> {
                            if (hasName(part, "Description")) {
                                product.setDescription(part.getText());
                            } else if (hasName(part, "Name")) {
                                product.setName(part.getText());
                            } else if (hasName(part, "BuyersItemIdentification")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        product.setBuyerAssignedId(piece.getText());
                                    }
                                });
                            } else if (hasName(part, "SellersItemIdentification")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        product.setSellerAssignedId(piece.getText());
                                    }
                                });
                            } else if (hasName(part, "StandardItemIdentification")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        GlobalId gid = new GlobalId();
                                        gid.setId(piece.getText());
                                        gid.setTypeCode(piece.attributeValue("schemeID"));
                                        // A later StandardItemIdentification ID replaces the
                                        // global ID set before, so only one is kept.
                                        product.setGlobalId(gid);
                                    }
                                });
                            } else if (hasName(part, "OriginCountry")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "IdentificationCode")) {
                                        product.setOriginCountry(piece.getText());
                                    }
                                });
                            } else if (hasName(part, "CommodityClassification")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ItemClassificationCode")) {
                                        ItemClassification classification = new ItemClassification();
                                        classification.setCode(piece.getText());
                                        classification.setListId(piece.attributeValue("listID"));
                                        classification.setListVersionId(piece.attributeValue("listVersionID"));
                                        // Classifications are added to the line item, not to the
                                        // product, and accumulate one per ItemClassificationCode.
                                        lineItem.addClassification(classification);
                                    }
                                });
                            } else if (hasName(part, "ClassifiedTaxCategory")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        product.setTaxCode(piece.getText());
                                    } else if (hasName(piece, "Percent")) {
                                        product.setTaxRate(toBigDec(piece));
                                    } else if (hasName(piece, "TaxScheme")) {
                                        fec(piece, fragment -> {
                                            if (hasName(fragment, "ID")) {
                                                // Fixed tax scheme identifier "VAT", no mapping to a data type field required
                                            }
                                        });
                                    }
                                });
                            } else if (hasName(part, "AdditionalItemProperty")) {
                                // Holders let the name and value found by the inner lambda be
                                // paired after the loop.
                                ObjectHolder<String> propKey = new ObjectHolder<>();
                                ObjectHolder<String> propValue = new ObjectHolder<>();
                                fec(part, piece -> {
                                    if (hasName(piece, "Name")) {
                                        propKey.set(piece.getText());
                                    } else if (hasName(piece, "Value")) {
                                        propValue.set(piece.getText());
                                    }
                                });
                                // A property is added when either part was found, so the key or
                                // the value can be null; a property with neither is skipped.
                                if (propKey.isSet() || propValue.isSet()) {
                                    lineItem.addAttribute(propKey.get(), propValue.get());
                                }
                            }
                        });
                    } else if (hasName(detail, "Price")) {
                        fec(detail, part -> {
                            if (hasName(part, "PriceAmount")) {
                                // The price and its base quantity are stored as given, without
                                // dividing one by the other.
                                lineItem.setPrice(toBigDec(part));
                            } else if (hasName(part, "BaseQuantity")) {
                                lineItem.setBasisQuantity(toBigDec(part));
                            }
                        });
                    }
                });
                // The product is attached only after all children have been read, so a unit from
                // the quantity and data from Item combine whatever their order.
                lineItem.setProduct(product);
                invoice.addItem(lineItem);
            }
        });

        // This runs after the traversal so it works whether the supplier party appears before or
        // after PaymentMeans.
        Seller seller = invoice.getSeller();
        if (seller != null) {
            // The creditor ID comes from a party identification with scheme SEPA; when there is
            // none, the getter's value is passed on as it is.
            invoice.getPayment().assignCreditorId(seller.getCreditorId());
        }
        // Runs last so that completion sees every value collected above.
        invoice.complete();
    }

    /**
     * Writes into an address object that the caller creates and then attaches, so an empty element
     * still yields an attached, empty address.
     */
    private void fillAddress(Element element, Address address) {
        fec(element, entry -> {
            if (hasName(entry, "StreetName")) {
                address.setStreet1(entry.getText());
            } else if (hasName(entry, "AdditionalStreetName")) {
                address.setStreet2(entry.getText());
            } else if (hasName(entry, "CityName")) {
                address.setCity(entry.getText());
            } else if (hasName(entry, "PostalZone")) {
                address.setZip(entry.getText());
            } else if (hasName(entry, "CountrySubentity")) {
                address.setRegion(entry.getText());
            } else if (hasName(entry, "AddressLine")) {
                fec(entry, detail -> {
                    if (hasName(detail, "Line")) {
                        // Each Line replaces the previous one, so only the last AddressLine line
                        // is kept.
                        address.setAdditionalLine(detail.getText());
                    }
                });
            } else if (hasName(entry, "Country")) {
                fec(entry, detail -> {
                    if (hasName(detail, "IdentificationCode")) {
                        address.setCountry(detail.getText());
                    }
                });
            }
        });
    }

    /**
     * Reads only Party children of the given element and writes everything into the passed party,
     * so the same code fills both Seller and Buyer.
     */
    private void fillTradeParty(Element element, TradeParty tradeParty) {
        fec(element, entry -> {
            if (hasName(entry, "Party")) {
                fec(entry, detail -> {
                    if (hasName(detail, "EndpointID")) {
                        String idScheme = detail.attributeValue("schemeID");
                        // The endpoint text and its scheme are stored together; the scheme is null
                        // when the attribute is absent.
                        tradeParty.setElectronicAddress(detail.getText(), idScheme);
                    } else if (hasName(detail, "PartyIdentification")) {
                        fec(detail, part -> {
                            if (hasName(part, "ID")) {
                                String schemeID = part.attributeValue("schemeID");
                                // A missing or blank scheme gives the plain party ID, scheme SEPA
                                // gives the creditor ID used later for payment, and any other
                                // scheme adds a global ID typed with that scheme.
                                if (schemeID == null || schemeID.isBlank()) {
                                    tradeParty.setId(part.getText());
                                } else if ("SEPA".equals(schemeID)) {
                                    tradeParty.setCreditorId(part.getText());
                                } else {
                                    GlobalId gid = new GlobalId();
                                    gid.setId(part.getText());
                                    gid.setTypeCode(schemeID);
                                    tradeParty.addGlobalId(gid);
                                }
                            }
                        });
                    } else if (hasName(detail, "PartyName")) {
                        fec(detail, part -> {
                            if (hasName(part, "Name")) {
                                tradeParty.setTradeName(part.getText());
                            }
                        });
                    } else if (hasName(detail, "PostalAddress")) {
                        Address address = new Address();
                        fillAddress(detail, address);
                        tradeParty.setAddress(address);
                    } else if (hasName(detail, "PartyTaxScheme")) {
                        // The company ID is a VAT ID if the tax scheme is "VAT", otherwise a tax number
                        ObjectHolder<String> companyId = new ObjectHolder<>();
                        // The scheme is read in its own holder because the company ID and the tax
                        // scheme are siblings that can appear in any order.
                        ObjectHolder<String> taxIdScheme = new ObjectHolder<>();
                        fec(detail, part -> {
                            if (hasName(part, "CompanyID")) {
                                companyId.set(part.getText());
                            } else if (hasName(part, "TaxScheme")) {
                                fec(part, piece -> {
                                    if (hasName(piece, "ID")) {
                                        taxIdScheme.set(piece.getText());
                                    }
                                });
                            }
                        });
                        // Example: CompanyID with TaxScheme ID VAT becomes the VAT ID; with any
                        // other scheme, or with no TaxScheme, it becomes the tax ID, and if
                        // CompanyID is missing a null value is stored.
                        if ("VAT".equals(taxIdScheme.get())) {
                            tradeParty.setVatId(companyId.get());
                        } else {
                            tradeParty.setTaxId(companyId.get());
                        }
                    } else if (hasName(detail, "PartyLegalEntity")) {
                        fec(detail, part -> {
                            if (hasName(part, "RegistrationName")) {
                                tradeParty.setName(part.getText());
                            } else if (hasName(part, "CompanyID")) {
                                // The legal-entity CompanyID goes to the trade ID together with
                                // its scheme, separate from the tax-scheme CompanyID handled
                                // above.
                                tradeParty.setTradeId(part.getText());
                                tradeParty.setTradeIdTypeCode(part.attributeValue("schemeID"));
                            } else if (hasName(part, "CompanyLegalForm")) {
                                tradeParty.setLegalInfo(part.getText());
                            }
                        });
                    } else if (hasName(detail, "Contact")) {
                        // One contact is built per Contact element; its name, phone and email are
                        // read from that element only.
                        Contact contact = new Contact();
                        fec(detail, part -> {
                            if (hasName(part, "Name")) {
                                contact.setName(part.getText());
                            } else if (hasName(part, "Telephone")) {
                                contact.setPhone(part.getText());
                            } else if (hasName(part, "ElectronicMail")) {
                                contact.setEmail(part.getText());
                            }
                        });
                        // The contact is attached even when none of its three fields was found,
                        // replacing any earlier contact.
                        tradeParty.setContact(contact);
                    }
                });
            }
        });
    }

}
