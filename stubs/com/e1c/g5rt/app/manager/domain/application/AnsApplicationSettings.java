// Stand-in for the application manager's domain: the settings of an ANS-type application.
package com.e1c.g5rt.app.manager.domain.application;

public final class AnsApplicationSettings extends ApplicationSettings {
	private final String v8Url;

	private AnsApplicationSettings(AnsApplicationSettingsBuilder builder) {
		super(builder);
		v8Url = builder.v8Url;
	}

	public static AnsApplicationSettingsBuilder builder() {
		return new AnsApplicationSettingsBuilder();
	}

	public String v8Url() {
		return v8Url;
	}

	public static final class AnsApplicationSettingsBuilder extends ApplicationSettingsBuilder<AnsApplicationSettingsBuilder> {
		private String v8Url;

		public AnsApplicationSettingsBuilder setV8Url(String v8Url) {
			this.v8Url = v8Url;
			return this;
		}

		@Override
		public AnsApplicationSettings build() {
			return new AnsApplicationSettings(this);
		}
	}
}
