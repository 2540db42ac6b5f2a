/*
 * A trade party in the buyer role, adding no members to TradeParty.
 */
package org.brarilio.tools.commons.einvoice;

public class Buyer extends TradeParty {

}
