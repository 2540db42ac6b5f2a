/*
 * A buying-side trade party that adds no members of its own to TradeParty.
 */
package org.brarilio.tools.commons.invoice;

public class Buyer extends TradeParty {
}
