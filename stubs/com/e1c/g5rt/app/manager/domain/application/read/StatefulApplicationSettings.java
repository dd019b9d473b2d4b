// Stand-in for the application manager's domain: settings read together with the application's
// state and error message.
package com.e1c.g5rt.app.manager.domain.application.read;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public final class StatefulApplicationSettings {
	private StatefulApplicationSettings() {
	}

	public static final class StatefulApplicationSettingsBuilder {
		private final ApplicationSettingsBuilder<?> settingsBuilder;
		private ApplicationStateType stateType;
		private ApplicationErrorMessage errorMessage;

		public StatefulApplicationSettingsBuilder(ApplicationSettingsBuilder<?> settingsBuilder) {
			this.settingsBuilder = settingsBuilder;
		}

		public ApplicationSettingsBuilder<?> getSettingsBuilder() {
			return settingsBuilder;
		}

		public G5ApplicationId getApplicationId() {
			return settingsBuilder.getApplicationId();
		}

		public ApplicationStateType getStateType() {
			return stateType;
		}

		public void setStateType(ApplicationStateType stateType) {
			this.stateType = stateType;
		}

		public ApplicationErrorMessage getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(ApplicationErrorMessage errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
}
