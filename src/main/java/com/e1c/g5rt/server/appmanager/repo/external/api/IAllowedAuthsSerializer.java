package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;

import java.util.List;

/**
 * Turns the allowed authentications of an application into the text kept in its database and back.
 */
public interface IAllowedAuthsSerializer
{
	/**
	 * Whatever this writes, deserialize has to read back.
	 */
	String serialize(List<AllowedAuth> value);

	List<AllowedAuth> deserialize(String value);
}
