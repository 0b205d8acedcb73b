package app.core;

import android.os.Build;

/** Known signs of a rooted device: root manager packages, su locations and system folders. */
public final class RootDetector {
    /**
     * Package names of root managers. An installed one is one of the signs this class lists.
     */
    public static final String[] ROOT_PACKAGES = { "com.noshufou.android.su", "com.noshufou.android.su.elite",
            "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.topjohnwu.magisk", "me.weishu.kernelsu" };

    /**
     * Older su locations. /sbin/su, /system/bin/su and /system/xbin/su also appear in SU_PATHS.
     */
    public static final String[] LEGACY_SU_PATHS = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };

    public static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system_ext/bin/su", "/vendor/bin/su", "/debug_ramdisk/su" };

    public static final String[] WRITABLE_DIRS = { "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin",
            "/sbin", "/etc" };

    /**
     * Each argument is its own element, so no shell splits them. id prints the identity su runs it
     * under.
     */
    public static final String[] SU_COMMAND = { "su", "-c", "id" };

    /** From Android 10 on, the system is mounted as root and su lives in the newer locations. */
    public static boolean usesModernPaths() {
        // Q is API level 29, so API 28 and below count as using the older paths.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
