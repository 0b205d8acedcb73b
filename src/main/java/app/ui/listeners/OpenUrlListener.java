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
    private final String url;

    public OpenUrlListener(SearchActivity activity, String url)
    {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View view)
    {
        // Settings are read at click time so the URL reflects the current preferences.
        SearchSettings searchSettings = SearchSettings.fromContext(activity);
        String url2 = SearchRequests.buildSubmitUrl(url, searchSettings);
        Uri uri = Uri.parse(url2);
        AppUtil.openUrl(activity, uri);
    }
}
