package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Writes an application's state into its own database.
 */
public interface IApplicationExternalStateRepository
{
	/**
	 * The version is written together with the state.
	 */
	void saveState(ApplicationState applicationState, Version version);

	/**
	 * A bean of this type is told when an application database is written again after an outage.
	 */
	interface IWeakAvailabilityReconciliationCallback
	{
		/**
		 * Receives the id of the application whose database took a write again.
		 */
		void onRepositoryAvailable(G5ApplicationId applicationId);
	}
}
