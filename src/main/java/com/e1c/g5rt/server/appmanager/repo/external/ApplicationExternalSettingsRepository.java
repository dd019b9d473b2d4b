/*
 * Turns application settings objects into flat string maps kept through ApplicationDatabaseFacade,
 * and turns those maps back into settings builders. On the write path, save and
 * saveApplicationRecord build an ExternalSettings record from a main key/value map plus one value
 * map per storage UUID, then write it under the application id. On the read path, loadSettings and
 * loadStatefulSettings fetch a record by application id or, if that is absent, by database, and
 * pass it to fillSettingsBuilder. toRecord and fillSettingsBuilder must stay symmetric: each
 * settings kind writes an "applicationType" tag and its own keys, and reading requires the tag to
 * match the builder kind. Every facade call runs through execute, which rethrows
 * RepositoryException as ApplicationExternalRepositoryUnavailableException.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.AppTypeKind.ANS_APP_TYPE;
import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.AppTypeKind.DEFAULT_APP_TYPE;
import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.AppTypeKind.EMBEDDED_APP_TYPE;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings.AnsApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings.DefaultApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryReadException;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IAllowedAuthsSerializer;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IPermissionsKeyValueSerializer;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade.ExternalSettings;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.AppTypeKind;
import com.e1c.g5rt.server.appmanager.repo.external.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.repo.external.internal.RepositoryException;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.threeten.bp.ZoneId;

/**
 * Collects different methods for interacting with the application settings through the repository
 */
@Repository("AppManager.ApplicationExternalSettingsRepository")
public class ApplicationExternalSettingsRepository implements IApplicationExternalSettingsRepository {

	/**
	 * Facade behind every read and write; it is used only inside lambdas passed to execute, so its
	 * RepositoryException is always translated.
	 */
	private final ApplicationDatabaseFacade client;

	/**
	 * Spreads permissions over several entries merged into the main map with putAll, and reads
	 * them back from that whole map, so its keys share one namespace with the fixed keys used
	 * here.
	 */
	private final IPermissionsKeyValueSerializer permissionsSerializer;

	/**
	 * Packs the default kind's allowed auths into the single "allowedAuths" string and unpacks it
	 * on load.
	 */
	private final IAllowedAuthsSerializer allowedAuthsSerializer;

	@Autowired
	ApplicationExternalSettingsRepository(
		ApplicationDatabaseFacade client,
		IPermissionsKeyValueSerializer permissionsSerializer,
		IAllowedAuthsSerializer allowedAuthsSerializer) {
		this.client = client;
		this.permissionsSerializer = permissionsSerializer;
		this.allowedAuthsSerializer = allowedAuthsSerializer;
	}

	/**
	 * Rejects null, then builds the whole record before any facade call, so an unsupported
	 * settings class fails with UnsupportedOperationException and nothing is written.
	 */
	public void save(ApplicationSettings applicationSettings) {
		if (applicationSettings == null) {
			throw new IllegalArgumentException(
				"applicationSettings can't be null."
			);
		}

		// toRecord runs outside execute, so its own exceptions reach the caller unwrapped.
		ExternalSettings record = toRecord(applicationSettings);

		execute((client) -> {
			client.writeSettings(applicationSettings.applicationId(), record);
			return null;
		});
	}

	/**
	 * Writes the main record with only defaultStorageId and settingsVersion, plus one detail map
	 * per storage keyed by storage id. Two storages with the same id make Collectors.toMap throw
	 * IllegalStateException.
	 */
	public void saveApplicationRecord(G5ApplicationId applicationId, Version version, UUID defaultStorageId, List<ApplicationStorage> storages) {
		// A null defaultStorageId or version fails here with NullPointerException, before anything
		// is written.
		final var appMainRecord = Map.of("defaultStorageId", defaultStorageId.toString(),
			"settingsVersion", version.toString());
		// Storage maps come from the same serializeStorage as toRecord, so fillSettingsBuilder
		// reads both kinds of record in the same way.
		final var details = storages.stream()
			.collect(Collectors.toMap(ApplicationStorage::getStorageId, this::serializeStorage));
		final var record = new ExternalSettings(appMainRecord, details);
		execute((client) -> {
			client.writeSettings(applicationId, record);
			return null;
		});
	}

