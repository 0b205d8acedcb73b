package app.ui.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zalsatra.etools.ui.SearchActivity;

public class EditorActionListener implements TextView.OnEditorActionListener
{
    private final SearchActivity activity;

    public EditorActionListener(SearchActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Starts the search on the keyboard's search action or an unspecified action
        switch (actionId)
        {
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                // A hardware enter key comes on key down and again on key up; only key down searches.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                {
                    return true;
                }
            case EditorInfo.IME_ACTION_SEARCH:
                // IME_ACTION_UNSPECIFIED also covers the enter key on hardware keyboards.
                activity.startSearch(view.getText(), view);
                return true;

            default:
                return false;
        }
    }
}
