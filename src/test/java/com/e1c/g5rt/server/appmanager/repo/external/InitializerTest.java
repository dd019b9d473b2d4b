/*
 * Checks the initializer against real databases. It covers a full migration that the settings,
 * state and user-list repositories read back, a repeat migration that replaces earlier data, and a
 * failing one that leaves the record empty. It also covers a storage-only migration with its
 * argument checks. Each test makes its own Fixture, so its database is fresh.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryInitializer;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class InitializerTest {
	private final IApplicationExternalRepositoryInitializer initializer = bean(IApplicationExternalRepositoryInitializer.class);
	private final ApplicationUserListRepository userLists = bean(ApplicationUserListRepository.class);

	@Test
	void migratesSettingsUserListsAndStateThenLoadsThem() {
		Fixture app = new Fixture();
		AppUserList main = app.userList(true);
		AppUserList extra = app.userList(false);
		// STARTING instead of the fixture's RUNNING shows that the state really comes from this
		// call.
		initializer.migrate(app.defaults().build(), ApplicationStateType.STARTING, List.of(main, extra));

		StatefulApplicationSettingsBuilder loaded =
			new StatefulApplicationSettingsBuilder(DefaultApplicationSettings.builder().setApplicationId(app.id));
		// Fills the builder, which is seeded with the id, from the database.
		bean(SafeApplicationExternalSettingsRepository.class).saveStatefulSettings(loaded);
		assertEquals("App", loaded.getSettingsBuilder().build().displayName());
		assertEquals(ApplicationStateType.STARTING, loaded.getStateType());
		assertEquals(ApplicationStateType.STARTING,
			bean(SafeApplicationExternalStateRepository.class).getState(app.id).orElseThrow().getState());
		assertEquals(main, userLists.getDefaultUserList(app.id));
		assertEquals(2, userLists.getUserLists(app.id).size());
	}

	@Test
	void migrateClearsWhatWasThereAndWritesAllOrNothing() {
		Fixture app = new Fixture();
		app.migrated(app.userList(true));
		AppUserList replacement = app.userList(true);
		initializer.migrate(app.defaults().setDisplayName("Renamed").build(), ApplicationStateType.STOPPED,
			List.of(replacement));
		// Only the replacement remains, so the earlier user list was removed rather than kept
		// beside it.
		assertEquals(List.of(replacement), userLists.getUserLists(app.id));

		// Arrays.asList is used because List.of rejects null itself, which would throw before
		// migrate is called.
		assertThrows(NullPointerException.class, () -> initializer.migrate(app.defaults().build(),
			ApplicationStateType.RUNNING, Arrays.asList((AppUserList) null)));
		ApplicationDatabaseFacade.ExternalSettings left = bean(ApplicationDatabaseFacade.class).loadSettings(app.id);
		// After the failed call the record has no values, no storages and no user lists, neither
		// the earlier migration's nor the new one's.
		assertEquals(Map.of(), left.getValues());
		assertEquals(Map.of(), left.getStorages());
		assertEquals(List.of(), userLists.getUserLists(app.id));
		assertThrows(IllegalArgumentException.class,
			() -> initializer.migrate(app.defaults().build(), null, List.of()));
	}

	@Test
	void migratesStoragesKeepingSettingsAndUserLists() {
		Fixture app = new Fixture();
		AppUserList main = app.userList(true);
		app.migrated(main);
		UUID storage3 = UUID.randomUUID();
		// storage3 replaces both fixture storages and becomes the default.
		initializer.migrateStorages(app.id, app.database, storage3,
			List.of(new ApplicationStorage(storage3, "", Map.of("kind", "moved"))));

		ApplicationDatabaseFacade.ExternalSettings record = bean(ApplicationDatabaseFacade.class).loadSettings(app.id);
		assertEquals(Set.of(storage3), record.getStorages().keySet());
		assertEquals(storage3.toString(), record.getValues().get("defaultStorageId"));
		// The other values and the user lists from the full migration are untouched.
		assertEquals("App", record.getValues().get("displayName"));
		assertEquals(List.of(main), userLists.getUserLists(app.id));

		// A default id that is not among the given storages is rejected.
		assertThrows(IllegalArgumentException.class, () -> initializer.migrateStorages(app.id, app.database,
			UUID.randomUUID(), List.of(new ApplicationStorage(storage3, "", Map.of()))));
		// So is an empty storage list, even though storage3 is the current default.
		assertThrows(IllegalArgumentException.class,
			() -> initializer.migrateStorages(app.id, app.database, storage3, List.of()));
	}
}
