/*
 * Tests inTransaction, which runs a callback against one application's database and returns the
 * callback's result. Writes by the state and user list repositories inside the callback are
 * committed together. An exception rolls both back and reaches the caller. A nested transaction,
 * or a read of another application's database inside one, is refused.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryTransactionManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class TransactionManagerTest {
	private final IApplicationExternalRepositoryTransactionManager transactions =
		bean(IApplicationExternalRepositoryTransactionManager.class);
	private final ApplicationStateRepository states = bean(ApplicationStateRepository.class);
	private final ApplicationUserListRepository userLists = bean(ApplicationUserListRepository.class);

	@Test
	void runsSeveralCallsInOneTransaction() {
		Fixture app = new Fixture().migrated();
		AppUserList list = app.userList(true);
		// Both repository calls run inside the callback bound to app.id, and the callback's return
		// value becomes the result of inTransaction.
		String result = transactions.inTransaction(() -> {
			states.saveState(new ApplicationState(app.id, ApplicationStateType.STOPPED), app.version);
			userLists.register(List.of(list));
			return "done";
		}, app.id);
		assertEquals("done", result);
		assertEquals(ApplicationStateType.STOPPED, states.findState(app.id).orElseThrow().getState());
		assertEquals(List.of(list), userLists.getUserLists(app.id));
	}

	@Test
	void rollsBackOnFailure() {
		Fixture app = new Fixture().migrated();
		// The callback's IllegalStateException reaches the caller as is. The checks below show
		// that neither write was kept and that the state is still the fixture's RUNNING.
		assertThrows(IllegalStateException.class, () -> transactions.inTransaction(() -> {
			states.saveState(new ApplicationState(app.id, ApplicationStateType.STOPPED), app.version);
			userLists.saveUserList(app.userList(true));
			throw new IllegalStateException("failed");
		}, app.id));
		assertEquals(ApplicationStateType.RUNNING, states.findState(app.id).orElseThrow().getState());
		assertEquals(List.of(), userLists.getUserLists(app.id));
	}

	@Test
	void refusesASecondConnectionInside() {
		Fixture app = new Fixture().migrated();
		Fixture other = new Fixture().migrated();
		// Opening a second transaction inside one is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
			() -> transactions.inTransaction(() -> transactions.inTransaction(() -> null, app.id), app.id));
		// Inside a transaction for app, reading other's state fails as unavailable.
		assertThrows(ApplicationExternalRepositoryUnavailableException.class,
			() -> transactions.inTransaction(() -> states.findState(other.id), app.id));
		// Neither refused attempt changed app's state.
		assertEquals(ApplicationStateType.RUNNING, states.findState(app.id).orElseThrow().getState());
		assertThrows(IllegalArgumentException.class, () -> transactions.inTransaction(null, app.id));
	}
}
