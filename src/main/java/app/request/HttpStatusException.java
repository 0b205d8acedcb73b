package app.request;

/**
 * Exception that holds a non-200-OK HTTP-request status code.
 * {@link #statusCode} gives access to the code.
 */
public final class HttpStatusException extends Throwable {
    public final int statusCode;

    /**
     * The url argument is not stored; only the status code is kept.
     */
    public HttpStatusException(final String url, final int statusCode) {
        this.statusCode = statusCode;
    }
}
