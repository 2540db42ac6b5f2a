/*
 * Builds a Cross Industry Invoice XML document from the inherited invoice and profile state.
 * generateXml writes the XML declaration and the root namespaces, then the document context, the
 * document header and one block per line item numbered from 1. It follows with the header
 * agreement, delivery and settlement groups in that fixed order, and prettifies the text last.
 * Each toXml overload turns one model object into a fragment string with its own XmlBuilder and
 * returns "" for null input, so callers can append its result without checking. Along the way
 * generateXml changes the invoice: it calculates line amounts, completes attachments and replaces
 * payment reference placeholders.
 */
package org.brarilio.tools.commons.einvoice;

import org.brarilio.tools.commons.misc.XmlBuilder;
import org.brarilio.tools.commons.misc.XmlTools;

/**
 * <p>
 * Generates XML for Factur-X/ZUGFeRD/XRechnung in different versions and
 * profiles, according to Cross Industry Invoice (CII) specs.
 *
 */
public class CiInvoiceExporter extends XmlInvoiceExporter {

	/**
	 * Every date element below is written through this one constant, using its udtDts, udtDs or
	 * qdtDts method depending on the element.
	 */
	protected static final CiInvoiceDateFormat DATE_FORMAT = CiInvoiceDateFormat.DATE;

