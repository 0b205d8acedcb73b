/*
 * Starts a search from a suggestion view: the query comes from the view's tag, is written into the
 * input field through KeyboardUtil, and is then passed to SearchActivity.startSearch.
 */
package app.ui.listeners;

import app.core.KeyboardUtil;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.zalsatra.etools.ui.SearchActivity;

public class SuggestionClickListener implements View.OnClickListener
{
    private final SearchActivity activity;
    private final AutoCompleteTextView input;

    public SuggestionClickListener(SearchActivity activity, AutoCompleteTextView input)
    {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View view)
    {
        // Text of the selected suggestion
        final String query = (String) view.getTag();

        KeyboardUtil.setQueryText(input, query);
        activity.startSearch(query, input);
    }
}
