/*
 * Bundles a localized error title, its causing throwable and a link URL for the error dialog, with
 * fromResource resolving the title from a string resource through the given activity.
 */
package app.request;

import android.app.Activity;

/**
 * Error message string and cause, created from a caught Exception.
 */
public final class SearchError {
    public final Activity activity;
    public final String message;
    public final Throwable cause;
    public final String url;

    public SearchError(final Activity activity, final String message, final Throwable cause) {
        this.activity = activity;
        this.message = message;
        this.cause = cause;
        // Without an explicit URL, the link points at the search service root; SearchTask passes a
        // submit URL instead for HTTP status failures.
        this.url = "https://www.search-service.example/";
    }

    public SearchError(final Activity activity, final String message, final Throwable cause, final String url) {
        this.activity = activity;
        this.message = message;
        this.cause = cause;
        this.url = url;
    }

    public static SearchError fromResource(final Activity activity, final int resId, final Throwable cause) {
        return new SearchError(activity, activity.getString(resId), cause);
    }
}