	/**
	 * The nested lambdas mirror the element tree, so the place of a call decides where its element
	 * lands. Child order matters in the CII schema, so reordering calls can produce invalid output
	 * even when every value is correct.
	 */
	@Override
	public String generateXml() {

		final XmlBuilder xml = new XmlBuilder();

		// The declaration is assembled from pieces so that version and encoding are attributes of
		// the processing instruction, written before the root element opens.
		xml.add("<?xml");
		xml.addAttr("version", "1.0");
		xml.addAttr("encoding", "UTF-8");
		xml.add("?>");

		// The two-argument lambda exposes the element node itself, so the rsm, ram, udt and qdt
		// prefixes used by all child elements can be declared on the root.
		xml.addElem("<rsm:CrossIndustryInvoice>", (section, node) -> {

			node.setAttrib("xmlns:rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100");
			node.setAttrib("xmlns:ram",
					"urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100");
			node.setAttrib("xmlns:udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100");
			node.setAttrib("xmlns:qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100");

			section.addElem("<rsm:ExchangedDocumentContext>", group -> {
				group.addElem("<ram:BusinessProcessSpecifiedDocumentContextParameter>",
						field -> field.addTextElem("<ram:ID>",
								invoice.getBusinessProcessType("urn:fdc:peppol.eu:2017:poacc:billing:01:1.0")));
				group.addElem("<ram:GuidelineSpecifiedDocumentContextParameter>",
						field -> field.addTextElem("<ram:ID>", invoice.getSpecificationIdFor(getProfile())));
			});

			section.addElem("<rsm:ExchangedDocument>", group -> {
				group.addTextElem("<ram:ID>", invoice.getNumber());
				group.addTextElem("<ram:TypeCode>", invoice.getTypeCode());
				group.addXmlElem("<ram:IssueDateTime>", DATE_FORMAT.udtDts(invoice.getIssueDate()));
				if (invoice.hasNotes()) {
					for (final Note note : invoice.getNotes()) {
						// A note with blank content is skipped entirely, so its subject code is
						// dropped with it.
						if (isNotBlank(note.getContent())) {
							group.addElem("<ram:IncludedNote>", field -> {
								field.addTextElem("<ram:Content>", note.getContent());
								field.addTextElemIfNotBlank("<ram:SubjectCode>", note.getSubjectCode());
							});
						}
					}
				}
				// No note is built for EXTENDED or MINIMUM. EXTENDED writes structured
				// SpecifiedAdvancePayment elements in the settlement block instead.
				final String advancePaymentsNote = profile.is(Profile.EXTENDED, Profile.MINIMUM) ? null
						: AdvancePayments.makeNote(invoice);
				if (isNotBlank(advancePaymentsNote)) {
					group.addElem("<ram:IncludedNote>", field -> {
						field.addTextElem("<ram:Content>", advancePaymentsNote);
					});
				}
			});

			section.addElem("<rsm:SupplyChainTradeTransaction>", group -> {

				// The counter is incremented before each call, so the first item gets 1. A null
				// item still uses up a number because toXml returns "" for it: for items [A, null,
				// B], A gets 1 and B gets 3.
				int lineID = 0;
				for (final LineItem item : invoice.getItems()) {
					lineID++;
					group.add(toXml(item, lineID));
				}

				group.addElem("<ram:ApplicableHeaderTradeAgreement>", field -> {
					// Placeholder reference when the buyer reference is disabled
					String buyerReference = invoice.getBuyerReference();
					if (isBlank(buyerReference) && invoice.isBuyerReferenceDisabled()) {
						buyerReference = "0";
					}
					field.addTextElemIfNotBlank("<ram:BuyerReference>", buyerReference);
					// The party overloads return bare children without a wrapper. This call adds
					// the wrapper, and the IfNotBlank variant omits the whole party when the
					// fragment is empty, e.g. for a null seller.
					field.addXmlElemIfNotBlank("<ram:SellerTradeParty>", toXml(invoice.getSeller()));
					field.addXmlElemIfNotBlank("<ram:BuyerTradeParty>", toXml(invoice.getBuyer()));
					if (isNotBlank(invoice.getSellerOrderReference())) {
						field.addElem("<ram:SellerOrderReferencedDocument>", entry -> {
							entry.addTextElem("<ram:IssuerAssignedID>", invoice.getSellerOrderReference());
						});
					}
					if (isNotBlank(invoice.getBuyerOrderReference())) {
						field.addElem("<ram:BuyerOrderReferencedDocument>", entry -> {
							entry.addTextElem("<ram:IssuerAssignedID>", invoice.getBuyerOrderReference());
						});
					}
					if (isNotBlank(invoice.getContractReference())) {
						field.addElem("<ram:ContractReferencedDocument>", entry -> {
							entry.addTextElem("<ram:IssuerAssignedID>", invoice.getContractReference());
						});
					}

					if (invoice.hasAttachments()) {
						// The embed mode is read once and applies to every attachment in the loop.
						final FileEmbedMode fileEmbedMode = invoice.getOutputOptions().getApplicableAttachmentsEmbedMode();
						// This runs before the loop reads any binary object, so the hasContent
						// checks see the attachments as this call leaves them.
						AttachmentFiles.complete(invoice.getAttachments());
						for (final DocumentReference attachment : invoice.getAttachments()) {
							final BinaryObject binObj = attachment.getBinaryObject();
							// The flag is computed outside the lambda and a null binary object
							// counts as no content. That gives three cases: no content writes the
							// URI if one is set; content in PDF mode writes an "#ef=" reference
							// and no binary; other content is embedded inline as base64.
							final boolean hasContent = binObj != null && binObj.hasContent();
							field.addElem("<ram:AdditionalReferencedDocument>", entry -> {
								entry.addTextElemIfNotBlank("<ram:IssuerAssignedID>", attachment.getIdOrFilename());
								if (!hasContent) {
									entry.addTextElemIfNotBlank("<ram:URIID>", attachment.getUri());
								} else if (fileEmbedMode == FileEmbedMode.PDF) {
									// Refers to the file embedded in the PDF
									entry.addTextElem("<ram:URIID>", "#ef=" + binObj.getFilename());
								}
								// Every attachment gets this same fixed type code, whatever type
								// its own reference carries.
								entry.addTextElem("<ram:TypeCode>", "916");
								entry.addTextElemIfNotBlank("<ram:Name>", attachment.getDescription());
								if (hasContent && fileEmbedMode != FileEmbedMode.PDF) {
									// The two-argument form is needed here so mimeCode and
									// filename can be set as attributes on the binary element
									// itself.
									entry.addElem("<ram:AttachmentBinaryObject>", (detail, binNode) -> {
										binNode.setAttrib("mimeCode", binObj.getContentType());
										binNode.setAttrib("filename", binObj.getFilename());
										detail.add(binObj.getBase64String());
									});
								}
							});
						}
					}

					// The loop breaks after its first pass, so at most one tender reference is
					// written however many the invoice holds.
					if (invoice.hasTenderReferences()) {
						for (final DocumentReference ref : invoice.getTenderReferences()) {
							field.addElem("<ram:AdditionalReferencedDocument>", entry -> {
								entry.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
								entry.addTextElemIfNotBlank("<ram:TypeCode>", ref.getTypeCode());
								entry.addTextElemIfNotBlank("<ram:Name>", ref.getDescription());
							});
							break;
						}
					}

					// As with tender references, only the first object reference is written.
					// Unlike them, its type code is written even when blank.
					if (invoice.hasObjectReferences()) {
						for (final DocumentReference ref : invoice.getObjectReferences()) {
							field.addElem("<ram:AdditionalReferencedDocument>", entry -> {
								entry.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
								entry.addTextElem("<ram:TypeCode>", ref.getTypeCode());
								entry.addTextElemIfNotBlank("<ram:Name>", ref.getDescription());
							});
							break;
						}
					}

					if (isNotBlank(invoice.getProjectReference())) {
						field.addElem("<ram:SpecifiedProcuringProject>", entry -> {
							entry.addTextElem("<ram:ID>", invoice.getProjectReference());
							entry.addTextElem("<ram:Name>", "?");
						});
					}

				});

				group.addElem("<ram:ApplicableHeaderTradeDelivery>", field -> {

					final DeliveryDetails deliveryDetails = invoice.getDeliveryDetails();
					// ShipToTradeParty is dropped by addElemIfNotBlank when the details exist but
					// every field inside turns out blank.
					if (deliveryDetails != null) {
						field.addElemIfNotBlank("<ram:ShipToTradeParty>", entry -> {
							entry.addTextElemIfNotBlank("<ram:ID>", deliveryDetails.getLocationId());
							// A global id is written only when both its type code and its id are
							// present, because the type code becomes the schemeID attribute.
							for (final GlobalId gid : deliveryDetails.getLocationGlobalIds()) {
								if (isNotBlank(gid.getTypeCode()) && isNotBlank(gid.getId())) {
									entry.addTextElem("<ram:GlobalID>", gid.getId(), //
											"schemeID", gid.getTypeCode());
								}
							}
							entry.addTextElemIfNotBlank("<ram:Name>", deliveryDetails.getRecipientName());
							if (deliveryDetails.getAddress() != null) {
								entry.add(toXml(deliveryDetails.getAddress()));
							}
						});
					}

					if (invoice.getDeliveryDate() != null) {
						field.addElem("<ram:ActualDeliverySupplyChainEvent>", entry -> {
							entry.addXmlElem("<ram:OccurrenceDateTime>",
									DATE_FORMAT.udtDts(invoice.getDeliveryDate()));
						});
					}

					if (invoice.getDespatchAdviceReference() != null) {
						final DocumentReference ref = invoice.getDespatchAdviceReference();
						field.addElemIfNotBlank("<ram:DespatchAdviceReferencedDocument>", entry -> {
							entry.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
							if (profile.is(Profile.EXTENDED)) {
								entry.addXmlElemIfNotBlank("<ram:FormattedIssueDateTime>",
										DATE_FORMAT.qdtDts(ref.getIssueDate()));
							}
						});
					}

					if (invoice.getReceivingAdviceReference() != null) {
						final DocumentReference ref = invoice.getReceivingAdviceReference();
						field.addElemIfNotBlank("<ram:ReceivingAdviceReferencedDocument>", entry -> {
							entry.addTextElemIfNotBlank("<ram:IssuerAssignedID>", ref.getId());
							if (profile.is(Profile.EXTENDED)) {
								entry.addXmlElemIfNotBlank("<ram:FormattedIssueDateTime>",
										DATE_FORMAT.qdtDts(ref.getIssueDate()));
							}
						});
					}

					// Without any delivery data, fall back to the buyer's country
					final String deliverToCountry = field.length() == 0 ? fallbackDeliverToCountry() : null;
					// field.length() is zero only when none of the delivery elements above
					// produced output, including the case of details that are present but all
					// blank. Only then, and only for profiles accepted by
					// fallbackDeliverToCountry, a bare country address is added.
					if (isNotBlank(deliverToCountry)) {
						field.addElem("<ram:ShipToTradeParty>", entry -> {
							entry.addElem("<ram:PostalTradeAddress>", detail -> {
								detail.addTextElem("<ram:CountryID>", deliverToCountry);
							});
						});
					}

				});

				group.addElem("<ram:ApplicableHeaderTradeSettlement>", field -> {
					final Payment payment = invoice.getPayment();
					// The payment is read without a null check here. Only the first payment method
					// supplies the creditor ID, here and again for the direct debit mandate below.
					final PaymentMethod[] paymentMethods = payment.getPaymentMethods();
					if (paymentMethods.length > 0) {
						field.addTextElemIfNotBlank("<ram:CreditorReferenceID>",
								paymentMethods[0].getCreditorId());
					}

					// This must run before getReference is read on the next line, so that the
					// written payment reference is the one after replacement.
					invoice.replacePaymentReferencePlaceholders();

					field.addTextElemIfNotBlank("<ram:PaymentReference>", payment.getReference());

					field.addTextElemIfNotBlank("<ram:InvoiceCurrencyCode>", invoice.getCurrencyCode());

					// Payment means sit between the currency code and the tax breakdown, as the
					// schema sequence requires.
					field.add(toXml(payment));

					for (final TaxItem taxItem : invoice.getTaxBreakdown().getTaxItems()) {
						final TaxCodeRate taxCodeRate = taxItem.getTaxCodeRate();
						final String taxCode = taxCodeRate.getCode("S");
						// One flag controls both exemption elements. They are written apart, with
						// BasisAmount and CategoryCode between them, because that is their
						// position in the schema.
						final boolean setExemptionReason = TaxCategoryCodes.needsExemptionReason(taxCode);

						field.addElem("<ram:ApplicableTradeTax>", entry -> {
							entry.addTextElem("<ram:CalculatedAmount>", format22(taxItem.getTaxAmount()));
							entry.addTextElem("<ram:TypeCode>", "VAT");
							if (setExemptionReason) {
								entry.addTextElemIfNotBlank("<ram:ExemptionReason>",
										invoice.getTaxExemptionReason(taxCodeRate));
							}
							entry.addTextElem("<ram:BasisAmount>", format22(taxItem.getNetAmount()));
							entry.addTextElem("<ram:CategoryCode>", taxCode);
							if (setExemptionReason) {
								entry.addTextElemIfNotBlank("<ram:ExemptionReasonCode>",
										taxItem.getExemptionReasonCode());
							}
							if (taxItem.getDueDate() != null) {
								// The tax point date alone uses udtDs rather than udtDts.
								entry.addXmlElem("<ram:TaxPointDate>", DATE_FORMAT.udtDs(taxItem.getDueDate()));
							}
							// The rate percentage is written only for category codes for which
							// needsTaxRate is true. The line-level tax below follows the same
							// rule.
							if (TaxCategoryCodes.needsTaxRate(taxCode)) {
								entry.addTextElem("<ram:RateApplicablePercent>",
										format02(taxCodeRate.getRate()));
							}
						});
					}

					// A billing period is written when either bound is set. For example, a start
					// date alone yields a period containing only StartDateTime.
					if (invoice.getBillingPeriodStartDate() != null || invoice.getBillingPeriodEndDate() != null) {
						field.addElem("<ram:BillingSpecifiedPeriod>", entry -> {
							if (invoice.getBillingPeriodStartDate() != null) {
								entry.addXmlElem("<ram:StartDateTime>",
										DATE_FORMAT.udtDts(invoice.getBillingPeriodStartDate()));
							}
							if (invoice.getBillingPeriodEndDate() != null) {
								entry.addXmlElem("<ram:EndDateTime>",
										DATE_FORMAT.udtDts(invoice.getBillingPeriodEndDate()));
							}
						});
					}

					// At header level charges are written before allowances. The line-level block
					// below uses the opposite order.
					if (invoice.hasCharges()) {
						for (final Charge charge : invoice.getCharges()) {
							field.add(toXml(charge, invoice));
						}
					}

					if (invoice.hasAllowances()) {
						for (final Allowance allowance : invoice.getAllowances()) {
							field.add(toXml(allowance, invoice));
						}
					}

					// The whole payment terms element is dropped when the description, due date
					// and mandate are all blank.
					field.addElemIfNotBlank("<ram:SpecifiedTradePaymentTerms>", entry -> {
						entry.addTextElemIfNotBlank("<ram:Description>", fixPaymentTerms(payment.getTerms()));

						if (invoice.getDueDate() != null) {
							entry.addXmlElem("<ram:DueDateDateTime>", DATE_FORMAT.udtDts(invoice.getDueDate()));
						}

						if (paymentMethods.length > 0) {
							entry.addTextElemIfNotBlank("<ram:DirectDebitMandateID>",
									paymentMethods[0].getDirectDebitMandate());
						}

					});

					// Charge and allowance totals are written only when such entries exist, and
					// rounding and prepaid amounts only when nonzero. An invoice with no charges
					// or allowances and zero rounding and prepaid yields LineTotal, TaxBasisTotal,
					// TaxTotal, GrandTotal and DuePayable. Only the tax total carries the currency
					// attribute.
					field.addElem("<ram:SpecifiedTradeSettlementHeaderMonetarySummation>", entry -> {
						entry.addTextElem("<ram:LineTotalAmount>",
								format22(invoice.getTotals().getItemsNetAmount()));
						if (invoice.hasCharges()) {
							entry.addTextElem("<ram:ChargeTotalAmount>",
									format22(invoice.getTotals().getChargesNetAmount()));
						}
						if (invoice.hasAllowances()) {
							entry.addTextElem("<ram:AllowanceTotalAmount>",
									format22(invoice.getTotals().getAllowancesNetAmount()));
						}
						entry.addTextElem("<ram:TaxBasisTotalAmount>", format22(invoice.getTotals().getNetAmount()));
						entry.addTextElem("<ram:TaxTotalAmount>", format22(invoice.getTotals().getTaxAmount()),
								currencyIdAttr);
						if (!invoice.getTotals().getRoundingAmount().isZero()) {
							entry.addTextElem("<ram:RoundingAmount>",
									format22(invoice.getTotals().getRoundingAmount()));
						}
						entry.addTextElem("<ram:GrandTotalAmount>", format22(invoice.getTotals().getGrossAmount()));
						if (!invoice.getTotals().getPrepaidAmount().isZero()) {
							entry.addTextElem("<ram:TotalPrepaidAmount>",
									format22(invoice.getTotals().getPrepaidAmount()));
						}
						entry.addTextElem("<ram:DuePayableAmount>", format22(invoice.getTotals().getDueAmount()));
					});

					if (invoice.hasInvoiceReferences()) {
						for (final DocumentReference invoiceRef : invoice.getInvoiceReferences()) {
							// Preceding-invoice references without an id are skipped, and the
							// issue date is added only when set.
							if (isNotBlank(invoiceRef.getId())) {
								field.addElem("<ram:InvoiceReferencedDocument>", entry -> {
									entry.addTextElem("<ram:IssuerAssignedID>", invoiceRef.getId());
									if (invoiceRef.getIssueDate() != null) {
										entry.addXmlElem("<ram:FormattedIssueDateTime>",
												DATE_FORMAT.qdtDts(invoiceRef.getIssueDate()));
									}
								});
							}
						}
					}

					if (invoice.hasBuyerAccountingAccounts()) {
						for (final AccountingAccount accountingAccount : invoice.getBuyerAccountingAccounts()) {
							if (isNotBlank(accountingAccount.getId())) {
								field.addElem("<ram:ReceivableSpecifiedTradeAccountingAccount>", entry -> {
									entry.addTextElem("<ram:ID>", accountingAccount.getId());
									entry.addTextElemIfNotBlank("<ram:TypeCode>", accountingAccount.getTypeCode());
								});
							}
						}
					}

					// Only EXTENDED writes structured advance payments. toXml returns "" for any
					// advance payment without taxes, so such entries add nothing.
					if (profile.is(Profile.EXTENDED)) {
						for (final AdvancePayment advancePayment : invoice.getAdvancePayments()) {
							field.add(toXml(advancePayment));
						}
					}
				});
			});

		});

		String text = xml.toString();
		text = XmlTools.prettify(text);
		return text;

	}

