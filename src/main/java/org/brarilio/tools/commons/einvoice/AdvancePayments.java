/*
 * Builds a text note listing an invoice's advance payments and their totals. makeNote writes one
 * line for each payment, with its reference data and amounts. For two or more payments it adds a
 * sum line: its tax breakdown comes from sumTaxes and its gross from sumPaid.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AdvancePayments {

	public static List<TaxItem> sumTaxes(AdvancePayment[] payments) {
		// Keyed by tax code and rate, so items that are equal under TaxCodeRate merge into one
		// sum; LinkedHashMap keeps the order in which each key first appears.
		LinkedHashMap<TaxCodeRate, TaxItem> sums = new LinkedHashMap<>();
		for (AdvancePayment payment : payments) {
			for (TaxItem t : payment.getTaxes()) {
				TaxItem sum = sums.get(t.getTaxCodeRate());
				if (sum == null) {
					sum = new TaxItem(t.getTaxCodeRate());
					// The new sum item is zeroed before the first addAmounts call adds into it.
					sum.setZeroAmounts();
					sums.put(t.getTaxCodeRate(), sum);
				}
				sum.addAmounts(t);
			}
		}
		return new ArrayList<TaxItem>(sums.values());
	}

	public static BigDec sumPaid(AdvancePayment[] payments) {
		BigDec sum = BigDec.V0;
		for (AdvancePayment payment : payments) {
			// Payments without a paid amount are skipped, not treated as an error; the total is
			// rounded to two decimals.
			if (payment.getPaidAmount() != null) {
				sum = sum.add(payment.getPaidAmount());
			}
		}
		return sum.roundAmount();
	}

	public static String makeNote(Invoice invoice) {
		AdvancePayment[] payments = invoice.getAdvancePayments();
		// No advance payments means no note, signalled by null rather than an empty string.
		if (payments.length == 0) {
			return null;
		}
		InvoiceLabels labels = invoice.getLabels();
		OutputOptions oo = invoice.getOutputOptions() == null ? new OutputOptions() : invoice.getOutputOptions();
		String symbol = invoice.needCurrencySymbol("\u20ac");
		StringBuilder sb = new StringBuilder(labels.get("advance-payments-title") + ":");
		for (AdvancePayment payment : payments) {
			ArrayList<String> head = new ArrayList<>();
			if (payment.getInvoiceId() != null && !payment.getInvoiceId().isBlank()) {
				head.add(labels.get("invoice-number") + " " + payment.getInvoiceId());
			}
			if (payment.getInvoiceIssueDate() != null) {
				head.add(labels.get("invoice-date") + " " + oo.formatDate(payment.getInvoiceIssueDate()));
			}
			if (payment.getReceivedDate() != null) {
				head.add(labels.get("payment-date") + " " + oo.formatDate(payment.getReceivedDate()));
			}
			String amounts = amounts(labels, oo, symbol, payment.getTaxes(), payment.getPaidAmount());
			// If no invoice number, invoice date or payment date is known, the line holds only the
			// amounts; otherwise the known parts are joined by commas and followed by a colon.
			sb.append("\n").append(head.isEmpty() ? amounts : String.join(", ", head) + ": " + amounts);
		}
		// With a single payment its own line already shows the total, so the sum line is added
		// only for two or more.
		if (payments.length > 1) {
			List<TaxItem> sums = sumTaxes(payments);
			String amounts = amounts(labels, oo, symbol, sums.toArray(new TaxItem[sums.size()]), sumPaid(payments));
			sb.append("\n").append(labels.get("sum")).append(": ").append(amounts);
		}
		return sb.toString();
	}

	private static String amounts(InvoiceLabels labels, OutputOptions oo, String symbol,
			TaxItem[] taxes, BigDec gross) {
		ArrayList<String> parts = new ArrayList<>();
		for (TaxItem t : taxes) {
			parts.add(labels.get("net") + " " + oo.formatAmount22(t.getNetAmount(), symbol) + ", " +
					labels.get("tax") + " " + oo.formatPercent(
							t.getTaxRate() == null ? BigDec.ZERO : t.getTaxRate()) + " " +
					oo.formatAmount22(t.getTaxAmount(), symbol));
		}
		String total = labels.get("gross") + " " + oo.formatAmount22(
				gross, symbol);
		// Each tax item yields net, tax rate and tax amount, and items are separated by semicolons
		// before the gross total; with no tax items only the gross is shown.
		return parts.isEmpty() ? total : String.join("; ", parts) + ", " + total;
	}

}
