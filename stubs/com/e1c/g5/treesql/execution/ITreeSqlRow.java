// Stand-in for the platform's TreeSQL: one row of a query's result, its columns read by name.
package com.e1c.g5.treesql.execution;

import java.util.UUID;

public interface ITreeSqlRow {
	/**
	 * Fails when the column holds null.
	 */
	String getString(String column);

	String getStringOrNull(String column);

	UUID getUuid(String column);
}
