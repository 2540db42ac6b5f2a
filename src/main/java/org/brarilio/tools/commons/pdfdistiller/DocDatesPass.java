/*
 * Repairs the creation and modification dates in the trailer's Info dictionary. run works in one
 * of two modes. With clearDocInfo it stamps both dates with the current time. Otherwise fixDate
 * checks each date through normalizePdfDate, which reads fields with digits and skipApostrophe
 * over a shared cursor; unreadable or missing dates become the current time and readable ones are
 * rewritten in canonical form. When something changed and syncXmp is set, syncXmp parses the
 * catalog's XMP stream, hands it to XmpDocInfo.sync and writes the result back.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Исправляет даты создания и изменения в {@code Document Info}: недопустимые или
 * отсутствующие даты заменяются текущим временем, допустимые приводятся к канонической
 * форме. При необходимости даты синхронизируются с XMP-потоком {@code Metadata}.
 */
class DocDatesPass implements Pass {
  private static final Logger LOG = Logger.getLogger(DocDatesPass.class.getName());
  private static final org.apache.pdfbox.cos.COSName MOD_DATE = org.apache.pdfbox.cos.COSName.getPDFName("ModDate");

  private final boolean clearDocInfo, syncXmp;

  DocDatesPass(boolean clearDocInfo, boolean syncXmp) {
    this.clearDocInfo = clearDocInfo;
    this.syncXmp = syncXmp;
  }

  @Override
  public void run(PDDocument doc) {
    // One Calendar instance is shared, so every date written in this run carries exactly the same
    // instant.
    Calendar now = new GregorianCalendar();
    boolean changed = false;
    if (clearDocInfo) {
      PDDocumentInformation info = doc.getDocumentInformation();
      // When the trailer has no Info entry, the object is registered explicitly so the dates below
      // land in a dictionary the trailer references.
      if (doc.getDocument().getTrailer().getCOSDictionary(COSName.INFO) == null) {
        doc.setDocumentInformation(info);  // Создаём.
      }
      info.setCreationDate(now);
      info.setModificationDate(now);
      // In this mode a change is always reported, so XMP sync runs whenever syncXmp is set.
      changed = true;
    } else {
      COSDictionary info = doc.getDocument().getTrailer().getCOSDictionary(COSName.INFO);
      if (info == null) {
        PDDocumentInformation newInfo = new PDDocumentInformation();
        doc.setDocumentInformation(newInfo);
        info = newInfo.getCOSObject();
      }
      // Compound assignment rather than a short-circuit, so the second date is fixed even when the
      // first already changed something.
      changed |= fixDate(info, COSName.CREATION_DATE, now);
      changed |= fixDate(info, MOD_DATE, now);
    }
    if (changed && syncXmp) {
      syncXmp(doc);
    }
  }

  /**
   * Returns true only when it wrote to info. A missing key or a non-string value gives raw == null
   * and is treated like an unparseable date.
   */
  private static boolean fixDate(COSDictionary info, COSName key, Calendar now) {
    COSBase value = info.getDictionaryObject(key);
    final String raw = value instanceof COSString ? ((COSString) value).getString() : null;
    final String date = raw == null ? null : normalizePdfDate(raw.trim());
    if (date == null) {
      info.setDate(key, now);
      return true;
    }
    // Дата уже каноническая или отличается лишь завершающим апострофом.
    if (raw.equals(date) || date.endsWith("'") && raw.equals(date.substring(0, date.length() - 1))) {
      return false;
    }
    // Written as a string, not through setDate, so the parsed time zone is kept as it was.
    info.setString(key, date);
    return true;
  }

