// Stand-in for the application manager's domain: a user list of an application.
package com.e1c.g5rt.app.manager.domain.userlist;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.UUID;

public record AppUserList(G5ApplicationId appId, UUID userListId, boolean isDefault, boolean connectOnLogin) {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private G5ApplicationId appId;
		private UUID userListId;
		private boolean isDefault;
		private boolean connectOnLogin;

		public Builder withAppId(G5ApplicationId appId) {
			this.appId = appId;
			return this;
		}

		public Builder withUserListId(UUID userListId) {
			this.userListId = userListId;
			return this;
		}

		public Builder withDefault(boolean isDefault) {
			this.isDefault = isDefault;
			return this;
		}

		public Builder withConnectOnLogin(boolean connectOnLogin) {
			this.connectOnLogin = connectOnLogin;
			return this;
		}

		public AppUserList createAppUserList() {
			return new AppUserList(appId, userListId, isDefault, connectOnLogin);
		}
	}
}
