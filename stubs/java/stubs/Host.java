package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalsatra.etools.R;
import com.zalsatra.etools.ui.SearchActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the parts of a device that the Robolectric host lacks: the running search service, a
 * browser for the VIEW intents, a WIFI network, background threads for the app's AsyncTasks that
 * can be waited for, a user's hand on the launcher, the search field and the options menu, and a
 * reader of what the screen shows.
 */
public final class Host {
    public static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Browser");

    private static final ExecutorService threads = Executors.newCachedThreadPool();
    private static final AtomicInteger running = new AtomicInteger();

    /** Starts the search service, installs the browser, connects WIFI and runs AsyncTasks on background threads. */
    public static void prepare(final Context context) throws Exception {
        SearchService.start();
        final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        final ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(BROWSER);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(BROWSER, filter);
        // Tasks run here side by side on a cached thread pool and are counted in running until
        // they end. This differs from Android's AsyncTask.execute, whose default executor runs
        // tasks one at a time in the order they were started.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Prepares the host and starts SearchActivity as the launcher does. */
    public static SearchActivity launch() throws Exception {
        prepare(RuntimeEnvironment.getApplication());
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SearchActivity.class, launcher).setup().get();
    }

    /** Types the query into the search field, presses the search button and waits for the result. */
    public static void search(final SearchActivity activity, final String query) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.queryInput)).setText(query);
        activity.findViewById(R.id.buttonSearch).performClick();
        waitForTasks();
    }

    /** Opens the options menu with its button and clicks the item; false when the item is hidden. */
    public static boolean menu(final SearchActivity activity, final int itemId) {
        activity.findViewById(R.id.buttonOptions).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        final MenuItem item = popup.getMenu().findItem(itemId);
        final boolean clicked = item.isVisible() && shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
        return clicked;
    }

    /** Runs the main looper until every started task has ended and its result is shown. */
    public static void waitForTasks() throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (running.get() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a dialog: its title, its message, or the rows of its list. */
    public static String describe(final Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) {
            return dialog.getClass().getSimpleName();
        }
        final ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
        final StringBuilder sb = new StringBuilder().append(shadow.getTitle());
        if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
            sb.append("\n  ").append(shadow.getMessage().toString().replace("\n", "\n  "));
        }
        if (shadow.getView() instanceof ListView) {
            sb.append(describe((ListView) shadow.getView()));
        }
        return sb.toString();
    }

    /** The texts of each item of a list, headers and footers too, a line each. */
    public static String describe(final ListView list) {
        final StringBuilder sb = new StringBuilder();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            sb.append("\n  ").append(texts(adapter.getView(i, null, list)).replace("\n", "\n    "));
        }
        return sb.toString();
    }

    private static String texts(final View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String text = texts(((ViewGroup) view).getChildAt(i));
            sb.append(sb.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return sb.toString();
    }
}
