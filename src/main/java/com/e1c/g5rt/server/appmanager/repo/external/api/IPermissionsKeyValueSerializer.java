package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.permissions.Permissions;

import java.util.Map;

/**
 * Turns the permissions of an application into key-value entries of its settings and back.
 */
public interface IPermissionsKeyValueSerializer
{
	Map<String, String> serialize(Permissions permissions);

	/**
	 * Reads back the entries that serialize wrote.
	 */
	Permissions deserialize(Map<String, String> kvMap);
}
