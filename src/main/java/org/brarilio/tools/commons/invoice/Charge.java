/*
 * A charge-only AllowanceCharge: constructed as a charge, and setIsCharge rejects false with a
 * RuntimeException.
 */
package org.brarilio.tools.commons.invoice;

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
