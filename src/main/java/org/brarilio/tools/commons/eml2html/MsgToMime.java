/*
 * Converts an Outlook compound-file message into a MIME message and writes it to a file. convert
 * opens the compound file, checks that it holds a message, builds a MimeMessage through message()
 * and streams it out. message() fills the headers first. It then either reuses a MIME structure
 * carried in a signed message's attachment, or assembles a body from html() or plain text plus the
 * parts returned by attachment(), which recurses into message() for embedded messages. decodeHtml
 * picks the charset for the HTML bytes, and address() formats every From, To, Cc and Bcc entry.
 */
package org.brarilio.tools.commons.eml2html;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Outlook .msg → MIME. The output holds only data read from the file: headers, one text
 * body (HTML preferred, base64-wrapped), and the attachments that are not hidden or that
 * the HTML references.
 */
final class MsgToMime {

    private MsgToMime() {}

    static void convert(File msg, File out) throws IOException {
        try (CompoundFile cf = new CompoundFile(msg)) {
            // Rejecting a compound file that is not a message happens before the output stream is
            // opened, so no output file is created in that case.
            if (!MsgFile.isMessage(cf)) throw new EmlDamagedException("A compound file, but no Outlook message");
            // The session gets empty properties because it is only used to build and parse
            // messages; nothing is sent.
            Session session = Session.getInstance(new Properties());
            MimeMessage m = message(session, new MsgFile(cf));
            try (OutputStream os = Files.newOutputStream(out.toPath())) {
                m.writeTo(os);
            }
        } catch (jakarta.mail.MessagingException e) {
            // Mail-layer failures are rethrown as IOException, so callers handle a single checked
            // exception type.
            throw new IOException("Outlook message not readable: " + e.getMessage(), e);
        }
    }

    private static MimeMessage message(Session session, MsgFile msg) throws IOException, jakarta.mail.MessagingException {
        MimeMessage m = new MimeMessage(session);
        headers(m, msg);

        String cls = msg.string(0x1A);
        List<MsgFile.Attachment> atts = msg.attachments();

        // a signed message keeps its MIME structure inside the attachment; reuse it behind our headers
        if (cls != null && cls.toUpperCase(Locale.ROOT).startsWith("IPM.NOTE.SMIME.MULTIPARTSIGNED")) {
            for (MsgFile.Attachment att : atts) {
                if (att.data != null && looksLikeMime(att.data)) {
                    // The header block is rebuilt from what headers() set, minus Content-* and
                    // MIME-Version lines, because the attachment bytes bring their own content
                    // headers; MIME-Version is then appended once.
                    StringBuilder head = new StringBuilder();
                    Enumeration<String> e = m.getAllHeaderLines();
                    while (e.hasMoreElements()) {
                        String line = e.nextElement();
                        // regionMatches with ignoreCase true drops lowercase variants such as
                        // "content-type:" as well.
                        if (!line.regionMatches(true, 0, "Content-", 0, 8)
                                && !line.regionMatches(true, 0, "MIME-Version", 0, 12)) head.append(line).append("\r\n");
                    }
                    head.append("MIME-Version: 1.0\r\n");
                    // US-ASCII is enough here because setSubject and address() emit encoded words
                    // for non-ASCII text.
                    byte[] h = head.toString().getBytes(StandardCharsets.US_ASCII);
                    byte[] all = new byte[h.length + att.data.length];
                    System.arraycopy(h, 0, all, 0, h.length);
                    System.arraycopy(att.data, 0, all, h.length, att.data.length);
                    // The first attachment that looks like MIME wins and is returned without
                    // saveChanges; if none qualifies, the normal body assembly below runs instead.
                    return new MimeMessage(session, new java.io.ByteArrayInputStream(all));
                }
            }
        }

        String html = html(msg);
        String text = null;
        // Blank HTML counts as absent, and the plain text string is used instead; if that is null
        // too, text() writes an empty body.
        if (html == null || html.isBlank()) {
            html = null;
            text = msg.string(0x1000);
        }

        List<MimeBodyPart> parts = new ArrayList<>();
        // HTML is lowercased once so attachment() can do case-insensitive substring lookups; with
        // no HTML it is "", so no attachment counts as referenced and hidden ones are dropped.
        String lower = html == null ? "" : html.toLowerCase(Locale.ROOT);
        for (MsgFile.Attachment att : atts) {
            MimeBodyPart p = attachment(session, att, lower);
            if (p != null) parts.add(p);
        }

        // Without attachments the body goes straight onto the message; otherwise a multipart/mixed
        // holds the body first, then each kept part in attachment order.
        if (parts.isEmpty()) {
            text(m, html != null ? html : text, html != null ? "html" : "plain");
        } else {
            MimeBodyPart body = new MimeBodyPart();
            text(body, html != null ? html : text, html != null ? "html" : "plain");
            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(body);
            for (MimeBodyPart p : parts) mixed.addBodyPart(p);
            m.setContent(mixed);
        }
        // saveChanges makes Jakarta Mail update the derived headers, such as MIME-Version and
        // Message-ID, before the message is written.
        m.saveChanges();
        return m;
    }

