package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks the amounts the data file gave against the amounts calculated from the other fields of the same
 * object (items, allowances, charges, VAT breakdown and totals).
 * 
 * Only amounts that were registered as given are checked. An amount that is off by no more than 2 cent is
 * only rounding. All problems found are collected and reported together in one exception.
 *
 */
final class GivenAmountsCheck {

	/** eine Abweichung bis zu 2 Cent ist Rundung, nichts für die Fehlerliste */
	private static final BigDec SLACK = new BigDec("0.02");
	/** für den Steuerbetrag: eine Abweichung unter 1,00 wird hingenommen */
	private static final BigDec VAT_SLACK = BigDec.ONE;
		
	/** the field names used with give() */
	static final String AMOUNT = "amount";
	static final String PERCENT = "percent";
	static final String BASIS = "basis";
	static final String TAX = "tax";
		
	/** object -> (field -> key under which the value was given) */
	private final IdentityHashMap<Object, Map<String, String>> given = new IdentityHashMap<>();
	/** the keys of the given totals */
	private final Map<String, String> givenTotals = new HashMap<>();
	/** some position is not in the totals: taxes and totals are not checked */
	private boolean hasPositionsNotInTotals;
	/** allowances/ charges whose basis is what the ones before them leave (one on top of the other) */
	private final Set<AllowanceCharge> cascadeBasis = Collections.newSetFromMap(new IdentityHashMap<>());
	/** the allowances/ charges entered as an amount, their percent is dropped if it does not fit the amount */
	private final Set<AllowanceCharge> enteredAsAmount = Collections.newSetFromMap(new IdentityHashMap<>());
	
	/**
	 * Remembers that this field of the object was given (key = the key under which it stood).
	 * 
	 * @param obj the object (LineItem, Allowance, Charge, TaxItem)
	 * @param field AMOUNT, PERCENT, BASIS or TAX
	 * @param key das Feld, unter dem der Wert stand
	 */
	void give(Object obj, String field, String key) {
		// A null key means the value was not given, so nothing is recorded and the field stays
		// unchecked.
		if (key != null) {
			// Identity keyed: two equal but distinct objects are tracked separately; a second give
			// for the same field replaces the key.
			given.computeIfAbsent(obj, x -> new HashMap<>()).put(field, key);
		}
	}
	
	/**
	 * Remembers that the data file gave this total (key = the key under which it stood).
	 * 
	 * @param field e.g. netAmount
	 * @param key the given key
	 */
	void giveTotal(String field, String key) {
		if (key != null) {
			givenTotals.put(field, key);
		}
	}
	
	/**
	 * Some position is not in the totals: the VAT breakdown and the totals are then not checked.
	 */
	void positionNotInTotals() {
		hasPositionsNotInTotals = true;
	}
	
	/**
	 * An allowance/ a charge is calculated as a cascade (one on top of the other): its basis is what the ones
	 * before it leave, which the message then says.
	 * 
	 * @param allCh the allowance/ the charge
	 */
	void cascadeBasis(AllowanceCharge allCh) {
		cascadeBasis.add(allCh);
	}
	
	/**
	 * An allowance/ a charge was entered as an amount; its percent is dropped if it does not fit the amount.
	 * 
	 * @param allCh the allowance/ the charge
	 */
	void enteredAsAmount(AllowanceCharge allCh) {
		enteredAsAmount.add(allCh);
	}
	
	/** the key, under which the given field stood */
	private String key(Object obj, String field) {
		Map<String, String> m = given.get(obj);
		return m == null ? null : m.get(field);
	}
	
	/**
	 * For allowances/ charges entered as an amount, drops the percent if it does not fit the amount (off by
	 * more than SLACK), so that the amount alone applies.
	 * 
	 * Must run before the checks.
	 */
	private void dropDerivedPercents(Invoice invoice) {
		for (LineItem item : invoice.getItems()) {
			for (AllowanceCharge allCh : item.getAllowancesAndCharges()) {
				dropDerivedPercent(allCh, item.getTotalPrice());
			}
		}
		for (AllowanceCharge allCh : documentAllowancesAndCharges(invoice)) {
			dropDerivedPercent(allCh, invoice.getTotals().getItemsNetAmount());
		}
	}
	
	private void dropDerivedPercent(AllowanceCharge allCh, BigDec defaultBasis) {
		// only allowances/ charges entered as an amount that also carry a percent
		if (! enteredAsAmount.contains(allCh) || allCh.getPercent() == null || allCh.getNetAmount() == null) {
			return;
		}
		BigDec basis = allCh.getBasisAmount(defaultBasis);
		if (basis != null && isOff(allCh.getNetAmount(), basis.percentVal(allCh.getPercent()), SLACK)) {
			// The same object is seen again by checkAllowanceCharge, which returns early once the
			// percent is null.
			allCh.setPercent((BigDec) null); // the amount stays, the percent no longer applies
		}
	}
	