	/**
	 * The line amounts are calculated before any price or net amount is read. The tax item is
	 * looked up by the product's tax code rate and may be null, which the line tax block checks.
	 */
	protected String toXml(final LineItem lineItem, final int lineID) {
		if (lineItem == null) {
			return "";
		}
		lineItem.calculateAmounts();

		final Product product = lineItem.getProduct();
		final TaxItem taxItem = invoice.getTaxBreakdown().get(product.getTaxCodeRate());

		final XmlBuilder xml = new XmlBuilder();
		xml.addElem("<ram:IncludedSupplyChainTradeLineItem>", section -> {

			section.addElem("<ram:AssociatedDocumentLineDocument>", group -> {
				// The running counter is passed as a string, so numbering depends on the loop in
				// generateXml.
				group.addTextElemIfNotBlank("<ram:LineID>", lineItem.getLineId("" + lineID));
				if (lineItem.hasNotes()) {
					for (final Note note : lineItem.getNotes()) {
						if (isNotBlank(note.getContent())) {
							group.addElem("<ram:IncludedNote>", field -> {
								field.addTextElem("<ram:Content>", note.getContent());
								// Line notes get a subject code only in EXTENDED, whereas header
								// notes always write one when it is present.
								if (profile.is(Profile.EXTENDED)) {
									field.addTextElemIfNotBlank("<ram:SubjectCode>", note.getSubjectCode());
								}
							});
						}
					}
				}
			});

			section.addElem("<ram:SpecifiedTradeProduct>", group -> {
				final GlobalId globalId = product.getGlobalId();
				// A product global id needs to pass isValid, a stricter test than the type and id
				// check used for party ids.
				if (globalId != null && globalId.isValid()) {
					group.addTextElem("<ram:GlobalID>", globalId.getId(), //
							"schemeID", globalId.getTypeCode());
				}
				group.addTextElemIfNotBlank("<ram:SellerAssignedID>", product.getSellerAssignedId());
				group.addTextElemIfNotBlank("<ram:BuyerAssignedID>", product.getBuyerAssignedId());
				group.addTextElemIfNotBlank("<ram:Name>", product.getName());
				group.addTextElemIfNotBlank("<ram:Description>", product.getDescription());

				for (final ItemAttribute attribute : lineItem.getAttributes()) {
					// A characteristic is dropped when both its name and value are blank.
					group.addElemIfNotBlank("<ram:ApplicableProductCharacteristic>", field -> {
						field.addTextElemIfNotBlank("<ram:Description>", attribute.getName());
						field.addTextElemIfNotBlank("<ram:Value>", attribute.getValue());
					});
				}

				group.addElemIfNotBlank("<ram:OriginTradeCountry>", field -> {
					field.addTextElemIfNotBlank("<ram:ID>", product.getOriginCountry());
				});

			});

			section.addElem("<ram:SpecifiedLineTradeAgreement>", group -> {

				if (isNotBlank(lineItem.getOrderItemId())) {
					group.addElem("<ram:BuyerOrderReferencedDocument>", field -> {
						field.addTextElem("<ram:LineID>", lineItem.getOrderItemId());
					});
				}

				group.addElem("<ram:NetPriceProductTradePrice>", field -> {
					field.addTextElem("<ram:ChargeAmount>", format2X(lineItem.getPrice()));

					// The basis quantity is optional and uses the same product unit as the billed
					// quantity.
					if (lineItem.getBasisQuantity() != null) {
						field.addTextElem("<ram:BasisQuantity>", format0X(lineItem.getBasisQuantity()), //
								"unitCode", product.getUnit());
					}
				});

			});

			section.addElem("<ram:SpecifiedLineTradeDelivery>", group -> {
				group.addTextElem("<ram:BilledQuantity>", format0X(lineItem.getQuantity()), //
						"unitCode", product.getUnit());
			});

			section.addElem("<ram:SpecifiedLineTradeSettlement>", group -> {

				group.addElem("<ram:ApplicableTradeTax>", field -> {
					field.addTextElem("<ram:TypeCode>", "VAT");

					// The line exemption reason appears only in EXTENDED and only when the
					// breakdown held a matching tax item.
					if (taxItem != null && profile.is(Profile.EXTENDED)) {
						field.addTextElemIfNotBlank("<ram:ExemptionReason>", taxItem.getExemptionReason());
					}

					final String taxCode = product.getTaxCode("S");
					field.addTextElem("<ram:CategoryCode>", taxCode);

					// The rate is written only for category codes that carry one, as in the header
					// breakdown.
					if (TaxCategoryCodes.needsTaxRate(taxCode)) {
						field.addTextElem("<ram:RateApplicablePercent>", //
								format02(product.getTaxRate()));
					}
				});

				if (lineItem.getBillingPeriodStart() != null || lineItem.getBillingPeriodEnd() != null) {
					group.addElem("<ram:BillingSpecifiedPeriod>", field -> {
						if (lineItem.getBillingPeriodStart() != null) {
							field.addXmlElem("<ram:StartDateTime>",
									DATE_FORMAT.udtDts(lineItem.getBillingPeriodStart()));
						}
						if (lineItem.getBillingPeriodEnd() != null) {
							field.addXmlElem("<ram:EndDateTime>",
									DATE_FORMAT.udtDts(lineItem.getBillingPeriodEnd()));
						}
					});
				}

				// Each line allowance or charge goes to the LineItem overload, which takes its
				// percentage basis from this line's total price and writes no tax category.
				if (lineItem.hasAllowances()) {
					for (final Allowance allowance : lineItem.getAllowances()) {
						group.add(toXml(allowance, lineItem));
					}
				}

				if (lineItem.hasCharges()) {
					for (final Charge charge : lineItem.getCharges()) {
						group.add(toXml(charge, lineItem));
					}
				}

				group.addElem("<ram:SpecifiedTradeSettlementLineMonetarySummation>", field -> {
					field.addTextElem("<ram:LineTotalAmount>", format2X(lineItem.getNetAmount()));
				});

				if (lineItem.hasObjectReferences()) {
					for (final DocumentReference docRef : lineItem.getObjectReferences()) {
						if (isNotBlank(docRef.getId())) {
							group.addElem("<ram:AdditionalReferencedDocument>", field -> {
								field.addTextElem("<ram:IssuerAssignedID>", docRef.getId());
								// Every line object reference gets this same fixed type code, and
								// references without an id are skipped.
								field.addTextElem("<ram:TypeCode>", "130");
							});
						}
					}
				}

				// The accounting account element is dropped when the line has no accounting cost.
				group.addElemIfNotBlank("<ram:ReceivableSpecifiedTradeAccountingAccount>", field -> {
					field.addTextElemIfNotBlank("<ram:ID>", lineItem.getAccountingCost());
				});

			});

		});

		return xml.toString();
	}

