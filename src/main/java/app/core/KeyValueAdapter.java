/*
 * Exposes InfoDialogBuilder.items to a ListView by position. getView builds a fresh KeyValueRow on
 * every call, using the builder's horizontal flag, and does not reuse convertView.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** An adapter from an InfoDialogBuilder to a ListView. */
public final class KeyValueAdapter extends BaseAdapter {
    public final InfoDialogBuilder data;
    public final Context context;

    public KeyValueAdapter(Context context, InfoDialogBuilder data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // Reads the live list, so rows added after the adapter was set appear once the list
        // redraws.
        return data.items.size();
    }

    @Override
    public Object getItem(int position) {
        return data.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelValue info = data.items.get(position);
        return new KeyValueRow(context, info, data.horizontal);
    }
}
