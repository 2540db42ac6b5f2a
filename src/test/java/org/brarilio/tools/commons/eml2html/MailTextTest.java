package org.brarilio.tools.commons.eml2html;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class MailTextTest {

    @Test
    void parsesLenientRfc5322Dates() {
        // Leading blanks and a trailing comment in parentheses are ignored, and the numeric offset
        // sets the zone.
        assertEquals(OffsetDateTime.parse("2024-01-02T10:05:30+01:00"),
                MailText.parseDate(" Tue, 2 Jan 2024 10:05:30 +0100 (CET)"));
        // no weekday, two-digit year, no seconds, named zone
        assertEquals(OffsetDateTime.parse("1998-03-07T08:15-05:00"), MailText.parseDate("7 Mar 98 08:15 EST"));
        // A day that does not exist gives null rather than a date rolled over into March.
        assertNull(MailText.parseDate("31 Feb 2024 10:00:00 +0000"));
        assertNull(MailText.parseDate("yesterday, around noon"));
    }

    @Test
    void decodesTransferEncodings() throws IOException {
        // =XX, a soft line break, and a malformed "=ZZ" that is kept as it is
        assertEquals("caf\u00e9 = soft break =ZZ",
                new String(MailText.quotedPrintable("caf=C3=A9 =3D soft=\r\n break =ZZ".getBytes(StandardCharsets.US_ASCII)),
                        StandardCharsets.UTF_8));
        // Line breaks inside the base64 are skipped, and decoding stops at the padding, so the
        // text after "==" is dropped.
        byte[] b64 = "QUJD\r\nRA==IGNORED".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals("ABCD".getBytes(StandardCharsets.US_ASCII), MailText.base64(b64));
        // The streaming length must agree with the array decode: 4 bytes.
        assertEquals(4, MailText.base64Length(new ByteArrayInputStream(b64)));
    }

    @Test
    void decodesCharsetsAndHeaders() {
        assertEquals("\u00fc", MailText.strictUtf8(new byte[]{(byte) 0xC3, (byte) 0xBC}));
        // 0xC3 must be followed by a continuation byte and 0x28 is not one, so strict decoding
        // gives null rather than a replacement character.
        assertNull(MailText.strictUtf8(new byte[]{(byte) 0xC3, 0x28}));
        // undeclared 8-bit text that is no UTF-8 falls back to windows-1252
        assertEquals("\u20ac1", MailText.decode(new byte[]{(byte) 0x80, '1'}, null));
        // raw 8-bit header bytes come from the parser as U+0080..U+00FF
        assertEquals("Gr\u00fc\u00dfe", MailText.header8bit("Gr\u00c3\u00bc\u00c3\u009fe", null));
        // a character split over two encoded words survives
        assertEquals("Gr\u00fc\u00dfe!", MailText.decodeWords("=?UTF-8?Q?Gr=C3?= =?utf-8?B?vMOfZQ==?=!"));
        // Group syntax: an empty group keeps only its name, and a group with members yields the
        // members without the group name.
        assertEquals(List.of("Gr\u00fc\u00dfe <a@b.org>", "undisclosed-recipients", "x@y.org"), MailText.addresses(
                "=?UTF-8?Q?Gr=C3?= =?UTF-8?Q?=BC=C3=9Fe?= <a@b.org>, undisclosed-recipients:;, Team: x@y.org;"));
    }
}
