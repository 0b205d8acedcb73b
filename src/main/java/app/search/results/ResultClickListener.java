/*
 * Handles taps on result rows. It hides the soft keyboard, optionally marks the tapped row in the
 * adapter, and opens the row's address. The header adjustment for marking comes from the adapter's
 * hasHeader flag. The adjustment for looking up the row comes from this listener's own
 * offsetHeader flag, so the two must agree.
 */
package app.search.results;

import app.core.AppUtil;
import app.core.KeyboardUtil;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.zalsatra.etools.ui.SearchActivity;

public final class ResultClickListener implements
		android.widget.AdapterView.OnItemClickListener {
	public final SearchActivity activity;
	public final ResultAdapter adapter;
	public final boolean offsetHeader;

	public ResultClickListener(SearchActivity activity, ResultAdapter adapter,
			boolean offsetHeader) {
		super();
		this.activity = activity;
		this.adapter = adapter;
		this.offsetHeader = offsetHeader;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		KeyboardUtil.hideKeyboard(activity, view);

		// Marking is on unless the "pref_markhit" preference is explicitly set to false.
		if (PreferenceManager.getDefaultSharedPreferences(parent.getContext())
				.getBoolean("pref_markhit", true)) {
			adapter.selectedPosition = adapter.hasHeader ? position - 1
					: position;
			adapter.notifyDataSetChanged();
		}

		// With offsetHeader set, a tap on the header at position 0 asks for item -1, and positions
		// past the end also throw. The catch turns both into a no-op.
		try {
			final SearchRow row = offsetHeader ? adapter
					.getItem(position - 1) : adapter.getItem(position);

			if (row != null) {
				AppUtil.openUrl(activity, row.uri);
			}
		} catch (final IndexOutOfBoundsException e) {
			// a click outside the result rows is ignored
		}
	}
}
