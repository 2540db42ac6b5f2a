package org.brarilio.tools.commons.eml2html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Decides which mail attachments may be embedded as PDF embedded files.
 */
public final class MailAttachments {

    private MailAttachments() {
    }

    /** The handling applied to an attachment. */
    public enum Status {
        /** Embedded as a PDF embedded file. */
        EMBEDDED,
        /** Executable or otherwise "active" content: never embedded. */
        ACTIVE_CONTENT,
        /** Too large. */
        TOO_LARGE,
        /** Could not be read. */
        UNREADABLE
    }

    /**
     * A mail attachment.
     */
    public static final class Attachment {
        final String name;
        final String mimeType;
        final long size;
        final OffsetDateTime created;
        final OffsetDateTime modified;
        final File file;
        final Status status;

        Attachment(final String name, final String mimeType, final long size,
                final OffsetDateTime created, final OffsetDateTime modified,
                final File file, final Status status) {
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
            this.created = created;
            this.modified = modified;
            this.file = file;
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getSize() {
            return size;
        }

        public OffsetDateTime getCreated() {
            return created;
        }

        public OffsetDateTime getModified() {
            return modified;
        }

        /** The file holding the attachment's content. */
        public File getFile() {
            return file;
        }

        public Status getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return name + " (" + mimeType + ", " + size + " bytes, " + status + ")";
        }
    }

    /** Extensions (without leading dot) never embedded. */
    private static final Set<String> ACTIVE_EXTENSIONS = Set.of("exe", "com", "scr", "pif", "cpl", "dll", "ocx",
            "sys", "drv", "msi", "msp", "mst", "msix", "msixbundle", "appx", "appxbundle", "appinstaller",
            "application", "appref-ms", "gadget", "jar", "jnlp", "apk", "xbap", "ade", "adp", "mde", "accde",
            "accdr", "accda", "mda", "xll", "wll", "msc", "bat", "cmd", "vb", "vbs", "vbe", "js", "jse", "wsf",
            "wsh", "wsc", "ws", "sct", "hta", "ps1", "ps1xml", "ps2", "ps2xml", "psc1", "psc2", "psm1", "psd1",
            "msh", "msh1", "msh2", "mshxml", "msh1xml", "msh2xml", "py", "pyc", "pyo", "pyw", "pyz", "pyzw",
            "reg", "inf", "ins", "isp", "scf", "shb", "shs", "mcf", "csh", "ksh", "plg", "prf", "prg", "hlp",
            "chm", "der", "crt", "lnk", "url", "website", "settingcontent-ms", "library-ms", "searchconnector-ms",
            "iso", "img", "vhd", "vhdx", "docm", "dotm", "xlsm", "xltm", "xlam", "xla", "pptm", "potm", "ppam",
            "ppsm", "sldm");

    /** MIME types never embedded. */
    private static final Set<String> ACTIVE_TYPES = Set.of("application/x-msdownload", "application/x-msdos-program",
            "application/x-dosexec", "application/x-ms-installer", "application/x-msi", "application/x-ms-shortcut",
            "application/vnd.microsoft.portable-executable", "application/x-executable", "application/hta",
            "application/x-ms-application", "application/java-archive", "application/x-java-archive",
            "application/vnd.android.package-archive", "application/vnd.ms-word.document.macroenabled.12",
            "application/vnd.ms-excel.sheet.macroenabled.12",
            "application/vnd.ms-powerpoint.presentation.macroenabled.12");

    /**
     * Whether the file extension of the name designates "active" content, which
     * must never be embedded. The last extension is decisive; trailing dots and
     * spaces are ignored.
     */
    static boolean isActiveName(final String name) {
        if (name == null) {
            return false;
        }
        // Trailing dots and whitespace are stripped first, because Windows ignores them:
        // "setup.exe. " still counts as "exe".
        final String n = name.replaceAll("[.\\s]+$", "").toLowerCase(Locale.ROOT);
        final int dot = n.lastIndexOf('.');
        // Only the last extension is checked: "report.pdf.exe" is active, "setup.exe.txt" is not.
        // A name without a dot is never active.
        return dot >= 0 && ACTIVE_EXTENSIONS.contains(n.substring(dot + 1));
    }

    /** Whether the MIME type designates "active" content. */
    static boolean isActiveType(final String mimeType) {
        // The comparison is exact after lowercasing, so a type with parameters such as ";
        // name=..." does not match.
        return mimeType != null && ACTIVE_TYPES.contains(mimeType.toLowerCase(Locale.ROOT));
    }

    /** Whether the file opens with a binary executable format (ELF, PE). */
    static boolean isProgram(final byte[] head) {
        if (head == null || head.length < 4) {
            return false;
        }
        // ELF executables start with 0x7F followed by "ELF".
        if ((head[0] & 0xff) == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F') {
            return true; // ELF
        }
        // A PE file starts with "MZ"; the PE header offset is the little-endian int at bytes
        // 60..63.
        if (head[0] == 'M' && head[1] == 'Z' && head.length >= 64) {
            // Example: bytes 80 00 00 00 at 60..63 give offset 128, where "PE\0\0" must appear.
            // The bytes are masked to avoid sign extension.
            final int pe = (head[60] & 0xff) | (head[61] & 0xff) << 8 | (head[62] & 0xff) << 16 | (head[63] & 0xff) << 24;
            // The offset must lie past the 64-byte DOS header and leave 4 bytes inside the head;
            // otherwise the file is not judged a program.
            return pe >= 64 && pe <= head.length - 4
                    && head[pe] == 'P' && head[pe + 1] == 'E' && head[pe + 2] == 0 && head[pe + 3] == 0;
        }
        return false;
    }

    /** Bytes of the head sniffed for binary signatures. */
    static final int HEAD = 4096;

    /** Whether the file is "active" content, judged by its content. */
    static boolean isActiveFile(final File f) {
        final byte[] head;
        try (InputStream in = new FileInputStream(f)) {
            head = in.readNBytes(HEAD);
        } catch (final IOException e) {
            // An unreadable file is not judged active here by content.
            return false;
        }
        if (isProgram(head)) {
            return true;
        }
        // a zip archive counts as active if one of its entries has an active name
        if (head.length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            // ISO-8859-1 decodes any entry-name bytes, so a name that is not valid UTF-8 does not
            // make opening the zip fail.
            try (ZipFile zip = new ZipFile(f, StandardCharsets.ISO_8859_1)) {
                final Enumeration<? extends ZipEntry> entries = zip.entries();
                int count = 0;
                // At most 100,000 entries are examined, so a huge archive cannot keep this loop
                // busy for long.
                while (entries.hasMoreElements() && count++ < 100_000) {
                    // Directory parts are stripped on both slash kinds, so only the entry's file
                    // name is judged.
                    final String name = entries.nextElement().getName().replaceAll("^.*[/\\\\]", "");
                    if (isActiveName(name)) {
                        return true;
                    }
                }
            } catch (final Exception ignored) {
            }
        }
        return false;
    }
}