	/**
	 * The application id wins when both the id and the database are set; the database is used only
	 * when the id is null.
	 */
	public void loadSettings(ApplicationSettingsBuilder<?> settingsBuilder) {
		if (settingsBuilder == null) {
			throw new IllegalArgumentException("settingsBuilder can't be null.");
		}
		final ExternalSettings record;
		if (settingsBuilder.getApplicationId() != null) {
			record = execute(client -> client.loadSettings(settingsBuilder.getApplicationId()));
		} else if (settingsBuilder.getDatabase() != null) {
			// The builder has no id on this path, so fillSettingsBuilder skips its consistency
			// check and takes the id from the record.
			record = execute(client -> client.loadSettingsFrom(settingsBuilder.getDatabase()));
		} else {
			throw new IllegalArgumentException("Either applicationId or database must be present");
		}

		fillSettingsBuilder(settingsBuilder, record);
	}

	/**
	 * Loads the inner builder with the same id-then-database lookup as loadSettings, then reads
	 * the state and the optional error message from that record, using the keys
	 * ApplicationStateRepository writes.
	 */
	public void loadStatefulSettings(StatefulApplicationSettingsBuilder settingsBuilder) {
		if (settingsBuilder == null) {
			throw new IllegalArgumentException("settingsBuilder can't be null.");
		}
		final ExternalSettings record;
		final var applicationSettingsBuilder = settingsBuilder.getSettingsBuilder();
		if (applicationSettingsBuilder.getApplicationId() != null) {
			record = execute(client -> client.loadSettings(applicationSettingsBuilder.getApplicationId()));
		} else if (applicationSettingsBuilder.getDatabase() != null) {
			record = execute(client -> client.loadSettingsFrom(applicationSettingsBuilder.getDatabase()));
		} else {
			throw new IllegalArgumentException("Either applicationId or database must be present");
		}
		fillSettingsBuilder(applicationSettingsBuilder, record);
		// A record with no "_state" makes valueOf throw NullPointerException; a name outside
		// ApplicationStateType throws IllegalArgumentException.
		settingsBuilder.setStateType(ApplicationStateType
			.valueOf(record.getValues().get("_state")));
		// Only the English key decides whether a message is attached; the Russian text may still
		// be null.
		if (!record.getValues().containsKey("_errorMessage_En")) {
			return;
		}
		settingsBuilder.setErrorMessage(ApplicationErrorMessage.builder()
			.setApplicationId(applicationSettingsBuilder.getApplicationId())
			.setEnMessage(record.getValues().get("_errorMessage_En"))
			.setRuMessage(record.getValues().get("_errorMessage_Ru"))
			.build());
	}

	public void delete(G5ApplicationId applicationId) {
		if (applicationId == null) {
			throw new IllegalArgumentException("applicationId can't be null.");
		}

		// Removal goes through execute like every other facade call, so a storage failure surfaces
		// as ApplicationExternalRepositoryUnavailableException.
		execute((client) -> {
			client.clearSettings(applicationId);
			return null;
		});
	}

