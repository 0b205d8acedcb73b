/*
 * Immutable holder that pairs a resolved error title with the exception behind it and the activity
 * used for later string lookups; create resolves the title from a resource id.
 */
package app.request;

import android.app.Activity;

public final class TaskError
{
   public final String message;
   public final Throwable cause;
   public final Activity activity;

   public TaskError(String message, Throwable cause, Activity activity)
   {
      this.message = message;
      this.cause = cause;
      this.activity = activity;
   }

   public static TaskError create(int messageId, Throwable cause, Activity activity)
   {
       return new TaskError(activity.getString(messageId), cause, activity);
   }
}
