// Stand-in for the platform's database module: thrown by the data layer when a database can't be
// reached, with the reason why.
package com.e1c.g5rt.datalayer.database;

@SuppressWarnings("serial")
public class DatabaseConnectionException extends RuntimeException {
	private final DatabaseExceptionCause reason;

	public DatabaseConnectionException(DatabaseExceptionCause reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public DatabaseExceptionCause getReason() {
		return reason;
	}

	public enum DatabaseExceptionCause {
		DATABASE_CONNECTION_PROBLEM
	}
}