    /**
     * The headers are set explicitly after the DataHandler, so the part always declares UTF-8 and
     * base64 whatever the content holds.
     */
    private static void text(MimePart p, String s, String subtype) throws jakarta.mail.MessagingException {
        String type = "text/" + subtype + "; charset=UTF-8";
        p.setDataHandler(new DataHandler(new ByteArrayDataSource((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), type)));
        p.setHeader("Content-Type", type);
        p.setHeader("Content-Transfer-Encoding", "base64");
    }

    private static boolean looksLikeMime(byte[] b) {
        // ISO-8859-1 maps each byte to one char, so decoding up to 2048 bytes never fails; input
        // starting "Content-Type: multipart/signed" matches.
        String head = new String(b, 0, Math.min(b.length, 2048), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        return head.startsWith("content-") || head.contains("\ncontent-type:") || head.startsWith("mime-version:");
    }

    private static void headers(MimeMessage m, MsgFile msg) throws IOException, jakarta.mail.MessagingException {
        String subject = msg.string(0x37);
        if (subject != null) m.setSubject(subject, "UTF-8");

        String fromName = msg.string(0x42);
        // The sender comes from the first string set; only when its name is blank and it yields no
        // address is the second set read.
        String fromAddr = MsgFile.smtp(msg.string(0x64),
                msg.string(0x65), msg.string(0x5D02));
        if (blank(fromName) && fromAddr == null) {
            fromName = msg.string(0xC1A);
            fromAddr = MsgFile.smtp(msg.string(0xC1E),
                    msg.string(0xC1F), msg.string(0x5D01));
        }
        String from = address(fromName, fromAddr);
        if (from != null) m.setHeader("From", from);

        // per-recipient table is authoritative; display fields only fill in if it yields nothing
        List<String> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
        for (MsgFile.Recipient r : msg.recipients()) {
            String entry = address(r.name(), r.address());
            if (entry == null) continue;
            (r.type() == 2 ? cc : r.type() == 3 ? bcc : to).add(entry);
        }
        if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
            names(to, msg.string(0xE04));
            names(cc, msg.string(0xE03));
            names(bcc, msg.string(0xE02));
        }
        set(m, "To", to);
        set(m, "Cc", cc);
        set(m, "Bcc", bcc);

        // The transport Date is preferred, then the time at 0x39, then the time at 0xE06,
        // formatted in RFC 2822 style by MailDateFormat.
        String date = transportDate(msg);
        if (date == null) {
            Instant time = msg.time(0x39);
            if (time == null) time = msg.time(0xE06);
            if (time != null) date = new jakarta.mail.internet.MailDateFormat().format(Date.from(time));
        }
        if (date != null) m.setHeader("Date", date);
        else m.removeHeader("Date");
    }

