/*
 * Static helpers for strings, files, intents, connectivity, package metadata and window flags.
 * There are no instances, and the only mutable shared object is utcDateFormat. The compiled
 * patterns and the utf8 charset are shared constants: decodeUrl uses percentEncodedPattern to
 * choose a charset, and SearchCipher and CipherFallback encode keys and text with utf8. openUrl
 * reports failures through a DialogUtils toast instead of throwing. utcDateFormat is a single
 * SimpleDateFormat, which keeps per-call state, so concurrent callers must synchronize around it.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalsatra.etools.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUtil {

    public static final String utf8Name = "UTF-8";
    /**
     * Shared charset used to turn key strings, plain text and decrypted bytes into and out of
     * bytes in the cipher classes.
     */
    public static final Charset utf8 = Charset.forName(utf8Name);

    /**
     * Matches two adjacent percent escapes, e.g. "%C3%A9" matches but "a%20b" does not, because it
     * has only one escape.
     */
    public static final Pattern percentEncodedPattern = Pattern.compile("\\%\\p{XDigit}\\p{XDigit}\\%\\p{XDigit}\\p{XDigit}", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Used with matches(), so the whole string must be exactly 32 lower-case hex characters, and
     * an upper-case digest fails.
     */
    public static final Pattern md5Pattern = Pattern.compile("[a-f0-9]{32}");

    /** Converts milliseconds to a string in seconds with 2 digits after the point, e.g. '1.90'. */
    @SuppressLint("DefaultLocale")
    public static String formatMillisAsSeconds(int milliseconds) {
        // Example: 1900 ms becomes 1.9f and formats as "1.90". String.format without a locale uses
        // the default locale, so the separator may be a comma.
        float seconds = (float) milliseconds / 1000;
        return String.format("%1.2f", seconds);
    }

    public static boolean isMd5(String value) {
        // A null value is reported as not an md5 instead of throwing.
        if (value != null) {
            // md5 chars are lower-case hexadecimal: 0-9 or a-f.
            Matcher regexp = md5Pattern.matcher(value);
            return regexp.matches();
        }
        return false;
    }

    /**
     * Decodes a URL-encoded string, as UTF-8 if it contains two consecutive percent escapes, else
     * as ISO-8859-1; falls back to Uri.decode() on errors.
     */
    public static String decodeUrl(String url) {
        // A null url yields null and skips decoding.
        if (url != null) {
            try {
                Matcher matcher = percentEncodedPattern.matcher(url);
                // find() searches anywhere in the string, so one run of two escapes sends the
                // whole string through UTF-8. A string with only single escapes, such as "a%20b",
                // is decoded as ISO-8859-1 into "a b". URLDecoder also turns '+' into a space on
                // both paths.
                if (matcher.find()) {
                    return URLDecoder.decode(url, utf8Name);
                } else {
                    return URLDecoder.decode(url, "ISO-8859-1");
                }
            } catch (UnsupportedEncodingException e) {
                return Uri.decode(url);
            } catch (RuntimeException e) {
                return Uri.decode(url);
            }
        }
        return null;
    }

    /** Returns true if 's' is null, empty or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        // getTrimmedLength ignores characters up to and including the space, so "  \t" counts as
        // blank. The length check short-circuits before trimming.
        return s == null || s.length() <= 0 || TextUtils.getTrimmedLength(s) == 0;
    }

    /** Returns an integer parsed from string 's', or returns defaultValue if it cannot be parsed. */
    public static int parseIntOrDefault(String s, int defaultValue) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so null, "", " 12" and
            // overflowing text like "3000000000" all return defaultValue.
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. It stops at
     * the first failure, leaving the remaining entries in place, and returns false for null.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] files = file.list();
                // list() returns null when the directory cannot be read, which is treated as a
                // failure.
                if (files == null) {
                    return false;
                }
                for (String child : files) {
                    boolean deleted = deleteRecursively(new File(file, child));
                    if (!deleted) {
                        return false;
                    }
                }
            }
            // Runs after all children are gone, and also handles a plain file directly.
            return file.delete();
        }
        return false;
    }

    public static void openUrl(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        String error;
        // Checks for a handling activity first, so a device with no viewer gets a toast instead of
        // an exception.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            error = context.getString(R.string.dialog_browser_intent_error_toast, uri.toString());
        } else {
            try {
                context.startActivity(intent);
                // Returns on success, so the toast below runs only on one of the two failure
                // paths.
                return;
            } catch (ActivityNotFoundException e) {
                error = context.getString(R.string.dialog_browser_notfound_error_toast, uri.toString());
            }
        }
        DialogUtils.showShortToast(context, error);
    }

    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the device is reported as offline.
        if (cMgr == null) return false;

        NetworkInfo networkInfo = cMgr.getActiveNetworkInfo();
        // A null active network means no default network, which also counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            // Flags 0 request only the basic package fields. A NameNotFoundException becomes a
            // null return, so callers must check for null.
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return info;
    }

    /** Date format in UTC. */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    static {
        // Sets the zone so formatted times are in UTC and the 'z' field names that zone, whatever
        // the device zone is.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static void clearSecureFlag(Activity activity) {
        // Clears FLAG_SECURE only when the window currently has it set.
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
