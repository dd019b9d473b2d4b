/*
 * Runs a supplier in a transaction on one application's external database through the shared
 * facade, after rejecting a null supplier or id with IllegalArgumentException.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryTransactionManager;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
	("AppManager.ApplicationExternalRepositoryTransactionManager")
public class ApplicationExternalRepositoryTransactionManager
	implements IApplicationExternalRepositoryTransactionManager
{
	private final ApplicationDatabaseFacade transactionRunner;

	@Autowired
	ApplicationExternalRepositoryTransactionManager(ApplicationDatabaseFacade transactionRunner) {
		this.transactionRunner = transactionRunner;
	}
	
	@Override
	public <T> T inTransaction(Supplier<T> supplier, G5ApplicationId applicationId) {
		if (supplier == null) {
			throw new IllegalArgumentException("supplier can't be null.");
		}

		if (applicationId == null) {
			throw new IllegalArgumentException("applicationId can't be null.");
		}
		
		// Database settings are passed as null, so only the application id identifies the target,
		// unlike the initializer, which passes settings explicitly.
		return transactionRunner.executeInTransaction(supplier, applicationId, null);
	}
}
