/*
 * An allowance whose flag is fixed to false; setIsCharge throws on true and ignores false.
 */
package org.brarilio.tools.commons.einvoice;

public class Allowance extends AllowanceCharge {

	public Allowance() {
		super(false);
	}

	@Override
	public void setIsCharge(boolean isCharge) {
		if (isCharge) {
			throw new RuntimeException("isCharge must be false");
		}
	}

}
