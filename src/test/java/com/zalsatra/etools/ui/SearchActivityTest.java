/*
 * Drives SearchActivity through stubs.Host, which launches it, runs searches and picks menu items,
 * then checks dialogs, toasts, started intents and shared preferences. The default preferences are
 * the state shared between launches: tests write the encrypted history, last query, crash report
 * and settings before a launch and read them back afterwards. Dialog button clicks are followed by
 * idling the main looper so that their posted handlers have run before the assertions. A test that
 * swaps the default uncaught exception handler restores it in finally.
 */
package com.zalsatra.etools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import app.core.CrashReporter;
import app.core.KeyboardUtil;
import app.core.SearchCipher;
import app.search.results.ResultAdapter;
import app.search.results.SearchRow;

import com.zalsatra.etools.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** Launch, recent queries, clear actions, about, settings, exit, crash report, history and state, the clearable field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchActivityTest {

    /**
     * The same default preference store the activity reads and writes.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<String> showingDialogTitles() {
        List<String> titles = new ArrayList<>();
        // getShownDialogs also returns dismissed dialogs, so only the ones still showing are kept,
        // in the order they were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Assumes every showing dialog is an AlertDialog; another kind would throw
                // ClassCastException.
                titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
            }
        }
        return titles;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the dialog's button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, the checks after a click would run before the handler the dialog posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView field(Activity activity) {
        return activity.findViewById(R.id.queryInput);
    }

    @Test
    public void launchShowsItsNoticesAndRestoresHistoryAndLastQuery() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SearchCipher cipher = SearchCipher.getInstance(app);
        // The history and last query are stored encrypted with the app's SearchCipher, as the
        // activity reads them; pref_allowscreenshot false should make the window secure.
        prefs().edit().putString("queries", cipher.encrypt("-{([solar])}--{([coffee])}-", app)).putBoolean("pref_showlastquery", true)
                .putString("lastQuery", cipher.encrypt("bicycle", app)).putBoolean("pref_allowscreenshot", false).commit();
        SearchActivity activity = Host.launch();

        // Two notices stay open after launch here, the rooted-device one shown last.
        assertEquals("[Unknown signature, Rooted device]", showingDialogTitles().toString());
        assertEquals("This device seems to be rooted: the OTA certificates are missing. Other apps may read what you search.",
                shadowOf(latestDialog()).getMessage().toString());
        // The decrypted history keeps its stored order, solar before coffee.
        assertEquals("[solar, coffee]", activity.queryHistory.entries.toString());
        // pref_showlastquery true puts the decrypted last query back into the field.
        assertEquals("bicycle", field(activity).getText().toString());
        assertNotNull(activity.findViewById(R.id.buttonSearch));
        assertNotNull(activity.findViewById(R.id.listViewResult));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void recentQueriesSearchOnClickAndRemoveTheSelected() throws Exception {
        SearchActivity activity = Host.launch();
        Host.search(activity, "coffee");
        Host.search(activity, "bicycle");
        // Host.menu returns whether the activity handled the item.
        assertTrue(Host.menu(activity, R.id.menu_options_recentqueries));

        AlertDialog dialog = latestDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        // Newest query first; the title gives the count against 100.
        assertEquals("Recent queries (2 of 100)\n  bicycle\n  coffee", Host.describe(dialog));
        // The remove button stays disabled until a row is selected with a long press.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0).performLongClick();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        // The long-pressed row 1 was coffee, so removing it leaves only bicycle.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("1 query removed", ShadowToast.getTextOfLatestToast());
        assertEquals("[bicycle]", activity.queryHistory.entries.toString());

        assertTrue(Host.menu(activity, R.id.menu_options_recentqueries));
        list = (ListView) shadowOf(latestDialog()).getView();
        // The field is emptied so that the click on the row must be what fills it.
        field(activity).setText("");
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();
        // The search started by the click runs in the background, so the test waits before reading
        // lastStats.
        Host.waitForTasks();
        assertEquals("bicycle", field(activity).getText().toString());
        assertEquals("bicycle", activity.lastStats.query);
    }

    @Test
    public void clearActionsClearWhatTheySay() throws Exception {
        SearchActivity activity = Host.launch();
        Host.search(activity, "coffee");
        Host.search(activity, "solar");
        ListView list = activity.findViewById(R.id.listViewResult);
        // Marks row 0 so the clear-hitmark action has something to clear.
        shadowOf(list).performItemClick(0);
        assertTrue(Host.menu(activity, R.id.menu_options_clear_hitmark));
        assertEquals(Integer.MIN_VALUE, ResultAdapter.findInActivity(activity).selectedPosition);
        // With no mark left, the same action reports it did nothing.
        assertFalse(Host.menu(activity, R.id.menu_options_clear_hitmark));

        assertTrue(Host.menu(activity, R.id.menu_options_clear_screen));
        // Clearing the screen removes the result adapter and empties the field.
        assertNull(list.getAdapter());
        assertEquals("", field(activity).getText().toString());

        assertTrue(Host.menu(activity, R.id.menu_options_clear_queries));
        assertEquals("2 queries cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.queryHistory.entries.isEmpty());

        // A crash report is written directly so the clear action has one to remove.
        prefs().edit().putString("lastCrash", "report").commit();
        assertTrue(Host.menu(activity, R.id.menu_options_clear_lastcrash));
        assertEquals("The crash report is cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("lastCrash"));

        Host.search(activity, "coffee");
        prefs().edit().putString("lastCrash", "report").commit();
        // Clear all covers the history, the last search, the list and the crash report at once.
        assertTrue(Host.menu(activity, R.id.menu_options_clear_all));
        assertTrue(activity.queryHistory.entries.isEmpty());
        assertNull(activity.lastStats);
        assertNull(list.getAdapter());
        assertFalse(prefs().contains("lastCrash"));
    }

    @Test
    public void aboutShowsVersionDatesAndSourceAndRateOpensTheStorePage() throws Exception {
        SearchActivity activity = Host.launch();
        assertTrue(Host.menu(activity, R.id.menu_options_about));
        String about = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(about, about.startsWith("Version 1.0 (1)\nBuilt: "));
        assertTrue(about, about.contains("\nInstalled: "));
        assertTrue(about, about.contains("\nUpdated: "));
        // Installed without a store in this environment, so the source reads as a file.
        assertTrue(about, about.contains("\nInstall source: a file\n\nA search client"));

        // The neutral button opens the app's store page.
        click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.zalsatra.etools",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsChangesComeBackAndAreApplied() throws Exception {
        SearchActivity activity = Host.launch();
        Host.search(activity, "coffee");
        Host.search(activity, "solar");
        // Marks row 0 so that turning pref_markhit off can be seen to clear it.
        shadowOf((ListView) activity.findViewById(R.id.listViewResult)).performItemClick(0);
        assertTrue(Host.menu(activity, R.id.menu_options_settings));
        // Settings are started for a result, which is how the changes come back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference country = (ListPreference) fragment.findPreference("pref_country");
        // The list preference's summary shows the label of the chosen value.
        country.setValue("de");
        assertEquals("Germany", country.getSummary().toString());
        ((CheckBoxPreference) fragment.findPreference("pref_markhit")).setChecked(false);
        ((CheckBoxPreference) fragment.findPreference("pref_markkeyword")).setChecked(false);
        ((CheckBoxPreference) fragment.findPreference("pref_autocorrect")).setChecked(false);
        ((ListPreference) fragment.findPreference("pref_maxqueries")).setValue("0");
        // Back from settings sets RESULT_OK, which the search screen waits for.
        settings.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());

        // Hands the settings result back as the system would.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
        ResultAdapter adapter = ResultAdapter.findInActivity(activity);
        // pref_markhit off clears the mark back to Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, adapter.selectedPosition);
        // pref_markkeyword off leaves titles as plain text without bold spans.
        assertFalse(((SearchRow) adapter.getItem(0)).title instanceof Spanned);
        // pref_autocorrect off adds the no-suggestions flag to the field's input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field(activity).getInputType());
        // A query limit of 0 empties the history.
        assertTrue(activity.queryHistory.entries.isEmpty());
        assertEquals("de", prefs().getString("pref_country", null));
    }

    @Test
    public void customerIdIsCheckedAndOnlyAnInvalidOneIsCleared() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("pref_language")).setValue("fr");
        EditTextPreference customer = (EditTextPreference) fragment.findPreference("pref_customerid");

        // Each case gives an input and the expected summary: 32 lowercase hex characters are
        // valid, 3 characters are too few, uppercase hex is refused, and a blank value means no
        // id.
        String[][] cases = { { "0123456789abcdef0123456789abcdef", "Valid customer id" }, { "abc", "Not saved: 3 characters, 32 are needed" },
                { "0123456789ABCDEF0123456789ABCDEF", "Not saved: 0123456789ABCDEF0123456789ABCDEF is no customer id" }, { " ", "No customer id" } };
        for (String[] c : cases) {
            customer.getEditText().setText(c[0]);
            // Both the dialog's edit field and the preference get the value, as when the user
            // confirms the dialog.
            customer.setText(c[0]);
            assertEquals(c[1], customer.getSummary().toString());
            // Only a valid id is kept in preferences; every other case leaves the key unset.
            assertEquals(c[1].startsWith("Valid") ? c[0] : null, prefs().getString("pref_customerid", null));
        }
        // The language set at the start is still saved after the customer id changes.
        assertEquals("fr", prefs().getString("pref_language", null));
    }

    @Test
    public void exitFromTheMenuAndBackTwiceWithinTwoSeconds() throws Exception {
        SearchActivity activity = Host.launch();
        assertTrue(Host.menu(activity, R.id.menu_options_exit));
        assertTrue(activity.isFinishing());

        activity = Host.launch();
        activity.onBackPressed();
        // The first back press only shows a notice.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Letting 2001 ms pass closes the two-second window, so the next press counts as a first
        // one again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press within the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashIsStoredAndShownAtTheNextStartWithSendAndClear() throws Exception {
        // The runtime's own handler is kept so that finally can put it back for later tests.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler none = (thread, e) -> { };
        // A no-op handler that CrashReporter will find and wrap, so a crash does not end the test
        // run.
        Thread.setDefaultUncaughtExceptionHandler(none);
        try {
            Host.launch();
            SearchActivity activity = Host.launch();
            // After two launches the reporter still wraps the no-op handler, so a launch does not
            // wrap an earlier reporter.
            assertSame(none, ((CrashReporter) Thread.getDefaultUncaughtExceptionHandler()).defaultHandler);
            try {
                // crashTestQuery makes the search throw; the test passes the exception to the
                // installed handler as the runtime would.
                Host.search(activity, KeyboardUtil.crashTestQuery);
            } catch (RuntimeException e) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
            // The reporter stores the report under lastCrash.
            String report = prefs().getString("lastCrash", "");
            assertTrue(report, report.startsWith("Crash report of 'etools'\n"));
            assertTrue(report, report.contains("java.lang.RuntimeException: INTENTIONAL TEST EXCEPTION"));

            // The next launch shows the stored report in the last-crash dialog.
            activity = Host.launch();
            AlertDialog dialog = latestDialog();
            assertEquals("Last crash", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().endsWith(report));
            click(dialog, AlertDialog.BUTTON_NEUTRAL);
            // The chooser intent carries the ACTION_SEND intent as EXTRA_INTENT.
            Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(report, mail.getStringExtra(Intent.EXTRA_TEXT));

            // Sending keeps the report, so it is shown again; the positive button removes it.
            Host.launch();
            click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
            assertFalse(prefs().contains("lastCrash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void crashReportGivesEachCauseItsOwnTraceOnce() throws Exception {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            Host.launch();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("outer", new IOException("middle", new ArithmeticException("root"))));
            String report = prefs().getString("lastCrash", "");
            // Only the part from the first Cause line on is checked.
            String causes = report.substring(report.indexOf("\nCause: "));
            // The top exception does not reappear among the causes.
            assertFalse(causes, causes.contains("outer"));
            // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus
            // one counts every occurrence: exactly one.
            assertEquals(causes, 1, causes.split("java.io.IOException: middle", -1).length - 1);
            assertTrue(causes, causes.contains("\njava.lang.ArithmeticException: root"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void historyAndLastQueryAreStoredEncryptedAndTheLastSearchSurvivesRecreation() throws Exception {
        prefs().edit().putBoolean("pref_showlastquery", true).commit();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = controller.get();
        Host.prepare(activity);
        Host.search(activity, "coffee");
        Host.search(activity, "solar");
        // Pausing and stopping makes the activity save its state, and idling lets posted writes
        // finish.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither plain query appears in the stored strings, so both are kept encrypted.
        assertFalse(prefs().getString("queries", "").contains("coffee"));
        assertFalse(prefs().getString("lastQuery", "").contains("solar"));

        activity = Host.launch();
        assertEquals("[solar, coffee]", activity.queryHistory.entries.toString());
        // The field suggests from the history's own adapter.
        assertEquals(activity.queryHistory.adapter, ((ClearableAutocompleteEditText) field(activity)).getAdapter());
        assertEquals("solar", field(activity).getText().toString());

        controller = Robolectric.buildActivity(SearchActivity.class).setup();
        Host.search(controller.get(), "bicycle");
        // After recreation the last search and its 2 rows are back without a new search.
        activity = controller.recreate().get();
        assertEquals("bicycle", activity.lastStats.query);
        assertEquals(2, ResultAdapter.findInActivity(activity).getCount());
    }

    @Test
    public void clearIconShowsWhileTheFocusedFieldHasTextAndATouchOnItClears() throws Exception {
        SearchActivity activity = Host.launch();
        ClearableAutocompleteEditText field = activity.findViewById(R.id.queryInput);
        field.requestFocus();
        field.setText("coffee");
        // Index 2 of the compound drawables is the end icon, shown while the focused field has
        // text.
        assertNotNull(field.getCompoundDrawables()[2]);
        // The options button is made focusable in touch mode so that it can take focus from the
        // field.
        activity.findViewById(R.id.buttonOptions).setFocusableInTouchMode(true);
        activity.findViewById(R.id.buttonOptions).requestFocus();
        assertNull(field.getCompoundDrawables()[2]);

        field.requestFocus();
        assertNotNull(field.getCompoundDrawables()[2]);
        // An ACTION_UP 2 pixels from the right edge lands on the icon, clears the text and hides
        // the icon.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 2, 5, 0));
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
    }
}
