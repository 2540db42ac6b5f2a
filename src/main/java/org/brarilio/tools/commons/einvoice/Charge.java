/*
 * A charge whose flag is fixed to true; setIsCharge throws on false and ignores true.
 */
package org.brarilio.tools.commons.einvoice;

public class Charge extends AllowanceCharge {

	public Charge() {
		super(true);
	}

	@Override
	public void setIsCharge(boolean isCharge) {
		if (!isCharge) {
			throw new RuntimeException("isCharge must be true");
		}
	}

}
