/*
 * Stores whether all access to processes is allowed as one JSON string under processesPermKey, and
 * restores it into a Permissions.Builder. toEntry returns an entry on every call, so this key
 * always appears in the serialized map of a non-null Permissions. A missing or empty value is
 * skipped, leaving the builder's default in place. The nested DTO pairs the flag with a write
 * timestamp, and only the flag is used on read.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.processesPermKey;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

class ProcessesPermissionStep extends JsonStepBase implements PermissionsEntryStep
{

	@Nonnull
	@Override
	public PermissionEntry toEntry(Permissions permissions)
	{
		// The flag comes from isAllAccessToProcessesAllowed and goes back through
		// setProcessesAllPermissions; these two calls must stay matched for a value to survive a
		// write and read.
		BooleanPermissionDto dto = new BooleanPermissionDto(permissions.isAllAccessToProcessesAllowed());
		String valueStr = toJson(dto);
		return new PermissionEntry(processesPermKey, valueStr);
	}

	@Override
	public void fromEntries(Map<String, String> kvMap, Permissions.Builder result)
	{
		String valueStr = kvMap.get(processesPermKey);
		if (valueStr == null || valueStr.isEmpty())
		{
			return;
		}

		// A value that cannot be parsed as this DTO raises the repository read exception from
		// fromJson, and setProcessesAllPermissions is never reached.
		BooleanPermissionDto valueDto = fromJson(valueStr, BooleanPermissionDto.class);
		result.setProcessesAllPermissions(valueDto.allowed);
	}

	private static class BooleanPermissionDto
	{
		private final boolean allowed;
		private final Date lastUpdate;

		BooleanPermissionDto(
				boolean allowed)
		{
			this.allowed = allowed;
			// The one-argument constructor is used only for writing and records the current time
			// as last-update.
			this.lastUpdate = new Date();
		}

		@JsonCreator
		BooleanPermissionDto(
				@JsonProperty("is-allowed") boolean allowed,
				@JsonProperty("last-update") Date lastUpdate)
		{
			this.allowed = allowed;
			this.lastUpdate = lastUpdate;
		}

		@JsonGetter("is-allowed")
		@JsonInclude(JsonInclude.Include.NON_NULL)
		boolean isAllowed()
		{
			return allowed;
		}

		@JsonGetter("last-update")
		Date getLastUpdate()
		{
			return lastUpdate;
		}

	}

}
