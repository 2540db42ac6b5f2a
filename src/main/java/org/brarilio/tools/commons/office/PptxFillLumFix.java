package org.brarilio.tools.commons.office;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Bakes the brightness / contrast of a picture fill's {@code <a:lum>} into the
 * image. For slides, layouts and masters, each {@code <a:blipFill>} whose
 * {@code <a:blip>} carries an {@code <a:lum>} is retargeted to a PNG copy of
 * the image with the adjustment applied, and the {@code <a:lum>} is removed.
 * The same image with the same setting shares one copy.
 */
public final class PptxFillLumFix {

    /**
     * Only slide, layout and master parts directly under their folder are matched; their _rels
     * files sit one level deeper and never match.
     */
    private static final Pattern PART = Pattern.compile(
            "ppt/(?:slides|slideLayouts|slideMasters)/[^/]+\\.xml");
    private static final Pattern BLIP_FILL = Pattern.compile("<a:blipFill\\b[^>]*>.*?</a:blipFill>", Pattern.DOTALL);
    private static final Pattern BLIP = Pattern.compile("<a:blip\\b([^>]*)>(.*?)</a:blip>", Pattern.DOTALL);
    private static final Pattern EMBED = Pattern.compile("(\\b\\w+:embed\\s*=\\s*\")([^\"]*)(\")");
    /**
     * Only an empty a:lum (self-closing or with nothing but whitespace inside) matches; one with
     * child elements is left alone.
     */
    private static final Pattern LUM = Pattern.compile("<a:lum\\b([^>]*?)(?:/>|>\\s*</a:lum>)");
    private static final Pattern BRIGHT = Pattern.compile("\\bbright\\s*=\\s*\"(-?\\d+)\"");
    private static final Pattern CONTRAST = Pattern.compile("\\bcontrast\\s*=\\s*\"(-?\\d+)\"");
    private static final Pattern RELATIONSHIP = Pattern.compile("<Relationship\\b[^>]*>");
    private static final Pattern ATTR_ID = Pattern.compile("\\bId\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern ATTR_TARGET = Pattern.compile("\\bTarget\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern ATTR_TARGET_MODE = Pattern.compile("\\bTargetMode\\s*=\\s*\"External\"");
    private static final Pattern PNG_DEFAULT = Pattern.compile(
            "<Default\\b[^>]*\\bExtension\\s*=\\s*\"png\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TYPES_START = Pattern.compile("<Types\\b[^>]*>");
    private static final String CONTENT_TYPES = "[Content_Types].xml";
    private static final String IMAGE_REL =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    private static final String MEDIA = "ppt/media/pdf24-lum-";
    /**
     * 64 MiB cap on a part read into memory. A size of -1 (unknown) passes this check.
     */
    private static final long MAX_PART_BYTES = 64L << 20;
    /** Largest source image, in pixels, that is decoded and adjusted. */
    static final long MAX_PIXELS = 40_000_000L;

    private PptxFillLumFix() {
    }

    /**
     * Rewrite {@code pptx} into {@code tempDir} with the lum fix applied
     * (same entry set, same order; patched parts replaced, added media
     * entries appended). Returns {@code null} when unchanged or when the
     * content types can't be patched.
     */
    public static File fix(File pptx, File tempDir) throws IOException {
        // Part name to replacement bytes; both patched slide XML and patched rels land here.
        Map<String, byte[]> changed = new HashMap<>();
        // Insertion order fixes the order in which minted media entries are appended.
        Map<String, byte[]> media = new LinkedHashMap<>();
        Map<String, String> made = new HashMap<>(); // image|bright|contrast → media part
        try (ZipFile zf = new ZipFile(pptx)) {
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                ZipEntry e = en.nextElement();
                if (!PART.matcher(e.getName()).matches() || e.getSize() > MAX_PART_BYTES) {
                    continue;
                }
                String xml = read(zf, e);
                if (xml == null || !xml.contains("<a:lum")) {
                    continue;
                }
                String relsName = relsName(e.getName());
                ZipEntry relsEntry = zf.getEntry(relsName);
                String rels = relsEntry == null ? null : read(zf, relsEntry);
                if (rels == null) {
                    continue; // no safe place for a minted relationship
                }
                StringBuilder newRels = new StringBuilder();
                String fixed = fixPart(zf, e.getName(), xml, rels, newRels, media, made);
                if (fixed != null) {
                    changed.put(e.getName(), fixed.getBytes(StandardCharsets.UTF_8));
                    // The rels part must have a closing Relationships tag; new relationships are
                    // spliced in just before it.
                    int end = rels.lastIndexOf("</Relationships>");
                    changed.put(relsName, (rels.substring(0, end) + newRels
                            + rels.substring(end)).getBytes(StandardCharsets.UTF_8));
                }
            }
            if (changed.isEmpty()) {
                return null;
            }
            // [Content_Types].xml: ensure a PNG Default exists for minted parts.
            ZipEntry ct = zf.getEntry(CONTENT_TYPES);
            String types = ct == null ? null : read(zf, ct);
            if (types == null) {
                return null;
            }
            // Minted copies are always .png, so without a PNG Default they would have no content
            // type.
            if (!PNG_DEFAULT.matcher(types).find()) {
                Matcher m = TYPES_START.matcher(types);
                if (!m.find()) {
                    return null;
                }
                types = types.substring(0, m.end())
                        + "<Default Extension=\"png\" ContentType=\"image/png\"/>"
                        + types.substring(m.end());
                changed.put(CONTENT_TYPES, types.getBytes(StandardCharsets.UTF_8));
            }

            // The output keeps the input's file name, so tempDir must not be the input's own
            // folder.
            File out = new File(tempDir, pptx.getName());
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
                for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                    ZipEntry e = en.nextElement();
                    // A fresh ZipEntry drops the stored size, CRC and method, which would not
                    // match patched data.
                    zos.putNextEntry(new ZipEntry(e.getName()));
                    byte[] data = changed.get(e.getName());
                    if (data != null) {
                        zos.write(data);
                    } else if (!e.isDirectory()) {
                        try (InputStream in = zf.getInputStream(e)) {
                            in.transferTo(zos);
                        }
                    }
                    zos.closeEntry();
                }
                // Media entries go after all original entries, so original order is kept.
                for (Map.Entry<String, byte[]> m : media.entrySet()) {
                    zos.putNextEntry(new ZipEntry(m.getKey()));
                    zos.write(m.getValue());
                    zos.closeEntry();
                }
            }
            return out;
        }
    }

    private static String fixPart(ZipFile zf, String part, String xml, String rels,
            StringBuilder newRels, Map<String, byte[]> media, Map<String, String> made) {
        // External targets are left out, so a blip pointing at one is left untouched.
        Map<String, String> targets = new HashMap<>(); // Id → Target (internal only)
        Matcher r = RELATIONSHIP.matcher(rels);
        while (r.find()) {
            Matcher id = ATTR_ID.matcher(r.group());
            Matcher target = ATTR_TARGET.matcher(r.group());
            if (id.find() && target.find() && !ATTR_TARGET_MODE.matcher(r.group()).find()) {
                targets.put(id.group(1), target.group(1));
            }
        }
        // Scoped to one part, because relationship Ids are only unique within a single rels file.
        Map<String, String> partRels = new HashMap<>(); // media path → Id minted in this part
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        Matcher fill = BLIP_FILL.matcher(xml);
        while (fill.find()) {
            String fixedFill = fixFill(zf, part, fill.group(), targets, rels, newRels,
                    partRels, media, made);
            any |= fixedFill != null;
            // quoteReplacement keeps any '$' or '\' in the XML from being read as a group
            // reference.
            fill.appendReplacement(sb, Matcher.quoteReplacement(fixedFill != null ? fixedFill : fill.group()));
        }
        fill.appendTail(sb);
        return any ? sb.toString() : null;
    }

    private static String fixFill(ZipFile zf, String part, String fill,
            Map<String, String> targets, String rels, StringBuilder newRels,
            Map<String, String> partRels, Map<String, byte[]> media, Map<String, String> made) {
        Matcher blip = BLIP.matcher(fill);
        if (!blip.find()) {
            return null; // no a:blip element with content
        }
        Matcher lum = LUM.matcher(blip.group(2));
        Matcher embed = EMBED.matcher(blip.group(1));
        // Both an a:lum and an r:embed-style attribute are needed; a linked-only blip is skipped.
        if (!lum.find() || !embed.find()) {
            return null;
        }
        int bright = percent(BRIGHT, lum.group(1));
        int contrast = percent(CONTRAST, lum.group(1));
        String target = targets.get(embed.group(2));
        if (target == null) {
            return null; // relationship missing/external: nothing to retarget
        }
        String image = resolve(part, target);
        if (image == null) {
            return null;
        }
        String newRelId = null;
        // A zero adjustment needs no copy; only the a:lum is dropped below.
        if (bright != 0 || contrast != 0) {
            // One adjusted copy per (image, bright, contrast) across all parts.
            String key = image + "|" + bright + "|" + contrast;
            String copy = made.get(key);
            if (copy == null) {
                byte[] png = adjusted(zf, image, bright, contrast);
                if (png == null) {
                    return null; // unsupported/oversized/undecodable: keep safest
                }
                // Numbering starts from media.size() and skips any name already in the package
                // or already minted. The first copy is normally ppt/media/pdf24-lum-1.png.
                int k = media.size() + 1;
                copy = MEDIA + k + ".png";
                while (zf.getEntry(copy) != null || media.containsKey(copy)) {
                    copy = MEDIA + (++k) + ".png";
                }
                media.put(copy, png);
                made.put(key, copy);
            }
            // One relationship per (part, media copy), shared by repeated
            // a:blipFills of that image; minted Ids avoid any Id already in rels.
            for (Map.Entry<String, String> kv : partRels.entrySet()) {
                if (kv.getKey().equals(copy)) {
                    newRelId = kv.getValue();
                    break;
                }
            }
            if (newRelId == null) {
                int n = partRels.size() + 1;
                newRelId = "rIdPdf24Lum" + n;
                // The quoted-Id check skips past any Id already present in the original rels, such
                // as rIdPdf24Lum1.
                while (rels.contains("\"" + newRelId + "\"") || partRels.containsValue(newRelId)) {
                    newRelId = "rIdPdf24Lum" + (++n);
                }
                partRels.put(copy, newRelId);
                newRels.append("<Relationship Id=\"").append(newRelId)
                        .append("\" Type=\"").append(IMAGE_REL)
                        .append("\" Target=\"../media/")
                        .append(copy.substring("ppt/media/".length())).append("\"/>");
            }
        }
        // The lum is removed from the blip in every case; with a zero
        // adjustment the blip keeps its original image.
        String attrs = blip.group(1);
        if (newRelId != null) {
            // embed offsets index into group(1), which is exactly the attrs string being edited.
            attrs = attrs.substring(0, embed.start(2)) + newRelId + attrs.substring(embed.end(2));
        }
        // lum offsets index into group(2), so the cut is made on that string and not on fill.
        String inner = blip.group(2).substring(0, lum.start())
                + blip.group(2).substring(lum.end());
        return fill.substring(0, blip.start()) + "<a:blip" + attrs + ">" + inner
                + "</a:blip>" + fill.substring(blip.end());
    }

    /** Decode, recolor per channel, re-encode as PNG; null on any problem/limit. */
    static byte[] adjusted(ZipFile zf, String image, int bright, int contrast) {
        try {
            ZipEntry e = zf.getEntry(image);
            if (e == null || e.getSize() > MAX_PART_BYTES) {
                return null;
            }
            byte[] data;
            try (InputStream in = zf.getInputStream(e)) {
                data = in.readAllBytes();
            }
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            // The width × height product is taken as a long to avoid int overflow before it is
            // compared with the limit.
            if (src == null || (long) src.getWidth() * src.getHeight() > MAX_PIXELS) {
                return null;
            }
            int[] map = mapping(bright, contrast);
            boolean alpha = src.getColorModel().hasAlpha();
            BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(),
                    alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            int w = src.getWidth();
            int[] row = new int[w];
            for (int y = 0; y < src.getHeight(); y++) {
                src.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    // Alpha is copied unchanged and each RGB channel goes through the same table.
                    row[x] = (c & 0xff000000) | (map[c >> 16 & 0xff] << 16)
                            | (map[c >> 8 & 0xff] << 8) | map[c & 0xff];
                }
                dst.setRGB(0, y, w, 1, row, 0, w);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(dst, "png", out) ? out.toByteArray() : null;
        } catch (Exception | OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * Per-channel lookup table for brightness and contrast given in percent
     * (each clamped to -100..100).
     */
    static int[] mapping(int bright, int contrast) {
        double m; // contrast gain around mid-grey; contrast 0 gives m = 1
        if (contrast >= 0) {
            // Positive contrast steepens the curve: 100 gives 128/1 = 128, which is nearly a
            // threshold at mid-grey. The values are clamped here so the denominator stays
            // positive.
            m = 128.0 / (128.0 - 1.27 * Math.min(contrast, 100));
        } else {
            // Negative contrast flattens the curve: -100 gives m = 0.0078, so nearly every value
            // maps to 128.
            m = (128.0 + 1.27 * Math.max(contrast, -100)) / 128.0;
        }
        // A brightness of 100% becomes a +255 offset.
        double off = Math.max(-100, Math.min(100, bright)) * 2.55;
        int[] map = new int[256];
        for (int x = 0; x < 256; x++) {
            // Half the brightness offset is added before scaling, half after.
            long v = Math.round((x + off / 2.0 - 128.0) * m + 128.0 + off / 2.0);
            map[x] = (int) Math.max(0L, Math.min(255L, v));
        }
        return map;
    }

    private static int percent(Pattern p, String attrs) {
        Matcher m = p.matcher(attrs);
        if (!m.find()) {
            return 0;
        }
        try {
            // OOXML stores thousandths of a percent, so 20000 becomes 20. Integer division
            // truncates toward zero.
            return Math.max(-100, Math.min(100, Integer.parseInt(m.group(1)) / 1000));
        } catch (NumberFormatException e) {
            return 0; // value outside the int range
        }
    }

    static String relsName(String part) {
        int slash = part.lastIndexOf('/');
        // For example, ppt/slides/slide3.xml maps to ppt/slides/_rels/slide3.xml.rels.
        return part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels";
    }

    static String resolve(String part, String target) {
        if (target.startsWith("/")) {
            // A leading slash marks a package-absolute target, so only the slash is removed.
            return target.substring(1);
        }
        try {
            // Spaces are not legal in a URI, so they are escaped before resolving.
            return URI.create("x:/" + part).resolve(target.replace(" ", "%20")).getPath().substring(1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String read(ZipFile zf, ZipEntry e) {
        try (InputStream in = zf.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }
}
