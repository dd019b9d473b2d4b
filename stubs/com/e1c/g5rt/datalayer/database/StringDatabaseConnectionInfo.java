// Stand-in for the platform's database module: the connection string of a database, here a JDBC URL.
package com.e1c.g5rt.datalayer.database;

public final class StringDatabaseConnectionInfo {
	private final String connectionString;

	public StringDatabaseConnectionInfo(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getConnectionString() {
		return connectionString;
	}
}
