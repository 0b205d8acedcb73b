/*
 * Binds parsed search rows to a single row layout and marks one of them as selected. Callers reach
 * it through the result list view, where a list with header views wraps it in a
 * HeaderViewListAdapter. The selected index is stored in row coordinates, so list positions are
 * moved down by one when a header is present. Each change of selection redraws the list, and
 * getView paints the row whose index equals it.
 */
package app.search.results;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsatra.etools.R;

import java.util.List;

public final class ResultAdapter extends ArrayAdapter<SearchRow> {
	public final List<SearchRow> rows;
	public final LayoutInflater inflater;

	public boolean hasHeader;
	/**
	 * Integer.MIN_VALUE matches no row index, so until a row is picked no row is drawn as
	 * selected.
	 */
	public int selectedPosition = Integer.MIN_VALUE;

	public ResultAdapter(Activity activity, int resId, List<SearchRow> rows) {
		super(activity, resId, rows);
		this.rows = rows;
		this.inflater = activity.getLayoutInflater();
	}

	public static ResultAdapter findInActivity(Activity activity) {
		return fromListView(activity.findViewById(R.id.listViewResult));
	}

	/**
	 * Returns null when the list has no adapter yet. Throws for any adapter that is neither this
	 * type nor a header wrapper around it.
	 */
	public static ResultAdapter fromListView(ListView listView) {
		final ListAdapter adapter = listView.getAdapter();

		if (adapter != null) {
			if (adapter instanceof HeaderViewListAdapter) {
				return (ResultAdapter) ((HeaderViewListAdapter) adapter)
						.getWrappedAdapter();
			} else if (adapter instanceof ResultAdapter) {
				return (ResultAdapter) adapter;
			} else {
				throw new IllegalStateException(
						"Unsupported instance of ListAdapter: "
								+ adapter.getClass().getName());
			}
		}

		return null;
	}

	public void setSelectedPosition(int position) {
		// List positions count the header view, so with a header, list position 3 becomes row 2.
		selectedPosition = hasHeader ? position - 1 : position;
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new view is inflated only when there is no recycled view to reuse. Its three text
		// views are cached in the tag so later binds skip the lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.result_row, null);
			view.setTag(new RowViewHolder(view.findViewById(R.id.textViewTitle),
					view.findViewById(R.id.textViewText), view
							.findViewById(R.id.textViewUrl)));
		}

		final SearchRow row = rows.get(position);

		// A null row leaves the recycled view showing its previous text.
		if (row != null) {
			final RowViewHolder holder = (RowViewHolder) view.getTag();

			holder.titleView.setText(row.title);
			holder.snippetView.setText(row.snippet);
			holder.urlView.setText(row.displayUrl);
		}

		// The background is set on every bind, so a recycled view does not keep the highlight of
		// the row it showed before.
		view.setBackgroundColor(selectedPosition == position ? Color.LTGRAY : Color.TRANSPARENT);
		return view;
	}
}
