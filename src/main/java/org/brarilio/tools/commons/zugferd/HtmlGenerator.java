/*
 * Builds an HTML rendering of an invoice by filling a bundled HTML template. makeHtml first has
 * setPlaceholders compute every placeholder value from the invoice, its calculated totals and the
 * output options, then reads the template and replaces each {name} token with its value. Section
 * builders assemble HTML fragments with XmlBuilder, many of them through LineInfo lists rendered
 * by makeLines, and shared helpers apply the output options' date, number and currency formatting.
 * Values stored with setTextPlaceholder are XML-encoded, while values stored with setPlaceholder
 * are inserted as given markup.
 */
package org.brarilio.tools.commons.zugferd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.brarilio.tools.commons.misc.EpcQrCodeBuilder;
import org.brarilio.tools.commons.misc.EpcStringBuilder;
import org.brarilio.tools.commons.resources.CommonsToolsResources;

/**
 * Holds one invoice and its output options for the whole run; placeholder values accumulate in a
 * Properties map that every section result is written into before substitution.
 */
public class HtmlGenerator
{
    private Invoice invoice;
    /**
     * Maps a placeholder name to its value. setPlaceholders fills it and replacePlaceholders reads
     * it; setPlaceholder stores "" for null, so every key that was set always resolves.
     */
    private Properties placeholders = new Properties();
    /**
     * Resource name of the template, loaded as UTF-8 through CommonsToolsResources by
     * readTemplate.
     */
    private String template = "invoice_template1.html";
    private OutputOptions outputOptions;

    public HtmlGenerator(Invoice invoice)
    {
        this.invoice = invoice;
        // When the invoice carries no output options, a new OutputOptions object is used instead,
        // so every format and display-mode helper can query outputOptions without a null check.
        outputOptions = invoice.getOutputOptions();
        if (outputOptions == null)
        {
            outputOptions = new OutputOptions();
        }
    }

    private String readTemplate() throws IOException 
    {
        return CommonsToolsResources.read(template, "UTF-8");
    }    