	/**
	 * Returns "" for a null contact. DefinedTradeContact is dropped by addElemIfNotBlank when
	 * name, department, phone and email are all blank.
	 */
	protected String toXml(final Contact contact) {
		if (contact == null) {
			return "";
		}
		final XmlBuilder xml = new XmlBuilder();
		xml.addElemIfNotBlank("<ram:DefinedTradeContact>", section -> {
			section.addTextElemIfNotBlank("<ram:PersonName>", contact.getName());

			section.addTextElemIfNotBlank("<ram:DepartmentName>", contact.getDepartment());

			if (isNotBlank(contact.getPhone())) {
				section.addElem("<ram:TelephoneUniversalCommunication>", group -> {
					group.addTextElem("<ram:CompleteNumber>", contact.getPhone());
				});
			}

			// Fax output is switched off
			final boolean withFax = false;
			if (withFax && isNotBlank(contact.getFax())) {
				section.addElem("<ram:FaxUniversalCommunication>", group -> {
					group.addTextElem("<ram:CompleteNumber>", contact.getFax());
				});
			}

			if (isNotBlank(contact.getEmail())) {
				section.addElem("<ram:EmailURIUniversalCommunication>", group -> {
					group.addTextElem("<ram:URIID>", contact.getEmail());
				});
			}

		});
		return xml.toString();
	}

