/*
 * A trade party in the seller role, adding nothing to TradeParty.
 */
package org.brarilio.tools.commons.einvoice;

public class Seller extends TradeParty {
}
