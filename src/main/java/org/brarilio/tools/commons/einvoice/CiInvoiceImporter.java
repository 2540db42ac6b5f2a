/*
 * Maps a dom4j document in the Cross Industry Invoice namespace onto the invoice model inherited
 * from XmlInvoiceImporter. importInvoice first checks the root with isCiiInvoice. It then walks
 * the tree from the top down with nested fec callbacks, choosing a branch by element name through
 * hasName, building notes, line items, parties, tax items, allowances, charges and references and
 * attaching them to invoice. It ends with invoice.complete(). fillTradeParty and fillAddress are
 * shared by the seller, buyer and ship-to branches, and extractDateTime with parseDateTime turns
 * date elements into Date values. Element names that match no branch are skipped without error.
 */
package org.brarilio.tools.commons.einvoice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarilio.tools.commons.misc.ObjectHolder;

/**
 * Reads only the CII layout; the element-to-field mapping is hard-coded in the if/else chains, so
 * supporting a new element means adding a branch at the right nesting level.
 */
public class CiInvoiceImporter extends XmlInvoiceImporter {
	
	/**
	 * Public, static and not final, so other code could reassign it; both the root check and the
	 * error message in importInvoice read it at call time.
	 */
	public static String CII_NS = "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100";
	
	/**
	 * Returns true only when the root exists, its local name is exactly CrossIndustryInvoice and
	 * its namespace URI equals CII_NS. A root with the right name in another namespace, or in no
	 * namespace, is rejected.
	 */
	public static boolean isCiiInvoice(Document doc) {
		Element root = doc.getRootElement();
		if (root == null || root.getName() == null) return false;
		if (!root.getName().equals("CrossIndustryInvoice")) return false;
		if (!CII_NS.equals(root.getNamespaceURI())) return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.brarilio.tools.commons.einvoice.XmlInvoiceImporter#importInvoice(org.dom4j
	 * .Document)
	 */
	@Override
	public void importInvoice(Document doc) {
		// The message carries the expected namespace, not the one found in the document, and
		// nothing has been written to invoice yet when this throws.
		if (!isCiiInvoice(doc)) throw new RuntimeException("Not an CII invoice: " + CII_NS);
		Element root = doc.getRootElement();
		// Top-level dispatch over the root's children; the three recognised groups fill
		// independent parts of invoice, so their order in the document does not matter.
		fec(root, item -> {
			if (hasName(item, "ExchangedDocumentContext")) {
				// ExchangedDocumentContext
				fec(item, group -> {
					if (hasName(group, "BusinessProcessSpecifiedDocumentContextParameter")) {
						fec(group, field -> {
							if (hasName(field, "ID"))
								invoice.setBusinessProcessType(field.getText());
						});
					}
					else if (hasName(group, "GuidelineSpecifiedDocumentContextParameter")) {
						fec(group, field -> {
							if (hasName(field, "ID"))
								invoice.setSpecificationId(field.getText());
						});
					}
				});
			}
			else if (hasName(item, "ExchangedDocument")) {
				// ExchangedDocument
				fec(item, group -> {
					if (hasName(group, "ID"))
						invoice.setNumber(group.getText());
					else if (hasName(group, "TypeCode"))
						invoice.setTypeCode(group.getText());
					else if (hasName(group, "IssueDateTime")) {
						// extractDateTime returns null when no supported date child is found, so
						// the issue date can end up null without any error.
						Date issueDate = extractDateTime(group);
						invoice.setIssueDate(issueDate);
					}
					else if (hasName(group, "IncludedNote")) {
						// IncludedNote
						Note note = new Note();
						// A note is created and added for every IncludedNote, even one with no
						// Content or SubjectCode, in which case both fields stay unset.
						fec(group, field -> {
							if (hasName(field, "Content"))
								note.setContent(field.getText());
							else if (hasName(field, "SubjectCode"))
								note.setSubjectCode(field.getText());
						});
						invoice.addNote(note);
					}
				});
			}
			else if (hasName(item, "SupplyChainTradeTransaction")) {
				fec(item, group -> {
					if (hasName(group, "IncludedSupplyChainTradeLineItem")) {
						// A fresh LineItem and Product are made per line item; the product is
						// attached only after all children are read, so child order within the
						// line does not matter.
						LineItem lineItem = new LineItem();
						Product product = new Product();
						fec(group, field -> {
							if (hasName(field, "AssociatedDocumentLineDocument")) {
								fec(field, sub -> {
									if (hasName(sub, "LineID"))
										lineItem.setLineId(sub.getText());
									else if (hasName(sub, "IncludedNote")) {
										// Unlike header notes, every Content child here becomes
										// its own note; the subject code is gathered separately
										// because it must be applied after all children are read.
										List<Note> lineNotes = new ArrayList<>();
										// A holder is needed because locals captured by a lambda
										// must be effectively final. Example: Content A,
										// SubjectCode X, Content B, SubjectCode Y gives two notes
										// both coded Y; with no SubjectCode both get null.
										ObjectHolder<String> subjectCode = new ObjectHolder<>();
										fec(sub, part -> {
											if (hasName(part, "Content")) {
												Note note = new Note();
												note.setContent(part.getText());
												lineNotes.add(note);
											}
											else if (hasName(part, "SubjectCode"))
												subjectCode.set(part.getText());
										});
										// All notes of that line get the
										// last subject code found
										for (Note note : lineNotes) {
											note.setSubjectCode(subjectCode.get());
											lineItem.addNote(note);
										}
									}
								});
							}
							else if (hasName(field, "SpecifiedTradeProduct")) {
								fec(field, sub -> {
									// The schemeID attribute is kept as the global ID's type code;
									// a second GlobalID replaces the first on the product.
									if (hasName(sub, "GlobalID")) {
										GlobalId gid = new GlobalId();
										gid.setId(sub.getText());
										gid.setTypeCode(sub.attributeValue("schemeID"));
										product.setGlobalId(gid);
									} else if (hasName(sub, "SellerAssignedID"))
										product.setSellerAssignedId(sub.getText());
									else if (hasName(sub, "BuyerAssignedID"))
										product.setBuyerAssignedId(sub.getText());
									else if (hasName(sub, "Name"))
										product.setName(sub.getText());
									else if (hasName(sub, "Description"))
										product.setDescription(sub.getText());
									else if (hasName(sub, "OriginTradeCountry")) {
										fec(sub, part -> {
											if (hasName(part, "ID"))
												product.setOriginCountry(part.getText());
										});
									} else if (hasName(sub, "ApplicableProductCharacteristic")) {
										// One attribute per ApplicableProductCharacteristic, with
										// Description used as the attribute's name; a missing part
										// leaves that side unset.
										ItemAttribute attribute = new ItemAttribute();
										fec(sub, part -> {
											if (hasName(part, "Description"))
												attribute.setName(part.getText());
											else if (hasName(part, "Value"))
												attribute.setValue(part.getText());
										});
										lineItem.addAttribute(attribute);
									}
								});
							}
							else if (hasName(field, "SpecifiedLineTradeAgreement")) {
								fec(field, sub -> {
									if (hasName(sub, "BuyerOrderReferencedDocument")) {
										fec(sub, part -> {
											if (hasName(part, "LineID"))
												lineItem.setOrderItemId(part.getText());
										});
									}
									else if (hasName(sub, "NetPriceProductTradePrice")) {
										fec(sub, part -> {
											if (hasName(part, "ChargeAmount")) {
												// toBigDec converts the element for both price and
												// basis quantity.
												lineItem.setPrice(toBigDec(part));
											} else if (hasName(part, "BasisQuantity")) {
												lineItem.setBasisQuantity(toBigDec(part));
												// The unit is set both from BasisQuantity here and
												// from BilledQuantity under
												// SpecifiedLineTradeDelivery; whichever element is
												// processed later overwrites the other.
												product.setUnit(part.attributeValue("unitCode"));
											}
										});
									}
								});
							}
							else if (hasName(field, "SpecifiedLineTradeDelivery")) {
								fec(field, sub -> {
									if (hasName(sub, "BilledQuantity")) {
										lineItem.setQuantity(toBigDec(sub));
										product.setUnit(sub.attributeValue("unitCode"));
									}
								});
							}
							else if (hasName(field, "SpecifiedLineTradeSettlement")) {
								fec(field, sub -> {
									if (hasName(sub, "ApplicableTradeTax")) {
										// Only taxes whose TypeCode is VAT are read; any other tax
										// type, or one with no TypeCode, is skipped entirely.
										String typeCode = extractTypeCode(sub);
										if ("VAT".equals(typeCode)) {
											fec(sub, part -> {
												if (hasName(part, "CategoryCode"))
													product.setTaxCode(part.getText());
												else if (hasName(part, "RateApplicablePercent"))
													product.setTaxRate(toBigDec(part));
											});
										}
									} else if (hasName(sub, "BillingSpecifiedPeriod")) {
										fec(sub, part -> {
											if (hasName(part, "StartDateTime"))
												lineItem.setBillingPeriodStart(extractDateTime(part));
											else if (hasName(part, "EndDateTime"))
												lineItem.setBillingPeriodEnd(extractDateTime(part));
										});
									} else if (hasName(sub, "SpecifiedTradeAllowanceCharge")) {
										AllowanceCharge allCh = new AllowanceCharge();
										fec(sub, part -> {
											// The charge flag becomes true only when the Indicator
											// text is exactly "true"; "1", " true" or a missing
											// indicator all yield an allowance.
											if (hasName(part, "ChargeIndicator")) {
												fec(part, detail -> {
													if (hasName(detail, "Indicator"))
														allCh.setIsCharge("true".equals(detail.getText()));
												});
											} else if (hasName(part, "CalculationPercent"))
												allCh.setPercent(toBigDec(part));
											else if (hasName(part, "BasisAmount"))
												allCh.setBasisAmount(toBigDec(part));
											else if (hasName(part, "ActualAmount"))
												allCh.setNetAmount(toBigDec(part));
											else if (hasName(part, "ReasonCode"))
												allCh.setReasonCode(part.getText());
											else if (hasName(part, "Reason"))
												allCh.setReason(part.getText());
										});
										// The one parsed object is split by the flag into either a
										// charge or an allowance on the line.
										if (allCh.isCharge())
											lineItem.addCharge(allCh.asCharge());
										else
											lineItem.addAllowance(allCh.asAllowance());
									} else if (hasName(sub, "SpecifiedTradeSettlementLineMonetarySummation")) {
										fec(sub, part -> {
											if (hasName(part, "LineTotalAmount"))
												lineItem.setNetAmount(toBigDec(part));
										});
									} else if (hasName(sub, "AdditionalReferencedDocument")) {
										// Line-level document references are added whatever their
										// TypeCode, unlike the header references, which are routed
										// by type code.
										DocumentReference docRef = new DocumentReference();
										fec(sub, part -> {
											if (hasName(part, "IssuerAssignedID"))
												docRef.setId(part.getText());
											else if (hasName(part, "TypeCode"))
												docRef.setTypeCode(part.getText());
										});
										lineItem.addObjectReference(docRef);
									} else if (hasName(sub, "ReceivableSpecifiedTradeAccountingAccount")) {
										fec(sub, part -> {
											if (hasName(part, "ID"))
												lineItem.setAccountingCost(part.getText());
										});
									}
								});
							}
						});
						lineItem.setProduct(product);
						invoice.addItem(lineItem);
					}
					else if (hasName(group, "ApplicableHeaderTradeAgreement")) {
						fec(group, field -> {
							if (hasName(field, "BuyerReference"))
								invoice.setBuyerReference(field.getText());
							else if (hasName(field, "SellerTradeParty")) {
								// SellerTradeParty
								Seller seller = new Seller();
								// Seller and Buyer are both passed where a TradeParty is expected,
								// so one helper fills either party.
								fillTradeParty(field, seller);
								invoice.setSeller(seller);
							}
							else if (hasName(field, "BuyerTradeParty")) {
								// BuyerTradeParty
								Buyer buyer = new Buyer();
								fillTradeParty(field, buyer);
								invoice.setBuyer(buyer);
							}
							else if (hasName(field, "SellerOrderReferencedDocument")) {
								fec(field, sub -> {
									if (hasName(sub, "IssuerAssignedID"))
										invoice.setSellerOrderReference(sub.getText());
								});
							}
							else if (hasName(field, "BuyerOrderReferencedDocument")) {
								fec(field, sub -> {
									if (hasName(sub, "IssuerAssignedID"))
										invoice.setBuyerOrderReference(sub.getText());
								});
							}
							else if (hasName(field, "ContractReferencedDocument")) {
								fec(field, sub -> {
									if (hasName(sub, "IssuerAssignedID"))
										invoice.setContractReference(sub.getText());
								});
							}
							else if (hasName(field, "SpecifiedProcuringProject")) {
								fec(field, sub -> {
									if (hasName(sub, "ID"))
										invoice.setProjectReference(sub.getText());
								});
							}
							else if (hasName(field, "AdditionalReferencedDocument")) {
								// The type code goes into a holder rather than the reference
								// because routing happens only after all children are read. A
								// reference whose code is not 916, 50 or 130, or has none, is
								// built but then dropped.
								ObjectHolder<String> typeCode = new ObjectHolder<>();
								DocumentReference docRef = new DocumentReference();
								fec(field, sub -> {
									if (hasName(sub, "IssuerAssignedID")) {
										docRef.setId(sub.getText());
									} else if (hasName(sub, "TypeCode"))
										typeCode.set(sub.getText());
									else if (hasName(sub, "Name")) {
										docRef.setDescription(sub.getText());
									} else if (hasName(sub, "URIID")) {
										docRef.setUri(sub.getText());
									} else if (hasName(sub, "AttachmentBinaryObject")) {
										BinaryObject binObj = new BinaryObject();
										binObj.setFilename(sub.attributeValue("filename"));
										binObj.setContentType(sub.attributeValue("mimeCode"));
										// The element text is decoded as Base64 with the basic
										// decoder after all whitespace is removed. Text that is not
										// valid Base64 makes the decoder throw
										// IllegalArgumentException, which ends the whole import.
										binObj.setData(Base64.getDecoder().decode(sub.getText().replaceAll("\\s", "")));
										docRef.setBinaryObject(binObj);
									}
								});
								// Type code 916 goes to attachments, 50 to tender references and
								// 130 to object references; the comparison is exact string
								// equality.
								if ("916".equals(typeCode.get()))
									invoice.addAttachment(docRef);
								else if ("50".equals(typeCode.get()))
									invoice.addTenderReference(docRef);
								else if ("130".equals(typeCode.get()))
									invoice.addObjectReference(docRef);
							}
						});
					}
					else if (hasName(group, "ApplicableHeaderTradeDelivery")) {
						// ApplicableHeaderTradeDelivery
						DeliveryDetails delivery = new DeliveryDetails();
						fec(group, field -> {
							if (hasName(field, "ShipToTradeParty")) {
								fec(field, sub -> {
									if (hasName(sub, "ID"))
										delivery.setLocationId(sub.getText());
									else if (hasName(sub, "GlobalID")) {
										GlobalId gid = new GlobalId();
										gid.setId(sub.getText());
										gid.setTypeCode(sub.attributeValue("schemeID"));
										// Unlike the trade product, several GlobalIDs accumulate
										// here through addLocationGlobalId.
										delivery.addLocationGlobalId(gid);
									}
									else if (hasName(sub, "Name"))
										delivery.setRecipientName(sub.getText());
									else if (hasName(sub, "PostalTradeAddress")) {
										Address address = new Address();
										fillAddress(sub, address);
										delivery.setAddress(address);
									}
								});
							}
							else if (hasName(field, "ActualDeliverySupplyChainEvent")) {
								fec(field, sub -> {
									if (hasName(sub, "OccurrenceDateTime"))
										delivery.setDate(extractDateTime(sub));
								});
							}
							else if (hasName(field, "DespatchAdviceReferencedDocument")) {
								// Despatch and receiving advice references are single-valued; a
								// second element of the same kind replaces the earlier one.
								DocumentReference docRef = new DocumentReference();
								fec(field, sub -> {
									if (hasName(sub, "IssuerAssignedID"))
										docRef.setId(sub.getText());
									else if (hasName(sub, "FormattedIssueDateTime"))
										docRef.setIssueDate(extractDateTime(sub));
								});
								invoice.setDespatchAdviceReference(docRef);
							}
							else if (hasName(field, "ReceivingAdviceReferencedDocument")) {
								DocumentReference docRef = new DocumentReference();
								fec(field, sub -> {
									if (hasName(sub, "IssuerAssignedID"))
										docRef.setId(sub.getText());
									else if (hasName(sub, "FormattedIssueDateTime"))
										docRef.setIssueDate(extractDateTime(sub));
								});
								invoice.setReceivingAdviceReference(docRef);
							}
						});
						invoice.setDeliveryDetails(delivery);
					}
					else if (hasName(group, "ApplicableHeaderTradeSettlement")) {
						// ApplicableHeaderTradeSettlement
						ObjectHolder<String> creditorId = new ObjectHolder<>();
						fec(group, field -> {
							if (hasName(field, "CreditorReferenceID")) {
								creditorId.set(field.getText());
							}
							else if (hasName(field, "PaymentReference"))
								invoice.getPayment().setReference(field.getText());
							else if (hasName(field, "InvoiceCurrencyCode"))
								invoice.setCurrencyCode(field.getText());
							else if (hasName(field, "SpecifiedTradeSettlementPaymentMeans")) {
								// One PaymentMethod per payment means element, each appended to
								// the payment, so several means give several methods.
								PaymentMethod paymentMethod = new PaymentMethod();
								fec(field, sub -> {
									if (hasName(sub, "TypeCode"))
										paymentMethod.setTypeCode(sub.getText());
									else if (hasName(sub, "PayeePartyCreditorFinancialAccount")) {
										fec(sub, part -> {
											if (hasName(part, "IBANID"))
												paymentMethod.setIban(part.getText());
											else if (hasName(part, "AccountName"))
												paymentMethod.setAccountName(part.getText());
											else if (hasName(part, "ProprietaryID"))
												paymentMethod.setBan(part.getText());
										});
									} else if (hasName(sub, "PayeeSpecifiedCreditorFinancialInstitution")) {
										fec(sub, part -> {
											if (hasName(part, "BICID"))
												paymentMethod.setBic(part.getText());
											else if (hasName(part, "Name"))
												paymentMethod.setBankName(part.getText());
										});
									} else if (hasName(sub, "PayerPartyDebtorFinancialAccount")) {
										// Payer and payee accounts both write setIban; if both
										// appear in one payment means, the one processed later
										// wins.
										fec(sub, part -> {
											if (hasName(part, "IBANID"))
												paymentMethod.setIban(part.getText());
										});
									} else if (hasName(sub, "ApplicableTradeSettlementFinancialCard")) {
										fec(sub, part -> {
											if (hasName(part, "ID"))
												paymentMethod.setCardNumber(part.getText());
											else if (hasName(part, "CardholderName"))
												paymentMethod.setCardHolderName(part.getText());
										});
									}
								});
								// Pass the creditor ID seen so far on to the payment method
								paymentMethod.setCreditorId(creditorId.get());
								invoice.getPayment().addPaymentMethod(paymentMethod);
							}
							else if (hasName(field, "ApplicableTradeTax")) {
								// As on the line level, only VAT taxes are read; each becomes one
								// TaxItem put into the tax breakdown.
								String typeCode = extractTypeCode(field);
								if ("VAT".equals(typeCode)) {
									TaxItem taxItem = new TaxItem();
									fec(field, sub -> {
										if (hasName(sub, "CalculatedAmount"))
											taxItem.setTaxAmount(toBigDec(sub));
										else if (hasName(sub, "ExemptionReason"))
											taxItem.setExemptionReason(sub.getText());
										else if (hasName(sub, "BasisAmount"))
											taxItem.setNetAmount(toBigDec(sub));
										else if (hasName(sub, "CategoryCode"))
											taxItem.setTaxCode(sub.getText());
										else if (hasName(sub, "ExemptionReasonCode"))
											taxItem.setExemptionReasonCode(sub.getText());
										else if (hasName(sub, "TaxPointDate"))
											taxItem.setDueDate(extractDateTime(sub));
										else if (hasName(sub, "RateApplicablePercent"))
											taxItem.setTaxRate(toBigDec(sub));
									});
									invoice.getTaxBreakdown().put(taxItem);
								}
							} else if (hasName(field, "BillingSpecifiedPeriod")) {
								fec(field, sub -> {
									if (hasName(sub, "StartDateTime"))
										invoice.setBillingPeriodStartDate(extractDateTime(sub));
									else if (hasName(sub, "EndDateTime"))
										invoice.setBillingPeriodEndDate(extractDateTime(sub));
								});
							} else if (hasName(field, "SpecifiedTradeAllowanceCharge")) {
								// Same parsing as the line-level allowance or charge, plus
								// CategoryTradeTax, which supplies the tax code and rate.
								AllowanceCharge allCh = new AllowanceCharge();
								fec(field, sub -> {
									if (hasName(sub, "ChargeIndicator")) {
										fec(sub, part -> {
											if (hasName(part, "Indicator"))
												allCh.setIsCharge("true".equals(part.getText()));
										});
									} else if (hasName(sub, "CalculationPercent"))
										allCh.setPercent(toBigDec(sub));
									else if (hasName(sub, "BasisAmount"))
										allCh.setBasisAmount(toBigDec(sub));
									else if (hasName(sub, "ActualAmount"))
										allCh.setNetAmount(toBigDec(sub));
									else if (hasName(sub, "ReasonCode"))
										allCh.setReasonCode(sub.getText());
									else if (hasName(sub, "Reason"))
										allCh.setReason(sub.getText());
									else if (hasName(sub, "CategoryTradeTax")) {
										fec(sub, part -> {
											if (hasName(part, "CategoryCode"))
												allCh.setTaxCode(part.getText());
											else if (hasName(part, "RateApplicablePercent"))
												allCh.setTaxRate(toBigDec(part));
										});
									}
								});
								// The Indicator rule above applies: anything but exact "true"
								// lands among the allowances.
								if (allCh.isCharge())
									invoice.addCharge(allCh.asCharge());
								else
									invoice.addAllowance(allCh.asAllowance());
							} else if (hasName(field, "SpecifiedTradePaymentTerms")) {
								// Terms, direct debit mandate and due date come from the same
								// terms element; with several terms elements the later values
								// overwrite earlier ones.
								fec(field, sub -> {
									if (hasName(sub, "Description"))
										invoice.getPayment().setTerms(sub.getText());
									else if (hasName(sub, "DirectDebitMandateID"))
										invoice.getPayment().assignDirectDebitMandate(sub.getText());
									else if (hasName(sub, "DueDateDateTime"))
										invoice.setDueDate(extractDateTime(sub));
								});
							}
							else if (hasName(field, "SpecifiedTradeSettlementHeaderMonetarySummation")) {
								// Totals are copied as given from the document; nothing here
								// recomputes or checks them against the line items.
								fec(field, sub -> {
									if (hasName(sub, "LineTotalAmount"))
										invoice.getTotals().setItemsNetAmount(toBigDec(sub));
									else if (hasName(sub, "ChargeTotalAmount"))
										invoice.getTotals().setChargesNetAmount(toBigDec(sub));
									else if (hasName(sub, "AllowanceTotalAmount"))
										invoice.getTotals().setAllowancesNetAmount(toBigDec(sub));
									else if (hasName(sub, "TaxBasisTotalAmount"))
										invoice.getTotals().setNetAmount(toBigDec(sub));
									else if (hasName(sub, "TaxTotalAmount"))
										invoice.getTotals().setTaxAmount(toBigDec(sub));
									else if (hasName(sub, "GrandTotalAmount"))
										invoice.getTotals().setGrossAmount(toBigDec(sub));
									else if (hasName(sub, "RoundingAmount"))
										invoice.getTotals().setRoundingAmount(toBigDec(sub));
									else if (hasName(sub, "TotalPrepaidAmount"))
										invoice.getTotals().setPrepaidAmount(toBigDec(sub));
									else if (hasName(sub, "DuePayableAmount"))
										invoice.getTotals().setDueAmount(toBigDec(sub));
								});
							}
							else if (hasName(field, "InvoiceReferencedDocument")) {
								// Each InvoiceReferencedDocument adds its own reference, so
								// preceding invoices accumulate.
								DocumentReference invoiceRef = new DocumentReference();
								fec(field, sub -> {
									if (hasName(sub, "IssuerAssignedID"))
										invoiceRef.setId(sub.getText());
									else if (hasName(sub, "FormattedIssueDateTime"))
										invoiceRef.setIssueDate(extractDateTime(sub));
								});
								invoice.addInvoiceReference(invoiceRef);
							}
							else if (hasName(field, "SpecifiedAdvancePayment")) {
								// Each IncludedTradeTax adds one TaxItem to the advance payment,
								// with no VAT filter, unlike the header taxes.
								AdvancePayment advancePayment = new AdvancePayment();
								fec(field, sub -> {
									if (hasName(sub, "PaidAmount")) {
										advancePayment.setPaidAmount(toBigDec(sub));
									} else if (hasName(sub, "FormattedReceivedDateTime"))
										advancePayment.setReceivedDate(extractDateTime(sub));
									else if (hasName(sub, "IncludedTradeTax")) {
										TaxItem tax = new TaxItem();
										fec(sub, part -> {
											if (hasName(part, "CalculatedAmount"))
												tax.setTaxAmount(toBigDec(part));
											else if (hasName(part, "ExemptionReason"))
												tax.setExemptionReason(part.getText());
											else if (hasName(part, "CategoryCode"))
												tax.setTaxCode(part.getText());
											else if (hasName(part, "ExemptionReasonCode"))
												tax.setExemptionReasonCode(part.getText());
											else if (hasName(part, "RateApplicablePercent"))
												tax.setTaxRate(toBigDec(part));
										});
										advancePayment.addTax(tax);
									}
									else if (hasName(sub, "InvoiceSpecifiedReferencedDocument")) {
										DocumentReference ref = new DocumentReference();
										fec(sub, part -> {
											if (hasName(part, "IssuerAssignedID"))
												ref.setId(part.getText());
											else if (hasName(part, "TypeCode"))
												ref.setTypeCode(part.getText());
											else if (hasName(part, "FormattedIssueDateTime"))
												ref.setIssueDate(extractDateTime(part));
										});
										advancePayment.setInvoiceReference(ref);
									}
								});
								invoice.addAdvancePayment(advancePayment);
							}
							else if (hasName(field, "ReceivableSpecifiedTradeAccountingAccount")) {
								// Each ReceivableSpecifiedTradeAccountingAccount adds a separate
								// account; at line level the same element only sets an accounting
								// cost string.
								AccountingAccount accountingAccount = new AccountingAccount();
								fec(field, sub -> {
									if (hasName(sub, "ID"))
										accountingAccount.setId(sub.getText());
									else if (hasName(sub, "TypeCode"))
										accountingAccount.setTypeCode(sub.getText());
								});
								invoice.addBuyerAccountingAccount(accountingAccount);
							}
						});
					}
				});
			}
		});
		// Runs only after the whole tree is read; any exception above, such as a bad date or
		// Base64 text, skips it and leaves invoice partly filled.
		invoice.complete();
	}
	
