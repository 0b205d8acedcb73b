/*
 * Runs one status lookup on a background thread while a progress dialog is shown, then reports the
 * outcome on the UI thread. onPreExecute shows the dialog. doInBackground hands this task to
 * SearchRequests.fetchStatus, so that code can call publishConnecting and switch the dialog text.
 * Any exception is turned into a TaskError held in the error field, and null is returned.
 * onPostExecute then picks one outcome: an error dialog, a toast, a retry dialog, or an info
 * dialog listing the response details. Cancelling the progress dialog cancels the task through
 * TaskCancelListener2.
 */
package app.request;

import app.core.DialogUtils;
import app.core.InfoDialogBuilder;
import app.core.SpanFormatter;
import app.search.results.SearchStatus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.zalsatra.etools.R;
import com.zalsatra.etools.request.LocationLinkSpan;
import com.zalsatra.etools.ui.SearchActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.xml.sax.SAXException;

public final class SearchTask2 extends AsyncTask<String, Integer, SearchStatus>
{
    /**
     * One boxed marker for the progress step. onProgressUpdate compares with equals, so any
     * Integer of value 1 matches.
     */
    private static final Integer progressStatusCode = Integer.valueOf(1);

    private final ProgressDialog progressDialog;

    public final SearchActivity activity;

    /**
     * Set only when doInBackground fails, and read by onPostExecute to build the error dialog.
     */
    private TaskError error;

    /**
     * Refers to the info dialog shown for a successful status. It is not assigned on the error,
     * retry or toast paths.
     */
    public AlertDialog dialog;

    public SearchTask2(SearchActivity activity)
    {
        this.activity = activity;

        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage(activity.getString(R.string.dialog_progress_connect));
        this.progressDialog.setOnCancelListener(new TaskCancelListener2(this));

    }

    /**
     * Called by the lookup code running in doInBackground. publishProgress delivers the marker to
     * onProgressUpdate on the UI thread.
     */
    public void publishConnecting()
    {
        publishProgress(progressStatusCode);
    }

    @Override
    public void onProgressUpdate(Integer... values)
    {
        // Only the marker value changes the message; any other progress value is ignored.
        if (progressStatusCode.equals(values[0]))
        {
            progressDialog.setMessage(activity.getString(R.string.dialog_progress_status));
        }
    }

    @Override
    public void onPreExecute()
    {
        progressDialog.show();
    }

    @Override
    public SearchStatus doInBackground(String... params)
    {
        int errorTitleId;
        Throwable cause;
        try
        {
            // Only the first argument is used. An empty array throws
            // ArrayIndexOutOfBoundsException inside the try, so it ends in the runtime-error
            // branch.
            return SearchRequests.fetchStatus(params[0], this, activity);
        }
        catch (NoSuchAlgorithmException e) // TLS not supported
        {
            errorTitleId = R.string.error_tlsnotsupported;
            cause = e;
        }
        catch (CertificateException e)
        {
            errorTitleId = R.string.error_certificate;
            cause = e;
        }
        catch (KeyManagementException e)
        {
            errorTitleId = R.string.error_keymanagement;
            cause = e;
        }
        catch (SSLException e)
        {
            // SSLException and MalformedURLException are subclasses of IOException, so they must
            // be caught before it to get their own titles. In the same way, RuntimeException must
            // come before Exception.
            errorTitleId = R.string.error_ssl;
            cause = e;
        }
        catch (MalformedURLException e)
        {
            errorTitleId = R.string.error_malformedurl;
            cause = e;
        }
        catch (IOException e)
        {
            errorTitleId = R.string.error_io;
            cause = e;
        }
        catch (SAXException e)
        {
            errorTitleId = R.string.error_xmlparsing;
            cause = e;
        }
        catch (RuntimeException e)
        {
            errorTitleId = R.string.error_runtime;
            cause = e;
        }
        catch (Exception e)
        {
            errorTitleId = R.string.error_genericrequest;
            cause = e;
        }

        // The title resource is resolved to a string now, and the cause is kept for the message
        // body.
        this.error = TaskError.create(errorTitleId, cause, activity);
        return null;
    }

