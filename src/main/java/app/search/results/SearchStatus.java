/*
 * Holds the outcome of one status check of a URL in one of two forms. The full constructor fills
 * every response attribute and sets errorMessage to null and timedOut to false. The failure
 * constructor keeps only the URL, timeout flag, error text and duration, sets statusCode and
 * statusClass to -1 and leaves every other field null. Callers tell the forms apart by these
 * markers.
 */
package app.search.results;

/**
 * Status of a web resource as the status service reports it, or the error that kept the service
 * from reaching it; the constructors take the attributes in the order the service sends them.
 */
public final class SearchStatus {
	public final String url;
	public final int statusCode;
	public final String statusMessage;
	public final int statusClass;
	public final String location;
	public final String ipAddress;
	public final String asInfo;
	public final String cookie;
	public final String contentType;
	public final String contentLength;
	public final String lastModified;
	/**
	 * Set by both constructors, so a failed check still reports how long it took.
	 */
	public final String duration;
	public final String serverSoftware;
	public final String countryCode;
	public final String countryName;
	/**
	 * Null for a completed check; set only by the failure constructor.
	 */
	public final String errorMessage;
	public final boolean timedOut;

	public SearchStatus(String url, int statusCode, String statusMessage,
			int statusClass, String location, String ipAddress, String asInfo,
			String cookie, String contentType, String contentLength,
			String lastModified, String duration, String serverSoftware,
			String countryCode, String countryName) {
		super();
		this.url = url;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.statusClass = statusClass;
		this.location = location;
		this.ipAddress = ipAddress;
		this.asInfo = asInfo;
		this.cookie = cookie;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.lastModified = lastModified;
		this.duration = duration;
		this.serverSoftware = serverSoftware;
		this.countryCode = countryCode;
		this.countryName = countryName;
		this.errorMessage = null;
		this.timedOut = false;
	}

	public SearchStatus(String url, boolean timedOut, String errorMessage,
			String duration) {
		super();
		this.url = url;
		this.timedOut = timedOut;
		this.errorMessage = errorMessage;
		this.duration = duration;
		// -1 stands where no HTTP status was received, since real status codes are never negative.
		this.statusCode = -1;
		this.statusMessage = null;
		this.statusClass = -1;
		this.location = null;
		this.ipAddress = null;
		this.asInfo = null;
		this.cookie = null;
		this.contentType = null;
		this.contentLength = null;
		this.lastModified = null;
		this.serverSoftware = null;
		this.countryCode = null;
		this.countryName = null;
	}
}
