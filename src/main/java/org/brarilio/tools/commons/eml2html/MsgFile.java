/*
 * Reads one MAPI message stored in a compound file. Fixed-size values such as longs, booleans and
 * times are loaded once, in the constructor, from the 16-byte records of the property stream into
 * a map keyed by property id. Strings and binary values are instead read on demand from substreams
 * whose names are built from id and type. The constructor picks the 8-bit charset once, and every
 * string lookup then reuses it. Recipients and attachments are built and cached on first call, and
 * an attachment holding an embedded message gets its own MsgFile over the same CompoundFile, one
 * level deeper.
 */
package org.brarilio.tools.commons.eml2html;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A single MAPI message, as it lives either in the top-level
 * {@code __properties_version1.0} of a .msg file or inline in an attachment's
 * object sub-storage. Recipients and attachments are read lazily on first access.
 */
final class MsgFile {

    /**
     * Property type codes, the low 16 bits of a tag; they are compared with Fixed.type and used as
     * the last four hex digits of substream names.
     */
    static final int PT_LONG = 0x0003, PT_BOOLEAN = 0x000B, PT_OBJECT = 0x000D,
            PT_STRING8 = 0x001E, PT_UNICODE = 0x001F, PT_SYSTIME = 0x0040, PT_BINARY = 0x0102;

    /**
     * Property ids, the high 16 bits of a tag; they serve both as keys of the fixed map and as the
     * first four hex digits of substream names.
     */
    static final int SUBJECT = 0x0037, CLIENT_SUBMIT_TIME = 0x0039,
            SENT_REPRESENTING_NAME = 0x0042, SENT_REPRESENTING_ADDRTYPE = 0x0064,
            SENT_REPRESENTING_EMAIL = 0x0065, TRANSPORT_HEADERS = 0x007D, MESSAGE_CLASS = 0x001A,
            RECIPIENT_TYPE = 0x0C15, SENDER_NAME = 0x0C1A, SENDER_ADDRTYPE = 0x0C1E,
            SENDER_EMAIL = 0x0C1F, DISPLAY_BCC = 0x0E02, DISPLAY_CC = 0x0E03,
            DISPLAY_TO = 0x0E04, BODY = 0x1000, RTF_COMPRESSED = 0x1009, HTML = 0x1013,
            DISPLAY_NAME = 0x3001, ADDRTYPE = 0x3002, EMAIL = 0x3003,
            ATTACH_DATA = 0x3701, ATTACH_FILENAME = 0x3704, ATTACH_METHOD = 0x3705,
            ATTACH_LONG_FILENAME = 0x3707, ATTACH_MIME_TAG = 0x370E,
            ATTACH_CONTENT_ID = 0x3712, ATTACH_CONTENT_LOCATION = 0x3713, ATTACH_FLAGS = 0x3714,
            SMTP_ADDRESS = 0x39FE, INTERNET_CPID = 0x3FDE, MESSAGE_CPID = 0x3FFD,
            SENDER_SMTP = 0x5D01, SENT_REPRESENTING_SMTP = 0x5D02,
            RECIPIENT_DISPLAY_NAME = 0x5FF6,
            DELIVERY_TIME = 0x0E06,
            /** PR_ATTACHMENT_HIDDEN. */
            ATTACHMENT_HIDDEN = 0x7FFE;

    /** Upper bound for a single property stream (200 MiB). */
    static final long MAX_PROPERTY = 200L * 1024 * 1024;
    /** Upper bound for recipients and attachments per message. */
    static final int MAX_ITEMS = 2000;

    /**
     * The type is the tag's low 16 bits, and the value is the record's 8 raw value bytes; PT_LONG
     * and PT_BOOLEAN use only the first 4, while PT_SYSTIME uses all 8.
     */
    private record Fixed(int type, byte[] value) {}

    record Recipient(int type, String name, String address) {}

    /**
     * For an embedded message, message is set and data stays null; otherwise size is the data
     * stream length, or -1 when there is none.
     */
    static final class Attachment {
        String fileName;
        /** From PR_ATTACH_MIME_TAG; null if not present. */
        String mimeType;
        String contentId;
        String contentLocation;
        int method;
        /** From PR_ATTACHMENT_HIDDEN. */
        boolean hidden;
        int flags;
        byte[] data;
        long size;
        MsgFile message;
    }

    private final CompoundFile cf;
    private final CompoundFile.Entry storage;
    /**
     * When a stream repeats a property id, putIfAbsent keeps only the first record.
     */
    private final Map<Integer, Fixed> fixed = new HashMap<>();
    private final Charset charset8;
    /**
     * Zero for the top-level message; each embedded level adds one, and no messages are built past
     * depth 20.
     */
    private final int depth;
    private List<Recipient> recipients;
    private List<Attachment> attachments;

