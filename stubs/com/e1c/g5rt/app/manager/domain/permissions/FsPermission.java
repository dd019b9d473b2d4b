// Stand-in for the application manager's domain: an application's access to a file-system path.
package com.e1c.g5rt.app.manager.domain.permissions;

import java.nio.file.Path;

public record FsPermission(Path getPath, FsPermissionType getPermissionType) {

	public enum FsPermissionType {
		READ,
		WRITE
	}
}
