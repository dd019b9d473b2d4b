/**
 * Declares the module holding these repositories. It reads the domain, data-layer, crypto, Spring
 * and Jackson modules, and marks as transitive the modules whose types appear in its public
 * signatures, so consumers read them without declaring them.
 */
module com.e1c.g5rt.server.appmanager.repo.external {
	requires transitive com.e1c.g5rt.app.manager.domain;
	requires transitive com.e1c.g5rt.appengine.core.variant.shared;
	requires com.e1c.g5rt.datalayer.database;
	requires com.e1c.g5rt.server.appmanager.system;
	requires transitive com.e1c.g5rt.server.appmanager.repo.external.api;
	requires com.e1c.g5rt.server.appmanager.app.api;
	requires com.e1c.g5rt.utils.crypto;
	requires com.e1c.chassis.app.lifecycle.api;
	requires com.e1c.g5rt.server.instance.lifecycle;
	requires transitive com.e1c.annotations;
	requires datalayer;
	requires datalayer.misc;
	requires datalayer.types;
	requires datalayer.views;
	requires datalayer.views.construction;
	requires spring.beans;
	requires transitive spring.context;
	requires treesql.model;
	requires treesql.execution;
	requires com.fasterxml.jackson.databind;

	// Both packages, including internal, are exported only to the cache module, so no other module
	// can compile against them.
	exports com.e1c.g5rt.server.appmanager.repo.external to com.e1c.g5rt.server.appmanager.repo.cache;
	exports com.e1c.g5rt.server.appmanager.repo.external.internal to com.e1c.g5rt.server.appmanager.repo.cache;

	// Opening grants run-time deep reflection, which lets Spring call the package-private
	// autowired constructors and Jackson bind fields; it gives no compile-time access.
	opens com.e1c.g5rt.server.appmanager.repo.external.internal to spring.beans, spring.context, spring.core, com.fasterxml.jackson.databind, com.e1c.chassis.app.lifecycle;
	opens com.e1c.g5rt.server.appmanager.repo.external to com.fasterxml.jackson.databind, spring.beans, spring.context, spring.core;
}
