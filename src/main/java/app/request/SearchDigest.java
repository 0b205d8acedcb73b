package app.request;

import app.core.AppUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class with a static {@link #computeDigest(String)} for digesting query parameters.
 */
public final class SearchDigest {

    /** Seed of 'characters' for building the complete key phrase for digest query parameters. */
    public static final char[] seed = { 'P','L','A','C','E','H','O','L','D','E','R','_','S','E','E','D','_','0','0','0' };

    /**
     * Builds an obfuscated key-phrase from the {@link SearchDigest#seed}, glues it to the given
     * text and creates an MD5 digest from this.
     *
     * @param query Value of the query-parameter to digest.
     * @return Digest for the query-parameter value.
     */
    public static String computeDigest(final String query) {
        // The message names 'text', not 'query'.
        if (query == null) {
            throw new IllegalArgumentException("Parameter 'text' is null");
        }

        final StringBuilder phrase = new StringBuilder().append(query);
        final StringBuilder obfuscated = new StringBuilder(SearchDigest.seed.length);
        // Builds the key phrase one seed position at a time. Some positions use fixed characters,
        // and position 17 adds nothing, so the built string has seed.length - 1 characters.
        for (int i = 0; i < SearchDigest.seed.length; ++i) {
            switch (i) {
                case 0: obfuscated.append('/');                         break;
                case 1: obfuscated.append('7');                          break;
                case 2: obfuscated.append(Character.toLowerCase(SearchDigest.seed[i]));  break;
                case 3: obfuscated.append('X');                          break;
                case 6: obfuscated.append('A');                          break;
                case 7:  // fall-through
                case 10: // fall-through
                case 14: // fall-through
                     obfuscated.append(SearchDigest.seed[i]);            break;
                case 11: obfuscated.append('p');                         break;
                case 17:                                                 break;
                case 18: obfuscated.append(SearchDigest.seed[i]);        break;
                case 19: obfuscated.append('Z');                         break;
                default: obfuscated.append(SearchDigest.seed[i]);        break;
            }
        }

        // Glue key-phrase part to the main search 'query' parameter
        phrase.append(obfuscated.substring(1,17));

        // Compute the MD5-digest of the query + 'obfuscated string' = key-phrase
        final String text = phrase.toString();
        if (text == null) {
            throw new IllegalArgumentException("Parameter 'text' is null");
        }

        final byte[] passbytes;
        try {
            // The digest depends on AppUtil.utf8, so changing the charset changes every digest
            // the server checks.
            passbytes = MessageDigest.getInstance("MD5").digest(text.getBytes(AppUtil.utf8));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        final int byteCount = passbytes.length;
        final StringBuilder hexString = new StringBuilder(byteCount * 2);
        final int minFFH = 0x000000FF;
        for (int i = 0; i < byteCount; ++i) {
            // Pads each byte to two hex digits, so an MD5 gives 32 lowercase characters. Byte 0x0A
            // becomes "0a".
            if ((passbytes[i] & minFFH) < 0x10) hexString.append("0");
            hexString.append(Integer.toString(passbytes[i] & minFFH, 0x10));
        }

        return hexString.toString();
    }
}
