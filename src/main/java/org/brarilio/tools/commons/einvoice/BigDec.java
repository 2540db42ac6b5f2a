/*
 * Wraps BigDecimal in a value type whose arithmetic returns new instances at 20 significant digits
 * with half-up rounding, and whose equality ignores scale. Amounts and percents are both rounded
 * to two decimals.
 */
package org.brarilio.tools.commons.einvoice;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BigDec {
	/**
	 * Division rounds to 20 digits, so non-terminating quotients such as 1 / 3 return a value
	 * instead of throwing.
	 */
	public static final MathContext MC = new MathContext(20, RoundingMode.HALF_UP);

	public static final BigDec V0 = new BigDec(0);
	public static final BigDec V1 = new BigDec(1);
	public static final BigDec V100 = new BigDec(100);
	public static final BigDec ZERO = BigDec.V0;
	public static final BigDec ONE = BigDec.V1;

	private BigDecimal value;

	private BigDec(BigDecimal val) {
		value = val;
	}

	public BigDec(long val) {
		this(Long.toString(val));
	}

	public BigDec(double val) {
		// Going through Double.toString keeps the short decimal form, so 0.1 becomes 0.1 rather
		// than its long binary expansion.
		this(Double.toString(val));
	}

	public BigDec(String val) {
		value = new BigDecimal(val, MC);
	}

	public BigDec multiply(BigDec val) {
		return new BigDec(value.multiply(val.value, MC));
	}

	public BigDec divide(BigDec val) {
		return new BigDec(value.divide(val.value, MC));
	}

	public BigDec plus(BigDec val) {
		return new BigDec(value.add(val.value, MC));
	}

	public BigDec add(BigDec val) {
		return plus(val);
	}

	public BigDec minus(BigDec val) {
		return new BigDec(value.subtract(val.value, MC));
	}

	public BigDec subtract(BigDec val) {
		return minus(val);
	}

	public BigDec negate() {
		return new BigDec(value.negate(MC));
	}

	public BigDec round(int scale) {
		return new BigDec(value.setScale(scale, RoundingMode.HALF_UP));
	}

	public BigDec roundAmount() {
		return round(2);
	}

	public BigDec roundPercent() {
		return round(2);
	}

	/**
	 * Example: 200 percentVal 19 is 200 × 19 / 100 = 38.
	 */
	public BigDec percentVal(BigDec percent) {
		return multiply(percent).divide(V100);
	}

	public int compareTo(BigDec other) {
		return this.value.compareTo(other.value);
	}

	public int compareTo(double other) {
		return this.value.compareTo(new BigDecimal(other));
	}

	public boolean isZero() {
		return ZERO.compareTo(this) == 0;
	}

	public boolean isOne() {
		return ONE.compareTo(this) == 0;
	}

	public BigDec stripTrailingZeros() {
		return new BigDec(value.stripTrailingZeros());
	}

	public String format(DecimalFormat format) {
		return format.format(value);
	}

	public String format(int minDecimals, int maxDecimals) {
		DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setGroupingUsed(false); // do not print grouping separator (thousands)
		df.setMaximumFractionDigits(maxDecimals);
		df.setMinimumFractionDigits(minDecimals);
		// Rounds half-up to maxDecimals before formatting; Locale.ROOT gives a dot as the
		// separator, so 1234.567 with (2, 2) prints 1234.57.
		return round(maxDecimals).format(df);
	}

	@Override
	public String toString() {
		return value.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BigDec) {
			// Uses compareTo, so 2.0 equals 2.00.
			return value.compareTo(((BigDec) obj).value) == 0;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Kept in line with equals: trailing zeros are stripped so 2.0 and 2.00 hash alike, and
		// zero of any scale maps to 0.
		return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
	}

	public BigDecimal getValue() {
		return value;
	}
}
