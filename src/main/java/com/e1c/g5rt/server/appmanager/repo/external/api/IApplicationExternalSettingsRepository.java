/*
 * Declares two writes: a whole settings object, or just the record part made of version, default
 * storage and storages.
 */
package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.UUID;

/**
 * Writes an application's settings and storages into its own database.
 */
public interface IApplicationExternalSettingsRepository
{
	void save(ApplicationSettings applicationSettings);

	/**
	 * Takes only the record fields, so storages can be written without a full settings object.
	 */
	void saveApplicationRecord(G5ApplicationId applicationId, Version version, UUID defaultStorageId,
		List<ApplicationStorage> storages);
}
