/*
 * Sets the activity's exitPending field back to false when run, and does nothing else.
 */
package app.ui.listeners;

import com.zalsatra.etools.ui.SearchActivity;

/**
 * Resets the pending-exit flag of the activity.
 */
public class ResetFlagRunnable implements Runnable
{
    private final SearchActivity activity;

    public ResetFlagRunnable(SearchActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.exitPending = false;
    }
}
