/*
 * Shows the preferences from R.xml.preferences. While the fragment is resumed it listens for
 * changes and records each changed key in a static set. For every change it rewrites the
 * preference's summary from a string resource named key + "_summary" + an optional suffix. An
 * edit-text value that is not an MD5 string gets a summary describing the problem and is then
 * removed from storage.
 */
package app.ui.listeners;

import app.core.AppUtil;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zalsatra.etools.R;

import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
   /**
    * The change log keeps track of which preferences changed.
    */
   public static final Set<String> changedKeys = new HashSet<String>(16, 0.5f);

   @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

   @Override
    public void onResume()
    {
        super.onResume();
        changedKeys.clear();
        // Registering here and unregistering in onPause keeps the listener active only while the
        // fragment is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

   @Override
    public void onPause()
    {
        super.onPause();
        changedKeys.clear();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
   {
      // Being a set, a key changed several times is recorded once.
      changedKeys.add(key);

      final Preference preference = findPreference(key);
      if (preference != null)
      {
         String newSummary;

         // Summaries for list preferences
         if (preference instanceof ListPreference)
         {
            // A list preference formats its summary with the chosen entry's display text and no
            // suffix; for example, key pref_country uses the resource pref_country_summary.
            newSummary = getSummaryWithArg(key, getResources(), ((ListPreference) preference).getEntry(), "");
         }
         else if (preference instanceof EditTextPreference)
         {
            final EditTextPreference editTextPreference = (EditTextPreference) preference;
            final String value = editTextPreference.getEditText().getText().toString(); // NEVER NULL
            // A valid MD5 value falls through to the shared setSummary below, with the "_valid"
            // summary.
            if (AppUtil.isMd5(value))
            {
               newSummary = getSummary(key, getResources(), "_valid");
            }
            else
            {
               if (value.trim().isEmpty())
               {
                  newSummary = getSummary(key, getResources(), "");
               }
               else
               {
                  String suffix;
                  String arg;
                  // Values under 32 characters report their length, e.g. "abc" gives
                  // "_invalidsize" with the argument "3". Longer values that still fail the MD5
                  // test use "_invalid" and show the value itself.
                  if (value.length() < 32)
                  {
                     suffix = "_invalidsize";
                     arg = String.valueOf(value.length());
                  }
                  else
                  {
                     suffix = "_invalid";
                     arg = value;
                  }
                  newSummary = getSummaryWithArg(key, getResources(), arg, suffix);
               }

               preference.setSummary(newSummary);
               // Removing the value fires this listener once more for the now empty key.
               editTextPreference.getEditor().remove(key).commit();
               // Returning here keeps the shared setSummary below from running a second time for
               // the removed value.
               return;
            }
         }
         else
         {
            // Any other preference type simply shows its key as the summary.
            newSummary = key;
         }

         // Update the summary with the value set
         preference.setSummary(newSummary);
      }
   }

   /**
    * Looks up the string resource key + "_summary" + suffix and formats it with the value. If no
    * such resource exists, getIdentifier returns 0 and getString throws
    * Resources.NotFoundException.
    */
   public static String getSummaryWithArg(String key, Resources resources, CharSequence value, String suffix)
   {
      final String preferenceId = key + "_summary" + suffix;

      final int resourceId = resources.getIdentifier(preferenceId, "string", "com.zalsatra.etools");
      return resources.getString(resourceId, value);
   }

   /**
    * Same lookup as getSummaryWithArg, but the resource string is returned without a format
    * argument.
    */
   public static String getSummary(String key, Resources resources, String suffix)
   {
      final String preferenceId = key + "_summary" + suffix;

      final int resourceId = resources.getIdentifier(preferenceId, "string", "com.zalsatra.etools");
      return resources.getString(resourceId);
   }
}
