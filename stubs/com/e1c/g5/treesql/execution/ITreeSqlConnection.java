// Stand-in for the platform's TreeSQL: a connection that runs queries; SQL errors surface unchecked.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryPart;

import java.util.List;

public interface ITreeSqlConnection extends AutoCloseable {
	void beginTransaction();

	void commit();

	void rollback();

	@Override
	void close();

	void executeDml(QueryPart query);

	void executeDml(QueryPart query, HostParameterContainer parameters);

	/**
	 * Runs the query once for each container of parameter values.
	 */
	void executeDmlBatch(QueryPart query, List<HostParameterContainer> parameters);

	ITreeSqlRowSet executeQuery(QueryPart query);
}