	/**
	 * Returns null for any profile other than the four listed, such as MINIMUM, and for a missing
	 * buyer or address. The caller treats null as blank and writes no fallback address.
	 */
	protected String fallbackDeliverToCountry() {
		if (!profile.is(Profile.BASICWL, Profile.BASIC, Profile.EN16931, Profile.EXTENDED)) {
			return null;
		}
		final Buyer buyer = invoice.getBuyer();
		final Address address = buyer == null ? null : buyer.getAddress();
		return address == null ? null : address.getCountry();
	}

	/**
	 * The whole PostalTradeAddress is omitted when every address field is blank. The children
	 * follow schema order, with postcode first and region last.
	 */
	protected String toXml(final Address address) {
		if (address == null) {
			return "";
		}
		final XmlBuilder xml = new XmlBuilder();
		xml.addElemIfNotBlank("<ram:PostalTradeAddress>", section -> {
			section.addTextElemIfNotBlank("<ram:PostcodeCode>", address.getZip());
			section.addTextElemIfNotBlank("<ram:LineOne>", address.getStreet1());
			section.addTextElemIfNotBlank("<ram:LineTwo>", address.getStreet2());
			section.addTextElemIfNotBlank("<ram:LineThree>", address.getAdditionalLine());
			section.addTextElemIfNotBlank("<ram:CityName>", address.getCity());
			section.addTextElemIfNotBlank("<ram:CountryID>", address.getCountry());
			section.addTextElemIfNotBlank("<ram:CountrySubDivisionName>", address.getRegion());
		});
		return xml.toString();
	}

