/*
 * On click, reads the query field found by KeyboardUtil, trims the text and hands it, with the
 * field, to SearchActivity.startSearch.
 */
package app.ui.listeners;

import app.core.KeyboardUtil;

import android.view.View;
import android.widget.TextView;

import com.zalsatra.etools.ui.SearchActivity;

public class SearchButtonListener implements View.OnClickListener
{
   private final SearchActivity activity;

    public SearchButtonListener(SearchActivity activity)
    {
        this.activity = activity;
    }

   @Override
   public void onClick(View view)
   {
      final TextView input = KeyboardUtil.getQueryInput(activity);

      // Surrounding whitespace is removed before searching, e.g. "  foo " becomes "foo".
      final String currentQuery = input.getText().toString().trim();
      activity.startSearch(currentQuery, input);
   }
}
