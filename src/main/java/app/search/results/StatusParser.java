/*
 * Reads a status response through SAX into one SearchStatus. A "status" element yields a progress
 * report from fifteen positional attributes. An "error" element yields an error status from four
 * attributes. If both kinds appear, the last element seen wins.
 */
package app.search.results;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public final class StatusParser implements ContentHandler {
	/**
	 * Null until a "status" or "error" element is seen.
	 */
	public SearchStatus status;

	public void endDocument() {
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if ("status".equals(localName)) {
			// Progress falls back to -1 when the attribute is missing or not a number.
			int progress;
			{
				try {
					progress = Integer.parseInt(attributes.getValue(1));
				} catch (final NumberFormatException e) {
					progress = -1;
				}
			}

			int elapsed;
			{
				try {
					elapsed = Integer.parseInt(attributes.getValue(3));
				} catch (final NumberFormatException e) {
					elapsed = -1;
				}
			}

			// Attributes are positional. The ones after progress and elapsed are passed trimmed,
			// with a missing attribute becoming "".
			status = new SearchStatus(trimOrEmpty(attributes.getValue(0)),
					progress, trimOrEmpty(attributes.getValue(2)), elapsed,
					trimOrEmpty(attributes.getValue(4)),
					trimOrEmpty(attributes.getValue(5)),
					trimOrEmpty(attributes.getValue(6)),
					trimOrEmpty(attributes.getValue(7)),
					trimOrEmpty(attributes.getValue(8)),
					trimOrEmpty(attributes.getValue(9)),
					trimOrEmpty(attributes.getValue(10)),
					trimOrEmpty(attributes.getValue(11)),
					trimOrEmpty(attributes.getValue(12)),
					trimOrEmpty(attributes.getValue(13)),
					trimOrEmpty(attributes.getValue(14)));
		} else if ("error".equals(localName)) {
			// The second attribute is false unless it reads "true", ignoring case.
			// Boolean.parseBoolean also gives false for a missing attribute.
			status = new SearchStatus(trimOrEmpty(attributes.getValue(0)),
					Boolean.parseBoolean(attributes.getValue(1)),
					trimOrEmpty(attributes.getValue(2)),
					trimOrEmpty(attributes.getValue(3)));
		}
	}

	/**
	 * Missing attributes become "" so the status never holds null text.
	 */
	public static String trimOrEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	/* ignore the following methods */

	public void startDocument() {
	}

	public void endElement(String uri, String localName, String qName) {
	}

	public void characters(char[] ch, int start, int length) {
	}

	public void processingInstruction(String target, String data) {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) {
	}

	public void startPrefixMapping(String prefix, String uri) {
	}

	public void endPrefixMapping(String prefix) {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
	}
}
