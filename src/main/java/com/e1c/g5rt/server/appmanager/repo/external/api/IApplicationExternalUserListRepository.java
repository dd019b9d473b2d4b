package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;

import java.util.List;
import java.util.UUID;

/**
 * Writes an application's user lists into its own database.
 */
public interface IApplicationExternalUserListRepository
{
	/**
	 * Takes every list of the application; the default one is later found by its flag.
	 */
	void register(List<AppUserList> appUserLists);

	/**
	 * The ids of all user lists of an application and the id of its default one.
	 */
	final class ApplicationUserListInfo
	{
		private final List<UUID> userListIds;
		private final UUID defaultUserListId;

		/**
		 * The list is kept as given, not copied, so later changes to it show through
		 * getUserListIds.
		 */
		public ApplicationUserListInfo(List<UUID> userListIds, UUID defaultUserListId) {
			this.userListIds = userListIds;
			this.defaultUserListId = defaultUserListId;
		}

		public List<UUID> getUserListIds() {
			return userListIds;
		}

		public UUID getDefaultUserListId() {
			return defaultUserListId;
		}
	}
}
