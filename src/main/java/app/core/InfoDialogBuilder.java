/*
 * Collects label/value pairs, in insertion order, for showListDialog. KeyValueRow reads the
 * horizontal flag to choose the row layout.
 */
package app.core;

import java.util.LinkedList;
import java.util.List;

/** Collects label/value rows for an info dialog. */
public final class InfoDialogBuilder {
    public final boolean horizontal;
    public final List<LabelValue> items;

    public void add(CharSequence label, CharSequence value) {
        // Appends without checking, so duplicate and null labels or values are kept as given.
        LabelValue newItem = new LabelValue(label, value);
        items.add(newItem);
    }


    public InfoDialogBuilder(boolean horizontal, boolean ltr) {
        items = new LinkedList<>();
        this.horizontal = horizontal;
    }
}
