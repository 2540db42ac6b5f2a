/*
 * Holds one means of payment for an invoice as a mutable bean: the payment type code plus optional
 * bank account, direct debit mandate, creditor, card data and a QR code flag. Setters store values
 * as given with no check, and callers read the raw values through the getters. The type code alone
 * drives the derived answers for default information text, direct debit and card. Account numbers
 * can also be read with spaces removed where output needs a compact form.
 */
package org.brarilio.tools.commons.einvoice;

public class PaymentMethod {

    // Payment means type code (UNTDID 4461), e.g.
    // 30 credit transfer, 42 payment to bank account, 58 SEPA credit transfer, 59 SEPA direct debit,
    // 48 bank card, 54 credit card, 55 debit card

    // BT-81 (code)
    private String typeCode;

    // BT-84
    private String iban;
    // BT-86, the BIC
    private String bic;
    // BT-85
    private String accountName;

    // BT-89
    private String directDebitMandate;

    // BT-82
    private String information;

    // ---- BT-90 -----
    private String creditorId;

    // national bank account number
    private String ban;
    private String bankName;

    // ---- BG-18, payment card ----
    // BT-87 Zahlungskartenkonto-Kontonummer. Commonly only the last 4 digits are shown.
    private String cardNumber;
    // BT-88 Karteninhaber
    private String cardHolderName;
    // card network, e.g. MasterCard, Visa, American Express, Diners Club, Discover, JCB, Maestro
    private String cardNetwork;

    /**
     * Plain flag set by callers; nothing in this class reads it besides its getter.
     */
    private boolean qrCode;

    public PaymentMethod() {
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getIban() {
        return iban;
    }

    /**
     * Returns null for a null IBAN; otherwise trims and removes ordinary spaces only, so " DE12
     * 3456 7890 " becomes "DE1234567890" while any tabs inside the value stay.
     */
    public String getIbanNoSpaces() {
        if (iban == null) return null;
        return iban.trim().replace(" ", "");
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getDirectDebitMandate() {
        return directDebitMandate;
    }

    public void setDirectDebitMandate(String directDebitMandate) {
        this.directDebitMandate = directDebitMandate;
    }

    public String getInformation() {
        return information;
    }

    /**
     * Falls back to defaultValue when the information is null, empty or only whitespace, so a
     * blank entry never reaches the output.
     */
    public String getInformation(String defaultValue) {
        return information == null || information.isBlank() ? defaultValue : information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    /**
     * Maps only the codes 30, 42, 58 and 59 to an English text; a null code, the card codes 48, 54
     * and 55 and any other code give an empty string, never null.
     */
    public String getDefaultInformationForType() {
        String tc = getTypeCode();
        if (tc == null) return "";
        if (tc.equals("30")) return "Credit transfer";
        else if (tc.equals("42")) return "Payment to bank account";
        else if (tc.equals("58")) return "SEPA credit transfer";
        else if (tc.equals("59")) return "SEPA direct debit";
        return "";
    }

    public String getCreditorId() {
        return creditorId;
    }

    public void setCreditorId(String creditorId) {
        this.creditorId = creditorId;
    }

    public String getBan() {
        return ban;
    }

    /**
     * Same normalisation as getIbanNoSpaces: null stays null, otherwise the value is trimmed with
     * every space removed.
     */
    public String getBanNoSpaces() {
        if (ban == null) return null;
        return ban.trim().replace(" ", "");
    }

    public void setBan(String ban) {
        this.ban = ban;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * True only for code 59, compared on the literal so a null type code gives false;
     * isSepaDirectDebit makes exactly the same check.
     */
    public boolean isDirectDebit() {
        return "59".equals(typeCode);
    }

    public boolean isCard() {
        // bank card, credit card, debit card
        return "48".equals(typeCode) || "54".equals(typeCode) || "55".equals(typeCode);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNetwork() {
        return cardNetwork;
    }

    public void setCardNetwork(String cardNetwork) {
        this.cardNetwork = cardNetwork;
    }

    public boolean isSepaDirectDebit() {
        return "59".equals(typeCode);
    }
}
