/*
 * Reads invoice data from a JSON object, either parsed from a UTF-8 file or passed in directly,
 * and fills the inherited invoice model part by part. It then completes the invoice and checks the
 * amounts given in the input against it. Most fields accept several alternative key names. The
 * getOne* helpers pick the first key holding a non-null value and convert it to a string, number,
 * date, object, array or boolean. The to* converters turn nested objects and arrays into model
 * objects, mostly skipping entries that are empty or are not objects. While they run, they report
 * to the givenAmounts field the keys that supplied amounts, and the check runs after
 * invoice.complete().
 */
package org.brarilio.tools.commons.einvoice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The invoice written to and getInvoice() come from InvoiceImporter. Each import replaces the
 * givenAmounts field, so two imports running at once on one instance would share that field.
 */
public class JsonInvoiceImporter extends InvoiceImporter {

    /**
     * Defaults to false. While false, logo and attachment sources given as local files or http(s)
     * URLs are skipped, and output-option file content starting with http(s) is dropped. Inline
     * data such as base64 text or data: URIs is still read.
     */
    private boolean allowExternalResources = false;
    /**
     * Each call to importInvoice(JsonObject) replaces this with a fresh instance, so keys recorded
     * during one import never reach the check of a later one. The converters for allowances,
     * charges, line items and tax items, and the totals block, report to it as they run.
     */
    private GivenAmountsCheck givenAmounts = new GivenAmountsCheck();

    /**
     * <p>
     *     By default external resources are not allowed, i.e. no resources with "http:" or "https:"
     *     links to other servers are loaded. In addition, no local files are loaded.
     * </p>
     * <p>
     *     To allow these resources, you need to call this method with value true.
     * </p>
     *
     * @param allow true to allow all external resources
     *
     * @return This object
     */
    public JsonInvoiceImporter setAllowExternalResources(boolean allow) {
        // Returning this lets the call be chained after the constructor, as readInvoice does.
        allowExternalResources = allow;
        return this;
    }

    public boolean isAllowExternalResources() {
        return allowExternalResources;
    }


