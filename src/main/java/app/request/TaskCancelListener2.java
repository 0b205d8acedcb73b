package app.request;

import android.content.DialogInterface;

/**
 * Cancels the running task if the progress dialog is cancelled by the user,
 * which prevents an update of the UI.
 */
public class TaskCancelListener2 implements DialogInterface.OnCancelListener
{
   private final SearchTask2 task;

   /**
    * The task is cancelled with interruption allowed, so a blocked network read in the background
    * can be stopped.
    */
   public TaskCancelListener2(SearchTask2 task)
   {
      this.task = task;
   }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      task.cancel(true);
    }
}
