// Stand-in for the application manager's domain: where an application's own database is, by name
// and JDBC connection string.
package com.e1c.g5rt.app.manager.domain.application;

public final class ApplicationDatabaseSettings {
	private final String databaseName;
	private final String connectionString;

	public ApplicationDatabaseSettings(String databaseName, String connectionString) {
		this.databaseName = databaseName;
		this.connectionString = connectionString;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String connectionString() {
		return connectionString;
	}
}
