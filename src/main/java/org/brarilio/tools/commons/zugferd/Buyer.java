/*
 * Buyer-side trade party that adds nothing to TradeParty.
 */
package org.brarilio.tools.commons.zugferd;

public class Buyer extends TradeParty {

}
