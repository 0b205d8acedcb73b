/*
 * Handles the Remove button of the recent-queries dialog. For each selected position it looks up
 * the query, removes it from the activity's history entries and, only if it was there, from the
 * history adapter. It then shows a plural toast.
 */
package app.core;

import android.content.DialogInterface;

import app.request.SearchHistory;

import com.zalsatra.etools.R;
import com.zalsatra.etools.ui.SearchActivity;

public class RemoveQueryListener implements DialogInterface.OnClickListener {
    public final RecentQueriesAdapter adapter;
    public final SearchActivity activity;
    public final RecentQueriesModel queryList;

    public RemoveQueryListener(RecentQueriesAdapter adapter, SearchActivity activity, RecentQueriesModel queryList) {
        this.adapter = adapter;
        this.activity = activity;
        this.queryList = queryList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // HashSet order is unspecified, but each position is looked up in the unchanged queryList,
        // so the order does not affect which queries are removed.
        for (Integer item : adapter.selectedPositions) {
            SearchHistory sHistory = activity.queryHistory;
            String query = queryList.getItem(item);
            // remove returns true only when the query was present, so the history adapter is
            // touched only for real entries.
            if (sHistory.entries.remove(query)) {
                sHistory.adapter.remove(query);
            }
        }
        int numRemoved = adapter.selectedPositions.size();
        // The count is the number of selected positions. If nothing is selected, no toast is
        // shown.
        if (numRemoved > 0) {
            DialogUtils.showShortToast(activity, activity.getResources().getQuantityString(R.plurals.dialog_recentqueries_remove_toast, numRemoved, numRemoved));
        }
    }
}