    @Override
    public void onPostExecute(SearchStatus result)
    {
        if (result == null)
        {
            progressDialog.dismiss();
            if (error != null)
            {
                // With a null cause the text is "unknown". Any IOException, including the SSL and
                // malformed-URL cases, gets the HTML I/O help text with a link rather than its own
                // message. Every other cause shows its localized message.
                CharSequence message = error.cause == null ? error.activity.getString(R.string.text_unknown) : error.cause instanceof IOException
                    ? Html.fromHtml(error.activity.getString(R.string.error_io_message, "https://www.search-service.example/"))
                    : error.cause.getLocalizedMessage();
                DialogUtils.showMessageWithLinks(activity, error.message, message);
            }
            // neither a result nor an error
            else if (!isCancelled())
            {
                // A null result with no error and no cancellation is reported only as a short
                // toast.
                DialogUtils.showShortToast(activity, activity.getString(R.string.error_unknow));
            }
        }
        else
        {
            InfoDialogBuilder infoDialogBuilder = new InfoDialogBuilder(false, true);

            // A non-null errorMessage means the lookup produced an error text instead of a status,
            // so a retry dialog for the same URL is shown. A timeout shows the raw error text;
            // other errors format the URL and the error into one message.
            boolean returnCodeMissingMessage = result.errorMessage != null;
            if (returnCodeMissingMessage)
            {
                String title;
                String message;
                if (result.timedOut)
                {
                    title = activity.getString(R.string.dialog_status_timeouterror_title);
                    message = result.errorMessage;
                }
                else
                {
                    title = activity.getString(R.string.dialog_status_error_title);
                    message = activity.getString(R.string.dialog_status_error, result.url, result.errorMessage);
                }
                DialogUtils.showRetryDialog(activity, title, message, result.url);
            }
            else
            {
                // Colored status code
                int statusCodeColor;
                // statusClass 2 gets one color, 4 and 5 share a second, and every other value,
                // such as 1 or 3, is gray.
                switch (result.statusClass)
                {
                    case 2:
                        statusCodeColor = 0xFF009900;
                        break;
                    case 4:
                    case 5:
                        statusCodeColor = 0xFF990000;
                        break;
                    default:
                        statusCodeColor = Color.GRAY;
                }

                CharSequence coloredStatusCode = SpanFormatter.colorize(String.valueOf(result.statusCode), statusCodeColor, true);
                SpannableStringBuilder sb = new SpannableStringBuilder(coloredStatusCode);

                // Example: status 404 with message "Not Found" becomes "404 - Not Found". An empty
                // message leaves just the colored code.
                if (!result.statusMessage.isEmpty())
                {
                    sb.append(" - ").append(result.statusMessage);
                }

                String locationUrl = result.location;
                if (locationUrl != null && !locationUrl.isEmpty())
                {
                    sb.append(": ");

                    // Spaces become '+' before the span is built, so the shown text and the link
                    // target are the same string, e.g. "a b" becomes "a+b".
                    locationUrl = locationUrl.replace(' ', '+');
                    final LocationLinkSpan listener = new LocationLinkSpan(this, locationUrl, locationUrl);
                    SpannableString locationUrlSpan = new SpannableString(locationUrl);
                    // The span covers the whole URL text.
                    locationUrlSpan.setSpan(listener, 0, locationUrl.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    sb.append(locationUrlSpan);
                }

                // Rows of the info dialog
                infoDialogBuilder.add(activity.getString(R.string.dialog_status_code), sb);

               infoDialogBuilder.add(activity.getString(R.string.dialog_status_ip), result.ipAddress);
               infoDialogBuilder.add(activity.getString(R.string.dialog_status_asinfo), result.asInfo);

               infoDialogBuilder.add(activity.getString(R.string.dialog_status_cookie), result.cookie);
               infoDialogBuilder.add(activity.getString(R.string.dialog_status_contenttype), result.contentType);
               infoDialogBuilder.add(activity.getString(R.string.dialog_status_contentlength), result.contentLength);

               infoDialogBuilder.add(activity.getString(R.string.dialog_status_lastmodified), result.lastModified);
               infoDialogBuilder.add(activity.getString(R.string.dialog_status_duration), result.duration);
               infoDialogBuilder.add(activity.getString(R.string.dialog_status_serversoftware), result.serverSoftware);

               // Location of the server
               StringBuilder serverLocation = new StringBuilder(32);
               // An empty country code shows "unknown"; otherwise the row reads name and code,
               // e.g. "Germany (DE)".
               if (result.countryCode.isEmpty())
               {
                  serverLocation.append(activity.getString(R.string.text_unknown));
               }
               else
               {
                  serverLocation.append(result.countryName).append(" (").append(result.countryCode).append(')');
               }
               infoDialogBuilder.add(activity.getString(R.string.dialog_status_serverlocation), serverLocation.toString());

               // The dialog is kept in the field; its title is formatted with the requested URL.
               this.dialog = DialogUtils.showListDialog(activity, activity.getString(R.string.dialog_status_title,
                        result.url), infoDialogBuilder);
            }
            // On both result paths the progress dialog is dismissed only after the retry or info
            // dialog has been shown.
            progressDialog.dismiss();
        }
    }
}
