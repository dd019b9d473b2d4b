/*
 * Converts Permissions to a flat string map and back by running six steps, each owning one key.
 * serialize gathers the non-null entry of each step. deserialize gives every step the same map and
 * one shared builder, then builds once after all the steps have run.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.server.appmanager.repo.external.api.IPermissionsKeyValueSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("AppManager.PermissionsKeyValueSerializerV1")
class PermissionsKeyValueSerializerV1 implements IPermissionsKeyValueSerializer
{

	/**
	 * Each step writes a different key, so the order here does not change the resulting map. On
	 * read, it decides which step's error is raised first when several values are bad.
	 */
	private final List<PermissionsEntryStep> steps = List.of(
			new HttpPermissionsStep(),
			new SshPermissionsStep(),
			new FsPermissionsStep(),
			new EnvVarReadStep(),
			new DeploymentInfoReadStep(),
			new ProcessesPermissionStep());

	@Override
	public Map<String, String> serialize(@Nullable Permissions permissions)
	{
		// A null Permissions gives an empty immutable map. A non-null one always yields at least
		// the env-var, deployment-info and processes keys, because those steps never return null.
		if (permissions == null)
		{
			return Map.of();
		}

		Map<String, String> result = new HashMap<>();

		for (PermissionsEntryStep step : steps)
		{
			PermissionsEntryStep.PermissionEntry permissionEntry = step.toEntry(permissions);
			if (permissionEntry != null)
			{
				result.put(permissionEntry.getKey(), permissionEntry.getValue());
			}
		}

		return result;
	}

	@Nonnull
	@Override
	public Permissions deserialize(Map<String, String> kvMap)
	{
		Permissions.Builder builder = Permissions.builder();
		// Each step skips a key that is missing or empty, so an empty map builds Permissions
		// holding only the builder's defaults.
		for (PermissionsEntryStep step : steps)
		{
			step.fromEntries(kvMap, builder);

		}
		return builder.build();
	}

}
