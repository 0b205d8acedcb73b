/*
 * Runs the main search screen: it takes queries, starts searches through SearchTask and shows each
 * result in a ListView with header and footer views. onCreate restores the encrypted query history
 * from preferences and the encrypted statistics of the last search from saved state, then runs
 * signing-certificate and root checks before the layout is built. Two pieces of state tie the
 * methods together: lastStats, the last shown search, which the menus, dialogs and context actions
 * read, and queryHistory, the autocomplete model that onStop and onSaveInstanceState write back.
 * Changed settings come back through onActivityResult with request code 1, and popup menu clicks
 * are routed through onMenuItemClick into onOptionsItemSelected.
 */
package com.zalsatra.etools.ui;

import app.ui.listeners.EditorActionListener;
import app.ui.listeners.MenuClickListener;
import app.ui.listeners.OpenUrlListener;
import app.ui.listeners.ResetFlagRunnable;
import app.ui.listeners.ScrollListener;
import app.ui.listeners.SearchButtonListener;
import app.ui.listeners.SuggestionClickListener;
import app.request.RequestInfo;
import app.request.SearchHistory;
import app.request.SearchRequests;
import app.request.SearchTask;
import app.request.SearchTask2;
import app.search.results.ExpectedCounts;
import app.search.results.ResultParser;
import app.search.results.ResultAdapter;
import app.search.results.ResultClickListener;
import app.search.results.SearchResult;
import app.search.results.SearchRow;
import app.search.results.SourceInfo;
import app.settings.SearchSettings;
import app.settings.ToggleSettings;
import app.core.AppUtil;
import app.core.CipherFallback;
import app.core.ClearCrashListener;
import app.core.CrashReporter;
import app.core.DialogShowListener;
import app.core.DialogUtils;
import app.core.InfoDialogBuilder;
import app.core.KeyboardUtil;
import app.core.MarketStore;
import app.core.RateAppListener;
import app.core.RecentQueriesAdapter;
import app.core.RecentQueriesModel;
import app.core.RemoveQueryListener;
import app.core.RootDetector;
import app.core.RootEvidence;
import app.core.SearchCipher;
import app.core.SendCrashListener;
import app.core.SpanFormatter;
import app.core.ViewPair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalsatra.etools.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.SealedObject;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * @see SearchTask
 * @see SearchTask2
 */
public final class SearchActivity extends Activity implements PopupMenu.OnMenuItemClickListener {

	public static final int NO_POSITION = 0;

	/**
	 * Set by showResults whenever it gets non-null stats, restored from saved state in onCreate,
	 * and set to null by the clear-all entry; the last-search and clear-screen menu entries are
	 * shown only while it is non-null.
	 */
	public volatile RequestInfo lastStats;

	/**
	 * May be null; dismissOptionsMenu checks for null before dismissing, so every lifecycle method
	 * can call it at any time.
	 */
	public volatile PopupMenu optionsMenu;

	// model
	public final SearchHistory queryHistory = new SearchHistory();

	/**
	 * True from the first back press until exitResetTask, a ResetFlagRunnable built with this
	 * activity, runs 2000 ms later through handler; a second press in that window exits.
	 */
	public volatile boolean exitPending = false;
	public final Runnable exitResetTask = new ResetFlagRunnable(this);
	/**
	 * Set to null once the activity is exiting, and onBackPressed then finishes directly instead
	 * of posting the reset again.
	 */
	public volatile Handler handler = new Handler();

	/**
	 * Handles only request code 1, the settings activity started from the options menu, and only
	 * RESULT_OK. The extras hold one boolean per preference key; each key that is true makes the
	 * method apply the current setting from ToggleSettings to the live screen. It relies on data
	 * and its extras being non-null.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			final ToggleSettings settings = ToggleSettings.fromContext(this);
			final Bundle bundle = data.getExtras();

			if (bundle.getBoolean("pref_markhit") && settings.markHit == false) {
				// hit marking was switched off: remove the current mark
				final ResultAdapter resultAdapter = ResultAdapter.findInActivity(this);
				if (resultAdapter != null) {
					// Integer.MIN_VALUE is the "no marked row" value that updateMenuVisibility and
					// the hit-mark menu entry also test.
					resultAdapter.selectedPosition = Integer.MIN_VALUE;
					resultAdapter.notifyDataSetChanged();
				}
			}

			// Keyword highlights are set on each row when it is added, so changing the keyword
			// setting means building a new result row by row rather than only redrawing the list.
			if (bundle.getBoolean("pref_markkeyword") && lastStats != null) {
				final SearchResult oldResult = lastStats.response;
				// might return null
				final String newKeyword = settings.markKeyword ? lastStats.query : null;
				Objects.requireNonNull(oldResult);
				// remove/recalculate the old highlights by creating new rows
				final Pattern highlightPattern = ResultParser.buildHighlightPattern(newKeyword);
				// The new result is sized to the old row count and gets the old sources, query,
				// page size and elapsed time, plus its own copy of the expected counts when there
				// are any.
				final SearchResult newResult = new SearchResult(oldResult.getRowCount());
				newResult.sources.putAll(new HashMap<>(oldResult.sources));
				newResult.query = oldResult.query;
				newResult.pageSize = oldResult.pageSize;
				newResult.elapsedMs = oldResult.elapsedMs;
				newResult.counts = (oldResult.counts != null) ? new ExpectedCounts(oldResult.counts) : null;
				for (final SearchRow oldRow : oldResult.rows) {
					final String title = oldRow.getTitle();
					final String snippet = oldRow.snippet.toString();
					final String url = oldRow.uri.toString();
					final int rank = oldRow.rank;
					final String sourceIds = oldRow.getHighlightIdsString();
					// With a null pattern the rows are added plain, which drops the old
					// highlights; otherwise each row is highlighted again with the new pattern.
					if (highlightPattern == null) {
						// no keyword to mark
						newResult.addRow(title, snippet, url, rank, sourceIds);
					} else {
						// changed keyword
						newResult.addHighlightedRow(title, snippet, url, rank, sourceIds, highlightPattern);
					}
				}
				// update the stat object because it will be rendered
				lastStats.response = newResult;
				// Null stats keep lastStats as already updated above; resetSelection is true when
				// hit marking is off, so the marked row is not carried over.
				showResults(newResult, null, settings.markHit == false);
			}

			// Uses the same two input types as onCreate: auto-correct on, or suggestions switched
			// off.
			if (bundle.getBoolean("pref_autocorrect")) {
				final boolean checked = settings.autoCorrect;
				final AutoCompleteTextView queryInput = findViewById(R.id.queryInput);
				queryInput.setInputType(checked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}

			if (bundle.getBoolean("pref_maxqueries")) {
				// Applies the new history limit to the existing entries at once rather than at the
				// next start.
				queryHistory.setMaxSize(settings.maxQueries);
			}
		}
	}

	/**
	 * Two-press exit: the first press shows a toast and posts exitResetTask after 2000 ms; a
	 * second press inside that window, or any press once handler is null, exits.
	 */
	@Override
	public void onBackPressed() {
		if (exitPending || handler == null) {
			// pressed again: clear the task queue and finish the activity
			super.onBackPressed();
			dismissOptionsMenu();
			if (handler != null) {
				// The pending reset is removed before handler is dropped, so no reset runs against
				// the finished activity.
				handler.removeCallbacks(exitResetTask);
				handler = null;
			}
			finish();
		} else {
			// set timer, and let the user press again within a certain timeframe
			exitPending = true;
			final String message = getString(R.string.text_exit_pressagain);
			DialogUtils.showShortToast(this, message);
			handler.postDelayed(exitResetTask, 2000L);
		}
	}

