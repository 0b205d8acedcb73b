/*
 * Dialog click handler that deletes the stored "lastCrash" preference and confirms with a short
 * toast, whichever button was pressed.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;

import com.zalsatra.etools.R;

public class ClearCrashListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ClearCrashListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The preference is written with apply(), which is asynchronous, so the toast can appear
        // before the removal is saved.
        KeyboardUtil.clearLastCrash(context);

        String message = context.getString(R.string.dialog_lastcrash_clear_toast);
        DialogUtils.showShortToast(context, message);
    }
}
