/*
 * Ties the availability manager to the Applications-Serve lifecycle group: activation starts its
 * periodic retry executor and deactivation shuts that executor down.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
	("AppManager.ApplicationExternalRepositoryAvailabilityManagerInitializer")
class ApplicationExternalRepositoryAvailabilityManagerInitializer
{
	private final ApplicationExternalRepositoryAvailabilityManager manager;

	@Autowired
	ApplicationExternalRepositoryAvailabilityManagerInitializer(
		ApplicationExternalRepositoryAvailabilityManager manager) {
		this.manager = manager;
	}

	@LifecycleGroup("Applications-Serve")
	@Activate
	void activate() {
		manager.start();
	}

	@LifecycleGroup("Applications-Serve")
	@Deactivate
	void deactivate() {
		manager.stop();
	}
}
