/*
 * Snapshot of the search preferences in final fields, built either from SharedPreferences or by
 * copying another snapshot. fromContext reads the app's default preferences. The class is
 * Serializable, so it can be stored with a RequestInfo. getUiLanguage independently maps the
 * device locale to one of two language codes.
 */
package app.settings;

import app.core.AppUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.Locale;

public final class SearchSettings implements Serializable
{
   private static final long serialVersionUID = 2931148718291097568L;

   public final String country;
   public final String language;
   public final int timeout;
   public final int dataSourceResults;
   public final boolean safeSearch;
   public final String customerId;

   /**
    * Copies every field of another snapshot; a null source throws IllegalArgumentException.
    */
   public SearchSettings(SearchSettings source)
   {
      if (source == null)
      {
         throw new IllegalArgumentException("Parameter 'settings' is null");
      }
      this.country = source.country;
      this.language = source.language;
      this.timeout = source.timeout;
      this.dataSourceResults = source.dataSourceResults;
      this.safeSearch = source.safeSearch;
      this.customerId = source.customerId;
   }

    public static SearchSettings fromContext(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

      return new SearchSettings(sharedPreferences);
   }

   public SearchSettings(SharedPreferences prefs)
   {
      if (prefs == null)
      {
         throw new IllegalArgumentException("Parameter 'prefs' is null");
      }

      // Missing keys fall back to the literal defaults; for example, an unset country gives "web".
      this.country = prefs.getString("pref_country", "web");
      this.language = prefs.getString("pref_language", "all");
      // Numeric preferences are stored as strings; AppUtil.parseIntOrDefault falls back to the given
      // default, e.g. 2000 ms, when the value is missing or invalid.
      this.timeout = AppUtil.parseIntOrDefault(prefs.getString("pref_timeout", "2000"), 2000);
      // Same string-to-int parsing as the timeout, with 10 as the fallback.
      this.dataSourceResults = AppUtil.parseIntOrDefault(prefs.getString("pref_datasourceresults", "10"), 10);
      this.safeSearch = prefs.getBoolean("pref_safesearch", false);
      // Stays null when no customer id has been stored.
      this.customerId = prefs.getString(
         "pref_customerid",
         null);
   }

   public static String getUiLanguage()
   {
      Locale current = Locale.getDefault();
      // Only a German default locale gives "de"; any other locale, or a null default, gives "en".
      // For example, de_AT yields "de" and fr_FR yields "en".
      boolean isGerman = current != null && "de".equals(current.getLanguage());
      return isGerman ? "de" : "en";
   }
}