  /**
   * Разбирает PDF-дату ({@code (D:)YYYYMMDDHHmmSSOHH'mm'}) и приводит её к
   * канонической форме {@code D:YYYYMMDDHHmmSS} с необязательным поясом; {@code null}, если
   * дата не разбирается. Отсутствующие поля принимаются за январь, первое число,
   * 00:00:00.
   */
  static String normalizePdfDate(String date) {
    final int n = date.length();
    // A one-element array serves as a cursor that digits and skipApostrophe advance in place.
    final int[] pos = {date.startsWith("D:") ? 2 : 0};
    final int year = digits(date, pos, 4);
    // Rejects a string without four leading digits, and also year 0000.
    if (year < 1) {
      return null;
    }
    int month = 1, day = 1, hour = 0, minute = 0, second = 0, v;
    // Each field is read only if the one before it was present. The first non-digit position stops
    // the chain with pos left there, and that character must then be a zone marker.
    if ((v = digits(date, pos, 2)) >= 0) {
      month = v;
      if ((v = digits(date, pos, 2)) >= 0) {
        day = v;
        if ((v = digits(date, pos, 2)) >= 0) {
          hour = v;
          if ((v = digits(date, pos, 2)) >= 0) {
            minute = v;
            if ((v = digits(date, pos, 2)) >= 0) {
              second = v;
            }
          }
        }
      }
    }
    // Day is limited to 31 whatever the month. No lower bounds are needed for the time fields,
    // since digits never returns a negative value except -1, which leaves the defaults in place.
    if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 59) {
      return null;
    }
    String result = String.format(Locale.ROOT, "D:%04d%02d%02d%02d%02d%02d",
        year, month, day, hour, minute, second);
    if (pos[0] == n) {
      return result;
    }
    char sign = date.charAt(pos[0]);
    pos[0]++;
    if (sign != 'Z' && sign != '+' && sign != '-') {
      return null;
    }
    // Apostrophes around the zone minutes are optional. A sign with hours but no minutes gets 00
    // minutes, so +05 becomes +05'00'. Only Z may stand without hours, and a Z that has digits
    // after it still comes out as plain Z.
    int tzHour = digits(date, pos, 2), tzMinute = -1;
    if (tzHour >= 0) {
      if (tzHour > 23) {
        return null;
      }
      skipApostrophe(date, pos);
      tzMinute = digits(date, pos, 2);
      if (tzMinute > 59) {
        return null;
      }
      if (tzMinute >= 0) {
        skipApostrophe(date, pos);
      }
    } else if (sign != 'Z') {
      return null;
    }
    // Any leftover characters after the zone make the whole value invalid.
    if (pos[0] != n) {
      return null;
    }
    return result + (sign == 'Z'
        ? "Z"
        : String.format(Locale.ROOT, "%c%02d'%02d'", sign, tzHour, Math.max(tzMinute, 0)));
  }

  private static void skipApostrophe(String s, int[] pos) {
    if (pos[0] < s.length() && s.charAt(pos[0]) == '\'') {
      pos[0]++;
    }
  }

  /** Читает {@code count} десятичных цифр с {@code pos[0]}; {@code -1}, если это не удаётся (pos не меняется). */
  private static int digits(String s, int[] pos, int count) {
    int i = pos[0];
    if (i + count > s.length()) {
      return -1;
    }
    int v = 0;
    for (int k = 0; k < count; k++) {
      char c = s.charAt(i + k);
      if (c < '0' || c > '9') {
        return -1;
      }
      v = v * 10 + (c - '0');
    }
    pos[0] = i + count;
    return v;
  }

  /** Переносит даты из Info в XMP-метаданные документа. */
  private void syncXmp(PDDocument doc) {
    PDDocumentCatalog catalog = doc.getDocumentCatalog();
    PDMetadata meta = catalog.getMetadata();
    if (meta == null) {
      return;
    }
    try {
      DomXmpParser parser = new DomXmpParser();
      parser.setStrictParsing(false);
      // Lenient parsing lets slightly malformed XMP still be updated instead of failing here.
      XMPMetadata xmp = parser.parse(meta.toByteArray());
      XmpDocInfo.sync(xmp, doc.getDocumentInformation(), clearDocInfo);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The third argument asks for the xpacket wrapper, and importXMPMetadata then replaces the
      // bytes of the existing metadata stream.
      new XmpSerializer().serialize(xmp, baos, true);
      meta.importXMPMetadata(baos.toByteArray());
    } catch (Exception e) {
      LOG.log(Level.FINE, "XMP dates not synced", e);
      if (clearDocInfo) {
        // XMP не удалось обновить — убираем его, чтобы не остались устаревшие данные.
        catalog.setMetadata(null);
      }
    }
  }
}