	private static List<AllowanceCharge> documentAllowancesAndCharges(Invoice invoice) {
		List<AllowanceCharge> result = new ArrayList<>();
		Collections.addAll(result, invoice.getAllowances());
		Collections.addAll(result, invoice.getCharges());
		return result;
	}
		
	/**
	 * Performs the check. The amounts of all items are calculated first. Throws an exception, if the given
	 * amounts do not fit together.
	 * 
	 * @param invoice the invoice
	 * @throws IllegalArgumentException if the given amounts do not fit together
	 */
	void check(Invoice invoice) {
		LineItem[] items = invoice.getItems();
		for (LineItem item : items) {
			// Item net amounts and totals used below are only filled in after this, so it must run
			// before every check.
			item.calculateAmounts(); // the amounts that are left out get calculated anyway
		}
		// Must follow calculateAmounts and precede the checks: a percent that is dropped here
		// makes checkAllowanceCharge skip that allowance/ charge instead of reporting it.
		dropDerivedPercents(invoice); // bevor die gegebenen Beträge überprüft werden
		List<String> problems = new ArrayList<>();
		for (int i = 0; i < items.length; i++) {
			checkItem(problems, items[i], i + 1);
		}
		BigDec itemsNet = invoice.getTotals().getItemsNetAmount(); // die Summe der Positionen
		int num = 0;
		for (Allowance a : invoice.getAllowances()) {
			num++;
			checkAllowanceCharge(problems, "allowance " + num + named(a.getReason()), a, itemsNet, "the sum of the item net amounts");
		}
		num = 0;
		for (Charge c : invoice.getCharges()) {
			num++;
			checkAllowanceCharge(problems, "charge " + num + named(c.getReason()), c, itemsNet, "the sum of the item net amounts");
		}
		// With a position outside the totals the sums cannot match, so taxes and totals are
		// skipped entirely, not reported.
		if (! hasPositionsNotInTotals) {
			checkTaxes(problems, invoice);
			checkTotals(problems, invoice);
		}
		if (! problems.isEmpty()) {
			// All problems go into one exception so every wrong amount is reported at once.
			StringBuilder sb = new StringBuilder("Invoice data: given amounts do not add up. PDF24 calculates the amounts that are left out, but uses given ones as they are:");
			for (String problem : problems) {
				sb.append("\n- ").append(problem);
			}
			sb.append("\nCorrect these amounts or leave them out.");
			throw new IllegalArgumentException(sb.toString());
		}
	}
	
	/**
	 * @param problems buffer for the problems
	 * @param item the item
	 * @param pos the position in the output
	 */
	private void checkItem(List<String> problems, LineItem item, int pos) {
		String desc = "item " + pos;
		if (item.getLineId() != null && ! item.getLineId().isBlank()) {
			desc += " (lineId " + item.getLineId() + ")";
		}
		desc += named(item.getProduct() == null ? null : item.getProduct().getName());
		int num = 0;
		for (Allowance a : item.getAllowances()) { // the allowances/ charges of the item
			num++;
			checkAllowanceCharge(problems, desc + ", allowance " + num, a, item.getTotalPrice(), "quantity x price of the item");
		}
		num = 0;
		for (Charge c : item.getCharges()) {
			num++;
			checkAllowanceCharge(problems, desc + ", charge " + num, c, item.getTotalPrice(), "quantity x price of the item");
		}
		String amountKey = key(item, AMOUNT);
		if (amountKey != null) { // net amount without VAT
			// Net = quantity x price / basisQuantity + charges - allowances, e.g. 3 x 10.00 / 1 +
			// 0 - 2.00 = 28.00.
			BigDec expected = item.getQuantity().multiply(item.getPrice()).divide(item.getBasisQuantity())
					.plus(item.getChargesTotal()).minus(item.getAllowancesTotal());
			if (isOff(item.getNetAmount(), expected, SLACK)) {
				String formula = plain(item.getQuantity()) + " x " + plain(item.getPrice())
						+ (item.getBasisQuantity().isOne() ? "" : " / " + plain(item.getBasisQuantity()))
						+ (item.getChargesTotal().isZero() ? "" : " + " + amount(item.getChargesTotal()))
						+ (item.getAllowancesTotal().isZero() ? "" : " - " + amount(item.getAllowancesTotal()));
				problems.add(desc + ": \"" + amountKey + "\" is " + amount(item.getNetAmount()) + ", but quantity x price"
						+ (item.getBasisQuantity().isOne() ? "" : " / basisQuantity") + " + charges - allowances gives "
						+ amount(expected) + " (" + formula + ")");
			}
		}
	}
	
