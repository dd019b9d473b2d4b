/*
 * Tests the application state repository on migrated fixtures. It saves and finds a state,
 * including a save through database settings passed in explicitly while the application's own
 * database is unreachable. It tells "no state" apart from "database unavailable", stores and reads
 * a bilingual error message with the state, and checks the facade's argument rules.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StateRepositoryTest {
	private final ApplicationStateRepository repository = bean(ApplicationStateRepository.class);

	@Test
	void savesAndFindsStateAlsoThroughGivenDatabaseSettings() {
		Fixture app = new Fixture().migrated();
		repository.saveState(new ApplicationState(app.id, ApplicationStateType.STOPPING), app.version);
		assertEquals(ApplicationStateType.STOPPING, repository.findState(app.id).orElseThrow().getState());

		// A second application is created before the first becomes unreachable, so the last
		// assertion can show its state was left alone.
		Fixture other = new Fixture().migrated();
		app.unreachable();
		Version next = new Version("next", app.id);
		// This succeeds while app is unreachable because it writes through the database settings
		// passed in. It also stores next as the record's settingsVersion.
		repository.saveStateWithDatabase(new ApplicationState(app.id, ApplicationStateType.STARTING), next, app.database);
		app.reachable();
		assertEquals(ApplicationStateType.STARTING, repository.findState(app.id).orElseThrow().getState());
		assertEquals(next.toString(), bean(ApplicationDatabaseFacade.class)
			.getProperties(app.id, List.of("settingsVersion")).get("settingsVersion"));
		// RUNNING is the state that a migrated fixture is expected to start with.
		assertEquals(ApplicationStateType.RUNNING, repository.findState(other.id).orElseThrow().getState());
	}

	@Test
	void noStateIsEmptyAndUnreachableDatabaseIsUnavailable() {
		Fixture app = new Fixture().migrated();
		// Deleting the settings record removes the state too, so findState gives an empty Optional
		// instead of throwing.
		bean(ApplicationExternalSettingsRepository.class).delete(app.id);
		assertEquals(Optional.empty(), repository.findState(app.id));

		app.unreachable();
		// Unlike a missing record, an unreachable database throws, and a null id is refused as an
		// argument error.
		assertThrows(ApplicationExternalRepositoryUnavailableException.class, () -> repository.findState(app.id));
		assertThrows(IllegalArgumentException.class, () -> repository.findState(null));
	}

	@Test
	void savesStateWithMessageAndFindsTheMessage() {
		Fixture app = new Fixture().migrated();
		assertEquals(Optional.empty(), repository.findErrorMessage(app.id));

		repository.saveStateWithMessage(new ApplicationState(app.id, ApplicationStateType.STOPPED),
			ApplicationErrorMessage.builder().setEnMessage("disk full").setRuMessage("диск полон").build(), app.version);
		ApplicationErrorMessage message = repository.findErrorMessage(app.id).orElseThrow();
		assertEquals("disk full", message.getEnMessage());
		assertEquals("диск полон", message.getRuMessage());
		assertEquals(app.id, message.getApplicationId());
		assertEquals(ApplicationStateType.STOPPED, repository.findState(app.id).orElseThrow().getState());

		// A null message still leaves a message entry, so the Optional is present and only its
		// English text is null.
		repository.saveStateWithMessage(new ApplicationState(app.id, ApplicationStateType.RUNNING), null, app.version);
		assertEquals(null, repository.findErrorMessage(app.id).orElseThrow().getEnMessage());
	}

	@Test
	void facadeRefusesNullKeysAndTheReservedVersionKey() {
		ApplicationDatabaseFacade facade = bean(ApplicationDatabaseFacade.class);
		G5ApplicationId id = new G5ApplicationId(UUID.randomUUID());
		Version version = new Version("v", id);
		// settingsVersion is reserved and is written only from the version argument, so a map
		// containing it is refused. HashMap is used because Map.of rejects null keys, and that
		// rejection would happen before the facade is called.
		HashMap<String, String> withVersion = new HashMap<>(Map.of("settingsVersion", "x"));
		assertThrows(IllegalArgumentException.class, () -> facade.setProperties(id, withVersion, version));
		HashMap<String, String> withNullKey = new HashMap<>();
		withNullKey.put(null, "x");
		assertThrows(IllegalArgumentException.class, () -> facade.setProperties(id, withNullKey, version));
		// A null version is refused, as is a null application id below.
		assertThrows(IllegalArgumentException.class, () -> facade.setProperty(id, "k", "v", null, null));
		assertThrows(IllegalArgumentException.class, () -> facade.getProperties(null, List.of("k")));
	}
}
