/*
 * Stores whether deployment info may be read as one JSON string under depInfoReadPermKey, and
 * reads that string back into a Permissions.Builder. toEntry never returns null, so this key is
 * written for every non-null Permissions passed to the serializer. fromEntries leaves the builder
 * alone when the key is missing or its value is empty. The nested DTO carries the flag and a write
 * timestamp, and only the flag is read back.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.depInfoReadPermKey;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

class DeploymentInfoReadStep extends JsonStepBase implements PermissionsEntryStep
{

	@Nonnull
	@Override
	public PermissionEntry toEntry(Permissions permissions)
	{
		// The one-argument DTO constructor stamps the current time, so two writes of the same
		// permissions differ in their "last-update" text.
		BooleanPermissionDto dto = new BooleanPermissionDto(permissions.isDeploymentInfoReadAllowed());
		String valueStr = toJson(dto);
		return new PermissionEntry(depInfoReadPermKey, valueStr);
	}

	@Override
	public void fromEntries(Map<String, String> kvMap, Permissions.Builder result)
	{
		String valueStr = kvMap.get(depInfoReadPermKey);
		if (valueStr == null || valueStr.isEmpty())
		{
			return;
		}

		// Text that is not valid JSON for this DTO fails inside fromJson with the repository read
		// exception. Under Jackson's default settings, an object without "is-allowed" reads as
		// false.
		BooleanPermissionDto valueDto = fromJson(valueStr, BooleanPermissionDto.class);
		// The stored last-update is parsed but dropped; only the boolean reaches the builder.
		result.setDeploymentInfoRead(valueDto.allowed);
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