	/**
	 * Check of one allowance/ charge: the given amount against percent x basis.
	 * 
	 * The basis is the allowance's/ charge's own basis amount or the given default basis. Only checked if an
	 * amount was given and both percent and amount are there.
	 * 
	 * @param problems buffer for the problems
	 * @param desc name of the allowance/ charge in the message
	 * @param allCh the allowance/ the charge
	 * @param defaultBasis the basis that is used, if no basis is given
	 * @param defaultBasisText description of the basis in the message
	 */
	private void checkAllowanceCharge(List<String> problems, String desc, AllowanceCharge allCh, BigDec defaultBasis, String defaultBasisText) {
		String amountKey = key(allCh, AMOUNT);
		if (amountKey == null || allCh.getPercent() == null || allCh.getNetAmount() == null) {
			return; // nothing given to check
		}
		BigDec basis = allCh.getBasisAmount(defaultBasis);
		if (basis == null) {
			return; // no basis to check against
		}
		// Basis and percent are rounded first, so the expected value follows the rounded figures
		// the message shows; e.g. basis 100.004 and 10 % give 10.00.
		BigDec expected = basis.roundAmount().percentVal(allCh.getPercent().roundPercent());
		if (isOff(allCh.getNetAmount(), expected, SLACK)) {
			String basisKey = key(allCh, BASIS);
			// The basis description prefers the given basis key, then the cascade note, then the
			// default text.
			String desc2 = basisKey != null ? "of \"" + basisKey + "\" " + amount(basis) :
					cascadeBasis.contains(allCh) ? "of " + amount(basis) + " (one on top of the other: what the ones before it leave)" :
							"of " + amount(basis) + " (" + defaultBasisText + ")";
			problems.add(desc + ": \"" + amountKey + "\" is " + amount(allCh.getNetAmount()) + ", but \""
					+ (key(allCh, PERCENT) == null ? PERCENT : key(allCh, PERCENT)) + "\" " + plain(allCh.getPercent()) + " % " + desc2 + " gives " + amount(expected));
		}
	}
	
	/**
	 * VAT category lines against items, allowances, charges and the tax rate.
	 * 
	 * The net amount of a category is the sum of its items and of the document level charges and allowances
	 * that carry its VAT code - allowances minus, charges plus.
	 * 
	 * @param problems buffer for the problems
	 * @param invoice the invoice
	 */
	private void checkTaxes(List<String> problems, Invoice invoice) {
		for (TaxItem tax : invoice.getTaxBreakdown().getTaxItems()) {
			String amountKey = key(tax, AMOUNT);
			String taxKey = key(tax, TAX);
			if (amountKey == null && taxKey == null) {
				continue;
			}
			TaxCodeRate tr = tax.getTaxCodeRate();
			String desc = "VAT breakdown (taxes) " + tax.getTaxCode() + (tax.getTaxRate() == null ? "" : " " + plain(tax.getTaxRate()) + " %");
			if (amountKey != null) {
				BigDec expected = BigDec.ZERO;
				for (LineItem item : invoice.getItems()) {
					// Items without a product never count toward any category; tr is compared with
					// equals, so code and rate must both match.
					if (item.getProduct() != null && tr.equals(item.getProduct().getTaxCodeRate())) {
						expected = expected.plus(item.getNetAmount().roundAmount());
					}
				}
				for (Charge c : invoice.getCharges()) {
					if (tr.equals(c.getTaxCodeRate())) {
						expected = expected.plus(cents(c.getNetAmount()));
					}
				}
				for (Allowance a : invoice.getAllowances()) {
					if (tr.equals(a.getTaxCodeRate())) {
						expected = expected.minus(cents(a.getNetAmount()));
					}
				}
				// Category net is compared to the cent with no slack, unlike items and allowances/
				// charges.
				if (! sameCent(tax.getNetAmount(), expected)) {
					problems.add(desc + ": \"" + amountKey + "\" is " + amount(tax.getNetAmount())
							+ ", but the items, allowances and charges of this VAT category add up to " + amount(expected));
				}
			}
			// The tax check needs a net amount; without one the given tax is not checked even
			// though its key was given.
			if (taxKey != null && tax.getNetAmount() != null) {
				BigDec rate = tax.getTaxRate() == null ? BigDec.ZERO : tax.getTaxRate();
				BigDec expected = tax.getNetAmount().roundAmount().percentVal(rate).roundAmount();
				// The tax amount is compared to a whole 1.00, not SLACK: for a zero rate any cent
				// is off, otherwise a deviation of exactly 1.00 already counts as off (>= rather
				// than >).
				boolean off = rate.isZero() ? ! sameCent(tax.getTaxAmount(), BigDec.ZERO) :
						tax.getTaxAmount().minus(expected).getValue().abs().compareTo(VAT_SLACK.getValue()) >= 0;
				if (off) {
					problems.add(desc + ": \"" + taxKey + "\" is " + amount(tax.getTaxAmount())
							+ ", but " + plain(rate)+ " % of " + amount(tax.getNetAmount()) + " is " + amount(expected)
							+ (rate.isZero() ? "" : " (rounded otherwise it may differ by less than 1.00)"));
				}
			}
		}
	}
	
