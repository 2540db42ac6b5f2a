package org.brarilio.tools.commons.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

import org.brarilio.tools.commons.resources.CommonsToolsResources;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FSFontUseCase;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * STAND-IN for the HTML-to-PDF renderer (a browser printing to PDF) that the library's caller hands to the
 * {@code htmlToPdf} hooks of {@code epub2pdf.Epub2Pdf} and {@code einvoice.InvoiceOutputGenerator}.
 * <p>
 * It renders with openhtmltopdf on PDFBox, the HTML parsed by jsoup into a W3C DOM, the Liberation faces serving
 * the generic families. Only local files and data URIs are loaded; remote resources are not fetched. Its CSS is
 * that of openhtmltopdf (CSS 2.1 with paged media), weaker than a browser's.
 */
public final class HtmlToPdfRenderer {

    private static final String[][] FAMILIES = {{"sans-serif", "LiberationSans"}, {"serif", "LiberationSerif"},
            {"monospace", "LiberationMono"}};

    private HtmlToPdfRenderer() {
    }

    public static void render(File html, File pdf) throws IOException {
        org.jsoup.nodes.Document doc = Jsoup.parse(html, null);
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        builder.withW3cDocument(W3CDom.convert(doc), html.getAbsoluteFile().getParentFile().toURI().toString());
        builder.useUriResolver((base, uri) -> {
            String resolved = uri.startsWith("data:") ? uri : base == null ? uri : java.net.URI.create(base).resolve(uri.replace(" ", "%20")).toString();
            return resolved.startsWith("file:") || resolved.startsWith("data:") ? resolved : null;
        });
        for (String[] family : FAMILIES) {
            for (int face = 0; face < 4; face++) {
                String name = "fonts/" + family[1] + new String[] {"-Regular", "-Bold", "-Italic", "-BoldItalic"}[face] + ".ttf";
                builder.useFont(() -> CommonsToolsResources.class.getResourceAsStream(name), family[0],
                        face % 2 == 1 ? 700 : 400, face >= 2 ? FontStyle.ITALIC : FontStyle.NORMAL, true,
                        EnumSet.of(FSFontUseCase.DOCUMENT, FSFontUseCase.FALLBACK_PRE));
            }
        }
        try (OutputStream out = new FileOutputStream(pdf)) {
            builder.toStream(out);
            builder.run();
        }
    }
}
