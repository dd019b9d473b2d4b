package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Keeps the operations postponed while an application database is unreachable and runs them once
 * it is back.
 */
public interface IApplicationExternalRepositoryAvailabilityManager
{
	/**
	 * Operations of one application run in registration order; one that returns false stays at the
	 * head and holds back the rest.
	 */
	void registerOperation(G5ApplicationId applicationId, IPostponedAction operation);

	/**
	 * Besides dropping the queue, this clears the unavailable mark of the application.
	 */
	void deleteOperations(G5ApplicationId applicationId);

	/**
	 * With needToThrow a stalled queue raises ApplicationExternalRepositoryUnavailableException;
	 * without it the call returns quietly.
	 */
	void tryToExecuteOperations(G5ApplicationId applicationId, boolean needToThrow);

	/**
	 * Builder without database settings gives IllegalArgumentException; an unreachable database
	 * gives the connection exception.
	 */
	void ensureRepositoryIsAvailable(StatefulApplicationSettings.StatefulApplicationSettingsBuilder settingsBuilder);

	/**
	 * An operation that needs the application database; false means it has to be tried again.
	 */
	interface IPostponedAction
	{
		boolean execute(G5ApplicationId applicationId);
	}
}