	/**
	 * Copies the recognised address children into the given Address; absent children leave their
	 * fields unset and repeated ones overwrite.
	 */
	private void fillAddress(Element element, Address address) {
		fec(element, item -> {
			if (hasName(item, "PostcodeCode"))
				address.setZip(item.getText());
			else if (hasName(item, "LineOne"))
				address.setStreet1(item.getText());
			else if (hasName(item, "LineTwo"))
				address.setStreet2(item.getText());
			else if (hasName(item, "LineThree"))
				address.setAdditionalLine(item.getText());
			else if (hasName(item, "CityName"))
				address.setCity(item.getText());
			else if (hasName(item, "CountryID"))
				address.setCountry(item.getText());
			else if (hasName(item, "CountrySubDivisionName"))
				address.setRegion(item.getText());
		});
	}
	
	/**
	 * Fills any trade party from one party element; used for seller and buyer. Single-valued
	 * fields keep the last occurrence, while GlobalIDs accumulate.
	 */
	private void fillTradeParty(Element element, TradeParty tradeParty) {
		fec(element, item -> {
			if (hasName(item, "ID"))
				tradeParty.setId(item.getText());
			else if (hasName(item, "GlobalID")) {
				GlobalId gid = new GlobalId();
				gid.setId(item.getText());
				gid.setTypeCode(item.attributeValue("schemeID"));
				tradeParty.addGlobalId(gid);
			}
			else if (hasName(item, "Name"))
				tradeParty.setName(item.getText());
			else if (hasName(item, "Description"))
				tradeParty.setLegalInfo(item.getText());
			else if (hasName(item, "SpecifiedLegalOrganization")) {
				// Both the trade ID and its scheme come from the same ID element, so they always
				// belong together.
				fec(item, group -> {
					if (hasName(group, "ID")) {
						tradeParty.setTradeId(group.getText());
						tradeParty.setTradeIdTypeCode(group.attributeValue("schemeID"));
					}
					else if (hasName(group, "TradingBusinessName"))
						tradeParty.setTradeName(group.getText());
				});
			}
			else if (hasName(item, "DefinedTradeContact")) {
				// The contact is set even when no recognised child is present, leaving an empty
				// Contact on the party.
				Contact contact = new Contact();
				fec(item, group -> {
					if (hasName(group, "PersonName"))
						contact.setName(group.getText());
					else if (hasName(group, "DepartmentName"))
						contact.setDepartment(group.getText());
					else if (hasName(group, "TelephoneUniversalCommunication")) {
						// TelephoneUniversalCommunication
						fec(group, field -> {
							if (hasName(field, "CompleteNumber"))
								contact.setPhone(field.getText());
						});
					}
					else if (hasName(group, "EmailURIUniversalCommunication")) {
						// EmailURIUniversalCommunication
						fec(group, field -> {
							if (hasName(field, "URIID"))
								contact.setEmail(field.getText());
						});
					}
				});
				tradeParty.setContact(contact);
			}
			else if (hasName(item, "PostalTradeAddress")) {
				Address address = new Address();
				fillAddress(item, address);
				tradeParty.setAddress(address);
			}
			else if (hasName(item, "URIUniversalCommunication")) {
				fec(item, group -> {
					if (hasName(group, "URIID")) {
						// The scheme attribute is passed along with the address; a missing
						// attribute passes null.
						String idScheme = group.attributeValue("schemeID");
						tradeParty.setElectronicAddress(group.getText(), idScheme);
					}
				});
			}
			else if (hasName(item, "SpecifiedTaxRegistration")) {
				fec(item, group -> {
					// Registration IDs are routed only by schemeID: VA sets the VAT ID, FC the tax
					// ID, and any other or missing scheme is ignored.
					if (hasName(group, "ID")) {
						String schemeID = group.attributeValue("schemeID");
						if ("VA".equals(schemeID))
							tradeParty.setVatId(group.getText());
						else if ("FC".equals(schemeID)) {
							tradeParty.setTaxId(group.getText());
						}
					}
				});
			}
		});
	}
	
