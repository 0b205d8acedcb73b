/*
 * On click, builds the submit URL from the query fixed at construction and the current search
 * settings, then passes it to AppUtil.openUrl.
 */
package app.ui.listeners;

import app.core.AppUtil;
import app.request.SearchRequests;
import app.settings.SearchSettings;

import android.net.Uri;
import android.view.View;

import com.zalsatra.etools.ui.SearchActivity;

public class OpenUrlListener implements View.OnClickListener
{
    private final SearchActivity activity;
    private final String query;

    public OpenUrlListener(SearchActivity activity, String query)
    {
        this.activity = activity;
        this.query = query;
    }

    @Override
    public void onClick(View view)
    {
        // Settings are read on each click, so preference changes made after this listener was
        // created still apply.
        SearchSettings searchSettings = SearchSettings.fromContext(activity);
        String url = SearchRequests.buildSubmitUrl(query, searchSettings);
        Uri uri = Uri.parse(url);
        AppUtil.openUrl(activity, uri);
    }
}
