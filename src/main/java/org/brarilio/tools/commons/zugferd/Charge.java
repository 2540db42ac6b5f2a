/*
 * Concrete AllowanceCharge that reports itself as a charge, never as an allowance.
 */
package org.brarilio.tools.commons.zugferd;

public class Charge extends AllowanceCharge {

	@Override
	public boolean isCharge() {
		return true;
	}

	@Override
	public boolean isAllowance() {
		return false;
	}

}
