/*
 * One display-ready search hit. The constructors turn raw strings into formatted text: bold
 * keyword matches, a file-type label before the title, and a shortened display address. They also
 * parse the comma-separated highlight ids. Every field is transient, and serialization goes
 * through writeReplace to RowProxy, which carries the raw values and rebuilds the row. getTitle
 * and getHighlightIdsString recover those raw values for the proxy.
 */
package app.search.results;

import app.core.AppUtil;
import app.core.SpanFormatter;

import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.InvalidObjectException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class SearchRow implements Serializable {
	private static final long serialVersionUID = 2188621431078772502L;

	/**
	 * A single splitter shared by all rows. parseHighlightIds resets it with setString on each
	 * call.
	 */
	public static final TextUtils.StringSplitter SPLITTER = new TextUtils.SimpleStringSplitter(',');
	/**
	 * Matches a bracketed label followed by a space, which getTitle removes to recover the bare
	 * title.
	 */
	public static final Pattern PREFIX_PATTERN = Pattern.compile("\\[.+\\] ");

	public transient final CharSequence title;
	public transient final CharSequence snippet;
	public transient final CharSequence displayUrl;
	public transient final Uri uri;
	public transient final int rank;
	public transient final int[] highlightIds;
	public transient final int index;
	public transient final Pattern highlightPattern;

	public SearchRow(String title, String snippet, String uri, int rank,
			String highlightIdsString, int index, Pattern highlightPattern) {
		super();
		this.title = SpanFormatter.prependFileTypeLabel(
				SpanFormatter.boldMatches(title, highlightPattern), uri);
		// An empty snippet is shown as "-".
		this.snippet = snippet.length() == 0 ? "-" : SpanFormatter
				.boldMatches(snippet, highlightPattern);
		this.displayUrl = SpanFormatter.boldMatches(toDisplayUrl(uri),
				highlightPattern);
		this.uri = Uri.parse(uri);
		this.rank = rank;
		this.highlightIds = SearchRow.parseHighlightIds(highlightIdsString);
		this.index = index;
		this.highlightPattern = highlightPattern;
	}

	public SearchRow(String title, String snippet, String uri, int rank,
			String highlightIdsString, int index) {
		super();
		this.title = SpanFormatter.prependFileTypeLabel(title, uri);
		this.snippet = snippet.length() == 0 ? "-" : snippet;
		this.displayUrl = toDisplayUrl(uri);
		this.uri = Uri.parse(uri);
		this.rank = rank;
		this.highlightIds = SearchRow.parseHighlightIds(highlightIdsString);
		this.index = index;
		this.highlightPattern = null;
	}

	public static String toDisplayUrl(String uri) {
		String url = AppUtil.decodeUrl(uri);

		if (url.startsWith("http://")) {
			url = url.substring(7);
		}

		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		return url;
	}

	/**
	 * Entries that are not numbers stay 0, so "3,x,5" gives [3, 0, 5].
	 */
	public static int[] parseHighlightIds(String string) {
		final ArrayList<String> temp = new ArrayList<>();
		final TextUtils.StringSplitter splitter = SPLITTER;
		splitter.setString(string);

		for (final String s : splitter) {
			temp.add(s);
		}

		final int count = temp.size();
		final int[] ids = new int[count];

		for (int i = 0; i < count; i++) {
			try {
				ids[i] = Integer.parseInt(temp.get(i));
			} catch (final NumberFormatException e) {
				// unparsable ids stay 0
			}
		}

		return ids;
	}

	/**
	 * Direct serialization is refused. writeReplace substitutes a RowProxy first.
	 */
	private void writeObject(ObjectOutputStream stream)
			throws InvalidObjectException {
		throw new InvalidObjectException("SerializationProxy required");
	}

	private Object writeReplace() {
		return new RowProxy(this);
	}

	public String getUrl() {
		return AppUtil.decodeUrl(uri.toString());
	}

	/**
	 * A foreground-coloured span within the first five characters is taken as the file-type label,
	 * and the first bracketed prefix is removed. Otherwise the text is returned unchanged.
	 */
	public String getTitle() {
		final CharSequence title = this.title;

		if (title instanceof SpannableString) {
			final SpannableString spannable = (SpannableString) title;
			final ForegroundColorSpan[] spans = spannable.getSpans(0, 5,
					ForegroundColorSpan.class);
			if (spans.length > 0) {
				return PREFIX_PATTERN.matcher(spannable.toString())
						.replaceFirst("");
			}
		}

		return this.title.toString();
	}

	/**
	 * Joins with commas, so [3, 0, 5] gives "3,0,5" and no ids give "".
	 */
	public String getHighlightIdsString() {
		final StringBuilder builder = new StringBuilder(
				highlightIds.length * 3);

		for (final int id : highlightIds) {
			builder.append(String.valueOf(id));
			builder.append(',');
		}

		return builder.length() == 0 ? "" : builder.substring(0,
				builder.length() - 1);
	}
}
