/*
 * Unchecked wrapper whose cause can be tested for a database connection failure.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;

// Wraps exceptions thrown while working with the application database.
@SuppressWarnings("serial")
public final class RepositoryException extends RuntimeException
{
	public RepositoryException(Throwable cause) {
		super(cause);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * True only when the cause is a DatabaseConnectionException whose reason is
	 * DATABASE_CONNECTION_PROBLEM; a null cause or any other type or reason gives false.
	 */
	public boolean isDatabaseConnectionProblem() {
		Throwable cause = getCause();
		if (!(cause instanceof DatabaseConnectionException)) {
			return false;
		}

		DatabaseConnectionException connectionException = (DatabaseConnectionException) cause;
		return connectionException.getReason()
			== DatabaseConnectionException.DatabaseExceptionCause.DATABASE_CONNECTION_PROBLEM;
	}
}
