/*
 * Exercises the availability manager bean of the shared test context. It covers a per-application
 * availability flag, a per-application queue of postponed operations run in order, the periodic
 * retry thread owned by the lifecycle group, and the connection check on settings. Each test uses
 * a fresh application id, so state left in the singleton by one test does not touch another. An
 * operation that returns false, or fails while the database is unreachable, stays queued; one that
 * throws IllegalStateException is dropped.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.LifecycleHost;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationExternalRepositoryAvailabilityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import example.Example;

class AvailabilityManagerTest {
	private final ApplicationExternalRepositoryAvailabilityManager manager =
		bean(ApplicationExternalRepositoryAvailabilityManager.class);
	/**
	 * A fresh id per instance keeps this test's queue and flag apart from other tests on the same
	 * singleton.
	 */
	private final G5ApplicationId id = new G5ApplicationId(UUID.randomUUID());

	@Test
	void marksAndAnswersAvailability() {
		// An id that was never marked counts as available.
		assertTrue(manager.isRepositoryAvailable(id));
		manager.markRepositoryUnavailable(id);
		assertFalse(manager.isRepositoryAvailable(id));
		manager.markRepositoryAvailable(id);
		assertTrue(manager.isRepositoryAvailable(id));
		assertThrows(IllegalArgumentException.class, () -> manager.markRepositoryUnavailable(null));
	}

	@Test
	void runsPostponedOperationsInOrderKeepingAFailedOneAtTheHead() {
		List<String> ran = new ArrayList<>();
		AtomicBoolean ready = new AtomicBoolean();
		// ran.add always returns true, so the first and third operations succeed; the second
		// succeeds only once ready is set.
		manager.registerOperation(id, applicationId -> ran.add("first"));
		manager.registerOperation(id, applicationId -> ran.add("second") && ready.get());
		manager.registerOperation(id, applicationId -> ran.add("third"));

		// Trace: first runs and leaves the queue, second returns false and stays at the head, and
		// third is not reached; passing false as needToThrow means no exception.
		manager.tryToExecuteOperations(id, false);
		assertEquals(List.of("first", "second"), ran);
		// With true, the head fails again after one more attempt of second, and the unavailable
		// exception is thrown.
		assertThrows(ApplicationExternalRepositoryUnavailableException.class, () -> manager.tryToExecuteOperations(id, true));
		assertEquals(List.of("first", "second", "second"), ran);

		ready.set(true);
		// Now second succeeds and third follows in the same run, emptying the queue, so the next
		// call runs nothing.
		manager.tryToExecuteOperations(id, true);
		assertEquals(List.of("first", "second", "second", "second", "third"), ran);
		manager.tryToExecuteOperations(id, true);
		assertEquals(5, ran.size());
	}

	@Test
	void postponedOperationRunsOnceTheDatabaseIsBack() {
		Fixture app = new Fixture().migrated();
		ApplicationStateRepository states = bean(ApplicationStateRepository.class);
		AtomicInteger attempts = new AtomicInteger();
		manager.registerOperation(app.id, applicationId -> {
			attempts.incrementAndGet();
			states.saveState(new ApplicationState(applicationId, ApplicationStateType.STOPPED), app.version);
			return true;
		});
		// The operation's write fails against the unreachable URL, yet the operation stays queued,
		// unlike the dropped one below.
		app.unreachable();
		manager.tryToExecuteOperations(app.id, false);
		assertEquals(1, attempts.get());

		app.reachable();
		// Still the migrated state, so the failed write left nothing behind.
		assertEquals(ApplicationStateType.RUNNING, states.findState(app.id).orElseThrow().getState());
		manager.tryToExecuteOperations(app.id, true);
		// Two calls but only one more attempt: the operation left the queue after it succeeded.
		manager.tryToExecuteOperations(app.id, true);
		assertEquals(2, attempts.get());
		assertEquals(ApplicationStateType.STOPPED, states.findState(app.id).orElseThrow().getState());
	}

	@Test
	void dropsAFailingOperationAndDeletedOnes() {
		List<String> ran = new ArrayList<>();
		manager.registerOperation(id, applicationId -> {
			// An operation that throws IllegalStateException is dropped, and the run goes on to
			// the next one.
			throw new IllegalStateException("broken");
		});
		manager.registerOperation(id, applicationId -> ran.add("after"));
		manager.tryToExecuteOperations(id, true);
		assertEquals(List.of("after"), ran);

		manager.registerOperation(id, applicationId -> ran.add("deleted"));
		manager.markRepositoryUnavailable(id);
		// Deleting clears the queue and also sets the flag back to available, as the last
		// assertion shows.
		manager.deleteOperations(id);
		manager.tryToExecuteOperations(id, true);
		assertEquals(List.of("after"), ran);
		assertTrue(manager.isRepositoryAvailable(id));
	}

	@Test
	void lifecycleGroupStopsAndStartsThePeriodicRetry() throws InterruptedException {
		LifecycleHost host = new LifecycleHost(Fixture.context);
		// Deactivating the shared group stops the retry thread; the test reactivates it so later
		// tests find it running.
		host.deactivate(Example.LIFECYCLE_GROUP);
		assertFalse(retryThreadAlive(false));

		CountDownLatch ran = new CountDownLatch(1);
		manager.registerOperation(id, applicationId -> {
			ran.countDown();
			return true;
		});
		host.activate(Example.LIFECYCLE_GROUP);
		// There is no explicit call here: the retry thread started by activation runs the queued
		// operation within five seconds.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(retryThreadAlive(true));
	}

	@Test
	void ensuresRepositoryIsAvailable() {
		Fixture app = new Fixture().migrated();
		StatefulApplicationSettingsBuilder settings = new StatefulApplicationSettingsBuilder(
			DefaultApplicationSettings.builder().setDatabase(app.database));
		assertDoesNotThrow(() -> manager.ensureRepositoryIsAvailable(settings));

		// IFEXISTS=TRUE stops H2 from creating a new in-memory database, so connecting to this
		// random name fails.
		StatefulApplicationSettingsBuilder missing = new StatefulApplicationSettingsBuilder(DefaultApplicationSettings.builder()
			.setDatabase(new ApplicationDatabaseSettings("none",
				"jdbc:h2:mem:" + UUID.randomUUID() + ";IFEXISTS=TRUE")));
		assertThrows(DatabaseConnectionException.class, () -> manager.ensureRepositoryIsAvailable(missing));
		// Settings with no database set are rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> manager.ensureRepositoryIsAvailable(
			new StatefulApplicationSettingsBuilder(DefaultApplicationSettings.builder())));
	}

	/**
	 * Waits up to five seconds for the retry thread to be alive, or gone, as expected.
	 */
	private static boolean retryThreadAlive(boolean expected) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, since the thread may start or stop
		// after the lifecycle call returns.
		for (int i = 0; i < 50 && retryThreadAlive() != expected; i++) {
			Thread.sleep(100);
		}
		return retryThreadAlive();
	}

	private static boolean retryThreadAlive() {
		// Finds the retry thread by its name prefix among all live threads.
		return Thread.getAllStackTraces().keySet().stream()
			.anyMatch(t -> t.getName().startsWith("application-external-repository-availability-manager-executor"));
	}
}