    MsgFile(CompoundFile cf) throws IOException {
        // The top-level property stream has a 32-byte header; recipient and attachment streams use
        // 8 and embedded messages use 24.
        this(cf, cf.root(), 32, 0);
    }

    private MsgFile(CompoundFile cf, CompoundFile.Entry storage, int headerSize, int depth)
            throws IOException {
        this.cf = cf;
        this.storage = storage;
        this.depth = depth;
        readFixed(storage, headerSize, fixed);
        Charset cs = null;
        Integer cp = longValue(MESSAGE_CPID);
        if (cp != null) cs = codePage(cp);
        // cp is reassigned inside the condition, so INTERNET_CPID is used only when MESSAGE_CPID
        // is absent or maps to no charset.
        if (cs == null && (cp = longValue(INTERNET_CPID)) != null) cs = codePage(cp);
        charset8 = cs != null ? cs : Charset.forName("windows-1252");
    }

    /**
     * Requires the property stream plus at least one message class (0x001A), subject or body
     * stream in either string form.
     */
    static boolean isMessage(CompoundFile cf) {
        return cf.root().child("__properties_version1.0") != null
                && (cf.root().child(name(0x001A, PT_UNICODE)) != null
                || cf.root().child(name(0x001A, PT_STRING8)) != null
                || cf.root().child(name(SUBJECT, PT_UNICODE)) != null
                || cf.root().child(name(SUBJECT, PT_STRING8)) != null
                || cf.root().child(name(BODY, PT_BINARY)) != null
                || cf.root().child(name(BODY, PT_UNICODE)) != null
                || cf.root().child(name(BODY, PT_STRING8)) != null);
    }

    private void readFixed(CompoundFile.Entry folder, int headerSize, Map<Integer, Fixed> into)
            throws IOException {
        CompoundFile.Entry e = folder.child("__properties_version1.0");
        if (e == null) return;
        // Caps the read at the header plus 100,000 records, and the loop condition drops a
        // trailing partial record.
        byte[] b = cf.read(e, 16 * 100_000L + headerSize);
        for (int o = headerSize; o + 16 <= b.length; o += 16) {
            // The id sits in the high half and the type in the low half, e.g. 0x0037001F splits
            // into SUBJECT and PT_UNICODE; bytes 4 to 7 of each record are skipped.
            int tag = CompoundFile.i32(b, o);
            byte[] v = new byte[8];
            System.arraycopy(b, o + 8, v, 0, 8);
            into.putIfAbsent(tag >>> 16, new Fixed(tag & 0xFFFF, v));
        }
    }

    Integer longValue(int id) {
        return longValue(fixed, id);
    }

    private static Integer longValue(Map<Integer, Fixed> f, int id) {
        Fixed v = f.get(id);
        if (v == null) return null;
        // Booleans come back as their raw int, so callers treat any nonzero value as true.
        if (v.type == PT_LONG || v.type == PT_BOOLEAN) return CompoundFile.i32(v.value, 0);
        return null;
    }

    Instant time(int id) {
        Fixed v = fixed.get(id);
        if (v == null || v.type != PT_SYSTIME) return null;
        // Joins two unsigned little-endian halves into a FILETIME count of 100-ns ticks;
        // 11,644,473,600 is the number of seconds between the FILETIME and Unix epochs.
        long ft = CompoundFile.u32(v.value, 0) | CompoundFile.u32(v.value, 4) << 32;
        // This also rejects values with the top bit set, since they read as negative longs.
        if (ft <= 0) return null;
        long seconds = ft / 10_000_000 - 11_644_473_600L;
        // Keeps results within ten billion seconds of the Unix epoch; anything further is treated
        // as no value.
        if (seconds < -10_000_000_000L || seconds > 10_000_000_000L) return null;
        // The leftover ticks times 100 give nanoseconds, e.g. 116,444,736,000,000,123 ticks gives
        // epoch second 0 with 12,300 ns.
        return Instant.ofEpochSecond(seconds, ft % 10_000_000 * 100);
    }

    String string(int id) throws IOException {
        return string(storage, id, charset8);
    }

    /**
     * The Unicode stream wins over the 8-bit one, and when neither exists the result is null.
     */
    private String string(CompoundFile.Entry folder, int id, Charset cs8) throws IOException {
        CompoundFile.Entry e = folder.child(name(id, PT_UNICODE));
        if (e != null) {
            return trimNul(new String(cf.read(e, MAX_PROPERTY), StandardCharsets.UTF_16LE));
        }
        e = folder.child(name(id, PT_STRING8));
        if (e != null) {
            return trimNul(decode8(cf.read(e, MAX_PROPERTY), cs8));
        }
        return null;
    }

