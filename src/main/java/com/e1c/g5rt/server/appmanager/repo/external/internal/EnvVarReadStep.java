/*
 * Stores whether environment variables may be read as one JSON string under envVarPermKey, and
 * restores it into a Permissions.Builder. Because toEntry always returns an entry, the serialized
 * map of any non-null Permissions contains this key. A missing or empty value is skipped, so the
 * builder keeps its default. The private DTO pairs the flag with a timestamp taken when it is
 * written.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.envVarPermKey;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

class EnvVarReadStep extends JsonStepBase implements PermissionsEntryStep
{

	@Nonnull
	@Override
	public PermissionEntry toEntry(Permissions permissions)
	{
		// Each call creates a fresh DTO whose last-update is the time of this call, not the time
		// the permission was changed.
		BooleanPermissionDto dto = new BooleanPermissionDto(permissions.isEnvVarReadAllowed());
		String valueStr = toJson(dto);
		return new PermissionEntry(envVarPermKey, valueStr);
	}

	@Override
	public void fromEntries(Map<String, String> kvMap, Permissions.Builder result)
	{
		String valueStr = kvMap.get(envVarPermKey);
		if (valueStr == null || valueStr.isEmpty())
		{
			return;
		}

		// A value that Jackson cannot map to the DTO ends here with the repository read exception
		// raised by fromJson.
		BooleanPermissionDto valueDto = fromJson(valueStr, BooleanPermissionDto.class);
		// Only the flag is applied; the stored timestamp has no effect on the rebuilt Permissions.
		result.setEnvVarRead(valueDto.allowed);
	}

	private static class BooleanPermissionDto
	{
		private final boolean allowed;
		private final Date lastUpdate;

		BooleanPermissionDto(
				boolean allowed)
		{
			this.allowed = allowed;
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
