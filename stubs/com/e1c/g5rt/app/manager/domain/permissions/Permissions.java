// Stand-in for the application manager's domain: what an application may reach (HTTP, SSH, file
// system, environment variables, deployment info, processes).
package com.e1c.g5rt.app.manager.domain.permissions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Permissions {
	private final NetworkPermissions httpPermissions;
	private final NetworkPermissions sshPermissions;
	private final List<FsPermission> fsPermissions;
	private final boolean envVarReadAllowed;
	private final boolean deploymentInfoReadAllowed;
	private final boolean allAccessToProcessesAllowed;

	private Permissions(Builder builder) {
		httpPermissions = builder.httpPermissions;
		sshPermissions = builder.sshPermissions;
		fsPermissions = List.copyOf(builder.fsPermissions);
		envVarReadAllowed = builder.envVarRead;
		deploymentInfoReadAllowed = builder.deploymentInfoRead;
		allAccessToProcessesAllowed = builder.processesAllPermissions;
	}

	public static Builder builder() {
		return new Builder();
	}

	public NetworkPermissions getHttpPermissions() {
		return httpPermissions;
	}

	public NetworkPermissions getSshPermissions() {
		return sshPermissions;
	}

	public List<FsPermission> getFsPermissions() {
		return fsPermissions;
	}

	public boolean isEnvVarReadAllowed() {
		return envVarReadAllowed;
	}

	public boolean isDeploymentInfoReadAllowed() {
		return deploymentInfoReadAllowed;
	}

	public boolean isAllAccessToProcessesAllowed() {
		return allAccessToProcessesAllowed;
	}

	public static final class Builder {
		private NetworkPermissions httpPermissions;
		private NetworkPermissions sshPermissions;
		private final List<FsPermission> fsPermissions = new ArrayList<>();
		private boolean envVarRead;
		private boolean deploymentInfoRead;
		private boolean processesAllPermissions;

		public Builder setHttpPermissions(NetworkPermissions httpPermissions) {
			this.httpPermissions = httpPermissions;
			return this;
		}

		public Builder setSshPermissions(NetworkPermissions sshPermissions) {
			this.sshPermissions = sshPermissions;
			return this;
		}

		public Builder addFsPermission(Path path, FsPermission.FsPermissionType type) {
			fsPermissions.add(new FsPermission(path, type));
			return this;
		}

		public Builder setEnvVarRead(boolean envVarRead) {
			this.envVarRead = envVarRead;
			return this;
		}

		public Builder setDeploymentInfoRead(boolean deploymentInfoRead) {
			this.deploymentInfoRead = deploymentInfoRead;
			return this;
		}

		public Builder setProcessesAllPermissions(boolean processesAllPermissions) {
			this.processesAllPermissions = processesAllPermissions;
			return this;
		}

		public Permissions build() {
			return new Permissions(this);
		}
	}
}
