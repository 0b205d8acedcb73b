/*
 * Turns a click on the crash dialog into a mail: the constructor keeps the context and the report
 * text, and onClick builds an ACTION_SEND intent with the last-crash title as subject and the
 * report as body, then opens it through the system chooser.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsatra.etools.R;

public class SendCrashListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String report;

    public SendCrashListener(Context context, String report) {
        this.context = context;
        this.report = report;
    }

    /**
     * The which argument is ignored, so any button this listener is attached to sends the report.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Hands the report to an e-mail app of the user's choice.
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dialog_lastcrash_title));
        intent.putExtra(Intent.EXTRA_TEXT, report);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
