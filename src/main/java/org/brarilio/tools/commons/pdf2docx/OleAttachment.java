package org.brarilio.tools.commons.pdf2docx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Wraps an embedded file into an OLE "Package" object plus a generated icon
 * image, so it can be placed in the document as a clickable attachment.
 * <ul>
 *   <li>The object is a hand-written OLE Compound File (CFBF) holding the
 *       CompObj, ObjInfo and Ole10Native streams; the Ole10Native stream
 *       carries the file name and the raw payload.</li>
 *   <li>The icon is a generated PNG (bordered page with a blue text-line
 *       block and the file-name label).</li>
 * </ul>
 * The container is composed here from scratch, with the mini stream used
 * for the streams below 4 KiB as the format prescribes.
 */
final class OleAttachment {

    private static final Logger LOG = Logger.getLogger(OleAttachment.class.getName());

    /** CLSID of the "Package" ProgID: 0003000C-0000-0000-C000-000000000046. */
    private static final byte[] PACKAGE_CLSID = {
            0x0C, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00,
            (byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46
    };

    /** ObjInfo stream contents for Package objects: 00 00 03 00 0D 00. */
    private static final byte[] OBJ_INFO = {
            0x00, 0x00, 0x03, 0x00, 0x0D, 0x00
    };

    /**
     * CompObj preamble: byte order (2) + format (2) + OS version (4) +
     * 0xFFFFFFFF (4).
     */
    private static final byte[] COMPOBJ_HEAD = {
            0x01, 0x00,                   // byte order
            (byte) 0xFE, (byte) 0xFF,     // format
            0x03, 0x0A, 0x00, 0x00,       // OS version
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    /** Marker written after the ProgID in the CompObj stream. */
    private static final int UNICODE_MARKER = 0x71B239F4;

    // -- compound file geometry ----------------------------------------

    private static final int SECTOR = 512;
    private static final int MINI_CUTOFF = 4096;
    private static final int MINI_SECTOR = 64;
    private static final int FREESECT = 0xFFFFFFFF;
    private static final int ENDOFCHAIN = 0xFFFFFFFE;
    private static final int FATSECT = 0xFFFFFFFD;
    private static final int DIFSECT = 0xFFFFFFFC;
    private static final int NOSTREAM = 0xFFFFFFFF;

    static final class Part {
        /** Attachment file name. */
        final String name;
        final String alt;
        final byte[] oleBytes;
        final byte[] iconPng;
        /** Icon size in points. */
        final double widthPt;
        final double heightPt;

        Part(String name, String alt, byte[] oleBytes, byte[] iconPng,
             double widthPt, double heightPt) {
            this.name = name;
            this.alt = alt;
            this.oleBytes = oleBytes;
            this.iconPng = iconPng;
            this.widthPt = widthPt;
            this.heightPt = heightPt;
        }
    }

    static Part build(PdfAttachments.Attachment att) throws IOException {
        byte[] ole = compoundFile(att.name, att.bytes);
        byte[] icon = iconPng(att.name);
        String alt = (att.desc != null && !att.desc.equals(att.name))
                ? att.name + " - " + att.desc : att.name;
        // Displayed icon size: 100x58 pt.
        return new Part(att.name, alt, ole, icon, 100.0, 58.0);
    }

    // -- Ole10Native stream ---------------------------------------------

    private static byte[] ole10Native(String fileName, byte[] payload) throws IOException {
        Charset ansi = ansiCharset();
        byte[] name = zTerm(fileName, ansi);
        ByteArrayOutputStream body = new ByteArrayOutputStream(payload.length + 256);
        writeLE16(body, 2);
        body.write(name);                        // ANSI label
        body.write(name);                        // ANSI path, same as the label
        writeLE16(body, 0);
        writeLE16(body, 3);
        writeLE32(body, name.length);
        body.write(name);                        // label again, length-prefixed
        writeLE32(body, payload.length);         // payload size
        body.write(payload);
        byte[] b = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 4);
        writeLE32(out, b.length);                // size of everything that follows
        out.write(b);
        return out.toByteArray();
    }

    // -- CompObj stream -------------------------------------------------

    private static byte[] compObj() throws IOException {
        Charset ansi = ansiCharset();
        ByteArrayOutputStream out = new ByteArrayOutputStream(96);
        out.write(COMPOBJ_HEAD);
        out.write(PACKAGE_CLSID);
        byte[] userType = zTerm("OLE Package", ansi);
        writeLE32(out, userType.length);
        out.write(userType);
        writeLE32(out, 0);
        byte[] progId = zTerm("Package", ansi);
        writeLE32(out, progId.length);
        out.write(progId);
        writeLE32(out, UNICODE_MARKER);
        writeLE32(out, 0);
        writeLE32(out, 0);
        writeLE32(out, 0);
        return out.toByteArray();
    }

    // -- compound file (MS-CFB v3 writer) --------------------------

    private static byte[] compoundFile(String fileName, byte[] payload) throws IOException {
        byte[][] streams = {
                compObj(),
                OBJ_INFO,
                ole10Native(fileName, payload)
        };
        String[] names = {"\u0001CompObj", "\u0003ObjInfo", "\u0001Ole10Native"};
        int n = streams.length;
        boolean[] small = new boolean[n];
        int[] sectCount = new int[n];
        int bigSects = 0;
        int miniSects = 0;
        for (int i = 0; i < n; i++) {
            int len = streams[i].length;
            small[i] = len > 0 && len < MINI_CUTOFF;
            if (len == 0) {
                sectCount[i] = 0;
            } else if (small[i]) {
                sectCount[i] = (len + MINI_SECTOR - 1) / MINI_SECTOR;
                miniSects += sectCount[i];
            } else {
                sectCount[i] = (len + SECTOR - 1) / SECTOR;
                bigSects += sectCount[i];
            }
        }
        int miniStreamBytes = miniSects * MINI_SECTOR;
        int miniStreamSects = (miniStreamBytes + SECTOR - 1) / SECTOR;
        int miniFatSects = miniSects == 0 ? 0 : (miniSects * 4 + SECTOR - 1) / SECTOR;
        int dirSects = ((n + 1) * 128 + SECTOR - 1) / SECTOR;
        int nonFat = bigSects + miniStreamSects + miniFatSects + dirSects;
        // A FAT sector itself occupies a slot in the FAT it describes.
        int fatSects = 1;
        int difSects = 0;
        while (fatSects * (SECTOR / 4L) < nonFat + fatSects + difSects) {
            fatSects++;
            difSects = fatSects <= 109 ? 0 : (fatSects - 109 + 126) / 127;
        }

        int[] fat = new int[fatSects * (SECTOR / 4)];
        Arrays.fill(fat, FREESECT);
        for (int i = 0; i < fatSects; i++) {
            fat[i] = FATSECT;
        }
        for (int i = 0; i < difSects; i++) {
            fat[fatSects + i] = DIFSECT;
        }
        int cur = fatSects + difSects;
        // Start sectors: FAT sectors for big streams, mini sectors for small ones.
        int[] starts = new int[n];
        int nextMini = 0;
        for (int i = 0; i < n; i++) {
            if (sectCount[i] == 0) {
                starts[i] = ENDOFCHAIN;
            } else if (small[i]) {
                starts[i] = nextMini;
                nextMini += sectCount[i];
            } else {
                starts[i] = cur;
                cur = chain(fat, cur, sectCount[i]);
            }
        }
        int miniStreamStart = miniStreamSects == 0 ? ENDOFCHAIN : cur;
        cur = chain(fat, cur, miniStreamSects);
        int miniFatStart = miniFatSects == 0 ? ENDOFCHAIN : cur;
        cur = chain(fat, cur, miniFatSects);
        int dirStart = cur;
        chain(fat, cur, dirSects);

        int[] miniFat = new int[miniFatSects * (SECTOR / 4)];
        Arrays.fill(miniFat, FREESECT);
        for (int i = 0; i < n; i++) {
            if (small[i]) {
                chain(miniFat, starts[i], sectCount[i]);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 8192);
        // Header sector.
        byte[] header = new byte[SECTOR];
        System.arraycopy(new byte[]{
                (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
                (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1
        }, 0, header, 0, 8);
        // class id stays zero
        putLE16(header, 0x18, 0x003E);           // minor version
        putLE16(header, 0x1A, 3);                // major version 3
        putLE16(header, 0x1C, 0xFFFE);           // byte order mark
        putLE16(header, 0x1E, 9);                // sector shift 512
        putLE16(header, 0x20, 6);                // mini sector shift 64
        // csectDir (v3: must be 0)
        putLE32(header, 0x2C, fatSects);
        putLE32(header, 0x30, dirStart);
        // transaction signature 0
        putLE32(header, 0x38, MINI_CUTOFF);
        putLE32(header, 0x3C, miniFatStart);
        putLE32(header, 0x40, miniFatSects);
        putLE32(header, 0x44, difSects == 0 ? ENDOFCHAIN : fatSects); // first DIFAT sector
        putLE32(header, 0x48, difSects);         // csectDif
        for (int i = 0; i < 109; i++) {
            putLE32(header, 0x4C + 4 * i, i < fatSects ? i : FREESECT);
        }
        out.write(header);

        // FAT sectors (sized to exactly fatSects).
        out.write(le32Blob(fat));

        // DIFAT sectors: FAT sector numbers beyond the first 109, chained by the last slot.
        if (difSects > 0) {
            int[] dif = new int[difSects * (SECTOR / 4)];
            Arrays.fill(dif, FREESECT);
            for (int i = 109; i < fatSects; i++) {
                int k = i - 109;
                dif[(k / 127) * 128 + k % 127] = i;
            }
            for (int d = 0; d < difSects; d++) {
                dif[d * 128 + 127] = d + 1 < difSects ? fatSects + d + 1 : ENDOFCHAIN;
            }
            out.write(le32Blob(dif));
        }

        // Big streams.
        for (int i = 0; i < n; i++) {
            if (!small[i] && sectCount[i] > 0) {
                out.write(pad(streams[i], sectCount[i] * SECTOR));
            }
        }

        // Mini stream.
        if (miniStreamSects > 0) {
            ByteArrayOutputStream mini = new ByteArrayOutputStream(miniStreamBytes);
            for (int i = 0; i < n; i++) {
                if (small[i]) {
                    mini.write(pad(streams[i], sectCount[i] * MINI_SECTOR));
                }
            }
            out.write(pad(mini.toByteArray(), miniStreamSects * SECTOR));
        }

        // Mini FAT.
        if (miniFatSects > 0) {
            out.write(le32Blob(miniFat));
        }

        // Directory: Root Entry, then one member stream per entry as a flat
        // right-sibling chain (color black).
        byte[] dir = new byte[dirSects * SECTOR];
        writeDirEntry(dir, 0, "Root Entry", 5, 0, NOSTREAM, NOSTREAM,
                n > 0 ? 1 : NOSTREAM, PACKAGE_CLSID, miniStreamStart,
                miniStreamBytes);
        for (int i = 0; i < n; i++) {
            int right = i + 1 < n ? i + 2 : NOSTREAM;
            writeDirEntry(dir, (i + 1) * 128, names[i], 2, 1, NOSTREAM, right,
                    NOSTREAM, null, starts[i], streams[i].length);
        }
        out.write(dir);

        return out.toByteArray();
    }

    /** Writes a sequential+end chain of {@code count} slots at {@code from}. */
    private static int chain(int[] table, int from, int count) {
        for (int k = 0; k < count; k++) {
            table[from + k] = (k + 1 < count) ? from + k + 1 : ENDOFCHAIN;
        }
        return from + count;
    }

    private static byte[] le32Blob(int[] v) {
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            putLE32(b, i * 4, v[i]);
        }
        return b;
    }

    private static byte[] pad(byte[] data, int to) {
        if (data.length == to) {
            return data;
        }
        byte[] b = new byte[to];
        System.arraycopy(data, 0, b, 0, data.length);
        return b;
    }

    private static void writeDirEntry(byte[] dir, int off, String entryName,
                                      int type, int color, int left, int right,
                                      int child, byte[] clsid, int start,
                                      long size) {
        byte[] nb = (entryName + "\u0000").getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(nb, 0, dir, off, nb.length);
        putLE16(dir, off + 64, nb.length);       // cb including the zero
        dir[off + 66] = (byte) type;
        dir[off + 67] = (byte) color;
        putLE32(dir, off + 68, left);
        putLE32(dir, off + 72, right);
        putLE32(dir, off + 76, child);
        if (clsid != null) {
            System.arraycopy(clsid, 0, dir, off + 80, 16);
        }
        putLE32(dir, off + 116, start);
        putLE32(dir, off + 120, (int) (size & 0xFFFFFFFFL));
        putLE32(dir, off + 124, (int) (size >>> 32));
    }

    // -- icon -----------------------------------------------

    private static final int ICON_W = 200;
    private static final int ICON_H = 116;

    private static byte[] iconPng(String fileName) throws IOException {
        BufferedImage img = new BufferedImage(ICON_W, ICON_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, ICON_W, ICON_H);

            int sw = 52;
            int sh = 64;
            int sx = (ICON_W - sw) / 2;
            int sy = 4;
            int fold = 16;

            // Page with folded top-right corner.
            GeneralPath sheet = new GeneralPath();
            sheet.moveTo(sx, sy);
            sheet.lineTo(sx + sw - fold, sy);
            sheet.lineTo(sx + sw, sy + fold);
            sheet.lineTo(sx + sw, sy + sh);
            sheet.lineTo(sx, sy + sh);
            sheet.closePath();
            g.setColor(new Color(250, 250, 250));
            g.fill(sheet);
            g.setColor(new Color(112, 112, 112));
            g.draw(sheet);
            g.drawLine(sx + sw - fold, sy, sx + sw - fold, sy + fold);
            g.drawLine(sx + sw - fold, sy + fold, sx + sw, sy + fold);

            // Blue text-line block.
            g.setColor(new Color(46, 92, 154));
            for (int i = 0; i < 4; i++) {
                g.fillRect(sx + 8, sy + fold + 10 + i * 10,
                        sw - 16 - (i == 3 ? 10 : 0), 3);
            }

            // File name below the page.
            g.setColor(new Color(32, 32, 32));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));
            String shown = fileName.length() <= 30 ? fileName
                    : fileName.substring(0, 27) + "...";
            int tw = g.getFontMetrics().stringWidth(shown);
            g.drawString(shown, Math.max(2, (ICON_W - tw) / 2), sy + sh + 22);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    // -- helpers ---------------------------------------------------------

    private static Charset ansiCharset() {
        try {
            return Charset.forName("windows-1252");
        } catch (Exception e) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    private static byte[] zTerm(String s, Charset cs) {
        byte[] b = s.getBytes(cs);
        byte[] out = new byte[b.length + 1];
        System.arraycopy(b, 0, out, 0, b.length);
        return out;
    }

    private static void writeLE16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write((v >>> 8) & 0xFF);
    }

    private static void writeLE32(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write((v >>> 8) & 0xFF);
        o.write((v >>> 16) & 0xFF);
        o.write((v >>> 24) & 0xFF);
    }

    private static void putLE16(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xFF);
        b[off + 1] = (byte) ((v >>> 8) & 0xFF);
    }

    private static void putLE32(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xFF);
        b[off + 1] = (byte) ((v >>> 8) & 0xFF);
        b[off + 2] = (byte) ((v >>> 16) & 0xFF);
        b[off + 3] = (byte) ((v >>> 24) & 0xFF);
    }

    /**
     * Builds all attachments, skipping (and logging) any that fail - an
     * unreadable attachment must not break the conversion.
     */
    static List<Part> buildAll(List<PdfAttachments.Attachment> attachments) {
        List<Part> parts = new ArrayList<>(attachments.size());
        for (PdfAttachments.Attachment a : attachments) {
            try {
                parts.add(build(a));
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.FINE, "attachment could not be wrapped: " + a.name, e);
            }
        }
        return parts;
    }

    private OleAttachment() {
    }
}
