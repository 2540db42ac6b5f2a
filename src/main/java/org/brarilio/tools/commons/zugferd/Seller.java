package org.brarilio.tools.commons.zugferd;

/**
 * The seller of the invoice.
 */
public class Seller extends TradeParty {

}
