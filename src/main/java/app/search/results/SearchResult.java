/*
 * Holds everything parsed from one search response: timing, query, page size, sources and rows.
 * The parser fills it, and the adapter and listeners read it. Rows get consecutive indexes as they
 * are added.
 */
package app.search.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class SearchResult implements Serializable {
	private static final long serialVersionUID = -8016869683368498027L;

	public long elapsedMs;
	public String query;
	public int pageSize;
	/**
	 * Stays null unless the announced totals differed from the kept rows and sources.
	 */
	public ExpectedCounts counts;
	/**
	 * Keyed by arrival order, starting at 0.
	 */
	public final Map<Integer, SourceInfo> sources = new HashMap<>(16, 0.5f);
	public final ArrayList<SearchRow> rows;

	public SearchResult(int rowCapacity) {
		super();
		rows = new ArrayList<>(rowCapacity);
	}

	public boolean hasQuery() {
		return query != null && query.length() > 0;
	}

	public int getSourceCount() {
		return sources.size();
	}

	public int getRowCount() {
		return rows.size();
	}

	public void addRow(String title, String snippet, String uri, int rank,
			String highlightIdsString) {
		// Indexes start at 1: the first row added gets 1, the second gets 2.
		rows.add(new SearchRow(title, snippet, uri, rank, highlightIdsString,
				rows.size() + 1));
	}

	public void addHighlightedRow(String title, String snippet, String uri,
			int rank, String highlightIdsString, Pattern highlightPattern) {
		rows.add(new SearchRow(title, snippet, uri, rank, highlightIdsString,
				rows.size() + 1, highlightPattern));
	}
}
