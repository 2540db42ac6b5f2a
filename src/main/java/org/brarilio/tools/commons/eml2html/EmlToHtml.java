/*
 * Converts one mail file into a single HTML page in an output directory, writing the images the
 * page shows as separate files and, if an attachment directory is set, saving top-level
 * attachments and recording them. convert first checks for an OLE compound file, turns it into a
 * temporary MIME file with MsgToMime, then hands that file to convertMime, which resets the
 * per-conversion fields, finds where the headers begin and parses a MimeMessage. message renders
 * the header table, the body and each attached message, calling itself for nested messages; for
 * each message, index first maps leaf parts by reference and part then walks the tree, sending
 * HTML, plain text, images and attachments into a Msg collector. Counters, caches and the
 * attachment list live in instance fields, so conversions run on one instance share them.
 */
package org.brarilio.tools.commons.eml2html;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimePartDataSource;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.SharedFileInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts an e-mail (RFC 5322 or Outlook MSG) to an HTML page.
 */
public class EmlToHtml {

    /**
     * Name of the page written into the output directory; convert returns this file.
     */
    public static final String HTML_FILE = "mail.html";

    /**
     * Depth cap for index, part, partsActive, nestedActive and nested messages; deeper parts are
     * left out rather than causing an error.
     */
    private static final int MAX_DEPTH = 20;
    /**
     * Per-image cap on decoded bytes passed to content by imageFile: 40 MiB.
     */
    private static final long MAX_IMAGE_BYTES = 40L * 1024 * 1024;

    /**
     * Header field name of printable ASCII without the colon (0x3a falls between the two ranges),
     * optional blanks, then a colon; headerStart tests the first line with it.
     */
    private static final Pattern FIELD = Pattern.compile("^[\\x21-\\x39\\x3b-\\x7e]+[ \\t]*:");
    /**
     * Captures only the type/subtype token at the start of a Content-Type value, so parameters are
     * ignored.
     */
    private static final Pattern TYPE = Pattern.compile("^\\s*([A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+)");
    /**
     * Lowercase names; looksLikeMail needs at least one of them for a part to count as a mail.
     */
    private static final Set<String> MAIL_HEADERS = Set.of("from", "to", "cc", "bcc", "subject", "date",
            "message-id", "received", "mime-version", "return-path", "delivered-to", "sender", "reply-to",
            "x-mailer", "in-reply-to", "references", "thread-topic", "x-ms-exchange-organization-authas",
            "x-originating-ip", "user-agent");

    /**
     * Embedded in the page head. Rules on the header table are marked !important so that ordinary
     * rules from the message's own styles do not restyle it.
     */
    private static final String CSS = "@page{margin:12mm}"
            + "*{-webkit-print-color-adjust:exact;print-color-adjust:exact}"
            + "html,body{margin:0;padding:0;background:#fff}"
            + "body{font-family:Arial,'Liberation Sans','Noto Sans',sans-serif;font-size:11pt;color:#000}"
            + ".pdf24-msg>table.pdf24-head{border-collapse:collapse!important;border:0!important;margin:0 0 4px!important;"
            + "width:100%!important;background:#fff!important;font:10pt/1.35 Arial,'Liberation Sans','Noto Sans',sans-serif!important;"
            + "color:#000!important}"
            + ".pdf24-head th,.pdf24-head td{border:0!important;background:#fff!important;font:inherit!important;"
            + "vertical-align:top!important;padding:1px 0!important}"
            + ".pdf24-head th{text-align:start!important;padding-inline-end:12px!important;white-space:nowrap;"
            + "color:#555!important;font-weight:normal!important;width:1%}"
            + ".pdf24-head td{color:#000!important;overflow-wrap:anywhere}"
            + ".pdf24-head tr.pdf24-subject td{font-weight:bold!important}"
            + ".pdf24-sep{border:0!important;border-top:1px solid #999!important;margin:6px 0 14px!important;height:0}"
            + ".pdf24-plain{white-space:pre-wrap;overflow-wrap:anywhere;"
            + "font-family:Arial,'Liberation Sans','Noto Sans',sans-serif;font-size:11pt;line-height:1.35}"
            + "blockquote.pdf24-q{margin:2px 0;padding:0 0 0 10px;border:0;border-inline-start:2px solid #88a;color:#335}"
            + ".pdf24-html{overflow-wrap:break-word}"
            + ".pdf24-body img{max-width:100%;height:auto}"
            + "img.pdf24-inline{display:block;max-width:100%;height:auto;margin:10px 0}"
            + ".pdf24-img-alt{color:#666}"
            + ".pdf24-nested{margin-top:22px;padding-top:8px;border-top:2px solid #999}"
            + ".pdf24-nested-title{font:bold 10pt Arial,'Liberation Sans','Noto Sans',sans-serif;color:#555;margin-bottom:6px}"
            + ".pdf24-part+.pdf24-part{margin-top:12px}"
            + ".pdf24-att{white-space:nowrap}"
            + "img.pdf24-clip{display:inline!important;width:1em!important;height:1em!important;max-width:none!important;"
            + "margin:0 .12em 0 0!important;padding:0!important;border:0!important;float:none!important;"
            + "position:static!important;vertical-align:-.15em!important}";

    /**
     * Image tag with an inline SVG as a base64 data URI, built once when the class loads;
     * message() puts it in front of the names of saved attachments.
     */
    private static final String CLIP = "<img class=\"pdf24-clip\" alt=\"\" src=\"data:image/svg+xml;base64," +
            Base64.getEncoder().encodeToString(("<svg xmlns='http://www.w3.org/2000/svg' viewBox='-2 -2 20 20'>" +
                    "<path d='M12 5v6.5a4 4 0 0 1-8 0V4a2.75 2.75 0 0 1 5.5 0v7.25a1.5 1.5 0 0 1-3 0V5.5' fill='none' " +
                    "stroke='#666' stroke-width='1.05' stroke-linecap='round' stroke-linejoin='round' " +
                    "transform='rotate(45 8 8)'/></svg>").getBytes(StandardCharsets.US_ASCII)) + "\">";

