/*
 * Handles a click on a recent-query row. It reads the query from the tag that HistoryItemView set,
 * writes it into the activity's query input, starts the search and then closes the history dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import com.zalsatra.etools.ui.ClearableAutocompleteEditText;
import com.zalsatra.etools.ui.SearchActivity;

public class HistoryItemClickListener implements View.OnClickListener {
    public final SearchActivity activity;
    public final AlertDialog dialog;

    public HistoryItemClickListener(HistoryItemView historyItemView, SearchActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The tag must be the String set by HistoryItemView, or the cast throws
        // ClassCastException.
        String query = (String) v.getTag();
        // Set query text and launch search from the activity.
        ClearableAutocompleteEditText queryInput = KeyboardUtil.getQueryInput(activity);
        KeyboardUtil.setQueryText(queryInput, query);
        activity.startSearch(query, queryInput);
        // Dismisses only after the search has been started, using the dialog captured at
        // construction.
        dialog.dismiss();
    }
}