	@Nonnull
	private ExternalSettings toRecord(ApplicationSettings applicationSettings) {
		// Main map of string keys; the storage maps are built separately below.
		final Map<String, String> settings = new HashMap<>(16);

		// Every kind stores the id as a string; fillSettingsBuilder parses it back with
		// fromBase64String.
		settings.put("applicationId", applicationSettings.applicationId().serializeToString());

		// Each branch writes the shared keys (description, names, locale, key, version,
		// permissions, defaultStorageId) plus its own, and tags the map so loading can check the
		// kind.
		if (applicationSettings instanceof DefaultApplicationSettings) {
			settings.put(
				"applicationType",
				ExternalRepoConstants.AppSettingKeys.AppTypeKind.DEFAULT_APP_TYPE.name()
			);
			settings.put("description", applicationSettings.description());
			settings.put("displayName", applicationSettings.displayName());
			settings.put("defaultLocale", applicationSettings.defaultLocale());
			settings.put(
				"anonymousUserBinaryDataKey",
				applicationSettings.anonymousUserBinaryDataKey().serializeToString()
			);
			settings.put(
				"settingsVersion",
				applicationSettings.compoundVersion().externalVersion().toString()
			);
			settings.putAll(permissionsSerializer.serialize(applicationSettings.permissions()));
			settings.put("devMode", applicationSettings.isDevelopmentMode().toString());

			settings.put(
				"autostartingScheduledJobsEnabled",
				applicationSettings.autostartingScheduledJobsEnabled().toString()
			);
			settings.put(
				"autostartingEsbEnabled",
				applicationSettings.autostartingEsbEnabled().toString()
			);
			// Stores the AND of the two flags, for example jobs true and ESB false gives "false";
			// parseAutostartFlag falls back to this key when a record lacks a per-flag key.
			settings.put(
				"autostartingProcessesEnabled",
				Boolean.toString(applicationSettings.autostartingScheduledJobsEnabled() &&
					applicationSettings.autostartingEsbEnabled())
			);

			// The casts cannot fail because this branch runs only after the instanceof check
			// above.
			settings.put(
				"debugEnabled",
				((DefaultApplicationSettings) applicationSettings).isDebugEnabled().toString()
			);

			settings.put(
				"allowedAuths",
				allowedAuthsSerializer.serialize(((DefaultApplicationSettings) applicationSettings).allowedAuths())
			);
			settings.put(
				"maxDataUploadSizeKb",
				applicationSettings.maxDataUploadSizeKb().toString()
			);
			settings.put(
				"anonymousUserDataUploadEnabled",
				applicationSettings.anonymousUserDataUploadEnabled().toString()
			);

			// Stored as the zone id string; loading rebuilds it with ZoneId.of.
			settings.put("timeZone", applicationSettings.timeZone().getId());

			settings.put("defaultStorageId", applicationSettings.getDefaultStorageId().toString());

		} else if (applicationSettings instanceof AnsApplicationSettings) {
			settings.put(
				"applicationType",
				ExternalRepoConstants.AppSettingKeys.AppTypeKind.ANS_APP_TYPE.name()
			);
			settings.put("description", applicationSettings.description());
			settings.put("displayName", applicationSettings.displayName());
			settings.put("defaultLocale", applicationSettings.defaultLocale());
			settings.put(
				"anonymousUserBinaryDataKey",
				applicationSettings.anonymousUserBinaryDataKey().serializeToString()
			);
			settings.put(
				"settingsVersion",
				applicationSettings.compoundVersion().externalVersion().toString()
			);
			settings.putAll(permissionsSerializer.serialize(applicationSettings.permissions()));
			// Only the ANS kind writes "v8Url"; fillSettingsBuilder reads it only for
			// AnsApplicationSettingsBuilder.
			settings.put("v8Url", ((AnsApplicationSettings) applicationSettings).v8Url());

			settings.put("defaultStorageId", applicationSettings.getDefaultStorageId().toString());

		} else if (applicationSettings instanceof EmbeddedApplicationSettings) {
			settings.put(
				"applicationType",
				ExternalRepoConstants.AppSettingKeys.AppTypeKind.EMBEDDED_APP_TYPE.name()
			);
			settings.put("description", applicationSettings.description());
			settings.put("displayName", applicationSettings.displayName());
			settings.put("defaultLocale", applicationSettings.defaultLocale());
			settings.put(
				"anonymousUserBinaryDataKey",
				applicationSettings.anonymousUserBinaryDataKey().serializeToString()
			);
			settings.put(
				"settingsVersion",
				applicationSettings.compoundVersion().externalVersion().toString()
			);
			settings.putAll(permissionsSerializer.serialize(applicationSettings.permissions()));

			// The embedded kind writes only the shared keys.
			settings.put("defaultStorageId", applicationSettings.getDefaultStorageId().toString());

		} else {
			// Any other settings class is rejected here, before any write.
			throw new UnsupportedOperationException(applicationSettings.getClass().getName() + " is not supported.");
		}
		// Sized to the storage count; a repeated storage id keeps the last storage, whereas
		// saveApplicationRecord throws instead.
		final Map<UUID, Map<String, String>> storages = new HashMap<>(applicationSettings.getStorages().size());
		for (var s: applicationSettings.getStorages()) {
			storages.put(s.getStorageId(), serializeStorage(s));
		}
		return new ExternalSettings(settings, storages);
	}

