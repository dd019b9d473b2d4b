/*
 * Tests the user list repository on migrated fixtures. It registers several lists and reads them
 * back by application, by id, as the default and as a summary of ids. It also saves, updates and
 * deletes lists one by one or all together, and checks the errors when there is no default or the
 * list to update is missing.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository.ApplicationUserListInfo;
import com.e1c.g5rt.server.appmanager.repo.external.internal.RepositoryException;

import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UserListRepositoryTest {
	private final ApplicationUserListRepository repository = bean(ApplicationUserListRepository.class);

	@Test
	void registersSeveralAndReadsThemBack() {
		Fixture app = new Fixture();
		app.migrated(app.userList(true));
		AppUserList main = app.userList(true);
		AppUserList extra = app.userList(false);
		// The second argument of userList marks whether the list is the default, so main is the
		// default and extra is not.
		repository.register(List.of(main, extra));

		// Compared as sets, because the order of getUserLists is not asserted.
		assertEquals(Set.of(main, extra), new HashSet<>(repository.getUserLists(app.id)));
		assertEquals(main, repository.getDefaultUserList(app.id));
		assertEquals(Optional.of(extra), repository.findUserList(extra.userListId(), app.id));
		// An unknown list id gives an empty Optional, not an error.
		assertEquals(Optional.empty(), repository.findUserList(UUID.randomUUID(), app.id));
		ApplicationUserListInfo info = repository.getUserListInfo(app.id);
		assertEquals(main.userListId(), info.getDefaultUserListId());
		assertEquals(Set.of(main.userListId(), extra.userListId()), new HashSet<>(info.getUserListIds()));
	}

	@Test
	void savesUpdatesAndDeletes() {
		Fixture app = new Fixture().migrated();
		AppUserList main = app.userList(true);
		AppUserList extra = app.userList(false);
		repository.saveUserList(main);
		repository.saveUserList(extra);
		// The update keeps extra's id and sets both flags to false, so findUserList must return
		// the replaced value.
		AppUserList updated = AppUserList.newBuilder().withAppId(app.id).withUserListId(extra.userListId())
			.withDefault(false).withConnectOnLogin(false).createAppUserList();
		repository.updateUserList(updated);
		assertEquals(Optional.of(updated), repository.findUserList(extra.userListId(), app.id));

		// Deleting the default list leaves none: getDefaultUserList then throws
		// IllegalStateException and getUserListInfo throws NoSuchElementException.
		repository.deleteUserList(main);
		assertEquals(List.of(updated), repository.getUserLists(app.id));
		assertThrows(IllegalStateException.class, () -> repository.getDefaultUserList(app.id));
		assertThrows(NoSuchElementException.class, () -> repository.getUserListInfo(app.id));

		repository.deleteAllUserLists(app.id);
		assertEquals(List.of(), repository.getUserLists(app.id));
	}

	@Test
	void updateOfAMissingListIsRefused() {
		Fixture app = new Fixture().migrated();
		// Updating a list that was never saved fails with a RepositoryException that wraps an
		// IllegalStateException, and nothing is inserted.
		RepositoryException error = assertThrows(RepositoryException.class, () -> repository.updateUserList(app.userList(true)));
		assertEquals(IllegalStateException.class, error.getCause().getClass());
		assertEquals(List.of(), repository.getUserLists(app.id));
		assertThrows(IllegalArgumentException.class, () -> repository.saveUserList(null));
	}
}
