/*
 * An allowance-only AllowanceCharge: constructed non-charge, and setIsCharge rejects true with a
 * RuntimeException.
 */
package org.brarilio.tools.commons.invoice;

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
