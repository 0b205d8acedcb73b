/*
 * Makes a link that, when clicked, dismisses the owning task's dialog if one is shown and starts a
 * new SearchTask2 for statusUrl.
 */
package com.zalsatra.etools.request;

import app.request.SearchTask2;

import android.text.style.URLSpan;
import android.view.View;

public class LocationLinkSpan extends URLSpan {
  public final String      statusUrl;
  public final SearchTask2 task;

  @Override
  public void onClick(final View v) {
    if (task.dialog != null) {
      task.dialog.dismiss();
    }
    // Requests statusUrl rather than the URL the span was built with.
    new SearchTask2(task.activity).execute(statusUrl);
  }

  public LocationLinkSpan(final SearchTask2 task, final String url,
                          final String statusUrl) {
    super(url);
    this.task = task;
    this.statusUrl = statusUrl;
  }
}
