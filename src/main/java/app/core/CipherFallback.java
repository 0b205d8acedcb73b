/*
 * Builds a decrypt-only AES cipher whose key comes from a KeyGenerator driven by a SHA1PRNG that
 * is seeded with buildSeed's bytes. SearchCipher.decrypt creates one below API 24 after its own
 * cipher fails with BadPaddingException, and reuses the same seed recipe as
 * SearchCipher.deriveKey. Any setup failure surfaces as IllegalStateException.
 */
package app.core;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** A fallback decryption cipher whose AES key is generated from a SHA1PRNG seeded with device data. */
public final class CipherFallback {
    /**
     * Initialized once in DECRYPT_MODE. The bare "AES" transformation leaves mode and padding to
     * the provider's defaults.
     */
    public final Cipher decipher;

    public CipherFallback(Context context, Placeholder placeholder) {
        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            // The seed must be set before the generator is used, so setSeed comes before kg.init.
            sr.setSeed(buildSeed(context));
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            // A 128-bit key is drawn from the seeded generator instead of being built directly
            // from the seed bytes.
            kg.init(128, sr);
            SecretKey secretKey = kg.generateKey();
            byte[] raw = secretKey.getEncoded();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            decipher = Cipher.getInstance("AES");
            decipher.init(Cipher.DECRYPT_MODE, skeySpec);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] buildSeed(Context context) {
        // If ANDROID_ID is null, StringBuilder appends the text "null".
        String cr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Appends key-material bytes 1 to 3, the id, bytes 5 and 6, then the package name. This is
        // the same sequence as SearchCipher.deriveKey before truncation.
        String sb = new StringBuilder(64).append(new String(SearchCipher.keyMaterial, 1, 3, AppUtil.utf8)).append(cr).append(
                new String(SearchCipher.keyMaterial, 5, 2, AppUtil.utf8)).append(context.getApplicationInfo().packageName).toString();
        return sb.getBytes(AppUtil.utf8);
    }
}
