/*
 * Stores the HTTP network permissions under httpPermKey as JSON with an optional whitelist, an
 * optional blacklist and a write timestamp. toEntry returns null when the Permissions have no HTTP
 * permissions, so the key is left out and a later read leaves HTTP permissions unset in the
 * builder. On read, a whitelist alone builds a whitelist permission, and both lists together are
 * rejected. Without a whitelist, the blacklist value is passed on.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.httpPermKey;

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

class HttpPermissionsStep extends JsonStepBase implements PermissionsEntryStep
{

	@Nullable
	@Override
	public PermissionEntry toEntry(Permissions permissions)
	{
		NetworkPermissions httpPermissions = permissions.getHttpPermissions();
		if (httpPermissions == null)
		{
			return null;
		}
		// Both lists are copied as they come from NetworkPermissions. A list that is null there is
		// left out of the JSON by the NON_NULL getters.
		ListsPermissionDto dto = new ListsPermissionDto(
				httpPermissions.getWhitelist(),
				httpPermissions.getBlacklist());
		String valueStr = toJson(dto);
		return new PermissionEntry(httpPermKey, valueStr);
	}

	@Override
	public void fromEntries(Map<String, String> kvMap, Permissions.Builder result)
	{
		String valueStr = kvMap.get(httpPermKey);
		if (valueStr == null || valueStr.isEmpty())
		{
			return;
		}

		ListsPermissionDto valueDto = fromJson(valueStr, ListsPermissionDto.class);
		// Traces: {"whitelist":["a"]} builds via ofWhileList, {"blacklist":["b"]} via ofBlackList,
		// and an object holding both lists throws ApplicationExternalRepositoryReadException
		// quoting the stored text.
		if (valueDto.whitelist != null)
		{
			if (valueDto.blacklist != null)
			{
				throw new ApplicationExternalRepositoryReadException(() -> IMessageList.Messages.wrongHttpBothLists(
						httpPermKey, valueStr));
			}
			result.setHttpPermissions(NetworkPermissions.ofWhileList(valueDto.whitelist));
		}
		else
		{
			result.setHttpPermissions(NetworkPermissions.ofBlackList(valueDto.blacklist));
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
			// List.copyOf makes an unmodifiable copy and throws NullPointerException for a null
			// element, so a list holding null cannot be written or read.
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
			// Jackson passes null for a property missing from the JSON, and that null is kept as
			// is. fromEntries relies on this to tell which list was stored.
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
