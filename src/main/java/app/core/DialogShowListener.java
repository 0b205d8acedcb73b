/*
 * On show, disables the dialog's neutral button. The dialog must be an AlertDialog, or the cast
 * throws ClassCastException.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogShowListener implements DialogInterface.OnShowListener {
    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false); // start as disabled
    }
}
