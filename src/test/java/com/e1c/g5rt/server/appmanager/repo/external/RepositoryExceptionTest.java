/*
 * Checks that the facade's RepositoryException marks only connection failures as such. An
 * unreachable URL counts as one, while an id with no registered database, or a database never
 * migrated, fails for another reason.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade;
import com.e1c.g5rt.server.appmanager.repo.external.internal.RepositoryException;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RepositoryExceptionTest {
	private final ApplicationDatabaseFacade facade = bean(ApplicationDatabaseFacade.class);

	@Test
	void tellsConnectionProblemFromOtherFailures() {
		Fixture app = new Fixture().migrated();
		app.unreachable();
		assertTrue(assertThrows(RepositoryException.class, () -> facade.getProperties(app.id, List.of("_state")))
			.isDatabaseConnectionProblem());

		// No database settings were ever registered for this id.
		G5ApplicationId unknown = new G5ApplicationId(UUID.randomUUID());
		assertFalse(assertThrows(RepositoryException.class, () -> facade.getProperties(unknown, List.of("_state")))
			.isDatabaseConnectionProblem());
		// Registered and reachable, but never migrated.
		Fixture notMigrated = new Fixture();
		assertFalse(assertThrows(RepositoryException.class, () -> facade.loadSettings(notMigrated.id))
			.isDatabaseConnectionProblem());
	}
}
