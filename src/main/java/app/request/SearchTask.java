package app.request;

import app.core.DialogUtils;
import app.search.results.ExpectedCounts;
import app.search.results.SearchResult;
import app.settings.SearchSettings;
import app.settings.ToggleSettings;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;

import com.zalsatra.etools.R;
import com.zalsatra.etools.ui.SearchActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.xml.sax.SAXException;

/**
 * Async task that handles the entire search communication logic.
 */
public final class SearchTask extends AsyncTask<String/* query */, Integer/* progress */, SearchResult> {

    /** ID sent to {@link #onProgressUpdate} for updating the progress dialog message. */
    public static final Integer PROGRESS_SEARCH = 1;

    /**
     * Activity to go back to.
     */
    public final SearchActivity activity;

    /** Request info, also for capturing the TLS auth types. */
    public  final RequestInfo session;

    /** Shown during the search. */
    public final ProgressDialog progressDialog;

    /**
     * Info about a network problem that will be shown to the user after a search request has been
     * aborted. This value gets set in {@link #doInBackground(String...)} on failure.
     */
    public SearchError error;

    /**
     * Creates a new search task.
     *
     * @param activity Search activity to go back to.
     */
    public SearchTask(final SearchActivity activity) {
        super();
        this.activity = activity;
        this.session = new RequestInfo();
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(this.activity.getString(R.string.dialog_progress_connect));
        this.progressDialog.setOnCancelListener(new TaskCancelListener(this));
    }

    /** Publishes the progress of the running search to the progress-dialog. */
    public void publishSearchProgress() {
        publishProgress(PROGRESS_SEARCH);
    }

    /** Shows the progress-dialog before the task is really launched. */
    @Override
    public void onPreExecute() {
        this.progressDialog.show();
    }

    /**
     * Executes the request and parses the response.
     *
     * @param params One or more strings with the query as first string.
     * @return Search result or {@code null} on error or {@code CANCELLED}.
     */
    @Override
    public SearchResult doInBackground(final String... params) {
        // Only the first parameter is used, and an empty params array throws.
        final String query = params[0];
        final SearchSettings settings = SearchSettings.fromContext(this.activity);
        try {
            this.session.initRequest(query, settings, this.activity);
            final ToggleSettings toggles = ToggleSettings.fromContext(this.activity);
            // Passes this task so that SearchRequests can poll for cancel and publish progress.
            return SearchRequests.search(query, settings, toggles.markKeyword, SearchTask.this, this.activity, this.session);
        }
        catch (final NoSuchAlgorithmException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_tlsnotsupported, e);
            return null;
        }
        catch (final CertificateException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_certificate, e);
            return null;
        }
        catch (final KeyManagementException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_keymanagement, e);
            return null;
        }
        catch (final SSLException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_ssl, e);
            return null;
        }
        catch (final MalformedURLException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_malformedurl, e);
            return null;
        }
        catch (final HttpStatusException e) {
            final int msgId = e.statusCode == HttpURLConnection.HTTP_FORBIDDEN ?
                    R.string.error_status_denied : R.string.error_status_other;
            // On an HTTP status error the dialog links to the submit URL for the same query and
            // settings.
            final String url = SearchRequests.buildSubmitUrl(query, settings);
            this.error = new SearchError(this.activity, this.activity.getString(msgId), e, url);
            return null;
        }
        catch (final IOException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_io, e);
            return null;
        }
        catch (final SAXException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_xmlparsing, e);
            return null;
        }
        catch (final RuntimeException e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_runtime, e);
            return null;
        }
        catch (final Exception e) {
            this.error = SearchError.fromResource(this.activity, R.string.error_genericrequest, e);
            return null;
        }
    }

    /**
     * Updates the progress-dialog's messages/animation.
     *
     * @param pid Just one progress-id with the search count.
     */
    @Override
    public void onProgressUpdate(final Integer[] pid) {
        if (SearchTask.PROGRESS_SEARCH.equals(pid[0])) {
            this.progressDialog.setMessage(this.activity.getString(R.string.dialog_progress_search));
        }
    }

    /**
     * Sends the search result view to the activity or shows an Alert-Dialog with
     * error-details (on aborted or malformed response).
     *
     * @param result Search result. Null on error or cancel.
     */
    @Override
    public void onPostExecute(final SearchResult result) {

        // The query goes into history whatever the outcome, including errors and cancels.
        activity.queryHistory.add(session.query, true);

        // Show an error dialog for any connection/security related failure.
        if (result == null) {
            progressDialog.dismiss();
            // A null result with no error means cancellation or a path that set nothing, and shows
            // only a toast. In that case error is null even if the task was cancelled.
            if (error == null) {
                DialogUtils.showShortToast(activity, activity.getString(R.string.error_unknow));
            } else if (isCancelled()) {
                // Cancel errors don't need to be shown to the user
            } else {
                final String errorTitle = error.message;
                final Throwable e = error.cause;
                // A 403 gets the denied text. Other HTTP codes get a text with the code.
                // IOExceptions other than SSLException get a network hint. Everything else uses
                // the exception's own localized message.
                final CharSequence errorMessage = e == null ? error.activity.getText(R.string.text_unknown) :
                        e instanceof HttpStatusException ?
                                Html.fromHtml(((HttpStatusException) e).statusCode == HttpURLConnection.HTTP_FORBIDDEN ?
                                        error.activity.getString(R.string.error_status_denied_message, error.url) :
                                        error.activity.getString(R.string.error_status_other_message, error.url, String.valueOf(((HttpStatusException) e).statusCode))) :
                        e instanceof IOException && !(e instanceof SSLException) ?
                                Html.fromHtml(error.activity.getString(R.string.error_io_message, "https://www.search-service.example/")) :
                                e.getLocalizedMessage();
                DialogUtils.showMessageWithLinks(activity, errorTitle, errorMessage);
                return;
            }
        }

        // Show the search result
        else {
            final ExpectedCounts expected = result.counts;
            // Non-null counts are treated as a sign of inconsistency, so the info dialog shows
            // even when both counts match and the text is empty.
            final boolean inconsistent = expected != null;
            if (inconsistent) {
                final StringBuilder inconsistence = new StringBuilder(128);
                if (result.getRowCount() != expected.rows) {
                    inconsistence.append(activity.getString(R.string.dialog_resultinconsitence_rows,
                            expected.rows, result.getRowCount()));
                }
                if (result.getSourceCount() != expected.sources) {
                    if (inconsistence.length() > 0) inconsistence.append("\n");
                    inconsistence.append(activity.getString(R.string.dialog_resultinconsitence_sources,
                            expected.sources, result.getSourceCount()));
                }
                DialogUtils.showMessage(activity, activity.getString(R.string.dialog_resultinconsitence_title), inconsistence.toString());
            }
            activity.showResults(result, session, true);
            progressDialog.dismiss();
        }
    }
}
