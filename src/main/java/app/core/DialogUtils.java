/*
 * Builds and shows AlertDialogs and toasts. showListDialog places an InfoDialogBuilder's rows into
 * a padded ListView through KeyValueAdapter. showRetryDialog wires RetryListener to the neutral
 * button. Every close button uses a null listener, so pressing it only dismisses the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatra.etools.R;
import com.zalsatra.etools.ui.SearchActivity;

/** A collection of ui related utils. */
public class DialogUtils {
    /** Shows a dialog listing the label/value rows of an InfoDialogBuilder. */
    public static AlertDialog showListDialog(Context context, CharSequence title, InfoDialogBuilder dialogBuilder) {
        // A new ListView is made on each call, so no state is carried between dialogs.
        ListView view = new ListView(context);
        BaseAdapter subAdapter = new KeyValueAdapter(context, dialogBuilder);
        styleListView(context, view, false);
        view.setAdapter(subAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(view);
        // A null listener makes the button only dismiss the dialog.
        builder.setPositiveButton(R.string.button_close, null);
        // Returns the shown dialog so callers can dismiss it or reach its buttons.
        return builder.show();
    }

    /** Shows an alert dialog with a message. */
    public static void showMessage(Context context, CharSequence title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        builder.setPositiveButton(R.string.button_close, null);
        builder.show();
    }

    public static void showMessageWithLinks(Context context, CharSequence title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        builder.setPositiveButton(R.string.button_close, null);
        AlertDialog dialog = builder.show();
        // Must run after show(), because the message view does not exist until the dialog has been
        // created.
        linkifyMessage(dialog);
    }

    public static void linkifyMessage(AlertDialog dialog) {
        // android.R.id.message is the AlertDialog's message view. A dialog without a message has
        // none, and the lines below would then throw NullPointerException.
        TextView view = dialog.findViewById(android.R.id.message);
        int color = view.getContext().getResources().getColor(R.color.etools_blue_dark);
        view.setLinkTextColor(color);
        MovementMethod mm = LinkMovementMethod.getInstance();
        // Makes URL spans already in the message clickable. Nothing here creates links from plain
        // text.
        view.setMovementMethod(mm);
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes dividers and pads 24dp left and right and 12dp top and bottom. Returns the same view
     * so calls can be chained.
     */
    public static ListView styleListView(Context context, ListView view, final boolean multiColumns) {
        view.setDividerHeight(0);
        int vPadding = KeyboardUtil.dpToPx(context, 12);
        int hPadding = KeyboardUtil.dpToPx(context, 24);
        view.setPadding(hPadding, vPadding, hPadding, vPadding);
        return view;
    }

    /** Shows a dialog box to retry a previously failed query. */
    public static void showRetryDialog(SearchActivity activity, CharSequence title, CharSequence message, String query) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        // The neutral Retry button runs the stored query again through RetryListener, without
        // editing the input field.
        builder.setNeutralButton(R.string.button_retry, new RetryListener(activity, query));
        builder.setPositiveButton(R.string.button_close, null);
        builder.show();
    }
}