    /**
     * Matches tokens made of word characters in braces, such as {company_name}; a token whose name
     * has no property is written back unchanged, so it stays in the HTML verbatim.
     */
    private String replacePlaceholders(String html)
    {
        // one pass: replaced values are not searched again for placeholders
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(html);
        StringBuilder sb = new StringBuilder();
        while (m.find())
        {
            String value = placeholders.getProperty(m.group(1));
            // quoteReplacement makes any dollar sign or backslash in a value literal; without it
            // appendReplacement would read them as group references or escapes and could fail on
            // amounts or URLs.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        // Copies the template text that follows the last matched token.
        m.appendTail(sb);
        return sb.toString();
    }    
        
    /**
     * Placeholders must be computed before the template is substituted; calling this again
     * recomputes everything and overwrites the same keys in the shared map.
     */
    public String makeHtml() throws IOException
    {
        setPlaceholders();
        String html = readTemplate();
        return replacePlaceholders(html);
    }    
    
    /**
     * Trims each argument's string form, drops nulls and empty results and puts glue only between
     * kept parts, e.g. join(", ", " A ", null, "", "B") gives "A, B"; all-empty input gives "".
     */
    private String join(String glue, Object... objects)
    {
        StringBuilder sb = new StringBuilder();
        
        for (Object o : objects)
            if (o != null)
            {
                // Concatenating with "" turns any object, such as a number, into text before
                // trimming.
                String s = ("" + o).trim();
                if (!s.isEmpty())
                {
                    if (sb.length() > 0)
                        sb.append(glue);
                    sb.append(s);
                }
            }
        
        return sb.toString();
    }
    
    private String getLabel(String key) 
    {
        return invoice.getLabels().get(key);
    }    

    /**
     * Appends the suffix to the label text, e.g. getLabel("name", ": ") for a label followed by a
     * colon and a space.
     */
    private String getLabel(String key, String suffix) 
    {
        return getLabel(key) + suffix;
    }

    /**
     * Joins the two street lines and the additional line with commas, skipping blank parts; no
     * address gives "".
     */
    private String getStreet123(Address addr)
    {
        if (addr == null)
            return "";
        return join(", ", addr.getStreet1(), addr.getStreet2(), 
                          addr.getAdditionalLine());
    }

    /**
     * Puts zip and city together with a space, then adds the country after a comma, e.g. zip Z,
     * city C and country X give "Z C, X"; with zip and city blank only "X" remains.
     */
    private String getZipCityCountry(Address addr)
    {
        if (addr == null)
            return "";
        String zipCity = join(" ", addr.getZip(), addr.getCity());
        return join(", ", zipCity, addr.getCountry());
    }

    /**
     * Whole address on one comma-separated line, including region, as used for the delivery
     * address; blank parts are skipped by join.
     */
    private String getFullAddr(Address addr)
    {
        if (addr == null)
            return "";
        String zipCity = join(" ", addr.getZip(), addr.getCity());
        return join(", ", addr.getStreet1(), addr.getStreet2(), 
                          addr.getAdditionalLine(), zipCity, 
                          addr.getCountry(), addr.getRegion());
    }

    /**
     * A null date yields "", so callers can put the result in a LineInfo that makeLines then
     * drops.
     */
    private String formatDate(Date date)
    {
        if (date == null)
            return "";
        
        String df = outputOptions.getDateFormat();
        
        // The option values spell months with lower-case mm, which SimpleDateFormat would read as
        // minutes, so each known value is mapped to an explicit pattern with MM; any other value
        // falls through to the dotted day.month.year pattern.
        if (df.equals("dd/mm/yyyy"))
            return new SimpleDateFormat("dd/MM/yyyy").format(date);
        else
        if (df.equals("mm/dd/yyyy"))
            return new SimpleDateFormat("MM/dd/yyyy").format(date);
        else
        if (df.equals("yyyy-mm-dd"))
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        else
        if (df.equals("yyyy/mm/dd"))
            return new SimpleDateFormat("yyyy/MM/dd").format(date);
        else
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    /**
     * A new DecimalFormat is built on each call, so each caller can set its own fraction digits
     * without changing the format used elsewhere.
     */
    private DecimalFormat getDecimalFormat()
    {
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols dfsym = new DecimalFormatSymbols();
        
        String decimalSep = outputOptions.getDecimalSeparator();
        
        // A null or blank decimal separator falls back to a comma; only the first character of the
        // option is used.
        if (decimalSep == null || decimalSep.isBlank())
            decimalSep = ",";
        
        dfsym.setDecimalSeparator(decimalSep.charAt(0));
        
        String thousandsSep = outputOptions.getThousandsSeparator();
        
        // This checks for empty rather than blank, so a single space is accepted as the thousands
        // separator; null or empty turns grouping off entirely.
        if (thousandsSep == null || thousandsSep.isEmpty())
        {
            df.setGroupingUsed(false);
        }
        else
        {
            df.setGroupingUsed(true);
            dfsym.setGroupingSeparator(thousandsSep.charAt(0));
        }
        
        df.setDecimalFormatSymbols(dfsym);
        return df;
    }
    
    /**
     * Zero to four fraction digits, so whole quantities show no decimals: with a comma separator 2
     * gives "2" and 2.5 gives "2,5".
     */
    private String formatQuantity(BigDec value)
    {
        DecimalFormat df = getDecimalFormat();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(4);
        return value.round(4).format(df);
    }

    /**
     * Zero to two fraction digits plus a percent sign, e.g. 19 gives "19%" and 7.25 gives "7,25%"
     * with a comma separator.
     */
    private String formatPercent(BigDec value)
    {
        DecimalFormat df = getDecimalFormat();
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(2);
        return value.round(2).format(df) + "%";
    }

    /**
     * Exactly two fraction digits, then a space and the symbol returned by needCurrencySymbol,
     * which is given the euro sign as its argument; e.g. 1234.5 gives "1234,50" before the symbol
     * with a comma separator and no grouping.
     */
    private String formatAmount22(BigDec value)
    {
        String symbol = invoice.needCurrencySymbol("\u20ac");
        
        DecimalFormat df = getDecimalFormat();
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        return value.round(2).format(df) + " " + symbol;
    }

    /**
     * Two to four fraction digits for unit prices and line totals, e.g. 12.3 gives "12,30" while
     * 1.2345 keeps all four digits; a null value yields only the symbol.
     */
    private String formatAmount24(BigDec value)
    {
        String symbol = invoice.needCurrencySymbol("\u20ac");
        
        if (value == null)
            return symbol;
        
        DecimalFormat df = getDecimalFormat();
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(4);
        return value.round(4).format(df) + " " + symbol;
    }
    
    private static boolean isBlank(String str) 
    {
        return str == null || str.isBlank();
    }

    private static boolean isNotBlank(String str) 
    {
        return !isBlank(str);
    }
    
    /**
     * Returns the first argument that is neither null nor blank, or "" when there is none, so the
     * result is never null.
     */
    private String getFirstNotBlank(String... strings)
    {
        for (String s : strings)
            if (!isBlank(s))
                return s;
        return "";
    }
    
    private static boolean allBlank(String... strings) 
    {
        for (String s : strings)
            if (!isBlank(s))
                return false;
        return true;
    }    
    
    /**
     * Calls equals on each candidate, so a null str simply yields false; a display mode left unset
     * therefore matches none of the listed values.
     */
    private static boolean isOneOf(String str, String... strings) 
    {
        for (String s : strings)
            if (s.equals(str))
                return true;
        return false;
    }
    
    /**
     * Yields the CSS class name "hidden" for null or blank text and "" otherwise.
     */
    private String hiddenIfBlank(String text) 
    {
        return text == null || text.isBlank() ? "hidden" : "";
    }
    
    /**
     * Builds one allowance or charge line in the form "amount (percent) - reason": the net amount
     * computed against the line's total price, then the percent when one is returned, then the
     * reason when it is not blank.
     */
    private String makeItemAllowanceChargeTextLine(LineCalc calc, AllowanceCharge allCh)
    {
        String text = formatAmount22(allCh.getNetAmount(calc.getTotalPrice()));
        
        BigDec percent = allCh.getPercent(calc.getTotalPrice());
        if (percent != null)
        {
            text += " (" + formatPercent(percent) + ")";
        }
        
        String reason = allCh.getReason();
        if (isNotBlank(reason))
            text += " - " + reason;
                    
        return text;
    }
            
    /**
     * Renders one table row per line item in list order, with cells for number, description,
     * quantity, unit, price, allowance, charge, tax and total; row numbers start at 1 and rise by
     * one per item.
     */
    private String makeItemLines() 
    {
        int itemNumber = 1;
                
        XmlBuilder xb0 = new XmlBuilder();
        for (LineItem item : invoice.getItems())
        {
            // A copy of the counter is needed because lambdas can only capture effectively final
            // locals and itemNumber changes on each pass.
            int currItemNo = itemNumber;
            Product product = item.getProduct();
            // One LineCalc per item supplies the total price, allowance and charge totals and net
            // amount used by the cells below.
            LineCalc calc = new LineCalc(item);
            
            xb0.addElem("<tr>", xb1 ->
            {               
                xb1.addTextElem("<td>", "" + currItemNo, "class", "row-number");                
                xb1.addElem("<td>", (xb2, c2) -> 
                { 
                    c2.setAttrib("class", "description");
                    xb2.addElem("<div>", (xb3, c3) -> 
                    { 
                        c3.setAttrib("class", "description-values");
                        xb3.addTextElem("<div>", product.getName(), "class", "description-name"); 
                        if (!isBlank(product.getDescription()))
                            xb3.addTextElem("<div>", product.getDescription(), "class", "description-detail"); 

                        // Extra facts shown under the description; they are rendered through
                        // makeLines, which skips entries whose value is blank.
                        ArrayList<LineInfo> addtlInfo = new ArrayList<>();

                        if (item.hasBillingPeriod())
                        {
                            String begin = formatDate(item.getBillingPeriodStart()); 
                            String end = formatDate(item.getBillingPeriodEnd());
                            // Both ends go through formatDate, so a missing end date shows as ""
                            // after the dash.
                            addtlInfo.add(new LineInfo(getLabel("period"), begin + " - " + end ));
                        }

                        String sellerAssignedId = product.getSellerAssignedId();
                        // Only null is checked here; a blank id still reaches makeLines and is
                        // dropped there.
                        if (sellerAssignedId != null)
                            addtlInfo.add(new LineInfo(getLabel("seller-assigned-id"), sellerAssignedId));

                        String orderItemId = item.getOrderItemId();
                        if (orderItemId != null)
                            addtlInfo.add(new LineInfo(getLabel("order-item-id"), orderItemId));

                        if (item.hasAllowances())
                        {
                            // Each allowance gets its own row under the same allowance label, and
                            // each charge below likewise, so an item with two allowances shows two
                            // lines.
                            for (Allowance allowance : item.getAllowances())
                            {
                                String text = makeItemAllowanceChargeTextLine(calc, allowance);
                                addtlInfo.add(new LineInfo(getLabel("allowance"), text ));
                            }
                        }

                        if (item.hasCharges())
                        {
                            for (Charge charge : item.getCharges())
                            {
                                String text = makeItemAllowanceChargeTextLine(calc, charge);
                                addtlInfo.add(new LineInfo(getLabel("charge"), text ));
                            }
                        }

                        // The basis quantity is shown only when it is not one, e.g. a price given
                        // per 100 units adds a row showing "100".
                        if (!item.getBasisQuantity(BigDec.V1).isOne()) 
                        {
                            String text = formatQuantity(item.getBasisQuantity());
                            addtlInfo.add(new LineInfo(getLabel("basis-quantity"), text));
                        }

                        // Added as markup because makeLines already returns HTML.
                        if (addtlInfo.size() > 0)
                            xb3.addXmlElem("<div>", makeLines(addtlInfo), "class", "description-addtl-info");
                    }); // DIV
                });
                
                xb1.addElem("<td>", (xb2, c2) -> 
                { 
                    c2.setAttrib("class", "quantity");
                    xb2.addElem("<div>", (xb3, c3) -> 
                    { 
                        c3.setAttrib("class", "quantity-values");
                        xb3.addTextElem("<span>", formatQuantity(item.getQuantity()), "class", "quantity-num");

                        // The unit sits next to the number unless the display mode hides it or
                        // gives it its own column; the unit symbol on the item wins over the
                        // product unit.
                        String unitDisplayMode = outputOptions.getQuantityUnitDisplayMode();
                        if (!isOneOf(unitDisplayMode, "hidden", "hide", "separated", "separate", "ownColumn"))
                        {
                            String unitAbbr = getFirstNotBlank(item.getQuantityUnitSymbol(), product.getUnit());
                            if (!isBlank(unitAbbr))
                                xb3.addTextElem("<span>", unitAbbr, "class", "quantity-unit");
                        }
                    }); // DIV
                });
                xb1.addElem("<td>", (xb2, c2) -> 
                { 
                    // The unit cell is always written; getQuantityUnitColClass adds "hidden"
                    // unless the separate-column mode is set, matching unit_col_class used for the
                    // header.
                    c2.setAttrib("class", "unit " + getQuantityUnitColClass());
                    String unitAbbr = getFirstNotBlank(item.getQuantityUnitSymbol(), product.getUnit());
                    unitAbbr = unitAbbr == null ? "" : unitAbbr;
                    xb2.add(XmlTools.encodeXML(unitAbbr));
                });
                xb1.addTextElem("<td>", formatAmount24(item.getPrice()), "class", "price");
                xb1.addElem("<td>", (xb2, c2) -> 
                { 
                    // Visibility depends on whether any item has allowances, as
                    // allowance_col_class does, so every row keeps the same columns; the amount
                    // itself appears only for items that have allowances.
                    c2.setAttrib("class", "allowance " + (invoice.hasItemAllowances() ? "" : "hidden"));
                    if (item.hasAllowances())
                    {
                        String text = formatAmount22(calc.getTotalAllowance());
                        xb2.addTextElem("<div>", text, "class", "allowance-rate"); 
                    }   
                });
                xb1.addElem("<td>", (xb2, c2) -> 
                { 
                    // Same scheme as the allowance cell: the column follows invoice.hasItemCharges
                    // and the value appears only for items with charges.
                    c2.setAttrib("class", "charge " + (invoice.hasItemCharges() ? "" : "hidden"));
                    if (item.hasCharges())
                    {
                        String text = formatAmount22(calc.getTotalCharge());
                        xb2.addTextElem("<div>", text, "class", "charge-rate"); 
                    }   
                });
                xb1.addElem("<td>", (xb2, c2) -> 
                { 
                    // Hidden by the same rule as tax_col_class; the tax code span also carries the
                    // category-code class, so codes can be hidden while rates stay visible.
                    c2.setAttrib("class", "tax " + (isTaxDataHidden() ? "hidden" : ""));
                    xb2.addElem("<div>", (xb3, c3) -> 
                    { 
                        c3.setAttrib("class", "tax-values");
                        xb3.addTextElem("<span>", formatPercent(product.getTaxRate()), "class", "tax-rate"); 
                        xb3.addTextElem("<span>", product.getTaxCode("S"), "class", "tax-code " + getTaxCategoryCodeClass());
                    }); // DIV
                });
                // The "fixed" class is added under the same condition as total_col_class.
                xb1.addTextElem("<td>", formatAmount24(calc.getNetAmount()), "class", "total " + (invoice.hasAllowancesOrCharges() ? "fixed" : ""));
            });
            
            itemNumber++; 
        }
        
        return xb0.toString();
    }    
    
    /**
     * A label and value pair for makeLines, plus optional CSS classes; entries with a blank value
     * produce no row unless they serve as a bare classed marker.
     */
    private static class LineInfo
    {
        public String label;
        public String value;
        public String id;  // appended to the row's 'class' attrib.
        public String cls; // attrib. 'class' for row
        public boolean markup; // value is HTML markup rather than plain text
        
        public LineInfo(String label, String value) 
        {
            this(label, value, null);
        }
        
        public LineInfo(String label, String value, String cls) 
        {
            this(label, value, cls, null);
        }

        public LineInfo(String label, String value, String cls, String id)
        {
            this.label = label;
            this.value = value;
            this.cls = cls;
            this.id = id;
        }
        
        /**
         * Sets value, label and cls to null, so makeLines writes nothing at all for the entry;
         * used to drop repeated account-holder rows.
         */
        public void clear()
        {
            cls = null;
            id = null;
            value = null;
            label = null;
        }
        
        public boolean isClear()
        {
            return label == null && value == null && id == null;
        }
    }
    
    /**
     * Writes one div per entry: a blank value with a blank label but a class gives an empty
     * classed div, such as the "sep" separator between bank accounts; other blank values are
     * skipped; otherwise the div carries cls and id as classes, an optional "label:" element and
     * the value in a span.
     */
    private String makeLines(ArrayList<LineInfo> list) 
    {
        XmlBuilder xb0 = new XmlBuilder();
        
        for (LineInfo li : list)
        {
            if (isBlank(li.value))
            {
                if (isBlank(li.label) && !isBlank(li.cls))
                    xb0.addOpenElem("<div>", "class", li.cls).addCloseElem("<div>");
            }
            else
            {
                xb0.addElem("<div>", (xb1, c1) -> 
                {
                    String cls = join(" ", li.cls, li.id);

                    if (!isBlank(cls))
                        c1.setAttrib("class", cls);

                    // A null label leaves out the label element, which title entries rely on so
                    // their text shows alone.
                    if (li.label != null)
                    {
                        xb1.addTextElem("<label>", li.label + ":");
                        xb1.add(" ");
                    }

                    // Markup values such as links are inserted as given; plain values go through
                    // addTextElem.
                    if (li.markup)
                        xb1.addXmlElem("<span>", li.value);
                    else
                        xb1.addTextElem("<span>", li.value);
                });
            }
        }
        
        return xb0.toString();
    }
    
    /**
     * Builds an anchor whose text is XML-encoded and which always opens in a new window or tab.
     */
    private String makeLink(String text, String url)
    {
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<a>", (xb1, c1) -> 
        { 
            // Whitespace is removed before the case-insensitive scheme check, so "java script:"
            // also matches; for javascript, vbscript or data URLs the href is left out and only
            // the text shows.
            if (!url.replaceAll("\\s", "").matches("(?i)(javascript|vbscript|data):.*"))
                c1.setAttrib("href", url); 
            c1.setAttrib("target", "_blank"); 
            xb1.add(XmlTools.encodeXML(text)); 
        });
        return xb0.toString();
    }
    
    /**
     * Seller details, one row each, each with its own class such as "vatId" so the template can
     * style rows; makeLines drops the blank ones.
     */
    private String getSellerInfoLines(Seller seller) 
    {
        if (seller == null)
            return "";
        
        ArrayList<LineInfo> list = new ArrayList<>();

        list.add(new LineInfo(getLabel("id"), seller.getId(), "id"));
        list.add(new LineInfo(getLabel("vat-id"), seller.getVatId(), "vatId"));
        list.add(new LineInfo(getLabel("tax-id"), seller.getTaxId(), "taxId"));
        list.add(new LineInfo(getLabel("weee-id"), seller.getWeeeId(), "weeeId"));
        list.add(new LineInfo(getLabel("trade-name"), seller.getTradeName(), "tradeName"));
        list.add(new LineInfo(getLabel("trade-id"), seller.getTradeId(), "tradeId"));
        list.add(new LineInfo(getLabel("e-address"), seller.getElectronicAddress(), "electronic-address"));
        
        String websiteText = seller.getWebsiteText();
        String websiteUrl = seller.getWebsiteUrl();
        
        // With both a URL and a text the row holds a link as markup; otherwise only the text is
        // used, so a URL without text yields no web row.
        if (!isBlank(websiteUrl) && !isBlank(websiteText))
        {
            LineInfo link = new LineInfo(getLabel("web"), makeLink(websiteText, websiteUrl));
            link.markup = true;
            list.add(link);
        }
        else
        {
            list.add(new LineInfo(getLabel("web"), websiteText));
        }
        
        return makeLines(list);
    }    
    
    private String getBuyerInfoLines(Buyer buyer) 
    {
        if (buyer == null)
            return "";
        
        ArrayList<LineInfo> list = new ArrayList<>();
        
        String idLabel = getLabel("id");
        
        // Buyers whose id type code is "customerId" get a different label key for the id row.
        if ("customerId".equals(buyer.getIdTypeCode()))
            idLabel = getLabel("customer-id-abbr, customer-id, id");

        list.add(new LineInfo(getLabel("trade-name"), buyer.getTradeName(), "tradeName"));
        list.add(new LineInfo(getLabel("trade-id"), buyer.getTradeId(), "tradeId"));
        list.add(new LineInfo(getLabel("vat-id"), buyer.getVatId(), "vatId"));
        list.add(new LineInfo(getLabel("tax-id"), buyer.getTaxId(), "taxId"));
        list.add(new LineInfo(idLabel, buyer.getId(), "id"));
        list.add(new LineInfo(getLabel("e-address"), buyer.getElectronicAddress(), "electronic-address"));
        return makeLines(list);
    }    
    
    /**
     * Seller contact block; "" when name, email, phone and fax are all blank.
     */
    private String makeContactInfoLines(Contact contact) 
    {
        if (contact == null)
            return "";
        
        if (allBlank(contact.getName(), contact.getEmail(), contact.getPhone(), contact.getFax()))
            return "";
        
        ArrayList<LineInfo> list = new ArrayList<>();
        // The title entry has a null label and the contact label as its value, so it renders as a
        // plain span in a div with class "title".
        list.add(new LineInfo(null, getLabel("contact"), "title"));
        list.add(new LineInfo(getLabel("name"), contact.getName(), "name"));
        list.add(new LineInfo(getLabel("email"), contact.getEmail(), "email"));
        list.add(new LineInfo(getLabel("phone"), contact.getPhone(), "phone"));
        list.add(new LineInfo(getLabel("fax"), contact.getFax(), "fax"));
        return makeLines(list);
    }    

    /**
     * Buyer variant of the contact block: a title div followed by a "values" div whose rows are
     * separated by commas.
     */
    private String makeContactInfoLines2(Contact contact) 
    {
        if (contact == null)
            return "";
        
        if (allBlank(contact.getName(), contact.getEmail(), contact.getPhone(), contact.getFax()))
            return "";
        
        ArrayList<LineInfo> list = new ArrayList<>();
        list.add(new LineInfo(getLabel("name"), contact.getName(), "name"));
        list.add(new LineInfo(getLabel("email"), contact.getEmail(), "email"));
        list.add(new LineInfo(getLabel("phone"), contact.getPhone(), "phone"));
        list.add(new LineInfo(getLabel("fax"), contact.getFax(), "fax"));
        
        LineInfo prev = null;
        
        // Appends ", " to each non-blank value that has a later non-blank one, e.g. name N, phone
        // P and fax F become "N, ", "P, " and "F"; blank values are skipped, so no trailing comma
        // appears.
        for (LineInfo li : list)
        {
            if (isBlank(li.value))
                continue;
            
            if (prev != null)
                prev.value += ", ";
            
            prev = li;
        }
        
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addTextElem("<div>", getLabel("contact"), "class", "title");
        xb0.addElem("<div>", (xb1, c1) -> 
        { 
            c1.setAttrib("class", "values");
            xb1.add(makeLines(list));
        });
        
        return xb0.toString();
    }    
    
    /**
     * Invoice header facts; every entry is added whatever its value and makeLines drops blank
     * ones, such as a missing delivery date.
     */
    private String makeInvoiceInfoLines() 
    {
        ArrayList<LineInfo> list = new ArrayList<>();
        list.add(new LineInfo(getLabel("invoice-number"), invoice.getNumber()));
        list.add(new LineInfo(getLabel("invoice-date"), formatDate(invoice.getIssueDate())));
        list.add(new LineInfo(getLabel("delivery-date"), formatDate(invoice.getDeliveryDate())));
        
        Date billingPeriodStart = invoice.getBillingPeriodStartDate();
        Date billingPeriodEnd = invoice.getBillingPeriodEndDate();
        
        // Both dates are required; a period with only one end is not shown.
        if (billingPeriodStart != null && billingPeriodEnd != null)
        {
            String val = formatDate(billingPeriodStart) + " - " + formatDate(billingPeriodEnd);
            list.add(new LineInfo(getLabel("billing-period"), val)); 
        }
        
        String buyerReference = invoice.getBuyerReference();
        // A disabled buyer reference is replaced by "" so its row is dropped.
        if (invoice.isBuyerReferenceDisabled())
          buyerReference = "";
        
        list.add(new LineInfo(getLabel("due-date"), formatDate(invoice.getDueDate()), "dueDate"));
        list.add(new LineInfo(getLabel("buyer-reference"), buyerReference, "buyerReference"));
        list.add(new LineInfo(getLabel("project-reference"), invoice.getProjectReference(), "projectReference"));
        list.add(new LineInfo(getLabel("contract-reference"), invoice.getContractReference(), "contractReference"));
        list.add(new LineInfo(getLabel("buyer-order-reference"), invoice.getBuyerOrderReference(), "buyerOrderReference"));
        list.add(new LineInfo(getLabel("seller-order-reference"), invoice.getSellerOrderReference(), "sellerOrderReference"));
        // With no payment the value is null and the row is dropped.
        list.add(new LineInfo(getLabel("payment-reference"), invoice.getPayment() == null ? null : invoice.getPayment().getReference(), "paymentReference"));
        
        // only the first document / object reference is shown
        AdditionalReference[] documentReferences = invoice.getDocumentReferences();
        if (documentReferences.length > 0)
            list.add(new LineInfo(getLabel("document-reference"), documentReferences[0].getId(), "documentReference"));        

        AdditionalReference[] objectReferences = invoice.getObjectReferences();
        if (objectReferences.length > 0)
            list.add(new LineInfo(getLabel("object-reference"), objectReferences[0].getId(), "objectReference"));        
        
        // Each invoice reference with a non-blank id adds its own row, e.g. id R with an issue
        // date gives "R (date)" with the date from formatDate.
        if (invoice.hasInvoiceReferences())
        {
            for (InvoiceReference invoiceRef : invoice.getInvoiceReferences())
            {
                if (isNotBlank(invoiceRef.getId()))
                {
                    String value = invoiceRef.getId();
                    if (invoiceRef.getIssueDate() != null)
                        value += " (" + formatDate(invoiceRef.getIssueDate()) + ")";
                    list.add(new LineInfo(getLabel("invoice-reference"), value, "invoiceReference"));
                }
            }
        }

        return makeLines(list);
    }    
        
    /**
     * Encodes first so the <br> tags added next stay markup; then turns line ends into <br> and
     * runs of two to four into spacer divs.
     */
    private String textToHtml(String text)
    {
        if (text == null || text.isBlank())
            return "";
        text = XmlTools.encodeXML(text);
        // "\r\n" is replaced before "\n", so each CR-LF pair gives one <br>, not two.
        text = text.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>");
        // Longest runs are replaced first; replacing pairs first would split a run of four into
        // two line-break-2 divs. Five breaks give a line-break-4 div followed by one <br>.
        text = text.replaceAll("<br><br><br><br>", "<div class=\"line-break-4\"></div>");
        text = text.replaceAll("<br><br><br>", "<div class=\"line-break-3\"></div>");
        text = text.replaceAll("<br><br>", "<div class=\"line-break-2\"></div>");
        return text.trim();
    }    
    
    /**
     * Collects the notes, the payment terms and the seller's legal info, in that order, as HTML
     * blocks under a "terms" section; "" when none has content.
     */
    private String getTerms() 
    {
        ArrayList<String> notes = new ArrayList<>();
        
        for (Note note : invoice.getNotes())
            if (note != null)
                notes.add(textToHtml(note.getContent()));
        
        Payment payment = invoice.getPayment();
        String paymentTerms = payment == null ? null : payment.getTerms();
        if (paymentTerms != null)
            notes.add(textToHtml(paymentTerms));

        Seller seller = invoice.getSeller();
        String legalInfo = seller.getLegalInfo();
        if (legalInfo != null)
            notes.add(textToHtml(legalInfo));

        // textToHtml returns "" for blank input, so empty entries are removed here instead of
        // becoming empty divs.
        notes.removeIf(item -> item == null || item.isBlank());
        
        if (notes.size() == 0)
            return "";
        
        XmlBuilder xb0 = new XmlBuilder();
        
        xb0.addElem("<div>", (xb1, c1) -> 
        { 
            c1.setAttrib("id", "terms"); 

            xb1.addTextElem("<div>", getLabel("terms"), "class", "title"); 
            // Notes are already HTML from textToHtml, so they are added as markup.
            for (String note : notes)
                xb1.addXmlElem("<div>", note, "class", "text"); 
        });
        
        return xb0.toString();
    }    
    
    /**
     * One entry per attachment with its id or file name and its description; "" for a null or
     * empty array.
     */
    private String makeAttachments() 
    {
        FileAttachment[] attachments = invoice.getAttachments();
        if (attachments == null || attachments.length == 0)
            return "";
        
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<div>", (xb1, c1) -> 
        { 
            c1.setAttrib("id", "attachments");
            xb1.addTextElem("<div>", getLabel("attachments"), "class", "title"); 
            
            for (FileAttachment fa : attachments)
            {
                xb1.addElem("<div>", (xb2, c2) -> 
                { 
                    c2.setAttrib("class", "attachment");
                    xb2.addTextElem("<div>", fa.getIdOrFilename(), "class", "name"); 
                    xb2.addTextElem("<div>", fa.getDescription(), "class", "description"); 
                });
            }
        });
        return xb0.toString();
    }    
    