    /**
     * Decodes 8-bit text: if it contains non-ASCII bytes that form valid strict UTF-8, it is
     * taken as UTF-8; otherwise the given code page is used.
     */
    static String decode8(byte[] b, Charset cs) {
        // Pure-ASCII input skips the UTF-8 attempt, and so does a charset that is already UTF-8;
        // e.g. bytes C3 A9 under windows-1252 come out as "é" rather than "Ã©".
        boolean nonAscii = false;
        for (byte x : b) if (x < 0) { nonAscii = true; break; }
        if (nonAscii && !cs.equals(StandardCharsets.UTF_8)) {
            String utf8 = MailText.strictUtf8(b);
            if (utf8 != null) return utf8;
        }
        return new String(b, cs);
    }

    byte[] binary(int id) throws IOException {
        return binary(storage, id, MAX_PROPERTY);
    }

    private byte[] binary(CompoundFile.Entry folder, int id, long max) throws IOException {
        CompoundFile.Entry e = folder.child(name(id, PT_BINARY));
        return e == null ? null : cf.read(e, max);
    }

    private long binarySize(CompoundFile.Entry folder, int id) {
        CompoundFile.Entry e = folder.child(name(id, PT_BINARY));
        // Returns -1 for a missing stream, so callers can tell it apart from an empty one of size
        // 0.
        return e == null ? -1 : e.size;
    }

    /**
     * Tries the binary HTML stream first, then the Unicode stream re-encoded as UTF-8 behind the
     * three-byte UTF-8 byte order mark, and last the raw 8-bit stream with no charset conversion.
     */
    byte[] htmlBytes() throws IOException {
        byte[] b = binary(HTML);
        if (b != null) return b;
        CompoundFile.Entry e = storage.child(name(HTML, PT_UNICODE));
        if (e != null) {
            String s = trimNul(new String(cf.read(e, MAX_PROPERTY), StandardCharsets.UTF_16LE));
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            byte[] r = new byte[u.length + 3];
            r[0] = (byte) 0xEF;
            r[1] = (byte) 0xBB;
            r[2] = (byte) 0xBF;
            System.arraycopy(u, 0, r, 3, u.length);
            return r;
        }
        e = storage.child(name(HTML, PT_STRING8));
        return e == null ? null : cf.read(e, MAX_PROPERTY);
    }

    Integer internetCodePage() {
        return longValue(INTERNET_CPID);
    }

    int depth() {
        return depth;
    }

    /**
     * Each recipient is a substorage with its own property stream, which has an 8-byte header.
     */
    List<Recipient> recipients() throws IOException {
        if (recipients != null) return recipients;
        recipients = new ArrayList<>();
        for (CompoundFile.Entry e : sortedChildren("__recip_version1.0_#")) {
            Map<Integer, Fixed> props = new HashMap<>();
            readFixed(e, 8, props);
            Integer type = longValue(props, RECIPIENT_TYPE);
            String name = string(e, RECIPIENT_DISPLAY_NAME, charset8);
            // When the recipient display name is missing or blank, the plain display name is used.
            if (name == null || name.isBlank()) name = string(e, DISPLAY_NAME, charset8);
            String addr = smtp(string(e, ADDRTYPE, charset8), string(e, EMAIL, charset8),
                    string(e, SMTP_ADDRESS, charset8));
            // A missing type defaults to 1, and only the low 4 bits are kept, e.g. 0x10000002
            // becomes 2.
            recipients.add(new Recipient(type == null ? 1 : type & 0x0F, name, addr));
            // Stops once MAX_ITEMS recipients are collected, so later substorages are never read.
            if (recipients.size() >= MAX_ITEMS) break;
        }
        return recipients;
    }

