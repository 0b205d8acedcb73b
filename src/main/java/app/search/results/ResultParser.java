/*
 * Streams a search response as SAX events into a SearchResult. A "rows" element sets the announced
 * totals, timing, page size and query. Each "ds" element adds a source, and each "row" element
 * with an http or https address adds a row, highlighted when a keyword pattern was built. At
 * endDocument the announced totals are compared with what was kept, and the result's row list is
 * trimmed to its size.
 */
package app.search.results;

import app.core.SpanFormatter;
import app.settings.SearchSettings;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public final class ResultParser implements ContentHandler {
	public static final Pattern WHITESPACE = Pattern.compile("\\s+");

	public final Pattern highlight;
	public final SearchResult result;

	/**
	 * Starts as the announced total. It is lowered for every dropped row, so it relies on "rows"
	 * being started before its "row" elements, because starting "rows" overwrites it.
	 */
	public int expectedRows;
	public int expectedSources;

	public ResultParser(String keywords, SearchSettings searchSettings,
			boolean highlightEnabled) {
		super();
		// Row list pre-sized to ten times the configured per-source result count.
		this.result = new SearchResult(searchSettings.dataSourceResults * 10);
		// With highlighting off, no pattern is built and rows are added without bold matches.
		this.highlight = highlightEnabled ? buildHighlightPattern(keywords)
				: null;
	}

	/**
	 * Builds one case-insensitive alternation of word-bounded keyword terms. It skips the boolean
	 * words, quote, sign and bracket wrappers, and search operator prefixes. For example, "Foo"
	 * AND bar yields \bfoo\b|\bbar\b. It returns null for null keywords or when no term survives.
	 */
	public static Pattern buildHighlightPattern(String keywords) {
		if (keywords == null) {
			return null;
		}

		final String[] tokens = WHITESPACE.split(keywords);
		if (tokens == null) {
			throw new IllegalArgumentException("Parameter 'keywords' is null");
		}
		final StringBuilder builder = new StringBuilder(tokens.length * 8);

		for (final String token : tokens) {
			final String value = token.trim().toLowerCase(Locale.US);
			if (value.equals("and") || value.equals("or") || value.equals("not")) {
				continue;
			}

			final String clean;
			{
				String t = value;

				// Both loops stop at one character, so a token made only of these symbols is never
				// emptied.
				while (t.length() > 1
						&& (t.startsWith("\"") || t.startsWith("+")
								|| t.startsWith("-") || t.startsWith("("))) {
					t = t.substring(1);
				}

				while (t.length() > 1
						&& (t.endsWith("\"") || t.endsWith(")"))) {
					t = t.substring(0, t.length() - 1);
				}

				final int clen = t.length();
				// A lone non-alphanumeric character is dropped. An empty token, which leading
				// whitespace in the keywords produces, still passes here and is dropped later by
				// the length check.
				if (clen != 1 || Character.isLetterOrDigit(t.charAt(0))) {
					if (clen > 5) {
						// Terms under site:, host:, link: and info: lose the whole prefix. The
						// others lose their prefix only when something follows it, so a bare
						// "inurl:" stays as typed.
						if (!t.startsWith("site:") && !t.startsWith("host:")
								&& !t.startsWith("link:")
								&& !t.startsWith("info:")) {
							if (clen > 6 && t.startsWith("inurl:")) {
								t = t.substring(6);
							} else if (clen > 7 && t.startsWith("intext:")) {
								t = t.substring(7);
							} else if (clen > 8 && (t.startsWith("intitle:") || t.startsWith("related:"))) {
								t = t.substring(8);
							} else if (clen > 9 && t.startsWith("allinurl:")) {
								t = t.substring(9);
							} else if (clen > 11 && t.startsWith("allintitle:")) {
								t = t.substring(11);
							}
						} else { // strip the five-character operator prefix
							t = t.substring(5);
						}
					}

					clean = t;
				} else {
					clean = null;
				}
			}

			if (clean != null) {
				final StringBuilder clusterBuilder;
				final int clen = clean.length();

				// Catches the empty token, which has length zero.
				if (clen <= 1
						&& (clen != 1 || !Character.isLetterOrDigit(clean.charAt(0)))) {
					clusterBuilder = null;
				} else {
					clusterBuilder = new StringBuilder(clen * 4 + 6);
					clusterBuilder.append("\\b");

					for (int i = 0; i < clen; i++) {
						final char ch = clean.charAt(i);

						if (SpanFormatter.escapeChars.contains(ch)) {
							clusterBuilder.append('\\');
						}

						clusterBuilder.append(ch);

						// A punctuation character becomes optional, so a term written with a
						// hyphen or dot also matches text that lacks it.
						if (!Character.isLetterOrDigit(ch)) {
							clusterBuilder.append('?');
						}
					}

					clusterBuilder.append("\\b");
				}

				boolean keep;
				{
					keep = false;
					// A term made only of symbols would contribute nothing but boundaries and
					// optional marks, so it is left out. The "\b" at either end is not looked at.
					if (clusterBuilder != null && clusterBuilder.length() > 0) {
						for (int i = 2; i < clusterBuilder.length() - 2; i++) {
							if (Character.isLetterOrDigit(clusterBuilder.charAt(i))) {
								keep = true;
								break;
							}
						}
					}
				}

				if (keep) {
					builder.append(clusterBuilder);
					builder.append('|');
				}
			}
		}

		// Drops the trailing '|'. An empty builder gives -1, which yields null. These flags must
		// match the ones RowProxy uses when it recompiles the pattern.
		final int len = builder.length() - 1;
		return len > 0 ? Pattern.compile(builder.substring(0, len),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
						| Pattern.DOTALL | Pattern.UNICODE_CASE) : null;
	}

	@Override
	public void endDocument() {
		// Counts are attached only on a mismatch, so a null counts field means the result holds
		// exactly what was announced.
		if (expectedRows != result.getRowCount()
				|| expectedSources != result.getSourceCount()) {
			result.counts = new ExpectedCounts(expectedRows, expectedSources);
		}

		result.rows.trimToSize();
	}

	/**
	 * Gives -1 for text that is not a number, and also for a missing attribute, since
	 * Integer.parseInt throws NumberFormatException on null.
	 */
	public static int parseIntOrDefault(String value) {
		try {
			return Integer.parseInt(value);
		} catch (final NumberFormatException e) {
			return -1;
		}
	}

	public static String trimOrEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if ("row".equals(localName)) {
			// Attributes are read by position: title, snippet, address, rank, highlight ids. The
			// feed's attribute order is part of the contract.
			final String rawUrl = trimOrEmpty(attributes.getValue(2));
			boolean isHttp = false;

			try {
				// A malformed address or one without a scheme counts as non-http.
				final String scheme = new URI(rawUrl).getScheme();
				isHttp = "http".equals(scheme) || "https".equals(scheme);
			} catch (final Throwable e) {
				isHttp = false;
			}

			if (isHttp) {
				if (highlight == null) {
					result.addRow(trimOrEmpty(attributes.getValue(0)),
							trimOrEmpty(attributes.getValue(1)), rawUrl,
							parseIntOrDefault(attributes.getValue(3)),
							trimOrEmpty(attributes.getValue(4)));
				} else {
					result.addHighlightedRow(trimOrEmpty(attributes.getValue(0)),
							trimOrEmpty(attributes.getValue(1)), rawUrl,
							parseIntOrDefault(attributes.getValue(3)),
							trimOrEmpty(attributes.getValue(4)), highlight);
				}
			} else {
				// Keeps the comparison in endDocument consistent. If 10 rows are announced and 2
				// are ftp links, expectedRows becomes 8, which matches the 8 rows kept, so no
				// counts are attached.
				expectedRows--;
			}
		} else if ("ds".equals(localName)) {
			// Sources are keyed 0, 1, 2… in the order their elements arrive.
			result.sources.put(result.sources.size(), new SourceInfo(
					attributes.getValue(0), attributes.getValue(1)));
		} else if ("rows".equals(localName)) {
			expectedRows = parseIntOrDefault(attributes.getValue(0));
			expectedSources = parseIntOrDefault(attributes.getValue(1));

			long elapsedMs;
			try {
				elapsedMs = Long.parseLong(attributes.getValue(2));
			} catch (final NumberFormatException e) {
				elapsedMs = -1;
			}

			result.elapsedMs = elapsedMs;
			result.pageSize = parseIntOrDefault(attributes.getValue(3));
			result.query = trimOrEmpty(attributes.getValue(4));
		}
	}

	/* ignore the below */

	@Override
	public void startDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	}

	@Override
	public void processingInstruction(String target, String data) {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}
}
