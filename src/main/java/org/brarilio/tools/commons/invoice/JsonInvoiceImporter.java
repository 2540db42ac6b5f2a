/*
 * Builds an invoice model from a JSON document by walking the parsed tree and filling the
 * inherited invoice object section by section. The public entry points read a file or take a
 * parsed object, then call one small converter per section (parties, delivery, payment, items,
 * totals, notes, taxes, references, options). Every lookup goes through getOne, which accepts
 * several alternative key names and takes the first one present, so key order in each call sets
 * priority. Converters return null for a missing object and an empty array for a missing list, and
 * the setters receive whatever they produce.
 */
package org.brarilio.tools.commons.invoice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class JsonInvoiceImporter extends InvoiceImporter {

    /**
     * Returns null for a null or empty string; otherwise it parses the leading "yyyy-MM-dd" text
     * with a fresh SimpleDateFormat on each call, so no formatter state is shared between calls.
     * The formatter is lenient by default and parse(String) reads from the start, throwing
     * ParseException only when that prefix does not match.
     */
    public static Date toDate(String value) throws ParseException {
        if ((value == null) || value.isEmpty())
            return null;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.parse(value);
    }

    /**
     * Probes the keys in the given order and returns the first element found, so getOne(data,
     * "line1", "street1") prefers "line1" when both are set. Gson's get returns Java null only for
     * an absent key; an explicit JSON null is a JsonNull element, which counts as present and ends
     * the search.
     */
    private JsonElement getOne(JsonObject data, String... keys){
        for (int i = 0; i < keys.length; i++) {
            JsonElement element = data.get(keys[i]);
            if (element != null)
                return element;
        }
        return null;
    }

    private String getOneStr(JsonObject data, String... keys){
        JsonElement value = getOne(data, keys);
        // getAsString also accepts numbers and booleans, so a number 42 yields the string "42".
        return (value == null) ? null : value.getAsString();
    }

    private Number getOneNum(JsonObject data, String... keys){
        JsonElement value = getOne(data, keys);
        return (value == null) ? null : value.getAsNumber();
    }

    /**
     * The value passes through doubleValue before reaching BigDec, so it carries the precision of
     * a double rather than the exact JSON text.
     */
    private BigDec getOneBigDec(JsonObject data, String... keys){
        Number num = getOneNum(data, keys);
        return (num == null) ? null : new BigDec(num.doubleValue());
    }

    private Date getOneDate(JsonObject data, String... keys) throws ParseException {
        return toDate(getOneStr(data, keys));
    }

    /**
     * Re-keys an array by position so it can be read like an object: ["a","b"] becomes
     * {"0":"a","1":"b"}. This lets sections such as taxes be written either as a keyed object or
     * as a plain list.
     */
    private static JsonObject arrayToObject(JsonArray arr){
        JsonObject obj = new JsonObject();
        for (int i = 0; i < arr.size(); i++)
            obj.add(""+i, arr.get(i));
        return obj;
    }

    /**
     * Arrays are converted by arrayToObject; any other non-null element that is not an object,
     * such as a string, makes the cast throw ClassCastException.
     */
    private JsonObject getOneObj(JsonObject data, String... keys){
        JsonElement element = getOne(data, keys);
        if (element instanceof JsonArray)
            return arrayToObject(element.getAsJsonArray());

        return (JsonObject)element;
    }

    /**
     * No conversion happens here, so the element under the key must be an array or absent.
     */
    private JsonArray getOneArr(JsonObject data, String... keys){
        return (JsonArray)getOne(data, keys);
    }

    /**
     * defVal is used only when no key is present; a present value is read with getAsBoolean.
     */
    private boolean getOneBool(JsonObject data, boolean defVal, String... keys){
        JsonElement value = getOne(data, keys);
        return (value == null) ? defVal : value.getAsBoolean();
    }

    /**
     * Key lists give the preferred name first, e.g. "line1" wins over "street1" and "street" for
     * the first street line. The country is read only from "countryCode".
     */
    private Address toAddress(JsonObject data){
        if (data == null)
            return null;
        Address addr = new Address();
        addr.setStreet1(getOneStr(data, "line1", "street1", "street"));
        addr.setStreet2(getOneStr(data, "line2", "street2"));
        addr.setZip(getOneStr(data,"postCode", "zip"));
        addr.setCity(getOneStr(data, "city", "location"));
        addr.setCountry(getOneStr(data,"countryCode"));
        addr.setRegion(getOneStr(data, "region"));
        addr.setAdditionalLine(getOneStr(data, "line3", "street3", "additionalLine", "addition"));
        return addr;
    }

    private Contact toContact(JsonObject data){
        if (data == null)
            return null;

        Contact contact = new Contact();
        contact.setName(getOneStr(data, "name"));
        contact.setEmail(getOneStr(data, "email"));
        contact.setPhone(getOneStr(data, "phone"));
        contact.setFax(getOneStr(data, "fax"));
        return contact;
    }

    /**
     * Fills the fields common to sellers and buyers into the instance passed in and returns that
     * same instance. Address and contact are read with data.get and cast directly, so each accepts
     * only its single key and must be an object when present.
     */
    private TradeParty toTradeParty(TradeParty tradeParty, JsonObject data){
        tradeParty.setName(getOneStr(data, "name"));
        tradeParty.setTradeName(getOneStr(data, "tradeName"));
        tradeParty.setTradeId(getOneStr(data, "tradeId"));
        tradeParty.setId(getOneStr(data, "id"));
        tradeParty.setIdTypeCode(getOneStr(data, "idTypeCode"));
        tradeParty.setTaxId(getOneStr(data, "taxId"));
        tradeParty.setVatId(getOneStr(data, "vatId"));
        tradeParty.setWeeeId(getOneStr(data, "weeeId"));
        tradeParty.setAddress(toAddress((JsonObject)data.get("address")));
        tradeParty.setContact(toContact((JsonObject)data.get("contact")));
        tradeParty.setLogoData(getOneStr(data, "logoData"));
        tradeParty.setLegalInfo(getOneStr(data, "legalInfo"));
        tradeParty.setElectronicAddress(getOneStr(data, "electronicAddress"));
        tradeParty.setElectronicAddressScheme(getOneStr(data, "electronicAddressScheme", "electronicAddressTypeCode"));
        tradeParty.setWebsiteText(getOneStr(data, "websiteText", "website"));
        tradeParty.setWebsiteUrl(getOneStr(data, "websiteUrl"));
        tradeParty.setApplicableRule(getOneStr(data, "applicableRule"));
        return tradeParty;
    }

    private Seller toSeller(JsonObject data){
        if (data == null)
            return null;

        Seller seller = new Seller();
        toTradeParty(seller, data);

        return seller;
    }

    private Buyer toBuyer(JsonObject data){
        if (data == null)
            return null;

        Buyer buyer = new Buyer();
        toTradeParty(buyer, data);

        return buyer;
    }

    /**
     * The date is parsed with toDate, so a malformed "date" string aborts the whole import with
     * ParseException.
     */
    private DeliveryDetails toDeliveryDetails(JsonObject data) throws ParseException {
        if (data == null)
            return null;

        DeliveryDetails delivery = new DeliveryDetails();
        delivery.setRecipientName(getOneStr(data, "recipientName"));
        delivery.setLocationId(getOneStr(data, "locationId"));
        delivery.setDate(getOneDate(data, "date"));
        delivery.setAddress(toAddress((JsonObject)data.get("address")));

        return delivery;
    }

    private PaymentMethod toPaymentMethod(JsonObject data){
        if (data == null)
            return null;

        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTypeCode(getOneStr(data,"typeCode"));
        paymentMethod.setIban(getOneStr(data,"iban"));
        // The account number accepts five alternative key names, checked in this order.
        paymentMethod.setBan(getOneStr(data,"ban", "accountNumber", "bankAccountNumber", "accountId", "bankAccountId"));
        paymentMethod.setBic(getOneStr(data,"bic"));
        paymentMethod.setBankName(getOneStr(data,"bankName"));
        paymentMethod.setAccountName(getOneStr(data,"accountName", "bankAccountName"));
        paymentMethod.setDirectDebitMandate(getOneStr(data,"directDebitMandate", "mandate"));
        paymentMethod.setInformation(getOneStr(data,"information"));
        paymentMethod.setCreditorId(getOneStr(data,"creditorId", "creditorReference"));

        return paymentMethod;
    }

    /**
     * Each array element is cast to JsonObject, so every method entry must be an object; a missing
     * array yields an empty array, never null.
     */
    private PaymentMethod [] toPaymentMethods(JsonArray arr){
        if (arr == null)
            return new PaymentMethod[0];

        List<PaymentMethod> paymentMethods = new ArrayList<>();
        for (JsonElement element: arr)
            paymentMethods.add(toPaymentMethod((JsonObject) element));

        return paymentMethods.toArray(new PaymentMethod[paymentMethods.size()]);
    }

    private Payment toPayment(JsonObject data){
        if (data == null)
            return null;

        Payment payment = new Payment();
        payment.setTerms(getOneStr(data,"terms"));
        payment.setReference(getOneStr(data,"reference"));

        // A missing or empty "methods" array gives length 0 here and triggers the fallback below.
        PaymentMethod[] paymentMethods = toPaymentMethods(getOneArr(data, "methods"));
        if (paymentMethods.length == 0) {
            // Payment fields are on the payment level
            PaymentMethod paymentMethod = toPaymentMethod(data);
            if (paymentMethod.getTypeCode() != null)
                paymentMethods = new PaymentMethod[]{paymentMethod};
        }

        payment.addPaymentMethods(paymentMethods);

        return payment;
    }

    /**
     * Reads product fields from the line item object itself, not from a nested object, so item and
     * product share one set of keys. The generic "id" key is the last fallback for the
     * seller-assigned id.
     */
    private Product toProduct(JsonObject data){
        if (data == null)
            return null;

        Product product = new Product();
        product.setUnit(getOneStr(data, "unit", "unitCode", "quantityUnit"));
        product.setName(getOneStr(data, "name"));
        product.setDescription(getOneStr(data, "description"));
        product.setTaxRate(getOneBigDec(data, "vatRate", "taxRate"));
        product.setTaxCode(getOneStr(data, "vatCode", "taxCode", "vatCategoryCode", "taxCategoryCode"));
        product.setSellerAssignedId(getOneStr(data, "sellerId", "sellerAssignedId", "id"));
        product.setBuyerAssignedId(getOneStr(data, "buyerId", "buyerAssignedId"));

        // A missing, empty or whitespace-only unit is replaced by the piece code, so every product
        // has a unit after import.
        if (product.getUnit() == null || product.unit.isBlank())
            product.setUnit(UnitCode.PIECE.getCode());	// Assume piece as default unit

        return product;
    }

    /**
     * Shared by item-level and document-level allowances and charges; it sets fields on the passed
     * object instead of creating one, so Allowance and Charge get the same key mapping.
     */
    private void toAllowanceCharge(JsonObject data, AllowanceCharge allowanceCharge) throws Exception {
        allowanceCharge.setPercent(getOneBigDec(data,"percent", "rate"));
        allowanceCharge.setReason(getOneStr(data,"reason"));
        allowanceCharge.setNetAmount(getOneBigDec(data, "netAmount", "amount", "totalAmount", "totalNet"));
        allowanceCharge.setGrossAmount(getOneBigDec(data,"grossAmount", "totalGross"));
        allowanceCharge.setBasisAmount(getOneBigDec(data,"basisAmount"));
        allowanceCharge.setTaxAmount(getOneBigDec(data, "taxAmount", "vatAmount"));
        allowanceCharge.setTaxCode(getOneStr(data, "taxCode", "vatCode"));
        allowanceCharge.setTaxRate(getOneBigDec(data, "taxRate", "vatRate"));
    }

    private Allowance toItemAllowance(JsonObject data) throws Exception {
        if (data == null)
            return null;

        Allowance allowance = new Allowance();
        toAllowanceCharge(data, allowance);
        return allowance;
    }

    /**
     * As with the other list converters, each element must be an object and a missing array gives
     * an empty result.
     */
    private Allowance [] toItemAllowances(JsonArray arr) throws Exception {
        if (arr == null)
            return new Allowance[0];

        List<Allowance> allowances = new ArrayList<>();
        for (JsonElement element: arr)
            allowances.add(toItemAllowance((JsonObject) element));

        return allowances.toArray(new Allowance[allowances.size()]);
    }

    private Charge toItemCharge(JsonObject data) throws Exception {
        if (data == null)
            return null;

        Charge charge = new Charge();
        toAllowanceCharge(data, charge);
        return charge;
    }

    private Charge [] toItemCharges(JsonArray arr) throws Exception {
        if (arr == null)
            return new Charge[0];

        List<Charge> charges = new ArrayList<>();
        for (JsonElement element: arr)
            charges.add(toItemCharge((JsonObject) element));

        return charges.toArray(new Charge[charges.size()]);
    }

    /**
     * Builds the product first from the same object, then the item's own price, quantity and
     * period fields. Dates go through toDate, so a bad billing period string raises
     * ParseException. Item-level allowances and charges are read from arrays nested in the item.
     */
    private LineItem toItem(JsonObject data) throws Exception {
        if (data == null)
            return null;

        LineItem item = new LineItem();
        item.setProduct(toProduct(data));

        // The price key order prefers "netUnitPrice" over "unitPrice" and "price".
        item.setPrice(getOneBigDec(data, "netUnitPrice", "unitPrice", "price"));
        item.setQuantity(getOneBigDec(data, "quantity"));
        item.setBasisQuantity(getOneBigDec(data, "basisQuantity"));
        item.setOrderItemId(getOneStr(data, "orderItemId", "orderLineId", "orderPosition"));
        // addNote receives null when "note" is absent; only a single string is read here, unlike
        // the invoice-level notes.
        item.addNote(getOneStr(data,"note"));

        item.setBillingPeriodStart(getOneDate(data, "billingPeriodStart", "billingPeriodStartDate"));
        item.setBillingPeriodEnd(getOneDate(data,"billingPeriodEnd", "billingPeriodEndDate"));
        item.setAllowances(toItemAllowances(getOneArr(data, "allowances")));
        item.setCharges(toItemCharges(getOneArr(data, "charges")));

        item.setQuantityUnitSymbol(getOneStr(data, "quantityUnitSymbol", "quantityUnitAbbreviation"));
        item.setTaxRoundingAmount(getOneBigDec(data,"vatRoundingAmount", "taxRoundingAmount"));

        return item;
    }

    private LineItem [] toItems(JsonArray arr) throws Exception {
        if (arr == null)
            return new LineItem[0];

        List<LineItem> items = new ArrayList<>();
        for (JsonElement element: arr)
            items.add(toItem((JsonObject) element));

        return items.toArray(new LineItem[items.size()]);
    }

    /**
     * A plain value becomes the note content, while an object supplies "content" and
     * "subjectCode". Any other element, such as a nested array or an explicit JSON null, yields a
     * note with no content.
     */
    private Note toNote(JsonElement element){
        if (element == null)
            return null;

        Note note = new Note();
        if (element instanceof JsonPrimitive){
            note.setContent(element.getAsString());
        } else if (element instanceof JsonObject) {
            note.setContent(getOneStr(element.getAsJsonObject(), "content"));
            note.setSubjectCode(getOneStr(element.getAsJsonObject(), "subjectCode"));
        }

        return note;
    }

    /**
     * Accepts one note or an array of them, mixing strings and objects freely. Unlike the other
     * list converters it returns null, not an empty array, when no notes are present.
     */
    private Note [] toNotes(JsonElement element){
        if (element == null)
            return null;

        List<Note> notes = new ArrayList<>();
        if (element instanceof JsonArray){
            for (JsonElement arrayElement : (JsonArray)element)
                notes.add(toNote(arrayElement));
        } else {
            notes.add(toNote(element));
        }

        return notes.toArray(new Note[notes.size()]);
    }

    /**
     * Copies only string values; numbers, booleans, objects and nulls are skipped, so
     * {"a":"x","b":1} produces a single label "a".
     */
    private InvoiceLabels toLabels(JsonObject obj){
        if (obj == null)
            return null;

        InvoiceLabels labels = new InvoiceLabels();
        for (String key: obj.keySet()){
            JsonElement value = obj.get(key);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
                continue;

            labels.put(key, value.getAsJsonPrimitive().getAsString());
        }

        return labels;
    }

    private DocumentReference toAttachment(JsonObject data){
        if (data == null)
            return null;

        DocumentReference docRef = new DocumentReference();
        docRef.setId(getOneStr(data, "id"));
        docRef.setDescription(getOneStr(data, "description"));
        docRef.setRelationship(getOneStr(data, "relation", "relationship"));

        docRef.setTypeCode(getOneStr(data, "typeCode"));
        // A fixed default type code applies when the attachment gives none.
        if (docRef.getTypeCode() == null)
            docRef.setTypeCode("916");

        BinaryObject binObj = new BinaryObject();
        binObj.setFilename(getOneStr(data, "filename", "name"));
        binObj.setMimetype(getOneStr(data, "mimetype", "mime", "type"));
        // The content is expected as standard base64 under "base64" or "data"; the basic decoder
        // rejects characters outside that alphabet, including line breaks, with
        // IllegalArgumentException.
        binObj.setData(Base64.getDecoder().decode(getOneStr(data, "base64", "data")));
        docRef.setBinaryObject(binObj);

        return docRef;
    }

    /**
     * Each array element must be an object; a missing array yields an empty array so the caller's
     * loop simply does nothing.
     */
    private DocumentReference [] toAttachments(JsonArray arr){
        if (arr == null)
            return new DocumentReference[0];

        List<DocumentReference> items = new ArrayList<>();
        for (JsonElement element: arr)
            items.add(toAttachment((JsonObject) element));

        return items.toArray(new DocumentReference[items.size()]);
    }

    /**
     * Unlike attachments, these references get no default type code and no binary content.
     */
    private DocumentReference toAdditionalDocumentReference(JsonObject data){
        if (data == null)
            return null;

        DocumentReference ref = new DocumentReference();
        ref.setTypeCode(getOneStr(data,"typeCode"));
        ref.setId(getOneStr(data, "id"));
        ref.setDescription(getOneStr(data, "description"));
        return ref;
    }

    /**
     * Used for both document references and object references; the caller decides which collection
     * the results join.
     */
    private DocumentReference [] toAdditionalDocumentReferences(JsonArray arr){
        if (arr == null)
            return new DocumentReference[0];

        List<DocumentReference> items = new ArrayList<>();
        for (JsonElement element: arr)
            items.add(toAdditionalDocumentReference((JsonObject) element));

        return items.toArray(new DocumentReference[items.size()]);
    }

    /**
     * The issue date uses toDate, so a malformed string fails the import with ParseException.
     */
    private InvoiceReference toInvoiceReference(JsonObject data) throws Exception {
        if (data == null)
            return null;

        InvoiceReference ref = new InvoiceReference();
        ref.setId(getOneStr(data, "id"));
        ref.setIssueDate(getOneDate(data, "issueDate"));
        return ref;
    }

    private InvoiceReference [] toInvoiceReferences(JsonArray arr) throws Exception {
        if (arr == null)
            return new InvoiceReference[0];

        List<InvoiceReference> items = new ArrayList<>();
        for (JsonElement element: arr)
            items.add(toInvoiceReference((JsonObject) element));

        return items.toArray(new InvoiceReference[items.size()]);
    }

    /**
     * Key names here are shorter than elsewhere ("code", "rate"), with "taxableAmount" and
     * "vatAmount" as fallbacks. A missing code defaults to "S".
     */
    private TaxItem toTaxItem(JsonObject data){
        if (data == null)
            return null;

        TaxItem item = new TaxItem();
        item.setTaxCode(getOneStr(data, "code"));
        item.setTaxRate(getOneBigDec(data, "rate"));
        item.setNetAmount(getOneBigDec(data, "netAmount", "taxableAmount"));
        item.setTaxAmount(getOneBigDec(data, "taxAmount", "vatAmount"));
        item.setGrossAmount(getOneBigDec(data, "grossAmount"));
        item.setExemptionReason(getOneStr(data, "exemptionReason"));

        if (item.getTaxCode() == null)
            item.setTaxCode("S");

        return item;
    }

    /**
     * Key names are ignored; only the values matter, and each must be an object. When the JSON
     * gave an array, getOneObj has already re-keyed it as "0", "1" and so on, so both forms
     * produce the same breakdown.
     */
    private TaxBreakdown toTaxBreakdown(JsonObject data){
        if (data == null)
            return null;

        TaxBreakdown breakdown = new TaxBreakdown();
        for (String key: data.keySet())
            breakdown.put(toTaxItem(data.get(key).getAsJsonObject()));

        return breakdown;
    }

    private Allowance toAllowance(JsonObject data) throws Exception {
        if (data == null)
            return null;

        Allowance allowance = new Allowance();
        toAllowanceCharge(data, allowance);
        return allowance;
    }

    private Allowance [] toAllowances(JsonArray arr) throws Exception {
        if (arr == null)
            return new Allowance[0];

        List<Allowance> allowances = new ArrayList<>();
        for (JsonElement element: arr)
            allowances.add(toAllowance((JsonObject) element));

        return allowances.toArray(new Allowance[allowances.size()]);
    }

    private Charge toCharge(JsonObject data) throws Exception {
        if (data == null)
            return null;

        Charge charge =new Charge();
        toAllowanceCharge(data, charge);
        return charge;
    }

    private Charge [] toCharges(JsonArray arr) throws Exception {
        if (arr == null)
            return new Charge[0];

        List<Charge> charges = new ArrayList<>();
        for (JsonElement element: arr)
            charges.add(toCharge((JsonObject) element));

        return charges.toArray(new Charge[charges.size()]);
    }

    /**
     * Returns null when no options object exists; updateOutputOptions then creates an empty one
     * and fills it from the top-level keys.
     */
    private OutputOptions toOutputOptions(JsonObject data) throws Exception {
        if (data == null)
            return null;

        OutputOptions outputOptions = new OutputOptions();
        outputOptions.setLangCode(getOneStr(data, "langCode"));
        outputOptions.setDateFormat(getOneStr(data, "dateFormat"));
        outputOptions.setDecimalSeparator(getOneStr(data, "decimalSeparator"));
        outputOptions.setThousandsSeparator(getOneStr(data, "thousandsSeparator"));
        outputOptions.setQuantityUnitDisplayMode(getOneStr(data, "quantityUnitDisplayMode"));
        outputOptions.setTaxCategoryDisplayMode(getOneStr(data, "taxCategoryDisplayMode"));
        outputOptions.setTaxDisplayMode(getOneStr(data, "taxDisplayMode"));
        outputOptions.setTaxExemptionReasonsDisplayMode(getOneStr(data, "taxExemptionReasonsDisplayMode", "vaxExemptionReasonsDisplayMode"));
        outputOptions.setLogoDisplayMode(getOneStr(data, "logoDisplayMode"));
        outputOptions.setPaymentQrCodeDisplayMode(getOneStr(data, "paymentQrCodeDisplayMode"));
        outputOptions.setPageNumbersDisplayMode(getOneStr(data, "pageNumbersDisplayMode"));
        outputOptions.setAttachmentsEmbedMode(getOneStr(data, "attachmentsEmbedMode", "attachmentEmbedMode"));
        outputOptions.setRoundingAmountDisplayMode(getOneStr(data, "roundingAmountDisplayMode"));

        return outputOptions;
    }

    /**
     * Only five options have a top-level fallback; the display-mode options are read solely from
     * the options object. A value set in the options object always wins, e.g. options
     * "langCode":"de" with top-level "langCode":"en" keeps "de".
     */
    private OutputOptions updateOutputOptions(OutputOptions outputOptions, JsonObject invoiceData){
        if (outputOptions == null)
            outputOptions = new OutputOptions();

        // Fall back to the top-level invoice fields for options not set in outputOptions
        if (outputOptions.getLangCode() == null)
            outputOptions.setLangCode(getOneStr(invoiceData, "langCode"));

        if (outputOptions.getDateFormat() == null)
            outputOptions.setDateFormat(getOneStr(invoiceData, "dateFormat"));

        if (outputOptions.getDecimalSeparator() == null)
            outputOptions.setDecimalSeparator(getOneStr(invoiceData, "decimalSeparator"));

        if (outputOptions.getThousandsSeparator() == null)
            outputOptions.setThousandsSeparator(getOneStr(invoiceData, "thousandsSeparator"));

        if (outputOptions.getAttachmentsEmbedMode() == null)
            outputOptions.setAttachmentsEmbedMode(getOneStr(invoiceData, "attachmentsEmbedMode", "attachmentEmbedMode"));

        return outputOptions;
    }

    /**
     * The source file is recorded before reading, so it is set even if reading or parsing then
     * fails. The root JSON value must be an object; getAsJsonObject throws IllegalStateException
     * for anything else.
     */
    public void importInvoice(File file) throws Exception {
        invoice.setDataFile(file);	// Save _source_ data file

        String invoiceDataStr = FileUtils.readFileToString(file, "UTF-8");
        JsonObject invoiceData = JsonParser.parseString(invoiceDataStr).getAsJsonObject();
        importInvoice(invoiceData);
    }

    /**
     * Writes into the inherited invoice field, so calling it twice on one importer mixes both
     * documents: scalar fields are overwritten, while attachments and references are appended
     * through add methods. Date fields throw ParseException on malformed text, and most nested
     * sections must be objects or arrays as each converter expects.
     */
    public void importInvoice(JsonObject invoiceData) throws Exception {
        invoice.setTitle(getOneStr(invoiceData, "title"));
        invoice.setNumber(getOneStr(invoiceData, "number"));
        invoice.setIntroText(getOneStr(invoiceData, "introText"));
        invoice.setLogoData(getOneStr(invoiceData, "logoData"));
        invoice.setTypeCode(getOneStr(invoiceData, "typeCode"));

        invoice.setCurrencyCode(getOneStr(invoiceData, "currencyCode", "currency"));
        invoice.setCurrencySymbol(getOneStr(invoiceData, "currencySymbol"));

        invoice.setBuyerReference(getOneStr(invoiceData,"buyerReference"));
        invoice.setBuyerReferenceDisabled(getOneBool(invoiceData, false, "buyerReferenceDisabled"));
        invoice.setProjectReference(getOneStr(invoiceData, "projectReference"));
        invoice.setContractReference(getOneStr(invoiceData, "contractReference"));

        invoice.setBuyerOrderReference(getOneStr(invoiceData, "buyerOrderReference", "purchaseOrderReference"));
        invoice.setSellerOrderReference(getOneStr(invoiceData, "sellerOrderReference", "salesOrderReference"));

        invoice.setBusinessProcessType(getOneStr(invoiceData,"businessProcessType"));
        invoice.setSpecificationId(getOneStr(invoiceData,"specificationId"));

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

        // Totals are read as raw Number values without the BigDec conversion used for items and
        // taxes; a missing total key passes null to its setter.
        JsonObject totals = getOneObj(invoiceData,"totals");
        if (totals != null) {
            invoice.getTotals().setPrepaidAmount(getOneNum(totals, "paidAmount"));
            invoice.getTotals().setRoundingAmount(getOneNum(totals, "roundingAmount"));
            invoice.getTotals().setAllowancesNetAmount(getOneNum(totals, "allowancesNetAmount"));
            invoice.getTotals().setChargesNetAmount(getOneNum(totals, "chargesNetAmount"));
            invoice.getTotals().setDueAmount(getOneNum(totals, "dueAmount"));
            invoice.getTotals().setItemsNetAmount(getOneNum(totals, "itemsNetAmount"));
            invoice.getTotals().setNetAmount(getOneNum(totals, "netAmount"));
            invoice.getTotals().setTaxAmount(getOneNum(totals, "taxAmount", "vatAmount"));
            invoice.getTotals().setGrossAmount(getOneNum(totals, "grossAmount"));
        }

        // Accepts "notes" or "note", holding a single value or an array.
        invoice.setNotes(toNotes(getOne(invoiceData, "notes", "note")));
        invoice.setLabels(toLabels(getOneObj(invoiceData,"labels")));
        invoice.setTaxBreakdown(toTaxBreakdown(getOneObj(invoiceData, "taxes", "vatBreakdown")));
        invoice.setTaxExemptionReason(getOneStr(invoiceData, "taxExemptionReason"));

        DocumentReference [] attachments = toAttachments(getOneArr(invoiceData, "attachments"));
        for (DocumentReference attachment: attachments)
            invoice.addAttachment(attachment);

        DocumentReference [] documentRefs = toAdditionalDocumentReferences(getOneArr(invoiceData,"documentReferences"));
        for (DocumentReference ref: documentRefs)
            invoice.addDocumentReference(ref);

        DocumentReference [] objectRefs = toAdditionalDocumentReferences(getOneArr(invoiceData,"objectReferences"));
        for (DocumentReference ref: objectRefs)
            invoice.addObjectReference(ref);

        InvoiceReference [] invoiceRefs = toInvoiceReferences(getOneArr(invoiceData, "invoiceReferences"));
        for (InvoiceReference ref: invoiceRefs)
            invoice.addInvoiceReference(ref);

        // Document-level allowances and charges use the same key mapping as item-level ones
        // through toAllowanceCharge.
        invoice.setAllowances(toAllowances(getOneArr(invoiceData, "allowances")));
        invoice.setCharges(toCharges(getOneArr(invoiceData, "charges")));

        // Must run after all other fields are read only in the sense that it reads top-level keys
        // again; the options object takes priority over those keys.
        OutputOptions outputOptions = toOutputOptions(getOneObj(invoiceData,"outputOptions"));
        invoice.setOutputOptions(this.updateOutputOptions(outputOptions, invoiceData));
    }

    /**
     * Read json file and return invoice object
     * @param jsonFile input JSON file
     * @return invoice object
     * @throws Exception read error
     */
    public static Invoice readInvoice(File jsonFile) throws Exception {
        // A new importer is created on each call, so results from separate files never share
        // state.
        JsonInvoiceImporter importer = new JsonInvoiceImporter();
        importer.importInvoice(jsonFile);
        return importer.getInvoice();
    }

}
