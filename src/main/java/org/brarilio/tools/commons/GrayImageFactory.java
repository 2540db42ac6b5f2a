package org.brarilio.tools.commons;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.Filter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Creates a {@link PDImageXObject} from a grey-scale {@link BufferedImage}
 * with a {@code DeviceGray} color space.
 *
 * <p>Les lignes sont compressées en Flate avec le prédicteur PNG, le
 * filtre donnant la plus petite somme étant choisi pour chaque ligne.
 */
public final class GrayImageFactory {

    private GrayImageFactory() {}

    /**
     * Créé une image sans perte à partir de la {@code BufferedImage} donnée.
     *
     * <p>L'image doit être en niveaux de gris, cf. {@link #create}
     * sinon {@link LosslessFactory#createFromImage} est utilisée.
     *
     * @param doc le document associé à l'image
     * @param bim l'image à transposer en objet PDF
     * @return l'image PDF
     * @throws IOException si l'image a échoué à être créée
     */
    public static PDImageXObject createLossless(PDDocument doc, BufferedImage bim)
            throws IOException {

        PDImageXObject gray = create(doc, bim);
        return gray != null ? gray : LosslessFactory.createFromImage(doc, bim);
    }

    /**
     * Créé un {@code PDImageXObject} à partir d'une {@code BufferedImage}
     * en niveaux de gris, cà-d. dont le {@code ColorModel} est un
     * {@code ComponentColorModel} de 1 composante de couleur, non
     * prémultiplié.
     *
     * <p>L'espace des couleurs doit être {@code ColorSpace.CS_GRAY}.
     *
     * <p>Les transparences sont supportées et obtenues à partir de l'éventuelle
     * 2ème composante (cà-d. alpha) du {@code ColorModel}; elles sont
     * écrites dans un {@code SMask}.
     *
     * <p>Avec des profondeurs autres que 8 bits, les samples sont mis à
     * l'échelle 0-255 avec arrondi.
     *
     * @param doc le document associé à l'image
     * @param bim l'image à transposer en objet PDF
     * @return l'image PDF ou {@code null} si l'image n'est pas en niveaux gris
     * @throws IOException si l'image a échoué à être créée
     */
    public static PDImageXObject create(PDDocument doc, BufferedImage bim)
            throws IOException {

        // Only unpremultiplied gray with one color component (Y, or Y with alpha) is handled; any
        // other image returns null so the caller can fall back.
        final ColorModel cm = bim.getColorModel();
        if (!(cm instanceof ComponentColorModel)
                || cm.getNumColorComponents()   != 1 //            Y ou Y,A
                || cm.isAlphaPremultiplied()) {
            return null; // pas géré par cette factory
        }
        final Raster raster = bim.getRaster();
        if (raster.getNumBands() != cm.getNumComponents()) {
            return null; // nombre de bandes inattendu
        }

        // CS GRAY ou ICC Gray?
        if (!isJavaGray(cm.getColorSpace())) {
            return null;
        }
        final boolean hasAlpha = cm.hasAlpha();
        final int w = bim.getWidth(), h = bim.getHeight();

        // attention: la valeur max du sample peut ne pas être 0xFF!
        final int grayMax = (int) ((1L << cm.getComponentSize(0)) - 1);
        final int alphaMax = hasAlpha
                ? (int) ((1L << cm.getComponentSize(1)) - 1)
                : 0;

        final COSStream gray = doc.getDocument().createCOSStream();
        final COSStream alpha = hasAlpha
                ? doc.getDocument().createCOSStream()
                : null;
        final RowEncoder grayRows = new RowEncoder(w);
        final RowEncoder alphaRows = hasAlpha ? new RowEncoder(w) : null;
        final int[] samples = new int[w];

        final Deflater grayDeflater = new Deflater(Filter.getCompressionLevel());
        // Always created, even without alpha, so both are released in finally.
        final Deflater alphaDeflater = new Deflater(Filter.getCompressionLevel());

        try (
                OutputStream grayOut = new DeflaterOutputStream(gray.createRawOutputStream(),
                        grayDeflater, 65536);

                OutputStream alphaOut = hasAlpha
                ? new DeflaterOutputStream(alpha.createRawOutputStream(),
                        alphaDeflater, 65536)
                : OutputStream.nullOutputStream()
        ) {
            for (int y = 0; y < h; ++y) {
                // The samples array is reused for the alpha band after the gray band of the same
                // row has been encoded.
                raster.getSamples(0, y, w, 1, 0, samples);
                grayRows.write(samples, grayMax, grayOut);

                if (hasAlpha) {
                    raster.getSamples(0, y, w, 1, 1, samples);
                    alphaRows.write(samples, alphaMax, alphaOut);
                }
            }
        } finally {
            grayDeflater.end();
            alphaDeflater.end();
        }

        setImageDict(gray, w, h);

        // The stream dictionary was set above, so the PDImageXObject is built from a finished
        // stream.
        PDImageXObject image = new PDImageXObject(new PDStream(gray), null);
        if (hasAlpha) {
            setImageDict(alpha, w, h);
            image.getCOSObject().setItem(COSName.SMASK, alpha);
        }
        return image;
    }

