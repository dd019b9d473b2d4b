// Stand-in for the platform's data layer: opens JDBC connections (H2 here) by the JDBC URL of the
// connection info and makes the tables of the views. The host registers it as a Spring bean.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.SystemViews;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.JdbcTreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheForStorageProvider;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class JdbcG5DataLayer implements IG5DataLayer {

	@Override
	public ITreeSqlConnection createConnection(StringDatabaseConnectionInfo connectionInfo,
		List<ITableView> dependencies, TreeSqlCacheForStorageProvider.Cache cache) {
		Connection connection = connect(connectionInfo);
		try (PreparedStatement statement = connection.prepareStatement(
			"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) = ?")) {
			for (ITableView view : dependencies) {
				statement.setString(1, view.getName().toLowerCase());
				try (ResultSet resultSet = statement.executeQuery()) {
					resultSet.next();
					if (resultSet.getInt(1) == 0) {
						throw new IllegalStateException("The table " + view.getName() + " is missing.");
					}
				}
			}
			return new JdbcTreeSqlConnection(connection);
		} catch (SQLException | RuntimeException e) {
			try {
				connection.close();
			} catch (SQLException closeFailure) {
				e.addSuppressed(closeFailure);
			}
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	/**
	 * The database type is the sub-protocol of the JDBC URL, "h2" for jdbc:h2:mem:app1.
	 */
	@Override
	public String getDatabaseType(StringDatabaseConnectionInfo connectionInfo) {
		return connectionInfo.getConnectionString().split(":")[1];
	}

	@Override
	public void simpleMigrate(StringDatabaseConnectionInfo connectionInfo, List<ITableView> dataTables,
		List<ITableView> allViews) {
		try (Connection connection = connect(connectionInfo); Statement statement = connection.createStatement()) {
			for (ITableView view : allViews) {
				SystemViews.SystemView systemView = (SystemViews.SystemView) view;
				List<String> columns = new ArrayList<>();
				List<String> keys = new ArrayList<>();
				for (SystemViews.Field field : systemView.keyFields()) {
					columns.add(field.name() + " " + field.sqlType() + " NOT NULL");
					keys.add(field.name());
				}
				for (SystemViews.Field field : systemView.fields()) {
					columns.add(field.name() + " " + field.sqlType() + (field.nullable() ? "" : " NOT NULL"));
				}
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + view.getName() + " (" + String.join(", ", columns)
					+ ", PRIMARY KEY (" + String.join(", ", keys) + "))");
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Connection connect(StringDatabaseConnectionInfo connectionInfo) {
		try {
			return DriverManager.getConnection(connectionInfo.getConnectionString());
		} catch (SQLException e) {
			throw new DatabaseConnectionException(DatabaseConnectionException.DatabaseExceptionCause.DATABASE_CONNECTION_PROBLEM,
				"Cannot connect to " + connectionInfo.getConnectionString(), e);
		}
	}
}
