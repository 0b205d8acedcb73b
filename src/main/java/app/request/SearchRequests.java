package app.request;

import app.core.AppUtil;
import app.search.results.ResultParser;
import app.search.results.SearchResult;
import app.search.results.SearchStatus;
import app.search.results.StatusParser;
import app.settings.SearchSettings;

import android.app.Activity;
import android.net.Uri;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.xml.sax.SAXException;

/**
 * Search protocol client implementation.
 */
public final class SearchRequests {

    /**
     *  Verifies that the hostname from the certificate is equal to 'hostname'
     */
    public static final HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

    static {
        // Also use the verifier for HTTPS-connections that get created elsewhere
        HttpsURLConnection.setDefaultHostnameVerifier(SearchRequests.hostnameVerifier);
    }

    /**
     * Builds an HTTPS URL for  a new <b>search</b> request.
     *
     * @param query Search query
     * @param settings Search settings.
     *
     * @return The URL
     * @throws MalformedURLException if the {@code URL.class} constructor fails.
     */
    public static URL buildSearchUrl(final String query, final SearchSettings settings) throws MalformedURLException {
        final StringBuilder sb = new StringBuilder(196)
                .append("https://www.search-service.example/")
                .append("partnerSearch.do?partner=PARTNER_ID&digest=").append(SearchDigest.computeDigest(query))
                .append("&query=").append(Uri.encode(query))
                .append("&timeout=").append(settings.timeout)
                ;
        // The digest is computed from the raw query, while the URL carries the encoded query. Any
        // change here must keep matching the server's check.
        return new URL(appendSearchParams(sb, settings));
    }

    /**
     * Appends the optional URL parameters of the search settings to a string builder.
     * Useful for both "search" and "searchSubmit" request URLs.
     */
    public static String appendSearchParams(final StringBuilder builder, final SearchSettings settings) {
        builder.append("&language=").append(settings.language)
               .append("&country=") .append(settings.country)
               .append("&userLanguage=") .append(SearchSettings.getUiLanguage())
               .append("&dataSourceResults=").append(settings.dataSourceResults)
        ;
        if (settings.safeSearch) {
            builder.append("&safeSearch=true");
        }
        // customerId is sent only when it is non-empty and valid.
        final boolean moreParams = !AppUtil.isBlank(settings.customerId) && AppUtil.isMd5(settings.customerId);
        if (moreParams) {
            builder.append("&customerId=") .append(settings.customerId);
        }
        return builder.toString();
    }