    /**
     * Labels and locale for the header table and page language; setLabels swaps null for a default
     * instance.
     */
    private EmlLabels labels = new EmlLabels();
    /**
     * Checked in text(), which adds decoded byte counts rather than character counts, so
     * multi-byte text reaches this limit sooner.
     */
    private long maxTextChars = 10_000_000L;
    /**
     * Total budget of decoded image bytes for one conversion, shared by the top-level message and
     * every nested message.
     */
    private long maxImageBytesTotal = 200L * 1024 * 1024;
    /**
     * Part limit used by part (in total for the conversion), by index (per multipart) and by
     * partsActive (per nested message).
     */
    private int maxParts = 3000;
    /**
     * When null, message() never calls saveAttachment, so getAttachments stays empty.
     */
    private File attachmentDir;
    private long maxAttachmentBytes = 200L * 1024 * 1024;

    // Per-conversion state, reset at the start of each conversion.
    private Session session;
    /**
     * Directory where imageFile writes images; set by convertMime.
     */
    private File outDir;
    /**
     * Running number in image file names; only incremented when an image is actually written.
     */
    private int imageCount;
    private long imageBytes;
    private int partCount;
    private long textChars;
    /**
     * Keyed by identity; holds the written file name or null, so each part is written at most once
     * and failures are not retried.
     */
    private Map<Part, String> imageFiles;
    /**
     * Parsed multipart per part, null for unparseable ones, so repeated walks (index, part,
     * partsActive) parse each one only once.
     */
    private Map<Part, MimeMultipart> multiparts;
    /**
     * One entry per attachment passed to saveAttachment, in order; the entry's 1-based position is
     * also the name of its saved file.
     */
    private List<MailAttachments.Attachment> attachments;
    private long attachmentBytes;
    /**
     * Lowercased names already handed out by uniqueName.
     */
    private Set<String> attachmentNames;
    /**
     * True only while a converted compound file is processed; message() then does not save
     * attached messages.
     */
    private boolean fromMsg;

    public void setLabels(EmlLabels labels) {
        this.labels = labels == null ? new EmlLabels() : labels;
    }

    /** Limit on the total length of decoded text; over this {@link EmlTooLargeException} is thrown. */
    public void setMaxTextChars(long maxTextChars) {
        this.maxTextChars = maxTextChars;
    }

    /** Limit on the total size of images written to the output directory; images over it are skipped. */
    public void setMaxImageBytes(long maxImageBytes) {
        this.maxImageBytesTotal = maxImageBytes;
    }

    /** Limit on the number of MIME parts traversed. */
    public void setMaxParts(int maxParts) {
        this.maxParts = maxParts;
    }

    /** Directory to which top-level attachments are saved; null disables saving. */
    public void setAttachmentDir(File dir) {
        this.attachmentDir = dir;
    }

    /** Limit on the total size of saved attachments in bytes; attachments over it are recorded as {@link MailAttachments.Status#TOO_LARGE}. */
    public void setMaxAttachmentBytes(long maxAttachmentBytes) {
        this.maxAttachmentBytes = maxAttachmentBytes;
    }

    /**
     * A read-only view of the current list. convertMime assigns a new list, so a view taken
     * earlier keeps showing the earlier results. Before any conversion the list is empty.
     */
    public List<MailAttachments.Attachment> getAttachments() {
        return attachments == null ? List.of() : Collections.unmodifiableList(attachments);
    }

    /**
     * Converts {@code eml} (RFC 5322, or OLE compound file of Outlook) into {@code outDir/mail.html}.
     * May create image files next to output.
     */
    public File convert(File eml, File outDir) throws IOException {
        // The flag is set only after MsgToMime succeeded, and the finally block resets it and
        // deletes the temporary file even when conversion throws.
        if (CompoundFile.isCompoundFile(eml)) {
            File mime = File.createTempFile("pdf24-msg", ".eml");
            try {
                MsgToMime.convert(eml, mime);
                fromMsg = true;
                return convertMime(mime, outDir);
            } finally {
                fromMsg = false;
                Files.deleteIfExists(mime.toPath());
            }
        }
        return convertMime(eml, outDir);
    }

    /**
     * Resets every per-conversion field before reading, so nothing from an earlier run leaks into
     * counters, caches or the attachment list.
     */
    private File convertMime(File eml, File outDir) throws IOException {
        this.outDir = outDir;
        // A fresh session with empty properties per conversion; nestedMessage also uses it.
        session = Session.getInstance(new Properties());
        imageCount = 0;
        imageBytes = 0;
        partCount = 0;
        textChars = 0;
        imageFiles = new IdentityHashMap<>();
        multiparts = new IdentityHashMap<>();
        attachments = new ArrayList<>();
        attachmentBytes = 0;
        attachmentNames = new HashSet<>();

        // Runs before the output directory is created, so a file without headers fails without
        // leaving a directory behind.
        int skip = headerStart(eml);
        Files.createDirectories(outDir.toPath());
        // The shared stream lets MimeMessage read part bodies lazily from the file;
        // newStream(skip, -1) starts at the header offset and runs to the end of the file.
        ClosingSharedFileInputStream file = new ClosingSharedFileInputStream(eml);
        try {
            InputStream content = file.newStream(skip, -1);
            MimeMessage msg;
            try {
                msg = new MimeMessage(session, content);
            } catch (MessagingException e) {
                throw new EmlDamagedException("No e-mail headers: " + e.getMessage());
            }
            // A parse that succeeds but finds none of MAIL_HEADERS is rejected the same way as a
            // parse error.
            if (!looksLikeMail(msg)) {
                throw new EmlDamagedException("No e-mail headers");
            }
            // The subject is decoded with the message's own charset, the same way message()
            // decodes it for the header table.
            String subject = headerText(msg, "Subject", charsetOf(msg));
            StringBuilder page = new StringBuilder(8192);
            page.append("<!DOCTYPE html><html lang=\"").append(MailText.escape(labels.locale.toLanguageTag()))
                    .append("\"><head><meta charset=\"utf-8\"><title>")
                    .append(MailText.escape(subject == null ? "" : subject))
                    .append("</title><style>").append(CSS).append("</style></head><body>");
            // Depth 0 marks the top-level message; only there can attachments be saved.
            page.append(message(msg, 0));
            page.append("</body></html>");

            File html = new File(outDir, HTML_FILE);
            // Written as UTF-8, matching the meta charset in the head.
            Files.writeString(html.toPath(), page, StandardCharsets.UTF_8);
            return html;
        } finally {
            // In a finally block because parts can still hold streams derived from the file;
            // closeFile closes the file handle regardless of them.
            file.closeFile();
        }
    }

