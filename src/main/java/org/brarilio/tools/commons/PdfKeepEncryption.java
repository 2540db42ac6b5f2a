package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.DecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.ProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandlerFactory;

/**
 * Captures an existing PDF's standard-security encryption and re-applies it on save.
 * {@link #apply} re-declares a copy of the original {@code /Encrypt} dictionary and hands the
 * security handler the captured encryption key, so the output is encrypted with the same key
 * and cipher as the input instead of a newly generated encryption.
 */
public final class PdfKeepEncryption {

    static {
        // Registering under a fixed filter name lets doc.protect(new KeepPolicy(...)) resolve to
        // KeepHandler; this runs once when the class is first initialized, before any apply call.
        SecurityHandlerFactory.INSTANCE.registerHandler(
                "PDF24KeepEncryption", KeepHandler.class, KeepPolicy.class);
    }

    /** Snapshot of the captured encryption. */
    private final byte[] key;
    private final boolean aes;
    private final boolean encryptMetadata;
    private final COSDictionary encryptDict;
    private final COSArray id;

    private PdfKeepEncryption(byte[] key, boolean aes, boolean encryptMetadata,
                              COSDictionary encryptDict, COSArray id) {
        this.key = key;
        this.aes = aes;
        this.encryptMetadata = encryptMetadata;
        this.encryptDict = encryptDict;
        this.id = id;
    }

    /**
     * Opens {@code pdf} with {@code password} ({@code null} is treated as empty) and captures its
     * encryption, or {@code null} if the document is unencrypted or uses an unsupported handler.
     */
    public static PdfKeepEncryption capture(File pdf, String password) throws IOException {
        // A null password is passed as the empty string, because the loader takes the user or
        // owner password as a String.
        try (PDDocument doc = Loader.loadPDF(pdf, password == null ? "" : password)) {
            return capture(doc);
        }
    }

    /** Captures the encryption of an already-open document, or {@code null} if unsupported. */
    public static PdfKeepEncryption capture(PDDocument doc) throws IOException {
        PDEncryption enc = doc.getEncryption();
        if (enc == null || !"Standard".equals(enc.getFilter())) {
            return null; // unencrypted, or a non-standard (e.g. certificate) handler
        }
        int v = enc.getVersion();
        // V3 and any other version yield null, so only these four key schemes are ever re-applied.
        if (v != 1 && v != 2 && v != 4 && v != 5) {
            return null;     // only V1, V2, V4 and V5 are supported
        }
        COSDictionary dict = enc.getCOSObject();
        // Streams, strings and embedded files must all use the same crypt filter;
        // anything else is not captured.
        if (v >= 4) {
            COSName stm = dict.getCOSName(COSName.STM_F);
            COSName str = dict.getCOSName(COSName.STR_F);
            COSName eff = dict.getCOSName(COSName.getPDFName("EFF"));
            // With StmF absent, StrF different, or EFF present but different, the streams would
            // need more than one cipher, which a single key and AES flag cannot express.
            if (stm == null || !stm.equals(str) || (eff != null && !eff.equals(stm))) {
                return null;
            }
        }
        SecurityHandler<?> sh = enc.getSecurityHandler();
        // The handler only holds a key after the document was opened with a password that
        // decrypted it; without one, nothing is captured.
        byte[] key = sh == null ? null : sh.getEncryptionKey();
        if (key == null || key.length == 0) {
            return null;     // no usable encryption key
        }
        COSArray idCopy = null;
        // The /ID array is copied because standard-security keys are bound to the first ID entry,
        // so the output must carry the same ID for the key to stay valid.
        COSArray idArray = doc.getDocument().getTrailer().getCOSArray(COSName.ID);
        if (idArray != null) {
            idCopy = new COSArray();
            // Elements are added by reference, so only the array itself is new; its strings are
            // shared with the source trailer.
            for (COSBase b : idArray) {
                idCopy.add(b);
            }
        }
        // The key is cloned so later changes to the source handler's array cannot alter the
        // captured key.
        return new PdfKeepEncryption(key.clone(), sh.isAES(), sh.isDecryptMetadata(),
                copy(dict), idCopy);
    }

    /**
     * Applies the captured encryption to {@code doc} (the save target).
     */
    public void apply(PDDocument doc) throws IOException {
        doc.protect(new KeepPolicy(this));
    }

    /** Deep-ish copy of the /Encrypt dictionary so it is not aliased to the source document. */
    private static COSDictionary copy(COSDictionary d) {
        COSDictionary c = new COSDictionary();
        for (COSName k : d.keySet()) {
            // Indirect values are resolved and stored inline, so the copy holds no references to
            // the source document's objects.
            COSBase v = d.getDictionaryObject(k); // resolves indirect references
            if (v instanceof COSDictionary) {
                COSDictionary nested = copy((COSDictionary) v);
                // Nested dictionaries such as /CF are marked direct so the writer embeds them
                // inside /Encrypt instead of emitting them as separate objects.
                nested.setDirect(true);
                c.setItem(k, nested);
            } else {
                c.setItem(k, v);
            }
        }
        return c;
    }

    /**
     * Carrier policy. Not a {@link org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy}
     * and never configured with passwords or permissions; the handler re-declares a copy of the
     * original /Encrypt instead.
     */
    public static final class KeepPolicy extends ProtectionPolicy {
        final PdfKeepEncryption kept;

        public KeepPolicy(PdfKeepEncryption kept) {
            this.kept = kept;
        }
    }

    /** Re-emits the captured /Encrypt and encryption key at save time. */
    public static final class KeepHandler extends SecurityHandler<KeepPolicy> {

        public KeepHandler(KeepPolicy policy) {
            super(policy);
        }

        @Override
        public void prepareDocumentForEncryption(PDDocument doc) {
            PdfKeepEncryption k = getProtectionPolicy().kept;
            // A fresh copy is made on every save, so repeated apply calls never share one
            // dictionary between output documents.
            PDEncryption enc = new PDEncryption(copy(k.encryptDict));
            doc.setEncryptionDictionary(enc);
            // The trailer must point at the new dictionary; otherwise the writer would emit
            // encrypted data with no /Encrypt entry.
            doc.getDocument().getTrailer().setItem(COSName.ENCRYPT, enc.getCOSObject());
            // Reuse the captured key instead of deriving a new one.
            @SuppressWarnings({"unchecked", "rawtypes"})
            SecurityHandler<ProtectionPolicy> self = (SecurityHandler) this;
            enc.setSecurityHandler(self);
            setEncryptionKey(k.key);
            // The key length is given in bits, so a 16-byte key gives 128 and a 32-byte V5 key
            // gives 256.
            setKeyLength(k.key.length * 8);
            setAES(k.aes);
            setDecryptMetadata(k.encryptMetadata);
            // Re-emit the original /ID.
            if (k.id != null) {
                // This overwrites any /ID the save target already has, keeping it paired with the
                // reused key.
                doc.getDocument().getTrailer().setItem(COSName.ID, k.id);
            }
        }

        @Override
        public void prepareForDecryption(PDEncryption encryption, COSArray documentIDArray, DecryptionMaterial decryptionMaterial) {
            // The handler is registered only to write documents; reading is still done by the
            // standard handler.
            throw new UnsupportedOperationException("only for saving");
        }
    }
}
