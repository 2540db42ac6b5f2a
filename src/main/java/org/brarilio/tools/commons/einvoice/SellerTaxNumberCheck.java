/*
 * Decides whether an invoice should carry WARNING: a seller in Germany with neither VAT ID nor tax
 * number whose invoice is not wholly outside the scope of VAT. It is a static helper only; it
 * reports a result and never changes the invoice.
 */
package org.brarilio.tools.commons.einvoice;

public final class SellerTaxNumberCheck {

    public static final String WARNING =
            "Warning: the seller is in Germany, but the invoice has neither its tax number (Steuernummer, BT-32) " +
            "nor its VAT ID (USt-IdNr., BT-31). Invoices in Germany usually have to state one of them " +
            "(section 14 (4) UStG). The invoice was created all the same.";

    private SellerTaxNumberCheck() {
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * A null invoice, seller or address, or a country other than DE (trimmed, any case), gives
     * false. With both ids blank: rates O and S give true at S, only O gives false, no non-null
     * rate gives true; a null code counts as S.
     */
    public static boolean isMissing(Invoice invoice) {
        Seller seller = invoice == null ? null : invoice.getSeller();
        if (seller != null && seller.getAddress() != null) {
            final String country = seller.getAddress().getCountry();
            if (country != null && country.trim().equalsIgnoreCase("DE")) {
                if (isBlank(seller.getVatId()) && isBlank(seller.getTaxId())) {
                    // Only category O (outside the scope of VAT) does without a tax number;
                    // an invoice without any tax category counts as missing one.
                    boolean any = false;
                    for (TaxCodeRate taxCodeRate : invoice.collectTaxCodeRates()) {
                        if (taxCodeRate == null) {
                            continue;
                        }
                        any = true;
                        if (!TaxCategoryCodes.UNTAXED_SERVICE.equalsIgnoreCase(taxCodeRate.getCode("S").trim())) {
                            return true;
                        }
                    }
                    return !any;
                }
            }
        }

        return false;
    }
}
