/*
 * Sets the contract for one permission kind. toEntry turns part of a Permissions object into one
 * key/value pair, or into null when nothing should be stored. fromEntries picks its own key from
 * the full stored map and applies it to a shared builder.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;

import java.util.Map;

interface PermissionsEntryStep
{
	@Nullable
	PermissionEntry toEntry(Permissions permissions);

	void fromEntries(Map<String, String> kvMap, Permissions.Builder result);

	final class PermissionEntry
	{
		private final String key;
		private final String value;

		PermissionEntry(
				String key,
				String value)
		{
			// Both parts are checked here, so the serializer can put every entry into its map
			// without meeting a null.
			if (key == null)
			{
				throw new IllegalArgumentException("key must not be null");
			}
			if (value == null)
			{
				throw new IllegalArgumentException("value must not be null");
			}
			this.key = key;
			this.value = value;
		}

		@Nonnull
		public String getKey()
		{
			return key;
		}

		@Nonnull
		public String getValue()
		{
			return value;
		}

	}

}