    /**
     * Tries the patterns in order and returns the first successful parse. Null or empty text gives
     * null, so optional dates need no special handling by callers. If no pattern fits, it throws
     * an unchecked RuntimeException rather than the declared ParseException, and the import
     * aborts. SimpleDateFormat.parse(String) reads from the start of the text and ignores trailing
     * characters after a match.
     */
    public static Date toDate(String str) throws ParseException {
        if (str != null && !str.isEmpty()) {
            // The order of this array decides which reading wins when a text fits more than one
            // pattern. A new formatter is built for each attempt, so this static method shares no
            // formatter state between threads.
            String[] formats = new String[] { "yyyy-MM-dd", "ddd.MM.yyyy" };
            for (String format: formats) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ROOT);
                    return sdf.parse(str);
                } catch(Exception e) {
                    // continue
                }
            }
            // Reached only after every pattern has failed.
            throw new RuntimeException("Unsupported date format: " + str);
        } else {
            return null;
        }
    }


    /**
     * The key order sets the priority: the first key that is present and not JSON null wins, even
     * if its value has the wrong type for the caller. For example, with keys "line1", "street1"
     * and "street" and data {"street":"A","line1":"B"}, the result is "B". Returns null when no
     * key holds a value, or when no keys are given.
     */
    private JsonElement getOne(JsonObject data, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            JsonElement o = data.get(keys[i]);
            if (o != null && !o.isJsonNull()) return o;
        }
        return null;
    }

    /**
     * Only JSON strings count. Because getOne stops at the first present key, {"line1": 5,
     * "street1": "x"} read with ("line1", "street1") gives null: the number 5 is neither converted
     * to text nor skipped in favour of "street1".
     */
    private String getOneStr(JsonObject data, String... keys) {
        JsonElement v = getOne(data, keys);
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            return v.getAsString();
        } else {
            return null;
        }
    }

    /** Matches "1", "-1", "120.5" – an optional minus, digits and optional decimal digits after a point. */
    private static final Pattern NUMBER_TEXT =
            Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * JSON numbers are returned as Gson gives them. Strings are trimmed and accepted only if they
     * match NUMBER_TEXT, in which case they become a Double. A blank string counts as absent. Any
     * other string fails the whole import with a message naming the key, while booleans, objects
     * and arrays quietly give null. For example, " 58.90 " gives 58.9, while "1e3", "+5", ".5" and
     * "3,14" all throw.
     */
    private Number getOneNum(JsonObject data, String... keys) {
        JsonElement v = getOne(data, keys);
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
            return v.getAsNumber();
        } else if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            // Accept numeric strings like "58.90" – but not things like "abc"
            // or "3,14" (German decimal format isn't supported). Anything unparseable fails fast
            // instead of silently flowing into the invoice model as text.
            final String s = v.getAsString().trim();
            // A blank string is treated like a missing value, not as an error, so an empty form
            // field in the input does not stop the import.
            if (s.isEmpty()) {
                return null;
            }
            // matches() must cover the whole trimmed text, so "12.5x" is rejected rather than read
            // as 12.5.
            if (NUMBER_TEXT.matcher(s).matches()) {
                // Numeric strings always come back as Double, while JSON numbers come back as
                // Gson's Number. Callers such as getOneBigDec therefore go through doubleValue().
                return Double.valueOf(s);
            }
            // The key named in the message is the one that actually held the bad value. For
            // example, with keys ("netAmount", "amount") and only "amount" set, it says "amount".
            throw new IllegalArgumentException("Invoice data: \"" + firstKeyWithValue(data, keys)
                    + "\" is not a number: \"" + v.getAsString()
                    + "\". Write numbers with a point as decimal separator, e.g. 120.50");
        } else {
            return null;
        }
    }

    /** Name of the first of the given keys that actually holds a value (for error messages). */
    private static String firstKeyWithValue(JsonObject data, String... keys) {
        for (final String key : keys) {
            final JsonElement o = data.get(key);
            if (o != null && !o.isJsonNull()) {
                return key;
            }
        }
        return keys.length > 0 ? keys[0] : "?";
    }

    /**
     * Every number reaches BigDec through Number.doubleValue(), so the value is built from a
     * double whether the JSON held a number or a numeric string.
     */
    private BigDec getOneBigDec(JsonObject data, String... keys) {
        Number num = getOneNum(data, keys);
        return num == null ? null : new BigDec(num.doubleValue());
    }

    /** The name of the first of the given keys that holds a numeric value, or {@code null}. */
    private String givenKey(JsonObject data, String... keys) {
        return getOneNum(data, keys) == null ? null : firstKeyWithValue(data, keys);
    }

    /**
     * A value that is not a string, such as a number, gives a null date. A string that fits no
     * pattern throws through toDate.
     */
    private Date getOneDate(JsonObject data, String... keys) throws ParseException {
        return toDate(getOneStr(data, keys));
    }

    /**
     * Gives the array entries the keys "0", "1" and so on, so an array can be read wherever an
     * object is expected. For example, [{"rate":7}, {"rate":19}] becomes
     * {"0":{"rate":7},"1":{"rate":19}}, which is how toTaxBreakdown accepts a list.
     */
    private static JsonObject arrayToObject(JsonArray arr) {
        final JsonObject obj = new JsonObject();
        for (int i = 0; i < arr.size(); i++) {
            obj.add("" + i, arr.get(i));
        }
        return obj;
    }

    /**
     * Arrays are turned into index-keyed objects, and primitives give null. An array under
     * "address" therefore becomes an Address with every field null, because keys such as "line1"
     * are not found.
     */
    private JsonObject getOneObj(JsonObject data, String... keys) {
        JsonElement o = getOne(data, keys);
        if (o != null && o.isJsonArray()) {
            return arrayToObject(o.getAsJsonArray());
        } else if (o != null && o.isJsonObject()) {
            return o.getAsJsonObject();
        } else {
            return null;
        }
    }

    /**
     * Only an actual array counts. An object under the first present key gives null, and later
     * alternative keys are not tried.
     */
    private JsonArray getOneArr(JsonObject data, String... keys) {
        JsonElement e = getOne(data, keys);
        if (e != null && e.isJsonArray()) {
            return e.getAsJsonArray();
        } else {
            return null;
        }
    }

    /**
     * Only JSON booleans count. The string "true" or the number 1 gives defVal.
     */
    private boolean getOneBool(JsonObject data, boolean defVal, String... keys) {
        JsonElement o = getOne(data, keys);
        if (o != null && o.isJsonPrimitive() && o.getAsJsonPrimitive().isBoolean()) {
            return o.getAsBoolean();
        } else {
            return defVal;
        }
    }

    /**
     * Used by the list converters to skip {} entries and any entry that is not an object,
     * including strings and nested arrays.
     */
    private JsonObject toNonEmptyJsonObject(JsonElement elem) {
        if (elem != null && elem.isJsonObject()) {
            JsonObject o = elem.getAsJsonObject();
            if (o.size() != 0) {
                return o;
            }
        }
        return null;
    }

    /**
     * Looks for a logo source in a fixed order: first "logoData"/"logoDataUri" (an http(s) URL,
     * which needs the flag, or a data: URI), then "logoFile", then "logoUrl", each later source
     * only if nothing was loaded yet. Any exception while loading is caught, so a missing file or
     * bad URL leaves the logo absent instead of failing the import. Used both for the invoice root
     * and for each trade party.
     */
    private BinaryObject extractLogo(JsonObject data) {
        BinaryObject binObj = null;
        try {
            if (binObj == null) {
                final String logoData = getOneStr(data, "logoData", "logoDataUri");
                if (logoData != null && !logoData.isBlank()) {
                    // Without the flag, an http(s) value here is ignored. Since "logoFile" and
                    // "logoUrl" also need the flag, the result is then null.
                    if (logoData.startsWith("http://") || logoData.startsWith("https://")) {
                        if (allowExternalResources) {
                            binObj = BinaryObject.forUrl(new URL(logoData));
                        }
                    } else if (logoData.startsWith("data:")) {
                        binObj = BinaryObject.forDataUri(logoData);
                    }
                }
            }
            // Consulted only when the inline sources gave nothing, so inline data takes precedence
            // over a file path.
            if (binObj == null && allowExternalResources) {
                final String logoFile = getOneStr(data, "logoFile");
                if (logoFile != null) {
                    binObj = BinaryObject.forFile(new File(logoFile));
                }
            }
            if (binObj == null && allowExternalResources) {
                final String logoUrl = getOneStr(data, "logoUrl");
                if (logoUrl != null) {
                    binObj = BinaryObject.forUrl(new URL(logoUrl));
                }
            }
            // The content type is applied only when some logo was loaded. A blank or missing value
            // leaves the content type untouched.
            if (binObj != null) {
                final String logoContentType = getOneStr(data, "logoContentType", "logoMimeType");
                if (logoContentType != null && !logoContentType.isBlank()) {
                    binObj.setContentType(logoContentType);
                }
            }
        } catch(Exception e) {
            // not interested here, if it is wrong, we just have no logo then
        }
        return binObj;
    }

    /**
     * An empty object still yields an Address whose fields are all null, unlike toContact, which
     * returns null for {}. The country is read only from "countryCode", and "countryName" is
     * stored separately.
     */
    private Address toAddress(JsonObject data) {
        if (data == null) return null;

        final Address addr = new Address();
        addr.setStreet1(getOneStr(data, "line1", "street1", "street"));
        addr.setStreet2(getOneStr(data, "line2", "street2"));
        addr.setZip(getOneStr(data, "postCode", "zip"));
        addr.setCity(getOneStr(data, "city", "location"));
        addr.setCountry(getOneStr(data, "countryCode"));
        addr.setCountryName(getOneStr(data, "countryName"));
        addr.setRegion(getOneStr(data, "region"));
        addr.setAdditionalLine(getOneStr(data, "line3", "street3", "additionalLine", "addition"));
        return addr;
    }

    /**
     * Returns null for a missing or empty object, so {"contact": {}} leaves the party without a
     * contact.
     */
    private Contact toContact(JsonObject data) {
        if (data == null || data.size() == 0) return null;

        final Contact contact = new Contact();
        contact.setName(getOneStr(data, "name"));
        contact.setEmail(getOneStr(data, "email"));
        contact.setPhone(getOneStr(data, "phone"));
        contact.setFax(getOneStr(data, "fax"));
        return contact;
    }

    /**
     * Non-object or empty entries give null and are dropped by toGlobalIds. An object with
     * unrelated keys still gives a GlobalId whose id and type code are null.
     */
    private GlobalId toGlobalId(JsonElement elem) {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final GlobalId gid = new GlobalId();
        gid.setId(getOneStr(data, "id"));
        gid.setTypeCode(getOneStr(data, "typeCode", "type"));
        return gid;
    }

    /**
     * Returns an empty array rather than null, so addGlobalIds and addLocationGlobalIds never
     * receive null.
     */
    private GlobalId[] toGlobalIds(JsonArray arr) {
        if (arr == null || arr.size() == 0) {
            return new GlobalId[0];
        }

        List<GlobalId> items = new ArrayList<GlobalId>();
        for (JsonElement o: arr) {
            GlobalId gid = toGlobalId(o);
            if (gid != null) {
                items.add(gid);
            }
        }
        return items.toArray(new GlobalId[items.size()]);
    }

    /**
     * Fills the passed instance in place and returns it, so Seller and Buyer share one mapping.
     * Nested address and contact objects go through getOneObj, and the logo follows the same flag
     * rules as the invoice root logo.
     */
    private TradeParty toTradeParty(TradeParty tradeParty, JsonObject data) {
        // --- identification ---
        tradeParty.setName(getOneStr(data, "name"));
        tradeParty.setTradeName(getOneStr(data, "tradeName"));
        tradeParty.setTradeId(getOneStr(data, "tradeId"));
        tradeParty.setTradeIdTypeCode(getOneStr(data, "tradeIdTypeCode", "tradeIdScheme"));
        tradeParty.setId(getOneStr(data, "id"));
        tradeParty.setIdTypeCode(getOneStr(data, "idTypeCode", "idScheme"));
        tradeParty.setTaxId(getOneStr(data, "taxId"));
        tradeParty.setVatId(getOneStr(data, "vatId"));
        tradeParty.setWeeeId(getOneStr(data, "weeeId"));
        // --- management and rendering ---
        tradeParty.setManagingDirector(getOneStr(data, "managingDirector", "manager", "ceo"));
        tradeParty.setManagingDirectorRole(getOneStr(data, "managingDirectorRole"));
        tradeParty.setSupervisoryBoardChair(getOneStr(data, "supervisoryBoardChair"));
        tradeParty.setFooterInfo(getOneStr(data, "footerInfo"));
        // --- communication, address, etc. ---
        tradeParty.setAddress(toAddress(getOneObj(data, "address")));
        tradeParty.setContact(toContact(getOneObj(data, "contact")));
        tradeParty.setLegalInfo(getOneStr(data, "legalInfo"));
        // --- electronic routing ---
        tradeParty.setElectronicAddress(getOneStr(data, "electronicAddress"));
        tradeParty.setElectronicAddressScheme(getOneStr(data, "electronicAddressScheme", "electronicAddressTypeCode"));
        // --- website and logo ---
        tradeParty.setWebsiteText(getOneStr(data, "websiteText", "website"));
        tradeParty.setWebsiteUrl(getOneStr(data, "websiteUrl"));
        tradeParty.setApplicableRule(getOneStr(data, "applicableRule"));
        tradeParty.setLogo(extractLogo(data));
        // --- additional identifiers ---
        tradeParty.addGlobalIds(toGlobalIds(getOneArr(data, "globalIds")));

        return tradeParty;
    }

    /**
     * Any object, even {}, yields a Seller with its fields null. toBuyer instead returns null for
     * an empty object.
     */
    private Seller toSeller(JsonObject data) {
        if (data == null) return null;

        final Seller seller = new Seller();
        toTradeParty(seller, data);
        return seller;
    }

    /**
     * A missing or empty buyer object leaves the invoice without a buyer.
     */
    private Buyer toBuyer(JsonObject data) {
        if (data == null || data.size() == 0) return null;

        final Buyer buyer = new Buyer();
        toTradeParty(buyer, data);
        return buyer;
    }

    /**
     * The "date" value goes through toDate, so an unparseable text aborts the whole import.
     */
    private DeliveryDetails toDeliveryDetails(JsonObject data) throws ParseException {
        if (data == null || data.size() == 0) return null;

        final DeliveryDetails delivery = new DeliveryDetails();
        delivery.setRecipientName(getOneStr(data, "recipientName"));
        delivery.setLocationId(getOneStr(data, "locationId"));
        delivery.addLocationGlobalIds(toGlobalIds(getOneArr(data, "locationGlobalIds")));
        delivery.setDate(getOneDate(data, "date"));
        delivery.setAddress(toAddress(getOneObj(data, "address")));
        return delivery;
    }

    /**
     * Returns null for a missing, non-object or empty entry. Otherwise it copies whichever fields
     * are present, without checking that they fit the type code.
     */
    private PaymentMethod toPaymentMethod(JsonElement elem) {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTypeCode(getOneStr(data, "typeCode"));
        paymentMethod.setIban(getOneStr(data, "iban"));
        paymentMethod.setBan(getOneStr(data, "ban", "accountNumber", "bankAccountNumber", "accountId", "bankAccountId"));
        paymentMethod.setBic(getOneStr(data, "bic"));
        paymentMethod.setBankName(getOneStr(data, "bankName"));
        paymentMethod.setAccountName(getOneStr(data, "accountName", "bankAccountName"));
        paymentMethod.setDirectDebitMandate(getOneStr(data, "directDebitMandate", "mandate"));
        paymentMethod.setInformation(getOneStr(data, "information"));
        paymentMethod.setCreditorId(getOneStr(data, "creditorId", "creditorReference"));
        paymentMethod.setCardNumber(getOneStr(data, "cardNumber"));
        paymentMethod.setCardHolderName(getOneStr(data, "cardHolder"));
        paymentMethod.setCardNetwork(getOneStr(data, "cardNetwork"));
        // Defaults to false unless the first present key holds a JSON boolean.
        paymentMethod.setQrCode(getOneBool(data, false, "qrCode", "generateQrCode"));
        return paymentMethod;
    }

    /**
     * Never returns null, which lets toPayment test the length directly.
     */
    private PaymentMethod[] toPaymentMethods(JsonArray arr) {
        if (arr == null || arr.size() == 0) {
            return new PaymentMethod[0];
        }

        List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
        for (JsonElement o: arr) {
            PaymentMethod pm = toPaymentMethod(o);
            if (pm != null) {
                paymentMethods.add(pm);
            }
        }
        return paymentMethods.toArray(new PaymentMethod[paymentMethods.size()]);
    }

    /**
     * Never returns null, so the invoice always has a Payment object, empty when the data has no
     * "payment".
     */
    private Payment toPayment(JsonObject data) {
        if (data == null) return new Payment();

        final Payment payment = new Payment();
        payment.setTerms(getOneStr(data, "terms"));
        payment.setReference(getOneStr(data, "reference"));

        PaymentMethod[] paymentMethods = toPaymentMethods(getOneArr(data, "methods"));
        // This fallback also runs when "methods" exists but holds only empty or non-object
        // entries, since the converted array is then empty.
        if (paymentMethods.length == 0) {
            // without a "methods" list, the payment object itself may hold a payment method
            PaymentMethod paymentMethod = toPaymentMethod(data);
            // A method is taken from the flat payment object only if it has a type code. Otherwise
            // a payment with just terms or a reference would gain an empty method.
            if (paymentMethod != null && paymentMethod.getTypeCode() != null) {
                paymentMethods = new PaymentMethod[] { paymentMethod };
            }
        }
        payment.addPaymentMethods(paymentMethods);

        return payment;
    }

    /**
     * Reads from the line item object itself, so keys such as "name", "description" and "id" sit
     * directly on the item, beside its price and quantity.
     */
    private Product toProduct(JsonObject data) {
        if (data == null) return null;

        final Product product = new Product();
        product.setUnit(getOneStr(data, "unit", "unitCode", "quantityUnit"));
        product.setName(getOneStr(data, "name"));
        product.setDescription(getOneStr(data, "description"));
        product.setTaxRate(getOneBigDec(data, "vatRate", "taxRate"));
        product.setTaxCode(getOneStr(data, "vatCode", "taxCode", "vatCategoryCode", "taxCategoryCode"));
        // "id" comes last, so an explicit "sellerId" or "sellerAssignedId" wins over it.
        product.setSellerAssignedId(getOneStr(data, "sellerId", "sellerAssignedId", "id"));  // id is the common field, use it if nothing else is given
        product.setBuyerAssignedId(getOneStr(data, "buyerId", "buyerAssignedId"));
        product.setGlobalId(toGlobalId(getOne(data, "globalId")));
        product.setOriginCountry(getOneStr(data, "originCountry", "originCountryCode", "countryOfOrigin"));

        // A missing or blank unit becomes the PIECE unit code, so every product leaves here with a
        // unit.
        if (product.getUnit() == null || product.getUnit().isBlank()) {
            // default unit
            product.setUnit(UnitCode.PIECE.getCode());
        }
        // A code is derived only when none was given and a rate exists. For example, rate 0 gives
        // "E" and rate 19 gives "S". With neither a code nor a rate, the tax code stays null.
        if (product.getTaxCode() == null && product.getTaxRate() != null) {
            // take 0 % as exempt, everything else standard
            final BigDec taxRate = product.getTaxRate();
            product.setTaxCode(taxRate.isZero() ? "E" : "S");
        }

        return product;
    }

    /**
     * Shared by item-level and document-level allowances and charges, and fills the passed object
     * in place. The alternative keys for the net amount are read twice, once for the value and
     * once in givenKey, and both reads use the same key order so they agree on which key supplied
     * it.
     */
    private void toAllowanceCharge(JsonObject data, AllowanceCharge allCh) throws Exception {
        allCh.setPercent(getOneBigDec(data, "percent", "rate"));
        allCh.setReason(getOneStr(data, "reason"));
        allCh.setReasonCode(getOneStr(data, "reasonCode"));
        allCh.setNetAmount(getOneBigDec(data, "netAmount", "amount", "totalAmount", "totalNet"));
        allCh.setGrossAmount(getOneBigDec(data, "grossAmount", "totalGross"));
        allCh.setBasisAmount(getOneBigDec(data, "basisAmount"));
        allCh.setTaxAmount(getOneBigDec(data, "taxAmount", "vatAmount"));
        allCh.setTaxCode(getOneStr(data, "taxCode", "vatCode"));
        allCh.setTaxRate(getOneBigDec(data, "taxRate", "vatRate"));

        // Each give call gets either the key that supplied a number or null when none was given. A
        // net amount under "totalNet" alone, for example, is reported as "totalNet".
        givenAmounts.give(allCh, "amount", givenKey(data, "netAmount", "amount", "totalAmount", "totalNet"));
        givenAmounts.give(allCh, "percent", givenKey(data, "percent", "rate"));
        givenAmounts.give(allCh, "basis", givenKey(data, "basisAmount"));

        // type "absolute" marks the value as entered as an amount rather than a percent
        if ("absolute".equals(getOneStr(data, "type"))) {
            givenAmounts.enteredAsAmount(allCh);
        }
    }

    /**
     * Unlike toAllowance, this derives no tax code from the rate, so an item allowance without an
     * explicit code keeps a null tax code.
     */
    private Allowance toItemAllowance(JsonElement elem) throws Exception {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final Allowance allowance = new Allowance();
        toAllowanceCharge(data, allowance);
        return allowance;
    }

    /**
     * Empty and non-object entries are skipped, so the result can be shorter than the JSON array.
     */
    private Allowance[] toItemAllowances(JsonArray arr) throws Exception {
        if (arr == null || arr.size() == 0) {
            return new Allowance[0];
        }

        List<Allowance> allowances = new ArrayList<Allowance>();
        for (JsonElement o: arr) {
            Allowance all = toItemAllowance(o);
            if (all != null) {
                allowances.add(all);
            }
        }
        return allowances.toArray(new Allowance[allowances.size()]);
    }

    /**
     * Like toItemAllowance, no tax code is derived for item-level charges.
     */
    private Charge toItemCharge(JsonElement elem) throws Exception {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final Charge charge = new Charge();
        toAllowanceCharge(data, charge);
        return charge;
    }

    /**
     * Empty and non-object entries are skipped, and a missing array gives an empty one.
     */
    private Charge[] toItemCharges(JsonArray arr) throws Exception {
        if (arr == null || arr.size() == 0) {
            return new Charge[0];
        }

        List<Charge> charges = new ArrayList<Charge>();
        for (JsonElement o: arr) {
            Charge ch = toItemCharge(o);
            if (ch != null) {
                charges.add(ch);
            }
        }
        return charges.toArray(new Charge[charges.size()]);
    }

    /**
     * Builds one line from a non-empty object and returns null otherwise. Allowances, charges,
     * price and quantity are all set before setCascadeBases runs, because it reads them. Every
     * date here goes through toDate, so a bad billing-period text aborts the import.
     */
    private LineItem toLineItem(JsonElement elem) throws Exception {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final LineItem item = new LineItem();
        item.setLineId(getOneStr(data, "lineId"));
        // The product is read from the same object as the line, see toProduct.
        item.setProduct(toProduct(data));
        item.setPrice(getOneBigDec(data, "netUnitPrice", "unitPrice", "netPrice", "price"));
        item.setQuantity(getOneBigDec(data, "quantity"));
        item.setBasisQuantity(getOneBigDec(data, "basisQuantity"));
        item.setNetAmount(getOneBigDec(data, "netAmount"));
        item.setGrossAmount(getOneBigDec(data, "grossAmount"));
        item.setTaxAmount(getOneBigDec(data, "taxAmount", "vatAmount"));
        item.setOrderItemId(getOneStr(data, "orderItemId", "orderLineId", "orderPosition"));
        item.setBillingPeriodStart(getOneDate(data, "billingPeriodStart", "billingPeriodStartDate"));
        item.setBillingPeriodEnd(getOneDate(data, "billingPeriodEnd", "billingPeriodEndDate"));
        item.setAllowances(toItemAllowances(getOneArr(data, "allowances")));
        item.setCharges(toItemCharges(getOneArr(data, "charges")));
        item.setQuantityUnitSymbol(getOneStr(data, "quantityUnitSymbol", "quantityUnitAbbreviation"));
        item.setNotes(toNotes(getOne(data, "notes", "note")));
        item.setAccountingCost(getOneStr(data, "accountingCost", "buyerAccountingReference"));
        item.setAttributes(toItemAttributes(getOneArr(data, "attributes", "characteristics")));
        // Cleared before adding, so the item ends up holding only the references listed under this
        // item's "objectReferences".
        item.clearObjectReferences();
        for (final DocumentReference objRef: toDocumentReferences(getOneArr(data, "objectReferences"))) {
            item.addObjectReference(objRef);
        }

        // Only "netAmount" counts as a given line amount here, even though the value comes from
        // the same key above.
        givenAmounts.give(item, "amount", givenKey(data, "netAmount"));
        // optional / alternative line items do not contribute to the invoice totals
        final String lineType = getOneStr(data, "lineType");
        // The comparison is exact, so other spellings or letter cases leave the line in the
        // totals.
        if ("optional".equals(lineType) || "alternative".equals(lineType)) {
            // This call gets no reference to the item. It runs right after this item's give(...)
            // call and before the next line is converted.
            givenAmounts.positionNotInTotals();
        }

        // Runs only when "acCascade" is the JSON boolean true.
        if (getOneBool(data, false, "acCascade")) {
            setCascadeBases(item);
        }

        return item;
    }

    /**
     * The allowances/charges of an item cascade: each one without an explicit basis amount
     * takes the running balance after the previous ones as its basis.
     */
    private void setCascadeBases(LineItem item) {
        // A zero basis quantity returns early and leaves every basis amount unset, which avoids
        // dividing by zero below.
        final BigDec basisQuantity = item.getBasisQuantity() == null ? BigDec.ONE : item.getBasisQuantity();
        if (basisQuantity.isZero()) {
            return;
        }
        // A missing price counts as zero, which gives a running balance of zero and zero bases.
        final BigDec quantity = item.getQuantity(BigDec.ZERO);
        final BigDec price = item.getPrice() == null ? BigDec.ZERO : item.getPrice();
        // The starting balance is quantity × price ÷ basis quantity. For example, 250 units at 12
        // per 100 give 30.
        BigDec running = quantity.multiply(price).divide(basisQuantity).roundAmount();
        // Example: quantity 10, price 5 and basis quantity 1 start the balance at 50. An allowance
        // with net amount 5 and no basis gets basis 50 and leaves 45. A following charge with net
        // amount 2 then gets basis 45 and raises the balance to 47.
        for (final AllowanceCharge allCh: item.getAllowancesAndCharges()) {
            // An explicit basis amount is kept but still takes part in the running balance. Only
            // the bases filled in here are reported through cascadeBasis.
            if (allCh.getBasisAmount() == null) {
                allCh.setBasisAmount(running);
                givenAmounts.cascadeBasis(allCh);
            }
            BigDec amount = allCh.getNetAmount();
            // An explicit net amount takes precedence over the percent. If neither is given, the
            // entry counts as zero and the balance passes through unchanged.
            if (amount == null) {
                amount = allCh.getPercent() == null ? BigDec.ZERO
                        : allCh.getBasisAmount().percentVal(allCh.getPercent());
            }
            amount = amount.roundAmount();
            // Charges raise the balance and allowances lower it. Rounding after each step makes
            // every later basis start from a rounded amount.
            running = (allCh.isCharge() ? running.plus(amount) : running.minus(amount)).roundAmount();
        }
    }

    /**
     * An entry is kept when its name or its value is non-blank, so an attribute can carry a null
     * name or a null value but not both.
     */
    private ItemAttribute[] toItemAttributes(JsonArray arr) {
        if (arr == null || arr.size() == 0) {
            return new ItemAttribute[0];
        }

        final List<ItemAttribute> attributes = new ArrayList<ItemAttribute>();
        for (JsonElement o: arr) {
            final JsonObject data = toNonEmptyJsonObject(o);
            if (data == null) continue;

            final String name = getOneStr(data, "name");
            final String value = getOneStr(data, "value");
            if ((name != null && !name.isBlank()) || (value != null && !value.isBlank())) {
                attributes.add(new ItemAttribute(name, value));
            }
        }
        return attributes.toArray(new ItemAttribute[attributes.size()]);
    }

    /**
     * Returns an empty array for a missing or empty "items", and drops entries that toLineItem
     * rejects.
     */
    private LineItem[] toLineItems(JsonArray arr) throws Exception {
        if (arr == null || arr.size() == 0) {
            return new LineItem[0];
        }

        final List<LineItem> items = new ArrayList<LineItem>();
        for (JsonElement o: arr) {
            LineItem item = toLineItem(o);
            if (item != null) {
                items.add(item);
            }
        }
        return items.toArray(new LineItem[items.size()]);
    }

    /**
     * A primitive becomes the note text, so a number or boolean is stored as its text form. An
     * object supplies content, subjectCode and generated. A nested array or a JSON null entry
     * yields a Note with nothing set.
     */
    private Note toNote(JsonElement o) {
        if (o == null) return null;

        final Note note = new Note();
        if (o instanceof JsonPrimitive) {
            note.setContent(o.getAsString());
        } else if (o instanceof JsonObject) {
            note.setContent(getOneStr(o.getAsJsonObject(), "content"));
            note.setSubjectCode(getOneStr(o.getAsJsonObject(), "subjectCode"));
            note.setGenerated(getOneBool(o.getAsJsonObject(), false, "generated"));
        }
        return note;
    }

    /**
     * Unlike the other list converters, this returns null, not an empty array, when nothing is
     * given. A single string or object is wrapped into an array of one note.
     */
    private Note[] toNotes(JsonElement o) {
        if (o == null) return null;

        final List<Note> notes = new ArrayList<Note>();
        if (o instanceof JsonArray) {
            for (final JsonElement ao: (JsonArray) o) {
                final Note note = toNote(ao);
                if (note != null) {
                    notes.add(note);
                }
            }
        } else {
            notes.add(toNote(o));
        }
        return notes.toArray(new Note[notes.size()]);
    }

    /**
     * Keeps only string values, keyed by their JSON key. Numbers, objects and nulls are skipped,
     * and an empty or missing object gives null labels.
     */
    private InvoiceLabels toLabels(JsonObject obj) {
        if (obj == null || obj.size() == 0) return null;

        final InvoiceLabels labels = new InvoiceLabels();
        for (final String k: obj.keySet()) {
            final JsonElement v = obj.get(k);
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                labels.put(k, v.getAsJsonPrimitive().getAsString());
            }
        }
        return labels;
    }

    /**
     * Inline "base64"/"data" content is decoded whatever the flag. File and URL sources are read
     * only when external resources are allowed, with a file path taking precedence over a URL. A
     * non-empty entry always yields a DocumentReference, even one whose BinaryObject ends up
     * without content.
     */
    private DocumentReference toAttachment(JsonElement elem) {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final DocumentReference docRef = new DocumentReference();
        docRef.setId(getOneStr(data, "id"));
        docRef.setDescription(getOneStr(data, "description"));
        docRef.setRelationship(getOneStr(data, "relation", "relationship"));
        docRef.setTypeCode(getOneStr(data, "typeCode"));
        final BinaryObject binObj = new BinaryObject();
        binObj.setFilename(getOneStr(data, "filename", "name"));
        // "type" is the last alternative, so any of the more specific content type keys wins over
        // it.
        binObj.setContentType(getOneStr(data, "contentType", "mimeType", "mimetype", "mime", "type"));

        String dataStr = getOneStr(data, "base64", "data");
        if (dataStr != null && !dataStr.isBlank()) {
            // The basic Base64 decoder throws IllegalArgumentException on characters outside the
            // alphabet, including line breaks, which aborts the import.
            binObj.setData(Base64.getDecoder().decode(dataStr));
        } else if (allowExternalResources) {
            String file = getOneStr(data, "file");
            if (file != null) {
                // A path that is not an existing regular file aborts the import, unlike a bad logo
                // path, which is ignored.
                if (!new File(file).isFile()) throw new IllegalArgumentException("Invoice data: attachment file not found: " + file);
                binObj.setFile(new File(file));

                // get type and filename from file
                if (binObj.getContentType() == null) {
                    // The content type is taken from the file only when the data did not give one.
                    binObj.setContentType(new File(file));
                }
                if (binObj.getFilename() == null || binObj.getFilename().isBlank()) {
                    binObj.setFilename(new File(file).getName());
                }
            } else {
                String url = getOneStr(data, "url");
                if (url != null) {
                    // A malformed URL leaves the URL unset, which also makes the filename step
                    // below skip itself.
                    try {
                        binObj.setUrl(new URL(url));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // get the filename from the url
                    if ((binObj.getFilename() == null || binObj.getFilename().isBlank()) && binObj.getUrl() != null) {
                        // Takes the last path segment as the name. For example, the path
                        // "/files/report.pdf" gives "report.pdf", while a path ending in "/" gives
                        // a blank name that is not applied.
                        String path = binObj.getUrl().getPath();
                        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
                        if (!name.isBlank()) binObj.setFilename(name);
                    }
                }
            }
        }

        docRef.setBinaryObject(binObj);
        return docRef;
    }

    private DocumentReference[] toAttachments(JsonArray arr) {
        if (arr == null || arr.size() == 0) {
            return new DocumentReference[0];
        }

        final List<DocumentReference> items = new ArrayList<DocumentReference>();
        for (JsonElement o: arr) {
            DocumentReference attachment = toAttachment(o);
            if (attachment != null) {
                items.add(attachment);
            }
        }
        return items.toArray(new DocumentReference[items.size()]);
    }

    /**
     * A missing array adds nothing, and each converted attachment is appended after any already on
     * the invoice.
     */
    private void addAttachments(JsonArray arr) {
        final DocumentReference[] attachments = toAttachments(arr);
        for (final DocumentReference attachment: attachments) {
            invoice.addAttachment(attachment);
        }
    }

    /**
     * Returns null for a missing or empty object. The issue date goes through toDate, so a bad
     * date text aborts the import.
     */
    private DocumentReference toDocumentReference(JsonObject data) throws ParseException {
        if (data == null || data.size() == 0) return null;

        final DocumentReference ref = new DocumentReference();
        ref.setId(getOneStr(data, "id"));
        ref.setTypeCode(getOneStr(data, "typeCode"));
        ref.setReferenceTypeCode(getOneStr(data, "referenceTypeCode"));
        ref.setDescription(getOneStr(data, "description"));
        ref.setIssueDate(getOneDate(data, "issueDate"));
        return ref;
    }

    /**
     * A bare string becomes a reference holding only that id. A number, boolean or array gives
     * null. Calls that pass a JsonElement resolve to this overload, and calls that pass a
     * JsonObject resolve to the one above.
     */
    private DocumentReference toDocumentReference(JsonElement data) throws ParseException {
        if (data == null || data.isJsonNull()) {
            return null;
        } else if (data.isJsonPrimitive()) {
            if (data.getAsJsonPrimitive().isString()) {
                final DocumentReference docRef = new DocumentReference();
                docRef.setId(data.getAsJsonPrimitive().getAsString());
                return docRef;
            }
        } else if (data.isJsonObject()) {
            return toDocumentReference(data.getAsJsonObject());
        }
        return null;
    }

    /**
     * Entries may mix plain strings and objects, and entries that give null are dropped.
     */
    private DocumentReference[] toDocumentReferences(JsonArray arr) throws ParseException {
        if (arr == null || arr.size() == 0) {
            return new DocumentReference[0];
        }

        final List<DocumentReference> items = new ArrayList<DocumentReference>();
        for (JsonElement o: arr) {
            DocumentReference docRef = toDocumentReference(o);
            if (docRef != null) {
                items.add(docRef);
            }
        }
        return items.toArray(new DocumentReference[items.size()]);
    }

    /**
     * Appends to the invoice's object references. A missing array adds nothing.
     */
    private void addObjectReferences(JsonArray arr) throws ParseException {
        final DocumentReference[] objectRefs = toDocumentReferences(arr);
        for (DocumentReference ref: objectRefs) {
            invoice.addObjectReference(ref);
        }
    }

    /**
     * Appends to the invoice's invoice references. A missing array adds nothing.
     */
    private void addInvoiceReferences(JsonArray arr) throws ParseException {
        final DocumentReference[] invoiceRefs = toDocumentReferences(arr);
        for (DocumentReference ref: invoiceRefs) {
            invoice.addInvoiceReference(ref);
        }
    }

    /**
     * Appends to the invoice's tender references, which addTypedDocumentReferences may extend
     * further.
     */
    private void addTenderReferences(JsonArray arr) throws ParseException {
        final DocumentReference[] tenderRefs = toDocumentReferences(arr);
        for (DocumentReference ref: tenderRefs) {
            invoice.addTenderReference(ref);
        }
    }

    /**
     * Routes each object entry by its type code string to tender references, object references or
     * attachments. Blank, missing and other codes, and numeric type codes (which getOneStr reads
     * as null), are skipped. An entry that reaches a branch has a type code, so it is non-empty
     * and the converters called never return null here.
     */
    private void addTypedDocumentReferences(JsonArray arr) throws ParseException {
        if (arr == null) return;

        for (JsonElement e: arr) {
            if (!e.isJsonObject()) continue;

            final JsonObject o = (JsonObject) e;
            final String typeCode = getOneStr(o, "typeCode", "type");
            if (typeCode == null || typeCode.isBlank()) {
                continue;
            } else if ("50".equals(typeCode)) {
                invoice.addTenderReference(toDocumentReference(o));
            } else if ("130".equals(typeCode)) {
                invoice.addObjectReference(toDocumentReference(o));
            } else if ("916".equals(typeCode)) {
                // Treated like an entry of "attachments", so the same flag rules for files and
                // URLs apply.
                invoice.addAttachment(toAttachment(o));
            }
        }
    }

    /**
     * Empty and non-object entries give null and are dropped by toAccountingAccounts.
     */
    private AccountingAccount toAccountingAccount(JsonElement elem) throws Exception {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final AccountingAccount acc = new AccountingAccount();
        acc.setId(getOneStr(data, "id"));
        acc.setTypeCode(getOneStr(data, "typeCode", "type"));
        return acc;
    }

    private AccountingAccount[] toAccountingAccounts(JsonArray arr) throws Exception {
        if (arr == null || arr.size() == 0) {
            return new AccountingAccount[0];
        }

        final List<AccountingAccount> items = new ArrayList<AccountingAccount>();
        for (JsonElement o: arr) {
            AccountingAccount acc = toAccountingAccount(o);
            if (acc != null) {
                items.add(acc);
            }
        }
        return items.toArray(new AccountingAccount[items.size()]);
    }

    /**
     * Appends each converted account to the invoice's buyer accounting accounts. A missing array
     * adds nothing.
     */
    private void addAccountingAccounts(JsonArray arr) throws Exception {
        final AccountingAccount[] buyerAccountingAccs = toAccountingAccounts(arr);
        for (AccountingAccount acc: buyerAccountingAccs) {
            invoice.addBuyerAccountingAccount(acc);
        }
    }

    /**
     * Reads the paid amount, the received date, an invoice reference and a tax breakdown. It
     * returns null when there is neither a paid amount nor any tax. "grossAmount" is only a
     * fallback for the paid amount here, and the flat tax form below does not read it.
     */
    private AdvancePayment toAdvancePayment(JsonElement elem) throws Exception {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) return null;

        final AdvancePayment payment = new AdvancePayment();
        payment.setPaidAmount(getOneBigDec(data, "paidAmount", "amount", "grossAmount"));
        payment.setReceivedDate(getOneDate(data, "receivedDate", "paymentDate", "date"));

        // invoice reference, either as nested object or as flat fields
        DocumentReference ref = toDocumentReference(getOne(data, "invoiceReference"));
        if (ref == null) {
            ref = new DocumentReference();
            ref.setId(getOneStr(data, "invoiceId", "invoiceNumber"));
            ref.setIssueDate(getOneDate(data, "invoiceIssueDate", "invoiceDate"));
            ref.setTypeCode(getOneStr(data, "invoiceTypeCode"));
        }
        // The reference is kept only if it has a non-blank id or an issue date. A type code alone,
        // or an empty string id, gives no reference.
        boolean hasRef = (ref.getId() != null && !ref.getId().isBlank()) ||
                ref.getIssueDate() != null;
        payment.setInvoiceReference(hasRef ? ref : null);

        // vat breakdown, either as list or as flat fields
        JsonArray taxes = getOneArr(data, "taxes", "vatBreakdown");
        // A list takes precedence over flat fields. Each non-empty object entry becomes one tax
        // item, and other entries are skipped.
        if (taxes != null) {
            for (JsonElement t: taxes) {
                final JsonObject o = toNonEmptyJsonObject(t);
                if (o != null) {
                    payment.addTax(toAdvancePaymentTax(o, true));
                }
            }
        } else if (getOne(data, "vatCode", "taxCode", "code", "vatRate", "taxRate", "rate",
                "netAmount", "vatAmount", "taxAmount") != null) {
            payment.addTax(toAdvancePaymentTax(data, false));
        }

        // The null is passed on as is: addAdvancePayments hands every result to the invoice
        // without filtering.
        if (payment.getPaidAmount() == null && !payment.hasTaxes()) return null;

        return payment;
    }

    /**
     * Unlike toTaxItem, a blank or missing code stays null instead of defaulting to "S", and no
     * given amounts are recorded. "grossAmount" is read only for list entries.
     */
    private TaxItem toAdvancePaymentTax(JsonObject data, boolean inList) {
        final TaxItem item = new TaxItem();
        final String code = getOneStr(data, "vatCode", "taxCode", "code");
        item.setTaxCode(code == null || code.isBlank() ? null : code);
        item.setTaxRate(getOneBigDec(data, "vatRate", "taxRate", "rate"));
        item.setNetAmount(getOneBigDec(data, "netAmount", "taxableAmount"));
        item.setTaxAmount(getOneBigDec(data, "vatAmount", "taxAmount"));
        item.setExemptionReason(getOneStr(data, "exemptionReason", "vatExemptionReason"));
        item.setExemptionReasonCode(getOneStr(data, "exemptionReasonCode", "vatExemptionReasonCode"));

        if (inList) {
            // gross amounts are only read from entries of a vat breakdown list
            item.setGrossAmount(getOneBigDec(data, "grossAmount"));
        }

        return item;
    }

    /**
     * A missing array adds nothing. Each entry is converted and added in order, null results
     * included.
     */
    private void addAdvancePayments(JsonArray arr) throws Exception {
        if (arr == null) {
            return;
        }

        for (JsonElement o: arr) {
            invoice.addAdvancePayment(toAdvancePayment(o));
        }
    }

    /**
     * Reads the rate only from "rate" and the code only from "code". It reports the net and tax
     * amount keys to givenAmounts and falls back to the "S" code when none was given.
     */
    private TaxItem toTaxItem(JsonObject data) {
        if (data == null) {
            return null;
        }

        final TaxItem item = new TaxItem();
        item.setTaxCode(getOneStr(data, "code"));
        item.setTaxRate(getOneBigDec(data, "rate"));
        item.setNetAmount(getOneBigDec(data, "netAmount", "taxableAmount"));
        item.setTaxAmount(getOneBigDec(data, "taxAmount", "vatAmount"));
        item.setGrossAmount(getOneBigDec(data, "grossAmount"));
        item.setExemptionReason(getOneStr(data, "exemptionReason"));
        // Only these two amounts are reported, and the gross amount is not.
        givenAmounts.give(item, "amount", givenKey(data, "netAmount", "taxableAmount"));
        givenAmounts.give(item, "tax", givenKey(data, "taxAmount", "vatAmount"));
        item.setExemptionReasonCode(getOneStr(data, "exemptionReasonCode"));
        if (item.getTaxCode() == null) {
            item.setTaxCode("S");
        }

        return item;
    }

    /**
     * Ignores the key names and converts every value. Since getOneObj turns arrays into
     * index-keyed objects, both {"a": {...}} and [{...}] work. Each value must be an object: for
     * anything else, including JSON null, Gson's getAsJsonObject throws and the import aborts.
     */
    private TaxBreakdown toTaxBreakdown(JsonObject data) {
        if (data == null) {
            return null;
        }

        final TaxBreakdown breakdown = new TaxBreakdown();
        for (final String k: data.keySet()) {
            breakdown.put(toTaxItem(data.get(k).getAsJsonObject()));
        }

        return breakdown;
    }

    /**
     * Document-level allowances, unlike item-level ones, get a tax code derived from their rate.
     */
    private Allowance toAllowance(JsonElement elem) throws Exception {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) {
            return null;
        }

        final Allowance allowance = new Allowance();
        toAllowanceCharge(data, allowance);
        deriveTaxCode(allowance);
        return allowance;
    }

    /**
     * Derives a missing tax code from the tax rate: 0 % as exempt, everything else standard.
     */
    private static void deriveTaxCode(AllowanceCharge allCh) {
        // For example, rate 0 gives "E" and rate 7 gives "S". An explicit code is never replaced,
        // and with no rate the code stays null.
        if (allCh.getTaxCode() == null && allCh.getTaxRate() != null) {
            allCh.setTaxCode(allCh.getTaxRate().isZero() ? "E" : "S");
        }
    }

    /**
     * Empty and non-object entries are skipped, and a missing array gives an empty one.
     */
    private Allowance[] toAllowances(JsonArray arr) throws Exception {
        if (arr == null || arr.size() == 0) {
            return new Allowance[0];
        }

        List<Allowance> allowances = new ArrayList<Allowance>();
        for (JsonElement o: arr) {
            Allowance all = toAllowance(o);
            if (all != null) {
                allowances.add(all);
            }
        }
        return allowances.toArray(new Allowance[allowances.size()]);
    }

    /**
     * Like toAllowance, this derives a tax code after the shared mapping.
     */
    private Charge toCharge(JsonElement elem) throws Exception {
        final JsonObject data = toNonEmptyJsonObject(elem);
        if (data == null) {
            return null;
        }
        final Charge charge = new Charge();
        toAllowanceCharge(data, charge);
        deriveTaxCode(charge);
        return charge;
    }

    /**
     * Empty and non-object entries are skipped, and a missing array gives an empty one.
     */
    private Charge[] toCharges(JsonArray arr) throws Exception {
        if (arr == null || arr.size() == 0) {
            return new Charge[0];
        }

        List<Charge> charges = new ArrayList<Charge>();
        for (JsonElement o: arr) {
            Charge charge = toCharge(o);
            if (charge != null) {
                charges.add(charge);
            }
        }
        return charges.toArray(new Charge[charges.size()]);
    }

    /**
     * Accepts either an object with name, content and content type, or a plain string taken as the
     * content. Numbers, booleans and arrays give null. Without the flag, http(s) content gives
     * null. All other content is handed to BinaryObject.forString.
     */
    private BinaryObject toBinaryObject(JsonElement elem) throws IOException {
        String name = null;
        String content = null;
        String contentType = null;
        if (elem == null) {
            return null;
        } else if (elem.isJsonObject()) {
            final JsonObject data = elem.getAsJsonObject();
            name = getOneStr(data, "name");
            content = getOneStr(data, "content");
            contentType = getOneStr(data, "contentType", "mimeType", "mime");
        } else if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isString()) {
            content = elem.getAsString();
        }

        if (content == null) {
            return null;
        } else if (!allowExternalResources && (content.startsWith("http://") || content.startsWith("https://"))) {
            return null;
        }
        final BinaryObject binObj = BinaryObject.forString(content);
        binObj.setFilename(name);
        // The type hint from the data is applied only when forString left no content type, so the
        // one it sets takes precedence.
        if (binObj.getContentType() == null && contentType != null) {
            binObj.setContentType(contentType);
        }
        return binObj;
    }

    /**
     * Returns null for a missing or empty object. updateOutputOptions then creates the options
     * instead, so the invoice still gets some.
     */
    private OutputOptions toOutputOptions(JsonObject data) throws Exception {
        if (data == null || data.size() == 0) return null;

        final OutputOptions outputOptions = new OutputOptions();
        outputOptions.setLangCode(getOneStr(data, "langCode"));
        outputOptions.setDateFormat(getOneStr(data, "dateFormat"));
        outputOptions.setDecimalSeparator(getOneStr(data, "decimalSeparator"));
        outputOptions.setThousandsSeparator(getOneStr(data, "thousandsSeparator"));
        outputOptions.setQuantityUnitDisplayMode(getOneStr(data, "quantityUnitDisplayMode"));
        outputOptions.setTaxCategoryDisplayMode(getOneStr(data, "taxCategoryDisplayMode"));
        outputOptions.setTaxDisplayMode(getOneStr(data, "taxDisplayMode"));
        // Either spelling fills the same option, with the first key winning when both are present.
        outputOptions.setTaxExemptionReasonsDisplayMode(getOneStr(data, "taxExemptionReasonsDisplayMode", "vaxExemptionReasonsDisplayMode"));
        outputOptions.setLogoDisplayMode(getOneStr(data, "logoDisplayMode"));
        outputOptions.setLogoSizeMode(getOneStr(data, "logoSizeMode"));
        outputOptions.setAddressWindowMode(getOneStr(data, "addressWindowMode"));
        outputOptions.setPaymentQrCodeDisplayMode(getOneStr(data, "paymentQrCodeDisplayMode"));
        outputOptions.setPageNumbersDisplayMode(getOneStr(data, "pageNumbersDisplayMode"));
        outputOptions.setAttachmentsEmbedMode(getOneStr(data, "attachmentsEmbedMode", "attachmentEmbedMode"));
        outputOptions.setRoundingAmountDisplayMode(getOneStr(data, "roundingAmountDisplayMode"));
        outputOptions.setNotesSubjectCodeDisplayMode(getOneStr(data, "noteSubjectCodeDisplayMode"));
        outputOptions.setRowNumberDisplayMode(getOneStr(data, "rowNumberDisplayMode"));
        outputOptions.setQuantityDisplayMode(getOneStr(data, "quantityDisplayMode"));

        // The three file options go through toBinaryObject, so http(s) content in them is dropped
        // unless external resources are allowed.
        outputOptions.setPdfFile(toBinaryObject(getOne(data, "pdfFile")));

        outputOptions.setPdfaFile(toBinaryObject(getOne(data, "pdfaFile")));

        outputOptions.setXmlFile(toBinaryObject(getOne(data, "xmlFile")));
        outputOptions.setHtml(getOneStr(data, "html"));
        return outputOptions;
    }

    /**
     * Takes over values that are set directly in the root object of the invoice data,
     * where the output options don't have them yet.
     *
     * @param outputOptions existing parsed output options, or null
     * @param invoiceData invoice data root object
     *
     * @return An output options object with updated parameters
     */
    private OutputOptions updateOutputOptions(OutputOptions outputOptions, JsonObject invoiceData) {
        // Creating a fresh instance here means the invoice never gets null output options.
        if (outputOptions == null) {
            outputOptions = new OutputOptions();
        }

        // Root-level values only fill gaps. A "langCode" inside "outputOptions" wins over one at
        // the root.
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
        if (outputOptions.getAttachmentsEmbedMode() == null) {
            outputOptions.setAttachmentsEmbedMode(getOneStr(invoiceData, "attachmentsEmbedMode", "attachmentEmbedMode"));
        }

        return outputOptions;
    }

    /**
     * The data file is set before reading, so it stays set even if parsing then fails. The file is
     * read as UTF-8, and its root must be a JSON object, otherwise Gson's getAsJsonObject throws.
     */
    public void importInvoice(File file) throws Exception {
        invoice.setDataFile(file);
        String invoiceDataStr = FileUtils.readFileToString(file, "UTF-8");
        JsonObject invoiceData = JsonParser.parseString(invoiceDataStr).getAsJsonObject();

        importInvoice(invoiceData);
    }

    /**
     * The order matters: givenAmounts is reset first, all parts are set next, complete() runs
     * after that, and the amount check runs last. Line items are converted before totals, tax
     * breakdown and document-level allowances and charges, which fixes the order in which
     * givenAmounts receives keys.
     */
    public void importInvoice(JsonObject invoiceData) throws Exception {
        // Must come before any converter runs. Otherwise keys recorded by a previous import on
        // this instance would be checked against this invoice.
        givenAmounts = new GivenAmountsCheck();

        invoice.setTitle(getOneStr(invoiceData, "title"));
        invoice.setNumber(getOneStr(invoiceData, "number"));
        invoice.setIntroText(getOneStr(invoiceData, "introText"));
        invoice.setTypeCode(getOneStr(invoiceData, "typeCode"));
        invoice.setCurrencyCode(getOneStr(invoiceData, "currencyCode", "currency"));
        invoice.setCurrencySymbol(getOneStr(invoiceData, "currencySymbol"));
        // The root logo follows the same source order and flag rules as the party logos.
        invoice.setLogo(extractLogo(invoiceData));
        // --- references ---
        invoice.setBuyerReference(getOneStr(invoiceData, "buyerReference"));
        invoice.setBuyerReferenceDisabled(getOneBool(invoiceData, false, "buyerReferenceDisabled"));
        invoice.setProjectReference(getOneStr(invoiceData, "projectReference"));
        invoice.setContractReference(getOneStr(invoiceData, "contractReference"));
        invoice.setBuyerOrderReference(getOneStr(invoiceData, "buyerOrderReference", "purchaseOrderReference"));
        invoice.setSellerOrderReference(getOneStr(invoiceData, "sellerOrderReference", "salesOrderReference"));
        invoice.setBusinessProcessType(getOneStr(invoiceData, "businessProcessType"));
        invoice.setSpecificationId(getOneStr(invoiceData, "specificationId"));
        // --- dates ---
        invoice.setIssueDate(toDate(getOneStr(invoiceData, "issueDate")));
        invoice.setDueDate(toDate(getOneStr(invoiceData, "dueDate")));
        invoice.setDeliveryDate(toDate(getOneStr(invoiceData, "deliveryDate")));
        invoice.setBillingPeriodStartDate(getOneDate(invoiceData, "billingPeriodStartDate", "billingPeriodStart"));
        invoice.setBillingPeriodEndDate(getOneDate(invoiceData, "billingPeriodEndDate", "billingPeriodEnd"));
        // --- parties ---
        invoice.setSeller(toSeller(getOneObj(invoiceData, "seller")));
        invoice.setBuyer(toBuyer(getOneObj(invoiceData, "buyer")));
        invoice.setDeliveryDetails(toDeliveryDetails(getOneObj(invoiceData, "delivery", "deliveryDetails")));
        // --- payment ---
        invoice.setPayment(toPayment(getOneObj(invoiceData, "payment")));
        // --- items and totals ---
        invoice.setItems(toLineItems(getOneArr(invoiceData, "items")));
        // Totals are set only when the data has a "totals" object or array. The values go in as
        // raw Number objects from getOneNum.
        final JsonObject totals = getOneObj(invoiceData, "totals");
        if (totals != null ) {
            invoice.getTotals().setPrepaidAmount(getOneNum(totals, "paidAmount"));
            invoice.getTotals().setRoundingAmount(getOneNum(totals, "roundingAmount"));
            invoice.getTotals().setAllowancesNetAmount(getOneNum(totals, "allowancesNetAmount"));
            invoice.getTotals().setChargesNetAmount(getOneNum(totals, "chargesNetAmount"));
            invoice.getTotals().setDueAmount(getOneNum(totals, "dueAmount"));
            invoice.getTotals().setItemsNetAmount(getOneNum(totals, "itemsNetAmount"));
            invoice.getTotals().setNetAmount(getOneNum(totals, "netAmount"));
            invoice.getTotals().setTaxAmount(getOneNum(totals, "taxAmount", "vatAmount"));
            invoice.getTotals().setGrossAmount(getOneNum(totals, "grossAmount"));

            // Only these six fields and "taxAmount" are reported. The paid and rounding amounts
            // are set above but not reported.
            for (final String field: new String[] { "itemsNetAmount", "allowancesNetAmount", "chargesNetAmount", "netAmount", "grossAmount", "dueAmount" }) {
                givenAmounts.giveTotal(field, givenKey(totals, field));
            }
            // Reported apart from the loop because "vatAmount" is an alternative key for it.
            givenAmounts.giveTotal("taxAmount", givenKey(totals, "taxAmount", "vatAmount"));
        }
        // --- notes, labels, tax breakdown ---
        invoice.setNotes(toNotes(getOne(invoiceData, "notes", "note")));
        invoice.setLabels(toLabels(getOneObj(invoiceData, "labels")));
        // The breakdown may be an object of tax objects or a list, see toTaxBreakdown.
        invoice.setTaxBreakdown(toTaxBreakdown(getOneObj(invoiceData, "taxes", "vatBreakdown")));
        invoice.setTaxExemptionReason(getOneStr(invoiceData, "taxExemptionReason"));
        // --- references ---
        invoice.setDespatchAdviceReference(toDocumentReference(getOne(invoiceData, "despatchAdviceReference")));
        invoice.setReceivingAdviceReference(toDocumentReference(getOne(invoiceData, "receivingAdviceReference")));
        // --- other objects ---
        addAccountingAccounts(getOneArr(invoiceData, "buyerAccountingAccounts"));
        addAttachments(getOneArr(invoiceData, "attachments"));
        addObjectReferences(getOneArr(invoiceData, "objectReferences"));
        addInvoiceReferences(getOneArr(invoiceData, "invoiceReferences"));
        addTenderReferences(getOneArr(invoiceData, "tenderReferences"));
        addTypedDocumentReferences(getOneArr(invoiceData, "documentReferences"));
        // --- advance payments ---
        addAdvancePayments(getOneArr(invoiceData, "advancePayments"));
        // --- allowances and charges ---
        invoice.setAllowances(toAllowances(getOneArr(invoiceData, "allowances")));
        invoice.setCharges(toCharges(getOneArr(invoiceData, "charges")));
        // --- output options ---
        final OutputOptions outputOptions = toOutputOptions(getOneObj(invoiceData, "outputOptions"));
        // The options from "outputOptions" are filled in from root-level keys before being set on
        // the invoice.
        invoice.setOutputOptions(updateOutputOptions(outputOptions, invoiceData));

        // Runs after every part has been set, so the check below sees the invoice as completed.
        invoice.complete();

        // Cross-check the given amounts against the computed invoice.
        givenAmounts.check(invoice);
    }


    /**
     * Keeps external resources disabled.
     */
    public static Invoice readInvoice(File jsonFile) throws Exception {
        return readInvoice(jsonFile, false);
    }


    /**
     * A new importer is built for each call, so separate calls share no givenAmounts or flag
     * state.
     */
    public static Invoice readInvoice(File jsonFile, boolean allowExternalResources) throws Exception {
        final JsonInvoiceImporter importer = new JsonInvoiceImporter().setAllowExternalResources(allowExternalResources);
        importer.importInvoice(jsonFile);
        return importer.getInvoice();
    }

}