    /**
     * Invoice-level allowances, then charges, one table row each with type label, reason, tax and
     * amount; "" when the invoice has none.
     */
    private String makeAllowancesAndCharges()
    {
        if (!invoice.hasAllowancesOrCharges())
            return "";
        
        // Its line total is the basis given to each getNetAmount call below, the same value shown
        // as totals_line_net.
        InvoiceCalc invoiceCalc = new InvoiceCalc(invoice);
        
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<div>", (xb1, c1) -> 
        { 
            c1.setAttrib("id", "allowances-charges");
            xb1.addElem("<table>", (xb2, c2) -> 
            {
                for (Allowance allowance : invoice.getAllowances())
                {
                    xb2.addElem("<tr>", (xb3, c3) -> 
                    {
                        xb3.addTextElem("<td>", getLabel("allowance"), "class", "type"); 
                        xb3.addTextElem("<td>", allowance.getReason(), "class", "reason"); 
                        xb3.addElem("<td>", (xb4, c4) -> 
                        { 
                            c4.setAttrib("class", "tax " + (isTaxDataHidden() ? "hidden" : ""));
                            xb4.addElem("<div>", (xb5, c5) -> 
                            { 
                                c5.setAttrib("class", "tax-values");
                                xb5.addTextElem("<span>", formatPercent(allowance.getTaxRate()), "class", "tax-rate"); 
                                xb5.addTextElem("<span>", allowance.getTaxCode("S"), "class", "tax-code " + getTaxCategoryCodeClass());
                            }); // DIV
                        });
                        xb3.addTextElem("<td>", formatAmount24(allowance.getNetAmount(invoiceCalc.getLineTotal())), "class", "amount"); 
                    });
                }
                for (Charge charge : invoice.getCharges())
                {
                    xb2.addElem("<tr>", (xb3, c3) -> 
                    {
                        xb3.addTextElem("<td>", getLabel("charge"), "class", "type"); 
                        xb3.addTextElem("<td>", charge.getReason(), "class", "reason"); 
                        xb3.addElem("<td>", (xb4, c4) -> 
                        { 
                            c4.setAttrib("class", "tax " + (isTaxDataHidden() ? "hidden" : ""));
                            xb4.addElem("<div>", (xb5, c5) -> 
                            { 
                                c5.setAttrib("class", "tax-values");
                                xb5.addTextElem("<span>", formatPercent(charge.getTaxRate()), "class", "tax-rate"); 
                                xb5.addTextElem("<span>", charge.getTaxCode("S"), "class", "tax-code " + getTaxCategoryCodeClass());
                            }); // DIV
                        });
                        xb3.addTextElem("<td>", formatAmount24(charge.getNetAmount(invoiceCalc.getLineTotal())), "class", "amount"); 
                    });
                }
            }); // TABLE
        });
        