    List<Attachment> attachments() throws IOException {
        if (attachments != null) return attachments;
        attachments = new ArrayList<>();
        for (CompoundFile.Entry e : sortedChildren("__attach_version1.0_#")) {
            Map<Integer, Fixed> props = new HashMap<>();
            readFixed(e, 8, props);
            Attachment a = new Attachment();
            Integer m = longValue(props, ATTACH_METHOD);
            // A missing method defaults to 1; only method 5 with an object storage is treated as
            // an embedded message.
            a.method = m == null ? 1 : m;
            Integer h = longValue(props, ATTACHMENT_HIDDEN);
            a.hidden = h != null && h != 0;
            Integer f = longValue(props, ATTACH_FLAGS);
            a.flags = f == null ? 0 : f;
            // The file name falls back from the long name to the short name, then the display
            // name, and for embedded messages to the subject.
            a.fileName = string(e, ATTACH_LONG_FILENAME, charset8);
            if (a.fileName == null || a.fileName.isBlank()) {
                a.fileName = string(e, ATTACH_FILENAME, charset8);
            }
            if (a.fileName == null || a.fileName.isBlank()) {
                a.fileName = string(e, DISPLAY_NAME, charset8);
            }
            a.mimeType = string(e, ATTACH_MIME_TAG, charset8);
            a.contentId = string(e, ATTACH_CONTENT_ID, charset8);
            a.contentLocation = string(e, ATTACH_CONTENT_LOCATION, charset8);
            // 0x3701 is ATTACH_DATA; here it is looked up with the object type, naming a
            // substorage instead of a binary stream.
            CompoundFile.Entry obj = e.child(name(0x3701, PT_OBJECT));
            if (a.method == 5 && obj != null && obj.storage) {
                // If the depth limit is hit, message stays null and no data is read either, since
                // the else branch is skipped.
                if (depth + 1 <= 20) { // guard against pathological nesting
                    a.message = new MsgFile(cf, obj, 24, depth + 1);
                    if (a.fileName == null || a.fileName.isBlank()) {
                        a.fileName = a.message.string(SUBJECT);
                    }
                }
            } else {
                // Size comes from the directory entry before any read, so an oversized stream
                // keeps its size but its data stays null.
                a.size = binarySize(e, ATTACH_DATA);
                if (a.size >= 0 && a.size <= MAX_PROPERTY) {
                    a.data = binary(e, ATTACH_DATA, MAX_PROPERTY);
                }
            }
            attachments.add(a);
            if (attachments.size() >= MAX_ITEMS) break;
        }
        return attachments;
    }

    /**
     * Matches only storages whose names start with the prefix, ignoring case, and sorts them by
     * name, so the order does not depend on directory order.
     */
    private List<CompoundFile.Entry> sortedChildren(String prefix) {
        List<CompoundFile.Entry> list = new ArrayList<>();
        for (CompoundFile.Entry c : storage.list()) {
            if (c.storage && c.name.toUpperCase(Locale.ROOT)
                    .startsWith(prefix.toUpperCase(Locale.ROOT))) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return list;
    }

    /**
     * SMTP_ADDRESS wins when it contains '@'; otherwise the email is used only when the address
     * type is blank or SMTP, so type "EX" with an '@' address gives null.
     */
    static String smtp(String addrType, String email, String smtp) {
        if (smtp != null && smtp.contains("@")) return smtp.trim();
        if (email != null && email.contains("@") && (addrType == null || addrType.isBlank()
                || addrType.equalsIgnoreCase("SMTP"))) {
            return email.trim();
        }
        return null;
    }

    private static String name(int id, int type) {
        // Builds the substream name from id and type, each as four uppercase hex digits, e.g.
        // name(0x0037, 0x001F) gives "__substg1.0_0037001F".
        return String.format(Locale.ROOT, "__substg1.0_%04X%04X", id, type);
    }

    private static String trimNul(String s) {
        // Strips only trailing U+0000 characters, which are the stored string terminators.
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == 0) end--;
        return s.substring(0, end);
    }

    /**
     * Maps a Windows code page number to a Java charset and returns null when the number is
     * unknown; 1250 to 1258 map directly, e.g. 1252 becomes windows-1252.
     */
    static Charset codePage(int cp) {
        String name;
        switch (cp) {
            case 20127 -> name = "US-ASCII";
            case 50220, 50221, 50222 -> name = "ISO-2022-JP";
            case 51932 -> name = "EUC-JP";
            case 51949 -> name = "EUC-KR";
            case 52936 -> name = "x-ISO-2022-CN-GB";
            case 54936 -> name = "GB18030";
            case 65001 -> name = "UTF-8";
            case 874 -> name = "x-windows-874";
            case 932 -> name = "windows-31j";
            case 936 -> name = "GBK";
            case 949 -> name = "x-windows-949";
            case 950 -> name = "x-windows-950";
            case 1200 -> name = "UTF-16LE";
            case 1201 -> name = "UTF-16BE";
            case 10000 -> name = "x-MacRoman";
            case 20866 -> name = "KOI8-R";
            case 21866 -> name = "KOI8-U";
            case 28591 -> name = "ISO-8859-1";
            case 28592 -> name = "ISO-8859-2";
            case 28593 -> name = "ISO-8859-3";
            case 28594 -> name = "ISO-8859-4";
            case 28595 -> name = "ISO-8859-5";
            case 28596 -> name = "ISO-8859-6";
            case 28597 -> name = "ISO-8859-7";
            case 28598, 38598 -> name = "ISO-8859-8";
            case 28599 -> name = "ISO-8859-9";
            case 28603 -> name = "ISO-8859-13";
            case 28605 -> name = "ISO-8859-15";
            default -> name = cp >= 1250 && cp <= 1258 ? "windows-" + cp : null;
        }
        if (name == null) return null;
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
