package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogShowListener implements DialogInterface.OnShowListener {
    @Override
    public void onShow(DialogInterface dialog1) {
        AlertDialog dialog = ((AlertDialog) dialog1);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false); // start as disabled
    }
}
