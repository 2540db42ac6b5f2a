/*
 * Renders an invoice as an HTML page by filling a template: the constructor picks the template and
 * the DIN 5008 flag from the output options, and makeHtml first computes every placeholder value
 * in setPlaceholders, then reads the template resource and substitutes each "{key}" in one regex
 * pass. Each value comes from a private builder that reads the invoice, its seller, buyer, payment
 * data and totals, formats dates and amounts through OutputOptions, and emits markup with
 * XmlBuilder or string concatenation. Most detail blocks are lists of LineInfo entries turned into
 * divs by makeLines, which drops entries whose value is blank. The DIN 5008 flag changes the order
 * of seller and buyer details, moves legal data into a footer line and puts the payment reference
 * into the notes. Several builders call invoice.calculateAmounts or
 * replacePaymentReferencePlaceholders before they read totals or the reference.
 */
package org.brarilio.tools.commons.einvoice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.brarilio.tools.commons.einvoice.resources.InvoiceResources;
import org.brarilio.tools.commons.misc.EpcQrCodeBuilder;
import org.brarilio.tools.commons.misc.EpcStringBuilder;
import org.brarilio.tools.commons.misc.StringHelper;
import org.brarilio.tools.commons.misc.XmlBuilder;
import org.brarilio.tools.commons.misc.XmlTools;

/**
 * Renders an invoice as HTML by filling a template with "{key}" placeholders. All placeholder
 * values are computed in setPlaceholders before the template is read. Values are inserted as
 * they are; item rows carry their column classes directly.
 */
public class HtmlGenerator {
  /**
   * Source of every placeholder value. Builders call calculateAmounts and
   * replacePaymentReferencePlaceholders on it before they read totals, due amounts or the payment
   * reference, so those reads see whatever those calls produce.
   */
  private Invoice invoice;
  /**
   * Key-to-value table filled only through setPlaceholder, which stores null as "", so any key
   * that was set replaces its "{key}" in the template, while a key that was never set leaves its
   * template text unchanged.
   */
  private Properties placeholders = new Properties();
  /**
   * Resource name passed to InvoiceResources.read; the constructor swaps it for the DIN 5008
   * template when that address window mode is chosen.
   */
  private String template = "invoice_template1.html";
  /**
   * Not null after the constructor, because a fresh OutputOptions replaces a missing one, so the
   * display-mode lookups in the builders need no null check of their own.
   */
  private OutputOptions outputOptions;
  /**
   * True only when the address window mode equals "din5008"; it selects the second template and
   * changes what goes into the seller and buyer detail lines, the footer legal line, the invoice
   * info lines and the notes.
   */
  private boolean din5008Layout;

  // Regular font size of the return address line in tenths of a point (7.0pt)
  private static final int RETURN_LINE_SIZE = 70;

  // Minimum font size in tenths of a point for squeezing the return line to a single line.
  // Below this the line wraps between its parts.
  private static final int RETURN_LINE_MIN_SIZE = 60; // 6.0pt

  // Available line width: font size in tenths of a point times the text width from textWidth
  private static final int RETURN_LINE_BUDGET = 238000;

  public HtmlGenerator(Invoice invoice) {
    this.invoice = invoice;
    this.outputOptions = invoice.getOutputOptions();
    if (this.outputOptions == null) {
      this.outputOptions = new OutputOptions();
    }
    // The literal is the receiver of equals, so a null address window mode simply keeps the
    // default template and layout.
    if ("din5008".equals(outputOptions.getAddressWindowMode())) {
      this.template = "invoice_template_din5008.html";
      this.din5008Layout = true;
    }
  }

  private String readTemplate() throws IOException {
    return InvoiceResources.read(template, "UTF-8");
  }

