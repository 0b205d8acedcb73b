/*
 * Builds a key/value row with a bold 16sp label and a black 16sp value. The horizontal flag places
 * them side by side with a ": " after the label, or stacks them. Links in the value respond to
 * touches only when the value is a Spanned that contains URLSpans.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A view of a key value record. */
public final class KeyValueRow extends LinearLayout {
    public KeyValueRow(Context context, LabelValue record, boolean horizontal) {
        super(context);

        // The horizontal flag sets the orientation: HORIZONTAL puts label and value side by side,
        // VERTICAL stacks them.
        this.setOrientation(horizontal ? HORIZONTAL : VERTICAL);
        int vPadding = KeyboardUtil.dpToPx(context, 8);
        // Adds only vertical padding. When shown through showListDialog, the side insets come from
        // the 24dp padding that styleListView gives the ListView.
        this.setPadding(0, vPadding, 0, vPadding);
        this.setGravity(Gravity.CENTER_VERTICAL);
        {
            TextView keyView = new TextView(context);
            keyView.setTextSize(16);
            keyView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            // Added ':' to key string for horizontal rows.
            CharSequence labelText = horizontal ? record.label + ": " : record.label;
            // In horizontal mode, concatenation turns the label into a plain String, so any spans
            // in it are lost. For example, "Model" becomes "Model: ".
            keyView.setText(labelText);

            this.addView(keyView);
        }
        {
            CharSequence value = record.value;
            TextView valueView = new TextView(context);
            valueView.setTextSize(16);
            valueView.setText(value);
            valueView.setTextColor(Color.BLACK);

            // Make URL spans in a styled value clickable.
            if (value instanceof Spanned) {
                Spanned valueSpanned = (Spanned) value;
                // Searches the whole value for URLSpans only. Other span types do not turn on link
                // handling.
                URLSpan[] spans = valueSpanned.getSpans(0, value.length(), URLSpan.class);
                // A plain String, or a Spanned without URLSpans, keeps the default movement
                // method.
                if (spans != null && spans.length > 0) {
                    MovementMethod mm = LinkMovementMethod.getInstance();
                    valueView.setMovementMethod(mm);
                }
            }
            this.addView(valueView);
        }
    }
}
