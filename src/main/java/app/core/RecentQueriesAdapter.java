/*
 * Adapts RecentQueriesModel.items to a ListView and keeps the set of selected row positions.
 * HistoryItemLongClickListener toggles that set and RemoveQueryListener reads it. Each getView
 * builds a new HistoryItemView with the current position and paints it light grey if selected,
 * otherwise transparent.
 */
package app.core;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalsatra.etools.ui.SearchActivity;

import java.util.HashSet;
import java.util.Set;

/** An adapter from a RecentQueriesModel to a ListView; long-clicked rows are selected. */
public final class RecentQueriesAdapter extends BaseAdapter {
    public final RecentQueriesModel queries;
    public final SearchActivity activity;
    /**
     * Holds positions, not query strings, so entries stay meaningful only while the model's list
     * is unchanged.
     */
    public final Set<Integer> selectedPositions = new HashSet<>();

    public final AlertDialog dialog;
    public final int defaultBackground;

    public RecentQueriesAdapter(SearchActivity activity, RecentQueriesModel queries, AlertDialog dialog) {
        this.queries = queries;
        this.activity = activity;
        this.dialog = dialog;
        // Resolved once, so every unselected row uses the same transparent colour.
        defaultBackground = activity.getResources().getColor(android.R.color.transparent);
    }

    @Override
    public int getCount() {
        return queries.items.size();
    }

    @Override
    public Object getItem(int position) {
        return queries.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String query = queries.items.get(position);

        // A new row view is made each time, so its listeners get the current position. convertView
        // is not reused.
        View queryView = new HistoryItemView(query, activity, RecentQueriesAdapter.this, position, dialog);
        queryView.setBackgroundColor(selectedPositions.contains(position) ? Color.LTGRAY : defaultBackground);
        return queryView;
    }
}