	/**
	 * The totals against the items, the document level allowances/ charges and the VAT breakdown.
	 * 
	 * @param problems buffer for the problems
	 * @param invoice the invoice
	 */
	private void checkTotals(List<String> problems, Invoice invoice) {
		Totals t = invoice.getTotals();
		BigDec items = BigDec.ZERO;
		for (LineItem item : invoice.getItems()) {
			items = items.plus(item.getNetAmount().roundAmount());
		}
		checkTotal(problems, "itemsNetAmount", t.getItemsNetAmount(), items, "the sum of the item net amounts");
		BigDec allowances = BigDec.ZERO;
		for (Allowance a : invoice.getAllowances()) {
			allowances = allowances.plus(cents(a.getNetAmount()));
		}
		checkTotal(problems, "allowancesNetAmount", t.getAllowancesNetAmount(), allowances, "the sum of the document level allowances");
		BigDec charges = BigDec.ZERO;
		for (Charge c : invoice.getCharges()) {
			charges = charges.plus(cents(c.getNetAmount()));
		}
		checkTotal(problems, "chargesNetAmount", t.getChargesNetAmount(), charges, "the sum of the document level charges");
		// netAmount = itemsNetAmount - allowancesNetAmount + chargesNetAmount
		BigDec net = t.getItemsNetAmount().roundAmount().minus(t.getAllowancesNetAmount().roundAmount()).plus(t.getChargesNetAmount().roundAmount());
		checkTotal(problems, "netAmount", t.getNetAmount(), net, "itemsNetAmount - allowancesNetAmount + chargesNetAmount: "
				+ amount(t.getItemsNetAmount()) + " - " + amount(t.getAllowancesNetAmount()) + " + " + amount(t.getChargesNetAmount()));
		BigDec tax = BigDec.ZERO;
		for (TaxItem ti : invoice.getTaxBreakdown().getTaxItems()) {
			tax = tax.plus(cents(ti.getTaxAmount()));
		}
		checkTotal(problems, "taxAmount", t.getTaxAmount(), tax, "the sum of the VAT breakdown");
		// Gross uses the summed VAT breakdown, not the given taxAmount total.
		BigDec gross = t.getNetAmount().roundAmount().plus(tax);
		checkTotal(problems, "grossAmount", t.getGrossAmount(), gross, "netAmount + VAT: " + amount(t.getNetAmount()) + " + " + amount(tax));
		BigDec due = t.getGrossAmount().roundAmount().minus(t.getPrepaidAmount().roundAmount()).plus(t.getRoundingAmount().roundAmount());
		checkTotal(problems, "dueAmount", t.getDueAmount(), due, "grossAmount - paidAmount + roundingAmount: "
				+ amount(t.getGrossAmount()) + " - " + amount(t.getPrepaidAmount()) + " + " + amount(t.getRoundingAmount()));
	}
	
	private void checkTotal(List<String> problems, String field, BigDec amount, BigDec expected, String desc) {
		String key = givenTotals.get(field);
		// A total is only checked when it was given under a key and is present; a missing amount
		// is never a problem.
		if (key != null && amount != null && ! sameCent(amount, expected)) {
			problems.add("totals: \"" + key + "\" is " + amount(amount) + ", but " + desc + " gives " + amount(expected));
		}
	}
	
	/**
	 * A missing amount counts as zero in the sums.
	 */
	private static BigDec cents(BigDec a) {
		return a == null ? BigDec.ZERO : a.roundAmount();
	}
	
	/** the given amount deviates by more than the slack from the calculated one (within the slack it is just rounding) */
	private static boolean isOff(BigDec given, BigDec expected, BigDec slack) {
		// Strictly greater: a difference of exactly SLACK (0.02) still counts as rounding.
		return given.minus(expected).getValue().abs().compareTo(slack.getValue()) > 0;
	}
	
	/** same amount to the cent */
	private static boolean sameCent(BigDec a, BigDec b) {
		// Compares after rounding, so 10.004 and 10.00 are the same cent.
		return a.roundAmount().equals(b.roundAmount());
	}
	
	/** for the messages: amount with two decimals, "-" if there is none */
	private static String amount(BigDec amount) {
		return amount == null ? "-" : amount.format(2, 2);
	}
	
	/** for the messages: number with up to 10 decimals, "-" if there is none */
	private static String plain(BigDec n) {
		return n == null ? "-" : n.format(0, 10);
	}
	
	/** " \"name\"" for the messages or an empty string */
	private static String named(String name) {
		return name == null || name.isBlank() ? "" : " \"" + name.strip() + "\"";
	}
}
