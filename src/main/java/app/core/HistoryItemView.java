/*
 * Builds one row of the recent-queries dialog: a vertical LinearLayout holding a single TextView.
 * The TextView carries the query as its tag, uses SpanFormatter.colorize for its text, and gets a
 * click listener that runs the search and a long-click listener that toggles selection. Both
 * listeners share the dialog, and the long-click listener also gets the adapter and the row
 * position.
 */
package app.core;

import android.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatra.etools.ui.SearchActivity;

/** A view of a recent query: click starts a search, long click toggles its selection. */
public final class HistoryItemView extends LinearLayout {
    public HistoryItemView(String query, SearchActivity activity, RecentQueriesAdapter adapter, int position, AlertDialog dialog) {
        super(activity);
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        int vPadding = KeyboardUtil.dpToPx(activity, 8);
        // Adds 8dp above and below the text and none at the sides.
        this.setPadding(0, vPadding, 0, vPadding);
        {
            TextView keyView = new TextView(activity);
            // HistoryItemClickListener reads this tag to get the query to search.
            keyView.setTag(query);

            keyView.setTextSize(18);
            CharSequence formatted = SpanFormatter.colorize(query, 0xff4f8ac4, false);
            keyView.setText(formatted);
            keyView.setOnClickListener(new HistoryItemClickListener(HistoryItemView.this, activity, dialog));
            keyView.setLongClickable(true);
            // The position is fixed when the view is built. The adapter builds a new view for
            // every getView call, so it matches the row being shown.
            keyView.setOnLongClickListener(new HistoryItemLongClickListener(HistoryItemView.this, dialog, adapter, position));

            MovementMethod mm = LinkMovementMethod.getInstance();
            // Lets any URL spans in the formatted text receive touches.
            keyView.setMovementMethod(mm);

            this.addView(keyView);
        }
    }
}