	/**
	 * Writes the party's children without a wrapper element, which the caller supplies. isShipTo
	 * suppresses both tax registrations. For example, a party with both a VAT id and a tax id
	 * yields two SpecifiedTaxRegistration elements, scheme VA first and then FC.
	 */
	protected String toXml(final TradeParty tp, final boolean isSender, final boolean isShipTo) {
		if (tp == null) {
			return "";
		}
		final XmlBuilder xml = new XmlBuilder();

		if (isNotBlank(tp.getId())) {
			xml.addTextElem("<ram:ID>", tp.getId());
		}

		for (final GlobalId gid : tp.getGlobalIds()) {
			if (isNotBlank(gid.getTypeCode()) && isNotBlank(gid.getId())) {
				xml.addTextElem("<ram:GlobalID>", gid.getId(), //
						"schemeID", gid.getTypeCode());
			}
		}

		xml.addTextElemIfNotBlank("<ram:Name>", tp.getNameFormat("plain"));

		if (isNotBlank(tp.getLegalInfo())) {
			xml.addTextElem("<ram:Description>", tp.getLegalInfo());
		}

		// The legal organization element is omitted when the party has neither a trade id nor a
		// trade name.
		xml.addElemIfNotBlank("<ram:SpecifiedLegalOrganization>", section -> {
			if (isNotBlank(tp.getTradeId())) {
				section.addTextElem("<ram:ID>", tp.getTradeId(), makeSchemeAttrib(tp.getTradeIdTypeCode()));
			}
			if (isNotBlank(tp.getTradeName())) {
				section.addTextElem("<ram:TradingBusinessName>", tp.getTradeName());
			}
		});

		if (tp.getContact() != null) {
			xml.add(toXml(tp.getContact()));
		}

		xml.add(toXml(tp.getAddress()));

		if (isNotBlank(tp.getElectronicAddress())) {
			xml.addElem("<ram:URIUniversalCommunication>", section -> {
				// "EM" is handed to the getter along with the call, and whatever it returns
				// becomes the schemeID attribute.
				final String schemeId = tp.getElectronicAddressScheme("EM");
				section.addTextElem("<ram:URIID>", tp.getElectronicAddress(), "schemeID", schemeId);
			});
		}

		if (isNotBlank(tp.getVatId()) && !isShipTo) {
			xml.addElem("<ram:SpecifiedTaxRegistration>", section -> {
				section.addTextElem("<ram:ID>", tp.getVatId(), "schemeID", "VA");
			});
		}

		if (isNotBlank(tp.getTaxId()) && !isShipTo) {
			xml.addElem("<ram:SpecifiedTaxRegistration>", section -> {
				section.addTextElem("<ram:ID>", tp.getTaxId(), "schemeID", "FC");
			});
		}

		return xml.toString();
	}

