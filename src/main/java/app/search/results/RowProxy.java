package app.search.results;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class RowProxy implements Serializable {
	private static final long serialVersionUID = -6587804921845957867L;

	public final String title;
	public final String snippet;
	public final String url;
	public final int rank;
	public final String highlightIds;
	public final int index;
	public final String highlightPatternSource;

	public RowProxy(SearchRow row) {
		super();

		// getTitle removes the file-type label, so the rebuilding constructor does not add it
		// twice.
		this.title = row.getTitle();
		this.snippet = row.snippet.toString();
		this.url = row.uri.toString();
		this.rank = row.rank;
		this.highlightIds = row.getHighlightIdsString();
		this.index = row.index;

		final Pattern hp = row.highlightPattern;
		// Only the regex source is kept. The flags are supplied again on reading.
		this.highlightPatternSource = hp == null ? null : hp.pattern();
	}

	private Object readResolve() {
		// The flags here repeat those in ResultParser.buildHighlightPattern, so a restored row
		// highlights the same way as a freshly parsed one.
		return highlightPatternSource == null ? new SearchRow(title, snippet, url, rank, highlightIds, index) : new SearchRow(title, snippet, url, rank, highlightIds, index, Pattern.compile(highlightPatternSource, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE));
	}
}
