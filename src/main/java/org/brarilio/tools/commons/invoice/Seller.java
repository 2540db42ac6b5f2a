/*
 * Seller party of an invoice; adds no members to TradeParty.
 */
package org.brarilio.tools.commons.invoice;

public class Seller extends TradeParty {
}
