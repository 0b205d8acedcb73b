/*
 * Handles a long click on a recent-query row. It toggles the row's position in the adapter's
 * shared selection set, redraws the list, and enables the dialog's neutral Remove button only
 * while at least one row is selected.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class HistoryItemLongClickListener implements View.OnLongClickListener {
    public final AlertDialog dialog;
    public final RecentQueriesAdapter adapter;
    public final int position;

    public HistoryItemLongClickListener(HistoryItemView historyItemView, AlertDialog dialog, RecentQueriesAdapter adapter, int position) {
        this.dialog = dialog;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        // getButton needs the dialog to be shown already, otherwise it returns null.
        Button removeButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The position is boxed to Integer for the set, so a second long click on the same row
        // removes it again.
        if (adapter.selectedPositions.contains(position)) {
            adapter.selectedPositions.remove(position);
        } else {
            adapter.selectedPositions.add(position);
        }
        // Makes the adapter rebuild its rows, so getView repaints selected rows light grey.
        adapter.notifyDataSetChanged();

        // The remove button is enabled only while queries are selected.
        removeButton.setEnabled(!adapter.selectedPositions.isEmpty());
        // Returning true consumes the long click, so no click, and therefore no search, follows
        // it.
        return true;
    }
}
