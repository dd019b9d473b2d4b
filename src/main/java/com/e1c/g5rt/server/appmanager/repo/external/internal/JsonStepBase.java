/*
 * Gives every permission step one shared Jackson ObjectMapper and two helpers that turn a DTO into
 * JSON text and back, wrapping Jackson failures in this module's exceptions.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryReadException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

abstract class JsonStepBase
{
	protected static final ObjectMapper objectMapper = new ObjectMapper();

	static
	{
		// Runs once when the class is initialized, before any step can call toJson, so last-update
		// dates are written as ISO-8601 text instead of epoch numbers.
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
	}

	@Nonnull
	protected String toJson(Object o)
	{
		try
		{
			return objectMapper.writeValueAsString(o);
		}
		catch (JsonProcessingException e)
		{
			// A write failure becomes an IllegalStateException. A read failure becomes the
			// repository read exception, whose message quotes the stored text.
			throw new IllegalStateException(IMessageList.Messages.cannotSerializeToJson(), e);
		}
	}

	@Nonnull
	protected <T> T fromJson(String value, Class<T> valClass)
	{
		try
		{
			return objectMapper.readValue(value, valClass);
		}
		catch (JsonProcessingException e)
		{
			throw new ApplicationExternalRepositoryReadException(() -> IMessageList.Messages.cannotReadPerm(value), e);
		}
	}

}
