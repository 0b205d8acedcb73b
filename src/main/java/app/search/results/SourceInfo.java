/*
 * A data source reported by the search response, stored as a label and key pair.
 */
package app.search.results;

import java.io.Serializable;

public final class SourceInfo implements Serializable {
	private static final long serialVersionUID = 3086390391004474474L;

	public final String label;
	public final String key;

	public SourceInfo(String label, String key) {
		super();
		this.label = label;
		this.key = key;
	}
}
