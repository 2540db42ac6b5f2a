/*
 * Tests two PostScript decode filters and a font outliner, with each filter reading from an
 * in-memory stream. Filter parameters go in a PsDict, the same way a PostScript parameter
 * dictionary would supply them. The SubFileDecode cases trace how a failed partial match of the
 * EOD string is handled and how EODCount moves the stopping point. The last test shares one
 * resource dictionary between two pages and checks that both pages' text gets outlined.
 */
package org.brarilio.tools.commons.ps2pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;

/** The PostScript decode filters and the outlining of fonts that may not be embedded. */
class Ps2PdfTest {

    /**
     * Reads one byte at a time until read returns a negative value. This drives the single-byte
     * read path of the filter streams instead of any bulk read.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 maps each char to one byte and back, so expected strings compare byte for byte
     * with the filter output.
     */
    private static String subFile(String data, String eod, int count) throws IOException {
        PsDict params = new PsDict();
        params.put("EODString", new PsString(eod));
        params.put("EODCount", count);
        InputStream in = new SubFileDecodeStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)), params);
        return new String(readAll(in), StandardCharsets.ISO_8859_1);
    }

    @Test
    void flatePngPredictorIsUndone() throws Exception {
        // two rows of three bytes, the second with the PNG "up" predictor
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(deflated)) {
            d.write(new byte[] {0, 1, 2, 3, 2, 1, 1, 1});
        }
        PsDict params = new PsDict();
        // Predictor 12 selects PNG prediction, and Columns 3 makes each row three data bytes plus
        // its tag byte.
        params.put("Predictor", 12);
        params.put("Columns", 3);
        InputStream in = new FlateDecodeStream(new ByteArrayInputStream(deflated.toByteArray()), params);
        assertArrayEquals(new byte[] {1, 2, 3, 2, 3, 4}, readAll(in));
    }

    @Test
    void subFileEndsAtTheEodStringAfterItsOwnFirstByte() throws Exception {
        // In "data%%%EOF", matching starts at the first '%' and fails on the third '%'. That third
        // '%' must begin a fresh match, so only one '%' is output. In "xyaab", the second 'a'
        // restarts the match, so the output is "xya".
        assertEquals("data%", subFile("data%%%EOF rest", "%%EOF", 0));
        assertEquals("xya", subFile("xyaab rest", "ab", 0));
    }

    @Test
    void subFileWithACountPassesAPartialMatchOnce() throws Exception {
        // The lone 'a' that fails to match before 'x' is output exactly once. With EODCount 1, the
        // first whole "ab" is passed through and the output ends right after it, before " rest".
        assertEquals("xaxab", subFile("xaxab rest", "ab", 1));
    }

    @Test
    void pagesSharingResourcesAreAllOutlined() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDResources shared = new PDResources();
            COSName name = shared.add(helvetica);
            // Both pages get the same PDResources object, so the Helvetica entry is shared. Each
            // page gets its own content stream that shows text with that font.
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage();
                page.setResources(shared);
                PDStream content = new PDStream(doc);
                try (OutputStream os = content.createOutputStream()) {
                    os.write(("BT /" + name.getName() + " 12 Tf 72 700 Td (Hi) Tj ET").getBytes(StandardCharsets.US_ASCII));
                }
                page.setContents(content);
                doc.addPage(page);
            }
            COSDictionary font = helvetica.getCOSObject();
            // The expected count of 2 matches the two pages whose content uses the font.
            // Afterwards neither page's content may still contain a Tj text operator.
            assertEquals(2, RestrictedFontOutliner.outline(doc, Set.of(font)));
            for (PDPage page : doc.getPages()) {
                String text = new String(readAll(page.getContents()), StandardCharsets.ISO_8859_1);
                assertFalse(text.contains("Tj"), text);
            }
        }
    }
}
