/*
 * Writes a fresh copy of an application's data into its external database. migrate wipes that
 * database and then, in one transaction, stores the settings, user lists and state.
 * migrateStorages wipes everything except the settings-with-state and user list views, then stores
 * one application record with its storages. Argument checks run before any wipe, so invalid input
 * leaves the database untouched.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryInitializer;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Repository;

@Repository
	("AppManager.ApplicationExternalRepositoryInitializer")
public class ApplicationExternalRepositoryInitializer
	implements IApplicationExternalRepositoryInitializer
{
	private final ApplicationDatabaseFacade transactionRunner;
	private final IApplicationExternalSettingsRepository settingsRepository;
	private final IApplicationExternalStateRepository stateRepository;
	private final IApplicationExternalUserListRepository userListRepository;

	ApplicationExternalRepositoryInitializer(
		ApplicationDatabaseFacade transactionRunner,
		IApplicationExternalStateRepository stateRepository,
		IApplicationExternalSettingsRepository settingsRepository,
		IApplicationExternalUserListRepository userListRepository) {
		this.transactionRunner = transactionRunner;
		this.stateRepository = stateRepository;
		this.settingsRepository = settingsRepository;
		this.userListRepository = userListRepository;
	}

	@Override
	public void migrate(
		ApplicationSettings applicationSettings, ApplicationStateType state, List<AppUserList> appUserLists) {
		if (applicationSettings == null) {
			throw new IllegalArgumentException("applicationSettings can't be null.");
		}

		if (state == null) {
			throw new IllegalArgumentException("state can't be null.");
		}

		// Only null is rejected here; an empty list of user lists passes.
		if (appUserLists == null) {
			throw new IllegalArgumentException("appUserLists can't be null.");
		}

		// The wipe runs before and outside the transaction, so a failure inside the transaction
		// leaves an already cleared database.
		transactionRunner.clearDatabase(applicationSettings.database());

		transactionRunner.executeInTransaction(() -> {
				settingsRepository.save(applicationSettings);
				userListRepository.register(appUserLists);
				// The state is stored with the external part of the settings' compound version.
				stateRepository.saveState(new ApplicationState(applicationSettings.applicationId(), state),
					applicationSettings.compoundVersion().externalVersion());
				// Returning null only satisfies the value-returning callback; the result is
				// discarded.
				return null;
			},
			applicationSettings.applicationId(), applicationSettings.database());
	}

	@Override
	public void migrateStorages(
		G5ApplicationId applicationId, ApplicationDatabaseSettings databaseSettings, UUID defaultStorageId,
		List<ApplicationStorage> storages) {
		if (applicationId == null) {
			throw new IllegalArgumentException("applicationId can't be null.");
		}

		if (databaseSettings == null) {
			throw new IllegalArgumentException("databaseSettings can't be null.");
		}

		if (defaultStorageId == null) {
			throw new IllegalArgumentException("defaultStorageId can't be null.");
		}

		// An empty list is rejected as well as null, since the default storage must be one of its
		// entries.
		if (storages == null || storages.size() == 0) {
			throw new IllegalArgumentException("storages can't be null or empty.");
		}

		// Example: storages with ids s1 and s2 and a default of s3 are rejected, while a default
		// of s2 passes.
		if (storages.stream().map(ApplicationStorage::getStorageId).noneMatch(defaultStorageId::equals)) {
			throw new IllegalArgumentException("storages must contain defaultStorageId");
		}

		transactionRunner.clearDatabaseExcept(databaseSettings,
			List.of(ExternalRepoConstants.SettingsTables.settingsWithStateView,
				ExternalRepoConstants.SettingsTables.userListsView));

		transactionRunner.executeInTransaction(() -> {
				// The version is built from the fixed name ApplicationSettings and the application
				// id.
				settingsRepository.saveApplicationRecord(applicationId, new Version("ApplicationSettings", applicationId),
					defaultStorageId, storages);
				return null;
			},
			applicationId, databaseSettings);
	}
}
