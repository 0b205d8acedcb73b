/*
 * Tests the result screen after searches run through stubs.Host: the ResultAdapter rows, list
 * header and footer views, the dialogs as Host.describe renders them, started intents, toasts and
 * the clipboard. Two tests skip the network and call SearchTask.onPostExecute directly, one with a
 * prepared SearchError and one with a result parsed by ResultParser, to reach the dialogs those
 * paths show. Host.waitForTasks follows any action that starts background work, such as a
 * suggestion click, a link in a dialog or a context-menu item.
 */
package com.zalsatra.etools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import app.request.HttpStatusException;
import app.request.SearchError;
import app.request.SearchTask;
import app.search.results.ResultAdapter;
import app.search.results.ResultParser;
import app.search.results.SearchRow;
import app.settings.SearchSettings;

import com.zalsatra.etools.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** Search, open a result, the context menu, suggestion and footer, last search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchResultsTest {

    private static ListView list(SearchActivity activity) {
        return activity.findViewById(R.id.listViewResult);
    }

    private static String latestDialog() {
        return Host.describe(ShadowDialog.getLatestDialog());
    }

    /** Long-presses the row of the list at the position and clicks the context menu's item. */
    private static void contextMenu(SearchActivity activity, int position, int item) throws InterruptedException {
        // getChildAt counts visible children, so position matches the row only while every row is
        // laid out from the top, as the tall h2000dp screen allows.
        list(activity).getChildAt(position).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        Host.waitForTasks();
    }

    @Test
    public void searchShowsRowsWithHighlightsLabelsUrlsAndFooter() throws Exception {
        SearchActivity activity = Host.launch();
        Host.search(activity, "solar");

        // the corpus row with an ftp URL is dropped and taken off the service's count, so the counts agree
        assertFalse(latestDialog(), latestDialog().startsWith("Incomplete result"));
        ResultAdapter adapter = ResultAdapter.findInActivity(activity);
        // Six rows remain after the ftp row is dropped.
        assertEquals(6, adapter.getCount());
        SearchRow pdf = (SearchRow) adapter.getItem(2);
        assertEquals("[PDF] Solar report", pdf.title.toString());
        // The bold span marks the query word in the title.
        StyleSpan[] bold = ((Spanned) pdf.title).getSpans(0, pdf.title.length(), StyleSpan.class);
        assertEquals("Solar", pdf.title.subSequence(((Spanned) pdf.title).getSpanStart(bold[0]),
                ((Spanned) pdf.title).getSpanEnd(bold[0])).toString());
        // The display URL shows the address without its scheme.
        assertEquals("newswire.example/2026/solar-farms.html", ((SearchRow) adapter.getItem(4)).displayUrl.toString());
        assertEquals("More on metasearch.example", ((TextView) shadowOf(list(activity)).getFooterViews().get(0)).getText().toString());
        assertEquals("[solar]", activity.queryHistory.entries.toString());
    }

    @Test
    public void keyboardSearchOfAnUnknownWordGetsOnlyTheSuggestionHeaderAndNoMatchTheNoResultHeader() throws Exception {
        SearchActivity activity = Host.launch();
        TextView field = activity.findViewById(R.id.queryInput);
        field.setText("solr");
        // The keyboard's search action starts a search just like the search button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitForTasks();
        // A header line with the suggestion and the footer, with no result rows between them.
        assertEquals("\n  Did you mean solar?\n  More on metasearch.example", Host.describe(list(activity)));
        Host.search(activity, "qwxyzzy");
        assertEquals("\n  No result for qwxyzzy.\n  More on metasearch.example", Host.describe(list(activity)));
    }

    @Test
    public void blankQueryStartsNothingAndNoNetworkShowsAnError() throws Exception {
        SearchActivity activity = Host.launch();
        int dialogs = ShadowDialog.getShownDialogs().size();
        Host.search(activity, "   ");
        // A blank query opens no dialog and records no search.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(activity.lastStats);

        // Without an active network the search stops at a toast before any request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.search(activity, "solar");
        assertEquals("No network is connected.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.lastStats);
    }

    @Test
    public void untrustedServerShowsTheTlsErrorDialog() throws Exception {
        SearchActivity activity = Host.launch();
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        // Pointing the trust store at the JDK's default CA file makes the test server's
        // certificate untrusted; finally restores the old store for later tests.
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + File.separator + "lib/security/cacerts");
        try {
            Host.search(activity, "solar");
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
        assertTrue(latestDialog(), latestDialog().startsWith("TLS error\n"));
        assertNull(activity.lastStats);
    }

    @Test
    public void refusedRequestShowsTheDeniedDialogWithTheWebLink() throws Exception {
        SearchActivity activity = Host.launch();
        // A task built by hand with an error set shows the error dialog from onPostExecute without
        // any request.
        SearchTask task = new SearchTask(activity);
        task.session.query = "solar";
        String url = "https://www.search-service.example/searchSubmit.do?query=solar";
        task.error = new SearchError(activity, activity.getString(R.string.error_status_denied), new HttpStatusException(url, 403), url);
        task.onPostExecute(null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Access denied", shadowOf(dialog).getTitle().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        // The dialog message links to the refused request's URL.
        assertEquals(url, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void countsThatDifferFromTheRowsKeptShowTheMismatchDialog() throws Exception {
        SearchActivity activity = Host.launch();
        ResultParser parser = new ResultParser("solar", SearchSettings.fromContext(activity), true);
        // n=2 with one row kept gives the mismatch the dialog reports.
        Xml.parse("<rows n=\"2\" s=\"0\" e=\"1\" t=\"1\" q=\"\"><row t=\"Solar\" s=\"\" u=\"https://solar.example/\" r=\"1\" d=\"\"/></rows>", parser);
        SearchTask task = new SearchTask(activity);
        task.session.query = "solar";
        task.onPostExecute(parser.result);
        assertEquals("Incomplete result\n  The service sent 2 rows, 1 are shown.", latestDialog());
    }

    @Test
    public void clickOnRowOpensItsUrlAndMarksIt() throws Exception {
        SearchActivity activity = Host.launch();
        Host.search(activity, "coffee");
        // A click opens the row's URL and marks its position.
        shadowOf(list(activity)).performItemClick(1);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://webindex.example/coffee/roasting.doc", opened.getDataString());
        assertEquals(1, ResultAdapter.findInActivity(activity).selectedPosition);
    }

    @Test
    public void contextMenuChecksStatusFollowsLocationAndCopiesAndInforms() throws Exception {
        SearchActivity activity = Host.launch();
        Host.search(activity, "solar");

        // Context menu item 1 checks the status; row 1 answers 301 with a Location.
        contextMenu(activity, 1, 1);
        String moved = latestDialog();
        assertTrue(moved, moved.startsWith("Status of https://www.search-service.example/moved/solar-report\n"
                + "  Code | 301 - Moved Permanently: https://www.search-service.example/pages/solar-report.pdf"));
        // The status check marks the row as well.
        assertEquals(1, ResultAdapter.findInActivity(activity).selectedPosition);

        // the Location link starts a status check of that address
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first row of the status dialog holds the code; its second child carries the Location
        // link.
        View code = ((ListView) shadowOf(dialog).getView()).getAdapter().getView(0, null, null);
        Spanned link = (Spanned) ((TextView) ((android.view.ViewGroup) code).getChildAt(1)).getText();
        // Following the link closes the dialog and checks the new address, which answers 200.
        link.getSpans(0, link.length(), URLSpan.class)[0].onClick(code);
        Host.waitForTasks();
        assertFalse(dialog.isShowing());
        assertTrue(latestDialog(), latestDialog().contains("Code | 200 - OK\n  IP address | 127.0.0.1"));

        // another host can't be reached here: the error dialog offers a retry
        contextMenu(activity, 3, 1);
        assertTrue(latestDialog(), latestDialog().startsWith("Status check failed\n  https://encyclopedia.example/wiki/Solar_energy could not be reached"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitForTasks();
        assertTrue(latestDialog(), latestDialog().startsWith("Status check failed\n"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Item 2 copies the URL as text.
        contextMenu(activity, 0, 2);
        assertEquals("https://www.search-service.example/pages/solar.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Item 3 copies the URL as a URI clip.
        contextMenu(activity, 2, 3);
        assertEquals("https://www.search-service.example/pages/solar-report.pdf", clipboard.getPrimaryClip().getItemAt(0).getUri().toString());

        // Item 4 shows position, rank and sources of the row.
        contextMenu(activity, 0, 4);
        assertEquals("Information on https://www.search-service.example/pages/solar.html\n  Position | 1/6\n  Rank | 10/10\n"
                + "  2 sources | Stand-in Pages, Web Index", latestDialog());

        // Item 0 opens the row like a click.
        contextMenu(activity, 0, 0);
        assertEquals("https://www.search-service.example/pages/solar.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void suggestionSearchesItAndFooterOpensTheServicePage() throws Exception {
        SearchActivity activity = Host.launch();
        Host.search(activity, "bicycl");
        // The suggestion header searches for the suggested word, puts it in the field and
        // disappears with the new results.
        shadowOf(list(activity)).getHeaderViews().get(0).performClick();
        Host.waitForTasks();
        assertEquals("bicycle", ((TextView) activity.findViewById(R.id.queryInput)).getText().toString());
        assertEquals(2, ResultAdapter.findInActivity(activity).getCount());
        assertEquals(0, shadowOf(list(activity)).getHeaderViews().size());

        // The footer opens the service's own results page with the query, language and country.
        shadowOf(list(activity)).getFooterViews().get(0).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("https://www.search-service.example/searchSubmit.do?query=bicycle&language=all&country=web"));
    }

    @Test
    public void lastSearchDialogShowsTheSearch() throws Exception {
        SearchActivity activity = Host.launch();
        // The menu item does nothing before any search has run.
        assertFalse(Host.menu(activity, R.id.menu_options_lastsearch));
        Host.search(activity, "coffee");
        assertTrue(Host.menu(activity, R.id.menu_options_lastsearch));

        String info = latestDialog();
        assertTrue(info, info.startsWith("Last search\n  Date | "));
        assertTrue(info, info.contains("Result | 2 hits in "));
        // The query line carries a link to open the search on the web, followed by the settings in
        // use.
        assertTrue(info, info.contains("3 sources | Encyclopedia, News Wire, Web Index\n  Query | coffee \u21e8 open on the web\n"
                + "  Settings | Country: World\n    Language: All\n    Timeout: 2 seconds\n    Results per source: 10\n    Safe search: off\n"));
        assertTrue(info, info.contains("Network | WIFI\n  Cipher suite | TLS_"));
        assertTrue(info, info.contains("\n    Forward secrecy\n  Certificate (X.509) | "));
    }
}
