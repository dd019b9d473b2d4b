// Stand-in for the application manager's domain: the settings of an application, common to its
// three types. Settings that a builder makes are complete until setExternalAvailable(false).
package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.threeten.bp.ZoneId;

public abstract class ApplicationSettings {
	private final G5ApplicationId applicationId;
	private final String description;
	private final String displayName;
	private final String defaultLocale;
	private final G5AesSivKey anonymousUserBinaryDataKey;
	private final CompoundVersion compoundVersion;
	private final Permissions permissions;
	private final Boolean developmentMode;
	private final Boolean autostartingScheduledJobsEnabled;
	private final Boolean autostartingEsbEnabled;
	private final Long maxDataUploadSizeKb;
	private final Boolean anonymousUserDataUploadEnabled;
	private final ZoneId timeZone;
	private final UUID defaultStorageId;
	private final List<ApplicationStorage> storages;
	private final ApplicationDatabaseSettings database;
	private final boolean externalAvailable;

	protected ApplicationSettings(ApplicationSettingsBuilder<?> builder) {
		applicationId = builder.applicationId;
		description = builder.description;
		displayName = builder.displayName;
		defaultLocale = builder.defaultLocale;
		anonymousUserBinaryDataKey = builder.anonymousUserBinaryDataKey;
		compoundVersion = new CompoundVersion(builder.externalVersion);
		permissions = builder.permissions;
		developmentMode = builder.devMode;
		autostartingScheduledJobsEnabled = builder.autostartingScheduledJobsEnabled;
		autostartingEsbEnabled = builder.autostartingEsbEnabled;
		maxDataUploadSizeKb = builder.maxDataUploadSizeKb;
		anonymousUserDataUploadEnabled = builder.anonymousUserDataUploadEnabled;
		timeZone = builder.timeZone;
		defaultStorageId = builder.defaultStorageId;
		storages = List.copyOf(builder.storages.values());
		database = builder.database;
		externalAvailable = builder.externalAvailable;
	}

	public G5ApplicationId applicationId() {
		return applicationId;
	}

	public String description() {
		return description;
	}

	public String displayName() {
		return displayName;
	}

	public String defaultLocale() {
		return defaultLocale;
	}

	public G5AesSivKey anonymousUserBinaryDataKey() {
		return anonymousUserBinaryDataKey;
	}

	public CompoundVersion compoundVersion() {
		return compoundVersion;
	}

	public Permissions permissions() {
		return permissions;
	}

	public Boolean isDevelopmentMode() {
		return developmentMode;
	}

	public Boolean autostartingScheduledJobsEnabled() {
		return autostartingScheduledJobsEnabled;
	}

	public Boolean autostartingEsbEnabled() {
		return autostartingEsbEnabled;
	}

	public Long maxDataUploadSizeKb() {
		return maxDataUploadSizeKb;
	}

	public Boolean anonymousUserDataUploadEnabled() {
		return anonymousUserDataUploadEnabled;
	}

	public ZoneId timeZone() {
		return timeZone;
	}

	public UUID getDefaultStorageId() {
		return defaultStorageId;
	}

	public List<ApplicationStorage> getStorages() {
		return storages;
	}

	public ApplicationDatabaseSettings database() {
		return database;
	}

	public boolean isExternalAvailable() {
		return externalAvailable;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + applicationId + ", " + displayName + "]";
	}

	/**
	 * The versions of the settings; here only the one kept in the application database.
	 */
	public static final class CompoundVersion {
		private final Version externalVersion;

		CompoundVersion(Version externalVersion) {
			this.externalVersion = externalVersion;
		}

		public Version externalVersion() {
			return externalVersion;
		}
	}

	@SuppressWarnings("unchecked")
	public abstract static class ApplicationSettingsBuilder<B extends ApplicationSettingsBuilder<B>> {
		private G5ApplicationId applicationId;
		private String description;
		private String displayName;
		private String defaultLocale;
		private G5AesSivKey anonymousUserBinaryDataKey;
		private Version externalVersion;
		private Permissions permissions;
		private Boolean devMode = false;
		private Boolean autostartingScheduledJobsEnabled = false;
		private Boolean autostartingEsbEnabled = false;
		private Long maxDataUploadSizeKb = 0L;
		private Boolean anonymousUserDataUploadEnabled = false;
		private ZoneId timeZone = ZoneId.of("UTC");
		private UUID defaultStorageId;
		private final Map<UUID, ApplicationStorage> storages = new LinkedHashMap<>();
		private ApplicationDatabaseSettings database;
		private boolean externalAvailable = true;

		public abstract ApplicationSettings build();

		public G5ApplicationId getApplicationId() {
			return applicationId;
		}

		public B setApplicationId(G5ApplicationId applicationId) {
			this.applicationId = applicationId;
			return (B) this;
		}

		public ApplicationDatabaseSettings getDatabase() {
			return database;
		}

		public B setDatabase(ApplicationDatabaseSettings database) {
			this.database = database;
			return (B) this;
		}

		public B setDescription(String description) {
			this.description = description;
			return (B) this;
		}

		public B setDisplayName(String displayName) {
			this.displayName = displayName;
			return (B) this;
		}

		public B setDefaultLocale(String defaultLocale) {
			this.defaultLocale = defaultLocale;
			return (B) this;
		}

		public B setAnonymousUserBinaryDataKey(G5AesSivKey anonymousUserBinaryDataKey) {
			this.anonymousUserBinaryDataKey = anonymousUserBinaryDataKey;
			return (B) this;
		}

		/**
		 * Takes the version as its toString() wrote it.
		 */
		public B setExternalVersion(String externalVersion) {
			this.externalVersion = Version.fromString(externalVersion);
			return (B) this;
		}

		public B setPermissions(Permissions permissions) {
			this.permissions = permissions;
			return (B) this;
		}

		public B setDevMode(boolean devMode) {
			this.devMode = devMode;
			return (B) this;
		}

		public B setAutostartingScheduledJobsEnabled(Boolean enabled) {
			this.autostartingScheduledJobsEnabled = enabled;
			return (B) this;
		}

		public B setAutostartingEsbEnabled(Boolean enabled) {
			this.autostartingEsbEnabled = enabled;
			return (B) this;
		}

		public B setMaxDataUploadSizeKb(long maxDataUploadSizeKb) {
			this.maxDataUploadSizeKb = maxDataUploadSizeKb;
			return (B) this;
		}

		public B setAnonymousUserDataUploadEnabled(boolean enabled) {
			this.anonymousUserDataUploadEnabled = enabled;
			return (B) this;
		}

		public B setTimeZone(ZoneId timeZone) {
			this.timeZone = timeZone;
			return (B) this;
		}

		public B setDefaultStorageId(UUID defaultStorageId) {
			this.defaultStorageId = defaultStorageId;
			return (B) this;
		}

		public B putStorage(ApplicationStorage storage) {
			storages.put(storage.getStorageId(), storage);
			return (B) this;
		}

		public B setExternalAvailable(boolean externalAvailable) {
			this.externalAvailable = externalAvailable;
			return (B) this;
		}
	}
}