    /**
     * Performs a request to the main search service.
     * The response gets parsed and represented by a {@link SearchResult} instance.
     * {@code null} gets returned when the task was cancelled.
     *
     * @param query Search text.
     * @param settings URL query parameters for the search.
     * @param highlight Indicates whether search results should contain highlighting spans.
     * @param task Search task. Info about the search progress. {@code #isCancelled()} is polled to
     *             abort the network-work when the request is cancelled by the user.
     * @param activity Android application activity for localizing message strings.
     * @param session Request info that records the TLS auth types and the result.
     *
     * @return Result of the search.
     * @throws NoSuchAlgorithmException if no Provider supports an TLS impl for the request.
     * @throws KeyManagementException if the TLS context can't be initialized.
     * @throws HttpStatusException if the server returned another response-code than 200.
     * @throws IOException on network IO errors.
     * @throws SAXException on failure to parse the XML response.
     */
    public static SearchResult search(final String query,
                                      final SearchSettings settings,
                                      final boolean highlight,
                                      final SearchTask task,
                                      final Activity activity,
                                      final RequestInfo session)
                  throws HttpStatusException, IOException, KeyManagementException, NoSuchAlgorithmException, SAXException, CertificateException
    {
        final long searchTime = System.currentTimeMillis();
        final URL url;
        final HttpsURLConnection connection;
        BufferedReader reader;
        final SearchResult result;
        long fetchTime = 0;
        url = buildSearchUrl(query, settings);
        reader = null;
        // The read and connect timeouts are one second longer than the timeout the server is asked
        // to honor.
        connection = openConnection(url, settings.timeout + 1000, activity, session);
        try {
            // Cancellation is checked before the connect, after the reader opens and after
            // parsing, so a cancelled task returns null without a result.
            if (task.isCancelled()) return null;
            connection.connect();
            final int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 throws, and because redirects are not followed a 3xx
                // also lands here.
                throw new HttpStatusException(connection.getURL().toString(), statusCode);
            }
            fetchTime = System.currentTimeMillis();

            task.publishSearchProgress();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), AppUtil.utf8));
            if (task.isCancelled()) return null;

            final ResultParser parser = new ResultParser(query, settings, highlight);
            Xml.parse(reader, parser);
            if (task.isCancelled()) return null;

            result = parser.result;
            // Assumes the session is non-null; it is used without a check here.
            session.recordResult(searchTime, fetchTime, result, connection);
        } finally {
            // connection is always non-null by this point, because openConnection either returns
            // it or throws.
            if (connection != null) connection.disconnect();
            if (reader != null)     reader.close();
        }
        return result;
    }

    /**
     * Fetches the message content from the status service.
     *
     * @param query URL of a web-resource to fetch a status for.
     * @param task Status task. Can be used to check if the read/parsing process has been cancelled.
     * @return The status of a web-resource or null if the task was cancelled.
     * @throws NoSuchAlgorithmException if no Provider supports an TLS impl for the request.
     * @throws KeyManagementException if the TLS context can't be initialized.
     * @throws IOException on network IO errors or if the response content is empty.
     * @throws SAXException on failure to parse the XML response.
     */
    public static SearchStatus fetchStatus(final String query, final SearchTask2 task, final Activity activity)
                  throws IOException, KeyManagementException, NoSuchAlgorithmException, SAXException, CertificateException
    {
        final URL url;
        final HttpsURLConnection connection;
        BufferedReader reader;
        url = buildStatusUrl(query);
        reader = null;
        // Passes no session, so auth types from status requests are never recorded.
        connection = openConnection(url, 5000, activity, null);
        try {
            if (task.isCancelled()) return null;
            connection.connect();
            task.publishConnecting();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), AppUtil.utf8), 1024);
            if (task.isCancelled()) return null;
            final StringBuilder xml = new StringBuilder(0x400);
            String line;
            while ((line = reader.readLine()) != null) {
                xml.append(line);
            }
            // An empty body is treated as an I/O error, not handed to the parser.
            if (xml.length() == 0) {
                throw new IOException("No content");
            }
            final StatusParser statusParser = new StatusParser();
            Xml.parse(xml.toString(), statusParser);
            return statusParser.status;
        } finally {
            if (connection != null) connection.disconnect();
            if (reader != null)     reader.close();
        }
    }

    /**
     * Builds an HTTPS URL for  a new <b>status</b> request.
     *
     * @param query Search query
     * @return The URL
     * @throws MalformedURLException if the {@code URL.class} constructor fails.
     */
    public static URL buildStatusUrl(final String query) throws MalformedURLException {
        final StringBuilder sb = new StringBuilder(0x40)
                .append("https://www.search-service.example/").append("resourceStatus.do?digest=")
                .append(SearchDigest.computeDigest(query))
                .append("&userLanguage=").append(SearchSettings.getUiLanguage())
                .append("&url=").append(Uri.encode(query));
        return new URL(sb.toString());
    }

    /**
     * Builds an HTTPS URL for a new <b>searchSubmit</b> request.
     *
     * @param query Search query
     * @return The URL
     */
    public static String buildSubmitUrl(final String query, final SearchSettings settings) {
        final StringBuilder sb = new StringBuilder(128)
                .append("https://www.search-service.example/")
                .append("searchSubmit.do?query=")
                .append(Uri.encode(query));
        return appendSearchParams(sb, settings);
    }

    /**
     * Opens and configures an URL connection.
     *
     * @param url URL to open a connection to.
     * @param timeout For timeouts of the connection-request and read on connection.
     * @param activity Handle to UI for localizing the two error-messages from the custom trust manager.
     * @param session Request info that records the TLS auth types. Can be null.
     *
     * @return The URL-connection.
     */
    public static HttpsURLConnection openConnection(final URL url,
                                                    final int timeout,
                                                    final Activity activity,
                                                    final RequestInfo session)
                  throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // TLS context that additionally checks the issuer of the server certificate
        final SSLContext sslContext;
        sslContext = SSLContext.getInstance("TLS");
        // The pinning trust manager replaces the default trust check for these connections only.
        // It still runs the default checks internally.
        sslContext.init(null, new TrustManager[]{ new PinningTrustManager(activity, session) }, null);

        // Our custom socket-factory for creating cipher-suite-filtering sockets
        final CipherSuiteSocketFactory socketFactory;
        socketFactory = new CipherSuiteSocketFactory(sslContext.getSocketFactory());

        // Build the connection
        final HttpsURLConnection connection;
        connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(socketFactory);
        connection.setHostnameVerifier(SearchRequests.hostnameVerifier);
        connection.setUseCaches(false);
        // Redirects are disabled so each request stays on the pinned host the URL names.
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }
}
