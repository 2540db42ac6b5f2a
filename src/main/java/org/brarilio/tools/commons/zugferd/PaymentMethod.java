/*
 * Holds the details of one payment method: a type code, free-text information, account
 * identifiers, a direct-debit mandate, a creditor ID and a bank name. Every field is a plain
 * string that is set and read without checks.
 */
package org.brarilio.tools.commons.zugferd;

/**
 * One payment method
 */
public class PaymentMethod {
    /**
     * Payment type code, see {@link PaymentTypeCode}
     */
    private String typeCode;

    private String information;

    /**
     * IBAN and BAN are stored in separate fields; nothing here requires either one or makes one
     * exclude the other.
     */
    private String iban;

    private String ban;

    private String bic;

    private String accountName;

    /**
     * Direct-debit mandate ID.
     */
    private String directDebitMandate;

    /**
     * Creditor ID
     */
    private String creditorId;

    private String bankName;


    // Properties


    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Any string is stored. It is not checked against PaymentTypeCode, whose forCode returns null
     * for codes it does not know.
     */
    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getIban() {
        return iban;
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

    /**
     * Stored as given; nothing here ties it to the direct-debit type code.
     */
    public void setDirectDebitMandate(String directDebitMandate) {
        this.directDebitMandate = directDebitMandate;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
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

    public void setBan(String ban) {
        this.ban = ban;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

}
