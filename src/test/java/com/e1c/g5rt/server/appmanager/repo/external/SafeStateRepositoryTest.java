/*
 * Tests SafeApplicationExternalStateRepository while the database is down. With a fallback state
 * it keeps a placeholder, which reads serve with a fixed error message; without one it rethrows
 * the outage. The first successful write marks the database available and calls the reconciliation
 * callback bean. The callback here is a scanned component that records ids and is shared by all
 * tests, so checks filter it by the test's own id.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository.IWeakAvailabilityReconciliationCallback;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationExternalRepositoryAvailabilityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Component;

class SafeStateRepositoryTest {
	/**
	 * The fixed text returned by both the en and ru message getters while the database is down.
	 */
	private static final String UNAVAILABLE = "Недоступна база данных приложения.";

	private final SafeApplicationExternalStateRepository safe = bean(SafeApplicationExternalStateRepository.class);
	private final ApplicationExternalRepositoryAvailabilityManager availability =
		bean(ApplicationExternalRepositoryAvailabilityManager.class);
	private final RecordingCallback callback = bean(RecordingCallback.class);

	@Test
	void servesPlaceholderWhileDownAndRunsCallbacksWhenAWriteSucceeds() {
		Fixture app = new Fixture().migrated();
		app.unreachable();
		// The served state follows from the fallback, not from the state written: STARTING gives
		// RUNNING here, and STOPPING gives STOPPED in the next test.
		safe.saveStateWithError(new ApplicationState(app.id, ApplicationStateType.STOPPED), ApplicationStateType.STARTING,
			ApplicationErrorMessage.builder().setEnMessage("lost").build(), app.version);
		assertEquals(ApplicationStateType.RUNNING, safe.getState(app.id).orElseThrow().getState());
		assertEquals(UNAVAILABLE, safe.getErrorMessage(app.id).orElseThrow().getEnMessage());
		assertFalse(availability.isRepositoryAvailable(app.id));
		assertFalse(callback.notified.contains(app.id));

		app.reachable();
		// A null fallback is fine once the URL is reachable; the write succeeds and the callback
		// fires exactly once for this id.
		safe.saveState(new ApplicationState(app.id, ApplicationStateType.STOPPED), null, app.version);
		assertEquals(List.of(app.id), callback.notified.stream().filter(app.id::equals).toList());
		assertEquals(ApplicationStateType.STOPPED, safe.getState(app.id).orElseThrow().getState());
		assertTrue(availability.isRepositoryAvailable(app.id));
	}

	@Test
	void placeholderIsKeptOnceAndAWriteWithDatabaseSettingsClearsIt() {
		Fixture app = new Fixture().migrated();
		app.unreachable();
		safe.saveState(new ApplicationState(app.id, ApplicationStateType.RUNNING), ApplicationStateType.STOPPING, app.version);
		// A second outage write with a fallback throws, and the placeholder from the first one is
		// still served.
		assertThrows(ApplicationExternalRepositoryUnavailableException.class, () -> safe.saveState(
			new ApplicationState(app.id, ApplicationStateType.RUNNING), ApplicationStateType.STARTING, app.version));
		assertEquals(ApplicationStateType.STOPPED, safe.getState(app.id).orElseThrow().getState());

		// Passes database settings directly, so the write reaches the real database even though
		// the facade still points at the unreachable URL.
		safe.saveStateWithDatabase(new ApplicationState(app.id, ApplicationStateType.STARTING), app.version, app.database);
		assertTrue(callback.notified.contains(app.id));
		app.reachable();
		assertEquals(ApplicationStateType.STARTING, safe.getState(app.id).orElseThrow().getState());
	}

	@Test
	void withoutFallbackTheOutageIsRethrownAndReadsServeUnknownState() {
		Fixture app = new Fixture().migrated();
		app.unreachable();
		assertThrows(ApplicationExternalRepositoryUnavailableException.class,
			() -> safe.saveState(new ApplicationState(app.id, ApplicationStateType.RUNNING), null, app.version));
		// An Optional is still returned, holding a state of null.
		assertNull(safe.getState(app.id).orElseThrow().getState());
		assertEquals(UNAVAILABLE, safe.getErrorMessage(app.id).orElseThrow().getRuMessage());
		assertFalse(availability.isRepositoryAvailable(app.id));
		assertFalse(callback.notified.contains(app.id));
	}

	@Component
	static class RecordingCallback implements IWeakAvailabilityReconciliationCallback {
		/**
		 * A thread-safe list; the bean is a singleton shared by every test.
		 */
		final List<G5ApplicationId> notified = new CopyOnWriteArrayList<>();

		@Override
		public void onRepositoryAvailable(G5ApplicationId applicationId) {
			notified.add(applicationId);
		}
	}
}
