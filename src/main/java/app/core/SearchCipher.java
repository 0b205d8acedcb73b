/*
 * A lazily created singleton that holds AES/ECB/PKCS5Padding encrypt and decrypt ciphers with a
 * key from deriveKey(context, 24). encrypt returns Base64 text and decrypt reverses it. Both show
 * a toast and return "" on most failures. Below API 24, a BadPaddingException during decrypt
 * retries with CipherFallback. The two Cipher objects are shared by all callers, and
 * javax.crypto.Cipher is not thread-safe, so calls must not overlap.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.zalsatra.etools.R;

import java.nio.charset.Charset;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SearchCipher {

    /** Singleton implementation. */
    public static SearchCipher instance;

    /**
     * A null context throws IllegalArgumentException before the lock is taken.
     */
    public static SearchCipher getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Parameter 'context' is null");
        }
        // Locking on the class means only one instance is built, using the first caller's context.
        // Contexts passed later are ignored.
        synchronized (SearchCipher.class) {
            if (instance == null) {
                // If the constructor throws, instance stays null, and the next call tries again.
                instance = new SearchCipher(context);
            }
            return instance;
        }
    }

    // 3 bytes of key material + android id + 2 bytes of key material + package name,
    // truncated to keyLength if keyLength is positive.
    public static byte[] deriveKey(Context context, int keyLength) {
        // A null ANDROID_ID is appended as the text "null".
        String cr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Takes key-material bytes at indices 1 to 3 and 5 to 6, so keyMaterial must hold at least
        // 7 bytes.
        String sb = new StringBuilder(64).append(new String(keyMaterial, 1, 3, AppUtil.utf8)).append(cr).append(new String(
                keyMaterial, 5, 2, AppUtil.utf8)).append(context.getApplicationInfo().packageName).toString();
        byte[] key = sb.getBytes(AppUtil.utf8);
        // A keyLength of 0 or less, or one equal to the encoded length, returns the full bytes.
        // Otherwise the first keyLength bytes are copied; for example, a 40-byte string with
        // keyLength 24 keeps bytes 0 to 23. The string must encode to at least keyLength bytes, or
        // arraycopy throws.
        if (keyLength > 0 && keyLength != key.length) {
            byte[] narrowKey = new byte[keyLength];
            System.arraycopy(key, 0, narrowKey, 0, keyLength);
            return narrowKey;
        } else {
            return key;
        }
    }

    /** Ciphering variables. */
    public final Cipher encryptCipher;
    /**
     * Both ciphers use the same key. ECB uses no IV and doFinal resets the cipher, so each call is
     * independent.
     */
    public final Cipher decryptCipher;

    public SearchCipher(Context context) {
        try {
            // 24 key bytes select AES-192.
            byte[] key = deriveKey(context, 24);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plainText, Context context) {
        // Null input throws instead of showing a toast.
        if (plainText == null) {
            throw new IllegalArgumentException("Parameter 'plainText' is null");
        }
        // doFinal may throw, e.g. IllegalBlockSizeException or BadPaddingException.
        try {
            byte[] plain = plainText.getBytes(AppUtil.utf8);
            byte[] encrypted = encryptCipher.doFinal(plain);
            // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            DialogUtils.showLongToast(context, context.getString(R.string.error_encrypt_toast,
                    e.getLocalizedMessage()));
            // Failures return "", the same value encryptQuery returns for blank input.
            return "";
        }
    }

    public String decrypt(String encryptedText, Context context) {
        if (encryptedText == null) {
            throw new IllegalArgumentException("Parameter 'encryptedText' is null");
        }
        // Stays "" unless one of the decryptions succeeds.
        String result = "";
        try {
            // Malformed Base64 throws IllegalArgumentException, which takes the general-error
            // toast path.
            byte[] encBytes = Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] plain = decryptCipher.doFinal(encBytes);
            result = new String(plain, AppUtil.utf8);
        } catch (Exception e) {
            // On API 24 and above, a BadPaddingException returns "" with no toast.
            if (e instanceof BadPaddingException) {
                // Below API 24, retry with the fallback cipher.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Construction is outside the inner try, so an IllegalStateException from
                    // CipherFallback propagates to the caller.
                    CipherFallback fallback = new CipherFallback(context, null);
                    try {
                        byte[] encBytes = Base64.decode(encryptedText, Base64.DEFAULT);
                        byte[] plain = fallback.decipher.doFinal(encBytes);
                        result = new String(plain, AppUtil.utf8);
                    } catch (Exception e1) {
                        DialogUtils.showLongToast(context, context.getString(R.string.error_decrypt_fallback_toast,
                                e1.getLocalizedMessage()));
                    }
                }
            } else {
                DialogUtils.showLongToast(context, context.getString(R.string.error_decrypt_toast,
                        e.getLocalizedMessage()));
            }
        }
        return result;
    }

    /**
     * Read by deriveKey and CipherFallback.buildSeed at fixed offsets, so both key recipes depend
     * on these bytes.
     */
    public static final byte[] keyMaterial = {0, 0, 0, 0, 0, 0, 0, 0};
}
