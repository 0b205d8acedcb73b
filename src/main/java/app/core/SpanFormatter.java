/*
 * Builds styled CharSequences for display by attaching Android spans. Each helper returns a new
 * spannable: a color plus optional bold over the whole text, over each literal occurrence of a
 * query, or bold over regex matches. Other helpers turn the whole text into a link, or prefix a
 * colored "[LABEL]" tag when an address ends in a known file extension. The extension lookup goes
 * through the static extensionLabels map, whose keys are lower case and start with a dot.
 */
package app.core;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for formatting text.
 */
public final class SpanFormatter {
  /**
   * Maps a lower-case extension including its dot to its display label; several extensions share
   * one label, such as ".xlsx" and ".xls", which both map to "XLS".
   */
  public static final Map<String, FileLabel> extensionLabels = new HashMap<String, FileLabel>(24, 0.5F);
  static {
    // RSS feeds
    extensionLabels.put(".rss", new FileLabel("RSS"));
    extensionLabels.put(".rdf", new FileLabel("RDF"));
    
    // documents
    extensionLabels.put(".pdf", new FileLabel("PDF"));
    extensionLabels.put(".ps", new FileLabel("PS"));
    extensionLabels.put(".swf", new FileLabel("SWF"));
    extensionLabels.put(".doc", new FileLabel("DOC"));
    extensionLabels.put(".docx", new FileLabel("DOCX"));
    extensionLabels.put(".wri", new FileLabel("WRI"));
    extensionLabels.put(".xls", new FileLabel("XLS"));
    extensionLabels.put(".xlsx", new FileLabel("XLS"));
    extensionLabels.put(".ppt", new FileLabel("PPT"));
    extensionLabels.put(".pptx", new FileLabel("PPT"));
    extensionLabels.put(".pps", new FileLabel("PPS"));
    extensionLabels.put(".ppsx", new FileLabel("PPS"));
    extensionLabels.put(".mdb", new FileLabel("MDB"));
    extensionLabels.put(".wpd", new FileLabel("WPD"));
    extensionLabels.put(".rtf", new FileLabel("RTF"));
    
    // audio
    extensionLabels.put(".mp3", new FileLabel("MP3"));
    
    // OpenOffice.org and OpenDocument formats
    extensionLabels.put(".sxw", new FileLabel("SXW"));
    extensionLabels.put(".sxc", new FileLabel("SXC"));
    extensionLabels.put(".sxi", new FileLabel("SXI"));
    
    extensionLabels.put(".odt", new FileLabel("ODT"));
    extensionLabels.put(".ods", new FileLabel("ODS"));
    extensionLabels.put(".odp", new FileLabel("ODP"));
  }
  
  /**
   * Holds the characters that have special meaning in java.util.regex patterns.
   */
  public static final Set<Character> escapeChars = new HashSet<Character>(14, 0.5F);
  static {
    escapeChars.add('\\');
    escapeChars.add('$');
    escapeChars.add('^');
    escapeChars.add('|');
    escapeChars.add('.');
    escapeChars.add('*');
    escapeChars.add('?');
    escapeChars.add('+');
    escapeChars.add('[');
    escapeChars.add(']');
    escapeChars.add('(');
    escapeChars.add(')');
    escapeChars.add('{');
    escapeChars.add('}');
  }
  
  @SuppressWarnings("null")
  public static CharSequence prependFileTypeLabel(final CharSequence text, final String address) {
    String extension = null;
    if (address != null) {
      // The extension starts at the last dot anywhere in the address, so a dot inside a fragment
      // or query also counts.
      int start = address.lastIndexOf('.');
      if (start != -1) {
        // A '#' after the dot ends the extension: "doc/report.PDF#p2" gives ".PDF", lower-cased to
        // ".pdf". A query string is not cut off, so "a.pdf?x=1" gives ".pdf?x=1", which matches no
        // key.
        int end = address.indexOf('#', start);
        if (end == -1) {
          end = address.length();
        }
        try {
          extension = address.substring(start, end).toLowerCase(Locale.US);
        } catch (final RuntimeException ignored) {
          // no usable extension
        }
      }
    }
    final FileLabel fileLabel;
    if (extension != null) {
      fileLabel = extensionLabels.get(extension);
    } else {
      fileLabel = null;
    }
    // No dot, no address, or an unknown extension returns the original text unchanged.
    if (fileLabel == null) {
      return text;
    }
    
    final SpannableStringBuilder labelBuilder = new SpannableStringBuilder();
    labelBuilder.append('[').append(fileLabel.label).append(']');
    // The color covers only the bracketed tag, so the text appended next keeps its own spans and
    // no added color.
    labelBuilder.setSpan(new ForegroundColorSpan(0xFF663366), 0, labelBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
    // For the ".pdf" example the result reads "[PDF] " followed by the text.
    labelBuilder.append(" ").append(text);
    
    return new SpannableString(labelBuilder);
  }
  
  public static CharSequence colorize(final CharSequence text, final int color, final boolean isBold) {
    final SpannableString colorizedText = new SpannableString(text);
    // Color and bold both span the full text.
    colorizedText.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (isBold) {
      colorizedText.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return colorizedText;
  }
  
  public static CharSequence highlightAll(final String text, final String queriedText, final int color, final boolean isBold) {
    final SpannableString spannableString = new SpannableString(text);
    // An empty query must return early: indexOf("", from) returns from itself, so the loop would
    // never advance.
    if (queriedText.isEmpty()) {
      return spannableString;
    }
    
    int from = 0;
    while (true) {
      final int start = text.indexOf(queriedText, from);
      if (start < 0) {
        break;
      }
      final int end = start + queriedText.length();
      spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (isBold) {
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // Searching resumes at the end of the match, so matches never overlap: "aa" in "aaaa" styles
      // 0–2 and 2–4 only. Matching is case-sensitive.
      from = end;
    }
    
    return spannableString;
  }
  
  public static CharSequence boldMatches(final CharSequence text, final Pattern matchPattern) {
    final SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
    final Matcher matcher = matchPattern.matcher(text);
    // Each find continues after the previous match, and every match gets its own bold span.
    while (matcher.find()) {
      spannableString.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return new SpannableString(spannableString);
  }
  
  /**
   * Makes the whole displayed text a link to the provided URL.
   * 
   * @param displayedText the text to linkify
   * @param urlAddress URL the link points to
   * @return the formatted link
   */
  public static SpannableString linkify(final CharSequence displayedText, final String urlAddress) {
    final SpannableString urlLink = new SpannableString(displayedText);
    // The single URLSpan covers the whole text; SPAN_POINT_MARK has the same value as
    // SPAN_INCLUSIVE_INCLUSIVE.
    urlLink.setSpan(new URLSpan(urlAddress), 0, displayedText.length(), Spannable.SPAN_POINT_MARK);
    return urlLink;
  }
}