	protected String toXml(final Seller seller) {
		return toXml(seller, true, false);
	}

	protected String toXml(final Buyer buyer) {
		return toXml(buyer, false, false);
	}

	/**
	 * The line-level variant writes no CategoryTradeTax. When a percent is set, lineItem must not
	 * be null, because the basis is derived from its total price.
	 */
	protected String toXml(final AllowanceCharge allCh, final LineItem lineItem) {
		if (allCh == null) {
			return "";
		}
		final XmlBuilder xml = new XmlBuilder();
		xml.addElem("<ram:SpecifiedTradeAllowanceCharge>", section -> {

			section.addElem("<ram:ChargeIndicator>", group -> {
				group.addTextElem("<udt:Indicator>", allCh.isCharge() ? "true" : "false");
			});

			if (allCh.getPercent() != null) {
				section.addTextElem("<ram:CalculationPercent>", format02(allCh.getPercent()));
				section.addTextElem("<ram:BasisAmount>", format22(allCh.getBasisAmount(lineItem.getTotalPrice())));
			}

			section.addTextElem("<ram:ActualAmount>", format22(allCh.getNetAmount()));

			section.addTextElemIfNotBlank("<ram:ReasonCode>", allCh.getReasonCode());
			section.addTextElemIfNotBlank("<ram:Reason>", allCh.getReason());

		});
		return xml.toString();
	}

	/**
	 * The header-level variant differs from the line variant in two ways. Its basis amount comes
	 * from the allowance or charge itself, and it adds a tax category whose rate is written only
	 * when needsTaxRate is true.
	 */
	protected String toXml(final AllowanceCharge allCh, final Invoice invoice) {
		if (allCh == null) {
			return "";
		}
		final XmlBuilder xml = new XmlBuilder();
		xml.addElem("<ram:SpecifiedTradeAllowanceCharge>", section -> {

			section.addElem("<ram:ChargeIndicator>", group -> {
				group.addTextElem("<udt:Indicator>", allCh.isCharge() ? "true" : "false");
			});

			if (allCh.getPercent() != null) {
				section.addTextElem("<ram:CalculationPercent>", format02(allCh.getPercent()));
				section.addTextElem("<ram:BasisAmount>", format22(allCh.getBasisAmount()));
			}

			section.addTextElem("<ram:ActualAmount>", format22(allCh.getNetAmount()));

			section.addTextElemIfNotBlank("<ram:ReasonCode>", allCh.getReasonCode());
			section.addTextElemIfNotBlank("<ram:Reason>", allCh.getReason());

			section.addElem("<ram:CategoryTradeTax>", group -> {
				group.addTextElem("<ram:TypeCode>", "VAT");
				group.addTextElem("<ram:CategoryCode>", allCh.getTaxCode());
				if (TaxCategoryCodes.needsTaxRate(allCh.getTaxCode())) {
					group.addTextElem("<ram:RateApplicablePercent>", //
							format02(allCh.getTaxRate()));
				}
			});
		});
		return xml.toString();
	}

