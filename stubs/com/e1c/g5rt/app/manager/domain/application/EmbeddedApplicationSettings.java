// Stand-in for the application manager's domain: the settings of an embedded application.
package com.e1c.g5rt.app.manager.domain.application;

public final class EmbeddedApplicationSettings extends ApplicationSettings {
	private EmbeddedApplicationSettings(EmbeddedApplicationSettingsBuilder builder) {
		super(builder);
	}

	public static EmbeddedApplicationSettingsBuilder builder() {
		return new EmbeddedApplicationSettingsBuilder();
	}

	public static final class EmbeddedApplicationSettingsBuilder
		extends ApplicationSettingsBuilder<EmbeddedApplicationSettingsBuilder> {
		@Override
		public EmbeddedApplicationSettings build() {
			return new EmbeddedApplicationSettings(this);
		}
	}
}
