/*
 * Declares the two entry points that the tests drive: a full migration, and one that replaces only
 * the storage part.
 */
package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.UUID;

/**
 * Moves an application's settings, storages, user lists and state into its own database.
 */
public interface IApplicationExternalRepositoryInitializer
{
	/**
	 * In the tests, a call replaces whatever the database held, and a null state fails with
	 * IllegalArgumentException.
	 */
	void migrate(ApplicationSettings applicationSettings, ApplicationStateType state, List<AppUserList> appUserLists);

	/**
	 * In the tests, this keeps the other settings and the user lists; an empty list, or a default
	 * that is not among the storages, fails with IllegalArgumentException.
	 */
	void migrateStorages(G5ApplicationId applicationId, ApplicationDatabaseSettings databaseSettings,
		UUID defaultStorageId, List<ApplicationStorage> storages);
}
