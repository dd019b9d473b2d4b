// Stand-in for the platform's TreeSQL: the rows that a query gave.
package com.e1c.g5.treesql.execution;

public interface ITreeSqlRowSet extends Iterable<ITreeSqlRow>, AutoCloseable {
	@Override
	void close();
}
