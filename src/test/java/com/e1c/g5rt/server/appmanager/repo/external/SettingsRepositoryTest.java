/*
 * Tests the external settings repositories against applications that Fixture.migrated() has
 * prepared. The safe repository saves settings and fills builders, and the plain repository loads
 * a record into a builder in place. The cases cover each application type, lookup by id or by
 * database settings, records that belong to another application or type, and stateful builders
 * that carry state and an error message. They also check how an unreachable database affects the
 * availability manager, and how deletion and storage saves change the stored record. The facade is
 * used directly to plant bad values and to inspect what was written.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;
import com.e1c.g5rt.app.manager.domain.allowedauth.ServiceType;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryReadException;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationExternalRepositoryAvailabilityManager;
import com.e1c.g5rt.server.appmanager.system.SystemFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SettingsRepositoryTest {
	private final SafeApplicationExternalSettingsRepository safe = bean(SafeApplicationExternalSettingsRepository.class);
	private final ApplicationExternalSettingsRepository repository = bean(ApplicationExternalSettingsRepository.class);
	/**
	 * The facade reads and writes raw record properties without the repositories, so tests can
	 * corrupt a value or check the stored keys.
	 */
	private final ApplicationDatabaseFacade facade = bean(ApplicationDatabaseFacade.class);
	/**
	 * The manager's per-application flag is what the unreachable-database tests assert on.
	 */
	private final ApplicationExternalRepositoryAvailabilityManager availability =
		bean(ApplicationExternalRepositoryAvailabilityManager.class);

	@Test
	void savesEachApplicationTypeWithStoragesAndPermissions() {
		// Each entry builds the fixture's settings as one application type. The list at the same
		// index in emptyBuilders gives a builder of that same type holding only the id, so each
		// load hits a record of its own type; a mismatch would fail as in
		// refusesRecordOfAnotherApplicationType.
		List<Function<Fixture, ApplicationSettingsBuilder<?>>> kinds = List.of(
			Fixture::defaults,
			app -> app.fill(AnsApplicationSettings.builder()).setV8Url("http://v8"),
			app -> app.fill(EmbeddedApplicationSettings.builder()));
		List<Function<Fixture, ApplicationSettingsBuilder<?>>> emptyBuilders = List.of(
			app -> DefaultApplicationSettings.builder().setApplicationId(app.id),
			app -> AnsApplicationSettings.builder().setApplicationId(app.id),
			app -> EmbeddedApplicationSettings.builder().setApplicationId(app.id));
		List<ApplicationSettings> loadedOnes = new ArrayList<>();
		for (int i = 0; i < kinds.size(); i++) {
			// A fresh migrated fixture per kind keeps the three saved records apart.
			Fixture app = new Fixture().migrated();
			ApplicationSettings saved = kinds.get(i).apply(app).build();
			safe.saveSettings(saved);

			ApplicationSettingsBuilder<?> builder = emptyBuilders.get(i).apply(app);
			// loadSettings fills the given builder in place; it is built only after the load.
			repository.loadSettings(builder);
			ApplicationSettings loaded = builder.build();
			loadedOnes.add(loaded);
			assertEquals("App", loaded.displayName());
			assertEquals(app.version, loaded.compoundVersion().externalVersion());
			assertEquals(app.storage1, loaded.getDefaultStorageId());
			assertEquals(storages(saved), storages(loaded));
			// The expected hosts are the values that the fixture fills, so this checks permissions
			// survive a save and load for every type.
			assertEquals(List.of("a.example", "b.example"), loaded.permissions().getHttpPermissions().getWhitelist());
			assertEquals(saved.permissions().getFsPermissions(), loaded.permissions().getFsPermissions());
			assertTrue(loaded.permissions().isEnvVarReadAllowed());
			// The binary data key is compared by its serialized string form.
			assertEquals(saved.anonymousUserBinaryDataKey().serializeToString(),
				loaded.anonymousUserBinaryDataKey().serializeToString());
		}
		// Index 0 is the default type and index 1 the ANS type. Only those types have the extra
		// fields that are checked below.
		DefaultApplicationSettings loadedDefault = (DefaultApplicationSettings) loadedOnes.get(0);
		assertEquals(List.of(new AllowedAuth(ServiceType.EXTERNAL, "sso", true)), loadedDefault.allowedAuths());
		assertEquals(512L, loadedDefault.maxDataUploadSizeKb());
		assertEquals("Europe/Moscow", loadedDefault.timeZone().getId());
		assertTrue(loadedDefault.isDebugEnabled());
		assertTrue(loadedDefault.autostartingEsbEnabled());
		assertFalse(loadedDefault.autostartingScheduledJobsEnabled());
		assertEquals("http://v8", ((AnsApplicationSettings) loadedOnes.get(1)).v8Url());
	}

	@Test
	void loadsByApplicationIdOrByDatabaseSettings() {
		Fixture app = new Fixture().migrated();
		DefaultApplicationSettings.DefaultApplicationSettingsBuilder byId =
			DefaultApplicationSettings.builder().setApplicationId(app.id);
		// A builder holding only an id is expected to come back filled from the record and marked
		// externally available.
		safe.saveSettingsBuilder(byId);
		assertTrue(byId.build().isExternalAvailable());
		assertEquals("App", byId.build().displayName());

		DefaultApplicationSettings.DefaultApplicationSettingsBuilder byDatabase =
			DefaultApplicationSettings.builder().setDatabase(app.database);
		// A builder holding only database settings gets its application id from the record it
		// reads, as the next assertion checks.
		safe.saveSettingsBuilder(byDatabase);
		assertEquals(app.id, byDatabase.getApplicationId());
		assertEquals("Description", byDatabase.build().description());

		// A builder with neither an id nor database settings is refused before any read.
		assertThrows(IllegalArgumentException.class, () -> repository.loadSettings(DefaultApplicationSettings.builder()));
	}

	@Test
	void refusesRecordOfAnotherApplication() {
		Fixture stored = new Fixture().migrated();
		Fixture asked = new Fixture();
		// Registers the stored application's database under the asked id, so reading for the asked
		// id finds a record that belongs to another application.
		bean(SystemFacade.class).getApplications().putDatabaseSettings(asked.id, stored.database);

		ApplicationExternalRepositoryReadException error = assertThrows(ApplicationExternalRepositoryReadException.class,
			() -> safe.saveSettingsBuilder(DefaultApplicationSettings.builder().setApplicationId(asked.id)));
		String message = error.getMessage();
		// The message must show the id that was asked for before the id found in the record.
		assertTrue(message.indexOf(asked.id.serializeToString()) < message.indexOf(stored.id.serializeToString()),
			"the manager's id comes first: " + message);
	}

	@Test
	void refusesRecordOfAnotherApplicationType() {
		Fixture app = new Fixture().migrated();
		IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
			() -> repository.loadSettings(AnsApplicationSettings.builder().setApplicationId(app.id)));
		// Asking for an ANS builder on this fixture's record is refused, and the message must name
		// DEFAULT_APP_TYPE.
		assertTrue(error.getMessage().contains("DEFAULT_APP_TYPE"));
	}

	@Test
	void loadsStatefulSettingsWithStateAndErrorMessage() {
		Fixture app = new Fixture().migrated();
		// State and a bilingual error message are saved first, so the stateful load can return
		// them together with the settings.
		bean(ApplicationStateRepository.class).saveStateWithMessage(new ApplicationState(app.id, ApplicationStateType.STOPPED),
			ApplicationErrorMessage.builder().setEnMessage("failed").setRuMessage("сбой").build(), app.version);

		StatefulApplicationSettingsBuilder builder =
			new StatefulApplicationSettingsBuilder(DefaultApplicationSettings.builder().setApplicationId(app.id));
		// One call fills three things: the state type, the error message and the wrapped settings
		// builder.
		safe.saveStatefulSettings(builder);
		assertEquals(ApplicationStateType.STOPPED, builder.getStateType());
		assertEquals("failed", builder.getErrorMessage().getEnMessage());
		assertEquals("сбой", builder.getErrorMessage().getRuMessage());
		assertEquals("App", builder.getSettingsBuilder().build().displayName());
		assertTrue(builder.getSettingsBuilder().build().isExternalAvailable());
	}

	@Test
	void readErrorBecomesTheBuildersErrorMessage() {
		Fixture app = new Fixture().migrated();
		// Writes malformed JSON under the SSH permission key through the facade directly, which
		// bypasses the serializer's checks.
		facade.setProperty(app.id, "perm_ssh_v1", "{not json", app.version, null);

		StatefulApplicationSettingsBuilder builder =
			new StatefulApplicationSettingsBuilder(DefaultApplicationSettings.builder().setApplicationId(app.id));
		// The read error does not escape. The state stays null, the error text and the raw value
		// become the English message, and the settings are marked not externally available.
		safe.saveStatefulSettings(builder);
		assertNull(builder.getStateType());
		assertEquals("Не удаётся прочитать описание права приложения: {not json", builder.getErrorMessage().getEnMessage());
		assertFalse(builder.getSettingsBuilder().build().isExternalAvailable());
	}

	@Test
	void unreachableDatabaseMarksBuilderIncompleteAndIncompleteSettingsAreRefused() {
		Fixture app = new Fixture().migrated();
		// From here the application's database is unreachable until reachable() is called.
		app.unreachable();
		StatefulApplicationSettingsBuilder builder =
			new StatefulApplicationSettingsBuilder(DefaultApplicationSettings.builder().setApplicationId(app.id));
		// Even though the database cannot be reached, the call returns normally. It leaves an
		// incomplete builder and records the application as unavailable, and saving settings built
		// from that builder is refused.
		safe.saveStatefulSettings(builder);
		ApplicationSettings incomplete = builder.getSettingsBuilder().build();
		assertFalse(incomplete.isExternalAvailable());
		assertFalse(availability.isRepositoryAvailable(app.id));
		assertThrows(IllegalArgumentException.class, () -> safe.saveSettings(incomplete));

		// A later successful read sets the availability flag back to true.
		app.reachable();
		safe.saveSettingsBuilder(DefaultApplicationSettings.builder().setApplicationId(app.id));
		assertTrue(availability.isRepositoryAvailable(app.id));
	}

	@Test
	void deletesSettingsAndStorages() {
		Fixture app = new Fixture().migrated();
		safe.deleteApplication(app.id);
		// After deletion, the facade still returns a record, but its values and storages are both
		// empty maps.
		ApplicationDatabaseFacade.ExternalSettings left = facade.loadSettings(app.id);
		assertEquals(Map.of(), left.getValues());
		assertEquals(Map.of(), left.getStorages());

		app.unreachable();
		// Deleting while the database is unreachable throws and also records the application as
		// unavailable.
		assertThrows(ApplicationExternalRepositoryUnavailableException.class, () -> safe.deleteApplication(app.id));
		assertFalse(availability.isRepositoryAvailable(app.id));
	}

	@Test
	void savesApplicationRecordWithItsStorages() {
		Fixture app = new Fixture().migrated();
		UUID storage3 = UUID.randomUUID();
		// Saves a new default storage id together with two storages: an update of storage1 and the
		// new storage3.
		safe.saveApplicationStorage(app.id, app.version, storage3, List.of(
			new ApplicationStorage(app.storage1, "", Map.of("kind", "files2")),
			new ApplicationStorage(storage3, "", Map.of("kind", "new"))));

		ApplicationDatabaseFacade.ExternalSettings record = facade.loadSettings(app.id);
		assertEquals(storage3.toString(), record.getValues().get("defaultStorageId"));
		assertEquals(app.version.toString(), record.getValues().get("settingsVersion"));
		assertEquals("App", record.getValues().get("displayName"));
		assertEquals(Set.of(app.storage1, storage3), record.getStorages().keySet());
		// The given kind replaces the stored one, while size "10", which is not passed here, stays
		// from the fixture's record. Storage properties are therefore merged, not replaced.
		assertEquals(Map.of("kind", "files2", "size", "10"), record.getStorages().get(app.storage1));
	}

	@Test
	void saveApplicationStorageRecordsAvailability() {
		Fixture app = new Fixture().migrated();
		List<ApplicationStorage> storages = List.of(new ApplicationStorage(app.storage1, "", Map.of("kind", "files")));
		app.unreachable();
		// A failed storage save records unavailability, and a later successful save clears it.
		assertThrows(ApplicationExternalRepositoryUnavailableException.class,
			() -> safe.saveApplicationStorage(app.id, app.version, app.storage1, storages));
		assertFalse(availability.isRepositoryAvailable(app.id));

		app.reachable();
		safe.saveApplicationStorage(app.id, app.version, app.storage1, storages);
		assertTrue(availability.isRepositoryAvailable(app.id));
	}

	/**
	 * Maps storage id to properties so the checks ignore list order. Collectors.toMap would throw
	 * IllegalStateException on a duplicate storage id.
	 */
	private static Map<UUID, Map<String, String>> storages(ApplicationSettings settings) {
		return settings.getStorages().stream()
			.collect(Collectors.toMap(ApplicationStorage::getStorageId, ApplicationStorage::getProperties));
	}
}