  /**
   * One pass over the template: each known "{key}" is replaced by its value, and the inserted
   * values are not searched again, so placeholder text in invoice data stays as it is. Unknown
   * "{...}" text stays as it is.
   */
  private String replacePlaceholders(String html) {
    // Keys match word characters only, so braces around text with spaces, hyphens or dots are
    // never treated as placeholders and stay in the output unchanged.
    Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(html);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String value = placeholders.getProperty(m.group(1));
      // quoteReplacement keeps a "$" or backslash in a value, such as in an amount, note or URL,
      // from being read as a group reference by appendReplacement; an unknown key writes back the
      // whole matched text, braces included.
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * setPlaceholders must run before the substitution, because replacePlaceholders only looks up
   * the table. The table is a field, so a second call on the same instance overwrites the keys it
   * sets again and keeps any others.
   */
  public String makeHtml() throws IOException {
    setPlaceholders();
    String html = readTemplate();
    return replacePlaceholders(html);
  }

  /**
   * Joins only parts that are non-null and non-blank after trimming, with the glue placed only
   * between kept parts; for example join(", ", "12345 Town", null, "  ", "North") gives "12345
   * Town, North", and all-blank input gives "".
   */
  private String join(String glue, Object... objects) {
    StringBuilder sb = new StringBuilder();
    for (Object o : objects) {
      if (o != null) {
        String s = "" + o;
        s = s.trim();
        if (!s.isEmpty()) {
          if (sb.length() > 0) {
            sb.append(glue);
          }
          sb.append(s);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Escaping helper used before values are concatenated into markup; null becomes "", so callers
   * can pass optional fields straight through.
   */
  private String esc(String s) {
    return s == null ? "" : XmlTools.encodeSpecialChars(s);
  }

  private String getLabel(String key) {
    return invoice.getLabels().get(key);
  }

  /**
   * Appends a suffix such as ": " to the looked-up label, for the inline label spans in the
   * delivery details.
   */
  private String getLabel(String key, String suffix) {
    return getLabel(key) + suffix;
  }

  /**
   * Writes one div per non-blank field among the first street line, second street line and
   * additional line, each escaped; a null address gives "". The divs written here are later
   * counted by countDivs for the footer height estimate.
   */
  private String makeStreetLines(Address addr) {
    if (addr == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    String[] lines = {
        esc(addr.getStreet1()),
        esc(addr.getStreet2()),
        esc(addr.getAdditionalLine())
    };
    for (String line : lines) {
      if (!isBlank(line)) {
        sb.append("<div>").append(line).append("</div>");
      }
    }
    return sb.toString();
  }

  /**
   * Builds the postal code and city with a space, then appends country and region with commas,
   * skipping blank parts; for zip "12345", city "Town", country code "DE" with no country name and
   * region "North", the result is "12345 Town, DE, North". Without withCountry or with a blank
   * country the middle part is dropped.
   */
  private String getZipCityCountryRegion(Address addr, boolean withCountry) {
    if (addr == null) {
      return "";
    }
    String zipCity = join(" ", esc(addr.getZip()), esc(addr.getCity()));
    String country = withCountry && !isBlank(addr.getCountry()) ? esc(countryText(addr)) : null;
    return join(", ",
        zipCity,
        country,
        esc(addr.getRegion()));
  }

  /**
   * Prefers the full country name and falls back to the code; callers check that the code is not
   * blank first, so trim is never applied to a null here.
   */
  private static String countryText(Address addr) {
    String name = isBlank(addr.getCountryName()) ? addr.getCountry() : addr.getCountryName();
    return name.trim();
  }

  /**
   * Decides for getFullAddr whether the country appears: false for a blank country, true for any
   * cross-border invoice, when the seller has no country, or when this address's country differs
   * from the seller's, compared trimmed and case-insensitively.
   */
  private boolean isCountryShown(Address addr) {
    if (addr == null || isBlank(addr.getCountry())) {
      return false;
    }
    Address sellerAddr = invoice.getSeller() == null ? null : invoice.getSeller().getAddress();
    String sellerCountry = sellerAddr == null ? null : sellerAddr.getCountry();
    return isCrossBorderInvoice() || isBlank(sellerCountry)
        || !addr.getCountry().trim().equalsIgnoreCase(sellerCountry.trim());
  }

  /**
   * True only when both the electronic address and the contact e-mail are set and equal after
   * trimming, ignoring case; callers then leave out the e-address line so the same address is not
   * printed twice.
   */
  private static boolean isSameEmail(TradeParty party) {
    if (party == null || party.getContact() == null) {
      return false;
    }
    String ea = party.getElectronicAddress();
    String email = party.getContact().getEmail();
    return !isBlank(ea) && !isBlank(email) && ea.trim().equalsIgnoreCase(email.trim());
  }

  /**
   * True when both a trade name and a name exist and the trade name differs from the plain
   * formatted name. In that case the trade name becomes the company heading, the legal name moves
   * into the owner line, and the separate trade-name info line is left out.
   */
  private static boolean hasTradeNameHead(TradeParty seller) {
    if (seller == null || isBlank(seller.getTradeName()) || isBlank(seller.getName())) {
      return false;
    }
    return !seller.getTradeName().trim().equals(seller.getNameFormat("plain").trim());
  }

  /**
   * Returns "" unless the trade name heads the letter. The owner label is prefixed only when
   * neither a managing director nor a trade ID is given; the name itself comes from the party's
   * own html formatting and is not escaped again.
   */
  private String makeOwnerLine(TradeParty seller) {
    if (!hasTradeNameHead(seller)) {
      return "";
    }
    boolean ownerLabel = isBlank(seller.getManagingDirector()) && isBlank(seller.getTradeId());
    return "<div class=\"owner\">"
        + (ownerLabel ? esc(getLabel("trade-name-owner")) + " " : "")
        + seller.getNameFormat("html")
        + "</div>";
  }

  /**
   * Returns the code untrimmed when it is shown; a trimmed "S" and null both give "".
   */
  private static String taxCodeText(String taxCode) {
    // S (standard rate) is the default; show the code only when it deviates
    return taxCode == null || "S".equals(taxCode.trim()) ? "" : taxCode;
  }

  /**
   * A buyer country is required: a blank buyer country always gives false. With a buyer country, a
   * blank seller country or a different code, compared trimmed and case-insensitively, gives true;
   * for instance "de" and " DE " count as the same country.
   */
  private boolean isCrossBorderInvoice() {
    Address buyerAddr = invoice.getBuyer() == null ? null : invoice.getBuyer().getAddress();
    Address sellerAddr = invoice.getSeller() == null ? null : invoice.getSeller().getAddress();
    String buyerCountry = buyerAddr == null ? null : buyerAddr.getCountry();
    String sellerCountry = sellerAddr == null ? null : sellerAddr.getCountry();
    return !isBlank(buyerCountry)
        && (isBlank(sellerCountry)
            || !buyerCountry.trim().equalsIgnoreCase(sellerCountry.trim()));
  }

  /**
   * Up to five info lines stay in one column. Above that, the first column takes (total + 1) / 2
   * lines, so 7 lines split 4 and 3; the loop finds the end of the fourth closing div tag and cuts
   * the markup there. This relies on every counted div being a closed top-level line from
   * makeLines.
   */
  private String makeFooterRegisterColumns(String sellerInfoLines) {
    int total = countDivs(sellerInfoLines);
    if (total <= 5) {
      return "<div class=\"col info-lines\">" + sellerInfoLines + "</div>";
    }
    int firstCount = (total + 1) / 2;
    int idx = 0;
    for (int i = 0; i < firstCount; i++) {
      idx = sellerInfoLines.indexOf("</div>", idx) + "</div>".length();
    }
    return "<div class=\"col info-lines\">" + sellerInfoLines.substring(0, idx) + "</div>"
        + "<div class=\"col info-lines\">" + sellerInfoLines.substring(idx) + "</div>";
  }

  /**
   * Counts every "<div" occurrence, nested ones included, and steps four characters past each hit
   * so one tag is never counted twice; null or empty input counts 0.
   */
  private int countDivs(String html) {
    if (html == null || html.isEmpty()) {
      return 0;
    }
    int count = 0;
    int idx = 0;
    while ((idx = html.indexOf("<div", idx)) >= 0) {
      count++;
      idx += 4;
    }
    return count;
  }

  /**
   * Builds the single sender line above the address window from the plain seller name, first
   * street line, postal code with city and, on cross-border invoices, the upper-cased country,
   * joined by " · ". Blank parts are dropped and the rest trimmed. The text width then decides
   * between the regular size, a smaller inline font size, or a wrapping form.
   */
  private String makeReturnAddressLine() {
    Seller seller = invoice.getSeller();
    if (seller == null) {
      return "";
    }
    Address addr = seller.getAddress();
    String country = "";
    if (addr != null && !isBlank(addr.getCountry()) && isCrossBorderInvoice()) {
      country = postalCountry(addr);
    }
    ArrayList<String> parts = new ArrayList<>();
    String[] values = {
        seller.getNameFormat("plain"),
        addr == null ? "" : addr.getStreet1(),
        addr == null ? "" : join(" ", addr.getZip(), addr.getCity()),
        country
    };
    for (String part : values) {
      if (!isBlank(part)) {
        parts.add(part.trim());
      }
    }
    // Determine the fitting font size
    int width = textWidth(String.join(" \u00b7 ", parts));
    // The budget divided by the text width gives the largest size in tenths of a point that still
    // fits, capped at 7.0pt; a width of 3400 gives 70 (regular), 3700 gives 64 (a 6.4pt span), and
    // 4500 gives 52, which is below the minimum and leads to the wrapping form. An empty line has
    // width 0 and takes the regular size without dividing by zero.
    final int size = width == 0 ? RETURN_LINE_SIZE
        : Math.min(RETURN_LINE_SIZE, RETURN_LINE_BUDGET / width);
    if (size >= RETURN_LINE_SIZE) {
      // The line fits at regular size
      return esc(String.join(" \u00b7 ", parts));
    } else if (size >= RETURN_LINE_MIN_SIZE) {
      // The font must be a bit smaller so the line fits into a single line
      return "<span style=\"font-size:" + pointSize(size) + "\">"
          + esc(String.join(" \u00b7 ", parts)) + "</span>";
    }
    // The line cannot be squeezed into one line: let it wrap between the parts
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (sb.length() > 0) {
        // The non-breaking space keeps the middle dot on the same line as the part before it, so a
        // break can only fall after the separator.
        sb.append("&#160;\u00b7 ");
      }
      // A part fits alone when its width times the 6.0pt minimum stays within the budget, that is
      // a width of at most 3966; such parts are wrapped in their own span, while longer parts stay
      // bare text.
      if (textWidth(part) * RETURN_LINE_MIN_SIZE <= RETURN_LINE_BUDGET) {
        // Parts that fit on one line at minimum size get their own span
        sb.append("<span>").append(esc(part)).append("</span>");
      } else {
        sb.append(esc(part));
      }
    }
    return "<span class=\"wrap\">" + sb + "</span>";
  }

  /**
   * Turns tenths of a point into CSS text, for example 64 into "6.4pt" and 70 into "7.0pt";
   * callers only pass positive sizes.
   */
  private static String pointSize(int tenths) {
    return (tenths / 10) + "." + (tenths % 10) + "pt";
  }

  // Approximate Open Sans advance widths in hundredths of the font size for the code points
  // of the given ranges, listed range after range. Other code points use a class-based fallback.
  private static final int[][] OPEN_SANS_RANGES = {
      {0x20, 0x17f}, {0x384, 0x3ce}, {0x400, 0x45f}, {0x5b0, 0x5ea}};
  /**
   * Holds one value per code point of OPEN_SANS_RANGES, range after range; the ranges span 352,
   * 75, 96 and 59 code points, so textWidth indexes up to entry 581 and the list has to cover all
   * 582.
   */
  private static final String OPEN_SANS_WIDTHS =
      "26,27,40,65,58,83,73,22,30,30,56,58,26,33,27,37,58,58,58,58,58,58,58,58,58,58,27,27,58,58,58,44,90,64,65,63,73,56,52,73,74,28,27,62,53,90,76,78,61,78,62,55,56,73,60,93,58,56,58,33,37,33,58,44,28,56,62,48,62,57,34,55,62,26,26,53,26,93,62,61,62,62,41,48,36,62,50,78,53,51,47,38,55,38,58,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,26,27,58,58,58,58,55,52,58,84,36,50,58,33,84,50,43,58,35,35,28,62,66,27,23,35,38,50,75,77,78,44,64,64,64,64,64,64,87,63,56,56,56,56,28,28,28,28,73,76,78,78,78,78,78,58,78,73,73,73,73,56,61,63,56,56,56,56,56,56,87,48,57,57,57,57,26,26,26,26,60,62,61,61,61,61,61,58,61,62,62,62,62,51,62,51,64,56,64,56,64,56,63,48,63,48,63,48,63,48,73,62,73,62,56,57,56,57,56,57,56,57,56,57,73,55,73,55,73,55,73,55,74,62,74,62,28,26,28,26,28,26,28,26,28,26,55,51,27,26,62,53,53,53,26,53,26,53,26,53,27,53,26,76,62,76,62,76,62,68,76,62,78,61,78,61,78,61,93,95,62,41,62,41,62,41,55,48,55,48,55,48,55,48,56,36,56,36,56,36,73,62,73,62,73,62,73,62,73,62,73,62,93,78,56,51,56,58,47,58,47,58,47,33,58,58,64,27,64,82,37,0,82,0,72,82,34,64,65,53,58,56,58,74,78,28,62,61,90,76,56,78,73,61,0,57,56,56,80,58,80,79,28,56,62,48,62,34,61,62,63,52,61,48,49,62,60,34,53,54,62,55,48,61,66,61,49,62,48,61,72,55,76,78,34,61,61,61,78,56,56,74,53,64,55,28,28,27,94,96,74,61,76,62,73,64,62,65,53,69,56,85,59,76,76,61,71,90,74,78,73,61,63,56,62,80,58,74,70,104,104,69,85,64,64,105,64,56,60,58,44,58,57,74,49,64,64,52,58,74,64,61,63,62,48,48,51,72,53,63,61,89,90,69,77,59,50,83,56,57,57,62,44,50,48,26,26,26,84,89,62,52,64,51,63,0,0,0,0,0,0,0,0,0,0,0,0,0,0,33,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,59,53,41,51,63,26,27,63,63,25,50,49,49,63,63,25,44,60,59,62,60,49,56,60,50,71,64";
  /**
   * Parsed once when the class loads; a stored zero is used as a real width of zero, since
   * textWidth only falls back for a negative marker.
   */
  private static final int[] OPEN_SANS_WIDTH_LIST = Arrays.stream(OPEN_SANS_WIDTHS.split(","))
      .mapToInt(Integer::parseInt).toArray();

  // Maximum length of a single managing director entry that stays in the register column
  private static final int MANAGING_DIRECTOR_COLUMN_CHARS = 40;

  // Estimated number of characters per footer legal line
  private static final int LEGAL_LINE_CHARS = 120;

  /**
   * Estimates the width of a text in hundredths of the font size. The estimate is used for
   * deciding if the return address line fits into a single line at a given font size.
   */
  static int textWidth(String text) {
    // The sum is in hundredths of the font size, which matches the budget arithmetic in
    // makeReturnAddressLine.
    int sum = 0;
    // Steps by code point, so a character outside the basic plane, stored as two chars, is
    // measured once.
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      int offset = 0;
      int w = -1;
      // Offsets grow by each skipped range's size; for U+0410 the first two ranges add 352 + 75 =
      // 427, and 0x410 − 0x400 adds 16, giving index 443.
      for (int[] range : OPEN_SANS_RANGES) {
        if (cp >= range[0] && cp <= range[1]) {
          w = OPEN_SANS_WIDTH_LIST[offset + cp - range[0]];
          break;
        }
        offset += range[1] - range[0] + 1;
      }
      // Code points outside every range take a class-based width: 0 for combining marks and
      // zero-width characters, 100 for CJK and full-width forms, so three such CJK characters
      // measure 300, and 70 for anything else.
      if (w < 0) {
        if ((cp >= 0x300 && cp <= 0x36f) || (cp >= 0x200b && cp <= 0x200f) || cp == 0xfeff) {
          w = 0; // zero width and combining marks
        } else if ((cp >= 0x1100 && cp <= 0x115f) || (cp >= 0x2e80 && cp <= 0xa4cf)
            || (cp >= 0xac00 && cp <= 0xd7a3) || (cp >= 0xf900 && cp <= 0xfaff)
            || (cp >= 0xfe30 && cp <= 0xfe4f) || (cp >= 0xff00 && cp <= 0xff60)
            || (cp >= 0xffe0 && cp <= 0xffe6) || cp >= 0x20000) {
          w = 100; // CJK and full width glyphs
        } else {
          w = 70; // average fallback for unexpected characters
        }
      }
      sum += w;
    }
    return sum;
  }
  
  /**
   * Gives the country as it appears in a postal address: full name if present, else the code,
   * trimmed and upper-cased with Locale.ROOT so the result does not depend on the default locale.
   */
  private static String postalCountry(Address addr) {
    String name = isBlank(addr.getCountryName()) ? addr.getCountry() : addr.getCountryName();
    return name.trim().toUpperCase(Locale.ROOT);
  }

  /**
   * Lines for the DIN 5008 address window: buyer name in its own html format, trade name, contact
   * name, the three street lines, postal code with city, and the upper-cased country only on
   * cross-border invoices. Every value except the name is escaped, blank lines are skipped, and
   * each kept line becomes a div; no buyer gives "".
   */
  private String makeWindowAddressLines() {
    Buyer buyer = invoice.getBuyer();
    if (buyer == null) {
      return "";
    }
    ArrayList<String> lines = new ArrayList<>();
    lines.add(buyer.getNameFormat("html"));
    lines.add(esc(buyer.getTradeName()));
    if (buyer.getContact() != null) {
      lines.add(esc(buyer.getContact().getName()));
    }
    Address addr = buyer.getAddress();
    if (addr != null) {
      lines.add(esc(addr.getStreet1()));
      lines.add(esc(addr.getStreet2()));
      lines.add(esc(addr.getAdditionalLine()));
      lines.add(join(" ", esc(addr.getZip()), esc(addr.getCity())));
      if (!isBlank(addr.getCountry()) && isCrossBorderInvoice()) {
        lines.add(esc(postalCountry(addr)));
      }
    }
    StringBuilder sb = new StringBuilder();
    for (String line : lines) {
      if (isBlank(line)) {
        continue;
      }
      sb.append("<div>").append(line).append("</div>");
    }
    return sb.toString();
  }

  /**
   * Returns one unescaped comma-joined text line, used as a text value in the delivery details.
   * Unlike the party blocks, the country here follows isCountryShown, so it also appears when the
   * address lies in a different country from the seller on a domestic invoice.
   */
  private String getFullAddr(Address addr) {
    if (addr == null) {
      return "";
    }
    String zipCity = join(" ", addr.getZip(), addr.getCity());
    return join(", ",
        addr.getStreet1(),
        addr.getStreet2(),
        addr.getAdditionalLine(),
        zipCity,
        isCountryShown(addr) ? countryText(addr) : null,
        addr.getRegion());
  }

  /**
   * Date, quantity, percent and amount formatting all go through OutputOptions, so locale and
   * number style come from the options and not from this class.
   */
  private String formatDate(Date date) {
    return outputOptions.formatDate(date);
  }

  private String formatQuantity(BigDec value) {
    return outputOptions.formatQuantity(value);
  }

  private String formatPercent(BigDec value) {
    return outputOptions.formatPercent(value);
  }

  /**
   * Sum rows and allowance texts use formatAmount22, while item prices and line or allowance
   * totals use formatAmount24; both pass the currency symbol that needCurrencySymbol returns for
   * "€".
   */
  private String formatAmount22(BigDec value) {
    String symbol = invoice.needCurrencySymbol("€");
    return outputOptions.formatAmount22(value, symbol);
  }

  private String formatAmount24(BigDec value) {
    String symbol = invoice.needCurrencySymbol("€");
    return outputOptions.formatAmount24(value, symbol);
  }

  private static boolean isBlank(String str) {
    return str == null || str.isBlank();
  }

  private static boolean isNotBlank(String str) {
    return !isBlank(str);
  }

  /**
   * Returns the first non-blank string untrimmed, and "" rather than null when all are blank or
   * none are given.
   */
  private String getFirstNotBlank(String... strings) {
    for (String s : strings) {
      if (!isBlank(s)) {
        return s;
      }
    }
    return "";
  }

  private static boolean allBlank(String... strings) {
    for (String s : strings) {
      if (!isBlank(s)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The literal is the receiver of equals, so a null display mode matches nothing and selects the
   * visible default.
   */
  private static boolean isOneOf(String str, String... strings) {
    for (String s : strings) {
      if (s.equals(str)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gives the class used to hide the intro text block when the text is null or whitespace only.
   */
  private String hiddenIfBlank(String text) {
    return text == null || text.isBlank()
        ? "hidden" : "";
  }

  /**
   * Builds the allowance or charge text for one item, for example "5.00 € (10 %)" or, when a basis
   * amount is given that differs from the item's total price, "5.00 € (10 %, <basis label> 50.00
   * €)". Reason code and reason follow, each after " - ", only when non-blank; without a
   * percentage only the amount and reasons appear.
   */
  private String makeItemAllowanceChargeTextLine(LineItem lineItem, AllowanceCharge allCh) {
    String text = formatAmount22(allCh.getNetAmount());
    BigDec percent = allCh.getPercent();
    if (percent != null) {
      if (allCh.getBasisAmount() != null
          && !allCh.getBasisAmount().equals(lineItem.getTotalPrice())) {
        String basisAmountText = formatAmount22(allCh.getBasisAmount());
        text += " (" + formatPercent(percent)
            + ", " + getLabel("items-allowance-basis") + " " + basisAmountText + ")";
      } else {
        text += " (" + formatPercent(percent) + ")";
      }

    }
    if (isNotBlank(allCh.getReasonCode())) {
      text += " - " + allCh.getReasonCode();
    }
    if (isNotBlank(allCh.getReason())) {
      text += " - " + allCh.getReason();
    }
    return text;
  }

  /**
   * One table row per item, numbered from 1 unless the line item supplies its own ID. Column
   * classes are the same as the template's "{..._col_class}" placeholders. calculateAmounts runs
   * per item before any amount is read.
   */
  private String makeItemLines() {
    // Numbers start at 1 and rise for every item, whether or not the item supplies its own line
    // ID.
    int itemNumber = 1;
    XmlBuilder xb0 = new XmlBuilder();
    for (LineItem lineItem : invoice.getItems()) {
      // A final copy of the counter is needed because the lambdas below capture it.
      final int currItemNo = itemNumber;
      final Product product = lineItem.getProduct();
      // Amounts of each item are calculated just before its row is built, so price, totals and
      // allowance sums below are read after this call.
      lineItem.calculateAmounts();
      xb0.addElem("<tr>", xb1 -> {
        // The row-number cell gets the hidden class for display mode "hide" or "hidden", matching
        // row_number_col_class in setPlaceholders so header and cells hide together.
        xb1.addTextElem("<td>", lineItem.getLineId("" + currItemNo), "class", "row-number " + (isOneOf(outputOptions.getRowNumberDisplayMode(), "hide", "hidden") ? "hidden" : ""));
        xb1.addElem("<td>", (xb2, c2) -> {
          c2.setAttrib("class", "description");
          xb2.addElem("<div>", (xb3, c3) -> {
            c3.setAttrib("class", "description-values");
            xb3.addTextElem("<div>", product.getName(), "class", "description-name");
            if (!isBlank(product.getDescription())) {
              String descr = textToHtml(product.getDescription());
              xb3.addXmlElem("<div>", descr, "class", "description-detail");
            }
          
            // Extra lines under the description appear in this order: billing period, seller and
            // buyer IDs, global ID, origin country, item attributes, order item ID, cost center,
            // each allowance and charge, object references, and the basis quantity. Any line with
            // a blank value is dropped later by makeLines.
            ArrayList<LineInfo> addtlInfo = new ArrayList<>();
            if (lineItem.hasBillingPeriod()) {
              String begin = formatDate(lineItem.getBillingPeriodStart());
              String end = formatDate(lineItem.getBillingPeriodEnd());
              addtlInfo.add(new LineInfo(getLabel("period"), begin + " - " + end));
            }
            String sellerAssignedId = product.getSellerAssignedId();
            if (sellerAssignedId != null) {
              addtlInfo.add(new LineInfo(getLabel("seller-assigned-id"), sellerAssignedId));
            }
            String buyerAssignedId = product.getBuyerAssignedId();
            if (buyerAssignedId != null) {
              addtlInfo.add(new LineInfo(getLabel("buyer-assigned-id"), buyerAssignedId));
            }
            GlobalId gid = product.getGlobalId();
            // Only valid global IDs are shown; the value is already escaped span markup, so it is
            // flagged as markup to be inserted without escaping it a second time.
            if (gid != null && gid.isValid()) {
              String format = "<span class=\"value\">%s</span> <span class=\"typeCode\">(%s)</span>";
              String value = String.format(format, esc(gid.getId()), esc(gid.getTypeCode()));
              addtlInfo.add(new LineInfo(getLabel("global-id"), value, "globalId").asMarkup(true));
            }
            String originCountry = product.getOriginCountry();
            if (isNotBlank(originCountry)) {
              addtlInfo.add(new LineInfo(getLabel("origin-country"), originCountry));
            }
            for (ItemAttribute attribute : lineItem.getAttributes()) {
              if (isNotBlank(attribute.getValue())) {
                String name = attribute.getName();
                // An attribute with a blank name keeps its value but gets a null label, so
                // makeLines writes it without a label element.
                addtlInfo.add(new LineInfo(isBlank(name) ? null : name, attribute.getValue()));
              }
            }
            String orderItemId = lineItem.getOrderItemId();
            if (isNotBlank(orderItemId)) {
              addtlInfo.add(new LineInfo(getLabel("order-item-id"), orderItemId));
            }
            String accountingCost = lineItem.getAccountingCost();
            if (isNotBlank(accountingCost)) {
              addtlInfo.add(new LineInfo(getLabel("cost-center"), accountingCost));
            }
            if (lineItem.hasAllowances()) {
              for (Allowance allowance : lineItem.getAllowances()) {
                String text = makeItemAllowanceChargeTextLine(lineItem, allowance);
                addtlInfo.add(new LineInfo(getLabel("allowance"), text));
              }
            }
            if (lineItem.hasCharges()) {
              for (Charge charge : lineItem.getCharges()) {
                String text = makeItemAllowanceChargeTextLine(lineItem, charge);
                addtlInfo.add(new LineInfo(getLabel("charge"), text));
              }
            }
            if (lineItem.hasObjectReferences()) {
              for (DocumentReference docRef : lineItem.getObjectReferences()) {
                String text = docRef.getId();
                if (isNotBlank(text)) {
                  addtlInfo.add(new LineInfo(getLabel("object-reference"), text));
                }
              }
            }
            // The basis quantity is shown only when it is not one, for example a price per 100
            // pieces.
            if (!lineItem.getBasisQuantity().isOne()) {
              String text = formatQuantity(lineItem.getBasisQuantity());
              addtlInfo.add(new LineInfo(getLabel("basis-quantity"), text));
            }
          
            if (addtlInfo.size() > 0) {
              xb3.addXmlElem("<div>", makeLines(addtlInfo), "class", "description-addtl-info");
            }
          
            if (lineItem.hasNotes()) {
              for (Note note : lineItem.getNotes()) {
                if (isNotBlank(note.getContent())) {
                  String content = textToHtml(note.getContent());
                  xb3.addXmlElem("<div>", content, "class", "description-note");
                }
              }
            }
          });
        });
        xb1.addElem("<td>", (xb2, c2) -> {
          // The quantity cell follows the quantity display mode the same way quantity_col_class
          // does in setPlaceholders.
          c2.setAttrib("class", "quantity " + (isOneOf(outputOptions.getQuantityDisplayMode(), "hide", "hidden") ? "hidden" : ""));
          xb2.addElem("<div>", (xb3, c3) -> {
            c3.setAttrib("class", "quantity-values");
            xb3.addTextElem("<span>", formatQuantity(lineItem.getQuantity()), "class", "quantity-num");
          
            String unitDisplayMode = outputOptions.getQuantityUnitDisplayMode();
            // The unit stays next to the quantity unless it is hidden or shown in its own column.
            // The separate unit cell below is always written and hidden by its column class.
            if (!isOneOf(unitDisplayMode, "hidden", "hide", "separated", "separate", "ownColumn")) {
              String unitAbbr = getFirstNotBlank(lineItem.getQuantityUnitSymbol(), product.getUnit());
              if (!isBlank(unitAbbr)) {
                xb3.addTextElem("<span>", unitAbbr, "class", "quantity-unit");
              }
            }
          });
        });
        xb1.addElem("<td>", (xb2, c2) -> {
          // The separate unit cell is always written; its class hides it unless the unit display
          // mode asks for its own column, matching unit_col_class in setPlaceholders.
          c2.setAttrib("class", "unit " + getQuantityUnitColClass());
          String unitAbbr = getFirstNotBlank(lineItem.getQuantityUnitSymbol(), product.getUnit());
          unitAbbr = (unitAbbr == null ? "" : unitAbbr);
          xb2.addEnc(unitAbbr);
        });
        xb1.addTextElem("<td>", formatAmount24(lineItem.getPrice()), "class", "price");
        xb1.addElem("<td>", (xb2, c2) -> {
          // Allowance and charge cells hide per invoice: the column shows when any item has one,
          // and items without one leave their cell empty.
          c2.setAttrib("class", "allowance " + (invoice.hasItemAllowances() ? "" : "hidden"));
          if (lineItem.hasAllowances()) {
            String text = formatAmount22(lineItem.getAllowancesTotal());
            xb2.addTextElem("<div>", text, "class", "allowance-rate");
          }
        });
        xb1.addElem("<td>", (xb2, c2) -> {
          c2.setAttrib("class", "charge " + (invoice.hasItemCharges() ? "" : "hidden"));
          if (lineItem.hasCharges()) {
            String text = formatAmount22(lineItem.getChargesTotal());
            xb2.addTextElem("<div>", text, "class", "charge-rate");
          }
        });
        xb1.addElem("<td>", (xb2, c2) -> {
          c2.setAttrib("class", "tax " + (isTaxDataHidden() ? "hidden" : ""));
          xb2.addElem("<div>", (xb3, c3) -> {
            c3.setAttrib("class", "tax-values");
            // Categories that need no rate get an empty rate span, so the column keeps its
            // structure; a needed but missing rate is shown as zero.
            if (TaxCategoryCodes.needsTaxRate(product.getTaxCode())) {
              xb3.addTextElem("<span>", formatPercent(product.getTaxRate(BigDec.ZERO)), "class", "tax-rate");
            } else {
              // No rate is shown for categories without a tax rate
              xb3.addTextElem("<span>", "", "class", "tax-rate");
            }
            // The tax code defaults to "S", which taxCodeText turns into an empty span; the
            // category class hides all codes when the tax category display mode is hidden.
            xb3.addTextElem("<span>", taxCodeText(product.getTaxCode("S")), "class", "tax-code " + getTaxCategoryCodeClass());
          });
        });
        // The total cell gets the fixed class whenever the invoice has allowances or charges,
        // matching total_col_class in setPlaceholders.
        xb1.addTextElem("<td>", formatAmount24(lineItem.getNetAmount()), "class", "total " + (invoice.hasAllowancesOrCharges() ? "fixed" : ""));
      });
  
      itemNumber++;
    }

    return xb0.toString();
  }

  /**
   * One labelled line of a detail block. label may be null for no label element; value is text
   * unless markup is set, in which case it is inserted as ready-made markup; cls and id are joined
   * into the div's class attribute.
   */
  private static class LineInfo {
    public String label;
    public String value;
    public String id;
    public String cls;
    public boolean markup;

    public LineInfo(String label, String value) {
      this(label, value, null);
    }

    public LineInfo(String label, String value, String cls) {
      this(label, value, cls, null);
    }

    public LineInfo(String label, String value, String cls, String id) {
      this.label = label;
      this.value = value;
      this.cls = cls;
      this.id = id;
    }

    /**
     * Returns the same instance so the flag can be set while the entry is being added to a list.
     */
    public LineInfo asMarkup(boolean markup) {
      this.markup = markup;
      return this;
    }
    
    /**
     * Empties an entry in place; with a null class and value, makeLines skips it entirely and the
     * payment numbering pass no longer matches it.
     */
    public void clear() {
      this.cls = null;
      this.id = null;
      this.value = null;
      this.label = null;
      this.markup = false;
    }

    public boolean isClear() {
      return label == null && value == null && id == null;
    }
  }

  /**
   * Turns entries into divs in list order, one per entry with a non-blank value. An entry with a
   * blank value is skipped, except that one with no label but a class becomes an empty div, which
   * is how the payment account separators are written.
   */
  private String makeLines(ArrayList<LineInfo> list) {
    XmlBuilder xb0 = new XmlBuilder();
    for (LineInfo li : list) {
      if (isBlank(li.value)) {
        if (isBlank(li.label) && !isBlank(li.cls)) {
          // No value and no label but a class: write an empty div with that class
          xb0.addOpenElem("<div>", "class", li.cls).addCloseElem("<div>");
        }
        continue;
      }
      xb0.addElem("<div>", (xb1, c1) -> {
        // Both class and ID go into the class attribute; for the payment title this gives
        // class="title paymentTitle".
        String cls = join(" ", li.cls, li.id);
        if (!isBlank(cls)) {
          c1.setAttrib("class", cls);
        }
        // A null label writes no label element, but an empty label would still write a bare colon;
        // only a null label fully omits it.
        if (li.label != null) {
          xb1.addTextElem("<label>", li.label + ":");
          xb1.add(" ");
        }
        if (li.markup) {
          xb1.addXmlElem("<span>", li.value);
        } else {
          xb1.addTextElem("<span>", li.value);
        }
      });
    }
    return xb0.toString();
  }

  /**
   * The text is escaped, and the URL becomes the href unless it is a script or data URL.
   */
  private String makeLink(String text, String url) {
    // The link always opens in a new window and its text is written escaped.
    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<a>", (xb1, c1) -> {
      // Whitespace is removed and case is ignored before the scheme test, so "JavaScript:" or a
      // scheme with spaces inside it still gets no href; the href itself is the URL as given.
      if (!url.replaceAll("\\s", "").matches("(?i)(javascript|vbscript|data):.*")) {
        c1.setAttrib("href", url);
      }
      c1.setAttrib("target", "_blank");
      xb1.addEnc(text);
    });
    return xb0.toString();
  }

  /**
   * True when ID and tax ID are both set and equal after trimming; the ID line is then left out so
   * the number is not shown twice.
   */
  private static boolean isIdTheTaxId(TradeParty seller) {
    return isNotBlank(seller.getId())
        && isNotBlank(seller.getTaxId())
        && seller.getId().trim().equals(seller.getTaxId().trim());
  }
  
  /**
   * Builds the seller's register column. In the DIN 5008 layout the tax numbers and trade ID come
   * first, then the managing director (if not moved to the footer legal line), WEEE ID, trade name
   * and ID; otherwise the ID comes first and the legal lines are included here. Global IDs, the
   * e-address and the website follow in both layouts.
   */
  private String getSellerInfoLines(Seller seller) {
    if (seller == null) {
      return "";
    }
    ArrayList<LineInfo> list = new ArrayList<>();
    String tradeIdVal = seller.getTradeId();
    // A trade ID with a type code becomes span markup showing both; without a code it stays plain
    // text and is escaped by makeLines.
    if (isNotBlank(seller.getTradeIdTypeCode())) {
      String format = "<span class=\"value\">%s</span> <span class=\"typeCode\">(%s)</span>";
      tradeIdVal = String.format(format, esc(seller.getTradeId()), esc(seller.getTradeIdTypeCode()));
    }

    if (din5008Layout) {
      // DIN 5008: move tax codes up
      list.add(new LineInfo(getLabel("vat-id"), seller.getVatId(), "vatId"));
      list.add(new LineInfo(getLabel("tax-id"), seller.getTaxId(), "taxId"));
      list.add(new LineInfo(getLabel("trade-id"), tradeIdVal, "tradeId")
          .asMarkup(isNotBlank(seller.getTradeIdTypeCode())));
  
      // The managing director stays in this column only when no footer legal line is written, so
      // the entry appears in exactly one place.
      if (!hasFooterLegalLine(seller)) {
        list.add(new LineInfo(getManagingDirectorLabel(seller),
            seller.getManagingDirector(), "managingDirector"));
      }
      list.add(new LineInfo(getLabel("weee-id"), seller.getWeeeId(), "weeeId"));
      if (!hasTradeNameHead(seller)) {
        list.add(new LineInfo(getLabel("trade-name"), seller.getTradeName(), "tradeName"));
      }
      if (!isIdTheTaxId(seller)) {
        list.add(new LineInfo(getLabel("id"), seller.getId(), "id"));
      }
    } else {
      if (!isIdTheTaxId(seller)) {
        list.add(new LineInfo(getLabel("id"), seller.getId(), "id"));
      }
    }
  
    for (GlobalId gid : seller.getGlobalIds()) {
      if (gid.isValid()) {
        String format = "<span class=\"value\">%s</span> <span class=\"typeCode\">(%s)</span>";
        String value = String.format(format, esc(gid.getId()), esc(gid.getTypeCode()));
        list.add(new LineInfo(getLabel("global-id"), value, "globalId").asMarkup(true));
      }
    }

    if (!din5008Layout) {
      // If not DIN 5008
      list.add(new LineInfo(getLabel("vat-id"), seller.getVatId(), "vatId"));
      list.add(new LineInfo(getLabel("tax-id"), seller.getTaxId(), "taxId"));
      list.add(new LineInfo(getLabel("weee-id"), seller.getWeeeId(), "weeeId"));

      if (!hasTradeNameHead(seller)) {
        list.add(new LineInfo(getLabel("trade-name"), seller.getTradeName(), "tradeName"));
      }
      list.add(new LineInfo(getLabel("trade-id"), tradeIdVal, "tradeId")
          .asMarkup(isNotBlank(seller.getTradeIdTypeCode())));
      list.addAll(getSellerLegalLines(seller));
    }
    
    if (!isSameEmail(seller)) {
      list.add(new LineInfo(getLabel("e-address"), seller.getElectronicAddress(), "electronicAddress"));
    }

    String websiteText = seller.getWebsiteText();
    String websiteUrl = seller.getWebsiteUrl();
    // A link needs both URL and text; with only a URL the plain-text line has a blank value and is
    // dropped, and with only text it is shown unlinked.
    if (!isBlank(websiteUrl) && !isBlank(websiteText)) {
      list.add(new LineInfo(getLabel("web"), makeLink(websiteText, websiteUrl)).asMarkup(true));
    } else {
      list.add(new LineInfo(getLabel("web"), websiteText));
    }
    return makeLines(list);
  }

  /**
   * Only the four listed roles get their own label key, built as "managing-director-" plus the
   * role; any other role, including null, uses the generic label.
   */
  private String getManagingDirectorLabel(TradeParty seller) {
    String role = seller.getManagingDirectorRole();
    if (!"board".equals(role) && !"general-partner".equals(role)
        && !"partners".equals(role) && !"management".equals(role)) {
      return getLabel("managing-director");
    }
    return getLabel("managing-director-" + role);
  }

  /**
   * Collects managing director, supervisory board chair and one entry per non-blank line of the
   * footer info, splitting on LF or CRLF. Every entry carries a class, which makeFooterLegalLine
   * writes into its span.
   */
  private ArrayList<LineInfo> getSellerLegalLines(TradeParty seller) {
    ArrayList<LineInfo> list = new ArrayList<>();
    list.add(new LineInfo(getManagingDirectorLabel(seller),
        seller.getManagingDirector(), "managingDirector"));
    list.add(new LineInfo(getLabel("supervisory-board-chair"),
        seller.getSupervisoryBoardChair(), "supervisoryBoardChair"));
    String info = seller.getFooterInfo();
    if (info != null) {
      for (String line : info.split("\r?\n")) {
        line = line.trim();
        if (!line.isEmpty()) {
          // A line is split into label and value at the first ": " only when it starts at index 1
          // to 60 and both sides are non-empty after trimming; "Register court: Local court" gives
          // label and value, while "Note:x" or ": x" is kept whole as an unlabelled value.
          int idx = line.indexOf(": ");
          String label = idx > 0 && idx <= 60 ? line.substring(0, idx).trim() : "";
          String value = idx > 0 && idx <= 60 ? line.substring(idx + 2).trim() : "";
          if (label.isEmpty() || value.isEmpty()) {
            list.add(new LineInfo(null, line, "footerInfo"));
          } else {
            list.add(new LineInfo(label, value, "footerInfo"));
          }
        }
      }
    }
    return list;
  }

  /**
   * Counts legal entries with a value. A single entry that is the managing director moves to the
   * footer only when label, ": " and name exceed 40 characters; a 17-character label with a
   * 15-character name gives 34 and stays in the column. Any other non-zero count gives true.
   */
  private boolean hasFooterLegalLine(TradeParty seller) {
    int count = 0;
    LineInfo managingDirector = null;
    for (LineInfo li : getSellerLegalLines(seller)) {
      if (!isBlank(li.value)) {
        count++;
        managingDirector = "managingDirector".equals(li.cls) ? li : managingDirector;
      }
    }
    if (count == 1 && managingDirector != null) {
      // A single short managing director entry stays in the register column
      return managingDirector.label.length() + 2 + managingDirector.value.length()
          > MANAGING_DIRECTOR_COLUMN_CHARS;
    }
    return count > 0;
  }

  /**
   * Joins the non-blank legal entries with a middle-dot separator, escaping label and value here
   * because the markup is built by hand; an empty result gives "" rather than an empty footer div.
   */
  private String makeFooterLegalLine(ArrayList<LineInfo> list) {
    StringBuilder sb = new StringBuilder();
    for (LineInfo li : list) {
      if (isBlank(li.value)) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append("<span class=\"sep\"> &#183; </span>");
      }
      sb.append("<span class=\"").append(li.cls).append("\">");
      if (li.label != null) {
        sb.append("<label>").append(esc(li.label + ":")).append("</label> ");
      }
      sb.append("<span>").append(esc(li.value)).append("</span></span>");
    }
    return sb.length() == 0 ? "" : "<div class=\"footer-legal\">" + sb + "</div>";
  }

  /**
   * Estimates wrapped lines at 120 characters each, counting label plus ": " and a three-character
   * separator between entries. For a 39-character entry followed by a 90-character one, 39 + 3 +
   * 90 = 132 exceeds 120, so the second starts a new line and the result is 2.
   */
  private int countLegalLines(ArrayList<LineInfo> list) {
    int lines = 0;
    int used = 0;
    for (LineInfo li : list) {
      if (isBlank(li.value)) {
        continue;
      }
      int len = (li.label != null ? li.label.length() + 2 : 0) + li.value.length();
      int need = used == 0 ? len : used + 3 + len;
      if (used > 0 && need > LEGAL_LINE_CHARS) {
        lines++;
        used = len;
      } else {
        used = need;
      }
      // An entry longer than a line keeps adding lines; a 250-character entry alone counts as 3
      // lines.
      while (used > LEGAL_LINE_CHARS) {
        lines++;
        used -= LEGAL_LINE_CHARS;
      }
    }
    return used > 0 ? lines + 1 : lines;
  }

  /**
   * Builds the buyer detail lines: trade ID, then the ID before the tax numbers in the DIN 5008
   * layout or after them otherwise, then valid global IDs. The e-address is added here only
   * outside the DIN 5008 layout; the separate bill_to_eaddress_line placeholder carries it in both
   * layouts.
   */
  private String getBuyerInfoLines(Buyer buyer) {
    if (buyer == null) {
      return "";
    }
    ArrayList<LineInfo> list = new ArrayList<>();
    String idLabel = getLabel("id");
    if ("customerId".equals(buyer.getIdScheme())) {
      idLabel = getLabel("customer-id-abbr, customer-id, id");
    }

    String tradeIdVal = buyer.getTradeId();
    if (isNotBlank(buyer.getTradeIdTypeCode())) {
      String format = "<span class=\"value\">%s</span> <span class=\"typeCode\">(%s)</span>";
      tradeIdVal = String.format(format, esc(buyer.getTradeId()), esc(buyer.getTradeIdTypeCode()));
    }
    list.add(new LineInfo(getLabel("trade-id"), tradeIdVal, "tradeId")
        .asMarkup(isNotBlank(buyer.getTradeIdTypeCode())));
    
    if (din5008Layout) {
      list.add(new LineInfo(idLabel, buyer.getId(), "id"));
    }

    list.add(new LineInfo(getLabel("vat-id"), buyer.getVatId(), "vatId"));
    list.add(new LineInfo(getLabel("tax-id"), buyer.getTaxId(), "taxId"));
    
    if (!din5008Layout) {
      list.add(new LineInfo(idLabel, buyer.getId(), "id"));
    }
    for (GlobalId gid : buyer.getGlobalIds()) {
      if (gid.isValid()) {
        String format = "<span class=\"value\">%s</span> <span class=\"typeCode\">(%s)</span>";
        String value = String.format(format, esc(gid.getId()), esc(gid.getTypeCode()));
        list.add(new LineInfo(getLabel("global-id"), value, "globalId").asMarkup(true));
      }
    }
    if (!din5008Layout && !isSameEmail(buyer)) {
      list.add(new LineInfo(getLabel("e-address"), buyer.getElectronicAddress(), "electronicAddress"));
    }
    return makeLines(list);
  }

  /**
   * Returns "" when every contact field is blank, so no lone title is shown. The title entry has
   * the label text as its value and no label, so it renders as plain text with class "title".
   */
  private String makeContactInfoLines(Contact contact) {
    if (contact == null) {
      return "";
    }
    if (allBlank(contact.getName(), contact.getEmail(), contact.getPhone(), contact.getFax())) {
      return "";
    }
    ArrayList<LineInfo> list = new ArrayList<>();
    list.add(new LineInfo(null, getLabel("contact"), "title"));
    list.add(new LineInfo(getLabel("name"), contact.getName(), "name"));
    list.add(new LineInfo(getLabel("email"), contact.getEmail(), "email"));
    list.add(new LineInfo(getLabel("phone"), contact.getPhone(), "phone"));
    list.add(new LineInfo(getLabel("fax"), contact.getFax(), "fax"));
    return makeLines(list);
  }

  /**
   * Same fields as the seller contact block, but without labels in the title and with the values
   * joined into one comma-separated run.
   */
  private String makeContactInfoLines2(Contact contact) {
    if (contact == null) {
      return "";
    }
    if (allBlank(contact.getName(), contact.getEmail(), contact.getPhone(), contact.getFax())) {
      return "";
    }
    ArrayList<LineInfo> list = new ArrayList<>();
    list.add(new LineInfo(getLabel("name"), contact.getName(), "name"));
    list.add(new LineInfo(getLabel("email"), contact.getEmail(), "email"));
    list.add(new LineInfo(getLabel("phone"), contact.getPhone(), "phone"));
    list.add(new LineInfo(getLabel("fax"), contact.getFax(), "fax"));

    // Separate the non-blank fields with commas
    LineInfo prev = null;
    // Appends ", " to the previous non-blank value, so with name, e-mail and fax set and no phone
    // the values read "name, ", "e-mail, " and "fax"; blank fields are skipped so no comma stands
    // before a missing value.
    for (LineInfo li : list) {
      if (isBlank(li.value)) {
        continue;
      }
      if (prev != null) {
        prev.value += ", ";
      }
      prev = li;
    }

    XmlBuilder xb0 = new XmlBuilder();
    xb0.addTextElem("<div>", getLabel("contact"), "class", "title");
    xb0.addElem("<div>", (xb1, c1) -> {
      c1.setAttrib("class", "values");
      xb1.add(makeLines(list));
    });
    return xb0.toString();
  }

  /**
   * Builds the invoice detail lines in a fixed order: number, dates, billing period (only when
   * both ends exist), due date and references, then the first tender and object reference, all
   * invoice references, despatch and receiving advice, and buyer accounting accounts; blank values
   * drop out in makeLines.
   */
  private String makeInvoiceInfoLines() {
    ArrayList<LineInfo> list = new ArrayList<>();
    list.add(new LineInfo(getLabel("invoice-number"), invoice.getNumber()));
    list.add(new LineInfo(getLabel("invoice-date"), formatDate(invoice.getIssueDate())));
    list.add(new LineInfo(getLabel("supply-date"), formatDate(invoice.getDeliveryDate())));
    
    Date billingPeriodStart = invoice.getBillingPeriodStartDate();
    Date billingPeriodEnd = invoice.getBillingPeriodEndDate();
    if (billingPeriodStart != null && billingPeriodEnd != null) {
      String val = formatDate(billingPeriodStart) + " - " + formatDate(billingPeriodEnd);
      list.add(new LineInfo(getLabel("billing-period"), val));
    }
    
    String buyerReference = invoice.getBuyerReference();
    // A disabled buyer reference is blanked so its line is dropped.
    if (invoice.isBuyerReferenceDisabled()) {
      buyerReference = "";
    }
    
    // Placeholders in the payment reference are replaced before it is read for the payment
    // reference line below.
    invoice.replacePaymentReferencePlaceholders();

    list.add(new LineInfo(getLabel("due-date"), formatDate(invoice.getDueDate()), "dueDate"));
    list.add(new LineInfo(getLabel("buyer-reference"), buyerReference, "buyerReference"));
    list.add(new LineInfo(getLabel("project-reference"), invoice.getProjectReference(), "projectReference"));
    list.add(new LineInfo(getLabel("contract-reference"), invoice.getContractReference(), "contractReference"));
    list.add(new LineInfo(getLabel("buyer-order-reference"), invoice.getBuyerOrderReference(), "buyerOrderReference"));
    list.add(new LineInfo(getLabel("seller-order-reference"), invoice.getSellerOrderReference(), "sellerOrderReference"));

    // In the DIN 5008 layout the payment reference is shown as the first note instead, see
    // getNotes.
    if (!din5008Layout) {
      list.add(new LineInfo(getLabel("payment-reference"), invoice.getPayment().getReference(), "paymentReference"));
    }

    // Only the first tender and object reference are shown
    DocumentReference[] tenderReferences = invoice.getTenderReferences();
    if (tenderReferences.length > 0) {
      DocumentReference ref = tenderReferences[0];
      list.add(new LineInfo(getLabel("tender-lot"), ref.getId(), "tenderReference"));
    }
    DocumentReference[] objectReferences = invoice.getObjectReferences();
    if (objectReferences.length > 0) {
      DocumentReference ref = objectReferences[0];
      list.add(new LineInfo(getLabel("object-reference"), ref.getId(), "objectReference"));
    }
    // Each invoice reference with a non-blank ID gets its own line, with the issue date in
    // parentheses when known.
    if (invoice.hasInvoiceReferences()) {
      for (DocumentReference iref : invoice.getInvoiceReferences()) {
        if (isNotBlank(iref.getId())) {
          String value =  iref.getId();
          if (iref.getIssueDate() != null) {
            value += " (" + formatDate(iref.getIssueDate()) + ")";
          }
          list.add(new LineInfo(getLabel("invoice-reference"), value, "invoiceReference"));
        }
      }
    }
    if (invoice.getDespatchAdviceReference() != null) {
      DocumentReference docRef = invoice.getDespatchAdviceReference();
      if (isNotBlank(docRef.getId())) {
        String value =  docRef.getId();
        if (docRef.getIssueDate() != null) {
          value += " (" + formatDate(docRef.getIssueDate()) + ")";
        }
        list.add(new LineInfo(getLabel("despatch-advice"), value, "despatchAdviceReference"));
      }
    }
    if (invoice.getReceivingAdviceReference() != null) {
      DocumentReference docRef = invoice.getReceivingAdviceReference();
      if (isNotBlank(docRef.getId())) {
        String value =  docRef.getId();
        if (docRef.getIssueDate() != null) {
          value += " (" + formatDate(docRef.getIssueDate()) + ")";
        }
        list.add(new LineInfo(getLabel("receiving-advice"), value, "receivingAdviceReference"));
      }
    }
    if (invoice.hasBuyerAccountingAccounts()) {
      for (AccountingAccount bacc : invoice.getBuyerAccountingAccounts()) {
        if (isNotBlank(bacc.getId())) {
          String value =  bacc.getId();
          if (isNotBlank(bacc.getTypeCode())) {
            value += " (" + bacc.getTypeCode() + ")";
          }
          list.add(new LineInfo(getLabel("accounting-account"), value, "buyerAccountingAccount"));
        }
      }
    }
    
    return makeLines(list);
  }

  /**
   * Escapes first, so the inserted br and div tags are the only markup. Runs of four breaks are
   * replaced before three and two, so five newlines become one four-break block plus a single br;
   * reversing the order would split longer runs into smaller blocks.
   */
  private String textToHtml(String text) {
    if (text == null || text.isBlank()) {
      return "";
    }
    text = XmlTools.encodeSpecialChars(text);
    text = text.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>");
    text = text.replaceAll("<br><br><br><br>", "<div class=\"line-break-4\"></div>");
    text = text.replaceAll("<br><br><br>", "<div class=\"line-break-3\"></div>");
    text = text.replaceAll("<br><br>", "<div class=\"line-break-2\"></div>");
    return text.trim();
  }

  /**
   * Notes are listed in this order: the payment reference (DIN 5008 only), payment terms, the
   * seller's legal info, then the invoice's own notes that are non-null, non-blank and not
   * generated. With no notes at all the section is left out.
   */
  private String getNotes() {
    ArrayList<Note> notes = new ArrayList<>();
    Payment payment = invoice.getPayment();

    if (din5008Layout && isNotBlank(payment.getReference())) {
      Note note = new Note();
      note.setContent(getLabel("payment-reference-transfer, payment-reference") + ": " + payment.getReference());
      notes.add(note);
    }
    
    String paymentTerms = payment.getTerms();
    if (isNotBlank(paymentTerms)) {
      Note note = new Note();
      note.setContent(paymentTerms);
      note.setSubjectCode("AAB"); // Payment terms
      notes.add(note);
    }
    
    Seller seller = invoice.getSeller();
    String legalInfo = seller.getLegalInfo();
    if (isNotBlank(legalInfo)) {
      Note note = new Note();
      note.setContent(legalInfo);
      note.setSubjectCode("ZZZ"); // Mutually defined note
      notes.add(note);
    }
  
    for (Note note : invoice.getNotes()) {
      if (note != null && isNotBlank(note.getContent()) && !note.isGenerated()) {
        notes.add(note);
      }
    }
  
    if (notes.size() == 0) {
      return "";
    }

    String subjectCodeDisplayMode = outputOptions.getNotesSubjectCodeDisplayMode();
    // Subject codes are hidden only for the exact mode "hidden"; "hide" still shows them.
    boolean showSubjectCodes = !"hidden".equals(subjectCodeDisplayMode);

    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<div>", (xb1, c1) -> {
      c1.setAttrib("id", "notes");
      xb1.addTextElem("<div>", getLabel("notes-title"), "class", "title");
      xb1.addElem("<div>", (xb2, c2) -> {
        c2.setAttrib("class", "noteItems");
        for (Note noteEntry : notes) {
          xb2.addElem("<div>", (xb3, c3) -> {
            c3.setAttrib("class", "noteItem");
      
            if (isNotBlank(noteEntry.getSubject())) {
              xb3.addTextElem("<div>", noteEntry.getSubject(), "class", "subject");
            }
            if (showSubjectCodes && isNotBlank(noteEntry.getSubjectCode())) {
              xb3.addTextElem("<div>", noteEntry.getSubjectCode(), "class", "subjectCode");
            }
            xb3.addXmlElem("<div>", textToHtml(noteEntry.getContent()), "class", "content");
          });
        }
      });
    });
    
    return xb0.toString();
  }

  /**
   * One block per attachment with its ID or file name and description; no attachments or a null
   * array gives "".
   */
  private String makeAttachments() {
    DocumentReference[] attachments = invoice.getAttachments();
    if (attachments == null || attachments.length == 0) {
      return "";
    }
    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<div>", (xb1, c1) -> {
      c1.setAttrib("id", "attachments");
      xb1.addTextElem("<div>", getLabel("attachments"), "class", "title");
      
      for (DocumentReference attachment : attachments) {
        xb1.addElem("<div>", (xb2, c2) -> {
          c2.setAttrib("class", "attachment");
          xb2.addTextElem("<div>", attachment.getIdOrFilename(), "class", "name");
          xb2.addTextElem("<div>", attachment.getDescription(), "class", "description");
        });
      }
    });
    return xb0.toString();
  }

  /**
   * Returns "" when the invoice has no document-level allowances or charges; otherwise amounts are
   * calculated first so the net amounts in the rows are current.
   */
  private String makeAllowancesAndCharges() {
    if (!invoice.hasAllowancesOrCharges()) {
      return "";
    }
    invoice.calculateAmounts();
    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<div>", (xb1, c1) -> {
      c1.setAttrib("id", "allowances-charges");
      xb1.addElem("<table>", (xb2, c2) -> {
        for (Allowance allowance : invoice.getAllowances()) {
          xb2.addElem("<tr>", (xb3, c3) -> {
            // Reason code and reason are joined with " - " by StringHelper, as in the item texts.
            String reason = StringHelper.join(" - ", new String[] {
                allowance.getReasonCode(), allowance.getReason()
            });
            xb3.addTextElem("<td>", getLabel("allowance"), "class", "type");
            xb3.addTextElem("<td>", reason, "class", "reason");
            xb3.addElem("<td>", (xb4, c4) -> {
              c4.setAttrib("class", "tax " + (isTaxDataHidden() ? "hidden" : ""));
              xb4.addElem("<div>", (xb5, c5) -> {
                c5.setAttrib("class", "tax-values");
                if (TaxCategoryCodes.needsTaxRate(allowance.getTaxCode())) {
                  xb5.addTextElem("<span>", formatPercent(allowance.getTaxRate()), "class", "tax-rate");
                } else {
                  // No rate is shown for categories without a tax rate
                  xb5.addTextElem("<span>", "", "class", "tax-rate");
                }
                xb5.addTextElem("<span>", taxCodeText(allowance.getTaxCode("S")), "class", "tax-code " + getTaxCategoryCodeClass());
              });
            });
            xb3.addTextElem("<td>", formatAmount24(allowance.getNetAmount()), "class", "amount");
          });
        }
        for (Charge charge : invoice.getCharges()) {
          xb2.addElem("<tr>", (xb3, c3) -> {
            String reason = StringHelper.join(" - ", new String[] {
                charge.getReasonCode(), charge.getReason()
            });
            xb3.addTextElem("<td>", getLabel("charge"), "class", "type");
            xb3.addTextElem("<td>", reason, "class", "reason");
            xb3.addElem("<td>", (xb4, c4) -> {
              c4.setAttrib("class", "tax " + (isTaxDataHidden() ? "hidden" : ""));
              xb4.addElem("<div>", (xb5, c5) -> {
                c5.setAttrib("class", "tax-values");
                if (TaxCategoryCodes.needsTaxRate(charge.getTaxCode())) {
                  xb5.addTextElem("<span>", formatPercent(charge.getTaxRate()), "class", "tax-rate");
                } else {
                  // No rate is shown for categories without a tax rate
                  xb5.addTextElem("<span>", "", "class", "tax-rate");
                }
                xb5.addTextElem("<span>", taxCodeText(charge.getTaxCode("S")), "class", "tax-code " + getTaxCategoryCodeClass());
              });
            });
            xb3.addTextElem("<td>", formatAmount24(charge.getNetAmount()), "class", "amount");
          });
        }
      });
    });
    return xb0.toString();
  }

  /**
   * Builds the delivery block from recipient name, location ID, valid global location IDs and an
   * address with content. Each written line sets the outer builder's value flag, so details whose
   * fields are all empty produce "" instead of a title with an empty body.
   */
  private String getDeliveryDetails() {
    DeliveryDetails deliveryDetails = invoice.getDeliveryDetails();
    if (deliveryDetails == null) {
      return "";
    }

    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<div>", (xb1, c1) -> {
      c1.setAttrib("id", "deliveryDetails");
      xb1.addTextElem("<div>", getLabel("delivery-details"), "class", "title");
      xb1.addElem("<div>", (xb2, c2) -> {
        c2.setAttrib("class", "details");
        if (isNotBlank(deliveryDetails.getRecipientName())) {
          xb0.setHasValue(true);
          xb2.addElem("<div>", (xb3, c3) -> {
            c3.setAttrib("class", "recipientName");
            xb3.addTextElem("<span>", getLabel("name", ": "), "class", "label");
            xb3.addTextElem("<span>", deliveryDetails.getRecipientName(), "class", "value");
          });
        }
        if (isNotBlank(deliveryDetails.getLocationId())) {
          xb0.setHasValue(true);
          xb2.addElem("<div>", (xb3, c3) -> {
            c3.setAttrib("class", "locationId");
            xb3.addTextElem("<span>", getLabel("location-id", ": "), "class", "label");
            xb3.addTextElem("<span>", deliveryDetails.getLocationId(), "class", "value");
          });
        }
        for (GlobalId gid : deliveryDetails.getLocationGlobalIds()) {
          if (gid != null && gid.isValid()) {
            xb0.setHasValue(true);
            xb2.addElem("<div>", (xb3, c3) -> {
              c3.setAttrib("class", "locationGlobalId");
              xb3.addTextElem("<span>", getLabel("location-global-id", ": "), "class", "label");
              String val = gid.getId();
              if (isNotBlank(gid.getTypeCode())) {
                val += " (" + gid.getTypeCode() + ")";
              }
              xb3.addTextElem("<span>", val, "class", "value");
            });
          }
        }
        if (deliveryDetails.getAddress() != null && deliveryDetails.getAddress().hasValue()) {
          Address addr = deliveryDetails.getAddress();
          xb0.setHasValue(true);
          xb2.addElem("<div>", (xb3, c3) -> {
            c3.setAttrib("class", "address");
            xb3.addTextElem("<span>", getLabel("address", ": "), "class", "label");
            xb3.addTextElem("<span>", getFullAddr(addr), "class", "value");
          });
        }
      });
    });
    return xb0.hasValue() ? xb0.toString() : "";
  }

  /**
   * Collects exemption reasons for each tax category with a null or zero rate. The invoice-level
   * reason is the default; a non-blank reason in the tax breakdown for that category replaces it,
   * and the reason code comes only from the breakdown. Categories with neither reason nor code are
   * left out.
   */
  private String getTaxExemptionReasons() {
    TaxBreakdown tbd = invoice.getTaxBreakdown();
    Map<TaxCodeRate, TaxItem> exemptionReasons = new HashMap<>();
    for (TaxCodeRate taxCodeRate : invoice.collectTaxCodeRates()) {
      if (taxCodeRate.getRate() == null || taxCodeRate.getRate().isZero()) {
        String exemptionReason = invoice.getTaxExemptionReason();
        String exemptionReasonCode = null;
        if (tbd != null) {
          // Look into the tax breakdown if an exemption reason is specified for this category
          TaxItem tbdTaxItem = tbd.get(taxCodeRate);
          if (tbdTaxItem != null && !isBlank(tbdTaxItem.getExemptionReason())) {
            exemptionReason = tbdTaxItem.getExemptionReason();
          }
          if (tbdTaxItem != null) {
            exemptionReasonCode = tbdTaxItem.getExemptionReasonCode();
          }
        }
        if (!isBlank(exemptionReason) || !isBlank(exemptionReasonCode)) {
          TaxItem taxItem = new TaxItem(taxCodeRate);
          taxItem.setExemptionReason(exemptionReason);
          taxItem.setExemptionReasonCode(exemptionReasonCode);
          exemptionReasons.put(taxCodeRate, taxItem);
        }
      }
    }
    if (exemptionReasons.size() == 0) {
      return "";
    }
    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<div>", (xb1, c1) -> {
      c1.setAttrib("id", "taxExemptionReasons");
      xb1.addTextElem("<div>", getLabel("tax-exemption-reasons"), "class", "title");
      // Entries come from a HashMap, so their order follows the map's iteration, not the order of
      // collectTaxCodeRates.
      for (TaxCodeRate rateKey : exemptionReasons.keySet()) {
        TaxItem exemptionItem = exemptionReasons.get(rateKey);
        String name = getLabel("category") + " " + format2(rateKey);
        xb1.addElem("<div>", (xb2, c2) -> {
          c2.setAttrib("class", "taxExemptionItem");
          xb2.addTextElem("<div>", name, "class", "name");
          if (isNotBlank(exemptionItem.getExemptionReasonCode())) {
            xb2.addTextElem("<div>", exemptionItem.getExemptionReasonCode(), "class", "code");
          }
          xb2.addTextElem("<div>", exemptionItem.getExemptionReason(), "class", "description");
        });
      }
    });
    return xb0.toString();
  }

  /**
   * Null values are stored as "", since Properties does not accept null values.
   */
  private void setPlaceholder(String key, String val) {
    placeholders.setProperty(key, val == null ? "" : val);
  }

  /**
   * The rate with the category code in parentheses, added only when the code is not "S" and
   * category codes are not hidden; "S" gives just the formatted rate.
   */
  private String format(TaxCodeRate taxCodeRate) {
    String val = formatPercent(taxCodeRate.getRate());
    String taxCode = taxCodeRate.getCode();
    if (!isBlank(taxCodeText(taxCode)) && !"hidden".equals(getTaxCategoryCodeClass())) {
      val += " (" + taxCode + ")";
    }
    return val;
  }

  /**
   * Category code and formatted rate joined by a hyphen, always showing the code; used for the
   * exemption reason headings.
   */
  private String format2(TaxCodeRate taxCodeRate) {
    String percent = formatPercent(taxCodeRate.getRate());
    String taxCode = taxCodeRate.getCode();
    return taxCode + "-" + percent;
  }

  /**
   * Builds one row per tax item with a non-zero rate. Zero and null rates are skipped here, since
   * they are covered by the exemption reasons.
   */
  private String makeTaxLinesHtml() {
    invoice.calculateAmounts();
    TaxItem[] taxItems = invoice.getTaxBreakdown().getTaxItems();
    BigDec net = invoice.getTotals() == null ? null : invoice.getTotals().getNetAmount();
    // Add the net basis amount to each tax line if there are several tax lines or the
    // basis of the single tax line differs from the net total
    boolean withBasis = taxItems.length > 1
        || (taxItems.length == 1 && taxItems[0].getNetAmount() != null
        && (net == null || taxItems[0].getNetAmount().roundAmount()
        .compareTo(net.roundAmount()) != 0));
    XmlBuilder xb0 = new XmlBuilder();
    for (TaxItem taxItem : taxItems) {
      if (taxItem.getTaxRate() == null || taxItem.getTaxRate().isZero()) {
        continue;
      }
      String rate = format(taxItem.getTaxCodeRate());
      final String lineVal = withBasis && taxItem.getNetAmount() != null
          ? getLabel("tax-on-amount")
              .replace("{RATE}", rate)
              .replace("{AMOUNT}", formatAmount22(taxItem.getNetAmount())) : rate;
      xb0.addElem("<tr>", xb1 -> {
        xb1.addTextElem("<th>", getLabel("tax") + " " + lineVal + ":");
        xb1.addTextElem("<td>", formatAmount22(taxItem.getTaxAmount()));
      });
    }
    return xb0.toString();
  }
  
  /**
   * Summary rows for the totals table: the summed net of all advance payments, then one row per
   * non-zero tax rate with its summed tax amount.
   */
  private String makeAdvancePaymentLinesHtml() {
    if (!invoice.hasAdvancePayments()) {
      return "";
    }
    invoice.calculateAmounts();
    List<TaxItem> sums = AdvancePayments.sumTaxes(invoice.getAdvancePayments());

    BigDec net = BigDec.V0;
    for (TaxItem sum : sums) {
      net = net.add(sum.getNetAmount());
    }
    String netText = formatAmount22(net.roundAmount());

    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<tr>", (xb1, c1) -> {
      c1.setAttrib("class", "advance-payment");
      xb1.addTextElem("<th>", getLabel("advance-payments") + " (" + getLabel("net") + "):");
      xb1.addTextElem("<td>", netText);
    });

    for (TaxItem sum : sums) {
      if (sum.getTaxRate() == null || sum.getTaxRate().isZero()) {
        continue;
      }
      xb0.addElem("<tr>", (xb1, c1) -> {
        c1.setAttrib("class", "advance-payment");
        xb1.addTextElem("<th>",
            getLabel("advance-payments") + " (" + getLabel("tax") + " "
            + formatPercent(sum.getTaxRate()) + "):");
        xb1.addTextElem("<td>", formatAmount22(sum.getTaxAmount()));
      });
    }

    return xb0.toString();
  }
  
  /**
   * Builds the advance payment table. The payment date column is added only when any payment has a
   * received date, and the tax column only when tax data is shown.
   */
  private String makeAdvancePayments() {
    AdvancePayment[] payments = invoice.getAdvancePayments();
    if (payments.length == 0) {
      return "";
    }

    invoice.calculateAmounts();
    boolean withTax = !isTaxDataHidden();
    boolean withReceivedDate = false;
    for (AdvancePayment payment : payments) {
      withReceivedDate |= payment.getReceivedDate() != null;
    }
    boolean withPaymentDate = withReceivedDate;

    XmlBuilder xb0 = new XmlBuilder();
    xb0.addElem("<div>", (xb1, c1) -> {
      c1.setAttrib("id", "advancePayments");
      xb1.addTextElem("<div>", getLabel("advance-payments-title"), "class", "title");

      xb1.addElem("<table>", (xb2, c2) -> {
        xb2.addElem("<tr>", xb3 -> {
          xb3.addTextElem("<th>", getLabel("invoice-number"), "class", "invoice");
          xb3.addTextElem("<th>", getLabel("invoice-date"), "class", "date");
          if (withPaymentDate) {
            xb3.addTextElem("<th>", getLabel("payment-date"), "class", "date");
          }
          xb3.addTextElem("<th>", getLabel("net"), "class", "amount");
          if (withTax) {
            xb3.addTextElem("<th>", getLabel("tax"), "class", "amount");
          }
          xb3.addTextElem("<th>", getLabel("gross"), "class", "amount");
        });

        for (AdvancePayment advancePayment : payments) {
          TaxItem[] taxes = advancePayment.getTaxes();
          // Each payment takes one row per tax item and at least one; only its first row carries
          // invoice number and dates. Without tax items the single row shows the paid amount as
          // gross with empty net and tax.
          int rows = Math.max(1, taxes.length);
          for (int i = 0; i < rows; i++) {
            final TaxItem tax = i < taxes.length ? taxes[i] : null;
            final boolean first = i == 0;
            xb2.addElem("<tr>", xb3 -> {
              xb3.addTextElem("<td>", first ? advancePayment.getInvoiceId() : "", "class", "invoice");
              xb3.addTextElem("<td>", first ? formatDate(advancePayment.getInvoiceIssueDate()) : "", "class", "date");
              if (withPaymentDate) {
                xb3.addTextElem("<td>", first ? formatDate(advancePayment.getReceivedDate()) : "", "class", "date");
              }
              xb3.addTextElem("<td>", tax == null ? "" : formatAmount22(tax.getNetAmount()), "class", "amount");
              if (withTax) {
                String taxText = tax == null ? ""
                    : formatAmount22(tax.getTaxAmount()) + " ("
                        + formatPercent(tax.getTaxRate() == null ? BigDec.ZERO : tax.getTaxRate()) + ")";
                xb3.addTextElem("<td>", taxText, "class", "amount");
              }
              BigDec gross = tax == null ? advancePayment.getPaidAmount() : tax.getGrossAmount();
              xb3.addTextElem("<td>", formatAmount22(gross), "class", "amount");
            });
          }
        }

        // The sum row appears only for more than one payment; net and tax are summed per rate,
        // then rounded, and the gross sum is the total paid.
        if (payments.length > 1) {
          // Add a sum line for multiple advance payments
          List<TaxItem> sums = AdvancePayments.sumTaxes(payments);
          BigDec net = BigDec.V0;
          BigDec tax = BigDec.V0;
          for (TaxItem sum : sums) {
            net = net.add(sum.getNetAmount());
            tax = tax.add(sum.getTaxAmount());
          }
          BigDec netSum = net.roundAmount();
          BigDec taxSum = tax.roundAmount();
          xb2.addElem("<tr>", (xb3, c3) -> {
            c3.setAttrib("class", "sum");
            xb3.addTextElem("<td>", getLabel("sum"), "class", "invoice");
            xb3.addTextElem("<td>", "", "class", "date");
            if (withPaymentDate) {
              xb3.addTextElem("<td>", "", "class", "date");
            }
            xb3.addTextElem("<td>", formatAmount22(netSum), "class", "amount");
            if (withTax) {
              xb3.addTextElem("<td>", formatAmount22(taxSum), "class", "amount");
            }
            xb3.addTextElem("<td>", formatAmount22(AdvancePayments.sumPaid(payments)), "class", "amount");
          });
        }
      });
    });
    return xb0.toString();
  }

  /**
   * Builds the EPC payment QR code as a data URL from the chosen account, the currency, the due
   * amount and the payment reference. Amounts are calculated and reference placeholders replaced
   * first, since both feed the code. Any exception, like no suitable account, gives "", which
   * hides the code.
   */
  private String makePaymentQrCodeDataUrl() {
    Payment payment = invoice.getPayment();
    if (payment == null) {
      return "";
    }
    PaymentMethod paymentMethod = selectQrCodePaymentMethod(payment.getPaymentMethods());
    if (paymentMethod == null) {
      return "";
    }
    
    invoice.calculateAmounts();
    invoice.replacePaymentReferencePlaceholders();
    try {
      EpcStringBuilder epcStringBuilder = new EpcStringBuilder();
      epcStringBuilder.setRecipient(paymentMethod.getAccountName());
      epcStringBuilder.setIban(paymentMethod.getIbanNoSpaces());
      epcStringBuilder.setBic(paymentMethod.getBic());
      epcStringBuilder.setCurrency(invoice.getCurrencyCode());
      epcStringBuilder.setPaymentAmount(invoice.getTotals().getDueAmount().getValue());
      epcStringBuilder.setPurposeText(payment.getReference());
      
      String epcText = epcStringBuilder.build();
      EpcQrCodeBuilder qrCodeBuilder = new EpcQrCodeBuilder();
      BufferedImage bim = qrCodeBuilder.buildImage(epcText, 10, 1);
      return EpcQrCodeBuilder.toDataUrl(bim);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Select the payment method that hosts the payment QR code.
   * Prefer the methods flagged as QR code accounts, fall back to the first credit transfer
   * with IBAN and account name.
   *
   * @param paymentMethods the payment methods
   * @return the selected payment method or null if no credit transfer with IBAN and
   *     account name is specified
   */
  private PaymentMethod selectQrCodePaymentMethod(PaymentMethod[] paymentMethods) {
    // The first candidate flagged as QR code wins at once; otherwise the first candidate in array
    // order is returned, and null when none qualifies.
    PaymentMethod fallback = null;
    for (PaymentMethod pm : paymentMethods) {
      if (isQrCodeCandidate(pm)) {
        if (pm.isQrCode()) {
          return pm;
        }
        if (fallback == null) {
          fallback = pm;
        }
      }
    }
    return fallback;
  }
  
  /**
   * Only payment methods of type code "58" with both an IBAN without spaces and an account name
   * can carry the code.
   */
  private boolean isQrCodeCandidate(PaymentMethod pm) {
    return 
        "58".equals(pm.getTypeCode())
        && isNotBlank(pm.getIbanNoSpaces())
        && isNotBlank(pm.getAccountName());
  }
  
  /**
   * Lists bank, account holder, IBAN or BAN and BIC for each method of type "58", "30" or "42",
   * with a separator entry between accounts. Other methods are ignored, and "" is returned when
   * none match.
   */
  private String makePaymentInfoLines() {
    Payment payment = invoice.getPayment();
    if (payment == null) {
      return "";
    }
    PaymentMethod[] paymentMethods = payment.getPaymentMethods();
    if (paymentMethods.length == 0) {
      return "";
    }
    ArrayList<LineInfo> list = new ArrayList<>();
    list.add(new LineInfo(null, getLabel("payment-details"), "title", "paymentTitle"));
    
    boolean accountNameDiffer = false;
    String lastAccountName = null;
    int numAccounts = 0;
    for (PaymentMethod pm : paymentMethods) {
      String typeCode = pm.getTypeCode();
      if ("58".equals(typeCode) || "30".equals(typeCode) || "42".equals(typeCode)) {
        if (numAccounts > 0) {
          list.add(new LineInfo("", "", "sep"));
        }
        list.add(new LineInfo(getLabel("bank"), pm.getBankName(), "bank"));
        
        String accountName = pm.getAccountName();

        // Comparison is trimmed and case-insensitive; only the shown holder is blanked, while the
        // comparison of names below still uses the method's own account name.
        if (din5008Layout && !isBlank(accountName) && invoice.getSeller() != null) {
          // Don't show the account holder if it equals the seller name
          String sellerName = invoice.getSeller().getNameFormat("plain");
          if (sellerName != null && accountName.trim().equalsIgnoreCase(sellerName.trim())) {
            accountName = null;
          }
        }

        list.add(new LineInfo(getLabel("account-holder"), accountName, "accountName"));
        if (isBlank(pm.getIban())) {
          // No IBAN given: show the BAN
          list.add(new LineInfo(getLabel("ban"), pm.getBan(), "ban"));
        } else {
          list.add(new LineInfo(getLabel("iban"), pm.getIban(), "iban"));
        }
        list.add(new LineInfo(getLabel("bic"), pm.getBic(), "bic"));
  
        // The flag turns true at the first account name that differs from the previous one and
        // then stays true.
        if (!accountNameDiffer && lastAccountName != null) {
          accountNameDiffer = !lastAccountName.equals(pm.getAccountName());
        }
        lastAccountName = pm.getAccountName();
  
        numAccounts++;
      }
    }
    
    if (numAccounts == 0) {
      return "";
    }

    if (numAccounts > 1) {
      if (!accountNameDiffer) {
        // If all accounts have the same name: Show it only in the first entry
        for (int i = 3; i < list.size(); i++) {
          LineInfo li = list.get(i);
          if ("accountName".equals(li.cls)) {
            li.clear();
          }
        }
      }
      // The number rises at each separator, so the second account's lines read, for example, "IBAN
      // 2"; holder labels are numbered only when names differ, and cleared entries are not
      // matched.
      int num = 1;
      for (int i = 1; i < list.size(); i++) {
        LineInfo li = list.get(i);
        if ("accountName".equals(li.cls) && accountNameDiffer) {
          // If the account names differ append the account number to the label
          li.label = li.label + " " + num;
        } else if ("bank".equals(li.cls)) {
          li.label = li.label + " " + num;
        } else if ("iban".equals(li.cls)) {
          li.label = li.label + " " + num;
        } else if ("ban".equals(li.cls)) {
          li.label = li.label + " " + num;
        } else if ("bic".equals(li.cls)) {
          li.label = li.label + " " + num;
        } else if ("sep".equals(li.cls)) {
          num++;
        }
      }
    }
    
    return makeLines(list);
  }
  
  /**
   * The Base64 part starts after the first comma; without a comma the whole URL is decoded and the
   * decoder throws. ImageIO.read returns null when no reader fits the bytes.
   */
  private BufferedImage readLogo(String dataUri) throws IOException {
    if (!dataUri.startsWith("data:image/")) {
      throw new IllegalArgumentException("Invalid Data URL format");
    }
    int base64StartIndex = dataUri.indexOf(",") + 1;
    String base64Data = dataUri.substring(base64StartIndex);

    byte[] imageBytes = Base64.getDecoder().decode(base64Data);

    try (ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes)) {
      return ImageIO.read(bais);
    }
  }

  /**
   * Width divided by height, for example 4.0 for a 600×150 image; any failure, including a null
   * image, gives 0.0 and so never selects the column layout.
   */
  private double getLogoAspectRatio(String dataUrl) {
    try {
      BufferedImage img = readLogo(dataUrl);
      return (double)img.getWidth() / img.getHeight();
    } catch (Exception e) {
      return 0.0;
    }
  }

  private String getQuantityUnitColClass() {
    String mode = outputOptions.getQuantityUnitDisplayMode();
    // The unit column shows only for the modes that put the unit in its own column; any other
    // mode, including null, hides it.
    return isOneOf(mode, "separated", "separate", "ownColumn") ? "" : "hidden";
  }

  private boolean isTaxDataHidden() {
    String mode = outputOptions.getTaxDisplayMode();
    return isOneOf(mode, "hide", "hidden");
  }

  private boolean isRoundingAmountHidden() {
    String mode = outputOptions.getRoundingAmountDisplayMode();
    return isOneOf(mode, "hide", "hidden");
  }

  private String getTaxCategoryCodeClass() {
    String mode = outputOptions.getTaxCategoryDisplayMode();
    return isOneOf(mode, "hidden", "hide") ? "hidden" : "";
  }

  private boolean isTaxExemptionReasonsHidden() {
    String mode = outputOptions.getTaxExemptionReasonsDisplayMode();
    return isOneOf(mode, "hide", "hidden");
  }

  /**
   * Hidden when there is no logo or the logo display mode is "none", "hide" or "hidden"; "" means
   * shown.
   */
  private String getLogoClass(String logoSrc) {
    if (isBlank(logoSrc)) {
      return "hidden";
    }
    String logoDisplay = outputOptions.getLogoDisplayMode();
    if (isOneOf(logoDisplay, "none", "hide", "hidden")) {
      return "hidden";
    }
    return "";
  }

  private String getLogoSizeClass() {
    String mode = outputOptions.getLogoSizeMode();
    if ("large".equals(mode)) {
      return "logo-size-large";
    } else if ("xlarge".equals(mode)) {
      return "logo-size-xlarge";
    }
    return "";
  }

  /**
   * True only for logo mode "right" outside the DIN 5008 layout; setPlaceholders also requires a
   * shown logo before using the right slot.
   */
  private boolean isLogoRight() {
    // The DIN 5008 layout has no separate right logo
    return "right".equals(outputOptions.getLogoDisplayMode()) && !din5008Layout;
  }

  /**
   * "right" is first mapped to "auto" for DIN 5008 and to "inline" otherwise. In blank or
   * automatic mode a logo at least three times as wide as high, such as 600×150, gives the column
   * layout; "block" always does, and every other case gives the row layout.
   */
  private String getLogoAddrWrapperClass(String logoSrc) {
    String logoDisplay = outputOptions.getLogoDisplayMode();
    if ("right".equals(logoDisplay)) {
      // A right logo is placed automatically in the DIN 5008 layout and inline otherwise
      logoDisplay = din5008Layout ? "auto" : "inline";
    }
    if (logoSrc != null && (isBlank(logoDisplay) || "auto".equals(logoDisplay))) {
      double logoAspectRatio = getLogoAspectRatio(logoSrc);
      if (logoAspectRatio >= 3.0) {
        return "column-layout";
      }
    }
    if ("block".equals(logoDisplay)) {
      return "column-layout";
    } else {
      return "row-layout";
    }
  }

  /**
   * The invoice's own logo takes precedence over the seller's; null when neither exists.
   */
  private String getLogoDataUri() {
    BinaryObject binObj = invoice.getLogo();
    if (binObj == null && invoice.getSeller() != null) {
      binObj = invoice.getSeller().getLogo();
    }
    if (binObj == null) {
      return null;
    }
    return binObj.toDataUri();
  }
  
  /**
   * Hidden when no code was built, or for the exact mode "hidden".
   */
  private String getPaymentQrCodeClass(String paymentQrCodeSrc) {
    if (isBlank(paymentQrCodeSrc)) {
      return "hidden";
    }
    String paymentQrCodeDisplay = outputOptions.getPaymentQrCodeDisplayMode();
    if ("hidden".equals(paymentQrCodeDisplay)) {
      return "hidden";
    }
    return "";
  }

  /**
   * Computes every template value. Amounts are calculated first, because the prepaid and rounding
   * flags and all totals below read them; the QR code and logo source are built once and reused by
   * several keys.
   */
  private void setPlaceholders() {
    String invoiceTitle = invoice.getDisplayTitle();

    invoice.calculateAmounts();

    boolean prepaidZero = invoice.getTotals().getPrepaidAmount().isZero();
    boolean roundingZero = invoice.getTotals().getRoundingAmount().isZero();
    String paymentQrCodeSrc = makePaymentQrCodeDataUrl();
    String logoSrc = getLogoDataUri();

    setPlaceholder("document_lang", InvoiceResources.htmlLang(outputOptions.getLangCode()));
    setPlaceholder("item_row_number_label", getLabel("items-row-number-th"));
    setPlaceholder("item_description_label", getLabel("items-description-th"));
    setPlaceholder("item_quantity_label", getLabel("items-quantity-th"));
    setPlaceholder("item_unit_label", getLabel("items-unit-th"));
    setPlaceholder("item_price_label", getLabel("items-price-th"));
    setPlaceholder("item_allowance_label", getLabel("items-allowance-th"));
    setPlaceholder("item_charge_label", getLabel("items-charge-th"));
    setPlaceholder("item_tax_label", getLabel("items-tax-th"));
    setPlaceholder("item_total_label", getLabel("items-total-th"));
    // When a separate trade name heads the letter it is escaped here; otherwise the name comes
    // from the seller's own html format.
    setPlaceholder("company_name", hasTradeNameHead(invoice.getSeller())
        ? esc(invoice.getSeller().getTradeName())
        : invoice.getSeller().getNameFormat("html"));
    String sellerStreet = makeOwnerLine(invoice.getSeller())
        + makeStreetLines(invoice.getSeller().getAddress());
    String sellerZipCity = getZipCityCountryRegion(invoice.getSeller().getAddress(),
        isCrossBorderInvoice());
    String sellerInfoLines = getSellerInfoLines(invoice.getSeller());
    String paymentInfoLines = makePaymentInfoLines();
    String contactInfoLines = makeContactInfoLines(invoice.getSeller().getContact());

    setPlaceholder("company_info1_1", sellerStreet);
    setPlaceholder("company_info1_2", sellerZipCity);
    setPlaceholder("company_info1_lines", sellerInfoLines);
    setPlaceholder("payment_info_lines", paymentInfoLines);
    setPlaceholder("contact_info_lines", contactInfoLines);

    // Footer height estimate in millimeters: the longest footer column plus the lines
    // of the DIN 5008 legal line
    int addressColumnLines = 2;
    // The address column counts two lines plus one per div of the owner and street lines, plus one
    // when a postal code and city line exists.
    addressColumnLines += countDivs(sellerStreet);
    if (!isBlank(sellerZipCity)) {
      addressColumnLines++;
    }
    setPlaceholder("footer_register_columns", makeFooterRegisterColumns(sellerInfoLines));
    // The legal line list is filled only in the DIN 5008 layout and when hasFooterLegalLine
    // agrees; otherwise the empty list yields no footer line and zero counted lines.
    ArrayList<LineInfo> legalLines = din5008Layout && hasFooterLegalLine(invoice.getSeller())
        ? getSellerLegalLines(invoice.getSeller()) : new ArrayList<>();
    setPlaceholder("footer_legal_line", makeFooterLegalLine(legalLines));
    int legalLineCount = countLegalLines(legalLines);
    int registerLines = countDivs(sellerInfoLines);
    // Mirrors the split in makeFooterRegisterColumns: 7 register lines occupy 4 in the taller
    // column.
    int registerColumnLines = registerLines <= 5 ? registerLines : (registerLines + 1) / 2;
    int footerLines = Math.max(Math.max(countDivs(paymentInfoLines), countDivs(contactInfoLines)),
        Math.max(registerColumnLines, addressColumnLines));
    footerLines += legalLineCount;
    // Each line counts 3.25 mm plus a 5.5 mm base and 1 mm more with a legal line: 6 lines give 25
    // mm, and 6 column lines plus 2 legal lines give 8 × 3.25 + 5.5 + 1 = 32.5, rounded up to 33;
    // the result is then held between 12 and 45 mm.
    int footerHeightMm = (int)Math.ceil(footerLines * 3.25 + 5.5 + (legalLineCount > 0 ? 1 : 0));
    footerHeightMm = Math.max(12, Math.min(45, footerHeightMm));

    setPlaceholder("footer_max_height", String.valueOf(footerHeightMm));
    setPlaceholder("footer_space_height", String.valueOf(footerHeightMm + 2));
    setPlaceholder("bill_to_label", getLabel("recipient"));
    setPlaceholder("bill_to_name", invoice.getBuyer().getNameFormat("html"));
    String buyerTradeName = esc(invoice.getBuyer().getTradeName());
    setPlaceholder("bill_to_trade_name", isBlank(buyerTradeName) ? "" :
        "<div class=\"trade-name\">" + buyerTradeName + "</div>");
    setPlaceholder("bill_to_info1", makeStreetLines(invoice.getBuyer().getAddress()));
    setPlaceholder("bill_to_info2", getZipCityCountryRegion(invoice.getBuyer().getAddress(),
        isCrossBorderInvoice()));
    setPlaceholder("bill_to_info_lines", getBuyerInfoLines(invoice.getBuyer()));
    setPlaceholder("bill_to_contact_info_lines", makeContactInfoLines2(invoice.getBuyer().getContact()));
    setPlaceholder("return_address_line", makeReturnAddressLine());
    setPlaceholder("window_address_lines", makeWindowAddressLines());
    // The letterhead address is hidden while a logo is shown
    setPlaceholder("letterhead_addr_class", isBlank(getLogoClass(logoSrc)) ? "hidden" : "");
    invoice.replacePaymentReferencePlaceholders();
    ArrayList<LineInfo> buyerEaddrLine = new ArrayList<>();
    // When e-address and contact e-mail are the same, no e-address line is written and the value
    // stays null, which also affects the buyer details check below.
    String buyerEaddress = isSameEmail(invoice.getBuyer())
        ? null : invoice.getBuyer().getElectronicAddress();
    if (!isSameEmail(invoice.getBuyer())) {
      buyerEaddrLine.add(new LineInfo(getLabel("e-address"), buyerEaddress, "electronicAddress"));
    }
    setPlaceholder("bill_to_eaddress_line", makeLines(buyerEaddrLine));
    // Hide the buyer details block when it would be empty
    boolean hasBuyerDetails = !isBlank(buyerEaddress)
        || !isBlank(makeContactInfoLines2(invoice.getBuyer().getContact()));
    // The buyer details block is shown when there is an e-address or any contact field.
    setPlaceholder("buyer_details_class", hasBuyerDetails ? "" : "hidden");
    setPlaceholder("footer_address_label", getLabel("address"));
    setPlaceholder("items_class", "");
    setPlaceholder("allowance_col_class", invoice.hasItemAllowances() ? "" : "hidden");
    setPlaceholder("charge_col_class", invoice.hasItemCharges() ? "" : "hidden");
    setPlaceholder("unit_col_class", getQuantityUnitColClass());
    setPlaceholder("row_number_col_class",
        isOneOf(outputOptions.getRowNumberDisplayMode(), "hide", "hidden") ? "hidden" : "");
    setPlaceholder("quantity_col_class",
        isOneOf(outputOptions.getQuantityDisplayMode(), "hide", "hidden") ? "hidden" : "");
    setPlaceholder("tax_col_class", isTaxDataHidden() ? "hidden" : "");
    setPlaceholder("total_col_class", invoice.hasAllowancesOrCharges() ? "fixed" : "");
    setPlaceholder("invoice_title", esc(invoiceTitle));
    setPlaceholder("intro_text", textToHtml(invoice.getIntroText()));
    setPlaceholder("intro_text_class", hiddenIfBlank(invoice.getIntroText()));
    setPlaceholder("allowances_charges", makeAllowancesAndCharges());
    setPlaceholder("invoice_info_lines", makeInvoiceInfoLines());
    setPlaceholder("item_lines", makeItemLines());
    // With tax data hidden, neither tax lines nor advance payment tax rows are built.
    setPlaceholder("tax_lines", isTaxDataHidden() ? "" : makeTaxLinesHtml());
    setPlaceholder("totals_line_net", formatAmount22(invoice.getTotals().getItemsNetAmount()));
    setPlaceholder("totals_line_net_label", getLabel("sum-items") + " (" + getLabel("net") + "):");
    setPlaceholder("totals_line_row_class", invoice.hasAllowancesOrCharges() ? "" : "hidden");
    setPlaceholder("totals_allowance_net", formatAmount22(invoice.getTotals().getAllowancesNetAmount()));
    setPlaceholder("totals_allowance_net_label", getLabel("allowance") + " (" + getLabel("net") + "):");
    setPlaceholder("totals_allowance_row_class", invoice.hasAllowances() ? "" : "hidden");
    setPlaceholder("totals_charge_net", formatAmount22(invoice.getTotals().getChargesNetAmount()));
    setPlaceholder("totals_charge_net_label", getLabel("charge") + " (" + getLabel("net") + "):");
    setPlaceholder("totals_charge_row_class", invoice.hasCharges() ? "" : "hidden");
    setPlaceholder("totals_net", formatAmount22(invoice.getTotals().getNetAmount()));
    setPlaceholder("totals_net_label", getLabel("total") + " (" + getLabel("net") + "):");
    setPlaceholder("totals_net_row_class", "");
    setPlaceholder("totals_gross", formatAmount22(invoice.getTotals().getGrossAmount()));
    setPlaceholder("totals_gross_label", getLabel("total") + " (" + getLabel("gross") + "):");
    setPlaceholder("totals_gross_row_class", "");
    setPlaceholder("advance_payment_lines", isTaxDataHidden() ? "" : makeAdvancePaymentLinesHtml());
    setPlaceholder("totals_paid", formatAmount22(invoice.getTotals().getPrepaidAmount()));
    setPlaceholder("totals_paid_label", getLabel("amount-paid") + ":");
    setPlaceholder("totals_paid_row_class", prepaidZero ? "hidden" : "");
    setPlaceholder("totals_rounding", formatAmount22(invoice.getTotals().getRoundingAmount()));
    setPlaceholder("totals_rounding_label", getLabel("amount-rounding") + ":");
    setPlaceholder("totals_rounding_row_class", roundingZero || isRoundingAmountHidden() ? "hidden" : "");
    setPlaceholder("totals_due", formatAmount22(invoice.getTotals().getDueAmount()));
    setPlaceholder("totals_due_label", getLabel("amount-due") + ":");
    setPlaceholder("advance_payments", makeAdvancePayments());
    setPlaceholder("notes", getNotes());
    setPlaceholder("attachments", makeAttachments());
    setPlaceholder("tax_exemption_reasons", isTaxExemptionReasonsHidden() ? "" : getTaxExemptionReasons());
    setPlaceholder("delivery_details", getDeliveryDetails());
    setPlaceholder("logo_addr_wrapper_class", getLogoAddrWrapperClass(logoSrc));
    // The right logo slot is used only when the mode asks for it outside DIN 5008 and a logo is
    // shown; the left slot is then hidden and the right one gets the size class.
    boolean logoRight = isLogoRight() && (getLogoClass(logoSrc).isEmpty());
    setPlaceholder("company_logo_src", logoRight ? "" : logoSrc);
    setPlaceholder("company_logo_class", logoRight ? "hidden" : (getLogoClass(logoSrc) + " " + getLogoSizeClass()).trim());
    setPlaceholder("company_logo_right_src", logoRight ? logoSrc : "");
    setPlaceholder("company_logo_right_class", logoRight ? getLogoSizeClass() : "hidden");
    setPlaceholder("payment_qr_code_src", paymentQrCodeSrc);
    setPlaceholder("payment_qr_code_label", getLabel("scan-to-pay"));
    setPlaceholder("payment_qr_code_class", getPaymentQrCodeClass(paymentQrCodeSrc));
  }
}
