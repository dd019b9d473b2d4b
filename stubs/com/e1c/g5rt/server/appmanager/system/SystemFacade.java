// Stand-in for the application manager's system module: an in-memory register of the manager's
// applications and their database settings, which the host fills.
package com.e1c.g5rt.server.appmanager.system;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SystemFacade {
	private final Applications applications = new Applications();

	public Applications getApplications() {
		return applications;
	}

	public static final class Applications {
		private final Map<G5ApplicationId, ApplicationDatabaseSettings> databaseSettings = new ConcurrentHashMap<>();

		public void putDatabaseSettings(G5ApplicationId applicationId, ApplicationDatabaseSettings settings) {
			databaseSettings.put(applicationId, settings);
		}

		public Optional<ApplicationDatabaseSettings> findDatabaseSettings(G5ApplicationId applicationId) {
			return Optional.ofNullable(databaseSettings.get(applicationId));
		}
	}
}
