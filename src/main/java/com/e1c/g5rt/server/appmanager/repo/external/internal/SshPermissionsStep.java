/*
 * Stores the SSH network permissions under sshPermKey as JSON with an optional whitelist, an
 * optional blacklist and a write timestamp. With no SSH permissions, toEntry returns null, so the
 * key is missing from the map and fromEntries later returns without touching the builder. On read,
 * a lone whitelist builds a whitelist permission and both lists together raise a read exception.
 * When there is no whitelist, the blacklist value is passed on. The logic matches the HTTP step
 * but uses its own key and messages.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.sshPermKey;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.permissions.NetworkPermissions;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryReadException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

class SshPermissionsStep extends JsonStepBase implements PermissionsEntryStep
{

	@Nullable
	@Override
	public PermissionEntry toEntry(Permissions permissions)
	{
		NetworkPermissions sshPermissions = permissions.getSshPermissions();
		if (sshPermissions == null)
		{
			return null;
		}
		// Both lists are taken from the SSH permissions as they are. A list that is null there is
		// omitted from the JSON by the NON_NULL getters.
		ListsPermissionDto dto = new ListsPermissionDto(
				sshPermissions.getWhitelist(),
				sshPermissions.getBlacklist());
		String value = toJson(dto);
		return new PermissionEntry(sshPermKey, value);
	}

	@Override
	public void fromEntries(Map<String, String> kvMap, Permissions.Builder result)
	{
		String valueStr = kvMap.get(sshPermKey);
		if (valueStr == null || valueStr.isEmpty())
		{
			return;
		}

		ListsPermissionDto valueDto = fromJson(valueStr, ListsPermissionDto.class);
		// The whitelist is checked first: {"whitelist":["h"]} builds via ofWhileList,
		// {"blacklist":["h"]} via ofBlackList, and both lists present throws with the stored text
		// quoted.
		if (valueDto.whitelist != null)
		{
			if (valueDto.blacklist != null)
			{
				throw new ApplicationExternalRepositoryReadException(() -> IMessageList.Messages.wrongSshBothLists(sshPermKey,
						valueStr));
			}
			result.setSshPermissions(NetworkPermissions.ofWhileList(valueDto.whitelist));
		}
		else
		{
			result.setSshPermissions(NetworkPermissions.ofBlackList(valueDto.blacklist));
		}
	}

	private static class ListsPermissionDto
	{
		private final List<String> whitelist;
		private final List<String> blacklist;
		private final Date lastUpdate;

		ListsPermissionDto(
				@Nullable List<String> whitelist,
				@Nullable List<String> blacklist)
		{
			// List.copyOf yields an unmodifiable list and throws NullPointerException if any
			// element is null.
			this.whitelist = whitelist == null ? null : List.copyOf(whitelist);
			this.blacklist = blacklist == null ? null : List.copyOf(blacklist);
			this.lastUpdate = new Date();
		}

		@JsonCreator
		ListsPermissionDto(
				@JsonProperty("whitelist") List<String> whitelist,
				@JsonProperty("blacklist") List<String> blacklist,
				@JsonProperty("last-update") Date lastUpdate)
		{
			// A list missing from the JSON arrives as null and stays null, which is how
			// fromEntries tells which list was stored.
			this.whitelist = whitelist == null ? null : List.copyOf(whitelist);
			this.blacklist = blacklist == null ? null : List.copyOf(blacklist);
			this.lastUpdate = lastUpdate;
		}

		@JsonGetter("whitelist")
		@JsonInclude(JsonInclude.Include.NON_NULL)
		List<String> getWhitelist()
		{
			return whitelist;
		}

		@JsonGetter("blacklist")
		@JsonInclude(JsonInclude.Include.NON_NULL)
		List<String> getBlacklist()
		{
			return blacklist;
		}

		@JsonGetter("last-update")
		Date getLastUpdate()
		{
			return lastUpdate;
		}

	}

}
