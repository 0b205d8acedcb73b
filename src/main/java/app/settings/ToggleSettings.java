/*
 * Reads the app's display and behavior switches once from the default SharedPreferences into final
 * fields. Every boolean defaults to true except showLastQuery, which defaults to false. maxQueries
 * is stored as a string and parsed with a fallback of 100. A null preferences object throws
 * IllegalArgumentException.
 */
package app.settings;

import app.core.AppUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

/**
 * Class for storing application settings so that they can be passed as parameter.
 */
public final class ToggleSettings implements Serializable
{
    private static final long serialVersionUID = 5572543265400708271L;

    public final boolean autoCorrect;
    public final boolean showLastQuery;
    public final boolean markKeyword;
    public final boolean markHit;
    public final int maxQueries;
    public final boolean allowScreenshot;
    public final boolean checkRoot;

    public static ToggleSettings fromContext(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new ToggleSettings(sharedPreferences);
    }

    public ToggleSettings(SharedPreferences prefs)
    {
        if (prefs == null)
        {
            throw new IllegalArgumentException("Parameter 'prefs' is null");
        }

        this.markKeyword = prefs.getBoolean("pref_markkeyword", true);
        this.markHit = prefs.getBoolean("pref_markhit", true);
        this.autoCorrect = prefs.getBoolean("pref_autocorrect", true);
        // Example: a stored "50" gives 50, while a missing key uses "100" and parses to 100.
        this.maxQueries = AppUtil.parseIntOrDefault(prefs.getString("pref_maxqueries", String.valueOf(100)), 100);
        this.showLastQuery = prefs.getBoolean("pref_showlastquery", false);
        this.allowScreenshot = prefs.getBoolean("pref_allowscreenshot", true);
        this.checkRoot = prefs.getBoolean("pref_checkroot", true);
    }
}