	/**
	 * Handles the entries inflated in onCreateContextMenu for a result row. info.position is the
	 * ListView position, and getItemAtPosition resolves it to the SearchRow. lastStats.response is
	 * read without a null check because a row can only be long-pressed while a result is shown.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final ListView listView = findViewById(R.id.listViewResult);
		final SearchRow row = (SearchRow) listView.getItemAtPosition(info.position);
		final SearchResult response = lastStats.response;

		switch (item.getItemId()) {
		case R.id.menu_context_open:
			AppUtil.openUrl(this, row.uri);
			break;
		case R.id.menu_context_status:
			if (AppUtil.isNetworkConnected(this)) {
				// This entry is only visible for http and https URLs, as set in
				// onCreateContextMenu; without a network a toast is shown and no task starts.
				new SearchTask2(this).execute(row.uri.toString());
			} else {
				final String message = getString(R.string.error_nonetwork);
				DialogUtils.showLongToast(this, message);
			}
			break;
		case R.id.menu_context_copylinktext: {
			final String text = row.getUrl();
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// The URL text is both the clip label and its content.
			final ClipData clip = ClipData.newPlainText(text, text);
			clipboard.setPrimaryClip(clip);
			final String message = getString(R.string.menu_context_copylinktext_toast, text);
			DialogUtils.showShortToast(this, message);
			break;
		}
		case R.id.menu_context_copylinkaddress: {
			final String label = row.getUrl();
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copies the row's URI as a raw URI clip, with the URL text as its label.
			final ClipData clip = ClipData.newRawUri(label, row.uri);
			clipboard.setPrimaryClip(clip);
			final String message = getString(R.string.menu_context_copylinkaddress_toast, label);
			DialogUtils.showShortToast(this, message);
			break;
		}
		case R.id.menu_context_information: {
			// Position is the row index over the total, e.g. "3/25"; rank is shown out of 10, e.g.
			// "7/10".
			final InfoDialogBuilder builder = new InfoDialogBuilder(false, true);
			// position
			builder.add(getString(R.string.dialog_information_position), (row.index + "/" + response.getRowCount()));
			// rank
			builder.add(getString(R.string.dialog_information_rank), (row.rank + "/10"));
			// sources
			int[] ids = row.highlightIds;
			// The plural title is chosen by the number of source ids, e.g. two ids pick the
			// "other" form with the count 2.
			final String title = getResources().getQuantityString(R.plurals.dialog_information_sources, ids.length, ids.length);
			final SpannableStringBuilder sb = new SpannableStringBuilder();
			for (int i = 0; i < ids.length; i++) {
				final int id = ids[i];
				// Each id is looked up in the result's sources map and shown as a link from the
				// source label to its key.
				final SourceInfo source = response.sources.get(id);
				sb.append(SpanFormatter.linkify(source.label, source.key));
				sb.append(", ");
			}
			// Cuts the trailing separator: for sources A and B the builder holds "A, B, " and this
			// keeps "A, B". It relies on the row having at least one source id.
			final SpannableString content = new SpannableString(sb.subSequence(0, (sb.length() - 2)));
			builder.add(title, content);
			// show dialog
			DialogUtils.showListDialog(this, getString(R.string.dialog_information_title, row.getUrl()), builder);
			break;
		}
		default:
			return false;
		}
		return true;
	}

	/**
	 * Adds all views to the activity.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// must be called first, always
		super.onCreate(savedInstanceState);

		// store unhandled exceptions
		final Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default handler is passed on, so crashes are recorded and still reach the
		// system handler. A reporter of an earlier onCreate is replaced, not wrapped.
		final Thread.UncaughtExceptionHandler systemExceptionHandler = currentHandler instanceof CrashReporter
				? ((CrashReporter) currentHandler).defaultHandler : currentHandler;
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(SearchActivity.this, systemExceptionHandler));

		// A null preferences object stops onCreate with an exception before any view is built.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs == null) {
			throw new IllegalArgumentException("Parameter 'prefs' is null");
		}

		// initialize settings before adding the view
		prefs.getBoolean("pref_markkeyword", true);
		prefs.getBoolean("pref_markhit", true);
		final boolean autoCorrect = prefs.getBoolean("pref_autocorrect", true);
		// A stored value that cannot be parsed as a number falls back to 100, as in every other
		// place that reads this key.
		AppUtil.parseIntOrDefault(prefs.getString("pref_maxqueries", String.valueOf(100)), 100);
		final boolean showLastQuery = prefs.getBoolean("pref_showlastquery", false);
		final boolean allowScreenshots = prefs.getBoolean("pref_allowscreenshot", true);
		final boolean checkRooted = prefs.getBoolean("pref_checkroot", true);

		// When screenshots are not allowed, FLAG_SECURE blocks screenshots and screen recording of
		// this window.
		if (allowScreenshots) {
			AppUtil.clearSecureFlag(this);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// check for developer certificate/signature
		boolean debugCertificate = false;
		try {
			// Parses the first signing signature as an X.509 certificate and checks whether its
			// subject contains "CN=Android Debug". A missing package, a parse error or any runtime
			// error leaves it counted as a non-debug certificate.
			debugCertificate = X509Certificate.getInstance(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]
					.toByteArray()).getSubjectDN().toString().contains("CN=Android Debug");
		} catch (final PackageManager.NameNotFoundException | CertificateException | RuntimeException e) {
			// treated as not a debug certificate
		}
		if (debugCertificate) {
			// inform user that a debug certificate is used
			final String message = getString(R.string.dialog_certsignature_debug);
			DialogUtils.showLongToast(this, message);
		} else {
			// compare with the hash code of the release signature
			boolean registered = false;
			// Compares the hashCode of each signing signature with a fixed value; a match on any
			// of them counts as registered, and a lookup failure counts as not registered.
			try {
				final Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
				for (final Signature signature : signatures) {
					if (1314808168 == signature.hashCode()) {
						registered = true;
						break;
					}
				}
			} catch (final PackageManager.NameNotFoundException | RuntimeException e) {
				registered = false;
			}
			if (registered == false) {
				// determine the certificate serial number
				String serial;
				// Shows the serial number of the first certificate in the dialog, or the exception
				// message when it cannot be read.
				try {
					serial = X509Certificate.getInstance(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]
							.toByteArray()).getSerialNumber().toString();
				} catch (final PackageManager.NameNotFoundException e) {
					serial = e.getMessage();
				} catch (final CertificateException e) {
					serial = e.getMessage();
				} catch (RuntimeException e) {
					serial = e.getMessage();
				}
				// inform user that an unknown certificate is used
				final String title = getString(R.string.dialog_certsignature_title);
				final String message = getString(R.string.dialog_certsignature, serial);
				DialogUtils.showMessage(this, title, message);
			}
		}

		// check if device is rooted
		if (checkRooted) {
			boolean rootDetected;
			RootEvidence evidence;
			// The root checks below form a chain: each one runs only while nothing has been found,
			// so the first hit decides the evidence shown, and reordering them changes which
			// evidence wins. The Build.TAGS "test-keys" check is skipped when
			// RootDetector.usesModernPaths() is true.
			if (RootDetector.usesModernPaths()) {
				rootDetected = false;
				evidence = null;
			} else {
				final String tags = Build.TAGS;
				rootDetected = tags != null && tags.contains("test-keys");
				evidence = rootDetected ? RootEvidence.TEST_KEYS : null;
			}

			if (rootDetected == false) {
				// check for the OTA certificates
				boolean otaCerts = false;
				try {
					otaCerts = new File("/etc/security/otacerts.zip").exists();
				} catch (final Exception e) {
					otaCerts = false;
				}
				// Here the absence of the OTA certificate archive is what counts as evidence; an
				// exception while checking also counts as absent.
				if (otaCerts == false) {
					evidence = RootEvidence.GOOGLE_CERTS;
					rootDetected = true;
				}
			}

			if (rootDetected == false) {
				// check for the superuser app
				boolean superuserApk = false;
				try {
					superuserApk = new File("/system/app/Superuser.apk").exists();
				} catch (final Exception e) {
					superuserApk = false;
				}
				if (superuserApk) {
					evidence = RootEvidence.SUPERUSER_APK;
					rootDetected = true;
				}
			}

			if (rootDetected == false) {
				// check for root packages
				for (final String packageName : RootDetector.ROOT_PACKAGES) {
					boolean installed;
					try {
						installed = getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS) != null;
					} catch (final PackageManager.NameNotFoundException e) {
						installed = false;
					}
					if (installed) {
						evidence = RootEvidence.PACKAGE;
						// The package name is stored as the evidence detail and later used as the
						// format argument of the message.
						evidence.detail = packageName;
						rootDetected = true;
						break;
					}
				}
			}

			if (rootDetected == false) {
				// check for known paths e.g. the su command
				for (final String path : RootDetector.usesModernPaths() ? RootDetector.SU_PATHS : RootDetector.LEGACY_SU_PATHS) {
					boolean executable;
					try {
						final File f = new File(path);
						executable = f.exists() && f.canExecute();
					} catch (final Exception e) {
						executable = false;
					}
					if (executable) {
						evidence = RootEvidence.SU_BINARY;
						evidence.detail = path;
						rootDetected = true;
						break;
					}
				}
			}

			if (rootDetected == false) {
				// check for writable dirs
				for (final String path : RootDetector.WRITABLE_DIRS) {
					boolean writable;
					try {
						final File f = new File(path);
						writable = f.isDirectory() && f.canWrite();
					} catch (final Exception e) {
						writable = false;
					}
					if (writable) {
						evidence = RootEvidence.DIR_WRITABLE;
						evidence.detail = path;
						rootDetected = true;
						break;
					}
				}
			}

			if (rootDetected == false) {
				// check if the /data directory is readable
				boolean readable;
				try {
					final File f = new File("/data");
					// Being able to list /data is treated as evidence.
					readable = (f.isDirectory() && f.canRead());
				} catch (final Exception e) {
					readable = false;
				}
				if (readable) {
					evidence = RootEvidence.DATA_DIR_READABLE;
					rootDetected = true;
				}
			}

			if (rootDetected == false) {
				// check if 'su' can be executed
				Process process = null;
				boolean suExecuted;
				try {
					// Runs RootDetector.SU_COMMAND with stderr merged into stdout, and counts an
					// exit code of 0 as success. waitFor blocks the UI thread until the process
					// ends; any exception counts as not executed, and the process is destroyed in
					// every case.
					process = new ProcessBuilder().command(RootDetector.SU_COMMAND).redirectErrorStream(true).start();
					suExecuted = process.waitFor() == 0;
				} catch (final Exception e) {
					suExecuted = false;
				} finally {
					if (process != null) {
						process.destroy();
					}
				}
				if (suExecuted) {
					evidence = RootEvidence.EXEC_SU;
					rootDetected = true;
				}
			}

			if (rootDetected == true) {
				// inform user that the device is rooted
				final String rootMessage;
				// With no evidence the message uses the unknown text; evidence without detail uses
				// its plain string resource; otherwise the detail, such as a path or package name,
				// fills the format argument.
				if (evidence == null) {
					rootMessage = getString(R.string.text_unknown);
				} else if (evidence.detail == null) {
					rootMessage = getString(evidence.stringResId);
				} else {
					rootMessage = getString(evidence.stringResId, evidence.detail);
				}
				final String title = getString(R.string.dialog_checkroot_title);
				final String message = getString(R.string.dialog_checkroot, rootMessage);
				DialogUtils.showMessage(this, title, message);
			}
		}

		// detect if last activity stopped because of a crash
		if (prefs.contains("lastCrash")) {
			// The crash dialog appears only when the stored text is not blank; its buttons send
			// the text by e-mail or clear the stored crash.
			final String message = prefs.getString("lastCrash", getString(R.string.text_unknown));
			if (AppUtil.isBlank(message) == false) {
				new AlertDialog.Builder(this) //
						.setTitle(R.string.dialog_lastcrash_title) //
						.setMessage(getString(R.string.dialog_lastcrash, message)) //
						.setNeutralButton(R.string.button_sendemail, new SendCrashListener(this, message)) //
						.setPositiveButton(R.string.button_clearandclose, new ClearCrashListener(this)) //
						.show();
			}
		}

		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.activity_search);

		// initialize the history model from the entries "-{([query])}-"
		final String serializedQueries = prefs.getString("queries", null);
		if (AppUtil.isBlank(serializedQueries) == false) {
			// Scans the decrypted text for pairs of SearchHistory.START_ENTRY and END_ENTRY and
			// adds each enclosed query in order, so "START a END START b END" adds a, then b. A
			// start marker with no end marker is skipped, because start has already moved past it;
			// the loop ends when no start marker is left.
			final String queries = SearchCipher.getInstance(this).decrypt(serializedQueries, this);
			int start = 0;
			while (true) {
				start = queries.indexOf(SearchHistory.START_ENTRY, start);
				if (start == -1) {
					break;
				}
				start += SearchHistory.START_ENTRY.length();
				final int end = queries.indexOf(SearchHistory.END_ENTRY, start);
				if (end != -1) {
					queryHistory.add(queries.substring(start, end), false);
					start = end + SearchHistory.END_ENTRY.length();
				}
			}
		} else {
			queryHistory.clear();
		}
		prefs.getBoolean("pref_markkeyword", true);
		prefs.getBoolean("pref_markhit", true);
		prefs.getBoolean("pref_autocorrect", true);
		final int maxQueries = AppUtil.parseIntOrDefault(prefs.getString("pref_maxqueries", String.valueOf(100)), 100);
		prefs.getBoolean("pref_showlastquery", false);
		prefs.getBoolean("pref_allowscreenshot", true);
		prefs.getBoolean("pref_checkroot", true);
		// The limit is applied after loading, so the limit decides how many of the stored queries
		// are kept.
		queryHistory.setMaxSize(maxQueries);

		final ClearableAutocompleteEditText editText = findViewById(R.id.queryInput);
		// The adapter is created once on a copy of the history's entries; SearchHistory applies
		// each later change to both, so it shows in the dropdown.
		if (queryHistory.adapter == null) {
			queryHistory.adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(queryHistory.entries));
		}
		editText.setAdapter(queryHistory.adapter);
		editText.setInputType(autoCorrect ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// entered query
		if (showLastQuery) {
			// keep the last typed query
			final String currentQuery;
			// The last typed query is stored encrypted under "lastQuery"; a blank value leaves the
			// field empty.
			final String lastQueryCipherText = prefs.getString("lastQuery", null);
			if (AppUtil.isBlank(lastQueryCipherText)) {
				editText.getText().clear();
				currentQuery = "";
			} else {
				final Context context = editText.getContext();
				currentQuery = SearchCipher.getInstance(context).decrypt(lastQueryCipherText, context);
				editText.getText().clear();
			}
			// Appending after clearing places the cursor at the end, and the dropdown is dismissed
			// so that the append does not open the suggestions list.
			editText.append(currentQuery);
			editText.requestFocus();
			editText.dismissDropDown();

			// restore the encrypted statistics of the last search
			if (savedInstanceState != null) {
				// The statistics were sealed with encryptCipher in onSaveInstanceState, so they
				// are unsealed with decryptCipher. Saved stats are restored only while the last
				// query is shown.
				final SealedObject secret = (SealedObject) savedInstanceState.getSerializable("statistics");
				if (secret != null) {
					final SearchCipher cipher = SearchCipher.getInstance(this);
					Object object;
					try {
						object = secret.getObject(cipher.decryptCipher);
					} catch (final Exception e) {
						// A BadPaddingException below Android N gets one retry with
						// CipherFallback, and a failed retry shows a toast; on newer versions the
						// stats are dropped without a toast. Other errors show the decrypt toast.
						// Every failure leaves object null.
						if (e instanceof BadPaddingException) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
								final CipherFallback fallback = new CipherFallback(this, null);
								try {
									object = secret.getObject(fallback.decipher);
								} catch (final Exception e2) {
									DialogUtils.showLongToast(this, getString(R.string.error_decrypt_fallback_toast, e2.getLocalizedMessage()));
									object = null;
								}
							} else {
								object = null;
							}
						} else {
							DialogUtils.showLongToast(this, getString(R.string.error_decrypt_toast, e.getLocalizedMessage()));
							object = null;
						}
					}
					final RequestInfo savedStats = (RequestInfo) object;
					if (savedStats != null) {
						// Passing the restored stats also sets lastStats again, and the marked row
						// is kept rather than reset.
						showResults(savedStats.response, savedStats, false);
					}
				}
			}
		} else {
			editText.getText().clear();
		}

		// hide the soft keyboard when user presses on the enter button.
		editText.setOnEditorActionListener(new EditorActionListener(this));

		final ImageButton optionsButton = findViewById(R.id.buttonOptions);
		optionsButton.setOnClickListener(new MenuClickListener(SearchActivity.this));

		// react on user-click
		final ImageButton button = findViewById(R.id.buttonSearch);
		button.setOnClickListener(new SearchButtonListener(this));

		// Registering the result list is what makes long presses reach onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(findViewById(R.id.listViewResult));
	}

	/**
	 * Builds the context menu for a long-pressed result row. It marks the row when pref_markhit is
	 * on, with true as the default when the key is missing, and inflates the menu only if the
	 * position resolves to a SearchRow, so header and footer views get no menu.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listViewResult) {
			// hide the soft keyboard
			KeyboardUtil.hideKeyboard(this, v);
			// set selected position so it can be marked
			final ListView listView = (ListView) v;
			final AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getBoolean("pref_markhit", true)) {
				final ResultAdapter resultAdapter = ResultAdapter.fromListView(listView);
				if (resultAdapter != null) {
					resultAdapter.setSelectedPosition(amenuInfo.position);
				}
			}
			// set menu entry
			final SearchRow row = (SearchRow) listView.getItemAtPosition(amenuInfo.position);
			if (row != null) {
				getMenuInflater().inflate(R.menu.context, menu);
				final String url = row.getUrl();
				menu.setHeaderTitle(row.getUrl());
				final MenuItem item = menu.findItem(R.id.menu_context_status);
				if (item != null) {
					// determine if url is http/https
					final boolean urlSupported = url.startsWith("http://") || url.startsWith("https://");
					item.setVisible(urlSupported);
				}
			}
		}
	}

	/**
	 * Dismisses the popup and deletes the cache directory; any failure while deleting is ignored,
	 * so destruction is never interrupted.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissOptionsMenu();
		try {
			// clear cache to reclaim disk space
			AppUtil.deleteRecursively(getCacheDir());
		} catch (final Exception e) {
			// void
		}
	}

	/**
	 * Serves both the options menu and the popup menu, which reaches it through onMenuItemClick.
	 * Returning false tells the caller that the item was not handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_options_lastsearch: {
			if (lastStats == null) {
				// No search yet means nothing to show; updateMenuVisibility also hides this entry
				// in that case.
				return false;
			}

			final SearchResult response = lastStats.response;
			final InfoDialogBuilder builder = new InfoDialogBuilder(false, true);

			// date
			final String date = DateUtils.formatDateTime(this, lastStats.startTime,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
			builder.add(getString(R.string.dialog_searchinfo_date), date);

			// result
			final String title;
			final String content;
			if (response.rows.isEmpty() == false) {
				// hits
				title = getString(R.string.dialog_searchinfo_result);
				// "%,d" groups digits in the default locale, e.g. 12345 becomes "12,345" in an
				// English locale.
				final String hits = String.format("%,d", response.getRowCount());
				final String pagetime = String.format("%,d", lastStats.response.elapsedMs);
				content = getString(R.string.dialog_searchinfo_result_hits, hits, pagetime);
			} else {
				// no hits
				title = getString(R.string.dialog_searchinfo_result);
				content = getString(R.string.dialog_searchinfo_result_hits_none);
			}
			builder.add(title, content);

			// sources
			final int size = response.getSourceCount();
			if (size > 0) {
				final String sourceTitle = getResources().getQuantityString(R.plurals.dialog_searchinfo_sources, size, size);
				final SpannableStringBuilder sb = new SpannableStringBuilder();
				// Sources are joined with ", " only between entries, so no trailing separator has
				// to be cut here.
				for (final Iterator<SourceInfo> iterator = response.sources.values().iterator(); iterator.hasNext();) {
					final SourceInfo info = iterator.next();
					final SpannableString span = SpanFormatter.linkify(info.label, info.key);
					sb.append(span);
					if (iterator.hasNext()) {
						sb.append(", ");
					}
				}
				final SpannableString sourceContent = new SpannableString(sb);
				builder.add(sourceTitle, sourceContent);
			} else {
				// With no sources the singular plural form is used together with the "none" text.
				final String sourceTitle = getResources().getQuantityString(R.plurals.dialog_searchinfo_sources, 1, 1);
				final String sourceContent = getString(R.string.dialog_searchinfo_sources_none);
				builder.add(sourceTitle, sourceContent);
			}

			// query
			final String query = lastStats.query;
			final SpannableStringBuilder sb = new SpannableStringBuilder(query);
			// The link to run the same query again is built from the current settings, not from
			// the settings stored with the last search.
			sb.append(" \u21e8 ").//
					append(SpanFormatter.linkify(getString(R.string.dialog_searchinfo_query_searchetools),
							SearchRequests.buildSubmitUrl(query, SearchSettings.fromContext(this))));
			builder.add(getString(R.string.dialog_searchinfo_query), sb);

			// settings
			final StringBuilder setbuilder = new StringBuilder(128);
			final SearchSettings settings = lastStats.settings;

			// country: look up the display entry of the stored value
			setbuilder.append(getString(R.string.pref_country_title)).//
					append(": ");
			final String countryValue = settings.country;
			final Resources countryResources = getResources();
			// Finds the stored country value in the values array and shows the entry at the same
			// index, e.g. a value at index 2 shows entries[2]. A value not in the array, or an
			// entries array shorter than that index, shows the unknown text.
			final String[] countryValues = countryResources.getStringArray(R.array.pref_country_values);
			int countryIndex = -1;
			for (int i = 0; i < countryValues.length; i++) {
				if (countryValue.equals(countryValues[i])) {
					countryIndex = i;
					break;
				}
			}
			final String country;
			if (countryIndex != -1) {
				final String[] countryEntries = countryResources.getStringArray(R.array.pref_country_entries);
				country = countryIndex < countryEntries.length ? countryEntries[countryIndex] : countryResources.getString(R.string.text_unknown);
			} else {
				country = countryResources.getString(R.string.text_unknown);
			}
			setbuilder.append(country).//
					append("\n");

			// language
			setbuilder.append(getString(R.string.pref_language_title)).//
					append(": ");
			final String languageValue = settings.language;
			final Resources languageResources = getResources();
			// Same value-to-entry lookup as for the country, applied to the stored language.
			final String[] languageValues = languageResources.getStringArray(R.array.pref_language_values);
			int languageIndex = -1;
			for (int i = 0; i < languageValues.length; i++) {
				if (languageValue.equals(languageValues[i])) {
					languageIndex = i;
					break;
				}
			}
			final String language;
			if (languageIndex != -1) {
				final String[] languageEntries = languageResources.getStringArray(R.array.pref_language_entries);
				language = languageIndex < languageEntries.length ? languageEntries[languageIndex] : languageResources.getString(R.string.text_unknown);
			} else {
				language = languageResources.getString(R.string.text_unknown);
			}
			setbuilder.append(language).//
					append("\n");

			// timeout
			setbuilder.append(getString(R.string.pref_timeout_title)).//
					append(": ");
			// The numeric timeout is converted to a string so it can be matched against the string
			// values array.
			final String timeoutValue = String.valueOf(settings.timeout);
			final Resources timeoutResources = getResources();
			final String[] timeoutValues = timeoutResources.getStringArray(R.array.pref_timeout_values);
			int timeoutIndex = -1;
			for (int i = 0; i < timeoutValues.length; i++) {
				if (timeoutValue.equals(timeoutValues[i])) {
					timeoutIndex = i;
					break;
				}
			}
			final String timeout;
			if (timeoutIndex != -1) {
				final String[] timeoutEntries = timeoutResources.getStringArray(R.array.pref_timeout_entries);
				timeout = timeoutIndex < timeoutEntries.length ? timeoutEntries[timeoutIndex] : timeoutResources.getString(R.string.text_unknown);
			} else {
				timeout = timeoutResources.getString(R.string.text_unknown);
			}
			setbuilder.append(timeout).//
					append("\n");

			setbuilder.append(getString(R.string.pref_datasourceresults_title)).//
					append(": ").//
					append(settings.dataSourceResults).//
					append("\n");
			setbuilder.append(getString(R.string.pref_safesearch_title)).//
					append(": ").//
					append(KeyboardUtil.decapitalize(getString(settings.safeSearch ? R.string.pref_safesearch_summary_true : R.string.pref_safesearch_summary_false)));

			final String stitle = getString(R.string.dialog_searchinfo_settings);
			final String scontent = setbuilder.toString();
			builder.add(stitle, scontent);

			// duration
			final StringBuilder durBuilder = new StringBuilder(64);
			// Total, connect and read durations are each passed through formatMillisAsSeconds
			// before being filled into one string.
			durBuilder.append(getString(R.string.dialog_searchinfo_duration_total, //
					AppUtil.formatMillisAsSeconds(lastStats.totalDuration), AppUtil.formatMillisAsSeconds(lastStats.connectDuration),
					AppUtil.formatMillisAsSeconds(lastStats.readDuration)));
			durBuilder.append("\n");
			durBuilder.append(getString(R.string.dialog_searchinfo_duration_server, AppUtil.formatMillisAsSeconds(response.pageSize)));
			builder.add(getString(R.string.dialog_searchinfo_duration), durBuilder.toString());

			// networktype
			String networkType = lastStats.networkType;
			builder.add(getString(R.string.dialog_searchinfo_networktype), networkType);

			// cipher suite
			final SpannableStringBuilder cSuite = new SpannableStringBuilder();
			final String cipherSuite = lastStats.cipherSuite;
			cSuite.append(cipherSuite).append("\n");
			final StringBuilder authtype = new StringBuilder(16);
			// Authentication types are joined with ", " only between entries.
			for (final Iterator<?> iterator = lastStats.authTypes.iterator(); iterator.hasNext();) {
				authtype.append(iterator.next());
				if (iterator.hasNext()) {
					authtype.append(", ");
				}
			}
			cSuite.append(getString(R.string.dialog_searchinfo_cyphersuite_authtype, authtype.toString())).append("\n");

			// perfect forward secrecy: ephemeral key exchange or AEAD cipher
			boolean hasPFS = false;
			// Counts a suite as forward secret when its upper-cased name, using Locale.US to avoid
			// locale-specific case rules, contains ECDHE or DHE, AES together with GCM or CCM, or
			// CHACHA20_POLY1305. "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" and
			// "TLS_AES_128_GCM_SHA256" match; "TLS_RSA_WITH_AES_128_CBC_SHA" does not. A null
			// suite counts as false.
			if (cipherSuite != null) {
				final String upperSuite = cipherSuite.toUpperCase(Locale.US);
				hasPFS = upperSuite.contains("_ECDHE_") || upperSuite.contains("_DHE_")
						|| upperSuite.contains("_AES_") && (upperSuite.contains("_GCM_") || upperSuite.contains("_CCM_"))
						|| upperSuite.contains("_CHACHA20_POLY1305_");
			}
			// Opaque green for a positive result, replaced by opaque red when the check fails.
			int hasPFSColor = 0xFF009900;
			String hasPFSSummary = getString(R.string.dialog_searchinfo_cyphersuite_pfs_true);
			if (hasPFS == false) {
				hasPFSColor = 0xFF990000;
				hasPFSSummary = getString(R.string.dialog_searchinfo_cyphersuite_pfs_false);
			}

			cSuite.append(SpanFormatter.colorize(hasPFSSummary, hasPFSColor, false));

			// assemble information
			builder.add(getString(R.string.dialog_searchinfo_cyphersuite), cSuite);

			// certificate
			final String ctitle = getString(R.string.dialog_searchinfo_certificate, lastStats.certificateType);
			final String ccontent = lastStats.certificate;
			builder.add(ctitle, ccontent);

			final String actionTitle = getString(R.string.menu_options_lastsearch_title);
			DialogUtils.showListDialog(this, actionTitle, builder);
			break;
		}
		case R.id.menu_options_settings: {
			final Intent intent = new Intent(this, SettingsActivity.class);
			// Request code 1 is the value onActivityResult checks for.
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.menu_options_recentqueries: {
			// The dialog model works on a copy of the history entries, and the title shows the
			// count against the limit, e.g. "12/100".
			final RecentQueriesModel model = new RecentQueriesModel(new LinkedList<>(queryHistory.entries));
			final int maxQueries = AppUtil.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("pref_maxqueries", String.valueOf(100)), 100);
			final String actionTitle = getString(R.string.dialog_recentqueries_title, model.items.size(), maxQueries);
			final ListView actionListView = new ListView(this);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this); //
			builder.setTitle(actionTitle); //
			builder.setView(actionListView); //
			builder.setPositiveButton(R.string.button_close, null);
			final AlertDialog alertDialog = builder.create();

			final RecentQueriesAdapter adapter = new RecentQueriesAdapter(this, model, alertDialog);
			DialogUtils.styleListView(this, actionListView, true);
			actionListView.setAdapter(adapter);

			// The neutral button is set after create() so that its listener can use the adapter
			// built with the dialog.
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_recentqueries_button_remove),
					new RemoveQueryListener(adapter, this, model));
			alertDialog.setOnShowListener(new DialogShowListener());
			alertDialog.show();
			break;
		}
		case R.id.menu_options_clear_all:
			// Clears the history, the stored crash, the search screen, lastStats and the cache in
			// one step; cache errors are ignored.
			queryHistory.clear();
			KeyboardUtil.clearLastCrash(this);
			KeyboardUtil.resetSearch(this);
			lastStats = null;
			// clear cache to reclaim disk space
			try {
				AppUtil.deleteRecursively(getCacheDir());
			} catch (final Exception e) {
				// void
			}
			break;
		case R.id.menu_options_clear_hitmark: {
			final ResultAdapter resultAdapter = ResultAdapter.findInActivity(this);
			// No null check on the adapter; updateMenuVisibility shows this entry only while an
			// adapter with a marked row exists.
			resultAdapter.selectedPosition = Integer.MIN_VALUE;
			resultAdapter.notifyDataSetChanged();
			break;
		}
		case R.id.menu_options_clear_screen:
			KeyboardUtil.resetSearch(this);
			break;
		case R.id.menu_options_clear_queries: {
			// clear() returns the number of removed queries, which picks the plural form and fills
			// the count in the toast.
			final int removed = queryHistory.clear();
			final String toast = getResources().getQuantityString(R.plurals.menu_options_clear_queries_toast, removed, removed);
			DialogUtils.showShortToast(this, toast);
			break;
		}
		case R.id.menu_options_clear_lastcrash: {
			KeyboardUtil.clearLastCrash(this);
			final String lastCrash = getString(R.string.dialog_lastcrash_clear_toast);
			DialogUtils.showShortToast(this, lastCrash);
			break;
		}
		case R.id.menu_options_about: {
			final SpannableStringBuilder abBuilder = new SpannableStringBuilder();
			// version
			abBuilder.append(getString(R.string.dialog_about_version, AppUtil.getPackageInfo(this).versionName,
					AppUtil.getPackageInfo(this).versionCode)).append("\n");

			// build date
			final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
			String dateString;
			try {
				final long milis = 1623678200412L;
				// Formats a fixed timestamp in UTC and appends " UTC"; any Throwable from
				// formatting falls back to the unknown text.
				dateString = DateUtils.formatDateRange(this, new Formatter(), milis, milis, flags, "UTC").out().append(" UTC").toString();
			} catch (Throwable e) {
				dateString = getString(R.string.text_unknown);
			}
			abBuilder.append(getString(R.string.dialog_about_builddate, dateString));
			abBuilder.append("\n");

			// first install date
			String instDate = DateUtils.formatDateTime(this, AppUtil.getPackageInfo(this).firstInstallTime, flags);
			abBuilder.append(getString(R.string.dialog_about_firstinstalldate, instDate)).append("\n");

			// last update date
			String updDate = DateUtils.formatDateTime(this, AppUtil.getPackageInfo(this).lastUpdateTime, flags);
			abBuilder.append(getString(R.string.dialog_about_lastupdatedate, updDate)).append("\n");

			// install source
			abBuilder.append(getString(R.string.dialog_about_installsource)).append(":").append(" ");
			final CharSequence storeSource;
			// When either of the first two store checks passes, the link uses the name and URL of
			// the first store.
			if (MarketStore.GOOGLE_PLAY.isInstalledFromStore(this) || MarketStore.AMAZON_APPSTORE.isInstalledFromStore(this)) {
				storeSource = SpanFormatter.linkify(MarketStore.GOOGLE_PLAY.storeName, MarketStore.GOOGLE_PLAY.storeUrl);
			} else if (MarketStore.SLIDE_ME.isStoreAvailable(this)) {
				// link every occurrence of the store name
				final String storeName = MarketStore.SLIDE_ME.storeName;
				final String text = getString(R.string.dialog_about_installsource_slideme, storeName);
				final SpannableString linked = new SpannableString(text);
				int start = 0;
				int index;
				// Each match moves start past the store name, so the search goes on and every
				// occurrence gets its own link span.
				while ((index = text.indexOf(storeName, start)) >= 0) {
					start = index + storeName.length();
					linked.setSpan(new URLSpan(MarketStore.SLIDE_ME.storeUrl), index, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				storeSource = linked;
			} else {
				storeSource = getString(R.string.dialog_about_installsource_file);
			}

			abBuilder.append(storeSource).append("\n\n");
			abBuilder.append(getText(R.string.app_description)).append("\n\n");
			abBuilder.append(getText(R.string.dialog_about_help)).append("\n\n");
			abBuilder.append(getText(R.string.dialog_about_explanation)).append("\n\n");

			final int currYear = Calendar.getInstance().get(Calendar.YEAR);
			abBuilder.append(String.valueOf((char) 0xA9)) //
					.append("1999-").append(String.valueOf(currYear)).append(" ").
					append(SpanFormatter.linkify("Example Vendor Inc.", "http://www.vendor.example/"));

			// The message is linkified after show(), so the dialog's message view already exists.
			DialogUtils.linkifyMessage(new AlertDialog.Builder(SearchActivity.this).//
					setIcon(R.drawable.ic_launcher_etools).//
					setTitle(getString(R.string.dialog_about_title)).//
					setMessage(abBuilder).//
					setPositiveButton(R.string.button_close, null).//
					setNeutralButton(R.string.button_rateapp, new RateAppListener(SearchActivity.this)).//
					show());
			break;
		}
		case R.id.menu_options_exit:
			// Same cleanup as the second back press, but without super.onBackPressed().
			dismissOptionsMenu();

			// remove handler calls, and remove handler
			if (handler != null) {
				handler.removeCallbacks(exitResetTask);
				handler = null;
			}

			finish();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Dismisses the popup, then writes into the state bundle the sealed statistics (only when the
	 * last query is shown), the encrypted last query, and the serialized history. super is called
	 * last, after every key is in outState.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		dismissOptionsMenu();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs == null) {
			throw new IllegalArgumentException("Parameter 'prefs' is null");
		}
		// force checking in case values are not in prefs
		prefs.getBoolean("pref_markkeyword", true);
		prefs.getBoolean("pref_markhit", true);
		prefs.getBoolean("pref_autocorrect", true);
		AppUtil.parseIntOrDefault(prefs.getString("pref_maxqueries", String.valueOf(100)), 100);
		final boolean showLastQuery = prefs.getBoolean("pref_showlastquery", false);
		prefs.getBoolean("pref_allowscreenshot", true);
		prefs.getBoolean("pref_checkroot", true);

		// last query
		SealedObject secretObject = null;
		final String text;
		if (showLastQuery) {
			if (lastStats != null) {
				// not yet null on first start
				final SearchCipher cipher = SearchCipher.getInstance(this);
				final RequestInfo stats = lastStats;
				if (stats == null) {
					throw new IllegalArgumentException("Parameter 'serializable' is null");
				}
				try {
					// On an encryption error a toast is shown and secretObject stays null, so null
					// is stored under "statistics".
					secretObject = new SealedObject(stats, cipher.encryptCipher);
				} catch (final Exception e) {
					DialogUtils.showLongToast(this, getString(R.string.error_encrypt_toast, e.getLocalizedMessage()));
				}
				outState.putSerializable("statistics", secretObject);
			}
			text = KeyboardUtil.encryptQuery(SearchActivity.this);
		} else {
			// With the setting off, null statistics and an empty query are stored, so nothing is
			// restored later.
			outState.putSerializable("statistics", null);
			text = "";
		}
		outState.putString("lastQuery", text);

		// recent queries
		final String serializedQueries = queryHistory.serialize(this);
		outState.putString("queries", serializedQueries);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Persists the history and the last query to preferences each time the activity stops. When
	 * the last query is not to be shown, an empty string overwrites the stored one, so onCreate
	 * finds it blank.
	 */
	@Override
	public void onStop() {
		super.onStop();

		dismissOptionsMenu();

		// get settings and edit them
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();

		// recent queries
		editor.putString("queries", queryHistory.serialize(this));

		// force values because values might not be on Shared Preferences
		prefs.getBoolean("pref_markkeyword", true);
		prefs.getBoolean("pref_markhit", true);
		prefs.getBoolean("pref_autocorrect", true);
		AppUtil.parseIntOrDefault(prefs.getString("pref_maxqueries", String.valueOf(100)), 100);
		final boolean showLastQuery = prefs.getBoolean("pref_showlastquery", false);
		prefs.getBoolean("pref_allowscreenshot", true);
		prefs.getBoolean("pref_checkroot", true);

		// overwrite last query text
		final String lastQueryCipherText;
		if (showLastQuery) {
			lastQueryCipherText = KeyboardUtil.encryptQuery(SearchActivity.this);
		} else {
			lastQueryCipherText = "";
		}
		editor.putString("lastQuery", lastQueryCipherText);

		// apply() writes the preferences in the background instead of blocking onStop.
		editor.apply();
	}

