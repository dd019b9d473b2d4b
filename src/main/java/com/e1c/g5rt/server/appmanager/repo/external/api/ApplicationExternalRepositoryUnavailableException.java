package com.e1c.g5rt.server.appmanager.repo.external.api;

/**
 * Thrown when an application database can't be reached, so the work must wait until it is back.
 */
@SuppressWarnings("serial")
public class ApplicationExternalRepositoryUnavailableException extends RuntimeException
{
	/**
	 * The tests see this thrown by tryToExecuteOperations with needToThrow while a postponed
	 * operation keeps failing.
	 */
	public ApplicationExternalRepositoryUnavailableException(Throwable cause) {
		super(cause);
	}

	public ApplicationExternalRepositoryUnavailableException(String message) {
		super(message);
	}
}