    /**
     * {@link SharedFileInputStream} whose {@code closeFile()} also closes the underlying file,
     * even while streams derived from it are still open.
     */
    private static final class ClosingSharedFileInputStream extends SharedFileInputStream {
        /**
         * Exposes closeFile so convertMime can release the file in one call.
         */
        ClosingSharedFileInputStream(File f) throws IOException {
            super(f);
        }

        void closeFile() throws IOException {
            // Field taken before close(), which can clear it, so the handle can still be closed in
            // the finally block.
            RandomAccessFile f = in;
            try {
                close();
            } finally {
                if (f != null) f.close();
            }
        }
    }

    /**
     * Finds the start of the header, skipping a UTF-8 BOM, leading blank lines and an mbox "From " line.
     *
     * @return byte offset of header start in {@code eml}
     */
    static int headerStart(File eml) throws IOException {
        // Only the first 16384 bytes are examined. Example: BOM, "\r\n", "From a@b x\n",
        // "Received: ..." gives i=3, then 5 after the line breaks, then the offset just past the
        // From line's '\n'. If the From line runs past the buffer, i ends at h.length+1; Math.min
        // and Math.max then make the first line empty, FIELD fails and EmlDamagedException is
        // thrown.
        byte[] h;
        try (InputStream in = new FileInputStream(eml)) { h = in.readNBytes(16384); }
        int i = 0;
        if (h.length >= 3 && (h[0] & 0xff) == 0xef && (h[1] & 0xff) == 0xbb && (h[2] & 0xff) == 0xbf) i = 3;
        while (i < h.length && (h[i] == '\r' || h[i] == '\n')) i++;
        // Case-sensitive byte match; after the loop i points just past the newline of that line.
        if (startsWith(h, i, "From ")) { while (i < h.length && h[i] != '\n') i++; i++; }
        int end = i;
        while (end < h.length && h[end] != '\n' && h[end] != '\r') end++;
        // ISO-8859-1 maps each byte to one char, so FIELD sees the raw bytes of the first line.
        String first = new String(h, Math.min(i, h.length), Math.max(0, end - i), StandardCharsets.ISO_8859_1);
        if (!FIELD.matcher(first).find()) throw new EmlDamagedException("No e-mail header at the start of the file");
        return i;
    }

    /**
     * Compares bytes to chars one by one, which is meaningful only for ASCII text; returns false
     * when fewer bytes remain than s has.
     */
    private static boolean startsWith(byte[] h, int at, String s) {
        if (at + s.length() > h.length) return false;
        for (int k = 0; k < s.length(); k++) if (h[at + k] != s.charAt(k)) return false;
        return true;
    }

    /**
     * Whether at least one header of the part is a typical e-mail header.
     */
    private static boolean looksLikeMail(MimePart msg) {
        // Header names are trimmed and lowercased before lookup; a MessagingException while
        // listing headers counts as not a mail.
        try {
            Enumeration<Header> e = msg.getAllHeaders();
            while (e.hasMoreElements()) {
                if (MAIL_HEADERS.contains(e.nextElement().getName().trim().toLowerCase(Locale.ROOT))) return true;
            }
        } catch (MessagingException e) {
            return false;
        }
        return false;
    }

    /**
     * Collector for one message; every call of message(), including those for nested messages,
     * makes its own.
     */
    private final class Msg {
        /**
         * Parts for the attachment row; referenced ones are skipped when the row is built.
         */
        final List<Part> attachments = new ArrayList<>();
        /**
         * Attached messages; each is also in attachments.
         */
        final List<Part> nested = new ArrayList<>();
        /**
         * Images placed by markers; the list index is the number in the marker.
         */
        final List<Part> deferredImages = new ArrayList<>();
        // Parts referenced by the HTML body; these are not repeated below the body or in the attachment list.
        final Set<Part> referenced = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Keys are "cid:" plus cidKey, the lowercased Content-Location and the lowercased file
         * name; resolve looks up the same forms.
         */
        final Map<String, Part> byRef = new HashMap<>();
    }

    /**
     * index runs before part so that resolve, called while the HTML body is cleaned, can find
     * parts that come later in the tree.
     */
    private String message(MimePart msg, int depth) throws IOException {
        Msg m = new Msg();
        index(msg, m, 0);
        StringBuilder body = new StringBuilder();
        part(msg, body, depth, m);
        String text = body.toString();
        // Markers are replaced only after the whole tree is rendered, because an image placed
        // before the HTML part may still be referenced by it and must then be dropped here.
        for (int i = 0; i < m.deferredImages.size(); i++) {
            Part p = m.deferredImages.get(i);
            String marker = "<!--pdf24img:" + i + "-->";
            String img = "";
            // Images the HTML body already shows are not shown a second time.
            if (!m.referenced.contains(p)) {
                String file = imageFile(p);
                if (file != null) img = "<img class=\"pdf24-inline\" src=\"" + MailText.escape(file) + "\" alt=\"\">";
            }
            text = text.replace(marker, img);
        }

        // Charset of the message's Content-Type, used to read raw 8-bit bytes in headers and
        // attachment names.
        Charset scs = charsetOf(msg);
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"pdf24-msg\"><table class=\"pdf24-head\"")
                .append(labels.isRtl() ? " dir=\"rtl\"" : "").append('>');
        String[] from = addressHeader(msg, "From", scs);
        // Sender stands in when From yields no addresses.
        if (from.length == 0) from = addressHeader(msg, "Sender", scs);
        row(sb, labels.from, from, null);
        row(sb, labels.to, addressHeader(msg, "To", scs), null);
        row(sb, labels.cc, addressHeader(msg, "Cc", scs), null);
        row(sb, labels.bcc, addressHeader(msg, "Bcc", scs), null);
        String date = headerText(msg, "Date", scs);
        if (date != null && !date.isBlank()) {
            // A date that MailText cannot parse is shown trimmed, as written.
            OffsetDateTime d = MailText.parseDate(date);
            row(sb, labels.date, new String[]{d != null ? MailText.formatDate(d, labels.locale) : date.trim()}, null);
        }
        String subject = headerText(msg, "Subject", scs);
        if (subject != null && !subject.isBlank()) row(sb, labels.subject, new String[]{subject.trim()}, "pdf24-subject");
        List<String> att = new ArrayList<>();
        // Parsed again for the attachment records; saveAttachment uses it when the modification
        // date is missing.
        OffsetDateTime mailDate = date == null ? null : MailText.parseDate(date);
        for (Part p : m.attachments) {
            if (m.referenced.contains(p)) continue;
            // size reads the whole body of each listed part to compute its decoded size.
            long size = size(p);
            // Thanks to short-circuit evaluation, saveAttachment is called only at depth 0, with a
            // directory set, and, for compound-file input, not for attached messages; each call
            // records an entry whatever its status.
            boolean clip = depth == 0 && attachmentDir != null && (!fromMsg || !m.nested.contains(p))
                    && saveAttachment(p, scs, size, mailDate).getStatus() == MailAttachments.Status.EMBEDDED;
            // The non-breaking space keeps the size next to the name.
            String item = attachmentName(p, scs) + "\u00a0(" + MailText.formatSize(size, labels.locale) + ")";
            if (clip) {
                // The first code point is put in a nowrap span together with the icon, so a line
                // break cannot separate them; offsetByCodePoints keeps a surrogate pair whole. The
                // item is never empty, as it always ends with the size.
                int first = item.offsetByCodePoints(0, 1);
                att.add("<span class=\"pdf24-att\">" + CLIP + MailText.escape(item.substring(0, first))
                        + "</span>" + MailText.escape(item.substring(first)));
            } else {
                att.add(MailText.escape(item));
            }
        }
        // The row is left out entirely when every attachment was referenced by the body.
        if (!att.isEmpty())
            sb.append("<tr><th>").append(MailText.escape(labels.attachments)).append(":</th><td dir=\"auto\">")
                    .append(String.join(", ", att)).append("</td></tr>");
        sb.append("</table><hr class=\"pdf24-sep\"><div class=\"pdf24-body\">").append(text).append("</div>");

