package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.function.Supplier;

/**
 * Runs several repository calls against one application database in one transaction.
 */
public interface IApplicationExternalRepositoryTransactionManager
{
	<T> T inTransaction(Supplier<T> supplier, G5ApplicationId applicationId);
}
