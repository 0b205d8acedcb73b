/*
 * Hides the keyboard through KeyboardUtil only when a touch-driven scroll begins; onScroll is left
 * empty.
 */
package app.ui.listeners;

import app.core.KeyboardUtil;

import android.widget.AbsListView;

import com.zalsatra.etools.ui.SearchActivity;

/**
 * Automatically hides the soft keyboard if the user starts scrolling.
 */
public class ScrollListener implements AbsListView.OnScrollListener
{
    private final SearchActivity activity;

    public ScrollListener(SearchActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Fling and idle states are ignored, so the hide is requested once at the start of each
        // drag.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
        {
            KeyboardUtil.hideKeyboard(activity, view);
        }
    }
}