        return xb0.toString();
    }    
    
    /**
     * Delivery block with recipient name, location id and full address, each row added only when
     * present.
     */
    private String getDeliveryDetails() 
    {
        DeliveryDetails deliveryDetails = invoice.getDeliveryDetails();
        if (deliveryDetails == null)
            return "";
            
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<div>", (xb1, c1) -> 
        { 
            c1.setAttrib("id", "deliveryDetails");
            xb1.addTextElem("<div>", getLabel("delivery-details"), "class", "title"); 
            xb1.addElem("<div>", (xb2, c2) -> 
            { 
                c2.setAttrib("class", "details"); 

                if (isNotBlank(deliveryDetails.getRecipientName()))
                {
                    // Marks the outer builder as holding content; the final return checks this
                    // flag, so a block with none of the three details yields "".
                    xb0.setHasValue(true);
                    xb2.addElem("<div>", (xb3, c3) -> 
                    { 
                        c3.setAttrib("class", "recipientName"); 
                        xb3.addTextElem("<span>", getLabel("name", ": "), "class", "label"); 
                        xb3.addTextElem("<span>", deliveryDetails.getRecipientName(), "class", "value"); 
                    });
                }

                if (isNotBlank(deliveryDetails.getLocationId()))
                {
                    xb0.setHasValue(true);
                    xb2.addElem("<div>", (xb3, c3) -> 
                    { 
                        c3.setAttrib("class", "locationId"); 
                        xb3.addTextElem("<span>", getLabel("location-id", ": "), "class", "label"); 
                        xb3.addTextElem("<span>", deliveryDetails.getLocationId(), "class", "value"); 
                    });
                }

                if (deliveryDetails.getAddress() != null && deliveryDetails.getAddress().hasValue())
                {
                    Address addr = deliveryDetails.getAddress();
                    xb0.setHasValue(true);
                    xb2.addElem("<div>", (xb3, c3) -> 
                    { 
                        c3.setAttrib("class", "address"); 
                        xb3.addTextElem("<span>", getLabel("address", ": "), "class", "label"); 
                        xb3.addTextElem("<span>", getFullAddr(addr), "class", "value"); 
                    });
                }
            }); // DIV
        }); // DIV

        return xb0.hasValue() ? xb0.toString() : "";
    }
    
    /**
     * Lists exemption reasons for code and rate pairs of the calculated tax amounts whose rate is
     * zero.
     */
    private String getTaxExemptionReasons()
    {
        TaxBreakdown tbd = invoice.getTaxBreakdown();
        InvoiceCalc calc = new InvoiceCalc(invoice);
        Map<TaxCodeRate,TaxItem> taxAmounts = calc.getTaxAmounts();
        
        Map<TaxCodeRate,String> exemptionReasons = new HashMap<>();
        
        for (TaxCodeRate taxCodeRate : taxAmounts.keySet())
        {
            if (!taxCodeRate.getRate().isZero())
                continue;
            
            // The invoice-level reason is the default; a non-blank reason on the matching tax
            // breakdown item overrides it. Pairs without a reason from either source are skipped.
            String exemptionReason = invoice.getTaxExemptionReason();

            if (tbd != null)
            {
                TaxItem tbdTaxItem = tbd.get(taxCodeRate);

                if (tbdTaxItem != null && !isBlank(tbdTaxItem.getExemptionReason()))
                    exemptionReason = tbdTaxItem.getExemptionReason();
            }
            
            if (isBlank(exemptionReason))
                continue;

            exemptionReasons.put(taxCodeRate, exemptionReason);
        }
        
        if (exemptionReasons.size() == 0)
            return "";
        
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<div>", (xb1, c1) -> 
        { 
            c1.setAttrib("id", "taxExemptionReasons");
            xb1.addTextElem("<div>", getLabel("tax-exemption-reasons"), "class", "title"); 
            // Rows follow the HashMap's iteration order. Each name is the category label plus code
            // and rate, e.g. code E at rate 0 gives "E-0%".
            for (TaxCodeRate taxCodeRate : exemptionReasons.keySet())
            {
                String name = getLabel("category") + " " + format2(taxCodeRate);
                String exemptionReason = exemptionReasons.get(taxCodeRate);
                
                xb1.addElem("<div>", (xb2, c2) -> 
                { 
                    c2.setAttrib("class", "taxExemptionItem");
                    xb2.addTextElem("<div>", name, "class", "name"); 
                    xb2.addTextElem("<div>", exemptionReason, "class", "description"); 
                });
            }
        });
        
        return xb0.toString();
    }
    
    /**
     * Null becomes "", so the token is removed from the HTML rather than left in place by
     * replacePlaceholders.
     */
    private void setPlaceholder(String key, String val)
    {
        placeholders.setProperty(key, val != null ? val : "");
    }    
    
    /**
     * Encodes the value for text content; null also becomes "".
     */
    private void setTextPlaceholder(String key, String val)
    {
        setPlaceholder(key, val != null ? XmlTools.encodeXML(val) : "");
    }    
    
    /**
     * Rate with the code in parentheses, e.g. "19% (S)", or just "19%" when the code is blank or
     * the tax category display mode hides codes.
     */
    private String format(TaxCodeRate taxCodeRate)
    {
        String val = formatPercent(taxCodeRate.getRate());
        String taxCode = taxCodeRate.getCode();
        
        if (!isBlank(taxCode) && !"hidden".equals(getTaxCategoryCodeClass()))
            val += " (" + taxCode + ")";
        
        return val; 
    }
    
    /**
     * Code first, then rate, e.g. "S-19%", whatever the display mode.
     */
    private String format2(TaxCodeRate taxCodeRate)
    {
        String percent = formatPercent(taxCodeRate.getRate());
        String taxCode = taxCodeRate.getCode();
        
        return taxCode + "-" + percent;
    }    
       
    /**
     * One row per calculated code and rate pair with a non-zero rate, as "tax label rate:" and the
     * formatted tax amount; zero-rate pairs belong to the exemption section instead.
     */
    private String makeTaxLinesHtml()
    {
        InvoiceCalc calc = new InvoiceCalc(invoice);
        Map<TaxCodeRate,TaxItem> taxAmounts = calc.getTaxAmounts();
        
        XmlBuilder xb0 = new XmlBuilder();
        
        for (TaxCodeRate taxCodeRate : taxAmounts.keySet())
        {
            TaxItem taxItem = taxAmounts.get(taxCodeRate);
            
            if (taxItem.getTaxRate().isZero())
                continue;

            String lineVal = format(taxCodeRate);

            xb0.addElem("<tr>", xb1 ->
            {               
                xb1.addTextElem("<th>", getLabel("tax") + " " + lineVal + ":");
                xb1.addTextElem("<td>", formatAmount22(taxItem.calcTaxAmount()));
            });
        }
        
        return xb0.toString();
    }
    
    /**
     * A QR code is made only when exactly one payment method exists and its type code is "58"; any
     * other count or type gives "".
     */
    private String makePaymentQrCodeDataUrl()
    {
        Payment payment = invoice.getPayment();
        
        if (payment == null)
            return "";
        
        PaymentMethod[] paymentMethods = payment.getPaymentMethods();
        if (paymentMethods.length != 1)
            return "";
        
        PaymentMethod paymentMethod = paymentMethods[0];
        if (!"58".equals(paymentMethod.getTypeCode()))
            return "";
        
        try 
        {
            InvoiceCalc invCalc = new InvoiceCalc(invoice);
            EpcStringBuilder epcStringBuilder = new EpcStringBuilder();
            epcStringBuilder.setRecipient(paymentMethod.getAccountName());
            epcStringBuilder.setIban(paymentMethod.getIban());
            epcStringBuilder.setBic(paymentMethod.getBic());
            epcStringBuilder.setCurrency(invoice.getCurrencyCode());
            // The amount is the calculated due total, the same value shown as totals_due.
            epcStringBuilder.setPaymentAmount(invCalc.getDueTotal().getValue());
            epcStringBuilder.setPurposeText(payment.getReference());
            String epcText = epcStringBuilder.build();
            EpcQrCodeBuilder qrCodeBuilder = new EpcQrCodeBuilder();
            BufferedImage bim = qrCodeBuilder.buildImage(epcText, 10, 1);
            return EpcQrCodeBuilder.toDataUrl(bim);
        }
        catch (Exception e)
        {
            // Any failure while building the text or image gives "", which getPaymentQrCodeClass
            // turns into a hidden QR block.
            return "";
        }
    }
    
    /**
     * Bank account details for payment methods with type codes 58, 30 or 42; other types are
     * ignored, and "" is returned when no method matches.
     */
    private String makePaymentInfoLines() 
    {
        Payment payment = invoice.getPayment();
        if (payment == null)
            return "";
        
        PaymentMethod[] paymentMethods = payment.getPaymentMethods();
        if (paymentMethods.length == 0)
            return "";
        
        ArrayList<LineInfo> list = new ArrayList<>();
        // The title row has a null label and sits at index 0, which the loops below skip.
        list.add(new LineInfo(null, getLabel("payment-details"), "title", "paymentTitle"));
        
        boolean accountNameDiffer = false;
        String lastAccountName = null;
        int numAccounts = 0;
        
        for (PaymentMethod pm : paymentMethods)
        {
            String typeCode = pm.getTypeCode();
            if ("58".equals(typeCode) || "30".equals(typeCode) || "42".equals(typeCode))
            {
                // A "sep" entry with empty label and value goes between accounts; makeLines
                // renders it as an empty div and the numbering loop counts it.
                if (numAccounts > 0)
                    list.add(new LineInfo("", "", "sep"));

                list.add(new LineInfo(getLabel("bank"), pm.getBankName(), "bank"));
                list.add(new LineInfo(getLabel("account-holder"), pm.getAccountName(), "accountName"));
                // The IBAN is preferred; the ban row appears only when the IBAN is blank.
                if (isBlank(pm.getIban()))
                {
                    list.add(new LineInfo(getLabel("ban"), pm.getBan(), "ban"));
                }
                else
                {
                    list.add(new LineInfo(getLabel("iban"), pm.getIban(), "iban"));
                }
                list.add(new LineInfo(getLabel("bic"), pm.getBic(), "bic"));

                // Becomes true once any holder differs from the previous one and then stays true.
                if (!accountNameDiffer && lastAccountName != null)
                    accountNameDiffer = !lastAccountName.equals(pm.getAccountName());
                lastAccountName = pm.getAccountName();
                numAccounts++;
            }
        }
        
        if (numAccounts == 0)
            return "";
        
        if (numAccounts > 1)
        {
            if (!accountNameDiffer)
            {
                // Starting at 3 skips the title, first bank and first holder rows, so when all
                // holders match only the first holder row survives.
                for (int i = 3; i < list.size(); i++)
                {
                    LineInfo li = list.get(i);
                    if ("accountName".equals(li.cls))
                        li.clear();
                }
            }

            int num = 1; // account number, incremented at each separator

            // With two accounts, labels gain a suffix, e.g. a bank label L becomes "L 1" for the
            // first and "L 2" after the separator; holder labels are numbered only when holders
            // differ. Cleared entries have a null cls and are passed over.
            for (int i = 1; i < list.size(); i++)
            {
                LineInfo li = list.get(i);
                if ("accountName".equals(li.cls) && accountNameDiffer)
                    li.label += " " + num;
                else
                if ("bank".equals(li.cls))
                    li.label += " " + num;
                else
                if ("iban".equals(li.cls))
                    li.label += " " + num;
                else
                if ("ban".equals(li.cls))
                    li.label += " " + num;
                else
                if ("bic".equals(li.cls))
                    li.label += " " + num;
                else
                if ("sep".equals(li.cls))
                    num++;
            }
        }

        return makeLines(list);
    }    
    
    /**
     * Accepts only strings starting with "data:image/" and decodes what follows the first comma as
     * Base64; without a comma, indexOf yields -1 and decoding starts at index 0.
     */
    private BufferedImage readLogo(String dataUrl) throws IOException 
    {
        if (!dataUrl.startsWith("data:image/"))
            throw new IllegalArgumentException("Invalid Data URL format");

        int base64StartIndex = dataUrl.indexOf(",") + 1;
        String base64Data = dataUrl.substring(base64StartIndex);

        byte[] imageBytes = Base64.getDecoder().decode(base64Data);
        
        try (ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes))
        {
            // ImageIO.read returns null when no installed reader handles the bytes.
            return ImageIO.read(bais);
        }
    }    
    
    /**
     * Width divided by height, e.g. 600 by 150 gives 4.0; any failure, including a null image,
     * yields 0.0.
     */
    private double getLogoAspectRatio(String dataUrl)
    {
        try
        {
            BufferedImage img = readLogo(dataUrl);
            return (double) img.getWidth() / img.getHeight();
        }
        catch (Exception e)
        {
            return 0.0;
        }    
    }
    
    /**
     * "" (visible) only for the separate-column modes; null and every other mode hide the unit
     * column.
     */
    private String getQuantityUnitColClass()
    {
        String mode = outputOptions.getQuantityUnitDisplayMode();
        return isOneOf(mode, "separated", "separate", "ownColumn") ? "" : "hidden";
    }    
    
    private boolean isTaxDataHidden()
    {
        String mode = outputOptions.getTaxDisplayMode();
        // Tax columns and tax lines are hidden only for "hide" or "hidden"; null shows them.
        return isOneOf(mode, "hide", "hidden");
    }      
    
    private String getTaxCategoryCodeClass()
    {
        String mode = outputOptions.getTaxCategoryDisplayMode();
        // Returns a CSS class added to tax-code spans and checked by format to drop codes from tax
        // lines.
        return isOneOf(mode, "hidden", "hide") ? "hidden" : "";
    }      
    
    private boolean isTaxExemptionReasonsHidden()
    {
        String mode = outputOptions.getTaxExemptionReasonsDisplayMode();
        // Checked by setPlaceholders, which then skips building the exemption section.
        return isOneOf(mode, "hide", "hidden");
    }        
    
    /**
     * Chooses the logo wrapper class. With no display mode set, a readable logo at least three
     * times as wide as high, e.g. ratio 4.0, gets the column layout, while 2.0 or an unreadable
     * logo (0.0) falls to the row layout; "none" hides it, "block" forces the column layout.
     */
    private String getLogoWrapperClass(String logoSrc)
    {
        String logoDisplay = outputOptions.getLogoDisplayMode();
        
        // wide logos get the column layout unless a display mode is set
        if (isBlank(logoDisplay) && logoSrc != null)
        {
            double logoAspectRatio = getLogoAspectRatio(logoSrc);
            
            if (logoAspectRatio >= 3.0)
                return "column-layout";
        }
        
        if ("none".equals(logoDisplay))
            return "hidden";

        if ("block".equals(logoDisplay))
            return "column-layout";
               
        return "row-layout";
    }
    
    /**
     * Hidden when no QR data URL was made or when the display mode is exactly "hidden".
     */
    private String getPaymentQrCodeClass(String paymentQrCodeSrc)
    {
        if (isBlank(paymentQrCodeSrc))
            return "hidden";
            
        String paymentQrCodeDisplay = outputOptions.getPaymentQrCodeDisplayMode();
        if ("hidden".equals(paymentQrCodeDisplay))
            return "hidden";
        
        return "";
    }    
    
    /**
     * Computes every placeholder value. Builders that have nothing to show return "", so their
     * tokens disappear from the template.
     */
    private void setPlaceholders()
    {
        String invoiceTitle = invoice.getTitle();
        // A blank title falls back to the "invoice" label.
        if (invoiceTitle == null || invoiceTitle.isBlank())
            invoiceTitle = getLabel("invoice");
        
        InvoiceCalc invoiceCalc = new InvoiceCalc(invoice);
        // These flags hide the paid and rounding rows when the totals are zero.
        boolean prepaidZero =  invoiceCalc.getPrepaidTotal().compareTo(BigDec.V0) == 0;
        boolean roundingZero =  invoiceCalc.getRoundingTotal().compareTo(BigDec.V0) == 0;
        
        // The invoice's own logo wins over the seller's; logoSrc stays null when neither is set.
        String logoSrc = invoice.getLogoData();
        if (logoSrc == null)
            logoSrc = invoice.getSeller().getLogoData();
        
        String paymentQrCodeSrc = makePaymentQrCodeDataUrl();
        
        // Header labels are plain text, so they are encoded; builder results below that are
        // already HTML go through setPlaceholder unencoded.
        setTextPlaceholder("item_row_number_label", getLabel("items-row-number-th"));
        setTextPlaceholder("item_description_label", getLabel("items-description-th"));
        setTextPlaceholder("item_quantity_label", getLabel("items-quantity-th"));
        setTextPlaceholder("item_unit_label", getLabel("items-unit-th"));
        setTextPlaceholder("item_price_label", getLabel("items-price-th"));
        setTextPlaceholder("item_allowance_label", getLabel("items-allowance-th"));
        setTextPlaceholder("item_charge_label", getLabel("items-charge-th"));
        setTextPlaceholder("item_tax_label", getLabel("items-tax-th"));
        setTextPlaceholder("item_total_label", getLabel("items-total-th"));
        
        setTextPlaceholder("company_name", invoice.getSeller().getName());
        setTextPlaceholder("company_info1_1", getStreet123(invoice.getSeller().getAddress()));
        setTextPlaceholder("company_info1_2", getZipCityCountry(invoice.getSeller().getAddress()));
        setPlaceholder("company_info1_lines", getSellerInfoLines(invoice.getSeller()));
        setPlaceholder("payment_info_lines", makePaymentInfoLines());
        setPlaceholder("contact_info_lines", makeContactInfoLines(invoice.getSeller().getContact()));
        
        setTextPlaceholder("bill_to_label", getLabel("recipient"));
        setTextPlaceholder("bill_to_name", invoice.getBuyer().getName());
        setTextPlaceholder("bill_to_info1", getStreet123(invoice.getBuyer().getAddress()));
        setTextPlaceholder("bill_to_info2", getZipCityCountry(invoice.getBuyer().getAddress()));
        setPlaceholder("bill_to_info_lines", getBuyerInfoLines(invoice.getBuyer()));
        setPlaceholder("bill_to_contact_info_lines", makeContactInfoLines2(invoice.getBuyer().getContact()));
        
        // Column classes here match the per-cell classes set in makeItemLines, so header and body
        // cells hide together.
        setPlaceholder("allowance_col_class", invoice.hasItemAllowances() ? "" : "hidden");
        setPlaceholder("charge_col_class", invoice.hasItemCharges() ? "" : "hidden");
        setPlaceholder("unit_col_class", getQuantityUnitColClass());
        setPlaceholder("tax_col_class", isTaxDataHidden() ? "hidden" : "");
        setPlaceholder("total_col_class", invoice.hasAllowancesOrCharges() ? "fixed" : "");
        
        setTextPlaceholder("invoice_title", invoiceTitle);
        setPlaceholder("intro_text", textToHtml(invoice.getIntroText()));
        setPlaceholder("intro_text_class", hiddenIfBlank(invoice.getIntroText()));
        setPlaceholder("allowances_charges", makeAllowancesAndCharges());
        setPlaceholder("invoice_info_lines", makeInvoiceInfoLines());
        setPlaceholder("item_lines", makeItemLines());
        // Tax lines are left empty when tax data is hidden, consistent with the hidden tax column.
        setPlaceholder("tax_lines", isTaxDataHidden() ? "" : makeTaxLinesHtml());
        
        setTextPlaceholder("totals_line_net", formatAmount22(invoiceCalc.getLineTotal()));
        setTextPlaceholder("totals_line_net_label", getLabel("sum-items") + " (" + getLabel("net") + "):");
        setPlaceholder("totals_line_row_class", invoice.hasAllowancesOrCharges() ? "" : "hidden");
        
        setTextPlaceholder("totals_allowance_net", formatAmount22(invoiceCalc.getAllowanceTotal()));
        setTextPlaceholder("totals_allowance_net_label", getLabel("allowance") + " (" + getLabel("net") + "):");
        setPlaceholder("totals_allowance_row_class", invoice.hasAllowances() ? "" : "hidden");
        
        setTextPlaceholder("totals_charge_net", formatAmount22(invoiceCalc.getChargeTotal()));
        setTextPlaceholder("totals_charge_net_label", getLabel("charge") + " (" + getLabel("net") + "):");
        setPlaceholder("totals_charge_row_class", invoice.hasCharges() ? "" : "hidden");
        
        setTextPlaceholder("totals_net", formatAmount22(invoiceCalc.getTaxBasisTotal()));
        setTextPlaceholder("totals_net_label", getLabel("total") + " (" + getLabel("net") + "):");
        setPlaceholder("totals_net_row_class", "");
        
        setTextPlaceholder("totals_gross", formatAmount22(invoiceCalc.getGrandTotal()));
        setTextPlaceholder("totals_gross_label", getLabel("total") + " (" + getLabel("gross") + "):");
        setPlaceholder("totals_gross_row_class", "");
        
        setTextPlaceholder("totals_paid", formatAmount22(invoiceCalc.getPrepaidTotal()));
        setTextPlaceholder("totals_paid_label", getLabel("amount-paid") + ":");
        setPlaceholder("totals_paid_row_class", prepaidZero ? "hidden" : "");

        setTextPlaceholder("totals_rounding", formatAmount22(invoiceCalc.getRoundingTotal()));
        setTextPlaceholder("totals_rounding_label", getLabel("amount-rounding") + ":");
        setPlaceholder("totals_rounding_row_class", roundingZero ? "hidden" : "");
        
        setTextPlaceholder("totals_due", formatAmount22(invoiceCalc.getDueTotal()));
        setTextPlaceholder("totals_due_label", getLabel("amount-due") + ":");
        setPlaceholder("terms", getTerms());
        setPlaceholder("attachments", makeAttachments());
        // When exemption reasons are hidden the section is not built at all.
        setPlaceholder("tax_exemption_reasons", isTaxExemptionReasonsHidden() ? "" : getTaxExemptionReasons());
        setPlaceholder("delivery_details", getDeliveryDetails());
        setPlaceholder("logo_addr_wrapper_class", getLogoWrapperClass(logoSrc));
        
        // The logo data URL is encoded like text; a null or empty one also hides the logo through
        // company_logo_class.
        setTextPlaceholder("company_logo_src", logoSrc);
        setPlaceholder("company_logo_class", logoSrc == null || logoSrc.isEmpty() ? "hidden" : "");
        
        // The QR data URL is inserted as given, and the QR block's class comes from
        // getPaymentQrCodeClass.
        setPlaceholder("payment_qr_code_src", paymentQrCodeSrc);
        setTextPlaceholder("payment_qr_code_label", getLabel("scan-to-pay"));
        setPlaceholder("payment_qr_code_class", getPaymentQrCodeClass(paymentQrCodeSrc));
    }
}
