/*
 * Builds an Invoice model from a JSON document that is either read as UTF-8 text from a file or
 * handed over already parsed. toInvoice walks the root object and passes each nested object or
 * array to a converter that creates one model object. All converters read values through small
 * getOne lookups, which accept several alternative key names and take the first non-null value. An
 * absent object maps to null and an absent array to an empty array, while a value of the wrong
 * JSON type fails with ClassCastException. Every call to toInvoice writes into the same Invoice
 * instance held in a field and returns it.
 */
package org.brarilio.tools.commons.zugferd;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JsonToInvoice {

    /**
     * Root object that toInvoice and updateOutputOptionsFromInvoiceData read every top-level key
     * from; it is set once by whichever constructor runs.
     */
    private JSONObject invoiceData;
    /**
     * Created together with the converter and filled in place by toInvoice, so a second call
     * writes into this same object rather than into a fresh one.
     */
    private Invoice invoice = new Invoice();

    /**
     * Reads the whole file as UTF-8 text and parses it; a top-level JSON value that is not an
     * object makes the cast fail with ClassCastException.
     */
    public JsonToInvoice(File file) throws IOException {
        String invoiceDataStr = FileUtils.readFileToString(file, "UTF-8");
        invoiceData = (JSONObject) JSONValue.parse(invoiceDataStr);
    }

    /**
     * Keeps a reference to the given object without parsing or copying it, so changes made to it
     * before toInvoice runs are seen by the conversion.
     */
    public JsonToInvoice(JSONObject invoiceData) throws IOException {
        this.invoiceData = invoiceData;
    }

    /**
     * Null or empty input yields null, so optional date fields simply stay unset. Otherwise the
     * text is parsed with the yyyy-MM-dd pattern in the default time zone, giving midnight of that
     * day, and text that does not start with that pattern throws ParseException. A new formatter
     * is built on every call, so no formatter state is shared between calls.
     */
    public static Date toDate(String str) throws ParseException {
        if (str == null || str.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.parse(str);
    }

    /**
     * Tries the keys in the given order and returns the first non-null value, so a key present
     * with JSON null counts as absent and falls through to the next alias. For example, with keys
     * line1, street1 and street and only street set, the street value is returned. When no key
     * matches, the result is null.
     */
    private Object getOne(JSONObject data, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            Object o = data.get(keys[i]);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /**
     * Any non-string value is turned into its text by concatenation: the number 42 becomes "42",
     * true becomes "true", and a nested object or array becomes its toString text.
     */
    private String getOneStr(JSONObject data, String... keys) {
        Object v = getOne(data, keys);
        if (v != null && !(v instanceof String)) {
            return "" + v;
        }
        return (String) v;
    }

    /**
     * Plain cast with no parsing, so a quoted number such as "12.5" throws ClassCastException
     * here.
     */
    private Number getOneNum(JSONObject data, String... keys) {
        return (Number) getOne(data, keys);
    }

    /**
     * Goes through doubleValue, so a decimal such as 19.99 reaches BigDec as the nearest double,
     * and integers above 2^53 lose precision.
     */
    private BigDec getOneBigDec(JSONObject data, String... keys) {
        Number num = getOneNum(data, keys);
        return num == null ? null : new BigDec(num.doubleValue());
    }


    /**
     * Dates must be given as yyyy-MM-dd strings. A numeric value is first turned into its digits
     * by getOneStr and then fails to parse.
     */
    private Date getOneDate(JSONObject data, String... keys) throws ParseException {
        return toDate(getOneStr(data, keys));
    }

    private JSONObject getOneObj(JSONObject data, String... keys) {
        return (JSONObject) getOne(data, keys);
    }

    private JSONArray getOneArr(JSONObject data, String... keys) {
        return (JSONArray) getOne(data, keys);
    }

    /**
     * Only a real JSON boolean is used. A string "true" or the number 1 falls back to defVal.
     */
    private boolean getOneBool(JSONObject data, boolean defVal, String... keys) {
        final Object o = getOne(data, keys);
        return o != null && o instanceof Boolean
                ? (Boolean) o
                : defVal;
    }

    /**
     * Each field takes the first alias present. Country is read only from countryCode, and a
     * missing object yields null, not an empty Address.
     */
    private Address toAddress(JSONObject data) {
        if (data == null) {
            return null;
        }
        Address addr = new Address();
        addr.setStreet1(getOneStr(data, "line1", "street1", "street"));
        addr.setStreet2(getOneStr(data, "line2", "street2"));
        addr.setZip(getOneStr(data, "postCode", "zip"));
        addr.setCity(getOneStr(data, "city", "location"));
        addr.setCountry(getOneStr(data, "countryCode"));
        addr.setRegion(getOneStr(data, "region"));
        addr.setAdditionalLine(getOneStr(data, "line3", "street3", "additionalLine", "addition"));
        return addr;
    }

    private Contact toContact(JSONObject data) {
        if (data == null) {
            return null;
        }
        Contact contact = new Contact();
        contact.setName(getOneStr(data, "name"));
        contact.setEmail(getOneStr(data, "email"));
        contact.setPhone(getOneStr(data, "phone"));
        contact.setFax(getOneStr(data, "fax"));
        return contact;
    }

    /**
     * Fills the fields shared by both parties onto the passed instance, which lets toSeller and
     * toBuyer reuse one mapping. data must be non-null, which both callers check first. address
     * and contact are read directly by key, so a value there that is not an object throws
     * ClassCastException.
     */
    private TradeParty toTradeParty(TradeParty tradeParty, JSONObject data) {
        tradeParty.setName(getOneStr(data, "name"));
        tradeParty.setTradeName(getOneStr(data, "tradeName"));
        tradeParty.setTradeId(getOneStr(data, "tradeId"));
        tradeParty.setId(getOneStr(data, "id"));
        tradeParty.setIdTypeCode(getOneStr(data, "idTypeCode"));
        tradeParty.setTaxId(getOneStr(data, "taxId"));
        tradeParty.setVatId(getOneStr(data, "vatId"));
        tradeParty.setWeeeId(getOneStr(data, "weeeId"));
        tradeParty.setAddress(toAddress((JSONObject) data.get("address")));
        tradeParty.setContact(toContact((JSONObject) data.get("contact")));
        tradeParty.setLogoData(getOneStr(data, "logoData"));
        tradeParty.setLegalInfo(getOneStr(data, "legalInfo"));
        tradeParty.setElectronicAddress(getOneStr(data, "electronicAddress"));
        tradeParty.setWebsiteText(getOneStr(data, "websiteText", "website"));
        tradeParty.setWebsiteUrl(getOneStr(data, "websiteUrl"));
        tradeParty.setApplicableRule(getOneStr(data, "applicableRule"));
        return tradeParty;
    }

    /**
     * Returns null when the seller object is absent; otherwise a Seller filled through
     * toTradeParty.
     */
    private Seller toSeller(JSONObject data) {
        if (data == null) {
            return null;
        }
        Seller seller = new Seller();
        toTradeParty(seller, data);
        return seller;
    }

    private Buyer toBuyer(JSONObject data) {
        if (data == null) {
            return null;
        }
        Buyer buyer = new Buyer();
        toTradeParty(buyer, data);
        return buyer;
    }

    /**
     * The delivery date uses the same yyyy-MM-dd parsing as the invoice dates, and the nested
     * address goes through toAddress.
     */
    private DeliveryDetails toDeliveryDetails(JSONObject data) throws ParseException {
        if (data == null) {
            return null;
        }
        DeliveryDetails delivery = new DeliveryDetails();
        delivery.setRecipientName(getOneStr(data, "recipientName"));
        delivery.setLocationId(getOneStr(data, "locationId"));
        delivery.setDate(getOneDate(data, "date"));
        delivery.setAddress(toAddress((JSONObject) data.get("address")));
        return delivery;
    }

    private PaymentMethod toPaymentMethod(JSONObject data) {
        if (data == null) {
            return null;
        }
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTypeCode(getOneStr(data, "typeCode"));
        paymentMethod.setIban(getOneStr(data, "iban"));
        // The aliases are tried left to right, so ban wins over accountNumber when both are set.
        paymentMethod.setBan(getOneStr(data, "ban", "accountNumber", "bankAccountNumber", "accountId", "bankAccountId"));
        paymentMethod.setBic(getOneStr(data, "bic"));
        paymentMethod.setBankName(getOneStr(data, "bankName"));
        paymentMethod.setAccountName(getOneStr(data, "accountName", "bankAccountName"));
        paymentMethod.setDirectDebitMandate(getOneStr(data, "directDebitMandate", "mandate"));
        paymentMethod.setInformation(getOneStr(data, "information"));
        paymentMethod.setCreditorId(getOneStr(data, "creditorId", "creditorReference"));
        return paymentMethod;
    }

    /**
     * Each array element must be a JSON object. A JSON null element becomes a null entry, because
     * toPaymentMethod returns null for null.
     */
    private PaymentMethod[] toPaymentMethods(JSONArray arr) {
        if (arr == null) {
            return new PaymentMethod[0];
        }
        List<PaymentMethod> paymentMethods = new ArrayList<>();
        for (Object o: arr) {
            paymentMethods.add(toPaymentMethod((JSONObject) o));
        }
        return paymentMethods.toArray(new PaymentMethod[paymentMethods.size()]);
    }

    /**
     * Terms and reference come from the payment object itself; payment methods come either from
     * its methods array or from the fallback below.
     */
    private Payment toPayment(JSONObject data) {
        if (data == null) {
            return null;
        }
        Payment payment = new Payment();
        payment.setTerms(getOneStr(data, "terms"));
        payment.setReference(getOneStr(data, "reference"));
        PaymentMethod[] paymentMethods = toPaymentMethods(getOneArr(data, "methods"));
        // When methods is missing or empty, the payment object itself is read as a single method,
        // so a flat layout with typeCode and iban next to terms still works.
        if (paymentMethods.length == 0) {
            // ok, no methods, check if we got a single one included
            final PaymentMethod paymentMethod = toPaymentMethod(data);
            // The flat method is kept only if it has a typeCode. Without one, any iban or bic on
            // the payment object is dropped and no method is added.
            if (paymentMethod.getTypeCode() != null) {
                // ok, we have actually data for a payment method
                paymentMethods = new PaymentMethod[]{paymentMethod};
            }
        }
        payment.addPaymentMethods(paymentMethods);
        return payment;
    }

    /**
     * Reads from the same JSON object as the line item, so keys such as name, description and id
     * on an item end up on its Product.
     */
    private Product toProduct(JSONObject data) {
        if (data == null) {
            return null;
        }
        Product product = new Product();
        product.setUnit(getOneStr(data, "unit", "unitCode", "quantityUnit"));
        product.setName(getOneStr(data, "name"));
        product.setDescription(getOneStr(data, "description"));
        product.setTaxRate(getOneBigDec(data, "vatRate", "taxRate"));
        product.setTaxCode(getOneStr(data, "vatCode", "taxCode", "vatCategoryCode", "taxCategoryCode"));
        // id is the last alias, so sellerId or sellerAssignedId take precedence when present.
        product.setSellerAssignedId(getOneStr(data, "sellerId", "sellerAssignedId", "id"));
        product.setBuyerAssignedId(getOneStr(data, "buyerId", "buyerAssignedId"));
        // A missing or blank unit, including one made only of spaces, falls back to the PIECE unit
        // code.
        if (product.getUnit() == null || product.unit.isBlank()) {
            product.setUnit(UnitCode.PIECE.getCode());
        }
        return product;
    }

    /**
     * Shared mapping for allowances and charges at both line and document level; the target object
     * is filled in place. amount, totalAmount and totalNet are accepted in that order as fallbacks
     * for netAmount.
     */
    private void toAllowanceCharge(JSONObject data, AllowanceCharge allCh) throws Exception {
        allCh.setPercent(getOneBigDec(data, "percent", "rate"));
        allCh.setReason(getOneStr(data, "reason"));
        allCh.setNetAmount(getOneBigDec(data, "netAmount", "amount", "totalAmount", "totalNet"));
        allCh.setGrossAmount(getOneBigDec(data, "grossAmount", "totalGross"));
        allCh.setBasisAmount(getOneBigDec(data, "basisAmount"));
        allCh.setTaxAmount(getOneBigDec(data, "taxAmount", "vatAmount"));
        allCh.setTaxCode(getOneStr(data, "taxCode", "vatCode"));
        allCh.setTaxRate(getOneBigDec(data, "taxRate", "vatRate"));
    }

    private Allowance toItemAllowance(JSONObject data) throws Exception {
        if (data == null) {
            return null;
        }
        Allowance allowance = new Allowance();
        toAllowanceCharge(data, allowance);
        return allowance;
    }

    /**
     * Line-level allowances. A missing array gives an empty array, and each element must be a JSON
     * object.
     */
    private Allowance[] toItemAllowances(JSONArray arr) throws Exception {
        if (arr == null) {
            return new Allowance[0];
        }
        List<Allowance> allowances = new ArrayList<>();
        for (Object o: arr) {
            allowances.add(toItemAllowance((JSONObject) o));
        }
        return allowances.toArray(new Allowance[allowances.size()]);
    }

    private Charge toItemCharge(JSONObject data) throws Exception {
        if (data == null) {
            return null;
        }
        Charge charge = new Charge();
        toAllowanceCharge(data, charge);
        return charge;
    }

    /**
     * Line-level charges, read the same way as the allowances above.
     */
    private Charge[] toItemCharges(JSONArray arr) throws Exception {
        if (arr == null) {
            return new Charge[0];
        }
        List<Charge> charges = new ArrayList<>();
        for (Object o: arr) {
            charges.add(toItemCharge((JSONObject) o));
        }
        return charges.toArray(new Charge[charges.size()]);
    }

    /**
     * Product fields and line fields are read from the same object. The price is taken from
     * netUnitPrice, unitPrice or price, whichever comes first. Billing period dates use
     * yyyy-MM-dd, and a malformed one aborts the whole conversion with ParseException.
     */
    private LineItem toItem(JSONObject data) throws Exception {
        if (data == null) {
            return null;
        }
        LineItem item = new LineItem();
        item.setProduct(toProduct(data));
        item.setPrice(getOneBigDec(data, "netUnitPrice", "unitPrice", "price"));
        item.setQuantity(getOneBigDec(data, "quantity"));
        item.setBasisQuantity(getOneBigDec(data, "basisQuantity"));
        item.setOrderItemId(getOneStr(data, "orderItemId", "orderLineId", "orderPosition"));
        // addNote is called even when no note key exists, in which case it receives null.
        item.addNote(getOneStr(data, "note"));
        item.setBillingPeriodStart(getOneDate(data, "billingPeriodStart", "billingPeriodStartDate"));
        item.setBillingPeriodEnd(getOneDate(data, "billingPeriodEnd", "billingPeriodEndDate"));
        item.setAllowances(toItemAllowances(getOneArr(data, "allowances")));
        item.setCharges(toItemCharges(getOneArr(data, "charges")));
        item.setQuantityUnitSymbol(getOneStr(data, "quantityUnitSymbol", "quantityUnitAbbreviation"));
        item.setTaxRoundingAmount(getOneBigDec(data, "vatRoundingAmount", "taxRoundingAmount"));
        return item;
    }

    /**
     * Items keep their array order, and an element that is not an object throws
     * ClassCastException.
     */
    private LineItem[] toItems(JSONArray arr) throws Exception {
        if (arr == null) {
            return new LineItem[0];
        }
        List<LineItem> items = new ArrayList<>();
        for (Object o: arr) {
            items.add(toItem((JSONObject) o));
        }
        return items.toArray(new LineItem[items.size()]);
    }

    /**
     * A note may be a bare string or an object with content and subjectCode. Any other type, such
     * as a number, yields a Note with nothing set.
     */
    private Note toNote(Object o) {
        if (o == null) {
            return null;
        }
        Note note = new Note();
        if (o instanceof String) {
            note.setContent((String) o);
        } else if (o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            note.setContent(getOneStr(jo, "content"));
            note.setSubjectCode(getOneStr(jo, "subjectCode"));
        }
        return note;
    }

    /**
     * Returns null, not an empty array, when no notes are given. A single string or object is
     * wrapped into a one-element array, so "notes":"Thanks" yields one Note.
     */
    private Note[] toNotes(Object o) {
        if (o == null) {
            return null;
        }
        List<Note> notes = new ArrayList<>();
        if (o instanceof JSONArray) {
            for (Object ao: (JSONArray) o) {
                notes.add(toNote(ao));
            }
        } else {
            notes.add(toNote(o));
        }
        return notes.toArray(new Note[notes.size()]);
    }

    /**
     * Only string-to-string entries are copied. Entries with numeric, boolean or nested values are
     * skipped without error.
     */
    private InvoiceLabels toLabels(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        InvoiceLabels labels = new InvoiceLabels();
        for (Object k: obj.keySet()) {
            Object v = obj.get(k);
            if (k instanceof String && v instanceof String) {
                labels.put((String) k, (String) v);
            }
        }
        return labels;
    }

    /**
     * The id, filename, mimetype, description and relationship fields accept the aliases listed;
     * the content is handled below.
     */
    private FileAttachment toAttachment(JSONObject data) {
        if (data == null) {
            return null;
        }
        FileAttachment fa = new FileAttachment();
        fa.setId(getOneStr(data, "id"));
        fa.setFilename(getOneStr(data, "filename", "name"));
        fa.setMimetype(getOneStr(data, "mimetype", "mime", "type"));
        fa.setDescription(getOneStr(data, "description"));
        fa.setRelationship(getOneStr(data, "relation", "relationship"));
        // file content data
        final String base64 = getOneStr(data, "base64", "data");
        // Uses the basic decoder, so line breaks or other non-alphabet characters throw
        // IllegalArgumentException. If neither base64 nor data is present, the null string makes
        // decode throw NullPointerException.
        final byte[] content = Base64.getDecoder().decode(base64);
        fa.setData(content);
        return fa;
    }

    private FileAttachment[] toAttachments(JSONArray arr) {
        if (arr == null) {
            return new FileAttachment[0];
        }
        List<FileAttachment> items = new ArrayList<>();
        for (Object o: arr) {
            items.add(toAttachment((JSONObject) o));
        }
        return items.toArray(new FileAttachment[items.size()]);
    }

    /**
     * Used for both documentReferences and objectReferences, which share this three-field shape.
     */
    private AdditionalReference toAdditionalReference(JSONObject data) {
        if (data == null) {
            return null;
        }
        AdditionalReference ref = new AdditionalReference();
        ref.setTypeCode(getOneStr(data, "typeCode"));
        ref.setId(getOneStr(data, "id"));
        ref.setDescription(getOneStr(data, "description"));
        return ref;
    }

    private AdditionalReference[] toAdditionalReferences(JSONArray arr) {
        if (arr == null) {
            return new AdditionalReference[0];
        }
        List<AdditionalReference> items = new ArrayList<>();
        for (Object o: arr) {
            items.add(toAdditionalReference((JSONObject) o));
        }
        return items.toArray(new AdditionalReference[items.size()]);
    }

    /**
     * The issue date is parsed as yyyy-MM-dd and becomes null when absent.
     */
    private InvoiceReference toInvoiceReference(JSONObject data) throws Exception {
        if (data == null) {
            return null;
        }
        InvoiceReference ref = new InvoiceReference();
        ref.setId(getOneStr(data, "id"));
        ref.setIssueDate(getOneDate(data, "issueDate"));
        return ref;
    }

    private InvoiceReference[] toInvoiceReferences(JSONArray arr) throws Exception {
        if (arr == null) {
            return new InvoiceReference[0];
        }
        List<InvoiceReference> items = new ArrayList<>();
        for (Object o: arr) {
            items.add(toInvoiceReference((JSONObject) o));
        }
        return items.toArray(new InvoiceReference[items.size()]);
    }

    /**
     * Tax entries use the short keys code and rate, unlike the line items, which use vatRate or
     * taxRate.
     */
    private TaxItem toTaxItem(JSONObject data) {
        if (data == null) {
            return null;
        }
        TaxItem item = new TaxItem();
        item.setTaxCode(getOneStr(data, "code"));
        item.setTaxRate(getOneBigDec(data, "rate"));
        item.setNetAmount(getOneBigDec(data, "netAmount", "taxableAmount"));
        item.setTaxAmount(getOneBigDec(data, "taxAmount", "vatAmount"));
        item.setGrossAmount(getOneBigDec(data, "grossAmount"));
        item.setExemptionReason(getOneStr(data, "exemptionReason"));
        // A missing code is replaced by the default "S". An explicitly empty string is kept,
        // because only null triggers the default.
        if (item.getTaxCode() == null) {
            // default tax/VAT code
            item.setTaxCode("S");
        }
        return item;
    }

    /**
     * Accepts an object whose values are tax entries and ignores its keys, so
     * {"a":{...},"b":{...}} gives two items. The entries are visited in keySet order, which for
     * the HashMap-backed JSONObject is not the order written in the file. Each value must be an
     * object.
     */
    private TaxBreakdown toTaxBreakdown(JSONObject data) {
        if (data == null) {
            return null;
        }
        TaxBreakdown breakdown = new TaxBreakdown();
        // pseudo-array
        for (Object k: data.keySet()) {
            breakdown.put(toTaxItem((JSONObject) data.get(k)));
        }
        return breakdown;
    }

    /**
     * Document-level allowance, mapped exactly like the line-level ones through toAllowanceCharge.
     */
    private Allowance toAllowance(JSONObject data) throws Exception {
        if (data == null) {
            return null;
        }
        Allowance allowance = new Allowance();
        toAllowanceCharge(data, allowance);
        return allowance;
    }

    /**
     * Document-level allowances. A missing array gives an empty array.
     */
    private Allowance[] toAllowances(JSONArray arr) throws Exception {
        if (arr == null) {
            return new Allowance[0];
        }
        List<Allowance> allowances = new ArrayList<>();
        for (Object o: arr) {
            allowances.add(toAllowance((JSONObject) o));
        }
        return allowances.toArray(new Allowance[allowances.size()]);
    }

    private Charge toCharge(JSONObject data) throws Exception {
        if (data == null) {
            return null;
        }
        Charge charge = new Charge();
        toAllowanceCharge(data, charge);
        return charge;
    }

    /**
     * Document-level charges, read the same way as the allowances.
     */
    private Charge[] toCharges(JSONArray arr) throws Exception {
        if (arr == null) {
            return new Charge[0];
        }
        List<Charge> charges = new ArrayList<>();
        for (Object o: arr) {
            charges.add(toCharge((JSONObject) o));
        }
        return charges.toArray(new Charge[charges.size()]);
    }

    /**
     * Copies each display setting as text with no validation; a missing outputOptions object gives
     * null, which the step below replaces.
     */
    private OutputOptions toOutputOptions(JSONObject data) throws Exception {
        if (data == null) {
            return null;
        }
        OutputOptions outputOptions = new OutputOptions();
        outputOptions.setLangCode(getOneStr(data, "langCode"));
        outputOptions.setDateFormat(getOneStr(data, "dateFormat"));
        outputOptions.setDecimalSeparator(getOneStr(data, "decimalSeparator"));
        outputOptions.setThousandsSeparator(getOneStr(data, "thousandsSeparator"));
        outputOptions.setQuantityUnitDisplayMode(getOneStr(data, "quantityUnitDisplayMode"));
        outputOptions.setTaxCategoryDisplayMode(getOneStr(data, "taxCategoryDisplayMode"));
        outputOptions.setTaxDisplayMode(getOneStr(data, "taxDisplayMode"));
        // The second key is accepted as an alias for the first.
        outputOptions.setTaxExemptionReasonsDisplayMode(getOneStr(data, "taxExemptionReasonsDisplayMode", "vaxExemptionReasonsDisplayMode"));
        outputOptions.setLogoDisplayMode(getOneStr(data, "logoDisplayMode"));
        outputOptions.setPaymentQrCodeDisplayMode(getOneStr(data, "paymentQrCodeDisplayMode"));
        outputOptions.setPageNumbersDisplayMode(getOneStr(data, "pageNumbersDisplayMode"));
        return outputOptions;
    }

    /**
     * Always returns a non-null OutputOptions, creating one when the invoice had no outputOptions
     * object. Only these four settings fall back to root-level keys of the same name. For example,
     * outputOptions with only langCode and a root dateFormat keep that langCode and take
     * dateFormat from the root. The display modes have no root fallback.
     */
    private OutputOptions updateOutputOptionsFromInvoiceData(OutputOptions outputOptions) {
        if (outputOptions == null) {
            outputOptions = new OutputOptions();
        }
        if (outputOptions.getLangCode() == null) {
            outputOptions.setLangCode(getOneStr(invoiceData, "langCode"));
        }
        if (outputOptions.getDateFormat() == null) {
            outputOptions.setDateFormat(getOneStr(invoiceData, "dateFormat"));
        }
        if (outputOptions.getDecimalSeparator() == null) {
            outputOptions.setDecimalSeparator(getOneStr(invoiceData, "decimalSeparator"));
        }
        if (outputOptions.getThousandsSeparator() == null) {
            outputOptions.setThousandsSeparator(getOneStr(invoiceData, "thousandsSeparator"));
        }
        return outputOptions;
    }

    /**
     * Fills the invoice field by field in one pass. Any exception part way through, such as a bad
     * date or bad base64, leaves the shared invoice partly filled.
     */
    public Invoice toInvoice() throws Exception {
        invoice.setTitle(getOneStr(invoiceData, "title"));
        invoice.setNumber(getOneStr(invoiceData, "number"));
        invoice.setIntroText(getOneStr(invoiceData, "introText"));
        invoice.setLogoData(getOneStr(invoiceData, "logoData"));
        invoice.setTypeCode(getOneStr(invoiceData, "typeCode"));
        invoice.setCurrencyCode(getOneStr(invoiceData, "currencyCode", "currency"));
        invoice.setCurrencySymbol(getOneStr(invoiceData, "currencySymbol"));
        invoice.setBuyerReference(getOneStr(invoiceData, "buyerReference"));
        invoice.setBuyerReferenceDisabled(getOneBool(invoiceData, false, "buyerReferenceDisabled"));
        invoice.setProjectReference(getOneStr(invoiceData, "projectReference"));
        invoice.setContractReference(getOneStr(invoiceData, "contractReference"));
        invoice.setBuyerOrderReference(getOneStr(invoiceData, "buyerOrderReference", "purchaseOrderReference"));
        invoice.setSellerOrderReference(getOneStr(invoiceData, "sellerOrderReference", "salesOrderReference"));
        invoice.setBusinessProcessType(getOneStr(invoiceData, "businessProcessType"));
        // These three dates are read from a single key each, while the billing period dates below
        // also accept a second name.
        invoice.setIssueDate(toDate(getOneStr(invoiceData, "issueDate")));
        invoice.setDueDate(toDate(getOneStr(invoiceData, "dueDate")));
        invoice.setDeliveryDate(toDate(getOneStr(invoiceData, "deliveryDate")));
        invoice.setBillingPeriodStartDate(getOneDate(invoiceData, "billingPeriodStartDate", "billingPeriodStart"));
        invoice.setBillingPeriodEndDate(getOneDate(invoiceData, "billingPeriodEndDate", "billingPeriodEnd"));
        invoice.setSeller(toSeller(getOneObj(invoiceData, "seller")));
        invoice.setBuyer(toBuyer(getOneObj(invoiceData, "buyer")));
        invoice.setDeliveryDetails(toDeliveryDetails(getOneObj(invoiceData, "delivery", "deliveryDetails")));
        invoice.setPayment(toPayment(getOneObj(invoiceData, "payment")));
        invoice.setItems(toItems(getOneArr(invoiceData, "items")));
        // Only paidAmount and roundingAmount are read from totals. They are passed on as raw
        // Number values, without conversion to BigDec.
        JSONObject totals = getOneObj(invoiceData, "totals");
        if (totals != null) {
            invoice.setTotalPrepaidAmount(getOneNum(totals, "paidAmount"));
            invoice.setTotalRoundingAmount(getOneNum(totals, "roundingAmount"));
        }
        // getOne is used directly because notes may be a string, an object or an array, and
        // toNotes handles each shape.
        invoice.setNotes(toNotes(getOne(invoiceData, "notes", "note")));
        invoice.setLabels(toLabels(getOneObj(invoiceData, "labels")));
        // Attachments are added one at a time in array order. A missing array adds none.
        final FileAttachment[] attachments = toAttachments(getOneArr(invoiceData, "attachments"));
        for (FileAttachment fa: attachments) {
            invoice.addAttachment(fa);
        }
        // The mode is read as text under either spelling and passed to FileEmbedMode.forName,
        // which receives null when neither key is present.
        final String attachmentsEmbedMode = getOneStr(invoiceData, "attachmentsEmbedMode", "attachmentEmbedMode");
        invoice.setAttachmentsEmbedMode(FileEmbedMode.forName(attachmentsEmbedMode));
        // Tax breakdown is taken from taxes, or from vatBreakdown when taxes is absent, and is
        // null when neither exists.
        invoice.setTaxBreakdown(toTaxBreakdown(getOneObj(invoiceData, "taxes", "vatBreakdown")));
        invoice.setTaxExemptionReason(getOneStr(invoiceData, "taxExemptionReason"));
        final AdditionalReference[] documentRefs = toAdditionalReferences(getOneArr(invoiceData, "documentReferences"));
        for (AdditionalReference ref: documentRefs) {
            invoice.addDocumentReference(ref);
        }
        // Object references share the AdditionalReference shape with document references but go to
        // a separate list.
        final AdditionalReference[] objectRefs = toAdditionalReferences(getOneArr(invoiceData, "objectReferences"));
        for (AdditionalReference ref: objectRefs) {
            invoice.addObjectReference(ref);
        }
        final InvoiceReference[] invoiceRefs = toInvoiceReferences(getOneArr(invoiceData, "invoiceReferences"));
        for (InvoiceReference ref: invoiceRefs) {
            invoice.addInvoiceReference(ref);
        }
        invoice.setAllowances(toAllowances(getOneArr(invoiceData, "allowances")));
        invoice.setCharges(toCharges(getOneArr(invoiceData, "charges")));
        // Settings given inside outputOptions take precedence, and root-level values fill only the
        // gaps.
        final OutputOptions outputOptions = toOutputOptions(getOneObj(invoiceData, "outputOptions"));
        invoice.setOutputOptions(updateOutputOptionsFromInvoiceData(outputOptions));
        return invoice;
    }
}