	protected String toXml(final Payment payment) {
		if (payment == null) {
			return "";
		}
		final XmlBuilder xml = new XmlBuilder();

		for (final PaymentMethod paymentMethod : payment.getPaymentMethods()) {
			// One payment means element is written per method. A blank type code returns from the
			// lambda before anything is added, so addElemIfNotBlank then drops that element.
			xml.addElemIfNotBlank("<ram:SpecifiedTradeSettlementPaymentMeans>", section -> {

				final String typeCode = paymentMethod.getTypeCode();
				if (isBlank(typeCode)) {
					return;
				}
				section.addTextElem("<ram:TypeCode>", typeCode);

				final String information = paymentMethod.getInformation(paymentMethod.getDefaultInformationForType());
				section.addTextElemIfNotBlank("<ram:Information>", information);

				if (paymentMethod.isCard() && isNotBlank(paymentMethod.getCardNumber())) {
					section.addElem("<ram:ApplicableTradeSettlementFinancialCard>", group -> {
						// The card number is trimmed before writing, unlike the other payment
						// fields.
						group.addTextElem("<ram:ID>", paymentMethod.getCardNumber().trim());
						group.addTextElemIfNotBlank("<ram:CardholderName>", paymentMethod.getCardHolderName());
					});
				}
				// Credit transfer types carry the payee account, direct debit (59) the payer account
				if (typeCode.equals("30") || typeCode.equals("42") || typeCode.equals("58")) {
					section.addElemIfNotBlank("<ram:PayeePartyCreditorFinancialAccount>", group -> {
						group.addTextElemIfNotBlank("<ram:IBANID>", paymentMethod.getIbanNoSpaces());
						group.addTextElemIfNotBlank("<ram:AccountName>", paymentMethod.getAccountName());
						// The proprietary account number is written only when no IBAN is set, so
						// an account is never given both ways.
						if (isBlank(paymentMethod.getIban())) {
							group.addTextElemIfNotBlank("<ram:ProprietaryID>", paymentMethod.getBan());
						}
					});
					section.addElemIfNotBlank("<ram:PayeeSpecifiedCreditorFinancialInstitution>", group -> {
						group.addTextElemIfNotBlank("<ram:BICID>", paymentMethod.getBic());
					});
				} else if (typeCode.equals("59") && isNotBlank(paymentMethod.getIban())) {
					section.addElem("<ram:PayerPartyDebtorFinancialAccount>", group -> {
						group.addTextElem("<ram:IBANID>", paymentMethod.getIbanNoSpaces());
					});
				}

			});
		}

		return xml.toString();
	}

	protected String toXml(final AdvancePayment advancePayment) {
		// Returns "" unless the advance payment exists and has taxes, so a payment without taxes
		// produces no element.
		if (advancePayment != null && advancePayment.hasTaxes()) {

			final XmlBuilder xml = new XmlBuilder();
			xml.addElem("<ram:SpecifiedAdvancePayment>", section -> {
				section.addTextElem("<ram:PaidAmount>", format22(advancePayment.getPaidAmount()));

				if (advancePayment.getReceivedDate() != null) {
					section.addXmlElem("<ram:FormattedReceivedDateTime>",
							DATE_FORMAT.qdtDts(advancePayment.getReceivedDate()));
				}

				for (final TaxItem tax : advancePayment.getTaxes()) {
					// A missing tax code defaults to "S" and a missing rate to zero. The rate is
					// written even for codes for which the header breakdown would leave it out.
					final String taxCode = tax.getTaxCode() == null ? "S" : tax.getTaxCode();
					final boolean setExemptionReason = TaxCategoryCodes.needsExemptionReason(taxCode);
					section.addElem("<ram:IncludedTradeTax>", group -> {
						group.addTextElem("<ram:CalculatedAmount>",
								format22(tax.getTaxAmount()));
						group.addTextElem("<ram:TypeCode>", "VAT");
						if (setExemptionReason) {
							group.addTextElemIfNotBlank("<ram:ExemptionReason>", tax.getExemptionReason());
						}
						group.addTextElem("<ram:CategoryCode>", taxCode);
						if (setExemptionReason) {
							group.addTextElemIfNotBlank("<ram:ExemptionReasonCode>", tax.getExemptionReasonCode());
						}
						group.addTextElem("<ram:RateApplicablePercent>",
								format02(tax.getTaxRate() == null ? BigDec.ZERO : tax.getTaxRate()));
					});
				}

				final DocumentReference ref = advancePayment.getInvoiceReference();
				if (ref != null && isNotBlank(ref.getId())) {
					section.addElem("<ram:InvoiceSpecifiedReferencedDocument>", group -> {
						group.addTextElem("<ram:IssuerAssignedID>", ref.getId());
						group.addTextElemIfNotBlank("<ram:TypeCode>", ref.getTypeCode());
						if (ref.getIssueDate() != null) {
							group.addXmlElem("<ram:FormattedIssueDateTime>",
									DATE_FORMAT.qdtDts(ref.getIssueDate()));
						}
					});
				}
			});

			return xml.toString();
		}

		return "";
	}

	/**
	 * The basis date and period measure appear only together, when a base date is set. The
	 * discount basis amount is always the invoice gross total, tagged with the invoice currency.
	 */
	protected String toXml(final PaymentDiscountTerms discountTerms) {
		if (discountTerms == null) {
			return "";
		}
		final XmlBuilder xml = new XmlBuilder();
		xml.addElem("<ram:ApplicableTradePaymentDiscountTerms>", group -> {
			if (discountTerms.getBaseDate() != null) {
				group.addXmlElem("<ram:BasisDateTime>",
						DATE_FORMAT.udtDts(discountTerms.getBaseDate()));
				group.addElem("<ram:BasisPeriodMeasure>", (field, node) -> {
					node.setAttrib("unitCode", discountTerms.getBasePeriodUnitCode());
					field.add(discountTerms.getBasePeriodMeasure());
				});
			}

			group.addElem("<ram:BasisAmount>", (field, node) -> {
				node.setAttrib("currencyID", invoice.getCurrencyCode());
				field.add(format2X(invoice.getTotals().getGrossAmount()));
			});

			group.addTextElem("<ram:CalculationPercent>",
					format02(discountTerms.getCalculationPercentage()));
		});
		return xml.toString();
	}

}