	/**
	 * Returns the Date of the last DateTimeString or DateString child, or null when there is none
	 * or its format is unsupported.
	 */
	private Date extractDateTime(Element element) {
		ObjectHolder<Date> dateholder = new ObjectHolder<>();
		fec(element, child -> {
			if (hasName(child, "DateTimeString")
					|| hasName(child, "DateString")) {
				String format = child.attributeValue("format");
				dateholder.set(parseDateTime(child.getText(), format));
			}
		});
		return dateholder.get();
	}

	/**
	 * Returns null for a missing format or any format other than 102, so unsupported dates vanish
	 * silently rather than failing.
	 */
	private Date parseDateTime(String str, String format) {
		if (format == null) return null;

		try {
			if (!format.equals("102")) return null;
			// YYYYMMDD to YYYY-MM-DD
			String dstr = str.substring(0, 4) + "-" + str.substring(4, 6) + "-" + str.substring(6, 8);
			// Parsed in the JVM's default time zone with a new formatter per call; any failure is
			// wrapped in a RuntimeException that ends the import.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(dstr);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the text of the last TypeCode child handed over by the filtered fec call, or null
	 * when there is none.
	 */
	private String extractTypeCode(Element element) {
		ObjectHolder<String> typeCode = new ObjectHolder<>();
		fec(element, "TypeCode", child -> { typeCode.set(child.getText()); });	
		return typeCode.get();
	}
}
