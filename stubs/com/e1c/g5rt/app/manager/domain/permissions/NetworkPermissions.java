// Stand-in for the application manager's domain: network rules given either as a whitelist or as a
// blacklist.
package com.e1c.g5rt.app.manager.domain.permissions;

import java.util.List;

public final class NetworkPermissions {
	private final List<String> whitelist;
	private final List<String> blacklist;

	private NetworkPermissions(List<String> whitelist, List<String> blacklist) {
		this.whitelist = whitelist;
		this.blacklist = blacklist;
	}

	public static NetworkPermissions ofWhileList(List<String> whitelist) {
		return new NetworkPermissions(whitelist, null);
	}

	public static NetworkPermissions ofBlackList(List<String> blacklist) {
		return new NetworkPermissions(null, blacklist);
	}

	public List<String> getWhitelist() {
		return whitelist;
	}

	public List<String> getBlacklist() {
		return blacklist;
	}
}
