// Stand-in for the application manager's domain: the state of an application. On start-up a state
// that was under way is taken as finished.
package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public final class ApplicationState {
	private final G5ApplicationId applicationId;
	private final ApplicationStateType state;

	public ApplicationState(G5ApplicationId applicationId, ApplicationStateType state) {
		this.applicationId = applicationId;
		this.state = state;
	}

	public G5ApplicationId getApplicationId() {
		return applicationId;
	}

	public ApplicationStateType getState() {
		return state;
	}

	public ApplicationState nextStateOnStartUp() {
		if (state == ApplicationStateType.STARTING) {
			return new ApplicationState(applicationId, ApplicationStateType.RUNNING);
		}
		if (state == ApplicationStateType.STOPPING) {
			return new ApplicationState(applicationId, ApplicationStateType.STOPPED);
		}
		return this;
	}

	@Override
	public String toString() {
		return applicationId + ": " + state;
	}
}
