/*
 * Tracks which application ids have an unavailable external repository and keeps a FIFO queue of
 * postponed actions for each application. Those queues are drained on demand and also from a
 * single-thread executor that start() schedules every 30 seconds. Each queue is drained under its
 * own lock, taking actions from the head. A failed action goes back to the head and stops the
 * drain, while an action that throws any other exception is logged and dropped. start() must run
 * before stop(), since only start() assigns the executor.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.ApplicationStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryAvailabilityManager;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
	("AppManager.ApplicationExternalRepositoryAvailabilityManager")
public class ApplicationExternalRepositoryAvailabilityManager
	implements IApplicationExternalRepositoryAvailabilityManager
{
	private static final Logger log = LoggerFactory.getLogger(ApplicationExternalRepositoryAvailabilityManager.class);
	private static final String executorName = "application-external-repository-availability-manager-executor";

	private final ApplicationStateRepository repository;
	private final ApplicationDatabaseFacade client;

	// Ids in this set count as unavailable; any other id, including one never seen, counts as
	// available.
	private final Set<G5ApplicationId> unavailableRepositories = Collections
		.newSetFromMap(new ConcurrentHashMap<G5ApplicationId, Boolean>());

	// Entries are removed only by deleteOperations; a drained queue stays in the map and is
	// visited again on every periodic retry.
	private final ConcurrentMap<G5ApplicationId, PostponedOperationQueue> postponedOperations =
		new ConcurrentHashMap<>();

	private ScheduledExecutorService executor;

	ApplicationExternalRepositoryAvailabilityManager(
		ApplicationStateRepository repository, ApplicationDatabaseFacade client) {
		this.repository = repository;
		this.client = client;
	}

	void start() {
		executor = new ScheduledThreadPoolExecutor(1,
			DefaultThreadFactory.named(executorName)
				.daemon()
				.logUncaughtExceptions(ApplicationExternalRepositoryAvailabilityManager.class.getName())
				.deferInterruption()
				.build());

		// An initial delay of 0 runs the first retry at once; later runs start 30 seconds apart
		// and never overlap on the single thread.
		executor.scheduleAtFixedRate(this::retryAllOperations, 0L, 30L, TimeUnit.SECONDS);
	}

	void stop() {
		executor.shutdown();
		log.debug("Availability manager executor has been shut down.");
		try {
			if (!executor.awaitTermination(5L, TimeUnit.SECONDS)) {
				log.debug("Failed to await the availability manager actions executor termination in 5 seconds.");
				executor.shutdownNow();
				log.debug("Availability manager executor has been forced to shut down.");
			}
		}
		catch (InterruptedException e) {
			executor.shutdownNow();
			log.debug("Availability manager executor has been forced to shut down.");
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void registerOperation(G5ApplicationId applicationId, IPostponedAction operation) {
		// computeIfAbsent creates the queue once per id even under concurrent calls, and the
		// append happens under the queue lock because ArrayDeque is not thread-safe.
		postponedOperations
			.computeIfAbsent(applicationId, id -> new PostponedOperationQueue())
			.runExclusively(queue -> queue.addLast(operation));
	}

	@Override
	public void deleteOperations(G5ApplicationId applicationId) {
		unavailableRepositories.remove(applicationId);
		// Not atomic: an operation registered concurrently may be lost.
		postponedOperations.remove(applicationId);
	}


	@Override
	public void tryToExecuteOperations(G5ApplicationId applicationId, boolean needToThrow) {
		try {
			// With needToThrow false the unavailable exception is swallowed, and the failed action
			// stays at the head of its queue for the next periodic retry.
			executeOperations(applicationId);
		}
		catch (ApplicationExternalRepositoryUnavailableException exception) {
			if (needToThrow) {
				throw exception;
			}
		}
	}

	@SuppressWarnings("boxing")
	public void markRepositoryAvailable(G5ApplicationId applicationId) {
		GearsPreconditions.checkArgument(applicationId != null, "applicationId must be not null");

		boolean changed = unavailableRepositories.remove(applicationId);
		if (changed && log.isTraceEnabled()) {
			// The new Exception is only logged to record the caller's stack trace, and only when
			// the id was actually in the set.
			log.trace("[applicationId={}]: notified about availability repository.", applicationId, new Exception());
		}
	}

	@SuppressWarnings("boxing")
	public void markRepositoryUnavailable(G5ApplicationId applicationId) {
		GearsPreconditions.checkArgument(applicationId != null, "applicationId must be not null");

		boolean changed = unavailableRepositories.add(applicationId);
		if (changed && log.isTraceEnabled()) {
			log.trace("[applicationId={}]: notified about unavailability repository.",
				applicationId, new Exception());
		}
	}

	public boolean isRepositoryAvailable(G5ApplicationId applicationId) {
		return !unavailableRepositories.contains(applicationId);
	}

	private void retryAllOperations() {
		// The keySet of a ConcurrentHashMap is weakly consistent, so ids registered during this
		// loop may or may not be visited in this pass.
		for (G5ApplicationId applicationId : postponedOperations.keySet()) {
			// An unavailable repository must not stop the periodic retry of the others.
			tryToExecuteOperations(applicationId, false);
		}
	}

	private void executeOperations(G5ApplicationId applicationId) {
		PostponedOperationQueue operationQueue = postponedOperations.get(applicationId);

		if (operationQueue == null) {
			return;
		}

		// The lock is held for the whole drain, so registerOperation for the same id waits until
		// the drain ends. Because the lock is reentrant, an action on this thread can still queue
		// more work, and this loop then runs it too.
		operationQueue.runExclusively(operations -> {
			while (!operations.isEmpty()) {
				executeFirstOperation(applicationId, operations);
			}
		});
	}

	private void executeFirstOperation(
		G5ApplicationId applicationId, Deque<IPostponedAction> operations) {
		// The action is removed before it runs. Example: with queue [A, B, C] where B returns
		// false, A runs and is gone, B is put back, the queue becomes [B, C] and the exception
		// leaves the loop.
		IPostponedAction action = operations.removeFirst();
		try {
			log.trace("[applicationId={}] Trying to execute operation {}.", applicationId, action);
			if (action.execute(applicationId)) {
				log.trace("[applicationId={}] Operation {} completed successfully, removing it from queue.",
					applicationId, action);
			}
			else {
				log.trace("[applicationId={}] Operation {} completed unsuccessful.", applicationId, action);
				// A false result is treated like an unavailable repository, so the catch below
				// puts the action back.
				throw new ApplicationExternalRepositoryUnavailableException(
					"ApplicationActivateAction " + action + " returned false.");
			}
		}
		catch (ApplicationExternalRepositoryUnavailableException exception) {
			log.debug("[applicationId={}] Unable to execute operation {}, " + "because external repository unavailable.",
				applicationId, action, exception);
			operations.addFirst(action);
			throw exception;
		}
		catch (Exception exception) {
			// Any other failure drops the action for good, and the drain goes on with the next
			// one.
			log.warn("[applicationId={}] Operation {} thrown unexpected exception, skipping it.",
				applicationId, action, exception);
		}
	}

	private void evictRepository(G5ApplicationId applicationId) {
		// The result is ignored.
		repository.findState(applicationId);
	}

	@Override
	public void ensureRepositoryIsAvailable(
		StatefulApplicationSettings.StatefulApplicationSettingsBuilder settingsBuilder) {
		// Only the database part of the builder is used; a missing database section fails the
		// check below.
		ApplicationDatabaseSettings connectionSettings = settingsBuilder.getSettingsBuilder().getDatabase();
		GearsPreconditions.checkArgument(connectionSettings != null, "databaseConnectionSettings must be not null");
		try {
			client.loadSettingsFrom(connectionSettings);
		}
		catch (RepositoryException ex) {
			// Rethrow the original runtime exception when there is one.
			Throwable e = ex.getCause();
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			// A checked or null cause lets the wrapper itself propagate.
			throw ex;
		}
	}

	private static final class PostponedOperationQueue {
		private final Deque<IPostponedAction> operations = new ArrayDeque<>();
		private final Lock lock = new ReentrantLock();

		public void runExclusively(Consumer<Deque<IPostponedAction>> consumer) {
			lock.lock();
			try {
				consumer.accept(operations);
			}
			finally {
				lock.unlock();
			}
		}
	}
}
