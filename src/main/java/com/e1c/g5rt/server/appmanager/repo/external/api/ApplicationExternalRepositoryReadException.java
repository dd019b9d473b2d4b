package com.e1c.g5rt.server.appmanager.repo.external.api;

import java.util.function.Supplier;

/**
 * Thrown when a record read from an application database can't be turned into settings.
 */
@SuppressWarnings("serial")
public class ApplicationExternalRepositoryReadException extends RuntimeException
{
	/**
	 * The supplier is called once, here, whether or not the message is ever read.
	 */
	public ApplicationExternalRepositoryReadException(Supplier<String> message) {
		super(message.get());
	}

	public ApplicationExternalRepositoryReadException(Supplier<String> message, Throwable cause) {
		super(message.get(), cause);
	}
}
