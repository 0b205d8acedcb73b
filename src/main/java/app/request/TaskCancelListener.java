package app.request;

import android.content.DialogInterface;

/**
 * Simple cancel listener that cancels the search-task when the dialog gets cancelled.
 */
public class TaskCancelListener implements DialogInterface.OnCancelListener {

    public final SearchTask task;

    public TaskCancelListener(final SearchTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // true interrupts the background thread; the network code also polls isCancelled.
        this.task.cancel(true);
    }
}
