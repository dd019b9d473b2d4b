// Stand-in for the platform's TreeSQL execution: renders each query to SQL and runs it through JDBC.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryPart;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class JdbcTreeSqlConnection implements ITreeSqlConnection {
	private final Connection connection;

	public JdbcTreeSqlConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public void beginTransaction() {
		run(() -> connection.setAutoCommit(false));
	}

	@Override
	public void commit() {
		run(() -> {
			connection.commit();
			connection.setAutoCommit(true);
		});
	}

	@Override
	public void rollback() {
		run(() -> {
			connection.rollback();
			connection.setAutoCommit(true);
		});
	}

	@Override
	public void close() {
		run(connection::close);
	}

	@Override
	public void executeDml(QueryPart query) {
		executeDml(query, HostParameterContainer.of());
	}

	@Override
	public void executeDml(QueryPart query, HostParameterContainer parameters) {
		run(() -> {
			try (PreparedStatement statement = prepare(query, parameters, null)) {
				statement.executeUpdate();
			}
		});
	}

	@Override
	public void executeDmlBatch(QueryPart query, List<HostParameterContainer> parameters) {
		if (parameters.isEmpty()) {
			return;
		}
		run(() -> {
			try (PreparedStatement statement = prepare(query, parameters.get(0), null)) {
				statement.addBatch();
				for (HostParameterContainer row : parameters.subList(1, parameters.size())) {
					prepare(query, row, statement).addBatch();
				}
				statement.executeBatch();
			}
		});
	}

	@Override
	public ITreeSqlRowSet executeQuery(QueryPart query) {
		List<ITreeSqlRow> rows = new ArrayList<>();
		run(() -> {
			try (PreparedStatement statement = prepare(query, HostParameterContainer.of(), null);
				 ResultSet resultSet = statement.executeQuery()) {
				ResultSetMetaData columns = resultSet.getMetaData();
				while (resultSet.next()) {
					Map<String, Object> row = new HashMap<>();
					for (int i = 1; i <= columns.getColumnCount(); i++) {
						row.put(columns.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
					}
					rows.add(new Row(row));
				}
			}
		});
		return new ITreeSqlRowSet() {
			@Override
			public Iterator<ITreeSqlRow> iterator() {
				return rows.iterator();
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * Renders the query with these parameter values and binds them, to the given statement or to a
	 * new one.
	 */
	private PreparedStatement prepare(QueryPart query, HostParameterContainer parameters, PreparedStatement statement)
		throws SQLException {
		StringBuilder sql = new StringBuilder();
		List<Object> values = new ArrayList<>();
		query.render(sql, values, parameters);
		PreparedStatement result = statement != null ? statement : connection.prepareStatement(sql.toString());
		for (int i = 0; i < values.size(); i++) {
			result.setObject(i + 1, values.get(i));
		}
		return result;
	}

	private static void run(SqlAction action) {
		try {
			action.run();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private interface SqlAction {
		void run() throws SQLException;
	}

	private static final class Row implements ITreeSqlRow {
		private final Map<String, Object> columns;

		private Row(Map<String, Object> columns) {
			this.columns = columns;
		}

		@Override
		public String getString(String column) {
			String value = getStringOrNull(column);
			if (value == null) {
				throw new IllegalStateException("Column " + column + " holds null.");
			}
			return value;
		}

		@Override
		public String getStringOrNull(String column) {
			Object value = columns.get(column.toLowerCase());
			return value == null ? null : value.toString();
		}

		@Override
		public UUID getUuid(String column) {
			Object value = columns.get(column.toLowerCase());
			return value instanceof UUID ? (UUID) value : UUID.fromString(getString(column));
		}
	}
}
