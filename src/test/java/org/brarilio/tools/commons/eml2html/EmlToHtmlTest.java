/*
 * Tests EML and Outlook MSG conversion to an HTML page plus a list of attachments, and tests that
 * inputs which are not mail are refused. writeMail builds one multipart mail that the
 * attachment-embedder test also uses. For MSG, an OLE compound file is assembled in memory with
 * POI from property streams and string streams. The prop, stream and unicode helpers write those
 * pieces. In each conversion test the attachment directory is set before convert, and
 * getAttachments is read afterwards.
 */
package org.brarilio.tools.commons.eml2html;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmlToHtmlTest {

    /**
     * Only these ASCII bytes are the attachment payload, and the tests compare saved files to them
     * byte for byte. Both test classes use them.
     */
    static final byte[] PDF = "%PDF-1.4\n% attachment of the test mail\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    File tmp;

    /** A multipart mail: encoded-word subject, raw UTF-8 From, flowed plain part, QP HTML with a cid image, PDF. */
    static File writeMail(File dir) throws IOException {
        // A new TYPE_INT_RGB image is all black, so this is a valid 4x4 PNG and its content is
        // never checked.
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The MIME encoder breaks base64 into lines of at most 76 characters joined by CRLF, which
        // matches the CRLF line ends used in the rest of the message.
        Base64.Encoder mime = Base64.getMimeEncoder(76, "\r\n".getBytes(StandardCharsets.US_ASCII));
        // Each header exercises one decoding path. The subject is a B encoded-word. The From name
        // is raw non-ASCII and only becomes UTF-8 when the string is written out. The To display
        // name is quoted because it contains a comma. The plain part is format=flowed, where a
        // line ending in a space continues on the next line. The HTML part is quoted-printable:
        // "=3D" stands for "=" and the trailing "=" before CRLF is a soft break that splits
        // "</body>". The image is bound to the HTML by Content-ID <logo@x> and the reference
        // cid:logo@x.
        String mail = "From: J\u00fcrgen M\u00fcller <juergen@example.org>\r\n"
                + "To: \"Doe, Jane\" <jane@example.org>, bob@example.org\r\n"
                + "Subject: =?UTF-8?B?" + Base64.getEncoder().encodeToString(
                        "Gr\u00fc\u00dfe aus K\u00f6ln".getBytes(StandardCharsets.UTF_8)) + "?=\r\n"
                + "Date: Tue, 2 Jan 2024 10:05:30 +0100 (CET)\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\n"
                + "--outer\r\n"
                + "Content-Type: text/plain; charset=UTF-8; format=flowed\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\n"
                + "Hello Jane, this line flows \r\non into the next.\r\n\r\n"
                + "> You wrote a quote \r\n> that is flowed too.\r\n\r\n"
                + "--outer\r\n"
                + "Content-Type: multipart/related; boundary=\"rel\"\r\n\r\n"
                + "--rel\r\n"
                + "Content-Type: text/html; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "<html><body><p>Gr=C3=BC=C3=9Fe, <img src=3D\"cid:logo@x\"></p></bo=\r\ndy></html>\r\n"
                + "--rel\r\n"
                + "Content-Type: image/png\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-ID: <logo@x>\r\n\r\n"
                + mime.encodeToString(png.toByteArray()) + "\r\n"
                + "--rel--\r\n"
                + "--outer\r\n"
                + "Content-Type: application/pdf; name=\"report.pdf\"\r\n"
                + "Content-Disposition: attachment; filename=\"report.pdf\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n"
                + mime.encodeToString(PDF) + "\r\n"
                + "--outer--\r\n";
        File eml = new File(dir, "test.eml");
        // The string is encoded as UTF-8, so the From header reaches the parser as raw 8-bit bytes
        // and not as an encoded-word.
        Files.write(eml.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        return eml;
    }

    @Test
    void convertsMultipartEml() throws IOException {
        EmlToHtml conv = new EmlToHtml();
        // The attachment directory sits apart from "out", so the HTML output directory only
        // receives the page and its inline images.
        conv.setAttachmentDir(new File(tmp, "att"));
        File out = new File(tmp, "out");
        File html = conv.convert(writeMail(tmp), out);
        String page = Files.readString(html.toPath());

        assertTrue(page.contains("<title>Gr\u00fc\u00dfe aus K\u00f6ln</title>"), page);
        // Angle brackets around the address must come out HTML-escaped, and the umlauts must
        // survive the raw 8-bit header.
        assertTrue(page.contains("J\u00fcrgen M\u00fcller &lt;juergen@example.org&gt;"), page);
        // The display name's quotes are removed, while the comma inside it stays part of the name
        // and does not split the list.
        assertTrue(page.contains("Doe, Jane &lt;jane@example.org&gt;, bob@example.org"), page);
        // The date header "Tue, 2 Jan 2024 10:05:30 +0100" is expected to be printed as weekday,
        // month name, day and year.
        assertTrue(page.contains("Tuesday, January 2, 2024"), page);
        // (?s) lets ".*" cross newlines, and the class names are matched as [\w-]+ so that only
        // their "-plain" and "-q" endings are fixed. The soft breaks must be joined: "flows " plus
        // "on into" gives "flows on into". The two "> " lines must turn into one blockquote with
        // the markers removed.
        assertTrue(page.matches("(?s).*-plain\">Hello Jane, this line flows on into the next.\n"
                + "<blockquote class=\"[\\w-]+-q\">You wrote a quote that is flowed too.</blockquote></div>.*"), page);
        // The soft break is removed, the QP bytes decode to "Grüße", and the cid reference is
        // rewritten to an image file saved next to the page.
        assertTrue(page.contains("Gr\u00fc\u00dfe, <img src=\"img1.png\""), page);
        assertTrue(new File(out, "img1.png").isFile());

        List<MailAttachments.Attachment> atts = conv.getAttachments();
        // Only the PDF is listed, because the cid image referenced by the HTML is not counted as
        // an attachment.
        assertEquals(1, atts.size());
        MailAttachments.Attachment a = atts.get(0);
        assertEquals("report.pdf", a.getName());
        assertEquals("application/pdf", a.getMimeType());
        assertEquals(MailAttachments.Status.EMBEDDED, a.getStatus());
        // The file saved for the attachment must hold the exact decoded base64 bytes.
        assertArrayEquals(PDF, Files.readAllBytes(a.getFile().toPath()));
    }

    /** One property entry of a properties stream: tag, flags, 8 value bytes. */
    private static void prop(ByteBuffer b, int id, int type, long value) {
        // The high 16 bits of the tag hold the property id and the low 16 bits hold the type; for
        // example, id 0x1234 and type 0x0003 give 0x12340003. After the tag come a 4-byte flags
        // field written as 6 and an 8-byte value, 16 bytes in all. The buffer's byte order decides
        // how the three numbers are laid out.
        b.putInt(id << 16 | type).putInt(6).putLong(value);
    }

    private static void stream(DirectoryEntry dir, String name, byte[] data) throws IOException {
        dir.createDocument(name, new ByteArrayInputStream(data));
    }

    private static void unicode(DirectoryEntry dir, int id, String value) throws IOException {
        // The id is written as four upper-case hex digits followed by "001F", so id 0x37 gives
        // "__substg1.0_0037001F". The value is stored as UTF-16LE without a terminator.
        stream(dir, String.format("__substg1.0_%04X001F", id), value.getBytes(StandardCharsets.UTF_16LE));
    }

    @Test
    void convertsOutlookMsg() throws IOException {
        File msg = new File(tmp, "test.msg");
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            DirectoryEntry root = fs.getRoot();
            // The first 32 bytes are left zero ahead of the single 16-byte entry, so the property
            // starts at offset 32. The recipient and attachment streams below leave 8 such bytes
            // instead.
            ByteBuffer props = ByteBuffer.allocate(32 + 16).order(ByteOrder.LITTLE_ENDIAN);
            props.position(32);
            // 2024-01-02T09:05:30Z as FILETIME
            prop(props, MsgFile.CLIENT_SUBMIT_TIME, MsgFile.PT_SYSTIME,
                    (1704186330L + 11_644_473_600L) * 10_000_000L);
            // The timestamp is built from Unix seconds: adding 11,644,473,600 seconds moves the
            // origin from 1970 to 1601, and multiplying by 10,000,000 turns seconds into 100-ns
            // ticks.
            stream(root, "__properties_version1.0", props.array());
            unicode(root, MsgFile.MESSAGE_CLASS, "IPM.Note");
            unicode(root, MsgFile.SUBJECT, "Gr\u00fc\u00dfe per MSG");
            unicode(root, MsgFile.SENT_REPRESENTING_NAME, "Sender Name");
            unicode(root, MsgFile.SENT_REPRESENTING_ADDRTYPE, "SMTP");
            unicode(root, MsgFile.SENT_REPRESENTING_EMAIL, "sender@example.org");
            // The HTML goes in as raw UTF-8 bytes in a binary-suffixed stream, not through
            // unicode(). No other stream carries "Hallo aus München", so the later check shows the
            // body is read from here.
            stream(root, "__substg1.0_10130102",
                    "<html><body><p>Hallo aus M\u00fcnchen</p></body></html>".getBytes(StandardCharsets.UTF_8));

            // Recipient and attachment directories are numbered with an eight-digit hex suffix,
            // and #00000000 is the first of each.
            DirectoryEntry recip = root.createDirectory("__recip_version1.0_#00000000");
            ByteBuffer rp = ByteBuffer.allocate(8 + 16).order(ByteOrder.LITTLE_ENDIAN);
            rp.position(8);
            prop(rp, MsgFile.RECIPIENT_TYPE, MsgFile.PT_LONG, 1);
            stream(recip, "__properties_version1.0", rp.array());
            unicode(recip, MsgFile.DISPLAY_NAME, "Jane Doe");
            unicode(recip, MsgFile.SMTP_ADDRESS, "jane@example.org");

            DirectoryEntry att = root.createDirectory("__attach_version1.0_#00000000");
            ByteBuffer ap = ByteBuffer.allocate(8 + 16).order(ByteOrder.LITTLE_ENDIAN);
            ap.position(8);
            prop(ap, MsgFile.ATTACH_METHOD, MsgFile.PT_LONG, 1);
            stream(att, "__properties_version1.0", ap.array());
            unicode(att, MsgFile.ATTACH_LONG_FILENAME, "report.pdf");
            unicode(att, MsgFile.ATTACH_MIME_TAG, "application/pdf");
            // The attachment's bytes go in a binary stream, and the test expects them back
            // unchanged in the saved file.
            stream(att, "__substg1.0_37010102", PDF);
            // The file system is written to disk before the try block closes it, so the converter
            // reads a complete file.
            try (OutputStream os = Files.newOutputStream(msg.toPath())) {
                fs.writeFilesystem(os);
            }
        }

        EmlToHtml conv = new EmlToHtml();
        conv.setAttachmentDir(new File(tmp, "att"));
        String page = Files.readString(conv.convert(msg, new File(tmp, "out")).toPath());

        assertTrue(page.contains("<title>Gr\u00fc\u00dfe per MSG</title>"), page);
        // The sender comes from the separate name and e-mail properties and is shown as "Name
        // <address>", escaped.
        assertTrue(page.contains("Sender Name &lt;sender@example.org&gt;"), page);
        assertTrue(page.contains("Jane Doe &lt;jane@example.org&gt;"), page);
        assertTrue(page.contains("Tuesday, January 2, 2024"), page);
        assertTrue(page.contains("Hallo aus M\u00fcnchen"), page);
        List<MailAttachments.Attachment> atts = conv.getAttachments();
        assertEquals(1, atts.size());
        assertEquals("report.pdf", atts.get(0).getName());
        assertEquals(MailAttachments.Status.EMBEDDED, atts.get(0).getStatus());
        assertArrayEquals(PDF, Files.readAllBytes(atts.get(0).getFile().toPath()));
    }

    @Test
    void rejectsFilesThatAreNoMail() throws IOException {
        File text = new File(tmp, "notes.eml");
        Files.writeString(text.toPath(), "Just some notes,\nno mail headers here.\n");
        // Text with no header lines must fail as damaged mail and not turn into an empty page.
        assertThrows(EmlDamagedException.class, () -> new EmlToHtml().convert(text, new File(tmp, "out")));

        // an OLE compound file without message properties
        File ole = new File(tmp, "other.msg");
        try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream os = Files.newOutputStream(ole.toPath())) {
            // A valid compound file whose only stream is unrelated and zero-filled must also be
            // reported as damaged mail, not as some other error.
            stream(fs.getRoot(), "WordDocument", new byte[100]);
            fs.writeFilesystem(os);
        }
        assertThrows(EmlDamagedException.class, () -> new EmlToHtml().convert(ole, new File(tmp, "out2")));
    }
}