        // Attached messages follow the body; one that nestedMessage cannot parse still appears in
        // the attachment row but gets no section.
        for (Part p : m.nested) {
            if (depth >= MAX_DEPTH) break;
            MimeMessage inner = nestedMessage(p);
            if (inner != null)
                sb.append("<div class=\"pdf24-nested\"><div class=\"pdf24-nested-title\"")
                        .append(labels.isRtl() ? " dir=\"rtl\"" : "").append('>')
                        .append(MailText.escape(labels.attachedMessage)).append("</div>")
                        .append(message(inner, depth + 1)).append("</div>");
        }
        return sb.append("</div>").toString();
    }

    /**
     * Saves one top-level attachment to {@code attachmentDir}, named by its running number, or records why it was skipped.
     */
    private MailAttachments.Attachment saveAttachment(Part p, Charset cs, long size, OffsetDateTime mailDate) {
        // Checks run in order: active content by name, type or nested parts; then the estimated
        // size; then the write; then active content by file bytes; then the decoded size. Example
        // with a 200 MiB limit and 150 MiB already saved: a part sized 60 MiB becomes TOO_LARGE
        // without being written.
        String type = baseType(p);
        boolean message = type.equals("message/rfc822") || type.equals("message/global");
        // Called for every recorded attachment, so skipped ones also reserve their names.
        String name = uniqueName(embedName(p, cs, type, message));
        // message/global is recorded as message/rfc822.
        String mime = message ? "message/rfc822" : type;
        OffsetDateTime created = dispositionDate(p, "creation-date");
        OffsetDateTime modified = dispositionDate(p, "modification-date");
        if (modified == null) modified = mailDate;
        MailAttachments.Status status;
        File file = null;
        if (MailAttachments.isActiveName(name) || MailAttachments.isActiveType(type)
                || message && nestedActive(p, 0)) {
            status = MailAttachments.Status.ACTIVE_CONTENT;
        } else if (attachmentBytes + size > maxAttachmentBytes) {
            status = MailAttachments.Status.TOO_LARGE;
        } else {
            // Named by the entry's 1-based position in attachments: the third recorded entry is
            // written as "3".
            file = new File(attachmentDir, String.valueOf(attachments.size() + 1));
            try {
                Files.createDirectories(attachmentDir.toPath());
                // From here size is the decoded byte count, which can differ from the estimate
                // passed in.
                size = writeContent(p, file);
                if (MailAttachments.isActiveFile(file)) {
                    status = MailAttachments.Status.ACTIVE_CONTENT;
                } else if (attachmentBytes + size > maxAttachmentBytes) {
                    status = MailAttachments.Status.TOO_LARGE;
                } else {
                    status = MailAttachments.Status.EMBEDDED;
                    attachmentBytes += size;
                }
            } catch (IOException | MessagingException | RuntimeException e) {
                status = MailAttachments.Status.UNREADABLE;
            }
            if (status != MailAttachments.Status.EMBEDDED) {
                file.delete();
                file = null;
            }
        }
        // The entry records the estimated size when nothing was written, otherwise the decoded
        // size.
        MailAttachments.Attachment a = new MailAttachments.Attachment(name, mime, size, created, modified,
                file, status);
        attachments.add(a);
        return a;
    }

    /**
     * Writes the transfer-decoded content of the part to {@code file} and returns the decoded size.
     */
    private long writeContent(Part p, File file) throws IOException, MessagingException {
        // Base64 and unknown or identity encodings are streamed. Quoted-printable reads up to
        // maxAttachmentBytes*3+8192 raw bytes, since each decoded byte takes up to three
        // characters; uuencode reads twice the limit. Both reads stay below Integer.MAX_VALUE so
        // the array can be allocated.
        String enc = transferEncoding(p);
        try (InputStream in = rawStream(p);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 65536)) {
            switch (enc) {
                case "base64":
                    return MailText.base64(in, out);
                case "quoted-printable": {
                    byte[] b = MailText.quotedPrintable(in.readNBytes((int) Math.min(
                            Integer.MAX_VALUE - 16L, maxAttachmentBytes * 3 + 8192)));
                    out.write(b);
                    return b.length;
                }
                case "x-uuencode", "uuencode", "x-uue": {
                    byte[] b = uudecode(in.readNBytes((int) Math.min(
                            Integer.MAX_VALUE - 16L, maxAttachmentBytes * 2)));
                    out.write(b);
                    return b.length;
                }
                default:
                    return in.transferTo(out);
            }
        }
    }

    /**
     * Whether the message attached in the part contains active content.
     */
    private boolean nestedActive(Part p, int depth) {
        // Each call starts a new part counter for the attached message's tree.
        if (depth > MAX_DEPTH) return false;
        MimeMessage inner = nestedMessage(p);
        return inner != null && partsActive(inner, depth + 1, new int[]{0});
    }

    /**
     * Searches the MIME tree for active content, by name, type or leading bytes.
     */
    private boolean partsActive(Part p, int depth, int[] count) {
        // Past the depth or part limit, a branch counts as not active.
        if (depth > MAX_DEPTH || ++count[0] > maxParts) return false;
        String type = baseType(p);
        if (type.startsWith("multipart/")) {
            MimeMultipart mm = multipart(p);
            int n = count(mm);
            for (int i = 0; i < n; i++) {
                Part c = bodyPart(mm, i);
                if (c != null && partsActive(c, depth + 1, count)) return true;
            }
        } else if (type.equals("message/rfc822") || type.equals("message/global")) {
            return nestedActive(p, depth);
        } else {
            if (MailAttachments.isActiveName(fileName(p)) || MailAttachments.isActiveType(type)) return true;
            // Checks the decoded leading bytes; head returns null for uuencoded or unreadable
            // content.
            return MailAttachments.isProgram(head(p));
        }
        return false;
    }

    /**
     * Decoded beginning of the content; {@code null} for uuencode or if unreadable.
     */
    private static byte[] head(Part p) {
        // Reads at most 8192 raw bytes before decoding, so a base64 head holds at most 6144
        // decoded bytes.
        String enc = transferEncoding(p);
        try (InputStream in = rawStream(p)) {
            byte[] raw = in.readNBytes(8192);
            return switch (enc) {
                case "base64" -> MailText.base64(raw);
                case "quoted-printable" -> MailText.quotedPrintable(raw);
                case "x-uuencode", "uuencode", "x-uue" -> null;
                default -> raw;
            };
        } catch (IOException | MessagingException e) {
            return null;
        }
    }

    /**
     * File name for a saved attachment: its own name, the subject of an attached message or a name from its type,
     * with characters unsafe in file names replaced.
     */
    private String embedName(Part p, Charset cs, String type, boolean message) {
        // Name priority: the part's own file name, then the attached message's subject plus
        // ".eml", then "attachment" with an extension chosen by type.
        String name = fileName(p);
        if (name == null && message) {
            MimeMessage inner = nestedMessage(p);
            String subject = inner == null ? null : headerText(inner, "Subject", cs);
            name = (subject != null && !subject.isBlank() ? subject.trim() : "message") + ".eml";
        }
        if (name == null) {
            String s = switch (type) {
                case "application/pdf" -> ".pdf";
                case "image/jpeg" -> ".jpg";
                case "image/png" -> ".png";
                case "image/gif" -> ".gif";
                case "text/html" -> ".html";
                case "text/calendar" -> ".ics";
                case "text/plain" -> ".txt";
                default -> ".bin";
            };
            name = "attachment" + s;
        }
        // Replaces control characters and / \ : * ? " < > | with '_'.
        name = name.replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_").trim();
        if (message && !name.toLowerCase(Locale.ROOT).endsWith(".eml")) name = name + ".eml";
        // Example: a 250-char name ending ".pdf" keeps its first 196 chars plus ".pdf", 200 in
        // all; extensions longer than 16 chars including the dot are not preserved.
        if (name.length() > 200) {
            int dot = name.lastIndexOf('.');
            String ext = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
            name = name.substring(0, 200 - ext.length()) + ext;
        }
        // A name that is empty or only dots after cleaning becomes "attachment.bin".
        return name.isEmpty() || name.matches("\\.+") ? "attachment.bin" : name;
    }

    /**
     * Makes the file name unique within the conversion.
     */
    private String uniqueName(String name) {
        // Comparison ignores case: a second "report.PDF" becomes "report (2).PDF" and a third
        // "report (3).PDF". A name whose only dot is its first character gets the suffix at the
        // end: ".env" becomes ".env (2)".
        String n = name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; !attachmentNames.add(n.toLowerCase(Locale.ROOT)); i++) n = base + " (" + i + ")" + ext;
        return n;
    }

    /**
     * Reads a date parameter of Content-Disposition, or null.
     */
    private static OffsetDateTime dispositionDate(Part p, String param) {
        // Only quoted values preceded by ';' or whitespace are found; the value is parsed by
        // MailText.parseDate and may still yield null.
        String d = header(p, "Content-Disposition");
        if (d == null) return null;
        Matcher m = Pattern.compile("[;\\s]" + param + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(d);
        return m.find() ? MailText.parseDate(m.group(1)) : null;
    }

    /**
     * Nothing is written for a missing or empty value list; several values share one cell,
     * separated by ", ".
     */
    private void row(StringBuilder sb, String label, String[] values, String cls) {
        if (values == null || values.length == 0) return;
        sb.append("<tr").append(cls != null ? " class=\"" + cls + "\"" : "").append("><th>")
                .append(MailText.escape(label)).append(":</th><td dir=\"auto\">");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(MailText.escape(values[i]));
        }
        sb.append("</td></tr>");
    }

    /**
     * Goes through the part tree and indexes the leaf parts by Content-ID, Content-Location and file name.
     */
    private void index(Part p, Msg m, int depth) {
        // Multiparts recurse, indexing at most maxParts children each; message parts are leaves
        // here, so the parts of an attached message are indexed only in that message's own Msg.
        if (depth > MAX_DEPTH) return;
        String type = baseType(p);
        if (type.startsWith("multipart/")) {
            MimeMultipart mm = multipart(p);
            int n = count(mm);
            for (int i = 0; i < n && i < maxParts; i++) {
                Part c = bodyPart(mm, i);
                if (c != null) index(c, m, depth + 1);
            }
            return;
        }
        String cid = header(p, "Content-ID");
        // putIfAbsent keeps the first part in tree order when keys repeat.
        if (cid != null) m.byRef.putIfAbsent("cid:" + cidKey(cid), p);
        String loc = header(p, "Content-Location");
        if (loc != null) m.byRef.putIfAbsent(loc.trim().toLowerCase(Locale.ROOT), p);
        // The file name can serve as a reference as well.
        String name = fileName(p);
        if (name != null) m.byRef.putIfAbsent(name.toLowerCase(Locale.ROOT), p);
    }

    /**
     * Example: " <Img1@Host> " gives "img1@host".
     */
    private static String cidKey(String cid) {
        String c = cid.trim();
        if (c.startsWith("<") && c.endsWith(">")) c = c.substring(1, c.length() - 1);
        return c.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves a reference of the HTML body (cid:, Content-Location or file name) to a local image file name, or null.
     */
    private String resolve(String ref, Msg m) {
        // Body references may percent-encode the Content-ID, so it is URL-decoded; '+' is first
        // turned into %2B because URLDecoder would otherwise make it a space. Example:
        // "cid:part1%40host" looks up "cid:part1@host".
        String key;
        if (ref.regionMatches(true, 0, "cid:", 0, 4)) {
            String id = ref.substring(4);
            try {
                id = URLDecoder.decode(id.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // leaves as is
            }
            key = "cid:" + cidKey(id);
        } else {
            // Other references match lowercased Content-Location values or file names exactly,
            // after trimming.
            key = ref.trim().toLowerCase(Locale.ROOT);
        }
        Part p = m.byRef.get(key);
        if (p == null) return null;
        String file = imageFile(p);
        // Only a part that was written as an image counts as referenced; a referenced part that
        // isn't a known image stays in the attachment row.
        if (file != null) m.referenced.add(p);
        return file;
    }

    /**
     * Renders a MIME part into {@code out} and collects its attachments and attached messages in {@code m}.
     */
    private void part(Part p, StringBuilder out, int depth, Msg m) throws IOException {
        // partCount is reset only in convertMime, so the limit covers all messages of one
        // conversion.
        if (++partCount > maxParts || depth > MAX_DEPTH) return;
        // Branch order matters: attached messages go to nested before isAttachment is asked, and a
        // part with disposition attachment is never shown inline, even if it is HTML or an image.
        String type = baseType(p);
        if (type.startsWith("multipart/")) {
            multipartPart(p, type.substring("multipart/".length()), out, depth, m);
        } else if (type.equals("message/rfc822") || type.equals("message/global")) {
            // Attached message: listed as an attachment and rendered after the body.
            m.attachments.add(p);
            m.nested.add(p);
        } else if (isAttachment(p, type)) {
            m.attachments.add(p);
        } else if (type.equals("text/html")) {
            html(p, out, m);
        } else if (type.equals("text/plain") || type.equals("text/enriched") || type.equals("text/richtext")
                || type.equals("message/delivery-status") || type.equals("message/disposition-notification")
                || type.equals("text/rfc822-headers") || type.equals("message/global-delivery-status")) {
            plain(p, out);
        } else if (isPicture(p, type)) {
            // Written out later, unless the HTML body references the image. Named images are also listed as attachments.
            out.append("<!--pdf24img:").append(m.deferredImages.size()).append("-->");
            m.deferredImages.add(p);
            // A named image is both placed and listed; if the body references it, both are
            // dropped.
            if (fileName(p) != null) m.attachments.add(p);
        } else {
            m.attachments.add(p);
        }
    }

    /**
     * An unparseable multipart (count -1) is shown as plain text of its body.
     */
    private void multipartPart(Part p, String sub, StringBuilder out, int depth, Msg m) throws IOException {
        MimeMultipart mm = multipart(p);
        int n = count(mm);
        if (n < 0) {
            plain(p, out);
            return;
        }
        List<Part> parts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Part c = bodyPart(mm, i);
            if (c != null) parts.add(c);
        }
        // Alternatives render one child, related renders the root and lists every other
        // non-multipart child, signed renders only the first child, and other subtypes render each
        // child in its own div.
        switch (sub) {
            case "alternative":
                Part best = alternative(parts);
                if (best != null) part(best, out, depth + 1, m);
                break;
            case "related":
                Part root = relatedRoot(p, parts);
                if (root != null) part(root, out, depth + 1, m);
                for (Part c : parts) {
                    // Listed children that the root's HTML references are filtered out again in
                    // message().
                    if (c != root && !baseType(c).startsWith("multipart/")) m.attachments.add(c);
                }
                break;
            case "signed":
                if (!parts.isEmpty()) part(parts.get(0), out, depth + 1, m);
                break;
            default:
                for (Part c : parts) {
                    StringBuilder sb = new StringBuilder();
                    part(c, sb, depth + 1, m);
                    // Children that produce no output, such as attachments or blank text, get no
                    // div.
                    if (sb.length() > 0) out.append("<div class=\"pdf24-part\">").append(sb).append("</div>");
                }
                break;
        }
    }

    /**
     * Picks the part of multipart/alternative to show: the last HTML or multipart part, else the last plain text,
     * else the first part.
     */
    private static Part alternative(List<Part> parts) {
        // Later parts overwrite earlier ones, so the last match of each kind wins. Examples:
        // [text/plain, text/html] gives the HTML part; [text/plain, image/png] gives the text
        // part; [image/png] gives the image.
        Part html = null;
        Part text = null;
        for (Part c : parts) {
            String t = baseType(c);
            if (isAttachment(c, t)) continue;
            if (t.equals("text/html") || t.startsWith("multipart/")) html = c;
            else if (t.equals("text/plain") || t.equals("text/enriched")) text = c;
        }
        // preference was ordered from rich text to plaintext
        return html != null ? html : text != null ? text : parts.isEmpty() ? null : parts.get(0);
    }

    /**
     * Root part of multipart/related: the one named by the start parameter, or the first one.
     */
    private static Part relatedRoot(Part p, List<Part> parts) {
        // The start parameter and Content-IDs are compared through cidKey, so angle brackets and
        // case do not matter.
        String start = param(p, "start");
        if (start != null) {
            String key = cidKey(start);
            for (Part c : parts) {
                String cid = header(c, "Content-ID");
                if (cid != null && cidKey(cid).equals(key)) return c;
            }
        }
        return parts.isEmpty() ? null : parts.get(0);
    }

    /**
     * Sanitizes the HTML body and resolves its image references through {@link #resolve}.
     */
    private void html(Part p, StringBuilder out, Msg m) throws IOException {
        // Text counts against the text limit; the charset comes from Content-Type, else from a
        // meta tag in the bytes.
        byte[] b = text(p);
        String cs = param(p, "charset");
        if (cs == null) cs = MailText.htmlMetaCharset(b);
        String html = MailText.decode(b, cs);
        // The callback maps each image reference to a local file name and marks the part as
        // referenced.
        MailHtmlSanitizer.Result r = MailHtmlSanitizer.clean(html, ref -> resolve(ref, m));
        out.append("<div class=\"pdf24-html\"");
        if (r.bodyDir != null) out.append(" dir=\"").append(r.bodyDir).append('"');
        if (!r.bodyStyle.isBlank()) out.append(" style=\"").append(MailText.escape(r.bodyStyle)).append('"');
        out.append('>').append(r.styles).append(r.body).append("</div>");
    }

    /**
     * Flowed text and DelSp follow the Content-Type parameters; blank text adds nothing, so its
     * div is left out.
     */
    private void plain(Part p, StringBuilder out) throws IOException {
        byte[] b = text(p);
        String text = MailText.decode(b, param(p, "charset"));
        boolean flowed = "flowed".equalsIgnoreCase(param(p, "format"));
        boolean delSp = "yes".equalsIgnoreCase(param(p, "delsp"));
        if (!text.isBlank()) out.append(MailText.plainToHtml(text, flowed, delSp));
    }

    /**
     * Reads the decoded content of a text part and counts its length against the text limit.
     */
    private byte[] text(Part p) throws IOException {
        // Example with a 10,000,000 limit and 9,999,000 used: room 1,000, so content rejects more
        // than 4,000 decoded bytes; a 3,000-byte part brings the total to 10,002,000 and the
        // second check throws.
        long room = maxTextChars - textChars;
        byte[] b = room <= 0 ? null : content(p, room * 4L);
        if (b == null) throw new EmlTooLargeException("Text of the mail over " + maxTextChars + " characters");
        textChars += b.length;
        if (textChars > maxTextChars)
            throw new EmlTooLargeException("Text of the mail over " + maxTextChars + " characters");
        return b;
    }

    /**
     * Example: application/octet-stream named "photo.JPG" gives "jpg" and counts as an image.
     */
    private static boolean isPicture(Part p, String type) {
        if (type.startsWith("image/")) return true;
        if (type.equals("application/octet-stream")) {
            String name = fileName(p);
            String ext = name == null ? "" : name.replaceAll("^.*\\.", "").toLowerCase(Locale.ROOT);
            return Set.of("png", "jpg", "jpeg", "gif", "webp", "bmp").contains(ext);
        }
        return false;
    }

    /**
     * Writes the image of the part once into the output directory and returns its file name, or null.
     */
    private String imageFile(Part p) {
        // containsKey is needed because null is cached for failures and non-images.
        if (imageFiles.containsKey(p)) return imageFiles.get(p);
        String name = null;
        try {
            byte[] b = content(p, MAX_IMAGE_BYTES);
            // The extension comes from the sniffed format, not the declared type; unknown formats
            // are not written.
            String ext = b == null ? null : sniff(b);
            // An image that would push the total past the budget is skipped; later smaller images
            // may still fit.
            if (ext != null && imageBytes + b.length <= maxImageBytesTotal) {
                imageBytes += b.length;
                name = "img" + (++imageCount) + "." + ext;
                Files.write(new File(outDir, name).toPath(), b);
            }
        } catch (IOException e) {
            name = null;
        }
        imageFiles.put(p, name);
        return name;
    }

    /**
     * File extension for the image format of the bytes, or {@code null} if not a known image.
     */
    static String sniff(byte[] b) {
        // Fewer than 12 bytes is never an image here; checks are fixed signatures, then a text
        // test on the first 1024 bytes for SVG.
        if (b.length < 12) return null;
        int b0 = b[0] & 0xff;
        int b1 = b[1] & 0xff;
        if (b0 == 0x89 && b1 == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b0 == 0xff && b1 == 0xd8 && (b[2] & 0xff) == 0xff) return "jpg";
        if (b0 == 'G' && b1 == 'I' && b[2] == 'F' && b[3] == '8') return "gif";
        if (b0 == 'R' && b1 == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P')
            return "webp";
        if (b0 == 'B' && b1 == 'M') return "bmp";
        if (b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p' && b[8] == 'a' && b[9] == 'v' && b[10] == 'i')
            return "avif";
        String head = new String(b, 0, Math.min(b.length, 1024), StandardCharsets.ISO_8859_1).trim();
        if ((head.startsWith("<?xml") || head.startsWith("<svg") || head.startsWith("<!--")) && head.contains("<svg"))
            return "svg";
        return null;
    }

    /**
     * Decoded content of the part, or {@code null} if it would be longer than {@code max} bytes or is unreadable.
     */
    private static byte[] content(Part p, long max) throws IOException {
        // The raw read limit follows from the decoded one: base64 needs 4 chars per 3 bytes plus
        // 8192 for line breaks, quoted-printable up to 3 chars per byte. Example: 40 MiB base64
        // gives 55,932,244 raw bytes.
        String enc = transferEncoding(p);
        long rawMax = enc.equals("base64") ? max / 3 * 4 + 8192
                : enc.equals("quoted-printable") ? max * 3 + 8192 : max;
        byte[] raw;
        try (InputStream in = rawStream(p)) {
            // Reading one byte more than the limit shows whether the body exceeds it.
            raw = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 16L, rawMax + 1));
            if (raw.length > rawMax) return null;
        } catch (MessagingException e) {
            return null;
        }
        byte[] b = switch (enc) {
            case "base64" -> MailText.base64(raw);
            case "quoted-printable" -> MailText.quotedPrintable(raw);
            case "x-uuencode", "uuencode", "x-uue" -> uudecode(raw);
            default -> raw;
        };
        return b.length > max ? null : b;
    }

    /**
     * Decodes uuencoded bytes; if decoding fails, returns the raw bytes.
     */
    private static byte[] uudecode(byte[] raw) {
        // Any decoding failure returns the input unchanged.
        try (InputStream in = MimeUtility.decode(new ByteArrayInputStream(raw), "uuencode")) {
            return in.readAllBytes();
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * Decoded size of the part body (for list of attachments) without storing the content.
     */
    private static long size(Part p) {
        // Base64 is counted while streaming; quoted-printable decodes the first 64 MiB and adds
        // the remaining raw bytes undecoded; other encodings count raw bytes. Errors give 0.
        String enc = transferEncoding(p);
        try (InputStream in = rawStream(p)) {
            if (enc.equals("base64")) return MailText.base64Length(in);
            if (enc.equals("quoted-printable")) {
                byte[] b = in.readNBytes(64 << 20);
                return MailText.quotedPrintable(b).length + in.transferTo(OutputStream.nullOutputStream());
            }
            return in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException | MessagingException e) {
            return 0;
        }
    }

    /**
     * Undecoded content of the part; for other parts than MIME body parts and messages, {@link Part#getInputStream()}.
     */
    private static InputStream rawStream(Part p) throws MessagingException, IOException {
        // Raw streams skip transfer decoding, so callers decode with their own size limits.
        if (p instanceof MimeBodyPart b) return b.getRawInputStream();
        if (p instanceof MimeMessage m) return m.getRawInputStream();
        return p.getInputStream();
    }

    private static String transferEncoding(Part p) {
        // A missing header means 7bit; parenthesized comments are removed. Example: "BASE64 (x)"
        // gives "base64"; "B" also gives "base64".
        String e = header(p, "Content-Transfer-Encoding");
        if (e == null) return "7bit";
        e = e.replaceAll("\\(.*?\\)", "").trim().toLowerCase(Locale.ROOT);
        return e.equals("b") ? "base64" : e;
    }

    /**
     * Parses the message attached in the part, or null if it is unreadable or does not look like a mail.
     */
    private MimeMessage nestedMessage(Part p) {
        // Base64 and quoted-printable bodies are decoded in memory up to 64 MiB; others are parsed
        // from the raw stream. Each call parses again.
        try {
            String enc = transferEncoding(p);
            InputStream in;
            if (enc.equals("base64") || enc.equals("quoted-printable")) {
                byte[] b = content(p, 64L << 20);
                if (b == null) return null;
                in = new ByteArrayInputStream(b);
            } else {
                in = rawStream(p);
            }
            MimeMessage m = new MimeMessage(session, in);
            return looksLikeMail(m) ? m : null;
        } catch (IOException | MessagingException e) {
            return null;
        }
    }

    /**
     * Parses the multipart content of the part once and caches it; null if unreadable.
     */
    private MimeMultipart multipart(Part p) {
        // Null is cached too, so an unparseable part is tried once; a part that isn't a MimePart
        // fails the cast and caches null.
        if (multiparts.containsKey(p)) return multiparts.get(p);
        MimeMultipart mm;
        try {
            mm = new MimeMultipart(new MimePartDataSource((MimePart) p));
        } catch (Exception e) {
            mm = null;
        }
        multiparts.put(p, mm);
        return mm;
    }

    /**
     * -1 separates unreadable from empty (0); loops over it then run no times.
     */
    private static int count(MimeMultipart mm) {
        if (mm == null) return -1;
        try {
            return mm.getCount();
        } catch (Exception e) {
            return -1;
        }
    }

    private static Part bodyPart(MimeMultipart mm, int i) {
        try {
            return mm.getBodyPart(i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or unmatched Content-Type gives text/plain.
     */
    static String baseType(Part p) {
        String ct = header(p, "Content-Type");
        if (ct == null) return "text/plain";
        Matcher m = TYPE.matcher(ct);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "text/plain";
    }

    /**
     * The ContentType parser is tried first; the regex fallback stops at a quote, ';' or
     * whitespace, so `text/plain; charset="utf-8` with no closing quote gives "utf-8".
     */
    private static String param(Part p, String name) {
        String ct = header(p, "Content-Type");
        if (ct == null) return null;
        try {
            String v = new ContentType(ct).getParameter(name);
            if (v != null) return v;
        } catch (Exception e) {
            // Malformed Content-Type; fall back to the pattern below
        }
        Matcher m = Pattern.compile("[;\\s]" + Pattern.quote(name) + "\\s*=\\s*\"?([^\";\\s]*)",
                Pattern.CASE_INSENSITIVE).matcher(ct);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Only the first value, unfolded; a read failure counts as missing.
     */
    private static String header(Part p, String name) {
        try {
            String[] v = p.getHeader(name);
            return v == null || v.length == 0 ? null : MailText.unfold(v[0]);
        } catch (MessagingException e) {
            return null;
        }
    }

    private static Charset charsetOf(Part msg) {
        return MailText.charset(param(msg, "charset"));
    }

    /**
     * Raw 8-bit bytes are read with cs before encoded words are decoded.
     */
    private static String headerText(Part p, String name, Charset cs) {
        String v = header(p, name);
        return v == null ? null : MailText.decodeWords(MailText.header8bit(v, cs));
    }

    /**
     * Addresses from every occurrence of the header are joined in one array.
     */
    private static String[] addressHeader(Part p, String name, Charset cs) {
        String[] all;
        try {
            all = p.getHeader(name);
        } catch (MessagingException e) {
            all = null;
        }
        if (all == null) return new String[0];
        List<String> list = new ArrayList<>();
        for (String v : all) list.addAll(MailText.addresses(MailText.header8bit(MailText.unfold(v), cs)));
        return list.toArray(new String[0]);
    }

    /**
     * Example: "Attachment; filename=x" gives "attachment".
     */
    private static String disposition(Part p) {
        String d = header(p, "Content-Disposition");
        if (d == null) return null;
        Matcher m = Pattern.compile("^\\s*([A-Za-z-]+)").matcher(d);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
    }

    /**
     * An inline disposition, or a nameless part without one, is never an attachment here.
     */
    private static boolean isAttachment(Part p, String type) {
        String d = disposition(p);
        if ("attachment".equals(d)) return true;
        // Without a disposition, a named part is an attachment unless it is text, multipart or a message.
        if (d == null && fileName(p) != null)
            return !type.equals("text/plain") && !type.equals("text/html")
                    && !type.startsWith("multipart/") && !type.startsWith("message/");
        return false;
    }

    /**
     * File name of the part, decoded and without any path, or null.
     */
    static String fileName(Part p) {
        // getFileName is tried first; the fallback regex looks for filename= or name= in
        // Content-Disposition, then Content-Type.
        String name = null;
        try {
            name = p.getFileName();
        } catch (Exception e) {
            // Malformed header; fall back to the pattern below
        }
        if (name == null) {
            for (String h : new String[]{"Content-Disposition", "Content-Type"}) {
                String v = header(p, h);
                if (v == null) continue;
                Matcher m = Pattern.compile("(?:file)?name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE).matcher(v);
                if (m.find()) {
                    name = m.group(1) != null ? m.group(1) : m.group(2);
                    break;
                }
            }
        }
        if (name == null) return null;
        name = MailText.decodeWords(MailText.header8bit(name, null));
        // Drops any path: "C:\docs\a.pdf" gives "a.pdf"; a name that is empty after this gives
        // null.
        name = name.replaceAll("^.*[/\\\\]", "").trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * Display name for the attachment row; the last resort is the type itself, such as
     * "application/zip".
     */
    private String attachmentName(Part p, Charset cs) {
        String name = fileName(p);
        if (name != null) return name;
        String type = baseType(p);
        if (type.startsWith("message/")) {
            MimeMessage inner = nestedMessage(p);
            String subject = inner == null ? null : headerText(inner, "Subject", cs);
            return (subject != null && !subject.isBlank() ? subject.trim() : "message") + ".eml";
        }
        return type;
    }
}
