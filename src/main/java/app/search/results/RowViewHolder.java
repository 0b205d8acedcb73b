/*
 * Caches the title, snippet and address text views of one inflated result row, so a recycled row
 * is rebound without looking its views up again.
 */
package app.search.results;

import android.view.View;
import android.widget.TextView;

public final class RowViewHolder {
	public final TextView titleView;
	public final TextView snippetView;
	public final TextView urlView;

	public RowViewHolder(View titleView, View snippetView, View urlView) {
		super();
		this.titleView = (TextView) titleView;
		this.snippetView = (TextView) snippetView;
		this.urlView = (TextView) urlView;
	}
}
