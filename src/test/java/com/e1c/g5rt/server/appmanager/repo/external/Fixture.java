/*
 * Gives each test application its own random H2 in-memory database, registered on the system
 * facade of one context started for the whole test JVM. A test builds settings with fill and
 * defaults, makes user lists with userList and migrates with migrated. reachable and unreachable
 * swap the registered URL to simulate an outage without losing the data already written.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;
import com.e1c.g5rt.app.manager.domain.allowedauth.ServiceType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings.DefaultApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.permissions.FsPermission.FsPermissionType;
import com.e1c.g5rt.app.manager.domain.permissions.NetworkPermissions;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryInitializer;
import com.e1c.g5rt.server.appmanager.system.SystemFacade;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.threeten.bp.ZoneId;

import example.Example;

/**
 * One application of the tests, with its own H2 in-memory database, in the context that the
 * example starts.
 */
final class Fixture {
	/**
	 * Started once when the class loads and shared by all test classes; it is not stopped here.
	 */
	static final AnnotationConfigApplicationContext context = Example.startContext();

	final G5ApplicationId id = new G5ApplicationId(UUID.randomUUID());
	/**
	 * DB_CLOSE_DELAY=-1 keeps the data across connections, and the random name keeps each
	 * fixture's database apart.
	 */
	final ApplicationDatabaseSettings database =
		new ApplicationDatabaseSettings("app", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
	/**
	 * Used for the tests' writes and also turned into the settings' external version string.
	 */
	final Version version = new Version("ApplicationSettings", id);
	final UUID storage1 = UUID.randomUUID();
	final UUID storage2 = UUID.randomUUID();

	Fixture() {
		// Registration comes first, so any repository call for this id can find its database.
		reachable();
	}

	static <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	void reachable() {
		bean(SystemFacade.class).getApplications().putDatabaseSettings(id, database);
	}

	/**
	 * Registers a URL whose database doesn't exist and can't be made.
	 */
	void unreachable() {
		// A fresh random name with IFEXISTS=TRUE makes H2 refuse to create the database, so
		// connections fail while the original database and its data stay alive.
		bean(SystemFacade.class).getApplications().putDatabaseSettings(id, new ApplicationDatabaseSettings("app",
			"jdbc:h2:mem:" + UUID.randomUUID() + ";IFEXISTS=TRUE"));
	}

	<B extends ApplicationSettingsBuilder<B>> B fill(B builder) {
		// A self-typed builder, so the chain returns B and defaults can go on with setters of the
		// default builder; storage1 is the default of the two storages.
		return builder.setApplicationId(id)
			.setDatabase(database)
			.setDisplayName("App")
			.setDescription("Description")
			.setDefaultLocale("ru")
			.setAnonymousUserBinaryDataKey(new G5AesSivKey(new byte[] {1, 2, 3}))
			.setExternalVersion(version.toString())
			.setPermissions(Permissions.builder()
				.setHttpPermissions(NetworkPermissions.ofWhileList(List.of("a.example", "b.example")))
				.addFsPermission(Path.of("/data"), FsPermissionType.READ)
				.setEnvVarRead(true)
				.build())
			.setDefaultStorageId(storage1)
			.putStorage(new ApplicationStorage(storage1, "", Map.of("kind", "files", "size", "10")))
			.putStorage(new ApplicationStorage(storage2, "", Map.of("kind", "blobs")));
	}

	DefaultApplicationSettingsBuilder defaults() {
		return fill(DefaultApplicationSettings.builder())
			.setDebugEnabled(true)
			.setAllowedAuths(List.of(new AllowedAuth(ServiceType.EXTERNAL, "sso", true)))
			.setMaxDataUploadSizeKb(512)
			.setTimeZone(ZoneId.of("Europe/Moscow"))
			.setAutostartingEsbEnabled(true);
	}

	/**
	 * Connect-on-login is the opposite of the default flag, so the two kinds of list differ in
	 * both fields.
	 */
	AppUserList userList(boolean isDefault) {
		return AppUserList.newBuilder()
			.withAppId(id)
			.withUserListId(UUID.randomUUID())
			.withDefault(isDefault)
			.withConnectOnLogin(!isDefault)
			.createAppUserList();
	}

	Fixture migrated(AppUserList... userLists) {
		// Always migrates with RUNNING; called with no arguments, the application gets no user
		// lists.
		bean(IApplicationExternalRepositoryInitializer.class)
			.migrate(defaults().build(), ApplicationStateType.RUNNING, List.of(userLists));
		return this;
	}
}
