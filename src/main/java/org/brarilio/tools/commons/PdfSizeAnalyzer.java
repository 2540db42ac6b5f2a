/*
 * Prints, for each PDF given on the command line, where its bytes go. For every page it shows the
 * content stream sizes and then walks the page resources, listing images with their soft masks,
 * form XObjects recursively and fonts with their embedded font files, and it ends with totals.
 * analyzePdf() drives the walk and analyzeResources() handles the resources. Both add to running
 * totals held in instance fields. Two identity-based sets make a form or font file that is reached
 * from several places count once. Because that state belongs to the instance, main() builds a
 * fresh analyzer for each file.
 */
package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfSizeAnalyzer {

    // Shared-resource tracking
    private final Set<COSStream> seenFontStreams =
            Collections.newSetFromMap(new IdentityHashMap<>());
    // Globally seen Form streams – a FormXObject can appear on several pages
    // or nested inside other Forms, so deduplication is global, not per page.
    private final Set<COSStream> seenFormStreams =
            Collections.newSetFromMap(new IdentityHashMap<>());

    // Accumulated totals
    private long totalContent = 0;
    /**
     * Byte totals for the current document: form content is added to totalImages, and a font file
     * counts only the first time it is seen.
     */
    private long totalImages  = 0;
    private long totalFonts   = 0;

    // -------------------------------------------------------------------- //
    //  Helpers
    // -------------------------------------------------------------------- //

    private static String fmt(long b) {
        // Binary units with one decimal: 1536 gives 1.5 KB and 1023 stays 1023 B. String.format
        // uses the default locale, so the decimal separator may be a comma.
        if (b < 1024L)              return b + " B";
        if (b < 1_048_576L)         return String.format("%.1f KB", b / 1_024.0);
        if (b < 1_073_741_824L)     return String.format("%.1f MB", b / 1_048_576.0);
        return                             String.format("%.1f GB", b / 1_073_741_824.0);
    }

    /** Returns the size of a stream, taken from its /Length entry when present. */
    private static long streamSize(COSStream s) {
        // getDictionaryObject resolves an indirect Length; a missing, non-numeric, zero or
        // negative value falls through to reading the data.
        COSBase len = s.getDictionaryObject(COSName.LENGTH);
        if (len instanceof COSNumber n && n.longValue() > 0) return n.longValue();
        // fallback – reads the stream data and counts it
        try (InputStream is = s.createInputStream()) {
            return is.readAllBytes().length;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Returns the embedded font-file stream from a PDFont, or null if not embedded. */
    private static COSStream fontFileStream(PDFont font) {
        if (font.getFontDescriptor() == null) return null;
        COSDictionary fd = font.getFontDescriptor().getCOSObject();
        // The three keys are tried in order and the first stream found wins; a descriptor without
        // any of them gives null, which is reported as not embedded.
        for (String key : new String[]{"FontFile", "FontFile2", "FontFile3"}) {
            COSBase ff = fd.getDictionaryObject(COSName.getPDFName(key));
            if (ff instanceof COSStream cs) return cs;
        }
        return null;
    }

    // -------------------------------------------------------------------- //
    //  Resource analysis (images, fonts, and nested FormXObjects)
    // -------------------------------------------------------------------- //

    private void analyzeResources(PDResources res, String indent) {
        if (res == null) return;

        // A deeper indent narrows the name column so the size column stays aligned: an indent of 2
        // gives 13, an indent of 4 gives 11, and the width never drops below 1.
        int nameWidth = Math.max(1, 15 - indent.length()); // rough alignment

        // ---- XObjects (images + forms) ----
        for (COSName name : res.getXObjectNames()) {
            PDXObject xobj;
            // An XObject that cannot be loaded is skipped without output.
            try { xobj = res.getXObject(name); } catch (IOException e) { continue; }

            if (xobj instanceof PDImageXObject img) {
                COSStream imgStream = img.getCOSObject();
                long sz = streamSize(imgStream);

                int w   = img.getWidth();
                int h   = img.getHeight();
                // -1 is printed when BitsPerComponent is absent.
                int bpc = imgStream.getInt(COSName.BITS_PER_COMPONENT, -1);
                // Colour space and filter are printed in their COS toString form; a missing Filter
                // is shown as uncompressed.
                String cs = Optional
                        .ofNullable(imgStream.getDictionaryObject(COSName.COLORSPACE))
                        .map(Object::toString).orElse("?");
                String flt = Optional
                        .ofNullable(imgStream.getDictionaryObject(COSName.FILTER))
                        .map(Object::toString).orElse("uncompressed");

                System.out.printf("%sImage %-" + nameWidth + "s         : %8s  "
                                + "(%dx%d px | cs=%s | %d bpc | %s)%n",
                        indent, name.getName(), fmt(sz), w, h, cs, bpc, flt);
                totalImages += sz;

                // Soft-mask / alpha channel attached to the image, if any
                COSBase smaskBase = imgStream.getDictionaryObject(COSName.SMASK);
                // A soft mask is measured only when SMask is a stream, and its bytes also go into
                // totalImages.
                if (smaskBase instanceof COSStream smaskStream) {
                    long smSz   = streamSize(smaskStream);
                    int  smW    = smaskStream.getInt(COSName.WIDTH, -1);
                    int  smH    = smaskStream.getInt(COSName.HEIGHT, -1);
                    int  smBpc  = smaskStream.getInt(COSName.BITS_PER_COMPONENT, -1);
                    String smCs = Optional
                            .ofNullable(smaskStream.getDictionaryObject(COSName.COLORSPACE))
                            .map(Object::toString).orElse("?");
                    String smFlt = Optional
                            .ofNullable(smaskStream.getDictionaryObject(COSName.FILTER))
                            .map(Object::toString).orElse("uncompressed");
                    // The column is two narrower than the image column because the SMask line
                    // starts with two extra spaces and a label one character longer, which keeps
                    // the size column aligned.
                    int smNameWidth = Math.max(1, nameWidth - 2);
                    System.out.printf("%s  SMask %-" + smNameWidth + "s         : %8s  "
                                    + "(%dx%d px | cs=%s | %d bpc | %s)%n",
                            indent, "", fmt(smSz), smW, smH, smCs, smBpc, smFlt);
                    totalImages += smSz;
                }

            } else if (xobj instanceof PDFormXObject form) {
                COSStream formStream = form.getCOSObject();
                // The stream is marked as seen before the recursion, so a form that reaches itself
                // through its own resources is entered only once.
                if (!seenFormStreams.contains(formStream)) {
                    seenFormStreams.add(formStream);
                    long formContentSize = streamSize(formStream);
                    System.out.printf("%sForm  %-" + nameWidth + "s         : %8s  "
                                    + "(content stream)%n",
                            indent, name.getName(), fmt(formContentSize));
                    totalImages += formContentSize; // counted with the images
                    // Recurse into the Form's own resources (fonts, images, nested forms)
                    analyzeResources(form.getResources(), indent + "  ");
                } else {
                    System.out.printf("%sForm  %-" + nameWidth + "s         : "
                                    + "(shared - already analyzed)%n",
                            indent, name.getName());
                }
            }
        }

        // ---- Fonts ----
        for (COSName name : res.getFontNames()) {
            PDFont font;
            try { font = res.getFont(name); } catch (IOException e) { continue; }
            // A font that resolves to null is skipped like one that fails to load.
            if (font == null) continue;

            String subtype  = font.getCOSObject().getNameAsString(COSName.SUBTYPE);
            String baseName = font.getName();
            COSStream fs    = fontFileStream(font);

            long   fsSize = 0;
            String note;

            // fsSize stays 0 for a shared or non-embedded font, so only the first sighting of each
            // font file adds to totalFonts.
            if (fs != null) {
                if (seenFontStreams.contains(fs)) {
                    note = "(shared - already counted)";
                } else {
                    fsSize = streamSize(fs);
                    seenFontStreams.add(fs);
                    note = fmt(fsSize);
                }
            } else {
                note = "not embedded";
            }

            System.out.printf("%sFont  %-" + nameWidth + "s         : %8s  "
                            + "(subtype=%s | base=%s)%n",
                    indent, name.getName(), note, subtype, baseName);
            totalFonts += fsSize;
        }
    }

    // -------------------------------------------------------------------- //
    //  Per-document entry point
    // -------------------------------------------------------------------- //

    public void analyzePdf(String path) throws IOException {
        // A missing file is reported on stderr and skipped. A file that exists but cannot be
        // parsed throws from loadPDF, and main() then stops before the remaining arguments.
        File file = new File(path);
        if (!file.exists()) {
            System.err.println("File not found: " + path);
            return;
        }

        try (PDDocument doc = Loader.loadPDF(file)) {
            int pages = doc.getNumberOfPages();

            System.out.println("=".repeat(70));
            System.out.printf("  File  : %s%n", file.getAbsolutePath());
            System.out.printf("  Size  : %s   |   Pages: %d%n", fmt(file.length()), pages);
            System.out.println("=".repeat(70));

            for (int i = 0; i < pages; i++) {
                PDPage page = doc.getPage(i);
                System.out.printf("%n  Page %d%n", i + 1);
                System.out.println("  " + "-".repeat(60));

                // ---- Content streams ----
                long contentSize = 0;
                COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
                // Contents is either one stream or an array of streams; any other value leaves
                // contentSize at 0, and non-stream array items are ignored.
                if (contents instanceof COSStream cs) {
                    contentSize = streamSize(cs);
                } else if (contents instanceof COSArray arr) {
                    // Collect per-part sizes so each part can be listed with its index
                    List<Long> parts = new ArrayList<>();
                    for (int k = 0; k < arr.size(); k++) {
                        COSBase item = arr.getObject(k);
                        if (item instanceof COSStream itemStream) {
                            long sz = streamSize(itemStream);
                            parts.add(sz);
                            contentSize += sz;
                        }
                    }
                    // Parts are listed one by one only when there are two or more; a one-element
                    // array shows just the total.
                    if (parts.size() > 1) {
                        for (int k = 0; k < parts.size(); k++) {
                            System.out.printf("  Content Stream [%d]%-10s : %8s%n",
                                    k, "", fmt(parts.get(k)));
                        }
                    }
                }
                System.out.printf("  Content Streams (total)%-4s : %8s%n", "", fmt(contentSize));
                totalContent += contentSize;

                // ---- Resources (images, fonts, nested forms) ----
                analyzeResources(page.getResources(), "  ");
            }

            // ---- Summary ----
            System.out.printf("%n%s%n", "=".repeat(70));
            System.out.println("  SUMMARY");
            System.out.println("-".repeat(70));
            System.out.printf("  Content Streams total : %s%n", fmt(totalContent));
            System.out.printf("  Images/Forms total    : %s%n", fmt(totalImages));
            System.out.printf("  Fonts total           : %s  (embedded streams, deduplicated)%n",
                    fmt(totalFonts));
            System.out.println("-".repeat(70));
            // The file size is printed next to the totals, which leave out all other objects, so
            // it need not equal their sum.
            System.out.printf("  File size             : %s%n", fmt(file.length()));
            System.out.println("=".repeat(70));
        }
    }

    // -------------------------------------------------------------------- //
    //  Main
    // -------------------------------------------------------------------- //

    public static void main(String[] args) throws IOException {
        // Without arguments the usage message goes to stderr and the process exits with status 1.
        if (args.length == 0) {
            System.err.println("Usage: java -jar pdf-analyzer.jar <file.pdf> [file2.pdf ...]");
            System.exit(1);
        }
        for (String arg : args) {
            // A new analyzer per file resets the seen sets and totals, so deduplication and sums
            // never span documents.
            new PdfSizeAnalyzer().analyzePdf(arg);
            System.out.println();
        }
    }
}