	/**
	 * Null-safe, so it can be called from any lifecycle method and before a popup exists.
	 */
	public final void dismissOptionsMenu() {
		if (optionsMenu != null) {
			optionsMenu.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		// Visibility is set when the menu is built, from lastStats, the history, the result
		// adapter and the stored crash.
		updateMenuVisibility(menu);
		return true;
	}

	/**
	 * Dismisses the popup first, then hands the item to the same handler the options menu uses.
	 */
	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		dismissOptionsMenu();
		return onOptionsItemSelected(item);
	}

	/**
	 * Returns true only when a SearchTask was started. A null or blank query returns false; the
	 * crash test query throws on purpose so that the CrashReporter set in onCreate records it;
	 * without a network a toast is shown and false is returned.
	 */
	public boolean startSearch(final CharSequence text, final TextView view) {
		if (text == null) {
			return false;
		} else {
			// Trimming means a query of only spaces counts as empty.
			final String query = text.toString().trim();
			if (query.isEmpty()) {
				return false;
			} else if (KeyboardUtil.crashTestQuery.equals(query)) {
				throw new RuntimeException("INTENTIONAL TEST EXCEPTION");
			} else if (AppUtil.isNetworkConnected(this)) {
				new SearchTask(this).execute(query);
				// hide the soft keyboard when user presses the enter button
				KeyboardUtil.hideKeyboard(this, view);
				return true;
			} else {
				final String error = getString(R.string.error_nonetwork);
				DialogUtils.showLongToast(this, error);
			}
			return false;
		}

	}