    /**
     * Vérifie si l'espace des couleurs donné correspond
     * au {@code ColorSpace.CS_GRAY}, c.-à-d.:
     * <ul>
     * <li>soit l'instance exacte {@code ColorSpace.CS_GRAY},</li>
     * <li>soit {@code ICC_ColorSpace} dont la {@code getProfile}
     * vaut {@code ICC_Profile.CS_GRAY}.</li>
     * </ul>
     *
     * @param cs l'espace des couleurs
     * @return vrai si {@code cs} est l'espace des couleurs {@code CS_GRAY}
     */
    private static boolean isJavaGray(ColorSpace cs) {
        if (cs == ColorSpace.getInstance(ColorSpace.CS_GRAY)) {
            return true; // typiquement, l'objet JAVA singleton
        }
        return cs instanceof ICC_ColorSpace icc
                && icc.getProfile() == ICC_Profile.getInstance(ColorSpace.CS_GRAY);
    }

    private static void setImageDict(COSStream stream, int w, int h) {
        stream.setItem (COSName.TYPE, COSName.XOBJECT);
        stream.setItem (COSName.SUBTYPE, COSName.IMAGE);
        stream.setInt(COSName.WIDTH, w);
        stream.setInt(COSName.HEIGHT, h);
        // Always 8 bits, because RowEncoder scales every sample to 0..255.
        stream.setInt(COSName.BITS_PER_COMPONENT, 8);
        stream.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
        stream.setItem (COSName.FILTER, COSName.FLATE_DECODE);

        COSDictionary parms = new COSDictionary();
        // Predictor 15 means PNG prediction with a per-row filter type byte, matching the leading
        // byte RowEncoder writes.
        parms.setInt(COSName.PREDICTOR, 15);
        parms.setInt(COSName.COLORS, 1);
        parms.setInt(COSName.BITS_PER_COMPONENT, 8);
        parms.setInt(COSName.COLUMNS, w);
        stream.setItem (COSName.DECODE_PARMS, parms);
    }

    /**
     * Encodeur de ligne pour les samples de l'image,
     * cf. {@code PngStreamImage.filter}.
     */
    private static final class RowEncoder {

        /**
         * prev and row are swapped after each line, so prev always holds the unfiltered previous
         * line; it starts all zero for the first line.
         */
        private byte[] row, prev;
        private final byte[] best, candidate; // tampons réutilisés

        RowEncoder(int w) {
            row = new byte[w];
            prev = new byte[w];
            // One byte more for the leading PNG filter type.
            best = new byte[w + 1];
            candidate = new byte[w + 1];
        }

        void write(int[] samples, int max, OutputStream out)
                throws IOException {

            for (int x = 0, v; x < row.length; ++x) {
                v = samples[x]; // 0 .. max
                // Rounded scaling, e.g. with max 15 a value of 7 gives (1785+7)/15 = 119.
                row[x] = (byte) (max == 0xFF ? v
                        : ((v * 255L + max / 2) / max));
            }

            long bestSum = Long.MAX_VALUE;
            for (int type = 0; type <= 4; ++type) {
                PngStreamImage.filter(type, row, prev, 1, candidate);

                long sum = 0L;
                for (int i = 1; i < candidate.length; ++i) {
                    // Sums the filtered bytes as signed values, so values near 0 or 256 count as
                    // small; the lowest sum wins and ties keep the lower filter type.
                    sum += Math.abs(candidate[i]);
                }
                if (sum < bestSum) {
                    bestSum = sum;
                    // The type byte is stored in candidate before copying it to best, so best[0]
                    // always names the winning filter.
                    candidate[0] = (byte) type;
                    System.arraycopy(candidate, 0, best, 0, candidate.length);
                }
            }
            out.write(best);

            byte[] t = prev;
            prev = row;
            row = t;
        }
    }
}
