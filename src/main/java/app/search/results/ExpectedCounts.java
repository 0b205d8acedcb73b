/*
 * Immutable pair of row and source counts that the result parser attaches to a result only when
 * the counts announced by the feed differ from what it actually kept.
 */
package app.search.results;

import java.io.Serializable;

public final class ExpectedCounts implements Serializable {
	private static final long serialVersionUID = 5233640288549547771L;

	public final int rows;
	public final int sources;

	public ExpectedCounts(int rows, int sources) {
		super();
		this.rows = rows;
		this.sources = sources;
	}

	public ExpectedCounts(ExpectedCounts other) {
		super();
		this.rows = other.rows;
		this.sources = other.sources;
	}
}