    /** The Date header preserved in the message's own transport headers, if it parses. */
    private static String transportDate(MsgFile msg) throws IOException {
        // The stored transport headers are parsed as a header block; a Date is kept only if
        // MailText.parseDate accepts it, and parse errors give null so the caller falls back.
        String headers = msg.string(0x7D);
        if (headers == null || headers.isBlank()) return null;
        try {
            jakarta.mail.internet.InternetHeaders h = new jakarta.mail.internet.InternetHeaders(
                    new java.io.ByteArrayInputStream(headers.getBytes(StandardCharsets.UTF_8)));
            String d = h.getHeader("Date", null);
            return d != null && MailText.parseDate(d) != null ? d.trim() : null;
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    private static void set(MimeMessage m, String name, List<String> values) throws jakarta.mail.MessagingException {
        // Empty lists are skipped so no empty header is written; entries are joined with ", ".
        if (!values.isEmpty()) m.setHeader(name, String.join(", ", values));
    }

    private static void names(List<String> into, String display) {
        if (blank(display)) return;
        for (String n : display.split(";")) {
            String entry = address(n.trim(), null);
            if (entry != null) into.add(entry);
        }
    }

    /** One RFC 2822 address fragment ({@code "Name" <addr>}), names UTF-8 word-encoded; null when there is neither name nor address. */
    static String address(String name, String addr) {
        // Control characters become spaces so that a name cannot break a header line.
        String n = name == null ? "" : name.replaceAll("[\\x00-\\x1f]", " ").trim();
        if (addr != null) {
            try {
                return n.isEmpty() || n.equalsIgnoreCase(addr)
                        ? new jakarta.mail.internet.InternetAddress(addr, null, "UTF-8").toString()
                        : new jakarta.mail.internet.InternetAddress(addr, n, "UTF-8").toString();
            } catch (IOException e) {
                return null;
            }
        }
        if (n.isEmpty()) return null;
        if (n.matches("[^\\s@<>\",;]+@[^\\s@<>\",;]+\\.[^\\s@<>\",;]+")) return n;
        try {
            // Any other name-only entry becomes a B-encoded word.
            return MimeUtility.encodeWord(n, "UTF-8", "B");
        } catch (IOException e) {
            return null;
        }
    }

    private static String html(MsgFile msg) throws IOException {
        // Stored HTML bytes are preferred; otherwise the compressed RTF at 0x1009 is decompressed,
        // and its HTML is used only if the RTF encapsulates some.
        byte[] b = msg.htmlBytes();
        if (b != null && b.length > 0) return decodeHtml(b, msg.internetCodePage());
        byte[] rtf = MsgRtf.decompress(msg.binary(0x1009));
        MsgRtf.Encapsulated e = MsgRtf.deEncapsulate(rtf);
        return e != null && e.html != null ? e.html : null;
    }

    /**
     * HTML body bytes → text. A BOM wins, then a non-UTF-8 meta charset, then valid UTF-8
     * (when declared by meta or when non-ASCII bytes occur), then the store's InternetCodepage
     * tag, and finally windows-1252.
     */
    static String decodeHtml(byte[] b, Integer codePage) {
        // A byte-order mark decides outright (EF BB BF for UTF-8, FF FE for UTF-16LE, FE FF for
        // UTF-16BE), and the mark itself is skipped.
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);

        String utf8 = MailText.strictUtf8(b);
        boolean nonAscii = false;
        // Any negative signed byte is 0x80 or above, so it marks non-ASCII content.
        for (byte x : b) if (x < 0) { nonAscii = true; break; }
        String meta = MailText.htmlMetaCharset(b);
        Charset metaCs = charset(meta);
        if (metaCs != null) {
            // A meta charset other than UTF-8 wins even over bytes that are valid UTF-8; a UTF-8
            // meta with invalid bytes falls through to the later checks.
            if (!metaCs.equals(StandardCharsets.UTF_8)) return new String(b, metaCs);
            if (utf8 != null) return utf8;
        }
        // Valid UTF-8 that is pure ASCII is not returned here, so the code page can still decide.
        if (utf8 != null && nonAscii) return utf8;
        Charset cp = codePage == null ? null : MsgFile.codePage(codePage);
        // The code page is used unless it maps to UTF-8 while the bytes are not valid UTF-8; a
        // lone 0xE9 byte in that case falls through to windows-1252.
        if (cp != null && !(cp.equals(StandardCharsets.UTF_8) && utf8 == null)) return new String(b, cp);
        return new String(b, Charset.forName("windows-1252"));
    }

    private static Charset charset(String name) {
        return MailText.charset(name);
    }

    /** Keep only what the message actually presents: visible attachments and hidden ones the HTML references. */
    private static MimeBodyPart attachment(Session session, MsgFile.Attachment att, String htmlLower)
            throws IOException, jakarta.mail.MessagingException {
        // One leading '<' and one trailing '>' are stripped after trimming: " <img1@x> " becomes
        // "img1@x".
        String cid = blank(att.contentId) ? null : att.contentId.trim().replaceAll("^<|>$", "");
        // An attachment is referenced if the lowercased HTML contains "cid:" plus its content ID,
        // or contains its content location.
        boolean referenced = cid != null && htmlLower.contains("cid:" + cid.toLowerCase(Locale.ROOT))
                || !blank(att.contentLocation) && htmlLower.contains(att.contentLocation.trim().toLowerCase(Locale.ROOT));
        if (att.hidden && !referenced) return null;

        MimeBodyPart p = new MimeBodyPart();
        if (att.message != null) {
            // An embedded message is converted recursively and attached as message/rfc822, and
            // ".msg" is appended if missing: "Report" becomes "Report.msg".
            p.setContent(message(session, att.message), "message/rfc822");
            p.setDisposition(jakarta.mail.Part.ATTACHMENT);
            String name = blank(att.fileName) ? "message" : att.fileName.replaceAll("[\\x00-\\x1f]", " ").trim();
            p.setFileName(name.toLowerCase(Locale.ROOT).endsWith(".msg") ? name : name + ".msg");
            return p;
        }
        // An attachment that is neither an embedded message nor carries data is dropped.
        if (att.data == null) return null;

        String type = blank(att.mimeType) ? "application/octet-stream" : att.mimeType.trim().toLowerCase(Locale.ROOT);
        // Only a bare type/subtype token pair is accepted: "image/png; name=a" contains a space
        // and ';', so it becomes application/octet-stream.
        if (!type.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")) type = "application/octet-stream";
        p.setDataHandler(new DataHandler(new ByteArrayDataSource(att.data, type)));
        p.setHeader("Content-Type", type);
        p.setHeader("Content-Transfer-Encoding", "base64");
        // Attachments that the HTML references are marked inline so they render in place; all
        // others are marked as attachments.
        p.setDisposition(referenced ? jakarta.mail.Part.INLINE : jakarta.mail.Part.ATTACHMENT);
        if (!blank(att.fileName)) p.setFileName(att.fileName.replaceAll("[\\x00-\\x1f]", " ").trim());
        if (cid != null) p.setContentID("<" + cid + ">");
        if (!blank(att.contentLocation)) p.setHeader("Content-Location", att.contentLocation.trim());
        return p;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
