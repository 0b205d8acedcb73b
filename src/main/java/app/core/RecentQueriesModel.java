/*
 * Holds a fixed copy of the given query list, so later changes to the caller's list do not reach
 * the adapter.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class RecentQueriesModel {
    public final List<String> items;

    public RecentQueriesModel(List<String> items) {
        this.items = new ArrayList<>(items);
    }

    public String getItem(int position) {
        // An index out of range throws IndexOutOfBoundsException.
        return items.get(position);
    }
}
