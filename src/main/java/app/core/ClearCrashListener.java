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
        KeyboardUtil.clearLastCrash(context);

        Context context1 = context;
        String message = context1.getString(R.string.dialog_lastcrash_clear_toast);
        DialogUtils.showShortToast(context1, message);
    }
}
