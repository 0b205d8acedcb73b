/*
 * Click handler for the Retry button. Each click creates a new SearchTask2 with the activity and
 * executes it with the stored query.
 */
package app.core;

import android.content.DialogInterface;

import app.request.SearchTask2;

import com.zalsatra.etools.ui.SearchActivity;

public class RetryListener implements DialogInterface.OnClickListener {
    public final SearchActivity activity;
    public final String query;

    public RetryListener(SearchActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SearchTask2 task = new SearchTask2(activity);
        // A new task is built on every click, so repeated retries never reuse a task object.
        task.execute(query);
    }
}
