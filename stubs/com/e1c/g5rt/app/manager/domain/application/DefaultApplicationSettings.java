// Stand-in for the application manager's domain: the settings of a default-type application.
package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;

import java.util.List;

public final class DefaultApplicationSettings extends ApplicationSettings {
	private final Boolean debugEnabled;
	private final List<AllowedAuth> allowedAuths;

	private DefaultApplicationSettings(DefaultApplicationSettingsBuilder builder) {
		super(builder);
		debugEnabled = builder.debugEnabled;
		allowedAuths = builder.allowedAuths;
	}

	public static DefaultApplicationSettingsBuilder builder() {
		return new DefaultApplicationSettingsBuilder();
	}

	public Boolean isDebugEnabled() {
		return debugEnabled;
	}

	public List<AllowedAuth> allowedAuths() {
		return allowedAuths;
	}

	public static final class DefaultApplicationSettingsBuilder
		extends ApplicationSettingsBuilder<DefaultApplicationSettingsBuilder> {
		private Boolean debugEnabled = false;
		private List<AllowedAuth> allowedAuths = List.of();

		public DefaultApplicationSettingsBuilder setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
			return this;
		}

		public DefaultApplicationSettingsBuilder setAllowedAuths(List<AllowedAuth> allowedAuths) {
			this.allowedAuths = allowedAuths;
			return this;
		}

		@Override
		public DefaultApplicationSettings build() {
			return new DefaultApplicationSettings(this);
		}
	}
}