	@Nonnull
	private Map<String, String> serializeStorage(final ApplicationStorage storage) {
		// The empty prefix given to populateValues matches the "" prefix that fillSettingsBuilder
		// passes when it rebuilds ApplicationStorage.
		final Map<String, String> values = new HashMap<>();
		storage.populateValues("", values);
		return values;
	}

	/**
	 * Fills the builder from the record's main map, checks that the stored id and applicationType
	 * agree with the builder, then adds every stored storage. Parsing follows the key layout
	 * written by toRecord.
	 */
	private void fillSettingsBuilder(
		ApplicationSettingsBuilder<?> settingsBuilder,
		ExternalSettings settings) {
		final var values = settings.getValues();

		// The stored id is decoded once and used both for the consistency check and as the
		// builder's id.
		final G5ApplicationId applicationId = G5ApplicationId.fromBase64String(values.get("applicationId"));

		// A builder that already holds an id must match the record; a mismatch throws
		// ApplicationExternalRepositoryReadException with both ids in its message.
		if (settingsBuilder.getApplicationId() != null &&
			!settingsBuilder.getApplicationId().equals(applicationId)) {
			throw new ApplicationExternalRepositoryReadException(
				() -> IMessageList.Messages.appIdInconsistency(settingsBuilder.getApplicationId(), applicationId)
			);
		}
		settingsBuilder.setApplicationId(applicationId);

		if (settingsBuilder instanceof DefaultApplicationSettingsBuilder) {
			// A missing "applicationType" makes valueOf throw NullPointerException; an unknown
			// name throws IllegalArgumentException.
			AppTypeKind appTypeKind = AppTypeKind
				.valueOf(values.get("applicationType"));
			if (appTypeKind != DEFAULT_APP_TYPE) {
				throw new IllegalArgumentException(
					"Application type expected to be " + DEFAULT_APP_TYPE +
						" but it is " + appTypeKind + "."
				);
			}

			DefaultApplicationSettingsBuilder builder = (DefaultApplicationSettingsBuilder) settingsBuilder;

			builder.setDescription(values.get("description"));
			builder.setDisplayName(values.get("displayName"));
			builder.setDefaultLocale(values.get("defaultLocale"));
			builder.setAnonymousUserBinaryDataKey(G5AesSivKey.deserializeFromString(
				values.get("anonymousUserBinaryDataKey")
			));
			// The version string is handed to the builder unparsed.
			builder.setExternalVersion(values.get("settingsVersion"));
			builder.setPermissions(permissionsSerializer.deserialize(values));
			// Boolean.parseBoolean returns false for a missing key or any text other than "true",
			// ignoring case.
			builder.setDevMode(Boolean.parseBoolean(values.get("devMode")));
			builder.setAutostartingScheduledJobsEnabled(parseAutostartFlag(values,
				"autostartingScheduledJobsEnabled"));
			builder.setAutostartingEsbEnabled(parseAutostartFlag(values,
				"autostartingEsbEnabled"));
			builder.setDebugEnabled(Boolean.parseBoolean(values.get("debugEnabled")));
			// When the key is missing, the builder keeps whatever allowed auths it already had.
			if (values.get("allowedAuths") != null) {
				builder.setAllowedAuths(allowedAuthsSerializer.deserialize(values.get("allowedAuths")));
			}
			// A missing or non-numeric value throws NumberFormatException.
			builder.setMaxDataUploadSizeKb(Long.parseLong(values.get("maxDataUploadSizeKb")));
			builder.setAnonymousUserDataUploadEnabled(
				Boolean.parseBoolean(values.get("anonymousUserDataUploadEnabled"))
			);

			builder.setTimeZone(ZoneId.of(values.get("timeZone")));

			// The storage id must be a valid UUID string; a missing key fails here.
			builder.setDefaultStorageId(UUID.fromString(values.get("defaultStorageId")));

		} else if (settingsBuilder instanceof AnsApplicationSettingsBuilder) {
			AppTypeKind appTypeKind = AppTypeKind
				.valueOf(values.get("applicationType"));
			if (appTypeKind != ANS_APP_TYPE) {
				throw new IllegalArgumentException(
					"Application type expected to be " + ANS_APP_TYPE +
						" but it is " + appTypeKind + "."
				);
			}

			AnsApplicationSettingsBuilder builder = (AnsApplicationSettingsBuilder) settingsBuilder;

			builder.setDescription(values.get("description"));
			builder.setDisplayName(values.get("displayName"));
			builder.setDefaultLocale(values.get("defaultLocale"));
			builder.setAnonymousUserBinaryDataKey(G5AesSivKey.deserializeFromString(
				values.get("anonymousUserBinaryDataKey")
			));
			builder.setExternalVersion(values.get("settingsVersion"));
			builder.setPermissions(permissionsSerializer.deserialize(values));
			builder.setV8Url(values.get("v8Url"));

			builder.setDefaultStorageId(UUID.fromString(values.get("defaultStorageId")));

		} else if (settingsBuilder instanceof EmbeddedApplicationSettingsBuilder) {
			AppTypeKind appTypeKind = AppTypeKind
				.valueOf(values.get("applicationType"));
			if (appTypeKind != EMBEDDED_APP_TYPE) {
				throw new IllegalArgumentException(
					"Application type expected to be " + EMBEDDED_APP_TYPE +
						" but it is " + appTypeKind + "."
				);
			}

			EmbeddedApplicationSettingsBuilder builder = (EmbeddedApplicationSettingsBuilder) settingsBuilder;

			builder.setDescription(values.get("description"));
			builder.setDisplayName(values.get("displayName"));
			builder.setDefaultLocale(values.get("defaultLocale"));
			builder.setAnonymousUserBinaryDataKey(G5AesSivKey.deserializeFromString(
				values.get("anonymousUserBinaryDataKey")
			));
			builder.setExternalVersion(values.get("settingsVersion"));
			builder.setPermissions(permissionsSerializer.deserialize(values));

			builder.setDefaultStorageId(UUID.fromString(values.get("defaultStorageId")));

		} else {
			throw new UnsupportedOperationException(settingsBuilder.getClass().getName() + " is not supported.");
		}

		// The record's storage map is keyed by storage UUID; each entry becomes an
		// ApplicationStorage with the same empty prefix used when it was written.
		for (var entry : settings.getStorages().entrySet()) {
			settingsBuilder.putStorage(new ApplicationStorage(entry.getKey(), "", entry.getValue()));
		}
	}

	/**
	 * Reads a per-flag key and falls back to the combined "autostartingProcessesEnabled" key when
	 * it is absent; for example, with no "autostartingEsbEnabled" and combined "true", the result
	 * is true, and with neither key it is false.
	 */
	private Boolean parseAutostartFlag(
		Map<String, String> values, String newFlagKey) {
		String flag = values.get(newFlagKey);
		if (flag != null) {
			return Boolean.valueOf(flag);
		} else {
			return Boolean.valueOf(values.get("autostartingProcessesEnabled"));
		}
	}

	/**
	 * Runs one facade operation and rethrows RepositoryException as
	 * ApplicationExternalRepositoryUnavailableException; any other runtime exception passes
	 * through unchanged.
	 */
	private <T> T execute(Function<ApplicationDatabaseFacade, T> function) {
		try {
			return function.apply(client);
		} catch (RepositoryException e) {
			throw new ApplicationExternalRepositoryUnavailableException(e);
		}
	}
}