	/**
	 * Shows the result rows together with the header and footer views.
	 *
	 * @param response the rows to show
	 * @param stats the statistics of the search, or null to keep the current ones
	 * @param resetSelection true to drop the marked row
	 */
	public final void showResults(final SearchResult response, final RequestInfo stats, final boolean resetSelection) {
		// Non-null stats replace lastStats; null keeps the current ones.
		if (stats != null) {
			lastStats = stats;
		}

		final ListView listView = findViewById(R.id.listViewResult);
		final ResultAdapter oldAdapter = ResultAdapter.fromListView(listView);
		final int oldPosition;
		// The old marked position is shifted by one when the old adapter had a header, e.g. a
		// marked row 2 becomes 3; otherwise, or when the selection is reset, MIN_VALUE means no
		// mark.
		if (resetSelection == false && oldAdapter != null) {
			// the header view takes one position
			oldPosition = oldAdapter.hasHeader ? oldAdapter.selectedPosition + 1 : oldAdapter.selectedPosition;
		} else {
			oldPosition = Integer.MIN_VALUE;
		}

		final AutoCompleteTextView autoEdit = findViewById(R.id.queryInput);
		final String query = autoEdit.getText().toString().trim();

		// reuse the views of the previous results
		ViewPair pair = (ViewPair) listView.getTag();
		if (pair == null) {
			pair = new ViewPair();
		}
		if (pair.firstView != null) {
			listView.removeHeaderView(pair.firstView);
		}
		if (pair.secondView != null) {
			listView.removeFooterView(pair.secondView);
		}

		// add header (no hits and/or did you mean) and footer
		final int padding = KeyboardUtil.dpToPx(SearchActivity.this, 6.0F);
		if (response.rows.isEmpty()) {
			final TextView textView = new TextView(SearchActivity.this);
			final String text = getString(R.string.text_noresult, query);
			// mark every occurrence of the query in bold
			final SpannableString highlightSpanned = new SpannableString(text);
			int start = 0;
			int index;
			// The isEmpty test stops an endless loop, since indexOf with an empty query would
			// return start forever; each match moves start past it, so all occurrences become
			// bold.
			while ((index = text.indexOf(query, start)) >= 0 && query.isEmpty() == false) {
				start = index + query.length();
				highlightSpanned.setSpan(new StyleSpan(Typeface.BOLD), index, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			textView.setText(highlightSpanned);
			textView.setPadding(0, padding, 0, padding);
			textView.setTextSize(18);
			pair.firstView = textView;
			listView.addHeaderView(textView);
		}
		// When the response has a query, this header replaces the no-hit header, so the pair
		// remembers the one header that the next call removes.
		if (response.hasQuery()) {
			if (pair.firstView != null) {
				listView.removeHeaderView(pair.firstView);
			}
			final TextView suggestionTextView = new TextView(SearchActivity.this);
			final String suggestion = response.query;
			suggestionTextView.setTag(suggestion);
			suggestionTextView.setTextSize(18);
			final String suggestionText = getString(R.string.text_didyoumean, suggestion);
			final int bleu = getResources().getColor(R.color.etools_cyan);
			suggestionTextView.setText(SpanFormatter.highlightAll(suggestionText, suggestion, bleu, true));
			suggestionTextView.setPadding(0, padding, 0, padding);
			suggestionTextView.setOnClickListener(new SuggestionClickListener(this, autoEdit));
			pair.firstView = suggestionTextView;
			listView.addHeaderView(suggestionTextView);
		}

		// add footer
		final TextView footerView = new TextView(SearchActivity.this);
		pair.secondView = footerView;
		listView.addFooterView(footerView);
		final String footerString = getString(R.string.text_morefeatures, "metasearch.example");
		final int bleu = getResources().getColor(R.color.etools_cyan);
		footerView.setText(SpanFormatter.highlightAll(footerString, "metasearch.example", bleu, true));
		footerView.setPadding(0, padding, 0, padding);
		footerView.setTextSize(18);
		footerView.setOnClickListener(new OpenUrlListener(this, query));

		// keep views
		listView.setTag(pair);

		// hasHeader follows only the suggestion header, and the same flag is given to
		// ResultClickListener so that it can map clicked positions to rows.
		final ResultAdapter adapter = new ResultAdapter(SearchActivity.this, R.id.listViewResult, response.rows);
		adapter.hasHeader = response.hasQuery();
		adapter.setSelectedPosition(oldPosition);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ResultClickListener(SearchActivity.this, adapter, response.hasQuery()));

		// react on scroll events
		listView.setOnScrollListener(new ScrollListener(this));
	}

	// shows only the menu entries that have something to act on
	public final void updateMenuVisibility(final Menu menu) {
		// Runs each time the menu is created; a lookup that finds no item is skipped, so menus
		// without an entry still work.
		final MenuItem itemLastSearch = menu.findItem(R.id.menu_options_lastsearch);
		if (itemLastSearch != null) {
			// activate only after a successful search
			itemLastSearch.setVisible(lastStats != null);
		}

		final MenuItem itemRecentQueries = menu.findItem(R.id.menu_options_recentqueries);
		if (itemRecentQueries != null) {
			// activate only if the queries history is not empty
			itemRecentQueries.setVisible(queryHistory.entries.isEmpty() == false);
		}

		final MenuItem itemClearMark = menu.findItem(R.id.menu_options_clear_hitmark);
		if (itemClearMark != null) {
			// activate only if the adapter has hit-marks
			final ResultAdapter resultAdapter = ResultAdapter.findInActivity(this);
			// MIN_VALUE is the no-mark value set by the hit-mark clear entry and by
			// onActivityResult.
			itemClearMark.setVisible(resultAdapter != null && resultAdapter.selectedPosition != Integer.MIN_VALUE);
		}

		final MenuItem itemClearScreen = menu.findItem(R.id.menu_options_clear_screen);
		if (itemClearScreen != null) {
			// activate only if the adapter has data or if the textfield has data
			itemClearScreen.setVisible(lastStats != null || AppUtil.isBlank(KeyboardUtil.getQuery(SearchActivity.this)) == false);
		}

		final MenuItem itemClearQueries = menu.findItem(R.id.menu_options_clear_queries);
		if (itemClearMark != null) {
			// activate only if the queries history is not empty
			itemClearQueries.setVisible(queryHistory.entries.isEmpty() == false);
		}

		final MenuItem itemClearLastCrash = menu.findItem(R.id.menu_options_clear_lastcrash);
		if (itemClearLastCrash != null) {
			// activate only if a previous crash exists
			itemClearLastCrash.setVisible(PreferenceManager.getDefaultSharedPreferences(this).contains("lastCrash"));
		}
	}
}
