package stubs;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatra.etools.R;
import com.zalsatra.etools.ui.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches SearchActivity in the Robolectric host against the search service's
 * stand-in, as the launcher would; types the query given as -Dquery into the search field, presses
 * the search button, waits for the search and prints what the screen then shows.
 * Run: mvn -B test -Dtest=LaunchSearchActivity -Dquery="solar energy"
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchSearchActivity {

    @Test
    public void launch() throws Exception {
        final SearchActivity activity = Host.launch();
        final String query = System.getProperty("query", "");
        if (!query.isEmpty()) {
            Host.search(activity, query);
        }
        System.out.println("\n=== etools" + (query.isEmpty() ? "" : ": " + query));
        for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("[dialog] " + Host.describe(dialog));
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("[search field] " + ((TextView) activity.findViewById(R.id.queryInput)).getText());
        System.out.println("[list]" + Host.describe((ListView) activity.findViewById(R.id.listViewResult)));
    }
}
